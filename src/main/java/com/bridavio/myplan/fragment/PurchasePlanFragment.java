/*
 * A fragment where the user builds a bundle by picking talk time, data, validity and SMS values
 * from four grids, for an on-net or any-network type. getAllData reads the distinct values from
 * the plan table, caches each set as a JSON string in preferences, and the four set methods read
 * them back into lists and adapters. Each pick updates one selected field and calls setPlan, which
 * looks up the exact matching plan row, enables or dims the activity's buy button and hands the
 * model to HomeActivity. The buy button gets a ConnectSdk access token and runs BalanceCheckAPI,
 * which stores the balance and opens the details fragment. Calls must run in order: onCreate
 * handles notification intents once, onCreateView builds the lists and adapters through
 * getAllData, and onStart's init then resets every selection using those adapters.
 */
package com.bridavio.myplan.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bridavio.myplan.adapter.ItemAdapter;
import com.bridavio.myplan.database.DBManager;
import com.bridavio.myplan.model.BundleModel;
import com.bridavio.myplan.utils.CTextView;
import com.bridavio.myplan.utils.Constant;
import com.bridavio.myplan.utils.ExpandableHeightGridView;
import com.bridavio.myplan.utils.PreferenceUtils;
import com.bridavio.myplan.utils.ToastUtils;
import com.bridavio.myplan.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.telvivik.telenor.mm.FPSplashActivity;
import com.telvivik.telenor.mm.HomeActivity;
import com.telvivik.telenor.mm.MyApplication;
import com.telenor.connect.ConnectSdk;
import com.telenor.connect.id.AccessTokenCallback;
import com.telenor.connect.id.ConnectTokensTO;
import com.telenorapps.api.PBAPIHelper;
import com.telenorapps.api.ResponseHandle;

import java.util.ArrayList;
import java.util.HashMap;

