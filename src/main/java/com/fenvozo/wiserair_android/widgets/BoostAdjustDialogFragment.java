/*
 * Shows a dialog that lengthens, shortens or ends the comfort boost of one logical device in the
 * current site. A caller sets the device id and the listener before showing it. After the
 * framework recreates the fragment, the id comes back from saved state and the listener comes back
 * from the parent fragment. Each of the three actions reads the boost from the Account model,
 * writes a new BoostValue back into it, sends an analytics event, calls the listener's positive
 * callback and dismisses. The negative button only calls the negative callback, and a failure in
 * any action is logged while the dialog still closes.
 */
package com.fenvozo.wiserair_android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.device.ThermostatFragment;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.BoostAttribute;

public class BoostAdjustDialogFragment extends DialogFragment {

    private final String TAG = "BoostAdjustDialogFrag";
    /**
     * Used on every click to look up the device in the current site, and saved across recreation
     * by onSaveInstanceState.
     */
    private String logicalDeviceId;

    public String getLogicalDeviceId() {
        return logicalDeviceId;
    }

    public void setLogicalDeviceId(String logicalDeviceId) {
        this.logicalDeviceId = logicalDeviceId;
    }

    /*
     * Notified when the boost has been changed or left unchanged in this dialog.
     */
    public interface BoostDialogListener {
        void onBoostDialogPositiveClick(DialogFragment dialog, View view);
        void onBoostDialogNegativeClick(DialogFragment dialog, View view);
    }

    /**
     * Receives the outcome of each action; its positive callback runs only after the model already
     * holds the new boost value.
     */
    BoostDialogListener mListener;
    /**
     * Must be set before the dialog is shown. A dialog recreated by the framework takes its parent
     * fragment, the ThermostatFragment that showed it, as the listener.
     */
    public void setmListener(ThermostatFragment mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreateDialog recover the id when the framework rebuilds the fragment without
        // calling the setters again.
        outState.putString("logicalDeviceId", logicalDeviceId);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores only when this instance has no id yet, so an id set by the caller takes
        // precedence over the saved one.
        if (savedInstanceState != null && logicalDeviceId == null) {
            logicalDeviceId = savedInstanceState.getString("logicalDeviceId");
            mListener = (BoostDialogListener) getParentFragment();
        }

        // Loads three typefaces from assets each time the dialog is built: bold for the title,
        // regular for the labels, and an icon font for the plus and minus views, whose text is set
        // to glyph codes of that font just below.
        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");
        Typeface fontReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
        Typeface fontSizer = Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf");

        View v = getActivity().getLayoutInflater().inflate(R.layout.boost_dialog, null);

        ((TextView)v.findViewById(R.id.adjust_boost)).setTypeface(fontBold);
        ((TextView)v.findViewById(R.id.boost_plus)).setTypeface(fontSizer);
        ((TextView)v.findViewById(R.id.boost_minus)).setTypeface(fontSizer);
        ((TextView)v.findViewById(R.id.add_five_text)).setTypeface(fontReg);
        ((TextView)v.findViewById(R.id.subtract_five_text)).setTypeface(fontReg);
        ((TextView)v.findViewById(R.id.end_boost)).setTypeface(fontReg);

        ((TextView)v.findViewById(R.id.boost_minus)).setText(String.valueOf((char) 0xe61e));
        ((TextView)v.findViewById(R.id.boost_plus)).setText(String.valueOf((char) 0xe61d));

        // Tints the separator and the plus and minus backgrounds with the site's primary color. A
        // NullPointerException, for example when there is no current site, falls back to the
        // default green for all three. The casts require the layout to give both views
        // GradientDrawable backgrounds.
        try {
            v.findViewById(R.id.item_separator).setBackgroundColor(Account.getInstance().getCurrentSite().getPrimaryColor());
            ((GradientDrawable) ((TextView) v.findViewById(R.id.boost_plus)).getBackground()).setColor(Account.getInstance().getCurrentSite().getPrimaryColor());
            ((GradientDrawable) ((TextView) v.findViewById(R.id.boost_minus)).getBackground()).setColor(Account.getInstance().getCurrentSite().getPrimaryColor());
        }catch(NullPointerException e){
            Log.d(TAG, "EXCEPTION: Unable to theme boost adjust dialog... " + e.toString());
            v.findViewById(R.id.item_separator).setBackgroundColor(getResources().getColor(R.color.SENowGreen));
            ((GradientDrawable) ((TextView) v.findViewById(R.id.boost_plus)).getBackground()).setColor(getResources().getColor(R.color.SENowGreen));
            ((GradientDrawable) ((TextView) v.findViewById(R.id.boost_minus)).getBackground()).setColor(getResources().getColor(R.color.SENowGreen));
        }

        v.findViewById(R.id.add_five_boost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Duration and state come from the same boost value, so the new value keeps
                    // the current state unchanged.
                    int current = Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).getHmi().getBoost().getValue().getDuration();
                    String boostMode = Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).getHmi().getBoost().getValue().getState();

