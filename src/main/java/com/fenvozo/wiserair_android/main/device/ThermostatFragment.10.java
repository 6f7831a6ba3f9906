package com.fenvozo.wiserair_android.main.device;
import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.BoostAttribute;
import com.fenvozo.wiserair_android.models.EcoIQUiState;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.widgets.BoostAdjustDialogFragment;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Pager fragment with one page per logical device of the current site. Thermostats get setpoint,
 * Eco IQ and boost controls; other devices get a meter view. It listens to the boost-adjust dialog
 * it opens.
 */
public class ThermostatFragment extends MainActivity.WiserFragment implements BoostAdjustDialogFragment.BoostDialogListener {

	private Typeface latoBold;
	/**
	 * U+00B0 is the degree sign shown beside the temperature.
	 */
	private char degree = (char) 0x00B0;
	// Instance Variables
	private ThermostatsAdapter adapter;
	private ViewPager viewPager;
	private Timer nameTimer;

	/**
	 * Eco IQ UI state per logical device id. A missing entry is what lets a button press start a
	 * fast poll for that device.
	 */
	private Map<String, EcoIQUiState> logicalDeviceEcoIQUiStateMap = new HashMap<>();

	/**
	 * Per-page views and values are kept in maps keyed by position: "label" + position,
	 * "currentTemp" + position and "setTemp" + position. Handlers find them by these keys instead
	 * of holding the views.
	 */
	public class ThermostatsAdapter extends MainActivity.WiserFragment.WiserAdapter {

		/**
		 * Current temperature text per page, keyed by "" + position and filled by updateValues.
		 */
		HashMap<String, String> values = new HashMap<>();
		/**
		 * Set to true whenever no edit is pending. The first press after that only picks which
		 * setpoint to edit, marks the schedule as "Manual" and shows the current value; the value
		 * changes from the second press on. The send timer sets it back to true after sending.
		 */
		boolean firstTouch = true;

		HashMap<String, TextSwitcher> valueFields = new HashMap<>();
		HashMap<String, ViewSwitcher> thermostatLabels = new HashMap<>();

		/**
		 * Heat and cool setpoints are stored as strings keyed "setTemp" + position. The nullstr
		 * resource text marks "no value", and the buttons leave such a setpoint alone. In °F,
		 * edited values are whole numbers such as "71". In other units they are one-decimal
		 * doubles such as "21.5" or "9.5".
		 */
		HashMap<String, String> setHeatTemp = new HashMap<>();
		HashMap<String, String> setCoolTemp = new HashMap<>();

		/**
		 * One send timer is shared by every page and every button. Each press cancels it and
		 * schedules a new one, so only the last values are sent, 3 s after the last press. A
		 * cancelled java.util.Timer cannot take new tasks, which is why a new Timer is created
		 * every time.
		 */
		Timer setTimer;
		/**
		 * Debounce timer for Eco IQ up/down events, shared by all pages.
		 */
		Timer ecoIQUserInteractionTimer;
		/**
		 * Chooses which setpoint the up and down buttons move. It is set on the first touch from
		 * the device mode, or by tapping the heat or cool side of the label in Auto mode. It is
		 * shared by all pages.
		 */
		boolean isHeating;

