/*
 * Reads and writes every setting straight through one SharedPreferences file, holding only the
 * application context. The link is stored with this phone's id; link() compares the two on each
 * read, and on a mismatch deletes the link and raises linkCopied, which takeLinkCopied reports
 * once. Lists go in as JSON array strings through list and putList. Every change is written with
 * apply, so later reads in this process already see it.
 */
package com.dorrino.texts;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's settings and small lasting state, in the shared preferences "texts" that {@link Tor}
 * reads too. Several instances live at once, some used from background threads, so every read
 * goes to the preferences; nothing is kept here. Collections are stored as JSON arrays.
 */
final class Prefs {

    /** How many recent emoji are kept. */
    private static final int RECENT_EMOJI = 32;

    private final Context context;
    private final SharedPreferences p;

    Prefs(Context c) {
        // The application context keeps a Prefs held by a background thread from holding on to an
        // activity.
        context = c.getApplicationContext();
        p = context.getSharedPreferences("texts", Context.MODE_PRIVATE);
    }

    /** The stored link, or null. A link stored on another phone (a restored backup) is dropped
     *  here, and {@link #takeLinkCopied} then says so once. */
    Link link() {
        String json = p.getString("link", null);
        if (json == null) return null;
        // A link stored without linkPhone compares against "", so it survives only while this
        // phone has no id either.
        if (!phone().equals(p.getString("linkPhone", ""))) {
            // One edit removes both keys and raises the flag, so the next call returns null at the
            // first check.
            p.edit().remove("link").remove("linkPhone").putBoolean("linkCopied", true).apply();
            return null;
        }
        return Link.parse(json, server());
    }

    /** Stores the link with this phone's id, or forgets it when null. A different link drops the
     *  wrap tag, so its wrap is filed again. */
    void setLink(Link link) {
        SharedPreferences.Editor e = p.edit();
        if (link == null) {
            e.remove("link").remove("linkPhone");
        } else {
            // The comparison reads the previous link, since this edit is not applied yet; saving
            // the same link again keeps wrapTag.
            if (!link.sameAs(Link.parse(p.getString("link", null), server()))) e.remove("wrapTag");
            // Nothing in this class clears everLinked, so it stays true after unlinking.
            e.putString("link", link.toJson()).putString("linkPhone", phone()).putBoolean("everLinked", true);
        }
        e.apply();
    }

    /** Whether a link has ever been stored here. */
    boolean everLinked() { return p.getBoolean("everLinked", false); }

    /** While a link is stored. */
    boolean paired() { return link() != null; }

    /** True once after a link copied from another phone was dropped. */
    boolean takeLinkCopied() {
        if (!p.getBoolean("linkCopied", false)) return false;
        // Clearing the flag makes the next call return false until link() drops another copied
        // link.
        p.edit().remove("linkCopied").apply();
        return true;
    }

    /** This phone's id, "" when it has none. */
    private String phone() {
        String id = MainActivity.androidIdForTests != null ? MainActivity.androidIdForTests
                : MainActivity.androidId(context);
        // A null id becomes "", the same value link() compares a missing linkPhone to.
        return id == null ? "" : id;
    }

    /** The inbox server used before a link names one. */
    String server() { return p.getString("server", context.getString(R.string.default_server)); }

    /** Everything through Tor; the key is the one {@link Tor#wanted} reads. */
    void setTor(boolean on) { p.edit().putBoolean(Tor.PREF, on).apply(); }

    /** The web key, "" when none. */
    String key() { return p.getString("key", ""); }

    void setKey(String key) { p.edit().putString("key", key == null ? "" : key).apply(); }

    /** "on", "quiet" or "off". */
    String alertMode() { return p.getString("alertMode", "on"); }

    void setAlertMode(String mode) { p.edit().putString("alertMode", mode).apply(); }

    /** "Not now" on the background-use banner. */
    void snoozePower() { p.edit().putBoolean("powerSnoozed", true).apply(); }

    boolean powerSnoozed() { return p.getBoolean("powerSnoozed", false); }

    /** The unsent text of a conversation, or null. */
    String draft(String conv) { return p.getString("draft:" + conv, null); }

    void setDraft(String conv, String text) {
        // An empty draft removes the key, so draft() then returns null rather than "".
        if (text == null || text.isEmpty()) p.edit().remove("draft:" + conv).apply();
        else p.edit().putString("draft:" + conv, text).apply();
    }

    /** Recently picked emoji, newest first. */
    List<String> recentEmoji() { return list("recentEmoji"); }

    void rememberEmoji(String emoji) {
        List<String> recent = recentEmoji();
        // Removing first keeps each emoji once: picking one that sits third moves it to the front,
        // and the 33rd distinct pick pushes the oldest off the end.
        recent.remove(emoji);
        recent.add(0, emoji);
        while (recent.size() > RECENT_EMOJI) recent.remove(recent.size() - 1);
        putList("recentEmoji", recent);
    }

    /** Conversations started on this phone, oldest first: conv to {to, name}. */
    Map<String, String[]> startedHere() {
        Map<String, String[]> started = new LinkedHashMap<>();
        try {
            // Each row is a three-item array, conv then to then name, the layout rememberStarted
            // writes.
            JSONArray a = new JSONArray(p.getString("started", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONArray row = a.getJSONArray(i);
                started.put(row.getString(0), new String[] { row.getString(1), row.getString(2) });
            }
        } catch (JSONException broken) {
            // what was read so far stands
        }
        return started;
    }

    void rememberStarted(String conv, String to, String label) {
        Map<String, String[]> started = startedHere();
        // A conversation already present gets new values but keeps its place, as LinkedHashMap
        // keeps first-insertion order; the whole list is then rewritten from what startedHere
        // could read.
        started.put(conv, new String[] { to, label });
        JSONArray a = new JSONArray();
        for (Map.Entry<String, String[]> it : started.entrySet())
            a.put(new JSONArray().put(it.getKey()).put(it.getValue()[0]).put(it.getValue()[1]));
        p.edit().putString("started", a.toString()).apply();
    }

    /** Server rows already sent again once. */
    Collection<String> retried() { return list("retried"); }

    void rememberRetried(String key) {
        Set<String> keys = new LinkedHashSet<>(retried());
        // The list is written only for a new key; a repeated one leaves it as it is.
        if (keys.add(key)) putList("retried", keys);
    }

    /** Conversations whose read receipt is owed. */
    Collection<String> readsOwed() { return list("readsOwed"); }

    /**
     * The given set replaces the stored list whole; an empty set stores an empty array.
     */
    void rememberReadsOwed(Set<String> convs) { putList("readsOwed", convs); }

    /** The last device-name stamp posted, tid:device:name. */
    String named() { return p.getString("named", ""); }

    void setNamed(String named) { p.edit().putString("named", named).apply(); }

    /** The tag this phone's link wrap was filed under. */
    String wrapTag() { return p.getString("wrapTag", ""); }

    void setWrapTag(String tag) { p.edit().putString("wrapTag", tag).apply(); }

    private List<String> list(String name) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(p.getString(name, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (JSONException broken) {
            // what was read so far stands
        }
        // Bad JSON ends the read early and the items before it are returned; an absent key gives
        // an empty list.
        return out;
    }

    private void putList(String name, Collection<String> values) {
        // Items are stored in the collection's iteration order, which is how recentEmoji stays
        // newest first.
        p.edit().putString(name, new JSONArray(values).toString()).apply();
    }
}
