/*
 * Hosts the settings screen: a pager of child settings pages, plus the network operations those
 * pages and their dialogs start. The pager's SettingsAdapter holds the page count and the site id,
 * device id and permissions chosen for the deeper pages, and addPage and removePage change the
 * count and move the pager. Dialog confirmations arrive in onSettingsDialogPositiveClick, which
 * checks the input and starts a NetworkTask, in most branches after writing the new value into the
 * Account singleton. Each task runs on the thread-pool executor, is added to MainActivity.tasks
 * right after starting and removes itself in onPostExecute. doInBackground returns null on success
 * and a message otherwise. On success the adapter, badges or drawer list are refreshed; on most
 * failures the account rollup is reloaded and a toast is shown.
 */
package com.fenvozo.wiserair_android.main.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.comms.VolleyComms;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.createAccount.CreateAccountActivity;
import com.fenvozo.wiserair_android.main.createAccount.fragments.AddressValidationDialogFragment;
import com.fenvozo.wiserair_android.main.login.LogInActivity;
import com.fenvozo.wiserair_android.main.navigationDrawer.NavigationDrawerFragment;
import com.fenvozo.wiserair_android.models.AccessToken;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Device;
import com.fenvozo.wiserair_android.models.Site;
import com.fenvozo.wiserair_android.widgets.NoAddressDialogFragment;
import com.fenvozo.wiserair_android.widgets.NonSwipePager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Must be hosted by MainActivity. The task helpers cast getActivity() to MainActivity to register
 * tasks, reach the drawer and reload the account rollup, so any other host activity throws
 * ClassCastException.
 */
public class SettingsFragment extends MainActivity.WiserFragment {
    /**
     * Created in onCreateView and replaced there each time the view is rebuilt. getSiteId,
     * getDeviceId, addPage and numPages use it without a null check, so they must not run before
     * the first onCreateView.
     */
    public SettingsAdapter adapter;
    /**
     * Static, so all instances share the faces; both are reloaded from the app's font assets on
     * every onCreateView.
     */
    private static Typeface latoBold;
    private static Typeface latoReg;


    /**
     * Log tag for the task error messages; loadBadges logs with an empty tag instead.
     */
    private static final String TAG = "SettingsFragment";

    /**
     * The framework re-creates fragments through this no-argument constructor, so section_number 5
     * is in the arguments whether the fragment is built by code or restored from saved state.
     */
    public SettingsFragment() {
        Bundle bun = new Bundle();
        bun.putInt("section_number", 5);

        this.setArguments(bun);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts one device load per site in the account. For the current site the adapter is
        // notified at once, so the pages redraw from cached data. Each load notifies again when
        // its data arrives and this screen is visible. adapter is always set here, because onStart
        // follows onCreateView.
        for (int i = 0; i < Account.getInstance().getSites().size(); i++) {
            networkTask_loadDevices(Account.getInstance().getSites().get(i).getId());
            if (TextUtils.equals(Account.getInstance().getSites().get(i).getId(), Account.getInstance().getCurrentSite().getId())) adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written here and read back in onCreateView, so the selected site and device survive
        // re-creation. The ids come from the adapter, which must exist.
        outState.putString("siteId", getSiteId());
        outState.putString("deviceId", getDeviceId());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Because getItemPosition returns POSITION_NONE, this notify makes the pager detach and
        // reattach every page, so the pages rebuild their views for the new configuration.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    private NonSwipePager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Sends one screen-view hit to the app tracker each time the view is built, including
        // after a rotation.
        Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
                TrackApplication.TrackerName.APP_TRACKER);
        t.setScreenName("Settings");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // The adapter is built before the ids are restored, so setDeviceId and setSiteId have a
        // target. On a first creation savedInstanceState is null; the resulting exception is
        // swallowed and both ids stay null.
        buildAdapter();
        try {
            adapter.setDeviceId(savedInstanceState.getString("deviceId"));
            adapter.setSiteId(savedInstanceState.getString("siteId"));
        } catch (Exception e) {}

        View rootView = inflater.inflate(R.layout.account_settings, container,
                false);

        // Loaded here because the asset manager comes from getActivity(), which is non-null once
        // the fragment is attached.
        latoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");
        latoReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        // Kept in a field because addPage and removePage move the current item after changing the
        // page count.
        pager = (NonSwipePager) rootView.findViewById(R.id.settings_pager);
        pager.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private PagerAdapter buildAdapter() {
        // Using the child fragment manager makes the pages children of this fragment, which is why
        // sendInvite finds the invites page through getChildFragmentManager. A new adapter per
        // view also means the page count starts again at one.
        adapter = new SettingsAdapter(getActivity(), getChildFragmentManager());
        return adapter;
    }

    /**
     * Null-safe refresh for callers that can run before onCreateView or from task callbacks.
     */
    public void refreshAdapter() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Downloads every device of one site and writes each into the Account singleton. The response
     * must be a JSON array; any other body makes the JSONArray constructor throw, and the
     * exception text becomes the result.
     */
    public void networkTask_loadDevices(final String siteId) {
        NetworkTask task = new NetworkTask(getActivity()) {
            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();

                try {
                    String loadResult = comms.loadAllDevices(siteId).getResponse();
                    JSONArray devices = new JSONArray(loadResult);

                    for (int x = 0; x < devices.length(); x++) {
                        JSONObject jsonObj = devices.getJSONObject(x);
                        // An element carrying error_description stops the loop with a message
                        // naming the site, leaving the devices before it already stored.
                        if (jsonObj.has("error_description")) {
                            return "Devices for site " + siteId + " could not be loaded. Please try again.";
                        } else {
                            Device dev = Account.getInstance().getSiteById(siteId).getDeviceById(jsonObj.getString("id"));

                            Gson gson = new Gson();
                            // The stored Device is a fresh object built by Gson from the element's
                            // JSON.
                            dev = gson.fromJson(jsonObj.toString(), Device.class);

                            // Stored under the site id read from the JSON, not the siteId
                            // argument, so each device is filed under the site the server reports.
                            Account.getInstance().setDeviceById(dev.getSiteId(), dev);
                        }
                    }
                } catch (Exception e) {
                    return e.toString();
                }

                // null tells onPostExecute that every element was stored.
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                // The removal sits in a try because getActivity() is null once the fragment is
                // detached; the resulting exception is only logged.
                try {
                    ((MainActivity) getActivity()).tasks.remove(this);
                } catch (Exception e) {
                    Log.d(TAG, "EXCEPTION: Unable to remove task..." + e.toString());
                }

                if (result == null) { // No errors -> SUCCESS!
                    // The adapter is refreshed only while the fragment tagged "Settings Fragment"
                    // in this fragment's manager exists and is visible; otherwise the new data
                    // shows on the next onStart or refresh. This check relies on this fragment
                    // having been added under that tag.
                    if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("Settings Fragment") != null && getFragmentManager().findFragmentByTag("Settings Fragment").isVisible()) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Log.d(TAG, "EXCEPTION: Exception thrown in load Device... " + result);
                }
            }
        };
        // The task is added to MainActivity.tasks only after it starts. onPostExecute is posted to
        // the main thread and cannot run until this method returns, so its remove always follows
        // the add.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Both getters read the adapter. They return the ids last set by addPage or restored from
     * saved state, or null if neither has happened.
     */
    public String getDeviceId() {
        return this.adapter.getDeviceId();
    }

