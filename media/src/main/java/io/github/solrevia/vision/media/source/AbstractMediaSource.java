/*
 * Base implementation of a media source that keeps its play state, a table of named parameter
 * capabilities, the values applied so far, listeners and callbacks, and leaves only hardware
 * parameter application to subclasses. A setParameter call looks up the capability, picks hardware
 * or the shared SoftwareProcessor from the force flags and the capability, falls back to software
 * when hardware fails and the capability allows it, then records the value and notifies listeners.
 * The config accessors and configure() wrap this same source, so their settings reach it through
 * the parameter methods. Subclasses produce frames, pass them through processFrame, and deliver
 * them with fireFrameCallback, reporting failures with fireErrorCallback.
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
import io.github.solrevia.vision.media.engine.SoftwareProcessor;
import io.github.solrevia.vision.media.model.ErrorCallback;
import io.github.solrevia.vision.media.model.Frame;
import io.github.solrevia.vision.media.model.FrameCallback;
import io.github.solrevia.vision.media.model.ImplementationType;
import io.github.solrevia.vision.media.model.MediaEventListener;
import io.github.solrevia.vision.media.model.MediaSourceEvent;
import io.github.solrevia.vision.media.model.ParameterCapability;
import io.github.solrevia.vision.media.model.ParameterType;
import io.github.solrevia.vision.media.model.ParameterValue;
import io.github.solrevia.vision.media.model.PlayState;
import io.github.solrevia.vision.media.model.SourceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MediaSource 抽象基类
 *
 * 提供通用功能实现：
 * - 状态管理
 * - 参数管理
 * - 事件通知
 * - 线程安全保护
 */
public abstract class AbstractMediaSource implements MediaSource {

    private static final Logger logger = LoggerFactory.getLogger(AbstractMediaSource.class);

    // 基本属性
    protected final String id;
    /**
     * Unlike id, the type is not null-checked and is stored exactly as passed to the constructor.
     */
    protected final SourceType type;
    /**
     * Guarded by stateLock: getState reads it under the read lock and setState writes it under the
     * write lock; toString reads it directly.
     */
    protected PlayState state;

    // 线程安全
    protected final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
    protected final Object grabLock = new Object();

    // 参数管理
    protected final Map<String, ParameterCapability> capabilities = new ConcurrentHashMap<>();
    /**
     * Holds only values that setParameter applied successfully, keyed by parameter name; a name
     * missing here falls back to its capability default in getParameter.
     */
    protected final Map<String, ParameterValue> currentValues = new ConcurrentHashMap<>();
    /**
     * Per-parameter software overrides, filled by forceSoftwareMode(String, boolean) and read by
     * shouldUseSoftware and isForcedSoftware; a concurrent set, so flags can change while other
     * threads set parameters.
     */
    protected final Set<String> forcedSoftwareParams = ConcurrentHashMap.newKeySet();
    /**
     * When true it takes precedence over forcedSoftwareParams in both shouldUseSoftware and
     * isForcedSoftware.
     */
    protected volatile boolean globalForceSoftware = false;

    // 事件监听
    protected final List<MediaEventListener> eventListeners = new CopyOnWriteArrayList<>();

    // 回调
    protected volatile FrameCallback frameCallback;
    /**
     * Like frameCallback, it is read once into a local in its fire method, so a concurrent change
     * between the null check and the call cannot switch the target mid-call.
     */
    protected volatile ErrorCallback errorCallback;

    // 播放控制
    protected volatile double speed = 1.0;
    /**
     * Stored and returned here only; nothing in this class reads it to change playback.
     */
    protected volatile boolean loop = false;

    // 软件处理器
    protected final SoftwareProcessor softwareProcessor;

    // 原始参数
    protected final Map<String, Object> originalParams = new HashMap<>();

    // 软件处理器绕过标志
    protected volatile boolean softwareBypassed = false;

    // 子配置类实例（延迟初始化）
    private volatile ExposureConfig exposureConfig;
    /**
     * Each config holder is created on the first call to its accessor with this source as argument
     * and the same instance is returned afterwards.
     */
    private volatile GainConfig gainConfig;
    private volatile ColorConfig colorConfig;
    private volatile WhiteBalanceConfig whiteBalanceConfig;
    private volatile GeometryConfig geometryConfig;
    private volatile TriggerConfig triggerConfig;
    private volatile QualityConfig qualityConfig;
    private volatile TimingConfig timingConfig;
    private volatile BlackLevelConfig blackLevelConfig;

