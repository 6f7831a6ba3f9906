package com.fenvozo.wiserair_android.models;

import android.text.format.DateFormat;

import com.fenvozo.wiserair_android.global.TrackApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NextAttribute
{
	private NextEvent Value;
	private String Timestamp;
	private String Unit;
	private boolean isWritable;
	public NextAttribute(NextEvent value, String timestamp, String unit, boolean isWritable)
	{
		super();
		Value = value;
		Timestamp = timestamp;
		Unit = unit;
		this.isWritable = isWritable;
	}
	
	
	public NextEvent getValue()
	{
		return Value;
	}
	public void setValue(NextEvent value)
	{
		Value = value;
	}
	public String getTimestamp()
	{
		return Timestamp;
	}
	public void setTimestamp(String timestamp)
	{
		Timestamp = timestamp;
	}
	public String getUnit()
	{
		return Unit;
	}
	public void setUnit(String unit)
	{
		Unit = unit;
	}

	public boolean isWritable()
	{
		return isWritable;
	}
	public void setWritable(boolean isWritable)
	{
		this.isWritable = isWritable;
	}
	public static class NextEvent
	{
		private int Offset = 0;
		private String Profile = "Home";
		private String Time = "00:00 Sun";
		
		public int getOffset()
		{
			return Offset;
		}
		public void setOffset(int offset)
		{
			Offset = offset;
		}
		public String getProfile()
		{
			return Profile;
		}
		public void setProfile(String profile)
		{
			Profile = profile;
		}
		public String getTime()
		{
			return Time;
		}
		public void setTime(String time)
		{
			Time = time;
		}
		
		/**
		 * Adds Offset minutes to Time and formats the result in the device locale, leaving out the
		 * day when the weekday matches today. For example, "06:30 Mon" with Offset 90 on a Monday
		 * gives "08:00" on a 24-hour clock. Returns "" if Time does not parse.
		 */
		public String getStart()
		{
			Date d = null;
			// The US locale lets English day abbreviations in Time parse whatever the device
			// language is. Only the time and the weekday carry meaning here.
			SimpleDateFormat militarySdf = new SimpleDateFormat("HH:mm EEE", Locale.US);
			try
			{
				d = militarySdf.parse(Time);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
			
			SimpleDateFormat amPmNoDaySdf = new SimpleDateFormat("h:mm a EEE", Locale.getDefault());
			
			if(d != null)
			{
				// Offset * 60000 uses int arithmetic, so it stays exact only for Offset magnitudes
				// up to 35791 minutes.
				d.setTime(d.getTime() + Offset * 60000);
				Date current = new Date();
				
				SimpleDateFormat daySdf = new SimpleDateFormat("EEE", Locale.getDefault());
				boolean isToday = daySdf.format(d).equals(daySdf.format(current));
				
				SimpleDateFormat amPmDaySdf = new SimpleDateFormat("h:mm a", Locale.getDefault());
				SimpleDateFormat militaryTimeSdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
				
				// use military time
				if(DateFormat.is24HourFormat(TrackApplication.getAppContext()))
				{
					// leave out the day for today's events
					if(isToday)
					{
						return militaryTimeSdf.format(d);
					}
					// use regular format
					else
					{
						return militarySdf.format(d);
					}
				}
				// use am/pm notation
				else
				{
					// leave out the day for today's events
					if(isToday)
					{
						return amPmDaySdf.format(d);
					}
					// use regular format
					else
					{
						return amPmNoDaySdf.format(d);
					}
				}
				
				
			}
			
			return "";
		}
		/**
		 * A function to determine whether the given offset falls within the NextEvent by calculating the previous event's 
		 * offset from the current date up to 5 minutes back. This function essentially checks to see if there is room for 
		 * the scheduling item within the interval described by this function. In other words, this function checks to see
		 * if the item can fit in this interval. 
		 * @param off The offset to be checked against.
		 * @param nextNext The next event's NextEvent object so that the interval is set.
		 * @return Whether the given offset falls within the NextEvent
		 */
		public boolean isWithinRange(int off, NextEvent nextNext)
		{
			Date d = null;
			Date current = null;
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm EEE", Locale.US);
			if(off<0){
				Date tooCurrent = new Date();
				String preCurrent = sdf.format(tooCurrent);
				
				try {
					d = sdf.parse(Time);
					current = sdf.parse(preCurrent);
				} catch (ParseException e) {
					d = null;
				}

				if (d != null && current != null) {
					d.setTime(d.getTime() + (Offset * 60000));
					if (d.before(current)) {
						// 24*7*60000L*60L = 604,800,000 ms, one week. Parsed dates carry only a
						// weekday, so this wraps a time that falls earlier in the week into the
						// next week.
						d.setTime(d.getTime() + (24 * 7 * 60000L * 60L));
					}
					current.setTime(current.getTime() + (5 * 60000L));
					d.setTime(d.getTime() + (60000 * off));
					if (d.before(current)){
						return false;
					}
				}
			}
			else if (nextNext!=null && nextNext.getTime()!=null && nextNext.getProfile()!=null){
				Date next = null;
				String preNext = nextNext.getTime();
				
				try {
					d = sdf.parse(Time);
					next = sdf.parse(preNext);
				} catch (ParseException e) {
					d = null;
				}
				
				if (d != null && next != null){
					d.setTime(d.getTime() + Offset * 60000);
					next.setTime(next.getTime() + nextNext.getOffset() * 60000);
					if (d.after(next)){
						next.setTime(next.getTime() + (24 * 7 * 60000L * 60L));
					}
					next.setTime(next.getTime() - (5 * 60000L));
					d.setTime(d.getTime() + 60000 * off);
					if (d.after(next)){
						return false;
					}
				}					
			}
			else{
				if (Offset+off>=1440){
					return false;
				}
			}
			
			return true;
		}
		
		/**
		 * Sets Offset to the minutes from Time to 5 minutes before nextNext starts. For example,
		 * "08:00 Mon" with nextNext "10:00 Mon" and offset 0 gives 115. Without nextNext, Offset
		 * becomes 1440, and a parse failure leaves Offset unchanged.
		 */
		public void setOffsetToPositiveLimit(NextEvent nextNext){				
			
			if (nextNext!=null && nextNext.getTime()!=null){
				Date d = null;
				Date next = null;
				String preNext = nextNext.getTime();
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm EEE", Locale.US);
				try {
					d = sdf.parse(Time);
					next = sdf.parse(preNext);
				} catch (ParseException e) {
					d = null;
				}
				
				if (next != null && d!=null){
					
					next.setTime(next.getTime() + nextNext.getOffset() * 60000);
					if (d.after(next))
						next.setTime(next.getTime() + (24 * 7 * 60000L * 60L));
					next.setTime(next.getTime() - (5 * 60000L));

					Offset = (int) ((next.getTime() - d.getTime()) / (60000L));
				}
			}
			else{
				Offset = 1440;
				
			}
		}
		
		/**
		 * Sets Offset to the minutes from Time to now plus 5 minutes. For example, "08:00 Mon" at
		 * 09:00 Monday gives 65. There is no week wrap here, so a now earlier in the week gives a
		 * negative value, and a parse failure leaves Offset unchanged.
		 */
		public void setOffsetToNegativeLimit(){
			Date d = null;
			Date current = null;
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm EEE", Locale.US);
			Date tooCurrent = new Date();
			String preCurrent = sdf.format(tooCurrent);
			
			try {
				d = sdf.parse(Time);
				current = sdf.parse(preCurrent);
			} catch (ParseException e) {
				d = null;
			}

			if (d != null && current != null) {
				current.setTime(current.getTime() + (5 * 60000L));
				Offset = (int) ((current.getTime() - d.getTime()) / (60000L));
			}
		}
	}
}
