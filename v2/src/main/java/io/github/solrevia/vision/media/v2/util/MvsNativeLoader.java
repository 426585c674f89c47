package io.github.solrevia.vision.media.v2.util;

import java.security.CodeSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the MVS SDK's Java wrapper ({@code MvCameraControlWrapper}) on the class path. Loading
 * and initializing its control class also loads whatever native library the wrapper needs, so a
 * wrapper jar without its native library counts as unavailable. Checked once per process.
 */
public final class MvsNativeLoader {

    private static final Logger log = LoggerFactory.getLogger(MvsNativeLoader.class);
    private static final String CONTROL_CLASS = "MvCameraControlWrapper.MvCameraControl";

    private static volatile Boolean available;
    private static volatile String source = "not loaded";

    private MvsNativeLoader() {
    }

    public static boolean isAvailable() {
        Boolean a = available;
        if (a == null) {
            a = load();
        }
        return a;
    }

    /** Where the wrapper was loaded from (jar or class directory), or why it could not be loaded. */
    public static String loadSource() {
        isAvailable();
        return source;
    }

    private static synchronized boolean load() {
        if (available != null) {
            return available;
        }
        try {
            Class<?> c = Class.forName(CONTROL_CLASS, true, MvsNativeLoader.class.getClassLoader());
            CodeSource cs = c.getProtectionDomain().getCodeSource();
            source = cs != null && cs.getLocation() != null ? cs.getLocation().toString() : "class path";
            available = true;
            log.info("MVS SDK wrapper loaded from {}", source);
        } catch (ClassNotFoundException | LinkageError e) {
            source = "unavailable: " + e;
            available = false;
            log.warn("MVS SDK wrapper not available: {}", e.toString());
        }
        return available;
    }
}
