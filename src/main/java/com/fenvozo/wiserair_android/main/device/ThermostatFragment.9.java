package com.fenvozo.wiserair_android.main.device;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.EcoIQUiState;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.widgets.BoostAdjustDialogFragment;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * A fragment to contain devices, switches, models, etc
 */

public class ThermostatFragment extends MainActivity.WiserFragment implements BoostAdjustDialogFragment.BoostDialogListener {
    private ThermostatsAdapter adapter;
    private NowAndNextHolder nowAndNextHolder;
    /**
     * Tracks whether the Eco IQ wave is currently loaded. The reset runnable clears it after
     * blanking the view.
     */
    private boolean ecoIQWaveRendered = Boolean.FALSE;

    // Hashmaps used for Eco IQ functionality. (These remember states of Eco
    // IQ items between fast API calls and Eco IQ calls)
    private Map<String, EcoIQUiState> logicalDeviceEcoIQUiStateMap = new HashMap<>();

    public static class NowDialog extends DialogFragment implements OnDialogUpdate {

        public String getIcon(String now) {
            // Each known state name maps to one character from the Unicode private use area, so it
            // only renders with a font that defines that character. Unknown names return null, and
            // a null name throws.
            if (now.equals("Home"))
                return Character.valueOf('\ue6d1').toString();
            if (now.equals("Away"))
                return Character.valueOf('\ue6d9').toString();
            if (now.equals("Sleep"))
                return Character.valueOf('\ue6c7').toString();
            if (now.equals("Manual"))
                return Character.valueOf('\ue62a').toString();
            if (now.equals("Off"))
                return Character.valueOf('\ue6da').toString();
            if (now.equals("HomeCircle"))
                return Character.valueOf('\ue6d2').toString();
            if (now.equals("AwayCircle"))
                return Character.valueOf('\ue6a1').toString();
            if (now.equals("SleepCircle"))
                return Character.valueOf('\ue6d0').toString();
            if (now.equals("Heat"))
                return Character.valueOf('\ue6d3').toString();
            if (now.equals("Cool"))
                return Character.valueOf('\ue6d4').toString();
            if (now.equals("Alert"))
                return Character.valueOf('\ue6d6').toString();
            if (now.equals("Leaf"))
                return Character.valueOf('\ue6d2').toString();
            return null;
        }

        public String roundTemp(String temp) {
            // The unit must be exactly "F". Any other value is treated as Celsius. A non-numeric
            // or null temp throws from parseDouble.
            if (Account.getInstance().getTemperatureUnit().equals("F")) {
                // Only the first two characters of the rounded value are kept. For example, "72.0"
                // gives "72".
                return Double.toString(round(Double.parseDouble(temp))).substring(0, 2);
            } else {
                // Doubling before round and halving afterwards makes Celsius values step in halves
                // of a degree rather than whole degrees.
                return Double.toString(round(Double.parseDouble(temp) * 2) / 2);
            }
        }

        @Override
        public void onUpdate() {
            Log.d("ThermostatFragment", "onUpdate() called with: " + "new data");
            // Re-inflates the current dialog so it shows the newest data when an update arrives.
            inflateDialogData(getDialog());
        }
    }

    /**
     * Resets the label view of the device at the given position and refreshes its current value
     */
    public class LabelResetRunnable implements Runnable {
        int position;

