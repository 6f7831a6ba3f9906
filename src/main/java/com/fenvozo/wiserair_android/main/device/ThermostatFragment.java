package com.fenvozo.wiserair_android.main.device;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.comms.VolleyComms;
import com.fenvozo.wiserair_android.comms.WiserRequest;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.global.TrackApplication.TrackerName;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.MainFragment;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.createAccount.CreateAccountActivity;
import com.fenvozo.wiserair_android.main.settings.ReadyModesActivity;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Attribute;
import com.fenvozo.wiserair_android.models.BoostAttribute;
import com.fenvozo.wiserair_android.models.Device;
import com.fenvozo.wiserair_android.models.EcoIQUiState;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.NextAttribute;
import com.fenvozo.wiserair_android.models.Site;
import com.fenvozo.wiserair_android.models.Weather;
import com.fenvozo.wiserair_android.widgets.BoostAdjustDialogFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.viewpagerindicator.LinePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the home screen. It shows one pager page per logical device of the current site over a
 * parallax background, with greeting, weather and now/next panels.
 *
 * This fragment pages through the current site's thermostats and shows a Now/Next, eco IQ or
 * add-device panel for the selected one.
 *
 * Shows the current site's thermostats in a ViewPager over a horizontally scrolling background
 * image, and receives boost dialog callbacks.
 *
 * Fragment for one thermostat page. It fills in the greeting message, weather bar, pager indicator
 * and photo credit from the shared Account's current site and the device selected in viewPager.
 *
 * One page per thermostat in a ViewPager; Now, Next, schedule and Eco IQ changes are each sent as
 * an HMI update for one device, and boost dialog callbacks land here.
 *
 * Thermostat screen. The ViewPager's current item is used as an index into the current site's
 * logical device list, so pager pages must follow the order of getLogicalDevices().
 *
 * Thermostat screen fragment that also receives boost-adjust callbacks. Its nested dialogs reach
 * back into it through getParentFragment() and cast the result, so they must only be shown as
 * child fragments of a ThermostatFragment.
 *
 * Thermostat screen whose ViewPager pages through the current site's devices. The pager's current
 * page index is the only link between the screen and the device that dialogs read from or send
 * commands to.
 *
 * A fragment to contain devices, switches, models, etc
 *
 * Pager fragment with one page per logical device of the current site. Thermostats get setpoint,
 * Eco IQ and boost controls; other devices get a meter view. It listens to the boost-adjust dialog
 * it opens.
 */
public class ThermostatFragment extends MainActivity.WiserFragment implements BoostAdjustDialogFragment.BoostDialogListener {
    private static final String TAG = "ThermostatFragment";

    /**
     * Set by NowDialog.onCreateDialog to the dialog being built, so the parent can push updates to
     * the open dialog. Only the most recently created dialog is kept.
     */
    OnDialogUpdate onDialogUpdateInterface;

    // Hashmaps used for Eco IQ functionality. (These remember states of Eco
    // IQ items between fast API calls and Eco IQ calls)
    /**
     * This maps a logical device id to the UI state recorded after a button press. It drives the
     * three-minute "waiting for" message.
     *
     * Eco IQ UI state per logical device id. A missing entry is what lets a button press start a
     * fast poll for that device.
     *
     * An entry exists only while a device is being fast-polled after an Eco IQ press. It is
     * removed when the effective mode changes or the poll gives up.
     */
    private Map<String, EcoIQUiState> logicalDeviceEcoIQUiStateMap;

    private CountDownTimer timer;
    /**
     * Degree sign, U+00B0, appended after rounded temperatures.
     *
     * Unicode degree sign, appended after rounded setpoints when they are shown.
     *
     * U+00B0 is the degree sign shown beside the temperature.
     */
    private char degree = (char) 0x00B0;
    private static final int MAX_TSTATS = 10;
    private static final double MIN_TEMP_C = 7.5;
    private static final double MAX_TEMP_C = (double) 35;
    private static final double MIN_TEMP_F = (double) 45;
    private static final double MAX_TEMP_F = (double) 95;
    /**
     * Analytics event value sent when a greeting sends the user to settings.
     */
    private static final int GO_TO_SETTINGS = 4;
    /**
     * Its current page index selects the logical device that NextDialog reads and updates.
     *
     * The current item of this pager is used directly as an index into the site's logical device
     * list, and into its device list. Page order must therefore match the order of both lists.
     */
    private ViewPager viewPager;
    private ImageView parallaxView;
    private HorizontalScrollView parallaxScrollView;
    // Instance Variables
    private ThermostatsAdapter adapter;
    private NetworkTask ecoIQNetworkTask; // Allows for only one live tstat mode request at a time
    /**
     * This is true while the eco IQ wave page is loaded and running. It stops the WebView from
     * reloading on every refresh.
     *
     * Tracks whether the Eco IQ wave is currently loaded. The reset runnable clears it after
     * blanking the view.
     */
    private boolean ecoIQWaveRendered = Boolean.FALSE;

    /**
     * This count is static, so every instance of the fragment shares it.
     *
     * Static field, so all fragments and adapters see the same count.
     */
    private static int NUM_TSTATS = 0;

    // UI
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
                // A send still pending for the previous page is left to run; the next press on
                // this page starts a timer of its own.
                adapter.setTimer = null;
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
        nowAndNextHolder = new NowAndNextHolder(rootView);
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
        // Only this screen's requests (Eco IQ up/down, boost) are cancelled; the shared Volley
        // queue keeps the rest.
        VolleyComms.getInstance(getActivity()).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return request.getTag().toString().startsWith("Eco_IQ_") || request.getTag().toString().startsWith("BOOST");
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
        if (timer != null) {
            timer.cancel();
        }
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

