/*
 * Forwards a frame rate to one media source as the "framerate" parameter, returning itself for
 * chaining.
 */
package io.github.solrevia.vision.media.config;

import io.github.solrevia.vision.media.source.MediaSource;

/**
 * 时序参数配置
 *
 * 设置 timing 组的参数，每个方法通过 MediaSource.setParameter 生效并返回自身，可链式调用。
 */
public class TimingConfig {

    private final MediaSource source;

    public TimingConfig(MediaSource source) {
        this.source = source;
    }

    /** 帧率 */
    public TimingConfig framerate(double value) {
        // The rate is sent as given, with no check here that it is positive.
        source.setParameter("framerate", value);
        return this;
    }
}
