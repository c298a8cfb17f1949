// Stand-in for the inbox server (outside code that can't be had): the v2 HTTP API the app calls
// through Hedy and the doorbell WebSocket, in memory, on loopback only, blind to the sealed content.
package com.dorrino.texts;

import static com.dorrino.texts.Stubs.o;
import static com.dorrino.texts.Stubs.say;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Inboxes and their devices, codes waiting to be claimed, conversations with their rows and feed,
 *  sealed files, and a doorbell that rings every device of an inbox on each change. */
final class InboxServer {
    private static final String RING = "{\"type\":\"ring\",\"payloadJson\":\"{\\\"what\\\":\\\"feed\\\"}\"}";
    private static final int PAGE = 50;

    /** What the server tells a device showing a code, or a linked relay phone. */
    interface Phone {
        /** The box the device that took the code left for it. */
        void answered(String box);
        /** News for the relay phone: "send", or the kind the app asked for. */
        void wake(String kind);
    }

    /** A refusal: HTTP status, machine code and the words shown as written. */
    static final class No extends RuntimeException {
        final int code;
        final String error;
        No(int code, String error, String said) { super(said); this.code = code; this.error = error; }
    }

    /** A code waiting to be claimed: a device showing it (role, token, phone), or an invite (tid, box). */
    static final class Code {
        final String role, token, tid, box;
        final Phone phone;
        Code(String role, String token, Phone phone, String tid, String box) {
            this.role = role; this.token = token; this.phone = phone; this.tid = tid; this.box = box;
        }
    }

    private static final class Device {
        final String token, tid, id, role;
        final Phone phone;
        /** When it last made a request: shown as "Last seen". */
        long at = System.currentTimeMillis();
        String sn = "";
        Device(String token, String tid, String role, Phone phone) {
            this.token = token; this.tid = tid; this.role = role; this.phone = phone; id = Opener.deviceId(token);
        }
    }

    private static final class Box {
        final String tid;
        Device relay;
        JSONObject status = new JSONObject();
        final Map<String, JSONObject> convs = new HashMap<>(), rows = new HashMap<>(), cids = new HashMap<>();
        final Map<String, List<JSONObject>> threads = new HashMap<>();
        /** "r:<k>" a row changed, "c:<conv>" a summary changed, "reset" start over; a cursor is an index. */
        final List<String> feed = new ArrayList<>();
        final List<JSONObject> orders = new ArrayList<>();
        Box(String tid) { this.tid = tid; }
    }

    final long epoch = System.currentTimeMillis();
    private final byte[] secret = Crypto.random(32);
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Box> boxes = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> wraps = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Object[]> tickets = new HashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Bell bell = new Bell();
    private final HttpServer http;
    private long made;
    private volatile boolean down;
    /** Inbox heads handed out (GET /v2/inbox), so a test can wait for a reader to have started. */
    volatile int heads;

