/*
 * Runs a two-step settings flow for one thermostat device. On the first page the user picks
 * heating and cooling comfort limits on a range slider; on the second a single slider picks a
 * lifestyle offset, and then the settings are sent to the server. The activity reads a site id,
 * device id and a setup flag from its intent. Both pages look the device up again through the
 * shared Account singleton and write their choices straight into that device's settings object. A
 * pager adapter whose count the activity grows and shrinks decides which pages exist, so the first
 * page's button adds the second and back removes it. The upload runs on a NetworkTask, shows a
 * spinning icon, replaces the device settings with the server's reply and closes the activity on
 * success.
 */
package com.fenvozo.wiserair_android.main.settings;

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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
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

import java.util.Date;

import org.json.JSONObject;

/**
 * Hosts the pager and the network calls. The nested fragments reach back into it through casts of
 * getActivity, so they can only be shown inside this activity.
 */
public class EcoIQLifestyleActivity extends FragmentActivity
{
    /**
     * Log tag shared by the activity and its static nested fragments, which declare no tag of
     * their own.
     */
    private static final String TAG = "EcoIQLifestyleActivity";

    private static final int COMFORT_ZONE_INDEX = 0;
    private static final int LIFESTYLE_INDEX = 1;
    /**
     * Passed to setResult in both onStop and onDestroy; it is used as a result code.
     */
    private final int REQUEST_EXIT = 3817;

    /**
     * The adapter's public size field is changed directly by addPage and removePage rather than
     * through the adapter's own methods.
     */
    public EcoIQLifestyleAdapter ecoIQLifestyleAdapter;
    private NonSwipePager ecoIQLifestylePager;
    /**
     * Ids read from the intent. The fragments and the upload task each look the device up again
     * from Account with these, so they must stay set while the activity lives.
     */
    public String logicalDeviceId;
    public String siteId;
    /**
     * Resolved once in onCreate and left null when the account, site or device is missing; the
     * fragments do their own lookups rather than reading this field.
     */
    public LogicalDevice logicalDevice;
    /**
     * Spinner icon registered by the lifestyle page through setRefresh; shown while the Eco IQ
     * upload runs and hidden again by killRefreshAnimation.
     */
    public ImageView refresh = null;
    /**
     * Set from the "setup" intent extra. It decides whether back can leave the first page, which
     * analytics label and putEcoIQConfig flag the upload uses, and whether the first page syncs
     * the account temperature unit.
     */
    public boolean initialSetup = false;

    /**
     * Each nested lookup is checked for null, so a missing account, site or device leaves
     * logicalDevice null instead of throwing. The adapter starts with one page, so only the limits
     * page exists until addPage runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        logicalDevice = null;
        if (extras != null)
        {
            logicalDeviceId = extras.getString("logicalDeviceId");
            siteId = extras.getString("siteId");
            if (logicalDeviceId != null && siteId != null)
            {
                if (Account.getInstance() != null)
                {
                    if (Account.getInstance().getSiteById(siteId) != null)
                    {
                        if(Account.getInstance().getSiteById(siteId).getLogicalDeviceById(logicalDeviceId) != null)
                        {
                            logicalDevice = Account.getInstance().getSiteById(siteId).getLogicalDeviceById(logicalDeviceId);
                        }
                    }
                }
            }

            // Bundle.getBoolean returns false for an absent key, so initialSetup stays false
            // unless the caller sets the extra.
            if (extras.getBoolean("setup"))
            {
                initialSetup = true;
            }
        }

        // The portrait_only resource lets a configuration lock the screen to portrait; otherwise
        // the requested orientation is left alone.
        if(this.getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.eco_iq_lifestyle_activity);
        ecoIQLifestylePager = (NonSwipePager)findViewById(R.id.eco_iq_lifestyle_pager);
        ecoIQLifestyleAdapter = new EcoIQLifestyleAdapter(this.getSupportFragmentManager());
        ecoIQLifestylePager.setAdapter(ecoIQLifestyleAdapter);
    }

    /**
     * Paired with deactivateApp in onPause, so the app-events logger's activate and deactivate
     * calls follow this screen coming to and leaving the front.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onStop() //Called when exiting the view container
    {
        this.setResult(REQUEST_EXIT);
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        this.setResult(REQUEST_EXIT);
        super.onDestroy();
    }

    public EcoIQLifestyleAdapter getAdapter()
    {
        return ecoIQLifestyleAdapter;
    }

    //Method called on input from Fragments to add fragments to the ViewPager
    public int addPage()
    {
        // getItem only has pages for positions 0 and 1, so the count never grows past 2.
        if (ecoIQLifestyleAdapter.getCount() >= 2)
        {
            // Already at the cap: nothing changes and the index of the last page, 1, is returned
            // as if a page had been added.
            return ecoIQLifestyleAdapter.getCount()-1;
        }
        // Example: from one page, size becomes 2, the pager moves from item 0 to 1 and the method
        // returns 1.
        ecoIQLifestyleAdapter.size++;
        ecoIQLifestyleAdapter.notifyDataSetChanged(); //Update the pages
        ecoIQLifestylePager.setCurrentItem(ecoIQLifestylePager.getCurrentItem() + 1); //Go to the new page
        ecoIQLifestyleAdapter.notifyDataSetChanged(); //Refresh the pages again after the ViewPager goes to new page
        return ecoIQLifestyleAdapter.getCount()-1; //Returns the number of the new page
    }

    //Method to remove the last page from the ViewPager
    public void removePage()
    {
        // With a single page nothing happens, so the limits page can never be removed;
        // onBackPressed relies on this.
        if(ecoIQLifestyleAdapter.getCount() > 1)
        {
            // If the page being removed is on screen, the pager first moves to the page before it,
            // so the current item stays inside the smaller count. With two pages and page 1
            // showing, it moves to 0 and size drops to 1.
            if (ecoIQLifestyleAdapter.getCount()-1 == ecoIQLifestylePager.getCurrentItem())
            {
                if (ecoIQLifestyleAdapter.getCount()-1 == ecoIQLifestyleAdapter.getCount()-1)
                {
                    ecoIQLifestylePager.setCurrentItem(ecoIQLifestyleAdapter.getCount()-2);
                }
                else if (ecoIQLifestyleAdapter.getCount()-1 == 0)
                {
                    ecoIQLifestylePager.setCurrentItem(1);
                }
            }
            // Because getItemPosition returns POSITION_NONE, this notify makes the pager set its
            // pages up again for the new count.
            ecoIQLifestyleAdapter.size--;
            ecoIQLifestyleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Back first steps from the lifestyle page to the limits page. On the limits page it closes
     * the activity only during initial setup; otherwise the press is ignored.
     */
    @Override
    public void onBackPressed() {
        if (ecoIQLifestyleAdapter.getCount() > 1) {
            this.removePage();
        }else if (initialSetup) {
            super.onBackPressed();
        }
    }

