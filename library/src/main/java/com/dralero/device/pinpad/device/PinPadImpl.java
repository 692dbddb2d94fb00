/*
 * Gives PIN pad implementations a default null serial number and a shared mapping from work key
 * slot numbers to device key indexes.
 */
package com.dralero.device.pinpad.device;

import com.dralero.device.pinpad.PinPad;
import com.dralero.device.pinpad.exception.PinPadException;

public abstract class PinPadImpl implements PinPad {

	@Override
	public String getPinPadSn() throws PinPadException {
		return null;
	}

	/**
	 * 
	 * @see 密钥索引值切换方法
	 * @param keyIndex 存放在3个工作密钥区域中的一个，范围为0~2
	 * @return 对应的工作密钥索引
	 * @throws PinPadException 索引超出范围时抛出
	 */
	public byte switchKeyIndex(int keyIndex) throws PinPadException {
		// Only 0, 1 and 2 are accepted; for example 1 gives 0x14, and 3 throws.
		byte wkeyId = 0x13;
		switch (keyIndex) {
		case 0:
			wkeyId = 0x13;
			break;
		case 1:
			wkeyId = 0x14;
			break;
		case 2:
			wkeyId = 0x15;
			break;
		default:
			throw new PinPadException(
					"key index is illegal! the range must be from 0 to 2.");
		}
		return wkeyId;
	}

}
