package com.dorrino.texts;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dorrino.texts.Model.Conv;
import com.dorrino.texts.Model.Msg;
import com.dorrino.texts.Model.Relay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one model both surfaces read from. Owns the conversations, the
 * doorbell and the writes. Reads refresh on a timer and on rings; sends
 * are optimistic and confirmed by one round trip.
 */
final class Inbox {

  final Context app;

  /** Bits for Listener.changed. */
  static final int LIST = 1;
  static final int THREAD = 2;
  static final int RELAY = 4;

  interface Listener {
    /** rings: LIST, THREAD and RELAY bits. */
    void changed(int rings, boolean changed);
    /** A conversation we were showing is gone. */
    void conversationGone();
    /** A conversation we were showing is now filed under another key. */
    void conversationMoved(String conv);
    /** This phone is no longer linked to the inbox. */
    void unlinked(String headline);
    /** Show a note the user's eyes can find (snackbar or toast). */
    void say(String text, long ms);
  }

  /** Network work. */
  private final ExecutorService io = Executors.newFixedThreadPool(3, daemon("texts-io"));

  /** Prefetch never queues behind work the user is waiting on. */
  private final ExecutorService ahead =
    Executors.newSingleThreadExecutor(daemon("texts-ahead"));

  /** Cache reads and writes in their own lane. */
  private final ExecutorService disk =
    Executors.newSingleThreadExecutor(daemon("texts-disk"));

  final Handler main = new Handler(Looper.getMainLooper());

  // The model, read only on the main thread.
  final Map<String, Conv> convs = new LinkedHashMap<>();
  final Map<String, List<Msg>> msgs = new HashMap<>();
  final Map<String, String> cursors = new HashMap<>();
  final Set<String> complete = new HashSet<>();
  String current, view = "inbox";
  boolean fromDisk, loadedInbox;
  String feed;
  Long epoch;
  Relay relay;
  boolean finding;
  String unreached;
  volatile boolean torDown;
  volatile int ringsHeard;
  final Set<String> pendingOut = new HashSet<>();

  /** Started threads, oldest first, value {to, name} — kept apart from
   * the inbox so an empty conversation never sits in it. */
  private final Map<String, String[]> started = new LinkedHashMap<>();
  private final Map<String, Conv> unsent = new LinkedHashMap<>();
  /** Server rows this phone has already sent again. */
  final Set<String> retried = new HashSet<>();
  /** Conversations whose read receipt has not reached the inbox yet. */
  private final Set<String> readsOwed = new HashSet<>();

  final Prefs prefs;
  final Media media;
  final Outbox outbox;
  Link link;
  Opener open;
  Listener listener;
  private boolean visible;
  private Doorbell doorbell;

  /** Bumped whenever the link changes, so work started under an older
   * link is dropped when it comes back. */
  private int gen;

  private static Inbox instance;

  static synchronized Inbox get(Context c) {
    // Only the application context is held, so the process-wide instance never keeps an activity
    // alive.
    if (instance == null) instance = new Inbox(c.getApplicationContext());
    return instance;
  }

  /** Tests reset the process-stable singleton between fixtures. */
  static synchronized void resetForTests() {
    if (instance != null) instance.stop();
    instance = null;
  }

  private Inbox(Context app) {
    this.app = app;
    this.prefs = new Prefs(app);
    this.media = new Media(this);
    this.outbox = new Outbox(this);
    // Started threads, retried rows and owed receipts are reloaded from prefs, so they survive a
    // restart.
    started.putAll(prefs.startedHere());
    retried.addAll(prefs.retried());
    readsOwed.addAll(prefs.readsOwed());
  }

  /** Is this conversation the thing the user is actually reading? */
  boolean reading(String conv) {
    // Only the thread and details views count as reading, not the list.
    return conv != null && conv.equals(current)
      && ("thread".equals(view) || "details".equals(view));
  }

  private static ThreadFactory daemon(String name) {
    return r -> {
      Thread t = new Thread(r, name);
      t.setDaemon(true);
      return t;
    };
  }

  void listen(Listener l) { listener = l; }

  private void tell(int rings, boolean changed) {
    if (listener != null) listener.changed(rings, changed);
  }
  private void say(String s, long ms) {
    if (listener != null) listener.say(s, ms);
  }

  /** A thrown exception in terms a newcomer can act on. */
  static String words(Exception e) {
    // The server's own wording comes first. Status codes are used only when it says nothing.
    if (e instanceof Hedy.ApiException) {
      Hedy.ApiException a = (Hedy.ApiException) e;
      if (!a.said.isEmpty()) return a.said;
      if (a.code == 429) return "Too many tries just now. Wait a minute and try again.";
      if (a.code == 404) return "The inbox doesn't have that any more.";
      if (a.code >= 500) return "The inbox had a problem. Try again in a moment.";
      if (a.code > 0) return "The inbox refused that. Try again; if it keeps happening, check for an update.";
    }
    if (e instanceof Tor.Down) return e.getMessage();
    if (e instanceof IOException) {
      return Tor.wanted()
        ? "Can't reach the inbox through Tor. Check that Orbot is connected."
        : "Can't reach the inbox. Check this phone's connection.";
    }
    return "Something went wrong. Try again.";
  }

  interface Done<T> { void done(T value); }
  interface Failed { void failed(Exception e); }
  interface Asked { void asked(boolean asked); }

  interface Work<T> { T run() throws Exception; }

  private <T> void run(Work<T> work, Done<T> done, Failed failed) {
    runOn(io, work, done, failed);
  }

  private <T> void runOn(ExecutorService pool, Work<T> work, Done<T> done, Failed failed) {
    // The generation is read on the calling thread when the work is queued. Every callback
    // compares it on the main thread and drops the result if the link has changed since. Done is
    // called without a null check, so callers must pass one; failed may be null.
    final int gen = this.gen;
    pool.execute(() -> {
      T value;
      try {
        value = work.run();
      } catch (Exception e) {
        main.post(() -> {
          if (this.gen != gen) return;
          // An unlinked refusal goes to unlinkedHere instead of the caller's failed handler, so
          // that handler never runs for it.
          if (e instanceof Hedy.ApiException && ((Hedy.ApiException) e).unlinked) {
            unlinkedHere("This phone isn't linked to your inbox any more.");
          } else if (failed != null) {
            failed.failed(e);
          }
        });
        return;
      } catch (OutOfMemoryError memory) {
        // Running out of memory preparing a file lands as an ordinary
        // failure, not a bubble left waiting forever.
        // OutOfMemoryError is not an Exception, so the first catch misses it. The message "out of
        // memory" is what send's failure handler maps to too_big_here. This path skips the
        // unlinked check.
        final Exception e = new IOException("out of memory");
        main.post(() -> {
          if (this.gen == gen && failed != null) failed.failed(e);
        });
        return;
      }
      main.post(() -> {
        if (this.gen != gen) return;
        done.done(value);
      });
    });
  }

  // ---- linking ----------------------------------------------------------

  /** The link this inbox reads through. */
  void useLink(Link link) {
    // Only a different tid, or unlinking, throws the model away. A new link object for the same
    // inbox keeps what is held.
    if (this.link != null && (link == null || !link.tid.equals(this.link.tid))) {
      // Cached media, labels, the model and the disk copy all belong to
      // the old inbox.
      media.forget();
      if (open != null) open.forget();
      clearModel();
      // The wipe runs in the disk lane, so cache writes already queued for the old inbox finish
      // first and are then deleted.
      disk.execute(this::wipeDisk);
    }
    if (link == null) { stopSync(); clearModel(); }
    // Any change of link object bumps gen, even one with the same tid, so every callback queued
    // earlier is dropped. Syncing and reconnecting are cleared here because the callbacks that
    // would have cleared them are among those dropped; otherwise sync() would stay blocked.
    if (link != this.link) { gen++; syncing = reconnecting = false; }
    this.link = link;
    this.open = link != null ? new Opener(link) : null;
  }

  /** Forget everything read from the inbox. */
  private void clearModel() {
    convs.clear(); msgs.clear(); cursors.clear(); complete.clear();
    pendingOut.clear(); unsent.clear(); feed = null; epoch = null; relay = null;
    loadedInbox = fromDisk = false; current = null;
  }

  Hedy hedy() { return new Hedy(link); }

  /** Adopt a freshly received link and start reading with it. */
  void adopt(Link link) {
    useLink(link);
    // useLink clears the model only when the tid changes, so adopting the same inbox again still
    // starts from empty.
    clearModel();
    prefs.setLink(link);
    // The old link's service must not outlive it; a new one starts only
    // once this phone is paired.
    SyncService.stop(app);
    if (prefs.paired()) SyncService.start(app);
    else SyncService.notifier(app).clearAll();
    new Thread(() -> MainActivity.fileWrap(app, prefs, link), "texts-wrap").start();
    nameThisDevice();
    if (visible) startSync();
  }

  void unlinkedHere(String headline) {
    // Persistent state is torn down only when a link was held, but the listener is always told.
    boolean had = link != null || prefs.link() != null;
    if (had) {
      useLink(null);
      prefs.setLink(null);
      SyncService.stop(app);
      SyncService.notifier(app).clearAll();
    }
    if (listener != null) listener.unlinked(headline == null ? "" : headline);
  }

