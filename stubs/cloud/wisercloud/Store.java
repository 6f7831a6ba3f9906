/*
 * Stands in for the app's cloud service: its in-memory state, loaded from stubs/cloud/seed.json,
 * and the JSON forms of accounts, sites, devices and logical devices as the app's models/ read
 * them (Gson field names are the keys).
 */
package wisercloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import wisercloud.CloudServer.Fail;

final class Store {

    static final long MINUTE = 60_000L;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;
    static final long SESSION_LENGTH = 14 * DAY;

    static final class Acct {
        String id, email, password, firstName, lastName, phone, accountType, language, unit, loginType, verifyCode;
        boolean verified, military, txtNotif, emailNotif;
        JsonObject guiState = new JsonObject();
        long created, lastLogin;
    }

    static final class Member {
        String role;
        final Map<String, String> deviceRoles = new LinkedHashMap<>();
    }

    static final class Activity {
        String subType, title, message;
        long time;
    }

    static final class SiteRec {
        String id, name, subscription, utilityId, ratePlanId, utilityAccount;
        JsonObject address;
        int squareFootage;
        long created;
        final Map<String, Member> members = new LinkedHashMap<>();
        final List<String> devices = new ArrayList<>();
        final List<Activity> activity = new ArrayList<>();
        final Map<String, Long> badgesCleared = new HashMap<>();
        final Map<String, String> optStatus = new HashMap<>();
        final Map<String, Long> optOutTime = new HashMap<>();
        final List<JsonObject> templates = new ArrayList<>();
    }

    static final class DeviceRec {
        String id, siteId, type, name, model, firmware, rsp, wiserCode;
        long updated;
        final List<String> logicalDevices = new ArrayList<>();
    }

    static final class LdRec {
        String id, siteId, deviceId, type, name;
        JsonObject hmi, settings, profile, meter, nextOverride;
        long boostEnd, holdUntil;
        final List<double[]> history = new ArrayList<>();
    }

    static final class Invite {
        String id, email, siteId, role, firstName, lastName, invitedBy;
    }

    final CloudServer server;
    final SecureRandom random = new SecureRandom();
    final List<CloudServer.Mail> outbox = new ArrayList<>();

    JsonObject seed;
    long epoch;
    int counter;
    final Map<String, Acct> accounts = new LinkedHashMap<>();
    final Map<String, Object[]> sessions = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();
    final Map<String, Object[]> resetTokens = new HashMap<>();
    final Map<String, SiteRec> sites = new LinkedHashMap<>();
    final Map<String, DeviceRec> devices = new LinkedHashMap<>();
    final Map<String, LdRec> logicalDevices = new LinkedHashMap<>();
    final Map<String, Invite> invites = new LinkedHashMap<>();
    final Map<String, JsonObject> field = new LinkedHashMap<>();

    Store(CloudServer server) {
        this.server = server;
        load();
    }

    // ---- Seed ----

