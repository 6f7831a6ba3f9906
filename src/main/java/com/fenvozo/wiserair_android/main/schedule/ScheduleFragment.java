/*
 * Shows and edits the Away and Sleep entries of the parent's current schedule template in one
 * RecyclerView, and sends each saved, added or deleted entry to the server. The adapter treats
 * index 0 of each event list as that list's header row, so Away index i sits at adapter position i
 * + 2 and Sleep index i at i + away.size() + 3. Row taps open the nested day and time picker
 * dialogs, which write straight into the shared ScheduleEvent objects and ask the adapter to
 * rebind that row. Save, add and delete start NetworkTask jobs whose responses replace the
 * parent's template; both lists are then rebuilt from it, and the adapter is told which rows were
 * inserted, removed or changed.
 */
package com.fenvozo.wiserair_android.main.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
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
import com.fenvozo.wiserair_android.models.ScheduleEvent;
import com.fenvozo.wiserair_android.models.ScheduleTemplate;
import com.fenvozo.wiserair_android.widgets.TimePickerDialogFixedNougatSpinner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Relies on its parent fragment being a ScheduleMainFragment: template reads in onCreateView, the
 * save and delete paths, and all three network callbacks cast getParentFragment() to that type.
 */
public class ScheduleFragment extends MainActivity.WiserFragment {
    private static final String TAG = "ScheduleFragment";

    public RecyclerView list;
    ScheduleAdapter mAdapter;
    /**
     * Kept as a field so add can scroll to a newly appended row.
     */
    public RecyclerView.LayoutManager mLayoutManager;

    /**
     * Loaded in onCreateView and applied while binding rows, so both must exist before the adapter
     * binds anything.
     */
    public Typeface arialReg;
    public Typeface arialBold;
    /**
     * Away entries read by the adapter on each call; the field is reassigned with a fresh list
     * after each successful network call, so holders must be rebound afterwards.
     */
    public ArrayList<ScheduleEvent> away;
    /**
     * Sleep entries, laid out after the Away block and handled the same way as away.
     */
    public ArrayList<ScheduleEvent> asleep;
    HashMap<String, ScheduleEvent> changedEvents = new HashMap<>();

    /**
     * Arguments are set in the constructor, so the fragment carries section_number 2 from
     * creation, before it is attached.
     */
    public ScheduleFragment() {

        Bundle bun = new Bundle();
        bun.putInt("section_number", 2);
        setArguments(bun);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If the parent is not a ScheduleMainFragment, has no template, or list generation throws,
        // both lists fall back to empty. With both empty the adapter shows four rows: the
        // normal-week row, the Away label, the Asleep label and the Otherwise label.
        try {
            away = ((ScheduleMainFragment)getParentFragment()).getCurrentTemplate().generateEventList("Away");

            asleep = ((ScheduleMainFragment)getParentFragment()).getCurrentTemplate().generateEventList("Sleep");

        }catch(Exception e){

            away = new ArrayList<>();
            asleep = new ArrayList<>();

            Log.d(TAG, "EXCEPTION: Unable to set away and sleep lists from current template... "
                    + e.toString());

        }

        View rootView = inflater.inflate(R.layout.schedule, container, false);

        // Both typefaces come from the app's assets on each view creation, so a missing font file
        // makes onCreateView throw.
        arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
        arialBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");

        list = (RecyclerView) rootView.findViewById(R.id.listView);
        // The adapter is created after the lists are set, because its item count and view types
        // read them at once.
        mAdapter = new ScheduleAdapter(getActivity());

        list.setAdapter(mAdapter);
        mLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);

        // Asks the activity to rebuild its options menu now that this page's view exists.
        getActivity().invalidateOptionsMenu();

