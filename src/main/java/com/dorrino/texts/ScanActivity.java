/*
 * Shows a live back-camera preview under a dimmed square viewfinder, decodes camera frames with
 * QrDecoder, and returns the text of the first accepted code as the activity result, or
 * RESULT_TYPE if the user chooses to type instead. onResume either asks for camera permission or
 * calls start(), which creates a background handler thread and waits for the preview surface.
 * open() then picks a camera and an output size, creates the ImageReader and opens the device, and
 * session() sets up a repeating request that feeds both the preview and the reader. Frames arrive
 * in frame() on the background thread, and UI changes are posted back with runOnUiThread. stop()
 * in onPause tears everything down, and the camera callbacks check the reader and camera fields
 * under the activity's lock, so a late open or configure after stop() does nothing.
 */
package com.dorrino.texts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** Scans the code shown by Paigr Relay with the camera. */
public class ScanActivity extends Activity {
    /** Key of the scanned text in the result; RESULT_TYPE means the user chose to type it instead. */
    static final String EXTRA_TEXT = "text";
    static final int RESULT_TYPE = RESULT_FIRST_USER;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores any answer
     * that carries a different code.
     */
    private static final int ASK_CAMERA = 1;

    private TextureView preview;
    private TextView hint;

    /**
     * Background thread for camera callbacks and frame decoding; null means stopped, and open()
     * refuses to run while it is null.
     */
    private HandlerThread thread;
    private Handler handler;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader reader;
    /**
     * Frame size chosen by pick(); fit() does nothing until it is set.
     */
    private Size size;