    /**
     * This method picks one of four panels for the selected device: add device, eco IQ, offline,
     * or Now/Next with setpoints and site colours.
     */
    @SuppressLint({"SetJavaScriptEnabled", "SetTextI18n"})
    public void setNowAndNext(View rView) {

        // The panel is not rebuilt while a child fragment tagged "Now Dialog" or "Next Dialog"
        // exists. Such a call changes nothing, including the holder.
        if(getChildFragmentManager().findFragmentByTag("Next Dialog")==null && getChildFragmentManager().findFragmentByTag("Now Dialog")==null) {

            // The passed view takes precedence over getView(). When both are null, the holder from
            // the previous call is reused.
            if (rView != null) {
                nowAndNextHolder = new NowAndNextHolder(rView);
            } else if (getView() != null)
                nowAndNextHolder = new NowAndNextHolder(getView());

            // The add-device prompt appears only for a loaded, empty device list. An empty list
            // that is not yet loaded falls through to the later branches.
            if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() == 0 && Account.getInstance().getCurrentSite().isLogicalDevicesLoaded()) {

                nowAndNextHolder.addDevice.setTypeface(latoReg);

                // A nonzero primary colour selects the site's second colour for the button;
                // otherwise the default green is used.
                if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getPrimaryColor() != 0)
                    nowAndNextHolder.addDevice.setBackgroundColor(Account.getInstance().getCurrentSite().getSecondColor());
                else
                    nowAndNextHolder.addDevice.setBackgroundColor(getResources().getColor(R.color.SENowGreen));

                nowAndNextHolder.addDevice.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getId() != null) {
                            // The add-device flow starts only when the refresh item exists and has
                            // no action view attached.
                            if(((MainActivity) getActivity()).getRefresh()!=null && ((MainActivity) getActivity()).getRefresh().getActionView() == null) {
                                Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
                                Bundle b = new Bundle();
                                // "add_device" and "siteId" are the extras passed to
                                // CreateAccountActivity for the add-device flow.
                                b.putBoolean("add_device", true);
                                b.putString("siteId", Account.getInstance().getCurrentSite().getId());
                                intent.putExtras(b);
                                startActivity(intent);
                            }
                        }
                    }
                });

                nowAndNextHolder.nowAndNext.setVisibility(View.GONE);
                nowAndNextHolder.ecoIQContainer.setVisibility(View.GONE);
                nowAndNextHolder.addDevice.setVisibility(View.VISIBLE);
            } else if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0 && viewPager.getCurrentItem() <= Account.getInstance().getCurrentSite().getLogicalDevices().size() - 1 && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()) != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getProfile() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getProfile().getHasEcoIQ() == Boolean.TRUE && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getEcoIQState() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getEcoIQState().getValue() != null && (Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getEcoIQState().getValue().equals("ENABLED") || Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getEcoIQState().getValue().equals("SUSPENDED"))) {

                try {

                    nowAndNextHolder.ecoIQDescription.setTypeface(latoBold);

                    LogicalDevice logicalDevice = Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem());
                    LogicalDevice.HMI HMI = null;
                    String ecoIQDescription = "";
                    String logicalDeviceId = "";
                    String currentEffectiveHCMode = "";
                    Boolean renderEcoIQSectionAsUsual = Boolean.TRUE;

                    if (logicalDevice != null) {
                        HMI = logicalDevice.getHmi();
                        // Per the value check above, this is "ENABLED" or "SUSPENDED".
                        String logicalDeviceEcoIQState = HMI.getEcoIQState().getValue(); //"ENABLED" or "SUSPENDED"
                        logicalDeviceId = logicalDevice.getId();
                        // A null effective mode throws here, and the catch below only logs it.
                        // Panel visibility then stays as the previous call left it, because
                        // visibility is set only at the end of the try.
                        currentEffectiveHCMode = HMI.getEffectiveHCMode().getValue(); //"Cooling" or "Off" or "Heating"
                    }

                    // A device with no entry in the map is always rendered the usual way.
                    if (logicalDeviceEcoIQUiStateMap.containsKey(logicalDeviceId)) {
                        EcoIQUiState currentEcoIQUiState = logicalDeviceEcoIQUiStateMap.get(logicalDeviceId);
                        Date now = new Date();

                        // Show a "waiting for" message for up to 3 minutes after a button press
                        if (currentEcoIQUiState.getOriginalEffectiveHCMode().equals("Cooling")) {
                            // The elapsed time since the fast poll started is in milliseconds;
                            // dividing by 60000 gives minutes. For example, 150000 ms is 2.5
                            // minutes and still shows the waiting text, while 180000 ms is 3.0
                            // minutes and falls back to the usual text.
                            if (currentEcoIQUiState.getButtonPressed().equals("up") && currentEffectiveHCMode.equals("Cooling") && ((Double.parseDouble(String.valueOf(now.getTime() - currentEcoIQUiState.getFastPollStart().getTime())) / 60000) < 3)) {
                                adapter.changeEcoIQColorToYellow();
                                ecoIQDescription = getString(R.string.waiting_for) + " " + logicalDevice.getName().toUpperCase() + " " + getString(R.string.to_stop_cooling);
                                nowAndNextHolder.ecoIQDescription.setText(ecoIQDescription);
                                renderEcoIQSectionAsUsual = Boolean.FALSE;
                            }
                        } else if (currentEcoIQUiState.getOriginalEffectiveHCMode().equals("Heating")) {
                            if (currentEcoIQUiState.getButtonPressed().equals("down") && currentEffectiveHCMode.equals("Heating") && ((Double.parseDouble(String.valueOf(now.getTime() - currentEcoIQUiState.getFastPollStart().getTime())) / 60000) < 3)) {
                                adapter.changeEcoIQColorToBlue();
                                ecoIQDescription = getString(R.string.waiting_for) + " " + logicalDevice.getName().toUpperCase() + " " + getString(R.string.to_stop_heating);
                                nowAndNextHolder.ecoIQDescription.setText(ecoIQDescription);
                                renderEcoIQSectionAsUsual = Boolean.FALSE;
                            }
                        } else {
                            // Starting from "Off", the message shows only while the device is
                            // still off. "up" means waiting for heating to start and "down" means
                            // waiting for cooling to start; any other button value keeps the usual
                            // rendering.
                            if (currentEcoIQUiState.getOriginalEffectiveHCMode().equals("Off") && currentEffectiveHCMode.equals("Off") && ((Double.parseDouble(String.valueOf(now.getTime() - currentEcoIQUiState.getFastPollStart().getTime())) / 60000) < 3)) {
                                if (currentEcoIQUiState.getButtonPressed().equals("up")) {
                                    adapter.changeEcoIQColorToYellow();
                                    ecoIQDescription = getString(R.string.waiting_for) + " " + logicalDevice.getName().toUpperCase() + " " + getString(R.string.to_start_heating);
                                    nowAndNextHolder.ecoIQDescription.setText(ecoIQDescription);
                                    renderEcoIQSectionAsUsual = Boolean.FALSE;
                                } else if (currentEcoIQUiState.getButtonPressed().equals("down")) {
                                    adapter.changeEcoIQColorToBlue();
                                    ecoIQDescription = getString(R.string.waiting_for) + " " + logicalDevice.getName().toUpperCase() + " " + getString(R.string.to_start_cooling);
                                    nowAndNextHolder.ecoIQDescription.setText(ecoIQDescription);
                                    renderEcoIQSectionAsUsual = Boolean.FALSE;
                                }
                            }
                        }
                    }

                    // The default description and primary colour are used when no "waiting for"
                    // message applies.
                    if (renderEcoIQSectionAsUsual) {
                        ecoIQDescription = getEcoIQDescriptionText();
                        nowAndNextHolder.ecoIQDescription.setText(ecoIQDescription);
                        adapter.changeEcoIQColorToPrimaryColor();
                    }

                    // --Begin -- Setup the Siri Wave animation...
                    if (HMI != null && HMI.getEcoIQState().getValue().equals("ENABLED") && !HMI.getEffectiveHCMode().getValue().equals("Off") && !ecoIQWaveRendered) { //It is active, so set up the wave...
                        ecoIQWaveRendered=true;
                        // The wave spans the document width, is 25 pixels high, and draws all
                        // three colours as white.
                        final String Src1 = "javascript:$(function() {var $siri_ios9 = document.getElementById('ecoIQWave_Container');var $width = parseInt($(document).width(), 10);SiriWave9.prototype.COLORS = [[255, 255, 255],[255, 255, 255],[255, 255, 255]];var SW9 = new SiriWave9({width: $width,height: 25,speed: 0.1,amplitude: 1,container: $siri_ios9,color: '#ffffff',autostart: true});});";
                        // The script is copied into a final local so the anonymous client below
                        // can capture it.
                        final String Src = Src1;

                        WebSettings webSettings = nowAndNextHolder.ecoIQWave.getSettings();
                        webSettings.setJavaScriptEnabled(Boolean.TRUE);
                        nowAndNextHolder.ecoIQWave.setBackgroundColor(getResources().getColor(R.color.transparent));
                        nowAndNextHolder.ecoIQWave.setWebViewClient(new WebViewClient());
                        nowAndNextHolder.ecoIQWave.setWebChromeClient(new WebChromeClient());
                        nowAndNextHolder.ecoIQWave.setClickable(Boolean.TRUE);
                        nowAndNextHolder.ecoIQWave.setVerticalScrollBarEnabled(false);
                        nowAndNextHolder.ecoIQWave.setHorizontalScrollBarEnabled(false);

                        nowAndNextHolder.ecoIQWave.loadUrl("file:///android_asset/html/ecoIQWaveMarkup.html");
                        nowAndNextHolder.ecoIQWave.setVisibility(View.VISIBLE);
                        nowAndNextHolder.ecoIQPauseImage.setVisibility(View.GONE);

                        // loadUrl only queues the page load, so onPageFinished is delivered to
                        // this client rather than to the plain one set above. The wave script runs
                        // only after the page and its scripts have loaded.
                        nowAndNextHolder.ecoIQWave.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                // The container is emptied before the wave script runs, so a
                                // second onPageFinished does not leave two waves inside it.
                                view.loadUrl("javascript:$(function() {jQuery('#ecoIQWave_Container').empty();});");
                                view.loadUrl(Src);
                            }
                        });
                    } else if (!HMI.getEcoIQState().getValue().equals("ENABLED") || ((HMI.getEcoIQState().getValue().equals("ENABLED") && HMI.getEffectiveHCMode().getValue().equals("Off")))) { //It is NOT active, so don't show the wave...
                        nowAndNextHolder.ecoIQWave.setVisibility(View.GONE);
                        nowAndNextHolder.ecoIQPauseImage.setVisibility(View.VISIBLE);
                        ecoIQWaveRendered=false;
                    }
                    // --End -- Setup the Siri Wave animation...

                    nowAndNextHolder.ecoIQContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleEcoIQContainerClick(v, logicalDevice.getHmi().getEcoIQState().getValue(), logicalDevice);
                        }
                    });

                    nowAndNextHolder.nowAndNext.setVisibility(View.GONE);
                    nowAndNextHolder.addDevice.setVisibility(View.GONE);
                    nowAndNextHolder.ecoIQContainer.setVisibility(View.VISIBLE);
                } catch (Exception ex){
                    Log.d("ThermostatFragment", "EXCEPTION: Failed to set up the Eco IQ view in the Now & Next portion of the thermostat fragment..." + ex.toString());
                }
            } else if (viewPager != null && Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > viewPager.getCurrentItem() && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getStatus() != null && !Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getStatus().equals("ONLINE")) {

                nowAndNextHolder.nowImage.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf"));
                nowAndNextHolder.nowTitle.setTypeface(latoBold);
                nowAndNextHolder.nowStatus.setTypeface(latoReg);

                nowAndNextHolder.nowImage.setText(getIcon("Off"));
                nowAndNextHolder.nowStatus.setText(getLabel("Offline"));

                nowAndNextHolder.nextImage.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf"));
                nowAndNextHolder.nextTitle.setTypeface(latoBold);
                nowAndNextHolder.nextStatus.setTypeface(latoReg);

                nowAndNextHolder.nextTitle.setText(getString(R.string.NEXT) + ": " + getString(R.string.nullstr));
                nowAndNextHolder.nextStatus.setText(getString(R.string.nullstr));

                nowAndNextHolder.addDevice.setVisibility(View.GONE);
                nowAndNextHolder.ecoIQContainer.setVisibility(View.GONE);
                nowAndNextHolder.nowAndNext.setVisibility(View.VISIBLE);

            } else {

                nowAndNextHolder.nowImage.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf"));
                nowAndNextHolder.nowTitle.setTypeface(latoBold);
                nowAndNextHolder.nowStatus.setTypeface(latoReg);

                try {

                    // The placeholder temperature remains when no profile or setpoint matches
                    // below.
                    String nowTemp = ", " + getString(R.string.nullstr) + degree;

                    // The pager index is not range-checked in this branch. An index past the end
                    // of the list throws, and the catch below shows the Off icon and label.
                    if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0 && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()) != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getSettings() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getOperatingHCMode() != null) {

                        LogicalDevice.HMI HMI = Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi();
                        LogicalDevice.Settings Settings = Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getSettings();
                        Attribute OperatingHCMode = Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getOperatingHCMode();

                        nowAndNextHolder.nowImage.setText(getIcon(HMI.getNow().getValue()));

                        if (HMI.getStatus() != null && HMI.getStatus().equals("ONLINE"))
                        {

                            // A setpoint is added only when the device is ONLINE and its mode is
                            // not "Off". Otherwise the temperature stays as the placeholder.
                            if(HMI.getMode()!=null && HMI.getMode().getValue()!=null && !HMI.getMode().getValue().equals("Off")) {
                                if (OperatingHCMode.getValue() != null && OperatingHCMode.getValue().equals("Heating")) {

                                    if(HMI.getNow()!=null && HMI.getNow().getValue()!=null) {
                                        if (HMI.getNow().getValue().equals("Home"))
                                            nowTemp = ", " + roundTemp(Settings.getHomeHeatSetpoint().getValue()) + degree;
                                        if (HMI.getNow().getValue().equals("Away"))
                                            nowTemp = ", " + roundTemp(Settings.getAwayHeatSetpoint().getValue()) + degree;
                                        if (HMI.getNow().getValue().equals("Sleep"))
                                            nowTemp = ", " + roundTemp(Settings.getSleepHeatSetpoint().getValue()) + degree;
                                    }
                                } else if (OperatingHCMode.getValue().equals("Cooling")) {

                                    if(HMI.getNow()!=null && HMI.getNow().getValue()!=null) {

                                        if (HMI.getNow().getValue().equals("Home"))
                                            nowTemp = ", " + roundTemp(Settings.getHomeCoolSetpoint().getValue()) + degree;
                                        if (HMI.getNow().getValue().equals("Away"))
                                            nowTemp = ", " + roundTemp(Settings.getAwayCoolSetpoint().getValue()) + degree;
                                        if (HMI.getNow().getValue().equals("Sleep"))
                                            nowTemp = ", " + roundTemp(Settings.getSleepCoolSetpoint().getValue()) + degree;
                                    }
                                }

                                // In Manual, the HMI's own setpoint replaces the profile setpoint.
                                // Any operating mode other than Heating takes the cooling
                                // setpoint.
                                if(HMI.getNow()!=null && HMI.getNow().getValue()!=null && HMI.getNow().getValue().equals("Manual")){
                                    if (OperatingHCMode.getValue().equals("Heating"))
                                        nowTemp=", "+roundTemp(HMI.getHeatingSetpoint().getValue())+degree;
                                    else
                                        nowTemp=", "+roundTemp(HMI.getCoolingSetpoint().getValue())+degree;
                                }
                            }
                        }

                        // A "Manual" label outside English is shown at a smaller size
                        if((HMI.getNow()!=null && HMI.getNow().getValue()!=null && !HMI.getNow().getValue().equals("Manual")) || getActivity().getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("EN"))
                            nowAndNextHolder.nowStatus.setText(getLabel(HMI.getNow().getValue()) + nowTemp);
                        else {
                            SpannableString span = new SpannableString(getLabel(HMI.getNow().getValue()) + nowTemp);
                            // The whole string, including the temperature, is drawn at 80%, so
                            // 20sp text renders at 16sp.
                            span.setSpan(new RelativeSizeSpan(0.80f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            nowAndNextHolder.nowStatus.setText(span);
                        }

                    }
                } catch (Exception ex) {
                    Log.d("ThermostatFragment", "EXCEPTION: Unable to set Now... " + ex.toString());
                    nowAndNextHolder.nowImage.setText(getIcon("Off"));
                    nowAndNextHolder.nowStatus.setText(getLabel("Off"));
                }

                nowAndNextHolder.nextImage.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf"));
                nowAndNextHolder.nextTitle.setTypeface(latoBold);
                nowAndNextHolder.nextStatus.setTypeface(latoReg);

                try {

                    if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0 && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()) != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getSettings() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getOperatingHCMode() != null) {

                        LogicalDevice.HMI HMI = Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi();
                        LogicalDevice.Settings Settings = Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getSettings();
                        Attribute OperatingHCMode = Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getOperatingHCMode();

                        // A Manual control mode has no upcoming schedule entry, so Next shows the
                        // Off icon and "schedule off" without a time.
                        if (HMI.getControlMode() != null && HMI.getControlMode().getValue() != null && HMI.getControlMode().getValue().equals("Manual")) {
                            nowAndNextHolder.nextImage.setText(getIcon("Off"));
                            nowAndNextHolder.nextStatus.setText(getString(R.string.schedule_off));
                            nowAndNextHolder.nextTitle.setText(getString(R.string.NEXT));
                        } else {

                            // getNext() is dereferenced here before the null checks below. A null
                            // next lands in the catch, which shows Off and the placeholder.
                            nowAndNextHolder.nextImage.setText(getIcon(HMI.getNext().getValue().getProfile()));
                            // The title reads "NEXT: " followed by the start value of the next
                            // entry.
                            nowAndNextHolder.nextTitle.setText(getString(R.string.NEXT) + ": " + HMI.getNext().getValue().getStart());

                            String nextTemp = ", " + getString(R.string.nullstr) + degree;

                            if (OperatingHCMode.getValue() != null && OperatingHCMode.getValue().equals("Heating")) {

                                if(HMI.getNext()!=null && HMI.getNext().getValue()!=null && HMI.getNext().getValue().getProfile()!=null) {
                                    if (HMI.getNext().getValue().getProfile().equals("Home"))
                                        nextTemp = ", " + roundTemp(Settings.getHomeHeatSetpoint().getValue()) + degree;
                                    if (HMI.getNext().getValue().getProfile().equals("Away"))
                                        nextTemp = ", " + roundTemp(Settings.getAwayHeatSetpoint().getValue()) + degree;
                                    if (HMI.getNext().getValue().getProfile().equals("Sleep"))
                                        nextTemp = ", " + roundTemp(Settings.getSleepHeatSetpoint().getValue()) + degree;
                                }
                            } else if (OperatingHCMode.getValue() != null && OperatingHCMode.getValue().equals("Cooling")) {

                                if(HMI.getNext()!=null && HMI.getNext().getValue()!=null && HMI.getNext().getValue().getProfile()!=null) {
                                    if (HMI.getNext().getValue().getProfile().equals("Home"))
                                        nextTemp = ", " + roundTemp(Settings.getHomeCoolSetpoint().getValue()) + degree;
                                    if (HMI.getNext().getValue().getProfile().equals("Away"))
                                        nextTemp = ", " + roundTemp(Settings.getAwayCoolSetpoint().getValue()) + degree;
                                    if (HMI.getNext().getValue().getProfile().equals("Sleep"))
                                        nextTemp = ", " + roundTemp(Settings.getSleepCoolSetpoint().getValue()) + degree;
                                }
                            }

                            // When the operating mode is neither Heating nor Cooling, the label
                            // keeps the placeholder temperature.
                            nowAndNextHolder.nextStatus.setText(getLabel(HMI.getNext().getValue().getProfile()) + nextTemp);
                        }
                    }
                } catch (Exception ex) {
                    Log.d("ThermostatFragment", "EXCEPTION: Unable to set Next... " + ex.toString());
                    nowAndNextHolder.nextImage.setText(getIcon("Off"));
                    nowAndNextHolder.nextStatus.setText(getString(R.string.nullstr));
                    nowAndNextHolder.nextTitle.setText(getString(R.string.NEXT));
                }

                try {

                    if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null) {

                        Site curSite = Account.getInstance().getCurrentSite();
                        // The panel fades from the transitional colour to the primary colour. A
                        // zero transitional colour starts at the primary colour, so no change is
                        // visible. The animation runs only when the target colour is nonzero.
                        Integer colorFrom = curSite.getTransColor();
                        // Zero counts as an unset colour, both for the start colour and for the
                        // target check below.
                        if (colorFrom == 0)
                            colorFrom = curSite.getPrimaryColor();
                        Integer colorTo = curSite.getPrimaryColor();
                        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);

                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                // The cast holds because ArgbEvaluator yields Integer colours.
                                nowAndNextHolder.nowLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
                            }
                        });

                        if (colorTo != 0)
                            colorAnimation.start();

                        Integer cFrom = curSite.getSecondTransColor();
                        if (cFrom == 0)
                            cFrom = curSite.getSecondColor();
                        Integer cTo = curSite.getSecondColor();
                        ValueAnimator cAnim = ValueAnimator.ofObject(new ArgbEvaluator(), cFrom, cTo);

                        cAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                nowAndNextHolder.nextLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
                            }
                        });

                        if (cTo != 0)
                            cAnim.start();
                    }
                } catch (Exception ex) {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception in theme... " + ex.toString());
                }

                // This listener opens a new Now dialog on every tap, with no check for one already
                // showing.
                nowAndNextHolder.nowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NowDialog nowDialog = new NowDialog();
                        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                        // The back-stack entry lets Back dismiss the dialog through the child
                        // fragment manager.
                        fragmentTransaction.addToBackStack( "Now Dialog" );
                        nowDialog.show(fragmentTransaction, "Now Dialog");
                    }
                });

                nowAndNextHolder.nextLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While the Next dialog opens, the panel turns white and its text takes
                        // the site's second colour. If reading that colour throws, the text uses
                        // the default green.
                        nowAndNextHolder.nextLayout.setBackgroundColor(getResources().getColor(R.color.white));

                        if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null) {
                            // This lookup stops repeated taps from stacking a second Next dialog.
                            // The dialog is shown under the same tag the guard at the top of the
                            // method looks for.
                            if(getChildFragmentManager().findFragmentByTag("Next Dialog")==null) {
                                Site curSite = Account.getInstance().getCurrentSite();
                                try {
                                    nowAndNextHolder.nextImage.setTextColor(curSite.getSecondColor());
                                    nowAndNextHolder.nextTitle.setTextColor(curSite.getSecondColor());
                                    nowAndNextHolder.nextStatus.setTextColor(curSite.getSecondColor());
                                } catch(Exception e){
                                    nowAndNextHolder.nextImage.setTextColor(getResources().getColor(R.color.SENextGreen));
                                    nowAndNextHolder.nextTitle.setTextColor(getResources().getColor(R.color.SENextGreen));
                                    nowAndNextHolder.nextStatus.setTextColor(getResources().getColor(R.color.SENextGreen));
                                }

                                ThermostatFragment.NextDialog nextDialog = new ThermostatFragment.NextDialog();
                                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                                fragmentTransaction.addToBackStack( "Next Dialog" );
                                nextDialog.show(fragmentTransaction, "Next Dialog");
                            }
                        }
                    }

                });

                nowAndNextHolder.addDevice.setVisibility(View.GONE);
                nowAndNextHolder.ecoIQContainer.setVisibility(View.GONE);
                nowAndNextHolder.nowAndNext.setVisibility(View.VISIBLE);
            }
        }
    }

    // toggles Eco IQ between paused and enabled, then resets the description and updates the server
    private void handleEcoIQContainerClick(View v, String ecoIQState, LogicalDevice logicalDevice) {
        try {
            String newEcoIQState;
            if(ecoIQState.equals("SUSPENDED")) {
                // Tracking...
                Tracker tracker = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
                tracker.send(new HitBuilders.EventBuilder().setCategory("Eco IQ").setAction("Enable").setLabel("Wiser Air").build());

                newEcoIQState = "ENABLED";
                // The local model is updated before the server call, so the reset description
                // already reads the new state.
                logicalDevice.getHmi().getEcoIQState().setValue("ENABLED");
            } else {
                // Tracking...
                Tracker tracker = ((TrackApplication)getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
                tracker.send(new HitBuilders.EventBuilder().setCategory("Eco IQ").setAction("Pause").setLabel("Wiser Air").build());

                newEcoIQState = "SUSPENDED";
                logicalDevice.getHmi().getEcoIQState().setValue("SUSPENDED");
            }

            // Reset Description
            EcoIQDescriptionResetRunnable ecoIQDescriptionResetRunnable = new EcoIQDescriptionResetRunnable();
            // Posting queues the reset on the view's message queue, so it runs on the UI thread
            // after this click handler returns.
            v.post(ecoIQDescriptionResetRunnable);

            // Update Server
            networkTask_setEcoIQState(logicalDevice.getId(), newEcoIQState);
        } catch(Exception ex) {
            Log.d("ThermostatFragment", "EXCEPTION: Unable to handle Eco IQ Container click..." + ex.toString());
        }
    }

    // returns the current ecoIQDescrip Text without updating UI.
    public String getEcoIQDescriptionText()
    {
        Site site = Account.getInstance().getCurrentSite();
        int position = viewPager.getCurrentItem();
        // Assumes the pager position indexes the site's logical devices in the same order.
        LogicalDevice logicalDevice = site.getLogicalDevices().get(position);
        LogicalDevice.HMI hmi     = logicalDevice.getHmi();
        logicalDevice.getSettings();
        hmi.getOperatingHCMode().getValue();
        String effectiveTMode = hmi.getEffectiveHCMode().getValue();
        String ecoIQState = hmi.getEcoIQState().getValue();

        String ecoIQDescrip;
        // A null or unknown Eco IQ state falls through to the conserving-energy text.
        if(ecoIQState != null && ecoIQState.equals("SUSPENDED")) {
            ecoIQDescrip = getString(R.string.system_is_off) + " ・ " + getString(R.string.eco_iq_is_paused);
        } else if(ecoIQState != null && ecoIQState.equals("ENABLED")) {

            if(effectiveTMode != null && effectiveTMode.equals("Heating"))
                ecoIQDescrip = getString(R.string.eco_iq_is_heating) + " " + logicalDevice.getName().toUpperCase();
            else if(effectiveTMode != null && effectiveTMode.equals("Cooling"))
                ecoIQDescrip = getString(R.string.eco_iq_is_cooling) + " " + logicalDevice.getName().toUpperCase();
            else
                ecoIQDescrip = getString(R.string.eco_iq_is_conserving_energy);
        } else {
            ecoIQDescrip = getString(R.string.eco_iq_is_conserving_energy);
        }
        return ecoIQDescrip;
    }

    public String roundTemp(String value) {
        String temp;

        if( Account.getInstance() != null && Account.getInstance().getTemperatureUnit() != null && Account.getInstance().getTemperatureUnit().equals( "F")) {
            // Keeps the first two characters of Double.toString, so a rounded 72.0 becomes "72",
            // dropping the ".0".
            temp = Double.toString( round( Double.parseDouble( value ))).substring( 0, 2);
        } else {
            // Doubling before round and halving after puts Celsius on half-degree steps; if round
            // gives the nearest whole number, 21.3 becomes 42.6, then 43, then "21.5".
            temp = Double.toString( round( Double.parseDouble(value) * 2.0 ) / 2.0);
        }
        return temp;
    }

    private String getLabel( String mode ) {
        String label;

        // The mode must not be null; any unrecognised mode gets the nullstr label.
        if( mode.equals( "Home"))
            label =  getString( R.string.home);
        else if( mode.equals( "Away"))
            label =  getString( R.string.away_now);
        else if( mode.equals( "Offline"))
            label =  getString( R.string.offline);
        else if( mode.equals( "Sleep"))
            label =  getString( R.string.sleep_now);
        else if( mode.equals( "Manual"))
            label =  getString( R.string.comfort);
        else if( mode.equals( "Off"))
            label =  getString( R.string.off);
        else
            label =  getString( R.string.nullstr);

        return label;
    }

    // update displayed background image to match site image
    // set "showFancyStuff = false" to skip the fade animation
    public void setBackgroundImage( boolean showFancyStuff) {

        try {
            // set up image
            Bitmap bMap = null;
            if( Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getImage() != null ) {
                // use site background image if set
                bMap = ((BitmapDrawable) Account.getInstance().getCurrentSite().getImage()).getBitmap();
            } else {
                // use default image - sunny
                bMap = BitmapFactory.decodeResource( getResources(), R.drawable.weather_stock_sunny3 );
            }

            // SCALE THE IMAGE
            /*
            The image is scaled to maintain the image aspect ratio and
            to set the proper height so the header row view does not need to be
            shrunk to get width enough to do parallex.
             */
            int width = bMap.getWidth();
            int height = bMap.getHeight();

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int screenHeight = size.y;
            int screenWidth = size.x;

            // Portrait scales to screen height, so a 1000x500 image on a 1080x1920 screen gets
            // ratio 3.84 and becomes 3840x1920, wide enough to scroll sideways behind the pages.
            float scaleRatio = (float)screenHeight / (float)height;
            int portrait = getResources().getConfiguration().orientation;
            // Landscape scales to screen width instead, keeping the aspect ratio.
            if( portrait == Configuration.ORIENTATION_LANDSCAPE) {
                scaleRatio = (float) screenWidth / (float) width;
            }

            Matrix matrix = new Matrix();
            matrix.postScale(scaleRatio, scaleRatio);

            //pass in the altered props
            //note the new height and width are calculated during this process too
            //aswell as the scaled bitmap
            Bitmap bMapScaled = Bitmap.createBitmap(bMap,0,0,width,height,matrix,true);

            // update layout param width/height to match new bitmap size
            ViewGroup.LayoutParams layoutParams = parallaxView.getLayoutParams();
            // The view is sized to the scaled bitmap so the scroll view has the full width to
            // scroll across.
            layoutParams.width = bMapScaled.getWidth();
            layoutParams.height = bMapScaled.getHeight();
            parallaxView.setLayoutParams(layoutParams);

            // update the view width to match bitmap width or the parallax scroolView doesn't scroll correctly
            parallaxView.setRight( bMapScaled.getWidth());

            // display scaled background image
            if( showFancyStuff) {
                imageViewAnimatedChange( getActivity(), parallaxView, bMapScaled);
            } else {
                parallaxView.setImageBitmap( bMapScaled );
            }

            // set initial parallax position to match scrollPosition
            parallaxScrollView.scrollTo( (Math.round(viewPager.getCurrentItem() * screenWidth / 4.f)), 0);

        } catch( OutOfMemoryError | Exception e ) {
            Log.d( "ThermostatFragment", ("EXCEPTION: Exception thrown in background image load... " + e.toString()));
        }
     }

    /**
     * Fades out, swaps the bitmap only when the fade-out ends, then fades in, so the old image is
     * never replaced while still visible.
     */
    public static void imageViewAnimatedChange(Context c, final ImageView v, final Bitmap bitMap) {
        final Animation anim_out = AnimationUtils.loadAnimation(c, R.anim.fade_out);
        final Animation anim_in  = AnimationUtils.loadAnimation(c, R.anim.fade_in);
        anim_out.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation)
            {
                v.setImageBitmap(bitMap);
                anim_in.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                v.startAnimation(anim_in);
            }
        });
        v.startAnimation(anim_out);
    }

    public void setWeatherAlert(View v) {
        try {
            if (v == null) {
                // With no view passed, the fragment's own root view is used; if that is also null,
                // nothing is changed.
                v = getView();
            }
            if (v != null) {
                TextView weatherAlert = (TextView) v.findViewById(R.id.weather_alert);
                if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getWeatherAlert() != null && Account.getInstance().getCurrentSite().getWeatherAlert().getMessage() != null) {
                    weatherAlert.setText(Account.getInstance().getCurrentSite().getWeatherAlert().getMessage().toUpperCase());

                    Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");
                    weatherAlert.setTypeface(typeFace);
                    weatherAlert.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                } else {
                    // INVISIBLE keeps the alert's layout space, so the surrounding layout does not
                    // shift.
                    weatherAlert.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception ex) {
            Log.d("ThermostatFragment", "EXCEPTION: Exception thrown while trying to set weather alert... " + ex.toString());
        }
    }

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
                        && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()) != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi() != null
                        && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getStatus() != null
                        && !Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getStatus().equals("ONLINE")) {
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
                LogicalDevice logicalDevice = currentSite.getLogicalDevices().get(viewPager.getCurrentItem());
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
                LogicalDevice logicalDevice = currentSite.getLogicalDevices().get(viewPager.getCurrentItem());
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
                        && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getBoost() != null
                        && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getBoost().getValue() != null
                        && Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getBoost().getValue().getState() != null) {
                    // The timer writes the remaining seconds back into this boostValue every tick.
                    // A later call to setGreeting therefore restarts the countdown from what is
                    // left rather than from the full boost.
                    final BoostAttribute.BoostValue boostValue = Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getHmi().getBoost().getValue();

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
                                    ((BoostAdjustDialogFragment)dialog).setLogicalDeviceId(Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getId());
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
                        Weather.Daily dailyForecast = Account.getInstance().getCurrentSite().getWeather().getDailyForecast().get(0);

                        double probPrecip = dailyForecast.getProbPrecip();

                        // A probability of zero or below adds no weather line.
                        if (probPrecip > 0) {
                            String anOrA = getString(R.string.theres_a);
                            // The article is chosen on the rounded percentage that is displayed.
                            // For example, 84.6 rounds to 85 and takes "an".
                            if ((Math.round(probPrecip) > 79 && Math.round(probPrecip) < 90) || Math.round(probPrecip) == 18 || Math.round(probPrecip) == 11 || Math.round(probPrecip) == 8) {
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
                forecastLow.setText(Long.toString(Math.round(mySite.getDaily().get(0).getMinTemperature())) + degree);
                forecastHigh.setText(Long.toString(Math.round(mySite.getDaily().get(0).getMaxTemperature())) + degree);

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

        // Back from the add-device wizard the site has more devices than the pager counts: the
        // pager recounts them, and they are reloaded (Home then shows them again).
        if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null
                && Account.getInstance().getCurrentSite().getLogicalDevices().size() != NUM_TSTATS) {
            updateNumStats();
            ((MainActivity) getActivity()).networkTask_loadDevices(Account.getInstance().getCurrentSite().getId());
        }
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
        adapter.volleyTask_startBoost(Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getId());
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
                    LogicalDevice ld = Account.getInstance().getCurrentSite().getLogicalDevices().get(position);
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
                    return e.toString();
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
                    LogicalDevice ld = Account.getInstance().getCurrentSite().getLogicalDevices().get(position);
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
                    return e.toString();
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
                    return e.toString();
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

                    LogicalDevice ld = Account.getInstance().getCurrentSite().getLogicalDevices().get(position);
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
                    return e.toString();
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

	/**
	 * Positive values round half up (21.5 becomes 22.0); zero and negatives round down (-0.4
	 * becomes -1.0, -2.5 becomes -3.0).
	 */
	public static double round(double number) {
		return number > 0 ? Math.round(number) : Math.floor(number);
	}

    /**
     * Dialog for viewing and editing the next scheduled event of the device on the current pager
     * page. It reaches that device and the fragment's views through getParentFragment(), which is
     * cast to ThermostatFragment. It must therefore be shown from a ThermostatFragment's child
     * fragment manager, and that parent must have a created view.
     *
     * Dialog for the "next" setting. currentNext, startingNextState and startingNextOffset must be
     * set before it closes. The close handlers compare currentNext against the starting values to
     * decide which analytics events to send. A null currentNext throws inside the try and is only
     * logged.
     */
    public static class NextDialog extends DialogFragment {
        /**
         * Degree sign, U+00B0, appended after rounded setpoints in the status text.
         */
        private char degree = (char) Integer.parseInt("00B0", 16);
        NextAttribute currentNext;
        /**
         * The entry at index 2 of the next-4 schedule, or null. It is used as the upper bound when
         * moving the event later.
         */
        NextAttribute.NextEvent nextNext;
        String startingNextState;
        int startingNextOffset;
        /**
         * Set by onCancel so that the onDismiss which follows it does not repeat the same work.
         */
        boolean cancelHandled;

        /**
         * Builds the dialog for the next scheduled event, fills it with the current device's data
         * and sets up the click handlers for its views.
         *
         * @return the dialog to display
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Fonts are loaded from assets on every onCreateDialog call. schneiderFont supplies
            // the glyphs for the icon characters set on plus, minus and the profile images.
            final Typeface arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
            final Typeface arialBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");
            Typeface schneiderFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf");

            // NextDialogTheme styles the dialog. The content comes from next_fragment.
            final Dialog diag = new Dialog(getActivity(), R.style.NextDialogTheme);
            diag.setContentView(R.layout.next_fragment);


            // Instantiating the starting variables.
            try
            {
                // Any failure along this lookup chain (no site, index out of range, missing HMI or
                // next attribute) lands in the catch below. The dialog still opens.
                currentNext = (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getHmi().getNext();
                // Snapshots are taken before any button modifies currentNext, so they hold the
                // state the dialog opened with.
                startingNextState = currentNext.getValue().getProfile();
                startingNextOffset = currentNext.getValue().getOffset();
                // The upper bound for moving the event later is the entry at index 2 of the next-4
                // schedule. It is used only when that list exists and has more than two entries;
                // otherwise nextNext is null, and isWithinRange and setOffsetToPositiveLimit
                // receive null.
                if(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getHmi().getNext4Schedule() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getHmi().getNext4Schedule().getValue().size()>2) nextNext = (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getHmi().getNext4Schedule().getValue().get(2));
                else nextNext = null;
            } catch (Exception e)
            {
                // This fallback gives the button handlers below an object to read and change
                // instead of a null currentNext. In this case nextNext is null, so there is no
                // later event to bound against.
                currentNext = new NextAttribute(new NextAttribute.NextEvent(), new Date().toString(), null, false);
                nextNext = null;
                Log.d("ThermostatFragment", "EXCEPTION: Unable to set the currentNext attribute... " + e.toString());
            }

            ((SwitchCompat) diag.findViewById(R.id.schedule_switch)).setTextOff(getString(R.string.off));
            ((SwitchCompat) diag.findViewById(R.id.schedule_switch)).setTextOn(getString(R.string.on));


            // Instantiating Schedule Switch and Responsive UI
            try
            {
                ((SwitchCompat) diag.findViewById(R.id.schedule_switch)).setChecked((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getHmi().getControlMode().getValue().equals("Schedule"));
                // The same four views are hidden or shown here and in the switch listener. Keep
                // the two lists in sync.
                if (!(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getHmi().getControlMode().getValue().equals("Schedule"))
                {
                    diag.findViewById(R.id.next_minute_layout).setVisibility(View.GONE);
                    diag.findViewById(R.id.profile_select_layout).setVisibility(View.GONE);
                    diag.findViewById(R.id.separator).setVisibility(View.GONE);
                    diag.findViewById(R.id.separator_two).setVisibility(View.GONE);
                }
                else
                {
                    diag.findViewById(R.id.next_minute_layout).setVisibility(View.VISIBLE);
                    diag.findViewById(R.id.profile_select_layout).setVisibility(View.VISIBLE);
                    diag.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                    diag.findViewById(R.id.separator_two).setVisibility(View.VISIBLE);
                }
            } catch (Exception e)
            {
                Log.d("ThermostatFragment", "EXCEPTION: Unable to set schedule switch in Next Fragment... " + e.toString());
            }
            ((SwitchCompat) diag.findViewById(R.id.schedule_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // The model and parent views are updated before the network call, so the screen
                // changes even if the request later fails.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
                {
                    // This try only covers the model and UI update. The schedule network call
                    // after it runs even when this block throws, passing isChecked and the current
                    // page index.
                    try
                    {
                        (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getHmi().getControlMode().setValue("Manual");

                        // When the switch is off, the schedule controls are hidden and the parent
                        // shows the Off icon and label. When it is on, the controls come back and
                        // the parent's next status is rebuilt from currentNext.
                        if (!isChecked)
                        {
                            diag.findViewById(R.id.next_minute_layout).setVisibility(View.GONE);
                            diag.findViewById(R.id.profile_select_layout).setVisibility(View.GONE);
                            diag.findViewById(R.id.separator).setVisibility(View.GONE);
                            diag.findViewById(R.id.separator_two).setVisibility(View.GONE);
                            ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setText(getIcon("Off"));
                            ((TextView) getParentFragment().getView().findViewById(R.id.next_status)).setText(getString(R.string.schedule_off));
                            ((TextView) getParentFragment().getView().findViewById(R.id.next_title)).setText(getString(R.string.NEXT));
                        }
                        else
                        {
                            diag.findViewById(R.id.next_minute_layout).setVisibility(View.VISIBLE);
                            diag.findViewById(R.id.profile_select_layout).setVisibility(View.VISIBLE);
                            diag.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                            diag.findViewById(R.id.separator_two).setVisibility(View.VISIBLE);
                            // nextTemp stays empty when the profile is not Home, Away or Sleep, or
                            // when the operating mode is neither Heating nor Cooling. In that case
                            // the status shows only the label. Otherwise it becomes ", " + rounded
                            // setpoint + degree sign, for example ", 21°" when roundTemp yields
                            // 21.
                            String nextTemp = "";
                            if (currentNext.getValue().getProfile().equals("Home"))
                            {
                                if(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Heating"))
                                {
                                    nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getHomeHeatSetpoint().getValue())) + degree;
                                }
                                else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Cooling"))
                                {
                                    nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getHomeCoolSetpoint().getValue())) + degree;
                                }
                            }
                            else if (currentNext.getValue().getProfile().equals("Away"))
                            {
                                if(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Heating"))
                                {
                                    nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getAwayHeatSetpoint().getValue())) + degree;
                                }
                                else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Cooling"))
                                {
                                    nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getAwayCoolSetpoint().getValue())) + degree;
                                }
                            }
                            else if (currentNext.getValue().getProfile().equals("Sleep"))
                            {
                                if(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Heating"))
                                {
                                    nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getSleepHeatSetpoint().getValue())) + degree;
                                }
                                else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Cooling"))
                                {
                                    nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getSleepCoolSetpoint().getValue())) + degree;
                                }
                            }
                            ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setText(getIcon(currentNext.getValue().getProfile()));
                            ((TextView) getParentFragment().getView().findViewById(R.id.next_status)).setText(getLabel(currentNext.getValue().getProfile()) + nextTemp);
                            ((TextView) getParentFragment().getView().findViewById(R.id.next_title)).setText(getString(R.string.NEXT) + ": " + currentNext.getValue().getStart());
                        }
                    } catch (Exception e)
                    {
                        Log.d("ThermostatFragment", "EXCEPTION: Unable to change back end and UI for switch... " + e.toString());
                    }

                    ((ThermostatFragment)getParentFragment()).networkTask_setSchedule(isChecked, ((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem());
                }
            });


            ((TextView) diag.findViewById(R.id.next_scheduled_event)).setTypeface(arialBold);
            ((TextView) diag.findViewById(R.id.schedule_on)).setTypeface(arialReg);
            ((TextView) diag.findViewById(R.id.away_text)).setTypeface(arialReg);
            ((TextView) diag.findViewById(R.id.sleep_text)).setTypeface(arialReg);
            ((TextView) diag.findViewById(R.id.home_text)).setTypeface(arialReg);
            ((TextView) diag.findViewById(R.id.add_thirty_text)).setTypeface(arialReg);
            ((TextView) diag.findViewById(R.id.subtract_thirty_text)).setTypeface(arialReg);
            ((TextView) diag.findViewById(R.id.plus)).setTypeface(schneiderFont);
            ((TextView) diag.findViewById(R.id.minus)).setTypeface(schneiderFont);
            ((TextView) diag.findViewById(R.id.home_image)).setTypeface(schneiderFont);
            ((TextView) diag.findViewById(R.id.away_image)).setTypeface(schneiderFont);
            ((TextView) diag.findViewById(R.id.sleep_image)).setTypeface(schneiderFont);

            ((TextView) diag.findViewById(R.id.plus)).setText(Character.valueOf('\uE61D').toString());
            ((TextView) diag.findViewById(R.id.minus)).setText(Character.valueOf('\uE61E').toString());
            ((TextView) diag.findViewById(R.id.home_image)).setText(getIcon("Home"));
            ((TextView) diag.findViewById(R.id.away_image)).setText(getIcon("Away"));
            ((TextView) diag.findViewById(R.id.sleep_image)).setText(getIcon("Sleep"));

            // Theming with the site colour is optional here. A failure leaves the layout's default
            // colours and is only logged.
            try
            {
                ((TextView) diag.findViewById(R.id.next_scheduled_event)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                ((GradientDrawable) ((TextView) diag.findViewById(R.id.plus)).getBackground()).setColor(Account.getInstance().getCurrentSite().getSecondColor());
                ((GradientDrawable) ((TextView) diag.findViewById(R.id.minus)).getBackground()).setColor(Account.getInstance().getCurrentSite().getSecondColor());
            } catch (Exception e)
            {
                Log.d("ThermostatFragment", "EXCEPTION: Exception thrown theming next fragment... " + e.toString());
            }

            // The add and subtract handlers update the parent's next_title from getStart() after
            // every change, so the shown start time follows the offset.
            diag.findViewById(R.id.add_thirty).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each tap moves the event 30 later. Past the allowed range, the offset is
                    // clamped by setOffsetToPositiveLimit instead, and the add button is disabled
                    // and greyed until the subtract button re-enables it. Example: offset 0 goes
                    // to 30 after one tap and 60 after two, if both are within range.
                    if (currentNext.getValue().isWithinRange(30, nextNext))
                    {
                        currentNext.getValue().setOffset(currentNext.getValue().getOffset() + 30);
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_title)).setText(getString(R.string.NEXT) + ": " + currentNext.getValue().getStart());
                    } else
                    {
                        currentNext.getValue().setOffsetToPositiveLimit(nextNext);
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_title)).setText(getString(R.string.NEXT) + ": " + currentNext.getValue().getStart());
                        // setClickable(false) is the only thing that blocks further taps. The
                        // opposite button's handler is the only place that turns it back on.
                        v.setClickable(false);
                        v.setBackgroundResource(R.color.SECoolGray);
                        ((GradientDrawable) ((TextView) diag.findViewById(R.id.plus)).getBackground()).setColor(getResources().getColor(R.color.SEDarkGray));
                        Toast.makeText(getActivity(), R.string.next_future_limit, Toast.LENGTH_SHORT).show();
                    }
                    // Moving later always leaves room to move earlier again, so subtract is
                    // re-enabled after every add tap, including the clamping branch.
                    diag.findViewById(R.id.subtract_thirty).setClickable(true);
                    diag.findViewById(R.id.subtract_thirty).setBackgroundColor(getResources().getColor(R.color.white));
                    ((GradientDrawable) ((TextView) diag.findViewById(R.id.minus)).getBackground()).setColor(getResources().getColor(R.color.SENowGreen));
                }
            });


            // SetTextI18n is suppressed because the title is built by concatenation.
            diag.findViewById(R.id.subtract_thirty).setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("SetTextI18n")
                public void onClick(View v) {

                    // Mirror of the add handler. The lower limit takes no argument, so it does not
                    // depend on nextNext. Hitting it disables subtract until an add tap re-enables
                    // it.
                    if (currentNext.getValue().isWithinRange(-30, nextNext))
                    {
                        currentNext.getValue().setOffset(currentNext.getValue().getOffset() - 30);
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_title)).setText(getString(R.string.NEXT) + ": " + currentNext.getValue().getStart());
                    } else
                    {
                        // The negative limit has no bound argument, unlike the positive limit.
                        currentNext.getValue().setOffsetToNegativeLimit();
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_title)).setText(getString(R.string.NEXT) + ": " + currentNext.getValue().getStart());
                        v.setClickable(false);
                        v.setBackgroundResource(R.color.SECoolGray);
                        ((GradientDrawable) ((TextView) diag.findViewById(R.id.minus)).getBackground()).setColor(getResources().getColor(R.color.SEDarkGray));
                        Toast.makeText(getActivity(), R.string.next_past_limit, Toast.LENGTH_SHORT).show();
                    }
                    // Add is re-enabled on every subtract tap, which undoes a disable left by the
                    // positive limit.
                    diag.findViewById(R.id.add_thirty).setClickable(true);
                    diag.findViewById(R.id.add_thirty).setBackgroundColor(getResources().getColor(R.color.white));
                    ((GradientDrawable) ((TextView) diag.findViewById(R.id.plus)).getBackground()).setColor(getResources().getColor(R.color.SENowGreen));
                }
            });

            // The initially highlighted profile is taken from the text already shown in the
            // parent's next_status view, matched by substring against localized strings. If that
            // text's format changes, no profile is highlighted. Only the first matching branch
            // applies.
            if (((TextView) getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains(getString(R.string.home)))
            {
                // The site's second colour is preferred. If reading it throws, the fixed
                // SENextGreen is used so the selected profile is still marked.
                try
                {
                    ((TextView) diag.findViewById(R.id.home_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    ((TextView) diag.findViewById(R.id.home_text)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());

                } catch (Exception e1)
                {
                    (((TextView) diag.findViewById(R.id.home_text))).setTextColor(getResources().getColor(R.color.SENextGreen));
                    ((TextView) diag.findViewById(R.id.home_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                }
                // The selected profile is marked with its circled glyph, scaled to 1.25 times the
                // text size over the whole string.
                SpannableString span = new SpannableString(getIcon("HomeCircle"));
                span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ((TextView) diag.findViewById(R.id.home_image)).setText(span);
            }
            else if (((TextView) getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains(getString(R.string.away_now)))
            {
                try
                {
                    ((TextView) diag.findViewById(R.id.away_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    ((TextView) diag.findViewById(R.id.away_text)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                } catch (Exception e1)
                {
                    (((TextView) diag.findViewById(R.id.away_text))).setTextColor(getResources().getColor(R.color.SENextGreen));
                    ((TextView) diag.findViewById(R.id.away_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                }
                SpannableString span = new SpannableString(getIcon("AwayCircle"));
                span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ((TextView) diag.findViewById(R.id.away_image)).setText(span);

            }
            else if (((TextView) getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains(getString(R.string.sleep_now)))
            {
                try
                {
                    ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                } catch (Exception e1)
                {
                    (((TextView) diag.findViewById(R.id.sleep_text))).setTextColor(getResources().getColor(R.color.SENextGreen));
                    ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                }
                SpannableString span = new SpannableString(getIcon("SleepCircle"));
                span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ((TextView) diag.findViewById(R.id.sleep_image)).setText(span);
            }

            // Selecting Home changes currentNext's profile and the parent fragment's display.
            // Nothing is sent to the network from this handler.
            diag.findViewById(R.id.home_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try
                    {
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    } catch (Exception e)
                    {
                        Log.d("ThermostatFragment", "EXCEPTION: Exception thrown attempting to theme the now button... " + e.toString());
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                    }
                    ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setText(getIcon("Home"));

                    // Highlight Home in the dialog, with the same colour fallback used at
                    // creation.
                    try
                    {
                        ((TextView) diag.findViewById(R.id.home_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                        (((TextView) diag.findViewById(R.id.home_text))).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    } catch (Exception e1)
                    {
                        (((TextView) diag.findViewById(R.id.home_text))).setTextColor(getResources().getColor(R.color.SENextGreen));
                        ((TextView) diag.findViewById(R.id.home_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                    }
                    SpannableString span = new SpannableString(getIcon("HomeCircle"));
                    span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    ((TextView) diag.findViewById(R.id.home_image)).setText(span);
                    // Same setpoint selection as in the switch listener, limited to the Home
                    // setpoints. A failure leaves nextTemp empty and only the label is shown.
                    String nextTemp = "";
                    try
                    {
                        if(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Heating"))
                        {
                            nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getHomeHeatSetpoint().getValue())) + degree;
                        }
                        else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Cooling"))
                        {
                            nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getHomeCoolSetpoint().getValue())) + degree;

                        }
                    } catch (Exception e)
                    {
                        Log.d("ThermostatFragment", "EXCEPTION: Unable to set Next... " + e.toString());
                    }

                    ((TextView) getParentFragment().getView().findViewById(R.id.next_status)).setText(getLabel("Home") + nextTemp);
                    ((TextView) diag.findViewById(R.id.away_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.away_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.away_image)).setText(getIcon("Away"));
                    ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.sleep_image)).setText(getIcon("Sleep"));
                    // The profile is written last, so it is updated even if the temperature lookup
                    // above failed and logged.
                    currentNext.getValue().setProfile("Home");

                }
            });

            // Away counterpart of the Home handler. It highlights Away and resets Home and Sleep
            // to grey with their plain glyphs.
            diag.findViewById(R.id.away_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try
                    {
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    } catch (Exception e)
                    {
                        Log.d("ThermostatFragment", "EXCEPTION: Exception thrown attempting to theme the now button... " + e.toString());
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                    }
                    ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setText(getIcon("Away"));

                    // Highlight Away in the dialog, with the same colour fallback used at
                    // creation.
                    try
                    {
                        ((TextView) diag.findViewById(R.id.away_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                        (((TextView) diag.findViewById(R.id.away_text))).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    } catch (Exception e1)
                    {
                        (((TextView) diag.findViewById(R.id.away_text))).setTextColor(getResources().getColor(R.color.SENextGreen));
                        ((TextView) diag.findViewById(R.id.away_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                    }
                    SpannableString span = new SpannableString(getIcon("AwayCircle"));
                    span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    ((TextView) diag.findViewById(R.id.away_image)).setText(span);
                    String nextTemp = "";
                    try
                    {
                        if(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Heating"))
                        {
                            nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getAwayHeatSetpoint().getValue())) + degree;
                        }
                        else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Cooling"))
                        {
                            nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getAwayCoolSetpoint().getValue())) + degree;
                        }
                    } catch (Exception e)
                    {
                        Log.d("ThermostatFragment", "EXCEPTION: Unable to set next... " + e.toString());
                    }

                    ((TextView) getParentFragment().getView().findViewById(R.id.next_status)).setText(getLabel("Away") + nextTemp);
                    ((TextView) diag.findViewById(R.id.home_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.home_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.home_image)).setText(getIcon("Home"));
                    ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.sleep_image)).setText(getIcon("Sleep"));
                    // The profile is written after the UI is updated and independently of the
                    // setpoint lookup.
                    currentNext.getValue().setProfile("Away");

                }
            });

            // Sleep counterpart of the Home handler. It highlights Sleep and resets Away and Home
            // to grey with their plain glyphs.
            diag.findViewById(R.id.sleep_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    } catch (Exception e)
                    {
                        Log.d("ThermostatFragment", "EXCEPTION: Exception thrown attempting to theme the now button... " + e.toString());
                        ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                    }
                    ((TextView) getParentFragment().getView().findViewById(R.id.next_image)).setText(getIcon("Sleep"));


                    // Highlight Sleep in the dialog, with the same colour fallback used at
                    // creation.
                    try
                    {
                        ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                        (((TextView) diag.findViewById(R.id.sleep_text))).setTextColor(Account.getInstance().getCurrentSite().getSecondColor());
                    } catch (Exception e1)
                    {
                        (((TextView) diag.findViewById(R.id.sleep_text))).setTextColor(getResources().getColor(R.color.SENextGreen));
                        ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(getResources().getColor(R.color.SENextGreen));
                    }
                    SpannableString span = new SpannableString(getIcon("SleepCircle"));
                    span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    ((TextView) diag.findViewById(R.id.sleep_image)).setText(span);
                    String nextTemp = "";
                    try
                    {
                        if(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Heating"))
                        {
                            nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getSleepHeatSetpoint().getValue())) + degree;
                        }
                        else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Cooling"))
                        {
                            nextTemp = ", " + roundTemp(((Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment)getParentFragment()).viewPager.getCurrentItem())).getSettings().getSleepCoolSetpoint().getValue())) + degree;
                        }
                    } catch (Exception e)
                    {
                        Log.d("ThermostatFragment", "EXCEPTION: Can't set next... " + e.toString());
                    }

                    ((TextView) getParentFragment().getView().findViewById(R.id.next_status)).setText(getLabel("Sleep") + nextTemp);
                    ((TextView) diag.findViewById(R.id.away_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.away_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.away_image)).setText(getIcon("Away"));
                    ((TextView) diag.findViewById(R.id.home_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.home_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
                    ((TextView) diag.findViewById(R.id.home_image)).setText(getIcon("Home"));
                    // The profile is written after the UI is updated and independently of the
                    // setpoint lookup.
                    currentNext.getValue().setProfile("Sleep");
                }
            });

            // Only closes the dialog. It does not restore currentNext from the starting snapshots.
            diag.findViewById(R.id.clear_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dismiss();
                }
            });

            // A transparent window background lets the layout's own shape show. Bottom and right
            // gravity anchors the dialog to that corner of the screen.
            Window window = diag.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Both flags are combined, so the dialog sits in the bottom-right corner rather than
            // centred.
            wlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            window.setAttributes(wlp);

            return diag;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            cancelHandled = true;

            // Fades the parent's next_layout from white to the site's second colour. The listener
            // runs on every frame after start() returns, outside this try.
            try {
                Integer colorFrom = getResources().getColor(R.color.white);
                Integer colorTo = Account.getInstance().getCurrentSite().getSecondColor();
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        getParentFragment().getView().findViewById(R.id.next_layout).setBackgroundColor((Integer) animator.getAnimatedValue());
                    }

                });
                colorAnimation.start();
            } catch (Exception e) {
                // Fallback when the animation cannot be set up: set the green background directly.
                // If even that fails, return skips restoring the text, the icon, the analytics and
                // the network update.
                try {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown when attempting to theme bottom button on dialog close... " + e.toString());
                    getParentFragment().getView().findViewById(R.id.next_layout).setBackgroundColor(getResources().getColor(R.color.SENextGreen));
                } catch (Exception ex) {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in next dialog fragment cancel... " + ex.toString());
                    return;
                }
            }

            // Runs whether the background was animated or set by the fallback.
            try {
                ((TextView)getParentFragment().getView().findViewById(R.id.next_title)).setTextColor(getResources().getColor(R.color.white));
                ((TextView)getParentFragment().getView().findViewById(R.id.next_status)).setTextColor(getResources().getColor(R.color.white));
                ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setTextColor(getResources().getColor(R.color.white));

                // The icon is chosen by substring match on the shown status text, checked in the
                // order Away, Sleep, Home, Manual. Any other text gets the Off icon. The match is
                // against the localized labels from getLabel.
                if(((TextView)getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains(getLabel("Away"))) {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Away"));
                }else if(((TextView)getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains(getLabel("Sleep"))) {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Sleep"));
                }else if(((TextView)getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains(getLabel("Home"))) {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Home"));
                }else if(((TextView)getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains(getLabel("Manual"))) {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Manual"));
                }else {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Off"));
                }

                // Analytics and the network update happen only when the device on the current
                // pager page is in "Schedule" control mode. Otherwise closing the dialog only
                // restyles the parent.
                if(Account.getInstance().getCurrentSite().getLogicalDevices().get((((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem())).getHmi().getControlMode().getValue().equals("Schedule")) {
                    Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);

                    // Profile-change event value: 1 for Away, 2 for Sleep, 0 for anything else,
                    // including Home. It is sent only when the profile differs from the one at
                    // open.
                    if(!currentNext.getValue().getProfile().equals(startingNextState)) {
                        String currentNextState = currentNext.getValue().getProfile();
                        int currentNextStateEnum = 0;
                        if(currentNextState.equals("Away"))
                            currentNextStateEnum = 1;
                        else if(currentNextState.equals("Sleep"))
                            currentNextStateEnum = 2;

                        t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Next")
                                        .setAction("Update")
                                        .setLabel("Wiser Air")
                                        .setValue(currentNextStateEnum)
                                        .build()
                        );
                    }

                    // Offset-change event, e.g. start 2 and now 3 gives +1 and value 3, while now
                    // 1 gives -1 and value 4. No change sends nothing. Values 3 and 4 share
                    // category, action and label with the profile values 0 to 2. One close can
                    // send both events.
                    int offsetDiff = currentNext.getValue().getOffset() - startingNextOffset;
                    if(offsetDiff > 0) {
                        t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Next")
                                        .setAction("Update")
                                        .setLabel("Wiser Air")
                                        .setValue(3)
                                        .build()
                        );
                    } else if(offsetDiff < 0) {
                        t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Next")
                                        .setAction("Update")
                                        .setLabel("Wiser Air")
                                        .setValue(4)
                                        .build()
                        );
                    }

                    ((ThermostatFragment) getParentFragment()).networkTask_setNext(currentNext, ((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem());
                }

            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in next dialog fragment cancel... " + e.toString());
            }

        }

        /**
         * When the dialog is cancelled, Android calls onCancel and then onDismiss. This body
         * mirrors onCancel and is skipped after a cancel, so the analytics and
         * networkTask_setNext run only once.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (cancelHandled) {
                return;
            }

            try {
                Integer colorFrom = getResources().getColor(R.color.white);
                Integer colorTo = Account.getInstance().getCurrentSite().getSecondColor();
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        getParentFragment().getView().findViewById(R.id.next_layout).setBackgroundColor((Integer) animator.getAnimatedValue());
                    }

                });
                colorAnimation.start();
            } catch (Exception e) {
                try {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown when attempting to theme bottom button on dialog close... " + e.toString());
                    getParentFragment().getView().findViewById(R.id.next_layout).setBackgroundColor(getResources().getColor(R.color.SENextGreen));
                } catch (Exception ex) {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in next dialog fragment dismiss... " + ex.toString());
                    return;
                }
            }

            try {
                ((TextView)getParentFragment().getView().findViewById(R.id.next_title)).setTextColor(getResources().getColor(R.color.white));
                ((TextView)getParentFragment().getView().findViewById(R.id.next_status)).setTextColor(getResources().getColor(R.color.white));
                ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setTextColor(getResources().getColor(R.color.white));

                if(((TextView)getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains(getLabel("Away"))) {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Away"));
                }else if(((TextView)getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains(getLabel("Sleep"))) {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Sleep"));
                }else if(((TextView)getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains(getLabel("Home"))) {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Home"));
                }else if(((TextView)getParentFragment().getView().findViewById(R.id.next_status)).getText().toString().contains(getLabel("Manual"))) {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Manual"));
                }else {
                    ((TextView)getParentFragment().getView().findViewById(R.id.next_image)).setText(((ThermostatFragment)getParentFragment()).getIcon("Off"));
                }

                if (Account.getInstance().getCurrentSite().getLogicalDevices().get((((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem())).getHmi().getControlMode().getValue().equals("Schedule")) {
                    Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);

                    if(!currentNext.getValue().getProfile().equals(startingNextState)) {
                        String currentNextState = currentNext.getValue().getProfile();
                        int currentNextStateEnum = 0;
                        if(currentNextState.equals("Away"))
                            currentNextStateEnum = 1;
                        else if(currentNextState.equals("Sleep"))
                            currentNextStateEnum = 2;

                        t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Next")
                                        .setAction("Update")
                                        .setLabel("Wiser Air")
                                        .setValue(currentNextStateEnum)
                                        .build()
                        );
                    }

                    int offsetDiff = currentNext.getValue().getOffset() - startingNextOffset;
                    if(offsetDiff > 0) {
                        t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Next")
                                        .setAction("Update")
                                        .setLabel("Wiser Air")
                                        .setValue(3)
                                        .build()
                        );
                    } else if(offsetDiff < 0) {
                        t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Next")
                                        .setAction("Update")
                                        .setLabel("Wiser Air")
                                        .setValue(4)
                                        .build()
                        );
                    }

                    ((ThermostatFragment) getParentFragment()).networkTask_setNext(currentNext, ((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem());
                }

            } catch (Exception e) {
                Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in next dialog fragment dismiss... " + e.toString());
            }
        }

        /**
         * Formats a temperature string for display. parseDouble throws on a null or non-numeric
         * input.
         */
        public String roundTemp(String temp) {
            String newTemp = "";
            // Fahrenheit keeps the first two characters of Double.toString, e.g. 72.0 gives "72".
            // This assumes a two-digit whole value.
            if(Account.getInstance().getTemperatureUnit().equals("F")) {
                newTemp = Double.toString((ThermostatFragment.round(Double.parseDouble(temp)))).substring(0, 2);
            } else {
                // Celsius is doubled before ThermostatFragment.round and halved after, and the
                // text is cut to four characters, e.g. "21.5". A result string shorter than four
                // characters makes substring throw.
                newTemp = Double.toString((ThermostatFragment.round(Double.parseDouble(temp)*2)/2)).substring(0, 4);
            }
            return newTemp;
        }

        /**
         * Maps a mode key to its localized label. Unknown keys, including case variants, get the
         * nullstr resource.
         */
        private String getLabel(String now) {
            if(now.equals("Home")) {
                return getString(R.string.home);
            } else if(now.equals("Away")) {
                return getString(R.string.away_now);
            } else if(now.equals("Sleep")) {
                return getString(R.string.sleep_now);
            } else if(now.equals("Manual")) {
                return getString(R.string.comfort);
            } else if(now.equals("Off")) {
                return getString(R.string.off);
            }
            return getString(R.string.nullstr);
        }

        /**
         * Maps a mode key to a one-character glyph string for the icon font loaded in NowDialog.
         * "HomeCircle" and "Leaf" return the same glyph. Unknown keys return null.
         */
        public String getIcon(String now) {
            if(now.equals("Home")) {
                return String.valueOf('\ue6d1');
            } else if(now.equals("Away")) {
                return String.valueOf('\ue6d9');
            } else if(now.equals("Sleep")) {
                return String.valueOf('\ue6c7');
            } else if(now.equals("Manual")) {
                return String.valueOf('\ue62a');
            } else if(now.equals("Off")) {
                return String.valueOf('\ue6da');
            } else if(now.equals("HomeCircle")) {
                return String.valueOf('\ue6d2');
            } else if(now.equals("AwayCircle")) {
                return String.valueOf('\ue6a1');
            } else if(now.equals("SleepCircle")) {
                return String.valueOf('\ue6d0');
            } else if(now.equals("Heat")) {
                return String.valueOf('\ue6d3');
            } else if(now.equals("Cool")) {
                return String.valueOf('\ue6d4');
            } else if(now.equals("Alert")) {
                return String.valueOf('\ue6d6');
            } else if(now.equals("Leaf")) {
                return String.valueOf('\ue6d2');
            }
            return null;
        }
    }

    /**
     * Dialog for picking the current mode (Home, Away, Sleep). It highlights the active one and
     * registers itself with the parent for updates.
     *
     * Child dialog for choosing the Home, Away or Sleep mode. Every method casts
     * getParentFragment() to ThermostatFragment, so the dialog must be shown from that fragment's
     * child fragment manager.
     */
    public static class NowDialog extends DialogFragment implements OnDialogUpdate {
        private char degree = (char) 0x00B0;

        @SuppressLint("SetTextI18n")
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Lato is applied to the labels and the icon font to the image views, which show
            // glyphs from getIcon.
            Typeface arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
            Typeface schneiderFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf");

            final Dialog diag = new Dialog(getActivity(), R.style.NowDialogTheme);
            diag.setContentView(R.layout.now_fragment);

            // Throws ClassCastException if the parent fragment is not a ThermostatFragment.
            ThermostatFragment thermostateParent = (ThermostatFragment) getParentFragment();
            thermostateParent.onDialogUpdateInterface = this;

            ((TextView)diag.findViewById(R.id.home_text)).setTypeface(arialReg);
            ((TextView)diag.findViewById(R.id.away_text)).setTypeface(arialReg);
            ((TextView)diag.findViewById(R.id.sleep_text)).setTypeface(arialReg);

            ((TextView)diag.findViewById(R.id.home_image)).setTypeface(schneiderFont);
            ((TextView)diag.findViewById(R.id.away_image)).setTypeface(schneiderFont);
            ((TextView)diag.findViewById(R.id.sleep_image)).setTypeface(schneiderFont);

            ((TextView)diag.findViewById(R.id.home_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Home"));
            ((TextView)diag.findViewById(R.id.away_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Away"));
            ((TextView)diag.findViewById(R.id.sleep_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Sleep"));

            inflateDialogData( diag);

            // Only the Home long press sets the selection before navigating. Returning true
            // consumes the long press, so releasing it does not also fire the click listener set
            // further down.
            diag.findViewById(R.id.home_layout).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    setSelctionHome(diag);
                    navigateToDeviceSettings(0);
                    return true;
                }
            });

            // This listener and the next two are replaced by the listeners set further down before
            // the dialog is returned. A view keeps only one click listener.
            diag.findViewById(R.id.home_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    diag.findViewById(R.id.home_layout).performClick();
                }
            });

            diag.findViewById(R.id.away_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    diag.findViewById(R.id.away_layout).performClick();
                }
            });

            diag.findViewById(R.id.sleep_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    diag.findViewById(R.id.sleep_layout).performClick();
                }
            });

            diag.findViewById(R.id.away_layout).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    navigateToDeviceSettings(1);
                    return true;
                }
            });

            diag.findViewById(R.id.sleep_layout).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    navigateToDeviceSettings(2);
                    return true;
                }
            });

            // The active mode is found by checking whether the parent's now_status text contains
            // the localized label, in the order Home, Away, Sleep. If none matches, nothing is
            // highlighted.
            if(((TextView)getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Home"))) {
                // If the site's primary colour cannot be read, the image falls back to the green
                // resource.
                try {
                    ((TextView) diag.findViewById(R.id.home_image)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                    ((TextView) diag.findViewById(R.id.home_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                } catch (Exception e) {
                    ((TextView) diag.findViewById(R.id.home_image)).setTextColor(getResources().getColor(R.color.SENowGreen));
                    ((TextView) diag.findViewById(R.id.home_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                }
                // The active mode swaps its plain icon for the circled glyph, enlarged to 1.25
                // times its size.
                SpannableString span = new SpannableString(getIcon("HomeCircle"));
                span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // set size
                ((TextView)diag.findViewById(R.id.home_image)).setText(span);

            } else if(((TextView)getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Away"))) {
                try {
                    ((TextView) diag.findViewById(R.id.away_image)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                    ((TextView) diag.findViewById(R.id.away_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                } catch (Exception e) {
                    ((TextView) diag.findViewById(R.id.away_image)).setTextColor(getResources().getColor(R.color.SENowGreen));
                    ((TextView) diag.findViewById(R.id.away_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                }
                SpannableString span = new SpannableString(getIcon("AwayCircle"));
                span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // set size
                ((TextView)diag.findViewById(R.id.away_image)).setText(span);

            } else if(((TextView)getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Sleep"))) {
                try {
                    ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                    ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                } catch (Exception e) {
                    ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(getResources().getColor(R.color.SENowGreen));
                    ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                }
                SpannableString span = new SpannableString(getIcon("SleepCircle"));
                span.setSpan(new RelativeSizeSpan(1.25f), 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // set size
                ((TextView)diag.findViewById(R.id.sleep_image)).setText(span);
            }

            // Final click handlers: record the selection, then close after a delay.
            diag.findViewById(R.id.home_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelctionHome(diag);
                    delayDismiss();
                }
            });
            diag.findViewById(R.id.away_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectionAway(diag);
                    delayDismiss();
                }
            });
            diag.findViewById(R.id.sleep_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelctionSleep(diag);
                    delayDismiss();
                }
            });

            // Closes without changing the selection.
            diag.findViewById(R.id.clear_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            Window window = diag.getWindow();
            // A transparent window background leaves only the layout's own drawing visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // anchor the dialog to the bottom left corner
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            window.setAttributes(windowParams);
            return diag;
        }

        //Dismiss the dialog after a short delay
        private void delayDismiss()
        {
            // The Handler binds to the calling thread's Looper, so this must run on a thread that
            // has one, such as the UI thread.
            Handler handler = new Handler();
            // Closing is deferred by 100 ms rather than done at once, so the dialog stays on
            // screen for that interval after a selection.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    dismiss();
                }

            }, 100L);
        }

        //Fill in the setpoints on the dialog

        private void inflateDialogData(Dialog diag)
        {
            // Any failure in this lookup chain lands in the catch and blanks all three rows. This
            // includes a missing site, a pager index past the end of the list, or a null setting
            // or mode.
            try{
                // Setpoints are shown only when the HMI status is exactly "ONLINE" and the mode is
                // not "Off". Both comparisons are case-sensitive. If the operating mode is neither
                // "Heating" nor "Cooling", no row text is set and the rows keep their previous
                // text.
                if(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem()).getHmi().getStatus().equals("ONLINE") && !Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem()).getHmi().getMode().getValue().equals("Off")) {
                    //Check to see if the system is heating or cooling

                    //Heating
                    if (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Heating")) {
                        ((TextView) diag.findViewById(R.id.home_text)).setText(getLabel("Home") + ", " + ((ThermostatFragment)getParentFragment()).roundTemp(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem()).getSettings().getHomeHeatSetpoint().getValue()) + degree);
                        ((TextView) diag.findViewById(R.id.away_text)).setText(getLabel("Away") + ", " + ((ThermostatFragment)getParentFragment()).roundTemp(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem()).getSettings().getAwayHeatSetpoint().getValue()) + degree);
                        ((TextView) diag.findViewById(R.id.sleep_text)).setText(getLabel("Sleep") + ", " + ((ThermostatFragment)getParentFragment()).roundTemp(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem()).getSettings().getSleepHeatSetpoint().getValue()) + degree);

                    }

                    //Cooling
                    else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem()).getOperatingHCMode().getValue().equals("Cooling")) {
                        ((TextView) diag.findViewById(R.id.home_text)).setText(getLabel("Home") + ", " +((ThermostatFragment) getParentFragment()).roundTemp(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem()).getSettings().getHomeCoolSetpoint().getValue()) + degree);
                        ((TextView) diag.findViewById(R.id.away_text)).setText(getLabel("Away") + ", " + ((ThermostatFragment) getParentFragment()).roundTemp(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem()).getSettings().getAwayCoolSetpoint().getValue()) + degree);
                        ((TextView) diag.findViewById(R.id.sleep_text)).setText(getLabel("Sleep") + ", " + ((ThermostatFragment) getParentFragment()).roundTemp(Account.getInstance().getCurrentSite().getLogicalDevices().get(((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem()).getSettings().getSleepCoolSetpoint().getValue()) + degree);

                    }
                } else {
                    ((TextView) diag.findViewById(R.id.home_text)).setText(getLabel("Home") + ", " + getString(R.string.nullstr));
                    ((TextView) diag.findViewById(R.id.away_text)).setText(getLabel("Away") + ", " + getString(R.string.nullstr));
                    ((TextView) diag.findViewById(R.id.sleep_text)).setText(getLabel("Sleep") + ", " + getString(R.string.nullstr));
                }
            }catch(Exception e){
                // Logged at debug level only. The rows then show each label followed by the
                // placeholder string, the same as the offline case.
                Log.d("ThermostatFragment", "EXCEPTION: Unable to set Now Dialog... " + e.toString());
                ((TextView) diag.findViewById(R.id.home_text)).setText(getLabel("Home") + ", " + getString(R.string.nullstr));
                ((TextView) diag.findViewById(R.id.away_text)).setText(getLabel("Away") + ", " + getString(R.string.nullstr));
                ((TextView) diag.findViewById(R.id.sleep_text)).setText(getLabel("Sleep") + ", " + getString(R.string.nullstr));
            }

        }

        /**
         * Highlights Sleep, greys out Home and Away, and sends "Sleep" for the device at the
         * current page. The main button's status copies whatever sleep_text holds at this moment,
         * so the setpoints should already be filled in.
         */
        private void setSelctionSleep(Dialog diag)
        {
            // Uses the site's primary colour for the selected row. If reading it throws, both
            // views fall back to the fixed green resource.
            try {
                //Set the Sleep Icon Color to primary
                ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                //Set the Sleep Text Color to primary
                ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
            } catch (Exception e) {
                //If something breaks use SE default green
                ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(getResources().getColor(R.color.SENowGreen));
                //Set the Sleep Text Color to green
                ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(getResources().getColor(R.color.SENowGreen));
            }
            //Set the Sleep Image
            SpannableString iconStr = new SpannableString(((ThermostatFragment) getParentFragment()).getIcon("SleepCircle"));
            // Only the selected mode gets the circled glyph, drawn at 1.25 times the view's text
            // size; for example, 16sp text gives a 20sp glyph. The other two rows get their plain
            // icons back, which undoes any earlier enlargement.
            iconStr.setSpan(new RelativeSizeSpan(1.25f), 0, iconStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ((TextView) diag.findViewById(R.id.sleep_image)).setText(iconStr);
            //Set the text on the Main Button
            ((TextView) getParentFragment().getView().findViewById(R.id.now_status)).setText(((TextView) diag.findViewById(R.id.sleep_text)).getText());
            //Set the image on the Main Button
            ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Sleep"));

            //Set the Away color to gray
            ((TextView) diag.findViewById(R.id.away_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Away Icon Color to gray
            ((TextView) diag.findViewById(R.id.away_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Away Icon
            ((TextView) diag.findViewById(R.id.away_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Away"));
            //Set the Home color to gray
            ((TextView) diag.findViewById(R.id.home_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Home Icon Color to gray
            ((TextView) diag.findViewById(R.id.home_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Home Icon
            ((TextView) diag.findViewById(R.id.home_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Home"));
            //Send to thermostat
            ((ThermostatFragment) getParentFragment()).networkTask_setNow("Sleep", ((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem());

        }

        /**
         * Same steps as the Sleep selection, for Away: highlight Away, grey out Home and Sleep,
         * mirror the row to the main button, then send "Away".
         */
        private void setSelectionAway(Dialog diag)
        {
            try {
                //Set the Away Icon Color to primary
                ((TextView) diag.findViewById(R.id.away_image)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                //Set the Away Text Color to primary
                ((TextView) diag.findViewById(R.id.away_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
            } catch (Exception e) {
                //If something breaks use SE default green
                ((TextView) diag.findViewById(R.id.away_image)).setTextColor(getResources().getColor(R.color.SENowGreen));
                //Set the Away Text Color to green
                ((TextView) diag.findViewById(R.id.away_text)).setTextColor(getResources().getColor(R.color.SENowGreen));
            }
            //Set the Away Image
            SpannableString iconStr = new SpannableString(((ThermostatFragment) getParentFragment()).getIcon("AwayCircle"));
            iconStr.setSpan(new RelativeSizeSpan(1.25f), 0, iconStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ((TextView) diag.findViewById(R.id.away_image)).setText(iconStr);
            //Set the text on the Main Button
            ((TextView) getParentFragment().getView().findViewById(R.id.now_status)).setText(((TextView) diag.findViewById(R.id.away_text)).getText());
            //Set the image on the Main Button
            ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Away"));

            //Set the Home color to gray
            ((TextView) diag.findViewById(R.id.home_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Home Icon Color to gray
            ((TextView) diag.findViewById(R.id.home_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Home Icon
            ((TextView) diag.findViewById(R.id.home_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Home"));
            //Set the Sleep colors
            ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Sleep Icon Color to gray
            ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Sleep Icon
            ((TextView) diag.findViewById(R.id.sleep_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Sleep"));

            //Send to thermostat
            ((ThermostatFragment) getParentFragment()).networkTask_setNow("Away", ((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem());
        }

        /**
         * Same steps for Home: highlight Home, grey out Away and Sleep, mirror the row to the main
         * button, then send "Home".
         */
        private void setSelctionHome(Dialog diag)
        {
            try {
                //Set the Home Icon Color to primary
                ((TextView) diag.findViewById(R.id.home_image)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                //Set the Home Text Color to primary
                ((TextView) diag.findViewById(R.id.home_text)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
            } catch (Exception e) {
                //If something breaks use SE default green
                ((TextView) diag.findViewById(R.id.home_image)).setTextColor(getResources().getColor(R.color.SENowGreen));
                //Set the Home Text Color to green
                ((TextView) diag.findViewById(R.id.home_text)).setTextColor(getResources().getColor(R.color.SENowGreen));
            }
            //Set the Home Image
            SpannableString iconStr = new SpannableString(((ThermostatFragment) getParentFragment()).getIcon("HomeCircle"));
            iconStr.setSpan(new RelativeSizeSpan(1.25f), 0, iconStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ((TextView) diag.findViewById(R.id.home_image)).setText(iconStr);
            //Set the text on the Main Button
            ((TextView) getParentFragment().getView().findViewById(R.id.now_status)).setText(((TextView) diag.findViewById(R.id.home_text)).getText());
            //Set the image on the Main Button
            ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Home"));

            //Set the Away color to gray
            ((TextView) diag.findViewById(R.id.away_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Away Icon Color to gray
            ((TextView) diag.findViewById(R.id.away_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Away Icon
            ((TextView) diag.findViewById(R.id.away_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Away"));
            //Set the Sleep colors
            ((TextView) diag.findViewById(R.id.sleep_text)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Sleep Icon Color to gray
            ((TextView) diag.findViewById(R.id.sleep_image)).setTextColor(getResources().getColor(R.color.SEDarkGray));
            //Set the Sleep Icon
            ((TextView) diag.findViewById(R.id.sleep_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Sleep"));
            //Send to thermostat
            ((ThermostatFragment) getParentFragment()).networkTask_setNow("Home", ((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem());

        }

        //Handle device settings nav. on dialog

        private void navigateToDeviceSettings(int ScreenNumber)
        {
            // The pager index is applied to getDevices() here, not to the logical device list used
            // elsewhere in this dialog.
            int position = ((ThermostatFragment) getParentFragment()).viewPager.getCurrentItem();
            Device device1 = Account.getInstance().getCurrentSite().getDevices().get(position);

            Intent intent = new Intent(getActivity(), ReadyModesActivity.class);
            Bundle b = new Bundle();
            b.putBoolean("setup", false);
            b.putString("siteId", device1.getSiteId());
            // Only the first logical device id is passed on. An empty id list throws here, and
            // nothing in this method catches it.
            b.putString("logicalDeviceId", device1.getLogicalDeviceIds().get(0));
            // Tells the opened screen which page to show first; the value is passed through
            // unchanged.
            b.putInt("Screen_number", ScreenNumber);
            intent.putExtras(b);
            // Started from the host activity, so the result for request code 3818 is delivered to
            // the activity's onActivityResult, not to this dialog.
            getActivity().startActivityForResult(intent, 3818);
        }

        /**
         * Restores the parent's Now button after a back press or an outside touch. A cancel is
         * followed by onDismiss, which repeats this work, so the two methods must stay in step.
         */
        @Override
        public void onCancel(DialogInterface dialog)
        {
            super.onCancel(dialog);

            try
            {
                //Set the Now button image back

                ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                // The boxed Integer values are needed because ofObject takes Objects.
                // ArgbEvaluator blends per channel from white to the site colour over the
                // animator's default duration.
                Integer colorFrom = getResources().getColor(R.color.white);
                Integer colorTo = Account.getInstance().getCurrentSite().getPrimaryColor();
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // Reads the parent's view on every frame. If that view is gone partway
                        // through, the update throws inside the animator rather than in this try
                        // block.
                        getParentFragment().getView().findViewById(R.id.now_layout).setBackgroundColor((Integer) animator.getAnimatedValue());
                    }

                });
                colorAnimation.start();
            }
            catch(Exception e)
            {
                // First fallback: fixed green for the background and icon. If even that throws,
                // for example because the parent has no view, the method logs and returns and
                // skips the text reset below.
                try
                {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown when attempting to theme bottom button on dialog close... " + e.toString());
                    getParentFragment().getView().findViewById(R.id.now_layout).setBackgroundColor(getResources().getColor(R.color.SENowGreen));
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setTextColor(getResources().getColor(R.color.SENowGreen));
                }
                catch(Exception e2)
                {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in now dialog fragment cancel... " + e2.toString());
                    return;
                }
            }
            // Runs after either the animation or the green fallback. It turns the title and status
            // white, restores the background image, and then picks an icon by matching the status
            // text.
            try
            {
                ((TextView) getParentFragment().getView().findViewById(R.id.now_title)).setTextColor(getResources().getColor(R.color.white));
                ((TextView) getParentFragment().getView().findViewById(R.id.now_status)).setTextColor(getResources().getColor(R.color.white));
                ((ImageView) getParentFragment().getView().findViewById(R.id.now_background)).setImageResource(R.drawable.now_background);
                //Set the image on the Main Button

                if(((TextView) getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains("Away")) {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Away"));
                }
                else if(((TextView) getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Sleep")))
                {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Sleep"));
                }
                else if(((TextView) getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Home"))) {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Home"));
                }
                else if(((TextView) getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Manual"))) {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Manual"));
                }
                else
                {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Off"));

                }
            }
            catch(Exception e)
            {
                // Failures while resetting the text or icon are logged and ignored; the button
                // keeps whatever state was reached.
                Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in now dialog fragment cancel... " + e.toString());

            }
        }

        /**
         * Same restoration as onCancel; only the log messages differ.
         */
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            super.onDismiss(dialog);
            // The first test matches the literal "Away" while the later ones match localized
            // labels. The first match wins, and text matching none of them gets the Off icon.
            try
            {
                //Set the Now button image back

                ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setTextColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                Integer colorFrom = getResources().getColor(R.color.white);
                Integer colorTo = Account.getInstance().getCurrentSite().getPrimaryColor();
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        getParentFragment().getView().findViewById(R.id.now_layout).setBackgroundColor((Integer) animator.getAnimatedValue());
                    }

                });
                colorAnimation.start();
            }
            catch(Exception e)
            {
                try
                {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown when attempting to theme bottom button on dialog close... " + e.toString());
                    getParentFragment().getView().findViewById(R.id.now_layout).setBackgroundColor(getResources().getColor(R.color.SENowGreen));
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setTextColor(getResources().getColor(R.color.SENowGreen));
                }
                catch(Exception e2)
                {
                    Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in now dialog fragment dismiss... " + e2.toString());
                    // Returning here skips the text and icon reset, exactly as in onCancel.
                    return;
                }
            }
            try
            {
                ((TextView) getParentFragment().getView().findViewById(R.id.now_title)).setTextColor(getResources().getColor(R.color.white));
                ((TextView) getParentFragment().getView().findViewById(R.id.now_status)).setTextColor(getResources().getColor(R.color.white));
                ((ImageView) getParentFragment().getView().findViewById(R.id.now_background)).setImageResource(R.drawable.now_background);
                //Set the image on the Main Button

                if(((TextView) getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains("Away")) {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Away"));
                }
                else if(((TextView) getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Sleep")))
                {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Sleep"));
                }
                else if(((TextView) getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Home"))) {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Home"));
                }
                else if(((TextView) getParentFragment().getView().findViewById(R.id.now_status)).getText().toString().contains(getLabel("Manual"))) {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Manual"));
                }
                else
                {
                    ((TextView) getParentFragment().getView().findViewById(R.id.now_image)).setText(((ThermostatFragment) getParentFragment()).getIcon("Off"));

                }
            }
            catch(Exception e)
            {
                Log.d("ThermostatFragment", "EXCEPTION: Exception thrown in now dialog fragment dismiss... " + e.toString());

            }
        }

        /**
         * Maps a mode key to its display string. "Manual" maps to the comfort string, any other
         * unknown key gives the placeholder string, and a null key throws.
         */
        private String getLabel(String now)
        {
            return now.equals("Home") ? getString(R.string.home) : now.equals("Away") ? getString(R.string.away_now) : now.equals("Sleep") ? getString(R.string.sleep_now) : now.equals("Manual") ? getString(R.string.comfort) : now.equals("Off") ? getString(R.string.off) : getString(R.string.nullstr);
        }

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
                    if (Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceType().equals("THERMOSTAT")) {
                        ((TextView)((LinearLayout) label.getNextView()).getChildAt(0)).setText(getString(R.string.INSIDE_TEMP));
                    } else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceType().equals("METER")) {
                        ((TextView)((LinearLayout) label.getNextView()).getChildAt(0)).setText(getString(R.string.instantaneous_demand));
                    }

                    if (!label.getChildAt(0).isShown()) {
                        label.showNext();
                    }
                } else if (!((TextView) ((LinearLayout) label.getChildAt(0)).getChildAt(0)).getText().equals(getString(R.string.INSIDE_TEMP))) {
                    if (Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceType().equals("THERMOSTAT")) {
                        ((TextView) ((LinearLayout) label.getChildAt(0)).getChildAt(0)).setText(getString(R.string.INSIDE_TEMP));
                    } else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceType().equals("METER")) {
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
                    if (Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceType().equals("THERMOSTAT")) {
                        ((TextView) ((LinearLayout) label.getNextView()).getChildAt(0)).setText(getString(R.string.INSIDE_TEMP));
                    } else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceType().equals("METER")) {
                        ((TextView) ((LinearLayout) label.getNextView()).getChildAt(0)).setText(getString(R.string.instantaneous_demand));
                    }

                    // The switch happens after the caption is set, so the view never appears with
                    // the old text.
                    label.showNext();
                } else if (!((TextView) ((LinearLayout) label.getCurrentView()).getChildAt(0)).getText().equals(getString(R.string.INSIDE_TEMP))) {
                    if (Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceType().equals("THERMOSTAT")) {
                        ((TextView) ((LinearLayout) label.getCurrentView()).getChildAt(0)).setText(getString(R.string.INSIDE_TEMP));
                    } else if (Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceType().equals("METER")) {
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
                LogicalDevice logicalDevice = Account.getInstance().getCurrentSite().getLogicalDevices().get(position);

                // This branch covers an effective mode of "Off" combined with a requested
                // direction opposite to the operating mode, for example operating "Heating" with a
                // "Cooling" request.
                if (logicalDevice.getHmi().getEffectiveHCMode().getValue().equals("Off")
                        && Account.getInstance() != null
                        && Account.getInstance().getCurrentSite() != null
                        && Account.getInstance().getCurrentSite().getLogicalDevices() != null
                        && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
                        && Account.getInstance().getCurrentSite().getLogicalDevices().get(position) != null
                        && Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi() != null
                        && Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getOperatingHCMode() != null
                        && Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getOperatingHCMode().getValue() != null
                        && ((Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getOperatingHCMode().getValue().equals("Heating")
                                    && heatingOrCooling.equals("Cooling"))
                            || Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getOperatingHCMode().getValue().equals("Cooling")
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
     * Clears the Eco IQ wave view and its cache, then refreshes the now-and-next area; errors are
     * only logged.
     *
     * This Runnable clears the Eco IQ wave and refreshes the now and next view
     * after a temporary description has been shown to the user.
     *
     * Runs on the UI thread via view.post after the learning animation ends.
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
     *
     * Per-page views and values are kept in maps keyed by position: "label" + position,
     * "currentTemp" + position and "setTemp" + position. Handlers find them by these keys instead
     * of holding the views.
     *
     * Per-device state is keyed by list position: values by the position itself, valueFields by
     * "currentTemp" plus position, and both setpoint maps by "setTemp" plus position.
     */
    public class ThermostatsAdapter extends MainActivity.WiserFragment.WiserAdapter {
        /**
         * Keys follow fixed formats shared with the runnables: values use the bare position,
         * valueFields use "currentTemp" plus the position, thermostatLabels use "label" plus the
         * position, and both setpoint maps use "setTemp" plus the position.
         *
         * Current temperature text per page, keyed by "" + position and filled by updateValues.
         */
        HashMap<String, String> values = new HashMap<>();
        boolean load = true;
        /**
         * Set to true whenever no edit is pending. The first press after that only picks which
         * setpoint to edit, marks the schedule as "Manual" and shows the current value; the value
         * changes from the second press on. The send timer sets it back to true after sending.
         */
        volatile boolean firstTouch = true;
        /**
         * Chooses which setpoint the up and down buttons move. It is set on the first touch from
         * the device mode, or by tapping the heat or cool side of the label in Auto mode. It is
         * shared by all pages.
         */
        boolean isHeating;

        HashMap<String, TextSwitcher> valueFields = new HashMap<>();
        HashMap<String, ViewSwitcher> thermostatLabels = new HashMap<>();
        /**
         * Heat and cool setpoints are stored as strings keyed "setTemp" + position. The nullstr
         * resource text marks "no value", and the buttons leave such a setpoint alone. In °F,
         * edited values are whole numbers such as "71". In other units they are one-decimal
         * doubles such as "21.5" or "9.5".
         *
         * Heating setpoint strings as built by parseTemp, kept so the UI can show them without
         * another load.
         */
        HashMap<String, String> setHeatTemp = new HashMap<>();
        /**
         * Cooling counterpart of setHeatTemp, with the same keys.
         */
        HashMap<String, String> setCoolTemp = new HashMap<>();

        CountDownTimer timer;
        /**
         * One send timer is shared by every button, and a page change releases it so that a
         * pending send still runs. Each press cancels it and
         * schedules a new one, so only the last values are sent, 3 s after the last press. A
         * cancelled java.util.Timer cannot take new tasks, which is why a new Timer is created
         * every time.
         */
        Timer setTimer;
        Timer ecoIQTimer;
        Timer ecoIQWaitingTimer;
        /**
         * Debounce timer for Eco IQ up/down events, shared by all pages.
         */
        Timer ecoIQUserInteractionTimer;

        @Override
        public int getCount() {
            // The page count is the static NUM_TSTATS. It is shared by every instance and starts
            // at 0, so the pager shows no pages until it is set.
            return NUM_TSTATS;
        }

        public void updateValues(final int position) {
            try {
                if (Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceType().equals("THERMOSTAT")) {
                    // The value is only recomputed while it is missing or holds the nullstr
                    // placeholder. A failed parse stores the placeholder, so the next call tries
                    // again.
                    if (adapter.values.get(position + "") == null || adapter.values.get(position + "").equals(getResources().getString(R.string.nullstr))) {
                        try {
                            adapter.values.put(position + "", parseTemp(Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId(), false, false));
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
                            adapter.setHeatTemp.put("setTemp" + position, parseTemp(Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId(), true, true));
                        } catch (Exception e) {
                            adapter.setHeatTemp.put("setTemp" + position, getResources().getString(R.string.nullstr));
                        }
                    }

                    if (adapter.setCoolTemp.get("setTemp" + position) == null || adapter.setCoolTemp.get("setTemp" + position).equals(getResources().getString(R.string.nullstr))) {
                        try {
                            // This is the same call as the heat setpoint but with the last flag
                            // false. Its result is cached as the cool setpoint under the same
                            // "setTemp" key in the other map.
                            adapter.setCoolTemp.put("setTemp" + position, parseTemp(Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId(), true, false));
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

		/**
		 * Builds one pager page. Any exception returns null instead of a view.
		 */
		@Override
		public Object instantiateItem(ViewGroup collection, final int position) {

			// Find if we are in a thermostat or not
			View v;

			try {
				// The device type picks the layout. A bad position throws into the outer catch.
				if (Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceType().equals("THERMOSTAT")) {

					// load values
					updateValues(position);
					setNowAndNext(null);
					setGreeting(null);

					// inflate view and add to pager
					v = View.inflate(getActivity(), R.layout.thermostat_view, null);
					collection.addView(v);
					// The position tag is what findViewWithTag(currentItem) uses in the click
					// handlers.
					v.setTag(String.valueOf(position));

					// get our fonts
					Typeface latoBlack = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
					Typeface latoLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Light.ttf");

					// fade in out animations

					ViewSwitcher thermostatLabel = (ViewSwitcher) v.findViewById(R.id.thermostat_name);
					// The same fade animations are shared by the name switcher and the temperature
					// switcher.
					Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
					Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
					thermostatLabel.setInAnimation(in);
					thermostatLabel.setOutAnimation(out);

					// Registered so the button handlers can switch this label to its setpoint
					// child (index 1).
					thermostatLabels.put("label" + position, thermostatLabel);

					((TextView) v.findViewById(R.id.heat_auto_mode_text)).setTypeface(latoBlack);
					((TextView) v.findViewById(R.id.cool_auto_mode_text)).setTypeface(latoBlack);
					((TextView) v.findViewById(R.id.set_to)).setTypeface(latoBlack);
					((TextView) v.findViewById(R.id.inside_temp)).setTypeface(latoBlack);
					((TextView) v.findViewById(R.id.humidity_percentage)).setTypeface(latoBlack);

					TextSwitcher currTemp = (TextSwitcher)v.findViewById(R.id.current_temp);
					currTemp.setInAnimation(in);
					currTemp.setOutAnimation(out);

					//
					// ** HUMIDITY **
					//
					LinearLayout humidityLayout = (LinearLayout) v.findViewById(R.id.humidity_layout);
					ImageView humidityIcon = (ImageView) v.findViewById(R.id.humidity_icon);
					TextView humidityPercentage = (TextView) v.findViewById(R.id.humidity_percentage);
					try {

						LogicalDevice logicalDevice = Account.getInstance()
								.getCurrentSite()
								.getLogicalDevices()
								.get(position);

						// Humidity is shown only when the profile supports it and a value exists.
						// A value that fails to parse ends in the catch, which hides it.
						if (logicalDevice.getProfile().getHasHumidity() && logicalDevice.getHmi().getHumidity().getValue() != null) {

							//
							// * This Quantum has humidity *
							//

							((TextView) v.findViewById(R.id.humidity_percentage)).setText(Math.round(Double.parseDouble(logicalDevice.getHmi().getHumidity().getValue())) + "%");
							humidityLayout.setVisibility(ImageView.VISIBLE);
							humidityIcon.setVisibility(ImageView.VISIBLE);
							humidityPercentage.setVisibility(ImageView.VISIBLE);

						} else {
							//
							// * This Quantum does not have humidity *
							// * Hide the humidity UI components *
							//
							humidityLayout.setVisibility(ImageView.GONE);
							humidityIcon.setVisibility(ImageView.GONE);
							humidityPercentage.setVisibility(ImageView.GONE);

						}

					} catch (Exception e) {
						//
						// * the humidity data is missing or malformed *
						//
						Log.d("ThermostatFragment", "EXCEPTION: Exception thrown while trying to set the humidity text. Going to hide it for the time being since it doesn't have proper data..." + e.toString());

						//
						// * Hide the humidity UI components *
						//
						humidityLayout.setVisibility(ImageView.GONE);
						humidityIcon.setVisibility(ImageView.GONE);
						humidityPercentage.setVisibility(ImageView.GONE);
					}

					// setCurrentText replaces the text without running the fade animation.
					currTemp.setCurrentText(values.get("" + position));

					if (Account.getInstance().getTemperatureUnit().equals("F")) {
						currTemp.setCurrentText(values.get("" + position));
					} else {
						// In non-°F units the text is split at index 3: "21.5" shows "21." at full
						// size and "5" at 60%. A shorter value keeps one size.
						SpannableString span = new SpannableString(values.get("" + position));
						if (span.length() >= 4) {
							span.setSpan(new RelativeSizeSpan(1f), 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							span.setSpan(new RelativeSizeSpan(.6f), 3, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						}
						currTemp.setCurrentText(span);
					}
					// we register the temperature field
					currTemp.setTag("currentTemp" + position);
					// Registered under its tag so the Auto-mode label handlers can update it.
					valueFields.put(currTemp.getTag().toString(), currTemp);

					// we set the degree
					TextView deg = (TextView) v.findViewById(R.id.deg);
					deg.setText("" + degree);

					// bold degree sign, light temperature labels
					deg.setTypeface(latoBlack);
					((TextView) v.findViewById(R.id.current_temp_1)).setTypeface(latoLight);
					((TextView) v.findViewById(R.id.current_temp_2)).setTypeface(latoLight);

					TextView thermostatTitle = (TextView) v.findViewById(R.id.inside_temp);
					thermostatTitle.setTypeface(latoBlack);

					TextView setTo = (TextView) v.findViewById(R.id.set_to);
					setTo.setTypeface(latoBlack);
					deg.setTypeface(latoBlack);

					final ImageButton up = (ImageButton) v.findViewById(R.id.temp_up);
					final ImageButton down = (ImageButton) v.findViewById(R.id.temp_down);

					// Controls are wired only when the device is "ONLINE", its mode is not "Off"
					// and this site's access for it is "RW". Otherwise both buttons are hidden and
					// made unclickable.
					if ((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getHmi().getStatus().equals("ONLINE")
							&& !(Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getHmi().getMode().getValue().equals("Off")
							&& Account.getInstance().getCurrentSite().getAccess().getDeviceAccess(Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceId()).equals("RW")) {

						// Up press, in order of priority. A running HEAT or COOL boost opens the
						// boost dialog instead of changing setpoints. An enabled Eco IQ sends a
						// debounced "up" event. Otherwise the setpoint is edited locally and sent
						// by the debounced timer.
						up.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {

								try {

									// Every link of the chain is checked because any of the model
									// fields may be missing. Any other exception falls into the
									// catch below and is only logged.
									if(Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position) != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getProfile() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getProfile().getHasEcoIQ()
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost().getValue() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost().getValue().getState() != null
											&& (Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost().getValue().getState().equals("HEAT") || Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost().getValue().getState().equals("COOL"))) {

										//
										// > When a Boost is in progress
										// > We must not send setpoints, instead, we adjust the boost
										//

										DialogFragment dialog = new BoostAdjustDialogFragment();
										((BoostAdjustDialogFragment) dialog).setLogicalDeviceId(Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getId());
										((BoostAdjustDialogFragment) dialog).setmListener(ThermostatFragment.this);
										dialog.show(getChildFragmentManager(), "Adjust Boost");

									} else if(Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position) != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getProfile() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getProfile().getHasEcoIQ()
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getEcoIQState() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getEcoIQState().getValue() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getEcoIQState().getValue().equals("ENABLED")) {

										//
										// > When the quantum is Eco IQ enabled
										// > We must not send setpoints, instead, we send the Eco IQ up event
										//

										final String logicalDeviceId = Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId();
										final String effectiveHCMode = Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getEffectiveHCMode().getValue();

										// With no effective mode, the user is not notified, but
										// the Eco IQ event is still scheduled below.
										if (effectiveHCMode != null) {
											if (effectiveHCMode.equals("Cooling")) {
												// > If we are cooling
												notifyUserDeviceIsWaiting(view, position, "Heating", "stop");

												// A fast poll is started only when no Eco IQ UI
												// state is recorded for this device, so repeated
												// presses do not start more polls.
												if(logicalDeviceEcoIQUiStateMap.get(logicalDeviceId) == null) {
													hmiFastPoll(logicalDeviceId, "up");
												}
											} else if (effectiveHCMode.equals("Heating")) {

												// > If we are heating

												notifyUserEcoIQIsLearning(view, position, "up");
											} else // any other mode

											{
												notifyUserDeviceIsWaiting(view, position, "Heating", "start");
												if(logicalDeviceEcoIQUiStateMap.get(logicalDeviceId) == null) {
													hmiFastPoll(logicalDeviceId, "up");
												}
											}
										}

										//
										// * Restart the delay so the Eco IQ request is sent 3 s after the last press
										//
										if (ecoIQUserInteractionTimer != null) {
											ecoIQUserInteractionTimer.cancel();
										}
										ecoIQUserInteractionTimer = new Timer();

										ecoIQUserInteractionTimer.schedule(new TimerTask() {
											@Override
											public void run() {
												adapter.volleyTask_ecoIQUpDown(logicalDeviceId, "up");
											}
										}, 3000);

									} else {
										//
										// > When the quantum is in normal temp control mode
										// > We raise the setpoint since we aren't boosted or eco iqing

										if (setHeatTemp != null && setCoolTemp != null && setHeatTemp.get("setTemp" + position) != null && setCoolTemp.get("setTemp" + position) != null) {
											// Heating is chosen when the mode is "Heating", or
											// "Auto" with the operating mode "Heating". Every
											// other mode edits the cool setpoint.
											if (firstTouch) // if we're the first touch since the last clear
											{
												if (!(Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode()
														.getValue().equals("Heating")
														&& !((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode()
														.getValue().equals("Auto") && (Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getOperatingHCMode().getValue().equals("Heating"))) {
													isHeating = false;
												} else {
													isHeating = true;
												}

												if(Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
														&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position) != null
														&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi() != null
														&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getNow() != null) {
													// The schedule's "now" entry is marked "Manual"
													// locally so the now/next display reflects the
													// manual change at once.
													Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getNow().setValue("Manual");
												}
												setNowAndNext(null);
											}

											if (isHeating) {
												if (!setHeatTemp.get(
														"setTemp" + position).equals(getResources().getString(R.string.nullstr)))
												{
													// The range check is run on the integer part plus 1.
													// A value that fails it is left unchanged, but the
													// display and send timer below still run.
													if (inTempRange(Double.valueOf(setHeatTemp.get("setTemp" + position)).intValue() + 1))
													{
														if (!firstTouch)
														{
															if (Account.getInstance().getTemperatureUnit().equals("F"))
															{
																// °F heat-up: heat rises by 1 only while it is at
																// most 91. Cool is then pushed up by 1 if the gap is
																// under 3 and cool is at most 94. Example: heat 70,
																// cool 72 becomes heat 71, then the gap is 1 < 3, so
																// cool becomes 73. intValue truncates, so "70.5"
																// steps to 71.
																if ((Double.valueOf(setHeatTemp.get(
																		"setTemp" + position)).intValue() <= 91))
																{
																	setHeatTemp
																			.put("setTemp" + position,
																					String.valueOf(Double.valueOf(
																							setHeatTemp.get("setTemp" + position))
																							.intValue() + 1));
																}

																if ((Double.valueOf(setCoolTemp.get("setTemp" + position))
																		- Double.valueOf(setHeatTemp
																		.get("setTemp" + position)) < 3)
																		&& (Double.valueOf(setCoolTemp
																		.get("setTemp" + position)) <= 94))
																{
																	setCoolTemp
																			.put("setTemp" + position,
																					String.valueOf(Double.valueOf(
																							setCoolTemp.get("setTemp" + position))
																							.intValue() + 1));
																}

															}
															else
															{
																// Heat-up in other units: heat rises by 0.5 while it
																// is at most 32.5. Cool is then pushed up by 0.5 if
																// the gap is under 2 and cool is at most 34.5.
																// Example: heat 20.0, cool 21.0 becomes heat 20.5,
																// then the gap is 0.5 < 2, so cool becomes 21.5.
																if ((Double.valueOf(setHeatTemp.get(
																		"setTemp" + position)) <= 32.5))
																{
																	setHeatTemp
																			.put("setTemp" + position,
																					String.valueOf(Double.valueOf(
																							setHeatTemp.get("setTemp" + position))
																							.doubleValue() + .5));
																}

																if ((Double.valueOf(setCoolTemp.get("setTemp" + position))
																		- Double.valueOf(setHeatTemp
																		.get("setTemp" + position)) < 2)
																		&& (Double.valueOf(setCoolTemp
																		.get("setTemp" + position)) <= 34.5))
																{
																	setCoolTemp
																			.put("setTemp" + position,
																					String.valueOf(Double
																							.valueOf(setCoolTemp.get("setTemp"
																									+ position))
																							.doubleValue() + .5));
																}

															}

														}
													}
												}
											} else {
												// Raising the cool setpoint alone only widens the
												// gap, so heat is never pushed here.
												if (!setCoolTemp.get(
														"setTemp" + position).equals(getResources().getString(R.string.nullstr)))
												{
													if (!firstTouch)
													{
														if (Account.getInstance().getTemperatureUnit().equals("F")
																&& inTempRange(Double.valueOf(setCoolTemp.get("setTemp" + position))
																.intValue() + 1))
														{
															setCoolTemp
																	.put("setTemp" + position,
																			String.valueOf(Double.valueOf(
																					setCoolTemp.get("setTemp" + position))
																					.intValue() + 1));
														}
														else if (inTempRange(Double.valueOf(setCoolTemp.get("setTemp" + position))
																.intValue() + .5))
														{
															setCoolTemp
																	.put("setTemp" + position,
																			String.valueOf(Double.valueOf(
																					setCoolTemp.get("setTemp" + position))
																					.doubleValue() + .5));
														}
													}
												}
											}

											// The page view is looked up by the tag of the page
											// currently shown.
											final View v = viewPager.findViewWithTag(String.valueOf(
											        viewPager.getCurrentItem()));

											String logicalDevId = "";
											if(Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
													&& Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()) != null) {
												logicalDevId = Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId();
											}

											// Final copy so the timer task can use the id. It
											// stays "" when the site has no devices.
											final String finalLogicalDevId = logicalDevId;

											// While editing, the big temperature field shows the
											// setpoint being edited instead of the measured
											// temperature, until the label reset runs.
											if (isHeating) {

												if (Account.getInstance().getTemperatureUnit().equals("F"))
												{
													((TextSwitcher) v.findViewById(R.id.current_temp)).setText(setHeatTemp.get("setTemp" + position));
												}
												else
												{
													SpannableString span = new SpannableString(setHeatTemp.get(
															"setTemp" + position));
													// Values shorter than four characters are split at
													// index 2 instead: "9.5" shows "9." at full size and
													// "5" at 60%.
													if (span.length() < 4)
													{
														span.setSpan(new RelativeSizeSpan(1f), 0, 2,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														span.setSpan(new RelativeSizeSpan(0.6f), 2, 3,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														((TextSwitcher) v.findViewById(R.id.current_temp)).setText(span);

													}
													else
													{
														span.setSpan(new RelativeSizeSpan(1f), 0, 3,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

														span.setSpan(new RelativeSizeSpan(.6f), 3, 4,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

														((TextSwitcher) v.findViewById(R.id.current_temp)).setText(span);
													}
												}
											} else {
												if (Account.getInstance().getTemperatureUnit().equals("F"))
												{
													((TextSwitcher) v.findViewById(R.id.current_temp)).setText(setCoolTemp.get("setTemp" + position));
												}
												else
												{
													SpannableString span = new SpannableString(setCoolTemp.get(
															"setTemp" + position));
													if (span.length() < 4)
													{
														span.setSpan(new RelativeSizeSpan(1f), 0, 2,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														span.setSpan(new RelativeSizeSpan(0.6f), 2, 3,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														((TextSwitcher) v.findViewById(R.id.current_temp)).setText(span);
													}
													else
													{
														span.setSpan(new RelativeSizeSpan(1f), 0, 3,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														span.setSpan(new RelativeSizeSpan(.6f), 3, 4,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														((TextSwitcher) v.findViewById(R.id.current_temp)).setText(span);
													}
												}
											}

											final ViewSwitcher label = thermostatLabels.get(
											        "label" + position);

											if(label != null){

												// The up button switches the label to the setpoint
												// view only on the first touch. The down handler
												// clears firstTouch before this point, so it
												// switches on every press.
												if (firstTouch) {
													if (label.getDisplayedChild() != 1) {
														label.setDisplayedChild(1);
													}
												}

												((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setText(setHeatTemp.get("setTemp" + position));
												((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setText(setCoolTemp.get("setTemp" + position));

												// Cooling mode greys out the heat side and shows a
												// dash placeholder. Heating mode does the same to
												// the cool side. Only Auto mode makes the two sides
												// tappable.
												if((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode().getValue().equals("Cooling"))
												{
													((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageResource(R.drawable.heat_blast_gray);
													((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(127);
													((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setText(getString(R.string.dashdash));
													((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(0.5f);
												}
												else if((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode().getValue().equals("Heating"))
												{
													((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageResource(R.drawable.cool_blast_gray);
													((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(127);
													((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setText(getString(R.string.dashdash));
													((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(0.5f);
												}
												else if((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode().getValue().equals("Auto"))
												{

													final View finalV = v;

													// In Auto mode, tapping either side of the label
													// picks which setpoint the buttons edit. It also
													// restarts the send timer, so a tap by itself sends
													// both setpoints again 3 s later.
													label.getChildAt(1).findViewById(R.id.heat_auto_mode_layout).setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(View v) {
															((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(255);
															((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(1);
															((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(127);
															((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(.5f);
																isHeating = true;

																if (Account.getInstance().getTemperatureUnit().equals("F")) {
																	valueFields.get(
																			"currentTemp" + position).setText(setHeatTemp.get("setTemp" + position));
																} else {

																	String spanString = setHeatTemp.get("setTemp" + position);

																	SpannableString span = new SpannableString(
																			spanString);
																	if (span.length() < 4) {
																		span.setSpan(new RelativeSizeSpan(1f), 0, 2,
																				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																		span.setSpan(new RelativeSizeSpan(0.6f), 2, 3,
																				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

																	} else {
																		span.setSpan(new RelativeSizeSpan(1f), 0, 3,
																				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																		span.setSpan(new RelativeSizeSpan(.6f), 3, 4,
																				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																	}

																	valueFields.get(
																			"currentTemp" + position).setText(span);
																}

																if (setTimer != null) {
																	setTimer.cancel();
																}

																if (nameTimer != null) {
																	nameTimer.cancel();
																}

																setTimer = new Timer();
																setTimer.schedule(new TimerTask() {
																	// This runs on the Timer's own thread. The label
																	// reset is handed to the UI thread through
																	// View.post. firstTouch is cleared only after the
																	// send, so the next press after the send only shows
																	// the value again.
																	@Override
																	public void run() {
																		networkTask_setThermostatTemp(
																		        finalLogicalDevId,
																		        setHeatTemp.get("setTemp" + position),
																		        setCoolTemp.get("setTemp" + position),
																		        position);
																		LabelResetRunnable lrr = new LabelResetRunnable();
																		lrr.setPosition(position);
																		finalV.post(lrr);
																		firstTouch = true;
																	}
																}, 3000);

														}
													});

													label.getChildAt(1).findViewById(R.id.cool_auto_mode_layout).setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(View v) {
															((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(127);
															((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(.5f);
															((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(255);
															((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(1);
																isHeating = false;

																if (Account.getInstance().getTemperatureUnit().equals("F")) {
																	valueFields.get(
																			"currentTemp" + position).setText(setCoolTemp.get("setTemp" + position));
																} else {

																	SpannableString span = new SpannableString(
																			setCoolTemp.get("setTemp" + position));
																	// This branch always splits at index 3, as in "21.5"
																	// giving "21." and "5".
																	span.setSpan(new RelativeSizeSpan(1f), 0, 3,
																			Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																	span.setSpan(new RelativeSizeSpan(.6f), 3, 4,
																			Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

																	valueFields.get(
																			"currentTemp" + position).setText(span);
																}

																if (setTimer != null) {
																	setTimer.cancel();
																}

																if (nameTimer != null) {
																	nameTimer.cancel();
																}

															setTimer = new Timer();
																setTimer.schedule(new TimerTask() {
																	@Override
																	public void run() {
																		networkTask_setThermostatTemp(
																		        finalLogicalDevId,
																		        setHeatTemp.get("setTemp" + position),
																		        setCoolTemp.get("setTemp" + position),
																		        position);
																		LabelResetRunnable lrr = new LabelResetRunnable();
																		lrr.setPosition(position);
																		finalV.post(lrr);
																		firstTouch = true;
																	}
																}, 3000);

														}
													});

													// The initial highlight matches the current
													// isHeating, with full opacity (255 / 1) for the
													// active side and half (127 / 0.5) for the other.
													if(isHeating)
													{
														((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(255);
														((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(1);
														((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(127);
														((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(.5f);
													}
													else
													{
														((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(127);
														((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(.5f);
														((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(255);
														((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(1);
													}
												}
											}

											if (firstTouch) {
												firstTouch = false;
											}

											// Any task pending on either timer is discarded before
											// the new send is scheduled.
											if (setTimer != null) {
												setTimer.cancel();
											}

											if (nameTimer != null) {
												nameTimer.cancel();
											}

											setTimer = new Timer();
											setTimer.schedule(new TimerTask() {
												@Override
												public void run() {
													networkTask_setThermostatTemp(
													        finalLogicalDevId,
													        setHeatTemp.get(
													                "setTemp" + position),
													        setCoolTemp.get(
													                "setTemp" + position),
													        position);
													LabelResetRunnable lrr = new LabelResetRunnable();
													lrr.setPosition(position);
													v.post(lrr);
													firstTouch = true;
												}
											}, 3000);

										}

									}


								} catch (Exception e){
									Log.d("ThermostatFragment", "EXCEPTION: An exception occurred during the handling of a click event for the UP BUTTON... " + e.toString());
								}
							}
						});

						up.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {

								View v = viewPager.findViewWithTag(String.valueOf(
										viewPager.getCurrentItem()));
								View layout = View.inflate(getActivity(), R.layout.blast_toast, (ViewGroup)v.findViewById(R.id.blast_layout));
								TextView text;
								Typeface arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
								text = (TextView) layout.findViewById(R.id.blast_message);
								try {

									// A boost counts as running unless its state is "OFF", "HEAT
									// RECOVERY" or "COOL RECOVERY". Missing boost data throws into
									// the catch, which skips setNowAndNext.
									if (!(Account.getInstance().getCurrentSite().getLogicalDevices().get(
											viewPager.getCurrentItem())).getHmi().getBoost().getValue()
											.getState().equals("OFF") && !(Account.getInstance().getCurrentSite().getLogicalDevices().get(
											viewPager.getCurrentItem())).getHmi().getBoost().getValue()
											.getState().equals("HEAT RECOVERY") && !(Account.getInstance().getCurrentSite().getLogicalDevices().get(
											viewPager.getCurrentItem())).getHmi().getBoost().getValue()
											.getState().equals("COOL RECOVERY")) {

										DialogFragment dialog = new BoostAdjustDialogFragment();
										((BoostAdjustDialogFragment) dialog).setLogicalDeviceId(Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getId());
										((BoostAdjustDialogFragment) dialog).setmListener(ThermostatFragment.this);
										dialog.show(getChildFragmentManager(), "Adjust Boost");

									} else if ((Account.getInstance().getCurrentSite().getLogicalDevices().get(
											viewPager.getCurrentItem())).getSettings().getHeatingCapable().getValue().equals(
											"true")) {

										// success
										text.setText(R.string.heat_blast_started);
										text.setTypeface(arialReg);

										ImageView image = (ImageView) layout.findViewById(R.id.blast_image);
										image.setImageResource(R.drawable.heat_blast_edge);

										Toast toast = new Toast(getActivity());
										toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
										toast.setDuration(Toast.LENGTH_SHORT);
										toast.setView(layout);
										toast.show();
										(Account.getInstance().getCurrentSite().getLogicalDevices().get(
												viewPager.getCurrentItem())).getHmi().getBoost().setValue(new BoostAttribute.BoostValue(900, "HEAT"));
										setGreeting(null);

										// Send analytics for bursting
										Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
												TrackApplication.TrackerName.APP_TRACKER);

										HitBuilders.EventBuilder eventBlast = new HitBuilders.EventBuilder()
												.setCategory("Comfort Boost")
												.setAction("Heat").setLabel("Wiser Air")
												.setValue(Long.valueOf(900));

										t.send(eventBlast.build());
										// The request is made only for heating-capable devices.
										// Others get the "not supported" toast.
										volleyTask_startBoost(Account.getInstance().getCurrentSite().getLogicalDevices().get(
												viewPager.getCurrentItem()).getId());

									} else {

										// failure
										Toast.makeText(
												getActivity(),
												getString(R.string.not_supported) + " "
														+ getString(R.string.your_system_must_be_heating_capable),
												Toast.LENGTH_SHORT).show();

									}

									setNowAndNext(null);

								}
								catch (Exception e)
								{
									Log.d("ThermostatFragment", "EXCEPTION: Exception thrown on long up click... " + e.toString());
								}
								// Returning true consumes the long press, so the normal click
								// handler does not also fire.
								return true;
							}
						});




						// TEMP DOWN
						down.setOnClickListener(new OnClickListener() {

							// The handler builds doubles with new Double(...), which this
							// suppresses the lint warning for.
							@SuppressLint("UseValueOf")
							@Override
							public void onClick(View view) {

								try {

									if(Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position) != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getProfile() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getProfile().getHasEcoIQ()
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost().getValue() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost().getValue().getState() != null
											&& (Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost().getValue().getState().equals("HEAT") || Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost().getValue().getState().equals("COOL"))) {

										//
										// * A boost is in progress, so we adjust the boost instead of the setpoints *
										//

										DialogFragment dialog = new BoostAdjustDialogFragment();
										((BoostAdjustDialogFragment) dialog).setLogicalDeviceId(Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getId());
										((BoostAdjustDialogFragment) dialog).setmListener(ThermostatFragment.this);
										dialog.show(getChildFragmentManager(), "Adjust Boost");
									} else if(Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position) != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getProfile() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getProfile().getHasEcoIQ()
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getEcoIQState() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getEcoIQState().getValue() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getEcoIQState().getValue().equals("ENABLED")) {

										//
										// * Eco IQ is enabled, we won't adjust and send the setpoints, instead, we send the down eco iq event *
										//

										final String logicalDeviceId = Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId();
										final String effectiveHCMode = Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getEffectiveHCMode().getValue();

										if (effectiveHCMode != null) {
											// Mirrors the up button: down while cooling reports
											// learning, while heating or in any other mode reports
											// waiting and may start a fast poll.
											if (effectiveHCMode.equals("Cooling")) {
												notifyUserEcoIQIsLearning(view, position, "down");
											} else if (effectiveHCMode.equals("Heating")) {
												notifyUserDeviceIsWaiting(view, position, "Cooling", "stop");

												if(logicalDeviceEcoIQUiStateMap.get(logicalDeviceId) == null) {
													hmiFastPoll(logicalDeviceId, "down");
												}
											} else // any other mode
											{
												notifyUserDeviceIsWaiting(view, position, "Cooling", "start");
												if(logicalDeviceEcoIQUiStateMap.get(logicalDeviceId) == null) {
													hmiFastPoll(logicalDeviceId, "down");
												}
											}
										}

										//
										// * Restart the delay so the Eco IQ request is sent 3 s after the last press
										//
										if (ecoIQUserInteractionTimer != null) {
											ecoIQUserInteractionTimer.cancel();
										}
										ecoIQUserInteractionTimer = new Timer();

										// Debounce: only one "down" event is sent, 3 s after the
										// last press.
										ecoIQUserInteractionTimer.schedule(new TimerTask() {
											@Override
											public void run() {
												adapter.volleyTask_ecoIQUpDown(logicalDeviceId, "down");
											}
										}, 3000);

										//
										// * Finished with Eco IQ *
										//

									} else {
										//
										// * We aren't boosted and we aren't in Eco IQ *
										// * This is for the normal adjustments *
										//
										if (setHeatTemp != null && setHeatTemp.get("setTemp" + position) != null
												&& setCoolTemp != null && setCoolTemp.get("setTemp" + position) != null)
										{
											// Heating is chosen when the mode is "Heating", or
											// "Auto" with the operating mode "Heating". Every
											// other mode edits the cool setpoint.
											if (firstTouch) // if we're the first touch since the last clear
											{
												if (!(Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode()
														.getValue().equals("Heating") && !((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode()
														.getValue().equals("Auto") && (Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getOperatingHCMode().getValue().equals("Heating"))) {
													isHeating = false;
												} else {
													isHeating = true;
												}

												if(Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
														&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position) != null
														&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi() != null
														&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getNow() != null) {
													// The schedule's "now" entry is marked "Manual"
													// locally so the now/next display reflects the
													// manual change at once.
													Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getNow().setValue("Manual");
												}
												setNowAndNext(null);

											}

											// HEATING case
											if (isHeating) {
												if (!setHeatTemp.get(
														"setTemp" + position).equals(getResources().getString(R.string.nullstr)))
												{
													// The range check uses the integer part minus 1 in
													// both unit systems, even though other units step by
													// 0.5.
													if (inTempRange(new Double(setHeatTemp.get("setTemp" + position)).intValue() - 1))

													{
														// Lowering heat only widens the gap to cool, so cool
														// is not touched here.
														if (!firstTouch) {
															if (Account.getInstance().getTemperatureUnit().equals("F")) {
																setHeatTemp
																		.put("setTemp" + position,
																				String.valueOf(new Double(
																						setHeatTemp.get("setTemp" + position)).intValue()
																						- 1));
															} else {
																setHeatTemp
																		.put("setTemp" + position,
																				String.valueOf(new Double(
																						setHeatTemp.get("setTemp" + position)).doubleValue()
																						- .5));
															}
														}
													}
												}
											} else {

												if (!setCoolTemp.get(
														"setTemp" + position).equals(getResources().getString(R.string.nullstr)))
												{
													if (inTempRange(new Double(setCoolTemp.get("setTemp" + position)).intValue() - 1))

													{
														if (!firstTouch)
														{
															if (Account.getInstance().getTemperatureUnit().equals("F"))
															{
																// °F cool-down: cool drops by 1 only while it is at
																// least 49. Heat is then pushed down by 1 if the gap
																// is under 3 and heat is at least 46. Example: cool
																// 72, heat 70 becomes cool 71, then the gap is 1 <
																// 3, so heat becomes 69.
																if (new Double(setCoolTemp.get(
																		"setTemp" + position)).intValue() >= 49)
																{
																	setCoolTemp
																			.put("setTemp" + position,
																					String.valueOf(
																							new Double(setCoolTemp
																									.get("setTemp"
																											+ position))
																									.intValue() - 1));
																}

																if ((new Double(setCoolTemp
																		.get("setTemp" + position))
																		- new Double(setHeatTemp.get(
																		"setTemp" + position)) < 3)
																		&& (new Double(setHeatTemp
																		.get("setTemp" + position))
																		.intValue() >= 46))
																{
																	setHeatTemp
																			.put("setTemp" + position,
																					String.valueOf(
																							new Double(setHeatTemp
																									.get("setTemp"
																											+ position))
																									.intValue() - 1));
																}
															}
															else
															{
																// Cool-down in other units: cool drops by 0.5 while
																// it is at least 10. Heat is then pushed down by 0.5
																// if the gap is under 2 and heat is above 7.5.
																// Example: cool 21.0, heat 20.0 becomes cool 20.5,
																// then the gap is 0.5 < 2, so heat becomes 19.5.
																if (new Double(setCoolTemp
																		.get("setTemp" + position)) >= 10)
																{
																	setCoolTemp
																			.put("setTemp" + position,
																					String.valueOf(
																							(new Double(setCoolTemp
																									.get("setTemp"
																											+ position))
																									.doubleValue() - .5)));
																}

																if ((new Double(setCoolTemp
																		.get("setTemp" + position))
																		- new Double(setHeatTemp.get(
																		"setTemp" + position)) < 2)
																		&& (new Double(setHeatTemp
																		.get("setTemp" + position)) > 7.5))
																{
																	setHeatTemp
																			.put("setTemp" + position,
																					String.valueOf(
																							(new Double(setHeatTemp
																									.get("setTemp"
																											+ position))
																									.doubleValue() - .5)));
																}
															}
														}
													}
												}
											}

											// Cleared here, before the label code, so the down
											// button switches the label on every press.
											if (firstTouch) {
												firstTouch = false;
											}

											String logicalDeviceId = "";
											if(Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null
													&& Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()) != null) {
												logicalDeviceId = Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId();
											}

											final String logicalDevId = logicalDeviceId;

										    final View v = viewPager.findViewWithTag(String.valueOf(
										    	viewPager.getCurrentItem()));

											if (isHeating) {

												if (Account.getInstance().getTemperatureUnit().equals("F"))
												{
													((TextSwitcher) v.findViewById(R.id.current_temp)).setText(setHeatTemp.get("setTemp" + position));
												}
												else
												{
													SpannableString span = new SpannableString(setHeatTemp.get(
															"setTemp" + position));
													if (span.length() < 4)
													{
														span.setSpan(new RelativeSizeSpan(1f), 0, 2,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														span.setSpan(new RelativeSizeSpan(0.6f), 2, 3,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														((TextSwitcher) v.findViewById(R.id.current_temp)).setText(span);

													}
													else
													{
														span.setSpan(new RelativeSizeSpan(1f), 0, 3,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

														span.setSpan(new RelativeSizeSpan(.6f), 3, 4,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

														((TextSwitcher) v.findViewById(R.id.current_temp)).setText(span);
													}
												}
											} else {
												if (Account.getInstance().getTemperatureUnit().equals("F"))
												{
													((TextSwitcher) v.findViewById(R.id.current_temp)).setText(setCoolTemp.get("setTemp" + position));
												}
												else
												{
													SpannableString span = new SpannableString(setCoolTemp.get(
															"setTemp" + position));
													if (span.length() < 4)
													{
														span.setSpan(new RelativeSizeSpan(1f), 0, 2,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														span.setSpan(new RelativeSizeSpan(0.6f), 2, 3,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														((TextSwitcher) v.findViewById(R.id.current_temp)).setText(span);
													}
													else
													{
														span.setSpan(new RelativeSizeSpan(1f), 0, 3,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														span.setSpan(new RelativeSizeSpan(.6f), 3, 4,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														((TextSwitcher) v.findViewById(R.id.current_temp)).setText(span);
													}
												}
											}

											final ViewSwitcher label = thermostatLabels.get(
											        "label" + position);
											if(label != null){

												if (label.getDisplayedChild() != 1) {
													label.setDisplayedChild(1);
												}

												((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setText(setHeatTemp.get("setTemp" + position));
												((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setText(setCoolTemp.get("setTemp" + position));

												if((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode().getValue().equals("Cooling"))
												{
													((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageResource(R.drawable.heat_blast_gray);
													((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(127);
													((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setText(getString(R.string.dashdash));
													((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(0.5f);
												}
												else if((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode().getValue().equals("Heating"))
												{
													((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageResource(R.drawable.cool_blast_gray);
													((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(127);
													((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setText(getString(R.string.dashdash));
													((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(0.5f);
												}
												else if((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode().getValue().equals("Auto"))
												{
													final View finalV = v;

													label.getChildAt(1).findViewById(R.id.heat_auto_mode_layout).setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(View v) {
															((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(255);
															((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(1);
															((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(127);
															((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(.5f);
																isHeating = true;

																if (Account.getInstance().getTemperatureUnit().equals("F")) {
																	valueFields.get(
																			"currentTemp" + position)
																			.setText(setHeatTemp.get("setTemp" + position));
																} else {

																	String spanString = setHeatTemp.get("setTemp" + position);

																	SpannableString span = new SpannableString(
																			spanString);
																	if (span.length() < 4) {
																		span.setSpan(new RelativeSizeSpan(1f), 0, 2,
																				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																		span.setSpan(new RelativeSizeSpan(0.6f), 2, 3,
																				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

																	} else {
																		span.setSpan(new RelativeSizeSpan(1f), 0, 3,
																				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																		span.setSpan(new RelativeSizeSpan(.6f), 3, 4,
																				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																	}


																	valueFields.get(
																			"currentTemp" + position).setText(span);
																}

																if (setTimer != null) {
																	setTimer.cancel();
																}

																if (nameTimer != null) {
																	nameTimer.cancel();
																}

																setTimer = new Timer();
																setTimer.schedule(new TimerTask() {
																	@Override
																	public void run() {
																		networkTask_setThermostatTemp(
																		        logicalDevId,
																		        setHeatTemp.get("setTemp" + position),
																		        setCoolTemp.get("setTemp" + position),
																		        position);
																		LabelResetRunnable lrr = new LabelResetRunnable();
																		lrr.setPosition(position);
																		finalV.post(lrr);
																		firstTouch = true;
																	}
																}, 3000);
														}
													});

													label.getChildAt(1).findViewById(R.id.cool_auto_mode_layout).setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(View v) {
															((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(127);
															((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(.5f);
															((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(255);
															((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(1);
																isHeating = false;

																if (Account.getInstance().getTemperatureUnit().equals("F")) {
																	valueFields.get(
																			"currentTemp" + position).setText(setCoolTemp.get("setTemp" + position));
																} else {

																	SpannableString span = new SpannableString(
																			setCoolTemp.get("setTemp" + position));
																	span.setSpan(new RelativeSizeSpan(1f), 0, 3,
																			Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																	span.setSpan(new RelativeSizeSpan(.6f), 3, 4,
																			Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																	valueFields.get(
																			"currentTemp" + position).setText(span);
																}

																if (setTimer != null) {
																	setTimer.cancel();
																}

																if (nameTimer != null) {
																	nameTimer.cancel();
																}

																setTimer = new Timer();
																setTimer.schedule(new TimerTask() {
																	@Override
																	public void run() {
																		networkTask_setThermostatTemp(
																		        logicalDevId,
																		        setHeatTemp.get("setTemp" + position),
																		        setCoolTemp.get("setTemp" + position),
																		        position);
																		LabelResetRunnable lrr = new LabelResetRunnable();
																		lrr.setPosition(position);
																		finalV.post(lrr);
																		firstTouch = true;
																	}
																}, 3000);
														}
													});

													if(isHeating)
													{
														((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(255);
														((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(1);
														((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(127);
														((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(.5f);
													}
													else
													{
														((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(127);
														((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(.5f);
														((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(255);
														((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(1);
													}
												}
											}

											if (setTimer != null) {
												setTimer.cancel();
											}

											if (nameTimer != null) {
												nameTimer.cancel();
											}

											// Same debounced send as the up button: both setpoints
											// go out 3 s after the last press, then the label is
											// reset.
											setTimer = new Timer();
											setTimer.schedule(new TimerTask() {
												@Override
												public void run() {
													networkTask_setThermostatTemp(
													        logicalDevId,
													        setHeatTemp.get("setTemp" + position),
													        setCoolTemp.get("setTemp" + position),
													        position);
													LabelResetRunnable lrr = new LabelResetRunnable();
													lrr.setPosition(position);
													v.post(lrr);
													firstTouch = true;
												}
											}, 3000);

										}
									}
								}
								catch (Exception e)
								{
									// The stack trace is printed as well as logged. The press then
									// does nothing more.
									e.printStackTrace();
									Log.d("ThermostatFragment", "EXCEPTION: An exception occurred while handling a DOWN BUTTON click...... " + e.toString());
								}
							}
						});

						down.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {

								View v = viewPager.findViewWithTag(String.valueOf(
										viewPager.getCurrentItem()));
								View layout = View.inflate(getActivity(), R.layout.blast_toast, (ViewGroup)v.findViewById(R.id.blast_layout));
								TextView text;
								Typeface arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
								text = (TextView) layout.findViewById(R.id.blast_message);

								try {

									// A boost counts as running unless its state is "OFF", "HEAT
									// RECOVERY" or "COOL RECOVERY". Missing boost data throws into
									// the catch, which skips setNowAndNext.
									if (!(Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()))
											.getHmi().getBoost().getValue().getState().equals("OFF")
											&& !(Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()))
											.getHmi().getBoost().getValue().getState().equals("HEAT RECOVERY")
											&& !(Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem())).getHmi()
											.getBoost().getValue().getState().equals("COOL RECOVERY")) {

										// a boost is running: adjust it
										DialogFragment dialog = new BoostAdjustDialogFragment();
										((BoostAdjustDialogFragment) dialog).setLogicalDeviceId(Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getId());
										((BoostAdjustDialogFragment) dialog).setmListener(ThermostatFragment.this);
										dialog.show(getChildFragmentManager(), "Adjust Boost");
									} else if ((Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem())).getSettings().getCoolingCapable().getValue().equals("true")) {
										// success
										text.setText(R.string.cool_blast_started);
										text.setTypeface(arialReg);

										ImageView image = (ImageView) layout.findViewById(R.id.blast_image);
										image.setImageResource(R.drawable.cool_blast_edge);

										Toast toast = new Toast(getActivity());
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.setDuration(Toast.LENGTH_SHORT);
										toast.setView(layout);
										toast.show();
										(Account.getInstance().getCurrentSite().getLogicalDevices().get(
												viewPager.getCurrentItem())).getHmi().getBoost().setValue(new BoostAttribute.BoostValue(900, "COOL"));
										setGreeting(null);

										// Send analytics for cooling
										Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
												TrackApplication.TrackerName.APP_TRACKER);

										HitBuilders.EventBuilder eventBlast = new HitBuilders.EventBuilder()
												.setCategory("Comfort Boost")
												.setAction("Cool").setLabel("Wiser Air")
												.setValue(Long.valueOf(900));

										t.send(eventBlast.build());
										volleyTask_startBoost(Account.getInstance().getCurrentSite().getLogicalDevices().get(
												viewPager.getCurrentItem()).getId());
									} else {
										Toast.makeText(
												getActivity(),
												getString(R.string.not_supported) + " "
														+ getString(R.string.your_system_must_be_cooling_capable),
												Toast.LENGTH_SHORT).show();
									}
									setNowAndNext(null);
								}
								catch (Exception e)
								{
									Log.d("ThermostatFragment", "EXCEPTION: Exception thrown on long up click... " + e.toString());
								}

								// Returning true consumes the long press, so the normal click
								// handler does not also fire.
								return true;
							}
						});
					} else {
						// Read-only, offline or Off devices keep the page but get no setpoint
						// buttons.
						up.setVisibility(View.INVISIBLE);
						up.setClickable(false);
						down.setVisibility(View.INVISIBLE);
						down.setClickable(false);
					}
				} else {

					// a meter is loaded

					v = View.inflate(getActivity(), R.layout.meter_view, null);
					collection.addView(v);
					v.setTag(String.valueOf(position));

					// This local font shadows the field of the same name.
					Typeface latoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
					Typeface latoLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Light.ttf");

					((TextView) v.findViewById(R.id.instantaneous)).setTypeface(latoBold);
					((TextView) v.findViewById(R.id.current_demand)).setTypeface(latoLight);
					((TextView) v.findViewById(R.id.kWh)).setTypeface(latoLight);

					try {
						((TextView) v.findViewById(R.id.current_demand)).setText(getInstantaneous(position));
						((TextView) v.findViewById(R.id.kWh)).setText((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getHmi().getInstantaneousDemand().getUnit());
					} catch (Exception e) {
						((TextView) v.findViewById(R.id.current_demand)).setText(getResources().getString(R.string.nullstr));
					}
				}
			} catch (Exception e) {
				Log.d("ThermostatFragment", "EXCEPTION: Unable to instantiate thermostat page... " + e.toString());
				// Any failure above leaves null as the page object.
				return null;
			}

			return v;
		}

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
                        t_msg = e.toString();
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

                        s = e.toString();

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
                                    if (span.length() >= 4) {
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

            // The send timers call this from their own thread; the task is started on the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        networkTask_setThermostatTemp(logicalDeviceId, newHeatTempSet, newCoolTempSet, position);
                    }
                });
                return;
            }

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

                        s = e.toString();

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
            nowAndNext = v.findViewById(R.id.now_and_next);
            nowLayout = v.findViewById(R.id.now_layout);
            nextLayout = v.findViewById(R.id.next_layout);
            nowBackground = (ImageView) v.findViewById(R.id.now_background);
            ecoIQPauseImage = (ImageView) v.findViewById(R.id.eco_iq_pause);
            ecoIQWave = (WebView) v.findViewById(R.id.eco_iq_wave);
            ecoIQContainer = (LinearLayout) v.findViewById(R.id.eco_iq);


        }
    }
}
