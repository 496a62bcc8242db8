/*
 * Runs a top-up-then-purchase flow for one plan: the user enters an 18-character voucher code, the
 * voucher is sent to the top-up endpoint, and a successful top-up leads to a purchase request for
 * the plan loaded from DBManager. onCreateView loads the plan by the "tml_flexiplan_bundle_id"
 * argument and wires the submit button to TopUpAsyncTask. On the success dialog's confirm, an
 * access token is fetched and GetPurchaseFromServer posts the plan's fields. A paid result runs
 * SpinWinGetBonus, which replaces this fragment with SpinOfferFragment or SuccessFragment. The
 * tasks share the fragment fields bundleModel, btn_submit, access_token and connect_id; connect_id
 * is filled only by the asynchronous user-info callback started in onCreateView.
 */
package com.bridavio.myplan.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.myplan.database.DBManager;
import com.bridavio.myplan.model.BundleModel;
import com.bridavio.myplan.utils.CTextView;
import com.bridavio.myplan.utils.Constant;
import com.bridavio.myplan.utils.PreferenceUtils;
import com.bridavio.myplan.utils.ToastUtils;
import com.bridavio.myplan.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.telvivik.telenor.mm.FPSplashActivity;
import com.telvivik.telenor.mm.MyApplication;
import com.telenor.connect.ConnectSdk;
import com.telenor.connect.id.AccessTokenCallback;
import com.telenor.connect.id.ConnectTokensTO;
import com.telenor.connect.id.UserInfo;
import com.telenorapps.api.PBAPIHelper;
import com.telenorapps.api.ResponseHandle;

import java.util.HashMap;

import mm.com.telenor.flexiplan.R;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Needs an arguments bundle with "tml_flexiplan_bundle_id", a host activity whose layout has
 * imageView_drawer and bottom_content, and an Application of type MyApplication, because onCreate
 * casts to it.
 */
public class UnsuccessfullFragment extends Fragment {

    EditText et_registered_number, et_voucher_code;
    Button btn_submit;
    CTextView textView1, mobile_number, tv_voucher_code;
    Typeface faceTxt;
    /**
     * originalID is the plan id read from the arguments; access_token is overwritten by every
     * successful token callback, both in the top-up flow and in refreshAccessToken.
     */
    String originalID, access_token;
    /**
     * Stays null until the user-info request in onCreateView succeeds with a non-null subject;
     * GetPurchaseFromServer reads it only when its background work runs.
     */
    public String connect_id;
    private DBManager db;

    /**
     * The plan row matching originalID; its price, voice, data, sms, validity, type and id fill
     * the purchase request and the bundles passed to later fragments.
     */
    BundleModel bundleModel;

    /**
     * Both are set in onCreate, which runs before onResume reads tracker.
     */
    public Tracker tracker;
    public MyApplication application;

    /**
     * The bundle becomes the fragment's arguments; passing null leaves getArguments() null, and
     * onCreateView then throws a NullPointerException when it reads the plan id.
     */
    public static UnsuccessfullFragment newInstance(Bundle bundle) {
        UnsuccessfullFragment fragmentFavorites = new UnsuccessfullFragment();
        fragmentFavorites.setArguments(bundle);
        return fragmentFavorites;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reaches into the host activity's views, so the activity layout must contain this id or
        // findViewById returns null and this call throws.
        getActivity().findViewById(R.id.imageView_drawer).setEnabled(true);

        // Asynchronous: the view is built before this answers, and failures are ignored, leaving
        // connect_id null.
        ConnectSdk.getUserInfo(new Callback<UserInfo>() {
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                if (response.body() != null) {
                    // Guards against a user-info body without a subject; the field keeps its
                    // previous value in that case.
                    if(response.body().getSub() != null){
                        connect_id = response.body().getSub().toString();
                    }
                }
            }

            public void onFailure(Call<UserInfo> call, Throwable t) {
            }
        });

