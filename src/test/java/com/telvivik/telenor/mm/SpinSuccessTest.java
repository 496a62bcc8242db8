/*
 * Covers what follows a paid purchase. open() signs in and builds HomeActivity directly with
 * deep-link extras. buy() opens a plan's details through the bundleselect link, taps buy with
 * billing set to succeed and waits for the spinandwin or success fragment. Tests then look up
 * fragments by tag and read text views through text(). Several of them clear a fragment class's
 * non-final statics and recreate the activity to mimic the process being killed and restored,
 * after which home refers to the new instance.
 */
package com.telvivik.telenor.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.bridavio.myplan.fragment.PurchasePlanFragment;
import com.bridavio.myplan.fragment.SpinNoOfferFragment;
import com.bridavio.myplan.fragment.SpinOfferFragment;
import com.bridavio.myplan.fragment.SuccessFragment;
import com.bridavio.myplan.utils.Constant;


import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import mm.com.telenor.flexiplan.R;

/** Spin and win and the success screen, after a paid purchase for self from the details screen. */
public class SpinSuccessTest extends BackendTest {
	/**
	 * Reassigned after a recreation, because recreate() puts a new activity instance in place.
	 */
	private HomeActivity home;

	/** Signs in 09751234567 and opens the home screen with the given deep-link extras. */
	private void open(String... extras) throws Exception {
		// commit() writes synchronously, so the user is stored before the activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("connect_stand_in", Context.MODE_PRIVATE).edit()
				.putString("username", "959751234567").putString("access_token", "t").commit();
		// Constant.IS_HANDLED_NOTIFICATION_INTENT is static, so a value left by an earlier test in
		// the same JVM would carry over. It is set back to false before each open.
		Constant.IS_HANDLED_NOTIFICATION_INTENT = false;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		settle(2000);
	}

