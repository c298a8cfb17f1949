/*
 * Drives MainActivity under Robolectric the way a person would. launch and linked build the
 * activity through its controller, and serverUp writes the Stubs server URL into the "server"
 * preference first. until and wait run the main looper in 20 ms steps until a condition holds or
 * 15 seconds pass. The screen is read by walking the views under the window's decor view, so
 * shown, find and tap see only visible views under visible parents. Inbox, Stubs and MainActivity
 * hold static state that outlives a test, so every test has to end with down.
 */
package com.dorrino.texts;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The app on a phone under Robolectric, pointed at the stand-ins on loopback, as a person uses it. */
final class Phone {
    /**
     * Set by launch; away and back drive the activity's lifecycle through it.
     */
    ActivityController<MainActivity> controller;
    MainActivity app;

    private Phone() {}

    /** Starts the stand-ins and points this phone's inbox server setting at them. */
    static void serverUp() throws Exception {
        Stubs.start(0, 0);
        // The URL is read from Stubs.server only after start, so the write comes second; commit,
        // not apply, finishes the write before returning, so a launch right after sees it.
        prefs().edit().putString("server", Stubs.server.url()).commit();
    }

    static android.content.SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; serverUp writes into this same file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("texts", 0);
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    /** Everything one test left behind in the process goes, as a new process would start. */
    static void down() throws Exception {
        // Runs from each test class's @After, so it also runs when a test fails, and the next test
        // starts from these values.
        Inbox.resetForTests();
        Stubs.stop();
        MainActivity.androidIdForTests = null;
        MainActivity.recovery = "done";
    }

    /** The app as the launcher starts it. */
    static Phone launch() {
        Phone p = new Phone();
        // setup() runs create, start, resume and visible, so the activity is on screen when this
        // returns.
        p.controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        p.app = p.controller.get();
        // Runs the work the activity posted during setup, so the first screen is settled.
        idle();
        return p;
    }

    /** A phone linked by typing the relay stand-in's code, showing its inbox list. */
    static Phone linked() throws Exception {
        serverUp();
        Phone p = launch();
        // Links by typing the relay's code in its pretty form, then waits for both sides: the list
        // on top here and a link stored on the relay.
        p.app.link(Linker.pretty(Stubs.relay().code), null);
        p.until(() -> p.app.top() == p.app.list && Stubs.relay().link != null);
        return p;
    }

    /** The app leaves the screen and comes back, as after switching apps. */
    void away() { controller.pause(); controller.stop(); idle(); }

    /**
     * Expects away to have run first, since restart only follows a stop.
     */
    void back() { controller.restart(); controller.resume(); idle(); }

    static void idle() { ShadowLooper.idleMainLooper(); }

    /** Runs the main thread's work, and waits for the network, until the condition holds. */
    void until(BooleanSupplier done) throws InterruptedException { wait(done, 15000); }

    /**
     * Each pass runs queued main-thread work, checks, and then sleeps 20 ms so network threads can
     * answer; a condition that holds on the first check past the deadline still passes, and fail
     * ends the loop by throwing.
     */
    static void wait(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Waits until the words show anywhere on the screen or its snackbar. */
    void sees(String words) throws InterruptedException { until(() -> shows(words)); }

    boolean shows(String words) { return shown().contains(words); }

    /** Every text and description the window shows now, one per line. */
    String shown() {
        StringBuilder out = new StringBuilder();
        for (View v : views(app.getWindow().getDecorView())) {
            // Empty texts are skipped, so blank views add no lines; a view with both text and a
            // description adds two lines.
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
            if (v.getContentDescription() != null) out.append(v.getContentDescription()).append('\n');
        }
        return out.toString();
    }

    /** Taps the shown view whose text or description is exactly these words. */
    void tap(String words) throws InterruptedException {
        until(() -> find(words) != null);
        // When several views match, the first one in depth-first order is clicked.
        find(words).performClick();
        idle();
    }

    View find(String words) {
        for (View v : views(app.getWindow().getDecorView())) {
            CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null;
            // Needs an exact match on text or description, unlike shows, which matches any
            // substring of the whole screen.
            if ((t != null && words.contentEquals(t)) || words.equals(String.valueOf(v.getContentDescription())))
                return v;
        }
        return null;
    }

    /** The views shown now: visible, under visible parents. */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        // A view that is invisible or gone drops its whole subtree; the order is depth-first, with
        // each parent before its children.
        if (root.getVisibility() != View.VISIBLE) return out;
        out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i)));
        }
        return out;
    }
}
