/*
 * Forwards trigger settings to one media source: the mode, the trigger source, the activation, a
 * delay and a filter time.
 */
package io.github.solrevia.vision.media.config;

import io.github.solrevia.vision.media.source.MediaSource;

/**
 * 触发参数配置
 *
 * 设置 trigger 组的参数，每个方法通过 MediaSource.setParameter 生效并返回自身，可链式调用。
 */
public class TriggerConfig {

    private final MediaSource source;

    public TriggerConfig(MediaSource source) {
        this.source = source;
    }

    /** 触发模式：continuous / software / hardware */
    public TriggerConfig mode(String value) {
        // The mode is sent under the plain name "trigger", while the other settings use trigger_
        // names.
        source.setParameter("trigger", value);
        return this;
    }

    /** 触发源，如 Line0、Software */
    public TriggerConfig source(String value) {
        // The method name does not shadow the field, so source here is still the media source
        // field and the string is the value parameter.
        source.setParameter("trigger_source", value);
        return this;
    }

    /** 触发激活方式，如 RisingEdge */
    public TriggerConfig activation(String value) {
        source.setParameter("trigger_activation", value);
        return this;
    }

    /** 触发延迟（微秒） */
    public TriggerConfig delay(double value) {
        source.setParameter("trigger_delay", value);
        return this;
    }

    /** 触发抖动滤波（微秒） */
    public TriggerConfig filter(double value) {
        source.setParameter("trigger_filter", value);
        return this;
    }
}
