/*
 * Stands in for the app's cloud service: devices claimed by Wiser code from the seed's devices in
 * the field, and their logical devices. A thermostat's HMI follows its schedule, its Ready Modes
 * (Settings) and what the app PUTs (setpoints, mode, Now/Next, comfort BOOST, ECOIQ UP/DOWN);
 * its history records those changes. A meter's demand follows its seeded daily load profile.
 * Temperatures are kept in Fahrenheit and sent in the account's unit.
 */
package wisercloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import wisercloud.CloudServer.Call;
import wisercloud.CloudServer.Fail;
import wisercloud.CloudServer.Reply;
import wisercloud.Store.Acct;
import wisercloud.Store.DeviceRec;
import wisercloud.Store.LdRec;
import wisercloud.Store.Member;
import wisercloud.Store.SiteRec;

import static wisercloud.Store.str;

final class Devices {

    static final String[] PROFILES = {"Home", "Away", "Sleep", "Vacation"};
    static final String[] HMI_TEMPERATURES = {"CurrentTemperature", "HeatingSetpoint", "CoolingSetpoint"};
    static final String[] SETTINGS_TEMPERATURES = {"HomeHeatSetpoint", "HomeCoolSetpoint", "AwayHeatSetpoint", "AwayCoolSetpoint",
            "SleepHeatSetpoint", "SleepCoolSetpoint", "VacationHeatSetpoint", "VacationCoolSetpoint",
            "EcoIQHeatingComfortTemperature", "EcoIQCoolingComfortTemperature"};
    static final String[] SETTINGS_DELTAS = {"EcoIQLimitOffset", "TemperatureCalibaration"};

    private final Store store;

    Devices(Store store) {
        this.store = store;
    }

    // ---- Building a logical device from a device in the field ----

    static LdRec create(Store store, SiteRec s, DeviceRec d, JsonObject f) {
        long now = Store.now();
        LdRec ld = new LdRec();
        ld.id = store.newId("ld");
        ld.siteId = s.id;
        ld.deviceId = d.id;
        ld.type = d.type;
        ld.name = d.name;
        ld.profile = f.getAsJsonObject("Profile").deepCopy();
        ld.profile.addProperty("DeviceType", d.type);
        ld.profile.addProperty("ModelNumber", d.model);
        ld.profile.add("ModelName", f.get("ModelName"));
        ld.hmi = new JsonObject();
        ld.hmi.addProperty("Status", "ONLINE");
        ld.settings = new JsonObject();
        if ("METER".equals(d.type)) {
            ld.meter = f.getAsJsonObject("Meter");
            ld.settings.addProperty("MeterType", str(ld.meter, "MeterType"));
            ld.settings.addProperty("UnitOfMeasure", str(ld.meter, "UnitOfMeasure"));
            ld.settings.addProperty("BalancedCircuitMultiplier", 1.0);
            ld.settings.addProperty("ReverseCT", false);
            return ld;
        }
        JsonObject fh = f.getAsJsonObject("Hmi");
        for (String key : HMI_TEMPERATURES) {
            ld.hmi.add(key, attr(str(fh, key), "F", !key.equals("CurrentTemperature"), now));
        }
        ld.hmi.add("Humidity", attr(str(fh, "Humidity"), "%", false, now));
        for (String key : new String[]{"Mode", "Fan", "FanCycleDuration", "ControlMode", "Now", "EcoIQState", "EmergencyHeat"}) {
            if (fh.has(key)) ld.hmi.add(key, attr(str(fh, key), "", true, now));
        }
        setBoost(ld.hmi, "OFF", 0, now);
        JsonObject fs = f.getAsJsonObject("Settings");
        for (String p : PROFILES) {
            JsonArray pair = fs.getAsJsonArray(p);
            ld.settings.add(p + "HeatSetpoint", attr(pair.get(0).getAsString(), "F", true, now));
            ld.settings.add(p + "CoolSetpoint", attr(pair.get(1).getAsString(), "F", true, now));
        }
        ld.settings.add("TemperatureUnits", attr("F", "", true, now));
        for (String key : new String[]{"EcoIQHeatingComfortTemperature", "EcoIQCoolingComfortTemperature", "EcoIQLimitOffset",
                "TemperatureCalibaration"}) {
            if (fs.has(key)) ld.settings.add(key, attr(str(fs, key), "F", true, now));
        }
        for (String key : new String[]{"HeatingCapable", "CoolingCapable", "EmergencyHeatCapable"}) {
            ld.settings.add(key, attr(str(fs, key), "", false, now));
        }
        modes(ld);
        if (f.has("History")) {
            for (JsonElement e : f.getAsJsonArray("History")) {
                JsonArray p = e.getAsJsonArray();
                ld.history.add(new double[]{now - p.get(0).getAsDouble() * Store.HOUR, p.get(1).getAsDouble(),
                        p.get(2).getAsDouble(), p.get(3).getAsDouble()});
            }
        }
        return ld;
    }

