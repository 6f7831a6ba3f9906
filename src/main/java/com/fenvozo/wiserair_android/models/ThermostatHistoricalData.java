/*
 * Holds a thermostat history series: a unit-of-measure string, a test-data flag and a list of
 * time-stamped points, each giving setpoint, outside and inside temperature.
 */
package com.fenvozo.wiserair_android.models;

import java.util.ArrayList;

public class ThermostatHistoricalData {
	
/**
 * Each point's Time is kept as a raw string and is never parsed here.
 */
public static class ThermostatHistoricalDataPoint{
	String Time;
	public String getTime() {
		return Time;
	}
	public void setTime(String time) {
		Time = time;
	}
	public double getSetpoint() {
		return Setpoint;
	}
	public void setSetpoint(double setpoint) {
		Setpoint = setpoint;
	}
	public double getOutsideTemp() {
		return OutsideTemp;
	}
	public void setOutsideTemp(double outsideTemp) {
		OutsideTemp = outsideTemp;
	}
	public double getInsideTemp() {
		return InsideTemp;
	}
	public void setInsideTemp(double insideTemp) {
		InsideTemp = insideTemp;
	}
	double Setpoint;
	double OutsideTemp;
	double InsideTemp;

}
	
public String getUoM() {
		return UoM;
	}
	public void setUoM(String uoM) {
		UoM = uoM;
	}
	public boolean isTestData() {
		return IsTestData;
	}
	public void setIsTestData(boolean isTestData) {
		IsTestData = isTestData;
	}
	public ArrayList<ThermostatHistoricalDataPoint> getData() {
		return Data;
	}
	public void setData(ArrayList<ThermostatHistoricalDataPoint> data) {
		Data = data;
	}


public String UoM;
public boolean IsTestData;
ArrayList<ThermostatHistoricalDataPoint> Data;

/**
 * The list starts empty rather than null, so getData gives a usable list until setData replaces
 * it.
 */
public ThermostatHistoricalData(){
Data = new ArrayList<ThermostatHistoricalDataPoint>();	
}


}
