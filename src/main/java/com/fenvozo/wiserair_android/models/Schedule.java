/*
 * Holds one account's weekly schedule: identifiers, an ETag string, a name, and a separate list of
 * ScheduleEvent entries for each day from Monday to Sunday. The class has no logic of its own
 * beyond storing values. Getters hand back the stored list objects themselves, and setters replace
 * them, so callers share state with the schedule.
 */
package com.fenvozo.wiserair_android.models;

import java.util.ArrayList;

public class Schedule {

    String AccountId;
    String ScheduleId;
    /**
     * The ETag is only stored and returned here, and nothing in this class compares, checks or
     * updates it.
     */
    String ETag;
    String Name;

    /**
     * Each day list starts empty, so a day getter returns null only after its setter has been
     * given null. The getter returns the same list object, so adding to it changes this schedule
     * directly.
     */
    ArrayList<ScheduleEvent> Monday = new ArrayList<ScheduleEvent>();
    ArrayList<ScheduleEvent> Tuesday = new ArrayList<ScheduleEvent>();
    ArrayList<ScheduleEvent> Wednesday = new ArrayList<ScheduleEvent>();
    ArrayList<ScheduleEvent> Thursday = new ArrayList<ScheduleEvent>();
    ArrayList<ScheduleEvent> Friday = new ArrayList<ScheduleEvent>();
    ArrayList<ScheduleEvent> Saturday = new ArrayList<ScheduleEvent>();
    ArrayList<ScheduleEvent> Sunday = new ArrayList<ScheduleEvent>();

    /**
     * The no-argument constructor leaves every id and name null and every day list empty.
     */
    public Schedule() {
    }

    transient ArrayList<ScheduleEvent> away = new ArrayList<ScheduleEvent>();
    transient ArrayList<ScheduleEvent> asleep = new ArrayList<ScheduleEvent>();

    public String getAccountId() {
        return AccountId;
    }

    public void setAccountId(String accountId) {
        AccountId = accountId;
    }

    public String getScheduleId() {
        return ScheduleId;
    }

    public void setScheduleId(String scheduleId) {
        ScheduleId = scheduleId;
    }

    public String getETag() {
        return ETag;
    }

    public void setETag(String ETag) {
        this.ETag = ETag;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public ArrayList<ScheduleEvent> getMonday() {
        return Monday;
    }

    /**
     * Each day setter stores the given reference without copying it, so later changes to the
     * caller's list also show up in this schedule.
     */
    public void setMonday(ArrayList<ScheduleEvent> Monday) {
        this.Monday = Monday;
    }

    public ArrayList<ScheduleEvent> getTuesday() {
        return Tuesday;
    }

    public void setTuesday(ArrayList<ScheduleEvent> Tuesday) {
        this.Tuesday = Tuesday;
    }

    public ArrayList<ScheduleEvent> getWednesday() {
        return Wednesday;
    }

    public void setWednesday(ArrayList<ScheduleEvent> Wednesday) {
        this.Wednesday = Wednesday;
    }

    public ArrayList<ScheduleEvent> getThursday() {
        return Thursday;
    }

    public void setThursday(ArrayList<ScheduleEvent> Thursday) {
        this.Thursday = Thursday;
    }

    public ArrayList<ScheduleEvent> getFriday() {
        return Friday;
    }

    public void setFriday(ArrayList<ScheduleEvent> Friday) {
        this.Friday = Friday;
    }

    public ArrayList<ScheduleEvent> getSaturday() {
        return Saturday;
    }

    public void setSaturday(ArrayList<ScheduleEvent> Saturday) {
        this.Saturday = Saturday;
    }

    public ArrayList<ScheduleEvent> getSunday() {
        return Sunday;
    }

    public void setSunday(ArrayList<ScheduleEvent> Sunday) {
        this.Sunday = Sunday;
    }
}
