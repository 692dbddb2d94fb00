/*
 * Converts between hex text and bytes in both directions; the two methods are inverses for
 * even-length hex input.
 */
package com.dralero.mid.util;

public class HexUtil {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 十六进制字符串转字节数组，每两个字符一个字节
	 */
	public static byte[] hexStringToByte(String hex) {
		// An odd trailing digit is dropped, e.g. "0A1" gives {0x0A}. A non-hex pair makes
		// Integer.parseInt throw NumberFormatException.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/**
	 * 字节数组转大写十六进制字符串
	 */
	public static String bcd2str(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// The shift sign-extends negative bytes, and the 0x0f mask removes that, so (byte)
			// 0xA5 gives 'A' then '5'.
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}
}
