package com.dralero.mid.inf;

/**
 * After release, other modules stop working, so call it last.
 */
public interface TermOperationInf {
	// 重启设备
	void reboot() throws Exception;

	// 读序列号
	String readSerialNum() throws Exception;

	// 读系统版本号
	String readSystemVersion() throws Exception;

	/**
	 * 停止设备服务 服务停止后，其他模块功能不可用，慎用
	 *
	 * @throws Exception
	 */
	void release() throws Exception;
}
