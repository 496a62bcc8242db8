/*
 * Checks the launch flow. launch() starts FPSplashActivity with the package's launcher intent.
 * launchSignedIn() first writes a 95-prefixed username and a token to connect_stand_in and the
 * login flag to connect. Asserts read the plan table through count(), which runs a raw WHERE
 * clause on DBManager's database, along with the flexiplan prefs, toasts, dialogs and started
 * intents. Several tests launch once unsigned first, so the plan sync has run before the signed-in
 * launch. The last three tests call DBManager.setDB, updateDB and addPlan directly, with JSON
 * written in single quotes, which org.json accepts.
 */
package com.telvivik.telenor.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.bridavio.myplan.database.DBManager;
import com.telenor.connect.ConnectSdk;
import com.telenor.connect.ui.ConnectLoginActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mm.com.telenor.flexiplan.R;

/** The launch: splash, daily plan sync, sign-in and the eligibility answers, against the backend stand-in. */
public class SplashTest extends BackendTest {
	/**
	 * The application context; prefs and the database are opened through it.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	private SharedPreferences prefs(String file) {
		return ctx.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	/** Starts the launcher activity as the host does and lets the fade-ins and the sync run. */
	private Activity launch() throws Exception {
		// The launch intent is taken from the package manager, so the splash starts with the
		// launcher action and category.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Activity splash = Robolectric.buildActivity(FPSplashActivity.class, launch).setup().get();
		settle(3000);
		return splash;
	}

	/** Launches as the given number, signed in earlier. */
	private Activity launchSignedIn(String msisdn, String token) throws Exception {
		// msisdn comes without its leading 0 and is stored with the 95 prefix.
		prefs("connect_stand_in").edit().putString("username", "95" + msisdn).putString("access_token", token).commit();
		prefs("connect").edit().putBoolean("login", true).commit();
		return launch();
	}

