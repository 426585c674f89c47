/*
 * Applies a configurable chain of OpenCV post-processing steps to each video Frame, driven by a
 * string-keyed parameter map. setParameter clamps or coerces each value through normalizeValue
 * before storing it. process reads the map again for every frame, so a change takes effect at the
 * next step that reads it. process runs its steps in a fixed order (crop, rotate, flip,
 * brightness/contrast, saturation, gamma, white balance, denoise, sharpen, gray-world balance,
 * channel gains, CLAHE, erode, dilate), and each step produces a new Mat that replaces the
 * previous intermediate. Besides the map, the only state kept between frames is a cached gamma
 * lookup table, which is rebuilt when gamma changes and freed by release.
 */
package io.github.solrevia.vision.media.engine;

import io.github.solrevia.vision.media.model.Frame;
import io.github.solrevia.vision.media.model.ROIValue;
import io.github.solrevia.vision.media.model.TransformValue;
import io.github.solrevia.vision.media.model.WhiteBalanceValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.MatVector;
import org.bytedeco.opencv.opencv_core.Point;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.bytedeco.opencv.opencv_core.Size;
import org.bytedeco.opencv.opencv_imgproc.CLAHE;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 软件图像处理器
 * 
 * 使用OpenCV进行图像后处理
 * 可用于硬件参数调节后的软件补充处理，处理参数实时生效。
 */
public class SoftwareProcessor {

    private static final Logger logger = LoggerFactory.getLogger(SoftwareProcessor.class);

    /**
     * Holds the current value of every setting, keyed by name; the constructor and reset seed the
     * same defaults. The steps in process cast these values straight to their expected types, so
     * stored values must come through normalizeValue or match the defaults. The concurrent map
     * lets setParameter run on another thread while a frame is being processed; one frame may then
     * see old values in its early steps and new ones in later steps.
     */
    private final Map<String, Object> params = new ConcurrentHashMap<>();

    // Gamma LUT 缓存，避免每帧重复构建
    private volatile double cachedGamma = 1.0;
    /**
     * cachedGamma records the gamma that gammaLUT was built for; setParameter invalidates it and
     * release drops the table, and either one makes the next gamma step rebuild.
     */
    private volatile Mat gammaLUT = null;

    /**
     * 构造函数
     */
    public SoftwareProcessor() {
        // 初始化默认参数
        params.put("brightness", 0.0);
        params.put("contrast", 1.0);
        params.put("saturation", 1.0);
        params.put("gamma", 1.0);
        params.put("rotation", 0);
        params.put("flip", TransformValue.identity());
        params.put("roi", ROIValue.full());
        params.put("sharpen", 0.0);
        params.put("denoise", "off"); // "off", "light", "medium", "strong"
        params.put("clahe_clip_limit", 0.0); // 0=关闭, >0=CLAHE对比度增强
        params.put("erode_iterations", 0);
        params.put("dilate_iterations", 0);
        params.put("auto_whitebalance_software", false);
        params.put("whitebalance_r_gain", 1.0);
        params.put("whitebalance_g_gain", 1.0);
        params.put("whitebalance_b_gain", 1.0);
    }

    /**
     * 设置图像处理参数
     * @param name 参数名称
     * @param value 参数值
     * @return 是否设置成功
     */
    public boolean setParameter(String name, Object value) {
        try {
            // Numeric names accept any Number; a non-Number or null makes the cast throw, which
            // lands in the catch below and leaves the stored value untouched.
            Object normalized = normalizeValue(name, value);
            // Unknown names pass through normalizeValue unchanged; a null value for them makes the
            // concurrent map throw, so the call returns false.
            params.put(name, normalized);
            if ("gamma".equals(name)) {
                // -1 can never equal a clamped gamma in 0..4, so the next gamma step rebuilds the
                // table.
                cachedGamma = -1; // 使缓存的LUT失效，下次处理时重建
            }
            return true;
        } catch (Exception e) {
            logger.warn("Failed to set parameter {}: {}", name, e.getMessage());
            return false;
        }
    }

