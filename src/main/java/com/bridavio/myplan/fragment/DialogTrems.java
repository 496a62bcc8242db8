/*
 * Wraps one address in a dialog: newInstance stores it as the "url" argument, and onCreateView
 * reads it back and loads it into the layout's WebView.
 */
package com.bridavio.myplan.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mm.com.telenor.flexiplan.R;

/**
 * Dialog that shows one page, an asset file or a web address, given to newInstance.
 */
public class DialogTrems extends DialogFragment {

    /**
     * The address travels in the arguments Bundle rather than a field, so it survives the
     * framework recreating the fragment through its no-argument constructor.
     */
    public static DialogTrems newInstance(String url) {
        DialogTrems dialog = new DialogTrems();
        Bundle args = new Bundle();
        args.putString("url", url);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_terms, container, false);
        WebView webView = (WebView) view.findViewById(R.id.webView_dialog_terms);
        // A WebViewClient makes the WebView load followed links itself rather than passing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("url"));
        return view;
    }
}
