package com.fenvozo.wiserair_android.comms;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvozo.wiserair_android.global.Constants;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.models.AccessToken;
import com.fenvozo.wiserair_android.models.Account;
import com.fenvozo.wiserair_android.models.LogicalDevice;
import com.fenvozo.wiserair_android.models.ScheduleEvent;
import com.fenvozo.wiserair_android.models.ScheduleTemplate;
import com.fenvozo.wiserair_android.models.Site;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The app's calls to its cloud service. Every network method blocks (call it from
 * doInBackground) and returns a Response whose getResponse() is the body, also on an error
 * status, or null when the service could not be reached in time. Requests carry the session
 * token as "Authorization: Bearer <token>", as WiserRequest does for Volley.
 * <p>
 * The base URL follows Constants.ENVIRONMENT; the Java system property wiser.url, read on every
 * request, points it elsewhere (the cloud replacement on this machine).
 */
public class Comms {

    private static final int TIMEOUT = 30000;

    private static Comms objInstance = null;

    private final Gson gson = new Gson();

    private String sessionToken = null;
    private String customerId = null;
    private String silentLoginToken = null;
    private String expiration = null;

    /**
     * What a call returns. getResponse() is the body (on an error status too); for register,
     * resendEmail and verifyEmail it is the HTTP status as text, e.g. "201". An empty body on a
     * success reads "OK". Null means the request failed or timed out.
     */
    public static class Response {
        private final String response;

        Response(String response) {
            this.response = response;
        }

        public String getResponse() {
            return response;
        }
    }

    private Comms() {
    }

    public static synchronized Comms getObjInstance() {
        if (objInstance == null) {
            objInstance = new Comms();
        }
        return objInstance;
    }

    // ---- Session ----

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setSilentLoginToken(String silentLoginToken) {
        this.silentLoginToken = silentLoginToken;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    /**
     * Writes the session to the WiserAndroidPrefs file under the PREFS_ keys of Constants.
     */
    public void saveCredentials() {
        SharedPreferences.Editor editor = TrackApplication.getAppContext()
                .getSharedPreferences(Constants.PREFS_PATH, Context.MODE_PRIVATE).edit();
        editor.putString(Constants.PREFS_SESSIONTOKEN, sessionToken);
        editor.putString(Constants.PREFS_CUSTOMERID, customerId);
        editor.putString(Constants.PREFS_SILENTLOGINTOKEN, silentLoginToken);
        editor.putString(Constants.PREFS_EXPIRATION, expiration);
        editor.commit();
    }

    /**
     * Reads back the session saveCredentials wrote, at the app's start. Returns true when a
     * session token was saved.
     */
    public boolean loadCredentials(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_PATH, Context.MODE_PRIVATE);
        sessionToken = prefs.getString(Constants.PREFS_SESSIONTOKEN, null);
        customerId = prefs.getString(Constants.PREFS_CUSTOMERID, null);
        silentLoginToken = prefs.getString(Constants.PREFS_SILENTLOGINTOKEN, null);
        expiration = prefs.getString(Constants.PREFS_EXPIRATION, null);
        return sessionToken != null;
    }

    /**
     * Forgets the session, in memory and in the saved preferences.
     */
    public void clearComms() {
        sessionToken = null;
        customerId = null;
        silentLoginToken = null;
        expiration = null;
        Context context = TrackApplication.getAppContext();
        if (context != null) {
            context.getSharedPreferences(Constants.PREFS_PATH, Context.MODE_PRIVATE).edit()
                    .remove(Constants.PREFS_SESSIONTOKEN)
                    .remove(Constants.PREFS_CUSTOMERID)
                    .remove(Constants.PREFS_SILENTLOGINTOKEN)
                    .remove(Constants.PREFS_EXPIRATION)
                    .commit();
        }
    }

