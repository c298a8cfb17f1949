package com.dorrino.texts;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins this device to an inbox from a code the other phone shows (scanned, pasted as a link, or
 * typed as twelve characters): claim the code at the server, then adopt.
 */
final class Linker {

    /** Scanner payload: DORRINO2:<host[:port]>/<code>, plain-http loopback/onion only else https. */
    private static final Pattern QR = Pattern.compile("^DORRINO2:([a-z0-9.-]+(?::[0-9]{1,5})?)/([0-9a-z-]{12,20})$", Pattern.CASE_INSENSITIVE);
    /** A pasted link: the server origin, then the code in the #link= fragment. */
    private static final Pattern URL = Pattern.compile("^(https?://[^/#?\\s]+)/?(?:[?][^#]*)?#link=([0-9A-Za-z-]{12,20})$");
    /** Code alphabet: digits and lowercase letters except i, l, o and u. */
    private static final Pattern CODE = Pattern.compile("^[0-9a-hjkmnp-tv-z]{12}$");

    /**
     * server is null when only a bare code was given.
     */
    static final class Parsed {
        final String server; // null for a bare code
        final String code;
        Parsed(String server, String code) { this.server = server; this.code = code; }
    }

    interface Callbacks {
        /** Progress + result hooks. */
        void busy(boolean working);
        void done(String message, boolean activated);
        void failed(String message);
        void confirm(String title, String body, String okLabel, Runnable onOk, Runnable onCancel);
    }

    private final Inbox inbox;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean working;

    Linker(Inbox inbox) { this.inbox = inbox; }

    static Parsed parse(String raw) {
        String s = raw == null ? "" : raw.trim();
        String server = null;
        Matcher q = QR.matcher(s);
        if (q.matches()) {
            // QR is case-insensitive, so the host is lowercased before the http/https choice.
            String host = q.group(1).toLowerCase(Locale.US);
            // Plain http only for loopback and onion.
            boolean local = host.matches("^(?:127\\.0\\.0\\.1|localhost)(?::.*)?$") || Tor.isOnion(host);
            // Any other host is forced to https.
            server = (local ? "http://" : "https://") + host;
            s = q.group(2);
        } else {
            Matcher u = URL.matcher(s);
            if (u.matches()) { server = u.group(1); s = u.group(2); }
        }
        s = Crypto.normCode(s);
        // QR and link forms allow 12–20 characters with hyphens; after normCode exactly 12
        // alphabet characters must remain.
        if (s.length() != 12 || !CODE.matcher(s).matches()) return null;
        // Returned uppercase; pretty() and the claim both receive this form.
        return new Parsed(server, s.toUpperCase(Locale.US));
    }

    /** Group a bare code for reading aloud: 4-4-4. */
    static String pretty(String code) {
        String c = code.toUpperCase(Locale.US);
        StringBuilder sb = new StringBuilder();
        // A hyphen before every fourth character after the first: 12 characters give
        // "ABCD-EFGH-JKMN".
        for (int i = 0; i < c.length(); i++) { if (i > 0 && i % 4 == 0) sb.append('-'); sb.append(c.charAt(i)); }
        return sb.toString();
    }

