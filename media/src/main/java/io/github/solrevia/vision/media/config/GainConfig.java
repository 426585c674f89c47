/*
 * Forwards gain settings to one media source under the gain parameter names, in the same shape as
 * the exposure group: a manual value, an automatic mode string, two limits and a software
 * automatic switch.
 */
package io.github.solrevia.vision.media.config;

import io.github.solrevia.vision.media.source.MediaSource;

/**
 * 增益参数配置
 *
 * 设置 gain 组的参数，每个方法通过 MediaSource.setParameter 生效并返回自身，可链式调用。
 */
public class GainConfig {

    private final MediaSource source;

    public GainConfig(MediaSource source) {
        this.source = source;
    }

    /** 增益（dB） */
    public GainConfig value(double value) {
        source.setParameter("gain", value);
        return this;
    }

    /** 自动增益模式：Off / Once / Continuous */
    public GainConfig auto(String value) {
        source.setParameter("gain_auto", value);
        return this;
    }

    /** 自动增益上限 */
    public GainConfig upperLimit(double value) {
        // Each limit is sent by its own call, with no check here that the lower limit stays below
        // the upper one.
        source.setParameter("gain_upper_limit", value);
        return this;
    }

    /** 自动增益下限 */
    public GainConfig lowerLimit(double value) {
        source.setParameter("gain_lower_limit", value);
        return this;
    }

    /** 软件自动增益开关 */
    public GainConfig autoSoftware(boolean value) {
        source.setParameter("auto_gain_software", value);
        return this;
    }
}
