package io.github.solrevia.vision.media.model;

/**
 * 实现类型
 */
public enum ImplementationType {
    /** 硬件原生支持 */
    HARDWARE_NATIVE,
    /** 硬件模拟 */
    HARDWARE_EMULATED,
    /** 软件实时处理 */
    SOFTWARE_REALTIME,
    /** 软件异步处理 */
    SOFTWARE_ASYNC,
    /** 不支持 */
    NOT_SUPPORTED;

    /** 硬件能力 */
    public static final ImplementationType HARDWARE = HARDWARE_NATIVE;
    /** 软件能力 */
    public static final ImplementationType SOFTWARE = SOFTWARE_REALTIME;
    /** 混合实现 */
    public static final ImplementationType HYBRID = HARDWARE_NATIVE;
    /** 不支持 */
    public static final ImplementationType UNSUPPORTED = NOT_SUPPORTED;
}
