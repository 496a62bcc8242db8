/*
 * Hosts the main screen. On creation it applies the saved language, fills in missing preferences
 * and, when online, syncs with the server. It then builds a sliding drawer whose seven entries
 * either swap fragments in the body container or run an action, and shows the plan fragment first.
 * setPlan fills the bottom summary with data, minutes, SMS and price, and animates the savings
 * figure. A balance check dials a USSD code, first requesting CALL_PHONE if needed and retrying
 * from onRequestPermissionsResult once it is granted. Back presses are routed by which tagged
 * fragment is added, and a GCM broadcast receiver lives from onCreate until onDestroy.
 */
package com.telvivik.telenor.mm;

import android.Manifest;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.myplan.adapter.ExpandableListAdapter;
import com.bridavio.myplan.fragment.PurchaseGiftVerification;
import com.bridavio.myplan.fragment.PurchaseHistoryFragment;
import com.bridavio.myplan.fragment.PurchasePlanFragment;
import com.bridavio.myplan.fragment.SettingsFragment;
import com.bridavio.myplan.fragment.SpinOfferFragment;
import com.bridavio.myplan.fragment.SuccessFragment;
import com.bridavio.myplan.fragment.TermsandConditionsFragment;
import com.bridavio.myplan.fragment.UnsuccessfullFragment;
import com.bridavio.myplan.model.BundleModel;
import com.bridavio.myplan.utils.CTextView;
import com.bridavio.myplan.utils.Constant;
import com.bridavio.myplan.utils.GetServerSyncData;
import com.bridavio.myplan.utils.PreferenceUtils;
import com.bridavio.myplan.utils.ToastUtils;
import com.bridavio.myplan.utils.Utils;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.telenor.connect.ConnectSdk;
import com.telenor.connect.id.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import mm.com.telenor.flexiplan.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends AppCompatActivity {
    /**
     * Request code that ties the requestPermissions calls in requestUserForPermission to the check
     * in onRequestPermissionsResult.
     */
    public static final int CALL_PHONE_PERMISSION_REQ_CODE = 607;
    /**
     * Static and public, so it is shared by every instance of this activity and replaced each time
     * onCreate runs.
     */
    public static SlidingMenu menu;
    /**
     * Discount parsed in setPlan, kept as a float until it is rounded for the savings animation.
     */
    Float discount;
    public MyApplication application;
    public CTextView txtSavings, txtSavings_text, txtBundlePrice, textView_sd_and_vat;
    public TextView txtBundleDetails;
    // Google Analytics
    public Tracker tracker;
    private Toolbar mToolbar;
    private ExpandableListAdapter menuAdapter;
    private ExpandableListView expListView;
    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;
    /**
     * Faces loaded from assets in onCreate; which of them get loaded depends on the stored
     * language.
     */
    private Typeface faceArialNormal, faceArialNormalBD, faceArial, together;
    /**
     * True only while mHandleMessageReceiver is registered, so onDestroy unregisters it at most
     * once.
     */
    private boolean isRegisteredReceiver = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_screen);

        // User info is fetched only when a Connect ID token exists. The callback runs later and
        // stores the subject as connect_id when both the body and the subject are present.
        // Failures are ignored.
        if (ConnectSdk.getIdToken() != null) {
            ConnectSdk.getUserInfo(new Callback<UserInfo>() {
                @Override
                public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                    if (response.body() != null && response.body().getSub() != null)
                        PreferenceUtils.saveStringPref(getApplicationContext(), "flexiplan", "connect_id", response.body().getSub());
                }

                @Override
                public void onFailure(Call<UserInfo> call, Throwable t) {

                }
            });
        }

        // A missing lang value defaults to "my", so a first run gets the Burmese locale and the
        // zawgyi font, and an empty stored value gets the same. Any other value gets English.
        // updateConfiguration changes the base context's resources, so later getString calls, such
        // as those for the menu headers, follow the chosen locale.
        if (PreferenceUtils.getStringPref(getApplicationContext(), "flexiplan", "lang", "my").equalsIgnoreCase("my")) {
            Locale locale = new Locale("my");
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            FontUtils.createFonts(HomeActivity.this, "fonts");
            FontUtils.setDefaultFont(this, "fonts", "zawgyi");
        } else if (PreferenceUtils.getStringPref(getApplicationContext(), "flexiplan", "lang", "my").equalsIgnoreCase("")) {
            Locale locale = new Locale("my");
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            FontUtils.createFonts(HomeActivity.this, "fonts");
            FontUtils.setDefaultFont(this, "fonts", "zawgyi");
        } else {
            Locale locale = new Locale("en");
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setTitle(null);
        application = (MyApplication) getApplication();
        // The tracker is needed by the menu click handlers and by onResume, so it must be set
        // before either can run.
        tracker = application.getDefaultTracker();

        // When no registered number is stored, flexiplan_number is copied into it; that copy may
        // itself be empty.
        if (PreferenceUtils.getStringPref(getApplicationContext(), "flexiplan",
                "flexiplan_registered_number", "").equals("")) {
            String phone_num = PreferenceUtils.getStringPref(getApplicationContext(), "flexiplan",
                    "flexiplan_number", "");
            PreferenceUtils.saveStringPref(getApplicationContext(), "flexiplan",
                    "flexiplan_registered_number", phone_num);
        }

        // The server sync and the settings seeding below run only when a network is available.
        if (Utils.isNetworkAvailable(this)) {
            PreferenceUtils.getStringPref(getApplicationContext(), "flexiplan",
                    "recommended_apps", "");

            //sync data from server
            if (ConnectSdk.getIdToken() != null) {
                GetServerSyncData sd = new GetServerSyncData(HomeActivity.this);
                try {
                    // get() waits for the sync task to finish, so onCreate does not continue until
                    // the sync completes or fails. Interruptions and failures are only printed.
                    sd.execute().get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }

            //save settings if it is not there
            String appSettings = PreferenceUtils.getStringPref(getApplicationContext(),
                    "flexiplan", "app_settings", "");
            // settings.json from the assets seeds app_settings only while the stored value is
            // empty; later runs keep the stored copy.
            if (appSettings.equals("")) {
                appSettings = Utils.loadJSONFromAsset(this, "settings.json");
                PreferenceUtils.saveStringPref(getApplicationContext(), "flexiplan", "app_settings", appSettings);
            }
        }

        txtSavings = (CTextView) findViewById(R.id.textView_savings);
        txtSavings_text = (CTextView) findViewById(R.id.CTextView1);
        textView_sd_and_vat = (CTextView) findViewById(R.id.textView_sd_and_vat);
        txtBundlePrice = (CTextView) findViewById(R.id.textView_bundle_price);
        // This check defaults lang to "" while the next defaults to "my". So with no stored
        // language the second branch applies the zawgyi and together faces. "en" loads the
        // together face for the savings text and the Arial faces.
        if (PreferenceUtils.getStringPref(getApplicationContext(), "flexiplan", "lang", "").equalsIgnoreCase("my")) {
            faceArialNormal = Typeface.createFromAsset(getAssets(), "fonts/zawgyi.ttf");
            together = Typeface.createFromAsset(getAssets(), "fonts/together-webfont_0.ttf");
            txtSavings.setTypeface(together);
            txtBundlePrice.setTypeface(faceArialNormal);
        } else if (PreferenceUtils.getStringPref(getApplicationContext(), "flexiplan", "lang", "my").equalsIgnoreCase("my")
                ) {
            faceArialNormal = Typeface.createFromAsset(getAssets(), "fonts/zawgyi.ttf");
            together = Typeface.createFromAsset(getAssets(), "fonts/together-webfont_0.ttf");
            txtSavings.setTypeface(together);
            txtBundlePrice.setTypeface(faceArialNormal);
        } else if (PreferenceUtils.getStringPref(getApplicationContext(), "flexiplan", "lang", "my").equalsIgnoreCase("en")) {
            together = Typeface.createFromAsset(getAssets(), "fonts/together-webfont_0.ttf");
            txtSavings.setTypeface(together);
            faceArialNormalBD = Typeface.createFromAsset(getAssets(), "fonts/ARIALBD.TTF");
            faceArial = Typeface.createFromAsset(getAssets(), "fonts/ARIAL.TTF");
            txtBundlePrice.setTypeface(faceArialNormal);
        }

        // These views take faceArialNormal, so they follow whichever face the branch above set.
        txtSavings_text.setText(getString(R.string.savings_text));
        txtSavings_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.bottom_savings_text));
        txtSavings_text.setTypeface(faceArialNormal, Typeface.BOLD);
        textView_sd_and_vat.setText(getString(R.string.including_tax));
        textView_sd_and_vat.setTypeface(faceArialNormal, Typeface.NORMAL);

        txtBundleDetails = (TextView) findViewById(R.id.textView_bundle_details);
        txtBundleDetails.setTypeface(faceArialNormal);

        // The drawer slides the activity content aside, responds to touches anywhere on the
        // screen, fades by 0.35, and takes its offsets from dimens. Its menu is the drawer_view
        // layout.
        menu = new SlidingMenu(this);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.drawer_view);

        // Drawer
        expListView = (ExpandableListView) findViewById(R.id.listView_menu);

        // The header order fixes the group positions that onGroupClick tests: 0 plan, 1 history, 2
        // balance, 3 settings, 4 share, 5 terms, 6 logout.
        listDataHeader = new ArrayList<String>();
        listDataHeader.add(getString(R.string.make_your_plan));
        listDataHeader.add(getString(R.string.purchase_history));
        listDataHeader.add(getString(R.string.balance_check));
        listDataHeader.add(getString(R.string.settings));
        listDataHeader.add(getString(R.string.share_with_friends));
        listDataHeader.add(getString(R.string.terms_of_service));
        listDataHeader.add(getString(R.string.logout));

        // One empty child list is shared by all seven headers, so no group has children to expand.
        List<String> childList = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        listDataChild.put(listDataHeader.get(0), childList);
        listDataChild.put(listDataHeader.get(1), childList);
        listDataChild.put(listDataHeader.get(2), childList);
        listDataChild.put(listDataHeader.get(3), childList);
        listDataChild.put(listDataHeader.get(4), childList);
        listDataChild.put(listDataHeader.get(5), childList);
        listDataChild.put(listDataHeader.get(6), childList);
        menuAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(menuAdapter);

        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        final int groupPosition, long id) {
                // Highlights the tapped entry before acting on it.
                menuAdapter.setSelectedPosition(groupPosition);
                menuAdapter.notifyDataSetChanged();

                // Each popBackStack call queues one pop, so calling it count times clears the
                // whole back stack before the new screen is shown.
                FragmentManager fm = getSupportFragmentManager();
                int count = fm.getBackStackEntryCount();
                for (int i = 0; i < count; ++i) {
                    fm.popBackStack();
                }

                if (groupPosition == 0) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("From Hamburger Menu")
                            .build());
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.body, new PurchasePlanFragment());
                    transaction.commit();

                    // The menu closes half a second after the commit rather than at once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            menu.toggle();
                        }
                    }, 500);
                } else if (groupPosition == 1) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Click on one of purchase history")
                            .build());

                    FragmentTransaction transaction = fm.beginTransaction();
                    // The tags "history", "settings" and "terms" are what onBackPressed looks up
                    // to decide how Back behaves.
                    transaction.replace(R.id.body, new PurchaseHistoryFragment(), "history");
                    transaction.commit();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            menu.toggle();
                        }
                    }, 500);
                } else if (groupPosition == 2) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Check Bundle balance")
                            .build());

                    // The balance check closes the menu at once and opens no fragment; it either
                    // dials or asks for permission.
                    menu.toggle();
                    checkBalanceUSSD();
                } else if (groupPosition == 3) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Change App language")
                            .build());

                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.body, new SettingsFragment(), "settings");
                    transaction.commit();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            menu.toggle();
                        }
                    }, 500);

                } else if (groupPosition == 4) {
                    // Share toggles the menu twice in a row, then opens the share chooser after
                    // 500 ms.
                    menu.toggle();
                    menu.toggle();

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The shared text is the enjoy string followed by the app's store
                            // listing address, with app_name as the chooser title.
                            Utils.startShareIntentChooser(HomeActivity.this, (getString(R.string.enjoy) + " https://play.google.com/store/apps/details?id=mm.com.telenor.flexiplan"), R.string.app_name);
                        }
                    }, 500);

                } else if (groupPosition == 5) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Click TOS from Hamburger Menu")
                            .build());

                    // Terms toggles the menu before the commit, unlike plan, history and settings,
                    // which close it after a delay.
                    menu.toggle();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.body, new TermsandConditionsFragment(), "terms");
                    transaction.commit();
                } else if (groupPosition == 6) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Logout from the app")
                            .build());
                    // Logout clears the registered number and the "login" flag, signs out of
                    // Connect, and returns to the splash screen, closing this one.
                    menu.toggle();
                    PreferenceUtils.saveStringPref(getApplicationContext(), "flexiplan", "flexiplan_registered_number", "");
                    ConnectSdk.logout();
                    PreferenceUtils.saveBoolPref(getApplicationContext(), "connect", "login", false);
                    Intent intent = new Intent(HomeActivity.this, FPSplashActivity.class);
                    startActivity(intent);
                    finish();
                }

                // Returning false leaves the click to the list's default group handling.
                return false;
            }

        });

        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {

            }
        });

        expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                return false;
            }
        });

        // The toolbar's drawer icon opens or closes the same menu.
        findViewById(R.id.imageView_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.toggle();
            }
        });

        // The plan screen is added without a back-stack entry. On the first screen, onBackPressed
        // therefore finds an empty stack and uses the press-twice exit.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.body, new PurchasePlanFragment());
        ft.commit();

        startGCMRegistration(this);

        // Tints the backgrounds of the three circle buttons with the data, talk time and SMS
        // colours.
        setColorFilter(findViewById(R.id.button_circle_1), R.color.data_color);
        setColorFilter(findViewById(R.id.button_circle_2), R.color.talk_time_color);
        setColorFilter(findViewById(R.id.button_circle_3), R.color.sms_color);
        PreferenceUtils.getStringPref(getApplicationContext(), "flexiplan", "flexiplan", "1");

    }


    /**
     * Returns early when the GCM checks fail, so the receiver is not registered and
     * isRegisteredReceiver stays false.
     */
    protected void startGCMRegistration(Context context) {

        if (!checkIsGCMServiceAvailable()) {
            return;
        }

        // The receiver listens for the action formed by joining this prefix with
        // "GCMBroadcastReceiver".
        String PUSH_NOTIFICATION_ACTION = "com.bdapps.pushnotification.";
        IntentFilter filter = new IntentFilter();
        filter.addAction(PUSH_NOTIFICATION_ACTION
                + "GCMBroadcastReceiver");
        registerReceiver(mHandleMessageReceiver, filter);
        isRegisteredReceiver = true;

        final String senderId = "YOUR_GCM_SENDER_ID";

        // An empty registration id means none is stored for this device, so registration is
        // started with the sender id.
        String registrationId = GCMRegistrar.getRegistrationId(this);
        if (registrationId.equals("")) {
            //Device not registered, register it now.
            GCMRegistrar.register(this, senderId);

        } else {
            PreferenceUtils.getStringPref(getApplicationContext(),
                    "flexiplan", "PREF_SETTING_SHOW_NOTIFICATION", "");
        }
    }

    /**
     * Any Throwable from checkDevice or checkManifest counts as unavailable, so
     * startGCMRegistration skips all GCM work instead of propagating the error.
     */
    protected boolean checkIsGCMServiceAvailable() {
        try {
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
            return true;
        } catch (Throwable t) {

            return false;
        }
    }

    /**
     * Takes the first non-null extra in the order message, error, regist, unregist. Only the
     * regist value is printed; no other action is taken.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString("message");
            if (newMessage == null)
                newMessage = intent.getExtras().getString("error");
            if (newMessage == null) {
                newMessage = intent.getExtras().getString("regist");
                System.out.println("newMessage" + newMessage);
            }
            if (newMessage == null) {
                intent.getExtras().getString("unregist");
            }
        }

    };

    /**
     * Three screen views are sent on each resume. The last setScreenName leaves "Hamburger Menu
     * Screen" on the tracker for later hits.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Screen Name
        tracker.setScreenName("Hamburger Menu Screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Screen Name
        tracker.setScreenName("FlexiPlan's Home Screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        tracker.setScreenName("Hamburger Menu Screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * GCMRegistrar.onDestroy runs whether or not registration happened.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the flag check.
        if (isRegisteredReceiver) {
            isRegisteredReceiver = false;
            unregisterReceiver(mHandleMessageReceiver);
        }
        GCMRegistrar.onDestroy(getApplicationContext());
    }

    /**
     * Starts a phone call with request code 1. The result reaches onActivityResult, which passes
     * it to the success fragment when one is present.
     */
    protected void call(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                + number));
        this.startActivityForResult(intent, 1);
    }

    /**
     * Dials only when CALL_PHONE is granted. Otherwise permission is requested, and
     * onRequestPermissionsResult calls this method again after a grant.
     */
    private void checkBalanceUSSD() {

        // Check if the CALL_PHONE permission is already available.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(Intent.ACTION_CALL, ussdToCallableUri("*124*1#")));
        } else {
            // CALL_PHONE permission has not been granted.
            requestUserForPermission();
        }
    }

    private void requestUserForPermission() {
        // shouldShowRequestPermissionRationale is true after an earlier denial, so a consent
        // dialog is shown first. OK sends the request and Cancel only dismisses. Otherwise the
        // request is made directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CALL_PHONE)) {

            SweetAlertDialog sd = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            sd.setTitleText("Consent required");
            sd.setContentText("Need your permission to check balance using USSD.");
            sd.setCancelable(true);
            sd.setCancelText("Cancel");
            sd.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            sd.setConfirmText("OK");
            sd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    ActivityCompat.requestPermissions(HomeActivity.this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            CALL_PHONE_PERMISSION_REQ_CODE);
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            sd.show();
        } else {
            // CALL_PHONE permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_PERMISSION_REQ_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only CALL_PHONE_PERMISSION_REQ_CODE is handled here; other codes go to super alone.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CALL_PHONE_PERMISSION_REQ_CODE) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // CALL_PHONE permission has been granted, balance can be checked
                checkBalanceUSSD();
            } else {
                //Permission not granted
                ToastUtils.showLong("Permission denied");
            }

        }

    }

    /**
     * Adds "tel:" unless it is already present and percent-encodes each '#'. A bare '#' in a URI
     * starts the fragment and would be cut from the dialled number. Example: "*124*1#" becomes
     * "tel:*124*1%23". '*' passes through unchanged.
     */
    private Uri ussdToCallableUri(String ussd) {

        String uriString = "";

        if (!ussd.startsWith("tel:"))
            uriString += "tel:";

        for (char c : ussd.toCharArray()) {

            if (c == '#')
                uriString += Uri.encode("#");
            else
                uriString += c;
        }
        return Uri.parse(uriString);
    }

    /**
     * For a monthly bundle, data, price and discount must be numeric strings or parsing throws.
     * Data must be an integer and goes through Utils.getDataConversion. Price is formatted with
     * the bundle_price pattern in the English locale. Discount is rounded and then animated up
     * from 0; for example "12.6" rounds to 13.
     */
    public void setPlan(BundleModel model, boolean isMonthlyBundle) {
        if (isMonthlyBundle) {
            // Builds the detail line as data, minutes and SMS separated by " | ".
            txtBundleDetails.setText(Utils.getDataConversion(Integer.parseInt(model.getData()))
                    + " | " + model.getVoice() + " " + getString(R.string.mins)
                    + " | " + model.getSms() + " " + getString(R.string.sms));

            txtBundlePrice.setText(String.format(Locale.ENGLISH, getString(R.string.bundle_price),
                    Float.parseFloat(model.getPrice())));

            discount = Float.parseFloat(model.getDiscount());
            setSavings(0, Math.round(discount));
        } else {
            // A non-monthly plan shows a zeroed summary and animates the savings to 0.
            txtBundleDetails.setText("0MB  | 0 " + getString(R.string.mins)
                    + " | 0 " + getString(R.string.sms));
            txtBundlePrice.setText(String.format(Locale.ENGLISH, getString(R.string.bundle_price), 0.0f));
            setSavings(0, 0);
        }
    }

    /**
     * Animates the savings text from start to end over 1000 ms. setObjectValues needs an
     * evaluator, and this one interpolates linearly and rounds to an Integer. Example: 0 to 13 at
     * fraction 0.5 gives round(6.5) = 7.
     */
    private void setSavings(int start, int end) {
        ValueAnimator animator = new ValueAnimator();
        animator.setObjectValues(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @SuppressLint("StringFormatMatches")
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each animation frame reformats the savings string with the current integer.
                txtSavings.setText(String.format(Locale.ENGLISH, getString(R.string.savings), valueAnimator.getAnimatedValue()));
            }
        });
        animator.setEvaluator(new TypeEvaluator<Integer>() {
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });
        animator.setDuration(1000);
        animator.start();
    }

    /**
     * Blends the colour over the existing background with SRC_ATOP, so only the drawable's
     * non-transparent pixels take the tint.
     */
    private void setColorFilter(View view, int color) {
        Drawable wrapDrawable = view.getBackground();
        wrapDrawable.setColorFilter(Utils.getColor(getApplicationContext(), color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Press-twice exit flag. It is set by the first Back on an empty stack and cleared only by the
     * tagged-fragment branches in onBackPressed.
     */
    private boolean isExit = false;

    @Override
    public void onBackPressed() {

        FragmentManager fm = getSupportFragmentManager();
        SuccessFragment success = (SuccessFragment) getSupportFragmentManager()
                .findFragmentByTag("success");
        SpinOfferFragment spinandwin = (SpinOfferFragment) getSupportFragmentManager()
                .findFragmentByTag("spinandwin");
        TermsandConditionsFragment terms_conditions = (TermsandConditionsFragment) getSupportFragmentManager()
                .findFragmentByTag("terms");
        PurchaseHistoryFragment purchase_history = (PurchaseHistoryFragment) getSupportFragmentManager()
                .findFragmentByTag("history");

        UnsuccessfullFragment error_page = (UnsuccessfullFragment) getSupportFragmentManager()
                .findFragmentByTag("unsuccessful");

        SettingsFragment setting_page = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("settings");


        PurchaseGiftVerification back = (PurchaseGiftVerification) getSupportFragmentManager()
                .findFragmentByTag("back");


        // The first tagged fragment showing decides the action, in this order: success, terms,
        // settings, history, unsuccessful; one kept beneath on the back stack does not count. Each
        // of these branches pops one back-stack entry and clears the exit flag. When
        // Constant.isPlan is set, it also slides a fresh plan screen into the body.
        if (success != null && success.isAdded()) {
            isExit = false;
            for (int i = 0; i < 1; ++i) {
                fm.popBackStack();
            }
            if (Constant.isPlan) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.push_right_in,
                        R.anim.push_right_out);
                transaction.replace(R.id.body, new PurchasePlanFragment());
                transaction.commit();
            }
        } else if (terms_conditions != null && terms_conditions.isAdded()) {

            isExit = false;

            for (int i = 0; i < 1; ++i) {
                fm.popBackStack();
            }

            if (Constant.isPlan) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.push_right_in,
                        R.anim.push_right_out);
                transaction.replace(R.id.body, new PurchasePlanFragment());
                transaction.commit();
            }
        } else if (setting_page != null && setting_page.isAdded()) {
            isExit = false;

            for (int i = 0; i < 1; ++i) {
                fm.popBackStack();
            }
            if (Constant.isPlan) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
                transaction.replace(R.id.body, new PurchasePlanFragment());
                transaction.commit();

            }
        } else if (purchase_history != null && purchase_history.isAdded()) {
            isExit = false;
            for (int i = 0; i < 1; ++i) {
                fm.popBackStack();
            }
            if (Constant.isPlan) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.push_right_in,
                        R.anim.push_right_out);
                transaction.replace(R.id.body, new PurchasePlanFragment());
                transaction.commit();
            }
        } else if (error_page != null && error_page.isAdded()) {
            isExit = false;
            for (int i = 0; i < 1; ++i) {
                fm.popBackStack();
            }
            if (Constant.isPlan == true) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.push_right_in,
                        R.anim.push_right_out);
                transaction.replace(R.id.body, new PurchasePlanFragment());
                transaction.commit();

            }

        } else {

            // With no tagged fragment added, Back pops the stack if it has entries. Otherwise the
            // first press only shows a toast, and a later press goes to the default handler, which
            // finishes the activity.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                super.onBackPressed();
            } else {
                if (!isExit) {
                    this.isExit = true;
                    Toast.makeText(getApplicationContext(),
                            "Press again to exit.", Toast.LENGTH_LONG).show();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Only RESULT_OK with request code 1001 reads contacts. Every result is afterwards forwarded
     * to the success fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SuccessFragment success = (SuccessFragment) getSupportFragmentManager()
                .findFragmentByTag("success");
        SpinOfferFragment spinandwin = (SpinOfferFragment) getSupportFragmentManager()
                .findFragmentByTag("spinandwin");
        if (resultCode == RESULT_OK && requestCode == 1001) {
            Cursor cursor = null;
            String s = "";
            List<String> phoneNos = new ArrayList<String>();
            try {

                // The picked contact's URI ends in its contact id, which filters the phone table
                // down to that contact's numbers.
                String id = data.getData().getLastPathSegment();

                cursor = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null);
                int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                // Collects every number of the contact. s ends up as the last number read, or ""
                // when there are none.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        s = cursor.getString(numberIdx);
                        phoneNos.add(s);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // The chooser is built before deciding whether to show it.
                final CharSequence[] items = phoneNos.toArray(new String[phoneNos.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Choose a number");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        String selectedPhoneNum = items[item].toString();
                        // Normalises the number by replacing "+95" with "0" and removing dashes
                        // and spaces; for example "+95 9-123" becomes "09123".
                        selectedPhoneNum = selectedPhoneNum.replace("+95", "0").replace("-", "").replace(" ", "");
                    }
                });
                AlertDialog alert = builder.create();
                // The dialog appears only for two or more numbers. With one, the single number in
                // s is normalised the same way directly.
                if (phoneNos.size() > 1) {
                    alert.show();
                } else {
                    String selectedPhoneNum = s.toString();
                    selectedPhoneNum = selectedPhoneNum.replace("+95", "0").replace("-", "").replace(" ", "");
                }
                if (s.length() == 0) {
                    s.toString();
                }
            }
        }


        // The result is passed on whenever the success fragment exists, whatever the request code.
        if (success != null) {
            success.onActivityResult(requestCode, resultCode, data);
        }

    }
}
