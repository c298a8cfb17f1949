package com.dorrino.texts;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One linked inbox: the server address, the inbox id and its token, and the inbox key, with
 * everything message-shaped derived from that key.
 *
 * <p>Two keys come from the inbox key:
 * <ul>
 *   <li><b>enc</b> seals and opens messages, files, name records and merge records.</li>
 *   <li><b>mac</b> produces the match token and the stable fingerprints (file ids).</li>
 * </ul>
 */
final class Link {
    /** A v2 media path: tid . conversation id . padded-timestamp-fingerprint . o|p . .enc. */
    private static final Pattern MEDIA_PATH = Pattern
            .compile("^/media/v2/([a-f0-9]{32})/([a-z0-9_-]{1,64})/([0-9]{13})-([a-z0-9]{8,32})-([op])\\.enc$");

    /**
     * Trailing slash already removed, so request paths can be appended directly.
     */
    final String server;
    final String tid;
    final String token;
    /** 32-byte inbox key. */
    private final byte[] key;

    private final byte[] enc;
    /**
     * Derived on first use by mac(); volatile so other threads see the finished array.
     */
    private volatile byte[] macKey;

    Link(String server, String tid, String token, byte[] key) {
        this.server = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        this.tid = tid;
        this.token = token;
        this.key = key.clone(); // keep a private copy of the caller's array
        // Derived from the argument, not the copy; both hold the same bytes here.
        this.enc = Crypto.hkdf(key, "dorrino v2 enc");
    }

