/*
 * Groups demand-response events into past, current and future lists, plus the id of a selected
 * event. Each list is filled through a setter or by deserialization. The nested Event type is a
 * data record with a start-time ordering and a parser that turns its "HH:MM:SS" duration into
 * seconds.
 */
package com.fenvozo.wiserair_android.models;

import java.util.ArrayList;
import java.util.Date;

public class DemandResponseEvents {

    ArrayList<Event> PastEvents = new ArrayList<>();
    ArrayList<Event> CurrentEvents = new ArrayList<>();
    ArrayList<Event> FutureEvents = new ArrayList<>();
    String selectedDREventId;

    public ArrayList<Event> getCurrentEvents() {
        return CurrentEvents;
    }

    public ArrayList<Event> getFutureEvents() {
        return FutureEvents;
    }

    public ArrayList<Event> getPastEvents() {
        return PastEvents;
    }

    public String getSelectedDREventId() {
        return selectedDREventId;
    }

    /**
     * Reads the first FutureEvents entry as the list stands, so it depends on the list's order. It
     * throws IndexOutOfBoundsException when the list is empty.
     */
    public Date getNextEvent() {
        return FutureEvents.get(0).getStartTime();
    }

    public void setCurrentEvents(ArrayList<Event> currentEvents) {
        CurrentEvents = currentEvents;
    }

    public void setFutureEvents(ArrayList<Event> futureEvents) {
        FutureEvents = futureEvents;
    }

    public void setPastEvents(ArrayList<Event> pastEvents) {
        PastEvents = pastEvents;
    }

    public void setSelectedDREventId(String selectedDREventId) {
        this.selectedDREventId = selectedDREventId;
    }

    /**
     * Fields are package-private with no constructor. They are filled by setters or reflection, so
     * any of them can be null.
     */
    public static class Event implements Comparable<Event>{

        String EventId;
        String SiteId;
        Date Issued;
        Date StartTime;
        String Duration;             // Ex. 00:17:00
        String EventStatus;
        Integer Priority;
        String OptStatus;
        Date OptOutTimestamp;
        String SignalType;
        Integer SignalValue;
        ArrayList<String> LogicalDeviceIds = new ArrayList<>();

        /**
         * Compares the other event's start against this one's, which reverses the natural order so
         * sorting puts later starts first. Example: A starts 10:00 and B starts 12:00.
         * A.compareTo(B) is positive, so B comes before A. Both start times must be non-null.
         */
        @Override
        public int compareTo(Event event) {
            return event.getStartTime().compareTo(this.getStartTime());
        }

        public String getEventId() {
            return EventId;
        }

        public String getSiteId() {
            return SiteId;
        }

        public Date getIssued() {
            return Issued;
        }

        public Date getStartTime() {
            return StartTime;
        }

        public String getDuration() {
            return Duration;
        }

        public String getEventStatus() {
            return EventStatus;
        }

        public Integer getPriority() {
            return Priority;
        }

        public String getOptStatus() {
            return OptStatus;
        }

        public Date getOptOutTimestamp() {
            return OptOutTimestamp;
        }

        public String getSignalType() {
            return SignalType;
        }

        public Integer getSignalValue() {
            return SignalValue;
        }

        public ArrayList<String> getLogicalDeviceIds() {
            return LogicalDeviceIds;
        }

        /**
         * Splits the duration on colons and weights the parts by 3600, 60 and 1. For example,
         * "00:17:00" gives 0 + 1020 + 0 = 1020. Fewer than three parts throws
         * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
         */
        public Integer getDurationInSeconds(){
            Integer hours = 0;
            Integer minutes = 0;
            Integer seconds = 0;

            String [] currentDurationParts = getDuration().split(":");
            hours = Integer.parseInt(currentDurationParts[0]);
            minutes = Integer.parseInt(currentDurationParts[1]);
            seconds = Integer.parseInt(currentDurationParts[2]);
            return (hours*60*60) + (minutes*60) + (seconds);
        }

        public void setEventId(String eventId) {
            EventId = eventId;
        }

        public void setSiteId(String siteId) {
            SiteId = siteId;
        }

        public void setIssued(Date issued) {
            Issued = issued;
        }

        public void setStartTime(Date startTime) {
            StartTime = startTime;
        }

        public void setDuration(String duration) {
            Duration = duration;
        }

        public void setEventStatus(String eventStatus) {
            EventStatus = eventStatus;
        }

        public void setPriority(Integer priority) {
            Priority = priority;
        }

        public void setOptStatus(String optStatus) {
            OptStatus = optStatus;
        }

        public void setOptOutTimestamp(Date optOutTimestamp) {
            OptOutTimestamp = optOutTimestamp;
        }

        public void setSignalType(String signalType) {
            SignalType = signalType;
        }

        public void setSignalValue(Integer signalValue) {
            SignalValue = signalValue;
        }

        public void setLogicalDeviceIds(ArrayList<String> logicalDeviceIds) {
            LogicalDeviceIds = logicalDeviceIds;
        }
    }
}
