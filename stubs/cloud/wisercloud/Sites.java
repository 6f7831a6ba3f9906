/*
 * Stands in for the app's cloud service: sites (locations), address normalisation from the
 * seed's small gazetteer, utility providers and rate plans, themes, and access roles.
 */
package wisercloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import wisercloud.CloudServer.Call;
import wisercloud.CloudServer.Fail;
import wisercloud.CloudServer.Reply;
import wisercloud.Store.Member;
import wisercloud.Store.SiteRec;

import static wisercloud.Store.str;

final class Sites {

    private static final String[][] STREET_WORDS = {
            {"street", "St"}, {"st", "St"}, {"avenue", "Ave"}, {"ave", "Ave"}, {"road", "Rd"}, {"rd", "Rd"},
            {"drive", "Dr"}, {"dr", "Dr"}, {"boulevard", "Blvd"}, {"blvd", "Blvd"}, {"lane", "Ln"}, {"ln", "Ln"},
            {"north", "N"}, {"south", "S"}, {"east", "E"}, {"west", "W"}, {"fifth", "5th"}, {"first", "1st"}};

    private final Store store;

    Sites(Store store) {
        this.store = store;
    }

    Reply list(Call c) {
        JsonArray list = new JsonArray();
        for (SiteRec s : store.sites.values()) {
            if (s.members.containsKey(c.me.id)) list.add(store.siteJson(s, c.me));
        }
        return Reply.json(list);
    }

    /** Creates a site owned by the caller from the posted Site (SiteName, SiteAddress, SquareFootage). */
    Reply create(Call c) {
        JsonObject b = c.obj();
        String name = Accounts.trim(str(b, "SiteName"));
        if (name == null) throw Fail.described(400, "invalid_request", "A location name is required.");
        JsonObject address = b.has("SiteAddress") && b.get("SiteAddress").isJsonObject() ? b.getAsJsonObject("SiteAddress") : null;
        if (address == null || Accounts.trim(str(address, "PostalCode")) == null) {
            throw Fail.described(400, "invalid_request", "A postal code is required.");
        }
        SiteRec s = new SiteRec();
        s.id = store.newId("site");
        s.name = name;
        s.subscription = "Standard";
        s.created = Store.now();
        s.squareFootage = b.has("SquareFootage") ? b.get("SquareFootage").getAsInt() : 0;
        s.address = store.completeAddress(address(address));
        Member owner = new Member();
        owner.role = "OWNER";
        s.members.put(c.me.id, owner);
        s.badgesCleared.put(c.me.id, s.created - 1);
        store.sites.put(s.id, s);
        store.activity(s, "SiteCreated", "Location added", c.me.firstName + " added the location " + s.name + ".");
        return Reply.json(201, store.siteJson(s, c.me));
    }

    /** The Site.Address fields of a posted address. */
    private static JsonObject address(JsonObject in) {
        JsonObject a = new JsonObject();
        for (String key : new String[]{"AddressLine1", "AddressLine2", "City", "StateProvince", "PostalCode", "Country", "IsUnnormalized"}) {
            if (in.has(key) && !in.get(key).isJsonNull()) a.add(key, in.get(key));
        }
        return a;
    }

    Reply put(Call c) {
        SiteRec s = store.site(c.path[0]);
        owner(s, c);
        JsonObject b = c.obj();
        String name = Accounts.trim(str(b, "SiteName"));
        if (b.has("SiteName") && name == null) throw Fail.message(400, "A location name is required.");
        if (name != null) s.name = name;
        if (b.has("SquareFootage")) s.squareFootage = b.get("SquareFootage").getAsInt();
        store.activity(s, "SiteUpdated", "Location updated", c.me.firstName + " updated the details of " + s.name + ".");
        return Reply.json(store.siteJson(s, c.me));
    }

