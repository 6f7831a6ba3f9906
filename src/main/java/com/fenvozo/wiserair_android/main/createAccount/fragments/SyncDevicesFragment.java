/*
 * Drives the device-pairing page of account creation, where the user enters a device name and a
 * code, either typed or read from a QR scan. Two mirrored text watchers rewrite the label and text
 * size of the host activity's shared next button: it switches to "add device" when both fields
 * hold text, and back to next or done when a field is emptied. A ViewSwitcher holds the form as
 * its first child and, while scanning, a ZBar camera view as its second. The QR button toggles
 * between the two, handleResult receives the decoded code, and onPause and onResume stop and
 * restart the camera.
 */
package com.fenvozo.wiserair_android.main.createAccount.fragments;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.createAccount.CreateAccountActivity;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class SyncDevicesFragment extends Fragment implements ZBarScannerView.ResultHandler {

    /**
     * The switcher's child count is the scan state used throughout: one child means the form is
     * showing, and two means the scanner view has been added.
     */
    public ViewSwitcher switcher;
    /**
     * Created only on a QR button press, so it stays null until the first scan is started.
     */
    public ZBarScannerView scanView;

    public SyncDevicesFragment() {

    }

    public static SyncDevicesFragment newInstance() {
        SyncDevicesFragment fragment = new SyncDevicesFragment();
        return fragment;

    }

    @Override
    public void onPause() {
        super.onPause();
        // The empty catch also absorbs the NullPointerException that occurs when no scanner has
        // been created yet.
        try {
            scanView.stopCamera();
        } catch (Exception e) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Restarts the camera only while the scanner view is still in the switcher, meaning a
            // scan was in progress when the fragment paused.
            if (switcher.getChildCount() > 1) {
                scanView.startCamera();
            }
        } catch (Exception e){}
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get tracker.
        Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("Sync Device");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        Typeface regFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        View v = inflater.inflate(R.layout.detect_devices, container, false);

        final CreateAccountActivity activity = (CreateAccountActivity)getActivity();
        // Sets the initial label: without the addDevice flag the button reads Skip, and with it
        // the button reads done.
        if (!activity.addDevice){
            ((CreateAccountActivity) getActivity()).next.setText(getString(R.string.Skip));
        }
        else if (activity.addDevice || (!activity.addDevice && activity.addSite)) {
            ((CreateAccountActivity) getActivity()).next.setText(R.string.done);
        }

        final TextView devName = (TextView) v.findViewById(R.id.device_name);
        devName.setTypeface(regFont);
        devName.setTag("dev_name_tv");

        final TextView wiserCode = (TextView) v.findViewById(R.id.wiser_code);
        wiserCode.setTypeface(regFont);
        wiserCode.setTag("wiser_code_tv");

        // The two watchers mirror each other, and each reads the other field, so the add-device
        // label needs text in both fields.
        devName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    // When a field is emptied in French while the button reads add device, the
                    // size is divided by 0.4, for example 16px to 40px, before the label changes.
                    if (getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("FR")
                            && ((CreateAccountActivity)getActivity()).next.getText().toString().equals(getString(R.string.add_dev))) {
                        ((CreateAccountActivity) getActivity()).next.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((CreateAccountActivity) getActivity()).next.getTextSize() / 0.4f);
                    }
                    // The plain account flow, with neither addDevice nor addSite set, goes back to
                    // next; adding a device or a site shows done.
                    if (!((CreateAccountActivity)getActivity()).addDevice && !((CreateAccountActivity)getActivity()).addSite) {
                        ((CreateAccountActivity) getActivity()).next.setText(R.string.next);
                    }
                    else {
                        ((CreateAccountActivity)getActivity()).next.setText(R.string.done);
                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count,int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In French, before the first switch to add device, the size is cut to 40 percent,
                // for example 40px to 16px. The check on the current label stops it from shrinking
                // again on every keystroke.
                if(wiserCode.getText().toString().length() > 0) {
                    if(getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("FR")) {
                        if (!((CreateAccountActivity)getActivity()).next.getText().toString().equals(getString(R.string.add_dev))) {
                            ((CreateAccountActivity) getActivity()).next.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((CreateAccountActivity) getActivity()).next.getTextSize() * 0.4f);
                        }
                    }
                    ((CreateAccountActivity) getActivity()).next.setText(R.string.add_dev);
                }
                else {
                    // If the other field is empty while the label still reads add device, the text
                    // size is doubled, for example 16px to 32px.
                    if (((CreateAccountActivity)getActivity()).next.getText().toString().equals(getString(R.string.add_dev))) {
                        ((CreateAccountActivity) getActivity()).next.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((CreateAccountActivity) getActivity()).next.getTextSize() * 2.0f);
                    }
                }
            }
        });

        wiserCode.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    if (getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("FR")
                            && ((CreateAccountActivity)getActivity()).next.getText().toString().equals(getString(R.string.add_dev))) {
                        ((CreateAccountActivity) getActivity()).next.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((CreateAccountActivity) getActivity()).next.getTextSize() / 0.4f);
                    }
                    if (!((CreateAccountActivity)getActivity()).addDevice && !((CreateAccountActivity)getActivity()).addSite) {
                        ((CreateAccountActivity) getActivity()).next.setText(R.string.next);
                    }
                    else {
                        ((CreateAccountActivity)getActivity()).next.setText(R.string.done);
                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count,int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(devName.getText().toString().length() > 0) {
                    if(getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("FR")) {
                        if (!((CreateAccountActivity)getActivity()).next.getText().toString().equals(getString(R.string.add_dev))) {
                            ((CreateAccountActivity) getActivity()).next.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((CreateAccountActivity) getActivity()).next.getTextSize() * 0.4f);
                        }
                    }
                    ((CreateAccountActivity) getActivity()).next.setText(R.string.add_dev);
                }
                else {
                    if (((CreateAccountActivity)getActivity()).next.getText().toString().equals(getString(R.string.add_dev))) {
                        ((CreateAccountActivity) getActivity()).next.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((CreateAccountActivity) getActivity()).next.getTextSize() * 2.0f);
                    }
                }
            }
        });

        final TextView message = (TextView) v.findViewById(R.id.detect_message);
        message.setTypeface(regFont);
        message.setTag("detect_message_tv");

        // When a device is being added, the prompt is replaced with the add_device string.
        if (((CreateAccountActivity)getActivity()).addDevice) {
            message.setText(R.string.add_device);
        }

        switcher = (ViewSwitcher) v.findViewById(R.id.view_switcher);

        // Only set up the QR scan button if there is a camera
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            TextView icon = (TextView) v.findViewById(R.id.qr_button);
            Typeface fontIcon = Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf");
            icon.setTypeface(fontIcon);

            ((TextView) v.findViewById(R.id.qr_button)).setText(Character.valueOf('\ue67c').toString());

            ((TextView)v.findViewById(R.id.qr_button)).setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    // Fewer than two children means no scanner is showing, so this press opens
                    // one; otherwise the press closes it.
                    if(switcher.getChildCount() < 2) {
                        ((CreateAccountActivity) getActivity()).imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        message.setText(getString(R.string.qr_message));
                        message.setTextColor(getResources().getColor(R.color.white));
                        // A new scanner view is built on each opening press, with this fragment as
                        // its result handler, and it is added as switcher child 1 filling the
                        // area.
                        scanView = new ZBarScannerView(getActivity());
                        scanView.setResultHandler(SyncDevicesFragment.this);
                        scanView.startCamera();
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        switcher.addView(scanView, params);
                        switcher.showNext();

                    }
                    else {
                        // Closing switches back to the form, stops the camera and then removes the
                        // scanner, so the next press again sees one child.
                        switcher.showPrevious();
                        scanView.stopCamera();
                        switcher.removeViewAt(1);

                        message.setText(R.string.add_device);
                        message.setTextColor(getResources().getColor(R.color.white));
                    }
                }
            });
        }

        return v;
    }

    /**
     * Called by the scanner with the decoded code. It removes the scanner as the close branch
     * does, writes the contents into the code field, which also fires that field's watcher, and
     * shows a success message.
     */
    public void handleResult(Result rawResult) {
        scanView.stopCamera();
        switcher.removeViewAt(1);
        ((EditText) getView().findViewById(R.id.wiser_code)).setText(rawResult.getContents());
        ((TextView) getView().findViewById(R.id.detect_message)).setText(R.string.scan_success);
        switcher.showPrevious();
        // When a name is already entered, the label switches to add device; in French the size is
        // first scaled by 0.6, for example 40px to 24px, if the label is not already add device.
        if(((EditText) getView().findViewById(R.id.device_name)).getText().toString().length() > 0) {
            if(getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("FR")) {
                if (!((CreateAccountActivity)getActivity()).next.getText().toString().equals(getString(R.string.add_dev))) {
                    ((CreateAccountActivity) getActivity()).next.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((CreateAccountActivity) getActivity()).next.getTextSize() * 0.6f);
                }
            }
            ((CreateAccountActivity) getActivity()).next.setText(R.string.add_dev);
        }

    }
}
