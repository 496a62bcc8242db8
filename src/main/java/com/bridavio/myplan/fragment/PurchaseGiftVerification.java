/*
 * Runs the PIN confirmation step of a plan purchase, where the plan may be bought for the user's
 * own number or gifted to another. The entered PIN, the plan, both numbers and any server token go
 * to the purchase endpoint from a background task. The reply's status_code picks the next step:
 * 200 opens the success screen, 407 offers a recharge, 403 resets the PIN entry and keeps the new
 * token, and 408 asks gift senders to update the app. The token field and the activity's shared
 * buy button are the state carried between requests, and onCreateView must run first because it
 * assigns every view field.
 */
package com.bridavio.myplan.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.myplan.database.DBManager;
import com.bridavio.myplan.model.BundleModel;
import com.bridavio.myplan.utils.CTextView;
import com.bridavio.myplan.utils.PreferenceUtils;
import com.bridavio.myplan.utils.ToastUtils;
import com.bridavio.myplan.utils.Utils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.telvivik.telenor.mm.HomeActivity;
import com.telenorapps.api.PBAPIHelper;
import com.telenorapps.api.ResponseHandle;

import java.util.HashMap;

import mm.com.telenor.flexiplan.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads these arguments in onCreateView: the plan id under tml_flexiplan_bundle_id, gift_number
 * and purchase_number, plus optional token and edit.
 */
public class PurchaseGiftVerification extends Fragment {

    private CTextView txtGiftNumber;
    private EditText txtPin;
    private Button btnContinue;
    public boolean isSuccess = false;
    private View rootView;
    private CTextView txtResend;
    /**
     * Counts resend taps for the life of this fragment and is never reset.
     */
    private int reSendCounter = 0;
    private int verifyPinCounter = 0;

    /**
     * Stores the bundle as the fragment's arguments, which the framework keeps when it recreates
     * the fragment.
     */
    public static PurchaseGiftVerification newInstance(Bundle bundle) {
        PurchaseGiftVerification fragment = new PurchaseGiftVerification();
        fragment.setArguments(bundle);
        return fragment;
    }


    private BundleModel bundleModel;
    private DBManager db;
    /**
     * editNumber, from gift_number, is the number sent to the server as purchase_number.
     */
    private String purchaseNumber, editNumber;