    static JsonObject attr(String value, String unit, boolean writable, long time) {
        JsonObject a = new JsonObject();
        a.addProperty("Value", value);
        a.addProperty("Timestamp", Store.iso(time, 0));
        a.addProperty("Unit", unit);
        a.addProperty("isWritable", writable);
        return a;
    }

    static String val(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? str(o.getAsJsonObject(key), "Value") : null;
    }

    static double num(JsonObject o, String key) {
        String v = val(o, key);
        return v == null ? Double.NaN : Double.parseDouble(v);
    }

    /** Sets an attribute's value; a new value gets a new Timestamp. */
    static void set(JsonObject o, String key, String value) {
        if (!o.has(key)) {
            o.add(key, attr(value, "", false, Store.now()));
        } else if (!value.equals(val(o, key))) {
            o.getAsJsonObject(key).addProperty("Value", value);
            o.getAsJsonObject(key).addProperty("Timestamp", Store.iso(Store.now(), 0));
        }
    }

    static void setBoost(JsonObject h, String state, int seconds, long now) {
        JsonObject value = new JsonObject();
        value.addProperty("Duration", seconds);
        value.addProperty("State", state);
        JsonObject boost = new JsonObject();
        boost.add("Value", value);
        boost.addProperty("Timestamp", Store.iso(now, 0));
        boost.addProperty("Unit", "s");
        boost.addProperty("isWritable", true);
        h.add("Boost", boost);
    }

    // ---- Thermostat behaviour ----

    /** Brings the HMI up to now: boost time left, the schedule's profile and next changes, modes. */
    static void refresh(Store store, LdRec ld) {
        if (!"THERMOSTAT".equals(ld.type)) return;
        long now = Store.now();
        JsonObject h = ld.hmi;
        SiteRec s = store.sites.get(ld.siteId);
        double offset = Store.offsetHours(s);
        if (ld.boostEnd > 0) {
            JsonObject boost = h.getAsJsonObject("Boost").getAsJsonObject("Value");
            if (now >= ld.boostEnd) {
                setBoost(h, "OFF", 0, now);
                ld.boostEnd = 0;
            } else {
                boost.addProperty("Duration", (int) ((ld.boostEnd - now + 999) / 1000));
            }
        }
        JsonObject t = Schedules.templateOf(s, ld.id);
        JsonArray upcoming = new JsonArray();
        h.remove("Next");
        if (t != null) {
            if ("Schedule".equals(val(h, "ControlMode")) && now >= ld.holdUntil) {
                String p = Schedules.profileAt(t, now, offset);
                if (!p.equals(val(h, "Now")) || ld.holdUntil != 0) applyProfile(ld, p);
                ld.holdUntil = 0;
            }
            for (Object[] change : Schedules.transitions(t, now, offset, 4)) {
                JsonObject e = new JsonObject();
                e.addProperty("Offset", 0);
                e.addProperty("Profile", (String) change[1]);
                e.addProperty("Time", Schedules.nextTime((Long) change[0], offset));
                upcoming.add(e);
            }
            if (upcoming.size() > 0) {
                JsonObject next = upcoming.get(0).getAsJsonObject().deepCopy();
                if (ld.nextOverride != null && str(ld.nextOverride, "Time").equals(str(next, "Time"))) {
                    next = ld.nextOverride.deepCopy();
                } else {
                    ld.nextOverride = null;
                }
                JsonObject a = attr(null, "", true, now);
                a.add("Value", next);
                h.add("Next", a);
            }
        }
        JsonObject next4 = attr(null, "", false, now);
        next4.add("Value", upcoming);
        h.add("Next4Schedule", next4);
        modes(ld);
    }

