/*
 * Drives an external PIN pad obtained from DeviceFactory: it opens and closes the device, loads
 * master and work keys, computes MACs, encrypts data, shows text and reads PINs. The fields
 * opened, readPining and externalPadDev are shared by every method, and readPin and display also
 * touch them from their worker threads. Those two methods return at once and report later through
 * a PinPadHandler message: code 0 carries the PIN block, 3 means the key entry was cancelled, and
 * 4 carries an error text. Most key methods call open() themselves. encryptData expects the device
 * to be open already.
 */
package com.dralero.device.pinpad.device;

import android.util.Log;

import com.dralero.device.pinpad.GetPINCmd;
import com.dralero.device.pinpad.PinPad;
import com.dralero.device.pinpad.PinPadCallback;
import com.dralero.device.pinpad.PinPadHandler;
import com.dralero.device.pinpad.dao.PinPadListener;
import com.dralero.device.pinpad.exception.PinPadException;
import com.dralero.mid.bean.ExternalPINpadUtil;
import com.dralero.mid.bean.PINPadUtil;
import com.dralero.mid.exception.DraleroApiException;
import com.dralero.mid.imp.socketimp.DeviceFactory;
import com.dralero.mid.inf.ExternalPINPadInf;
import com.dralero.mid.util.HexUtil;
import com.dralero.util.DataConverter;

/**
 * 外接的密码键盘实现类
 * 
 */
public class ExternalPinPad extends PinPadImpl implements PinPad {

	/**
	 * Log tag is the fully qualified class name, which also prefixes the card-number length error.
	 */
	private static final String TAG = ExternalPinPad.class.getName();

	/**
	 * 外接密码键盘实体，API对密码键盘的所有操作均由该对象完成
	 */
	private ExternalPINPadInf externalPadDev = null;

	/**
	 * Set only after the device has opened without error, so repeated open() or close() calls
	 * return without touching the device.
	 */
	private boolean opened = false;

	/**
	 * True while a PIN read or display runs on a worker thread; close() checks it to cancel a
	 * pending PIN entry before closing.
	 */
	private boolean readPining = false;

	@Override
	public synchronized void open() throws PinPadException {
		if(opened) {
			return;
		}

		try {
			// A fresh device object is fetched on every open; on any failure opened stays false
			// and the cause is only logged, the caller getting OPEN_FAILS.
			externalPadDev = DeviceFactory.getExternalPINPadDev();
			externalPadDev.open();
			Log.v(TAG, "外置密码键盘设备打开成功...");
			opened = true;
		} catch (Exception e) {
			opened = false;
			// IndicationException carries a device id and an event id; the event id is looked up
			// in ERR_LIST to log readable text.
			if(e instanceof DraleroApiException.IndicationException) {
				DraleroApiException.IndicationException exp = (DraleroApiException.IndicationException)e;
				Log.e(TAG, "[" + exp.getDevId() + "|" + exp.getEventId() + ":" + 
						PinPad.C.ERR_LIST.get(exp.getEventId()) + "]");
			}
			Log.w(TAG, "外置密码键盘设备打开异常...", e);
			e.printStackTrace();
			throw new PinPadException(PinPadException.OPEN_FAILS);
		}
	}

	@Override
	public synchronized void close() throws PinPadException {
		if(!opened) {
			Log.v(TAG, "外置密码键盘已关闭");
			return;
		}

		try {
			// Cancels the pending PIN entry first; if that cancel throws, the catch below turns it
			// into CLOSE_FAILS and opened remains true.
			if(readPining) {
				cancel();
			}

			externalPadDev.close();
			// Dropping the reference makes the next open() fetch a new device from the factory.
			externalPadDev = null;
			opened = false;
			Log.v(TAG, "外置密码键盘关闭成功");
		} catch (Exception e) {
			Log.e(TAG, "外置密码键盘关闭异常...");
			e.printStackTrace();
			throw new PinPadException(PinPadException.CLOSE_FAILS);
		}
	}

