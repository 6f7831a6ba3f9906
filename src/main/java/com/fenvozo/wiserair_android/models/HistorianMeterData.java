/*
 * Holds one historian query result for a device attribute: the query and calculation type, the
 * unit of the values, a test-data flag, and a list of time and value string pairs. The fields are
 * public and also have getters and setters, so either path can read or change them.
 */
package com.fenvozo.wiserair_android.models;

import java.util.ArrayList;

public class HistorianMeterData {
    public String Device;
    public String Attribute;
    public String QueryType;
    public String CalcType;
    public String ValueUoM;
    /**
     * This field and the isTestData() method share a name, which Java allows. Code inside the
     * class must use the parentheses to call the method.
     */
    public boolean isTestData;
    public ArrayList<MeterDataAttribute> Data;

    /**
     * Starts Data as an empty list, so getData is non-null until setData replaces it.
     */
    public HistorianMeterData(){
        Data = new ArrayList<>();
    }

    public String getDevice() {
        return Device;
    }

    public void setDevice(String device) {
        Device = device;
    }

    public String getAttribute() {
        return Attribute;
    }

    public void setAttribute(String attribute) {
        Attribute = attribute;
    }

    public String getQueryType() {
        return QueryType;
    }

    public void setQueryType(String queryType) {
        QueryType = queryType;
    }

    public String getCalcType() {
        return CalcType;
    }

    public void setCalcType(String calcType) {
        CalcType = calcType;
    }

    public String getValueUoM() {
        return ValueUoM;
    }

    public void setValueUoM(String valueUoM) {
        ValueUoM = valueUoM;
    }

    public boolean isTestData() {
        return isTestData;
    }

    public void setTestData(boolean testData) {
        isTestData = testData;
    }

    public ArrayList<MeterDataAttribute> getData() {
        return Data;
    }

    public void setData(ArrayList<MeterDataAttribute> data) {
        this.Data = data;
    }

    /**
     * Time and Value stay as raw strings. Any parsing into dates or numbers is left to the caller.
     */
    public static class MeterDataAttribute {
        String Time;
        String Value;

        public MeterDataAttribute(){

        }

        public String getTime() {
            return Time;
        }

        public void setTime(String time) {
            Time = time;
        }

        public String getValue() {
            return Value;
        }

        public void setValue(String value) {
            Value = value;
        }
    }
}