    /**
     * Counts pages by the plain size field, which starts at 1 and is kept between 1 and 2 by
     * addPage and removePage.
     */
    public class EcoIQLifestyleAdapter extends FragmentPagerAdapter
    {
        public int size = 1;

        public EcoIQLifestyleAdapter(FragmentManager mgr)
        {
            super(mgr);
        }

        @Override
        public int getItemPosition(Object object) //Necessary for notifyChangedDataSet to work
        {
            // POSITION_NONE tells the pager that no current page keeps its place, so every
            // notifyDataSetChanged treats all pages as changed.
            return POSITION_NONE;
        }

        @Override
        public int getCount()
        {
            return size;
        }

        /**
         * Position 0 is the limits page and 1 the lifestyle page. Any other position yields null,
         * which size never reaches.
         */
        @Override
        public Fragment getItem(int position)
        {
            return (position == 0 ? EcoIQLimitsFragment.newInstance() :
                    (position == 1 ? LifestyleFragment.newInstance() : null));
        }
    }

    /**
     * Second page: one slider picks an offset that is stored in the device's Eco IQ limit offset
     * setting and then uploaded.
     */
    public static class LifestyleFragment extends Fragment
    {
        /**
         * Holds slider progress as text, not the stored offset. The button converts it with
         * (progress + 300) / 100, so the starting "250" maps to 5.5 if nothing replaces it.
         */
        String offsetLimit = "250";
        /**
         * Holds the stored offset converted to slider progress while the view is built; the click
         * handler declares its own local of the same name.
         */
        Double offset = 0.0;
        LogicalDevice logicalDevice = null;

        public static LifestyleFragment newInstance()
        {
            LifestyleFragment lifestyleFragment = new LifestyleFragment();
            return lifestyleFragment;
        }

