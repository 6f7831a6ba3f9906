/*
 * Holds one weather report: a Current reading, a list of Daily forecasts, a list of Hourly entries
 * and a temperature unit. The nested types are mostly plain holders filled through setters. A few
 * methods derive values from them. Daily picks the dominant precipitation type by weighting snow
 * and freezing rain above rain. getWeatherAlert picks the most severe alert attached to the
 * current reading. isDaytime checks an hourly time against the first daily sunrise and sunset.
 */
package com.fenvozo.wiserair_android.models;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Weather {
	private static final String TAG = "Weather";

	/**
	 * Current reading. WeatherAlerts starts as an empty list, but setWeatherAlerts can replace it
	 * with null, and getWeatherAlert checks for that.
	 */
	public static class Current
{
		String Time;
		String StationId;
		String TemperatureUoM;
		private ArrayList<WeatherAlert> WeatherAlerts = new ArrayList<WeatherAlert>();
		double Temperature;
		double RelativeHumidity;
		double CloudCoverPercentage;
		double FeelsLike;
		double WetBulbTemperature;
		double Irradiance;
		int WeatherCode;

		public String getTime() {
			return Time;
		}

		public void setTime(String time) {
			Time = time;
		}

		public String getStationId() {
			return StationId;
		}

		public void setStationId(String stationId) {
			StationId = stationId;
		}

		public String getTemperatureUoM() {
			return TemperatureUoM;
		}

		public void setTemperatureUoM(String temperatureUoM) {
			TemperatureUoM = temperatureUoM;
		}

		public ArrayList<WeatherAlert> getWeatherAlerts() {
			return WeatherAlerts;
		}

		public void setWeatherAlerts(ArrayList<WeatherAlert> weatherAlerts) {
			WeatherAlerts = weatherAlerts;
		}

		public double getTemperature() {
			return Temperature;
		}

		public void setTemperature(double temperature) {
			Temperature = temperature;
		}

		public double getRelativeHumidity() {
			return RelativeHumidity;
		}

		public void setRelativeHumidity(double relativeHumidity) {
			RelativeHumidity = relativeHumidity;
		}

		public double getCloudCoverPercentage() {
			return CloudCoverPercentage;
		}

		public void setCloudCoverPercentage(double cloudCoverPercentage) {
			CloudCoverPercentage = cloudCoverPercentage;
		}

		public double getFeelsLike() {
			return FeelsLike;
		}

		public void setFeelsLike(double feelsLike) {
			FeelsLike = feelsLike;
		}

		public double getWetBulbTemperature() {
			return WetBulbTemperature;
		}

		public void setWetBulbTemperature(double wetBulbTemperature) {
			WetBulbTemperature = wetBulbTemperature;
		}

		public double getIrradiance() {
			return Irradiance;
		}

		public void setIrradiance(double irradiance) {
			Irradiance = irradiance;
		}

		public int getWeatherCode() {
			return WeatherCode;
		}

		public void setWeatherCode(int weatherCode) {
			WeatherCode = weatherCode;
		}
	}

	/**
	 * One forecast day. getProbPrecip and getPrecip share the same weighting and selection, so the
	 * probability and the type they report always belong to the same entry.
	 */
	public static class Daily
{
	String Time;
	/**
	 * Starts empty, so a day with no entries gives 0 from getProbPrecip and null from getPrecip.
	 */
	ArrayList<Probability> ProbabilitiesOfPrecipitation = new ArrayList<Probability>();
	double MinTemperature;
	double MaxTemperature;
	int WeatherCode;
	String Sunrise;
	String Sunset;
	String StationId;
	String TemperatureUoM;

		public void setMaxTemperature(double maxTemperature) {
			MaxTemperature = maxTemperature;
		}

		public void setMinTemperature(double minTemperature) {
			MinTemperature = minTemperature;
		}

		public void setWeatherCode(int weatherCode) {
			WeatherCode = weatherCode;
		}

		public String getTime() {
			return Time;
		}

		public void setTime(String time) {
			Time = time;
		}

		/**
		 * Returns the unweighted probability of the entry that wins after weighting. For example,
		 * rain 0.6 and snow 0.35 weight to 0.6 and 0.7, so snow wins and 0.35 is returned. Every
		 * entry needs a non-null Type, or equalsIgnoreCase throws.
		 */
		public double getProbPrecip() {
			double value = 0;
			Probability max = null;
			// Each entry is copied so that the weighting below does not alter the values stored in
			// ProbabilitiesOfPrecipitation, which other callers read.
			ArrayList<Probability> precipProbabilityClone = new ArrayList<Probability>();
			for(Probability p : ProbabilitiesOfPrecipitation)
			{
				precipProbabilityClone.add(p.clone());
			}
			// Weight snow and freezing rain higher so they win over rain of equal probability
			for(Probability nextPrecipProbability:precipProbabilityClone)
			{
				if(nextPrecipProbability.getType().equalsIgnoreCase("rain"))
				{
					double rainValue = 1*nextPrecipProbability.getValue();
					nextPrecipProbability.setValue(rainValue);
				}
				else if(nextPrecipProbability.getType().equalsIgnoreCase("snow"))
				{
					double snowValue = 2*nextPrecipProbability.getValue();
					nextPrecipProbability.setValue(snowValue);
				}
				else if(nextPrecipProbability.getType().equalsIgnoreCase("freezing rain"))
				{
					double freezingRainValue = 3*nextPrecipProbability.getValue();
					nextPrecipProbability.setValue(freezingRainValue);
				}
			}
			// The strict comparison means entries with a value of 0 or less are never chosen, and
			// the earliest of equal weighted values wins.
			for(int j = 0;j<precipProbabilityClone.size();j++)
			{
				if(precipProbabilityClone.get(j).getValue()>value)
				{
					value = precipProbabilityClone.get(j).getValue();
					max = precipProbabilityClone.get(j);
				}
			}
			// Reached when the list is empty or no value is above 0.
			if(max == null)
			{
				return 0;
			}
			// What we want to return is the true probability from some type
			if(max.getType().equalsIgnoreCase("rain"))
			{
				return max.getValue();
			}
			else if (max.getType().equalsIgnoreCase("snow"))
			{
				// Divides by the same factor used in the weighting to undo it.
				return max.getValue()/2;
			}
			else if (max.getType().equalsIgnoreCase("freezing rain"))
			{
				return max.getValue()/3;
			}
			// Reached when the winning type is none of the three; its value was left unweighted
			// and is not returned.
			return 0;
		}
		/**
		 * Returns the winning entry's type exactly as stored, with its original case, or null when
		 * nothing is above 0. With rain 0.6 and snow 0.35 it returns the stored snow string.
		 */
		public String getPrecip() {
			double value = 0;
			Probability max = null;
			ArrayList<Probability> precipProbabilityClone = new ArrayList<Probability>();
			for(Probability p : ProbabilitiesOfPrecipitation)
			{
				precipProbabilityClone.add(p.clone());
			}
			for(Probability nextPrecipProbability:precipProbabilityClone)
			{
				if(nextPrecipProbability.getType().equalsIgnoreCase("rain"))
				{
					double rainValue = 1*nextPrecipProbability.getValue();
					nextPrecipProbability.setValue(rainValue);
				}
				else if(nextPrecipProbability.getType().equalsIgnoreCase("snow"))
				{
					double snowValue = 2*nextPrecipProbability.getValue();
					nextPrecipProbability.setValue(snowValue);
				}
				else if(nextPrecipProbability.getType().equalsIgnoreCase("freezing rain"))
				{
					double freezingRainValue = 3*nextPrecipProbability.getValue();
					nextPrecipProbability.setValue(freezingRainValue);
				}
			}
			for(int j = 0;j<precipProbabilityClone.size();j++)
			{
				if(precipProbabilityClone.get(j).getValue()>value)
				{
					value = precipProbabilityClone.get(j).getValue();
					max = precipProbabilityClone.get(j);
				}
			}
			if(max == null)
			{
				return null;
			}
			return max.getType();
		}


		public void setSunrise(String sunrise) {
			Sunrise = sunrise;
		}

		public void setSunset(String sunset) {
			Sunset = sunset;
		}

		public String getStationId() {
			return StationId;
		}

		public void setStationId(String stationId) {
			StationId = stationId;
		}

		public String getTemperatureUoM() {
			return TemperatureUoM;
		}

		public void setTemperatureUoM(String temperatureUoM) {
			TemperatureUoM = temperatureUoM;
		}

		public ArrayList<Probability> getProbabilitiesOfPrecipitation() {
			return ProbabilitiesOfPrecipitation;
		}

		public void setProbabilitiesOfPrecipitation(ArrayList<Probability> probabilitiesOfPrecipitation) {
			ProbabilitiesOfPrecipitation = probabilitiesOfPrecipitation;
		}

		public double getMinTemperature() {
			return MinTemperature;
		}

		public double getMaxTemperature() {
			return MaxTemperature;
		}

		public int getWeatherCode() {
			return WeatherCode;
		}

		public String getSunrise() {
			return Sunrise;
		}

		public String getSunset() {
			return Sunset;
		}
}

	/**
	 * One forecast hour, including a schedule profile and an integer cost level.
	 */
	public static class Hourly
	{
		String ScheduleProfile;
		/**
		 * There is no initializer, so this must be set before getProbPrecip is called, which reads
		 * its size.
		 */
		ArrayList<Probability> ProbabilitiesOfPrecipitation;
		String Time;
		String StationId;
		double Temperature;
		double RelativeHumidity;
		double CloudCoverPercent;
		double FeelsLike;
		double WetBulbTemperature;
		double Irradiance;
		int WeatherCode;
		String TemperatureUoM;
		int Cost;

		public int getCost() {
			return Cost;
		}

		/**
		 * Builds Cost + 1 dollar signs: a Cost of 2 gives "$$$", and a Cost of 0 or less gives
		 * "$".
		 */
		public String getDollarSigns() {
			String ret = "$";
			for(int i = 0; i < Cost; i++)
			{
				ret = ret + "$";
			}
			return ret;
		}

		public void setCost(int cost) {
			Cost = cost;
		}

		public String getScheduleProfile() {
			return ScheduleProfile;
		}

		public void setScheduleProfile(String scheduleProfile) {
			ScheduleProfile = scheduleProfile;
		}

		/**
		 * Returns the plain maximum across all types, with no weighting, unlike Daily. It returns
		 * 0 when the list is empty or no value is above 0.
		 */
		public double getProbPrecip() {
			double value = 0;
			for(int j = 0;j<ProbabilitiesOfPrecipitation.size();j++)
			{
				if(ProbabilitiesOfPrecipitation.get(j).getValue()>value)
				{
					value = ProbabilitiesOfPrecipitation.get(j).getValue();
				}
			}
			return value;
		}

		public double getTemperature() {
			return Temperature;
		}

		public void setTemperature(double temperature) {
			Temperature = temperature;
		}

		public double getRelativeHumidity() {
			return RelativeHumidity;
		}

		public void setRelativeHumidity(double relativeHumidity) {
			RelativeHumidity = relativeHumidity;
		}

		public double getCloudCoverPercent() {
			return CloudCoverPercent;
		}

		public void setCloudCoverPercent(double cloudCoverPercent) {
			CloudCoverPercent = cloudCoverPercent;
		}

		public double getFeelsLike() {
			return FeelsLike;
		}

		public void setFeelsLike(double feelsLike) {
			FeelsLike = feelsLike;
		}

		public double getWetBulbTemperature() {
			return WetBulbTemperature;
		}

		public void setWetBulbTemperature(double wetBulbTemperature) {
			WetBulbTemperature = wetBulbTemperature;
		}

		public double getIrradiance() {
			return Irradiance;
		}

		public void setIrradiance(double irradiance) {
			Irradiance = irradiance;
		}

		public int getWeatherCode() {
			return WeatherCode;
		}

		public void setWeatherCode(int weatherCode) {
			WeatherCode = weatherCode;
		}

		public String getTime() {
			return Time;
		}

		public void setTime(String time) {
			Time = time;
		}

		public String getStationId() {
			return StationId;
		}

		public void setStationId(String stationId) {
			StationId = stationId;
		}

		public String getTemperatureUoM() {
			return TemperatureUoM;
		}

		public void setTemperatureUoM(String temperatureUoM) {
			TemperatureUoM = temperatureUoM;
		}

		public ArrayList<Probability> getProbabilitiesOfPrecipitation() {
			return ProbabilitiesOfPrecipitation;
		}

		public void setProbabilitiesOfPrecipitation(ArrayList<Probability> probabilitiesOfPrecipitation) {
			ProbabilitiesOfPrecipitation = probabilitiesOfPrecipitation;
		}

	}


	/**
	 * A precipitation type paired with its probability value.
	 */
	public static class Probability implements Cloneable
	{
		String Type;
		double Value;

		public String getType() {
			return Type;
		}

		public void setType(String type) {
			Type = type;
		}

		public double getValue() {
			return Value;
		}

		public void setValue(double value) {
			Value = value;
		}
		/**
		 * Implementing Cloneable lets super.clone make a field-by-field copy; the String type is
		 * immutable and the value is a primitive, so the copy shares nothing mutable. The catch
		 * branch returns this same instance, in which case Daily's weighting would write into the
		 * stored entry.
		 */
		@Override
		protected Probability clone() {
			Probability probabilityClone;
			try {
				probabilityClone = (Probability) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				probabilityClone = this;
			}
				return probabilityClone;
		}

	}
	/**
	 * An alert on the current reading. getStart and setStart map to Issued, and getEnd and setEnd
	 * map to Expiration.
	 */
	public static class WeatherAlert
	{
		String Issued;
		String Expiration;
		String Message;
		String Significance;
		String Phenomena;

		public String getMessage() {
			return Message;
		}

		public void setMessage(String message) {
			Message = message;
		}

		public String getPhenom() {
			return Phenomena;
		}

		public void setPhenom(String phenom) {
			Phenomena = phenom;
		}

		public String getSignificance() {
			return Significance;
		}

		public String getStart() {
			return Issued;
		}

		public void setStart(String start) {
			Issued = start;
		}

		public String getEnd() {
			return Expiration;
		}

		public void setEnd(String end) {
			Expiration = end;
		}

		public void setSignificance(String significance) {
			Significance = significance;
		}
	}

	/**
	 * Must be set before getWeatherAlert, getCurrentTemp, getCurrentCode or getCurrentTime is
	 * called; each of them dereferences it.
	 */
	private Current Current_2;
	private String TemperatureUoM;
	private ArrayList<Daily> DailyForecast = new ArrayList<Daily>();
	/**
	 * Marked transient, so Java serialization skips it; it is filled only through setHourly.
	 * isDaytime indexes into it.
	 */
	private transient ArrayList<Hourly> hourly = new ArrayList<Hourly>();

	/**
	 * Requires Current_2 to be set. A "Statement" alert is never returned. The first other alert
	 * is taken, and a later alert replaces it when it is more severe, from most to least:
	 * "Emergency", "Warning", "Watch", "Environment"; a later "Emergency" or "Warning" also
	 * replaces one of its own kind. With no alerts, or only statements, the result is null.
	 */
	public WeatherAlert getWeatherAlert()
	{
		// Each alert's significance must be non-null, since equals is called on it.
		WeatherAlert severeWeatherAlert = null;
		if(this.Current_2.WeatherAlerts != null && this.Current_2.WeatherAlerts.size()>0)
		{
			for(int i = 0;i< this.Current_2.WeatherAlerts.size();i++)
			{
				String currentSig = this.Current_2.WeatherAlerts.get(i).getSignificance();
				// Trace: for Watch, Warning, Emergency, Warning, the Watch is taken first, then
				// Warning replaces it, then Emergency replaces that, and the last Warning is
				// rejected because Emergency is held. An "Environment" alert only ever enters as
				// the first kept alert, and a second Watch does not replace the first.
				if(severeWeatherAlert == null || currentSig.equals("Emergency")
						|| (currentSig.equals("Warning") && !severeWeatherAlert.getSignificance().equals("Emergency"))
						|| (currentSig.equals("Watch") && severeWeatherAlert.getSignificance().equals("Environment")))
				{
					// A Statement can pass the condition above, for instance while nothing is
					// held, but it is filtered here, so a following alert still starts the
					// selection.
					if(!currentSig.equals("Statement")){
						severeWeatherAlert = this.Current_2.WeatherAlerts.get(i);
					}
				}
			}
		}
		return severeWeatherAlert;
	}

	/**
	 * Replaces the list that isDaytime indexes into.
	 */
	public void setHourly(ArrayList<Hourly> hourly) {
		this.hourly = hourly;
	}

	public String getTemperatureUoM() {
		return TemperatureUoM;
	}

	public void setTemperatureUoM(String temperatureUoM) {
		TemperatureUoM = temperatureUoM;
	}

	public Current getCurrent()
	{
		return Current_2;
	}
	public void setCurrent(Current current)
	{
		this.Current_2 = current;
	}


	public double getCurrentTemp()
	{
		return this.Current_2.getTemperature();
	}
	public int getCurrentCode()
	{
		return Current_2.getWeatherCode();
	}
	public String getCurrentTime()
	{
		return this.Current_2.getTime();
	}
	/**
	 * Returns the live list, so changes made by callers affect this object, and isDaytime reads
	 * its first entry.
	 */
	public ArrayList<Daily> getDailyForecast()
	{
		return DailyForecast;
	}
	public ArrayList<Hourly> getHourly() {
		return hourly;
	}
	/**
	 * Returns true only when the hour's time is strictly after sunrise and strictly before sunset,
	 * so an hour exactly at sunrise or sunset counts as night. It always uses the first daily
	 * entry's sunrise and sunset. An index out of range, or an empty DailyForecast, throws instead
	 * of returning.
	 */
	public boolean isDaytime(int index)
	{
		boolean isDaytime = false;
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
		// time strings must end in a time zone that the z pattern can parse.
		SimpleDateFormat toServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzzzz");
		try {
			Date currentDateTime = toServer.parse(this.hourly.get(index).getTime());
			Date sunrise = toServer.parse(this.getDailyForecast().get(0).getSunrise());
			Date sunset = toServer.parse(this.getDailyForecast().get(0).getSunset());
			if(currentDateTime.compareTo(sunrise)>0 && currentDateTime.compareTo(sunset)<0)
			{
				isDaytime = true;
			}
		} catch (ParseException e) {
			Log.d("Weather","EXCEPTION: Exception caught in isDay in Hourly class... "+e.toString());
			// A time that fails to parse is treated as daytime rather than night.
			isDaytime = true;
		}
		return isDaytime;
	}

}
