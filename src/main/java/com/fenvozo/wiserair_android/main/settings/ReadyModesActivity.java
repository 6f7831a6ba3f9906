/*
 * Walks the user through choosing heating and cooling setpoints for the Home, Away and Sleep modes
 * of one device, one pager page per mode. The activity reads the site and device ids from its
 * intent and keeps a page count in the adapter's size field. Each page reads that count when its
 * view is built and uses it to pick its mode: 1 is Home, 2 is Away, 3 is Sleep. A page builds a
 * range seek bar from the device's temperature unit and heating and cooling flags, and keeps the
 * chosen values as strings. Its button sends them through a background task that uploads an edited
 * copy of the device settings and, on success, stores the server's settings in the shared Account.
 * After that the flow adds the next page, returns a result, or finishes.
 */
package com.fenvozo.wiserair_android.main.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Attribute;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.Site;
import com.fenvozo.wiserair_android.widgets.NonSwipePager;
import com.fenvozo.wiserair_android.widgets.RangeSeekBar;

import org.json.JSONObject;

/**
 * Hosts the setpoint pages and runs two flows. When the intent carries "Screen_number", the
 * activity opens straight on one mode and closes after a successful save. Otherwise it steps
 * through Home, Away and Sleep in order, adding a page each time a button is pressed.
 */
public class ReadyModesActivity extends FragmentActivity {

    /**
     * Log tag used by the activity and by the nested fragment's debug messages.
     */
    private static final String TAG = "ReadyModesActivity";

    /**
     * Id of the device being configured, taken from the intent extras. The fragment and its
     * network tasks use it to find the device in the Account. It stays null when the intent has no
     * extras.
     */
    public String logicalDeviceId;
    /**
     * Site that owns the device. When the extra is absent it is filled from the account's current
     * site, but only if the intent had extras at all.
     */
    public String siteId;

    /**
     * Set from the "setup" extra. While true, Back on the first page does nothing. It is also
     * required before the Home page copies the device's temperature unit into the account.
     */
    public boolean initialSetup = false;
    /**
     * True when the intent has a "Screen_number" key. In that case Back finishes at once, the set
     * buttons add no pages, and a successful save returns a result and closes the activity.
     */
    public boolean isComingFromHome = false;

    /**
     * Pager that shows the setpoint pages. This class moves it only through addPage and
     * removePage.
     */
    private NonSwipePager pager;
    /**
     * Public so the fragments can read its page count directly. That count decides which mode a
     * newly built page shows.
     */
    public SetpointsAdapter adapter;

    /**
     * Result code passed to setResult whenever the activity stops or is destroyed.
     */
    private final int REQUEST_EXIT = 3817;

    /**
     * The extras must be read before the pager is created. addAndSetPage needs both the adapter
     * and the pager, so it must run after setAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get logical device ID passed in to Activity
        Bundle b = getIntent().getExtras();

        // With no extras at all, both ids stay null and the current-site fallback below is
        // skipped.
        if (b != null) {
            logicalDeviceId = b.getString("logicalDeviceId");
            siteId = b.getString("siteId");
            // Falls back to the account's current site when the caller passed only a device id.
            if (siteId == null) {
                siteId = Account.getInstance().getCurrentSite().getId();
            }
            // Bundle.getBoolean returns false for a missing key, so a missing "setup" extra leaves
            // initialSetup false.
            if (b.getBoolean("setup")) {
                initialSetup = true;
            }
        }

        // Lock orientation to portrait if configured
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // Driven by a boolean resource, so the lock applies only on configurations where that
            // resource is true.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The account_settings layout provides the settings_pager view that is looked up next.
        setContentView(R.layout.account_settings);

        pager = (NonSwipePager) findViewById(R.id.settings_pager);
        // The adapter starts with size 1, so the first page built is always the Home page.
        adapter = new SetpointsAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        // Jumps to the requested mode by adding that many pages. For example, Screen_number 2 adds
        // two pages, giving size 3 and the Sleep page. A value of 0 adds none and stays on Home,
        // but still marks the activity as coming from home.
        if (b != null && b.containsKey("Screen_number")) {
            isComingFromHome = true;
            // getInt's default of 0 only matters if the key maps to a non-int value, because
            // containsKey was already checked.
            addAndSetPage(b.getInt("Screen_number", 0));
        } else {
            isComingFromHome = false;
        }
    }

    /**
     * Calls addPage anInt times, and each call grows the adapter by one and moves the pager
     * forward by one. Zero or a negative count adds nothing.
     */
    private void addAndSetPage(int anInt) {
        for (int i = 0; i < anInt; i++) {
            addPage();
        }
    }

