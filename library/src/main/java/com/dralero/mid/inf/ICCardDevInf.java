/*
 * Contact IC card contract: open, reset for the answer bytes, exchange APDUs, read a status byte,
 * halt, and close.
 */
package com.dralero.mid.inf;

/**
 * 芯片卡设备接口
 */
public interface ICCardDevInf {
	void setTimeout(int time);

	void open() throws Exception;

	byte[] cardReset() throws Exception;

	byte[] send(byte[] APDU) throws Exception;

	void close() throws Exception;

	byte status() throws Exception;

	void halt() throws Exception;
}
