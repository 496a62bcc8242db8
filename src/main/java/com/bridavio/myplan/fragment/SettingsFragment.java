/*
 * Shows a settings screen whose registered-number view opens a language chooser, and reports the
 * screen to analytics. onCreate takes the application's default Tracker, which onResume then uses
 * to send a screen view each time the fragment resumes; the lifecycle calls onCreate first, so the
 * tracker is set before onResume runs. In the chooser, the current choice comes from the "lang"
 * preference (default "my"). Picking a radio button saves the new code and starts the splash
 * activity.
 */
package com.bridavio.myplan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.bridavio.myplan.utils.CTextView;
import com.bridavio.myplan.utils.PreferenceUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telvivik.telenor.mm.FPSplashActivity;
import com.telvivik.telenor.mm.MyApplication;

import mm.com.telenor.flexiplan.R;

public class SettingsFragment extends Fragment {
    String currentchoice;
    CTextView et_registered_number;
    public Tracker tracker;
    public MyApplication application;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.settings_fragmnet, container, false);
        // Hides parts of the host activity's chrome, so the activity layout must provide these
        // ids.
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);
        getActivity().findViewById(R.id.tv_skip).setVisibility(View.GONE);
        et_registered_number=(CTextView)view.findViewById(R.id.et_registered_number);
        et_registered_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh dialog and view are built on every tap, so the checked button reflects
                // the stored preference at that moment.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();

                View dialogView = inflater.inflate(R.layout.custom_alert_dialog, null);
                dialogBuilder.setView(dialogView);

                RadioButton rb_checkbox_myanmar=(RadioButton)dialogView.findViewById(R.id.checkbox_myanmar);
                RadioButton rb_checkbox_english=(RadioButton)dialogView.findViewById(R.id.checkbox_english);
                // The preference file "flexiplan" and key "lang" are the same ones the save calls
                // below write to; "my" is returned when nothing is stored yet.
                final String language= PreferenceUtils.getStringPref(getActivity().getApplicationContext(),"flexiplan","lang","my");
                final AlertDialog alertDialog = dialogBuilder.create();
                // Any stored value other than "my" (case-insensitive), including "en", checks the
                // English button.
                if (language.equalsIgnoreCase("my")) {
                    rb_checkbox_myanmar.setChecked(true);
                } else {
                    rb_checkbox_english.setChecked(true);
                }

                rb_checkbox_english.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The isShowing guard makes the save and restart happen once per dialog; a
                        // tap arriving after dismiss does nothing.
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                            // The preference is written before the splash activity is started, and
                            // this fragment's activity is not finished here.
                            PreferenceUtils.saveStringPref(getActivity().getApplicationContext(),"flexiplan","lang","en");
                            Intent intent=new Intent(getActivity(),FPSplashActivity.class);
                            startActivity(intent);


                        }
                    }
                });
                // Mirrors the English handler, saving the code "my" instead.
                rb_checkbox_myanmar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                            PreferenceUtils.saveStringPref(getActivity().getApplicationContext(),"flexiplan","lang","my");
                            Intent intent=new Intent(getActivity(),FPSplashActivity.class);
                            startActivity(intent);
                        }
                    }
                });

                alertDialog.show();
            }
        });



        return view;

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the app's Application class to be MyApplication.
        application = (MyApplication) getActivity().getApplication();
        tracker = application.getDefaultTracker();
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.setScreenName("Setting Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
