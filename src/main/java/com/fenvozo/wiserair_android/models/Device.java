/*
 * Describes one physical device: its id, owning site, type, name, model, provider, connection
 * flag, firmware, last-update text and the ids of its logical devices. Two sets of accessors read
 * the same fields: getType and getDeviceType share DeviceType, getName and getDeviceName share
 * DeviceName, and getProvider and getRSPProvider share RSPProvider. The attached Schedule is
 * transient, so Gson leaves it out.
 */
package com.fenvozo.wiserair_android.models;

import java.util.ArrayList;
import java.util.Date;

public class Device {
    private String id;
    private String SiteId;
    private String DeviceType;
    private String DeviceName;
    private String ModelNumber;
    private String RSPProvider;
    private boolean ConnectionStatus;
    private String FirmwareVersion;
    private String LastUpdated;
    /**
     * Null after the constructor. It must be set through setLogicalDeviceIds or by deserialization
     * before addLogicalDeviceId is called.
     */
    private ArrayList<String> LogicalDevices;
    private transient Schedule schedule;

    /**
     * LastUpdated starts as the current time in Date.toString form, not in any server format.
     */
    public Device(String id) {
        this.id = id;
        SiteId = null;
        DeviceType = null;
        DeviceName = null;
        ModelNumber = null;
        RSPProvider = null;
        LastUpdated = new Date().toString();
        ConnectionStatus = false;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceType() {
        return DeviceType;
    }

    public void setDeviceType(String deviceType) {
        DeviceType = deviceType;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public String getModelNumber() {
        return ModelNumber;
    }

    public void setModelNumber(String modelNumber) {
        ModelNumber = modelNumber;
    }

    public String getRSPProvider() {
        return RSPProvider;
    }

    public void setRSPProvider(String RSPProvider) {
        this.RSPProvider = RSPProvider;
    }

    public String getFirmwareVersion() {
        return FirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        FirmwareVersion = firmwareVersion;
    }

    public ArrayList<String> getLogicalDeviceIds() {
        return LogicalDevices;
    }

    public void setLogicalDeviceIds(ArrayList<String> logicalDevices) {
        LogicalDevices = logicalDevices;
    }

    public String getSiteId() {
        return SiteId;
    }

    public void setSiteId(String siteId) {
        SiteId = siteId;
    }

    public String getType(){
        return this.DeviceType;
    }

    public void setType(String type){
        this.DeviceType = type;
    }

    public String getName(){
        return this.DeviceName;
    }

    public void setName(String name){
        this.DeviceName = name;
    }

    public String getProvider(){
        return this.RSPProvider;
    }

    public void setProvider(String provider){
        this.RSPProvider = provider;
    }

    public boolean isConnectionStatus() {
        return ConnectionStatus;
    }

    public void setConnectionStatus(boolean connectionStatus) {
        ConnectionStatus = connectionStatus;
    }

    public String getLastUpdated() {
        return LastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        LastUpdated = lastUpdated;
    }

    /**
     * Resets the same fields the constructor sets, stamping LastUpdated with the time of clearing.
     * FirmwareVersion, LogicalDevices and schedule are left as they were.
     */
    public void clear() {
        id = null;
        SiteId = null;
        DeviceType = null;
        DeviceName = null;
        ModelNumber = null;
        RSPProvider = null;
        LastUpdated = new Date().toString();
        ConnectionStatus = false;
    }

    /**
     * Appends to the live list returned by getLogicalDeviceIds. It throws NullPointerException if
     * that list was never set.
     */
    public void addLogicalDeviceId(String id) {
        getLogicalDeviceIds().add(id);
    }
}