    /** Now becomes the profile, and the setpoints its Ready Modes. */
    static void applyProfile(LdRec ld, String profile) {
        set(ld.hmi, "Now", profile);
        if (ld.settings.has(profile + "HeatSetpoint")) {
            set(ld.hmi, "HeatingSetpoint", val(ld.settings, profile + "HeatSetpoint"));
            set(ld.hmi, "CoolingSetpoint", val(ld.settings, profile + "CoolSetpoint"));
        }
    }

    /** Operating and effective heating/cooling modes from the mode, setpoints, temperature and boost. */
    static void modes(LdRec ld) {
        JsonObject h = ld.hmi;
        String mode = val(h, "Mode");
        double temp = num(h, "CurrentTemperature");
        double heat = num(h, "HeatingSetpoint");
        double cool = num(h, "CoolingSetpoint");
        String op;
        String eff;
        if ("Off".equals(mode)) {
            op = "Off";
            eff = "Off";
        } else if ("Heating".equals(mode) || "On".equals(val(h, "EmergencyHeat"))) {
            op = "Heating";
            eff = temp < heat ? "Heating" : "Off";
        } else if ("Cooling".equals(mode)) {
            op = "Cooling";
            eff = temp > cool ? "Cooling" : "Off";
        } else {
            op = temp < (heat + cool) / 2 ? "Heating" : "Cooling";
            eff = temp < heat ? "Heating" : temp > cool ? "Cooling" : "Off";
        }
        String boost = str(h.getAsJsonObject("Boost").getAsJsonObject("Value"), "State");
        if ("HEAT".equals(boost)) eff = "Heating";
        if ("COOL".equals(boost)) eff = "Cooling";
        set(h, "OperatingHCMode", op);
        set(h, "EffectiveHCMode", eff);
    }

    /** Keeps a manual change until the schedule's next change. */
    static void hold(Store store, LdRec ld) {
        SiteRec s = store.sites.get(ld.siteId);
        JsonObject t = Schedules.templateOf(s, ld.id);
        List<Object[]> next = t == null ? null : Schedules.transitions(t, Store.now(), Store.offsetHours(s), 1);
        ld.holdUntil = next == null || next.isEmpty() ? Long.MAX_VALUE : (Long) next.get(0)[0];
    }

    /** Eco IQ up asks for warmer, down for cooler: stop the opposite action, else start this one. */
    static void ecoIQStep(LdRec ld, int direction) {
        JsonObject h = ld.hmi;
        double temp = num(h, "CurrentTemperature");
        double heat = num(h, "HeatingSetpoint");
        double cool = num(h, "CoolingSetpoint");
        String eff = val(h, "EffectiveHCMode");
        if (direction > 0) {
            if ("Cooling".equals(eff)) cool = Math.max(cool, temp) + 1;
            else heat = Math.max(heat, temp) + 1;
            if (cool - heat < 2) cool = heat + 2;
        } else {
            if ("Heating".equals(eff)) heat = Math.min(heat, temp) - 1;
            else cool = Math.min(cool, temp) - 1;
            if (cool - heat < 2) heat = cool - 2;
        }
        set(h, "HeatingSetpoint", Store.num(Math.max(45, Math.min(95, heat))));
        set(h, "CoolingSetpoint", Store.num(Math.max(45, Math.min(95, cool))));
        for (String key : new String[]{"EcoIQHeatingComfortTemperature", "EcoIQCoolingComfortTemperature"}) {
            if (ld.settings.has(key)) set(ld.settings, key, Store.num(num(ld.settings, key) + direction * 0.5));
        }
    }

