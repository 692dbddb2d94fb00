package com.dralero.mid.inf;

import android.graphics.Bitmap;

/**
 * Spacing for printExtend is a little-endian 16-bit pixel count: 3022 is 0x0BCE, so Spacing[0] =
 * (byte) 0xCE = -18 and Spacing[1] = 11. setWaitingTimeout counts in 100 ms units, so 50 means 5
 * seconds. printExtend must not be called from several threads at once.
 */
public interface PrinterDevInf {
	// 打印机打开
	void open() throws Exception;

	// 打印文字 单位 毫米
	void print(byte[] message) throws Exception;

	/**
	 * @param message
	 * @param args
	 *            <p>
	 *            args说明： void printMethodsExtend(String[] sharpen,int isBold)
	 *            sharpen:分辨率 是按逗号分开的一个String数组，
	 *            如果你想要打印576X24的逐行位图，存入的值就为：{"3","3","0"}
	 *            如果你想要打印384X24的逐行位图，存入的值就为：{"2","3","0"}
	 *            如果你想要打印192X24的逐行位图，存入的值就为：{"1","3","0"}
	 *            如果你想要打印96X24的逐行位图，存入的值就为：{"0","3","0"} isBold:1为加粗
	 *            0为不加粗 如：你减粗打印576X24的逐行位图，则：sharpen={"2","3","0"}
	 *            isBold:1 其中第一个0表示为逐行位图打印，如果为1则表示整合位图打印，
	 *            如果为1，则结构为：sharpen[1]:分辨率，sharpen[1]:1表示576分辨率
	 *            sharpen[1]:2表示384分辨率，sharpen[1]:3表示192分辨率，sharpen[1]:4表示96分辨率，
	 *            sharpen[2]:宽 sharpen[3]:高 例如：sharpen={"1","1","1",
	 *            "768","30","0"} 则表示窄距整合打印，分辨率为192X96,其中sharpen[0]=1
	 *            表示整合打印
	 *
	 * @throws Exception
	 */
	void print(byte[] message, byte[] args) throws Exception;

	/*
	 * 打印机扩展命令 可设置字体，对齐方式等参数 自己通过sendCmd();不能多线程调用
	 */
	void printExtend(byte[] message) throws Exception;

	/**
	 * @param message
	 * @param Spacing
	 *            行间距。0-65535 pixel 65535 其中字节比较负责不好解释，不好理解 如：行间距为2
	 *            Spacing[0]=(byte)2; Spacing[1]=(byte)0; 例如3022
	 *            Spacing[0]=(byte)-18; Spacing[1]=(byte)11; 必须大于2字节
	 */
	void printExtend(byte[] message, byte[] Spacing) throws Exception;

	// 发送自定义命令
	void sendCmd(byte[] message) throws Exception;

	// 获取打印机状态 11 位返回代码 0（其他错误） 1（立即打印模式） 16（进纸）0正常， 32缺纸， 48缺纸
	// 96温度过热 112（电池电压太低） 98(正在打印)
	void getPrintState() throws Exception;

	// 打印位图 位图的最大宽度限制在384像素 默认宽度384左对齐
	void printBMP(Bitmap bmp) throws Exception;

	/**
	 * @param bmp
	 * @param align
	 *            对齐方式new String[] { "Bitmap", "BitmapCC", "BitmapCR" };
	 *            左对齐，居中，右对齐
	 */
	void printBMP(Bitmap bmp, int align) throws Exception;

	// 打印条形码
	void printBarCode(byte[] message) throws Exception;

	// 打印机关闭
	void close() throws Exception;

	/**
	 * function:设置任务等待的超时时间，根据不同平台需要适当调整
	 *
	 * @param Timeout
	 *            :超时时间。单位0.1s（100ms）
	 */
	void setWaitingTimeout(int Timeout) throws Exception;
}