    /**
     * 获取图像处理参数
     * @param name 参数名称
     * @return 参数值
     */
    public Object getParameter(String name) {
        // Returns the normalized stored value, or null for a name that was never set, such as
        // "whitebalance" before its first setParameter.
        return params.get(name);
    }

    /**
     * 标准化参数值
     * @param name 参数名称
     * @param value 参数值
     * @return 标准化后的参数值
     */
    private Object normalizeValue(String name, Object value) {
        switch (name) {
            case "brightness":
                // Brightness is the additive offset used in step 4, so it is limited to plus or
                // minus 100 levels.
                return clamp(((Number) value).doubleValue(), -100.0, 100.0);
            case "contrast":
            case "saturation":
            case "gamma":
                // These three are multipliers; 1.0 is the neutral value and 4.0 the cap.
                return clamp(((Number) value).doubleValue(), 0.0, 4.0);
            case "rotation":
                int rot = ((Number) value).intValue();
                // Maps any angle into 0..359, e.g. -90 becomes 270 and 450 becomes 90.
                rot = ((rot % 360) + 360) % 360;
                if (rot % 90 != 0) {
                    // Angles that are not a multiple of 90 round down, e.g. 135 becomes 90 and 359
                    // becomes 270, so process only ever sees 0, 90, 180 or 270.
                    rot = (rot / 90) * 90;
                }
                return rot;
            case "flip":
                if (value instanceof TransformValue) {
                    return value;
                } else if (value instanceof Boolean) {
                    // A bare Boolean sets the first flag of the TransformValue and clears the
                    // second.
                    return new TransformValue((Boolean) value, false);
                }
                // Any other type falls back to no flip rather than failing the call.
                return TransformValue.identity();
            case "roi":
                if (value instanceof ROIValue) {
                    return value;
                }
                return ROIValue.full();
            case "whitebalance":
                if (value instanceof WhiteBalanceValue) {
                    return value;
                }
                return WhiteBalanceValue.auto();
            case "whitebalance_r_gain":
            case "whitebalance_g_gain":
            case "whitebalance_b_gain":
                return clamp(((Number) value).doubleValue(), 0.0, 4.0);
            case "sharpen":
                return clamp(((Number) value).doubleValue(), 0.0, 5.0);
            case "clahe_clip_limit":
                return clamp(((Number) value).doubleValue(), 0.0, 40.0);
            case "erode_iterations":
            case "dilate_iterations":
                // The int is widened to double for clamp and cast back, e.g. 25 becomes 20 and -3
                // becomes 0.
                return (int) clamp(((Number) value).intValue(), 0, 20);
            case "auto_whitebalance_software":
                // Anything that isn't a Boolean, such as the string "true", turns the feature off.
                return (value instanceof Boolean) ? value : Boolean.FALSE;
            case "auto_gain_software":
                return (value instanceof Boolean) ? value : Boolean.FALSE;
            case "denoise":
                if (value instanceof String) {
                    String v = (String) value;
                    // Only the four levels applyDenoise knows are kept; any other string or type
                    // becomes "off".
                    if ("off".equals(v) || "light".equals(v) || "medium".equals(v) || "strong".equals(v)) {
                        return v;
                    }
                }
                return "off";
            default:
                // Names with no case here are stored as given, without checks.
                return value;
        }
    }

