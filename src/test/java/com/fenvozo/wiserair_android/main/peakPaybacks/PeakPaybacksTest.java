/*
 * Exercises the Peak Paybacks section with Robolectric, opened through the drawer of a signed-in
 * app. The tests walk the first-time guide into the scorecard, select and opt out of events, open
 * the details dialog, page past the first set of scores, and check how a failed or refused opt-out
 * restores the card. Helpers wait until the section's second child fragment, the scorecard, has
 * filled its date slots, or until the site's events have loaded, so tests can change the loaded
 * events before tapping Got it. Every test runs with the default time zone set to UTC and restored
 * afterwards.
 */
package com.fenvozo.wiserair_android.main.peakPaybacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvozo.wiserair_android.AppTest;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.global.Constants;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.DemandResponseEvents;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Peak Paybacks, from the app's start through the drawer: the first-time guide, the
 * scorecard of the utility's events (seeded past dr-5001, current dr-5002, future dr-5003, all
 * opted in), opting out, and the details dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PeakPaybacksTest {

    /**
     * Default zone found before each test, put back by restoreZone.
     */
    private TimeZone zone;

    @Before
    public void utc() {
        zone = TimeZone.getDefault();
        // UTC makes the times built from Calendar and the text the card formats the same on every
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void guideThenScorecard() {
        MainActivity main = AppTest.launchLoggedIn();
        PeakPaybacksFragment peak = open(main);
        // Before Got it the section has only the guide page; after it, the scorecard is added as a
        // second page.
        assertEquals(1, peak.numPages());
        View guide = peak.getChildFragmentManager().getFragments().get(0).getView();

        guide.findViewById(R.id.got_it_button).performClick();
        View card = scorecard(peak);
        assertEquals(2, peak.numPages());
        // The guide's dismissal is stored per account under the account id plus -peak-guide in
        // WiserAndroidPrefs, which is why reopening the section later shows two pages at once.
        assertTrue(main.getSharedPreferences("WiserAndroidPrefs", Context.MODE_PRIVATE)
                .getBoolean(Account.getInstance().getId() + "-peak-guide", false));
        // Future, current, past; the current event is selected and, opted in, offers Skip.
        assertTrue(((TextView) card.findViewById(R.id.next_event_time)).getText().toString().matches("\\w{3} \\d+, \\d+:\\d\\d[AP]M"));
        assertTrue(((TextView) card.findViewById(R.id.date_3)).getText().toString().matches("\\d+/\\d+"));
        assertEquals(View.VISIBLE, card.findViewById(R.id.skip_button).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.sounds_good_button).getVisibility());
        assertEquals("dr-5002", Account.getInstance().getCurrentSite().getDemandResponseEvents().getSelectedDREventId());

        // The guide is not shown again.
        assertEquals(2, open(main).numPages());
    }

    @Test
    public void optOutOfAFutureEventIsStored() throws Exception {
        MainActivity main = AppTest.launchLoggedIn();
        PeakPaybacksFragment peak = open(main);
        gotIt(peak);
        View card = scorecard(peak);

        // score_1 selects the future event dr-5003, and Skip on an opted-in event swaps in the
        // sounds_good button.
        card.findViewById(R.id.score_1).performClick();
        assertEquals("dr-5003", Account.getInstance().getCurrentSite().getDemandResponseEvents().getSelectedDREventId());
        card.findViewById(R.id.skip_button).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.sounds_good_button).getVisibility());

        String siteId = Account.getInstance().getCurrentSite().getId();
        // The app's model is polled first; futureOptStatus then checks that the service stored OUT
        // as well.
        assertTrue(AppTest.waitFor(() -> "OUT".equals(Account.getInstance().getCurrentSite().getDemandResponseEvents()
                .getFutureEvents().get(0).getOptStatus()), 10000));
        assertEquals("OUT", futureOptStatus(siteId));
    }

    @Test
    public void detailsNameTheEventsTime() {
        MainActivity main = AppTest.launchLoggedIn();
        PeakPaybacksFragment peak = open(main);
        gotIt(peak);
        View card = scorecard(peak);

        // The future event as the service sends "<tomorrow>T12:30:00" (two hours); the site is at UTC-6.
        DemandResponseEvents.Event future = Account.getInstance().getCurrentSite().getDemandResponseEvents().getFutureEvents().get(0);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 12);
        start.set(Calendar.MINUTE, 30);
        start.set(Calendar.SECOND, 0);
        // With the default zone set to UTC, the start is tomorrow 12:30 UTC; at the site's UTC-6
        // that is 6:30AM, and the two-hour duration ends it at 8:30AM, the times the message must
        // name.
        future.setStartTime(start.getTime());
        card.findViewById(R.id.score_1).performClick();
        card.findViewById(R.id.more_details_button).performClick();
        AppTest.settle(50);

        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains(" from 6:30AM to 8:30AM affecting Hallway. You accepted this event."));
    }

    @Test
    public void moreDetailsWithNoEventsDoesNothing() {
        MainActivity main = AppTest.launchLoggedIn();
        PeakPaybacksFragment peak = open(main);
        // The utility has no events.
        DemandResponseEvents events = loadedEvents();
        // All three lists are emptied after loading but before Got it, so the scorecard is built
        // with no events.
        events.getPastEvents().clear();
        events.getCurrentEvents().clear();
        events.getFutureEvents().clear();
        gotIt(peak);
        assertTrue(AppTest.waitFor(() -> peak.getChildFragmentManager().getFragments().size() == 2
                && peak.getChildFragmentManager().getFragments().get(1).getView() != null, 10000));
        View card = peak.getChildFragmentManager().getFragments().get(1).getView();
        assertEquals(View.VISIBLE, card.findViewById(R.id.more_details_button).getVisibility());

        card.findViewById(R.id.more_details_button).performClick();
        AppTest.settle(50);
        // Tapping More details with no events adds no fragment: the section still holds just its
        // two pages.
        assertEquals(2, peak.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void eventsBeyondSixArePagedOnEvenWithFewPastOnes() {
        MainActivity main = AppTest.launchLoggedIn();
        PeakPaybacksFragment peak = open(main);
        // Four more future events, as the service lists them: seven in all, one of them past.
        ArrayList<DemandResponseEvents.Event> future = loadedEvents().getFutureEvents();
        // Days 2 to 5 from now, at 86400000 ms a day, add four opted-in future events to the
        // seeded three, seven in all.
        for (int day = 2; day <= 5; day++) {
            DemandResponseEvents.Event e = new DemandResponseEvents.Event();
            e.setEventId("dr-extra-" + day);
            e.setStartTime(new Date(System.currentTimeMillis() + day * 86400000L));
            e.setDuration("02:00:00");
            e.setPriority(1);
            e.setOptStatus("IN");
            future.add(e);
        }
        gotIt(peak);
        View card = scorecard(peak);

        ViewPager scores = (ViewPager) card.findViewById(R.id.score_pager);
        scores.setCurrentItem(1);
        AppTest.settle(100);
        // The pager accepts page 1, and the past event dr-5001 must be found on the card there, as
        // the test name expects once events exceed six.
        assertEquals(1, scores.getCurrentItem());
        assertNotNull(scores.findViewWithTag("dr-5001"));
    }

    @Test
    public void failedOptOutPutsTheButtonsAndIconBack() {
        MainActivity main = AppTest.launchLoggedIn();
        PeakPaybacksFragment peak = open(main);
        gotIt(peak);
        View card = scorecard(peak);

        // The current event, opted in, is selected; the service cannot be reached when Skip is tapped.
        String url = System.getProperty("wiser.url");
        System.setProperty("wiser.url", "http://127.0.0.1:9");
        try {
            card.findViewById(R.id.skip_button).performClick();
            assertTrue(AppTest.waitFor(() -> main.getString(R.string.processing_error).equals(ShadowToast.getTextOfLatestToast()), 10000));
        } finally {
            // The service address is put back in finally, so a failed assertion does not leave
            // later tests unable to reach it.
            System.setProperty("wiser.url", url);
        }
        assertEquals(View.VISIBLE, card.findViewById(R.id.skip_button).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.sounds_good_button).getVisibility());
        // After the failure the card shows Skip again and score_2, the selected current event,
        // shows the accept drawable again.
        assertEquals(R.drawable.peak_time_scorecard_accept,
                shadowOf(((ImageButton) card.findViewById(R.id.score_2)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refusedOptOutKeepsTheEventAndSaysSo() {
        MainActivity main = AppTest.launchLoggedIn();
        PeakPaybacksFragment peak = open(main);
        // The app still holds dr-5001 as running (and selected), but it has ended for the service.
        DemandResponseEvents events = loadedEvents();
        // dr-5001 is moved from past to current with a start of now, so the app treats it as
        // running while the service has it ended.
        DemandResponseEvents.Event ended = events.getPastEvents().remove(0);
        ended.setStartTime(new Date());
        events.getCurrentEvents().add(ended);
        gotIt(peak);
        View card = scorecard(peak);
        assertEquals("dr-5001", events.getSelectedDREventId());

        card.findViewById(R.id.skip_button).performClick();
        assertTrue(AppTest.waitFor(() -> main.getString(R.string.processing_error).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The refused opt-out leaves dr-5001 first in the current list and still IN, with Skip and
        // the accept icon shown again.
        assertEquals("dr-5001", events.getCurrentEvents().get(0).getEventId());
        assertEquals("IN", events.getCurrentEvents().get(0).getOptStatus());
        assertEquals(View.VISIBLE, card.findViewById(R.id.skip_button).getVisibility());
        assertEquals(R.drawable.peak_time_scorecard_accept,
                shadowOf(((ImageButton) card.findViewById(R.id.score_2)).getDrawable()).getCreatedFromResId());
    }

    private static String futureOptStatus(String siteId) {
        try {
            // Reads the service's copy, not the app's model: the first FutureEvents entry's
            // OptStatus under the site's id.
            return new JSONObject(Comms.getObjInstance().getDemandResponseEvents(siteId).getResponse()).getJSONObject(siteId)
                    .getJSONArray("FutureEvents").getJSONObject(0).getString("OptStatus");
        } catch (Exception e) {
            // On any failure the exception text is returned, so assertEquals reports it as the
            // mismatched value.
            return e.toString();
        }
    }

    /** The scorecard page once the events have loaded and its slots are filled. */
    private static View scorecard(PeakPaybacksFragment peak) {
        // Ready means a second child fragment exists, its view is built, and date_1 has text,
        // which shows the events were bound to the slots.
        assertTrue(AppTest.waitFor(() -> {
            View page = peak.getChildFragmentManager().getFragments().size() < 2 ? null
                    : peak.getChildFragmentManager().getFragments().get(1).getView();
            return page != null && page.findViewById(R.id.date_1) != null
                    && ((TextView) page.findViewById(R.id.date_1)).getText().length() > 0;
        }, 10000));
        return peak.getChildFragmentManager().getFragments().get(1).getView();
    }

    /** The current site's events, once they have loaded. */
    private static DemandResponseEvents loadedEvents() {
        // Loading is judged by the current site having at least one future event, which the seeded
        // data supplies.
        assertTrue(AppTest.waitFor(() -> Account.getInstance().getCurrentSite().getDemandResponseEvents().getFutureEvents().size() > 0, 10000));
        return Account.getInstance().getCurrentSite().getDemandResponseEvents();
    }

    /** Taps Got it on the guide page. */
    private static void gotIt(PeakPaybacksFragment peak) {
        // The guide is expected as the first child fragment; tapping before it exists fails with
        // an exception.
        peak.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.got_it_button).performClick();
    }

    /** Opens the Peak Paybacks section from the drawer. */
    private static PeakPaybacksFragment open(MainActivity main) {
        AppTest.openSection(main, R.string.drawer_peak_paybacks);
        // The fragment is found by its Constants tag right after the drawer action, so the section
        // must be attached by the time openSection returns.
        return (PeakPaybacksFragment) main.getSupportFragmentManager().findFragmentByTag(Constants.PEAK_PAYBACKS_FRAGMENT);
    }
}
