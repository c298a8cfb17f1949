package com.dorrino.texts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.LruCache;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Loads, opens and caches the inbox's attachments and the phone's own photos.
//
// A file is downloaded the first time it's wanted; the cache then keeps the
// bytes the relay handed over, still sealed, so it isn't fetched again.
final class Media {

    /**
     * A callback. picture() calls it at once on the caller's thread for a null name or a held
     * picture, and local() does so for a held photo. Otherwise it runs later on the main thread.
     */
    interface Got<T> { void got(T value); }

    // A file bigger than this won't be downloaded.
    static final long MAX_BYTES = 64 * 1024 * 1024;

    // Pictures are decoded down to at most about this big on their longer side.
    static final int DECODE_SIDE_MAX = 3200;

    private final Inbox inbox;
    private final Handler main = new Handler(Looper.getMainLooper());
    // Two loads at a time, on daemon threads.
    private final ExecutorService pool = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "texts-media");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Keyed by name and maxSide, so one file asked for at two sizes is decoded and held twice.
     */
    private final LruCache<String, Bitmap> pictures;
    // Several callers can ask for the same picture at once; they get one
    // download between them.
    private final Map<String, List<Got<Bitmap>>> waiting = new HashMap<>();

    // The owner's own photos, kept apart.
    private final Map<String, Bitmap> locals = new HashMap<>();

    // Advanced on forget. A download that finishes after that is dropped.
    private int generation;

    Media(Inbox inbox) {
        this.inbox = inbox;
        // The budget is a sixth of the heap, in kilobytes. For example, a 192 MB heap gives
        // 201326592 / 1024 / 6 = 32768 KB. Capping at Integer.MAX_VALUE keeps the cast from
        // wrapping.
        int kilobytes = (int) Math.min(Integer.MAX_VALUE,
                Runtime.getRuntime().maxMemory() / 1024 / 6);
        pictures = new LruCache<String, Bitmap>(kilobytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Must be in the same unit as the budget (kilobytes). The floor of 1 keeps a
                // bitmap under 1 KB from counting as free.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    private static String key(String name, int maxSide) {
        return name + "@" + maxSide;
    }

    Bitmap cached(String name, int maxSide) {
        return name == null ? null : pictures.get(key(name, maxSide));
    }

    // Hands back a picture, downloading it if nobody has yet. Never blocks;
    // a loaded picture is handed back on the main thread.
    void picture(String name, int maxSide, Got<Bitmap> done) {
        if (name == null) {
            done.got(null);
            return;
        }
        String key = key(name, maxSide);
        Bitmap have = pictures.get(key);
        if (have != null) {
            done.got(have);
            return;
        }
        // Must run on the main thread. waiting is a plain HashMap that the post below also changes
        // there.
        List<Got<Bitmap>> queue = waiting.get(key);
        if (queue != null) {
            queue.add(done);
            return;
        }
        queue = new ArrayList<>();
        waiting.put(key, queue);
        queue.add(done);

        final Link link = inbox.link;
        // Taken now, so a forget() during the download can be told apart when the result arrives.
        final int generation = this.generation;
        pool.execute(() -> {
            Bitmap made = null;
            try {
                byte[] bytes = open(link, name);
                made = decode(bytes, maxSide);
            } catch (IOException | RuntimeException | GeneralSecurityException
                     | OutOfMemoryError stop) {
                // No picture; the callers get null.
            }
            Bitmap result = made;
            main.post(() -> {
                // A forget() since this started: the picture is dropped and the callers are never
                // called. The queue under this key, if any, is a newer request's and is left to it.
                if (generation != this.generation) return;
                List<Got<Bitmap>> callbacks = waiting.remove(key);
                // A null result isn't cached, so the next ask tries again.
                if (result != null) pictures.put(key, result);
                if (callbacks != null) for (Got<Bitmap> callback : callbacks) {
                    callback.got(result);
                }
            });
        });
    }

    // The phone's own photo, decoded off the main thread.
    void local(String uriText, int maxSide, Got<Bitmap> done) {
        String key = "local:" + uriText + "@" + maxSide;
        Bitmap have = locals.get(key);
        if (have != null) {
            done.got(have);
            return;
        }
        pool.execute(() -> {
            Bitmap made = null;
            try {
                byte[] bytes = readLocal(Uri.parse(uriText), 24 * 1024 * 1024);
                made = decode(bytes, maxSide);
            } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
            }
            Bitmap result = made;
            main.post(() -> {
                if (result != null) locals.put(key, result);
                done.got(result);
            });
        });
    }

    // A still picture for a video, as JPEG with its size.
    static final class Poster {
        final byte[] jpeg;
        final int w, h;
        Poster(byte[] jpeg, int w, int h) { this.jpeg = jpeg; this.w = w; this.h = h; }
    }

    // Takes one frame of a clip, scaled to fit POSTER_SIDE. Runs on the caller's thread.
    Poster poster(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        try {
            retriever.setDataSource(inbox.app, uri);
            String raw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Duration is in milliseconds, but getFrameAtTime takes microseconds. A 10 s clip
            // gives 10,000,000 here, then min(1 s, 2.5 s) = 1 s. With no duration, or one that
            // doesn't parse, the frame is taken from 0 or no poster is made.
            long micros = (raw == null ? 0 : Long.parseLong(raw)) * 1000;
            // A frame a quarter of the way in, but no later than one second.
            frame = retriever.getFrameAtTime(Math.min(1_000_000L, micros / 4),
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // No sync frame near that time; takes whatever frame the retriever picks.
            if (frame == null) frame = retriever.getFrameAtTime();
            if (frame == null) return null;

            // Only shrinks, never enlarges. For example, 1920×1080 gives 960 / 1920 = 0.5, so
            // 960×540.
            float ratio = Math.min(1f, (float) POSTER_SIDE / Math.max(frame.getWidth(), frame.getHeight()));
            Bitmap shown = frame;
            if (ratio < 1f) {
                shown = Bitmap.createScaledBitmap(frame,
                        Math.max(1, Math.round(frame.getWidth() * ratio)),
                        Math.max(1, Math.round(frame.getHeight() * ratio)), true);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            shown.compress(Bitmap.CompressFormat.JPEG, 80, out);
            Poster made = new Poster(out.toByteArray(), shown.getWidth(), shown.getHeight());
            // The scaled copy is freed here. The frame is freed in finally. Both can't be recycled
            // when they're the same bitmap.
            if (shown != frame) shown.recycle();
            return made.jpeg.length > 0 ? made : null;
        } catch (RuntimeException | OutOfMemoryError ignored) {
            // A clip that fails to read gets no poster.
            return null;
        } finally {
            if (frame != null) frame.recycle();
            // Caught so a failing release can't replace the value already returned.
            try { retriever.release(); } catch (RuntimeException | IOException ignored) {}
        }
    }

    // Reads a thing the phone already holds, with a ceiling, so a big file
    // isn't put whole into memory.
    byte[] readLocal(Uri uri, long cap) throws IOException {
        try (InputStream in = inbox.app.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("can't open it");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            long total = 0;
            int read;
            while ((read = in.read(buf)) > 0) {
                total += read;
                // Checked before writing, so the buffer never holds more than cap bytes.
                if (total > cap) throw new IOException("too big");
                out.write(buf, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static final int POSTER_SIDE = 960;

    // The type, name and size (-1 when unknown) of a thing the phone holds.
    static String[] describeLocal(ContentResolver resolver, Uri uri) {
        String type = resolver.getType(uri);
        String name = null;
        long size = -1;
        try (Cursor cursor = resolver.query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                if (!cursor.isNull(1)) size = cursor.getLong(1);
            }
        } catch (RuntimeException ignored) {
            // Some providers won't answer; the uri still serves.
        }
        if (name == null || name.isEmpty()) {
            String last = uri.getLastPathSegment();
            name = last != null ? last : "file";
        }
        if (type == null || type.isEmpty()) {
            // "IMG.JPG" looks up "jpg". A name with no dot looks up "", which finds nothing and
            // falls back to octet-stream.
            String dot = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
            String guess = MimeTypeMap.getSingleton().getMimeTypeFromExtension(dot);
            type = guess != null ? guess : "application/octet-stream";
        }
        // Callers read by position: 0 the type, 1 the name, 2 the size as decimal text ("-1" when
        // unknown).
        return new String[] {type, name, String.valueOf(size)};
    }

    // Keeps what has been downloaded, as the relay sent it, so it isn't fetched
    // again.
    void keepSealed(Link link, String name, byte[] sealed) {
        // The same file open() reads, so the next open skips the download.
        File file = sealedFile(link, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(sealed);
        } catch (IOException ignored) {
            // Fetched again next time. Nothing is lost.
        }
    }

    // Decodes a picture, scales it to fit maxSide if it's bigger, and
    // re-encodes it as JPEG at the given quality.
    static byte[] shrink(byte[] original, int maxSide, int quality) {
        // decode only halves in powers of two; the exact fit is done below. For example, 4000×3000
        // at maxSide 1600 decodes at 2000×1500, then 0.8 gives 1600×1200.
        Bitmap decoded = decode(original, maxSide);
        if (decoded == null) return null;
        Bitmap scaled = decoded;
        if (decoded.getWidth() > maxSide || decoded.getHeight() > maxSide) {
            float ratio = Math.min(
                    maxSide / (float) decoded.getWidth(),
                    maxSide / (float) decoded.getHeight());
            scaled = Bitmap.createScaledBitmap(decoded,
                    Math.max(1, Math.round(decoded.getWidth() * ratio)),
                    Math.max(1, Math.round(decoded.getHeight() * ratio)),
                    true);
            if (scaled != decoded) decoded.recycle();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // scaled is decoded itself when nothing was scaled, so this frees whichever bitmap is
        // left.
        scaled.recycle();
        return out.toByteArray();
    }

    // A picture's width and height, read from its header without decoding it;
    // {0, 0} when it isn't a picture.
    static int[] size(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return new int[] {0, 0};
        // Turned the way the photo is meant to be seen.
        int turn = rotation(bytes);
        // A quarter turn swaps the sides, so a 4000×3000 photo turned 90 reports {3000, 4000}.
        if (turn == 90 || turn == 270) return new int[] {options.outHeight, options.outWidth};
        return new int[] {options.outWidth, options.outHeight};
    }

    // A file's opened bytes as they are: no resizing, no orientation.
    void bytes(String name, Got<byte[]> done) {
        final Link link = inbox.link;
        final int generation = this.generation;
        pool.execute(() -> {
            byte[] opened = null;
            try {
                opened = open(link, name);
            } catch (IOException | RuntimeException | GeneralSecurityException
                     | OutOfMemoryError wrong) {
                // Not opened; the caller gets null.
            }
            byte[] result = opened;
            main.post(() -> {
                // A forget() since this started means the caller is never called.
                if (generation == this.generation) done.got(result);
            });
        });
    }

    // Writes opened bytes to a file in this app's cache so a player can read
    // it. Such files are deleted by forgetPlayable.
    File playable(byte[] opened, String name) throws IOException {
        File dir = new File(inbox.app.getCacheDir(), "play");
        if (!dir.isDirectory()) dir.mkdirs();
        // The time in the name gives each call its own file, so two plays of one file don't
        // overwrite each other.
        File file = new File(dir, "m" + System.nanoTime() + "." + Viewer.extension(name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(opened);
        }
        return file;
    }

    void forgetPlayable() {
        File[] files = new File(inbox.app.getCacheDir(), "play").listFiles();
        if (files != null) for (File file : files) file.delete();
    }

    // Everything fetched, and nothing kept: the caches, the files on disk, and
    // any download still arriving.
    void forget() {
        // Bumped first, so any download that posts after this is dropped.
        generation++;
        pictures.evictAll();
        locals.clear();
        // Callers still waiting on picture() are never called back.
        waiting.clear();
        // The deletes run on the pool to keep disk work off the main thread.
        pool.execute(() -> {
            File[] files = sealedDir().listFiles();
            if (files != null) for (File file : files) file.delete();
            forgetPlayable();
        });
    }

    // Downloaded files, kept as the relay sent them rather than decrypted.
    private File sealedDir() {
        File dir = new File(inbox.app.getCacheDir(), "sealed");
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    File sealedFile(Link link, String name) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(Crypto.utf8(link.tid + "\n" + name));
            // The same inbox and name always map to the same file. The first 32 hex digits keep
            // 128 bits of the digest.
            return new File(sealedDir(), Crypto.hex(digest).substring(0, 32) + ".enc");
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(impossible);
        }
    }

    // Reads, downloading only when there's no cached copy. A cached file that
    // fails to open isn't trusted and isn't kept.
    private byte[] open(Link link, String name) throws IOException, GeneralSecurityException {
        if (link == null) throw new IOException("not linked");
        String[] parts = Opener.fileOf(name);
        // The name must split and its first part must match this link's tid before anything is
        // read or fetched.
        if (parts == null || !parts[0].equals(link.tid)) {
            throw new IOException("That file isn't one of this inbox's.");
        }
        File cached = sealedFile(link, name);
        byte[] kept = null;
        if (cached.isFile()) {
            try {
                kept = Files.readAllBytes(cached.toPath());
            } catch (IOException ignored) {
                // Fetched again below.
            }
        }
        if (kept != null) {
            try {
                return link.openFile(kept, parts[2]);
            } catch (GeneralSecurityException stale) {
                cached.delete();
            }
        }
        // An answer with no url gives "", which fileUrl refuses.
        byte[] sealed = download(fileUrl(link,
                new Hedy(link).get("/v2/media?p=" + Inbox.enc(name)).optString("url", "")));
        // Opened before it's written, so a download that doesn't open is never kept.
        byte[] plain = link.openFile(sealed, parts[2]);
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(sealed);
        } catch (IOException ignored) {
            // Fetched again next time. Nothing is lost.
        }
        return plain;
    }

    // Where a download may go: any https address, a path on the relay, or an
    // address with the relay's own origin.
    static String fileUrl(Link link, String url) throws IOException {
        if (url.startsWith("https://")) return url;
        String relay = link.server;
        // "//host/path" is scheme-relative and would name another host, so it isn't treated as a
        // relay path.
        if (url.startsWith("/") && !url.startsWith("//")) {
            return relay + url;
        }
        if (sameOrigin(relay, url)) return url;
        throw new IOException("That file's address isn't one this app opens.");
    }

    private static boolean sameOrigin(String a, String b) {
        try {
            URL ua = new URL(a);
            URL ub = new URL(b);
            return ua.getProtocol().equalsIgnoreCase(ub.getProtocol())
                    && ua.getHost().equalsIgnoreCase(ub.getHost())
                    && ua.getPort() == ub.getPort();
        } catch (IOException notUrl) {
            return false;
        }
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection conn = Tor.open(new URL(url), 15000, 60000);
        try {
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            // Only 200 is accepted; other 2xx answers such as 206 fail too.
            if (code != 200) throw new IOException("Could not load it (" + code + ").");
            // -1 when the server sends no length. The loop below then enforces the limit.
            long declared = conn.getContentLengthLong();
            if (declared > MAX_BYTES) throw new IOException("That file is too big to open here.");
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(
                        declared > 0 ? (int) declared : 65536);
                byte[] buf = new byte[16384];
                long total = 0;
                int read;
                while ((read = in.read(buf)) > 0) {
                    total += read;
                    if (total > MAX_BYTES) throw new IOException("That file is too big to open here.");
                    out.write(buf, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }

    // Decodes with the largest power-of-two downsampling that still keeps the
    // width at least maxSide (and the height at least 64), and never leaves a
    // side above DECODE_SIDE_MAX.
    static Bitmap decode(byte[] bytes, int maxSide) {
        if (bytes == null) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        // Clamped to 64..DECODE_SIDE_MAX. maxSide 10 gives 64, and maxSide 5000 gives 3200.
        int wanted = Math.max(64, Math.min(maxSide, DECODE_SIDE_MAX));
        int scale = 1;
        // For example, 4000×3000 at maxSide 1000 stops at scale 4 (1000 wide), since scale 8 would
        // give 500.
        while (bounds.outWidth / (scale * 2) >= wanted
                && bounds.outHeight / (scale * 2) >= 64) {
            scale *= 2;
        }
        // For very long pictures: 12000×800 at maxSide 3200 gets scale 2 above (6000 wide), then 4
        // here (3000).
        while (Math.max(bounds.outWidth, bounds.outHeight) / scale > DECODE_SIDE_MAX) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) return null;
        // Turned upright as the EXIF orientation says.
        int turn = rotation(bytes);
        if (turn != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(turn);
            // A 90 or 270 turn swaps the sides, so a decoded 1000×750 becomes 750×1000.
            Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (upright != bitmap) bitmap.recycle();
            return upright;
        }
        return bitmap;
    }

    private static int rotation(byte[] bytes) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(bytes));
            // Only plain rotations are applied. Mirrored orientations fall to 0 and are shown as
            // stored.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException | RuntimeException ignored) {
            // A picture with no readable EXIF is treated as upright.
            return 0;
        }
    }
}
