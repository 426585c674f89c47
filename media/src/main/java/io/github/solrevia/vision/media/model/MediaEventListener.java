/*
 * Single-method EventListener that receives each MediaSourceEvent, so it can be written as a
 * lambda.
 */
package io.github.solrevia.vision.media.model;

import java.util.EventListener;

/**
 * 媒体事件监听器（接口形式）
 */
@FunctionalInterface
public interface MediaEventListener extends EventListener {
    void onEvent(MediaSourceEvent event);
}
