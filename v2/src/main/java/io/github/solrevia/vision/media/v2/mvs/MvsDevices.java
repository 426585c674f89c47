package io.github.solrevia.vision.media.v2.mvs;

import io.github.solrevia.vision.media.v2.error.ErrorCode;
import io.github.solrevia.vision.media.v2.error.MediaV2Exception;
import io.github.solrevia.vision.media.v2.util.MvsNativeLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide MVS SDK set-up, shared by every MVS camera.
 */
public final class MvsDevices {

    private static final Logger log = LoggerFactory.getLogger(MvsDevices.class);

    private static boolean initialized;

    private MvsDevices() {
    }

    /** Loads the SDK once per process; later calls return at once. Throws OPEN_FAILED without an SDK. */
    public static synchronized void initSdk() {
        if (initialized) {
            return;
        }
        if (!MvsNativeLoader.isAvailable()) {
            throw new MediaV2Exception(ErrorCode.OPEN_FAILED,
                    "MVS SDK not available: " + MvsNativeLoader.loadSource());
        }
        initialized = true;
        log.info("MVS SDK ready ({})", MvsNativeLoader.loadSource());
    }
}
