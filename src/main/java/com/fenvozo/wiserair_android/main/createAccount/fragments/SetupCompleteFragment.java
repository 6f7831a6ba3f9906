/*
 * Builds the final "setup complete" page: sends a "Setup Complete" screen view to the app tracker,
 * inflates the setup_complete layout and sets the Lato font on its message text.
 */
package com.fenvozo.wiserair_android.main.createAccount.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.R;

public class SetupCompleteFragment extends Fragment {

    public static SetupCompleteFragment newInstance() {
        SetupCompleteFragment fragment = new SetupCompleteFragment();

        return fragment;
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get tracker.
        Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("Setup Complete");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        Typeface regFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");



        View v = inflater.inflate(R.layout.setup_complete, container, false);

        TextView startUsing = (TextView) v.findViewById(R.id.start_using);
        startUsing.setTypeface(regFont);

        // The imageView id refers to a TextView that shows one glyph from the schneider-ico icon
        // font rather than a bitmap, so the typeface must be set for the character to render as an
        // icon.
        TextView icon = (TextView)v.findViewById(R.id.imageView);
        Typeface fontIcon = Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf");
        icon.setTypeface(fontIcon);

        ((TextView) v.findViewById(R.id.imageView)).setText(Character.valueOf('\ue694').toString());

        return v;
    }

}
