/*
 * Converts raw camera frame bytes into 3-channel 8-bit BGR OpenCV Mats, choosing the conversion
 * from either the SDK's MvGvspPixelType or the V2 PixelFormat enum. Both toBgrMat overloads copy
 * the buffer into a Mat of the frame's shape, narrow deeper samples to 8 bits, and then call
 * cvtColor for gray, RGB, YUV 4:2:2 or Bayer input. Private helpers share the Mono8 and demosaic
 * steps, and they unpack packed 10/12-bit data by keeping only the high bytes. mapPixelType folds
 * the many SDK types into the smaller PixelFormat set; for example, every RG Bayer depth becomes
 * BAYER_RG8. Each returned Mat is created inside the call and the caller releases it; bad input or
 * a failed conversion returns null.
 */
package io.github.solrevia.vision.media.v2.mvs;

import MvCameraControlWrapper.MvCameraControlDefines;

import io.github.solrevia.vision.media.v2.frame.PixelFormat;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MvGvspPixelType / PixelFormat → BGR Mat 转换（OpenCV）。
 */
public final class MvsPixelConvert {
    /**
     * Shared by both overloads for the fallback warning and for conversion failures.
     */
    private static final Logger log = LoggerFactory.getLogger(MvsPixelConvert.class);

    /**
     * Holds only static helpers, so no instances are made.
     */
    private MvsPixelConvert() {}

