/*
 * Walks a phone from the Connect screen to a linked inbox through MainActivity and ScanActivity.
 * CameraFrames stands in for the camera and shows chosen codes, while Stubs serves the inbox and
 * plays the relay phone. Codes arrive by scanning, typing or an invite. restart relaunches as a
 * new process to test relinking after lost data, data restored onto another device id, removal
 * from the inbox, and the Tor route to an onion server. The last tests hold ScanActivity to its
 * permission and camera lifecycle. Tor.socksPort is static, so down puts it back before
 * Phone.down.
 */
package com.dorrino.texts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** Linking this phone to an inbox, from the app's start, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFrames.class)
public class LinkingTest {
    /**
     * Two device ids: setting MainActivity.androidIdForTests to one, then the other, plays the
     * same phone or a different one.
     */
    private static final String PHONE = "a1b2c3d4e5f60718", OTHER = "99887766554433aa";

    /**
     * The camera shadow is plugged in before each test, so every scanner built here finds a
     * camera.
     */
    @Before public void camera() { CameraFrames.plugIn(Phone.context()); }

    @After public void down() throws Exception { Tor.socksPort = 9050; Phone.down(); }

    @Test public void scanningTheRelayCodeLinks() throws Exception {
        Phone.serverUp();
        Phone p = Phone.launch();
        ActivityController<ScanActivity> scan = scanner(p);
        CameraFrames.show("https://example.com/menu");
        // A code that is not from the relay is refused on the scanner itself, which stays open, so
        // the right code can be shown next without reopening it.
        Phone.wait(() -> words(scan.get().getWindow().getDecorView()).contains("That isn't a code from Paigr Relay. Scan the code it shows."), 15000);
        CameraFrames.show(Crypto.linkQr(Stubs.server.url(), Stubs.relay().code));
        answer(p, scan);
        p.sees("Linked. Your private inbox is ready.");
        assertSame(p.app.list, p.app.top());
        assertNotNull(Stubs.relay().link);
        assertEquals(PackageManager.PERMISSION_GRANTED, p.app.checkSelfPermission(Manifest.permission.CAMERA));
    }

    /**
     * Typed codes are refused in turn: too short, not a relay code, and the older prefixed form.
     * The pretty form of the real code links.
     */
    @Test public void typedCodeLinksAfterItsRefusals() throws Exception {
        Phone.serverUp();
        Phone p = Phone.launch();
        assertSame(p.app.connect, p.app.top());
        p.tap("Type the code instead");
        type(p, "3X8Y-GKT");
        p.sees("Enter the whole code Paigr Relay shows: 12 letters and numbers.");
        type(p, "UUUU-UUUU-UUUU");
        p.sees("That isn't a code from Paigr Relay. Enter the 12 letters and numbers it shows, or scan its code.");
        type(p, "DORRINO:" + Stubs.relay().code);
        p.sees("That code is from an older Paigr Relay. Update it on that phone, then scan the code it shows.");
        type(p, Linker.pretty(Stubs.relay().code));
        p.sees("Linked. Your private inbox is ready.");
        assertSame(p.app.list, p.app.top());
    }

    /**
     * The second phone starts with its data lost and joins by the invite code. It sees the first
     * phone's earlier text, so the invite gives it the same inbox.
     */
    @Test public void anInviteJoinsASecondPhoneToTheSameInbox() throws Exception {
        Phone first = linkByTyping();
        Stubs.relay().text("+15550123", "Supper at eight");
        String invite = Stubs.relay().invite();
        Phone second = restart(first, false);
        second.tap("Type the code instead");
        type(second, Linker.pretty(invite));
        second.sees("Linked. Your messages are loading.");
        second.sees("Supper at eight");
    }

