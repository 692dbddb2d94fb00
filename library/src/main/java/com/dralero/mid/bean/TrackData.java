/*
 * Stores raw second- and third-track card data and derives a card number from it. The formatted
 * getters strip framing characters, while the whole getters return the stored arrays as set.
 * getCardNo reads a formatted track, and the masked variant passes that number to Utility.
 */
package com.dralero.mid.bean;

import com.dralero.mid.util.Utility;

public class TrackData {
	private byte[] secondTrackData;
	private byte[] thirdTrackData;

	public byte[] getSecondTrackData() {
		return formatTrackData(secondTrackData);
	}

	public byte[] getWholeSecondTrackData() {
		return this.secondTrackData;
	}

	public void setSecondTrackData(byte[] secondTrackData) {
		this.secondTrackData = secondTrackData;
	}

	public byte[] getThirdTrackData() {
		return formatTrackData(thirdTrackData);
	}

	public byte[] getWholeThirdTrackData() {
		return this.thirdTrackData;
	}

	public void setThirdTrackData(byte[] thirdTrackData) {
		this.thirdTrackData = thirdTrackData;
	}

	public String getCardNo() {
		// A second track shorter than 10 bytes, such as an empty one, selects the third track
		// instead.
		if (secondTrackData.length < 10) {
			return Utility.getCardNo(getThirdTrackData());
		} else {
			return Utility.getCardNo(getSecondTrackData());
		}
	}

	public String getPartEncrypedCardNo() throws Exception {
		return Utility.enctryCardNo(getCardNo());
	}

	private byte[] formatTrackData(byte[] src) {
		String srcStr = new String(src);
		// The order of checks matters: ";+123?" loses ';', then '+', and finally '?', leaving
		// "123".
		if (srcStr.startsWith(";")) {
			srcStr = srcStr.substring(1, srcStr.length());
		}
		if (srcStr.startsWith("+")) {
			srcStr = srcStr.substring(1, srcStr.length());
		}
		if (srcStr.startsWith(";")) {
			srcStr = srcStr.substring(1, srcStr.length());
		}
		if (srcStr.endsWith("?")) {
			srcStr = srcStr.substring(0, srcStr.length() - 1);
		}
		return srcStr.getBytes();
	}
}