    public String getSiteId() { return this.adapter.getSiteId(); }

    /**
     * The page count comes from the adapter's size counter, not from the number of fragments
     * created.
     */
    public int numPages() {
        return adapter.getCount();
    }

    /**
     * Pushes one page. Non-null arguments overwrite the adapter's ids and permissions, and null
     * ones keep the old values. The count then grows by one and the pager moves one page forward.
     * Returns the index of the new last page. Example: count 2 on item 1 becomes count 3 on item 2
     * and returns 2.
     */
    public int addPage(String siteId, String deviceId, ArrayList<AccessToken>[] permissions) {

        if (siteId != null) adapter.setSiteId(siteId);
        if (deviceId != null) adapter.setDeviceId(deviceId);
        if (permissions != null) adapter.setPermissions(permissions);
        // size is changed directly, and getItem supplies pages only for positions 0 to 4.
        adapter.size++;

        adapter.notifyDataSetChanged();
        // Moves one step from the current item, not to the new last page. The two coincide only
        // when the pager was on the last page before the call.
        pager.setCurrentItem(pager.getCurrentItem() + 1);

        return adapter.getCount() - 1;
    }

    /**
     * Pops the last page but never goes below one, so the quick settings page at position 0 stays.
     * When the last page is showing, the pager first steps back one so its current item stays
     * inside the smaller count. Example: count 3 on item 2 moves to item 1, then the count becomes
     * 2. When an earlier page is showing, only the count drops.
     */
    public void removePage() {
        if (adapter.getCount() > 1) {

            if (adapter.getCount() - 1 == pager.getCurrentItem()) {
                if (adapter.getCount() - 1 == adapter.getCount() - 1) {
                    pager.setCurrentItem(adapter.getCount() - 2);
                } else if (adapter.getCount() - 1 == 0) {
                    pager.setCurrentItem(1);
                }
            }

            // The count is lowered only after the pager has moved, and the notify that follows
            // makes the pager drop the last page.
            adapter.size--;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles the confirm button of each SettingsDialogFragment. The dialog's tag string picks the
     * branch, and an unknown tag does nothing. v is the dialog's content view, or null for the
     * plain delete confirmations. Each edit branch checks its input and shows a toast and stops on
     * bad input. Otherwise it starts the matching network task, in most branches after writing the
     * new value into the Account singleton. The dialog must be a SettingsDialogFragment or the
     * casts throw.
     */
    public void onSettingsDialogPositiveClick(DialogFragment dialog, View v) {
        if (v != null) {
            // Hides the soft keyboard of the dialog's form before any toast or request, using the
            // window token of the content view.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        // Without a content view only a delete confirmation is possible; the tag chooses between
        // account, location and device.
        if (v == null) {
            if (((SettingsDialogFragment) dialog).getDialogTag().equals("Delete Account")) {
                networkTask_deleteAccount();
            } else if (((SettingsDialogFragment) dialog).getDialogTag().equals("Delete Location")) {
                // The location deleted is the current site, while the device deleted is the one
                // stored in the adapter.
                networkTask_deleteSite(Account.getInstance().getCurrentSite().getId());
            } else if (((SettingsDialogFragment) dialog).getDialogTag().equals("Delete Device")) {
                networkTask_deleteDevice(getDeviceId());
            }
        } else if (((SettingsDialogFragment) dialog).getDialogTag().equals("Address")) {
            if (((EditText) v.findViewById(R.id.address_1)).getText().toString().length() > 0 && ((EditText) v.findViewById(R.id.zip)).getText().toString().length() > 0
                    && ((EditText) v.findViewById(R.id.city)).getText().toString().length() > 0 && !((Spinner) v.findViewById(R.id.state)).getSelectedItem().toString().equals(getString(R.string.State))
                    && !((Spinner) v.findViewById(R.id.country)).getSelectedItem().toString().equals(getString(R.string.Country))) {
                Account.getInstance().getCurrentSite().getSiteAddress().setAddressLine1(((EditText) v.findViewById(R.id.address_1)).getText().toString());
                networkTask_aboutHome(((EditText) v.findViewById(R.id.address_1)).getText().toString(), ((EditText) v.findViewById(R.id.address_2)).getText().toString(),
                        ((EditText) v.findViewById(R.id.city)).getText().toString(), ((Spinner) v.findViewById(R.id.state)).getSelectedItem().toString(),
                        ((Spinner) v.findViewById(R.id.country)).getSelectedItem().toString(), ((EditText) v.findViewById(R.id.zip)).getText().toString());
            } else {
                Toast.makeText(getActivity(), R.string.incomplete_form, Toast.LENGTH_LONG).show();
            }
        } else if (((SettingsDialogFragment) dialog).getDialogTag().equals("First Name") || ((SettingsDialogFragment) dialog).getDialogTag().equals("Last Name")
                || ((SettingsDialogFragment) dialog).getDialogTag().equals("Mobile Number")) {
            // First and last names are rejected only when empty, so whitespace-only input is
            // accepted.
            if (((SettingsDialogFragment) dialog).getDialogTag().equals("First Name")) {
                if (((EditText) v.findViewById(R.id.input)).getText().toString().equals("")) {
                    Toast.makeText(getActivity(), R.string.no_name_error, Toast.LENGTH_LONG).show();
                    return;
                }
                Account.getInstance().setFirstName(((EditText) v.findViewById(R.id.input)).getText().toString());

            } else if (((SettingsDialogFragment) dialog).getDialogTag().equals("Last Name")) {
                if (((EditText) v.findViewById(R.id.input)).getText().toString().equals("")) {
                    Toast.makeText(getActivity(), R.string.no_name_error, Toast.LENGTH_LONG).show();
                    return;
                }
                Account.getInstance().setLastName(((EditText) v.findViewById(R.id.input)).getText().toString());

            } else if (((SettingsDialogFragment) dialog).getDialogTag().equals("Mobile Number")) {
                // The number is tried as typed, then with a leading 1. The pattern needs at least
                // 11 digits, so a 10-digit entry passes only the second test. Example:
                // "5551234567" fails, "15551234567" matches, and "15551234567" is stored. Any
                // other non-empty entry shows a toast and sends nothing.
                if (correctPhoneForm(((EditText) v.findViewById(R.id.input)).getText().toString())) {
                    Account.getInstance().setMobilePhone(((EditText) v.findViewById(R.id.input)).getText().toString());

                } else if (correctPhoneForm("1" + ((EditText) v.findViewById(R.id.input)).getText().toString())) {
                    Account.getInstance().setMobilePhone("1" + ((EditText) v.findViewById(R.id.input)).getText().toString());

                } else if (!((EditText) v.findViewById(R.id.input)).getText().toString().equals("")) {
                    Toast.makeText(getActivity(), R.string.wrong_phone_form, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // An empty field clears the stored number, and the account update is still
                    // sent.
                    Account.getInstance().setMobilePhone("");
                }

            }
            // Reached by all three account fields once their check passes; the Account singleton
            // already holds the new value when the request starts.
            networkTask_modifyAccount();

        } else if (((SettingsDialogFragment) dialog).getDialogTag().equals("Square Footage")) {
            // The field must hold a decimal integer within int range. Otherwise a toast is shown
            // and nothing is sent.
            int sqFoot;
            try {
                sqFoot = Integer.parseInt(((EditText) v.findViewById(R.id.input)).getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), R.string.incorrect_form, Toast.LENGTH_LONG).show();
                return;
            }
            // Written into the current site first, then sent by networkTask_modifySite, the same
            // path the location name takes.
            Account.getInstance().getCurrentSite().setSqFoot(sqFoot);
            networkTask_modifySite();

        } else if (((SettingsDialogFragment) dialog).getDialogTag().equals("Device Name")) {
            if (((EditText) v.findViewById(R.id.input)).getText().toString().equals("")) {
                Toast.makeText(getActivity(), R.string.no_device_name_error, Toast.LENGTH_LONG).show();
            } else {
                // The name is set locally on the current site's device, then sent.
                // networkTask_modifyDevice sets it again on success and then renames the device's
                // logical devices.
                Account.getInstance().getCurrentSite().getDeviceById(getDeviceId()).setName(((EditText) v.findViewById(R.id.input)).getText().toString());
                networkTask_modifyDevice(((EditText) v.findViewById(R.id.input)).getText().toString());
            }

        } else if (((SettingsDialogFragment) dialog).getDialogTag().equals("Location Name")) {
            if (((EditText) v.findViewById(R.id.input)).getText().toString().equals("")) {
                Toast.makeText(getActivity(), R.string.no_location_name_error, Toast.LENGTH_LONG).show();
            } else {
                Account.getInstance().getCurrentSite().setSiteName(((EditText) v.findViewById(R.id.input)).getText().toString());
                networkTask_modifySite();
            }

        } else if (((SettingsDialogFragment) dialog).getDialogTag().equals("Email")) {
            // The email must pass the format check and match the confirmation field; a successful
            // change ends the session.
            if (!correctEmailForm(((EditText) v.findViewById(R.id.input)).getText().toString())) {
                Toast.makeText(getActivity(), R.string.incorrect_form, Toast.LENGTH_LONG).show();
            } else if (!((EditText) v.findViewById(R.id.input)).getText().toString().equals(((EditText) v.findViewById(R.id.input_two)).getText().toString())) {
                Toast.makeText(getActivity(), R.string.email_unmatch, Toast.LENGTH_LONG).show();
            } else {
                networkTask_changeEmail(((EditText) v.findViewById(R.id.input)).getText().toString());
            }

        } else if (((SettingsDialogFragment) dialog).getDialogTag().equals("Invite")) {
            // Both names must be non-empty and the email well-formed. The invite is tied to the
            // adapter's site id, not to the current site.
            if (TextUtils.isEmpty(((EditText) v.findViewById(R.id.first_name)).getText().toString())) {
                Toast.makeText(getActivity(), R.string.no_first_name_error, Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(((EditText) v.findViewById(R.id.last_name)).getText().toString())) {
                Toast.makeText(getActivity(), R.string.no_last_name_error, Toast.LENGTH_LONG).show();
            } else if (!correctEmailForm(((EditText) v.findViewById(R.id.email)).getText().toString())) {
                Toast.makeText(getActivity(), R.string.incorrect_form, Toast.LENGTH_LONG).show();
            } else {
                Site.Invite invite = new Site.Invite();
                invite.setEmail(((EditText) v.findViewById(R.id.email)).getText().toString());
                invite.setSiteId(getSiteId());
                String firstName = ((EditText) v.findViewById(R.id.first_name)).getText().toString();
                String lastName = ((EditText) v.findViewById(R.id.last_name)).getText().toString();
                networkTask_sendInvite(invite, firstName, lastName);
            }

        } else if (((SettingsDialogFragment) dialog).getDialogTag().equals("Password")) {
            // All three fields, including the current password in input, must meet the password
            // rules. Then the new password in input_two must equal the confirmation in
            // input_three. The request sends the current and new passwords.
            if (!correctPasswordForm(((EditText) v.findViewById(R.id.input)).getText().toString())
                    || !correctPasswordForm(((EditText) v.findViewById(R.id.input_two)).getText().toString())
                    || !correctPasswordForm(((EditText) v.findViewById(R.id.input_three)).getText().toString())) {
                Toast.makeText(getActivity(), R.string.pw_form, Toast.LENGTH_LONG).show();
            } else if (!((EditText) v.findViewById(R.id.input_three)).getText().toString().equals(((EditText) v.findViewById(R.id.input_two)).getText().toString())) {
                Toast.makeText(getActivity(), R.string.pw_unmatch, Toast.LENGTH_LONG).show();
            } else {
                networkTask_changePassword(((EditText) v.findViewById(R.id.input)).getText().toString(), ((EditText) v.findViewById(R.id.input_two)).getText().toString());
            }

        } else if (((SettingsDialogFragment) dialog).getDialogTag().equals("Utility Providers")) {
        }
    }

    /**
     * Sends a site invite. On success the invites page, if it exists, reloads its list; on failure
     * a toast is shown.
     */
    private void networkTask_sendInvite(final Site.Invite invite, final String firstName, final String lastName) {
        NetworkTask task = new NetworkTask(getActivity()) {
            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the main thread before the request, so the analytics event
                // is sent even if the invite then fails.
                Tracker t = ((TrackApplication) ((MainActivity) getActivity()).getApplication()).getTracker(
                        TrackApplication.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder().setCategory("Invite").setAction("Send").setLabel("Wiser Air").build());
            }

            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();
                try {
                    String sendInviteResult = comms.addInvite(invite, firstName, lastName).getResponse();

                    // A substring test on the raw response: any response containing the
                    // R.string.Message text counts as failure.
                    if (sendInviteResult.contains(getString(R.string.Message))) {
                        return getString(R.string.processing_error);
                    }
                    return null;
                } catch (Exception e) {
                    return getString(R.string.processing_error);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                // Guards against a detached fragment, where getActivity() is null.
                if (getActivity() != null && ((MainActivity) getActivity()).tasks != null)
                    ((MainActivity) getActivity()).tasks.remove(this);

                if (result == null) {
                    // The invites page is the pager's page 4, found by the tag the pager adapter
                    // gives it.
                    if (isAdded() && ((SiteInvitesAndPermissionsFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.settings_pager + ":4")) != null)
                        ((SiteInvitesAndPermissionsFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.settings_pager + ":4")).networkTask_loadInvites();
                } else {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), getString(R.string.problem_sending_invite), Toast.LENGTH_LONG).show();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Renames the device held by the adapter. The site and device ids are read from the adapter on
     * the background thread, so they are the values current when the request runs. A response
     * containing the R.string.Message text counts as failure.
     */
    private void networkTask_modifyDevice(final String name) {
        NetworkTask task = new NetworkTask(getActivity()) {
            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();
                try {
                    String loginResult = comms.patchDeviceName(getSiteId(), getDeviceId(), name).getResponse();
                    if (loginResult.contains(getString(R.string.Message))) {
                        return getString(R.string.processing_error);
                    } else {
                        // The local name is updated only after the server accepts it.
                        Account.getInstance().getSiteById(getSiteId()).getDeviceById(getDeviceId()).setName(name);
                    }
                    return null;
                } catch (Exception e) {
                    return getString(R.string.processing_error);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                if (getActivity() != null && ((MainActivity) getActivity()).tasks != null)
                    ((MainActivity) getActivity()).tasks.remove(this);

                if (result == null) {
                    // On success the site's badges are reloaded, and one rename task starts per
                    // logical device id of the device, using its new name. Example: a device with
                    // two logical ids starts two extra tasks.
                    networkTask_loadBadges(getSiteId());
                    Device device = Account.getInstance().getSiteById(getSiteId()).getDeviceById(getDeviceId());
                    for (int i = 0; i < device.getLogicalDeviceIds().size(); i++) {
                        networkTask_modifyLogicalDeviceName(device.getName(), device.getLogicalDeviceIds().get(i), getSiteId());
                    }
                    if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("Settings Fragment") != null && getFragmentManager().findFragmentByTag("Settings Fragment").isVisible()) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A failure reloads the account rollup and shows the message.
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).networkTask_loadAccountRollup();
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Renames one logical device. A response containing the R.string.Message text is parsed as a
     * JSON object, and that field's value is returned. Otherwise the response must be a JSON
     * object with the id and name keys, and the logical device with that id in the given site gets
     * that name. Failures are only logged.
     */
    private void networkTask_modifyLogicalDeviceName(final String name, final String logicalDeviceId, final String siteId) {
        NetworkTask task = new NetworkTask(getActivity()) {
            @Override
            protected String doInBackground(Object... params) {
                try {
                    Comms comms = Comms.getObjInstance();
                    String loginResult = comms.putLogicalDeviceName(logicalDeviceId, name).getResponse();
                    if (loginResult.contains(getString(R.string.Message))) {
                        JSONObject jsonObject = new JSONObject(loginResult);
                        return jsonObject.getString(getString(R.string.Message));
                    } else {
                        JSONObject jsonObject = new JSONObject(loginResult);
                        Account.getInstance().getSiteById(siteId).getLogicalDeviceById(jsonObject.getString(getString(R.string.id))).setName(jsonObject.getString(getString(R.string.Name)));
                    }
                    return null;
                } catch (Exception e) {
                    return getString(R.string.processing_error);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                if (getActivity() != null && ((MainActivity) getActivity()).tasks != null)
                    ((MainActivity) getActivity()).tasks.remove(this);

                if (result != null) {
                    Log.d(TAG, "EXCEPTION: Unable to set Logical Device Id... " + result);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Maps a state or province name as shown in the spinner to its code. Both come from string
     * resources, so the match follows the current locale. The table is rebuilt on each call, and a
     * name not in it gives null.
     */
    private String lookupState(String s) {
        Hashtable<String, String> stateCodes = new Hashtable<String, String>();
        // The entries cover the resources named for the US states, the District of Columbia and
        // the Canadian provinces and territories.
        stateCodes.put(getString(R.string.Alabama), getString(R.string.AL));
        stateCodes.put(getString(R.string.Alaska), getString(R.string.AK));
        stateCodes.put(getString(R.string.Alberta), getString(R.string.AB));
        stateCodes.put(getString(R.string.Arizona), getString(R.string.AZ));
        stateCodes.put(getString(R.string.Arkansas), getString(R.string.AR));
        stateCodes.put(getString(R.string.British_Columbia), getString(R.string.BC));
        stateCodes.put(getString(R.string.California), getString(R.string.CA));
        stateCodes.put(getString(R.string.Colorado), getString(R.string.CO));
        stateCodes.put(getString(R.string.Connecticut), getString(R.string.CT));
        stateCodes.put(getString(R.string.Deleware), getString(R.string.DE));
        stateCodes.put(getString(R.string.District_Of_Columbia), getString(R.string.DC));
        stateCodes.put(getString(R.string.Florida), getString(R.string.FL));
        stateCodes.put(getString(R.string.Georgia), getString(R.string.GA));
        stateCodes.put(getString(R.string.Hawaii), getString(R.string.HI));
        stateCodes.put(getString(R.string.Idaho), getString(R.string.ID));
        stateCodes.put(getString(R.string.Illinois), getString(R.string.IL));
        stateCodes.put(getString(R.string.Indiana), getString(R.string.IN));
        stateCodes.put(getString(R.string.Iowa), getString(R.string.IA));
        stateCodes.put(getString(R.string.Kansas), getString(R.string.KS));
        stateCodes.put(getString(R.string.Kentucky), getString(R.string.KY));
        stateCodes.put(getString(R.string.Louisiana), getString(R.string.LA));
        stateCodes.put(getString(R.string.Maine), getString(R.string.ME));
        stateCodes.put(getString(R.string.Manitoba), getString(R.string.MB));
        stateCodes.put(getString(R.string.Maryland), getString(R.string.MD));
        stateCodes.put(getString(R.string.Massachusetts), getString(R.string.MA));
        stateCodes.put(getString(R.string.Michigan), getString(R.string.MI));
        stateCodes.put(getString(R.string.Minnesota), getString(R.string.MN));
        stateCodes.put(getString(R.string.Mississippi), getString(R.string.MS));
        stateCodes.put(getString(R.string.Missouri), getString(R.string.MO));
        stateCodes.put(getString(R.string.Montana), getString(R.string.MT));
        stateCodes.put(getString(R.string.Nebraska), getString(R.string.NE));
        stateCodes.put(getString(R.string.Nevada), getString(R.string.NV));
        stateCodes.put(getString(R.string.New_Brunswick), getString(R.string.NB));
        stateCodes.put(getString(R.string.New_Hampshire), getString(R.string.NH));
        stateCodes.put(getString(R.string.New_Jersey), getString(R.string.NJ));
        stateCodes.put(getString(R.string.New_Mexico), getString(R.string.NM));
        stateCodes.put(getString(R.string.New_York), getString(R.string.NY));
        stateCodes.put(getString(R.string.Newfoundland), getString(R.string.NF));
        stateCodes.put(getString(R.string.North_Carolina), getString(R.string.NC));
        stateCodes.put(getString(R.string.North_Dakota), getString(R.string.ND));
        stateCodes.put(getString(R.string.Northwest_Territories), getString(R.string.NT));
        stateCodes.put(getString(R.string.Nova_Scotia), getString(R.string.NS));
        stateCodes.put(getString(R.string.Nunavut), getString(R.string.NU));
        stateCodes.put(getString(R.string.Ohio), getString(R.string.OH));
        stateCodes.put(getString(R.string.Oklahoma), getString(R.string.OK));
        stateCodes.put(getString(R.string.Ontario), getString(R.string.ON));
        stateCodes.put(getString(R.string.Oregon), getString(R.string.OR));
        stateCodes.put(getString(R.string.Pennsylvania), getString(R.string.PA));
        stateCodes.put(getString(R.string.Prince_Edward_Island), getString(R.string.PE));
        stateCodes.put(getString(R.string.Quebec), getString(R.string.QC));
        stateCodes.put(getString(R.string.Rhode_Island), getString(R.string.RI));
        stateCodes.put(getString(R.string.Saskatchewan), getString(R.string.SK));
        stateCodes.put(getString(R.string.South_Carolina), getString(R.string.SC));
        stateCodes.put(getString(R.string.South_Dakota), getString(R.string.SD));
        stateCodes.put(getString(R.string.Tennessee), getString(R.string.TN));
        stateCodes.put(getString(R.string.Texas), getString(R.string.TX));
        stateCodes.put(getString(R.string.Utah), getString(R.string.UT));
        stateCodes.put(getString(R.string.Vermont), getString(R.string.VT));
        stateCodes.put(getString(R.string.Virginia), getString(R.string.VA));
        stateCodes.put(getString(R.string.Washington), getString(R.string.WA));
        stateCodes.put(getString(R.string.West_Virginia), getString(R.string.WV));
        stateCodes.put(getString(R.string.Wisconsin), getString(R.string.WI));
        stateCodes.put(getString(R.string.Wyoming), getString(R.string.WY));
        stateCodes.put(getString(R.string.Yukon), getString(R.string.YT));

        return stateCodes.get(s);
    }

    /**
     * Only the Canada name maps to the Canada code; every other value, including an unknown one,
     * maps to the US code.
     */
    private String lookupCountry(String c) {
        if (c.equals(getString(R.string.Canada))) {
            return getString(R.string.CA);
        } else {
            return getString(R.string.US);
        }
    }

    /**
     * Accepts 8 to 30 characters of any kind that include at least one digit, one lowercase and
     * one uppercase ASCII letter. Example: "Abcdefg1" passes, "abcdefg1" fails for lack of an
     * uppercase letter, and "Abc1" fails on length. The pattern is compiled on every call.
     */
    private boolean correctPasswordForm(String pw) {
        String ptn = "^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,30}$";
        Pattern p = Pattern.compile(ptn);
        Matcher m = p.matcher(pw);
        return m.matches();
    }

    /**
     * Reads as one to three leading digits, an optional hyphen or space, and an optional
     * parenthesis pair around a three-digit group. Then come an optional separator, three digits,
     * an optional hyphen or space and four digits. Example: "1(555) 123-4567" and "1 555 123 4567"
     * match, while "(555) 123-4567" does not, since the leading group needs a digit.
     */
    private boolean correctPhoneForm(String pn) {
        String ptn = "^([0-9]{1}|[0-9]{2}|[0-9]{3}?)(-| ?)(\\()?([0-9]{3})(\\)|-| |\\)-|\\) )?([0-9]{3})(-| )?([0-9]{4}|[0-9]{4})$";

        Pattern p = Pattern.compile(ptn);
        Matcher m = p.matcher(pn);

        return m.matches();
    }

    /**
     * The local part allows letters, digits and the listed symbols. The domain is one or more
     * dot-separated labels of 1 to 63 letters, digits or hyphens that neither start nor end with a
     * hyphen. No dot is required, so "a@b" passes.
     */
    private boolean correctEmailForm(String un) {
        String ptn = "^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$";
        Pattern p = Pattern.compile(ptn);
        Matcher m = p.matcher(un);
        return m.matches();
    }

    /**
     * Deletes a device on the server. Success needs "Ok" or "OK" in the response; otherwise the
     * raw response is returned, though onPostExecute shows the generic processing error either
     * way. The Account is changed only on success.
     */
    private void networkTask_deleteDevice(final String id) {
        NetworkTask task = new NetworkTask(getActivity()) {
            @Override
            protected void onPreExecute() {
                Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
                        TrackApplication.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder().setCategory("Device").setAction("Delete").setLabel("Wiser Air").build());
            }

            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();
                String loginResult;
                try {
                    loginResult = comms.deleteDevice(id).getResponse();
                    // A substring test: any response containing "Ok" or "OK" counts as success.
                    if (!loginResult.contains("Ok") && !loginResult.contains("OK")) {
                        return loginResult;
                    }
                    return null;
                } catch (Exception e) {
                    return e.toString();
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                if (getActivity() != null && ((MainActivity) getActivity()).tasks != null)
                    ((MainActivity) getActivity()).tasks.remove(this);

                if (result == null) {
                    networkTask_loadBadges(getSiteId());
                    // The lookup uses the adapter's site and device ids at the time the task ends.
                    // The local delete is skipped if that device is already gone.
                    if (Account.getInstance().getSiteById(getSiteId()).getDeviceById(getDeviceId()) != null)
                        Account.getInstance().deleteDevice(Account.getInstance().getSiteById(getSiteId()).getDeviceById(getDeviceId()));
                    refreshAdapter();
                } else {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).networkTask_loadAccountRollup();
                        Toast.makeText(getActivity(), getString(R.string.processing_error), Toast.LENGTH_LONG).show();
                    }
                }
                // Whatever the result, up to three pages are popped, stopping at one. Example:
                // count 4 on item 3 moves to item 2, then 1, then 0, leaving count 1.
                removePage();
                removePage();
                removePage();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Deletes a site; success needs "Ok" or "OK" in the response. onPostExecute first collapses
     * the pager to one page whatever the result. Then, on success, it removes the site locally and
     * refreshes the drawer.
     */
    private void networkTask_deleteSite(final String id) {
        NetworkTask task = new NetworkTask(getActivity()) {
            @Override
            protected void onPreExecute() {
                Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
                        TrackApplication.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder().setCategory("Site").setAction("Delete").setLabel("Wiser Air").build());
            }

            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();
                try {
                    String loginResult = comms.deleteSite(id).getResponse();
                    if (!loginResult.contains("Ok") && !loginResult.contains("OK")) {
                        return getString(R.string.processing_error);
                    }
                    return null;
                } catch (Exception e) {
                    return getString(R.string.processing_error);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                if (getActivity() != null && ((MainActivity) getActivity()).tasks != null)
                    ((MainActivity) getActivity()).tasks.remove(this);

                // removePage lowers size while it is above one, so the loop ends at a single page.
                while (adapter != null && adapter.size > 1) {
                    removePage();
                }

                if (result == null) {
                    // The site removed locally is whichever site is current at this moment, not a
                    // lookup by the id that was sent.
                    Account.getInstance().deleteSite(Account.getInstance().getCurrentSite());
                    ((MainActivity) getActivity()).mNavigationDrawerFragment.refreshNavList();

                    // With no sites left, the account-creation screen opens with the no_sites flag
                    // set to true.
                    if (Account.getInstance().getNumSites() == 0) {
                        Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
                        Bundle b = new Bundle();
                        b.putBoolean("no_sites", true);
                        intent.putExtras(b);
                        startActivity(intent);
                    }
                    refreshAdapter();
                } else {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).networkTask_loadAccountRollup();
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Deletes the account; success needs "Ok" or "OK" in the response.
     */
    private void networkTask_deleteAccount() {
        NetworkTask task = new NetworkTask(getActivity()) {
            @Override
            protected void onPreExecute() {
                Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
                        TrackApplication.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder().setCategory("Account").setAction("Delete").setLabel("Wiser Air").build());
            }

            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();
                try {
                    String loginResult = comms.deleteAccount().getResponse();

                    if (!loginResult.contains("Ok") && !loginResult.contains("OK")) {
                        return getString(R.string.processing_error);
                    }
                    return null;
                } catch (Exception e) {
                    return getString(R.string.processing_error);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                if (getActivity() != null && ((MainActivity) getActivity()).tasks != null)
                    ((MainActivity) getActivity()).tasks.remove(this);

                // Local session state is cleared only after the server confirms the delete. The
                // drawer selection and login flag follow while the activity still exists.
                if (result == null) {
                    // Clears the comms session, the Account singleton and the Facebook login
                    // session.
                    Comms.getObjInstance().clearComms();
                    Account.getInstance().clear();
                    if (LoginManager.getInstance() != null) LoginManager.getInstance().logOut();

                    if (getActivity() != null) {
                        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
                        drawerFragment.selectItem(NavigationDrawerFragment.HOME_POSITION);

                        ((MainActivity) getActivity()).unregisterWithNotificationHubs();
                        ((MainActivity) getActivity()).setLogin(true);
                    }

                } else {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).networkTask_loadAccountRollup();
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        // The login screen is opened before the task starts, so it shows at once, even if the
        // delete later fails.
        startActivity(new Intent(getActivity(), LogInActivity.class));

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Changes the password; success needs "Ok" or "OK" in the response.
     */
    private void networkTask_changePassword(final String oldPass, final String newPass) {
        NetworkTask task = new NetworkTask(getActivity()) {

            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();

                try {
                    String emailChangeResult = comms.changePassword(oldPass, newPass).getResponse();
                    if (!emailChangeResult.contains("Ok") && !emailChangeResult.contains("OK")) {
                        return getString(R.string.processing_error);
                    }
                    return null;
                } catch (Exception e) {
                    return getString(R.string.processing_error);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                if (getActivity() != null && ((MainActivity) getActivity()).tasks != null)
                    ((MainActivity) getActivity()).tasks.remove(this);

                if (result == null) { // No errors -> SUCCESS!
                    // The success toast uses the application context, so it shows even if the
                    // fragment has been detached.
                    Toast.makeText(TrackApplication.getAppContext(), R.string.password_success, Toast.LENGTH_LONG).show();
                } else {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).networkTask_loadAccountRollup();
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Changes the email. A response containing "Verification email sent" is success. Any other
     * response must be a JSON object: its Message value is returned as the error, and an object
     * without Message also counts as success. A body that is not JSON gives the processing error.
     */
    private void networkTask_changeEmail(final String newEmail) {
        NetworkTask task = new NetworkTask(getActivity()) {

            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();

                try {
                    String emailChangeResult = comms.changeEmail(newEmail).getResponse();

                    if (!emailChangeResult.contains("Verification email sent")) {
                        JSONObject object = new JSONObject(emailChangeResult);
                        if (object.has("Message")) {
                            return object.getString("Message");
                        }
                        return null;
                    }

                    return null;
                } catch (Exception e) {
                    return getString(R.string.processing_error);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                if (getActivity() != null && ((MainActivity) getActivity()).tasks != null)
                    ((MainActivity) getActivity()).tasks.remove(this);

                if (result == null) { // No errors -> SUCCESS!
                    // Success ends the session. The activity drops its notification registration,
                    // calls setLogin(true), cancels its tasks and opens the login screen. The
                    // clearing below runs even when the activity is gone.
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).unregisterWithNotificationHubs();
                        ((MainActivity) getActivity()).setLogin(true);
                        ((MainActivity) getActivity()).cancelAllNetworkTasks();
                        Intent intent = new Intent(getActivity(), LogInActivity.class);
                        startActivity(intent);
                    }
                    // cancelAll with this task as the tag cancels the Volley requests tagged with
                    // this task object.
                    VolleyComms.getInstance(TrackApplication.getAppContext()).getRequestQueue().cancelAll(this);
                    Account.getInstance().clear();
                    Comms.getObjInstance().clearComms();
                    if (LoginManager.getInstance() != null) LoginManager.getInstance().logOut();
                    Toast.makeText(TrackApplication.getAppContext(), R.string.email_changed, Toast.LENGTH_LONG).show();
                } else {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).networkTask_loadAccountRollup();
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Puts the current site by id. Callers first write the new square footage or name into that
     * site in the Account.
     */
    private void networkTask_modifySite() {
        NetworkTask task = new NetworkTask(getActivity()) {
            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();

                try {
                    String loadResult = comms.putSite(Account.getInstance().getCurrentSite().getId()).getResponse();

                    // The literal "Message" is searched here, not the string resource that the
                    // device and invite tasks use.
                    if (loadResult.contains("Message")) {
                        return getString(R.string.processing_error);
                    }

                    return null;
                } catch (Exception e) {
                    return getString(R.string.processing_error);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                if (getActivity() != null && ((MainActivity) getActivity()).tasks != null)
                    ((MainActivity) getActivity()).tasks.remove(this);

                if (result == null) {
                    // On success the current site's badges are reloaded, and the adapter is
                    // refreshed if visible.
                    networkTask_loadBadges(Account.getInstance().getCurrentSite().getId());
                    if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("Settings Fragment") != null && getFragmentManager().findFragmentByTag("Settings Fragment").isVisible()) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).networkTask_loadAccountRollup();
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Saves the account. The response must be a JSON object, and error_description marks failure.
     * Otherwise the server's values are copied back into the Account singleton.
     */
    private void networkTask_modifyAccount() {
        NetworkTask task = new NetworkTask(getActivity()) {
            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();

                try {
                    String loadResult = comms.putAccount().getResponse();

                    JSONObject jsonObj = new JSONObject(loadResult);

                    if (jsonObj.has("error_description")) {
                        return getString(R.string.processing_error);
                    } else {
                        // Each getString throws when its key is missing, which ends in the
                        // processing error with the fields set before it kept. MobilePhone alone
                        // is optional.
                        Account.getInstance().setFirstName(jsonObj.getString("FirstName"));
                        Account.getInstance().setLastName(jsonObj.getString("LastName"));
                        Account.getInstance().setCurrentEmail(jsonObj.getString("CurrentEmail"));
                        if (jsonObj.has("MobilePhone")) {
                            Account.getInstance().setMobilePhone(jsonObj.optString("MobilePhone"));
                        }
                        Account.getInstance().setAccountType(jsonObj.getString("AccountType"));
                        Account.getInstance().setPreferredLanguage(jsonObj.getString("PreferredLanguage"));
                        Account.getInstance().setTemperatureUnit(jsonObj.getString("TemperatureUnit"));
                        Account.getInstance().setLoginType(jsonObj.getString("LoginType"));
                    }

                    return null;
                } catch (Exception e) {
                    return getString(R.string.processing_error);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                if (getActivity() != null && ((MainActivity) getActivity()).tasks != null)
                    ((MainActivity) getActivity()).tasks.remove(this);

                if (result == null) { // No errors -> SUCCESS!
                    if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("Settings Fragment") != null && getFragmentManager().findFragmentByTag("Settings Fragment").isVisible()) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Logs out. The login screen opens right after the task starts, and onPostExecute clears the
     * local session whatever the result.
     */
    public void networkTask_logout() {
        NetworkTask task = new NetworkTask(getActivity()) {
            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();

                try {
                    // Only an exception makes this fail; the response body is ignored.
                    comms.logout().getResponse();

                    return null;
                } catch (Exception e) {
                    return getString(R.string.processing_error);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                // Task removal and the activity calls need an attached fragment. Clearing comms,
                // the Account and the Facebook session does not, so it runs even after detachment.
                if (getActivity() != null) {
                    if (((MainActivity) getActivity()).tasks != null)
                        ((MainActivity) getActivity()).tasks.remove(this);
                    ((MainActivity) getActivity()).unregisterWithNotificationHubs();
                    ((MainActivity) getActivity()).setLogin(true);
                }
                Comms comms = Comms.getObjInstance();
                comms.clearComms();
                Account.getInstance().clear();
                if (LoginManager.getInstance() != null) LoginManager.getInstance().logOut();

                if (getActivity() != null) {
                    NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
                    drawerFragment.selectItem(NavigationDrawerFragment.HOME_POSITION);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

        Intent intent = new Intent(getActivity(), LogInActivity.class);
        startActivity(intent);

        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Saves an address for the given site. A response containing "Message" counts as failure. On
     * success the adapter is refreshed if visible, and that site's badges are reloaded.
     */
    public void networkTask_putAddress(final Site.Address add, final String siteId) {
        NetworkTask task = new NetworkTask(getActivity()) {
            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();

                try {
                    String regResult = comms.putSiteAddress(add, siteId).getResponse();
                    if (regResult.contains("Message")) {
                        return getString(R.string.processing_error);
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    return getString(R.string.processing_error);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                if (getActivity() != null && ((MainActivity) getActivity()).tasks != null)
                    ((MainActivity) getActivity()).tasks.remove(this);

                if (result == null) {
                    if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("Settings Fragment") != null && getFragmentManager().findFragmentByTag("Settings Fragment").isVisible()) {
                        adapter.notifyDataSetChanged();
                    }
                    networkTask_loadBadges(siteId);
                } else {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).networkTask_loadAccountRollup();
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Sends the form address for normalization, converting the state and country names to codes
     * first. The response must be a JSON array of candidate addresses. An empty array gives the
     * locating error; otherwise the candidates are offered in an address picker.
     */
    private void networkTask_aboutHome(final String add1, final String add2, final String city, final String stateName,
                                       final String countryName, final String zip) {
        NetworkTask task = new NetworkTask(getActivity()) {
            // Filled on the background thread and read in onPostExecute. AsyncTask makes the
            // writes done in doInBackground visible there.
            final ArrayList<Site> sites = new ArrayList<>();

            @Override
            protected String doInBackground(Object... params) {
                Comms comms = Comms.getObjInstance();

                try {
                    String regResult = comms.normalizeAddress(add1, add2, city, lookupState(stateName),
                            zip, lookupCountry(countryName)).getResponse();

                    JSONArray jsonArray = new JSONArray(regResult);
                    // An empty array means no match was found for the address.
                    if (jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject addObj = jsonArray.getJSONObject(i);

                            // Each candidate is wrapped in a new Site carrying the current site's
                            // id.
                            Site site = new Site(Account.getInstance().getCurrentSite().getId());
                            Gson gson = new Gson();
                            Site.Address address = gson.fromJson(addObj.toString(), Site.Address.class);

                            if (jsonArray.length() == 1) {
                                if (addObj.isNull("AddressLine1") || addObj.getString("AddressLine1").trim().length() == 0) {
                                    address.setAddressLine1(add1);
                                    address.setUnnormalized(true);
                                }
                                if (add2 != null && add2.length() > 0 && addObj.optString("AddressLine2").trim().length() == 0) {
                                    address.setAddressLine2(add2);
                                    address.setUnnormalized(true);
                                }
                                if (address.getPostalCode() == null) {
                                    address.setPostalCode(zip);
                                    address.setUnnormalized(true);
                                }
                                if (address.getCity() == null) {
                                    address.setCity(city);
                                    address.setUnnormalized(true);
                                }
                                if (address.getCountry() == null) {
                                    // Country and state are filled with the displayed names, not
                                    // with the codes sent for normalization.
                                    address.setCountry(countryName);
                                    address.setUnnormalized(true);
                                }
                                if (address.getStateProvince() == null) {
                                    address.setStateProvince(stateName);
                                    address.setUnnormalized(true);
                                }
                            }
                            site.setSiteAddress(address);
                            sites.add(site);
                        }
                    } else return getString(R.string.locating_error);

                    return null;
                } catch (Exception e) {
                    return getString(R.string.processing_error);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                if (getActivity() != null && ((MainActivity) getActivity()).tasks != null)
                    ((MainActivity) getActivity()).tasks.remove(this);
                // Success shows the picker with the candidate sites, in this fragment's child
                // manager.
                if (result == null) { // No errors -> SUCCESS!
                    DialogFragment dialog = new AddressValidationDialogFragment();
                    ((AddressValidationDialogFragment) dialog).setSites(sites);
                    dialog.show(getChildFragmentManager(), "Pick Address");
                } else if (result.equalsIgnoreCase(getString(R.string.locating_error))) {
                    new NoAddressDialogFragment().show(getChildFragmentManager(), "No Address Found");
                } else {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).networkTask_loadAccountRollup();
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                        Log.d(TAG, "EXCEPTION: Exception thrown in address normalization... " + result);
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Reloads a site's badge count. The response must be a JSON object whose badges value parses
     * as an int. Success refreshes the drawer list.
     */
    private void networkTask_loadBadges(final String siteId) {
        NetworkTask task = new NetworkTask(getActivity()) {
            @Override
            protected String doInBackground(Object... params) {
                try {
                    Comms comms = Comms.getObjInstance();
                    String loadResult = comms.loadBadgeForSite(siteId).getResponse();

                    JSONObject jsonObj = new JSONObject(loadResult);
                    String badgeNum = jsonObj.getString("badges");
                    // Example: {"badges": 3} gives a count of 3. A non-numeric value makes
                    // parseInt throw and leaves the count as it was.
                    Account.getInstance().getSiteById(siteId).setBadgeCount(Integer.parseInt(badgeNum));

                    return null;

                } catch (Exception e) {
                    return "Site " + siteId + " unable to load badges..." + e.toString();
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
            }

            @Override
            protected void onPostExecute(String result) {
                if (getActivity() != null && ((MainActivity) getActivity()).tasks != null)
                    ((MainActivity) getActivity()).tasks.remove(this);
                if (result != null) {
                    // Badge failures are only logged, under an empty tag.
                    Log.d("", result);
                } else {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).mNavigationDrawerFragment.refreshNavList();
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        ((MainActivity) getActivity()).tasks.add(task);
    }

    /**
     * Pager adapter whose page count is the size counter. It also carries the site id, device id
     * and permissions that this fragment's tasks and the invites page read.
     */
    public class SettingsAdapter extends FragmentPagerAdapter {
        Context context;
        String deviceId;
        String siteId;
        /**
         * Set by addPage and handed to the invites page when that page is built.
         */
        ArrayList<AccessToken>[] permissions;
        /**
         * Starts at one, so a fresh adapter shows only the quick settings page.
         */
        int size = 1;

        public SettingsAdapter(Context _context, FragmentManager mgr) {
            super(mgr);
            this.context = _context;
        }

        @Override
        public int getCount() {
            return size;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and re-instantiate each page,
            // so the pages rebuild their views from current data. FragmentPagerAdapter reattaches
            // the fragment it already holds under the same tag rather than calling getItem again.
            return POSITION_NONE;
        }

        /**
         * Positions map to fixed pages: 0 quick settings, 1 account, 2 site, 3 device, 4 invites
         * and permissions. FragmentPagerAdapter calls this only when no fragment for the position
         * exists in the manager. The invites page therefore gets the permissions and site id
         * current when it is first built.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new QuickSettingsFragment();
            } else if (position == 1) {
                return new AccountSettingsFragment();
            } else if (position == 2) {
                return new SiteSettingsFragment();
            } else if (position == 3) {
                return new DeviceSettingsFragment();
            } else if (position == 4) {
                Fragment fragment = new SiteInvitesAndPermissionsFragment();
                ((SiteInvitesAndPermissionsFragment) fragment).setPermissions(getPermissions());
                ((SiteInvitesAndPermissionsFragment) fragment).setSite(getSiteId());
                return fragment;
            }
            // Any position past 4 yields null.
            return null;
        }

        public String getDeviceId() {
            return this.deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getSiteId() { return this.siteId; }

        public void setSiteId(String siteId) {
            this.siteId = siteId;
        }

        public ArrayList<AccessToken>[] getPermissions() { return this.permissions; }

        public void setPermissions(ArrayList<AccessToken>[] permissions) {
            this.permissions = permissions;
        }
    }
}
