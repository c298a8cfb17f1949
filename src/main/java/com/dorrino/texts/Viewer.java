/*
 * Shows one message's media over the app's screens in a single black frame that stacks a picture,
 * a video player with controls, a card describing a file, a status line and a top bar with Close
 * and Save. open() first clears the frame with stop(), records the message in shown, then picks a
 * path by the media's kind: a still picture, a video or other playable clip fetched and then
 * played, or just the file card. Every load finishes through a callback that checks the message is
 * still shown, so a late answer for a closed or replaced message changes nothing. close() hides
 * the frame and gives the system bars back their app colours, and the static save() writes the
 * file or its preview into Downloads.
 */
package com.dorrino.texts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One message's picture, video, voice message or file, whole screen on a dark ground. It lies
 * over the screens rather than on the back stack; Back closes it.
 */
final class Viewer extends Screen {

    /**
     * The root view, laid over everything and hidden until a message is opened.
     */
    private final FrameLayout frame;
    private final Ui.Picture picture;
    private final VideoView video;
    private final MediaController controls;
    private final LinearLayout card;
    private final Ui.Row about;
    private final TextView status;
    private final LinearLayout bar;
    /**
     * The bar's save button, kept visible only when the message has a file path or a preview to
     * fetch.
     */
    private final View keep;

    /** The message shown, or null when closed; a load that finishes for another is dropped. */
    private Model.Msg shown;

