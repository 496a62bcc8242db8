package com.bridavio.myplan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvivik.telenor.mm.HomeActivity;

import mm.com.telenor.flexiplan.R;

/**
 * Greeting after the number is verified. It shows the "free" argument when it is not empty, and
 * its button opens the home screen in place of the hosting activity.
 */
public class FragmentGreetings extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_greetings, container, false);
        String free = getArguments().getString("free", "");
        if (!free.equals("")) {
            TextView txtFree = (TextView) view.findViewById(R.id.textView_greetings_free);
            txtFree.setText(free);
            txtFree.setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.button_greetings_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), HomeActivity.class));
                getActivity().finish();
            }
        });
        return view;
    }
}
