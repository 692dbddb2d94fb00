/*
 * Drives a built-in PIN pad device taken from DeviceFactory, turning its calls into
 * PinPadException failures and handler messages. Key download, MAC and encryption calls open the
 * device, make one device call and close it again in a finally block, so the device is not held
 * open between them. PIN reading runs on a new thread and reports every outcome through a
 * PinPadHandler built from the caller's callback. The opened and readPining flags and the
 * pinPadDev reference are shared between the caller's thread and that reader thread.
 */
package com.dralero.device.pinpad.device;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.dralero.device.pinpad.GetPINCmd;
import com.dralero.device.pinpad.PinPad;
import com.dralero.device.pinpad.PinPadCallback;
import com.dralero.device.pinpad.PinPadHandler;
import com.dralero.device.pinpad.dao.PinPadListener;
import com.dralero.device.pinpad.exception.PinPadException;
import com.dralero.mid.bean.PINPadUtil;
import com.dralero.mid.exception.DraleroApiException;
import com.dralero.mid.imp.socketimp.DeviceFactory;
import com.dralero.mid.inf.PINPadDevInf;
import com.dralero.mid.util.HexUtil;
import com.dralero.mid.util.KeyEventCallBack;
import com.dralero.util.DataConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class InternalPinPad extends PinPadImpl implements PinPad {
	private final static String LOGTAG = InternalPinPad.class.getName();

	/**
	 * Non-null only from a successful open() until a successful close(), which sets it back to
	 * null.
	 */
	private PINPadDevInf pinPadDev = null;

	/**
	 * Set true only after pinPadDev.open() succeeds; open() and close() return early on it, so
	 * repeated calls are harmless.
	 */
	private boolean opened = false;

	/**
	 * True while the reader thread is blocked in getPin; close() checks it so that a pending read
	 * is cancelled before the device is closed.
	 */
	private boolean readPining = false;

	public InternalPinPad() {
	}

	@Override
	public synchronized void open() throws PinPadException {
		if (opened) {
			return;
		}

		try {
			pinPadDev = DeviceFactory.getPINPadDev();
			pinPadDev.setInputTimeOut(180000);
			pinPadDev.open();
			Log.v(LOGTAG, "内置密码键盘设备打开成功...");
			opened = true;
		} catch (Exception e) {
			opened = false;
			if (e instanceof DraleroApiException.IndicationException) {
				DraleroApiException.IndicationException ex = (DraleroApiException.IndicationException) e;
				Log.e(LOGTAG,
						"[" + ex.getDevId() + "|" + ex.getEventId() + ":"
								+ PinPad.C.ERR_LIST.get(ex.getEventId()) + "]");
			}
			Log.w(LOGTAG, "内置密码键盘设备打开异常...", e);
			e.printStackTrace();
			throw new PinPadException(PinPadException.OPEN_FAILS);
		}
	}

	@Override
	public synchronized void close() throws PinPadException {
		if (!opened) {
			Log.v(LOGTAG, "内置密码键盘已关闭");
			return;
		}
		// 正在读取密码时先取消
		if (readPining) {
			cancel();
		}
		try {
			pinPadDev.close();
			pinPadDev = null;
			opened = false;
			readPining = false;
			Log.v(LOGTAG, "内置密码键盘设备关闭成功...");
		} catch (Exception e) {
			Log.e(LOGTAG, " " + e.getMessage());
			e.printStackTrace();
			throw new PinPadException(PinPadException.CLOSE_FAILS);
		}
	}

	/**
	 * Not synchronized, so another thread can call it while the reader thread is blocked in
	 * getPin; readPining is cleared only when cancelGetPin returns normally.
	 */
	public void cancel() throws PinPadException {
		// If the pad was never opened, pinPadDev is null and the call ends in
		// PinPadException("cancelFails").
		try {
			pinPadDev.cancelGetPin();
			readPining = false;
			Log.v(LOGTAG, "内置密码取消成功...");
		} catch (Exception e) {
			Log.w(LOGTAG, "内置密码取消异常...");
			throw new PinPadException(PinPadException.CANCEL_FAILS);
		}
	}

	@Override
	public void readPin(final PinPadCallback padCallback)
			throws PinPadException {
		new Thread(new ReadPinHandler(padCallback)).start();
	}

	/**
	 * @see: 读取PIN码处理逻辑
	 */
	private class ReadPinHandler implements Runnable {
		private PinPadCallback pinPadCallback = null;

		/**
		 * Built from the same callback; each outcome goes to it as a message code: 2 per key
		 * event, 0 with the PIN bytes, 3 on cancel, 4 with a text on any other failure.
		 */
		private PinPadHandler pinPadHandler = null;

		public ReadPinHandler(PinPadCallback pinPadCallback) {
			this.pinPadCallback = pinPadCallback;
			pinPadHandler = new PinPadHandler(pinPadCallback);
		}

		@Override
		public void run() {
			// Read without the lock, so this sees the state at the time the thread runs, not when
			// readPin was called.
			if (!opened) {
				pinPadHandler.obtainMessage(4, PinPadException.PINPAD_CLOSED).sendToTarget();
				return;
			}

			try {
				GetPINCmd pinCmd = pinPadCallback.getPinCmd();
				// A missing command becomes a PinPadException, which the generic catch below turns
				// into code 4 carrying this message.
				if (pinCmd == null) {
					throw new PinPadException("读取密码失败：PIN指令为空！");
				}

				// Set just before the blocking call so that a close() from another thread cancels
				// the pending read first.
				readPining = true;

				byte[] pinData = pinPadDev.getPin(pinPadCallback.getPinCmd(),
						new KeyEventCallBack() {

							@Override
							public void excute(byte pinlength, String msg) {
								Log.i(LOGTAG, "pinlength = " + pinlength);
								Log.i(LOGTAG, "msg = " + msg);
								Message pinMsg = Message.obtain();
								pinMsg.what = 2;

								Bundle data = new Bundle();
								data.putInt(PinPadHandler.MessageFiled.READPINLEN, pinlength);
								pinMsg.setData(data);

								if (pinPadHandler != null) {
									pinPadHandler.sendMessage(pinMsg);
								}
							}
						});
				// Reached only when getPin returns; on an exception the flag stays true and the
				// close() in finally sees it and calls cancel() first.
				readPining = false;

				// A null result is reported as a failure (code 4), not as an empty PIN.
				if (pinData == null) {
					Log.d(LOGTAG, "获取内置密码输入为NULL");
					pinPadHandler.obtainMessage(4, "获取内置密码输入为NULL").sendToTarget();
					return;
				}

				pinPadHandler.obtainMessage(0, pinData).sendToTarget();
			} catch (DraleroApiException.SocketReadCancelException e) {
				e.printStackTrace();
				pinPadHandler.obtainMessage(3, "按键被取消").sendToTarget();
			} catch (DraleroApiException.SocketReadTimeoutException e) {
				e.printStackTrace();
				Log.e(LOGTAG, e.getMessage(), e);
				pinPadHandler.obtainMessage(4, "内置密码键盘输入超时")
						.sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(LOGTAG, " " + e.getMessage());
				if (e instanceof DraleroApiException.IndicationException) {
					DraleroApiException.IndicationException ex = (DraleroApiException.IndicationException) e;
					Log.e(LOGTAG,
							"[" + ex.getDevId() + "|" + ex.getEventId() + ":"
									+ PinPad.C.ERR_LIST.get(ex.getEventId()) + "]");
				}
				pinPadHandler.obtainMessage(4, e.getMessage()).sendToTarget();
			} finally {
				// Every attempt that gets past the opened check ends with the device closed, so
				// the next readPin needs open() again; errors from close() are dropped.
				try {
					close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	@Deprecated
	public boolean downloadTMK(int mkeyid, final String tmk)
			throws PinPadException {
		// mkeyid is narrowed to a byte, so 5 stays 5 but 200 would be sent as -56.
		boolean flag = downloadKey(new byte[] { (byte) 0xC0 },// 密钥属性
				(byte) mkeyid,// 主密钥索引
				(byte) 0xFF,
				new byte[] { (byte) 0xFF, (byte) 0xFF }, // 使用区域
				HexUtil.hexStringToByte(tmk), // 密钥密文
				new byte[] { 0x19, 0x20, 0x2B, 0x01 }// 密钥校验值
		);
		if (!flag) {
			throw new PinPadException("主密钥注入失败");
		}
		Log.d(LOGTAG, "主密钥注入成功!");
		return flag;
	}

	@Override
	public boolean downloadTMK(String tmk) throws PinPadException {
		// Uses master key index 5, the same index the disperse methods use.
		return downloadTMK(5, tmk);
	}

	/**
	 * @see：分散PIK密钥，此方法默认主密钥索引为5，工作密钥索引为0x11
	 * @param pik
	 *            分散出的密钥
	 * @return 成功返回true，失败抛出PinPadException
	 */
	@Override
	public boolean dispersePIK(String pik) throws PinPadException {
		byte[] pikBytes = HexUtil.hexStringToByte(pik);
		byte[] mode = new byte[] { (byte) 0xc1 };
		byte tmkId = 5;
		byte WKeyIndex = 0x11;
		byte[] useCount = new byte[] { (byte) 0xFF, (byte) 0xFF };
		byte[] checkValue = new byte[] { (byte) 0xb4, (byte) 0xc5, (byte) 0xa4, (byte) 0xa1 };
		// With a 16-byte key, downloadKey sends a frame of 1 + 2 + 2 + 16 + 4 = 25 bytes.
		return downloadKey(mode, tmkId, WKeyIndex, useCount, pikBytes,
				checkValue);
	}

	/**
	 * @see：分散MAK密钥，此方法默认主密钥索引为5，工作密钥索引为0x12
	 * @param mak
	 *            分散出的密钥
	 * @return 成功返回true，失败抛出PinPadException
	 */
	@Override
	public boolean disperseMAK(String mak) throws PinPadException {
		byte[] makBytes = HexUtil.hexStringToByte(mak);
		byte[] mode = new byte[] { (byte) 0xc2 };
		byte tmkId = 5;
		byte WKeyIndex = 0x12;
		byte[] useCount = new byte[] { (byte) 0xFF, (byte) 0xFF };
		byte[] checkValue = new byte[] { (byte) 0x23, (byte) 0xdf, (byte) 0xf4, (byte) 0x58};
		return downloadKey(mode, tmkId, WKeyIndex, useCount, makBytes,
				checkValue);
	}
	
	/**
	 * 
	 * @see：分散TDK密钥，此方法默认主密钥索引为5，工作密钥索引为0x13
	 * @param tdkHexStr 分散出的密钥
	 * @return 成功返回true，失败抛出PinPadException
	 */
	@Override
	public boolean disperseTdk(String tdkHexStr)throws PinPadException {
		byte[] tdkBytes = HexUtil.hexStringToByte(tdkHexStr);
		byte[] mode = new byte[] { (byte) 0xc3 };
		byte tmkId = 5;
		byte WKeyIndex = 0x13;
		byte[] useCount = new byte[] { (byte) 0xFF, (byte) 0xFF };
		byte[] checkValue = new byte[] { (byte) 0x23, (byte) 0xdf, (byte) 0xf4, (byte) 0x58};
		return downloadKey(mode, tmkId, WKeyIndex, useCount, tdkBytes,
				checkValue);
	}

	/**
	 * @see：分散TDK密钥，此方法默认主密钥索引为5
	 * @param index
	 *            工作密钥索引，范围0-2
	 * @param tdkHexStr
	 *            分散出的密钥
	 * @return 成功返回true，失败抛出PinPadException
	 */
	@Override
	public boolean disperseTdk(int index, String tdkHexStr)
			throws PinPadException {
		byte[] tdkBytes = HexUtil.hexStringToByte(tdkHexStr);
		byte[] mode = new byte[] { (byte) 0xc3 };
		byte tmkId = 5;
		// switchKeyIndex maps 0, 1 and 2 to 0x13, 0x14 and 0x15, so index 0 writes the same slot
		// as the one-argument disperseTdk; any other index throws before the device is opened.
		byte WKeyIndex = switchKeyIndex(index);
		byte[] useCount = new byte[] { (byte) 0xFF, (byte) 0xFF };
		byte[] checkValue = new byte[] { (byte) 0x23, (byte) 0xdf, (byte) 0xf4, (byte) 0x58};
		return downloadKey(mode, tmkId, WKeyIndex, useCount, tdkBytes,
				checkValue);
	}

	/**
	 * Sends mode, master index, work index, useCount, key and checkValue as one concatenated
	 * frame. It opens the device itself and closes it in finally, and returns true or throws,
	 * never returning false.
	 */
	public boolean downloadKey(byte[] mode, // 密钥属性
			byte MKeyIndex,// 主密钥索引
			byte WKeyIndex, // 工作密钥索引
			byte[] useCount, // 使用区域
			byte[] key, // 密钥密文
			byte[] checkValue) // 密钥校验值
			throws PinPadException {
		open();
		boolean flag = false;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			bos.write(mode);
			bos.write(new byte[] { MKeyIndex, WKeyIndex });
			bos.write(useCount);
			bos.write(key);
			bos.write(checkValue);
			pinPadDev.downloadKEK_WK(bos.toByteArray());
			Log.d(LOGTAG, "密钥下载成功!");
			flag = true;
		} catch (Exception e) {
			if (e instanceof DraleroApiException.IndicationException) {
				DraleroApiException.IndicationException ex = (DraleroApiException.IndicationException) e;
				Log.e(LOGTAG,
						"[" + ex.getDevId() + "|" + ex.getEventId() + ":"
								+ PinPad.C.ERR_LIST.get(ex.getEventId()) + "]");
			}
			e.printStackTrace();
			Log.w(LOGTAG, "密钥下载失败!", e);
			throw new PinPadException(e.getMessage(), e);
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
			}
			close();
		}
		return flag;
	}

	@Override
	public String getMAC(String mab) throws PinPadException {
		return getMAC(mab, null);
	}

	@Override
	public String getMAC(String mab, PINPadUtil.GetMacCmd macCmd) throws PinPadException {
		// The padded string is reduced by getStringXor, and the resulting bytes become the MAC
		// block that the default command carries.
		mab = DataConverter.addZeroRightToMod16Equal0(mab);
		byte[] macBlock = DataConverter.getStringXor(mab);
		if (macCmd == null) {
			macCmd = getDefaultMacCmd(macBlock);
		}

		Log.v(LOGTAG, "开始 获取MAC信息...macblock=" + HexUtil.bcd2str(macBlock));

		// Opens only if needed, but the finally block closes the device in either case.
		if (!opened) {
			open();
		}

		try {
			byte[] mac = pinPadDev.getMac(macCmd);

			// Only the first 8 bytes of the device result are kept and returned as hex; a shorter
			// result makes arraycopy throw, which is reported as a PinPadException.
			byte[] newmac = new byte[8];
			System.arraycopy(mac, 0, newmac, 0, 8);
			Log.v(LOGTAG, "newMac:" + HexUtil.bcd2str(newmac));
			return HexUtil.bcd2str(newmac);
		} catch (Exception e) {
			if (e instanceof DraleroApiException.IndicationException) {
				DraleroApiException.IndicationException ex = (DraleroApiException.IndicationException) e;
				Log.e(LOGTAG,
						"[" + ex.getDevId() + "|" + ex.getEventId() + ":"
								+ PinPad.C.ERR_LIST.get(ex.getEventId()) + "]");
			}
			throw new PinPadException(e.getMessage());
		} finally {
			close();
		}
	}

	@Override
	public String encryptData(String data) throws PinPadException {
		return encryptData(0, data);
	}

	@Override
	public String encryptData(int keyIndex, String data) throws PinPadException {
		// The device opens before the key index is checked, so an illegal index is thrown inside
		// the try, wrapped with the "数据加密失败:" prefix, and the device is still closed.
		open();

		Log.v(LOGTAG, "开始 加密磁道信息");

		String cipherHex = null;
		try {

			byte wkeyId = switchKeyIndex(keyIndex);
			ByteArrayOutputStream edBout = new ByteArrayOutputStream();
			// Frame layout: one zero byte, the work key id, then the data bytes; 16 hex characters
			// give 8 bytes, so the logged size is 10.
			edBout.write(0);
			edBout.write(wkeyId);
			edBout.write(HexUtil.hexStringToByte(data));

			Log.v(LOGTAG, "传入的数据长度为:" + edBout.size());

			cipherHex = HexUtil.bcd2str(pinPadDev.encryptData(edBout.toByteArray()));
			Log.v(LOGTAG, "加密成功,密文 =" + cipherHex);

			return cipherHex;
		} catch (Exception e) {
			if (e instanceof DraleroApiException.IndicationException) {
				DraleroApiException.IndicationException ex = (DraleroApiException.IndicationException) e;
				Log.e(LOGTAG,
						"[" + ex.getDevId() + "|" + ex.getEventId() + ":"
								+ PinPad.C.ERR_LIST.get(ex.getEventId()) + "]");
			}

			Log.e(LOGTAG, e.getMessage(), e);
			throw new PinPadException("数据加密失败:" + e.getMessage());
		} finally {
			close();
		}
	}

	/**
	 * @see 获取默认的mac指令 wkeyid=0x12 随机数为 8 字节 0x00
	 * @param macBlock
	 *            待计算的数据包
	 */
	public PINPadUtil.GetMacCmd getDefaultMacCmd(byte[] macBlock) {
		byte[] random = new byte[8];
		Log.d(LOGTAG, "random = " + HexUtil.bcd2str(random));
		PINPadUtil.GetMacCmd gmc = new PINPadUtil.GetMacCmd();
		gmc.setwKeyID((byte) 0x12);
		gmc.setMode(PINPadUtil.GetMacCmd.MODE_DEFAULT);
		gmc.setRandom(random);
		gmc.setType(PINPadUtil.GetMacCmd.TYPE_CUP_ECB);
		gmc.setData(macBlock);
		return gmc;
	}

	@Override
	public void clearWorkKey() throws PinPadException {

	}

	@Override
	public void display(String firstLine, String secondLine,
			PinPadListener padCallback) throws PinPadException {
		Message msg = Message.obtain();
		msg.what = 5;
		Bundle data = new Bundle();
		data.putString("firstLine", firstLine);
		data.putString("secondLine", secondLine);
		msg.setData(data);

		PinPadHandler pinPadHandler = new PinPadHandler(padCallback);
		pinPadHandler.sendMessage(msg);
	}

}