    static void record(Store store, LdRec ld) {
        JsonObject h = ld.hmi;
        String op = val(h, "OperatingHCMode");
        double setpoint = "Heating".equals(op) ? num(h, "HeatingSetpoint") : "Cooling".equals(op) ? num(h, "CoolingSetpoint") : Double.NaN;
        ld.history.add(new double[]{Store.now(), num(h, "CurrentTemperature"), Services.outsideF(store, store.sites.get(ld.siteId)), setpoint});
    }

    // ---- JSON out ----

    static JsonObject hmiOut(Store store, LdRec ld, Acct viewer) {
        refresh(store, ld);
        JsonObject h = ld.hmi.deepCopy();
        for (String key : HMI_TEMPERATURES) convertOut(h, key, viewer.unit, false);
        if (ld.meter != null) {
            SiteRec s = store.sites.get(ld.siteId);
            long now = Store.now();
            JsonArray profile = ld.meter.getAsJsonArray("LoadProfile");
            double demand = demandAt(ld, now, Store.offsetHours(s));
            double max = 0;
            double daily = 0;
            for (JsonElement e : profile) {
                max = Math.max(max, e.getAsDouble());
                daily += e.getAsDouble();
            }
            double delivered = ld.meter.get("Summation").getAsDouble() + daily * (now - store.epoch) / Store.DAY;
            h.add("InstantaneousDemand", attr(Store.num(demand), "kW", false, now));
            h.add("CurrentDemandPct", attr(Store.num(Math.round(demand / max * 100)), "%", false, now));
            h.add("CurrentSummationDelivered", attr(Store.num(Math.round(delivered * 10) / 10.0), "kWh", false, now));
            h.add("CurrentSummationReceived", attr("0", "kWh", false, now));
        }
        return h;
    }

    static JsonObject settingsOut(LdRec ld, Acct viewer) {
        JsonObject o = ld.settings.deepCopy();
        for (String key : SETTINGS_TEMPERATURES) convertOut(o, key, viewer.unit, false);
        for (String key : SETTINGS_DELTAS) convertOut(o, key, viewer.unit, true);
        if (o.has("TemperatureUnits")) o.getAsJsonObject("TemperatureUnits").addProperty("Value", viewer.unit);
        return o;
    }

    private static void convertOut(JsonObject o, String key, String unit, boolean delta) {
        String v = val(o, key);
        if (v == null) return;
        double f = Double.parseDouble(v);
        o.getAsJsonObject(key).addProperty("Value", Store.num(delta ? Store.deltaFromF(f, unit) : Store.fromF(f, unit)));
        o.getAsJsonObject(key).addProperty("Unit", unit);
    }

    /**
     * A posted temperature attribute in Fahrenheit (read in its own Unit, else the account's), or
     * NaN when it is missing or still shows the stored value as the poster was sent it.
     */
    private static double changedF(JsonObject in, String key, JsonObject stored, String fallbackUnit, boolean delta) {
        if (!in.has(key) || !in.get(key).isJsonObject()) return Double.NaN;
        JsonObject a = in.getAsJsonObject(key);
        String v = str(a, "Value");
        if (v == null) return Double.NaN;
        String unit = str(a, "Unit") == null || str(a, "Unit").isEmpty() ? fallbackUnit : str(a, "Unit");
        double value;
        try {
            value = Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw Fail.described(400, "invalid_request", key + " is not a number.");
        }
        double old = num(stored, key);
        if (!Double.isNaN(old) && Math.abs((delta ? Store.deltaFromF(old, unit) : Store.fromF(old, unit)) - value) < 0.01) {
            return Double.NaN;
        }
        return delta ? Store.deltaToF(value, unit) : Store.toF(value, unit);
    }

    private static void checkRange(double f) {
        if (f < 44.9 || f > 95.1) throw Fail.described(400, "invalid_request", "The setpoint is out of range.");
    }

