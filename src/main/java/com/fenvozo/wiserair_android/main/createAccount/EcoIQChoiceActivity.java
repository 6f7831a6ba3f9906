/*
 * Setup screen that offers two choices for one logical device. Enabling eco IQ opens
 * EcoIQLifestyleActivity. Disabling opens ReadyModesActivity and, when the device's HMI has an eco
 * IQ attribute, sets it to "DISABLED" in memory and pushes that value to the server on a
 * background task. Both paths forward siteId, logicalDeviceId and a setup flag and then finish
 * this activity. Back presses are ignored, and analytics record app activation and the opt-out.
 */
package com.fenvozo.wiserair_android.main.createAccount;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.main.settings.EcoIQLifestyleActivity;
import com.fenvozo.wiserair_android.main.settings.ReadyModesActivity;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Attribute;
import com.fenvozo.wiserair_android.models.LogicalDevice;

import org.json.JSONObject;

public class EcoIQChoiceActivity extends FragmentActivity
{
	private static final String TAG = "EcoIQChoiceActivity";

	/**
	 * Request code used for both child screens; onActivityResult finishes only when the result
	 * code equals this same value.
	 */
	private final int REQUEST_EXIT = 3817;
	public String logicalDeviceId;
	public String siteId;
	private LogicalDevice logicalDevice = null;
	public boolean initialSetup = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Extras are optional. Without them both ids stay null, the device lookup below is
		// skipped, and the buttons forward null ids.
		Bundle b = getIntent().getExtras();
		if(b != null){
			logicalDeviceId = b.getString("logicalDeviceId");
			siteId = b.getString("siteId");
			if(b.getBoolean("setup")){
				initialSetup = true;
			}
		}

		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.eco_iq_choice);

		Typeface latoReg = Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Regular.ttf");
		Typeface latoBold = Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Bold.ttf");
		Typeface schneiderIco = Typeface.createFromAsset(getAssets(),
				"fonts/schneider-ico.ttf");

		TextView choiceTitle = (TextView) findViewById(R.id.choice_title);
		TextView ecoIqIcon = (TextView) findViewById(R.id.eco_iq_icon);
		TextView choiceDescription = (TextView) findViewById(R.id.choice_description);
		TextView enableEcoIq = (TextView) findViewById(R.id.choice_enable_eco_iq);
		TextView disableEcoIq = (TextView) findViewById(R.id.choice_disable_eco_iq);

		choiceTitle.setTypeface(latoBold);
		choiceDescription.setTypeface(latoReg);
		ecoIqIcon.setTypeface(schneiderIco);
		// A private-use character that only renders as an icon through the icon font set on the
		// line above.
		ecoIqIcon.setText(String.valueOf('\ue6c2'));
		enableEcoIq.setTypeface(latoReg);
		disableEcoIq.setTypeface(latoReg);
		
		// Resolves the device only when both ids and the site are present. Otherwise logicalDevice
		// stays null, and the disable button skips the local and network update.
		if (this.siteId != null && this.logicalDeviceId != null
				&& Account.getInstance() != null
				&& Account.getInstance().getSiteById(this.siteId) != null) {

			this.logicalDevice = Account.getInstance().getSiteById(this.siteId)
					.getLogicalDeviceById(this.logicalDeviceId);
		}

		enableEcoIq.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(EcoIQChoiceActivity.this, EcoIQLifestyleActivity.class);
				Bundle b = new Bundle();
				b.putBoolean("setup", true);
				b.putString("siteId", siteId);
				b.putString("logicalDeviceId", logicalDeviceId);
				intent.putExtras(b);
				startActivityForResult(intent, REQUEST_EXIT);
				// Finishing right after launching keeps this choice screen off the back stack.
				finish();
			}
		});
		disableEcoIq.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(EcoIQChoiceActivity.this, ReadyModesActivity.class);
				Bundle b = new Bundle();
				b.putBoolean("setup", true);
				b.putString("siteId", siteId);
				b.putString("logicalDeviceId", logicalDeviceId);
				intent.putExtras(b);
				startActivityForResult(intent, REQUEST_EXIT);
				
				// Every link in the chain is checked because the device, its HMI or its eco IQ
				// attribute may be missing.
				if (logicalDevice != null
						&& logicalDevice.getHmi() != null
						&& logicalDevice.getHmi().getEcoIQState() != null) {
					
					// The in-memory model is updated at once, so it reads disabled before the
					// network call returns.
					logicalDevice.getHmi().getEcoIQState().setValue("DISABLED");
					networkTask_setEcoIQState(logicalDeviceId, "DISABLED");
				}
				
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_EXIT && resultCode == REQUEST_EXIT)
		{
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Logs 'install' and 'app activate' App Events.
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Logs 'app deactivate' App Event.
		AppEventsLogger.deactivateApp(this);
	}

	/**
	 * The back button is disabled on this screen.
	 */
	@Override
	public void onBackPressed()
	{
	}
	
	/**
	 * Sends the new eco IQ state to the server. onPreExecute logs an analytics opt-out when the
	 * state is "DISABLED". doInBackground looks the device up again by siteId and replaces its eco
	 * IQ attribute with the new value, keeping the old timestamp, unit and writable flag. It then
	 * PUTs the HMI and, on success, stores the server's returned HMI on the device in the current
	 * site. The result is an error text or null, and onPostExecute only logs it.
	 */
	private void networkTask_setEcoIQState(final String logicalDeviceId, final String ecoIQState){
		NetworkTask task = new NetworkTask(EcoIQChoiceActivity.this)
		{
			/**
			 * Set the opt-out event for google analytics
			 */
			@Override
			protected void onPreExecute()
			{
				if (ecoIQState != null && ecoIQState.equals("DISABLED")) {
					Tracker t = ((TrackApplication) getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
				    t.send(new HitBuilders.EventBuilder()
			        .setCategory("Eco IQ")
			        .setAction("Opt Out")
			        .setLabel("Wiser Air")
			        .build());					
				}
			}
			
			@Override
			protected String doInBackground(Object... params)
			{
				Comms comms = Comms.getObjInstance();
				String exception = null;
				try
				{
					// A missing site, device, HMI or attribute, or unparsable JSON, throws into
					// the catch below, and the exception's text becomes the task result.
					LogicalDevice logicalDevice = Account.getInstance().getSiteById(siteId).getLogicalDeviceById(logicalDeviceId);
					LogicalDevice.HMI hmi = logicalDevice.getHmi();
					
					hmi.setEcoIQState(new Attribute(ecoIQState,
							hmi.getEcoIQState().getTimestamp(),
							hmi.getEcoIQState().getUnit(),
							hmi.getEcoIQState().isWritable()));

					String loadResult = comms.putLogicalDeviceHmi(hmi, logicalDevice.getId()).getResponse();

					JSONObject jsonObj = new JSONObject(loadResult);
					// The server reports failure through an "error_description" key, which is
					// turned into a readable message rather than parsed as an HMI.
					if(jsonObj.has("error_description")){
						exception = "Eco IQ State for logical device, " + logicalDeviceId + ", could not be loaded. Please try again.";
					}else{
						Gson gson = new Gson();
						// The server's response replaces the local HMI, so the model ends up with
						// the values the server accepted.
						logicalDevice.setHmi(gson.fromJson(jsonObj.toString(), LogicalDevice.HMI.class));
						Account.getInstance().getCurrentSite().setLogicalDeviceById(logicalDevice.getId(), logicalDevice);
					}
				}
				catch (Exception e)
				{
					exception = e.toString();
				}
				return exception;
			}

			@Override
			protected void onProgressUpdate(String... values)
			{
			}

			@Override
			protected void onPostExecute(String result)
			{
				// Failures are only logged; the screen has already finished, so nothing is shown
				// to the user.
				if (result != null)
				{
					Log.d(TAG, "EXCEPTION: Exception thrown in setting Eco IQ State... " + result);
				}
			}
		};
		task.execute(EcoIQChoiceActivity.this);
	}	
}