    /**
     * 按 MvGvspPixelType 把字节数组转成 BGR Mat。
     *
     * @param rawBuffer 相机 SDK 原始像素字节
     * @param width 帧宽
     * @param height 帧高
     * @param pixelType MvGvspPixelType 枚举值
     * @return 失败返回 null，调用方负责 release
     */
    public static Mat toBgrMat(byte[] rawBuffer, int width, int height,
                                MvCameraControlDefines.MvGvspPixelType pixelType) {
        // A missing buffer or a zero or negative size yields null before any Mat is allocated. The
        // caller's null check therefore covers bad input as well as failed conversions.
        if (rawBuffer == null || width <= 0 || height <= 0) return null;
        try {
            // A missing pixel type is read as Mono8, at one byte per pixel.
            if (pixelType == null) return mono8ToBgr(rawBuffer, width, height);
            switch (pixelType) {
                case PixelType_Gvsp_Mono8:
                case PixelType_Gvsp_HB_Mono8:
                    return mono8ToBgr(rawBuffer, width, height);
                case PixelType_Gvsp_Mono10:
                case PixelType_Gvsp_Mono10_Packed:
                case PixelType_Gvsp_Mono12:
                case PixelType_Gvsp_Mono12_Packed:
                case PixelType_Gvsp_Mono14:
                case PixelType_Gvsp_Mono16:
                case PixelType_Gvsp_HB_Mono10:
                case PixelType_Gvsp_HB_Mono10_Packed:
                case PixelType_Gvsp_HB_Mono12:
                case PixelType_Gvsp_HB_Mono12_Packed:
                case PixelType_Gvsp_HB_Mono16: {
                    // Packed variants carry 1.5 bytes per pixel and cannot be viewed as 16-bit
                    // words. Only their high bytes are kept, and these are then handled as Mono8.
                    if (isPacked(pixelType)) {
                        return mono8ToBgr(unpackHigh8(rawBuffer, width * height), width, height);
                    }
                    // Each unpacked sample takes two bytes, which are copied as-is. Each pair is
                    // therefore read in the machine's native 16-bit byte order.
                    Mat gray16Mat = new Mat(height, width, opencv_core.CV_16UC1);
                    // At most one frame's worth of bytes is copied. A shorter buffer fills only
                    // the leading bytes of the Mat.
                    gray16Mat.data().put(rawBuffer, 0, Math.min(rawBuffer.length, width * height * 2));
                    Mat gray8 = new Mat();
                    // Each depth is scaled onto 0..255 by its significant bits. For example, Mono16
                    // 65535 and Mono12 4095 both become 255, and results saturate to that range.
                    gray16Mat.convertTo(gray8, opencv_core.CV_8UC1, 1.0 / (1 << (significantBits(pixelType) - 8)), 0);
                    Mat bgrMat = new Mat();
                    opencv_imgproc.cvtColor(gray8, bgrMat, opencv_imgproc.COLOR_GRAY2BGR);
                    // The intermediates are released once cvtColor has written its own output Mat;
                    // only bgrMat leaves the method.
                    gray16Mat.release();
                    gray8.release();
                    return bgrMat;
                }
                case PixelType_Gvsp_BGR8_Packed: {
                    Mat bgrMat = new Mat(height, width, opencv_core.CV_8UC3);
                    // The data is already BGR, so the filled Mat is returned directly with no
                    // further conversion.
                    bgrMat.data().put(rawBuffer, 0, Math.min(rawBuffer.length, width * height * 3));
                    return bgrMat;
                }
                case PixelType_Gvsp_RGB8_Packed: {
                    Mat rgbMat = new Mat(height, width, opencv_core.CV_8UC3);
                    rgbMat.data().put(rawBuffer, 0, Math.min(rawBuffer.length, width * height * 3));
                    Mat bgrMat = new Mat();
                    opencv_imgproc.cvtColor(rgbMat, bgrMat, opencv_imgproc.COLOR_RGB2BGR);
                    rgbMat.release();
                    return bgrMat;
                }
                case PixelType_Gvsp_YUV422_YUYV_Packed:
                case PixelType_Gvsp_YUV422_Packed: {
                    // YUYV stores Y0 U Y1 V for each pair of pixels, the generic YUV422_Packed U Y0 V
                    // Y1 (UYVY), so a two-channel 8-bit Mat of width columns holds a whole row at
                    // two bytes per pixel.
                    Mat yuvMat = new Mat(height, width, opencv_core.CV_8UC2);
                    yuvMat.data().put(rawBuffer, 0, Math.min(rawBuffer.length, width * height * 2));
                    Mat bgrMat = new Mat();
                    // Only the generic YUV422_Packed type uses UYVY order; YUV422_YUYV_Packed
                    // selects the YUYV code.
                    boolean uyvy = pixelType == MvCameraControlDefines.MvGvspPixelType.PixelType_Gvsp_YUV422_Packed;
                    opencv_imgproc.cvtColor(yuvMat, bgrMat,
                            uyvy ? opencv_imgproc.COLOR_YUV2BGR_UYVY : opencv_imgproc.COLOR_YUV2BGR_YUYV);
                    yuvMat.release();
                    return bgrMat;
                }
                case PixelType_Gvsp_BayerRG8:
                case PixelType_Gvsp_HB_BayerRG8:
                    // Each 8-bit Bayer pair gets its code from getBayerCode; for example, BayerRG8
                    // gives COLOR_BayerBG2BGR.
                    return demosaic(rawBuffer, width, height, getBayerCode(pixelType));
                case PixelType_Gvsp_BayerGB8:
                case PixelType_Gvsp_HB_BayerGB8:
                    return demosaic(rawBuffer, width, height, getBayerCode(pixelType));
                case PixelType_Gvsp_BayerBG8:
                case PixelType_Gvsp_HB_BayerBG8:
                    return demosaic(rawBuffer, width, height, getBayerCode(pixelType));
                case PixelType_Gvsp_BayerGR8:
                case PixelType_Gvsp_HB_BayerGR8:
                    return demosaic(rawBuffer, width, height, getBayerCode(pixelType));
                case PixelType_Gvsp_BayerRG10:
                case PixelType_Gvsp_BayerRG12:
                case PixelType_Gvsp_BayerRG16:
                case PixelType_Gvsp_BayerRG10_Packed:
                case PixelType_Gvsp_BayerRG12_Packed:
                case PixelType_Gvsp_HB_BayerRG10:
                case PixelType_Gvsp_HB_BayerRG12:
                case PixelType_Gvsp_HB_BayerRG10_Packed:
                case PixelType_Gvsp_HB_BayerRG12_Packed:
                    // The deeper Bayer types hard-code the same code that getBayerCode gives for
                    // their 8-bit pattern: RG gives BayerBG2BGR here, GB gives GR, BG gives RG and
                    // GR gives GB.
                    return demosaic16(rawBuffer, width, height, opencv_imgproc.COLOR_BayerBG2BGR, pixelType);
                case PixelType_Gvsp_BayerGB10:
                case PixelType_Gvsp_BayerGB12:
                case PixelType_Gvsp_BayerGB16:
                case PixelType_Gvsp_BayerGB10_Packed:
                case PixelType_Gvsp_BayerGB12_Packed:
                case PixelType_Gvsp_HB_BayerGB10:
                case PixelType_Gvsp_HB_BayerGB12:
                case PixelType_Gvsp_HB_BayerGB10_Packed:
                case PixelType_Gvsp_HB_BayerGB12_Packed:
                    return demosaic16(rawBuffer, width, height, opencv_imgproc.COLOR_BayerGR2BGR, pixelType);
                case PixelType_Gvsp_BayerBG10:
                case PixelType_Gvsp_BayerBG12:
                case PixelType_Gvsp_BayerBG16:
                case PixelType_Gvsp_BayerBG10_Packed:
                case PixelType_Gvsp_BayerBG12_Packed:
                case PixelType_Gvsp_HB_BayerBG10:
                case PixelType_Gvsp_HB_BayerBG12:
                case PixelType_Gvsp_HB_BayerBG10_Packed:
                case PixelType_Gvsp_HB_BayerBG12_Packed:
                    return demosaic16(rawBuffer, width, height, opencv_imgproc.COLOR_BayerRG2BGR, pixelType);
                case PixelType_Gvsp_BayerGR10:
                case PixelType_Gvsp_BayerGR12:
                case PixelType_Gvsp_BayerGR16:
                case PixelType_Gvsp_BayerGR10_Packed:
                case PixelType_Gvsp_BayerGR12_Packed:
                case PixelType_Gvsp_HB_BayerGR10:
                case PixelType_Gvsp_HB_BayerGR12:
                case PixelType_Gvsp_HB_BayerGR10_Packed:
                case PixelType_Gvsp_HB_BayerGR12_Packed:
                    return demosaic16(rawBuffer, width, height, opencv_imgproc.COLOR_BayerGB2BGR, pixelType);
                default:
                    // Any other type is still read one byte per pixel. The result has the frame's
                    // size, but its pixels simply follow the raw bytes.
                    log.warn("Unsupported pixel type: {}, treating as Mono8 (V1 fallback)", pixelType);
                    return mono8ToBgr(rawBuffer, width, height);
            }
        } catch (Exception e) {
            // Exceptions from Mat allocation or cvtColor land here and the method returns null.
            // rawBuffer cannot be null at this point because of the earlier guard, so its length
            // is safe to log.
            log.error("toBgrMat failed: pixelType={}, size={}x{}, dataLen={}",
                    pixelType, width, height, rawBuffer.length, e);
            return null;
        }
    }

