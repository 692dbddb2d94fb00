package com.dralero;

import com.dralero.stubs.MiddlewareStub;
import com.dralero.stubs.ShellMonitorStub;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Starts the shell-monitor and middleware stand-ins before any test class loads DeviceFactory,
 * whose first load talks to the shell monitor.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	protected static ShellMonitorStub shellMonitor;
	protected static MiddlewareStub middleware;

	@BeforeClass
	public static void startHosts() throws Exception {
		shellMonitor = ShellMonitorStub.start();
		middleware = MiddlewareStub.start();
	}

	/** Runs the call on another thread after a delay, as a second caller would. */
	protected static Future<Object> later(long delayMs, Callable<Object> call) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Object> result = executor.submit(() -> {
			Thread.sleep(delayMs);
			return call.call();
		});
		executor.shutdown();
		return result;
	}
}