  void resume() {
    visible = true;
    if (link == null) return;
    outbox.restore();
    // A model already in memory syncs directly. Otherwise the disk copy paints first.
    if (loadedInbox || !convs.isEmpty()) startSync();
    else fromDiskThenSync();
  }

  void diskExecute(Runnable r) { disk.execute(r); }

  /** A durable queued-send marker recovered by the foreground service. */
  void restoreRow(JSONObject o) {
    // A conversation with no key is ignored. A marker already held by cid or seal is not added
    // twice.
    String conv = o.optString("conv");
    if (conv.isEmpty()) return;
    List<Msg> list = msgs.get(conv);
    if (list != null) for (Msg m : list)
      if (m.k.equals(o.optString("cid"))
          || (!o.optString("seal").isEmpty() && o.optString("seal").equals(m.seal))) return;
    Msg m = new Msg();
    m.k = m.cid = o.optString("cid");
    m.conv = conv;
    // Restored as failed offline, so retryWaiting picks it up while its tries are below
    // SEND_TRIES.
    m.dir = "out"; m.status = "failed"; m.code = "offline";
    m.text = o.optString("text"); m.ts = o.optLong("ts", System.currentTimeMillis());
    m.temp = true; m.tries = o.optInt("tries", 1);
    m.seal = o.optString("seal");
    if (!o.optString("uri").isEmpty()) {
      m.media = new Model.Media();
      m.media.mime = o.optString("mime", "application/octet-stream");
      m.media.bytes = o.optLong("bytes", 0);
      m.media.localUri = o.optString("uri");
    }
    if (list == null) msgs.put(conv, list = new ArrayList<>());
    list.add(m);
    list.sort(Model.BY_TIME);
    if (conv.equals(current)) tell(THREAD, false);
    if (visible && link != null) sync();
  }

  void pause() { visible = false; stopSync(); }
  boolean isVisible() { return visible; }
  boolean doorbellUp() { return doorbell != null && doorbell.isConnected(); }

  // ---- the doorbell -----------------------------------------------------

  // The doorbell rings on news; the poll catches whatever it missed.
  static final long SYNC_MS = 5_000;

  /** With the doorbell up the poll only syncs when nothing has synced for
   * this long. */
  static final long SYNC_CONNECTED_MS = 20_000;
  private long lastSyncAt;

  private final Runnable poll = new Runnable() {
    public void run() {
      if (!visible || link == null) return;
      // With the doorbell up, the 5-second poll syncs only once 20 seconds have passed without a
      // sync. With it down, every tick syncs.
      if (doorbell == null || !doorbell.isConnected()
          || System.currentTimeMillis() - lastSyncAt > SYNC_CONNECTED_MS) sync();
      // The poll reschedules only while visible and linked. Returning early ends the chain until
      // startSync.
      main.postDelayed(this, SYNC_MS);
    }
  };

  private long lastRing;

  void startSync() {
    // Stopping first leaves exactly one poll and one doorbell running.
    stopSync();
    if (link == null) return;
    sync();
    main.postDelayed(poll, SYNC_MS);
    final Link link = this.link;
    doorbell = new Doorbell(link.server, "inbox", new Doorbell.Listener() {
      public void onRing(String id, JSONObject data) {
        // This counter is bumped on the doorbell's thread, which is why the field is volatile.
        ringsHeard++;
        main.post(() -> {
          lastRing = System.currentTimeMillis();
          sync();
        });
      }
      public void onStateChange(boolean up) {
        if (up) main.post(() -> {
          lastRing = System.currentTimeMillis();
          sync();
        });
      }
    }, () -> new Hedy(link).get("/v2/ticket"));
    doorbell.start();
  }

  void stopSync() {
    main.removeCallbacks(poll);
    Doorbell d = doorbell;
    doorbell = null;
    if (d != null) d.stop();
  }

  void stop() { stopSync(); visible = false; }

  // ---- reading ----------------------------------------------------------