	/**
	 * count("1") counts every row. The clause is pasted into the SQL as is, so string values carry
	 * their own quotes. A new DBManager is opened and closed on each call.
	 */
	private int count(String where) {
		DBManager db = new DBManager(ctx);
		Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM plan WHERE " + where, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	/**
	 * Formats now minus the given days in the sync timestamp format. Fractions work: 23.0/24 is 23
	 * hours ago, and 0.01 is 864000 ms, or 14.4 minutes. The cast truncates the millisecond count.
	 */
	private static String daysAgo(double days) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - (long) (days * 86400000)));
	}

	@Test
	public void firstLaunchSyncsThePlansAndOffersSignIn() throws Exception {
		Activity splash = launch();
		// A first launch with no last_sync_time stores the server's full list of 24 plans.
		assertEquals(24, count("1"));
		SharedPreferences fp = prefs("flexiplan");
		assertEquals(server.url() + "/pages/terms", fp.getString("terms_url", null));
		assertEquals(server.url() + "/pages/offers_mm", fp.getString("offers_url_mm", null));
		assertEquals("yes", fp.getString("gift_allowed", null));
		// Nobody is signed in, so the splash stops at its sign-in button.
		assertTrue(splash.findViewById(R.id.sign_in_textView).isShown());
	}

	@Test
	public void signInWithAPrepaidNumberOpensTheFilledPlanBuilder() throws Exception {
		Activity splash = launch();
		splash.findViewById(R.id.sign_in_textView).performClick();
		// The splash starts ConnectLoginActivity for a result. That activity is built from the
		// captured intent, given a number and its button is pressed, and its result code is handed
		// back to the splash by hand.
		Intent login = shadowOf(splash).getNextStartedActivityForResult().intent;
		Activity connect = Robolectric.buildActivity(ConnectLoginActivity.class, login).setup().get();
		((TextView) connect.findViewById(android.R.id.edit)).setText("09751234567");
		connect.findViewById(android.R.id.button1).performClick();
		shadowOf(splash).receiveResult(login, shadowOf(connect).getResultCode(), null);
		settle(1000);
		// On success the splash starts the home screen and finishes itself.
		Intent home = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		Activity homeScreen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		settle(1000);
		// The builder shows a 3000.00 Ks price. The recommended apps and bottom adverts have been
		// stored in prefs with server-based image URLs.
		assertEquals("3000.00 Ks", ((TextView) homeScreen.findViewById(R.id.textView_bundle_price)).getText().toString());
		assertEquals(server.url() + "/img/2e86de.png",
				new JSONArray(prefs("flexiplan").getString("recommended_apps", "[]")).getJSONObject(0).getString("file"));
		assertTrue(prefs("flexiplan").getString("bottom_advertisements", "").contains("*133#"));
	}

	@Test
	public void leavingTheSignInOffersItAgain() throws Exception {
		Activity splash = launch();
		splash.findViewById(R.id.sign_in_textView).performClick();
		Intent login = shadowOf(splash).getNextStartedActivityForResult().intent;
		// A cancelled result brings the sign-in button back.
		shadowOf(splash).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(splash.findViewById(R.id.sign_in_textView).isShown());
	}

	@Test
	public void eligibilityAnswers() throws Exception {
		launch(); // first sync
		// go_ahead opens the home screen
		Activity splash = launchSignedIn("9761234567", "t1");
		assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// not_prepaid: toast, sign-in button back, logged out, and the next launch offers sign-in again
		splash = launchSignedIn("9771234567", "t2");
		assertEquals("The number is not prepaid", ShadowToast.getTextOfLatestToast());
		assertTrue(splash.findViewById(R.id.sign_in_textView).isShown());
		assertNull(ConnectSdk.getIdToken());
		// A fresh launch also offers sign-in, so the logout was kept and not only shown.
		assertTrue(launch().findViewById(R.id.sign_in_textView).isShown());
		// a token the backend does not take: logged out, login flag cleared, the splash restarts
		splash = launchSignedIn("9751234567", "");
		assertNull(ConnectSdk.getIdToken());
		assertFalse(prefs("connect").getBoolean("login", true));
		assertEquals(FPSplashActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// below the oldest version: Update only, which opens the store page
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionCode = 1;
		splash = launchSignedIn("9751234567", "t3");
		// With cancel GONE, update is the only way on.
		View cancel = ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button);
		assertEquals(View.GONE, cancel.getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
		assertEquals("http://play.google.com/store/apps/details?id=mm.com.telenor.flexiplan",
				shadowOf(splash).getNextStartedActivity().getDataString());
		// below the newest version: Update or cancel, and cancel goes on to the home screen
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionCode = 2;
		splash = launchSignedIn("9751234567", "t4");
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void invalidTokenClosesTheSplashAndItsProgress() throws Exception {
		launch(); // first sync
		Activity splash = launchSignedIn("9751234567", "");
		// An empty token finishes the splash, and its latest dialog, the progress, must no longer
		// be showing.
		assertTrue(splash.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void signedInLaunchKeepsTheOwnNumber() throws Exception {
		launch(); // first sync
		launchSignedIn("9751234567", "t1");
		// All three keys get the signed-in number without the prefix or the leading 0.
		for (String key : new String[] {"own_number", "flexiplan_number", "flexiplan_registered_number"}) {
			assertEquals("9751234567", prefs("flexiplan").getString(key, null));
		}
	}

	@Test
	public void signedInLaunchOfflineOffersSignIn() throws Exception {
		// Clearing the active network makes the device look offline, and a signed-in launch then
		// falls back to sign-in.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity splash = launchSignedIn("9751234567", "t1");
		assertTrue(splash.findViewById(R.id.sign_in_textView).isShown());
	}

	@Test
	public void unreadableRepliesLeaveTheSplashUsable() throws Exception {
		// every endpoint answers 200 with a page that is not JSON, as a proxy's error page does
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 in the address above picks a free port, and this single context on / answers
		// every path with the same HTML page.
		page.createContext("/", ex -> {
			byte[] body = "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		page.start();
		// The app's backend address is switched through the flexiplan.backend system property.
		System.setProperty("flexiplan.backend", "http://127.0.0.1:" + page.getAddress().getPort());
		try {
			// the plan list: the sign-in button still comes
			assertTrue(launch().findViewById(R.id.sign_in_textView).isShown());
			// the eligibility reply: no crash, the progress goes away
			launchSignedIn("9751234567", "t1");
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// stop(0) closes the server at once, in finally, so that a failed assert does not
			// leave it running.
			page.stop(0);
		}
	}

	@Test
	public void planSyncRunsOnceADayAndAsksForChangesSinceTheLastSync() throws Exception {
		// A sync 23 hours ago is less than a day old, so launch skips the sync: the stored time is
		// unchanged and the table stays empty.
		String recent = daysAgo(23.0 / 24);
		prefs("flexiplan").edit().putString("last_sync_time", recent).commit();
		launch();
		assertEquals(recent, prefs("flexiplan").getString("last_sync_time", null));
		assertEquals(0, count("1"));
		// a day later: only what changed since 2018-01-01 (plans 11 and 23 are new since then)
		prefs("flexiplan").edit().putString("last_sync_time", "2018-01-01 00:00:00").commit();
		launch();
		assertEquals(2, count("tml_flexiplan_bundle_id IN ('11','23')"));
		assertEquals(2, count("1"));
		// The new time must be later than 14.4 minutes ago. Comparing strings works because the
		// format runs from year to second in fixed widths.
		assertTrue(prefs("flexiplan").getString("last_sync_time", "").compareTo(daysAgo(0.01)) > 0);
	}

	@Test
	public void setDBInsertsUpdatesThenDeletes() throws Exception {
		// A plan template in which String.format fills the id, price and discount.
		String plan = "{'tml_flexiplan_bundle_id':'%s','type':'Onnet','voice':'10','data':'100','sms':'10','validity':'1','price':'%s','discount':'%s'}";
		DBManager db = new DBManager(ctx);
		// One batch: insert 901 and 902, update 903 and 901, delete 902. The asserts show that the
		// update of 901 sets price 250, that a discount of -5 is stored as 5, and that updating
		// the unknown 903 adds no row.
		db.setDB(new JSONObject("{'result':{'insert':[" + String.format(plan, "901", "200", "-5") + "," + String.format(plan, "902", "300", "0")
				+ "],'update':[" + String.format(plan, "903", "400", "1") + "," + String.format(plan, "901", "250", "-5") + "],'delete':[902]}}"));
		assertEquals(1, count("tml_flexiplan_bundle_id='901' AND price='250' AND discount='5'"));
		assertEquals(0, count("tml_flexiplan_bundle_id IN ('902','903')"));
		// insert of a known id replaces its row
		db.setDB(new JSONObject("{'result':{'insert':[" + String.format(plan, "901", "220", "3") + "],'update':[],'delete':[]}}"));
		assertEquals(1, count("tml_flexiplan_bundle_id='901'"));
		// Only one row has price 220, and 901 has a single row, so the 250 row was replaced rather
		// than kept beside the new one.
		assertEquals(1, count("price='220'"));
	}

	@Test
	public void aPlanLackingAFieldFailsItsSyncAndStoresNoneOfItsBatch() throws Exception {
		// The third placeholder either adds the discount field or leaves it out; plan 902 is built
		// without it.
		String plan = "{'tml_flexiplan_bundle_id':'%s','type':'Onnet','voice':'10','data':'100','sms':'10','validity':'1','price':'%s'%s}";
		String lacking = String.format(plan, "902", "300", "");
		DBManager db = new DBManager(ctx);
		db.setDB(new JSONObject("{'result':{'insert':[" + String.format(plan, "901", "200", ",'discount':'0'") + "],'update':[],'delete':[]}}"));
		// batch takes the top key, the insert list and the update list. setDB reads result and
		// updateDB reads plan.
		String batch = "{'%s':{'insert':[%s],'update':[%s],'delete':[]}}", update = String.format(plan, "901", "250", ",'discount':'0'");
		// the callers move last_sync_time on only when no exception comes back
		assertThrows(JSONException.class, () -> db.setDB(new JSONObject(String.format(batch, "result", lacking, ""))));
		// The failing plan comes alone, after a valid update, inside updateDB and inside addPlan.
		assertThrows(JSONException.class, () -> db.setDB(new JSONObject(String.format(batch, "result", "", update + "," + lacking))));
		assertThrows(JSONException.class, () -> db.updateDB(new JSONObject(String.format(batch, "plan", update + "," + lacking, ""))));
		assertThrows(JSONException.class, () -> db.addPlan(new JSONArray("[" + update + "," + lacking + "]")));
		// Only the first insert survives, still at price 200, so none of the failing calls kept
		// its 250 update.
		assertEquals(1, count("1"));
		assertEquals(1, count("tml_flexiplan_bundle_id='901' AND price='200'"));
	}
}
