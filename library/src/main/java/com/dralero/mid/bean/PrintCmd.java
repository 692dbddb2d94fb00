package com.dralero.mid.bean;

/**
 * 
 * 说明: 该类定义与打印机传输数据时的通用标志
 */
public class PrintCmd {
    // 初始化打印机
    public static byte[] PRINT_INIT = { 0x1B, 0x40 };
    // 设置下划线（1点）
    public static byte[] PRINT_UNDERLINE = { 0x1B, 0x2D, 0x01 };
    // 取消下划线
    public static byte[] PRINT_CANCEL_UNDERLINE = { 0x1B, 0x2D, 0x00 };
    // 设置粗体打印
    public static byte[] PRINT_BOLD = { 0x1B, 0x45, 0x01 };
    // 取消粗体打印
    public static byte[] PRINT_CANCEL_BOLD = { 0x1B, 0x45, 0x00 };
    // 打印并走纸
    public static byte[] PRINT_AND_PAPER_FEED = { 0x1B, 0x4A, 0x64 };
    // 打印对齐方式: 居左
    public static byte[] PRINT_ALIGN_LEFT = { 0x1B, 0x61, 0x00 };
    // 打印对齐方式: 居中
    public static byte[] PRINT_ALIGN_CENTER = { 0x1B, 0x61, 0x01 };
    // 打印对齐方式: 居右
    public static byte[] PRINT_ALIGN_RIGHT = { 0x1B, 0x61, 0x02 };
    // 设置一倍大小字体
    public static byte[] PRINT_DOUBLE_SIZE = { 0x1B, 0x21, 0x01 };
    // 取消二倍大小字体
    public static byte[] PRINT_CANCEL_DOUBLE_SIZE = { 0x1B, 0x21, 0x00 };
    // 打印并换行
    public static byte[] PRINT_AND_NEWLINE = { 0x0D };

    // 打印图片模式: 默认
    public static int PRINT_BMP_MODE_DEFAULT = 0;
    // 打印图片模式: 自动选择
    public static int PRINT_BMP_MODE_AUTO = 1;
}
