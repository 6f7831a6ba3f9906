package com.fenvozo.wiserair_android.main.device;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Attribute;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.NextAttribute;
import com.fenvozo.wiserair_android.widgets.BoostAdjustDialogFragment;
import org.json.JSONObject;

/**
 * One page per thermostat in a ViewPager; Now, Next, schedule and Eco IQ changes are each sent as
 * an HMI update for one device, and boost dialog callbacks land here.
 */
public class ThermostatFragment extends MainActivity.WiserFragment implements BoostAdjustDialogFragment.BoostDialogListener {

    private boolean ecoIQWaveRendered = Boolean.FALSE;
	private static int NUM_TSTATS = 0;

    // UI
    View rootView;
    private NowAndNextHolder nowAndNextHolder;

    private ThermostatsAdapter adapter;
    private ViewPager viewPager;

    private NetworkTask ecoIQNetworkTask; // Allows for only one live tstat mode request at a time

    OnDialogUpdate onDialogUpdateInterface;

	private class TempData {
		String tempTag;
		String temp1;

		public TempData(String tempTag, String temp1) {
			this.tempTag = tempTag;
			this.temp1 = temp1;
		}
	}

	/**
	 * Redraws the current page, greeting and now/next from the cached model, then requests a fresh
	 * HMI for device index 0.
	 */
	public void updateTemp() {
        adapter.updateValues(viewPager.getCurrentItem());
        setGreeting(null);
        setNowAndNext(null);
        adapter.networkTask_loadHmi(0, true);
    }

