package io.github.solrevia.vision.media.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.solrevia.vision.media.manager.MediaSourceManager;
import io.github.solrevia.vision.media.v2.util.MvsNativeLoader;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/** The manager readies the MVS SDK (the stand-in) on initialize, releases it on close, starts without it. */
class NativeLoaderTest {

    @Test
    void managerLoadsMvsSdkAndReleasesItOnClose() {
        MediaSourceManager.resetInstance();
        assertTrue(MediaSourceManager.getInstance().initialize());
        assertTrue(NativeLoader.loadMVS());
        assertTrue(MediaSourceManager.getInstance().close());
        // After cleanup the next start sets the SDK up again.
        assertTrue(MediaSourceManager.getInstance().initialize());
        assertTrue(NativeLoader.loadMVS());
        MediaSourceManager.resetInstance();
    }

    @Test
    void managerStartsWithoutMvsSdk() throws Exception {
        // The same classes in a loader that cannot see the MVS wrapper jar.
        URL[] urls = Stream.of(NativeLoader.class, MvsNativeLoader.class, LoggerFactory.class)
                .map(c -> c.getProtectionDomain().getCodeSource().getLocation()).toArray(URL[]::new);
        try (URLClassLoader noSdk = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            assertEquals(false, noSdk.loadClass(NativeLoader.class.getName()).getMethod("loadMVS").invoke(null));
            Class<?> manager = noSdk.loadClass(MediaSourceManager.class.getName());
            Object instance = manager.getMethod("getInstance").invoke(null);
            assertEquals(true, manager.getMethod("initialize").invoke(instance));
            manager.getMethod("close").invoke(instance);
        }
    }
}
