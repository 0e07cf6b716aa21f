package com.dralatec.host;

import static com.callebex.sdk.core.converter.TypeConverter.byteArrayToHexString;
import static com.callebex.sdk.core.converter.TypeConverter.hexStringToByteArray;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the car-key SDK's key server (/sdk/v1/...), a small working replacement on
 * 127.0.0.1 that keeps everything in memory: server time (its clock runs skewed from the device
 * clock), sessions opened with a known device token and answered with a bearer token, keys (seeded
 * by the start or a test with values of their own) that are read, enabled with issued virtual key
 * tokens, and ended; it takes synthesis and log uploads and gives secured RTC time for a vehicle.
 * Every answer is the envelope {returnCode, message, data}; business refusals are HTTP 200 with a
 * non-zero code.
 */
public class KeyServer {

    public static final int SUCCESS = 0, UNKNOWN_ERROR = 1, ACCESS_DENIED = 2, ERROR_INVALID_AUTH_TIME_DELAY = 4,
            ERROR_SDK_OBJECT_NOT_FOUND = 5, ERROR_KEY_IS_CLOSED = 10, ERROR_KEY_INVALID_ID = 12;

    /** Largest accepted distance between a request's X-Timestamp and the server clock. */
    public static final long MAX_TIME_DELAY_MS = 30_000L;

    private static final Pattern KEY_PATH = Pattern.compile("/sdk/v1/keys/([^/]+)(/enable|/end)?");
    private static final Pattern RTC_PATH = Pattern.compile("/sdk/v1/vehicles/(\\d+)/rtc");

    /** A key as the server holds it: the RestKey fields as seeded, plus the server's own state. */
    public static class Key {
        public final JsonObject data;
        public volatile boolean enabled;
        public volatile boolean ended;

        Key(JsonObject data) {
            this.data = data;
        }

        public long otaId() {
            return data.get("otaId").getAsLong();
        }

