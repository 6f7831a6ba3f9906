/*
 * Drives the thermostat page of MainFragment in a logged-in MainActivity and checks each change
 * against the HMI JSON that the cloud replacement returns for the current site's first device.
 * home() launches the app and waits until the first page, tagged "0", exists. homeWith() does the
 * same but first changes one HMI value on the replacement and reloads the rollup. The main field
 * holds the activity from the latest home() call, and thermostat() reads through it, so helpers
 * that use main need home() first. Each HMI read is a fresh Comms.loadDeviceHmi call. value() and
 * boost() swallow failures so that waitFor can poll them.
 */
package com.fenvozo.wiserair_android.main.device;

import static com.fenvozo.wiserair_android.AppTest.launchLoggedIn;
import static com.fenvozo.wiserair_android.AppTest.settle;
import static com.fenvozo.wiserair_android.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.global.Constants;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.MainFragment;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.createAccount.CreateAccountActivity;
import com.fenvozo.wiserair_android.main.settings.ReadyModesActivity;
import com.fenvozo.wiserair_android.main.settings.ReadyModesTest;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Home's thermostat screen: each change made there reaches the cloud replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermostatFragmentTest {

    /**
     * Set by each home() call and read by thermostat(). It stays null until a test calls home().
     */
    private MainActivity main;

    @Test
    public void setpointUpIsSentThreeSecondsAfterTheLastPress() throws Exception {
        ThermostatFragment home = home();
        // The setpoint checked follows the device's operating mode: heating uses HeatingSetpoint,
        // and any other mode uses CoolingSetpoint.
        String key = "Heating".equals(device().getOperatingHCMode().getValue()) ? "HeatingSetpoint" : "CoolingSetpoint";
        int before = Integer.parseInt(hmi().getJSONObject(key).getString("Value"));

        View up = home.getView().findViewWithTag("0").findViewById(R.id.temp_up);
        up.performClick(); // the first press only shows the setpoint
        up.performClick();
        up.performClick();
        settle(1000);
        // One second after the presses, the replacement still holds the old value because the send
        // is delayed.
        assertEquals(before, Integer.parseInt(hmi().getJSONObject(key).getString("Value")));

        // Only the second and third presses count, so a setpoint of 70 becomes 72. The 8000 limit
        // leaves room for the three-second delay.
        assertTrue(waitFor(() -> String.valueOf(before + 2).equals(value(key)), 8000));
        // A manual setpoint change also switches Now to Manual.
        assertEquals("Manual", value("Now"));
    }

    @Test
    public void longPressStartsABoostAndItsDialogAddsFiveMinutes() throws Exception {
        ThermostatFragment home = home();

        startBoost(home);
        assertEquals("HEAT", boost().getString("State"));
        // Duration is compared in seconds, and a fresh boost starts above 850.
        assertTrue(boost().getInt("Duration") > 850);
        TextView greeting = home.getView().findViewById(R.id.greeting_message);
        assertTrue(greeting.getText().toString().startsWith(main.getString(R.string.heat_is_blasting)));

        adjustBoost(home, R.id.add_five_boost);
        // Adding five minutes adds 300, so a boost above 850 ends up above 1150. The bound of 1100
        // leaves room for seconds that pass during the test.
        assertTrue(boost().getInt("Duration") > 1100);
        assertEquals("HEAT", boost().getString("State"));
    }

    @Test
    public void nowDialogSetsAway() throws Exception {
        // Now is set to Home on the replacement first, so choosing Away is a real change.
        ThermostatFragment home = homeWith("Now", "Home");
        assertEquals("Home", value("Now"));

        home.getView().findViewById(R.id.now_layout).performClick();
        settle(50);
        // Shown under the name it is looked up by (ThermostatFragment.onActivityResult, the panel guard).
        DialogFragment now = (DialogFragment) home.getChildFragmentManager().findFragmentByTag(Constants.NOW_DIALOG_FRAGMENT);
        assertNotNull(now);
        now.getDialog().findViewById(R.id.away_layout).performClick();

        assertTrue(waitFor(() -> "Away".equals(value("Now")), 5000));
        JSONObject hmi = hmi();
        // Away leaves the replacement with heating at 62 and cooling at 82.
        assertEquals("62", hmi.getJSONObject("HeatingSetpoint").getString("Value"));
        assertEquals("82", hmi.getJSONObject("CoolingSetpoint").getString("Value"));
        // The dialog closes after a short delay, so the clock is moved 150 ms before its tag is
        // checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        settle(50);
        assertNull(home.getChildFragmentManager().findFragmentByTag(Constants.NOW_DIALOG_FRAGMENT));
    }

    @Test
    public void nowDialogLongPressOpensReadyModesAndShowsItsNewSetpoint() throws Exception {
        ThermostatFragment home = home();
        home.getView().findViewById(R.id.now_layout).performClick();
        settle(50);
        DialogFragment now = (DialogFragment) home.getChildFragmentManager().findFragmentByTag(Constants.NOW_DIALOG_FRAGMENT);
        TextView sleep = now.getDialog().findViewById(R.id.sleep_text);
        String before = sleep.getText().toString();

        // A finger held on Sleep past the long-press time, then lifted
        View row = now.getDialog().findViewById(R.id.sleep_layout);
        long t = SystemClock.uptimeMillis();
        // Touch-down, one second of clock and touch-up make a long press, because the row only
        // sees raw touch events here.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // Ready Modes is started for a result. For the Sleep row the expected Screen_number is 2.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(2, intent.getIntExtra("Screen_number", -1));
        // The Now dialog stays open while Ready Modes runs.
        assertTrue(now.getDialog() != null && now.getDialog().isShowing());

        // Ready Modes: the Sleep cool setpoint moved up and saved, then Home again
        ReadyModesActivity modes = Robolectric.buildActivity(ReadyModesActivity.class, intent).setup().get();
        View page = ReadyModesTest.currentPage(modes, R.id.settings_pager).getView();
        View bar = ((ViewGroup) page.findViewById(R.id.seek_bar_layout)).getChildAt(0);
        // Dragging the first bar from its right edge to 90% of its width changes the Sleep cool
        // setpoint.
        ReadyModesTest.drag(bar, bar.getWidth() - 1, bar.getWidth() * 0.9f);
        page.findViewById(R.id.set_setpoints_button).performClick();
        assertTrue(waitFor(modes::isFinishing, 10000));
        // Robolectric does not hand results back by itself, so Ready Modes' result code and intent
        // are delivered to main explicitly.
        shadowOf(main).receiveResult(intent, shadowOf(modes).getResultCode(), shadowOf(modes).getResultIntent());
        settle(200);
        assertTrue(now.getDialog().isShowing());
        String cool = shadowOf(modes).getResultIntent().getStringExtra("Temp");
        // The new cool value was not in the row's earlier text, and the row now ends with ",
        // value°".
        assertTrue(!before.contains(cool) && sleep.getText().toString().endsWith(", " + cool + "\u00b0"));
    }

    @Test
    public void nextDialogTurnsTheScheduleOff() throws Exception {
        ThermostatFragment home = home();
        assertEquals("Schedule", value("ControlMode"));

        home.getView().findViewById(R.id.next_layout).performClick();
        settle(50);
        DialogFragment next = (DialogFragment) home.getChildFragmentManager().findFragmentByTag(Constants.NEXT_DIALOG_FRAGMENT);
        // Switching the schedule off sets ControlMode to Manual on the replacement.
        next.getDialog().findViewById(R.id.schedule_switch).performClick();

        assertTrue(waitFor(() -> "Manual".equals(value("ControlMode")), 5000));
        // With the schedule off, the dialog hides its next-minute row and Home shows schedule_off.
        assertEquals(View.GONE, next.getDialog().findViewById(R.id.next_minute_layout).getVisibility());
        assertEquals(main.getString(R.string.schedule_off), ((TextView) home.getView().findViewById(R.id.next_status)).getText().toString());
    }

    @Test
    public void nextDialogMovesTheNextEventThirtyMinutesLater() throws Exception {
        ThermostatFragment home = home();
        String title = ((TextView) home.getView().findViewById(R.id.next_title)).getText().toString();

        home.getView().findViewById(R.id.next_layout).performClick();
        settle(50);
        DialogFragment next = (DialogFragment) home.getChildFragmentManager().findFragmentByTag(Constants.NEXT_DIALOG_FRAGMENT);
        next.getDialog().findViewById(R.id.add_thirty).performClick();
        // The title changes on screen before anything reaches the replacement.
        assertTrue(!title.equals(((TextView) home.getView().findViewById(R.id.next_title)).getText().toString()));
        next.getDialog().cancel();

        assertTrue(waitFor(() -> {
            try {
                // Any missing key counts as not yet changed, so the poll continues until Offset
                // reads 30.
                return hmi().getJSONObject("Next").getJSONObject("Value").getInt("Offset") == 30;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        // Cancelling closes the dialog too, and the change is reported once.
        settle(300);
        int updates = 0;
        // Analytics hits are counted from the log. Exactly one hit with category Next shows that
        // the cancel did not report the change a second time.
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("Analytics")) {
            if (hit.msg.contains("category=Next")) updates++;
        }
        assertEquals(1, updates);
    }

    @Test
    public void ecoIQPanelClickPausesEcoIQ() throws Exception {
        ThermostatFragment home = homeWith("EcoIQState", "ENABLED");
        View panel = home.getView().findViewById(R.id.eco_iq);
        // With Eco IQ enabled on the replacement, the panel is shown.
        assertEquals(View.VISIBLE, panel.getVisibility());

        panel.performClick();

        // A click on the panel pauses Eco IQ, which the replacement stores as SUSPENDED.
        assertTrue(waitFor(() -> "SUSPENDED".equals(value("EcoIQState")), 5000));
        settle(100);
        assertTrue(((TextView) home.getView().findViewById(R.id.eco_iq_descrip)).getText().toString()
                .endsWith(main.getString(R.string.eco_iq_is_paused)));
    }

    @Test
    public void boostDialogStopsAtAnHourAndEndsTheBoostBelowZero() throws Exception {
        ThermostatFragment home = home();
        startBoost(home);

        // Only the app's local copy is changed to 3500. Adding 300 would pass 3600, so the result
        // is capped at one hour and the max_boost toast appears.
        device().getHmi().getBoost().getValue().setDuration(3500);
        adjustBoost(home, R.id.add_five_boost);
        assertTrue(boost().getInt("Duration") > 3500 && boost().getInt("Duration") <= 3600);
        assertEquals(main.getString(R.string.max_boost), ShadowToast.getTextOfLatestToast());

        // 200 minus 300 falls below zero, so the boost is turned off instead of shortened.
        device().getHmi().getBoost().getValue().setDuration(200);
        adjustBoost(home, R.id.subtract_five_boost);
        assertEquals("OFF", boost().getString("State"));
    }

    @Test
    public void siteWithoutDevicesAddsOneFromHomeAndShowsIt() throws Exception {
        home();
        // The new site has no devices, so the thermostat page shows its Add Device button.
        String cabinId = AppTest.openNewSite(main, "Cabin");
        assertTrue(waitFor(() -> thermostat() != null && thermostat().getView() != null
                && thermostat().getView().findViewById(R.id.add_device).getVisibility() == View.VISIBLE, 10000));

        thermostat().getView().findViewById(R.id.add_device).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), intent.getComponent().getClassName());
        // The wizard opens in add-device mode for the new site, identified by the siteId extra.
        assertTrue(intent.getBooleanExtra("add_device", false));
        assertEquals(cabinId, intent.getStringExtra("siteId"));

        // The wizard adds a thermostat, its setup screen is left, Done closes the wizard.
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();
        ((TextView) create.findViewById(R.id.device_name)).setText("Den");
        ((TextView) create.findViewById(R.id.wiser_code)).setText("WA100002");
        // With a name and code filled in, Next acts as Add Device and opens the setup screen. The
        // following Next is Done.
        create.next.performClick();
        AppTest.waitForStart(create);
        create.next.performClick();
        assertTrue(create.isFinishing());
        // Returning to main with no intent makes it reload, after which the new device's page
        // replaces the Add Device button.
        AppTest.backToMain(null);

        assertTrue(waitFor(() -> thermostat() != null && thermostat().getView() != null
                && thermostat().getView().findViewWithTag("0") != null
                && thermostat().getView().findViewById(R.id.add_device).getVisibility() == View.GONE, 10000));
    }

    // ---- helpers ----

    /** Starts the app logged in and returns Home's thermostat screen, its first page built. */
    private ThermostatFragment home() {
        main = launchLoggedIn();
        assertTrue(waitFor(() -> thermostat() != null && thermostat().getView() != null
                && thermostat().getView().findViewWithTag("0") != null, 10000));
        // The settle lets the first page finish building before the test acts on it.
        settle(300);
        return thermostat();
    }

    /** As home(), with one HMI value first changed on the replacement and Home refreshed. */
    private ThermostatFragment homeWith(String key, String value) throws Exception {
        ThermostatFragment before = home();
        JSONObject changed = hmi();
        changed.getJSONObject(key).put("Value", value);
        // The edited JSON is turned into an HMI model with Gson, because putLogicalDeviceHmi takes
        // the model, not JSON.
        Comms.getObjInstance().putLogicalDeviceHmi(new Gson().fromJson(changed.toString(), LogicalDevice.HMI.class), device().getId());
        main.networkTask_loadAccountRollup();
        // The reload builds a new fragment, so a different instance shows the refreshed values are
        // on screen.
        assertTrue(waitFor(() -> thermostat() != before && thermostat().getView() != null
                && thermostat().getView().findViewWithTag("0") != null, 10000));
        settle(300);
        return thermostat();
    }

    /** Long-presses up, and waits for the replacement's reply to reach the app. */
    private static void startBoost(ThermostatFragment home) {
        LogicalDevice.HMI sent = device().getHmi();
        home.getView().findViewWithTag("0").findViewById(R.id.temp_up).performLongClick();
        // The app replaces the device's HMI object when the reply arrives, so a different
        // reference marks the reply.
        assertTrue(waitFor(() -> device().getHmi() != sent, 5000));
    }

    /** Opens the boost dialog from the greeting, taps one of its rows, and waits for the reply. */
    private static void adjustBoost(ThermostatFragment home, int row) {
        home.getView().findViewById(R.id.greeting_message).performClick();
        settle(50);
        LogicalDevice.HMI sent = device().getHmi();
        ((DialogFragment) home.getChildFragmentManager().findFragmentByTag("Adjust Boost")).getDialog().findViewById(row).performClick();
        assertTrue(waitFor(() -> device().getHmi() != sent, 5000));
    }

    private ThermostatFragment thermostat() {
        MainFragment section = (MainFragment) main.getSupportFragmentManager().findFragmentByTag(Constants.MAIN_FRAGMENT);
        // Returns null while the section or its adapter is not yet built, so waitFor can poll it
        // safely.
        return section == null || section.getAdapter() == null ? null : section.getAdapter().getThermostatFragment();
    }

    private static LogicalDevice device() {
        // Index 0 is the current site's first logical device, the one all the checks read.
        return Account.getInstance().getCurrentSite().getLogicalDevices().get(0);
    }

    /** The replacement's HMI of the site's thermostat. */
    private static JSONObject hmi() throws Exception {
        // A fresh read from the replacement on every call, so values are never cached.
        return new JSONObject(Comms.getObjInstance().loadDeviceHmi(device().getId()).getResponse());
    }

    private static String value(String key) {
        try {
            return hmi().getJSONObject(key).getString("Value");
        } catch (Exception e) {
            // null on any failure, including a missing key, so waitFor treats it as not yet
            // matching.
            return null;
        }
    }

    private static JSONObject boost() {
        try {
            return hmi().getJSONObject("Boost").getJSONObject("Value");
        } catch (Exception e) {
            // An empty object on failure, so callers do not throw inside a poll.
            return new JSONObject();
        }
    }
}
