/*
 * Stands in for the app's cloud service: a site's schedule templates (models/ScheduleTemplate:
 * Rollups for Weekday/Weekend/All, Exceptions for single days) and their periods, and the schedule
 * arithmetic the thermostats and the hourly weather use (which profile runs when, what comes next).
 */
package wisercloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import wisercloud.CloudServer.Call;
import wisercloud.CloudServer.Fail;
import wisercloud.CloudServer.Reply;
import wisercloud.Store.LdRec;
import wisercloud.Store.SiteRec;

import static wisercloud.Store.str;

final class Schedules {

    static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    private final Store store;

    Schedules(Store store) {
        this.store = store;
    }

    static JsonObject template(String id, String siteId, String name, JsonArray rollups, JsonArray exceptions, boolean isDefault) {
        JsonObject t = new JsonObject();
        t.addProperty("ScheduleId", id);
        t.addProperty("Name", name);
        t.addProperty("SiteId", siteId);
        t.add("Rollups", rollups.deepCopy());
        t.add("Exceptions", exceptions.deepCopy());
        t.add("LogicalDeviceIds", new JsonArray());
        t.addProperty("Default", isDefault);
        return t;
    }

    // ---- Handlers ----

    Reply list(Call c) {
        SiteRec s = store.site(c.path[0]);
        store.member(s, c.me);
        return Reply.json(all(s));
    }

    private static JsonArray all(SiteRec s) {
        JsonArray list = new JsonArray();
        for (JsonObject t : s.templates) list.add(t.deepCopy());
        return list;
    }

    Reply create(Call c) {
        SiteRec s = store.site(c.path[0]);
        store.manager(s, c.me);
        JsonObject b = c.obj();
        String name = Accounts.trim(str(b, "Name"));
        JsonObject t = template(store.newId("sched"), s.id, name == null ? "Schedule " + (s.templates.size() + 1) : name,
                events(b, "Rollups"), events(b, "Exceptions"), s.templates.isEmpty());
        s.templates.add(t);
        assign(store, s, t, b.getAsJsonArray("LogicalDeviceIds"));
        return Reply.json(t);
    }

    /** Saves Name, Default, periods and devices of each posted template of the site; returns them all. */
    Reply putAll(Call c) {
        SiteRec s = store.site(c.path[0]);
        store.manager(s, c.me);
        for (JsonElement e : c.arr()) {
            JsonObject in = e.getAsJsonObject();
            JsonObject t = find(s, str(in, "ScheduleId"));
            if (Accounts.trim(str(in, "Name")) != null) t.addProperty("Name", str(in, "Name").trim());
            if (in.has("Default")) t.addProperty("Default", in.get("Default").getAsBoolean());
            if (in.has("Rollups")) t.add("Rollups", events(in, "Rollups"));
            if (in.has("Exceptions")) t.add("Exceptions", events(in, "Exceptions"));
            if (in.has("LogicalDeviceIds")) {
                t.add("LogicalDeviceIds", new JsonArray());
                assign(store, s, t, in.getAsJsonArray("LogicalDeviceIds"));
            }
        }
        return Reply.json(all(s));
    }

    /** Deletes a template; its devices move to the site's default template, if one is left. */
    Reply delete(Call c) {
        SiteRec s = store.site(c.path[0]);
        store.manager(s, c.me);
        JsonObject t = find(s, c.path[1]);
        s.templates.remove(t);
        if (!s.templates.isEmpty()) {
            JsonObject fallback = defaultTemplate(s);
            fallback.addProperty("Default", true);
            assign(store, s, fallback, t.getAsJsonArray("LogicalDeviceIds"));
        }
        return Reply.ok();
    }

    Reply addPeriod(Call c) {
        SiteRec s = store.site(c.path[0]);
        store.manager(s, c.me);
        JsonObject t = find(s, c.path[1]);
        JsonObject event = event(c.obj());
        t.getAsJsonArray(isRollup(event) ? "Rollups" : "Exceptions").add(event);
        return Reply.json(t);
    }

