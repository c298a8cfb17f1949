/*
 * Turns incoming message JSON into Android notifications: show() keeps the last few messages per
 * conversation in recent and posts one MessagingStyle card per conversation under idFor(conv). It
 * counts unchecked messages into one shared notice and then re-rolls the group summary through
 * summarize(). unread(), dismissed(), clear() and clearAll() shrink the same state and cancel
 * cards, so summary() always counts from shownConvs(). The maps, the cancelled set and unopened
 * are shared, and only the synchronized methods touch them. relayState() posts a separate status
 * notice and reads none of them. Swiped cards send a DISMISSED broadcast carrying the conversation
 * key or UNOPENED.
 */
package com.dorrino.texts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Shows message notifications, one card each, grouped into a bundle whose header is a live roll-up. */
final class Notifier {

    static final String EXTRA_CONV = "com.dorrino.texts.conv";
    // Tags each conversation notification with its conversation, so shownConvs() can read it back
    // from the tray together with the notification id.

    static final String GROUP = "texts";

    /**
     * The application context, kept so the notifier does not hold on to whichever component
     * created it.
     */
    private final Context context;
    private final NotificationManager nm;
    private final Prefs prefs;

    /** Trailing sample lines per conversation, newest last. */
    private final Map<String, List<JSONObject>> recent = new LinkedHashMap<>();
    /** Unread counts per conversation as last reported. */
    private final Map<String, Integer> unread = new HashMap<>();
    /** Conversations whose cards were cancelled or swiped away. */
    private final Set<String> cancelled = new HashSet<>();
    /** Unchecked messages this run, which carry no conversation of their own. */
    private int unopened = 0;

    /** Fixed notification ids, below the range idFor() uses. */
    static final int SUMMARY_ID = 2;
    /**
     * Also used as the request code of the relay notice's PendingIntent, so it cannot replace the
     * ones open() and swipedAway() build.
     */
    static final int RELAY_ID = 4;
    /** Its own id, away from every conversation's hash. */
    static final int UNOPENED_ID = 6;
    /**
     * Conversation key of the message test() fakes; build() opens the app without a conversation
     * for it.
     */
    static final String TEST = "test";
    /** Key passed back by the unchecked-message notice when it is swiped away. */
    static final String UNOPENED = "unopened";
    /**
     * Channel ids; a card's channel is fixed when it is built, so changing the alert mode only
     * affects later posts.
     */
    static final String CHANNEL = "messages";
    static final String CHANNEL_QUIET = "messages-quiet";
    /** Trailing messages kept per conversation before the oldest is dropped. */
    private static final int KEEP = 6;

    /**
     * Recreating a channel with an existing id leaves its importance and sound as first created,
     * so running this constructor again is harmless.
     */
    Notifier(Context context) {
        this.context = context.getApplicationContext();
        this.nm = this.context.getSystemService(NotificationManager.class);
        this.prefs = new Prefs(this.context);

        // Two channels that differ by importance: the alerting one plays the notification sound and
        // vibrates, the quiet one (IMPORTANCE_LOW) posts silently.
        Uri soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        // Communication usage marks the sound as a message alert rather than a generic
        // notification.
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
            .build();
        NotificationChannel ch = new NotificationChannel(CHANNEL,
            this.context.getString(R.string.channel_messages),
            NotificationManager.IMPORTANCE_HIGH);
        ch.setSound(soundUri, attrs);
        ch.enableVibration(true);
        ch.setShowBadge(true);

        NotificationChannel quiet = new NotificationChannel(CHANNEL_QUIET,
            this.context.getString(R.string.channel_messages_quiet),
            NotificationManager.IMPORTANCE_LOW);
        quiet.setShowBadge(true);

        // Both channels are created at once so channel() can switch between them without further
        // setup.
        nm.createNotificationChannel(ch);
        nm.createNotificationChannel(quiet);
    }

    /** The right channel for the current alert mode: the quiet one in "quiet" mode, the alerting
        one otherwise. Read each time a notification is built. */
    String channel() {
        // Any mode other than "quiet", including null or "off", picks the alerting channel; "off"
        // is filtered out earlier by show() and relayState().
        return "quiet".equals(prefs.alertMode()) ? CHANNEL_QUIET : CHANNEL;
    }

