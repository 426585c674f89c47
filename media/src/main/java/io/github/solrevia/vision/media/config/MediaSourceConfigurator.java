/*
 * Holds one configuration object per parameter group and hands them out through accessors, so a
 * single lambda can reach every group. It keeps no source itself; the calls go to whichever source
 * each group object was built around. The constructor stores the nine objects as given, so passing
 * null for a group makes that accessor return null.
 */
package io.github.solrevia.vision.media.config;

/**
 * 链式配置入口
 *
 * 汇集九个参数组的配置对象，供 MediaSource.configure(c -> ...) 一次性配置：
 * <pre>{@code
 * source.configure(c -> {
 *     c.exposure().value(5000).auto("Off");
 *     c.color().brightness(10).contrast(1.2);
 * });
 * }</pre>
 */
public class MediaSourceConfigurator {

    private final ExposureConfig exposure;
    private final GainConfig gain;
    private final ColorConfig color;
    private final WhiteBalanceConfig whiteBalance;
    private final GeometryConfig geometry;
    private final TriggerConfig trigger;
    private final QualityConfig quality;
    private final TimingConfig timing;
    private final BlackLevelConfig blackLevel;

    /**
     * Arguments follow the field order: exposure, gain, color, white balance, geometry, trigger,
     * quality, timing, black level; every parameter has a distinct type, so the compiler rejects a
     * swapped pair.
     */
    public MediaSourceConfigurator(ExposureConfig exposure, GainConfig gain, ColorConfig color,
                                   WhiteBalanceConfig whiteBalance, GeometryConfig geometry,
                                   TriggerConfig trigger, QualityConfig quality,
                                   TimingConfig timing, BlackLevelConfig blackLevel) {
        this.exposure = exposure;
        this.gain = gain;
        this.color = color;
        this.whiteBalance = whiteBalance;
        this.geometry = geometry;
        this.trigger = trigger;
        this.quality = quality;
        this.timing = timing;
        this.blackLevel = blackLevel;
    }

    /**
     * Each accessor returns the same stored object on every call, so chains started from separate
     * calls act on one shared group object.
     */
    public ExposureConfig exposure() { return exposure; }
    public GainConfig gain() { return gain; }
    public ColorConfig color() { return color; }
    public WhiteBalanceConfig whiteBalance() { return whiteBalance; }
    public GeometryConfig geometry() { return geometry; }
    public TriggerConfig trigger() { return trigger; }
    public QualityConfig quality() { return quality; }
    public TimingConfig timing() { return timing; }
    public BlackLevelConfig blackLevel() { return blackLevel; }
}
