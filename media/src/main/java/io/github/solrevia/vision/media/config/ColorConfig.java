/*
 * Forwards five color settings to one media source, each under its own parameter name: a Gamma
 * switch, the Gamma value, brightness, contrast and saturation. Each call goes straight through,
 * so settings reach the source in the order they are called.
 */
package io.github.solrevia.vision.media.config;

import io.github.solrevia.vision.media.source.MediaSource;

/**
 * Gamma 与色彩参数配置
 *
 * 设置 color 组的参数，每个方法通过 MediaSource.setParameter 生效并返回自身，可链式调用。
 */
public class ColorConfig {

    private final MediaSource source;

    public ColorConfig(MediaSource source) {
        this.source = source;
    }

    /** Gamma 使能 */
    public ColorConfig gammaEnable(boolean value) {
        // The boolean is autoboxed, so the source receives a Boolean rather than a number.
        source.setParameter("gamma_enable", value);
        return this;
    }

    /** Gamma 值 */
    public ColorConfig gamma(double value) {
        source.setParameter("gamma", value);
        return this;
    }

    /** 亮度偏移 */
    public ColorConfig brightness(double value) {
        source.setParameter("brightness", value);
        return this;
    }

    /** 对比度倍数 */
    public ColorConfig contrast(double value) {
        source.setParameter("contrast", value);
        return this;
    }

    /** 饱和度倍数 */
    public ColorConfig saturation(double value) {
        source.setParameter("saturation", value);
        return this;
    }
}
