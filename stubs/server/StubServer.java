/*
 * Stand-in for the outside servers the app talks to, all on one local port (127.0.0.1 only):
 * the newsroom backend API (/api/v1/...), the IP geo service (/auth/v1/serviceinfo), the privacy and
 * terms web pages, the Google Directions API (/maps/api/directions/json), Amazon Cognito Identity
 * (POST / with X-Amz-Target) and Amazon S3 (path style /{bucket}/{key}).
 * It does their work on the data in stubs/server/seed.json, kept in memory for the run.
 * Run: java stubs/server/StubServer.java PORT   (PORT 0 = any free port), from the project root.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    static final String[] AWS_REGIONS = {"us-gov-west-1", "us-east-1", "us-east-2", "us-west-1", "us-west-2", "eu-west-1",
            "eu-west-2", "eu-central-1", "ap-south-1", "ap-southeast-1", "ap-southeast-2", "ap-northeast-1",
            "ap-northeast-2", "sa-east-1", "ca-central-1", "cn-north-1"};
    static final Object LOCK = new Object();
    static final SecureRandom RND = new SecureRandom();
    static HttpServer server;
    static ExecutorService pool;
    static int port;
    static Map<String, Object> db;
    static final Map<String, Object[]> objects = new HashMap<>(); // "bucket/key" -> {bytes, content type}
    static final Set<String> identities = new HashSet<>();

    public static synchronized int start(int p) {
        try {
            stop();
            db = M(parse(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)));
            objects.clear();
            identities.clear();
            String bucket = S(account().get("awsBucketName"));
            for (Map.Entry<String, Object> e : M(db.get("objects")).entrySet())
                objects.put(bucket + "/" + e.getKey(), new Object[]{Base64.getDecoder().decode(S(e.getValue())), mime(e.getKey())});
            long now = System.currentTimeMillis();
            for (Object u : L(db.get("users"))) M(u).put("expiresOn", now + N(M(u).get("licenceDays")) * 86400000L);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", p), 0);
            server.createContext("/", StubServer::handle);
            pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
            server.setExecutor(pool);
            server.start();
            return port = server.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        if (server != null) { server.stop(0); pool.shutdownNow(); server = null; }
    }

    /** Sets the JVM system properties the app reads so that it talks to this server. */
    public static void pointAppAt(int port) {
        String base = "http://127.0.0.1:" + port;
        System.setProperty("cyvazo.api.host", base + "/api/v1");
        System.setProperty("cyvazo.geo.url", base + "/auth/v1/serviceinfo");
        System.setProperty("cyvazo.privacy.url", base + "/privacy-policy");
        System.setProperty("cyvazo.terms.url", base + "/terms-and-conditions");
        System.setProperty("cyvazo.directions.url", base + "/maps/");
        System.setProperty("cyvazo.s3.endpoint", base);
        // RegionUtils keeps the text after the first "://" of a Hostname and adds a scheme only when
        // none is left, so "https://http://host:port" makes the SDK clients use plain http to us.
        StringBuilder x = new StringBuilder("<XmlResponse><Regions>");
        for (String r : AWS_REGIONS) {
            x.append("<Region><Name>").append(r).append("</Name><Domain>amazonaws.com</Domain>");
            for (String s : new String[]{"s3", "cognito-identity"})
                x.append("<Endpoint><ServiceName>").append(s).append("</ServiceName><Http>true</Http><Https>true</Https><Hostname>https://")
                        .append(base).append("</Hostname></Endpoint>");
            x.append("</Region>");
        }
        try {
            Path f = Files.createTempFile("stub-regions", ".xml");
            f.toFile().deleteOnExit();
            Files.write(f, x.append("</Regions></XmlResponse>").toString().getBytes(StandardCharsets.UTF_8));
            System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", f.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        int p = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        pointAppAt(p);
        System.out.println("StubServer listening on http://127.0.0.1:" + p);
        for (String k : new String[]{"cyvazo.api.host", "cyvazo.geo.url", "cyvazo.privacy.url", "cyvazo.terms.url",
                "cyvazo.directions.url", "cyvazo.s3.endpoint", "com.amazonaws.regions.RegionUtils.fileOverride"})
            System.out.println("-D" + k + "=" + System.getProperty(k));
    }

    // ---------------------------------------------------------------- routing

    static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            byte[] body = x.getRequestBody().readAllBytes();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String[] seg = path.substring(1).split("/", 2);
            synchronized (LOCK) {
                if (path.startsWith("/api/v1/")) api(x, path.substring(8), q, form(body));
                else if (path.equals("/auth/v1/serviceinfo")) geo(x);
                else if (M(db.get("pages")).containsKey(path.substring(1)) && x.getRequestMethod().equals("GET")) page(x, M(M(db.get("pages")).get(path.substring(1))));
                else if (path.equals("/maps/api/directions/json")) directions(x, q);
                else if (path.equals("/") && x.getRequestHeaders().containsKey("X-Amz-Target")) cognito(x, M(parse(new String(body, StandardCharsets.UTF_8))));
                else if (seg.length == 2 && !seg[1].isEmpty()) s3(x, seg[0], seg[1], body);
                else send(x, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", "Stub server error: " + e);
        } finally {
            x.close();
        }
    }

    static void send(HttpExchange x, int code, String type, String text) throws IOException {
        send(x, code, type, text.getBytes(StandardCharsets.UTF_8), false);
    }

    static void send(HttpExchange x, int code, String type, byte[] b, boolean head) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        if (head) x.getResponseHeaders().set("Content-Length", "" + b.length);
        x.sendResponseHeaders(code, head || b.length == 0 ? -1 : b.length);
        if (!head && b.length > 0) x.getResponseBody().write(b);
    }

    // ---------------------------------------------------------------- backend API

    static void api(HttpExchange x, String ep, Map<String, String> q, Map<String, String> f) throws Exception {
        String tok = f.containsKey("X-Auth-Token") ? f.get("X-Auth-Token") : x.getRequestHeaders().getFirst("X-Auth-Token");
        Object uid = tok == null ? null : M(db.get("sessions")).get(tok);
        Map<String, Object> u = uid == null ? null : find(L(db.get("users")), uid);
        Map<String, Object> acc = account();
        switch (ep) {
            case "broadcasters/app/version": {
                Map<String, Object> app = M(db.get("app"));
                answer(x, "1", "Success", m("version", app.get("version"), "isMandatory", app.get("isMandatory")));
                return;
            }
            case "user/logIn": {
                Map<String, Object> user = byLogin(f.get("loginId"));
                if (user == null) { answer(x, "2", "Account doesn't exist", m()); return; }
                if (!S(user.get("password")).equals(f.get("password"))) { answer(x, "3", "Password is incorrect", m()); return; }
                String token = hex(16);
                M(db.get("sessions")).put(token, user.get("id"));
                if (f.containsKey("deviceId")) user.put("deviceId", f.get("deviceId"));
                Map<String, Object> d = sessionData(user);
                d.put("sessionDetails", m("session_id", token));
                d.put("account", m("id", acc.get("id"), "name", acc.get("name"), "logo", s3url(S(acc.get("logo"))),
                        "awsBucketName", acc.get("awsBucketName"), "awsPoolId", acc.get("awsPoolId"), "awsRegion", acc.get("awsRegion")));
                d.put("features", acc.get("features"));
                answer(x, "1", "Login successful", d);
                return;
            }
            case "user/forgotPassword":
                if (byLogin(f.get("userName")) == null) answer(x, "2", "Account doesn't exist", m());
                else answer(x, "1", "Password reset instructions have been sent to your registered e-mail", m());
                return;
            case "server/time":
                answer(x, "1", "Success", m("epocheTime", System.currentTimeMillis()));
                return;
        }
        if (u == null) { answer(x, "10", "Your session has expired, please log in again", m()); return; }
        switch (ep) {
            case "user/isSessionValid":
                answer(x, "1", "Session is valid", sessionData(u));
                break;
            case "config/keys":
                answer(x, "1", "Success", m("andLanvaRelKey", aes(S(acc.get("lanvaRelKey"))), "googleMapsAPIKey", aes(S(acc.get("googleMapsAPIKey")))));
                break;
            case "getSupportedFileFormats":
                answer(x, "1", "Success", db.get("formats"));
                break;
            case "user/changePassword":
                if (!S(u.get("password")).equals(f.get("oldPassword"))) answer(x, "3", "Old password is incorrect", m());
                else if (S(f.get("newPassword")).isEmpty()) answer(x, "4", "New password must not be empty", m());
                else { u.put("password", f.get("newPassword")); answer(x, "1", "Password changed successfully", m()); }
                break;
            case "user/logout":
                M(db.get("sessions")).remove(tok);
                answer(x, "1", "Logged out successfully", m());
                break;
            case "user/editUserDetails":
                if (f.containsKey("id") && !S(f.get("id")).equals(S(u.get("id")))) { answer(x, "2", "You can only edit your own details", m()); break; }
                if (f.containsKey("notification")) u.put("notification", Boolean.parseBoolean(f.get("notification")));
                answer(x, "1", "User details updated", m("user", userView(u)));
                break;
            case "user/setProfilePic":
                if (S(f.get("profilePicUrl")).isEmpty()) { answer(x, "2", "profilePicUrl is required", m()); break; }
                u.put("profilePic", s3url(f.get("profilePicUrl")));
                answer(x, "1", "Profile picture updated", m("profilePic", u.get("profilePic")));
                break;
            case "user/resetStreamKey":
                u.put("streamKey", S(u.get("userName")) + "-" + hex(4));
                // fall through: answer with the new key
            case "user/rtmpUrl":
                answer(x, "1", "Success", m("rtmpServerUrl", acc.get("rtmpServerUrl"), "streamKey", u.get("streamKey")));
                break;
            case "broadcasts/start": {
                long id = 1;
                for (Object b : L(db.get("broadcasts"))) id = Math.max(id, N(M(b).get("id")) + 1);
                long now = System.currentTimeMillis();
                boolean live = Boolean.parseBoolean(f.get("isAlive"));
                Map<String, Object> b = m("id", id, "userId", u.get("id"), "title", f.get("title"), "description", f.get("description"),
                        "videoType", S(f.get("videoType")), "isAlive", live, "file", S(f.get("sourceFileName")),
                        "startTime", num(f.get("startTime"), now), "endTime", num(f.get("endTime"), now), "updatedTime", now,
                        "location", m("city", f.get("city"), "region", f.get("region"), "countryName", f.get("countryName"),
                                "countryCode", f.get("countryCode"), "lat", f.get("lat"), "lon", f.get("lon")));
                if (live) b.put("streamName", u.get("streamKey"));
                if (f.containsKey("resolution") || f.containsKey("bitrate"))
                    b.put("miscellaneous", m("resolution", f.get("resolution"), "bitrate", f.get("bitrate")));
                L(db.get("broadcasts")).add(b);
                answer(x, "1", "Broadcast started", view(b));
                break;
            }
            case "broadcasts/stop": {
                Map<String, Object> b = find(L(db.get("broadcasts")), f.get("id"));
                if (b == null || !S(b.get("userId")).equals(S(u.get("id")))) { answer(x, "2", "Broadcast not found", m()); break; }
                long now = System.currentTimeMillis();
                b.put("isAlive", false);
                b.put("endTime", now);
                b.put("updatedTime", now);
                answer(x, "1", "Broadcast stopped", view(b));
                break;
            }
            case "myBroadcasts":
            case "searchMyBroadcasts": {
                String type = kind(S(q.get("videoType")));
                String text = S(q.containsKey("search") ? q.get("search") : q.get("searchText")).toLowerCase();
                List<Map<String, Object>> hits = new ArrayList<>();
                for (Object o : L(db.get("broadcasts"))) {
                    Map<String, Object> b = M(o);
                    if (S(b.get("userId")).equals(S(u.get("id"))) && (type.isEmpty() || type.equals(kind(S(b.get("videoType")))))
                            && (S(b.get("title")) + "\n" + S(b.get("description"))).toLowerCase().contains(text)) hits.add(b);
                }
                hits.sort((a, b) -> Long.compare(N(b.get("startTime")), N(a.get("startTime"))));
                int size = (int) num(q.get("size"), 10), page = (int) Math.max(1, num(q.get("pageNumber"), 1));
                List<Object> out = new ArrayList<>();
                for (int i = (page - 1) * size; i < Math.min(hits.size(), page * size); i++) out.add(view(hits.get(i)));
                answer(x, "1", "Success", m("broadcasts", out, "totalCount", hits.size(), "pageNumber", page, "size", size));
                break;
            }
            case "location/getNotifications": {
                List<Map<String, Object>> mine = new ArrayList<>();
                int unread = 0;
                for (Object o : L(db.get("notifications")))
                    if (S(M(o).get("userId")).equals(S(u.get("id")))) { mine.add(M(o)); if (!Boolean.TRUE.equals(M(o).get("read"))) unread++; }
                mine.sort((a, b) -> Long.compare(N(b.get("incidentTime")), N(a.get("incidentTime"))));
                int size = (int) num(q.get("size"), 10), page = (int) Math.max(0, num(q.get("pageNumber"), 0)); // 0-based, as the app sends it
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> n : mine.subList(Math.min(mine.size(), page * size), Math.min(mine.size(), (page + 1) * size)))
                    out.add(m("id", n.get("id"), "readNotification", Boolean.TRUE.equals(n.get("read")), "incident", n));
                answer(x, "1", "Success", m("NumOfUnreadNotifications", unread, "notifications", out, "totalCount", mine.size()));
                break;
            }
            case "location/updateNotification": {
                Map<String, Object> n = find(L(db.get("notifications")), f.get("id"));
                if (n == null || !S(n.get("userId")).equals(S(u.get("id")))) { answer(x, "2", "Notification not found", m()); break; }
                n.put("read", !"false".equalsIgnoreCase(f.get("read")));
                n.put("updatedAt", System.currentTimeMillis());
                answer(x, "1", "Notification updated", m("notification", n));
                break;
            }
            case "location/updateUserLocation":
                try {
                    u.put("location", m("lat", Double.parseDouble(q.get("lat")), "lon", Double.parseDouble(q.get("lon")), "time", System.currentTimeMillis()));
                    answer(x, "1", "Location updated", m("location", u.get("location")));
                } catch (RuntimeException e) {
                    answer(x, "2", "lat and lon must be numbers", m());
                }
                break;
            default:
                answer(x, "404", "Unknown endpoint " + ep, m());
        }
    }

    static void answer(HttpExchange x, String id, String description, Object data) throws IOException {
        send(x, 200, "application/json; charset=utf-8", json(m("summary", m("id", id, "description", description), "data", data)));
    }

    static Map<String, Object> account() {
        return M(db.get("account"));
    }

    /** For tests: the location the user last sent (location/updateUserLocation) as {lat, lon, time}, or null. */
    public static Map<String, Object> userLocation(String login) {
        synchronized (LOCK) { return M(byLogin(login).get("location")); }
    }

    static Map<String, Object> byLogin(String login) {
        for (Object o : L(db.get("users")))
            if (login != null && (login.equalsIgnoreCase(S(M(o).get("userName"))) || login.equalsIgnoreCase(S(M(o).get("email"))))) return M(o);
        return null;
    }

    static Map<String, Object> find(List<Object> list, Object id) {
        for (Object o : list) if (S(M(o).get("id")).equals(S(id))) return M(o);
        return null;
    }

    static Map<String, Object> userView(Map<String, Object> u) {
        return m("id", u.get("id"), "userName", u.get("userName"), "email", u.get("email"), "firstName", u.get("firstName"),
                "lastName", u.get("lastName"), "name", u.get("name"), "mobile", u.get("mobile"), "profilePic", u.get("profilePic"),
                "notification", u.get("notification"));
    }

    static Map<String, Object> sessionData(Map<String, Object> u) {
        long expires = N(u.get("expiresOn")), now = System.currentTimeMillis();
        return m("user", userView(u), "license", m("expiresOn", expires),
                "licenseAboutToExpire", expires - now <= N(db.get("licenceWarnDays")) * 86400000L);
    }

    /** Media kind for the videoType filter: UPLOAD_VIDEO and VIDEO are both "VIDEO", PHOTO counts as a picture. */
    static String kind(String t) {
        return t.toUpperCase().replace("UPLOAD_", "").replace("PHOTO", "THUMBNAIL");
    }

    static Map<String, Object> view(Map<String, Object> b) {
        Map<String, Object> v = new LinkedHashMap<>(b);
        v.remove("file");
        String file = S(b.get("file")), media = file.isEmpty() ? "" : s3url(file);
        String thumb = kind(S(b.get("videoType"))).equals("THUMBNAIL") ? media : s3url(S(account().get("defaultThumbnail")));
        if (Boolean.TRUE.equals(b.get("isAlive"))) {
            v.put("livePlaybackUrl", account().get("rtmpServerUrl") + "/" + b.get("streamName"));
            v.put("liveThumbnail", thumb);
        } else {
            if (!media.isEmpty()) v.put("playbackUrl", media);
            v.put("thumbnail", thumb);
        }
        return v;
    }

    static String s3url(String key) {
        return key.isEmpty() ? "" : "http://127.0.0.1:" + port + "/" + account().get("awsBucketName") + "/" + key;
    }

    static String aes(String plain) throws Exception {
        if (plain.isEmpty()) return "";
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(S(db.get("aesKey")).getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    // ---------------------------------------------------------------- geo service, pages, directions

    static void geo(HttpExchange x) throws IOException {
        Object row = M(db.get("geo")).get(x.getRemoteAddress().getAddress().getHostAddress());
        if (row == null) { send(x, 404, "application/json", json(m("error", "No location for this address"))); return; }
        Map<String, Object> r = new LinkedHashMap<>(M(row));
        r.put("server_time", "" + System.currentTimeMillis());
        send(x, 200, "application/json", json(r));
    }

    static void page(HttpExchange x, Map<String, Object> p) throws IOException {
        String t = esc(S(p.get("title")));
        send(x, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t
                + "</title></head><body><h1>" + t + "</h1><p>" + esc(S(p.get("body"))) + "</p></body></html>");
    }

    /**
     * The answer is always one straight leg along the great circle between the two points, timed
     * at the seed's directionsSpeedKmh and with an empty steps list. The Google Directions API
     * routes along roads and splits each leg into steps. Query parameters other than key, origin
     * and destination, such as mode or waypoints, are never read, so every travel mode gets the
     * same route here.
     */
    static void directions(HttpExchange x, Map<String, String> q) throws IOException {
        if (!S(account().get("googleMapsAPIKey")).equals(q.get("key"))) {
            send(x, 200, "application/json", json(m("error_message", "The provided API key is invalid.", "status", "REQUEST_DENIED", "routes", new ArrayList<>())));
            return;
        }
        double[] a, b;
        try {
            // Origin and destination are read only as "lat,lng" pairs. An address or place name
            // fails here and the catch answers INVALID_REQUEST, whereas the Google Directions API
            // geocodes such text and answers NOT_FOUND only when it cannot place it.
            a = latLng(q.get("origin"));
            b = latLng(q.get("destination"));
        } catch (RuntimeException e) {
            send(x, 200, "application/json", json(m("status", "INVALID_REQUEST", "routes", new ArrayList<>())));
            return;
        }
        double p1 = Math.toRadians(a[0]), p2 = Math.toRadians(b[0]), dp = p2 - p1, dl = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        long metres = Math.round(2 * 6371008.8 * Math.asin(Math.sqrt(h)));
        long secs = Math.round(metres / (N(db.get("directionsSpeedKmh")) / 3.6));
        long mins = Math.max(1, Math.round(secs / 60.0));
        String dist = metres < 1000 ? metres + " m" : String.format(Locale.ROOT, "%.1f km", metres / 1000.0);
        String dur = mins < 60 ? plural(mins, "min") : plural(mins / 60, "hour") + (mins % 60 > 0 ? " " + plural(mins % 60, "min") : "");
        StringBuilder poly = new StringBuilder();
        long la = Math.round(a[0] * 1e5), lo = Math.round(a[1] * 1e5), lb = Math.round(b[0] * 1e5), lob = Math.round(b[1] * 1e5);
        for (long v : new long[]{la, lo, lb - la, lob - lo}) {
            v = v < 0 ? ~(v << 1) : v << 1;
            for (; v >= 0x20; v >>= 5) poly.append((char) ((0x20 | (v & 0x1f)) + 63));
            poly.append((char) (v + 63));
        }
        Map<String, Object> leg = m("distance", m("text", dist, "value", metres), "duration", m("text", dur, "value", secs),
                "start_location", m("lat", a[0], "lng", a[1]), "end_location", m("lat", b[0], "lng", b[1]), "steps", new ArrayList<>());
        send(x, 200, "application/json", json(m("status", "OK", "routes",
                List.of(m("summary", "Direct", "overview_polyline", m("points", poly.toString()), "legs", List.of(leg))))));
    }

    static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }

    static double[] latLng(String s) {
        String[] p = s.split(",");
        double[] r = {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        if (p.length != 2 || Math.abs(r[0]) > 90 || Math.abs(r[1]) > 180) throw new IllegalArgumentException(s);
        return r;
    }

    // ---------------------------------------------------------------- AWS: Cognito Identity and S3

    static void cognito(HttpExchange x, Map<String, Object> req) throws IOException {
        String target = x.getRequestHeaders().getFirst("X-Amz-Target"), type = "application/x-amz-json-1.1";
        // GetId ignores any Logins map and makes a new identity on every call. Amazon Cognito
        // Identity instead returns the identity already linked to the logins it is given.
        if (target.endsWith(".GetId")) {
            String poolId = S(req.get("IdentityPoolId"));
            if (!poolId.equals(S(account().get("awsPoolId")))) {
                send(x, 400, type, json(m("__type", "ResourceNotFoundException", "message", "IdentityPool '" + poolId + "' not found.")));
                return;
            }
            String id = poolId.split(":")[0] + ":" + UUID.randomUUID();
            identities.add(id);
            send(x, 200, type, json(m("IdentityId", id)));
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            String id = S(req.get("IdentityId"));
            if (!identities.contains(id)) {
                send(x, 400, type, json(m("__type", "ResourceNotFoundException", "message", "Identity '" + id + "' not found.")));
                return;
            }
            // The keys and session token are random hex that nothing checks afterwards, because
            // the S3 handler here never verifies request signatures.
            send(x, 200, type, json(m("IdentityId", id, "Credentials", m("AccessKeyId", "ASIA" + hex(8).toUpperCase(),
                    "SecretKey", hex(20), "SessionToken", hex(64), "Expiration", System.currentTimeMillis() / 1000 + 3600))));
        } else {
            // Only GetId and GetCredentialsForIdentity are served. Every other Amazon Cognito
            // Identity operation gets UnknownOperationException here.
            send(x, 400, type, json(m("__type", "UnknownOperationException", "message", "Unsupported operation " + target)));
        }
    }

    /**
     * Only path-style object requests reach this method. The Authorization signature is never
     * checked, and query parameters such as uploads or partNumber are not read, so a multipart
     * part would be stored as the whole object. Bucket-level requests such as ListObjects fall
     * through to the plain-text 404 in handle. Amazon S3, by contrast, checks Signature Version 4,
     * supports multipart uploads and lists buckets.
     */
    static void s3(HttpExchange x, String bucket, String key, byte[] body) throws Exception {
        String method = x.getRequestMethod(), k = bucket + "/" + key;
        if (!bucket.equals(S(account().get("awsBucketName")))) { s3error(x, 404, "NoSuchBucket", bucket); return; }
        if (method.equals("PUT")) {
            String sha = S(x.getRequestHeaders().getFirst("x-amz-content-sha256"));
            if (sha.startsWith("STREAMING-") || S(x.getRequestHeaders().getFirst("Content-Encoding")).contains("aws-chunked")) body = unchunk(body);
            String type = x.getRequestHeaders().getFirst("Content-Type");
            objects.put(k, new Object[]{body, type == null ? "binary/octet-stream" : type});
            x.getResponseHeaders().set("ETag", etag(body));
            x.sendResponseHeaders(200, -1);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            Object[] o = objects.get(k);
            if (o == null) { s3error(x, 404, "NoSuchKey", key); return; }
            x.getResponseHeaders().set("ETag", etag((byte[]) o[0]));
            send(x, 200, (String) o[1], (byte[]) o[0], method.equals("HEAD"));
        } else if (method.equals("DELETE")) {
            objects.remove(k);
            x.sendResponseHeaders(204, -1);
        } else {
            // POST, which Amazon S3 uses to start and complete multipart uploads, ends here with
            // 405.
            s3error(x, 405, "MethodNotAllowed", key);
        }
    }

    /**
     * Message repeats the error code and no HostId element is sent. Amazon S3 puts a readable
     * sentence in Message and adds a HostId.
     */
    static void s3error(HttpExchange x, int code, String err, String res) throws IOException {
        send(x, code, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + err + "</Code><Message>" + err
                + "</Message><Resource>" + esc(res) + "</Resource><RequestId>" + hex(8) + "</RequestId></Error>");
    }

    /** Decodes an aws-chunked body: "size-in-hex;chunk-signature=...\r\n" data "\r\n" ... ending with a 0 chunk. */
    static byte[] unchunk(byte[] b) {
        // Each chunk-signature is skipped without being checked, and anything after the zero-size
        // chunk, such as trailing headers, is dropped. Amazon S3 verifies every chunk-signature
        // against the seed signature.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; ) {
            int e = i;
            while (e + 1 < b.length && !(b[e] == '\r' && b[e + 1] == '\n')) e++;
            int n = Integer.parseInt(new String(b, i, e - i, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
            if (n == 0) break;
            out.write(b, e + 2, n);
            i = e + 2 + n + 2;
        }
        return out.toByteArray();
    }

    static String etag(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder("\"");
        for (byte c : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", c));
        return s.append('"').toString();
    }

    static String mime(String key) {
        String t = java.net.URLConnection.guessContentTypeFromName(key);
        return t == null ? "binary/octet-stream" : t;
    }

    // ---------------------------------------------------------------- request parsing

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    /** Form fields of a multipart/form-data body (boundary taken from its first line) or of an urlencoded body. */
    static Map<String, String> form(byte[] body) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        if (!s.startsWith("--") || s.indexOf("\r\n") < 0) return query(s.trim());
        Map<String, String> f = new LinkedHashMap<>();
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : s.split(Pattern.quote(s.substring(0, s.indexOf("\r\n"))))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            Matcher m = name.matcher(part.substring(0, h));
            if (!m.find()) continue;
            String v = part.substring(h + 4);
            if (v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
            f.put(m.group(1), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return f;
    }

    // ---------------------------------------------------------------- small helpers and JSON

    @SuppressWarnings("unchecked")
    static Map<String, Object> M(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    static List<Object> L(Object o) { return (List<Object>) o; }

    static String S(Object o) { return o == null ? "" : o.toString(); }

    static long N(Object o) { return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(S(o)); }

    static long num(String s, long dflt) {
        try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return dflt; }
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte c : b) s.append(String.format("%02x", c));
        return s.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Object parse(String s) {
        return new Object() {
            int i;

            void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

            Object value() {
                ws();
                char c = s.charAt(i);
                if (c == '{' || c == '[') {
                    boolean obj = c == '{';
                    Map<String, Object> map = new LinkedHashMap<>();
                    List<Object> list = new ArrayList<>();
                    i++;
                    ws();
                    if (s.charAt(i) == (obj ? '}' : ']')) { i++; return obj ? map : list; }
                    do {
                        if (obj) {
                            String k = (String) value();
                            ws();
                            i++; // ':'
                            map.put(k, value());
                        } else list.add(value());
                        ws();
                    } while (s.charAt(i++) == ',');
                    return obj ? map : list;
                }
                if (c == '"') {
                    StringBuilder b = new StringBuilder();
                    for (i++; (c = s.charAt(i++)) != '"'; b.append(c))
                        if (c == '\\') {
                            c = s.charAt(i++);
                            if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                            else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                        }
                    return b.toString();
                }
                for (String w : new String[]{"true", "false", "null"})
                    if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
                int st = i;
                while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
                String n = s.substring(st, i);
                if (n.isEmpty()) throw new IllegalArgumentException("Bad JSON at " + st);
                return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
            }
        }.value();
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    static void write(StringBuilder b, Object o) {
        if (o instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                write(b, e.getKey().toString());
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof List) {
            b.append('[');
            String sep = "";
            for (Object e : (List<?>) o) { b.append(sep); write(b, e); sep = ","; }
            b.append(']');
        } else if (o instanceof String) {
            b.append('"');
            for (char c : ((String) o).toCharArray())
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            b.append('"');
        } else b.append(o);
    }
}
