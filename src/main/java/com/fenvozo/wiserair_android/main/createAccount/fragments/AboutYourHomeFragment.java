/*
 * Builds the address form of the account-creation flow. The state and country spinners write their
 * selection straight into fields of the hosting CreateAccountActivity. The text fields get the
 * font and a string tag. Every listener casts getActivity() to CreateAccountActivity, so the
 * fragment must be hosted there. A screen view is logged each time the view is created. The header
 * message depends on the activity's siteless and addSite flags.
 */
package com.fenvozo.wiserair_android.main.createAccount.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.createAccount.CreateAccountActivity;

public class AboutYourHomeFragment extends Fragment
{
	public static AboutYourHomeFragment newInstance()
	{
		AboutYourHomeFragment v = new AboutYourHomeFragment();
		return v;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Logs a screen view on each onCreateView, so re-creating the view logs it again.
		Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
		t.setScreenName("About Your Home");
		t.send(new HitBuilders.ScreenViewBuilder().build());

		//create a custom font for use in the labels
		final Typeface regFont = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Lato-Regular.ttf");

		final View v = inflater.inflate(R.layout.about_your_home, container, false);

		//state
		final Spinner state = (Spinner) v.findViewById(R.id.state);

		// Built from the states string array; the hint string is passed to the adapter separately
		// from the array.
		final CreateAccountActivity.SpinnerAdapter stateAdapter = new CreateAccountActivity.SpinnerAdapter(getActivity(),
				R.layout.spinner_item, getResources().getStringArray(R.array.states),
				getResources().getString(R.string.state_hint));

		state.setAdapter(stateAdapter);
		state.setTag("state_tv");

		// Making the spinner focusable in touch mode lets a tap give it focus, which fires the
		// focus listener below.
		state.setFocusable(true);
		state.setFocusableInTouchMode(true);
		state.requestFocus();

		state.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View view, boolean b)
			{
				// On gaining focus, hides the soft keyboard left by the text fields and opens the
				// dropdown with performClick, so one tap both focuses and opens it.
				if (view.getId() == R.id.state && b) {

					((CreateAccountActivity) getActivity()).imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					state.performClick();
				}
			}
		});

		state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				// Position 0 takes its value from the adapter's getFirst() rather than the list
				// entry. Any other position stores the selected item's text; for example, position
				// 3 stores the text of the item at index 3.
				if (i == 0)
				{
					((CreateAccountActivity) getActivity()).stateName = stateAdapter.getFirst();
				}
				else
				{
					((CreateAccountActivity) getActivity()).stateName =
							adapterView.getItemAtPosition(i).toString();
				}
			}

			// Clearing to null tells the activity that no state is chosen.
			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
				((CreateAccountActivity) getActivity()).stateName = null;
			}
		});

		//country
		final CreateAccountActivity.SpinnerAdapter countryAdapter = new CreateAccountActivity.SpinnerAdapter(getActivity(),
				R.layout.spinner_item, getResources().getStringArray(R.array.countries),
				getResources().getString(R.string.country_hint));

		final Spinner country = (Spinner) v.findViewById(R.id.country);
		country.setAdapter(countryAdapter);
		country.setTag("country_tv");

		country.setFocusable(true);
		country.setFocusableInTouchMode(true);
		country.requestFocus();

		country.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean b)
			{
				if (view.getId() == R.id.country && b)
				{
					((CreateAccountActivity) getActivity()).imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					country.performClick();
				}
			}
		});

		country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				// Follows the same rule as the state spinner: position 0 uses getFirst(), and
				// other positions use the item's text.
				if (i == 0)
				{
					((CreateAccountActivity) getActivity()).countryName = countryAdapter.getFirst();
				}
				else
				{
					((CreateAccountActivity) getActivity()).countryName =
							adapterView.getItemAtPosition(i).toString();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
				((CreateAccountActivity) getActivity()).countryName = null;
			}
		});

		// Each field gets a fixed string tag such as "city_tv"; this file sets the tags but never
		// reads them.
		final TextView loc = (TextView) v.findViewById(R.id.location);
		loc.setTypeface(regFont);
		loc.requestFocus();
		loc.setTag("location_tv");

		final TextView address1 = (TextView) v.findViewById(R.id.address_1);
		address1.setTypeface(regFont);
		address1.setTag("add_1_tv");

		final TextView address2 = (TextView) v.findViewById(R.id.address_2);
		address2.setTypeface(regFont);
		address2.setTag("add_2_tv");

		final TextView city = (TextView) v.findViewById(R.id.city);
		city.setTypeface(regFont);
		city.setTag("city_tv");

		final TextView zip = (TextView) v.findViewById(R.id.zip);
		zip.setTypeface(regFont);
		zip.setTag("zip_tv");

		final TextView sqFtg = (TextView) v.findViewById(R.id.sq_footage);
		sqFtg.setTypeface(regFont);
		sqFtg.setTag("sq_ftg_tv");

		final TextView message = (TextView) v.findViewById(R.id.location_message);
		message.setTypeface(regFont);
		message.setTag("location_message_tv");

		/**
		 * The header text depends on whether the account has no sites or a site is being added.
		 */
		if (((CreateAccountActivity) getActivity()).siteless) {

			message.setText(R.string.no_sites);
		}

		// Checked after siteless, so when both flags are set the add-site text is the one shown.
		if (((CreateAccountActivity) getActivity()).addSite) {

			message.setText(R.string.add_site);
		}
		
		return v;
	}
}
