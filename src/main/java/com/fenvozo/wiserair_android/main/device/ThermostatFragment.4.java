package com.fenvozo.wiserair_android.main.device;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.global.TrackApplication.TrackerName;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.MainFragment;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.BoostAttribute;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.Site;
import com.fenvozo.wiserair_android.models.Weather;
import com.fenvozo.wiserair_android.widgets.BoostAdjustDialogFragment;
import com.viewpagerindicator.LinePageIndicator;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Fragment for one thermostat page. It fills in the greeting message, weather bar, pager indicator
 * and photo credit from the shared Account's current site and the device selected in viewPager.
 */
public class ThermostatFragment extends MainActivity.WiserFragment implements BoostAdjustDialogFragment.BoostDialogListener {

    private ViewPager viewPager;

    private CountDownTimer timer;
    /**
     * Analytics event value sent when a greeting sends the user to settings.
     */
    private static final int GO_TO_SETTINGS = 4;
    private char degree = 176;

    // message to be displayed on the main thermostat screen
    @SuppressLint("SetTextI18n")
    public void setGreeting(View rootView) {

        // Callers such as the boost timer pass null, so the fragment's current view is used. If
        // that is also null, nothing is shown.
        if(rootView == null) {
            rootView = getView();
        }

        // only set greeting if we have a valid view from which to pull our layout views
        if(rootView != null)
        {
            final LinearLayout greetingMessageLayout = (LinearLayout) rootView.findViewById(R.id.message_layout);
            final TextView greetingMessage = (TextView) rootView.findViewById(R.id.greeting_message);
            ImageView greetingIcon = (ImageView) rootView.findViewById(R.id.greeting_icon);

            //set tags
            greetingMessage.setTag("greeting_message");
            greetingIcon.setTag("message_layout");

            greetingMessage.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf"));

            greetingIcon.setVisibility(View.VISIBLE);

            //if there is an active timer stop it before displaying a new greeting
            if(timer != null) {
                timer.cancel();
            }

            //if the device is not responding say so
            try {
                // Greetings are tried in a fixed priority: not responding, system off, emergency
                // heat, boost, notifications, then the time-of-day greeting. Each shown greeting
                // returns early. A device whose status is missing counts as responding. A pager
                // index beyond the device list throws, is caught, and falls through to the next
                // check.
                if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null
                        && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()) != null && ((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem())).getHmi() != null
                        && ((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem())).getHmi().getStatus() != null
                        && !((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem())).getHmi().getStatus().equals("ONLINE")) {
                    greetingMessage.setGravity(Gravity.CENTER_VERTICAL);
                    greetingMessage.setText(getString(R.string.device_not_responding));
                    greetingIcon.setImageResource(R.drawable.alert_icon);
                    return;
                }
            } catch (Exception e) {
                // Any failure here only skips this greeting; the remaining checks still run.
                Log.d("ThermostatFragment", "EXCEPTION: Exception thrown attempting to set device disconnected message... " + e.toString());

            }

            // If the system is off then that is our first greeting
            try {
                // These lookups are not null-checked. A missing site, device or HMI throws into
                // the catch below, and the next greeting is tried.
                Site currentSite = Account.getInstance().getCurrentSite();
                LogicalDevice logicalDevice = (LogicalDevice) currentSite.getLogicalDevices().get(viewPager.getCurrentItem());
                LogicalDevice.HMI hmi = logicalDevice.getHmi();

                if (hmi.getMode() != null) {
                    String systemOn = hmi.getMode().getValue();

                    if (systemOn != null && systemOn.equals("Off")) {
                        //hide the icon stuff
                        greetingIcon.setVisibility(View.GONE);

                        String greeting = getString(R.string.your_system_is_currently_off_tap_to_adjust);

                        greetingMessage.setGravity(Gravity.CENTER);
                        greetingMessage.setText(greeting);
                        greetingMessage.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                navigateUserToSettings();
                            }

                        });

                        //update the nav drawer
                        ((MainActivity) getActivity()).mNavigationDrawerFragment.refreshNavList();

