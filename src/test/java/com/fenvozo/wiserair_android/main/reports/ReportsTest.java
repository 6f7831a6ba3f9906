/*
 * Robolectric tests that drive the Activity section end to end. Each test starts a logged-in
 * MainActivity with AppTest.launchLoggedIn and, where needed, changes the account's data through
 * the Comms singleton first. It then opens the section with the private open helper and checks the
 * ReportsFragment's WebView chart or its activity ListView. The fragment fills these views after
 * replies arrive, so every check first polls with AppTest.waitFor, usually for up to 10 seconds,
 * instead of asserting at once.
 */
package com.fenvozo.wiserair_android.main.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.global.Constants;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.Site;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Reports, from the app's start through the drawer's Activity section: the device
 * chart and the activity feed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Test
    public void chartIsGivenTheSetpointsRecordedAfterAChange() throws Exception {
        MainActivity main = AppTest.launchLoggedIn();
        // The first logical device of the current site is the thermostat whose setpoint history
        // the chart is expected to show.
        LogicalDevice hallway = Account.getInstance().getCurrentSite().getLogicalDevices().get(0);
        // The thermostat cools (72.5°F, auto 68-76); Home sends the lowered cooling setpoint.
        LogicalDevice.HMI hmi = hallway.getHmi();
        // Only the cooling setpoint changes: the previous value 76 stays as the second-to-last
        // point and 74 becomes the last, which the assertions below check.
        hmi.getCoolingSetpoint().setValue("74");
        Comms.getObjInstance().putLogicalDeviceHmi(hmi, hallway.getId());

        ReportsFragment reports = open(main);
        ShadowWebView web = shadowOf(reports.chart);
        // Both conditions are needed: a URL alone can be set while the chart is still hidden.
        assertTrue(AppTest.waitFor(() -> web.getLastLoadedUrl() != null && reports.chart.getVisibility() == View.VISIBLE, 10000));
        assertEquals("file:///android_asset/html/chartMarkup.html", web.getLastLoadedUrl());

        // Once the page has loaded, the chart script is handed to it.
        web.getWebViewClient().onPageFinished(reports.chart, web.getLastLoadedUrl());
        // onPageFinished makes the fragment load a javascript: URL into the same WebView, so the
        // last loaded URL is now the chart script, not the HTML page.
        String script = web.getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:$(function() {$('#chartContainer').highcharts({"));
        // Group 1 captures everything between the Setpoints series' '[' and its first ']', for
        // example "...,76,74", which is then split on commas.
        Matcher setpoints = Pattern.compile("name:'Setpoints',color:'#1f6fb2',data:\\[([^\\]]*)\\]").matcher(script);
        assertTrue(script, setpoints.find());
        String[] points = setpoints.group(1).split(",");
        assertEquals("76", points[points.length - 2]);
        assertEquals("74", points[points.length - 1]);
    }

    @Test
    public void feedListsTheSitesActivitiesNewestFirstAndClearsTheBadge() throws Exception {
        MainActivity main = AppTest.launchLoggedIn();
        Site site = Account.getInstance().getCurrentSite();
        // The seeded site starts with one unread activity.
        assertEquals(1, site.getBadgeCount());

        ReportsFragment reports = open(main);
        ListView list = (ListView) reports.getView().findViewById(R.id.activities);
        // Opening the feed has to both load the six seeded entries and bring the site's badge
        // count to zero, so the test waits for the two together.
        assertTrue(AppTest.waitFor(() -> list.getAdapter().getCount() == 6 && site.getBadgeCount() == 0, 10000));

        // A null convertView makes the adapter build a new row for position 0, the newest entry.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Peak Payback event", ((TextView) newest.findViewById(R.id.activity_descrip)).getText().toString());
        // With a badge count of 1, only the newest row carries the new-entry indicator; row 1
        // below shows it hidden.
        assertEquals(View.VISIBLE, newest.findViewById(R.id.new_indicator).getVisibility());
        View next = list.getAdapter().getView(1, null, list);
        assertEquals("Setpoint changed", ((TextView) next.findViewById(R.id.activity_descrip)).getText().toString());
        assertEquals(View.INVISIBLE, next.findViewById(R.id.new_indicator).getVisibility());
        assertEquals("Location added", ((TextView) list.getAdapter().getView(5, null, list)
                .findViewById(R.id.activity_descrip)).getText().toString());
        // The badge is also cleared on the server: the badge request now reports 0.
        assertEquals(0, new JSONObject(Comms.getObjInstance().loadBadgeForSite(site.getId()).getResponse()).getInt("badges"));

        // Reading an entry shows its message.
        newest.findViewById(R.id.activity_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A Peak Payback event has started.", shadowOf(dialog).getMessage().toString());
        // Clicking the row changes the same View that getView returned, hiding its indicator once
        // the entry has been read.
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.new_indicator).getVisibility());
    }

    @Test
    public void meterChartIsGivenItsDemand() throws Exception {
        MainActivity main = AppTest.launchLoggedIn();
        // Registers a meter named "Main Meter" on the current site; the Refresh menu item then
        // reloads the site, so the device list grows from one to two.
        Comms.getObjInstance().detectDevice(Account.getInstance().getCurrentSite().getId(), "WM200001", "Main Meter");
        main.onOptionsItemSelected(main.getRefresh());
        assertTrue(AppTest.waitFor(() -> Account.getInstance().getCurrentSite().getLogicalDevices().size() == 2, 10000));
        AppTest.settle(100);

        ReportsFragment reports = open(main);
        Spinner devices = (Spinner) reports.getView().findViewById(R.id.device_select);
        // The device spinner lists devices in site order, so the meter is item 1 after the
        // thermostat.
        assertEquals("Main Meter", devices.getAdapter().getItem(1));
        ShadowWebView web = shadowOf(reports.chart);
        // The test waits for the first chart load before it changes the selection, so that
        // choosing the meter comes after the thermostat's chart has been requested.
        assertTrue(AppTest.waitFor(() -> web.getLastLoadedUrl() != null, 10000));
        devices.setSelection(1);
        assertTrue(AppTest.waitFor(() -> reports.javascript.contains("Instantaneous Demand"), 10000));

        // Captures the data array of the series named 'Instantaneous Demand', read from the
        // fragment's javascript field rather than from the WebView.
        Matcher demand = Pattern.compile("series:\\[\\{name:'Instantaneous Demand',data:\\[([^\\]]*)\\]").matcher(reports.javascript);
        assertTrue(reports.javascript, demand.find());
        // The demand series has to hold exactly 24 comma-separated values.
        assertEquals(24, demand.group(1).split(",").length);
        // The tooltip formatter labels each point's y value in kW.
        assertTrue(reports.javascript.contains("return'<b>'+this.y+' kW</b>';"));
    }

    @Test
    public void feedLoadsTheNextPageAtTheEndOfTheList() throws Exception {
        MainActivity main = AppTest.launchLoggedIn();
        LogicalDevice hallway = Account.getInstance().getCurrentSite().getLogicalDevices().get(0);
        // Six more entries: twelve in all, one page of ten and one of two.
        for (int setpoint = 70; setpoint < 76; setpoint++) {
            LogicalDevice.HMI hmi = hallway.getHmi();
            hmi.getCoolingSetpoint().setValue(String.valueOf(setpoint));
            Comms.getObjInstance().putLogicalDeviceHmi(hmi, hallway.getId());
        }

        ReportsFragment reports = open(main);
        ListView list = (ListView) reports.getView().findViewById(R.id.activities);
        // Only the first page of ten entries is loaded at first.
        assertTrue(AppTest.waitFor(() -> list.getAdapter().getCount() == 10, 10000));
        // The list shows its last row, as when the user scrolls to the end.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        // The second page adds the remaining two entries: 10 + 2 = 12.
        assertTrue(AppTest.waitFor(() -> list.getAdapter().getCount() == 12, 10000));
        // The oldest entry, "Location added", is now at index 11, after the six setpoint entries.
        assertEquals("Location added", ((TextView) list.getAdapter().getView(11, null, list)
                .findViewById(R.id.activity_descrip)).getText().toString());
    }

    /** Opens the Activity section from the drawer. */
    private static ReportsFragment open(MainActivity main) {
        AppTest.openSection(main, R.string.drawer_activity);
        // The fragment is found by its Constants.REPORTS_FRAGMENT tag in the activity's support
        // fragment manager.
        return (ReportsFragment) main.getSupportFragmentManager().findFragmentByTag(Constants.REPORTS_FRAGMENT);
    }
}
