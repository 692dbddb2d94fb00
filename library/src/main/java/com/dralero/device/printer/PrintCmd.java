package com.dralero.device.printer;

/**
 * 
 * 说明: 该类定义为打印机模式的设置命令
 */
public class PrintCmd extends com.dralero.mid.bean.PrintCmd {

	// 设置强调字体
	public static byte[] PRINT_EMPHASIZED = { 0x1B, 0x21, 8 };

	// 高度加倍
	public static byte[] PRINT_DOUBLE_HEIGHT = { 0x1B, 0x21, 0x10 };

	// 宽度加倍
	public static byte[] PRINT_DOUBLE_WIDTH = { 0x1B, 0x21, 0x20 };

	// 设置两倍大小字体
	public static byte[] PRINT_DOUBLE_SIZE = { 0x1B, 0x21, 0x30 };
}
