// Local stand-in for the app's API server (and for the Facebook Graph routes that the Facebook
// stand-in calls). It replaces the remote server the app reaches through Volley: a small HTTP
// server on this machine only, holding its state in memory, seeded from stubs/data/server-data.json.
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Run with {@code java -cp <gson jar>:<classes> localserver.LocalServer [port]} (port also from
 * -Dserver.port, default 18080; data file from -Dserver.data; label of new accounts from
 * -Dserver.label, default "native"). Tests use {@link #start(int)}, {@link #reset()},
 * {@link #setNewAccountLabel(String)}, {@link #setSwipeLimit(int)}, {@link #account(String)},
 * {@link #resetRequests()} and {@link #stop()}.
 */
public class LocalServer implements HttpHandler {
    static final String API_SECRET = "local-api-secret";
    private static final double EARTH_RADIUS_MILES = 3958.8;
    private static LocalServer running;

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final ExecutorService executor;
    private final int port;
    private final String base;

    private String newAccountLabel;
    private int swipeLimit;
    private long swipePeriodMs;
    private int ratingSwipes;
    private int seq;
    private final Map<String, Person> people = new LinkedHashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<FacebookUser> facebookUsers = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<String> resetRequests = new ArrayList<>();

    // ---- data file shapes and state ----

    static class Data {
        int swipeLimit = 50;
        int swipePeriodHours = 12;
        int ratingSwipes = 30;
        List<Person> people = new ArrayList<>();
        List<FacebookUser> facebookUsers = new ArrayList<>();
    }

    static class Picture {
        String id;
        String file;
        int status = 1;
    }

    static class Account {
        String id, email, username, password, label, source, facebookId, pushToken;
    }

    /** A profile; it has an account when someone can log in as it. */
    static class Person {
        String id, name, username, gender, orientation, bio;
        int age;
        Double lat, lon;
        boolean likesEveryone;
        Account account;
        List<Picture> images = new ArrayList<>();
        /** profile id -> "right" or "left" */
        Map<String, String> swipes = new LinkedHashMap<>();
        Set<String> blocked = new HashSet<>();
        int totalSwipes;
        long periodStart;
        int periodUsed;
    }

    static class FacebookUser {
        String id, accessToken, first_name, last_name, email;
        List<Album> albums = new ArrayList<>();
    }

    static class Album {
        String id, name;
        List<Picture> photos = new ArrayList<>();
    }

    /** A device token issued by auth/token; login and signup tie it to a person. */
    static class Session {
        String gender;
        Double lat, lon;
        Person person;
    }

    static class Reply {
        int status;
        String type;
        byte[] body;
        String token;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    // ---- life cycle ----

    private LocalServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this);
        this.port = http.getAddress().getPort();
        base = "http://localhost:" + this.port + "/";
        reset();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("server.port", 18080);
        LocalServer server = start(port);
        System.out.println("Local API server on " + server.base);
    }

    /** Starts the server on localhost:port, or returns the one already running on that port. */
    public static synchronized LocalServer start(int port) {
        if (running != null && running.port == port) return running;
        try {
            LocalServer server = new LocalServer(port);
            server.http.start();
            running = server;
            return server;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        synchronized (LocalServer.class) {
            if (running == this) running = null;
        }
    }

    public synchronized void setNewAccountLabel(String label) {
        newAccountLabel = label;
    }

    public synchronized void setSwipeLimit(int limit) {
        swipeLimit = limit;
    }

    /** For tests: what the server holds for the account that logs in as login (username or email), or null. */
    public synchronized Map<String, Object> account(String login) {
        Person p = personByLogin(login);
        if (p == null) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", p.name);
        m.put("age", p.age);
        m.put("gender", p.gender);
        m.put("orientation", p.orientation);
        m.put("lat", p.lat);
        m.put("lon", p.lon);
        m.put("email", p.account.email);
        m.put("password", p.account.password);
        m.put("label", p.account.label);
        m.put("source", p.account.source);
        m.put("facebookId", p.account.facebookId);
        m.put("pushToken", p.account.pushToken);
        return m;
    }

    /** For tests: the emails a password reset was asked for, oldest first. */
    public synchronized List<String> resetRequests() {
        return new ArrayList<>(resetRequests);
    }

    /** The reports received since the last reset, for tests. */
    public synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    /** Whether the person has blocked the other, for tests. */
    public synchronized boolean hasBlocked(String personId, String otherId) {
        return people.containsKey(personId) && people.get(personId).blocked.contains(otherId);
    }

    /** Forgets everything (tokens, accounts made, swipes, uploads) and re-reads the data file. */
    public synchronized void reset() {
        File dataFile = new File(System.getProperty("server.data", "stubs/data/server-data.json"));
        File imgDir = new File(dataFile.getAbsoluteFile().getParentFile(), "img");
        Data data;
        try {
            data = gson.fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), Data.class);
            people.clear();
            pictures.clear();
            sessions.clear();
            facebookUsers.clear();
            reports.clear();
            resetRequests.clear();
            seq = 0;
            for (Person p : data.people) {
                people.put(p.id, p);
                for (Picture pic : p.images) pictures.put(pic.id, Files.readAllBytes(new File(imgDir, pic.file).toPath()));
            }
            for (FacebookUser fb : data.facebookUsers) {
                facebookUsers.add(fb);
                for (Album album : fb.albums) {
                    for (Picture pic : album.photos) pictures.put(pic.id, Files.readAllBytes(new File(imgDir, pic.file).toPath()));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + dataFile.getAbsolutePath(), e);
        }
        swipeLimit = data.swipeLimit;
        swipePeriodMs = data.swipePeriodHours * 3600_000L;
        ratingSwipes = data.ratingSwipes;
        newAccountLabel = System.getProperty("server.label", "native");
    }

    /** For tests: sets (type "right"/"left") or, with null, removes the swipe of one person on another. */
    public synchronized void setSwipe(String fromId, String toId, String type) {
        if (type == null) people.get(fromId).swipes.remove(toId);
        else people.get(fromId).swipes.put(toId, type);
    }

    /** For tests: the swipe ("right"/"left") one person made on another, or null. */
    public synchronized String swipeOf(String fromId, String toId) {
        return people.get(fromId).swipes.get(toId);
    }

    /** For tests: the ratingSwipes that app/settings gives. */
    public synchronized void setRatingSwipes(int count) {
        ratingSwipes = count;
    }

    /** For tests: a person's location as {lat, lon}, or null. */
    public synchronized double[] locationOf(String personId) {
        Person p = people.get(personId);
        return p.lat == null || p.lon == null ? null : new double[]{p.lat, p.lon};
    }

    /** For tests: takes away a person's pictures. */
    public synchronized void dropPictures(String personId) {
        people.get(personId).images.clear();
    }

    // ---- HTTP plumbing ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                reply = route(ex, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (reply.token != null) ex.getResponseHeaders().set("x-token", reply.token);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply route(HttpExchange ex, byte[] body) {
        String method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        if (path.startsWith("/")) path = path.substring(1);
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());

        if (path.equals("tos") && method.equals("GET")) {
            return html(200, "<h1>Terms of Service</h1><p>These are the terms of the local test service. "
                    + "Be kind, be honest, and only upload pictures of yourself.</p>");
        }
        if (path.startsWith("register/") && method.equals("GET")) {
            Person p = personByAccountId(path.substring("register/".length()));
            if (p == null) return html(404, "<h1>Unknown registration</h1>");
            return html(200, "<h1>Complete your registration</h1><p>Welcome, " + p.account.username
                    + ". Your account (" + p.account.label + ") is waiting for you here.</p>");
        }
        if (path.startsWith("img/") && method.equals("GET")) {
            String id = path.substring("img/".length());
            if (id.endsWith(".jpg")) id = id.substring(0, id.length() - 4);
            byte[] bytes = pictures.get(id);
            if (bytes == null) return error(404, "No such picture");
            return new Reply(200, "image/jpeg", bytes);
        }
        if (path.startsWith("graph/") && method.equals("GET")) {
            return graph(path.substring("graph/".length()), query);
        }
        if (!path.startsWith("api/v1/")) return error(404, "Not found");
        path = path.substring("api/v1/".length());

        if (path.equals("auth/token") && method.equals("POST")) return token(parse(body));
        String token = ex.getRequestHeaders().getFirst("X-TOKEN");
        Session session = token == null ? null : sessions.get(token);
        if (session == null) return error(401, "Missing or unknown token");
        String route = method + " " + path;
        switch (route) {
            case "POST auth/label": return label(session, parse(body));
            case "POST auth/check": return check(parse(body));
            case "POST auth/signup": return signup(session, token, parse(body));
            case "POST auth/login": return login(session, token, parse(body));
            case "POST auth/reset": return resetPassword(parse(body));
            case "GET app/settings": return settings();
            case "GET me/profile":
                if (session.person == null) return ok(object("profile", null), null);
                return ok(object("profile", meJson(session.person)), null);
        }
        Person me = session.person;
        if (me == null) return error(401, "Not logged in");
        String[] parts = path.split("/");
        switch (route) {
            case "PUT me": return updateMe(me, parse(body));
            case "PUT me/password": return changePassword(me, parse(body));
            case "PUT me/device":
                me.account.pushToken = str(parse(body), "token");
                return ok(new JsonObject(), null);
            case "PUT me/profile/location": return updateLocation(me, parse(body));
            case "PATCH me/profile/avatar": return setAvatar(me, parse(body));
            case "POST me/profile/images": return addPicture(me, null, body);
            case "GET me/profile/relations": return relations(me, "matched".equals(query.get("search")));
            case "POST me/profile/relations": return swipe(me, parse(body));
            case "GET profiles": return profiles(me, query);
        }
        if (parts.length == 4 && path.startsWith("me/profile/images/")) {
            if (method.equals("PUT")) return addPicture(me, parts[3], body);
            if (method.equals("DELETE")) return deletePicture(me, parts[3]);
        }
        if (parts.length >= 2 && parts[0].equals("profiles")) {
            Person other = people.get(parts[1]);
            if (other == null || other == me) return error(404, "No such profile");
            if (parts.length == 2 && method.equals("GET")) return ok(object("profile", profileJson(me, other)), null);
            if (parts.length == 3 && parts[2].equals("block") && method.equals("PUT")) {
                me.blocked.add(other.id);
                return ok(new JsonObject(), null);
            }
            if (parts.length == 3 && parts[2].equals("report") && method.equals("PUT")) return report(me, other, parse(body));
        }
        return error(404, "Not found: " + method + " " + path);
    }

    // ---- auth ----

    private Reply token(JsonObject in) {
        if (!API_SECRET.equals(str(in, "secret"))) return error(403, "Wrong secret");
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session());
        Reply r = ok(new JsonObject(), null);
        r.token = token;
        return r;
    }

    private Reply label(Session s, JsonObject in) {
        s.lat = dbl(in, "lat");
        s.lon = dbl(in, "lon");
        s.gender = str(in, "gender");
        JsonObject user = new JsonObject();
        user.addProperty("label", newAccountLabel);
        return ok(object("user", user), null);
    }

    private Reply check(JsonObject in) {
        String email = str(in, "email");
        String username = str(in, "username");
        if (email == null && username == null) return error(400, "Give an email or a username");
        if (email != null && personByLogin(email) != null) return error(409, "Email already in use");
        if (username != null && usernameTaken(username)) return error(409, "Username already in use");
        return ok(new JsonObject(), null);
    }

    private Reply signup(Session s, String token, JsonObject in) {
        for (String key : new String[]{"email", "username", "password", "age", "name", "orientation"}) {
            if (str(in, key) == null || str(in, key).isEmpty()) return error(400, "Missing " + key);
        }
        String email = str(in, "email").toLowerCase();
        String username = str(in, "username").toLowerCase();
        if (personByLogin(email) != null) return error(409, "Email already in use");
        if (usernameTaken(username)) return error(409, "Username already in use");
        String facebookId = null;
        if (str(in, "facebook") != null) {
            facebookId = facebookKey(str(in, "facebook"));
            if (personByFacebook(facebookId) != null) return error(409, "Facebook account already in use");
        }
        Person p = new Person();
        p.id = newId("p");
        p.name = str(in, "name");
        p.username = username;
        p.age = (int) Double.parseDouble(str(in, "age"));
        p.orientation = str(in, "orientation");
        p.gender = s.gender;
        p.lat = s.lat;
        p.lon = s.lon;
        Account a = new Account();
        a.id = newId("u");
        a.email = email;
        a.username = username;
        a.password = str(in, "password");
        a.label = newAccountLabel;
        a.source = facebookId != null ? "facebook" : "email";
        a.facebookId = facebookId;
        a.pushToken = str(in, "device");
        p.account = a;
        people.put(p.id, p);
        s.person = p;
        return loggedIn(p, token);
    }

    private Reply login(Session s, String token, JsonObject in) {
        Person p;
        if (str(in, "facebook") != null) {
            p = personByFacebook(facebookKey(str(in, "facebook")));
            if (p == null) return error(403, "No account for this Facebook user");
        } else {
            String login = str(in, "username") != null ? str(in, "username") : str(in, "email");
            p = login == null ? null : personByLogin(login);
            if (p == null || !p.account.password.equals(str(in, "password"))) {
                return error(401, "Wrong username or password");
            }
        }
        if (str(in, "device") != null) p.account.pushToken = str(in, "device");
        s.person = p;
        return loggedIn(p, token);
    }

    private Reply loggedIn(Person p, String token) {
        JsonObject data = object("user", userJson(p));
        data.add("profile", profileJson(p, p));
        Reply r = ok(data, null);
        r.token = token;
        return r;
    }

    private Reply resetPassword(JsonObject in) {
        String email = str(in, "email");
        Person p = email == null ? null : personByLogin(email);
        if (p == null || !email.equalsIgnoreCase(p.account.email)) return error(404, "No account with this email");
        resetRequests.add(p.account.email);
        return ok(new JsonObject(), null);
    }

    private Reply settings() {
        JsonObject settings = new JsonObject();
        settings.addProperty("ratingSwipes", ratingSwipes);
        return ok(object("settings", settings), null);
    }

    // ---- me ----

    private Reply updateMe(Person me, JsonObject in) {
        JsonObject profile = in.has("profile") && in.get("profile").isJsonObject() ? in.getAsJsonObject("profile") : new JsonObject();
        if (str(profile, "name") != null) me.name = str(profile, "name");
        if (str(profile, "bio") != null) me.bio = str(profile, "bio");
        return ok(object("profile", profileJson(me, me)), null);
    }

    private Reply changePassword(Person me, JsonObject in) {
        if (!me.account.password.equals(str(in, "previous"))) return error(403, "Old password is wrong");
        String password = str(in, "password");
        if (password == null || password.isEmpty()) return error(400, "Missing password");
        me.account.password = password;
        return ok(new JsonObject(), null);
    }

    private Reply updateLocation(Person me, JsonObject in) {
        JsonObject loc = in.has("location") && in.get("location").isJsonObject() ? in.getAsJsonObject("location") : null;
        if (loc == null || dbl(loc, "lat") == null || dbl(loc, "lon") == null) return error(400, "Missing location");
        me.lat = dbl(loc, "lat");
        me.lon = dbl(loc, "lon");
        return ok(new JsonObject(), null);
    }

    private Reply setAvatar(Person me, JsonObject in) {
        Picture pic = pictureOf(me, str(in, "avatar"));
        if (pic == null) return error(404, "No such image");
        if (pic.status < 0) return error(403, "This image was rejected");
        me.images.remove(pic);
        me.images.add(0, pic);
        return ok(object("profile", profileJson(me, me)), null);
    }

    /** POST (replaceId null) adds a picture; PUT puts a new picture in the place of replaceId. */
    private Reply addPicture(Person me, String replaceId, byte[] body) {
        if (body.length == 0) return error(400, "Empty image");
        int index = me.images.size();
        if (replaceId != null) {
            Picture old = pictureOf(me, replaceId);
            if (old == null) return error(404, "No such image");
            index = me.images.indexOf(old);
            me.images.remove(index);
            pictures.remove(old.id);
        }
        Picture pic = new Picture();
        pic.id = newId("img");
        me.images.add(index, pic);
        pictures.put(pic.id, body);
        return ok(object("image", pictureJson(pic)), null);
    }

    private Reply deletePicture(Person me, String id) {
        Picture pic = pictureOf(me, id);
        if (pic == null) return error(404, "No such image");
        me.images.remove(pic);
        pictures.remove(pic.id);
        return ok(new JsonObject(), null);
    }

    // ---- people, swipes, matches ----

    private Reply profiles(Person me, Map<String, String> query) {
        JsonObject meta = swipeMeta(me);
        if (swipesLeft(me) == 0) return json(429, envelope(new JsonArray(), meta));
        int minAge = (int) number(query.get("filter[age][0]"), 0);
        int maxAge = (int) number(query.get("filter[age][1]"), Integer.MAX_VALUE);
        double maxDistance = number(query.get("filter[distance]"), Double.MAX_VALUE);
        Set<String> ignore = new HashSet<>();
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (e.getKey().startsWith("ignore")) ignore.add(e.getValue());
        }
        JsonArray list = new JsonArray();
        for (Person other : people.values()) {
            if (other == me || ignore.contains(other.id) || blocked(me, other)) continue;
            if (other.age < minAge || other.age > maxAge) continue;
            Integer distance = miles(me, other);
            if (distance != null && distance > maxDistance) continue;
            list.add(profileJson(me, other));
        }
        return json(200, envelope(list, meta));
    }

    private Reply swipe(Person me, JsonObject in) {
        JsonArray swipes = in.has("swipes") && in.get("swipes").isJsonArray() ? in.getAsJsonArray("swipes") : new JsonArray();
        JsonArray relations = new JsonArray();
        for (JsonElement e : swipes) {
            JsonObject swipe = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            String type = str(swipe, "type");
            Person other = people.get(str(swipe, "profile"));
            if (!"left".equals(type) && !"right".equals(type)) return error(400, "Swipe type must be left or right");
            if (other == null || other == me) return error(404, "No such profile");
            if (swipesLeft(me) == 0) {
                JsonObject body = envelope(object("error", errorJson(429, "No swipes left")), swipeMeta(me));
                return json(429, body);
            }
            me.swipes.put(other.id, type);
            me.periodUsed++;
            me.totalSwipes++;
            relations.add(relationJson(me, other));
        }
        return ok(object("relations", relations), swipeMeta(me));
    }

    private Reply relations(Person me, boolean matchedOnly) {
        JsonArray list = new JsonArray();
        for (Person other : people.values()) {
            if (other == me || blocked(me, other)) continue;
            int relation = relation(me, other);
            if (matchedOnly ? (relation & 5) == 5 : relation != 0) list.add(relationJson(me, other));
        }
        return ok(object("relations", list), null);
    }

    private Reply report(Person me, Person other, JsonObject in) {
        JsonObject report = in.has("report") && in.get("report").isJsonObject() ? in.getAsJsonObject("report") : new JsonObject();
        report.addProperty("from", me.id);
        report.addProperty("profile", other.id);
        report.addProperty("time", System.currentTimeMillis());
        reports.add(report);
        return ok(new JsonObject(), null);
    }

    private int relation(Person me, Person other) {
        int relation = 0;
        String mine = me.swipes.get(other.id);
        if ("right".equals(mine)) relation |= 1;
        if ("left".equals(mine)) relation |= 2;
        String theirs = other.swipes.get(me.id);
        if (theirs != null ? theirs.equals("right") : other.likesEveryone) relation |= 4;
        return relation;
    }

    private boolean blocked(Person a, Person b) {
        return a.blocked.contains(b.id) || b.blocked.contains(a.id);
    }

    private int swipesLeft(Person me) {
        long now = System.currentTimeMillis();
        if (now >= me.periodStart + swipePeriodMs) {
            me.periodStart = now;
            me.periodUsed = 0;
        }
        return Math.max(0, swipeLimit - me.periodUsed);
    }

    private JsonObject swipeMeta(Person me) {
        JsonObject meta = new JsonObject();
        meta.addProperty("left", swipesLeft(me));
        meta.addProperty("timestamp", me.periodStart + swipePeriodMs);
        return meta;
    }

    /** Whole miles between two people, or null when one of them has no location. */
    private static Integer miles(Person a, Person b) {
        if (a.lat == null || a.lon == null || b.lat == null || b.lon == null) return null;
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (int) Math.round(2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(h)));
    }

    // ---- Facebook Graph stand-in routes ----

    private Reply graph(String path, Map<String, String> query) {
        FacebookUser fb = facebookUser(query.get("access_token"));
        if (fb == null) return graphError(400, "Invalid OAuth access token.", 190);
        // Answers with id, first_name, last_name and email whatever the fields parameter asks for,
        // unlike the Graph API, which returns only the fields requested, and just id and name when
        // none are named.
        if (path.equals("me")) {
            JsonObject me = new JsonObject();
            me.addProperty("id", fb.id);
            me.addProperty("first_name", fb.first_name);
            me.addProperty("last_name", fb.last_name);
            me.addProperty("email", fb.email);
            return json(200, me);
        }
        JsonArray data = new JsonArray();
        // Every album comes back in one reply with no paging object, unlike the Graph API, which
        // pages this edge and adds paging cursors; the fields parameter is ignored here too.
        if (path.equals("me/albums")) {
            for (Album album : fb.albums) {
                JsonObject a = new JsonObject();
                a.addProperty("id", album.id);
                a.addProperty("name", album.name);
                data.add(a);
            }
            return json(200, object("data", data));
        }
        String[] parts = path.split("/");
        // The Graph API answers an album's picture edge with a redirect to the image unless
        // redirect=false is given; here the JPEG bytes come back directly with status 200.
        if (parts.length == 2 && parts[1].equals("picture")) {
            // An album's cover: its first photo.
            for (Album album : fb.albums) {
                if (album.id.equals(parts[0]) && !album.photos.isEmpty()) {
                    return new Reply(200, "image/jpeg", pictures.get(album.photos.get(0).id));
                }
            }
        }
        // Each photo always carries its source, pointing at this server's img route, whether or
        // not fields asked for it, and there is no paging object, unlike the Graph API.
        if (parts.length == 2 && parts[1].equals("photos")) {
            for (Album album : fb.albums) {
                if (!album.id.equals(parts[0])) continue;
                for (Picture photo : album.photos) {
                    JsonObject p = new JsonObject();
                    p.addProperty("id", photo.id);
                    p.addProperty("source", base + "img/" + photo.id + ".jpg");
                    data.add(p);
                }
                return json(200, object("data", data));
            }
        }
        return graphError(404, "Unknown object: " + path, 100);
    }

    private Reply graphError(int status, String message, int code) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", "OAuthException");
        error.addProperty("code", code);
        return json(status, object("error", error));
    }

    private FacebookUser facebookUser(String accessToken) {
        for (FacebookUser fb : facebookUsers) {
            if (fb.accessToken.equals(accessToken)) return fb;
        }
        return null;
    }

    /** The Facebook user id for a token the graph routes know, else the token itself. */
    private String facebookKey(String accessToken) {
        FacebookUser fb = facebookUser(accessToken);
        return fb != null ? fb.id : accessToken;
    }

    // ---- lookups ----

    private Person personByLogin(String login) {
        for (Person p : people.values()) {
            if (p.account != null && (login.equalsIgnoreCase(p.account.username) || login.equalsIgnoreCase(p.account.email))) return p;
        }
        return null;
    }

    private boolean usernameTaken(String username) {
        for (Person p : people.values()) {
            if (username.equalsIgnoreCase(p.username) || (p.account != null && username.equalsIgnoreCase(p.account.username))) return true;
        }
        return false;
    }

    private Person personByFacebook(String facebookId) {
        for (Person p : people.values()) {
            if (p.account != null && facebookId.equals(p.account.facebookId)) return p;
        }
        return null;
    }

    private Person personByAccountId(String id) {
        for (Person p : people.values()) {
            if (p.account != null && p.account.id.equals(id)) return p;
        }
        return null;
    }

    private static Picture pictureOf(Person p, String id) {
        for (Picture pic : p.images) {
            if (pic.id.equals(id)) return pic;
        }
        return null;
    }

    private String newId(String prefix) {
        String id;
        do {
            id = prefix + "-" + (++seq);
        } while (people.containsKey(id) || pictures.containsKey(id) || personByAccountId(id) != null);
        return id;
    }

    // ---- JSON shapes the app reads ----

    private JsonObject pictureJson(Picture pic) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", pic.id);
        o.addProperty("url", base + "img/" + pic.id + ".jpg");
        o.addProperty("status", pic.status);
        return o;
    }

    private JsonArray picturesJson(Person p) {
        JsonArray images = new JsonArray();
        for (Picture pic : p.images) images.add(pictureJson(pic));
        return images;
    }

    /** A Profile as the viewer sees it (distance and relation are the viewer's). */
    private JsonObject profileJson(Person viewer, Person p) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("username", p.username);
        o.addProperty("age", p.age);
        o.addProperty("gender", p.gender);
        o.addProperty("orientation", p.orientation);
        o.addProperty("bio", p.bio);
        Integer distance = miles(viewer, p);
        o.addProperty("distance", viewer == p || distance == null ? 0 : distance);
        o.addProperty("relation", viewer == p ? 0 : relation(viewer, p));
        o.add("images", picturesJson(p));
        JsonObject tracker = new JsonObject();
        tracker.addProperty("total", p.totalSwipes);
        o.add("tracker", tracker);
        if (viewer == p && p.account != null) o.addProperty("email", p.account.email);
        return o;
    }

    private JsonObject relationJson(Person me, Person other) {
        JsonObject o = new JsonObject();
        o.addProperty("state", relation(me, other));
        o.add("profile", profileJson(me, other));
        return o;
    }

    private JsonObject userJson(Person p) {
        Account a = p.account;
        JsonObject u = new JsonObject();
        u.addProperty("_id", a.id);
        u.addProperty("label", a.label);
        u.addProperty("email", a.email);
        u.addProperty("username", a.username);
        u.addProperty("source", a.source);
        u.addProperty("profile", p.id);
        JsonObject meta = new JsonObject();
        if (!"native".equalsIgnoreCase(a.label)) {
            JsonObject mregister = new JsonObject();
            mregister.addProperty("auto", base + "register/" + a.id);
            meta.add("mregister", mregister);
        }
        u.add("meta", meta);
        return u;
    }

    /** The MeDataResponse of GET me/profile: the own profile with the fields that only it holds. */
    private JsonObject meJson(Person p) {
        JsonObject o = profileJson(p, p);
        o.add("traits", new JsonArray());
        JsonArray swipes = new JsonArray();
        JsonArray matches = new JsonArray();
        for (Person other : people.values()) {
            if (other == p) continue;
            if (p.swipes.containsKey(other.id)) swipes.add(other.id);
            if ((relation(p, other) & 5) == 5 && !blocked(p, other)) matches.add(other.id);
        }
        o.add("swipes", swipes);
        o.add("matches", matches);
        if (p.lat != null && p.lon != null) {
            JsonObject location = new JsonObject();
            location.addProperty("type", "Point");
            JsonArray coordinates = new JsonArray();
            coordinates.add(p.lon);
            coordinates.add(p.lat);
            location.add("coordinates", coordinates);
            o.add("location", location);
        }
        o.add("user", userJson(p));
        return o;
    }

    // ---- small helpers ----

    private static JsonObject object(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject envelope(JsonElement data, JsonObject meta) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.add("meta", meta == null ? new JsonObject() : meta);
        return o;
    }

    private static JsonObject errorJson(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        return e;
    }

    private Reply ok(JsonElement data, JsonObject meta) {
        return json(200, envelope(data, meta));
    }

    private Reply error(int code, String message) {
        return json(code, envelope(object("error", errorJson(code, message)), null));
    }

    private Reply json(int status, JsonObject body) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(int status, String content) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Local server</title></head><body>"
                + content + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject parse(byte[] body) {
        try {
            JsonObject o = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            return o != null ? o : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonPrimitive()) return null;
        return o.get(key).getAsString();
    }

    private static Double dbl(JsonObject o, String key) {
        try {
            return str(o, key) == null ? null : Double.valueOf(str(o, key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double number(String value, double fallback) {
        try {
            return value == null ? fallback : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Volley sends brackets raw or %-encoded and ends the query with '&'; both forms decode here. */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("[&?]")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return query;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
