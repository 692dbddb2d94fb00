/*
 * Encodes prompt text as GBK bytes, and holds an external PIN pad's version data as six byte
 * arrays.
 */
package com.dralero.mid.bean;

import java.nio.charset.Charset;

public class ExternalPINpadUtil {
	/**
	 * 提示信息转GBK字节
	 */
	public static byte[] formartStr(String str) {
		// Charset.forName throws if the platform lacks GBK, and a null str throws
		// NullPointerException.
		return str.getBytes(Charset.forName("GBK"));
	}

	public static class ExternalPINPadVersion {
		/**
		 * The arrays start zero-filled at sizes 8, 16, 8, 8, 2, and 8. The setters replace the
		 * reference without checking its length.
		 */
		private byte[] hardware = new byte[8];
		private byte[] sn = new byte[16];
		private byte[] id = new byte[8];
		private byte[] ax = new byte[8];
		private byte[] no = new byte[2];
		private byte[] firm = new byte[8];

		public byte[] getHardware() {
			return hardware;
		}

		public void setHardware(byte[] hardware) {
			this.hardware = hardware;
		}

		public byte[] getSn() {
			return sn;
		}

		public void setSn(byte[] sn) {
			this.sn = sn;
		}

		public byte[] getId() {
			return id;
		}

		public void setId(byte[] id) {
			this.id = id;
		}

		public byte[] getAx() {
			return ax;
		}

		public void setAx(byte[] ax) {
			this.ax = ax;
		}

		public byte[] getNo() {
			return no;
		}

		public void setNo(byte[] no) {
			this.no = no;
		}

		public byte[] getFirm() {
			return firm;
		}

		public void setFirm(byte[] firm) {
			this.firm = firm;
		}
	}
}
