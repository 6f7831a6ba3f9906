/*
 * Builds the quick settings screen as a parallax list. The list's header shows the current site's
 * image, and each row is a card drawn from the Account singleton. Row 0 is the site card with a
 * map, the last row is the account card, and each row between them is the card for one logical
 * device, where row p reads logical device p - 1. onCreateView loads the shared fonts, builds the
 * adapter and hands it the saved state, so the site card's MapView can be created with that state.
 * The fragment then forwards its lifecycle events to that MapView once it exists. Card buttons
 * open dialogs, activities or pages of the parent SettingsFragment, and logout clears the session
 * and starts the login screen.
 */
package com.fenvozo.wiserair_android.main.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.poliveira.apps.parallaxlistview.ParallaxListView;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.comms.VolleyComms;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.createAccount.CreateAccountActivity;
import com.fenvozo.wiserair_android.main.login.LogInActivity;
import com.fenvozo.wiserair_android.main.navigationDrawer.NavigationDrawerFragment;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Device;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.Site;

/**
 * Defines a logic to show quick settings items
 *
 */
public class QuickSettingsFragment extends Fragment implements AdapterView.OnItemClickListener  {
    /**
     * Tag for the debug messages logged when the header image, the map or the logout cleanup
     * throws.
     */
    private static final String TAG = "QuickSettingsFragment";
    /**
     * Bold and regular typefaces are static and reloaded on every onCreateView. Every card setup
     * method applies them, so cards must not be bound before onCreateView has run.
     */
    private static Typeface fontBold;
    private static Typeface fontReg;
    /**
     * The site card's MapView. It stays null until setupSiteCard inflates a new site card, so each
     * lifecycle override below forwards to it only when it is set.
     */
    private MapView mapView;
    /**
     * Taken from mapView each time the site card is bound; it receives the site marker and the
     * camera move.
     */
    private GoogleMap map;

    char bullet = 0x2022;   // Symbol used to separate elements

    /**
     * Created in onCreateView and handed out by getAdapter; null before the view exists.
     */
    private QuickAdapter adapter;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment after a
     * configuration change or process restart.
     */
    public QuickSettingsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        final View rootView = inflater.inflate(R.layout.quick_settings, container, false);
        // Loaded before the adapter is created, since every card setup reads these static
        // typefaces.
        fontBold = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Lato-Bold.ttf");
        fontReg = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Lato-Regular.ttf");

        adapter = new QuickAdapter(getActivity());

        // The list is the library's parallax list, which scrolls the header image at its own rate
        // above the cards.
        ParallaxListView list = (ParallaxListView) rootView.findViewById(R.id.listView);
        ImageView image = new ImageView(getActivity());
        // Any exception while reading the current site's image, for example when there is no
        // current site yet, falls back to the stock sunny drawable.
        try {
            image.setImageDrawable(Account.getInstance().getCurrentSite().getImage());
        } catch(Exception e) {
            image.setImageResource(R.drawable.weather_stock_sunny3);
            Log.d(TAG, "EXCEPTION: Exception thrown in quick settings image set... " + e.toString());
        }

        // Covers a site whose image is null, which raises no exception above but would leave the
        // header blank.
        if(image.getDrawable() == null) {
            image.setImageResource(R.drawable.weather_stock_sunny3);
        }

