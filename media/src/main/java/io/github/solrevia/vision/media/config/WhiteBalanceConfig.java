/*
 * Forwards white balance settings to one media source, either as one WhiteBalanceValue object or
 * as separate parameters: an automatic mode, per-channel gains and a software automatic switch.
 * The object form and the separate gains use different parameter names, so setting both sends
 * independent updates that this class does not reconcile.
 */
package io.github.solrevia.vision.media.config;

import io.github.solrevia.vision.media.model.WhiteBalanceValue;
import io.github.solrevia.vision.media.source.MediaSource;

/**
 * 白平衡参数配置
 *
 * 设置 white_balance 组的参数，每个方法通过 MediaSource.setParameter 生效并返回自身，可链式调用。
 */
public class WhiteBalanceConfig {

    private final MediaSource source;

    public WhiteBalanceConfig(MediaSource source) {
        this.source = source;
    }

    /** 白平衡值（自动或手动增益） */
    public WhiteBalanceConfig value(WhiteBalanceValue value) {
        source.setParameter("whitebalance", value);
        return this;
    }

    /** 自动白平衡模式：Off / Once / Continuous */
    public WhiteBalanceConfig auto(String value) {
        source.setParameter("whitebalance_auto", value);
        return this;
    }

    /** R 通道增益 */
    public WhiteBalanceConfig redGain(double value) {
        // Each channel gain is its own call, so a full manual setting takes three calls, e.g.
        // redGain(1.2).greenGain(1.0).blueGain(1.5).
        source.setParameter("whitebalance_r_gain", value);
        return this;
    }

    /** G 通道增益 */
    public WhiteBalanceConfig greenGain(double value) {
        source.setParameter("whitebalance_g_gain", value);
        return this;
    }

    /** B 通道增益 */
    public WhiteBalanceConfig blueGain(double value) {
        source.setParameter("whitebalance_b_gain", value);
        return this;
    }

    /** 软件自动白平衡（灰度世界）开关 */
    public WhiteBalanceConfig autoSoftware(boolean value) {
        source.setParameter("auto_whitebalance_software", value);
        return this;
    }
}
