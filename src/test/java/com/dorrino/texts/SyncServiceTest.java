package com.dorrino.texts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** What the background sync puts in the tray, and what takes it down, against the stand-in inbox. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Link link;
    private ServiceController<SyncService> controller;
    private SyncService service;
    private ShadowNotificationManager tray;

    @Before public void up() throws Exception {
        Stubs.start(0, 0);
        String server = Stubs.server.url();
        // Linked as a first phone is: the relay phone's code claimed, a new inbox adopted.
        Crypto.LinkSecrets code = Crypto.linkSecrets(Stubs.relay().code);
        String token = Crypto.newToken(), tid = Crypto.newTid();
        byte[] key = Crypto.random(32);
        new Hedy(server, null).post("/v2/link/claim", new JSONObject().put("lookup", code.lookup).put("token", token));
        new Hedy(server, null).post("/v2/link/adopt", new JSONObject().put("lookup", code.lookup)
                .put("answer", Crypto.sealJson(code.boxKey, new JSONObject().put("v", 2).put("tid", tid).put("key", Crypto.b64u(key)), Crypto.AAD_BOX))
                .put("create", new JSONObject().put("tid", tid).put("token", token)));
        link = new Link(server, tid, token, key);
        new Prefs(app).setLink(link);
        SyncService.setScreenOpen(app, false);
        SyncService.setOpenConversation(app, null);
        tray = shadowOf(app.getSystemService(NotificationManager.class));
        controller = Robolectric.buildService(SyncService.class).create();
        service = controller.get();
        Stubs.relay().online();
        service.sync();                            // the inbox's head: nothing before it is new
    }

    @After public void down() throws Exception {
        controller.destroy();
        Inbox.resetForTests();
        Stubs.stop();
    }

    /** A text from this number reaches the relay phone; its conversation. */
    private String text(String number) throws Exception {
        Stubs.relay().text(number, "Hello from " + number);
        return link.convIdForTests(Numbers.canonical(number));
    }

    private Notification card(String conv) { return tray.getNotification(Notifier.idFor(conv)); }

    private static String title(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(); }

    @Test public void onlyNewIncomingUnreadTextsAreNotified() throws Exception {
        Hedy hedy = new Hedy(link);
        String read = text("+15550001");
        hedy.post("/v2/read", new JSONObject().put("conv", read));
        String filtered = text("+15550002");
        hedy.post("/v2/filter", new JSONObject().put("conv", filtered).put("filtered", true));
        String open = text("+15550003");
        SyncService.setScreenOpen(app, true);
        SyncService.setOpenConversation(app, open);
        String ours = link.convIdForTests("+15550005");
        hedy.post("/v2/send", new JSONObject().put("conv", ours).put("cid", "tmp:1").put("o", "x")
                .put("e", link.sealForTests(new JSONObject().put("text", "Hi"), Crypto.aadMessage(ours, "out"))));
        String fresh = text("+15550004");

        service.sync();
        assertEquals("+15550004", title(card(fresh)));
        for (String conv : new String[] { read, filtered, open, ours }) assertNull(conv, card(conv));

        // Rows imported from the relay phone's history are old news.
        String old = link.convIdForTests("+15550006"), now = link.convIdForTests("+15550007");
        JSONArray rows = new JSONArray();
        for (String conv : new String[] { old, now }) {
            rows.put(new JSONObject().put("k", conv).put("conv", conv).put("dir", "in").put("history", conv.equals(old))
                    .put("e", link.sealForTests(new JSONObject().put("text", "Hi").put("sender", "Ann"), Crypto.aadMessage(conv, "in"))));
        }
        service.take(new JSONObject().put("items", rows));
        assertNull(card(old));
        assertEquals("Ann", title(card(now)));
    }

    @Test public void swipingACardAwayTakesItDown() throws Exception {
        String conv = text("+15550001");
        service.sync();
        card(conv).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(card(conv));
        assertNull(tray.getNotification(Notifier.SUMMARY_ID));
    }

    @Test public void theRelayPhoneGoingOfflineAndComingBackIsTold() throws Exception {
        Stubs.relay().offline(15);
        service.sync();
        assertEquals("Relay phone offline", title(tray.getNotification(Notifier.RELAY_ID)));
        Stubs.relay().online();
        service.sync();
        assertEquals("Relay phone is back", title(tray.getNotification(Notifier.RELAY_ID)));
    }

    @Test public void anUnlinkedAnswerUnlinksThisPhone() throws Exception {
        new Hedy(link).post("/v2/leave", new JSONObject());
        service.sync();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(new Prefs(app).link());
    }
}