        View baseView = inflater.inflate(
                R.layout.fragment_unsuccessfull_screen, container, false);
        // Hides a view owned by the activity, not by this fragment's layout; nothing in this class
        // shows it again.
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
        // Same key that newInstance callers and the bundles built later in this class use for the
        // plan id.
        originalID = getArguments().getString("tml_flexiplan_bundle_id");

        db = new DBManager(getActivity());
        // Looked up once per view creation; every later use of bundleModel reads this object.
        bundleModel = db.getPlan(originalID);

        et_registered_number = (EditText) baseView.findViewById(R.id.et_registered_number);

        textView1 = (CTextView) baseView.findViewById(R.id.textView1);
        // Hidden, yet it still gets the Myanmar typeface below when lang is "my".
        textView1.setVisibility(View.GONE);
        et_voucher_code = (EditText) baseView.findViewById(R.id.et_voucher_code);
        btn_submit = (Button) baseView.findViewById(R.id.btn_submit);

        // Read with a default equal to its own key name; it reaches TopUpAsyncTask through the
        // final copy rg_number2.
        String rg_number = PreferenceUtils.getStringPref(getActivity(), "flexiplan", "flexiplan_registered_number", "flexiplan_registered_number");
        Constant.isPlan = true;
        // Shows the signed-in number with a leading 0 in place of its two-digit prefix
        et_registered_number.setText("0"+ConnectSdk.getIdToken().getAuthenticationUsername().substring(2));
        // Read-only. The text comes from the ID token's username, e.g. "959123456789" drops two
        // characters to "9123456789" and shows as "09123456789".
        et_registered_number.setEnabled(false);

        // Defaults to "my"; only that value loads the zawgyi font for the button and textView1,
        // any other language keeps the layout's font.
        String lang = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my");
        if (lang.equalsIgnoreCase("my")) {
            faceTxt = Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/zawgyi.ttf");
            btn_submit.setTypeface(faceTxt, Typeface.BOLD);
            textView1.setTypeface(faceTxt);
        }
        // An anonymous listener may only capture final locals, so the preference value is copied
        // into a final variable.
        final String rg_number2 = rg_number;
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Disabled and dimmed at once so a second tap cannot start another top-up; every
                // path that ends the attempt restores enabled and alpha 1.0.
                btn_submit.setEnabled(false);
                btn_submit.setAlpha(0.4f);