	/**
	 * 取消
	 * 
	 * @throws PinPadException
	 */
	private void cancel() throws PinPadException {
		try {
			// readPining is cleared only when the cancel call succeeds; otherwise CANCEL_FAILS is
			// thrown.
			externalPadDev.cancelGetPin();
			readPining = false;
			Log.v(TAG, "外置密码取消成功...");
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "外置密码键盘取消失败...");
			throw new PinPadException(PinPadException.CANCEL_FAILS);
		}
	}

	@Override
	public void readPin(final PinPadCallback padCallback) throws PinPadException {
		// The handler is built on the calling thread, and every outcome of the worker thread is
		// posted through it rather than thrown.
		final PinPadHandler pinPadHandler = new PinPadHandler(padCallback);

		new Thread() {
			@Override
			public void run() {
				byte[] pinblock = null;
				try {
					// opened is checked when the thread runs, not when readPin is called.
					if (!opened) {
						pinPadHandler.obtainMessage(4, PinPadException.PINPAD_CLOSED).sendToTarget();
						return;
					}

					GetPINCmd cmd = padCallback.getPinCmd();
					if (cmd == null) {
						// Thrown inside the try, so the generic catch below reports it as message
						// code 4.
						throw new PinPadException("读取密码失败：PIN指令为空！");
					}

					// 进行格式转换
					byte[] enCardno = cmd.getPan();
					byte[] tips = null;
					// A null or empty amount shows a plain PIN prompt; otherwise the pad shows
					// "RMB: " followed by the amount.
					if (cmd.getAmt() == null || "".equals(cmd.getAmt())) {
						tips = ExternalPINpadUtil.formartStr("请输入密码: ");
					} else {
						tips = ExternalPINpadUtil.formartStr("RMB: "
								+ cmd.getAmt());
					}

					readPining = true;
					// Blocks until the PIN is entered, cancelled or times out; the timeout is 3 *
					// 60 * 1000 = 180000 ms, three minutes.
					pinblock = externalPadDev.getPinModeOne(cmd.getwKeyId(),
							cmd.getMin(), cmd.getMax(), enCardno,
							tips, 3 * 60 * 1000);
				} catch (DraleroApiException.SocketReadCancelException e) {
					e.printStackTrace();
					pinPadHandler.obtainMessage(3,
							"按键被取消").sendToTarget();
					return;
				} catch (DraleroApiException.SocketReadTimeoutException e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage(), e);
					pinPadHandler.obtainMessage(4,
							"外置密码键盘输入超时").sendToTarget();
					return;
				} catch (Exception e) {
					// Appending "" turns a null message into the string "null", so the handler
					// always gets a String.
					String msg = e.getMessage() + "";
					if(e instanceof DraleroApiException.IndicationException) {
						DraleroApiException.IndicationException exp = (DraleroApiException.IndicationException)e;
						Log.e(TAG, "[" + exp.getDevId() + "|" + exp.getEventId() + ":" + 
								PinPad.C.ERR_LIST.get(exp.getEventId()) + "]");
						// For device indications, the error table text replaces the exception
						// message sent to the callback.
						msg = PinPad.C.ERR_LIST.get(exp.getEventId());
					}
					e.printStackTrace();
					pinPadHandler.obtainMessage(4,
							msg).sendToTarget();
					return;
				} finally {
					// Runs on every path, including the early returns in the catch blocks, so
					// close() does not try to cancel a finished read.
					readPining = false;
				}

				// A device call that returns no PIN block without throwing is still reported as a
				// failure.
				if (pinblock == null) {
					pinPadHandler.obtainMessage(4,
							"读取密码失败！").sendToTarget();
					return;
				} else {
					pinPadHandler.obtainMessage(0,
							pinblock).sendToTarget();
				}
			}
		}.start();

	}
	

	@Deprecated
	@Override
	public boolean downloadTMK(int tmkId, String tmk) throws PinPadException {
		// Returns true or throws; it never returns false.
		boolean success = false;
		try {
			open();
			byte[] key = HexUtil.hexStringToByte(tmk);
			// The same key is written three times under one index, with the second argument set to
			// 0, 1 and 2; (byte) tmkId wraps values above 127, e.g. 200 becomes -56.
			externalPadDev.downloadMkey((byte) tmkId, (byte) 0, key);
			externalPadDev.downloadMkey((byte) tmkId, (byte) 1, key);
			externalPadDev.downloadMkey((byte) tmkId, (byte) 2, key);
			success = true;
		} catch (Exception e) {
			if(e instanceof DraleroApiException.IndicationException) {
				DraleroApiException.IndicationException exp = (DraleroApiException.IndicationException)e;
				Log.e(TAG, "[" + exp.getDevId() + "|" + exp.getEventId() + ":" + 
						PinPad.C.ERR_LIST.get(exp.getEventId()) + "]");
			}
			e.printStackTrace();
			Log.w(TAG, "主密钥下载失败!");
			throw new PinPadException(e.getMessage(), e);
		} finally {
			// Closes even when the device was already open before the call.
			close();
		}

		return success;
	}

	/**
	 * 主密钥下载索引为5
	 */
	@Override
	public boolean downloadTMK(String tmk) throws PinPadException {
		// Index 5 is the same master key index that disperseWkey uses when it loads work keys.
		return this.downloadTMK(5, tmk);
	}
	
	
	
	/**====================================分散属性密钥下载接口==================================*/
	@Override
	public boolean dispersePIK(String pikHexStr) throws PinPadException {
		byte[] pik =   HexUtil.hexStringToByte(pikHexStr);
		// PIK goes to index 17 (0x11) with type 1; the log masks with 0xff to print the index
		// unsigned.
		byte wKeyID = 17;
		byte typ = 1;
		Log.i(TAG, "wKeyID ="+ (wKeyID &0xff));
		return disperseWkey(pik, wKeyID, typ);
	}
	
	@Override
	public boolean disperseMAK(String makHexStr) throws PinPadException {
		byte[] mak = HexUtil.hexStringToByte(makHexStr);
		// MAK goes to index 18 (0x12) with type 0, the index getDefaultMacCmd names.
		byte wKeyID = 18;
		byte typ = 0;
		return disperseWkey(mak, wKeyID, typ);
	}

	@Override
	public boolean disperseTdk(String tdkHexStr) throws PinPadException {
		byte[] tdkBytes = HexUtil.hexStringToByte(tdkHexStr);
		// TDK goes to index 19 (0x13) with type 2.
		byte wKeyID = 19;
		byte typ = 2;
		return disperseWkey(tdkBytes, wKeyID, typ);
	}

	@Override
	public boolean disperseTdk(int index, String tdkHexStr) throws PinPadException {
		byte[] tdkBytes = HexUtil.hexStringToByte(tdkHexStr);
		// The caller's index is mapped to a device key index by switchKeyIndex before the load.
		byte wKeyID = switchKeyIndex(index);
		byte typ = 2;
		return disperseWkey(tdkBytes, wKeyID, typ);
	}
	
	/**分散下载工作密钥 
	 * @param wkey  工作密钥
	 * @param wKeyID 工作密钥索引
	 * @param mode  工作密钥类型（0 MAK，1 PIK，2 TDK）
	 * */
	private boolean disperseWkey(byte[] wkey, byte wKeyID, byte mode) throws PinPadException {
		boolean success = false;
		//主密钥种子密钥索引，目前默认是5就可以
		byte mKeyID = 5;
		byte[] useNo = PinPad.C.USE_NO;
		Log.v(TAG, "mKeyID: " + mKeyID);
		try {
			// Unlike downloadTMK, this opens only when needed and leaves the device open
			// afterwards.
			if (!opened) {
				open();
			}
			
			// The work key is loaded under master index 5 together with the USE_NO bytes from
			// PinPad.C.
			externalPadDev.updateWKey(mKeyID, wKeyID, mode, wkey, useNo);
			success = true;
			Log.d(TAG, "工作密钥下载成功!");
		} catch (Exception e) {
			if(e instanceof DraleroApiException.IndicationException) {
				DraleroApiException.IndicationException exp = (DraleroApiException.IndicationException)e;
				Log.e(TAG, "[" + exp.getDevId() + "|" + exp.getEventId() + ":" + 
						PinPad.C.ERR_LIST.get(exp.getEventId()) + "]");
			}
			e.printStackTrace();
			Log.w(TAG, "工作密钥下载失败!");
			throw new PinPadException(e.getMessage(), e);
		}
		return success;
	}
	
	/*===========================MAC算法、缺省使用银联标准=====================*/
	@Override
	public String getMAC(String mab) throws PinPadException {
		return getMAC(mab, null);
	}

	@Override
	public String getMAC(String mab, PINPadUtil.GetMacCmd macCmd) throws PinPadException {
		if (!opened) {
			open();
		}
		//1、将源数据按16位补齐，再生成MAC块
        mab = DataConverter.addZeroRightToMod16Equal0(mab);
        byte[] macBlock = DataConverter.getStringXor(mab);
        Log.v(TAG, "开始 获取MAC信息...macblock=" + HexUtil.bcd2str(macBlock));
        
        // macBlock is used only for the default command; a command passed in by the caller sends
        // its own data, and mab then has no effect on the result.
        if(macCmd == null)
        	macCmd = getDefaultMacCmd(macBlock);
        byte[] sData = null;
		try {
			// The command's key and data are used; the default command names 0x12 (18), the index
			// disperseMAK() writes to.
			byte wkeyId = macCmd.getwKeyID();
			// Type 1 and a final argument of 0 are sent whatever mode or type the command holds.
			byte typ = 1;
			sData = externalPadDev.getMac(wkeyId, macCmd.getData(), typ, (byte) 0);
		} catch (Exception e) {
			if(e instanceof DraleroApiException.IndicationException) {
				DraleroApiException.IndicationException exp = (DraleroApiException.IndicationException)e;
				Log.e(TAG, "[" + exp.getDevId() + "|" + exp.getEventId() + ":" + 
						PinPad.C.ERR_LIST.get(exp.getEventId()) + "]");
			}
			throw new PinPadException(e.getMessage(), e);
		}
		// Only the first 8 bytes of the device reply are kept, so the result is 16 hex characters.
		byte[] mac = new byte[8];
		System.arraycopy(sData, 0, mac, 0, 8);
		// Reached only when the device returns a MAC; when getMac throws, the device stays open.
		close();
		return HexUtil.bcd2str(mac);
	}
	
	public PINPadUtil.GetMacCmd getDefaultMacCmd(byte[] macBlock) {
		// The random bytes are left as eight zero bytes.
		byte[] random = new byte[8];
		PINPadUtil.GetMacCmd gmc = new PINPadUtil.GetMacCmd();
		gmc.setwKeyID((byte) 0x12);
		gmc.setMode(PINPadUtil.GetMacCmd.MODE_DEFAULT);
		gmc.setRandom(random);
		gmc.setType(PINPadUtil.GetMacCmd.TYPE_CUP_ECB); //使用银联标准的ECB
		gmc.setData(macBlock);
		return gmc;
	}

	/*===========================传送加密数据==================================*/
	@Override
	public String encryptData(String data) throws PinPadException {
		return this.encryptData(0, data);
	}

	/**
	 * @param keyId 指定密钥序号
	 * @param data 待加密的十六进制数据
	 * @return 加密结果的十六进制字符串
	 * @throws PinPadException
	 */
	@Override
	public String encryptData(int keyId, String data) throws PinPadException {
		// Neither calls open() nor checks opened, so the device must already be open.
		byte wkeyId = switchKeyIndex(keyId);
		byte mode = 1;
		byte[] data_byte = HexUtil.hexStringToByte(data);
		byte[] jiaMiData = null;
		try {
			jiaMiData = externalPadDev.encryptData(wkeyId,mode,data_byte);
		} catch (Exception e) {
			if(e instanceof DraleroApiException.IndicationException) {
				DraleroApiException.IndicationException exp = (DraleroApiException.IndicationException)e;
				Log.e(TAG, "[" + exp.getDevId() + "|" + exp.getEventId() + ":" + 
						PinPad.C.ERR_LIST.get(exp.getEventId()) + "]");
			}
			e.printStackTrace();
			Log.w(TAG, "传送加密数据失败!");
			throw new PinPadException(e.getMessage(), e);
		}
		return HexUtil.bcd2str(jiaMiData);
	}

	@Override
	public void display(final String firstLine, final String secondLine,
			final PinPadListener padCallback) throws PinPadException {
		Log.v(TAG, "firstLine=[" + firstLine + "]secondLine=[" + secondLine + "]");

		// Failures are posted through the handler; success calls displayEnd() directly on the
		// worker thread.
		final PinPadHandler pinPadHandler = new PinPadHandler(padCallback);

		new Thread() {
			@Override
			public void run() {
				try {
					// Marks the pad busy so that a close() during the display runs cancel() first.
					readPining = true;
					//字符格式转化成字节
					byte[] tipsBytesLineOne = ExternalPINpadUtil.formartStr(firstLine + "    ");
					Log.v(TAG, "tipsLineOne:" + HexUtil.bcd2str(tipsBytesLineOne));
					externalPadDev.display(1, tipsBytesLineOne, (byte) 0);
					//字符格式转化成字节
					byte[] tipsBytesLineTwo = ExternalPINpadUtil.formartStr(secondLine + "    ");
					Log.v(TAG, "tipsLineTwo:" + HexUtil.bcd2str(tipsBytesLineTwo));
					externalPadDev.display(2, tipsBytesLineTwo, (byte) 1);
					padCallback.displayEnd();
				} catch (Exception e) {
					if(e instanceof DraleroApiException.IndicationException) {
						DraleroApiException.IndicationException exp = (DraleroApiException.IndicationException)e;
						Log.e(TAG, "[" + exp.getDevId() + "|" + exp.getEventId() + ":" + 
								PinPad.C.ERR_LIST.get(exp.getEventId()) + "]");
					}
					e.printStackTrace();
					pinPadHandler.obtainMessage(4, "显示异常！")
							.sendToTarget();
					return;
				} finally {
					readPining = false;
				}

			}
		}.start();
		
	}

	/*===========================删除下载的密钥==================================*/
	public void clearWorkKeyId(int keyId) throws PinPadException {
    	// Clears the five slots 0x11 to 0x15 with types 3, 4, 5, 5 and 5, then closes the device
    	// in the finally block.
    	try {
			open();
			byte typ = 3;
			byte wKeyID = 0x11;
			externalPadDev.clearWKey(typ, wKeyID);

			typ = 4;
			wKeyID = 0x12;
			externalPadDev.clearWKey(typ, wKeyID);

			typ = 5;
			wKeyID = 0x13;
			externalPadDev.clearWKey(typ, wKeyID);

			typ = 5;
			wKeyID =  0x14;
			externalPadDev.clearWKey(typ, wKeyID);

			typ = 5;
			wKeyID = 0x15;
			externalPadDev.clearWKey(typ, wKeyID);
		} catch (Exception e) {
			if(e instanceof DraleroApiException.IndicationException) {
				DraleroApiException.IndicationException exp = (DraleroApiException.IndicationException)e;
				Log.e(TAG, "[" + exp.getDevId() + "|" + exp.getEventId() + ":" + 
						PinPad.C.ERR_LIST.get(exp.getEventId()) + "]");
			}
			e.printStackTrace();
			throw new PinPadException(e.getMessage(), e);
		} finally{
			close();
		}
    }

	@Override
	public void clearWorkKey() throws PinPadException {
		// Passes 0 as the key id.
		this.clearWorkKeyId(0);
	}

	private static String getPanByLklFormat(String cardno) throws Exception {
		String pan = null;
		// Only 16 to 19 digit numbers are accepted; e.g. "6222021234567890123" gives substring(3,
		// 15) "202123456789" and the result "0000202123456789".
		if (cardno.length() >= 16 && cardno.length() <= 19) {
			pan = "0000" + cardno.substring(3, 15);

		} else {
			throw new PinPadException(TAG + "|The length of cardno["+ cardno + "] is illegal!");
		}
		return pan;
	}

	@Override
	public String getPinPadSn() throws PinPadException {
		String snStr = null;
		// Any failure is caught here, so the method returns null instead of throwing; when
		// getVersion throws, close() is not reached.
		try {
			open();
			ExternalPINpadUtil.ExternalPINPadVersion version = externalPadDev.getVersion();
			close();
			snStr = HexUtil.bcd2str(version.getSn());		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return snStr;
	}

}