    /**
     * 处理视频帧
     *
     * 处理结果替换帧内的 Mat（frame.setImage），原 Mat 被释放。
     *
     * @param frame 视频帧
     * @return 处理后的视频帧
     */
    public Frame process(Frame frame) {
        // Frames without pixel data are passed back untouched.
        if (frame == null || frame.getImage() == null || frame.getImage().isNull()) {
            return frame;
        }

        Mat input = frame.getImage();
        // input is the Mat the next step reads and output is the latest result; the two move
        // together, and modified records whether output is a new Mat rather than the frame's own.
        Mat output = input;
        boolean modified = false;

        try {
            // 1. ROI剪裁
            ROIValue roi = (ROIValue) params.get("roi");
            // An ROI at the origin that is at least as large as the frame means no crop.
            if (roi != null && !isFullROI(roi, input.cols(), input.rows())) {
                // x and y are clamped into the frame, then width and height are trimmed to what
                // lies right of x and below y. Example: a 640x480 frame with x=600 and width=100
                // gives a crop width of min(100, 40) = 40; x=700 gives x=639 and width 1.
                int x = Math.min(roi.getX(), input.cols() - 1);
                int y = Math.min(roi.getY(), input.rows() - 1);
                Rect rect = new Rect(
                        x,
                        y,
                        Math.min(roi.getWidth(), input.cols() - x),
                        Math.min(roi.getHeight(), input.rows() - y)
                );
                Mat roiMat = new Mat(input, rect);
                // The ROI header shares pixels with the frame's Mat, which is released at the end,
                // so the crop is cloned into its own buffer before the header is freed.
                output = roiMat.clone();
                roiMat.release();
                input = output;
                modified = true;
            }

            // 2. 旋转
            int rotation = (int) params.get("rotation");
            if (rotation != 0) {
                int rotateCode;
                switch (rotation) {
                    case 90: rotateCode = opencv_core.ROTATE_90_CLOCKWISE; break;
                    case 180: rotateCode = opencv_core.ROTATE_180; break;
                    case 270: rotateCode = opencv_core.ROTATE_90_COUNTERCLOCKWISE; break;
                    default: rotateCode = -1;
                }
                if (rotateCode != -1) {
                    Mat rotated = new Mat();
                    opencv_core.rotate(input, rotated, rotateCode);
                    // Frees the previous intermediate once the new one exists. The frame's own Mat
                    // is never released here, because it is still attached to the frame and is
                    // released only in step 14 after being swapped out. Every later step repeats
                    // this pattern.
                    if (modified && input != frame.getImage()) input.release();
                    input = rotated;
                    output = rotated;
                    modified = true;
                }
            }

            // 3. 翻转
            TransformValue flip = (TransformValue) params.get("flip");
            if (flip != null && flip.hasTransform()) {
                int flipCode;
                // OpenCV flip codes: 1 mirrors left-right, 0 top-bottom and -1 both; -2 marks no
                // flip.
                if (flip.isHorizontal() && flip.isVertical()) {
                    flipCode = -1;
                } else if (flip.isHorizontal()) {
                    flipCode = 1;
                } else if (flip.isVertical()) {
                    flipCode = 0;
                } else {
                    flipCode = -2;
                }
                if (flipCode != -2) {
                    Mat flipped = new Mat();
                    opencv_core.flip(input, flipped, flipCode);
                    if (modified && input != frame.getImage()) input.release();
                    input = flipped;
                    output = flipped;
                    modified = true;
                }
            }

            // 4. 亮度和对比度 (out = alpha * in + beta)
            double brightness = (double) params.get("brightness");
            double contrast = (double) params.get("contrast");
            if (brightness != 0 || contrast != 1) {
                Mat adjusted = new Mat();
                // convertTo computes contrast * pixel + brightness, saturating at the type's
                // limits; e.g. with contrast 1.2 and brightness 10, a pixel of 100 gives 130 and a
                // pixel of 250 gives 255 on 8-bit.
                input.convertTo(adjusted, -1, contrast, brightness);
                if (modified && input != frame.getImage()) input.release();
                input = adjusted;
                output = adjusted;
                modified = true;
            }

            // 5. 饱和度
            double saturation = (double) params.get("saturation");
            // Needs a three-channel BGR image; single-channel frames skip this step.
            if (saturation != 1.0 && input.channels() == 3) {
                Mat hsv = new Mat();
                opencv_imgproc.cvtColor(input, hsv, opencv_imgproc.COLOR_BGR2HSV);
                MatVector channels = new MatVector(3);
                opencv_core.split(hsv, channels);
                Mat sChannel = channels.get(1);
                Mat adjustedS = new Mat();
                // Scales S only, so hue and value stay as they are; on 8-bit, saturation 1.5 turns
                // S=200 into 300, which is clipped to 255.
                sChannel.convertTo(adjustedS, -1, saturation, 0);
                // Replaces the vector's S entry so that merge rebuilds HSV with the scaled
                // channel.
                channels.put(1, adjustedS);
                Mat merged = new Mat();
                opencv_core.merge(channels, merged);
                Mat bgr = new Mat();
                opencv_imgproc.cvtColor(merged, bgr, opencv_imgproc.COLOR_HSV2BGR);
                hsv.release();
                sChannel.release();
                adjustedS.release();
                merged.release();
                channels.close();
                if (modified && input != frame.getImage()) input.release();
                input = bgr;
                output = bgr;
                modified = true;
            }

            // 6. Gamma校正 (LUT 缓存，避免每帧重建 256 元素查找表)
            double gamma = (double) params.get("gamma");
            if (gamma != 1.0) {
                Mat lut = getOrCreateGammaLUT(gamma);
                Mat gammaResult = new Mat();
                // LUT maps every channel value through the same 256-entry table.
                opencv_core.LUT(input, lut, gammaResult);
                if (modified && input != frame.getImage()) input.release();
                input = gammaResult;
                output = gammaResult;
                modified = true;
            }

            // 7. 白平衡
            WhiteBalanceValue wb = (WhiteBalanceValue) params.get("whitebalance");
            // Runs only once a "whitebalance" value has been stored, since no default exists.
            if (wb != null && input.channels() == 3) {
                Mat wbResult = applyWhiteBalance(input, wb);
                if (modified && input != frame.getImage()) input.release();
                input = wbResult;
                output = wbResult;
                modified = true;
            }

            // 8. 去噪
            String denoise = (String) params.get("denoise");
            if (denoise != null && !"off".equals(denoise)) {
                // A null result means the level was not recognized; the current image is kept.
                Mat denoised = applyDenoise(input, denoise);
                if (denoised != null) {
                    if (modified && input != frame.getImage()) input.release();
                    input = denoised;
                    output = denoised;
                    modified = true;
                }
            }

            // 9. 锐化 (unsharp mask)
            double sharpen = (double) params.get("sharpen");
            if (sharpen > 0) {
                Mat sharpened = applySharpen(input, sharpen);
                if (sharpened != null) {
                    if (modified && input != frame.getImage()) input.release();
                    input = sharpened;
                    output = sharpened;
                    modified = true;
                }
            }

            // 10. 灰度世界白平衡
            Boolean autoWB = (Boolean) params.get("auto_whitebalance_software");
            // Gray-world balance runs after sharpening, on the already processed image, so its
            // channel means reflect the earlier steps.
            if (autoWB != null && autoWB && input.channels() == 3) {
                Mat wbResult = applyGrayWorldWhiteBalance(input);
                if (wbResult != null) {
                    if (modified && input != frame.getImage()) input.release();
                    input = wbResult;
                    output = wbResult;
                    modified = true;
                }
            }

            // 11. 手动RGB通道增益
            Double wbRGain = (Double) params.get("whitebalance_r_gain");
            Double wbGGain = (Double) params.get("whitebalance_g_gain");
            Double wbBGain = (Double) params.get("whitebalance_b_gain");
            if (wbRGain != null && wbGGain != null && wbBGain != null
                    && (Math.abs(wbRGain - 1.0) > 0.001 || Math.abs(wbGGain - 1.0) > 0.001 || Math.abs(wbBGain - 1.0) > 0.001)
                    && input.channels() == 3) {
                Mat channelResult = applyChannelGain(input, wbRGain, wbGGain, wbBGain);
                if (channelResult != null) {
                    if (modified && input != frame.getImage()) input.release();
                    input = channelResult;
                    output = channelResult;
                    modified = true;
                }
            }

            // 12. CLAHE对比度增强 (0=关闭)
            double claheClip = (double) params.get("clahe_clip_limit");
            // A clip limit of 0 is the off state; normalizeValue caps it at 40.
            if (claheClip > 0) {
                Mat claheResult = applyCLAHE(input, claheClip);
                // The result is null for images that are neither one- nor three-channel, which
                // leaves input as it is.
                if (claheResult != null) {
                    if (modified && input != frame.getImage()) input.release();
                    input = claheResult;
                    output = claheResult;
                    modified = true;
                }
            }

            // 13. 形态学处理
            int erodeIter = (int) params.get("erode_iterations");
            if (erodeIter > 0) {
                Mat eroded = new Mat();
                // A 3x3 rectangle applied erodeIter times shrinks bright regions by about
                // erodeIter pixels on each side.
                Mat kernel = opencv_imgproc.getStructuringElement(opencv_imgproc.MORPH_RECT, new Size(3, 3));
                // The default border value counts the outside as no pixel, so the edge is not darkened.
                opencv_imgproc.erode(input, eroded, kernel, new Point(-1, -1), erodeIter, opencv_core.BORDER_CONSTANT,
                        opencv_imgproc.morphologyDefaultBorderValue());
                kernel.release();
                if (modified && input != frame.getImage()) input.release();
                input = eroded;
                output = eroded;
                modified = true;
            }

            int dilateIter = (int) params.get("dilate_iterations");
            if (dilateIter > 0) {
                Mat dilated = new Mat();
                Mat kernel = opencv_imgproc.getStructuringElement(opencv_imgproc.MORPH_RECT, new Size(3, 3));
                // A constant border of 0 never wins the maximum that dilation takes, so frame
                // edges are not brightened for non-negative pixel values.
                opencv_imgproc.dilate(input, dilated, kernel, new Point(-1, -1), dilateIter, opencv_core.BORDER_CONSTANT, new Scalar(0.0));
                kernel.release();
                if (modified && input != frame.getImage()) input.release();
                input = dilated;
                output = dilated;
                modified = true;
            }

            // 14. 恢复处理后的图像到帧
            if (modified && output != frame.getImage()) {
                Mat oldImage = frame.getImage();
                frame.setImage(output);
                if (oldImage != null && !oldImage.isNull()) {
                    oldImage.release();
                }
            }

            return frame;

        } catch (Exception e) {
            // On failure the frame is returned as it is; if the error came before step 14, it
            // still holds its original image.
            logger.error("Frame processing error", e);
            return frame;
        }
    }

