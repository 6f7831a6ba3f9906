/*
 * Shows a site's forecast as a fixed 14-row list of paired rows: a date header on each even row,
 * and that day's summary on the following odd row. Creating the view starts a background request
 * for hourly data and attaches an adapter that reads the current site from the account singleton
 * every time it builds a row. When the request succeeds, the loaded flag is set and the list is
 * redrawn. After that, row 1 becomes clickable. Clicking it toggles the adapter's daily flag,
 * which swaps that row for a 12-hour breakdown.
 */
package com.fenvozo.wiserair_android.main.weather;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.fenvozo.wiserair_android.comms.Comms;
import com.fenvozo.wiserair_android.comms.NetworkTask;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.Site;
import com.fenvozo.wiserair_android.models.Weather;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * WeatherFragment class handles the weather view.
 * 
 */
public class WeatherFragment extends Fragment implements AdapterView.OnItemClickListener{
	
	/**
	 * Log tag used by every debug message in the fragment and its adapter.
	 */
	private static final String TAG = "WeatherFragment";

	/**
	 * Set in onCreateView; updateList relies on it, so a refresh before the view exists would
	 * fail.
	 */
	private ListView list;
	private WeatherAdapter adapter;
	/**
	 * Static, so one pair of fonts is shared by all instances; each onCreateView replaces both.
	 */
	private static Typeface arialReg;
	private static Typeface arialBold;
	/**
	 * Degree sign appended after every rounded temperature, e.g. 72.6 becomes "73" followed by the
	 * sign.
	 */
	private char degree = 0x00B0;
	/**
	 * Stays false until the hourly request succeeds; it gates both the expand icon and the
	 * clickability of row 1.
	 */
	private boolean loaded = false;
	
	/**
	 * The screen view is sent before any data arrives, and the request starts before the adapter
	 * exists. Its result is handled on the main thread after this method returns, so the adapter
	 * is in place by then.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		// Get tracker.
        Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
            TrackApplication.TrackerName.APP_TRACKER);
        t.setScreenName("Daily Weather");
        
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
		
		// The list is hosted in the settings layout, and the code expects a ListView with id
		// listView in it.
		View rootView = inflater.inflate(R.layout.settings, container, false);
		
		arialBold = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/Lato-Black.ttf");
		arialReg = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/Lato-Regular.ttf");
	    
		// Runs asynchronously; rows drawn before it finishes show the daily data already on the
		// site, with no expand icon.
		networkTask_loadHourlyWeather();
		
		adapter = new WeatherAdapter(getActivity());
		list = (ListView)rootView.findViewById(R.id.listView);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		
	    return rootView;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * Row layout is decided by position alone: even rows are headers, row 1 is either a summary or
	 * the hourly grid, and the other odd rows are day summaries. The day index is always
	 * position/2, so 14 rows cover days 0 to 6.
	 */
	public class WeatherAdapter implements ListAdapter{
		
		/**
		 * Fixed row count; it does not depend on how many forecast days the site holds. A missing
		 * day only leaves its row's texts unset, because getView catches those failures.
		 */
		private int size = 14;
		private Context context;
		/**
		 * Read and written directly by the enclosing fragment's isDaily and setDaily, as well as
		 * by setDaily here.
		 */
		private boolean daily = false;
		
		public WeatherAdapter(Context _context){
			context = _context;
		}
		
		/**
		 * Toggles rather than sets, so each click on row 1 flips between the summary and the
		 * hourly grid.
		 */
		public void setDaily(){
			daily = !daily;
		}
		
