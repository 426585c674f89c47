package io.github.solrevia.vision.media.v2.event;

/**
 * One event fired by a camera to its {@link CameraEventListener}s. message and cause may be null.
 */
public record CameraEvent(String cameraId, CameraEventType type, String message, Throwable cause) {
}
