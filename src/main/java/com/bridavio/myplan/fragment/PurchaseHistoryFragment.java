/*
 * Shows the user's purchase history as a list, lets them narrow it to a date range, and lets them
 * buy a plan again from a history row. The view first loads rows from the local DBManager history
 * table. When the device is online and signed in through ConnectSdk, GetPurchaseHistoryFromServer
 * replaces that table with the server's copy and rebuilds the adapter. Tapping a row gets a valid
 * access token; BalanceCheckAPI then stores the balance and opens PurchasePlanDetailsFragment with
 * the plan id from the shared bundle field. DatePickerFragment writes into the outer class's
 * static list, adapter, date strings and views, so onCreateView must have run before a date is
 * picked.
 */
package com.bridavio.myplan.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.myplan.adapter.HistoryAdapter;
import com.bridavio.myplan.database.DBManager;
import com.bridavio.myplan.model.PurchaseModel;
import com.bridavio.myplan.utils.CTextView;
import com.bridavio.myplan.utils.Constant;
import com.bridavio.myplan.utils.PreferenceUtils;
import com.bridavio.myplan.utils.ToastUtils;
import com.bridavio.myplan.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.telvivik.telenor.mm.FPSplashActivity;
import com.telvivik.telenor.mm.MyApplication;
import com.telenor.connect.ConnectSdk;
import com.telenor.connect.id.AccessTokenCallback;
import com.telenor.connect.id.ConnectTokensTO;
import com.telenorapps.api.PBAPIHelper;
import com.telenorapps.api.ResponseHandle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import mm.com.telenor.flexiplan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PurchaseHistoryFragment extends Fragment {

    /**
     * Rows currently on screen. Server sync and date filtering replace this list instead of
     * changing it, so each replacement is followed by a new HistoryAdapter.
     */
    private static ArrayList<PurchaseModel> purchaseHistoryList;
    private static HistoryAdapter adapter;
    private static ListView listview;
    private static ProgressBar progressBar;
    private View rootView;
    /**
     * fromDate and toDate hold yyyy-MM-dd strings that are spliced into the range query;
     * onCreateView sets them to yesterday and today.
     */
    private static String fromDate = "";
    private static String toDate = "";
    private static CTextView txtdateRangeFrom;
    private static CTextView txtdateRangeTO;
    /**
     * format is the machine form used in queries. formats[0] is the device-locale date form shown
     * in the two range labels.
     */
    static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    static DateFormat[] formats = {
            DateFormat.getDateInstance(),
            DateFormat.getDateTimeInstance(),
            DateFormat.getTimeInstance()
    };

    private Typeface face;
    private static CTextView textView1;
    private static CTextView textView_date_range_title;
    private static CTextView mobile_number_row;
    private static CTextView textView_amount_title;
    private static CTextView textView_savings_title;
    private static CTextView textView_details_title;

    public String msisdn;
    /**
     * Set by the token callbacks; the row-click success callback passes it straight to
     * BalanceCheckAPI.
     */
    public String access_token;

    public MyApplication application;
    public Tracker tracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        Constant.isPlan = true;
        // Hides parts of the host activity while this screen is shown, so the host layout must
        // contain these ids.
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
        getActivity().findViewById(R.id.tv_skip).setVisibility(View.GONE);

        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.INVISIBLE);
        purchaseHistoryList = new ArrayList<>();

        // The server task only queues work here. Its onPostExecute runs on the main thread after
        // onCreateView returns, so db, listview and rootView are assigned by the time it uses
        // them.
        if (Utils.isNetworkAvailable(getActivity())) {
            // Sync runs only with an id token, because the request reads the msisdn from that
            // token's username.
            if (ConnectSdk.getIdToken() != null) {
                new GetPurchaseHistoryFromServer().execute();
            }
        } else {
            ToastUtils.showLong(getString(R.string.network_error));
        }

        db = new DBManager(getActivity());
        // Local rows show immediately and are replaced if the server sync succeeds.
        purchaseHistoryList = db.getAllHistory();

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_history);
        // Stays hidden except for the short flash that date filtering shows.
        progressBar.setVisibility(View.GONE);

        listview = (ListView) rootView.findViewById(R.id.listView_history);
        adapter = new HistoryAdapter(purchaseHistoryList);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {

                // tracker is assigned in onCreate, which runs before onCreateView.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("Click Confirm to purchase via history")
                        .build());

                // A row can be bought again only if its plan id still exists in the local plan
                // data; otherwise only a toast is shown.
                boolean result = db.isPlanExists(purchaseHistoryList.get(position).getId());
                if (result == true) {
                    // Stored in a field because BalanceCheckAPI.onPostExecute reads it later to
                    // open the details screen.
                    bundle = new Bundle();
                    bundle.putString("tml_flexiplan_bundle_id", purchaseHistoryList.get(position).getId());
                    if (Utils.isNetworkAvailable(getActivity())) {
                        // The token arrives asynchronously, and only the success path starts the
                        // balance check.
                        ConnectSdk.getValidAccessToken(new AccessTokenCallback() {

                            @Override
                            public void success(String accessToken) {
                                access_token = accessToken;
                                // getParams takes the msisdn from the id token username, so the
                                // number read from preferences here does not appear in the
                                // request.
                                new BalanceCheckAPI(PreferenceUtils.getStringPref(getActivity(), "flexiplan", "flexiplan_number", ""), access_token).execute();
                            }

                            @Override
                            public void unsuccessfulResult(Response response, boolean retriable) {
                                // The call was successful, but the result was either an error or an empty response.
                                if (retriable) {
                                    refreshAccessToken();
                                }

                                String repBody = "<empty response body>";
                                if (response.body() != null) {
                                    repBody = response.body().toString();
                                }
                                Toast.makeText(getActivity(), repBody, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void failure(Call<ConnectTokensTO> request, Throwable t) {
                                // The call failed due to a network failure.
                                Toast.makeText(getActivity(), "Failed to update token. Check connectivity and try again.", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void noSignedInUser() {
                                // Falls through to refreshAccessToken, whose own noSignedInUser
                                // does nothing.
                                refreshAccessToken();
                            }
                        });
                    } else {
                        ToastUtils.showLong(R.string.network_error);
                    }
                } else {
                    ToastUtils.showLong("Plan not exist.");
                }
            }
        });

        txtdateRangeFrom = (CTextView) rootView.findViewById(R.id.textView_date_range_from);
        txtdateRangeTO = (CTextView) rootView.findViewById(R.id.textView_date_range_to);

        face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/zawgyi.ttf");

        textView1 = (CTextView) rootView.findViewById(R.id.textView1);
        textView_date_range_title = (CTextView) rootView.findViewById(R.id.textView_date_range_title);
        mobile_number_row = (CTextView) rootView.findViewById(R.id.mobile_number_row);
        textView_amount_title = (CTextView) rootView.findViewById(R.id.textView_amount_title);
        textView_savings_title = (CTextView) rootView.findViewById(R.id.textView_savings_title);
        textView_details_title = (CTextView) rootView.findViewById(R.id.textView_details_title);

        // The Zawgyi font goes on the header labels only when the saved language is "my"; a
        // missing preference also counts as "my".
        if (PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my").equalsIgnoreCase("my")) {
            textView1.setTypeface(face, Typeface.BOLD);
            textView_date_range_title.setTypeface(face);
            mobile_number_row.setTypeface(face, Typeface.BOLD);
            textView_amount_title.setTypeface(face, Typeface.BOLD);
            textView_savings_title.setTypeface(face, Typeface.BOLD);
            textView_details_title.setTypeface(face, Typeface.BOLD);
        }

        // The range labels stay in US text whatever the header language.
        txtdateRangeFrom.setTextLocale(Locale.US);
        txtdateRangeTO.setTextLocale(Locale.US);

        Calendar mcurrentDate = Calendar.getInstance(Locale.US);

        // toDate is today. The calendar then moves back one day for fromDate, so the first view
        // covers yesterday and today.
        txtdateRangeTO.setText("" + formats[0].format(mcurrentDate.getTime()));
        toDate = format.format(mcurrentDate.getTime());

        // Calendar.add rolls across month and year ends, so on the first of a month fromDate lands
        // on the last day of the previous month.
        mcurrentDate.add(Calendar.DATE, -1);

        txtdateRangeFrom.setText("" + formats[0].format(mcurrentDate.getTime()));
        fromDate = format.format(mcurrentDate.getTime());

        // Both pickers share the tag "datePicker"; the isFrom flag decides which end of the range
        // the chosen date updates.
        rootView.findViewById(R.id.date_from_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isFrom = true;
                DatePickerFragment date = new DatePickerFragment(isFrom);
                date.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        rootView.findViewById(R.id.date_to_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isFrom = false;
                DatePickerFragment date = new DatePickerFragment(isFrom);
                date.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });
        txtdateRangeFrom.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/ARIAL.TTF"));
        txtdateRangeTO.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/ARIAL.TTF"));
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the host application class to be MyApplication, or the cast throws.
        application = (MyApplication) getActivity().getApplication();
        tracker = application.getDefaultTracker();
        // Subscribes to the "bundlehistory" push topic each time the fragment is created.
        FirebaseMessaging.getInstance().subscribeToTopic("bundlehistory");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Google Analytics Tracker
        tracker.setScreenName("Purchase History Screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Downloads the signed-in user's full history and rewrites the local history table with it.
     */
    private class GetPurchaseHistoryFromServer extends AsyncTask<String, Void, ResponseHandle.Response> {
        private KProgressHUD hud;

        public GetPurchaseHistoryFromServer() {
            // The HUD is created and shown in the constructor, which here runs on the main thread
            // inside onCreateView, before the task executes.
            hud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setDetailsLabel("Getting History");
            hud.show();
        }

        @Override
        protected ResponseHandle.Response doInBackground(String... params) {
            String msisdnNumber = "";
            msisdnNumber = PreferenceUtils.getStringPref(getActivity(), "flexiplan", "flexiplan_registered_number", "");

            HashMap<String, String> hashMap = new HashMap<>();
            // substring(2) drops the first two characters of the username; for a username "abcdef"
            // the msisdn sent is "cdef". It throws if the username is shorter than two characters.
            hashMap.put("msisdn", ConnectSdk.getIdToken().getAuthenticationUsername().substring(2));
            hashMap.put("version_code", "" + Utils.getAppVersionCode(getActivity().getApplicationContext()));
            hashMap.put("platform", "android");

            return PBAPIHelper.getCallToServer("https://api.example/FlexiPlanAppBackend/api/v1/get_purchase_history", hashMap);
        }

        @Override
        protected void onPostExecute(ResponseHandle.Response response) {
            if (hud != null) {
                hud.dismiss();
            }
            System.out.println("Response  >>>" + response.errorCode + " " + response.decription);
            try {
                // errorCode is the transport result. The body's status_code is a separate
                // app-level check and is compared as a string.
                if (response.errorCode == 200) {
                    JSONObject responseObject = Utils.getJsonObject(response.decription);
                    if (responseObject != null) {
                        if (responseObject.getString("status_code").equals("200")) {

                            // Replace the local history with the server's copy
                            if (db.getHistoryTotalRowCount() > 0) {
                                db.resetTableHistory();
                            }

                            JSONArray resultArray = responseObject.getJSONArray("result");
                            for (int count = 0; count < resultArray.length(); count++) {
                                JSONObject resultObject = resultArray.getJSONObject(count);

                                PurchaseModel purchaseHistoryItem = new PurchaseModel();
                                purchaseHistoryItem.setNumber(resultObject.getString("my_number"));
                                purchaseHistoryItem.setPurchaseNumber(resultObject.getString("purchase_number"));
                                purchaseHistoryItem.setId(resultObject.getString("plan_id"));
                                purchaseHistoryItem.setDate(resultObject.getString("date_time"));
                                db.addPurchase(purchaseHistoryItem);
                            }
                            // The list is re-read from the database, so its order is whatever
                            // getAllHistory returns, not the server's order.
                            purchaseHistoryList = db.getAllHistory();

                            if (purchaseHistoryList.size() > 0) {
                                rootView.findViewById(R.id.LinearLayout_history_item_header).setVisibility(View.VISIBLE);
                                rootView.findViewById(R.id.txt_history_no_item_hint).setVisibility(View.GONE);
                            } else {
                                rootView.findViewById(R.id.LinearLayout_history_item_header).setVisibility(View.GONE);
                                rootView.findViewById(R.id.txt_history_no_item_hint).setVisibility(View.VISIBLE);
                            }

                            // A new adapter is needed because purchaseHistoryList now points to a
                            // different list object.
                            adapter = new HistoryAdapter(purchaseHistoryList);
                            listview.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } else {
                            ToastUtils.showLong(responseObject.getString("message"));
                        }
                    }
                } else {
                    ToastUtils.showLong(response.decription);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the balance request parameters. The msisdn value comes from the ConnectSdk id token
     * username minus its first two characters, so an id token must exist. The msisdn argument is
     * not read.
     */
    protected HashMap<String, String> getParams(String msisdn, String access_token) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("msisdn", ConnectSdk.getIdToken().getAuthenticationUsername().substring(2));
        hashMap.put("access_token", access_token);
        hashMap.put("version_code", "" + Utils.getAppVersionCode(getActivity().getApplicationContext()));
        hashMap.put("platform", "android");

        return hashMap;
    }


    /**
     * Checks the user's balance with the token obtained on a row tap. On success it saves the
     * balance and moves to the plan details screen.
     */
    private class BalanceCheckAPI extends AsyncTask<String, String, ResponseHandle.Response> {
        private KProgressHUD hud;
        String msisdn;
        String access_token;

        public BalanceCheckAPI(String msisdn, String accessToken) {
            this.msisdn = msisdn;
            this.access_token = accessToken;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The HUD cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            hud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setDetailsLabel("Balance Check in progress");
            hud.setCancellable(false);
            hud.show();
        }

        @Override
        protected ResponseHandle.Response doInBackground(String... params) {
            return PBAPIHelper.getCallToServer("https://api.example/FlexiPlanAppBackend/api/v1/get_balance", getParams(this.msisdn, this.access_token));
        }

        protected void onPostExecute(ResponseHandle.Response response) {
            super.onPostExecute(response);
            if (hud != null) {
                hud.dismiss();
            }
            try {
                if (response != null) {
                    if (response.errorCode == 200) {
                        // A body matching this exact JSON array text, ignoring case, is treated as
                        // an expired session. The login flag is cleared, ConnectSdk logs out, and
                        // the splash screen opens.
                        if (response.decription.toString().equalsIgnoreCase("[\"invalid access token\"]")) {
                            PreferenceUtils.saveBoolPref(getActivity().getApplicationContext(), "connect", "login", false);
                            ConnectSdk.logout();
                            Intent intent = new Intent(getActivity(), FPSplashActivity.class);
                            startActivity(intent);
                        } else {
                            JSONObject responseDesc = Utils.getJsonObject(response.decription);
                            if (responseDesc != null) {
                                // "result" holds a JSON document as a string, so it is parsed a
                                // second time to reach status_code.
                                String result = responseDesc.getString("result");
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.getString("status_code").equals("200")) {

                                    // The balance is saved as a string preference for later
                                    // screens. The details fragment then replaces the body
                                    // container and is put on the back stack, so Back returns to
                                    // this history list.
                                    PreferenceUtils.saveStringPref(getActivity(), "flexiplan", "balance", "" + jsonObject.getString("current_balance"));
                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                                    transaction.replace(R.id.body, PurchasePlanDetailsFragment.newInstance(bundle));
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                } else {
                                    ToastUtils.showLong(jsonObject.getString("message"));
                                }
                            }
                        }
                    } else {
                        ToastUtils.showLong(response.decription);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This asks for a valid token again for as long as the result is retriable. There is no retry
     * limit. On success it only stores the token.
     */
    public void refreshAccessToken() {
        ConnectSdk.getValidAccessToken(new AccessTokenCallback() {

            @Override
            public void success(String accessToken) {
                access_token = accessToken;
            }

            @Override
            public void unsuccessfulResult(Response response, boolean retriable) {
                // The call was successful, but the result was either an error or an empty response.
                if (retriable) {
                    refreshAccessToken();
                }

                String repBody = "<empty response body>";
                if (response.body() != null) {
                    repBody = response.body().toString();
                }
                // This toast also appears when a retry has just been started.
                Toast.makeText(getActivity(), repBody, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(Call<ConnectTokensTO> request, Throwable t) {
                // The call failed due to a network failure.
                Toast.makeText(getActivity(), "Failed to update token. Check connectivity and try again.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void noSignedInUser() {
                // Nobody is signed in, so asking again cannot give a token.
            }
        });
    }

    /**
     * Static because DatePickerFragment is a static nested class with no reference to this
     * fragment; it is assigned in onCreateView.
     */
    private static DBManager db;

    /**
     * Static so the system can recreate it with the empty constructor. It changes the history
     * screen only through the outer class's static fields.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * Defaults to the "from" end when recreated without saved state.
         */
        private boolean isFrom = true;

        /**
         * The system uses this one to recreate the picker; isFrom then comes from the saved state.
         */
        public DatePickerFragment() {
        }

        /**
         * The argument constructor is kept only for the first show; onSaveInstanceState carries
         * isFrom across recreation.
         */
        @SuppressLint("ValidFragment")
        public DatePickerFragment(boolean isFrom) {
            this.isFrom = isFrom;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("isFrom", isFrom);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                isFrom = savedInstanceState.getBoolean("isFrom");
            }
            // Use the current date as the default date in the picker
            Calendar calendar = Calendar.getInstance(Locale.US);

            // The "from" picker opens on yesterday, which matches the initial fromDate.
            if (isFrom) {
                calendar.add(Calendar.DATE, -1);
            }

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Starts from now and replaces only the date fields, so the time of day stays the
            // current time. Picking today therefore gives a time a little before currentDate,
            // which passes the future check below.
            Calendar calendar = Calendar.getInstance(Locale.US);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);

            Calendar currentDate = Calendar.getInstance(Locale.US);

            // Any later calendar day is rejected with a toast, and both range ends stay unchanged.
            if (calendar.getTimeInMillis() > currentDate.getTimeInMillis()) {
                ToastUtils.showLong("Invalid Date");
                return;
            }

            // Past dates give a negative value, and integer division truncates toward zero. For
            // example, 90 days back gives -90 and is accepted, while 91 days back gives -91 and is
            // rejected.
            long days = (calendar.getTimeInMillis() - currentDate.getTimeInMillis()) / (1000 * 60 * 60 * 24);
            // Only the last 90 days can be queried
            if (days <= 90 && days >= -90) {
                if (isFrom) {
                    fromDate = format.format(calendar.getTime());
                    txtdateRangeFrom.setText(formats[0].format(calendar.getTime()));

                    // The query runs only once the other end is set; onCreateView sets toDate, so
                    // this normally holds.
                    if (!toDate.equals("")) {
                        // Covers whole days at both ends and lists newest first. If fromDate is
                        // after toDate, no rows match and the list becomes empty.
                        String query = "SELECT * FROM history WHERE purchaseTime>= Datetime('" + fromDate
                                + " 00:00:00') AND purchaseTime<= Datetime('" + toDate
                                + " 23:59:59') ORDER BY datetime(purchaseTime) DESC ;";

                        // The bar is only a 600 ms visual cue. The query itself runs synchronously
                        // on the main thread below.
                        progressBar.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        }, 600);

                        purchaseHistoryList = db.getAllHistory(query);
                        adapter = new HistoryAdapter(purchaseHistoryList);
                        listview.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // The "to" side always queries, because onCreateView has already set fromDate.
                    toDate = format.format(calendar.getTime());
                    String query = "SELECT * FROM history WHERE purchaseTime>= Datetime('" + fromDate
                            + " 00:00:00') AND purchaseTime<= Datetime('" + toDate
                            + " 23:59:59') ORDER BY datetime(purchaseTime) DESC ;";

                    txtdateRangeTO.setText(formats[0].format(calendar.getTime()));

                    progressBar.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 600);
                    purchaseHistoryList = db.getAllHistory(query);
                    adapter = new HistoryAdapter(purchaseHistoryList);
                    listview.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // A date outside the 90-day window only shows this warning; fromDate, toDate and
                // the list keep their previous values.
                SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                dialog.setTitleText("Invalid Date!");
                dialog.setContentText("You can check previous three month's history only.");
                dialog.showCancelButton(false);
                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Set when a row is tapped and read by BalanceCheckAPI to pass the plan id to
     * PurchasePlanDetailsFragment.
     */
    public Bundle bundle;

}
