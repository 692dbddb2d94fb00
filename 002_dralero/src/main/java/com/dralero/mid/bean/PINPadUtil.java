package com.dralero.mid.bean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PINPadUtil {
	public static class GetPINCmd {
		public static byte MODE_ISO_ENCRYPT_ZERO = 0;
		public static byte MODE_ISO_ENCRYPT_ONE = 1;
		public static byte MODE_ISO_ENCRYPT_TWO = 2;
		public static byte MODE_ISO_ENCRYPT_THREE = 3;
		public static byte MODE_ISO_ENCRYPT_FOUR = 4;

		public static byte MODE_NEED_CARD = 1;
		public static byte MODE_NO_NEED_CARD = 0;

		public static byte MODE_INPUT_TIMES_ONCE = 0;
		public static byte MODE_INPUT_TIMES_TWICE = 1;

		/**
		 * 工作密钥加密
		 */
		public static byte MODE_SELECT_PIN_MODE_WKEY = 0;

		/**
		 * 过程密钥加密
		 */
		public static byte MODE_SELECT_PIN_MODE_PROCESSKEY = 1;

		private byte wKeyId = (byte) 0; // 工作密钥id
		private byte encryMode; // 密码加密模式
		private byte needCardCalc; // 是否需要卡号参与计算
		private byte inputTimes; // 密码输入次数
		private byte PINMode; // 密码详细加密方式
		private byte min = 6; // 输入的密码最小长度
		private byte max = 6; // 输入的密码最大长度
		private byte[] cardNo = null; // 十六进制格式的卡号
		private byte[] random;
		private boolean cancelable = true;

		public void setRandom(byte[] random) {
			this.random = random;
		}

		public void setwKeyId(byte wKeyId) {
			this.wKeyId = wKeyId;
		}

		/**
		 * Packs the settings into one byte: encryMode from bit 4 up, needCardCalc bit 3,
		 * inputTimes bit 2, bit 1 set when not cancelable, PINMode bit 0. Fields are ORed
		 * unmasked, so the one-bit fields must be 0 or 1. Example: ISO_ENCRYPT_ONE, need card,
		 * once, cancelable, work key gives 0x18.
		 */
		private byte getMode() {
			byte mode = 0;
			mode = (byte) (encryMode << 4 | needCardCalc << 3 | inputTimes << 2 | (cancelable ? (byte) 0
					: (byte) 1)
					<< 1 | PINMode);
			return mode;
		}

		/**
		 * 设置密码加密模式
		 * 
		 * @param encryMode
		 */
		public void setEncryMode(byte encryMode) {
			this.encryMode = encryMode;
		}

		/**
		 * 是否需要卡号
		 */
		public void setNeedCardCalc(byte needCardCalc) {
			this.needCardCalc = needCardCalc;
		}

		/**
		 * 设置输入次数
		 * 
		 * @param {@link #MODE_INPUT_TIMES_TWICE}<br>
		 *        {@link #MODE_INPUT_TIMES_ONCE}
		 */
		public void setInputTimes(byte inputTimes) {
			this.inputTimes = inputTimes;
		}

		public void setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
		}

		public byte getInputTimes() {
			return this.inputTimes;
		}

		/**
		 * 设置密码加密方式（工作密钥或过程密钥）
		 * 
		 * @param pINMode
		 */
		public void setPINEncryMode(byte pINMode) {
			this.PINMode = pINMode;
		}

		/**
		 * 输入密码最小长度
		 */
		public void setMin(byte min) {
			this.min = min;
		}

		/**
		 * 输入密码最大长度
		 * 
		 * @param max
		 */
		public void setMax(byte max) {
			this.max = max;
		}

		/**
		 * 十六进制格式的卡号
		 */
		public void setCardNo(byte[] cardNo) {
			this.cardNo = cardNo;
		}

		/**
		 * Layout is key id, mode byte, min, max, then the optional random and card number in that
		 * order. The random must be set whenever it is written, and so must the card number.
		 */
		public byte[] getCmd() throws IOException {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bout.write(wKeyId);
			bout.write(getMode());
			bout.write(min);
			bout.write(max);
			// 过程密钥加密时附带随机数（模式二除外）
			if ((encryMode != MODE_ISO_ENCRYPT_TWO) && PINMode == MODE_SELECT_PIN_MODE_PROCESSKEY) {
				bout.write(random);
			}
			if (needCardCalc == MODE_NEED_CARD) {
				bout.write(cardNo);
			}
			return bout.toByteArray();
		}
	}

	public static class GetMacCmd {
		public static byte DATA_FORMAT_00 = 0;
		public static byte DATA_FORMAT_80 = 1;
		public static byte DATA_FORMAT_NOTENOUGH_00 = 2;
		public static byte MODE_DEFAULT = 0;
		public static byte MODE_DEFINE = 1;
		public static byte MODE_DEFINE_SR = (byte) 65;
		public static byte TYPE_X919 = 2;
		public static byte TYPE_CUP_ECB = 3;
		public static byte TYPE_X919_MP = 4;
		public static byte TYPE_BOC_EXTENED = 5;
		public static byte TYPE_X919_00 = 6;
		public static byte TYPE_XOR_3DES = 7;

		private byte mode = 0;
		private byte wKeyID = 0;
		private byte type;
		private byte[] random;
		private byte[] data;

		/**
		 * 设置计算模式<br>
		 * {@link #MODE_DEFAULT}用对应ID指定的工作密钥加密<br>
		 * {@link #MODE_DEFINE}用对应ID指定的过程密钥加密
		 * 
		 * @param mode
		 */
		public void setMode(byte mode) {
			this.mode = mode;
		}

		/**
		 * 工作密钥id
		 * 
		 * @param wKeyID
		 */
		public void setwKeyID(byte wKeyID) {
			this.wKeyID = wKeyID;
		}

		/**
		 * 设置算法类型
		 */
		public void setType(byte type) {
			this.type = type;
		}

		public void setRandom(byte[] random) {
			this.random = random;
		}

		public void setData(byte[] data) {
			this.data = data;
		}

		/**
		 * Pads to a multiple of 8 bytes. FORMAT_00 and FORMAT_80 always add one marker byte first,
		 * so 13 bytes become 16 and 16 bytes become 24. NOTENOUGH_00 pads only unaligned data, so
		 * 16 bytes stay 16. Any other format leaves the data unchanged.
		 */
		public void setData(byte[] data, byte format) throws Exception {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			if (format == DATA_FORMAT_00) {
				bout.write(data);
				bout.write(0);
				byte[] datas = bout.toByteArray();
				// datas is taken before padding, so the loop bound stays fixed while bytes are
				// added.
				if (datas.length % 8 != 0) {
					for (int i = 0; i < (8 - datas.length % 8); i++) {
						bout.write(0);
					}
				}
			} else if (format == DATA_FORMAT_80) {
				bout.write(data);
				bout.write(0x80);
				byte[] datas = bout.toByteArray();
				if (datas.length % 8 != 0) {
					for (int i = 0; i < (8 - datas.length % 8); i++) {
						bout.write(0);
					}
				}
			} else if (format == DATA_FORMAT_NOTENOUGH_00) {
				bout.write(data);
				byte[] datas = bout.toByteArray();
				if (datas.length % 8 != 0) {
					for (int i = 0; i < (8 - datas.length % 8); i++) {
						bout.write(0);
					}
				}
			} else {
				bout.write(data);
			}
			byte[] datas = bout.toByteArray();
			this.data = datas;
		}

		/**
		 * The random is sent only for the process-key modes. The data must be set by one of the
		 * setData methods first.
		 */
		public byte[] getCmd() throws IOException {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bout.write(mode);
			bout.write(wKeyID);
			bout.write(type);
			if (mode == MODE_DEFINE || mode == MODE_DEFINE_SR) {
				bout.write(random);
			}
			bout.write(data);
			return bout.toByteArray();
		}
	}

	public static class GetPINPadVersion {
		private byte[] bootHardVer = new byte[0x10];
		private byte[] bootSoftVer = new byte[0x10];
		private byte[] bootBuildTime = new byte[0x20];
		private byte[] appHardVer = new byte[0x10];
		private byte[] appSoftVer = new byte[0x10];
		private byte[] appBuildTime = new byte[0x20];

		public void setBootHardVer(byte[] bootHardVer) {
			this.bootHardVer = bootHardVer;
		}

		public void setBootSoftVer(byte[] bootSoftVer) {
			this.bootSoftVer = bootSoftVer;
		}

		public void setBootBuildTime(byte[] bootBuildTime) {
			this.bootBuildTime = bootBuildTime;
		}

		public void setAppHardVer(byte[] appHardVer) {
			this.appHardVer = appHardVer;
		}

		public void setAppSoftVer(byte[] appSoftVer) {
			this.appSoftVer = appSoftVer;
		}

		public void setAppBuildTime(byte[] appBuildTime) {
			this.appBuildTime = appBuildTime;
		}

		/**
		 * The fixed-size buffers are decoded with the platform charset. Padding bytes are not
		 * trimmed and stay in the returned string.
		 */
		public String getBootHardVer() {
			return new String(bootHardVer);
		}

		public String getBootSoftVer() {
			return new String(bootSoftVer);
		}

		public String getBootBuildTime() {
			return new String(bootBuildTime);
		}

		public String getAppHardVer() {
			return new String(appHardVer);
		}

		public String getAppSoftVer() {
			return new String(appSoftVer);
		}

		public String getAppBuildTime() {
			return new String(appBuildTime);
		}
	}
}
