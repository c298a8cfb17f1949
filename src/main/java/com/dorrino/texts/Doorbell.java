package com.dorrino.texts;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The realtime event channel for one inbox.
 *
 * <p>A ticket is requested over HTTP, then a WebSocket is opened with it.
 * Each incoming event is handed to the listener as a type and a JSON
 * payload. When the socket drops, it reconnects with an exponential
 * back-off.
 */
final class Doorbell {

    private static final String TAG = "Doorbell";

    /** Seconds without an answer before the connection counts as lost. */
    private static final int PING_SECONDS = 75;

    /** Longest a connection is kept before it is dropped and rebuilt with a
     * fresh ticket. */
    private static final long REFRESH_MS = 100 * 60 * 1000L;

    private final String base;
    private final String channel;
    private final Tickets tickets;
    private volatile Thread thread;

    interface Listener {
        void onRing(String type, JSONObject payload);

        void onStateChange(boolean connected);
    }

    interface Tickets {
        JSONObject ticket() throws IOException, JSONException;
    }

    private final Listener listener;

    private volatile WebSocketClient client;
    private volatile boolean running;
    private volatile boolean connected;

    Doorbell(String base, String channel, Listener listener) {
        this(base, channel, listener, null);
    }

    Doorbell(String base, String channel, Listener listener, Tickets tickets) {
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.channel = channel;
        this.listener = listener;
        this.tickets = tickets;
    }

    boolean isConnected() {
        return connected;
    }

