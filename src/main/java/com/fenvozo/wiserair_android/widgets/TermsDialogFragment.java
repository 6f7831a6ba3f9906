/*
 * Builds an AlertDialog around the inflated terms layout and forwards the Accept and Decline taps
 * to the host activity, which onAttach captures as the listener. onAttach runs before
 * onCreateDialog in the fragment lifecycle, so mListener is set before either button can be
 * tapped, and AlertDialog dismisses the dialog once a button's handler has run.
 */
package com.fenvozo.wiserair_android.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvozo.wiserair_android.main.R;

/**
 * Shows the terms and conditions before an account is registered, reporting Accept or Decline to
 * the host activity.
 */
public class TermsDialogFragment extends DialogFragment
{
    /**
     * The host activity must implement TermsDialogListener; otherwise the cast failure is rethrown
     * naming that activity.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mListener = (TermsDialogListener)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement TermsDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The font is read from assets each time the dialog is built, including after the fragment
        // is recreated.
        Typeface arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
        // Inflated with no parent because the AlertDialog hosts the view.
        FrameLayout fl = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.terms_dialog, null);

        TextView terms = (TextView) fl.findViewById(R.id.terms_text);
        terms.setTypeface(arialReg);
        terms.setText(R.string.terms_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(fl).setTitle(R.string.terms_title)
            .setPositiveButton(R.string.terms_accept, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Passes this fragment to the host, not the DialogInterface the button handler
                    // receives.
                    mListener.onDialogPositiveClick(TermsDialogFragment.this);
                }
            })
            .setNegativeButton(R.string.terms_decline, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    mListener.onDialogNegativeClick(TermsDialogFragment.this);
                }
            });

        return builder.create();
    }

    public interface TermsDialogListener
    {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Set only in onAttach; the button handlers read it when tapped, not when the dialog is built.
     */
    TermsDialogListener mListener;
}
