package com.fenvozo.wiserair_android.models;

/**
 * The comfort boost of a logical device's HMI: its value holds the seconds left and the boost
 * state (HEAT, COOL, their RECOVERY states, or OFF).
 */
public class BoostAttribute
{
	private BoostValue Value;
	private String Timestamp;
	private String Unit;
	private boolean isWritable;

	public BoostValue getValue()
	{
		return Value;
	}
	public void setValue(BoostValue value)
	{
		Value = value;
	}

	public static class BoostValue
	{
		private int Duration;
		private String State;

		public BoostValue(int duration, String state)
		{
			Duration = duration;
			State = state;
		}

		public int getDuration()
		{
			return Duration;
		}
		public String getState()
		{
			return State;
		}
		public void setDuration(int duration)
		{
			Duration = duration;
		}
		public void setState(String state)
		{
			State = state;
		}
	}
}
