package io.github.solrevia.vision.media.util;

import io.github.solrevia.vision.media.v2.mvs.MvsDevices;
import io.github.solrevia.vision.media.v2.util.MvsNativeLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 原生库加载器
 *
 * 复用 v2 的 MvsNativeLoader 准备 MVS SDK；SDK 不存在时只记录日志并返回 false，
 * 不影响视频文件、图片与网络流等其他源。
 */
public final class NativeLoader {

    private static final Logger logger = LoggerFactory.getLogger(NativeLoader.class);

    private static volatile boolean mvsLoaded = false;

    private NativeLoader() {
    }

    /**
     * 加载并初始化 MVS SDK
     *
     * @return SDK 可用并已初始化时返回 true
     */
    public static synchronized boolean loadMVS() {
        if (mvsLoaded) {
            return true;
        }
        try {
            if (!MvsNativeLoader.isAvailable()) {
                logger.warn("MVS SDK not available, MVS camera sources are disabled");
                return false;
            }
            MvsDevices.initSdk();
            mvsLoaded = true;
            logger.info("MVS SDK loaded ({})", MvsNativeLoader.loadSource());
            return true;
        } catch (Throwable t) {
            // A missing wrapper jar or native library surfaces as a LinkageError, not an Exception.
            logger.warn("MVS SDK could not be initialized: {}", t.toString());
            return false;
        }
    }

    /**
     * 释放 loadMVS 准备的资源
     */
    public static synchronized void cleanup() {
        if (mvsLoaded) {
            // The SDK state lives in the wrapper. Clearing the flag makes the next loadMVS
            // initialize it again.
            mvsLoaded = false;
            logger.info("MVS SDK released");
        }
    }
}
