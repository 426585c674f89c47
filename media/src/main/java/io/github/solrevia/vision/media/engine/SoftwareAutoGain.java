/*
 * Drives the source's gain parameter from the mean brightness of incoming frames, running on the
 * caller's frame thread. Only every analyzeInterval-th frame passed to onFrame is measured. When
 * brightness lies outside target ± tolerance, adjustGain reads the current gain, adds a bounded
 * step and writes the result back. Settings are volatile, so setters called from another thread
 * apply from the next frame.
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
 * 软件级自动增益控制
 *
 * 由帧回调驱动，不需要启动额外线程。
 * 回调场景下仅在启用时做最小化处理（帧计数器递增+取模）。
 */
public class SoftwareAutoGain {
    private static final Logger logger = LoggerFactory.getLogger(SoftwareAutoGain.class);
    private final MediaSource source;
    private volatile boolean enabled = false;
    private volatile double targetBrightness = 128.0;
    private volatile double tolerance = 15.0;
    private volatile int analyzeInterval = 10;
    private int frameCount = 0;

    public SoftwareAutoGain(MediaSource source) { this.source = source; }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            logger.info("Software auto-gain enabled, target={}, tolerance={}", targetBrightness, tolerance);
        }
    }

    public boolean isEnabled() { return enabled; }
    /**
     * Clamped to 10..245, so dividing by targetBrightness in adjustGain never divides by zero.
     */
    public void setTargetBrightness(double target) { this.targetBrightness = Math.max(10, Math.min(245, target)); }
    public void setTolerance(double tolerance) { this.tolerance = Math.max(1, Math.min(50, tolerance)); }
    public void setAnalyzeInterval(int frames) { this.analyzeInterval = Math.max(1, frames); }

    /**
     * 处理单帧图像，分析亮度并调整增益参数。
     * 在帧回调线程中被调用，不需要额外线程。
     *
     * @param frame OpenCV Mat格式的图像帧
     */
    public void onFrame(Mat frame) {
        if (!enabled || frame == null || frame.isNull()) {
            return;
        }

        frameCount++;
        // With interval 10, calls 10, 20, 30 are analyzed; a value of 1 analyzes every frame.
        if (frameCount % analyzeInterval != 0) return;

        try {
            Scalar meanScalar = opencv_core.mean(frame);
            double currentBrightness = meanScalar.get(0);
            // Three-channel frames average the three channel means; other channel counts use
            // channel 0 alone.
            if (frame.channels() == 3) {
                currentBrightness = (meanScalar.get(0) + meanScalar.get(1) + meanScalar.get(2)) / 3.0;
            }

            double diff = currentBrightness - targetBrightness;
            // Inside the tolerance band nothing is written, so gain holds steady once brightness
            // settles.
            if (Math.abs(diff) <= tolerance) return;

            adjustGain(diff, currentBrightness);
        } catch (Exception e) {
            logger.warn("Auto-gain analysis failed: {}", e.getMessage());
        }
    }

    private void adjustGain(double diff, double currentBrightness) {
        // The floored value only feeds the debug log.
        if (currentBrightness < 1) currentBrightness = 1;

        ParameterValue param = source.getParameter("gain");
        if (param == null) return;

        double currentGain = param.asDouble();
        // A negative reading counts as 0, the bottom of the allowed range.
        if (currentGain < 0) currentGain = 0;

        double adjustment;
        // Too bright lowers gain by at most 1.0, too dark raises it by at most 1.5; e.g. target
        // 128, gain 10 and brightness 200 give step -72/128*0.5 = -0.28 and new gain 9.72.
        if (diff > 0) {
            adjustment = -Math.min(1.0, Math.abs(diff) / targetBrightness * 0.5);
        } else {
            adjustment = Math.min(1.5, Math.abs(diff) / targetBrightness * 0.8);
        }

        double newGain = currentGain + adjustment;
        newGain = Math.max(0, Math.min(24, newGain));

        // Steps under 0.05 in absolute gain units are not written.
        if (Math.abs(newGain - currentGain) < 0.05) return;

        source.setParameter("gain", newGain);
        logger.debug("Auto-gain: brightness={}, gain: {} -> {}",
                (int)currentBrightness, String.format("%.1f", currentGain), String.format("%.1f", newGain));
    }

    public void reset() { frameCount = 0; }
}
