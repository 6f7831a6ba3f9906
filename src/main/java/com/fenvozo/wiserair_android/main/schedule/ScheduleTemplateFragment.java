/*
 * Shows a site's schedules as one scrolling list: a Schedules heading, each schedule followed by
 * its devices, then an Unassigned heading and a Controlled by EcoIQ heading, each with its
 * devices. Network tasks fetch, save, add and delete schedules on AsyncTask's thread pool. On the
 * UI thread they replace the shared templates list, rebuild the flat scheduleItems list from it
 * and the current site's devices, and notify the adapter. Up and down arrows move a device id
 * between neighbouring schedules in templates, move its row in scheduleItems to match, then save
 * the whole templates list. Schedule choice, the simple-scheduling flag and page changes go to the
 * parent ScheduleMainFragment, so this fragment only works as that fragment's child.
 */
package com.fenvozo.wiserair_android.main.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.ScheduleTemplate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every network callback and click handler casts getParentFragment() to ScheduleMainFragment.
 */
public class ScheduleTemplateFragment extends MainActivity.WiserFragment {

    /**
     * Schedules of the current site, in the order the server returned them. Order matters: the up
     * and down arrows move a device between templates at adjacent indexes, and the first and last
     * entries decide which arrows a device row shows.
     */
    public ArrayList<ScheduleTemplate> templates = new ArrayList<ScheduleTemplate>();

    /**
     * Flat row list the adapter draws, rebuilt wholesale by generateScheduleItems. A row whose
     * template is null is a device; a row with a template is a schedule or a heading.
     */
    public ArrayList<ScheduleItem> scheduleItems = new ArrayList<ScheduleItem>();

    public RecyclerView list;
    public RecyclerView.LayoutManager mLayoutManager;
    public ScheduleTemplateAdapter mAdapter;

    /**
     * Loaded from assets in onCreateView and read when binding rows: bold for headings, regular
     * for schedules and devices.
     */
    public Typeface latoReg, latoBold;

    /**
     * Spinning load indicator, started when there are no rows yet and stopped at the end of the
     * fetch's onPostExecute.
     */
    public ImageView templateLoad;
    private String TAG = "ScheduleTemplateFragment";


    /**
     * Fragment listing the site schedules and their devices
     */
    public ScheduleTemplateFragment(){
        // Putting section_number in the arguments bundle keeps it across fragment re-creation,
        // since arguments are restored with the fragment.
        Bundle bun = new Bundle();
        bun.putInt("section_number", 2);
        setArguments(bun);
    }