    InboxServer(int port) throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        bell.start();
        if (!bell.up.await(10, TimeUnit.SECONDS)) throw new IOException("the doorbell didn't start");
    }

    String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    void stop() throws InterruptedException { http.stop(0); pool.shutdownNow(); bell.stop(1000); }

    /** While down, every request and doorbell is dropped unanswered, as when the server can't be reached. */
    void down(boolean down) {
        this.down = down;
        if (down) for (WebSocket ws : bell.getConnections()) ws.close();
    }

    private void handle(HttpExchange x) throws IOException {
        if (down) { x.close(); return; }
        String path = x.getRequestURI().getPath(), route = x.getRequestMethod() + " " + path;
        int status = 200;
        byte[] out;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            synchronized (this) {
                out = path.startsWith("/media/v2/") ? file(path, q.get("t"))
                    : Crypto.utf8(answer(route, q, body, token, x.getRequestHeaders().getFirst("Host")).toString());
            }
        } catch (No no) {
            status = no.code;
            out = Crypto.utf8(o("error", no.error, "said", no.getMessage()).toString());
        } catch (Exception bad) {
            status = 400;
            out = Crypto.utf8(o("error", "bad_request", "said", "").toString());
        }
        if (!route.equals("GET /v2/sync")) say("inbox: " + route + " " + status);
        x.getResponseHeaders().set("Content-Type", status == 200 && path.startsWith("/media/") ? "application/octet-stream" : "application/json");
        x.sendResponseHeaders(status, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    private JSONObject answer(String route, Map<String, String> q, byte[] body, String token, String host) throws JSONException {
        if (route.equals("POST /v2/upload")) return upload(me(token), q, body);
        JSONObject in = route.startsWith("POST ") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        switch (route) {
            case "POST /v2/link/claim": return claim(in, token == null ? null : me(token));
            case "POST /v2/link/adopt": return adopt(in, in.has("create") ? null : me(token));
            case "POST /v2/link/recover":
                if (!wraps.containsKey(in.getString("tag"))) throw new No(404, "not_found", "");
                return o("wrap", wraps.get(in.getString("tag")));
            default:
        }
        Device me = me(token);
        Box b = boxes.get(me.tid);
        switch (route) {
            case "GET /v2/ping": return new JSONObject();
            case "POST /v2/wrap": wraps.put(in.getString("tag"), in.getString("wrap")); return new JSONObject();
            case "GET /v2/inbox":
                heads++;
                return o("items", new JSONArray(b.convs.values()), "relay", relay(b), "feed", String.valueOf(b.feed.size()), "epoch", epoch);
            case "GET /v2/sync": return sync(b, q.get("feed"));
            case "GET /v2/thread": return thread(b, q.getOrDefault("conv", ""), q.get("cursor"));
            case "GET /v2/status": return o("relay", relay(b));
            case "POST /v2/send": return send(b, in);
            case "GET /v2/media":
                String p = q.getOrDefault("p", "");
                if (!p.startsWith("/media/v2/" + me.tid + "/") || !files.containsKey(p)) throw new No(404, "not_found", "");
                return o("url", p + "?t=" + sign(p));
            case "POST /v2/read": {
                String conv = in.getString("conv");
                for (JSONObject r : b.threads.getOrDefault(conv, Collections.emptyList())) {
                    if ("in".equals(r.optString("dir")) && !r.optBoolean("read")) { r.put("read", true); b.feed.add("r:" + r.getString("k")); }
                }
                if (b.convs.containsKey(conv)) b.convs.get(conv).put("unread", 0);
                changed(b, "c:" + conv);
                return new JSONObject();
            }
            case "POST /v2/filter": {
                JSONObject s = b.convs.get(in.getString("conv"));
                if (s == null) throw new No(404, "no_conv", "");
                s.put("filtered", in.getBoolean("filtered")).put("filteredBy", "user");
                changed(b, "c:" + s.getString("conv"));
                return new JSONObject();
            }
            case "POST /v2/relay/wake":
                if (b.relay != null) b.relay.phone.wake(in.optString("kind"));
                return o("at", System.currentTimeMillis());
            case "GET /v2/devices": {
                JSONArray items = new JSONArray();
                for (Device d : devices.values()) {
                    if (d.tid.equals(me.tid)) items.put(o("id", d.id, "role", d.role, "at", d.at, "you", d == me, "sn", d.sn.isEmpty() ? null : d.sn));
                }
                return o("items", items);
            }
            case "POST /v2/devices/remove": {
                Device gone = null;
                for (Device d : devices.values()) if (d.tid.equals(me.tid) && d.id.equals(in.getString("id"))) gone = d;
                if (gone == null) throw new No(404, "no_device", "");
                revoke(gone);
                return new JSONObject();
            }
            case "POST /v2/devices/name": me.sn = in.getString("sn"); return new JSONObject();
            case "POST /v2/leave": revoke(me); return new JSONObject();
            case "GET /v2/ticket": {
                long now = System.currentTimeMillis();
                tickets.values().removeIf(t -> (long) t[1] < now);
                String t = Crypto.newToken();
                tickets.put(t, new Object[] { me.token, now + 60_000 });
                String h = host == null ? "127.0.0.1" : host.replaceFirst(":[0-9]+$", "");
                return o("webSocketUrl", "ws://" + h + ":" + bell.getPort() + "/v2/doorbell", "ticket", t);
            }
            default: throw new No(404, "not_found", "");
        }
    }

    private Device me(String token) {
        Device d = token == null ? null : devices.get(token);
        if (d == null) throw new No(401, "unlinked", "");
        d.at = System.currentTimeMillis();
        return d;
    }

    private Device add(String token, String tid, String role, Phone phone) {
        Device d = new Device(token, tid, role, phone);
        devices.put(token, d);
        return d;
    }

    private void revoke(Device d) {
        devices.remove(d.token);
        Box b = boxes.get(d.tid);
        if (b.relay == d) { b.relay = null; ring(b); }
    }

    private JSONObject claim(JSONObject in, Device me) throws JSONException {
        String lookup = in.getString("lookup");
        Code c = codes.get(lookup);
        if (c == null) throw new No(404, "no_code", "That code isn't waiting here. Check it, or make a new one on the other phone.");
        if (c.box == null) return o("kind", c.role, "role", c.role, "hasRelay", me != null && boxes.get(me.tid).relay != null);
        // An invite: the claimer's token becomes a device of that inbox.
        String token = in.optString("token");
        if (me != null || token.length() != 43 || devices.containsKey(token))
            throw new No(409, "linked", "That code adds a phone that isn't linked yet. Use it on that phone.");
        codes.remove(lookup);
        add(token, c.tid, "phone", null);
        return o("kind", "invite", "tid", c.tid, "box", c.box);
    }

    private JSONObject adopt(JSONObject in, Device me) throws JSONException {
        String lookup = in.getString("lookup"), answer = in.getString("answer");
        Code c = codes.get(lookup);
        if (c == null || c.box != null) throw new No(404, "no_code", "That code isn't waiting here. Check it, or make a new one on the other phone.");
        Box b;
        if (me == null) {
            JSONObject create = in.getJSONObject("create");
            String tid = create.getString("tid"), token = create.getString("token");
            if (!"relay".equals(c.role)) throw new No(409, "not_relay", "Only a relay phone's code starts a new inbox.");
            if (!tid.matches("[0-9a-f]{32}") || token.length() != 43 || boxes.containsKey(tid) || devices.containsKey(token))
                throw new No(409, "taken", "");
            boxes.put(tid, b = new Box(tid));
            add(token, tid, "phone", null);
        } else {
            b = boxes.get(me.tid);
        }
        codes.remove(lookup);
        Device d = add(c.token, b.tid, c.role, c.phone);
        if ("relay".equals(c.role)) {
            // The new relay phone replaces the old one, which stops relaying for this inbox.
            if (b.relay != null) devices.remove(b.relay.token);
            b.relay = d;
            b.status = new JSONObject();
            ring(b);
        }
        c.phone.answered(answer);
        return new JSONObject();
    }

    private JSONObject relay(Box b) throws JSONException {
        return b.relay == null ? null : new JSONObject(b.status.toString()).put("queued", b.orders.size());
    }

    private JSONObject sync(Box b, String feed) throws JSONException {
        int from;
        try { from = Integer.parseInt(feed); } catch (NumberFormatException e) { from = -1; }
        int head = b.feed.size(), to = Math.min(head, from + 200);
        JSONObject out = o("relay", relay(b), "epoch", epoch, "cursor", String.valueOf(to), "more", to < head, "reset", false);
        if (from < 0 || from > head || b.feed.subList(from, to).contains("reset"))
            return out.put("reset", true).put("cursor", String.valueOf(head)).put("more", false);
        JSONArray items = new JSONArray(), convs = new JSONArray();
        for (String f : new LinkedHashSet<>(b.feed.subList(from, to))) {
            boolean row = f.startsWith("r:");
            JSONObject it = (row ? b.rows : b.convs).get(f.substring(2));
            if (it != null) (row ? items : convs).put(it);
        }
        return out.put("items", items).put("convs", convs);
    }

    private JSONObject thread(Box b, String conv, String cursor) throws JSONException {
        List<JSONObject> all = b.threads.getOrDefault(conv, Collections.emptyList());
        int end = cursor == null ? all.size() : Math.max(0, Math.min(all.size(), Integer.parseInt(cursor)));
        int start = Math.max(0, end - PAGE);
        return o("conversation", b.convs.get(conv), "items", new JSONArray(all.subList(start, end)),
            "cursor", start > 0 ? String.valueOf(start) : JSONObject.NULL);
    }

    private JSONObject send(Box b, JSONObject in) throws JSONException {
        String conv = in.getString("conv"), cid = in.optString("cid"), e = in.getString("e"), order = in.getString("o");
        JSONObject held = b.cids.get(cid);
        if (held != null) return o("id", held.get("k"), "again", true, "status", held.optString("status"), "canReply", true);
        JSONObject r = row(b, conv, "out", e, in.optString("ne", null), in.optJSONObject("media")).put("status", "queued").put("cid", cid);
        if (!cid.isEmpty()) b.cids.put(cid, r);
        b.orders.add(o("k", r.get("k"), "conv", conv, "o", order, "mt", in.optString("mt")));
        if (b.relay != null) b.relay.phone.wake("send");
        return o("id", r.get("k"), "status", "queued", "canReply", b.convs.get(conv).optBoolean("canReply", true));
    }

    private JSONObject upload(Device me, Map<String, String> q, byte[] body) {
        String conv = q.getOrDefault("conv", ""), fp = q.getOrDefault("fp", ""), ts = q.getOrDefault("ts", ""), kind = q.getOrDefault("kind", "");
        if (!conv.matches("[a-z0-9_-]{4,64}") || !fp.matches("[a-z0-9]{8,32}") || !ts.matches("[0-9]{1,13}") || !kind.matches("original|preview"))
            throw new No(400, "bad_upload", "");
        String path = Opener.mediaPath(me.tid, conv, Long.parseLong(ts), fp, kind);
        files.put(path, body);
        return o("path", path);
    }

    private byte[] file(String path, String sig) {
        if (!sign(path).equals(sig) || !files.containsKey(path)) throw new No(404, "not_found", "");
        return files.get(path);
    }

    private String sign(String path) { return Crypto.hex(Crypto.hmac(secret, Crypto.utf8(path))).substring(0, 32); }

    /** Files a row under its conversation, with a server-made k and time, and brings the summary up to date. */
    private JSONObject row(Box b, String conv, String dir, String e, String ne, JSONObject media) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject r = o("k", Long.toString(epoch, 36) + "-" + (++made), "conv", conv, "dir", dir, "ts", now, "e", e, "ne", ne, "media", media);
        b.rows.put(r.getString("k"), r);
        b.threads.computeIfAbsent(conv, c -> new ArrayList<>()).add(r);
        JSONObject s = b.convs.computeIfAbsent(conv, c -> o("conv", c, "canReply", true, "unread", 0));
        s.put("lastE", e).put("lastDir", dir).put("lastTs", now);
        if (ne != null) s.put("ne", ne);
        changed(b, "r:" + r.getString("k"), "c:" + conv);
        return r;
    }

    private void changed(Box b, String... what) {
        Collections.addAll(b.feed, what);
        ring(b);
    }

    private void ring(Box b) {
        for (WebSocket ws : bell.getConnections()) {
            Device d = devices.get((String) ws.getAttachment());
            if (d != null && d.tid.equals(b.tid) && ws.isOpen()) {
                try { ws.send(RING); } catch (WebsocketNotConnectedException closedInBetween) { /* the others still hear it */ }
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // ---- the relay phone's own channel (not the app's API) ----

    private Box relayBox(String token) {
        Device d = devices.get(token);
        if (d == null || boxes.get(d.tid).relay != d) throw new No(401, "unlinked", "");
        d.at = System.currentTimeMillis();
        return boxes.get(d.tid);
    }

    synchronized void waiting(String lookup, Code c) { codes.put(lookup, c); }

    /** A check-in: the relay's status, last seen at the given time. */
    synchronized void checkIn(String token, JSONObject status, long at) throws JSONException {
        Box b = relayBox(token);
        b.relay.at = at;
        b.status = status.put("lastSeen", at);
        ring(b);
    }

    /** Hands over the queued orders {k, conv, o, mt}. */
    synchronized List<JSONObject> orders(String token) {
        Box b = relayBox(token);
        List<JSONObject> out = new ArrayList<>(b.orders);
        b.orders.clear();
        return out;
    }

    synchronized void mark(String token, String k, String status, String via, String code) throws JSONException {
        Box b = relayBox(token);
        JSONObject r = b.rows.get(k);
        if (r == null) return;
        r.put("status", status).put("via", via).put("code", code);
        changed(b, "r:" + k);
    }

    /** A text that reached the relay phone, sealed by it: filed unread. */
    synchronized void arrived(String token, String conv, String e, String ne, JSONObject media) throws JSONException {
        Box b = relayBox(token);
        row(b, conv, "in", e, ne, media).put("read", false);
        JSONObject s = b.convs.get(conv);
        s.put("unread", s.optInt("unread") + 1);
    }

    /** Files conversation from under into with the relay's merge record, and starts the feed over. */
    synchronized void merge(String token, String from, String into, String record) throws JSONException {
        Box b = relayBox(token);
        List<JSONObject> list = b.threads.computeIfAbsent(into, c -> new ArrayList<>());
        for (JSONObject r : b.threads.getOrDefault(from, Collections.emptyList())) list.add(r.put("conv", into));
        list.sort(Comparator.comparingLong(r -> r.optLong("ts")));
        b.threads.remove(from);
        b.convs.remove(from);
        JSONObject s = b.convs.computeIfAbsent(into, c -> o("conv", c, "canReply", true, "unread", 0));
        s.put("merged", (s.has("merged") ? s.getJSONArray("merged") : new JSONArray()).put(record));
        changed(b, "reset");
    }

    synchronized void store(String token, String path, byte[] sealed) {
        relayBox(token);
        files.put(path, sealed);
    }

    synchronized byte[] fetch(String token, String path) {
        return path.startsWith("/media/v2/" + relayBox(token).tid + "/") ? files.get(path) : null;
    }

    /** The doorbell: a WebSocket per device that came with a ticket. */
    private final class Bell extends WebSocketServer {
        final CountDownLatch up = new CountDownLatch(1);

        Bell() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            setReuseAddr(true);
        }

        @Override public void onStart() { up.countDown(); }

        @Override public void onOpen(WebSocket ws, ClientHandshake hello) {
            String t = hello.getResourceDescriptor().replaceFirst("^[^?]*[?]ticket=", "");
            synchronized (InboxServer.this) {
                Object[] held = tickets.remove(t);
                if (held != null && (long) held[1] > System.currentTimeMillis() && devices.containsKey(held[0])) {
                    ws.setAttachment(held[0]);
                    return;
                }
            }
            ws.close(1008, "no ticket");
        }

        @Override public void onClose(WebSocket ws, int code, String reason, boolean remote) {}
        @Override public void onMessage(WebSocket ws, String message) {}
        @Override public void onError(WebSocket ws, Exception e) {}
    }
}