    /** Replaces the period equal to OldVersion with NewVersion. */
    Reply putPeriod(Call c) {
        SiteRec s = store.site(c.path[0]);
        store.manager(s, c.me);
        JsonObject t = find(s, c.path[1]);
        JsonObject b = c.obj();
        JsonObject old = b.has("OldVersion") && b.get("OldVersion").isJsonObject() ? b.getAsJsonObject("OldVersion") : null;
        JsonObject replacement = event(b.has("NewVersion") && b.get("NewVersion").isJsonObject() ? b.getAsJsonObject("NewVersion") : new JsonObject());
        if (old == null || !removePeriod(t, old)) throw Fail.message(404, "Schedule period not found.");
        t.getAsJsonArray(isRollup(replacement) ? "Rollups" : "Exceptions").add(replacement);
        return Reply.json(t);
    }

    Reply deletePeriod(Call c) {
        SiteRec s = store.site(c.path[0]);
        store.manager(s, c.me);
        JsonObject t = find(s, c.path[1]);
        JsonObject period = new JsonObject();
        for (String key : new String[]{"Profile", "Day", "Start", "End"}) period.addProperty(key, c.q(key));
        if (!removePeriod(t, period)) throw Fail.message(404, "Schedule period not found.");
        return Reply.json(t);
    }

