/*
 * Lifecycle states a media source passes through, plus ERROR.
 */
package io.github.solrevia.vision.media.model;

/**
 * 播放状态
 */
public enum PlayState {
    CREATED,
    OPENING,
    OPENED,
    READY,
    CLOSING,
    PLAYING,
    PAUSED,
    STOPPED,
    CLOSED,
    ERROR
}
