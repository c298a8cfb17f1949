package com.dorrino.texts;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings opened from the inbox: it shows the version and the alert mode it sets is kept. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @After public void reset() { Inbox.resetForTests(); }

    @Test public void showsTheVersionAndKeepsTheAlertMode() {
        Context app = RuntimeEnvironment.getApplication();
        new Prefs(app).setLink(new Link("http://127.0.0.1:9/", "0123456789abcdef0123456789abcdef",
                Crypto.newToken(), Crypto.random(32)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openSettings();
        assertSame(activity.settings, activity.top());
        List<TextView> shown = texts(activity.settings.root, new ArrayList<>());
        assertTrue(shown.stream().anyMatch(t -> MainActivity.VERSION.contentEquals(t.getText())));
        shown.stream().filter(t -> "Quiet".contentEquals(t.getText())).findFirst().get().performClick();
        assertEquals("quiet", new Prefs(app).alertMode());
    }

    private static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }
}
