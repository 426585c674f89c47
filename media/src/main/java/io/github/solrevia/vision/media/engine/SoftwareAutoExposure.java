/*
 * Drives the source's exposure parameter from the mean brightness of incoming frames, running on
 * the caller's frame thread. Only every analyzeInterval-th frame passed to onFrame is measured.
 * When brightness lies outside target ± tolerance, adjustExposure reads the current exposure,
 * scales it by a bounded factor and writes it back. Settings are volatile, so setters called from
 * another thread apply from the next frame.
 */
package io.github.solrevia.vision.media.engine;

import io.github.solrevia.vision.media.model.ParameterValue;
import io.github.solrevia.vision.media.source.MediaSource;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 软件级自动曝光控制
 *
 * 由帧回调驱动，不需要启动额外线程。
 * 回调场景下仅在启用时做最小化处理（帧计数器递增+取模）。
 */
public class SoftwareAutoExposure {
    private static final Logger logger = LoggerFactory.getLogger(SoftwareAutoExposure.class);
    private final MediaSource source;
    private volatile boolean enabled = false;
    private volatile double targetBrightness = 128.0;
    private volatile double tolerance = 15.0;
    private volatile int analyzeInterval = 10;
    private int frameCount = 0;

    public SoftwareAutoExposure(MediaSource source) { this.source = source; }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            logger.info("Software auto-exposure enabled, target={}, tolerance={}", targetBrightness, tolerance);
        }
    }

    public boolean isEnabled() { return enabled; }
    /**
     * Clamped to 10..245, so dividing by targetBrightness in adjustExposure never divides by zero.
     */
    public void setTargetBrightness(double target) { this.targetBrightness = Math.max(10, Math.min(245, target)); }
    public void setTolerance(double tolerance) { this.tolerance = Math.max(1, Math.min(50, tolerance)); }
    /**
     * Kept at least 1, so the modulo in onFrame never divides by zero.
     */
    public void setAnalyzeInterval(int frames) { this.analyzeInterval = Math.max(1, frames); }

    /**
     * 处理单帧图像，分析亮度并调整曝光参数。
     * 在帧回调线程中被调用，不需要额外线程。
     *
     * @param frame OpenCV Mat格式的图像帧
     */
    public void onFrame(Mat frame) {
        if (!enabled || frame == null || frame.isNull()) {
            return;
        }

        // With interval 10, frames 10, 20, 30 and so on are analyzed; reset puts the count back to
        // 0.
        frameCount++;
        // 降频分析（减少 CPU 开销）
        if (frameCount % analyzeInterval != 0) return;

        try {
            Scalar meanScalar = opencv_core.mean(frame);
            // Three-channel frames use the average of the three channel means; any other channel
            // count uses channel 0 alone.
            double currentBrightness = meanScalar.get(0);
            if (frame.channels() == 3) {
                currentBrightness = (meanScalar.get(0) + meanScalar.get(1) + meanScalar.get(2)) / 3.0;
            }

            double diff = currentBrightness - targetBrightness;
            if (Math.abs(diff) <= tolerance) return;

            adjustExposure(diff, currentBrightness);
        } catch (Exception e) {
            logger.warn("Auto-exposure analysis failed: {}", e.getMessage());
        }
    }

    private void adjustExposure(double diff, double currentBrightness) {
        // The floored value only feeds the debug log.
        if (currentBrightness < 1) currentBrightness = 1;

        ParameterValue param = source.getParameter("exposure");
        if (param == null) return;

        double currentExposure = param.asDouble();
        // A non-positive reading is replaced by 10000 so the scaling has a base.
        if (currentExposure <= 0) currentExposure = 10000;

        double adjustmentFactor;
        // Too bright shrinks exposure by up to 30%, too dark grows it by up to 50%; e.g. target
        // 128 and brightness 200 give diff 72, 72/128*0.5 = 0.281 and factor 0.719.
        if (diff > 0) {
            adjustmentFactor = 1.0 - Math.min(0.3, Math.abs(diff) / targetBrightness * 0.5);
        } else {
            adjustmentFactor = 1.0 + Math.min(0.5, Math.abs(diff) / targetBrightness * 0.8);
        }

        double newExposure = currentExposure * adjustmentFactor;
        newExposure = Math.max(100, Math.min(10000000, newExposure));

        // Changes under 2% of the current exposure are not written.
        if (Math.abs(newExposure - currentExposure) / currentExposure < 0.02) return;

        source.setParameter("exposure", newExposure);
        logger.debug("Auto-exposure: brightness={}, exposure: {} -> {}",
                (int)currentBrightness, currentExposure, newExposure);
    }

    public void reset() { frameCount = 0; }
}
