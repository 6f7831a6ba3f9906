/*
 * Two Robolectric tests drive Home in the signed-in app. The first taps the thermostat page's
 * weather bar, checks the forecast rows and today's hourly view against the hours that Comms
 * returns for the current site, and then checks the greeting after a refresh. The second puts an
 * Emergency alert ahead of the site's existing alerts and checks that the thermostat page shows
 * it. The helpers find the weather list among Home's child fragments, force a layout so that the
 * list's rows exist, and read text views by id or by resource name.
 */
package com.fenvozo.wiserair_android.main.weather;

import static com.fenvozo.wiserair_android.AppTest.launchLoggedIn;
import static com.fenvozo.wiserair_android.AppTest.settle;
import static com.fenvozo.wiserair_android.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.global.Constants;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.MainFragment;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Site;
import com.fenvozo.wiserair_android.models.Weather;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Home's weather page: the seeded 7-day forecast, and today's hourly view.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentTest {

    @Test
    public void weatherBarOpensTheForecastAndTodaysHours() throws Exception {
        MainActivity main = launchLoggedIn();
        MainFragment home = (MainFragment) main.getSupportFragmentManager().findFragmentByTag(Constants.MAIN_FRAGMENT);
        // The weather bar is inside the thermostat page's view, so the test waits up to 10 s for
        // that view before tapping.
        assertTrue(waitFor(() -> home.getAdapter().getThermostatFragment().getView() != null, 10000));

        home.getAdapter().getThermostatFragment().getView().findViewById(R.id.weather_bar).performClick();
        // Tapping the bar adds the weather page, so Home then holds two pages.
        assertEquals(2, home.numPages());
        // Today's row opens the hourly view once the hours have loaded.
        assertTrue(waitFor(() -> list(home) != null && list(home).getAdapter().isEnabled(1), 10000));
        ListView list = list(home);
        // A ListView only creates its child rows during layout, and nothing lays it out on its own
        // in this test, so without this getChildAt would return null.
        layOut(list);

        // The seed's first days at 78701: Sunny 97/74, then Mostly Sunny 95/75.
        assertEquals(main.getString(R.string.Sunny), text(list.getChildAt(1), R.id.weather_descrip));
        assertEquals("97\u00b0", text(list.getChildAt(1), R.id.high));
        assertEquals("74\u00b0", text(list.getChildAt(1), R.id.low));
        assertEquals(main.getString(R.string.Mostly_Sunny), text(list.getChildAt(3), R.id.weather_descrip));
        assertTrue(text(list.getChildAt(0), R.id.listItemLeft).startsWith(main.getString(R.string.TODAY)));

        // Clicks row 1, the row the wait above found enabled. After the next layout, the hourly
        // view is the child at position 1.
        list.performItemClick(list.getChildAt(1), 1, 0);
        layOut(list);

        // The expected values come from the same hourly data the app displays for the current
        // site, so they follow the seed and are not fixed in the test.
        JSONArray hours = new JSONArray(Comms.getObjInstance().loadHourlyWeather(Account.getInstance().getCurrentSite().getId()).getResponse());
        View hourly = list.getChildAt(1);
        // Checks the first and the twelfth hour: the temperature rounded with Math.round (so 96.5
        // shows as 97°), a non-empty hour label and a cost that starts with $.
        for (int i : new int[]{0, 11}) {
            // The hourly views are numbered by name, as in hourly_descrip_0 and hourly_descrip_11,
            // so they are looked up through id() and not through R.id constants.
            assertEquals(Math.round(hours.getJSONObject(i).getDouble("Temperature")) + "\u00b0", text(hourly, id(main, "hourly_descrip_" + i)));
            assertTrue(text(hourly, id(main, "hour_" + i)).length() > 0);
            assertTrue(text(hourly, id(main, "hourly_cost_" + i)).startsWith("$"));
        }
        // Today's 5% chance of rain
        assertEquals("5%", text(hourly, id(main, "hourly_precip_0")));
        String profile = hours.getJSONObject(0).getString("ScheduleProfile");
        // Away expects the away_now label, Sleep expects sleep_now, and any other profile expects
        // the home label.
        assertEquals(main.getString(profile.equals("Away") ? R.string.away_now : profile.equals("Sleep") ? R.string.sleep_now : R.string.home),
                text(hourly, id(main, "hourly_schedule_0")));

        // With the seed's unread activity read, Home's greeting tells of it too.
        Comms.getObjInstance().clearBadgeForSite(Account.getInstance().getCurrentSite().getId());
        // Runs the activity's refresh menu action so that Home rebuilds, now with the badge
        // cleared.
        main.onOptionsItemSelected(main.getRefresh());
        // While Home is being rebuilt, greeting() returns "" instead of throwing, so waitFor keeps
        // polling for up to 10 s.
        assertTrue(waitFor(() -> greeting(main).endsWith("\n5% chance of rain today"), 10000));
    }

    @Test
    public void homeShowsAnEmergencyOverALaterWarning() throws Exception {
        MainActivity main = launchLoggedIn();
        MainFragment home = (MainFragment) main.getSupportFragmentManager().findFragmentByTag(Constants.MAIN_FRAGMENT);
        assertTrue(waitFor(() -> home.getAdapter().getThermostatFragment().getView() != null, 10000));
        View thermostat = home.getAdapter().getThermostatFragment().getView();
        // The seed's heat warning is shown upper-cased, as sent with its trailing full stop.
        assertEquals("EXCESSIVE HEAT WARNING UNTIL 8 PM.", text(thermostat, R.id.weather_alert));

        // The cloud's weather with an emergency issued ahead of the seeded heat warning.
        Site site = Account.getInstance().getCurrentSite();
        JSONObject json = new JSONObject(Comms.getObjInstance().loadWeather(site.getId()).getResponse());
        // The seeded warning stays in the list as the second entry, after the new Emergency.
        JSONArray alerts = json.getJSONObject("Current_2").getJSONArray("WeatherAlerts");
        json.getJSONObject("Current_2").put("WeatherAlerts", new JSONArray()
                .put(new JSONObject().put("Significance", "Emergency").put("Message", "Flash flood emergency."))
                .put(alerts.getJSONObject(0)));
        // Gson turns the edited JSON into the Weather model that the site holds, which is what the
        // thermostat page reads.
        site.setWeather(new Gson().fromJson(json.toString(), Weather.class));
        // After this call with null, the next check expects the Emergency's message, upper-cased,
        // rather than the heat warning listed after it.
        home.getAdapter().getThermostatFragment().setWeatherAlert(null);
        assertEquals("FLASH FLOOD EMERGENCY.", text(thermostat, R.id.weather_alert));
    }

    /** Home's greeting, or "" while Home is being built. */
    private static String greeting(MainActivity main) {
        // Any missing link in the chain (the fragment, its adapter, the page or its view) raises a
        // NullPointerException, and this method treats every such case as "not built yet".
        try {
            MainFragment home = (MainFragment) main.getSupportFragmentManager().findFragmentByTag(Constants.MAIN_FRAGMENT);
            return text(home.getAdapter().getThermostatFragment().getView(), R.id.greeting_message);
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * Returns the list of the first WeatherFragment whose view exists, or null while no such view
     * has been created.
     */
    private static ListView list(MainFragment home) {
        for (android.support.v4.app.Fragment f : home.getChildFragmentManager().getFragments()) {
            if (f instanceof WeatherFragment && f.getView() != null) {
                return f.getView().findViewById(R.id.listView);
            }
        }
        return null;
    }

    /**
     * settle(50) first lets pending work run. The exact 480 by 4000 pixel measure and layout is
     * tall enough for the rows this test reads to be created.
     */
    private static void layOut(ListView list) {
        settle(50);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * getIdentifier returns 0 when no id resource has this name.
     */
    private static int id(MainActivity main, String name) {
        return main.getResources().getIdentifier(name, "id", main.getPackageName());
    }
}
