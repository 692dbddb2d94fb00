/*
 * Hands out device-access objects for a payment terminal, choosing one of two backends by the
 * number choseVersion returns. For version 1 each getter loads a class from this package by name
 * and creates it reflectively. For version 2 it forwards to the v8 DeviceFactory, passing the
 * shared application Context in ctx, which setCtx fills. Any other version yields null. Before any
 * getter can run, the static block checks the middleware version property and, when it differs,
 * replaces the middleware binary under /data/ct with a bundled resource while its init service is
 * stopped.
 */
package com.dralero.mid.imp.socketimp;

import android.content.Context;
import android.util.Log;

import com.dralero.mid.inf.CashierSysInf;
import com.dralero.mid.inf.ExternalPINPadInf;
import com.dralero.mid.inf.FelicaDevInf;
import com.dralero.mid.inf.HsM1CardInf;
import com.dralero.mid.inf.HsmDevInf;
import com.dralero.mid.inf.ICCard2DevInf;
import com.dralero.mid.inf.ICCardDevInf;
import com.dralero.mid.inf.ICCardFinancialAppCmdInf;
import com.dralero.mid.inf.ICCardFinancialKernelCmdInf;
import com.dralero.mid.inf.ICCardLoadToKernelRequstCmdInf;
import com.dralero.mid.inf.IdCardReader;
import com.dralero.mid.inf.KeyEventInf;
import com.dralero.mid.inf.LcdManager;
import com.dralero.mid.inf.MEM1608CardDevInf;
import com.dralero.mid.inf.MEM4428CardDevInf;
import com.dralero.mid.inf.MEMAT24C02CardDevInf;
import com.dralero.mid.inf.MEMCard2DevInf;
import com.dralero.mid.inf.MEMCardDevInf;
import com.dralero.mid.inf.MagCardDevInf;
import com.dralero.mid.inf.MifareDevInf;
import com.dralero.mid.inf.ModemInf;
import com.dralero.mid.inf.OledDevInf;
import com.dralero.mid.inf.OneCardSolutionInf;
import com.dralero.mid.inf.PINPadDevInf;
import com.dralero.mid.inf.PINPadGlobalNorKeyUtilInf;
import com.dralero.mid.inf.PINPadNorKeyDevInf;
import com.dralero.mid.inf.PSAMDevinf;
import com.dralero.mid.inf.PrinterDevInf;
import com.dralero.mid.inf.RFIDDevInf;
import com.dralero.mid.inf.ScreenTouchListener;
import com.dralero.mid.inf.SerialPort7Inf;
import com.dralero.mid.inf.SerialPortInf;
import com.dralero.mid.inf.ShellMoniter;
import com.dralero.mid.inf.SystemDevInf;
import com.dralero.mid.inf.SystemUtilInf;
import com.dralero.mid.inf.TermOperationInf;
import com.dralero.mid.inf.TextToSpeechInf;
import com.dralero.mid.inf.UpdateM3Inf;
import com.dralero.mid.inf.UpdateUtil;
import com.dralero.mid.inf.UsbSerialPortInf;
import com.dralero.mid.inf.VFDCustomDisplayDevInf;
import com.dralero.mid.inf.XZF10PINPadInf;
import com.dralero.mid.util.VersionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Getters fail in different ways. Where the whole switch sits inside try, failures from the v8
 * delegate are also replaced by UnsupportInterfaceException. Where only case 1 is guarded, v8
 * exceptions reach the caller unchanged, and devices with no v8 support throw an Exception with
 * message UNSUPPORT. Getters declared without throws return null instead.
 */
public class DeviceFactory {