		/**
		 * Builds one pager page. Any exception returns null instead of a view.
		 */
		@Override
		public Object instantiateItem(ViewGroup collection, final int position) {

			// Find if we are in a thermostat or not
			View v;

			try {
				// The device type picks the layout. A bad position throws into the outer catch.
				if (Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceType().equals("THERMOSTAT")) {

					// load values
					updateValues(position);
					setNowAndNext(null);
					setGreeting(null);

					// inflate view and add to pager
					v = View.inflate(getActivity(), R.layout.thermostat_view, null);
					collection.addView(v);
					// The position tag is what findViewWithTag(currentItem) uses in the click
					// handlers.
					v.setTag(String.valueOf(position));

					// get our fonts
					Typeface latoBlack = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
					Typeface latoLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Light.ttf");

					// fade in out animations

					ViewSwitcher thermostatLabel = (ViewSwitcher) v.findViewById(R.id.thermostat_name);
					// The same fade animations are shared by the name switcher and the temperature
					// switcher.
					Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
					Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
					thermostatLabel.setInAnimation(in);
					thermostatLabel.setOutAnimation(out);

					// Registered so the button handlers can switch this label to its setpoint
					// child (index 1).
					thermostatLabels.put("label" + position, thermostatLabel);

					((TextView) v.findViewById(R.id.heat_auto_mode_text)).setTypeface(latoBlack);
					((TextView) v.findViewById(R.id.cool_auto_mode_text)).setTypeface(latoBlack);
					((TextView) v.findViewById(R.id.set_to)).setTypeface(latoBlack);
					((TextView) v.findViewById(R.id.inside_temp)).setTypeface(latoBlack);
					((TextView) v.findViewById(R.id.humidity_percentage)).setTypeface(latoBlack);

					TextSwitcher currTemp = (TextSwitcher)v.findViewById(R.id.current_temp);
					currTemp.setInAnimation(in);
					currTemp.setOutAnimation(out);

					//
					// ** HUMIDITY **
					//
					LinearLayout humidityLayout = (LinearLayout) v.findViewById(R.id.humidity_layout);
					ImageView humidityIcon = (ImageView) v.findViewById(R.id.humidity_icon);
					TextView humidityPercentage = (TextView) v.findViewById(R.id.humidity_percentage);
					try {

						LogicalDevice logicalDevice = Account.getInstance()
								.getCurrentSite()
								.getLogicalDevices()
								.get(position);

						// Humidity is shown only when the profile supports it and a value exists.
						// A value that fails to parse ends in the catch, which hides it.
						if (logicalDevice.getProfile().getHasHumidity() && logicalDevice.getHmi().getHumidity().getValue() != null) {

							//
							// * This Quantum has humidity *
							//

							((TextView) v.findViewById(R.id.humidity_percentage)).setText(Math.round(Double.parseDouble(logicalDevice.getHmi().getHumidity().getValue())) + "%");
							humidityLayout.setVisibility(ImageView.VISIBLE);
							humidityIcon.setVisibility(ImageView.VISIBLE);
							humidityPercentage.setVisibility(ImageView.VISIBLE);

						} else {
							//
							// * This Quantum does not have humidity *
							// * Hide the humidity UI components *
							//
							humidityLayout.setVisibility(ImageView.GONE);
							humidityIcon.setVisibility(ImageView.GONE);
							humidityPercentage.setVisibility(ImageView.GONE);

						}

					} catch (Exception e) {
						//
						// * the humidity data is missing or malformed *
						//
						Log.d("ThermostatFragment", "EXCEPTION: Exception thrown while trying to set the humidity text. Going to hide it for the time being since it doesn't have proper data..." + e.toString());

						//
						// * Hide the humidity UI components *
						//
						humidityLayout.setVisibility(ImageView.GONE);
						humidityIcon.setVisibility(ImageView.GONE);
						humidityPercentage.setVisibility(ImageView.GONE);
					}

					// setCurrentText replaces the text without running the fade animation.
					currTemp.setCurrentText(values.get("" + position));

					if (Account.getInstance().getTemperatureUnit().equals("F")) {
						currTemp.setCurrentText(values.get("" + position));
					} else {
						// In non-°F units the text is split at index 3: "21.5" shows "21." at full
						// size and "5" at 60%. The value needs at least four characters for these
						// span bounds.
						SpannableString span = new SpannableString(values.get("" + position));
						span.setSpan(new RelativeSizeSpan(1f), 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						span.setSpan(new RelativeSizeSpan(.6f), 3, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						currTemp.setCurrentText(span);
					}
					// we register the temperature field
					currTemp.setTag("currentTemp" + position);
					// Registered under its tag so the Auto-mode label handlers can update it.
					valueFields.put(currTemp.getTag().toString(), currTemp);

					// we set the degree
					TextView deg = (TextView) v.findViewById(R.id.deg);
					deg.setText("" + degree);

					// bold degree sign, light temperature labels
					deg.setTypeface(latoBlack);
					((TextView) v.findViewById(R.id.current_temp_1)).setTypeface(latoLight);
					((TextView) v.findViewById(R.id.current_temp_2)).setTypeface(latoLight);

					TextView thermostatTitle = (TextView) v.findViewById(R.id.inside_temp);
					thermostatTitle.setTypeface(latoBlack);

					TextView setTo = (TextView) v.findViewById(R.id.set_to);
					setTo.setTypeface(latoBlack);
					deg.setTypeface(latoBlack);

					final ImageButton up = (ImageButton) v.findViewById(R.id.temp_up);
					final ImageButton down = (ImageButton) v.findViewById(R.id.temp_down);

					// Controls are wired only when the device is "ONLINE", its mode is not "Off"
					// and this site's access for it is "RW". Otherwise both buttons are hidden and
					// made unclickable.
					if ((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getHmi().getStatus().equals("ONLINE")
							&& !(Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getHmi().getMode().getValue().equals("Off")
							&& Account.getInstance().getCurrentSite().getAccess().getDeviceAccess(Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getDeviceId()).equals("RW")) {

						// Up press, in order of priority. A running HEAT or COOL boost opens the
						// boost dialog instead of changing setpoints. An enabled Eco IQ sends a
						// debounced "up" event. Otherwise the setpoint is edited locally and sent
						// by the debounced timer.
						up.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {

								try {

									// Every link of the chain is checked because any of the model
									// fields may be missing. Any other exception falls into the
									// catch below and is only logged.
									if(Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position) != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getProfile() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getProfile().getHasEcoIQ()
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost().getValue() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost().getValue().getState() != null
											&& (Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost().getValue().getState().equals("HEAT") || Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost().getValue().getState().equals("COOL"))) {

										//
										// > When a Boost is in progress
										// > We must not send setpoints, instead, we adjust the boost
										//

										DialogFragment dialog = new BoostAdjustDialogFragment();
										((BoostAdjustDialogFragment) dialog).setLogicalDeviceId(Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getId());
										((BoostAdjustDialogFragment) dialog).setmListener(ThermostatFragment.this);
										dialog.show(getChildFragmentManager(), "Adjust Boost");

									} else if(Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position) != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getProfile() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getProfile().getHasEcoIQ()
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getEcoIQState() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getEcoIQState().getValue() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getEcoIQState().getValue().equals("ENABLED")) {

										//
										// > When the quantum is Eco IQ enabled
										// > We must not send setpoints, instead, we send the Eco IQ up event
										//

										final String logicalDeviceId = Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId();
										final String effectiveHCMode = Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getEffectiveHCMode().getValue();

										// With no effective mode, the user is not notified, but
										// the Eco IQ event is still scheduled below.
										if (effectiveHCMode != null) {
											if (effectiveHCMode.equals("Cooling")) {
												// > If we are cooling
												notifyUserDeviceIsWaiting(view, position, "Heating", "stop");

												// A fast poll is started only when no Eco IQ UI
												// state is recorded for this device, so repeated
												// presses do not start more polls.
												if(logicalDeviceEcoIQUiStateMap.get(logicalDeviceId) == null) {
													hmiFastPoll(logicalDeviceId, "up");
												}
											} else if (effectiveHCMode.equals("Heating")) {

												// > If we are heating

												notifyUserEcoIQIsLearning(view, position, "up");
											} else // any other mode

											{
												notifyUserDeviceIsWaiting(view, position, "Heating", "start");
												if(logicalDeviceEcoIQUiStateMap.get(logicalDeviceId) == null) {
													hmiFastPoll(logicalDeviceId, "up");
												}
											}
										}

										//
										// * Restart the delay so the Eco IQ request is sent 3 s after the last press
										//
										if (ecoIQUserInteractionTimer != null) {
											ecoIQUserInteractionTimer.cancel();
										}
										ecoIQUserInteractionTimer = new Timer();

										ecoIQUserInteractionTimer.schedule(new TimerTask() {
											@Override
											public void run() {
												adapter.volleyTask_ecoIQUpDown(logicalDeviceId, "up");
											}
										}, 3000);

									} else {
										//
										// > When the quantum is in normal temp control mode
										// > We raise the setpoint since we aren't boosted or eco iqing

										if (setHeatTemp != null && setCoolTemp != null && setHeatTemp.get("setTemp" + position) != null && setCoolTemp.get("setTemp" + position) != null) {
											// Heating is chosen when the mode is "Heating", or
											// "Auto" with the operating mode "Heating". Every
											// other mode edits the cool setpoint.
											if (firstTouch) // if we're the first touch since the last clear
											{
												if (!(Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode()
														.getValue().equals("Heating")
														&& !((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode()
														.getValue().equals("Auto") && (Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getOperatingHCMode().getValue().equals("Heating"))) {
													isHeating = false;
												} else {
													isHeating = true;
												}

												if(Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
														&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position) != null
														&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi() != null
														&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getNow() != null) {
													// The schedule's "now" entry is marked "Manual"
													// locally so the now/next display reflects the
													// manual change at once.
													Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getNow().setValue("Manual");
												}
												setNowAndNext(null);
											}

											if (isHeating) {
												if (!setHeatTemp.get(
														"setTemp" + position).equals(getResources().getString(R.string.nullstr)))
												{
													// The range check is run on the integer part plus 1.
													// A value that fails it is left unchanged, but the
													// display and send timer below still run.
													if (inTempRange(Double.valueOf(setHeatTemp.get("setTemp" + position)).intValue() + 1))
													{
														if (!firstTouch)
														{
															if (Account.getInstance().getTemperatureUnit().equals("F"))
															{
																// °F heat-up: heat rises by 1 only while it is at
																// most 91. Cool is then pushed up by 1 if the gap is
																// under 3 and cool is at most 94. Example: heat 70,
																// cool 72 becomes heat 71, then the gap is 1 < 3, so
																// cool becomes 73. intValue truncates, so "70.5"
																// steps to 71.
																if ((Double.valueOf(setHeatTemp.get(
																		"setTemp" + position)).intValue() <= 91))
																{
																	setHeatTemp
																			.put("setTemp" + position,
																					String.valueOf(Double.valueOf(
																							setHeatTemp.get("setTemp" + position))
																							.intValue() + 1));
																}

																if ((Double.valueOf(setCoolTemp.get("setTemp" + position))
																		- Double.valueOf(setHeatTemp
																		.get("setTemp" + position)) < 3)
																		&& (Double.valueOf(setCoolTemp
																		.get("setTemp" + position)) <= 94))
																{
																	setCoolTemp
																			.put("setTemp" + position,
																					String.valueOf(Double.valueOf(
																							setCoolTemp.get("setTemp" + position))
																							.intValue() + 1));
																}

															}
															else
															{
																// Heat-up in other units: heat rises by 0.5 while it
																// is at most 32.5. Cool is then pushed up by 0.5 if
																// the gap is under 2 and cool is at most 34.5.
																// Example: heat 20.0, cool 21.0 becomes heat 20.5,
																// then the gap is 0.5 < 2, so cool becomes 21.5.
																if ((Double.valueOf(setHeatTemp.get(
																		"setTemp" + position)) <= 32.5))
																{
																	setHeatTemp
																			.put("setTemp" + position,
																					String.valueOf(Double.valueOf(
																							setHeatTemp.get("setTemp" + position))
																							.doubleValue() + .5));
																}

																if ((Double.valueOf(setCoolTemp.get("setTemp" + position))
																		- Double.valueOf(setHeatTemp
																		.get("setTemp" + position)) < 2)
																		&& (Double.valueOf(setCoolTemp
																		.get("setTemp" + position)) <= 34.5))
																{
																	setCoolTemp
																			.put("setTemp" + position,
																					String.valueOf(Double
																							.valueOf(setCoolTemp.get("setTemp"
																									+ position))
																							.doubleValue() + .5));
																}

															}

														}
													}
												}
											} else {
												// Raising the cool setpoint alone only widens the
												// gap, so heat is never pushed here.
												if (!setCoolTemp.get(
														"setTemp" + position).equals(getResources().getString(R.string.nullstr)))
												{
													if (!firstTouch)
													{
														if (Account.getInstance().getTemperatureUnit().equals("F")
																&& inTempRange(Double.valueOf(setCoolTemp.get("setTemp" + position))
																.intValue() + 1))
														{
															setCoolTemp
																	.put("setTemp" + position,
																			String.valueOf(Double.valueOf(
																					setCoolTemp.get("setTemp" + position))
																					.intValue() + 1));
														}
														else if (inTempRange(Double.valueOf(setCoolTemp.get("setTemp" + position))
																.intValue() + .5))
														{
															setCoolTemp
																	.put("setTemp" + position,
																			String.valueOf(Double.valueOf(
																					setCoolTemp.get("setTemp" + position))
																					.doubleValue() + .5));
														}
													}
												}
											}

											// The page view is looked up by the tag of the page
											// currently shown.
											final View v = viewPager.findViewWithTag(String.valueOf(
											        viewPager.getCurrentItem()));

											String logicalDevId = "";
											if(Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
													&& Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()) != null) {
												logicalDevId = Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId();
											}

											// Final copy so the timer task can use the id. It
											// stays "" when the site has no devices.
											final String finalLogicalDevId = logicalDevId;

											// While editing, the big temperature field shows the
											// setpoint being edited instead of the measured
											// temperature, until the label reset runs.
											if (isHeating) {

												if (Account.getInstance().getTemperatureUnit().equals("F"))
												{
													((TextSwitcher) v.findViewById(R.id.current_temp)).setText(setHeatTemp.get("setTemp" + position));
												}
												else
												{
													SpannableString span = new SpannableString(setHeatTemp.get(
															"setTemp" + position));
													// Values shorter than four characters are split at
													// index 2 instead: "9.5" shows "9." at full size and
													// "5" at 60%.
													if (span.length() < 4)
													{
														span.setSpan(new RelativeSizeSpan(1f), 0, 2,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														span.setSpan(new RelativeSizeSpan(0.6f), 2, 3,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														((TextSwitcher) v.findViewById(R.id.current_temp)).setText(span);

													}
													else
													{
														span.setSpan(new RelativeSizeSpan(1f), 0, 3,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

														span.setSpan(new RelativeSizeSpan(.6f), 3, 4,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

														((TextSwitcher) v.findViewById(R.id.current_temp)).setText(span);
													}
												}
											} else {
												if (Account.getInstance().getTemperatureUnit().equals("F"))
												{
													((TextSwitcher) v.findViewById(R.id.current_temp)).setText(setCoolTemp.get("setTemp" + position));
												}
												else
												{
													SpannableString span = new SpannableString(setCoolTemp.get(
															"setTemp" + position));
													if (span.length() < 4)
													{
														span.setSpan(new RelativeSizeSpan(1f), 0, 2,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														span.setSpan(new RelativeSizeSpan(0.6f), 2, 3,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														((TextSwitcher) v.findViewById(R.id.current_temp)).setText(span);
													}
													else
													{
														span.setSpan(new RelativeSizeSpan(1f), 0, 3,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														span.setSpan(new RelativeSizeSpan(.6f), 3, 4,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														((TextSwitcher) v.findViewById(R.id.current_temp)).setText(span);
													}
												}
											}

											final ViewSwitcher label = thermostatLabels.get(
											        "label" + position);
											
											if(label != null){
												
												// The up button switches the label to the setpoint
												// view only on the first touch. The down handler
												// clears firstTouch before this point, so it
												// switches on every press.
												if (firstTouch) {
													if (label.getDisplayedChild() != 1) {
														label.setDisplayedChild(1);
													}
												}
	
												((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setText(setHeatTemp.get("setTemp" + position));
												((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setText(setCoolTemp.get("setTemp" + position));
												
												// Cooling mode greys out the heat side and shows a
												// dash placeholder. Heating mode does the same to
												// the cool side. Only Auto mode makes the two sides
												// tappable.
												if((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode().getValue().equals("Cooling"))
												{
													((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageResource(R.drawable.heat_blast_gray);
													((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(127);
													((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setText(getString(R.string.dashdash));
													((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(0.5f);
												}
												else if((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode().getValue().equals("Heating"))
												{
													((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageResource(R.drawable.cool_blast_gray);
													((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(127);
													((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setText(getString(R.string.dashdash));
													((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(0.5f);
												}
												else if((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode().getValue().equals("Auto"))
												{
													
													final View finalV = v;
													
													// In Auto mode, tapping either side of the label
													// picks which setpoint the buttons edit. It also
													// restarts the send timer, so a tap by itself sends
													// both setpoints again 3 s later.
													label.getChildAt(1).findViewById(R.id.heat_auto_mode_layout).setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(View v) {
															((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(255);
															((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(1);
															((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(127);
															((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(.5f);
																isHeating = true;
																
																if (Account.getInstance().getTemperatureUnit().equals("F")) {
																	valueFields.get(
																			"currentTemp" + position).setText(setHeatTemp.get("setTemp" + position));
																} else {

																	String spanString = setHeatTemp.get("setTemp" + position);

																	SpannableString span = new SpannableString(
																			spanString);
																	if (span.length() < 4) {
																		span.setSpan(new RelativeSizeSpan(1f), 0, 2,
																				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																		span.setSpan(new RelativeSizeSpan(0.6f), 2, 3,
																				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

																	} else {
																		span.setSpan(new RelativeSizeSpan(1f), 0, 3,
																				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																		span.setSpan(new RelativeSizeSpan(.6f), 3, 4,
																				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																	}

																	valueFields.get(
																			"currentTemp" + position).setText(span);
																}

																if (setTimer != null) {
																	setTimer.cancel();
																}

																if (nameTimer != null) {
																	nameTimer.cancel();
																}
																
																setTimer = new Timer();
																setTimer.schedule(new TimerTask() {
																	// This runs on the Timer's own thread. The label
																	// reset is handed to the UI thread through
																	// View.post. firstTouch is cleared only after the
																	// send, so the next press after the send only shows
																	// the value again.
																	@Override
																	public void run() {
																		networkTask_setThermostatTemp(
																		        finalLogicalDevId,
																		        setHeatTemp.get("setTemp" + position),
																		        setCoolTemp.get("setTemp" + position),
																		        position);
																		LabelResetRunnable lrr = new LabelResetRunnable();
																		lrr.setPosition(position);
																		finalV.post(lrr);
																		firstTouch = true;
																	}
																}, 3000);

														}
													});
													
													label.getChildAt(1).findViewById(R.id.cool_auto_mode_layout).setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(View v) {
															((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(127);
															((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(.5f);
															((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(255);
															((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(1);
																isHeating = false;
																
																if (Account.getInstance().getTemperatureUnit().equals("F")) {
																	valueFields.get(
																			"currentTemp" + position).setText(setCoolTemp.get("setTemp" + position));
																} else {

																	SpannableString span = new SpannableString(
																			setCoolTemp.get("setTemp" + position));
																	// This branch always splits at index 3, as in "21.5"
																	// giving "21." and "5".
																	span.setSpan(new RelativeSizeSpan(1f), 0, 3,
																			Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																	span.setSpan(new RelativeSizeSpan(.6f), 3, 4,
																			Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

																	valueFields.get(
																			"currentTemp" + position).setText(span);
																}

																if (setTimer != null) {
																	setTimer.cancel();
																}

																if (nameTimer != null) {
																	nameTimer.cancel();
																}

															setTimer = new Timer();
																setTimer.schedule(new TimerTask() {
																	@Override
																	public void run() {
																		networkTask_setThermostatTemp(
																		        finalLogicalDevId,
																		        setHeatTemp.get("setTemp" + position),
																		        setCoolTemp.get("setTemp" + position),
																		        position);
																		LabelResetRunnable lrr = new LabelResetRunnable();
																		lrr.setPosition(position);
																		finalV.post(lrr);
																		firstTouch = true;
																	}
																}, 3000);

														}
													});
													
													// The initial highlight matches the current
													// isHeating, with full opacity (255 / 1) for the
													// active side and half (127 / 0.5) for the other.
													if(isHeating)
													{
														((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(255);
														((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(1);
														((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(127);
														((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(.5f);
													}
													else
													{
														((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(127);
														((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(.5f);
														((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(255);
														((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(1);
													}
												}
											}

											if (firstTouch) {
												firstTouch = false;
											}
 
											// Any task pending on either timer is discarded before
											// the new send is scheduled.
											if (setTimer != null) {
												setTimer.cancel();
											}

											if (nameTimer != null) {
												nameTimer.cancel();
											}

											setTimer = new Timer();
											setTimer.schedule(new TimerTask() {
												@Override
												public void run() {
													networkTask_setThermostatTemp(
													        finalLogicalDevId,
													        setHeatTemp.get(
													                "setTemp" + position),
													        setCoolTemp.get(
													                "setTemp" + position),
													        position);
													LabelResetRunnable lrr = new LabelResetRunnable();
													lrr.setPosition(position);
													v.post(lrr);
													firstTouch = true;
												}
											}, 3000);

										}

									}


								} catch (Exception e){
									Log.d("ThermostatFragment", "EXCEPTION: An exception occurred during the handling of a click event for the UP BUTTON... " + e.toString());
								}
							}
						});

						up.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {

								View v = viewPager.findViewWithTag(String.valueOf(
										viewPager.getCurrentItem()));
								View layout = View.inflate(getActivity(), R.layout.blast_toast, (ViewGroup)v.findViewById(R.id.blast_layout));
								TextView text;
								Typeface arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
								text = (TextView) layout.findViewById(R.id.blast_message);
								try {

									// A boost counts as running unless its state is "OFF", "HEAT
									// RECOVERY" or "COOL RECOVERY". Missing boost data throws into
									// the catch, which skips setNowAndNext.
									if (!(Account.getInstance().getCurrentSite().getLogicalDevices().get(
											viewPager.getCurrentItem())).getHmi().getBoost().getValue()
											.getState().equals("OFF") && !(Account.getInstance().getCurrentSite().getLogicalDevices().get(
											viewPager.getCurrentItem())).getHmi().getBoost().getValue()
											.getState().equals("HEAT RECOVERY") && !(Account.getInstance().getCurrentSite().getLogicalDevices().get(
											viewPager.getCurrentItem())).getHmi().getBoost().getValue()
											.getState().equals("COOL RECOVERY")) {

										DialogFragment dialog = new BoostAdjustDialogFragment();
										((BoostAdjustDialogFragment) dialog).setLogicalDeviceId(Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getId());
										((BoostAdjustDialogFragment) dialog).setmListener(ThermostatFragment.this);
										dialog.show(getChildFragmentManager(), "Adjust Boost");

									} else if ((Account.getInstance().getCurrentSite().getLogicalDevices().get(
											viewPager.getCurrentItem())).getSettings().getHeatingCapable().getValue().equals(
											"true")) {

										// success
										text.setText(R.string.heat_blast_started);
										text.setTypeface(arialReg);

										ImageView image = (ImageView) layout.findViewById(R.id.blast_image);
										image.setImageResource(R.drawable.heat_blast_edge);

										Toast toast = new Toast(getActivity());
										toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
										toast.setDuration(Toast.LENGTH_SHORT);
										toast.setView(layout);
										toast.show();
										(Account.getInstance().getCurrentSite().getLogicalDevices().get(
												viewPager.getCurrentItem())).getHmi().getBoost().setValue(new BoostAttribute.BoostValue(900, "HEAT"));
										setGreeting(null);

										// Send analytics for bursting
										Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
												TrackApplication.TrackerName.APP_TRACKER);

										HitBuilders.EventBuilder eventBlast = new HitBuilders.EventBuilder()
												.setCategory("Comfort Boost")
												.setAction("Heat").setLabel("Wiser Air")
												.setValue(Long.valueOf(900));

										t.send(eventBlast.build());
										// The request is made only for heating-capable devices.
										// Others get the "not supported" toast.
										volleyTask_startBoost(Account.getInstance().getCurrentSite().getLogicalDevices().get(
												viewPager.getCurrentItem()).getId());

									} else {

										// failure
										Toast.makeText(
												getActivity(),
												getString(R.string.not_supported) + " "
														+ getString(R.string.your_system_must_be_heating_capable),
												Toast.LENGTH_SHORT).show();

									}

									setNowAndNext(null);

								}
								catch (Exception e)
								{
									Log.d("ThermostatFragment", "EXCEPTION: Exception thrown on long up click... " + e.toString());
								}
								// Returning true consumes the long press, so the normal click
								// handler does not also fire.
								return true;
							}
						});




						// TEMP DOWN
						down.setOnClickListener(new OnClickListener() {
							
							// The handler builds doubles with new Double(...), which this
							// suppresses the lint warning for.
							@SuppressLint("UseValueOf")
							@Override
							public void onClick(View view) {

								try {

									if(Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position) != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getProfile() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getProfile().getHasEcoIQ()
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost().getValue() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost().getValue().getState() != null
											&& (Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost().getValue().getState().equals("HEAT") || Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getBoost().getValue().getState().equals("COOL"))) {

										//
										// * A boost is in progress, so we adjust the boost instead of the setpoints *
										//

										DialogFragment dialog = new BoostAdjustDialogFragment();
										((BoostAdjustDialogFragment) dialog).setLogicalDeviceId(Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getId());
										((BoostAdjustDialogFragment) dialog).setmListener(ThermostatFragment.this);
										dialog.show(getChildFragmentManager(), "Adjust Boost");
									} else if(Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position) != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getProfile() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getProfile().getHasEcoIQ()
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getEcoIQState() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getEcoIQState().getValue() != null
											&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getEcoIQState().getValue().equals("ENABLED")) {

										//
										// * Eco IQ is enabled, we won't adjust and send the setpoints, instead, we send the down eco iq event *
										//

										final String logicalDeviceId = Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId();
										final String effectiveHCMode = Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getEffectiveHCMode().getValue();

										if (effectiveHCMode != null) {
											// Mirrors the up button: down while cooling reports
											// learning, while heating or in any other mode reports
											// waiting and may start a fast poll.
											if (effectiveHCMode.equals("Cooling")) {
												notifyUserEcoIQIsLearning(view, position, "down");
											} else if (effectiveHCMode.equals("Heating")) {
												notifyUserDeviceIsWaiting(view, position, "Cooling", "stop");

												if(logicalDeviceEcoIQUiStateMap.get(logicalDeviceId) == null) {
													hmiFastPoll(logicalDeviceId, "down");
												}
											} else // any other mode
											{
												notifyUserDeviceIsWaiting(view, position, "Cooling", "start");
												if(logicalDeviceEcoIQUiStateMap.get(logicalDeviceId) == null) {
													hmiFastPoll(logicalDeviceId, "down");
												}
											}
										}

										//
										// * Restart the delay so the Eco IQ request is sent 3 s after the last press
										//
										if (ecoIQUserInteractionTimer != null) {
											ecoIQUserInteractionTimer.cancel();
										}
										ecoIQUserInteractionTimer = new Timer();

										// Debounce: only one "down" event is sent, 3 s after the
										// last press.
										ecoIQUserInteractionTimer.schedule(new TimerTask() {
											@Override
											public void run() {
												adapter.volleyTask_ecoIQUpDown(logicalDeviceId, "down");
											}
										}, 3000);

										//
										// * Finished with Eco IQ *
										//

									} else {
										//
										// * We aren't boosted and we aren't in Eco IQ *
										// * This is for the normal adjustments *
										//
										if (setHeatTemp != null && setHeatTemp.get("setTemp" + position) != null
												&& setCoolTemp != null && setCoolTemp.get("setTemp" + position) != null)
										{
											// Heating is chosen when the mode is "Heating", or
											// "Auto" with the operating mode "Heating". Every
											// other mode edits the cool setpoint.
											if (firstTouch) // if we're the first touch since the last clear
											{
												if (!(Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode()
														.getValue().equals("Heating") && !((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode()
														.getValue().equals("Auto") && (Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getOperatingHCMode().getValue().equals("Heating"))) {
													isHeating = false;
												} else {
													isHeating = true;
												}

												if(Account.getInstance() != null && Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null && Account.getInstance().getCurrentSite().getLogicalDevices().size() > 0
														&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position) != null
														&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi() != null
														&& Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getNow() != null) {
													// The schedule's "now" entry is marked "Manual"
													// locally so the now/next display reflects the
													// manual change at once.
													Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getHmi().getNow().setValue("Manual");
												}
												setNowAndNext(null);

											}

											// HEATING case
											if (isHeating) {
												if (!setHeatTemp.get(
														"setTemp" + position).equals(getResources().getString(R.string.nullstr)))
												{
													// The range check uses the integer part minus 1 in
													// both unit systems, even though other units step by
													// 0.5.
													if (inTempRange(new Double(setHeatTemp.get("setTemp" + position)).intValue() - 1))

													{
														// Lowering heat only widens the gap to cool, so cool
														// is not touched here.
														if (!firstTouch) {
															if (Account.getInstance().getTemperatureUnit().equals("F")) {
																setHeatTemp
																		.put("setTemp" + position,
																				String.valueOf(new Double(
																						setHeatTemp.get("setTemp" + position)).intValue()
																						- 1));
															} else {
																setHeatTemp
																		.put("setTemp" + position,
																				String.valueOf(new Double(
																						setHeatTemp.get("setTemp" + position)).doubleValue()
																						- .5));
															}
														}
													}
												}
											} else {

												if (!setCoolTemp.get(
														"setTemp" + position).equals(getResources().getString(R.string.nullstr)))
												{
													if (inTempRange(new Double(setCoolTemp.get("setTemp" + position)).intValue() - 1))

													{
														if (!firstTouch)
														{
															if (Account.getInstance().getTemperatureUnit().equals("F"))
															{
																// °F cool-down: cool drops by 1 only while it is at
																// least 49. Heat is then pushed down by 1 if the gap
																// is under 3 and heat is at least 46. Example: cool
																// 72, heat 70 becomes cool 71, then the gap is 1 <
																// 3, so heat becomes 69.
																if (new Double(setCoolTemp.get(
																		"setTemp" + position)).intValue() >= 49)
																{
																	setCoolTemp
																			.put("setTemp" + position,
																					String.valueOf(
																							new Double(setCoolTemp
																									.get("setTemp"
																											+ position))
																									.intValue() - 1));
																}

																if ((new Double(setCoolTemp
																		.get("setTemp" + position))
																		- new Double(setHeatTemp.get(
																		"setTemp" + position)) < 3)
																		&& (new Double(setHeatTemp
																		.get("setTemp" + position))
																		.intValue() >= 46))
																{
																	setHeatTemp
																			.put("setTemp" + position,
																					String.valueOf(
																							new Double(setHeatTemp
																									.get("setTemp"
																											+ position))
																									.intValue() - 1));
																}
															}
															else
															{
																// Cool-down in other units: cool drops by 0.5 while
																// it is at least 10. Heat is then pushed down by 0.5
																// if the gap is under 2 and heat is above 7.5.
																// Example: cool 21.0, heat 20.0 becomes cool 20.5,
																// then the gap is 0.5 < 2, so heat becomes 19.5.
																if (new Double(setCoolTemp
																		.get("setTemp" + position)) >= 10)
																{
																	setCoolTemp
																			.put("setTemp" + position,
																					String.valueOf(
																							(new Double(setCoolTemp
																									.get("setTemp"
																											+ position))
																									.doubleValue() - .5)));
																}

																if ((new Double(setCoolTemp
																		.get("setTemp" + position))
																		- new Double(setHeatTemp.get(
																		"setTemp" + position)) < 2)
																		&& (new Double(setHeatTemp
																		.get("setTemp" + position)) > 7.5))
																{
																	setHeatTemp
																			.put("setTemp" + position,
																					String.valueOf(
																							(new Double(setHeatTemp
																									.get("setTemp"
																											+ position))
																									.doubleValue() - .5)));
																}
															}
														}
													}
												}
											}

											// Cleared here, before the label code, so the down
											// button switches the label on every press.
											if (firstTouch) {
												firstTouch = false;
											}

											String logicalDeviceId = "";
											if(Account.getInstance().getCurrentSite() != null && Account.getInstance().getCurrentSite().getLogicalDevices() != null
													&& Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()) != null) {
												logicalDeviceId = Account.getInstance().getCurrentSite().getLogicalDevices().get(position).getId();
											}

											final String logicalDevId = logicalDeviceId;

										    final View v = viewPager.findViewWithTag(String.valueOf(
										    	viewPager.getCurrentItem()));
											
											if (isHeating) {

												if (Account.getInstance().getTemperatureUnit().equals("F"))
												{
													((TextSwitcher) v.findViewById(R.id.current_temp)).setText(setHeatTemp.get("setTemp" + position));
												}
												else
												{
													SpannableString span = new SpannableString(setHeatTemp.get(
															"setTemp" + position));
													if (span.length() < 4)
													{
														span.setSpan(new RelativeSizeSpan(1f), 0, 2,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														span.setSpan(new RelativeSizeSpan(0.6f), 2, 3,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														((TextSwitcher) v.findViewById(R.id.current_temp)).setText(span);

													}
													else
													{
														span.setSpan(new RelativeSizeSpan(1f), 0, 3,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

														span.setSpan(new RelativeSizeSpan(.6f), 3, 4,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

														((TextSwitcher) v.findViewById(R.id.current_temp)).setText(span);
													}
												}
											} else {
												if (Account.getInstance().getTemperatureUnit().equals("F"))
												{
													((TextSwitcher) v.findViewById(R.id.current_temp)).setText(setCoolTemp.get("setTemp" + position));
												}
												else
												{
													SpannableString span = new SpannableString(setCoolTemp.get(
															"setTemp" + position));
													if (span.length() < 4)
													{
														span.setSpan(new RelativeSizeSpan(1f), 0, 2,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														span.setSpan(new RelativeSizeSpan(0.6f), 2, 3,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														((TextSwitcher) v.findViewById(R.id.current_temp)).setText(span);
													}
													else
													{
														span.setSpan(new RelativeSizeSpan(1f), 0, 3,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														span.setSpan(new RelativeSizeSpan(.6f), 3, 4,
																Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
														((TextSwitcher) v.findViewById(R.id.current_temp)).setText(span);
													}
												}
											}

											final ViewSwitcher label = thermostatLabels.get(
											        "label" + position);
											if(label != null){
												
												if (label.getDisplayedChild() != 1) {
													label.setDisplayedChild(1);
												}
	
												((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setText(setHeatTemp.get("setTemp" + position));
												((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setText(setCoolTemp.get("setTemp" + position));
												
												if((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode().getValue().equals("Cooling"))
												{
													((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageResource(R.drawable.heat_blast_gray);
													((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(127);
													((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setText(getString(R.string.dashdash));
													((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(0.5f);
												}
												else if((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode().getValue().equals("Heating"))
												{
													((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageResource(R.drawable.cool_blast_gray);
													((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(127);
													((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setText(getString(R.string.dashdash));
													((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(0.5f);
												}
												else if((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getMode().getValue().equals("Auto"))
												{
													final View finalV = v;
													
													label.getChildAt(1).findViewById(R.id.heat_auto_mode_layout).setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(View v) {
															((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(255);
															((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(1);
															((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(127);
															((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(.5f);
																isHeating = true;
															
																if (Account.getInstance().getTemperatureUnit().equals("F")) {
																	valueFields.get(
																			"currentTemp" + position)
																			.setText(setHeatTemp.get("setTemp" + position));
																} else {

																	String spanString = setHeatTemp.get("setTemp" + position);

																	SpannableString span = new SpannableString(
																			spanString);
																	if (span.length() < 4) {
																		span.setSpan(new RelativeSizeSpan(1f), 0, 2,
																				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																		span.setSpan(new RelativeSizeSpan(0.6f), 2, 3,
																				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

																	} else {
																		span.setSpan(new RelativeSizeSpan(1f), 0, 3,
																				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																		span.setSpan(new RelativeSizeSpan(.6f), 3, 4,
																				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																	}


																	valueFields.get(
																			"currentTemp" + position).setText(span);
																}

																if (setTimer != null) {
																	setTimer.cancel();
																}

																if (nameTimer != null) {
																	nameTimer.cancel();
																}

																setTimer = new Timer();
																setTimer.schedule(new TimerTask() {
																	@Override
																	public void run() {
																		networkTask_setThermostatTemp(
																		        logicalDevId,
																		        setHeatTemp.get("setTemp" + position),
																		        setCoolTemp.get("setTemp" + position),
																		        position);
																		LabelResetRunnable lrr = new LabelResetRunnable();
																		lrr.setPosition(position);
																		finalV.post(lrr);
																		firstTouch = true;
																	}
																}, 3000);
														}
													});
													
													label.getChildAt(1).findViewById(R.id.cool_auto_mode_layout).setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(View v) {
															((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(127);
															((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(.5f);
															((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(255);
															((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(1);
																isHeating = false;
																
																if (Account.getInstance().getTemperatureUnit().equals("F")) {
																	valueFields.get(
																			"currentTemp" + position).setText(setCoolTemp.get("setTemp" + position));
																} else {

																	SpannableString span = new SpannableString(
																			setCoolTemp.get("setTemp" + position));
																	span.setSpan(new RelativeSizeSpan(1f), 0, 3,
																			Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																	span.setSpan(new RelativeSizeSpan(.6f), 3, 4,
																			Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
																	valueFields.get(
																			"currentTemp" + position).setText(span);
																}

																if (setTimer != null) {
																	setTimer.cancel();
																}

																if (nameTimer != null) {
																	nameTimer.cancel();
																}

																setTimer = new Timer();
																setTimer.schedule(new TimerTask() {
																	@Override
																	public void run() {
																		networkTask_setThermostatTemp(
																		        logicalDevId,
																		        setHeatTemp.get("setTemp" + position),
																		        setCoolTemp.get("setTemp" + position),
																		        position);
																		LabelResetRunnable lrr = new LabelResetRunnable();
																		lrr.setPosition(position);
																		finalV.post(lrr);
																		firstTouch = true;
																	}
																}, 3000);
														}
													});
													
													if(isHeating)
													{
														((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(255);
														((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(1);
														((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(127);
														((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(.5f);
													}
													else
													{
														((ImageView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_icon)).setImageAlpha(127);
														((TextView)label.getChildAt(1).findViewById(R.id.heat_auto_mode_text)).setAlpha(.5f);
														((ImageView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_icon)).setImageAlpha(255);
														((TextView)label.getChildAt(1).findViewById(R.id.cool_auto_mode_text)).setAlpha(1);
													}
												}
											}

											if (setTimer != null) {
												setTimer.cancel();
											}

											if (nameTimer != null) {
												nameTimer.cancel();
											}

											// Same debounced send as the up button: both setpoints
											// go out 3 s after the last press, then the label is
											// reset.
											setTimer = new Timer();
											setTimer.schedule(new TimerTask() {
												@Override
												public void run() {
													networkTask_setThermostatTemp(
													        logicalDevId,
													        setHeatTemp.get("setTemp" + position),
													        setCoolTemp.get("setTemp" + position),
													        position);
													LabelResetRunnable lrr = new LabelResetRunnable();
													lrr.setPosition(position);
													v.post(lrr);
													firstTouch = true;
												}
											}, 3000);

										}
									}
								}
								catch (Exception e)
								{
									// The stack trace is printed as well as logged. The press then
									// does nothing more.
									e.printStackTrace();
									Log.d("ThermostatFragment", "EXCEPTION: An exception occurred while handling a DOWN BUTTON click...... " + e.toString());
								}
							}
						});

						down.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {

								View v = viewPager.findViewWithTag(String.valueOf(
										viewPager.getCurrentItem()));
								View layout = View.inflate(getActivity(), R.layout.blast_toast, (ViewGroup)v.findViewById(R.id.blast_layout));
								TextView text;
								Typeface arialReg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
								text = (TextView) layout.findViewById(R.id.blast_message);

								try {

									// A boost counts as running unless its state is "OFF", "HEAT
									// RECOVERY" or "COOL RECOVERY". Missing boost data throws into
									// the catch, which skips setNowAndNext.
									if (!(Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()))
											.getHmi().getBoost().getValue().getState().equals("OFF")
											&& !(Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()))
											.getHmi().getBoost().getValue().getState().equals("HEAT RECOVERY")
											&& !(Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem())).getHmi()
											.getBoost().getValue().getState().equals("COOL RECOVERY")) {

										// a boost is running: adjust it
										DialogFragment dialog = new BoostAdjustDialogFragment();
										((BoostAdjustDialogFragment) dialog).setLogicalDeviceId(Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem()).getId());
										((BoostAdjustDialogFragment) dialog).setmListener(ThermostatFragment.this);
										dialog.show(getChildFragmentManager(), "Adjust Boost");
									} else if ((Account.getInstance().getCurrentSite().getLogicalDevices().get(viewPager.getCurrentItem())).getSettings().getCoolingCapable().getValue().equals("true")) {
										// success
										text.setText(R.string.cool_blast_started);
										text.setTypeface(arialReg);

										ImageView image = (ImageView) layout.findViewById(R.id.blast_image);
										image.setImageResource(R.drawable.cool_blast_edge);

										Toast toast = new Toast(getActivity());
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.setDuration(Toast.LENGTH_SHORT);
										toast.setView(layout);
										toast.show();
										(Account.getInstance().getCurrentSite().getLogicalDevices().get(
												viewPager.getCurrentItem())).getHmi().getBoost().setValue(new BoostAttribute.BoostValue(900, "COOL"));
										setGreeting(null);

										// Send analytics for cooling
										Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
												TrackApplication.TrackerName.APP_TRACKER);

										HitBuilders.EventBuilder eventBlast = new HitBuilders.EventBuilder()
												.setCategory("Comfort Boost")
												.setAction("Cool").setLabel("Wiser Air")
												.setValue(Long.valueOf(900));

										t.send(eventBlast.build());
										volleyTask_startBoost(Account.getInstance().getCurrentSite().getLogicalDevices().get(
												viewPager.getCurrentItem()).getId());
									} else {
										Toast.makeText(
												getActivity(),
												getString(R.string.not_supported) + " "
														+ getString(R.string.your_system_must_be_cooling_capable),
												Toast.LENGTH_SHORT).show();
									}
									setNowAndNext(null);
								}
								catch (Exception e)
								{
									Log.d("ThermostatFragment", "EXCEPTION: Exception thrown on long up click... " + e.toString());
								}

								// Returning true consumes the long press, so the normal click
								// handler does not also fire.
								return true;
							}
						});
					} else {
						// Read-only, offline or Off devices keep the page but get no setpoint
						// buttons.
						up.setVisibility(View.INVISIBLE);
						up.setClickable(false);
						down.setVisibility(View.INVISIBLE);
						down.setClickable(false);
					}
				} else {

					// a meter is loaded

					v = View.inflate(getActivity(), R.layout.meter_view, null);
					collection.addView(v);
					v.setTag(String.valueOf(position));

					// This local font shadows the field of the same name.
					Typeface latoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
					Typeface latoLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Light.ttf");

					((TextView) v.findViewById(R.id.instantaneous)).setTypeface(latoBold);
					((TextView) v.findViewById(R.id.current_demand)).setTypeface(latoLight);
					((TextView) v.findViewById(R.id.kWh)).setTypeface(latoLight);

					try {
						((TextView) v.findViewById(R.id.current_demand)).setText(getInstantaneous(position));
						((TextView) v.findViewById(R.id.kWh)).setText((Account.getInstance().getCurrentSite().getLogicalDevices().get(position)).getHmi().getInstantaneousDemand().getUnit());
					} catch (Exception e) {
						((TextView) v.findViewById(R.id.current_demand)).setText(getResources().getString(R.string.nullstr));
					}
				}
			} catch (Exception e) {
				Log.d("ThermostatFragment", "EXCEPTION: Unable to instantiate thermostat page... " + e.toString());
				// Any failure above leaves null as the page object.
				return null;
			}

			return v;
		}

	}

}
