/*
 * Shows a dialog where the user picks a utility provider from the list passed in its arguments,
 * then loads that provider's rate plans from the server and fills a second spinner with them.
 * newInstance puts the list in the arguments. onCreate turns it into spinner labels, and
 * onCreateDialog wires both spinners and the Save and Cancel buttons, which forward to the host
 * activity through the listener set in onAttach. Choosing a real provider starts
 * networkTask_loadRatePlansByUtility, which looks up the provider id by name, parses the plans in
 * the background and rebuilds the rate plan spinner on the UI thread.
 * networkTask_putUtilityProvider sends the chosen ids, merges the returned utility into the
 * account's current site, and refreshes the parent settings list.
 */
package com.fenvozo.wiserair_android.main.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Site;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both spinners use the same layout: slot 0 holds a prompt string and the real items start at slot
 * 1, so a spinner position p maps to list index p-1.
 */
public class UtilityProvidersDialogFragment extends DialogFragment {
    //----------------------------------------Variables------------------------------------------//
    //General
    private static Typeface arialBold;
    /**
     * These are static, so every instance of the dialog shares whichever typeface was loaded last,
     * in onAttach or onCreateDialog.
     */
    private static Typeface arialReg;
    /**
     * Log tag used by both network tasks when they report a failure.
     */
    static final String TAG = "UtilityProvidersDialogFragment";

    //Bundle
    private static final String ARG_UTILITIES = "utilities";
    /**
     * Read from the arguments in onCreate and used by the rate plan lookup to turn a company name
     * back into an id.
     */
    private ArrayList<Site.Utility> mUtilities;
    /**
     * Null until a rate plan load succeeds; after that it holds the most recent provider's plans,
     * or whatever setRatePlans stored.
     */
    private ArrayList<Site.Utility.UtilityRatePlan> mUtilityRatePlans;

    //Views
    private Spinner mUtilityProvidersSpinner;
    /**
     * Built once in onCreate, so a later setUtilities call changes the id lookup but not the
     * labels shown. For example, 2 utilities give 3 labels: the prompt, then the two company
     * names.
     */
    private String[] mUtilityCompanyNames;
    private Spinner mUtilityRatePlansSpinner;
    /**
     * Rebuilt on every successful rate plan load, with the same prompt-first layout as the company
     * names.
     */
    private String[] mUtilityRatePlanNames;

    //-------------------------------------------------------------------------------------------//

