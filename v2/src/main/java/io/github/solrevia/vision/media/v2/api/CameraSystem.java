package io.github.solrevia.vision.media.v2.api;

import io.github.solrevia.vision.media.v2.error.ErrorCode;
import io.github.solrevia.vision.media.v2.error.MediaV2Exception;
import io.github.solrevia.vision.media.v2.mvs.MvsCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point: opens cameras by reference and closes the ones it opened.
 */
public final class CameraSystem implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(CameraSystem.class);

    private final List<Camera> cameras = new ArrayList<>();

    private CameraSystem() {
    }

    public static CameraSystem create() {
        return new CameraSystem();
    }

    /**
     * Creates the camera for the reference's scheme ({@code mvs}), applies the options and opens
     * it. Throws OPEN_FAILED when the device cannot be opened, NOT_SUPPORTED for another scheme.
     */
    public synchronized Camera open(String id, CameraRef ref, CameraOptions options) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(ref, "ref");
        Camera camera = switch (ref.scheme()) {
            case "mvs" -> new MvsCamera(id, ref);
            default -> throw new MediaV2Exception(ErrorCode.NOT_SUPPORTED,
                    "Unsupported camera scheme '" + ref.scheme() + "' in " + ref.raw());
        };
        camera.applyOptions(options);
        try {
            camera.open();
        } catch (RuntimeException e) {
            // Releases what a half-done open may have started.
            try {
                camera.close();
            } catch (RuntimeException ignored) {
            }
            throw e;
        }
        cameras.add(camera);
        return camera;
    }

    /** Closes every camera this system opened; a failing close is logged and the rest still close. */
    @Override
    public synchronized void close() {
        for (Camera c : cameras) {
            try {
                c.close();
            } catch (Exception e) {
                log.warn("Closing camera {} failed: {}", c.id(), e.toString());
            }
        }
        cameras.clear();
    }
}
