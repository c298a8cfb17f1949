/*
 * Runs as a foreground data-sync service while a link is stored. A Doorbell ring or connect calls
 * syncSoon, which queues one round on a single worker thread, and sync reads up to PAGES feed
 * pages from this service's own cursor, passing unread counts and new incoming texts to the shared
 * Notifier. Feed position, summaries and seen keys belong to the worker thread; doorbell and
 * listeningOn change under the instance lock. A changed link resets everything to the inbox's
 * head, and an unlinked answer hands over to the inbox on the main thread.
 */
package com.dorrino.texts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the inbox listening while this phone is paired: a doorbell of its own, /v2/sync from its
 * own feed position on each ring, and a notification for each new incoming text.
 */
public final class SyncService extends Service {

    private static final String TAG = "SyncService";
    /** Its own channel and ongoing card, apart from Notifier's ids 2, 4, 6 and 1000+. */
    static final String CHANNEL = "sync";
    static final int ID = 8;
    /** Feed pages read per sync; more waits for another round. */
    private static final int PAGES = 10;
    /** Notified row keys kept, so a row that comes again is not shown twice. */
    private static final int SEEN_KEEP = 500;

    /**
     * notifier and notifierFor change only inside the synchronized notifier().
     */
    private static Notifier notifier;
    private static Context notifierFor;
    /**
     * The instance that took over listening in onStartCommand; wake() reaches it here, and null
     * means none runs.
     */
    private static volatile SyncService running;
    /**
     * Set from the screens and read on the worker thread, hence volatile.
     */
    private static volatile boolean screenOpen;
    private static volatile String openConv;

