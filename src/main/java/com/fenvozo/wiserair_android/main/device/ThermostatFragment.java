package com.fenvozo.wiserair_android.main.device;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.comms.VolleyComms;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.EcoIQUiState;
import com.fenvozo.wiserair_android.widgets.BoostAdjustDialogFragment;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the home screen. It shows one pager page per logical device of the current site over a
 * parallax background, with greeting, weather and now/next panels.
 */
public class ThermostatFragment extends MainActivity.WiserFragment implements BoostAdjustDialogFragment.BoostDialogListener {
    private static final String TAG = "ThermostatFragment";

    OnDialogUpdate onDialogUpdateInterface;

    private Map<String, EcoIQUiState> logicalDeviceEcoIQUiStateMap;

    private CountDownTimer timer;
    private char degree = 0x00B0;
    private static final int MAX_TSTATS = 10;
    private static final double MIN_TEMP_C = (double) 7.5;
    private static final double MAX_TEMP_C = (double) 35;
    private static final double MIN_TEMP_F = (double) 45;
    private static final double MAX_TEMP_F = (double) 95;
    private ViewPager viewPager;
    private ImageView parallaxView;
    private HorizontalScrollView parallaxScrollView;
    private ThermostatsAdapter adapter;
    private NetworkTask ecoIQNetworkTask;
    private boolean ecoIQWaveRendered = Boolean.FALSE;

    /**
     * This count is static, so every instance of the fragment shares it.
     */
    private static int NUM_TSTATS = 0;

    View rootView;
    private Typeface latoBold, latoReg;
    private Timer nameTimer;


    private boolean forceUpate;

    private NowAndNextHolder nowAndNextHolder; // holds the now and next state.

    /**
     * Every instance is created as section 1.
     */
    public ThermostatFragment() {
        logicalDeviceEcoIQUiStateMap = new HashMap<>();
        forceUpate = false;
        Bundle bun = new Bundle();
        bun.putInt("section_number", 1);
        this.setArguments(bun);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
                TrackApplication.TrackerName.APP_TRACKER);
        t.setScreenName("Home");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        latoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
        latoReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        //get number of tstats....
        try {
            // A NullPointerException here leaves the thermostat count unchanged.
            if (com.fenvozo.wiserair_android.models.Account.getInstance() != null && com.fenvozo.wiserair_android.models.Account.getInstance().getCurrentSite() != null) {
                if (com.fenvozo.wiserair_android.models.Account.getInstance().getCurrentSite().getLogicalDevices() != null) {
                    setNumTSTATS(Account.getInstance().getCurrentSite().getLogicalDevices().size());

                }
            }
        } catch (NullPointerException e) {
            Log.d(TAG, "EXCEPTION: Exception Thrown in site number devices load... " + e.toString());
        }


        //inflate fragment and get relevant views from layout
        rootView = inflater.inflate(R.layout.thermostat, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.thermostat_pager);
        adapter = new ThermostatsAdapter();
        viewPager.setAdapter(adapter);

