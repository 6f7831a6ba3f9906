package com.fenvozo.wiserair_android.main.navigationDrawer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Site;

import java.util.ArrayList;

/**
 * The drawer: a label, the radio group of the account's sites, a label with the checked site's
 * name, then a button per section. Schedule is left out when every device runs Eco IQ, and Peak
 * Paybacks when the current site's utility has no id, so the positions of the later buttons
 * shift by one for each.
 */
public class NavigationDrawerFragment extends Fragment {

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Section numbers, the same "section_number" each section's fragment reports.
     */
    public static final int HOME = 1;
    public static final int SCHEDULE = 2;
    public static final int ACTIVITY = 3;
    public static final int PEAK_PAYBACKS = 4;
    public static final int SETTINGS = 5;

    /**
     * Position of the Home button, the first button after the labels and the radio group.
     */
    public static final int HOME_POSITION = 3;

    /**
     * Implemented by the activity that hosts the drawer.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int section);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    private NavigationDrawerAdapter adapter;
    private final ArrayList<NavigationDrawerItem> items = new ArrayList<>();

    private int mCurrentSelectedPosition = HOME_POSITION;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView = (ListView) rootView.findViewById(R.id.drawer_list);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        buildItems();
        adapter = new NavigationDrawerAdapter(getActivity(), R.layout.drawer_button, items, this);
        mDrawerListView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Joins the drawer to the activity's DrawerLayout and to the action bar's home button.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }
        };

        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * Opens the section of the button at this position. Positions that hold no button (the labels
     * and the radio group) and positions past the end are ignored.
     */
    public void selectItem(int position) {
        if (position < 0 || position >= items.size() || !(items.get(position) instanceof NavigationDrawerButton)) {
            return;
        }
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        closeDrawer();
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(items.get(position).getId());
        }
    }

    /**
     * Rebuilds the rows from the account: the site names, the site label, the buttons that the
     * current site shows, and the logo.
     */
    public void refreshNavList() {
        if (adapter == null) {
            return;
        }
        int section = getSelectedSection();
        boolean found = false;
        buildItems();
        // The same section keeps its check when the buttons before it appear or disappear.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof NavigationDrawerButton && items.get(i).getId() == section) {
                mCurrentSelectedPosition = i;
                mDrawerListView.setItemChecked(i, true);
                found = true;
            }
        }
        // A section that the site no longer shows gives way to Home.
        if (!found) {
            selectItem(HOME_POSITION);
        }
        adapter.notifyDataSetChanged();

        Site site = Account.getInstance().getCurrentSite();
        ImageView logo = (ImageView) getView().findViewById(R.id.drawer_logo);
        if (site != null && site.getBrandLogo() != null)
            logo.setImageDrawable(site.getBrandLogo());
        else
            logo.setImageResource(R.drawable.schneider_wiser_header_logo);
    }

    /**
     * The section of the selected button, or Home when none is selected.
     */
    public int getSelectedSection() {
        if (mCurrentSelectedPosition < items.size() && items.get(mCurrentSelectedPosition) instanceof NavigationDrawerButton)
            return items.get(mCurrentSelectedPosition).getId();
        return HOME;
    }

    private void buildItems() {
        items.clear();
        Site currentSite = Account.getInstance().getCurrentSite();

        ArrayList<String> siteNames = new ArrayList<>();
        for (Site site : Account.getInstance().getSites()) {
            siteNames.add(site.getSiteName());
        }
        items.add(NavigationDrawerLabel.create(0, getString(R.string.drawer_locations)));
        items.add(NavigationDrawerRadioGroup.create(1, siteNames));
        items.add(NavigationDrawerLabel.create(2, currentSite != null && currentSite.getSiteName() != null ? currentSite.getSiteName().toUpperCase() : ""));

        items.add(button(HOME));
        if (!((MainActivity) getActivity()).hasAllDevicesRunningEcoIQ())
            items.add(button(SCHEDULE));
        items.add(button(ACTIVITY));
        // A null utility counts as having an id, as ThermostatFragment counts the positions.
        if (currentSite == null || currentSite.getUtility() == null || !TextUtils.isEmpty(currentSite.getUtility().getId()))
            items.add(button(PEAK_PAYBACKS));
        items.add(button(SETTINGS));
    }

    private NavigationDrawerButton button(int section) {
        return NavigationDrawerButton.create(section, getString(sectionName(section)));
    }

    /**
     * The name of a section, on its drawer button and in the action bar.
     */
    public static int sectionName(int section) {
        switch (section) {
            case SCHEDULE:
                return R.string.drawer_schedule;
            case ACTIVITY:
                return R.string.drawer_activity;
            case PEAK_PAYBACKS:
                return R.string.drawer_peak_paybacks;
            case SETTINGS:
                return R.string.drawer_settings;
            default:
                return R.string.home;
        }
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer toggle answers the action bar's home button.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