    static double demandAt(LdRec ld, long millis, double offsetHours) {
        return ld.meter.getAsJsonArray("LoadProfile").get(Schedules.local(millis, offsetHours).getHour()).getAsDouble();
    }

    // ---- Handlers: devices ----

    /** Claims the field device with the posted Wiser code for the site. */
    Reply add(Call c) {
        JsonObject b = c.obj();
        SiteRec s = store.site(str(b, "SiteId"));
        store.manager(s, c.me);
        String code = str(b, "WiserCode") == null ? "" : str(b, "WiserCode").toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        if (!store.field.containsKey(code)) throw Fail.message(404, "No device was found for that Wiser code.");
        if (store.claimed(code)) throw Fail.message(409, "That device is already registered to a location.");
        DeviceRec d = store.claim(s, code, str(b, "DeviceName"));
        if ("THERMOSTAT".equals(d.type)) {
            JsonObject t = Schedules.defaultTemplate(s);
            if (t == null) {
                JsonObject seed = store.seed.getAsJsonObject("defaultSchedule");
                t = Schedules.template(store.newId("sched"), s.id, str(seed, "Name"), seed.getAsJsonArray("Rollups"),
                        seed.getAsJsonArray("Exceptions"), true);
                s.templates.add(t);
            }
            JsonArray ids = new JsonArray();
            for (String ld : d.logicalDevices) ids.add(ld);
            Schedules.assign(store, s, t, ids);
            for (String ld : d.logicalDevices) record(store, store.logicalDevices.get(ld));
        }
        store.activity(s, "DeviceAdded", "Device added", c.me.firstName + " added the "
                + d.type.toLowerCase(Locale.US) + " " + d.name + ".");
        return Reply.json(store.deviceJson(d));
    }

    Reply list(Call c) {
        SiteRec s = store.site(c.q("siteId"));
        store.member(s, c.me);
        JsonArray list = new JsonArray();
        for (String d : s.devices) list.add(store.deviceJson(store.devices.get(d)));
        return Reply.json(list);
    }

    Reply rename(Call c) {
        DeviceRec d = store.device(c.path[0]);
        store.manager(store.sites.get(d.siteId), c.me);
        String name = Accounts.trim(str(c.obj(), "DeviceName"));
        if (name == null) throw Fail.message(400, "A device name is required.");
        d.name = name;
        return Reply.json(store.deviceJson(d));
    }

    Reply delete(Call c) {
        DeviceRec d = store.device(c.path[0]);
        SiteRec s = store.sites.get(d.siteId);
        Member m = store.member(s, c.me);
        if (!"OWNER".equals(m.role) && !"ADMIN".equals(m.role)) throw Fail.forbidden();
        remove(store, d);
        store.activity(s, "DeviceRemoved", "Device removed", c.me.firstName + " removed " + d.name + ".");
        return Reply.ok();
    }

    /** Removes a device and its logical devices; its Wiser code can be claimed again. */
    static void remove(Store store, DeviceRec d) {
        SiteRec s = store.sites.get(d.siteId);
        s.devices.remove(d.id);
        for (String ld : d.logicalDevices) {
            for (JsonObject t : s.templates) {
                JsonArray ids = t.getAsJsonArray("LogicalDeviceIds");
                for (int i = ids.size() - 1; i >= 0; i--) {
                    if (ids.get(i).getAsString().equals(ld)) ids.remove(i);
                }
            }
            store.logicalDevices.remove(ld);
        }
        for (Member m : s.members.values()) m.deviceRoles.remove(d.id);
        store.devices.remove(d.id);
    }

    // ---- Handlers: logical devices ----

    Reply logicalDevices(Call c) {
        SiteRec s = store.site(c.q("siteId"));
        Member m = store.member(s, c.me);
        JsonArray list = new JsonArray();
        for (LdRec ld : store.siteLogicalDevices(s)) {
            if (!"NO".equals(m.deviceRoles.get(ld.deviceId))) list.add(store.logicalDeviceJson(ld, c.me));
        }
        return Reply.json(list);
    }

