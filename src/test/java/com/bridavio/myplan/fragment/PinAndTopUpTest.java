/*
 * Runs the gift PIN, recharge and voucher top-up screens under Robolectric inside HomeActivity.
 * open() signs the number in, redirects System.out into a buffer and puts a fragment in the body
 * container. pins() then reads the PINs the backend prints from that buffer. BackendServer.billing
 * decides whether a charge succeeds. Some tests bypass the network by calling a screen's task
 * onPostExecute with a hand-built reply. restoreOut undoes the stdout redirect after each test.
 */
package com.bridavio.myplan.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bridavio.myplan.utils.PreferenceUtils;
import com.telenorapps.api.ResponseHandle;
import com.telvivik.telenor.mm.BackendTest;
import com.telvivik.telenor.mm.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import mm.com.telenor.flexiplan.R;

/** The gift PIN screen, the recharge page, the voucher top-up and the purchase again. */
public class PinAndTopUpTest extends BackendTest {
	/**
	 * Eighteen digits. The voucher test shows that a five-digit code is rejected on the field.
	 */
	private static final String VOUCHER = "123456789012345678";
	/**
	 * The console stream, kept so that restoreOut can put it back after open() replaces
	 * System.out.
	 */
	private final PrintStream console = System.out;
	/**
	 * Collects everything printed from open() onward. pins() rescans it on each call.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private HomeActivity home;

	/**
	 * Runs after every test, including failing ones, so later tests print to the console again.
	 */
	@After
	public void restoreOut() {
		System.setOut(console);
	}

	/** Signs in 09751234567 as the splash saves it and shows the fragment in the body. */
	private <F extends Fragment> F open(F fragment, String tag) throws Exception {
		// Autoflush is on, so each printed PIN line reaches the buffer at once and a polling
		// pins() sees it without delay.
		System.setOut(new PrintStream(printed, true));
		// The username carries the 95 prefix and its token. The registered number saved next is
		// the same number without that prefix.
		RuntimeEnvironment.getApplication().getSharedPreferences("connect_stand_in", 0).edit()
				.putString("username", "959751234567").putString("access_token", "tok").commit();
		PreferenceUtils.saveStringPref(RuntimeEnvironment.getApplication(), "flexiplan", "flexiplan_registered_number", "9751234567");
		PreferenceUtils.saveStringPref(RuntimeEnvironment.getApplication(), "flexiplan", "gift_allowed", "yes");
		// setup() takes the activity through create, start and resume, so the body container
		// exists before the fragment is placed in it.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// commitNow applies the replace synchronously, so the fragment's views are on screen when
		// open returns.
		home.getSupportFragmentManager().beginTransaction().replace(R.id.body, fragment, tag).commitNow();
		return fragment;
	}

	/**
	 * Arguments carrying only the plan id, under the key the plan screens read.
	 */
	private static Bundle plan(String id) {
		Bundle args = new Bundle();
		args.putString("tml_flexiplan_bundle_id", id);
		return args;
	}

	/** Plan 6's details, gifted to 09791234567, up to the PIN screen. */
	private void giftToPinScreen() throws Exception {
		open(PurchasePlanDetailsFragment.newInstance(plan("6")), "details");
		tap(R.id.checkBox_gift);
		type(R.id.editText_gift_no, "09791234567");
		tap(R.id.button_buy);
		// The PIN screen only appears after a round trip to the backend, so this polls rather than
		// asserting at once.
		until(() -> body() instanceof PurchaseGiftVerification);
	}

	/** The PINs the stand-in printed for the buyer, in order. */
	private List<String> pins() {
		List<String> pins = new ArrayList<>();
		// Each match is one printed line for the buyer, and the group keeps only the four digits.
		// Lines for 1234 and then 5678 give [1234, 5678].
		for (Matcher m = Pattern.compile("PIN for 9751234567: (\\d{4})").matcher(printed.toString()); m.find(); ) {
			pins.add(m.group(1));
		}
		return pins;
	}

	private String lastPin() {
		// The list is in print order, so the last element is the newest PIN. Each call to pins()
		// rescans the whole buffer.
		return pins().get(pins().size() - 1);
	}

	private void tap(int id) throws Exception {
		home.findViewById(id).performClick();
		// Gives the work queued by the click half a second to run before the next check.
		settle(500);
	}

