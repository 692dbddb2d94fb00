/*
 * Drives a printer over the socket link that AbstractDev provides, with device id 7. Text goes out
 * in numbered chunks, and each chunk waits for the command reply and then a separate print result.
 * Bitmaps follow the same pattern for each strip of the image. close sets a volatile flag that a
 * running text print checks before each chunk, so a close from another thread stops the remaining
 * chunks. Any non-zero error byte in a print result raises PrinterException.
 */
package com.dralero.mid.imp.socketimp;

import android.graphics.Bitmap;

import com.dralero.mid.bean.PrintCmd;
import com.dralero.mid.exception.DraleroApiException;
import com.dralero.mid.inf.PrinterDevInf;
import com.dralero.mid.util.BitMapHandle;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * 打印设备实现类
 *
 */
class PrinterDevSocketImp extends AbstractDev implements PrinterDevInf {

	private static final byte PrintDevId = 7;
	private static final byte PrintDevOpenMethodId = 1;
	private static final byte PrintDevCloseMethodId = 2;
	private static final byte PrintDevSendCmdMethodId = 3;
	private static final byte PrintDevPrintData = 5;
	private static final byte PrintDevPrintBMP = 4;
	private static final byte PrintDevExtendCmdMethod = 6;
	private static final byte PrintDevExtendMethod = 7;

	/**
	 * 视为是否调用close函数
	 */
	private volatile boolean isClosed = false;

	/**
	 * This field is static, so setWaitingTimeout changes the print-result wait for all printer
	 * instances.
	 */
	private static int PRINT_TIME_OUT = 15000;

	public PrinterDevSocketImp() throws Exception {
		super();

	}

	@Override
	public void open() throws Exception {
		sendAndReceiveMessage(new AbstractDev.CidWireDataHeader(PrintDevId, PrintDevOpenMethodId));
		// The flag is reset here, so a printer that was closed can be reopened and print again.
		isClosed = false;

	}

	@Override
	public void print(byte[] printData) throws Exception {
		print(null, printData);

	}

	/**
	 * A non-null cmd is framed as 0x1c + cmd + 0x1c, followed by the data. The result is sent in
	 * chunks of up to 1536 bytes, each prefixed by 0x01. Every chunk waits for its own reply. For
	 * example, 4000 bytes go out as 1536, 1536 and 928, and 3072 bytes as 1536 and 1536.
	 */
	@Override
	public void print(byte[] cmd, byte[] printData) throws Exception {
		// FS开头设置模式，FS结束
		if (cmd != null) {
			// The cmd bytes are placed before the data so that both travel in the same chunks.
			// With a null printData, only the framed command is sent.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// FS开头设置模式，FS结束
			bout.write(0x1c);// 0x1c 开头
			bout.write(cmd);
			bout.write(0x1c);
			if (printData != null) {
				bout.write(printData);
			}
			printData = bout.toByteArray();
			bout.close();
		}

		// 每次实际发送的字节数
		int index = 0;
		final int UNIT = 1536;

		int len = printData.length;

		// 每次最大发送为UNIT字节，循环发送

		for (int i = 0; i < ((len + UNIT - 1) / UNIT); i++) {
			// If close has set the flag, the loop stops before the next chunk. Chunks already sent
			// are not recalled.
			if (isClosed) {
				break;
			}

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bout.write(0x01);

			byte[] buffer = null;

			// 数据不足UNIT时实际发送printdata.length-UNIT*i 字节
			if (printData.length < (UNIT * (i + 1))) {
				buffer = new byte[printData.length - UNIT * i];
			} else {
				buffer = new byte[UNIT];
			}

			System.arraycopy(printData, UNIT * i, buffer, 0, buffer.length);
			bout.write(buffer);

			// The send only covers the command reply. The print outcome arrives as a second
			// message, read below.
			sendAndReceiveMessage(new AbstractDev.CidWireDataHeader(PrintDevId, PrintDevExtendMethod, bout.toByteArray()));
			bout.close();
			// 等待收取打印回应
			AbstractDev.CidWireDataHeader response = receiveMessage(PRINT_TIME_OUT);

			int eventId = response.getData()[0];
			int errorId = response.getData()[1];
			// Both the event byte and the error byte must be zero. Otherwise the error byte is
			// passed to PrinterException.
			if (eventId != 0x00 || errorId != 0x00) {
				throw new DraleroApiException.PrinterException(errorId);
			}
		}

	}

