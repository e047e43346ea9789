// Stand-in for the app's API and media server (https://api.readers.example/ and its media paths), used by tests and
// the start command. A plain JDK HttpServer on 127.0.0.1 that answers from the data in stubs/data and keeps accounts,
// favorites, reads, receipts, push tokens and newsletter addresses in memory.
package com.dorlero.farfaria.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Each request enters handle, which first answers every request with the status set through
 * failWith while it is non-zero. Otherwise it serves GET media/... as raw file bytes from the
 * catalog. Any other request has its path split into decoded segments and its query and POST form
 * fields merged into one map, and route then picks a handler while holding this object's lock. A
 * handler either returns a body that is sent with status 200, or sends its own error status and
 * returns null. Any RuntimeException becomes a 500 whose JSON error names the exception. The Java
 * accessors for tests take the same lock and return copies of the stored lists and sets, so a test
 * can check what the app posted.
 */
public final class ApiServer {
    /** The system property the app reads its API base from (ApiRequest.BASE_URI). */
    public static final String BASE_PROPERTY = "farfaria.api.base";
    /** Optional system property naming the data directory (default: stubs/data under the working directory). */
    public static final String DATA_PROPERTY = "farfaria.standin.data";

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static ApiServer shared;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Catalog catalog;
    private final Map<String, Account> accounts = new LinkedHashMap<>();  // by lower-case e-mail
    private final List<Map<String, String>> reads = new ArrayList<>();
    private final List<Map<String, String>> receipts = new ArrayList<>();
    private final List<String> newsletter = new ArrayList<>();
    private volatile Clock clock = Clock.systemUTC();
    private volatile int failStatus;
    private HttpServer server;
    private ExecutorService executor;
    private int port;

    private static final class Account {
        String id, email, password, token, device, pushToken;
        Instant createdAt, webExpiry;
        boolean teacher;
        final Set<String> favorites = new LinkedHashSet<>();
    }

    /** A server over the data directory named by -Dfarfaria.standin.data, else stubs/data. Not started yet. */
    public ApiServer() {
        this(defaultDataDir());
    }

    public ApiServer(Path dataDir) {
        try {
            catalog = new Catalog(dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in data not readable in " + dataDir.toAbsolutePath(), e);
        }
        for (JsonElement e : catalog.users) {
            JsonObject u = e.getAsJsonObject();
            Account a = new Account();
            a.id = Catalog.str(u, "_id");
            a.email = Catalog.str(u, "email");
            a.password = Catalog.str(u, "password");
            a.token = Catalog.str(u, "authentication_token");
            a.createdAt = Instant.parse(Catalog.str(u, "created_at"));
            String expiry = Catalog.str(u, "subscription_expiration_date");
            a.webExpiry = expiry == null ? null : Instant.parse(expiry);
            a.teacher = u.has("is_teacher") && u.get("is_teacher").getAsBoolean();
            accounts.put(a.email.toLowerCase(Locale.ROOT), a);
        }
    }

    private static Path defaultDataDir() {
        String named = System.getProperty(DATA_PROPERTY);
        if (named != null) return Paths.get(named);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            if (Files.isDirectory(dir.resolve("stubs/data"))) return dir.resolve("stubs/data");
        }
        return Paths.get("stubs/data");
    }

    /**
     * The one server of this JVM: started on first use (and again, on the same port, after a test stopped it);
     * sets the system property farfaria.api.base to its base URI. Call it before the app's request classes load.
     */
    public static synchronized ApiServer shared() {
        if (shared == null) shared = new ApiServer();
        if (!shared.isRunning()) shared.start();
        System.setProperty(BASE_PROPERTY, shared.baseUri());
        return shared;
    }