    /**
     * The service's base URL, without a trailing slash.
     */
    public String getDataURL() {
        String url = System.getProperty("wiser.url");
        if (url == null || url.length() == 0) {
            switch (Constants.ENVIRONMENT) {
                case Constants.BUILD_TYPE_UAT:
                    url = "https://uat.api.vendor.example";
                    break;
                case Constants.BUILD_TYPE_TEST:
                    url = "https://test.api.vendor.example";
                    break;
                case Constants.BUILD_TYPE_DEV:
                    url = "https://dev.api.vendor.example";
                    break;
                case Constants.BUILD_TYPE_LOCAL:
                    url = "https://local.api.vendor.example";
                    break;
                case Constants.BUILD_TYPE_LAB01:
                    url = "https://lab01.api.vendor.example";
                    break;
                default:
                    url = "https://api.vendor.example";
                    break;
            }
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    // ---- Account ----

    public Response login(String email, String password) {
        return form("grant_type=" + Constants.PASSWORD_LOGIN_TYPE + "&username=" + enc(email) + "&password=" + enc(password));
    }

    public Response facebookLogin(String fbToken) {
        return form("grant_type=" + Constants.FACEBOOK_LOGIN_TYPE + "&" + Constants.TOKEN + "=" + enc(fbToken));
    }

    public Response logout() {
        return send(Constants.POST, Constants.LOGOUT_PATH, null);
    }

    public Response loadAccount() {
        return send(Constants.GET, Constants.ACCOUNT_PATH, null);
    }

    /**
     * The account with its Sites; each site carries its Devices, LogicalDevices and Theme.
     */
    public Response loadAccountRollup() {
        return send(Constants.GET, Constants.ACCOUNT_PATH + "/Rollup", null);
    }

    public Response putAccount() {
        return send(Constants.PUT, Constants.ACCOUNT_PATH, gson.toJson(Account.getInstance()));
    }

    public Response deleteAccount() {
        return send(Constants.DELETE, Constants.ACCOUNT_PATH, null);
    }

    public Response changePassword(String oldPassword, String newPassword) {
        JsonObject body = new JsonObject();
        body.addProperty("OldPassword", oldPassword);
        body.addProperty("NewPassword", newPassword);
        body.addProperty("ConfirmPassword", newPassword);
        return send(Constants.POST, Constants.PASSWORD_CHANGE_PATH, body.toString());
    }

    public Response changeEmail(String newEmail) {
        JsonObject body = new JsonObject();
        body.addProperty("NewEmail", newEmail);
        return send(Constants.POST, Constants.EMAIL_CHANGE_PATH, body.toString());
    }

    public Response register(String firstName, String lastName, String email, String confirmEmail,
                             String password, String confirmPassword, String mobilePhone,
                             boolean militaryTime, String inviteId) {
        JsonObject body = new JsonObject();
        body.addProperty("FirstName", firstName);
        body.addProperty("LastName", lastName);
        body.addProperty("Email", email);
        body.addProperty("ConfirmEmail", confirmEmail);
        body.addProperty("Password", password);
        body.addProperty("ConfirmPassword", confirmPassword);
        body.addProperty("MobilePhone", mobilePhone);
        body.addProperty("MilitaryTimeNotation", militaryTime);
        body.addProperty("InviteId", inviteId);
        return status(request(Constants.POST, Constants.REGISTER_PATH, Constants.JSON, body.toString()));
    }

    public Response resendEmail() {
        return status(request(Constants.POST, Constants.RESEND_PATH, Constants.JSON, null));
    }

    public Response verifyEmail(String code) {
        JsonObject body = new JsonObject();
        body.addProperty("Code", code);
        return status(request(Constants.POST, Constants.VERIFY_PATH, Constants.JSON, body.toString()));
    }

    /**
     * Asks the service to mail a reset link for the account with this email.
     */
    public Response forgotPassword(String email) {
        JsonObject body = new JsonObject();
        body.addProperty("Email", email);
        return send(Constants.POST, Constants.FORGOT_PASSWORD_PATH, body.toString());
    }

    public Response resetPassword(String username, String dtcreate, String pwtoken, String newPassword) {
        JsonObject body = new JsonObject();
        body.addProperty("Username", username);
        body.addProperty("DateCreated", dtcreate);
        body.addProperty("PasswordToken", pwtoken);
        body.addProperty("NewPassword", newPassword);
        return send(Constants.POST, Constants.RESET_PASSWORD_PATH, body.toString());
    }

    // ---- Invitations ----

    public Response addInvite(Site.Invite invite, String firstName, String lastName) {
        JsonObject body = gson.toJsonTree(invite).getAsJsonObject();
        body.addProperty("FirstName", firstName);
        body.addProperty("LastName", lastName);
        return send(Constants.POST, Constants.INVITE_PATH, body.toString());
    }

    public Response acceptInvite(String inviteId) {
        return send(Constants.PUT, Constants.INVITE_PATH + "?" + Constants.INVITE_ID_PARAM + "=" + enc(inviteId)
                + "&" + Constants.INVITE_ACCEPT_PARAM + "=true", null);
    }

    /**
     * The site's pending invitations, a JSON array of Site.Invite.
     */
    public Response loadInvites(String siteId) {
        return send(Constants.GET, Constants.INVITE_PATH + "?siteId=" + enc(siteId), null);
    }

    // ---- Sites ----

    public Response loadAllSites() {
        return send(Constants.GET, Constants.SITE_PATH, null);
    }

    public Response aboutHome(Site site) {
        return send(Constants.POST, Constants.SITE_PATH, gson.toJson(site));
    }

    /**
     * Sends the site held in Account under this id.
     */
    public Response putSite(String siteId) {
        return send(Constants.PUT, Constants.SITE_PATH + "/" + enc(siteId), gson.toJson(Account.getInstance().getSiteById(siteId)));
    }

    public Response putSiteAddress(Site.Address address, String siteId) {
        return send(Constants.PUT, Constants.SITE_PATH + "/" + enc(siteId) + "/Address", gson.toJson(address));
    }

    public Response deleteSite(String siteId) {
        return send(Constants.DELETE, Constants.SITE_PATH + "/" + enc(siteId), null);
    }

    /**
     * Candidate addresses, a JSON array of Site.Address; an empty array when none is found.
     */
    public Response normalizeAddress(String addressLine1, String addressLine2, String city, String stateCode,
                                     String zip, String countryCode) {
        return send(Constants.GET, Constants.NORMALIZE_SITE_PATH + "?AddressLine1=" + enc(addressLine1)
                + "&AddressLine2=" + enc(addressLine2) + "&City=" + enc(city) + "&StateProvince=" + enc(stateCode)
                + "&PostalCode=" + enc(zip) + "&Country=" + enc(countryCode), null);
    }

    public Response detectDevice(String siteId, String wiserCode, String deviceName) {
        JsonObject body = new JsonObject();
        body.addProperty("SiteId", siteId);
        body.addProperty("WiserCode", wiserCode);
        body.addProperty("DeviceName", deviceName);
        return send(Constants.POST, Constants.ADD_DEVICE_PATH, body.toString());
    }

    public Response putUtilityProvider(String siteId, String utilityId, String ratePlanId, String accountNumber) {
        JsonObject body = new JsonObject();
        body.addProperty(Constants.UTILITY_ID, utilityId);
        body.addProperty("UtilityRatePlanId", ratePlanId);
        body.addProperty(Constants.ACCOUNT_NUMBER, accountNumber);
        return send(Constants.PUT, Constants.SITE_PATH + "/" + enc(siteId) + "/Utility", body.toString());
    }

    /**
     * Today and the coming days: a models/Weather JSON with its DailyForecast.
     */
    public Response loadWeather(String siteId) {
        return send(Constants.GET, Constants.SITE_PATH + "/" + enc(siteId) + "/Weather", null);
    }

    public Response loadHourlyWeather(String siteId) {
        return send(Constants.GET, Constants.SITE_PATH + "/" + enc(siteId) + "/HourlyWeather", null);
    }

    /**
     * The site's models/Theme JSON.
     */
    public Response loadTheme(String siteId) {
        return send(Constants.GET, Constants.THEME_PATH + "/" + enc(siteId), null);
    }

    // ---- Utilities ----

    public Response loadAllUtilityProviders() {
        return send(Constants.GET, Constants.UTILITY_PATH, null);
    }

    public Response loadAllRatePlansByUtility(String utilityId) {
        return send(Constants.GET, Constants.UTILITY_PATH + "/" + enc(utilityId) + "/RatePlans", null);
    }

    // ---- Access ----

    public Response loadAccess(String siteId) {
        return send(Constants.GET, Constants.ACCESS_PATH + "?siteId=" + enc(siteId), null);
    }

    /**
     * Sends every token of every list, each with its DeviceRoles.
     */
    public Response putAccess(String siteId, ArrayList<AccessToken>[] permissions) {
        ArrayList<AccessToken> tokens = new ArrayList<>();
        for (ArrayList<AccessToken> list : permissions) {
            tokens.addAll(list);
        }
        return send(Constants.PUT, Constants.ACCESS_PATH + "?siteId=" + enc(siteId), gson.toJson(tokens));
    }

    // ---- Devices ----

    public Response loadAllDevices(String siteId) {
        return send(Constants.GET, Constants.DEVICE_PATH + "?siteId=" + enc(siteId), null);
    }

    public Response patchDeviceName(String siteId, String deviceId, String deviceName) {
        JsonObject body = new JsonObject();
        body.addProperty("DeviceName", deviceName);
        return send(Constants.PATCH, Constants.DEVICE_PATH + "/" + enc(deviceId) + "?siteId=" + enc(siteId), body.toString());
    }

    public Response deleteDevice(String deviceId) {
        return send(Constants.DELETE, Constants.DEVICE_PATH + "/" + enc(deviceId), null);
    }

    // ---- Logical devices ----

    public Response loadAllLogicalDevices(String siteId) {
        return send(Constants.GET, Constants.LOGICAL_DEVICE_PATH + "?siteId=" + enc(siteId), null);
    }

    public Response loadDeviceHmi(String logicalDeviceId) {
        return send(Constants.GET, Constants.LOGICAL_DEVICE_PATH + "/" + enc(logicalDeviceId) + "/HMI", null);
    }

    public Response putLogicalDeviceHmi(LogicalDevice.HMI hmi, String logicalDeviceId) {
        return send(Constants.PUT, Constants.LOGICAL_DEVICE_PATH + "/" + enc(logicalDeviceId) + "/HMI", gson.toJson(hmi));
    }

    public Response putLogicalDeviceName(String logicalDeviceId, String name) {
        JsonObject body = new JsonObject();
        body.addProperty(Constants.NAME, name);
        return send(Constants.PUT, Constants.LOGICAL_DEVICE_PATH + "/" + enc(logicalDeviceId), body.toString());
    }

    public Response putDeviceDefaultSetpoints(LogicalDevice.Settings settings, String logicalDeviceId) {
        return send(Constants.PUT, Constants.LOGICAL_DEVICE_PATH + "/" + enc(logicalDeviceId) + "/Settings", gson.toJson(settings));
    }

    public Response putEcoIQConfig(String logicalDeviceId, LogicalDevice.Settings settings, String temperatureUnit,
                                   boolean initialSetup) {
        return send(Constants.PUT, Constants.LOGICAL_DEVICE_PATH + "/" + enc(logicalDeviceId) + "/EcoIQConfig?unit="
                + enc(temperatureUnit) + "&initialSetup=" + initialSetup, gson.toJson(settings));
    }

    public Response loadThermostatHistoricalData(String logicalDeviceId) {
        return send(Constants.GET, Constants.LOGICAL_DEVICE_PATH + "/" + enc(logicalDeviceId) + Constants.HISTORICAL_DATA_PATH, null);
    }

    /**
     * A meter's demand over the last day, as models/HistorianMeterData.
     */
    public Response loadChartData(String logicalDeviceId) {
        return send(Constants.GET, Constants.LOGICAL_DEVICE_PATH + "/" + enc(logicalDeviceId) + "/MeterData", null);
    }

    // ---- Schedules ----

    public Response getSiteSchedules(String siteId) {
        return send(Constants.GET, templatesPath(siteId), null);
    }

    /**
     * Saves the templates of the current site and returns them all.
     */
    public Response setSiteSchedules(ArrayList<ScheduleTemplate> templates) {
        return send(Constants.PUT, Constants.SITE_PATH + "/" + enc(Account.getInstance().getCurrentSite().getId())
                + Constants.SCHEDULE_TEMPLATE_ROLLUP, gson.toJson(templates));
    }

    public Response addSiteSchedule(ScheduleTemplate template, String siteId) {
        return send(Constants.POST, templatesPath(siteId), gson.toJson(template));
    }

    public Response addSiteSchedule(ScheduleEvent event, String siteId, String scheduleId) {
        return send(Constants.POST, periodPath(siteId, scheduleId), gson.toJson(event));
    }

    public Response putSiteSchedule(ScheduleTemplate.OldToNew oldToNew, String siteId, String scheduleId) {
        return send(Constants.PUT, periodPath(siteId, scheduleId), gson.toJson(oldToNew));
    }

    public Response deleteSiteSchedule(ScheduleTemplate template) {
        return send(Constants.DELETE, templatesPath(template.getSiteId()) + "/" + enc(template.getScheduleId()), null);
    }

    /**
     * Removes the period equal to this event; returns the template.
     */
    public Response deleteSiteSchedule(ScheduleEvent event, String siteId, String scheduleId) {
        return send(Constants.DELETE, periodPath(siteId, scheduleId) + "?Profile=" + enc(event.getProfile())
                + "&Day=" + enc(event.getDay()) + "&Start=" + enc(event.getStart()) + "&End=" + enc(event.getEnd()), null);
    }

    private String templatesPath(String siteId) {
        return Constants.SITE_PATH + "/" + enc(siteId) + Constants.SCHEDULE_TEMPLATE_PATH;
    }

    private String periodPath(String siteId, String scheduleId) {
        return templatesPath(siteId) + "/" + enc(scheduleId) + Constants.SCHEDULE_PERIOD_PATH;
    }

    // ---- Activity feed, badges and notifications ----

    /**
     * Up to count entries, newest first; offset 0 starts at the newest, otherwise at the entries
     * older than that Timestamp.
     */
    public Response loadActivityFeed(String siteId, int count, long offset) {
        return send(Constants.GET, Constants.NOTIFICATIONS_FEED_PATH + "?siteId=" + enc(siteId) + "&count=" + count
                + "&offset=" + offset, null);
    }

    public Response loadBadgeForSite(String siteId) {
        return send(Constants.GET, Constants.NOTIFICATIONS_BADGES_PATH + "?siteId=" + enc(siteId), null);
    }

    public Response clearBadgeForSite(String siteId) {
        return send(Constants.POST, Constants.NOTIFICATIONS_CLEAR_BADGES_PATH + "?siteId=" + enc(siteId), null);
    }

    public Response loadNotificationOptions() {
        return send(Constants.GET, Constants.NOTIFICATIONS_OPTIONS_PATH, null);
    }

    // ---- Demand response ----

    public Response getDemandResponseEvents(String siteId) {
        return send(Constants.GET, Constants.DEMAND_RESPONSE_PATH + "?siteId=" + enc(siteId), null);
    }

    public Response putDemandResponseEventOptStatus(String eventId, String siteId, String optStatus) {
        return send(Constants.PUT, Constants.DEMAND_RESPONSE_PATH + "/" + enc(eventId) + "?siteId=" + enc(siteId)
                + "&optStatus=" + enc(optStatus), null);
    }

    // ---- HTTP ----

    private static String enc(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, Constants.UTF_8);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private Response form(String body) {
        return new Response(request(Constants.POST, Constants.LOGIN_PATH, Constants.URLENCODED, body)[1]);
    }

    private Response send(String method, String path, String jsonBody) {
        return new Response(request(method, path, Constants.JSON, jsonBody)[1]);
    }

    private static Response status(String[] result) {
        return new Response(result[0]);
    }

    /**
     * Returns {status, body}; both null when the request fails. HttpURLConnection knows no
     * PATCH, so a PATCH goes as a POST with X-HTTP-Method-Override.
     */
    private String[] request(String method, String path, String contentType, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getDataURL() + path).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (Constants.PATCH.equals(method)) {
                conn.setRequestMethod(Constants.POST);
                conn.setRequestProperty("X-HTTP-Method-Override", Constants.PATCH);
            } else {
                conn.setRequestMethod(method);
            }
            conn.setRequestProperty("Authorization", Constants.BEARER_AUTH + " " + sessionToken);
            conn.setRequestProperty("Accept", Constants.JSON);
            if (body != null) {
                byte[] bytes = body.getBytes(Constants.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty(Constants.CONTENT_TYPE, contentType + "; charset=" + Constants.UTF_8);
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                in.close();
                text = buffer.toString(Constants.UTF_8);
            }
            if (text.length() == 0 && code < 300) {
                text = "OK";
            }
            return new String[]{String.valueOf(code), text};
        } catch (IOException e) {
            return new String[]{null, null};
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
