// Stand-in for the phone's back camera under Robolectric: it lists one back camera, and hands the
// ImageReader the scanner opens a YUV_420_888 frame (luminance in plane 0, with a row stride) that
// shows a QR code of a given text, as the camera streams it. It is the ImageReader's Robolectric shadow
// (so public, as Robolectric asks): use with @Config(shadows = CameraFrames.class).
package com.dorrino.texts;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;

/** The camera's side of the image reader last opened: the frame waiting there, if any. */
@Implements(ImageReader.class)
public class CameraFrames extends ShadowImageReader {
    static volatile CameraFrames latest;
    private final AtomicReference<Image> waiting = new AtomicReference<>();
    @RealObject private ImageReader reader;

    public CameraFrames() { latest = this; }

    /** The phone gets a back camera. */
    static void plugIn(Context context) {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(back)).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        ((ShadowCameraManager) Shadow.extract(context.getSystemService(CameraManager.class))).addCamera("0", back);
    }

    /** The camera points at a QR code of this text: one frame reaches the open reader and its listener. */
    static void show(String text) throws WriterException {
        CameraFrames camera = latest;
        camera.waiting.set(new Frame(text, camera.reader.getWidth(), camera.reader.getHeight()));
        Surface s = camera.reader.getSurface();
        s.unlockCanvasAndPost(s.lockCanvas(null));
    }

    @Implementation protected Image acquireLatestImage() { return waiting.getAndSet(null); }

    /** A frame of the QR code, dark modules on a light ground, centred at half the frame's height. */
    static final class Frame extends Image {
        private final int width, height;
        private final Plane[] planes;

        Frame(String text, int width, int height) throws WriterException {
            this.width = width;
            this.height = height;
            int side = height / 2, stride = width + 64, left = (width - side) / 2, top = (height - side) / 2;
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            // The last row stops at the width, as a camera's buffer does.
            byte[] y = new byte[stride * (height - 1) + width];
            Arrays.fill(y, (byte) 0xe0);
            for (int r = 0; r < side; r++) {
                for (int c = 0; c < side; c++) if (qr.get(c, r)) y[(top + r) * stride + left + c] = 0x18;
            }
            byte[] chroma = new byte[width * height / 2 - 1];
            Arrays.fill(chroma, (byte) 0x80);
            planes = new Plane[] { plane(y, stride, 1), plane(chroma, width, 2), plane(chroma, width, 2) };
        }

        private static Plane plane(byte[] bytes, int rowStride, int pixelStride) {
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return pixelStride; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        /**
         * The clock is read on every call, so one frame reports a different time each time it is
         * asked. A real Image keeps the single timestamp of its capture.
         */
        @Override public long getTimestamp() { return System.nanoTime(); }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        /**
         * Closing does nothing here, so the planes stay readable after close. A real Image frees
         * its buffers and throws IllegalStateException when used after close.
         */
        @Override public void close() {}
    }
}