    /**
     * Children are added picture, video, card, status, bar, so later ones draw above earlier ones
     * and the bar stays on top of the media.
     */
    Viewer(MainActivity activity) {
        super(activity);
        frame = new FrameLayout(activity);
        frame.setBackgroundColor(Color.BLACK);
        frame.setClickable(true);           // taps stay here, off the screen below
        frame.setVisibility(View.GONE);

        picture = new Ui.Picture(ui, 0);
        // Starts at zero size; fit() gives it its real size once both a bitmap and the frame's
        // size are known.
        frame.addView(picture, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
        // Sized to the picture whenever the frame is laid out, so it shows whole.
        frame.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> fit());

        video = new VideoView(activity);
        video.setVisibility(View.GONE);
        frame.addView(video, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        controls = new MediaController(activity);
        video.setMediaController(controls);

        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(ui.rounded(ui.surface, 18));
        // Keeps the rows' ripples inside the rounded corners.
        ui.clip(card, 18);
        about = ui.row(R.drawable.ic_file, Ui.BRAND.base, "", null);
        card.addView(about.view);
        card.addView(ui.row(R.drawable.ic_save, Ui.BRAND.base, "Save to Downloads",
                v -> save(activity, shown)).view);
        card.setVisibility(View.GONE);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        cp.setMargins(ui.dp(24), 0, ui.dp(24), 0);
        frame.addView(card, cp);

        status = ui.label("", 15, Ui.MEDIUM, 0xCCFFFFFF);
        status.setGravity(Gravity.CENTER);
        frame.addView(status, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setMinimumHeight(ui.dp(56));
        bar.addView(ui.iconButton(R.drawable.ic_close, "Close", Color.WHITE,
                v -> activity.onBackPressed()));
        // A weighted empty view that pushes the save button to the bar's right end.
        bar.addView(new View(activity), new LinearLayout.LayoutParams(0, 0, 1));
        keep = ui.iconButton(R.drawable.ic_save, "Save to Downloads", Color.WHITE,
                v -> save(activity, shown));
        bar.addView(keep);
        frame.addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        root = frame;
    }

    /**
     * Only the top inset is used, so the bar's buttons sit below the status bar; the bottom inset
     * and the keyboard flag are ignored here.
     */
    @Override void insets(int top, int bottom, boolean keyboard) {
        int side = ui.dp(4);
        bar.setPadding(side, top, side, 0);
    }

    boolean isOpen() { return shown != null; }

    /** Shows the message's media: a picture whole, a video or voice message playing, else what the file is. */
    void open(Model.Msg msg) {
        Model.Media media = msg.media;
        if (media == null) return;
        // stop() nulls shown before shown is set to msg, so a load still pending for the previous
        // message fails its msg == shown check.
        stop();
        shown = msg;
        Window window = activity.getWindow();
        Ui.bars(window, Color.BLACK, true);
        WindowInsetsController bars = window.getInsetsController();
        // Clears both light-bar flags so the system icons draw light on the black frame; the
        // controller can be null, hence the check.
        if (bars != null) bars.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        frame.setVisibility(View.VISIBLE);
        frame.bringToFront();
        keep.setVisibility(media.path != null || media.preview != null ? View.VISIBLE : View.GONE);
        status.setText("Loading…");
        status.setVisibility(View.VISIBLE);
        String kind = media.kind();
        // A video with neither a remote path nor a local uri has only its preview, so it is shown
        // as a still; passing false makes showPicture load that preview.
        boolean still = "Picture".equals(kind)
                || "Video".equals(kind) && media.path == null && media.localUri == null;
        if (still) {
            showPicture(msg, media, "Picture".equals(kind));
            return;
        }
        // Everything but a video gets the card; the bar's save button is hidden because the card
        // has its own save row. Kinds other than Attachment carry on below and are played with the
        // card showing.
        if (!"Video".equals(kind)) {
            // A file that can't be shown here: what it is, and a way to keep it.
            about.title.setText(fileName(msg.ts, media.mime));
            // For example an attachment of 1536 bytes reads "Attachment, 1.5 KB"; with no size
            // known only the kind is shown.
            about.sub(kind + (media.bytes > 0 ? ", " + Format.bytes(media.bytes) : ""));
            card.setVisibility(View.VISIBLE);
            keep.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
        }
        if ("Attachment".equals(kind)) return;
        if (media.path == null) {
            // The phone's own clip, not sent yet, or nothing to play.
            if (media.localUri != null) play(Uri.parse(media.localUri));
            return;
        }
        // The bytes come back asynchronously; a null result and an IOException from playable()
        // both end as the same message on the status line.
        inbox.media.bytes(media.path, opened -> {
            if (msg != shown) return;
            try {
                if (opened == null) throw new IOException("not opened");
                play(Uri.fromFile(inbox.media.playable(opened, media.mime)));
            } catch (IOException failed) {
                status.setText("Couldn't open it.");
                status.setVisibility(View.VISIBLE);
            }
        });
    }

    // The phone's own photo, else the whole picture with its preview shown while that loads.
    private void showPicture(Model.Msg msg, Model.Media media, boolean photo) {
        android.util.DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // The longest screen edge, so the decoded bitmap is large enough whichever way the phone
        // is turned.
        int side = Math.max(screen.widthPixels, screen.heightPixels);
        // Shared callback for the final picture; a result for a message no longer shown is
        // dropped.
        Media.Got<Bitmap> whole = b -> {
            if (msg == shown) show(b);
        };
        if (photo && media.localUri != null) {
            inbox.media.local(media.localUri, side, whole);
            return;
        }
        // Null when the still stands for a video, so only the preview is ever loaded.
        String full = photo ? media.path : null;
        if (media.preview != null && full != null) {
            // The preview stays only until the whole picture is in.
            inbox.media.picture(media.preview, side, b -> {
                // Shown only if the whole picture has not landed first, so a slow preview never
                // replaces it.
                if (msg == shown && b != null && picture.getBitmap() == null) show(b);
            });
        }
        inbox.media.picture(full != null ? full : media.preview, side, whole);
    }

    private void show(Bitmap b) {
        // A failed load says so only when nothing is on screen, so a missing whole picture leaves
        // an already shown preview in place.
        if (b == null) {
            if (picture.getBitmap() == null) status.setText("Couldn't load it.");
            return;
        }
        picture.setBitmap(b);
        status.setVisibility(View.GONE);
        fit();
    }

    // Scales the picture to fit the frame whole, keeping its shape.
    private void fit() {
        Bitmap b = picture.getBitmap();
        int w = frame.getWidth(), h = frame.getHeight();
        if (b == null || w == 0 || h == 0) return;
        // For example a 1080×1920 frame and a 4000×3000 bitmap give scale min(0.27, 0.64) = 0.27,
        // so the picture becomes 1080×810.
        float scale = Math.min((float) w / b.getWidth(), (float) h / b.getHeight());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) picture.getLayoutParams();
        int pw = Math.round(b.getWidth() * scale), ph = Math.round(b.getHeight() * scale);
        // fit() runs from the frame's layout listener, so setting unchanged params again would ask
        // for another layout each pass; this check stops that.
        if (lp.width == pw && lp.height == ph) return;
        lp.width = pw;
        lp.height = ph;
        picture.setLayoutParams(lp);
    }

    private void play(Uri uri) {
        status.setVisibility(View.GONE);
        video.setVisibility(View.VISIBLE);
        // A timeout of 0 keeps the controls up until they are hidden.
        video.setOnPreparedListener(player -> controls.show(0));
        video.setVideoURI(uri);
        video.start();
    }

    // Stops playing and clears what was shown.
    private void stop() {
        shown = null;
        video.stopPlayback();
        controls.hide();
        video.setVisibility(View.GONE);
        picture.setBitmap(null);
        card.setVisibility(View.GONE);
    }

    void close() {
        // close() can run when nothing is open; the bar colours are restored only if a message was
        // shown.
        boolean was = shown != null;
        stop();
        frame.setVisibility(View.GONE);
        // Drops the playable file made for the video, whether or not one was made.
        inbox.media.forgetPlayable();
        if (!was) return;
        Window window = activity.getWindow();
        Ui.statusBar(window, Color.TRANSPARENT, ui.dark);
        Ui.navBar(window, ui.bg, ui.dark);
        activity.bars();
    }

    /** Fetches the message's file (its preview when only that is held) and writes it to Downloads. */
    static void save(MainActivity activity, Model.Msg msg) {
        // msg and its media must be non-null, since both are dereferenced here.
        Model.Media media = msg.media;
        // A preview is always a JPEG, whatever the file it stands for.
        boolean whole = media.path != null;
        // A file keeps its own type, or application/octet-stream when that is empty; a preview is
        // saved as image/jpeg.
        String mime = whole && !media.mime.isEmpty() ? media.mime : whole ? "application/octet-stream" : "image/jpeg";
        activity.inbox.media.bytes(whole ? media.path : media.preview, opened -> {
            if (opened == null) {
                activity.say("Couldn't get that file. Try again when online.", 3000);
                return;
            }
            String name = fileName(msg.ts, mime);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, name);
            values.put(MediaStore.Downloads.MIME_TYPE, mime);
            ContentResolver resolver = activity.getContentResolver();
            Uri saved = null;
            try {
                // The Downloads entry is made first and then filled; if writing fails, the
                // half-made entry is deleted in the catch.
                saved = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (saved == null) throw new IOException("no room in Downloads");
                try (OutputStream out = resolver.openOutputStream(saved)) {
                    if (out == null) throw new IOException("can't write it");
                    out.write(opened);
                }
                activity.say("Saved to Downloads as " + name + ".", 3000);
            } catch (IOException | RuntimeException failed) {
                if (saved != null) resolver.delete(saved, null, null);
                activity.say("Couldn't save it to Downloads.", 3000);
            }
        });
    }

    // For example "Texts_20240501_093012.jpg", from when the message was sent.
    private static String fileName(long ts, String mime) {
        // A new formatter per call, in the device's time zone; Locale.US keeps the digits ASCII.
        return "Texts_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(ts))
                + "." + extension(mime);
    }

    /** A file extension for a MIME type or a file name; "bin" when neither gives one. */
    static String extension(String name) {
        // A null name is treated as empty, and lowercasing lets MIME types match however they were
        // written.
        String type = name == null ? "" : name.trim().toLowerCase(Locale.US);
        String known = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        if (known != null) return known;
        // "image/png" gives "png", "clip.MP4" gives "mp4".
        String tail = type.substring(Math.max(type.lastIndexOf('/'), type.lastIndexOf('.')) + 1);
        return tail.matches("[a-z0-9]{1,8}") ? tail : "bin";
    }
}