		@Override
		public int getCount() {
			return size;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call and convertView is ignored. That is why
			// reporting a single view type is harmless despite the three layouts.
			View v;
			TextView listItemLeft = null;
			Site site = Account.getInstance().getCurrentSite();	
			int postV = position;
			// Even positions get a header. The separator takes the site's primary colour unless it
			// is 0, which keeps the layout's own colour.
			if(position%2 == 0){
				v = View.inflate(context, R.layout.settings_label, null);
				
				try{
					if(site.getPrimaryColor() != 0)
						v.findViewById(R.id.item_separator).setBackgroundColor(site.getPrimaryColor());
				}
				catch(Exception e){
					Log.d(TAG, "EXCEPTION: Exception thrown in item_separator color load... " + e.toString());
				}
				listItemLeft = (TextView)v.findViewById(R.id.listItemLeft);
				listItemLeft.setTypeface(arialBold);
				
			} else if(position == 1 && daily){
				v = View.inflate(context, R.layout.hourly_weather, null);
			}
			else {
				v = View.inflate(context, R.layout.weather_label, null);
				listItemLeft = (TextView)v.findViewById(R.id.weather_descrip);
				listItemLeft.setTypeface(arialReg);
				
				TextView textHigh = (TextView)v.findViewById(R.id.high);
				textHigh.setTypeface(arialReg);
				TextView textLow = (TextView)v.findViewById(R.id.low);
				textLow.setTypeface(arialReg);
			}
			// The tag is the position as a string.
			v.setTag(String.valueOf(position));
			
			// Sunset timestamps are parsed with a general time-zone suffix. Rows 0 to 3 (today and
			// tomorrow) show "MMMM d"; later rows add the weekday. For example, position 6 uses
			// day 3 and gives an upper-cased "EEEE MMMM d".
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzzzz", Locale.US);
			SimpleDateFormat output = new SimpleDateFormat("MMMM d", Locale.getDefault());
			SimpleDateFormat outWithDay = new SimpleDateFormat("EEEE MMMM d", Locale.getDefault());
			Date d;
			String date = "";
			try {
				// A missing day, null data or an unparseable time is only logged and leaves date
				// empty, so the header still shows TODAY or TOMORROW alone.
				d = df.parse(site.getDailyWeather().get(postV/2).getSunset());
				if(postV<4){
					date = output.format(d).toUpperCase();
				} else {
					date = outWithDay.format(d).toUpperCase();
				}
			} catch (ParseException e){
				Log.d(TAG, "EXCEPTION: Unable to parse time at pos: " + postV);
			} catch (NullPointerException e){
				Log.d(TAG, "EXCEPTION: Unable to parse time at pos: " + postV);
			} catch (IndexOutOfBoundsException e){
				Log.d(TAG, "EXCEPTION: Unable to parse time at pos: " + postV);
			}
			
			if(postV == 0){
				// set date text for today
				listItemLeft.setText(getString(R.string.TODAY) + " " + date);
			} else if(postV == 2){
				// set date text for tomorrow
				listItemLeft.setText(getString(R.string.TOMORROW) + " " + date);
			} else if(postV%2 == 1){
				// The hourly view sends its own screen view each time row 1 is rebuilt in daily
				// mode, so redraws count as extra hits.
				if(daily && postV == 1){
					
					// Get tracker.
			        Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(
			            TrackApplication.TrackerName.APP_TRACKER);
			        t.setScreenName("Hourly Weather");
			        
			        // Send a screen view.
			        t.send(new HitBuilders.ScreenViewBuilder().build());
					
					((TextView)v.findViewById(R.id.weather_title)).setTypeface(arialReg);
					((TextView)v.findViewById(R.id.schedule_title)).setTypeface(arialReg);
					((TextView)v.findViewById(R.id.cost_title)).setTypeface(arialReg);
					String hour_label, hourly_schedule_label, hourly_descrip_label, hourly_cost_label, hourly_precip_label;
					// View ids are looked up by name, such as "hour_0" to "hour_11", so the hourly
					// layout must define all five ids for each of the 12 rows.
					for(int i=0; i<12; i++){
						hour_label = "hour_" + i;
						hourly_schedule_label = "hourly_schedule_" + i;
						hourly_descrip_label = "hourly_descrip_" + i;
						hourly_cost_label = "hourly_cost_" + i;
						hourly_precip_label = "hourly_precip_" + i;
						
						int hourId = getResourceIdentifier(hour_label);
						int hourlyScheduleId = getResourceIdentifier(hourly_schedule_label);
						int hourlyDescripId = getResourceIdentifier(hourly_descrip_label);
						int hourlyCostId = getResourceIdentifier(hourly_cost_label);
						int hourlyPrecipId = getResourceIdentifier(hourly_precip_label);
						
						((TextView)v.findViewById(hourId)).setTypeface(arialReg);
						((TextView)v.findViewById(hourlyScheduleId)).setTypeface(arialReg);
						((TextView)v.findViewById(hourlyDescripId)).setTypeface(arialReg);
						((TextView)v.findViewById(hourlyCostId)).setTypeface(arialReg);
						((TextView)v.findViewById(hourlyPrecipId)).setTypeface(arialReg);
					}
					
					// The first failing row ends the loop and returns the view as it stands,
					// leaving that row and all later rows unfilled.
					for(int i=0; i<12; i++){
						try{
							setupHourlyWeatherRow(site, v, i);
						}
						catch(Exception e){
							Log.d(TAG, "EXCEPTION: Weather page loading exception: " + e.toString());
							return v;
						}
					}
					
				} else{
					try{
						// Description, high and low come from the daily list, but the icon below
						// comes from getDaily(). Both are indexed by the same position/2.
						listItemLeft.setText(dateDescrip(site.getDailyWeather().get(postV/2).getWeatherCode(), true));
						((TextView)v.findViewById(R.id.high)).setText(formatTemp(site.getDailyWeather().get(postV/2).getMaxTemperature()) + degree);
						((TextView)v.findViewById(R.id.low)).setText(formatTemp(site.getDailyWeather().get(postV/2).getMinTemperature()) + degree);
						
						// Only row 1 after a successful load shows the expand arrow. Its icon uses
						// isDaytime(0); every other row always uses the day icon.
						if(postV == 1 && loaded){
							((ImageView)v.findViewById(R.id.weather_label_image)).setImageResource(getIcon(site.getDaily().get(postV/2).getWeatherCode(), site.isDaytime(0)));
							((ImageView)v.findViewById(R.id.expand_weather)).setImageResource(R.drawable.carot);
						} else {
							((ImageView)v.findViewById(R.id.weather_label_image)).setImageResource(getIcon(site.getDaily().get(postV/2).getWeatherCode(), true));
						}
					}
					catch(Exception e){
						Log.d(TAG, "EXCEPTION: Weather page loading exception: " + e.toString());
					}
				}
			} else if(postV%2 == 0 && listItemLeft != null){
				// set date text for the following days
				listItemLeft.setText(date);
			}
			
			return v;
		}
		
