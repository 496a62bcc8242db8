/*
 * Builds the screen shown after a purchase: a ViewPager of recommended offers, three
 * recommended-app banners and three bottom offer banners read from JSON lists kept in preferences,
 * and a Facebook share button. Banner images load through Picasso, and each tap is logged to the
 * analytics tracker set up in onCreate before it opens a link or dials a USSD code. A USSD tap
 * stores the code in ussd_internet, and checkBalanceUSSD either dials it or asks for CALL_PHONE;
 * onRequestPermissionsResult retries with the stored code. Sharing goes from performPublish
 * through handlePendingAction to postStatusUpdate, with Facebook results routed back through
 * callbackManager in onActivityResult.
 */
package com.bridavio.myplan.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.myplan.adapter.CustomPagerAdapter;
import com.bridavio.myplan.utils.CTextView;
import com.bridavio.myplan.utils.PreferenceUtils;
import com.bridavio.myplan.utils.ToastUtils;
import com.bridavio.myplan.utils.Utils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.telvivik.telenor.mm.HomeActivity;
import com.telvivik.telenor.mm.MyApplication;
import com.squareup.picasso.Picasso;
import com.telenor.connect.ConnectSdk;
import com.telenorapps.api.PBAPIHelper;
import com.telenorapps.api.ResponseHandle;

import java.util.HashMap;

import mm.com.telenor.flexiplan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener as the first listener for the three recommended-app images;
 * onCreateView later gives each image its own listener once its JSON entry parses.
 */