    /** PixelFormat（V2）版。 */
    public static Mat toBgrMat(byte[] rawBuffer, int width, int height, PixelFormat fmt) {
        // Uses the same guard as the SDK overload, so bad sizes return null before any allocation.
        if (rawBuffer == null || width <= 0 || height <= 0) return null;
        // A null format follows the UNKNOWN path, which reaches the default branch and Mono8.
        PixelFormat f = fmt != null ? fmt : PixelFormat.UNKNOWN;
        try {
            switch (f) {
                case BGR8: {
                    Mat m = new Mat(height, width, opencv_core.CV_8UC3);
                    m.data().put(rawBuffer, 0, Math.min(rawBuffer.length, width * height * 3));
                    return m;
                }
                case RGB8: {
                    Mat rgb = new Mat(height, width, opencv_core.CV_8UC3);
                    rgb.data().put(rawBuffer, 0, Math.min(rawBuffer.length, width * height * 3));
                    Mat bgr = new Mat();
                    opencv_imgproc.cvtColor(rgb, bgr, opencv_imgproc.COLOR_RGB2BGR);
                    rgb.release();
                    return bgr;
                }
                case YUV422_YUYV: {
                    // This overload decodes only the YUYV byte order, Y0 U Y1 V, with two bytes
                    // per pixel.
                    Mat yuv = new Mat(height, width, opencv_core.CV_8UC2);
                    yuv.data().put(rawBuffer, 0, Math.min(rawBuffer.length, width * height * 2));
                    Mat bgr = new Mat();
                    opencv_imgproc.cvtColor(yuv, bgr, opencv_imgproc.COLOR_YUV2BGR_YUYV);
                    yuv.release();
                    return bgr;
                }
                // Uses the same sensor-to-OpenCV pairing as getBayerCode, written out per format.
                case BAYER_RG8: return demosaic(rawBuffer, width, height, opencv_imgproc.COLOR_BayerBG2BGR);
                case BAYER_GB8: return demosaic(rawBuffer, width, height, opencv_imgproc.COLOR_BayerGR2BGR);
                case BAYER_BG8: return demosaic(rawBuffer, width, height, opencv_imgproc.COLOR_BayerRG2BGR);
                case BAYER_GR8: return demosaic(rawBuffer, width, height, opencv_imgproc.COLOR_BayerGB2BGR);
                // All three depths are read as two bytes per pixel, each scaled onto 0..255 by its
                // significant bits.
                case MONO10:
                case MONO12:
                case MONO16: {
                    Mat gray16 = new Mat(height, width, opencv_core.CV_16UC1);
                    gray16.data().put(rawBuffer, 0, Math.min(rawBuffer.length, width * height * 2));
                    Mat gray8 = new Mat();
                    // The scales are fixed per format, and each full-scale value ends at 255 after
                    // rounding and saturation. For example, MONO10 gives 1023 × 1/4 = 255.75,
                    // which becomes 255, and MONO16 gives 65535 × 1/256 ≈ 256, which saturates to
                    // 255.
                    double scale = f == PixelFormat.MONO10 ? 1.0 / 4 : f == PixelFormat.MONO12 ? 1.0 / 16 : 1.0 / 256;
                    gray16.convertTo(gray8, opencv_core.CV_8UC1, scale, 0);
                    Mat bgr = new Mat();
                    opencv_imgproc.cvtColor(gray8, bgr, opencv_imgproc.COLOR_GRAY2BGR);
                    gray16.release();
                    gray8.release();
                    return bgr;
                }
                default:
                    // MONO8, UNKNOWN and any other format are read one byte per pixel as gray.
                    return mono8ToBgr(rawBuffer, width, height);
            }
        } catch (Exception e) {
            // f is logged rather than fmt, so a null format appears in the log as UNKNOWN.
            log.error("toBgrMat(PixelFormat) failed: fmt={}, size={}x{}", f, width, height, e);
            return null;
        }
    }

