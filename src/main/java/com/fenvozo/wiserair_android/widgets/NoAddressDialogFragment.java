package com.fenvozo.wiserair_android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenvozo.wiserair_android.main.R;

/**
 * Tells the user that the typed address matched no known address, so it can be checked and sent
 * again.
 */
public class NoAddressDialogFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.no_address_title).setMessage(R.string.no_address_message)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Closes the dialog; the address page stays open for a correction.
                }
            });

        return builder.create();
    }
}