    /**
     * 获取或创建 Gamma LUT（缓存复用，gamma 变化时重建）
     */
    private Mat getOrCreateGammaLUT(double gamma) {
        // Double.compare matches exact values only; gamma comes from the clamped map, so an
        // unchanged setting reuses the table across frames.
        if (gammaLUT != null && Double.compare(cachedGamma, gamma) == 0) {
            return gammaLUT;
        }
        // gamma 变化或首次调用，重建LUT
        if (gammaLUT != null) {
            gammaLUT.release();
        }
        // A single-row 8-bit table of 256 entries, the form OpenCV's LUT takes for 8-bit input.
        Mat lut = new Mat(1, 256, opencv_core.CV_8UC1);
        byte[] lutData = new byte[256];
        double invGamma = 1.0 / gamma;
        for (int i = 0; i < 256; i++) {
            // Entry i is 255 * (i/255)^(1/gamma); for gamma 2.0, i=64 gives sqrt(0.251) * 255 =
            // 127.7, rounded to 128. The byte cast stores 128..255 as negative Java bytes, which
            // the unsigned 8-bit Mat reads back as the intended values.
            lutData[i] = (byte) Math.round(Math.pow(i / 255.0, invGamma) * 255.0);
        }
        lut.data().put(lutData);
        gammaLUT = lut;
        cachedGamma = gamma;
        return lut;
    }

