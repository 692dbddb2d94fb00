package com.dralero.mid.imp.socketimp;

import android.util.Log;

/**
 * native函数加载
 *
 */
class Native {
	static {
		// 加载磁道解密库
		try {
			// This runs once, on first use of the class. A load failure is only logged, so later
			// native calls throw UnsatisfiedLinkError.
			System.loadLibrary("jni_midlib");
			// This only runs after the library has loaded.
			initNativeIDs();
			Log.d("mid-jar", "load jni_midlib natives");
		} catch (UnsatisfiedLinkError ule) {
			Log.d("mid-jar", "ERROR: Could not load jni_midlib natives");
		} catch (Exception e) {
			Log.d("mid-jar", "ERROR: initNativeIDs() is wrong");
		}
	}

	private static native void initNativeIDs();

	/**
	 * 解密磁道数据
	 * 
	 * @param type  解密类型
	 * @param dis_data
	 * @param dis_key
	 * @return
	 */
	public static native byte[] getAuthCode(byte type, byte[] dis_data, byte[] dis_key);

	/**
	 * 解密磁道数据获取卡号
	 * 
	 * @param dis_data
	 * @param dis_key
	 * @return
	 */
	public static native byte[] getCardno(byte[] dis_data, byte[] dis_key);

	/**
	 * 解密磁道数据获取加密结果
	 * 
	 * @param dis_data
	 * @param dis_key
	 * @return
	 */
	public static native byte[] getTips(byte[] dis_data, byte[] dis_key);

	/**
	 * 解密磁道数据获取脱敏处理结果
	 * 
	 * @param dis_data
	 * @param dis_key
	 * @return
	 */
	public static native byte[] getDisplayTips(byte[] dis_data, byte[] dis_key);

}
