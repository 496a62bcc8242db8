/*
 * Stand-in for the operator login SDK's sign-in button: a click starts ConnectLoginActivity for a
 * result from the button's Activity, which then gets onActivityResult.
 */
package com.telenor.connect.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class ConnectWebViewLoginButton extends Button {

    public ConnectWebViewLoginButton(Context context) {
        this(context, null);
    }

    public ConnectWebViewLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = getContext();
                while (!(c instanceof Activity) && c instanceof ContextWrapper) {
                    c = ((ContextWrapper) c).getBaseContext();
                }
                Activity activity = (Activity) c;
                activity.startActivityForResult(new Intent(activity, ConnectLoginActivity.class), 1);
            }
        });
    }

    /** The stand-in signs in with every scope, so there is nothing to keep. */
    public void setLoginScopeTokens(String... scopeTokens) {
    }
}