    /**
     * 应用白平衡
     */
    private Mat applyWhiteBalance(Mat input, WhiteBalanceValue wb) {
        // Splits BGR into three planes, scales each by its gain from the value (blue, green, red
        // in OpenCV order) and merges them into a new Mat; input is not modified.
        MatVector channels = new MatVector(3);
        opencv_core.split(input, channels);

        Mat b = channels.get(0);
        Mat g = channels.get(1);
        Mat r = channels.get(2);

        Mat adjustedB = new Mat();
        Mat adjustedG = new Mat();
        Mat adjustedR = new Mat();

        // convertTo saturates, so a gain that pushes a value past the type's maximum clips there.
        b.convertTo(adjustedB, -1, wb.getBlue(), 0);
        g.convertTo(adjustedG, -1, wb.getGreen(), 0);
        r.convertTo(adjustedR, -1, wb.getRed(), 0);

        channels.put(0, adjustedB);
        channels.put(1, adjustedG);
        channels.put(2, adjustedR);

        Mat output = new Mat();
        opencv_core.merge(channels, output);

        adjustedB.release();
        adjustedG.release();
        adjustedR.release();
        channels.close();

        return output;
    }

    /**
     * 应用去噪
     */
    private Mat applyDenoise(Mat input, String level) {
        // output is filled by the chosen filter; for an unknown level it is freed and null is
        // returned.
        Mat output = new Mat();

        switch (level) {
            case "light":
                // 轻量：高斯滤波
                opencv_imgproc.GaussianBlur(input, output, new Size(3, 3), 0);
                break;
            case "medium":
                // 中等：双边滤波
                opencv_imgproc.bilateralFilter(input, output, 5, 50, 50);
                break;
            case "strong":
                // 强烈：双边滤波 + 更大参数
                opencv_imgproc.bilateralFilter(input, output, 7, 75, 75);
                break;
            default:
                output.release();
                return null;
        }

        return output;
    }

