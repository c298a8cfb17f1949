/*
 * Robolectric tests for three paths through the app: MainActivity handing a stored web key over to
 * WebActivity, the Viewer opening a held picture and closing on back, and Viewer.save writing a
 * file to Downloads. Each test first stores a Link in Prefs, then builds MainActivity. The picture
 * tests use held(), which seals an 8×4 PNG into the Inbox's media store so the viewer reads it
 * locally. Because the results arrive later, the tests poll with settle() until work posted to the
 * main looper has run. reset() clears the Inbox state after each test.
 */
package com.dorrino.texts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** The hand-off to the web page, the viewer's open and close, and saving to Downloads. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private static final String TID = "0123456789abcdef0123456789abcdef";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each test instance gets its own fresh token and 32 random bytes, so no two tests share a
     * link.
     */
    private final Link link = new Link("http://127.0.0.1:9/", TID, Crypto.newToken(), Crypto.random(32));
    /**
     * Set by held() and kept so the save test can compare the bytes that reach Downloads with the
     * plain PNG.
     */
    private byte[] png;

    @After public void reset() { Inbox.resetForTests(); }

    @Test public void aWebKeyHandsOffToThePageWithTheConversation() {
        Prefs prefs = new Prefs(app);
        prefs.setLink(link);
        prefs.setKey("web-key");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.EXTRA_CONV, "c 1")).setup().get();
        // With a web key stored, MainActivity finishes straight away, and the next started
        // activity is the web page.
        assertTrue(main.isFinishing());
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The extra "c 1" arrives in the URL fragment as conv=c%201, after the link's page form,
        // which is also passed through Uri.encode.
        assertEquals("http://127.0.0.1:9/#page=" + Uri.encode(link.forPage()) + "&conv=c%201",
                shadowOf(view).getLastLoadedUrl());
    }

    @Test public void aPictureOpensWholeAndBackClosesIt() throws Exception {
        MainActivity main = linked();
        Model.Msg msg = held("image/png");
        // This playable copy exists before the viewer opens, and the last assertion checks that
        // closing the viewer deletes it.
        File played = main.inbox.media.playable(new byte[] {1}, "video/mp4");
        main.openViewer(msg);
        Viewer viewer = main.viewer;
        assertTrue(viewer.isOpen());
        assertEquals(View.VISIBLE, viewer.root.getVisibility());
        Ui.Picture picture = find(viewer.root, Ui.Picture.class);
        // The bitmap is set later, so the test polls for it: at most 200 rounds of a 10 ms sleep
        // plus a looper idle, about two seconds.
        for (int i = 0; i < 200 && picture.getBitmap() == null; i++) settle();
        // 8 is the width of the PNG that held() sealed.
        assertEquals(8, picture.getBitmap().getWidth());
        main.onBackPressed();
        assertFalse(viewer.isOpen());
        assertEquals(View.GONE, viewer.root.getVisibility());
        assertFalse(played.exists());
    }

    @Test public void saveWritesTheFileToDownloads() throws Exception {
        MainActivity main = linked();
        Model.Msg msg = held("image/png");
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // A Downloads insert that returns row 1 has its writes collected in written.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), written);
        Viewer.save(main, msg);
        for (int i = 0; i < 200 && written.size() == 0; i++) settle();
        assertArrayEquals(png, written.toByteArray());
        // The first insert carries the file's metadata, and its name must end in .png, which
        // matches the image/png type held() used.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsString(MediaStore.Downloads.DISPLAY_NAME).endsWith(".png"));
        assertTrue(main.snack.text().toString().startsWith("Saved to Downloads"));
    }

    private MainActivity linked() {
        new Prefs(app).setLink(link);
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    // A picture message whose file is already held, sealed, so nothing is downloaded.
    private Model.Msg held(String mime) {
        Model.Msg msg = new Model.Msg();
        // A fixed time, so Opener.mediaPath gives the same path every run.
        msg.ts = 1714550000000L;
        msg.media = new Model.Media();
        msg.media.mime = mime;
        msg.media.path = Opener.mediaPath(TID, "conv1", msg.ts, "abcdef12", "o");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        // The sealed bytes are stored under the message's path, keyed by element 2 of
        // Opener.fileOf(path), so opening the message needs no download.
        Inbox.get(app).media.keepSealed(link, msg.media.path,
                link.sealFile(png, Opener.fileOf(msg.media.path)[2]));
        return msg;
    }

    private static void settle() throws InterruptedException {
        Thread.sleep(10);
        // The sleep gives background threads time to post, and idle then runs whatever they queued
        // on Robolectric's paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first view of the type, or null if none is found.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
