/*
 * Declares the PIN pad operations. PIN entry is reported through a callback, key loading returns a
 * boolean, and MAC, encryption, and serial reads return strings. Nested class C holds the shared
 * constants. ERR_LIST maps event codes to messages and is filled once in a static block. USE_NO is
 * a fixed two-byte array.
 */
package com.dralero.device.pinpad;

import android.util.SparseArray;

import com.dralero.device.pinpad.dao.PinPadListener;
import com.dralero.device.pinpad.exception.PinPadException;
import com.dralero.mid.bean.PINPadUtil;

/**
 * 密码键盘接口
 */
public interface PinPad {
	void open() throws PinPadException;

	void close() throws PinPadException;

	void readPin(PinPadCallback padCallback) throws PinPadException;

	boolean downloadTMK(int tmkId, String tmk) throws PinPadException;

	boolean downloadTMK(String tmk) throws PinPadException;

	boolean dispersePIK(String pik) throws PinPadException;

	boolean disperseMAK(String mak) throws PinPadException;

	boolean disperseTdk(String tdkHexStr) throws PinPadException;

	boolean disperseTdk(int index, String tdkHexStr) throws PinPadException;

	String getMAC(String mab) throws PinPadException;

	String getMAC(String mab, PINPadUtil.GetMacCmd macCmd) throws PinPadException;

	String encryptData(String data) throws PinPadException;

	String encryptData(int keyIndex, String data) throws PinPadException;

	void clearWorkKey() throws PinPadException;

	void display(String firstLine, String secondLine, PinPadListener padCallback)
			throws PinPadException;

	String getPinPadSn() throws PinPadException;

	class C {
		/**
		 * 事件ID对应的错误信息
		 */
		public static final SparseArray<String> ERR_LIST = new SparseArray<String>();

		/**
		 * 工作密钥使用区域
		 */
		public static final byte[] USE_NO = { (byte) 0xFF, (byte) 0xFF };

		static {
			// The first two keys are written in hex and the third in decimal. SparseArray.get
			// returns null for any code that is not in the list.
			ERR_LIST.put(0x82, "读超时");
			ERR_LIST.put(0x89, "按键超时");
			ERR_LIST.put(14, "取消输入超过4次");
		}
	}
}
