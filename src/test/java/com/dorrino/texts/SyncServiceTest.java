/*
 * Checks the notifications SyncService posts while MainActivity is in the background. up links a
 * phone, waits for the first inbox load and sends the activity away. serviceRuns then builds the
 * service from the last start the app asked for, and waits for one more head request on the server
 * before a test sends texts through the relay. Cards are found by Notifier ids taken from each
 * number's conversation id and read through their title, text and message extras. The last tests
 * call the service's sync and take directly instead.
 */
package com.dorrino.texts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

/** The tray while the app is closed: SyncService as the app starts it, against the stand-ins (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    /**
     * Three numbers the tests tell apart; conv maps each one to its conversation id through the
     * link.
     */
    static final String ANN = "+15551230001", BEN = "+15551230002", CAL = "+15551230003";
    private final Application app = RuntimeEnvironment.getApplication();
    private Phone p;
    private Link link;
    private ServiceController<SyncService> service;
    private ShadowNotificationManager tray;

    @Before public void up() throws Exception {
        // The link is read only once loadedInbox is true, so the inbox state is complete before
        // the activity leaves.
        p = Phone.linked();
        p.until(() -> p.app.inbox.loadedInbox);
        link = p.app.inbox.link;
        tray = shadowOf(app.getSystemService(NotificationManager.class));
        p.away();
    }

    @After public void down() throws Exception {
        // Only tests that built a service destroy it; theAppAsksOnceToPostNotifications never
        // builds one.
        if (service != null) service.destroy();
        Phone.down();
    }

    /** The service as the app started it, once it has read the inbox's head. */
    private void serviceRuns() throws Exception {
        Intent started = null;
        // Drains the queue of started services and keeps the last, most recent start.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started = i;
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        // heads counts the server's head requests; one more than before means the service has read
        // where the inbox ends, so texts sent after that count as new.
        int heads = Stubs.server.heads;
        // startCommand(0, 1) means no flags and start id 1.
        service = Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
        p.until(() -> Stubs.server.heads > heads);
    }

    private String conv(String number) { return link.convIdForTests(number); }

    private Notification card(String number) { return tray.getNotification(Notifier.idFor(conv(number))); }

    private static String title(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(); }

    private static String text(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

    /** The card's messages, one a line. */
    private static String lines(Notification n) {
        StringBuilder out = new StringBuilder();
        // EXTRA_MESSAGES holds one Bundle per message, with its body under "text".
        for (Parcelable b : n.extras.getParcelableArray(Notification.EXTRA_MESSAGES)) out.append(((Bundle) b).getCharSequence("text")).append('\n');
        return out.toString();
    }

    private String summary() {
        Notification n = tray.getNotification(Notifier.SUMMARY_ID);
        return n == null ? null : text(n);
    }

    @Test public void textsWhileClosedGetACardEachAndTheSummary() throws Exception {
        serviceRuns();
        Stubs.relay().text(ANN, "Hi");
        Stubs.relay().text(ANN, "Are you there?");
        // An 8x8 PNG is written to a temp file so the relay can send BEN a real picture.
        File png = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Stubs.relay().picture(BEN, png, "");
        // A text the relay phone sealed with a key this phone doesn't hold.
        String c = conv(CAL);
        // Sealed under a fresh random value with the right aad, so this phone can't open it: it
        // gets no card of its own, only the UNOPENED notice.
        Stubs.server.arrived(Stubs.relay().token, c, Crypto.sealJson(Crypto.random(32),
                new JSONObject().put("text", "Hi"), Crypto.aadMessage(c, "in")), null, null);
        // These arrive separately, so the summary, the notice and ANN's count of 2 are all waited
        // on together.
        p.until(() -> "3 unread messages in 2 conversations".equals(summary())
                && tray.getNotification(Notifier.UNOPENED_ID) != null && card(ANN) != null && card(ANN).number == 2);

        Notification ann = card(ANN), ben = card(BEN);
        assertEquals(ANN, title(ann));
        assertEquals("Hi\nAre you there?\n", lines(ann));
        assertEquals(Notifier.CHANNEL, ann.getChannelId());
        assertEquals(BEN, title(ben));
        assertEquals("Picture\n", lines(ben));
        assertEquals(1, ben.number);
        assertNull(card(CAL));
        assertEquals("A message came in that couldn't be checked on this phone.", text(tray.getNotification(Notifier.UNOPENED_ID)));
        assertEquals(5, tray.size());                     // two cards, the summary, the notice, the service's own
    }

    @Test public void tappingACardOpensItsConversationAndASwipedOneStaysAway() throws Exception {
        serviceRuns();
        Stubs.relay().text(ANN, "Hi");
        Stubs.relay().text(BEN, "Hello");
        p.until(() -> card(ANN) != null && card(BEN) != null);

        // Sending the delete intent acts as a swipe, and the summary then counts only BEN.
        card(ANN).deleteIntent.send();
        p.until(() -> card(ANN) == null);
        assertEquals("1 unread message in 1 conversation", summary());
        Stubs.relay().text(BEN, "Still there?");
        // A new text for BEN updates its card while ANN stays dismissed; only a new text for ANN
        // brings its card back, and it holds just that text.
        p.until(() -> card(BEN).number == 2);
        assertNull(card(ANN));
        Stubs.relay().text(ANN, "Back again");
        p.until(() -> card(ANN) != null);
        assertEquals("Back again\n", lines(card(ANN)));

        card(BEN).contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        // The tap's intent goes to the running activity, which then comes back to the screen.
        p.controller.newIntent(tapped);
        p.back();
        p.until(() -> p.app.top() == p.app.thread);
        assertEquals(conv(BEN), p.app.inbox.current);
        // Opening the conversation takes its card down.
        assertNull(card(BEN));
    }

    @Test public void readingOnAnotherDeviceTakesTheCardDown() throws Exception {
        serviceRuns();
        Stubs.relay().text(ANN, "Hi");
        p.until(() -> card(ANN) != null);
        // Marking ANN read through the relay's own link plays another device reading it.
        new Hedy(Stubs.relay().link).post("/v2/read", new JSONObject().put("conv", conv(ANN)));
        p.until(() -> card(ANN) == null);
        assertNull(summary());
    }

    /** Sets the alert mode in Settings, as a person does, and leaves the screen. */
    private void alerts(String mode) throws Exception {
        // Settings is only reachable while the activity shows, so the helper brings it back and
        // sends it away again at the end.
        p.back();
        p.tap("Settings");
        // The tab in the Notifications bar, not the relay's "SMS fallback: On".
        p.until(() -> p.find("Quiet") != null);
        ViewGroup bar = (ViewGroup) p.find("Quiet").getParent();
        // Clicks every option whose text equals mode; the cast expects each child of the bar to be
        // a TextView.
        for (int i = 0; i < bar.getChildCount(); i++) if (mode.contentEquals(((TextView) bar.getChildAt(i)).getText())) bar.getChildAt(i).performClick();
        p.app.onBackPressed();
        p.away();
    }

    @Test public void quietPostsQuietlyOffPostsNothingAndTheOpenConversationIsLeftOut() throws Exception {
        alerts("Quiet");
        serviceRuns();
        Stubs.relay().text(ANN, "Hi");
        p.until(() -> card(ANN) != null);
        assertEquals(Notifier.CHANNEL_QUIET, card(ANN).getChannelId());

        alerts("Off");
        Stubs.relay().text(BEN, "Hello");
        new Hedy(Stubs.relay().link).post("/v2/read", new JSONObject().put("conv", conv(ANN)));
        p.until(() -> card(ANN) == null);               // the service has read past Ben's text
        alerts("On");
        p.back();
        p.until(() -> p.find(ANN) != null);
        View row = p.find(ANN);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        p.app.list.list.performItemClick(row, p.app.list.list.getPositionForView(row), 0);
        p.until(() -> p.app.top() == p.app.thread);
        Stubs.relay().text(ANN, "Are you there?");
        Stubs.relay().text(CAL, "Hey");
        p.until(() -> card(CAL) != null);
        assertEquals(Notifier.CHANNEL, card(CAL).getChannelId());
        // ANN is the open conversation, so its new text gets no card; BEN's text came in while
        // alerts were Off and still has no card after On.
        assertNull(card(ANN));
        assertNull(card(BEN));
    }

    @Test public void theRelayPhoneGoingOfflineAndComingBackIsTold() throws Exception {
        serviceRuns();
        Stubs.relay().offline(15);
        p.until(() -> tray.getNotification(Notifier.RELAY_ID) != null);
        assertEquals("Relay phone offline", title(tray.getNotification(Notifier.RELAY_ID)));
        // The 15 passed to offline shows in the text as minutes.
        assertTrue(text(tray.getNotification(Notifier.RELAY_ID)).startsWith("No check-in for 15 min."));
        Stubs.relay().online();
        p.until(() -> "Relay phone is back".equals(title(tray.getNotification(Notifier.RELAY_ID))));
        // The back notice replaces the offline one under RELAY_ID and goes out on the quiet
        // channel.
        assertEquals(Notifier.CHANNEL_QUIET, tray.getNotification(Notifier.RELAY_ID).getChannelId());
    }

    @Test public void theAppAsksOnceToPostNotifications() throws Exception {
        // The request was made during setup; after the activity comes back, the same request
        // object is still the last one, so there was no second ask.
        ShadowActivity.PermissionsRequest asked = shadowOf(p.app).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, asked.requestedPermissions);
        p.back();
        assertSame(asked, shadowOf(p.app).getLastRequestedPermission());
    }

    /** Read, filtered, outgoing and history rows are old news; a new incoming one is not. */
    @Test public void onlyNewIncomingUnreadTextsAreNotified() throws Exception {
        // Never started, so no background sync runs; each sync here is a call the test makes.
        service = Robolectric.buildService(SyncService.class).create();   // not started: it syncs when told
        SyncService s = service.get();
        s.sync();                                        // the inbox's head: nothing before it is new
        Hedy hedy = new Hedy(link);
        Stubs.relay().text(ANN, "Hi");
        hedy.post("/v2/read", new JSONObject().put("conv", conv(ANN)));
        Stubs.relay().text(BEN, "Hi");
        hedy.post("/v2/filter", new JSONObject().put("conv", conv(BEN)).put("filtered", true));
        String ours = conv(CAL);
        // An outgoing send for CAL, sealed with the "out" aad; outgoing rows never notify.
        hedy.post("/v2/send", new JSONObject().put("conv", ours).put("cid", "tmp:1").put("o", "x")
                .put("e", link.sealForTests(new JSONObject().put("text", "Hi"), Crypto.aadMessage(ours, "out"))));
        // Only this text is new, incoming and unread, so only it gets a card.
        Stubs.relay().text("+15550004", "Hi");
        s.sync();
        assertEquals("+15550004", title(card("+15550004")));
        assertNull(card(ANN));
        assertNull(card(BEN));
        assertNull(card(CAL));

        String old = conv("+15550006"), now = conv("+15550007");
        JSONArray rows = new JSONArray();
        for (String c : new String[] { old, now }) {
            // history is true only for old; otherwise both rows are the same incoming text from
            // sender Ann, so take notifies only now and titles it with the sender.
            rows.put(new JSONObject().put("k", c).put("conv", c).put("dir", "in").put("history", c.equals(old))
                    .put("e", link.sealForTests(new JSONObject().put("text", "Hi").put("sender", "Ann"), Crypto.aadMessage(c, "in"))));
        }
        s.take(new JSONObject().put("items", rows));
        assertNull(tray.getNotification(Notifier.idFor(old)));
        assertEquals("Ann", title(tray.getNotification(Notifier.idFor(now))));
    }

    @Test public void anUnlinkedAnswerUnlinksThisPhone() throws Exception {
        serviceRuns();
        new Hedy(link).post("/v2/leave", new JSONObject());
        // Starts the service's next sync now, which gets the server's unlinked answer.
        SyncService.wake();                              // its next sync
        // The service clears the stored link, and the app says so once it is back on screen.
        p.until(() -> new Prefs(app).link() == null);
        p.back();
        p.sees("This phone isn't linked to your inbox any more.");
    }
}
