/*
 * Turns raw camera pixel buffers into JPEG bytes. Both encode overloads reduce their input to a
 * byte array of pixel data. MvsPixelConvert turns that array into a BGR OpenCV Mat for the given
 * format, and OpenCV's imencode compresses the Mat at a quality derived from a 0–1 float. Every
 * failure reaches the caller as an IOException, and any converted Mat is released after the encode
 * attempt.
 */
package io.github.solrevia.vision.media.v2.preview;

import io.github.solrevia.vision.media.v2.frame.PixelFormat;
import io.github.solrevia.vision.media.v2.mvs.MvsPixelConvert;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.opencv_core.Mat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JPEG encoding via OpenCV {@code imencode}. Input pixels are converted by
 * {@link MvsPixelConvert} to a BGR {@link Mat}, which is then passed to OpenCV.
 */
public final class JpegEncoder {

    private static final Logger log = LoggerFactory.getLogger(JpegEncoder.class);

    /**
     * Only static methods; no instances.
     */
    private JpegEncoder() {}

    public static byte[] encode(byte[] pixels,
                                int length,
                                int width,
                                int height,
                                PixelFormat format,
                                float quality) throws IOException {
        if (pixels == null || width <= 0 || height <= 0) {
            throw new IOException("invalid image: " + width + "x" + height);
        }
        // length is clamped to between 0 and the array size, and the array is copied only when the
        // result is shorter. For a 1000-byte array, 800 copies 800 bytes, 2000 uses the whole
        // array uncopied, and a negative length gives an empty array.
        int need = Math.max(0, Math.min(length, pixels.length));
        byte[] slice = need == pixels.length ? pixels : Arrays.copyOf(pixels, need);
        return encodeOpenCv(slice, width, height, format, quality);
    }

    public static byte[] encode(ByteBuffer buf,
                                int width,
                                int height,
                                PixelFormat format,
                                float quality) throws IOException {
        byte[] arr = new byte[buf.remaining()];
        // duplicate leaves the caller's buffer position unchanged while its remaining bytes are
        // copied.
        buf.duplicate().get(arr);
        return encode(arr, arr.length, width, height, format, quality);
    }

    private static byte[] encodeOpenCv(byte[] pixels,
                                       int width,
                                       int height,
                                       PixelFormat format,
                                       float quality) throws IOException {
        // A null format is passed on to the converter as UNKNOWN.
        PixelFormat fmt = format != null ? format : PixelFormat.UNKNOWN;
        Mat bgr = MvsPixelConvert.toBgrMat(pixels, width, height, fmt);
        if (bgr == null || bgr.empty()) {
            throw new IOException("pixel convert failed fmt=" + fmt + " size=" + width + "x" + height);
        }
        try (BytePointer encoded = new BytePointer();
             IntPointer params = new IntPointer(2L)) {
            params.put(0L, opencv_imgcodecs.IMWRITE_JPEG_QUALITY);
            // Quality is clamped to 0.1–1 and scaled to a percentage: 0.85 gives 85, 0 gives 10,
            // and 1.5 gives 100.
            int q = Math.round(Math.min(1f, Math.max(0.1f, quality)) * 100f);
            params.put(1L, q);
            if (!opencv_imgcodecs.imencode(".jpg", bgr, encoded, params)) {
                throw new IOException("OpenCV JPEG encode failed");
            }
            // toIntExact throws ArithmeticException if the encoded size does not fit in an int.
            int length = Math.toIntExact(encoded.limit());
            // Any output under 100 bytes is treated as a failed encode.
            if (length < 100) {
                throw new IOException("JPEG encode produced too few bytes: " + length);
            }
            byte[] out = new byte[length];
            // Copies the bytes out of native memory before the pointer is freed when the try block
            // ends.
            encoded.position(0).get(out);
            if (log.isDebugEnabled()) {
                log.debug("JPEG encode {}x{} fmt={} jpeg-src=BGR/OpenCV", bgr.cols(), bgr.rows(), fmt);
            }
            return out;
        } finally {
            // Runs on every path, so the native Mat is freed even when encoding fails.
            bgr.release();
        }
    }
}
