/*
 * Single-method callback that is handed each Frame to process.
 */
package io.github.solrevia.vision.media.model;

/**
 * 帧回调
 */
@FunctionalInterface
public interface FrameCallback {
    void onFrame(Frame frame);
}
