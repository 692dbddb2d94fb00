package com.dralero.mid.imp.socketimp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.dralero.HostTest;
import com.dralero.dev.iccard.ICCardManager;
import com.dralero.dev_manager.ICCardNative;
import com.dralero.mid.exception.DraleroApiException;
import com.dralero.mid.inf.ICCardDevInf;
import com.dralero.mid.util.HexUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ICCardTest extends HostTest {
	static final byte[] SELECT = HexUtil.hexStringToByte("00A4040007A0000003330101");
	static final String FCI = "6F0984" + "07A0000003330101" + "9000";

	@Test
	public void versionOneThroughNativeClient() throws Exception {
		ICCardDevInf ic = DeviceFactory.getICCardDev();
		ic.open();
		assertEquals(1, ic.status());
		assertEquals("3B6800000073C84012009000", HexUtil.bcd2str(ic.cardReset()));
		assertEquals(2, ic.status());
		assertEquals(FCI, HexUtil.bcd2str(ic.send(SELECT)));
		assertEquals(FCI, HexUtil.bcd2str(((ICCardDevSocketImp) ic).senAsync(SELECT)));
		ic.halt();
		assertNull(ic.send(SELECT));
		assertEquals("0000" + "3B6800000073C84012009000", HexUtil.bcd2str(new ICCardNative().resetCardExtend()));

		// an event that comes after its call timed out ("no card") does not answer the next call
		ICCardNative reader = new ICCardNative();
		Field self = ICCardNative.class.getDeclaredField("mThis");
		self.setAccessible(true);
		Method post = ICCardNative.class.getDeclaredMethod("postEventFromNative", Object.class, int.class,
				int.class, int.class, int.class, Object.class);
		post.setAccessible(true);
		post.invoke(null, self.get(reader), 0, 0, 0, 0, new byte[] {0, 1});
		assertEquals("0000" + "3B6800000073C84012009000", HexUtil.bcd2str(reader.resetCardExtend()));
		ic.close();
	}

	@Test
	public void versionTwoThroughTerminalSdk() throws Exception {
		ShadowBuild.setModel("V8");
		DeviceFactory.setCtx(RuntimeEnvironment.getApplication());
		ICCardDevInf ic = DeviceFactory.getICCardDev();
		assertEquals("com.dralero.mid.imp.socketimp.v8.ICCardDevSocketImp", ic.getClass().getName());
		try {
			assertArrayEquals(ICCardManager.ATR, ic.cardReset());
			assertEquals(FCI, HexUtil.bcd2str(ic.send(SELECT)));
			assertEquals(2, ic.status());
			ic.halt();
			assertEquals(1, ic.status());

			ICCardManager.cardInserted = false;
			DraleroApiException.IndicationException e = assertThrows(
					DraleroApiException.IndicationException.class, ic::halt);
			assertEquals(3, e.getDevId());
			assertEquals(ICCardManager.ERR_NO_CARD, e.getEventId());
		} finally {
			ICCardManager.cardInserted = true;
		}
	}
}