    @Test public void aPhoneThatLostItsDataFindsItsLinkAgain() throws Exception {
        MainActivity.androidIdForTests = PHONE;
        Phone p = linkByTyping();
        Prefs prefs = new Prefs(Phone.context());
        String tid = prefs.link().tid;
        // The wait holds until a wrap tag is saved, because finding the link again after data loss
        // depends on it.
        p.until(() -> !prefs.wrapTag().isEmpty());
        Phone again;
        // Holding the server's monitor keeps its answer back, so the "Checking" note can be seen
        // before the reply.
        synchronized (Stubs.server) { // the server answers once this is let go
            again = restart(p, false);
            again.sees("Checking whether this phone was linked before…");
        }
        again.sees("Linked again. Your messages are loading.");
        assertSame(again.app.list, again.app.top());
        assertEquals(tid, prefs.link().tid);

        // Another phone, with nothing filed, stays on Connect as it was, the note gone and no error.
        MainActivity.androidIdForTests = OTHER;
        Phone other;
        String asking;
        synchronized (Stubs.server) {
            other = restart(again, false);
            // The screen is captured while the server is held, and once the note goes the screen
            // must equal that capture without the note's line, with no link saved.
            asking = other.shown();
        }
        other.until(() -> !other.shows("Checking whether"));
        assertEquals(asking.replace("Checking whether this phone was linked before…\n", ""), other.shown());
        assertNull(prefs.link());
    }

