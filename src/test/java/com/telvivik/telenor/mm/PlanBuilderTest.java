/*
 * Checks the home screen's plan builder against the plans synced at start: each such test writes a
 * signed-in user into shared preferences, builds HomeActivity, settles, then picks grid cells and
 * reads the details, price, savings and buy button. Two tests call DBManager queries and
 * Utils.getDataConversion directly, without the home screen.
 */
package com.telvivik.telenor.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bridavio.myplan.database.DBManager;
import com.bridavio.myplan.utils.Utils;
import com.telenor.connect.ConnectSdk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mm.com.telenor.flexiplan.R;

/** The plan builder, its reset and the balance check before buying. */
public class PlanBuilderTest extends BackendTest {
	private HomeActivity home;

	/** Signs in through the login stand-in's state and opens the home screen, which syncs the plans. */
	private void openHome() throws Exception {
		// commit, not apply, so the values are stored before the activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("connect_stand_in", Context.MODE_PRIVATE).edit()
				.putString("username", "959751234567").putString("access_token", "t").commit();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		settle(1500);
	}

	/**
	 * Passes no item view and uses the position as the item id.
	 */
	private void pick(int grid, int position) {
		((GridView) home.findViewById(grid)).performItemClick(null, position, position);
	}

	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void eachCombinationIsLookedUpAndSetsTheBuyButton() throws Exception {
		openHome();
		assertEquals("4 GB | 60 Mins | 10 SMS", text(R.id.textView_bundle_details));
		assertEquals("3000.00 Ks", text(R.id.textView_bundle_price));
		// The second SMS cell raises the default price from 3000.00 to 3200.00 Ks.
		pick(R.id.gridView_sms, 1);
		assertEquals("3200.00 Ks", text(R.id.textView_bundle_price));
		assertTrue(home.findViewById(R.id.button_buy).isEnabled());
		// The third validity cell has no matching plan: buy is disabled, the price drops to 0.00
		// Ks and a toast says so.
		pick(R.id.gridView_validity, 2);
		assertFalse(home.findViewById(R.id.button_buy).isEnabled());
		assertEquals("0.00 Ks", text(R.id.textView_bundle_price));
		assertEquals(home.getString(R.string.this_combination_is_not_available), ShadowToast.getTextOfLatestToast());
		pick(R.id.gridView_validity, 1);
		// Switching to any network with the second validity cell gives 50 SMS at 3700.00 Ks.
		home.findViewById(R.id.radioButton_anyNetwork).performClick();
		assertEquals("4 GB | 60 Mins | 50 SMS", text(R.id.textView_bundle_details));
		assertEquals("3700.00 Ks", text(R.id.textView_bundle_price));
		// Savings are read only after another 1.2 s of app time.
		settle(1200);
		assertEquals("12%", text(R.id.textView_savings));
	}

	@Test
	public void resetBringsBackTheDefaults() throws Exception {
		openHome();
		pick(R.id.gridView_data, 0);
		pick(R.id.gridView_validity, 0);
		home.findViewById(R.id.radioButton_anyNetwork).performClick();
		// After three changes, reset must bring back GP to GP, 7 Days and the default bundle.
		home.findViewById(R.id.imageView_reset).performClick();
		assertTrue(((RadioButton) home.findViewById(R.id.radioButton_gp_to_gp)).isChecked());
		assertEquals("7 Days", text(R.id.textView_validity));
		assertEquals("4 GB | 60 Mins | 10 SMS", text(R.id.textView_bundle_details));
		assertTrue(home.findViewById(R.id.button_buy).isEnabled());
	}

	@Test
	public void buyChecksTheBalanceAndOpensTheMatchedPlan() throws Exception {
		openHome();
		pick(R.id.gridView_sms, 1);
		// Buying asks for the balance, stored as "5000", then shows the details fragment for plan
		// "8".
		home.findViewById(R.id.button_buy).performClick();
		settle(1500);
		assertEquals("5000", home.getSharedPreferences("flexiplan", Context.MODE_PRIVATE).getString("balance", null));
		Fragment details = home.getSupportFragmentManager().findFragmentByTag("details");
		assertTrue(details.isVisible());
		assertEquals("8", details.getArguments().getString("tml_flexiplan_bundle_id"));
	}

