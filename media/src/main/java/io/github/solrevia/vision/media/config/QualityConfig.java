/*
 * Forwards image processing settings to one media source: a denoise level name, sharpen strength,
 * a CLAHE clip limit, and erode and dilate iteration counts.
 */
package io.github.solrevia.vision.media.config;

import io.github.solrevia.vision.media.source.MediaSource;

/**
 * 质量/处理参数配置
 *
 * 设置 quality 组的参数，每个方法通过 MediaSource.setParameter 生效并返回自身，可链式调用。
 */
public class QualityConfig {

    private final MediaSource source;

    public QualityConfig(MediaSource source) {
        this.source = source;
    }

    /** 降噪等级：off / light / medium / strong */
    public QualityConfig denoise(String value) {
        source.setParameter("denoise", value);
        return this;
    }

    /** 锐化强度 */
    public QualityConfig sharpen(double value) {
        source.setParameter("sharpen", value);
        return this;
    }

    /** CLAHE 对比度限制（0 为关闭） */
    public QualityConfig claheClipLimit(double value) {
        // Zero is the value meant to turn CLAHE off; it is sent through setParameter like any
        // other value.
        source.setParameter("clahe_clip_limit", value);
        return this;
    }

    /** 腐蚀次数 */
    public QualityConfig erodeIterations(int value) {
        // Iteration counts are sent as int, so the source sees an Integer here but a Double for
        // sharpen and the clip limit.
        source.setParameter("erode_iterations", value);
        return this;
    }

    /** 膨胀次数 */
    public QualityConfig dilateIterations(int value) {
        source.setParameter("dilate_iterations", value);
        return this;
    }
}