    Reply renameLogical(Call c) {
        LdRec ld = store.writable(c.path[0], c.me);
        String name = Accounts.trim(str(c.obj(), "Name"));
        if (name == null) throw Fail.message(400, "A name is required.");
        ld.name = name;
        JsonObject o = new JsonObject();
        o.addProperty("id", ld.id);
        o.addProperty("Name", ld.name);
        return Reply.json(o);
    }

    Reply hmi(Call c) {
        return Reply.json(hmiOut(store, store.readable(c.path[0], c.me), c.me));
    }

    /**
     * Takes a posted HMI. Command BOOST starts or ends a comfort boost from Boost; ECOIQ UP/DOWN
     * nudges Eco IQ; otherwise the changed writable values apply: a new Now brings its Ready Mode
     * setpoints, new setpoints make Now Manual; both hold until the schedule's next change.
     */
    Reply putHmi(Call c) {
        LdRec ld = thermostat(store.writable(c.path[0], c.me));
        refresh(store, ld);
        JsonObject in = c.obj();
        JsonObject h = ld.hmi;
        SiteRec s = store.sites.get(ld.siteId);
        long now = Store.now();
        String command = str(in, "Command");
        String said = null;
        if ("BOOST".equals(command)) {
            JsonObject boost = in.has("Boost") && in.get("Boost").isJsonObject() ? in.getAsJsonObject("Boost").getAsJsonObject("Value") : null;
            String state = boost == null ? "OFF" : str(boost, "State");
            int seconds = boost == null || !boost.has("Duration") ? 0 : Math.min(3600, boost.get("Duration").getAsInt());
            if (("HEAT".equals(state) || "COOL".equals(state)) && seconds > 1) {
                ld.boostEnd = now + seconds * 1000L;
                setBoost(h, state, seconds, now);
                said = "boosted " + (state.equals("HEAT") ? "heating" : "cooling") + " on " + ld.name + " for " + (seconds / 60) + " minutes";
            } else {
                ld.boostEnd = 0;
                setBoost(h, "OFF", 0, now);
                said = "ended the comfort boost on " + ld.name;
            }
        } else if ("ECOIQ UP".equals(command) || "ECOIQ DOWN".equals(command)) {
            if (!ld.profile.has("HasEcoIQ") || !ld.profile.get("HasEcoIQ").getAsBoolean()) {
                throw Fail.described(400, "invalid_request", "This thermostat has no Eco IQ.");
            }
            modes(ld);
            ecoIQStep(ld, command.endsWith("UP") ? 1 : -1);
            hold(store, ld);
            said = "asked Eco IQ on " + ld.name + " for " + (command.endsWith("UP") ? "warmer" : "cooler");
        } else if (command != null) {
            throw Fail.described(400, "invalid_request", "Unknown command " + command + ".");
        } else {
            said = merge(ld, in, c.me);
        }
        modes(ld);
        if (said != null) {
            record(store, ld);
            store.activity(s, "SetpointChange", "Thermostat changed", c.me.firstName + " " + said + ".");
        }
        return Reply.json(hmiOut(store, ld, c.me));
    }

