/*
 * Card number helpers working on track text and on display strings.
 */
package com.dralero.mid.util;

public class Utility {
	/**
	 * 磁道数据中第一个'='分隔符之前的卡号
	 */
	public static String getCardNo(byte[] trackData) {
		String track = new String(trackData);
		int end = track.indexOf('=');
		return end < 0 ? track : track.substring(0, end);
	}

	/**
	 * 卡号脱敏：只显示前6位和后4位，其余为'*'
	 */
	public static String enctryCardNo(String cardNo) {
		StringBuilder sb = new StringBuilder(cardNo);
		// For a 16-character number, positions 6 to 11 become '*', e.g. 6222021234567890 gives
		// 622202******7890. A number of 10 or fewer characters is returned unchanged.
		for (int i = 6; i < cardNo.length() - 4; i++) {
			sb.setCharAt(i, '*');
		}
		return sb.toString();
	}
}
