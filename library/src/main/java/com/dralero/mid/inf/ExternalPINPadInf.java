package com.dralero.mid.inf;

import com.dralero.mid.bean.ExternalPINpadUtil;

/**
 * updateWKey takes keyType, keyIndex, algorithm in that order, while its javadoc lists algorithm
 * before keyIndex. downloadMkey takes keyIndex before algorithm. display takes line 1 to 4 and
 * errStart 0 to 2.
 */
public interface ExternalPINPadInf {
	// 打开密码模块
	void open() throws Exception;

	// 关闭密码模块
	void close() throws Exception;

	// 下载工作密钥
	/**
	 * 
	 * @param keyType
	 *            UPIP.KEY_TYPE_PIN or UPIP.KEY_TYPE_MAC
	 * @param algorithm
	 *            UPIP.KEY_ALGORITHM_3DES or UPIP.KEY_ALGORITHM_SM4
	 * @param keyIndex
	 * @param key
	 * @param checkValue
	 * @throws Exception
	 */
	void updateWKey(byte keyType, byte keyIndex, byte algorithm, byte[] key,
					byte[] checkValue) throws Exception;

	// 获取明文密码
	/*
	 * @f_min_pin_len 最小密码长度 @f_max_pin_len 最大密码长度 @f_pan_str 有效卡号 @f_timeout PIN输入
	 * 返回被特殊格式化处理的卡号密码组
	 */
	byte[] getPinModeOne(byte keyIndex, int f_min_pin_len, int f_max_pin_len,
						 byte[] cardno, byte[] inbuf, int timeout) throws Exception;

	/**
	 * Takes the same parameters, in the same order, as getPinModeOne.
	 */
	byte[] getPinModeTwo(byte keyIndex, int f_min_pin_len, int f_max_pin_len,
						 byte[] cardno, byte[] inbuf, int timeout) throws Exception;

	// 取消输入
	void cancelGetPin() throws Exception;

	// 获取MAC值
	/*
	 * @f_mac_str 要被算MAC的字符串 @return 返回MAC字符串
	 * MacMode、MACMode_MAC16、MACMode_MAC32、MACMode_X99
	 */
	byte[] getMac(byte keyIndex, byte[] macInput, byte algorithm, byte macPadMode)
			throws Exception;

	// 查询版本号
	ExternalPINpadUtil.ExternalPINPadVersion getVersion()
			throws Exception;

	// 在第N行(1-4)、开始错误码(0-2)显示信息
	void display(int line, byte[] text, byte errStart) throws Exception;

	// 加解密
	/**
	 * @param keyIndex
	 * @param algorithm
	 *            UPIP.ENCRYPT_ALGORITHM_3DES or UPIP.ENCRYPT_ALGORITHM_SM4
	 * @param data
	 * @throws Exception
	 */
	byte[] encryptData(byte keyIndex, byte algorithm, byte[] data)
			throws Exception;

	// 清除指定工作密钥
	void clearWKey(byte keyType, byte keyIndex) throws Exception;

	// 下载主密钥
	/**
	 * @param keyIndex
	 * @param algorithm
	 *            UPIP.KEY_ALGORITHM_3DES or UPIP.KEY_ALGORITHM_SM4
	 * @param key
	 * @throws Exception
	 */
	void downloadMkey(byte keyIndex, byte algorithm, byte[] key)
			throws Exception;
}