    private String merge(LdRec ld, JsonObject in, Acct me) {
        JsonObject h = ld.hmi;
        String said = null;
        String[][] choices = {{"Mode", "Heating", "Cooling", "Auto", "Off"}, {"Fan", "Auto", "On", "Cycle"},
                {"EcoIQState", "ENABLED", "DISABLED", "SUSPENDED"}, {"ControlMode", "Schedule", "Manual"},
                {"EmergencyHeat", "On", "Off"}};
        for (String[] choice : choices) {
            String v = val(in, choice[0]);
            if (v == null || v.equals(val(h, choice[0]))) continue;
            boolean known = false;
            for (int i = 1; i < choice.length; i++) known |= choice[i].equals(v);
            if (!known) throw Fail.described(400, "invalid_request", choice[0] + " cannot be " + v + ".");
            set(h, choice[0], v);
            said = "set " + choice[0].replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase(Locale.US) + " on " + ld.name + " to " + v;
            if (choice[0].equals("ControlMode")) ld.holdUntil = "Schedule".equals(v) ? 0 : Long.MAX_VALUE;
        }
        String cycle = val(in, "FanCycleDuration");
        if (cycle != null && !cycle.equals(val(h, "FanCycleDuration"))) {
            if (!cycle.matches("\\d+(\\.\\d+)?")) throw Fail.described(400, "invalid_request", "FanCycleDuration must be minutes.");
            set(h, "FanCycleDuration", cycle);
            said = "set the fan cycle on " + ld.name + " to " + cycle + " minutes";
        }
        String now = val(in, "Now");
        double heat = changedF(in, "HeatingSetpoint", h, me.unit, false);
        double cool = changedF(in, "CoolingSetpoint", h, me.unit, false);
        boolean heatChanged = !Double.isNaN(heat);
        boolean coolChanged = !Double.isNaN(cool);
        if (now != null && !now.equals(val(h, "Now")) && ld.settings.has(now + "HeatSetpoint")) {
            applyProfile(ld, now);
            hold(store, ld);
            said = "switched " + ld.name + " to " + now;
        } else if (heatChanged || coolChanged) {
            if (heatChanged) {
                checkRange(heat);
                set(h, "HeatingSetpoint", Store.num(Math.round(heat * 100) / 100.0));
            }
            if (coolChanged) {
                checkRange(cool);
                set(h, "CoolingSetpoint", Store.num(Math.round(cool * 100) / 100.0));
            }
            set(h, "Now", "Manual");
            hold(store, ld);
            double shown = heatChanged ? heat : cool;
            said = "set " + ld.name + " to " + (heatChanged ? "heat" : "cool") + " at "
                    + Store.num(Store.fromF(shown, me.unit)) + "\u00b0" + me.unit;
        }
        JsonObject next = in.has("Next") && in.get("Next").isJsonObject() && in.getAsJsonObject("Next").get("Value") != null
                && in.getAsJsonObject("Next").get("Value").isJsonObject() ? in.getAsJsonObject("Next").getAsJsonObject("Value") : null;
        JsonObject current = h.has("Next") ? h.getAsJsonObject("Next").getAsJsonObject("Value") : null;
        if (next != null && current != null && (!String.valueOf(str(next, "Profile")).equals(str(current, "Profile"))
                || next.has("Offset") && next.get("Offset").getAsInt() != current.get("Offset").getAsInt())) {
            JsonObject override = new JsonObject();
            override.addProperty("Offset", next.has("Offset") ? next.get("Offset").getAsInt() : 0);
            override.addProperty("Profile", str(next, "Profile") == null ? str(current, "Profile") : str(next, "Profile"));
            override.addProperty("Time", str(current, "Time"));
            ld.nextOverride = override;
            said = "changed the next period on " + ld.name + " to " + str(override, "Profile");
        }
        return said;
    }

    private static LdRec thermostat(LdRec ld) {
        if (!"THERMOSTAT".equals(ld.type)) throw Fail.described(400, "invalid_request", "This device has no thermostat controls.");
        return ld;
    }

    /** Takes the Home/Away/Sleep/Vacation setpoints (Ready Modes); the running profile follows at once. */
    Reply putSettings(Call c) {
        LdRec ld = thermostat(store.writable(c.path[0], c.me));
        refresh(store, ld);
        JsonObject in = c.obj();
        for (String p : PROFILES) {
            double heat = changedF(in, p + "HeatSetpoint", ld.settings, c.me.unit, false);
            double cool = changedF(in, p + "CoolSetpoint", ld.settings, c.me.unit, false);
            if (Double.isNaN(heat)) heat = num(ld.settings, p + "HeatSetpoint");
            if (Double.isNaN(cool)) cool = num(ld.settings, p + "CoolSetpoint");
            checkRange(heat);
            checkRange(cool);
            if (heat >= cool) throw Fail.described(400, "invalid_request", "The " + p + " heat setpoint must be below its cool setpoint.");
            set(ld.settings, p + "HeatSetpoint", Store.num(Math.round(heat * 100) / 100.0));
            set(ld.settings, p + "CoolSetpoint", Store.num(Math.round(cool * 100) / 100.0));
        }
        String running = val(ld.hmi, "Now");
        if (running != null && ld.settings.has(running + "HeatSetpoint")) applyProfile(ld, running);
        modes(ld);
        store.activity(store.sites.get(ld.siteId), "SetpointChange", "Ready Modes changed",
                c.me.firstName + " changed the Ready Modes of " + ld.name + ".");
        return Reply.json(settingsOut(ld, c.me));
    }