    /** OpenCV 的 Bayer 转换码按第二行的像素排列命名，因此传感器 RG 对应 BayerBG2BGR，依此类推。 */
    public static int getBayerCode(MvCameraControlDefines.MvGvspPixelType pixelType) {
        // A null type, and every type not listed below, falls back to COLOR_BayerBG2BGR, which is
        // the RG pairing.
        if (pixelType == null) return opencv_imgproc.COLOR_BayerBG2BGR;
        switch (pixelType) {
            case PixelType_Gvsp_BayerRG8:
            case PixelType_Gvsp_HB_BayerRG8:
                return opencv_imgproc.COLOR_BayerBG2BGR;
            case PixelType_Gvsp_BayerGB8:
            case PixelType_Gvsp_HB_BayerGB8:
                return opencv_imgproc.COLOR_BayerGR2BGR;
            case PixelType_Gvsp_BayerBG8:
            case PixelType_Gvsp_HB_BayerBG8:
                return opencv_imgproc.COLOR_BayerRG2BGR;
            case PixelType_Gvsp_BayerGR8:
            case PixelType_Gvsp_HB_BayerGR8:
                return opencv_imgproc.COLOR_BayerGB2BGR;
            default:
                return opencv_imgproc.COLOR_BayerBG2BGR;
        }
    }

