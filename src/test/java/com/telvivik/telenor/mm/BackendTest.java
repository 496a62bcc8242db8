package com.telvivik.telenor.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import cn.pedant.SweetAlert.SweetAlertDialog;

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

	/** Lets the app run until the condition holds, for at most about 100 s of its clock. */
	protected static void until(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			settle(100);
		}
	}

	/** The alert on the screen (not the progress dialog), or null. */
	protected static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof SweetAlertDialog && d.isShowing() ? d : null;
	}

	protected static String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}
}
