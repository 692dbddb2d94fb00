/*
 * Drives a magnetic card reader over the socket link that AbstractDev provides. Each operation
 * sends a CidWireDataHeader made of device id 2 and a method id. The usual order is open,
 * swipeCard, getData and then close. Swipe and getData also wait for a second message after the
 * command's reply. cancel stops a pending local read and then tells the backend.
 */
package com.dralero.mid.imp.socketimp;

import com.dralero.mid.bean.TrackData;
import com.dralero.mid.inf.MagCardDevInf;

/**
 * 磁卡设备实现类
 *
 */
class MagCardDevSocketImp extends AbstractDev implements MagCardDevInf {

	private static final int swipecard_timeout = 60000;// 刷卡读卡最大超时时间
	private static final byte MagCardDevid = 2;// 磁卡设备id

	private static final byte MagCardOpenMethodId = 1;
	private static final byte MagCardCloaseMethodId = 2;
	private static final byte MagCardSwipeMethodId = 3;
	private static final byte MagCardGetDataMethodId = 4;
	private static final byte MagCardCancelMethodId = 5;
	private static final byte MagCardSwipeStatusMethodId = 6;

	/**
	 * 设置磁卡设备的刷卡超时
	 */
	private int swipe_timeout = swipecard_timeout;

	@Override
	public void setTimeout(int timeout) {
		// Only swipeCard uses this value, as its wait time for the swipe event. It does not change
		// the fixed 10-second wait in getData.
		this.swipe_timeout = timeout;
	}

	/**
	 * 创建磁卡设备对象
	 *
	 * @throws Exception
	 */
	public MagCardDevSocketImp() throws Exception {
		super();

	}

	@Override
	public void open() throws Exception {
		// The reply is not inspected.
		sendAndReceiveMessage(new CidWireDataHeader(MagCardDevid,
				MagCardOpenMethodId));

	}

	/**
	 * The local read is cancelled first, so that a swipeCard or getData blocked in receiveMessage
	 * is released before the backend is told.
	 */
	@Override
	public void cancel() throws Exception {
		// 本地cancel
		cancelCurrentRead();
		// 发cancel给后台
		sendAndReceiveMessage(new CidWireDataHeader(MagCardDevid,
				MagCardCancelMethodId));

	}

	@Override
	public void close() throws Exception {
		// closeSocket runs in finally, so the connection is released even when the close command
		// fails.
		try {
			sendAndReceiveMessage(new CidWireDataHeader(MagCardDevid,
					MagCardCloaseMethodId));
		} catch (Exception e) {
			throw e;
		} finally {
			closeSocket();

		}

	}

	/**
	 * Returns 2 when no swipe event arrives within swipe_timeout. Otherwise it queries the
	 * per-track status and returns 0 when both tracks are good, 1 when both are bad, 3 when only
	 * track 2 is bad and 4 when only track 3 is bad.
	 */
	@Override
	public int swipeCard() throws Exception {
		// 发送刷卡命令
		sendAndReceiveMessage(new CidWireDataHeader(MagCardDevid,
				MagCardSwipeMethodId));

		// 等待刷卡
		CidWireDataHeader response = receiveMessage(swipe_timeout);

		// 读卡超时
		if (response == null) {
			return 2;
		}

		// 其他错误
		int errorID = response.getData()[1] & 0xff;
		// 刷卡动作后查询磁卡状态
		response = sendAndReceiveMessage(new CidWireDataHeader(MagCardDevid,
				MagCardSwipeStatusMethodId));
		// 第二磁道刷卡状态
		int error2t = response.getData()[0] & 0xff;
		// 第三磁道刷卡状态
		int error3t = response.getData()[1] & 0xff;
		// Any non-zero status byte counts as bad. For example, status bytes (0, 5) fall to the
		// last branch and give 4.
		if (error2t == 0 && error3t == 0) {
			errorID = 0;// 两磁道刷卡正常
		} else if (error2t != 0 && error3t != 0) {
			errorID = 1;// 两磁道都刷坏
		} else if (error2t != 0) {
			errorID = 3;// 第二磁道刷坏
		} else {
			errorID = 4;// 第三磁道刷坏
		}

		return errorID;
	}

	@Override
	public TrackData getData() throws Exception {
		sendAndReceiveMessage(new CidWireDataHeader(MagCardDevid,
				MagCardGetDataMethodId, new byte[] { 0x01 }));

		// 等待返回的数据包
		CidWireDataHeader response = receiveMessage(10000);
		// Bytes 0 and 1 are skipped. Byte 2 is the track-2 length, followed by that many bytes,
		// then the track-3 length, then its bytes. With data[2] = 5, track 2 is data[3..7],
		// data[8] holds the track-3 length and track 3 starts at index 9.
		byte[] data = response.getData();

		TrackData trackData = new TrackData();

		// 格式为第二磁道数据长度 第二磁道数据 第三磁道数据长度 第三磁道数据

		int secondLen = data[2] & 0xff;
		int thirdLen = data[secondLen + 3] & 0xff;

		byte[] secondTrackData = new byte[secondLen];
		System.arraycopy(data, 3, secondTrackData, 0, secondLen);
		trackData.setSecondTrackData(secondTrackData);
		byte[] thirdTrackData = new byte[thirdLen];
		System.arraycopy(data, secondLen + 4, thirdTrackData, 0, thirdLen);
		trackData.setThirdTrackData(thirdTrackData);
		return trackData;
	}

}