    /** Parse a stored link: {"v":2,"server":...,"tid":...,"token":...,"key":<b64u 32>}. */
    static Link parse(String json, String fallbackServer) {
        // Every rejection returns null, never throws, so callers test one value.
        if (json == null || json.trim().isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(json);
            byte[] key = Crypto.unb64u(o.getString("key"));
            String tid = o.getString("tid");
            String token = o.getString("token");
            String server = o.optString("server", "");
            // Shape checks only: 32-byte key, 32 lowercase hex tid, 43-character token. "v" is not
            // checked.
            if (key.length != 32 || !tid.matches("[0-9a-f]{32}") || token.length() != 43) return null;
            // A missing or non-http server field falls back to the caller's server.
            return new Link(server.startsWith("http") ? server : fallbackServer, tid, token, key);
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    String toJson() {
        try {
            return new JSONObject().put("v", 2).put("server", server)
                    .put("tid", tid).put("token", token).put("key", Crypto.b64u(key)).toString();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** What the page needs to connect: the inbox id, its token and the inbox key. */
    String forPage() {
        // Unlike toJson, the server is left out.
        try {
            return new JSONObject().put("tid", tid).put("token", token)
                    .put("key", Crypto.b64u(key)).toString();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    // -------------------- envelope --------------------

    /**
     * The conversations this one is, starting from its own id. A merge record is a sealed record
     * ({"from","into"}) in the merge scope that says conversation `into` is conversation `from`;
     * this walk repeats over the records until no new id turns up.
     */
    List<String> aliases(String conv, JSONArray merges) {
        // The starting id is always first, so an empty or null merge list still yields [conv].
        List<String> ids = new ArrayList<>();
        ids.add(conv);
        if (merges == null) return ids;
        // Indexes of records already applied; each record contributes at most one new id.
        Set<Integer> used = new HashSet<>();
        boolean grew = true;
        // Repeats because a record found late can open records skipped earlier. Each pass that
        // grows adds an id, so at most records+1 passes run.
        while (grew) {
            grew = false;
            for (int i = 0; i < merges.length(); i++) {
                if (used.contains(i)) continue;
                String e = merges.optString(i, "");
                // Iterates a snapshot because ids grows inside this loop.
                for (String id : new ArrayList<>(ids)) {
                    JSONObject rec;
                    try {
                        // The aad binds a record to its "into" id; a record sealed for another id
                        // fails to open here.
                        rec = Crypto.openJson(enc, e, Crypto.aadMerge(id));
                    } catch (GeneralSecurityException ex) {
                        continue; // not a merge record for this id
                    }
                    // Opening under id's aad is not enough; the sealed "into" must name id too.
                    if (!id.equals(rec.optString("into"))) continue;
                    used.add(i);
                    String from = rec.optString("from", "");
                    if (!from.isEmpty() && !ids.contains(from)) { ids.add(from); grew = true; }
                    break;
                }
            }
        }
        return ids;
    }

    /**
     * Tries each id in order and returns the first that opens; null when none does.
     */
    private JSONObject openFor(String e, List<String> ids, Function<String, String> aad) {
        for (String id : ids) {
            try {
                return Crypto.openJson(enc, e, aad.apply(id));
            } catch (GeneralSecurityException ex) {
                // not this conversation's record; keep trying the merge aliases
            }
        }
        return null;
    }

    /** Open a stored envelope into the record the UI renders. */
    JSONObject openMessage(JSONObject m) { return openMessage(m, null); }

    /** Same, but folds a merged-away alias into its one conversation so no thread loses a message. */
    JSONObject openMessage(JSONObject m, JSONArray merges) {
        try {
            JSONObject out = new JSONObject();
            // Anything other than "out" becomes "in", so the aad only ever sees these two values.
            String dir = "out".equals(m.optString("dir")) ? "out" : "in";
            // Envelope fields copied through unopened; "ts" may be replaced below by the sealed
            // timestamp.
            for (String k : new String[]{"k", "conv", "ts", "status", "read", "history", "via", "src"}) {
                if (m.has(k)) out.put(k, m.get(k));
            }
            out.put("dir", dir);
            List<String> ids = aliases(m.optString("conv"), merges);

            // A missing or empty "e" takes the placeholder path, the same as a failed open.
            JSONObject msg = m.optString("e", "").isEmpty() ? null
                    : openFor(m.optString("e"), ids, id -> Crypto.aadMessage(id, dir));
            if (msg == null) {
                /* Undecryptable or missing: show an opaque placeholder marked unchecked. */
                out.put("text", "New message").put("sender", "").put("name", "")
                        .put("group", false).put("unchecked", true);
                return out;
            }
            JSONObject ne = m.optString("ne", "").isEmpty() ? null
                    : openFor(m.optString("ne"), ids, Crypto::aadName);
            String peerName = ne != null ? ne.optString("name", "") : "";
            // Group when either the name record or the message says so.
            out.put("group", (ne != null && ne.optBoolean("group")) || msg.optBoolean("group"));
            out.put("text", msg.optString("text", ""));
            out.put("sender", msg.optString("sender", ""));
            // The sealed name record wins over a name inside the message.
            out.put("name", peerName.isEmpty() ? msg.optString("name", "") : peerName);
            if (msg.optLong("ts", 0) > 0) out.put("ts", msg.optLong("ts"));
            // 0 when the message has no positive timestamp.
            out.put("sealedAt", Math.max(0, msg.optLong("ts", 0)));
            String fp = msg.optString("fp", "");
            // sealedId needs ts > 0 and a 1–40 character lowercase fp; otherwise it is omitted.
            if (msg.optLong("ts", 0) > 0 && fp.matches("[a-z0-9]{1,40}")) {
                out.put("sealedId", Crypto.pad13(msg.optLong("ts")) + "-" + fp);
            }
            JSONObject mediaPlain = msg.optJSONObject("media");
            if (mediaPlain != null) {
                JSONObject media = new JSONObject();
                if (mediaPlain.has("mime")) media.put("mime", mediaPlain.optString("mime", ""));
                for (String k : new String[]{"w", "h", "bytes"}) {
                    if (mediaPlain.optLong(k, 0) > 0) media.put(k, mediaPlain.optLong(k));
                }
                /* File paths are accepted only under the file naming this conversation, this
                   v2 fingerprint and the same kind the encrypted descriptor names. A server
                   response must never redirect a same-origin URL to another file or sender. */
                JSONObject hinted = m.optJSONObject("media");
                // Null when there is no fp or ts is negative; then every hinted path below is
                // blocked.
                String mediaFp = !msg.has("fp") || msg.optLong("ts", -1) < 0 ? null
                        : Crypto.pad13(msg.optLong("ts")) + "-" + msg.optString("fp");
                // Each hinted field pairs with the kind letter its filename must carry.
                String[][] paths = {{"path", "o"}, {"preview", "p"}};
                for (String[] entry : paths) {
                    // Paths come only from the unsealed envelope, so each is checked against the
                    // sealed fingerprint.
                    String u = hinted != null ? hinted.optString(entry[0], "") : "";
                    if (u.isEmpty()) continue;
                    // A rejected path is dropped and "blocked" set, leaving the UI no URL for it.
                    if (mediaFp != null && ownFile(u, ids, mediaFp, entry[1])) media.put(entry[0], u);
                    else media.put("blocked", true);
                }
                out.put("media", media);
            }
            return out;
        } catch (JSONException e) {
            /* A field that fails during assembly degrades to this marker instead of escaping. */
            try {
                // Fallback keeps only conv and forces dir "in"; every other field is dropped.
                return new JSONObject().put("conv", m.optString("conv")).put("dir", "in")
                        .put("text", "New message").put("unchecked", true);
            } catch (JSONException fail) {
                throw new IllegalStateException(fail);
            }
        }
    }

    /**
     * True when a file URL names this inbox, one of its conversations, this fp span and the
     * same kind as the message's encrypted descriptor ("o" for the source, "p" for its preview).
     */
    private boolean ownFile(String url, List<String> convIds, String fp, String kind) {
        // matches() needs the whole URL: no query, fragment or prefix is allowed.
        Matcher m = MEDIA_PATH.matcher(url);
        return m.matches()
                && tid.equals(m.group(1))
                && convIds.contains(m.group(2))
                && fp.equals(m.group(3) + "-" + m.group(4))
                && kind.equals(m.group(5));
    }

    /** Seal this inbox's whole link under the given box key. */
    String wrap(byte[] boxKey) {
        try {
            // Same fields as toJson, sealed under "tr2:wrap"; unwrap must use the same aad.
            return Crypto.sealJson(boxKey, new JSONObject().put("v", 2).put("server", server)
                    .put("tid", tid).put("token", token).put("key", Crypto.b64u(key)), Crypto.AAD_WRAP);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    static Link unwrap(String fallbackServer, byte[] boxKey, String boxed) throws GeneralSecurityException {
        // Passes through parse, so a wrapped link gets the same shape checks as a stored one.
        Link peer = parse(Crypto.openJson(boxKey, boxed, Crypto.AAD_WRAP).toString(), fallbackServer);
        if (peer == null) throw new GeneralSecurityException("the wrap doesn't hold a whole link");
        return peer;
    }

    /** Two links name the same inbox exactly when these three things are the same. */
    boolean sameAs(Link o) {
        // Server is not compared: the same inbox on two addresses counts as the same.
        return o != null && tid.equals(o.tid) && token.equals(o.token) && Arrays.equals(key, o.key);
    }

    // -------------------- delegations for the active pair's duties --------------------

    JSONObject open(String e, String aad) throws GeneralSecurityException { return Crypto.openJson(enc, e, aad); }

    String seal(JSONObject plain, String aad) { return Crypto.sealJson(enc, plain, aad); }

    byte[] openFile(byte[] blob, String aad) throws GeneralSecurityException { return Crypto.openBytes(enc, blob, aad); }

    byte[] sealFile(byte[] payload, String aad) { return Crypto.sealBytes(enc, payload, aad); }

    /** A stable, server-blind id for a fingerprint. */
    String fpId(String fp) { return Crypto.hex(mac("fp:" + fp)).substring(0, 16); }

    /** HMAC under the mac key, derived lazily from the inbox key. */
    byte[] mac(String text) {
        byte[] k = macKey;
        // Two threads may both derive it; each uses the value it derived.
        if (k == null) { k = Crypto.hkdf(key, "dorrino v2 mac"); macKey = k; }
        return Crypto.hmac(k, Crypto.utf8(text));
    }

    /** The match token for one message this side sent or received (server-blind dedupe). */
    String matchToken(String dir, String mid, String bodyText) {
        String payload = Crypto.matchText(mid, bodyText);
        // An empty payload gives "" with no HMAC; otherwise 32 hex chars, the first 16 bytes.
        return payload.isEmpty() ? "" : Crypto.hex(mac("mt:" + ("out".equals(dir) ? "out" : "in") + ":" + payload)).substring(0, 32);
    }

    // -------------------- fixtures for the protocol tests --------------------

    String keyB64() { return Crypto.b64u(key); }

    String sealForTests(JSONObject plain, String aad) { return Crypto.sealJson(enc, plain, aad); }

    String mergeRecordForTests(String from, String into) {
        try {
            return Crypto.sealJson(enc, new JSONObject().put("from", from).put("into", into), Crypto.aadMerge(into));
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    String convIdForTests(String sender) {
        // Derives the mac key directly with the label mac() uses, without touching the cached
        // field.
        return Crypto.hex(Crypto.hmac(Crypto.hkdf(key, "dorrino v2 mac"), Crypto.utf8("conv:" + sender))).substring(0, 32);
    }
}
