/*
 * Checks Prefs against the app's real shared preferences, changing MainActivity.androidIdForTests
 * to act as one phone or another. One test shows that a link set through one Prefs instance is
 * read by another, and that setting an equal link keeps the wrap tag while a different link clears
 * it. The other shows that a link stored under one id is gone under another id, is reported once
 * by takeLinkCopied, and is not restored when the first id comes back.
 */
package com.dorrino.texts;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored link: shared by every instance, and dropped when it was stored on another phone. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static Link link() {
        // Each call draws a new token and a new random value, so two calls give distinct links,
        // which the second setLink needs in order to clear the tag.
        return new Link("http://127.0.0.1:8790", "0123456789abcdef0123456789abcdef", Crypto.newToken(), Crypto.random(32));
    }

    @After public void phone() { MainActivity.androidIdForTests = null; }

    @Test public void linkIsSharedAcrossInstances() {
        MainActivity.androidIdForTests = "1111aaaa2222bbbb";
        Prefs a = new Prefs(app), b = new Prefs(app);
        assertNull(b.link());
        Link l = link();
        a.setLink(l);
        a.setWrapTag("tag");
        assertTrue(l.sameAs(b.link()));
        assertEquals(l.server, b.link().server);
        assertTrue(b.paired());
        assertFalse(b.takeLinkCopied());
        b.setLink(l);                              // the same link keeps its filed wrap
        assertEquals("tag", a.wrapTag());
        b.setLink(link());                         // another one is filed again
        assertEquals("", a.wrapTag());
        b.setLink(null);
        assertNull(a.link());
        assertFalse(a.paired());
        assertTrue(a.everLinked());
    }

    @Test public void linkFromAnotherPhoneIsDroppedAndSaidOnce() {
        MainActivity.androidIdForTests = "1111aaaa2222bbbb";
        new Prefs(app).setLink(link());
        MainActivity.androidIdForTests = "3333cccc4444dddd";
        Prefs here = new Prefs(app);
        assertNull(here.link());
        assertFalse(here.paired());
        assertTrue(here.takeLinkCopied());
        assertFalse(here.takeLinkCopied());
        MainActivity.androidIdForTests = "1111aaaa2222bbbb";
        assertNull(here.link());                   // dropped for good
        assertFalse(here.takeLinkCopied());
    }
}
