/*
 * Shows a no-win result screen whose text depends on an integer type passed in the arguments, then
 * moves on to a success screen. newInstance stores the type in the caller's Bundle and attaches
 * that Bundle as arguments. onCreateView reads the type back, picks text and typeface, hides parts
 * of the host activity's chrome and wires the OK button. The OK button hands the same arguments
 * Bundle to SuccessFragment.newInstance, so everything the caller put in it travels on.
 */
package com.bridavio.myplan.fragment;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridavio.myplan.utils.CTextView;
import com.bridavio.myplan.utils.PreferenceUtils;

import mm.com.telenor.flexiplan.R;

public class SpinNoOfferFragment extends Fragment {
    Button btn_ok;
    /**
     * newInstance puts the type into the arguments, which outlive a recreation, and onCreateView
     * reads it back from there.
     */
    int type;
    Typeface face;
    CTextView tv_congratulations_text;

    public SpinNoOfferFragment() {

    }

    /**
     * Always create instances through this method: onCreateView reads the type it puts into the
     * arguments.
     */
    public static SpinNoOfferFragment newInstance(Bundle bun, int type) {
        // The passed Bundle itself is modified and becomes the arguments, so bun must not be null
        // and the caller's Bundle gains the "type" key.
        SpinNoOfferFragment spinNoOfferFragment = new SpinNoOfferFragment();
        bun.putInt("type", type);
        spinNoOfferFragment.setArguments(bun);
        return spinNoOfferFragment;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Re-enables the host's drawer button and hides other host views; the activity layout must
        // contain all of these ids.
        getActivity().findViewById(R.id.imageView_drawer).setEnabled(true);
        View view = inflater.inflate(R.layout.spin_no_offer_layout, container, false);
        face = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/zawgyi.ttf");

        getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_skip).setVisibility(View.GONE);
        getActivity().findViewById(R.id.tv_skip).setVisibility(View.GONE);
        tv_congratulations_text = (CTextView) view.findViewById(R.id.tv_congratulations_text);
        // getArguments() must be set, which newInstance ensures; a missing key reads as 0 and
        // takes the else branch.
        type = getArguments().getInt("type");
        // For type 2 the layout's own text is kept, and the typeface changes only when the
        // language is "my". Every other type, for example 0 or 1, gets the better-luck text and
        // the face regardless of language.
        if (type == 2) {
            final String language = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my");
            if (language.equalsIgnoreCase("my")) {

                tv_congratulations_text.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                        "fonts/zawgyi.ttf"));
                // The later setTypeface wins, so the view ends up with face, which is loaded from
                // the same asset.
                tv_congratulations_text.setTypeface(face);

            }
        } else {
            tv_congratulations_text.setText(getResources().getString(R.string.better_luck_next_time_code));
            tv_congratulations_text.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/zawgyi.ttf"));
            // As above, the second call leaves face on the view.
            tv_congratulations_text.setTypeface(face);
        }
        btn_ok = (Button) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction fragmentTransaction = (getActivity())
                        .getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                // SuccessFragment replaces this one in the same container under the tag "success"
                // and receives this fragment's arguments.
                fragmentTransaction.replace(getId(),
                        SuccessFragment.newInstance(getArguments()), "success");
                fragmentTransaction.commit();

            }
        });
        return view;
    }
}