    /** A server address normalized for comparison: trimmed, lowercased, no trailing slashes. */
    private static String origin(String server) {
        String s = server == null ? "" : server.trim().toLowerCase(Locale.US);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** Full join flow, async: claim the code, then either adopt the other side's invite or
     *  give the other side an invite to this inbox. */
    void link(String raw, Callbacks cb) {
        Parsed p = parse(raw);
        if (p == null) {
            // Only used to pick the failure text; not parsed further.
            String t = raw == null ? "" : raw.trim().toUpperCase(Locale.US);
            // Name an old-format code instead of calling it a wrong code.
            cb.failed(t.startsWith("DORRINO:")
                    ? "That code is from an older Paigr Relay. Update it on that phone, then scan the code it shows."
                    : "That isn't a code from Paigr Relay. Enter the 12 letters and numbers it shows, or scan its code.");
            return;
        }
        Link active = inbox.link;
        // Comparison target: the linked server if linked, else the saved preference.
        String server = active != null ? active.server : inbox.prefs.server();
        /* A code naming a different server is refused while linked, and confirmed when not. */
        if (p.server != null && !origin(p.server).equals(origin(server))) {
            String shown = p.server.replaceFirst("^https?://", "");
            if (active != null) {
                cb.failed("That code is for a different inbox server (" + shown + ").");
                return;
            }
            cb.confirm("Use this inbox server?",
                    shown + "\n\nLink with it only if you know who runs it.", "Use it",
                    () -> start(p, p.server, null, cb), () -> { });
            return;
        }
        start(p, server, active, cb);
    }

    private void start(Parsed p, String server, Link active, Callbacks cb) {
        // A second call while one is running returns without any callback.
        if (working) return;
        working = true;
        cb.busy(true);
        // Tor is turned on before any request to an onion server.
        if (Tor.isOnion(server)) inbox.prefs.setTor(true);
        // A new token only when this device isn't linked yet.
        String token = active == null ? Crypto.newToken() : null;
        new Thread(() -> {
            try {
                Crypto.LinkSecrets ls = Crypto.linkSecrets(p.code);
                JSONObject claim = new JSONObject().put("lookup", ls.lookup);
                // Only an unlinked device sends a token; a linked one claims with its active link.
                if (active == null) claim.put("token", token);
                JSONObject claimed = (active != null ? new Hedy(active) : new Hedy(server, null)).post("/v2/link/claim", claim);
                if ("invite".equals(claimed.optString("kind"))) {
                    JSONObject inv;
                    try {
                        inv = Crypto.openJson(ls.boxKey, claimed.optString("box", ""), Crypto.AAD_BOX);
                    } catch (GeneralSecurityException e) {
                        throw new Refused("That code didn't open. Make a new one in Paigr Relay.");
                    }
                    // The server's tid must match the sealed tid, and the sealed key must be a
                    // string.
                    if (!claimed.optString("tid").equals(inv.optString("tid")) || !(inv.opt("key") instanceof String))
                        throw new Refused("That code didn't open. Make a new one in Paigr Relay.");
                    Link theirs = Link.parse(new JSONObject().put("tid", inv.optString("tid"))
                            .put("token", token).put("key", inv.optString("key")).toString(), server);
                    if (theirs == null) throw new Refused("That code didn't open. Make a new one in Paigr Relay.");
                    join(theirs, "Linked. Your messages are loading.", cb);
                } else if (active != null) {
                    // We hold an inbox; hand the other device an invite to join it.
                    boolean asRelay = "relay".equals(claimed.optString("role"));
                    // Network work runs on its own thread, since confirm may call hand on the main
                    // thread.
                    Runnable hand = () -> new Thread(() -> {
                        try {
                            String box = Crypto.sealJson(ls.boxKey, new JSONObject().put("v", 2)
                                    .put("tid", active.tid).put("key", active.keyB64()), Crypto.AAD_BOX);
                            new Hedy(active).post("/v2/link/adopt",
                                    new JSONObject().put("lookup", ls.lookup).put("answer", box));
                            finish(cb, asRelay
                                    ? "Done. That phone is your relay phone now. It connects in a few seconds."
                                    : "Done. That device is linked.", false);
                        } catch (IOException | JSONException | RuntimeException e) { fail(cb, e); }
                    }, "texts-adopt").start();
                    if (asRelay && claimed.optBoolean("hasRelay", false)) {
                        main.post(() -> cb.confirm("Switch relay phone?",
                                "Make the phone showing this code your relay phone? Your current relay phone stops relaying for this inbox.",
                                "Switch", hand, () -> finish(cb, null, false)));
                    } else {
                        hand.run();
                    }
                } else if ("relay".equals(claimed.optString("role"))) {
                    // Neither side is linked; create a new inbox and hand its key to the relay phone.
                    byte[] key = Crypto.random(32);
                    String tid = Crypto.newTid();
                    String box = Crypto.sealJson(ls.boxKey, new JSONObject().put("v", 2)
                            .put("tid", tid).put("key", Crypto.b64u(key)), Crypto.AAD_BOX);
                    new Hedy(server, null).post("/v2/link/adopt", new JSONObject().put("lookup", ls.lookup)
                            .put("answer", box).put("create", new JSONObject().put("tid", tid).put("token", token)));
                    // Reached only after adopt returns, so the new inbox exists before joining it.
                    join(new Link(server, tid, token, key), "Linked. Your private inbox is ready.", cb);
                } else {
                    throw new Refused("That device isn't linked either. Scan the code Paigr Relay shows on the phone with the SIM card.");
                }
            } catch (Refused r) {
                // Refused text is shown as written; other errors go through Inbox.words.
                main.post(() -> { working = false; cb.busy(false); cb.failed(r.getMessage()); });
            } catch (IOException | JSONException | RuntimeException e) { fail(cb, e); }
        }, "texts-link").start();
    }

    /** Check the link reaches the server at /v2/ping, then adopt it before reporting done. */
    private void join(Link l, String message, Callbacks cb) throws IOException {
        new Hedy(l).get("/v2/ping");
        // adopt and all callbacks run on the main looper, after the ping succeeds.
        main.post(() -> { working = false; cb.busy(false); inbox.adopt(l); cb.done(message, true); });
    }

    private void finish(Callbacks cb, String msg, boolean activated) {
        // Every exit clears working here, which lets start run again.
        main.post(() -> { working = false; cb.busy(false); if (msg != null) cb.done(msg, activated); });
    }

    private void fail(Callbacks cb, Exception e) {
        main.post(() -> { working = false; cb.busy(false); cb.failed(Inbox.words(e)); });
    }

    /**
     * Checked, so only the claim flow's own refusals carry user-facing text.
     */
    private static final class Refused extends Exception {
        Refused(String m) { super(m); }
    }
}
