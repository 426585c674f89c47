package io.github.solrevia.vision.media.v2.event;

/**
 * Receives camera events. Called on the thread that fired the event (caller, SDK callback or
 * watchdog); exceptions thrown here are logged and ignored by the camera.
 */
@FunctionalInterface
public interface CameraEventListener {

    void onEvent(CameraEvent event);
}