    /**
     * Set once the first accepted code is read, so later frames are skipped and only one result is
     * delivered even if two frames decode at once.
     */
    private final AtomicBoolean done = new AtomicBoolean();
    /** Throttles the hint we show when a code is read that is not ours. */
    private volatile long saidNotOurs;
    /** Set when the camera is refused, so coming back from the prompt does not ask again. */
    private boolean refused;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff000000);

        preview = new TextureView(this);
        root.addView(preview, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Children stack in the order they are added, so the overlay sits above the preview and
        // the top and bottom bars sit above both.
        root.addView(new Frame(this), new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Ui ui = new Ui(this);

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        int edge = dp(24);
        bottom.setPadding(edge, edge, edge, edge + dp(8));

        hint = ui.label("Point the camera at the code on Paigr Relay.", 15.5f, Ui.BOLD, 0xffffffff);
        hint.setGravity(Gravity.CENTER);
        bottom.addView(hint);

        TextView typed = ui.pill("Type the code instead", R.drawable.ic_keyboard,
            ui.rounded(0x33ffffff, 23f), 0xffffffff, view -> { setResult(RESULT_TYPE); finish(); });
        LinearLayout.LayoutParams raised = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        raised.topMargin = dp(16);
        bottom.addView(typed, raised);

        root.addView(bottom, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(4), dp(8), dp(24), dp(8));
        top.addView(ui.iconButton(R.drawable.ic_back, "Back", 0xffffffff, view -> finish()));
        TextView title = ui.label("Scan the code", 20f, Ui.BLACK, 0xffffffff);
        title.setPadding(dp(6), 0, 0, 0);
        top.addView(title);
        root.addView(top, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        root.setFitsSystemWindows(true);
        setContentView(root);
        // Default result, so leaving through Back or the back button without a scan reports a
        // cancel.
        setResult(RESULT_CANCELED);
    }

    @Override protected void onResume() {
        super.onResume();
        // Denying the prompt pauses and resumes the activity, so without the refused check this
        // branch would ask again on every resume.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!refused) requestPermissions(new String[] { Manifest.permission.CAMERA }, ASK_CAMERA);
        } else {
            // Also runs after a return from settings with permission granted; thread is null after
            // stop(), so start() rebuilds it.
            start();
        }
    }

    @Override protected void onPause() {
        stop();
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(int asked, String[] names, int[] result) {
        super.onRequestPermissionsResult(asked, names, result);
        if (asked != ASK_CAMERA) return;
        // An empty result array, as from an interrupted prompt, is treated as a refusal.
        if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
            start();
        } else {
            refused = true;
            hint.setText("Paigr needs the camera to scan the code. You can type the code instead.");
        }
    }

    private void start() {
        // start() can run both from the permission answer and from the next onResume; the thread
        // is made only once, and open() checks reader so the camera is not opened twice.
        if (thread == null) {
            thread = new HandlerThread("texts-scan");
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        // On a resume the surface usually still exists, so the camera opens at once without
        // waiting for the listener.
        if (preview.isAvailable()) {
            open();
            return;
        }

        // The TextureView is not ready the first time through, which is normal: its surface
        // arrives on the callback, and that is when there is something to open the camera against.
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                open();
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // A new view size changes the crop, so the transform is recomputed.
                fit();
            }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });
    }

    private void open() {
        // A camera that is already open or opening (its reader is made first) is not opened again,
        // and nothing opens once stop() has run.
        if (reader != null || thread == null) return;

        CameraManager manager = getSystemService(CameraManager.class);
        try {
            String id = null;
            // The first back-facing camera wins and ends the loop; until one is found, the first
            // camera listed is kept as a fallback, so a front-only phone still scans.
            for (String candidate : manager.getCameraIdList()) {
                CameraCharacteristics traits = manager.getCameraCharacteristics(candidate);
                Integer facing = traits.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    id = candidate;
                    break;
                }
                if (id == null) id = candidate;
            }
            if (id == null) {
                problem("This phone has no camera Paigr can use. You can type the code instead.");
                return;
            }

            CameraCharacteristics traits = manager.getCameraCharacteristics(id);
            StreamConfigurationMap map = traits.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // With no configuration map, pick(null) falls back to 1280x720.
            Size[] outputs = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
            size = pick(outputs);

            // The image reader is what hands us frames to decode; the texture is only for looking
            // at, and draws them for us.
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            // Frames are delivered on the background handler, so decoding never blocks the UI
            // thread.
            reader.setOnImageAvailableListener(this::frame, handler);

            manager.openCamera(id, new CameraDevice.StateCallback() {
                /** stop() drops the reader, so a device that opens after it is closed at once. */
                final ImageReader opening = reader;
                @Override public void onOpened(CameraDevice device) {
                    // Held against stop() on the UI thread, as in onConfigured.
                    synchronized (ScanActivity.this) {
                        // If stop() ran or open() made a new reader, opening no longer matches and
                        // the stale device is closed at once rather than left holding the camera.
                        if (reader != opening) { device.close(); return; }
                        camera = device;
                        session();
                    }
                }
                @Override public void onDisconnected(CameraDevice device) {
                    device.close();
                    camera = null;
                }
                @Override public void onError(CameraDevice device, int code) {
                    device.close();
                    camera = null;
                    problem("The camera couldn't start. Close other camera apps and try again, "
                        + "or type the code instead.");
                }
            }, handler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            problem("The camera couldn't start. You can type the code instead.");
        }
    }

    /** The output size closest to 1280x720, preferring 16:9 ones. */
    private static Size pick(Size[] outputs) {
        if (outputs == null || outputs.length == 0) return new Size(1280, 720);
        // Scores are distances from 921600 pixels, plus 100000 for anything not exactly 16:9. For
        // example, 1920x1080 scores 1152000 and 960x720 scores 230400 + 100000 = 330400, so
        // 960x720 wins. The penalty only decides between sizes of similar area.
        Size best = outputs[0];
        long bestScore = Long.MAX_VALUE;
        for (Size candidate : outputs) {
            long area = (long) candidate.getWidth() * candidate.getHeight();
            long score = Math.abs(area - (1280L * 720L));
            int w = candidate.getWidth(), h = candidate.getHeight();
            if (w * 9 != h * 16) score += 100_000;
            if (score < bestScore) { bestScore = score; best = candidate; }
        }
        return best;
    }

    private void session() {
        try {
            SurfaceTexture texture = preview.getSurfaceTexture();
            if (texture == null || camera == null) return;
            // Makes preview buffers the same size as the reader frames, so fit() can compute the
            // crop from size alone.
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            Surface previewSurface = new Surface(texture);
            // session() runs on the background handler (from onOpened), but setTransform must run
            // on the UI thread.
            runOnUiThread(this::fit);

            camera.createCaptureSession(Arrays.asList(previewSurface, reader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession configured) {
                    synchronized (ScanActivity.this) {
                        // camera is null once stop() has run, so a session configured after that
                        // is neither stored nor started.
                        if (camera == null) return;
                        session = configured;
                        try {
                            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            // The request targets both surfaces, so the reader gets the same
                            // stream the user sees.
                            request.addTarget(previewSurface);
                            request.addTarget(reader.getSurface());
                            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            configured.setRepeatingRequest(request.build(), null, handler);
                        } catch (CameraAccessException | IllegalStateException e) {
                            problem("The camera stopped. You can type the code instead.");
                        }
                    }
                }
                @Override public void onConfigureFailed(CameraCaptureSession failed) {
                    problem("The camera couldn't start. You can type the code instead.");
                }
            }, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            problem("The camera couldn't start. You can type the code instead.");
        }
    }

    /** Keep the picture undistorted: cover the view, crop what overflows. */
    private void fit() {
        if (size == null || preview.getWidth() == 0) return;
        float wide = preview.getWidth(), high = preview.getHeight();
        float frameW = size.getWidth(), frameH = size.getHeight();
        // Camera frames are landscape, so in a portrait view their width and height are swapped
        // before the aspects are compared.
        if (high >= wide) { float s = frameW; frameW = frameH; frameH = s; }

        float scaleX = 1f, scaleY = 1f;
        float want = frameW / frameH;
        float have = wide / high;
        // The side whose aspect falls short is stretched until the picture covers the view. For
        // example, 720x1280 in a 1080x2340 view: want 0.5625 > have 0.4615, so scaleX is about
        // 1.22 and the sides overflow and are cropped.
        if (want > have) scaleX = want / have; else scaleY = have / want;

        Matrix matrix = new Matrix();
        // Scaling about the view's centre keeps the crop even on both sides.
        matrix.setScale(scaleX, scaleY, wide / 2f, high / 2f);
        preview.setTransform(matrix);
    }

    private void frame(ImageReader source) {
        // Takes the newest frame and drops older ones, so decoding never falls behind the camera.
        Image image = source.acquireLatestImage();
        if (image == null) return;
        try {
            // The image is still closed by the finally block on this early return; the reader
            // holds only two images, and without closing them it would stop delivering frames.
            if (done.get()) return;
            String found = QrDecoder.decode(image);
            if (found == null) return;
            if (!QrDecoder.ours(found)) {
                long now = System.currentTimeMillis();
                // saidNotOurs starts at 0, so the first foreign code shows the hint at once; after
                // that it is shown at most every 3000 ms.
                if (now - saidNotOurs > 3000) {
                    saidNotOurs = now;
                    runOnUiThread(() -> hint.setText("That isn't a code from Paigr Relay. Scan the code it shows."));
                }
                return;
            }
            // Only the thread that flips done from false to true posts the result; a second frame
            // that got past the earlier check returns here.
            if (!done.compareAndSet(false, true)) return;
            runOnUiThread(() -> {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_TEXT, found.trim()));
                finish();
            });
        } finally {
            image.close();
        }
    }

    private void problem(String words) {
        // Called from camera callbacks on the background thread, so the text change is posted to
        // the UI thread.
        runOnUiThread(() -> hint.setText(words));
    }

    /**
     * Synchronized with onOpened and onConfigured, so a callback sees either the old fields or the
     * nulled ones, never a half-closed state.
     */
    private synchronized void stop() {
        // Closing a session whose device has already failed can throw; teardown continues
        // regardless.
        try { if (session != null) session.close(); } catch (RuntimeException ignored) {}
        session = null;
        if (camera != null) camera.close();
        camera = null;
        if (reader != null) reader.close();
        // Nulling reader both allows a later open() and tells a pending onOpened to close its
        // device.
        reader = null;
        // quitSafely lets callbacks already queued finish; handler is dropped so nothing new is
        // posted to it.
        if (thread != null) thread.quitSafely();
        thread = null;
        handler = null;
    }

    /**
     * For example, at density 2.75, dp(24) is 66 pixels.
     */
    private int dp(int d) { return Math.round(d * getResources().getDisplayMetrics().density); }

    /** Darkens the whole view except a square window, and draws corner marks around that window. */
    static final class Frame extends View {
        private final Paint dim = new Paint(), edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path hole = new Path();

        Frame(Context c) {
            super(c);
            dim.setColor(0x99000000);
            edge.setColor(0xff8fd8dd);
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(c.getResources().getDisplayMetrics().density * 6);
            edge.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // For example, a 1000x2000 view gives a 700-pixel window with left 150 and top (2000 -
            // 700) / 2.4 ≈ 542, which sits above the centred 650.
            float side = Math.min(w, h) * 0.7f;
            float left = (w - side) / 2f;
            float top = (h - side) / 2.4f;
            RectF window = new RectF(left, top, left + side, top + side);

            hole.reset();
            hole.addRect(0, 0, w, h, Path.Direction.CW);
            // The window is wound opposite to the full-view rectangle, so under the default
            // winding fill it becomes a hole that stays undimmed.
            hole.addRoundRect(window, 24f, 24f, Path.Direction.CCW);
            canvas.drawPath(hole, dim);

            // Each corner mark has two lines of length side / 7 that meet at a corner of the
            // window.
            float arm = side / 7f;
            canvas.drawLine(window.left, window.top + arm, window.left, window.top, edge);
            canvas.drawLine(window.left, window.top, window.left + arm, window.top, edge);
            canvas.drawLine(window.right - arm, window.top, window.right, window.top, edge);
            canvas.drawLine(window.right, window.top, window.right, window.top + arm, edge);
            canvas.drawLine(window.left, window.bottom - arm, window.left, window.bottom, edge);
            canvas.drawLine(window.left, window.bottom, window.left + arm, window.bottom, edge);
            canvas.drawLine(window.right - arm, window.bottom, window.right, window.bottom, edge);
            canvas.drawLine(window.right, window.bottom, window.right, window.bottom - arm, edge);
        }
    }
}
