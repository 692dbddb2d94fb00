/*
 * Drives a customer display device over the socket link inherited from AbstractDev. Each method
 * builds one CidWireDataHeader for device 0x81 with its own method id and a payload whose first
 * byte is the sub-device number 1, then sends it with sendAndReceiveMessage. display and ledctrl
 * append the caller's bytes after that byte. Only close tears down the socket, after sending its
 * own request.
 */
package com.dralero.mid.imp.socketimp;

import com.dralero.mid.inf.VFDCustomDisplayDevInf;

import java.io.ByteArrayOutputStream;

class VFDCustomDisplayImp extends AbstractDev implements
		VFDCustomDisplayDevInf {

	private static final byte CustomDispDevid = (byte) 0x81;
	private static final byte CustomDispOpenMethodId = (byte) 0x01;
	private static final byte CustomDispCloseMethodId = (byte) 0x02;
	private static final byte CustomDispInitMethodId = (byte) 0x03;
	private static final byte CustomDispDisMethodId = (byte) 0x04;
	private static final byte CustomDispClearMethodId = (byte) 0x05;
	private static final byte CustomDispLEDMethodId = (byte) 0x06;

	public VFDCustomDisplayImp() throws Exception {
		super();
	}

	@Override
	public void open() throws Exception {
		// Serial settings sent with the open request: the baud rate, then zero codes for data
		// bits, parity and stop bits.
		byte subdev = 0x01;
		int baudrate = 2400;
		byte databits = 0;
		byte parity = 0;
		byte stopbits = 0;

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bout.write(subdev);
		// The baud rate goes out as four bytes, lowest first. 2400 is 0x960, so the bytes are
		// 0x60, 0x09, 0x00, 0x00, and the whole payload is 8 bytes.
		bout.write(baudrate & 0xff);
		bout.write((baudrate >> 8) & 0xff);
		bout.write((baudrate >> 16) & 0xff);
		bout.write((baudrate >> 24) & 0xff);
		bout.write(databits);
		bout.write(parity);
		bout.write(stopbits);

		sendAndReceiveMessage(new CidWireDataHeader(CustomDispDevid,
				CustomDispOpenMethodId, bout.toByteArray()));
	}

	@Override
	public void close() throws Exception {
		// closeSocket runs in finally, so the socket is closed even when the close request throws.
		try {
			sendAndReceiveMessage(new CidWireDataHeader(CustomDispDevid,
					CustomDispCloseMethodId, new byte[] { 0x01 }));
		} finally {
			closeSocket();
		}
	}

	@Override
	public void initial() throws Exception {
		sendAndReceiveMessage(new CidWireDataHeader(CustomDispDevid,
				CustomDispInitMethodId, new byte[] { 0x01 }));
	}

	@Override
	public void display(byte[] data) throws Exception {
		byte subdev = 0x01;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bout.write(subdev);
		// data is copied as is after the sub-device byte; a null array makes write throw
		// NullPointerException.
		bout.write(data);
		sendAndReceiveMessage(new CidWireDataHeader(CustomDispDevid,
				CustomDispDisMethodId, bout.toByteArray()));
	}

	@Override
	public void clear() throws Exception {
		sendAndReceiveMessage(new CidWireDataHeader(CustomDispDevid,
				CustomDispClearMethodId, new byte[] { 0x01 }));
	}

	@Override
	public void ledctrl(byte[] data) throws Exception {
		byte subdev = 0x01;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bout.write(subdev);
		bout.write(data);
		sendAndReceiveMessage(new CidWireDataHeader(CustomDispDevid,
				CustomDispLEDMethodId, bout.toByteArray()));
	}

}
