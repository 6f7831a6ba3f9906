package com.fenvozo.wiserair_android.models;

/**
 * One value of a logical device's HMI or Settings, as the service sends it: the value as text, when
 * it was taken, its unit, and whether it may be written.
 */
public class Attribute
{
	private String Value;
	private String Timestamp;
	private String Unit;
	private boolean isWritable;

	public Attribute(String value, String timestamp, String unit, boolean isWritable)
	{
		super();
		Value = value;
		Timestamp = timestamp;
		Unit = unit;
		this.isWritable = isWritable;
	}

	public String getValue()
	{
		return Value;
	}
	public void setValue(String value)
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
}