    /**
     * Hands the cool setpoint string back to the caller under the "Temp" extra with RESULT_OK,
     * then finishes. The fragment calls this only after a successful save in the coming-from-home
     * flow.
     */
    private void removeAndClosePage(String coolSetpoint) {
        Intent intent = new Intent();
        intent.putExtra("Temp", coolSetpoint);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Starts app-event logging for this screen. onPause stops it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    /**
     * Pairs with the activateApp call in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Sets the result code to REQUEST_EXIT each time the activity stops.
     */
    @Override
    protected void onStop(){

        setResult(REQUEST_EXIT);
        super.onStop();
    }

    /**
     * Sets the result code to REQUEST_EXIT again as the activity is destroyed.
     */
    @Override
    protected void onDestroy(){

        setResult(REQUEST_EXIT);
        super.onDestroy();
    }

    /**
     * Accessor for the same adapter instance that the public field exposes.
     */
    public SetpointsAdapter getAdapter() {
        return adapter;
    }

    /**
     * Grows the page count, notifies the adapter so the pager builds the new page, and then moves
     * one page forward. Because getItemPosition returns POSITION_NONE, each notify makes the pager
     * rebuild its pages. It returns the index of the last page. For example, at size 1 on item 0,
     * the size becomes 2, the pager shows item 1, and 1 is returned.
     */
    public int addPage() {
        adapter.size++;
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        adapter.notifyDataSetChanged();
        return adapter.getCount() - 1;
    }

    /**
     * Drops the last page. It does nothing when only one page is left, so the count never goes
     * below 1.
     */
    public void removePage() {
        // Go to previous page if adapter is on the page that will be removed
        if(adapter.getCount() > 1) {
            // The pager moves only when it is showing the last page, which is the one about to be
            // dropped. For example, at size 3 on item 2 it moves to item 1 and the size then
            // becomes 2.
            if((adapter.getCount() - 1) == pager.getCurrentItem()) {
                if ((adapter.getCount() - 1) == adapter.getCount() - 1) {
                    pager.setCurrentItem(adapter.getCount() - 2);
                } else if ((adapter.getCount() - 1) == 0) {
                    pager.setCurrentItem(1);
                }
            }
            // Remove last page
            adapter.size--;
            // The notify makes the pager drop the extra page, because the count is now one lower.
            adapter.notifyDataSetChanged();
        }
    }

    // Used for when user has gone to a different page, if pressed goes back to previous page
    @Override
    public void onBackPressed() {
        // In the coming-from-home flow, Back always closes the screen, whatever page is shown.
        if (isComingFromHome) {
            finish();
        } else if (adapter.getCount() > 1) {
            removePage();
        }  else if (!initialSetup) {
            super.onBackPressed();
        }
    }

    /**
     * Adapter used to hold the different pages of setpoint information
     */

    public class SetpointsAdapter extends FragmentPagerAdapter {

        Context context;
        /**
         * Number of pages, changed directly by addPage and removePage. It starts at 1, which is
         * the Home page only.
         */
        public int size = 1;

        public SetpointsAdapter(FragmentManager mgr) {
            super(mgr);
        }

        /**
         * Returning POSITION_NONE for every object makes notifyDataSetChanged rebuild every page,
         * so each page's view is created again.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return size;
        }

        /**
         * Every position gets a new fragment of the same class. The page's mode comes from the
         * adapter count when its view is created, not from position.
         */
        @Override
        public Fragment getItem(int position) {
            return new SetpointsFragment();
        }

    }

    /**
     * Page used to configure the setpoints of one ready mode (Home, Away or Sleep)
     */

    public static class SetpointsFragment extends Fragment {

        /**
         * Heat setpoint as a string, from the lower thumb. The listeners set it and the button
         * sends it as heatSetpoint. It may be derived from the cool value when the device can only
         * cool.
         */
        public String minSetPoint;
        /**
         * Cool setpoint as a string, from the upper thumb. It is sent as coolSetpoint and may be
         * derived from the heat value when the device can only heat.
         */
        public String maxSetPoint;

        /**
         * Progress view shown when a save starts and hidden again only when the save fails.
         */
        private LinearLayout spinner;

        public static final int EXIT_HOME = 3818;

        private ImageView refresh;
        private View parent;

        /**
         * Builds one mode page: it reads the device's capabilities and unit, styles the header,
         * and then fills in Home, Away or Sleep content by the current page count. Each branch
         * adds a seek bar that starts from the device's stored setpoints, or from fixed defaults
         * when those cannot be read. It also wires a button that saves the bar's values.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {

            // Assumes the host is ReadyModesActivity. Its ids and adapter are read throughout this
            // method.
            ReadyModesActivity activity = (ReadyModesActivity) getActivity();
            Account account = Account.getInstance();
            // Site lookup by the activity's site id. The site also supplies the top bar colour,
            // and the Sleep branch looks up the device through it again.
            final Site site = account.getSiteById(activity.siteId);
            LogicalDevice logicalDevice = site.getLogicalDeviceById(activity.logicalDeviceId);
            // Both flags start false and become true only for an attribute value that is exactly
            // the string "true". A missing attribute, null value or "True" all leave a flag false.
            boolean temp_cooling_capable = false;
            boolean temp_heating_capable = false;

            if (logicalDevice != null && logicalDevice.getSettings() != null) {
                LogicalDevice.Settings settings = logicalDevice.getSettings();

                if (settings.getHeatingCapable() != null && settings.getHeatingCapable().getValue() != null && settings.getHeatingCapable().getValue().equals("true")) {
                    temp_heating_capable = true;
                }

                if (settings.getCoolingCapable() != null && settings.getCoolingCapable().getValue() != null && settings.getCoolingCapable().getValue().equals("true")) {
                    temp_cooling_capable = true;
                }
            }
            // Final copies, so the anonymous listeners and click handlers can read them.
            final boolean hasCooling = temp_cooling_capable;
            final boolean hasHeating = temp_heating_capable;

            // Gap used with setMinRange on every bar and to derive the missing setpoint on
            // one-sided devices: 3 for "F" and 2 for any other unit. If the unit cannot be read,
            // the exception is only logged and the value stays 3.
            float range = 3;
            try {
                if (!logicalDevice.getHmi().getCurrentTemperature().getUnit().equals("F")) {
                    range = 2;
                }
            } catch (Exception e) {
                Log.d(TAG, "EXCEPTION: Problem trying to set the min Range for the sliders... " + e.toString());
            }
            final float minRange = range;

            // The default_setpoints layout supplies the title, icon, description, button and
            // seek_bar_layout views looked up below.
            View rootView = inflater.inflate(R.layout.default_setpoints, container, false);

            // Get custom font
            // For bold
            Typeface latoBold = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Lato-Bold.ttf");
            // For regular
            Typeface latoReg = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Lato-Regular.ttf");
            // Bind icons and texts
            final Typeface schneiderIco = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/schneider-ico.ttf");

            // All five text views share the header and button styling. Their text is filled in
            // later by the mode branch.
            TextView setpointTitle = (TextView) rootView.findViewById(R.id.setpoint_title);
            TextView setpointImage = (TextView) rootView.findViewById(R.id.setpoint_image);
            TextView setpointDescription = (TextView) rootView.findViewById(R.id.setpoint_description);
            TextView setpointButtonText = (TextView) rootView.findViewById(R.id.setpoint_button_text);
            TextView setpointButtonImage = (TextView) rootView.findViewById(R.id.setpoint_button_image);

            // Set fonts
            setpointTitle.setTypeface(latoBold);
            // The image and button-image views use the icon typeface, so the character codes set
            // on them below are drawn as glyphs from that font.
            setpointImage.setTypeface(schneiderIco);
            setpointDescription.setTypeface(latoReg);
            setpointButtonText.setTypeface(latoBold);
            setpointButtonImage.setTypeface(schneiderIco);

            refresh = (ImageView) rootView.findViewById(R.id.button_spinner);
            spinner = (LinearLayout) rootView.findViewById(R.id.spinner_view);

            // A primary colour of 0 leaves the layout's own bar colour. Any exception while
            // reading or applying the colour paints the bar with SENowGreen instead.
            try {
                if (site.getPrimaryColor() != 0) {
                    View topBarV = rootView.findViewById(R.id.setpoint_top_bar);
                    topBarV.setBackgroundColor(site.getPrimaryColor());
                }
            } catch (Exception e) {
                View topBarV = rootView.findViewById(R.id.setpoint_top_bar);
                topBarV.setBackgroundColor(getResources().getColor(R.color.SENowGreen));
                Log.d(TAG, "EXCEPTION: Unable to apply theme to default setpoints page... " + e.toString());

            }

            // A page count of 1 means this page is Home. Away and Sleep are picked the same way
            // from counts 2 and 3, and any other count builds a page with no mode content.
            if(((ReadyModesActivity)getActivity()).adapter.getCount() == 1) {

                // Only during initial setup on the Home page is the account's temperature unit
                // replaced with the device's and pushed to the server. Only NullPointerException
                // is caught here.
                try {
                    // Update users preferred temp from device temp setting
                    if (!account.getTemperatureUnit().
                            equals(logicalDevice.getHmi().getCurrentTemperature().getUnit()) && activity.initialSetup) {

                        account.setTemperatureUnit(logicalDevice.getHmi().getCurrentTemperature().getUnit());
                        networkTask_setAccountTempUnit();
                    }
                } catch (NullPointerException e) {
                    Log.d(TAG, "EXCEPTION: Unable to set Account Temp Unit... " + e.toString());
                }

                // Home profile default setpoints
                setpointTitle.setText(getResources().getString(R.string.home_status));
                // The same icon-font character is used for the header image and the button.
                setpointImage.setText(Character.toString((char) 0xe6d1));
                setpointDescription.setText(getResources().getString(R.string.home_setpoint_description));
                setpointDescription.setVisibility(View.VISIBLE);
                setpointButtonText.setText(getString(R.string.set_home));
                setpointButtonImage.setText(Character.toString((char) 0xe6d1));

                // Declared as a raw type so that the same variable can hold an Integer bar for
                // Fahrenheit or a Double bar for Celsius.
                RangeSeekBar seekBar;
                try {
                    // The bounds depend on capability. Cooling-only uses 48 to 95, heating-only
                    // uses 45 to 92, and both or neither use 45 to 95. Each single-side bar is
                    // narrowed by 3, which equals minRange for Fahrenheit, so the derived setpoint
                    // stays inside 45 to 95.
                    if (logicalDevice.getHmi().getCurrentTemperature().getUnit().equals("F")) {
                        if (hasCooling && !hasHeating) {
                            seekBar = new RangeSeekBar<Integer>(48, 95, getActivity(), "Cooling");
                        } else if (hasHeating && !hasCooling) {
                            seekBar = new RangeSeekBar<Integer>(45, 92, getActivity(), "Heating");
                        } else {
                            seekBar = new RangeSeekBar<Integer>(45, 95, getActivity());
                        }
                        seekBar.setMinRange(minRange);
                        // Add listener to update values when values are changed
                        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                            @Override
                            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                                // handle changed range values
                                if (minValue != null) {
                                    minSetPoint = minValue.toString();
                                }

                                if (maxValue != null) {
                                    maxSetPoint = maxValue.toString();
                                }

                            }
                        });
                        // Device values are rounded to whole degrees for the integer bar, for
                        // example "72.6" becomes 73. A missing or unparseable value throws here,
                        // before the bar is added to the layout.
                        seekBar.setSelectedMaxValue(Math.round(Float.valueOf(logicalDevice.getSettings().getHomeCoolSetpoint().getValue())));
                        seekBar.setSelectedMinValue(Math.round(Float.valueOf(logicalDevice.getSettings().getHomeHeatSetpoint().getValue())));
                        // The fields are read back from the bar rather than from the device
                        // strings, so they hold exactly what the bar shows.
                        maxSetPoint = seekBar.getSelectedMaxValue().toString();
                        minSetPoint = seekBar.getSelectedMinValue().toString();
                        // The bar is created in code and added to the seek_bar_layout container
                        // from the inflated page.
                        ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.seek_bar_layout);
                        layout.addView(seekBar);

                    } else {
                        // The Celsius bounds follow the same pattern, with 9.5 to 35.0 for
                        // cooling-only, 7.5 to 33.0 for heating-only, and 7.5 to 35.0 otherwise.
                        // The single-side narrowing of 2.0 equals minRange for Celsius.
                        if (hasCooling && !hasHeating) {
                            seekBar = new RangeSeekBar<Double>(9.5, 35.0, getActivity(), "Cooling");
                        } else if (hasHeating && !hasCooling) {
                            seekBar = new RangeSeekBar<Double>(7.5, 33.0, getActivity(), "Heating");
                        } else {
                            seekBar = new RangeSeekBar<Double>(7.5, 35.0, getActivity());
                        }
                        seekBar.setMinRange(minRange);
                        // Add listener to update values when values are changed
                        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
                            @Override
                            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue) {
                                // handle changed range values
                                if (minValue != null) {
                                    minSetPoint = minValue.toString();
                                }

                                if (maxValue != null) {
                                    maxSetPoint = maxValue.toString();
                                }

                            }
                        });
                        // Celsius bars keep the device values unrounded as Doubles, so half
                        // degrees are kept. A missing or unparseable setpoint keeps the Celsius
                        // bar, with the Home defaults of 21.0 to 26.5 (70 to 80 Fahrenheit).
                        try {
                            seekBar.setSelectedMaxValue(Double.valueOf(logicalDevice.getSettings().getHomeCoolSetpoint().getValue()));
                            seekBar.setSelectedMinValue(Double.valueOf(logicalDevice.getSettings().getHomeHeatSetpoint().getValue()));
                        } catch (Exception e) {
                            seekBar.setSelectedMaxValue(26.5);
                            seekBar.setSelectedMinValue(21.0);
                        }
                        // After the inner try, the fields are set from whichever values the bar
                        // now holds, device or default.
                        maxSetPoint = seekBar.getSelectedMaxValue().toString();
                        minSetPoint = seekBar.getSelectedMinValue().toString();
                        ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.seek_bar_layout);
                        layout.addView(seekBar);
                    }
                } catch (Exception e) {
                    // A device whose unit cannot be read, and a Fahrenheit device with missing
                    // settings or a setpoint that is missing or does not parse, fall back to a
                    // Fahrenheit integer bar. The Home defaults are 70 to 80.
                    Log.d(TAG, "EXCEPTION: Exception caught while trying to set seekBar... " + e.toString());
                    // Rebuilds a new Fahrenheit integer bar with the same capability bounds. Any
                    // bar created in the try block was never added to the layout, so only this one
                    // appears.
                    if (hasCooling && !hasHeating) {
                        seekBar = new RangeSeekBar<Integer>(48, 95, getActivity(), "Cooling");
                    } else if (hasHeating && !hasCooling) {
                        seekBar = new RangeSeekBar<Integer>(45, 92, getActivity(), "Heating");
                    } else {
                        seekBar = new RangeSeekBar<Integer>(45, 95, getActivity());
                    }
                    seekBar.setMinRange(minRange);

                    // Add listener to update values when values are changed
                    seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                        @Override
                        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                            // handle changed range values
                            if (minValue != null) {
                                minSetPoint = minValue.toString();
                            }

                            if (maxValue != null) {
                                maxSetPoint = maxValue.toString();
                            }

                        }
                    });

                    // Set defaults for the seek bar
                    seekBar.setSelectedMaxValue(80);
                    seekBar.setSelectedMinValue(70);
                    maxSetPoint = seekBar.getSelectedMaxValue().toString();
                    minSetPoint = seekBar.getSelectedMinValue().toString();
                    ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.seek_bar_layout);

                    // Add seekbar to parent
                    layout.addView(seekBar);
                }

                // Set on click listener for button
                rootView.findViewById(R.id.set_setpoints_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A one-sided device sends a pair that keeps the minRange gap. For
                        // example, a cooling-only Fahrenheit device with max "75" sends min
                        // "72.0". A heating-only Celsius device with min "21.5" sends max "23.5".
                        if (hasCooling && !hasHeating) {
                            minSetPoint = Float.valueOf(Float.parseFloat(maxSetPoint) - minRange).toString();
                        } else if (hasHeating && !hasCooling) {
                            maxSetPoint = Float.valueOf(Float.parseFloat(minSetPoint) + minRange).toString();
                        }
                        // The arguments are cool then heat, matching the networkTask_setReadyMode
                        // parameters.
                        networkTask_setReadyMode(maxSetPoint, minSetPoint, "Home");

                        // The next page is added at click time, before the save finishes. If the
                        // save fails, onPostExecute removes it again.
                        if (!((ReadyModesActivity)getActivity()).isComingFromHome) {
                            ((ReadyModesActivity) getActivity()).addPage();
                        }
                    }
                });
            } else if(((ReadyModesActivity)getActivity()).adapter.getCount() == 2) {

                // Away profile default setpoints
                setpointTitle.setText(getResources().getString(R.string.away_status));
                // Away page. It is built the same way as Home, but from the device's Away
                // setpoints.
                setpointImage.setText(Character.toString((char) 0xe6d9));
                setpointDescription.setText(getResources().getString(R.string.away_setpoint_description));
                setpointDescription.setVisibility(View.VISIBLE);
                setpointButtonText.setText(getString(R.string.set_away));
                setpointButtonImage.setText(Character.toString((char) 0xe6d9));

                RangeSeekBar seekBar1;
                try {
                    // The same unit test, bounds and listener as on the Home page.
                    if(logicalDevice.getHmi().getCurrentTemperature().getUnit().equals("F")) {
                        if (hasCooling && !hasHeating) {
                            seekBar1 = new RangeSeekBar<Integer>(48, 95, getActivity(), "Cooling");
                        } else if (hasHeating && !hasCooling) {
                            seekBar1 = new RangeSeekBar<Integer>(45, 92, getActivity(), "Heating");
                        } else {
                            seekBar1 = new RangeSeekBar<Integer>(45, 95, getActivity());
                        }
                        seekBar1.setMinRange(minRange);

                        // Add listener to update values when values are changed
                        seekBar1.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                            @Override
                            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                                // handle changed range values
                                if (minValue != null) {
                                    minSetPoint = minValue.toString();
                                }

                                if (maxValue != null) {
                                    maxSetPoint = maxValue.toString();
                                }

                            }
                        });
                        // Away values are rounded to whole degrees for the integer bar. A missing
                        // or unparseable value throws to the fallback below.
                        seekBar1.setSelectedMaxValue(Math.round(Float.valueOf(logicalDevice.getSettings().getAwayCoolSetpoint().getValue())));
                        seekBar1.setSelectedMinValue(Math.round(Float.valueOf(logicalDevice.getSettings().getAwayHeatSetpoint().getValue())));
                        maxSetPoint = seekBar1.getSelectedMaxValue().toString();
                        minSetPoint = seekBar1.getSelectedMinValue().toString();
                        ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.seek_bar_layout);

                        // Add seekbar to parent
                        layout.addView(seekBar1);
                    } else {
                        if (hasCooling && !hasHeating) {
                            seekBar1 = new RangeSeekBar<Double>(9.5, 35.0, getActivity(), "Cooling");
                        } else if (hasHeating && !hasCooling) {
                            seekBar1 = new RangeSeekBar<Double>(7.5, 33.0, getActivity(), "Heating");
                        } else {
                            seekBar1 = new RangeSeekBar<Double>(7.5, 35.0, getActivity());
                        }
                        seekBar1.setMinRange(minRange);

                        // Add listener to update values when values are changed
                        seekBar1.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
                            @Override
                            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue) {
                                // handle changed range values
                                if (minValue != null) {
                                    minSetPoint = minValue.toString();
                                }

                                if (maxValue != null) {
                                    maxSetPoint = maxValue.toString();
                                }

                            }
                        });
                        // As on the Home page, with Away defaults of 16.5 to 28.0 (62 to 82
                        // Fahrenheit).
                        try {
                            seekBar1.setSelectedMaxValue(Double.valueOf(logicalDevice.getSettings().getAwayCoolSetpoint().getValue()));
                            seekBar1.setSelectedMinValue(Double.valueOf(logicalDevice.getSettings().getAwayHeatSetpoint().getValue()));
                        } catch (Exception e) {
                            seekBar1.setSelectedMaxValue(28.0);
                            seekBar1.setSelectedMinValue(16.5);
                        }
                        maxSetPoint = seekBar1.getSelectedMaxValue().toString();
                        minSetPoint = seekBar1.getSelectedMinValue().toString();
                        ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.seek_bar_layout);

                        // Add seekbar to parent
                        layout.addView(seekBar1);
                    }
                } catch (Exception e) {
                    // The fallback Fahrenheit bar for Away, with defaults of 62 to 82.
                    Log.d(TAG, "EXCEPTION: Exception caught while trying to set seekBar... " + e.toString());
                    if (hasCooling && !hasHeating) {
                        seekBar1 = new RangeSeekBar<Integer>(48, 95, getActivity(), "Cooling");
                    } else if (hasHeating && !hasCooling) {
                        seekBar1 = new RangeSeekBar<Integer>(45, 92, getActivity(), "Heating");
                    } else {
                        seekBar1 = new RangeSeekBar<Integer>(45, 95, getActivity());
                    }
                    seekBar1.setMinRange(minRange);

                    // Add listener to update values when values are changed
                    seekBar1.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                        @Override
                        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                            // handle changed range values
                            if (minValue != null) {
                                minSetPoint = minValue.toString();
                            }

                            if (maxValue != null) {
                                maxSetPoint = maxValue.toString();
                            }

                        }
                    });
                    // The fallback Away range is 62 to 82.
                    seekBar1.setSelectedMaxValue(82);
                    seekBar1.setSelectedMinValue(62);
                    maxSetPoint = seekBar1.getSelectedMaxValue().toString();
                    minSetPoint = seekBar1.getSelectedMinValue().toString();
                    ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.seek_bar_layout);

                    // Add seekbar to parent
                    layout.addView(seekBar1);
                }

                // Set on click listener for button
                rootView.findViewById(R.id.set_setpoints_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Derives the missing side with the same minRange gap as on the Home page.
                        if (hasCooling && !hasHeating) {
                            minSetPoint = Float.valueOf(Float.parseFloat(maxSetPoint) - minRange).toString();
                        } else if (hasHeating && !hasCooling) {
                            maxSetPoint = Float.valueOf(Float.parseFloat(minSetPoint) + minRange).toString();
                        }
                        networkTask_setReadyMode(maxSetPoint, minSetPoint, "Away");

                        if (!((ReadyModesActivity)getActivity()).isComingFromHome) {
                            ((ReadyModesActivity) getActivity()).addPage();
                        }
                    }
                });
            } else if(activity.adapter.getCount() == 3) {

                // Sleep profile default setpoints
                setpointTitle.setText(getResources().getString(R.string.sleep_status));
                // Sleep page. It is the last mode, so its button adds no further page.
                setpointImage.setText(Character.toString((char) 0xe6c7));
                setpointDescription.setText(getResources().getString(R.string.sleep_setpoint_description));
                setpointDescription.setVisibility(View.VISIBLE);
                setpointButtonText.setText(getString(R.string.set_sleep));
                setpointButtonImage.setText(Character.toString((char) 0xe6c7));

                RangeSeekBar seekBar2;
                try {
                    // The unit is read through a fresh device lookup on the site, the same lookup
                    // that produced logicalDevice.
                    if(site.getLogicalDeviceById(activity.logicalDeviceId).getHmi().getCurrentTemperature().getUnit().equals("F")) {
                        if (hasCooling && !hasHeating) {
                            seekBar2 = new RangeSeekBar<Integer>(48, 95, getActivity(), "Cooling");
                        } else if (hasHeating && !hasCooling) {
                            seekBar2 = new RangeSeekBar<Integer>(45, 92, getActivity(), "Heating");
                        } else {
                            seekBar2 = new RangeSeekBar<Integer>(45, 95, getActivity());
                        }
                        seekBar2.setMinRange(minRange);
                        // Add listener to update values when values are changed
                        seekBar2.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                            @Override
                            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                                // handle changed range values
                                if (minValue != null) {
                                    minSetPoint = minValue.toString();
                                }

                                if (maxValue != null) {
                                    maxSetPoint = maxValue.toString();
                                }

                            }
                        });

                        // Set the seek bar from the device's sleep setpoints
                        seekBar2.setSelectedMaxValue(Math.round(Float.valueOf(logicalDevice.getSettings().getSleepCoolSetpoint().getValue())));
                        seekBar2.setSelectedMinValue(Math.round(Float.valueOf(logicalDevice.getSettings().getSleepHeatSetpoint().getValue())));
                        maxSetPoint = seekBar2.getSelectedMaxValue().toString();
                        minSetPoint = seekBar2.getSelectedMinValue().toString();
                        ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.seek_bar_layout);

                        // Add seekbar to parent
                        layout.addView(seekBar2);
                    } else {
                        if (hasCooling && !hasHeating) {
                            seekBar2 = new RangeSeekBar<Double>(9.5, 35.0, getActivity(), "Cooling");
                        } else if (hasHeating && !hasCooling) {
                            seekBar2 = new RangeSeekBar<Double>(7.5, 33.0, getActivity(), "Heating");
                        } else {
                            seekBar2 = new RangeSeekBar<Double>(7.5, 35.0, getActivity());
                        }
                        seekBar2.setMinRange(minRange);
                        // Add listener to update values when values are changed
                        seekBar2.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
                            @Override
                            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue) {
                                // handle changed range values
                                if (minValue != null) {
                                    minSetPoint = minValue.toString();
                                }

                                if (maxValue != null) {
                                    maxSetPoint = maxValue.toString();
                                }

                            }
                        });

                        // Set the seek bar from the device's sleep setpoints; as on the Home page,
                        // with Sleep defaults of 16.5 to 24.0 (62 to 75 Fahrenheit).
                        try {
                            seekBar2.setSelectedMaxValue(Double.valueOf(logicalDevice.getSettings().getSleepCoolSetpoint().getValue()));
                            seekBar2.setSelectedMinValue(Double.valueOf(logicalDevice.getSettings().getSleepHeatSetpoint().getValue()));
                        } catch (Exception e) {
                            seekBar2.setSelectedMaxValue(24.0);
                            seekBar2.setSelectedMinValue(16.5);
                        }
                        maxSetPoint = seekBar2.getSelectedMaxValue().toString();
                        minSetPoint = seekBar2.getSelectedMinValue().toString();
                        ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.seek_bar_layout);

                        // Add seekbar to parent
                        layout.addView(seekBar2);
                    }
                } catch (Exception e) {
                    // The fallback Fahrenheit bar for Sleep, with defaults of 62 to 75.
                    Log.d(TAG, "EXCEPTION: Exception caught while trying to set seekBar... " + e.toString());
                    if (hasCooling && !hasHeating) {
                        seekBar2 = new RangeSeekBar<Integer>(48, 95, getActivity(), "Cooling");
                    } else if (hasHeating && !hasCooling) {
                        seekBar2 = new RangeSeekBar<Integer>(45, 92, getActivity(), "Heating");
                    } else {
                        seekBar2 = new RangeSeekBar<Integer>(45, 95, getActivity());
                    }
                    seekBar2.setMinRange(minRange);
                    // Add listener to update values when values are changed
                    seekBar2.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                        @Override
                        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                            // handle changed range values
                            if (minValue != null) {
                                minSetPoint = minValue.toString();
                            }

                            if (maxValue != null) {
                                maxSetPoint = maxValue.toString();
                            }

                        }
                    });

                    // Set defaults for the seek bar
                    seekBar2.setSelectedMaxValue(75);
                    seekBar2.setSelectedMinValue(62);
                    maxSetPoint = seekBar2.getSelectedMaxValue().toString();
                    minSetPoint = seekBar2.getSelectedMinValue().toString();
                    ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.seek_bar_layout);

                    // Add seekbar to parent
                    layout.addView(seekBar2);
                }

                // Set on click listener for button
                ((LinearLayout) rootView.findViewById(R.id.set_setpoints_button)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Derives the missing side with the same minRange gap as the other pages.
                        if (hasCooling && !hasHeating) {
                            minSetPoint = Float.valueOf(Float.parseFloat(maxSetPoint) - minRange).toString();
                        } else if (hasHeating && !hasCooling) {
                            maxSetPoint = Float.valueOf(Float.parseFloat(minSetPoint) + minRange).toString();
                        }
                        networkTask_setReadyMode(maxSetPoint, minSetPoint, "Sleep");
                    }
                });
            }

            // The returned view may not contain a seek bar if the page count matched none of the
            // three modes.
            return rootView;
        }

        /**
         * Saves one mode's pair of setpoints. The button label changes to "Saving..." at once, and
         * the request runs in a background task. The task's result decides whether the flow
         * returns to the caller, finishes, or steps back a page. It must be called while the
         * fragment's view exists, because getView is used here.
         */
        private void networkTask_setReadyMode(final String coolSetpoint, final String heatSetpoint, final String profile) {

            ((TextView)getView().findViewById(R.id.setpoint_button_text)).setText("Saving...");

            // Anonymous NetworkTask: onPreExecute shows progress, doInBackground uploads the
            // settings, and onPostExecute reacts to the returned error string.
            NetworkTask networkTask = new NetworkTask(getActivity()) {

                ProgressDialog progressDialog = null;

                @Override
                protected void onPreExecute() {
                    // The spinner stays visible after a successful save. Only the error path hides
                    // it.
                    spinner.setVisibility(View.VISIBLE);
                    Tracker t;

                    // Send Event to Google Analytics
                    if (profile.equals("Sleep")) {
                        t = ((TrackApplication) getActivity().getApplication()).getTracker(
                                TrackApplication.TrackerName.APP_TRACKER);
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Ready Modes")
                                .setAction("Configure")
                                .setLabel("Wiser Air")
                                .build());
                    }
                }

                @Override
                protected String doInBackground(Object... params) {
                    // Returns null on success and a message otherwise. onPostExecute relies on
                    // that contract.
                    String errorMessage = null;
                    Comms comms = Comms.getObjInstance();
                    String loadResult;
                    LogicalDevice ld;
                    LogicalDevice.Settings settings;
                    JSONObject jsonObj;

                    try {
                        // The device is looked up again from the Account, using the activity's
                        // ids.
                        ld = Account.getInstance().getSiteById(((ReadyModesActivity)getActivity()).siteId).getLogicalDeviceById(((ReadyModesActivity)getActivity()).logicalDeviceId);
                        // A round trip through Gson JSON gives a separate Settings object.
                        settings = new Gson().fromJson(new Gson().toJson(ld.getSettings()), LogicalDevice.Settings.class);

                        // Set values to be updated centrally and updates the object
                        if (profile.equals("Home")) {
                            // Each setpoint is replaced by a new Attribute that has the new value
                            // but keeps the old timestamp, unit and writable flag. The settings
                            // object is a copy of the one held in the account, so the account
                            // changes only when the request succeeds.
                            settings.setHomeCoolSetpoint(new Attribute(coolSetpoint, settings.getHomeCoolSetpoint().getTimestamp(), settings.getHomeCoolSetpoint().getUnit(), settings.getHomeCoolSetpoint().isWritable()));
                            settings.setHomeHeatSetpoint(new Attribute(heatSetpoint, settings.getHomeHeatSetpoint().getTimestamp(), settings.getHomeHeatSetpoint().getUnit(), settings.getHomeHeatSetpoint().isWritable()));
                        } else if (profile.equals("Away")) {
                            settings.setAwayCoolSetpoint(new Attribute(coolSetpoint, settings.getAwayCoolSetpoint().getTimestamp(), settings.getAwayCoolSetpoint().getUnit(), settings.getAwayCoolSetpoint().isWritable()));
                            settings.setAwayHeatSetpoint(new Attribute(heatSetpoint, settings.getAwayHeatSetpoint().getTimestamp(), settings.getAwayHeatSetpoint().getUnit(), settings.getAwayHeatSetpoint().isWritable()));
                        } else if (profile.equals("Sleep")){
                            settings.setSleepCoolSetpoint(new Attribute(coolSetpoint, settings.getSleepCoolSetpoint().getTimestamp(), settings.getSleepCoolSetpoint().getUnit(), settings.getSleepCoolSetpoint().isWritable()));
                            settings.setSleepHeatSetpoint(new Attribute(heatSetpoint, settings.getSleepHeatSetpoint().getTimestamp(), settings.getSleepHeatSetpoint().getUnit(), settings.getSleepHeatSetpoint().isWritable()));
                        }

                        // The server's reply is parsed as JSON. A reply with an
                        // "error_description" key counts as a failure.
                        loadResult = comms.putDeviceDefaultSetpoints(settings, ld.getId()).getResponse();
                        jsonObj = new JSONObject(loadResult);

                        if (jsonObj.has("error_description")) {
                            errorMessage = "Settings for device " + ((ReadyModesActivity) getActivity()).logicalDeviceId +
                                    " could not be loaded. Please try again.";
                        } else {
                            Gson gson = new Gson();
                            // On success, the server's returned settings replace the device's
                            // settings, and the device is stored back into its site.
                            ld.setSettings(gson.fromJson(jsonObj.toString(), LogicalDevice.Settings.class));
                            Account.getInstance().getSiteById(((ReadyModesActivity)getActivity()).siteId).setLogicalDeviceById(ld.getId(), ld);
                        }

                        return errorMessage;
                    } catch (Exception e) {
                        errorMessage = e.toString();
                        return errorMessage;
                    }
                }

                @Override
                protected void onProgressUpdate(String... progress) {

                }

                @Override
                protected void onPostExecute(String errorMessage) {
                    // The fragment may already be detached when the request ends. In that case the
                    // result is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    if (errorMessage == null) {
                        // In the coming-from-home flow, the cool setpoint is returned to the
                        // caller, and then SetSettings writes both values into the Account's
                        // stored settings. Both run in one try, so a failure in either is only
                        // logged.
                        if(((ReadyModesActivity)getActivity()).isComingFromHome) {
                            try {
                                ((ReadyModesActivity) getActivity()).removeAndClosePage(coolSetpoint);
                                new SetSettings(profile, coolSetpoint, heatSetpoint).invoke();
                            } catch (Exception e) {
                                Log.d(TAG, "EXCEPTION: Unable to finish activity... " + e.toString());
                            }
                        } else {
                            // Finish activity if successfully saved, if setting from Settings Menu
                            if (profile.equals("Sleep")) {
                                try {
                                    ((ReadyModesActivity) getActivity()).finish();
                                } catch (Exception e) {
                                    Log.d(TAG, "EXCEPTION: Unable to finish activity... " + e.toString());
                                }
                            }
                        }
                    } else {
                        // Shows a short toast naming the profile and hides the spinner.
                        Toast.makeText(getActivity(), getString(R.string.setpoints_error_part_1) + profile + "." ,Toast.LENGTH_SHORT).show();
                        spinner.setVisibility(View.INVISIBLE);
                        Log.d(TAG, "EXCEPTION: Exception thrown in load Device... " + errorMessage);
                        // Go to previous page if there is an error
                        if(((ReadyModesActivity)getActivity()).adapter.getCount() > 1 && !profile.equals("Sleep") && !((ReadyModesActivity)getActivity()).isComingFromHome)
                            ((ReadyModesActivity)getActivity()).removePage();
                    }
                }
            };
            // The fragment is passed as the task argument.
            networkTask.execute(this);
        }