		/**
		 * Fills hourly row rowNumber from the site's hourly list. A missing entry throws out to
		 * getView's loop, which stops there.
		 */
		private void setupHourlyWeatherRow(Site site, View v, int rowNumber){

			// generate strings
			String hour_label = "hour_" + rowNumber;
			String hourly_precip_label = "hourly_precip_" + rowNumber;
			String hourly_descrip_label = "hourly_descrip_" + rowNumber;
			String hourly_cost_label = "hourly_cost_" + rowNumber;
			String hourly_image_label = "hourly_image_" + rowNumber;
			String hourly_schedule_label = "hourly_schedule_" + rowNumber;
			String schedule_bottom_line_label = "schedule_bottom_line_" + rowNumber;
			String schedule_gap_line_label = "schedule_gap_line_" + rowNumber;
			// The top line belongs to the next row (rowNumber+1), so a Home hour also colours the
			// link into the following slot.
			String schedule_top_line_label = "schedule_top_line_" + (rowNumber+1);
			
			// get ids
			int hourId = getResourceIdentifier(hour_label);
			int hourlyPrecipId = getResourceIdentifier(hourly_precip_label);
			int hourlyDescripId = getResourceIdentifier(hourly_descrip_label);
			int hourlyCostId = getResourceIdentifier(hourly_cost_label);
			int hourlyImageId = getResourceIdentifier(hourly_image_label);
			int hourlyScheduleId = getResourceIdentifier(hourly_schedule_label);
			int scheduleBottomLineId = getResourceIdentifier(schedule_bottom_line_label);
			int scheduleGapLineId = getResourceIdentifier(schedule_gap_line_label);
			int scheduleTopLineId = getResourceIdentifier(schedule_top_line_label);
			
			((TextView)v.findViewById(hourId)).setText(getHour(site.getHourlyWeather().get(rowNumber).getTime()));
			
			// The precipitation label is made visible only when the chance is nonzero and is shown
			// rounded, e.g. 34.6 gives "35%".
			if(site.getHourlyWeather().get(rowNumber).getProbPrecip() != 0){
				((TextView)v.findViewById(hourlyPrecipId)).setText(Long.toString(Math.round(site.getHourlyWeather().get(rowNumber).getProbPrecip())) + "%");
				v.findViewById(hourlyPrecipId).setVisibility(View.VISIBLE);
			}
				
			((TextView)v.findViewById(hourlyDescripId)).setText(formatTemp(site.getHourlyWeather().get(rowNumber).getTemperature()) + degree);
			((TextView)v.findViewById(hourlyCostId)).setText(site.getHourlyWeather().get(rowNumber).getDollarSigns());
			((ImageView)v.findViewById(hourlyImageId)).setImageResource(getIcon(site.getHourlyWeather().get(rowNumber).getWeatherCode(), site.isDaytime(rowNumber)));
			
			// set hourly schedule
			if(rowNumber == 0){
				((TextView)v.findViewById(hourlyScheduleId)).setText(getLabel(site.getHourlyWeather().get(rowNumber).getScheduleProfile()));
			} else if (!(site.getHourlyWeather().get(rowNumber).getScheduleProfile().equals(site.getHourlyWeather().get(rowNumber-1).getScheduleProfile()))){
				((TextView)v.findViewById(hourlyScheduleId)).setText(getLabel(site.getHourlyWeather().get(rowNumber).getScheduleProfile()));
			} else {
				v.findViewById(hourlyScheduleId).setVisibility(View.INVISIBLE);
			}
			
			// set graphic bars
			if(site.getHourlyWeather().get(rowNumber).getScheduleProfile().equals("Home")){
				
				try{
					((TextView)v.findViewById(hourlyScheduleId)).setTextColor(site.getTertColor());
					v.findViewById(scheduleBottomLineId).setBackgroundColor(site.getTertColor());
					v.findViewById(scheduleGapLineId).setBackgroundColor(site.getTertColor());
					// Row 11 is the last row the loop fills, so it has no following top line to
					// colour.
					if(rowNumber != 11) v.findViewById(scheduleTopLineId).setBackgroundColor(site.getTertColor());
				}
				catch(Exception e){
					((TextView)v.findViewById(hourlyScheduleId)).setTextColor(getResources().getColor(R.color.SENowGreen));
					v.findViewById(scheduleBottomLineId).setBackgroundColor(getResources().getColor(R.color.SENowGreen));
					v.findViewById(scheduleGapLineId).setBackgroundColor(getResources().getColor(R.color.SENowGreen));
					if(rowNumber != 11) v.findViewById(scheduleTopLineId).setBackgroundColor(getResources().getColor(R.color.SENowGreen));
				}
			}
		}
		
