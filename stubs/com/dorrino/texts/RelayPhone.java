// Stand-in for the relay phone (a device with a SIM card), and for any other device that shows a
// code to be linked (role "phone"): it shows a code, opens the inbox it is handed and, as the relay,
// checks in, "sends" the queued texts (printed, never sent) and seals the texts that reach it.
package com.dorrino.texts;

import static com.dorrino.texts.Stubs.o;
import static com.dorrino.texts.Stubs.say;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/** A phone showing a code; once linked as the relay, it works its inbox's queue and its texts. */
final class RelayPhone implements InboxServer.Phone {
    /** The relay phone the console and tests drive: the last one linked, else the first made. */
    static volatile RelayPhone active;

    interface Step { void run() throws Exception; }

    final String role, code, token = Crypto.newToken();
    private final InboxServer server;
    private final byte[] boxKey;
    private final ScheduledExecutorService lane = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "relay-phone");
        t.setDaemon(true);
        return t;
    });
    /** The number of each conversation it knows; the conversation started in the app, by number. */
    private final Map<String, String> numbers = new HashMap<>(), started = new HashMap<>();
    volatile Link link;
    private volatile boolean online = true;
    /** The kind of the last wake it heard. */
    volatile String woke;

    RelayPhone(InboxServer server, String role) {
        this.server = server;
        this.role = role;
        code = Crypto.newCode();
        Crypto.LinkSecrets s = Crypto.linkSecrets(code);
        boxKey = s.boxKey;
        server.waiting(s.lookup, new InboxServer.Code(role, token, this, null, null));
        if (active == null && relay()) active = this;
        show(relay() ? "Relay phone code" : "Code of another device, to approve in the app's Settings", code);
    }

    private boolean relay() { return "relay".equals(role); }

    private void show(String what, String shown) {
        say(what + ": " + Linker.pretty(shown) + "   QR text: " + Crypto.linkQr(server.url(), shown)
            + "\n  or as a link: " + server.url() + "/#link=" + Linker.pretty(shown));
    }

    @Override public void answered(String box) {
        try {
            JSONObject in = Crypto.openJson(boxKey, box, Crypto.AAD_BOX);
            link = new Link(server.url(), in.getString("tid"), token, Crypto.unb64u(in.getString("key")));
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            say("The answer to code " + Linker.pretty(code) + " didn't open.");
            return;
        }
        say((relay() ? "Relay phone " : "Device ") + Linker.pretty(code) + " linked to inbox " + link.tid);
        if (!relay()) return;
        active = this;
        lane.scheduleWithFixedDelay(() -> quietly(this::checkIn), 0, 60, TimeUnit.SECONDS);
    }

    @Override public void wake(String kind) {
        woke = kind;
        if (relay()) lane.execute(() -> quietly(() -> { checkIn(); work(); }));
    }

    private void quietly(Step step) {
        try {
            step.run();
        } catch (InboxServer.No gone) {
            say("Relay phone " + Linker.pretty(code) + " isn't linked to an inbox any more.");
            lane.shutdown();
        } catch (Exception e) {
            say("relay phone: " + e);
        }
    }

    /** Runs a step on the phone's own thread and waits for it. */
    private void now(Step step) throws Exception {
        try {
            lane.submit(() -> { step.run(); return null; }).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private void checkIn() throws JSONException {
        if (online && link != null) server.checkIn(token, status(), System.currentTimeMillis());
    }

    private JSONObject status() {
        long now = System.currentTimeMillis();
        // The battery, charging, listening, limits and store scan values are fixed here rather
        // than read from a device. The app therefore always sees a listening phone at 87 percent,
        // not charging, with a finished empty history scan timed now.
        return o("sn", link.sealForTests(o("note", "", "model", "Stand-in relay phone", "history", ""), "tr2:note"),
            "listening", true, "battery", 87, "charging", false, "smsFallback", true, "mmsMax", 1048576, "imageReply", false,
            "store", o("allowed", true, "lastScan", now, "history", o("state", "done", "done", 0, "total", 0, "at", now, "media", false)));
    }

    /** Sends each queued order: printed, then marked sent, or failed when it can't be. */
    private void work() throws JSONException {
        if (!online || link == null) return;
        for (JSONObject order : server.orders(token)) {
            String k = order.getString("k"), conv = order.getString("conv");
            JSONObject o;
            try {
                o = link.open(order.getString("o"), Crypto.aadOut(conv));
            } catch (GeneralSecurityException e) {
                say("An order didn't open; marked failed.");
                server.mark(token, k, "failed", null, "unchecked");
                continue;
            }
            String to = o.optString("to", "");
            if (!to.isEmpty()) { started.put(to, conv); numbers.put(conv, to); }
            String number = numbers.get(conv);
            JSONObject m = o.optJSONObject("media");
            if (number == null) {
                server.mark(token, k, "failed", null, "unknown_conv");
            } else if (m == null) {
                say("SMS to " + number + ": " + o.optString("text"));
                server.mark(token, k, "sent", "sms", null);
            } else {
                byte[] plain;
                try {
                    plain = link.openFile(server.fetch(token, m.optString("path")), Opener.fileOf(m.optString("path"))[2]);
                } catch (GeneralSecurityException | RuntimeException e) {
                    server.mark(token, k, "failed", null, "attach_fetch");
                    continue;
                }
                say("MMS to " + number + ": " + o.optString("text") + " [" + m.optString("name") + ", "
                    + m.optString("mime") + ", " + plain.length + " bytes]");
                server.mark(token, k, "sent", "mms", null);
            }
        }
    }

    /** A text from a number reaches this phone. */
    void text(String number, String text) throws Exception { arrive(number, text, null); }

    /** A picture (or any file), with an optional caption, reaches this phone from a number. */
    void picture(String number, File file, String caption) throws Exception { arrive(number, caption, file); }

    private void arrive(String number, String text, File file) throws Exception {
        String from = Numbers.canonical(number);
        if (from == null) throw new IllegalArgumentException("That isn't a phone number: " + number);
        now(() -> {
            if (link == null || !online) throw new IllegalStateException(link == null ? "This relay phone isn't linked yet." : "The relay phone is offline.");
            String conv = link.convIdForTests(from), was = started.remove(from);
            numbers.put(conv, from);
            if (was != null) {
                // The conversation the app started with this number is this thread from now on.
                server.merge(token, was, conv, link.mergeRecordForTests(was, conv));
                say("Merged the conversation started in the app into " + conv);
            }
            long ts = System.currentTimeMillis();
            JSONObject body = o("text", text == null ? "" : text, "ts", ts, "sender", from, "name", from), hint = null;
            if (file != null) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                BufferedImage image = ImageIO.read(file);
                String fp = link.fpId(Crypto.hex(Crypto.random(8))), mime = URLConnection.guessContentTypeFromName(file.getName());
                hint = o("path", keep(conv, ts, fp, "original", bytes), "preview", image == null ? null : keep(conv, ts, fp, "preview", preview(image)));
                body.put("fp", fp).put("media", o("mime", mime == null ? "application/octet-stream" : mime,
                    "w", image == null ? 0 : image.getWidth(), "h", image == null ? 0 : image.getHeight(), "bytes", bytes.length));
            }
            server.arrived(token, conv, link.sealForTests(body, Crypto.aadMessage(conv, "in")),
                link.sealForTests(o("name", from, "group", false), Crypto.aadName(conv)), hint);
            say("Text from " + from + " is in the inbox (conversation " + conv + ").");
        });
    }

    /** Seals and stores one file; its media path. */
    private String keep(String conv, long ts, String fp, String kind, byte[] plain) {
        String path = Opener.mediaPath(link.tid, conv, ts, fp, kind);
        server.store(token, path, link.sealFile(plain, Crypto.aadFile(conv, ts, fp, kind)));
        return path;
    }

    /** A JPEG at most 960 px on its long side. */
    private static byte[] preview(BufferedImage image) throws IOException {
        double scale = Math.min(1, 960.0 / Math.max(image.getWidth(), image.getHeight()));
        BufferedImage small = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
            Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, small.getWidth(), small.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    /** Stops checking in and sending; with minutes, as if its last check-in was that long ago. */
    void offline(int minutes) throws Exception {
        now(() -> {
            if (minutes > 0 && link != null) server.checkIn(token, status(), System.currentTimeMillis() - minutes * 60_000L);
            online = false;
        });
        say("Relay phone offline.");
    }

    /** Comes back: checks in and sends what waited. */
    void online() throws Exception {
        now(() -> { online = true; checkIn(); work(); });
        say("Relay phone online.");
    }

    /** A code that lets another phone join this phone's inbox. */
    String invite() throws Exception {
        Link l = link;
        if (l == null) throw new IllegalStateException("This relay phone isn't linked yet.");
        String invite = Crypto.newCode();
        Crypto.LinkSecrets s = Crypto.linkSecrets(invite);
        server.waiting(s.lookup, new InboxServer.Code("phone", null, null, l.tid,
            Crypto.sealJson(s.boxKey, o("v", 2, "tid", l.tid, "key", l.keyB64()), Crypto.AAD_BOX)));
        show("Invite code, for a second phone to join this inbox", invite);
        return invite;
    }
}