    private int setWeatherIcon(int weatherCode, boolean day) {
        int weatherIcon;
        
        // Only codes 1, 2, 21 and 22 depend on day; some codes share an icon, and anything outside
        // 1 to 26 gets the missing icon.
        switch (weatherCode) {
        case 1:
        	weatherIcon = (day ? R.drawable.weather_fair_day_icon : R.drawable.weather_fair_night_icon);
        	break;
        case 2:
        	weatherIcon = (day ? R.drawable.weather_partly_cloudy_day_icon : R.drawable.weather_partly_cloudy_night_icon);
        	break;
        case 3:
        	weatherIcon = R.drawable.weather_cloudy_icon;
        	break;
        case 4:
        	weatherIcon = R.drawable.weather_dust_icon;
        	break;
        case 5:
        	weatherIcon = R.drawable.weather_mostly_sunny_icon;
        	break;
        case 6:
        	weatherIcon = R.drawable.weather_fog_icon;
        	break;
        case 7:
        	weatherIcon = R.drawable.weather_very_hot_and_humid_icon;
        	break;
        case 8:
        	weatherIcon = R.drawable.weather_haze_icon;
        	break;
        case 9:
        	weatherIcon = R.drawable.weather_very_cold_icon;
        	break;
        case 10:
        	weatherIcon = R.drawable.weather_snow_icon;
        	break;
        case 11:
        	weatherIcon = R.drawable.weather_smoke_icon;
        	break;
        case 12:
        	weatherIcon = R.drawable.weather_freezing_drizzle_icon;
        	break;
        case 13:
        	weatherIcon = R.drawable.weather_flurries_icon;
        	break;
        case 14:
        	weatherIcon = R.drawable.weather_windy_icon;
        	break;
        case 15:
        	weatherIcon = R.drawable.weather_rain_snow_mix_icon;
        	break;
        case 16:
        	weatherIcon = R.drawable.weather_blizzard_icon;
        	break;
        case 17:
        	weatherIcon = R.drawable.weather_blowing_snow_icon;
        	break;
        case 18:
        	weatherIcon = R.drawable.weather_rain_icon;
        	break;
        case 19:
        	weatherIcon = R.drawable.weather_snow_icon;
        	break;
        case 20:
        	weatherIcon = R.drawable.weather_thunderstorm_icon;
        	break;
            case 21:
                weatherIcon = (day ? R.drawable.weather_sunny_icon : R.drawable.weather_fair_night_icon);
                break;
        case 22:
            weatherIcon = (day ? R.drawable.weather_clear_day_icon : R.drawable.weather_clear_night_icon);
            break;
        case 23:
            weatherIcon = R.drawable.weather_rain_icon;
            break;
        case 24:
            weatherIcon = R.drawable.weather_sleet_icon;
            break;
        case 25:
            weatherIcon = R.drawable.weather_freezing_rain_icon;
            break;
        case 26:
            weatherIcon = R.drawable.weather_freezing_drizzle_icon;
            break;
        default:
        	weatherIcon = R.drawable.weather_missing_icon;
        	break;
        }
        
        return weatherIcon;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Every link is null-checked and the list must be non-empty before the first device's
            // HMI is requested; failures are logged and updateTemp still runs.
            if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null &&
                    Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0) {
                adapter.networkTask_loadHmi(0, true);
            }
        } catch (Exception e){
            Log.d("ThermostatFragment", "EXCEPTION: Thermostat hmi unable to load on thermostat frag start... " + e.toString());
        }

        // updateTemp also requests the HMI for device index 0, whether or not the check above
        // passed.
        updateTemp();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Fade out entire viewpager before destroying Eco IQ wave
        Animation fadeOutAnimShort = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        viewPager.setAnimation(fadeOutAnimShort);
        fadeOutAnimShort.start();

        nowAndNextHolder.ecoIQWave.clearHistory();
        nowAndNextHolder.ecoIQWave.clearCache(Boolean.TRUE);
        // Blanking the page after clearing history and cache drops the wave's content while the
        // fragment is paused.
        nowAndNextHolder.ecoIQWave.loadUrl("about:blank");

        // Kept in step with the blanked wave, which no longer shows rendered content.
        ecoIQWaveRendered = Boolean.FALSE;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pager index is saved under "current_page".
        outState.putInt("current_page", viewPager.getCurrentItem());
    }

    public void setNumTSTATS(int numTSTATS) {
    	// Static, so the value is shared by every instance of this fragment.
    	NUM_TSTATS = numTSTATS;
    }

    @Override
    public void onBoostDialogPositiveClick(DialogFragment dialog, View v) {
        setGreeting(null);
        // Boost goes to the device at the pager's current index, so pager order must match the
        // site's device list.
        adapter.volleyTask_startBoost(((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem())).getId());
    }

    @Override
    public void onBoostDialogNegativeClick(DialogFragment dialog, View v) {

    }

    // Disallows for temp values outside of the allowed range (45 - 95 in F)
    private boolean inTempRange(double temp) {
        // The Celsius range is 7.5 to 35 inclusive; any unit other than "F" or "C" returns false.
        if ((Account.getInstance().getTemperatureUnit().equals("F") && temp <= 95 && temp >= 45) ||
                (Account.getInstance().getTemperatureUnit().equals("C") && temp <= 35 && temp >= 7.5)) {
            return true;
        }

        return false;
    }

    /**
     * Sends a new Now value for the device at position; the analytics event fires on the UI thread
     * before the request.
     */
    private void networkTask_setNow(final String nowValue, final int position) {
        NetworkTask task = new NetworkTask(getActivity()){
            @Override
            protected void onPreExecute() {

                Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);

                // The analytics value encodes the Now choice: Home 0, Away 1, Sleep 2. Any other
                // value sends no event.
                if (nowValue.equals("Home")) {
                    t.send(new HitBuilders.EventBuilder().setCategory("Now").setAction("Update").setLabel("Wiser Air").setValue(0L).build());
                } else if (nowValue.equals("Away")) {
                    t.send(new HitBuilders.EventBuilder().setCategory("Now").setAction("Update").setLabel("Wiser Air").setValue(1L).build());
                } else if (nowValue.equals("Sleep")) {
                    t.send(new HitBuilders.EventBuilder().setCategory("Now").setAction("Update").setLabel("Wiser Air").setValue(2L).build());
                }

            }

            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();

                try {

                    // position is a pager index and must be inside the site's device list; an
                    // out-of-range index ends up as the returned exception message.
                    LogicalDevice ld = (LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position);
                    LogicalDevice.HMI tmp = ld.getHmi();
                    // The new Now value takes the control mode's timestamp, unit and writable
                    // flag.
                    tmp.setNow(new Attribute(nowValue, ld.getControlMode().getTimestamp(), ld.getControlMode().getUnit(), ld.getControlMode().isWritable()));
                    String loadResult = comms.putLogicalDeviceHmi(tmp, ld.getId()).getResponse();
                    JSONObject jsonObj = new JSONObject(loadResult);

                    // A body containing "error_description" counts as failure; otherwise the whole
                    // body is parsed as the device's new HMI. Any non-null return tells
                    // onPostExecute the update failed.
                    if (jsonObj.has("error_description")) {
                        return "HMI for device " + ld.getName() + " could not be loaded. Please try again.";
                    } else {
                        Gson gson = new Gson();
                        ld.setHmi(gson.fromJson(jsonObj.toString(), LogicalDevice.HMI.class));
                    }
                } catch (Exception e) {
                    return e.getMessage();
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
            }

            @Override
            protected void onPostExecute(String result) {

                // The task is added to the activity's list only after it starts; it is removed
                // here only while the activity and its list still exist.
                if (getActivity() != null && ((MainActivity) getActivity()).tasks != null)
                    ((MainActivity) getActivity()).tasks.remove(this);

                if (result != null) {
                    Toast.makeText(getActivity(), getString(R.string.now_error), Toast.LENGTH_SHORT).show();
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in Now set... " + result);

                    // After a failure, now/next and the greeting are redrawn from the stored
                    // model; errors while redrawing are only logged.
                    try {
                        setNowAndNext(null);
                        setGreeting(null);
                    } catch (Exception e) {
                        Log.d("ThermostatFragment", "EXCEPTION: Error setting Now and Next... " + e.toString());
                    }
                }
            }
        };
        // getActivity() must be non-null here, since the task is registered with the activity
        // right after starting.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Sends a new Next value for the device at position; no analytics event is sent.
     */
    private void networkTask_setNext(final NextAttribute nextValue, final int position) {
        NetworkTask task = new NetworkTask(getActivity()){
            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();

                try {
                    LogicalDevice ld = (LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position);
                    LogicalDevice.HMI tmp = ld.getHmi();
                    tmp.setNext(nextValue);
                    String loadResult = comms.putLogicalDeviceHmi(tmp, ld.getId()).getResponse();
                    JSONObject jsonObj = new JSONObject(loadResult);

                    // Same failure rule as the Now update: "error_description" in the body means
                    // the Next change was refused.
                    if (jsonObj.has("error_description")) {
                        return "HMI for device " + ld.getName() + " could not be loaded. Please try again.";
                    } else {
                        Gson gson = new Gson();
                        ld.setHmi(gson.fromJson(jsonObj.toString(), LogicalDevice.HMI.class));
                    }
                } catch (Exception e) {
                    return e.getMessage();
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
            }

            @Override
            protected void onPostExecute(String result) {

                if (getActivity() != null && ((MainActivity) getActivity()).tasks != null)
                    ((MainActivity) getActivity()).tasks.remove(this);

                if (result != null) {
                    Toast.makeText(getActivity(), getString(R.string.next_error), Toast.LENGTH_SHORT).show();
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in Next set... " + result);

                    try {
                        setNowAndNext(null);
                        setGreeting(null);
                    } catch (Exception e) {
                        Log.d("ThermostatFragment", "EXCEPTION: Error setting Now and Next... " + e.toString());
                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

	private void networkTask_setEcoIQState(final String logicalDeviceId, final String ecoIQState) {

        // Cancels an earlier Eco IQ request still held in the activity's task list, so only one
        // tracked request runs at a time; a cancelled AsyncTask gets onCancelled instead of
        // onPostExecute.
        if (getActivity() != null && ((MainActivity) getActivity()).tasks != null &&
                ecoIQNetworkTask != null && ((MainActivity) getActivity()).tasks.contains(ecoIQNetworkTask)) {

            ecoIQNetworkTask.cancel(Boolean.TRUE);
            ((MainActivity) getActivity()).tasks.remove(ecoIQNetworkTask);
            ecoIQNetworkTask = null;
        }

        // The nav list is refreshed before the request and again when it completes.
        if (((MainActivity) getActivity()) != null && ((MainActivity) getActivity()).mNavigationDrawerFragment != null) {
            ((MainActivity) getActivity()).mNavigationDrawerFragment.refreshNavList();
        }

        NetworkTask task = new NetworkTask(getActivity()){
            @Override
            protected String doInBackground(Object... params) {

                // The field is set only once this body starts on a worker thread, so a task still
                // waiting in the executor is not yet visible to the cancel check above.
                ecoIQNetworkTask = this;

                Comms comms = Comms.getObjInstance();

                try {
                    // Looks the device up by id rather than pager position, so the result is
                    // stored on the requested device even if the pager has moved meanwhile.
                    LogicalDevice ld = Account.getInstance().getCurrentSite().getLogicalDeviceById(logicalDeviceId);
                    LogicalDevice.HMI tmp = ld.getHmi();
                    // The new Eco IQ state takes the mode attribute's timestamp, unit and writable
                    // flag; only the value comes from the caller.
                    tmp.setEcoIQState(new Attribute(ecoIQState, ld.getMode().getTimestamp(), ld.getMode().getUnit(), ld.getMode().isWritable()));
                    String loadResult = comms.putLogicalDeviceHmi(tmp, ld.getId()).getResponse();
                    JSONObject jsonObj = new JSONObject(loadResult);

                    // An "error_description" body leaves the site's stored device untouched.
                    if (jsonObj.has("error_description")) {
                        return "Eco IQ State for device " + logicalDeviceId + " could not be loaded. Please try again.";
                    } else {
                        Gson gson = new Gson();
                        ld.setHmi(gson.fromJson(jsonObj.toString(), LogicalDevice.HMI.class));
                        // Stores the updated device back into the current site under its id.
                        Account.getInstance().getCurrentSite().setLogicalDeviceById(ld.getId(), ld);
                    }
                } catch (Exception e) {
                    return e.getMessage();
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
            }

            @Override
            protected void onPostExecute(String result) {

			if (((MainActivity) getActivity()) != null && ((MainActivity) getActivity()).tasks != null)
                     ((MainActivity) getActivity()).tasks.remove(this);

				// getString throws once the fragment is detached, so the toast and redraw run only
				// while it is added.
				if (isAdded()) {
					if (result != null) {
						Toast.makeText(getActivity(), getString(R.string.eco_iq_state_error), Toast.LENGTH_SHORT).show();
						Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in set Eco IQ State... " + result);
					} else {
						// Only set Now and Next if successful
						setNowAndNext(null);
					}
				}

                if (((MainActivity) getActivity()) != null && ((MainActivity) getActivity()).mNavigationDrawerFragment != null) {
                    ((MainActivity) getActivity()).mNavigationDrawerFragment.refreshNavList();
                }

                // Cleared on completion so the next call does not try to cancel a finished task.
                ecoIQNetworkTask = null;
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Switches the device at position between schedule and manual control, sending an Enable or
     * Disable analytics event first.
     */
    private void networkTask_setSchedule(final boolean isSet, final int position) {
        NetworkTask task = new NetworkTask(getActivity()){
            private char degree = 0x00B0;

            @Override
            protected void onPreExecute() {

                Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);

                if (isSet) {
                    t.send(new HitBuilders.EventBuilder().setCategory("Schedule").setAction("Enable").setLabel("Wiser Air").build());
                } else {
                    t.send(new HitBuilders.EventBuilder().setCategory("Schedule").setAction("Disable").setLabel("Wiser Air").build());
                }

            }

            @Override
            protected String doInBackground(Object... params) {

                Comms comms = Comms.getObjInstance();

                try {

                    LogicalDevice ld = (LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(position);
                    LogicalDevice.HMI tmp = ld.getHmi();

                    // Control mode becomes "Schedule" when isSet is true, otherwise "Manual".
                    String set = "Manual";
                    if (isSet) {
                        set = "Schedule";
                    }

                    tmp.setControlMode(new Attribute(set, ld.getControlMode().getTimestamp(), ld.getControlMode().getUnit(), ld.getControlMode().isWritable()));

                    String loadResult = comms.putLogicalDeviceHmi(tmp, ld.getId()).getResponse();
                    JSONObject jsonObj = new JSONObject(loadResult);

			// On success the refreshed device replaces the site's entry, unlike the Now and Next
			// updates.
			if (jsonObj.has("error_description")) {
                        return "HMI for device " + ld.getName() + " could not be loaded. Please try again.";
                    } else {
                        Gson gson = new Gson();
                        ld.setHmi(gson.fromJson(jsonObj.toString(), LogicalDevice.HMI.class));
                        Account.getInstance().getCurrentSite().setLogicalDeviceById(ld.getId(), ld);
                    }
                } catch (Exception e) {
                    return e.getMessage();
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
            }

            @Override
            protected void onPostExecute(String result) {

                if (getActivity() != null && ((MainActivity) getActivity()).tasks != null)
                    ((MainActivity) getActivity()).tasks.remove(this);

                if (result != null) {
                    Toast.makeText(getActivity(), getString(R.string.schedule_status_error), Toast.LENGTH_SHORT).show();
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in Schedule set... " + result);

                    try {
                        setNowAndNext(null);
                        setGreeting(null);
                    } catch (Exception e) {
                        Log.d("ThermostatFragment", "EXCEPTION: Error setting Now and Next... " + e.toString());
                    }
                }

            }

        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Thread thirdThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // getActivity() is dereferenced directly, so the fragment must still be attached
                // when this thread runs.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setNowAndNext(rootView);

                        int visTst = nowAndNextHolder.nowLayout.getVisibility();

                        nowAndNextHolder.nowLayout.invalidate();

                        // onDialogUpdateInterface must be assigned before a result arrives.
                        onDialogUpdateInterface.onUpdate();
                        FragmentManager fm = getChildFragmentManager();
                        // Needs at least one entry on the child back stack; getBackStackEntryAt
                        // throws for an out-of-range index.
                        FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(0);
                        NowDialog df = (NowDialog) fm.findFragmentByTag(backStackEntry.getName());
                    }
                });
            }
        });
        thirdThread.start();
    }

    public static class NextDialog extends DialogFragment {
        NextAttribute.NextEvent nextNext;
        int startingNextOffset;
        String startingNextState;
        NextAttribute currentNext;
        private char degree = 0x00B0;
    }

	/**
	 * Positive values round half up (21.5 becomes 22.0); zero and negatives round down (-0.4
	 * becomes -1.0, -2.5 becomes -3.0).
	 */
	public static double round(double number) {
		return number > 0 ? Math.round(number) : Math.floor(number);
	}

}
