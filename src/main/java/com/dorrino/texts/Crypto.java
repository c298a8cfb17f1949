package com.dorrino.texts;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

final class Crypto {
  static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
  static final int ITERATIONS = 150000;
  static final String AAD_WRAP = "tr2:wrap";
  static final String AAD_BOX = "tr2:box";
  private static final String JS_SPACE = "\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF";
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Pattern SPACES = Pattern.compile("[" + JS_SPACE + "]+");
  private static final Pattern EDGES = Pattern.compile("^[" + JS_SPACE + "]+|[" + JS_SPACE + "]+$");
  private static final Pattern ZERO_WIDTH = Pattern.compile("[\\u200B-\\u200D\\uFEFF]");
  private static final Pattern LEADING = Pattern.compile("^[^\\p{L}\\p{N}]+");
  private static final Pattern MEDIA_WORD = Pattern.compile("^(?:sent an? )?(photo|picture|image|sticker|gif|video|voice message|audio|attachment|file)$", Pattern.CASE_INSENSITIVE);

  private Crypto() {}

  static String aadMessage(String id, String direction) { return "tr2:m:" + id + ":" + ("out".equals(direction) ? "out" : "in"); }
  static String aadName(String id) { return "tr2:n:" + id; }
  static String aadFile(String id, long size, String filename, String kind) {
    return "tr2:f:" + id + ":" + pad13(size) + ":" + filename + ":" + ("preview".equals(kind) || "p".equals(kind) ? "p" : "o");
  }
  static String aadMerge(String id) { return "tr2:merge:" + id; }
  static String aadOut(String token) { return "tr2:o:" + token; }
  static String pad13(long n) { String s = Long.toString(Math.max(0, n)); StringBuilder b = new StringBuilder(); for (int i = s.length(); i < 13; i++) b.append('0'); return b.append(s).toString(); }

  static byte[] random(int length) { byte[] b = new byte[length]; RANDOM.nextBytes(b); return b; }
  static byte[] utf8(String value) { return value.getBytes(StandardCharsets.UTF_8); }