                // Counts characters, not digits: "12345" (5) is rejected, and any 18 characters,
                // letters included, pass to the request.
                if(et_voucher_code.length() != 18){
                    et_voucher_code.setError("Enter 18 digit voucher code");
                    btn_submit.setEnabled(true);
                    btn_submit.setAlpha(1.0f);
                } else {
                    // Read again on each click, so a language change made after the view was built
                    // is used for the request.
                    String lang = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my");
                    // execute() runs the task on AsyncTask's shared serial executor; the last
                    // argument becomes order_id in the request map.
                    new TopUpAsyncTask(lang, rg_number2, et_voucher_code.getText().toString(), "TMLFP4512").execute();
                }
            }
        });

        return baseView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (MyApplication) getActivity().getApplication();
        tracker = application.getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends one screen-view hit on every resume, including returns from the back stack.
        tracker.setScreenName("Top Up Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Inner, non-static task: it reads and writes this fragment's btn_submit and bundleModel and
     * starts the purchase chain from its success dialog.
     */
    private class TopUpAsyncTask extends AsyncTask<String, String, ResponseHandle.Response> {
        public String lang, msisdn, voucher_code, order_id;

        private KProgressHUD hud;

        public TopUpAsyncTask(String lang, String msisdn, String voucher_code, String order_id) {
            this.lang = lang;
            this.msisdn = msisdn;
            this.voucher_code = voucher_code;
            this.order_id = order_id;

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Not cancellable, so the user is blocked until onPostExecute dismisses it.
            hud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setDetailsLabel("Top Up in progress");
            hud.setCancellable(false);
            hud.show();

        }

        @Override
        protected ResponseHandle.Response doInBackground(String... params) {
            // The varargs are ignored; every value comes from the fields set by the constructor.
            return PBAPIHelper.getCallToServer("https://backend.example/api/v1/topup",
                    getParams(lang, msisdn, voucher_code, order_id));
        }

        @Override
        protected void onPostExecute(ResponseHandle.Response result) {
            super.onPostExecute(result);
            // Dismissal and re-enabling the button happen before any parsing, so they take effect
            // whatever the response contains.
            if (hud != null) {
                hud.dismiss();
            }
            btn_submit.setEnabled(true);
            btn_submit.setAlpha(1.0f);
            if (result != null) {
                try {
                    // The body nests JSON in a string: for
                    // {"result":"{\"status_code\":\"200\",\"status\":\"topup_success\"}"} the
                    // outer object gives the string under "result", which is parsed a second time
                    // into jsonObje.
                    if (result.errorCode == 200) {

                        JSONObject jsonObj = null;
                        jsonObj = Utils.getJsonObject(result.decription);
                        if (jsonObj != null) {
                            String resultObj = jsonObj.getString("result");
                            JSONObject jsonObje = new JSONObject(resultObj);
                            // status_code is compared as the string "200"; a numeric 200 in the
                            // JSON would not match equals("200").
                            if (jsonObje.getString("status_code").equals("200")) {
                                // Only "topup_success" and "response_failed" produce a dialog; any
                                // other status, status_code or errorCode, or a null result, ends
                                // with just the button re-enabled.
                                if (jsonObje.getString("status").equalsIgnoreCase("topup_success")) {
                                    final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);
                                    dialog.setTitleText("Success!");
                                    dialog.setContentText("Recharge Sucessful");
                                    dialog.showCancelButton(false);
                                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            dialog.dismissWithAnimation();
                                            // The purchase starts only from success(); the other
                                            // three callbacks end the flow after at most a toast
                                            // or a token refresh.
                                            ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
                                                @Override
                                                public void success(String accessToken) {
                                                    access_token = accessToken;
                                                    // Maps plan fields into the purchase call: price
                                                    // becomes amount, the app version code is turned
                                                    // into a string, gift defaults to "" meaning a
                                                    // purchase for the signed-in number, and
                                                    // last_sync_time falls back to a fixed value when
                                                    // the preference is missing.
                                                    new GetPurchaseFromServer(PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my"),
                                                            PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "flexiplan_registered_number", ""),
                                                            bundleModel.getPrice(),
                                                            "2017-1-29",
                                                            PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "last_sync_time", "2017-05-31 00:46:08"),
                                                            bundleModel.getVoice(),
                                                            bundleModel.getData(),
                                                            bundleModel.getSms(),
                                                            bundleModel.getValidity(),
                                                            bundleModel.getType(),
                                                            Utils.getAppVersionCode(getActivity().getApplicationContext()) + "",
                                                            bundleModel.getId(),
                                                            access_token,
                                                            PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "gift", "")
                                                    ).execute();
                                                }

                                                @Override
                                                public void unsuccessfulResult(Response response, boolean invalidRefreshToken) {
                                                    if (invalidRefreshToken) {
                                                        // refreshAccessToken only stores a new token, so the
                                                        // purchase is not restarted afterwards. The toast
                                                        // below is shown even when a retry begins.
                                                        refreshAccessToken();
                                                    }
                                                    // Shows the error body's toString(), or a
                                                    // placeholder when the body is null.
                                                    String errorMsg = response.body() != null ? response.body().toString() : "<empty response body>";
                                                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                                                }

                                                @Override
                                                public void failure(Call<ConnectTokensTO> call, Throwable t) {
                                                    // Network or parsing failure of the token request;
                                                    // nothing is retried.
                                                    Toast.makeText(getActivity(), "Failed to update token. Check connectivity and try again.", Toast.LENGTH_LONG).show();
                                                }

                                                @Override
                                                public void noSignedInUser() {
                                                    // refreshAccessToken ends silently in its own
                                                    // noSignedInUser, so this path shows nothing to the
                                                    // user.
                                                    refreshAccessToken();
                                                }
                                            });
                                        }
                                    });
                                    dialog.show();
                                }
                                else if(jsonObje.getString("status").equalsIgnoreCase("response_failed")) {
                                    // Shows the server's "error_description"; if that key is
                                    // absent, getString throws and the catch below only logs it,
                                    // so no dialog appears.
                                    final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                                    dialog.setTitleText("Top Up Failed");
                                    dialog.setContentText(jsonObje.getString("error_description"));
                                    dialog.setCancelText("CANCEL");
                                    dialog.showCancelButton(true);
                                    dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            // Repeats the enabled state already restored in
                                            // onPostExecute before this dialog opened.
                                            btn_submit.setEnabled(true);
                                            btn_submit.setAlpha(1.0f);
                                            dialog.dismissWithAnimation();
                                        }
                                    });

                                    dialog.show();
                                }
                            }
                        }
                    }

                } catch (final JSONException e) {
                    // Parsing errors are only logged; the user sees no message.
                    e.printStackTrace();
                }
            }
        }
    }

     /**
      * Builds the top-up form fields. msisdn in the map comes from the ID token username with two
      * characters dropped, e.g. "959123456789" gives "9123456789".
      */
     protected HashMap<String, String> getParams(String lang, String msisdn, String voucher_code, String order_id) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("lang", lang);
        params.put("msisdn", ConnectSdk.getIdToken().getAuthenticationUsername().substring(2));
        params.put("voucher_code", voucher_code);
        params.put("order_id", order_id);

        // Version code is turned into a string by concatenation; platform is always "android".
        params.put("version_code", "" + Utils.getAppVersionCode(getActivity().getApplicationContext()));
        params.put("platform", "android");

        return params;
    }

    private void setPurchaseFromServer() {
        final String rg_number = et_registered_number.getText().toString();
        String registered_number = et_registered_number.getText().toString();
    }

    /**
     * Posts the plan purchase and branches on payment_status: "200" checks payment_remark, "407"
     * offers a recharge route, "408" and anything else show the server message if present.
     */
    public class GetPurchaseFromServer extends
            AsyncTask<String, String, ResponseHandle.Response> {
        public String lang, msisdn, amount, addition_info, last_sync_time,
                voice, data, sms, validity, type, version_code,
                tml_flexiplan_bundle_id, access_token, gift;

        private KProgressHUD hud;

        public GetPurchaseFromServer(String lang, String msisdn, String amount,
                                     String addition_info, String last_sync_time, String voice,
                                     String data, String sms, String validity, String type,
                                     String version_code, String tml_flexiplan_bundle_id,
                                     String access_token, String gift) {
            this.lang = lang;
            this.msisdn = msisdn;
            this.amount = amount;
            this.addition_info = addition_info;
            this.last_sync_time = last_sync_time;
            this.voice = voice;
            this.data = data;
            this.sms = sms;
            this.validity = validity;
            this.type = type;
            this.version_code = version_code;
            this.tml_flexiplan_bundle_id = tml_flexiplan_bundle_id;
            this.access_token = access_token;
            this.gift = gift;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            hud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setDetailsLabel("Purchase in progress");
            hud.setCancellable(false);
            hud.show();

        }

        @Override
        protected ResponseHandle.Response doInBackground(String... arg0) {

            // connect_id is read from the fragment field at this moment, not captured in the
            // constructor, so it is whatever the user-info callback has stored by then, possibly
            // null.
            return PBAPIHelper.getCallToServer("https://backend.example/api/v1/purchase_plan",
                    getParams(lang, msisdn, amount,
                    addition_info, last_sync_time, voice, data, sms, validity,
                    type, version_code, tml_flexiplan_bundle_id, access_token,
                    gift, connect_id));
        }

        @Override
        protected void onPostExecute(ResponseHandle.Response result) {
            super.onPostExecute(result);
            if (hud != null) {
                hud.dismiss();
            }
            if (result != null) {
                try {

                    if (result.errorCode == 200) {
                        // An exact, case-insensitive match on the raw body text; on a match the
                        // user is logged out, the "login" flag is cleared and the splash activity
                        // is started, and no further parsing happens.
                        if (result.decription.toString().equalsIgnoreCase("[\"invalid access token\"]")) {
                            ConnectSdk.logout();
                            PreferenceUtils.saveBoolPref(getActivity().getApplicationContext(), "connect", "login", false);
                            Intent i = new Intent(getActivity(), FPSplashActivity.class);
                            startActivity(i);
                        } else {

                            final JSONObject jsonObj = Utils.getJsonObject(result.decription);
                            if (jsonObj != null) {
                                String resultObj = jsonObj.getString("result");
                                JSONObject jsonObje = new JSONObject(resultObj);
                                // Compared as strings like the top-up status, with a second parse
                                // of the nested "result" string first.
                                if (jsonObje.getString("payment_status").equals("200")) {

                                    // Only "payment_success" counts as a paid purchase. A missing
                                    // "payment_remark" throws and lands in the catch below.
                                    if (jsonObje.getString("payment_remark").equalsIgnoreCase("payment_success")) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("tml_flexiplan_bundle_id", bundleModel.getId());
                                        // Marks a completed purchase in preferences before the
                                        // bonus request, so the flag is set even if the bonus call
                                        // fails.
                                        PreferenceUtils.saveStringPref(getActivity(), "flexiplan", "purchase_flag", "1");

                                        String body = getString(R.string.purchase_success_message);
                                        // Gifted wording only when gift is non-empty and differs
                                        // from the stored number: gift "" or gift equal to msisdn
                                        // keeps the normal message, any other number switches it.
                                        if (!gift.isEmpty() && !msisdn.equals(gift))
                                            body = getString(R.string.purchase_success_message_gifted);
                                        bundle.putString("success_txt", body);
                                        // The bundle built here travels through SpinWinGetBonus
                                        // into whichever fragment it opens.
                                        new SpinWinGetBonus(PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my"),
                                                PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "flexiplan_registered_number", ""), bundleModel.getId(), bundle).execute();
                                    } else if (jsonObje.getString("payment_remark").equalsIgnoreCase("payment_failed")) {

                                        // payment_failed shows a recharge prompt; any other
                                        // payment_remark under status "200" shows nothing.
                                        final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                                        dialog.setTitleText("Insufficient Balance!");
                                        dialog.setContentText("Please Recharge");
                                        dialog.setCancelText("CANCEL");
                                        dialog.showCancelButton(true);
                                        dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                btn_submit.setEnabled(true);
                                                btn_submit.setAlpha(1.0f);
                                                dialog.dismissWithAnimation();
                                            }
                                        });

                                        // Confirm restarts this screen for the same plan: the
                                        // bundle holds the plan id that the new instance reads in
                                        // onCreateView, and the replace is added to the back stack
                                        // so Back returns here.
                                        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                btn_submit.setEnabled(true);
                                                btn_submit.setAlpha(1.0f);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("tml_flexiplan_bundle_id", bundleModel.getId());
                                                bundle.putString("my_number", "flexiplan_registered_number");
                                                bundle.putString("purchase_number", "flexiplan_registered_number");
                                                dialog.dismiss();
                                                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                                fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                                                // getId() is this fragment's container id, so the
                                                // new fragment takes its place in the same
                                                // container.
                                                fragmentTransaction.replace(getId(), UnsuccessfullFragment.newInstance(bundle), "unsuccessful");
                                                fragmentTransaction.addToBackStack(null);
                                                fragmentTransaction.commit();
                                            }
                                        });

                                        dialog.show();
                                    }
                                } else if (jsonObje.getString("payment_status").equals("407")) {
                                    // A recharge_url holding the text "null" means no recharge
                                    // route: only the message is toasted and no dialog is built.
                                    if (jsonObje.has("recharge_url")) {
                                        if (jsonObje.getString("recharge_url").equals("null")) {
                                            Toast.makeText(getActivity(), jsonObje.getString("message"), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }

                                    // Reached when recharge_url is missing or holds any other
                                    // value.
                                    final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                                    dialog.setTitleText("Insufficient Balance!");
                                    dialog.setContentText(jsonObje.getString("message"));
                                    dialog.setCancelText("CANCEL");
                                    dialog.showCancelButton(true);
                                    dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            dialog.dismissWithAnimation();
                                        }
                                    });

                                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("tml_flexiplan_bundle_id", bundleModel.getId());
                                            bundle.putString("my_number", msisdn);
                                            // The number being paid for: the gift recipient when
                                            // gift is set, otherwise the buyer's own number.
                                            bundle.putString("purchase_number", gift.isEmpty() ? msisdn : gift);
                                            // With a URL, opens PlanBuyFragment on the back stack
                                            // with it; without one, the dialog just closes and a
                                            // recharge error toast is shown.
                                            if (jsonObje.has("recharge_url")) {
                                                try {
                                                    // The JSONException catch is required by getString's
                                                    // signature; the key was checked with has() just
                                                    // above.
                                                    bundle.putString("recharge_url", "" + jsonObje.getString("recharge_url"));
                                                    dialog.dismiss();
                                                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                                    fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                                                    fragmentTransaction.replace(getId(), PlanBuyFragment.newInstance(bundle), "payment");
                                                    fragmentTransaction.addToBackStack(null);
                                                    fragmentTransaction.commit();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                dialog.dismiss();

                                                ToastUtils.showLong(getString(R.string.recharge_error));
                                            }
                                        }
                                    });
                                    dialog.show();


                                } else if (jsonObje.getString("payment_status").equals("408")) {
                                    // 408 shows the message only when present; a missing key ends
                                    // silently.
                                    if (jsonObje.has("message")) {

                                        ToastUtils.showLong(jsonObje.getString("message"));
                                    }
                                } else {
                                    // Any other payment_status behaves like 408.
                                    if (jsonObje.has("message"))
                                        ToastUtils.showLong(jsonObje.getString("message"));
                                }
                            }
                        }
                    } else {
                        // A non-200 transport code shows the raw response text as the toast.
                        ToastUtils.showLong(result.decription);
                    }

                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Purchase form fields, built on the background thread. msisdn again comes from the ID token
     * username with two characters dropped rather than from a stored number; the other values are
     * put as given, so a null connect_id is put into the map as null.
     */
    protected HashMap<String, String> getParams(String lang, String msisdn,
                                                String amount, String addition_info, String last_sync_time,
                                                String voice, String data, String sms, String validity,
                                                String type, String version_code, String tml_flexiplan_bundle_id,
                                                String access_token, String gift, String connect_id) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("lang", lang);
        params.put("msisdn", ConnectSdk.getIdToken().getAuthenticationUsername().substring(2));
        params.put("amount", amount);
        params.put("addition_info", addition_info);
        params.put("last_sync_time", last_sync_time);
        params.put("voice", voice);
        params.put("data", data);
        params.put("sms", sms);
        params.put("validity", validity);
        params.put("type", type);
        params.put("version_code", version_code);
        params.put("tml_flexiplan_bundle_id", tml_flexiplan_bundle_id);
        params.put("access_token", access_token);
        params.put("gift", gift);
        params.put("platform", "android");
        params.put("connect_id",connect_id);
        return params;
    }

    /**
     * Asks for a spin-and-win bonus after a paid purchase and always navigates onward: the spin
     * offer when status is "1", the success screen otherwise.
     */
    public class SpinWinGetBonus extends
            AsyncTask<String, String, ResponseHandle.Response> {
        public String lang, msisdn, plan_id;
        public Bundle bundle;
        private KProgressHUD hud;

        public SpinWinGetBonus(String lang, String msisdn,
                               String plan_id, Bundle bundle) {
            this.lang = lang;
            this.msisdn = msisdn;
            this.plan_id = plan_id;
            this.bundle = bundle;
        }

        @Override
        protected void onPreExecute() {


            super.onPreExecute();
        }

        @Override
        protected ResponseHandle.Response doInBackground(String... arg0) {
            // Sends msisdn, lang and plan_id built by getSpinParams; the task's msisdn field is
            // passed, but the map takes the number from the ID token.
            return PBAPIHelper.getCallToServer(
                    "https://backend.example/api/v1/spin-and-win/get-bonus",
                    getSpinParams(msisdn, lang, plan_id));

        }

        @Override
        protected void onPostExecute(ResponseHandle.Response result) {
            super.onPostExecute(result);
            if (hud != null) {
                hud.dismiss();
            }

            JSONObject jsonObj = null;
            // status starts as "" and bonus as null, so a failed request, an unparseable body or
            // any JSONException while parsing falls through to SuccessFragment. status is assigned
            // before "bonues" is read, so a response with status "1" but no "bonues" still opens
            // SpinOfferFragment with a null bonus.
            String status = "";
            JSONObject bonus = null;
            try {
                jsonObj = result == null ? null : Utils.getJsonObject(result.decription);
                if (jsonObj != null) {
                    String resultObj = jsonObj.getString("result");
                    JSONObject respObj = new JSONObject(resultObj);
                    status = respObj.getString("status");
                    bonus = respObj.getJSONObject("bonues");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Neither replacement is added to the back stack, so Back does not return to this
            // fragment after a purchase.
            if (status.equalsIgnoreCase("1")) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                fragmentTransaction.replace(getId(), SpinOfferFragment.newInstance(bundle, bonus), "spinandwin");
                fragmentTransaction.commit();
            } else {

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                fragmentTransaction.replace(getId(), SuccessFragment.newInstance(bundle), "success");
                fragmentTransaction.commit();
            }


        }

    }

    /**
     * Bonus request fields; msisdn is taken from the ID token as in the other builders, and the
     * version code is read at call time.
     */
    protected HashMap<String, String> getSpinParams(String msisdn, String lang,
                                                    String plan_id) {

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("msisdn", ConnectSdk.getIdToken().getAuthenticationUsername().substring(2));
        params.put("lang", lang);
        params.put("plan_id", plan_id);
        params.put("version_code", "" + Utils.getAppVersionCode(getActivity().getApplicationContext()));
        params.put("platform", "android");

        return params;
    }

    /**
     * Fetches a token and stores it in access_token only; nothing is sent with it here. An invalid
     * refresh token starts another request, each time.
     */
    public void refreshAccessToken() {
        ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
            @Override
            public void success(String s) {
                // Only the field is updated; later requests read access_token when they are built.
                access_token = s;
            }

            @Override
            public void unsuccessfulResult(Response response, boolean b) {
                if (b) {

                    refreshAccessToken();
                }

                // Shown after every unsuccessful result, whether or not a retry was started above.
                String errorMsg = response.body() != null
                        ? response.body().toString()
                        : "<empty response body>";
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(Call<ConnectTokensTO> call, Throwable throwable) {
                // Transport failure of the token request; no retry is made.
                Toast.makeText(
                        getActivity(),
                        "Failed to update token. Check connectivity and try again.",
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void noSignedInUser() {
                // Nobody is signed in, so asking again cannot give a token.
            }
        });
    }
}