	@Override
	public void printExtend(byte[] printData) throws Exception {
		printExtend(null, printData);
	}

	@Override
	public void printExtend(byte[] cmd, byte[] printData) throws Exception {

		// Behaves exactly like print, including chunking and the isClosed check.
		this.print(cmd, printData);

		return;

	}

	@Override
	public void getPrintState() throws Exception {

		byte[] cmd = new byte[2];
		cmd[0] = 0x1f;
		cmd[1] = '#';
		sendAndReceiveMessage(new AbstractDev.CidWireDataHeader(PrintDevId, PrintDevSendCmdMethodId, cmd));
		return;
	}

	@Override
	public void close() throws Exception {

		// The flag is set before the close command is sent, so a print loop on another thread sees
		// it at its next chunk.
		isClosed = true;

		try {
			sendAndReceiveMessage(new AbstractDev.CidWireDataHeader(PrintDevId, PrintDevCloseMethodId));
		} catch (Exception e) {
			throw e;
		} finally {
			closeSocket();
		}

	}

	@Override
	public void sendCmd(byte[] cmd) throws Exception {
		sendAndReceiveMessage(new AbstractDev.CidWireDataHeader(PrintDevId, PrintDevSendCmdMethodId, cmd));
	}

	/**
	 * 采用默认模式打印图片
	 */
	@Override
	public void printBMP(Bitmap data) throws Exception {
		printBMP(data, PrintCmd.PRINT_BMP_MODE_DEFAULT);

	}

	@Override
	public void printBMP(Bitmap data, int printMode) throws Exception {
		CidWireDataHeader response;
		// Each array from createPrintBmp is sent as a raw command and then printed. Byte 2 of the
		// array selects the mode: mode 3 is used only when that value is at most 24 and printMode
		// is AUTO, otherwise mode 0. For example, a value of 20 with AUTO gives mode 3.
		ArrayList<byte[]> imagedata = BitMapHandle.createPrintBmp(data);

		for (int i = 0; i < imagedata.size(); i++) {

			// 将实际打印的位图数据发给SOCKET SERVER
			Thread.sleep(15);
			byte[] image = imagedata.get(i);
			int x = image[2] & 0xff;

			sendAndReceiveMessage(new AbstractDev.CidWireDataHeader(PrintDevId, PrintDevSendCmdMethodId, image));

			// 调用后台打印位图
			int mode = 0;
			if (x <= 24) {
				if (printMode == PrintCmd.PRINT_BMP_MODE_AUTO) {
					mode = 3;
				}
			}

			sendAndReceiveMessage(new AbstractDev.CidWireDataHeader(PrintDevId, PrintDevPrintBMP, new byte[] {
					0x1d, 0x2f, (byte) mode }));

			// 等待收取打印回应
			response = receiveMessage(PRINT_TIME_OUT);
			// Only the error byte is checked here. The text path also checks the event byte.
			byte errorId = response.getData()[1];
			if (errorId != 0x00) {
				throw new DraleroApiException.PrinterException(errorId);
			}
		}
	}

	@Override
	public void printBarCode(byte[] data) throws Exception {
		// The frame is three fixed bytes, a length byte and the data. The width setting is sent
		// first through print, which wraps it in 0x1c and waits for its own print result, and only
		// then is the barcode frame sent.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bout.write(0x1D);
		bout.write(0x6B);
		bout.write(0x48);
		bout.write(data.length);
		bout.write(data);
		// 设置条码宽度
		print(new byte[] { 0x1d, 0x77, 0x02 }, null);
		// 发送条码格式
		sendAndReceiveMessage(new AbstractDev.CidWireDataHeader(PrintDevId, PrintDevPrintBMP, bout.toByteArray()));

		// 等待收取打印回应
		AbstractDev.CidWireDataHeader response = receiveMessage(PRINT_TIME_OUT);
		int errorId = response.getData()[1];
		bout.close();
		if (errorId != 0x00) {
			throw new DraleroApiException.PrinterException(errorId);
		}
		return;
	}

	/**
	 * 设置打印超时
	 * @param timeout
	 * @throws Exception
	 */
	@Override
	public void setWaitingTimeout(int timeout) throws Exception {
		// This sets the static timeout used by every print-result wait.
		PRINT_TIME_OUT = timeout;
		return;
	}

}
