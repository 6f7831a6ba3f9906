package com.fenvozo.wiserair_android.models;

import java.util.ArrayList;

/**
 * The next events of a logical device's schedule, soonest first.
 */
public class NextScheduleAttribute
{
	private ArrayList<NextAttribute.NextEvent> Value;
	private String Timestamp;
	private String Unit;
	private boolean isWritable;

	public ArrayList<NextAttribute.NextEvent> getValue()
	{
		return Value;
	}
}
