/*
 * Single-method callback receiving a numeric error code and its message text.
 */
package io.github.solrevia.vision.media.model;

/**
 * 错误回调
 */
@FunctionalInterface
public interface ErrorCallback {
    void onError(int errorCode, String errorMessage);
}
