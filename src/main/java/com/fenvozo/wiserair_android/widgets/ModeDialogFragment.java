/*
 * Shows a dialog with four system-mode choices for one device, found by its device id. Each choice
 * writes the mode name into the local Account model, starts a background request that sends the
 * device's HMI with the new mode to the server, and dismisses without waiting. On a good reply the
 * server's HMI replaces the device's copy in the current site. On an error reply or an exception,
 * a toast reports the failure. The id must be set before the dialog is shown, and it is restored
 * from saved state after recreation.
 */
package com.fenvozo.wiserair_android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Attribute;
import com.fenvozo.wiserair_android.models.LogicalDevice;

import org.json.JSONObject;

public class ModeDialogFragment extends DialogFragment {

    /**
     * Looked up in the current site both by the click handlers and again inside the background
     * request.
     */
    private String deviceId;
    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreateDialog recover the id after the framework recreates the fragment.
        outState.putString("deviceId", deviceId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Any saved state overwrites the field, so after recreation the id from before recreation
        // is used.
        if (savedInstanceState != null) {
            deviceId = savedInstanceState.getString("deviceId");
        }

        Typeface fontReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");


        View v = getActivity().getLayoutInflater().inflate(R.layout.system_mode_dialog, null);
        ((TextView)v.findViewById(R.id.auto_button)).setTypeface(fontReg);
        ((TextView)v.findViewById(R.id.heating_button)).setTypeface(fontReg);
        ((TextView)v.findViewById(R.id.cooling_button)).setTypeface(fontReg);
        ((TextView)v.findViewById(R.id.off_button)).setTypeface(fontReg);

        // The four buttons differ only in the mode string. A failed local update is logged but the
        // request is still sent, so the server can change even when the local model could not.
        v.findViewById(R.id.auto_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId).getMode().setValue("Auto");
                } catch (Exception e) {
                    Log.d("EXCEPTION: Unable to set System Mode... ", e.toString());
                }
                networkTask_setSystemMode(deviceId, "Auto");
                dismiss();
            }
        });

        v.findViewById(R.id.heating_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId).getMode().setValue("Heating");
                } catch (Exception e) {
                    Log.d("EXCEPTION: Unable to set System Mode... ", e.toString());
                }
                networkTask_setSystemMode(deviceId, "Heating");
                dismiss();
            }
        });

        v.findViewById(R.id.cooling_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId).getMode().setValue("Cooling");
                } catch (Exception e) {
                    Log.d("EXCEPTION: Unable to set System Mode... ", e.toString());
                }
                networkTask_setSystemMode(deviceId, "Cooling");
                dismiss();
            }
        });

        v.findViewById(R.id.off_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId).getMode().setValue("Off");
                } catch (Exception e) {
                    Log.d("EXCEPTION: Unable to set System Mode... ", e.toString());
                }
                networkTask_setSystemMode(deviceId, "Off");
                dismiss();
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v)
                // Add action buttons
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        return builder.create();
    }

    /**
     * Returns at once; the outcome shows up later in onPostExecute, after the dialog has already
     * been dismissed.
     */
    private void networkTask_setSystemMode(final String deviceId, final String modeSet) {
        // Taken while the fragment is still attached, because each click handler dismisses the
        // dialog right after starting this task and onPostExecute needs a context for the toast.
        final Context appContext = getActivity().getApplicationContext();
        NetworkTask task = new NetworkTask(getActivity()) {
            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();
                String s = null;
                try {
                    LogicalDevice ld = Account.getInstance().getCurrentSite().getLogicalDeviceByDeviceId(deviceId);
                    LogicalDevice.HMI tmp = ld.getHmi();
                    // The new mode attribute copies the timestamp, unit and writable flag of the
                    // device's current mode, so only the value changes; a missing device or mode
                    // throws into the catch below.
                    tmp.setMode(new Attribute(modeSet, ld.getMode().getTimestamp(), ld.getMode().getUnit(), ld.getMode().isWritable()));
                    // The reply must be a JSON object; a reply that is not one throws and is
                    // reported like any other failure.
                    String loadResult = comms.putLogicalDeviceHmi(tmp, ld.getId()).getResponse();

                    JSONObject jsonObj = new JSONObject(loadResult);

                    // A reply with error_description counts as failure. Any other reply is parsed
                    // as the full HMI and stored back into the site under the device's logical id.
                    if(jsonObj.has("error_description")) {
                        s = "System mode for device " + deviceId + " could not be loaded. Please try again.";
                    } else {
                        Gson gson = new Gson();
                        ld.setHmi(gson.fromJson(jsonObj.toString(), LogicalDevice.HMI.class));
                        Account.getInstance().getCurrentSite().setLogicalDeviceById(ld.getId(), ld);
                    }
                } catch (Exception e1) {
                    // Any exception yields a non-null error text, so onPostExecute reports it.
                    s = e1.toString();
                }
                // Null means success; any non-null text means failure and is only logged, not
                // shown to the user.
                return s;
            }
            @Override
            protected void onProgressUpdate(String... values) { }
            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    Toast.makeText(appContext, appContext.getString(R.string.system_mode_error), Toast.LENGTH_SHORT).show();
                    Log.d("EXCEPTION: Exception thrown in set System Mode... ", result);
                }
                //Else nothing to do for success
            }
        };
        // The click handlers call dismiss() right after this returns, so the request keeps running
        // after the dialog closes.
        task.execute(this);
    }
}
