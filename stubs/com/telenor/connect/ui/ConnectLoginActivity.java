/*
 * Stand-in for the operator login SDK's sign-in screen: the user types the phone number
 * (e.g. 09751234567); OK signs in as "95" + the number without its leading 0 with a new access
 * token and returns RESULT_OK. Back returns RESULT_CANCELED.
 */
package com.telenor.connect.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;

public class ConnectLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText number = new EditText(this);
        number.setId(android.R.id.edit);
        number.setHint("Phone number");
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = number.getText().toString().trim();
                if (typed.startsWith("0")) {
                    typed = typed.substring(1);
                }
                if (typed.isEmpty()) {
                    number.setError("Enter your phone number");
                    return;
                }
                // Same file and keys as ConnectSdk reads.
                getApplicationContext().getSharedPreferences("connect_stand_in", MODE_PRIVATE).edit()
                        .putString("username", "95" + typed)
                        .putString("access_token", UUID.randomUUID().toString())
                        .apply();
                setResult(RESULT_OK);
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(number);
        layout.addView(ok);
        setContentView(layout);
    }
}