    /**
     * Starts listening on 127.0.0.1: an ephemeral port the first time, the same port again after stop().
     * Returns the base URI, e.g. "http://127.0.0.1:40123/".
     */
    public synchronized String start() {
        if (server != null) return baseUri();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-api");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.createContext("/", this::handle);
            // HttpServer's dispatcher thread takes the daemon state of the thread that starts it, so a server left
            // running never keeps the JVM alive.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            port = s.getAddress().getPort();
            return baseUri();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Stops listening: connections are refused until start() is called again (same port). */
    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    public synchronized String baseUri() {
        return "http://127.0.0.1:" + port + "/";
    }

    // ---- for tests only (Java, not HTTP) ----

    /** Every later answer (media too) gets this HTTP status and a JSON error body; 0 answers normally again. */
    public void failWith(int status) {
        failStatus = status;
    }

    /** The clock for "now" and "today" (default: the system's UTC clock). */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Gives the account a web subscription ending at expiry (null: none), sent as subscription_expiration_date. */
    public synchronized void setWebExpiry(String email, Instant expiry) {
        account(email).webExpiry = expiry;
    }

    /** The authentication_token of an account, or null when there is no account for the e-mail. */
    public synchronized String authToken(String email) {
        Account a = accounts.get(email.toLowerCase(Locale.ROOT));
        return a == null ? null : a.token;
    }

    /** Reading events as stored: email, auth_token, event_type, story_id, percent_complete, is_subscribed_user. */
    public synchronized List<Map<String, String>> reads() {
        return new ArrayList<>(reads);
    }

    /** Story ids the account has saved, in the order they were added. */
    public synchronized Set<String> favorites(String email) {
        return new LinkedHashSet<>(account(email).favorites);
    }

    /**
     * Posted receipts: "store" (android|amazon), "email" of the signed-in account, and the receipt's fields without
     * their root (device, user_id, sku, data, signature | receipt_id, purchase_time, user_data).
     */
    public synchronized List<Map<String, String>> receipts() {
        return new ArrayList<>(receipts);
    }

    public synchronized String pushToken(String email) {
        return account(email).pushToken;
    }

    /** The valid addresses posted to users/newsletter.json, in order. */
    public synchronized List<String> newsletterEmails() {
        return new ArrayList<>(newsletter);
    }

    private Account account(String email) {
        Account a = accounts.get(email.toLowerCase(Locale.ROOT));
        if (a == null) throw new IllegalArgumentException("no account " + email);
        return a;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (failStatus != 0) {
                json(ex, failStatus, error("stand-in told to fail"));
                return;
            }
            List<String> seg = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) seg.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (method.equals("POST")) {
                p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (!seg.isEmpty() && seg.get(0).equals("media") && method.equals("GET")) {
                media(ex, seg.subList(1, seg.size()));
                return;
            }
            String path = String.join("/", seg);
            JsonElement body;
            synchronized (this) {
                body = route(ex, method, path, seg, p);
            }
            if (body != null) json(ex, 200, body);
        } catch (RuntimeException e) {
            json(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** Answers a request; returns the 200 body, or null after sending another status itself. */
    private JsonElement route(HttpExchange ex, String method, String path, List<String> seg, Map<String, String> p)
            throws IOException {
        switch (method + " " + path) {
            case "POST users.json": return signUp(ex, p);
            case "POST users/sign_in.json": return signIn(ex, p);
            case "POST users/newsletter.json": return newsletter(p);
            case "POST users/update_pn_device_token.json": return pushToken(ex, p);
            case "GET sections.json": return sections(ex, p);
            case "GET stories.json": return stories(p);
            case "GET stories/recommend.json": return recommend(ex, p);
            case "POST favorites.json": return addFavorite(ex, p);
            case "POST android_receipts/verify.json": return receipt(ex, p, "android");
            case "POST amazon_receipts/verify.json": return receipt(ex, p, "amazon");
            case "POST reads.json": return read(ex, p);
            default: break;
        }
        if (seg.size() == 2 && seg.get(1).endsWith(".json")) {
            String id = seg.get(1).substring(0, seg.get(1).length() - 5);
            if (method.equals("GET") && seg.get(0).equals("stories")) return story(ex, id);
            if (method.equals("DELETE") && seg.get(0).equals("favorites")) return removeFavorite(ex, id, p);
        }
        if (method.equals("GET") && seg.size() == 4 && seg.get(0).equals("admin") && seg.get(1).equals("promo_codes")
                && seg.get(3).equals("redeem.json")) {
            return redeem(ex, seg.get(2));
        }
        json(ex, 404, error("not found"));
        return null;
    }

    private JsonElement signUp(HttpExchange ex, Map<String, String> p) throws IOException {
        String email = p.get("user[email]"), password = p.get("user[password]");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            json(ex, 422, errors("email", "can't be blank"));
            return null;
        }
        Account a = accounts.get(email.toLowerCase(Locale.ROOT));
        if (a != null) {
            if (a.password.equals(password)) return user(a);
            json(ex, 422, errors("email", "has already been taken"));
            return null;
        }
        a = new Account();
        a.id = hex(12);
        a.email = email.toLowerCase(Locale.ROOT);
        a.password = password;
        a.token = token();
        a.device = p.get("user[device]");
        a.createdAt = now();
        accounts.put(a.email, a);
        return user(a);
    }

    private JsonElement signIn(HttpExchange ex, Map<String, String> p) throws IOException {
        String email = p.get("user[email]"), password = p.get("user[password]");
        Account a = email == null ? null : accounts.get(email.toLowerCase(Locale.ROOT));
        if (a == null || !a.password.equals(password)) {
            json(ex, 401, new JsonObject());
            return null;
        }
        if (p.get("user[device]") != null) a.device = p.get("user[device]");
        return user(a);
    }

    private JsonObject user(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("_id", a.id);
        u.addProperty("email", a.email);
        u.addProperty("authentication_token", a.token);
        u.addProperty("created_at", ISO.format(a.createdAt));
        if (a.webExpiry != null) u.addProperty("subscription_expiration_date", ISO.format(a.webExpiry));
        u.addProperty("is_teacher", a.teacher);
        return u;
    }

    /** The account an auth_token names (its authentication_token), or null. */
    private Account byToken(String token) {
        if (token == null) return null;
        for (Account a : accounts.values()) {
            if (token.equals(a.token)) return a;
        }
        return null;
    }

    private JsonElement newsletter(Map<String, String> p) {
        String email = p.get("user[email]");
        JsonObject answer = new JsonObject();
        // Always 200: the app reads a string under "email" as success and an array as the validation message
        // (it only parses bodies of 2xx answers).
        if (email == null || email.trim().isEmpty()) {
            answer.add("email", messages("can't be blank"));
        } else if (!EMAIL.matcher(email.trim()).matches()) {
            answer.add("email", messages("is invalid"));
        } else {
            newsletter.add(email.trim());
            answer.addProperty("email", email.trim());
        }
        return answer;
    }

    private JsonElement pushToken(HttpExchange ex, Map<String, String> p) throws IOException {
        Account a = byToken(p.get("auth_token"));
        if (a == null) return unauthorized(ex);
        String token = p.get("user[pn_device_token]");
        if (token == null || token.isEmpty()) {
            json(ex, 422, errors("pn_device_token", "can't be blank"));
            return null;
        }
        a.pushToken = token;
        return user(a);
    }

    private JsonElement sections(HttpExchange ex, Map<String, String> p) throws IOException {
        String date = p.get("date");
        boolean asked = date != null && !date.isEmpty() && !date.equals("null");
        LocalDate day;
        try {
            day = asked ? LocalDate.parse(date) : LocalDate.now(clock.withZone(ZoneOffset.UTC));
        } catch (DateTimeParseException e) {
            json(ex, 400, errors("date", "is invalid"));
            return null;
        }
        JsonArray sections = catalog.sectionsFor(day, asked, baseUri());
        JsonObject answer = new JsonObject();
        answer.addProperty("count", sections.size());
        answer.add("sections", sections);
        return answer;
    }

    private JsonElement stories(Map<String, String> p) {
        List<JsonObject> found = catalog.find(p.get("theme"), p.get("query"), p.get("order_by"),
                "true".equals(p.get("published")));
        int per = clamp(number(p.get("per"), 21), 1, 100), page = Math.max(1, number(p.get("page"), 1));
        return storyList(found, (page - 1) * per, per);
    }

    private JsonElement recommend(HttpExchange ex, Map<String, String> p) throws IOException {
        JsonObject story = catalog.stories.get(String.valueOf(p.get("story_id")));
        if (story == null) {
            json(ex, 404, error("story not found"));
            return null;
        }
        List<JsonObject> found = catalog.recommend(story, "true".equals(p.get("published")));
        return storyList(found, 0, clamp(number(p.get("per"), 12), 1, 100));
    }

    private JsonObject storyList(List<JsonObject> found, int from, int per) {
        JsonArray list = new JsonArray();
        for (int i = from; i < found.size() && i < from + per; i++) {
            list.add(catalog.books.get(Catalog.str(found.get(i), "_id")));
        }
        JsonObject answer = new JsonObject();
        answer.add("stories", list);
        answer.addProperty("count", found.size());
        return answer;
    }

    private JsonElement story(HttpExchange ex, String id) throws IOException {
        JsonObject story = catalog.stories.get(id);
        if (story == null) {
            json(ex, 404, error("story not found"));
            return null;
        }
        return story;
    }

    private JsonElement addFavorite(HttpExchange ex, Map<String, String> p) throws IOException {
        Account a = byToken(p.get("auth_token"));
        if (a == null) return unauthorized(ex);
        String id = p.get("story_id");
        if (id == null || !catalog.stories.containsKey(id)) {
            json(ex, 404, error("story not found"));
            return null;
        }
        a.favorites.add(id);
        return new JsonObject();
    }

    private JsonElement removeFavorite(HttpExchange ex, String id, Map<String, String> p) throws IOException {
        Account a = byToken(p.get("auth_token"));
        if (a == null) return unauthorized(ex);
        a.favorites.remove(id);
        return new JsonObject();
    }

    private JsonElement redeem(HttpExchange ex, String code) throws IOException {
        JsonObject promo = catalog.promoCodes.get(code.toUpperCase(Locale.ROOT));
        if (promo == null) {
            json(ex, 404, error("promo code not found"));
            return null;
        }
        if (Catalog.str(promo, "redeemed_at") == null) promo.addProperty("redeemed_at", ISO.format(now()));
        JsonObject redemption = new JsonObject();
        redemption.addProperty("term", Catalog.str(promo, "term"));
        redemption.addProperty("redeemed_at", Catalog.str(promo, "redeemed_at"));
        JsonArray codes = new JsonArray();
        codes.add(redemption);
        JsonObject answer = new JsonObject();
        answer.add("promo_codes", codes);
        return answer;
    }

    private JsonElement receipt(HttpExchange ex, Map<String, String> p, String store) throws IOException {
        Account a = byToken(p.get("auth_token"));
        if (a == null) return unauthorized(ex);
        String root = store + "_receipt[";
        Map<String, String> r = new LinkedHashMap<>();
        r.put("store", store);
        r.put("email", a.email);
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().startsWith(root) && e.getKey().endsWith("]")) {
                r.put(e.getKey().substring(root.length(), e.getKey().length() - 1), e.getValue());
            }
        }
        if (r.get("sku") == null) {
            json(ex, 422, errors("sku", "can't be blank"));
            return null;
        }
        receipts.add(r);
        return new JsonObject();
    }

