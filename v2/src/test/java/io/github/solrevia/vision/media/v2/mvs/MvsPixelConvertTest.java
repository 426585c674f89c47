package io.github.solrevia.vision.media.v2.mvs;

import static MvCameraControlWrapper.MvCameraControlDefines.MvGvspPixelType.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.solrevia.vision.media.v2.frame.PixelFormat;

import org.bytedeco.opencv.opencv_core.Mat;
import org.junit.jupiter.api.Test;

/** The SDK pixel types a camera may deliver, each turned into an 8-bit BGR picture. */
class MvsPixelConvertTest {

    @Test
    void highBitDepthsFillTheEightBitRangeAndPackedPixelsAreUnpacked() {
        // Full-scale samples of every depth become white, by SDK type and by PixelFormat.
        assertEquals(255, bgr(MvsPixelConvert.toBgrMat(le16(1023, 4), 2, 2, PixelType_Gvsp_Mono10))[0]);
        assertEquals(255, bgr(MvsPixelConvert.toBgrMat(le16(4095, 4), 2, 2, PixelType_Gvsp_Mono12))[0]);
        assertEquals(255, bgr(MvsPixelConvert.toBgrMat(le16(16383, 4), 2, 2, PixelType_Gvsp_Mono14))[0]);
        assertEquals(255, bgr(MvsPixelConvert.toBgrMat(le16(4095, 4), 2, 2, PixelFormat.MONO12))[0]);
        assertEquals(255, bgr(MvsPixelConvert.toBgrMat(le16(4095, 16), 4, 4, PixelType_Gvsp_BayerRG12))[0]);

        // Two pixels in three bytes, the first and third holding their high bits: 0x120, 0xAB0, 0xFFF, 0x000.
        byte[] packed12 = {0x12, 0x00, (byte) 0xAB, (byte) 0xFF, 0x0F, 0x00};
        assertArrayEquals(new int[] {0x12, 0xAB, 0xFF, 0x00},
                gray(MvsPixelConvert.toBgrMat(packed12, 4, 1, PixelType_Gvsp_Mono12_Packed)));
        byte[] packed10 = {0x40, 0x00, (byte) 0x80, 0x40, 0x00, (byte) 0x80};
        assertArrayEquals(new int[] {0x40, 0x80, 0x40, 0x80},
                gray(MvsPixelConvert.toBgrMat(packed10, 2, 2, PixelType_Gvsp_Mono10_Packed)));
        // A flat packed Bayer picture demosaics to that flat level.
        byte[] flat = new byte[24];
        for (int i = 0; i < flat.length; i += 3) {
            flat[i] = (byte) 0x80;
            flat[i + 2] = (byte) 0x80;
        }
        for (int v : bgr(MvsPixelConvert.toBgrMat(flat, 4, 4, PixelType_Gvsp_BayerRG12_Packed))) {
            assertEquals(0x80, v, 2);
        }
    }

    @Test
    void genericYuv422IsUyvyAndYuyvStaysYuyv() {
        // One red pair: Y 81, U 90, V 240.
        int[] yuyv = bgr(MvsPixelConvert.toBgrMat(new byte[] {81, 90, 81, (byte) 240}, 2, 1,
                PixelType_Gvsp_YUV422_YUYV_Packed));
        int[] uyvy = bgr(MvsPixelConvert.toBgrMat(new byte[] {90, 81, (byte) 240, 81}, 2, 1,
                PixelType_Gvsp_YUV422_Packed));
        assertArrayEquals(yuyv, uyvy);
        assertEquals(0, yuyv[0], 10); // blue
        assertEquals(255, yuyv[2], 15); // red
    }

    private static byte[] le16(int sample, int pixels) {
        byte[] b = new byte[pixels * 2];
        for (int i = 0; i < pixels; i++) {
            b[2 * i] = (byte) sample;
            b[2 * i + 1] = (byte) (sample >> 8);
        }
        return b;
    }

    /** Every byte of the BGR picture. */
    private static int[] bgr(Mat m) {
        byte[] b = new byte[(int) m.total() * m.channels()];
        m.data().get(b);
        int[] v = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            v[i] = b[i] & 0xFF;
        }
        return v;
    }

    /** The blue byte of each pixel, which a gray picture shares with green and red. */
    private static int[] gray(Mat m) {
        int[] all = bgr(m);
        int[] v = new int[all.length / 3];
        for (int i = 0; i < v.length; i++) {
            v[i] = all[3 * i];
        }
        return v;
    }
}