    void load() {
        seed = readSeed();
        epoch = System.currentTimeMillis();
        counter = 7000;
        outbox.clear();
        accounts.clear();
        sessions.clear();
        refreshTokens.clear();
        resetTokens.clear();
        sites.clear();
        devices.clear();
        logicalDevices.clear();
        invites.clear();
        field.clear();

        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Acct a = new Acct();
            a.id = str(o, "id");
            a.email = str(o, "Email");
            a.password = str(o, "Password");
            a.firstName = str(o, "FirstName");
            a.lastName = str(o, "LastName");
            a.phone = str(o, "MobilePhone");
            a.accountType = str(o, "AccountType");
            a.language = str(o, "PreferredLanguage");
            a.unit = str(o, "TemperatureUnit");
            a.loginType = str(o, "LoginType");
            a.verified = o.get("Verified").getAsBoolean();
            a.created = epoch - o.get("CreatedDaysAgo").getAsLong() * DAY;
            accounts.put(a.id, a);
        }
        for (JsonElement e : seed.getAsJsonArray("field")) {
            field.put(str(e.getAsJsonObject(), "WiserCode"), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("sites")) {
            JsonObject o = e.getAsJsonObject();
            SiteRec s = new SiteRec();
            s.id = str(o, "id");
            s.name = str(o, "SiteName");
            s.subscription = str(o, "Subscription");
            s.utilityId = str(o, "UtilityId");
            s.ratePlanId = str(o, "UtilityRatePlanId");
            s.utilityAccount = str(o, "UtilityAccountNumber");
            s.squareFootage = o.get("SquareFootage").getAsInt();
            s.created = epoch - o.get("CreatedDaysAgo").getAsLong() * DAY;
            JsonObject address = new JsonObject();
            address.addProperty("AddressLine1", str(o, "AddressLine1"));
            address.addProperty("PostalCode", str(o, "PostalCode"));
            s.address = completeAddress(address);
            sites.put(s.id, s);
            Member owner = new Member();
            owner.role = "OWNER";
            s.members.put(str(o, "Owner"), owner);
            for (JsonElement code : o.getAsJsonArray("Devices")) {
                claim(s, code.getAsString(), null);
            }
            for (JsonElement t : o.getAsJsonArray("Schedules")) {
                JsonObject seedTemplate = t.getAsJsonObject();
                JsonObject template = Schedules.template(str(seedTemplate, "ScheduleId"), s.id, str(seedTemplate, "Name"),
                        seedTemplate.getAsJsonArray("Rollups"), seedTemplate.getAsJsonArray("Exceptions"),
                        seedTemplate.get("Default").getAsBoolean());
                for (JsonElement code : seedTemplate.getAsJsonArray("Devices")) {
                    for (DeviceRec d : devices.values()) {
                        if (code.getAsString().equals(d.wiserCode)) {
                            for (String ld : d.logicalDevices) template.getAsJsonArray("LogicalDeviceIds").add(ld);
                        }
                    }
                }
                s.templates.add(template);
            }
            for (JsonElement a : o.getAsJsonArray("Activity")) {
                JsonObject ao = a.getAsJsonObject();
                Activity act = new Activity();
                act.subType = str(ao, "SubType");
                act.title = str(ao, "Title");
                act.message = str(ao, "Message");
                act.time = epoch - (long) (ao.get("HoursAgo").getAsDouble() * HOUR);
                s.activity.add(act);
            }
            s.badgesCleared.put(str(o, "Owner"), epoch - 3 * HOUR);
        }
    }

