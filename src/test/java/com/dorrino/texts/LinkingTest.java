package com.dorrino.texts;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Linking this phone to an inbox, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LinkingTest {
    @After public void down() throws Exception { Phone.down(); }

    @Test public void launchShowsConnectThenTypedCodeLinks() throws Exception {
        Phone.serverUp();
        Phone p = Phone.launch();
        assertSame(p.app.connect, p.app.top());
        p.tap("Type the code instead");
        p.app.link(Linker.pretty(Stubs.relay().code), null);
        p.sees("Linked. Your private inbox is ready.");
        assertSame(p.app.list, p.app.top());
    }
}
