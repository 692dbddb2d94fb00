/*
 * Contract for sending a command string and receiving an int result.
 */
package com.dralero.mid.inf;

/**
 * Shell监控接口
 */
public interface ShellMoniter {
	int excuteCmd(String cmd);
}
