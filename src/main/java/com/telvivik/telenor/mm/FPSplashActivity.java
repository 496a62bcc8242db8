/*
 * Runs the launch screen, which fades in four icons one after another while it refreshes cached
 * plan data and decides whether a saved sign-in can go straight to HomeActivity. When the first
 * fade-in starts, it syncs the plan list if the last sync is at least a day old. For a saved login
 * it also fetches a valid access token and runs the eligibility check in IsPrepaidAsynctask. When
 * the last fade-in ends, the screen either waits or shows the sign-in button, whose result comes
 * back through onActivityResult and starts the same check. The flags isUpdateCall and
 * isAnimationEnd let a sync that finishes after the animation open home itself. The eligibility
 * reply type chooses home, sign-out or an update dialog, and shared preferences under "flexiplan"
 * and "connect" carry the login flag, numbers and sync time between launches.
 */
package com.telvivik.telenor.mm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.myplan.database.DBManager;
import com.bridavio.myplan.utils.CTextView;
import com.bridavio.myplan.utils.Constant;
import com.bridavio.myplan.utils.PreferenceUtils;
import com.bridavio.myplan.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.telenor.connect.ConnectSdk;
import com.telenor.connect.id.AccessTokenCallback;
import com.telenor.connect.id.ConnectTokensTO;
import com.telenor.connect.ui.ConnectWebViewLoginButton;
import com.telenorapps.api.PBAPIHelper;
import com.telenorapps.api.ResponseHandle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import mm.com.telenor.flexiplan.R;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class FPSplashActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private ImageView imageViewInternet, imageViewSms, imageViewTalktime, imageViewValid;
    private CTextView textView_title;
    /**
     * True while a plan-list sync started by the first fade-in is pending. While it is true, the
     * end of the last fade-in does nothing and GetBundlePlanFromServer decides the next step.
     */
    private boolean isUpdateCall = false;
    /**
     * Set when the fourth fade-in ends. GetBundlePlanFromServer opens home only if this is already
     * true; otherwise the animation's end callback takes over.
     */
    private boolean isAnimationEnd = false;
    /**
     * Copy of the saved "connect"/"login" flag read at creation. The launch token fetch and
     * goToSignedInActivity request tokens only while it is true, and the eligibility reply clears
     * it on an invalid token or a not_prepaid type.
     */
    private boolean check_is_connected = false;
    /**
     * Latest token from any getValidAccessToken success callback. IsPrepaidAsynctask sends it as
     * access_token, so it has to be set before that task starts.
     */
    String access_token;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set to 1 when sign-in starts an eligibility check; the check's reply puts it back to 0 on
     * every path except the invalid-token restart.
     */
    static int flag;
    ConnectWebViewLoginButton loginButton;
    String msisdn, currentchoice;
    /**
     * The type string from the last parsed eligibility reply, or null until one arrives.
     * goToSignedInActivity reads it to go home without starting a new check.
     */
    public String is_prepid;
    public Tracker tracker;
    /**
     * Creation time in the same pattern as last_sync_time. It is captured before any request, and
     * a successful sync stores it as the next last_sync_time.
     */
    String currentDateandTime;
    SimpleDateFormat sdf1;
    /**
     * Static, so it outlives this activity instance within the process. Either button of the
     * optional-update dialog sets it true, after which goToSignedInActivity goes home.
     */
    static boolean isUpdatePreferred = false;
    /**
     * Static; a forced-update reply clears it and the dialog's Update button sets it true.
     */
    static boolean forceUpdate = false;

    MyApplication myApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApplication = (MyApplication) getApplication();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        tracker = myApplication.getDefaultTracker();
        // Read once here. Later steps use this copy and write the preference separately, so the
        // two can differ during one launch.
        check_is_connected = PreferenceUtils.getBoolPref(getApplicationContext(), "connect", "login", false);
        // US locale keeps the digits in Western form, so the stored time parses back with the same
        // pattern in the first fade-in.
        sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        currentDateandTime = sdf1.format(new Date());
        // ConnectSdk is initialised before the animations start, because their listeners read its
        // id token and request access tokens.
        ConnectSdk.sdkInitialize(getApplicationContext());
        // requestWindowFeature has to run before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            // Channels exist only from API 26, hence the version check. Creating a channel again
            // with the same id does not add a second one, so this runs on every launch.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }
        // Extras from a notification tap are only logged here. setIntent later copies them into
        // the home intent.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
            }
        }

        imageViewInternet = (ImageView) findViewById(R.id.imageView_internet);
        textView_title = (CTextView) findViewById(R.id.textView_title);
        imageViewTalktime = (ImageView) findViewById(R.id.imageView_talktime);
        imageViewSms = (ImageView) findViewById(R.id.imageView_sms);
        imageViewValid = (ImageView) findViewById(R.id.imageView_valid);

        // All four icons start hidden; each becomes visible in the start callback of its own
        // fade-in.
        imageViewInternet.setVisibility(View.GONE);
        imageViewValid.setVisibility(View.GONE);
        imageViewTalktime.setVisibility(View.GONE);
        imageViewSms.setVisibility(View.GONE);
        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/together-webfont_0.ttf");
        textView_title.setTypeface(font);
        loginButton = (ConnectWebViewLoginButton) findViewById(R.id.sign_in_textView);

        // The scope list asked for at sign-in. Each later lookup of the button sets the same list
        // again.
        loginButton.setLoginScopeTokens("phone openid profile id.user.phone.read email tnmm.flexiplan");

        // Load the animation like this
        Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fadein);
        // Four separate Animation objects are loaded from one resource because each carries its
        // own listener. Each listener starts the next icon, giving the order internet, talk time,
        // valid, SMS.
        Animation animFadein1 = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fadein);
        Animation animFadein2 = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fadein);
        Animation animFadein3 = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fadein);

        // start the animation
        imageViewInternet.setAnimation(animFadein);
        animFadein.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                imageViewInternet.setVisibility(View.VISIBLE);
                // Sync and token refresh run only with a network connection. Offline, the chain
                // just finishes and shows the sign-in button.
                if (Utils.isNetworkAvailable(FPSplashActivity.this)) {
                    // Without a stored sync time, a fixed past default is used, so a first launch
                    // counts at least one day and syncs.
                    String lastsyn = PreferenceUtils.getStringPref(getApplicationContext(), "flexiplan", "last_sync_time", "2017-05-31 00:46:08");
                    // Formatting the stored string as a pattern with no arguments returns it
                    // unchanged as long as it holds no % sign.
                    String lastSyncTime = String.format(Locale.US, lastsyn);
                    Calendar c = Calendar.getInstance(Locale.US);
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        // A string that fails to parse jumps to the ParseException catch, which
                        // skips both the token check and the sync below.
                        c.setTime(df.parse(lastSyncTime));
                        Calendar d = Calendar.getInstance(Locale.US);
                        long diff = d.getTimeInMillis() - c.getTimeInMillis();
                        // Whole days, truncated by integer division over 86400000 ms. A sync 30
                        // hours ago gives 108000000 / 86400000 = 1, so it syncs; 23 hours ago
                        // gives 0, so it does not.
                        long days = diff / (24 * 60 * 60 * 1000);
                        if (ConnectSdk.getIdToken() != null) {
                            // The username minus its first two characters must be non-empty, so
                            // the username needs more than two characters.
                            if (!ConnectSdk.getIdToken().getAuthenticationUsername().substring(2).isEmpty()) {
                                if (check_is_connected) {
                                    ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
                                        //after session is checked
                                        @Override
                                        public void success(String accessToken) {
                                            access_token = accessToken;
                                            // Eligibility is checked only after a token arrives,
                                            // since the task sends access_token with its request.
                                            new IsPrepaidAsynctask().execute();
                                        }

                                        @Override
                                        public void unsuccessfulResult(Response errorResponse, boolean tryAgain) {
                                            // On tryAgain the token is requested again through
                                            // refreshAccessToken, which only stores it and starts
                                            // no check. The error text is shown either way.
                                            if (tryAgain) {
                                                refreshAccessToken();
                                            }
                                            // Shown when the error response has no body.
                                            String errorMessage = "<empty response body>";
                                            if (errorResponse.body() != null) {
                                                errorMessage = errorResponse.body().toString();
                                            }
                                            Toast.makeText(FPSplashActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void failure(Call<ConnectTokensTO> tokenCall, Throwable t) {
                                            Toast.makeText(FPSplashActivity.this, "Failed to update token. Check connectivity and try again." ,
                                                    Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void noSignedInUser() {
                                            // No signed-in user reaches refreshAccessToken, which
                                            // ends quietly in that case.
                                            refreshAccessToken();
                                        }
                                    });
                                }
                            }
                        }

                        // The sync runs once the last one is a full day or more old. The token
                        // check above does not depend on this.
                        if (days >= 1) {
                            isUpdateCall = true;
                            // get() makes this callback wait until the background request returns.
                            // onPostExecute still runs afterwards on the main thread, and that is
                            // where isUpdateCall is cleared.
                            new GetBundlePlanFromServer().execute().get();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // Handing the next icon its animation only when this one ends keeps the fade-ins
                // strictly one after another.
                imageViewTalktime.setAnimation(animFadein1);
            }
        });
        animFadein1.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                imageViewTalktime.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                imageViewValid.setAnimation(animFadein2);
            }
        });
        animFadein2.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                imageViewValid.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                imageViewSms.setAnimation(animFadein3);
            }
        });
        animFadein3.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                imageViewSms.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // Records the end, so a sync finishing later knows it may open home.
                isAnimationEnd = true;
                // While a sync is pending, nothing happens here; the sync's onPostExecute calls
                // setIntent because isAnimationEnd is now true.
                if (!isUpdateCall) {

                    // A saved login hides the button and waits for the eligibility reply. Without
                    // a saved login, or offline where no check starts, the button is shown for
                    // sign-in.
                    if (check_is_connected && Utils.isNetworkAvailable(FPSplashActivity.this)) {
                        loginButton.setText(getString(R.string.splash_button_text));
                        // Looking the button up again returns the same view, so the settings above
                        // and below apply to the same button.
                        loginButton = (ConnectWebViewLoginButton) findViewById(R.id.sign_in_textView);
                        loginButton.setEnabled(false);
                        loginButton.setVisibility(View.GONE);
                        loginButton.setLoginScopeTokens("phone openid profile id.user.phone.read email tnmm.flexiplan");
                        loginButton.setLoginScopeTokens("phone openid profile id.user.phone.read email tnmm.flexiplan");
                        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/zawgyi.ttf");
                        loginButton.setTypeface(font);
                        // Writes the login and verify flags as true again, since this branch is
                        // only reached with the saved login set.
                        PreferenceUtils.saveBoolPref(getApplicationContext(), "connect", "login", true);
                        PreferenceUtils.saveBoolPref(getApplicationContext(), "flexiplan", "verify", true);
                        // The own and plan numbers are blanked here and filled below with the
                        // signed-in number when there is one.
                        PreferenceUtils.saveStringPref(FPSplashActivity.this, "flexiplan", "own_number", "");
                        PreferenceUtils.saveStringPref(FPSplashActivity.this, "flexiplan", "flexiplan_number", "");
                        if (ConnectSdk.getIdToken() != null) {
                            // This local msisdn shadows the field; only the stored preferences
                            // receive it.
                            String msisdn = ConnectSdk.getIdToken().getAuthenticationUsername().substring(2);
                            PreferenceUtils.saveStringPref(FPSplashActivity.this, "flexiplan", "flexiplan_registered_number", msisdn);
                            PreferenceUtils.saveStringPref(FPSplashActivity.this, "flexiplan", "own_number", msisdn);
                            PreferenceUtils.saveStringPref(FPSplashActivity.this, "flexiplan", "flexiplan_number", msisdn);
                        }
                        if (isUpdatePreferred){

                        }
                        if (forceUpdate){

                        }
                    } else {
                        loginButton = (ConnectWebViewLoginButton) findViewById(R.id.sign_in_textView);
                        loginButton.setLoginScopeTokens("phone openid profile id.user.phone.read email tnmm.flexiplan");
                        loginButton.setText(getString(R.string.splash_button_text));
                        // The button is enabled and shown for the no-login or offline case, and
                        // tapping it opens sign-in, whose result comes back in onActivityResult.
                        loginButton.setEnabled(true);
                        loginButton.setVisibility(View.VISIBLE);
                        loginButton.setLoginScopeTokens("phone openid profile id.user.phone.read email tnmm.flexiplan");
                        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/zawgyi.ttf");
                        loginButton.setTypeface(font);
                        // The event is sent when the button is shown, not when it is tapped.
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Click Login button").build());
                    }
                }
            }
        });
    }

    /**
     * Stores the signed-in number, with its first two characters dropped, under three keys. Then
     * it either starts a new eligibility check or goes home from the reply already held. With no
     * id token it only requests a fresh access token.
     */
    private void goToSignedInActivity() {
        if (ConnectSdk.getIdToken() != null) {
            PreferenceUtils.saveStringPref(FPSplashActivity.this, "flexiplan", "flexiplan_registered_number", ConnectSdk.getIdToken().getAuthenticationUsername().substring(2));
            Log.d("TEST1", ConnectSdk.getIdToken().getAuthenticationUsername().substring(2));
            msisdn = ConnectSdk.getIdToken().getAuthenticationUsername().substring(2);
            PreferenceUtils.saveBoolPref(FPSplashActivity.this, "connect", "login", true);
            PreferenceUtils.saveBoolPref(FPSplashActivity.this, "flexiplan", "verify", true);
            PreferenceUtils.saveStringPref(FPSplashActivity.this, "flexiplan", "own_number", msisdn);
            PreferenceUtils.saveStringPref(FPSplashActivity.this, "flexiplan", "flexiplan_number", msisdn);
            PreferenceUtils.saveStringPref(FPSplashActivity.this, "flexiplan", "flexiplan_registered_number", msisdn);
            // Every eligibility reply sets this to "true", and the two update paths set it back to
            // "false". A new check therefore starts only if none has completed yet or an update
            // was asked for.
            if (PreferenceUtils.getStringPref(getApplicationContext(), "flexiplan", "is_prepaid_called", "false").equalsIgnoreCase("false")) {
                // The token fetch also needs the saved-login copy from creation, so a fresh
                // sign-in on this screen with no saved login starts nothing here.
                if (check_is_connected) {
                    ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
                        //after session is checked
                        @Override
                        public void success(String accessToken) {
                            access_token = accessToken;
                            new IsPrepaidAsynctask().execute();
                        }

                        @Override
                        public void unsuccessfulResult(Response errorResponse, boolean tryAgain) {
                            if (tryAgain) {
                                refreshAccessToken();
                            }
                            String errorMessage = "<empty response body>";
                            if (errorResponse.body() != null) {
                                errorMessage = errorResponse.body().toString();
                            }
                            Toast.makeText(FPSplashActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void failure(Call<ConnectTokensTO> tokenCall, Throwable t) {
                            Toast.makeText(FPSplashActivity.this, "Failed to update token. Check connectivity and try again.",
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void noSignedInUser() {
                            refreshAccessToken();
                        }
                    });
                }
            }else{
                // With a check already done, home opens when this instance's last reply was
                // prepaid or go_ahead. If that reply was not seen here, is_prepid is null and
                // nothing happens.
                if (is_prepid != null) {
                    if (is_prepid.equalsIgnoreCase("prepaid")) {
                        setIntent();
                    }
                    if (is_prepid.equalsIgnoreCase("go_ahead")) {
                        setIntent();
                    }
                }
                // After either button of the optional-update dialog, home opens whatever the reply
                // type was.
                if (isUpdatePreferred){
                    setIntent();
                }
            }

        } else {

            // No id token means nobody is signed in, so only a token refresh is tried.
            refreshAccessToken();
        }
    }

    //return activity from connect sdk
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hidden first; the failure paths below show it again.
        loginButton.setVisibility(View.GONE);
        //if user logged in successfully
        if (ConnectSdk.getAccessToken() != null) {
            PreferenceUtils.saveBoolPref(getApplicationContext(), "connect", "login", true);

            // With a token but any other result code, nothing more happens and the button stays
            // hidden.
            if (resultCode == RESULT_OK) {
                ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
                    //after session is checked
                    @Override
                    public void success(String accessToken) {
                        access_token = accessToken;
                        // Marks the check as started from sign-in.
                        flag = 1;

                        // The task hides the button again in onPreExecute and shows a progress HUD
                        // until the reply arrives.
                        new IsPrepaidAsynctask().execute();
                        loginButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void unsuccessfulResult(Response errorResponse, boolean tryAgain) {
                        loginButton.setVisibility(View.VISIBLE);
                        if (tryAgain) {
                            // tryAgain goes through goToSignedInActivity, which stores the number
                            // and may start the check or go home.
                            goToSignedInActivity();
                        }
                        String errorMessage = "<empty response body>";
                        if (errorResponse.body() != null) {
                            errorMessage = errorResponse.body().toString();
                        }

                        Toast.makeText(FPSplashActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void failure(Call<ConnectTokensTO> tokenCall, Throwable t) {
                        loginButton.setVisibility(View.VISIBLE);
                        Toast.makeText(FPSplashActivity.this, "Failed to update token. Check connectivity and try again.",
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void noSignedInUser() {
                        // With no signed-in user, goToSignedInActivity finds no id token and falls
                        // back to refreshAccessToken.
                        goToSignedInActivity();

                    }

                });
            }

        } else {
            // Sign-in was left without a token, so the button comes back for another try.
            loginButton.setVisibility(View.VISIBLE);
            // The cleared flag makes the next launch show the sign-in button instead of checking a
            // login.
            PreferenceUtils.saveBoolPref(getApplicationContext(), "connect", "login", false);
            myApplication.localeSetting();
        }
    }

    /**
     * Opens HomeActivity and finishes this screen, so back navigation does not return to the
     * splash.
     */
    private void setIntent() {
        Intent intent = new Intent(this, HomeActivity.class);
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                // Every extra is copied with getString, so a value that is not a String arrives in
                // the new intent as null.
                String value = getIntent().getExtras().getString(key);
                intent.putExtra(key, value);
                Log.d("flexiplan", "FPSplashActivity Key: " + key + " Value: " + value);
            }
            // Reset only when extras came in, so HomeActivity can treat the copied notification
            // data as not yet handled.
            Constant.IS_HANDLED_NOTIFICATION_INTENT = false;
        }
        startActivity(intent);
        finish();
        // Called right after finish, so the slide-in pair replaces the default transition for this
        // switch.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from sign-in or the store reports another screen
        // view.
        tracker.setScreenName("First Connect Login Screen Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Fetches the plan list changed since the stored sync time, saves it to the database and then
     * hands off to home if the animation has already ended.
     */
    private class GetBundlePlanFromServer extends AsyncTask<String, Void, ResponseHandle.Response> {

        @Override
        protected ResponseHandle.Response doInBackground(String... params) {
            // Same fixed past default as the first fade-in, so a device that never synced asks for
            // all plans.
            String lastsyn = PreferenceUtils.getStringPref(getApplicationContext(), "flexiplan", "last_sync_time", "2017-05-31 00:46:08");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("last_sync_time", lastsyn);
            // Language defaults to "my" when none is stored.
            map.put("lang", PreferenceUtils.getStringPref(getApplicationContext(), "flexiplan", "lang", "my"));
            map.put("version_code", "" + Utils.getAppVersionCode(getApplicationContext()));
            map.put("platform", "android");
            // A plain request with no access token; it goes out even when nobody is signed in.
            ResponseHandle.Response res = PBAPIHelper.getCallToServer("https://plans-backend.example/FlexiPlanAppBackend/api/v1/get_plan_list", map);
            return res;
        }

        protected void onPostExecute(ResponseHandle.Response result) {
            Log.e("response_pla", result.decription);
            try {
                // Only a 200 errorCode is parsed; any other value skips storing but still clears
                // isUpdateCall below.
                if (result.errorCode == 200) {
                    JSONObject obj = new JSONObject(result.decription);
                    if (obj != null) {
                        // status_code is compared as a string, so the server has to send "200" in
                        // a form that getString renders as exactly "200".
                        if (obj.getString("status_code").equals("200")) {
                            DBManager manager = new DBManager(FPSplashActivity.this);
                            // A missing "result" object throws JSONException, which the catch
                            // turns into the same hand-off without storing anything.
                            JSONObject jsonobj = obj.getJSONObject("result");
                            // The four link keys are read from the top level of the reply, while
                            // gift_allowed is read from inside "result".
                            if (obj.has("offers_url")) {
                                PreferenceUtils.saveStringPref(getApplicationContext(), "flexiplan", "offers_url", obj.getString("offers_url"));
                            }
                            if (obj.has("offers_url_mm")) {
                                PreferenceUtils.saveStringPref(getApplicationContext(), "flexiplan", "offers_url_mm", obj.getString("offers_url_mm"));
                            }
                            if (obj.has("terms_url")) {
                                PreferenceUtils.saveStringPref(getApplicationContext(), "flexiplan", "terms_url", obj.getString("terms_url"));
                            }
                            if (obj.has("terms_url_mm")) {
                                PreferenceUtils.saveStringPref(getApplicationContext(), "flexiplan", "terms_url_mm", obj.getString("terms_url_mm"));
                            }
                            if (jsonobj.has("gift_allowed")) {
                                PreferenceUtils.saveStringPref(getApplicationContext(), "flexiplan", "gift_allowed", jsonobj.getString("gift_allowed"));
                            }
                            // DBManager receives the whole reply, not only the "result" object.
                            manager.setDB(obj);
                            // The next sync asks for the changes since this launch's time, taken before the request.
                            PreferenceUtils.saveStringPref(getApplicationContext(), "flexiplan", "last_sync_time", String.valueOf(currentDateandTime));
                            // Every path clears isUpdateCall and opens home only when the
                            // animation has ended. If the sync wins the race, the last fade-in's
                            // end callback decides the next step.
                            isUpdateCall = false;
                            if (isAnimationEnd) {
                                setIntent();
                            }
                        } else {
                            // A non-200 status keeps the old sync time, so the next launch asks
                            // for the same period again.
                            isUpdateCall = false;
                            if (isAnimationEnd) {
                                setIntent();
                            }
                        }
                    }
                } else {
                    isUpdateCall = false;
                    if (isAnimationEnd) {
                        setIntent();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                isUpdateCall = false;
                if (isAnimationEnd) {
                    setIntent();
                }

            }
        }
    }

    //logged in check
    private class IsPrepaidAsynctask extends AsyncTask<String, Void, ResponseHandle.Response> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute on every path.
         */
        public KProgressHUD hud;

        protected void onPreExecute() {
            super.onPreExecute();
            // Hidden while the check runs; only a not_prepaid reply shows it again.
            loginButton = (ConnectWebViewLoginButton) findViewById(R.id.sign_in_textView);
            loginButton.setLoginScopeTokens("phone openid profile id.user.phone.read email tnmm.flexiplan");
            loginButton.setVisibility(View.GONE);
            hud = KProgressHUD.create(FPSplashActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setDetailsLabel("Checking Eligibility");
            hud.show();
        }

        @Override
        protected ResponseHandle.Response doInBackground(String... params) {

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("lang", PreferenceUtils.getStringPref(getApplicationContext(), "flexiplan", "lang", "my"));
            // Needs a non-null id token when the task runs. The number sent is the username minus
            // its first two characters, matching what is stored in preferences.
            map.put("msisdn", ConnectSdk.getIdToken().getAuthenticationUsername().substring(2));
            Log.d("TEST1", ConnectSdk.getIdToken().getAuthenticationUsername().substring(2));
            map.put("platform", "android");
            // Prefixing with "" turns a missing push token into the text "null" instead of a null
            // map value.
            map.put("device_token", "" + FirebaseInstanceId.getInstance().getToken());
            map.put("gift", "false");
            map.put("access_token", access_token);
            map.put("version_code", "" + Utils.getAppVersionCode(getApplicationContext()));
            // The third argument evaluates to 120000, a longer limit than the plain helper call
            // used for the plan list.
            ResponseHandle.Response res = PBAPIHelper.getCallToServerWithTimer("https://plans-backend.example/FlexiPlanAppBackend/api/v1/is_prepaid", map, 2 * 60000);
            return res;
        }

        @Override
        protected void onPostExecute(ResponseHandle.Response result) {
            // Marked as called before the reply is inspected, so even an invalid-token or
            // unparseable reply counts as a completed check.
            PreferenceUtils.saveStringPref(getApplicationContext(), "flexiplan", "is_prepaid_called", "true");
            Log.e("respnse", result.decription);
            // The reply text is compared exactly, apart from case, with this JSON array string.
            if (result.decription.toString().equalsIgnoreCase("[\"invalid access token\"]")) {
                PreferenceUtils.saveBoolPref(FPSplashActivity.this, "connect", "login", false);
                check_is_connected = false;
                // Clears the stored login flag and the token, then opens a fresh splash in place
                // of this one so the user signs in again.
                ConnectSdk.logout();
                hud.dismiss();
                // Starting a new splash and finishing this one reruns onCreate, which now reads
                // the cleared login flag.
                Intent intent = new Intent(FPSplashActivity.this, FPSplashActivity.class);
                startActivity(intent);
                finish();
            } else {

                try {
                    // "result" holds a JSON string, not an object, so it is read as a string and
                    // parsed a second time to reach "type".
                    JSONObject obj = new JSONObject(result.decription);
                    String result_new = obj.getString("result");
                    JSONObject obj1 = new JSONObject(result_new);
                    is_prepid = obj1.getString("type");

                    if (is_prepid.equalsIgnoreCase("prepaid")) {
                        setIntent();
                    } else if (is_prepid.equalsIgnoreCase("not_prepaid")) {
                        check_is_connected = false;
                        loginButton.setEnabled(true);
                        loginButton.setVisibility(View.VISIBLE);
                        loginButton.setLoginScopeTokens("phone openid profile id.user.phone.read email tnmm.flexiplan");
                        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/zawgyi.ttf");
                        loginButton.setTypeface(font);
                        Toast.makeText(getApplicationContext(), "The number is not prepaid", Toast.LENGTH_LONG).show();
                        PreferenceUtils.saveStringPref(FPSplashActivity.this, "flexiplan", "flexiplan_registered_number", "");
                        PreferenceUtils.saveBoolPref(FPSplashActivity.this, "connect", "login", false);
                        ConnectSdk.logout();
                    } else if (is_prepid.equalsIgnoreCase("update_forcefully")) {
                        // is_prepaid_called goes back to "false" so a later launch checks again.
                        // The dialog has no cancel button, so the only way out is the store page.
                        forceUpdate = false;
                        PreferenceUtils.saveStringPref(getApplicationContext(), "flexiplan", "is_prepaid_called", "false");
                        SweetAlertDialog pDialog = new SweetAlertDialog(FPSplashActivity.this, SweetAlertDialog.WARNING_TYPE);
                        pDialog.setTitleText("Update");
                        pDialog.setContentText("You need to update your app immediately.");
                        pDialog.showCancelButton(false);
                        pDialog.setConfirmText("Update");
                        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                forceUpdate = true;
                                sDialog.dismissWithAnimation();
                                // Opens the store listing through a web address; this dialog has
                                // no market-scheme attempt.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=mm.com.telenor.flexiplan"));
                                startActivity(browserIntent);
                            }
                        });
                        pDialog.show();
                    } else if (is_prepid.equalsIgnoreCase("update_prefered")) {
                        isUpdatePreferred = false;
                        SweetAlertDialog pDialog = new SweetAlertDialog(FPSplashActivity.this, SweetAlertDialog.WARNING_TYPE);
                        pDialog.setTitleText("Update");
                        pDialog.setContentText("You need to update your app");
                        pDialog.showCancelButton(true);
                        pDialog.setCancelText("cancel");
                        pDialog.setConfirmText("Update");
                        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                isUpdatePreferred = true;
                                PreferenceUtils.saveStringPref(getApplicationContext(), "flexiplan", "is_prepaid_called", "false");
                                sDialog.dismissWithAnimation();
                                final String appPackageName = getPackageName(); // package name of the app
                                try {
                                    // The market scheme is tried first. If no activity handles it,
                                    // the web address is opened instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        });
                        pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // Both buttons set this flag, so a later goToSignedInActivity goes
                                // home.
                                isUpdatePreferred = true;
                                sDialog.dismiss();
                                setIntent();
                            }
                        });
                        pDialog.show();
                    } else if (is_prepid.equalsIgnoreCase("go_ahead")) {
                        // Any type other than the five handled here causes no navigation; the HUD
                        // is still dismissed below.
                        setIntent();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only printed. The HUD closes and the screen stays as it
                    // is with the button hidden.
                    e.printStackTrace();
                }
                flag = 0;
                // Outside the try, so the HUD closes even after a parse failure.
                hud.dismiss();
            }
        }

    }

    /**
     * Only stores a fresh token; it starts no eligibility check. It calls itself again on tryAgain
     * and stops when no user is signed in.
     */
    public void refreshAccessToken() {
        // Shares access_token with the other token fetches, so a later eligibility check sends
        // whichever token was stored last.
        ConnectSdk.getValidAccessToken(new AccessTokenCallback() {
            //after session is checked
            @Override
            public void success(String accessToken) {
                access_token = accessToken;
            }

            @Override
            public void unsuccessfulResult(Response errorResponse, boolean tryAgain) {
                if (tryAgain) {
                    // Each tryAgain starts another request straight away, with no delay or limit,
                    // and the error toast is shown on each round.
                    refreshAccessToken();
                }
                // Shown when the error response has no body.
                String errorMessage = "<empty response body>";
                if (errorResponse.body() != null) {
                    errorMessage = errorResponse.body().toString();
                }
                Toast.makeText(FPSplashActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(Call<ConnectTokensTO> tokenCall, Throwable t) {
                Toast.makeText(FPSplashActivity.this, "Failed to update token. Check connectivity and try again.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void noSignedInUser() {
                // Nobody is signed in, so asking again cannot help.
            }

        });
    }
}