        /**
         * Writes a new pair of setpoints for one profile straight into the settings object held by
         * the Account's device, with no copy. Each new attribute keeps the old timestamp, unit and
         * writable flag.
         */
        private class SetSettings {
            private String profile;
            private String coolSetpoint;
            private String heatSetpoint;
            private LogicalDevice ld;
            private LogicalDevice.Settings settings;

            public SetSettings(String profile, String coolSetpoint, String heatSetpoint) {
                this.profile = profile;
                this.coolSetpoint = coolSetpoint;
                this.heatSetpoint = heatSetpoint;
            }

            /**
             * Null until invoke has run. After that it is the device found in the Account.
             */
            public LogicalDevice getLd() {
                return ld;
            }

            /**
             * Null until invoke has run. After that it is the same settings object that invoke
             * changed.
             */
            public LogicalDevice.Settings getSettings() {
                return settings;
            }

            /**
             * Looks up the device from the activity's ids, replaces the two attributes for the
             * profile, and returns this so the getters can be chained. An unknown profile changes
             * nothing.
             */
            public SetSettings invoke() {
                ld = Account.getInstance().getSiteById(((ReadyModesActivity)getActivity()).siteId).getLogicalDeviceById(((ReadyModesActivity)getActivity()).logicalDeviceId);
                settings = ld.getSettings();

                // Set values to be updated centrally and updates the object
                if (profile.equals("Home")) {
                    settings.setHomeCoolSetpoint(new Attribute(coolSetpoint, settings.getHomeCoolSetpoint().getTimestamp(), settings.getHomeCoolSetpoint().getUnit(), settings.getHomeCoolSetpoint().isWritable()));
                    settings.setHomeHeatSetpoint(new Attribute(heatSetpoint, settings.getHomeHeatSetpoint().getTimestamp(), settings.getHomeHeatSetpoint().getUnit(), settings.getHomeHeatSetpoint().isWritable()));
                } else if (profile.equals("Away")) {
                    settings.setAwayCoolSetpoint(new Attribute(coolSetpoint, settings.getAwayCoolSetpoint().getTimestamp(), settings.getAwayCoolSetpoint().getUnit(), settings.getAwayCoolSetpoint().isWritable()));
                    settings.setAwayHeatSetpoint(new Attribute(heatSetpoint, settings.getAwayHeatSetpoint().getTimestamp(), settings.getAwayHeatSetpoint().getUnit(), settings.getAwayHeatSetpoint().isWritable()));
                } else if (profile.equals("Sleep")) {
                    settings.setSleepCoolSetpoint(new Attribute(coolSetpoint, settings.getSleepCoolSetpoint().getTimestamp(), settings.getSleepCoolSetpoint().getUnit(), settings.getSleepCoolSetpoint().isWritable()));
                    settings.setSleepHeatSetpoint(new Attribute(heatSetpoint, settings.getSleepHeatSetpoint().getTimestamp(), settings.getSleepHeatSetpoint().getUnit(), settings.getSleepHeatSetpoint().isWritable()));
                }
                return this;
            }
        }

