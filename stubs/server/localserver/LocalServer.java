/*
 * Server replacement: stands in for the app's own backend and the Google web APIs it calls,
 * which cannot be reached here. One small HTTP server on 127.0.0.1 that keeps users, tokens and
 * the rest in memory and reads its fixed data from stubs/server/data. Each area's paths are
 * registered by its own class (see register below).
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalServer {

    /** Answers one path: the request's fields (query, form, JSON or multipart) in, JSON out. */
    public interface Handler {
        JSONObject handle(Map<String, String> fields) throws JSONException;
    }

    private static final String DATA_DIR = "stubs/server/data/";

    private final HttpServer http;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** Signed-in users by user id. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** What the server sent by e-mail or SMS, by address or phone number: the code it carried. */
    public final Map<String, String> outbox = new ConcurrentHashMap<>();
    /** Each user's current trip by user id (see Trips). */
    public final Map<String, JSONObject> trips = new ConcurrentHashMap<>();
    /** Each user's finished trips by user id (see History). */
    public final Map<String, java.util.List<JSONObject>> history = new ConcurrentHashMap<>();
    /** What getappkeys answers: the app's keys, flags and the newest app version. */
    public final JSONObject appKeys;

    private LocalServer() throws IOException, JSONException {
        appKeys = data("appkeys.json");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        register();
    }

    /** Starts a server on a free port and points the app at it through the server.url setting. */
    public static LocalServer start() throws IOException, JSONException {
        LocalServer server = new LocalServer();
        server.http.start();
        System.setProperty("server.url", server.url());
        return server;
    }

    public void stop() {
        http.stop(0);
        System.clearProperty("server.url");
    }

    public String url() {
        // This is plain HTTP on the loopback address, whereas the Google web APIs it also answers
        // for are served only over HTTPS.
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    private void register() {
        Accounts.register(this);
        Rides.register(this);
        Places.register(this);
        on("/getappkeys", fields -> ok(new JSONObject(appKeys.toString())));
        on("/logout", fields -> {
            JSONObject user = signedIn(fields);
            if (user == null) {
                return error(451);
            }
            user.remove("token");
            return ok(new JSONObject().put("message", "Logged out"));
        });
        Devices.register(this);
        Payments.register(this);
        Profile.register(this);
        Trips.register(this);
        Requests.register(this);
        TripProgress.register(this);
        DrawerScreens.register(this);
        Documents.register(this);
        EmergencyContacts.register(this);
        History.register(this);
    }

    /**
     * Registers a user as the register path would: a new id, session token and referral code.
     * The profile fields follow what the app's parseUserProfile reads.
     */
    public JSONObject addUser(String email, String password, String phone, String countryPhoneCode)
            throws JSONException {
        String id = "u" + (users.size() + 1);
        JSONObject user = new JSONObject().put("user_id", id).put("email", email)
                .put("password", password).put("phone", phone)
                .put("country_phone_code", countryPhoneCode).put("first_name", "")
                .put("last_name", "").put("picture", "").put("gender", "")
                .put("social_ids", new org.json.JSONArray()).put("login_by", "manual")
                .put("referral_code", "REF" + id.toUpperCase()).put("is_document_uploaded", 1)
                .put("is_approved", 1).put("is_referral", 0)
                .put("country_detail", new JSONObject().put("is_referral", false))
                .put("token", java.util.UUID.randomUUID().toString());
        users.put(id, user);
        return user;
    }

    /** What sign-in and register answer for a user: the profile without the password. */
    public static JSONObject profile(JSONObject user, String message) throws JSONException {
        JSONObject answer = new JSONObject(user.toString()).put("message", message);
        answer.remove("password");
        return ok(answer);
    }

    /** The user whose user_id and token match, or null. */
    public JSONObject signedIn(Map<String, String> fields) {
        JSONObject user = users.get(String.valueOf(fields.get("user_id")));
        if (user == null || !user.optString("token").equals(fields.get("token"))) {
            return null;
        }
        return user;
    }

    public static JSONObject ok(JSONObject body) throws JSONException {
        return body.put("success", true);
    }

    public static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("success", false).put("error_code", String.valueOf(code));
    }

    /** A JSON file of the server's fixed data. */
    public static JSONObject data(String name) throws JSONException {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(DATA_DIR + name).toPath()),
                    StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new JSONException(e.toString());
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Handler handler = handlers.get(path);
        byte[] answer;
        int status = 200;
        try {
            Map<String, String> fields = new HashMap<>();
            readForm(exchange.getRequestURI().getRawQuery(), fields);
            readBody(exchange, fields);
            if (handler == null) {
                status = 404;
                answer = error(404).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                answer = handler.handle(fields).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            status = 500;
            answer = ("{\"success\":false,\"error_code\":\"500\",\"message\":\"" + e + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static void readBody(HttpExchange exchange, Map<String, String> fields)
            throws IOException, JSONException {
        byte[] body = readAll(exchange.getRequestBody());
        if (body.length == 0) {
            return;
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.startsWith("multipart/form-data")) {
            readMultipart(text, type.substring(type.indexOf("boundary=") + 9), fields);
        } else if (text.trim().startsWith("{")) {
            JSONObject json = new JSONObject(text);
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fields.put(key, json.get(key).toString());
            }
        } else {
            readForm(text, fields);
        }
    }

    /** Text parts become fields; a file part becomes its field name with the file's byte count. */
    private static void readMultipart(String body, String boundary, Map<String, String> fields) {
        for (String part : body.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0) {
                continue;
            }
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(split + 4);
            value = value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
            boolean file = part.substring(0, split).contains("filename=");
            fields.put(key, file ? "file:" + value.length() : value);
        }
    }

    private static void readForm(String form, Map<String, String> fields) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
