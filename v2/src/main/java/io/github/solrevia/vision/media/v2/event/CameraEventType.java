/*
 * Lists the kinds of event a camera reports to its listeners, covering state, parameters, capture,
 * preview, errors and reconnection.
 */
package io.github.solrevia.vision.media.v2.event;

/**
 * Kinds of {@link CameraEvent}.
 */
public enum CameraEventType {
    STATE_CHANGED,
    PARAMETER_CHANGED,
    OPENED,
    CLOSED,
    CAPTURE_STARTED,
    CAPTURE_COMPLETED,
    CAPTURE_FAILED,
    PREVIEW_STARTED,
    PREVIEW_STOPPED,
    ERROR,
    DISCONNECTED,
    RECONNECTING,
    RECONNECTED
}