    private static boolean removePeriod(JsonObject t, JsonObject period) {
        for (String list : new String[]{"Rollups", "Exceptions"}) {
            JsonArray events = t.getAsJsonArray(list);
            for (int i = 0; i < events.size(); i++) {
                JsonObject e = events.get(i).getAsJsonObject();
                boolean same = true;
                for (String key : new String[]{"Profile", "Day", "Start", "End"}) {
                    same &= String.valueOf(str(e, key)).equals(String.valueOf(str(period, key)));
                }
                if (same) {
                    events.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    private static JsonObject find(SiteRec s, String id) {
        for (JsonObject t : s.templates) {
            if (str(t, "ScheduleId").equals(id)) return t;
        }
        throw Fail.message(404, "Schedule not found.");
    }

    private static JsonArray events(JsonObject in, String key) {
        JsonArray out = new JsonArray();
        if (in.has(key) && in.get(key).isJsonArray()) {
            for (JsonElement e : in.getAsJsonArray(key)) out.add(event(e.getAsJsonObject()));
        }
        return out;
    }

    /** A checked copy of a ScheduleEvent: Profile Home/Away/Sleep, a known Day, HH:mm times. */
    private static JsonObject event(JsonObject in) {
        String profile = str(in, "Profile");
        String day = str(in, "Day");
        String start = str(in, "Start");
        String end = str(in, "End");
        boolean dayKnown = "All".equals(day) || "Weekday".equals(day) || "Weekend".equals(day);
        for (String d : DAYS) dayKnown |= d.equals(day);
        if (!("Home".equals(profile) || "Away".equals(profile) || "Sleep".equals(profile)) || !dayKnown
                || start == null || !start.matches("[0-2]\\d:[0-5]\\d") || end == null || !end.matches("[0-2]\\d:[0-5]\\d")) {
            throw Fail.message(400, "The schedule period is invalid.");
        }
        JsonObject e = new JsonObject();
        e.addProperty("Profile", profile);
        e.addProperty("Day", day);
        e.addProperty("Start", start);
        e.addProperty("End", end);
        return e;
    }

    private static boolean isRollup(JsonObject event) {
        String day = str(event, "Day");
        return "All".equals(day) || "Weekday".equals(day) || "Weekend".equals(day);
    }

    /** Puts the site's logical devices among ids on template t, taking them off any other template. */
    static void assign(Store store, SiteRec s, JsonObject t, JsonArray ids) {
        if (ids == null) return;
        for (JsonElement id : ids) {
            LdRec ld = store.logicalDevices.get(id.getAsString());
            if (ld == null || !ld.siteId.equals(s.id)) continue;
            for (JsonObject other : s.templates) other.getAsJsonArray("LogicalDeviceIds").remove(id);
            t.getAsJsonArray("LogicalDeviceIds").add(id);
            ld.holdUntil = 0;
        }
    }

    static JsonObject defaultTemplate(SiteRec s) {
        for (JsonObject t : s.templates) {
            if (t.get("Default").getAsBoolean()) return t;
        }
        return s.templates.isEmpty() ? null : s.templates.get(0);
    }

    static JsonObject templateOf(SiteRec s, String logicalDeviceId) {
        for (JsonObject t : s.templates) {
            for (JsonElement id : t.getAsJsonArray("LogicalDeviceIds")) {
                if (id.getAsString().equals(logicalDeviceId)) return t;
            }
        }
        return null;
    }

    // ---- Schedule arithmetic (site-local time) ----

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    private static boolean onDay(String day, int dow) {
        return "All".equals(day) || ("Weekday".equals(day) && dow < 5) || ("Weekend".equals(day) && dow >= 5)
                || DAYS[dow].equals(day);
    }

    /** The profile running at minute of day m on day dow (0 = Monday); single days win over rollups. */
    static String profileAt(JsonObject t, int dow, int m) {
        for (String list : new String[]{"Exceptions", "Rollups"}) {
            for (JsonElement e : t.getAsJsonArray(list)) {
                JsonObject ev = e.getAsJsonObject();
                int start = minutes(str(ev, "Start"));
                int end = minutes(str(ev, "End"));
                String day = str(ev, "Day");
                boolean on = end > start
                        ? onDay(day, dow) && m >= start && m < end
                        : (onDay(day, dow) && m >= start) || (onDay(day, (dow + 6) % 7) && m < end);
                if (on) return str(ev, "Profile");
            }
        }
        return "Home";
    }

    static OffsetDateTime local(long millis, double offsetHours) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.ofTotalSeconds((int) (offsetHours * 3600)));
    }

    static String profileAt(JsonObject t, long millis, double offsetHours) {
        OffsetDateTime l = local(millis, offsetHours);
        return profileAt(t, l.getDayOfWeek().getValue() - 1, l.getHour() * 60 + l.getMinute());
    }

    /** The next count changes of profile after now: {time in millis, profile}. */
    static List<Object[]> transitions(JsonObject t, long now, double offsetHours, int count) {
        TreeSet<Integer> boundaries = new TreeSet<>();
        for (String list : new String[]{"Exceptions", "Rollups"}) {
            for (JsonElement e : t.getAsJsonArray(list)) {
                boundaries.add(minutes(str(e.getAsJsonObject(), "Start")));
                boundaries.add(minutes(str(e.getAsJsonObject(), "End")));
            }
        }
        OffsetDateTime midnight = local(now, offsetHours).toLocalDate().atStartOfDay().atOffset(local(now, offsetHours).getOffset());
        List<Object[]> out = new ArrayList<>();
        for (int day = 0; day <= 7 && out.size() < count; day++) {
            for (int m : boundaries) {
                long time = midnight.plusDays(day).plusMinutes(m).toInstant().toEpochMilli();
                if (time <= now) continue;
                String before = profileAt(t, time - Store.MINUTE, offsetHours);
                String after = profileAt(t, time, offsetHours);
                if (!before.equals(after)) out.add(new Object[]{time, after});
                if (out.size() == count) break;
            }
        }
        return out;
    }

    /** "HH:mm ccc" in site time, the NextEvent Time format. */
    static String nextTime(long millis, double offsetHours) {
        OffsetDateTime l = local(millis, offsetHours);
        return String.format("%02d:%02d %s", l.getHour(), l.getMinute(), DAYS[l.getDayOfWeek().getValue() - 1]);
    }
}
