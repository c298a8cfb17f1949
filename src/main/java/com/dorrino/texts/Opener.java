/*
 * Decrypts sealed JSON payloads from server rows into Model objects for conversations, messages,
 * relay status and devices. Each sealed string goes through openBound, which tries Link.open with
 * a list of candidate associated-data labels in order and caches the first result in opened,
 * together with the label that worked. A conversation that absorbed others through merge records
 * expands into an alias list, cached per conversation in aliasSets, and those aliases produce the
 * labels used for message and name payloads. Media paths are parsed and bound to the link, the
 * aliases and the sealed stamp before they are kept, and forget empties both caches.
 */
package com.dorrino.texts;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Opener {
  /**
   * When opened grows past this many entries, the whole cache is dropped before the next insert
   * instead of evicting single entries.
   */
  private static final int OPENED_KEEP = 8_000;
  static final String UNCHECKED_TEXT = "Couldn't be checked on this phone, so it isn't shown.";
  /**
   * Groups in order: tid (32 hex), conv, a 13-digit timestamp, fp, and the variant letter o or p;
   * fileOf depends on this order.
   */
  private static final Pattern MEDIA_PATH = Pattern.compile("^/media/v2/([a-f0-9]{32})/([a-z0-9_-]{4,64})/([0-9]{13})-([a-z0-9]{8,32})-([op])\\.enc$");
  private static final Pattern FP = Pattern.compile("^[a-z0-9]{1,40}$");
  private static final Pattern DEVICE_ID = Pattern.compile("^[a-f0-9]{12}$");

  final Link link;
  /**
   * Ciphertext mapped to {opened JSONObject, label that opened it}; a concurrent map, so lookups
   * and inserts need no outside lock.
   */
  private final Map<String, Object[]> opened = new ConcurrentHashMap<>();
  /**
   * Conversation id mapped to {comma-joined absorbed list, unmodifiable alias list}.
   */
  private final Map<String, Object[]> aliasSets = new ConcurrentHashMap<>();

  Opener(Link link) { this.link = link; }

  /**
   * Returns null for an empty ciphertext or when no label opens it. A cached entry is reused only
   * if the label that opened it earlier is among the current candidates, so a payload opened under
   * another conversation's label is not returned here. Any GeneralSecurityException or
   * RuntimeException just moves on to the next label.
   */
  JSONObject openBound(String ct, List<String> aads) {
    if (ct == null || ct.isEmpty()) return null;
    Object[] cached = opened.get(ct);
    if (cached != null && aads.contains(cached[1])) return (JSONObject) cached[0];
    for (String aad : aads) {
      JSONObject plain;
      try { plain = link.open(ct, aad); } catch (GeneralSecurityException | RuntimeException error) { continue; }
      if (opened.size() > OPENED_KEEP) opened.clear();
      opened.put(ct, new Object[] { plain, aad });
      return plain;
    }
    return null;
  }

  private static List<String> map(List<String> values, Function<String, String> mapper) {
    List<String> out = new ArrayList<>(values.size());
    for (String value : values) out.add(mapper.apply(value));
    return out;
  }

  /**
   * Grows the alias list to a fixed point. Example: conv A with records [r1 (into B, from C), r2
   * (into A, from B)]. In pass one, r1 does not open under A's merge label, while r2 does and adds
   * B. In pass two, r1 opens under B's label and adds C. Pass three adds nothing, so the result is
   * [A, B, C], whatever the record order.
   */
  List<String> aliasesOf(String conv, JSONArray merged) {
    List<String> absorbed = new ArrayList<>();
    // Non-string entries in merged are skipped; a null array means no records.
    if (merged != null) for (int i = 0; i < merged.length(); i++) if (merged.opt(i) instanceof String) absorbed.add(merged.optString(i));
    // The cache is reused only when the same absorbed records arrive in the same order.
    String key = String.join(",", absorbed);
    Object[] cached = aliasSets.get(conv);
    if (cached != null && key.equals(cached[0])) return (List<String>) cached[1];
    List<String> aliases = new ArrayList<>();
    aliases.add(conv);
    // A record that has already produced an alias is not tried again in later passes.
    Set<String> spent = new HashSet<>();
    for (boolean again = true; again; ) {
      again = false;
      for (String record : absorbed) {
        if (spent.contains(record)) continue;
        // Iterates over a copy because aliases can grow inside this loop.
        for (String known : new ArrayList<>(aliases)) {
          JSONObject merge = openBound(record, Collections.singletonList(Crypto.aadMerge(known)));
          if (merge != null && known.equals(merge.opt("into")) && merge.opt("from") instanceof String) {
            spent.add(record);
            String from = merge.optString("from");
            if (!aliases.contains(from)) { aliases.add(from); again = true; }
            // Stops at the first alias that accepts the record, so each record adds at most one
            // alias.
            break;
          }
        }
      }
    }
    cached = new Object[] { key, Collections.unmodifiableList(aliases) };
    aliasSets.put(conv, cached);
    return (List<String>) cached[1];
  }

  /**
   * Null for a missing object, a non-number, NaN or infinity.
   */
  static Double num(JSONObject o, String k) {
    if (o == null) return null;
    Object v = o.opt(k);
    if (!(v instanceof Number)) return null;
    double d = ((Number) v).doubleValue();
    return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
  }

  private static String str(JSONObject o, String k) {
    Object v = o == null ? null : o.opt(k);
    return v instanceof String ? (String) v : "";
  }

  /**
   * Falsy values (null, JSON null, false, "", 0) become ""; anything else is passed to
   * String.valueOf, so an Integer 7 becomes "7".
   */
  private static String text(JSONObject o, String k) {
    Object v = o == null ? null : o.opt(k);
    if (v == null || v == JSONObject.NULL || Boolean.FALSE.equals(v) || "".equals(v)) return "";
    if (v instanceof Number && ((Number) v).doubleValue() == 0) return "";
    return String.valueOf(v);
  }

  /**
   * Follows JavaScript-style truthiness: NaN and 0 are false, any non-empty string is true (even
   * "false"), and arrays or objects are true.
   */
  private static boolean truthy(JSONObject o, String k) {
    Object v = o == null ? null : o.opt(k);
    if (v == null || v == JSONObject.NULL) return false;
    if (v instanceof Boolean) return (Boolean) v;
    if (v instanceof Number) { Number n = (Number) v; return n.doubleValue() != 0 && !Double.isNaN(n.doubleValue()); }
    if (v instanceof String) return !((String) v).isEmpty();
    return true;
  }

  /**
   * The prefix check ignores case; null or an unknown type gives "Attachment".
   */
  static String mediaKind(String mime) {
    String m = mime == null ? "" : mime.toLowerCase(Locale.US);
    if (m.startsWith("image/")) return "Picture";
    if (m.startsWith("video/")) return "Video";
    if (m.startsWith("audio/")) return "Voice message";
    return "Attachment";
  }

  /**
   * The last message is opened under each alias's message label for the row's direction, and the
   * name payload under each alias's name label.
   */
  Model.Conv openConv(JSONObject c) {
    Model.Conv conv = new Model.Conv();
    String convId = str(c, "conv");
    List<String> aliases = aliasesOf(convId, c.optJSONArray("merged"));
    // Anything other than "out", including a missing value, is treated as "in".
    String dir = "out".equals(c.opt("lastDir")) ? "out" : "in";
    JSONObject last = openBound(str(c, "lastE"), map(aliases, alias -> Crypto.aadMessage(alias, dir)));
    String ne = str(c, "ne");
    JSONObject named = ne.isEmpty() ? null : openBound(ne, map(aliases, Crypto::aadName));
    String sealedName = named == null ? "" : text(named, "name");
    // Falls back to the sender when the sealed last message carries no name.
    String lastName = last == null ? "" : (!text(last, "name").isEmpty() ? text(last, "name") : text(last, "sender"));
    conv.conv = convId;
    boolean namedMoved = named != null && truthy(named, "moved");
    boolean lastMoved = last != null && truthy(last, "moved");
    // Prefer the sealed name unless it moved or is missing, then the last message's name.
    conv.name = namedMoved || sealedName.isEmpty()
        ? (lastMoved || lastName.isEmpty()
            ? (sealedName.isEmpty() ? (lastName.isEmpty() ? "Unknown" : lastName) : sealedName)
            : lastName)
        : sealedName;
    conv.group = (named != null && truthy(named, "group")) || (last != null && truthy(last, "group"));
    Double lastTs = num(last, "ts");
    Double row = num(c, "lastTs");
    // The sealed timestamp wins when positive; otherwise the row's lastTs is used, then 0.
    // Example: sealed ts 0 and row lastTs 1500 give 1500.
    conv.lastTs = last != null && lastTs != null && lastTs > 0 ? lastTs.longValue() : row != null ? row.longValue() : 0;
    // Uses the message text, else a media label when media is truthy, else "".
    conv.lastText = last == null ? "" : (!text(last, "text").isEmpty() ? text(last, "text")
        : truthy(last, "media") ? mediaKind(last.optJSONObject("media") != null ? last.optJSONObject("media").optString("mime", "") : "") : "");
    conv.lastDir = dir;
    conv.lastSender = last == null ? "" : text(last, "sender");
    // Only an explicit false disables replies; a missing value means true.
    conv.canReply = !Boolean.FALSE.equals(c.opt("canReply"));
    Double unread = num(c, "unread");
    // Fractions are floored, so 2.7 gives 2; missing or non-positive values give 0.
    conv.unread = unread == null || unread <= 0 ? 0 : (int) Math.floor(unread);
    conv.filtered = Boolean.TRUE.equals(c.opt("filtered"));
    // "user" is kept even when filtered is false; otherwise "relay" only when filtered.
    conv.filteredBy = "user".equals(c.opt("filteredBy")) ? "user" : conv.filtered ? "relay" : "";
    conv.aliases = aliases;
    conv.aliasKey = String.join(",", aliases);
    return conv;
  }

  /**
   * Returns {tid, conv, file label, "ts-fp" stem, variant}, or null when the path is null or does
   * not match. The 13-digit group always fits in a long.
   */
  static String[] fileOf(String path) {
    Matcher m = MEDIA_PATH.matcher(path == null ? "" : path);
    if (!m.matches()) return null;
    return new String[] { m.group(1), m.group(2),
        Crypto.aadFile(m.group(2), Long.parseLong(m.group(3)), m.group(4), m.group(5)),
        m.group(3) + "-" + m.group(4), m.group(5) };
  }

  /**
   * "preview" or "p" selects the p variant; any other value gives o.
   */
  static String mediaPath(String tid, String conv, long ts, String stem, String variant) {
    return "/media/v2/" + tid + "/" + conv + "/" + Crypto.pad13(ts) + "-" + stem + "-"
        + ("preview".equals(variant) || "p".equals(variant) ? "p" : "o") + ".enc";
  }

  /**
   * Built in the same "ts-fp" shape as fileOf's fourth element, which openMessage compares it
   * against.
   */
  static String stemOf(long ts, String fp) { return Crypto.pad13(ts) + "-" + fp; }

  /**
   * Copies only envelope fields; text, sender, name, group, moved and media are dropped, and the
   * placeholder text is set.
   */
  static Model.Msg asUnchecked(Model.Msg m) {
    Model.Msg u = new Model.Msg();
    u.k = m.k; u.conv = m.conv; u.dir = m.dir; u.status = m.status; u.ts = m.ts;
    u.read = m.read; u.history = m.history; u.via = m.via; u.src = m.src;
    u.code = m.code; u.cid = m.cid; u.seal = m.seal;
    u.text = UNCHECKED_TEXT; u.unchecked = true;
    return u;
  }

  /**
   * aads here are conversation aliases, not labels; each one is wrapped into a message or name
   * label. Null falls back to the row's own conv.
   */
  Model.Msg openMessage(JSONObject m, List<String> aads) {
    Model.Msg msg = new Model.Msg();
    aads = aads != null ? aads : Collections.singletonList(str(m, "conv"));
    String dir = "out".equals(m.opt("dir")) ? "out" : "in";
    JSONObject plain = openBound(str(m, "e"), map(aads, alias -> Crypto.aadMessage(alias, dir)));
    String ne = str(m, "ne");
    JSONObject named = ne.isEmpty() ? null : openBound(ne, map(aads, Crypto::aadName));
    // The header name is used only when it is a string; otherwise the name inside the message
    // applies.
    String headerName = named != null && named.opt("name") instanceof String ? named.optString("name") : "";
    msg.k = str(m, "k"); msg.conv = str(m, "conv"); msg.dir = dir; msg.status = str(m, "status");
    Double row = num(m, "ts"); msg.ts = row != null ? row.longValue() : 0;
    msg.read = truthy(m, "read"); msg.history = truthy(m, "history");
    msg.via = str(m, "via"); msg.src = str(m, "src"); msg.code = str(m, "code");
    msg.cid = str(m, "cid");
    final String e = str(m, "e");
    // Fallback seal from the last 22 ciphertext characters, for example characters 8 to 29 of a
    // 30-character ciphertext; it is "" when the ciphertext is shorter.
    msg.seal = e.length() >= 22 ? "e:" + e.substring(e.length() - 22) : "";
    // An unopened message keeps its row fields but shows the placeholder text.
    if (plain == null) { msg.text = UNCHECKED_TEXT; msg.unchecked = true; return msg; }
    msg.text = str(plain, "text"); msg.sender = str(plain, "sender");
    msg.name = headerName.isEmpty() ? str(plain, "name") : headerName;
    msg.group = (named != null && truthy(named, "group")) || truthy(plain, "group");
    msg.moved = truthy(plain, "moved"); Double sealedTs = num(plain, "ts");
    // A positive sealed timestamp overrides the row timestamp.
    if (sealedTs != null && sealedTs > 0) msg.ts = sealedTs.longValue();
    Object fpValue = plain.opt("fp");
    final boolean hasFp = fpValue instanceof String;
    // The seal switches to "m:dir:stem" only when fp matches FP and the sealed timestamp is
    // positive.
    if (hasFp && FP.matcher((String) fpValue).matches() && sealedTs != null && sealedTs > 0) {
      msg.seal = "m:" + dir + ":" + stemOf(sealedTs.longValue(), (String) fpValue);
    }
    JSONObject mediaPlain = plain.optJSONObject("media");
    if (mediaPlain != null) {
      Model.Media out = new Model.Media();
      if (mediaPlain.opt("mime") instanceof String) out.mime = mediaPlain.optString("mime");
      Double width = num(mediaPlain, "w"), height = num(mediaPlain, "h"), bytes = num(mediaPlain, "bytes");
      if (width != null && width > 0) out.w = width.longValue();
      if (height != null && height > 0) out.h = height.longValue();
      if (bytes != null && bytes > 0) out.bytes = bytes.longValue();
      // Null unless fp is a string and a sealed timestamp exists; a null stem rejects every path
      // below.
      final String stem = hasFp && sealedTs != null ? stemOf(sealedTs.longValue(), (String) fpValue) : null;
      final JSONObject env = m.optJSONObject("media");
      // Pairs each envelope key with the variant letter its path must carry.
      String[][] slots = { { "path", "o" }, { "preview", "p" } };
      for (String[] slot : slots) {
        final String raw = env != null ? text(env, slot[0]) : "";
        if (raw.isEmpty()) continue;
        // A slot that fails any check marks the media blocked and stays unset, while the other
        // slot is still checked, so a path can be kept while its preview is blocked.
        final String[] file = fileOf(raw);
        // Only accept media paths bound to this message, slot, link and conversation.
        if (file == null || stem == null || !file[3].equals(stem) || !file[4].equals(slot[1])
            || !file[0].equals(link.tid) || !aads.contains(file[1])) { out.blocked = true; continue; }
        if ("path".equals(slot[0])) out.path = raw; else out.preview = raw;
      }
      msg.media = out;
    }
    return msg;
  }

  /**
   * Replaces every character other than letters, digits, space and ( ) + ' _ - with a space,
   * collapses runs of whitespace, trims, then cuts the result to 32 characters. Example:
   * "Kitchen\ttab!" gives "Kitchen tab". Null and JSON null give "".
   */
  static String plainName(Object value) {
    return (value == null || value == JSONObject.NULL ? "" : String.valueOf(value))
        .replaceAll("[^\\p{L}\\p{N} ()+'_-]", " ").replaceAll("\\s+", " ").trim().length() > 32
        ? (value == null || value == JSONObject.NULL ? "" : String.valueOf(value))
            .replaceAll("[^\\p{L}\\p{N} ()+'_-]", " ").replaceAll("\\s+", " ").trim().substring(0, 32)
        : (value == null || value == JSONObject.NULL ? "" : String.valueOf(value))
            .replaceAll("[^\\p{L}\\p{N} ()+'_-]", " ").replaceAll("\\s+", " ").trim();
  }

  /**
   * Null input gives null. The note and model come from one payload opened under a fixed label.
   * Missing boolean flags stay null, and battery or queued stay NaN, so the caller can tell absent
   * from false or zero.
   */
  Model.Relay openRelay(JSONObject r) {
    if (r == null) return null;
    Model.Relay relay = new Model.Relay();
    String statusSealed = str(r, "sn");
    JSONObject note = statusSealed.isEmpty() ? null : openBound(statusSealed, Collections.singletonList("tr2:note"));
    relay.note = note == null ? "" : text(note, "note");
    relay.model = note == null ? "" : plainName(note.opt("model"));
    Double seen = num(r, "lastSeen"); relay.lastSeen = seen != null ? seen.longValue() : 0;
    Object listening = r.opt("listening"); relay.listening = listening instanceof Boolean ? (Boolean) listening : null;
    Double battery = num(r, "battery"); relay.battery = battery != null ? battery : Double.NaN;
    relay.charging = truthy(r, "charging");
    Double queued = num(r, "queued"); relay.queued = queued != null ? queued : Double.NaN;
    Object sms = r.opt("smsFallback"); relay.smsFallback = sms instanceof Boolean ? (Boolean) sms : null;
    // 0 when missing or not positive.
    Double mmsMax = num(r, "mmsMax"); relay.mmsMax = mmsMax != null && mmsMax > 0 ? mmsMax.longValue() : 0;
    Object imageReply = r.opt("imageReply"); relay.imageReply = imageReply instanceof Boolean ? (Boolean) imageReply : null;
    JSONObject storage = r.optJSONObject("store");
    if (storage != null) {
      Model.Store out = new Model.Store();
      out.allowed = truthy(storage, "allowed");
      Double lastScan = num(storage, "lastScan"); out.lastScan = lastScan != null ? lastScan.longValue() : 0;
      JSONObject history = storage.optJSONObject("history");
      if (history != null) {
        out.historyState = str(history, "state");
        Double done = num(history, "done"), total = num(history, "total"), at = num(history, "at");
        out.historyDone = done != null ? done.longValue() : 0;
        out.historyTotal = total != null ? total.longValue() : 0;
        out.historyAt = at != null ? at.longValue() : 0;
        out.historyMedia = truthy(history, "media");
        // The history note comes from the sealed note, not from the store row.
        out.historyNote = note != null ? text(note, "history") : "";
      }
      relay.store = out;
    }
    return relay;
  }

  /**
   * The name is opened only for a 12-hex-character id, under a label that includes that id, so a
   * name sealed for one device will not open for another; otherwise name is left unset.
   */
  Model.Device openDevice(JSONObject d) {
    Model.Device out = new Model.Device();
    out.id = str(d, "id"); out.role = str(d, "role");
    Double at = num(d, "at"); out.at = at != null ? at.longValue() : 0;
    out.you = Boolean.TRUE.equals(d.opt("you"));
    String nameSealed = str(d, "sn");
    if (!nameSealed.isEmpty() && DEVICE_ID.matcher(out.id).matches()) {
      final JSONObject plain = openBound(nameSealed, Collections.singletonList("tr2:dev:" + out.id));
      out.name = plain == null ? "" : plainName(plain.opt("name"));
    }
    return out;
  }

  /**
   * Keeps the first 12 characters of the hex SHA-256 of the token's UTF-8 bytes, the length
   * DEVICE_ID expects. SHA-256 is required on every Java platform, so a missing algorithm is
   * rethrown as unchecked.
   */
  static String deviceId(String token) {
    try { return Crypto.hex(MessageDigest.getInstance("SHA-256").digest(Crypto.utf8(token))).substring(0, 12); }
    catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
  }

  /**
   * After this, every payload is opened again on next use.
   */
  void forget() { opened.clear(); aliasSets.clear(); }
}
