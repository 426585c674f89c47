package io.github.solrevia.vision.media.v2.api;

/**
 * Life-cycle state of a {@link Camera}.
 */
public enum CameraState {
    CREATED,
    OPEN,
    PREVIEWING,
    CAPTURING,
    RECONNECTING,
    /** The device was lost or every reconnect attempt failed; {@link Camera#reconnect()} may recover it. */
    ERROR,
    CLOSED
}