    // 链式配置入口
    private volatile MediaSourceConfigurator configurator;

    /**
     * 构造函数
     *
     * @param id 源ID（唯一标识）
     * @param type 源类型
     */
    protected AbstractMediaSource(String id, SourceType type) {
        // A null id fails immediately with a NullPointerException carrying this message, before
        // any capability is registered.
        this.id = Objects.requireNonNull(id, "id cannot be null");
        this.type = type;
        // Every source starts in CREATED, so isOpened reports false until a subclass moves the
        // state on through setState.
        this.state = PlayState.CREATED;
        // Each source owns its own processor, so software parameter values and frame processing
        // are not shared between sources.
        this.softwareProcessor = new SoftwareProcessor();

        // 初始化默认能力
        registerDefaultCapabilities();
    }

    /**
     * 注册默认参数能力
     * 子类可覆盖此方法来自定义能力
     */
    protected void registerDefaultCapabilities() {
        // === 几何变换参数 (Geometry) ===

        // ROI (Region of Interest)
        registerCapability(ParameterCapability.builder("roi")
                .type(ParameterType.ROI)
                .implementation(ImplementationType.HARDWARE_EMULATED)
                .canForceSoftware(true)
                .group("geometry")
                .build());

        // 旋转
        registerCapability(ParameterCapability.builder("rotation")
                .type(ParameterType.INTEGER)
                .implementation(ImplementationType.HARDWARE_EMULATED)
                .range(0, 270)
                .step(90)
                .defaultValue(0)
                .canForceSoftware(true)
                .group("geometry")
                .build());

        // 翻转
        registerCapability(ParameterCapability.builder("flip")
                .type(ParameterType.TRANSFORM)
                .implementation(ImplementationType.HARDWARE_EMULATED)
                .canForceSoftware(true)
                .group("geometry")
                .build());

        // 硬件 Binning（像素合并）
        registerCapability(ParameterCapability.builder("binning_horizontal")
                .type(ParameterType.INTEGER)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .range(1, 8)
                .step(1)
                .defaultValue(1)
                .group("geometry")
                .build());

        // Registered separately from the horizontal axis so each binning factor can be set on its
        // own, with the same 1 to 8 range in steps of 1 and a default of 1.
        registerCapability(ParameterCapability.builder("binning_vertical")
                .type(ParameterType.INTEGER)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .range(1, 8)
                .step(1)
                .defaultValue(1)
                .group("geometry")
                .build());

        // 硬件反转（X/Y轴）
        registerCapability(ParameterCapability.builder("reverse_x")
                .type(ParameterType.BOOLEAN)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .defaultValue(false)
                .group("geometry")
                .build());

        // A native boolean per axis defaulting to false, kept apart from the "flip" TRANSFORM
        // capability, which is hardware-emulated and may be forced to software.
        registerCapability(ParameterCapability.builder("reverse_y")
                .type(ParameterType.BOOLEAN)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .defaultValue(false)
                .group("geometry")
                .build());

        // === 曝光参数 (Exposure) ===

        // 曝光值
        registerCapability(ParameterCapability.builder("exposure")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .range(1.0, 10000000.0)
                .step(1.0)
                .defaultValue(10000.0)
                .canForceSoftware(true)
                .group("exposure")
                .build());

        // 自动曝光
        registerCapability(ParameterCapability.builder("exposure_auto")
                .type(ParameterType.ENUM)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .enumValues("Off", "Once", "Continuous")
                .defaultValue("Off")
                .group("exposure")
                .build());

        // 曝光上限
        registerCapability(ParameterCapability.builder("exposure_upper_limit")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .range(1.0, 10000000.0)
                .step(1.0)
                .defaultValue(10000000.0)
                .group("exposure")
                .build());

        // 曝光下限
        registerCapability(ParameterCapability.builder("exposure_lower_limit")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .range(1.0, 10000000.0)
                .step(1.0)
                .defaultValue(1.0)
                .group("exposure")
                .build());

        // === 软件自动曝光 ===
        registerCapability(ParameterCapability.builder("auto_exposure_software")
                .type(ParameterType.BOOLEAN)
                .implementation(ImplementationType.SOFTWARE_ASYNC)
                .defaultValue(false)
                .canForceSoftware(true)
                .group("exposure")
                .build());

        // === 增益参数 (Gain) ===

        // 增益值
        registerCapability(ParameterCapability.builder("gain")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .range(0.0, 24.0)
                .step(0.1)
                .defaultValue(0.0)
                .canForceSoftware(true)
                .group("gain")
                .build());

        // 自动增益
        registerCapability(ParameterCapability.builder("gain_auto")
                .type(ParameterType.ENUM)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .enumValues("Off", "Once", "Continuous")
                .defaultValue("Off")
                .group("gain")
                .build());

        // 增益上限
        registerCapability(ParameterCapability.builder("gain_upper_limit")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .range(0.0, 24.0)
                .step(0.1)
                .defaultValue(24.0)
                .group("gain")
                .build());

        // 增益下限
        registerCapability(ParameterCapability.builder("gain_lower_limit")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .range(0.0, 24.0)
                .step(0.1)
                .defaultValue(0.0)
                .group("gain")
                .build());

        // === 软件自动增益 ===
        registerCapability(ParameterCapability.builder("auto_gain_software")
                .type(ParameterType.BOOLEAN)
                .implementation(ImplementationType.SOFTWARE_ASYNC)
                .defaultValue(false)
                .canForceSoftware(true)
                .group("gain")
                .build());

        // === 黑电平参数 (Black Level) ===
        registerCapability(ParameterCapability.builder("blacklevel")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .range(0.0, 4095.0)
                .step(1.0)
                .defaultValue(0.0)
                .group("black_level")
                .build());

        // === 白平衡参数 (White Balance) ===

        // 白平衡
        registerCapability(ParameterCapability.builder("whitebalance")
                .type(ParameterType.WHITEBALANCE)
                .implementation(ImplementationType.HARDWARE_EMULATED)
                .canForceSoftware(true)
                .group("white_balance")
                .build());

        // 自动白平衡
        registerCapability(ParameterCapability.builder("whitebalance_auto")
                .type(ParameterType.ENUM)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .enumValues("Off", "Once", "Continuous")
                .defaultValue("Off")
                .group("white_balance")
                .build());

        // 白平衡 R/G/B增益
        registerCapability(ParameterCapability.builder("whitebalance_r_gain")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .range(0.0, 4.0)
                .step(0.01)
                .defaultValue(1.0)
                .canForceSoftware(true)
                .group("white_balance")
                .build());

        // Same 0.0 to 4.0 range, 0.01 step and unity default as the red gain; because it is marked
        // canForceSoftware, a hardware failure in setParameter retries it on the
        // SoftwareProcessor.
        registerCapability(ParameterCapability.builder("whitebalance_g_gain")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .range(0.0, 4.0)
                .step(0.01)
                .defaultValue(1.0)
                .canForceSoftware(true)
                .group("white_balance")
                .build());

        // Blue channel counterpart of the red and green gains; the three are separate
        // capabilities, so each can succeed or fall back independently.
        registerCapability(ParameterCapability.builder("whitebalance_b_gain")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .range(0.0, 4.0)
                .step(0.01)
                .defaultValue(1.0)
                .canForceSoftware(true)
                .group("white_balance")
                .build());

        // === 软件自动白平衡 ===
        registerCapability(ParameterCapability.builder("auto_whitebalance_software")
                .type(ParameterType.BOOLEAN)
                .implementation(ImplementationType.SOFTWARE_REALTIME)
                .defaultValue(false)
                .canForceSoftware(true)
                .group("white_balance")
                .build());

        // === 像素格式 (Pixel Format) ===
        registerCapability(ParameterCapability.builder("pixel_format")
                .type(ParameterType.ENUM)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .enumValues("BayerRG8", "BayerGB8", "BayerBG8", "BayerGR8", "Mono8", "RGB8", "BGR8", "YUV422_YUYV")
                .defaultValue("BayerRG8")
                .group("pixel_format")
                .build());

        // === 触发参数 (Trigger) ===

        // 触发模式
        registerCapability(ParameterCapability.builder("trigger")
                .type(ParameterType.ENUM)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .enumValues("continuous", "software", "hardware")
                .defaultValue("continuous")
                .canForceSoftware(true)
                .group("trigger")
                .build());

        // 触发源
        registerCapability(ParameterCapability.builder("trigger_source")
                .type(ParameterType.ENUM)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .enumValues("Line0", "Line1", "Line2", "Line3", "Counter0", "Software", "FrequencyConverter")
                .defaultValue("Software")
                .group("trigger")
                .build());

        // 触发激活模式
        registerCapability(ParameterCapability.builder("trigger_activation")
                .type(ParameterType.ENUM)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .enumValues("RisingEdge", "FallingEdge", "LevelHigh", "LevelLow")
                .defaultValue("RisingEdge")
                .group("trigger")
                .build());

        // 触发延迟
        registerCapability(ParameterCapability.builder("trigger_delay")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .range(0.0, 1000000.0)
                .step(1.0)
                .defaultValue(0.0)
                .group("trigger")
                .build());

        // 触发抖动滤波
        registerCapability(ParameterCapability.builder("trigger_filter")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .range(0.0, 10000000.0)
                .step(1.0)
                .defaultValue(0.0)
                .group("trigger")
                .build());

        // === Gamma/色彩参数 (Color) ===

        // Gamma 使能
        registerCapability(ParameterCapability.builder("gamma_enable")
                .type(ParameterType.BOOLEAN)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .defaultValue(false)
                .group("color")
                .build());

        // Gamma 值
        registerCapability(ParameterCapability.builder("gamma")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.HARDWARE_EMULATED)
                .range(0.1, 4.0)
                .step(0.01)
                .defaultValue(1.0)
                .canForceSoftware(true)
                .group("color")
                .build());

