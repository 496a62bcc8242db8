/*
 * Collects and validates a phone number, confirms it in a dialog, and then swaps itself out for a
 * PIN entry screen that receives the number. onCreateView does all the wiring: it hides parts of
 * the host activity's chrome, prefills the field, and attaches listeners. Those listeners validate
 * the input, check the network, show the SweetAlertDialog and, on confirm, run a fragment
 * transaction. The number travels only through txtNumber, which every listener reads, and the
 * Bundle key "number". A clickable span in the consent text opens the terms dialog.
 */
package com.bridavio.myplan.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.myplan.utils.ToastUtils;
import com.bridavio.myplan.utils.Utils;
import com.telvivik.telenor.mm.PinVerificationfragment;

import mm.com.telenor.flexiplan.R;

public class PurchaseVerificationFragment extends Fragment {
    /**
     * Set in onCreateView and read by every listener below, either for its text or for its window
     * token.
     */
    private EditText txtNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verification, container, false);
        view.setBackgroundColor(Color.WHITE);
        // These three lookups go to the host activity, not this fragment's view, so the activity
        // layout must contain all three ids or findViewById returns null and the call throws.
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_drawer).setVisibility(View.GONE);
        // Both faces are loaded from the APK assets on each onCreateView; the regular one goes on
        // the input and the bold one on the button.
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/ARIAL.TTF");
        Typeface font=Typeface.createFromAsset(getActivity().getAssets(),"fonts/Telenor-Bold.ttf");
        txtNumber = (EditText) view.findViewById(R.id.edit_my_number);
        Button btnGetPin = (Button) view.findViewById(R.id.button_get_pin);
        // The field starts with the required prefix, and the cursor is placed after its three
        // characters so the user types only the rest.
        txtNumber.setText("017");
        txtNumber.setSelection(3);
        txtNumber.setTypeface(face);
        btnGetPin.setTypeface(font);

        btnGetPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order empty, too short, wrong prefix, each setting an error on
                // the field and stopping. For example, "01712" fails the length check before the
                // prefix is looked at, and "09123456789" (11 characters) fails only on the prefix.
                if (txtNumber.getText().toString().length() > 0) {
                    // Only a lower bound: any length of 11 or more passes this check.
                    if(txtNumber.getText().toString().length()<11)
                    {
                        txtNumber.setError("Invalid number");
                        return;
                    }
                    // The empty branch means a correct prefix falls through to the keyboard and
                    // network steps below.
                    if(txtNumber.getText().toString().startsWith("017"))
                    {


                    } else {
                        txtNumber.setError("Enter your GP number");
                        return;
                    }

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    //Hide the keyboard as soon as one clicks on the button
                    imm.hideSoftInputFromWindow(txtNumber.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // With no connection only a long toast appears and the dialog is never shown.
                    if (Utils.isNetworkAvailable(getActivity())) {
                        // The dialog title shows the number as entered, so the user confirms the
                        // same text that is later put into the Bundle.
                        SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE);
                        pDialog.setTitleText(txtNumber.getText().toString());
                        pDialog.setContentText("We will send a verification PIN \nto this number via SMS.");
                        pDialog.setCancelText("CANCEL");
                        pDialog.showCancelButton(true);
                        pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        });
                        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // The number is read again from the field here, at confirm time,
                                // rather than captured when the dialog was built.
                                sDialog.dismiss();
                                Bundle bundle = new Bundle();
                                bundle.putString("number", txtNumber.getText().toString());
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                                PinVerificationfragment newFragment = new PinVerificationfragment();
                                newFragment.setArguments(bundle);
                                // Replacing into this fragment's own container id puts the PIN
                                // screen where this one was; with no addToBackStack call, the
                                // transaction is not recorded for Back navigation.
                                transaction.replace(PurchaseVerificationFragment.this.getId(), newFragment);
                                transaction.commit();
                            }
                        });
                        pDialog.show();

                    } else
                        ToastUtils.showLong(R.string.network_error);
                } else
                    txtNumber.setError("Enter the number");
            }
        });

        // Taps on the content area outside the field dismiss the keyboard; the null check guards
        // the system service lookup.
        view.findViewById(R.id.number_verify_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                //Hide the keyboard when the content area is tapped
                if (imm != null) {
                    imm.hideSoftInputFromWindow(txtNumber.getWindowToken(), 0);
                }
            }
        });

        // The span offsets below are character indices into this exact text, so any edit to it
        // must move them too.
        SpannableString ss1 = new SpannableString("Please verify your phone number to use \nFlexiPlan. By selecting CONTINUE, you \nagree to our Terms of Service ");

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                //Hide the keyboard before showing the terms
                if (imm != null) {
                    imm.hideSoftInputFromWindow(txtNumber.getWindowToken(), 0);
                }
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The terms page is a local asset URL, shown in a dialog over the current screen
                // without a fragment transaction.
                DialogFragment editNameDialog = DialogTrems.newInstance("file:///android_asset/terms.html");
                editNameDialog.show(fm, "dialog");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Dropping the underline that ClickableSpan draws by default leaves the colour
                // span as the only link marker.
                ds.setUnderlineText(false);
            }
        };
        // Index 92 is where "Terms" starts. "Please verify your phone number to use " is 39
        // characters, and its newline makes 40. The second line with its newline ends at 79, and
        // "agree to our " takes 13 more. The end index 108 is exclusive, so the span covers the 16
        // characters of "Terms of Service".
        ss1.setSpan(clickableSpan, 92, 108, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The same range is coloured, so the tappable words and the coloured words stay identical.
        ss1.setSpan(new ForegroundColorSpan(Utils.getColor(getActivity(), R.color.top_bar_color)), 92, 108, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = (TextView) view.findViewById(R.id.textView_verify_tearms);
        textView.setText(ss1);
        // LinkMovementMethod is what routes touches to the ClickableSpan; without it the terms
        // words would not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the background drawn on the span while it is pressed.
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                //Hide the keyboard when the terms text is tapped
                if (imm != null) {
                    imm.hideSoftInputFromWindow(txtNumber.getWindowToken(), 0);
                }
            }
        });

        return view;
    }
}
