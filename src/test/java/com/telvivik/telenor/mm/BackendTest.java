package com.telvivik.telenor.mm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Base of the tests that run the app against the backend stand-in on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
	protected BackendServer server;

	@Before
	public void startBackend() throws Exception {
		server = BackendServer.start(0);
		System.setProperty("flexiplan.backend", server.url());
	}

	@After
	public void stopBackend() {
		BackendServer.billing = () -> false;
		server.stop();
	}

	/** Lets animations, posted work and background tasks run for about the given time of the app's clock. */
	protected static void settle(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}
}
