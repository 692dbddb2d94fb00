/*
 * Robolectric tests that drive the internal and external PIN pads against the middleware host
 * started by HostTest. Each test sets that host's PIN or cancel flag and runs a pad operation. The
 * test then checks the result against values computed locally with JCE triple-DES. Listener
 * gathers the callbacks, and its await method idles the main looper until one arrives. resetUser
 * restores the host's user state after every test, so the tests do not depend on their order.
 */
package com.dralero.device.pinpad.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralero.HostTest;
import com.dralero.device.pinpad.GetPINCmd;
import com.dralero.device.pinpad.PinPad;
import com.dralero.device.pinpad.PinPadCallback;
import com.dralero.device.pinpad.exception.PinPadException;
import com.dralero.mid.bean.PINPadUtil;
import com.dralero.mid.imp.socketimp.DeviceFactory;
import com.dralero.mid.inf.PINPadDevInf;
import com.dralero.mid.util.HexUtil;
import com.dralero.stubs.PinPadsStub;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PinPadsTest extends HostTest {
	/**
	 * Double-length keys, 16 bytes as 32 hex digits; des3 expands each one to the 24 bytes that
	 * DESede takes.
	 */
	static final String TMK = "11111111111111112222222222222222";
	static final String PIK = "0123456789ABCDEFFEDCBA9876543210";
	static final String MAK = "3333333333333333444444444444444A";
	static final String TDK = "5555555555555555666666666666666B";
	static final String TDK1 = "777777777777777788888888888888C8";
	/**
	 * Eight bytes used as both card number and PAN, so it is the second operand of the PIN-block
	 * XOR.
	 */
	static final byte[] ACCOUNT = HexUtil.hexStringToByte("0000456789012345");

	/** Collects what the pad hands the app, after idling the main looper. */
	static class Listener implements PinPadCallback {
		/**
		 * The pad obtains the request through getPinCmd, so a null here drives the null-command
		 * case.
		 */
		final GetPINCmd cmd;
		final List<Integer> keys = new ArrayList<>();
		/**
		 * Callbacks write these fields and await's loop reads them; volatile makes those writes
		 * visible across threads.
		 */
		volatile byte[] pinBlock;
		volatile String error;
		volatile String[] lines;
		volatile boolean displayEnded;

		Listener(GetPINCmd cmd) {
			this.cmd = cmd;
		}

		public GetPINCmd getPinCmd() {
			return cmd;
		}

		public void onPinBlock(byte[] pinBlock) {
			this.pinBlock = pinBlock;
		}

		public void onKeyPress(int pinLength) {
			keys.add(pinLength);
		}

		public void onCancel(String msg) {
			error = "cancel " + msg;
		}

		public void onError(String msg) {
			error = msg;
		}

		public void onDisplay(String firstLine, String secondLine) {
			lines = new String[] {firstLine, secondLine};
		}

		public void displayEnd() {
			displayEnded = true;
		}

		Listener await() throws InterruptedException {
			// Stops at the first result of any kind, or after 500 rounds of 20 ms, about 10 s. On
			// timeout it returns with every field still empty, so the assertions fail instead of
			// hanging.
			for (int i = 0; i < 500 && pinBlock == null && error == null && lines == null && !displayEnded; i++) {
				Thread.sleep(20);
				// Each round runs the pending main-looper tasks, letting callbacks posted there
				// reach this listener.
				shadowOf(Looper.getMainLooper()).idle();
			}
			return this;
		}
	}

	/**
	 * Builds a request for the given key id with a minimum length of 4, card-number mode, ACCOUNT
	 * as both card number and PAN, and an amount of 12.00.
	 */
	static GetPINCmd pinCmd(int keyId) {
		GetPINCmd cmd = new GetPINCmd();
		cmd.setwKeyId((byte) keyId);
		cmd.setMin((byte) 4);
		cmd.setNeedCardCalc(PINPadUtil.GetPINCmd.MODE_NEED_CARD);
		cmd.setCardNo(ACCOUNT);
		cmd.setPan(ACCOUNT);
		cmd.setAmt("12.00");
		return cmd;
	}

	static String des3(String key, byte[] data) throws Exception {
		byte[] k = Arrays.copyOf(HexUtil.hexStringToByte(key), 24);
		// Repeats the first 8 key bytes at 16..23, giving K1 K2 K1. Because ECB runs with no
		// padding, data must be a whole number of 8-byte blocks.
		System.arraycopy(k, 0, k, 16, 8);
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return HexUtil.bcd2str(cipher.doFinal(data));
	}

	/** ISO format 0 block of PIN 1234 and ACCOUNT. */
	static String expectedPinBlock() throws Exception {
		// XOR with ACCOUNT turns 041234FFFFFFFFFF into 04127198 76FEDCBA, and that result is then
		// encrypted under PIK.
		byte[] field = HexUtil.hexStringToByte("041234FFFFFFFFFF");
		for (int i = 0; i < 8; i++) {
			field[i] ^= ACCOUNT[i];
		}
		return des3(PIK, field);
	}

	@After
	public void resetUser() {
		// Clears the PIN and the cancel flag so that one test's simulated user does not leak into
		// the next.
		middleware.pads.pin = null;
		middleware.pads.userCancels = false;
	}

	@Test
	public void internalReadPin() throws Exception {
		InternalPinPad pad = new InternalPinPad();
		// A read on a pad that was never opened reports "pinpadClosed" through onError, because
		// onCancel would add a "cancel " prefix.
		assertEquals("pinpadClosed", readPin(pad, pinCmd(0x11)).error);
		pad.dispersePIK(PIK);
		middleware.pads.pin = "1234";
		pad.open();
		Listener read = readPin(pad, pinCmd(0x11));
		// onKeyPress reports the running PIN length, one call per digit of 1234.
		assertEquals(List.of(1, 2, 3, 4), read.keys);
		assertEquals(expectedPinBlock(), HexUtil.bcd2str(read.pinBlock));
		// each read closes its pad when it ends: the next one opens a new pad
		InternalPinPad next = new InternalPinPad();
		next.open();
		// The null command reaches the pad through getPinCmd and comes back as this onError
		// message rather than as an exception.
		assertEquals("读取密码失败：PIN指令为空！", readPin(next, null).error);
	}

	@Test
	public void internalReadPinCancelled() throws Exception {
		InternalPinPad pad = new InternalPinPad();
		pad.dispersePIK(PIK);
		middleware.pads.userCancels = true;
		pad.open();
		// A user cancel on the internal pad arrives as this onError message, not through onCancel.
		assertEquals("获取内置密码输入为NULL", readPin(pad, pinCmd(0x11)).error);

		middleware.pads.userCancels = false;
		InternalPinPad next = new InternalPinPad();
		next.open();
		Listener read = new Listener(pinCmd(0x11));
		next.readPin(read);
		// Calling cancel() from another thread 500 ms into the read ends it with the same message
		// as a user cancel.
		later(500, () -> {
			next.cancel();
			return null;
		});
		assertEquals("获取内置密码输入为NULL", read.await().error);
	}

	@Test
	public void externalReadPin() throws Exception {
		ExternalPinPad pad = new ExternalPinPad();
		// 17 is 0x11, the same key id that the internal tests use.
		assertEquals("pinpadClosed", readPin(pad, pinCmd(17)).error);
		pad.dispersePIK(PIK);
		middleware.pads.pin = "1234";
		// The test expects this read to succeed after dispersePIK with no open call, while the
		// same pad failed before it.
		assertEquals(expectedPinBlock(), HexUtil.bcd2str(readPin(pad, pinCmd(17)).pinBlock));
		// Unlike the internal pad, the same external pad object is reused for the next read.
		assertEquals("读取密码失败：PIN指令为空！", readPin(pad, null).error);
		pad.close();
	}

	@Test
	public void externalReadPinCancelled() throws Exception {
		ExternalPinPad pad = new ExternalPinPad();
		pad.dispersePIK(PIK);
		middleware.pads.userCancels = true;
		// The expected text is the entry in PinPad.C.ERR_LIST for the cancel event code of the
		// middleware host.
		assertEquals(PinPad.C.ERR_LIST.get(PinPadsStub.EVENT_CANCELLED), readPin(pad, pinCmd(17)).error);

		middleware.pads.userCancels = false;
		Listener read = new Listener(pinCmd(17));
		pad.readPin(read);
		// Closing the pad mid-read from another thread is expected to end the read with the
		// generic failure message.
		later(500, () -> {
			pad.close();
			return null;
		});
		assertEquals("读取密码失败！", read.await().error);
	}

	/**
	 * Starts a read and waits for its first callback; the results come back on the listener, not
	 * as a return value.
	 */
	private static Listener readPin(PinPad pad, GetPINCmd cmd) throws Exception {
		Listener listener = new Listener(cmd);
		pad.readPin(listener);
		return listener.await();
	}

	/**
	 * 18 bytes, so it spans three 8-byte blocks, and the last block is padded with six zero bytes.
	 */
	static final String MESSAGE = "0102030405060708090A0B0C0D0E0F101112";

	/** The MAC block of MESSAGE: its 8-byte blocks, zero-padded, XORed. */
	static byte[] macBlock() {
		// Byte 0 is 01^09^11 = 19 and byte 7 is 08^10^00 = 18; each middle byte XORs to 08.
		return HexUtil.hexStringToByte("191A080808080818");
	}

	@Test
	public void internalKeysAndCrypto() throws Exception {
		InternalPinPad pad = new InternalPinPad();
		pad.downloadTMK(TMK);
		// The TMK is expected in the internal key table of the middleware host at index 5.
		assertEquals(TMK, HexUtil.bcd2str(middleware.pads.internalKeys.get(5)));
		pad.disperseMAK(MAK);
		pad.disperseTdk(TDK);
		pad.disperseTdk(1, TDK1);
		// The MAC is expected to be 3DES of macBlock under MAK, and its 8-byte result is all 16
		// hex digits.
		assertEquals(des3(MAK, macBlock()).substring(0, 16), pad.getMAC(MESSAGE));
		// Without an index, encryptData uses TDK; index 1 uses TDK1.
		assertEquals(des3(TDK, HexUtil.hexStringToByte("0011223344556677")), pad.encryptData("0011223344556677"));
		assertEquals(des3(TDK1, HexUtil.hexStringToByte("0011223344556677")), pad.encryptData(1, "0011223344556677"));

		// The request counter shows which failures are rejected locally and which ones reach the
		// middleware.
		int requests = middleware.requests.get();
		assertThrows(PinPadException.class, () -> pad.disperseTdk(3, TDK1));
		// Index 3 fails with PinPadException before any request is sent, since the count does not
		// change.
		assertEquals(requests, middleware.requests.get());
		// encryptData opens the pad and closes it again, with nothing sent between
		assertThrows(PinPadException.class, () -> pad.encryptData(3, "0011223344556677"));
		// The failed encryptData call adds exactly two requests to the count.
		assertEquals(requests + 2, middleware.requests.get());
	}

	@Test
	public void externalKeysAndCrypto() throws Exception {
		ExternalPinPad pad = new ExternalPinPad();
		pad.downloadTMK(TMK);
		// The external pad's TMK is expected in a separate key table, also at index 5.
		assertEquals(TMK, HexUtil.bcd2str(middleware.pads.externalKeys.get(5)));
		pad.disperseMAK(MAK);
		pad.disperseTdk(TDK);
		pad.disperseTdk(1, TDK1);
		assertEquals(des3(MAK, macBlock()), pad.getMAC(MESSAGE));
		PINPadUtil.GetMacCmd underTdk = pad.getDefaultMacCmd(macBlock());
		// Key id 19 (0x13) makes the pad compute the MAC under TDK instead of MAK.
		underTdk.setwKeyID((byte) 19);
		assertEquals(des3(TDK, macBlock()), pad.getMAC(MESSAGE, underTdk));
		pad.open();
		assertEquals(des3(TDK1, HexUtil.hexStringToByte("0011223344556677")), pad.encryptData(1, "0011223344556677"));

		int requests = middleware.requests.get();
		assertThrows(PinPadException.class, () -> pad.disperseTdk(3, TDK1));
		// Index -1, like index 3, is expected to fail with no middleware request sent.
		assertThrows(PinPadException.class, () -> pad.encryptData(-1, "0011223344556677"));
		assertEquals(requests, middleware.requests.get());
		pad.close();
	}

	@Test
	public void display() throws Exception {
		Listener internal = new Listener(null);
		new InternalPinPad().display("TOTAL", "12.00", internal);
		// The internal pad hands both lines back to the app through onDisplay.
		assertArrayEquals(new String[] {"TOTAL", "12.00"}, internal.await().lines);

		ExternalPinPad pad = new ExternalPinPad();
		pad.open();
		Listener external = new Listener(null);
		pad.display("TOTAL", "12.00", external);
		assertTrue(external.await().displayEnded);
		// The external pad shows the lines itself and only signals displayEnd. Each line reaches
		// the host with four trailing spaces, which makes 9 characters here.
		assertArrayEquals(new String[] {"TOTAL    ", "12.00    "}, middleware.pads.externalLines);
		pad.close();
	}

	@Test
	public void clearWorkKeyAndSerial() throws Exception {
		middleware.pads.clearedKeys.clear();
		// Called on an unopened pad, clearWorkKey is expected to clear key ids 0x11 to 0x15 in
		// that order.
		new ExternalPinPad().clearWorkKey();
		assertEquals(List.of(0x11, 0x12, 0x13, 0x14, 0x15), middleware.pads.clearedKeys);
		ExternalPinPad pad = new ExternalPinPad();
		pad.open();
		// The serial number string is the uppercase hex of the host's serial bytes.
		assertEquals(HexUtil.bcd2str(middleware.pads.externalSerial), pad.getPinPadSn());
		pad.close();
		// Reopening after close must work, and the display that follows checks that the pad is
		// usable again.
		pad.open();
		Listener listener = new Listener(null);
		pad.display("A", "B", listener);
		assertTrue(listener.await().displayEnded);
		pad.close();
		// The internal pad has no serial number and returns null.
		assertNull(new InternalPinPad().getPinPadSn());
	}

	@Test
	public void pinPadDeviceVersionAndRandom() throws Exception {
		// Goes through the socketimp DeviceFactory with no Context; the version strings are the
		// ones the middleware host serves.
		PINPadDevInf dev = DeviceFactory.getPINPadDev();
		dev.open();
		PINPadUtil.GetPINPadVersion ver = dev.getPinpadVer();
		assertEquals("BOOT-S1.0", ver.getBootSoftVer());
		assertEquals("BOOT-H2.0", ver.getBootHardVer());
		assertEquals("2026-01-05", ver.getBootBuildTime());
		assertEquals("APP-H2.0", ver.getAppHardVer());
		assertEquals("APP-S3.1", ver.getAppSoftVer());
		// getRandom is expected to return 8 bytes.
		assertEquals(8, dev.getRandom().length);
		dev.close();
	}
}
