package com.fenvozo.wiserair_android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenvozo.wiserair_android.main.R;

/**
 * Alert showing a Peak Paybacks text (an event's details or the devices it affects), set with
 * setMessage before the dialog is shown.
 */
public class PeakPaybacksDialogFragment extends DialogFragment
{
    String message;

    public void setMessage(String message)
    {
        this.message = message;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("message", message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            message = savedInstanceState.getString("message");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setPositiveButton(R.string.ok, null);

        return builder.create();
    }
}
