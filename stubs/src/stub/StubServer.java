package stub;

import com.sun.net.httpserver.HttpExchange;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, which can't be had here (not the real server). One small
 * program: the HTTP API under /onion/index.php/api/stu/NAME (JSON in: a POST's body or a GET's
 * query; JSON out), and the picture hosts, whose files come from stubs/pictures. Its state lives in
 * memory and starts from stubs/seed.json; every answer is computed from that state and the request.
 * An unknown token answers code 444. Runs and tests reach it through the JVM settings
 * http.proxyHost / http.proxyPort, which start() sets to this server.
 */
public class StubServer {

    public interface Api {
        JSONObject handle(JSONObject params) throws Exception;
    }

    private static final String API = "/onion/index.php/api/stu/";

    private final File dir;
    private final HttpServer http;
    private final Map<String, Api> apis = new HashMap<>();

    /** the seed file, as loaded */
    public final JSONObject seed;

    /** the users by uid: uid, phone, pwd, token, name (the real name, once given) */
    public final Map<String, JSONObject> users = new HashMap<>();

    /** phone -> the last SMS code sent to it */
    public final Map<String, String> codes = new HashMap<>();

    /** uid -> the device it reported (stuapp): apptype, apptoken */
    public final Map<String, JSONObject> devices = new HashMap<>();

    /** taskid -> the uids that applied to it */
    public final Map<String, Set<String>> applicants = new HashMap<>();

    /** uid -> that user's favourites, each "fav_type:fav_id" */
    public final Map<String, Set<String>> favourites = new HashMap<>();

    /** progress reports, oldest first: uid, tasksonid, upschedule, upimg, addtime (seconds) */
    public final List<JSONObject> reports = new ArrayList<>();

    /** uid -> that user's bank cards in binding order: cardno, bank, cardname, cardtype, blank_img */
    public final Map<String, List<JSONObject>> cards = new HashMap<>();

    /** feedback, oldest first: uid, title, content */
    public final List<JSONObject> feedback = new ArrayList<>();

    /** the group chat's WebSocket server */
    public final ChatServer chat = new ChatServer(this);

    public StubServer(File dir) throws IOException, JSONException {
        this.dir = dir;
        seed = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        AccountApi.register(this);
        TaskListApi.register(this);
        TaskApi.register(this);
        ReportApi.register(this);
        MineApi.register(this);
        CardApi.register(this);
    }

    /** Starts the stand-in from stubs/ and points the JVM's http traffic at it. */
    public static StubServer start() throws IOException, JSONException {
        StubServer server = new StubServer(new File(System.getProperty("stubs.dir", "stubs")));
        server.http.start();
        server.chat.begin();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        chat.end();
    }

    /** Adds an endpoint answering /onion/index.php/api/stu/name. */
    public void api(String name, Api api) {
        apis.put(name, api);
    }

    /** The seed's entry of the given list whose key has the value, or null. */
    public JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray array = seed.getJSONArray(list);
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** The user whose token the request carries, or null: the caller then answers 444. */
    public JSONObject user(JSONObject params) {
        String token = params.optString("token");
        for (JSONObject user : users.values()) {
            if (!token.isEmpty() && token.equals(user.optString("token"))) {
                return user;
            }
        }
        return null;
    }

    /** The user registered with the phone, or null. */
    public JSONObject byPhone(String phone) {
        for (JSONObject user : users.values()) {
            if (phone.equals(user.optString("phone"))) {
                return user;
            }
        }
        return null;
    }

    /** Whether the user applied to the task. */
    public boolean applied(String taskid, String uid) {
        return applicants.containsKey(taskid) && applicants.get(taskid).contains(uid);
    }

    /** Registers a user with a fresh token, or answers null where the phone is taken. */
    public JSONObject addUser(String phone, String pwd) throws JSONException {
        if (byPhone(phone) != null) {
            return null;
        }
        String uid = String.valueOf(users.size() + 1);
        JSONObject user = new JSONObject().put("uid", uid).put("phone", phone).put("pwd", pwd).put("token", newToken());
        users.put(uid, user);
        return user;
    }

    public static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static JSONObject relogin() throws JSONException {
        return answer(444, "请重新登录");
    }

    public static JSONObject answer(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(API)) {
                Api api = apis.get(path.substring(API.length()));
                if (api == null) {
                    send(exchange, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                JSONObject answer;
                synchronized (this) {
                    answer = api.handle(params(exchange));
                }
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = picture(host(exchange), path);
                if (file == null || !file.isFile()) {
                    send(exchange, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The picture hosts the app names, each with its own prefix, all served from stubs/pictures. */
    private File picture(String host, String path) {
        String prefix;
        switch (host) {
            case "www.images.example":
            case "www.host.example":
                prefix = "/files/";
                break;
            case "www.media-host.example":
                prefix = "/media/";
                break;
            case "www.app-server.example":
                prefix = "/";
                break;
            default:
                return null;
        }
        if (!path.startsWith(prefix) || path.contains("..")) {
            return null;
        }
        return new File(new File(dir, "pictures"), path.substring(prefix.length()));
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestURI().getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
        }
        return host == null ? "" : host.replaceAll(":\\d+$", "");
    }

    private static JSONObject params(HttpExchange exchange) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.get(key));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
