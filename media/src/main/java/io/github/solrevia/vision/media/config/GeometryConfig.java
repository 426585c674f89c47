/*
 * Forwards geometry settings to one media source: a region of interest, rotation, flip, horizontal
 * and vertical binning, and two axis reversal switches. Values pass through untouched, and the
 * ROIValue and TransformValue objects are handed over as the same references the caller gave.
 */
package io.github.solrevia.vision.media.config;

import io.github.solrevia.vision.media.model.ROIValue;
import io.github.solrevia.vision.media.model.TransformValue;
import io.github.solrevia.vision.media.source.MediaSource;

/**
 * 几何变换参数配置
 *
 * 设置 geometry 组的参数，每个方法通过 MediaSource.setParameter 生效并返回自身，可链式调用。
 */
public class GeometryConfig {

    private final MediaSource source;

    public GeometryConfig(MediaSource source) {
        this.source = source;
    }

    /** 感兴趣区域 */
    public GeometryConfig roi(ROIValue value) {
        source.setParameter("roi", value);
        return this;
    }

    /** 旋转角度（0/90/180/270） */
    public GeometryConfig rotation(int value) {
        // The int is not limited to the listed angles here; any other value, such as 45, still
        // reaches setParameter.
        source.setParameter("rotation", value);
        return this;
    }

    /** 翻转 */
    public GeometryConfig flip(TransformValue value) {
        source.setParameter("flip", value);
        return this;
    }

    /** 水平 Binning */
    public GeometryConfig binningHorizontal(int value) {
        // Binning factors go over as int, so the source receives an Integer for these, unlike the
        // double-valued groups.
        source.setParameter("binning_horizontal", value);
        return this;
    }

    /** 垂直 Binning */
    public GeometryConfig binningVertical(int value) {
        source.setParameter("binning_vertical", value);
        return this;
    }

    /** 硬件 X 轴反转 */
    public GeometryConfig reverseX(boolean value) {
        source.setParameter("reverse_x", value);
        return this;
    }

    /** 硬件 Y 轴反转 */
    public GeometryConfig reverseY(boolean value) {
        source.setParameter("reverse_y", value);
        return this;
    }
}