    /**
     * Builds the schedule list, unless the parent already shows more than one page
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView;

        // When the parent's adapter already holds more than one page, no view is built and null is
        // returned, so none of the view fields below are set up in that case.
        if(((ScheduleMainFragment) getParentFragment()).getAdapter().getCount() > 1){
            rootView = null;
        } else {

            rootView = inflater.inflate(R.layout.templates, container, false);



            // Both typefaces are read by onBindViewHolder, so they are created before the adapter
            // is attached below.
            latoReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
            latoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");

            templateLoad = (ImageView) rootView.findViewById(R.id.templates_load);

            //If schedule items are empty display load image
            if (scheduleItems.size() == 0) {
                // The spinner starts only when there are no rows yet; if scheduleItems already
                // holds rows, they are shown without it.
                templateLoad.setVisibility(View.VISIBLE);
                Animation rot = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_rotate);
                templateLoad.startAnimation(rot);
            }

            list = (RecyclerView) rootView.findViewById(R.id.listView);
            // The adapter reads scheduleItems and templates from this fragment directly, so
            // rebuilding those lists and notifying mAdapter is all a refresh needs.
            mAdapter = new ScheduleTemplateAdapter(getActivity());

            list.setAdapter(mAdapter);

            mLayoutManager = new LinearLayoutManager(getActivity());
            list.setLayoutManager(mLayoutManager);

            rootView.findViewById(R.id.add_schedule_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog reaches back to this fragment through the parent's child fragment
                    // manager to start networkTask_addSchedule.
                    DialogFragment dialog = new ScheduleDialogFragment();
                    dialog.show(getFragmentManager(), "Add Schedule");
                }
            });

            // When the parent reports an add from the simple page, no fetch starts here and
            // templates keeps its current contents.
            if (!((ScheduleMainFragment) getParentFragment()).isAddFromSimplePage()) {
                networkTask_getScheduleTemplates();
            }
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     *
     *  Retrieve the available site schedules
     *
     */
    public void networkTask_getScheduleTemplates(){

        // The request and JSON parsing run on a worker thread; any exception is turned into its
        // text and returned, and a null result means success.
        NetworkTask task = new NetworkTask( getActivity() ){

            @Override
            protected String doInBackground( Object... params ) {
                try {

                    String JSONString;

                    // The current site is read from the Account singleton when the task runs, so
                    // the fetch follows whichever site is selected at that moment.
                    JSONString = Comms.getObjInstance().getSiteSchedules(Account.getInstance().getCurrentSite().getId()).getResponse();

                    Gson gson = new Gson();

                    // templates is replaced with a new list before parsing, so if parsing fails
                    // part way through it holds only the entries read so far.
                    templates = new ArrayList<ScheduleTemplate>();

                    JSONArray array = new JSONArray(JSONString);

                    for( int i = 0 ; i < array.length() ; i++ ){
                        ScheduleTemplate st;
                        // Each array element is turned back into JSON text and mapped by Gson onto
                        // a ScheduleTemplate.
                        st = gson.fromJson(array.get(i).toString(), ScheduleTemplate.class);
                        templates.add(st);
                    }

                    return null;

                }catch(Exception e){
                    return e.toString();
                }
            }

            protected void onProgressUpdate( String ... values ) {

            }

            // Runs on the UI thread after doInBackground returns, so it can touch the parent
            // fragment, the adapter and the views.
            protected void onPostExecute( String s ) {

                if( s == null ){
                // If templates are successfully loaded switch to simple scheduling with a new page if there is only one template
                    if (templates.size() == 1) {
                        ((ScheduleMainFragment) getParentFragment()).setSimpleScheduling(true);
                        ((ScheduleMainFragment) getParentFragment()).setCurrentTemplate(templates.get(0));
                        ((ScheduleMainFragment) getParentFragment()).addPage();
                    } else {
                        ((ScheduleMainFragment) getParentFragment()).setSimpleScheduling(false);
                    }

                    try {

                        // The old count has to be read before generateScheduleItems replaces the
                        // list.
                        int itemSize = scheduleItems.size();

                        generateScheduleItems();

                        // Tells the adapter how the row count changed. Example: growing from 5 to
                        // 8 rows reports 3 inserted from index 5.
                        if (itemSize < scheduleItems.size())
                            mAdapter.notifyItemRangeInserted(itemSize, scheduleItems.size() - itemSize);
                        else if (scheduleItems.size() < itemSize)
                            mAdapter.notifyItemRangeRemoved(scheduleItems.size(), itemSize - scheduleItems.size());

                        // Rows that keep their positions may now show different items, so every
                        // row is marked changed; the rebind also gives the arrow listeners their
                        // current positions.
                        mAdapter.notifyItemRangeChanged(0, scheduleItems.size());

                    }catch (Exception e){
                        // A failure here is only logged, leaving whatever rows the rebuild had
                        // produced.
                        Log.d(TAG, "EXCEPTION: Unable to generate Schedule Items.." + e.toString());
                    }

                }else{
                    // s holds the text of the exception caught in doInBackground.
                    Log.d(TAG, "EXCEPTION: Exception thrown while loading schedule templates for site... " + s);
                    try{
                        // The toast is wrapped because getString and getActivity need the fragment
                        // to be attached, and the task can finish after it is detached.
                        Toast.makeText(getActivity(), getString(R.string.schedule_template_error), Toast.LENGTH_SHORT).show();
                    }catch (Exception e){
                        Log.d(TAG, "EXCEPTION: Unable to show toast message for schedule page... " + e.toString());
                    }

                }

                // Stops the spinner after both success and failure; templateLoad is null when
                // onCreateView built no view.
                if (templateLoad != null && templateLoad.getAnimation() != null) {
                    templateLoad.getAnimation().cancel();
                    templateLoad.getAnimation().reset();
                    templateLoad.clearAnimation();
                    templateLoad.setVisibility(View.INVISIBLE);
                }

            }

        };

        // Running on the shared thread pool keeps this task from queuing behind other AsyncTasks
        // on the default serial executor.
        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, getActivity() );

    }

    /**
     *
     *  Save the site schedules and reload them from the response
     *
     */
    public void networkTask_setScheduleTemplates(){

        // Sends the full templates list, which the up and down arrows have already edited locally,
        // and on success replaces templates with the server's reply.
        NetworkTask task = new NetworkTask( getActivity() ){

            // Copy of the schedules taken on the UI thread when the task is created.
            final ArrayList<ScheduleTemplate> toSave = new Gson().fromJson(new Gson().toJson(templates), new TypeToken<ArrayList<ScheduleTemplate>>(){}.getType());
            // Filled on the worker thread and read only in onPostExecute, after doInBackground has
            // finished.
            ArrayList<ScheduleTemplate> loaded;

            @Override
            protected String doInBackground( Object... params ) {
                try {

                    String JSONString;

                    // Saves the snapshot, not templates, so arrow presses made while the request
                    // is in flight are not part of this request.
                    JSONString = Comms.getObjInstance().setSiteSchedules(toSave).getResponse();

                    Gson gson = new Gson();

                    loaded = new ArrayList<ScheduleTemplate>();

                    JSONArray array = new JSONArray(JSONString);

                    for( int i = 0 ; i < array.length() ; i++ ){
                        ScheduleTemplate st;
                        st = gson.fromJson(array.get(i).toString(), ScheduleTemplate.class);
                        // Any element that Gson maps to null ends the task as a failure, and
                        // templates then keeps the local edits.
                        if(st == null) {
                            return "Null value returned for schedule template " + i;
                        }
                        loaded.add(st);
                    }

                    return null;

                }catch(Exception e){
                    return e.toString();
                }

            }

            protected void onProgressUpdate( String ... values ) {

            }

            protected void onPostExecute( String s ) {

                if( s == null ){

                    // The server's copy replaces the local list only here. On failure, templates
                    // keeps the edits already made by the arrow listeners, and the rows are not
                    // rebuilt.
                    templates = loaded;

                    // Same count comparison as after a fetch: extra rows are reported as inserted
                    // at the end, and missing rows as removed from the end.
                    int itemSize = scheduleItems.size();

                    generateScheduleItems();

                    if( itemSize < scheduleItems.size() )
                        mAdapter.notifyItemRangeInserted(itemSize, scheduleItems.size() - itemSize);
                    else if (scheduleItems.size() < itemSize)
                        mAdapter.notifyItemRangeRemoved(scheduleItems.size(), itemSize - scheduleItems.size());


                    // Rebinding every row refreshes the names and the positions captured by the
                    // arrow listeners.
                    mAdapter.notifyItemRangeChanged(0, scheduleItems.size());


                }else{
                    Log.d(TAG, "EXCEPTION: Exception thrown while setting schedule templates for site... " + s);
                    try{
                        // The toast fails when the fragment is no longer attached, and that
                        // failure is ignored.
                        Toast.makeText(getActivity(), getString(R.string.set_device_schedule_template_error), Toast.LENGTH_SHORT).show();
                    }catch (Exception e){
                        //DO NOTHING
                    }
                }
            }

        };

        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, getActivity() );

    }

    /**
     *
     *  Add a new schedule to the current site
     *
     */
    public void networkTask_addSchedule(final ScheduleTemplate template){

        // Creates one new schedule for the current site. The dialog calls this and then sets a
        // local current template and adds a page; onPostExecute runs on the UI thread only after
        // that handler has returned.
        NetworkTask task = new NetworkTask( getActivity() ){
            ScheduleTemplate st;

            // Runs on the UI thread before the request and records an Add event in the Schedule
            // category on the app tracker.
            @Override
            protected void onPreExecute() {
                //The Analytics Tracker
                Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);

                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Schedule").setAction("Add")
                        .setLabel("Wiser Air").build());
            }

            @Override
            protected String doInBackground( Object... params ) {
                try {

                    String JSONString;

                    // The reply is parsed as one schedule object. It becomes the parent's current
                    // template in onPostExecute, on the UI thread.
                    JSONString = Comms.getObjInstance().addSiteSchedule(template, Account.getInstance().getCurrentSite().getId()).getResponse();

                    Gson gson = new Gson();

                    st = gson.fromJson(JSONString, ScheduleTemplate.class);

                    return null;

                }catch(Exception e){
                    return e.toString();
                }

            }

            protected void onProgressUpdate( String ... values ) {

            }

            protected void onPostExecute( String s ) {

                // On success the parent's current template is replaced by the server's copy and
                // the add-from-simple-page flag is cleared. The new schedule is not added to
                // templates, and the rows are not rebuilt here.
                if( s == null ){
                    ((ScheduleMainFragment)getParentFragment()).setCurrentTemplate(st);
                    ((ScheduleMainFragment)getParentFragment()).setAddFromSimplePage(false);
                }else{
                    ((ScheduleMainFragment)getParentFragment()).removePage();
                    // On failure, removePage on the parent undoes the addPage the dialog made
                    // right after starting this task.
                    Log.d(TAG, "EXCEPTION: Exception thrown while loading schedule templates for site... " + s);
                    try{
                        Toast.makeText(getActivity(), getString(R.string.schedule_add_error), Toast.LENGTH_SHORT).show();
                    }catch (Exception e){
                        //DO NOTHING
                    }
                }

            }

        };

        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, getActivity() );

    }

    /**
     * Deletes one schedule on the server. remove() has already taken it out of templates and its
     * rows out of scheduleItems before this task starts, so the callbacks below see the reduced
     * templates list.
     */
    public void networkTask_deleteScheduleTemplate(final ScheduleTemplate template){

        NetworkTask task = new NetworkTask( getActivity() ){

            @Override
            protected void onPreExecute() {
                //The Analytics Tracker
                Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);

                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Schedule").setAction("Delete")
                        .setLabel("Wiser Air").build());
            }


            @Override
            protected String doInBackground( Object... params ) {
                try {

                    String JSONString;

                    // A null or empty reply, or one containing OK, counts as success; any other
                    // reply is parsed as a JSON object.
                    JSONString = Comms.getObjInstance().deleteSiteSchedule(template).getResponse();

                    if ((JSONString != null) && !JSONString.equals("") && !JSONString.contains("OK")){
                        JSONObject jsonObject = new JSONObject(JSONString);
                        // A JSON object without a message, or with a null one, still counts as
                        // success. Example: a reply with message "Not found" returns that text as
                        // the error. A reply that is not JSON throws, and the exception text
                        // becomes the error.
                        if (!jsonObject.isNull("message")) {
                            return jsonObject.getString("message");
                        }
                    }

                    return null;

                }catch(Exception e){
                    return e.toString();
                }

            }

            protected void onProgressUpdate( String ... values ) {

            }

            protected void onPostExecute( String s ) {

                if( s == null ){

                    // If only one template is left switch to simple scheduling with a new page
                    if (templates.size() == 1) {
                        ((ScheduleMainFragment) getParentFragment()).setSimpleScheduling(true);
                        ((ScheduleMainFragment) getParentFragment()).setCurrentTemplate(templates.get(0));
                        ((ScheduleMainFragment) getParentFragment()).addPage();
                    } else {
                        ((ScheduleMainFragment) getParentFragment()).setSimpleScheduling(false);
                    }

                    // After a delete the whole list changes shape, so the adapter is told that
                    // everything changed rather than a single range.
                    generateScheduleItems();
                    mAdapter.notifyDataSetChanged();

                }else{

                    Log.d(TAG, "EXCEPTION: Exception thrown while deleting schedule templates for site... " + s);
                    try{
                        Toast.makeText(getActivity(), getString(R.string.delete_template_error), Toast.LENGTH_SHORT).show();
                    }catch (Exception e){
                        //DO NOTHING
                    }

                    // The local lists were already cut before the request, so a failed delete
                    // fetches the schedules again to put the deleted schedule back on screen.
                    networkTask_getScheduleTemplates();

                }

            }

        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());

    }

    /*
    * Function to organise Schedule Templates and LogicalDevices into a single list for scheduling page
    * */
    public void generateScheduleItems() {

        // Starts from an empty list, so no rows carry over between rebuilds. Each schedule row is
        // followed directly by its device rows, and each heading carries an empty ScheduleTemplate
        // so it is not taken for a device; the arrow listeners and remove() rely on this layout.
        scheduleItems = new ArrayList<ScheduleItem>();

        //Add the "Schedules" label as the first item
        scheduleItems.add(new ScheduleItem(getString(R.string.schedules), new ScheduleTemplate()));

        //Create list of non-scheduled LogicalDevice ids
        ArrayList<String> unassignedLogicalDevices = new ArrayList<>();

        //Create list of EcoIQ controlled LogicalDevices
        ArrayList<String> controlledByEcoIQLogicalDevices = new ArrayList<>();

        // Any exception, such as a missing current site, stops the build; the rows added so far
        // stay in scheduleItems.
        try {

            //First populate the unassigned list with all available devices
            for (int i = 0; i < Account.getInstance().getCurrentSite().getLogicalDevices().size(); i++) {
                // Starts with every device id of the site; ids found in a schedule are taken out
                // below, leaving the unassigned ones.
                unassignedLogicalDevices.add(Account.getInstance().getCurrentSite().getLogicalDevices().get(i).getId());
            }

            //Then add a schedule item for each schedule available in the templates list, followed by its devices
            for (int i = 0; i < templates.size(); i++) {

                // The schedule row holds its template, which marks it as a schedule row for
                // getItemViewType and remove().
                ScheduleItem title = new ScheduleItem(templates.get(i).getName(), templates.get(i));
                scheduleItems.add(title);

                //If the LogicalDevice is scheduled remove it from the unassignedLogicalDevices list, EcoIQ controlled devices are listed later
                for (int j = 0; j < templates.get(i).getLogicalDeviceIds().size(); j++){

                    LogicalDevice tmpLogicalDevice = Account.getInstance().getCurrentSite().getLogicalDeviceById(templates.get(i).getLogicalDeviceIds().get(j));

                    // A device is listed under its schedule unless its EcoIQ state value is
                    // exactly ENABLED; any missing link in that chain counts as not enabled. Ids
                    // with no matching site device are skipped.
                    if((tmpLogicalDevice == null) || (tmpLogicalDevice.getHmi() == null) || (tmpLogicalDevice.getHmi().getEcoIQState() == null) || (tmpLogicalDevice.getHmi().getEcoIQState().getValue() == null) || ! tmpLogicalDevice.getHmi().getEcoIQState().getValue().equals("ENABLED")) {
                        if (tmpLogicalDevice != null) {
                            ScheduleItem tmp = new ScheduleItem(tmpLogicalDevice.getName(), null);
                            scheduleItems.add(tmp);
                        }
                    } else {
                        // EcoIQ-enabled devices are held back and listed under the last heading,
                        // even when a schedule names them.
                        controlledByEcoIQLogicalDevices.add(templates.get(i).getLogicalDeviceIds().get(j));
                    }
                    // This runs for every id, whether listed or not, so a scheduled id never also
                    // shows as unassigned. remove takes out one matching entry and does nothing if
                    // the id is absent.
                    unassignedLogicalDevices.remove(templates.get(i).getLogicalDeviceIds().get(j));
                }
            }

            //Add the Unassigned label
            scheduleItems.add(new ScheduleItem(getString(R.string.unassigned), new ScheduleTemplate()));

            //Add the remaining unscheduled LogicalDevices
            for(int i = 0; i < unassignedLogicalDevices.size(); i++){
                LogicalDevice tmpLogicalDevice = Account.getInstance().getCurrentSite().getLogicalDeviceById(unassignedLogicalDevices.get(i));

                // Unassigned devices get the same EcoIQ test: enabled ones go to the EcoIQ group
                // instead of being listed here.
                if((tmpLogicalDevice == null) || (tmpLogicalDevice.getHmi() == null) || (tmpLogicalDevice.getHmi().getEcoIQState() == null) || (tmpLogicalDevice.getHmi().getEcoIQState().getValue() == null) || ! tmpLogicalDevice.getHmi().getEcoIQState().getValue().equals("ENABLED")) {
                    scheduleItems.add(new ScheduleItem(Account.getInstance().getCurrentSite().getLogicalDeviceById(unassignedLogicalDevices.get(i)).getName(), null));
                } else {
                    controlledByEcoIQLogicalDevices.add(unassignedLogicalDevices.get(i));
                }
            }

            //Add the "Controlled by EcoIQ" label
            scheduleItems.add(new ScheduleItem(getString(R.string.controlled_by_eco_iq), new ScheduleTemplate()));

            //Add the remaining EcoIQ controlled LogicalDevices
            for(int i = 0; i < controlledByEcoIQLogicalDevices.size(); i++){
                // Devices in this last group can come from schedules or from the unassigned list;
                // their rows show no arrows, because onBindViewHolder hides them for ENABLED
                // devices.
                scheduleItems.add(new ScheduleItem(Account.getInstance().getCurrentSite().getLogicalDeviceById(controlledByEcoIQLogicalDevices.get(i)).getName(), null));
            }

        }catch (Exception e) {
            Log.d(TAG, "EXCEPTION: Unable to generate schedule items in Schedule Templates Fragment... " + e.toString());
        }
    }

    /**
     * Asks for a new schedule name. Both the keyboard Done action and the OK button build the same
     * kind of ScheduleTemplate and hand it to the list fragment.
     */
    public static class ScheduleDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The root is null because the view is handed to the AlertDialog builder, which places
            // it.
            final View v = getActivity().getLayoutInflater().inflate(R.layout.single_text_dialog, null);
            ((EditText) v.findViewById(R.id.input)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            ((EditText) v.findViewById(R.id.input)).setHint(getString(R.string.schedule_name));
            ((EditText) v.findViewById(R.id.input)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf"));

            ((EditText) v.findViewById(R.id.input)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                    boolean handled = false;
                    // Only the Done action is handled; returning false for any other action leaves
                    // it to the keyboard's default handling.
                    if (i == EditorInfo.IME_ACTION_DONE) {
                        ScheduleTemplate tmp = new ScheduleTemplate();
                        tmp.setName(((EditText) textView).getText().toString());
                        tmp.setDefault(false);
                        // The typed text is used as it stands, including empty text; the schedule
                        // is never marked default and belongs to the current site.
                        tmp.setSiteId(Account.getInstance().getCurrentSite().getId());

                        ((ScheduleTemplateFragment) getParentFragment().getChildFragmentManager().getFragments().get(0)).networkTask_addSchedule(tmp);
                        ((ScheduleMainFragment) getParentFragment()).setCurrentTemplate(tmp);
                        ((ScheduleMainFragment) getParentFragment()).setSimpleScheduling(false);
                        ((ScheduleMainFragment) getParentFragment()).addPage();

                        // Returning true marks the Done action as consumed.
                        handled = true;
                    }
                    return handled;
                }
            });

            // The Cancel button only closes the dialog, and nothing is sent.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(v)
                    // Add action buttons
                    .setTitle(getString(R.string.new_schedule))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                                // The list fragment is taken as the parent's first child fragment,
                                // so this relies on it being at index 0. The local template
                                // becomes current at once and a page is added;
                                // networkTask_addSchedule later swaps in the server's copy or
                                // removes that page.
                                ScheduleTemplate tmp = new ScheduleTemplate();
                                tmp.setName(((EditText) v.findViewById(R.id.input)).getText().toString());
                                tmp.setDefault(false);
                                tmp.setSiteId(Account.getInstance().getCurrentSite().getId());

                            ((ScheduleTemplateFragment) getParentFragment().getChildFragmentManager().getFragments().get(0)).networkTask_addSchedule(tmp);
                            ((ScheduleMainFragment) getParentFragment()).setCurrentTemplate(tmp);
                            ((ScheduleMainFragment) getParentFragment()).setSimpleScheduling(false);
                            ((ScheduleMainFragment) getParentFragment()).addPage();

                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     *
     *  Adapter listing the section labels, the schedules and their devices
     *
     */
    public class ScheduleTemplateAdapter extends RecyclerView.Adapter<ScheduleTemplateAdapter.ViewHolder> {

        /**
         * Common base type, so one adapter can return three kinds of holder from
         * onCreateViewHolder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View itemView) {
                super(itemView);
            }

        }

        /**
         * Heading row: label text plus a separator line tinted with the site colour.
         */
        public class LabelViewHolder extends ViewHolder {
            public TextView mLabel;
            public View mLine;

            public LabelViewHolder(View v) {
                super(v);
                this.mLabel = (TextView) v.findViewById(R.id.listItemLeft);
                this.mLine = v.findViewById(R.id.item_separator);
            }
        }

        /**
         * Device row: the name plus up and down arrows that move the device to the previous or
         * next schedule.
         */
        public class DeviceViewHolder extends ViewHolder {
            public TextView mName;
            public ImageButton mUp, mDown;

            public DeviceViewHolder(View v) {
                super(v);
                this.mName = (TextView) v.findViewById(R.id.listItemLeft);
                this.mUp = (ImageButton) v.findViewById(R.id.up_arrow);
                this.mDown = (ImageButton) v.findViewById(R.id.down_arrow);
            }
        }

        /**
         * Schedule row: keeps its root view so the whole row takes taps and long presses.
         */
        public class TemplateViewHolder extends ViewHolder {
            public TextView mName;
            public View mRoot;

            public TemplateViewHolder(View v) {
                super(v);
                this.mRoot = v;
                this.mName = (TextView) v.findViewById(R.id.listItemLeft);
            }
        }

        private Context context;

        public ScheduleTemplateAdapter( Context _context ) {
            this.context = _context;
        }

        /**
         * viewType comes from getItemViewType: 0 for a heading, 1 for a schedule, and any other
         * value for a device.
         */
        @Override
        public ViewHolder onCreateViewHolder( final ViewGroup parent, int viewType ) {
            ViewHolder viewHolder = null;

            if(viewType == 0) {
                View v = LayoutInflater.from( getActivity() ).inflate(R.layout.settings_label, parent, false);
                viewHolder = new LabelViewHolder(v);
            }
            else if(viewType == 1) {
                View v = LayoutInflater.from( getActivity() ).inflate(R.layout.schedule_template_name, parent, false);
                viewHolder = new TemplateViewHolder(v);
            }
            else {
                View v = LayoutInflater.from( getActivity() ).inflate(R.layout.schedule_device_item, parent, false);
                viewHolder = new DeviceViewHolder(v);
            }

            return viewHolder;
        }

        /**
         * Each row is bound by its holder type. Click listeners capture the position they were
         * bound at, so rows must be rebound after any move.
         */
        @Override
        public void onBindViewHolder( final ViewHolder holder, final int position ) {

            if(holder instanceof LabelViewHolder) {
                try {
                    // A primary colour of 0 leaves the separator with its layout colour.
                    if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getPrimaryColor() != 0) {
                        ((LabelViewHolder) holder).mLine.setBackgroundColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                    }
                }catch(Exception e){
                    Log.d( TAG, "EXCEPTION: Exception thrown in item_separator color load... " + e.toString() );
                }

                TextView listItemLeft = ((LabelViewHolder) holder).mLabel;
                listItemLeft.setTypeface(latoBold);
                listItemLeft.setText(scheduleItems.get(position).name);
            }
            else if(holder instanceof  TemplateViewHolder){
                // A tap sets the row's template as current when it has one, then always adds a
                // parent page.
                TextView listItemLeft = ((TemplateViewHolder) holder).mName;
                listItemLeft.setTypeface(latoReg);
                listItemLeft.setText(scheduleItems.get(position).name);

                ((TemplateViewHolder) holder).mRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(scheduleItems.size() > 0 && scheduleItems.get(position) != null && scheduleItems.get(position).template != null) {
                            ((ScheduleMainFragment) getParentFragment()).setCurrentTemplate(scheduleItems.get(position).template);
                        }
                        ((ScheduleMainFragment) getParentFragment()).addPage();
                    }
                });

                ((TemplateViewHolder) holder).mRoot.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        // A long press asks for confirmation before deleting the schedule and its
                        // device rows.
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.delete_template_confirm)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // The row's position now; rows above it may have gone since it was bound.
                                        remove(holder.getAdapterPosition());

                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .show();

                        // Returning true consumes the long press, so no tap is delivered after it.
                        return true;
                    }
                });

            }
            else{
                ((DeviceViewHolder) holder).mName.setTypeface(latoReg);


                if( scheduleItems.size() > 0 && scheduleItems.get(position) != null && !TextUtils.isEmpty( scheduleItems.get(position).name ) ){
                    ((DeviceViewHolder) holder).mName.setText(scheduleItems.get(position).name);

                }


                // The arrow checks below apply in order: no arrows for an empty name or an EcoIQ
                // ENABLED device; only down for a device in the first schedule; only up for a
                // device in no schedule or in the last one; both otherwise. With a single
                // schedule, its devices meet the second test first and show only down.
                int lastScheduledDevice = 0;

                while(lastScheduledDevice < scheduleItems.size() && !scheduleItems.get(lastScheduledDevice).name.equals(getString(R.string.unassigned)))
                    lastScheduledDevice++;

                //Check if item has an empty name or has EcoIQ State enabled, don't show buttons
                if( (scheduleItems.size() > 0 && scheduleItems.get(position) != null && scheduleItems.get(position).name != null && scheduleItems.get(position).name.equals("")) ||
                        (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && !TextUtils.isEmpty(scheduleItems.get(position).name)  && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(position).name) != null && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(position).name).getHmi() != null && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(position).name).getHmi().getEcoIQState() != null && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(position).name).getHmi().getEcoIQState().getValue() != null && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(position).name).getHmi().getEcoIQState().getValue().equals("ENABLED"))) {
                    ((DeviceViewHolder) holder).mUp.setVisibility(View.INVISIBLE);
                    ((DeviceViewHolder) holder).mDown.setVisibility(View.INVISIBLE);
                    ((DeviceViewHolder) holder).mUp.setClickable(false);
                    ((DeviceViewHolder) holder).mDown.setClickable(false);
                }
                //A device assigned to the first schedule can only move down
                else if (templates.size() > 0 && Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && scheduleItems.size() > 0 && scheduleItems.get(position) != null && !TextUtils.isEmpty(scheduleItems.get(position).name) && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(position).name) != null && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(position).name).getId() != null && templates.get(0).assignedToLogicalDevice(Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(position).name).getId())) {
                    ((DeviceViewHolder) holder).mUp.setVisibility(View.INVISIBLE);
                    ((DeviceViewHolder) holder).mDown.setVisibility(View.VISIBLE);
                    ((DeviceViewHolder) holder).mUp.setClickable(false);
                    ((DeviceViewHolder) holder).mDown.setClickable(true);

                } else if (templates.size() > 0 && Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && scheduleItems.size() > 0 && scheduleItems.get(position) != null && !TextUtils.isEmpty(scheduleItems.get(position).name) && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(position).name) != null && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(position).name).getId() != null && (noAssignedSchedule(Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(position).name).getId()) || (templates.get(templates.size() - 1) != null && templates.get(templates.size() - 1).assignedToLogicalDevice(Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(position).name).getId())))) {
                    ((DeviceViewHolder) holder).mUp.setVisibility(View.VISIBLE);
                    ((DeviceViewHolder) holder).mDown.setVisibility(View.INVISIBLE);
                    ((DeviceViewHolder) holder).mUp.setClickable(true);
                    ((DeviceViewHolder) holder).mDown.setClickable(false);

                } else {
                    ((DeviceViewHolder) holder).mUp.setVisibility(View.VISIBLE);
                    ((DeviceViewHolder) holder).mDown.setVisibility(View.VISIBLE);
                    ((DeviceViewHolder) holder).mUp.setClickable(true);
                    ((DeviceViewHolder) holder).mDown.setClickable(true);

                }


                /**
                 * Click listener for up button
                 */
                class UpListener implements View.OnClickListener {

                    /**
                     * Position of the row when it was bound; a later rebind installs a new
                     * listener, which is why each move rebinds rows.
                     */
                    int mPosition;

                    public void setmPosition(int mPos) {
                        mPosition = mPos;
                    }

                    @Override
                    public void onClick(View view) {

                        // index ends as the last schedule, from index 1 on, that holds the device
                        // id, or 0 when only the first schedule or none holds it. Example: an id
                        // in schedule 2 gives index 2.
                        int index = 0;

                        for (int i = 1; i < templates.size() ; i++)
                            if( templates.get(i) != null && Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && scheduleItems.size() > 0 && scheduleItems.get(mPosition) != null && !TextUtils.isEmpty( scheduleItems.get(mPosition).name ) && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name) != null && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name).getId() != null && templates.get(i).assignedToLogicalDevice(Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name).getId()))
                                index = i;

                        if (templates.size() > 0 && Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && scheduleItems.size() > 0 && scheduleItems.get(mPosition) != null && !TextUtils.isEmpty(scheduleItems.get(mPosition).name) && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name) != null && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name).getId() != null) {


                            // An index above 0 moves the id from that schedule to the one before
                            // it. Otherwise the device is unassigned, since a device in the first
                            // schedule shows no up arrow, and it joins the last schedule.
                            if (index > 0 && templates.size() > 0 && templates.get(index - 1) != null && templates.get(index) != null) {
                                templates.get(index - 1).getLogicalDeviceIds().add(Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name).getId());
                                templates.get(index).getLogicalDeviceIds().remove(Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name).getId());
                            } else {


                                if(templates.get(templates.size() - 1) != null)
                                    templates.get(templates.size() - 1).getLogicalDeviceIds().add(Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name).getId());
                            }

                        }

                        int x = mPosition;

                        // Walks up from the device row, past other device rows, to the nearest row
                        // with a template: its own schedule row or the Unassigned heading. Row 0
                        // is always a heading, so the walk stops there at worst.
                        while (scheduleItems.get(x) != null && scheduleItems.get(x).template == null)
                            x--;
                        // Taking the row out and inserting it at that header's index puts it just
                        // above the header, as the last device of the previous group. Example:
                        // with rows Schedules, A, d1, B, d2, Unassigned, up on d2 at 4 stops at B
                        // at 3, giving Schedules, A, d1, d2, B, Unassigned, while the id moves
                        // from B to A.
                        scheduleItems.add(x, scheduleItems.remove(mPosition));

                        // notifyItemMoved animates the move; the full range change then rebinds
                        // every row so each listener gets its new position.
                        notifyItemMoved(mPosition, x);
                        notifyItemRangeChanged(0, scheduleItems.size());

                        // Saves the edited templates; on success the server's reply replaces them
                        // and the rows are rebuilt.
                        networkTask_setScheduleTemplates();

                    }

                }

                UpListener upListener = new UpListener();
                upListener.setmPosition(position);
                ((DeviceViewHolder) holder).mUp.setOnClickListener(upListener);

                /**
                 * Click listener for down button
                 */
                class DownListener implements View.OnClickListener {

                    int mPosition;

                    public void setmPosition(int mPos) {
                        mPosition = mPos;
                    }

                    @Override
                    public void onClick(View view) {

                        // Scans every schedule from index 0 and keeps the last one holding the
                        // device id; an unassigned device would leave index at 0, but it shows no
                        // down arrow.
                        int index = 0;

                        for (int i = 0; i < templates.size() ; i++)
                            if( templates.get(i) != null && Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && scheduleItems.size() > 0 && scheduleItems.get(mPosition) != null && !TextUtils.isEmpty( scheduleItems.get(mPosition).name ) && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name) != null && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name).getId() != null && templates.get(i).assignedToLogicalDevice(Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name).getId()))
                                index = i;

                        // The id is added to the next schedule only when one exists; a device in
                        // the last schedule is only removed below and so becomes unassigned.
                        if (index < templates.size() - 1 && templates.get(index + 1) != null && Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && scheduleItems.size() > 0 && scheduleItems.get(mPosition) != null && !TextUtils.isEmpty( scheduleItems.get(mPosition).name ) && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name) != null && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name).getId() != null)
                            templates.get(index + 1).getLogicalDeviceIds().add(Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name).getId());

                        // Removes the id from the schedule it was found in; if that schedule does
                        // not list the id, the removal changes nothing.
                        if (templates.size() > index && scheduleItems.size() > mPosition && templates.get(index) != null && Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && scheduleItems.size() > 0 && scheduleItems.get(mPosition) != null && !TextUtils.isEmpty( scheduleItems.get(mPosition).name ) && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name) != null && Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name).getId() != null)
                            templates.get(index).getLogicalDeviceIds().remove(Account.getInstance().getCurrentSite().getLogicalDeviceByName(scheduleItems.get(mPosition).name).getId());


                        int x = mPosition;
                        boolean passedName = false;

                        // The walk passes the device rows left in its own group, then one row with
                        // a template (the next schedule or a heading), setting passedName there,
                        // then that row's device rows. It stops at the following row with a
                        // template or at the list end.
                        while ((x < scheduleItems.size()) && (scheduleItems.get(x) != null && scheduleItems.get(x).template == null || !passedName)) {
                                if (scheduleItems.get(x).template != null)
                                    passedName = true;
                            x++;
                        }
                        // The row is copied in at x first and the original at mPosition is removed
                        // after, so it ends at x - 1, the last place in the next group. Example:
                        // with rows Schedules, A, d1, B, d2, Unassigned, down on d1 at 2 gives x =
                        // 5 and the result Schedules, A, B, d2, d1, Unassigned.
                        scheduleItems.add(x, scheduleItems.get(mPosition));
                        scheduleItems.remove(mPosition);

                        // Announces the move to x - 1 and marks the rows between the old and new
                        // places as changed, so their captured positions are rebound.
                        notifyItemMoved(mPosition, x - 1);
                        notifyItemChanged(x - 1);
                        notifyItemRangeChanged(mPosition, x - mPosition);

                        networkTask_setScheduleTemplates();

                    }

                }

                DownListener downListener = new DownListener();
                downListener.setmPosition(position);
                ((DeviceViewHolder) holder).mDown.setOnClickListener(downListener);
            }
        }

        /**
         * Headings are recognised by their text, so a schedule named like one of the three heading
         * strings is drawn as a heading. Other rows are schedules when they hold a template and
         * devices when they do not.
         */
        @Override
        public int getItemViewType(int position) {

            if( scheduleItems.get(position).name.equals(getString(R.string.unassigned)) || scheduleItems.get(position).name.equals(getString(R.string.schedules)) || scheduleItems.get(position).name.equals(getString(R.string.controlled_by_eco_iq)))
                return 0;
            else
                return (scheduleItems.get(position).template != null) ? 1 : 2;
        }

        /**
         * True when no schedule lists the id, which includes the case where templates is empty.
         */
        private boolean noAssignedSchedule(String id){
            for(int i = 0 ; i < templates.size() ; i++)
                if( templates.get(i).assignedToLogicalDevice(id) )
                    return false;
            return true;
        }

        @Override
        public long getItemId( int position ) {
            // The id is the row position, so it changes whenever rows move.
            return position;
        }

        @Override
        public int getItemCount() {
            return scheduleItems.size();
        }

        /**
         * True only for schedule rows: a template is present and the name is none of the three
         * heading strings.
         */
        public boolean isEnabled( int position ) {
            return scheduleItems.get(position) != null &&  scheduleItems.get(position).template != null && scheduleItems.get(position).name != null && !scheduleItems.get(position).name.equals( getString( R.string.unassigned ) ) && !scheduleItems.get(position).name.equals( getString( R.string.schedules ) ) && !scheduleItems.get(position).name.equals( getString( R.string.controlled_by_eco_iq ) );
        }

        /**
         *  Deletes the schedule at the given position and removes it and its devices from the list
         * @param position - position of the schedule item
         */
        public void remove( int position ) {

            // Acts only on a schedule row that has a server schedule id; headings and schedules
            // without an id are left alone.
            if ( scheduleItems.size() > 0 && scheduleItems.get( position ) != null && scheduleItems.get( position ).template != null && scheduleItems.get( position ).template.getScheduleId() != null ) {

                String scheduleId = scheduleItems.get(position).template.getScheduleId();


                // Drops the template with that id from templates before the delete request, so the
                // task's callback already sees the reduced list.
                for( int i = 0 ; i < templates.size() ; i++) {
                    if (templates.get(i) != null && templates.get(i).getScheduleId() != null && templates.get(i).getScheduleId().equals(scheduleId))
                        templates.remove(i);

                }

                // The request gets the row's own template object, read before the row is removed
                // below.
                if (scheduleItems.size() > 0 && scheduleItems.get(position) != null && scheduleItems.get(position).template != null)
                    networkTask_deleteScheduleTemplate(scheduleItems.get(position).template);

                // Remove the device items listed below the schedule
                int removedCount = 1;
                // This schedule's device rows sit directly after it with null templates and are
                // removed up to the next row with a template. Example: a schedule at 3 with
                // devices at 4 and 5 gives removedCount 3, covering rows 3 to 5.
                while (position + 1 < scheduleItems.size() && scheduleItems.get(position + 1) != null && scheduleItems.get(position + 1).template == null) {
                    scheduleItems.remove(position + 1);
                    removedCount++;
                }

                scheduleItems.remove( position );


                notifyItemRangeRemoved( position, removedCount);
                // After the block is removed, the rows that slid up are rebound so their listeners
                // hold current positions.
                notifyItemRangeChanged( position, scheduleItems.size() - position);

            }
        }
    }

    /**
     * One list row: a device when template is null, otherwise a schedule or, when it holds an
     * empty ScheduleTemplate, a heading.
     */
    public class ScheduleItem {

        public String name;
        public ScheduleTemplate template;

        public ScheduleItem(String name, ScheduleTemplate isTemplate){
            this.name = name;
            this.template = isTemplate;
        }

    }
}