        // Header height in raw pixels, because AbsListView.LayoutParams takes pixel sizes: 250 in
        // landscape and 500 in any other orientation.
        AbsListView.LayoutParams params;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 250);
        } else {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500);
        }
        image.setLayoutParams(params);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        list.setParallaxView(image);
        list.setAdapter(adapter);
        // Item clicks reach onItemClick, which is empty; all card actions are wired to buttons
        // inside each card instead.
        list.setOnItemClickListener(this);

        // Kept by the adapter and passed to MapView.onCreate only when setupSiteCard inflates a
        // new site card.
        adapter.setSavedInstanceState(savedInstanceState);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }

    /**
     * Returns the adapter built in onCreateView, or null if the view has not been created yet.
     */
    public QuickAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Left empty because every row reports isEnabled false, and card behaviour comes from the
     * button listeners set in the setup methods.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

    }

    /**
     * A MapView needs its host's lifecycle callbacks forwarded to it. Each override here calls
     * super and then the matching MapView method, but only after a site card has set mapView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mapView != null) {
            mapView.onDestroy();
        }
    }

    /**
     * Lets the map free its caches when the system runs low on memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * The map saves its own state into the same bundle that later comes back through onCreateView
     * to the adapter.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Resumes map rendering; it is skipped while no site card has been created.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(mapView != null) {
            mapView.onResume();
        }
    }

    /**
     * Pauses the map together with the fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(mapView != null) {
            mapView.onPause();
        }
    }

    // ====================================================================================================
    // Internal Helper Functions
    // ====================================================================================================

    // Helper function to check if a device is connected
    private boolean isDeviceConnected(int position) {
        // position is a list position, so the logical device index is position - 1; position 1
        // reads device 0. The method returns true only when every link in the chain exists and the
        // HMI status equals "ONLINE" exactly, with case counting. An empty device list or any null
        // gives false. Callers must pass a device-card position from 1 to the device count, since
        // only size > 0 is checked before get(position - 1).
        if(Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0 && Account.getInstance().getCurrentSite().getLogicalDevices().get(position - 1) != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(position - 1).getHmi() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(position - 1).getHmi().getStatus() != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(position - 1).getHmi().getStatus().equals("ONLINE")) {
            return true;
        } else {
            return false;
        }
    }

    // Helper function to check if a user has RW device access
    private boolean hasFullDevicePermissions(int position) {
        // Looks up the site's access entry for the deviceId of logical device position - 1 and
        // returns true only when it equals "RW". A missing site, access table, device, id or entry
        // gives false. The same device-card position rule as isDeviceConnected applies.
        if (Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getAccess() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() != 0 && Account.getInstance().getCurrentSite().getLogicalDevices().get(position - 1) != null && Account.getInstance().getCurrentSite().getLogicalDevices().get(position - 1).getDeviceId() != null && Account.getInstance().getCurrentSite().getAccess().getDeviceAccess(Account.getInstance().getCurrentSite().getLogicalDevices().get(position - 1).getDeviceId()) != null && Account.getInstance().getCurrentSite().getAccess().getDeviceAccess(Account.getInstance().getCurrentSite().getLogicalDevices().get(position - 1).getDeviceId()).equals("RW")) {
            return true;
        } else {
            return false;
        }
    }

    // ====================================================================================================
    // QUICK ADAPTER LOGIC
    // ====================================================================================================

    /**
     * Represents a quick adapter to show items for Quick Settings page.
     */
    public class QuickAdapter implements ListAdapter {
        /**
         * Activity context, used to load the spinner animation for loading cards in getView.
         */
        private Context context;
        /**
         * Saved state from onCreateView, read only when a new site card creates its MapView.
         */
        private Bundle savedInstanceState;

        public QuickAdapter(Context _context) {
            this.context = _context;
        }

        public void setSavedInstanceState(Bundle savedInstanceState) {
            this.savedInstanceState = savedInstanceState;
        }

        /**
         * Every row reports the same view type, so the list may pass a recycled view of any card
         * kind to getView. Each setup method checks the holder class in the tag before reusing a
         * view and inflates a new card otherwise.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Never empty, because getCount is at least 1.
         */
        @Override
        public boolean isEmpty() {
            return false;
        }

        /**
         * Observers are dropped, so the adapter never notifies the list of data changes; rows are
         * refreshed only when the list asks for views again.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Not necessary
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Not necessary
        }

        /**
         * Together with isEnabled returning false for every row, rows are not selectable as list
         * items; only the buttons inside the cards react.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * The row count follows how far the account data has loaded. With no current site it is 1,
         * a single loading card. When the device list size matches the site's logical device id
         * list, it is devices + 2: site card, one card per device, account card. For example, 2
         * devices and 2 ids give 4. Otherwise it is 3: site card, one loading card and account
         * card, while devices are still arriving.
         */
        @Override
        public int getCount() {
            if(Account.getInstance().getCurrentSite() == null)
                return 1;
            else if(Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() == Account.getInstance().getCurrentSite().getLogicalDeviceIds().size())
                return Account.getInstance().getCurrentSite().getLogicalDevices().size() + 2;
            else {
                return 3;
            }
        }

        /**
         * No item objects exist; each card reads directly from the Account singleton, and ids are
         * unused since hasStableIds is false.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Chooses the card by position. Position 0 is the site card, or a spinning loading card
         * while there is one row only, no site or no site name. The last row is the account card.
         * Rows between are device cards when the device list is complete, and loading cards
         * otherwise. With a count of 4: 0 is the site, 1 and 2 are devices, 3 is the account.
         * Positions past the count return null.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;

            if (position >= getCount()) {
                return null;
            } else {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // Position 0 is tested before the last-row check, so with a count of 1 the single
                // row is a loading card rather than the account card.
                if (position == 0) {
                    if (getCount() == 1 || Account.getInstance().getCurrentSite() == null || Account.getInstance().getCurrentSite().getSiteName() == null) {
                        view = inflater.inflate(R.layout.loading_card, parent, false);

                        // Loading cards are inflated fresh each time, never reused, so their
                        // spinner animation is started on every bind.
                        Animation rot = AnimationUtils.loadAnimation(context, R.anim.refresh_rotate);
                        View cardLoad = view.findViewById(R.id.card_load);
                        cardLoad.startAnimation(rot);
                    } else {
                        view = setupSiteCard(convertView, parent, inflater);

                    }
                } else if (position == getCount() - 1) {
                    // The last row is always the account card, whether or not the devices have
                    // loaded.
                    view = setupAccountCard(convertView, parent, inflater);
                } else if (Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() == Account.getInstance().getCurrentSite().getLogicalDeviceIds().size()){
                    view = setupDeviceCards(position, convertView, parent, inflater);
                } else {
                    view = inflater.inflate(R.layout.loading_card, parent, false);
                    Animation rot = AnimationUtils.loadAnimation(context, R.anim.refresh_rotate);
                    View cardLoad = view.findViewById(R.id.card_load);
                    cardLoad.startAnimation(rot);
                }
            }
            return view;
        }

        /**
         * Binds the card at the given list position. Name, modes, EcoIQ and access come from
         * logical device position - 1, and model number and firmware come from the site's device
         * list entry position - 1, looked up again by its id. All values are filled in one try,
         * and any exception switches the card to its spinner and disables the edit button.
         * Listeners are attached afterwards, and clickability is set again after them because
         * setOnClickListener makes a view clickable.
         */
        @NonNull
        // Loading Device Cards (for each device of these)
        private View setupDeviceCards(final int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
            View view;
            DeviceCardHolder deviceCardHolder;
            final Site currentSite;
            final Device device;

            // Site and device are resolved into final locals so the click listeners below capture
            // the values current at bind time.
            Account account = Account.getInstance();
            Site site = null;
            Device device1 = null;
            if (account != null) {
                site = account.getCurrentSite();
                if (site != null) {
                    // Indexes the site's device list with the same position - 1 as the logical
                    // devices, then fetches that device by its id.
                    String deviceId = site.getDevices().get(position - 1).getId();
                    device1 = site.getDeviceById(deviceId);
                }
            }
            currentSite = site;
            device = device1;

            // The recycled view is reused only if its tag is a DeviceCardHolder; with one shared
            // view type it might be a site or account card instead.
            if (convertView != null && convertView.getTag() instanceof DeviceCardHolder) {
                deviceCardHolder = (DeviceCardHolder) convertView.getTag();
                view = convertView;
            } else {
                view = inflater.inflate(R.layout.device_card, parent, false);
                deviceCardHolder = new DeviceCardHolder();
                deviceCardHolder.editView = (TextView) view.findViewById(R.id.edit_view);
                deviceCardHolder.cardLoad = (ImageView) view.findViewById(R.id.card_load);
                deviceCardHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                deviceCardHolder.deviceDetail = (TextView) view.findViewById(R.id.model_number_text);
                deviceCardHolder.editButton = view.findViewById(R.id.edit_device_button);
                deviceCardHolder.editTitle = (TextView) view.findViewById(R.id.edit_device_title);
                deviceCardHolder.deviceImage = (ImageView) view.findViewById(R.id.imageView);

                deviceCardHolder.systemButton = view.findViewById(R.id.system_mode_button);
                deviceCardHolder.systemView = (TextView) view.findViewById(R.id.system_mode_view);
                deviceCardHolder.systemTitle = (TextView) view.findViewById(R.id.system_mode_title);
                deviceCardHolder.systemValue = (TextView) view.findViewById(R.id.system_mode_value);
                deviceCardHolder.ecoIqButton = view.findViewById(R.id.ecoiq_button);
                deviceCardHolder.ecoIqView = (TextView) view.findViewById(R.id.ecoiq_view);
                deviceCardHolder.ecoIqTitle = (TextView) view.findViewById(R.id.ecoiq_title);
                deviceCardHolder.ecoIqValue = (TextView) view.findViewById(R.id.ecoiq_value);
                deviceCardHolder.fanButton = view.findViewById(R.id.fan_mode_button);
                deviceCardHolder.fanView = (TextView) view.findViewById(R.id.fan_mode_view);
                deviceCardHolder.fanTitle = (TextView) view.findViewById(R.id.fan_mode_title);
                deviceCardHolder.fanValue = (TextView) view.findViewById(R.id.fan_mode_value);
                view.setTag(deviceCardHolder);
            }

            // Glyphs come from an icon font asset that is created anew on every bind; each
            // character code picks one glyph in that font.
            deviceCardHolder.editView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/schneider-ico.ttf"));
            deviceCardHolder.editView.setText(Character.valueOf((char) 0xE6BC).toString());

            deviceCardHolder.systemView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/schneider-ico.ttf"));
            deviceCardHolder.systemView.setText(Character.valueOf((char) 0xE6B9).toString());

            deviceCardHolder.ecoIqView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/schneider-ico.ttf"));
            // With EcoIQ on the profile, the third button shows the EcoIQ glyph and title;
            // otherwise it is labelled ready modes. This matches the ecoIqButton listener, which
            // opens ReadyModesActivity for devices whose profile lacks EcoIQ.
            if (currentSite != null && currentSite.getLogicalDevices() != null && currentSite.getLogicalDevices().get(position - 1) != null && currentSite.getLogicalDevices().get(position - 1).getProfile() != null && currentSite.getLogicalDevices().get(position - 1).getProfile().getHasEcoIQ() == Boolean.TRUE)
            {
                deviceCardHolder.ecoIqView.setText(Character.valueOf((char) 0xE6C2).toString());
                deviceCardHolder.ecoIqTitle.setText(getString(R.string.eco_iq));
            } else {
                deviceCardHolder.ecoIqView.setText(Character.valueOf((char) 0xE6C4).toString());
                deviceCardHolder.ecoIqTitle.setText(getString(R.string.ready_modes));
            }

            deviceCardHolder.fanView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/schneider-ico.ttf"));
            deviceCardHolder.fanView.setText(Character.valueOf((char) 0xE6B8).toString());

            // Text views use the shared static typefaces loaded in onCreateView.
            deviceCardHolder.deviceName.setTypeface(fontBold);
            deviceCardHolder.deviceDetail.setTypeface(fontReg);
            deviceCardHolder.editTitle.setTypeface(fontBold);
            deviceCardHolder.systemTitle.setTypeface(fontBold);
            deviceCardHolder.systemValue.setTypeface(fontReg);
            deviceCardHolder.ecoIqTitle.setTypeface(fontBold);
            deviceCardHolder.ecoIqValue.setTypeface(fontReg);
            deviceCardHolder.fanTitle.setTypeface(fontBold);
            deviceCardHolder.fanValue.setTypeface(fontReg);
            // Records whether the try below finished; it is checked again after the listeners are
            // attached.
            boolean loaded = false;
            try {
                // Each field is set only when its whole chain is present. A missing value leaves
                // whatever the view already shows, which on a recycled card is the text from its
                // previous bind.
                if (currentSite != null && currentSite.getLogicalDevices() != null && currentSite.getLogicalDevices().get(position - 1) != null && currentSite.getLogicalDevices().get(position - 1).getName() != null)
                    deviceCardHolder.deviceName.setText(currentSite.getLogicalDevices().get(position - 1).getName());
                // The detail reads model number, bullet, firmware version, as "<model> •
                // <firmware>", and only when both values exist.
                if (device != null && device.getModelNumber() != null && device.getFirmwareVersion() != null)
                    deviceCardHolder.deviceDetail.setText(device.getModelNumber() + " " + bullet + " " + device.getFirmwareVersion());
                // System Mode Value
                if (currentSite != null && currentSite.getLogicalDevices() != null && currentSite.getLogicalDevices().get(position - 1) != null && currentSite.getLogicalDevices().get(position - 1).getHmi() != null && currentSite.getLogicalDevices().get(position - 1).getHmi().getMode() != null && currentSite.getLogicalDevices().get(position - 1).getHmi().getMode().getValue() != null) {
                    String systemModeValue = currentSite.getLogicalDevices().get(position - 1).getHmi().getMode().getValue();
                    // Modes other than the four matched below show the nullstr text.
                    String systemText = getString(R.string.nullstr);
                    // The color is reset to dark gray first so a recycled card that showed
                    // emergency heat does not keep red text.
                    deviceCardHolder.systemValue.setTextColor(getResources().getColor(R.color.SEDarkGray));
                    // Emergency heat, when its value is the string "true", takes the place of the
                    // mode name and is shown in red.
                    if (currentSite.getLogicalDevices().get(position - 1).getHmi().getEmergencyHeat() != null && currentSite.getLogicalDevices().get(position - 1).getHmi().getEmergencyHeat().getValue() != null && currentSite.getLogicalDevices().get(position - 1).getHmi().getEmergencyHeat().getValue().equals("true")) {
                        systemText = getString(R.string.emergency_heat_abbreviation);
                        deviceCardHolder.systemValue.setTextColor(getResources().getColor(R.color.red));
                    } else if (systemModeValue.equals("Auto"))
                        systemText = getString(R.string.auto);
                    else if (systemModeValue.equals("Heating"))
                        systemText = getString(R.string.heat);
                    else if (systemModeValue.equals("Cooling"))
                        systemText = getString(R.string.cool);
                    else if (systemModeValue.equals("Off"))
                        systemText = getString(R.string.off);
                    deviceCardHolder.systemValue.setText(systemText);
                }
                // Eco IQ Value
                if (currentSite != null && currentSite.getLogicalDevices() != null && currentSite.getLogicalDevices().get(position - 1) != null && currentSite.getLogicalDevices().get(position - 1).getProfile() != null && currentSite.getLogicalDevices().get(position - 1).getProfile().getHasEcoIQ() == Boolean.TRUE && currentSite.getLogicalDevices().get(position - 1).getHmi() != null && currentSite.getLogicalDevices().get(position - 1).getHmi().getEcoIQState() != null && currentSite.getLogicalDevices().get(position - 1).getHmi().getEcoIQState().getValue() != null) {
                    // The state is uppercased before matching, so "enabled" and "Enabled" both
                    // show the on text.
                    String ecoIQStateValue = currentSite.getLogicalDevices().get(position - 1).getHmi().getEcoIQState().getValue().toUpperCase();
                    // States other than enabled, disabled and suspended show the nullstr text; the
                    // value is set only for devices whose profile has EcoIQ.
                    String ecoIQText = getString(R.string.nullstr);
                    if (ecoIQStateValue.equals("ENABLED"))
                        ecoIQText = getString(R.string.on);
                    else if (ecoIQStateValue.equals("DISABLED"))
                        ecoIQText = getString(R.string.off);
                    else if (ecoIQStateValue.equals("SUSPENDED"))
                        ecoIQText = getString(R.string.paused);
                    deviceCardHolder.ecoIqValue.setText(ecoIQText);
                }
                // Fan Value
                if (currentSite != null && currentSite.getLogicalDevices() != null && currentSite.getLogicalDevices().get(position - 1) != null && currentSite.getLogicalDevices().get(position - 1).getHmi() != null && currentSite.getLogicalDevices().get(position - 1).getHmi().getFan() != null && currentSite.getLogicalDevices().get(position - 1).getHmi().getFan().getValue() != null) {
                    String fanValue = currentSite.getLogicalDevices().get(position - 1).getHmi().getFan().getValue();
                    String fanText = getString(R.string.nullstr);
                    // "Auto" and "On" map directly to their labels, "Cycle" adds a duration label
                    // after " - ", and any other value shows nullstr.
                    if (fanValue.equals("Auto"))
                        fanText = getString(R.string.auto);
                    else if (fanValue.equals("Cycle")) {
                        fanText = getString(R.string.cycle) + " - ";
                        // The duration is normalised through Double, so "15" and "15.0" both
                        // become "15.0" and match the 15 label, while "20" becomes "20.0" and
                        // shows nullstr. A missing or non-numeric duration throws, and the catch
                        // below turns the card into its loading state.
                        String fanCycleDuration = String.valueOf(Double.parseDouble(currentSite.getLogicalDevices().get(position - 1).getHmi().getFanCycleDuration().getValue()));
                        if (fanCycleDuration.equals("15.0"))
                            fanText += getString(R.string.cycle_15);
                        else if (fanCycleDuration.equals("30.0"))
                            fanText += getString(R.string.cycle_30);
                        else if (fanCycleDuration.equals("45.0"))
                            fanText += getString(R.string.cycle_45);
                        else
                            fanText += getString(R.string.nullstr);
                    } else if (fanValue.equals("On"))
                        fanText = getString(R.string.on);
                    deviceCardHolder.fanValue.setText(fanText);
                }
                // Set clickable because all values loaded
                deviceCardHolder.editButton.setClickable(true);
                loaded = true;
                // A running animation means this recycled card was earlier bound in the loading
                // state. The spinner is stopped and hidden, and the device image is shown again.
                if(deviceCardHolder.cardLoad != null && deviceCardHolder.cardLoad.getAnimation() != null) {
                    deviceCardHolder.cardLoad.getAnimation().cancel();
                    deviceCardHolder.cardLoad.getAnimation().reset();
                    deviceCardHolder.cardLoad.clearAnimation();
                    deviceCardHolder.deviceImage.setVisibility(View.VISIBLE);
                    deviceCardHolder.cardLoad.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                // Any failure above shows the spinner in place of the device image and disables
                // the edit button; values already set before the failure stay on screen.
                deviceCardHolder.cardLoad.setVisibility(View.VISIBLE);
                deviceCardHolder.deviceImage.setVisibility(View.INVISIBLE);

                Animation rot = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_rotate);
                deviceCardHolder.cardLoad.startAnimation(rot);
                deviceCardHolder.editButton.setClickable(false);
            }

            // Edit pushes three pages onto the parent SettingsFragment in this order: all nulls,
            // then the site id, then the logical device's deviceId. It does so only when the site
            // id and the logical device exist. The parent must be a SettingsFragment or the cast
            // throws.
            deviceCardHolder.editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (currentSite != null && currentSite.getId() != null && currentSite.getLogicalDevices() != null && currentSite.getLogicalDevices().get(position - 1) != null) {
                        ((SettingsFragment) getParentFragment()).addPage(null, null, null);
                        ((SettingsFragment) getParentFragment()).addPage(currentSite.getId(), null, null);
                        ((SettingsFragment) getParentFragment()).addPage(null, currentSite.getLogicalDevices().get(position - 1).getDeviceId(), null);
                    }
                }

            });

            // setOnClickListener has just made the edit button clickable again, so a card that
            // failed to load is disabled once more here.
            if (!loaded) {
                deviceCardHolder.editButton.setClickable(false);
            }

            // Each mode button checks the connection first, then RW access, with its own toast for
            // each. The dialog opens only when both checks pass and the button is clickable. The
            // tag "System Mode" goes both to the dialog and to the fragment manager.
            deviceCardHolder.systemButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(!isDeviceConnected(position)) {
                        Toast.makeText(getActivity(), getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
                    } else if(!hasFullDevicePermissions(position)) {
                        Toast.makeText(getActivity(), getString(R.string.permissions_not_high_enough),Toast.LENGTH_SHORT).show();
                    } else {
                        if(v.isClickable() && currentSite != null && currentSite.getLogicalDevices() != null && currentSite.getLogicalDevices().get(position - 1) != null) {
                            DialogFragment dialog = new SettingsDialogFragment();
                            ((SettingsDialogFragment) dialog).setTag("System Mode");
                            ((SettingsDialogFragment) dialog).setDeviceId(currentSite.getLogicalDevices().get(position - 1).getDeviceId());
                            dialog.show(getFragmentManager(), "System Mode");
                        }
                    }
                }

            });

            deviceCardHolder.ecoIqButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(!isDeviceConnected(position)) {
                        Toast.makeText(getActivity(), getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
                    } else if(!hasFullDevicePermissions(position)) {
                        Toast.makeText(getActivity(), getString(R.string.permissions_not_high_enough),Toast.LENGTH_SHORT).show();
                    } else {
                        if (v.isClickable() && currentSite != null && currentSite.getLogicalDevices() != null && currentSite.getLogicalDevices().get(position - 1) != null) {
                            // A device whose profile lacks EcoIQ opens ReadyModesActivity with
                            // setup false, the site id and the logical device's getId rather than
                            // its getDeviceId. A device with EcoIQ, or with no profile, gets the
                            // "Eco IQ" dialog.
                            if(currentSite != null && currentSite.getLogicalDevices() != null && currentSite.getLogicalDevices().get(position - 1) != null && currentSite.getLogicalDevices().get(position - 1).getProfile() != null && currentSite.getLogicalDevices().get(position - 1).getProfile().getHasEcoIQ() != Boolean.TRUE) {
                                Intent intent = new Intent(getActivity(), ReadyModesActivity.class);
                                Bundle b = new Bundle();
                                b.putBoolean("setup", false);
                                b.putString("siteId", currentSite.getId());
                                b.putString("logicalDeviceId", currentSite.getLogicalDevices().get(position - 1).getId());
                                intent.putExtras(b);
                                startActivity(intent);
                            } else {
                                DialogFragment dialog = new SettingsDialogFragment();
                                ((SettingsDialogFragment) dialog).setTag("Eco IQ");
                                ((SettingsDialogFragment) dialog).setDeviceId(currentSite.getLogicalDevices().get(position - 1).getDeviceId());
                                dialog.show(getFragmentManager(), "Eco IQ");
                            }
                        }
                    }
                }

            });

            // Same checks as the system mode button, opening the "Fan Mode" dialog for the logical
            // device's deviceId.
            deviceCardHolder.fanButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(!isDeviceConnected(position)) {
                        Toast.makeText(getActivity(), getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
                    } else if(!hasFullDevicePermissions(position)) {
                        Toast.makeText(getActivity(), getString(R.string.permissions_not_high_enough),Toast.LENGTH_SHORT).show();
                    } else {
                        if (v.isClickable() && currentSite != null && currentSite.getLogicalDevices() != null && currentSite.getLogicalDevices().get(position - 1) != null) {
                            DialogFragment dialog = new SettingsDialogFragment();
                            ((SettingsDialogFragment) dialog).setTag("Fan Mode");
                            ((SettingsDialogFragment) dialog).setDeviceId(currentSite.getLogicalDevices().get(position - 1).getDeviceId());
                            dialog.show(getFragmentManager(), "Fan Mode");
                        }
                    }
                }

            });

            // Runs after the listeners, which made the three buttons clickable. If reading the
            // logical device's mode throws because the site, device or mode is missing, all three
            // buttons are made unclickable.
            try {
                String systemModeValue = currentSite.getLogicalDevices().get(position - 1).getMode().getValue();
                deviceCardHolder.systemButton.setClickable(true);
                deviceCardHolder.fanButton.setClickable(true);
                deviceCardHolder.ecoIqButton.setClickable(true);
            } catch (Exception e) {
                deviceCardHolder.systemButton.setClickable(false);
                deviceCardHolder.ecoIqButton.setClickable(false);
                deviceCardHolder.fanButton.setClickable(false);
            }
            return view;
        }

        /**
         * Binds the account card from the Account singleton: the name, then the email followed by
         * a formatted mobile number. Success stops any spinner left from an earlier failed bind.
         * Any exception shows the spinner over the profile glyph and disables all three buttons.
         * Listeners are attached afterwards, so clickability is cleared again after them when
         * loading failed.
         */
        @NonNull
        // Loading Account Card
        private View setupAccountCard(View convertView, ViewGroup parent, LayoutInflater inflater) {
            View view;
            final AccountCardHolder accountCardHolder;

            if (convertView != null && convertView.getTag() instanceof AccountCardHolder) {
                accountCardHolder = (AccountCardHolder) convertView.getTag();
                view = convertView;
            } else {
                view = inflater.inflate(R.layout.account_card, parent, false);
                accountCardHolder = new AccountCardHolder();
                accountCardHolder.editView = (TextView) view.findViewById(R.id.edit_view);
                accountCardHolder.locationView = (TextView) view.findViewById(R.id.add_site_view);
                accountCardHolder.logoutView = (TextView) view.findViewById(R.id.log_out_view);

                accountCardHolder.accountImage = (TextView) view.findViewById(R.id.profile_picture);
                accountCardHolder.accountName = (TextView) view.findViewById(R.id.account_name);
                accountCardHolder.accountDetail = (TextView) view.findViewById(R.id.account_detail_text);
                accountCardHolder.editTitle = (TextView) view.findViewById(R.id.edit_account_title);
                accountCardHolder.logoutTitle = (TextView) view.findViewById(R.id.log_out_title);
                accountCardHolder.locationTitle = (TextView) view.findViewById(R.id.add_site_title);
                accountCardHolder.cardLoad = (ImageView) view.findViewById(R.id.card_load);

                accountCardHolder.editButton = view.findViewById(R.id.edit_account_button);
                accountCardHolder.locationButton = view.findViewById(R.id.add_site_button);
                accountCardHolder.logoutButton = view.findViewById(R.id.log_out_button);
                view.setTag(accountCardHolder);
            }

            // Icon glyphs for edit, add site, log out and the profile picture, each drawn with the
            // icon font asset.
            accountCardHolder.editView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf"));
            accountCardHolder.editView.setText(Character.valueOf((char) 0xE6BC).toString());

            accountCardHolder.locationView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf"));
            accountCardHolder.locationView.setText(Character.valueOf((char) 0xE646).toString());

            accountCardHolder.logoutView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf"));
            accountCardHolder.logoutView.setText(Character.valueOf((char) 0xE6BB).toString());

            accountCardHolder.accountImage.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf"));
            accountCardHolder.accountImage.setText(Character.valueOf((char) 0xE669).toString());

            accountCardHolder.accountName.setTypeface(fontBold);
            accountCardHolder.accountDetail.setTypeface(fontReg);
            accountCardHolder.locationTitle.setTypeface(fontBold);
            accountCardHolder.logoutTitle.setTypeface(fontBold);
            accountCardHolder.editTitle.setTypeface(fontBold);

            boolean loaded = false;
            try {
                accountCardHolder.accountName.setText(Account.getInstance().getName());
                // The email always comes first; the phone part is appended only when a number is
                // present.
                String profDetail = Account.getInstance().getCurrentEmail();
                // The number is skipped when it is null or the literal string "null".
                if (Account.getInstance().getMobilePhone() != null && !Account.getInstance().getMobilePhone().equals("null")) {
                    String phoneNum = Account.getInstance().getMobilePhone();
                    // Formatting goes by length. 11 digits, such as "12345678901", become "1 (234)
                    // 567-8901". 10 digits, such as "2345678901", become "(234) 567-8901". Any
                    // other non-empty value is appended unchanged. Each form follows the email
                    // after the bullet separator.
                    if (phoneNum.length() == 11)
                        profDetail += " " + bullet + " " + phoneNum.substring(0, 1) + " (" + phoneNum.substring(1, 4) + ") " + phoneNum.substring(4, 7) + "-" + phoneNum.substring(7);
                    else if (phoneNum.length() == 10)
                        profDetail += " " + bullet + " (" + phoneNum.substring(0, 3) + ") " + phoneNum.substring(3, 6) + "-" + phoneNum.substring(6);
                    else if (phoneNum.length() != 0)
                        profDetail += " " + bullet + " " + phoneNum;
                }
                accountCardHolder.accountDetail.setText(profDetail);
                accountCardHolder.locationButton.setClickable(true);
                accountCardHolder.logoutButton.setClickable(true);
                accountCardHolder.editButton.setClickable(true);
                loaded = true;
                // A running animation means this card was earlier bound while loading; the spinner
                // stops and the profile glyph returns.
                if(accountCardHolder.cardLoad != null && accountCardHolder.cardLoad.getAnimation() != null) {
                    accountCardHolder.cardLoad.getAnimation().cancel();
                    accountCardHolder.cardLoad.getAnimation().reset();
                    accountCardHolder.cardLoad.clearAnimation();
                    accountCardHolder.accountImage.setVisibility(View.VISIBLE);
                    accountCardHolder.cardLoad.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                // Loading failed, for example because the account is cleared, so the spinner
                // replaces the profile glyph.
                accountCardHolder.cardLoad.setVisibility(View.VISIBLE);
                accountCardHolder.accountImage.setVisibility(View.INVISIBLE);

                Animation rot = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_rotate);
                accountCardHolder.cardLoad.startAnimation(rot);
                accountCardHolder.logoutButton.setClickable(false);
                accountCardHolder.locationButton.setClickable(false);
                accountCardHolder.editButton.setClickable(false);
            }

            // Opens the parent SettingsFragment's page built with all-null arguments; the parent
            // must be a SettingsFragment.
            accountCardHolder.editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ((SettingsFragment) getParentFragment()).addPage(null, null, null);
                }

            });

            // Starts CreateAccountActivity with add_site set to true.
            accountCardHolder.locationButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
                    Bundle b = new Bundle();
                    b.putBoolean("add_site", true);
                    intent.putExtras(b);
                    startActivity(intent);
                }

            });

            // logout's result is ignored here, so a tap with no active network does nothing
            // visible.
            accountCardHolder.logoutButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    logout();
                }

            });

            // Undoes the clickability that setOnClickListener restored when loading failed.
            if (!loaded) {
                accountCardHolder.logoutButton.setClickable(false);
                accountCardHolder.locationButton.setClickable(false);
                accountCardHolder.editButton.setClickable(false);
            }

            return view;
        }

        /**
         * Binds the site card in three steps: icons and fonts, then a map centred on the site's
         * coordinates, then the name and address. Map errors are only logged and do not affect
         * loaded. Text errors show the spinner and disable the sync and edit buttons. The
         * fragment's mapView is set only when a new site card is inflated, and MapView.onCreate
         * runs then with the stored saved state.
         */
        @SuppressLint("SetTextI18n")
        @NonNull
        // Loading Site Card
        private View setupSiteCard(View convertView, ViewGroup parent, LayoutInflater inflater) {
            View view;
            final SiteCardHolder siteCardHolder;

            if (convertView != null && convertView.getTag() instanceof SiteCardHolder) {
                siteCardHolder = (SiteCardHolder) convertView.getTag();
                view = convertView;
            } else {
                view = inflater.inflate(R.layout.site_card, parent, false);
                siteCardHolder = new SiteCardHolder();
                siteCardHolder.editView = (TextView) view.findViewById(R.id.edit_view);
                siteCardHolder.syncView = (TextView) view.findViewById(R.id.sync_device_view);
                siteCardHolder.cardLoad = (ImageView) view.findViewById(R.id.card_load);
                siteCardHolder.editButton = view.findViewById(R.id.edit_location_button);
                siteCardHolder.syncButton = view.findViewById(R.id.sync_device_button);
                siteCardHolder.siteName = (TextView) view.findViewById(R.id.site_name);
                siteCardHolder.siteDetail = (TextView) view.findViewById(R.id.address_string);
                siteCardHolder.syncTitle = (TextView) view.findViewById(R.id.sync_device_title);
                siteCardHolder.editTitle = (TextView) view.findViewById(R.id.edit_location_title);
                siteCardHolder.mapView = (MapView) view.findViewById(R.id.map_view);
                view.setTag(siteCardHolder);
                // Hands this card's map to the fragment so its lifecycle overrides forward to it.
                mapView = siteCardHolder.mapView;
                mapView.onCreate(savedInstanceState);
            }

            siteCardHolder.editView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf"));
            siteCardHolder.editView.setText(Character.valueOf((char) 0xE6BC).toString());

            siteCardHolder.syncView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/schneider-ico.ttf"));
            siteCardHolder.syncView.setText(Character.valueOf((char) 0xE6CF).toString());

            siteCardHolder.siteName.setTypeface(fontBold);
            siteCardHolder.siteDetail.setTypeface(fontReg);
            siteCardHolder.syncTitle.setTypeface(fontBold);
            siteCardHolder.editTitle.setTypeface(fontBold);

            //	LOAD MAP
            map = mapView.getMap();
            // Initialise the Map Display Engine
            MapsInitializer.initialize(getActivity());
            // MapsInitializer.initialize above runs before CameraUpdateFactory is used, since that
            // factory needs the maps library initialized. A marker is added at the site's latitude
            // and longitude, and the camera animates there at zoom 13. A missing site, address or
            // map throws here and is only logged.
            try {
                LatLng address = new LatLng(Account.getInstance().getCurrentSite().getSiteAddress().getLatitude(), Account.getInstance().getCurrentSite().getSiteAddress().getLongitude());
                map.addMarker(new MarkerOptions().position(address)).showInfoWindow();

                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(address, 13);
                map.animateCamera(cameraUpdate);
            }catch (Exception e){
                Log.d(TAG, "EXCEPTION: Google maps unable to load... " + e.toString());
            }
            // Records whether the name and address were filled; it is checked again after the
            // listeners.
            boolean loaded = false;
            try {
                siteCardHolder.siteName.setText(Account.getInstance().getCurrentSite().getSiteName());
                siteCardHolder.siteDetail.setText(Account.getInstance().getCurrentSite().getSiteAddress().getAddressLine1() + " " + bullet + " " + Account.getInstance().getCurrentSite().getSiteAddress().getCity() + ", " + Account.getInstance().getCurrentSite().getSiteAddress().getStateProvince());
                siteCardHolder.syncButton.setClickable(true);
                siteCardHolder.editButton.setClickable(true);
                loaded = true;
                // Unlike the device and account cards, the site card has no image to swap back in;
                // only the spinner is stopped and hidden.
                if(siteCardHolder.cardLoad != null && siteCardHolder.cardLoad.getAnimation() != null) {
                    siteCardHolder.cardLoad.getAnimation().cancel();
                    siteCardHolder.cardLoad.getAnimation().reset();
                    siteCardHolder.cardLoad.clearAnimation();
                    siteCardHolder.cardLoad.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                // The spinner stays visible while the site data is incomplete, and both buttons
                // are disabled.
                siteCardHolder.cardLoad.setVisibility(View.VISIBLE);

                Animation rot = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_rotate);
                siteCardHolder.cardLoad.startAnimation(rot);
                siteCardHolder.syncButton.setClickable(false);
                siteCardHolder.editButton.setClickable(false);
            }

            // Edit pushes two pages onto the parent: all nulls, then the current site id. It
            // re-reads the singleton at click time rather than using values from bind time.
            siteCardHolder.editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getId() != null) {
                        ((SettingsFragment) getParentFragment()).addPage(null, null, null);
                        ((SettingsFragment) getParentFragment()).addPage(Account.getInstance().getCurrentSite().getId(), null, null);
                    }
                }

            });

            // Starts CreateAccountActivity with add_device true and the current site id, only when
            // the site has an id.
            siteCardHolder.syncButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getId() != null) {
                        Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
                        Bundle b = new Bundle();
                        b.putBoolean("add_device", true);
                        b.putString("siteId", Account.getInstance().getCurrentSite().getId());
                        intent.putExtras(b);
                        startActivity(intent);
                    }
                }

            });

            // setOnClickListener made both buttons clickable again, so a site card that failed to
            // load is disabled here.
            if (!loaded) {
                siteCardHolder.syncButton.setClickable(false);
                siteCardHolder.editButton.setClickable(false);
            }

            return view;
        }

        /**
         * Starts the logout task and returns true only when ConnectivityManager reports an active
         * network. Otherwise nothing is cleared and it returns false. It needs the fragment to be
         * attached, since it reads the system service through getActivity.
         */
        private boolean logout() {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) { //There's an active internet connection.
                networkTask_logout(); //Attempt to logout.
                return true;
            }
            return false;
        }

        // Logout Network Task
        public void networkTask_logout() {
            // Call logout via network task
            NetworkTask logoutTask = new NetworkTask(getActivity()) {
                // Runs on a worker thread. It returns null when comms.logout().getResponse()
                // completes, and the processing-error text when it throws.
                @Override
                protected String doInBackground(Object... args) {
                    Comms comms = Comms.getObjInstance();
                    String errorMsg = null;
                    try {
                        comms.logout().getResponse();
                    } catch (Exception e) {
                        errorMsg = getString(R.string.processing_error);
                    }
                    return errorMsg;
                }

                @Override
                protected void onProgressUpdate(String... progress) {
                }

                // The message is not read, so local logout goes ahead whether or not the server
                // call failed.
                @Override
                protected void onPostExecute(String message) {
                    // The fragment may be detached by the time the task finishes, so getActivity
                    // can be null or the cast can fail. The exception is logged and the rest of
                    // the cleanup still runs.
                    try {
                        ((MainActivity) getActivity()).unregisterWithNotificationHubs();
                        ((MainActivity) getActivity()).setLogin(true);
                    } catch(Exception e) {
                        Log.d(TAG, "EXCEPTION: Login bool not set upon logout. Exception... " + e.toString());
                    }

                    // Clears the shared comms state and then all data stored on the account.
                    Comms comms = Comms.getObjInstance();
                    comms.clearComms();

                    Account.getInstance().clear(); //Clear all data stored on individual account.

                    // Ends the Facebook login session through its LoginManager.
                    if(LoginManager.getInstance() != null){
                        LoginManager.getInstance().logOut();
                    }

                    // While an activity is still attached, the navigation drawer is moved to
                    // HOME_POSITION and the notification hub and login steps are run again.
                    if(getActivity() != null) {
                        if(getActivity().getSupportFragmentManager() != null && getActivity().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer) != null) {
                            ((NavigationDrawerFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).selectItem(NavigationDrawerFragment.HOME_POSITION);
                        }
                        ((MainActivity) getActivity()).unregisterWithNotificationHubs();
                        ((MainActivity) getActivity()).setLogin(true);
                    }
                }
            };

            ((MainActivity) getActivity()).cancelAllNetworkTasks();
            // Before the task starts, the activity's network tasks are cancelled, Volley requests
            // tagged with this adapter are cancelled, and LogInActivity is started. As a result,
            // the login screen opens before the server logout finishes.
            VolleyComms.getInstance(TrackApplication.getAppContext()).getRequestQueue().cancelAll(this);

            Intent intent = new Intent(getActivity(), LogInActivity.class);
            startActivity(intent);

            // Runs on the thread pool executor rather than the default serial one, so this task
            // does not wait behind other AsyncTasks; this adapter is passed as its argument.
            logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }

    }

    // ====================================================================================================
    // Internal Holder Helpers
    // ====================================================================================================

    // Holder for Device Cards
    static class DeviceCardHolder {
        /**
         * Views of one device card, found once at inflation and stored as the card's tag so a
         * recycled card skips findViewById.
         */
        TextView deviceName, deviceDetail, editTitle, systemTitle, systemValue, ecoIqTitle, ecoIqValue, fanTitle, fanValue, editView, systemView, ecoIqView, fanView;
        View editButton, systemButton, ecoIqButton, fanButton;
        ImageView deviceImage, cardLoad;
    }

    // Holder for Account Card
    static class AccountCardHolder {
        /**
         * Views of the account card, stored as its tag; cardLoad is the spinner shown over
         * accountImage while loading.
         */
        TextView accountImage, accountName, accountDetail, editTitle, logoutTitle, locationTitle, editView, locationView, logoutView;
        ImageView cardLoad;
        View editButton, locationButton, logoutButton;
    }

    // Holder for Site Card
    static class SiteCardHolder {
        /**
         * Views of the site card, stored as its tag.
         */
        TextView siteName, siteDetail, editTitle, syncTitle, editView, syncView;
        ImageView cardLoad;
        View editButton, syncButton;
        /**
         * This card's map; setupSiteCard works through the fragment's mapView field, which is set
         * from this when the card is inflated.
         */
        MapView mapView;
    }
}