    /**
     * Posts each conversation touched by this batch once, however many of its messages arrived,
     * then posts the unchecked notice and the summary.
     */
    synchronized void show(List<JSONObject> msgs) {
        // "off" fully silences; other modes post, on the channel chosen by channel().
        if ("off".equals(prefs.alertMode())) {
            return;
        }
        List<String> touched = new ArrayList<>();
        // Snapshot so the unchecked notice is reposted only when this batch added to it.
        int unopenedBefore = unopened;
        for (JSONObject m : msgs) {
            if (m.optBoolean("unchecked", false)) {
                // Belongs to no conversation, so it is only counted.
                unopened++;
                continue;
            }
            String conv = m.optString("conv", "");
            // A message with no "conv" key cannot be placed on a card and is dropped.
            if (conv.isEmpty()) continue;
            List<JSONObject> list = recent.get(conv);
            if (list == null) {
                list = new ArrayList<>();
                recent.put(conv, list);
            }
            list.add(m);
            while (list.size() > KEEP) list.remove(0);
            // List rather than set keeps the order of first appearance, which is the order cards
            // are posted.
            if (!touched.contains(conv)) touched.add(conv);
        }
        for (String conv : touched) {
            // A new message brings a dismissed conversation back.
            cancelled.remove(conv);
            nm.notify(idFor(conv), build(conv, recent.get(conv)));
        }
        // Unchecked messages share one notice, posted again when more arrive.
        if (unopened > unopenedBefore) nm.notify(UNOPENED_ID, unopenedNotice());
        // Re-roll the bundle header so it matches what's visible.
        summarize();
    }