    private JsonObject readSeed() {
        try (InputStream in = CloudServer.class.getResourceAsStream("/seed.json")) {
            if (in != null) {
                try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    return new JsonParser().parse(r).getAsJsonObject();
                }
            }
            return new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("seed.json could not be read: " + e, e);
        }
    }

    /**
     * Registers the field device with this Wiser code at the site, with its logical device, and
     * gives every member a role on it. Returns null when the code is unknown.
     */
    DeviceRec claim(SiteRec s, String wiserCode, String name) {
        JsonObject f = field.get(wiserCode);
        if (f == null) return null;
        DeviceRec d = new DeviceRec();
        d.id = newId("dev");
        d.siteId = s.id;
        d.type = str(f, "DeviceType");
        d.name = name == null || name.trim().isEmpty() ? str(f, "DeviceName") : name.trim();
        d.model = str(f, "ModelNumber");
        d.firmware = str(f, "FirmwareVersion");
        d.rsp = str(f, "RSPProvider");
        d.wiserCode = wiserCode;
        d.updated = now();
        LdRec ld = Devices.create(this, s, d, f);
        d.logicalDevices.add(ld.id);
        devices.put(d.id, d);
        logicalDevices.put(ld.id, ld);
        s.devices.add(d.id);
        for (Member m : s.members.values()) {
            m.deviceRoles.put(d.id, "LIMITED".equals(m.role) ? "RO" : "RW");
        }
        return d;
    }

    boolean claimed(String wiserCode) {
        for (DeviceRec d : devices.values()) {
            if (wiserCode.equals(d.wiserCode)) return true;
        }
        return false;
    }

    // ---- Sessions ----

    Acct bearer(String header) {
        if (header == null || !header.startsWith("Bearer ")) return null;
        Object[] session = sessions.get(header.substring(7).trim());
        if (session == null || (Long) session[1] < now()) return null;
        return accounts.get((String) session[0]);
    }

    String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    String newId(String prefix) {
        return prefix + "-" + (++counter);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    // ---- Lookups with the service's errors ----

    Acct accountByEmail(String email) {
        for (Acct a : accounts.values()) {
            if (email != null && email.trim().equalsIgnoreCase(a.email)) return a;
        }
        return null;
    }

    SiteRec site(String id) {
        SiteRec s = id == null ? null : sites.get(id);
        if (s == null) throw Fail.message(404, "Location not found.");
        return s;
    }

    Member member(SiteRec s, Acct a) {
        Member m = s.members.get(a.id);
        if (m == null) throw Fail.forbidden();
        return m;
    }

    /** The member, if its site role may change the site (owner, admin or full). */
    Member manager(SiteRec s, Acct a) {
        Member m = member(s, a);
        if ("LIMITED".equals(m.role)) throw Fail.forbidden();
        return m;
    }

    DeviceRec device(String id) {
        DeviceRec d = id == null ? null : devices.get(id);
        if (d == null) throw Fail.message(404, "Device not found.");
        return d;
    }

    LdRec logicalDevice(String id) {
        LdRec ld = id == null ? null : logicalDevices.get(id);
        if (ld == null) throw Fail.message(404, "Logical device not found.");
        return ld;
    }

    /** The logical device if the account may see it (any device role but NO). */
    LdRec readable(String id, Acct a) {
        LdRec ld = logicalDevice(id);
        String role = member(sites.get(ld.siteId), a).deviceRoles.get(ld.deviceId);
        if ("NO".equals(role)) throw Fail.forbidden();
        return ld;
    }

    /** The logical device if the account may change it (device role RW). */
    LdRec writable(String id, Acct a) {
        LdRec ld = logicalDevice(id);
        if (!"RW".equals(member(sites.get(ld.siteId), a).deviceRoles.get(ld.deviceId))) throw Fail.forbidden();
        return ld;
    }

    List<LdRec> siteLogicalDevices(SiteRec s) {
        List<LdRec> list = new ArrayList<>();
        for (String d : s.devices) {
            for (String ld : devices.get(d).logicalDevices) list.add(logicalDevices.get(ld));
        }
        return list;
    }

    JsonObject utility(String id) {
        for (JsonElement e : seed.getAsJsonArray("utilities")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    JsonObject ratePlan(JsonObject utility, String id) {
        if (utility == null) return null;
        for (JsonElement e : utility.getAsJsonArray("RatePlans")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    JsonObject place(String postalCode) {
        String key = postalKey(postalCode);
        for (JsonElement e : seed.getAsJsonArray("gazetteer")) {
            if (postalKey(str(e.getAsJsonObject(), "PostalCode")).equals(key)) return e.getAsJsonObject();
        }
        return null;
    }

    /** US codes compare on their first five digits, Canadian ones without spaces. */
    static String postalKey(String postalCode) {
        String k = postalCode == null ? "" : postalCode.replaceAll("\\s", "").toUpperCase(Locale.US);
        return k.matches("\\d{5}.*") ? k.substring(0, 5) : k;
    }

    /** Fills an address's place fields (time zone, position, YahooWoeId) from the gazetteer. */
    JsonObject completeAddress(JsonObject address) {
        JsonObject place = place(str(address, "PostalCode"));
        if (place != null) {
            for (String key : new String[]{"City", "StateProvince", "Country", "PostalCode"}) {
                if (str(address, key) == null) address.addProperty(key, str(place, key));
            }
            for (String key : new String[]{"TimeZoneName", "TimeZoneUTCOffset", "Latitude", "Longitude", "YahooWoeId"}) {
                address.add(key, place.get(key));
            }
        } else if (!address.has("TimeZoneUTCOffset")) {
            address.addProperty("TimeZoneUTCOffset", -6);
            address.addProperty("TimeZoneName", "CST");
        }
        address.addProperty("NormalAddressString", normalString(address));
        if (!address.has("IsUnnormalized")) address.addProperty("IsUnnormalized", place == null);
        return address;
    }

    static String normalString(JsonObject a) {
        StringBuilder sb = new StringBuilder();
        for (String key : new String[]{"AddressLine1", "AddressLine2", "City"}) {
            String v = str(a, key);
            if (v != null && !v.trim().isEmpty()) sb.append(sb.length() > 0 ? ", " : "").append(v.trim());
        }
        String state = str(a, "StateProvince");
        if (state != null) sb.append(sb.length() > 0 ? ", " : "").append(state);
        String zip = str(a, "PostalCode");
        if (zip != null) sb.append(" ").append(zip);
        return sb.toString().trim();
    }

    static double offsetHours(SiteRec s) {
        JsonElement e = s.address == null ? null : s.address.get("TimeZoneUTCOffset");
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    // ---- Activity and mail ----

    void activity(SiteRec s, String subType, String title, String message) {
        Activity a = new Activity();
        a.subType = subType;
        a.title = title;
        a.message = message;
        long t = now();
        for (Activity earlier : s.activity) {
            if (earlier.time >= t) t = earlier.time + 1;
        }
        a.time = t;
        s.activity.add(a);
    }

    /**
     * Mail is never delivered in this stub: it is only kept in the in-memory outbox and printed to
     * standard output, whereas the cloud service sends a real e-mail to the address.
     */
    void mail(String to, String subject, String body) {
        CloudServer.Mail m = new CloudServer.Mail(to, subject, body);
        outbox.add(m);
        System.out.println("[cloud replacement] mail sent\n" + m + "\n");
    }

    String code() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    // ---- JSON views ----

    JsonObject accountJson(Acct a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("CurrentEmail", a.email);
        o.addProperty("FirstName", a.firstName);
        o.addProperty("LastName", a.lastName);
        o.addProperty("AccountType", a.accountType);
        o.addProperty("AccountActivationStatus", a.verified);
        o.addProperty("LoginType", a.loginType);
        o.addProperty("PreferredLanguage", a.language);
        o.addProperty("MobilePhone", a.phone == null ? "" : a.phone);
        o.addProperty("LastLogin", iso(a.lastLogin == 0 ? a.created : a.lastLogin, 0));
        o.addProperty("TemperatureUnit", a.unit);
        o.addProperty("AccountCreateDate", iso(a.created, 0));
        o.addProperty("MilitaryTimeNotation", a.military);
        o.add("GuiState", a.guiState);
        o.addProperty("TxtNotif", a.txtNotif);
        o.addProperty("EmailNotif", a.emailNotif);
        JsonArray ids = new JsonArray();
        for (SiteRec s : sites.values()) {
            if (s.members.containsKey(a.id)) ids.add(s.id);
        }
        o.add("sites", ids);
        return o;
    }

    JsonObject accessJson(SiteRec s, String accountId) {
        Acct a = accounts.get(accountId);
        Member m = s.members.get(accountId);
        JsonObject o = new JsonObject();
        o.addProperty("AccountId", accountId);
        o.addProperty("SiteRole", m.role);
        o.addProperty("FirstName", a.firstName);
        o.addProperty("LastName", a.lastName);
        o.addProperty("CurrentEmail", a.email);
        o.addProperty("MobilePhone", a.phone == null ? "" : a.phone);
        JsonObject roles = new JsonObject();
        for (Map.Entry<String, String> e : m.deviceRoles.entrySet()) roles.addProperty(e.getKey(), e.getValue());
        o.add("DeviceRoles", roles);
        return o;
    }

    JsonObject inviteJson(Invite i) {
        JsonObject o = new JsonObject();
        o.addProperty("id", i.id);
        o.addProperty("Email", i.email);
        o.addProperty("SiteId", i.siteId);
        o.addProperty("SiteRole", i.role);
        return o;
    }

    JsonObject utilityJson(SiteRec s) {
        JsonObject o = new JsonObject();
        JsonObject u = utility(s.utilityId);
        if (u == null) return o;
        for (String key : new String[]{"id", "CompanyName", "Description", "ContactName", "ContactNumber"}) o.add(key, u.get(key));
        if (s.utilityAccount != null) o.addProperty("AccountNumber", s.utilityAccount);
        JsonObject plan = ratePlan(u, s.ratePlanId);
        if (plan != null) {
            o.addProperty("RatePlan", str(plan, "Name"));
            o.add("UtilityRatePlan", ratePlanJson(u, plan));
        }
        return o;
    }

    static JsonObject ratePlanJson(JsonObject utility, JsonObject plan) {
        JsonObject o = new JsonObject();
        o.add("id", plan.get("id"));
        o.add("UtilityId", utility.get("id"));
        o.add("Name", plan.get("Name"));
        o.add("Description", plan.get("Description"));
        return o;
    }

    JsonObject siteJson(SiteRec s, Acct viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("CreateDate", iso(s.created, offsetHours(s)));
        o.addProperty("SiteName", s.name);
        o.add("SiteAddress", s.address.deepCopy());
        JsonArray pending = new JsonArray();
        for (Invite i : invites.values()) {
            if (i.siteId.equals(s.id)) pending.add(inviteJson(i));
        }
        o.add("Invites", pending);
        o.addProperty("SquareFootage", s.squareFootage);
        if (s.members.containsKey(viewer.id)) o.add("Access", accessJson(s, viewer.id));
        o.add("Utility", utilityJson(s));
        o.addProperty("Subscription", s.subscription);
        JsonArray deviceIds = new JsonArray();
        for (String d : s.devices) deviceIds.add(d);
        o.add("devices", deviceIds);
        JsonArray ldIds = new JsonArray();
        for (LdRec ld : siteLogicalDevices(s)) ldIds.add(ld.id);
        o.add("logicalDevices", ldIds);
        return o;
    }

    JsonObject themeJson(SiteRec s) {
        JsonObject u = utility(s.utilityId);
        JsonObject t = u != null ? u.getAsJsonObject("Theme") : seed.getAsJsonObject("defaultTheme");
        JsonObject o = new JsonObject();
        String owner = null;
        for (Map.Entry<String, Member> e : s.members.entrySet()) {
            if ("OWNER".equals(e.getValue().role)) owner = e.getKey();
        }
        o.addProperty("AccountId", owner);
        o.addProperty("SiteId", s.id);
        o.add("BrandName", t.get("BrandName"));
        o.add("PrimaryColor", t.get("PrimaryColor"));
        o.add("SecondaryColor", t.get("SecondaryColor"));
        o.add("TertiaryColor", t.get("TertiaryColor"));
        o.addProperty("BrandLogoRef", server.url() + "/static/logos/" + (u != null ? s.utilityId : "default") + ".png");
        return o;
    }

    JsonObject deviceJson(DeviceRec d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("SiteId", d.siteId);
        o.addProperty("DeviceType", d.type);
        o.addProperty("DeviceName", d.name);
        o.addProperty("ModelNumber", d.model);
        o.addProperty("RSPProvider", d.rsp);
        // Every device is reported as connected here, whatever its state, whereas the cloud
        // service reports whether the device is actually online.
        o.addProperty("ConnectionStatus", true);
        o.addProperty("FirmwareVersion", d.firmware);
        o.addProperty("LastUpdated", iso(Math.max(d.updated, now() - 5 * MINUTE), offsetHours(sites.get(d.siteId))));
        JsonArray lds = new JsonArray();
        for (String ld : d.logicalDevices) lds.add(ld);
        o.add("LogicalDevices", lds);
        return o;
    }

    JsonObject logicalDeviceJson(LdRec ld, Acct viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", ld.id);
        o.addProperty("SiteId", ld.siteId);
        o.addProperty("DeviceId", ld.deviceId);
        o.addProperty("DeviceType", ld.type);
        o.addProperty("Name", ld.name);
        o.add("Hmi", Devices.hmiOut(this, ld, viewer));
        o.add("Settings", Devices.settingsOut(ld, viewer));
        o.add("Profile", ld.profile.deepCopy());
        return o;
    }

    // ---- Values ----

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** ISO time with the given zone offset, as the app's "yyyy-MM-dd'T'HH:mm:sszzzzz" parses it. */
    static String iso(long millis, double offsetHours) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.ofTotalSeconds((int) (offsetHours * 3600)))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx", Locale.US));
    }

    /** UTC time without a zone, as the demand-response date parser reads it. */
    static String utc(long millis) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US));
    }

    /** Fahrenheit is the stored unit; values go out in the account's unit. */
    static double toF(double value, String unit) {
        return "C".equals(unit) ? value * 9 / 5 + 32 : value;
    }

    static double fromF(double f, String unit) {
        return "C".equals(unit) ? Math.round((f - 32) * 5 / 9 * 2) / 2.0 : Math.round(f * 10) / 10.0;
    }

    static double deltaToF(double value, String unit) {
        return "C".equals(unit) ? value * 9 / 5 : value;
    }

    static double deltaFromF(double f, String unit) {
        return "C".equals(unit) ? Math.round(f * 5 / 9 * 2) / 2.0 : Math.round(f * 10) / 10.0;
    }

    static String num(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