		/**
		 * Maps a schedule profile name to display text. Matching is case-sensitive except for
		 * ECOIQ, which is compared upper-cased; any other value gives the nullstr string.
		 */
		private String getLabel(String now){
			if(now.equals("Home"))
				return getString(R.string.home);
			else if(now.equals("Away"))
				return getString(R.string.away_now);
			else if(now.equals("Sleep"))
				return getString(R.string.sleep_now);
			else if(now.equals("Manual"))
				return getString(R.string.comfort);
			else if(now.equals("Off"))
				return getString(R.string.off);
			else if(now.toUpperCase().equals("ECOIQ"))
				return getString(R.string.eco_iq);
			else
				return getString(R.string.nullstr);
		}
		
		/**
		 * Rounds half up to a whole number, e.g. -2.5 becomes "-2" and 71.5 becomes "72".
		 */
		private String formatTemp(double temp){
			return Long.toString(Math.round(temp));
		}
		
		/**
		 * Adds the site's offset in hours to the parsed instant and formats the result in GMT,
		 * which yields the site's local wall-clock hour. For example, 15:00 GMT with offset -5
		 * becomes 10:00, and "10AM" becomes "10am" and then "10a". In 24-hour mode it gives "10".
		 * A parse failure returns an empty string.
		 */
		private String getHour(String time){
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzzzz", Locale.US);
			SimpleDateFormat fi;
			if(!DateFormat.is24HourFormat(getActivity())){
				fi = new SimpleDateFormat("ha", Locale.getDefault());
			}
			else{
				fi = new SimpleDateFormat("HH", Locale.getDefault());
			}
			fi.setTimeZone(TimeZone.getTimeZone("GMT"));
			
			String ret = "";
			Date d;
			try {
				d = df.parse(time);
				
				d.setTime(d.getTime() + 3600000L*(long)Account.getInstance().getCurrentSite().getTimezone());
				
				ret = fi.format(d);
				if(!DateFormat.is24HourFormat(getActivity())){
					ret = ret.toLowerCase();
					// Drops the last character of the lower-cased marker, so with "AM"/"PM" only
					// "a" or "p" is left.
					ret = ret.substring(0,ret.length()-1);
				}
			} catch (ParseException e) {
				Log.d(TAG, "EXCEPTION: Parse Exception finding date... " + e.toString());
			}
			
			return ret;
		}
		
		
		/**
		 * Weather codes 1 to 26 map to drawables. Codes 1, 2, 21 and 22 pick a day or night
		 * variant from day; any other code, including 0, gets the missing icon.
		 */
		private int getIcon(int iconCode, boolean day){

			switch (iconCode){
			case 1:
				return day ? R.drawable.weather_fair_day_icon: R.drawable.weather_fair_night_icon;
			case 2:
				return day ? R.drawable.weather_partly_cloudy_day_icon: R.drawable.weather_partly_cloudy_night_icon;
			case 3:
				return R.drawable.weather_cloudy_icon;
			case 4:
				return R.drawable.weather_dust_icon;
			case 5:
				return R.drawable.weather_mostly_sunny_icon;
			case 6:
				return R.drawable.weather_fog_icon;
			case 7:
				return R.drawable.weather_very_hot_and_humid_icon;
			case 8:
				return R.drawable.weather_haze_icon;
			case 9:
				return R.drawable.weather_very_cold_icon;
			case 10:
				return R.drawable.weather_snow_icon;
			case 11:
				return R.drawable.weather_smoke_icon;
			case 12:
				return R.drawable.weather_freezing_drizzle_icon;
			case 13:
				return R.drawable.weather_flurries_icon;
			case 14:
				return R.drawable.weather_windy_icon;
			case 15:
				return R.drawable.weather_rain_snow_mix_icon;
			case 16:
				return R.drawable.weather_blizzard_icon;
			case 17:
				return R.drawable.weather_blowing_snow_icon;
			case 18:
				return R.drawable.weather_rain_icon;
			case 19:
				return R.drawable.weather_snow_icon;
			case 20:
				return R.drawable.weather_thunderstorm_icon;
			case 21:
				return day ? R.drawable.weather_sunny_icon: R.drawable.weather_fair_night_icon;
			case 22:
				return day ? R.drawable.weather_clear_day_icon: R.drawable.weather_clear_night_icon;
			case 23:
				return R.drawable.weather_rain_icon;
			case 24:
				return R.drawable.weather_sleet_icon;
			case 25:
				return R.drawable.weather_freezing_rain_icon;
			case 26:
				return R.drawable.weather_freezing_drizzle_icon;
			default:
				return R.drawable.weather_missing_icon;
			}
		}

