/*
 * Hosts a non-swipeable pager whose adapter serves the thermostat page at position 0 and the
 * weather page at position 1, with the page count held in the adapter's size field. onCreateView
 * inflates the layout and builds the adapter. refreshSite, numPages, addPage and removePage
 * dereference adapter or pager, so they need onCreateView to have run first. addPage and
 * removePage change size and then notify the adapter. Because getItemPosition answers
 * POSITION_NONE, each notify makes the pager re-instantiate its pages. The adapter caches one
 * thermostat instance so that refreshSite can reach the page on screen.
 */
package com.fenvozo.wiserair_android.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvozo.wiserair_android.main.device.ThermostatFragment;
import com.fenvozo.wiserair_android.main.weather.WeatherFragment;
import com.fenvozo.wiserair_android.widgets.NonSwipePager;

public class MainFragment extends MainActivity.WiserFragment
{
	/**
	 * Set only by buildAdapter, so it stays null until onCreateView runs.
	 */
	private MainAdapter adapter;

	private NonSwipePager pager;

	public MainFragment()
	{
		// Arguments are set in the no-arg constructor so they are kept when the system re-creates
		// the fragment.
		Bundle bun = new Bundle();
		bun.putInt("section_number", 1);
		setArguments(bun);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.account_settings, container, false);
		pager = (NonSwipePager) rootView.findViewById(R.id.settings_pager);
		pager.setAdapter(buildAdapter());

		return rootView;
	}

	public class MainAdapter extends FragmentPagerAdapter
	{
		/**
		 * Starts at one page (thermostat only) and is changed directly by addPage and removePage.
		 * getItem supplies fragments only for positions 0 and 1.
		 */
		int size = 1;
		Context context;
		ThermostatFragment thermostatFragment = null;

		/**
		 * Constructor for the main view pager.
		 */
		public MainAdapter(Context _context, FragmentManager mgr)
		{
			super(mgr);
			context = _context;
		}

		/**
		 * Creates the thermostat page lazily and reuses it, so position 0 maps to one instance per
		 * adapter.
		 */
		public ThermostatFragment getThermostatFragment()
		{
			if (thermostatFragment == null)
			{
				thermostatFragment = new ThermostatFragment();
			}
			return thermostatFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Keeps the cache pointing at the page the pager actually shows, including one restored
			// by the fragment manager after recreation.
			Object item = super.instantiateItem(container, position);
			if (position == 0)
			{
				thermostatFragment = (ThermostatFragment) item;
			}
			return item;
		}

		@Override
		public int getCount()
		{
			return (size);
		}

		@Override
		public int getItemPosition(Object object)
		{
			// Treating every page as changed forces the pager to rebuild its pages after each
			// notifyDataSetChanged, so changes to size take effect.
			return (PagerAdapter.POSITION_NONE);
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment = null;
			if (position == 0)
			{
				fragment = getThermostatFragment();
			}
			else if (position == 1)
			{
				fragment = new WeatherFragment();
			}

			return (fragment);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public MainAdapter getAdapter()
	{
		return adapter;
	}

	public void refreshSite(boolean animate)
	{
		// getItem(0) returns the cached thermostat instance, which instantiateItem keeps set to the
		// page that is on screen.
		if (pager != null && pager.getCurrentItem() == 0)
		{
			((ThermostatFragment) adapter.getItem(0)).setBackgroundImage(animate);
		}
	}

	public PagerAdapter buildAdapter()
	{
		adapter = new MainAdapter(getActivity(), getChildFragmentManager());
		return (adapter);
	}

	public int numPages()
	{
		return (adapter.getCount());
	}

	/**
	 * Grows the page count and moves one page forward. For example, with size 1 on page 0, size
	 * becomes 2, the pager shows page 1, and the method returns 1, the index of the new last page.
	 */
	public int addPage()
	{
		adapter.size = adapter.size + 1;
		adapter.notifyDataSetChanged();
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		adapter.notifyDataSetChanged();
		return adapter.getCount() - 1;
	}

	/**
	 * Never drops below one page. If the last page is on screen, the pager first moves back one
	 * page. For example, with size 2 showing page 1, it switches to page 0 and then size becomes
	 * 1.
	 */
	public void removePage()
	{
		if (adapter.getCount() > 1)
		{
			if (adapter.getCount() - 1 == pager.getCurrentItem())
			{
				if (adapter.getCount() - 1 == adapter.getCount() - 1)
				{
					pager.setCurrentItem(adapter.getCount() - 2);
				}
				else if (adapter.getCount() - 1 == 0)
				{
					pager.setCurrentItem(1);
				}
			}
			adapter.size = adapter.size - 1;
			adapter.notifyDataSetChanged();
		}
	}
}