        return rootView;
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Reads the outer fragment's away and asleep fields directly, so reassigning either there
     * changes what this adapter reports and must be followed by notify calls, as add, remove and
     * the network callbacks do.
     */
    public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ViewHolder>{

        private Context context;

        /**
         * Common base so one adapter type can return all four holder kinds; it adds no behavior of
         * its own.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View v){
                super(v);
            }
        }

        /**
         * Holder for the row at position 0, whose background takes the site's tertiary color.
         */
        public class NormalWeekHolder extends ViewHolder{

            public TextView mTextView;
            public View mBackground;

            public NormalWeekHolder(View v) {
                super(v);
                mTextView = (TextView) v.findViewById(R.id.week_text) ;
                mBackground = v.findViewById(R.id.week_background);
            }
        }

        /**
         * Holder for the three label rows; only the Away and Asleep labels show the plus button.
         */
        public class ScheduleLabelHolder extends ViewHolder{

            public TextView mTitle;
            public TextView mPlus;

            public ScheduleLabelHolder(View v){
                super(v);
                mTitle = (TextView) v.findViewById(R.id.schedule_title);
                mPlus = (TextView) v.findViewById(R.id.plus);
            }
        }

        /**
         * Holder for the column-label row shown above a non-empty event list.
         */
        public class ScheduleHeaderHolder extends ViewHolder{

            public TextView mStartLabel;
            public TextView mEndLabel;

            public ScheduleHeaderHolder(View v){
                super(v);
                mStartLabel = (TextView) v.findViewById(R.id.start_label);
                mEndLabel = (TextView) v.findViewById(R.id.end_label);
            }
        }

        /**
         * Holder for one event row; mScheduleSetLL is the save strip shown while an event is
         * unsaved.
         */
        public class ScheduleSetHolder extends ViewHolder{

            View mRoot;
            TextView mDayOfWeek;
            TextView mStartTime;
            TextView mEndTime;
            TextView mSaveChanges;
            TextView mScheduleStart;
            View mScheduleSetLL;

            public ScheduleSetHolder(View v){
                super(v);
                mRoot = v.findViewById(R.id.schedule_set_root);
                mDayOfWeek = (TextView) v.findViewById(R.id.day_of_week);
                mStartTime = (TextView) v.findViewById(R.id.start_time);
                mEndTime = (TextView) v.findViewById(R.id.end_time);
                mSaveChanges = (TextView) v.findViewById(R.id.save_changes);
                mScheduleStart = (TextView) v.findViewById(R.id.schedule_start);
                mScheduleSetLL = v.findViewById(R.id.schedule_set_ll);
            }
        }

        public ScheduleAdapter(Context _context){

            this.context = _context;
        }

        /**
         * Maps positions to row kinds: 0 normal week, 1 label, 2 column header, 3 event row. With
         * away.size() 3 and asleep.size() 2: position 0 is the normal week, 1 the Away label, 2
         * the Away header, 3 and 4 Away events, 5 the Asleep label, 6 the Asleep header, 7 a Sleep
         * event and 8 the Otherwise label, nine rows matching getItemCount.
         */
        @Override
        public int getItemViewType(int position){

            if(position == 0){
                return 0;
            }else if (position == 1 || position == away.size()+2 || position == away.size()+asleep.size()+3){
                return 1;
            }else if (position == 2 && away.size()>0){
                // Label checks run before header checks, so with an empty Away list position 2
                // equals away.size() + 2 and becomes the Asleep label, not a header.
                return 2;
            }else if (position == away.size()+3 && asleep.size()>0){
                return 2;
            }else{
                return 3;
            }
        }

        /**
         * Inflates the layout for the view type from getItemViewType; any value other than 0, 1 or
         * 2 gets an event row.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            ViewHolder viewHolder;

            if(i==0){

                View v = LayoutInflater.from(getActivity()).inflate(R.layout.normal_week, viewGroup, false);
                viewHolder = new NormalWeekHolder(v);


            }else if(i==1){

                View v = LayoutInflater.from(getActivity()).inflate(R.layout.schedule_label, viewGroup, false);
                viewHolder = new ScheduleLabelHolder(v);

            }else if(i==2){

                View v = LayoutInflater.from(getActivity()).inflate(R.layout.schedule_header, viewGroup, false);
                viewHolder = new ScheduleHeaderHolder(v);

            }else{

                View v = LayoutInflater.from(getActivity()).inflate(R.layout.schedule_set, viewGroup, false);
                viewHolder = new ScheduleSetHolder(v);
            }

            return viewHolder;
        }

        /**
         * Binds by holder subclass. Every listener set here captures this position rather than the
         * holder's live position, so rows must be rebound after any shift for clicks to reach the
         * right event.
         */
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {

            if(viewHolder instanceof ScheduleSetHolder) {

                // Positions 3 up to away.size() + 1 are Away event rows; any other event row falls
                // into the Sleep branch below.
                if (position > 2 && position < away.size() + 2) {

                    ((ScheduleSetHolder) viewHolder).mDayOfWeek.setTypeface(arialBold);
                    ((ScheduleSetHolder) viewHolder).mStartTime.setTypeface(arialBold);
                    ((ScheduleSetHolder)viewHolder).mEndTime.setTypeface(arialBold);
                    ((ScheduleSetHolder) viewHolder).mSaveChanges.setTypeface(arialBold);
                    ((ScheduleSetHolder) viewHolder).mScheduleStart.setTypeface(arialBold);

                    // A saved event hides the save strip; an unsaved or edited event shows it.
                    if(away.get(position - 2).isSet()){
                        ((ScheduleSetHolder) viewHolder).mScheduleSetLL.setVisibility(View.GONE);
                    }else{
                        ((ScheduleSetHolder) viewHolder).mScheduleSetLL.setVisibility(View.VISIBLE);
                    }

                    // An entry just made by add shows the start prompt in place of the save button
                    // until the user taps it or changes its day or a time.
                    if(away.get(position-2).isBrandNew()){

                        ((ScheduleSetHolder) viewHolder).mSaveChanges.setVisibility(View.INVISIBLE);
                        ((ScheduleSetHolder) viewHolder).mScheduleStart.setVisibility(View.VISIBLE);
                    }else{

                        ((ScheduleSetHolder) viewHolder).mScheduleStart.setVisibility(View.INVISIBLE);
                        ((ScheduleSetHolder) viewHolder).mSaveChanges.setVisibility(View.VISIBLE);
                    }

                    ((ScheduleSetHolder) viewHolder).mDayOfWeek.setText(displayDay(away.get(position - 2).getDay(), "Away"));
                    ((ScheduleSetHolder) viewHolder).mStartTime.setText(away.get(position - 2).getFormattedStart());
                    ((ScheduleSetHolder) viewHolder).mEndTime.setText(away.get(position - 2).getFormattedEnd());

                    // Theming needs the account to have a current site; any failure is logged and
                    // the row keeps its layout colors.
                    try {

                        ((ScheduleSetHolder)viewHolder).mEndTime.setTextColor(
                                Account.getInstance().getCurrentSite().getPrimaryColor());
                        ((ScheduleSetHolder)viewHolder).mStartTime.setTextColor(
                                Account.getInstance().getCurrentSite().getPrimaryColor());
                        ((ScheduleSetHolder)viewHolder).mDayOfWeek.setTextColor(
                                Account.getInstance().getCurrentSite().getPrimaryColor());

                    }catch(Exception e){

                        Log.d(TAG, "EXCEPTION: Exception thrown while theming schedule page text... "
                                + e.toString());
                    }

                    // The prompt text gets its first characters colored; setSpan throws if the
                    // chosen end index passes the end of the translated string.
                    SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.start_schedule));
                    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(97,186,233));

                    // 12 characters are colored for English, 10 for French and 13 for any other
                    // language.
                    if(getActivity().getResources().getConfiguration().locale.
                            getLanguage().equalsIgnoreCase("EN")) {

                        sb.setSpan(fcs, 0, 12, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }else if(getActivity().getResources().getConfiguration().locale.
                            getLanguage().equalsIgnoreCase("FR")) {

                        sb.setSpan(fcs, 0, 10, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }else{

                        sb.setSpan(fcs, 0, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }

                    ((ScheduleSetHolder) viewHolder).mScheduleStart.setText(sb);

                    ((ScheduleSetHolder) viewHolder).mScheduleSetLL.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {

                            // Tapping the save strip only clears brandNew and rebinds, which swaps
                            // the start prompt for the save button.
                            away.get(position-2).setBrandNew(false);
                            notifyItemChanged(position);
                        }
                    });

                    ((ScheduleSetHolder) viewHolder).mScheduleStart.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {

                            // Same effect as tapping the save strip.
                            away.get(position-2).setBrandNew(false);
                            notifyItemChanged(position);

                        }
                    });
                    ((ScheduleSetHolder)viewHolder).mDayOfWeek.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {

                            DayPicker dayPicker = new DayPicker();
                            dayPicker.setEvent(away.get(position-2), position);

                            // Before a picker opens, a saved event is given a beforeChanges by
                            // passing the event itself, then it is marked unsaved so the save
                            // strip shows behind the dialog. An event that is already unsaved
                            // keeps whatever beforeChanges it had.
                            if(away.get(position-2).isSet()){

                                away.get(position-2).setBeforeChanges(away.get(position-2));
                            }

                            away.get(position-2).setSet(false);
                            notifyItemChanged(position);

                            // Shown in this fragment's own FragmentManager, so the picker's
                            // getParentFragment() is the fragment that holds this one; the pickers
                            // find this fragment there at child index 1.
                            dayPicker.show(getFragmentManager(), "dayPicker");
                        }
                    });

                    ((ScheduleSetHolder) viewHolder).mStartTime.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {

                            StartTimePickerFragment startFragment = new StartTimePickerFragment();
                            // The picker receives the event object itself, so its onTimeSet edits
                            // the list entry directly.
                            startFragment.setEvent(away.get(position-2), position);

                            if(away.get(position-2).isSet()){

                                away.get(position-2).setBeforeChanges(away.get(position-2));
                            }

                            away.get(position-2).setSet(false);
                            notifyItemChanged(position);

                            startFragment.show(getFragmentManager(), "startTimePicker");
                        }
                    });

                    ((ScheduleSetHolder) viewHolder).mEndTime.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {

                            EndTimePickerFragment endFragment = new EndTimePickerFragment();
                            // Same edit flow as the start time, for the end time.
                            endFragment.setEvent(away.get(position-2), position);

                            if(away.get(position-2).isSet()) {

                                away.get(position-2).setBeforeChanges(away.get(position-2));
                            }

                            away.get(position-2).setSet(false);
                            notifyItemChanged(position);

                            endFragment.show(getFragmentManager(), "endTimePicker");
                        }
                    });

                    ((ScheduleSetHolder) viewHolder).mSaveChanges.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {

                            // The event is marked saved before the request returns, and a failed
                            // request leaves it marked saved.
                            away.get(position-2).setSet(true);
                            notifyItemChanged(position);

                            // A non-null beforeChanges marks an edit of an existing event and goes
                            // out as an update with old and new values; a null one is posted as a
                            // new event.
                            if(away.get(position-2).getBeforeChanges()!=null) {

                                networkTask_setSchedule(away.get(position - 2),
                                        ((ScheduleMainFragment) getParentFragment()).getCurrentTemplate().getSiteId(),
                                        ((ScheduleMainFragment) getParentFragment()).getCurrentTemplate().getScheduleId());
                            }else{

                                networkTask_addScheduleEvent(away.get(position-2),
                                        ((ScheduleMainFragment) getParentFragment()).getCurrentTemplate().getSiteId(),
                                        ((ScheduleMainFragment) getParentFragment()).getCurrentTemplate().getScheduleId());
                            }
                        }
                    });
                }else {

                    ((ScheduleSetHolder) viewHolder).mDayOfWeek.setTypeface(arialBold);
                    ((ScheduleSetHolder)viewHolder).mStartTime.setTypeface(arialBold);
                    ((ScheduleSetHolder)viewHolder).mEndTime.setTypeface(arialBold);
                    ((ScheduleSetHolder) viewHolder).mStartTime.setTypeface(arialBold);
                    ((ScheduleSetHolder) viewHolder).mScheduleStart.setTypeface(arialBold);

                    // Sleep events sit after the Away block: with away.size() 3 the Sleep header
                    // is position 6, so position 7 reads asleep index 1.
                    if(asleep.get(position-(away.size()+3)).isSet()){
                        ((ScheduleSetHolder) viewHolder).mScheduleSetLL.setVisibility(View.GONE);
                    }else{
                        ((ScheduleSetHolder) viewHolder).mScheduleSetLL.setVisibility(View.VISIBLE);
                    }

                    if(asleep.get(position-(away.size()+3)).isBrandNew()){

                        ((ScheduleSetHolder) viewHolder).mSaveChanges.setVisibility(View.INVISIBLE);
                        ((ScheduleSetHolder) viewHolder).mScheduleStart.setVisibility(View.VISIBLE);
                    }else{

                        ((ScheduleSetHolder) viewHolder).mScheduleStart.setVisibility(View.INVISIBLE);
                        ((ScheduleSetHolder) viewHolder).mSaveChanges.setVisibility(View.VISIBLE);
                    }

                    ((ScheduleSetHolder) viewHolder).mDayOfWeek.setText(
                            displayDay(asleep.get(position-(away.size()+3)).getDay(), "Sleep"));

                    ((ScheduleSetHolder) viewHolder).mStartTime.setText(
                            asleep.get(position-(away.size()+3)).getFormattedStart());

                    ((ScheduleSetHolder) viewHolder).mEndTime.setText(
                            asleep.get(position-(away.size()+3)).getFormattedEnd());

                    try {

                        ((ScheduleSetHolder)viewHolder).mEndTime.setTextColor(
                                Account.getInstance().getCurrentSite().getPrimaryColor());
                        ((ScheduleSetHolder)viewHolder).mStartTime.setTextColor(
                                Account.getInstance().getCurrentSite().getPrimaryColor());
                        ((ScheduleSetHolder)viewHolder).mDayOfWeek.setTextColor(
                                Account.getInstance().getCurrentSite().getPrimaryColor());

                    }catch(Exception e){

                        Log.d(TAG, "EXCEPTION: Exception thrown while theming schedule page text... "
                                + e.toString());
                    }

                    // Uses the sleep prompt string with the same per-language coloring as the Away
                    // rows.
                    SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.sleep_schedule));
                    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(97,186,233));

                    if(getActivity().getResources().getConfiguration().locale.
                            getLanguage().equalsIgnoreCase("EN")) {

                        sb.setSpan(fcs, 0, 12, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }else if(getActivity().getResources().getConfiguration().locale.
                            getLanguage().equalsIgnoreCase("FR")) {

                        sb.setSpan(fcs, 0, 10, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }else{

                        sb.setSpan(fcs, 0, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }

                    ((ScheduleSetHolder) viewHolder).mScheduleStart.setText(sb);

                    ((ScheduleSetHolder) viewHolder).mScheduleSetLL.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {

                            // Same as the Away rows: clears brandNew so the save button appears.
                            asleep.get(position - (away.size() + 3)).setBrandNew(false);
                            notifyItemChanged(position);
                        }
                    });

                    ((ScheduleSetHolder) viewHolder).mScheduleStart.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {

                            asleep.get(position - (away.size() + 3)).setBrandNew(false);
                            notifyItemChanged(position);
                        }
                    });

                    ((ScheduleSetHolder) viewHolder).mSaveChanges.setTypeface(arialBold);

                    ((ScheduleSetHolder)viewHolder).mDayOfWeek.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {

                            DayPicker dayPicker = new DayPicker();
                            // Same edit flow as the Away rows, on the Sleep list, with the index
                            // offset by away.size() + 3.
                            dayPicker.setEvent(asleep.get(position- (away.size() + 3)), position);

                            if(asleep.get(position-(away.size()+3)).isSet()){

                                asleep.get(position-(away.size()+3))
                                        .setBeforeChanges(asleep.get(position-(away.size()+3)));
                            }

                            asleep.get(position-(away.size()+3)).setSet(false);
                            notifyItemChanged(position);

                            dayPicker.show(getFragmentManager(), "dayPicker");
                        }
                    });

                    ((ScheduleSetHolder) viewHolder).mStartTime.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {

                            StartTimePickerFragment startFragment = new StartTimePickerFragment();
                            startFragment.setEvent(asleep.get(position- (away.size() + 3)), position);

                            if(asleep.get(position-(away.size() + 3)).isSet()){

                                asleep.get(position-(away.size() + 3))
                                        .setBeforeChanges(asleep.get(position-(away.size() + 3)));
                            }

                            asleep.get(position- (away.size() + 3)).setSet(false);
                            notifyItemChanged(position);

                            startFragment.show(getFragmentManager(), "startTimePicker");
                        }
                    });

                    ((ScheduleSetHolder) viewHolder).mEndTime.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {

                            EndTimePickerFragment endFragment = new EndTimePickerFragment();
                            endFragment.setEvent(asleep.get(position- (away.size() + 3)), position);

                            if(asleep.get(position- (away.size() + 3)).isSet()) {

                                asleep.get(position- (away.size() + 3))
                                        .setBeforeChanges(asleep.get(position- (away.size() + 3)));
                            }

                            asleep.get(position- (away.size() + 3)).setSet(false);
                            notifyItemChanged(position);

                            endFragment.show(getFragmentManager(), "endTimePicker");
                        }
                    });

                    ((ScheduleSetHolder) viewHolder).mSaveChanges.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {

                            // Same save rule as the Away rows: update when beforeChanges is set,
                            // add otherwise.
                            asleep.get(position- (away.size() + 3)).setSet(true);
                            notifyItemChanged(position);

                            if(asleep.get(position- (away.size() + 3)).getBeforeChanges()!=null) {

                                networkTask_setSchedule(asleep.get(position-(away.size() + 3)),
                                        ((ScheduleMainFragment) getParentFragment()).getCurrentTemplate().getSiteId(),
                                        ((ScheduleMainFragment) getParentFragment()).getCurrentTemplate().getScheduleId());
                            }else{

                                networkTask_addScheduleEvent(asleep.get(position- (away.size() + 3)),
                                        ((ScheduleMainFragment) getParentFragment()).getCurrentTemplate().getSiteId(),
                                        ((ScheduleMainFragment) getParentFragment()).getCurrentTemplate().getScheduleId());
                            }
                        }
                    });
                }

                ((ScheduleSetHolder) viewHolder).mRoot.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // Each of the six long-press targets on an event row opens this same
                        // confirm dialog; confirming calls remove with the position captured at
                        // bind time.
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.delete_event_confirm)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        mAdapter.remove(position);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                    // Cancel does nothing beyond the dialog closing.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                        // Returning true consumes the long press, so the view's normal click does
                        // not also fire.
                        return true;

                    }
                });

                ((ScheduleSetHolder) viewHolder).mScheduleSetLL.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {

                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.delete_event_confirm)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mAdapter.remove(position);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        return true;
                    }
                });

                ((ScheduleSetHolder) viewHolder).mStartTime.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {

                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.delete_event_confirm)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mAdapter.remove(position);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        return true;
                    }
                });

                ((ScheduleSetHolder) viewHolder).mEndTime.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {

                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.delete_event_confirm)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mAdapter.remove(position);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        return true;
                    }
                });

                ((ScheduleSetHolder) viewHolder).mDayOfWeek.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {

                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.delete_event_confirm)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mAdapter.remove(position);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        return true;
                    }
                });

                ((ScheduleSetHolder) viewHolder).mSaveChanges.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {

                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.delete_event_confirm)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mAdapter.remove(position);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        return true;
                    }
                });

                ((ScheduleSetHolder) viewHolder).mScheduleStart.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {

                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.delete_event_confirm)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mAdapter.remove(position);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        return true;
                    }
                });

            }else if(viewHolder instanceof ScheduleHeaderHolder){

                ((ScheduleHeaderHolder) viewHolder).mStartLabel.setTypeface(arialReg);
                ((ScheduleHeaderHolder) viewHolder).mEndLabel.setTypeface(arialReg);

            }else if(viewHolder instanceof ScheduleLabelHolder){

                // The three label rows are told apart by position: 1 is Away, away.size() + 2 is
                // Asleep, and the last row is Otherwise, which hides its plus button.
                if(position == 1){

                    ((ScheduleLabelHolder) viewHolder).mTitle.setTypeface(arialBold);
                    ((ScheduleLabelHolder) viewHolder).mPlus.setVisibility(View.VISIBLE);
                    ((ScheduleLabelHolder) viewHolder).mPlus.setTypeface(arialReg);
                    ((ScheduleLabelHolder) viewHolder).mTitle.setText(R.string.away);

                    ((ScheduleLabelHolder) viewHolder).mPlus.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The object passed to add is not used; add builds its own default
                            // event, and type 0 selects the Away list.
                            add(0, new ScheduleEvent());
                        }
                    });

                }else if(position == away.size()+2){

                    ((ScheduleLabelHolder) viewHolder).mTitle.setTypeface(arialBold);
                    ((ScheduleLabelHolder) viewHolder).mPlus.setVisibility(View.VISIBLE);
                    ((ScheduleLabelHolder) viewHolder).mPlus.setTypeface(arialReg);
                    ((ScheduleLabelHolder) viewHolder).mTitle.setText(R.string.asleep);

                    ((ScheduleLabelHolder) viewHolder).mPlus.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Type 1 appends to the Sleep list.
                            add(1, new ScheduleEvent());
                        }
                    });

                }else{

                    ((ScheduleLabelHolder) viewHolder).mTitle.setTypeface(arialBold);
                    ((ScheduleLabelHolder) viewHolder).mTitle.setText(R.string.otherwise);
                    ((ScheduleLabelHolder) viewHolder).mPlus.setVisibility(View.INVISIBLE);
                }

                // The plus button takes the site's primary color; without a current site it keeps
                // its layout color.
                try {

                    ((ScheduleLabelHolder)viewHolder).mPlus.setTextColor(
                            Account.getInstance().getCurrentSite().getPrimaryColor());
                }catch(Exception e){

                    Log.d(TAG, "EXCEPTION: Exception thrown attempting to theme schedule plus... "
                            + e.toString());
                }

            }else if(viewHolder instanceof NormalWeekHolder){

                ((NormalWeekHolder) viewHolder).mTextView.setTypeface(arialBold);

                // The normal-week row takes the site's tertiary color as its background; a failure
                // is only logged.
                try{

                    ((NormalWeekHolder) viewHolder).mBackground.setBackgroundColor(
                            Account.getInstance().getCurrentSite().getTertColor());

                }catch(Exception e){

                    Log.d(TAG, "EXCEPTION: Exception thrown attempting to theme schedule page... "
                            + e.toString());
                }
            }
        }

        @Override
        public int getItemCount() {

            // Four fixed rows (the normal week and three labels) plus every entry of both lists,
            // header entries included.
            return away.size() + asleep.size() + 4;
        }

        /**
         * True only for event rows, never for labels or headers. With away.size() 3 and
         * asleep.size() 2 that is positions 3, 4 and 7.
         */
        public boolean isEnabled(int position) {
            return (position > 2 && position < away.size() + 2) || (position > away.size()+3 &&
                    position < away.size()+asleep.size()+3);
        }

        @Override
        public long getItemId(int position) {

            // The position is the ID, so an ID belongs to a row slot and moves to another event
            // when rows shift.
            return position;
        }

        /**
         * Removes the event at an adapter position from the list that owns it, updates the
         * adapter, then asks the server to delete it. For a position outside both event ranges the
         * lists stay unchanged and tmp stays null, so no request is sent.
         */
        public void remove(int position) {

            boolean onlyItem = false;
            ScheduleEvent tmp = null;

            if (position > away.size()+3 && position < away.size()+asleep.size()+3) {

                tmp = asleep.remove(position - (away.size() + 3));

                // When only the header entry remains, it is removed too, leaving the list empty,
                // so its header row goes along with the event row.
                if(asleep.size()==1){

                    asleep.remove(0);
                    onlyItem = true;
                }
            }else if (position > 2 && position < away.size() + 2) {

                // Away index is position - 2: position 3 holds index 1.
                tmp = away.remove(position - 2);

                if(away.size()==1){

                    away.remove(0);
                    onlyItem = true;
                }
            }

            if(onlyItem){

                // Two rows go: the header just above, at position - 1, and the event itself.
                // Example: the only Away event sits at position 3, so rows 2 and 3 are removed.
                notifyItemRangeRemoved(position - 1, 2);
            }else{

                notifyItemRemoved(position);
            }
            // The rows below moved up: they are bound again with their new positions.
            notifyItemRangeChanged(position - 1, getItemCount() - position + 1);

            // The removed event is sent for deletion; the server's reply replaces the template,
            // and the lists are rebuilt in the task's callback.
            if(tmp!=null) {

                networkTask_deleteSchedule(tmp,
                        ((ScheduleMainFragment) getParentFragment()).getCurrentTemplate().getSiteId(),
                        ((ScheduleMainFragment) getParentFragment()).getCurrentTemplate().getScheduleId());
            }
        }

        /**
         * Appends a default event of the given type, 0 for Away and any other value for Sleep, and
         * scrolls to it. The event starts unsaved and brand new, and it reaches the server only
         * when its save button is pressed.
         */
        public void add(int type, @NonNull Object o) {

            boolean firstItem = false;
            int position;

            if(type == 0){

                // An empty list first gets a blank entry to stand for its header row, and the
                // insert is then reported as two rows.
                if(away.size() == 0){

                    away.add(new ScheduleEvent());
                    firstItem = true;
                }

                ScheduleEvent tmp = new ScheduleEvent();
                tmp.setDay("Weekday");
                // Away entries default to weekdays from 09:00 to 17:00.
                tmp.setStart("09:00");
                tmp.setEnd("17:00");
                tmp.setType("Away");
                tmp.setSet(false);
                tmp.setBrandNew(true);
                away.add(tmp);

                // Position of the new last Away row: with away.size() 3 after the append, the Away
                // events are positions 3 and 4, so this is 4.
                position = away.size()+1;

            }else{

                if(asleep.size() == 0){

                    asleep.add(new ScheduleEvent());
                    firstItem = true;
                }

                ScheduleEvent tmp = new ScheduleEvent();
                tmp.setDay("Weekday");
                // Sleep entries default to weekdays from 23:00 to 07:00, crossing midnight.
                tmp.setStart("23:00");
                tmp.setEnd("07:00");
                tmp.setType("Sleep");
                tmp.setSet(false);
                tmp.setBrandNew(true);

                asleep.add(tmp);

                // Position of the new last Sleep row: with away.size() 3 and asleep.size() now 3,
                // the Sleep header is 6 and the new row is 8.
                position = away.size()+asleep.size()+2;
            }

            if(firstItem) {

                notifyItemRangeInserted(position, 2);
            }else {

                notifyItemInserted(position);
            }
            // The rows below moved down: they are bound again with their new positions.
            notifyItemRangeChanged(position + 1, getItemCount() - position - 1);

            // Scrolls so the new row is on screen.
            mLayoutManager.scrollToPosition(position);

        }

        /**
         * Grouped codes (All, Weekday, Weekend) get day wording for Away and night wording for
         * Sleep; single days ignore the status. Any code not matched, including Sun, gives the
         * Sunday label.
         */
        public String displayDay(String dayCode, String status){

            String output;

            if(dayCode.equals("All") && status.equals("Away")){

                output = getString(R.string.Every_Day);
            }else if(dayCode.equals("All") && status.equals("Sleep")){

                output = getString(R.string.Every_Night);
            }else if(dayCode.equals("Weekday") && status.equals("Away")){

                output = getString(R.string.Weekdays);
            }else if(dayCode.equals("Weekday") && status.equals("Sleep")){

                output = getString(R.string.Weeknights);
            }else if(dayCode.equals("Weekend") && status.equals("Away")){

                output = getString(R.string.Weekends);
            }else if(dayCode.equals("Weekend") && status.equals("Sleep")){

                output = getString(R.string.Weekend_Nights);
            }else if(dayCode.equals("Mon")){

                output = getString(R.string.Monday);
            }else if(dayCode.equals("Tue")){

                output = getString(R.string.Tuesday);
            }else if(dayCode.equals("Wed")){

                output = getString(R.string.Wednesday);
            }else if(dayCode.equals("Thu")){

                output = getString(R.string.Thursday);
            }else if(dayCode.equals("Fri")){

                output = getString(R.string.Friday);
            }else if(dayCode.equals("Sat")){

                output = getString(R.string.Saturday);
            }else{

                output = getString(R.string.Sunday);
            }

            return output;
        }
    }

    /**
     * Sends an edit of an existing event as an old-to-new pair built from beforeChanges and the
     * event, then rebuilds both lists from the template the server returns. The save button calls
     * this only when beforeChanges is set.
     */
    public void networkTask_setSchedule(ScheduleEvent newEvent, String siteId, String schedId){

        NetworkTask task =new NetworkTask(getActivity()){

            @Override
            protected void onPreExecute() {

                // Records an Update event in the app's analytics tracker before the request
                // starts.
                Tracker t = ((TrackApplication) getActivity().getApplication())
                        .getTracker(TrackApplication.TrackerName.APP_TRACKER);

                t.send(new HitBuilders.EventBuilder().setCategory("Schedule").setAction("Update")
                        .setLabel("Wiser Air").build());
            }

            @Override
            protected String doInBackground(Object... params) {

                // Null means success; any failure, including a failed parse of the response,
                // returns the exception text, and onPostExecute branches on that.
                String exception = null;

                try {

                    ScheduleTemplate.OldToNew oldToNew =
                            new ScheduleTemplate.OldToNew(newEvent.getBeforeChanges(), newEvent);

                    // The response body is parsed with Gson into a ScheduleTemplate and set as the
                    // parent's current template on the worker thread, so onPostExecute reads the
                    // new template.
                    String resp = Comms.getObjInstance().putSiteSchedule(oldToNew, siteId,
                            schedId).getResponse();

                    Gson gson = new Gson();

                    ((ScheduleMainFragment)getParentFragment())
                            .setCurrentTemplate(gson.fromJson(resp, ScheduleTemplate.class));
                }catch(Exception e){

                    exception = e.toString();
                }

                return exception;
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {

                // On failure only a toast is shown; the lists keep their local state, including
                // the saved flag set by the save button.
                if(result != null){

                    Log.d(TAG, "EXCEPTION: Exception thrown when setting schedule... "
                            + result);

                    Toast.makeText(getActivity(), getString(R.string.schedule_edit_error),
                            Toast.LENGTH_SHORT).show();

                }else{

                    try {

                        // The old sizes are kept so the difference can be reported to the adapter
                        // as inserted or removed rows.
                        int awaySize = away.size();
                        int asleepSize = asleep.size();

                        away = ((ScheduleMainFragment)getParentFragment()).getCurrentTemplate().
                                generateEventList("Away");

                        // Rows are added or removed at the end of the Away block, which starts at
                        // position 2 with the header. Going from 3 to 2 entries removes position
                        // 4.
                        if(away.size()-awaySize<0){

                            mAdapter.notifyItemRangeRemoved(away.size()+2, awaySize - away.size());
                        }else if(away.size()-awaySize>0){

                            mAdapter.notifyItemRangeInserted(awaySize+2, away.size()- awaySize);
                        }

                        // Rebinds the Away header and every Away event row so each gets its new
                        // data and position.
                        mAdapter.notifyItemRangeChanged(2, away.size());

                        asleep = ((ScheduleMainFragment)getParentFragment()).getCurrentTemplate().
                                generateEventList("Sleep");

                        if(asleep.size()-asleepSize<0){

                            // The rows past the end of the new Asleep block, which ends before the
                            // new away size plus the new asleep size plus 3, are removed.
                            mAdapter.notifyItemRangeRemoved(away.size()+asleep.size()+3,
                                    asleepSize - asleep.size());

                        }else if(asleep.size()-asleepSize>0){

                            // New Sleep rows go just past the old Sleep block, measured with the
                            // new Away size: with away.size() 3 and asleep growing from 2 to 3,
                            // one row is inserted at position 8.
                            mAdapter.notifyItemRangeInserted(away.size()+asleepSize+3,
                                    asleep.size()- asleepSize);
                        }

                        // Rebinds the Sleep header and rows, counted from the new Away size.
                        mAdapter.notifyItemRangeChanged(away.size()+3, asleep.size());

                    }catch(Exception e){

                        // A failure here, such as a missing template, leaves the adapter without
                        // these notifications.
                        Log.d(TAG, "EXCEPTION: Unable to set away and sleep lists from current template... "
                                + e.toString());
                    }
                }

            }
        };
        // Runs on the shared thread pool, so this request does not wait behind AsyncTasks on the
        // serial executor; the activity is the single parameter.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
    }

    /**
     * Same flow as networkTask_setSchedule, but posts the event as new and sends no analytics hit.
     */
    public void networkTask_addScheduleEvent(ScheduleEvent newEvent, String siteId, String schedId){

        NetworkTask task =new NetworkTask(getActivity()){

            @Override
            protected String doInBackground(Object... params) {

                String exception = null;

                try {

                    // The response is the whole template, not just the added event; it replaces
                    // the parent's template below.
                    String resp = Comms.getObjInstance().addSiteSchedule(newEvent, siteId,
                            schedId).getResponse();

                    Gson gson = new Gson();

                    ((ScheduleMainFragment)getParentFragment())
                            .setCurrentTemplate(gson.fromJson(resp, ScheduleTemplate.class));
                }catch(Exception e){

                    exception = e.toString();
                }

                return exception;
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {

                if(result != null){

                    Log.d(TAG, "EXCEPTION: Exception thrown when setting schedule... "
                            + result);

                    Toast.makeText(getActivity(), getString(R.string.schedule_edit_error),
                            Toast.LENGTH_SHORT).show();

                }else{

                    try {

                        int awaySize = away.size();
                        int asleepSize = asleep.size();

                        away = ((ScheduleMainFragment)getParentFragment()).getCurrentTemplate().
                                generateEventList("Away");

                        if(away.size()-awaySize<0){

                            mAdapter.notifyItemRangeRemoved(away.size()+2, awaySize - away.size());
                        }else if(away.size()-awaySize>0){

                            mAdapter.notifyItemRangeInserted(awaySize+2, away.size()- awaySize);
                        }

                        // As in the update callback, the Away header and rows are rebound after
                        // the size change is reported.
                        mAdapter.notifyItemRangeChanged(2, away.size());

                        asleep = ((ScheduleMainFragment)getParentFragment()).getCurrentTemplate().
                                generateEventList("Sleep");

                        if(asleep.size()-asleepSize<0){

                            mAdapter.notifyItemRangeRemoved(away.size()+asleep.size()+3,
                                    asleepSize - asleep.size());

                        }else if(asleep.size()-asleepSize>0){

                            mAdapter.notifyItemRangeInserted(away.size()+asleepSize+3,
                                    asleep.size()- asleepSize);
                        }

                        mAdapter.notifyItemRangeChanged(away.size()+3, asleep.size());

                    }catch(Exception e){

                        Log.d(TAG, "EXCEPTION: Unable to set away and sleep lists from current template... "
                                + e.toString());
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
    }

    /**
     * Same flow for deleting an event; remove has already taken the event out of its list and
     * updated the adapter before this runs.
     */
    public void networkTask_deleteSchedule(ScheduleEvent delEvent, String siteId, String schedId){

        NetworkTask task =new NetworkTask(getActivity()){

            @Override
            protected String doInBackground(Object... params) {

                String exception = null;

                try {

                    // The deleted event is sent with the template's site and schedule ids; the
                    // reply replaces the parent's template.
                    String resp = Comms.getObjInstance().deleteSiteSchedule(delEvent, siteId,
                            schedId).getResponse();

                    Gson gson = new Gson();

                    ((ScheduleMainFragment)getParentFragment())
                            .setCurrentTemplate(gson.fromJson(resp, ScheduleTemplate.class));
                }catch(Exception e){

                    exception = e.toString();
                }

                return exception;
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {

                if(result != null){

                    Log.d(TAG, "EXCEPTION: Exception thrown when setting schedule... "
                            + result);

                    Toast.makeText(getActivity(), getString(R.string.schedule_edit_error),
                            Toast.LENGTH_SHORT).show();

                }else{

                    try {

                        int awaySize = away.size();
                        int asleepSize = asleep.size();

                        away = ((ScheduleMainFragment)getParentFragment()).getCurrentTemplate().
                                generateEventList("Away");

                        if(away.size()-awaySize<0){

                            mAdapter.notifyItemRangeRemoved(away.size()+2, awaySize - away.size());
                        }else if(away.size()-awaySize>0){

                            mAdapter.notifyItemRangeInserted(awaySize+2, away.size()- awaySize);
                        }

                        // Rebuilding from the server's template confirms the local removal and
                        // brings in any other differences.
                        mAdapter.notifyItemRangeChanged(2, away.size());

                        asleep = ((ScheduleMainFragment)getParentFragment()).getCurrentTemplate().
                                generateEventList("Sleep");

                        if(asleep.size()-asleepSize<0){

                            mAdapter.notifyItemRangeRemoved(away.size()+asleep.size()+3,
                                    asleepSize - asleep.size());

                        }else if(asleep.size()-asleepSize>0){

                            mAdapter.notifyItemRangeInserted(away.size()+asleepSize+3,
                                    asleep.size()- asleepSize);
                        }

                        mAdapter.notifyItemRangeChanged(away.size()+3, asleep.size());

                    }catch(Exception e){

                        Log.d(TAG, "EXCEPTION: Unable to set away and sleep lists from current template... "
                                + e.toString());
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
    }

    /**
     * Asks for a name for a new schedule template and switches the schedule screen to it. The
     * keyboard Done action and the OK button run the same steps: mark the ScheduleMainFragment
     * tagged Schedule Fragment as not simple and as added from the simple page, start the add
     * request through its first child fragment, then remove the page, make the unsent template
     * current and add the page back.
     */
    public static class ScheduleDialogFragment extends DialogFragment {

        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {

            final View v = getActivity().getLayoutInflater().inflate(R.layout.single_text_dialog, null);

            ((EditText) v.findViewById(R.id.input)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            ((EditText) v.findViewById(R.id.input)).setHint(getString(R.string.schedule_name));

            ((EditText) v.findViewById(R.id.input)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/Lato-Regular.ttf"));

            ((EditText) v.findViewById(R.id.input)).setOnEditorActionListener(new TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Only the Done action is handled; returning false for others lets the default
                    // handling run.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        ScheduleTemplate tmp = new ScheduleTemplate();
                        tmp.setDefault(false);
                        // The template is not the default and belongs to the account's current
                        // site; it gets no schedule id here.
                        tmp.setSiteId(Account.getInstance().getCurrentSite().getId());
                        tmp.setName(((EditText) v.findViewById(R.id.input)).getText().toString());

                        ((ScheduleMainFragment)getActivity().getSupportFragmentManager()
                                .findFragmentByTag("Schedule Fragment")).setSimpleScheduling(false);
                        ((ScheduleMainFragment)getActivity().getSupportFragmentManager()
                                .findFragmentByTag("Schedule Fragment")).setAddFromSimplePage(true);
                        ((ScheduleTemplateFragment)getActivity().getSupportFragmentManager()
                                .findFragmentByTag("Schedule Fragment")
                                .getChildFragmentManager().getFragments().get(0)).networkTask_addSchedule(tmp);

                        ((ScheduleMainFragment)getActivity().getSupportFragmentManager()
                                .findFragmentByTag("Schedule Fragment")).removePage();
                        ((ScheduleMainFragment)getActivity().getSupportFragmentManager()
                                .findFragmentByTag("Schedule Fragment")).setCurrentTemplate(tmp);
                        ((ScheduleMainFragment)getActivity().getSupportFragmentManager()
                                .findFragmentByTag("Schedule Fragment")).addPage();

                        return true;
                    }
                    return false;
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The negative button does nothing beyond closing the dialog.
            return builder.setView(v).setTitle(getString(R.string.new_schedule))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Same steps as the Done action above, so the two paths must be kept
                            // in step when either changes.
                            ScheduleTemplate tmp = new ScheduleTemplate();
                            tmp.setDefault(false);
                            tmp.setSiteId(Account.getInstance().getCurrentSite().getId());
                            tmp.setName(((EditText) v.findViewById(R.id.input)).getText().toString());

                            ((ScheduleMainFragment)getActivity().getSupportFragmentManager()
                                    .findFragmentByTag("Schedule Fragment")).setSimpleScheduling(false);
                            ((ScheduleMainFragment)getActivity().getSupportFragmentManager()
                                    .findFragmentByTag("Schedule Fragment")).setAddFromSimplePage(true);
                            ((ScheduleTemplateFragment)getActivity().getSupportFragmentManager()
                                    .findFragmentByTag("Schedule Fragment")
                                    .getChildFragmentManager().getFragments().get(0)).networkTask_addSchedule(tmp);

                            ((ScheduleMainFragment)getActivity().getSupportFragmentManager()
                                    .findFragmentByTag("Schedule Fragment")).removePage();
                            ((ScheduleMainFragment)getActivity().getSupportFragmentManager()
                                    .findFragmentByTag("Schedule Fragment")).setCurrentTemplate(tmp);
                            ((ScheduleMainFragment)getActivity().getSupportFragmentManager()
                                    .findFragmentByTag("Schedule Fragment")).addPage();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).create();
        }
    }

    /**
     * Edits an event's start time. setEvent must be called before show; the dialog and onTimeSet
     * both read event, and position names the adapter row to rebind.
     */
    public static class StartTimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        private ScheduleEvent event;
        private int position;

        public ScheduleEvent getEvent(){

            return event;
        }

        public void setEvent(ScheduleEvent event, int position){

            this.event = event;
            this.position = position;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recreated by the system, the picker no longer has its event to edit: it closes.
            if (event == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        /**
         * Left true, so onTimeSet keeps the minute as given; CustomTimePickerDialog already limits
         * minutes to 0, 15, 30 or 45.
         */
        private boolean intervalSet = true;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the current time as the default values for the picker
            int hour;
            int minute;

            if(event==null) {

                Calendar c = Calendar.getInstance();
                hour = c.get(Calendar.HOUR_OF_DAY);
                minute = c.get(Calendar.MINUTE);

            }else{

                // The hour is read from before the colon of the formatted start; in 12-hour text
                // 12 counts as 0, and 12 is added when the text contains "P". For "5:30 PM" this
                // gives 17 and 30, for "12:30AM" 0 and 30.
                hour = Integer.parseInt(event.getFormattedStart()
                        .substring(0, event.getFormattedStart().indexOf(":")));

                if(event.getFormattedStart().contains("M")) hour %= 12;
                if(event.getFormattedStart().contains("P")){

                    hour+=12;
                }

                minute = Integer.parseInt(event.getFormattedStart()
                        .substring(event.getFormattedStart().indexOf(":") + 1,
                                event.getFormattedStart().indexOf(":") + 3));
            }

            // The themed wrapper styles the dialog, and the picker follows the device's 12- or
            // 24-hour setting.
            return new CustomTimePickerDialog(new ContextThemeWrapper(getActivity(), R.style.AppTheme),
                    this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * Formats the picked time as HH:mm with a leading zero on hours below 10; minutes 15, 30
         * and 45 already have two digits and 0 becomes 00. Example: hour 9 and minute 30 give
         * 09:30.
         */
        public void onTimeSet(TimePicker timePicker, int h, int m) {
            int min = m;

            if(!intervalSet){

                min = Math.round((float) m / 15) * 15;
            }

            String minute;
            String hour;

            if(min == 0){

                minute = "00";
            }else{

                minute = Integer.toString(min);
            }

            if(h<10){

                hour = "0" + Integer.toString(h);
            }else{

                hour = Integer.toString(h);
            }

            event.setStart(hour + ":" + minute);
            // Setting a time clears brandNew so the row shows its save button; the row is rebound
            // through the ScheduleFragment at index 1 among the parent's child fragments, and
            // another order there makes the cast fail.
            event.setBrandNew(false);

            ((ScheduleFragment) getParentFragment().getChildFragmentManager().getFragments().get(1))
                    .mAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Edits an event's end time; works like StartTimePickerFragment, except that onTimeSet always
     * rounds the minute to a 15-minute step and logs any failure instead of throwing.
     */
    public static class EndTimePickerFragment extends DialogFragment implements
            TimePickerDialog.OnTimeSetListener {

        private ScheduleEvent event;
        private int position;
        private boolean intervalSet = true;

        public ScheduleEvent getEvent(){

            return event;
        }

        public void setEvent(ScheduleEvent event, int position){

            this.event = event;
            this.position = position;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recreated by the system, the picker no longer has its event to edit: it closes.
            if (event == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the current time as the default values for the picker
            int hour;
            int minute;

            if(event==null) {

                Calendar c = Calendar.getInstance();
                hour = c.get(Calendar.HOUR_OF_DAY);
                minute = c.get(Calendar.MINUTE);
            }else{

                // Parsed the same way as the start time: hour before the colon (12 counting as 0
                // in 12-hour text), plus 12 when the text contains "P", and the two digits after
                // the colon.
                hour = Integer.parseInt(event.getFormattedEnd()
                        .substring(0, event.getFormattedEnd().indexOf(":")));

                if(event.getFormattedEnd().contains("M")) hour %= 12;
                if(event.getFormattedEnd().contains("P")){
                    hour+=12;
                }

                minute = Integer.parseInt(event.getFormattedEnd()
                        .substring(event.getFormattedEnd().indexOf(":") + 1,
                                event.getFormattedEnd().indexOf(":") + 3));
            }

            // Built the same way as the start picker, from the parsed end time.
            CustomTimePickerDialog ctpd = new CustomTimePickerDialog(new
                    ContextThemeWrapper(getActivity(), R.style.AppTheme), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));

            return ctpd;


        }

        public void onTimeSet(TimePicker timePicker, int h, int m) {

            try {

                // Rounds to the nearest quarter hour: 30 stays 30, and 7 gives round(0.47) = 0, so
                // 00. Minutes from CustomTimePickerDialog are already multiples of 15 and pass
                // unchanged.
                int min = Math.round((float) m / 15) * 15;

                String minute;
                String hour;

                if (min == 0) {

                    minute = "00";
                } else {

                    minute = Integer.toString(min);
                }

                if (h < 10) {
                    hour = "0" + Integer.toString(h);
                } else {
                    hour = Integer.toString(h);
                }

                // The end is stored in the same HH:mm form as the start, for example 07:00.
                event.setEnd(hour + ":" + minute);
                event.setBrandNew(false);

                ((ScheduleFragment) getParentFragment().getChildFragmentManager()
                        .getFragments().get(1)).mAdapter.notifyItemChanged(position);

            }catch(Exception e){

                // Failures, such as the fragment lookup, are only logged; nothing is shown to the
                // user.
                Log.d(TAG, "EXCEPTION: An error occurred while trying to set the time... "
                        + e.toString());
            }
        }
    }

    /**
     * Lets the user pick one of ten day choices with a NumberPicker whose values 0 to 9 map to day
     * codes through eventFormat and to labels through format. Each scroll writes the code into the
     * event and rebinds the row; Done only clears brandNew and rebinds again.
     */
    public static class DayPicker extends DialogFragment implements NumberPicker.OnValueChangeListener,
            NumberPicker.Formatter {

        final String TAG = "DayPicker";
        private ScheduleEvent event;
        private int position;

        public ScheduleEvent getEvent(){

            return event;
        }

        public void setEvent(ScheduleEvent event, int position){

            this.event = event;
            this.position = position;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recreated by the system, the picker no longer has its event to edit: it closes.
            if (event == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {

            View v = View.inflate(getActivity(), R.layout.day_picker, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(v)
                    .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // The day itself was already written by onValueChange; Done only
                            // clears brandNew and refreshes the row.
                            event.setBrandNew(false);
                            (((ScheduleFragment) getParentFragment().getChildFragmentManager().getFragments().get(1))).
                                    mAdapter.notifyItemChanged(position);
                        }
                    });

            NumberPicker numPick = (NumberPicker) v.findViewById(R.id.day_pick);

            // Values 0 to 9 match setDayPickerDayByString, eventFormat and format; with wrapping
            // off, scrolling stops at the first and last choice.
            numPick.setMinValue(0);
            numPick.setMaxValue(9);
            numPick.setFormatter(this);
            numPick.setOnValueChangedListener(this);
            numPick.setWrapSelectorWheel(false);
            numPick.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                }
            });

            // Starts on the event's current day; an unknown code starts at 0, Weekday.
            numPick.setValue(setDayPickerDayByString(event.getDay()));

            // Step the picker once via reflection so the formatted initial value is rendered
            try {
                // changeValueByOne is a private NumberPicker method looked up by name; if it
                // cannot be found or called, the exception is logged and the picker keeps its
                // plain initial value.
                Method method = numPick.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
                method.setAccessible(true);
                method.invoke(numPick, true);
            } catch (Exception e) {

                Log.d(TAG, "EXCEPTION: NumberPicker initial value not corrected... " + e.toString());
            }

            return builder.create();

        }

        /**
         * Inverse of eventFormat for the ten known codes, for example Sat gives 8; any other code
         * gives 0.
         */
        public int setDayPickerDayByString(String day){

            int output;

            if(day.equals("Weekday")){

                output = 0;
            }else if(day.equals("Weekend")){
                output = 1;
            }else if(day.equals("All")){

                output = 2;
            }else if(day.equals("Mon")){

                output = 3;
            }else if(day.equals("Tue")){

                output = 4;
            }else if(day.equals("Wed")){

                output = 5;
            }else if(day.equals("Thu")){

                output = 6;
            }else if(day.equals("Fri")){

                output = 7;
            }else if(day.equals("Sat")){

                output = 8;
            }else if(day.equals("Sun")){

                output = 9;
            }else{

                output = 0;
            }

            return output;
        }

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Writes the newly selected code into the event at once, so the change stays on the
            // event even if the dialog closes without Done.
            if(event!=null){
                event.setDay(eventFormat(newVal));
                event.setBrandNew(false);
            }
            (((ScheduleFragment) getParentFragment().getChildFragmentManager().getFragments().get(1))).
                    mAdapter.notifyItemChanged(position);
        }

        /**
         * Label for each picker value: the grouped choices 0 to 2 use night wording when the
         * event's profile is set and is not Away, and day wording otherwise. Values outside 0 to 9
         * give null.
         */
        @Override
        public String format(int value) {

            String day;

            switch(value) {

                case 0:
                    if(event.getProfile()!=null && !event.getProfile().equals("Away")) {
                        day = getString(R.string.Weeknights);
                    }else{
                        day = getString(R.string.Weekdays);
                    }
                    break;
                case 1:
                    if(event.getProfile()!=null && !event.getProfile().equals("Away")) {
                        day = getString(R.string.Weekend_Nights);
                    }else{
                        day = getString(R.string.Weekends);
                    }
                    break;
                case 2:
                    if(event.getProfile()!=null && !event.getProfile().equals("Away")) {
                        day = getString(R.string.Every_Night);
                    }else{
                        day = getString(R.string.Every_Day);
                    }
                    break;
                case 3:
                    day = getString(R.string.Monday);
                    break;
                case 4:
                    day = getString(R.string.Tuesday);
                    break;
                case 5:
                    day = getString(R.string.Wednesday);
                    break;
                case 6:
                    day = getString(R.string.Thursday);
                    break;
                case 7:
                    day = getString(R.string.Friday);
                    break;
                case 8:
                    day = getString(R.string.Saturday);
                    break;
                case 9:
                    day = getString(R.string.Sunday);
                    break;
                default:
                    day = null;
                    break;
            }

            return day;
        }

        /**
         * Maps picker values to the day codes stored on the event: 0 Weekday, 1 Weekend, 2 All, 3
         * to 9 Mon through Sun; any other value gives null.
         */
        public String eventFormat(int value) {

            String day;

            switch(value) {

                case 0:
                    day = "Weekday";
                    break;
                case 1:
                    day = "Weekend";
                    break;
                case 2:
                    day = "All";
                    break;
                case 3:
                    day = "Mon";
                    break;
                case 4:
                    day = "Tue";
                    break;
                case 5:
                    day = "Wed";
                    break;
                case 6:
                    day = "Thu";
                    break;
                case 7:
                    day = "Fri";
                    break;
                case 8:
                    day = "Sat";
                    break;
                case 9:
                    day = "Sun";
                    break;
                default:
                    day = null;
                    break;
            }

            return day;
        }
    }

    /**
     * Time picker dialog whose minute spinner holds an index of 15-minute steps instead of a
     * minute. The constructor turns the minute into that index, onAttachedToWindow relabels the
     * spinner 00, 15, 30 and 45, and onClick multiplies the index back before calling the
     * listener. Example: 37 minutes becomes index 2, shown as 30 and reported as 30.
     */
    public static class CustomTimePickerDialog extends TimePickerDialogFixedNougatSpinner {

        private static final int TIME_PICKER_INTERVAL = 15;
        /**
         * Set in onAttachedToWindow by a reflective id lookup; while it is null, onClick reports
         * nothing.
         */
        private TimePicker timePicker;

        /**
         * Kept here because onClick is overridden and calls the listener itself.
         */
        private final OnTimeSetListener callback;

        public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay,
                                      int minute, boolean is24HourView) {
            // Passes minute / 15, so minutes 0 to 14 select 00, 15 to 29 select 15, and so on.
            super(context, callBack, hourOfDay, minute / TIME_PICKER_INTERVAL, is24HourView);
            this.callback = callBack;
        }

        /**
         * Replaces the superclass button handling: the listener gets the hour and the index times
         * 15, so index 3 gives 45.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (callback != null && timePicker != null) {

                // Clearing focus commits a value typed into a spinner before it is read.
                timePicker.clearFocus();

                // The minute spinner holds an interval index, so scale it back to minutes
                callback.onTimeSet(timePicker, timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);
            }
        }

        /**
         * Overridden with an empty body, so the superclass onStop does not run when the dialog
         * stops.
         */
        @Override
        protected void onStop() {
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();

            // Restrict the internal minute spinner to 15-minute steps
            try {
                // Looks up the platform's internal ids for the time picker and its minute spinner
                // by reflection; on failure the stack trace is printed, the spinner keeps its full
                // 0 to 59 range, and timePicker may stay null.
                Class<?> classForid = Class.forName("com.android.internal.R$id");
                Field timePickerField = classForid.getField("timePicker");
                this.timePicker = (TimePicker) findViewById(timePickerField.getInt(null));
                Field field = classForid.getField("minute");

                NumberPicker mMinuteSpinner = (NumberPicker) timePicker.findViewById(field.getInt(null));
                mMinuteSpinner.setMinValue(0);
                // Index 3 is the last step: 60 / 15 - 1.
                mMinuteSpinner.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
                List<String> displayedValues = new ArrayList<>();
                // One label per index: 00, 15, 30 and 45.
                for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                    displayedValues.add(String.format("%02d", i));
                }

                mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }
}
