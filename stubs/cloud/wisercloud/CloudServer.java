/*
 * Stands in for the app's cloud service: a small HTTP server on the loopback interface that keeps
 * its state in memory, starts from the plain data in stubs/cloud/seed.json, and answers what
 * comms/Comms, comms/WiserRequest (Volley) and MainActivity send. Mails it "sends" land in an
 * outbox that it prints and serves (GET /outbox).
 */
package wisercloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cloud replacement. Tests start it with start(0), point the app at url() through the
 * wiser.url system property, reset() it to the seed between tests and read mailed codes and
 * links from outbox().
 */
public final class CloudServer {

    /** A mail the service sent. */
    public static final class Mail {
        public final String to;
        public final String subject;
        public final String body;

        Mail(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }

        @Override
        public String toString() {
            return "To: " + to + "\nSubject: " + subject + "\n\n" + body;
        }
    }

    interface Handler {
        Reply handle(Call call);
    }

    /** One request as the handlers see it. */
    static final class Call {
        String method;
        String[] path;
        Map<String, String> query = new HashMap<>();
        String body;
        String token;
        Store.Acct me;

        String q(String name) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        JsonObject obj() {
            JsonElement e = parse();
            if (!e.isJsonObject()) throw Fail.message(400, "The request is invalid.");
            return e.getAsJsonObject();
        }

        JsonArray arr() {
            JsonElement e = parse();
            if (!e.isJsonArray()) throw Fail.message(400, "The request is invalid.");
            return e.getAsJsonArray();
        }

        private JsonElement parse() {
            try {
                JsonElement e = body == null || body.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(body);
                return e.isJsonNull() ? new JsonObject() : e;
            } catch (RuntimeException e) {
                throw Fail.message(400, "The request is invalid.");
            }
        }
    }

    /** A response. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] data;

        Reply(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }

        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(JsonElement body) {
            return json(200, body);
        }

        static Reply ok() {
            return new Reply(200, "application/json; charset=utf-8", new byte[0]);
        }
    }

    /** Ends a request with an error reply. */
    static final class Fail extends RuntimeException {
        final Reply reply;

        Fail(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }

        /** {"Message": text}, the form of the service's API errors. */
        static Fail message(int status, String text) {
            JsonObject o = new JsonObject();
            o.addProperty("Message", text);
            return new Fail(Reply.json(status, o));
        }

        static Fail forbidden() {
            return message(403, "Resource is Forbidden");
        }

