package io.github.solrevia.vision.media.model;

/**
 * 参数访问类型
 */
public enum AccessType {
    /** 只读 */
    READ_ONLY,
    /** 只写 */
    WRITE_ONLY,
    /** 读写 */
    READ_WRITE
}
