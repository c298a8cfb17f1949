/*
 * Drives the conversation list, search, the long-press and More menus, Compose, and the relay and
 * background-use banners through the activity that Phone holds. Stubs.relay() delivers texts and
 * answers the app, and Stubs.stop() takes the server away. Each test links or launches a Phone,
 * makes the relay act, and then waits with until or sees for the screen to settle. names reads the
 * list's Model.Conv rows in their shown order, and server* helpers ask the server what it
 * recorded. The last tests check the rules behind the screens directly: Inbox.health and how
 * Ui.Keycap draws initials. Phone.down runs after every test.
 */
package com.dorrino.texts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;

/** The conversation list and Compose, driven as a person does against the stand-ins (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class InboxScreenTest {
    /**
     * Two sender numbers; with no contact behind them, the list shows each conversation's name as
     * the number itself, which is how names() compares rows.
     */
    static final String ANN = "+15551230001", BEN = "+15551230002";

    @After public void down() throws Exception { Phone.down(); }

    /**
     * The first text shows while the doorbell is up, and the second is counted by rings heard. The
     * list orders by newest, so BEN's later text comes first.
     */
    @Test public void listShowsTextsNewestFirstAndRingsInNewOnes() throws Exception {
        Phone p = Phone.linked();
        p.sees("No texts yet");
        Stubs.relay().text(ANN, "hello there");
        p.until(() -> names(p).size() == 1 && p.app.inbox.doorbellUp());
        // The ring count is read before BEN's text is sent, so the wait below holds only once a
        // ring has come for that text.
        int rings = p.app.inbox.ringsHeard;
        Stubs.relay().text(BEN, "good morning"); // shows by the ring: the 5 s poll never runs here
        p.until(() -> names(p).size() == 2 && p.app.inbox.ringsHeard > rings);
        assertEquals(List.of(BEN, ANN), names(p));
        InboxScreen.Row top = (InboxScreen.Row) p.app.list.rowForTests(0);
        assertEquals("good morning", top.snippet.getText().toString());
        // BEN's conversation holds one unread incoming text, so its badge reads "1" and is
        // visible.
        assertEquals("1", top.badge.getText().toString());
        assertEquals(View.VISIBLE, top.badge.getVisibility());
        assertFalse(top.time.getText().toString().isEmpty());
        assertFalse(p.shows("No texts yet"));
    }

    /**
     * Four process lifetimes. The first links and receives a text, the second loads the inbox and
     * writes it to disk, the third paints from disk with the server stopped, and the fourth, with
     * the disk copy deleted, has nothing to show but the error.
     */
    @Test public void nextStartPaintsFromDiskOrSaysItCantReach() throws Exception {
        Phone p = Phone.linked();
        Stubs.relay().text(ANN, "hello there");
        p.until(() -> names(p).size() == 1);
        quit(p);
        Phone loaded = Phone.launch();
        loaded.until(() -> loaded.app.inbox.loadedInbox);
        // The disk copy is written now, before the process ends, so the third launch has a file to
        // read.
        loaded.app.inbox.flushDiskForTests();
        quit(loaded);
        Stubs.stop();
        Phone again = Phone.launch();
        again.until(() -> again.app.inbox.fromDisk);
        assertEquals(List.of(ANN), names(again));
        assertFalse(again.shows("Can't reach the inbox"));
        quit(again);
        // Every file under the no-backup inbox-view folder goes, so this launch has neither the
        // server nor a saved list.
        for (File f : new File(Phone.context().getNoBackupFilesDir(), "inbox-view").listFiles()) f.delete();
        Phone third = Phone.launch();
        third.sees("Can't reach the inbox");
        assertTrue(third.shows("Can't reach the inbox. Check this phone's connection. It keeps trying."));
    }

    /**
     * A conversation started from Compose with a spaced number is moved, along with the open
     * thread, to the id the relay files that number under once the relay's reply arrives.
     */
    @Test public void aStartedConversationTheRelayFilesUnderItsOwnMovesThere() throws Exception {
        Phone p = Phone.linked();
        p.tap("New message");
        p.app.compose.to.setText("+1 555 123 0003");
        p.tap("Next");
        String started = p.app.inbox.current;
        send(p, "are you there?");
        // The reply is sent only after the outgoing text reaches status "sent", so the move
        // happens to a thread that already holds one message.
        p.until(() -> sent(p, started));
        Stubs.relay().text("+15551230003", "yes, here");
        p.sees("That number is +15551230003: continued here.");
        assertEquals(Stubs.relay().link.convIdForTests("+15551230003"), p.app.inbox.current);
        assertSame(p.app.thread, p.app.top());
        p.until(() -> p.app.inbox.thread(p.app.inbox.current).size() == 2); // the thread's fetch runs on
        // Only one row remains: the started conversation is not listed beside the relay's.
        assertEquals(List.of("+15551230003"), names(p));
    }

    /**
     * Search matches the number ("0002" finds BEN) and the last text case-blind ("HELLO" finds
     * "hello there"). Whitespace alone shows every row, and no match shows "Nothing matches". Back
     * closes search and restores the full list, and a typed letter opens it again holding that
     * letter.
     */
    @Test public void searchNarrowsByNameAndLastText() throws Exception {
        Phone p = twoTexts();
        p.tap("Search");
        search(p).setText("0002");
        assertEquals(List.of(BEN), names(p));
        search(p).setText("HELLO");
        assertEquals(List.of(ANN), names(p));
        search(p).setText("   ");
        assertEquals(2, names(p).size());
        search(p).setText("nobody");
        p.sees("Nothing matches");
        p.app.onBackPressed();
        Phone.idle();
        assertEquals(2, names(p).size());
        assertFalse(p.shows("Close search"));
        p.app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
        Phone.idle();
        assertEquals("h", search(p).getText().toString());
        assertEquals(List.of(ANN), names(p));
    }

    /**
     * With sync stopped the third text does not show, even after idling, until a pull asks the
     * relay. The same pull with the server stopped shows the connection error.
     */
    @Test public void pullToRefreshAsksTheRelayAndReloads() throws Exception {
        Phone p = twoTexts();
        p.app.inbox.stopSync(); // the doorbell and the poll are quiet
        Stubs.relay().text("+15551230003", "missed it");
        Phone.idle();
        assertEquals(2, names(p).size());
        // woke is cleared so that the wait below sees only the "refresh" this pull causes.
        Stubs.relay().woke = null;
        pull(p);
        p.until(() -> names(p).size() == 3);
        p.until(() -> "refresh".equals(Stubs.relay().woke));
        Stubs.stop();
        pull(p);
        p.sees("Can't reach the inbox. Check this phone's connection.");
    }

    /**
     * With three conversations of one unread text each, the server's total goes 3, then 2 after
     * one is marked, then 0 after "Mark all" marks the other two. A new text to ANN makes it the
     * only unread conversation, so its long-press menu offers no "Mark all". The More menu's "Mark
     * all" then reports a single conversation.
     */
    @Test public void markReadClearsBadgesHereAndAtTheServer() throws Exception {
        Phone p = twoTexts();
        Stubs.relay().text("+15551230003", "third");
        p.until(() -> names(p).size() == 3);
        assertTrue(p.shows(ANN + ", 1 unread"));
        menu(p, ANN, "Mark as read");
        assertFalse(p.shows(ANN + ", 1 unread"));
        p.until(() -> serverUnread(p) == 2);
        menu(p, BEN, "Mark all as read");
        p.sees("2 conversations marked read.");
        p.until(() -> serverUnread(p) == 0);
        Stubs.relay().text(ANN, "again");
        p.until(() -> p.app.inbox.convs.get(conv(ANN)).unread == 1);
        longPress(p, ANN); // the only unread one: no "Mark all as read" beside it
        assertTrue(shown(popup()).contains("Mark as read") && !shown(popup()).contains("Mark all as read"));
        popup().dismiss();
        p.tap("More");
        popupTap("Mark all as read");
        p.sees("1 conversation marked read.");
        assertFalse(p.shows("unread"));
        p.until(() -> serverUnread(p) == 0);
    }

    /**
     * Moving ANN to Filtered puts BEN first, the Filtered header second and ANN under it, and the
     * server's summary records filtered. Tapping the header hides and shows its rows. Moving ANN
     * back removes the header. With the server stopped, a move rolls back both the flag and the
     * header.
     */
    @Test public void moveToFilteredAndBackAtTheServerTooOrRollBack() throws Exception {
        Phone p = twoTexts();
        menu(p, ANN, "Move to Filtered");
        p.sees("Moved to Filtered.");
        List<Object> rows = p.app.list.entriesForTests();
        assertSame(InboxScreen.FILTERED_HEAD, rows.get(1));
        assertEquals(conv(ANN), ((Model.Conv) rows.get(2)).conv);
        p.until(() -> serverConv(p, conv(ANN)).optBoolean("filtered"));
        tapRow(p, p.find("Filtered, 1 conversation, shown"));
        assertEquals(List.of(BEN), names(p));
        tapRow(p, p.find("Filtered, 1 conversation, hidden"));
        menu(p, ANN, "Move to the inbox");
        p.sees("Moved to the inbox.");
        // A sync answered before the move may put the old summary back for a moment; the app's feed
        // reaching the server's head after the move is the settled state.
        int head = Integer.parseInt(serverInbox(p).optString("feed"));
        // The wait needs the app's feed to reach the head read just before, not merely the header
        // to vanish once.
        p.until(() -> Integer.parseInt(p.app.inbox.feed) >= head && !p.app.list.entriesForTests().contains(InboxScreen.FILTERED_HEAD));
        assertFalse(serverConv(p, conv(ANN)).optBoolean("filtered"));
        Stubs.stop();
        menu(p, ANN, "Move to Filtered");
        p.sees("Couldn't move it to Filtered. Check the connection.");
        assertFalse(p.app.inbox.convs.get(conv(ANN)).filtered);
        assertFalse(p.app.list.entriesForTests().contains(InboxScreen.FILTERED_HEAD));
    }

    /**
     * The chip reads battery when the relay is online. Offline, both chip and banner say so, and
     * Reconnect shows its notice and a progress label. Once the relay is back, the chip returns
     * and Reconnect is gone. Tapping the chip's container opens Settings.
     */
    @Test public void relayChipBannerReconnectAndSettings() throws Exception {
        Phone p = Phone.linked();
        p.sees("Relay 87%");
        Stubs.relay().offline(11);
        p.sees("Relay offline");
        p.sees("Relay phone is offline");
        p.tap("Reconnect");
        p.sees("Asked the relay phone to reconnect\u2026");
        assertTrue(p.shows("Reconnecting\u2026"));
        Stubs.relay().online();
        p.until(() -> {
            if (p.shows("The relay phone is connected.")) return true;
            // Each pass that does not yet see the message moves the main looper five seconds on,
            // so a timed check can run.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the next check, 5 s on
            return false;
        });
        assertTrue(p.shows("Relay 87%"));
        assertFalse(p.shows("Reconnect"));
        ((View) p.find("Relay 87%").getParent()).performClick();
        Phone.idle();
        assertSame(p.app.settings, p.app.top());
    }

    /**
     * "Allow" starts the system request to ignore battery optimisations for this package. "Not
     * now" hides the banner, and it stays hidden after the activity pauses and resumes.
     */
    @Test public void backgroundUseBannerAllowsOrStaysHidden() throws Exception {
        Phone p = Phone.linked();
        String words = "Texts can be late while this phone sleeps. Allow background use so Paigr keeps listening.";
        p.sees(words);
        p.tap("Allow");
        Intent asked = shadowOf(p.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:com.dorrino.texts", asked.getDataString());
        p.tap("Not now");
        assertFalse(p.shows(words));
        p.away();
        p.back();
        assertFalse(p.shows(words));
    }

    /**
     * A contacts provider is registered under the com.android.contacts authority, so the pick
     * result resolves against it. The padded number from row 7 arrives trimmed, and the contact's
     * name becomes the conversation's. A number typed with brackets and a dash and no country code
     * resolves to ANN's existing conversation.
     */
    @Test public void newConversationByPickedContactOrTypedNumber() throws Exception {
        Phone p = Phone.linked();
        Stubs.relay().text(ANN, "hello there");
        p.until(() -> names(p).size() == 1);
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        p.tap("New message");
        p.tap("Next");
        p.sees("Enter a phone number to text.");
        p.tap("Pick a contact");
        Intent pick = shadowOf(p.app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(p.app).receiveResult(pick, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/7")));
        assertEquals("+1 555 123 0004", p.app.compose.to.getText().toString());
        p.tap("Next");
        assertSame(p.app.thread, p.app.top());
        String conv = p.app.inbox.current;
        assertEquals("Ada Lovelace", p.app.inbox.convs.get(conv).name);
        send(p, "hi Ada");
        p.until(() -> sent(p, conv));
        p.app.onBackPressed();
        p.tap("More");
        popupTap("New message");
        p.app.compose.to.setText("(555) 123-0001");
        p.tap("Next");
        assertEquals(conv(ANN), p.app.inbox.current);
    }

    /**
     * Back closes search first, then Details, then the thread (clearing current), then Compose and
     * Settings, each landing on the list. Only a back from the list itself moves the task to the
     * background, and the list stays on top.
     */
    @Test public void backClosesSearchThenEachScreenThenLeaves() throws Exception {
        Phone p = Phone.linked();
        Stubs.relay().text(ANN, "hello there");
        p.until(() -> names(p).size() == 1);
        p.tap("Search");
        assertTrue(p.shows("Close search"));
        p.app.onBackPressed();
        assertSame(p.app.list, p.app.top());
        assertFalse(p.shows("Close search"));
        tapRow(p, row(p, ANN));
        assertEquals(conv(ANN), p.app.inbox.current);
        p.tap("Photos, files and links");
        assertSame(p.app.details, p.app.top());
        p.app.onBackPressed();
        assertSame(p.app.thread, p.app.top());
        p.app.onBackPressed();
        assertSame(p.app.list, p.app.top());
        assertNull(p.app.inbox.current);
        p.tap("New message");
        p.tap("Back");
        assertSame(p.app.list, p.app.top());
        p.tap("Settings");
        p.app.onBackPressed();
        assertSame(p.app.list, p.app.top());
        assertFalse(shadowOf(p.app).isTaskMovedToBack());
        p.app.onBackPressed();
        assertTrue(shadowOf(p.app).isTaskMovedToBack());
        assertSame(p.app.list, p.app.top());
    }

    // ---- the rules the jobs rest on ----

    @Test public void relayHealthLevels() {
        // A missing relay gives the plain chip. A relay last seen exactly RELAY_OFFLINE_MS ago
        // already sets fix. A relay that is not listening asks for a check, and a NaN battery
        // still gives the plain chip without fix.
        Model.Relay r = new Model.Relay();
        long now = System.currentTimeMillis();
        assertEquals("Relay", Inbox.health(null, now).chip);
        r.lastSeen = now - Inbox.RELAY_OFFLINE_MS;
        assertTrue(Inbox.health(r, now).fix);
        r.lastSeen = now;
        r.listening = false;
        assertEquals("Check Relay", Inbox.health(r, now).chip);
        r.listening = true;
        r.battery = Double.NaN;
        Inbox.Health ok = Inbox.health(r, now);
        assertEquals("Relay", ok.chip);
        assertFalse(ok.fix);
    }

    @Test public void aRowsKeyShowsItsPersonsInitialsAgainAfterAGroupOrAGlyph() {
        // The key is laid out at 96 by 96 so it has a size to draw into. After a group name and
        // after a glyph, setting the person again must bring back their initials "AL".
        Ui.Keycap key = new Ui.Keycap(new Ui(Phone.launch().app));
        key.layout(0, 0, 96, 96);
        Ui.Hue hue = Ui.hueFor("ann");
        key.set(hue, "Ann Lee", false);
        key.set(hue, "Book club", true);
        key.set(hue, "Ann Lee", false);
        assertEquals("AL", drawnText(key));
        key.setGlyph(R.drawable.ic_sms);
        key.set(hue, "Ann Lee", false);
        assertEquals("AL", drawnText(key));
    }

    /** The text a view draws, as the canvas recorded it. */
    private static String drawnText(View v) {
        // The view draws onto a bitmap of its own size. The Robolectric canvas shadow records each
        // drawText, and the first recorded text is returned, or "" if nothing was drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
        return drawn.getTextHistoryCount() == 0 ? "" : drawn.getDrawnTextEvent(0).text;
    }

    /**
     * Contact 8 has no number, so the pick leaves the field empty with a notice. A typed number
     * opens a started conversation that lists at once. Backing out without sending drops it again,
     * leaving no rows.
     */
    @Test public void aContactWithoutANumberIsSaidSoAndAnEmptyStartedThreadIsDropped() throws Exception {
        Phone p = Phone.linked();
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        p.tap("New message");
        p.tap("Pick a contact");
        shadowOf(p.app).receiveResult(shadowOf(p.app).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/8")));
        p.sees("That contact has no phone number.");
        assertEquals("", p.app.compose.to.getText().toString());
        p.app.compose.to.setText("555 123 0009");
        p.tap("Next");
        assertEquals(1, names(p).size());
        p.app.onBackPressed();
        assertEquals(0, names(p).size());
    }

    // ---- helpers ----

    /** The contacts app's phone numbers: 7 is Ada Lovelace's, 8 has none. */
    public static final class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query answers one row whatever the projection asks. Row "7" gives a number padded
         * with spaces and a name, and any other id gives a null number.
         */
        @Override public Cursor query(Uri uri, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"data1", "display_name"});
            c.addRow(uri.getLastPathSegment().equals("7") ? new Object[] {" +1 555 123 0004 ", "Ada Lovelace"} : new Object[] {null, "Nobody"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Links a phone and waits until both conversations are listed; BEN's text is the later.
     */
    private static Phone twoTexts() throws Exception {
        Phone p = Phone.linked();
        Stubs.relay().text(ANN, "hello there");
        Stubs.relay().text(BEN, "good morning");
        p.until(() -> names(p).size() == 2);
        return p;
    }

    /**
     * Rows that are not Model.Conv, such as the Filtered header, are skipped.
     */
    private static List<String> names(Phone p) {
        List<String> out = new ArrayList<>();
        for (Object o : p.app.list.entriesForTests()) if (o instanceof Model.Conv) out.add(((Model.Conv) o).name);
        return out;
    }

    /**
     * The id comes from the relay's link for the number, the same id the app's list and the server
     * use.
     */
    private static String conv(String number) { return Stubs.relay().link.convIdForTests(number); }

    private static TextView search(Phone p) {
        // The first EditText under the list's root is the search field; get() fails the test when
        // search is closed and the field is absent.
        return (TextView) Phone.views(p.app.list.root).stream().filter(v -> v instanceof android.widget.EditText).findFirst().get();
    }

    /** Long-presses the row named so and taps the menu item. */
    private static void menu(Phone p, String name, String item) {
        longPress(p, name);
        popupTap(item);
    }

    private static void tapRow(Phone p, View row) {
        // A click is routed through the ListView with the row's adapter position, as a real tap on
        // the row would be.
        p.app.list.list.performItemClick(row, p.app.list.list.getPositionForView(row), 0);
        Phone.idle();
    }

    private static void longPress(Phone p, String name) {
        ListView list = p.app.list.list;
        View row = row(p, name);
        int pos = list.getPositionForView(row);
        // The listener must return true, that is, consume the long-press, or the test fails.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos)));
    }

    /**
     * The menu is the Application shadow's most recently shown PopupWindow, so it must be read
     * before another popup opens.
     */
    private static PopupWindow popup() { return shadowOf((Application) Phone.context()).getLatestPopupWindow(); }

    private static String shown(PopupWindow menu) {
        StringBuilder out = new StringBuilder();
        for (View v : Phone.views(menu.getContentView())) if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        return out.toString();
    }

    /** The shown row of the conversation named so. */
    private static View row(Phone p, String name) {
        // Only laid-out children are searched, each offset by the first visible position, so a row
        // scrolled out of view raises an AssertionError.
        ListView list = p.app.list.list;
        for (int i = 0; i < list.getChildCount(); i++) {
            Object o = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (o instanceof Model.Conv && name.equals(((Model.Conv) o).name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private static void popupTap(String item) {
        // contentEquals compares the label with the TextView's CharSequence, styled or not. The
        // first match is clicked and the main looper idled.
        for (View v : Phone.views(popup().getContentView())) if (v instanceof TextView && item.contentEquals(((TextView) v).getText())) { v.performClick(); Phone.idle(); return; }
        fail("no menu item " + item);
    }

    /** The app goes, as the process ends. */
    private static void quit(Phone p) throws Exception {
        // The activity is taken down fully, and Inbox's static state is reset, so the next
        // Phone.launch starts like a new process.
        p.controller.pause().stop().destroy();
        Inbox.resetForTests();
    }

    /** Drags the list down past the threshold and lets go. */
    private static void pull(Phone p) {
        // The list's parent is the pull container. Touch goes down at y 50, moves to 90 and then
        // to 550, and lifts at 550, a 500-pixel drag, with event times one millisecond apart.
        View pull = (View) p.app.list.list.getParent();
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {50, 90, 550, 550};
        for (int i = 0; i < 4; i++) pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], 100, ys[i], 0));
        Phone.idle();
    }

    private static void send(Phone p, String text) throws Exception {
        p.app.thread.input.setText(text);
        p.tap("Send");
    }

    private static boolean sent(Phone p, String conv) {
        // True once any outgoing message in the conversation reaches status "sent"; false for an
        // empty thread.
        for (Model.Msg m : p.app.inbox.thread(conv)) if (m.out() && "sent".equals(m.status)) return true;
        return false;
    }

    private static JSONObject serverInbox(Phone p) {
        try {
            // The server is asked directly, with the app's own link. Any failure becomes an
            // AssertionError, so until lambdas can call this without checked exceptions.
            return new Hedy(p.app.inbox.link).get("/v2/inbox");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONArray serverItems(Phone p) { return serverInbox(p).optJSONArray("items"); }

    /**
     * Sums the unread counts of every summary item on the server; an item without unread adds 0.
     */
    private static int serverUnread(Phone p) {
        int n = 0;
        JSONArray a = serverItems(p);
        for (int i = 0; i < a.length(); i++) n += a.optJSONObject(i).optInt("unread");
        return n;
    }

    private static JSONObject serverConv(Phone p, String conv) {
        JSONArray a = serverItems(p);
        // Returns the first server item whose conv matches, or fails the test when none does.
        for (int i = 0; i < a.length(); i++) if (conv.equals(a.optJSONObject(i).optString("conv"))) return a.optJSONObject(i);
        throw new AssertionError("no " + conv);
    }
}
