/*
 * Holds one user's identity fields and a map from device id to an access string, and implements
 * Serializable so it can be passed through Java serialization. Both constructors start with an
 * empty device map, so the device-access methods work right away.
 */
package com.fenvozo.wiserair_android.models;

import java.io.Serializable;
import java.util.HashMap;

public class AccessToken implements Serializable {
    /**
     * Each identity field stays null until a setter or the six-argument constructor fills it.
     */
    private String AccountId;
    private String SiteRole;
    private String FirstName;
    private String LastName;
    private String CurrentEmail;
    private String MobilePhone;
    /**
     * Keyed by device id, with one access string per device.
     */
    private HashMap<String, String> DeviceRoles;

    public AccessToken() {
        AccountId = null;
        SiteRole = null;
        FirstName = null;
        LastName = null;
        CurrentEmail = null;
        MobilePhone = null;
        DeviceRoles = new HashMap<>();
    }

    public AccessToken(String accountId, String siteRole, String firstName, String lastName, String email, String phoneNum) {
        AccountId = accountId;
        SiteRole = siteRole;
        FirstName = firstName;
        LastName = lastName;
        CurrentEmail = email;
        MobilePhone = phoneNum;
        DeviceRoles = new HashMap<>();
    }

    /**
     * Works the same as setDeviceAccess: HashMap.put replaces any earlier entry for the same
     * devId.
     */
    public void addDeviceAccess(String devId, String access) {
        DeviceRoles.put(devId, access);
    }

    public void setDeviceAccess(String devId, String access) { DeviceRoles.put(devId, access); }

    /**
     * Returns null when devId has no entry.
     */
    public String getDeviceAccess(String devId) { return DeviceRoles.get(devId); }

    public String getAccountId() {
        return AccountId;
    }

    public void setAccountId(String accountId) { AccountId = accountId; }

    public String getSiteRole() { return SiteRole; }

    public void setSiteRole(String siteRole) {
        SiteRole = siteRole;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) { FirstName = firstName;  }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) { LastName = lastName;  }

    public String getCurrentEmail() {
        return CurrentEmail;
    }

    public void setCurrentEmail(String currentEmail) { CurrentEmail = currentEmail; }

    public String getMobilePhone() {
        return MobilePhone;
    }

    public void setMobilePhone(String mobilePhone) { MobilePhone = mobilePhone; }

    /**
     * Returns the live map, so changes the caller makes show up in this token.
     */
    public HashMap<String, String> getDeviceRoles() {
        return DeviceRoles;
    }

    /**
     * A null here would make the next addDeviceAccess or getDeviceAccess throw
     * NullPointerException.
     */
    public void setDeviceRoles(HashMap<String, String> deviceRoles) {
        DeviceRoles = deviceRoles;
    }

}
