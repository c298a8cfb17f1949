/*
 * Keeps a small persisted record of outgoing messages, keyed by client id, so they can be brought
 * back after a restart. put adds or refreshes a row, keep marks it waiting, and remove deletes it;
 * each change rewrites the whole set through inbox.diskExecute as a temp file renamed over
 * outbox.json. restore reads the file once on that executor, then on the main thread adds rows for
 * the current link that are not already held and passes each to inbox.restoreRow.
 */
package com.dorrino.texts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Outbox {
  /**
   * Past 50 rows, the oldest insertion is dropped.
   */
  private static final int KEEP = 50;
  private final Inbox inbox;
  /**
   * Insertion order is age order.
   */
  private final Map<String, JSONObject> rows = new LinkedHashMap<>();
  private boolean loaded;

  Outbox(Inbox inbox) { this.inbox = inbox; }

  private File file() { return new File(inbox.app.getNoBackupFilesDir(), "outbox.json"); }

  void put(Model.Msg m, Inbox.Attachment attachment, String envelope) {
    final Link session = inbox.link;
    // Nothing is stored without a link, because each row records the link's tid.
    if (session == null) return;
    try {
      JSONObject row = new JSONObject().put("tid", session.tid).put("cid", m.cid).put("conv", m.conv)
          .put("text", m.text).put("ts", m.ts).put("seal", m.seal)
          .put("tries", m.tries).put("waiting", false);
      if (attachment != null) row.put("uri", attachment.uri.toString()).put("mime", attachment.mime)
          .put("name", attachment.name).put("bytes", attachment.bytes);
      // Removing before putting moves a refreshed row to the newest position, so trimming drops
      // the oldest row, not the one just updated.
      rows.remove(m.cid); rows.put(m.cid, row);
      while (rows.size() > KEEP) rows.remove(rows.keySet().iterator().next());
      save();
    } catch (JSONException error) { throw new IllegalStateException(error); }
  }

  void keep(Model.Msg m) {
    JSONObject row = rows.get(m.cid);
    if (row == null) return;
    // A JSON failure is ignored and the row is still saved.
    try { row.put("waiting", true).put("tries", m.tries); } catch (JSONException ignored) {}
    save();
  }

  void remove(String cid) { if (cid != null && rows.remove(cid) != null) save(); }

  private void save() {
    JSONArray array = new JSONArray();
    // The rows are serialized on the calling thread, so the background write uses this snapshot
    // rather than the live map. Write or rename failures are dropped silently.
    for (JSONObject row : rows.values()) array.put(row); final byte[] bytes = array.toString().getBytes(StandardCharsets.UTF_8); final File target = file();
    inbox.diskExecute(() -> {
      try { File temp = new File(target.getPath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temp)) { stream.write(bytes); }
        if (!temp.renameTo(target)) throw new IOException("rename");
      } catch (IOException ignored) {}
    });
  }

  void restore() {
    // loaded is set before reading, so restore runs at most once per Outbox, even if the read
    // fails.
    if (loaded) return; loaded = true; final Link session = inbox.link; final File target = file();
    inbox.diskExecute(() -> {
      List<JSONObject> rows = new ArrayList<>();
      try {
        if (target.isFile()) { JSONArray array = new JSONArray(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
          for (int i = 0; i < array.length(); i++) { JSONObject row = array.optJSONObject(i);
            // Keeps only rows for the current link's tid that have a non-empty cid.
            if (row != null && session != null && session.tid.equals(row.optString("tid")) && !row.optString("cid").isEmpty()) rows.add(row); }
        }
      } catch (IOException | JSONException | RuntimeException ignored) {}
      // Rows are discarded if the link changed meanwhile, and a row already held under the same
      // cid wins over the one read from disk.
      inbox.main.post(() -> { if (inbox.link != session) return; for (JSONObject row : rows) { if (this.rows.containsKey(row.optString("cid"))) continue; this.rows.put(row.optString("cid"), row); inbox.restoreRow(row); } });
    });
  }

  /**
   * Returns the live key set, not a copy.
   */
  Set<String> idsForTests() { return rows.keySet(); }
}
