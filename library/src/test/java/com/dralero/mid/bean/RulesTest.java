package com.dralero.mid.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dralero.device.pinpad.device.InternalPinPad;
import com.dralero.device.pinpad.exception.PinPadException;
import com.dralero.mid.util.HexUtil;

import org.junit.Test;

public class RulesTest {
	private static byte[] hex(String s) {
		return HexUtil.hexStringToByte(s);
	}

	@Test
	public void getPinCmdWithCardNumberAndRandom() throws Exception {
		PINPadUtil.GetPINCmd cmd = new PINPadUtil.GetPINCmd();
		cmd.setwKeyId((byte) 0x11);
		cmd.setEncryMode(PINPadUtil.GetPINCmd.MODE_ISO_ENCRYPT_ONE);
		cmd.setNeedCardCalc(PINPadUtil.GetPINCmd.MODE_NEED_CARD);
		cmd.setCardNo(hex("0000123456789012"));
		cmd.setPINEncryMode(PINPadUtil.GetPINCmd.MODE_SELECT_PIN_MODE_PROCESSKEY);
		cmd.setRandom(hex("A1A2A3A4A5A6A7A8"));
		assertEquals("11190606A1A2A3A4A5A6A7A80000123456789012", HexUtil.bcd2str(cmd.getCmd()));

		cmd.setNeedCardCalc(PINPadUtil.GetPINCmd.MODE_NO_NEED_CARD);
		cmd.setPINEncryMode(PINPadUtil.GetPINCmd.MODE_SELECT_PIN_MODE_WKEY);
		cmd.setCancelable(false);
		cmd.setMin((byte) 4);
		assertEquals("11120406", HexUtil.bcd2str(cmd.getCmd()));
	}

	@Test
	public void getMacCmdPadsByFormat() throws Exception {
		PINPadUtil.GetMacCmd cmd = new PINPadUtil.GetMacCmd();
		cmd.setwKeyID((byte) 0x12);
		cmd.setType(PINPadUtil.GetMacCmd.TYPE_CUP_ECB);
		cmd.setData(hex("01020304050607080910111213"), PINPadUtil.GetMacCmd.DATA_FORMAT_00);
		assertEquals("001203" + "01020304050607080910111213000000", HexUtil.bcd2str(cmd.getCmd()));

		byte[] sixteen = hex("0102030405060708090A0B0C0D0E0F10");
		cmd.setData(sixteen, PINPadUtil.GetMacCmd.DATA_FORMAT_80);
		assertEquals("0102030405060708090A0B0C0D0E0F10" + "8000000000000000", HexUtil.bcd2str(cmd.getData()));
		cmd.setData(sixteen, PINPadUtil.GetMacCmd.DATA_FORMAT_NOTENOUGH_00);
		assertArrayEquals(sixteen, cmd.getData());
		cmd.setData(hex("0102"), PINPadUtil.GetMacCmd.DATA_FORMAT_NOTENOUGH16_00);
		assertEquals(16, cmd.getData().length);

		// a process-key mode sends the random before the data
		cmd.setMode(PINPadUtil.GetMacCmd.MODE_DEFINE);
		cmd.setRandom(hex("AAAAAAAAAAAAAAAA"));
		cmd.setData(hex("01"));
		assertEquals("8112" + "03" + "AAAAAAAAAAAAAAAA" + "01", HexUtil.bcd2str(cmd.getCmd()));

		// setDataAndType pads by the type: X9.19 appends 0x80
		cmd.setDataAndType(sixteen, PINPadUtil.GetMacCmd.TYPE_X919);
		assertEquals("0102030405060708090A0B0C0D0E0F10" + "8000000000000000", HexUtil.bcd2str(cmd.getData()));
	}

	@Test
	public void trackDataCardNumbers() throws Exception {
		TrackData track = new TrackData();
		track.setSecondTrackData(";6222021234567890123=25121010000012345?".getBytes());
		track.setThirdTrackData("996222021234567890123=1561560000".getBytes());
		assertEquals("6222021234567890123", track.getCardNo());
		assertEquals("622202*********0123", track.getPartEncrypedCardNo());

		// a second track under 10 bytes falls back to the third
		track.setSecondTrackData(";?".getBytes());
		assertEquals("996222021234567890123", track.getCardNo());
	}

	@Test
	public void workKeyIndexOutsideZeroToTwoFails() throws Exception {
		InternalPinPad pad = new InternalPinPad();
		assertEquals(0x15, pad.switchKeyIndex(2));
		assertThrows(PinPadException.class, () -> pad.switchKeyIndex(3));
		assertThrows(PinPadException.class, () -> pad.switchKeyIndex(-1));
	}
}