		/**
		 * Returns the same text for a code whatever the value of day. Code 0 and unknown codes
		 * both give Missing.
		 */
		private String dateDescrip(int iconCode, boolean day){
			
			switch (iconCode){
			case 0:
				return getString(R.string.Missing);
			case 1:
				return getString(R.string.Fair);
			case 2:
				return getString(R.string.Partly_Cloudy);
			case 3:
				return getString(R.string.Cloudy);
			case 4:
				return getString(R.string.Dust);
			case 5:
				return getString(R.string.Mostly_Sunny);
			case 6:
				return getString(R.string.Fog);
			case 7:
				return getString(R.string.Very_Hot_And_Humid);
			case 8:
				return getString(R.string.Haze);
			case 9:
				return getString(R.string.Very_Cold);
			case 10:
				return getString(R.string.Snow_Showers);
			case 11:
				return getString(R.string.Smoke);
			case 12:
				return getString(R.string.Drizzle);
			case 13:
				return getString(R.string.Flurries);
			case 14:
				return getString(R.string.Windy);
			case 15:
				return getString(R.string.Rain_Snow_Mix);
			case 16:
				return getString(R.string.Blizzard);
			case 17:
				return getString(R.string.Blowing_Snow);
			case 18:
				return getString(R.string.Rain);
			case 19:
				return getString(R.string.Snow);
			case 20:
				return getString(R.string.Thunderstorms);
			case 21:
				return getString(R.string.Sunny);
			case 22:
				return getString(R.string.Clear);
			case 23:
				return getString(R.string.Rain_Showers);
			case 24:
				return getString(R.string.Sleet);
			case 25:
				return getString(R.string.Freezing_Rain);
			case 26:
				return getString(R.string.Freezing_Drizzle);
			default:
				return getString(R.string.Missing);
			}
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}
		