    Reply putAddress(Call c) {
        SiteRec s = store.site(c.path[0]);
        owner(s, c);
        JsonObject b = c.obj();
        if (Accounts.trim(str(b, "PostalCode")) == null) throw Fail.message(400, "A postal code is required.");
        s.address = store.completeAddress(address(b));
        store.activity(s, "SiteUpdated", "Address changed", c.me.firstName + " changed the address of " + s.name + ".");
        return Reply.json(store.siteJson(s, c.me));
    }

    /** Owners and admins may change a site. */
    private Member owner(SiteRec s, Call c) {
        Member m = store.member(s, c.me);
        if (!"OWNER".equals(m.role) && !"ADMIN".equals(m.role)) throw Fail.forbidden();
        return m;
    }

    Reply delete(Call c) {
        SiteRec s = store.site(c.path[0]);
        if (!"OWNER".equals(store.member(s, c.me).role)) throw Fail.forbidden();
        remove(store, s);
        return Reply.ok();
    }

    /** Removes a site with its devices (their Wiser codes can be claimed again) and invitations. */
    static void remove(Store store, SiteRec s) {
        for (String d : new ArrayList<>(s.devices)) Devices.remove(store, store.devices.get(d));
        store.invites.values().removeIf(i -> i.siteId.equals(s.id));
        store.sites.remove(s.id);
    }

    /**
     * Matches the typed address against the gazetteer: by postal code, else by city and state.
     * A known street gives a full candidate; an unknown one a candidate without AddressLine1.
     */
    Reply normalize(Call c) {
        String zip = c.q("PostalCode");
        List<JsonObject> places = new ArrayList<>();
        for (JsonElement e : store.seed.getAsJsonArray("gazetteer")) {
            JsonObject p = e.getAsJsonObject();
            boolean match = zip != null
                    ? Store.postalKey(zip).equals(Store.postalKey(str(p, "PostalCode")))
                    : str(p, "City").equalsIgnoreCase(c.q("City") == null ? "" : c.q("City").trim())
                    && str(p, "StateProvince").equalsIgnoreCase(c.q("StateProvince") == null ? "" : c.q("StateProvince"));
            if (match) places.add(p);
        }
        String line1 = c.q("AddressLine1") == null ? "" : c.q("AddressLine1").trim();
        String number = line1.matches("\\d+\\s+.*") ? line1.substring(0, line1.indexOf(' ')) : null;
        String street = canonical(number == null ? line1 : line1.substring(number.length()));
        JsonArray candidates = new JsonArray();
        for (JsonObject p : places) {
            JsonObject a = new JsonObject();
            for (JsonElement s : p.getAsJsonArray("Streets")) {
                if (number != null && canonical(s.getAsString()).equals(street)) {
                    a.addProperty("AddressLine1", number + " " + s.getAsString());
                }
            }
            if (!a.has("AddressLine1")) a.addProperty("AddressLine1", "");
            if (c.q("AddressLine2") != null) a.addProperty("AddressLine2", c.q("AddressLine2").trim());
            for (String key : new String[]{"City", "StateProvince", "PostalCode", "Country", "TimeZoneName",
                    "TimeZoneUTCOffset", "Latitude", "Longitude", "YahooWoeId"}) {
                a.add(key, p.get(key));
            }
            a.addProperty("IsUnnormalized", str(a, "AddressLine1").isEmpty());
            a.addProperty("NormalAddressString", Store.normalString(a));
            candidates.add(a);
        }
        return Reply.json(candidates);
    }

    private static String canonical(String street) {
        StringBuilder sb = new StringBuilder();
        for (String word : street.toLowerCase(Locale.US).replace(".", "").trim().split("\\s+")) {
            String w = word;
            for (String[] pair : STREET_WORDS) {
                if (pair[0].equals(word)) w = pair[1].toLowerCase(Locale.US);
            }
            sb.append(w).append(' ');
        }
        return sb.toString().trim();
    }

