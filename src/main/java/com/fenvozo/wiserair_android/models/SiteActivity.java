/*
 * Read-only record of one activity entry: with no setters or constructor arguments, its fields are
 * set only by code writing fields directly, and each getter returns null until then.
 */
package com.fenvozo.wiserair_android.models;

/**
 * One entry of a site's activity feed.
 */
public class SiteActivity {

    private String Title;
    private String Message;
    private String SubType;
    private String Date;
    private String Timestamp;

    public String getTitle() {
        return Title;
    }

    public String getMessage() {
        return Message;
    }

    public String getSubType() {
        return SubType;
    }

    public String getDate() {
        return Date;
    }

    public String getTimestamp() {
        return Timestamp;
    }
}