    /**
     * 应用锐化
     */
    private Mat applySharpen(Mat input, double amount) {
        Mat blurred = new Mat();
        // Size(0,0) lets OpenCV derive the kernel size from sigma 3.
        opencv_imgproc.GaussianBlur(input, blurred, new Size(0, 0), 3);

        Mat output = new Mat();
        // Unsharp mask computed as (1+amount)*input - amount*blurred; e.g. amount 1 with a pixel
        // of 150 and a blurred value of 100 gives 200, with results clipped to the pixel type's
        // range.
        opencv_core.addWeighted(input, 1.0 + amount, blurred, -amount, 0, output);

        blurred.release();
        return output;
    }

    /**
     * 灰度世界白平衡：按各通道均值缩放到总体均值，自动校正通道偏色
     */
    private Mat applyGrayWorldWhiteBalance(Mat input) {
        MatVector channels = new MatVector(3);
        opencv_core.split(input, channels);

        Mat b = channels.get(0);
        Mat g = channels.get(1);
        Mat r = channels.get(2);

        Scalar bMean = opencv_core.mean(b);
        Scalar gMean = opencv_core.mean(g);
        Scalar rMean = opencv_core.mean(r);
        // Each channel is scaled toward the average of the three means; with means B=80, G=100 and
        // R=120 the grand mean is 100, giving scales of 1.25, 1.0 and about 0.83.
        double grandMean = (bMean.get(0) + gMean.get(0) + rMean.get(0)) / 3.0;

        // Floors the grand mean and replaces zero channel means with 1, so a black frame causes no
        // division by zero. Scales are also limited to 0.2..5 so that a near-empty channel is not
        // blown up.
        if (grandMean < 1.0) grandMean = 1.0;
        double bScale = clamp(grandMean / (bMean.get(0) > 0 ? bMean.get(0) : 1.0), 0.2, 5.0);
        double gScale = clamp(grandMean / (gMean.get(0) > 0 ? gMean.get(0) : 1.0), 0.2, 5.0);
        double rScale = clamp(grandMean / (rMean.get(0) > 0 ? rMean.get(0) : 1.0), 0.2, 5.0);

        Mat adjB = new Mat();
        Mat adjG = new Mat();
        Mat adjR = new Mat();
        b.convertTo(adjB, -1, bScale, 0);
        g.convertTo(adjG, -1, gScale, 0);
        r.convertTo(adjR, -1, rScale, 0);

        channels.put(0, adjB);
        channels.put(1, adjG);
        channels.put(2, adjR);

        Mat result = new Mat();
        opencv_core.merge(channels, result);

        adjB.release();
        adjG.release();
        adjR.release();
        channels.close();
        return result;
    }