        parallaxView = (ImageView) rootView.findViewById(R.id.parallax_view);
        parallaxScrollView = (HorizontalScrollView) rootView.findViewById(R.id.parallaxScrollView);
        // Returning true consumes every touch, so the background can only be moved by the pager.
        parallaxScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int newWidth = size.x;

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // Offset the backgroundView
                parallaxScrollView.scrollTo(Math.round((newWidth * position + positionOffsetPixels) / 4.0F), 0);
            }

            @Override
            public void onPageSelected(int position) {// this listener specifies what happens when a thermostat screen is chosen..
                try {
                    // The name label is only updated when there is more than one page.
                    if (adapter.getCount() > 1) {
                        ViewSwitcher label = adapter.thermostatLabels.get("label" + position);
                        LinearLayout insideTempLayout = (LinearLayout) label.getChildAt(0);
                        String logicalDeviceName = com.fenvozo.wiserair_android.models.Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getName();
                        if (logicalDeviceName.length() > 12) {
                            // The arithmetic always gives 12, so a long name keeps its first 12
                            // characters plus "...". For example, a 16-character name gives 16 -
                            // (12 - 16) * -1 = 12.
                            int index = logicalDeviceName.length() - (12 - logicalDeviceName.length()) * -1;
                            logicalDeviceName = logicalDeviceName.substring(0, index) + "...";
                        }
                        ((TextView) ((LinearLayout) label.getChildAt(0)).getChildAt(0)).setText(logicalDeviceName);
                        // Cancelling the previous timer means only the latest page selection
                        // schedules a name reset.
                        if (nameTimer != null)
                            nameTimer.cancel();
                        nameTimer = new Timer();
                        final int finalPosition = position;
                        // TimerTask runs off the UI thread, so the name reset is posted to the
                        // current page's view. If that view can't be found, the reset is skipped.
                        // The position used is the one selected when the timer started.
                        nameTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                View v = viewPager.findViewWithTag(String.valueOf(viewPager.getCurrentItem()));
                                NameResetRunnable nameResetRunnable = new NameResetRunnable();
                                nameResetRunnable.setPosition(finalPosition);
                                if (v != null)
                                    v.post(nameResetRunnable);
                            }
                        }, 2000);
                        // The name was written into the switcher's first child, so flip the
                        // switcher if the other child is showing.
                        if (!insideTempLayout.isShown()) {
                            label.showNext();
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "EXCEPTION: Device name could not be set..." + e.toString());
                }

                //thermostat updating
                try {
                    // Temperatures are only read for an existing device whose type is
                    // "THERMOSTAT". Other device types skip this block but still load their HMI
                    // below.
                    if (Account.getInstance() != null && com.fenvozo.wiserair_android.models.Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null
                            && com.fenvozo.wiserair_android.models.Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
                            && com.fenvozo.wiserair_android.models.Account.getInstance().getCurrentSite().getLogicalDevices().get(position) != null
                            && com.fenvozo.wiserair_android.models.Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceType() != null
                            && Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceType().equals("THERMOSTAT")) {

                        String roundedTemp = adapter.parseTemp(Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId(), false, false);

                        if (adapter.valueFields != null) {
                            if (adapter.valueFields.containsKey("currentTemp" + position)) {
                                if (com.fenvozo.wiserair_android.models.Account.getInstance().getTemperatureUnit() != null && com.fenvozo.wiserair_android.models.Account.getInstance().getTemperatureUnit().equals("F")) {
                                    adapter.valueFields.get("currentTemp" + position).setText(roundedTemp);
                                } else {
                                    // The Celsius text is drawn with the first three characters at
                                    // full size and the fourth at 0.6, so "21.5" shrinks only the
                                    // "5". The fixed indexes need at least four characters, or
                                    // setSpan throws into the catch below.
                                    SpannableString span = new SpannableString(roundedTemp);
                                    span.setSpan(new RelativeSizeSpan(1f), 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                    span.setSpan(new RelativeSizeSpan(0.6f), 3, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                    adapter.valueFields.get("currentTemp" + position).setText(span);
                                }
                            }
                        }
                        // This map is keyed by the bare position, without the prefix used by the
                        // other maps.
                        adapter.values.put(position + "", roundedTemp);

                        // The two booleans choose which value parseTemp returns. The heat and cool
                        // setpoints go into separate maps under the same "setTemp" + position key.
                        String roundedSetpoint = adapter.parseTemp(Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId(), true, true);
                        adapter.setHeatTemp.put("setTemp" + position, roundedSetpoint);

                        String roundedCoolSetpoint = adapter.parseTemp(Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId(), true, false);
                        adapter.setCoolTemp.put("setTemp" + position, roundedCoolSetpoint);
                    }
                    adapter.networkTask_loadHmi(position, false);
                } catch (Exception e) {
                    // When loading fails, the current temperature is blanked, but only for
                    // thermostat pages still in range.
                    if (com.fenvozo.wiserair_android.models.Account.getInstance() != null && com.fenvozo.wiserair_android.models.Account.getInstance().getCurrentSite() != null && com.fenvozo.wiserair_android.models.Account.getInstance().getCurrentSite().getLogicalDevices() != null) {
                        if (Account.getInstance().getCurrentSite().getLogicalDevices().size() > position
                                && Account.getInstance().getCurrentSite().getLogicalDevices().get(position) != null
                                && Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceType().equals("THERMOSTAT")) {
                            if (adapter.valueFields != null) {
                                if (adapter.valueFields.containsKey("currentTemp" + position)) {
                                    adapter.valueFields.get("currentTemp" + position).setText(getResources().getString(R.string.nullstr));
                                }
                            }

                            Log.d(TAG, "EXCEPTION: Thermostat hmi unable to load on thermostat frag start... " + e.toString());
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The greeting and now/next are refreshed once the pager settles, not on every
                // scroll frame.
                if (state == viewPager.SCROLL_STATE_IDLE) {
                    setGreeting(null);
                    setNowAndNext(null);
                }
            }
        });
        setPageIndicator(rootView);
        setWeatherBar(rootView);
        setGreeting(rootView);
        setWeatherAlert(rootView);
        setBackgroundImage(false);
        setFlickrCredit(rootView);
        setNowAndNext(rootView);

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
        setNowAndNext(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The filter matches everything, so every request in the shared Volley queue is cancelled,
        // not just this screen's.
        VolleyComms.getInstance(getActivity()).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        // The wave WebView is blanked and the flag is cleared so it renders again when the screen
        // returns. onDetach and onDestroy repeat this step, and all three expect nowAndNextHolder
        // to be set.
        nowAndNextHolder.ecoIQWave.clearHistory();
        nowAndNextHolder.ecoIQWave.clearCache(true);
        nowAndNextHolder.ecoIQWave.loadUrl("about:blank");
        ecoIQWaveRendered = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The bitmap is only recycled when it is a live BitmapDrawable. The image is then cleared
        // so the view never draws a recycled bitmap.
        if (parallaxView != null && parallaxView.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) parallaxView.getDrawable()).getBitmap() != null && !((BitmapDrawable) parallaxView.getDrawable()).getBitmap().isRecycled()) {
            ((BitmapDrawable) parallaxView.getDrawable()).getBitmap().recycle();
            parallaxView.setImageBitmap(null);
        }

        nowAndNextHolder.ecoIQWave.clearHistory();
        nowAndNextHolder.ecoIQWave.clearCache(true);
        nowAndNextHolder.ecoIQWave.loadUrl("about:blank");
        ecoIQWaveRendered = false;
    }

    @Override
    public void onDestroy() {
        nowAndNextHolder.ecoIQWave.clearHistory();
        nowAndNextHolder.ecoIQWave.clearCache(true);
        nowAndNextHolder.ecoIQWave.loadUrl("about:blank");
        ecoIQWaveRendered = false;
        super.onDestroy();
    }

    /**
     * This recounts devices for the current site, then refreshes the pager and page indicator.
     */
    public void updateNumStats() {
        try {
            if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null) {
                if (com.fenvozo.wiserair_android.models.Account.getInstance().getCurrentSite().getLogicalDevices() != null) {
                    setNumTSTATS(Account.getInstance().getCurrentSite().getLogicalDevices().size());
                }
            }
        } catch (NullPointerException e) {
            Log.d(TAG, "EXCEPTION: Exception Thrown in site number devices load... " + e.toString());
        }
        adapter.notifyDataSetChanged();
        setPageIndicator(null);
    }

    /**
     * This maps a state name to a single icon-font character. An unknown name returns null, and a
     * null name throws because equals is called on it.
     */
    public String getIcon(String now) {
        if (now.equals("Home")) {
            return Character.valueOf('\ue6d1').toString();
        } else if (now.equals("Away")) {
            return Character.valueOf('\ue6d9').toString();
        } else if (now.equals("Sleep")) {
            return Character.valueOf('\ue6c7').toString();
        } else if (now.equals("Manual")) {
            return Character.valueOf('\ue62a').toString();
        } else if (now.equals("Off")) {
            return Character.valueOf('\ue6da').toString();
        } else if (now.equals("HomeCircle")) {
            return Character.valueOf('\ue6d2').toString();
        } else if (now.equals("AwayCircle")) {
            return Character.valueOf('\ue6a1').toString();
        } else if (now.equals("SleepCircle")) {
            return Character.valueOf('\ue6d0').toString();
        } else if (now.equals("Heat")) {
            return Character.valueOf('\ue6d3').toString();
        } else if (now.equals("Cool")) {
            return Character.valueOf('\ue6d4').toString();
        } else if (now.equals("Alert")) {
            return Character.valueOf('\ue6d6').toString();
        } else if (now.equals("Leaf")) {
            return Character.valueOf('\ue6d2').toString();
        }
        return null;
    }

}
