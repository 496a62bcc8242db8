/*
 * Shows a plan confirmation page where the user can reshape a bundle, see its price and discount,
 * optionally gift it, and buy it. The plan id from the arguments is loaded from the local plan
 * table. Each of the four horizontal selectors edits bundleModel and then calls setPlan, which
 * finds the stored plan for the new combination, and setOffer, which searches for a neighbouring
 * plan with a bigger discount. The confirm button runs setPurchaseFromServer, which may check a
 * gift number with is_prepaid before GetPurchaseFromServer posts the purchase. The purchase reply
 * picks the next screen: spin bonus or success through SpinWinGetBonus, recharge, gift
 * verification, or a plan list refresh.
 */
package com.bridavio.myplan.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.myplan.adapter.ItemAdapter;
import com.bridavio.myplan.database.DBManager;
import com.bridavio.myplan.model.BundleModel;
import com.bridavio.myplan.utils.CTextView;
import com.bridavio.myplan.utils.Constant;
import com.bridavio.myplan.utils.CustomCheckBox;
import com.bridavio.myplan.utils.PreferenceUtils;
import com.bridavio.myplan.utils.ToastUtils;
import com.bridavio.myplan.utils.Utils;
import com.expandable.telenorview.ExpandableView;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.telvivik.telenor.mm.FPSplashActivity;
import com.telvivik.telenor.mm.HomeActivity;
import com.telvivik.telenor.mm.MyApplication;
import com.telenor.connect.ConnectSdk;
import com.telenor.connect.id.AccessTokenCallback;
import com.telenor.connect.id.ConnectTokensTO;
import com.telenorapps.api.PBAPIHelper;
import com.telenorapps.api.ResponseHandle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import mm.com.telenor.flexiplan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PurchasePlanDetailsFragment extends Fragment {

    /**
     * Inflated once in onCreateView and kept so that setOffer and the click listeners can reach
     * views inside the page after creation has returned.
     */
    private View rootView;
    /**
     * The four selector adapters are created by the addContentView methods. refreshDataView and
     * the validity listener move their selected positions, so all four must exist before setPlan
     * first runs.
     */
    private ItemAdapter adapterData;
    /**
     * Analytics tracker taken from the application in onCreate. Every click handler on the page
     * sends an event through it, and onResume reports the screen view with it.
     */
    public Tracker tracker;

    private ExpandableView validExpandableView;
    private ItemAdapter adapterSMS;
    private ItemAdapter adapterValidity;
    private ItemAdapter adapterTalkTime;
    /**
     * Found in the host activity rather than in rootView, so this is the activity's shared buy
     * button. The page enables and disables it and sets alpha 1 or 0.4 to match its state.
     */
    private Button btnContinue;
    private ExpandableView smsExpandableView;
    private ExpandableView talktimeExpandableView;
    private CheckBox checkBoxOffer;
    private EditText txtGiftNumber;

    private TextView txtSaving;
    private TextView txtTotal;
    private ScrollView scrollView;
    public String connect_id;
    private DBManager db;
    private BundleModel bundleModel;
    /**
     * True while a validity of 1 is chosen. The talk time and data listeners then ignore taps on
     * positions beyond maxVoice and maxData, and the adapters are told the caps through setOneDay.
     */
    private boolean isOneDaySelected = false;

    private KProgressHUD hud;
    /**
     * Option lists for the four selectors, filled from JSON arrays stored in preferences under
     * voice, validity, sms and data. Items are strings, so every lookup converts the int amount
     * with String.valueOf, and indexOf gives -1 when an amount is not listed.
     */
    private ArrayList<String> listTalkTime = new ArrayList<>();
    private ArrayList<String> listValidity = new ArrayList<>();
    private ArrayList<String> listSMS = new ArrayList<>();
    private ArrayList<String> listData = new ArrayList<>();
    /**
     * Positions in listData and listTalkTime, not amounts. getMaxValue overwrites both with the
     * list index of the largest data and voice found in one-day plans of the current type, and the
     * result is -1 when that maximum is not in the list.
     */
    private int maxData = 2;
    private int maxVoice = 3;
    /**
     * Label text for the talk time header. An exact type of Anynet gives Any Network and any other
     * type gives GP-GP, and refreshDataView uses it to choose which string resource goes into the
     * header.
     */
    private String networkType = "GP-GP";
    private ExpandableView dataExpandableView;

    /**
     * Integer copies of bundleModel's voice, data, SMS and validity, used to find selected
     * positions in the option lists. setPlan parses them again from bundleModel on every call, so
     * bundleModel stays the source of truth.
     */
    private int talktime;
    private int data;
    private int sms;
    private int valid;
    private EditText txtOwnNumber;
    /**
     * offerID is the plan id found by setOffer; originalID is the plan the user composed, updated
     * by setPlan.
     */
    private String offerID;
    private String originalID;
    /**
     * Read from preferences when the view is built and again when gifting is ticked.
     * setPurchaseFromServer copies it into locals.
     */
    private String registeredNumber;
    /**
     * Set by setPurchaseFromServer.
     */
    boolean gift = false;
    /**
     * Type field of the latest is_prepaid reply. The gift branches of setPurchaseFromServer
     * compare it with prepaid, ignoring case, to decide whether the purchase goes ahead or the
     * not-prepaid dialog is shown.
     */
    private String is_prepid;
    public MyApplication application;
    /**
     * The current typeface is reassigned several times in onCreateView. Which font a view receives
     * depends on the language branch that ran just before its setTypeface call.
     */
    private Typeface face;
    private TextView txtBalance;
    private Button contact_button;
    /**
     * Filled from a 403 purchase reply that carries a token, and passed on to the recharge page
     * when an insufficient-balance dialog is confirmed. The empty default means that no token is
     * added to that bundle.
     */
    private String token = "";

    /**
     * Created in onCreateView. Nothing else in the page reads it.
     */
    CallbackManager callbackManager;

    private CustomCheckBox checkBoxGift;
    /**
     * Turns the shared buy button back on whenever the fragment is shown or hidden, because a
     * confirm tap leaves it disabled at alpha 0.4 until some path enables it again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        btnContinue.setEnabled(true);
        btnContinue.setAlpha(1f);

    }

    /**
     * The bundle must carry tml_flexiplan_bundle_id. onCreateView reads it as the starting plan id
     * and stores it in originalID.
     */
    public static PurchasePlanDetailsFragment newInstance(Bundle bundle) {

        PurchasePlanDetailsFragment fragment = new PurchasePlanDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Latest token delivered by ConnectSdk callbacks. It is filled asynchronously, so it stays
     * null until a success callback has run. The no-gift purchase sends whatever value it holds at
     * that moment.
     */
    private String access_token;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.new_plan_detals, container, false);
        callbackManager = CallbackManager.Factory.create();

        rootView.setBackgroundColor(Color.WHITE);
        face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/zawgyi.ttf");
       // Stored connect id, empty by default. GetPurchaseFromServer passes this field into
       // getParams as connect_id.
       connect_id = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "connect_id", "");
        // Lets the sliding menu open from a swipe anywhere on the screen while this page is shown.
        HomeActivity.menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        // Adjusts the host activity's chrome for this page: the bottom bar holding the buy button
        // and the drawer icon are shown, and the reset, back and skip controls are hidden.
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.imageView_drawer).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_back).setVisibility(View.GONE);
        getActivity().findViewById(R.id.tv_skip).setVisibility(View.GONE);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollable_details);

        textView1 = (CTextView) rootView.findViewById(R.id.textView1);
        dataExpandableView = (ExpandableView) rootView.findViewById(R.id.internet_expandable_view);
        talktimeExpandableView = (ExpandableView) rootView.findViewById(R.id.talktime_expandable_view);
        smsExpandableView = (ExpandableView) rootView.findViewById(R.id.sms_expandable_view);
        validExpandableView = (ExpandableView) rootView.findViewById(R.id.valid_expandable_view);
        checkBoxOffer = (CheckBox) rootView.findViewById(R.id.checkBox_plan_offer);
        txtGiftNumber = (EditText) rootView.findViewById(R.id.editText_gift_no);
        contact_button = (Button) rootView.findViewById(R.id.contact_button);

        TextView txtSavings = (TextView) rootView.findViewById(R.id.textView_savings_title);
        TextView txtTotalTitle = (TextView) rootView.findViewById(R.id.textView_total_title);
        TextView txtBalanceTitle = (TextView) rootView.findViewById(R.id.textView_balance_title);
        TextView txtOwnNumberTitle = (TextView) rootView.findViewById(R.id.textView_mobile_no);
        TextView txtGiftNumberTitle = (TextView) rootView.findViewById(R.id.textView_gift_mobile_no);

        // The whole conditions string becomes one underlined, coloured link. Tapping it opens
        // DialogTrems with the offers URL stored for the current language.
        SpannableString s = new SpannableString(getString(R.string.conditions));


        s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
               tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("Click conditions apply").build());
                if (getActivity().getSupportFragmentManager() != null) {

                    FragmentManager fm = getActivity().getSupportFragmentManager();

                    String msg;


                    // A language of en, in any case, picks offers_url. Any other value, including
                    // the default my, picks offers_url_mm. Both fall back to an empty string when
                    // no plan list refresh has stored them.
                    if (PreferenceUtils.getStringPref(getActivity(), "flexiplan", "lang", "my").equalsIgnoreCase("en")) {
                        String terms_url = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "offers_url", "");
                        msg = terms_url ;

                    } else {
                        String terms_url = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "offers_url_mm", "");
                        msg =  terms_url;
                    }

                    DialogTrems  editNameDialog = DialogTrems.newInstance(msg);
                    editNameDialog.show(fm, "dialog");
                }
            }


            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        }, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(Utils.getColor(getActivity(), R.color.top_bar_color)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = (TextView) rootView.findViewById(R.id.CTextView_terms);
        textView.setText(s);
        // LinkMovementMethod lets the ClickableSpan receive taps, and the transparent highlight
        // hides the colour flash a pressed link would otherwise show.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);

        // Only the my language switches the terms link and the gift number field to the zawgyi
        // font loaded from assets.
        if (PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my").equalsIgnoreCase("my")) {
            textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/zawgyi.ttf"));
            txtGiftNumber.setTypeface(face);
        }
         // The buy button lives in the activity layout, so it is looked up through getActivity()
         // and not through rootView.
         btnContinue = (Button) getActivity().findViewById(R.id.button_buy);
         txtSaving = (TextView) rootView.findViewById(R.id.textView_savings_amount);
         txtTotal = (TextView) rootView.findViewById(R.id.textView_total_amount);
         txtBalance = (TextView) rootView.findViewById(R.id.textView_balance_amount);
         checkBoxGift = (CustomCheckBox) rootView.findViewById(R.id.checkBox_gift);
         txtOwnNumber = (EditText) rootView.findViewById(R.id.editText_mobile_no);
        // The starting plan id comes from the fragment arguments. setPlan may replace it later
        // with the id of the combination the user builds.
        originalID = getArguments().getString("tml_flexiplan_bundle_id");
        db = new DBManager(getActivity());
        bundleModel = db.getPlan(originalID);
        // When the plan is not in the local database (getPlan then gives a model with a null id),
        // the plan list is fetched and waited for with get(), then the lookup is tried again.
        // Exceptions are only printed. If the plan is still missing, the page is left unfilled and
        // the fetch's onPostExecute shows the plan builder.
        if (bundleModel.getId() == null) {
            Log.e("bundlemodel", "null");
            try {
                new GetBundlePlanFromServerUpdate().execute().get();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            } catch (ExecutionException e1) {
                e1.printStackTrace();
            }

            bundleModel = db.getPlan(originalID);
            Log.e("bundlemodel", "null");
            if (bundleModel.getId() == null) {
                return rootView;
            }
        }
        // Amounts are stored as strings. Integer.parseInt throws NumberFormatException for
        // anything that is not a plain integer, so plan rows must hold values such as 100 and not
        // 100.0.
        talktime = Integer.parseInt(bundleModel.getVoice());
        data = Integer.parseInt(bundleModel.getData());
        sms = Integer.parseInt(bundleModel.getSms());
        valid = Integer.parseInt(bundleModel.getValidity());
        // The gift checkbox appears only when the stored gift_allowed value is yes in any case.
        // GetBundlePlanFromServerUpdate writes that value when the result carries it.
        if (PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "gift_allowed", "no").equalsIgnoreCase("yes")) {
            checkBoxGift.setVisibility(View.VISIBLE);
            if (PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my").equalsIgnoreCase("my")) {
                checkBoxGift.setTypeface(face, Typeface.BOLD);
            }
        } else {
            checkBoxGift.setVisibility(View.GONE);
        }


        // A one-day plan turns on the one-day caps from the start. The adapters learn the caps
        // after getMaxValue has run further down.
        if (valid == 1) {
            isOneDaySelected = true;
        }

        // The headers are filled here from the opening amounts. setPlan refills them through
        // refreshDataView once the matching stored plan is known.
        dataExpandableView.fillData(R.drawable.drawable_internet, getString(R.string.internet), Utils.getDataConversion(data), false);
        dataExpandableView.setVisibleLayoutHeight(getResources().getDimensionPixelSize(R.dimen.new_visible_height));

        // Only the exact, case-sensitive string Anynet counts as any network. Every other type
        // shows GP-GP.
        if (bundleModel.getType().equals("Anynet")) {
            networkType = "Any Network";
        } else {
            networkType = "GP-GP";
        }
        talktimeExpandableView.fillData(R.drawable.drawble_talktime, getString(R.string.talk_time) + " [" + networkType + "]", String.valueOf(talktime) + " " + getString(R.string.mins), false);
        talktimeExpandableView.setVisibleLayoutHeight(getResources().getDimensionPixelSize(R.dimen.new_visible_height));

        smsExpandableView.fillData(R.drawable.drawable_savings, getString(R.string.sms), String.valueOf(sms) + " " + getString(R.string.sms), false);
        smsExpandableView.setVisibleLayoutHeight(getResources().getDimensionPixelSize(R.dimen.new_visible_height));

        // A validity of 1 gets the days string followed by the hours string. Any other count gets
        // the multiple-days string, so a validity of 7 shows 7 followed by that string.
        if (valid == 1) {
            if (PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my").equalsIgnoreCase("my")) {
                face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/zawgyi.ttf");
            }
            validExpandableView.fillData(R.drawable.drawable_valid, getString(R.string.valid_days), String.valueOf(valid) + " " + getString(R.string.days) + " " + getString(R.string.hours_string), false);
        } else {
            if (PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my").equalsIgnoreCase("my")) {
                face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/zawgyi.ttf");
            }

            validExpandableView.fillData(R.drawable.drawable_valid, getString(R.string.valid_days), String.valueOf(valid) + " " + getString(R.string._multiple_days), false);
        }
        validExpandableView.setVisibleLayoutHeight(getResources().getDimensionPixelSize(R.dimen.new_visible_height));

        // Building the selectors fills the four option lists. getMaxValue, setPlan and setOffer
        // all look positions up in those lists, so these calls must come before them.
        addContentViewTalkTime(talktimeExpandableView);
        addContentViewData(dataExpandableView);
        addContentViewSMS(smsExpandableView);
        addContentViewValid(validExpandableView);
        checkBoxOffer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tracker.send(new HitBuilders.EventBuilder()
                              .setCategory("Action")
                              .setAction("click upsell checkbox on confirmation page").build());
                if (isChecked) {
                    // Ticking switches the page to the plan found by setOffer, and unticking
                    // switches back to originalID. The amounts are reloaded so the selectors
                    // follow. refreshDataView(true) treats both plans as buyable, since both ids
                    // came from database rows.
                    bundleModel = db.getPlan(offerID);
                    talktime = Integer.parseInt(bundleModel.getVoice());
                    data = Integer.parseInt(bundleModel.getData());
                    sms = Integer.parseInt(bundleModel.getSms());
                    valid = Integer.parseInt(bundleModel.getValidity());

                } else {
                    bundleModel = db.getPlan(originalID);
                    talktime = Integer.parseInt(bundleModel.getVoice());
                    data = Integer.parseInt(bundleModel.getData());
                    sms = Integer.parseInt(bundleModel.getSms());
                    valid = Integer.parseInt(bundleModel.getValidity());

                }
                refreshDataView(true);
                // The caps are recomputed after the swap because getMaxValue filters by
                // bundleModel's type, which can differ between the offer plan and the composed
                // plan.
                getMaxValue();

            }
        });

        // Arial regular and bold and a display font are loaded from assets on every view build.
        // The my language keeps the zawgyi face for the titles, and other languages get Arial bold
        // and the display font.
        Typeface arialRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/ARIAL.TTF");
        Typeface arialBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/ARIALBD.TTF");
        Typeface togetherFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/together-webfont_0.ttf");
        txtSaving.setTypeface(face, Typeface.BOLD);
        txtTotal.setTypeface(face, Typeface.BOLD);
        txtBalance.setTypeface(face);

        txtGiftNumberTitle.setTypeface(face, Typeface.BOLD);
        txtOwnNumberTitle.setTypeface(face, Typeface.BOLD);
        txtTotalTitle.setTypeface(face, Typeface.BOLD);
        txtBalanceTitle.setTypeface(face);



        if (PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my").equalsIgnoreCase("my")) {
            txtSavings.setTypeface(face);
            textView1.setTypeface(face);

        } else {
            txtSavings.setTypeface(arialBold);
            textView1.setTypeface(togetherFont);
        }

        TextView textView2 = (TextView) rootView.findViewById(R.id.textview_footer_gift_alert);
        textView2.setTypeface(arialBold);


        // The shared buy button reads confirm on this page and starts enabled. setPlan may disable
        // it right away if the opening combination has no stored plan.
        btnContinue.setText(R.string.confirm);
        btnContinue.setAlpha(1f);
        btnContinue.setEnabled(true);

        // From here face holds the zawgyi font for my and a bold font otherwise. Only views styled
        // after this point, such as the buy button, receive the new value.
        if (PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my").equalsIgnoreCase("my")) {
            face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/zawgyi.ttf");
        } else {
            face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Telenor-Bold.ttf");
        }

        btnContinue.setTypeface(face);
        txtGiftNumber.setTypeface(arialRegular);
        txtOwnNumber.setTypeface(arialRegular);
        txtGiftNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
        registeredNumber = PreferenceUtils.getStringPref(getActivity(), "flexiplan", "flexiplan_registered_number", "");


        // Shows the signed-in user's number in local form: the first two characters of the
        // authentication username are dropped and a 0 is put in front. A username of 951234 shows
        // as 01234. The gift check later compares the gift number against this text.
        txtOwnNumber.setText("0" + ConnectSdk.getIdToken().getAuthenticationUsername().substring(2));
        // The own number is only shown and used in the comparison, so editing is turned off.
        txtOwnNumber.setEnabled(false);


        // Returning false leaves the done action to the default handling, so the listener changes
        // nothing about how the key behaves.
        txtGiftNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (event != null) {

                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    }
                }

                return false;
            }
        });

        // Opens the contact picker for the gift number and clears any earlier validation error,
        // since the field is about to be refilled.
        contact_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                doLaunchContactPicker(txtGiftNumber);
                txtGiftNumber.setError(null);
            }
        });

        rootView.findViewById(R.id.imageView_edit_my_number).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {


            }
        });
        // Ticking shows the gift alert, the gift number field, its title and the contact button,
        // and scrolls to the bottom. Unticking hides them and scrolls to the top. The scroll is
        // posted so that it runs after the visibility changes have been laid out.
        checkBoxGift.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("Click Gift this option box").build());

                rootView.findViewById(R.id.content_gift_alert).setVisibility((isChecked ? View.VISIBLE : View.GONE));
                txtGiftNumber.setEnabled(isChecked);
                txtGiftNumber.setVisibility((isChecked ? View.VISIBLE : View.INVISIBLE));
                txtGiftNumberTitle.setVisibility((isChecked ? View.VISIBLE : View.INVISIBLE));
                contact_button.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(isChecked ? View.FOCUS_DOWN : View.FOCUS_UP);
                    }
                });

                // Ticking also reloads the registered number, refreshes the own-number text and
                // requests a fresh token. Success only stores the token, because the gift purchase
                // asks for another token before it posts.
                if (isChecked) {
                    registeredNumber = PreferenceUtils.getStringPref(getActivity(), "flexiplan", "flexiplan_registered_number", "");
                    txtOwnNumber.setText("0" + ConnectSdk.getIdToken().getAuthenticationUsername().substring(2));
                    ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
                        @Override
                        public void success(String s) {
                            access_token = s;


                        }

                        @Override
                        public void unsuccessfulResult(Response<ConnectTokensTO> response, boolean b) {
                            // A true flag from the SDK starts another request through
                            // refreshAccessToken. The toast shows the response body, or a
                            // placeholder when the body is null, in either case.
                            if (b) {
                                refreshAccessToken();
                            }

                            String message = response.body() != null ? response.body().toString() : "<empty response body>";

                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void failure(Call<ConnectTokensTO> call, Throwable throwable) {
                            Toast.makeText(getActivity(), "Failed to update token. Check connectivity and try again.", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void noSignedInUser() {
                            refreshAccessToken();
                        }
                    });
                }
            }
        });
        // Disabling the button first blocks a second tap while the purchase is prepared. Each
        // rejection path in setPurchaseFromServer turns it back on.
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                         .setCategory("Action")
                         .setAction("Confirm to Purchase").build());
                btnContinue.setAlpha(0.4f);
                btnContinue.setEnabled(false);
                Bundle bundle = new Bundle();
                // bundleModel is reloaded from the id the upsell box points at, so the purchase
                // uses a stored row with its real id and price and not an edited copy.
                if (checkBoxOffer.isChecked()) {
                    bundleModel = db.getPlan(offerID);
                } else {
                    bundleModel = db.getPlan(originalID);
                }
                bundle.putString("tml_flexiplan_bundle_id", bundleModel.getId());
               setPurchaseFromServer();
            }
        });
        rootView.findViewById(R.id.scroll_ontent_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            }
        });
        // Order matters here. The caps come first so one-day limits are known, then setPlan
        // settles bundleModel and originalID, then setOffer searches from that plan.
        getMaxValue();
        setPlan();
        setOffer();
        if (isOneDaySelected) {
            adapterTalkTime.setOneDay(isOneDaySelected, maxVoice);
            adapterData.setOneDay(isOneDaySelected, maxData);
        }

        // The token is requested once when the page is built, so that the no-gift purchase has
        // one. The value arrives later through success.
        ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
            @Override
            public void success(String s) {
                access_token = s;

            }

            @Override
            public void unsuccessfulResult(Response<ConnectTokensTO> response, boolean b) {
                if(b){
                    refreshAccessToken();
                }

                String message = response.body()!=null ? response.body().toString() : "<empty response body>";

                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(Call<ConnectTokensTO> call, Throwable throwable) {
                Toast.makeText(getActivity(), "Failed to update token. Check connectivity and try again.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void noSignedInUser() {
                refreshAccessToken();
            }
        });

        // Subscribes the device to the messaging topic named by the bundle_select resource.
        // onCreate subscribes to a fixed topic name as well.
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.bundle_select));


        return rootView;
    }

    /**
     * Runs before onCreateView, so application and tracker are ready when the click listeners
     * built there fire.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (MyApplication) getActivity().getApplication();
        tracker = application.getDefaultTracker();

        FirebaseMessaging.getInstance().subscribeToTopic("bundleselect");
    }

    /**
     * Reports a screen view each time the page resumes, including after returning from another
     * screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        tracker.setScreenName("Up-selling screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Moves the four selectors to the current amounts and redraws the headers, saving, total and
     * balance from bundleModel, then passes the plan and its availability to the host activity. An
     * amount missing from its list gives that adapter position -1.
     */
    private void refreshDataView(boolean isAvailable) {
        int xpos = listTalkTime.indexOf(String.valueOf(talktime));
        int ypos = listData.indexOf(String.valueOf(data));
        int zpos = listSMS.indexOf(String.valueOf(sms));
        int npos = listValidity.indexOf(String.valueOf(valid));

        adapterData.setSelectedPosition(ypos);
        adapterSMS.setSelectedPosition(zpos);
        adapterTalkTime.setSelectedPosition(xpos);
        adapterValidity.setSelectedPosition(npos);

        // Shows the discount with a percent sign. After a setPlan miss it shows 0%, because
        // setPlan has set the discount to 0.
        txtSaving.setText(bundleModel.getDiscount() + "%");
        dataExpandableView.fillData(R.drawable.drawable_internet, getString(R.string.internet), Utils.getDataConversion(Integer.parseInt(bundleModel.getData())), false);
        dataExpandableView.setVisibleLayoutHeight(getResources().getDimensionPixelSize(R.dimen.new_visible_height));
        if (bundleModel.getType().equals("Anynet")) {
            networkType = "Any Network";
        } else {
            networkType = "GP-GP";
        }
        String txtTelenor = getString(R.string.telenor_telenor);
        String txtAnyNumber = getString(R.string.any_number);
        // GP-GP picks the telenor_telenor string resource for the header and any other type picks
        // any_number. The minutes value comes straight from bundleModel's voice string.
        if (networkType.equalsIgnoreCase("GP-GP")) {
            talktimeExpandableView.fillData(R.drawable.drawble_talktime, getString(R.string.talk_time) + " [" + txtTelenor + "]", bundleModel.getVoice() + " " + getString(R.string.mins), false);
        } else {
            talktimeExpandableView.fillData(R.drawable.drawble_talktime, getString(R.string.talk_time) + " [" + txtAnyNumber + "]", bundleModel.getVoice() + " " + getString(R.string.mins), false);

        }
        talktimeExpandableView.setVisibleLayoutHeight(getResources().getDimensionPixelSize(R.dimen.new_visible_height));
        smsExpandableView.fillData(R.drawable.drawable_savings, getString(R.string.sms), bundleModel.getSms() + " " + getString(R.string.sms), false);
        smsExpandableView.setVisibleLayoutHeight(getResources().getDimensionPixelSize(R.dimen.new_visible_height));
        // Compares the validity string with 1, the same rule onCreateView applies to the int, so
        // both places choose the same label.
        if (bundleModel.getValidity().equalsIgnoreCase("1")) {
            validExpandableView.fillData(R.drawable.drawable_valid, getString(R.string.valid_days), bundleModel.getValidity() + " " + getString(R.string.days) + " " + getString(R.string.hours_string), false);
        } else {
            validExpandableView.fillData(R.drawable.drawable_valid, getString(R.string.valid_days), bundleModel.getValidity() + " " + getString(R.string._multiple_days), false);
        }
        validExpandableView.setVisibleLayoutHeight(getResources().getDimensionPixelSize(R.dimen.new_visible_height));


        // The price string must parse as a float. Locale.ENGLISH keeps a dot decimal separator
        // whatever the device locale. After a setPlan miss the total shows the price as 0.
        txtTotal.setText(String.format(Locale.ENGLISH, getString(R.string.bundle_price), Float.parseFloat(bundleModel.getPrice())));
        // The balance comes from the stored balance preference, 0.0 when none has been saved, and
        // is formatted the same way as the total.
        txtBalance.setText(String.format(Locale.ENGLISH, getString(R.string.balance_price), Float.parseFloat(PreferenceUtils.getStringPref(getActivity(), "flexiplan", "balance", "0.0"))));

        ((HomeActivity) getActivity()).setPlan(bundleModel, isAvailable);


    }

    /**
     * Asks the plan table for the largest voice and data among one-day plans of bundleModel's type
     * and stores their positions in the option lists. If the largest one-day voice is 100 and 100
     * is the fifth talk time entry, maxVoice becomes 4. Voice is cast in the query before MAX and
     * data is taken as stored. Each value found must print, through String.valueOf, exactly like a
     * list entry to be found.
     */
    private void getMaxValue() {

        String selectQuery = "SELECT MAX(CAST(voice AS signed)) AS voice FROM " + Constant.TABLE_PLAN + " WHERE validity ='1' AND type ='" + bundleModel.getType() + "';";
        maxVoice = listTalkTime.indexOf(String.valueOf(db.getMaxValue(selectQuery, "voice")));
        selectQuery = "SELECT MAX(data) as data FROM " + Constant.TABLE_PLAN + " WHERE validity ='1' AND type ='" + bundleModel.getType() + "';";
        maxData = listData.indexOf(String.valueOf(db.getMaxValue(selectQuery, "data")));


    }

    /**
     * Rebuilds bundleModel from the four amounts and type the user has selected. It looks up a
     * stored plan matching voice, data, validity, SMS and type all at once. On a match, the stored
     * row replaces bundleModel, bringing its id, price and discount, and becomes originalID. With
     * no match, the edited model is kept, its discount and price are set to "0", and the shared
     * buy button is disabled.
     */
    private void setPlan() {

        talktime = Integer.parseInt(bundleModel.getVoice());
        data = Integer.parseInt(bundleModel.getData());
        sms = Integer.parseInt(bundleModel.getSms());
        valid = Integer.parseInt(bundleModel.getValidity());
        boolean isAvailable;
        // Every value is placed in quotes in the SQL text, so each must match the stored column
        // text exactly, and the type check is part of the match.
        String selectQuery = "SELECT * FROM " + Constant.TABLE_PLAN + " WHERE voice ='" + bundleModel.getVoice() + "' AND data ='" + bundleModel.getData() + "' AND validity ='" + bundleModel.getValidity() + "' AND sms ='" + bundleModel.getSms() + "' AND type ='" + bundleModel.getType() + "';";
        // For a hit, getSavings runs twice: once to test the id and once to take the row.
        String getid = db.getSavings(selectQuery).getId();
        if (getid != null) {
            // button_buy is the same shared view as btnContinue, so this also decides whether the
            // confirm tap can be made.
            this.getActivity().findViewById(R.id.button_buy).setEnabled(true);
            this.getActivity().findViewById(R.id.button_buy).setAlpha(1f);
            bundleModel = db.getSavings(selectQuery);
            isAvailable = true;
            // originalID follows the latest valid combination. Unticking the upsell therefore
            // returns to what the user composed, not to the plan the page opened with.
            originalID = bundleModel.getId();
        } else {
            this.getActivity().findViewById(R.id.button_buy).setAlpha(0.4f);
            this.getActivity().findViewById(R.id.button_buy).setEnabled(false);
            bundleModel.setDiscount("0");
            bundleModel.setPrice("0");
            // false travels through refreshDataView to the host activity's setPlan, together with
            // the edited model.
            isAvailable = false;

            ToastUtils.showLong(getString(R.string.this_combination_is_not_available));
        }
        // Runs on both outcomes, so the selectors, headers and totals always reflect bundleModel
        // after setPlan.
        refreshDataView(isAvailable);


    }

    /**
     * Looks for a neighbouring plan with a bigger discount than the current one. Starting from the
     * current positions, each pass of the loop moves one step along data, then talk time, then
     * SMS. At each step it queries a plan that differs from bundleModel in only that one field.
     * The first candidate whose discount beats the current plan's becomes offerID, and the
     * upsell checkbox is shown with a label describing it.
     */
    private void setOffer() {
        // Here ypos indexes talk time and xpos indexes data, the reverse of the naming in
        // refreshDataView. All three positions start at the current amount's index.
        int ypos = listTalkTime.indexOf(String.valueOf(talktime));
        int xpos = listData.indexOf(String.valueOf(data));
        int zpos = listSMS.indexOf(String.valueOf(sms));
        // These hold the current amounts as text. Only the value for the winning dimension is
        // replaced, and only that one appears in the label.
        String txtData = String.valueOf(data);
        String txtTalkTime = String.valueOf(talktime);
        String txtSMS = String.valueOf(sms);

        String disc = "";
        boolean processing = true;
        boolean isData = false;
        boolean isTalkTime = false;
        boolean isSMS = false;
        // Each pass advances every dimension that is not yet at its last index, and the loop ends
        // when a candidate wins or all three sit at their last index. With 5 data, 4 talk time and
        // 3 SMS values and start positions 1, 0 and 0, the passes query data at 1, 2 and 3, talk
        // time at 0, 1 and 2, and SMS at 0 and 1. The stop check at the top of the fourth pass
        // then ends the loop.
        while (processing) {

            if (xpos + 1 == listData.size() && ypos + 1 == listTalkTime.size() && zpos + 1 == listSMS.size()) {
                processing = false;
            }
            // On the first pass this queries the current data value itself, which returns the
            // current plan, whose discount ties and cannot win. xpos++ then moves to the next list
            // entry.
            if (processing && xpos != listData.size() - 1) {
                String data_txt = listData.get(xpos);
                String getid;
                String selectQuery = "SELECT * FROM " + Constant.TABLE_PLAN + " WHERE voice ='" + bundleModel.getVoice() + "' AND data ='" + data_txt + "' AND validity ='" + bundleModel.getValidity() + "' AND sms ='" + bundleModel.getSms() + "' AND type ='" + bundleModel.getType() + "';";
                BundleModel candidate = db.getSavings(selectQuery);
                getid = candidate.getId();
                if (getid != null) {
                    // candidateDiscount and currentDiscount are fields. When this guard skips the
                    // parsing, they keep the values from the previous comparison.
                    if ((bundleModel.getDiscount() != null)) {
                        candidateDiscount = Float.parseFloat(candidate.getDiscount());
                        currentDiscount = Float.parseFloat(bundleModel.getDiscount());
                    }
                }
                if (getid != null) {
                    // Data candidates compare rounded discounts. 10.4 against 10.0 gives 10 and 10
                    // and does not win, while 10.6 gives 11 and does. The talk time and SMS
                    // branches below compare the floats directly.
                    int roundedCandidate = Math.round(candidateDiscount);
                    int roundedCurrent = Math.round(currentDiscount);
                    if (roundedCandidate > roundedCurrent) {
                        isData = true;
                        isTalkTime = false;
                        isSMS = false;
                        processing = false;
                        offerID = candidate.getId();
                        disc = candidate.getDiscount();
                        txtData = data_txt;

                    }
                }
                xpos++;
            }
            // Varies voice only and keeps data, validity, SMS and type from bundleModel, so each
            // candidate differs from the current plan in one field.
            if (processing && ypos != listTalkTime.size() - 1) {
                String talk_txt = listTalkTime.get(ypos);
                String getid;

                String
                selectQuery = "SELECT * FROM " + Constant.TABLE_PLAN + " WHERE voice ='" + talk_txt + "' AND data ='" + bundleModel.getData() + "' AND validity ='" + bundleModel.getValidity() + "' AND sms ='" + bundleModel.getSms() + "' AND type ='" + bundleModel.getType() + "';";
                BundleModel candidate = db.getSavings(selectQuery);
                getid = candidate.getId();

                if (getid != null) {
                    candidateDiscount = Float.parseFloat(candidate.getDiscount());
                    currentDiscount = Float.parseFloat(bundleModel.getDiscount());

                    // A strict greater-than check, so an equal discount never becomes the offer.
                    if (candidateDiscount > currentDiscount) {
                        isData = false;
                        isTalkTime = true;
                        isSMS = false;
                        processing = false;
                        offerID = candidate.getId();
                        disc = candidate.getDiscount();
                        txtTalkTime = talk_txt;
                    }
                }
                ypos++;
            }

            // Varies SMS only, with the same one-field rule. Because the branches run in this
            // order within a pass, data wins over talk time and talk time over SMS.
            if (processing && zpos != listSMS.size() - 1) {
                String sms_txt = listSMS.get(zpos);
                String getid;
                String
                selectQuery = "SELECT * FROM " + Constant.TABLE_PLAN + " WHERE voice ='" + bundleModel.getVoice() + "' AND data ='" + bundleModel.getData() + "' AND validity ='" + bundleModel.getValidity() + "' AND sms ='" + sms_txt + "' AND type ='" + bundleModel.getType() + "';";
                BundleModel candidate = db.getSavings(selectQuery);
                getid = candidate.getId();

                if (getid != null) {
                    candidateDiscount = Float.parseFloat(candidate.getDiscount());
                    currentDiscount = Float.parseFloat(bundleModel.getDiscount());

                    if (candidateDiscount > currentDiscount) {
                        isData = false;
                        isTalkTime = false;
                        isSMS = true;
                        processing = false;
                        offerID = candidate.getId();
                        disc = candidate.getDiscount();
                        txtSMS = sms_txt;
                    }
                }
                zpos++;
            }




        }
        // The label names only the winning dimension. Data goes through Utils.getDataConversion,
        // while talk time and SMS show the raw amount. Talk time 200 with a discount string of 15
        // gives " Buy 200 Talk-Time and Save 15%".
        String offer = " Buy %s and Save s%";

        if (isData) {
            offer = " Buy " + Utils.getDataConversion(Integer.parseInt(txtData)) + " and Save " + disc + "%";
            rootView.findViewById(R.id.checkBox_content).setVisibility(View.VISIBLE);
        } else if (isTalkTime) {
            offer = " Buy " + txtTalkTime + " Talk-Time and Save " + disc + "%";
            rootView.findViewById(R.id.checkBox_content).setVisibility(View.VISIBLE);
        } else if (isSMS) {
            offer = " Buy " + txtSMS + " SMS and Save " + disc + "%";
            rootView.findViewById(R.id.checkBox_content).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the offer row's space in the layout, so the page does not shift when
            // no offer is found.
            rootView.findViewById(R.id.checkBox_content).setVisibility(View.INVISIBLE);

        }

        // The text is set whether or not an offer was found. When nothing wins, the box keeps the
        // initial text, but its row is invisible.
        checkBoxOffer.setText(offer);
        // Unticks the upsell so a new offer is never preselected. If the box was ticked, this
        // fires its listener, which reloads the plan under originalID.
        checkBoxOffer.setChecked(false);
    }

    /**
     * candidateDiscount and currentDiscount are fields so that the comparisons in setOffer can
     * share them across branches and across calls.
     */
    CTextView textView1;
    float candidateDiscount, currentDiscount;

    /**
     * Builds the talk time selector. It fills listTalkTime from the voice preference's JSON array,
     * preselects the current amount, and on a tap writes the new voice into bundleModel and reruns
     * setPlan and setOffer. A JSON error only prints its trace and leaves the list as it was.
     */
    public void addContentViewTalkTime(final ExpandableView expandableView) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.view_content_internet, null);

        final HorizontalListView horizontalListView = (HorizontalListView) layout.findViewById(R.id.hlv_data);
        JSONArray array;

        String stringPref = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "voice", "");

        try {
            array = new JSONArray(stringPref);
            // The list is cleared before refilling so that building the selector again does not
            // add duplicate entries.
            if (listTalkTime.size() > 0) {
                listTalkTime.clear();
            }
            for (int i = 0; i < array.length(); i++) {
                // Each element is stored through toString, so a JSON number 100 becomes the text
                // 100, which is the form String.valueOf produces for the int amounts.
                listTalkTime.add(array.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        int ypos = listTalkTime.indexOf(String.valueOf(talktime));

        adapterTalkTime = new ItemAdapter(getActivity(), listTalkTime, ypos, R.drawable.talktime_check, false);
        horizontalListView.setAdapter(adapterTalkTime);
        adapterTalkTime.notifyDataSetChanged();
        horizontalListView.setAdapter(adapterTalkTime);
        horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                // Under one-day validity, taps beyond maxVoice are ignored, so no one-day
                // combination with more talk time than any stored one-day plan can be picked.
                if (isOneDaySelected && position > maxVoice) {
                    return;
                }
                talktimeExpandableView.collapse();

                // bundleModel is updated before setPlan because setPlan reads the amounts back
                // from bundleModel, not from the int fields.
                talktime = Integer.parseInt(listTalkTime.get(position));
                bundleModel.setVoice(String.valueOf(talktime));
                // This header has no network label. The refreshDataView call inside setPlan
                // redraws it with the label right after.
                talktimeExpandableView.fillData(R.drawable.drawble_talktime, getString(R.string.talk_time), talktime + " " + getString(R.string.mins), false);

                setPlan();
                setOffer();
                adapterTalkTime.setSelectedPosition(position);
                adapterTalkTime.notifyDataSetChanged();


            }
        });
        expandableView.addContentView(layout);
    }

    /**
     * Builds the data selector the same way, from the data preference. Data amounts are shown
     * through Utils.getDataConversion, and one-day validity caps taps at maxData.
     */
    public void addContentViewData(final ExpandableView expandableView) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.view_content_internet, null);

        final HorizontalListView horizontalListView = (HorizontalListView) layout.findViewById(R.id.hlv_data);
        JSONArray array;

        String stringPref = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "data", "");
        try {
            array = new JSONArray(stringPref);
            if (listData.size() > 0) {
                listData.clear();
            }
            for (int i = 0; i < array.length(); i++) {
                listData.add(array.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int xpos = listData.indexOf(String.valueOf(data));

        adapterData = new ItemAdapter(getActivity(), listData, xpos, R.drawable.data_check, true);
        horizontalListView.setAdapter(adapterData);
        adapterData.notifyDataSetChanged();
        horizontalListView.setAdapter(adapterData);
        horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                // Under one-day validity, taps beyond maxData are ignored, the same rule the talk
                // time selector applies with maxVoice.
                if (isOneDaySelected && position > maxData) {
                    return;
                }
                dataExpandableView.collapse();

                data = Integer.parseInt(listData.get(position));

                dataExpandableView.fillData(R.drawable.drawable_internet, getString(R.string.internet), Utils.getDataConversion(data), false);
                // The new amount goes into bundleModel before setPlan, which rebuilds the plan
                // from bundleModel's fields.
                bundleModel.setData(String.valueOf(data));
                setPlan();
                setOffer();
                adapterData.setSelectedPosition(position);
                adapterData.notifyDataSetChanged();
            }
        });
        expandableView.addContentView(layout);
    }

    /**
     * Builds the SMS selector from the sms preference. Unlike talk time and data, it has no
     * one-day cap, so every position can be tapped.
     */
    public void addContentViewSMS(final ExpandableView expandableView) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.view_content_internet, null);

        final HorizontalListView horizontalListView = (HorizontalListView) layout.findViewById(R.id.hlv_data);
        JSONArray array;

        String stringPref = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "sms", "");

        try {
            array = new JSONArray(stringPref);
            if (listSMS.size() > 0) {
                listSMS.clear();
            }
            for (int i = 0; i < array.length(); i++) {
                listSMS.add(array.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        int ypos = listSMS.indexOf(String.valueOf(sms));

        adapterSMS = new ItemAdapter(getActivity(), listSMS, ypos, R.drawable.sms_check, false);
        horizontalListView.setAdapter(adapterSMS);
        adapterSMS.notifyDataSetChanged();

        horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                // The amount is written into bundleModel before setPlan, which then looks for the
                // stored plan with this SMS count.
                sms = Integer.parseInt(listSMS.get(position));
                bundleModel.setSms(String.valueOf(sms));
                smsExpandableView.fillData(R.drawable.drawable_sms, getString(R.string.sms), sms + " " + getString(R.string.sms), false);
                setPlan();
                setOffer();
                adapterSMS.setSelectedPosition(position);
                adapterSMS.notifyDataSetChanged();
                // Collapsing comes last here, after setPlan, setOffer and the selection update
                // have run.
                smsExpandableView.collapse();
            }
        });
        expandableView.addContentView(layout);
    }

    /**
     * Builds the validity selector from the validity preference. Choosing 1 turns on the one-day
     * caps and pulls talk time and data down to them, and any other value lifts the caps.
     */
    public void addContentViewValid(final ExpandableView expandableView) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.view_content_internet, null);

        final HorizontalListView horizontalListView = (HorizontalListView) layout.findViewById(R.id.hlv_data);
        JSONArray array;
        String stringPref = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "validity", "");
        try {
            array = new JSONArray(stringPref);
            if (listValidity.size() > 0) {
                listValidity.clear();
            }

            for (int i = 0; i < array.length(); i++) {
                listValidity.add(array.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int ypos = listValidity.indexOf(String.valueOf(valid));

        adapterValidity = new ItemAdapter(getActivity(), listValidity, ypos, R.drawable.validity_check, false);
        horizontalListView.setAdapter(adapterValidity);
        adapterValidity.notifyDataSetChanged();

        horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                valid = Integer.parseInt(listValidity.get(position));
                // If maxVoice is 3 and the talk time selector sits at 5, it drops to 3 and
                // talktime takes the entry at index 3. The plan lookup that follows then starts
                // from an allowed amount. The same applies to data with maxData.
                if (listValidity.get(position).equals("1")) {
                    isOneDaySelected = true;
                    // change selected talk time and data according to MAX Value of one Day Validity
                    if (maxVoice >= 0 && adapterTalkTime.getSelectedPosition() > maxVoice) {
                        adapterTalkTime.setSelectedPosition(maxVoice);
                        adapterTalkTime.notifyDataSetChanged();
                        talktime = Integer.parseInt(listTalkTime.get(maxVoice));
                        bundleModel.setVoice(String.valueOf(talktime));
                    }
                    if (maxData >= 0 && adapterData.getSelectedPosition() > maxData) {
                        adapterData.setSelectedPosition(maxData);
                        adapterData.notifyDataSetChanged();
                        data = Integer.parseInt(listData.get(maxData));
                        bundleModel.setData(String.valueOf(data));
                    }

                    ToastUtils.showLong(getString(R.string.one_day_validity_toast));
                    // The adapters get the caps after any clamping, and both are redrawn so they
                    // can show the one-day state.
                    adapterData.setOneDay(isOneDaySelected, maxData);
                    adapterData.notifyDataSetChanged();
                    adapterTalkTime.setOneDay(isOneDaySelected, maxVoice);
                    adapterTalkTime.notifyDataSetChanged();
                    adapterValidity.setSelectedPosition(position);
                    adapterValidity.notifyDataSetChanged();


                } else {
                    // Any other validity passes -1 as the cap, which lifts the one-day limit in
                    // both adapters.
                    isOneDaySelected = false;
                    adapterTalkTime.setOneDay(isOneDaySelected, -1);
                    adapterTalkTime.notifyDataSetChanged();
                    adapterData.setOneDay(isOneDaySelected, -1);
                    adapterData.notifyDataSetChanged();
                    adapterValidity.setSelectedPosition(position);
                    adapterValidity.notifyDataSetChanged();
                }

                // Validity is written last, so setPlan queries with the new validity together with
                // any clamped talk time and data.
                bundleModel.setValidity(String.valueOf(valid));
                setPlan();
                setOffer();
                validExpandableView.collapse();
            }
        });
        expandableView.addContentView(layout);
    }

    /**
     * Builds the purchase form. The msisdn field comes from the signed-in username without its
     * first two characters, not from the msisdn argument, and platform is always android. Any
     * non-null gift, including an empty one, subscribes the device to the bundlegift topic, and
     * every call subscribes to bundlepurchase.
     */
    protected HashMap<String, String> getParams(String lang, String msisdn, String amount,
                                                String addition_info, String last_sync_time, String voice,
                                                String data, String sms, String validity, String type,
                                                String version_code, String tml_flexiplan_bundle_id,
                                                String access_token, String gift, String connect_id) {
        HashMap<String, String> params = new HashMap<>();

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
        params.put("connect_id", connect_id);

        if (gift != null) {
            FirebaseMessaging.getInstance().subscribeToTopic("bundlegift");
        }
        FirebaseMessaging.getInstance().subscribeToTopic("bundlepurchase");
        return params;
    }


    /**
     * Shows a success dialog that cannot be cancelled. Its only button pops each entry on the
     * support back stack, once per entry counted when tapped.
     */
    private void exitCurrentPage() {
        final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);
        sweetAlertDialog.setTitleText("Update Completed!");
        sweetAlertDialog.setContentText("Please Refresh the page to Buy.");
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.showCancelButton(false);
        sweetAlertDialog.setConfirmText("Refresh");
        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                if (getActivity().getSupportFragmentManager() != null) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();

                    int count =fm.getBackStackEntryCount();
                    for(int j = 0; j < count; ++j) {
                        fm.popBackStack();
                    }


                }

            }
        });
        sweetAlertDialog.show();

    }

    /**
     * Purchase entry point for the confirm button. Without a gift, it clears the gift preference
     * and sends the purchase straight away, using the token fetched into access_token when the
     * page opened. With a gift, the number is validated, checked
     * with is_prepaid, and the purchase is sent only after a fresh token arrives. Every rejection
     * turns the buy button back on.
     */
    private void setPurchaseFromServer() {
        String msisdn = registeredNumber;
        String connect_id = registeredNumber;

        if (checkBoxGift.isChecked()) {

            // A gift purchase subscribes to both the gift and the purchase topics named by string
            // resources, before the number is validated.
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.bundle_gift));
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.bundle_purchase));
            gift = true;
            // An empty gift field is rejected with the validation error and the button is turned
            // back on.
            if (txtGiftNumber.getText().toString().length() > 0) {
                String mobile_number = txtGiftNumber.getText().toString();

                // Gifting to one's own number is rejected. The check compares against the text
                // shown in txtOwnNumber, so both sides must be in the same "0"-prefixed form.
                if (mobile_number.equalsIgnoreCase(txtOwnNumber.getText().toString())) {
                    txtGiftNumber.setError(getString(R.string.gift_validation_error));
                    btnContinue.setEnabled(true);
                    btnContinue.setAlpha(1f);
                    return;
                }
                // A gift number needs at least 11 characters and must begin with 097 followed by
                // 5, 6, 7, 8 or 9. 09751234567 passes the prefix check, while 09741234567 and
                // 09651234567 get the validation error. No upper length is enforced.
                if (mobile_number.length() >= 11) {
                    // The prefix holds four characters, but startsWith checks only three. The
                    // fourth character is tested separately below.
                    String prefix = mobile_number.substring(0, 4);
                    if (prefix.startsWith("097")) {
                        String fourthCharacter = Character.toString(mobile_number.charAt(3));
                        if (fourthCharacter.equalsIgnoreCase("5")) {

                            // Stores the gift number without its leading 0, so 09751234567 becomes
                            // 9751234567. IsPrepaidAsynctask reads the number from this
                            // preference, so the save must happen before the task starts.
                            PreferenceUtils.saveStringPref(getActivity().getApplicationContext(), "flexiplan", "gift", mobile_number.substring(1));

                            try {
                                // execute().get() blocks this thread until the is_prepaid reply
                                // arrives. The task's onPostExecute runs later on its own, parses
                                // the type again and turns the buy button back on, whichever
                                // branch follows.
                                ResponseHandle.Response response = new IsPrepaidAsynctask().execute().get();
                                JSONObject jsonObject = new JSONObject(response.decription);
                                String result = jsonObject.getString("result");
                                JSONObject object = new JSONObject(result);
                                is_prepid = object.getString("type");

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            // Only a prepaid answer continues. The purchase is sent from inside
                            // the token callback, so it always uses a token obtained at this
                            // moment.
                            if (is_prepid.equalsIgnoreCase("prepaid")) {
                                ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
                                    @Override
                                    public void success(String s) {
                                        access_token = s;

                                        String gift = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "gift", "");
                                        // The msisdn argument is read from the registered number
                                        // preference, and gift is the stored number without its 0.
                                        // The fixed addition_info text and the last_sync_time
                                        // default are sent as they are.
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
                                                "" + Utils.getAppVersionCode(getActivity().getApplicationContext()), bundleModel.getId(),
                                                access_token, gift).execute();
                                    }

                                    @Override
                                    public void unsuccessfulResult(Response<ConnectTokensTO> response, boolean b) {
                                        if (b) {
                                            refreshAccessToken();
                                        }

                                        String message = response.body() != null ? response.body().toString() : "<empty response body>";

                                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void failure(Call<ConnectTokensTO> call, Throwable throwable) {
                                        Toast.makeText(getActivity(), "Failed to update token. Check connectivity and try again.", Toast.LENGTH_LONG).show();

                                    }

                                    @Override
                                    public void noSignedInUser() {
                                        refreshAccessToken();
                                    }
                                });
                            } else {
                                // For a non-prepaid number only a warning is shown. The buy button
                                // comes back on through IsPrepaidAsynctask's onPostExecute.
                                gift_number_not_prepaid_dialog();
                            }

                        } else if (fourthCharacter.equalsIgnoreCase("6")) {
                            // Same steps as the branch for 5. The branches for 6 to 9 differ only
                            // in the character they match, so any change to one must be copied to
                            // all five.
                            PreferenceUtils.saveStringPref(getActivity().getApplicationContext(), "flexiplan", "gift", mobile_number.substring(1));

                            try {
                                ResponseHandle.Response response = new IsPrepaidAsynctask().execute().get();
                                JSONObject jsonObject = new JSONObject(response.decription);
                                String result = jsonObject.getString("result");
                                JSONObject object = new JSONObject(result);
                                is_prepid = object.getString("type");

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (is_prepid.equalsIgnoreCase("prepaid")) {

                                ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
                                    @Override
                                    public void success(String s) {
                                        access_token = s;

                                        String gift = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "gift", "");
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
                                                "" + Utils.getAppVersionCode(getActivity().getApplicationContext()), bundleModel.getId(),
                                                access_token, gift).execute();
                                    }

                                    @Override
                                    public void unsuccessfulResult(Response<ConnectTokensTO> response, boolean b) {
                                        if (b) {
                                            refreshAccessToken();
                                        }

                                        String message = response.body() != null ? response.body().toString() : "<empty response body>";

                                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void failure(Call<ConnectTokensTO> call, Throwable throwable) {
                                        Toast.makeText(getActivity(), "Failed to update token. Check connectivity and try again.", Toast.LENGTH_LONG).show();

                                    }

                                    @Override
                                    public void noSignedInUser() {
                                        refreshAccessToken();
                                    }
                                });

                            } else {
                                gift_number_not_prepaid_dialog();
                            }
                        } else if (fourthCharacter.equalsIgnoreCase("7")) {
                            PreferenceUtils.saveStringPref(getActivity().getApplicationContext(), "flexiplan", "gift", mobile_number.substring(1));
                            try {
                                ResponseHandle.Response response = new IsPrepaidAsynctask().execute().get();
                                JSONObject jsonObject = new JSONObject(response.decription);
                                String result = jsonObject.getString("result");
                                JSONObject object = new JSONObject(result);
                                is_prepid = object.getString("type");

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            if (is_prepid.equalsIgnoreCase("prepaid")) {
                                ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
                                    @Override
                                    public void success(String s) {
                                        access_token = s;

                                        String gift = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "gift", "");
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
                                                "" + Utils.getAppVersionCode(getActivity().getApplicationContext()), bundleModel.getId(),
                                                access_token, gift).execute();
                                    }

                                    @Override
                                    public void unsuccessfulResult(Response<ConnectTokensTO> response, boolean b) {
                                        if (b) {
                                            refreshAccessToken();
                                        }

                                        String message = response.body() != null ? response.body().toString() : "<empty response body>";

                                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void failure(Call<ConnectTokensTO> call, Throwable throwable) {
                                        Toast.makeText(getActivity(), "Failed to update token. Check connectivity and try again.", Toast.LENGTH_LONG).show();

                                    }

                                    @Override
                                    public void noSignedInUser() {
                                        refreshAccessToken();
                                    }
                                });
                            } else {
                                gift_number_not_prepaid_dialog();
                            }
                        } else if (fourthCharacter.equalsIgnoreCase("8")) {
                            PreferenceUtils.saveStringPref(getActivity().getApplicationContext(), "flexiplan", "gift", mobile_number.substring(1));

                            try {
                                ResponseHandle.Response response = new IsPrepaidAsynctask().execute().get();
                                JSONObject jsonObject = new JSONObject(response.decription);
                                String result = jsonObject.getString("result");
                                JSONObject object = new JSONObject(result);
                                is_prepid = object.getString("type");

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (is_prepid.equalsIgnoreCase("prepaid")) {
                                ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
                                    @Override
                                    public void success(String s) {
                                        access_token = s;

                                        String gift = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "gift", "");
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
                                                "" + Utils.getAppVersionCode(getActivity().getApplicationContext()), bundleModel.getId(),
                                                access_token, gift).execute();
                                    }

                                    @Override
                                    public void unsuccessfulResult(Response<ConnectTokensTO> response, boolean b) {
                                        if (b) {
                                            refreshAccessToken();
                                        }

                                        String message = response.body() != null ? response.body().toString() : "<empty response body>";

                                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void failure(Call<ConnectTokensTO> call, Throwable throwable) {
                                        Toast.makeText(getActivity(), "Failed to update token. Check connectivity and try again.", Toast.LENGTH_LONG).show();

                                    }

                                    @Override
                                    public void noSignedInUser() {
                                        refreshAccessToken();
                                    }
                                });

                            } else {
                                gift_number_not_prepaid_dialog();
                            }
                        } else if (fourthCharacter.equalsIgnoreCase("9")) {
                            PreferenceUtils.saveStringPref(getActivity().getApplicationContext(), "flexiplan", "gift", mobile_number.substring(1));

                            try {
                                ResponseHandle.Response response = new IsPrepaidAsynctask().execute().get();
                                JSONObject jsonObject = new JSONObject(response.decription);
                                String result = jsonObject.getString("result");
                                JSONObject object = new JSONObject(result);
                                is_prepid = object.getString("type");

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            if (is_prepid.equalsIgnoreCase("prepaid")) {
                                ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
                                    @Override
                                    public void success(String s) {
                                        access_token = s;

                                        String gift = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "gift", "");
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
                                                "" + Utils.getAppVersionCode(getActivity().getApplicationContext()), bundleModel.getId(),
                                                access_token, gift).execute();
                                    }

                                    @Override
                                    public void unsuccessfulResult(Response<ConnectTokensTO> response, boolean b) {
                                        if (b) {
                                            refreshAccessToken();
                                        }

                                        String message = response.body() != null ? response.body().toString() : "<empty response body>";

                                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void failure(Call<ConnectTokensTO> call, Throwable throwable) {
                                        Toast.makeText(getActivity(), "Failed to update token. Check connectivity and try again.", Toast.LENGTH_LONG).show();

                                    }

                                    @Override
                                    public void noSignedInUser() {
                                        refreshAccessToken();
                                    }
                                });
                            } else {
                                gift_number_not_prepaid_dialog();
                            }
                        } else {
                            // A fourth character outside 5 to 9 is rejected with the validation
                            // error.
                            txtGiftNumber.setError(getString(R.string.gift_validation_error));
                            btnContinue.setEnabled(true);
                            btnContinue.setAlpha(1f);
                        }
                    } else {
                        // A number that does not begin with 097 is rejected the same way.
                        txtGiftNumber.setError(getString(R.string.gift_validation_error));
                        btnContinue.setEnabled(true);
                        btnContinue.setAlpha(1f);
                    }
                } else {
                    // Fewer than 11 characters gets the same error and re-enables the button.
                    txtGiftNumber.setError(getString(R.string.gift_validation_error));
                    btnContinue.setEnabled(true);
                    btnContinue.setAlpha(1f);
                }


            } else {
                txtGiftNumber.setError(getString(R.string.gift_validation_error));

                btnContinue.setEnabled(true);
                btnContinue.setAlpha(1f);
            }

        } else {
            // Clearing the stored gift makes GetPurchaseFromServer see an empty gift and choose
            // the plain success message.
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.bundle_purchase));
            gift = false;
            PreferenceUtils.saveStringPref(getActivity().getApplicationContext(), "flexiplan", "gift", "");

            // No new token is requested here. The purchase uses access_token as last set by a
            // callback, which is null if none has succeeded yet.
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
                    "" + Utils.getAppVersionCode(getActivity().getApplicationContext()), bundleModel.getId(),
                    access_token, PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "gift", "")).execute();

        }


    }

    /**
     * Warning dialog whose only button dismisses it. The user stays on the page and can change the
     * gift number.
     */
    private void gift_number_not_prepaid_dialog() {
        final SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);

        pDialog.setTitleText("Not Prepaid");
        pDialog.setContentText(getString(R.string.not_prepaid_gift_description));


        pDialog.showCancelButton(false);

        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {

                    sDialog.dismissWithAnimation();

            }
        });

        pDialog.show();
    }

    /**
     * Request code 1 is the only code onActivityResult handles. Setting the phone content type
     * makes the picker return a phone row, which has the NUMBER column read later.
     */
    public void doLaunchContactPicker(View view) {


        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, 1);
    }

    /**
     * Normalises the picked number and puts it in the gift field. "+95 9-123" loses dashes and
     * spaces to become "+959123", and +95 then becomes 0, giving "09123". "00959123" has its first
     * four characters replaced by 0, also giving "09123".
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        switch (reqCode) {
            case (1):
                if (resultCode == Activity.RESULT_OK) {
                    Cursor c = null;
                    try {
                        Uri contactData = data.getData();
                        c = getActivity().getContentResolver().query(contactData, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                        // Only the first row of the result is read. An empty cursor leaves the
                        // gift field unchanged.
                        if (c != null && c.moveToNext()) {
                            String number = c.getString(0).replace("-", "").replace(" ", "").replace("+95", "0");
                            if (number.startsWith("0095")) {
                                StringBuffer buffer = new StringBuffer(number);
                                String result = String.valueOf(buffer.replace(0, 4, "0"));
                                txtGiftNumber.setText(result);
                            } else {
                                txtGiftNumber.setText(number);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
                break;
        }


    }


    /**
     * Sends the stored gift number with the user's msisdn, the device token and access_token to
     * is_prepaid, and waits up to 120000 ms, two minutes, for a reply.
     */
    private class IsPrepaidAsynctask extends AsyncTask<String, Void, ResponseHandle.Response> {


        @Override
        protected ResponseHandle.Response doInBackground(String... params) {

            HashMap<String, String> params2 = new HashMap<>();
            String lang = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my");
            params2.put("lang", lang);

            //gift
            params2.put("gift", PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "gift", ""));
            //device_token
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            // String concatenation turns a null token into the text null, so the field is never
            // missing.
            params2.put("device_token", refreshedToken + "");

            params2.put("platform", "android");
            //msisdn
            params2.put("msisdn", ConnectSdk.getIdToken().getAuthenticationUsername().substring(2));
            params2.put("access_token", access_token);
            params2.put("version_code", "" + Utils.getAppVersionCode(getActivity().getApplicationContext()));

            return PBAPIHelper.getCallToServerWithTimer("https://api.example/app-backend/api/v1/is_prepaid", params2, 120000);


        }


        @Override
        protected void onPostExecute(ResponseHandle.Response response) {
            // The reply is compared as raw text, ignoring case, with a JSON array holding invalid
            // access token. On a match, the login flag is cleared, the user is logged out and the
            // splash screen opens.
            if (response.decription.toString().equalsIgnoreCase("[\"invalid access token\"]")) {
                PreferenceUtils.saveBoolPref(getActivity().getApplicationContext(),
                        "connect", "login", false);
                ConnectSdk.logout();
                Intent intent = new Intent(getActivity(), FPSplashActivity.class);
                startActivity(intent);

            } else {

                // Parses the same type field the caller already reads after get(), then re-enables
                // the buy button so the user can try again after a rejection.
                String response_String = response.decription;
                try {
                    JSONObject jsonObject = new JSONObject(response_String);
                    String result = jsonObject.getString("result");
                    JSONObject object = new JSONObject(result);
                    is_prepid = object.getString("type");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                btnContinue.setEnabled(true);
                btnContinue.setAlpha(1f);
            }
        }
    }

    /**
     * Carries the values for one purchase request, shows a progress HUD that cannot be cancelled
     * while posting to purchase_plan, and turns the reply into the next screen.
     */
    public class GetPurchaseFromServer extends AsyncTask<String, String, ResponseHandle.Response> {

        public String success_txt;
        public String lang;
        public String msisdn;
        public String amount;
        public String addition_info;
        public String last_sync_time;
        public String voice;
        public String data;
        public String sms;
        public String validity;
        public String type;
        public String version_code;
        public String tml_flexiplan_bundle_id;
        public String access_token;
        public String gift;
        /**
         * This HUD is separate from the fragment's hud field of the same name, and onPostExecute
         * dismisses only this one.
         */
        private KProgressHUD hud;

        public GetPurchaseFromServer(String lang, String msisdn, String amount,
                                     String addition_info, String last_sync_time,
                                     String voice, String data,
                                     String sms, String validity,
                                     String type, String version_code, String tml_flexiplan_bundle_id,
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

            // The HUD cannot be cancelled, so the user cannot leave the page while the purchase
            // request is running.
            hud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("Please wait").setDetailsLabel("Purchase in progress");
            hud.setCancellable(false);
            hud.show();

        }

        @Override
        protected ResponseHandle.Response doInBackground(String... params) {
            // connect_id here is the fragment's field, since this class declares none of its own.
            return PBAPIHelper.getCallToServer("https://api.example/app-backend/api/v1/purchase_plan", getParams(lang, msisdn, amount, addition_info, last_sync_time, voice, data, sms, validity, type, version_code, tml_flexiplan_bundle_id, access_token, gift, connect_id));
        }

        @Override
        protected void onPostExecute(ResponseHandle.Response response) {
            super.onPostExecute(response);
            if (hud != null) {
                hud.dismiss();
            }
            try {
                // A null reply or a non-200 code ends here with only the HUD dismissed. The buy
                // button stays as the confirm tap left it.
                if (response == null || response.errorCode != 200) return;
                if (response.decription.toString().equalsIgnoreCase("[\"invalid access token\"]")) {
                    PreferenceUtils.saveBoolPref(getActivity().getApplicationContext(),
                            "connect", "login", false);
                    ConnectSdk.logout();
                    Intent intent = new Intent(getActivity(), FPSplashActivity.class);
                    startActivity(intent);

                } else {
                    JSONObject jsonObject = new JSONObject(response.decription);
                    Log.e("response_purchase", jsonObject.toString());
                    if (jsonObject != null) {
                        String result = jsonObject.getString("result");
                        JSONObject innerobject = new JSONObject(result);
                        // The nested result's payment_status chooses the branch: 200 goes on to
                        // payment_remark, then 407, 409, 403 and 408 each have their own handling,
                        // and any other status does nothing more.
                        String payment_status = innerobject.getString("payment_status");
                        if (payment_status.equals("200")) {
                            String payment_remark = innerobject.getString("payment_remark");
                            if (payment_remark.equalsIgnoreCase("payment_success")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("tml_flexiplan_bundle_id", bundleModel.getId());
                                PreferenceUtils.saveStringPref(getActivity(), "flexiplan", "purchase_flag", "1");
                                // An empty gift gives the plain success text. Any non-empty gift
                                // gives the gifted text, whether or not it equals msisdn.
                                if (gift.equalsIgnoreCase("")) {
                                    success_txt = getString(R.string.purchase_success_message);
                                } else {
                                    if (!msisdn.equals(gift)) {
                                        success_txt = getString(R.string.purchase_success_message_gifted);
                                    } else {
                                        if (!gift.equalsIgnoreCase("")) {
                                            success_txt = getString(R.string.purchase_success_message_gifted);
                                        }
                                    }
                                }


                                bundle.putString("success_txt", success_txt);
                                // The bonus check decides whether the user lands on the spin offer
                                // or the success page. Both receive this bundle with the plan id
                                // and the success text.
                                new SpinWinGetBonus(PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my"),

                                        PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "flexiplan_registered_number", ""),

                                        bundleModel.getId(),
                                        bundle).execute();
                            } else if (payment_remark.equalsIgnoreCase("payment_failed")) {
                                // Failed payment: the dialog's confirm opens UnsuccessfullFragment
                                // with the plan id and any saved token. my_number and
                                // purchase_number carry the preference key text, not a number.
                                tracker.setScreenName("Insufficient Pop up screen");
                                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                                final SweetAlertDialog sd = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                                sd.setTitleText(getString(R.string.insufficient_balance));
                                sd.setContentText("Please Recharge");
                                sd.setCancelText("CANCEL");
                                sd.showCancelButton(true);
                                sd.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                    }
                                });
                                sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {


                                        Bundle bundle = new Bundle();
                                        bundle.putString("tml_flexiplan_bundle_id", bundleModel.getId());
                                        bundle.putString("my_number", "flexiplan_registered_number");

                                        bundle.putString("purchase_number", "flexiplan_registered_number");
                                        if (!token.equals("")) {
                                            bundle.putString("token", token);
                                        }

                                        sd.dismiss();
                                        if (getActivity().getSupportFragmentManager() != null) {
                                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                            transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                                            transaction.replace(getId(), UnsuccessfullFragment.newInstance(bundle), "unsuccessful");
                                            transaction.addToBackStack(null);
                                            transaction.commit();
                                        }
                                    }
                                });
                                sd.show();

                            } else if (payment_remark.equalsIgnoreCase("access_token_expired")) {
                                // An expired payment token logs the user out through the dialog
                                // and returns to the splash screen.
                                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                                sweetAlertDialog.setTitleText("Payment Token Expired!");
                                sweetAlertDialog.setContentText("Please Login again");


                                sweetAlertDialog.showCancelButton(false);
                                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                        ConnectSdk.logout();
                                        Intent intent = new Intent(getActivity(), FPSplashActivity.class);
                                        startActivity(intent);
                                    }
                                });

                                sweetAlertDialog.show();
                            }
                        } else if (payment_status.equals("407")) {
                            // A recharge_url holding the text null means no recharge page, so only
                            // the server's message is shown.
                            if (innerobject.has("recharge_url")
                                    && innerobject.getString("recharge_url").equals("null")) {
                                String message = innerobject.getString("message");
                                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                return;
                            }

                            final SweetAlertDialog sd = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                            sd.setTitleText("Insufficient Balance!");
                            sd.setContentText(innerobject.getString("message"));
                            sd.setCancelText("CANCEL");
                            sd.showCancelButton(true);
                            sd.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                }
                            });
                            sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {


                                    Bundle bundle = new Bundle();
                                    bundle.putString("tml_flexiplan_bundle_id", bundleModel.getId());
                                    bundle.putString("my_number", "flexiplan_registered_number");

                                    bundle.putString("purchase_number", "flexiplan_registered_number");
                                    if (!token.equals("")) {
                                        bundle.putString("token", token);
                                    }

                                    // With a recharge_url the recharge page opens with it. Without
                                    // one the dialog closes and the recharge_error text is shown.
                                    if (innerobject.has("recharge_url")) {
                                        try {
                                            String recharge_url = innerobject.getString("recharge_url");
                                            bundle.putString("recharge_url", recharge_url);

                                            sd.dismiss();
                                            if (getActivity().getSupportFragmentManager() != null) {
                                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                                transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                                                transaction.replace(getId(), UnsuccessfullFragment.newInstance(bundle), "unsuccessful");
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        sd.dismiss();
                                        ToastUtils.showLong(getString(R.string.recharge_error));
                                    }


                                }
                            });
                            sd.show();

                        } else if (payment_status.equals("409")) {

                            // 409 asks for a plan list refresh. GetBundlePlanFromServerUpdate's
                            // onPostExecute then replaces the page with PurchasePlanFragment, so
                            // this page is not reused.
                            final SweetAlertDialog sd = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                            sd.setTitleText("");
                            sd.setContentText("DB Update Required");
                            sd.showCancelButton(false);

                            sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sd.dismiss();
                                    new GetBundlePlanFromServerUpdate().execute();
                                }
                            });
                            sd.show();

                        } else if (payment_status.equals("403")) {
                            // 403 shows the server message, reloads the plan the upsell box points
                            // at, keeps any token for later recharge use, and opens
                            // PurchaseGiftVerification with the plan id, the gift number as typed
                            // and the token.
                            String message = innerobject.getString("message");
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                            Bundle bundle = new Bundle();


                            if (checkBoxOffer.isChecked()) {
                                bundleModel = db.getPlan(offerID);
                            } else {
                                bundleModel = db.getPlan(originalID);
                            }

                            if (innerobject.has("token")) {
                                token = innerobject.getString("token");
                                bundle.putString("token", innerobject.getString("token"));
                            }
                            bundle.putString("tml_flexiplan_bundle_id", bundleModel.getId());
                            bundle.putString("gift_number", txtGiftNumber.getText().toString());

                            bundle.putString("purchase_number", "flexiplan_registered_number");

                            if (getActivity().getSupportFragmentManager() != null) {
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                                transaction.replace(getId(), PurchaseGiftVerification.newInstance(bundle), "back");
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }


                        } else if (payment_status.equals("408")) {


                            // 408 acts only when gifting is ticked. It stores the gift number as
                            // typed, with its leading 0, unlike the gift paths that drop it, and
                            // offers an app update.
                            if (checkBoxGift.isChecked()) {


                                if (msisdn != "flexiplan_registered_number") {

                                    PreferenceUtils.saveStringPref(getActivity().getApplicationContext(), "flexiplan", "gift", txtGiftNumber.getText().toString());
                                    final SweetAlertDialog sd = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                                    sd.setTitleText("Update MyPlan App!");
                                    sd.setContentText("\"Gift\" feature is available in the latest version only.\nPlease update your App from Play Store.\nClick on Update Now.\n");
                                    sd.setCancelText("Ignore");
                                    sd.setConfirmText("Update Now");
                                    sd.showCancelButton(true);

                                    sd.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sd.dismissWithAnimation();


                                        }
                                    });
                                    sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sd.dismissWithAnimation();
                                            // The confirm button opens the app's store page
                                            // through an ACTION_VIEW intent.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=mm.com.telenor.flexiplan"));
                                            startActivity(intent);
                                        }
                                    });
                                    sd.show();

                                }
                            }
                        }

                    }
                }
            } catch (JSONException e) {
                // JSON errors are only printed. The HUD has already been dismissed at this point.
                e.printStackTrace();


            }
        }
    }

    /**
     * Requests a valid access token into access_token. It asks again when the failure flag is true;
     * the shown code puts no limit on how many times. Other failures end with a toast.
     */
    public void refreshAccessToken(){
        ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
            @Override
            public void success(String s) {
                access_token =s;

            }

            @Override
            public void unsuccessfulResult(Response<ConnectTokensTO> response, boolean b) {
                if(b){
                    refreshAccessToken();
                }

                String message = response.body()!=null ? response.body().toString() : "<empty response body>";

                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(Call<ConnectTokensTO> call, Throwable throwable) {
                Toast.makeText(getActivity(), "Failed to update token. Check connectivity and try again.", Toast.LENGTH_LONG).show();

            }

            @Override
            public void noSignedInUser() {
                // No user to ask a token for; asking again would only recurse.
            }
        });
    }

    /**
     * Runs after a successful payment. It asks get-bonus about this plan and replaces the page
     * with SpinOfferFragment when status is 1, and with SuccessFragment otherwise.
     */
    public class SpinWinGetBonus extends AsyncTask<String, String, ResponseHandle.Response> {

        public Bundle bundle;
        public String msisdn;
        public String plan_id;
        public String lang;
        private KProgressHUD hud;

        public SpinWinGetBonus(String lang, String msisdn, String plan_id, Bundle bundle) {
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
        protected ResponseHandle.Response doInBackground(String... params) {
            return PBAPIHelper.getCallToServer("https://api.example/app-backend/api/v1/spin-and-win/get-bonus", getSpinParams(msisdn, lang, plan_id));

        }

        @Override
        protected void onPostExecute(ResponseHandle.Response response) {
            super.onPostExecute(response);
            String status = "";
            if (hud != null) {
                hud.dismiss();
            }


            // status is read before bonues. A reply with status 1 but no bonues object still goes
            // to SpinOfferFragment with bonus null, while a reply that fails earlier leaves status
            // empty and goes to the success page.
            JSONObject bonus = null;
            try {
                JSONObject jsonObject = new JSONObject(response.decription);
                Log.e("spn_response", response.decription);
                String result = jsonObject.getString("result");
                JSONObject innerObject = new JSONObject(result);

                status = innerObject.getString("status");
                bonus = innerObject.getJSONObject("bonues");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (status.equalsIgnoreCase("1")) {
                //Navigate to spin and win fragment
                if (getActivity().getSupportFragmentManager() != null) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                    transaction.replace(getId(), SpinOfferFragment.newInstance(bundle, bonus), "spinandwin");
                    // commitAllowingStateLoss lets the switch happen even after the activity has
                    // saved its state. No back stack entry is added, so back does not return to
                    // this page.
                    transaction.commitAllowingStateLoss();
                }

            } else {
                //Navigate to success screen
                if (getActivity().getSupportFragmentManager() != null) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                    transaction.replace(getId(), SuccessFragment.newInstance(bundle), "success");
                    transaction.commitAllowingStateLoss();
                }
            }


        }
    }

    /**
     * The msisdn field is taken from the signed-in username without its first two characters, not
     * from the msisdn argument. version_code and platform are added to every request.
     */
    protected HashMap<String, String> getSpinParams(String msisdn, String lang, String plan_id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("msisdn", ConnectSdk.getIdToken().getAuthenticationUsername().substring(2));
        params.put("lang", lang);
        params.put("plan_id", plan_id);
        params.put("version_code", "" + Utils.getAppVersionCode(getActivity().getApplicationContext()));
        params.put("platform", "android");
        return params;


    }

    /**
     * Fetches plans changed since last_sync_time, stores them with the offers and terms URLs and
     * the gift flag, records the new sync time, and then replaces the body with
     * PurchasePlanFragment.
     */
    private class GetBundlePlanFromServerUpdate extends AsyncTask<String, Void, ResponseHandle.Response> {
        public KProgressHUD hud;
        public String currentDateandTime;
        SimpleDateFormat sdf1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The time is taken before the request is sent and saved only after a good reply, so
            // the next sync asks from the moment this request started.
            sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            currentDateandTime = sdf1.format(new Date());
            hud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setDetailsLabel("Updating Database");
            hud.show();
        }

        @Override
        protected ResponseHandle.Response doInBackground(String... params) {
            // The context comes from FacebookSdk and not from the fragment, so the background work
            // does not touch the fragment's activity.
            String last_sync_time = PreferenceUtils.getStringPref(FacebookSdk.getApplicationContext(), "flexiplan", "last_sync_time", "2017-05-31 00:46:08");
            HashMap<String, String> params2 = new HashMap<>();
            params2.put("last_sync_time", last_sync_time);
            Log.e("sync_time", last_sync_time);
            params2.put("lang", PreferenceUtils.getStringPref(FacebookSdk.getApplicationContext(), "flexiplan", "lang", "my"));
            params2.put("version_code", "" + Utils.getAppVersionCode(FacebookSdk.getApplicationContext()));
            params2.put("platform", "android");
            return PBAPIHelper.getCallToServer("https://api.example/app-backend/api/v1/get_plan_list", params2);
        }

        @Override
        protected void onPostExecute(ResponseHandle.Response response) {
            try {
                // Data is written only when both the transport code and the body's status_code are
                // 200. Otherwise nothing is stored, but the page is still replaced below.
                if (response.errorCode == 200) {
                    Log.e("called", "1");
                    JSONObject jsonObject = Utils.getJsonObject(response.decription);
                    if (jsonObject != null) {
                        if (jsonObject.getString("status_code").equals("200")) {
                            DBManager db = new DBManager(FacebookSdk.getApplicationContext());
                            JSONObject resultObject = jsonObject.getJSONObject("result");
                            if (jsonObject.has("offers_url")) {
                                PreferenceUtils.saveStringPref(FacebookSdk.getApplicationContext(), "flexiplan", "offers_url", jsonObject.getString("offers_url"));
                            }
                            if (jsonObject.has("offers_url_mm")) {
                                PreferenceUtils.saveStringPref(FacebookSdk.getApplicationContext(), "flexiplan", "offers_url_mm", jsonObject.getString("offers_url_mm"));
                            }
                            if (jsonObject.has("terms_url")) {
                                PreferenceUtils.saveStringPref(FacebookSdk.getApplicationContext(), "flexiplan", "terms_url", jsonObject.getString("terms_url"));
                            }
                            if (jsonObject.has("terms_url_mm")) {
                                PreferenceUtils.saveStringPref(FacebookSdk.getApplicationContext(), "flexiplan", "terms_url_mm", jsonObject.getString("terms_url_mm"));
                            }
                            // gift_allowed is read from the result object, while the four URLs are
                            // read from the top level of the reply.
                            if (resultObject.has("gift_allowed")) {
                                PreferenceUtils.saveStringPref(FacebookSdk.getApplicationContext(), "flexiplan", "gift_allowed", resultObject.getString("gift_allowed"));
                            }
                            db.setDB(jsonObject);
                            // The sync time moves forward only after setDB has run, so a reply
                            // that fails to parse keeps the old time for the next request.
                            PreferenceUtils.saveStringPref(FacebookSdk.getApplicationContext(), "flexiplan", "last_sync_time", String.valueOf(currentDateandTime));
                        }
                    }


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs for any reply, including failures, so after a refresh this page is always
            // replaced by PurchasePlanFragment and the HUD is dismissed.
            if (getActivity().getSupportFragmentManager() != null) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
                transaction.replace(R.id.body, new PurchasePlanFragment());
                hud.dismiss();
                transaction.commit();
            }

        }
    }



}
