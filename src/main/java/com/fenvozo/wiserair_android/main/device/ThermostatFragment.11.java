package com.fenvozo.wiserair_android.main.device;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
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
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.EcoIQUiState;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.widgets.BoostAdjustDialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatFragment extends MainActivity.WiserFragment implements BoostAdjustDialogFragment.BoostDialogListener {
    private NowAndNextHolder nowAndNextHolder;
    /**
     * An entry exists only while a device is being fast-polled after an Eco IQ press. It is
     * removed when the effective mode changes or the poll gives up.
     */
    private Map<String, EcoIQUiState> logicalDeviceEcoIQUiStateMap = new HashMap<>();

    public class ThermostatsAdapter extends MainActivity.WiserFragment.WiserAdapter {
        Timer ecoIQTimer;
        Timer ecoIQWaitingTimer;

        private void hmiFastPoll(String logicalDeviceId, String buttonPressed) {
            final String ld_id = logicalDeviceId;

            try {
                LogicalDevice logicalDevice = Account.getInstance().getCurrentSite().getLogicalDeviceById(ld_id);
                // Only the first press records a baseline. Later presses during a running poll
                // keep the first entry, so neither the original mode nor the start time behind the
                // three-minute cap is reset.
                if (logicalDeviceEcoIQUiStateMap.get(ld_id) == null) {
                    // A missing device or HMI throws here and is only logged, so no poll starts
                    // and no entry is stored.
                    String originalEffectiveHCMode = logicalDevice.getHmi().getEffectiveHCMode().getValue();
                    logicalDeviceEcoIQUiStateMap.put(ld_id, new EcoIQUiState(originalEffectiveHCMode, buttonPressed));
                }
                networkTask_hmiPoll(ld_id);
            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: There was an error getting the hmi fast poll going... " + e.toString());
            }
        }

        public void networkTask_hmiPoll(String logicalDeviceId) {
            final String ld_id = logicalDeviceId;
            NetworkTask task = new NetworkTask(getActivity()) {
                // Set on the background thread and read in onPostExecute to compare against the
                // original mode.
                LogicalDevice.HMI hmi; // So onPostExecute has access to the hmi response

                @Override
                protected String doInBackground(Object... params) {
                    String t_msg;

                    Comms comms = Comms.getObjInstance();
                    try {
                        // A response with error_description returns a message. A null return means
                        // the HMI was parsed and stored.
                        String loadResult = comms.loadDeviceHmi(ld_id).getResponse();
                        JSONObject jsonObj = new JSONObject(loadResult);
                        if(jsonObj.has("error_description")) {
                            t_msg = "HMI for logical device " + ld_id + " could not be loaded. Please try again.";
                        } else {
                            Gson gson = new Gson();
                            LogicalDevice ld = Account.getInstance().getCurrentSite().getLogicalDeviceById(ld_id);
                            hmi = gson.fromJson(jsonObj.toString(), LogicalDevice.HMI.class);
                            ld.setHmi(hmi);
                            // The fresh HMI is written back into the current site so other views
                            // read the polled state.
                            Account.getInstance().getCurrentSite().setLogicalDeviceById(ld.getId(), ld);
                            t_msg = null;
                        }
                    } catch (Exception e) {
                        t_msg = e.getMessage();
                    }
                    return t_msg;
                }

                @Override
                protected void onProgressUpdate(String... values) {

                }

                @Override
                protected void onPostExecute(String result) {
                    // delete the task
                    if (getActivity() != null && ((MainActivity) getActivity()).tasks != null) {
                        ((MainActivity) getActivity()).tasks.remove(this);
                    }

                    // UI updates run only while the fragment is attached.
                    if (isAdded()) {
                        if (result != null) {
                            Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in load Device... " + result);
                        } else {
                            Date now = new Date();
                            EcoIQUiState currentEcoIQUiState = logicalDeviceEcoIQUiStateMap.get(ld_id);
                            try {
                                // Wrapped because either the state entry or hmi can be null here.
                                Log.d("ThermostatFragment", "ORIGINAL EffectiveHCMode: " + currentEcoIQUiState.getOriginalEffectiveHCMode() + "\n" +
                                                            "NEW EffectiveHCMode: " + hmi.getEffectiveHCMode().getValue());
                            } catch (Exception e) {
                                Log.d("ThermostatFragment", "EXCEPTION: Trying to print my log statement didn't work... " + e.toString());
                            }
                            // The device has left its original mode, so the press took effect.
                            // Polling ends and the greeting and now-and-next views refresh.
                            if (hmi != null &&
                                    hmi.getEffectiveHCMode() != null &&
                                    hmi.getEffectiveHCMode().getValue() != null &&
                                    currentEcoIQUiState != null &&
                                    !hmi.getEffectiveHCMode().getValue().equals(currentEcoIQUiState.getOriginalEffectiveHCMode())) {
                                try {
                                    logicalDeviceEcoIQUiStateMap.remove(ld_id);
                                    setGreeting(null);
                                    setNowAndNext(null);
                                } catch (NullPointerException e) {
                                    Log.d("ThermostatFragment", "EXCEPTION: Page changed during HMI fast poll so cannot set UI elements..." + e.toString());
                                }
                            } else if (currentEcoIQUiState != null) {
                                // Elapsed fast-poll time in minutes, e.g. 150000 ms gives 2.5 and
                                // polls again, while 180000 ms gives 3.0 and stops. The long goes
                                // through a string only to become a Double.
                                Double diff = Double.parseDouble(String.valueOf(now.getTime() - currentEcoIQUiState.getFastPollStart().getTime()));
                                diff = diff / (1000 * 60);
                                if (diff >= 3) {
                                    logicalDeviceEcoIQUiStateMap.remove(ld_id);

                                    // Eco IQ Update UI
                                    changeEcoIQColorToPrimaryColor();
                                    setNowAndNext(null);
                                } else {
                                    // The next poll starts as soon as this one ends, with no
                                    // delay. The loop stops only when the mode changes, three
                                    // minutes pass, or the fragment is no longer added.
                                    hmiFastPoll(ld_id, currentEcoIQUiState.getButtonPressed());
                                }
                            } else {
                                logicalDeviceEcoIQUiStateMap.remove(ld_id);

                                // Eco IQ Update UI
                                changeEcoIQColorToPrimaryColor();
                                setNowAndNext(null);
                            }
                        }
                    }
                }
            };
            // run the task
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            // add to the array
            ((MainActivity) getActivity()).tasks.add(task);
        }

        /**
         * Shows the learning text and tints the section, then posts EcoIQIsWaitingRunnable on the
         * view's thread after 3 seconds. Timer tasks run off the UI thread, hence view.post.
         */
        private void notifyUserDeviceIsWaiting(final View view, final int position, final String heatingOrCooling, final String startOrStop) {
            try {
                LogicalDevice device = Account.getInstance().getCurrentSite().getLogicalDevices().get(position);
                nowAndNextHolder.ecoIQDescription.setText(getString(R.string.eco_iq_is_learning_from_your_behavior));

                // Animate the background colour to show Eco IQ is working
                if (heatingOrCooling != null) {
                    // Any value other than Cooling or Heating leaves the colour unchanged.
                    if (heatingOrCooling.equals("Cooling")) {
                        changeEcoIQColorToBlue();
                    } else if (heatingOrCooling.equals("Heating")) {
                        changeEcoIQColorToYellow();
                    }
                }

                // Cancel previous Eco IQ Timer if it exists
                if (ecoIQWaitingTimer != null) {
                    ecoIQWaitingTimer.cancel();
                }

                ecoIQWaitingTimer = new Timer();
                ecoIQWaitingTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            EcoIQIsWaitingRunnable ecoIQIsWaitingRunnable = new EcoIQIsWaitingRunnable(position, heatingOrCooling, startOrStop);
                            view.post(ecoIQIsWaitingRunnable);
                        } catch (Exception e) {
                            Log.d("ThermostatFragment", "EXCEPTION: Failed to take action while trying to respond to an Eco IQ event... " + e.toString());
                        }
                    }
                }, 3 * 1000); // wait 3 seconds
            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: An error occurred while notifying the user the device is waiting..." + e.toString());
            }
        }

        /**
         * Fades from the current background to yellow over 1 second. A background that is not a
         * ColorDrawable throws and is only logged.
         */
        private void changeEcoIQColorToYellow() {
            int colorArgb = Color.argb(255, 221, 179, 38);

            try {
                final LinearLayout ecoIQLayout = (LinearLayout) getView().findViewById(R.id.eco_iq);
                int currentBackgroundColor = ((ColorDrawable) ecoIQLayout.getBackground()).getColor();
                ValueAnimator anim = new ValueAnimator();
                anim.setIntValues(currentBackgroundColor, colorArgb);
                anim.setEvaluator(new ArgbEvaluator());
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (ecoIQLayout != null) {
                            ecoIQLayout.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                        }
                    }
                });
                anim.setDuration(1000);
                anim.start();
            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: An error occurred while trying to animate the Eco IQ section from the primary color to yellow..." + e.toString());
            }
        }

        /**
         * Same fade as the yellow version, ending in blue.
         */
        private void changeEcoIQColorToBlue() {
            int colorArgb = Color.argb(255, 67, 179, 228);

            try {
                final LinearLayout ecoIQLayout = (LinearLayout) getView().findViewById(R.id.eco_iq);
                int currentBackgroundColor = ((ColorDrawable) ecoIQLayout.getBackground()).getColor();
                ValueAnimator anim = new ValueAnimator();
                anim.setIntValues(currentBackgroundColor, colorArgb);
                anim.setEvaluator(new ArgbEvaluator());
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (ecoIQLayout != null) {
                            ecoIQLayout.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                        }
                    }
                });
                anim.setDuration(1000);
                anim.start();
            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: An error occurred while trying to animate the Eco IQ section from the primary color to blue..." + e.toString());
            }
        }

        private void changeEcoIQColorToPrimaryColor() {
            try {
                final LinearLayout ecoIQLayout = (LinearLayout) getView().findViewById(R.id.eco_iq);
                int colorArgb = ((ColorDrawable) ecoIQLayout.getBackground()).getColor();
                int primaryColor;
                // A primary colour of 0 counts as unset and falls back to the default resource
                // colour, even though 0 is a valid fully transparent ARGB value.
                if (Account.getInstance() == null ||
                        Account.getInstance().getCurrentSite() == null ||
                        Account.getInstance().getCurrentSite().getPrimaryColor() == 0) {
                    // Use the default
                    primaryColor = getResources().getColor(R.color.SENowGreen);
                } else {
                    // Use the site primary color
                    primaryColor = Account.getInstance().getCurrentSite().getPrimaryColor();
                }

                ValueAnimator anim = new ValueAnimator();
                anim.setIntValues(colorArgb, primaryColor);
                anim.setEvaluator(new ArgbEvaluator());
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (ecoIQLayout != null) {
                            ecoIQLayout.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                        }
                    }
                });
                anim.setDuration(1000);
                anim.start();
            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: An error occurred while trying to animate the Eco IQ section back to the primary color.." + e.toString());
            }
        }

        /**
         * Any value other than "up" picks blue. A null value throws, since nothing here catches
         * it.
         */
        private void notifyUserEcoIQIsLearning(final View view, final int position, String upOrDown) {
            nowAndNextHolder.ecoIQDescription.setText(getString(R.string.eco_iq_is_learning_from_your_behavior));

            // Animate the background colour
            int startAndEndColor;
            int colorArgb;

            if (upOrDown.equals("up")) {
                colorArgb = Color.argb(255, 221, 179, 38);
            } else {
                colorArgb = Color.argb(255, 67, 179, 228);
            }

            int primaryColor;
            if (Account.getInstance() == null ||
                    Account.getInstance().getCurrentSite() == null ||
                    Account.getInstance().getCurrentSite().getPrimaryColor() == 0) {
                // Use the default
                startAndEndColor = primaryColor = getResources().getColor(R.color.SENowGreen);
            } else {
                // Use the site primary color
                startAndEndColor = primaryColor = Account.getInstance().getCurrentSite().getPrimaryColor();
            }

            // Unlike the colour helpers, this lookup is not in a try, so it needs an attached
            // view.
            final LinearLayout ecoIQLayout = (LinearLayout) getView().findViewById(R.id.eco_iq);

            ValueAnimator anim = new ValueAnimator();
            // Six evenly spaced keyframes. In fraction terms the first fifth fades to the Eco IQ
            // colour, the middle three fifths hold it and the last fifth fades back to the primary
            // colour.
            anim.setIntValues(startAndEndColor, colorArgb, colorArgb, colorArgb, colorArgb, primaryColor);
            anim.setEvaluator(new ArgbEvaluator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (ecoIQLayout != null) {
                        ecoIQLayout.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                    }
                }
            });
            anim.setDuration(3000);
            anim.start();

            // Cancel previous Eco IQ Timer if it exists
            if (ecoIQTimer != null) {
                ecoIQTimer.cancel();
            }

            // Fires after 3 seconds to reset the description and wave on the view's thread, the
            // same length as the animation's duration.
            ecoIQTimer = new Timer();
            ecoIQTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    EcoIQDescriptionResetRunnable ecoIQDescriptionResetRunnable = new EcoIQDescriptionResetRunnable();
                    view.post(ecoIQDescriptionResetRunnable);
                }
            }, 3 * 1000); // wait 3 seconds
        }

        public String getInstantaneous(int position) {
            // Throws if the demand value is not numeric or the position is out of range.
            Double tmp = Double.parseDouble(Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getInstantaneousDemand().getValue());
            // Rounds to two decimals, e.g. 21.456 becomes 2145.6, rounds to 2146 and gives 21.46.
            // Trailing zeros are dropped, so 21.50 prints as "21.5".
            return Double.toString(Math.round(tmp * 100.0) / 100.0);
        }

        /**
         * Sends the Eco IQ up or down command as a PUT of the device's HMI. The else branch
         * returns for any other value before a request is built.
         */
        public void volleyTask_ecoIQUpDown(final String logicalDeviceId, String buttonPressed) {
            // For example "up" becomes "ECOIQ UP", the command string placed in the HMI body.
            final String buttonPressedTag = "ECOIQ " + buttonPressed.toUpperCase();

            // Send GA tracking event
            try {
                Tracker t = ((TrackApplication) ((MainActivity) getActivity()).getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
                if (buttonPressed.equals("up")) {
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Eco IQ")
                            .setAction("Up")
                            .setLabel("Wiser Air")
                            .build());
                } else if (buttonPressed.equals("down")) {
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Eco IQ")
                            .setAction("Down")
                            .setLabel("Wiser Air")
                            .build());
                } else {
                    // Do nothing...
                    return;
                }
            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: There was an exception while trying to send a Google Analytics tracking event for an Eco IQ up/down press..." + e.toString());
            }

            RequestQueue queue = VolleyComms.getInstance(getActivity()).getRequestQueue();
            // Drops any queued Eco IQ request for this device so only the latest press is sent.
            // The filter calls toString on every tag in the shared queue, so every request added
            // there needs a tag.
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return request.getTag().toString().equals("Eco_IQ_" + logicalDeviceId);
                }
            });

            String url = null;

            try {
                // The device id is URL-encoded before it goes into the path. UTF-8 is always
                // supported, so url stays null only if that exception is raised.
                url = Comms.getObjInstance().getDataURL() + "/api/LogicalDevice/" + URLEncoder.encode(logicalDeviceId, "utf-8") + "/HMI";
            } catch (UnsupportedEncodingException e) {
                Log.d("ThermostatFragment", "EXCEPTION: Unable to create URL for Eco IQ update for " + buttonPressedTag + " call... " + e.toString());
            }

            if (url != null) {
                final String finalUrl = url;

                JSONObject body = null;

                try {
                    LogicalDevice.HMI tmp = Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).getHmi();
                    tmp.setCommand(buttonPressedTag);

                    Gson g = new Gson();
                    body = new JSONObject(g.toJson(tmp));
                } catch (NullPointerException|JSONException e) {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in Eco IQ update for " + buttonPressedTag + " call... " + e.toString());
                }

                // Without a cached HMI there is nothing to send, so no request is queued.
                if (body != null) {
                    WiserRequest ecoIQUpDownRequest = new WiserRequest(Request.Method.PUT, url, body,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Gson gson = new Gson();
                                    // The server's HMI replaces the cached one before the greeting
                                    // refreshes.
                                    Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId).setHmi(gson.fromJson(response.toString(), LogicalDevice.HMI.class));
                                    setGreeting(null);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(getActivity(), getString(R.string.eco_iq_up_down_error), Toast.LENGTH_SHORT).show();
                            Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in Eco IQ update for " + buttonPressedTag + "... " + error.toString());
                            error.printStackTrace();
                        }
                    });

                    // This tag must match the filter above so a later press cancels this request.
                    ecoIQUpDownRequest.setTag("Eco_IQ_" + logicalDeviceId);
                    queue.add(ecoIQUpDownRequest);
                }
            }
        }
    }

    /**
     * Runs on the UI thread via view.post after the learning animation ends.
     */
    public class EcoIQDescriptionResetRunnable implements Runnable {
        @Override
        public void run() {

            try {
                // Reset the wave so it is rendered again next time
                nowAndNextHolder.ecoIQWave.clearHistory();
                nowAndNextHolder.ecoIQWave.clearCache(true);

                // Blanks the WebView. Clearing ecoIQWaveRendered next makes setNowAndNext load the
                // wave again.
                nowAndNextHolder.ecoIQWave.loadUrl("about:blank");
                ecoIQWaveRendered = false;
                setNowAndNext(null);
            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: Unable to reset ecoIQDescription after up/down button press..." + e.toString());
            }
        }
    }
}