public class SuccessFragment extends Fragment implements View.OnClickListener {
    /**
     * Holds the USSD code of the last tapped bottom offer, so the permission callback can dial it
     * after the user grants CALL_PHONE.
     */
    String ussd_internet = "";
    private CustomPagerAdapter mCustomPagerAdapter;
    /**
     * The three bottom offers, entries 0 to 2 of the bottom_advertisements array; their click
     * handlers read the ussd field at tap time.
     */
    JSONObject leftOffer, middleOffer, rightOffer;
    /**
     * Next page index for the Update runnable; it wraps to 0 once it equals the adapter count.
     */
    int currentPage = 0;
    public boolean isSuccess = false;
    private ViewPager mViewPager;
    private CTextView txtFBShare;
    private boolean isFBApiCall = false;
    /**
     * Decides whether onCreateView hides content_surprise (true) or shows it (false).
     */
    private boolean isBottomOffer = false;
    /**
     * fb_bonus keeps the status string from the share-bonus reply between requests; onPostExecute
     * compares it with fb_share_adjustment_success.
     */
    private String free = "", fb_bonus = "";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to recognise the
     * CALL_PHONE reply.
     */
    public static final int CALL_PHONE_PERMISSION_REQ_CODE = 607;
    private Runnable Update;
    private Handler handler;
    Intent callIntent = null;
    Typeface faceTxt;
    /**
     * onCreateView reads success_txt from these arguments through getArguments(), so the bundle
     * must not be null.
     */
    public static SuccessFragment newInstance(Bundle bundle) {
        SuccessFragment fragment = new SuccessFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    public MyApplication application;
    /**
     * Fetched in onCreate; every click handler and onResume send hits through it, so it must be
     * set before they run.
     */
    public Tracker tracker;
    /**
     * Inflates the result layout, adjusts the host activity's toolbar views, fills the banners and
     * pager from preferences, and wires the Facebook login, share dialog and share text. JSON
     * problems are caught and printed, so the screen still appears with placeholder images.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().findViewById(R.id.imageView_drawer).setEnabled(true);
        // The Facebook SDK is initialised before the CallbackManager, ShareDialog and LoginButton
        // below are created.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.fragment_purchase_result_screen, container, false);
        getActivity().findViewById(R.id.imageView_skip).setVisibility(View.GONE);
        getActivity().findViewById(R.id.tv_skip).setVisibility(View.GONE);


        //Facebook
        callbackManager = CallbackManager.Factory.create();
        // A successful login runs whatever share is pending. On cancel, or on an authorization
        // error, it shows a toast and resets pendingAction to NONE, so a later successful login
        // posts nothing.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handlePendingAction();
                    }

                    @Override
                    public void onCancel() {
                        if (pendingAction != PendingAction.NONE) {
                            showAlert();
                            pendingAction = PendingAction.NONE;
                        }
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (pendingAction != PendingAction.NONE
                                && exception instanceof FacebookAuthorizationException) {
                            showAlert();
                            pendingAction = PendingAction.NONE;
                        }
                    }

                    private void showAlert() {
                        ToastUtils.showLong(R.string.permission_not_granted);
                    }
                });
        // The dialog reports to shareCallback through the same callbackManager, which
        // onActivityResult feeds.
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(
                callbackManager,
                shareCallback);
        // Checked once here; when true, postStatusUpdate always uses the dialog, and otherwise a
        // token with publish_actions is needed to post.
        canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
        //Facebook End

        view.setBackgroundColor(Color.WHITE);
        isSuccess = true;
        // Lets the sliding menu open with a swipe from anywhere on this screen.
        HomeActivity.menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        // These views belong to the host activity's layout, not to this fragment's view, so they
        // are looked up through getActivity().
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);

        getActivity().findViewById(R.id.imageView_drawer).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.imageView_back).setVisibility(View.GONE);

        CTextView successTxt = (CTextView) view.findViewById(R.id.textView_success_message);
        // Uses the success_txt argument when present and otherwise keeps the text set in the
        // layout.
        successTxt.setText(getArguments().getString("success_txt", successTxt.getText().toString()));

        // The language preference defaults to my, and in that case the message is drawn with the
        // bundled zawgyi font.
        if (PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my").equalsIgnoreCase("my")) {
            Typeface mtypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/zawgyi.ttf");
            successTxt.setTypeface(mtypeface);
        }


        // These listeners route to onClick(View), which opens the view's tag as a link. The try
        // block below replaces each one once its JSON entry parses, so an entry that fails keeps
        // this one.
        view.findViewById(R.id.imageView_comoyo).setOnClickListener(this);
        view.findViewById(R.id.imageView_wowbox).setOnClickListener(this);
        view.findViewById(R.id.imageView_gpmusic).setOnClickListener(this);

        ImageView wowBoxImageView = (ImageView) view.findViewById(R.id.imageView_wowbox);
        ImageView comoyoiv = (ImageView) view.findViewById(R.id.imageView_comoyo);
        ImageView imageViewGpMusic = (ImageView) view.findViewById(R.id.imageView_gpmusic);


        // recommended_apps should be a JSON array of at least three objects with file and link.
        // Entry 0 goes to the wowbox image, 1 to gpmusic and 2 to comoyo. An empty string makes
        // the JSONArray constructor throw at once, so no image loads.
        String content_data = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "recommended_apps", "");
        try {
            JSONArray jArray = new JSONArray(content_data);

            JSONObject jsonObject = jArray.getJSONObject(0);
            String file = jsonObject.getString("file");

            Picasso.with(getActivity()).load(file).placeholder(R.drawable.no_media).fit().error(R.drawable.no_media)
                    .into(wowBoxImageView);


            // Declared final so the anonymous listener can still read it after onCreateView
            // returns.
            final String wowboxLink =jsonObject.getString("link");


            wowBoxImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Click to MyTelenor App")
                            .build());

                    // If no installed app handles this URI, startActivity throws
                    // ActivityNotFoundException.
                    Intent viewIntent =
                            new Intent("android.intent.action.VIEW",
                                    Uri.parse(wowboxLink));
                    startActivity(viewIntent);
                }
            });

            // A missing entry 1 throws here after entry 0 is fully set up, so only the later
            // images stay unconfigured.
            JSONObject jsonObject1 = jArray.getJSONObject(1);
            String file1 = jsonObject1.getString("file");
            Picasso.with(getActivity()).load(file1).placeholder(R.drawable.no_media).fit().error(R.drawable.no_media)
                    .into(imageViewGpMusic);

            final String gpMusicLink =jsonObject1.getString("link");

            imageViewGpMusic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Click to MyTune App")
                            .build());

                    Intent viewIntent =
                            new Intent("android.intent.action.VIEW",
                                    Uri.parse(gpMusicLink));
                    startActivity(viewIntent);
                }
            });

            JSONObject jsonObject2 = jArray.getJSONObject(2);
            String file2 = jsonObject2.getString("file");
            Picasso.with(getActivity()).load(file2).placeholder(R.drawable.no_media).fit().error(R.drawable.no_media)
                    .into(comoyoiv);


            final String comoyoLink =jsonObject2.getString("link");


            comoyoiv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Click to Wowbox App")
                            .build());

                    Intent viewIntent =
                            new Intent("android.intent.action.VIEW",
                                    Uri.parse(comoyoLink));
                    startActivity(viewIntent);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        view.findViewById(R.id.recomended_offers).setVisibility(View.VISIBLE);
        mCustomPagerAdapter = new CustomPagerAdapter(getActivity());

        // The adapter builds its pages from the activity context alone; nothing from preferences
        // is passed in.
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mViewPager.setAdapter(mCustomPagerAdapter);

        handler = new Handler();
        // Each run shows currentPage and then increments it. Example with 3 pages: runs show 0, 1
        // and 2; on the fourth run currentPage equals 3, resets to 0, and page 0 shows again.
        Update = new Runnable() {
            public void run() {
                if (currentPage == mCustomPagerAdapter.getCount()) {
                    currentPage = 0;
                }
                mViewPager.setCurrentItem(currentPage++, true);
            }
        };


        ImageView imageViewLeftBottomU = (ImageView) view.findViewById(R.id.imageView_bootom1);
        ImageView imageViewMiddleBottomU = (ImageView) view.findViewById(R.id.imageView_bootom2);
        ImageView imageViewRightBottomU = (ImageView) view.findViewById(R.id.imageView_bootom3);
        // bottom_advertisements holds three offers with file and an optional ussd; an offer
        // without ussd gets an image but no click handler.
        String bottom_advertisements = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "bottom_advertisements", "");
        try {
            JSONArray jArray = new JSONArray(bottom_advertisements);
            {
                leftOffer = jArray.getJSONObject(0);
                String file = leftOffer.getString("file");
                Picasso.with(getActivity()).load(file).placeholder(R.drawable.load_media).fit().error(R.drawable.load_media).into(imageViewLeftBottomU);
                if(leftOffer.has("ussd")) {
                    imageViewLeftBottomU.setTag(leftOffer.getString("ussd"));
                    // The handler reads the code again from the leftOffer field rather than from the
                    // view tag.
                    imageViewLeftBottomU.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Click to Left Side Offer")
                                    .build());

                            try {
                                // The code goes into the field rather than a local because
                                // onRequestPermissionsResult dials ussd_internet after the
                                // permission prompt returns.
                                ussd_internet = leftOffer.getString("ussd");
                                checkBalanceUSSD(ussd_internet);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }

            {
                middleOffer = jArray.getJSONObject(1);
                String file = middleOffer.getString("file");
                Picasso.with(getActivity()).load(file).placeholder(R.drawable.load_media).fit().error(R.drawable.load_media).into(imageViewMiddleBottomU);
                if(middleOffer.has("ussd")) {
                    imageViewMiddleBottomU.setTag(middleOffer.getString("ussd"));
                    imageViewMiddleBottomU.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Click to Middle Offer")
                                    .build());

                            try {
                                // Same flow as the left offer: store the code, then dial it or ask
                                // for permission.
                                ussd_internet = middleOffer.getString("ussd");
                                checkBalanceUSSD(ussd_internet);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            {
                rightOffer = jArray.getJSONObject(2);
                String file = rightOffer.getString("file");
                Picasso.with(getActivity()).load(file).placeholder(R.drawable.load_media).fit().error(R.drawable.load_media).into(imageViewRightBottomU);
                if(rightOffer.has("ussd")) {
                    imageViewRightBottomU.setTag(rightOffer.getString("ussd"));
                    imageViewRightBottomU.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Click to Right Offer")
                                    .build());
                            try {
                                // Same flow as the left offer: store the code, then dial it or ask
                                // for permission.
                                ussd_internet = rightOffer.getString("ussd");
                                checkBalanceUSSD(ussd_internet);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isBottomOffer) {
            view.findViewById(R.id.content_surprise).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.content_surprise).setVisibility(View.VISIBLE);
        }

        txtFBShare = (CTextView) view.findViewById(R.id.textView_fb);
        isFBApiCall = false;
        // The share label font follows the language preference: zawgyi for my, Arial Bold for
        // anything else.
        if (PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my").equalsIgnoreCase("my")) {
            faceTxt = Typeface.createFromAsset(getActivity().getAssets(), "fonts/zawgyi.ttf");
        } else {
            faceTxt = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ARIALBD.TTF");
        }
        txtFBShare.setTypeface(faceTxt);

        txtFBShare.setText(getString(R.string.share_on_facebook));

        loginButton = (LoginButton) view.findViewById(R.id.login_button);
        // With a current access token, the tap posts at once. Without one it clicks the
        // LoginButton, and the login callback then runs the pending POST_STATUS_UPDATE.
        txtFBShare.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if ((isShare)) {
                    boolean enableButtons = AccessToken.getCurrentAccessToken() != null;
                    if (enableButtons) {
                        // canPresentShareDialog is passed as allowNoToken, but a token is already
                        // present on this branch, so performPublish always acts here.
                        performPublish(PendingAction.POST_STATUS_UPDATE, canPresentShareDialog);
                    } else {
                        loginButton.performClick();
                    }
                }
            }

        });


        return view;
    }

    //Facebook
    private static final String PERMISSION = "publish_actions";
    private boolean canPresentShareDialog;
    private LoginButton loginButton;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private boolean isError = false;
    /**
     * The share waiting to run once login finishes; handlePendingAction reads it and resets it.
     */
    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }

    private final String PENDING_ACTION_BUNDLE_KEY = "com.flexiplan.bridavio:PendingAction";
    private boolean isShare = true;
    /**
     * Starts as POST_STATUS_UPDATE rather than NONE, so the first successful login goes straight
     * to postStatusUpdate.
     */
    private PendingAction pendingAction = PendingAction.POST_STATUS_UPDATE;

    /**
     * Cancel does nothing, and an error shows an alert with the SDK's message. Success asks the
     * backend for a share bonus only while purchase_flag is 1, and onPostExecute sets it back to
     * 0, so each purchase yields at most one bonus request.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            isError = true;
            showResult(getString(R.string.error), error.getMessage());
        }

        @Override
        public void onSuccess(Sharer.Result result) {

            if(PreferenceUtils.getStringPref(getActivity(),"flexiplan","purchase_flag","0").equalsIgnoreCase("1")) {
                new ShareFacebookBonus().execute();
            }

        }

        private void showResult(String title, String alertMessage) {
            new AlertDialog.Builder(getActivity()).setTitle(title)
                    .setMessage(alertMessage).setPositiveButton(R.string.ok, null).show();
        }

    };

    /**
     * Sends msisdn, lang, version_code and platform to the share-bonus endpoint on a background
     * thread, then shows the outcome as a toast on the main thread.
     */
    private class ShareFacebookBonus extends AsyncTask<String, Void, ResponseHandle.Response> {
        // Taken at the start: the user may leave the screen before the reply comes.
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected ResponseHandle.Response doInBackground(String... params) {
            HashMap<String, String> _data = new HashMap<>();
            String msisdnStr ="";
            // msisdn is sent only when a Connect ID token exists. substring(2) drops the first two
            // characters of the username; for example, abcdef is sent as cdef.
            if(ConnectSdk.getIdToken() != null) {
                msisdnStr = ConnectSdk.getIdToken().getAuthenticationUsername();
                msisdnStr = msisdnStr.substring(2);
               String  lastUpdateTime = PreferenceUtils.getStringPref(context,"flexiplan",
                        "last_sync_time","2017-05-31 00:46:08");
                _data.put("msisdn", msisdnStr);

                Log.e("msisdn", msisdnStr);
            }
            // lang falls back to my, the same default the rest of the screen uses.
            _data.put("lang", PreferenceUtils.getStringPref(context, "flexiplan",
                    "lang", "my"));
            _data.put("version_code", "" + Utils.getAppVersionCode(context));
            _data.put("platform", "android");

            String url = "https://backend.example/AppBackend/api/v1/facebook_share_bonus";
            return PBAPIHelper.getCallToServerWithTimer(url, _data, 120000);

        }