    /**
     * Update the per-conversation unread counts and cancel any notification still standing for a
     * conversation that no longer has unread messages.
     */
    synchronized void unread(Map<String, Integer> counts) {
        // The summary is re-rolled only when some card was actually cancelled.
        boolean changed = false;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            String conv = e.getKey();
            // A null count is treated as zero, so it clears the conversation like an explicit 0.
            int n = e.getValue() == null ? 0 : e.getValue();
            // Positive counts are only stored; they feed countOf() the next time a card or the
            // summary is built.
            if (n > 0) {
                unread.put(conv, n);
                continue;
            }
            unread.remove(conv);
            // Both checks always run: the conversation may be remembered here, shown in the tray,
            // or both.
            boolean owned = recent.remove(conv) != null;
            boolean shown = shownConvs().contains(conv);
            if (owned | shown) {
                cancel(conv);
                changed = true;
            }
        }
        if (changed) summarize();
    }

    /** Conversations holding a live notification of their own, plus those remembered here, minus
        the cancelled ones. The summary and other notices carry no conversation and are not counted. */
    private Set<String> shownConvs() {
        // Insertion order keeps tray conversations first, then remembered ones, without
        // duplicates.
        Set<String> shown = new LinkedHashSet<>();
        try {
            // Only this app's notifications are returned; a failure here leaves the set to be
            // filled from recent alone.
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                String conv = sbn.getNotification().extras.getString(EXTRA_CONV);
                // Only a conversation's own card counts, recognized by its extra and its id.
                if (conv != null && sbn.getId() == idFor(conv)) shown.add(conv);
            }
        } catch (RuntimeException ignored) {
            // Fall back to what we remember.
        }
        // Cancelled conversations are removed before recent is added, so a conversation still
        // remembered in recent always counts.
        shown.removeAll(cancelled);
        shown.addAll(recent.keySet());
        return shown;
    }

    /** Mark a conversation as cancelled and remove its card. */
    private void cancel(String conv) {
        // Recorded so a tray copy that has not disappeared yet is not counted by shownConvs().
        cancelled.add(conv);
        nm.cancel(idFor(conv));
    }

    /**
     * Count shown for a conversation: the reported unread count when there is one, otherwise the
     * number of kept messages, at least one.
     */
    private int countOf(String conv) {
        // With unread 3 and six kept lines it returns 3; with no unread entry and two kept lines,
        // 2; with neither, 1.
        Integer n = unread.get(conv);
        List<JSONObject> list = recent.get(conv);
        int kept = list == null ? 0 : list.size();
        if (n != null && n > 0) return n;
        return Math.max(1, kept);
    }

    /**
     * The summary lives on while either a conversation card or the unchecked notice remains.
     */
    private void summarize() {
        // Drop the bundle header once nothing is left in it.
        if (shownConvs().isEmpty() && unopened == 0) nm.cancel(SUMMARY_ID);
        else nm.notify(SUMMARY_ID, summary());
    }

    /** Fire one test text so delivery can be checked without waiting for someone to write in. */
    synchronized void test() {
        // Goes through show(), so the alert mode, channel choice and summary apply to the test
        // card just as to a real one.
        try {
            JSONObject m = new JSONObject()
                .put("conv", TEST)
                .put("name", "Paigr")
                .put("sender", "Paigr")
                .put("ts", System.currentTimeMillis())
                .put("text", "This is how a new text shows up. Swipe it away when you're done.");
            show(Collections.singletonList(m));
        } catch (JSONException e) {
            // put() with these literal keys and values is not expected to fail, so the checked
            // exception becomes unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The notice for messages that couldn't be checked on this phone. */
    private Notification unopenedNotice() {
        // Shares GROUP with the cards; its delete intent sends UNOPENED, which dismissed() uses to
        // reset the count.
        return new Notification.Builder(context, channel())
            .setSmallIcon(R.drawable.ic_status)
            .setColor(Ui.BRAND.base)
            .setContentTitle("Paigr")
            .setContentText("A message came in that couldn't be checked on this phone.")
            .setStyle(new Notification.BigTextStyle())
            .setCategory(Notification.CATEGORY_STATUS)
            .setGroup(GROUP)
            .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open(null))
            .setDeleteIntent(swipedAway(UNOPENED))
            .build();
    }

    /** A card was swiped away: forget it and re-count the bundle. */
    synchronized void dismissed(String conv) {
        // UNOPENED is checked first because it is not a conversation key and has no card under
        // idFor().
        if (conv == null) return;
        if (UNOPENED.equals(conv)) {
            unopened = 0;
        } else {
            recent.remove(conv);
            cancel(conv);
        }
        summarize();
    }

    /** Drop just this conversation's card. The bundle's roll-up re-counts from what remains. */
    synchronized void clear(String conv) {
        // Same steps as a swipe, but for a card the app removes itself.
        if (conv == null) return;
        recent.remove(conv);
        cancel(conv);
        summarize();
    }

    /** Cancel every notification and forget all kept messages and counts. */
    synchronized void clearAll() {
        // Taken before recent is cleared, because shownConvs() reads recent; those conversations
        // are then marked cancelled in case their cards are still reported as active.
        Set<String> shown = shownConvs();
        recent.clear();
        unread.clear();
        cancelled.clear();
        cancelled.addAll(shown);
        unopened = 0;
        // Removes the summary, unchecked notice and relay notice as well as every conversation
        // card.
        nm.cancelAll();
    }

    /** Tell the user the relay phone went offline or came back. */
    void relayState(boolean back, long lastSeenMs) {
        // "Off" means off.
        if ("off".equals(prefs.alertMode())) return;
        // Coming back posts quietly; going offline follows the alert mode.
        Intent launch = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code RELAY_ID keeps this intent apart from open()'s code 0 and from the
        // conversation codes.
        PendingIntent open = PendingIntent.getActivity(context, RELAY_ID, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Whole minutes since the last check-in, at least 1: 150 s gives 2, 30 s gives 0 and is
        // raised to 1.
        long gone = Math.max(1L, (System.currentTimeMillis() - lastSeenMs) / 60_000L);

        // The "back" notice always uses the quiet channel; only the offline notice follows the
        // alert mode.
        Notification n = new Notification.Builder(context, back ? CHANNEL_QUIET : channel())
            .setSmallIcon(R.drawable.ic_status)
            .setColor(Ui.BRAND.base)
            .setContentTitle(back ? "Relay phone is back" : "Relay phone offline")
            .setContentText(back
                ? "Texts are flowing again."
                : "No check-in for " + gone + " min. Open Paigr and tap Reconnect, or check its Wi-Fi and power.")
            .setStyle(new Notification.BigTextStyle())
            .setCategory(Notification.CATEGORY_STATUS)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build();
        nm.notify(RELAY_ID, n);
    }

    // ---- internals ----

    private Notification build(String conv, List<JSONObject> msgs) {
        // The header comes from the newest checked message.
        JSONObject real = null;
        // Walks from the newest line back and stops at the first checked one, which supplies the
        // title and the group flag. The card is posted with GROUP_ALERT_CHILDREN and
        // setOnlyAlertOnce(false), so every update of a card alerts again, while the summary stays
        // silent.
        for (int i = msgs.size() - 1; i >= 0 && real == null; i--) {
            if (!msgs.get(i).optBoolean("unchecked", false)) real = msgs.get(i);
        }

        // Prefer the conversation's name over the sender's.
        String title = real == null ? "" : real.optString("name", "");
        // Order of preference for the title: "name", then "sender", then the app's own name when
        // there is no checked message or both are empty.
        if (title.isEmpty() && real != null) title = real.optString("sender", "");
        if (title.isEmpty()) title = "Paigr";
        // Only group conversations get a conversation title on the style; one-to-one cards rely on
        // the sender name.
        boolean group = real != null && real.optBoolean("group", false);

        // The style's user is a fixed "You"; incoming lines each carry their own Person.
        Person you = new Person.Builder().setName("You").build();
        Notification.MessagingStyle style = new Notification.MessagingStyle(you);
        if (group) {
            style.setConversationTitle(title);
            style.setGroupConversation(true);
        }
        for (JSONObject msg : msgs) {
            String sender = senderOf(msg);
            // Text is shortened by Words.snippet(); when nothing remains, the attachment label
            // stands in so the line is not blank.
            String text = Words.snippet(msg.optString("text", ""));
            if (text.isEmpty()) text = label(msg.optJSONObject("media"));
            // Key equals the name, so lines from the same sender are treated as one person.
            Person sp = new Person.Builder().setName(sender).setKey(sender).build();
            style.addMessage(new Notification.MessagingStyle.Message(
                text, msg.optLong("ts", System.currentTimeMillis()), sp));
        }
        // The channel follows the current alert mode so quiet mode really is silent.
        return new Notification.Builder(context, channel())
            .setSmallIcon(R.drawable.ic_status)
            .setColor(Ui.BRAND.base)
            .setStyle(style)
            .setContentTitle(title)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setGroup(GROUP)
            .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setContentIntent(open(TEST.equals(conv) ? null : conv))
            .setDeleteIntent(swipedAway(conv))
            .setNumber(countOf(conv))  // badge count
            .addExtras(extrasFor(conv))
            .build();
    }

    /**
     * Carries the conversation key on the notification so shownConvs() can map a tray entry back
     * to it.
     */
    private static Bundle extrasFor(String conv) {
        Bundle b = new Bundle();
        b.putString(EXTRA_CONV, conv);
        return b;
    }

    /**
     * Intents that differ only in extras count as the same PendingIntent, so the per-conversation
     * request code keeps each card's key from being replaced by another's under
     * FLAG_UPDATE_CURRENT.
     */
    private PendingIntent swipedAway(String conv) {
        Intent intent = new Intent(context, Keepalive.class)
            .setAction("com.dorrino.texts.DISMISSED")
            .putExtra("conv", conv);
        return PendingIntent.getBroadcast(context, idFor(conv), intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Who to name as the sender of a shown message. "Paigr" for unchecked messages and as a
        fallback when no name is known. */
    static String senderOf(JSONObject msg) {
        // Unchecked messages never show a sender name of their own.
        if (msg.optBoolean("unchecked", false)) return "Paigr";
        String s = msg.optString("sender", "");
        if (s.isEmpty()) s = msg.optString("name", "");
        return s.isEmpty() ? "Paigr" : s;
    }

    /**
     * Adds countOf() over every shown conversation: one with 3 unread and one with two kept lines
     * give "5 unread messages in 2 conversations".
     */
    private Notification summary() {
        Set<String> conversations = shownConvs();
        int n = 0;
        for (String c : conversations) n += countOf(c);
        // An empty set can only reach here when the unchecked notice is what keeps the summary
        // alive, so the text describes that case.
        String text = conversations.isEmpty()
            ? "A message came in that couldn't be checked on this phone."
            : n + (n == 1 ? " unread message" : " unread messages")
                + " in " + conversations.size()
                + (conversations.size() == 1 ? " conversation" : " conversations");

        return new Notification.Builder(context, channel())
            .setSmallIcon(R.drawable.ic_status)
            .setColor(Ui.BRAND.base)
            .setContentTitle("Paigr")
            .setContentText(text)
            .setGroup(GROUP)
            .setGroupSummary(true)
            .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open(null))
            .build();
    }

    /** A pending intent that opens the app, passing {@code conv} when given. */
    private PendingIntent open(String conv) {
        // SINGLE_TOP reuses a running activity at the top of the task instead of stacking another
        // one.
        Intent intent = new Intent(context, MainActivity.class)
            .setAction(Intent.ACTION_MAIN)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (conv != null) intent.putExtra("conv", conv);
        // Request code 0 for app-only opens, so the summary and unchecked notice share one intent,
        // while each conversation gets its own.
        return PendingIntent.getActivity(context, conv == null ? 0 : idFor(conv), intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Stable per conversation, so a new message updates its own card instead of stacking a fresh one.
        Masked to non-negative and offset past the fixed ids. */
    static int idFor(String conv) {
        // Sign bit masked, folded below one million, shifted past the fixed ids: "abc" hashes to
        // 96354, giving id 97354, within 1000 to 1000999.
        return (conv.hashCode() & 0x7fffffff) % 1_000_000 + 1000;
    }

    /** A label for an attachment that has no text beside it, so a notification still says what
        actually arrived. */
    static String label(JSONObject media) {
        if (media == null) return "Attachment";
        // Lower-cased first, so "IMAGE/PNG" also yields "Picture"; a missing mime falls through to
        // "Attachment".
        String mime = media.optString("mime", "").toLowerCase();
        if (mime.startsWith("image/")) return "Picture";
        if (mime.startsWith("video/")) return "Video";
        if (mime.startsWith("audio/")) return "Voice message";
        return "Attachment";
    }
}
