package com.dralero.device.pinpad.dao;

/**
 * 密码键盘事件监听
 */
public interface PinPadListener {
	// PIN输入结束，返回PIN块
	void onPinBlock(byte[] pinBlock);

	// 按键，已输入的PIN长度
	void onKeyPress(int pinLength);

	// 输入被取消
	void onCancel(String msg);

	// 错误
	void onError(String msg);

	// 显示两行信息
	void onDisplay(String firstLine, String secondLine);

	// 显示结束
	void displayEnd();
}