                    // Adds 300 and caps the result at 3600, showing the max-boost toast at the
                    // cap. For example 3500 becomes 3800 and is clamped to 3600; a sum of exactly
                    // 3600 also shows the toast.
                    current+=300;
                    if(current >= 3600) {
                        current = 3600;
                        Toast.makeText(getActivity(), R.string.max_boost, Toast.LENGTH_LONG).show();
                    }
                    // Get tracker.
                    Tracker t = ((TrackApplication)getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
                    // Build and send an Event.
                    t.send(new HitBuilders.EventBuilder().setCategory("Comfort Boost").setAction("Update").setLabel("Wiser Air").setValue(current).build());
                    //Set the boost value
                    Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).getHmi().getBoost().setValue(new BoostAttribute.BoostValue(current, boostMode));
                    // Reached only if every lookup and write above succeeded; any exception skips
                    // the callback and is only logged.
                    mListener.onBoostDialogPositiveClick(BoostAdjustDialogFragment.this, null);
                }catch(Exception e){
                    Log.d(TAG, "EXCEPTION: Unable to add five minutes to boost... " + e.toString());
                }
                // Runs whether or not the update succeeded, so the dialog always closes after a
                // tap.
                dismiss();
            }
        });

        v.findViewById(R.id.subtract_five_boost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int current = Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).getHmi().getBoost().getValue().getDuration();
                    String boostMode = Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).getHmi().getBoost().getValue().getState();

                    // Subtracts 300; zero or below turns the boost off with duration 1 instead of
                    // 0. For example 200 becomes -100, then 1 with state OFF, and 300 reaching 0
                    // is also turned off.
                    current-=300;
                    if(current <= 0) {
                        current = 1;
                        boostMode = "OFF";
                    }
                    // Get tracker.
                    Tracker t = ((TrackApplication)getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
                    // Build and send an Event.
                    t.send(new HitBuilders.EventBuilder().setCategory("Comfort Boost").setAction("Update").setLabel("Wiser Air").setValue(current).build());
                    //Set the boost value
                    Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).getHmi().getBoost().setValue(new BoostAttribute.BoostValue(current, boostMode));
                    // Same rule as the add action: the callback runs only after a successful write
                    // to the model.
                    mListener.onBoostDialogPositiveClick(BoostAdjustDialogFragment.this, null);
                }catch(Exception e){
                    Log.d(TAG, "EXCEPTION: Unable to subtract five minutes to boost... " + e.toString());
                }
                dismiss();
            }
        });

        v.findViewById(R.id.end_boost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ending writes the same pair, duration 1 and state OFF, that subtracting uses at
                // its floor; this event carries no value.
                try {
                    // Get tracker.
                    Tracker t = ((TrackApplication)getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
                    // Build and send an Event.
                    t.send(new HitBuilders.EventBuilder().setCategory("Comfort Boost").setAction("Cancel").setLabel("Wiser Air").build());
                    //Set the boost value
                    Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).getHmi().getBoost().setValue(new BoostAttribute.BoostValue(1, "OFF"));
                    mListener.onBoostDialogPositiveClick(BoostAdjustDialogFragment.this, null);
                }catch(Exception e){
                    Log.d(TAG, "EXCEPTION: Unable to end boost... " + e.toString());
                }
                dismiss();
            }
        });

        // The custom view holds the three actions. The only built-in button is the negative one,
        // which reports no change, and AlertDialog then closes itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v)
                .setNegativeButton(R.string.no_change, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onBoostDialogNegativeClick(BoostAdjustDialogFragment.this, null);
                    }
                });

        return builder.create();
    }

}