        /**
         * Set the position before posting. run reads the field when it executes, so a reused
         * instance acts on the latest position.
         */
        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            try {
                // A missing label makes the casts below throw. The catch logs the failure and the
                // run ends without changes.
                ViewSwitcher label = adapter.thermostatLabels.get("label" + position);
                // The first child shows the inside-temperature caption. The hidden view gets the
                // caption for the device type, and it is brought forward if the first child is not
                // on screen.
                if (label.getChildAt(0) instanceof LinearLayout
                        && ((LinearLayout) label.getChildAt(0)).getChildAt(0) instanceof TextView
                        && !TextUtils.isEmpty(((TextView) ((LinearLayout) label.getChildAt(0)).getChildAt(0)).getText())
                        && ((TextView) ((LinearLayout) label.getChildAt(0)).getChildAt(0)).getText().equals(getString(R.string.INSIDE_TEMP))) {
                    // Only "THERMOSTAT" and "METER" get a caption. Other device types leave the
                    // text as it was.
                    if (((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getDeviceType().equals("THERMOSTAT")) {
                        ((TextView)((LinearLayout) label.getNextView()).getChildAt(0)).setText(getString(R.string.INSIDE_TEMP));
                    } else if (((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getDeviceType().equals("METER")) {
                        ((TextView)((LinearLayout) label.getNextView()).getChildAt(0)).setText(getString(R.string.instantaneous_demand));
                    }

                    if (!label.getChildAt(0).isShown()) {
                        label.showNext();
                    }
                } else if (!((TextView) ((LinearLayout) label.getChildAt(0)).getChildAt(0)).getText().equals(getString(R.string.INSIDE_TEMP))) {
                    if (((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getDeviceType().equals("THERMOSTAT")) {
                        ((TextView) ((LinearLayout) label.getChildAt(0)).getChildAt(0)).setText(getString(R.string.INSIDE_TEMP));
                    } else if (((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getDeviceType().equals("METER")) {
                        ((TextView) ((LinearLayout) label.getChildAt(0)).getChildAt(0)).setText(getString(R.string.instantaneous_demand));
                    }

                    if (!label.getChildAt(0).isShown()) {
                        label.showNext();
                    }
                }

                // The value is looked up under the position key, the same key that updateValues
                // uses when it fills values.
                TextSwitcher curTemp = adapter.valueFields.get("currentTemp" + position);
                if (Account.getInstance().getTemperatureUnit().equals("F")) {
                    curTemp.setText(adapter.values.get(position + ""));
                } else {
                    SpannableString span = new SpannableString(adapter.values.get(position + ""));
                    // Characters 0 to 3 keep full size and character 3 is drawn at 60%, so the
                    // cached value must be at least four characters long. A shorter value makes
                    // setSpan throw, and the catch below only logs it.
                    span.setSpan(new RelativeSizeSpan(1f), 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // set size
                    span.setSpan(new RelativeSizeSpan(0.6f), 3, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);// set size
                    curTemp.setText(span);
                }
                // Refreshes the now-and-next area after the label and value are restored.
                setNowAndNext(null);
            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: Unable to reset label..." + e.toString());
            }
        }
    }

    /**
     * Resets the name shown in the label view of the device at the given position
     */
    public class NameResetRunnable implements Runnable {
        int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            try {
                ViewSwitcher label = adapter.thermostatLabels.get("label" + position);
                // If the hidden view carries the inside-temperature caption, it is recaptioned and
                // brought forward. Otherwise the caption of the visible view is corrected in
                // place.
                if (label.getNextView() instanceof LinearLayout
                        && ((LinearLayout) label.getNextView()).getChildAt(0) instanceof TextView
                        && !TextUtils.isEmpty(((TextView) ((LinearLayout) label.getNextView()).getChildAt(0)).getText())
                        && ((TextView) ((LinearLayout) label.getNextView()).getChildAt(0)).getText().equals(getString(R.string.INSIDE_TEMP))) {
                    if (((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getDeviceType().equals("THERMOSTAT")) {
                        ((TextView) ((LinearLayout) label.getNextView()).getChildAt(0)).setText(getString(R.string.INSIDE_TEMP));
                    } else if (((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getDeviceType().equals("METER")) {
                        ((TextView) ((LinearLayout) label.getNextView()).getChildAt(0)).setText(getString(R.string.instantaneous_demand));
                    }

                    // The switch happens after the caption is set, so the view never appears with
                    // the old text.
                    label.showNext();
                } else if (!((TextView) ((LinearLayout) label.getCurrentView()).getChildAt(0)).getText().equals(getString(R.string.INSIDE_TEMP))) {
                    if (((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getDeviceType().equals("THERMOSTAT")) {
                        ((TextView) ((LinearLayout) label.getCurrentView()).getChildAt(0)).setText(getString(R.string.INSIDE_TEMP));
                    } else if (((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getDeviceType().equals("METER")) {
                        ((TextView) ((LinearLayout) label.getCurrentView()).getChildAt(0)).setText(getString(R.string.instantaneous_demand));
                    }
                }
            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: Unable to reset name... " + e.toString());
            }
        }
    }

    /**
     * This Runnable is to display a waiting message to the user in various
     * situations where Eco IQ is waiting for something else to happen before it
     * can proceed with eco iq computation.
     *
     */
    public class EcoIQIsWaitingRunnable implements Runnable {
        private int position;
        private String heatingOrCooling;
        private String startOrStop;

        /**
         * Expects "Heating" or "Cooling" and "start" or "stop". These choose the waiting text or
         * the recommendation branch.
         */
        public EcoIQIsWaitingRunnable(int position, String heatingOrCooling, String startOrStop) {
            super();

            this.position = position;
            this.heatingOrCooling = heatingOrCooling;
            this.startOrStop = startOrStop;
        }

        @Override
        public void run() {
            try {
                // The device is looked up by position in the current site's list. An out-of-range
                // position throws and is only logged.
                LogicalDevice logicalDevice = (LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position);

                // This branch covers an effective mode of "Off" combined with a requested
                // direction opposite to the operating mode, for example operating "Heating" with a
                // "Cooling" request.
                if (logicalDevice.getHmi().getEffectiveHCMode().getValue().equals("Off")
                        && Account.getInstance() != null
                        && Account.getInstance().getCurrentSite() != null
                        && Account.getInstance().getCurrentSite().getLogicalDevices() != null
                        && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
                        && Account.getInstance().getCurrentSite().getLogicalDevices().get(position) != null
                        && ((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getHmi() != null
                        && ((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getHmi().getOperatingHCMode() != null
                        && ((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getHmi().getOperatingHCMode().getValue() != null
                        && ((((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getHmi().getOperatingHCMode().getValue().equals("Heating")
                                    && heatingOrCooling.equals("Cooling"))
                            || ((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getHmi().getOperatingHCMode().getValue().equals("Cooling")
                                    && heatingOrCooling.equals("Heating"))) {
                    // The effective mode is off and the adjustment goes against the current operating mode

                    logicalDeviceEcoIQUiStateMap.remove(logicalDevice.getId());

                    // Capability flags are compared as the strings "true", so any other text
                    // counts as not capable.
                    if (logicalDevice!=null
                            && logicalDevice.getSettings() !=null
                            && logicalDevice.getSettings().getCoolingCapable() !=null
                            && logicalDevice.getSettings().getHeatingCapable() !=null
                            && logicalDevice.getSettings().getCoolingCapable().getValue() !=null
                            && logicalDevice.getSettings().getHeatingCapable().getValue() !=null
                            && logicalDevice.getSettings().getCoolingCapable().getValue().equals("true")
                            && logicalDevice.getSettings().getHeatingCapable().getValue().equals("true")) {
                        // Only show the recommendation for devices that can both heat and cool

                        Tracker t = ((TrackApplication)((MainActivity)getActivity()).getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
                        // The analytics event is sent before the dialog is built, so it is
                        // recorded even if showing the dialog fails.
                        t.send(new HitBuilders.EventBuilder().setCategory("Eco IQ").setAction("No Action").setLabel("Wiser Air").build());

                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                        AlertDialog alert = alertBuilder.create();
                        alert.setTitle(R.string.eco_iq_recommendation);
                        alert.setMessage(getString(R.string.eco_iq_recommend_a_comfort_boost));
                        // The refresh runs only when the user dismisses the recommendation, so the
                        // view does not change underneath the open dialog.
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                setNowAndNext(null);
                            }
                        });
                        alert.show();
                    } else {
                        setNowAndNext(null);
                    }
                } else {
                    // The device name is upper-cased and followed by a space before any suffix is
                    // appended.
                    String descriptionText = getString(R.string.waiting_for) + " " + logicalDevice.getName().toUpperCase()+" ";

                    // Only "start"/"stop" and "Heating"/"Cooling" add a suffix. Any other value,
                    // or null, leaves just the waiting prefix and the device name.
                    if (startOrStop != null) {
                        if (startOrStop.equals("start")) {
                            if (heatingOrCooling != null) {
                                if (heatingOrCooling.equals("Cooling")) {
                                    descriptionText = descriptionText + getString(R.string.to_start_cooling);
                                } else if (heatingOrCooling.equals("Heating")) {
                                    descriptionText = descriptionText + getString(R.string.to_start_heating);
                                }
                            }
                        } else if (startOrStop.equals("stop")) {
                            if (heatingOrCooling != null) {
                                if (heatingOrCooling.equals("Cooling")) {
                                    descriptionText = descriptionText + getString(R.string.to_stop_heating);
                                } else if (heatingOrCooling.equals("Heating")) {
                                    descriptionText = descriptionText + getString(R.string.to_stop_cooling);
                                }
                            }
                        }
                    }

                    // The description is only updated while fast polling is active.
                    if (logicalDeviceEcoIQUiStateMap.get(logicalDevice.getId()).isHmiFastPolling()) {
                        nowAndNextHolder.ecoIQDescription.setText(descriptionText);
                    }
                }
            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: Unable to set ecoIQDescription after up/down button press to a waiting status..." + e.toString());
            }
        }
    }

    /**
     * This Runnable clears the Eco IQ wave and refreshes the now and next view
     * after a temporary description has been shown to the user.
     *
     */
    public class EcoIQDescriptionResetRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // Clearing history and cache and then loading about:blank empties the wave view,
                // so no earlier content stays visible.
                nowAndNextHolder.ecoIQWave.clearHistory();
                nowAndNextHolder.ecoIQWave.clearCache(true);
                // Loading about:blank replaces whatever page the wave view held.
                nowAndNextHolder.ecoIQWave.loadUrl("about:blank");
                // The flag is cleared before the refresh below, so that refresh never sees it
                // still claiming a rendered wave.
                ecoIQWaveRendered = false;

                setNowAndNext(null);
            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: Unable to reset ecoIQDescription after up/down button press..." + e.toString());
            }
        }
    }

    /**
     * This is for when we load data from current settings of device
     */
    public class ThermostatsAdapter extends WiserAdapter {
        /**
         * Keys follow fixed formats shared with the runnables: values use the bare position,
         * valueFields use "currentTemp" plus the position, thermostatLabels use "label" plus the
         * position, and both setpoint maps use "setTemp" plus the position.
         */
        HashMap<String, String> values = new HashMap<>();
        boolean load = true;
        boolean firstTouch = true;
        boolean isHeating;

        HashMap<String, TextSwitcher> valueFields = new HashMap<>();
        HashMap<String, ViewSwitcher> thermostatLabels = new HashMap<>();
        HashMap<String, String> setHeatTemp = new HashMap<>();
        HashMap<String, String> setCoolTemp = new HashMap<>();

        CountDownTimer timer;
        Timer setTimer;
        Timer ecoIQTimer;
        Timer ecoIQWaitingTimer;
        Timer ecoIQUserInteractionTimer;

        @Override
        public int getCount() {
            // The page count is the static NUM_TSTATS. It is shared by every instance and starts
            // at 0, so the pager shows no pages until it is set.
            return NUM_TSTATS;
        }

        public void updateValues(final int position) {
            try {
                if (((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getDeviceType().equals("THERMOSTAT")) {
                    // The value is only recomputed while it is missing or holds the nullstr
                    // placeholder. A failed parse stores the placeholder, so the next call tries
                    // again.
                    if (adapter.values.get(position + "") == null || adapter.values.get(position + "").equals(getResources().getString(R.string.nullstr))) {
                        try {
                            adapter.values.put(position + "", parseTemp(((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getId(), false, false));
                        } catch (Exception e) {
                            adapter.values.put(position + "", getResources().getString(R.string.nullstr));
                        }
                    }
                    
                    // The current-temperature field is only rewritten while the label switcher
                    // shows the inside-temperature caption. Otherwise the switcher is showing
                    // another label and the field is left alone.
                    if (adapter.thermostatLabels.get("label" + position) != null
                            && adapter.thermostatLabels.get("label" + position).getCurrentView() instanceof LinearLayout
                            && ((LinearLayout) adapter.thermostatLabels.get("label" + position).getCurrentView()).getChildAt(0) instanceof TextView
                            && !TextUtils.isEmpty(((TextView) ((LinearLayout) adapter.thermostatLabels.get("label" + position).getCurrentView()).getChildAt(0)).getText())
                            && ((TextView) ((LinearLayout) adapter.thermostatLabels.get("label" + position).getCurrentView()).getChildAt(0)).getText().equals(getString(R.string.INSIDE_TEMP))) {
                        if (Account.getInstance().getTemperatureUnit().equals("F")) {
                            adapter.valueFields.get("currentTemp" + position).setText(adapter.values.get(position + ""));
                        } else {
                            SpannableString span = new SpannableString(adapter.values.get(position + ""));
                            span.setSpan(new RelativeSizeSpan(1f), 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // set size
                            span.setSpan(new RelativeSizeSpan(0.6f), 3, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);// set size
                            adapter.valueFields.get("currentTemp" + position).setText(span);
                        }
                    }

                    if (adapter.setHeatTemp.get("setTemp" + position) == null || adapter.setHeatTemp.get("setTemp" + position).equals(getResources().getString(R.string.nullstr))) {
                        try {
                            adapter.setHeatTemp.put("setTemp" + position, parseTemp(((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getId(), true, true));
                        } catch (Exception e) {
                            adapter.setHeatTemp.put("setTemp" + position, getResources().getString(R.string.nullstr));
                        }
                    }

                    if (adapter.setCoolTemp.get("setTemp" + position) == null || adapter.setCoolTemp.get("setTemp" + position).equals(getResources().getString(R.string.nullstr))) {
                        try {
                            // This is the same call as the heat setpoint but with the last flag
                            // false. Its result is cached as the cool setpoint under the same
                            // "setTemp" key in the other map.
                            adapter.setCoolTemp.put("setTemp" + position, parseTemp(((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getId(), true, false));
                        } catch (Exception e) {
                            adapter.setCoolTemp.put("setTemp" + position, getResources().getString(R.string.nullstr));
                        }
                    } 
               } else {
                    // Non-thermostat devices cache an instantaneous reading under the position key
                    // and get no setpoints.
                    if (adapter.values.get(position + "") == null || adapter.values.get(position + "").equals(getResources().getString(R.string.nullstr))) {
                        try {
                            adapter.values.put(position + "", getInstantaneous(position));
                        } catch (Exception e) {
                            adapter.values.put(position + "", getResources().getString(R.string.nullstr));
                        }
                    }
               }
            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: Unable to update temps... " + e.toString());
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE marks every page as changed, so each data-set change
            // rebuilds all pages instead of keeping stale ones.
            return POSITION_NONE;
        }
    }

    /**
     * Static field, so all fragments and adapters see the same count.
     */
    private static int NUM_TSTATS = 0;
}
