package com.bellania;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import framesservice.FramesServer;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the frames service stand-in on this machine for the app's tests; api.example maps here. */
public abstract class AppTestBase {
	protected static FramesServer server;

	static {
		// A lookup that AsyncTask.cancel(true) interrupts fails on the hosts file; keep that failure uncached.
		java.security.Security.setProperty("networkaddress.cache.negative.ttl", "0");
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = new FramesServer(80);
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs the main looper until the condition holds, for at most 60 s. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