    Reply putUtility(Call c) {
        SiteRec s = store.site(c.path[0]);
        owner(s, c);
        JsonObject b = c.obj();
        JsonObject utility = store.utility(str(b, "UtilityId") == null ? "" : str(b, "UtilityId"));
        if (utility == null) throw Fail.described(400, "invalid_request", "Unknown utility provider.");
        String planId = Accounts.trim(str(b, "UtilityRatePlanId"));
        if (planId != null && store.ratePlan(utility, planId) == null) {
            throw Fail.described(400, "invalid_request", "The rate plan does not belong to this utility provider.");
        }
        s.utilityId = str(utility, "id");
        s.ratePlanId = planId;
        s.utilityAccount = Accounts.trim(str(b, "AccountNumber"));
        JsonObject plan = store.ratePlan(utility, planId);
        store.activity(s, "SiteUpdated", "Utility provider set", s.name + " now uses " + str(utility, "CompanyName")
                + (plan == null ? "" : ", " + str(plan, "Name")) + ".");
        return Reply.json(store.siteJson(s, c.me));
    }

    Reply theme(Call c) {
        SiteRec s = store.site(c.path[0]);
        store.member(s, c.me);
        return Reply.json(store.themeJson(s));
    }

    Reply utilities(Call c) {
        JsonArray list = new JsonArray();
        for (JsonElement e : store.seed.getAsJsonArray("utilities")) {
            JsonObject u = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            for (String key : new String[]{"id", "CompanyName", "Description", "ContactName", "ContactNumber"}) o.add(key, u.get(key));
            list.add(o);
        }
        return Reply.json(list);
    }

    Reply ratePlans(Call c) {
        JsonObject utility = store.utility(c.path[0]);
        if (utility == null) throw Fail.message(404, "Unknown utility provider.");
        JsonArray list = new JsonArray();
        for (JsonElement e : utility.getAsJsonArray("RatePlans")) list.add(Store.ratePlanJson(utility, e.getAsJsonObject()));
        return Reply.json(list);
    }

    // ---- Access ----

    Reply access(Call c) {
        SiteRec s = store.site(c.q("siteId"));
        store.member(s, c.me);
        return Reply.json(accessList(s));
    }

    private JsonArray accessList(SiteRec s) {
        JsonArray list = new JsonArray();
        for (String id : s.members.keySet()) list.add(store.accessJson(s, id));
        return list;
    }

    /**
     * Takes the posted AccessTokens: each member's DeviceRoles (RW, RO or NO) and, when an owner
     * or admin sends it, the site role. The owner's roles do not change.
     */
    Reply putAccess(Call c) {
        SiteRec s = store.site(c.q("siteId"));
        Member me = store.manager(s, c.me);
        boolean changed = false;
        for (JsonElement e : c.arr()) {
            JsonObject t = e.getAsJsonObject();
            Member m = s.members.get(str(t, "AccountId"));
            if (m == null || "OWNER".equals(m.role)) continue;
            String role = str(t, "SiteRole");
            if (role != null && !role.equals(m.role) && ("OWNER".equals(me.role) || "ADMIN".equals(me.role))
                    && (role.equals("ADMIN") || role.equals("FULL") || role.equals("LIMITED"))) {
                m.role = role;
                changed = true;
            }
            if (t.has("DeviceRoles") && t.get("DeviceRoles").isJsonObject()) {
                for (Map.Entry<String, JsonElement> r : t.getAsJsonObject("DeviceRoles").entrySet()) {
                    String value = r.getValue().getAsString();
                    if (!m.deviceRoles.containsKey(r.getKey())) continue;
                    if (!value.equals("RW") && !value.equals("RO") && !value.equals("NO")) {
                        throw Fail.message(400, "Device roles are RW, RO or NO.");
                    }
                    changed |= !value.equals(m.deviceRoles.put(r.getKey(), value));
                }
            }
        }
        if (changed) store.activity(s, "AccessUpdated", "Permissions changed", c.me.firstName + " changed who can use the devices.");
        return Reply.json(accessList(s));
    }
}
