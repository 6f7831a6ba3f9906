/*
 * Shows a settings list for one device, found through the site id and device id held by the parent
 * SettingsFragment. Each row's list position is kept in an int field, and those fields shift when
 * the logical device's profile has no EcoIQ. The inner adapter decides how many rows appear and
 * which can be tapped from the signed-in account's site role and its access to this device. Taps
 * open dialogs or other activities. Two background tasks refresh the device and load site access,
 * then redraw the list or open a permissions dialog.
 */
package com.fenvozo.wiserair_android.main.settings;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.AccessToken;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Device;
import com.fenvozo.wiserair_android.models.LogicalDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own item click listener, and its inner adapter reads the fragment's device,
 * logical device and row-position fields directly.
 */
public class DeviceSettingsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private final String TAG = "DeviceSettingsFragment";
    /**
     * These fonts are created in onCreateView and applied by the adapter's getView to every row it
     * builds.
     */
    Typeface latoBold, latoReg;
    /**
     * This is replaced by the freshly parsed copy once the device load finishes, so rows drawn
     * after that show server values.
     */
    Device device;
    private LogicalDevice logicalDevice;
    private OptionsAdapter adapter;
    private ListView list;
    /**
     * While true, isEnabled reports the permissions row as disabled. Both outcomes of the access
     * load reset it.
     */
    private boolean debounceDevicePermissions = false;
    /**
     * Each field is the list position of one row. The first five never change. The rest are
     * reassigned in onCreateView, and ecoIQ becomes -1 when there is no EcoIQ row, so no position
     * can match it. For example, without EcoIQ readyModes is 5 and deleteDeviceButton is 12, so an
     * admin sees 13 rows.
     */
    private int yourDeviceLabel = 0,
            deviceName = 1,
            deviceType = 2,
            modelNumber = 3,
            firmwareVersion = 4,
            ecoIQ = 5,
            readyModes = 6,
            yourStatusLabel = 7,
            connectionStatus = 8,
            lastUpdated = 9,
            devicePermissionsLabel = 10,
            devicePermissions = 11,
            otherOptionsLabel = 12,
            deleteDeviceButton = 13;

    /**
     * Records a screen view and resolves the device through the parent fragment's site id and
     * device id. The load and the list both depend on the result.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
        t.setScreenName("Device Settings");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        Account account = Account.getInstance();
        // The field is cleared first, so if any lookup in the chain below returns null, the device
        // stays null and no load is started.
        device = null;
        if (account != null && ((SettingsFragment) getParentFragment()) != null &&
                ((SettingsFragment) getParentFragment()).getSiteId() != null && account.getSiteById(((SettingsFragment) getParentFragment()).getSiteId()) != null &&
                ((SettingsFragment) getParentFragment()).getDeviceId() != null && account.getSiteById(((SettingsFragment) getParentFragment()).getSiteId()).getDeviceById(((SettingsFragment) getParentFragment()).getDeviceId()) != null)
            device = account.getSiteById(((SettingsFragment) getParentFragment()).getSiteId()).getDeviceById(((SettingsFragment) getParentFragment()).getDeviceId());

        if (device != null)
            logicalDevice = account.getSiteById(((SettingsFragment) getParentFragment()).getSiteId()).getLogicalDeviceByDeviceId(device.getId());


        // Without EcoIQ the row is dropped and the following rows move up by one
        if (logicalDevice != null && logicalDevice.getProfile() != null && !logicalDevice.getProfile().getHasEcoIQ()) {
            ecoIQ = -1;
            readyModes = 5;
            yourStatusLabel = 6;
            connectionStatus = 7;
            lastUpdated = 8;
            devicePermissionsLabel = 9;
            devicePermissions = 10;
            otherOptionsLabel = 11;
            deleteDeviceButton = 12;
        } else {
            // The defaults are restored explicitly because these fields outlive a single view
            // creation. This branch also covers a missing logical device or profile, in which case
            // the EcoIQ row is kept.
            ecoIQ = 5;
            readyModes = 6;
            yourStatusLabel = 7;
            connectionStatus = 8;
            lastUpdated = 9;
            devicePermissionsLabel = 10;
            devicePermissions = 11;
            otherOptionsLabel = 12;
            deleteDeviceButton = 13;
        }

        // Load all of the devices at the site
        if (device != null)
            networkTask_loadDevices(device.getSiteId());

        //Inflate the settings layout
        View rootView = inflater.inflate(R.layout.settings, container, false);
        latoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");
        latoReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        adapter = new OptionsAdapter(getActivity());
        list = (ListView) rootView.findViewById(R.id.listView);
        list.setAdapter((ListAdapter) adapter);
        // Because the adapter reports per-row enabled states, the ListView delivers clicks here
        // only for rows isEnabled allows.
        list.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public ListView getList() {
        return list;
    }

    public OptionsAdapter getAdapter() {
        return adapter;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Each branch compares the tapped position with the current row fields. After the no-EcoIQ
     * shift the ecoIQ branch can never match, and position 5 routes to ready modes instead.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == deviceName) {
            // The same string is used as the dialog's own tag and as its fragment tag, and it
            // selects what the settings dialog shows.
            DialogFragment dialog = new SettingsDialogFragment();
            ((SettingsDialogFragment) dialog).setTag("Device Name");
            dialog.show(getFragmentManager(), "Device Name");
        } else if (position == ecoIQ && logicalDevice != null && logicalDevice.getProfile() != null && logicalDevice.getProfile().getHasEcoIQ()) {
            DialogFragment dialog = new SettingsDialogFragment();
            ((SettingsDialogFragment) dialog).setTag("Eco IQ");
            ((SettingsDialogFragment) dialog).setDeviceId(device.getId());

            dialog.show(getFragmentManager(), "Eco IQ");

        } else if (position == readyModes && device != null && logicalDevice != null) {
            // An EcoIQ state of exactly ENABLED or SUSPENDED opens the EcoIQ lifestyle screen.
            // Otherwise the ready modes screen needs at least one logical device id and a
            // connected device. Failing both shows a toast.
            if (logicalDevice.getHmi() != null && logicalDevice.getHmi().getEcoIQState() != null && logicalDevice.getHmi().getEcoIQState().getValue() != null && (logicalDevice.getHmi().getEcoIQState().getValue().equals("ENABLED") || logicalDevice.getHmi().getEcoIQState().getValue().equals("SUSPENDED"))) {
                Intent intent = new Intent(getActivity(), EcoIQLifestyleActivity.class);
                Bundle b = new Bundle();
                // setup false tells the opened screen it is reached from settings, with the site
                // and the first logical device id as its keys.
                b.putBoolean("setup", false);

                b.putString("siteId", device.getSiteId());
                b.putString("logicalDeviceId", device.getLogicalDeviceIds().get(0));
                intent.putExtras(b);
                startActivity(intent);
            } else if (device.getLogicalDeviceIds().size() > 0 && device.isConnectionStatus()) {
                Intent intent = new Intent(getActivity(), ReadyModesActivity.class);

                Bundle b = new Bundle();
                b.putBoolean("setup", false);
                b.putString("siteId", device.getSiteId());
                b.putString("logicalDeviceId", device.getLogicalDeviceIds().get(0));
                intent.putExtras(b);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getString(R.string.setpoint_page_error), Toast.LENGTH_SHORT).show();
            }
        } else if (position == devicePermissions) {
            // This flag makes isEnabled report the permissions row as disabled, so repeated taps
            // start no further loads. It is cleared when the load finishes.
            debounceDevicePermissions = true;
            // The permissions dialog is opened only from this load's onPostExecute, once the
            // access data has arrived.
            networkTask_loadAccess();

        } else if (position == deleteDeviceButton) {
            DialogFragment dialog = new SettingsDialogFragment();
            ((SettingsDialogFragment) dialog).setTag("Delete Device");
            dialog.show(getFragmentManager(), "Delete Device");
        }
    }

    /**
     * Load the devices installed at the site
     *
     * @param siteId the site whose devices are loaded
     */
    public void networkTask_loadDevices(String siteId) {
        NetworkTask task = new NetworkTask(getActivity()) {
            Device loadedDevice;
            LogicalDevice loadedLogicalDevice;

            protected String doInBackground(Object... params) {

                Comms comms = Comms.getObjInstance();
                String msg = null;

                try {
                    String loadResult = comms.loadAllDevices(siteId).getResponse();
                    JSONArray devices = new JSONArray(loadResult);
                    for (int x = 0; x < devices.length(); x++) {
                        JSONObject jsonObj = devices.getJSONObject(x);
                        // Any element carrying error_description stops the loop and returns a
                        // message. Devices already written to Account earlier in the loop stay
                        // written. For example, with [device A, error object], A is stored but the
                        // list is not redrawn.
                        if (jsonObj.has("error_description")) {
                            msg = "Devices for site "
                                    + siteId
                                    + " could not be loaded. Please try again.";
                            return msg;
                        } else {

                            Gson gson = new Gson();
                            Device dev = gson.fromJson(jsonObj.toString(), Device.class);

                            //If we're in settings for one of the devices that was successfully loaded, update it
                            if (device.getId().equals(dev.getId())) {
                                loadedDevice = dev;


                                // The logical device is looked up from the account's site by the
                                // parent's site id, before this device is written back through
                                // setDeviceById.
                                if (dev != null)
                                    loadedLogicalDevice = Account.getInstance().getSiteById(((SettingsFragment) getParentFragment()).getSiteId()).getLogicalDeviceByDeviceId(dev.getId());

                            }

                            //Set the device at the site level
                            Account.getInstance().setDeviceById(dev.getSiteId(), dev);
                        }
                    }

                } catch (Exception e) {
                    msg = e.toString();
                }

                return msg;
            }

            protected void onProgressUpdate(String... result) {
            }

            protected void onPostExecute(String result) {
                // The loaded device is applied even when a later element failed. The list,
                // however, is redrawn only on full success.
                if (loadedDevice != null) {
                    device = loadedDevice;
                    logicalDevice = loadedLogicalDevice;
                }
                if (result == null)
                    //Everything was successful, refresh the list to show the loaded values
                    list.invalidateViews();
                else {
                    Log.d(TAG, "EXCEPTION: Exception thrown in load Device... " + result);
                }
            }
        };
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // waiting on the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);


    }

    /**
     * Load the access map for the device's site and show the device permissions
     */
    private void networkTask_loadAccess() {
        NetworkTask task = new NetworkTask(getActivity()) {
            ArrayList<AccessToken>[] permissions;

            protected String doInBackground(Object... params) {

                Comms comms = Comms.getObjInstance();
                String msg = null;

                // Index 0: read-write, 1: read-only, 2: no access
                permissions = new ArrayList[3];
                for (int i = 0; i < permissions.length; i++) {
                    permissions[i] = new ArrayList<>();
                }

                try {
                    String loadResult = comms.loadAccess(device.getSiteId()).getResponse();
                    JSONArray jsonArray = new JSONArray(loadResult);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject access = jsonArray.getJSONObject(i);

                        // getString throws if any of these keys is missing, so one incomplete
                        // entry fails the whole load.
                        AccessToken token = new AccessToken(access.getString("AccountId"), access.getString("SiteRole"), access.getString("FirstName"), access.getString("LastName"), access.getString("CurrentEmail"), access.getString("MobilePhone"));
                        JSONObject deviceRoles = access.getJSONObject("DeviceRoles");

                        // Retrieve all device roles and place them on the token
                        for (Device dev : Account.getInstance().getSiteById(device.getSiteId()).getDevices()) {
                            // A role is read for every device at the site. If DeviceRoles lacks an
                            // id, getString throws and the load ends with an error message.
                            token.addDeviceAccess(dev.getId(), deviceRoles.getString(dev.getId()));
                        }

                        // If the token's account id is the same as our account's id, store it on the site
                        if (Account.getInstance().getId().equals(token.getAccountId())) {
                            Account.getInstance().getSiteById(device.getSiteId()).setAccess(token);
                        }

                        // A role other than RW, RO or NO leaves the token in no bucket, so it does
                        // not appear in the dialog.
                        if (token.getDeviceAccess(device.getId()).equals("RW")) {
                            permissions[0].add(token);
                        } else if (token.getDeviceAccess(device.getId()).equals("RO")) {
                            permissions[1].add(token);
                        } else if (token.getDeviceAccess(device.getId()).equals("NO")) {
                            permissions[2].add(token);
                        }


                    }

                } catch (Exception e) {
                    msg = e.toString();
                }

                return msg;
            }

            protected void onProgressUpdate(String... result) {
            }

            // On success the dialog receives the three buckets and the current device. Both
            // branches clear the debounce flag so the permissions row can be tapped again.
            protected void onPostExecute(String result) {
                if (result == null) {
                    DialogFragment dialog = new DevicePermissionsDialogFragment();
                    ((DevicePermissionsDialogFragment) dialog).setPermissions(permissions);
                    ((DevicePermissionsDialogFragment) dialog).setDevice(device);
                    dialog.show(getFragmentManager(), "Device Permissions");
                    debounceDevicePermissions = false;

                } else {
                    debounceDevicePermissions = false;
                    ((MainActivity) getActivity()).networkTask_loadAccountRollup();
                    Toast.makeText(getActivity(), getString(R.string.access_error), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "EXCEPTION: Exception thrown in loadAccess... " + result);
                }

            }
        };
        // Plain execute queues this task on AsyncTask's default serial executor, unlike the device
        // load.
        task.execute(this);

    }

    /**
     * The rows are derived from the fragment's position fields, not from a data list. It has no
     * items or ids, and observers are ignored, so the fragment redraws changes with
     * invalidateViews.
     */
    public class OptionsAdapter implements ListAdapter {

        private Context context;

        public OptionsAdapter(Context _context) {
            context = _context;
        }

        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row, so section labels and
            // read-only info rows do not respond to taps.
            return false;
        }

        /**
         * Reads the signed-in account's access for the device's site. ADMIN or OWNER enables name,
         * EcoIQ, ready modes, permissions and delete. FULL or LIMITED with RW enables the same
         * rows except delete. FULL with RO enables only permissions. Any other combination enables
         * nothing. Any exception, such as a missing access token or device, yields false.
         */
        public boolean isEnabled(int pos) {
            boolean value = false;
            try {
                String accessSiteRole = Account.getInstance().getSiteById(device.getSiteId()).getAccess().getSiteRole();
                String deviceAccess = Account.getInstance().getSiteById(device.getSiteId()).getAccess().getDeviceAccess(device.getId());

                if (accessSiteRole.equals("ADMIN") || accessSiteRole.equals("OWNER")) {
                    // Since ecoIQ is -1 without EcoIQ, that test matches no real position, and the
                    // other rows keep their shifted values.
                    if (pos == deviceName || pos == ecoIQ || pos == readyModes || (pos == devicePermissions && !debounceDevicePermissions) || pos == deleteDeviceButton) {
                        value = true;
                    } else
                        value = false;
                } else if ((accessSiteRole.equals("FULL") || accessSiteRole.equals("LIMITED")) && deviceAccess.equals("RW")) {
                    if (pos == deviceName || pos == ecoIQ || pos == readyModes || (pos == devicePermissions && !debounceDevicePermissions))
                        value = true;
                    else
                        value = false;
                } else if (accessSiteRole.equals("FULL")) {
                    if (deviceAccess.equals("RO")) {
                        if (pos == devicePermissions && !debounceDevicePermissions)
                            value = true;
                        else
                            value = false;
                    }
                }
            } catch (Exception e) {
                value = false;
            }
            return value;
        }

        /**
         * The count cuts the list off after a role-dependent row. ADMIN or OWNER sees all rows
         * through delete: 14 with EcoIQ, 13 without. FULL sees rows through permissions: 12 or 11.
         * Other roles see rows through last updated: 10 or 9. For example, FULL without EcoIQ
         * gives devicePermissions 10 + 1 = 11, which hides the other options label and the delete
         * row.
         */
        public int getCount() {
            int value = 0;
            try {
                String accessSiteRole = Account.getInstance().getSiteById(device.getSiteId()).getAccess().getSiteRole();

                if (accessSiteRole.equals("ADMIN") || accessSiteRole.equals("OWNER")) {
                    value = deleteDeviceButton + 1;
                } else if (accessSiteRole.equals("FULL")) {
                    value = devicePermissions + 1;
                } else {
                    value = lastUpdated + 1;
                }
            } catch (Exception e) {
                // When access cannot be read, the count stays 0 and the list shows nothing until a
                // later redraw finds the access.
                Log.d(TAG, "EXCEPTION: Exception thrown in getCount of DeviceSettingsFragment OptionsAdapter... " + e.toString());
            }

            return value;
        }

        public Object getItem(int pos) {
            return null;
        }

        public long getItemId(int pos) {
            return 0;
        }

        /**
         * A single view type is reported, and getView inflates a fresh row on each call instead of
         * reusing convertView.
         */
        public int getItemViewType(int pos) {
            return 0;
        }

        /**
         * First picks one of three layouts by position and sets the left font, then fills in the
         * text for that position. Only the detail layout has a right-hand TextView, so
         * listItemDetail is set only on those rows.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {

            View v;
            TextView listItemLeft;
            TextView listItemDetail = null;

            //Section labels
            if (pos == yourDeviceLabel || pos == yourStatusLabel || pos == devicePermissionsLabel || pos == otherOptionsLabel) {
                v = View.inflate(context, R.layout.settings_label, null);

                try {
                    // A primary color of 0 is treated as unset and leaves the layout's own
                    // separator color. The color comes from the current site, not necessarily the
                    // device's site.
                    if (Account.getInstance().getCurrentSite().getPrimaryColor() != 0)
                        v.findViewById(R.id.item_separator).setBackgroundColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                } catch (Exception e) {
                    Log.d(TAG, "EXCEPTION: Exception thrown in item_separator color load... " + e.toString());
                }
                listItemLeft = (TextView) v.findViewById(R.id.listItemLeft);
                listItemLeft.setTypeface(latoBold);

            } else if (pos == readyModes || pos == deleteDeviceButton) {
                v = View.inflate(context, R.layout.settings_single_text, null);
                listItemLeft = (TextView) v.findViewById(R.id.listItemLeft);
                listItemLeft.setTypeface(latoReg);

            } else if (pos == devicePermissions) {
                v = View.inflate(context, R.layout.settings_single_text, null);
                listItemLeft = (TextView) v.findViewById(R.id.listItemLeft);
                listItemLeft.setTypeface(latoReg);

                listItemLeft.setText(getString(R.string.device_permissions));

            } else {
                // Name, type, model, firmware, EcoIQ, connection and last updated fall here, so
                // each has a detail TextView.
                v = View.inflate(context, R.layout.settings_text, null);
                listItemLeft = (TextView) v.findViewById(R.id.listItemLeft);
                listItemLeft.setTypeface(latoReg);

                //Right items
                listItemDetail = (TextView) v.findViewById(R.id.listItemDetail);
                listItemDetail.setTypeface(latoReg);
            }

            // The tag holds the position as a string.
            v.setTag(String.valueOf(pos));

            if (pos == yourDeviceLabel) {
                listItemLeft.setText(getString(R.string.MY_DEVICE));
            } else if (pos == deviceName) {
                // Device Name
                listItemLeft.setText(getString(R.string.Device_Name));
                if (device != null && device.getName() != null)
                    listItemDetail.setText(device.getName());
                else
                    listItemDetail.setText(getString(R.string.nullstr));
            } else if (pos == deviceType) {
                // Device Type
                listItemLeft.setText(getString(R.string.Device_Type));
                if (device != null && device.getType() != null)
                    listItemDetail.setText(localizeType(device.getType()));
                else
                    listItemDetail.setText(getString(R.string.nullstr));
            } else if (pos == modelNumber) {
                // model number
                listItemLeft.setText(getString(R.string.model_number));
                if (device != null && device.getModelNumber() != null)
                    listItemDetail.setText(device.getModelNumber());
                else
                    listItemDetail.setText(getString(R.string.nullstr));
            } else if (pos == firmwareVersion) {
                // firmware version
                listItemLeft.setText(getString(R.string.firmware_version));
                if (device != null && device.getFirmwareVersion() != null)
                    listItemDetail.setText(device.getFirmwareVersion());
                else
                    listItemDetail.setText(getString(R.string.nullstr));
            } else if (pos == ecoIQ && logicalDevice != null && logicalDevice.getProfile() != null && logicalDevice.getProfile().getHasEcoIQ()) {
                // EcoIQ setting
                listItemLeft.setText(R.string.eco_iq);
                if (logicalDevice != null && logicalDevice.getHmi() != null && logicalDevice.getHmi().getEcoIQState() != null && logicalDevice.getHmi().getEcoIQState().getValue() != null) {
                    if (logicalDevice.getHmi().getEcoIQState().getValue().toUpperCase().equals("ENABLED"))
                        listItemDetail.setText(getString(R.string.on));
                    else if (logicalDevice.getHmi().getEcoIQState().getValue().toUpperCase().equals("DISABLED"))
                        listItemDetail.setText(getString(R.string.off));
                    else if (logicalDevice.getHmi().getEcoIQState().getValue().toUpperCase().equals("SUSPENDED"))
                        listItemDetail.setText(getString(R.string.paused));
                } else {
                    listItemDetail.setText(getString(R.string.nullstr));
                }
            } else if (pos == readyModes) {
                // The label follows the same ENABLED or SUSPENDED test the click handler uses to
                // pick the EcoIQ screen, so the label matches the screen opened.
                if (logicalDevice != null && logicalDevice.getHmi() != null && logicalDevice.getHmi().getEcoIQState() != null && logicalDevice.getHmi().getEcoIQState().getValue() != null && (logicalDevice.getHmi().getEcoIQState().getValue().equals("ENABLED") || logicalDevice.getHmi().getEcoIQState().getValue().equals("SUSPENDED"))) {
                    listItemLeft.setText(getString(R.string.eco_iq_settings));
                } else {
                    listItemLeft.setText(getString(R.string.profile_setpoints));
                }
            } else if (pos == yourStatusLabel) {
                listItemLeft.setText(getString(R.string.MY_STATUS));
            } else if (pos == connectionStatus) {
                // Connection Status
                listItemLeft.setText(getString(R.string.Connection_Status));
                if (device != null && device.isConnectionStatus()) {
                    listItemDetail.setText(getString(R.string.Connected));
                    // Connected is green, and anything else, including a null device, shows
                    // Disconnected in red.
                    listItemDetail.setTextColor(getResources().getColor(R.color.SENowGreen));

                } else {
                    listItemDetail.setText(getString(R.string.Disconnected));
                    listItemDetail.setTextColor(getResources().getColor(R.color.red));
                }
            } else if (pos == lastUpdated) {
                // Last Updated

                listItemLeft.setText(getString(R.string.Last_Updated));
                // The parser expects a timestamp with a T separator and a time zone field. The
                // display pattern follows the device's 12 or 24 hour setting and the default
                // locale.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzzzz", Locale.US);
                SimpleDateFormat print;
                if (!DateFormat.is24HourFormat(getActivity()))
                    print = new SimpleDateFormat("MMMM d, y h:mm a", Locale.getDefault());
                else
                    print = new SimpleDateFormat("MMMM d, y HH:mm", Locale.getDefault());
                try {
                    // A null or non-matching timestamp throws here, which is only logged, so the
                    // detail keeps the layout's default text.
                    Date d = df.parse(device.getLastUpdated());
                    listItemDetail.setText(print.format(d));
                } catch (Exception e) {
                    Log.d(TAG, "EXCEPTION: Exception updating device last updated... " + e.toString());
                }

            } else if (pos == devicePermissionsLabel) {
                listItemLeft.setText(getString(R.string.DEVICE_PERMISSIONS));
            } else if (pos == otherOptionsLabel) {
                listItemLeft.setText(getString(R.string.OTHER_OPTIONS));
            } else if (pos == deleteDeviceButton) {
                // The delete row is drawn in red text.
                listItemLeft.setTextColor(getResources().getColor(R.color.red));
                listItemLeft.setText(getString(R.string.Delete_Device));
            }

            return v;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * This reports non-empty even when getCount returns 0.
         */
        public boolean isEmpty() {
            return false;
        }

        /**
         * Registration is ignored, so the list never hears of data changes. The fragment redraws
         * it directly instead.
         */
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        /**
         * Maps the server's type code to a localized label. An unknown code gives an empty string,
         * and callers check for null before calling.
         */
        public String localizeType(String type) {
            if (type.equals("THERMOSTAT"))
                return getString(R.string.thermostat);
            else if (type.equals("METER"))
                return getString(R.string.meter);
            else
                return "";
        }
    }
}