	static {
		// Runs once, when the class is initialized. A null property, or any value other than
		// 2.13.0, triggers the reinstall below; a matching value skips it entirely.
		String mwVersion = PropertiesUtil.getSystemProperties("ct.mw.version");
		Log.d(DeviceFactory.class.getName(), "mwVersion  " + mwVersion);
		if (mwVersion == null || !mwVersion.equals("2.13.0")) {

			// The directory is opened to all users so the old file can be removed. mwinit is
			// stopped before the rm, so the file is replaced while that service is down.
			ShellmoniterImp shell = new ShellmoniterImp();
			shell.excuteCmd("chmod 777 /data/ct");
			shell.excuteCmd("stop mwinit");
			shell.excuteCmd("rm /data/ct/ct_midle_wire");

			// A relative resource name is resolved against this class's package, so the binary has
			// to be packaged next to DeviceFactory under com/dralero/mid/imp/socketimp.
			InputStream is = DeviceFactory.class.getResourceAsStream("ct_midle_wire");
			try {

				// The copy happens only when available() is positive. Otherwise nothing is
				// written, and the finally block still restarts the service.
				if (is.available() > 0) {
					FileOutputStream fileout = new FileOutputStream(new File(
							"/data/ct/ct_midle_wire"));

					// The buffer holds 1024 * 1000 = 1,024,000 bytes. Each pass writes exactly len
					// bytes, so a short final read is not padded.
					byte[] buffer = new byte[1024* 1000];
					int len;
					// 一次读取可能不完整，循环直到读完
					while ((len = is.read(buffer)) > 0) {
						fileout.write(buffer, 0, len);
					}
					fileout.close();
				}
				is.close();

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs after the copy whether it finished or raised IOException. mwinit is started
				// again and the directory returns to 770, which gives access to owner and group
				// only.
				shell.excuteCmd("start mwinit");
				shell.excuteCmd("chmod 770 /data/ct");
			}

		}
	}

	/**
	 * Carries no message or cause. Because it is private, callers can only catch it as a plain
	 * Exception, and the original failure is lost unless a getter printed its trace first.
	 */
	private static class UnsupportInterfaceException extends Exception {}

	/**
	 * Every getter except getHsmDev and getTermOperationInf switches on this value. 1 selects the
	 * socket implementations here, 2 selects the v8 factory, and any other value makes the getter
	 * return null.
	 */
	private static int choseVersion() {
		return VersionHelper.getInstance().getVersion();
	}
	
	/**
	 * Application Context passed to every v8 delegate that takes one. It stays null until setCtx
	 * is called, and in that case null is what those delegates receive.
	 */
	private static Context ctx;
	