  /** Paint the last inbox we saw, then let the network correct it. */
  private void fromDiskThenSync() {
    final Link link = this.link;
    final Opener open = this.open;
    disk.execute(() -> {
      List<Conv> diskConvs = null;
      JSONObject diskRelay = null;
      try {
        JSONObject o = readDisk(inboxFile(), link);
        if (o != null) {
          JSONArray a = o.optJSONArray("items");
          diskConvs = new ArrayList<>();
          for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it != null) diskConvs.add(open.openConv(it));
          }
          diskRelay = o.optJSONObject("relay");
        }
      } catch (RuntimeException e) { diskConvs = null; diskRelay = null; }
      // A cache that cannot be opened is just a miss.
      final List<Conv> foundConvs = diskConvs;
      final JSONObject foundRelay = diskRelay;
      main.post(() -> {
        // The result is dropped if the link changed meanwhile. It is applied only if the network
        // has not already filled the list.
        if (this.link != link) return;
        if (foundConvs != null && !loadedInbox && convs.isEmpty()) {
          for (Conv c : foundConvs) convs.put(c.conv, c);
          if (relay == null && foundRelay != null) relay = this.open.openRelay(foundRelay);
          fromDisk = true;
          tell(LIST | RELAY, false);
        }
        // Sync starts whether the cache hit or missed.
        if (visible) startSync();
      });
    });
  }

  /** What /v2/inbox returned, opened off the main thread. */
  private static final class Loaded {
    JSONObject raw;
    List<Conv> items = new ArrayList<>();
    Relay relay;
    String feed;
    Long epoch;
  }

  private Loaded fetchInbox(Link link, Opener open) throws IOException {
    JSONObject o = new Hedy(link).get("/v2/inbox");
    Loaded out = new Loaded();
    out.raw = o;
    JSONArray a = o.optJSONArray("items");
    for (int i = 0; a != null && i < a.length(); i++) {
      JSONObject it = a.optJSONObject(i);
      // Items without a string conv are skipped.
      if (it != null && it.opt("conv") instanceof String) out.items.add(open.openConv(it));
    }
    out.relay = open.openRelay(o.optJSONObject("relay"));
    String f = o.optString("feed", "");
    out.feed = f.isEmpty() ? null : f;
    Object ep = o.opt("epoch");
    out.epoch = ep instanceof Number ? ((Number) ep).longValue() : null;
    return out;
  }

  private void applyInbox(Loaded out) {
    // A conversation started here stays until the server lists it.
    convs.clear();
    for (Conv c : out.items) convs.put(c.conv, c);
    // A conversation started here stays in the list until the server lists it under the same key.
    unsent.keySet().removeIf(convs::containsKey);
    for (Map.Entry<String, Conv> e : unsent.entrySet()) convs.put(e.getKey(), e.getValue());
    // The feed cursor is taken from the inbox only when none is held, so a reload never rewinds a
    // sync in progress. The epoch changes only when the inbox reports one.
    if (feed == null) feed = out.feed;
    if (out.epoch != null) epoch = out.epoch;
    relay = out.relay;
    loadedInbox = true;
    fromDisk = false;
    tell(LIST | RELAY, false);
    final Link link = this.link;
    final JSONObject persist = out.raw;
    disk.execute(() -> writeDisk(inboxFile(), link, persist));
    prefetch();
  }

  void loadInbox(Runnable then, Failed failed) {
    final Opener open = this.open;
    final Link link = this.link;
    run(() -> fetchInbox(link, open),
      out -> {
        applyInbox(out);
        if (then != null) then.run();
      },
      failed);
  }

  /** Pull to refresh: ask the relay phone to check its messages, then
   * reload the inbox and sync. */
  void refresh(Runnable then) {
    if (link == null) { if (then != null) then.run(); return; }
    wake("refresh", null);
    loadInbox(() -> { sync(); if (then != null) then.run(); },
      e -> { say(words(e), 3000); if (then != null) then.run(); });
  }

  /** Conversations for the list, newest first, filtered by name or last text. */
  List<Conv> list(String filter) {
    List<Conv> out = new ArrayList<>(convs.values());
    out.sort((a, b) -> Long.compare(b.lastTs, a.lastTs));
    if (filter != null && !filter.isEmpty()) {
      String q = filter.toLowerCase(Locale.ROOT);
      // Name and last text are matched together, case-insensitively, as one string.
      out.removeIf(c -> !(c.name + " " + c.lastText).toLowerCase(Locale.ROOT).contains(q));
    }
    return out;
  }

  int unreadElsewhere() {
    int n = 0;
    for (Conv c : convs.values())
      if (!c.conv.equals(current) && !c.filtered) n += c.unread;
    return n;
  }

  /** Hide a conversation from the main list. Optimistic; undone if the
   * inbox refuses. */
  void setFiltered(String conv, boolean filtered, Consumer<Boolean> done) {
    Conv c = convs.get(conv);
    final Link link = this.link;
    if (c == null || link == null) { if (done != null) done.accept(false); return; }
    boolean was = c.filtered; String wasBy = c.filteredBy;
    c.filtered = filtered; c.filteredBy = "user";
    if (filtered) SyncService.notifier(app).clear(conv);
    tell(THREAD | LIST, false);
    io.execute(() -> {
      boolean ok = false;
      try { new Hedy(link).post("/v2/filter", new JSONObject().put("conv", conv).put("filtered", filtered)); ok = true; }
      catch (IOException | JSONException e) { ok = false; }
      final boolean succeeded = ok;
      main.post(() -> {
        if (this.link != link) return;
        if (!succeeded) {
          Conv now = convs.get(conv);
          // The change is rolled back only if nothing has changed the flag since, so a later
          // toggle is not undone by an earlier failure.
          if (now != null && now.filtered == filtered && "user".equals(now.filteredBy)) {
            now.filtered = was; now.filteredBy = wasBy;
            tell(THREAD | LIST, false);
          }
        }
        if (done != null) done.accept(succeeded);
      });
    });
  }

  // ---- threads ----------------------------------------------------------

  /** One page of a thread, opened off the main thread. */
  private static final class Page {
    Conv conversation; JSONObject raw; String cursor;
    List<Msg> items = new ArrayList<>();
  }

  private Page fetchPage(Link link, Opener open, String conv, String cursor,
                         List<String> names) throws IOException {
    JSONObject o = new Hedy(link).get("/v2/thread?conv=" + enc(conv)
      + (cursor != null ? "&cursor=" + enc(cursor) : ""));
    return openPage(open, conv, o, names);
  }

  /** Optional summary + messages of one page. */
  private static Page openPage(Opener open, String conv, JSONObject o,
                               List<String> names) {
    Page page = new Page();
    page.raw = o;
    JSONObject c = o.optJSONObject("conversation");
    if (c != null) {
      try {
        // The item is copied before conv is added, so page.raw, which is written to disk, stays as
        // the server sent it.
        JSONObject co = new JSONObject(c.toString());
        co.put("conv", conv);
        page.conversation = open.openConv(co);
      } catch (JSONException ignored) {}
    }
    List<String> aliases = page.conversation != null
      ? page.conversation.aliases : names;
    JSONArray a = o.optJSONArray("items");
    for (int i = 0; a != null && i < a.length(); i++) {
      JSONObject m = a.optJSONObject(i);
      if (m == null) continue;
      try {
        JSONObject mo = new JSONObject(m.toString());
        mo.put("conv", conv);
        page.items.add(open.openMessage(mo, aliases));
      } catch (JSONException ignored) {}
    }
    String next = o.optString("cursor", "");
    // A null or empty cursor means there are no earlier pages.
    page.cursor = o.isNull("cursor") || next.isEmpty() ? null : next;
    return page;
  }

  private Set<String> keysHeld(String conv) {
    Set<String> keys = new HashSet<>();
    for (Msg m : thread(conv)) keys.add(m.k);
    return keys;
  }

  /** Every key this conversation is known by, or just the one asked for. */
  List<String> knownAliases(String conv) {
    Conv c = convs.get(conv);
    if (c != null && c.aliases != null && !c.aliases.isEmpty()) return c.aliases;
    return Collections.singletonList(conv);
  }

  private List<Msg> withOwn(String conv, List<Msg> fromServer, Set<String> have) {
    List<Msg> local = msgs.get(conv);
    // With nothing local there is nothing to keep, so the page is used as is.
    if (local == null || local.isEmpty()) return Model.tidy(fromServer);
    // The server's rows win. A send of ours stays until the server has it
    // by id, cid or seal; a server row we did not hold when the fetch
    // began stays too.
    Set<String> ours = new HashSet<>(), seals = new HashSet<>(), cids = new HashSet<>();
    for (Msg m : fromServer) {
      ours.add(m.k);
      if (!m.seal.isEmpty()) seals.add(m.seal);
      if (!m.cid.isEmpty()) cids.add(m.cid);
    }
    List<Msg> merged = new ArrayList<>(fromServer);
    for (Msg m : local) {
      if (ours.contains(m.k)) continue;
      // A held row is dropped only when both parts hold. The first part: it is settled, or it is
      // one of our sends the server now has by cid or seal. The second part: it is one of our
      // sends, or the base is a disk page (have is null), or it was held when the fetch began. So
      // a settled row that arrived by sync during the fetch survives, and so does an unconfirmed
      // send.
      if ((!m.temp || cids.contains(m.k)
          || (!m.seal.isEmpty() && seals.contains(m.seal)))
        && (m.temp || have == null || have.contains(m.k))) continue;
      merged.add(m);
    }
    return Model.tidy(merged);
  }

  void openThread(String conv) {
    current = conv;
    view = "thread";
    finding = false;
    SyncService.setOpenConversation(app, conv);
    Notifier n = SyncService.notifier(app);
    for (String a : knownAliases(conv)) n.clear(a);
    n.clear(conv);
    Conv c = convs.get(conv);
    if (c != null && c.unread > 0) {
      c.unread = 0;
      tell(LIST, false);
      markRead(conv);
    }

    final Link link = this.link;
    final Opener open = this.open;
    if (link == null) return;

    // Paint from memory, or from disk while the network answers.
    if (!msgs.containsKey(conv)) disk.execute(() -> {
      JSONObject o = readDisk(threadFile(conv), link);
      if (o == null) return;
      Page cached = openPage(open, conv, o, Collections.singletonList(conv));
      main.post(() -> {
        if (this.link != link || msgs.containsKey(conv)) return;
        msgs.put(conv, withOwn(conv, cached.items, null));
        if (conv.equals(current)) tell(THREAD, true);
      });
    });
    else tell(THREAD, true);

    final List<String> names = knownAliases(conv);
    // The keys are taken before the fetch, so withOwn can tell rows that arrived during it.
    final Set<String> have = keysHeld(conv);
    run(() -> fetchPage(link, open, conv, null, names),
      page -> {
        boolean first = !msgs.containsKey(conv);
        msgs.put(conv, withOwn(conv, page.items, have));
        cursors.put(conv, page.cursor);
        if (page.cursor == null) complete.add(conv); else complete.remove(conv);
        if (page.conversation != null) convs.put(conv, page.conversation);
        if (conv.equals(pageNeeded)) pageNeeded = null;
        final JSONObject o = page.raw;
        disk.execute(() -> writeDisk(threadFile(conv), link, o));
        if (conv.equals(current)) {
          tell(THREAD | LIST, first);
          Conv now = convs.get(conv);
          if (now != null && now.unread > 0) {
            now.unread = 0;
            tell(LIST, false);
            markRead(conv);
          }
        }
      },
      e -> {
        if (!conv.equals(current)) return;
        // Nothing to show yet: try again after the next sync.
        if (!msgs.containsKey(conv)) pageNeeded = conv;
        say(words(e), 3000);
        tell(THREAD, false);
      });
  }

  /** The open conversation whose first page failed to load. */
  private String pageNeeded;

  /** True when this conversation was opened and no page of it is held. */
  boolean pageWaiting(String conv) {
    return conv != null && conv.equals(pageNeeded) && !msgs.containsKey(conv);
  }

  void closeThread() {
    String was = current;
    current = null;
    view = "inbox";
    finding = false;
    SyncService.setOpenConversation(app, null);
    // A fresh conversation that was never written to is not kept.
    if (was != null && unsent.containsKey(was) && thread(was).isEmpty()) {
      unsent.remove(was);
      convs.remove(was);
      msgs.remove(was);
      complete.remove(was);
      tell(LIST, false);
    }
  }

  // ---- starting -----------------------------------------------------------
  /**
   * Start or resume a conversation with a number. Returns the conversation
   * to open, or null when the number is not one or there is no link.
   * Starting twice with the same number resumes the first.
   */
  String startConversation(String number, String name) {
    String to = Numbers.canonical(number);
    if (to == null || link == null) return null;
    String key = Numbers.key(to);
    // A conversation already filed under this number.
    for (Conv existing : convs.values())
      if (!existing.group && Numbers.isNumber(existing.name)
          && Numbers.key(existing.name).equals(key)) return existing.conv;
    // One started here before, matched by the number itself.
    for (Map.Entry<String, String[]> it : started.entrySet())
      if (Numbers.key(it.getValue()[0]).equals(key)) {
        if (convs.containsKey(it.getKey())) return it.getKey();
        for (Conv existing : convs.values())
          if (existing.aliases != null && existing.aliases.contains(it.getKey())) return existing.conv;
        // The stored number is reused, not the newly typed form, so the key derived below matches
        // the earlier one.
        to = it.getValue()[0];
        if (name == null || name.trim().isEmpty()) name = it.getValue()[1];
        break;
      }
    // The key is the first 32 hex characters of a MAC over the number, so the same number under
    // the same link always gives the same key.
    String conv = Crypto.hex(link.mac("conv:to:" + to)).substring(0, 32);
    String label = name == null || name.trim().isEmpty()
      ? Numbers.pretty(to) : name.trim();
    started.put(conv, new String[] { to, label });
    prefs.rememberStarted(conv, to, label);
    if (!convs.containsKey(conv)) {
      Conv c = new Conv();
      c.conv = conv;
      c.name = label;
      c.lastTs = System.currentTimeMillis();
      c.lastDir = "out";
      c.aliases = Collections.singletonList(conv);
      c.aliasKey = conv;
      convs.put(conv, c);
      unsent.put(conv, c);
      if (!msgs.containsKey(conv)) msgs.put(conv, new ArrayList<>());
      complete.add(conv);
      tell(LIST, false);
    }
    return conv;
  }

  /** The number this conversation was started to, or null. */
  String startedWith(String conv) {
    String[] s = conv == null ? null : started.get(conv);
    return s == null ? null : s[0];
  }

  /** Whether the relay phone falls back to SMS. */
  boolean smsFallbackOn() {
    return relay != null && Boolean.TRUE.equals(relay.smsFallback);
  }

  /** The relay phone's MMS ceiling in bytes, or 0 when unknown. */
  long mmsMax() {
    return relay != null ? relay.mmsMax : 0L;
  }

  /** Whether the relay takes photos whole rather than shrunk. */
  boolean pictureGoesWhole() {
    return relay != null && Boolean.TRUE.equals(relay.imageReply);
  }

  /** Why a file cannot be sent, in the words this app uses — or null. */
  String cantSend(String mime, long bytes) {
    // Photos other than GIFs are shrunk to fit when sent.
    boolean normalPhoto = mime != null && mime.startsWith("image/")
      && !"image/gif".equals(mime);
    // Photos skip both size checks because send shrinks them.
    if (normalPhoto) {
      return null;
    }
    long mmsmax = mmsMax();
    // The relay's MMS ceiling is checked before ATTACH_MAX, so the reason given names the tighter
    // limit.
    if (mmsmax > 0 && bytes > mmsmax)
      return (mime != null && mime.startsWith("video/") ? "Videos"
        : ("image/gif".equals(mime) ? "GIFs" : "Files"))
        + " go out as MMS from the relay phone, which takes up to "
        + Format.bytes(mmsmax) + " there. This one is " + Format.bytes(bytes) + ".";
    if (bytes > ATTACH_MAX)
      return "That file is too big to send (" + Format.bytes(26214400L)
        + " at most).";
    return null;
  }

  /** The largest file sent, in bytes. */
  static final long ATTACH_MAX = 26210304L;

  /** A file picked to send. */
  static final class Attachment {
    final Uri uri;
    final String mime, name;
    /** The size the picker reported. */
    final long bytes;
    Attachment(Uri uri, String mime, String name, long bytes) {
      this.uri = uri; this.mime = mime; this.name = name; this.bytes = bytes;
    }
  }

  void markAllRead() {
    List<String> read = new ArrayList<>();
    for (Conv c : convs.values()) {
      if (c.unread > 0) {
        c.unread = 0;
        read.add(c.conv);
      }
    }
    SyncService.notifier(app).clearAll();
    if (!read.isEmpty()) {
      tell(LIST, false);
      for (String conv : read) markRead(conv);
    }
  }

  /** Mark one conversation read here and at the inbox. The flag is unused. */
  void markRead(String conv, boolean flag) {
    Conv c = convs.get(conv);
    if (c != null && c.unread != 0) {
      c.unread = 0;
      SyncService.notifier(app).clear(conv);
      tell(LIST, false);
      markRead(conv);
    }
  }

  /** Send a read receipt; one that fails is owed and retried after a sync. */
  private void markRead(String conv) {
    final Link link = this.link;
    if (link == null) return;
    io.execute(() -> {
      boolean ok = false;
      try { new Hedy(link).post("/v2/read", new JSONObject().put("conv", conv)); ok = true; }
      catch (IOException | JSONException e) { ok = false; }
      final boolean succeeded = ok;
      main.post(() -> {
        if (this.link != link) return;
        // The owed set is persisted after every outcome, so a receipt that failed is retried after
        // a restart as well.
        if (succeeded) readsOwed.remove(conv); else readsOwed.add(conv);
        prefs.rememberReadsOwed(readsOwed);
      });
    });
  }

  private void settleReads() {
    for (String conv : new ArrayList<>(readsOwed)) markRead(conv);
  }

  List<Msg> thread(String conv) {
    List<Msg> list = msgs.get(conv);
    return list != null ? list : Collections.emptyList();
  }

  boolean hasEarlier(String conv) {
    return cursors.get(conv) != null;
  }

  /** Load the page before the oldest held; done gets the number of rows
   * added, 0 when nothing was loaded, or -1 on failure. */
  void loadEarlier(Done<Integer> done) {
    final String conv = current;
    final String cursor = conv != null ? cursors.get(conv) : null;
    if (conv == null || cursor == null) { if (done != null) done.done(0); return; }
    final Link link = this.link;
    final Opener open = this.open;
    final List<String> names = knownAliases(conv);
    run(() -> fetchPage(link, open, conv, cursor, names),
      page -> {
        // If another load has already moved this cursor, the page is dropped and reported as 0
        // rows.
        if (!cursor.equals(cursors.get(conv))) { if (done != null) done.done(0); return; }
        List<Msg> held = msgs.containsKey(conv) ? msgs.get(conv) : new ArrayList<>();
        Set<String> have = new HashSet<>();
        for (Msg m : held) have.add(m.k);
        List<Msg> merged = new ArrayList<>();
        for (Msg m : page.items) if (!have.contains(m.k)) merged.add(m);
        int before = held.size();
        merged.addAll(held);
        List<Msg> tidy = Model.tidy(merged);
        msgs.put(conv, tidy);
        cursors.put(conv, page.cursor);
        if (page.cursor == null) complete.add(conv);
        // The count is the growth after tidying, so rows tidy merges away are not counted. For
        // example, 50 held and 30 new gives 80 - 50 = 30.
        if (done != null) done.done(tidy.size() - before);
      },
      e -> { say(words(e), 3000); if (done != null) done.done(-1); });
  }

  /** Load the rest of a thread, at most 60 pages. */
  void loadWhole(String conv, Runnable then) {
    if (complete.contains(conv) || cursors.get(conv) == null) {
      // Without a cursor but with rows held, the thread is known to be whole.
      if (cursors.get(conv) == null && msgs.containsKey(conv)) complete.add(conv);
      if (then != null) then.run();
      return;
    }
    final String cursor = cursors.get(conv);
    final Link link = this.link;
    final Opener open = this.open;
    final List<String> names = knownAliases(conv);
    run(() -> {
        String next = cursor;
        List<Msg> items = new ArrayList<>();
        // Past 60 pages the remaining cursor is kept, so the thread is not marked complete and a
        // later call continues from there.
        for (int i = 0; i < 60 && next != null; i++) {
          Page page = fetchPage(link, open, conv, next, names);
          items.addAll(page.items);
          next = page.cursor;
        }
        return new Object[] { items, next };
      },
      got -> {
        // A result from an outdated cursor is discarded, but then still runs.
        if (!cursor.equals(cursors.get(conv))) { if (then != null) then.run(); return; }
        @SuppressWarnings("unchecked")
        List<Msg> items = (List<Msg>) got[0];
        List<Msg> held = msgs.containsKey(conv) ? msgs.get(conv) : new ArrayList<>();
        Set<String> have = new HashSet<>();
        for (Msg m : held) have.add(m.k);
        List<Msg> merged = new ArrayList<>();
        for (Msg m : items) if (!have.contains(m.k)) merged.add(m);
        merged.addAll(held);
        msgs.put(conv, Model.tidy(merged));
        String next = (String) got[1];
        cursors.put(conv, next);
        if (next == null) complete.add(conv);
        if (then != null) then.run();
      },
      e -> { say(words(e), 3000); if (then != null) then.run(); });
  }

  /** An unsent message that failed only for want of a connection and has
   * tries left. */
  static boolean waitsForConnection(Msg m) {
    // tries counts sends, starting at 1. With SEND_TRIES 3, a send that keeps failing offline goes
    // out as tries 1, 2 and 3 and then waits for the user.
    return m != null && m.temp && "failed".equals(m.status)
      && "offline".equals(m.code) && m.tries < SEND_TRIES;
  }

  private void retryWaiting() {
    // Rows are collected first because sendAgain removes them from the lists being walked.
    List<Msg> due = new ArrayList<>();
    for (List<Msg> part : msgs.values())
      for (Msg m : part) if (waitsForConnection(m)) due.add(m);
    for (Msg m : due) sendAgain(m);
  }

  /** Encrypt one attached file, keep the sealed copy locally, and return
   * the sealed bytes for upload. */
  private byte[] keep(Link link, String conv, long ts, String fp, String kind,
                      byte[] plain) {
    byte[] sealed = link.sealFile(plain, Crypto.aadFile(conv, ts, fp, kind));
    media.keepSealed(link, Opener.mediaPath(link.tid, conv, ts, fp, kind), sealed);
    return sealed;
  }

  /** Photos up to this size go whole when the relay does not take them whole anyway. */
  static final int SEND_WHOLE_BELOW = 614400;
  /** Long edge and JPEG quality of a shrunk photo. */
  static final int SEND_SIDE = 1600;
  static final int SEND_QUALITY = 85;
  /** Automatic tries for a send that failed offline. */
  static final int SEND_TRIES = 3;
  /** Photos larger than this, in bytes or on a side, also get a preview. */
  private static final int PREVIEW_FROM_BYTES = 307200;
  private static final int PREVIEW_FROM_SIDE = 1280;
  private static final int PREVIEW_SIDE = 960;

  void send(String conv, String plainText) { send(conv, plainText, null); }
  void send(String conv, String plainText, Attachment attachment) {
    send(conv, plainText, attachment, null, 0);
  }

  private void send(String conv, String plainText, Attachment attachment,
                    String resendCid, int resendTries) {
    String text = plainText == null ? "" : plainText.trim();
    if (text.isEmpty() && attachment == null) return;
    if (conv == null || link == null) return;

    final long ts = System.currentTimeMillis();
    final Link link = this.link;

    // An optimistic bubble; its temp id travels as the send's cid.
    final Msg temp = new Msg();
    // A resend reuses the earlier cid, so the inbox can recognise a repeat and answer with
    // "again".
    temp.k = resendCid != null ? resendCid
             : "tmp:" + ts + ":" + Crypto.hex(Crypto.random(3));
    temp.cid = temp.k;
    temp.conv = conv;
    temp.dir = "out";
    temp.status = "queued";
    temp.text = text;
    temp.ts = ts;
    temp.temp = true;
    temp.tries = resendTries + 1;
    final String fp = attachment != null ? link.fpId(Crypto.hex(Crypto.random(8))) : null;
    final String sealed;
    if (attachment != null) {
      // For a file, the key is made from ts and fp, so the server's row for this file can confirm
      // the bubble.
      temp.seal = "m:out:" + Opener.stemOf(ts, fp);
      sealed = null;
    } else {
      try {
        sealed = link.seal(new JSONObject().put("text", text).put("ts", ts),
          Crypto.aadMessage(conv, "out"));
      } catch (JSONException e) { throw new IllegalStateException(e); }
      // For text, the key is the last 22 characters of the sealed envelope. The same envelope is
      // posted as "e", so the server's row carries a matching seal.
      temp.seal = "e:" + sealed.substring(sealed.length() - 22);
    }
    if (attachment != null) {
      temp.media = new Model.Media();
      temp.media.mime = attachment.mime;
      temp.media.bytes = Math.max(0, attachment.bytes);
      temp.media.localUri = attachment.uri.toString();
    }
    List<Msg> list = msgs.get(conv);
    if (list == null) msgs.put(conv, list = new ArrayList<>());
    list.add(temp);
    tell(THREAD, true);

    // A conversation started here is addressed by its number and name.
    String to = null;
    String[] fresh = started.get(conv);
    if (fresh != null) to = fresh[0];
    final String toNum = to;
    final String toName = fresh != null && !fresh[1].isEmpty()
      ? fresh[1] : (toNum != null ? Numbers.pretty(toNum) : "");
    // The outbox entry is written before any network work, so a send interrupted here can be
    // restored later.
    outbox.put(temp, attachment, toNum);

    run(() -> {
      JSONObject body = new JSONObject().put("text", text).put("ts", ts);
      JSONObject o = new JSONObject().put("text", text)
        .put("n", Crypto.b64u(Crypto.random(16))).put("ts", ts);
      JSONObject req = new JSONObject().put("conv", conv).put("cid", temp.k);
      if (toNum != null) {
        o.put("to", toNum);
        req.put("ne", link.seal(
          new JSONObject().put("name", toName).put("group", false),
          Crypto.aadName(conv)));
      }
      String mime = "";
      if (attachment != null) {
        mime = attachment.mime;
        boolean isImage = mime.startsWith("image/") && !"image/gif".equals(mime);
        // Non-photos can be read only up to what the relay can pass on: the smaller of ATTACH_MAX
        // and the MMS ceiling, when one is known.
        long servable = mmsMax() > 0
          ? Math.min(ATTACH_MAX, mmsMax()) : ATTACH_MAX;
        // Photos may be read up to 64 MiB, since they are shrunk to fit.
        long readLimit = isImage ? 67108864L : servable;
        byte[] source;
        try {
          source = media.readLocal(attachment.uri, readLimit);
        } catch (IOException e) {
          // "too big" is relabelled "too big for mms" only when the MMS ceiling set the read
          // limit, so the bubble can give the narrower reason.
          if ("too big".equals(e.getMessage()) && !isImage && readLimit < ATTACH_MAX)
            throw new IOException("too big for mms");
          throw e;
        }
        // A photo is shrunk when it is over ATTACH_MAX, or when it is over SEND_WHOLE_BELOW and
        // the relay does not take photos whole. A shrink that is no smaller is dropped, which is
        // fatal only above ATTACH_MAX.
        if (isImage && (source.length > ATTACH_MAX
            || (!pictureGoesWhole() && source.length > SEND_WHOLE_BELOW))) {
          byte[] small = Media.shrink(source, SEND_SIDE, SEND_QUALITY);
          if (small != null && small.length < source.length) {
            source = small;
            mime = "image/jpeg";
          } else if (source.length > ATTACH_MAX) {
            throw new IOException("too big");
          }
        }
        int[] wh = mime.startsWith("image/") ? Media.size(source) : new int[] { 0, 0 };
        String path = new Hedy(link).upload(
          conv, fp, ts, "original",
          keep(link, conv, ts, fp, "original", source));
        if (path.isEmpty()) throw new IOException("the inbox didn't say where it stored the file");
        JSONObject attach = new JSONObject().put("path", path);
        // A preview is made only for non-GIF photos over PREVIEW_FROM_BYTES or wider or taller
        // than PREVIEW_FROM_SIDE. It is uploaded only if it came out smaller than the source.
        if (mime.startsWith("image/") && !mime.equals("image/gif")
            && (source.length > PREVIEW_FROM_BYTES
                || wh[0] > PREVIEW_FROM_SIDE
                || wh[1] > PREVIEW_FROM_SIDE)) {
          byte[] pic = Media.shrink(source, PREVIEW_SIDE, 80);
          if (pic != null && pic.length < source.length) {
            String previewPath = new Hedy(link).upload(
              conv, fp, ts, "preview",
              keep(link, conv, ts, fp, "preview", pic));
            if (!previewPath.isEmpty()) attach.put("preview", previewPath);
          }
        } else if (mime.startsWith("video/")) {
          // A still to show until the video is opened.
          Media.Poster pic = media.poster(attachment.uri);
          if (pic != null) {
            String previewPath = new Hedy(link).upload(
              conv, fp, ts, "preview",
              keep(link, conv, ts, fp, "preview", pic.jpeg));
            if (!previewPath.isEmpty()) {
              attach.put("preview", previewPath);
              wh = new int[] { pic.w, pic.h };
            }
          }
        }
        // The recorded size and mime are those of the bytes actually sent, which can be a shrunk
        // JPEG rather than the picked file.
        JSONObject meta = new JSONObject().put("mime", mime).put("w", wh[0]).put("h", wh[1])
          .put("bytes", source.length);
        temp.media.mime = mime;
        body.put("fp", fp).put("media", meta);
        o.put("media", new JSONObject()
          .put("path", path).put("mime", mime).put("bytes", source.length).put("name", attachment.name));
        req.put("media", attach);
        temp.media.w = wh[0];
        temp.media.h = wh[1];
        temp.media.bytes = source.length;
        temp.media.path = path;
        temp.media.preview = attach.optString("preview", null);
      }
      // A text-only send reuses the seal its bubble was keyed by.
      req.put("e", sealed != null ? sealed : link.seal(body, Crypto.aadMessage(conv, "out")))
        .put("o", link.seal(o, Crypto.aadOut(conv)))
        .put("mt", link.matchToken("out", text, mime));
      return new Hedy(link).post("/v2/send", req);
    },
    reply -> {
      final String key = reply.optString("id", "");
      outbox.remove(temp.cid);
      List<Msg> now = msgs.get(conv);
      if (now != null && !key.isEmpty()) {
        boolean already = false;
        for (Msg m : now) if (m.k.equals(key)) { already = true; break; }
        // A sync can merge the server's row before this reply lands. In that case the bubble is
        // dropped instead of keeping a second copy under the same key.
        if (already) now.remove(temp);
        else {
          temp.k = key;
          temp.temp = false;
          // A repeat of an earlier send reports that send's status.
          if (reply.optBoolean("again") && reply.opt("status") instanceof String)
            temp.status = reply.optString("status");
        }
      }
      // Only sends still queued are watched. refreshPending stops watching each one once its row
      // is no longer queued.
      if (!key.isEmpty() && "queued".equals(temp.status)) pendingOut.add(key);
      unsent.remove(conv);
      Conv c = convs.get(conv);
      if (c != null) {
        c.lastTs = temp.ts;
        c.lastText = !text.isEmpty() ? text
          : (attachment != null ? Opener.mediaKind(attachment.mime) : "");
        c.lastDir = "out";
      }
      boolean group = c != null && c.group;
      // The queued note appears only when the inbox says the relay cannot reply yet and SMS
      // fallback cannot carry it. Group threads always get the note.
      if (Boolean.FALSE.equals(reply.opt("canReply"))
          && conv.equals(current) && (group || !smsFallbackOn()))
        say("Queued. It goes out after their next text reaches the relay phone.", 4000);
      tell(THREAD | LIST, conv.equals(current));
    },
    e -> {
      // The bubble is gone already; nothing to mark.
      List<Msg> now = msgs.get(conv);
      // If the bubble was removed meanwhile, by sendAgain or a reload, only the outbox entry is
      // cleaned up.
      if (now != null && !now.contains(temp)) {
        outbox.remove(temp.cid);
        return;
      }
      temp.status = "failed";
      String why = e instanceof IOException && e.getMessage() != null ? e.getMessage() : "";
      // The messages matched here come from this method and from runOn. Any other IOException
      // counts as offline and is the only kind kept for automatic retry.
      temp.code = "too big".equals(why) ? "too_big_here"
        : "too big for mms".equals(why) ? "too_big_mms"
        : "out of memory".equals(why) ? "too_big_here"
        : e instanceof Hedy.ApiException ? "refused"
        : e instanceof IOException ? "offline" : "local";
      // Only an offline failure is kept for retrying.
      if ("offline".equals(temp.code)) outbox.keep(temp);
      else outbox.remove(temp.cid);
      tell(THREAD, false);
    });
  }

  void react(Msg target, String reaction, boolean add) {
    if (target == null || target.unchecked || reaction == null || reaction.isEmpty()) return;
    String quoted = target.text.isEmpty() ? null : target.text;
    send(target.conv, Words.reactionText(reaction, quoted, Words.kindOf(target.media), add), null);
  }

  void sendAgain(Msg failed) {
    if (failed == null || !failed.out() || failed.unchecked
        || (failed.text.isEmpty() && (failed.media == null || failed.media.localUri == null))
        // A server row is sent again at most once.
        || (!failed.temp && retried.contains(failed.k))) return;
    List<Msg> list = msgs.get(failed.conv);
    // The failed bubble is removed before the resend adds a new one under the same cid.
    if (list != null && failed.temp) list.remove(failed);
    // A server row is recorded as retried before it is sent again, and the record is persisted, so
    // it is sent again once at most.
    if (!failed.temp) { retried.add(failed.k); prefs.rememberRetried(failed.k); }
    Attachment f = failed.media != null && failed.media.localUri != null
      ? new Attachment(Uri.parse(failed.media.localUri),
                       failed.media.mime, "file", failed.media.bytes) : null;
    // An unsent row keeps its cid and its count of tries; a server row
    // goes out as a fresh send.
    send(failed.conv, failed.text, f, failed.temp ? failed.cid : null,
      failed.temp ? failed.tries : 0);
  }

  /** A server row that has already been sent again. */
  boolean wasRetried(Msg m) {
    return m != null && !m.temp && retried.contains(m.k);
  }

  /** Merge one message in. Confirms our own bubble rather than adding a
   * second one. Returns true if it changed something visible. */
  boolean mergeMessage(Msg m) {
    List<Msg> thread = msgs.get(m.conv);
    boolean changed = false;
    boolean added = false;
    if (thread != null) {
      int i = -1;
      for (int j = 0; j < thread.size(); j++) {
        if (thread.get(j).k.equals(m.k)) { i = j; break; }
      }
      // No row has this id. Our own send is confirmed first by cid or seal, and then the same seal
      // under another id is looked for.
      if (i < 0) {
        // A bubble of ours that this message confirms, by cid or seal.
        int pending = -1;
        for (int j = 0; j < thread.size(); j++) {
          Msg p = thread.get(j);
          if (p.temp && ((!m.cid.isEmpty() && m.cid.equals(p.k))
              || (!m.seal.isEmpty() && m.seal.equals(p.seal)))) { pending = j; break; }
        }
        if (pending >= 0) {
          Msg p = thread.remove(pending);
          // The confirming row keeps the local file, so the bubble does not need to fetch what
          // this phone already has.
          if (m.media != null && p.media != null && p.media.localUri != null) {
            m.media.localUri = p.media.localUri;
          }
          outbox.remove(p.cid);
          thread.add(m);
          thread.sort(Model.BY_TIME);
          if (m.out() && !"queued".equals(m.status)) pendingOut.remove(m.k);
          return true;
        }
        // The same record under another id: a checked row is not replaced
        // by an unchecked one.
        i = -1;
        if (!m.seal.isEmpty()) {
          for (int j = 0; j < thread.size(); j++) {
            if (thread.get(j).seal.equals(m.seal)) { i = j; break; }
          }
        }
        if (i >= 0) {
          // An unchecked arrival never replaces a checked row, but a checked one replaces an
          // unchecked one.
          if (!thread.get(i).unchecked || m.unchecked) return false;
          thread.remove(i);
        }
        thread.add(m);
        thread.sort(Model.BY_TIME);
        changed = added = true;
      } else if (("queued".equals(thread.get(i).status) || !"queued".equals(m.status))
          && !thread.get(i).same(m)) {
        // A queued echo never overwrites a settled row. A row whose
        // direction changed is shown as unchecked.
        if (!thread.get(i).dir.equals(m.dir) && !thread.get(i).temp)
          m = Opener.asUnchecked(m);
        // A row is replaced only if the held one is still queued or the incoming one is settled,
        // and only if they differ.
        thread.set(i, m);
        List<Msg> v2 = Model.tidy(thread);
        thread.clear();
        thread.addAll(v2);
        changed = true;
      }
    }
    Conv c = convs.get(m.conv);
    // A message for an unknown conversation creates a minimal summary, even when no thread for it
    // is held.
    if (c == null) {
      c = new Conv();
      c.conv = m.conv;
      c.name = !m.name.isEmpty() ? m.name : (!m.sender.isEmpty() ? m.sender : "Unknown");
      c.group = m.group;
      c.lastTs = m.ts;
      c.lastText = !m.text.isEmpty() ? m.text : (m.media != null ? m.media.kind() : "");
      c.lastDir = m.dir;
      c.lastSender = m.sender;
      c.aliases = Collections.singletonList(m.conv);
      c.aliasKey = m.conv;
      convs.put(m.conv, c);
      changed = true;
      added = true;
    }
    if (m.out() && !"queued".equals(m.status)) pendingOut.remove(m.k);
    // A receipt is sent only for a newly added incoming unread message in the conversation being
    // read.
    if (added && !m.out() && !m.read && reading(m.conv)) markRead(m.conv);
    return changed;
  }

  boolean mergeConversation(Conv c) {
    if (c == null || c.conv.isEmpty()) return false;
    // The model keeps its own copy, so it never shares an object with the caller.
    c = c.copy();
    if (reading(c.conv)) c.unread = 0;
    // Once the server lists a conversation started here, it is no longer kept as unsent.
    unsent.remove(c.conv);
    Conv existing = convs.get(c.conv);
    if (existing != null && existing.sameSummary(c)) return false;
    convs.put(c.conv, c);
    return true;
  }

  // ---- syncing ----------------------------------------------------------

  private boolean syncing, reconnecting;
  private boolean ringPending;

  /** Everything one catch-up round produced, gathered off the main thread. */
  private static final class Round {
    List<Msg> items = new ArrayList<>();
    List<Conv> convs = new ArrayList<>();
    List<String> reload = new ArrayList<>();
    String cursor;
    Relay relay;
    boolean startOver;
  }
  private static final class Catchup {
    Loaded inbox;
    List<Round> rounds = new ArrayList<>();
  }

  /**
   * Catch up on the feed from where this client last read it, up to ten
   * pages at a time. A reset or a new epoch means starting over from the
   * inbox.
   */
  void sync() {
    final Link link = this.link;
    if (link == null || !visible) return;
    // One sync runs at a time. A ring that arrives meanwhile is remembered once and runs another
    // sync when this one settles, so a burst of rings costs at most one extra round.
    if (syncing) { ringPending = true; return; }
    syncing = true;

    final Opener open = this.open;
    // The worker reads only these snapshots, never the live maps, because the model is touched
    // only on the main thread.
    final boolean first = !loadedInbox;
    // Snapshot of what the worker needs from the model.
    final String feed = this.feed;
    final Long epoch = this.epoch;
    final Map<String, List<String>> aliasByConv = new HashMap<>();
    for (Conv c : convs.values()) aliasByConv.put(c.conv, c.aliases);

    run(() -> {
      Catchup out = new Catchup();
      String nextFeed = feed;
      Long nextEpoch = epoch;
      // A first sync loads the inbox in the same pass.
      if (first) {
        // On a first sync the inbox and the feed come back in one callback. applyInbox runs before
        // the rounds are merged, so the feed cursor it supplies is in place first.
        out.inbox = fetchInbox(link, open);
        if (nextFeed == null) nextFeed = out.inbox.feed;
        if (out.inbox.epoch != null) nextEpoch = out.inbox.epoch;
        for (Conv c : out.inbox.items) aliasByConv.put(c.conv, c.aliases);
      }
      if (nextFeed == null) return out;
      // At most 10 feed pages per sync. Anything beyond that waits for the next poll or ring.
      for (int i = 0; i < 10; i++) {
        JSONObject o = new Hedy(link).get("/v2/sync?feed=" + enc(nextFeed));
        Round r = new Round();
        out.rounds.add(r);
        r.relay = open.openRelay(o.optJSONObject("relay"));

        Object ep = o.opt("epoch");
        // An epoch counts as changed only when both the reply and the snapshot have one. A missing
        // epoch on either side never forces a start-over.
        if (o.optBoolean("reset", false)
            || (ep instanceof Number && nextEpoch != null
                && ((Number) ep).longValue() != nextEpoch)) {
          r.startOver = true;
          return out;
        }

        JSONArray items = o.optJSONArray("items");
        Map<String, List<String>> pageAlias = new HashMap<>();
        JSONArray pageConvs = o.optJSONArray("convs");
        for (int c = 0; pageConvs != null && c < pageConvs.length(); c++) {
          JSONObject co = pageConvs.optJSONObject(c);
          if (co == null || !(co.opt("conv") instanceof String)) continue;
          Conv summary = open.openConv(co);
          r.convs.add(summary); pageAlias.put(summary.conv, summary.aliases);
        }
        for (int j = 0; items != null && j < items.length(); j++) {
          JSONObject it = items.optJSONObject(j);
          if (it == null) continue;
          String c = it.optString("conv", "");
          // Aliases come from the summary on the same page first, then from the model snapshot,
          // and otherwise the conversation key alone.
          List<String> aliases = pageAlias.containsKey(c) ? pageAlias.get(c)
            : (aliasByConv.containsKey(c) ? aliasByConv.get(c)
              : Collections.singletonList(c));
          r.items.add(open.openMessage(it, aliases));
        }

        JSONArray reload = o.optJSONArray("reload");
        for (int j = 0; reload != null && j < reload.length(); j++)
          if (reload.opt(j) instanceof String) r.reload.add(reload.optString(j));

        // The cursor advances only when the reply has a non-empty one. Otherwise the next page and
        // the next sync read from the same place.
        String nextCursor = o.optString("cursor", "");
        if (!nextCursor.isEmpty()) {
          r.cursor = nextCursor;
          nextFeed = nextCursor;
        }
        if (!o.optBoolean("more", false)) return out;
      }
      return out;
    }, out -> {
      syncing = false;
      lastSyncAt = System.currentTimeMillis();
      unreached = null;
      if (out.inbox != null) applyInbox(out.inbox);

      boolean changed = false, threadChanged = false;
      String reloadThread = null;
      // Unread counts for the notifications.
      Map<String, Integer> unread = new HashMap<>();
      // Notification counts come from the summaries before any merge, and filtered conversations
      // count 0.
      if (out.inbox != null) {
        for (Conv c : out.inbox.items)
          unread.put(c.conv, c.filtered ? 0 : c.unread);
      }
      for (Round r : out.rounds)
        for (Conv c : r.convs) unread.put(c.conv, c.filtered ? 0 : c.unread);
      if (!unread.isEmpty())
        SyncService.notifier(app).unread(unread);
      for (Round r : out.rounds) {
        // A start-over is always the last round. It keeps the newest relay, drops everything else
        // from this sync and reloads. ringPending is left set for the next sync that completes.
        if (r.startOver) { relay = r.relay != null ? r.relay : relay; reloadEverything(null); return; }
        for (Msg m : r.items) {
          if (mergeMessage(m)) {
            if (m.conv.equals(current)) { changed = true; threadChanged = true; }
            else changed = true;
          }
        }
        for (Conv c : r.convs) {
          if (mergeConversation(c)) {
            if (c.conv.equals(current)) { changed = true; threadChanged = true; }
            else changed = true;
          }
        }
        // A reloaded conversation the user is reading is fetched again now. Any other one is
        // dropped from memory and is fetched fresh when next opened.
        for (String conv : r.reload) {
          if (conv.equals(current) && ("thread".equals(view) || "details".equals(view)))
            reloadThread = conv;
          else { msgs.remove(conv); cursors.remove(conv); complete.remove(conv); }
        }
        if (r.cursor != null) this.feed = r.cursor;
        if (r.relay != null) relay = r.relay;
      }
      // RELAY is always rung after a sync. THREAD is rung only for the thread view and only while
      // finding is off.
      tell((changed ? LIST : 0) | RELAY
        | (threadChanged && "thread".equals(view) && !finding ? THREAD : 0), false);
      if (reloadThread != null) reloadThread(reloadThread);

      // Statuses of our own sends live only on their rows, so fetch them.
      if (!pendingOut.isEmpty() && current != null) refreshPending();

      torDown(false);
      settleReads();
      retryWaiting();
      // Retry the first page of an open thread that failed before.
      if (pageWaiting(current)) openThread(current);
      if (ringPending) { ringPending = false; sync(); }
    }, e -> {
      syncing = false;
      torDown(e instanceof Tor.Down);
      // The unreachable note is shown only before the inbox has ever loaded. Afterwards the held
      // list stays on screen without it.
      if (!loadedInbox) {
        unreached = words(e);
        tell(LIST, false);
      }
      if (ringPending) {
        ringPending = false;
        main.postDelayed(this::sync, 2000);
      }
    });
  }

  private void torDown(boolean down) {
    if (down == torDown) return;
    torDown = down;
    tell(RELAY, false);
  }

  /** Reread the open thread's first page after the server said it changed. */
  private void reloadThread(String conv) {
    final Link link = this.link;
    final Opener open = this.open;
    final List<String> names = knownAliases(conv);
    final Set<String> have = keysHeld(conv);
    run(() -> fetchPage(link, open, conv, null, names),
      page -> {
        if (!conv.equals(current)) return;
        msgs.put(conv, withOwn(conv, page.items, have));
        cursors.put(conv, page.cursor);
        if (page.cursor == null) complete.add(conv); else complete.remove(conv);
        if (page.conversation != null) mergeConversation(page.conversation);
        if (!finding) tell(THREAD | LIST, false);
      }, null);
  }

  /** One fetch whose only business is the outcomes we are waiting on. */
  private void refreshPending() {
    // Only the open conversation is refreshed. Its rows are replaced by id, and no rows are added.
    final String conv = current;
    if (conv == null) return;
    final Link link = this.link;
    final Opener open = this.open;
    final List<String> names = knownAliases(conv);
    run(() -> fetchPage(link, open, conv, null, names),
      page -> {
        List<Msg> now = msgs.containsKey(conv) ? new ArrayList<>(msgs.get(conv)) : new ArrayList<>();
        for (Msg m : page.items) {
          for (int i = 0; i < now.size(); i++) if (now.get(i).k.equals(m.k)) now.set(i, m);
          if (m.out() && !"queued".equals(m.status)) pendingOut.remove(m.k);
        }
        if (msgs.containsKey(conv)) msgs.put(conv, Model.tidy(now));
        if (page.conversation != null) convs.put(conv, page.conversation);
        if (conv.equals(current) && "thread".equals(view) && !finding) tell(THREAD | LIST, false);
      }, null);
  }

  /** Drop everything but unsent messages and load the inbox again. */
  void reloadEverything(Runnable then) {
    final String was = current;
    final String wasView = view;
    Map<String, List<Msg>> keep = new HashMap<>();
    for (Map.Entry<String, List<Msg>> entry : msgs.entrySet()) {
      List<Msg> temps = new ArrayList<>();
      // Only unsent bubbles survive a full reload, so pending sends stay on screen.
      for (Msg m : entry.getValue()) if (m.temp) temps.add(m);
      if (!temps.isEmpty()) keep.put(entry.getKey(), temps);
    }
    convs.clear();
    msgs.clear();
    msgs.putAll(keep);
    cursors.clear();
    complete.clear();
    feed = null;
    epoch = null;
    loadedInbox = false;
    loadInbox(() -> {
      if (was != null && was.equals(current)
          && ("thread".equals(wasView) || "details".equals(wasView))) {
        // After a reload, a conversation being read is reopened. If it is now listed under another
        // key, the listener is told that key; otherwise it is told the conversation is gone.
        if (convs.containsKey(was)) openThread(was);
        else if (listener != null) {
          String moved = null;
          for (Conv c : convs.values())
            if (c.aliases != null && c.aliases.contains(was)) moved = c.conv;
          if (moved != null) listener.conversationMoved(moved);
          else listener.conversationGone();
        }
      }
      if (then != null) then.run();
    }, e -> { say(words(e), 3000); if (then != null) then.run(); });
  }

  void resync(Runnable then) {
    say("Resyncing\u2026", 2000);
    reloadEverything(() -> wake("resync", asked -> {
      say("All " + convs.size() + " conversations reloaded."
        + (asked ? " The relay phone is checking its messages too." : ""), 4500);
      if (then != null) then.run();
    }));
  }

  // ---- the relay phone ----------------------------------------------------

  /** After this long without a check-in the relay phone counts as offline. */
  static final long RELAY_OFFLINE_MS = 600000L;

  static final class Health {
    final String level;
    final String chip;
    final String title;
    final boolean fix;

    Health(String level, String chip, String title, boolean fix) {
      this.level = level;
      this.chip = chip;
      this.title = title;
      this.fix = fix;
    }
  }

  static Health health(Relay relay, long now) {
    if (relay == null || relay.lastSeen == 0L)
      return new Health("none", "Relay", "Relay phone hasn't checked in yet", false);
    // Checks run in order: no check-in yet, offline after 600000 ms (10 minutes), then not
    // listening. A battery of NaN or 0 shows the chip without a percentage.
    if (now - relay.lastSeen >= RELAY_OFFLINE_MS)
      return new Health("bad", "Relay offline", "Relay phone is offline", true);
    if (Boolean.FALSE.equals(relay.listening))
      return new Health("warn", "Check Relay", "Relay phone isn't reading Messages", true);
    String chip = !Double.isNaN(relay.battery) && relay.battery > 0.0
      ? "Relay " + Math.round(relay.battery) + "%" : "Relay";
    return new Health("ok", chip, "Relay phone connected", false);
  }

  /** Ask the relay phone to check its messages. */
  void wake(String kind, Asked asked) {
    final Link link = this.link;
    if (link == null) { if (asked != null) asked.asked(false); return; }
    run(() -> new Hedy(link).post("/v2/relay/wake", new JSONObject().put("kind", kind)),
      reply -> { if (asked != null) asked.asked(true); },
      e -> { if (asked != null) asked.asked(false); });
  }

  boolean reconnecting() { return reconnecting; }

  void reconnectRelay() {
    if (reconnecting || link == null) return;
    reconnecting = true;
    tell(RELAY, false);
    final long seenBefore = relay != null ? relay.lastSeen : 0L;
    final Link link = this.link;
    final Opener open = this.open;
    run(() -> new Hedy(link).post("/v2/relay/wake", new JSONObject().put("kind", "reconnect")),
      reply -> {
        say("Asked the relay phone to reconnect\u2026", 3000);
        // The ask time is the server's "at" when given, else this phone's clock. The watch gives
        // up 90 seconds from now.
        watchReconnect(link, open, seenBefore, reply.optLong("at", System.currentTimeMillis()),
          System.currentTimeMillis() + 90_000);
      },
      e -> {
        reconnecting = false;
        tell(RELAY, false);
        say(words(e), 4000);
      });
  }

  /** Check every 5 seconds until the relay phone checks in after askedAt,
   * or until giveUpAt. */
  private void watchReconnect(Link link, Opener open, long seenBefore, long askedAt, long giveUpAt) {
    main.postDelayed(() -> {
      // A link change ends the watch. run's generation check also drops a reply already in flight.
      if (this.link != link) { reconnecting = false; return; }
      run(() -> open.openRelay(new Hedy(link).get("/v2/status").optJSONObject("relay")),
        fresh -> {
          if (fresh != null) relay = fresh;
          tell(RELAY, false);
          // A check-in counts only if it is newer than the one seen before asking and at most 2
          // seconds before the ask, which allows for clock difference.
          if (fresh != null && fresh.lastSeen > seenBefore && fresh.lastSeen >= askedAt - 2000) {
            reconnecting = false;
            tell(RELAY, false);
            say(Boolean.FALSE.equals(fresh.listening)
              ? "The relay phone answered, but it still isn't reading Messages. Open Paigr Relay on it."
              : "The relay phone is connected.", 4000);
            return;
          }
          if (System.currentTimeMillis() >= giveUpAt) {
            reconnecting = false;
            tell(RELAY, false);
            say("No answer yet. If the relay phone is off, offline or out of power, nothing reaches it until it's back.",
              7000);
            return;
          }
          watchReconnect(link, open, seenBefore, askedAt, giveUpAt);
        },
        e -> {
          reconnecting = false;
          tell(RELAY, false);
          say(words(e), 4000);
        });
    }, 5000);
  }

  // ---- devices ------------------------------------------------------------

  void devices(Done<List<Model.Device>> done, Failed failed) {
    final Link link = this.link;
    final Opener open = this.open;
    if (link == null) return;
    run(() -> {
      JSONArray a = new Hedy(link).get("/v2/devices").optJSONArray("items");
      List<Model.Device> out = new ArrayList<>();
      for (int i = 0; a != null && i < a.length(); i++) {
        JSONObject it = a.optJSONObject(i);
        if (it != null) out.add(open.openDevice(it));
      }
      return out;
    }, done, failed);
  }

  void removeDevice(String id, Runnable then) {
    final Link link = this.link;
    run(() -> new Hedy(link).post("/v2/devices/remove", new JSONObject().put("id", id)),
      reply -> { say("Removed.", 2500); if (then != null) then.run(); },
      e -> { say(words(e), 4000); if (then != null) then.run(); });
  }

  /** Maker and model, without the maker twice, at most 60 characters. */
  static String deviceLabel() {
    String label = ((Build.MANUFACTURER == null ? "" : Build.MANUFACTURER) + " "
      + (Build.MODEL != null ? Build.MODEL : "")).trim();
    // A model that already starts with the maker is used alone. For example, maker "Acme" and
    // model "Acme Phone 2" give "Acme Phone 2", not "Acme Acme Phone 2".
    if (Build.MODEL != null && Build.MANUFACTURER != null
        && Build.MODEL.toLowerCase(Locale.ROOT).startsWith(Build.MANUFACTURER.toLowerCase(Locale.ROOT)))
      label = Build.MODEL;
    return label.length() > 60 ? label.substring(0, 60) : label;
  }

  /** Tell the inbox this phone's name, once per link, device and name. */
  void nameThisDevice() {
    final Link link = this.link;
    if (link == null) return;
    final String name = Opener.plainName(deviceLabel());
    if (name.isEmpty()) return;
    io.execute(() -> {
      try {
        String device = Opener.deviceId(link.token);
        String named = link.tid + ":" + device + ":" + name;
        // The stamp joins tid, device and name. It is saved only after the post succeeds, so a
        // failed name is posted again later.
        if (!named.equals(prefs.named())) {
          String sealedName = link.seal(new JSONObject().put("name", name), "tr2:dev:" + device);
          new Hedy(link).post("/v2/devices/name", new JSONObject().put("sn", sealedName));
          prefs.setNamed(named);
        }
      } catch (IOException | JSONException | RuntimeException e) {
        // Best effort; tried again on the next adopt.
      }
    });
  }

  /** Leave the inbox, telling it if we can, and forget the key here. */
  void leave() {
    final Link link = this.link;
    Runnable forget = () -> {
      prefs.setKey("");
      unlinkedHere("");
    };
    // Unlinked already: forget at once. Otherwise forget on main after the post, whether or not it
    // succeeded.
    if (link == null) { forget.run(); return; }
    io.execute(() -> {
      try { new Hedy(link).post("/v2/leave", new JSONObject()); }
      catch (IOException | RuntimeException e) {}
      main.post(forget);
    });
  }

  // ---- cache ----------------------------------------------------------------

  /** Conversations whose first page is fetched ahead. */
  static final int PREFETCH = 6;
  /** Thread pages kept on disk. */
  static final int CACHE_THREADS = 40;

  private void prefetch() {
    final Link link = this.link;
    final Opener open = this.open;
    int n = 0;
    for (Conv c : list(null)) {
      // The first six conversations count toward the limit even when already held, so prefetch
      // never reaches beyond the six newest.
      if (n >= PREFETCH) break;
      n++;
      if (msgs.containsKey(c.conv)) continue;
      final String conv = c.conv;
      final List<String> names = c.aliases;
      // Prefetch runs in its own single lane, so it never delays user-driven fetches in io.
      runOn(ahead, () -> fetchPage(link, open, conv, null, names), page -> {
        if (msgs.containsKey(conv)) return;
        msgs.put(conv, Model.tidy(page.items));
        cursors.put(conv, page.cursor);
        if (page.cursor == null) complete.add(conv);
        final JSONObject raw = page.raw;
        disk.execute(() -> writeDisk(threadFile(conv), link, raw));
        if (conv.equals(current)) tell(THREAD, true);
      }, null);
    }
  }

  private File dir() {
    File dir = new File(app.getNoBackupFilesDir(), "inbox-view");
    if (!dir.isDirectory()) dir.mkdirs();
    return dir;
  }

  private File inboxFile() {
    return new File(dir(), "inbox.json");
  }

  private File threadFile(String conv) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(conv.getBytes(StandardCharsets.UTF_8));
      // The file name is the first 20 hex characters of a SHA-256 of the key. The key never
      // appears in the name, and the name uses only file-safe characters.
      return new File(dir(), "t-" + Crypto.hex(hash).substring(0, 20) + ".json");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Write one page under the link's tid, then trim to the newest
   * CACHE_THREADS thread files. */
  private void writeDisk(File file, Link link, JSONObject data) {
    if (link == null || data == null) return;
    try {
      JSONObject wrapped = new JSONObject().put("tid", link.tid)
        .put("at", System.currentTimeMillis()).put("data", data);
      // Written to a temporary file and renamed, so a reader never sees half a file. A failed
      // rename discards the new copy.
      File temp = new File(file.getPath() + ".tmp");
      try (FileOutputStream out = new FileOutputStream(temp)) {
        out.write(wrapped.toString().getBytes(StandardCharsets.UTF_8));
      }
      if (!temp.renameTo(file)) temp.delete();
      // Only thread files, prefixed t-, count toward CACHE_THREADS. The oldest by modification
      // time are deleted first. inbox.json is never trimmed.
      File[] threads = dir().listFiles((d, name) -> name.startsWith("t-"));
      if (threads != null && threads.length > CACHE_THREADS) {
        Arrays.sort(threads, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < threads.length - CACHE_THREADS; i++) threads[i].delete();
      }
    } catch (IOException | JSONException | RuntimeException e) {
      // The cache is a convenience; a failed write is a later miss.
    }
  }

  /** A cached page, or null when missing, unreadable or from another link. */
  private JSONObject readDisk(File file, Link link) {
    if (link == null || !file.isFile()) return null;
    try {
      byte[] bytes = Files.readAllBytes(file.toPath());
      JSONObject o = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
      // A page cached under another inbox reads as a miss.
      if (!link.tid.equals(o.optString("tid"))) return null;
      return o.optJSONObject("data");
    } catch (IOException | JSONException | RuntimeException e) {
      return null;
    }
  }

  private void wipeDisk() {
    File[] files = dir().listFiles();
    if (files != null) for (File f : files) f.delete();
  }

  void flushDiskForTests() throws Exception {
    disk.submit(() -> {}).get();
  }

  static String enc(String s) {
    try {
      // UTF-8 is always supported, so the catch never runs.
      s = URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {}
    return s;
  }
}
