/*
 * Shows a usage chart for one of the current site's logical devices next to a paged feed of site
 * activity entries. The spinner's position indexes the site's logical device list: thermostats go
 * to a loader that builds inside, outside and setpoint series, and other devices go to one that
 * builds a single value series. Both loaders hand a generated chart script to a WebView once its
 * bundled HTML page has loaded. The feed is fetched ten entries at a time into the shared
 * activities list; scrolling to the end requests the next page by timestamp offset, and the first
 * page clears the site's badge count. Background work runs in NetworkTask subclasses and touches
 * views only in onPostExecute, while chartRequest and flag_loading coordinate overlapping chart
 * loads and page loads.
 */
package com.fenvozo.wiserair_android.main.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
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
import com.fenvozo.wiserair_android.models.HistorianMeterData;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.SiteActivity;
import com.fenvozo.wiserair_android.models.ThermostatHistoricalData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsFragment extends MainActivity.WiserFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {
    private static final String TAG = "ReportsFragment";
    /**
     * Loaded in onCreateView and reused by every feed row the adapter inflates, so they are null
     * until the view has been created.
     */
    public Typeface arialReg;
    public Typeface arialBold;
    private TextView noData;
    private ListView list;
    /**
     * Every page of loaded feed entries, oldest last; the shown code only appends to it, and both
     * the adapter and the click handlers index it by list position.
     */
    private ArrayList<SiteActivity> activities;
    private ActivityAdapter adapter;
    private ImageView refresh;
    private ImageView chartLoad;
    /**
     * How many rows, counted from the top of the feed, get the "new" indicator; read once from the
     * site's badge count when the view is created.
     */
    private int newNotifs;

    public WebView chart;

    public String start;
    public String end;

    /**
     * The most recent chart script passed to the page; the WebViewClient reads this field when the
     * page finishes loading, not a copy taken earlier.
     */
    public String javascript;

    /**
     * Incremented on every chart load; each task keeps its own number and drops its result if a
     * newer load has started since, so only the latest device selection updates the chart.
     */
    private int chartRequest;

    /**
     * Set by the scroll listener when the list reaches its end and read by the feed loader to
     * choose between a first-page and a next-page request; cleared when a page arrives or fails.
     */
    boolean flag_loading = false;

    /**
     * The framework keeps arguments set here when the fragment is recreated, so the section number
     * survives a restore.
     */
    public ReportsFragment() {
        Bundle bun = new Bundle();
        bun.putInt("section_number", 3);
        this.setArguments(bun);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A screen view hit is sent each time the view is created, not once per fragment instance.
        Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
                TrackApplication.TrackerName.APP_TRACKER);
        t.setScreenName("Reports");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        View rootView = inflater.inflate(R.layout.reports, container, false);

        arialReg = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Lato-Regular.ttf");
        arialBold = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Lato-Black.ttf");

        // Written in the month-abbreviation, day, comma, four-digit-year form that setCalendar
        // parses.
        start = "Jan 5, 2014";
        end = "Jan 27, 2014";

        TextView header = (TextView) rootView.findViewById(R.id.activity_feed_title);
        header.setTypeface(arialBold);

        // Any exception here, such as having no current site, falls back to the green color
        // resource so the spinner bar is still drawn.
        try {
            rootView.findViewById(R.id.spinner_layout).setBackgroundColor(
                    Account.getInstance().getCurrentSite().getSecondColor());
        } catch (Exception e) {
            rootView.findViewById(R.id.spinner_layout).setBackgroundColor(getResources().getColor(R.color.SENextGreen));
        }

        Spinner deviceSelect = (Spinner) rootView.findViewById(R.id.device_select);
        ArrayList<String> deviceNames = new ArrayList<String>();

        // Names are added in list order, so a spinner position is also an index into
        // getLogicalDevices(); both the initial load below and onItemSelected depend on this.
        if (Account.getInstance().getCurrentSite() != null) {
            if (Account.getInstance().getCurrentSite().getLogicalDevices() != null) {
                for (int i = 0; i < Account.getInstance().getCurrentSite().getLogicalDevices().size(); i++) {
                    deviceNames.add(Account.getInstance().getCurrentSite().getLogicalDevices().get(i).getName());
                }
            }
        }

        // With no site or no devices the list is empty and the spinner reports no selection (-1),
        // which leads to the no-data branch below.
        ArrayAdapter spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, deviceNames);
        deviceSelect.setAdapter(spinnerAdapter);
        deviceSelect.setOnItemSelectedListener(this);

        noData = (TextView) rootView.findViewById(R.id.no_data_text);

        ((TextView) rootView.findViewById(R.id.device_label)).setTypeface(this.arialReg);
        noData.setTypeface(this.arialReg);

        chart = (WebView) rootView.findViewById(R.id.chart);

        WebSettings webSettings = chart.getSettings();
        // JavaScript must be enabled or the javascript: URL loaded after the page finishes would
        // not run, and the chart would stay empty.
        webSettings.setJavaScriptEnabled(Boolean.TRUE);

        chart.setWebChromeClient(new WebChromeClient());

        // Loads the chart for whatever the spinner selected first; thermostats take the
        // three-series loader and every other device type takes the single-series loader.
        if (deviceSelect.getSelectedItemPosition() != -1) {

            LogicalDevice logicalDevice = Account.getInstance().getCurrentSite().getLogicalDevices().get(deviceSelect.getSelectedItemPosition());

            if (Account.getInstance().getCurrentSite().getLogicalDevices().size() > deviceSelect.getSelectedItemPosition() &&
                    logicalDevice.getDeviceType().equals("THERMOSTAT")) {
                networkTask_loadThermostatChart(logicalDevice.getId());
            } else {
                networkTask_loadChart(logicalDevice.getId());
            }
        } else {
            chart.setVisibility(View.INVISIBLE);
            noData.setVisibility(View.VISIBLE);
            killRefreshAnimation();
        }

        // Set up activities
        chartLoad = (ImageView) rootView.findViewById(R.id.chart_load);
        refresh = (ImageView) rootView.findViewById(R.id.activity_spinner);
        activities = new ArrayList<SiteActivity>();
        list = (ListView) rootView.findViewById(R.id.activities);
        list.setOnItemClickListener(this);

        // The count is captured before the first feed page loads, because that load ends by
        // clearing the badges on the server; keeping the old value lets those rows still show as
        // new.
        try {
            newNotifs = Account.getInstance().getCurrentSite().getBadgeCount();
        } catch (Exception e) {
            Log.d(TAG, "EXCEPTION: Unable to set new notification number... " + e.toString());
        }

        // Started before the adapter below is set; the task installs a fresh adapter of its own
        // when the page arrives.
        networkTask_loadActivities();

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Fires once the last row is visible. With 10 rows and rows 6 to 9 on screen, 6 +
                // 4 = 10 triggers the next page; totalItemCount of 0 is excluded so an empty list
                // does not page.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    // The flag stops repeated scroll callbacks from starting another request while
                    // one page is still loading.
                    if (!flag_loading) {
                        flag_loading = true;
                        addItems();
                    }
                }
            }
        });

        adapter = new ActivityAdapter(this.getActivity());
        list.setAdapter(adapter);

        return rootView;
    }

    /**
     * Relies on flag_loading already being set by the caller so the loader requests the page after
     * the last loaded entry instead of the first page again.
     */
    public void addItems() {
        networkTask_loadActivities();
    }

    /**
     * Fetches a thermostat's history and turns it into a three-series spline chart script (inside,
     * outside, setpoint) that runs in the chart WebView. The spinner shows only when chartLoad has
     * been assigned.
     */
    private void networkTask_loadThermostatChart(final String logicalDeviceId) {

        if (chartLoad != null) {
            chart.setVisibility(View.INVISIBLE);
            noData.setVisibility(View.INVISIBLE);
            chartLoad.setVisibility(View.VISIBLE);

            Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_rotate);
            chartLoad.startAnimation(rotate);
        }

        // Captured per task so onPostExecute can tell whether a newer chart load has started since
        // this one.
        final int request = ++chartRequest;
        NetworkTask task = new NetworkTask(getActivity()) {

            // Built on the background thread and read in onPostExecute, which AsyncTask runs after
            // doInBackground has finished.
            String script;

            @Override
            protected String doInBackground(Object... params) {

                try {

                    final ThermostatHistoricalData data = new ThermostatHistoricalData();

                    // The response is parsed by hand rather than with Gson: the top-level UoM and
                    // IsTestData fields, then one data point per element of the Data array.
                    String loadResult = Comms.getObjInstance().loadThermostatHistoricalData(logicalDeviceId).getResponse();
                    JSONObject resultObj = new JSONObject(loadResult);
                    data.setUoM(resultObj.getString("UoM"));
                    data.setIsTestData(resultObj.getBoolean("IsTestData"));

                    JSONArray dataArray = resultObj.getJSONArray("Data");

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject obj = new JSONObject(dataArray.get(i).toString());
                        ThermostatHistoricalData.ThermostatHistoricalDataPoint dataPoint = new ThermostatHistoricalData.ThermostatHistoricalDataPoint();

                        if (obj.has("Time")) {
                            dataPoint.setTime(obj.getString("Time"));
                        }
                        if (obj.has("OutsideTemp")) {
                            dataPoint.setOutsideTemp(obj.getDouble("OutsideTemp"));
                        } else {
                            // -101 lies below the -100 threshold that the series loops test, so a
                            // reading missing from the response is written to the chart as null
                            // and leaves a gap.
                            dataPoint.setOutsideTemp(-101);
                        }
                        if (obj.has("InsideTemp")) {
                            dataPoint.setInsideTemp(obj.getDouble("InsideTemp"));
                        } else {
                            dataPoint.setInsideTemp(-101);
                        }
                        if (obj.has("Setpoint")) {
                            dataPoint.setSetpoint(obj.getDouble("Setpoint"));
                        } else {
                            dataPoint.setSetpoint(-101);
                        }

                        data.getData().add(dataPoint);
                    }

                    // An empty Data array counts as a failure result, so onPostExecute shows the
                    // no-data text instead of an empty chart.
                    if (data.getData().size() == 0) {
                        return "No data found";
                    } else {
                        // Only every third point gets an hour label and the rest get empty
                        // strings, keeping the x axis readable. For five points this gives
                        // ['3p','','','6p',''] on a 12-hour device.
                        String hourStampString = "[";
                        for (int i = 0; i < data.getData().size(); i++) {

                            if (i % 3 == 0) {
                                hourStampString += "'";
                                hourStampString += getHour(data.getData().get(i).getTime());
                                hourStampString += "'";
                            } else
                                hourStampString += "''";

                            if (i != data.getData().size() - 1)
                                hourStampString += ",";
                        }
                        hourStampString += "]";

                        // Stays true only if every pair of neighbouring values is equal after the
                        // same rounding used for output; the flag later picks a solid color
                        // instead of a gradient.
                        boolean insideSameValue = true;
                        String insideTemps = "[";
                        for (int i = 0; i < data.getData().size(); i++) {
                            if (data.getData().get(i).getInsideTemp() < -100) {
                                insideTemps += null;
                            } else {
                                // Fahrenheit values are rounded to whole degrees; other units keep
                                // one decimal, so 21.46 becomes round(214.6) = 215, then 21.5.
                                if (data.getUoM().equals("F")) {
                                    insideTemps += Math.round(data.getData().get(i).getInsideTemp()
                                    );

                                    if (i > 0) {
                                        if (Math.round(data.getData().get(i).getInsideTemp()) != Math.round(data.getData().get(i - 1).getInsideTemp())) {
                                            insideSameValue = false;
                                        }
                                    }

                                } else {
                                    insideTemps += Math.round(data.getData().get(i).getInsideTemp() * 10) / 10.0;

                                    if (i > 0) {
                                        if (Math.round(data.getData().get(i).getInsideTemp() * 10) / 10.0 != Math.round(data.getData().get(i - 1).getInsideTemp() * 10) / 10.0) {
                                            insideSameValue = false;
                                        }
                                    }
                                }
                            }
                            if (i != data.getData().size() - 1)
                                insideTemps += ",";
                        }
                        insideTemps += "]";

                        boolean outsideSameValue = true;
                        String outsideTemps = "[";
                        for (int i = 0; i < data.getData().size(); i++) {
                            if (data.getData().get(i).getOutsideTemp() < -100) {
                                outsideTemps += null;
                            } else {
                                if (data.getUoM().equals("F")) {
                                    outsideTemps += Math.round(data.getData().get(i).getOutsideTemp()
                                    );

                                    if (i > 0) {
                                        if (Math.round(data.getData().get(i).getOutsideTemp()) != Math.round(data.getData().get(i - 1).getOutsideTemp())) {
                                            outsideSameValue = false;
                                        }
                                    }

                                } else {
                                    outsideTemps += Math.round(data.getData().get(i).getOutsideTemp() * 10) / 10.0;

                                    if (i > 0) {
                                        if (Math.round(data.getData().get(i).getOutsideTemp() * 10) / 10.0 != Math.round(data.getData().get(i - 1).getOutsideTemp() * 10) / 10.0) {
                                            outsideSameValue = false;
                                        }
                                    }
                                }
                            }
                            if (i != data.getData().size() - 1)
                                outsideTemps += ",";
                        }
                        outsideTemps += "]";

                        // Setpoints use the same unit rounding and null handling as the
                        // temperatures, but no same-value check, because their color comes from
                        // the site's primary color.
                        String setpoints = "[";
                        for (int i = 0; i < data.getData().size(); i++) {
                            if (data.getData().get(i).getSetpoint() < -100) {
                                setpoints += null;
                            } else {
                                if (data.getUoM().equals("F")) {
                                    setpoints += Math.round(data.getData().get(i).getSetpoint()
                                    );

                                } else {
                                    setpoints += Math.round(data.getData().get(i).getSetpoint() * 10) / 10.0;

                                }
                            }
                            if (i != data.getData().size() - 1)
                                setpoints += ",";
                        }
                        setpoints += "]";

                        // Each channel is padded to two hex digits so the CSS color is always six
                        // digits. Channels 10, 200 and 255 give "a", "c8" and "ff", padded to
                        // "0a", which yields '#0ac8ff'.
                        String red = Integer.toHexString(Color.red(Account.getInstance().getCurrentSite().getPrimaryColor()));
                        if (red.length() == 1)
                            red = "0" + red;
                        String green = Integer.toHexString(Color.green(Account.getInstance().getCurrentSite().getPrimaryColor()));
                        if (green.length() == 1)
                            green = "0" + green;
                        String blue = Integer.toHexString(Color.blue(Account.getInstance().getCurrentSite().getPrimaryColor()));
                        if (blue.length() == 1)
                            blue = "0" + blue;

                        String primaryColor = "'#" + red + green + blue + "'";

                        // Counts readings with a positive inside temperature by whether outside is
                        // warmer than inside; points without an inside value (-101) are skipped by
                        // the > 0 test.
                        int hotOutCounter = 0;
                        int coolOutCounter = 0;

                        for (int i = 0; i < data.getData().size(); i++) {

                            if (data.getData().get(i).getInsideTemp() > 0) {
                                if (data.getData().get(i).getInsideTemp() < data.getData().get(i).getOutsideTemp())
                                    hotOutCounter++;
                                else
                                    coolOutCounter++;
                            }
                        }

                        // A vertical gradient running from the top (y1 0) to the bottom (y2 1) of
                        // the plot area, in the chart library's linearGradient option form.
                        String outsideColorString = "{" +
                                "linearGradient:{" +
                                "x1:0," +
                                "y1:0," +
                                "x2:0," +
                                "y2:1}," +
                                "stops:[[0,'rgb(41,141,255)']," +
                                "[1,'rgb(24,20,162)']]}";

                        if (outsideSameValue) {
                            //all the values in the outside temp are the same, so make it a solid color.
                            outsideColorString = "'rgb(41, 141, 255)'";
                        }

                        String insideColorString = "{" +
                                "linearGradient:{" +
                                "x1:0," +
                                "y1:0," +
                                "x2:0," +
                                "y2:1}," +
                                "stops:[[0,'rgb(255,20,0)']," +
                                "[1,'rgb(233,236,0)']]}";

                        if (insideSameValue) {
                            //all values in the inside temps are the same so make it a solid color.
                            insideColorString = "'rgb(255, 20, 0)'";
                        }

                        // When outside was warmer at least as often as not, the inside and outside
                        // styles swap. With no positive inside readings both counters are 0, and 0
                        // >= 0 also takes this branch.
                        if (hotOutCounter >= coolOutCounter) {
                            if (insideSameValue)
                                insideColorString = "'rgb(41, 141, 255)'";
                            else
                                insideColorString = "{" +
                                        "linearGradient:{" +
                                        "x1:0," +
                                        "y1:0," +
                                        "x2:0," +
                                        "y2:1}," +
                                        "stops:[[0,'rgb(41,141,255)']," +
                                        "[1,'rgb(24,20,162)']]}";

                            if (outsideSameValue)
                                outsideColorString = "'rgb(255, 20, 0)'";
                            else
                                outsideColorString = "{" +
                                        "linearGradient:{" +
                                        "x1:0, " +
                                        "y1:0," +
                                        "x2:0," +
                                        "y2:1}," +
                                        "stops:[[0,'rgb(255,20,0)']," +
                                        "[1,'rgb(233,236,0)']]}";

                        }

                        // The tooltip unit comes from the account's temperature preference, not
                        // from the UoM in the response, and the tooltip shows the value rounded to
                        // a whole number.
                        String tooltipFormatter;
                        if (Account.getInstance().getTemperatureUnit().equals("C"))
                            tooltipFormatter = "function() {" +
                                    "return" +
                                    "'<b>' + " +
                                    "this.series.name + ': ' + " +
                                    "Math.round(this.y) + '\u00baC</b>';" +
                                    "}";
                        else
                            tooltipFormatter = "function() {" +
                                    "return" +
                                    "'<b>' + " +
                                    "this.series.name + ': ' + " +
                                    "Math.round(this.y) + '\u00baF</b>';" +
                                    "}";

                        // The javascript: prefix lets loadUrl run this code inside the already
                        // loaded page, where it draws into the #chartContainer element with jQuery
                        // and the Highcharts plugin.
                        script = "javascript:$(function() {" +
                                "$('#chartContainer').highcharts({" +
                                "title:{" +
                                "text:''},"+
                                "credits:{" +
                                "enabled:false},"+
                                "chart:{" +
                                "type:'spline'},"+
                                "xAxis:{" +
                                "categories:" + hourStampString+
                                "}," +
                                "yAxis:{" +
                                "title:{" +
                                "text:''"+
                                "}" +
                                "}," +
                                "tooltip:{" +
                                "formatter:" +
                                tooltipFormatter+
                                "," +
                                "followTouchMove: true"+
                                "},"+
                                "legend:{"+
                                "enabled:false,"+
                                "layout:'vertical',"+
                                "align:'right',"+
                                "verticalAlign:'middle',"+
                                "borderWidth:0"+
                                "},"+
                                "plotOptions:{" +
                                "spline:{" +
                                "lineWidth:7," +
                                "marker:{" +
                                "enabled:false," +
                                "states:{" +
                                "hover:{" +
                                "enabled:true," +
                                "radius:5" +
                                "}" +
                                "}" +
                                "}," +
                                "shadow:false," +
                                "states:{" +
                                "hover:{" +
                                "lineWidth:7" +
                                "}" +
                                "}" +
                                "}" +
                                "}," +
                                "series:[" +
                                "{" +
                                "name:'" + getString(R.string.inside) + "'," +
                                "color:" + insideColorString + "," +
                                "data:" + insideTemps +
                                "},"+
                                "{" +
                                "name:'" + getString(R.string.outside) + "'," +
                                "color:" + outsideColorString + "," +
                                "data:" + outsideTemps +
                                "}," +
                                "{" +
                                "name:'" + getString(R.string.setpoints) + "'," +
                                "color:" + primaryColor + "," +
                                "data:" + setpoints +
                                "," +
                                "lineWidth:2, "+
                                "dashStyle:'shortdash', " +
                                "states:{" +
                                "hover:{" +
                                "lineWidth:2" +
                                "}" +
                                "}" +
                                "}" +
                                "]" +
                                "});" +
                                "}" +
                                ");";
                    }
                } catch (Exception e) {
                    // Any parse, network or missing-site failure becomes a message string, which
                    // onPostExecute logs while showing the no-data text.
                    return "Unable to load chart for logical device " + logicalDeviceId + "... " + e.toString();
                }
                // A null result is the success signal; onPostExecute then reads the script field.
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                // A stale result is dropped without touching the views or the spinner; the newer
                // load owns them and stops the animation itself.
                if (request != chartRequest) return;
                if (result == null) {
                    javascript = script;
                    chart.setVisibility(View.VISIBLE);
                    noData.setVisibility(View.INVISIBLE);
                    // The client is installed before the page load starts so the script is
                    // injected only after chartMarkup.html has finished loading and its container
                    // exists.
                    chart.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            view.loadUrl(javascript);
                        }
                    });
                    chart.loadUrl("file:///android_asset/html/chartMarkup.html");
                } else {
                    chart.setVisibility(View.INVISIBLE);
                    noData.setVisibility(View.VISIBLE);
                    Log.d("", "EXCEPTION: " + result);
                }
                killChartLoadAnimation();
            }
        };

        // The thread pool lets chart, feed and badge tasks run at the same time instead of queuing
        // behind one another on AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Loads a non-thermostat device's readings through Gson and builds a single-series spline
     * chart colored with the site's primary color; it shares the request counter, page loading and
     * no-data handling with the thermostat loader.
     */
    private void networkTask_loadChart(final String logicalDeviceId) {

        if (chartLoad != null) {
            chart.setVisibility(View.INVISIBLE);
            noData.setVisibility(View.INVISIBLE);
            chartLoad.setVisibility(View.VISIBLE);

            Animation rot = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_rotate);
            chartLoad.startAnimation(rot);
        }

        final int request = ++chartRequest;
        NetworkTask task = new NetworkTask(getActivity()) {

            String script;

            @Override
            protected String doInBackground(Object... params) {

                try {
                    String loadResult = Comms.getObjInstance().loadChartData(logicalDeviceId).getResponse();

                    Gson gson = new Gson();
                    final HistorianMeterData data = gson.fromJson(loadResult, HistorianMeterData.class);

                    // An empty reading list is returned as a failure message so the no-data view
                    // is shown instead of an empty chart.
                    if (data.getData().size() == 0) {
                        return "No data found";
                    } else {
                        String hourStampString = "[";
                        for (int i = 0; i < data.getData().size(); i++) {

                            if (i % 3 == 0) {
                                hourStampString += "'";
                                hourStampString += getHour(data.getData().get(i).getTime());
                                hourStampString += "'";
                            } else
                                hourStampString += "''";

                            if (i != data.getData().size() - 1)
                                hourStampString += ",";
                        }
                        hourStampString += "]";

                        String dataString = "[";
                        for (int i = 0; i < data.getData().size(); i++) {
                            // Values arrive as strings and are rounded to two decimals: "3.14159"
                            // gives round(314.159) = 314, then 3.14. A value that does not parse
                            // throws, and the catch turns the whole chart into a failure.
                            dataString += Math.round(Double.parseDouble(data.getData().get(i).getValue()) * 100) / 100.0;

                            if (i != data.getData().size() - 1)
                                dataString += ",";
                        }
                        dataString += "]";

                        String red = Integer.toHexString(Color.red(Account.getInstance().getCurrentSite().getPrimaryColor()));
                        if (red.length() == 1)
                            red = "0" + red;
                        String green = Integer.toHexString(Color.green(Account.getInstance().getCurrentSite().getPrimaryColor()));
                        if (green.length() == 1)
                            green = "0" + green;
                        String blue = Integer.toHexString(Color.blue(Account.getInstance().getCurrentSite().getPrimaryColor()));
                        if (blue.length() == 1)
                            blue = "0" + blue;

                        String primaryColor = "'#" + red + green + blue + "'";

                        script = "javascript:$(" +
                                "function(){" +
                                "$('#chartContainer').highcharts({" +
                                "title:{" +
                                "text:''" +
                                "}," +
                                "legend:{" +
                                "enabled:false," +
                                "layout:'vertical'," +
                                "align:'right'," +
                                "verticalAlign:'middle'," +
                                "borderWidth:0" +
                                "}," +
                                "credits:{" +
                                "enabled:false" +
                                "}," +
                                "colors:[" + primaryColor + "]," +
                                "chart:{" +
                                "type:'spline'" +
                                "}," +
                                "tooltip:{" +
                                "formatter:function(){" +
                                "return'<b>'+this.y+' " + escapeJsString(data.getValueUoM()) + "</b>';" +
                                "},followTouchMove:true}," +
                                "plotOptions:{" +
                                "spline:{" +
                                "lineWidth:7," +
                                "marker:{" +
                                "enabled:false," +
                                "states:{" +
                                "hover:{" +
                                "enabled:true," +
                                "radius:5" +
                                "}" +
                                "}" +
                                "}," +
                                "shadow:false," +
                                "states:{" +
                                "hover:{" +
                                "lineWidth:7" +
                                "}" +
                                "}" +
                                "}" +
                                "}," +
                                "xAxis:" +
                                "{categories:" + hourStampString + "}," +
                                "yAxis:{" +
                                "title:{" +
                                "text:''" +
                                "}" +
                                "}," +
                                "series:[{name:'Instantaneous Demand',data:" + dataString + "}]" +
                                "});" +
                                "});";
                        return null;
                    }
                } catch (Exception e) { return "Unable to load chart for logical device " + logicalDeviceId + "... " + e.toString(); }
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                // Same staleness check as the thermostat loader: only the task whose number still
                // matches chartRequest may change the chart views.
                if (request != chartRequest) return;
                if (result == null) {
                    javascript = script;
                    chart.setVisibility(View.VISIBLE);
                    noData.setVisibility(View.INVISIBLE);
                    chart.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            view.loadUrl(javascript);
                        }
                    });
                    chart.loadUrl("file:///android_asset/html/chartMarkup.html");
                } else {
                    chart.setVisibility(View.INVISIBLE);
                    noData.setVisibility(View.VISIBLE);
                    Log.d("", "EXCEPTION: " + result);
                }
                killChartLoadAnimation();
            }

        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Turns a timestamp from the response into a short hour label in the site's local time. It
     * returns "" when parsing fails, so that axis label is blank.
     */
    private String getHour(String time) {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzzzz", Locale.US);
        SimpleDateFormat fi;
        // Follows the device's 12/24-hour setting: "h" plus an AM/PM marker in 12-hour mode,
        // two-digit "HH" otherwise.
        boolean twelveHour = !DateFormat.is24HourFormat(getActivity());
        if (twelveHour) {
            fi = new SimpleDateFormat("ha", Locale.getDefault());
        } else {
            fi = new SimpleDateFormat("HH", Locale.getDefault());
        }
        // Formatting in GMT means the only offset applied is the site's own timezone added below,
        // not the phone's zone.
        fi.setTimeZone(TimeZone.getTimeZone("GMT"));
        String ret = "";

        try {
            Date d = df.parse(time);
            // The site timezone is a whole number of hours turned into milliseconds. An instant at
            // 15:00 UTC with a site offset of -5 becomes 10:00, formatted as "10AM" or "10".
            d.setTime(d.getTime() + ((long) Account.getInstance().getCurrentSite().getTimezone() * 1000 * 3600));

            ret = fi.format(d);
            // shorten "AM"/"PM" to "a"/"p"
            if (twelveHour)
                ret = ret.toLowerCase().substring(0, ret.length() - 1);

        } catch (ParseException e) {
            Log.d(TAG, "EXCEPTION: Parse Exception finding date... " + e.toString());
        }

        return ret;
    }

    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Tells the server the site's activity badges have been seen, stores the badge count it
     * returns on the site, and then refreshes the navigation drawer so its badge display matches.
     */
    private void networkTask_clearBadges(final String siteId) {
        NetworkTask task = new NetworkTask(getActivity()) {

            @Override
            protected String doInBackground(Object... params) {
                try {
                    JSONObject jsonObject;
                    String loadResult = Comms.getObjInstance().clearBadgeForSite(siteId).getResponse();
                    jsonObject = new JSONObject(loadResult);
                    Account.getInstance().getSiteById(siteId).setBadgeCount(jsonObject.getInt("badges"));
                } catch (Exception e) {
                    return "Site " + siteId + " unable to clear badges..." + e.toString();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    Log.d(TAG, "EXCEPTION: " + result);
                } else if (getActivity() != null) {
                    if (((MainActivity) getActivity()).mNavigationDrawerFragment != null) ((MainActivity) getActivity()).mNavigationDrawerFragment.refreshNavList();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Loads one page of up to ten feed entries: the first page when flag_loading is clear,
     * otherwise the page after the last loaded entry. The rotating refresh icon shows until the
     * task ends.
     */
    private void networkTask_loadActivities() {
        if (refresh != null) {
            refresh.setVisibility(View.VISIBLE);
            Animation rot = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_rotate);
            refresh.startAnimation(rot);
        }

        NetworkTask task = new NetworkTask(getActivity()) {

            // Index of the last entry that was already loaded; the list scrolls back to it after
            // the new adapter is installed so paging does not jump to the top.
            int selection = 0;
            // The page is handed to activities on the UI thread: the list reads activities.
            ArrayList<SiteActivity> page = new ArrayList<SiteActivity>();

            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();
                try {
                    JSONArray jsonArray;
                    long offset = 0;
                    if (flag_loading) {
                        // The next page is requested by the numeric timestamp of the oldest loaded
                        // entry. This assumes activities is non-empty, which the scroll listener
                        // ensures by ignoring an empty list.
                        offset = Long.parseLong(activities.get(activities.size() - 1).getTimestamp());
                        selection = activities.size() - 1;
                    }
                    String loadResult = comms.loadActivityFeed(
                            Account.getInstance().getCurrentSite().getId(),
                            10,
                            offset).getResponse();
                    jsonArray = new JSONArray(loadResult);

                    // An empty page marks the end of the feed. onPostExecute ignores the "" result
                    // without a toast and leaves flag_loading set, so later scrolls start no
                    // further loads.
                    if (jsonArray.length() == 0) return "";

                    Gson gson = new Gson();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        SiteActivity s = gson.fromJson(jsonArray.getJSONObject(i).toString(), SiteActivity.class);
                        page.add(s);
                    }
                } catch (Exception e) { return e.toString(); }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    // A new adapter is installed after each page instead of notifying the old one,
                    // because ActivityAdapter ignores observer registration and the list would not
                    // otherwise see the added rows.
                    activities.addAll(page);
                    adapter = new ActivityAdapter(getActivity());
                    list.setAdapter(adapter);
                    list.setOnItemClickListener(ReportsFragment.this);

                    // Only the first page clears the badges, and this happens after the entries
                    // have been shown; a next page instead restores the scroll position saved in
                    // selection.
                    if (!flag_loading) networkTask_clearBadges(Account.getInstance().getCurrentSite().getId());
                    else list.setSelection(selection);
                    flag_loading = false;
                } else if (!result.equals("")) {
                    Log.d(TAG, "EXCEPTION: Exception thrown in load Activity Feed... " + result);
                    flag_loading = false;
                    Toast.makeText(getActivity(), R.string.activity_feed_error, Toast.LENGTH_LONG).show();
                }
                killRefreshAnimation();
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Does nothing unless the refresh icon has an animation attached. Otherwise it stops, resets
     * and detaches that animation and hides the icon, so it can be called more than once.
     */
    public void killRefreshAnimation() {
        if (refresh != null && refresh.getAnimation() != null) {
            refresh.getAnimation().cancel();
            refresh.getAnimation().reset();
            refresh.clearAnimation();
            refresh.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same stop-and-hide sequence as killRefreshAnimation, applied to the chart loading spinner.
     */
    public void killChartLoadAnimation() {
        if (chartLoad != null && chartLoad.getAnimation() != null) {
            chartLoad.getAnimation().cancel();
            chartLoad.getAnimation().reset();
            chartLoad.clearAnimation();
            chartLoad.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Builds each feed row directly from the fragment's activities list and its newNotifs count;
     * there is no copy of the data, so every row reflects the list as it is at bind time.
     */
    public class ActivityAdapter implements ListAdapter {
        private Context context;

        public ActivityAdapter(Context _context) {
            this.context = _context;
        }

        @Override
        public int getCount() {
            // The row count follows the shared list; rows are looked up by position in getView,
            // not through getItem.
            return activities.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so listeners and the
            // new indicator are set up again each time a row is bound.
            final View v = View.inflate(context, R.layout.activity, null);

            LinearLayout layout = (LinearLayout) v.findViewById(R.id.activity_layout);

            // The whole row, title, icon and date each open the same dialog with the entry's title
            // and message and hide that row's new indicator; separate listeners are set because
            // the child views take the touch themselves.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    AlertDialog alert = alertBuilder.create();
                    alert.setTitle(activities.get(position).getTitle());
                    alert.setMessage(activities.get(position).getMessage());
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    // Hides the indicator only on this row view. A row inflated again later at a
                    // position below newNotifs shows it again.
                    v.findViewById(R.id.new_indicator).setVisibility(View.INVISIBLE);
                    alert.show();
                }
            });

            TextView title = (TextView) v.findViewById(R.id.activity_descrip);
            title.setTypeface(arialReg);
            title.setText(activities.get(position).getTitle());

            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    AlertDialog alert = alertBuilder.create();
                    alert.setTitle(activities.get(position).getTitle());
                    alert.setMessage(activities.get(position).getMessage());
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    v.findViewById(R.id.new_indicator).setVisibility(View.INVISIBLE);
                    alert.show();
                }
            });

            TextView icon = (TextView) v.findViewById(R.id.activity_image);
            // The icon text is a single glyph from the bundled icon font, chosen by the entry's
            // subtype.
            icon.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf"));
            icon.setText(getFontIcon(activities.get(position).getSubType()));

            try {
                icon.setTextColor(Account.getInstance().getCurrentSite().getTertColor());
            } catch (Exception e) {
                Log.d(TAG, "EXCEPTION: Unable to theme activity feed... " + e.toString());
            }

            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    AlertDialog alert = alertBuilder.create();
                    alert.setTitle(activities.get(position).getTitle());
                    alert.setMessage(activities.get(position).getMessage());
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    v.findViewById(R.id.new_indicator).setVisibility(View.INVISIBLE);
                    alert.show();
                }
            });

            // The first newNotifs rows from the top count as new. With a badge count of 3, rows 0,
            // 1 and 2 show the indicator.
            if (position < newNotifs) {
                View newIndicator = v.findViewById(R.id.new_indicator);
                try {
                    newIndicator.setBackgroundColor(Account.getInstance().getCurrentSite().getTertColor());
                } catch (Exception e) {
                    Log.d(TAG, "EXCEPTION: Unable to theme new indicator... " + e.toString());
                }
                newIndicator.setVisibility(View.VISIBLE);
            }

            TextView date = (TextView) v.findViewById(R.id.activity_date);
            date.setTypeface(arialReg);
            // Feed dates are parsed like chart timestamps and shifted by the site's timezone
            // hours, then printed in GMT so the phone's own zone adds nothing.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzzzz", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            SimpleDateFormat print;
            if (!android.text.format.DateFormat.is24HourFormat(getActivity())) {
                // Month abbreviation and day, with the time shown in the device's 12- or 24-hour
                // style.
                print = new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());
            } else {
                print = new SimpleDateFormat("MMM d, HH:mm", Locale.getDefault());
            }

            print.setTimeZone(TimeZone.getTimeZone("GMT"));

            try {
                Date d = df.parse(activities.get(position).getDate());
                d.setTime(d.getTime() + ((long) Account.getInstance().getCurrentSite().getTimezone() * 1000 * 3600));
                date.setText(print.format(d));
            } catch (Exception e) {
                Log.d(TAG, "EXCEPTION: Exception updating activity date... " + e.toString());
            }

            date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    AlertDialog alert = alertBuilder.create();
                    alert.setTitle(activities.get(position).getTitle());
                    alert.setMessage(activities.get(position).getMessage());
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    v.findViewById(R.id.new_indicator).setVisibility(View.INVISIBLE);
                    alert.show();
                }
            });

            return v;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        AlertDialog alert = alertBuilder.create();
        alert.setTitle(activities.get(i).getTitle());
        alert.setMessage(activities.get(i).getMessage());
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        view.findViewById(R.id.new_indicator).setVisibility(View.INVISIBLE);
        alert.show();
    }

    /**
     * Maps an activity subtype to one glyph in the icon font. Two login subtypes share a glyph,
     * and any unlisted subtype gets the final default glyph.
     */
    private String getFontIcon(String type) {
        return
                type.equals("SiteUpdated") ? Character.valueOf((char) 0xE678).toString() :
                type.equals("DeviceAdded") ? Character.valueOf((char) 0xE6CF).toString() :
                type.equals("UserInviteSent") ? Character.valueOf((char) 0xE667).toString() :
                type.equals("UserInviteAccepted") ? Character.valueOf((char) 0xE676).toString() :
                type.equals("AccessUpdated") ? Character.valueOf((char) 0xE6BB).toString() :
                type.equals("UserRemoved") ? Character.valueOf((char) 0xE6C4).toString() :
                type.equals("DeviceRemoved") ? Character.valueOf((char) 0xE644).toString() :
                type.equals("SiteCreated") ? Character.valueOf((char) 0xE646).toString() :
                type.equals("PeakTimeEvent") ? Character.valueOf((char) 0xE664).toString() :
                type.equals("ReadOnlyLogin") ? Character.valueOf((char) 0xE65A).toString() :
                type.equals("ImpersonationLogin") ? Character.valueOf((char) 0xE65A).toString() :
                Character.valueOf((char) 0xE62E).toString();
    }

    /**
     * Returns the app's localized abbreviation for a Calendar month constant (0 to 11), or null
     * for any other value.
     */
    public String getMonth(int month) {
        switch (month) {
            case Calendar.JANUARY:
                return getString(R.string.Jan);
            case Calendar.FEBRUARY:
                return getString(R.string.Feb);
            case Calendar.MARCH:
                return getString(R.string.Mar);
            case Calendar.APRIL:
                return getString(R.string.Apr);
            case Calendar.MAY:
                return getString(R.string.May);
            case Calendar.JUNE:
                return getString(R.string.Jun);
            case Calendar.JULY:
                return getString(R.string.Jul);
            case Calendar.AUGUST:
                return getString(R.string.Aug);
            case Calendar.SEPTEMBER:
                return getString(R.string.Sep);
            case Calendar.OCTOBER:
                return getString(R.string.Oct);
            case Calendar.NOVEMBER:
                return getString(R.string.Nov);
            case Calendar.DECEMBER:
                return getString(R.string.Dec);
        }
        return null;
    }

    /**
     * Expects the month abbreviation in the first three characters, the day between index 4 and
     * the first comma, and the year in the last four characters. A month that matches no resource
     * leaves the calendar at the current date, and the time of day is never changed.
     */
    public GregorianCalendar setCalendar(String date) {
        GregorianCalendar cal = new GregorianCalendar();
        String s = date.substring(0, 3);
        int year = Integer.parseInt(date.substring(date.length() - 4, date.length()));
        int day = Integer.parseInt(date.substring(4, date.indexOf(',')));
        if (s.equals(getString(R.string.Jan)))
            cal.set(year, GregorianCalendar.JANUARY, day);
        else if (s.equals(getString(R.string.Feb)))
            cal.set(year, GregorianCalendar.FEBRUARY, day);
        else if (s.equals(getString(R.string.Mar)))
            cal.set(year, GregorianCalendar.MARCH, day);
        else if (s.equals(getString(R.string.Apr)))
            cal.set(year, GregorianCalendar.APRIL, day);
        else if (s.equals(getString(R.string.May)))
            cal.set(year, GregorianCalendar.MAY, day);
        else if (s.equals(getString(R.string.Jun)))
            cal.set(year, GregorianCalendar.JUNE, day);
        else if (s.equals(getString(R.string.Jul)))
            cal.set(year, GregorianCalendar.JULY, day);
        else if (s.equals(getString(R.string.Aug)))
            cal.set(year, GregorianCalendar.AUGUST, day);
        else if (s.equals(getString(R.string.Sep)))
            cal.set(year, GregorianCalendar.SEPTEMBER, day);
        else if (s.equals(getString(R.string.Oct)))
            cal.set(year, GregorianCalendar.OCTOBER, day);
        else if (s.equals(getString(R.string.Nov)))
            cal.set(year, GregorianCalendar.NOVEMBER, day);
        else if (s.equals(getString(R.string.Dec)))
            cal.set(year, GregorianCalendar.DECEMBER, day);
        return cal;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceType().equals("THERMOSTAT"))
            networkTask_loadThermostatChart(Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId());
        else
            networkTask_loadChart(Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
