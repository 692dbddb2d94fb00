/*
 * Drives a contactless card reader over the socket link that AbstractDev provides. Each method
 * sends a single CidWireDataHeader with device id 8 and a method id, and returns the reply data or
 * part of it. A session is open, then reset to get the card's answer, then send for each APDU, and
 * halt or status as needed. close always releases the socket, even when the close command fails.
 */
package com.dralero.mid.imp.socketimp;

import com.dralero.mid.inf.RFIDDevInf;

import org.apache.log4j.Logger;

/**
 * 非接设备实现类
 *
 */
class RFIDDevSocketImp extends AbstractDev implements RFIDDevInf {

	private static final Logger log = Logger.getLogger(RFIDDevSocketImp.class);

	private static final byte RFCardDevId = 8;
	private static final byte RFCardDevOpenMethodId = 1;
	private static final byte RFCardDevCloseMethodId = 2;
	private static final byte RFCardDevResetMethodId = 3;
	private static final byte RFCardDevOperateMethodId = 4;
	private static final byte RFCardDevDisconsedMethodId = 5;
	private static final byte RFCardDevStatusMethodId = 6;

	public RFIDDevSocketImp() throws Exception {
		super();
		// Sets a 10-second socket timeout right after construction, so every reply wait in this
		// class uses it.
		setSocketTimeout(10*1000);
	}

	@Override
	public void open() throws Exception {
		log.debug("打开非接卡设备......");
		sendAndReceiveMessage(new CidWireDataHeader(RFCardDevId, RFCardDevOpenMethodId));
		log.debug("打开非接卡设备成功......");
	}

	@Override
	public byte[] reset() throws Exception {
		log.debug("复位非接卡设备");
		CidWireDataHeader response = sendAndReceiveMessage(new CidWireDataHeader(RFCardDevId,
				RFCardDevResetMethodId));
		log.debug("复位非接卡应答");
		// The reply bytes are turned into text with the platform default charset for logging only.
		// The raw bytes are what the method returns.
		log.debug("RF复位应答数据 : " + new String(response.getData()));
		return response.getData();
	}

	@Override
	public byte[] send(byte[] APDU) throws Exception {
		// 发送非接卡基带命令，获取返回数据
		log.debug("操作非接卡设备......");
		// The APDU is sent unchanged as the payload, and the whole reply payload is returned.
		CidWireDataHeader response = sendAndReceiveMessage(new CidWireDataHeader(RFCardDevId,
				RFCardDevOperateMethodId, APDU));
		log.debug("读取非接卡返回数据......");
		byte[] data = response.getData();
		log.debug("非接卡复位应答数据 : " + new String(data));
		return data;
	}

	@Override
	public void close() throws Exception {
		log.debug("关闭非接卡设备......");
		// closeSocket runs in finally, so the socket is closed even when this command throws.
		try {
			sendAndReceiveMessage(new CidWireDataHeader(RFCardDevId, RFCardDevCloseMethodId));
			log.debug("关闭非接卡设备成功......");
		} finally {
			log.debug("关闭socket连接......");
			closeSocket();
			log.debug("关闭socket连接成功");
		}
	}

	@Override
	public byte[] halt() throws Exception {
		//断开连接
		log.debug("断开非接卡设备......");
		CidWireDataHeader response = sendAndReceiveMessage(new CidWireDataHeader(RFCardDevId,
				RFCardDevDisconsedMethodId));
		log.debug("断开非接卡设备成功......");
		// Returns the reply payload of the disconnect command unchanged.
		return response.getData();
	}

	@Override
	public byte status() throws Exception {
		//查询非接卡状态
		log.debug("查询非接卡设备......");
		CidWireDataHeader response = sendAndReceiveMessage( new CidWireDataHeader(RFCardDevId,
				RFCardDevStatusMethodId));
		// Only the first reply byte is returned as the status, and the reply must hold at least
		// one byte.
		return response.getData()[0];
	}

}