	/** Opens the plan's details by deep link and buys it for self, paid. */
	private void buy(String planId) throws Exception {
		// Set before open() so that the lambda is in place when the buy request reaches the
		// backend.
		BackendServer.billing = () -> true;
		open("link_type", "bundleselect", "plan_id", planId);
		home.findViewById(R.id.button_buy).performClick();
		// Runs up to 60 rounds of settle(500) and stops as soon as either fragment tag is present.
		// On timeout the loop just ends and leaves the failure to the asserts.
		for (int i = 0; i < 60 && home.getSupportFragmentManager().findFragmentByTag("spinandwin") == null
				&& home.getSupportFragmentManager().findFragmentByTag("success") == null; i++) {
			settle(500);
		}
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
	 * is absent.
	 */
	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void paidPurchaseWithBonusShowsTheWinningScreenThenSuccess() throws Exception {
		buy("6");
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("spinandwin") instanceof SpinOfferFragment);
		// Plan 6 carries a 500 Ks bonus. Only the message up to the first digits of the year is
		// checked.
		assertEquals("500", text(R.id.tv_data));
		assertTrue(text(R.id.tv_congratulations_kyats).startsWith("You won 500 Ks in your Main account wallet, valid until 20"));
		home.findViewById(R.id.btn_ok).performClick();
		settle(500);
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("success") instanceof SuccessFragment);
		assertEquals("Your plan has been purchased successfully.", text(R.id.textView_success_message));
		// Back from the success screen lands on the builder, not on the details screen where the
		// purchase started.
		home.onBackPressed();
		settle(500);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.body) instanceof PurchasePlanFragment);
	}

	/** Process death: the statics of the given classes start afresh, and the system recreates the home screen from its saved state. */
	private void recreateAfterProcessDeath(Class<?>... classes) throws Exception {
		// Each non-final static of the listed classes is set to 0 if it is an int and to null
		// otherwise. These match the defaults of a fresh class load. A static of another primitive
		// type, such as boolean, would make set throw IllegalArgumentException.
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					// Needed so that private statics can be written.
					f.setAccessible(true);
					f.set(null, f.getType() == int.class ? 0 : null);
				}
			}
		}
		// After this, the restored fragments have only their saved state to go on, not the cleared
		// statics.
		home.recreate();
		settle(500);
		// The resumed activity is fetched from the lifecycle registry because home still points at
		// the destroyed instance.
		home = (HomeActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
	}

	@Test
	public void winningScreenRestoredAfterProcessDeathShowsTheBonusThenSuccess() throws Exception {
		buy("6");
		recreateAfterProcessDeath(SpinOfferFragment.class);
		assertEquals("500", text(R.id.tv_data));
		assertTrue(text(R.id.tv_congratulations_kyats).startsWith("You won 500 Ks in your Main account wallet, valid until 20"));
		home.findViewById(R.id.btn_ok).performClick();
		settle(500);
		assertEquals("Your plan has been purchased successfully.", text(R.id.textView_success_message));
	}

	@Test
	public void noOfferScreenRestoredAfterProcessDeathKeepsItsTextThenSuccess() throws Exception {
		open();
		Bundle bundle = new Bundle();
		bundle.putString("success_txt", "Your plan has been purchased successfully.");
		// commitNow puts the fragment under the spinandwin tag at once, so it exists and is saved
		// before the recreation.
		home.getSupportFragmentManager().beginTransaction().replace(R.id.body, SpinNoOfferFragment.newInstance(bundle, 2), "spinandwin").commitNow();
		recreateAfterProcessDeath(SpinNoOfferFragment.class);
		// After the restore the thank-you text shows, and ok still leads to the success text
		// passed in the bundle.
		assertEquals("Thank you for using FlexiPlan!", text(R.id.tv_congratulations_text));
		home.findViewById(R.id.btn_ok).performClick();
		settle(500);
		assertEquals("Your plan has been purchased successfully.", text(R.id.textView_success_message));
	}

	@Test
	public void successScreenOpensAppsDialsOffersAndPaysTheShareBonusOnce() throws Exception {
		buy("1");
		// no bonus for plan 1: straight to the success screen
		assertNull(home.getSupportFragmentManager().findFragmentByTag("spinandwin"));
		assertEquals("Your plan has been purchased successfully.", text(R.id.textView_success_message));
		ShadowActivity shadow = shadowOf(home);
		// Starts recorded during the purchase are cleared, so the next getNextStartedActivity
		// returns this tap's intent.
		shadow.clearNextStartedActivities();
		// The recommended-app icon opens a Play Store search link.
		home.findViewById(R.id.imageView_gpmusic).performClick();
		assertEquals("https://play.google.com/store/search?q=news&c=apps", shadow.getNextStartedActivity().getDataString());

		// The grant dials the tapped offer's code, not the balance code
		home.findViewById(R.id.imageView_bootom2).performClick();
		// The request's own code and permission list are passed back, so the test does not depend
		// on which code the success screen uses.
		ShadowActivity.PermissionsRequest ask = shadow.getLastRequestedPermission();
		assertEquals(Manifest.permission.CALL_PHONE, ask.requestedPermissions[0]);
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		home.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {0});
		Intent call = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:*133%23", call.getDataString());

		home.findViewById(R.id.textView_fb).performClick();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("You got facebook share bonus", ShadowToast.getTextOfLatestToast());
		// reset clears the toast record, so the null check sees only what the second tap shows:
		// nothing, because the bonus is paid once.
		ShadowToast.reset();
		home.findViewById(R.id.textView_fb).performClick();
		settle(500);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** The success screen of a purchase whose share bonus is still to be asked for. */
	private void openSuccessWithPurchaseFlag() throws Exception {
		open();
		// purchase_flag is set to 1 before the fragment is added. Each test below expects it to
		// read 0 after one share tap, whatever the server answers.
		home.getSharedPreferences("flexiplan", Context.MODE_PRIVATE).edit().putString("purchase_flag", "1").commit();
		home.getSupportFragmentManager().beginTransaction().replace(R.id.body, SuccessFragment.newInstance(new Bundle()), "success").commitNow();
	}

	@Test
	public void shareBonusRefusedByTheServerShowsTheErrorAndUsesUpTheFlag() throws Exception {
		openSuccessWithPurchaseFlag();
		home.findViewById(R.id.textView_fb).performClick();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Facebook Share Adjustment Error", ShadowToast.getTextOfLatestToast());
		assertEquals("0", home.getSharedPreferences("flexiplan", Context.MODE_PRIVATE).getString("purchase_flag", ""));
	}

	@Test
	public void shareBonusWithTheServerUnreachableShowsTheErrorAndUsesUpTheFlag() throws Exception {
		openSuccessWithPurchaseFlag();
		// With the server stopped the request cannot connect. The user still sees the same error
		// toast, and the flag is used up as after a refusal.
		server.stop();
		home.findViewById(R.id.textView_fb).performClick();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Facebook Share Adjustment Error", ShadowToast.getTextOfLatestToast());
		assertEquals("0", home.getSharedPreferences("flexiplan", Context.MODE_PRIVATE).getString("purchase_flag", ""));
	}

	@Test
	public void shareBonusRequestLeavesTheScreenFreeToLeaveAndStillAnswers() throws Exception {
		openSuccessWithPurchaseFlag();
		List<Runnable> held = new ArrayList<>();
		// overrideExecutor collects the AsyncTask background work in held instead of running it,
		// so the request is still pending when back leaves the screen.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		home.findViewById(R.id.textView_fb).performClick();
		home.onBackPressed();
		settle(500);
		// The held work is run on a plain thread after the screen has gone; the error toast shows
		// that its result still arrives.
		new Thread(held.get(0)).start();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Facebook Share Adjustment Error", ShadowToast.getTextOfLatestToast());
	}
}