		/**
		 * Observers are never kept, so the list refreshes only through updateList's
		 * invalidateViews.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {	}
		
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) { }
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		/**
		 * Only row 1 can be clicked, and only after the hourly load succeeds; this is what lets
		 * onItemClick skip checking the position.
		 */
		@Override
		public boolean isEnabled(int position) {
			return position == 1 && loaded;
		}
	}
	
	/**
	 * Needs the adapter, so it must not be called before onCreateView.
	 */
	public boolean isDaily(){
		return adapter.daily;
	}
	
	/**
	 * Sets the mode directly rather than toggling, then redraws.
	 */
	public void setDaily(boolean set){
		adapter.daily = set;
		updateList();
	}
	
	/**
	 * Fetches the hourly forecast for the current site off the main thread. A null result means
	 * success; any other string is an error message.
	 */
	private void networkTask_loadHourlyWeather(){
		
		NetworkTask task = new NetworkTask(getActivity()){

			@Override
			protected String doInBackground(Object... params) {

				final Comms comms = Comms.getObjInstance();
				
				try{
					Site currentSite = Account.getInstance().getCurrentSite();
	
					// load hourly weather
					String loadResult = comms.loadHourlyWeather(currentSite.getId()).getResponse();
	
					JSONArray jsonArray = new JSONArray(loadResult);
					
					// An empty array is treated as a failure, so the existing hourly data is kept
					// and loaded stays false.
					if(jsonArray.length() == 0){
						return "Site weather could not be loaded. Please try again.";
					}
					
					ArrayList<Weather.Hourly> hourlies = new ArrayList<Weather.Hourly>();
					Gson gson = new Gson();
					Weather.Hourly hourly;
					// Each JSON element is converted to text and bound to Weather.Hourly by Gson.
					// Any failure, whether from the network, JSON or Gson, is caught below and
					// returned as text.
					for(int i=0; i<jsonArray.length(); i++){
						hourly = gson.fromJson(jsonArray.getJSONObject(i).toString(), Weather.Hourly.class);
						hourlies.add(hourly);
					}
					// The hourly list is replaced only after every element has parsed, so a bad
					// element leaves the previous list in place.
					currentSite.getWeather().setHourly(hourlies);
					return null;
				} catch(Exception e){
					return e.toString();
				}
			}

			@Override
			protected void onProgressUpdate(String... values){
			}

			@Override
			protected void onPostExecute(String result){
				// Runs on the main thread. Success marks the data loaded and redraws, which
				// enables row 1 and shows its expand icon.
				if(result == null){
					loaded = true;
					updateList();
				} else if(!result.equals("")){
					Log.d(TAG, "EXCEPTION: Exception thrown in load daily Weather... " + result);
				}
			}

		};
		// The request runs on the activity captured when the task was created.
		task.execute(this);
	}
	
	/**
	 * Rebuilds the visible rows through getView, re-reading the site each time.
	 */
	public void updateList(){
		list.invalidateViews();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		adapter.setDaily();
		updateList();		
	}
	
	/**
	 * Resolves an id by name in the app's package; getIdentifier returns 0 when the name is not
	 * found.
	 */
	private int getResourceIdentifier(String label){
		return getActivity().getResources().getIdentifier(label, "id", getActivity().getPackageName());
	}
}
