/*
 * Prepares MAC input: pads a hex string to whole 8-byte blocks, then XORs all its blocks into one
 * 8-byte block.
 */
package com.dralero.util;

import com.dralero.mid.util.HexUtil;

public class DataConverter {
	/**
	 * 右补'0'至16的整数倍长度
	 */
	public static String addZeroRightToMod16Equal0(String data) {
		StringBuilder sb = new StringBuilder(data);
		// An empty string stays empty; "ABC" gets 13 zeros, giving 16 characters.
		while (sb.length() % 16 != 0) {
			sb.append('0');
		}
		return sb.toString();
	}

	/**
	 * 十六进制数据按8字节分组异或，得到8字节MAC块
	 */
	public static byte[] getStringXor(String data) {
		byte[] bytes = HexUtil.hexStringToByte(data);
		byte[] block = new byte[8];
		// Bytes past the last multiple of 8 fold into the first slots only, so unpadded input
		// gives the same block as zero-padded input.
		for (int i = 0; i < bytes.length; i++) {
			block[i % 8] ^= bytes[i];
		}
		return block;
	}
}