        /** The virtual key (tokens, Bluetooth name...) once the key is enabled, else null. */
        public JsonObject virtualKey() {
            return enabled ? data.getAsJsonObject("virtualKey") : null;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final Set<String> deviceTokens = new HashSet<>();
    private final Set<String> bearers = new HashSet<>();
    private final Map<Long, Key> keys = new HashMap<>();
    private final Map<Long, String> vehicleSecrets = new HashMap<>();
    private volatile long skewMs = 1500L;

    public KeyServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Base URL to hand to the client's callebex.url setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Server clock = device clock + skew (never 0, since the client reads an offset of 0 as unset). */
    public long now() {
        return System.currentTimeMillis() + skewMs;
    }

    public void setSkewMs(long skewMs) {
        this.skewMs = skewMs;
    }

    /** A device token that may open a session. */
    public synchronized void addDeviceToken(String deviceToken) {
        deviceTokens.add(deviceToken);
    }

    /** Forgets every bearer token issued, so the next call of an open session is refused. */
    public synchronized void revokeSessions() {
        bearers.clear();
    }

    /**
     * Seeds keys from a JSON object or array in the RestKey shape: otaId, beginDate and endDate
     * (ISO-8601) and vehicle.otaId are required; extId, keyArgs, vehicle{vin, plate, ...},
     * virtualKey{bluetoothName, bluetoothMacAddress, ...} are handed back as given. "enabled": true
     * seeds a key already enabled. Tokens not given are issued (16 random bytes, hex) at enabling.
     */
    public synchronized void addKeys(String json) {
        JsonElement root = JsonParser.parseString(json);
        JsonArray array = root.isJsonArray() ? root.getAsJsonArray() : new JsonArray();
        if (root.isJsonObject()) array.add(root);
        for (JsonElement element : array) {
            JsonObject data = element.getAsJsonObject().deepCopy();
            if (!data.has("otaId") || !data.has("beginDate") || !data.has("endDate") || !data.has("vehicle")
                    || !data.getAsJsonObject("vehicle").has("otaId")) {
                throw new IllegalArgumentException("A key needs otaId, beginDate, endDate and vehicle.otaId: " + data);
            }
            JsonElement enabled = data.remove("enabled");
            if (!data.has("virtualKey")) data.add("virtualKey", new JsonObject());
            Key key = new Key(data);
            if (enabled != null && enabled.getAsBoolean()) enable(key);
            keys.put(key.otaId(), key);
        }
    }

    /** Seeds from a JSON file {"deviceTokens": [...], "keys": [... as addKeys]}; nothing when file is null. */
    public KeyServer seed(String file) throws IOException {
        if (file == null) return this;
        JsonObject seed = JsonParser.parseString(Files.readString(Paths.get(file))).getAsJsonObject();
        seed.getAsJsonArray("deviceTokens").forEach(token -> addDeviceToken(token.getAsString()));
        addKeys(seed.get("keys").toString());
        return this;
    }

    public synchronized Key key(long otaId) {
        return keys.get(otaId);
    }

    public synchronized List<Key> keys() {
        return new ArrayList<>(keys.values());
    }

    /** Issues new tokens for the key; the phone keeps the old ones until it fetches the key again. */
    public synchronized void renewTokens(long otaId) {
        keys.get(otaId).data.getAsJsonObject("virtualKey").remove("tokenPart1");
        keys.get(otaId).data.getAsJsonObject("virtualKey").remove("tokenPart2");
        enable(keys.get(otaId));
    }

    /** The secret the vehicle module shares with the server (hex), made on first use. */
    public synchronized String vehicleSecret(long vehicleOtaId) {
        return vehicleSecrets.computeIfAbsent(vehicleOtaId, id -> randomHex(16));
    }

    /**
     * The secured RTC time answer: hex of the server time (8 bytes, big-endian) followed by the
     * first 8 bytes of HMAC-SHA256(vehicle secret, module random || time). A module checks it by
     * taking the time from the front and computing this again.
     */
    public static String timeSyncData(String vehicleSecretHex, String moduleRandom, long timeMs) {
        try {
            byte[] time = ByteBuffer.allocate(8).putLong(timeMs).array();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hexStringToByteArray(vehicleSecretHex), "HmacSHA256"));
            mac.update(moduleRandom.getBytes(StandardCharsets.UTF_8));
            byte[] sig = mac.doFinal(time);
            return byteArrayToHexString(time) + byteArrayToHexString(sig).substring(0, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void enable(Key key) {
        JsonObject virtualKey = key.data.getAsJsonObject("virtualKey");
        if (!virtualKey.has("index")) virtualKey.addProperty("index", 0);
        if (!virtualKey.has("tokenPart1")) virtualKey.addProperty("tokenPart1", randomHex(16));
        if (!virtualKey.has("tokenPart2")) virtualKey.addProperty("tokenPart2", randomHex(16));
        key.enabled = true;
    }

    private JsonObject restKey(Key key) {
        JsonObject rest = key.data.deepCopy();
        if (!key.enabled || key.ended) rest.remove("virtualKey");
        return rest;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            answer = answer(exchange);
        } catch (RuntimeException e) {
            status = 400;
            answer = envelope(UNKNOWN_ERROR, String.valueOf(e), null);
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JsonObject answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonObject body = "POST".equals(method) ? readBody(exchange) : null;
        JsonObject data = new JsonObject();

        if ("GET".equals(method) && path.equals("/sdk/v1/time")) {
            data.addProperty("serverTime", now());
            return envelope(SUCCESS, null, data);
        }
        String timestamp = exchange.getRequestHeaders().getFirst("X-Timestamp");
        if (timestamp == null) throw new IllegalArgumentException("X-Timestamp missing");
        if (Math.abs(Long.parseLong(timestamp.trim()) - now()) > MAX_TIME_DELAY_MS) {
            return envelope(ERROR_INVALID_AUTH_TIME_DELAY, "Request time too far from server time", null);
        }
        if ("POST".equals(method) && path.equals("/sdk/v1/session")) {
            JsonElement token = body.get("deviceToken");
            if (!"accessDevice".equals(query.get("type")) || token == null || !deviceTokens.contains(token.getAsString())) {
                return envelope(ACCESS_DENIED, "Unknown device token", null);
            }
            String bearer = randomHex(24);
            bearers.add(bearer);
            data.addProperty("jwt", bearer);
            return envelope(SUCCESS, null, data);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !bearers.contains(authorization.substring(7))) {
            return envelope(ACCESS_DENIED, "Session not open", null);
        }

        Matcher keyPath = KEY_PATH.matcher(path);
        Matcher rtcPath = RTC_PATH.matcher(path);
        if (keyPath.matches() && (keyPath.group(2) == null ? "GET".equals(method) : "POST".equals(method))) {
            Key key = findKey(keyPath.group(1), query.get("extId"));
            if (key == null) return envelope(ERROR_KEY_INVALID_ID, "Unknown key", null);
            if (key.ended) return envelope(ERROR_KEY_IS_CLOSED, "Key is closed", null);
            if ("/enable".equals(keyPath.group(2))) {
                enable(key);
            } else if ("/end".equals(keyPath.group(2))) {
                key.ended = true;
            }
            data.add("key", restKey(key));
        } else if ("GET".equals(method) && rtcPath.matches()) {
            long vehicleId = Long.parseLong(rtcPath.group(1));
            String moduleRandom = query.get("random");
            if (moduleRandom == null || keys.values().stream().noneMatch(
                    k -> k.data.getAsJsonObject("vehicle").get("otaId").getAsLong() == vehicleId)) {
                return envelope(ERROR_SDK_OBJECT_NOT_FOUND, "Unknown vehicle", null);
            }
            data.addProperty("timeSyncData", timeSyncData(vehicleSecret(vehicleId), moduleRandom, now()));
        } else if ("POST".equals(method) && (path.equals("/sdk/v1/syntheses") || path.equals("/sdk/v1/logs"))) {
            // Synthesis and log uploads are accepted; nothing reads them back.
        } else {
            throw new IllegalArgumentException("No such call: " + method + " " + path);
        }
        return envelope(SUCCESS, null, data);
    }

    private Key findKey(String otaId, String extId) {
        if (otaId.matches("\\d+")) return keys.get(Long.parseLong(otaId));
        for (Key key : keys.values()) {
            if (extId != null && key.data.has("extId") && extId.equals(key.data.get("extId").getAsString())) return key;
        }
        return null;
    }

    private static JsonObject envelope(int returnCode, String message, JsonObject data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("returnCode", returnCode);
        envelope.addProperty("message", message);
        envelope.add("data", data);
        return envelope;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement body = JsonParser.parseReader(reader);
            return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) return values;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return byteArrayToHexString(value);
    }
}