        /**
         * Builds the page from the device found through the activity's ids, loads the stored
         * offset onto the slider, and wires the slider and the set button.
         */
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState)
        {
            // Cast to the host activity only to read its ids; the site and device come from the
            // Account singleton.
            EcoIQLifestyleActivity activity = ((EcoIQLifestyleActivity) this.getActivity());
            Account accountModel = Account.getInstance();
            Site site = accountModel.getSiteById(activity.siteId);
            logicalDevice = site.getLogicalDeviceById(activity.logicalDeviceId);
            final View rootView = inflater.inflate(R.layout.eco_iq_lifestyle, container, false);
            ImageView buttonSpinner = (ImageView)rootView.findViewById(R.id.button_spinner);
            ((EcoIQLifestyleActivity)this.getActivity()).setRefresh(buttonSpinner);

            // Fonts are loaded from the assets folder each time the view is created.
            Typeface boldFont = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Lato-Bold.ttf");
            Typeface regFont = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Lato-Regular.ttf");
            Typeface schneiderFont = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/schneider-ico.ttf");

            //Grab page Objects
            TextView lifestyleTitle = (TextView)rootView.findViewById(R.id.lifestyle_title);
            TextView lifestyleDescription = (TextView)rootView.findViewById(R.id.lifestyle_description);
            TextView lifestyleComfortIcon = (TextView)rootView.findViewById(R.id.lifestyle_comfort_icon);
            TextView lifestyleSavingsIcon = (TextView)rootView.findViewById(R.id.lifestyle_savings_icon);
            TextView lifestyleRangeDescription = (TextView)rootView.findViewById(R.id.lifestyle_range_description);
            TextView lifestyleButtonText = (TextView)rootView.findViewById(R.id.lifestyle_button_text);
            SeekBar lifestyleSlider = (SeekBar)rootView.findViewById(R.id.lifestyle_slider);
            LinearLayout setLifestyleButton = (LinearLayout)rootView.findViewById(R.id.set_lifestyle_button);

            //Assign fonts
            lifestyleTitle.setTypeface(boldFont);
            lifestyleDescription.setTypeface(regFont);
            lifestyleComfortIcon.setTypeface(schneiderFont);
            lifestyleSavingsIcon.setTypeface(schneiderFont);
            lifestyleRangeDescription.setTypeface(regFont);
            lifestyleButtonText.setTypeface(boldFont);

            // Only a stored offset above 0 moves the slider; a missing or zero value leaves the
            // layout's initial progress and offsetLimit at "250".
            if (logicalDevice != null && logicalDevice.getSettings() != null) {
                if (logicalDevice.getSettings().getEcoIQLimitOffset() != null &&
                           (logicalDevice.getSettings().getEcoIQLimitOffset().getValue() != null)) {
                    if (Double.parseDouble(logicalDevice.getSettings().getEcoIQLimitOffset().getValue()) > 0.0) {
                        offset = Double.parseDouble(logicalDevice.getSettings().getEcoIQLimitOffset().getValue());
                        // Stored value to progress is value * 100 - 300. For example, 5.5 becomes
                        // 550 - 300 = 250, the inverse of the button's conversion.
                        offset = offset * 100;
                        offset = offset - 300;
                        lifestyleSlider.setProgress(offset.intValue());
                        // offsetLimit holds slider progress, as the listener writes it
                        offsetLimit = Integer.toString(lifestyleSlider.getProgress());
                    }
                }
            }
            // A primary colour of 0 keeps the layout's title background. Any exception while
            // reading or applying the colour falls back to the SENowGreen resource.
            try {
                if (site.getPrimaryColor() != 0){
                    lifestyleTitle.setBackgroundColor(site.getPrimaryColor());
                }
            }catch(Exception e){
                lifestyleTitle.setBackgroundColor(getResources().getColor(R.color.SENowGreen));
                Log.d(TAG, "EXCEPTION: Unable to apply theme to default Comfort Zone page... "+ e.toString());
            }
            //Set the icons
            lifestyleComfortIcon.setText(Character.valueOf('\uE62A').toString());
            lifestyleSavingsIcon.setText(Character.valueOf('\uE902').toString());


            /**
             * Listeners
             */
            lifestyleSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    offsetLimit = Integer.toString(progress);
                    // Only in the 0 to 60 band is the text colour set back to black, and only when
                    // it is not SEDarkGray; above 60 a red set by the error branch stays.
                    if (progress >= 0 && progress <= 60) {
                        if (lifestyleRangeDescription.getCurrentTextColor() != getResources().getColor(R.color.SEDarkGray)) {
                            lifestyleRangeDescription.setTextColor(getResources().getColor(R.color.SEBlack));
                        }
                    }
                    // Bands are 0-99, 100-199, 200-300, 301-400 and 401-500, mapped from range_5
                    // down to range_1, so progress 250 shows range_3. Any other value, such as
                    // above 500, shows the error text in red.
                    if(progress >= 0 && progress < 100){
                        lifestyleRangeDescription.setText(R.string.lifestyle_range_5);
                    } else if (progress >= 100 && progress < 200) {
                        lifestyleRangeDescription.setText(R.string.lifestyle_range_4);
                    } else if (progress >= 200 && progress <= 300) {
                        lifestyleRangeDescription.setText(R.string.lifestyle_range_3);
                    } else if (progress > 300 && progress <= 400) {
                        lifestyleRangeDescription.setText(R.string.lifestyle_range_2);
                    } else if (progress > 400 && progress <= 500) {
                        lifestyleRangeDescription.setText(R.string.lifestyle_range_1);
                    } else {
                        lifestyleRangeDescription.setText(R.string.error);
                        lifestyleRangeDescription.setTextColor(getResources().getColor(R.color.red));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            //Store the chosen offset limit and send the Eco IQ config
            setLifestyleButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // Converts progress back to the stored unit: progress 250 gives (250 + 300) /
                    // 100 = 5.5, stored as the string "5.5".
                    Double offset = Double.parseDouble(offsetLimit);
                    offset = (offset + 300.0) / 100;

                    // The settings are changed in place on the shared device object, which the
                    // upload task reads back from Account. With no device or settings nothing is
                    // stored, but the upload still runs.
                    if (logicalDevice != null && logicalDevice.getSettings() != null) {
                        // When the device has no offset attribute yet, one is built from "0" and
                        // the current date text before the new value is written into it.
                        if (logicalDevice.getSettings().getEcoIQLimitOffset() == null) {
                            logicalDevice.getSettings().setEcoIQLimitOffset(new Attribute(
                                    "0", new Date().toString(), null, false
                            ));
                        }
                        logicalDevice.getSettings().getEcoIQLimitOffset().setValue(offset.toString());
                    }

                    ((EcoIQLifestyleActivity) getActivity()).networkTask_setEcoIQConfig();
                }
            });

            return rootView;
        }
    }

    /**
     * First page: a two-thumb range slider picks the heating and cooling comfort limits. Its
     * button stores them on the device and opens the lifestyle page.
     */
    public static class EcoIQLimitsFragment extends Fragment
    {
        private ImageView refresh;
        /**
         * Kept as text by the slider listeners. For single-mode devices the button overwrites one
         * of them before storing both.
         */
        public String maxSetPoint;
        public String minSetPoint;

        public static EcoIQLimitsFragment newInstance()
        {
            EcoIQLimitsFragment fragment = new EcoIQLimitsFragment();
            return fragment;
        }

        /**
         * Any failure, including a null attribute or a non-numeric value, gives 0.0, which the
         * callers treat as no usable value.
         */
        private static double parseSetpoint(Attribute attribute)
        {
            try {
                return Double.parseDouble(attribute.getValue());
            } catch (Exception e) {
                return 0.0;
            }
        }

        /**
         * Reads the device's heating and cooling capability, picks the unit and slider range,
         * seeds the slider from stored values and wires the button. Layout visibility and the
         * slider's mode follow the capability pair.
         */
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState)
        {
            EcoIQLifestyleActivity activity = ((EcoIQLifestyleActivity) this.getActivity());
            Account accountModel = Account.getInstance();
            Site site = accountModel.getSiteById(activity.siteId);
            final LogicalDevice logicalDevice = site.getLogicalDeviceById(activity.logicalDeviceId);
            final boolean hasCooling;
            final boolean hasHeating;

            // A capability counts only when its value is exactly the string "true". No device or
            // settings means neither capability, which the layout then shows like a device with
            // both.
            if (logicalDevice != null && logicalDevice.getSettings() != null) {
                LogicalDevice.Settings settings = logicalDevice.getSettings();
                if (settings.getHeatingCapable() != null && settings.getHeatingCapable().getValue() != null
                            && settings.getHeatingCapable().getValue().equals("true")) {
                    hasHeating = true;
                } else {
                    hasHeating = false;
                }
                if (settings.getCoolingCapable() != null && settings.getCoolingCapable().getValue() != null
                            && settings.getCoolingCapable().getValue().equals("true")) {
                    hasCooling = true;
                } else {
                    hasCooling = false;
                }
            } else {
                hasHeating = false;
                hasCooling = false;
            }

            // Minimum gap between the two thumbs: 3 degrees, or 2 when the current temperature
            // unit is anything but "F". If the unit can't be read, the gap stays 3.
            float minRange = 3;
            try {
                if (!logicalDevice.getHmi().getCurrentTemperature().getUnit().equals("F")) {
                    minRange = 2f;
                }
            } catch (Exception e) {
                Log.d(TAG, "EXCEPTION: Problem trying to set the min Range for the sliders... " + e.toString());
            }
            // Copied into a final local so the click handler can use it to derive the hidden
            // limit.
            final float finalMinRange = minRange;

            final View rootView = inflater.inflate(R.layout.default_setpoints, container, false);

            //Style guide typefaces
            Typeface latoBold = Typeface.createFromAsset(this.getActivity().getAssets(),
                    "fonts/Lato-Bold.ttf");
            Typeface latoReg = Typeface.createFromAsset(this.getActivity().getAssets(),
                    "fonts/Lato-Regular.ttf");
            Typeface schneiderIco = Typeface.createFromAsset(this.getActivity().getAssets(),
                    "fonts/schneider-ico.ttf");

            // Turns the dp margins below into pixels; at density 2.0 the 16 dp top margin becomes
            // 32 px.
            float density = rootView.getResources().getDisplayMetrics().density;

            //Layout objects
            TextView ecoIQLimitsTitle = (TextView) rootView.findViewById(R.id.setpoint_title);
            TextView ecoIQLimitsImage = (TextView) rootView.findViewById(R.id.setpoint_image);
            LinearLayout ecoIQLimitsDescription = (LinearLayout) rootView.findViewById(R.id.eco_iq_limits_description);
            TextView ecoIQLimitsButtonText = (TextView) rootView.findViewById(R.id.setpoint_button_text);
            TextView ecoIQLimitsButtonImage = (TextView) rootView.findViewById(R.id.setpoint_button_image);
            TextView heatBoostIcon = (TextView) rootView.findViewById(R.id.heat_boost_icon);
            TextView heatingLimitText = (TextView) rootView.findViewById(R.id.heating_limit);
            TextView imagineItsAHotDayText = (TextView) rootView.findViewById(R.id.imagine_hot_day);
            TextView coolBoostIcon = (TextView) rootView.findViewById(R.id.cool_boost_icon);
            TextView coolingLimitText = (TextView) rootView.findViewById(R.id.cooling_limit);
            TextView imagineItsACoolDayText = (TextView) rootView.findViewById(R.id.imagine_cool_day);
            LinearLayout profileDescription = (LinearLayout) rootView.findViewById(R.id.profile_description);
            LinearLayout nextStepLayout = (LinearLayout) rootView.findViewById(R.id.next_step_layout);
            LinearLayout coolingDescription = (LinearLayout) rootView.findViewById(R.id.eco_iq_limits_cooling_description);
            LinearLayout heatingDescription = (LinearLayout) rootView.findViewById(R.id.eco_iq_limits_heating_description);

            //Assign objects to style guide typefaces
            ecoIQLimitsTitle.setTypeface(latoBold);
            ecoIQLimitsImage.setTypeface(schneiderIco);
            heatBoostIcon.setTypeface(schneiderIco);
            heatingLimitText.setTypeface(latoBold);
            imagineItsAHotDayText.setTypeface(latoReg);
            coolBoostIcon.setTypeface(schneiderIco);
            coolingLimitText.setTypeface(latoBold);
            imagineItsACoolDayText.setTypeface(latoReg);
            ecoIQLimitsButtonText.setTypeface(latoBold);
            ecoIQLimitsButtonImage.setTypeface(schneiderIco);

            // This fragment keeps its spinner in its own field and does not pass it to the
            // activity's setRefresh.
            refresh = (ImageView)rootView.findViewById(R.id.button_spinner);
            try {
                if (site.getPrimaryColor() != 0) {
                    rootView.findViewById(R.id.setpoint_top_bar).setBackgroundColor(site.getPrimaryColor());
                }
            }catch(Exception e){
                rootView.findViewById(R.id.setpoint_top_bar).setBackgroundColor(getResources().getColor(R.color.SENowGreen));
                Log.d(TAG, "EXCEPTION: Unable to apply theme to default Comfort Zone page... "+e.toString());
            }


            //Update the account temperature unit if it differs from the device's unit during initial setup
            try {
                // Only during initial setup, and only when the account unit differs from the
                // device's current temperature unit, the account copy is changed at once and then
                // pushed to the server. A null anywhere in the chain is only logged.
                if (!accountModel.getTemperatureUnit().equals(logicalDevice.getHmi().getCurrentTemperature().getUnit()) &&
                            activity.initialSetup) {
                    accountModel.setTemperatureUnit(logicalDevice.getHmi().getCurrentTemperature().getUnit());
                    ((EcoIQLifestyleActivity)this.getActivity()).networkTask_setAccountTempUnit();
                }
            }catch(NullPointerException e){
                Log.d(TAG, "EXCEPTION: Unable to set Account Temp Unit... " + e.toString());
            }

            //Adjust layout heights dynamically
            LinearLayout.LayoutParams profileDescriptionParams = (LinearLayout.LayoutParams)profileDescription.getLayoutParams();
            profileDescriptionParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            profileDescriptionParams.topMargin = (int) (16 * density);
            profileDescription.setLayoutParams(profileDescriptionParams);

            LinearLayout.LayoutParams nextStepLayoutParams = (LinearLayout.LayoutParams)nextStepLayout.getLayoutParams();
            nextStepLayoutParams.bottomMargin = (int) (24 * density);
            nextStepLayout.setLayoutParams(nextStepLayoutParams);

            // Cooling-only shows just the cooling text and icon, and heating-only just the heating
            // ones. Every other case, including neither flag, shows both.
            if (hasCooling && !hasHeating) {
                coolingDescription.setVisibility(View.VISIBLE);
                heatingDescription.setVisibility(View.GONE);
                coolBoostIcon.setVisibility(View.VISIBLE);
                coolBoostIcon.setText(Character.valueOf('\uE6D4').toString());
                coolingLimitText.setVisibility(View.VISIBLE);
                imagineItsACoolDayText.setVisibility(View.VISIBLE);
            } else if (hasHeating && !hasCooling) {
                coolingDescription.setVisibility(View.GONE);
                heatingDescription.setVisibility(View.VISIBLE);
                heatBoostIcon.setVisibility(View.VISIBLE);
                heatBoostIcon.setText(Character.valueOf('\uE6D3').toString());
                heatingLimitText.setVisibility(View.VISIBLE);
                imagineItsAHotDayText.setVisibility(View.VISIBLE);
            } else {
                coolingDescription.setVisibility(View.VISIBLE);
                heatingDescription.setVisibility(View.VISIBLE);

                coolBoostIcon.setVisibility(View.VISIBLE);
                coolBoostIcon.setText(Character.valueOf('\uE6D4').toString());
                coolingLimitText.setVisibility(View.VISIBLE);
                imagineItsACoolDayText.setVisibility(View.VISIBLE);

                heatBoostIcon.setVisibility(View.VISIBLE);
                heatBoostIcon.setText(Character.valueOf('\uE6D3').toString());
                heatingLimitText.setVisibility(View.VISIBLE);
                imagineItsAHotDayText.setVisibility(View.VISIBLE);
            }


            ecoIQLimitsTitle.setText(getResources().getString(R.string.eco_iq_limits));
            ecoIQLimitsImage.setVisibility(View.GONE);
            ecoIQLimitsDescription.setVisibility(View.VISIBLE);
            ecoIQLimitsButtonText.setText(getString(R.string.set_eco_iq_limits));
            ecoIQLimitsButtonImage.setVisibility(View.GONE);

            try {
                String maxLimit;
                String minLimit;
                // Source of the initial limits, in order: the Eco IQ comfort temperatures if both
                // are positive, then the home setpoints if both are positive, then defaults of
                // 70/73 F or 20/23 C. A null attribute, a missing value or a non-numeric value
                // counts as 0.
                if (parseSetpoint(logicalDevice.getSettings().getEcoIQHeatingComfortTemperature()) > 0.0 &&
                    parseSetpoint(logicalDevice.getSettings().getEcoIQCoolingComfortTemperature()) > 0.0) {
                    maxLimit = logicalDevice.getSettings().getEcoIQCoolingComfortTemperature().getValue();
                    minLimit = logicalDevice.getSettings().getEcoIQHeatingComfortTemperature().getValue();
                } else if (parseSetpoint(logicalDevice.getSettings().getHomeCoolSetpoint()) > 0.0 &&
                                   parseSetpoint(logicalDevice.getSettings().getHomeHeatSetpoint()) > 0.0) {
                    maxLimit = logicalDevice.getSettings().getHomeCoolSetpoint().getValue();
                    minLimit = logicalDevice.getSettings().getHomeHeatSetpoint().getValue();
                } else {
                    if (logicalDevice.getHmi().getCurrentTemperature().getUnit().equals("F")) {
                        maxLimit = "73.0";
                        minLimit = "70.0";
                    } else {
                        maxLimit = "23.0";
                        minLimit = "20.0";
                    }
                }
                // Fahrenheit uses whole degrees from 45 to 95; any other unit uses Double values
                // from 7.0 to 35.0. A single-mode device also passes "Cooling" or "Heating" to the
                // slider's constructor.
                if (logicalDevice.getHmi().getCurrentTemperature().getUnit().equals("F")) {
                    RangeSeekBar<Integer> seekBar;
                    if (hasCooling && !hasHeating) {
                        seekBar = new RangeSeekBar<Integer>(45, 95, this.getActivity(), "Cooling");
                    } else if (hasHeating && !hasCooling) {
                        seekBar = new RangeSeekBar<Integer>(45, 95, this.getActivity(), "Heating");
                    } else {
                        seekBar = new RangeSeekBar<Integer>(45, 95, this.getActivity());
                    }
                    seekBar.setMinRange(minRange);

                    // add RangeSeekBar to pre-defined layout
                    seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                        @Override
                        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                            minSetPoint = (minValue).toString();
                            maxSetPoint = (maxValue).toString();
                        }
                    });

                    // Stored limits are rounded to whole degrees for the integer slider, so "72.6"
                    // becomes 73. The fields are then taken from the slider's own selection rather
                    // than from the strings.
                    seekBar.setSelectedMaxValue(Math.round(Float.valueOf(maxLimit)));
                    seekBar.setSelectedMinValue(Math.round(Float.valueOf(minLimit)));
                    maxSetPoint = seekBar.getSelectedMaxValue().toString();
                    minSetPoint = seekBar.getSelectedMinValue().toString();

                    ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.seek_bar_layout);
                    layout.addView(seekBar);
                } else {
                    RangeSeekBar<Double> seekBar;
                    if (hasCooling && !hasHeating) {
                        seekBar = new RangeSeekBar<Double>(7.0, 35.0, this.getActivity(), "Cooling");
                    } else if (hasHeating && !hasCooling) {
                        seekBar = new RangeSeekBar<Double>(7.0, 35.0, this.getActivity(), "Heating");
                    } else {
                        seekBar = new RangeSeekBar<Double>(7.0, 35.0, this.getActivity());
                    }
                    seekBar.setMinRange(minRange);

                    // add RangeSeekBar to pre-defined layout
                    seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
                        @Override
                        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue) {
                            if (minValue != null) {
                                minSetPoint = (minValue).toString();
                            }
                            if (maxValue != null) {
                                maxSetPoint = (maxValue).toString();
                            }
                        }
                    });

                    // Celsius keeps decimals: "22.5" stays 22.5, and the fields hold the Double
                    // text, such as "22.5".
                    seekBar.setSelectedMaxValue(Double.valueOf(maxLimit));
                    seekBar.setSelectedMinValue(Double.valueOf(minLimit));
                    maxSetPoint = seekBar.getSelectedMaxValue().toString();
                    minSetPoint = seekBar.getSelectedMinValue().toString();

                    ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.seek_bar_layout);
                    layout.addView(seekBar);
                }
            } catch (Exception e) {
                // Any failure above, such as no device, settings or unit, falls back to an integer
                // slider from 45 to 95 preset to 70 and 80.
                Log.d(TAG, "EXCEPTION: Exception caught while trying to set seekBar... " + e.toString());

                RangeSeekBar<Integer> seekBar;
                if (hasCooling && !hasHeating) {
                    seekBar = new RangeSeekBar<Integer>(45, 95, this.getActivity(), "Cooling");
                } else if (hasHeating && !hasCooling) {
                    seekBar = new RangeSeekBar<Integer>(45, 95, this.getActivity(), "Heating");
                } else {
                    seekBar = new RangeSeekBar<Integer>(45, 95, this.getActivity());
                }
                seekBar.setMinRange(minRange);

                // add RangeSeekBar to pre-defined layout
                seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                    @Override
                    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                        if (minValue != null) {
                            minSetPoint = (minValue).toString();
                        }
                        if (maxValue != null) {
                            maxSetPoint = (maxValue).toString();
                        }
                    }
                });

                seekBar.setSelectedMaxValue(80);
                seekBar.setSelectedMinValue(70);
                maxSetPoint = seekBar.getSelectedMaxValue().toString();
                minSetPoint = seekBar.getSelectedMinValue().toString();

                ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.seek_bar_layout);
                layout.addView(seekBar);
            }

            //Set button listener and switch to the next screen
            rootView.findViewById(R.id.set_setpoints_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Limits are stored only when both Eco IQ comfort attributes already exist; in
                    // every case the lifestyle page is added afterwards.
                    if (logicalDevice != null && logicalDevice.getSettings() != null) {
                        if (logicalDevice.getSettings().getEcoIQCoolingComfortTemperature() != null &&
                                    logicalDevice.getSettings().getEcoIQHeatingComfortTemperature() != null) {
                            // A single-mode device derives the hidden thumb from the shown one and
                            // the minimum gap. Cooling-only with max "78" in F sets min to "75.0";
                            // heating-only with min "70" sets max to "73.0".
                            if (hasCooling && !hasHeating) {
                                minSetPoint = Float.valueOf(Float.parseFloat(maxSetPoint) - finalMinRange).toString();
                            } else if (hasHeating && !hasCooling) {
                                maxSetPoint = Float.valueOf(Float.parseFloat(minSetPoint) + finalMinRange).toString();
                            }
                            // The cooling limit takes the upper thumb and the heating limit the
                            // lower one.
                            logicalDevice.getSettings().getEcoIQCoolingComfortTemperature().setValue(maxSetPoint);
                            logicalDevice.getSettings().getEcoIQHeatingComfortTemperature().setValue(minSetPoint);
                        }
                    }
                    ((EcoIQLifestyleActivity)getActivity()).addPage();
                }
            });

            return rootView;
        }
    }

    /**
     * Stops the spinner only when an animation is attached, then hides it and shows the lifestyle
     * button text again. With no animation running, the views are left as they are.
     */
    public void killRefreshAnimation()
    {
        if (refresh != null) {
            if (refresh.getAnimation() != null) {
                refresh.getAnimation().cancel();
                refresh.getAnimation().reset();
                refresh.clearAnimation();
                refresh.setVisibility(View.GONE);
                if (findViewById(R.id.lifestyle_button_text) != null){
                    findViewById(R.id.lifestyle_button_text).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Called by the lifestyle page while its view is built; the latest call wins.
     */
    public void setRefresh(ImageView inIcon)
    {
        refresh = inIcon;
    }

    /**
     * NETWORK COMMUNICATION METHODS
     *
     */
    private void networkTask_setEcoIQConfig()
    {
        // Before the request, the spinner replaces the button text and starts rotating, and
        // killRefreshAnimation undoes this in onPostExecute. With no spinner registered, the
        // request still runs without visual feedback.
        if (refresh != null){
            refresh.setVisibility(View.VISIBLE);
            if (findViewById(R.id.lifestyle_button_text) != null){
                findViewById(R.id.lifestyle_button_text).setVisibility(View.GONE);
            }
            Animation rot = AnimationUtils.loadAnimation(this, R.anim.refresh_rotate);
            refresh.startAnimation(rot);
        }

        // The anonymous task reads siteId, logicalDeviceId and initialSetup from the activity when
        // each method runs, not when the task is created.
        NetworkTask ecoIQConfigTask = new NetworkTask(this)
        {
            @Override
            protected void onPreExecute()
            {
                // The analytics event label is "Initialize" during initial setup and "Configure"
                // otherwise.
                String label = "Configure";
                if(initialSetup){
                    label = "Initialize";
                }

                Tracker tracker = ((TrackApplication)getApplication()).getTracker(
                        TrackApplication.TrackerName.APP_TRACKER);
                tracker.send(new HitBuilders.EventBuilder().setCategory("Eco IQ").setAction(label).setLabel
                        ("Wiser Air").build());
            }

            @Override
            protected String doInBackground(Object... params)
            {
                Comms comms = Comms.getObjInstance();
                String exception = null;

                try
                {
                    // The device and its settings are read from Account here. What gets sent is
                    // therefore the same object the fragments changed, together with the account's
                    // temperature unit.
                    LogicalDevice logicalDevice = Account.getInstance().getSiteById(siteId).getLogicalDeviceById(logicalDeviceId);
                    LogicalDevice.Settings settings = logicalDevice.getSettings();

                    String temparatureUnit = Account.getInstance().getTemperatureUnit();

                    String loadResponse = comms.putEcoIQConfig(logicalDeviceId, settings, temparatureUnit, initialSetup).getResponse();
                    if (loadResponse != null)
                    {
                        // The reply is parsed as JSON first, so a non-JSON reply throws and is
                        // reported like any other error. A valid reply then replaces the device's
                        // settings object as a whole.
                        JSONObject resp = new JSONObject(loadResponse);

                        // replace the device settings with the ones returned by the server
                        Gson gson = new Gson();
                        LogicalDevice.Settings settingsMap = gson.fromJson(resp.toString(), LogicalDevice.Settings.class);

                        logicalDevice.setSettings(settingsMap);
                    }
                    else
                    {
                        // A null response is reported as a timeout message.
                        exception = "Call to set Eco IQ Config timed out.";
                    }
                }
                catch (Exception e)
                {
                    exception = e.toString();
                }

                // Returns null on success and an error text otherwise; onPostExecute branches on
                // this.
                return exception;
            }

            @Override
            protected void onProgressUpdate(String... values)
            {
            }

            @Override
            protected void onPostExecute(String exception)
            {
                // The spinner stops in both cases. Only success closes the activity; a failure is
                // logged and the user stays on the page.
                EcoIQLifestyleActivity.this.killRefreshAnimation();
                if (exception != null)
                {
                    Log.d(TAG, "EXCEPTION: Unable to finish Eco IQ activity... " + exception);
                }
                else
                {
                    try
                    {
                        EcoIQLifestyleActivity.this.finish();
                    }
                    catch (Exception e)
                    {
                        Log.d(TAG, "EXCEPTION: Unable to finish Eco IQ activity... " + e.toString());
                    }
                }
            }
        };
        ecoIQConfigTask.execute(this);
    }

    /**
     * Pushes the account, which already holds the unit the first page set, and adopts the unit the
     * server returns.
     */
    private void networkTask_setAccountTempUnit()
    {
        NetworkTask accountTask = new NetworkTask(this)
        {
            @Override
            protected String doInBackground(Object... params)
            {
                String exception = null;
                Comms comms = Comms.getObjInstance();

                try
                {
                    String loadResult = comms.putAccount().getResponse();
                    JSONObject jsonObj = new JSONObject(loadResult);
                    // A reply with an error_description key counts as a failure. Otherwise the
                    // account takes the reply's TemperatureUnit, and optString yields an empty
                    // string when that key is absent.
                    if (jsonObj.has("error_description")){
                        exception = getString(R.string.processing_error);
                    } else {
                        Account account = Account.getInstance();
                        account.setTemperatureUnit(jsonObj.optString("TemperatureUnit"));
                    }
                }
                catch (Exception e)
                {
                    // Any other failure, including a null or non-JSON reply, maps to the same
                    // processing_error text.
                    exception = getString(R.string.processing_error);
                }

                return exception;
            }

            @Override
            protected void onProgressUpdate(String... values)
            {
            }

            @Override
            protected void onPostExecute(String exception)
            {
                // Only failures are shown, as a long toast; success is silent.
                if (exception != null){
                    Toast.makeText(EcoIQLifestyleActivity.this, exception, Toast.LENGTH_LONG).show();
                }
            }
        };
        accountTask.execute(this);
    }
}