    /** MvGvspPixelType → V2 PixelFormat。 */
    public static PixelFormat mapPixelType(MvCameraControlDefines.MvGvspPixelType t) {
        // Null and unlisted types become UNKNOWN, which toBgrMat(PixelFormat) converts as Mono8.
        if (t == null) return PixelFormat.UNKNOWN;
        switch (t) {
            case PixelType_Gvsp_Mono8:
            case PixelType_Gvsp_HB_Mono8:
                return PixelFormat.MONO8;
            case PixelType_Gvsp_Mono10:
            case PixelType_Gvsp_Mono10_Packed:
            case PixelType_Gvsp_HB_Mono10:
            case PixelType_Gvsp_HB_Mono10_Packed:
                return PixelFormat.MONO10;
            case PixelType_Gvsp_Mono12:
            case PixelType_Gvsp_Mono12_Packed:
            case PixelType_Gvsp_HB_Mono12:
            case PixelType_Gvsp_HB_Mono12_Packed:
                return PixelFormat.MONO12;
            // Mono14 joins MONO16 and so gets the 1/256 scale in the V2 overload; for example,
            // 16383 becomes 64 there.
            case PixelType_Gvsp_Mono14:
            case PixelType_Gvsp_Mono16:
            case PixelType_Gvsp_HB_Mono16:
                return PixelFormat.MONO16;
            case PixelType_Gvsp_BGR8_Packed:
                return PixelFormat.BGR8;
            case PixelType_Gvsp_RGB8_Packed:
                return PixelFormat.RGB8;
            case PixelType_Gvsp_YUV422_YUYV_Packed:
            case PixelType_Gvsp_YUV422_Packed:
                // Both YUV 4:2:2 orders map to the one YUYV format.
                return PixelFormat.YUV422_YUYV;
            case PixelType_Gvsp_BayerRG8:
            case PixelType_Gvsp_HB_BayerRG8:
            // The 10, 12 and 16-bit Bayer types, packed or not, map to the 8-bit Bayer format of
            // the same pattern.
            case PixelType_Gvsp_BayerRG10:
            case PixelType_Gvsp_BayerRG12:
            case PixelType_Gvsp_BayerRG16:
            case PixelType_Gvsp_BayerRG10_Packed:
            case PixelType_Gvsp_BayerRG12_Packed:
            case PixelType_Gvsp_HB_BayerRG10:
            case PixelType_Gvsp_HB_BayerRG12:
            case PixelType_Gvsp_HB_BayerRG10_Packed:
            case PixelType_Gvsp_HB_BayerRG12_Packed:
                return PixelFormat.BAYER_RG8;
            case PixelType_Gvsp_BayerGB8:
            case PixelType_Gvsp_HB_BayerGB8:
            case PixelType_Gvsp_BayerGB10:
            case PixelType_Gvsp_BayerGB12:
            case PixelType_Gvsp_BayerGB16:
            case PixelType_Gvsp_BayerGB10_Packed:
            case PixelType_Gvsp_BayerGB12_Packed:
            case PixelType_Gvsp_HB_BayerGB10:
            case PixelType_Gvsp_HB_BayerGB12:
            case PixelType_Gvsp_HB_BayerGB10_Packed:
            case PixelType_Gvsp_HB_BayerGB12_Packed:
                return PixelFormat.BAYER_GB8;
            case PixelType_Gvsp_BayerBG8:
            case PixelType_Gvsp_HB_BayerBG8:
            case PixelType_Gvsp_BayerBG10:
            case PixelType_Gvsp_BayerBG12:
            case PixelType_Gvsp_BayerBG16:
            case PixelType_Gvsp_BayerBG10_Packed:
            case PixelType_Gvsp_BayerBG12_Packed:
            case PixelType_Gvsp_HB_BayerBG10:
            case PixelType_Gvsp_HB_BayerBG12:
            case PixelType_Gvsp_HB_BayerBG10_Packed:
            case PixelType_Gvsp_HB_BayerBG12_Packed:
                return PixelFormat.BAYER_BG8;
            case PixelType_Gvsp_BayerGR8:
            case PixelType_Gvsp_HB_BayerGR8:
            case PixelType_Gvsp_BayerGR10:
            case PixelType_Gvsp_BayerGR12:
            case PixelType_Gvsp_BayerGR16:
            case PixelType_Gvsp_BayerGR10_Packed:
            case PixelType_Gvsp_BayerGR12_Packed:
            case PixelType_Gvsp_HB_BayerGR10:
            case PixelType_Gvsp_HB_BayerGR12:
            case PixelType_Gvsp_HB_BayerGR10_Packed:
            case PixelType_Gvsp_HB_BayerGR12_Packed:
                return PixelFormat.BAYER_GR8;
            default:
                return PixelFormat.UNKNOWN;
        }
    }

