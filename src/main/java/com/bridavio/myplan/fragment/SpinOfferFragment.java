/*
 * Shows a winning screen with the prize taken from a JSON message, a confetti animation, and
 * analytics reporting. newInstance stores the message as a string under "bonus". onCreateView
 * parses it into wallet, amount and expiration date, fills the texts from them, starts a confetti
 * stream centred in the parent container, and wires the OK button. That button logs an event and
 * replaces this screen with SuccessFragment, which receives the same arguments. onCreate fetches
 * the Tracker that both onResume and the OK handler use.
 */
package com.bridavio.myplan.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridavio.myplan.utils.CTextView;
import com.bridavio.myplan.utils.PreferenceUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telvivik.telenor.mm.MyApplication;

import mm.com.telenor.flexiplan.R;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import org.json.JSONException;
import org.json.JSONObject;

public class SpinOfferFragment extends Fragment {
    KonfettiView iv_gift;
    int[] colors;
    ViewGroup mainContainer;
    Button btn_ok;
    Typeface face;
    AnimationDrawable rocketAnimation;
    ImageView loadingImageView;
    CTextView tv_congratulations_text;
    CTextView tv_congratulations_kyats;
    TextView tv_data;
    String date;
    String wallet;
    String amount;
    /**
     * newInstance puts the message JSON into the arguments, which outlive a recreation, and
     * onCreateView reads it back from there.
     */
    JSONObject messageJsonObject;
    public Tracker tracker;
    public MyApplication application;

    public static SpinOfferFragment newInstance(Bundle bun, JSONObject messageObject) {
        SpinOfferFragment spinOfferFragment = new SpinOfferFragment();
        // The JSON travels as text because a Bundle cannot hold a JSONObject directly;
        // String.valueOf gives its JSON text.
        bun.putString("bonus", String.valueOf(messageObject));
        spinOfferFragment.setArguments(bun);
        return spinOfferFragment;
    }

    public SpinOfferFragment() {

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Re-enables the host's drawer button and hides other host views, so the activity layout
        // must contain all of these ids.
        getActivity().findViewById(R.id.imageView_drawer).setEnabled(true);
        View view = inflater.inflate(R.layout.spin_offer_layout, container, false);
        face = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/zawgyi.ttf");

        getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_skip).setVisibility(View.GONE);
        getActivity().findViewById(R.id.tv_skip).setVisibility(View.GONE);

        try {
            // Keys are read in the order wallet, amount, expiration_date. The first missing key
            // throws and is only logged, leaving that field and the ones after it null; a message
            // with only "wallet" leaves amount and date null.
            messageJsonObject = new JSONObject(getArguments().getString("bonus"));
            wallet = messageJsonObject.getString("wallet");
            amount = messageJsonObject.getString("amount");
            date = messageJsonObject.getString("expiration_date");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        int[] imageList = new int[]{
                R.drawable.gif1,
                R.drawable.gif2,
                R.drawable.gif3,
                R.drawable.gif4
        };
        iv_gift = (KonfettiView) view.findViewById(R.id.iv_gift);
        tv_congratulations_text = (CTextView) view.findViewById(R.id.tv_congratulations_text);
        tv_congratulations_kyats = (CTextView) view.findViewById(R.id.tv_congratulations_kyats);
        tv_data = (TextView) view.findViewById(R.id.tv_data);
        // tv_data shows the amount string exactly as it came in the JSON.
        tv_data.setText(amount);

        final String language = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my");
        // Only the "my" language switches both texts to face; for any other value they keep the
        // layout's typeface.
        if (language.equalsIgnoreCase("my")) {
            tv_congratulations_text.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/zawgyi.ttf"));
            tv_congratulations_text.setTypeface(face);
            tv_congratulations_kyats.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/zawgyi.ttf"));
            tv_congratulations_kyats.setTypeface(face);

        }

        // The stream emits 250 particles per second in all directions from the centre of the
        // parent container, and with emitting time and time to live both Long.MAX_VALUE it does
        // not stop on its own. container is read here, so this fragment must be created into a
        // parent view and not with a null container.
        iv_gift.build().addColors(Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.LTGRAY)
                .setDirection(0.0, 359.0)
                .setSpeed(8.5f, 16f)
                .setFadeOutEnabled(true)
                .setTimeToLive(Long.MAX_VALUE)
                .addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(new Size(10, 6f))
                .setPosition(container.getWidth() / 2, container.getHeight() / 2)
                .stream(250, Long.MAX_VALUE);
        mainContainer =  container;
        // The parent container is set visible here in case it was hidden before this screen
        // appeared.
        mainContainer.setVisibility(View.VISIBLE);
        colors = new int[]{Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.BLACK};

        btn_ok = (Button) view.findViewById(R.id.btn_ok);
        // The three values fill the xxx_kyats format string in the order amount, wallet, date, so
        // its placeholders must follow that order.
        String text = String.format(getResources().getString(R.string.xxx_kyats), amount, wallet, date);
        tv_congratulations_kyats.setText(text);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // tracker is set in onCreate, which runs before onCreateView, so it is non-null by
                // the time this listener fires.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("Click on OK button in Winning page")
                        .build());

                FragmentTransaction fragmentTransaction = (getActivity())
                        .getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                // SuccessFragment gets the same arguments, so the "bonus" string goes on with it.
                fragmentTransaction.replace(getId(),
                        SuccessFragment.newInstance(getArguments()), "success");
                fragmentTransaction.commit();

            }
        });
        return view;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the app's Application class to be MyApplication, and getDefaultTracker
        // supplies the Tracker used for the screen view and the OK event.
        application = (MyApplication) getActivity().getApplication();

        tracker = application.getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.setScreenName("Winning Screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