	/**
	 * setText still fires the field's text watchers, which is how the buy button turns enabled
	 * once a PIN is typed.
	 */
	private void type(int id, String text) {
		((EditText) home.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	private Fragment body() {
		// The fragment now in the body container, meaning the screen the flow has reached.
		return home.getSupportFragmentManager().findFragmentById(R.id.body);
	}

	/** Waits for the alert with that title and presses its button. */
	private void press(String title, int button) throws Exception {
		// An alert with a different title keeps this waiting, so the assertion that follows only
		// confirms the match.
		until(() -> dialog() != null && dialogText(R.id.title_text).equals(title));
		assertEquals(title, dialogText(R.id.title_text));
		dialog().findViewById(button).performClick();
		settle(500);
	}

	@Test
	public void issuedPinBuysTheGiftThroughTheRechargePage() throws Exception {
		giftToPinScreen();
		// Buy starts disabled on the PIN screen and is enabled only after a PIN has been entered.
		assertFalse(home.findViewById(R.id.button_buy).isEnabled());
		type(R.id.edit_my_number, lastPin());
		assertTrue(home.findViewById(R.id.button_buy).isEnabled());
		tap(R.id.button_buy);
		// Billing has not been switched to pay yet, so the gift purchase ends in Insufficient
		// Balance. Confirming that alert opens the recharge page.
		press("Insufficient Balance!", R.id.confirm_button);
		assertTrue(body() instanceof PlanBuyFragment);
		// The buyer is passed without a leading 0, and the recipient keeps it as it was typed. The
		// page URL carries both without the 0.
		assertEquals("9751234567", body().getArguments().getString("my_number"));
		assertEquals("09791234567", body().getArguments().getString("purchase_number"));
		String page = shadowOf((WebView) home.findViewById(R.id.webView_buy)).getLastLoadedUrl();
		// The loaded URL doubles as the failure message, so a mismatch shows what was actually
		// loaded.
		assertTrue(page, page.startsWith(server.url() + "/pages/recharge?mobile=9751234567&purchase_number=9791234567"));

		// The first retry from the recharge page still fails. Once billing answers true, the next
		// retry completes the gift.
		tap(R.id.button_api);
		press("Insufficient Balance!", R.id.confirm_button);
		BackendServer.billing = () -> true;
		tap(R.id.button_api);
		until(() -> body() instanceof SuccessFragment);
		assertEquals(home.getString(R.string.purchase_success_message_gifted), body().getArguments().getString("success_txt"));
	}

	@Test
	public void wrongPinSendsANewOneAndResendWorksThreeTimes() throws Exception {
		giftToPinScreen();
		// Picks a PIN that cannot match the issued one: 0000, or 1111 when the issued PIN is 0000.
		type(R.id.edit_my_number, lastPin().equals("0000") ? "1111" : "0000");
		tap(R.id.button_buy);
		// A wrong PIN makes the backend issue and print a second PIN. The screen also clears the
		// field and disables buy again.
		until(() -> pins().size() == 2);
		settle(500);
		assertEquals("Wrong PIN, a new PIN has been sent", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.edit_my_number));
		assertFalse(home.findViewById(R.id.button_buy).isEnabled());
		// Three resends take the count from 2 to 5. The loop variable is copied into expected
		// because a lambda can only capture an effectively final local.
		for (int i = 3; i <= 5; i++) {
			tap(R.id.textView_resend);
			int expected = i;
			until(() -> pins().size() == expected);
		}
		// A fourth resend is refused with a toast and no new PIN is printed, so the count stays at
		// 5.
		tap(R.id.textView_resend);
		assertEquals("You tried your maximum limit of Resend PIN. Please reopen the App.", ShadowToast.getTextOfLatestToast());
		assertEquals(5, pins().size());

		BackendServer.billing = () -> true;
		// Even after the resend limit is reached, the newest PIN still completes the gift once
		// billing pays.
		type(R.id.edit_my_number, lastPin());
		tap(R.id.button_buy);
		until(() -> body() instanceof SuccessFragment);
		assertEquals(home.getString(R.string.purchase_success_message_gifted), body().getArguments().getString("success_txt"));
	}

	@Test
	public void pinScreenShowsTheUpdateDialogAndOtherMessages() throws Exception {
		Bundle args = plan("6");
		args.putString("gift_number", "09791234567");
		args.putString("token", "unknown");
		// Opens the PIN screen directly with a token the backend does not know, skipping the
		// details screen.
		open(PurchaseGiftVerification.newInstance(args), "back");
		// With versionCode 2 the PIN submission is answered with the update alert. After it is
		// raised to 3, the same submission passes that check and meets the token error.
		shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).versionCode = 2;
		type(R.id.edit_my_number, "1234");
		tap(R.id.button_buy);
		press("Update FlexiPlan App!", R.id.cancel_button);
		shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).versionCode = 3;
		type(R.id.edit_my_number, "1234");
		tap(R.id.button_buy);
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unknown or used token, please buy again", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void voucherTopUpFromTheInsufficientBalanceDialog() throws Exception {
		open(PurchasePlanDetailsFragment.newInstance(plan("1")), "details");
		// The alert is confirmed without checking its title. With billing unpaid, confirming leads
		// to the voucher top-up screen.
		tap(R.id.button_buy);
		until(() -> dialog() != null);
		dialog().findViewById(R.id.confirm_button).performClick();
		settle(500);
		assertTrue(body() instanceof UnsuccessfullFragment);
		// The top-up screen shows the registered number with a leading 0.
		assertEquals("09751234567", text(R.id.et_registered_number));
		type(R.id.et_voucher_code, "12345");
		tap(R.id.btn_submit);
		assertNotNull(((EditText) home.findViewById(R.id.et_voucher_code)).getError());
		type(R.id.et_voucher_code, VOUCHER);
		tap(R.id.btn_submit);
		// The full-length code does reach the backend, which fails the charge while billing is
		// unpaid.
		until(() -> dialog() != null && dialogText(R.id.title_text).equals("Top Up Failed"));
		assertEquals("The voucher could not be charged", dialogText(R.id.content_text));
		dialog().findViewById(R.id.confirm_button).performClick();
		// Back from the top-up screen lands on the plan builder, not on the details screen.
		home.onBackPressed();
		settle(500);
		assertTrue(body() instanceof PurchasePlanFragment);
	}

	@Test
	public void paidTopUpBuysAgainUntilPaid() throws Exception {
		open(UnsuccessfullFragment.newInstance(plan("6")), "unsuccessful");
		// The voucher charge is paid, then billing is switched off before Success! is confirmed.
		// The purchase made after the top-up therefore fails and returns to the top-up screen.
		BackendServer.billing = () -> true;
		type(R.id.et_voucher_code, VOUCHER);
		tap(R.id.btn_submit);
		until(() -> dialog() != null);
		BackendServer.billing = () -> false;
		press("Success!", R.id.confirm_button);
		press("Insufficient Balance!", R.id.confirm_button);
		assertTrue(body() instanceof UnsuccessfullFragment);

		// With billing paying for both the charge and the purchase, the flow ends on the spin
		// offer screen with the plain, non-gift success text.
		BackendServer.billing = () -> true;
		type(R.id.et_voucher_code, VOUCHER);
		tap(R.id.btn_submit);
		press("Success!", R.id.confirm_button);
		until(() -> body() instanceof SpinOfferFragment);
		assertEquals(home.getString(R.string.purchase_success_message), body().getArguments().getString("success_txt"));
	}

	/** Hands the top-up screen's purchase task an answer the stand-in does not give. */
	private void answer(UnsuccessfullFragment f, String result) throws Exception {
		// errorCode 200 with the given result wrapped as {"result": ...}, the shape the purchase
		// reply is read in.
		ResponseHandle.Response response = new ResponseHandle.Response();
		response.errorCode = 200;
		response.decription = "{\"result\":" + result + "}";
		// Only onPostExecute runs, on the test thread. The task is never executed, so no request
		// goes out.
		f.new GetPurchaseFromServer("en", "9751234567", "3000", "", "", "60", "4096", "10", "7", "Onnet", "3", "6", "tok", "").onPostExecute(response);
		settle(300);
	}

	@Test
	public void purchaseAgainAnswersTheStandInDoesNotGive() throws Exception {
		UnsuccessfullFragment f = open(UnsuccessfullFragment.newInstance(plan("6")), "unsuccessful");
		// A 200 status whose remark says the access token expired must not store purchase_flag
		// "1".
		answer(f, "{\"payment_status\":\"200\",\"payment_remark\":\"access_token_expired\"}");
		assertNotEquals("1", PreferenceUtils.getStringPref(home, "flexiplan", "purchase_flag", ""));
		// A 408 shows the reply's message as a toast.
		answer(f, "{\"payment_status\":\"408\",\"message\":\"Update the app\"}");
		assertEquals("Update the app", ShadowToast.getTextOfLatestToast());

		// A 407 with a recharge URL raises Insufficient Balance. Confirming opens the recharge
		// page at exactly that URL.
		answer(f, "{\"payment_status\":\"407\",\"message\":\"Recharge first\",\"recharge_url\":\"http://r/x\"}");
		press("Insufficient Balance!", R.id.confirm_button);
		assertTrue(body() instanceof PlanBuyFragment);
		assertEquals("http://r/x", shadowOf((WebView) home.findViewById(R.id.webView_buy)).getLastLoadedUrl());
		assertEquals("9751234567", body().getArguments().getString("purchase_number"));
	}

	@Test
	public void unreachableBonusCheckStillShowsTheSuccessScreen() throws Exception {
		UnsuccessfullFragment f = open(UnsuccessfullFragment.newInstance(plan("6")), "unsuccessful");
		ResponseHandle.Response unreachable = new ResponseHandle.Response();
		// errorCode keeps its default of 0 and the body is empty, as when no reply came back. The
		// flow still moves on to SuccessFragment.
		unreachable.decription = "";
		f.new SpinWinGetBonus("en", "9751234567", "6", plan("6")).onPostExecute(unreachable);
		settle(300);
		assertTrue(body() instanceof SuccessFragment);
	}

	@Test
	public void paidTopUpWithNobodySignedInAsksForATokenOnce() throws Exception {
		open(UnsuccessfullFragment.newInstance(plan("6")), "unsuccessful");
		BackendServer.billing = () -> true;
		type(R.id.et_voucher_code, VOUCHER);
		tap(R.id.btn_submit);
		until(() -> dialog() != null);
		// The sign-in state is wiped after the top-up was paid but before Success! is confirmed.
		// The follow-up purchase then has no token, and the screen stays on the top-up form.
		RuntimeEnvironment.getApplication().getSharedPreferences("connect_stand_in", 0).edit().clear().commit();
		press("Success!", R.id.confirm_button);
		assertTrue(body() instanceof UnsuccessfullFragment);
	}
}
