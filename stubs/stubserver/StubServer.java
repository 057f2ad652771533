/*
 * Stand-in for the app's back end (not to be had here): one small HTTP server on loopback that
 * serves the config row (Backendless stand-in), register, channel list, news, report, request,
 * check-update, the update file, logos, stream tokens and the player page from stub-data.json.
 * It checks the Authorization and Referer headers of the config row and keeps what is posted.
 */
package stubserver;

import com.lanvarel.tv.ApiKeys;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class StubServer {

    /** The data of stub-data.json with {base} filled in; tests may change it while the server runs. */
    public final JSONObject data;
    /** The form parameters received, by path ("/report", "/request", "/register", "/news", ...); for "/token" its Referer and User-Agent. */
    public final Map<String, List<Map<String, String>>> received = Collections.synchronizedMap(new HashMap<String, List<Map<String, String>>>());
    /** The token strings issued by /token, in order. */
    public final List<String> issuedTokens = Collections.synchronizedList(new ArrayList<String>());
    /** Paths that answer 500 instead of their content. */
    public final Set<String> failing = Collections.synchronizedSet(new HashSet<String>());
    public final String baseUrl;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1000;

    private StubServer() throws Exception {
        // Port 0 lets the system pick a free port, and the address is the loopback one, so only
        // this machine can reach the server; baseUrl is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String text = new String(StubServer.class.getResourceAsStream("stub-data.json").readAllBytes(), StandardCharsets.UTF_8);
        data = new JSONObject(text.replace("{base}", baseUrl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** Starts on a free loopback port and points the Backendless stand-in at it. */
    public static StubServer start() throws Exception {
        StubServer stub = new StubServer();
        stub.server.start();
        System.setProperty("backendless.server", stub.baseUrl.substring(0, stub.baseUrl.length() - 1));
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public List<Map<String, String>> received(String path) {
        synchronized (received) {
            List<Map<String, String>> list = received.get(path);
            return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
        }
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject config = data.getJSONObject("config");
        // Listed paths answer 500 before any header check or recording, so a failing request
        // leaves no entry in received.
        if (failing.contains(path)) {
            send(exchange, 500, "text/plain", new byte[0]);
            return;
        }
        if (path.equals("/data/AppConfigCharlie/first")) {
            json(exchange, config);
            return;
        }
        if (path.startsWith("/logo/")) {
            send(exchange, 200, "image/png", Base64.getDecoder().decode(data.getString("logo_png_base64")));
            return;
        }
        if (path.equals("/update.apk")) {
            // Each request gets 204800 fresh random bytes, so the file is no valid APK, which is a
            // ZIP archive, and its content differs from one download to the next.
            byte[] file = new byte[200 * 1024];
            random.nextBytes(file);
            send(exchange, 200, "application/vnd.android.package-archive", file);
            return;
        }
        if (path.equals("/token")) {
            // Tokens are 64 characters drawn from 36 lowercase letters and digits; the server
            // records them but checks no token on any later request.
            StringBuilder token = new StringBuilder();
            for (int i = 0; i < 64; i++) {
                token.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
            }
            issuedTokens.add(token.toString());
            params.put("Referer", exchange.getRequestHeaders().getFirst("Referer"));
            params.put("User-Agent", exchange.getRequestHeaders().getFirst("User-Agent"));
            record(path, params);
            send(exchange, 200, "text/plain", token.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/player.nettv/")) {
            record(path, params);
            // The page is built straight from the posted link and poster fields; a missing field
            // shows up as the text null.
            String page = "<html><body><h3>Player</h3><video controls src=\"" + params.get("link") + "\" poster=\""
                    + params.get("poster") + "\"></video></body></html>";
            send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/check_update")) {
            if (!config.getString("check_update_creds").equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "text/plain", new byte[0]);
                return;
            }
            json(exchange, data.getJSONObject("app_version"));
            return;
        }
        // Every remaining route needs both headers to equal the config values exactly; a missing
        // header gives null, which fails the equals check and ends in 401.
        if (!config.getString("auth_token").equals(exchange.getRequestHeaders().getFirst("Authorization"))
                || !config.getString("referer").equals(exchange.getRequestHeaders().getFirst("Referer"))) {
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        record(path, params);
        switch (path) {
            case "/register":
                json(exchange, new JSONObject().put("user_id", nextUserId++));
                break;
            case "/channels":
                json(exchange, channelList());
                break;
            case "/report":
            case "/request":
            case "/news":
                json(exchange, new JSONObject().put("code", 1));
                break;
            default:
                send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The channel list in the keys and the prefix/suffix Base64 values that AppUtils reads. */
    private JSONObject channelList() throws Exception {
        Map<Integer, String> categoryNames = new HashMap<>();
        JSONArray categories = data.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            categoryNames.put(categories.getJSONObject(i).getInt("cat_id"), categories.getJSONObject(i).getString("cat_name"));
        }
        JSONArray channels = new JSONArray();
        JSONArray source = data.getJSONArray("channels");
        for (int i = 0; i < source.length(); i++) {
            JSONObject c = source.getJSONObject(i);
            JSONArray streams = new JSONArray();
            JSONArray sourceStreams = c.getJSONArray("streams");
            for (int j = 0; j < sourceStreams.length(); j++) {
                JSONObject s = sourceStreams.getJSONObject(j);
                streams.put(new JSONObject()
                        .put(ApiKeys.ENCODED_KEY_CC3R, suffixed(s.getString("id")))
                        .put(ApiKeys.ENCODED_KEY_BC3R, prefixed(s.getString("url")))
                        .put(ApiKeys.QUALITY_KEY, s.getString("quality"))
                        .put(ApiKeys.ENCODED_KEY_ADG9, suffixed(s.getString("token")))
                        .put(ApiKeys.REFERER_KEY, s.optString("referer", "null"))
                        .put(ApiKeys.USER_AGENT_KEY, s.optString("user_agent", "null"))
                        .put(ApiKeys.PLAYER_USER_AGENT_KEY, s.optString("player_user_agent", "null"))
                        .put(ApiKeys.PLAYER_REFERER_KEY, s.optString("player_referer", "null"))
                        .put(ApiKeys.PLAYER_COMPATIBILITY_KEY, s.optString("player_compatibility", "1,1,1,1,1,1,1,1,1")));
            }
            channels.put(new JSONObject()
                    .put(ApiKeys.ENCODED_KEY_RY19, suffixed(c.getString("id")))
                    .put(ApiKeys.ENCODED_KEY_ZY19, suffixed(c.getString("name")))
                    .put(ApiKeys.ENCODED_KEY_ABG9, prefixed(baseUrl + "logo/" + c.getString("id") + ".png"))
                    .put(ApiKeys.CAT_ID_KEY, c.getInt("cat_id"))
                    .put(ApiKeys.CAT_NAME_KEY, categoryNames.get(c.getInt("cat_id")))
                    .put(ApiKeys.ENCODED_KEY_QC3R, streams));
        }
        return new JSONObject()
                .put(ApiKeys.ENCODED_KEY_EY2H, channels)
                .put(ApiKeys.CATEGORIES_LIST_KEY, categories)
                .put("app_version", data.getJSONObject("app_version"))
                .put("news", data.getJSONObject("news"))
                .put("ad_priority", data.getJSONObject("ad_priority"));
    }

    private static String prefixed(String value) {
        return "P" + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String suffixed(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)) + "S";
    }

    private void record(String path, Map<String, String> params) {
        synchronized (received) {
            if (!received.containsKey(path)) {
                received.put(path, new ArrayList<Map<String, String>>());
            }
            received.get(path).add(params);
        }
    }

    /** The fields of a URL-encoded form, decoded. */
    public static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0) {
                params.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void json(HttpExchange exchange, JSONObject body) throws IOException {
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (status >= 400 && body.length == 0) {
            body = ("HTTP " + status).getBytes(StandardCharsets.UTF_8);
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Date", format.format(new Date()));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