    public static UtilityProvidersDialogFragment newInstance(ArrayList<Site.Utility> utilities) {
        // Putting the list in the arguments lets the framework restore it when it recreates the
        // fragment, which a constructor parameter would not do.
        UtilityProvidersDialogFragment fragment = new UtilityProvidersDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_UTILITIES, utilities);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so data has to come
     * through newInstance instead.
     */
    public UtilityProvidersDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The labels are only built when arguments exist; without them mUtilityCompanyNames stays
        // null when onCreateDialog reads it.
        if (getArguments() != null) {
            mUtilities = getArguments().getParcelableArrayList(ARG_UTILITIES);

            //Get all utility providers listed in Site
            mUtilityCompanyNames = new String[mUtilities.size()+1];
            mUtilityCompanyNames[0] = getString(R.string.selectYourUtilityProvider);
            for (int i = 1; i <= mUtilities.size(); i++) {
                mUtilityCompanyNames[i] = mUtilities.get(i-1).getCompanyName();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept final so both focus listeners below can hide the soft keyboard.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        //Set view
        final View view = inflater.inflate(R.layout.utility_provider_dialog, null);

        //Setup Utility Providers Spinner
        mUtilityProvidersSpinner = (Spinner) view.findViewById(R.id.utility_providers);
        // spinner_item styles the closed spinner, and the platform dropdown layout styles the open
        // list.
        ArrayAdapter<String> utilityProvidersSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, mUtilityCompanyNames);
        utilityProvidersSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mUtilityProvidersSpinner.setAdapter(utilityProvidersSpinnerAdapter);
        // Making the spinner focusable in touch mode means a tap first gives it focus, and the
        // focus listener then opens the list.
        mUtilityProvidersSpinner.setFocusable(true);
        mUtilityProvidersSpinner.setFocusableInTouchMode(true);
        mUtilityProvidersSpinner.requestFocus();
        mUtilityProvidersSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Only acts when this spinner gains focus: it hides the keyboard, then
                // performClick opens the dropdown without a second tap.
                if (view.getId() == R.id.utility_providers && b) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    mUtilityProvidersSpinner.performClick();
                }
            }
        });
        // A Spinner also reports its initial position 0 once the adapter is set, so the prompt
        // check below matters from the start.
        mUtilityProvidersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Position 0 is the prompt, so it starts no network call. The chosen label is
                // passed by name and mapped back to an id by a string comparison.
                if (pos != 0) {
                    //Get rate plans belonging to utility provider and setup Utility Rate Plans Spinner
                    networkTask_loadRatePlansByUtility(mUtilityProvidersSpinner.getSelectedItem().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        //Setup Utility Rate Plans Spinner
        mUtilityRatePlansSpinner = (Spinner) view.findViewById(R.id.rate_plans);
        // This spinner gets no adapter here; it stays empty until a rate plan load finishes and
        // onPostExecute attaches one.
        mUtilityRatePlansSpinner.setFocusable(true);
        mUtilityRatePlansSpinner.setFocusableInTouchMode(true);
        mUtilityRatePlansSpinner.requestFocus();
        mUtilityRatePlansSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (view.getId() == R.id.rate_plans && b) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    mUtilityRatePlansSpinner.performClick();
                }
            }
        });

        // Set the layout for the dialog
        builder.setView(view)
                .setTitle(getString(R.string.Utility_Providers))
                // Add action button
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog saves nothing itself. The host gets this fragment and the
                        // inflated view, so it can read both spinners' selections through them.
                        mListener.onUtilityProvidersDialogPositiveClick(UtilityProvidersDialogFragment.this, view);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel also goes to the host, which decides what closing without saving
                        // means.
                        mListener.onUtilityProvidersDialogNegativeClick(UtilityProvidersDialogFragment.this, view);
                    }
                });
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface and set it up
        try {
            // The cast fails if the host activity does not implement the listener, and the catch
            // below rethrows with a clearer message.
            mListener = (UtilityProvidersDialogListener) activity;

            //Set up the Lato font typefaces to assist with customizing fonts
            arialBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");
            arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement UtilityProvidersDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the dialog from holding the activity once it is detached.
        mListener = null;
    }

    public ArrayList<Site.Utility> getUtilities() {
        return mUtilities;
    }

    /**
     * Replaces the list used for the name-to-id lookup; the provider labels built in onCreate stay
     * as they were.
     */
    public void setUtilities(ArrayList<Site.Utility> utilities) {
        this.mUtilities = utilities;
    }

    public ArrayList<Site.Utility.UtilityRatePlan> getRatePlans() {
        return mUtilityRatePlans;
    }

    /**
     * Uses the same field the load task writes, so a later load overwrites this value.
     */
    public void setRatePlans(ArrayList<Site.Utility.UtilityRatePlan> ratePlans) {
        this.mUtilityRatePlans = ratePlans;
    }

    /**
     * Takes the company name shown in the spinner, not an id, so the background step has to search
     * mUtilities for it.
     */
    public void networkTask_loadRatePlansByUtility(String utilityCompanyName){

        NetworkTask loadRatePlans = new NetworkTask(getActivity()) {
            // These fields carry state between phases: utilityId and ratePlans are set in the
            // background, and pDialog is shown before the work and dismissed after it.
            String utilityId;
            ArrayList<Site.Utility.UtilityRatePlan> ratePlans;
            ProgressDialog pDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The progress dialog is created on the UI thread before the background work
                // starts and is dismissed first thing in onPostExecute.
                pDialog = new ProgressDialog(getActivity());
                // Set progress dialog message
                pDialog.setMessage(getString(R.string.loading_rate_plans));
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(true);
                pDialog.show();
            }

            @Override
            protected String doInBackground(Object... args) {
                Comms comms = Comms.getObjInstance();

                String errorMessage = null;

                // A fresh list on each run, so plans from an earlier provider are never mixed in.
                ratePlans = new ArrayList<Site.Utility.UtilityRatePlan>();

                //Use the first utility whose company name matches, or the last utility if none matches
                int index = 0;
                while (index < mUtilities.size() && !mUtilities.get(index).getCompanyName().equals(utilityCompanyName)) {
                    index++;                         }
                // With utilities [A, B]: name "B" stops at index 1 and uses B. Name "C" runs to
                // index 2, which equals the size, so index-1 = 1 again picks B.
                utilityId = mUtilities.get(index >= mUtilities.size() ? index-1 : index).getId();

                //Retrieve Utility Rate Plans
                try {
                    // The response must be a JSON array whose objects have id, UtilityId, Name and
                    // Description. A missing key makes getString throw, which drops the whole
                    // list.
                    String resultString = comms.loadAllRatePlansByUtility(utilityId).getResponse();

                    JSONArray dataArray = new JSONArray(resultString);

                    for (int i = 0; i < dataArray.length(); i++) {

                        JSONObject object = dataArray.getJSONObject(i);
                        Site.Utility.UtilityRatePlan urp = new Site.Utility.UtilityRatePlan(
                                object.getString("id"),
                                object.getString("UtilityId"),
                                object.getString("Name"),
                                object.getString("Description"));

                        ratePlans.add(urp);

                    }

                    //Set to the ratePlan list in this UtilityProviderDialog instance
                    mUtilityRatePlans = ratePlans;
                } catch (Exception exc){
                    // Any failure, network or parse, becomes a message string. A null return is
                    // how onPostExecute knows the load succeeded.
                    errorMessage = exc.toString();
                }

                return errorMessage;
            }

            @Override
            protected void onPostExecute(String errorMessage) {
                // Close progress dialog
                pDialog.dismiss();
                try {
                    // On success the names are taken from mUtilityRatePlans, the field set in the
                    // background step.
                    if (errorMessage == null) {
                        //Setup Utility Rate Plans Spinner
                        mUtilityRatePlanNames = new String[mUtilityRatePlans.size()+1];
                        mUtilityRatePlanNames[0] = getString(R.string.selectYourRatePlan);
                        for (int i = 1; i <= mUtilityRatePlans.size(); i++) {
                            mUtilityRatePlanNames[i] = mUtilityRatePlans.get(i-1).getName();
                        }
                        ArrayAdapter<String> ratePlansSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, mUtilityRatePlanNames);
                        ratePlansSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mUtilityRatePlansSpinner.setAdapter(ratePlansSpinnerAdapter);
                        // Asking for focus lets the focus listener open the new list at once.
                        mUtilityRatePlansSpinner.requestFocus();
                    } else {
                        // On failure the host is cast to MainActivity and told to reload the
                        // account rollup; the spinner stays as it was.
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.networkTask_loadAccountRollup();
                        Log.d(TAG, "EXCEPTION: Exception thrown in loadAccess: " + errorMessage);
                    }
                } catch (Exception exception) {
                    // Any exception here, such as a failed cast or getString on a detached
                    // fragment, is only printed.
                    exception.printStackTrace();
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {}
        };
        // The fragment is passed as the task argument, but doInBackground reads none of its args.
        loadRatePlans.execute(this);
    }

    /**
     * The four ids and the account number are sent as given; the dialog reads no selection itself
     * here.
     */
    public void networkTask_putUtilityProvider(String siteId, String utilityId, String ratePlanId, String accountNumber) {
        // The activity is captured now, so onPostExecute can still show the failure toast if the
        // fragment has lost its activity by then.
        final Activity myActivity = getActivity();
        NetworkTask saveUtilityProvider = new NetworkTask(getActivity()) {

            @Override
            protected String doInBackground(Object... args) {
                Comms comms = Comms.getObjInstance();

                String errorMessage = null;

                //Save the Utility Provider
                try {
                    String resultString = comms.putUtilityProvider(siteId, utilityId, ratePlanId, accountNumber).getResponse();

                    JSONObject jsonObj = new JSONObject(resultString);
                    // The server marks failure with an error_description key instead of throwing,
                    // so that case becomes a user-facing message.
                    if (jsonObj.has("error_description")) {
                        errorMessage = "Utility Provider with id, " + utilityId + ", could not be saved. Please try again.";
                    } else {

                        // If the response has no Utility key, utility stays null and the site is
                        // left as it was, yet the save still counts as a success.
                        Site.Utility utility = null;
                        if (jsonObj.has("Utility")) {
                            JSONObject utilityObj = jsonObj.getJSONObject("Utility");

                            Gson gson = new Gson();
                            // Gson fills whatever fields its mapping matches. The checks below
                            // copy each field that is still empty straight from the raw JSON keys,
                            // so the model is complete either way.
                            utility = gson.fromJson(utilityObj.toString(), Site.Utility.class);

                            if (TextUtils.isEmpty(utility.getId()) && utilityObj.has("id")) {
                                utility.setId(utilityObj.getString("id"));
                            }
                            if (TextUtils.isEmpty(utility.getCompanyName()) && utilityObj.has("CompanyName")) {
                                utility.setCompanyName(utilityObj.getString("CompanyName"));
                            }
                            if (TextUtils.isEmpty(utility.getDescription()) && utilityObj.has("Description")) {
                                utility.setDescription(utilityObj.getString("Description"));
                            }
                            if (TextUtils.isEmpty(utility.getAccountNumber()) && utilityObj.has("AccountNumber")) {
                                utility.setAccountNumber(utilityObj.getString("AccountNumber"));
                            }
                            if (TextUtils.isEmpty(utility.getContactName()) && utilityObj.has("ContactName")) {
                                utility.setContactName(utilityObj.getString("ContactName"));
                            }
                            if (TextUtils.isEmpty(utility.getContactNumber()) && utilityObj.has("ContactNumber")) {
                                utility.setContactNumber(utilityObj.getString("ContactNumber"));
                            }
                            if (utilityObj.has("UtilityRatePlan")) {
                                JSONObject utilityRatePlanObj = utilityObj.getJSONObject("UtilityRatePlan");
                                // A new rate plan object is made when Gson left it null, so the
                                // setters below have something to write to.
                                if (utility.getUtilityRatePlan() == null) {
                                    utility.setUtilityRatePlan(new Site.Utility.UtilityRatePlan());
                                }
                                if (TextUtils.isEmpty(utility.getUtilityRatePlan().getId()) && utilityRatePlanObj.has("id")) {
                                    utility.getUtilityRatePlan().setId(utilityRatePlanObj.getString("id"));
                                }
                                if (TextUtils.isEmpty(utility.getUtilityRatePlan().getUtilityId()) && utilityRatePlanObj.has("UtilityId")) {
                                    utility.getUtilityRatePlan().setUtilityId(utilityRatePlanObj.getString("UtilityId"));
                                }
                                if (TextUtils.isEmpty(utility.getUtilityRatePlan().getName()) && utilityRatePlanObj.has("Name")) {
                                    utility.getUtilityRatePlan().setName(utilityRatePlanObj.getString("Name"));
                                }
                                if (TextUtils.isEmpty(utility.getUtilityRatePlan().getDescription()) && utilityRatePlanObj.has("Description")) {
                                    utility.getUtilityRatePlan().setDescription(utilityRatePlanObj.getString("Description"));
                                }
                            }
                        }

                        if (utility != null) {
                            //Save the new utility to the current site
                            Account account = Account.getInstance();
                            // This writes the current site on the worker thread; the parent list
                            // only redraws from it in onPostExecute.
                            account.getCurrentSite().setUtility(utility);
                        }
                    }
                } catch (Exception exc){
                    errorMessage = exc.toString();
                }

                return errorMessage;
            }

            @Override
            protected void onProgressUpdate(String... values) {}

            @Override
            protected void onPostExecute(String errorMessage) {
                if (errorMessage != null) {
                    //Handle failure case
                    Toast.makeText(myActivity, myActivity.getString(R.string.next_error), Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "EXCEPTION: Exception thrown while saving Utility... " + errorMessage);
                } else {
                    //Handle success case
                    SettingsFragment fragment = (SettingsFragment) getParentFragment();
                    if (fragment != null) {
                        //Update List
                        fragment.adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        // The thread pool executor lets this run alongside other AsyncTasks instead of waiting in
        // the default serial queue. The task is also added to the host's tasks list.
        saveUtilityProvider.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(saveUtilityProvider);
    }
    //=========================================Interface==========================================//
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface UtilityProvidersDialogListener {
        /**
         * Called from the Save button with this fragment and the dialog's inflated view.
         */
        void onUtilityProvidersDialogPositiveClick(DialogFragment dialog, View view);
        /**
         * Called from the Cancel button with the same two arguments as the Save callback.
         */
        void onUtilityProvidersDialogNegativeClick(DialogFragment dialog, View view);
    }

    // Use this instance of the interface to deliver action events
    private UtilityProvidersDialogListener mListener;

    //--------------------------------------------------------------------------------------------//
}
