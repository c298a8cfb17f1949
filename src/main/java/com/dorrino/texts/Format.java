/*
 * Turns timestamps and byte counts into the short labels the screens show, all in one cached
 * locale. refresh reloads the locale and the 12/24-hour choice and empties the cached bounds of
 * today, which today() rebuilds when next asked. Because today() also rebuilds once the clock
 * passes midnight, a label moves from a time to "Yesterday" with no refresh. Dates go through ICU
 * skeletons, so the locale picks their order and punctuation.
 */
package com.dorrino.texts;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Dates, times and sizes as the screens show them. {@link #refresh} picks up the phone's locale,
 *  12/24-hour setting and the current day; it runs on every resume. */
final class Format {

    private Format() {}

    private static volatile Locale locale = Locale.getDefault();
    /** Null until the first {@link #refresh}. */
    private static volatile Boolean h24;
    /** Where today starts and ends, in ms; empty until first needed. */
    private static volatile long[] today = { 0, 0 };

    static void refresh(Context c) {
        locale = Locale.getDefault();
        h24 = DateFormat.is24HourFormat(c);
        // Zero bounds can never hold the current time, so the next today() call recomputes them.
        today = new long[] { 0, 0 };
    }

    /** One label per calendar day: "Today", "Yesterday", a weekday within the week, else a date. */
    static String day(long ts) {
        long[] t = today();
        long start = t[0];
        if (ts >= start && ts < t[1]) return "Today";
        Calendar cal = Calendar.getInstance(locale);
        cal.setTimeInMillis(start);
        // Calendar steps back whole calendar days, not 24-hour spans, so a 23- or 25-hour day
        // still ends at midnight.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        if (ts >= cal.getTimeInMillis() && ts < start) return "Yesterday";
        // Five more days back gives a window of the six days before today: with today a Friday,
        // anything from the previous Saturday on gets its weekday name.
        cal.add(Calendar.DAY_OF_MONTH, -5);
        if (ts >= cal.getTimeInMillis() && ts < start) return pattern("EEEE", ts);
        cal.setTimeInMillis(ts);
        int year = cal.get(Calendar.YEAR);
        cal.setTimeInMillis(start);
        // The year of ts is read before cal goes back to today's start, so only a date in the
        // current year drops its year.
        return pattern(year == cal.get(Calendar.YEAR) ? "MMMd" : "yMMMd", ts);
    }

    /** The time of day, in the phone's 12- or 24-hour style. */
    static String clock(Context c, long ts) {
        if (h24 == null) refresh(c);
        return pattern(h24 ? "Hm" : "hma", ts);
    }

    /** A conversation's time in the list: the time today, then the day; "" for none. */
    static CharSequence listTime(Context c, long ts) {
        if (ts == 0) return "";
        long[] t = today();
        return ts >= t[0] && ts < t[1] ? clock(c, ts) : day(ts);
    }

    /** A size in 1024-based units: "512 bytes", "1.5 MB", "25 MB". */
    static String bytes(long n) {
        if (n < 1024) return n == 1 ? "1 byte" : n + " bytes";
        String[] units = { "KB", "MB", "GB", "TB" };
        // Examples: 1536 gives v = 1.5 and "1.5 KB"; 1048064 gives v = 1023.5, moves up to about
        // 0.9995 MB and shows "1 MB"; 10240 gives "10 KB".
        double v = n / 1024.0;
        int u = 0;
        // What would round to 1024 of one unit is shown as 1 of the next.
        while (v >= 1023.5 && u < units.length - 1) { v /= 1024; u++; }
        // One decimal below ten, none above; a whole number shows none.
        String shown = v < 10 && Math.round(v * 10) % 10 != 0
                ? String.format(locale, "%.1f", v) : String.valueOf(Math.round(v));
        return shown + " " + units[u];
    }

    /** Where today starts and ends; moves on when the day has. */
    private static long[] today() {
        long now = System.currentTimeMillis();
        long[] t = today;
        if (now < t[0] || now >= t[1]) {
            Calendar cal = Calendar.getInstance(locale);
            cal.setTimeInMillis(now);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long start = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_MONTH, 1);
            // A new array replaces the old one rather than being filled in, so a reader of the
            // volatile field sees both old bounds or both new.
            today = t = new long[] { start, cal.getTimeInMillis() };
        }
        return t;
    }

    private static String pattern(String skeleton, long ts) {
        return android.icu.text.DateFormat.getInstanceForSkeleton(skeleton, locale).format(new Date(ts));
    }
}
