/*
 * Dialog that lists candidate sites, supplied through setSites, as formatted addresses. Tapping a
 * row dismisses the dialog and hands the chosen site to the host activity. With setNewSite(true)
 * it calls CreateAccountActivity.networkTask_addLocation; otherwise it calls
 * MainActivity.putLocation with the site's address and id. The host activity therefore has to
 * match the flag. Cancel only closes the dialog.
 */
package com.fenvozo.wiserair_android.main.createAccount.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.createAccount.CreateAccountActivity;
import com.fenvozo.wiserair_android.models.Site;

import java.util.ArrayList;

public class AddressValidationDialogFragment extends DialogFragment
{
	private ListView list;
	private AddressAdapter adapter;
	/**
	 * Static, so all instances share the most recently loaded fonts. Each onAttach reloads both,
	 * and onCreateDialog reloads the regular one.
	 */
	private static Typeface arialBold, arialReg;
	/**
	 * A null list shows as an empty dialog, because getCount then returns 0.
	 */
	ArrayList<Site> sites;
	/**
	 * Chooses the click target: true sends the site to account creation, and false sends it to
	 * MainActivity.
	 */
	private boolean newSite = false;

	public void setNewSite(boolean val)
	{
		newSite = val;
	}

	public void setSites(ArrayList<Site> sites)
	{
		this.sites = sites;
	}


	public void closeDialog()
	{
		dismiss();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		arialBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Black.ttf");
		arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
		t.setScreenName("Address Validation");
		t.send(new HitBuilders.ScreenViewBuilder().build());
		
		arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
		// Reuses the settings layout only for its ListView.
		View v = View.inflate(getActivity(), R.layout.settings, null);		

		adapter = new AddressAdapter(getActivity());
		list = ((ListView) v.findViewById(R.id.listView));
		list.setAdapter(adapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v).setTitle(getString(R.string.choose_address)).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				//Do nothing
			}
		});

		return (builder.create());
	}

	public class AddressAdapter implements ListAdapter
	{
		private Context context;

		public AddressAdapter(Context _context)
		{
			context = _context;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return true;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}

		/**
		 * Observers are ignored, so the list does not refresh if sites changes after the dialog is
		 * built; call setSites before showing it.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver dataSetObserver)
		{
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
		{
		}

		@Override
		public int getCount()
		{
			return sites != null ? sites.size() : 0;
		}

		@Override
		public Object getItem(int i)
		{
			return null;
		}

		@Override
		public long getItemId(int i)
		{
			return 0;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup)
		{
			final Site site = sites.get(position);
			// Inflates a new row on every call instead of recycling the passed-in view.
			View v = View.inflate(context, R.layout.settings_single_text, null);

			TextView listItemLeft = (TextView) v.findViewById(R.id.listItemLeft);
			listItemLeft.setTypeface(arialReg);

			String add2 = "\n" + site.getSiteAddress().getAddressLine2();
			if (site.getSiteAddress().getAddressLine2() == null
					|| site.getSiteAddress().getAddressLine2().length() == 0
					|| site.getSiteAddress().getAddressLine2().equals("null"))
				add2 = "";

			String city = "";
			// A null city is left out along with its comma, so the line starts with the state.
			if (site.getSiteAddress().getCity() != null)
				city = site.getSiteAddress().getCity() + ", ";

			listItemLeft.setText(site.getSiteAddress().getAddressLine1() + add2 + "\n" + city + site.getSiteAddress().getStateProvince() + " " + site.getSiteAddress().getPostalCode() + " " + site.getSiteAddress().getCountry());

			// Stores the row's position as a string tag; the click listener uses the captured
			// position instead.
			v.setTag(String.valueOf(position));

			v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Dismisses first and then dispatches the chosen site to the host.
					closeDialog();
					if (newSite)
						((CreateAccountActivity) getActivity()).networkTask_addLocation(sites.get(position));
					else
						((MainActivity) getActivity()).putLocation(sites.get(position).getSiteAddress(), sites.get(position).getId());
				}
			});

			return v;
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public int getItemViewType(int i)
		{
			return 0;
		}

		@Override
		public boolean isEmpty()
		{
			return false;
		}
	}
}
