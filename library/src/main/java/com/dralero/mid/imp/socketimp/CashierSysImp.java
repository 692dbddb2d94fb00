/*
 * Implements cashier operations on top of AbstractDev's socket connection, opened by the inherited
 * default constructor. HID is switched by writing "1" or "0" to a proc file when it exists, the
 * cash box is popped with a device 0, method 0x81 request, and release closes the socket.
 */
package com.dralero.mid.imp.socketimp;

import com.dralero.mid.inf.CashierSysInf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * 收款机实现
 * 
 */
class CashierSysImp extends AbstractDev implements CashierSysInf {

	private final static byte SystemDevId = 0; // 设备编号
	private final static byte SystemDevPopCashBox = (byte) 0x81; // 弹出钱箱

	private static File hidFile = new File("/proc/sys/hid/enable");
	private static FileWriter fwriter = null;
	private static BufferedWriter bwriter = null;

	public CashierSysImp() throws Exception {}

	/**
	 * Does nothing if the file is absent; the static writer fields are replaced on every call.
	 */
	public void openHID() throws Exception {
		if (hidFile.exists()) {
			fwriter = new FileWriter(hidFile);
			bwriter = new BufferedWriter(fwriter);
			bwriter.write("1");
			bwriter.flush();

			bwriter.close();
		}
	}

	public void closeHID() throws Exception {
		if (hidFile.exists()) {
			fwriter = new FileWriter(hidFile);
			bwriter = new BufferedWriter(fwriter);
			bwriter.write("0");
			bwriter.flush();
			bwriter.close();
		}
	}

	public void popCashBox() throws Exception {
		// Blocks until the reply arrives; a mismatched or indication reply surfaces as an
		// exception.
		sendAndReceiveMessage(new CidWireDataHeader(SystemDevId, SystemDevPopCashBox));
	}

	public void release() throws Exception {
		closeSocket();
	}

}
