/*
 * Drives the home screen's side menu from a real launch: each test goes through home(), which
 * writes a signed-in user into the connect_stand_in and connect prefs, starts FPSplashActivity
 * with optional deep-link extras, checks that the splash starts HomeActivity and builds that
 * activity from the started intent. Menu rows are tapped by group position through menu(), and the
 * fragment in R.id.body is read with body(). Results are checked against the flexiplan prefs,
 * toasts, dialogs and started intents. The prefs are written before the splash is built so that it
 * starts signed in.
 */
package com.telvivik.telenor.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridavio.myplan.fragment.PurchaseHistoryFragment;
import com.bridavio.myplan.fragment.PurchasePlanDetailsFragment;
import com.bridavio.myplan.fragment.PurchasePlanFragment;
import com.telenor.connect.ConnectSdk;

import java.text.DateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import mm.com.telenor.flexiplan.R;

/** The side menu's jobs, deep links and back navigation, run from the splash as the user meets them. */
public class SideMenuTest extends BackendTest {

	/** Signs 09751234567 in, runs the splash with the given extras and opens the home screen it starts. */
	private AppCompatActivity home(String... extras) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The username is 95 followed by the number without its leading 0, so 09751234567 becomes
		// 959751234567. SplashTest shows that an empty token gets the user signed out, so a short
		// non-empty token is used.
		ctx.getSharedPreferences("connect_stand_in", 0).edit().putString("username", "959751234567").putString("access_token", "t").apply();
		ctx.getSharedPreferences("connect", 0).edit().putBoolean("login", true).apply();
		Intent intent = new Intent(ctx, FPSplashActivity.class);
		// Extras come as alternating key and value pairs: ("link_type", "bundleselect", "plan_id",
		// "6") puts two extras. An odd count throws ArrayIndexOutOfBoundsException on the last
		// key.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		Activity splash = Robolectric.buildActivity(FPSplashActivity.class, intent).setup().get();
		settle(6000);
		// The splash's started intent is read from its shadow rather than run. The assert fails
		// the test if the splash went anywhere but the home screen, and a null intent fails with a
		// NullPointerException.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// Building from the exact intent the splash started keeps its extras, which the deep-link
		// test relies on.
		AppCompatActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		settle(1000);
		return home;
	}

	/**
	 * Taps a top-level group of the menu's ExpandableListView by index. As the asserts show, 0 is
	 * the builder, 1 history, 2 the USSD balance, 3 language, 4 share, 5 terms and 6 logout. A
	 * fresh group view comes from the adapter, and the position doubles as the id.
	 */
	private static void menu(Activity home, int group) throws Exception {
		ExpandableListView list = home.findViewById(R.id.listView_menu);
		list.performItemClick(list.getAdapter().getView(group, null, list), group, group);
		settle(1000);
	}

	/**
	 * Returns the fragment now in the R.id.body container; its type, tag and arguments tell which
	 * screen is shown.
	 */
	private static Fragment body(AppCompatActivity home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.body);
	}

	/**
	 * Returns null when the key is absent, which lets the logout test tell an empty string from a
	 * removed key.
	 */
	private static String pref(String key) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("flexiplan", 0).getString(key, null);
	}

	/** Server history, unknown plan, re-buy, then back through the stack to the builder and exit. */
	@Test
	public void historyRebuysAPlanAndBackWalksToTheBuilderThenExits() throws Exception {
		AppCompatActivity home = home();
		menu(home, 1);
		ListView list = home.findViewById(R.id.listView_history);
		// The server sends three purchases for this user, and row 0 went to 9791234567.
		assertEquals(3, list.getCount());
		assertEquals("9791234567", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView_no)).getText().toString());
		// Row 2 refers to a plan the app cannot find, so it only toasts and the body stays the
		// same.
		list.performItemClick(null, 2, 0);
		assertEquals("Plan not exist.", ShadowToast.getTextOfLatestToast());
		// Re-buying row 0 opens the plan of that purchase, id 14, and leaves 5000 as the stored
		// balance.
		list.performItemClick(null, 0, 0);
		settle(1000);
		assertEquals("14", body(home).getArguments().getString("tml_flexiplan_bundle_id"));
		assertEquals("5000", pref("balance"));

		// Back pops one screen at a time: from details to history, then to the builder. On the
		// builder the first back only toasts and keeps the activity, and the second finishes it.
		home.onBackPressed();
		settle(1000);
		assertTrue(body(home) instanceof PurchaseHistoryFragment);
		home.onBackPressed();
		settle(1000);
		assertTrue(body(home) instanceof PurchasePlanFragment);
		home.onBackPressed();
		assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	/** A history row tapped when nobody is signed in any more returns, and the history stays. */
	@Test
	public void historyRowTappedWithNobodySignedInReturns() throws Exception {
		AppCompatActivity home = home();
		menu(home, 1);
		// Clearing the sign-in prefs after the list has loaded means the tap finds no user; the
		// history fragment must stay in place.
		home.getSharedPreferences("connect_stand_in", 0).edit().clear().commit();
		ListView list = home.findViewById(R.id.listView_history);
		list.performItemClick(null, 0, 0);
		settle(1000);
		assertTrue(body(home) instanceof PurchaseHistoryFragment);
	}

	/** History date rules: no future date, at most 90 days back, and the local range query, newest first. */
	@Test
	public void historyDatePickersLimitTheRangeAndQueryIt() throws Exception {
		AppCompatActivity home = home();
		menu(home, 1);
		ListView list = home.findViewById(R.id.listView_history);
		int before = list.getCount();

		// Opening the from picker adds a DatePickerFragment under the tag datePicker. Its
		// onDateSet is then called directly through pick, without touching a dialog.
		home.findViewById(R.id.date_from_content).performClick();
		settle(300);
		PurchaseHistoryFragment.DatePickerFragment from = (PurchaseHistoryFragment.DatePickerFragment)
				home.getSupportFragmentManager().findFragmentByTag("datePicker");
		// Tomorrow is refused with a toast and 91 days back with a dialog, and neither changes the
		// row count.
		pick(from, 1);
		assertEquals("Invalid Date", ShadowToast.getTextOfLatestToast());
		pick(from, -91);
		assertEquals("Invalid Date!", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
		assertEquals(before, list.getCount());

		// the stand-in's purchases are 3, 20 and 60 days old
		pick(from, -90);
		// From 90 days back all three purchases fall in range. From 30 days back only the 3- and
		// 20-day-old ones remain, newest first, so row 0 is the 3-day purchase to 9791234567.
		assertEquals(3, list.getCount());
		pick(from, -30);
		assertEquals(2, list.getCount());
		assertEquals("9791234567", number(list, 0));
		// The picker built with false sets the end of the range here. With a range of -30 to -10
		// days, only the 20-day-old purchase, to 9751234567, remains.
		pick(new PurchaseHistoryFragment.DatePickerFragment(false), -10);
		assertEquals(1, list.getCount());
		assertEquals("9751234567", number(list, 0));
	}

	/** The history "to" picker, open while the screen is recreated (rotation), comes back and still sets the "to" date. */
	@Test
	public void historyDatePickerSurvivesRecreationAndSetsItsOwnDate() throws Exception {
		// A second HomeActivity is built from the first one's intent inside an ActivityController
		// so that recreate() is available; the first home screen is not used again.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home().getIntent()).setup();
		settle(1000);
		menu(controller.get(), 1);
		controller.get().findViewById(R.id.date_to_content).performClick();
		settle(300);
		// recreate() tears down and rebuilds the activity while the to picker is open. The picker
		// is then found again by its tag and must still write to the to field, leaving from
		// unchanged.
		controller.recreate();
		settle(1000);
		AppCompatActivity home = controller.get();
		TextView from = home.findViewById(R.id.textView_date_range_from);
		String fromText = from.getText().toString();
		pick((PurchaseHistoryFragment.DatePickerFragment) home.getSupportFragmentManager().findFragmentByTag("datePicker"), -10);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -10);
		// The expected text is formatted with DateFormat.getDateInstance(), so the field must use
		// that default-locale format for the assert to hold.
		assertEquals(DateFormat.getDateInstance().format(c.getTime()), ((TextView) home.findViewById(R.id.textView_date_range_to)).getText().toString());
		assertEquals(fromText, from.getText().toString());
	}

	/**
	 * Sets a date the given number of days from today. Calendar.MONTH is zero-based, the same base
	 * onDateSet takes, so the fields pass through unconverted. The view argument is null.
	 */
	private static void pick(PurchaseHistoryFragment.DatePickerFragment picker, int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		picker.onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Builds a fresh row view through the adapter and reads its number field.
	 */
	private static String number(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.textView_no)).getText().toString();
	}

	/** Each language choice is stored, restarts from the splash and shows that language's terms. */
	@Test
	public void languageChoiceRestartsInItAndTermsFollowIt() throws Exception {
		AppCompatActivity home = home();
		// In each pass a language is picked in the dialog, stored under lang, and a restart from
		// the splash is expected. A new HomeActivity is then built by hand, because the started
		// splash is not run.
		for (String lang : new String[] {"en", "my"}) {
			menu(home, 3);
			home.findViewById(R.id.et_registered_number).performClick();
			ShadowDialog.getLatestDialog().findViewById(lang.equals("en") ? R.id.checkbox_english : R.id.checkbox_myanmar).performClick();
			assertEquals(lang, pref("lang"));
			assertEquals(FPSplashActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
			// The new home screen has no intent, so the locale assert shows that the stored lang
			// alone sets its configuration.
			home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			settle(1000);
			assertEquals(lang, home.getResources().getConfiguration().locale.getLanguage());
			menu(home, 5);
			String url = shadowOf((WebView) home.findViewById(R.id.webView_terms)).getLastLoadedUrl();
			// English loads /pages/terms and Myanmar loads /pages/terms_mm from the server.
			assertEquals(server.url() + (lang.equals("en") ? "/pages/terms" : "/pages/terms_mm"), url);
			home.onBackPressed();
			settle(1000);
			assertTrue(body(home) instanceof PurchasePlanFragment);
		}
		// After the loop the language screen is opened once more to check that back from it also
		// returns to the builder.
		menu(home, 3);
		home.onBackPressed();
		settle(1000);
		assertTrue(body(home) instanceof PurchasePlanFragment);
	}

	/** Sharing the app: the system chooser with the share text. */
	@Test
	public void shareOpensTheChooserWithTheStoreLink() throws Exception {
		AppCompatActivity home = home();
		menu(home, 4);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent in EXTRA_INTENT. Only the store link at the end, with
		// its leading space, is checked; the wording before it is not.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" https://play.google.com/store/apps/details?id=mm.com.telenor.flexiplan"));
	}

	/** Logout: number and login flag cleared, signed out, back to the splash. */
	@Test
	public void logoutSignsOutAndReturnsToTheSplash() throws Exception {
		AppCompatActivity home = home();
		menu(home, 6);
		// Logout writes an empty string rather than removing the key, so pref returns "" and not
		// null.
		assertEquals("", pref("flexiplan_registered_number"));
		// The default of true would make this assert fail if the key were removed, so it proves
		// that false was written.
		assertFalse(home.getSharedPreferences("connect", 0).getBoolean("login", true));
		assertEquals(null, ConnectSdk.getIdToken());
		assertEquals(FPSplashActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** The signed-out home screen is closed, so back from the splash does not lead into it. */
	@Test
	public void logoutClosesTheHomeScreen() throws Exception {
		AppCompatActivity home = home();
		menu(home, 6);
		assertTrue(home.isFinishing());
	}

	/** Balance check by USSD: CALL_PHONE asked (after the rationale when due), refused or granted; *124*1# dialled with # as %23. */
	@Test
	public void ussdBalanceAsksForCallPermissionThenDials() throws Exception {
		AppCompatActivity home = home();
		menu(home, 2);
		// The first tap only requests CALL_PHONE. The test then passes 607 literally, and the
		// later request assert checks that the request carries that code.
		assertEquals(HomeActivity.CALL_PHONE_PERMISSION_REQ_CODE, shadowOf(home).getLastRequestedPermission().requestCode);
		// -1 is PackageManager.PERMISSION_DENIED, which gives the denial toast and no call.
		home.onRequestPermissionsResult(607, new String[] {Manifest.permission.CALL_PHONE}, new int[] {-1});
		assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());

		// With the rationale flag set, the next tap shows the consent dialog first, and only its
		// confirm button requests the permission again.
		shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
		menu(home, 2);
		SweetAlertDialog rationale = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Consent required", rationale.getTitleText());
		rationale.findViewById(R.id.confirm_button).performClick();
		assertEquals(607, shadowOf(home).getLastRequestedPermission().requestCode);

		// The permission is granted in the shadow application as well as in the result array (0,
		// PERMISSION_GRANTED), so a runtime permission check also sees it granted.
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		home.onRequestPermissionsResult(607, new String[] {Manifest.permission.CALL_PHONE}, new int[] {0});
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:*124*1%23", call.getDataString());
	}

	/** The splash forwards link_type and plan_id; history or that plan's details open once; unknown plans stay on the builder. */
	@Test
	public void deepLinksOpenHistoryOrThePlanOnce() throws Exception {
		// bundleselect with plan_id 6 opens the details of plan 6 under the tag bundleselect; menu
		// group 0 then goes back to the builder.
		AppCompatActivity home = home("link_type", "bundleselect", "plan_id", "6");
		assertEquals("6", body(home).getArguments().getString("tml_flexiplan_bundle_id"));
		assertEquals("bundleselect", body(home).getTag());
		menu(home, 0);
		assertTrue(body(home) instanceof PurchasePlanFragment);

		// Each home() call signs in and launches afresh. bundlehistory opens the history tag,
		// bundlegift with a plan opens that plan's details, and bundlepurchase ends on the builder
		// with or without a plan_id.
		assertEquals("history", body(home("link_type", "bundlehistory")).getTag());
		home = home("link_type", "bundlegift", "plan_id", "18");
		assertTrue(body(home) instanceof PurchasePlanDetailsFragment);
		assertEquals("18", body(home).getArguments().getString("tml_flexiplan_bundle_id"));
		assertTrue(body(home("link_type", "bundlepurchase", "plan_id", "25")) instanceof PurchasePlanFragment);
		assertTrue(body(home("link_type", "bundlepurchase")) instanceof PurchasePlanFragment);
	}
}