        /**
         * Sends the account to the server with putAccount, whose request is built inside Comms and
         * not passed here. It is called right after the account's temperature unit has been set
         * locally. On success, the unit is taken from the reply's "TemperatureUnit" field.
         */
        private void networkTask_setAccountTempUnit() {
            NetworkTask networkTask = new NetworkTask(getActivity()) {

                @Override
                protected String doInBackground(Object... params) {
                    String errorMessage = null;
                    Comms comms = Comms.getObjInstance();
                    String loadResult;
                    JSONObject jsonObj;

                    try {
                        // An "error_description" key or any exception produces the
                        // processing_error message instead.
                        loadResult = comms.putAccount().getResponse();
                        jsonObj = new JSONObject(loadResult);

                        if (jsonObj.has("error_description")) {
                            errorMessage = getString(R.string.processing_error);
                        } else {
                            // optString does not throw when the key is missing, so a successful
                            // reply always sets some unit value.
                            Account.getInstance().setTemperatureUnit(jsonObj.optString("TemperatureUnit"));
                        }
                    } catch (Exception e) {
                        errorMessage = getString(R.string.processing_error);
                    }

                    return errorMessage;
                }

                @Override
                protected void onProgressUpdate(String... progress) {

                }

                @Override
                protected void onPostExecute(String errorMessage) {
                    // Only failures are shown, as a long toast. A success updates the account
                    // without any message.
                    if (errorMessage != null) {
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            };
            // The fragment is passed as the task argument.
            networkTask.execute(this);
        }
    }
}
