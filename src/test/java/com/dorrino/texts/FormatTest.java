/*
 * Checks Format's day labels, its list time and its byte sizes against values computed here with
 * SimpleDateFormat or written out by hand.
 */
package com.dorrino.texts;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Day labels, which also key the thread's day headers, and sizes, which the limits are told in. */
@RunWith(RobolectricTestRunner.class)
public class FormatTest {

    /** Noon, this many days ago. */
    private static long noon(int daysAgo) {
        // Noon keeps the result inside the intended calendar day even when a day shift crosses a
        // daylight-saving change.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c.getTimeInMillis();
    }

    @Test public void daysAreLabelledOncePerCalendarDay() {
        // Format is refreshed with the application before any day label is asked for.
        Format.refresh(RuntimeEnvironment.getApplication());
        assertEquals("Today", Format.day(System.currentTimeMillis()));
        assertEquals("Today", Format.day(noon(0)));
        assertEquals("Yesterday", Format.day(noon(1)));
        assertEquals(new SimpleDateFormat("EEEE", Locale.US).format(new Date(noon(2))), Format.day(noon(2)));
        assertEquals(new SimpleDateFormat("EEEE", Locale.US).format(new Date(noon(6))), Format.day(noon(6)));
        long week = noon(7), old = noon(800);
        // From a week back the label holds the month and day, and far back the year as a whole
        // word.
        assertTrue(Format.day(week), Format.day(week).contains(new SimpleDateFormat("MMM d", Locale.US).format(new Date(week))));
        assertTrue(Format.day(old), Format.day(old).matches(".*\\b" + new SimpleDateFormat("y", Locale.US).format(new Date(old)) + "\\b.*"));
        // A time of 0 gives an empty list time.
        assertEquals("", Format.listTime(RuntimeEnvironment.getApplication(), 0).toString());
        assertEquals("Yesterday", Format.listTime(RuntimeEnvironment.getApplication(), noon(1)).toString());
    }

    @Test public void sizesUse1024BasedUnits() {
        // 26214400 is 25 × 1024 × 1024.
        assertEquals("25 MB", Format.bytes(26214400L));
        assertEquals("1023 bytes", Format.bytes(1023));
        assertEquals("1 KB", Format.bytes(1024));
        assertEquals("1.5 KB", Format.bytes(1536));
        assertEquals("300 KB", Format.bytes(300 * 1024));
        // 1048575 bytes is 1023.999 KB, which rounds up to 1024 KB and so is shown as 1 MB.
        assertEquals("1 MB", Format.bytes(1024 * 1024 - 1));   // rounds into the next unit
        assertEquals("1.5 MB", Format.bytes(1536 * 1024));
    }
}
