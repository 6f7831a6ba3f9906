/*
 * Stands in for the app's cloud service: weather per postal code (daily and hourly, with the
 * site's schedule profile and price tier per hour), the activity feed and unread badges,
 * notification topics, demand-response (Peak Payback) events with opt in/out, and the photo
 * search, photos and brand logos, drawn as small solid-colour PNGs.
 */
package wisercloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import wisercloud.CloudServer.Call;
import wisercloud.CloudServer.Fail;
import wisercloud.CloudServer.Reply;
import wisercloud.Store.Activity;
import wisercloud.Store.LdRec;
import wisercloud.Store.SiteRec;

import static wisercloud.Store.str;

final class Services {

    private final Store store;

    Services(Store store) {
        this.store = store;
    }

    // ---- Weather ----

    private JsonObject weatherFor(SiteRec s) {
        JsonObject w = store.seed.getAsJsonObject("weather");
        String key = Store.postalKey(str(s.address, "PostalCode"));
        for (String code : w.keySet()) {
            if (Store.postalKey(code).equals(key)) return w.getAsJsonObject(code);
        }
        throw Fail.message(404, "There is no weather for this location.");
    }

    /** The current outside temperature in Fahrenheit, or NaN when the site has no weather. */
    static double outsideF(Store store, SiteRec s) {
        JsonObject w = store.seed.getAsJsonObject("weather");
        String key = Store.postalKey(str(s.address, "PostalCode"));
        for (String code : w.keySet()) {
            if (Store.postalKey(code).equals(key)) return w.getAsJsonObject(code).getAsJsonObject("Current").get("Temperature").getAsDouble();
        }
        return Double.NaN;
    }

    /** Midnight of the site's day, dayOffset days from today, plus hh:mm. */
    private static long localTime(long now, double offset, int dayOffset, String hhmm) {
        OffsetDateTime l = Schedules.local(now, offset);
        return l.toLocalDate().plusDays(dayOffset).atStartOfDay().atOffset(l.getOffset())
                .plusHours(Integer.parseInt(hhmm.substring(0, 2))).plusMinutes(Integer.parseInt(hhmm.substring(3, 5)))
                .toInstant().toEpochMilli();
    }

    private static JsonArray precipitation(JsonArray day) {
        JsonArray list = new JsonArray();
        String[] types = {"rain", "snow"};
        for (int i = 0; i < 2; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("Type", types[i]);
            p.addProperty("Value", Math.round(day.get(3 + i).getAsDouble() * 100));
            list.add(p);
        }
        return list;
    }

    /** Today and the coming days: models/Weather with Current_2 and DailyForecast. */
    Reply weather(Call c) {
        SiteRec s = store.site(c.path[0]);
        store.member(s, c.me);
        JsonObject w = weatherFor(s);
        String unit = c.me.unit;
        double offset = Store.offsetHours(s);
        long now = Store.now();
        JsonObject cur = w.getAsJsonObject("Current");
        JsonObject current = new JsonObject();
        current.addProperty("Time", Store.iso(now, offset));
        current.add("StationId", w.get("StationId"));
        current.addProperty("TemperatureUoM", unit);
        JsonArray alerts = new JsonArray();
        for (JsonElement e : w.getAsJsonArray("Alerts")) {
            JsonObject a = e.getAsJsonObject();
            long start = store.epoch + (long) (a.get("StartHours").getAsDouble() * Store.HOUR);
            long end = start + (long) (a.get("Hours").getAsDouble() * Store.HOUR);
            if (end < now) continue;
            JsonObject alert = new JsonObject();
            alert.addProperty("Issued", Store.iso(start, offset));
            alert.addProperty("Expiration", Store.iso(end, offset));
            alert.add("Message", a.get("Message"));
            alert.add("Significance", a.get("Significance"));
            alert.add("Phenomena", a.get("Phenomena"));
            alerts.add(alert);
        }
        current.add("WeatherAlerts", alerts);
        double temperature = cur.get("Temperature").getAsDouble();
        current.addProperty("Temperature", Store.fromF(temperature, unit));
        current.add("RelativeHumidity", w.get("Humidity"));
        current.add("CloudCoverPercentage", cur.get("CloudCoverPercentage"));
        current.addProperty("FeelsLike", Store.fromF(temperature + (temperature > 80 ? 3 : 0), unit));
        current.addProperty("WetBulbTemperature", Store.fromF(temperature - 8, unit));
        current.addProperty("Irradiance", 0);
        current.add("WeatherCode", cur.get("WeatherCode"));

        JsonArray daily = new JsonArray();
        JsonArray days = w.getAsJsonArray("Daily");
        for (int i = 0; i < days.size(); i++) {
            JsonArray day = days.get(i).getAsJsonArray();
            JsonObject d = new JsonObject();
            d.addProperty("Time", Store.iso(localTime(now, offset, i, "00:00"), offset));
            d.add("ProbabilitiesOfPrecipitation", precipitation(day));
            d.addProperty("MinTemperature", Store.fromF(day.get(0).getAsDouble(), unit));
            d.addProperty("MaxTemperature", Store.fromF(day.get(1).getAsDouble(), unit));
            d.add("WeatherCode", day.get(2));
            d.addProperty("Sunrise", Store.iso(localTime(now, offset, i, str(w, "Sunrise")), offset));
            d.addProperty("Sunset", Store.iso(localTime(now, offset, i, str(w, "Sunset")), offset));
            d.add("StationId", w.get("StationId"));
            d.addProperty("TemperatureUoM", unit);
            daily.add(d);
        }
        JsonObject o = new JsonObject();
        o.add("Current_2", current);
        o.addProperty("TemperatureUoM", unit);
        o.add("DailyForecast", daily);
        return Reply.json(o);
    }

