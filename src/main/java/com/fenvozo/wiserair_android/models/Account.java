/*
 * Holds the signed-in account's profile as one shared object, reached through getInstance and
 * swapped with setInstance, along with its loaded Site objects and a separate list of site id
 * strings. Gson maps fields by their JSON key names and skips the transient ones: the Site
 * objects, the notification types and the current site index. The site and device edit methods
 * find a Site by walking Sites and comparing ids, then change that Site's own lists. Notification
 * types are stored in the shared preferences file under the account id, and clear wipes the
 * profile and drops the shared instance.
 */
package com.fenvozo.wiserair_android.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvozo.wiserair_android.global.TrackApplication;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class Account {

    /**
     * Null until the first getInstance call or setInstance, and null again after clear.
     */
    private static transient Account instance = null;
    /**
     * Index into Sites. It is not range-checked when set, so getCurrentSite guards the read.
     */
    private transient int currentSite = 0;
    private String id;
    private String CurrentEmail = null;
    private String FirstName = null;
    private String LastName = null;
    private String AccountType = null;
    private String ProfilePictureUrl = null;
    /**
     * The JSON key AccountActivationStatus is read into and written from this field.
     */
    @SerializedName("AccountActivationStatus")
    private boolean AccountVerificationStatus;
    private String LoginType = null;
    private String PreferredLanguage = null;
    private String MobilePhone = null;
    private String LastLogin;
    private String TemperatureUnit = null;
    private String AccountCreateDate;
    private boolean MilitaryTimeNotation;
    private HashMap<String, String> GuiState;
    private transient HashSet<String> notificationTypes;
    private boolean TxtNotif;
    private boolean EmailNotif;
    /**
     * Site objects, kept out of Gson output by transient. The lowercase sites list below holds
     * plain id strings and is serialized.
     */
    private transient ArrayList<Site> Sites;
    private ArrayList<String> sites;


    public Account ()
    {
        currentSite = 0;
        LastName = null;
        FirstName = null;
        CurrentEmail = null;
        PreferredLanguage = null;
        MobilePhone = null;
        TemperatureUnit = null;
        notificationTypes = new HashSet<>();
        GuiState = new HashMap<String, String>();
        Sites = new ArrayList<>();
        sites = new ArrayList<>();
    }

    /**
     * Lazily creates an empty Account. After clear sets instance to null, the next call returns a
     * fresh, empty object.
     */
    public static Account getInstance() {
        if(instance == null) {
            instance = new Account();
        }

        return instance;
    }

    public static void setInstance(Account acct) {
        instance = acct;
    }

    /**
     * Writes false under the key made of the shared instance's id plus "-peak-guide". If the id is
     * null, the key begins with the text null.
     */
    private void showGuide() {
        SharedPreferences settings = TrackApplication.getAppContext().getSharedPreferences("WiserAndroidPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        try {
            editor.putBoolean(getInstance().getId() + "-peak-guide", false);
        } catch (Exception e) {
            e.printStackTrace();

        }
        editor.apply();
    }



    /**
     * Calls clear on each Site before dropping both lists, then nulls the shared instance. Fields
     * it does not touch, such as GuiState and notificationTypes, are left on this object.
     */
    public void clear() {
        showGuide();     // Need to put this at top because it access Account.getInstance().getId()
        id = null;
        CurrentEmail = null;
        FirstName = null;
        LastName = null;
        AccountType = null;
        LoginType = null;
        currentSite = 0;
        ProfilePictureUrl = null;
        PreferredLanguage = null;
        MobilePhone = null;


        for (Site s : Sites) {
            s.clear();
        }
        Sites = new ArrayList<>();
        sites = new ArrayList<>();
        instance = null;
    }

    /**
     * Loads the string set stored under the account id, or an empty set if none is stored. If the
     * read or the HashSet cast throws, the method falls back to a new empty set.
     */
    public void getNotificationPreferences(Context context) {
        SharedPreferences settings = context.getSharedPreferences("WiserAndroidPrefs", Context.MODE_PRIVATE);
        try {
            notificationTypes = (HashSet<String>) settings.getStringSet(id, new HashSet<String>());
        } catch (Exception e) {
            notificationTypes = new HashSet<String>();
            e.printStackTrace();
        }
    }

    public HashSet<String> getNotificationTypes() {
        return notificationTypes;
    }

    public void setNotificationTypes(HashSet<String> notificationTypes) {
        this.notificationTypes = notificationTypes;
    }

    /**
     * Stores notificationTypes under the account id. apply writes it asynchronously.
     */
    public void setNotificationPreferences(Context context) {
        SharedPreferences settings = context.getSharedPreferences("WiserAndroidPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        try {
            editor.putStringSet(id, notificationTypes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.apply();
    }
    public boolean getAccountVerificationStatus() {return AccountVerificationStatus;}

    public void setAccountVerificationStatus(boolean accountVerficationStatus) {
        AccountVerificationStatus = accountVerficationStatus;
    }
    public void setsites(ArrayList<String> ids)
    {
        sites=ids;
    }

    public ArrayList<String> getsites()
    {
        return sites;
    }

    /**
     * Returns the live list. Callers such as deleteDevice change it in place.
     */
    public ArrayList<Site> getSites() {
        return Sites;
    }

    /**
     * Copies the elements into a new list, so later changes to the caller's list do not reach
     * Sites. The Site objects themselves are shared.
     */
    public void setSites(ArrayList<Site> sites) {
        Sites = new ArrayList<>();
        for(int i=0; i<sites.size();i++){
            Sites.add(sites.get(i));
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void addSite(Site site) {
        this.Sites.add(site);
    }

    public void addSiteId(String site) {
        this.sites.add(site);
    }

    /**
     * Does not stop at the first hit, so every Site with that id is replaced.
     */
    public void setSiteById(String siteId, Site replacement) {
        for (int i = 0; i < this.Sites.size(); i++) {
            if (this.Sites.get(i).getId().equals(siteId)) {
                this.Sites.set(i, replacement);
            }
        }
    }

    /**
     * Returns the first Site whose id matches, or null. Each Site in the list must have a non-null
     * id, or equals throws.
     */
    public Site getSiteById(String id) {
        for(int i = 0; i< this.Sites.size(); i++){
            if (this.Sites.get(i).getId().equals(id)) {
                return this.Sites.get(i);
            }
        }
        return null;
    }

    /**
     * Gives -1 when no Site matches.
     */
    public int getSiteIndexById(String id) {
        for(int i = 0; i< this.Sites.size(); i++){
            if (this.Sites.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null when the index is past the end. For example, with 2 sites and currentSite 2, it
     * returns null.
     */
    public Site getCurrentSite() {
        if (Sites == null || Sites.size() <= currentSite) {
            return null;
        } else {
            return Sites.get(currentSite);
        }
    }

    public int getCurrentSiteIndex() {
        return currentSite;
    }

    public void setCurrentSite(int index) {
        currentSite = index;
    }

    /**
     * The site must exist, since getSiteById's null result is dereferenced. Every device in it
     * that has the replacement's id is replaced.
     */
    public void setDeviceById(String siteId, Device replacement) {
        for(int i = 0; i< this.getSiteById(siteId).getDevices().size(); i++){
            if (this.getSiteById(siteId).getDevices().get(i).getId().equals(replacement.getId())) {
                this.getSiteById(siteId).getDevices().set(i, replacement);
            }
        }
    }

    public HashMap<String, String> getGuiState() {
        return GuiState;
    }

    public void setGuiState(HashMap<String, String> guiState) {
        GuiState = guiState;
    }

    public boolean isMilitaryTimeNotation() {
        return MilitaryTimeNotation;
    }

    public void setMilitaryTimeNotation(boolean militaryTimeNotation) {
        MilitaryTimeNotation = militaryTimeNotation;
    }

    public String getAccountCreateDate() {
        return AccountCreateDate;
    }

    public void setAccountCreateDate(String accountCreateDate) {
        AccountCreateDate = accountCreateDate;
    }

    public String getProfilePictureUrl() {
        return ProfilePictureUrl;
    }

    public void setProfilePictureUrl(String profilePictureUrl) {
        ProfilePictureUrl = profilePictureUrl;
    }

    public String getLastLogin() {
        return LastLogin;
    }

    public void setLastLogin(String lastLogin) {
        LastLogin = lastLogin;
    }

    public boolean isTxtNotif() {
        return TxtNotif;
    }

    public void setTxtNotif(boolean txtNotif) {
        TxtNotif = txtNotif;
    }

    public boolean isEmailNotif() {
        return EmailNotif;
    }

    public void setEmailNotif(boolean emailNotif) {
        EmailNotif = emailNotif;
    }

    public String getTemperatureUnit()
    {
        return TemperatureUnit;
    }
    public void setTemperatureUnit(String TempUnit)
    {
        TemperatureUnit=TempUnit;
    }
    public int getNumSites() {
        return Sites.size();
    }

    public String getCurrentEmail() {
        return CurrentEmail;
    }

    public void setCurrentEmail(String currentEmail) {
        CurrentEmail = currentEmail;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    /**
     * A missing part shows up as the text null, so a null LastName gives "Ann null".
     */
    public String getName() { return FirstName + " " + LastName; }

    public String getAccountType() {
        return AccountType;
    }

    public void setAccountType(String accountType) {
        AccountType = accountType;
    }

    public String getLoginType() {
        return LoginType;
    }

    public void setLoginType(String loginType) {
        LoginType = loginType;
    }

    public String getPreferredLanguage()
    {
        return PreferredLanguage;
    }

    public void setPreferredLanguage(String preferredLanguage)
    {
        PreferredLanguage=preferredLanguage;
    }

    public String getMobilePhone()
    {
        return MobilePhone;
    }

    public void setMobilePhone(String mob)
    {
        MobilePhone=mob;
    }

    /**
     * Removes the stored Site that has the same id, not necessarily the given object. It then
     * pulls currentSite back by one step if it now points past the end. Example: 3 sites with
     * currentSite 2, delete one, size becomes 2, currentSite becomes 1.
     */
    public void deleteSite(Site site) {
        Sites.remove(getSiteById(site.getId()));
        if (currentSite >= Sites.size() && currentSite != 0) {
            currentSite--;
        }
    }

    /**
     * For each logical device id on the device, removes both the logical device object and its id
     * from the device's site, then removes the device object and its id. The site named by
     * device.getSiteId() must be loaded.
     */
    public void deleteDevice(Device device) {
        for(int i = 0; i< device.getLogicalDeviceIds().size(); i++){
            getSiteById(device.getSiteId()).getLogicalDevices().remove(
                    getSiteById(device.getSiteId()).getLogicalDeviceById(device.getLogicalDeviceIds().get(i)));
            getSiteById(device.getSiteId()).getLogicalDeviceIds().remove(device.getLogicalDeviceIds().get(i));
        }
        getSiteById(device.getSiteId()).getDevices().remove(getInstance().getSiteById(device.getSiteId()).getDeviceById(device.getId()));
        getSiteById(device.getSiteId()).getDeviceIds().remove(device.getId());
    }

    /**
     * The i-- makes the loop check the same index again after removal shifts later elements left.
     * With ids [a, b, b], removing b drops both entries.
     */
    public void removeSiteById(String id) {
        for(int i = 0; i< this.Sites.size(); i++){
            if (this.Sites.get(i).getId().equals(id)) {
                this.Sites.remove(i);
                i--;
            }
        }
    }
}
