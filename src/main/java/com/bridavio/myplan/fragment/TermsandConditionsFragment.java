package com.bridavio.myplan.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridavio.myplan.utils.PreferenceUtils;

import mm.com.telenor.flexiplan.R;

/**
 * Terms screen. It shows terms_url for English and terms_url_mm otherwise, both saved by the plan
 * sync, and the bundled terms page while neither has been saved yet.
 */
public class TermsandConditionsFragment extends Fragment {

    public TermsandConditionsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms, container, false);
        // These views belong to the host activity and are only hidden here.
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);
        getActivity().findViewById(R.id.tv_skip).setVisibility(View.GONE);

        String lang = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan", "lang", "my");
        String url = PreferenceUtils.getStringPref(getActivity().getApplicationContext(), "flexiplan",
                lang.equalsIgnoreCase("en") ? "terms_url" : "terms_url_mm", "");
        WebView webView = (WebView) view.findViewById(R.id.webView_terms);
        // Links and redirects stay inside this screen.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url.equals("") ? "file:///android_asset/terms.html" : url);
        return view;
    }
}
