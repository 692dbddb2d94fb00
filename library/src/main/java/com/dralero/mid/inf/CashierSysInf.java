/*
 * Cash-register contract: open and close HID, pop the cash drawer, and release; every call may
 * throw.
 */
package com.dralero.mid.inf;

/**
 * 收款机系统接口
 */
public interface CashierSysInf {
	void openHID() throws Exception;

	void closeHID() throws Exception;

	// 弹出钱箱
	void popCashBox() throws Exception;

	void release() throws Exception;
}
