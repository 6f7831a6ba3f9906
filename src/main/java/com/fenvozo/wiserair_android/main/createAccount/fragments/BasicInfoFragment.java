/*
 * Builds the first account-creation page: inflates the basic_account layout, sets the Lato font
 * and a fixed string tag on each field, and reports a "Basic Information" screen view to the app
 * tracker. When the hosting CreateAccountActivity carries an invite email, both email fields are
 * filled with it and locked. For invites, a one-time welcome dialog is shown, and its reference is
 * kept so onDestroyView can dismiss it when the view goes away.
 */
package com.fenvozo.wiserair_android.main.createAccount.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.createAccount.CreateAccountActivity;

public class BasicInfoFragment extends Fragment {

    /**
     * Set once this instance has shown the welcome dialog. It is not written to the saved state,
     * so the savedInstanceState check below is what covers recreation.
     */
    private boolean welcomeShown;
    /**
     * Holds the shown welcome dialog only so onDestroyView can dismiss it; it is null when no
     * dialog was shown or after dismissal.
     */
    private AlertDialog welcomeAlert;

    public BasicInfoFragment() {

    }


    public static BasicInfoFragment newInstance() {
        BasicInfoFragment fragment = new BasicInfoFragment();
        return fragment;


    }


    /**
     * The host is cast to CreateAccountActivity to read the invite fields, so this fragment must
     * only be attached to that activity.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Get tracker.
        Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("Basic Information");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // The font is loaded from assets each time the view is created and is shared by all seven
        // text fields below.
        Typeface regFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");


        View v = inflater.inflate(R.layout.basic_account, container, false);

        TextView firstName = (TextView) v.findViewById(R.id.first_name);
        firstName.setTypeface(regFont);
        firstName.setTag("first_name_tv");

        TextView lastName = (TextView) v.findViewById(R.id.last_name);
        lastName.setTypeface(regFont);
        lastName.setTag("last_name_tv");

        TextView emailAddress = (TextView) v.findViewById(R.id.create_email);
        emailAddress.setTypeface(regFont);
        emailAddress.setTag("email_tv");

        TextView confirmEmail = (TextView) v.findViewById(R.id.conf_email);
        confirmEmail.setTypeface(regFont);
        confirmEmail.setTag("conf_email_tv");

        // The same invite address goes into both email fields so they match. Disabling them,
        // removing the key listener and clearing focusability together keep the user from typing
        // into or focusing them.
        if (((CreateAccountActivity)getActivity()).inviteEmail != null) {
            String email = ((CreateAccountActivity)getActivity()).inviteEmail;
            emailAddress.setText(email);
            confirmEmail.setText(email);
            emailAddress.setEnabled(false);
            confirmEmail.setEnabled(false);
            emailAddress.setClickable(false);
            confirmEmail.setClickable(false);
            emailAddress.setKeyListener(null);
            confirmEmail.setKeyListener(null);
            emailAddress.setFocusable(false);
            confirmEmail.setFocusable(false);
        }


        TextView password = (TextView) v.findViewById(R.id.create_pass);
        password.setTypeface(regFont);
        password.setTag("pw_tv");

        TextView confirmPassword = (TextView) v.findViewById(R.id.conf_pass);
        confirmPassword.setTypeface(regFont);
        confirmPassword.setTag("conf_pw_tv");

        TextView phoneNum = (TextView) v.findViewById(R.id.phone_num);
        phoneNum.setTypeface(regFont);
        // The formatting watcher reformats the number while the user types, so the field text can
        // contain separator characters.
        phoneNum.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        phoneNum.setTag("phone_tv");

        TextView welcome = (TextView) v.findViewById(R.id.welcome_message);
        welcome.setTypeface(regFont);
        welcome.setTag("welcome_tv");

        // The welcome dialog appears once, only when both the invite id and the invite email are set. An
        // invite email without an id still locks the fields but shows no dialog.
        if (!welcomeShown && savedInstanceState == null && ((CreateAccountActivity)getActivity()).inviteId != null && ((CreateAccountActivity)getActivity()).inviteEmail != null) {
            // Set before the dialog is built, so a later onCreateView on this same instance does
            // not show the dialog again.
            welcomeShown = true;
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            AlertDialog alert = alertBuilder.create();
            welcomeAlert = alert;
            alert.setTitle(R.string.welcomeToWiserAir);
            alert.setMessage(getString(R.string.gladToHearInviteAccepted));
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alert.show();
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the dialog from outliving the view it was shown over, and clearing
        // the field makes a second call do nothing.
        if (welcomeAlert != null) {
            welcomeAlert.dismiss();
            welcomeAlert = null;
        }
        super.onDestroyView();
    }

}
