/*
 * Runs one JUnit test under Robolectric that goes through the terminal API in order: it reads
 * terminal info, swipes a card, prints a sale line, loads keys into the internal PIN pad, computes
 * a MAC, and reads a PIN. The PIN result comes back through a callback, and the test polls for it.
 */
package com.dralero.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralero.device.pinpad.GetPINCmd;
import com.dralero.device.pinpad.PinPadCallback;
import com.dralero.device.pinpad.device.InternalPinPad;
import com.dralero.mid.bean.PINPadUtil;
import com.dralero.mid.bean.TrackData;
import com.dralero.mid.imp.socketimp.DeviceFactory;
import com.dralero.mid.inf.MagCardDevInf;
import com.dralero.mid.inf.PrinterDevInf;
import com.dralero.mid.inf.TermOperationInf;
import com.dralero.mid.util.HexUtil;
import com.dralero.stubs.MiddlewareStub;
import com.dralero.stubs.ShellMonitorStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * One short example of the library, as an app on the terminal uses it. Robolectric stands in for
 * the Android host, the stand-ins from stubs/ for the terminal: the shell monitor, and the device
 * middleware with a card to swipe and a PIN that the user types.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Runs the test class directly through JUnitCore, prints each failure's trace, and exits with
	 * status 0 on success or 1 otherwise.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Example.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Only the callback writes these two fields, and only the polling loop in run reads them; they
	 * are volatile so a write made on another thread is seen by that loop.
	 */
	private volatile byte[] pinBlock;
	private volatile String pinError;

	@Test
	public void run() throws Exception {
		ShellMonitorStub.start();
		MiddlewareStub middleware = MiddlewareStub.start();
		// The track data and PIN are set before the swipe and the PIN entry below.
		middleware.track2 = ";6222021234567890123=25121010000012345?";
		middleware.pads.pin = "1234";

		TermOperationInf term = DeviceFactory.getTermOperationInf();
		System.out.println("serial number: " + term.readSerialNum());
		System.out.println("system version: " + term.readSystemVersion().replace("\n", ", "));
		// The terminal handle is released once both values have been read.
		term.release();

		MagCardDevInf mag = DeviceFactory.getMagCardDev();
		mag.open();
		mag.swipeCard();
		// The data is read after swipeCard and before close. The full card number is kept for the
		// PIN command, and only the getPartEncrypedCardNo form is printed.
		TrackData track = mag.getData();
		mag.close();
		String cardNo = track.getCardNo();
		System.out.println("card: " + track.getPartEncrypedCardNo());

		PrinterDevInf printer = DeviceFactory.getPrinterDev();
		printer.open();
		// The slip text is encoded as GBK and ends with a carriage return.
		printer.print(("SALE " + track.getPartEncrypedCardNo() + " RMB 12.00\r").getBytes("GBK"));
		printer.close();
		System.out.print("paper: " + middleware.paper);

		InternalPinPad pad = new InternalPinPad();
		// The master key is loaded first, then the PIN, MAC, and MAC-input values that follow.
		pad.downloadTMK("11111111111111112222222222222222");
		pad.dispersePIK("0123456789ABCDEFFEDCBA9876543210");
		pad.disperseMAK("3333333333333333444444444444444A");
		System.out.println("MAC of 0102030405060708090A0B0C0D0E0F101112: "
				+ pad.getMAC("0102030405060708090A0B0C0D0E0F101112"));
		pad.open();
		final GetPINCmd cmd = new GetPINCmd();
		cmd.setwKeyId((byte) 0x11);
		// max keeps the default of 6 from PINPadUtil.GetPINCmd, so 4 to 6 digits are allowed.
		cmd.setMin((byte) 4);
		// With MODE_NEED_CARD, getCmd writes cardNo, so cardNo must be set before readPin. The
		// account field is 4 plus 12 digits, and a card number shorter than 13 characters throws
		// StringIndexOutOfBoundsException.
		cmd.setNeedCardCalc(PINPadUtil.GetPINCmd.MODE_NEED_CARD);
		// the account field: 0000 and the card number's 12 digits before its check digit
		cmd.setCardNo(HexUtil.hexStringToByte("0000" + cardNo.substring(cardNo.length() - 13, cardNo.length() - 1)));
		// readPin returns before entry ends. The result arrives later through onPinBlock, or
		// through onCancel or onError.
		pad.readPin(new PinPadCallback() {
			public GetPINCmd getPinCmd() {
				return cmd;
			}

			public void onPinBlock(byte[] block) {
				pinBlock = block;
			}

			public void onKeyPress(int pinLength) {
				System.out.println("PIN keys typed: " + pinLength);
			}

			public void onCancel(String msg) {
				pinError = msg;
			}

			public void onError(String msg) {
				pinError = msg;
			}

			public void onDisplay(String firstLine, String secondLine) {
			}

			public void displayEnd() {
			}
		});
		// Robolectric's main looper runs posted messages only when it is idled, so each pass idles
		// it. There is no timeout: if no callback ever fires, this loop does not end.
		while (pinBlock == null && pinError == null) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println(pinBlock != null ? "PIN block: " + HexUtil.bcd2str(pinBlock) : "PIN error: " + pinError);
	}
}
