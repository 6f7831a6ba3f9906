/*
 * Shows the settings rows for the account's current site and starts the network loads behind some
 * of them. onCreateView builds a ListView backed by OptionsAdapter, which reads every value it
 * shows straight from the Account singleton, and starts a device load whose success installs a new
 * adapter so the rows redraw. A row click either opens a SettingsDialogFragment tagged with that
 * row's label, or runs a background load of utility providers or site access that then opens a
 * dialog or adds pages to the parent SettingsFragment's pager. The dontLoad flag is shared between
 * those click-started loads and the adapter's isEnabled.
 */
package com.fenvozo.wiserair_android.main.settings;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import com.fenvozo.wiserair_android.models.Site;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own list click listener; onCreateView registers this fragment on the ListView.
 */
public class SiteSettingsFragment extends Fragment implements AdapterView.OnItemClickListener
{
    final static String TAG = "SiteSettingsFragment";
    /**
     * Set by onItemClick before a utility or access load starts, and cleared in that load's
     * success path. While it is true, isEnabled reports the subscription row as disabled.
     */
    boolean dontLoad = false;
    OptionsAdapter adapter;
    /**
     * Loaded in onCreateView before the adapter is built; getView sets the bold face on the header
     * row and the regular face on all other rows.
     */
    Typeface latoBold;
    Typeface latoReg;
    ListView list;

    /**
     * Row positions. getCount returns 8, so positions run 0 to 7, and onItemClick, isEnabled and
     * getView compare the int position with these Integer fields, which Java unboxes into a
     * numeric comparison.
     */
    Integer myLocation = 0;

    Integer locationName = 1;
    Integer locationAddress = 2;
    Integer squareFootage = 3;
    Integer utility = 4;
    Integer subscriptionPlan = 5;
    Integer locationPermissions = 6;
    Integer deleteLocation = 7;

    public SiteSettingsFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A screen view hit is sent each time the view is created, so returning to this page
        // counts again.
        Tracker tracker = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
        tracker.setScreenName("Location Settings");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        if(Account.getInstance().getCurrentSite()!=null)
        {
            // Starting the load before list is assigned works because onPostExecute runs on the
            // main thread, so it cannot run until this method has returned.
            networkTask_loadDevices(Account.getInstance().getCurrentSite().getId());
        }

        View rootView = inflater.inflate(R.layout.settings, container, false);
        latoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");
        latoReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");

        adapter = new OptionsAdapter(getActivity());