	/**
	 * The whole switch is guarded, so a failure in the reflective load, the cast, or the v8
	 * delegate surfaces as UnsupportInterfaceException.
	 */
	public static MagCardDevInf getMagCardDev() throws Exception{
		try {
			switch (choseVersion()) {
			case 1:
				return (MagCardDevInf)
				Class.forName("com.dralero.mid.imp.socketimp.MagCardDevSocketImp").newInstance();
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getMagCardDev(ctx);
			default:
				return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
	}
	
	/**
	 * Same pattern as getMagCardDev, but the original stack trace is printed before wrapping, and
	 * that trace is the only record of the cause.
	 */
	public static ICCardDevInf getICCardDev() throws Exception{
		try {
			switch (choseVersion()) {
			case 1:
				return (ICCardDevInf)
				Class.forName("com.dralero.mid.imp.socketimp.ICCardDevSocketImp").newInstance();
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getICCardDev(ctx);
			default:
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new UnsupportInterfaceException();
		}
	}		

	/**
	 * Only the version 1 branch is guarded, so exceptions from the v8 delegate reach the caller
	 * unwrapped.
	 */
	public static ICCard2DevInf getICCard2Dev() throws Exception{
		switch (choseVersion()) {
		case 1:
			try {
				return (ICCard2DevInf)
						Class.forName("com.dralero.mid.imp.socketimp.ICCard2DevSocketImp").newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getICCard2Dev(ctx);
		default:
			return null;
		}
	}
	
	/**
	 * Version 1 looks up the constructor taking a primitive byte, so the implementation must
	 * declare one. PSAMDevID is boxed to Byte for newInstance and unboxed again by reflection.
	 */
	public static PSAMDevinf getPSAMCardDev(byte PSAMDevID) throws Exception{
		try {
			switch (choseVersion()) {
			case 1:
				return (PSAMDevinf)
				Class.forName("com.dralero.mid.imp.socketimp.PSAMDevSocketImp").getConstructor(byte.class).newInstance(PSAMDevID);
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getPSAMCardDev(ctx, PSAMDevID);
			default:
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new UnsupportInterfaceException();
		}
	}
	
	public static PINPadDevInf getPINPadDev() throws Exception{
		try {
			switch (choseVersion()) {
			case 1:
				// Loading SystemDevSocketImp by name initializes that class before the pin pad
				// object is created. If it cannot be found, the caller gets
				// UnsupportInterfaceException.
				Class.forName("com.dralero.mid.imp.socketimp.SystemDevSocketImp");
				return (PINPadDevInf)
				Class.forName("com.dralero.mid.imp.socketimp.PinPadDevSocketImp").newInstance();
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getPINPadDev(ctx);
			default:
				return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}	
	}
	
	/**
	 * Version 2 throws an Exception with message UNSUPPORT. That throw sits outside the try, so it
	 * is not turned into UnsupportInterfaceException.
	 */
	public static PINPadNorKeyDevInf getPINPadNorKeyDev() throws Exception{
		switch (choseVersion()) {
		case 1:
			try {
				return (PINPadNorKeyDevInf)
						Class.forName("com.dralero.mid.imp.socketimp.PINPadNorKeyDevSocketImp").newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("UNSUPPORT");
		default:
			return null;
		}
	}
	
	public static ExternalPINPadInf getExternalPINPadDev()throws Exception{
		switch (choseVersion()) {
		case 1:
			try {
				// Both classes are initialized in this order before the external pin pad is
				// created. A missing one aborts with UnsupportInterfaceException.
				Class.forName("com.dralero.dev_manager.SerialPort7Native");
				Class.forName("com.dralero.mid.imp.socketimp.SystemDevSocketImp");
				return (ExternalPINPadInf)
					Class.forName("com.dralero.mid.imp.socketimp.ExternalPINPadDevSocketImp").newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getExternalPINPadDev(ctx);
		default:
			return null;
		}
	}
	
	public static XZF10PINPadInf getXZF10PINPadDev()throws Exception{
		switch (choseVersion()) {
		case 1:
			try {
				return (XZF10PINPadInf)
						Class.forName("com.dralero.mid.imp.socketimp.XZF10PINPadDevSocketImp").newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("UNSUPPORT");
		default:
			return null;
		}
	}
	
	public static PrinterDevInf getPrinterDev() throws Exception{
		try {
			switch (choseVersion()) {
			case 1:
				// Same SystemDevSocketImp preload as getPINPadDev, done before the printer object
				// is created.
				Class.forName("com.dralero.mid.imp.socketimp.SystemDevSocketImp");
				return (PrinterDevInf)
						Class.forName("com.dralero.mid.imp.socketimp.PrinterDevSocketImp").newInstance();
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getPrinterDev(ctx);
			default:
				return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}	
	}
	
	public static RFIDDevInf getRFIDDev() throws Exception{
		try {
			switch (choseVersion()) {
			case 1:
				return (RFIDDevInf)
						Class.forName("com.dralero.mid.imp.socketimp.RFIDDevSocketImp").newInstance();
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getRFIDDev(ctx);
			default:
				return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}	
	}
	
	public static MifareDevInf getMifrareDev() throws Exception{
		try {
			switch (choseVersion()) {
			case 1:
				// RFIDDevSocketImp is initialized first, then the Mifare implementation is
				// created.
				Class.forName("com.dralero.mid.imp.socketimp.RFIDDevSocketImp");
				return (MifareDevInf)
						Class.forName("com.dralero.mid.imp.socketimp.MifareDevSocketImp").newInstance();
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getMifrareDev(ctx);
			default:
				return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}	
	}
	
	public static SystemDevInf getSystemDev() throws Exception {
		try {
			switch (choseVersion()) {
			case 1:
				return (SystemDevInf) Class.forName("com.dralero.mid.imp.socketimp.SystemDevSocketImp").newInstance();
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getSystemDev(ctx);
			default:
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new UnsupportInterfaceException();
		}
	}
	
	public static ShellMoniter getShellMoniter() throws Exception {
		switch (choseVersion()) {
		case 1:
			try {
				return (ShellMoniter) Class.forName("com.dralero.mid.imp.socketimp.ShellmoniterImp").newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("UNSUPPORT");
		default:
			return null;
		}
	}
	
	public static CashierSysInf getCashierSystem() throws Exception{
		switch (choseVersion()) {
		case 1:
			try {
				return (CashierSysInf) Class.forName("com.dralero.mid.imp.socketimp.CashierSysImp").newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("UNSUPPORT");
		default:
			return null;
		}
	}
	
	public static VFDCustomDisplayDevInf getCustomDisplayDev() throws Exception {
		switch (choseVersion()) {
		case 1:
			try {
				// SerialPort2Native is initialized before the display object is created;
				// getOneCardSolutionDev does the same preload.
				Class.forName("com.dralero.dev_manager.SerialPort2Native");
				return (VFDCustomDisplayDevInf) Class.forName("com.dralero.mid.imp.socketimp.VFDCustomDisplayImp").newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("UNSUPPORT");
		default:
			return null;
		}
	}
	
	public static KeyEventInf getKeyEventInf() throws Exception {
		try {
			switch (choseVersion()) {
			case 1:
				return (KeyEventInf) Class.forName("com.dralero.mid.imp.socketimp.KeyEventSocketImp").newInstance();
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getKeyEventInf(ctx);
			default:
				return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
	}
	
	public static ScreenTouchListener getScreenTouchListener() throws Exception {
		try {
			switch (choseVersion()) {
			case 1:
				return (ScreenTouchListener) Class.forName("com.dralero.mid.imp.socketimp.ScreenOnTouchListsnerSocketImp").newInstance();
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getScreenTouchListener(ctx);
			default:
				return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
	}

	public static SerialPort7Inf getSerialPort7Inf() throws Exception {
		switch (choseVersion()) {
		case 1:
			try {
				return (SerialPort7Inf) Class.forName("com.dralero.mid.imp.socketimp.SerialPoart7Imp").newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("UNSUPPORT");
		default:
			return null;
		}
	}
	
	public static ICCardFinancialAppCmdInf getICCardFinancialAppDev() throws Exception {
		try {
			switch (choseVersion()) {
			case 1:
				return (ICCardFinancialAppCmdInf) Class.forName("com.dralero.mid.imp.socketimp.ICCardFinancialAppCmdImp").newInstance();
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getICCardFinancialAppDev(ctx);
			default:
				return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
	}
	
	public static ICCardFinancialKernelCmdInf getICCardFinancialKernelDev() throws Exception {
		try {
			switch (choseVersion()) {
			case 1:
				return (ICCardFinancialKernelCmdInf) Class.forName("com.dralero.mid.imp.socketimp.ICCardFinancialKernelCmdImp").newInstance();
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getICCardFinancialKernelDev(ctx);
			default:
				return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
	}
	
	public static ICCardLoadToKernelRequstCmdInf getICCardLoadToKernelRequstCmdInf() throws Exception {
		try {
			switch (choseVersion()) {
			case 1:
				return (ICCardLoadToKernelRequstCmdInf) Class.forName("com.dralero.mid.imp.socketimp.ICCardLoadToKernelRequstCmdImp").newInstance();
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getICCardLoadToKernelRequstCmdInf(ctx);
			default:
				return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
	}
	
	public static SerialPortInf getSerialPortDev() throws Exception {
		switch (choseVersion()) {
		case 1:
			try {
				return (SerialPortInf) Class.forName("com.dralero.mid.imp.socketimp.SerialPortSocketImp").newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("UNSUPPORT");
		default:
			return null;
		}
	}
	
	/**
	 * Uses the context argument, not ctx, and returns whatever LcdManagerImp.getInstance gives
	 * rather than a new object. Failures are printed and give null, and version 2 has no manager
	 * at all.
	 */
	public static LcdManager getLcdManager(Context context) {
		switch (choseVersion()) {
		case 1:
			try {
				// ShellmoniterImp and LcdManagerImp are initialized by name first. A missing class
				// is caught below and yields null.
				Class.forName("com.dralero.mid.imp.socketimp.ShellmoniterImp");
				Class.forName("com.dralero.mid.imp.socketimp.LcdManagerImp");
				return LcdManagerImp.getInstance(context);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		case 2:
			return null;
		default:
			return null;
		}
	}
	
	public static UpdateUtil getUpdateMid2Util() {
		switch (choseVersion()) {
		case 1:
			try {
				return (UpdateUtil) Class.forName("com.dralero.mid.imp.socketimp.UpdateUtilImp").newInstance();
			} catch (Exception e) {
				// Only a fresh exception's trace is printed. The caught e is discarded, and the
				// caller just receives null.
				new UnsupportInterfaceException().printStackTrace();
				return null;
			}
		case 2:
			return null;
		default:
			return null;
		}
	}
	
	public static UpdateM3Inf getUpdateM3Inf() throws Exception {
		switch (choseVersion()) {
		case 1:
			try {
				return (UpdateM3Inf) Class.forName("com.dralero.mid.imp.socketimp.UpdateM3Imp").newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("UNSUPPORT");
		default:
			return null;
		}
	}
	
	public static OneCardSolutionInf getOneCardSolutionDev() throws Exception {
		switch (choseVersion()) {
		case 1:
			try {
				Class.forName("com.dralero.dev_manager.SerialPort2Native");
				return (OneCardSolutionInf) Class.forName("com.dralero.mid.imp.socketimp.OneCardSolutionImp").newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("UNSUPPORT");
		default:
			return null;
		}
	}
	
	/**
	 * Failures are swallowed without any logging and give null.
	 */
	public static OledDevInf getOledDev() {
		switch (choseVersion()) {
		case 1:
			try {
				return (OledDevInf) Class.forName("com.dralero.mid.imp.socketimp.OledDevImp").newInstance();
			} catch (Exception e) {
				return null;
			}
		case 2:
			return null;
		default:
			return null;
		}
	}
	
	public static IdCardReader getIdCardDev() {
		switch (choseVersion()) {
		case 1:
			try {
				return (IdCardReader) Class.forName("com.dralero.mid.imp.socketimp.IdCardReaderImp").newInstance();
			} catch (Exception e) {
				return null;
			}
		case 2:
			try {
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getIdCardDev(ctx);
			} catch (Exception e) {
				// After printing, control falls through to default, so a failing v8 lookup returns
				// null.
				e.printStackTrace();
			}
		default:
			return null;
		}
	}
	
	public static ModemInf getModemDev() {
		switch (choseVersion()) {
		case 1:
			try {
				return (ModemInf) Class.forName("com.dralero.mid.imp.socketimp.ModemImp").newInstance();
			} catch (Exception e) {
				return null;
			}
		case 2:
			return null;
		default:
			return null;
		}
	}
	
	public static SystemUtilInf getSystemUtil() {
		switch (choseVersion()) {
		case 1:
			try {
				return (SystemUtilInf)
						Class.forName("com.dralero.mid.imp.socketimp.SystemUtilImp").newInstance();
			} catch (Exception e) {
				new UnsupportInterfaceException().printStackTrace();
				return null;
			}
		case 2:
			return null;
		default:
			return null;
		}
	}

	/**
	 * Uses the caller's context. getInstance is found by reflection as a static method, so invoke
	 * gets null as the receiver. A missing class or method, or an exception inside getInstance, is
	 * printed and gives null.
	 */
	public static TextToSpeechInf getTextToSppechDev(Context context) {
		switch (choseVersion()) {
			case 1:
				try {
					Class ttsClass = Class.forName("com.dralero.mid.imp.socketimp.TextToSpeachImp");
					Method getInstanceMethod = ttsClass.getMethod("getInstance", Context.class);
					return (TextToSpeechInf) getInstanceMethod.invoke(null, context);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			case 2:
				return null;
			default:
				return null;
		}
	}

	public static HsM1CardInf getHsM1Card() {
		switch (choseVersion()) {
			case 1:
				try{
					return (HsM1CardInf) Class.forName("com.dralero.mid.imp.socketimp.HsM1CardImp").newInstance();
				}catch (Exception e){
					e.printStackTrace();
					return null;
				}
			case 2:
				return null;
			default:
				return null;
		}
	}
	
	public static PINPadGlobalNorKeyUtilInf getPINPadGlobalNkeyUtil() {
		switch (choseVersion()) {
			case 1:
				try {
					return (PINPadGlobalNorKeyUtilInf) Class.forName("com.dralero.mid.imp.socketimp.PINPadGlobalNorKeyUtil").newInstance();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			case 2:
				try {
					// This v8 delegate takes no Context, unlike the other version 2 calls.
					return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getPINPadGlobalNkeyUtil();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			default:
				return null;
		}
	}

	public static FelicaDevInf getFelicaDev() {
		switch (choseVersion()) {
			case 1:
				try {
					// The cast is to the implementation class FelicaDevSocketImp, which is then
					// returned through FelicaDevInf.
					return (FelicaDevSocketImp) Class.forName("com.dralero.mid.imp.socketimp.FelicaDevSocketImp").newInstance();
				}catch (Exception e){
					e.printStackTrace();
					return null;
				}
			case 2:
				return null;
			default:
				return null;
		}
	}

	/**
	 * Skips choseVersion, so HsmDevImp is created reflectively under any version. Failures are
	 * printed and give null.
	 */
	public static HsmDevInf getHsmDev() {
		try {
			return (HsmDevImp)Class.forName("com.dralero.mid.imp.socketimp.HsmDevImp").newInstance();
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Version 1 throws UNSUPPORT here. Only version 2 returns a port, for the given portNo.
	 */
	public static UsbSerialPortInf getUsbSerialPort(int portNo) throws Exception {
		switch (choseVersion()) {
			case 1:
				throw new Exception("UNSUPPORT");
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getUsbSerialPort(ctx, portNo);
			default:
				return null;
		}
	}


	public static MEMCardDevInf getMEMCardDev() throws Exception {
		try {
			switch (choseVersion()) {
			case 1:
				return (MEMCardDevInf) Class
						.forName(
								"com.dralero.mid.imp.socketimp.MEMCardDevSocketImp")
						.newInstance();
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getMEMCardDev(ctx);
			default:
				return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
	}

	public static MEMCard2DevInf getMEM2CardDev() throws Exception {
		try {
			switch (choseVersion()) {
			case 1:
				return (MEMCard2DevInf) Class
						.forName(
								"com.dralero.mid.imp.socketimp.MEMCard2DevSocketImp")
						.newInstance();
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getMEM2CardDev(ctx);
			default:
				return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
	}

	public static MEM1608CardDevInf getMEM1608CardDev() throws Exception {
		try {
			switch (choseVersion()) {
			case 1:
				return (MEM1608CardDevInf) Class
						.forName(
								"com.dralero.mid.imp.socketimp.MEM1608CardDevSocketImp")
						.newInstance();
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getMEM1608CardDev(ctx);
			default:
				return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
	}

	public static MEMAT24C02CardDevInf getMEMAT24C02CardDev() throws Exception {
		try {
			switch (choseVersion()) {
			case 1:
				return (MEMAT24C02CardDevInf) Class
						.forName(
								"com.dralero.mid.imp.socketimp.MEMAT24C02CardDevSocketImp")
						.newInstance();
			case 2:
				return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getMEMAT24C02CardDev(ctx);
			default:
				return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
	}

	/**
	 * The 4442 variant is returned through the general MEMCardDevInf type. Under version 2 it
	 * comes from getVicMEMCardDev.
	 */
	public static MEMCardDevInf getVICMEM4442CardDev() throws Exception {
		switch (choseVersion()) {
		case 1:
			try {
				return (MEMCardDevInf) Class
						.forName(
								"com.dralero.mid.imp.socketimp.VICMEM4442CardDevSocketImp")
						.newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getVicMEMCardDev(ctx);
		default:
			return null;
		}
	}

	/**
	 * The 102 variant shares MEMCard2DevInf and comes from getVicMEM2CardDev under version 2.
	 */
	public static MEMCard2DevInf getVICMEM102CardDev() throws Exception {
		switch (choseVersion()) {
		case 1:
			try {
				return (MEMCard2DevInf) Class
						.forName(
								"com.dralero.mid.imp.socketimp.VICMEM102CardDevSocketImp")
						.newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getVicMEM2CardDev(ctx);
		default:
			return null;
		}
	}

	public static MEM1608CardDevInf getVICMEM1608CardDev() throws Exception {
		switch (choseVersion()) {
		case 1:
			try {
				return (MEM1608CardDevInf) Class
						.forName(
								"com.dralero.mid.imp.socketimp.VICMEM1608CardDevSocketImp")
						.newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getVicMEM1608CardDev(ctx);
		default:
			return null;
		}
	}

	public static MEMAT24C02CardDevInf getVICMEMAT24C02CardDev()
			throws Exception {
		switch (choseVersion()) {
		case 1:
			try {
				return (MEMAT24C02CardDevInf) Class
						.forName(
								"com.dralero.mid.imp.socketimp.VICMEMAT24C02CardDevSocketImp")
						.newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			return com.dralero.mid.imp.socketimp.v8.DeviceFactory.getVicMEMAT24C02CardDev(ctx);
		default:
			return null;
		}
	}
	/**
	 * Only version 1 supports 4428 cards. Version 2 throws UNSUPPORT, as getVICMEM4428CardDev also
	 * does.
	 */
	public static MEM4428CardDevInf getMEM4428CardDev() throws Exception{
		switch (choseVersion()) {
		case 1:
			try {
				return (MEM4428CardDevInf)Class.forName("com.dralero.mid.imp.socketimp.MEM4428CardDevSocketImp").newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("UNSUPPORT");
		default:
			return null;
		}
		
	}
	public static MEM4428CardDevInf getVICMEM4428CardDev() throws Exception{
		switch (choseVersion()) {
		case 1:
			try {
				return (MEM4428CardDevInf)Class.forName("com.dralero.mid.imp.socketimp.VICMEM4428CardDevSocketImp").newInstance();
			} catch (Exception e) {
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("UNSUPPORT");
		default:
			return null;
		}
		
	}
	
	
	/**
	 * 获取终端管理的对象
	 * 
	 * @return  终端管理的对象
	 * @throws Exception
	 */
	public static TermOperationInf getTermOperationInf() throws Exception {
		// No version check. A new TermOperationImp is constructed on every call.
		return new TermOperationImp();
	}

	/**
	 * Stores the application-wide Context rather than the one given, so an Activity passed here is
	 * not kept. Call this before any version 2 getter; a null argument throws
	 * NullPointerException.
	 */
	public static void setCtx(Context ctx) {
		DeviceFactory.ctx = ctx.getApplicationContext();
	}
}
