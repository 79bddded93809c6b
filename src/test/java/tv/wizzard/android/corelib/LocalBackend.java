package tv.wizzard.android.corelib;

import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.Shadows;

import tv.wizzard.backend.MobileBackendServer;

/**
 * Starts the backend replacement once for the JVM and points the app at it,
 * and waits for the app's background work under Robolectric's paused main looper.
 */
public class LocalBackend {

	public static final String URL_PROPERTY = "tv.wizzard.backend.url";

	public static String start() throws java.io.IOException {
		synchronized (System.class) {
			if (System.getProperty(URL_PROPERTY) == null) {
				MobileBackendServer server = MobileBackendServer.start(new File("stubs/backend/data.json"));
				System.setProperty(URL_PROPERTY, server.baseUrl());
			}
			return System.getProperty(URL_PROPERTY);
		}
	}

	/** Runs the main looper, its clock going on with real time, until the condition holds, for at most 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			Thread.sleep(50);
		}
	}
}
