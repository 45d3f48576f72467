/*
 * Stand-in for the app's backend: its Faye push server (faye_server_url), Bayeux 1.0 over a WebSocket.
 * Handshake, connect, subscribe (only to the channels of ext.access_token's user) and disconnect; every
 * frame is a JSON array. Private messages sent through the REST API are published here.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Speaks only part of Bayeux 1.0: handshake, connect, subscribe and disconnect. A Bayeux server
 * also takes /meta/unsubscribe and messages published by the client, but here both fall through to
 * the last branch of handle and get a 403 "Publishing is not allowed" reply.
 */
final class Faye extends WebSocketServer {

    /** A held /meta/connect is answered after this long, as a Bayeux server does. */
    private static final int CONNECT_TIMEOUT_MS = 25000;

    private static final class Client {
        final WebSocket conn;
        final Set<String> channels = ConcurrentHashMap.newKeySet();
        boolean connected;
        JsonObject heldConnect;
        ScheduledFuture<?> timeout;

        Client(WebSocket conn) {
            this.conn = conn;
        }
    }

    private final Forum forum;
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService timer;
    private volatile Exception failure;

    Faye(Forum forum, InetSocketAddress address) {
        super(address);
        this.forum = forum;
        setReuseAddr(true);
        setDaemon(true);
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-faye-timer");
                t.setDaemon(true);
                return t;
            }
        });
    }

    void startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("Faye server did not start");
        }
        if (failure != null) {
            throw failure;
        }
    }

    void shutdown() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        timer.shutdownNow();
        clients.clear();
    }

    /** Closes every connection and forgets every client (Backend.reset). */
    void dropAll() {
        for (WebSocket conn : new ArrayList<>(getConnections())) {
            conn.close(CloseFrame.GOING_AWAY);
        }
        clients.clear();
    }

    /** Whether a client is subscribed to channel (tests wait for it before publishing). */
    boolean subscribed(String channel) {
        for (Client c : clients.values()) {
            if (c.channels.contains(channel) && c.conn.isOpen()) {
                return true;
            }
        }
        return false;
    }

    /** Sends data to every client subscribed to channel. */
    void publish(String channel, JsonObject data) {
        JsonObject m = new JsonObject();
        m.addProperty("channel", channel);
        m.add("data", data);
        m.addProperty("id", "s" + ids.incrementAndGet());
        JsonArray frame = new JsonArray();
        frame.add(m);
        String text = frame.toString();
        for (Client c : clients.values()) {
            if (c.channels.contains(channel) && c.conn.isOpen()) {
                c.conn.send(text);
            }
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        for (Map.Entry<String, Client> e : clients.entrySet()) {
            if (e.getValue().conn == conn) {
                release(e.getValue());
                clients.remove(e.getKey());
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // binding failed
            failure = ex;
            started.countDown();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonElement in;
        try {
            in = new JsonParser().parse(text);
        } catch (RuntimeException e) {
            return;
        }
        List<JsonElement> messages = new ArrayList<>();
        if (in.isJsonArray()) {
            for (JsonElement e : in.getAsJsonArray()) {
                messages.add(e);
            }
        } else {
            messages.add(in);
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : messages) {
            if (e.isJsonObject()) {
                JsonObject reply = handle(conn, e.getAsJsonObject());
                if (reply != null) {
                    out.add(reply);
                }
            }
        }
        if (out.size() > 0) {
            conn.send(out.toString());
        }
    }

    private JsonObject handle(WebSocket conn, JsonObject m) {
        String channel = string(m, "channel");
        JsonObject r = new JsonObject();
        r.addProperty("channel", channel);
        if (m.has("id")) {
            r.add("id", m.get("id"));
        }
        // The client's version and supportedConnectionTypes are never read, so nothing is
        // negotiated as Bayeux describes. Every handshake succeeds and offers only websocket.
        if ("/meta/handshake".equals(channel)) {
            String clientId = UUID.randomUUID().toString().replace("-", "");
            clients.put(clientId, new Client(conn));
            r.addProperty("version", "1.0");
            JsonArray types = new JsonArray();
            types.add("websocket");
            r.add("supportedConnectionTypes", types);
            r.addProperty("clientId", clientId);
            r.addProperty("successful", true);
            r.add("advice", advice("retry"));
            return r;
        }
        String clientId = string(m, "clientId");
        Client c = clientId == null ? null : clients.get(clientId);
        if (c == null || c.conn != conn) {
            r.addProperty("successful", false);
            r.addProperty("error", "401:" + clientId + ":Unknown client");
            r.add("advice", advice("handshake"));
            return r;
        }
        r.addProperty("clientId", clientId);
        // The connectionType field that Bayeux requires on a connect message is never read here.
        if ("/meta/connect".equals(channel)) {
            r.addProperty("successful", true);
            r.add("advice", advice("retry"));
            synchronized (c) {
                release(c);
                if (!c.connected) {
                    // the first connect is answered at once; later ones are held until the timeout
                    c.connected = true;
                    return r;
                }
                final Client held = c;
                c.heldConnect = r;
                c.timeout = timer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        release(held);
                    }
                }, CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                return null;
            }
        }
        if ("/meta/subscribe".equals(channel)) {
            JsonElement sub = m.get("subscription");
            r.add("subscription", sub);
            String token = null;
            if (m.has("ext") && m.get("ext").isJsonObject()) {
                token = string(m.getAsJsonObject("ext"), "access_token");
            }
            List<String> allowed = forum.channelsFor(token);
            List<String> wanted = new ArrayList<>();
            if (sub != null && sub.isJsonArray()) {
                for (JsonElement e : sub.getAsJsonArray()) {
                    wanted.add(e.getAsString());
                }
            } else if (sub != null && sub.isJsonPrimitive()) {
                wanted.add(sub.getAsString());
            }
            for (String w : wanted) {
                if (!allowed.contains(w)) {
                    r.addProperty("successful", false);
                    r.addProperty("error", "403:" + w + ":Forbidden channel");
                    return r;
                }
            }
            if (wanted.isEmpty()) {
                r.addProperty("successful", false);
                r.addProperty("error", "402:subscription:Missing required parameter");
                return r;
            }
            c.channels.addAll(wanted);
            r.addProperty("successful", true);
            return r;
        }
        if ("/meta/disconnect".equals(channel)) {
            clients.remove(clientId);
            release(c);
            r.addProperty("successful", true);
            return r;
        }
        // the app never publishes
        r.addProperty("successful", false);
        r.addProperty("error", "403:" + channel + ":Publishing is not allowed");
        return r;
    }

    /** Answers a held connect, if any. */
    private void release(Client c) {
        synchronized (c) {
            if (c.timeout != null) {
                c.timeout.cancel(false);
                c.timeout = null;
            }
            if (c.heldConnect != null) {
                JsonArray frame = new JsonArray();
                frame.add(c.heldConnect);
                c.heldConnect = null;
                if (c.conn.isOpen()) {
                    c.conn.send(frame.toString());
                }
            }
        }
    }

    private static JsonObject advice(String reconnect) {
        JsonObject a = new JsonObject();
        a.addProperty("reconnect", reconnect);
        a.addProperty("interval", 0);
        a.addProperty("timeout", CONNECT_TIMEOUT_MS);
        return a;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }
}