    /**
     * The next 24 hours from the current hour: temperature between the day's low (3 AM) and high
     * (3 PM), the day's chances of rain and snow, the price tier of the site's rate plan (one
     * higher during a Peak Payback event) and the profile the site's default schedule runs.
     */
    Reply hourlyWeather(Call c) {
        SiteRec s = store.site(c.path[0]);
        store.member(s, c.me);
        JsonObject w = weatherFor(s);
        double offset = Store.offsetHours(s);
        long now = Store.now();
        long hour = now / Store.HOUR * Store.HOUR;
        JsonObject utility = store.utility(s.utilityId);
        JsonObject plan = store.ratePlan(utility, s.ratePlanId);
        JsonObject template = Schedules.defaultTemplate(s);
        OffsetDateTime today = Schedules.local(now, offset);
        JsonArray list = new JsonArray();
        for (int i = 0; i < 24; i++) {
            long t = hour + i * Store.HOUR;
            OffsetDateTime l = Schedules.local(t, offset);
            int dayIndex = (int) Math.min(6, l.toLocalDate().toEpochDay() - today.toLocalDate().toEpochDay());
            JsonArray day = w.getAsJsonArray("Daily").get(dayIndex).getAsJsonArray();
            double min = day.get(0).getAsDouble();
            double max = day.get(1).getAsDouble();
            double temperature = (min + max) / 2 + (max - min) / 2 * Math.cos(2 * Math.PI * (l.getHour() - 15) / 24.0);
            int cost = plan == null ? 1 : plan.getAsJsonArray("Tiers").get(l.getHour()).getAsInt();
            if (utility != null) {
                for (JsonElement e : utility.getAsJsonArray("Events")) {
                    long[] span = span(e.getAsJsonObject());
                    if (t < span[1] && t + Store.HOUR > span[0]) cost = Math.min(3, cost + 1);
                }
            }
            JsonObject h = new JsonObject();
            h.addProperty("ScheduleProfile", template == null ? "Home" : Schedules.profileAt(template, t, offset));
            h.add("ProbabilitiesOfPrecipitation", precipitation(day));
            h.addProperty("Time", Store.iso(t, offset));
            h.add("StationId", w.get("StationId"));
            h.addProperty("Temperature", Store.fromF(temperature, c.me.unit));
            h.add("RelativeHumidity", w.get("Humidity"));
            h.add("CloudCoverPercent", w.getAsJsonObject("Current").get("CloudCoverPercentage"));
            h.addProperty("FeelsLike", Store.fromF(temperature, c.me.unit));
            h.addProperty("WetBulbTemperature", Store.fromF(temperature - 8, c.me.unit));
            h.addProperty("Irradiance", 0);
            h.add("WeatherCode", day.get(2));
            h.addProperty("TemperatureUoM", c.me.unit);
            h.addProperty("Cost", cost);
            list.add(h);
        }
        return Reply.json(list);
    }

    // ---- Activity feed, badges, notification topics ----

