/*
 * Customer display contract: open, initialise, show or clear raw bytes, drive LEDs, then close;
 * every call may throw.
 */
package com.dralero.mid.inf;

/**
 * 客显接口
 */
public interface VFDCustomDisplayDevInf {
	void open() throws Exception;

	void close() throws Exception;

	void initial() throws Exception;

	void display(byte[] data) throws Exception;

	void clear() throws Exception;

	void ledctrl(byte[] data) throws Exception;
}
