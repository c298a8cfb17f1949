/*
 * Checks Crypto and Link directly, with no screens: sealing and opening under a key and an aad
 * label, normalising link codes into a lookup and a box key, and parsing and wrapping link
 * records. It also covers opening message rows and their media paths and following merge records
 * between conversation ids. Crypto and Link.unwrap refuse with GeneralSecurityException, which
 * assertRefused expects. Link.openMessage instead returns a record marked unchecked or blocked.
 */
package com.dorrino.texts;

import static org.junit.Assert.*;

import java.security.GeneralSecurityException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The seals, codes and link records that linking and every message rest on. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * Thirty-two lowercase hex characters; parse refuses the uppercase "ABC" below.
     */
    private static final String TID = "0123456789abcdef0123456789abcdef";

    private static Link link() {
        // Each call makes a new token and 32 random bytes, so two links built here differ.
        return new Link("http://127.0.0.1:8790/", TID, Crypto.newToken(), Crypto.random(32));
    }

    @Test public void sealOpensOnlyUnderItsKeyAndAad() throws Exception {
        byte[] key = Crypto.random(32);
        String sealed = Crypto.sealJson(key, new JSONObject().put("text", "hi"), "tr2:n:a");
        assertEquals("hi", Crypto.openJson(key, sealed, "tr2:n:a").getString("text"));
        assertRefused(() -> Crypto.openJson(key, sealed, "tr2:n:b"));
        assertRefused(() -> Crypto.openJson(Crypto.random(32), sealed, "tr2:n:a"));
        // One character near the end is swapped between 'A' and 'B' while the last is kept, so the
        // sealed text keeps its length but no longer verifies.
        char last = sealed.charAt(sealed.length() - 2);
        assertRefused(() -> Crypto.open(key, sealed.substring(0, sealed.length() - 2) + (last == 'A' ? 'B' : 'A')
                + sealed.charAt(sealed.length() - 1), "tr2:n:a"));
        assertRefused(() -> Crypto.open(key, "plain text", "tr2:n:a"));
        // A valid seal whose plaintext is not JSON must still be refused by openJson with a
        // security exception, not some other error.
        assertRefused(() -> Crypto.openJson(key, Crypto.seal(key, Crypto.utf8("not json"), "x"), "x"));
    }

    @Test public void codesNormaliseToTheSameSecrets() {
        // Normalising lowercases, drops spaces and dashes, and reads O as 0 and i or l as 1, so "
        // O-i l2 AB " becomes "0112ab".
        assertEquals("0112ab", Crypto.normCode(" O-i l2 AB "));
        String code = Crypto.newCode();
        assertEquals(12, code.length());
        // The same code in lowercase with a trailing space derives the same lookup and box key,
        // while a fresh code derives another lookup.
        Crypto.LinkSecrets a = Crypto.linkSecrets(code), b = Crypto.linkSecrets(code.toLowerCase() + " ");
        assertEquals(a.lookup, b.lookup);
        assertArrayEquals(a.boxKey, b.boxKey);
        assertNotEquals(a.lookup, Crypto.linkSecrets(Crypto.newCode()).lookup);
    }

    /**
     * A round trip through toJson keeps the link, and the server loses its trailing slash. A
     * non-http server falls back to the given one. A bad tid, a short token, a key of the wrong
     * length, broken JSON or an empty string all give null.
     */
    @Test public void parseChecksTheShapeAndFallsBackOnTheServer() throws Exception {
        Link l = link();
        Link back = Link.parse(l.toJson(), "http://other");
        assertTrue(l.sameAs(back));
        assertEquals("http://127.0.0.1:8790", back.server);
        JSONObject o = new JSONObject(l.toJson());
        assertEquals("http://fallback", Link.parse(new JSONObject(o.toString()).put("server", "ftp://x").toString(),
                "http://fallback").server);
        assertNull(Link.parse(new JSONObject(o.toString()).put("tid", "ABC").toString(), "http://x"));
        assertNull(Link.parse(new JSONObject(o.toString()).put("token", "short").toString(), "http://x"));
        assertNull(Link.parse(new JSONObject(o.toString()).put("key", Crypto.b64u(new byte[16])).toString(), "http://x"));
        assertNull(Link.parse("{not json", "http://x"));
        assertNull(Link.parse("", "http://x"));
    }

    @Test public void wrapOpensOnlyWithItsBoxKey() throws Exception {
        Link l = link();
        byte[] box = Crypto.linkSecrets(Crypto.newCode()).boxKey;
        // A wrapped link opens only under the box key it was wrapped with. A record sealed under
        // the right key and label but holding only tid is still refused.
        assertTrue(l.sameAs(Link.unwrap("http://x", box, l.wrap(box))));
        assertRefused(() -> Link.unwrap("http://x", Crypto.random(32), l.wrap(box)));
        String partial = Crypto.sealJson(box, new JSONObject().put("tid", TID), "tr2:wrap");
        assertRefused(() -> Link.unwrap("http://x", box, partial));
    }

    /**
     * openMessage opens e with the incoming message aad for the row's conv and ne with the name
     * aad, merging text, ts and name into the result. When e fails, the result keeps k, says "New
     * message" and is marked unchecked.
     */
    @Test public void openMessageOpensTheRecordAndMarksWhatItCannot() throws Exception {
        Link l = link();
        String conv = l.convIdForTests("+15550001");
        JSONObject row = new JSONObject().put("k", "r1").put("conv", conv).put("dir", "in").put("read", false)
                .put("e", l.sealForTests(new JSONObject().put("text", "Hello").put("sender", "+15550001")
                        .put("ts", 1700000000000L), Crypto.aadMessage(conv, "in")))
                .put("ne", l.sealForTests(new JSONObject().put("name", "Ann"), Crypto.aadName(conv)));
        JSONObject open = l.openMessage(row);
        assertEquals("Hello", open.getString("text"));
        assertEquals("Ann", open.getString("name"));
        assertEquals(1700000000000L, open.getLong("ts"));
        assertFalse(open.optBoolean("unchecked"));
        // Sealed as outgoing, so the incoming aad does not open it.
        row.put("e", l.sealForTests(new JSONObject().put("text", "x"), Crypto.aadMessage(conv, "out")));
        JSONObject bad = l.openMessage(row);
        assertTrue(bad.getBoolean("unchecked"));
        assertEquals("New message", bad.getString("text"));
        assertEquals("r1", bad.getString("k"));
    }

    /**
     * A media path must be exactly /media/v2/, tid, conv, pad13 of the sealed ts, the sealed fp
     * and "-o.enc". Another suffix, another tid, a query string or another fp removes the path and
     * marks the media blocked.
     */
    @Test public void mediaPathsMustNameThisFile() throws Exception {
        Link l = link();
        String conv = l.convIdForTests("+15550002");
        long ts = 1700000000000L;
        String own = "/media/v2/" + TID + "/" + conv + "/" + Crypto.pad13(ts) + "-abcdef12-o.enc";
        String e = l.sealForTests(new JSONObject().put("text", "").put("ts", ts).put("fp", "abcdef12")
                .put("media", new JSONObject().put("mime", "image/png").put("w", 10)), Crypto.aadMessage(conv, "in"));
        JSONObject ok = l.openMessage(new JSONObject().put("conv", conv).put("e", e)
                .put("media", new JSONObject().put("path", own)));
        assertEquals(own, ok.getJSONObject("media").getString("path"));
        assertFalse(ok.getJSONObject("media").has("blocked"));
        for (String wrong : new String[] { own.replace("-o.enc", "-p.enc"), own.replace(TID, "f" + TID.substring(1)),
                own + "?x=1", own.replace("abcdef12", "abcdef13") }) {
            JSONObject media = l.openMessage(new JSONObject().put("conv", conv).put("e", e)
                    .put("media", new JSONObject().put("path", wrong))).getJSONObject("media");
            assertFalse(wrong, media.has("path"));
            assertTrue(wrong, media.getBoolean("blocked"));
        }
    }

    @Test public void mergeRecordsFoldAnAliasIntoItsConversation() throws Exception {
        Link l = link();
        String a = l.convIdForTests("a"), b = l.convIdForTests("b"), c = l.convIdForTests("c");
        // a merges into b and b into c. The third record, made by a different link, is ignored, so
        // c's aliases are c, b, a and a has only itself.
        JSONArray merges = new JSONArray().put(l.mergeRecordForTests(a, b)).put(l.mergeRecordForTests(b, c))
                .put(link().mergeRecordForTests("x", c));
        assertEquals(java.util.Arrays.asList(c, b, a), l.aliases(c, merges));
        assertEquals(java.util.Arrays.asList(a), l.aliases(a, merges));
        // A message sealed under the old id opens in the merged conversation.
        JSONObject row = new JSONObject().put("conv", c).put("dir", "in")
                .put("e", l.sealForTests(new JSONObject().put("text", "old"), Crypto.aadMessage(a, "in")));
        // The row under c was sealed with a's aad. Only with the merges, which let a be tried,
        // does it open; without them it comes back unchecked.
        assertEquals("old", l.openMessage(row, merges).getString("text"));
        assertTrue(l.openMessage(row).getBoolean("unchecked"));
    }

    private interface Opening { Object run() throws Exception; }

    /**
     * Passes only on GeneralSecurityException. Opening successfully fails the test, and any other
     * exception becomes an AssertionError.
     */
    private static void assertRefused(Opening opening) {
        try {
            opening.run();
            fail("opened");
        } catch (GeneralSecurityException expected) {
            // refused, as it must be
        } catch (Exception other) {
            throw new AssertionError(other);
        }
    }
}