        // 亮度
        registerCapability(ParameterCapability.builder("brightness")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.SOFTWARE_REALTIME)
                .range(-100.0, 100.0)
                .step(1.0)
                .defaultValue(0.0)
                .canForceSoftware(true)
                .group("color")
                .build());

        // 对比度
        registerCapability(ParameterCapability.builder("contrast")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.SOFTWARE_REALTIME)
                .range(0.0, 3.0)
                .step(0.01)
                .defaultValue(1.0)
                .canForceSoftware(true)
                .group("color")
                .build());

        // 饱和度
        registerCapability(ParameterCapability.builder("saturation")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.SOFTWARE_REALTIME)
                .range(0.0, 3.0)
                .step(0.01)
                .defaultValue(1.0)
                .canForceSoftware(true)
                .group("color")
                .build());

        // === 质量/处理参数 (Quality) ===

        // 降噪
        registerCapability(ParameterCapability.builder("denoise")
                .type(ParameterType.ENUM)
                .implementation(ImplementationType.SOFTWARE_REALTIME)
                .enumValues("off", "light", "medium", "strong")
                .defaultValue("off")
                .canForceSoftware(true)
                .group("quality")
                .build());

        // 锐化
        registerCapability(ParameterCapability.builder("sharpen")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.SOFTWARE_REALTIME)
                .range(0.0, 5.0)
                .step(0.1)
                .defaultValue(0.0)
                .canForceSoftware(true)
                .group("quality")
                .build());

        // CLAHE
        registerCapability(ParameterCapability.builder("clahe_clip_limit")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.SOFTWARE_REALTIME)
                .range(0.0, 40.0)
                .step(0.1)
                .defaultValue(0.0)
                .canForceSoftware(true)
                .group("quality")
                .build());

        // 腐蚀动作
        registerCapability(ParameterCapability.builder("erode_iterations")
                .type(ParameterType.INTEGER)
                .implementation(ImplementationType.SOFTWARE_REALTIME)
                .range(0.0, 20.0)
                .step(1.0)
                .defaultValue(0)
                .canForceSoftware(true)
                .group("quality")
                .build());

        // 膨胀动作
        registerCapability(ParameterCapability.builder("dilate_iterations")
                .type(ParameterType.INTEGER)
                .implementation(ImplementationType.SOFTWARE_REALTIME)
                .range(0.0, 20.0)
                .step(1.0)
                .defaultValue(0)
                .canForceSoftware(true)
                .group("quality")
                .build());

        // === 时序参数 (Timing) ===

        // 帧率
        registerCapability(ParameterCapability.builder("framerate")
                .type(ParameterType.FLOAT)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .range(1.0, 200.0)
                .step(0.1)
                .defaultValue(30.0)
                .canForceSoftware(true)
                .group("timing")
                .build());
    }

    /**
     * 注册参数能力
     */
    protected void registerCapability(ParameterCapability capability) {
        // Keyed by the capability name, so registering a second capability with the same name
        // replaces the first; a subclass can redefine a default this way.
        capabilities.put(capability.getName(), capability);
    }

    // ========== 基本属性 ==========

    @Override
    public String getId() {
        return id;
    }

    @Override
    public SourceType getType() {
        return type;
    }

    @Override
    public PlayState getState() {
        // Many threads can read together, but a reader waits while setState holds the write lock,
        // including while setState is notifying listeners.
        stateLock.readLock().lock();
        try {
            return state;
        } finally {
            stateLock.readLock().unlock();
        }
    }

    /**
     * 设置状态（线程安全）
     */
    protected void setState(PlayState newState) {
        // The state change event is fired while the write lock is still held, so other threads
        // calling getState block until every listener returns; a listener on the same thread can
        // still read the state because the write-lock holder may take the read lock.
        stateLock.writeLock().lock();
        try {
            PlayState oldState = this.state;
            this.state = newState;
            // There is no comparison of old and new state, so setting the current state again
            // still fires a change event.
            fireEvent(MediaSourceEvent.stateChange(this, oldState, newState));
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    @Override
    public boolean isPlaying() {
        return getState() == PlayState.PLAYING;
    }

    @Override
    public boolean isOpened() {
        PlayState s = getState();
        // Every state except CREATED and CLOSED counts as opened.
        return s != PlayState.CREATED && s != PlayState.CLOSED;
    }

    // ========== 参数管理 ==========

    @Override
    public List<ParameterCapability> getCapabilities() {
        // Returns a new list, so callers can modify it without touching the registry; its order
        // follows the map's iteration and is not fixed.
        return new ArrayList<>(capabilities.values());
    }

    @Override
    public List<ParameterCapability> getCapabilitiesByGroup(String group) {
        // The argument is the receiver of equals, so a null group throws, while capabilities whose
        // own group is null simply never match.
        return capabilities.values().stream()
                .filter(cap -> group.equals(cap.getGroup()))
                .collect(Collectors.toList());
    }

    @Override
    public ParameterCapability getCapability(String name) {
        // Returns null for a name that was never registered.
        return capabilities.get(name);
    }

    @Override
    public ParameterValue getParameter(String name) {
        // A value set earlier wins over the capability default.
        ParameterValue value = currentValues.get(name);
        if (value != null) {
            return value;
        }
        // 如果没有缓存值，尝试从能力获取默认值
        ParameterCapability cap = capabilities.get(name);
        if (cap != null) {
            // The default is wrapped in a fresh value that is not cached and is always labelled
            // HARDWARE_NATIVE, whatever the capability's implementation; for example, before any
            // set, getParameter("gain") yields 0.0 this way.
            return ParameterValue.of(name, cap.getDefaultValue(),
                    ImplementationType.HARDWARE_NATIVE);
        }
        // Only names that are neither set nor registered give null.
        return null;
    }

    @Override
    public boolean setParameter(String name, Object value) {
        // Unknown names are rejected before any hardware or software call, so nothing is applied
        // or recorded for them.
        ParameterCapability cap = capabilities.get(name);
        if (cap == null) {
            logger.warn("Unknown parameter: {}", name);
            return false;
        }

        // A read-only capability is rejected the same way, with a warning and false.
        if (!cap.isWritable()) {
            logger.warn("Parameter {} is read-only", name);
            return false;
        }

        // 判断使用硬件还是软件实现
        boolean useSoftware = shouldUseSoftware(name, cap);

        boolean success;
        // The value is passed to the chosen path unchanged; no range, step or type check against
        // the capability happens in this method.
        if (useSoftware) {
            success = applySoftwareParameter(name, value);
        } else {
            // 尝试硬件，失败时降级到软件
            success = applyHardwareParameter(name, value);
            // The fallback happens only for capabilities marked canForceSoftware; otherwise a
            // hardware failure is returned as false with nothing recorded.
            if (!success && cap.isCanForceSoftware()) {
                logger.debug("Hardware failed, falling back to software for {}", name);
                success = applySoftwareParameter(name, value);
                // Updating the flag makes the recorded value report the software implementation
                // that actually took the change.
                useSoftware = true;
            }
        }

        if (success) {
            // Any software path is recorded as SOFTWARE_REALTIME, even for SOFTWARE_ASYNC
            // capabilities such as auto_exposure_software.
            ImplementationType impl = useSoftware ?
                    ImplementationType.SOFTWARE_REALTIME :
                    ImplementationType.HARDWARE_NATIVE;
            // Reflects the force flags at the moment of the call, so it can be true even when the
            // hardware path was used, because isForcedSoftware also returns true under the global
            // flag.
            boolean forced = isForcedSoftware(name);
            currentValues.put(name, new ParameterValue(name, value, impl, forced));
            // Listeners hear about a parameter only after it has been applied and recorded; failed
            // sets fire nothing.
            fireEvent(MediaSourceEvent.parameterChange(this, name, value));
        }

        return success;
    }

    @Override
    public boolean setParameters(Map<String, Object> params, boolean atomic) {
        // A null or empty map is treated as success with nothing applied.
        if (params == null || params.isEmpty()) {
            return true;
        }

        // 保存旧值（用于原子操作回滚）
        List<String> changedParams = new ArrayList<>();
        // Old values come from getParameter, so a never-set parameter is remembered by its
        // capability default and an unknown name is not remembered at all.
        Map<String, Object> oldValues = new HashMap<>();

        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String name = entry.getKey();
                Object value = entry.getValue();

                // 保存旧值
                ParameterValue oldValue = getParameter(name);
                if (oldValue != null) {
                    oldValues.put(name, oldValue.getValue());
                }

                // In non-atomic mode a failed name is logged and skipped, and the call still
                // returns true; for example {gain: 5.0, nosuch: 1} sets gain and returns true.
                if (!setParameter(name, value)) {
                    if (atomic) {
                        // In atomic mode the first failure is turned into an exception so control
                        // jumps to the rollback in the catch block.
                        throw new RuntimeException("Failed to set parameter: " + name);
                    } else {
                        logger.warn("Failed to set parameter: {}", name);
                        continue;
                    }
                }

                // Only names that setParameter accepted are listed, so rollback never touches the
                // parameter that failed.
                changedParams.add(name);
            }
            // Success here means the loop finished, not that every parameter was applied.
            return true;
        } catch (Exception e) {
            // Rollback replays the earlier values through setParameter in the order they were
            // applied, so each restore fires another parameter change event.
            if (atomic) {
                logger.error("Atomic set failed, rolling back", e);
                // 回滚
                for (String name : changedParams) {
                    Object oldValue = oldValues.get(name);
                    // A name with no remembered old value is left at its new value.
                    if (oldValue != null) {
                        setParameter(name, oldValue);
                    }
                }
                return false;
            }
            // The non-atomic path reaches here only when setParameter or getParameter throws, for
            // example from a subclass applyHardwareParameter; parameters applied before that stay
            // applied.
            return false;
        }
    }

    @Override
    public Map<String, ParameterValue> getAllParameters() {
        // A copy of the applied values only; defaults that were never set are not included.
        return new HashMap<>(currentValues);
    }

    /**
     * 判断是否应该使用软件实现
     */
    protected boolean shouldUseSoftware(String name, ParameterCapability cap) {
        // 全局强制软件
        if (globalForceSoftware) {
            // Under the global flag the capability alone decides: "exposure" is marked
            // canForceSoftware and goes to software, while a capability without that mark stays on
            // the hardware path even if its implementation type is software.
            return cap.isCanForceSoftware();
        }

        // 单参数强制软件
        if (forcedSoftwareParams.contains(name)) {
            // The per-name flag follows the same rule as the global one, and is only consulted
            // when the global flag is off.
            return cap.isCanForceSoftware();
        }

        // 默认：如果硬件不支持，使用软件（SOFTWARE_REALTIME 与 SOFTWARE_ASYNC）
        return cap.isSoftware();
    }

    /**
     * 应用硬件参数（子类实现）
     */
    protected abstract boolean applyHardwareParameter(String name, Object value);

    /**
     * 应用软件参数（子类可覆盖）
     */
    protected boolean applySoftwareParameter(String name, Object value) {
        // Forwards the name and value unchanged to this source's processor and returns its result.
        return softwareProcessor.setParameter(name, value);
    }

    // ========== 实现时强制切换 ==========

    @Override
    public void forceSoftwareMode(String paramName, boolean force) {
        // Changes only which path later setParameter calls take; values already applied stay where
        // they were applied.
        if (force) {
            forcedSoftwareParams.add(paramName);
        } else {
            forcedSoftwareParams.remove(paramName);
        }
        logger.debug("Force software mode for {}: {}", paramName, force);
    }

    @Override
    public void forceSoftwareMode(boolean force) {
        // Affects every later setParameter call, regardless of the per-name set, which is kept and
        // used again once the global flag is cleared.
        globalForceSoftware = force;
        logger.debug("Global force software mode: {}", force);
    }

    @Override
    public boolean isForcedSoftware(String paramName) {
        // Reports true for any name under the global flag, including unknown names and
        // capabilities that cannot be forced to software.
        if (globalForceSoftware) {
            return true;
        }
        return forcedSoftwareParams.contains(paramName);
    }

    @Override
    public boolean isGlobalForcedSoftware() {
        return globalForceSoftware;
    }

    // ========== 链式配置入口（延迟初始化） ==========

    @Override
    public ExposureConfig exposure() {
        // Built on the first call with this source and cached in the field for later calls.
        if (exposureConfig == null) {
            exposureConfig = new ExposureConfig(this);
        }
        return exposureConfig;
    }

    @Override
    public GainConfig gain() {
        if (gainConfig == null) {
            gainConfig = new GainConfig(this);
        }
        return gainConfig;
    }

    @Override
    public ColorConfig color() {
        if (colorConfig == null) {
            colorConfig = new ColorConfig(this);
        }
        return colorConfig;
    }

    @Override
    public WhiteBalanceConfig whiteBalance() {
        if (whiteBalanceConfig == null) {
            whiteBalanceConfig = new WhiteBalanceConfig(this);
        }
        return whiteBalanceConfig;
    }

    @Override
    public GeometryConfig geometry() {
        if (geometryConfig == null) {
            geometryConfig = new GeometryConfig(this);
        }
        return geometryConfig;
    }

    @Override
    public TriggerConfig trigger() {
        if (triggerConfig == null) {
            triggerConfig = new TriggerConfig(this);
        }
        return triggerConfig;
    }

    @Override
    public QualityConfig quality() {
        if (qualityConfig == null) {
            qualityConfig = new QualityConfig(this);
        }
        return qualityConfig;
    }

    @Override
    public TimingConfig timing() {
        if (timingConfig == null) {
            timingConfig = new TimingConfig(this);
        }
        return timingConfig;
    }

    @Override
    public BlackLevelConfig blackLevel() {
        if (blackLevelConfig == null) {
            blackLevelConfig = new BlackLevelConfig(this);
        }
        return blackLevelConfig;
    }

    @Override
    public void configure(Consumer<MediaSourceConfigurator> config) {
        // The first configure call creates all nine config holders through their accessors and
        // bundles them; later calls reuse the same bundle.
        if (configurator == null) {
            configurator = new MediaSourceConfigurator(
                    exposure(), gain(), color(), whiteBalance(),
                    geometry(), trigger(), quality(), timing(), blackLevel()
            );
        }
        // The consumer gets the shared configurator, so settings it makes go through the same
        // config holders as direct accessor calls.
        config.accept(configurator);
    }

    // ========== 软件处理器控制 ==========

    @Override
    public void bypassSoftware(boolean bypass) {
        // Only processFrame checks this flag; software parameter values are still sent to the
        // processor while it is set.
        this.softwareBypassed = bypass;
    }

    @Override
    public boolean isSoftwareBypassed() {
        return softwareBypassed;
    }

    // ========== 播放控制基础实现 ==========

    @Override
    public void setSpeed(double speed) {
        // Clamped to the range 0.1 to 10.0: a request of 25 becomes 10.0 and a request of 0
        // becomes 0.1.
        this.speed = Math.max(0.1, Math.min(speed, 10.0));
    }

    @Override
    public double getSpeed() {
        return speed;
    }

    @Override
    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    @Override
    public boolean isLoop() {
        return loop;
    }

    @Override
    public boolean seek(long frameNumber) {
        // Sources that cannot seek keep this default, which logs a warning and reports failure.
        logger.warn("Seek not supported by this source");
        return false;
    }

    @Override
    public boolean seekToTime(long milliseconds) {
        // Same default as seek for time-based positioning.
        logger.warn("SeekToTime not supported by this source");
        return false;
    }

    @Override
    public long getTotalFrames() {
        // Returns 0 unless a subclass overrides it; getDuration and getCurrentFrame follow the
        // same pattern.
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long getCurrentFrame() {
        return 0;
    }

    // ========== 回调与事件 ==========

    @Override
    public void setFrameCallback(FrameCallback callback) {
        // Passing null clears the callback, after which fireFrameCallback skips delivery.
        this.frameCallback = callback;
    }

    @Override
    public void setErrorCallback(ErrorCallback callback) {
        // Passing null clears the callback, but fireErrorCallback still fires the error event to
        // listeners.
        this.errorCallback = callback;
    }

    @Override
    public void addEventListener(MediaEventListener listener) {
        // Null and already-present listeners, compared with equals, are ignored, so a listener is
        // notified once per event.
        if (listener != null && !eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }

    @Override
    public void removeEventListener(MediaEventListener listener) {
        // Removing a listener that was never added has no effect.
        eventListeners.remove(listener);
    }

    /**
     * 触发事件
     */
    protected void fireEvent(MediaSourceEvent event) {
        // Iterates a snapshot of the copy-on-write list, so listeners added or removed during
        // dispatch take effect from the next event.
        for (MediaEventListener listener : eventListeners) {
            try {
                // Each listener runs in its own try block, so an exception from one is logged and
                // the remaining listeners are still notified.
                listener.onEvent(event);
            } catch (Exception e) {
                logger.error("Event listener error", e);
            }
        }
    }

    /**
     * 触发帧回调
     */
    protected void fireFrameCallback(Frame frame) {
        // The callback is read once into a local so the null check and the call use the same
        // instance.
        FrameCallback cb = frameCallback;
        // A null frame is never delivered.
        if (cb != null && frame != null) {
            try {
                cb.onFrame(frame);
            } catch (Exception e) {
                logger.error("Frame callback error", e);
            }
        }
    }

    /**
     * 触发错误回调
     */
    protected void fireErrorCallback(int code, String message) {
        // Same single read of the volatile field as in fireFrameCallback.
        ErrorCallback cb = errorCallback;
        if (cb != null) {
            try {
                cb.onError(code, message);
            } catch (Exception e) {
                logger.error("Error callback error", e);
            }
        }
        // The error event reaches listeners whether or not an error callback is set and whether or
        // not it threw.
        fireEvent(MediaSourceEvent.error(this, code, message));
    }

    // ========== 帧处理辅助 ==========

    /**
     * 处理帧（应用软件处理）
     *
     * @param frame 原始帧
     * @return 处理后的帧
     */
    protected Frame processFrame(Frame frame) {
        // Frames without an image are returned as they are, without touching the processor.
        if (frame == null || frame.getImage() == null) {
            return frame;
        }

        // 如果软件处理器被绕过，直接返回原始帧
        if (softwareBypassed) {
            // With bypass on, the original frame is returned even though software parameters may
            // still be set on the processor.
            return frame;
        }

        // 处理帧（不在这里回调，由子类决定何时回调）
        // No callback is fired here. The subclass decides when to deliver the processed frame.
        return softwareProcessor.process(frame);
    }

    // ========== 资源管理基础 ==========

    /**
     * 释放处理器资源
     */
    protected void releaseProcessor() {
        // Releases the processor owned by this source; subclasses call it during their own
        // cleanup.
        softwareProcessor.release();
    }

    @Override
    public String toString() {
        // Reads state without taking stateLock.
        return getClass().getSimpleName() + "{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", state=" + state +
                '}';
    }
}
