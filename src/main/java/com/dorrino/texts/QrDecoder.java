/*
 * Copies the luminance plane of a camera frame into a byte array, hands it to ZXing's QR reader
 * through a hybrid binarizer and returns the decoded text; ours then tells whether that text is a
 * linking code.
 */
package com.dorrino.texts;

import android.media.Image;

import java.nio.ByteBuffer;
import java.util.Locale;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** Reads a QR code from a camera frame with ZXing, and tells whether it is a linking code. */
final class QrDecoder {

    private QrDecoder() {}

    /** The text of the QR code in a YUV_420_888 frame, or null when there is none. Only the
     *  luminance (Y) plane is read; the caller closes the image. */
    static String decode(Image image) {
        Image.Plane y = image.getPlanes()[0];
        int width = image.getWidth(), height = image.getHeight(), stride = y.getRowStride();
        ByteBuffer buffer = y.getBuffer();
        // The last row may stop short of the stride; the rest stays zero and is never read.
        byte[] data = new byte[stride * height];
        buffer.get(data, 0, Math.min(buffer.remaining(), data.length));
        // Rows lie stride bytes apart, so stride is the data width and width the crop, which
        // leaves any row padding out of the picture.
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, stride, height, 0, 0, width, height, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException none) {
            return null;
        }
    }

    /** Whether Linker takes this code, or can name it as an older one. */
    static boolean ours(String text) {
        // The prefix test ignores case and surrounding spaces, so a lower-case " dorrino:" code
        // counts too.
        return text != null && (Linker.parse(text) != null
                || text.trim().toUpperCase(Locale.US).startsWith("DORRINO:"));
    }
}
