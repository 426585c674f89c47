package io.github.solrevia.vision.media.v2.trigger;

/**
 * How the camera produces frames.
 */
public enum CaptureMode {
    /** Free running; a capture takes the next frame. */
    CONTINUOUS,
    /** Free running; frames are polled on demand (the device runs as in CONTINUOUS). */
    POLLING,
    /** The device waits for a software trigger, which each capture fires. */
    SOFTWARE_TRIGGER,
    /** The device waits for a signal on a hardware line. */
    HARDWARE_TRIGGER
}
