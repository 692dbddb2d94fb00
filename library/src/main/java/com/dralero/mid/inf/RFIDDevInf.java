package com.dralero.mid.inf;

/**
 * status returns 0 when the card is unpowered, 1 when powered but outside 645 mode, and 2 in 645
 * mode. After a collision the card halts and needs reset.
 */
public interface RFIDDevInf {
	/**
	 * 打开rfid
	 * @throws Exception
	 */
	void open() throws Exception;
	
	/**
	 * 懂ic卡收到碰撞，会自动进入halt状态
	 * 需要调用此函数进行再唤醒
	 * @return ATS长度+ATS
	 */
	byte[] reset() throws Exception;

	/**
	 * 发送数据
	 * @param sendbuf param to send
	 * @return return data get from rfid tag
	 */
	byte[] send(byte[] sendbuf) throws Exception;


	/**
	 * 关闭rfid
	 * @throws Exception
	 */
	void close() throws Exception;
	
	/**
	 * 当ic卡处645模式时，发送该指令后ic卡会进入halt状态
	 * @return ATR
	 */
	byte[] halt() throws Exception;
	
	/**
	 * 当前ic卡块的状态
	 * @return 0 未上电
	 * 1 ic卡已经上电，未进入645模式
	 * 2 ：ic卡已经进入645模式
	 * @throws Exception
	 */
	byte status() throws Exception;
}