        list = (ListView) rootView.findViewById(R.id.listView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Rebuilds the rows after the current site changes. A new adapter is installed instead of
     * notifying the old one because OptionsAdapter keeps no DataSetObserver. Needs onCreateView to
     * have run first, since list is assigned only there.
     */
    public void setSite()
    {
        adapter = new OptionsAdapter(getActivity());
        list.setAdapter(adapter);
    }

    /**
     * Returns whichever adapter was installed last; setSite and a successful device load each
     * replace it, so a reference kept by a caller can go out of date.
     */
    public OptionsAdapter getAdapter()
    {
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Row 0 is the header, which isEnabled reports as disabled, so it gets no branch here.
        if (position == locationName)
        {
            // The same string is given to the dialog through setTag and used as its fragment
            // manager tag; the dialog's setTag value selects which setting it edits.
            DialogFragment dialog = new SettingsDialogFragment();
            ((SettingsDialogFragment) dialog).setTag(getString(R.string.Location_Name));
            dialog.show(getFragmentManager(), getString(R.string.Location_Name));
        }
        else if (position == locationAddress)
        {
            DialogFragment dialog = new SettingsDialogFragment();
            ((SettingsDialogFragment) dialog).setTag(getString(R.string.Address));
            dialog.show(getFragmentManager(), getString(R.string.Address));
        }
        else if (position == squareFootage)
        {
            DialogFragment dialog = new SettingsDialogFragment();
            ((SettingsDialogFragment) dialog).setTag(getString(R.string.Square_Footage));
            dialog.show(getFragmentManager(), getString(R.string.Square_Footage));
        }
        else if (position == utility)
        {
            // Marks the load as running before starting it; passing true asks for the provider
            // dialog once the list arrives.
            dontLoad = Boolean.TRUE;
            networkTask_loadUtilityProviders(true);
        }
        else if (position == subscriptionPlan)
        {
            //disabled
        }
        else if (position == locationPermissions)
        {
            // The access load fills the permissions pager pages instead of opening a dialog.
            dontLoad = true;
            networkTask_loadAccess();
        }
        else if (position == deleteLocation)
        {
            DialogFragment dialog = new SettingsDialogFragment();
            ((SettingsDialogFragment) dialog).setTag(getString(R.string.Delete_Location));
            dialog.show(getFragmentManager(), getString(R.string.Delete_Location));
        }
    }

    //************************** NETWORK TASKS **********************

    public void networkTask_loadDevices(final String siteId)
    {
        // Reads every device of siteId from the server and stores each in the Account singleton,
        // then rebuilds the rows on success.
        NetworkTask task = new NetworkTask(getActivity())
        {
            @Override
            protected String doInBackground(Object... d)
            {
                Comms comms = Comms.getObjInstance();

                try
                {
                    String result = comms.loadAllDevices(siteId).getResponse();
                    // The response must be a JSON array; any other body makes the constructor
                    // throw and the load ends with that exception's text.
                    JSONArray devices = new JSONArray(result);

                    JSONObject jsonObj;
                    for (int x = 0; x < devices.length(); x++)
                    {
                        jsonObj = devices.getJSONObject(x);

                        // A single element with error_description ends the load; devices from
                        // earlier elements have already been stored.
                        if (jsonObj.has("error_description"))
                        {
                            return "Devices for site " + siteId + " could not be loaded. Please try again.";
                        }

                        Account.getInstance().getSiteById(siteId).getDeviceById(jsonObj.getString("id"));
                        Gson gson = new Gson();
                        Device dev = gson.fromJson(jsonObj.toString(), Device.class);

                        // Gson maps the JSON fields onto Device, and the device is stored under
                        // the siteId read from the JSON, not the siteId parameter.
                        Account.getInstance().setDeviceById(dev.getSiteId(),dev);
                    }

                    return null;
                } catch (Exception e)
                {
                    // Every failure becomes text; onPostExecute treats null as success and
                    // anything else as an error.
                    return e.toString();
                }
            }

            @Override
            protected void onProgressUpdate(String... notused)
            {

            }

            @Override
            protected void onPostExecute(String error)
            {
                // On failure the rows are not rebuilt and the error is only logged.
                if (error == null)
                {
                    //Create a new "Adapter" that will hold the data we are interested in.
                    adapter = new OptionsAdapter(getActivity());

                    //Then finally set the adapter into the ListView.
                    list.setAdapter(adapter);
                }
                else
                {
                    Log.d(TAG, "EXCEPTION: Exception thrown in load Device... " + error);
                }
            }
        };
        // Runs on the thread pool rather than the default serial executor, so it does not queue
        // behind the access and utility loads started with execute.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Loads every account's access to the current site, sorts the tokens into role buckets, stores
     * the signed-in account's own token on the site, and hands the buckets to the permissions
     * page.
     */
    public void networkTask_loadAccess()
    {
        NetworkTask task = new NetworkTask(getActivity())
        {
            // Four buckets indexed by role: 0 owner, 1 admin, 2 full, 3 limited. Shared between
            // doInBackground and onPostExecute.
            ArrayList<AccessToken>[] permissions;

            @Override
            protected String doInBackground(Object... d)
            {
                Comms comms = Comms.getObjInstance();

                permissions = new ArrayList[4];
                for (int i = 0; i < permissions.length; i++)
                {
                    permissions[i] = new ArrayList<AccessToken>();
                }

                try
                {
                    String result = comms.loadAccess(Account.getInstance().getCurrentSite().getId()).getResponse();
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject access = jsonArray.getJSONObject(i);
                        AccessToken token = new AccessToken(access.getString("AccountId"),
                                access.getString("SiteRole"),
                                access.getString("FirstName"),
                                access.getString("LastName"),
                                access.getString("CurrentEmail"),
                                access.getString("MobilePhone"));
                        JSONObject deviceRoles = access.getJSONObject("DeviceRoles");
                        // One device role is read per device of the site; getString throws when
                        // DeviceRoles has no entry for a device id, which fails the whole load.
                        for (Device dev : Account.getInstance().getCurrentSite().getDevices())
                        {
                            token.addDeviceAccess(dev.getId(), deviceRoles.getString(dev.getId()));
                        }

                        // The signed-in account's own token is kept on the site; isEnabled and
                        // getView read its site role to enable the address row and pick the
                        // permissions label.
                        if (Account.getInstance().getId().equals(token.getAccountId()))
                        {
                            Account.getInstance().getSiteById(Account.getInstance().getCurrentSite().getId()).setAccess(token);
                        }

                        // A token whose role matches none of the four strings goes into no bucket.
                        if (token.getSiteRole().equals(getString(R.string.OWNER)))
                        {
                            permissions[0].add(token);
                        } else if (token.getSiteRole().equals(getString(R.string.ADMIN)))
                        {
                            permissions[1].add(token);
                        } else if (token.getSiteRole().equals(getString(R.string.FULL)))
                        {
                            permissions[2].add(token);
                        } else if (token.getSiteRole().equals(getString(R.string.LIMITED)))
                        {
                            permissions[3].add(token);
                        }
                    }

                    // The permissions page is the pager's page 4, found by the tag the pager
                    // adapter gives it.
                    if (null != (SiteInvitesAndPermissionsFragment) getParentFragment().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.settings_pager + ":4"))
                    {
                        ((SiteInvitesAndPermissionsFragment) getParentFragment().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.settings_pager + ":4")).setPermissions(permissions);
                    }
                    // When the permissions page is not yet present, the buckets reach it through
                    // addPage in onPostExecute.
                    return null;
                } catch (Exception e)
                {

                    return e.toString();
                }
            }

            @Override
            protected void onProgressUpdate(String... notused)
            {

            }

            @Override
            protected void onPostExecute(String error)
            {
                if (error == null)
                {
                    // Pages are added only when a current site with an id exists.
                    if (Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getId() != null)
                    {
                        // When the permissions page is missing or hidden, two pages are added: a
                        // device page for the first logical device, if the site has one, and the
                        // permissions page. Otherwise only the visible list is refreshed.
                        if (null == ((SiteInvitesAndPermissionsFragment) getParentFragment().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.settings_pager + ":4")) || !((SiteInvitesAndPermissionsFragment) getParentFragment().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.settings_pager + ":4")).isVisible())
                        {
                            ((SettingsFragment) getParentFragment()).addPage(null, Account.getInstance().getCurrentSite().getLogicalDeviceIds().isEmpty() ? null : Account.getInstance().getCurrentSite().getLogicalDeviceIds().get(0), null);
                            ((SettingsFragment) getParentFragment()).addPage(Account.getInstance().getCurrentSite().getId(), null, permissions);
                        } else
                        {
                            ((SiteInvitesAndPermissionsFragment) getParentFragment().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.settings_pager + ":4")).getPermissionsList().invalidateViews();
                        }
                    }
                    // Cleared only on success; the error path leaves it as it was.
                    dontLoad = Boolean.FALSE;
                } else
                {
                    ((MainActivity) getActivity()).networkTask_loadAccountRollup();
                    Log.d(TAG, "EXCEPTION: Exception thrown in loadAccess: " + error);
                }
            }
        };
        // Runs on AsyncTask's default executor.
        task.execute(this);
    }

    /**
     * Fetches the full list of utility providers; when loadDialog is true, shows them in a dialog
     * afterwards.
     */
    public void networkTask_loadUtilityProviders(final Boolean loadDialog)
    {
        NetworkTask task = new NetworkTask(getActivity())
        {
            ArrayList<Site.Utility> utilities;

            @Override
            protected String doInBackground(Object... d)
            {
                Comms comms = Comms.getObjInstance();
                utilities = new ArrayList<Site.Utility>();

                try
                {
                    String result = comms.loadAllUtilityProviders().getResponse();
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject utilityProvider = jsonArray.getJSONObject(i);
                        // AccountNumber is optional and becomes null when absent; the other keys
                        // are read with getString, which throws when one is missing and fails the
                        // whole load. The last argument is always passed as null here.
                        Site.Utility utility = new Site.Utility(
                                utilityProvider.getString("id"),
                                utilityProvider.getString("CompanyName"),
                                utilityProvider.getString("Description"),
                                (utilityProvider.has("AccountNumber") ? utilityProvider.getString("AccountNumber") : null),
                                utilityProvider.getString("ContactName"),
                                utilityProvider.getString("ContactNumber"),
                                null);
                        utilities.add(utility);
                    }

                    return null;
                } catch (Exception e)
                {
                    return e.toString();
                }
            }

            @Override
            protected void onProgressUpdate(String... notused)
            {

            }

            @Override
            protected void onPostExecute(String error)
            {
                if (error == null)
                {
                    // With loadDialog false the fetched list is not used, and dontLoad is not
                    // cleared.
                    if (loadDialog)
                    {
                        DialogFragment u = new UtilityProvidersDialogFragment();
                        u = UtilityProvidersDialogFragment.newInstance(utilities);
                        // The fragment manager tag is the Utility Providers label.
                        u.show(getFragmentManager(), getString(R.string.Utility_Providers));
                        dontLoad = Boolean.FALSE;
                    }
                } else
                {
                    ((MainActivity) getActivity()).networkTask_loadAccountRollup();
                    Log.d(TAG, "EXCEPTION: Exception thrown while loading Utility Providers: " + error);
                }
            }
        };
        task.execute(this);
    }

    /**
     * Supplies the eight settings rows straight from the Account singleton with no cached data.
     * Rows are identified only by position, so getItem and getItemId return fixed placeholder
     * values.
     */
    public class OptionsAdapter implements ListAdapter
    {
        private Context context;

        public OptionsAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // Example: with no current site the list shows 0 rows, so no click or isEnabled call
            // can reach the code that reads site fields.
            if (Account.getInstance().getCurrentSite() != null)
            {
                return 8;
            } else
            {
                return 0;
            }
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public boolean isEmpty()
        {
            return false;
        }

        /**
         * Returning false makes the ListView ask isEnabled for each row.
         */
        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Example: after a utility row click sets dontLoad, the subscription row at position 5
            // reports disabled until the load succeeds.
            if (position == subscriptionPlan && dontLoad)
            {
                return false;
            } else if (position == myLocation)
            {
                return false;
            } else if (position == locationAddress)
            {
                // The address row is enabled only when the site's stored access role equals the
                // literal ADMIN or OWNER; this needs the site's access token to have been set.
                String role = Account.getInstance().getSiteById(Account.getInstance().getCurrentSite().getId()).getAccess().getSiteRole();
                if (role.equals("ADMIN") || role.equals("OWNER"))
                {
                    return true;
                } else
                {
                    return false;
                }
            } else
            {
                return true;
            }
        }

        /**
         * A new view is inflated on every call and convertView is not reused. The header, delete
         * and permissions rows use layouts without a detail text, so listItemDetail stays null for
         * them and only the other rows set it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;

            TextView listItemLeft;
            TextView listItemDetail = null;
            if (position == myLocation)
            {
                view = View.inflate(context, R.layout.settings_label, null);
                try
                {
                    // A primary color of 0 keeps the layout's own separator color. Any exception
                    // while reading the color is logged and the row is still built.
                    if (Account.getInstance().getCurrentSite().getPrimaryColor() != 0)
                    {
                        view.findViewById(R.id.item_separator).setBackgroundColor(Account.getInstance().getCurrentSite().getPrimaryColor());
                    }
                } catch (Exception e)
                {
                    Log.d(TAG, "EXCEPTION: Exception thrown in item_separator color load... " + e.toString());
                }
                listItemLeft = (TextView) view.findViewById(R.id.listItemLeft);
                listItemLeft.setTypeface(latoBold);
            } else if (position == deleteLocation)
            {
                view = View.inflate(context, R.layout.settings_single_text, null);
                listItemLeft = (TextView) view.findViewById(R.id.listItemLeft);
                listItemLeft.setTypeface(latoReg);
                listItemLeft.setTextColor(getResources().getColor(R.color.red));
            } else if (position == locationPermissions)
            {
                view = View.inflate(context, R.layout.settings_single_text, null);
                listItemLeft = (TextView) view.findViewById(R.id.listItemLeft);
                listItemLeft.setTypeface(latoReg);
            } else
            {
                view = View.inflate(context, R.layout.settings_text, null);
                listItemLeft = (TextView) view.findViewById(R.id.listItemLeft);
                listItemLeft.setTypeface(latoReg);
                listItemDetail = (TextView) view.findViewById(R.id.listItemDetail);
                listItemDetail.setTypeface(latoReg);
            }
            // Each row view is tagged with its position as text, for example "3" for square
            // footage.
            view.setTag(String.valueOf(position));

            if (position == myLocation)
            {
                listItemLeft.setText(getString(R.string.MY_LOCATION));
            } else if (position == locationName)
            {
                listItemLeft.setText(getString(R.string.Name));
                if (Account.getInstance().getCurrentSite() != null)
                {
                    listItemDetail.setText(Account.getInstance().getCurrentSite().getSiteName());
                } else
                {
                    listItemDetail.setText(R.string.nullstr);
                }
            } else if (position == locationAddress)
            {
                listItemLeft.setText(getString(R.string.Address));
                if (Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getSiteAddress() != null)
                {
                    Site.Address add = Account.getInstance().getCurrentSite().getSiteAddress();
                    String add2 = "\n" + add.getAddressLine2();
                    if (add.getAddressLine2() == null || add.getAddressLine2().length() == 0 || add.getAddressLine2().equals("null"))
                    {
                        add2 = "";
                    }
                    listItemDetail.setText(add.getAddressLine1() + add2 + "\n" + add.getCity() + ", " + add.getStateProvince() + " " + add.getPostalCode() + " " + add.getCountry());
                } else
                {
                    listItemDetail.setText(R.string.nullstr);
                }
            } else if (position == squareFootage)
            {
                listItemLeft.setText(getString(R.string.Square_Footage));
                // A square footage of 0 is shown as the empty placeholder string instead of "0".
                if (Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getSqFoot() != 0)
                {
                    listItemDetail.setText("" + Account.getInstance().getCurrentSite().getSqFoot());
                } else
                {
                    listItemDetail.setText(R.string.nullstr);
                }
            } else if (position == utility)
            {
                listItemLeft.setText(getString(R.string.Utility_Providers));
                // Falls back to the placeholder when there is no utility or it has no company
                // name.
                if (Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getUtility() != null && Account.getInstance().getCurrentSite().getUtility().getCompanyName() != null)
                {
                    listItemDetail.setText(Account.getInstance().getCurrentSite().getUtility().getCompanyName());
                } else
                {
                    listItemDetail.setText(R.string.nullstr);
                }
            } else if (position == subscriptionPlan)
            {
                listItemLeft.setText(getString(R.string.Subsription_Plan));
                if (Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getSubscription() != null)
                {
                    listItemDetail.setText(Account.getInstance().getCurrentSite().getSubscription());
                } else
                {
                    listItemDetail.setText(R.string.nullstr);
                }
            } else if (position == locationPermissions)
            {
                // The label depends on the stored role: ADMIN or OWNER sees the
                // invites-and-permissions label, every other role sees the permissions-only label.
                String role = Account.getInstance().getSiteById(Account.getInstance().getCurrentSite().getId()).getAccess().getSiteRole();

                if (role.equals("ADMIN") || role.equals("OWNER"))
                {
                    listItemLeft.setText(getString(R.string.Invites_and_Location_Permissions));
                } else
                {
                    listItemLeft.setText(getString(R.string.Location_Permissions));
                }
            } else if (position == deleteLocation)
            {
                listItemLeft.setText(getString(R.string.Delete_Location));
            }
            return view;
        }

        /**
         * A single view type is reported for all rows.
         */
        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        /**
         * Observers are not stored, so the ListView never receives change notices from this
         * adapter; rows are refreshed by installing a new adapter.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {

        }

        /**
         * Ids are not stable; getItemId returns 0 for every row.
         */
        @Override
        public boolean hasStableIds()
        {
            return false;
        }
    }

}
