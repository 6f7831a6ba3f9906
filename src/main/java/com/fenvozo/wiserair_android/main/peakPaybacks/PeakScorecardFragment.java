/*
 * Shows a site's demand response events as a paged scorecard with six event slots per page, and
 * lets the user opt the selected event in or out or view its details in a dialog. All event data
 * is read from, and written back to, the current site's DemandResponseEvents on the Account
 * singleton. getAllEvents merges future, current and past events into one ordered list that fixes
 * both the page count and each slot's index. The selected event id is kept on that
 * DemandResponseEvents object, and each slot's highlight view is tagged with its event id, which
 * is how the buttons find the slot to update. Opt changes update the screen at once and then run a
 * background request; its reply replaces the stored event, or a failure puts the screen back to
 * the stored status.
 */
package com.fenvozo.wiserair_android.main.peakPaybacks;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.global.Constants;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.DemandResponseEvents;
import com.fenvozo.wiserair_android.models.Site;
import com.fenvozo.wiserair_android.widgets.PeakPaybacksDialogFragment;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Every event time shown here is moved by the site's timezone in hours before it is formatted or
 * compared with the current time, which getSiteZonedDate moves the same way.
 */
public class PeakScorecardFragment extends Fragment {
    private static final String           TAG = "PeakScorecardFragment";    // Define the Logcat TAG
    /**
     * Holds the single scorecard pager built in onCreateView.
     */
    ViewPager                             pager;
    /**
     * Reached from the skip and opt-in handlers and from the network callback, all of which call
     * notifyDataSetChanged on it.
     */
    PeakScorecardAdapter                  adapter;
    /**
     * Set in onCreateView before any listener or adapter page exists; the listeners, the adapter
     * pages and the network callback all look up the shared buttons and slot views through this
     * field.
     */
    private View mRootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A screen view hit goes to the app's analytics tracker each time the view is created, so
        // it also fires when the view is rebuilt.
        Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
                TrackApplication.TrackerName.APP_TRACKER);

        t.setScreenName("Peak Paybacks");
        t.send(new HitBuilders.ScreenViewBuilder()
                        .build());
        mRootView = inflater.inflate(R.layout.peak_scorecard, container, false);
        // The fonts are loaded from the app's assets on every call to onCreateView and are not
        // cached.
        Typeface bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");
        Typeface reg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
        Typeface schneider = Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf");
        ((TextView) mRootView.findViewById(R.id.next_event)).setTypeface(bold);
        ((TextView) mRootView.findViewById(R.id.next_event_time)).setTypeface(bold);
        ((TextView) mRootView.findViewById(R.id.peak_time_title)).setTypeface(bold);
        ((TextView) mRootView.findViewById(R.id.scorecard_explanation)).setTypeface(reg);
        ((Button) mRootView.findViewById(R.id.skip_button)).setTypeface(bold);
        ((Button) mRootView.findViewById(R.id.sounds_good_button)).setTypeface(bold);
        ((Button) mRootView.findViewById(R.id.more_details_button)).setTypeface(bold);
        ((Button) mRootView.findViewById(R.id.device_details_button)).setTypeface(bold);
        ((TextView) mRootView.findViewById(R.id.opt_out_remaining)).setTypeface(bold);
        ((TextView) mRootView.findViewById(R.id.you_have)).setTypeface(reg);
        ((TextView) mRootView.findViewById(R.id.remaining)).setTypeface(reg);
        ((TextView) mRootView.findViewById(R.id.peak_graph_icon)).setTypeface(schneider);
        ((TextView) mRootView.findViewById(R.id.peak_graph_icon)).setText(Character.valueOf((char) 0xE658)
                                                                                  .toString());
        // Any failure while reading the site's colour, such as a missing current site, falls back
        // to a fixed colour resource, so the label always gets a colour.
        try {
            ((TextView) mRootView.findViewById(R.id.next_event_time)).setTextColor(Account.getInstance()
                                                                                          .getCurrentSite()
                                                                                          .getPrimaryColor());
        }
        catch (Exception e) {
            // Logging uses the message as the tag and the exception text as the message.
            Log.d("EXCEPTION: Unable to set theme for peak guide page... ", e.toString());
            ((TextView) mRootView.findViewById(R.id.next_event_time)).setTextColor(getResources().getColor(R.color.SENowGreen));
        }
        // The next event Date is turned into its toString form and then parsed back by format(),
        // whose input pattern matches that form. On any failure, including one thrown by isDaytime
        // inside format, the label keeps the text from the layout.
        try {
            ((TextView) mRootView.findViewById(R.id.next_event_time)).setText(format(Account.getInstance()
                                                                                             .getCurrentSite()
                                                                                             .getDemandResponseEvents()
                                                                                             .getNextEvent()
                                                                                             .toString()));
        }
        catch (Exception e) {
            Log.d("EXCEPTION: Unable to set payback scorecard from current site... ", e.toString());
        }

        //TODO: SET OPT-OUT-REMAINING
        ((TextView) mRootView.findViewById(R.id.opt_out_remaining)).setText(" 5 " + getString(R.string.opt_outs) + " ");

        // Pages are built lazily by the adapter; building the first page is also what picks the
        // default selected event and the visible buttons.
        pager = (ViewPager) mRootView.findViewById(R.id.score_pager);
        adapter = new PeakScorecardAdapter();
        pager.setAdapter(adapter);

        Comms.getObjInstance();

        // Shows a summary sentence for the selected event: its date, start and end times, the
        // affected devices while the event is still running, and whether the user accepted it.
        mRootView.findViewById(R.id.more_details_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The id is read when the button is tapped, so it reflects the latest choice made
                // by instantiateItem or handleEventClick.
                String selectedEventId = Account.getInstance()
                                                .getCurrentSite()
                                                .getDemandResponseEvents()
                                                .getSelectedDREventId();
                ArrayList<DemandResponseEvents.Event> events = getAllEvents();
                DemandResponseEvents.Event selectedEvent = getSelectedEvent(selectedEventId, events);
                // With no events there is none selected and nothing to show.
                if (selectedEvent == null) {
                    return;
                }
                // The end time is the start plus the duration. For example, a start of 14:00 site
                // time with a duration of 3600 seconds reads "from 2:00PM to 3:00PM" on a 12-hour
                // device.
                String message = getString(R.string.peak_payback_event_on) + " " + formatStartDate(selectedEvent.getStartTime()
                                                                                                                 .toString()) + " " + getString(R.string.from) + " " + formatStartTime(selectedEvent.getStartTime()
                                                                                                                                                                                                    .toString()) + " " + getString(R.string.to) + " " + formatEndTime(selectedEvent.getStartTime()
                                                                                                                                                                                                                                                                                   .toString(), selectedEvent.getDurationInSeconds());
                // The device list is added only while the event's end still lies after the
                // site-shifted current time. A null end, which comes from a failed parse, counts
                // as already ended.
                Date now = getSiteZonedDate();
                Date end = getEndTime(selectedEvent.getStartTime()
                                                   .toString(), selectedEvent.getDurationInSeconds());
                if (end != null && now.before(end)) {
                    message += " " + getString(R.string.affecting_devices) + " ";
                    // Device names are joined with ", " and no separator follows the last one; for
                    // ids A, B and C the text is "A, B, C".
                    for (int i = 0; i < selectedEvent.getLogicalDeviceIds()
                                                     .size(); i++) {
                        String logicalDevice = Account.getInstance()
                                                      .getCurrentSite()
                                                      .getLogicalDeviceById(selectedEvent.getLogicalDeviceIds()
                                                                                         .get(i))
                                                      .getName();
                        message += logicalDevice;
                        if ((i) < (selectedEvent.getLogicalDeviceIds()
                                                .size() - 1)) {
                            message += ", ";
                        }
                    }
                }
                // Only the exact status "IN" counts as accepted; every other value produces the
                // declined wording.
                if (selectedEvent.getOptStatus()
                                 .equals("IN")) {
                    message += ". " + getString(R.string.accepted_event);
                }
                else {
                    message += ". " + getString(R.string.didnt_accept_event);
                }
                PeakPaybacksDialogFragment frag = new PeakPaybacksDialogFragment();
                frag.setMessage(message);
                // The dialog tag includes a random double, so each dialog shown gets its own tag.
                frag.show(getFragmentManager(), "tmp" + (Math.random() % 6) + "1");
            }
        });

        // Opts the selected event out. The screen changes first: the buttons swap and the selected
        // slot gets the deny icon. The request is sent afterwards, and onPostExecute restores the
        // screen if the request fails.
        mRootView.findViewById(R.id.skip_button)
                 .setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick( View v ) {
                         try {
                             String optStatus = "OUT";
                             DemandResponseEvents events = Account.getInstance()
                                                                  .getCurrentSite()
                                                                  .getDemandResponseEvents();
                             mRootView.findViewById(R.id.sounds_good_button)
                                              .setVisibility(View.VISIBLE);
                             mRootView.findViewById(R.id.skip_button)
                                              .setVisibility(View.GONE);
                             // The view tagged with the selected id is a slot's highlight view, so
                             // its id is selected_N, which setPiggyBankIcon maps to score_N. If no
                             // attached view carries the tag, getId throws, the catch below logs
                             // it, and no request is sent.
                             int pos = mRootView.findViewWithTag(events.getSelectedDREventId())
                                                       .getId();
                             setPiggyBankIcon(mRootView, pos, R.drawable.peak_time_scorecard_deny);
                             // The adapter doesn't override getItemPosition, so existing pages are
                             // kept and only the page count is checked again.
                             adapter.notifyDataSetChanged();
                             // The background task reads the selected event id again on its own,
                             // rather than receiving it here.
                             networkTask_putOptStatus(optStatus);
                         }
                         catch (Exception e) {
                             Log.d(TAG,"EXCEPTION: " + e.toString());
                             e.printStackTrace();
                         }
                     }
                 });

        // Mirror of the skip handler: it shows skip again, sets the accept icon on the selected
        // slot and sends "IN".
        mRootView.findViewById(R.id.sounds_good_button)
                 .setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick( View v ) {
                         try {
                             String optStatus = "IN";
                             DemandResponseEvents events = Account.getInstance()
                                                                  .getCurrentSite()
                                                                  .getDemandResponseEvents();
                             mRootView.findViewById(R.id.skip_button)
                                              .setVisibility(View.VISIBLE);
                             mRootView.findViewById(R.id.sounds_good_button)
                                              .setVisibility(View.GONE);
                             int pos = mRootView.findViewWithTag(events.getSelectedDREventId())
                                                       .getId();
                             setPiggyBankIcon(mRootView, pos, R.drawable.peak_time_scorecard_accept);
                             adapter.notifyDataSetChanged();
                             networkTask_putOptStatus(optStatus);
                         }
                         catch (Exception e) {
                             Log.d(TAG,"EXCEPTION: " + e.toString());
                             e.printStackTrace();
                         }
                     }
                 });

        // Lists the selected event's device names, one per line, each indented by two tabs. This
        // button is the one shown once an event has ended.
        mRootView.findViewById(R.id.device_details_button)
                 .setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick( View v ) {
                         String selectedEventId = Account.getInstance()
                                                         .getCurrentSite()
                                                         .getDemandResponseEvents()
                                                         .getSelectedDREventId();

                         ArrayList<DemandResponseEvents.Event> events = getAllEvents();
                         DemandResponseEvents.Event selectedEvent = getSelectedEvent(selectedEventId, events);
                         // With devices A and B the message is the heading, then a new line, two
                         // tabs and A, then a new line, two tabs and B.
                         String message = getString(R.string.devices_affected) + "\n\t\t";
                         for (int i = 0; i < selectedEvent.getLogicalDeviceIds()
                                                          .size(); i++) {
                             String logicalDevice = Account.getInstance()
                                                           .getCurrentSite()
                                                           .getLogicalDeviceById(selectedEvent.getLogicalDeviceIds()
                                                                                              .get(i))
                                                           .getName();
                             message += logicalDevice;
                             if ((i) < (selectedEvent.getLogicalDeviceIds()
                                                     .size() - 1)) {
                                 message += "\n\t\t";
                             }
                         }
                         PeakPaybacksDialogFragment frag = new PeakPaybacksDialogFragment();
                         frag.setMessage(message);
                         frag.show(getFragmentManager(), "tmp" + (Math.random() % 6) + "1");
                     }
                 });
        return (mRootView);
    }

    /**
     * Maps a slot's highlight view id, selected_1 to selected_6, to the score button of the same
     * slot and sets its drawable. Any other id is only logged.
     */
    private void setPiggyBankIcon( View v, int id, int icon ) {
        switch (id) {
            case R.id.selected_1:
                ((ImageButton) v.findViewById(R.id.score_1)).setImageDrawable(getResources().getDrawable(icon));
                break;
            case R.id.selected_2:
                ((ImageButton) v.findViewById(R.id.score_2)).setImageDrawable(getResources().getDrawable(icon));
                break;
            case R.id.selected_3:
                ((ImageButton) v.findViewById(R.id.score_3)).setImageDrawable(getResources().getDrawable(icon));
                break;
            case R.id.selected_4:
                ((ImageButton) v.findViewById(R.id.score_4)).setImageDrawable(getResources().getDrawable(icon));
                break;
            case R.id.selected_5:
                ((ImageButton) v.findViewById(R.id.score_5)).setImageDrawable(getResources().getDrawable(icon));
                break;
            case R.id.selected_6:
                ((ImageButton) v.findViewById(R.id.score_6)).setImageDrawable(getResources().getDrawable(icon));
                break;
            default:
                Log.d(TAG, "EXCEPTION: Couldn't find the selected position to update the piggy bank icon.");
                break;
        }
    }

    /**
     * Adds nothing to the default teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Gives an event's start as a clock time in the site's zone, in 12-hour "h:mma" or 24-hour
     * "HH:mm" form according to the device setting.
     */
    private String formatStartTime( String next ) {
        SimpleDateFormat sdf;
        if (!DateFormat.is24HourFormat(getActivity())) {
            sdf = new SimpleDateFormat("h:mma", Locale.getDefault());
        }
        else {
            sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }
        // This pattern with US locale reads the text produced by Date.toString, so a Date can go
        // through toString and come back. A string that fails to parse gives the nullstr resource.
        SimpleDateFormat sdf1 = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        Date nextDate = null;
        try {
            nextDate = sdf1.parse(next);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        String s;
        if (nextDate != null) {
            // The site timezone in hours is converted to milliseconds as a long. With a timezone
            // of -5, a parsed 20:00 becomes 15:00 and shows as "3:00PM" on a 12-hour device. The
            // shifted instant is then formatted in the device's default zone.
            nextDate.setTime(nextDate.getTime() + ((long) Account.getInstance()
                                                                 .getCurrentSite()
                                                                 .getTimezone() * 3600000));
            s = sdf.format(nextDate);
        }
        else {
            s = getString(R.string.nullstr);
        }
        return (s);
    }

    /**
     * Gives the start day as an abbreviated month name, day and year in the device locale, after
     * the same timezone shift as formatStartTime.
     */
    private String formatStartDate( String next ) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, y", Locale.getDefault());
        SimpleDateFormat sdf1 = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        Date nextDate = null;
        try {
            nextDate = sdf1.parse(next);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        String s;
        if (nextDate != null) {
            nextDate.setTime(nextDate.getTime() + ((long) Account.getInstance()
                                                                 .getCurrentSite()
                                                                 .getTimezone() * 3600000));
            s = sdf.format(nextDate);
        }
        else {
            s = getString(R.string.nullstr);
        }
        return (s);
    }

    /**
     * getEndTime has already applied the timezone shift and the duration, so this method only
     * picks the clock format and formats the result. A null end gives the nullstr resource.
     */
    private String formatEndTime( String next, int duration ) {
        SimpleDateFormat sdf;
        if (!DateFormat.is24HourFormat(getActivity())) {
            sdf = new SimpleDateFormat("h:mma", Locale.getDefault());
        }
        else {
            sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }
        Date nextDate = getEndTime(next, duration);
        String s;
        if (nextDate != null) {
            s = sdf.format(nextDate);
        }
        else {
            s = getString(R.string.nullstr);
        }
        return (s);
    }

    /**
     * Returns the event's end: the parsed start, plus the timezone hours times 3.6E06, plus the
     * duration in seconds times 1000. A duration of 5400 adds 5,400,000 ms, or 1h30. Returns null
     * when the start doesn't parse, and every caller treats null as an event that has ended.
     */
    private Date getEndTime( String next, int duration ) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        Date nextDate = null;
        try {
            nextDate = sdf1.parse(next);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        if (nextDate != null) {
            // The timezone product is worked out in floating point and then cast to whole
            // milliseconds.
            nextDate.setTime(nextDate.getTime() + (((long) (Account.getInstance()
                                                                   .getCurrentSite()
                                                                   .getTimezone() * 3.6E06)) + (duration * 1000)));
        }
        else {
            return null;
        }
        return (nextDate);
    }

    /**
     * Builds the header text for the next event. After both values are moved into site time, the
     * label becomes TODAY or TONIGHT plus a time when the event and the current time format to the
     * same string under sdf2; otherwise it is the month, day and time. A failed parse gives
     * nullstr.
     */
    private String format( String next ) {
        SimpleDateFormat sdf;
        if (!DateFormat.is24HourFormat(getActivity())) {
            sdf = new SimpleDateFormat("MMM d, h:mma", Locale.getDefault());
        }
        else {
            sdf = new SimpleDateFormat("MMM d, HH:mm", Locale.getDefault());
        }
        SimpleDateFormat sdf1 = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        Date nextDate = null;
        try {
            nextDate = sdf1.parse(next);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        String s;
        if (nextDate != null) {
            nextDate.setTime(nextDate.getTime() + ((long) Account.getInstance()
                                                                 .getCurrentSite()
                                                                 .getTimezone() * 3600000));
            SimpleDateFormat sdf2 = new SimpleDateFormat("EEE MMM dd hh:mm:ss zzz yyyy", Locale.US);
            // The current time gets the same timezone shift as the event, so the two values are
            // compared in the same frame.
            Date today = new Date();
            today.setTime(today.getTime() + ((long) Account.getInstance()
                                                                 .getCurrentSite()
                                                                 .getTimezone() * 3600000));
            if (sdf2.format(today)
                    .equals(sdf2.format(nextDate))) {
                SimpleDateFormat sdf3;
                if (!DateFormat.is24HourFormat(getActivity())) {
                    sdf3 = new SimpleDateFormat("h:mma", Locale.getDefault());
                }
                else {
                    sdf3 = new SimpleDateFormat("HH:mm", Locale.getDefault());
                }
                // Daytime is judged from the shifted current time against the first forecast day's
                // sunrise and sunset.
                if (isDaytime(today)) {
                    s = getString(R.string.TODAY) + " " + sdf3.format(nextDate);
                }
                else {
                    s = getString(R.string.TONIGHT) + " " + sdf3.format(nextDate);
                }
            }
            else {
                s = sdf.format(nextDate);
            }
        }
        else {
            s = getString(R.string.nullstr);
        }
        return (s);
    }

    /**
     * Returns true only when current lies strictly between the sunrise and sunset of the first
     * daily forecast entry. A parse failure counts as daytime. Any other exception, such as
     * missing weather or an empty forecast list, is not caught here and reaches the caller.
     */
    public boolean isDaytime( Date current ) {
        boolean isDay = false;
        // The sunrise and sunset strings carry their own zone, so the parsed values are absolute
        // instants.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzzzz", Locale.US);
        try {
            Date sunrise = sdf1.parse(Account.getInstance()
                                             .getCurrentSite()
                                             .getWeather()
                                             .getDailyForecast()
                                             .get(0)
                                             .getSunrise());
            Date sunset = sdf1.parse(Account.getInstance()
                                            .getCurrentSite()
                                            .getWeather()
                                            .getDailyForecast()
                                            .get(0)
                                            .getSunset());

            if (current.compareTo(sunrise) > 0 && current.compareTo(sunset) < 0) {
                isDay = true;
            }
        }
        catch (ParseException e) {
            Log.d("EXCEPTION: Exception caught in isDay in Hourly class", e.toString());
            isDay = true;
        }
        return isDay;
    }

    /**
     * Linear search for the first event whose id equals selectedEventId; the loop stops as soon as
     * it finds one, so the earliest duplicate wins. It returns null when nothing matches, and also
     * for a null id, because equals(null) is false.
     */
    private DemandResponseEvents.Event getSelectedEvent( String selectedEventId, ArrayList<DemandResponseEvents.Event> events ) {
        DemandResponseEvents.Event chosenEvent = null;
        for (int i = 0; i < events.size() && chosenEvent == null; i++) {
            if (events.get(i)
                      .getEventId()
                      .equals(selectedEventId)) {
                chosenEvent = events.get(i);
            }
        }
        return chosenEvent;
    }

    /**
     * Builds the ordered list that the adapter pages through: future events first, then current,
     * then past, each sorted by the Event natural order. Any exception, such as a missing site or
     * a null list, makes it return null instead of throwing.
     */
    private ArrayList<DemandResponseEvents.Event> getAllEvents() {
        ArrayList<DemandResponseEvents.Event> events;
        try {
            DemandResponseEvents drEvents = Account.getInstance()
                                                      .getCurrentSite()
                                                      .getDemandResponseEvents();
            ArrayList<DemandResponseEvents.Event> pastEvents = drEvents.getPastEvents();
            ArrayList<DemandResponseEvents.Event> currentEvents = drEvents.getCurrentEvents();
            ArrayList<DemandResponseEvents.Event> futureEvents = drEvents.getFutureEvents();
            // The sorts act on the lists the getters return, before they are appended.
            Collections.sort(pastEvents);
            Collections.sort(currentEvents);
            Collections.sort(futureEvents);

            events = new ArrayList<>();
            if (futureEvents.size() > 0) {
                events.addAll(futureEvents);
            }
            if (currentEvents.size() > 0) {
                events.addAll(currentEvents);
            }
            if (pastEvents.size() > 0) {
                events.addAll(pastEvents);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            events = null;
        }
        return (events);
    }

    /**
     * Current time moved by the site timezone in hours, the same shift given to event times, so
     * "now before end" comparisons use one frame. With a timezone of -5 the result is five hours
     * earlier than the device clock.
     */
    public Date getSiteZonedDate() {
            Date now = new Date();
            now.setTime(now.getTime() + ((long) (Account.getInstance()
                                                        .getCurrentSite()
                                                        .getTimezone() * 3.6E06)));

        return now;
    }

    /**
     * Serves pages of six event slots from the peak_score_page layout. Each slot N, from 1 to 6,
     * has a score_N button, a date_N label and a selected_N highlight view, and entry index
     * position*6+k fills slot k+1.
     */
    public class PeakScorecardAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            int pages;
            try {
                // Page count comes from the combined future, current and past entries: 5 give
                // 5 / 6 + 1 = 1 page, and 6 give 2 pages. A missing site or event list falls back
                // to one page.
                pages = (getAllEvents().size() / 6) + 1;
            }
            catch (Exception e) {
                Log.d("EXCEPTION: Unable to find Demand Response Events... ", e.toString());
                pages = 1;
            }
            return pages;
        }

        @Override
        public boolean isViewFromObject( View view, Object object ) {
            // A page's object is its own root view, the one returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem( final ViewGroup collection, final int position ) {
            View v = View.inflate(getActivity(), R.layout.peak_score_page, null);
            // The page is attached before its slots are filled, because setupIndex finds it among
            // the collection's children.
            collection.addView(v);

            Typeface bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");
            ((TextView) (v.findViewById(R.id.date_1))).setTypeface(bold);
            ((TextView) (v.findViewById(R.id.date_2))).setTypeface(bold);
            ((TextView) (v.findViewById(R.id.date_3))).setTypeface(bold);
            ((TextView) (v.findViewById(R.id.date_4))).setTypeface(bold);
            ((TextView) (v.findViewById(R.id.date_5))).setTypeface(bold);
            ((TextView) (v.findViewById(R.id.date_6))).setTypeface(bold);

            try {
                final DemandResponseEvents events = Account.getInstance()
                                                           .getCurrentSite()
                                                           .getDemandResponseEvents();
                ArrayList<DemandResponseEvents.Event> pastEvents = events.getPastEvents();
                ArrayList<DemandResponseEvents.Event> currentEvents = events.getCurrentEvents();
                ArrayList<DemandResponseEvents.Event> futureEvents = events.getFutureEvents();
                // The lists are sorted here as well, so pastEvents.get(0) below is the first past
                // event in Event order.
                Collections.sort(pastEvents);
                Collections.sort(currentEvents);
                Collections.sort(futureEvents);
                final ArrayList<DemandResponseEvents.Event> entries = getAllEvents();

                // The default selection prefers a current event, then a future one, each by
                // highest priority, then the first past event. Failing all of those it takes the
                // first merged entry's id, or null.
                if (currentEvents.size() > 0) {
                    events.setSelectedDREventId(getHighestPriorityEvent(currentEvents).getEventId());
                }
                else if (futureEvents.size() > 0) {
                    events.setSelectedDREventId(getHighestPriorityEvent(futureEvents).getEventId());
                }
                else if (pastEvents.size() > 0) {
                    events.setSelectedDREventId(pastEvents.get(0)
                                                          .getEventId());
                }
                else {// no events are available
                    String mostRecentOneId = null;
                    if (entries.size() > 0) {
                        mostRecentOneId = entries.get(0)
                                                 .getEventId();
                    }
                    events.setSelectedDREventId(mostRecentOneId);
                }

                // Get the currently selected event, if any events are available...
                Date now = getSiteZonedDate();
                // If no event is selected, the next line throws, and the catch below leaves this
                // page's slots and the buttons unchanged.
                DemandResponseEvents.Event selectedEvent = getSelectedEvent(events.getSelectedDREventId(), entries);
                Date end = getEndTime(selectedEvent.getStartTime()
                                                   .toString(), selectedEvent.getDurationInSeconds());

                // manually set the WhatDidYouDo button to "More Details" 
                ((Button) mRootView.findViewById(R.id.more_details_button)).setText(getString(R.string.more_details));

                // decide which of the three buttons to expose
                if (end != null && now.before(end)) {
                    // While the event hasn't ended, an opted-in event offers skip and any other
                    // status offers the opt-in button. Once it has ended, only device details
                    // shows. handleEventClick uses the same rule.
                    if (selectedEvent.getOptStatus()
                                     .equals("IN")) {
                        mRootView.findViewById(R.id.skip_button)
                                 .setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.sounds_good_button)
                                 .setVisibility(View.GONE);
                        mRootView.findViewById(R.id.device_details_button)
                                 .setVisibility(View.GONE);
                    }
                    else {
                        mRootView.findViewById(R.id.sounds_good_button)
                                 .setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.skip_button)
                                 .setVisibility(View.GONE);
                        mRootView.findViewById(R.id.device_details_button)
                                 .setVisibility(View.GONE);
                    }
                }
                else {
                    mRootView.findViewById(R.id.device_details_button)
                             .setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.skip_button)
                             .setVisibility(View.GONE);
                    mRootView.findViewById(R.id.sounds_good_button)
                             .setVisibility(View.GONE);
                }
                // Each check fills one slot if the merged list reaches that far. For page 1 with 8
                // entries, indices 6 and 7 fill slots 1 and 2, and slots 3 to 6 keep the layout's
                // defaults.
                if (entries.size() >= ((position * 6) + 1)) {
                    setupIndex(collection, events, entries, (position * 6));
                }
                if (entries.size() >= ((position * 6) + 2)) {
                    setupIndex(collection, events, entries, (position * 6) + 1);
                }
                if (entries.size() >= ((position * 6) + 3)) {
                    setupIndex(collection, events, entries, (position * 6) + 2);
                }
                if (entries.size() >= ((position * 6) + 4)) {
                    setupIndex(collection, events, entries, (position * 6) + 3);
                }
                if (entries.size() >= ((position * 6) + 5)) {
                    setupIndex(collection, events, entries, (position * 6) + 4);
                }
                if (entries.size() >= ((position * 6) + 6)) {
                    setupIndex(collection, events, entries, (position * 6) + 5);
                }
            }
            catch (Exception e) {
                // Exceptions from missing site data, or from the selected event lookup, are logged
                // and the empty page is still returned.
                Log.d("EXCEPTION: Unable to load any Demand Response events into the scorecard... ", e.toString());
            }

            return v;
        }

        /**
         * Fills one slot for the entry at pos: sets its icon and date, highlights it if it is
         * selected, tags it with the event id and wires its click. Slot ids are looked up by name
         * with N = pos % 6 + 1, so pos 7 uses score_2, date_2 and selected_2.
         */
        private void setupIndex( final ViewGroup collection, final DemandResponseEvents events, final ArrayList<DemandResponseEvents.Event> entries, final Integer pos ) {
            try {
                View dailyView = null;
                final DemandResponseEvents.Event entry = entries.get(pos);

                // Get the Id for all three views in the layout
                Resources res = getResources();
                int scoreId = res.getIdentifier("score_" + ((pos % 6) + 1), "id", getActivity().getApplicationContext()
                                                                                               .getPackageName());
                int dateId = res.getIdentifier("date_" + ((pos % 6) + 1), "id", getActivity().getApplicationContext()
                                                                                              .getPackageName());
                int highlightId = res.getIdentifier("selected_" + ((pos % 6) + 1), "id", getActivity().getApplicationContext()
                                                                                                      .getPackageName());

                // Get the root view from the collection
                for (int i = 0; i < collection.getChildCount(); i++) {
                    View tempView = collection.getChildAt(i);
                    if ((((ImageButton) tempView.findViewById(scoreId)) != null) && (((TextView) tempView.findViewById(dateId)) != null) && (tempView.findViewById(highlightId) != null)) {
                        dailyView = tempView;
                    }
                }
                if (dailyView != null) {
                    // An opted-in event gets the accept icon, drawn at half opacity while its
                    // start still lies ahead in site time. Any other status gets the deny icon.
                    if (entry.getOptStatus()
                             .equals("IN")) {
                        ImageButton optImage = (((ImageButton) dailyView.findViewById(scoreId)));
                        Date now = getSiteZonedDate();
                        Date zonableDate = entry.getStartTime();
                        Date zonedDate = new Date();
                        // The start is shifted by the same timezone hours as getSiteZonedDate, so
                        // the "not started yet" test compares like with like.
                        zonedDate.setTime(zonableDate.getTime() + ((long) (Account.getInstance()
                                                                                  .getCurrentSite()
                                                                                  .getTimezone() * 3.6E06)));
                        optImage.setImageDrawable(getResources().getDrawable(R.drawable.peak_time_scorecard_accept));
                        if (now.before(zonedDate)) {
                            optImage.setAlpha(.5f);
                        }
                    }
                    else {
                        ((ImageButton) dailyView.findViewById(scoreId)).setImageDrawable(getResources().getDrawable(R.drawable.peak_time_scorecard_deny));
                    }
                    ((TextView) dailyView.findViewById(dateId)).setText(formatDay(entry.getStartTime()
                                                                                       .toString()));
                    // The id test uses the selection chosen in instantiateItem just before the
                    // slots are filled.
                    if (entry.getEventId()
                             .equals(events.getSelectedDREventId())) {
                        dailyView.findViewById(highlightId).setBackground(getResources().getDrawable(R.color.SENowGreen));
                    }
                    // This tag lets the skip and opt-in handlers, handleEventClick and
                    // onPostExecute find the slot by event id.
                    dailyView.findViewById(highlightId).setTag(entry.getEventId());
                    // The listener captures the entry's index in the merged list, not the slot
                    // number.
                    dailyView.findViewById(scoreId).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            handleEventClick(collection, events, entries, pos);
                        }
                    });
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Moves the highlight from the slot tagged with the current selection to the clicked slot,
         * stores the new selected id and shows the buttons for it. If either tagged view isn't
         * among the attached pages, nothing changes.
         */
        private void handleEventClick( final ViewGroup collection, final DemandResponseEvents events, final ArrayList<DemandResponseEvents.Event> entries, final Integer pos ) {
            View currentView = null;
            View clickedView = null;
            try {
                DemandResponseEvents.Event entry = entries.get(pos);

                for (int i = 0; i < collection.getChildCount(); i++) {
                    View tempView = collection.getChildAt(i);
                    if (tempView.findViewWithTag(events.getSelectedDREventId()) != null) {
                        currentView = tempView;
                    }
                    if (tempView.findViewWithTag(entry.getEventId()) != null) {
                        clickedView = tempView;
                    }
                }

                if (currentView != null && clickedView != null) {
                    // The old highlight is cleared before the new one is set and the selected id
                    // is changed, because the lookup uses the old id.
                    currentView.findViewWithTag(events.getSelectedDREventId()).setBackground(getResources().getDrawable(R.color.transparent));
                    clickedView.findViewWithTag(entry.getEventId()).setBackground(getResources().getDrawable(R.color.SENowGreen));
                    events.setSelectedDREventId(entry.getEventId());
                    // manage the submission buttons
                    Date now = getSiteZonedDate();
                    Date end = getEndTime(entry.getStartTime()
                                              .toString(), entry.getDurationInSeconds());
                    if (end != null && now.before(end)) {
                        if (entry.getOptStatus()
                                 .equals("IN")) {
                            mRootView.findViewById(R.id.skip_button)
                                     .setVisibility(View.VISIBLE);
                            mRootView.findViewById(R.id.sounds_good_button)
                                     .setVisibility(View.GONE);
                            mRootView.findViewById(R.id.device_details_button)
                                     .setVisibility(View.GONE);
                        }
                        else {
                            mRootView.findViewById(R.id.sounds_good_button)
                                     .setVisibility(View.VISIBLE);
                            mRootView.findViewById(R.id.skip_button)
                                     .setVisibility(View.GONE);
                            mRootView.findViewById(R.id.device_details_button)
                                     .setVisibility(View.GONE);
                        }
                    }
                    else {
                        mRootView.findViewById(R.id.device_details_button)
                                 .setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.skip_button)
                                 .setVisibility(View.GONE);
                        mRootView.findViewById(R.id.sounds_good_button)
                                 .setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the event with the largest priority. The strict comparison means the first one
         * wins a tie: with priorities 2, 5, 5 the first 5 is chosen. A null or empty list gives
         * null, and the callers check the size first.
         */
        private DemandResponseEvents.Event getHighestPriorityEvent( ArrayList<DemandResponseEvents.Event> entries ) {
            DemandResponseEvents.Event selectedEvent;
            if (entries != null && entries.size() > 0) {
                selectedEvent = entries.get(0);
                for (DemandResponseEvents.Event e : entries) {
                    if (selectedEvent != null && e.getPriority() > selectedEvent.getPriority()) {
                        selectedEvent = e;
                    }
                }
            }
            else {
                selectedEvent = null;
            }
            return selectedEvent;
        }

        /**
         * Gives the slot's date label as unpadded month and day numbers, separated by a slash,
         * after the site timezone shift. A string that fails to parse gives nullstr.
         */
        private String formatDay( String day ) {
            SimpleDateFormat sdf2 = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            Date dayDate = null;
            try {
                dayDate = sdf2.parse(day);
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
            String s;
            if (dayDate != null) {
                dayDate.setTime(dayDate.getTime() + ((long) Account.getInstance()
                                                                   .getCurrentSite()
                                                                   .getTimezone() * 3600000));
                SimpleDateFormat sdf1 = new SimpleDateFormat("M/d", Locale.getDefault());
                s = sdf1.format(dayDate);
            }
            else {
                s = getString(R.string.nullstr);
            }
            return (s);
        }

        @Override
        public void destroyItem( ViewGroup collection, int position, Object view ) {
            // Pages are removed by their root view, matching what instantiateItem returns.
            collection.removeView((View) view);
        }
    }

    /**
     * Sends the opt status for the selected event in the background. A successful reply replaces
     * the stored copy of that event in the current or future list. The background step returns
     * null on success or an error message, and onPostExecute acts on that result.
     */
    private void networkTask_putOptStatus( final String optStatus ) {
        NetworkTask task = new NetworkTask(getActivity().getApplicationContext()) {
            final ArrayList<Site> sites = new ArrayList<>();

            @Override
            protected String doInBackground( Object... params ) {
                String s;
                Comms mNetwork = Comms.getObjInstance();
                // The event and site ids are read when the task runs, not when the button was
                // tapped.
                String eventId = Account.getInstance()
                                        .getCurrentSite()
                                        .getDemandResponseEvents()
                                        .getSelectedDREventId();
                String siteId = Account.getInstance()
                                       .getCurrentSite()
                                       .getId();

                try {
                    // putDemandResponseEventOptStatus is called with the ids and status, and its
                    // reply is parsed as a JSON object.
                    String response = mNetwork.putDemandResponseEventOptStatus(eventId, siteId, optStatus).getResponse();

                    JSONObject jObj = new JSONObject(response);
                    // The service refuses with a message, e.g. for an event that has ended.
                    if (jObj.has(Constants.MESSAGE)) {
                        return getString(R.string.processing_error);
                    }

                    //create a new gson object with a date deserializer
                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonDateDeserializer())
                                                 .create();
                    //parse the object
                    DemandResponseEvents.Event result = gson.fromJson(jObj.toString(), DemandResponseEvents.Event.class);
                    // The index starts at -1 and is increased before each test, so after a match
                    // it points at the matching event.
                    int curIndex = -1;
                    int futIndex = -1;
                    ArrayList<DemandResponseEvents.Event> curList = Account.getInstance()
                                                                           .getCurrentSite()
                                                                           .getDemandResponseEvents()
                                                                           .getCurrentEvents();
                    ArrayList<DemandResponseEvents.Event> futList = Account.getInstance()
                                                                           .getCurrentSite()
                                                                           .getDemandResponseEvents()
                                                                           .getFutureEvents();
                    boolean inCurLoop = false;
                    boolean inFutLoop = false;
                    while (curList.size() > 0 && (curIndex < curList.size() - 1) && !inCurLoop) {
                        curIndex++;
                        if (curList.get(curIndex)
                                   .getEventId()
                                   .equals(eventId)) {
                            inCurLoop = true;
                        }
                    }
                    // The future list is searched only when the event wasn't found among current
                    // events. Past events are never searched, so an event that is only in the past
                    // list ends in the "couldn't find" result.
                    while (!inCurLoop && futList.size() > 0 && (futIndex < futList.size() - 1) && !inFutLoop) {
                        futIndex++;
                        if (futList.get(futIndex)
                                   .getEventId()
                                   .equals(eventId)) {
                            inFutLoop = true;
                        }
                    }
                    if (inCurLoop) {
                        // The server's copy replaces the local event in place, so later reads see
                        // its new opt status.
                        curList.set(curIndex, result);
                    }
                    else if (inFutLoop) {
                        futList.set(futIndex, result);
                    }
                    else {
                        // This plain message is treated as a failure, and onPostExecute shows it
                        // in the toast.
                        return ("Couldn't find the event in the current or future events lists.");
                    }
                    // Null tells onPostExecute the update succeeded.
                    s = null;
                }
                catch (Exception e) {
                    // Any failure, from the request, the JSON parse or the list search, becomes
                    // the processing_error message.
                    s = getString(R.string.processing_error);
                }
                return s;
            }

            @Override
            protected void onProgressUpdate( final String... text ) {
            }

            @Override
            protected void onPostExecute( final String errorMessage ) {
                // The adapter is refreshed only after a successful update. On failure the stored
                // event keeps its old status, so the icon and buttons the tap changed go back to it
                // and the user is told.
                if (errorMessage == null) {
                    adapter.notifyDataSetChanged();
                }
                else {
                    String selectedEventId = Account.getInstance()
                                                    .getCurrentSite()
                                                    .getDemandResponseEvents()
                                                    .getSelectedDREventId();
                    Log.d("EXCEPTION: Failed to set opt status for demand response event, "+selectedEventId+".", errorMessage); 
                    try {
                        // The screen is rebuilt from the stored status, which is unchanged after a
                        // failure, so it undoes the quick change made by the skip or opt-in
                        // handler. Any error here is logged, and the toast still appears.
                        boolean optedIn = getSelectedEvent(selectedEventId, getAllEvents()).getOptStatus()
                                                                                           .equals("IN");
                        mRootView.findViewById(R.id.skip_button)
                                 .setVisibility(optedIn ? View.VISIBLE : View.GONE);
                        mRootView.findViewById(R.id.sounds_good_button)
                                 .setVisibility(optedIn ? View.GONE : View.VISIBLE);
                        setPiggyBankIcon(mRootView, mRootView.findViewWithTag(selectedEventId)
                                                             .getId(), optedIn ? R.drawable.peak_time_scorecard_accept : R.drawable.peak_time_scorecard_deny);
                    }
                    catch (Exception e) {
                        Log.d(TAG,"EXCEPTION: " + e.toString());
                    }
                    Toast.makeText(currentContext, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        };
        // The fragment is passed as the task parameter; doInBackground doesn't read its
        // parameters.
        task.execute(this);
    }

    /**
     * Turns a JSON timestamp string into a Date by trying a pattern with milliseconds first, for
     * example "...T10:15:30.250", and then one without, for example "...T10:15:30". Neither
     * pattern has a zone, so the text is read in the device's default zone.
     */
    public class GsonDateDeserializer implements JsonDeserializer<Date> {
        /**
         * Each deserializer holds its own formatters, and a new deserializer is created for each
         * reply, so the formatters are not shared between tasks.
         */
        private SimpleDateFormat	format1;
        private SimpleDateFormat	format2;
        
        public GsonDateDeserializer() {
            format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            format2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        } 
    
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // The element is read as a primitive string; a ParseException from both patterns
                // is wrapped in a JsonParseException so that Gson reports it.
                String j = json.getAsJsonPrimitive().getAsString();
                return parseDate(j);
            } 
            catch (ParseException e) { 
                throw new JsonParseException(e.getMessage(), e);
            }   
        }   
        
        private Date parseDate(String dateString) throws ParseException {
            Date date;
    
            // A null or whitespace-only string gives a null Date rather than an error.
            if (dateString != null && dateString.trim().length() > 0) {
                try { 
                    date = this.format1.parse(dateString);
                }   
                catch (ParseException e) {
                    // The second pattern is tried only after the first fails; if it also fails,
                    // its ParseException reaches deserialize.
                    date = this.format2.parse(dateString);
                }   
            }   
            else {  
                date = null;
            }   
    
            return date;
        }   
    }
}
