/*
 * Enumerates flip directions: horizontal, vertical, both axes, or none.
 */
package io.github.solrevia.vision.media.model;

/**
 * 翻转方向
 */
public enum Direction {
    HORIZONTAL,
    VERTICAL,
    BOTH,
    NONE
}
