/*
 * Robolectric tests that drive the Schedule section from a logged-in start. They act through the
 * screen (drawer, action bar, RecyclerView rows, pickers and confirm dialogs) and check the result
 * in the schedules that Comms returns for SITE, which are parsed with Gson. Server data added with
 * addCloudSchedule before openSchedule is already there on the first load. The row helpers only
 * see rows that are attached and laid out, which is why some tests ask for a taller h640dp screen.
 * Every step that waits on a reply polls with AppTest.waitFor, and AppTest.settle lets pending UI
 * work run between clicks.
 */
package com.fenvozo.wiserair_android.main.schedule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.global.Constants;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Attribute;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.ScheduleEvent;
import com.fenvozo.wiserair_android.models.ScheduleTemplate;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Schedules from the app's start, drawer Schedule. The seeded site has one
 * schedule, sched-3001 "Weekday Routine" (Away weekdays 08:00-17:00, Sleep every night 22:30-06:30)
 * running the thermostat Hallway, so the section opens it directly (simple mode).
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Site id used by every server helper here; it must match the logged-in account's current
     * site.
     */
    private static final String SITE = "site-2001";

    @Test
    public void scheduleAddedFromTheActionBarIsListedOpensAndIsDeleted() {
        MainActivity main = AppTest.launchLoggedIn();
        ScheduleMainFragment schedule = openSchedule(main);
        // Two pages together with simple mode mean that the section opened the only schedule
        // directly, without the list.
        assertTrue(AppTest.waitFor(() -> schedule.numPages() == 2 && schedule.isSimpleScheduling(), 10000));

        addFromActionBar(main, schedule, "Garage");
        // The new schedule becomes the one that is shown.
        assertEquals("Garage", schedule.getCurrentTemplate().getName());

        // Back shows the list of both schedules; a tap opens one, a long press deletes it.
        main.onBackPressed();
        // The new schedule is listed below Weekday Routine; rowIndex returns -1 until a row is
        // shown, so the wait lasts until the list is drawn.
        assertTrue(AppTest.waitFor(() -> rowIndex(list(schedule), "Garage") > rowIndex(list(schedule), "Weekday Routine"), 10000));
        // With two schedules, going back shows the list instead of simple mode.
        assertFalse(schedule.isSimpleScheduling());
        row(list(schedule), rowIndex(list(schedule), "Garage")).performClick();
        // Tapping a list row opens that schedule's page, so the fragment again has two pages.
        assertTrue(AppTest.waitFor(() -> schedule.numPages() == 2, 5000));
        assertEquals("Garage", schedule.getCurrentTemplate().getName());
        main.onBackPressed();
        assertTrue(AppTest.waitFor(() -> rowIndex(list(schedule), "Garage") > 0, 10000));
        // The list's reload, which still holds Garage, lands before the delete.
        AppTest.settle(300);

        // delete long-presses the row found by name, so the Garage row must be on screen when this
        // is called.
        delete(schedule, "Garage");
        // The one schedule left opens directly again.
        assertTrue(AppTest.waitFor(() -> cloudSchedules().length == 1 && schedule.numPages() == 2, 10000));
        // Only the seeded schedule is left on the server.
        assertEquals("sched-3001", cloudSchedules()[0].getScheduleId());
        // With one schedule left, the section returns to simple mode.
        assertTrue(schedule.isSimpleScheduling());
    }

    @Test
    public void periodOnAScheduleAddedFromTheActionBarIsSaved() {
        MainActivity main = AppTest.launchLoggedIn();
        ScheduleMainFragment schedule = openSchedule(main);
        assertTrue(AppTest.waitFor(() -> schedule.numPages() == 2 && schedule.isSimpleScheduling(), 10000));
        addFromActionBar(main, schedule, "Garage");

        // The new schedule's page: + on Away (row 1) adds a header and a period at row 3.
        ScheduleFragment page = (ScheduleFragment) schedule.getChildFragmentManager().getFragments().get(1);
        // The + on the Away label row (row 1) inserts an unsaved period row below the existing
        // Away rows.
        row(page.list, 1).findViewById(R.id.plus).performClick();
        AppTest.settle(50);
        // Row 3 is the new period on this new, empty schedule, below the header that the + also
        // added.
        row(page.list, 3).findViewById(R.id.save_changes).performClick();
        // Index 1 is the added Garage schedule, taken from the order in which the server returns
        // the schedules; saving gives it at least one Away event.
        assertTrue(AppTest.waitFor(() -> cloudSchedules()[1].generateEventList("Away").size() > 0, 10000));
    }

    @Test
    public void twoSchedulesDeletedInARowAreBothGone() {
        MainActivity main = AppTest.launchLoggedIn();
        // Both schedules exist before the section opens, so the first list shows three schedules.
        addCloudSchedule("Garage");
        addCloudSchedule("Den");
        ScheduleMainFragment schedule = openSchedule(main);
        assertTrue(AppTest.waitFor(() -> rowIndex(list(schedule), "Den") > 0, 10000));

        delete(schedule, "Garage");
        // Waiting for the first delete's reply before the second one checks that each delete
        // removes only its own schedule.
        assertTrue(AppTest.waitFor(() -> cloudSchedules().length == 2, 10000));
        delete(schedule, "Den");
        assertTrue(AppTest.waitFor(() -> cloudSchedules().length == 1, 10000));
        // Both added schedules are gone and the seeded one remains.
        assertEquals("sched-3001", cloudSchedules()[0].getScheduleId());
    }

    @Test
    public void downArrowMovesTheDeviceToTheNextSchedule() {
        MainActivity main = AppTest.launchLoggedIn();
        // The id of the new schedule, returned by the server, used later to look it up.
        String garage = addCloudSchedule("Garage");
        ScheduleMainFragment schedule = openSchedule(main);
        assertTrue(AppTest.waitFor(() -> rowIndex(list(schedule), "Garage") > 0, 10000));
        // Schedules, Weekday Routine, Hallway, Garage, Unassigned, Controlled by Eco IQ
        assertEquals(2, rowIndex(list(schedule), "Hallway"));
        // Hallway sits under the first schedule, so it has no up arrow.
        assertEquals(View.INVISIBLE, row(list(schedule), 2).findViewById(R.id.up_arrow).getVisibility());

        // The down arrow moves the device to the schedule listed next, Garage.
        row(list(schedule), 2).findViewById(R.id.down_arrow).performClick();
        String hallway = Account.getInstance().getCurrentSite().getLogicalDeviceByName("Hallway").getId();
        // The server assignment moves: Garage gains Hallway and the seeded schedule loses it.
        assertTrue(AppTest.waitFor(() -> cloudSchedule(garage).assignedToLogicalDevice(hallway), 10000));
        assertFalse(cloudSchedule("sched-3001").assignedToLogicalDevice(hallway));
        // The list now reads Schedules, Weekday Routine, Garage, Hallway, so Hallway is at row 3.
        assertTrue(AppTest.waitFor(() -> rowIndex(list(schedule), "Hallway") == 3, 5000));
    }

    @Test
    public void deletedScheduleLeavesItsDeviceUnassigned() {
        MainActivity main = AppTest.launchLoggedIn();
        String garage = addCloudSchedule("Garage");
        addCloudSchedule("Den");
        ScheduleMainFragment schedule = openSchedule(main);
        assertTrue(AppTest.waitFor(() -> rowIndex(list(schedule), "Den") > 0, 10000));
        // Moves Hallway from the seeded schedule to Garage before Garage is deleted.
        row(list(schedule), rowIndex(list(schedule), "Hallway")).findViewById(R.id.down_arrow).performClick();
        String hallway = Account.getInstance().getCurrentSite().getLogicalDeviceByName("Hallway").getId();
        assertTrue(AppTest.waitFor(() -> cloudSchedule(garage).assignedToLogicalDevice(hallway), 10000));
        // Lets the list's reload after the move finish before the delete, so it cannot land
        // afterwards.
        AppTest.settle(300);

        // Deleting the schedule that runs Hallway leaves the device without a schedule.
        delete(schedule, "Garage");
        assertTrue(AppTest.waitFor(() -> cloudSchedules().length == 2, 10000));
        // Hallway is now listed below the Unassigned header.
        assertTrue(AppTest.waitFor(() -> rowIndex(list(schedule), "Hallway")
                > rowIndex(list(schedule), main.getString(R.string.unassigned)), 5000));
    }

    @Test
    public void newAwayPeriodOnSaturdayIsSaved() {
        ScheduleFragment page = openOnlySchedule(AppTest.launchLoggedIn());
        // 0 Normal Week, 1 Away, 2 header, 3 Away 08:00-17:00, 4 Asleep, 5 header, 6 Sleep, 7 Otherwise
        row(page.list, 1).findViewById(R.id.plus).performClick();
        AppTest.settle(50);
        // The new row starts in its editable state, with its start field shown.
        assertEquals(View.VISIBLE, row(page.list, 4).findViewById(R.id.schedule_start).getVisibility());
        assertEquals("9:00AM", text(row(page.list, 4), R.id.start_time));

        row(page.list, 4).findViewById(R.id.day_of_week).performClick();
        AppTest.settle(50);
        // The day picker is a DialogFragment tagged "dayPicker" in the page's fragment manager;
        // its AlertDialog holds the day wheel.
        AlertDialog days = (AlertDialog) ((DialogFragment) page.getFragmentManager().findFragmentByTag("dayPicker")).getDialog();
        // The wheel comes to rest on Saturday.
        ReflectionHelpers.callInstanceMethod(days.findViewById(R.id.day_pick), "setValueInternal",
                ClassParameter.from(int.class, 8), ClassParameter.from(boolean.class, true));
        // Confirming writes the wheel's day into the row.
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.settle(50);
        // The row shows the full day name.
        assertEquals("Saturday", text(row(page.list, 4), R.id.day_of_week));

        row(page.list, 4).findViewById(R.id.save_changes).performClick();
        // The saved event uses the day "Sat" and 24-hour times "09:00" to "17:00", matching the
        // row's 9:00AM start.
        assertTrue(AppTest.waitFor(() -> hasPeriod("Away", "Sat", "09:00", "17:00"), 10000));
    }

    @Test
    @Config(qualifiers = "h640dp") // room for the Sleep row
    public void sleepPeriodTappedAfterAnAwayPeriodIsAddedKeepsItsOwnDay() {
        // The extra Away row moves every row below it down by one, so the Sleep period goes from
        // row 6 to row 7.
        ScheduleFragment page = openOnlySchedule(AppTest.launchLoggedIn());
        row(page.list, 1).findViewById(R.id.plus).performClick();
        AppTest.settle(50);
        // 0 Normal Week, 1 Away, 2 header, 3 Away, 4 new Away, 5 Asleep, 6 header, 7 Sleep, 8 Otherwise
        row(page.list, 7).findViewById(R.id.day_of_week).performClick();
        AppTest.settle(50);
        ScheduleFragment.DayPicker picker = (ScheduleFragment.DayPicker) page.getFragmentManager().findFragmentByTag("dayPicker");
        // The picker opened from row 7 holds the Sleep event, whose day is "All", and not the new
        // Away period's day.
        assertEquals("All", picker.getEvent().getDay());

        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.settle(50);
        // Confirming without turning the wheel keeps "All", which the row shows as "Every Night".
        assertEquals("Every Night", text(row(page.list, 7), R.id.day_of_week));
    }

    @Test
    @Config(qualifiers = "h640dp") // room for eleven rows
    public void repliesWithoutTheUnsavedPeriodsReportTheirOwnRowsRemoved() {
        ScheduleFragment page = openOnlySchedule(AppTest.launchLoggedIn());
        // Each removal the adapter reports is recorded as "start+count", so the test can check
        // which rows went and in what order.
        List<String> removed = new ArrayList<>();
        page.mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                removed.add(start + "+" + count);
            }
        });
        // An unsaved Away and Sleep period each time; the replies hold neither, and the rows
        // at the end of each block go.
        plus(page, 1, 5);
        // Edits the seeded Away period (row 3) to start at 7:00 and saves it, while the two added
        // periods stay unsaved.
        TimePicker time = startPicker(page);
        time.setCurrentHour(7);
        ((AlertDialog) ((DialogFragment) page.getFragmentManager().findFragmentByTag("startTimePicker")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.settle(50);
        row(page.list, 3).findViewById(R.id.save_changes).performClick();
        // The reply holds the seeded periods only, so the list returns to its eight rows.
        assertTrue(AppTest.waitFor(() -> page.mAdapter.getItemCount() == 8, 10000));
        // Removals are reported one after another: the new Away at row 4 goes first, which moves
        // the new Sleep from row 8 to row 7.
        assertEquals(Arrays.asList("4+1", "7+1"), removed);

        // Two new Away periods, the second saved.
        plus(page, 1, 1, 6);
        // Row 5 is saved; the other new Away row and the new Sleep row are not.
        row(page.list, 5).findViewById(R.id.save_changes).performClick();
        // One saved period is added, so the list has nine rows instead of eight.
        assertTrue(AppTest.waitFor(() -> page.mAdapter.getItemCount() == 9, 10000));
        // Again two single-row removals, the second one reported at a position already moved up by
        // the first.
        assertEquals(Arrays.asList("4+1", "7+1", "5+1", "8+1"), removed);

        // The saved one deleted.
        plus(page, 1, 6);
        // A long press on a period's start time asks to delete that period; row 4 is the Away
        // period saved just before.
        row(page.list, 4).findViewById(R.id.start_time).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppTest.waitFor(() -> page.mAdapter.getItemCount() == 8, 10000));
        // This round adds three more removals, the deleted row and the unsaved rows, each at its
        // position when it was reported.
        assertEquals(Arrays.asList("4+1", "7+1", "5+1", "8+1", "4+1", "4+1", "7+1"), removed);
    }

    /** Taps the + of the label rows at these positions in turn. */
    private static void plus(ScheduleFragment page, int... labels) {
        // Positions are used as they stand after the previous tap, so a + higher up moves the
        // label rows below it down.
        for (int label : labels) {
            row(page.list, label).findViewById(R.id.plus).performClick();
            // Lets the inserted row be laid out before the next position is looked up.
            AppTest.settle(50);
        }
    }

    @Test
    public void pickersOpenWhenTheScreenIsRecreatedAreClosed() {
        ScheduleFragment page = openOnlySchedule(AppTest.launchLoggedIn());
        // Opens all three pickers on the seeded Away row, one after another.
        row(page.list, 3).findViewById(R.id.day_of_week).performClick();
        row(page.list, 3).findViewById(R.id.start_time).performClick();
        row(page.list, 3).findViewById(R.id.end_time).performClick();
        AppTest.settle(50);

        // Recreating the activity restores its fragments; the pickers live in the schedule
        // fragment's child fragment manager.
        MainActivity main = AppTest.recreate();
        android.support.v4.app.FragmentManager pickers = main.getSupportFragmentManager()
                .findFragmentByTag(Constants.SCHEDULE_FRAGMENT).getChildFragmentManager();
        // None of the three pickers is restored after recreation.
        assertEquals(null, pickers.findFragmentByTag("dayPicker"));
        assertEquals(null, pickers.findFragmentByTag("startTimePicker"));
        assertEquals(null, pickers.findFragmentByTag("endTimePicker"));
    }

    @Test
    public void startTimeEditedInQuarterHoursIsSaved() {
        ScheduleFragment page = openOnlySchedule(AppTest.launchLoggedIn());
        row(page.list, 3).findViewById(R.id.start_time).performClick();
        AppTest.settle(50);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) page.getFragmentManager().findFragmentByTag("startTimePicker")).getDialog();
        // The TimePicker and its minute wheel are looked up by the platform's own "timePicker" and
        // "minute" ids.
        TimePicker time = (TimePicker) dialog.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        NumberPicker minutes = (NumberPicker) time.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        // The minute wheel offers quarter hours only, so its value is an index into these four
        // labels.
        assertArrayEquals(new String[]{"00", "15", "30", "45"}, minutes.getDisplayedValues());
        // The picker opens at the period's stored start, 08:00.
        assertEquals(8, (int) time.getCurrentHour());

        time.setCurrentHour(7);
        // Index 2 on the quarter-hour wheel means 30 minutes, so the start becomes 7:30AM.
        time.setCurrentMinute(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.settle(50);
        assertEquals("7:30AM", text(row(page.list, 3), R.id.start_time));

        row(page.list, 3).findViewById(R.id.save_changes).performClick();
        // Saving stores "07:30" to "17:00" for the weekday Away period.
        assertTrue(AppTest.waitFor(() -> hasPeriod("Away", "Weekday", "07:30", "17:00"), 10000));
        // The period is replaced, not copied: the old 08:00 start is gone.
        assertFalse(hasPeriod("Away", "Weekday", "08:00", "17:00"));
    }

    @Test
    public void startAtHalfPastMidnightReopensThePickerAtMidnight() {
        ScheduleFragment page = openOnlySchedule(AppTest.launchLoggedIn());
        TimePicker time = startPicker(page);
        time.setCurrentHour(0);
        // Hour 0 with minute index 2 means 00:30, shown as "12:30AM".
        time.setCurrentMinute(2);
        ((AlertDialog) ((DialogFragment) page.getFragmentManager().findFragmentByTag("startTimePicker")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.settle(50);
        assertEquals("12:30AM", text(row(page.list, 3), R.id.start_time));

        // Reopening the picker for that start shows hour 0 again.
        assertEquals(0, (int) startPicker(page).getCurrentHour());
    }

    private static TimePicker startPicker(ScheduleFragment page) {
        // Opens the start-time picker on row 3 and returns the platform TimePicker inside its
        // dialog.
        row(page.list, 3).findViewById(R.id.start_time).performClick();
        AppTest.settle(50);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) page.getFragmentManager().findFragmentByTag("startTimePicker")).getDialog();
        return (TimePicker) dialog.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
    }

    @Test
    public void longPressDeletesAPeriod() {
        ScheduleFragment page = openOnlySchedule(AppTest.launchLoggedIn());
        // The seeded Sleep period is at row 6; its day "All" is shown as "Every Night".
        assertEquals("Every Night", text(row(page.list, 6), R.id.day_of_week));
        row(page.list, 3).findViewById(R.id.start_time).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Deleting the weekday Away period on the server leaves the Sleep period as it was.
        assertTrue(AppTest.waitFor(() -> !hasPeriod("Away", "Weekday", "08:00", "17:00"), 10000));
        assertTrue(hasPeriod("Sleep", "All", "22:30", "06:30"));
        // No Away row nor header left: Normal Week, Away, Asleep, header, Sleep, Otherwise
        assertTrue(AppTest.waitFor(() -> page.mAdapter.getItemCount() == 6, 5000));
    }

    @Test
    public void periodBelowADeletedOneIsDeletedInTurn() {
        ScheduleFragment page = openOnlySchedule(AppTest.launchLoggedIn());
        // The Sleep row's View is kept before the delete, because the delete changes its position.
        View sleep = row(page.list, 6);
        row(page.list, 3).findViewById(R.id.start_time).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper applies the local removal at once, without waiting for the
        // server's reply.
        shadowOf(Looper.getMainLooper()).idle();

        // Before the first reply: the Sleep row has moved up to 4.
        sleep.findViewById(R.id.start_time).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second delete, started before the first reply, still removes the Sleep period.
        assertTrue(AppTest.waitFor(() -> !hasPeriod("Sleep", "All", "22:30", "06:30"), 10000));
    }

    @Test
    @Config(qualifiers = "h640dp") // room for all seven rows
    public void aDeviceRunningEcoIqIsListedApartWithoutArrows() {
        MainActivity main = AppTest.launchLoggedIn();
        Comms comms = Comms.getObjInstance();
        // A second thermostat joins the default schedule; Hallway switches to Eco IQ.
        comms.detectDevice(SITE, "WA100002", "Upstairs");
        // An HMI carrying only an ENABLED Eco IQ state, put for Hallway, switches that device to
        // Eco IQ.
        LogicalDevice.HMI hmi = new LogicalDevice.HMI();
        hmi.setEcoIQState(new Attribute("ENABLED", null, null, true));
        comms.putLogicalDeviceHmi(hmi, Account.getInstance().getCurrentSite().getLogicalDeviceByName("Hallway").getId());
        addCloudSchedule("Garage");
        // Refreshing makes the app load the new device and the changed state.
        main.onOptionsItemSelected(main.getRefresh());
        // The test waits until Upstairs is in the local site model, then lets the UI catch up.
        assertTrue(AppTest.waitFor(() -> Account.getInstance().getCurrentSite().getLogicalDeviceByName("Upstairs") != null, 10000));
        AppTest.settle(100);

        ScheduleMainFragment schedule = openSchedule(main);
        assertTrue(AppTest.waitFor(() -> rowIndex(list(schedule), "Hallway") > 0, 10000));
        // Schedules, Weekday Routine, Upstairs, Garage, Unassigned, Controlled by Eco IQ, Hallway
        assertEquals(2, rowIndex(list(schedule), "Upstairs"));
        // Devices running Eco IQ are listed under their own header at the end, outside any
        // schedule.
        assertEquals(5, rowIndex(list(schedule), main.getString(R.string.controlled_by_eco_iq)));
        assertEquals(6, rowIndex(list(schedule), "Hallway"));
        // Upstairs, under the first schedule, can move down to Garage.
        assertEquals(View.VISIBLE, row(list(schedule), 2).findViewById(R.id.down_arrow).getVisibility());
        assertEquals(View.INVISIBLE, row(list(schedule), 6).findViewById(R.id.up_arrow).getVisibility());
        // The Eco IQ device has neither arrow, so it cannot be moved between schedules.
        assertEquals(View.INVISIBLE, row(list(schedule), 6).findViewById(R.id.down_arrow).getVisibility());
    }

    /** Taps Schedule in the drawer. */
    static ScheduleMainFragment openSchedule(MainActivity main) {
        // Opens the section from the drawer and finds the schedule fragment by its
        // Constants.SCHEDULE_FRAGMENT tag.
        AppTest.openSection(main, R.string.drawer_schedule);
        return (ScheduleMainFragment) main.getSupportFragmentManager().findFragmentByTag(Constants.SCHEDULE_FRAGMENT);
    }

    /** The page of the site's only schedule, as the section opens it. */
    static ScheduleFragment openOnlySchedule(MainActivity main) {
        ScheduleMainFragment schedule = openSchedule(main);
        // Waits until child fragment 1, the schedule page, exists and its row 3 is bound, so the
        // caller can use page rows right away.
        assertTrue(AppTest.waitFor(() -> schedule.numPages() == 2 && schedule.getChildFragmentManager().getFragments().size() > 1
                && row(((ScheduleFragment) schedule.getChildFragmentManager().getFragments().get(1)).list, 3) != null, 10000));
        return (ScheduleFragment) schedule.getChildFragmentManager().getFragments().get(1);
    }

    /** Adds a schedule of this name from the action bar's Add Schedule, and waits for the reply. */
    static void addFromActionBar(MainActivity main, ScheduleMainFragment schedule, String name) {
        // Presses the action bar's Add Schedule item, which shows a dialog tagged
        // Constants.ADD_SCHEDULE_FRAGMENT.
        shadowOf(main).clickMenuItem(R.id.action_add_schedule);
        AppTest.settle(50);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(Constants.ADD_SCHEDULE_FRAGMENT)).getDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait looks for two schedules on the server, so this helper expects the seeded
        // schedule to be the only one beforehand.
        assertTrue(AppTest.waitFor(() -> cloudSchedules().length == 2 && !schedule.isAddFromSimplePage(), 10000));
    }

    /** Long-presses the schedule's row in the list and confirms the delete. */
    static void delete(ScheduleMainFragment schedule, String name) {
        row(list(schedule), rowIndex(list(schedule), name)).performLongClick();
        // Confirms the delete in the dialog that the long press opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The list of schedules and devices. */
    static RecyclerView list(ScheduleMainFragment schedule) {
        // Child fragment 0 holds the list of schedules and devices; child fragment 1 holds the
        // schedule page.
        return ((ScheduleTemplateFragment) schedule.getChildFragmentManager().getFragments().get(0)).list;
    }

    static View row(RecyclerView list, int position) {
        // Returns null when the position is not laid out, such as a row off screen.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The position of the shown row with this text, or -1. */
    static int rowIndex(RecyclerView list, String text) {
        // Only attached child views are searched, so a row off screen or a detached list gives -1.
        for (int i = 0; list != null && list.isAttachedToWindow() && i < list.getChildCount(); i++) {
            if (text.equals(text(list.getChildAt(i), R.id.listItemLeft))) {
                // Returns the adapter position, which can differ from the child index i.
                return list.getChildAdapterPosition(list.getChildAt(i));
            }
        }
        return -1;
    }

    static ScheduleTemplate[] cloudSchedules() {
        // Parses the site's schedules from the server reply as a JSON array.
        return new Gson().fromJson(Comms.getObjInstance().getSiteSchedules(SITE).getResponse(), ScheduleTemplate[].class);
    }

    static ScheduleTemplate cloudSchedule(String id) {
        for (ScheduleTemplate template : cloudSchedules()) {
            if (id.equals(template.getScheduleId())) {
                return template;
            }
        }
        // A missing id fails the test instead of returning null.
        throw new AssertionError("No schedule " + id);
    }

    static String addCloudSchedule(String name) {
        ScheduleTemplate template = new ScheduleTemplate();
        template.setName(name);
        // Creates a schedule with only a name on the server and returns the id that the reply
        // assigns.
        return new Gson().fromJson(Comms.getObjInstance().addSiteSchedule(template, SITE).getResponse(),
                ScheduleTemplate.class).getScheduleId();
    }

    /** Whether the seeded schedule in the cloud replacement holds this period. */
    static boolean hasPeriod(String profile, String day, String start, String end) {
        for (ScheduleEvent event : cloudSchedule("sched-3001").generateEventList(profile)) {
            // All three strings must match exactly, for example day "Weekday", start "08:00", end
            // "17:00".
            if (day.equals(event.getDay()) && start.equals(event.getStart()) && end.equals(event.getEnd())) {
                return true;
            }
        }
        return false;
    }
}