    /**
     * 手动RGB通道增益
     */
    private Mat applyChannelGain(Mat input, double rGain, double gGain, double bGain) {
        MatVector channels = new MatVector(3);
        opencv_core.split(input, channels);

        Mat adjB = new Mat();
        Mat adjG = new Mat();
        Mat adjR = new Mat();
        // Gains come in R, G, B order but OpenCV stores B, G, R, so index 0 takes bGain and index
        // 2 takes rGain.
        channels.get(0).convertTo(adjB, -1, bGain, 0);
        channels.get(1).convertTo(adjG, -1, gGain, 0);
        channels.get(2).convertTo(adjR, -1, rGain, 0);

        channels.put(0, adjB);
        channels.put(1, adjG);
        channels.put(2, adjR);

        Mat result = new Mat();
        opencv_core.merge(channels, result);

        adjB.release();
        adjG.release();
        adjR.release();
        channels.close();
        return result;
    }

    /**
     * CLAHE 对比度增强：灰度直接处理，彩色在 LAB 空间处理 L 通道
     */
    private Mat applyCLAHE(Mat input, double clipLimit) {
        // Uses 8x8 tiles; a grayscale image is equalized directly.
        if (input.channels() == 1) {
            CLAHE clahe = opencv_imgproc.createCLAHE(clipLimit, new Size(8, 8));
            Mat result = new Mat();
            clahe.apply(input, result);
            clahe.close();
            return result;
        } else if (input.channels() == 3) {
            Mat lab = new Mat();
            // Color images are equalized only on the Lab lightness channel, so hues are left as
            // they were.
            opencv_imgproc.cvtColor(input, lab, opencv_imgproc.COLOR_BGR2Lab);
            MatVector channels = new MatVector(3);
            opencv_core.split(lab, channels);
            // split copied the planes, so the Lab image can be freed early.
            lab.release();

            CLAHE clahe = opencv_imgproc.createCLAHE(clipLimit, new Size(8, 8));
            Mat enhancedL = new Mat();
            clahe.apply(channels.get(0), enhancedL);
            clahe.close();

            channels.put(0, enhancedL);
            Mat merged = new Mat();
            opencv_core.merge(channels, merged);

            Mat result = new Mat();
            opencv_imgproc.cvtColor(merged, result, opencv_imgproc.COLOR_Lab2BGR);
            enhancedL.release();
            merged.release();
            channels.close();
            return result;
        }
        // Other channel counts are not handled; process keeps its input.
        return null;
    }

    /**
     * 判断是否为全画面ROI
     */
    private boolean isFullROI(ROIValue roi, int width, int height) {
        // True when the ROI starts at the origin and covers at least the whole frame, so process
        // skips the crop and its copy.
        return roi.getX() == 0 && roi.getY() == 0
                && roi.getWidth() >= width && roi.getHeight() >= height;
    }

    /**
     * 重置所有处理参数
     */
    public void reset() {
        // Clears first so that names set only through setParameter, such as "whitebalance", are
        // dropped, then restores the constructor's defaults. The cached gamma table is kept; with
        // gamma back at 1.0 it goes unused until gamma changes again.
        params.clear();
        params.put("brightness", 0.0);
        params.put("contrast", 1.0);
        params.put("saturation", 1.0);
        params.put("gamma", 1.0);
        params.put("rotation", 0);
        params.put("flip", TransformValue.identity());
        params.put("roi", ROIValue.full());
        params.put("sharpen", 0.0);
        params.put("denoise", "off");
        params.put("clahe_clip_limit", 0.0);
        params.put("erode_iterations", 0);
        params.put("dilate_iterations", 0);
        params.put("auto_whitebalance_software", false);
        params.put("whitebalance_r_gain", 1.0);
        params.put("whitebalance_g_gain", 1.0);
        params.put("whitebalance_b_gain", 1.0);
    }

    /**
     * 释放资源
     */
    public void release() {
        // After this, the table is rebuilt on the next frame with a gamma other than 1.0, since
        // gammaLUT is null.
        if (gammaLUT != null) {
            gammaLUT.release();
            gammaLUT = null;
        }
    }

    /**
     * 数值限制函数
     */
    private double clamp(double value, double min, double max) {
        // Pins value into [min, max], e.g. clamp(5, 0, 4) gives 4 and clamp(-1, 0, 4) gives 0.
        return Math.max(min, Math.min(max, value));
    }
}