  static byte[] hmac(byte[] key, byte[] data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.length == 0 ? new byte[32] : key, "HmacSHA256"));
      return mac.doFinal(data);
    } catch (GeneralSecurityException error) { throw new IllegalStateException(error); }
  }

  static byte[] hkdf(byte[] key, String info) {
    byte[] prk = hmac(new byte[32], key);
    byte[] infoBytes = utf8(info);
    byte[] message = Arrays.copyOf(infoBytes, infoBytes.length + 1);
    message[infoBytes.length] = 1;
    return hmac(prk, message);
  }

  static byte[] pbkdf2(String password, String salt) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(password.isEmpty() ? new byte[32] : utf8(password), "HmacSHA256"));
      mac.update(utf8(salt));
      mac.update(new byte[]{0, 0, 0, 1});
      byte[] u = mac.doFinal();
      byte[] out = u.clone();
      for (int i = 1; i < ITERATIONS; i++) { u = mac.doFinal(u); for (int j = 0; j < out.length; j++) out[j] ^= u[j]; }
      return out;
    } catch (GeneralSecurityException error) { throw new IllegalStateException(error); }
  }

  static byte[] sealBytes(byte[] key, byte[] plain, String aad) { return sealBytes(key, plain, aad, random(12)); }

  static byte[] sealBytes(byte[] key, byte[] plain, String aad, byte[] iv) {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
      cipher.updateAAD(utf8(aad));
      byte[] body = cipher.doFinal(plain);
      byte[] combined = new byte[iv.length + body.length];
      System.arraycopy(iv, 0, combined, 0, iv.length);
      System.arraycopy(body, 0, combined, iv.length, body.length);
      return combined;
    } catch (GeneralSecurityException error) { throw new IllegalStateException(error); }
  }

  static byte[] openBytes(byte[] key, byte[] combined, String aad) throws GeneralSecurityException {
    if (combined == null || combined.length < 28) throw new GeneralSecurityException("sealed data too short");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, combined, 0, 12));
    cipher.updateAAD(utf8(aad));
    return cipher.doFinal(combined, 12, combined.length - 12);
  }

  static String seal(byte[] key, byte[] plain, String aad) { return "e1." + b64u(sealBytes(key, plain, aad)); }
  static String seal(byte[] key, byte[] plain, String aad, byte[] iv) { return "e1." + b64u(sealBytes(key, plain, aad, iv)); }

  static byte[] open(byte[] key, String sealed, String aad) throws GeneralSecurityException {
    if (sealed == null || !sealed.startsWith("e1.")) throw new GeneralSecurityException("not sealed");
    byte[] combined;
    try { combined = unb64u(sealed.substring(3)); } catch (IllegalArgumentException error) { throw new GeneralSecurityException("not sealed", error); }
    return openBytes(key, combined, aad);
  }

  static String sealJson(byte[] key, JSONObject value, String aad) { return seal(key, utf8(value.toString()), aad); }

  static JSONObject openJson(byte[] key, String sealed, String aad) throws GeneralSecurityException {
    try { return new JSONObject(new String(open(key, sealed, aad), StandardCharsets.UTF_8)); }
    catch (JSONException error) { throw new GeneralSecurityException("sealed data is not JSON", error); }
  }

  static String b64u(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

  static byte[] unb64u(String value) {
    if (value == null || value.indexOf('=') >= 0) throw new IllegalArgumentException("not base64url");
    byte[] decoded = Base64.getUrlDecoder().decode(value);
    if (!b64u(decoded).equals(value)) throw new IllegalArgumentException("not base64url");
    return decoded;
  }

  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
    return out.toString();
  }

  static String newToken() { return b64u(random(32)); }
  static String newTid() { return hex(random(16)); }

  static String newCode() {
    StringBuilder out = new StringBuilder();
    for (byte b : random(12)) out.append(ALPHABET.charAt(b & 31));
    return out.toString();
  }

  static String normCode(String code) {
    String out = code == null ? "" : code.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "").replace('o', '0').replace('i', '1').replace('l', '1');
    return out.length() > 64 ? out.substring(0, 64) : out;
  }

  static final class LinkSecrets { final String lookup; final byte[] boxKey; LinkSecrets(String lookup, byte[] boxKey) { this.lookup = lookup; this.boxKey = boxKey; } }
  static LinkSecrets linkSecrets(String code) {
    byte[] base = pbkdf2(normCode(code), "dorrino v2 link");
    return new LinkSecrets(hex(hkdf(base, "dorrino v2 lookup")), hkdf(base, "dorrino v2 box"));
  }

  static final class PhoneSecrets { final String tag; final byte[] wrapKey; PhoneSecrets(String tag, byte[] wrapKey) { this.tag = tag; this.wrapKey = wrapKey; } }
  static PhoneSecrets phoneSecrets(String phone, String code) {
    byte[] base = pbkdf2(phone.trim().toLowerCase(Locale.US), "dorrino v2 phone " + code);
    return new PhoneSecrets(hex(hkdf(base, "dorrino v2 tag")), hkdf(base, "dorrino v2 wrap"));
  }

  static String linkQr(String relay, String code) {
    relay = relay.replaceFirst("(?i)^https?://", "");
    while (relay.endsWith("/")) relay = relay.substring(0, relay.length() - 1);
    return "DORRINO2:" + relay.toLowerCase(Locale.US) + "/" + code.toUpperCase(Locale.US);
  }

  static String normText(String value) {
    if (value == null) return "";
    String out = Normalizer.normalize(value, Normalizer.Form.NFKC);
    return EDGES.matcher(SPACES.matcher(ZERO_WIDTH.matcher(out).replaceAll("")).replaceAll(" ")).replaceAll("");
  }

  static String mediaLabel(String type) {
    if (type == null || type.isEmpty()) return "";
    type = type.toLowerCase(Locale.US);
    if (type.startsWith("image/")) return "Picture";
    if (type.startsWith("video/")) return "Video";
    if (type.startsWith("audio/")) return "Voice message";
    return "Attachment";
  }

  static String matchText(String text, String refType) {
    String n = normText(text);
    String stripped = LEADING.matcher(n).replaceFirst("");
    Matcher matcher = MEDIA_WORD.matcher(stripped);
    if (matcher.matches()) {
      String w = matcher.group(1).toLowerCase(Locale.US);
      return "\u0000" + (w.equals("video") ? "Video" : (w.equals("voice message") || w.equals("audio") ? "Voice message" : (w.equals("attachment") || w.equals("file") ? "Attachment" : "Picture")));
    }
    if (n.isEmpty() && refType != null && !refType.isEmpty()) return "\u0000" + mediaLabel(refType);
    return n;
  }
}
