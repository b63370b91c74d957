package stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The group chat on 127.0.0.1:7272, rooms by room_id. Messages are JSON with a type: login (uid,
 * client_name, room_id), say (to_client_id, content) sent to the whole room and kept in its log,
 * getlog (page of 10, newest first, "" past the end); it sends ping now and then, the client answers pong.
 */
public class ChatServer extends WebSocketServer {

    private final StubServer server;
    private final Map<String, List<JSONObject>> logs = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final Timer timer = new Timer(true);
    private int lastId;

    /** pong answers received */
    public volatile int pongs;

    ChatServer(StubServer server) {
        super(new InetSocketAddress("127.0.0.1", 7272));
        this.server = server;
        setReuseAddr(true);
    }

    void begin() throws IOException {
        start();
        try {
            started.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ping();
            }
        }, 25000, 25000);
    }

    void end() {
        timer.cancel();
        try {
            stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sends ping to every client. */
    public void ping() {
        broadcast("{\"type\":\"ping\"}");
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        try {
            JSONObject message = new JSONObject(text);
            JSONObject client = conn.getAttachment();
            switch (message.getString("type")) {
                case "login":
                    JSONObject user = server.users.get(message.optString("uid"));
                    String name = message.optString("client_name");
                    if (name.isEmpty() && user != null) {
                        name = user.optString("name", user.optString("phone"));
                    }
                    conn.setAttachment(new JSONObject().put("id", String.valueOf(++lastId)).put("uid", message.optString("uid"))
                            .put("name", name).put("room", message.optString("room_id")));
                    conn.send(new JSONObject().put("type", "login").toString());
                    break;
                case "say":
                    JSONObject say = new JSONObject().put("type", "say").put("from_client_id", client.getString("id"))
                            .put("from_client_name", client.getString("name")).put("to_client_id", message.optString("to_client_id"))
                            .put("content", message.optString("content")).put("uid", client.getString("uid"))
                            .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    logs.computeIfAbsent(client.getString("room"), k -> new ArrayList<>()).add(say);
                    for (WebSocket other : getConnections()) {
                        JSONObject to = other.getAttachment();
                        if (to != null && to.getString("room").equals(client.getString("room"))) {
                            other.send(say.toString());
                        }
                    }
                    break;
                case "getlog":
                    List<JSONObject> log = logs.getOrDefault(client.getString("room"), new ArrayList<>());
                    JSONArray data = new JSONArray();
                    for (int i = log.size() - 1 - (message.getInt("page") - 1) * 10; i >= 0 && data.length() < 10; i--) {
                        data.put(log.get(i));
                    }
                    conn.send(new JSONObject().put("type", "getlog").put("data", data.length() > 0 ? data : "").toString());
                    break;
                case "pong":
                    pongs++;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        e.printStackTrace();
        started.countDown();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
