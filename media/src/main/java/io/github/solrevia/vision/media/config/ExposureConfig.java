/*
 * Forwards exposure settings to one media source: the manual time, the automatic mode, two
 * automatic limits and a software automatic switch. Nothing here checks that the limits are
 * ordered or that the mode string is one of the listed ones; each value reaches setParameter
 * unchanged.
 */
package io.github.solrevia.vision.media.config;

import io.github.solrevia.vision.media.source.MediaSource;

/**
 * 曝光参数配置
 *
 * 设置 exposure 组的参数，每个方法通过 MediaSource.setParameter 生效并返回自身，可链式调用。
 */
public class ExposureConfig {

    private final MediaSource source;

    public ExposureConfig(MediaSource source) {
        this.source = source;
    }

    /** 曝光时间（微秒） */
    public ExposureConfig value(double value) {
        source.setParameter("exposure", value);
        return this;
    }

    /** 自动曝光模式：Off / Once / Continuous */
    public ExposureConfig auto(String value) {
        source.setParameter("exposure_auto", value);
        return this;
    }

    /** 自动曝光上限 */
    public ExposureConfig upperLimit(double value) {
        source.setParameter("exposure_upper_limit", value);
        return this;
    }

    /** 自动曝光下限 */
    public ExposureConfig lowerLimit(double value) {
        source.setParameter("exposure_lower_limit", value);
        return this;
    }

    /** 软件自动曝光开关 */
    public ExposureConfig autoSoftware(boolean value) {
        source.setParameter("auto_exposure_software", value);
        return this;
    }
}