    /**
     * One daemon thread runs every sync and relay check in turn, which is what lets the
     * worker-only fields below go without locks.
     */
    private final ScheduledExecutorService work = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "texts-sync");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Set while a sync waits to run, so a burst of rings costs one round. */
    private final AtomicBoolean queued = new AtomicBoolean();
    private volatile Doorbell doorbell;
    private volatile Link listeningOn;
    private Prefs prefs;

    // Read and written on the work thread only.
    private Link link;
    private Opener open;
    private String feed;
    private Long epoch;
    private Model.Relay relay;
    /** Null until the relay phone's state was first seen. */
    private Boolean offline;
    private ScheduledFuture<?> relayCheck;
    private final Map<String, Model.Conv> convs = new HashMap<>();
    private final Map<String, JSONArray> merges = new HashMap<>();
    private final Set<String> seen = new LinkedHashSet<>();

    static void start(Context context) {
        context.startForegroundService(new Intent(context, SyncService.class));
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, SyncService.class));
    }

    /** Reconnect the doorbell and sync now, when the service runs. */
    static void wake() {
        SyncService s = running;
        if (s != null) s.wakeUp();
    }

    static void setScreenOpen(Context context, boolean open) {
        screenOpen = open;
    }

    static void setOpenConversation(Context context, String conv) {
        openConv = conv;
    }

    /** The one Notifier of this process, whether or not the service runs. */
    static synchronized Notifier notifier(Context context) {
        Context app = context.getApplicationContext();
        // A new Notifier is made only for a different application context, so callers in one
        // process share one.
        if (notifier == null || notifierFor != app) {
            notifier = new Notifier(app);
            notifierFor = app;
        }
        return notifier;
    }

    @Override public void onCreate() {
        super.onCreate();
        prefs = new Prefs(this);
        // IMPORTANCE_MIN keeps the ongoing card low in the tray; the channel is created again on
        // every onCreate, which Android allows.
        NotificationChannel ch = new NotificationChannel(CHANNEL, getString(R.string.channel_sync),
            NotificationManager.IMPORTANCE_MIN);
        ch.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground at once, even when about to stop: startForegroundService demands it.
        startForeground(ID, ongoing(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        Link now = prefs.link();
        if (now == null || !prefs.paired()) {
            stopSelf();
            // START_NOT_STICKY keeps the system from restarting a service with no link to listen
            // on.
            return START_NOT_STICKY;
        }
        // A start while running changes nothing.
        if (running != this) {
            running = this;
            listen(now);
            syncSoon();
        }
        // START_STICKY asks the system to restart the service if its process is killed; that
        // restart comes through here and reads the link afresh.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        if (running == this) running = null;
        // Shutting the executor first makes any later listen return early; a listen already inside
        // holds the lock, so the doorbell it set is the one stopped below.
        work.shutdownNow();
        synchronized (this) {
            Doorbell d = doorbell;
            doorbell = null;
            listeningOn = null;
            if (d != null) d.stop();
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private Notification ongoing() {
        Intent launch = new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The card reopens the app's task; ID also serves as the pending intent's request code.
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_status)
            .setColor(Ui.BRAND.base)
            .setContentTitle(getString(R.string.channel_sync))
            .setContentText("Listening for new texts.")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, ID, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .build();
    }

    // ---- the doorbell ----

    /** Replace the doorbell with one on this link; a ring or a connect syncs. */
    private synchronized void listen(Link link) {
        // A destroyed service opens no new connection.
        if (work.isShutdown()) return;
        Doorbell old = doorbell;
        // One doorbell per service: the old one stops before its replacement starts.
        if (old != null) old.stop();
        Doorbell d = new Doorbell(link.server, "inbox", new Doorbell.Listener() {
            public void onRing(String type, JSONObject payload) { syncSoon(); }
            public void onStateChange(boolean up) { if (up) syncSoon(); }
        }, () -> {
            // Runs whenever the doorbell needs a ticket; an unlinked answer also starts unlinking,
            // and the error is rethrown so the doorbell still sees the failure.
            try {
                return new Hedy(link).get("/v2/ticket");
            } catch (Hedy.ApiException e) {
                if (e.unlinked) unlinked(link);
                throw e;
            }
        });
        doorbell = d;
        listeningOn = link;
        d.start();
    }

    private synchronized void wakeUp() {
        Doorbell d = doorbell;
        // A live socket is dropped and reopened; one waiting out its back-off starts over now.
        if (d != null && d.isConnected()) d.reconnect();
        else if (listeningOn != null) listen(listeningOn);
        syncSoon();
    }

    // ---- syncing ----

    private void syncSoon() {
        // Three rings while a round waits schedule it once; sync clears the flag as it starts, so
        // a ring arriving mid-round queues exactly one more.
        if (!queued.compareAndSet(false, true)) return;
        try {
            work.execute(this::sync);
        } catch (RejectedExecutionException stopped) {
            // The executor refuses work once shut down; clearing the flag keeps it from staying
            // set with nothing queued.
            queued.set(false);
        }
    }

    /** Catch up on the feed from this service's own position, then look at the relay phone. */
    void sync() {
        queued.set(false);
        Link now = prefs.link();
        if (now == null) {
            // stopSelf is posted to the main thread rather than called from the worker.
            main.post(this::stopSelf);
            return;
        }
        if (link == null || !link.sameAs(now)) {
            // A new link starts from its inbox's head, and the doorbell follows it.
            Link bell = listeningOn;
            // The doorbell moves only when it listens on another link; a null listeningOn means
            // the service is shutting down, so none is opened.
            if (bell != null && !bell.sameAs(now)) listen(now);
            link = now;
            open = new Opener(now);
            feed = null;
            epoch = null;
            relay = null;
            offline = null;
            convs.clear();
            merges.clear();
            // Clearing seen lets the new link's texts through, and head() keeps anything already
            // in its inbox from being notified.
            seen.clear();
        }
        try {
            if (feed == null) head();
            boolean more = feed != null;
            // With more still true after 10 pages the round ends and syncSoon queues another, so a
            // long backlog is read 10 pages per round.
            for (int i = 0; more && i < PAGES; i++) {
                more = take(new Hedy(link).get("/v2/sync?feed=" + Inbox.enc(feed)));
            }
            if (more) syncSoon();
        } catch (Hedy.ApiException e) {
            // ApiException is caught first because it is an IOException; only an unlinked answer
            // unlinks, other errors are logged and wait for the next round.
            if (e.unlinked) unlinked(link);
            else Log.w(TAG, "sync: " + e.getMessage());
        } catch (IOException e) {
            Log.w(TAG, "sync: " + e.getMessage());
        }
        // The relay is checked even after a failed read, so its timed look is still kept up to
        // date.
        checkRelay();
    }

    /** Start from the inbox and its relay phone as they stand now: nothing already there is notified. */
    private void head() throws IOException {
        JSONObject o = new Hedy(link).get("/v2/inbox");
        Object ep = o.opt("epoch");
        // An epoch that isn't a number leaves it null, which turns off the epoch comparison in
        // take.
        epoch = ep instanceof Number ? ((Number) ep).longValue() : null;
        Model.Relay r = open.openRelay(o.optJSONObject("relay"));
        // A reply without a relay keeps the last one known.
        if (r != null) relay = r;
        summaries(o.optJSONArray("items"));
        String f = o.optString("feed", "");
        // An empty feed leaves no position, so the round reads no pages and the next round calls
        // head() again.
        feed = f.isEmpty() ? null : f;
        checkRelay();
    }

    /**
     * Take one /v2/sync reply: counts to the notifier, new texts to the tray, the position
     * onwards. True when the feed has more.
     */
    boolean take(JSONObject o) throws IOException {
        Model.Relay r = open.openRelay(o.optJSONObject("relay"));
        if (r != null) relay = r;
        Object ep = o.opt("epoch");
        // With epoch 7 held and a reply carrying 8, reading restarts from the head and texts in
        // between are never notified; with no epoch held only reset triggers this.
        if (o.optBoolean("reset", false)
            || (ep instanceof Number && epoch != null && ((Number) ep).longValue() != epoch)) {
            // The feed started over: carry on from the inbox's new head.
            head();
            return false;
        }
        summaries(o.optJSONArray("convs"));
        List<JSONObject> fresh = new ArrayList<>();
        JSONArray items = o.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject row = items.optJSONObject(i);
            if (row != null && notifies(row)) {
                // Each message is opened with the merged list from its conversation's latest
                // summary.
                fresh.add(link.openMessage(row, merges.get(row.optString("conv"))));
            }
        }
        // A service already stopped posts nothing more.
        if (!fresh.isEmpty() && !work.isShutdown()) notifier(this).show(fresh);
        String next = o.optString("cursor", "");
        // An empty cursor keeps the old position, so the next page reads from the same place.
        if (!next.isEmpty()) feed = next;
        return o.optBoolean("more", false);
    }

    /** Hold the summaries and hand their unread counts on; a filtered conversation counts 0. */
    private void summaries(JSONArray a) {
        Map<String, Integer> unread = new HashMap<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            // Entries without a string conv are skipped rather than failing the page.
            if (it == null || !(it.opt("conv") instanceof String)) continue;
            Model.Conv c = open.openConv(it);
            convs.put(c.conv, c);
            merges.put(c.conv, it.optJSONArray("merged"));
            unread.put(c.conv, c.filtered ? 0 : c.unread);
        }
        // Counts go out only when some summary arrived.
        if (!unread.isEmpty()) notifier(this).unread(unread);
    }

    /**
     * A new incoming text: not ours, not read, not history, not shown before, and not in a
     * filtered conversation or the one open on screen.
     */
    private boolean notifies(JSONObject row) {
        Model.Conv c = convs.get(row.optString("conv"));
        Model.Msg m = open.openMessage(row, c != null ? c.aliases : null);
        if (m.conv.isEmpty() || m.out() || m.read || m.history) return false;
        if (c != null && c.filtered) return false;
        String reading = openConv;
        if (screenOpen && reading != null
            && (reading.equals(m.conv) || (c != null && c.aliases.contains(reading)))) return false;
        // A key already in seen fails to add, so a row that comes back on a later page or round
        // isn't shown again.
        if (!seen.add(m.k)) return false;
        // At most one key is added per call, so dropping the first, oldest key holds the set at
        // 500: the 501st new key evicts the earliest.
        if (seen.size() > SEEN_KEEP) {
            Iterator<String> oldest = seen.iterator();
            oldest.next();
            oldest.remove();
        }
        return true;
    }

    // ---- the relay phone ----

    /** Tell of the relay phone going offline or coming back, and look again when it would go stale. */
    private void checkRelay() {
        // A relay not yet seen has nothing to judge.
        if (relay == null || relay.lastSeen == 0L) return;
        long now = System.currentTimeMillis();
        boolean down = "bad".equals(Inbox.health(relay, now).level);
        // The open screen shows the relay's state itself.
        if (offline != null && offline != down && !screenOpen) {
            notifier(this).relayState(!down, relay.lastSeen);
        }
        // The first judgement after a start or link change only records the state: offline was
        // null, so nothing was notified.
        offline = down;
        // Only one look stays pending; each call replaces it.
        if (relayCheck != null) relayCheck.cancel(false);
        // A relay phone that stops checking in rings nothing, so sync again once it would be stale.
        if (!down && !work.isShutdown()) {
            // A relay last seen 60000 ms ago gets its next look RELAY_OFFLINE_MS − 60000 ms from
            // now; one already down gets none and waits for a ring.
            relayCheck = work.schedule(this::syncSoon,
                relay.lastSeen + Inbox.RELAY_OFFLINE_MS - now, TimeUnit.MILLISECONDS);
        }
    }

    /** The inbox no longer knows this link: unlink as the inbox does, which stops this service. */
    private void unlinked(Link was) {
        main.post(() -> {
            // A failure from an older link is ignored once a different link is stored.
            if (was.sameAs(prefs.link())) {
                Inbox.get(this).unlinkedHere("This phone isn't linked to your inbox any more.");
            }
        });
    }
}
