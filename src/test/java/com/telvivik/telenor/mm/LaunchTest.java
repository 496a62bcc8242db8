/*
 * Checks that the package's launcher intent names FPSplashActivity and that, after about three
 * seconds of app time, the splash shows its title and four images and sets the sign-in text
 * visible.
 */
package com.telvivik.telenor.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import mm.com.telenor.flexiplan.R;

public class LaunchTest extends BackendTest {
	@Test
	public void launcherActivityShowsTheSplash() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(FPSplashActivity.class.getName(), launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(FPSplashActivity.class, launch).setup().get();
		settle(3000);
		for (int id : new int[] {R.id.textView_title, R.id.imageView_internet, R.id.imageView_talktime,
				R.id.imageView_sms, R.id.imageView_valid}) {
			assertTrue(splash.findViewById(id).isShown());
		}
		// Only the visibility flag is checked here, not isShown, so a hidden parent would not fail
		// this line.
		assertEquals(View.VISIBLE, splash.findViewById(R.id.sign_in_textView).getVisibility());
	}
}