    /** Takes the Eco IQ comfort temperatures and limit; the initial setup also turns Eco IQ on. */
    Reply putEcoIQConfig(Call c) {
        LdRec ld = thermostat(store.writable(c.path[0], c.me));
        if (!ld.profile.has("HasEcoIQ") || !ld.profile.get("HasEcoIQ").getAsBoolean()) {
            throw Fail.described(400, "invalid_request", "This thermostat has no Eco IQ.");
        }
        JsonObject in = c.obj();
        String unit = c.q("unit") == null ? c.me.unit : c.q("unit");
        for (String key : new String[]{"EcoIQHeatingComfortTemperature", "EcoIQCoolingComfortTemperature", "EcoIQLimitOffset"}) {
            boolean delta = key.equals("EcoIQLimitOffset");
            double v = changedF(in, key, ld.settings, unit, delta);
            if (Double.isNaN(v)) continue;
            if (!delta) checkRange(v);
            if (!ld.settings.has(key)) ld.settings.add(key, attr("0", "F", true, Store.now()));
            set(ld.settings, key, Store.num(Math.round(v * 100) / 100.0));
        }
        if ("true".equalsIgnoreCase(c.q("initialSetup"))) set(ld.hmi, "EcoIQState", "ENABLED");
        return Reply.json(settingsOut(ld, c.me));
    }

    Reply history(Call c) {
        LdRec ld = thermostat(store.readable(c.path[0], c.me));
        long since = Store.now() - Store.DAY;
        JsonArray data = new JsonArray();
        for (double[] p : ld.history) {
            if (p[0] < since) continue;
            JsonObject o = new JsonObject();
            o.addProperty("Time", Store.iso((long) p[0], 0));
            o.addProperty("InsideTemp", Store.fromF(p[1], c.me.unit));
            if (!Double.isNaN(p[2])) o.addProperty("OutsideTemp", Store.fromF(p[2], c.me.unit));
            if (!Double.isNaN(p[3])) o.addProperty("Setpoint", Store.fromF(p[3], c.me.unit));
            data.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("UoM", c.me.unit);
        o.addProperty("IsTestData", false);
        o.add("Data", data);
        return Reply.json(o);
    }

    /** The meter's hourly demand over the last day. */
    Reply meterData(Call c) {
        LdRec ld = store.readable(c.path[0], c.me);
        if (ld.meter == null) throw Fail.described(400, "invalid_request", "This device is not a meter.");
        double offset = Store.offsetHours(store.sites.get(ld.siteId));
        long hour = Store.now() / Store.HOUR * Store.HOUR;
        JsonArray data = new JsonArray();
        for (int i = 23; i >= 0; i--) {
            long t = hour - i * Store.HOUR;
            JsonObject p = new JsonObject();
            p.addProperty("Time", Store.iso(t, 0));
            p.addProperty("Value", Store.num(demandAt(ld, t, offset)));
            data.add(p);
        }
        JsonObject o = new JsonObject();
        o.addProperty("Device", ld.deviceId);
        o.addProperty("Attribute", "InstantaneousDemand");
        o.addProperty("QueryType", "Hourly");
        o.addProperty("CalcType", "Average");
        o.addProperty("ValueUoM", str(ld.meter, "UnitOfMeasure"));
        o.addProperty("isTestData", false);
        o.add("Data", data);
        return Reply.json(o);
    }
}