                        return;
                    }
                }
            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: Exception thrown attempting to set system mode off message... " + e.toString());
            }

            // if the system is in emergency heat then that is our next greeting
            try {
                Site currentSite = Account.getInstance().getCurrentSite();
                LogicalDevice logicalDevice = (LogicalDevice) currentSite.getLogicalDevices().get(viewPager.getCurrentItem());
                LogicalDevice.HMI hmi = logicalDevice.getHmi();

                if (hmi.getEmergencyHeat() != null) {
                    String emergencyHeat = hmi.getEmergencyHeat().getValue();

                    if (emergencyHeat != null && emergencyHeat.equals("true")) {
                        //hide the icon stuff
                        greetingIcon.setVisibility(View.GONE);
                        greetingMessageLayout.setGravity(Gravity.CENTER);

                        String greeting = getString(R.string.your_system_is_currently_in_emergency_heating_mode);

                        greetingMessage.setGravity(Gravity.CENTER);
                        greetingMessage.setText(greeting);
                        greetingMessage.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                navigateUserToSettings();
                            }

                        });

                        //update the nav drawer
                        ((MainActivity) getActivity()).mNavigationDrawerFragment.refreshNavList();

                        return;
                    }
                }
            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: Exception thrown attempting to set emergency heat on message... " + e.toString());
            }

            // see if we are currently in a comfort boost or not - depending on the boost state and duration alter the greeting to show instead
            try {
                if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null
                        && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0 && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()) != null
                        && ((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem())).getHmi() != null && ((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem())).getHmi().getBoost() != null
                        && ((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem())).getHmi().getBoost().getValue() != null
                        && ((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem())).getHmi().getBoost().getValue().getState() != null) {
                    // The timer writes the remaining seconds back into this boostValue every tick.
                    // A later call to setGreeting therefore restarts the countdown from what is
                    // left rather than from the full boost.
                    final BoostAttribute.BoostValue boostValue = ((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem())).getHmi().getBoost().getValue();

                    String boostState = boostValue.getState();

                    // Any other state, including the "OFF" set by onFinish, falls through to the
                    // notification and normal greetings.
                    if (boostState.equals("COOL") || boostState.equals("HEAT")) {
                        String blastString = "";
                        if (boostState.equals("COOL")) {
                            greetingIcon.setImageResource(R.drawable.cool_blast_edge);
                            blastString = getString(R.string.cool_is_blasting);
                        } else if (boostState.equals("HEAT")) {
                            greetingIcon.setImageResource(R.drawable.heat_blast_edge);

                            blastString = getString(R.string.heat_is_blasting);
                        }

                        final String finalBlastString = blastString;

                        greetingMessage.setGravity(Gravity.CENTER_VERTICAL);
                        // Boost duration is held in seconds and the timer runs in milliseconds,
                        // ticking once a second. For example, a duration of 125 gives 125000 ms,
                        // and the first tick shows "2:05".
                        timer = new CountDownTimer(boostValue.getDuration() * 1000, 1000) {

                            public void onTick (long millisUntilFinished)
                            {
                                try {
                                    // The int cast applies to millisUntilFinished before the
                                    // divisions. Minutes come from whole 60000 ms blocks and
                                    // seconds from the remainder. For example, 125000 ms shows 2
                                    // and (5000 / 1000) = 5, padded to "2:05".
                                    greetingMessage.setText(finalBlastString + " " + String.format("%d:%02d",
                                            (int) millisUntilFinished / 60000,
                                            ((int) millisUntilFinished % 60000) / 1000));

                                    // keep the locally stored remaining duration in step with the countdown
                                    boostValue.setDuration(Math.round((float) millisUntilFinished / 1000));
                                } catch (Exception e) {
                                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in onTick... " + e.toString());
                                }

                            }

                            public void onFinish ()
                            {
                                //Need to set duration to zero and state to "OFF" in local case so that we don't continually call this. Call again to move into the next greeting
                                boostValue.setDuration(0);
                                boostValue.setState("OFF");
                                // onFinish has no view at hand, so passing null makes setGreeting
                                // fall back to getView(). With the state now "OFF", the boost
                                // branch is skipped and the next greeting in priority is shown.
                                setGreeting(null);
                            }
                        }.start();

                        greetingMessage.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try
                                {
                                    // Obtain the shared Tracker instance.
                                    Tracker t = ((TrackApplication)getActivity().getApplication()).getTracker(TrackerName.APP_TRACKER);
                                    // The event value tells greeting taps apart: 0 for
                                    // notifications, 1 for boost, GO_TO_SETTINGS for off or
                                    // emergency heat.
                                    t.send(new HitBuilders.EventBuilder()
                                            .setCategory("Greeting Notification")
                                            .setAction("Open")
                                            .setLabel("Wiser Air")
                                            .setValue(1)
                                            .build());

                                    // Open a dialog to adjust the current boost
                                    DialogFragment dialog = new BoostAdjustDialogFragment();
                                    ((BoostAdjustDialogFragment)dialog).setLogicalDeviceId(((LogicalDevice) Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem())).getId());
                                    ((BoostAdjustDialogFragment)dialog).setmListener(ThermostatFragment.this);
                                    // This fragment is registered as the dialog's listener so it
                                    // hears back about the boost change.
                                    dialog.show(getChildFragmentManager(), "Adjust Boost");
                                }
                                catch (Exception e)
                                {
                                    Log.d("ThermostatFragment", "EXCEPTION: Unable to open boost fragment... " + e.toString());
                                }
                            }
                        });

                        return;
                    }
                }
            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: Exception thrown attempting to set comfort boost message... " + e.toString());
            }

            // Remove any previous icon, the case where we are not showing something important
            greetingIcon.setImageResource(0);
            // This replaces any listener from an earlier greeting, so tapping a plain greeting no
            // longer opens settings or the boost dialog.
            greetingMessage.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Log.d("ThermostatFragment", "I'm not sure why this is here.");
                }

            });

            // see if the site has notifications and add the appropriate message if there are any
            int badgeCount = 0;
            try {
                if(Account.getInstance() != null && Account.getInstance().getCurrentSite() != null) {
                    badgeCount = Account.getInstance().getCurrentSite().getBadgeCount();
                }

                final int finalBadgeCount = badgeCount;

                // Any nonzero count shows the message. Only a positive count makes the tap
                // navigate.
                if (finalBadgeCount != 0) {
                    greetingIcon.setVisibility(View.GONE);
                    String greeting;
                    greeting = Integer.toString(finalBadgeCount) + " " + getString(R.string.new_notification);
                    // A count of exactly 1 uses the singular string; for example, 3 gives "3" plus
                    // the plural string.
                    if (finalBadgeCount > 1) {
                        greeting = Integer.toString(finalBadgeCount) + " " + getString(R.string.new_notifications);
                    }

                    greetingMessage.setGravity(Gravity.CENTER);
                    greetingMessage.setText(greeting);
                    greetingMessage.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            if (finalBadgeCount > 0) {
                                // Obtain the shared Tracker instance.
                                Tracker t = ((TrackApplication)getActivity().getApplication()).getTracker(TrackerName.APP_TRACKER);
                                t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Greeting Notification")
                                        .setAction("Open")
                                        .setLabel("Wiser Air")
                                        .setValue(0)
                                        .build());

                                ((MainActivity) getActivity()).mNavigationDrawerFragment.selectItem(((MainActivity) getActivity()).hasAllDevicesRunningEcoIQ() ? 4 : 5);
                            }
                        }

                    });

                    // update the nav drawer
                    ((MainActivity) getActivity()).mNavigationDrawerFragment.refreshNavList();

                    return;
                }
            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: Exception thrown attempting to set notification message... " + e.toString());
            }

            // We have a normal, non-interruptive, greeting.
            String hello;
            // With no first name, nothing below runs and the message view keeps whatever text it
            // last had.
            if (Account.getInstance().getFirstName() != null) {
                //hide the icon stuff
                greetingIcon.setVisibility(View.GONE);

                // Set the greeting message based on the time of day
                GregorianCalendar now = new GregorianCalendar();
                // set 5 am
                GregorianCalendar five = new GregorianCalendar();
                five.set(Calendar.HOUR_OF_DAY, 5);
                five.set(Calendar.MINUTE, 0);
                five.set(Calendar.SECOND, 0);
                // set 10 am
                GregorianCalendar ten = new GregorianCalendar();
                ten.set(Calendar.HOUR_OF_DAY, 10);
                ten.set(Calendar.MINUTE, 0);
                ten.set(Calendar.SECOND, 0);
                // set 6 pm
                GregorianCalendar sixPm = new GregorianCalendar();
                sixPm.set(Calendar.HOUR_OF_DAY, 18);
                sixPm.set(Calendar.MINUTE, 0);
                sixPm.set(Calendar.SECOND, 0);

                greetingMessage.setGravity(Gravity.CENTER);
                String dayGreeting = "";

                // The comparisons are strict. After 05:00:00 and before 10:00:00 gives morning,
                // after 18:00:00 gives evening, and everything else, including midnight to 5,
                // gives the plain hello. For example, 03:00 shows hello and 20:00 shows evening.
                if (now.compareTo(five) > 0 && now.compareTo(ten) < 0) {
                    dayGreeting = getString(R.string.Good_morning);
                } else if (now.compareTo(sixPm) > 0) {
                    dayGreeting = getString(R.string.Good_evening);
                } else {
                    dayGreeting = getString(R.string.Hello);
                }

                hello = dayGreeting;
                greetingMessage.setText(hello + " " + Account.getInstance().getFirstName() + "!");

                //set the greeting with a weather element if applicable
                try {
                    if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getWeather() != null &&
                            Account.getInstance().getCurrentSite().getWeather().getDailyForecast() != null && Account.getInstance().getCurrentSite().getWeather().getDailyForecast().size() > 0
                            && Account.getInstance().getCurrentSite().getWeather().getDailyForecast().get(0) != null) {
                        Weather.Daily dailyForecast = (Weather.Daily) Account.getInstance().getCurrentSite().getWeather().getDailyForecast().get(0);

                        double probPrecip = dailyForecast.getProbPrecip();

                        // A probability of zero or below adds no weather line.
                        if (probPrecip > 0) {
                            String anOrA = getString(R.string.theres_a);
                            // The article is chosen on the rounded percentage that is displayed.
                            // For example, 84.6 rounds to 85 and takes "an".
                            if ((Math.round(probPrecip) > 79 && Math.round(probPrecip) < 90) || Math.round(probPrecip) == 18 || Math.round(probPrecip) == 8) {
                                // these percentages are spoken starting with a vowel sound and take 'an' instead of 'a'
                                anOrA = getString(R.string.theres_an);
                            }

                            String precipString = dailyForecast.getPrecip();

                            // The weather text is appended after a line break to the greeting
                            // already set above, using today's forecast, the first entry in the
                            // list.
                            greetingMessage.setText(greetingMessage.getText().toString() + " " + anOrA + "\n" + Math.round(probPrecip) + "% " + getString(R.string.chance_of) + " " + translatePrecip(precipString) + " " + getString(R.string.today));

                        }
                    }
                }
                catch (Exception ee) {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown attempting to set weather message... " + ee.toString());

                }
            }
        }
    }

    private void navigateUserToSettings() {
        // Obtain the shared Tracker instance.
        Tracker t = ((TrackApplication)getActivity().getApplication()).getTracker(TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Greeting Notification")
                .setAction("Open")
                .setLabel("Wiser Air")
                .setValue(GO_TO_SETTINGS)
                .build());


        // open up what ever App settings we are currently in for the specific device
        boolean hasAllDevicesRunningEcoIQ = ((MainActivity) getActivity()).hasAllDevicesRunningEcoIQ();

        // Drawer positions shift by one twice: once for all devices running EcoIQ and once for a
        // site whose utility id is empty. A null utility takes the else branch. The results are:
        // EcoIQ with no utility id gives 5, EcoIQ otherwise gives 6, non-EcoIQ with no utility id
        // gives 6, and non-EcoIQ otherwise gives 7.
        if (hasAllDevicesRunningEcoIQ) {
            if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getUtility() != null &&
                    TextUtils.isEmpty(Account.getInstance().getCurrentSite().getUtility().getId()))
                ((MainActivity) getActivity()).mNavigationDrawerFragment.selectItem(5);
            else
                ((MainActivity) getActivity()).mNavigationDrawerFragment.selectItem(6);
        } else {
            if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getUtility() != null &&
                    TextUtils.isEmpty(Account.getInstance().getCurrentSite().getUtility().getId()))
                ((MainActivity) getActivity()).mNavigationDrawerFragment.selectItem(6);
            else
                ((MainActivity) getActivity()).mNavigationDrawerFragment.selectItem(7);
        }
    }

    /**
     * Maps a forecast precipitation word, compared case-insensitively, to its localized string.
     * Null gives null.
     */
    public String translatePrecip (String precipString)
    {
        // unknown precipitation types are returned unchanged
        String precipLabel = precipString;

        if (precipString == null)
        {
            precipLabel = null;
        }
        else if (precipString.equalsIgnoreCase("rain"))
        {
            precipLabel = getString(R.string.rain);
        }
        else if (precipString.equalsIgnoreCase("freezing rain"))
        {
            precipLabel = getString(R.string.freezing_rain);
        }
        else if (precipString.equalsIgnoreCase("snow"))
        {
            precipLabel = getString(R.string.snow);
        }
        else if (precipString.equalsIgnoreCase("sleet"))
        {
            precipLabel = getString(R.string.sleet);
        }

        return precipLabel;
    }

    @SuppressLint("SetTextI18n")
    public void setWeatherBar (View rootView)
    {
        // Any failure in this block, such as a null view or an empty daily list, lands in the
        // catch. The catch makes the weather bar unclickable and hides the carrot.
        try {
            if(rootView == null) {
                rootView = getView();
            }

            ImageButton weatherBar = (ImageButton) rootView.findViewById(R.id.weather_image);
            TextView forecastCurr = (TextView) rootView.findViewById(R.id.forecast_current);
            TextView forecastLow = (TextView) rootView.findViewById(R.id.forecast_low);
            TextView forecastHigh = (TextView) rootView.findViewById(R.id.forecast_high);

            Typeface weatherFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Light.ttf");
            TextView slash = (TextView) rootView.findViewById(R.id.slash);

            slash.setTypeface(weatherFont);
            forecastCurr.setTypeface(weatherFont);
            forecastHigh.setTypeface(weatherFont);
            forecastLow.setTypeface(weatherFont);

            LinearLayout weather = (LinearLayout) rootView.findViewById(R.id.weather_bar);
            weather.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainFragment) getParentFragment()).addPage();
                }
            });

            if(Account.getInstance() != null && Account.getInstance().getCurrentSite() != null) {
                Site mySite = Account.getInstance().getCurrentSite();

                // The temperature is rounded to a whole number before the degree character is
                // appended. For example, 71.6 shows as 72.
                forecastCurr.setText(Long.toString(Math.round(mySite.getCurrentTemp())) + degree);
                // get(0) throws when the site has no daily forecast, which disables the bar
                // through the catch.
                forecastLow.setText(Long.toString(Math.round(((Weather.Daily) mySite.getDaily().get(0)).getMinTemperature())) + degree);
                forecastHigh.setText(Long.toString(Math.round(((Weather.Daily) mySite.getDaily().get(0)).getMaxTemperature())) + degree);

                weatherBar.setImageResource(setWeatherIcon(mySite.getWeatherCode(), mySite.isDaytime()));
            }
            // The carrot is shown only when nothing above threw, including when there is no
            // current site.
            rootView.findViewById(R.id.weather_carrot).setVisibility(View.VISIBLE);
        } catch(Exception e) {
            Log.d("ThermostatFragment", "EXCEPTION: Exception thrown setting weather bar... " + e.toString());

            //set the click listener and carrot to not visible
            if(rootView != null) {
                rootView.findViewById(R.id.weather_bar).setClickable(false);
                rootView.findViewById(R.id.weather_carrot).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * This Custom theme The View pager indicator line
     */
    public void setPageIndicator(View rootView)
    {
        if(rootView == null) {
            rootView = getView();
        }

        LinePageIndicator indicator = null;
        if(rootView != null)
            indicator = (LinePageIndicator)rootView.findViewById(R.id.page_indicator);

        indicator.setViewPager(viewPager);

        //set the color from the theme Color
        try {
            // A primary colour of 0 is treated as unset and falls back to the default green.
            if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getPrimaryColor() != 0) {
                indicator.setSelectedColor(Account.getInstance().getCurrentSite().getPrimaryColor());
            } else {
                indicator.setSelectedColor(getResources().getColor(R.color.SENowGreen));
            }
        } catch (Exception e) {
            Log.d("ThermostatFragment", "EXCEPTION: Exception Thrown in theming the viewpagerindicator... " + e.toString());
            // Something went wrong fall back to default
            indicator.setSelectedColor(getResources().getColor(R.color.SENowGreen));
        }
    }


    public void setFlickrCredit(View rootView)
    {
        if (rootView == null) {
            rootView = getView();
        }

        Typeface arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        // The credit text is only written when a photo credit exists; otherwise the view keeps its
        // existing text.
        if (Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getPhotoCredit() != null)
        {
            ((TextView) rootView.findViewById(R.id.flicker_credit))
                    .setText("\u00A9 " + getString(R.string.by) + " " + Account.getInstance().getCurrentSite().getPhotoCredit() + getString(R.string.on_flickr));
            TextView credit = (TextView) rootView.findViewById(R.id.flicker_credit);
            credit.setTypeface(arialReg);
        }
    }

}