    /**
     * Empty means no token, and getPinVerificationParams then leaves the key out; a 403 reply that
     * carries a token replaces it for the next request.
     */
    private String token = "";
    /**
     * Keeps "0" unless the arguments carry an edit value.
     */
    private String edit = "0";
    /**
     * Created with the fragment, registered in onCreateView and unregistered in onDestroy; setting
     * it to null there stops a second unregister attempt.
     */
    private MessageReceiver messageReceiver = new MessageReceiver();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (messageReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so any such failure is swallowed here.
            try {
                getActivity().unregisterReceiver(messageReceiver);
                messageReceiver = null;
            } catch (Exception e) {

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isSuccess = true;


        rootView = inflater.inflate(R.layout.fragment_gift_conframation, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        // These views belong to the host activity, so this screen changes its shared toolbar and
        // bottom bar.
        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_drawer).setVisibility(View.GONE);
        // The back icon is only made invisible, not removed; it still gets the pop-back listener
        // below, and onPause hides it fully.
        getActivity().findViewById(R.id.imageView_back).setVisibility(View.INVISIBLE);
        // The bottom bar holds the activity's buy button, which this screen takes over as CONFIRM.
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.imageView_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // Listens for incoming SMS broadcasts while the fragment exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction(SMS_RECEIVED);
        getActivity().registerReceiver(messageReceiver, filter);
        // getArguments() must not be null here, which newInstance ensures; bundleModel from this
        // lookup is used later by getParams and by every reply branch that builds a bundle.
        String id = getArguments().getString("tml_flexiplan_bundle_id");
        db = new DBManager(getActivity());
        bundleModel = db.getPlan(id);
        editNumber = getArguments().getString("gift_number");
        purchaseNumber = getArguments().getString("purchase_number");
        // token and edit keep their defaults when the keys are absent.
        if (getArguments().containsKey("token")) {
            token = getArguments().getString("token");
        }
        if (getArguments().containsKey("edit")) {
            edit = getArguments().getString("edit");
        }
        // Only warns; the screen is still built, and each action checks the network again.
        if (!Utils.isNetworkAvailable(getActivity())) {
            ToastUtils.showLong(getString(R.string.network_error));
        }


        txtPin = (EditText) rootView.findViewById(R.id.edit_my_number);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ARIAL.TTF");

        txtPin.setTypeface(tf);
        txtPin.setVisibility(View.VISIBLE);

        txtGiftNumber = (CTextView) rootView.findViewById(R.id.textView_my_number_title);
        txtGiftNumber.setVisibility(View.VISIBLE);


        // The button comes from the activity, not this layout, so the text, typeface, state and
        // listener set here replace what the previous screen gave it; only the second setText,
        // CONFIRM, stays visible.
        btnContinue = (Button) getActivity().findViewById(R.id.button_buy);
        btnContinue.setText("CONTINUE");
        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Telenor-Bold.ttf");
        btnContinue.setTypeface(fontBold);
        btnContinue.setText("CONFIRM");
        // CONFIRM starts dimmed and disabled until a four-character PIN is typed.
        btnContinue.setAlpha(0.4f);
        btnContinue.setEnabled(false);


        txtPin.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // This fires only when the length is exactly 4. A fifth character, or deleting
                // back to 4, triggers it again. A full PIN enables CONFIRM.
                if (s.toString().length() == 4) {
                    onHiddenChanged(false);
                    // Hides the keyboard once the PIN is full.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtPin.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Below 3, a full PIN clears the old server message when online or shows a
                    // network toast when not; the PIN itself is sent only when CONFIRM is tapped.
                    if (verifyPinCounter < 3) {
                        if (Utils.isNetworkAvailable(getActivity())) {
                            txtGiftNumber.setText("");
                        } else {
                            ToastUtils.showLong(R.string.network_error);
                        }
                    }
                }
            }
        });
        txtResend = (CTextView) rootView.findViewById(R.id.textView_resend);
        // Stays hidden until a 403 reply makes it visible.
        txtResend.setVisibility(View.INVISIBLE);
        txtResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter goes up before the check, so taps one to three send a request and
                // the fourth one makes it 4, which is over 3 and is refused.
                reSendCounter++;
                if (reSendCounter > 3) {
                    ToastUtils.showLong("You tried your maximum limit of Resend PIN. Please reopen the App.");
                    return;
                }
                if (Utils.isNetworkAvailable(getActivity())) {
                    txtGiftNumber.setText("");
                    // Sent without a PIN, the purchase makes the server issue a new one.
                    new GetPurchaseFromServer(PreferenceUtils.getStringPref(getActivity(), "flexiplan", "flexiplan_registered_number", ""), editNumber).execute();
                } else {
                    ToastUtils.showLong(getString(R.string.network_error));
                }
                // Darkens the link for 300 ms and then restores its color as press feedback; the
                // Handler posts on the UI thread.
                txtResend.setTextColor(Color.parseColor("#23527c"));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtResend.setTextColor(Color.parseColor("#06ACE8"));
                    }
                }, 300);

            }
        });

        // CONFIRM is disabled before the request so one tap cannot start two purchases; after a
        // reply other than a JSON error it stays disabled until the PIN length reaches 4 again.
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkAvailable(getActivity())) {
                    // The registered number from preferences is the payer, and editNumber is the
                    // recipient.
                    String MyNumber = PreferenceUtils.getStringPref(getActivity(), "flexiplan", "flexiplan_registered_number", "");
                    btnContinue.setAlpha(0.4f);
                    btnContinue.setEnabled(false);
                    new GetPurchaseFromServer(MyNumber, editNumber).execute();
                } else {
                    btnContinue.setEnabled(true);
                    btnContinue.setAlpha(1f);
                    ToastUtils.showLong(getString(R.string.network_error));
                }
            }
        });
        // Tapping the area around the field closes the keyboard.
        rootView.findViewById(R.id.edit_number_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("arg0");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(txtPin.getWindowToken(), 0);
            }
        });
        ((HomeActivity) getActivity()).setPlan(bundleModel, true);
        return rootView;
    }

    /**
     * The PIN watcher also calls this directly with false; whatever hidden is, it turns CONFIRM
     * on, so btnContinue must already be assigned.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        btnContinue.setEnabled(true);
        btnContinue.setAlpha(1f);
    }

    /**
     * Fully hides the shared back icon when leaving, not just making it invisible.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().findViewById(R.id.imageView_back).setVisibility(View.GONE);
    }

    /**
     * phone is the registered number from preferences, not a value passed in; token is added only
     * when one is held.
     */
    protected HashMap<String, String> getPinVerificationParams(String pin) {
        HashMap<String, String> params = new HashMap<>();
        final String number = PreferenceUtils.getStringPref(getActivity(), "flexiplan", "flexiplan_registered_number", "");
        params.put("phone", number);
        params.put("pin", pin);
        if (!token.equals("")) {
            params.put("token", token);
        }
        return params;
    }

    /**
     * Sends eight keys with a token and seven without: my_number, purchase_number, plan_id,
     * version_code, platform, phone and pin. The PIN keys are merged last and share no key with
     * the others, so nothing is overwritten.
     */
    protected HashMap<String, String> getParams(String MyNumber, String number) {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("my_number", MyNumber);
        params.put("purchase_number", number);
        params.put("plan_id", bundleModel.getId());
        // Appending "" turns the numeric version code into the string the map needs.
        params.put("version_code", Utils.getAppVersionCode(getActivity().getApplicationContext()) + "");
        params.put("platform", "android");
        params.putAll(getPinVerificationParams(txtPin.getText().toString()));
        return params;
    }


    /**
     * Turns an SMS_RECEIVED broadcast into SmsMessage objects, one per PDU in the pdus extra.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SMS_RECEIVED.equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // get sms objects
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    // large message might be broken into many
                    SmsMessage[] messages = new SmsMessage[pdus.length];
                    for (int i = 0; i < pdus.length; i++) {
                        // From KitKat on, the whole intent is parsed on each pass and the i-th
                        // message taken; on older versions each raw PDU is decoded by itself.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                            messages[i] = msgs[i];
                        } else {
                            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        }
                    }
                    int count = messages.length;
                }
            }
        }
    }

    /**
     * The same action string that Telephony.Sms.Intents.SMS_RECEIVED_ACTION holds, written out as
     * a literal.
     */
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private static final String TAG = "SMSBroadcastReceiver";


    /**
     * Does one purchase call; an AsyncTask can run only once, so each tap or resend creates a new
     * instance.
     */
    private class GetPurchaseFromServer extends AsyncTask<String, String, ResponseHandle.Response> {
        private KProgressHUD hud;
        private String PurchaseNumber;
        private String MyNumber;

        /**
         * Only the two numbers are fixed here; getParams runs in doInBackground, so the PIN and
         * token sent are the ones held when the worker thread reads them.
         */
        public GetPurchaseFromServer(String myNumber, String purchaseNumber) {
            this.MyNumber = myNumber;
            this.PurchaseNumber = purchaseNumber;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setDetailsLabel("Purchase in progress");
            // Not cancellable, so the user cannot act again until onPostExecute dismisses it.
            hud.setCancellable(false);
            hud.show();
        }

        @Override
        protected ResponseHandle.Response doInBackground(String... params) {
            ResponseHandle.Response response = PBAPIHelper.getCallToServer("https://backend.example/FlexiPlanAppBackend/api/v1/purchase_plan", getParams(MyNumber, PurchaseNumber));
            return response;

        }


        @Override
        protected void onPostExecute(final ResponseHandle.Response response) {
            super.onPostExecute(response);
            if (hud != null) {
                hud.dismiss();
            }
            // A null response only dismisses the progress HUD, with no message, and CONFIRM stays
            // as it was.
            if (response != null) {
                try {
                    System.out.println("Response  >>>" + response.errorCode + " " + response.decription);
                    // errorCode is the HTTP status, while the JSON body in decription carries its
                    // own status_code, compared here as text.
                    if (response.errorCode == 200) {

                        final JSONObject responseObject = new JSONObject(response.decription);

                        if (responseObject.getString("status_code").equals("200")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("tml_flexiplan_bundle_id", bundleModel.getId());
                            // free and free_plan_id travel together; if free comes without
                            // free_plan_id, getString throws and the catch turns CONFIRM back on
                            // instead of leaving the screen.
                            if (responseObject.has("free")) {
                                bundle.putString("free", responseObject.getString("free"));
                                bundle.putString("free_plan_id", responseObject.getString("free_plan_id"));
                            }
                            String sms = getString(R.string.purchase_success_message);
                            // Equal numbers mean a purchase for oneself; different numbers pick
                            // the gift success text.
                            if (!MyNumber.equals(PurchaseNumber)) {
                                sms = getString(R.string.purchase_success_message_gifted);
                            }
                            bundle.putString("success_txt", sms);

                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                            // Puts the success screen in this fragment's container without adding
                            // this transaction to the back stack.
                            fragmentTransaction.replace(getId(), SuccessFragment.newInstance(bundle), "success");
                            fragmentTransaction.commit();


                        } else if (responseObject.getString("status_code").equals("407")) {
                            if (responseObject.has("recharge_url")) {
                                // A recharge_url whose text is "null" means there is no recharge
                                // path, so only the server message is shown and no dialog opens.
                                if (responseObject.getString("recharge_url").equals("null")) {
                                    Toast.makeText(getActivity(), responseObject.getString("message"), Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            final SweetAlertDialog sd = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                            sd.setTitleText("Insufficient Balance!");
                            sd.setContentText(responseObject.getString("message"));
                            sd.setCancelText("CANCEL");
                            sd.showCancelButton(true);
                            // Cancel leaves the purchase flow by popping the back stack.
                            sd.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            });
                            // Confirm passes the plan, both numbers and any token on to the
                            // recharge screen when a URL came back; otherwise it leaves the screen
                            // and shows a recharge error.
                            sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("tml_flexiplan_bundle_id", bundleModel.getId());
                                    bundle.putString("my_number", MyNumber);
                                    bundle.putString("purchase_number", PurchaseNumber);
                                    if (!token.equals("")) {
                                        bundle.putString("token", token);
                                    }
                                    if (responseObject.has("recharge_url")) {
                                        try {
                                            bundle.putString("recharge_url", responseObject.getString("recharge_url"));
                                            sd.dismiss();
                                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                            fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                                            fragmentTransaction.replace(getId(), PlanBuyFragment.newInstance(bundle), "payment");
                                            fragmentTransaction.commit();

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        sd.dismiss();
                                        getActivity().getSupportFragmentManager().popBackStack();
                                        ToastUtils.showLong(getString(R.string.recharge_error));
                                    }
                                }
                            });
                            sd.show();
                        } else if (responseObject.getString("status_code").equals("403")) {
                            // 403 is the wrong-PIN reply: a fresh token is kept for the next
                            // attempt and the entry resets to an empty field with CONFIRM off and
                            // resend shown.
                            if (responseObject.has("token")) {
                                token = responseObject.getString("token");
                            }
                            Toast.makeText(getActivity(), responseObject.getString("message"), Toast.LENGTH_LONG).show();
                            txtGiftNumber.setText(responseObject.getString("message"));
                            txtGiftNumber.setVisibility(View.VISIBLE);
                            ((TextView) rootView.findViewById(R.id.textView_verify_pin)).setVisibility(View.GONE);
                            txtPin.setVisibility(View.VISIBLE);

                            btnContinue.setAlpha(0.4f);
                            btnContinue.setEnabled(false);
                            // Clearing the text fires the watcher with length 0, so CONFIRM stays
                            // disabled until four characters are typed again.
                            txtPin.setText("");
                            txtPin.setEnabled(true);
                            rootView.findViewById(R.id.textView_resend).setEnabled(true);
                            txtResend.setVisibility(View.VISIBLE);
                        } else if (responseObject.getString("status_code").equals("408")) {
                            // 408 opens an update prompt only for gifts, where the two numbers
                            // differ; for a purchase for oneself just the server message, if any,
                            // is shown.
                            if (!TextUtils.equals(MyNumber, PurchaseNumber)) {
                                final SweetAlertDialog alert = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                                alert.setTitleText("Update FlexiPlan App!");
                                alert.setContentText("\"Gift\" feature is available in the latest version only.\nPlease update your App from Play Store.\nClick on Update Now.\n");
                                alert.setCancelText("Ignore");
                                alert.setConfirmText("Update Now");
                                alert.showCancelButton(true);
                                alert.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        alert.dismissWithAnimation();
                                    }
                                });
                                alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        alert.dismissWithAnimation();
                                        // Opens the app's store page with ACTION_VIEW.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=mm.com.telenor.flexiplan"));
                                        startActivity(intent);
                                    }
                                });
                                alert.show();
                                return;
                            }
                            if (responseObject.has("message")) {
                                ToastUtils.showLong(responseObject.getString("message"));
                            }

                        } else {
                            if (responseObject.has("message")) {
                                ToastUtils.showLong(responseObject.getString("message"));
                            }
                        }
                    } else {
                        // For a non-200 HTTP status the raw body is shown as the message.
                        ToastUtils.showLong(response.decription);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON or lacks an expected field turns CONFIRM back on,
                    // so the user can submit again.
                    btnContinue.setAlpha(1f);
                    btnContinue.setEnabled(true);
                }

            }
        }
    }

}
