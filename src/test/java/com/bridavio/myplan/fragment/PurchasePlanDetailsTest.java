/*
 * Runs the plan details screen under Robolectric, for a purchase for oneself and for a gift.
 * signIn writes the sign-in state and opens HomeActivity, which shows the plan builder. details()
 * then replaces the body with the details screen for one plan id. BackendServer.billing decides
 * whether a purchase is paid. reply and answer feed chosen JSON straight into the screen's
 * purchase task, covering answers the backend does not give.
 */
package com.bridavio.myplan.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.bridavio.myplan.database.DBManager;
import com.bridavio.myplan.utils.PreferenceUtils;
import com.telenor.connect.ConnectSdk;
import com.telenorapps.api.ResponseHandle;
import com.telvivik.telenor.mm.BackendTest;
import com.telvivik.telenor.mm.FPSplashActivity;
import com.telvivik.telenor.mm.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import mm.com.telenor.flexiplan.R;

/** The details screen, a purchase for self and a purchase as a gift. */
public class PurchasePlanDetailsTest extends BackendTest {
	/**
	 * Reassigned by every signIn, so each details() call works on a fresh activity.
	 */
	private HomeActivity home;

	/** Signs the number in through the login stand-in's state and opens the home screen (the plan builder). */
	private void signIn() throws Exception {
		// The username with the 95 prefix and a token, so the screens treat 09751234567 as signed
		// in.
		RuntimeEnvironment.getApplication().getSharedPreferences("connect_stand_in", 0).edit()
				.putString("username", "959751234567").putString("access_token", "tok").commit();
		PreferenceUtils.saveStringPref(RuntimeEnvironment.getApplication(), "flexiplan", "gift_allowed", "yes");
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Lets the home screen's start-up work finish before the test touches its views.
		settle(300);
	}

	/** Opens the details of a plan as the balance check does. */
	private PurchasePlanDetailsFragment details(String planId) throws Exception {
		signIn();
		Bundle args = new Bundle();
		args.putString("tml_flexiplan_bundle_id", planId);
		PurchasePlanDetailsFragment f = PurchasePlanDetailsFragment.newInstance(args);
		// commitNow places the fragment synchronously, replacing whatever the body held, so its
		// views exist when details returns.
		home.getSupportFragmentManager().beginTransaction().replace(R.id.body, f, "details").commitNow();
		return f;
	}

	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	private void tap(int id) throws Exception {
		home.findViewById(id).performClick();
		// A longer wait than the PIN tests use, because taps here can start database and network
		// work.
		settle(1000);
	}

	/**
	 * Clicks the item at that position in the selector's inner hlv_data list. The position also
	 * serves as the item id, and no child view is passed.
	 */
	private void pick(int selector, int position) {
		((AdapterView<?>) home.findViewById(selector).findViewById(R.id.hlv_data)).performItemClick(null, position, position);
	}

	private Fragment body() {
		return home.getSupportFragmentManager().findFragmentById(R.id.body);
	}

	private void gift(String number) throws Exception {
		((EditText) home.findViewById(R.id.editText_gift_no)).setText(number);
		tap(R.id.button_buy);
	}

