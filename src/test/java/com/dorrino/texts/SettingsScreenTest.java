/*
 * Drives the Settings screen of a linked phone through Phone, opened from the gear, and checks
 * each action against Stubs. It covers linking a device or switching the relay, the relay's
 * reported state and reconnect, device removal, the alert modes, the Tor switch, resync,
 * unlinking, and refusing bad codes. The private helpers find rows by their words: press climbs to
 * the nearest clickable parent, value reads the last cell of a row, and answer clicks a button in
 * the latest dialog. down puts Tor.socksPort back to 9050 before Phone.down, because one test
 * changes that static field.
 */
package com.dorrino.texts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Settings, reached from the inbox list, and each of its jobs against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @After public void down() throws Exception { Tor.socksPort = 9050; Phone.down(); }

    @Test public void aTypedCodeLinksAnotherDeviceAndASecondRelaySwitches() throws Exception {
        Phone p = settings();
        // The "phone" code links as an ordinary device with no question asked, while the "relay"
        // code asks before it replaces the current relay, so it needs answer with "Switch".
        RelayPhone device = new RelayPhone(Stubs.server, "phone"), second = new RelayPhone(Stubs.server, "relay");
        type(p, Linker.pretty(device.code));
        p.sees("Done. That device is linked.");
        p.sees("Unnamed device");
        assertNotNull(device.link);
        type(p, Linker.pretty(second.code));
        answer(p, "Switch");
        p.sees("Done. That phone is your relay phone now. It connects in a few seconds.");
        // assertSame, so Stubs.relay() must now be that very second instance.
        assertSame(second, Stubs.relay());
    }

    @Test public void theRelayPhoneAsItReportsItselfKeptCurrentAndReconnect() throws Exception {
        Phone p = Phone.linked();
        // The list's relay row carries the battery in its words, and pressing it opens Settings.
        press(p, "Relay 87%");
        assertSame(p.app.settings, p.app.top());
        assertTrue(p.shows("Relay phone connected") && p.shows("Stand-in relay phone"));
        assertEquals("87%", value(p, "Battery"));
        assertEquals("0", value(p, "Texts waiting to go out"));
        assertEquals("On", value(p, "SMS fallback"));
        assertEquals(Format.bytes(1048576), value(p, "Largest picture or file it sends"));
        assertEquals("done", value(p, "Message history"));
        Stubs.relay().offline(15);
        p.sees("Relay phone is offline");
        p.tap("Reconnect");
        p.sees("Asked the relay phone to reconnect\u2026");
        Stubs.relay().online();
        // Each failed pass moves the looper's clock on 5 seconds, because the delayed recheck of
        // the relay never runs on idling alone, and until would then time out.
        p.until(() -> {
            if (p.shows("The relay phone is connected.")) return true;
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);  // the next look at the relay's check-in
            return false;
        });
        assertTrue(p.shows("Relay phone connected"));
    }

    @Test public void devicesAreListedAndOneIsRemovedAfterAConfirm() throws Exception {
        Phone p = settings();
        p.sees("THIS PHONE");
        assertTrue(p.shows("RELAY") && p.shows("Relay phone") && p.shows("Last seen "));
        // Pressing the relay's row is what offers Remove; the phone's own row stays afterwards.
        press(p, "RELAY");
        answer(p, "Remove");
        p.sees("Removed.");
        // The row only goes once the list redraws after the server answers.
        p.until(() -> !p.shows("RELAY"));
        assertTrue(p.shows("THIS PHONE"));
    }

    @Test public void theAlertModeIsKeptAndTheTestNotificationObeysIt() throws Exception {
        Phone p = settings();
        ShadowNotificationManager tray = shadowOf(p.app.getSystemService(NotificationManager.class));
        // Every test notification uses this one id, so each press replaces the last card, and a
        // check sees only the latest.
        int id = Notifier.idFor(Notifier.TEST);
        // Index 2 is off, so with it selected the test button posts nothing.
        alerts(p, 2).performClick();
        assertTrue(alerts(p, 2).isSelected());
        press(p, "Send a test notification");
        assertNull(tray.getNotification(id));
        alerts(p, 1).performClick();
        // The choice is stored in Prefs as "quiet", so it lasts beyond this screen.
        assertEquals("quiet", new Prefs(Phone.context()).alertMode());
        press(p, "Send a test notification");
        Notification card = tray.getNotification(id);
        assertEquals(Notifier.CHANNEL_QUIET, card.getChannelId());
        assertEquals("Paigr", card.extras.getString(Notification.EXTRA_TITLE));
        // Index 0 is on: it posts on the normal channel and replaces the quiet card under the same
        // id.
        alerts(p, 0).performClick();
        press(p, "Send a test notification");
        assertEquals(Notifier.CHANNEL, tray.getNotification(id).getChannelId());
    }

    @Test public void theTorSwitchAndOrbotsState() throws Exception {
        // Binds port 0 to get a free port and closes it straight away, so nothing listens on the
        // SOCKS port the app checks.
        try (ServerSocket free = new ServerSocket(0)) { Tor.socksPort = free.getLocalPort(); }
        Phone p = settings();
        assertEquals("Off", value(p, "Send everything through Tor"));
        p.sees("Not installed.");
        p.tap("Get Orbot");
        // With the Tor.ORBOT package absent, the button opens its store listing through a market
        // URI.
        assertEquals("market://details?id=" + Tor.ORBOT, shadowOf(p.app).getNextStartedActivity().getDataString());
        PackageInfo orbot = new PackageInfo();
        orbot.packageName = Tor.ORBOT;
        // Installing the package in the shadow package manager moves the state to installed but
        // not running.
        shadowOf(p.app.getPackageManager()).installPackage(orbot);
        press(p, "Send everything through Tor");
        assertTrue(Tor.wanted());
        assertEquals("On", value(p, "Send everything through Tor"));
        p.sees("Installed, not running.");
        p.tap("Start Orbot");
        // The start button sends a broadcast addressed to the Tor.ORBOT package, and it is the
        // first broadcast this test sees.
        assertEquals(Tor.ORBOT, shadowOf(p.app.getApplication()).getBroadcastIntents().get(0).getPackage());
        // Pointing socksPort at Stubs.orbot gives the port a listener, so the state reads as
        // running; this second press turns the switch back off.
        Tor.socksPort = Stubs.orbot.port();
        press(p, "Send everything through Tor");
        assertFalse(Tor.wanted());
        p.sees("Tor is running.");
        assertNull(p.find("Start Orbot"));
    }

    @Test public void resyncReloadsEveryConversationAndAsksTheRelay() throws Exception {
        Phone p = settings();
        // One incoming text makes one conversation, which is why the message says "All 1".
        Stubs.relay().text("+15551234567", "Hi");
        p.until(() -> p.app.inbox.convs.size() == 1);
        press(p, "Resync");
        p.sees("All 1 conversations reloaded. The relay phone is checking its messages too.");
        // woke holds the reason the relay was last woken.
        assertEquals("resync", Stubs.relay().woke);
    }

    @Test public void unlinkingThisPhoneTellsTheServerAndReturnsToConnect() throws Exception {
        Phone p = settings();
        // Kept from before the unlink, to show afterwards that the server refuses it.
        Link link = p.app.inbox.link;
        press(p, "Unlink this phone");
        answer(p, "Unlink");
        p.until(() -> p.app.top() == p.app.connect);
        assertNull(p.app.prefs.link());
        try {
            // Any success falls through to fail; only an exception marked unlinked passes.
            new Hedy(link).get("/v2/ping");
            fail("the server still knows this phone");
        } catch (Hedy.ApiException e) {
            assertTrue(e.unlinked);
        }
    }

    @Test public void theGearOpensSettingsWithTheVersionAndBackReturns() throws Exception {
        Phone p = settings();
        assertEquals(MainActivity.VERSION, value(p, "Version"));
        // inbox.view names the open screen, and back must set it to "inbox" as well as show the
        // list.
        assertEquals("settings", p.app.inbox.view);
        p.app.onBackPressed();
        assertSame(p.app.list, p.app.top());
        assertEquals("inbox", p.app.inbox.view);
    }

    // ---- faults the jobs rest on ----

    @Test public void aShortOrUnknownCodeIsRefusedAndLinkingCanGoOn() throws Exception {
        Phone p = settings();
        // Four letters are refused before any request, as the message asks for 12.
        type(p, "ABCD");
        p.sees("Enter the whole code it shows: 12 letters and numbers.");
        // A well-formed random code passes the length check, but no device is waiting with it, so
        // the server refuses it.
        code(p).setText(Linker.pretty(Crypto.newCode()));
        p.tap("Link");
        p.sees("That code isn't waiting here. Check it, or make a new one on the other phone.");
        RelayPhone first = Stubs.relay();
        code(p).setText(Linker.pretty(new RelayPhone(Stubs.server, "relay").code));
        p.tap("Link");
        // Cancel on the switch question must keep the current relay and leave both link buttons
        // enabled.
        answer(p, "Cancel");
        assertSame(first, Stubs.relay());
        assertTrue(p.find("Link").isEnabled() && p.find("Link another device").isEnabled());
    }

    @Test public void theScannerHandsSettingsTheTypedFieldAndACodeForAnotherServerIsRefused() throws Exception {
        Phone p = settings();
        press(p, "Link another device");
        Intent scan = shadowOf(p.app).getNextStartedActivity();
        // This result code from the scanner makes Settings show the typed-code field instead of
        // linking.
        shadowOf(p.app).receiveResult(scan, Activity.RESULT_FIRST_USER, null);
        assertTrue(code(p).isShown());
        // Back first hides the field and stays on Settings.
        p.app.onBackPressed();
        assertSame(p.app.settings, p.app.top());
        assertFalse(code(p).isShown());
        press(p, "Link another device");
        shadowOf(p.app).receiveResult(shadowOf(p.app).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("text", "DORRINO2:localhost:1/" + Crypto.newCode()));
        p.sees("That code is for a different inbox server (localhost:1).");
    }

    /** Taps a row by its words, as a finger on its title does. */
    private static void press(Phone p, String words) throws InterruptedException {
        p.until(() -> p.find(words) != null);
        View v = p.find(words);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        Phone.idle();
    }

    /** A linked phone showing Settings, opened from the gear. */
    private static Phone settings() throws Exception {
        Phone p = Phone.linked();
        p.tap("Settings");
        assertSame(p.app.settings, p.app.top());
        return p;
    }

    /** The typed-code field, shown or not. */
    private static EditText code(Phone p) { return code(p.app.settings.root); }

    private static EditText code(View v) {
        if (v instanceof EditText) return (EditText) v;
        // Searches depth-first and returns the first EditText, so the code field must be the first
        // one under the settings root.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = code(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Opens the typed-code field and links with the code. */
    private static void type(Phone p, String code) throws InterruptedException {
        press(p, "Type the code instead");
        code(p).setText(code);
        p.tap("Link");
    }

    /** Taps the button with these words on the dialog that shows. */
    private static void answer(Phone p, String words) throws InterruptedException {
        p.until(() -> inDialog(words) != null);
        inDialog(words).performClick();
        Phone.idle();
    }

    private static View inDialog(String words) {
        // Only the latest dialog is searched, and only while it shows, so a dismissed one gives
        // null and the wait goes on.
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) return null;
        for (View v : Phone.views(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
            if (v instanceof TextView && words.contentEquals(((TextView) v).getText())) return v;
        return null;
    }

    /** The value at the end of the row with this title. */
    private static String value(Phone p, String title) {
        // Expects the title two levels under its row and the value as the first child of the row's
        // last child; for "Battery" this reads "87%".
        ViewGroup row = (ViewGroup) p.find(title).getParent().getParent();
        return ((TextView) ((ViewGroup) row.getChildAt(row.getChildCount() - 1)).getChildAt(0)).getText().toString();
    }

    /** The alert mode's options: on, quiet, off. */
    private static View alerts(Phone p, int i) {
        // The options share a parent with the Quiet option and are indexed in layout order: 0 on,
        // 1 quiet, 2 off.
        return ((ViewGroup) p.find("Quiet").getParent()).getChildAt(i);
    }
}