    // ========= 内部工具 =========

    private static Mat mono8ToBgr(byte[] rawBuffer, int width, int height) {
        // Reads width*height bytes as gray and copies each value into three equal channels.
        Mat grayMat = new Mat(height, width, opencv_core.CV_8UC1);
        grayMat.data().put(rawBuffer, 0, Math.min(rawBuffer.length, width * height));
        Mat bgrMat = new Mat();
        opencv_imgproc.cvtColor(grayMat, bgrMat, opencv_imgproc.COLOR_GRAY2BGR);
        grayMat.release();
        return bgrMat;
    }

    private static Mat demosaic(byte[] rawBuffer, int width, int height, int bayerCode) {
        // Reads one byte per photosite. bayerCode tells cvtColor which colour each site holds, and
        // cvtColor interpolates the other two.
        Mat bayerMat = new Mat(height, width, opencv_core.CV_8UC1);
        bayerMat.data().put(rawBuffer, 0, Math.min(rawBuffer.length, width * height));
        Mat bgrMat = new Mat();
        opencv_imgproc.cvtColor(bayerMat, bgrMat, bayerCode);
        bayerMat.release();
        return bgrMat;
    }

    /**
     * The samples are narrowed to 8 bits by their significant bits before demosaicing, so cvtColor
     * always sees CV_8UC1 data. For example, a 12-bit raw value of 1024 becomes 64.
     */
    private static Mat demosaic16(byte[] rawBuffer, int width, int height, int bayerCode,
                                  MvCameraControlDefines.MvGvspPixelType pixelType) {
        // Packed input goes through the same high-byte unpacking as packed mono, and then through
        // the 8-bit demosaic.
        if (isPacked(pixelType)) {
            return demosaic(unpackHigh8(rawBuffer, width * height), width, height, bayerCode);
        }
        Mat gray16 = new Mat(height, width, opencv_core.CV_16UC1);
        gray16.data().put(rawBuffer, 0, Math.min(rawBuffer.length, width * height * 2));
        Mat gray8 = new Mat();
        // The shift gives a scale of 1/4, 1/16, 1/64 or 1/256 for 10, 12, 14 or 16 bits.
        gray16.convertTo(gray8, opencv_core.CV_8UC1, 1.0 / (1 << (significantBits(pixelType) - 8)), 0);
        Mat bgr = new Mat();
        opencv_imgproc.cvtColor(gray8, bgr, bayerCode);
        gray16.release();
        gray8.release();
        return bgr;
    }

    /** 10, 12, 14 or 16, as the type's name gives it (Mono12, BayerRG10_Packed, ...). */
    private static int significantBits(MvCameraControlDefines.MvGvspPixelType pixelType) {
        // The tests run in the order 10, 12, 14. A name with none of these, such as BayerGR16 or
        // Mono16, falls through to 16. The method is called only for the deep mono and Bayer types
        // listed in toBgrMat, and each of their names carries one of these depths.
        String name = pixelType.name();
        return name.contains("10") ? 10 : name.contains("12") ? 12 : name.contains("14") ? 14 : 16;
    }

    private static boolean isPacked(MvCameraControlDefines.MvGvspPixelType pixelType) {
        // HB_ variants ending in _Packed count as packed too.
        return pixelType.name().endsWith("_Packed");
    }

    /**
     * 10- and 12-bit packing puts two pixels in three bytes, the first and third holding the high
     * eight bits of each; those bytes are the 8-bit pixels.
     */
    private static byte[] unpackHigh8(byte[] packed, int pixels) {
        // Java zero-fills the new array, so pixels past the end of a short packed buffer stay
        // black.
        byte[] gray8 = new byte[pixels];
        // For example, pixel 0 reads byte 0, pixel 1 byte 2, pixel 2 byte 3 and pixel 3 byte 5.
        // The second condition stops the loop before it indexes past the end of packed.
        for (int i = 0; i < pixels && i / 2 * 3 + i % 2 * 2 < packed.length; i++) {
            gray8[i] = packed[i / 2 * 3 + i % 2 * 2];
        }
        return gray8;
    }
}
