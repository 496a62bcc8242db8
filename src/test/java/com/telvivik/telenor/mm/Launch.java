/*
 * Drives the app as a scripted device: run hands each input line to act, then show calls settle,
 * which advances the main looper and keeps the stack of activity controllers in step with the
 * activities the app starts or finishes, before the top screen is printed and drawn. The stack and
 * requests lists are kept parallel, so the entry at index k of requests is the intent used to
 * return a result when the activity at index k finishes, or null. A pick started outside the app
 * is held in pick until a contact action answers it through the Contacts provider. Reading stops
 * when input runs out or no activity is left.
 */
package com.telvivik.telenor.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * The device's part of a start: runs the backend stand-in on a loopback port, points the app at it,
 * starts the launcher activity under Robolectric and takes the user's actions from standard input,
 * one a line:
 *   tap ID | type ID TEXT | pick ID POSITION | date YEAR MONTH DAY | permit yes|no | back | wait MS
 *   | start CLASS [KEY=VALUE ...] (String extras) | contact NUMBER (answers the open contact pick)
 * After each action it prints the screen (visible views with id, text and error, the top activity's
 * open dialog, the last toast, activities started outside the app) and writes target/screens/NN.png.
 * Run: ./start < actions.txt
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launch {
	/**
	 * Controllers of the app's activities, bottom first; the last one is the top screen that every
	 * action goes to.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Kept the same length as stack: start adds to both and settle removes the same index from
	 * both.
	 */
	private final List<Intent> requests = new ArrayList<>();
	/**
	 * Last URL handled for each web view, so a page is fetched and printed only when its URL
	 * changes.
	 */
	private final Map<WebView, String> pages = new HashMap<>();
	/**
	 * Number of the next screenshot, formatted with at least two digits.
	 */
	private int shot;
	/**
	 * Latest toast text already printed; a later toast with the same text is not printed again.
	 */
	private String lastToast;
	/** The pick started outside the app that waits for its answer. */
	private Intent pick;

	/**
	 * Runs the single test through JUnitCore so the class also works as a program, printing each
	 * failure's trace and exiting with 1 on any failure, 0 otherwise.
	 */
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launch.class);
		for (Failure f : result.getFailures()) System.out.println("! " + f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		BackendServer server = BackendServer.start(0);
		// Set before the first activity is built, so the URL is in place whenever the app reads
		// it.
		System.setProperty("flexiplan.backend", server.url());
		// Registers Contacts under the contacts authority, so queries for picked contact data are
		// answered from its numbers list.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Application app = RuntimeEnvironment.getApplication();
		// The launcher intent is not started for a result, so the first entry of requests is null.
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
		show("start");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// The split keeps at most three parts, so the third holds the rest of the line with its
		// spaces, e.g. "type field a b" gives "type", "field" and "a b".
		for (String line; (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			// A failing action only prints its exception; the screen is still shown and the next
			// line is read.
			try {
				act(line.split(" ", 3));
			} catch (Exception e) {
				System.out.println("! " + e);
			}
			show(line);
			if (stack.isEmpty()) break;
		}
		server.stop();
	}

	private void act(String[] a) throws Exception {
		Activity top = top();
		switch (a[0]) {
			case "tap": {
				View v = find(a[1]);
				CharSequence text = v instanceof TextView ? ((TextView) v).getText() : "";
				// A text with clickable spans is tapped through its first span, as tapping a link
				// in the text would be, instead of through performClick.
				ClickableSpan[] links = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class) : new ClickableSpan[0];
				// A disabled view is reported and not clicked.
				if (!v.isEnabled()) System.out.println("! " + a[1] + " is disabled");
				else if (links.length > 0) links[0].onClick(v);
				else v.performClick();
				break;
			}
			case "type": {
				// as a key does, typing clears an error that the field's own listeners don't set again
				TextView field = (TextView) find(a[1]);
				field.setError(null);
				// "type ID" with no text leaves the field empty.
				field.setText(a.length > 2 ? a[2] : "");
				break;
			}
			case "pick": {
				AdapterView<?> list = (AdapterView<?>) find(a[1]);
				int pos = Integer.parseInt(a[2]);
				// getChildAt counts only the laid-out children, so the position is shifted by the
				// first visible one, e.g. position 7 with 5 first visible is child 2; with no such
				// child the adapter builds a detached view for the click.
				View item = list.getChildAt(pos - list.getFirstVisiblePosition());
				if (item == null) item = list.getAdapter().getView(pos, null, list);
				list.performItemClick(item, pos, list.getAdapter().getItemId(pos));
				break;
			}
			case "date": {
				// Since the line was split in at most three parts, a[1] holds the year and a[2]
				// the month and day; joining and splitting again yields the three numbers.
				String[] d = a[1].concat(" " + a[2]).split(" ");
				// The latest dialog must be a DatePickerDialog; otherwise the cast throws and run
				// prints the exception.
				DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
				// The month is typed from 1 but DatePicker counts from 0, hence the minus one.
				picker.updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
				break;
			}
			case "permit": {
				// Permissions are granted to the application only on "yes"; the activity then gets
				// 0 for every permission on "yes" and -1 on anything else, the platform's granted
				// and denied codes.
				ShadowActivity.PermissionsRequest r = shadowOf(top).getLastRequestedPermission();
				boolean yes = a[1].equals("yes");
				if (yes) shadowOf(top.getApplication()).grantPermissions(r.requestedPermissions);
				int[] results = new int[r.requestedPermissions.length];
				java.util.Arrays.fill(results, yes ? 0 : -1);
				top.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
				break;
			}
			case "back": {
				Dialog d = dialog();
				// An open dialog of the top activity takes the back press before the activity
				// does.
				if (d != null) d.onBackPressed(); else top.onBackPressed();
				break;
			}
			// Only the main looper is advanced here; show still runs settle afterwards.
			case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(a[1]))); break;
			case "start": {
				Intent intent = new Intent(top, Class.forName(a[1]));
				// Each extra is split on '=', the first part being the key and the second the
				// value, all put as strings.
				for (String extra : a.length > 2 ? a[2].split(" ") : new String[0]) intent.putExtra(extra.split("=")[0], extra.split("=")[1]);
				start(intent, null);
				break;
			}
			case "contact": {
				if (pick == null) throw new IllegalStateException("no contact pick is open");
				// A third part is joined back with a space, e.g. "contact 09 123" stores "09 123".
				Contacts.numbers.add(a.length > 2 ? a[1] + " " + a[2] : a[1]);
				// The answer points at the index of the number just added, e.g. the first answer
				// is .../data/0, which Contacts.query reads back.
				shadowOf(top).receiveResult(pick, Activity.RESULT_OK,
						new Intent().setData(Uri.parse("content://" + ContactsContract.AUTHORITY + "/data/" + (Contacts.numbers.size() - 1))));
				// Cleared so that a second contact action without a new pick throws.
				pick = null;
				break;
			}
			default: System.out.println("! unknown action " + a[0]);
		}
	}

	/** Starts an activity of the app, pausing the one below. */
	@SuppressWarnings("unchecked")
	private void start(Intent intent, Intent request) throws Exception {
		// The intent's component must name an activity class that can be loaded here.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// The current top is paused and stopped before the new activity is set up, following the
		// order of a real start.
		if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
		stack.add(Robolectric.buildActivity(cls, intent));
		requests.add(request);
		stack.get(stack.size() - 1).setup();
	}

	/** Lets the looper, the animations and the background tasks run, follows started and finished activities. */
	private void settle() throws Exception {
		// Ends after 8 rounds in a row with no change or after 400 rounds, each advancing the
		// clock by 100 ms, so at most about 40 s of app time per call.
		for (int quiet = 0, i = 0; quiet < 8 && i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			boolean changed = false;
			// At most one started activity is taken per round; any others are picked up in later
			// rounds.
			ShadowActivity.IntentForResult next = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
			if (next != null) {
				changed = true;
				if (next.intent.getComponent() != null
						&& next.intent.getComponent().getPackageName().equals(top().getPackageName())) {
					// Started for a result (request code at least 0), the intent is kept as the
					// request, so the result can later be delivered with it.
					start(next.intent, next.requestCode >= 0 ? next.intent : null);
				} else {
					// Only a start for a result outside the app waits for a contact answer.
					if (next.requestCode >= 0) pick = next.intent;
					System.out.println("> started outside the app: " + next.intent + (next.intent.getData() != null ? " " + next.intent.getData() : "")
							+ (next.intent.getExtras() != null ? " " + next.intent.getExtras() : ""));
				}
			}
			// Walks from the top down, so removing index k leaves the lower indices valid.
			for (int k = stack.size() - 1; k >= 0; k--) {
				Activity act = stack.get(k).get();
				if (!act.isFinishing()) continue;
				changed = true;
				// Decided before the removal, which changes the size.
				boolean wasTop = k == stack.size() - 1;
				stack.remove(k).pause().stop().destroy();
				Intent request = requests.remove(k);
				// Only when the finished activity was on top is the one below restarted and given
				// the result; a finishing activity lower down is destroyed without either.
				if (wasTop && !stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().resume();
					if (request != null) {
						shadowOf(top()).receiveResult(request, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
					}
				}
			}
			// Any change restarts the count of quiet rounds; a quiet round also sleeps 30 ms of
			// real time so background threads can progress.
			quiet = changed ? 0 : quiet + 1;
			Thread.sleep(changed ? 0 : 30);
		}
	}

	private Activity top() {
		// Throws when the stack is empty, which callers avoid by checking it first.
		return stack.get(stack.size() - 1).get();
	}

	/**
	 * Searches the shown dialogs newest first and unwraps context wrappers down to the activity,
	 * returning only a dialog that is still showing and belongs to the top activity.
	 */
	private Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context owner = shown.get(i).getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
			if (shown.get(i).isShowing() && owner == top()) return shown.get(i);
		}
		return null;
	}

	/** A view by its id name, in the top activity's open dialog first, then on the screen. */
	private View find(String name) {
		// The dialog is searched first, so an id present in both resolves to the dialog's view.
		Dialog d = dialog();
		View v = d != null ? find(d.getWindow().getDecorView(), name) : null;
		if (v == null) v = find(top().getWindow().getDecorView(), name);
		if (v == null) throw new IllegalArgumentException("no view " + name + " on the screen");
		return v;
	}

	/**
	 * Depth first in child order, returning the first match; children of a hidden view are visited
	 * too, but isShown is false for them as well, so nothing under it matches.
	 */
	private View find(View v, String name) {
		if (v.isShown() && name.equals(idName(v))) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), name);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Null for views with no id or with an id that has no resource entry, for which the lookup
	 * throws.
	 */
	private static String idName(View v) {
		if (v.getId() == View.NO_ID) return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return null;
		}
	}

	private void show(String action) throws Exception {
		// Settles first, so the printed screen reflects the work the action posted.
		settle();
		if (stack.isEmpty()) {
			System.out.println("==== after: " + action + " | the app is closed ====");
			return;
		}
		System.out.println("==== after: " + action + " | " + top().getClass().getSimpleName() + " ====");
		View root = top().getWindow().getDecorView();
		browse(root);
		dump(root, "");
		Dialog d = dialog();
		if (d != null) {
			String name = d.getClass().getSimpleName();
			// A dialog owned by a DialogFragment is named by the fragment's class, otherwise by
			// the dialog's own class.
			for (Fragment f : top() instanceof FragmentActivity ? ((FragmentActivity) top()).getSupportFragmentManager().getFragments() : new ArrayList<Fragment>()) {
				if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() == d) name = f.getClass().getSimpleName();
			}
			System.out.println("-- dialog " + name + " --");
			browse(d.getWindow().getDecorView());
			dump(d.getWindow().getDecorView(), "");
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) System.out.println("-- toast: " + toast);
		lastToast = toast;
		File out = new File(String.format("target/screens/%02d.png", shot++));
		out.getParentFile().mkdirs();
		// With a dialog open, only the dialog's window is drawn, not the screen beneath it.
		draw(d != null ? d.getWindow().getDecorView() : root, out);
		System.out.println("-- screen " + out.getPath());
		System.out.flush();
	}

	/** The device's browser: fetches a web view's new URL (following redirects) or reads its asset page, tells its client and prints the page text. */
	private void browse(View v) throws Exception {
		if (v instanceof WebView) {
			String url = shadowOf((WebView) v).getLastLoadedUrl();
			String asset = "file:///android_asset/";
			// pages.put returns the URL handled before, so an unchanged URL returns here; a URL
			// neither http nor asset is recorded but never fetched.
			if (url == null || url.equals(pages.put((WebView) v, url)) || !url.startsWith("http") && !url.startsWith(asset)) return;
			String html;
			if (url.startsWith(asset)) {
				html = new String(v.getContext().getAssets().open(url.substring(asset.length())).readAllBytes(), "UTF-8");
			} else {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				html = new String(c.getInputStream().readAllBytes(), "UTF-8");
				// HttpURLConnection follows redirects by default, so after reading, getURL gives
				// the final address, which the client and the print then use.
				url = c.getURL().toString();
			}
			if (shadowOf((WebView) v).getWebViewClient() != null) shadowOf((WebView) v).getWebViewClient().onPageFinished((WebView) v, url);
			// Tags are replaced by spaces and runs of whitespace collapsed to one.
			System.out.println("-- page " + url + ": " + html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) browse(((ViewGroup) v).getChildAt(i));
		}
	}

	private static void draw(View v, File out) throws Exception {
		// A view not yet laid out has no size, and no file is written for it.
		if (v.getWidth() == 0 || v.getHeight() == 0) return;
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
	}

	/**
	 * Prints a shown view only if it has an id name or text, indenting one space per depth;
	 * children of an unprinted view are still visited.
	 */
	private static void dump(View v, String indent) {
		if (!v.isShown()) return;
		String id = idName(v);
		String text = v instanceof TextView ? ((TextView) v).getText().toString().replace("\n", " ")
				: v instanceof WebView && ((WebView) v).getUrl() != null ? ((WebView) v).getUrl() : "";
		if (id != null || !text.isEmpty()) {
			String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "";
			CharSequence error = v instanceof TextView ? ((TextView) v).getError() : null;
			System.out.println(indent + (id != null ? id : "-") + " " + v.getClass().getSimpleName() + state
					+ (v.isEnabled() ? "" : " (disabled)") + (text.isEmpty() ? "" : " \"" + text + "\"")
					+ (error == null ? "" : " error \"" + error + "\""));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + " ");
		}
	}

	/** The phone's contacts app and provider: each number answered with `contact` is Phone.NUMBER of content://com.android.contacts/data/N. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so act can add to it; the index of each number is the last path segment of its
		 * data URI.
		 */
		static final List<String> numbers = new ArrayList<>();

		@Override public boolean onCreate() { return true; }

		/**
		 * Projection, selection and order are ignored; the result is one row whose number is
		 * chosen by the URI's last segment, e.g. .../data/2 gives the third number.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
			c.addRow(new Object[] {numbers.get(Integer.parseInt(uri.getLastPathSegment()))});
			return c;
		}

		/**
		 * Writes and type lookups are not supported and return null or 0.
		 */
		@Override public String getType(Uri uri) { return null; }

		@Override public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