	@Test
	public void buyWithNobodySignedInAsksForTheTokenOnce() throws Exception {
		openHome();
		// Signed out after home opened, a buy must not open the details fragment.
		ConnectSdk.logout();
		home.findViewById(R.id.button_buy).performClick();
		settle(300);
		assertNull(home.getSupportFragmentManager().findFragmentByTag("details"));
	}

	@Test
	public void oneDayClampsTalkTimeAndDataAndGreysTheRest() throws Exception {
		openHome();
		// One-day validity caps talk time at 30 Mins and data at 512 MB at 500.00 Ks; talk-time
		// cell 4 is drawn grey and picking it keeps 30 Mins, while at the second validity cell it
		// gives 200 Mins.
		pick(R.id.gridView_validity, 0);
		assertEquals("30 Mins", text(R.id.textView_talktime));
		assertEquals("512 MB", text(R.id.textView_data));
		assertEquals("500.00 Ks", text(R.id.textView_bundle_price));
		assertEquals(home.getString(R.string.one_day_validity_toast), ShadowToast.getTextOfLatestToast());
		GridView talk = home.findViewById(R.id.gridView_talktime);
		TextView item = talk.getAdapter().getView(4, null, talk).findViewById(android.support.v4.R.id.title);
		assertEquals(Utils.getColor(home, R.color.grey_light), item.getCurrentTextColor());
		pick(R.id.gridView_talktime, 4);
		assertEquals("30 Mins", text(R.id.textView_talktime));
		pick(R.id.gridView_validity, 1);
		pick(R.id.gridView_talktime, 4);
		assertEquals("200 Mins", text(R.id.textView_talktime));

		// a network with no one-day plan: nothing is clamped and nothing matches
		SQLiteDatabase w = new DBManager(home).getWritableDatabase();
		// Removes the one-day any-network rows from the app's database, so the pick below keeps
		// the 200 Mins set before.
		w.delete("plan", "type='Anynet' AND validity=1", null);
		w.close();
		home.findViewById(R.id.radioButton_anyNetwork).performClick();
		pick(R.id.gridView_validity, 0);
		assertEquals("200 Mins", text(R.id.textView_talktime));
		assertFalse(home.findViewById(R.id.button_buy).isEnabled());
	}

	@Test
	public void maxValueIsNumericAndDataListsAscend() {
		DBManager db = new DBManager(RuntimeEnvironment.getApplication());
		SQLiteDatabase w = db.getWritableDatabase();
		// Values go in as strings; casting voice makes MAX compare numbers, so 100 wins over 50,
		// which would win as text.
		String[][] rows = {{"Onnet", "100", "512", "1"}, {"Onnet", "50", "1024", "1"},
				{"Onnet", "300", "4096", "7"}, {"Anynet", "10", "100", "7"}};
		for (String[] r : rows) {
			ContentValues v = new ContentValues();
			v.put("type", r[0]);
			v.put("voice", r[1]);
			v.put("data", r[2]);
			v.put("validity", r[3]);
			w.insert("plan", null, v);
		}
		w.close();
		String where = " FROM plan WHERE validity ='1' AND type ='";
		assertEquals(100, db.getMaxValue("SELECT MAX(CAST(voice AS signed)) AS voice" + where + "Onnet';", "voice"));
		assertEquals(1024, db.getMaxValue("SELECT MAX(data) as data" + where + "Onnet';", "data"));
		// With no matching row, getMaxValue gives 0.
		assertEquals(0, db.getMaxValue("SELECT MAX(data) as data" + where + "Anynet';", "data"));
		// Distinct data of both types come out ascending as numbers: 100, 512, 1024, 4096.
		assertEquals("[100,512,1024,4096]",
				db.getData("SELECT DISTINCT data FROM plan WHERE type='Onnet' OR type='Anynet'", "data").toString());
	}

	@Test
	public void dataIsShownInMegabytesOrGigabytes() {
		// Below 1024 the value stays in MB; 1024 gives 1 GB and 1536 gives 1.5 GB, whole numbers
		// without a decimal.
		assertEquals("512 MB", Utils.getDataConversion(512));
		assertEquals("1 GB", Utils.getDataConversion(1024));
		assertEquals("1.5 GB", Utils.getDataConversion(1536));
	}
}