        @Override
        protected void onPostExecute(ResponseHandle.Response responseData) {
            Log.e("msisdn", responseData.decription.toString() + "");

            Log.e("msisdn_number", PreferenceUtils.getStringPref(context,"flexiplan",
                    "flexiplan_registered_number", "")+ "");
            // Reset before parsing, so the flag clears even when the reply cannot be read.
            PreferenceUtils.saveStringPref(context,"flexiplan","purchase_flag","0");


            try {
                // The reply carries a JSON string under result, which is parsed again to read
                // status; for example, result holding {"status":"fb_share_adjustment_success"}
                // sets fb_bonus to fb_share_adjustment_success.
                JSONObject jsonObject = new JSONObject(responseData.decription);
                String jsonObjectData = jsonObject.getString("result");
                JSONObject resultObject = new JSONObject(jsonObjectData);
                fb_bonus=resultObject.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // If parsing failed, fb_bonus keeps its earlier value (empty the first time), so the
            // error toast appears.
            if (fb_bonus.equalsIgnoreCase("fb_share_adjustment_success")) {
                Toast.makeText(context,"You got facebook share bonus", Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(context,"Facebook Share Adjustment Error", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends a screen-view hit every time the fragment resumes, including on return from the share
     * dialog or a dialled call.
     */
    @Override
    public void onResume() {
        super.onResume();

        tracker.setScreenName("Recommended App and Offers screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Runs before onCreateView, so the tracker exists before any listener or onResume uses it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (MyApplication) getActivity().getApplication();
        tracker = application.getDefaultTracker();

    }

    /**
     * Forwards to callbackManager so that login and share-dialog results reach the callbacks
     * registered in onCreateView.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Only POST_STATUS_UPDATE leads to a post; NONE and POST_PHOTO match no case and do nothing.
     */
    private void handlePendingAction() {
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
            case POST_STATUS_UPDATE:
                postStatusUpdate();
                break;
        }
    }

    /**
     * Builds a link share pointing at the app's store page with the app name and a description. It
     * then picks one of three paths: the share dialog when it can show, a direct ShareApi post
     * when a profile exists and the token has publish_actions, or leaving the action pending for
     * the next login.
     */
    private void postStatusUpdate() {
        Profile profile = Profile.getCurrentProfile();

        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentTitle(getString(R.string.app_name))
                .setContentDescription(getString(R.string.enjoy))
                .setContentUrl(Uri.parse("http://play.google.com/store/apps/details?id=mm.com.telenor.flexiplan"))
                .setImageUrl(Uri.parse("https://lh3.googleusercontent.com/GaBHLCm8ZP9kbKtxrr-JHOy6-b2D7JEOIFcxdTsZ5Rh8WK3Op5PwvksunS_bsgGRe5Sy=s180-rw"))
                .build();
        if (canPresentShareDialog) {
            shareDialog.show(linkContent);
        } else if (profile != null && hasPublishPermission()) {
            ShareApi.share(linkContent, shareCallback);
        } else {
            pendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }

    /**
     * True only for a current token whose granted permissions include publish_actions.
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * Runs the action now when a token exists or allowNoToken is true. Otherwise it does nothing,
     * and pendingAction keeps its previous value.
     */
    private void performPublish(PendingAction action, boolean allowNoToken) {
        if (AccessToken.getCurrentAccessToken() != null || allowNoToken) {
            pendingAction = action;
            handlePendingAction();
        }
    }

    //Facebook End
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Opens the tapped view's tag as a URI when the network is up. A tag whose text is "null" or
     * empty is skipped, so an entry without a link does nothing.
     */
    @Override
    public void onClick(View view) {
        view.getId();
        if (Utils.isNetworkAvailable(getActivity())) {
            String tag = view.getTag().toString();
            if (!tag.equals("null") && !tag.equals("")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tag)));
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.network_error),
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * With CALL_PHONE granted, it dials the code directly with ACTION_CALL. Otherwise it asks for
     * the permission, and a grant brings control back here with ussd_internet.
     */
    private void checkBalanceUSSD(String ussd)
    {
        int callPhonePermission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE);
        if (callPhonePermission == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(Intent.ACTION_CALL, ussdToCallableUri(ussd)));
        }
        else {
            requestUserForPermission();
        }
    }

    /**
     * When the system reports that a rationale should be shown, a warning dialog explains first,
     * and only OK starts the request; Cancel just closes it. Otherwise the system prompt is
     * requested straight away.
     */
    private void requestUserForPermission()
    {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE))
        {
            SweetAlertDialog sDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sDialog.setTitleText("Consent required");
            sDialog.setContentText("Need your permission to check balance using USSD.");
            sDialog.setCancelable(true);
            sDialog.setCancelText("Cancel");
            sDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismissWithAnimation();
                }
            });
            sDialog.setConfirmText("OK");
            sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    // The Fragment's own requestPermissions is used, so the answer arrives at this
                    // fragment's onRequestPermissionsResult.
                    requestPermissions(
                            new String[]{Manifest.permission.CALL_PHONE},
                            CALL_PHONE_PERMISSION_REQ_CODE);
                    sDialog.dismissWithAnimation();
                }
            });
            sDialog.show();
        }
        else {
            requestPermissions(
                    new String[]{Manifest.permission.CALL_PHONE},
                    CALL_PHONE_PERMISSION_REQ_CODE);
        }
    }

    //request permission result listener
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the CALL_PHONE request code is handled; any other code falls through the switch.
        switch (requestCode) {
            case CALL_PHONE_PERMISSION_REQ_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkBalanceUSSD(ussd_internet);

                } else {
                    ToastUtils.showLong("Permission denied");
                }
                return;

        }
    }

    /**
     * Prefixes tel: unless it is already there and percent-encodes each # so the URI parser does
     * not treat it as the start of a fragment and cut the code short. Example: *123# becomes
     * tel:*123%23.
     */
    private Uri ussdToCallableUri(String ussd)
    {
        String uriString = "";
        if(!ussd.startsWith("tel:"))
            uriString += "tel:";

        for(char c : ussd.toCharArray())
        {
            if(c == '#')
                uriString += Uri.encode("#");
            else
                uriString += c;
        }
        return Uri.parse(uriString);
    }

}
