/*
 * Adds a card number and an amount to the PINPadUtil PIN command. The inherited getCmd does not
 * write either field.
 */
package com.dralero.device.pinpad;

import com.dralero.mid.bean.PINPadUtil;

public class GetPINCmd extends PINPadUtil.GetPINCmd {
	// 卡号
	private byte[] pan;
	// 金额
	private String amt;

	public byte[] getPan() {
		return pan;
	}

	public void setPan(byte[] pan) {
		this.pan = pan;
	}

	public String getAmt() {
		return amt;
	}

	public void setAmt(String amt) {
		this.amt = amt;
	}
}
