/*
 * Shows the account settings page as a fixed ten-row list drawn by OptionsAdapter straight from
 * the Account singleton. Row positions are fixed: 0 header, 1 to 5 editable fields, 6 a Celsius
 * checkbox, 7 notifications, 8 delete, 9 app version. Taps on rows open dialogs chosen by
 * position. Toggling the checkbox writes the unit into Account and runs networkTask_modifyAccount,
 * which sends the account to the server and copies the reply fields back. It then asks
 * MainActivity to reload weather and devices for every site. The static typefaces are loaded in
 * onCreateView before the rows are drawn.
 */
package com.fenvozo.wiserair_android.main.settings;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.widgets.NotificationsDialogFragment;

import org.json.JSONObject;

// Fragment to act as Account Settings Page
public class AccountSettingsFragment extends Fragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "AccountSettingsFragment";
	/**
	 * These static fonts are shared by all instances and stay null until onCreateView loads them;
	 * getView reads them.
	 */
	private static Typeface arialBold;
	private static Typeface arialReg;
	private OptionsAdapter adapter;
	private ListView list;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Google Analytics Tracker
		Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
		t.setScreenName("Account Settings");
		t.send(new HitBuilders.ScreenViewBuilder().build());

		View rootView = inflater.inflate(R.layout.settings, container,
				false);

		// Load in Typefaces for Custom Fonts
		arialBold = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Lato-Black.ttf");
		arialReg = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Lato-Regular.ttf");
		
		adapter = new OptionsAdapter(getActivity());
		list = (ListView) rootView.findViewById(R.id.listView);
		list.setAdapter(adapter);
		// Which rows react to taps is decided by isEnabled; rows 0 and 9 are disabled.
		list.setOnItemClickListener(this);

		return (rootView);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public OptionsAdapter getAdapter(){
		return adapter;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	// NetworkTask async to modify information regarding account (e.g., name, email, phone number, etc.)
	private void networkTask_modifyAccount(){
		// Resolved here while the fragment is attached, so the background code only reads a
		// captured String.
		final String processingError = getString(R.string.processing_error);
		NetworkTask task = new NetworkTask(getActivity()){

			@Override
			protected String doInBackground(Object... params) {

				String response;
				// Stays null on success; onPostExecute shows any non-null value as a toast.
				String error = null;

				Comms comms = Comms.getObjInstance();
				try
				{
					// Put account information using Account object
					response = comms.putAccount().getResponse();

					// Create JSON object, from the response, for parsing
					JSONObject jsonObj = new JSONObject(response);

					// Check for error message in response
					if (jsonObj.has("error_description"))
					{
						error = processingError;
					}
					// Check for 403 status message in response
					else if (jsonObj.has("Message") && jsonObj.getString("Message").equals("Resource is Forbidden")){
						error = "403";
					}
					// Success, grab information and put into Account object
					else{
						// optString returns an empty string for absent keys, so missing fields
						// blank the Account values instead of throwing.
						Account.getInstance().setCurrentEmail(jsonObj.optString("CurrentEmail"));
						Account.getInstance().setId(jsonObj.optString("id"));
						Account.getInstance().setFirstName(jsonObj.optString("FirstName"));
						Account.getInstance().setLastName(jsonObj.optString("LastName"));
						Account.getInstance().setAccountType(jsonObj.optString("AccountType"));
						Account.getInstance().setPreferredLanguage(jsonObj.optString("PreferredLanguage"));
						Account.getInstance().setMobilePhone(jsonObj.optString("MobilePhone"));
						Account.getInstance().setTemperatureUnit(jsonObj.optString("TemperatureUnit"));
						Account.getInstance().setLoginType(jsonObj.optString("LoginType"));
					}
				}
				catch (Exception e)
				{
					// Any failure, including a reply that is not valid JSON, becomes the generic
					// error.
					error = processingError;
				}

				return error;
			}

			@Override
			protected void onProgressUpdate(String... values) {}

			@Override
			protected void onPostExecute(String result)
			{
				// Put up error Toast
				if (result != null && getActivity() != null){
					Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
				}
				
				// Reload weather and devices for every site
				if (Account.getInstance().getSites() != null && getActivity() != null){
					for (int i=0; i<Account.getInstance().getSites().size(); i++){
						if (Account.getInstance().getSites().get(i) != null && Account.getInstance().getSites().get(i).getId() != null){
							((MainActivity)getActivity()).networkTask_loadWeather(Account.getInstance().getSites().get(i).getId(),false);
							((MainActivity)getActivity()).networkTask_loadDevices(Account.getInstance().getSites().get(i).getId());
						}
					}
				}
			}
		};
		// The fragment is passed as a parameter, but doInBackground does not read its params.
		task.execute(this);
	}
	
	//Click listener for things that need to spawn dialogs
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		// The position picks the dialog. The same tag string goes to SettingsDialogFragment.setTag
		// and to show. Position 6 is handled by its checkbox, and 0 and 9 are disabled.
		int selection = pos;
		DialogFragment dialog;
		Account account = Account.getInstance();

		// If statement to switch between the different settings pages
		if (selection == 1)
		{
			dialog = new SettingsDialogFragment();
			((SettingsDialogFragment) dialog).setTag("First Name");
			dialog.show(getFragmentManager(), "First Name");
		}
		else if (selection == 2)
		{
			dialog = new SettingsDialogFragment();
			((SettingsDialogFragment) dialog).setTag("Last Name");
			dialog.show(getFragmentManager(), "Last Name");
		}
		else if (selection == 3)
		{
			//cannot change the email for facebook authenticated users
			if("facebook".equals(Account.getInstance().getLoginType())){
					// Facebook logins get a toast instead of the email dialog; the constant-first
					// equals also tolerates a null login type.
					Toast.makeText(getActivity(), R.string.facebook_email_help, Toast.LENGTH_LONG).show();
			}
			else{
				dialog = new SettingsDialogFragment();
				((SettingsDialogFragment) dialog).setTag("Email");
				dialog.show(getFragmentManager(), "Email");
			}
		}
		else if (selection == 4)
		{
			dialog = new SettingsDialogFragment();
			((SettingsDialogFragment) dialog).setTag("Mobile Number");
			dialog.show(getFragmentManager(), "Mobile Number");
		}
		else if (selection == 5)
		{
			//cannot change the password for facebook authenticated users
			if("facebook".equals(Account.getInstance().getLoginType())){
				// Same rule as the email row: Facebook logins cannot open the password dialog.
				Toast.makeText(getActivity(), R.string.facebook_password_help, Toast.LENGTH_LONG).show();
			}
			else{
				dialog = new SettingsDialogFragment();
				((SettingsDialogFragment) dialog).setTag("Password");
				dialog.show(getFragmentManager(), "Password");
			}
		}
		else if (selection == 7)
		{
			// Notifications uses its own dialog class; the other dialogs are
			// SettingsDialogFragment with a tag.
			dialog = new NotificationsDialogFragment();
			dialog.show(getFragmentManager(),"Notifications");
		}
		else if (selection == 8)
		{
			dialog = new SettingsDialogFragment();
			((SettingsDialogFragment) dialog).setTag("Delete Account");
			dialog.show(getFragmentManager(), "Delete Account");
		}
	}

	// ListAdapter to hold the list of options to be seen on the Account Settings Page
	public class OptionsAdapter implements ListAdapter
	{
		/**
		 * Used only to inflate row layouts.
		 */
		private Context context;

		public OptionsAdapter(Context _context)
		{
			super();
			context = _context;
		}

		/**
		 * Observers are not kept, so this adapter cannot tell the ListView that rows changed. Rows
		 * show Account's state whenever getView is next called.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {}
		
		@Override
		public int getCount()
		{
			// Zero rows while the singleton is null, otherwise exactly ten rows, positions 0 to 9.
			if (Account.getInstance() == null){
				return 0;
			}
			else{
				return 10;
			}
		}

		@Override
		public Object getItem(int position)
		{
			// No item objects exist; getView reads Account directly.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// The header and version rows are display-only.
			if(position==0 || position ==9){
				return false;
			}
			else{
				return true;
			}
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			// Must be false because rows 0 and 9 are disabled.
			return false;
		}
		
		
		@Override
		public int getItemViewType(int position)
		{
			// One view type is reported, yet getView ignores convertView and inflates a fresh row
			// each time.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Account account = Account.getInstance();
			View v;
			TextView listItemLeft = null;
			TextView listItemRight = null;
			// The first chain picks a layout by position and the second sets text. listItemRight
			// is assigned only for the settings_text rows (1 to 4 and 9).
			if(position==0){
				// Header
				v = View.inflate(context, R.layout.settings_label, null);
				// The separator takes the current site's primary colour when it is non-zero; any
				// exception, such as no current site, is logged and the layout's colour is kept.
				try{
					if(Account.getInstance().getCurrentSite().getPrimaryColor() != 0){
						v.findViewById(R.id.item_separator).setBackgroundColor(Account.getInstance().getCurrentSite().getPrimaryColor());
					}
				} catch (Exception e){
					Log.d(TAG,"EXCEPTION: Exception thrown in item_separator color load... "+e.toString());
				}
				listItemLeft = (TextView) v.findViewById(R.id.listItemLeft);
				listItemLeft.setTypeface(arialBold);
			}
			else if(position==6){
				// Temp Change Button
				v = View.inflate(context, R.layout.temp_change_button, null);
				listItemLeft = (TextView) v.findViewById(R.id.listItemLeft);
				listItemLeft.setTypeface(arialReg);

				CheckBox cBox = (CheckBox) v.findViewById(R.id.temp_check);
				if(Account.getInstance().getTemperatureUnit() != null){
				if(Account.getInstance().getTemperatureUnit().equals("C")){
					// The box starts checked only when the stored unit is exactly "C".
					cBox.setChecked(true);
				}
				}
				// The listener is attached after setChecked, so setting the initial state does not
				// send a request. Each later toggle writes C or F and sends the whole account.
				cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						if (b){
							Account.getInstance().setTemperatureUnit("C");
						}
						else{
							Account.getInstance().setTemperatureUnit("F");
						}
						networkTask_modifyAccount();
					}
				});
			}
			else if(position==8){
				// Delete Button
				v = View.inflate(context, R.layout.settings_single_text, null);
				listItemLeft = (TextView) v.findViewById(R.id.listItemLeft);
				listItemLeft.setTypeface(arialReg);
				// The delete row is drawn in red.
				listItemLeft.setTextColor(getResources().getColor(R.color.red));
			}
			else if(position==5 || position ==7){
				
				// Password and Notifications
				v = View.inflate(context, R.layout.settings_single_text, null);
				listItemLeft = (TextView) v.findViewById(R.id.listItemLeft);
				listItemLeft.setTypeface(arialReg);
			}
			else
			{
				// Normal Row
				v = View.inflate(context, R.layout.settings_text, null);
				listItemLeft = (TextView) v.findViewById(R.id.listItemLeft);
				listItemLeft.setTypeface(arialReg);

				listItemRight = (TextView) v.findViewById(R.id.listItemDetail);
				listItemRight.setTypeface(arialReg);
			}
			
			// The row's position is stored as a String tag.
			v.setTag(String.valueOf(position));

			if (position == 0)
			{
				listItemLeft.setText(getString(R.string.MY_ACCOUNT));
			}
			else if (position == 1)
			{
				listItemLeft.setText(getString(R.string.first_name));
				listItemRight.setText(account.getFirstName());
			}
			else if (position == 2)
			{
				listItemLeft.setText(getString(R.string.last_name));
				listItemRight.setText(account.getLastName());
			}
			else if (position == 3)
			{
				// Facebook logins see the email row greyed out, matching onItemClick refusing the
				// dialog.
				if(Account.getInstance().getLoginType()!=null){
				if(Account.getInstance().getLoginType().equals("facebook")){
					listItemLeft.setTextColor(getResources().getColor(R.color.SECoolGray));
					listItemRight.setTextColor(getResources().getColor(R.color.SECoolGray));
					
					}
				}
				listItemLeft.setText(getString(R.string.email));
				listItemRight.setText(account.getCurrentEmail());
			}
			else if (position == 4)
			{
				listItemLeft.setText(getString(R.string.mobile_num));
				// A null reference and the literal string "null" both count as no number, which
				// leaves the detail blank.
				if (account.getMobilePhone()!=null && !account.getMobilePhone().equals("null")){
					String phoneNum = account.getMobilePhone();
					// 11 digits: "15551234567" becomes "1 (555) 123-4567". 10 digits: "5551234567"
					// becomes "(555) 123-4567". Other lengths are shown as stored.
					if (phoneNum.length() == 11){
						listItemRight.setText(phoneNum.substring(0, 1) + " (" + phoneNum.substring(1, 4) + ") " + phoneNum.substring(4,7) + "-" + phoneNum.substring(7));
					}
					else if (phoneNum.length() == 10){
						listItemRight.setText("(" + phoneNum.substring(0, 3) + ") " + phoneNum.substring(3, 6) + "-" + phoneNum.substring(6));
					}
					else{
						listItemRight.setText(phoneNum);
					}	
					}
			}
			else if (position == 5)
			{
				// The password label is greyed out for Facebook logins, matching onItemClick.
				if(Account.getInstance().getLoginType()!=null){
				if(account.getLoginType().equals("facebook")){
					listItemLeft.setTextColor(getResources().getColor(R.color.SECoolGray));
					
					}
				}
				listItemLeft.setText(getString(R.string.password));
			}
			else if (position == 6)
			{
				listItemLeft.setText(getString(R.string.display_in_c));
			}
			else if (position == 7)
			{
				listItemLeft.setText(getString(R.string.notifications));
			}
			else if (position == 8)
			{
				listItemLeft.setText(getString(R.string.delete_account));
			}

			// Position 9 sits outside the text chain. The version comes from the package manager
			// and stays an empty string if the lookup fails.
			if (position==9)
			{
				String version = "";
				try
				{
					version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					Log.e(TAG, e.getMessage());
				}
				listItemLeft.setText(getString(R.string.version_number));
				listItemRight.setText(version);
			}

			return v;
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public boolean isEmpty()
		{
			// Reports non-empty even when getCount returns 0.
			return false;
		}
	}
}
