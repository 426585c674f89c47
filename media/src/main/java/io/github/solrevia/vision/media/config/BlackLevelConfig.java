/*
 * Forwards a black level value to one media source as the "blacklevel" parameter.
 */
package io.github.solrevia.vision.media.config;

import io.github.solrevia.vision.media.source.MediaSource;

/**
 * 黑电平参数配置
 *
 * 设置 black_level 组的参数，每个方法通过 MediaSource.setParameter 生效并返回自身，可链式调用。
 */
public class BlackLevelConfig {

    private final MediaSource source;

    public BlackLevelConfig(MediaSource source) {
        this.source = source;
    }

    /** 黑电平 */
    public BlackLevelConfig value(double value) {
        // No range check happens here; the value reaches setParameter as given.
        source.setParameter("blacklevel", value);
        return this;
    }
}