	@Test
	public void detailsFromTheBuilder() throws Exception {
		signIn();
		// Language and offers URL are saved after start-up. The terms dialog later receives this
		// offers_url, so they are read when the details screen opens.
		PreferenceUtils.saveStringPref(home, "flexiplan", "lang", "en");
		PreferenceUtils.saveStringPref(home, "flexiplan", "offers_url", "http://o/en");
		// On the home screen this is the plan builder's buy button, which opens the details for
		// the plan being built.
		tap(R.id.button_buy);
		until(() -> body() instanceof PurchasePlanDetailsFragment);
		assertEquals("09751234567", text(R.id.editText_mobile_no));
		assertEquals(" Buy 100 Talk-Time and Save 15%", text(R.id.checkBox_plan_offer));
		// Ticking the offer adds 800 to the 3000 total (3800). Unticking removes it again.
		tap(R.id.checkBox_plan_offer);
		assertEquals("3800.00 Ks", text(R.id.textView_total_amount));
		tap(R.id.checkBox_plan_offer);
		assertEquals("3000.00 Ks", text(R.id.textView_total_amount));
		// The first validity choice brings the total down to 500.00 Ks, and a later talk-time pick
		// leaves it at 500.00 Ks.
		pick(R.id.valid_expandable_view, 0);
		assertEquals("500.00 Ks", text(R.id.textView_total_amount));
		pick(R.id.talktime_expandable_view, 4);
		assertEquals("500.00 Ks", text(R.id.textView_total_amount));

		// The terms text holds a clickable span. Clicking the first one opens a dialog tagged
		// "dialog" whose url argument is the saved offers_url.
		TextView terms = home.findViewById(R.id.CTextView_terms);
		((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
		settle(300);
		assertEquals("http://o/en", home.getSupportFragmentManager().findFragmentByTag("dialog").getArguments().getString("url"));

		tap(R.id.checkBox_gift);
		// With gift ticked, the contact button asks for a phone number from the contacts picker
		// and waits for the result.
		tap(R.id.contact_button);
		Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, picker.getType());
	}

	@Test
	public void oneDayOnANetworkWithNoOneDayPlanClampsNothing() throws Exception {
		signIn();
		SQLiteDatabase w = new DBManager(home).getWritableDatabase();
		// Deletes every one-day Anynet row, so choosing one day for plan 20 finds no matching
		// plan.
		w.delete("plan", "type='Anynet' AND validity=1", null);
		w.close();
		Bundle args = new Bundle();
		args.putString("tml_flexiplan_bundle_id", "20");
		home.getSupportFragmentManager().beginTransaction().replace(R.id.body, PurchasePlanDetailsFragment.newInstance(args), "details").commitNow();
		pick(R.id.valid_expandable_view, 0);
		// With no match the total drops to 0.00 Ks and buy is disabled. No other plan is chosen in
		// its place.
		assertEquals("0.00 Ks", text(R.id.textView_total_amount));
		assertFalse(home.findViewById(R.id.button_buy).isEnabled());
	}

	@Test
	public void planMissingAfterTheFetchShowsTheBuilder() throws Exception {
		// Plan 99 is not found, so the details screen gives way to the plan builder.
		details("99");
		until(() -> body() instanceof PurchasePlanFragment);
		assertTrue(body() instanceof PurchasePlanFragment);
	}

	@Test
	public void selfPurchaseUnpaidThenPaid() throws Exception {
		// Billing is unpaid by default, so buying ends in the Insufficient Balance alert.
		// Confirming it opens the top-up screen.
		details("6");
		tap(R.id.button_buy);
		until(() -> dialog() != null);
		assertEquals(home.getString(R.string.insufficient_balance), dialogText(R.id.title_text));
		dialog().findViewById(R.id.confirm_button).performClick();
		settle(500);
		assertNull(dialog());
		assertTrue(body() instanceof UnsuccessfullFragment);

		BackendServer.billing = () -> true;
		// details() signs in again on a new activity, so nothing from the unpaid attempt carries
		// over.
		details("6");
		tap(R.id.button_buy);
		// A paid purchase raises no alert and shows a fragment tagged spinandwin.
		until(() -> home.getSupportFragmentManager().findFragmentByTag("spinandwin") != null);
		assertNull(dialog());
		assertNotNull(home.getSupportFragmentManager().findFragmentByTag("spinandwin"));
	}

	@Test
	public void giftPurchaseChecksTheRecipient() throws Exception {
		details("6");
		tap(R.id.checkBox_gift);
		// 09771234567 is refused as Not Prepaid. Confirming clears the alert so the second number
		// can be tried.
		gift("09771234567");
		assertEquals("Not Prepaid", dialogText(R.id.title_text));
		dialog().findViewById(R.id.confirm_button).performClick();
		gift("09791234567");
		until(() -> body() instanceof PurchaseGiftVerification);
		assertTrue(body() instanceof PurchaseGiftVerification);
		// The PIN goes to the buyer's own number, not to the recipient.
		assertEquals("A PIN has been sent to 09751234567", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void giftNumberRules() throws Exception {
		details("6");
		tap(R.id.checkBox_gift);
		EditText field = home.findViewById(R.id.editText_gift_no);
		// Each value is refused on the field: an empty field, the signed-in number itself, one
		// digit short, and two numbers that differ from the accepted 09791234567 in their leading
		// digits.
		for (String number : new String[] {"", "09751234567", "0979123456", "09871234567", "09741234567"}) {
			gift(number);
			assertNotNull(number, field.getError());
			// A refused number leaves buy enabled so the user can correct it and try again.
			assertTrue(home.findViewById(R.id.button_buy).isEnabled());
			// Clears the error so that the next value's assertion checks a fresh one.
			field.setError(null);
		}
		// No refused number got as far as an alert.
		assertNull(dialog());
	}

	/** Hands a purchase answer the stand-in does not give to the details screen's purchase task. */
	private void answer(PurchasePlanDetailsFragment f, String result) throws Exception {
		reply(f, "{\"result\":" + result + "}");
	}

	/** Hands the details screen's purchase task a 200 reply with this body. */
	private void reply(PurchasePlanDetailsFragment f, String body) throws Exception {
		ResponseHandle.Response response = new ResponseHandle.Response();
		response.errorCode = 200;
		response.decription = body;
		// Only onPostExecute runs, with the given body. The task is never executed, so no request
		// goes out.
		f.new GetPurchaseFromServer("en", "", "3000", "", "", "60", "4096", "10", "7", "Onnet", "3", "6", "tok", "").onPostExecute(response);
		settle(300);
	}

	@Test
	public void purchaseAnswers() throws Exception {
		PurchasePlanDetailsFragment f = details("6");
		// a page that is not JSON, e.g. from a proxy, leaves the screen as it is
		reply(f, "<html>Bad Gateway</html>");
		assertNull(dialog());
		assertTrue(body() instanceof PurchasePlanDetailsFragment);
		// A 407 whose recharge_url is the text "null" shows only the message as a toast. A real
		// URL instead raises Insufficient Balance, and confirming passes it on as recharge_url.
		answer(f, "{\"payment_status\":\"407\",\"message\":\"Recharge first\",\"recharge_url\":\"null\"}");
		assertNull(dialog());
		assertEquals("Recharge first", ShadowToast.getTextOfLatestToast());

		answer(f, "{\"payment_status\":\"407\",\"message\":\"Recharge first\",\"recharge_url\":\"http://r\"}");
		assertEquals("Insufficient Balance!", dialogText(R.id.title_text));
		dialog().findViewById(R.id.confirm_button).performClick();
		settle(500);
		assertEquals("http://r", body().getArguments().getString("recharge_url"));

		// A fresh details screen with gift ticked. Confirming a 408 starts an ACTION_VIEW intent.
		f = details("6");
		tap(R.id.checkBox_gift);
		answer(f, "{\"payment_status\":\"408\",\"message\":\"Update\"}");
		dialog().findViewById(R.id.confirm_button).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());

		// A 409 asks for a database update. Confirming returns to the plan builder.
		answer(f, "{\"payment_status\":\"409\"}");
		assertEquals("DB Update Required", dialogText(R.id.content_text));
		dialog().findViewById(R.id.confirm_button).performClick();
		until(() -> body() instanceof PurchasePlanFragment);
		assertTrue(body() instanceof PurchasePlanFragment);

		f = details("6");
		// An expired-token remark: confirming clears the ID token and starts FPSplashActivity.
		answer(f, "{\"payment_status\":\"200\",\"payment_remark\":\"access_token_expired\"}");
		dialog().findViewById(R.id.confirm_button).performClick();
		assertNull(ConnectSdk.getIdToken());
		assertEquals(FPSplashActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickedContactNumberIsNormalised() throws Exception {
		PurchasePlanDetailsFragment f = details("6");
		tap(R.id.checkBox_gift);
		// A contacts provider whose only number is the last part of the asked URI.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(columns);
				// addRow needs exactly one value per column, so this row fits only a query for a
				// single column. The value is the decoded last path segment, meaning the number
				// exactly as picked.
				c.addRow(new Object[] {uri.getLastPathSegment()});
				return c;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String s, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		});
		// The same number written with +95, with 0095, and with dashes must all become
		// 09791234567. The country code turns into a leading 0, and spaces and dashes are dropped.
		for (String picked : new String[] {"+95 9-791 234 567", "0095 9791234567", "09-791-234-567"}) {
			// Uri.encode keeps the plus sign, spaces and dashes intact inside one path segment.
			// Request code 1 with RESULT_OK is passed as the contact pick result.
			f.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/" + Uri.encode(picked))));
			// The picked text labels the failure, so it is clear which spelling was not
			// normalised.
			assertEquals(picked, "09791234567", text(R.id.editText_gift_no));
		}
	}
}
