package io.github.solrevia.vision.media.model;

/**
 * 参数值类型
 */
public enum ParameterType {
    INTEGER,      // int32
    FLOAT,        // double
    BOOLEAN,      // boolean
    STRING,       // String
    ROI,          // ROIValue (x, y, w, h)
    TRANSFORM,    // TransformValue (flip H/V, rotate)
    WHITEBALANCE, // WhiteBalanceValue (auto/manual)
    ENUM,         // 枚举，值为 String
    /**
     * The type a ParameterCapability gets when its builder never sets one.
     */
    UNKNOWN
}
