/*
 * Drives AppstartActivity's verification screens directly: each test builds the activity, advances
 * the app's clock with settle, then clicks views and reads fields, preferences and fragments. One
 * test takes a valid number through the terms dialog, the PIN request and the greeting; one checks
 * that recreation leaves a single verification fragment; one checks the error each refused number
 * gets.
 */
package com.telvivik.telenor.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.bridavio.myplan.fragment.DialogTrems;
import com.bridavio.myplan.fragment.FragmentGreetings;
import com.bridavio.myplan.fragment.PurchaseVerificationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import mm.com.telenor.flexiplan.R;

/** Phone-number verification from AppstartActivity to the greeting. */
public class NumberVerificationTest extends BackendTest {
	private AppstartActivity start() throws Exception {
		AppstartActivity a = Robolectric.buildActivity(AppstartActivity.class).setup().get();
		// Half a second of app time lets the screen's first posted work run before the test
		// touches it.
		settle(500);
		return a;
	}

	@Test
	public void verifiedNumberIsStoredAndGreeted() throws Exception {
		AppstartActivity a = start();
		EditText number = a.findViewById(R.id.edit_my_number);
		assertEquals("017", number.getText().toString());
		TextView terms = a.findViewById(R.id.textView_verify_tearms);
		((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
		settle(300);
		DialogTrems dialog = (DialogTrems) a.getSupportFragmentManager().findFragmentByTag("dialog");
		WebView page = dialog.getView().findViewById(R.id.webView_dialog_terms);
		assertEquals("file:///android_asset/terms.html", shadowOf(page).getLastLoadedUrl());
		dialog.dismiss();

		number.setText("01712345678");
		a.findViewById(R.id.button_get_pin).performClick();
		// Confirms the number in the latest dialog; the settle after it lets the PIN request
		// finish.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
		settle(300);
		assertEquals("A PIN has been sent to \n01712345678", ((TextView) a.findViewById(R.id.textView_pin_instractioon)).getText().toString());
		// The PIN is typed into the view found by the same id as the number field.
		EditText pin = a.findViewById(R.id.edit_my_number);
		pin.setText("123");
		// Three digits leave Done disabled; four digits enable it.
		assertFalse(a.findViewById(R.id.button_done).isEnabled());
		pin.setText("1234");
		a.findViewById(R.id.button_done).performClick();
		settle(300);
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.body) instanceof FragmentGreetings);
		SharedPreferences prefs = a.getSharedPreferences("flexiplan", 0);
		// All three keys must hold the verified number.
		for (String key : new String[] {"flexiplan_number", "flexiplan_registered_number", "own_number"}) {
			assertEquals("01712345678", prefs.getString(key, null));
		}
		assertTrue(prefs.getBoolean("verify", false));
		a.findViewById(R.id.button_greetings_continue).performClick();
		// Only the started intent is checked; HomeActivity itself is not built.
		assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recreatedScreenHoldsOneVerificationScreen() throws Exception {
		ActivityController<AppstartActivity> controller = Robolectric.buildActivity(AppstartActivity.class).setup();
		// Recreation runs the activity's setup again, so a duplicate fragment would show up in the
		// count below.
		controller.recreate();
		settle(500);
		int screens = 0;
		for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
			screens += f instanceof PurchaseVerificationFragment ? 1 : 0;
		}
		assertEquals(1, screens);
	}

	@Test
	public void refusedNumbersShowTheirErrorInOrder() throws Exception {
		AppstartActivity a = start();
		EditText number = a.findViewById(R.id.edit_my_number);
		// Checked in order: empty, too short, and a number the screen refuses with its own
		// message.
		String[][] cases = {{"", "Enter the number"}, {"017", "Invalid number"}, {"09751234567", "Enter your GP number"}};
		for (String[] c : cases) {
			number.setText(c[0]);
			a.findViewById(R.id.button_get_pin).performClick();
			assertEquals(c[1], number.getError().toString());
		}
		// No confirmation dialog appears for any refused number.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