import mm.com.telenor.flexiplan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PurchasePlanFragment extends Fragment {

    /**
     * The on-net radio button, kept as a field so init can re-check it on reset.
     */
    private RadioButton GPtoGP;
    private ArrayList<String> listTalkTime = new ArrayList<>();
    private ItemAdapter adapterTalkTime;
    private ExpandableHeightGridView gridViewTalkTime;

    private ArrayList<String> listData = new ArrayList<>();
    private ItemAdapter adapterData;
    private ExpandableHeightGridView gridViewData;

    private ArrayList<String> listValidity = new ArrayList<>();
    private ItemAdapter adapterValidity;
    private ExpandableHeightGridView gridViewValidity;

    private ArrayList<String> listSMS = new ArrayList<>();
    private ItemAdapter adapterSMS;
    private ExpandableHeightGridView gridViewSMS;

    private TextView texTalktime, texData, texValidity, texSMS, static_type_text;
    private CTextView static_internet_tv, TextView1, txt_static_validity;

    /**
     * The current selection on each axis, parsed from the list strings; setPlan writes all four
     * and type into its lookup query, and until the set methods run they are null.
     */
    private Integer talkTime, data, valid, sms;
    private BundleModel bundleModel;

    /**
     * Matched against the plan table's type column; the listener sets it to "Anynet" or "Onnet",
     * and init restores "Onnet" by checking GPtoGP.
     */
    private String type = "Onnet";// by default it's onnet

    /**
     * Default positions into the four lists. Each list must hold more entries than its index, e.g.
     * the data list needs at least five values or get(4) throws IndexOutOfBoundsException.
     */
    private int default_DATA_index = 4;
    private int default_VOICE_index = 2;
    private int default_VALIDITY_index = 1;
    private int default_SMS_index = 0;
    /**
     * True while the validity grid has "1" selected; the talk-time and data click handlers then
     * refuse positions past maxVoice and maxData.
     */
    private boolean isOneDaySelected = false;
    /**
     * List positions from getMaxValue, or -1 when the table's maximum is not in the list (indexOf
     * found no match).
     */
    private int maxData = 0;
    private int maxVoice = 0;

    private Typeface static_typeface;
    private DBManager db;
    Typeface face;
    Animation rotation;

    public com.google.android.gms.analytics.Tracker tracker;

    public String access_token;
    public String msisdn;
    public MyApplication application;
    private FirebaseAnalytics mFirebaseAnalytics;

    public PurchasePlanFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_purchase_plan_screen, container, false);

        view.setBackgroundColor(Color.WHITE);
        // Sets a static flag and lets the sliding menu open by swiping anywhere while this screen
        // is shown.
        Constant.isPlan = true;
        HomeActivity.menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        // These views belong to the host activity's layout, so this fragment assumes a host that
        // has all six ids.
        getActivity().findViewById(R.id.imageView_skip).setVisibility(View.GONE);
        getActivity().findViewById(R.id.tv_skip).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_back).setVisibility(View.GONE);
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.imageView_drawer).setVisibility(View.VISIBLE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        db = new DBManager(getActivity());
        final RadioButton anyNetwork = (RadioButton) view.findViewById(R.id.radioButton_anyNetwork);
        GPtoGP = (RadioButton) view.findViewById(R.id.radioButton_gp_to_gp);
        Typeface arialTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ARIAL.TTF");
        // The language preference defaults to "my" when unset, which picks the Zawgyi font for the
        // buy button and the bold font for any other value.
        if (PreferenceUtils.getStringPref(getActivity().getApplicationContext(),
                "flexiplan", "lang", "my").equalsIgnoreCase("my")) {
            face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/zawgyi.ttf");
        } else {
            face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Telenor-Bold.ttf");
        }

        rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);

        final RadioGroup networkGroup = (RadioGroup) view.findViewById(R.id.RadioGroup_network);
        networkGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedId) {
                // Reads the group's checked id rather than the checkedId argument; both give the
                // same button here.
                int selectedId = networkGroup.getCheckedRadioButtonId();

                if (selectedId == R.id.radioButton_anyNetwork) {
                    type = "Anynet";
                } else if (selectedId == R.id.radioButton_gp_to_gp) {
                    type = "Onnet";
                }
                // getMaxValue must run before setPlan because the one-day limits depend on the new
                // type.
                getMaxValue();
                setPlan();
            }
        });

        texTalktime = (TextView) view.findViewById(R.id.textView_talktime);
        texData = (TextView) view.findViewById(R.id.textView_data);
        texValidity = (TextView) view.findViewById(R.id.textView_validity);
        texSMS = (TextView) view.findViewById(R.id.textView_sms);
        static_type_text = (TextView) view.findViewById(R.id.textView_telenor);
        static_internet_tv = (CTextView) view.findViewById(R.id.static_internet_tv);
        TextView1 = (CTextView) view.findViewById(R.id.TextView1);
        txt_static_validity = (CTextView) view.findViewById(R.id.txt_static_validity);
        static_type_text.setText(R.string.telenor_telenor_static);
        // Only "my" and "en" set static_typeface; for any other language it stays null, and
        // setPlan applies it only under "my".
        if (PreferenceUtils.getStringPref(getActivity().getApplicationContext(),
                "flexiplan", "lang", "my").equalsIgnoreCase("my")) {
            static_typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/zawgyi.ttf");
            static_internet_tv.setTypeface(static_typeface);
            TextView1.setTypeface(static_typeface);
            txt_static_validity.setTypeface(static_typeface);
            static_type_text.setTypeface(static_typeface);
            anyNetwork.setTypeface(static_typeface);
            GPtoGP.setTypeface(static_typeface);
        }
        else if (PreferenceUtils.getStringPref(getActivity().getApplicationContext(),
                "flexiplan", "lang", "my").equalsIgnoreCase("en")) {
            static_typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ARIALBD.TTF");
            static_internet_tv.setTypeface(static_typeface);
            TextView1.setTypeface(static_typeface);
            txt_static_validity.setTypeface(static_typeface);
            anyNetwork.setTypeface(arialTypeface);
            GPtoGP.setTypeface(arialTypeface);
        }


        gridViewTalkTime = (ExpandableHeightGridView) view.findViewById(R.id.gridView_talktime);
        gridViewData = (ExpandableHeightGridView) view.findViewById(R.id.gridView_data);
        gridViewValidity = (ExpandableHeightGridView) view.findViewById(R.id.gridView_validity);
        gridViewSMS = (ExpandableHeightGridView) view.findViewById(R.id.gridView_sms);

        gridViewTalkTime.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // with 1-day validity, talk time above the 1-day maximum is locked
                if (isOneDaySelected && (position > maxVoice)) {
                    return;
                }

                // The lists hold strings taken from the JSON cache, so each value is parsed back
                // to an Integer before setPlan builds its query.
                talkTime = Integer.parseInt(listTalkTime.get(position));
                setPlan();
                adapterTalkTime.setSelectedPosition(position);
                adapterTalkTime.notifyDataSetChanged();
            }
        });

        gridViewData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // When maxData is -1, every position is greater than it, so with one-day validity
                // every data tap is ignored.
                if (isOneDaySelected && (position > maxData)) {
                    return;
                }

                data = Integer.parseInt(listData.get(position));
                setPlan();
                adapterData.setSelectedPosition(position);
                adapterData.notifyDataSetChanged();
            }
        });

        gridViewValidity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                valid = Integer.parseInt(listValidity.get(position));
                // Picking the validity value "1" switches on one-day mode; any other value
                // switches it off in the else branch.
                if (listValidity.get(position).equals("1")) {
                    isOneDaySelected = true;


                    // Pulls a talk-time pick above the one-day limit back to the limit, e.g.
                    // maxVoice 3 with position 5 selected moves the selection to 3 and sets
                    // talkTime from listTalkTime.get(3). The maxVoice >= 0 guard keeps get(-1)
                    // from being called.
                    if (maxVoice >= 0 && adapterTalkTime.getSelectedPosition() > maxVoice) {
                        adapterTalkTime.setSelectedPosition(maxVoice);
                        adapterTalkTime.notifyDataSetChanged();
                        talkTime = Integer.parseInt(listTalkTime.get(maxVoice));
                    }
                    if (maxData >= 0 && adapterData.getSelectedPosition() > maxData) {
                        adapterData.setSelectedPosition(maxData);
                        adapterData.notifyDataSetChanged();
                        data = Integer.parseInt(listData.get(maxData));
                    }

                    ToastUtils.showLong(getString(R.string.one_day_validity_toast));
                    // Hands each adapter its limit so it can mark positions past the maximum; the
                    // toast above runs on every one-day pick.
                    adapterData.setOneDay(isOneDaySelected, maxData);
                    adapterData.notifyDataSetChanged();
                    adapterTalkTime.setOneDay(isOneDaySelected, maxVoice);
                    adapterTalkTime.notifyDataSetChanged();
                    adapterValidity.setSelectedPosition(position);
                    adapterValidity.notifyDataSetChanged();
                } else {
                    isOneDaySelected = false;
                    // Passing -1 as the limit clears the one-day restriction on both adapters.
                    adapterTalkTime.setOneDay(isOneDaySelected, -1);
                    adapterTalkTime.notifyDataSetChanged();
                    adapterData.setOneDay(isOneDaySelected, -1);
                    adapterData.notifyDataSetChanged();
                    adapterValidity.setSelectedPosition(position);
                    adapterValidity.notifyDataSetChanged();
                }
                // Runs once after valid and any clamped talkTime or data have been set, so the
                // lookup sees the whole updated selection.
                setPlan();
            }
        });

        gridViewSMS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sms = Integer.parseInt(listSMS.get(position));
                setPlan();
                adapterSMS.setSelectedPosition(position);
                adapterSMS.notifyDataSetChanged();
            }
        });

        // The buy button lives in the activity layout, not in this view, so each onCreateView
        // re-enables it and replaces its click listener.
        Button button = (Button) getActivity().findViewById(R.id.button_buy);
        button.setTypeface(face);
        button.setText(getString(R.string.buy_now));
        button.setAlpha(1.0f);
        button.setEnabled(true);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // tracker is set in onCreate, which runs before this listener can exist.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("Click confirm button from FlexiPlan's home page")
                        .build());

                if (Utils.isNetworkAvailable(getActivity())) {
                    // On success the balance check starts with the saved number and the fresh
                    // token; the other callbacks only refresh or show a toast.
                    ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
                        @Override
                        public void success(String token) {
                            access_token = token;
                            new BalanceCheckAPI(PreferenceUtils.getStringPref(getActivity(), "flexiplan",
                                    "flexiplan_number", ""), access_token).execute();
                        }

                        @Override
                        public void unsuccessfulResult(Response response,
                                                       boolean clientError) {
                            // A client error starts a token refresh and still shows the response
                            // body, or a placeholder when the body is null.
                            if(clientError){
                                refreshAccessToken();
                            }
                            String msg;
                            if (response.body() != null) {
                                msg = response.body().toString();
                            } else {
                                msg = "<empty response body>";
                            }
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void failure(Call<ConnectTokensTO> call, Throwable t) {
                            Toast.makeText(getActivity(), "Failed to update token. Check connectivity and try again.", Toast.LENGTH_LONG).show();
                        }

                        // Both tap paths send an analytics event whether or not the network check
                        // passed.
                        @Override
                        public void noSignedInUser() {
                            // refreshAccessToken only stores a new token. The user has to tap buy
                            // again to start the balance check.
                            refreshAccessToken();
                        }
                    });
                } else {
                    ToastUtils.showLong(R.string.network_error);
                }

                // Logged on every buy tap, whether or not a network was available.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "2");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "buy_now");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "buy_now");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


            }
        });

        // The reset icon spins with the loaded rotate animation and init puts every grid back to
        // its default position.
        getActivity().findViewById(R.id.imageView_reset).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("Rearrange the bundle value")
                        .build());
                v.startAnimation(rotation);
                init();
            }
        });
        // Must come before onStart, because init reads the lists and adapters that getAllData
        // builds.
        getAllData();
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (MyApplication) getActivity().getApplication();
        tracker = application.getDefaultTracker();
        // Subscribes to the bundleview messaging topic each time the fragment is created.
        FirebaseMessaging.getInstance().subscribeToTopic("bundleview");
        // The static flag lets each notification intent be handled only once; it is set only after
        // a transaction is actually committed.
        if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().hasExtra("link_type") && !Constant.IS_HANDLED_NOTIFICATION_INTENT) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // link_type picks the target: history opens the history fragment, while the three
            // bundle types open plan details for plan_id.
            if (getActivity().getIntent().getStringExtra("link_type").equals("bundlehistory")) {

                ft.replace(R.id.body, new PurchaseHistoryFragment(), "history").addToBackStack(null)
                        .commit();

                Constant.IS_HANDLED_NOTIFICATION_INTENT = true;

            } else if (getActivity().getIntent().getStringExtra("link_type").equals("bundleselect")) {
                if (getActivity().getIntent().hasExtra("plan_id")) {

                    BundleModel model = DBManager.getInstance(getActivity()).getPlan(getActivity().getIntent().getStringExtra("plan_id"));
                    // A model with a null id means no plan matched; then nothing is committed and
                    // the flag stays false.
                    if (model.getId() != null) {
                        Bundle args = new Bundle();
                        args.putString("tml_flexiplan_bundle_id", model.getId());
                        ft.replace(R.id.body, PurchasePlanDetailsFragment.newInstance(args), "bundleselect")
                                .addToBackStack(null)
                                .commit();
                        Constant.IS_HANDLED_NOTIFICATION_INTENT = true;

                    }
                }
            } else if (getActivity().getIntent().getStringExtra("link_type").equals("bundlegift")) {
                // Unlike bundleselect, this branch and bundlepurchase do not check
                // hasExtra("plan_id") before the lookup.
                BundleModel model = DBManager.getInstance(getActivity()).getPlan(getActivity().getIntent().getStringExtra("plan_id"));
                if (model.getId() != null) {
                    Bundle args = new Bundle();
                    args.putString("tml_flexiplan_bundle_id", model.getId());
                    ft.replace(R.id.body, PurchasePlanDetailsFragment.newInstance(args), "bundlegift")
                            .addToBackStack(null)
                            .commit();
                    Constant.IS_HANDLED_NOTIFICATION_INTENT = true;

                }
            } else if (getActivity().getIntent().getStringExtra("link_type").equals("bundlepurchase")) {
                BundleModel model = DBManager.getInstance(getActivity()).getPlan(getActivity().getIntent().getStringExtra("plan_id"));
                if (model.getId() != null) {
                    Bundle args = new Bundle();
                    args.putString("tml_flexiplan_bundle_id", model.getId());
                    ft.replace(R.id.body, PurchasePlanDetailsFragment.newInstance(args), "bundlepurchase")
                            .addToBackStack(null)
                            .commit();
                    Constant.IS_HANDLED_NOTIFICATION_INTENT = true;

                }
            } else {
                getActivity().getIntent().getStringExtra("link_type").equals("bundleview");
            }
        }
    }



    /**
     * Resets every grid to its default position, clears one-day mode and on-net type, then
     * recomputes the plan; needs the four adapters and lists built by getAllData.
     */
    private void init() {
        adapterSMS.setSelectedPosition(default_SMS_index);
        adapterSMS.notifyDataSetChanged();

        adapterValidity.setSelectedPosition(default_VALIDITY_index);
        adapterValidity.notifyDataSetChanged();

        adapterData.setSelectedPosition(default_DATA_index);
        adapterData.notifyDataSetChanged();

        adapterTalkTime.setSelectedPosition(default_VOICE_index);
        adapterTalkTime.notifyDataSetChanged();

        isOneDaySelected = false;
        adapterTalkTime.setOneDay(isOneDaySelected, -1);
        adapterTalkTime.notifyDataSetChanged();
        adapterData.setOneDay(isOneDaySelected, -1);
        adapterData.notifyDataSetChanged();

        // If this changes the checked button, the group listener fires and runs getMaxValue and
        // setPlan with the old fields; the setPlan at the end then uses the default values.
        GPtoGP.setChecked(true);

        talkTime = Integer.parseInt(listTalkTime.get(default_VOICE_index));

        sms = Integer.parseInt(listSMS.get(default_SMS_index));

        data = Integer.parseInt(listData.get(default_DATA_index));

        valid = Integer.parseInt(listValidity.get(default_VALIDITY_index));
        setPlan();
    }

    @Override
    public void onStart() {
        // Runs each time the fragment becomes visible, so returning to this screen always shows
        // the default selection.
        super.onStart();
        init();
    }

    // positions of the largest voice and data values offered with 1-day validity
    private void getMaxValue() {

        // Finds the largest talk time offered with one-day validity for the current type and turns
        // it into a list position, e.g. a maximum of 60 with list ["30","60","100"] gives 1.
        String queryVoice = "SELECT MAX(CAST(voice AS signed)) AS voice FROM "
                + Constant.TABLE_PLAN + " WHERE validity ='1' AND type ='" + type + "';";
        maxVoice = listTalkTime.indexOf(String.valueOf((db.getMaxValue(queryVoice, "voice"))));

        String queryData = "SELECT MAX(data) as data FROM "
                + Constant.TABLE_PLAN + " WHERE validity ='1' AND type ='" + type + "';";
        // The same lookup for data; the result is -1 whenever the string form of the maximum is
        // not an entry of listData.
        maxData = (listData.indexOf(String.valueOf(db.getMaxValue(queryData, "data"))));
    }

    private void setPlan() {

        // Labels come from the four selected fields; valid == 1 unboxes the Integer, so a null
        // valid would throw.
        texTalktime.setText(talkTime + " " + getString(R.string.mins));
        if (PreferenceUtils.getStringPref(getActivity().getApplicationContext(),
                "flexiplan", "lang", "my").equalsIgnoreCase("my")) {
            texTalktime.setTypeface(static_typeface);
        }

        texSMS.setText(sms + "  " + getString(R.string.sms));
        texData.setText(Utils.getDataConversion(data));
        // A one-day validity is labelled with the days and hours strings; longer validity uses the
        // plural days string.
        if (valid == 1) {
            texValidity.setText(valid + " " + getString(R.string.days) + " " + getString(R.string.hours_string));
            if (PreferenceUtils.getStringPref(getActivity().getApplicationContext(),
                    "flexiplan", "lang", "my").equalsIgnoreCase("my")) {
                texValidity.setTypeface(static_typeface);
            }
        } else {
            texValidity.setText(valid + " " + getString(R.string._multiple_days));
            if (PreferenceUtils.getStringPref(getActivity().getApplicationContext(),
                    "flexiplan", "lang", "my").equalsIgnoreCase("my")) {
                texValidity.setTypeface(static_typeface);
            }
        }
        // Only a row matching all four values and the type counts as an available plan.
        String query = "SELECT * FROM " + Constant.TABLE_PLAN + " WHERE voice ='" + talkTime + "' AND data ='"
                + data + "' AND validity ='" + valid + "' AND sms ='" + sms + "' AND type ='" + type + "';";

        boolean isSelectable = false;

        // A result whose id is null means no such row; the model is still stored and passed on,
        // but the buy button is dimmed and disabled.
        if (db.getSavings(query).getId() != null) {
            bundleModel = db.getSavings(query);
            getActivity().findViewById(R.id.button_buy).setEnabled(true);
            getActivity().findViewById(R.id.button_buy).setAlpha(1.0f);
            isSelectable = true;
        } else {
            bundleModel = db.getSavings(query);
            getActivity().findViewById(R.id.button_buy).setAlpha(0.4f);
            getActivity().findViewById(R.id.button_buy).setEnabled(false);
            isSelectable = false;
            // Shown every time no row matches, including during init and type changes.
            ToastUtils.showLong(getString(R.string.this_combination_is_not_available));
        }
        ((HomeActivity) getActivity()).setPlan(bundleModel,isSelectable);
    }

    /**
     * Returns the cell view for a grid position. Visible cells are reused, e.g. first visible 3
     * with four children covers 3 to 6, so position 5 is child 2; any other position gets a new
     * view from the adapter.
     */
    public View getViewByPosition(int pos, ExpandableHeightGridView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private void getAllData() {
        // Values are distinct across both types, so the grids show the union; a combination
        // offered for only one type is refused later by setPlan.
        JSONArray jsonArray = new JSONArray();
        String queryVoice = "SELECT DISTINCT voice FROM " + Constant.TABLE_PLAN + " WHERE type='Onnet' OR type='Anynet'";
        jsonArray = db.getData(queryVoice, "voice");
        PreferenceUtils.saveStringPref(getActivity().getApplicationContext(),
                "flexiplan", "voice", jsonArray.toString());

        String queryData = "SELECT DISTINCT data FROM " + Constant.TABLE_PLAN + " WHERE type='Onnet' OR type='Anynet'";
        jsonArray = db.getData(queryData, "data");
        PreferenceUtils.saveStringPref(getActivity().getApplicationContext(),
                "flexiplan", "data", jsonArray.toString());

        String queryValidity = "SELECT DISTINCT validity FROM " + Constant.TABLE_PLAN + " WHERE type='Onnet' OR type='Anynet'";
        jsonArray = db.getData(queryValidity, "validity");
        PreferenceUtils.saveStringPref(getActivity().getApplicationContext(),
                "flexiplan", "validity", jsonArray.toString());

        String querySms = "SELECT DISTINCT sms FROM " + Constant.TABLE_PLAN + " WHERE type='Onnet' OR type='Anynet'";
        jsonArray = db.getData(querySms, "sms");
        PreferenceUtils.saveStringPref(getActivity().getApplicationContext(),
                "flexiplan", "sms", jsonArray.toString());

        // Lists and adapters are built first, then the plan is looked up, and only then are the
        // one-day limits computed.
        setVoice();
        setData();
        setValidity();
        setSMS();
        setPlan();
        getMaxValue();
    }

    private void setVoice() {

        // Clearing first keeps repeated calls from appending the same values twice.
        if (listTalkTime.size() > 0) {
            listTalkTime.clear();
        }

        String voiceData = PreferenceUtils.getStringPref(getActivity().getApplicationContext(),
                "flexiplan", "voice", "");
        // If the cache fails to parse the list stays empty, and the get on the default index then
        // throws.
        try {
            JSONArray jAry = new JSONArray(voiceData);
            for (int i = 0; i < jAry.length(); i++) {
                listTalkTime.add(jAry.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Selects the default talk time before the adapter is built with the same default
        // position.
        talkTime = Integer.parseInt(listTalkTime.get(default_VOICE_index));
        gridViewTalkTime.setExpanded(true);
        adapterTalkTime = new ItemAdapter(getActivity(), listTalkTime, default_VOICE_index, R.drawable.talktime_check, false);
        gridViewTalkTime.setAdapter(adapterTalkTime);
        adapterTalkTime.notifyDataSetChanged();
    }

    private void setData() {

        if (listData.size() > 0) {
            listData.clear();
        }

        String dataData = PreferenceUtils.getStringPref(getActivity().getApplicationContext(),
                "flexiplan", "data", "");
        try {
            JSONArray jAry = new JSONArray(dataData);
            for (int i = 0; i < jAry.length(); i++) {
                listData.add(jAry.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        data = Integer.parseInt(listData.get(default_DATA_index));
        gridViewData.setExpanded(true);
        // The final argument is true only for the data grid.
        adapterData = new ItemAdapter(getActivity(), listData, default_DATA_index, R.drawable.data_check, true);
        gridViewData.setAdapter(adapterData);
        adapterData.notifyDataSetChanged();

    }

    private void setValidity() {

        if (listValidity.size() > 0) {
            listValidity.clear();
        }

        String validityData = PreferenceUtils.getStringPref(getActivity().getApplicationContext(),
                "flexiplan", "validity", "");
        try {
            JSONArray jAry = new JSONArray(validityData);
            for (int i = 0; i < jAry.length(); i++) {
                listValidity.add(jAry.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        gridViewValidity.setExpanded(true);
        adapterValidity = new ItemAdapter(getActivity(), listValidity, default_VALIDITY_index, R.drawable.validity_check, false);
        // Validity is read from the default position like the other axes, which leaves one-day
        // mode off at start.
        valid = Integer.parseInt(listValidity.get(default_VALIDITY_index));
        gridViewValidity.setAdapter(adapterValidity);
        adapterValidity.notifyDataSetChanged();

    }

    private void setSMS() {


        if (listSMS.size() > 0) {
            listSMS.clear();
        }

        String SMSData = PreferenceUtils.getStringPref(getActivity().getApplicationContext(),
                "flexiplan", "sms", "");
        try {
            JSONArray jAry = new JSONArray(SMSData);
            for (int i = 0; i < jAry.length(); i++) {
                listSMS.add(jAry.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sms = Integer.parseInt(listSMS.get(default_SMS_index));
        gridViewSMS.setExpanded(true);
        adapterSMS = new ItemAdapter(getActivity(), listSMS, default_SMS_index, R.drawable.sms_check, false);
        gridViewSMS.setAdapter(adapterSMS);
        adapterSMS.notifyDataSetChanged();

    }

    /**
     * Checks the balance in the background while a non-cancellable progress dialog blocks the
     * screen, then opens plan details when the server reports success.
     */
    private class BalanceCheckAPI extends AsyncTask<String, String, ResponseHandle.Response> {

        public String msisdn;
        public String access_token;
        private KProgressHUD hud;

        public BalanceCheckAPI(String msisdn, String access_token) {
            this.msisdn = msisdn;
            this.access_token = access_token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setDetailsLabel("Balance Check in progress");
            hud.setCancellable(false);
            hud.show();
        }

        @Override
        protected ResponseHandle.Response doInBackground(String... params) {

            String fullUrl = "https://backend.example/FlexiPlanAppBackend/api/v1/get_balance";

            // The request parameters come from getParams, which takes the number from the
            // ConnectSdk id token rather than the msisdn field.
            return PBAPIHelper.getCallToServer(fullUrl, getParams(msisdn, access_token));

        }

        @Override
        protected void onPostExecute(ResponseHandle.Response output) {
            super.onPostExecute(output);
            if (hud != null) {
                hud.dismiss();
            }
            String result = null;
            try {
                if (output != null) {
                    // A 200 reply may still carry an invalid-token message; that case clears the
                    // login preference, logs out and restarts at the splash screen.
                    if (output.errorCode == 200) {
                        if (output.decription.toString().equalsIgnoreCase("[\"invalid access token\"]")) {
                            PreferenceUtils.saveBoolPref(getActivity().getApplicationContext(),
                                    "connect", "login", false);
                            ConnectSdk.logout();
                            Intent intent = new Intent(getActivity(), FPSplashActivity.class);
                            startActivity(intent);

                        } else {
                            // The reply nests a JSON string under "result"; only its status_code
                            // "200" stores current_balance and moves on.
                            JSONObject jsonResponse = Utils.getJsonObject(output.decription);
                            if (jsonResponse != null) {
                                Log.e("balance_check", output.decription);
                                result = jsonResponse.getString("result");
                                JSONObject balanceObj = new JSONObject(result);
                                if (balanceObj.getString("status_code").equals("200")) {
                                    PreferenceUtils.saveStringPref(getActivity(),
                                            "flexiplan", "balance", "" + balanceObj.getString("current_balance"));
                                    // bundleModel comes from the last setPlan, so navigation only
                                    // happens when the current selection matched a plan.
                                    if (bundleModel.getId() != null) {
                                        Bundle args = new Bundle();
                                        args.putString("tml_flexiplan_bundle_id", bundleModel.getId());
                                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                        ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                                        ft.replace(R.id.body, PurchasePlanDetailsFragment.newInstance(args), "details")
                                                .addToBackStack(null)
                                                .commit();
                                    }


                                }

                            }
                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected HashMap<String, String> getParams(String msisdn, String access_token) {
        // prepare parameters
        HashMap<String, String> params = new HashMap<String, String>();
        // Drops the first two characters of the authentication username; a username shorter than
        // two characters would throw.
        params.put("msisdn", ConnectSdk.getIdToken().getAuthenticationUsername().substring(2));
        params.put("access_token", access_token);
        params.put("version_code", "" + Utils.getAppVersionCode(getActivity().getApplicationContext()));
        params.put("platform", "android");

        return params;
    }

    /**
     * Requests a token again on a client error. Success only stores the token.
     */
    public void refreshAccessToken() {
        // Success only stores the new token and starts nothing; a client error requests another
        // token, which repeats as long as client errors continue.
        ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
            @Override
            public void success(String token) {
                access_token=token;
            }

            @Override
            public void unsuccessfulResult(Response response,
                                           boolean clientError) {
                if(clientError){
                    refreshAccessToken();
                }
                String msg;
                if (response.body() != null) {
                    msg = response.body().toString();
                } else {
                    msg = "<empty response body>";
                }
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(Call<ConnectTokensTO> call, Throwable t) {
                Toast.makeText(getActivity(), "Failed to update token. Check connectivity and try again.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void noSignedInUser() {
                // No user to ask a token for; asking again would only recurse.
            }
        });

    }
}