    private JsonElement read(HttpExchange ex, Map<String, String> p) throws IOException {
        Account a = byToken(p.get("auth_token"));
        if (a == null) return unauthorized(ex);
        if (!catalog.stories.containsKey(String.valueOf(p.get("story_id")))) {
            json(ex, 422, errors("story_id", "is invalid"));
            return null;
        }
        Map<String, String> event = new LinkedHashMap<>();
        event.put("email", a.email);
        for (String key : Arrays.asList("auth_token", "event_type", "story_id", "percent_complete",
                "is_subscribed_user")) {
            if (p.containsKey(key)) event.put(key, p.get(key));
        }
        reads.add(event);
        return new JsonObject();
    }

    private void media(HttpExchange ex, List<String> seg) throws IOException {
        Path file = catalog.mediaFile(seg);
        if (file == null || !Files.isRegularFile(file)) {
            json(ex, 404, error("no such file"));
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", file.toString().endsWith(".png") ? "image/png" : "audio/mpeg");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- helpers ----

    private JsonElement unauthorized(HttpExchange ex) throws IOException {
        json(ex, 401, error("invalid auth_token"));
        return null;
    }

    private void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static JsonArray messages(String message) {
        JsonArray a = new JsonArray();
        a.add(message);
        return a;
    }

    private static JsonObject errors(String field, String message) {
        JsonObject fields = new JsonObject();
        fields.add(field, messages(message));
        JsonObject o = new JsonObject();
        o.add("errors", fields);
        return o;
    }

    /**
     * Decodes a query string or form body. Keys in bracket notation without a root ("[user][email]", as the app
     * sends them) are read like Rails does, as "user[email]".
     */
    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            int close = key.indexOf(']');
            if (key.startsWith("[") && close > 0) key = key.substring(1, close) + key.substring(close + 1);
            map.put(key, value);
        }
        return map;
    }

    private static int number(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private Instant now() {
        return clock.instant().truncatedTo(ChronoUnit.MILLIS);
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String token() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 20; i++) s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return s.toString();
    }
}
