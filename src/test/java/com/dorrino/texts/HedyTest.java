/*
 * Runs Hedy against a local server started by Stubs before each test and stopped after. One test
 * checks how refused requests become ApiException values and how Inbox.words phrases them; the
 * other walks a link from claim and adopt through ping, then wraps it for a phone so recover()
 * returns it, and leaves so recover() returns nothing again.
 */
package com.dorrino.texts;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The inbox server's answers as Hedy hands them on, and the linking round trip, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HedyTest {
    private String server;

    @Before public void up() throws Exception {
        Stubs.start(0, 0);
        server = Stubs.server.url();
    }

    @After public void down() throws Exception { Stubs.stop(); }

    /**
     * Returns the ApiException a GET (null body) or POST gets, and fails the test if the request
     * was answered.
     */
    private static Hedy.ApiException refusal(Hedy hedy, String path, JSONObject body) throws Exception {
        try {
            if (body == null) hedy.get(path); else hedy.post(path, body);
        } catch (Hedy.ApiException e) {
            return e;
        }
        throw new AssertionError(path + " was answered");
    }

    @Test public void errorAnswersBecomeApiExceptions() throws Exception {
        // A fresh random token is unknown to the server, so it answers 401, marks the exception
        // unlinked and says nothing.
        Hedy.ApiException stranger = refusal(new Hedy(server, Crypto.newToken()), "/v2/ping", null);
        assertEquals(401, stranger.code);
        assertTrue(stranger.unlinked);
        assertEquals("", stranger.said);

        // A 404 is not unlinked, and words gives fixed text for it.
        Hedy.ApiException none = refusal(new Hedy(server, null), "/v2/link/recover", new JSONObject().put("tag", "00"));
        assertEquals(404, none.code);
        assertFalse(none.unlinked);
        assertEquals("The inbox doesn't have that any more.", Inbox.words(none));

        // When the server's answer carries its own words, Inbox.words passes them through
        // unchanged.
        Hedy.ApiException said = refusal(new Hedy(server, null), "/v2/link/claim", new JSONObject().put("lookup", "00"));
        assertFalse(said.said.isEmpty());
        assertEquals(said.said, Inbox.words(said));
    }

    @Test public void linkClaimAdoptPingThenWrapAndRecover() throws Exception {
        Crypto.LinkSecrets code = Crypto.linkSecrets(Stubs.relay().code);
        String token = Crypto.newToken(), tid = Crypto.newTid();
        byte[] key = Crypto.random(32);
        // The claim ties the new token to the code's lookup and reports the relay role.
        JSONObject claimed = new Hedy(server, null).post("/v2/link/claim", new JSONObject().put("lookup", code.lookup).put("token", token));
        assertEquals("relay", claimed.getString("role"));
        // The answer is sealed with the code's box key and carries version, tid and key; create
        // registers the tid with the token.
        new Hedy(server, null).post("/v2/link/adopt", new JSONObject().put("lookup", code.lookup)
                .put("answer", Crypto.sealJson(code.boxKey, new JSONObject().put("v", 2).put("tid", tid).put("key", Crypto.b64u(key)), Crypto.AAD_BOX))
                .put("create", new JSONObject().put("tid", tid).put("token", token)));
        Link link = new Link(server, tid, token, key);
        new Hedy(link).get("/v2/ping");

        Crypto.PhoneSecrets phone = Crypto.phoneSecrets("0123456789abcdef", "inbox");
        // Before any wrap, nothing is stored for this phone's tag.
        assertNull(MainActivity.recover(server, phone));
        new Hedy(link).post("/v2/wrap", new JSONObject().put("tag", phone.tag).put("wrap", link.wrap(phone.wrapKey)));
        // After the wrap, recover() returns a link equal to the one that was wrapped.
        assertTrue(link.sameAs(MainActivity.recover(server, phone)));
        new Hedy(link).post("/v2/leave", new JSONObject());
        // Leaving removes the inbox, so the wrap no longer recovers anything.
        assertNull(MainActivity.recover(server, phone));
    }
}