    @Test public void aLinkCopiedToAnotherPhoneIsDropped() throws Exception {
        MainActivity.androidIdForTests = PHONE;
        Phone p = linkByTyping();
        NotificationManager tray = Phone.context().getSystemService(NotificationManager.class);
        tray.notify(1, new Notification.Builder(Phone.context(), "x").setSmallIcon(R.drawable.ic_sms).build());
        // Drains the stopped-service records so far, so the next read sees only a stop caused by
        // the copied data.
        while (shadowOf(p.app.getApplication()).getNextStoppedService() != null) { } // stops so far, not counted
        MainActivity.androidIdForTests = OTHER; // the app's data restored onto another phone
        // backedUp keeps the preferences but wipes the no-backup files; with another device id,
        // the link is dropped, SyncService stopped and the notification tray emptied.
        Phone copy = restart(p, true);
        assertSame(copy.app.connect, copy.app.top());
        assertNull(new Prefs(Phone.context()).link());
        assertEquals(SyncService.class.getName(), shadowOf(p.app.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(tray).size());
    }

    @Test public void aPhoneRemovedFromItsInboxIsToldOnItsNextRequest() throws Exception {
        Phone p = linkByTyping();
        String me = Opener.deviceId(new Prefs(Phone.context()).link().token);
        // The relay's link removes this phone's device id at the server. The refresh that follows
        // makes the request that is refused.
        new Hedy(Stubs.relay().link).post("/v2/devices/remove", new JSONObject().put("id", me));
        p.app.list.refreshForTests();
        p.sees("This phone isn't linked to your inbox any more.");
        assertSame(p.app.connect, p.app.top());
        assertNull(new Prefs(Phone.context()).link());
    }

    @Test public void theInboxNamesThisPhoneByMakerAndModel() throws Exception {
        // The model already begins with the maker's name, so Settings must show "Acme Phone 2"
        // without repeating "Acme".
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Acme Phone 2");
        Phone p = linkByTyping();
        p.until(() -> !new Prefs(Phone.context()).named().isEmpty());
        p.tap("Settings");
        p.sees("THIS PHONE");
        p.sees("Acme Phone 2");
        assertFalse(p.shows("Acme Acme"));
    }

    @Test public void aScannedCodeNamingAnotherServerLinksOnlyOnceAgreed() throws Exception {
        Phone.serverUp();
        Phone p = Phone.launch();
        String elsewhere = Crypto.linkQr(Stubs.server.url().replace("127.0.0.1", "localhost"), Stubs.relay().code);
        ActivityController<ScanActivity> scan = scanner(p);
        CameraFrames.show(elsewhere);
        answer(p, scan);
        press("Cancel");
        assertSame(p.app.connect, p.app.top());
        assertNull(Stubs.relay().link);
        scan = scanner(p);
        CameraFrames.show(elsewhere);
        answer(p, scan);
        press("Use it");
        p.sees("Linked. Your private inbox is ready.");
        assertTrue(new Prefs(Phone.context()).link().server.startsWith("http://localhost:"));
    }

    @Test public void aCodeNamingAnOnionServerLinksThroughOrbotAndSaysWhenTorIsDown() throws Exception {
        Phone.serverUp();
        // The SOCKS port points at Stubs.orbot's listener, so requests to the onion host go
        // through it.
        Tor.socksPort = Stubs.orbot.port();
        Phone p = Phone.launch();
        ActivityController<ScanActivity> scan = scanner(p);
        CameraFrames.show(Crypto.linkQr(Stubs.server.url().replace("127.0.0.1", "inbox.onion"), Stubs.relay().code));
        answer(p, scan);
        press("Use it");
        p.sees("Linked. Your private inbox is ready.");
        assertTrue(Tor.wanted());
        assertTrue(new Prefs(Phone.context()).link().server.startsWith("http://inbox.onion:"));
        // Opening a server socket on port 0 and closing it yields a port nothing listens on, so
        // Tor checks against it fail.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) { Tor.socksPort = closed.getLocalPort(); }
        Thread.sleep(5100);  // Tor trusts a port that answered in the last five seconds
        p.away();
        p.back();
        p.sees("Tor isn't running");
        p.tap("Get Orbot");
        // "Get" opens the store page for the Tor.ORBOT package. Once that package is installed,
        // "Start" sends it a broadcast.
        assertEquals("market://details?id=" + Tor.ORBOT, shadowOf(p.app).getNextStartedActivity().getDataString());
        android.content.pm.PackageInfo orbot = new android.content.pm.PackageInfo();
        orbot.packageName = Tor.ORBOT;
        shadowOf(p.app.getPackageManager()).installPackage(orbot);
        p.away();
        p.back();
        p.tap("Start Orbot");
        assertEquals(Tor.ORBOT, shadowOf(p.app.getApplication()).getBroadcastIntents().get(0).getPackage());
    }

    /**
     * "Type the code instead" on the scanner returns to Connect with the field open. Back closes
     * only the field, and a typed K key opens it again holding "K".
     */
    @Test public void theCodeFieldOpensFromTheScannerOrATypedKeyAndBackClosesIt() throws Exception {
        Phone.serverUp();
        Phone p = Phone.launch();
        ActivityController<ScanActivity> scan = scanner(p);
        button(scan.get().getWindow().getDecorView(), "Type the code instead").performClick();
        answer(p, scan);
        assertNotNull(field(p));
        p.app.onBackPressed();
        assertNull(field(p));
        assertSame(p.app.connect, p.app.top());
        assertFalse(p.app.isFinishing());
        p.app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_K));
        assertEquals("K", field(p).getText().toString());
    }

    /**
     * Three scanners run in turn. A camera refusal answered during a pause is not asked again on
     * resume and shows the notice. A grant that arrives while the preview is up opens one reader,
     * which the resume does not replace. A camera still opening when the scanner pauses must be
     * closed without crashing the camera thread.
     */
    @Test public void theScannerAsksOnceOpensOneCameraAndLetsGoOfOneThatOpensAfterAPause() throws Exception {
        ActivityController<ScanActivity> refused = Robolectric.buildActivity(ScanActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(refused.get()).getLastRequestedPermission();
        refused.pause(); // the prompt covers the scanner, and is answered No
        refused.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        refused.resume();
        assertSame(asked, shadowOf(refused.get()).getLastRequestedPermission());
        assertTrue(words(refused.get().getWindow().getDecorView()).contains("Paigr needs the camera to scan the code."));

        // Allowed while the preview is up: the answer and the resume after it open one camera.
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
        preview(scan).setSurfaceTexture(new SurfaceTexture(0));
        scan.pause();
        shadowOf(scan.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scan.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        CameraFrames reader = CameraFrames.latest;
        scan.resume();
        assertSame(reader, CameraFrames.latest);
        scan.pause();

        // The scanner pauses while the camera is still opening; the device that opens after is closed.
        ActivityController<ScanActivity> paused = Robolectric.buildActivity(ScanActivity.class).setup();
        // The newest live "texts-scan" thread, the one with the highest id, belongs to the scanner
        // just built.
        HandlerThread camera = Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals("texts-scan"))
                .map(t -> (HandlerThread) t).max(Comparator.comparingLong(Thread::getId)).get();
        Throwable[] crashed = { null };
        camera.setUncaughtExceptionHandler((t, e) -> crashed[0] = e);
        CountDownLatch busy = new CountDownLatch(1);
        // The camera thread is parked on a latch, so the open queued by the surface callback runs
        // only after pause.
        new Handler(camera.getLooper()).post(() -> { try { busy.await(); } catch (InterruptedException e) { throw new AssertionError(e); } });
        SurfaceTexture surface = new SurfaceTexture(0);
        preview(paused).setSurfaceTexture(surface);
        preview(paused).getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 2340);
        paused.pause();
        busy.countDown();
        // Waits up to 15 s for the camera thread to end; any exception it threw was caught by the
        // handler and is checked next.
        camera.join(15000);
        assertNull(crashed[0]);
    }

    // ---- helpers --------------------------------------------------------------

    /** The stand-ins up, the app launched, the relay phone's code typed in, the inbox list showing. */
    private static Phone linkByTyping() throws Exception {
        Phone.serverUp();
        Phone p = Phone.launch();
        p.tap("Type the code instead");
        type(p, Linker.pretty(Stubs.relay().code));
        p.until(() -> p.app.top() == p.app.list && Stubs.relay().link != null);
        return p;
    }

    /** The app closes and starts again as a new process would: with its data lost, or only its backed-up part. */
    private static Phone restart(Phone was, boolean backedUp) throws Exception {
        was.controller.pause().stop().destroy();
        Inbox.resetForTests();
        // Without a backup, every preference goes except the server URL, which is put back so the
        // app still reaches Stubs.
        if (!backedUp) Phone.prefs().edit().clear().putString("server", Stubs.server.url()).commit();
        File kept = Phone.context().getNoBackupFilesDir();
        try (Stream<Path> all = Files.walk(kept.toPath())) {
            // Files are deleted deepest first, so folders are empty when their turn comes, and the
            // no-backup folder itself is kept.
            all.sorted(Comparator.reverseOrder()).map(Path::toFile).filter(f -> !f.equals(kept)).forEach(File::delete);
        }
        return Phone.launch();
    }

    /** Connect's code field when it shows, else null. */
    private static EditText field(Phone p) {
        // Returns null, not an error, when the field is closed, so tests can check both states.
        return (EditText) Phone.views(p.app.connect.root).stream().filter(v -> v instanceof EditText).findFirst().orElse(null);
    }

    /** Types into Connect's code field, then taps "Link". */
    private static void type(Phone p, String code) throws Exception {
        field(p).setText(code);
        p.tap("Link");
    }

    /** "Scan code" tapped: the scanner starts, asks for the camera unless it has it and is let have it, and its preview comes up. */
    private static ActivityController<ScanActivity> scanner(Phone p) throws Exception {
        p.tap("Scan code");
        // The app's request to scan is read back and the main activity paused before ScanActivity
        // is built from that intent.
        ShadowActivity.IntentForResult asked = shadowOf(p.app).getNextStartedActivityForResult();
        p.away();
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class, asked.intent).setup();
        ShadowActivity.PermissionsRequest camera = shadowOf(scan.get()).getLastRequestedPermission();
        // The permission is granted only when the scanner asked; once granted, later scanners do
        // not ask.
        if (camera != null) {
            assertEquals(Manifest.permission.CAMERA, camera.requestedPermissions[0]);
            shadowOf(scan.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
            scan.get().onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        }
        // Firing the surface callback starts the preview, and with it the camera reading frames.
        preview(scan).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 2340);
        return scan;
    }

    private static TextureView preview(ActivityController<ScanActivity> scan) {
        return (TextureView) Phone.views(scan.get().getWindow().getDecorView()).stream()
                .filter(v -> v instanceof TextureView).findFirst().get();
    }

    /** The scanner finishes, and the app hears its answer and comes back to the front. */
    private static void answer(Phone p, ActivityController<ScanActivity> scan) throws Exception {
        // The scan result is delivered back by hand. The scanner is torn down and the main
        // activity resumed, as after a real return.
        Phone.wait(() -> scan.get().isFinishing(), 15000);
        ShadowActivity done = shadowOf(scan.get());
        shadowOf(p.app).receiveResult(scan.get().getIntent(), done.getResultCode(), done.getResultIntent());
        scan.pause().stop().destroy();
        p.back();
    }

    private static String words(View root) {
        StringBuilder out = new StringBuilder();
        for (View v : Phone.views(root)) if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        return out.toString();
    }

    private static View button(View root, String words) {
        // Finds the first TextView whose text equals words; get() fails the test when none shows.
        return Phone.views(root).stream().filter(v -> v instanceof TextView && words.contentEquals(((TextView) v).getText())).findFirst().get();
    }

    /** The question "Use this inbox server?" shows; this button of it is pressed. */
    private static void press(String words) {
        // The latest dialog must be showing and be the server question before the named button is
        // pressed.
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing() && words(asked.getWindow().getDecorView()).contains("Use this inbox server?"));
        button(asked.getWindow().getDecorView(), words).performClick();
        Phone.idle();
    }
}
