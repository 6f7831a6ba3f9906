/*
 * Tells the user verification failed and offers to try again or resend the verification email,
 * passing the choice to the hosting activity through VerificationDialogListener.
 */
package com.fenvozo.wiserair_android.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.util.Linkify;

import com.fenvozo.wiserair_android.main.R;

public class VerificationDialogFragment extends DialogFragment
{
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host activity must implement the listener; if it doesn't, attaching fails at once
        // with a message naming the activity, rather than later on a button press.
        try
        {
            mListener = (VerificationDialogListener)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement VerificationDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final SpannableString message = new SpannableString(getText(R.string.resend_verification_question));
        // Linkify scans the message for email addresses, phone numbers, web URLs and map addresses
        // and turns each match into a link span.
        int flags = Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES;
        Linkify.addLinks(message, flags);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setTitle(R.string.verification_failed)
            .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // The host receives this fragment instance, so its handler can act on the
                    // dialog that was pressed.
                    mListener.onVDialogPositiveClick(VerificationDialogFragment.this);
                }
            })

            .setNegativeButton(R.string.resend_email, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    mListener.onVDialogNegativeClick(VerificationDialogFragment.this);
                }
            });

        return builder.create();
    }

    /**
     * Callbacks the host implements: positive for the try_again button and negative for the
     * resend_email button.
     */
    public interface VerificationDialogListener
    {
        public void onVDialogPositiveClick(DialogFragment dialog);
        public void onVDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Assigned in onAttach, which runs before onCreateDialog, so both button handlers find it set.
     */
    VerificationDialogListener mListener;
}
