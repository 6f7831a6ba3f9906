/*
 * Models one timed schedule entry: a profile string, a day label, and start and end times held as
 * strings in "HH:mm" form. The formatting methods read the hour from characters 0–2 and the
 * minutes from characters 3–5. They switch to a 12-hour clock when the application context is not
 * set to 24-hour time. The transient flags and the beforeChanges snapshot hold editing state that
 * serializers honoring transient skip.
 */
package com.fenvozo.wiserair_android.models;

import android.text.format.DateFormat;

import com.fenvozo.wiserair_android.global.TrackApplication;

public class ScheduleEvent {

    private String Profile;
    private String Day;

    private String Start;
    private String End;

    public ScheduleEvent getBeforeChanges() {
        return beforeChanges;
    }

    /**
     * Copies the four string fields into a fresh event, so later edits to bef leave the snapshot
     * unchanged. The flags and bef's own snapshot are not copied, and bef must not be null.
     */
    public void setBeforeChanges(ScheduleEvent bef) {
        this.beforeChanges = new ScheduleEvent();
        this.beforeChanges.setProfile(bef.getProfile());
        this.beforeChanges.setDay(bef.getDay());
        this.beforeChanges.setStart(bef.getStart());
        this.beforeChanges.setEnd(bef.getEnd());
    }

    private transient ScheduleEvent beforeChanges;

    /**
     * Compares all four fields with equals and ignores the transient flags. It throws
     * NullPointerException if compare is null or if any of this event's fields is null. A null
     * field on compare just yields false.
     */
    public boolean isEqual(ScheduleEvent compare) {
        return (this.Profile.equals(compare.Profile) && this.Start.equals(compare.Start) && this.End.equals(compare.End) && this.Day.equals(compare.Day));
    }

    /**
     * Examples: "00:30" becomes "12:30AM", "13:05" becomes "1:05PM", "12:15" becomes "12:15PM",
     * and "09:45" becomes "9:45AM", since parseInt drops the leading zero. A value shorter than 5
     * characters or with a non-numeric hour throws. In 24-hour mode Start is returned as is, even
     * when null.
     */
    public String getFormattedStart() {
        String retVal = "";
        if (!DateFormat.is24HourFormat(TrackApplication.getAppContext()))
        {
            String hour;
            String tod;
            if (Integer.parseInt(Start.substring(0, 2))==0){
                hour = "12";
                tod = "AM";
            }else if(Integer.parseInt(Start.substring(0,2))>12){
                hour = ""+(Integer.parseInt(Start.substring(0, 2)) - 12);
                tod = "PM";
            } else if(Integer.parseInt(Start.substring(0,2))==12){
                hour = ""+Integer.parseInt(Start.substring(0, 2));
                tod = "PM";
            }else {
                hour = ""+Integer.parseInt(Start.substring(0, 2));
                tod = "AM";
            }
            String min = Start.substring(3,5);
            retVal = hour+":"+min+tod;
        }
        else{
            retVal = Start;
        }

        return retVal;
    }

    /**
     * Follows the same hour mapping as getFormattedStart but applies it to End. For example,
     * "23:59" becomes "11:59PM" on a 12-hour device.
     */
    public String getFormattedEnd() {
        String retVal = "";
        if (!DateFormat.is24HourFormat(TrackApplication.getAppContext()))
        {
            String hour;
            String tod;
            if (Integer.parseInt(End.substring(0, 2))==0){
                hour = "12";
                tod = "AM";
            }else if(Integer.parseInt(End.substring(0,2))>12){
                hour = ""+(Integer.parseInt(End.substring(0, 2)) - 12);
                tod = "PM";
            } else if(Integer.parseInt(End.substring(0,2))==12){
                hour = End.substring(0, 2);
                tod = "PM";
            }else {
                hour = ""+Integer.parseInt(End.substring(0, 2));
                tod = "AM";
            }
            String min = End.substring(3, 5);
            retVal = hour+":"+min+tod;
        }
        else{
            retVal = End;
        }
        return retVal;
    }

    /**
     * A new event starts with set false and brandNew true. ScheduleTemplate.generateEventList
     * flips both flags on every event it returns.
     */
    transient boolean set = false;
    transient boolean brandNew = true;

    public boolean isBrandNew() {
        return brandNew;
    }

    public void setBrandNew(boolean brandNew) {
        this.brandNew = brandNew;
    }

    public boolean isSet() {
        return set;
    }

    public void setSet(boolean set) {
        this.set = set;
    }

    public String getDay() {
        return Day;
    }

    public void setDay(String day) {
        this.Day = day;
    }

    public String getProfile() {
        return Profile;
    }

    public void setProfile(String profile) {
        this.Profile = profile;
    }

    public void setStart(String start) {
        this.Start = start;
    }

    public void setEnd(String end) {
        this.End = end;
    }

    public String getStart() {
        return Start;
    }

    public String getEnd() {
        return End;
    }

    /**
     * getType and setType read and write Profile, and there is no separate type field.
     */
    public String getType() {
        return Profile;
    }

    public void setType(String type) {
        this.Profile = type;
    }



    public ScheduleEvent() {
    }

}
