/*
 * Checks what a launcher start shows. Without a stored link, MainActivity opens on connect with
 * Tor off; with a link stored by an earlier run, it opens on the list.
 */
package com.dorrino.texts;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app as the launcher starts it: App first, then MainActivity from the MAIN intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After public void down() throws Exception { Phone.down(); }

    @Test public void firstStartShowsConnectAndGoesStraightToTheServer() throws Exception {
        Phone p = Phone.launch();
        assertSame(p.app.connect, p.app.top());
        assertTrue(p.shows("Link this phone"));
        // App ran Tor.init, so requests are not all sent to Tor.
        assertFalse(Tor.wanted());
    }

    @Test public void withAStoredLinkItShowsTheInbox() throws Exception {
        Phone.linked().controller.pause().stop().destroy();
        Inbox.resetForTests();  // the process ends; the stored link stays
        Phone p = Phone.launch();
        assertSame(p.app.list, p.app.top());
        // The inbox is empty here, because no texts were sent.
        p.sees("No texts yet");
    }
}
