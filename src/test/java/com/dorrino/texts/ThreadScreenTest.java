/*
 * Drives the conversation screen with Robolectric the way a person would. Messages arrive through
 * `Stubs.relay()`, the inbox row is tapped, and rows, long-press menus, chips and the emoji grid
 * are found in the live view tree and clicked. Each test builds its own `Phone` in p, and tee
 * keeps everything printed, so the SMS and MMS lines can be matched as text. Loading, sending and
 * decoding finish on later looper turns, which is why the helpers poll through p.until. restart
 * tears the activity down, flushes and resets `Inbox` and launches again, so whatever must survive
 * is checked after it.
 */
package com.dorrino.texts;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

/** A conversation and its details, opened from the inbox list as a person does, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ThreadScreenTest {
    /**
     * WAITING is the exact status line a message row shows while its send waits for the server,
     * and status() matches it with contentEquals.
     */
    private static final String ANN = "+15551230001", BOB = "+15551230002", LINK = "see https://example.org/a",
            WAITING = "Waiting for a connection. Tap to send now.";
    /**
     * The real stdout, kept so down() can put it back and so every byte still reaches the console
     * while it is also captured.
     */
    private final PrintStream console = System.out;
    /**
     * Grows for the whole test and is never cleared, so printed() finds a line no matter when it
     * was written.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Phone p;

    /** What the stand-ins print is kept, as the relay phone's SMS and MMS are printed, never sent. */
    @Before public void tee() {
        // Autoflush is on, so each println reaches the buffer at once. A check in p.until that
        // runs right after a send can see it without waiting for a flush.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { console.write(b); printed.write(b); }
        }, true));
    }

    /**
     * System.out is restored before `Phone.down()`. Otherwise the next test class would keep
     * writing into this test's buffer and console copy.
     */
    @After public void down() throws Exception { System.setOut(console); Phone.down(); }

    /**
     * The unread count is a worked total. "early bird" and n1 to n3 are marked read, then n4 to
     * n50 (47 texts), one picture and two texts arrive, so 47 + 1 + 2 = 50. Opening the thread
     * must bring it to 0.
     */
    @Test public void readAThreadWithItsEarlierPagesTimesQuotesAndLinks() throws Exception {
        p = Phone.linked();
        text(ANN, "early bird", "n1", "n2", "n3");
        menu(ANN, "Mark as read");                   // read before the rest came: not sent again by the feed
        p.until(() -> unreadAtTheInbox() == 0);
        for (int i = 4; i <= 50; i++) text(ANN, "n" + i);
        Stubs.relay().picture(ANN, picture("view.png", 8, 4), "the view");
        text(ANN, LINK, "> " + LINK + "\nthat one");
        p.sees("that one");
        assertEquals(50, unreadAtTheInbox());
        open(ANN);
        p.until(() -> unreadAtTheInbox() == 0);
        // The first list item's day label starts with "Today, " because every message here arrives
        // during the test.
        assertTrue(p.app.thread.itemsForTests().get(0).day.startsWith("Today, "));
        ThreadScreen.MsgRow view = row("the view");
        // The picture decodes off the main thread, so the row exists before its bitmap does.
        p.until(() -> view.picture.getBitmap() != null);

        // Tapping a message shows its time stamp, while other rows keep theirs hidden. The quote
        // line "> LINK" lets the reply's quote strip jump to the quoted message, whose stamp then
        // shows.
        tapItem("that one");
        assertEquals(View.VISIBLE, row("that one").stamp.getVisibility());
        assertEquals(View.GONE, row(LINK).stamp.getVisibility());
        row("that one").quoteBox.performClick();
        p.until(() -> rowNow(LINK) != null && rowNow(LINK).stamp.getVisibility() == View.VISIBLE);

        TextView link = row(LINK).text;
        Layout l = link.getLayout();
        // LINK starts with "see ", so "http" sits at offset 4 and at = 7, inside "https". The
        // touch x comes from that character's horizontal position plus padding, and y is the
        // middle of its line, so the press lands on the link span.
        int at = LINK.indexOf("http") + 3, line = l.getLineForOffset(at);
        float x = link.getTotalPaddingLeft() + l.getPrimaryHorizontal(at);
        float y = link.getTotalPaddingTop() + (l.getLineTop(line) + l.getLineBottom(line)) / 2f;
        // Earlier activity starts are cleared, so the next started activity read below can only be
        // the one the link tap fires.
        shadowOf(p.app).clearNextStartedActivities();
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Intent opened = shadowOf(p.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/a", opened.getDataString());

        // "early bird" lies on the page before the 50 shown messages, so it is not loaded until a
        // downward drag fetches that page. drag() returns true so the poll keeps dragging until it
        // appears.
        assertFalse(shown("early bird"));
        p.until(() -> drag() && shown("early bird"));
    }

    @Test public void sendATextBySendOrEnterButNotAnEmptyOne() throws Exception {
        p = Phone.linked();
        text(ANN, "first");
        open(ANN);
        // An empty composer must send nothing, so the item count stays at the 2 it had after
        // opening.
        p.tap("Send");
        assertEquals(2, p.app.thread.itemsForTests().size());
        type("hello there");
        p.find("Send").performClick();
        // The new row shows "Sending…" at once, before the relay prints anything. The row appears
        // first and the send completes later.
        assertEquals("Sending…", last().status);
        p.until(() -> printed("SMS to " + ANN + ": hello there"));
        status("hello there", "Sent as SMS");
        type("by enter");
        // The Enter key only sends when the composer has focus. After sending, the composer must
        // be cleared.
        p.app.thread.input.requestFocus();
        p.app.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0, 1, 0));
        p.until(() -> printed("SMS to " + ANN + ": by enter"));
        assertEquals("", p.app.thread.input.getText().toString());
    }

    @Test public void aFailedSendGoesOutByItselfByATapOrSendAgainAndAfterARestart() throws Exception {
        p = Phone.linked();
        text(ANN, "first");
        open(ANN);
        // With the server down, each send stays in the outbox with the WAITING status. The four
        // blocks then show four ways it goes out: tapping the row, "Send again", the periodic
        // sync, and a restart.
        Stubs.server.down(true);
        send("one");
        status("one", WAITING);
        Stubs.server.down(false);
        tapItem("one");
        status("one", "Sent as SMS");

        Stubs.server.down(true);
        send("two");
        status("two", WAITING);
        Stubs.server.down(false);
        menu("two", "Send again");
        status("two", "Sent as SMS");

        Stubs.server.down(true);
        send("three");
        status("three", WAITING);
        Stubs.server.down(false);
        // The main looper clock moves on by `Inbox.SYNC_MS`, so the sync timer fires and retries
        // the waiting message with no touch.
        ShadowLooper.idleMainLooper(Inbox.SYNC_MS, MILLISECONDS);
        status("three", "Sent as SMS");

        Stubs.server.down(true);
        send("four");
        status("four", WAITING);
        // One id in the outbox means "one" to "three" have left it and only "four" is waiting,
        // which is what the restart must carry over.
        assertEquals(1, p.app.inbox.outbox.idsForTests().size());
        Stubs.server.down(false);
        restart();
        open(ANN);
        status("four", "Sent as SMS");
        assertTrue(printed("SMS to " + ANN + ": four"));
    }

    @Test public void attachAPhotoAndSendItShrunkButRefuseAFileOverTheMmsLimit() throws Exception {
        // Registers `Picker` under its authority, so the attach flow's content URIs resolve to
        // files in the cache.
        Robolectric.setupContentProvider(Picker.class, Picker.AUTHORITY);
        p = Phone.linked();
        text(ANN, "first");
        open(ANN);
        File big = new File(Phone.context().getCacheDir(), "big.pdf");
        // 1536 × 1024 bytes is 1.5 MB, over the 1 MB MMS limit named in the message, so nothing
        // may be left pending.
        Files.write(big.toPath(), new byte[1536 * 1024]);
        pick(big);
        p.sees("Files go out as MMS from the relay phone, which takes up to 1 MB there. This one is 1.5 MB.");
        assertNull(p.app.thread.pendingForTests());

        // A noisy 2000 × 1200 JPEG is expected to go out scaled to width 1600 with a preview.
        // Because noise compresses poorly, the sent bytes come out smaller than the file.
        File photo = picture("photo.jpg", 2000, 1200);
        pick(photo);
        p.sees("photo.jpg");
        p.sees("Picture, " + Format.bytes(photo.length()));
        p.tap("Send");
        // The MMS line carries the file name and the MIME type that `Picker.getType` guesses from
        // ".jpg".
        p.until(() -> printed("MMS to " + ANN + ":  [photo.jpg, image/jpeg, "));
        p.until(() -> "Sent as MMS".equals(last().status));
        Model.Media sent = last().msg.media;
        assertEquals(1600, sent.w);
        assertNotNull(sent.preview);
        assertTrue(sent.bytes < photo.length());
    }

    @Test public void replyGoesOutAsAQuoteAndShowsItsStrip() throws Exception {
        p = Phone.linked();
        text(ANN, "first");
        open(ANN);
        menu("first", "Reply");
        p.sees("Replying to " + ANN);
        send("sure");
        // A reply is sent as a "> " quote line, a newline, then the text. The row of the reply
        // then shows the quote strip with the quoted words and the sender.
        p.until(() -> printed("SMS to " + ANN + ": > first\nsure"));
        ThreadScreen.MsgRow reply = row("sure");
        assertEquals(View.VISIBLE, reply.quoteBox.getVisibility());
        assertEquals("first", reply.quoteText.getText().toString());
        assertEquals(ANN, reply.quoteWho.getText().toString());
    }

    @Test public void reactQuicklyWithMoreEmojiOrByAChipAndTakeItBack() throws Exception {
        p = Phone.linked();
        // The second text from ANN arrives as a reaction to "first" and shows as a chip. Tapping
        // the chip adds one's own reaction, so it reads "… 2", and tapping that takes it back.
        text(ANN, "first", "Loved \u201cfirst\u201d");
        open(ANN);
        p.tap("\u2764\uFE0F");
        p.tap("\u2764\uFE0F 2");
        p.until(() -> p.find("\u2764\uFE0F") != null);
        menu("first", "React \uD83D\uDC4D");
        p.until(() -> p.find("\uD83D\uDC4D") != null);
        // "More emoji" opens the panel, and picking cell 0 reacts with that emoji and closes the
        // panel. Tapping the chip of one's own earlier menu reaction then removes only that chip.
        menu("first", "More emoji");
        assertTrue(p.app.thread.emojisOpenForTests());
        tapCell(0);
        p.until(() -> p.find("\uD83D\uDE00") != null);
        assertFalse(p.app.thread.emojisOpenForTests());
        p.tap("\uD83D\uDC4D");
        p.until(() -> p.find("\uD83D\uDC4D") == null);
        assertNotNull(p.find("\u2764\uFE0F"));
    }

    @Test public void anEmojiGoesIntoTheComposerAndRecentWhichOpensNextTime() throws Exception {
        p = Phone.linked();
        text(ANN, "first");
        open(ANN);
        p.tap("Emoji");
        // A cell tapped from the composer's emoji panel goes into the input text and into the
        // recent list.
        assertEquals("\uD83D\uDE00", tapCell(0));
        assertEquals("\uD83D\uDE00", p.app.thread.input.getText().toString());
        restart();
        open(ANN);
        p.tap("Emoji");
        // After a restart the panel opens on the recent list, which holds just the one emoji used.
        p.until(() -> grid().getCount() == 1);
        assertEquals("\uD83D\uDE00", tapCell(0));
    }

    @Test public void findEveryMatchAcrossAllPages() throws Exception {
        p = Phone.linked();
        text(ANN, "apple one");
        menu(ANN, "Mark as read");
        for (int i = 1; i <= 50; i++) text(ANN, "n" + i);
        // Searching "Apple" is expected to ignore case and count every occurrence across pages: 1
        // in "apple one" on the earlier page, 1 in "green apple" and 2 in "apple pie and apple
        // juice", so 4 in all.
        text(ANN, "green apple", "apple pie and apple juice");
        p.sees("apple pie and apple juice");
        open(ANN);
        p.tap("Search in this conversation");
        EditText find = (EditText) Phone.views(p.app.thread.root).stream()
                .filter(v -> v instanceof EditText && v.hasFocus()).findFirst().get();
        find.setText("Apple");
        // The search starts at the newest match, 4 of 4. "Earlier match" and the keyboard search
        // action each step back one, and "Later match" steps forward.
        p.sees("4 of 4");
        p.tap("Earlier match");
        p.sees("3 of 4");
        find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        p.sees("2 of 4");
        p.tap("Later match");
        p.sees("3 of 4");
        find.setText("pear");
        p.sees("None");
        // Back closes the search bar first and leaves the thread open, so its search button shows
        // again.
        p.app.onBackPressed();
        assertNotNull(p.find("Search in this conversation"));
    }

    @Test public void copyTextPutsTheShownWordsOnTheClipboard() throws Exception {
        p = Phone.linked();
        // The first line is a quote, so only "meet at noon" shows in the row. Copy must put only
        // those words on the clipboard.
        text(ANN, "> my plan\nmeet at noon");
        open(ANN);
        menu("meet at noon", "Copy text");
        p.sees("Copied.");
        ClipboardManager clip = Phone.context().getSystemService(ClipboardManager.class);
        assertEquals("meet at noon", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void viewAPicturePlayAVideoAndSaveToDownloads() throws Exception {
        p = Phone.linked();
        File png = picture("view.png", 8, 4);
        Stubs.relay().picture(ANN, png, "the view");
        File clip = new File(Phone.context().getCacheDir(), "clip.mp4");
        // A 1500-byte file named .mp4 is enough for the row to treat it as a video tile. Its
        // content is never decoded.
        Files.write(clip.toPath(), new byte[1500]);
        Stubs.relay().picture(ANN, clip, "the clip");
        open(ANN);
        row("the view").pictureBox.performClick();
        Viewer viewer = p.app.viewer;
        assertTrue(viewer.isOpen());
        p.until(() -> Phone.views(viewer.root).stream().anyMatch(v -> v instanceof Ui.Picture
                && ((Ui.Picture) v).getBitmap() != null && ((Ui.Picture) v).getBitmap().getWidth() == 8));
        p.app.onBackPressed();
        assertFalse(viewer.isOpen());

        row("the clip").tile.performClick();
        p.until(() -> Phone.views(viewer.root).stream().anyMatch(v -> v instanceof VideoView));
        VideoView video = (VideoView) Phone.views(viewer.root).stream().filter(v -> v instanceof VideoView).findFirst().get();
        // The player is given a file: URI, so the viewer plays from a local copy and is asked to
        // start.
        assertTrue(shadowOf(video).getVideoURIString().startsWith("file:"));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        p.app.onBackPressed();
        assertFalse(viewer.isOpen());

        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver hands the save this stream for the Downloads row, so the saved bytes
        // can be compared with the original PNG byte for byte.
        shadowOf(p.app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), written);
        menu("the view", "Save to Downloads");
        p.sees("Saved to Downloads as ");
        assertArrayEquals(Files.readAllBytes(png.toPath()), written.toByteArray());
    }

    @Test public void aPictureAskedForAgainAfterTheMediaIsForgottenStillArrives() throws Exception {
        p = Phone.linked();
        Stubs.relay().picture(ANN, picture("view.png", 8, 4), "the view");
        open(ANN);
        String name = p.app.inbox.thread(p.app.thread.conv).stream().filter(m -> m.media != null).findFirst().get().media.path;
        Media media = p.app.inbox.media;
        media.picture(name, 99, b -> {});
        // Its answer is posted; the main thread has not taken it yet.
        for (long end = System.currentTimeMillis() + 15000; ShadowLooper.shadowMainLooper().isIdle(); Thread.sleep(10))
            assertTrue(System.currentTimeMillis() < end);
        // The media cache is forgotten while the first answer is still queued. The second request
        // for the same name must still deliver a bitmap 8 wide.
        media.forget();
        List<Bitmap> got = new ArrayList<>();
        media.picture(name, 99, got::add);
        p.until(() -> !got.isEmpty());
        assertEquals(8, got.get(0).getWidth());
    }

    @Test public void detailsListPhotosFilesAndLinksOfTheWholeConversation() throws Exception {
        p = Phone.linked();
        text(ANN, "early https://example.org/a");
        menu(ANN, "Mark as read");
        for (int i = 1; i <= 50; i++) text(ANN, "n" + i);
        Stubs.relay().picture(ANN, picture("view.png", 8, 4), "the view");
        File pdf = new File(Phone.context().getCacheDir(), "notes.pdf");
        Files.write(pdf.toPath(), new byte[2000]);
        Stubs.relay().picture(ANN, pdf, "the notes");
        text(BOB, "hi");
        p.sees("the notes");
        open(ANN);
        // Waits for the thread to show "the notes" before opening details, so the details open
        // from a loaded thread.
        row("the notes");
        p.tap("Photos, files and links");
        // The one link is on the earlier page, behind the 50 n texts, so these counts cover the
        // whole conversation and not just the loaded rows.
        p.sees("Links 1");
        assertTrue(p.shows("Photos 1") && p.shows("Files 1"));
        p.tap("Files 1");
        p.sees("Attachment, " + Format.bytes(2000));
        p.tap("Links 1");
        p.sees("https://example.org/a");

        // Two backs leave the details and then the thread. BOB's conversation has no media or
        // links, so each tab shows its empty text.
        p.app.onBackPressed();
        p.app.onBackPressed();
        open(BOB);
        p.tap("Photos, files and links");
        p.sees("No links yet.");
        p.tap("Files");
        p.sees("No files yet.");
        p.tap("Photos");
        p.sees("No photos or videos yet.");
    }

    @Test public void aDraftIsBackWhenTheConversationOpensAgainAndAfterARestart() throws Exception {
        p = Phone.linked();
        text(ANN, "first");
        open(ANN);
        type("half a thought");
        // Leaving the thread keeps the typed text as a draft. The restart then shows the draft
        // survives the flush to disk and a new launch.
        p.app.onBackPressed();
        open(ANN);
        assertEquals("half a thought", p.app.thread.input.getText().toString());
        type("kept overnight");
        restart();
        open(ANN);
        assertEquals("kept overnight", p.app.thread.input.getText().toString());
    }

    @Test public void offlineAThreadAndItsEarlierPageSaySoAndComeWhenTheInboxAnswers() throws Exception {
        p = Phone.linked();
        text(ANN, "early bird");
        menu(ANN, "Mark as read");
        for (int i = 1; i <= 50; i++) text(ANN, "n" + i);
        p.sees("n50");
        Stubs.server.down(true);
        tapItem(ANN);
        // With the server down, opening the thread shows a load failure. Once the sync timer runs
        // with the server up, the thread fills in on its own.
        p.sees("Couldn't load this conversation. It comes when the inbox answers again.");
        Stubs.server.down(false);
        ShadowLooper.idleMainLooper(Inbox.SYNC_MS, MILLISECONDS);
        row("n50");
        Stubs.server.down(true);
        // The earlier page fails while the server is down, so dragging ends on a retry row.
        // Tapping it once the server is back loads "early bird".
        p.until(() -> drag() && p.find("Couldn't load. Tap to try again") != null);
        Stubs.server.down(false);
        p.tap("Couldn't load. Tap to try again");
        p.until(() -> shown("early bird"));
    }

    // ---- a person's hands ----

    private static void text(String from, String... texts) throws Exception {
        // Each text is delivered separately and in order, so a call with several texts gives that
        // many messages.
        for (String t : texts) Stubs.relay().text(from, t);
    }

    /** Taps the conversation in the inbox list and waits for its messages. */
    private void open(String name) throws InterruptedException {
        tapItem(name);
        // Waits until the thread screen is on top and the inbox holds messages for the
        // conversation it opened.
        p.until(() -> p.app.top() == p.app.thread && !p.app.inbox.thread(p.app.thread.conv).isEmpty());
    }

    /**
     * Sets the composer text directly. No key events are sent, so only the Enter test exercises
     * the keyboard path.
     */
    private void type(String words) { p.app.thread.input.setText(words); }

    private void send(String words) throws InterruptedException {
        type(words);
        p.tap("Send");
    }

    /** The row or cell of a list that shows these words. */
    private View item(String words) throws InterruptedException {
        // The words must show somewhere in the view tree before the walk up starts.
        p.until(() -> p.find(words) != null);
        View v = p.find(words);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        return v;
    }

    /** Taps the row or cell of a list that shows these words, as a finger does. */
    private void tapItem(String words) throws InterruptedException {
        View v = item(words);
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int at = list.getPositionForView(v);
        // Clicks through the list with the child's position and id, as a finger tap does, and then
        // runs the posted work.
        list.performItemClick(v, at, list.getItemIdAtPosition(at));
        Phone.idle();
    }

    /** Long-presses the row that shows these words and taps this line of the menu that opens. */
    private void menu(String words, String line) throws InterruptedException {
        item(words).performLongClick();
        // The long-press menu is the newest popup window the application has shown, and its lines
        // are matched by content description, not by visible text.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Phone.views(menu).stream().filter(v -> line.equals(String.valueOf(v.getContentDescription())))
                .findFirst().get().performClick();
        Phone.idle();
    }

    /** A finger drags the thread down by half its height, to see what came before; true. */
    private boolean drag() {
        ListView list = p.app.thread.list;
        // Starts a quarter of the way down and moves 10 steps of a twentieth of the height each,
        // so the finger travels half the height in all. The events are 100 ms apart, with the lift
        // at 1100 ms.
        float x = list.getWidth() / 2f, y = list.getHeight() / 4f, step = list.getHeight() / 20f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) list.dispatchTouchEvent(MotionEvent.obtain(0, i * 100, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, x, y + 10 * step, 0));
        return true;
    }

    private GridView grid() {
        return (GridView) Phone.views(p.app.thread.root).stream().filter(v -> v instanceof GridView).findFirst().get();
    }

    /** Taps a cell of the emoji panel; what it shows. */
    private String tapCell(int at) throws InterruptedException {
        // The grid fills its cells on a later layout, so it waits until cell at exists before
        // tapping it.
        p.until(() -> grid().getChildCount() > at);
        TextView cell = (TextView) grid().getChildAt(at);
        grid().performItemClick(cell, at, at);
        Phone.idle();
        return cell.getText().toString();
    }

    /** The picker answers with a file, as the system's does through the result. */
    private void pick(File file) throws InterruptedException {
        p.tap("Attach a picture or file");
        // The attach button must have asked for a result with `REQ_ATTACH`, and that request is
        // answered below.
        ShadowActivity.IntentForResult asked = shadowOf(p.app).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQ_ATTACH, asked.requestCode);
        Uri picked = Uri.parse("content://" + Picker.AUTHORITY + "/" + file.getName());
        // The content URI is served from the cache file with that name. A missing file fails the
        // test instead of returning an empty stream.
        shadowOf(p.app.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try { return new FileInputStream(file); } catch (FileNotFoundException e) { throw new AssertionError(e); }
        });
        // The picked URI is delivered as an OK result to the same request, as the system picker
        // would deliver it.
        shadowOf(p.app).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Phone.idle();
    }

    private void restart() throws Exception {
        // The activity is run down through pause, stop and destroy. The inbox is flushed to disk
        // before `Inbox` is reset, so drafts, recents and the outbox are on disk for the new
        // launch to read.
        p.controller.pause().stop().destroy();
        p.app.inbox.flushDiskForTests();
        Inbox.resetForTests();
        p = Phone.launch();
    }

    // ---- what the eyes see ----

    /** The message row showing these words, once it shows. */
    private ThreadScreen.MsgRow row(String words) throws InterruptedException {
        ThreadScreen.MsgRow[] found = {null};
        // A one-slot array keeps the row found inside the lambda, which can only capture
        // effectively final locals.
        p.until(() -> (found[0] = rowNow(words)) != null);
        return found[0];
    }

    private ThreadScreen.MsgRow rowNow(String words) {
        for (View v : Phone.views(p.app.getWindow().getDecorView())) {
            // Only rows with a visible bubble whose text equals the words exactly are counted. The
            // search covers the whole window, so it finds rows inside the thread list.
            if (v instanceof ThreadScreen.MsgRow && ((ThreadScreen.MsgRow) v).bubble.getVisibility() == View.VISIBLE
                    && words.contentEquals(((ThreadScreen.MsgRow) v).text.getText())) return (ThreadScreen.MsgRow) v;
        }
        return null;
    }

    private void status(String words, String status) throws InterruptedException {
        // Polls until the row exists and its status line reads exactly the expected text.
        p.until(() -> rowNow(words) != null && status.contentEquals(rowNow(words).status.getText()));
    }

    /** Whether the list holds a message with these words, shown or scrolled away. */
    private boolean shown(String words) {
        // Looks at the thread's item model, not at views, so a message scrolled off screen still
        // counts. Items with no msg are skipped.
        return p.app.thread.itemsForTests().stream().anyMatch(it -> it.msg != null && it.msg.text.equals(words));
    }

    private ThreadScreen.Item last() {
        List<ThreadScreen.Item> items = p.app.thread.itemsForTests();
        // The newest item is at the end of the list. This fails if the list is empty.
        return items.get(items.size() - 1);
    }

    private boolean printed(String words) { return printed.toString().contains(words); }

    private int unreadAtTheInbox() {
        try {
            // Asks the inbox server over the app's link and reads unread from the first
            // conversation, which is ANN's in the tests that call this. Any failure becomes an
            // AssertionError, so the check can sit in a lambda.
            return new Hedy(p.app.inbox.link).get("/v2/inbox").getJSONArray("items").getJSONObject(0).getInt("unread");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A noisy picture file, so it doesn't squeeze small: PNG or JPEG by its name. */
    private static File picture(String name, int w, int h) throws IOException {
        int[] px = new int[w * h];
        // A fixed seed gives the same noise every run. The OR sets the alpha byte, so every pixel
        // is opaque.
        Random r = new Random(7);
        for (int i = 0; i < px.length; i++) px[i] = r.nextInt() | 0xFF000000;
        File file = new File(Phone.context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Saved as PNG when the name ends in ".png" and as JPEG at quality 95 otherwise.
            Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(name.endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** The system picker's side: the files of the app's cache, by name, with their type and size; the
     *  bytes come through the stream {@link #pick} registers, as Robolectric hands them over. */
    public static final class Picker extends ContentProvider {
        /**
         * Must match the authority used in the URIs that pick builds and the one passed to
         * setupContentProvider.
         */
        static final String AUTHORITY = "com.dorrino.texts.test.picker";

        private static File file(Uri uri) { return new File(Phone.context().getCacheDir(), uri.getLastPathSegment()); }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(uri.getLastPathSegment()); }
        /**
         * Answers with one row of name and size in that order, so the caller must ask for exactly
         * two columns in that order. `MatrixCursor` rejects a row whose length differs from the
         * columns.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[] { uri.getLastPathSegment(), file(uri).length() });
            return c;
        }
        /**
         * The picker is only read. Insert, delete and update change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
