/*
 * Declares the contract every media source fulfils: identity and play state, lifecycle, three ways
 * to take frames, stream information, playback control for seekable inputs, parameters with
 * capabilities and software fallback, grouped fluent configuration, a software bypass switch, and
 * callbacks and events. The shown implementations move the play state through open, play, pause,
 * stop and close, and play() opens a closed camera source on demand.
 */
package io.github.solrevia.vision.media.source;

import io.github.solrevia.vision.media.config.BlackLevelConfig;
import io.github.solrevia.vision.media.config.ColorConfig;
import io.github.solrevia.vision.media.config.ExposureConfig;
import io.github.solrevia.vision.media.config.GainConfig;
import io.github.solrevia.vision.media.config.GeometryConfig;
import io.github.solrevia.vision.media.config.MediaSourceConfigurator;
import io.github.solrevia.vision.media.config.QualityConfig;
import io.github.solrevia.vision.media.config.TimingConfig;
import io.github.solrevia.vision.media.config.TriggerConfig;
import io.github.solrevia.vision.media.config.WhiteBalanceConfig;
import io.github.solrevia.vision.media.model.ErrorCallback;
import io.github.solrevia.vision.media.model.Frame;
import io.github.solrevia.vision.media.model.FrameCallback;
import io.github.solrevia.vision.media.model.MediaEventListener;
import io.github.solrevia.vision.media.model.ParameterCapability;
import io.github.solrevia.vision.media.model.ParameterValue;
import io.github.solrevia.vision.media.model.PlayState;
import io.github.solrevia.vision.media.model.SourceType;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 媒体源统一接口
 *
 * 视频文件、图片、网络流、MVS 工业相机与 GB28181 设备都通过此接口访问：
 * 生命周期、播放控制、取帧、参数（硬件优先、软件降级）、链式配置与事件。
 */
public interface MediaSource {

    // ========== 基本属性 ==========

    String getId();

    SourceType getType();

    PlayState getState();

    boolean isOpened();

    boolean isPlaying();

    // ========== 生命周期 ==========

    boolean open();

    /**
     * In the shown implementations, closing a source that is not open returns false.
     */
    boolean close();

    boolean play();

    boolean pause();

    /**
     * Stop keeps the source open. The video file source also rewinds to the first frame.
     */
    boolean stop();

    // ========== 取帧 ==========

    /** 阻塞取帧 */
    Frame grab();

    /** 限时取帧，超时返回 null */
    Frame grab(long timeoutMs);

    /** 非阻塞取帧，无帧返回 null */
    Frame tryGrab();

    // ========== 视频信息 ==========

    int getWidth();

    int getHeight();

    double getFrameRate();

    String getPixelFormat();

    // ========== 播放控制 ==========

    void setSpeed(double speed);

    double getSpeed();

    void setLoop(boolean loop);

    boolean isLoop();

    /**
     * Returns false when the position is refused. The file source refuses a closed source, a
     * negative frame, or a frame past a known length.
     */
    boolean seek(long frameNumber);

    boolean seekToTime(long milliseconds);

    /**
     * Counts for video files come from FFmpeg; a value of 0 or less is treated by the file source
     * as an unknown length.
     */
    long getTotalFrames();

    long getDuration();

    long getCurrentFrame();

    // ========== 参数管理 ==========

    List<ParameterCapability> getCapabilities();

    List<ParameterCapability> getCapabilitiesByGroup(String group);

    ParameterCapability getCapability(String name);

    ParameterValue getParameter(String name);

    /**
     * Returns whether the value was accepted. In the camera source a hardware refusal falls back
     * to software handling where a software capability exists.
     */
    boolean setParameter(String name, Object value);

    boolean setParameters(Map<String, Object> params, boolean atomic);

    Map<String, ParameterValue> getAllParameters();

    /**
     * The per-parameter overload affects one name, while the other switches every parameter at
     * once; isForcedSoftware and isGlobalForcedSoftware report the two levels separately.
     */
    void forceSoftwareMode(String paramName, boolean force);

    void forceSoftwareMode(boolean force);

    boolean isForcedSoftware(String paramName);

    boolean isGlobalForcedSoftware();

    // ========== 链式配置 ==========

    ExposureConfig exposure();

    GainConfig gain();

    ColorConfig color();

    WhiteBalanceConfig whiteBalance();

    GeometryConfig geometry();

    TriggerConfig trigger();

    QualityConfig quality();

    TimingConfig timing();

    BlackLevelConfig blackLevel();

    void configure(Consumer<MediaSourceConfigurator> config);

    // ========== 软件处理器 ==========

    void bypassSoftware(boolean bypass);

    /**
     * Reports the flag set by bypassSoftware.
     */
    boolean isSoftwareBypassed();

    // ========== 回调与事件 ==========

    void setFrameCallback(FrameCallback callback);

    void setErrorCallback(ErrorCallback callback);

    void addEventListener(MediaEventListener listener);

    void removeEventListener(MediaEventListener listener);
}
