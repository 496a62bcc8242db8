/*
 * Shows a four-character PIN entry screen for a phone number passed in the fragment arguments and,
 * when Done is pressed, records that number as verified in the "flexiplan" preferences and swaps
 * itself for the greetings screen. onCreateView hides parts of the host activity's layout, wires
 * the PIN field, resend link and Done button, and registers an SMS broadcast receiver with the
 * activity, which onDestroy unregisters. The number field is filled in onCreateView and read later
 * by completeVerification, so that method relies on the view having been created first.
 */
package com.telvivik.telenor.mm;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.bridavio.myplan.fragment.FragmentGreetings;
import com.bridavio.myplan.utils.CTextView;
import com.bridavio.myplan.utils.PreferenceUtils;
import com.bridavio.myplan.utils.ToastUtils;
import com.bridavio.myplan.utils.Utils;

import mm.com.telenor.flexiplan.R;

public class PinVerificationfragment extends Fragment {

	private EditText txtPin;
	private Button btnDone;
	private CTextView txtResend;

	private static final String TAG = "SMSBroadcastReceiver";


	/**
	 * Counts resend taps for the fragment's lifetime; nothing in this class resets it, so the
	 * limit lasts until the fragment is recreated.
	 */
	private int reSendCounter = 0;
	private int verifyPinCounter = 0;
	/**
	 * Saved under the "free" preference key and passed to the greetings screen as its "free"
	 * argument.
	 */
	private String free = "";
	private View rootView;


	private MessageReceiver messageReceiver = new MessageReceiver();
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	/**
	 * Decodes each part of an incoming SMS_RECEIVED broadcast into an SmsMessage array.
	 */
	public class MessageReceiver extends BroadcastReceiver {


		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (SMS_RECEIVED.equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					SmsMessage[] messages;
					// The "pdus" extra holds one raw PDU per message part, so its length sizes the
					// array.
					Object[] pdus = (Object[]) bundle.get("pdus");
					messages = new SmsMessage[pdus.length];
					for (int i = 0; i < messages.length; i++) {

						// From KitKat on, the platform helper parses the whole intent, and index i
						// picks the same part that createFromPdu would build from pdus[i] on older
						// versions.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							messages[i] = Telephony.Sms.Intents.getMessagesFromIntent(intent)[i];

						} else {
							messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						}
					}
				}
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		rootView = inflater.inflate(R.layout.pin_verification_screen, container, false);
		rootView.setBackgroundColor(Color.WHITE);
		// The host layout must contain these three views; hiding them leaves the PIN screen
		// without the bottom content, reset or drawer controls.
		getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
		getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);
		getActivity().findViewById(R.id.imageView_drawer).setVisibility(View.GONE);

		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ARIAL.TTF");
		Typeface tfbold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Telenor-Bold.ttf");

						// Arguments must be set by the caller; if "number" is absent, number stays
						// null and String.format prints the instruction with "null".
						if (getArguments().containsKey("number")) {
							number = getArguments().getString("number");
						}

		final CTextView textView_pin_instractioon = (CTextView) rootView.findViewById(R.id.textView_pin_instractioon);
		textView_pin_instractioon.setText(String.format("A PIN has been sent to \n%s", number));
		textView_pin_instractioon.setVisibility(View.VISIBLE);

		txtPin = (EditText) rootView.findViewById(R.id.edit_my_number);
		txtPin.setTypeface(font);

		btnDone = (Button) rootView.findViewById(R.id.button_done);
		txtResend = (CTextView) rootView.findViewById(R.id.textView_resend);

		// Done starts dimmed and disabled until the watcher below sees exactly four characters.
		btnDone.setAlpha(0.6f);
		btnDone.setEnabled(false);
		btnDone.setTypeface(tfbold);


		if (!Utils.isNetworkAvailable(getActivity())) {
			ToastUtils.showLong(R.string.network_error);
		}

		btnDone.setTextColor(Color.parseColor("#767676"));

		IntentFilter filter = new IntentFilter();
		filter.addAction(SMS_RECEIVED);
		// Registered on the activity rather than the fragment, so onDestroy must unregister it or
		// the receiver outlives this screen.
		getActivity().registerReceiver(messageReceiver, filter);

		txtPin.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Checked after every edit, so the state follows the length: with three characters
				// Done is off at 0.6 alpha, at four it is on at full alpha, and a fifth character
				// turns it off again.
				btnDone.setEnabled(s.length() == 4);
				btnDone.setAlpha(s.length() == 4 ? 1f : 0.6f);
				if (s.toString().length() == 4) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Closes the soft keyboard as soon as the fourth character is entered.
					imm.hideSoftInputFromWindow(txtPin.getApplicationWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					if (verifyPinCounter < 3) {
						if (Utils.isNetworkAvailable(getActivity())) {
							((CTextView) rootView.findViewById(R.id.textView_pin_instractioon)).setText("");
						} else {
							ToastUtils.showLong(R.string.network_error);
						}
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
		});


		txtResend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reSendCounter++;
				// Taps one to three go through; the fourth and every later tap only shows the
				// limit message.
				if (reSendCounter > 3) {
					ToastUtils.showLong("You tried your maximum limit of Resend PIN. Please reopen the App.");
				} else {
					if (Utils.isNetworkAvailable(getActivity())) {
						textView_pin_instractioon.setText("");
					} else {
						ToastUtils.showLong(R.string.network_error);
					}
					// Flashes the link in a pressed color and restores its normal color 300 ms
					// later.
					txtResend.setTextColor(Color.parseColor("#23527c"));
					new Handler().postDelayed(new Runnable() {
						public void run() {
							txtResend.setTextColor(Color.parseColor("#06ACE8"));
						}
					}, 300);
				}
			}
		});

		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Done is enabled only while the field holds four characters, so this runs only
				// after a four-character entry.
				completeVerification();
			}
		});

		return rootView;
	}


	private String number;

	private void completeVerification() {

		// Marks the first run as finished and the number as verified, storing the number under
		// three separate keys.
		PreferenceUtils.saveBoolPref(getActivity().getApplicationContext(), "flexiplan", "PREF_FIRST_TIME", false);
		PreferenceUtils.saveBoolPref(getActivity().getApplicationContext(), "flexiplan", "verify", true);
		PreferenceUtils.saveStringPref(getActivity(), "flexiplan", "own_number",number);
		PreferenceUtils.saveStringPref(getActivity().getApplicationContext(), "flexiplan", "flexiplan_number",number);
		PreferenceUtils.saveStringPref(getActivity().getApplicationContext(), "flexiplan", "flexiplan_registered_number",number);

		Bundle data = new Bundle();
		PreferenceUtils.saveStringPref(getActivity().getApplicationContext(), "flexiplan", "free", free);
		data.putString("free", free);

		// Replaces this fragment inside its own container, found through getId(), sliding the
		// greetings screen in from the right.
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
		FragmentGreetings greeting = new FragmentGreetings();
		greeting.setArguments(data);
		fragmentTransaction.replace(getId(), greeting);
		fragmentTransaction.commit();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling the field after unregistering stops a second unregister attempt; the catch
		// swallows the exception Android throws when the receiver is not registered with this
		// activity.
		if (messageReceiver != null) {
			try {
				getActivity().unregisterReceiver(messageReceiver);
				messageReceiver = null;
			} catch (Exception e) {
			}
		}
	}

}