    /** Newest first; offset 0 starts at the newest, else at the entries older than that Timestamp. */
    Reply feed(Call c) {
        SiteRec s = store.site(c.q("siteId"));
        store.member(s, c.me);
        int count = c.q("count") == null ? 10 : Integer.parseInt(c.q("count"));
        long offset = c.q("offset") == null ? 0 : Long.parseLong(c.q("offset"));
        List<Activity> sorted = new ArrayList<>(s.activity);
        sorted.sort((a, b) -> Long.compare(b.time, a.time));
        JsonArray list = new JsonArray();
        for (Activity a : sorted) {
            if (list.size() == count) break;
            if (offset > 0 && a.time >= offset) continue;
            JsonObject o = new JsonObject();
            o.addProperty("Title", a.title);
            o.addProperty("Message", a.message);
            o.addProperty("SubType", a.subType);
            o.addProperty("Date", Store.iso(a.time, Store.offsetHours(s)));
            o.addProperty("Timestamp", String.valueOf(a.time));
            list.add(o);
        }
        return Reply.json(list);
    }

    /** Unread entries: those newer than the account last cleared the site's badges. */
    Reply badges(Call c) {
        SiteRec s = store.site(c.q("siteId"));
        store.member(s, c.me);
        long cleared = s.badgesCleared.containsKey(c.me.id) ? s.badgesCleared.get(c.me.id) : 0;
        int unread = 0;
        for (Activity a : s.activity) {
            if (a.time > cleared) unread++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("badges", unread);
        return Reply.json(o);
    }

    Reply clearBadges(Call c) {
        SiteRec s = store.site(c.q("siteId"));
        store.member(s, c.me);
        long last = 0;
        for (Activity a : s.activity) last = Math.max(last, a.time);
        s.badgesCleared.put(c.me.id, Math.max(last, Store.now()));
        return badges(c);
    }

    /** The seed's topics, their tags filled in for the account and each of its sites. */
    Reply notificationOptions(Call c) {
        JsonArray list = new JsonArray();
        for (JsonElement e : store.seed.getAsJsonArray("notificationOptions")) {
            JsonObject option = e.getAsJsonObject();
            JsonArray tags = new JsonArray();
            for (JsonElement tag : option.getAsJsonArray("Tags")) {
                String t = tag.getAsString().replace("{accountId}", c.me.id);
                if (!t.contains("{siteId}")) {
                    tags.add(t);
                    continue;
                }
                for (SiteRec s : store.sites.values()) {
                    if (s.members.containsKey(c.me.id)) tags.add(t.replace("{siteId}", s.id));
                }
            }
            JsonObject o = new JsonObject();
            o.add("Name", option.get("Name"));
            o.add("Tags", tags);
            list.add(o);
        }
        return Reply.json(list);
    }

    // ---- Demand response ----

    private long[] span(JsonObject event) {
        long start = store.epoch + (long) (event.get("StartHours").getAsDouble() * Store.HOUR);
        return new long[]{start, start + event.get("DurationMinutes").getAsLong() * Store.MINUTE};
    }

    private JsonObject eventJson(SiteRec s, JsonObject e) {
        long[] span = span(e);
        long now = Store.now();
        long minutes = (span[1] - span[0]) / Store.MINUTE;
        JsonObject o = new JsonObject();
        o.add("EventId", e.get("EventId"));
        o.addProperty("SiteId", s.id);
        o.addProperty("Issued", Store.utc(span[0] - Store.DAY));
        o.addProperty("StartTime", Store.utc(span[0]));
        o.addProperty("Duration", String.format("%02d:%02d:00", minutes / 60, minutes % 60));
        o.addProperty("EventStatus", now >= span[1] ? "Completed" : now >= span[0] ? "Active" : "Scheduled");
        o.add("Priority", e.get("Priority"));
        String id = str(e, "EventId");
        o.addProperty("OptStatus", s.optStatus.containsKey(id) ? s.optStatus.get(id) : "IN");
        if (s.optOutTime.containsKey(id)) o.addProperty("OptOutTimestamp", Store.utc(s.optOutTime.get(id)));
        o.add("SignalType", e.get("SignalType"));
        o.add("SignalValue", e.get("SignalValue"));
        JsonArray lds = new JsonArray();
        for (LdRec ld : store.siteLogicalDevices(s)) {
            if (ld.profile.has("IsDemandResponseControllable") && ld.profile.get("IsDemandResponseControllable").getAsBoolean()) lds.add(ld.id);
        }
        o.add("LogicalDeviceIds", lds);
        return o;
    }

    /** The events of the site's utility, by the site id: {PastEvents, CurrentEvents, FutureEvents}. */
    Reply demandResponse(Call c) {
        SiteRec s = store.site(c.q("siteId"));
        store.member(s, c.me);
        JsonArray past = new JsonArray();
        JsonArray current = new JsonArray();
        JsonArray future = new JsonArray();
        JsonObject utility = store.utility(s.utilityId);
        long now = Store.now();
        if (utility != null) {
            for (JsonElement e : utility.getAsJsonArray("Events")) {
                long[] span = span(e.getAsJsonObject());
                (now >= span[1] ? past : now >= span[0] ? current : future).add(eventJson(s, e.getAsJsonObject()));
            }
        }
        JsonObject events = new JsonObject();
        events.add("PastEvents", past);
        events.add("CurrentEvents", current);
        events.add("FutureEvents", future);
        JsonObject o = new JsonObject();
        o.add(s.id, events);
        return Reply.json(o);
    }

    Reply optStatus(Call c) {
        SiteRec s = store.site(c.q("siteId"));
        store.manager(s, c.me);
        String status = c.q("optStatus");
        if (!"IN".equals(status) && !"OUT".equals(status)) throw Fail.message(400, "The opt status must be IN or OUT.");
        JsonObject utility = store.utility(s.utilityId);
        JsonObject event = null;
        if (utility != null) {
            for (JsonElement e : utility.getAsJsonArray("Events")) {
                if (str(e.getAsJsonObject(), "EventId").equals(c.path[0])) event = e.getAsJsonObject();
            }
        }
        if (event == null) throw Fail.message(404, "Event not found.");
        if (Store.now() >= span(event)[1]) throw Fail.message(400, "The event has ended.");
        String id = c.path[0];
        if (!status.equals(s.optStatus.containsKey(id) ? s.optStatus.get(id) : "IN")) {
            s.optStatus.put(id, status);
            if ("OUT".equals(status)) s.optOutTime.put(id, Store.now());
            else s.optOutTime.remove(id);
            store.activity(s, "PeakTimeEvent", "OUT".equals(status) ? "Opted out of a Peak Payback" : "Opted in to a Peak Payback",
                    c.me.firstName + ("OUT".equals(status) ? " opted out of" : " opted in to") + " the Peak Payback event of "
                            + Store.utc(span(event)[0]).substring(0, 10) + ".");
        }
        return Reply.json(eventJson(s, event));
    }

    // ---- Photos and logos ----

    Reply photoSearch(Call c) {
        JsonArray photos = new JsonArray();
        for (JsonElement e : store.seed.getAsJsonArray("photos")) {
            JsonObject p = e.getAsJsonObject();
            if (!str(p, "woeId").equals(c.q("woe_id"))) continue;
            JsonObject o = new JsonObject();
            for (String key : new String[]{"id", "owner", "secret", "server", "farm", "title"}) o.add(key, p.get(key));
            photos.add(o);
        }
        JsonObject page = new JsonObject();
        page.addProperty("page", 1);
        page.addProperty("total", photos.size());
        page.add("photo", photos);
        JsonObject o = new JsonObject();
        o.add("photos", page);
        o.addProperty("stat", "ok");
        return Reply.json(o);
    }

    Reply person(Call c) {
        JsonObject people = store.seed.getAsJsonObject("people");
        String owner = c.q("user_id");
        if (owner == null || !people.has(owner)) throw Fail.message(404, "User not found.");
        JsonObject person = people.getAsJsonObject(owner).deepCopy();
        person.addProperty("id", owner);
        JsonObject o = new JsonObject();
        o.add("person", person);
        o.addProperty("stat", "ok");
        return Reply.json(o);
    }

    Reply photo(Call c) {
        for (JsonElement e : store.seed.getAsJsonArray("photos")) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "server").equals(c.path[0]) && str(p, "id").equals(c.path[1]) && str(p, "secret").equals(c.path[2])) {
                return new Reply(200, "image/png", png(str(p, "color"), 320, 200));
            }
        }
        throw Fail.message(404, "Photo not found.");
    }

    Reply logo(Call c) {
        JsonObject u = store.utility(c.path[0]);
        JsonObject theme = u != null ? u.getAsJsonObject("Theme") : "default".equals(c.path[0]) ? store.seed.getAsJsonObject("defaultTheme") : null;
        if (theme == null) throw Fail.message(404, "Logo not found.");
        return new Reply(200, "image/png", png(str(theme, "PrimaryColor").substring(0, 6), 96, 48));
    }

    /** A width x height PNG of one colour (RRGGBB). */
    static byte[] png(String rgb, int width, int height) {
        int color = Integer.parseInt(rgb, 16);
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0;
            for (int x = 0; x < width; x++) {
                raw[i++] = (byte) (color >> 16);
                raw[i++] = (byte) (color >> 8);
                raw[i++] = (byte) color;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0)
                .put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
