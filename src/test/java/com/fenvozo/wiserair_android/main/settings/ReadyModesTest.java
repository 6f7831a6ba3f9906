/*
 * Tests the ready modes screen, a pager of Home, Away and Sleep pages, each with a range bar for
 * the heat and cool setpoints; it also holds helpers that EcoIQLifestyleTest imports. The first
 * test moves both thumbs on each page in turn and presses Set. It waits until cloudSetting reports
 * the new values under the profile's HeatSetpoint and CoolSetpoint names, the pager stepping on
 * and the activity finishing after the last page. The other two build the activity from an Intent
 * whose Screen_number picks the start page. One checks the result the activity returns, the other
 * the defaults it shows for a Celsius device whose setpoint cannot be read.
 */
package com.fenvozo.wiserair_android.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.Site;
import com.fenvozo.wiserair_android.widgets.RangeSeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadyModesTest {

    @Test
    public void homeAwayAndSleepMovedOnTheBarReachTheCloud() {
        SettingsFragment settings = SettingsSection.open();
        // Settings → the device card's edit → its Ready Modes row
        SettingsSection.tapRow(deviceSettings(settings), 6);
        ReadyModesActivity modes = AppTest.startNext(settings.getActivity());

        String[] profiles = {"Home", "Away", "Sleep"};
        // The page index picks both the profile name and the drag targets, and is copied into a
        // final local for the lambda.
        for (int page = 0; page < 3; page++) {
            final int current = page;
            assertTrue(AppTest.waitFor(() -> currentItem(modes, R.id.settings_pager) == current, 2000));
            View view = currentPage(modes, R.id.settings_pager).getView();
            RangeSeekBar<?> bar = (RangeSeekBar<?>) ((ViewGroup) view.findViewById(R.id.seek_bar_layout)).getChildAt(0);
            Number heatBefore = bar.getSelectedMinValue();
            Number coolBefore = bar.getSelectedMaxValue();
            // The upper thumb towards the right end, the lower one towards the left end
            drag(bar, bar.getWidth() - 1, bar.getWidth() * (0.80f + page * 0.05f));
            drag(bar, 1, bar.getWidth() * (0.10f + page * 0.05f));
            Number heat = bar.getSelectedMinValue();
            Number cool = bar.getSelectedMaxValue();
            // Confirms the drags really moved both thumbs, since otherwise the cloud check could
            // pass on unchanged values.
            assertNotEquals(heatBefore, heat);
            assertNotEquals(coolBefore, cool);

            view.findViewById(R.id.set_setpoints_button).performClick();
            String profile = profiles[page];
            // Equality fails while cloudSetting gives NaN, so the wait runs until both stored
            // values match exactly; the profile name labels a failure.
            assertTrue(profile, AppTest.waitFor(() -> heat.doubleValue() == cloudSetting(modes.siteId, modes.logicalDeviceId, profile + "HeatSetpoint")
                    && cool.doubleValue() == cloudSetting(modes.siteId, modes.logicalDeviceId, profile + "CoolSetpoint"), 10000));
        }
        assertTrue(AppTest.waitFor(modes::isFinishing, 5000));
    }

    @Test
    public void oneProfileOpenedFromTheNowDialogReturnsItsCoolSetpoint() {
        MainActivity main = AppTest.launchLoggedIn();
        Site site = Account.getInstance().getCurrentSite();
        // The Intent of Home's Now dialog, long-press on Sleep (ThermostatFragment)
        Intent intent = new Intent(main, ReadyModesActivity.class).putExtra("setup", false).putExtra("siteId", site.getId())
                .putExtra("logicalDeviceId", site.getLogicalDevices().get(0).getId()).putExtra("Screen_number", 2);
        // Screen_number 2 opens the Sleep page directly, which its title confirms.
        ReadyModesActivity modes = Robolectric.buildActivity(ReadyModesActivity.class, intent).setup().get();

        View sleep = currentPage(modes, R.id.settings_pager).getView();
        assertEquals(main.getString(R.string.sleep_status), ((TextView) sleep.findViewById(R.id.setpoint_title)).getText().toString());
        sleep.findViewById(R.id.set_setpoints_button).performClick();

        // Pressing Set without moving anything finishes with RESULT_OK and the Sleep cool
        // setpoint, 78, as the Temp extra.
        assertTrue(AppTest.waitFor(modes::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(modes).getResultCode());
        assertEquals("78", shadowOf(modes).getResultIntent().getStringExtra("Temp"));
    }

    @Test
    public void celsiusDeviceWithAnUnreadableSetpointGetsCelsiusDefaults() {
        MainActivity main = AppTest.launchLoggedIn();
        // The account turns to Celsius; refreshed, the thermostat reports in Celsius.
        Account.getInstance().setTemperatureUnit("C");
        // Saving the account and refreshing make the thermostat data report Celsius, which is
        // awaited on the first device's current temperature unit.
        Comms.getObjInstance().putAccount();
        main.onOptionsItemSelected(main.getRefresh());
        assertTrue(AppTest.waitFor(() -> "C".equals(Account.getInstance().getCurrentSite().getLogicalDevices().get(0)
                .getHmi().getCurrentTemperature().getUnit()), 10000));
        AppTest.settle(300);
        Site site = Account.getInstance().getCurrentSite();
        LogicalDevice hallway = site.getLogicalDevices().get(0);
        // "--" cannot be read as a number, and the Home page is then expected to show Celsius
        // defaults of 21.0 and 26.5 and to send them unchanged.
        hallway.getSettings().getHomeCoolSetpoint().setValue("--");

        Intent intent = new Intent(main, ReadyModesActivity.class).putExtra("setup", false).putExtra("siteId", site.getId())
                .putExtra("logicalDeviceId", hallway.getId()).putExtra("Screen_number", 0);
        ReadyModesActivity modes = Robolectric.buildActivity(ReadyModesActivity.class, intent).setup().get();
        View home = currentPage(modes, R.id.settings_pager).getView();
        RangeSeekBar<?> bar = (RangeSeekBar<?>) ((ViewGroup) home.findViewById(R.id.seek_bar_layout)).getChildAt(0);
        assertEquals(21.0, bar.getSelectedMinValue().doubleValue(), 0);
        assertEquals(26.5, bar.getSelectedMaxValue().doubleValue(), 0);

        home.findViewById(R.id.set_setpoints_button).performClick();
        assertTrue(AppTest.waitFor(() -> cloudSetting(site.getId(), hallway.getId(), "HomeCoolSetpoint") == 26.5
                && cloudSetting(site.getId(), hallway.getId(), "HomeHeatSetpoint") == 21.0, 10000));
    }

    /** The settings page of the first device card, opened by its edit button. */
    static DeviceSettingsFragment deviceSettings(SettingsFragment settings) {
        SettingsSection.card(settings, 1).findViewById(R.id.edit_device_button).performClick();
        // Package-visible for EcoIQLifestyleTest, which starts from this page too.
        return SettingsSection.page(settings, DeviceSettingsFragment.class);
    }

    static int currentItem(FragmentActivity activity, int pagerId) {
        return ((ViewPager) activity.findViewById(pagerId)).getCurrentItem();
    }

    /** The page the pager shows (FragmentPagerAdapter tags its pages by pager id and position). */
    public static Fragment currentPage(FragmentActivity activity, int pagerId) {
        ViewPager pager = (ViewPager) activity.findViewById(pagerId);
        // For item 2 of a pager the tag is android:switcher:<pager id>:2; the lookup gives null if
        // that page has not been created.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
    }

    /** Presses at fromX and lets go at toX, as a finger does. */
    public static void drag(View view, float fromX, float toX) {
        // All three events share the down time t, with the move and the release following 50 and
        // 100 ms later, at half the view's height.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // One move halfway gives the bar motion between press and release; drag(bar, 199, 170)
        // presses at 199, moves to 184.5 and lifts at 170.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** A Settings value of the logical device as the cloud replacement holds it now. */
    static double cloudSetting(String siteId, String ldId, String name) {
        try {
            // Parses the site's logical devices and returns Settings.<name>.Value of the one whose
            // id is ldId, as a double; any error or no match gives NaN, which equals no number and
            // so keeps waitFor polling.
            JSONArray lds = new JSONArray(Comms.getObjInstance().loadAllLogicalDevices(siteId).getResponse());
            for (int i = 0; i < lds.length(); i++) {
                JSONObject ld = lds.getJSONObject(i);
                if (ld.getString("id").equals(ldId)) {
                    return Double.parseDouble(ld.getJSONObject("Settings").getJSONObject(name).getString("Value"));
                }
            }
        } catch (Exception e) {
            return Double.NaN;
        }
        return Double.NaN;
    }
}