        /** {"error", "error_description"}, the form of the token endpoint's and validation errors. */
        static Fail described(int status, String error, String description) {
            JsonObject o = new JsonObject();
            o.addProperty("error", error);
            o.addProperty("error_description", description);
            return new Fail(Reply.json(status, o));
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String regex, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.auth = auth;
            this.handler = handler;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final List<Route> routes = new ArrayList<>();
    final Store store;

    private CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        store = new Store(this);
        Accounts a = new Accounts(store);
        Sites s = new Sites(store);
        Schedules sc = new Schedules(store);
        Devices d = new Devices(store);
        Services x = new Services(store);

        open("POST", "/Login", a::token);
        open("POST", "/api/Account/Register", a::register);
        open("POST", "/api/Account/ForgotPassword", a::forgotPassword);
        open("POST", "/api/Account/SetForgotPassword", a::resetPassword);
        api("POST", "/api/Account/Logout", a::logout);
        api("GET", "/api/Account", a::get);
        api("GET", "/api/Account/Rollup", a::rollup);
        api("PUT", "/api/Account", a::put);
        api("DELETE", "/api/Account", a::delete);
        api("POST", "/api/Account/ChangePassword", a::changePassword);
        api("POST", "/api/Account/ChangeEmail", a::changeEmail);
        api("POST", "/api/Account/ResendVerification", a::resendVerification);
        api("POST", "/api/Account/VerifyEmail", a::verifyEmail);
        api("POST", "/api/Invite", a::invite);
        api("PUT", "/api/Invite", a::answerInvite);
        api("GET", "/api/Invite", a::invites);

        api("GET", "/api/Site", s::list);
        api("POST", "/api/Site", s::create);
        api("GET", "/api/Site/GetNormalizedAddress", s::normalize);
        api("POST", "/api/Site/AddDevice", d::add);
        api("PUT", "/api/Site/([^/]+)", s::put);
        api("DELETE", "/api/Site/([^/]+)", s::delete);
        api("PUT", "/api/Site/([^/]+)/Address", s::putAddress);
        api("PUT", "/api/Site/([^/]+)/Utility", s::putUtility);
        api("GET", "/api/Theme/([^/]+)", s::theme);
        api("GET", "/api/Access", s::access);
        api("PUT", "/api/Access", s::putAccess);
        api("GET", "/api/Utility", s::utilities);
        api("GET", "/api/Utility/([^/]+)/RatePlans", s::ratePlans);

        api("GET", "/api/Site/([^/]+)/ScheduleTemplate", sc::list);
        api("POST", "/api/Site/([^/]+)/ScheduleTemplate", sc::create);
        api("PUT", "/api/Site/([^/]+)/ScheduleTemplateRollup", sc::putAll);
        api("DELETE", "/api/Site/([^/]+)/ScheduleTemplate/([^/]+)", sc::delete);
        api("POST", "/api/Site/([^/]+)/ScheduleTemplate/([^/]+)/SchedulePeriod", sc::addPeriod);
        api("PUT", "/api/Site/([^/]+)/ScheduleTemplate/([^/]+)/SchedulePeriod", sc::putPeriod);
        api("DELETE", "/api/Site/([^/]+)/ScheduleTemplate/([^/]+)/SchedulePeriod", sc::deletePeriod);

        api("GET", "/api/Device", d::list);
        api("PATCH", "/api/Device/([^/]+)", d::rename);
        api("DELETE", "/api/Device/([^/]+)", d::delete);
        api("GET", "/api/LogicalDevice", d::logicalDevices);
        api("PUT", "/api/LogicalDevice/([^/]+)", d::renameLogical);
        api("GET", "/api/LogicalDevice/([^/]+)/HMI", d::hmi);
        api("PUT", "/api/LogicalDevice/([^/]+)/HMI", d::putHmi);
        api("PUT", "/api/LogicalDevice/([^/]+)/Settings", d::putSettings);
        api("PUT", "/api/LogicalDevice/([^/]+)/EcoIQConfig", d::putEcoIQConfig);
        api("GET", "/api/LogicalDevice/([^/]+)/HistoricalData", d::history);
        api("GET", "/api/LogicalDevice/([^/]+)/MeterData", d::meterData);

        api("GET", "/api/Site/([^/]+)/Weather", x::weather);
        api("GET", "/api/Site/([^/]+)/HourlyWeather", x::hourlyWeather);
        api("GET", "/api/SiteNotifications/Feed", x::feed);
        api("GET", "/api/SiteNotifications/BadgeCount", x::badges);
        api("POST", "/api/SiteNotifications/ClearBadges", x::clearBadges);
        api("GET", "/api/SiteNotifications/Options", x::notificationOptions);
        api("GET", "/api/DemandResponse", x::demandResponse);
        api("PUT", "/api/DemandResponse/([^/]+)", x::optStatus);
        open("GET", "/photos/search", x::photoSearch);
        open("GET", "/photos/people", x::person);
        open("GET", "/photos/([^/]+)/([^/_]+)_([^/.]+)\\.png", x::photo);
        open("GET", "/static/logos/([^/.]+)\\.png", x::logo);
        open("GET", "/outbox", c -> {
            JsonArray mails = new JsonArray();
            for (Mail m : store.outbox) {
                JsonObject o = new JsonObject();
                o.addProperty("to", m.to);
                o.addProperty("subject", m.subject);
                o.addProperty("body", m.body);
                mails.add(o);
            }
            return Reply.json(mails);
        });

        http.createContext("/", this::exchange);
        http.setExecutor(executor);
    }

    private void open(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, false, handler));
    }

    private void api(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, true, handler));
    }

    /** Starts the service on 127.0.0.1; port 0 takes any free port. */
    public static CloudServer start(int port) {
        try {
            CloudServer server = new CloudServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("The cloud replacement could not start: " + e, e);
        }
    }

    /** The base URL, http://127.0.0.1:port, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Back to the seed: every change, session and mail is dropped. */
    public void reset() {
        synchronized (store) {
            store.load();
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The mails sent since the last reset, oldest first. */
    public List<Mail> outbox() {
        synchronized (store) {
            return new ArrayList<>(store.outbox);
        }
    }

    /** Runs the service alone: java wisercloud.CloudServer [port]. */
    public static void main(String[] args) {
        CloudServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Cloud replacement listening at " + server.url());
        System.out.println("Point the app at it with -Dwiser.url=" + server.url());
    }

    // ---- HTTP plumbing ----

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (Fail f) {
            reply = f.reply;
        } catch (RuntimeException e) {
            JsonObject o = new JsonObject();
            o.addProperty("Message", "An error has occurred.");
            o.addProperty("ExceptionMessage", e.toString());
            reply = Reply.json(500, o);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
        if (reply.data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.data);
            }
        }
        ex.close();
    }

    private Reply dispatch(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            method = override.toUpperCase();
        }
        String path = ex.getRequestURI().getRawPath();
        Call call = new Call();
        call.method = method;
        call.body = read(ex.getRequestBody());
        parseQuery(ex.getRequestURI().getRawQuery(), call.query);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(call.body, call.query);
        }

        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(method)) continue;
            call.path = new String[m.groupCount()];
            for (int i = 0; i < call.path.length; i++) {
                call.path[i] = decode(m.group(i + 1));
            }
            synchronized (store) {
                if (route.auth) {
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    call.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
                    call.me = store.bearer(auth);
                    if (call.me == null) {
                        throw Fail.message(401, "Authorization has been denied for this request.");
                    }
                }
                return route.handler.handle(call);
            }
        }
        if (pathKnown) {
            throw Fail.message(405, "The requested resource does not support http method '" + method + "'.");
        }
        throw Fail.message(404, "No HTTP resource was found that matches the request URI.");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) into.put(decode(pair), "");
            else into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
