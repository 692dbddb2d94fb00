package com.dralero.mid.imp.socketimp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dralero.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.Callable;

public class DeviceFactoryTest extends HostTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the call and returns the message and simple class name of what it threw. */
	private static String failure(Callable<?> call) {
		try {
			call.call();
		} catch (Exception e) {
			return e.getClass().getSimpleName() + ":" + e.getMessage();
		}
		fail("no exception");
		return null;
	}

	@Test
	public void versionFollowsBuildModelOnEveryCall() {
		assertNotNull(DeviceFactory.getLcdManager(app));
		assertNotNull(DeviceFactory.getFelicaDev());
		ShadowBuild.setModel("dralero v8 plus");
		assertNull(DeviceFactory.getLcdManager(app));
		assertNull(DeviceFactory.getFelicaDev());
		// HsmDevImp is tried on every version
		assertNotNull(DeviceFactory.getHsmDev());
	}

	@Test
	public void versionTwoWithoutV8ImplementationFails() {
		ShadowBuild.setModel("V8");
		DeviceFactory.setCtx(app);
		assertEquals("Exception:UNSUPPORT", failure(DeviceFactory::getPINPadNorKeyDev));
		assertEquals("Exception:UNSUPPORT", failure(DeviceFactory::getICCard2Dev));
		assertEquals("UnsupportInterfaceException:null", failure(DeviceFactory::getMagCardDev));
		assertNull(DeviceFactory.getIdCardDev());
		assertNull(DeviceFactory.getPINPadGlobalNkeyUtil());
	}

	@Test
	public void versionOneClassOutsideThisProgram() {
		assertEquals("UnsupportInterfaceException:null", failure(DeviceFactory::getICCard2Dev));
		assertEquals("UnsupportInterfaceException:null", failure(() -> DeviceFactory.getPSAMCardDev((byte) 1)));
		assertEquals("Exception:UNSUPPORT", failure(() -> DeviceFactory.getUsbSerialPort(1)));
		assertNull(DeviceFactory.getOledDev());
		assertNull(DeviceFactory.getSystemUtil());
		assertNull(DeviceFactory.getTextToSppechDev(app));
	}
}
