package com.fenvozo.wiserair_android.main.device;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.comms.VolleyComms;
import com.fenvozo.wiserair_android.comms.WiserRequest;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.MainFragment;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Attribute;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.widgets.BoostAdjustDialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatFragment extends MainActivity.WiserFragment implements BoostAdjustDialogFragment.BoostDialogListener {

    /**
     * Per-device state is keyed by list position: values by the position itself, valueFields by
     * "currentTemp" plus position, and both setpoint maps by "setTemp" plus position.
     */
    public class ThermostatsAdapter extends MainActivity.WiserFragment.WiserAdapter {

        HashMap<String, String> values = new HashMap<>();

        boolean load = true;
        HashMap<String, TextSwitcher> valueFields = new HashMap<>();
        /**
         * Heating setpoint strings as built by parseTemp, kept so the UI can show them without
         * another load.
         */
        HashMap<String, String> setHeatTemp = new HashMap();
        /**
         * Cooling counterpart of setHeatTemp, with the same keys.
         */
        HashMap<String, String> setCoolTemp = new HashMap();

        public void volleyTask_startBoost(final String logicalDeviceId){
            //cancel any previous api calls with this device id
            RequestQueue queue = VolleyComms.getInstance(getActivity()).getRequestQueue();
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return request.getTag().toString().equals("BOOST" + logicalDeviceId);
                }
            });
            String url = null;
            try {
                // utf-8 is a charset every Java runtime must support, so the catch is not expected
                // to run. If it did, url stays null and no request is sent.
                url = Comms.getObjInstance().getDataURL() + "/api/LogicalDevice/" + URLEncoder.encode(logicalDeviceId, "utf-8") + "/HMI";
            }
            catch(UnsupportedEncodingException e){
                Log.d("ThermostatFragment", "EXCEPTION: Unable to create URL for boost call... " + e.toString());
            }
            if(url != null) {
                JSONObject body = null;
                try {
                    //set boost command
                    LogicalDevice.HMI tmp = Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).getHmi();
                    tmp.setCommand("BOOST");
                    Gson g = new Gson();
                    body = new JSONObject(g.toJson(tmp));
                }
                catch (NullPointerException | JSONException e) {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in boost call... " + e.toString());
                }
                if(body != null){
                    //make put request
                    WiserRequest boostRequest = new WiserRequest(Request.Method.PUT, url, body,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    //update hmi locally and change UI
                                    Gson gson = new Gson();
                                    // The server's reply replaces the stored HMI before the
                                    // now/next panel and greeting are redrawn from it.
                                    Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).setHmi(gson.fromJson(response.toString(), LogicalDevice.HMI.class));
                                    setNowAndNext(null);
                                    setGreeting(null);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Only a toast and log; the stored HMI is left as it was.
                                    Toast.makeText(getActivity(), getString(R.string.boost_error), Toast.LENGTH_SHORT).show();
                                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in set boost... " + error.toString());
                                    error.printStackTrace();
                                }
                            });
                    boostRequest.setTag("BOOST" + logicalDeviceId);
                    queue.add(boostRequest);
                }
            }
        }

        /**
         * position indexes the current site's device list and is read again on completion, so it
         * must still point at the same device when the task ends.
         */
        public void networkTask_loadHmi(final int position, final boolean updateUI) {


            NetworkTask task;
            task = new NetworkTask(getActivity()) {

                @Override
                protected String doInBackground(Object... params) {
                    Comms comms = Comms.getObjInstance();
                    String s;
                    // Any exception becomes a message string; null means success. Exceptions never
                    // reach the UI thread.
                    try {
                        String loadResult = comms.loadDeviceHmi(Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId()).getResponse();
                        JSONObject jsonObj = new JSONObject(loadResult);

                        // The server reports failure as an error_description field rather than an
                        // HTTP error, so the body must be checked.
                        if (jsonObj.has("error_description") == true) {
                            s = "HMI for device " + Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId() + " could not be loaded. Please try again.";

                        } else {
                            Gson gson = new Gson();
                            LogicalDevice ld = Account.getInstance().getCurrentSite().getLogicalDevices().get(position);
                            LogicalDevice.HMI hmi = gson.fromJson(jsonObj.toString(), LogicalDevice.HMI.class);
                            ld.setHmi(hmi);
                            Account.getInstance().getCurrentSite().setLogicalDeviceById(ld.getId(), ld);
                            s = null;
                        }
                    }
                    catch (Exception e) {

                        s = e.getMessage();

                    }

                    return s;
                }

                @Override
                protected void onProgressUpdate(String... values) {
                }

                @Override
                protected void onPostExecute(String result) {
                    // Unregister from MainActivity's task list, which the task joined right after
                    // it started.
                    if (getActivity() != null && ((MainActivity) getActivity()).tasks != null) {
                        ((MainActivity) getActivity()).tasks.remove(this);
                    }
                    // The fragment may be detached by the time the load ends; touching views or
                    // resources then would fail.
                    if (isAdded()) {
                        if (result != null) {
                            Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in load Device... " + result);
                            if (isVisible() && ((MainFragment) getParentFragment()).getAdapter().getCount() == 1) {
                            }
                        } else {
                            //set local global variables for temperature values
                            try {
                                // load is cleared only if all three temperatures parse. One
                                // failure can leave values set but the setpoint maps stale.
                                values.put("" + position, parseTemp(Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId(), false, false));
                                setHeatTemp.put("setTemp" + position, parseTemp(Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId(), true, true));
                                setCoolTemp.put("setTemp" + position, parseTemp(Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId(), true, false));
                                load = false;
                            }
                            catch (Exception e){
                                Log.d("ThermostatFragment", "EXCEPTION: Unable to set local temperature variables... " + e.toString());
                            }
                            //set UI temperature values
                            if(updateUI == true && valueFields!= null && valueFields.containsKey("currentTemp" + position) && values!= null && values.containsKey("" +position)){
                                if(Account.getInstance() != null  && Account.getInstance().getTemperatureUnit() != null && Account.getInstance().getTemperatureUnit().equals("F")){
                                    valueFields.get("currentTemp" + position).setText(values.get("" + position));
                                }
                                else {
                                    // Non-Fahrenheit values keep the first three characters at
                                    // full size and shrink the fourth, the digit after the point
                                    // in a value like "21.5", to 60%.
                                    SpannableString span = new SpannableString(values.get("" + position));
                                    if (span.length() >= 3) {
                                        span.setSpan(new RelativeSizeSpan(1f), 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        span.setSpan(new RelativeSizeSpan(.6f), 3, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    }
                                    valueFields.get("currentTemp" + position).setText(span);
                                }
                            }
                            //set home page if active
                            try {
                                // The home page may be gone by now, which shows up as a
                                // NullPointerException.
                                setGreeting(null);
                                setNowAndNext(null);
                            }
                            catch(NullPointerException e){
                                Log.d("ThermostatFragment", "EXCEPTION: Page changed so cannot set UI elements..." + e.toString());
                            }
                        }
                    }
                }
            };
            // The thread pool lets this run alongside other tasks instead of waiting behind them
            // on the serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            ((MainActivity) getActivity()).tasks.add(task);
        }

        /**
         * Sends both setpoints at once. Each must be a number string for the analytics to compare.
         */
        private void networkTask_setThermostatTemp(final String logicalDeviceId, final String newHeatTempSet, final String newCoolTempSet, final int position) {

            LogicalDevice logicalDevice = Account.getInstance().getCurrentSite().getLogicalDevices().get(position);
            // This HMI is changed in place in the background and then sent, so the device's held
            // HMI object carries the new values even if the PUT fails.
            final LogicalDevice.HMI hmi = logicalDevice.getHmi();

            NetworkTask task;
            task = new NetworkTask(getActivity()) {

                @Override
                protected void onPreExecute(){
                    //analytics
                    try {
                        // Setpoints are cut to whole degrees before comparing, so a change from
                        // 21.0 to 21.5 sends no event. Any parse failure only skips analytics; the
                        // PUT still runs.
                        Integer oldHeatingSetpoint = (int) Float.parseFloat(hmi.getHeatingSetpoint().getValue().toString().trim());
                        Integer oldCoolingSetpoint = (int) Float.parseFloat(hmi.getCoolingSetpoint().getValue().toString().trim());
                        Integer newHeatingSetpoint = (int) Float.parseFloat(newHeatTempSet);
                        Integer newCoolingSetpoint = (int) Float.parseFloat(newCoolTempSet);
                        Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
                        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                                .setCategory("Setpoint Change")
                                .setLabel("Wiser Air");
                        // Heating and cooling are checked separately, so one change can send up to
                        // two events. The same builder is reused with its action and value
                        // overwritten each time.
                        if (newHeatingSetpoint > oldHeatingSetpoint) {
                            t.send(event.setAction("Up").setValue(newHeatingSetpoint).build());
                        }
                        if (newCoolingSetpoint > oldCoolingSetpoint) {
                            t.send(event.setAction("Up").setValue(newCoolingSetpoint).build());
                        }
                        if (newHeatingSetpoint < oldHeatingSetpoint) {
                            t.send(event.setAction("Down").setValue(newHeatingSetpoint).build());
                        }
                        if (newCoolingSetpoint < oldCoolingSetpoint) {
                            t.send(event.setAction("Down").setValue(newCoolingSetpoint).build());
                        }
                    }
                    catch(Exception e){
                        Log.d("ThermostatFragment", "EXCEPTION: Failed to send User Analytics for Setpoint Change... " + e.toString());
                    }
                }

                @Override
                protected String doInBackground(Object... params) {
                    Comms comms = Comms.getObjInstance();
                    String s;
                    try {
                        // Only the value changes; timestamp, unit and writable flag are copied
                        // from the device's current setpoint.
                        hmi.setHeatingSetpoint(new Attribute(newHeatTempSet,
                                logicalDevice.getHeatingSetpoint().getTimestamp(),
                                logicalDevice.getHeatingSetpoint().getUnit(),
                                logicalDevice.getHeatingSetpoint().isWritable()));
                        hmi.setCoolingSetpoint(new Attribute(newCoolTempSet,
                                logicalDevice.getCoolingSetpoint().getTimestamp(),
                                logicalDevice.getCoolingSetpoint().getUnit(),
                                logicalDevice.getCoolingSetpoint().isWritable()));
                        // A user-set temperature marks the current period as "Manual" before the
                        // PUT.
                        hmi.setNow(
                                new Attribute("Manual", hmi.getNow().getTimestamp(),
                                        hmi.getNow().getUnit(),
                                        hmi.getNow().isWritable()));

                        String loadResult = comms.putLogicalDeviceHmi(hmi, logicalDevice.getId()).getResponse();
                        JSONObject jsonObj = new JSONObject(loadResult);

                        if (jsonObj.has("error_description") == true) {
                            s = "HMI for device " + logicalDeviceId + " could not be loaded. Please try again.";

                        } else {
                            Gson gson = new Gson();
                            logicalDevice.setHmi(gson.fromJson(jsonObj.toString(), LogicalDevice.HMI.class));
                            Account.getInstance().getCurrentSite().setLogicalDeviceById(logicalDevice.getId(), logicalDevice);
                            s = null;
                        }
                    }
                    catch (Exception e) {

                        s = e.getMessage();

                    }

                    return s;
                }

                @Override
                protected void onProgressUpdate(String... values) {
                }

                @Override
                protected void onPostExecute(String result) {
                    // The activity may be gone when the task ends, so removal can throw.
                    try {
                        ((MainActivity) getActivity()).tasks.remove(this);
                    }
                    catch(Exception e){
                        Log.d("ThermostatFragment", "EXCEPTION: Unable to remove task from tasks array" + e.toString());
                    }
                    if (isAdded()) {
                        // The local values are refreshed even after an error, from whatever the
                        // device holds now.
                        if (result != null) {
                            Toast.makeText(getActivity(), getString(R.string.setpoint_error), Toast.LENGTH_SHORT).show();
                            Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in load Device... " + result);
                        }
                        //set locally stored values
                        try {
                            // Looked up by id while the HMI came from position, so both must still
                            // refer to the same device.
                            setHeatTemp.put("setTemp" + position, parseTemp(logicalDeviceId, true, true));
                            setCoolTemp.put("setTemp" + position, parseTemp(logicalDeviceId, true, false));
                            setNowAndNext(null);
                            setGreeting(null);
                        }
                        catch (Exception e){
                            Log.d("ThermostatFragment", "EXCEPTION: The thermostat hmi for device " + logicalDeviceId + " does not exist... "  + e.toString());
                        }
                    }
                }

            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            ((MainActivity) getActivity()).tasks.add(task);
        }


        /**
         * setpoint picks a setpoint or the current temperature; isHeating matters only when
         * setpoint is true. Throws if the unit or device is missing or the value is not numeric,
         * so callers wrap it in try/catch.
         */
        public String parseTemp(String logicalDeviceId, boolean setpoint, boolean isHeating) {
            return setpoint?
                    Account.getInstance().getTemperatureUnit().equals("F")?
                            isHeating?
                                    Double.toString(round(Double.parseDouble(Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).getHeatingSetpoint().getValue()))).substring(0, 2)
                                    :Double.toString(round(Double.parseDouble(Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).getCoolingSetpoint().getValue()))).substring(0, 2)
                            :isHeating?
                            Double.toString(round(Double.parseDouble(Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).getHeatingSetpoint().getValue())*2)/2)
                            :Double.toString(round(Double.parseDouble(Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).getCoolingSetpoint().getValue())*2)/2)
                    :Account.getInstance().getTemperatureUnit().equals("F")?
                            Double.toString(round(Double.parseDouble(Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).getCurrentTemp().getValue()))).substring(0, 2)
                            :Double.toString(round(Double.parseDouble(Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).getCurrentTemp().getValue())*2)/2);
        }
    }

    //holds the now and next views

    public class NowAndNextHolder extends RecyclerView.ViewHolder {
        public TextView nowStatus;
        public TextView nextStatus;
        public TextView nowTitle;
        public TextView nextTitle;
        public TextView addDevice;
        public TextView nowImage;
        public TextView nextImage;
        public TextView ecoIQDescription;
        public View nowAndNext;
        public View nowLayout;
        public View nextLayout;
        public ImageView nowBackground;
        public ImageView ecoIQPauseImage;
        public WebView ecoIQWave;
        public LinearLayout ecoIQContainer;

        /**
         * findViewById gives null for an id missing from this layout, so any of these fields can
         * be null.
         */
        public NowAndNextHolder(View v) {
            super(v);
            nowStatus = (TextView) v.findViewById(R.id.now_status);
            nextStatus = (TextView) v.findViewById(R.id.next_status);
            nowTitle = (TextView) v.findViewById(R.id.now_title);
            nextTitle = (TextView) v.findViewById(R.id.next_title);
            addDevice = (TextView) v.findViewById(R.id.add_device);
            nowImage = (TextView) v.findViewById(R.id.now_image);
            nextImage = (TextView) v.findViewById(R.id.next_image);
            ecoIQDescription = (TextView) v.findViewById(R.id.eco_iq_descrip);
            nowAndNext = (View) v.findViewById(R.id.now_and_next);
            nowLayout = v.findViewById(R.id.now_layout);
            nextLayout = v.findViewById(R.id.next_layout);
            nowBackground = (ImageView) v.findViewById(R.id.now_background);
            ecoIQPauseImage = (ImageView) v.findViewById(R.id.eco_iq_pause);
            ecoIQWave = (WebView) v.findViewById(R.id.eco_iq_wave);
            ecoIQContainer = (LinearLayout) v.findViewById(R.id.eco_iq);


        }
    }
}