    /**
     * Synchronized with stop(). A loop thread that stop() let go of ends at its next check of live(),
     * so only the thread begun here runs on.
     */
    synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this::loop, "doorbell-" + channel);
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void stop() {
        // Cleared first so the loop sees it after the close and interrupt below. Closing wakes
        // awaitClose through onClose; the interrupt breaks a back-off sleep.
        running = false;
        WebSocketClient c = client;
        if (c != null) {
            c.close();
        }
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
        thread = null;
    }

    /** Drop the current socket; the loop then opens a fresh one. */
    void reconnect() {
        WebSocketClient c = client;
        if (c != null) {
            c.close();
        }
    }

    /** True on the loop thread that the last start() began, until stop() runs. */
    private boolean live() {
        return running && thread == Thread.currentThread();
    }

    private void loop() {
        // Failures wait 2, 4, 8, 16, 32, then 60 s at most.
        long backoff = 2000;
        while (live()) {
            // Stays 0 when the socket never opened, which counts as a failure.
            long since = 0;
            Client c = null;
            try {
                JSONObject grant = tickets != null ? tickets.ticket() : ticket();
                String url = grant.getString("webSocketUrl") + "?ticket=" + grant.getString("ticket");

                Map<String, String> headers = new HashMap<>();
                headers.put("Origin", base);
                URI uri = URI.create(url);
                c = new Client(uri, headers);
                c.setConnectionLostTimeout(PING_SECONDS);
                // When the host is routed through Tor, the client is handed a
                // socket opened through it.
                if (Tor.through(uri.getHost())) {
                    c.setSocket(Tor.socket(uri, Tor.SLOW_MS));
                }
                // Published so stop() and reconnect() can close the socket from other threads. A loop
                // that stop() let go of publishes nothing, so it cannot take the later loop's field.
                synchronized (this) {
                    if (!live()) {
                        break;
                    }
                    client = c;
                }

                // If stop() ran during the handshake, the socket is not waited on.
                if (c.connectBlocking() && live()) {
                    since = System.currentTimeMillis();
                    // After REFRESH_MS the socket is closed anyway and rebuilt with a fresh
                    // ticket.
                    c.awaitClose(REFRESH_MS);
                }
            } catch (IOException | JSONException | RuntimeException e) {
                Log.w(TAG, "doorbell " + channel + ": " + e.getMessage());
            } catch (InterruptedException exception) {
                break;
            } finally {
                // Runs after every attempt: the socket is closed, opened or not, and listeners hear
                // of the drop. Only this loop's own socket is let go of; one that opens after this
                // is closed by onOpen.
                boolean mine;
                synchronized (this) {
                    mine = client == c;
                    if (mine) {
                        client = null;
                    }
                }
                if (c != null) {
                    c.close();
                }
                if (mine) {
                    setConnected(false);
                }
            }
            if (!live()) {
                break;
            }
            // A connection that lived a while was not broken, so do not
            // punish it: wait briefly and start again from short.
            long alive = since != 0 ? System.currentTimeMillis() - since : 0;
            if (alive > 60000) {
                backoff = 2000;
            }
            // After a long session the next try waits 1 s. backoff was reset to 2000 and is
            // doubled below, so a later failure waits 4 s.
            long wait = alive > 60000 ? 1000 : backoff;
            try {
                Thread.sleep(wait);
            } catch (InterruptedException exception) {
                break;
            }
            backoff = Math.min(backoff * 2, 60000);
        }
    }

    /**
     * Called from both the loop and socket threads. Listeners are told only of real changes, and a
     * throwing listener cannot stop either thread.
     */
    private void setConnected(boolean value) {
        if (connected == value) {
            return;
        }
        connected = value;
        try {
            listener.onStateChange(value);
        } catch (RuntimeException e) {
            Log.w(TAG, "listener failed", e);
        }
    }

    /** Request a connection ticket for this channel from the server. */
    private JSONObject ticket() throws IOException, JSONException {
        HttpURLConnection c = Tor.open(new URL(base + "/__hedy/realtime/tickets"), 15000, 20000);
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("content-type", "application/json");
            c.setRequestProperty("accept", "application/json");
            c.setRequestProperty("origin", base);

            byte[] body = new JSONObject()
                    .put("channel", channel)
                    .put("capabilities", new JSONArray().put("Subscribe"))
                    .toString().getBytes(StandardCharsets.UTF_8);
            // The body length is known, so it is sent with a fixed Content-Length.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }

            int code = c.getResponseCode();
            // Error statuses carry their body on the error stream. It is read and closed, then
            // discarded by the status check.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            // A missing body on a 2xx makes new JSONObject("") throw, which the loop treats as a
            // failure.
            String text = in == null ? "" : readAll(in);
            if (code < 200 || code >= 300) {
                throw new IOException("ticket refused: HTTP " + code);
            }
            return new JSONObject(text);
        } finally {
            c.disconnect();
        }
    }

    static String readAll(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    private final class Client extends WebSocketClient {
        private final Object closeLock = new Object();
        private boolean isClosed;

        Client(URI uri, Map<String, String> headers) {
            super(uri, headers);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // A socket its loop gave up on during the handshake is closed as it opens.
            if (client != this) {
                close();
                return;
            }
            setConnected(true);
        }

        @Override
        public void onMessage(String message) {
            try {
                JSONObject event = new JSONObject(message);
                // The payload comes as a JSON string inside the event. A missing or empty one
                // gives an empty object, and a missing type gives "".
                String raw = event.optString("payloadJson", "");
                JSONObject payload = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
                listener.onRing(event.optString("type", ""), payload);
            } catch (JSONException | RuntimeException e) {
                Log.w(TAG, "bad event", e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Wakes awaitClose on the loop thread.
            synchronized (closeLock) {
                isClosed = true;
                closeLock.notifyAll();
            }
        }

        @Override
        public void onError(Exception exception) {
            Log.w(TAG, "socket error: " + exception.getMessage());
        }

        /**
         * Returns when the socket closes, running turns false, or the timeout passes. Waits last
         * at most 30 s, so a 6,000,000 ms refresh takes at least 200 of them.
         */
        void awaitClose(long timeoutMs) throws InterruptedException {
            long deadline = System.currentTimeMillis() + timeoutMs;
            synchronized (closeLock) {
                while (!isClosed && running) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return;
                    }
                    // Spurious wakeups only loop back to the checks above.
                    closeLock.wait(Math.min(left, 30000));
                }
            }
        }
    }
}
