package com.dralero.mid.imp.socketimp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dralero.HostTest;
import com.dralero.device.printer.PrintCmd;
import com.dralero.mid.bean.TrackData;
import com.dralero.mid.exception.DraleroApiException;
import com.dralero.mid.inf.CashierSysInf;
import com.dralero.mid.inf.MagCardDevInf;
import com.dralero.mid.inf.PrinterDevInf;
import com.dralero.mid.inf.RFIDDevInf;
import com.dralero.mid.inf.ShellMoniter;
import com.dralero.mid.inf.TermOperationInf;
import com.dralero.mid.inf.VFDCustomDisplayDevInf;
import com.dralero.mid.util.HexUtil;
import com.dralero.stubs.MiddlewareStub;
import com.dralero.stubs.ShellMonitorStub;

import org.junit.After;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Future;

public class SocketDevicesTest extends HostTest {
	@After
	public void resetSettings() {
		middleware.paperOut = false;
		middleware.rfAts = null;
		middleware.track2 = null;
		middleware.track3 = null;
	}

	@Test
	public void magneticCardSwipeAndCancel() throws Exception {
		middleware.track2 = ";6222021234567890123=25121010000012345?";
		middleware.track3 = "996222021234567890123=1561560000000000000003000000";
		MagCardDevInf mag = DeviceFactory.getMagCardDev();
		mag.open();
		assertEquals(0, mag.swipeCard());
		TrackData track = mag.getData();
		assertEquals("6222021234567890123", track.getCardNo());
		assertEquals("622202*********0123", track.getPartEncrypedCardNo());

		// no card swiped: the app's cancel ends the wait
		middleware.track2 = null;
		middleware.track3 = null;
		Future<Object> cancel = later(500, () -> {
			mag.cancel();
			return null;
		});
		assertEquals(2, mag.swipeCard());
		cancel.get();
		mag.close();
	}

	@Test
	public void printerKeepsWhatWasPrinted() throws Exception {
		middleware.paper.setLength(0);
		PrinterDevInf printer = DeviceFactory.getPrinterDev();
		printer.open();
		printer.print("Receipt 0001\r".getBytes("GBK"));
		printer.print(PrintCmd.PRINT_DOUBLE_HEIGHT, "TOTAL 12.00\r".getBytes("GBK"));
		printer.printBMP(Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888));
		printer.printBarCode("1234567890".getBytes());
		printer.getPrintState();
		printer.close();
		assertEquals("Receipt 0001\nTOTAL 12.00\n[bitmap 16x8]\n[barcode 1234567890]\n",
				middleware.paper.toString());

		middleware.paperOut = true;
		PrinterDevInf noPaper = DeviceFactory.getPrinterDev();
		noPaper.open();
		DraleroApiException.PrinterException e = assertThrows(DraleroApiException.PrinterException.class,
				() -> noPaper.print("lost".getBytes()));
		assertEquals(MiddlewareStub.PAPER_OUT, e.getEventId());
		assertThrows(DraleroApiException.PrinterException.class,
				() -> noPaper.printBMP(Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888)));
		noPaper.close();
	}

	@Test
	public void contactlessCard() throws Exception {
		byte[] ats = HexUtil.hexStringToByte("0578807002");
		middleware.rfAts = ats;
		RFIDDevInf rf = DeviceFactory.getRFIDDev();
		rf.open();
		assertArrayEquals(ats, rf.reset());
		assertEquals(1, rf.status());
		assertEquals("6F0784 05A000000003 9000".replace(" ", ""),
				HexUtil.bcd2str(rf.send(HexUtil.hexStringToByte("00A4040005A000000003"))));
		assertArrayEquals(ats, rf.halt());
		assertEquals(0, rf.status());

		middleware.rfAts = null;
		DraleroApiException.IndicationException e = assertThrows(
				DraleroApiException.IndicationException.class, rf::reset);
		assertEquals(8, e.getDevId());
		assertEquals(MiddlewareStub.EVENT_NO_CARD, e.getEventId());
		rf.close();
	}

	@Test
	public void cashDrawer() throws Exception {
		CashierSysInf cashier = DeviceFactory.getCashierSystem();
		int pops = middleware.cashBoxPops.get();
		cashier.popCashBox();
		assertEquals(pops + 1, middleware.cashBoxPops.get());
		// this machine has no /proc/sys/hid/enable: both do nothing
		cashier.openHID();
		cashier.closeHID();
		cashier.release();
	}

	@Test
	public void customerDisplay() throws Exception {
		VFDCustomDisplayDevInf vfd = DeviceFactory.getCustomDisplayDev();
		vfd.open();
		vfd.initial();
		vfd.display("TOTAL 12.00".getBytes("GBK"));
		assertEquals("TOTAL 12.00", middleware.display);
		vfd.clear();
		assertEquals("", middleware.display);
		vfd.ledctrl(new byte[] {0x02});
		assertArrayEquals(new byte[] {0x02}, middleware.led);
		vfd.close();
	}

	@Test
	public void terminalOperations() throws Exception {
		TermOperationInf term = DeviceFactory.getTermOperationInf();
		assertEquals(middleware.serialNumber, term.readSerialNum());
		// version bytes 12 34 56 78 9A BC
		assertEquals("Boot版本：3.41.Build2\n软件版本：7.85.Build6\n硬件版本：B.C9.BuildA", term.readSystemVersion());
		int resets = middleware.moduleResets.get();
		term.reboot();
		assertEquals(resets + 1, middleware.moduleResets.get());
	}

	@Test
	public void shellMonitor() throws Exception {
		// DeviceFactory's first load found ct.mw.version unset and reinstalled the middleware; the
		// failed copy (no /data/ct here) still restarts it and closes the directory again
		assertTrue(shellMonitor.commands.containsAll(List.of("chmod 777 /data/ct", "stop mwinit",
				"rm /data/ct/ct_midle_wire", "start mwinit", "chmod 770 /data/ct")));
		ShellMoniter shell = DeviceFactory.getShellMoniter();
		assertEquals(0, shell.excuteCmd("sync"));
		assertEquals("sync", shellMonitor.commands.get(shellMonitor.commands.size() - 1));

		// with the monitor gone, the call fails with 1 and not the last reply
		Path socket = Path.of(ShellMonitorStub.SOCKET);
		Path moved = Path.of(ShellMonitorStub.SOCKET + ".moved");
		Files.move(socket, moved);
		try {
			assertEquals(1, shell.excuteCmd("sync"));
		} finally {
			Files.move(moved, socket);
		}
	}
}
