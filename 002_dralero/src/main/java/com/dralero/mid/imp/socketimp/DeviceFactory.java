package com.dralero.mid.imp.socketimp;

import android.util.Log;

import com.dralero.mid.inf.CashierSysInf;
import com.dralero.mid.inf.ExternalPINPadInf;
import com.dralero.mid.inf.MagCardDevInf;
import com.dralero.mid.inf.PINPadDevInf;
import com.dralero.mid.inf.PrinterDevInf;
import com.dralero.mid.inf.RFIDDevInf;
import com.dralero.mid.inf.TermOperationInf;
import com.dralero.mid.inf.VFDCustomDisplayDevInf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DeviceFactory {

	static {
		// Runs once when the class loads, before any device object is created.
		String mwVersion = PropertiesUtil.getSystemProperties("ct.mw.version");
		Log.d(DeviceFactory.class.getName(), "mwVersion  " + mwVersion);
		// Any other value, or none, causes the middleware binary to be reinstalled from the
		// bundled resource.
		if (mwVersion == null || !mwVersion.equals("2.13.0")) {

			// mwinit is stopped and the old binary removed before copying, then started again. The
			// directory is opened to 777 for the copy and set back to 770 afterwards.
			ShellmoniterImp shell = new ShellmoniterImp();
			shell.excuteCmd("chmod 777 /data/ct");
			shell.excuteCmd("stop mwinit");
			shell.excuteCmd("rm /data/ct/ct_midle_wire");

			InputStream is = DeviceFactory.class.getResourceAsStream("ct_midle_wire");
			try {

				// When available() reports 0, no file is written, but mwinit is still started.
				if (is.available() > 0) {
					FileOutputStream fileout = new FileOutputStream(new File(
							"/data/ct/ct_midle_wire"));

					byte[] buffer = new byte[1024* 1000];
					int len;
					// 一次读取可能不完整，循环直到读完
					while ((len = is.read(buffer)) > 0) {
						fileout.write(buffer, 0, len);
					}
					fileout.close();
				}
				is.close();
				shell.excuteCmd("start mwinit");
				shell.excuteCmd("chmod 770 /data/ct");

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 获取密码键盘对象
	 * 
	 * @return 密码键盘对象
	 * @throws Exception
	 */
	public static PINPadDevInf getPINPadDev() throws Exception {
		// Each factory call builds a new object, and none are cached.
		return new PinPadDevSocketImp();
	}

	/**
	 * 获取磁卡设备对象
	 * 
	 * @return 磁卡设备对象
	 * @throws Exception
	 */
	public static MagCardDevInf getMagCardDev() throws Exception {
		return new MagCardDevSocketImp();
	}

	/**
	 * 获取打印对象
	 * 
	 * @return 打印对象
	 * @throws Exception
	 */
	public static PrinterDevInf getPrinterDev() throws Exception {
		return new PrinterDevSocketImp();
	}

	/**
	 * 获取RFID模块对象
	 * 
	 * @return RFID模块对象
	 * @throws Exception
	 */
	public static RFIDDevInf getRFIDDev() throws Exception {
		return new RFIDDevSocketImp();
	}

	/**
	 * 获取收款机系统对象
	 * 
	 * @return 收款机系统对象
	 * @throws Exception
	 */
	public static CashierSysInf getCashierSystem() throws Exception {
		// Each call opens a new socket connection to the default address.
		return new CashierSysImp();
	}

	/**
	 * 获取自定义VFD显示对象
	 * 
	 * @return 自定义VFD显示对象
	 * @throws Exception
	 */
	public static VFDCustomDisplayDevInf getCustomDisplayDev() throws Exception {
		return new VFDCustomDisplayImp();
	}
	
	/**
	 * 获取终端管理的对象
	 * 
	 * @return  终端管理的对象
	 * @throws Exception
	 */
	public static TermOperationInf getTermOperationInf() throws Exception {
		return new TermOperationImp();
	}

	/**
	 * 获取外置密码键盘对象
	 * 
	 * @return 密码键盘对象
	 * @throws Exception
	 */
	public static ExternalPINPadInf getExternalPINPadDev() throws Exception {
		return new ExternalPINPadDevSocketImp();
	}
}
