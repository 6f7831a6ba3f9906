/*
 * Stores a site's schedule template as two event lists plus a list of assigned logical device ids
 * and a default flag. Rollups holds events whose day label is "Weekend", "Weekday" or "All", and
 * Exceptions holds events with any other day label. setTemplateDays fills both lists from three
 * editor lists. generateEventList pulls the events for one profile back out, marks them as loaded
 * and adds a blank leading entry. OldToNew pairs two event references.
 */
package com.fenvozo.wiserair_android.models;

import java.util.ArrayList;

public class ScheduleTemplate {

    private String ScheduleId;
    private String Name;
    private String SiteId;
    private ArrayList<ScheduleEvent> Rollups = new ArrayList<ScheduleEvent>();
    private ArrayList<ScheduleEvent> Exceptions = new ArrayList<ScheduleEvent>();
    private ArrayList<String> LogicalDeviceIds = new ArrayList<String>();
    private boolean Default = false;

    /**
     * Keeps the two ScheduleEvent references it is given, without copying them. Either reference
     * can be replaced through the setters.
     */
    public static class OldToNew {
        ScheduleEvent OldVersion;
        ScheduleEvent NewVersion;

        public OldToNew(ScheduleEvent oldVersion, ScheduleEvent newVersion) {
            OldVersion = oldVersion;
            NewVersion = newVersion;
        }

        public ScheduleEvent getOldVersion() {
            return OldVersion;
        }

        public void setOldVersion(ScheduleEvent oldVersion) {
            OldVersion = oldVersion;
        }

        public ScheduleEvent getNewVersion() {
            return NewVersion;
        }

        public void setNewVersion(ScheduleEvent newVersion) {
            NewVersion = newVersion;
        }
    }

    /**
     * Checks whether this template is assigned to the given logical device.
     */
    public boolean assignedToLogicalDevice(String logicalDeviceId) {
        // A null or empty id list yields false. A null argument also returns false because equals
        // is called on the stored id, but a null element in the list throws.
        if(getLogicalDeviceIds() != null && getLogicalDeviceIds().size() != 0) {
            for(int i = 0; i < getLogicalDeviceIds().size(); i++) {
                if(getLogicalDeviceIds().get(i).equals(logicalDeviceId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: given a rollup with profile P for "Weekday" and an exception with profile P for
     * "Monday", calling with P returns a blank event, then the Weekday event, then the Monday
     * event. The returned events are the stored objects themselves, so the flag changes mutate the
     * template. An event with a null profile throws.
     */
    public ArrayList<ScheduleEvent> generateEventList(String type) {
        ArrayList<ScheduleEvent> events = new ArrayList<ScheduleEvent>();

        if (Rollups.size() != 0 || Exceptions.size() != 0) {
            for (ScheduleEvent rollup : Rollups) {
                if (rollup.getProfile().equals(type)) {
                    rollup.setSet(true);
                    rollup.setBrandNew(false);
                    events.add(rollup);
                }
            }
            for (ScheduleEvent exception : Exceptions) {
                if (exception.getProfile().equals(type)) {
                    exception.setSet(true);
                    exception.setBrandNew(false);
                    events.add(exception);
                }
            }

            if (events.size() > 0) {
                // The blank event, whose fields are all null, is added at index 0 only when
                // something matched. Callers therefore get either an empty list or a blank first
                // entry.
                events.add(0, new ScheduleEvent());
            }
        }

        return events;
    }

    /**
     * Both lists are replaced before filling, so any earlier contents are dropped. Only events
     * with isSet() true are kept, added by reference in this order: vacation events, then night
     * events, then home events.
     */
    public void setTemplateDays(ArrayList<ScheduleEvent> vacationDays, ArrayList<ScheduleEvent> nightDays, ArrayList<ScheduleEvent> homeDays) {
        Rollups = new ArrayList<ScheduleEvent>();
        Exceptions = new ArrayList<ScheduleEvent>();
        for(ScheduleEvent vacation : vacationDays) {
            if (vacation.isSet()) {
                // Day matching uses exact, case-sensitive equals, and a null day throws
                // NullPointerException.
                if (vacation.getDay().equals("Weekend") || vacation.getDay().equals("Weekday") || vacation.getDay().equals("All")) {
                    Rollups.add(vacation);
                } else {
                    Exceptions.add(vacation);
                }
            }
        }
        for(ScheduleEvent night : nightDays) {
            if (night.isSet()) {
                if (night.getDay().equals("Weekend") || night.getDay().equals("Weekday") || night.getDay().equals("All")) {
                    Rollups.add(night);
                } else {
                    Exceptions.add(night);
                }
            }
        }
        for(ScheduleEvent home : homeDays) {
            // Every home event has its profile overwritten to "Home", including events that are
            // not set and so are never stored.
            home.setProfile("Home");
            if (home.isSet()) {
                // home rollups are not sent, only single-day home events
                if (!(home.getDay().equals("Weekend") || home.getDay().equals("Weekday") || home.getDay().equals("All"))) {
                    Exceptions.add(home);
                }
            }
        }
    }

    public boolean isDefault() {
        return Default;
    }

    public void setDefault(boolean aDefault) {
        Default = aDefault;
    }

    public String getSiteId() {
        return SiteId;
    }

    public void setSiteId(String siteId) {
        SiteId = siteId;
    }

    public String getScheduleId() {
        return ScheduleId;
    }

    public void setScheduleId(String ScheduleId) {
        this.ScheduleId = ScheduleId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    /**
     * Returns the stored list itself. setLogicalDeviceIds may store null, and
     * assignedToLogicalDevice treats a null list as having no assignments.
     */
    public ArrayList<String> getLogicalDeviceIds() {
        return LogicalDeviceIds;
    }

    public void setLogicalDeviceIds(ArrayList<String> LogicalDevices) {
        this.LogicalDeviceIds = LogicalDevices;
    }

}
