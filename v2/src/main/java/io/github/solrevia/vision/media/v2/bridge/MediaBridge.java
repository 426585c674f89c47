/*
 * Wraps a Camera and its CameraSystem behind chainable calls that set the capture mode, start an
 * HTTP/WebSocket preview and run captures. open creates a fresh system that the bridge owns, and
 * closes it again if opening the camera throws. wrap borrows a caller's system and camera and
 * leaves that system open on close. The preview server is the only field that changes after
 * construction: each start closes the previous server, the URL getters return null until one is
 * running, and close shuts it down before closing an owned system.
 */
package io.github.solrevia.vision.media.v2.bridge;

import io.github.solrevia.vision.media.v2.api.Camera;
import io.github.solrevia.vision.media.v2.api.CameraOptions;
import io.github.solrevia.vision.media.v2.api.CameraRef;
import io.github.solrevia.vision.media.v2.api.CameraSystem;
import io.github.solrevia.vision.media.v2.capture.CaptureRequest;
import io.github.solrevia.vision.media.v2.frame.FrameGroup;
import io.github.solrevia.vision.media.v2.frame.RawFrame;
import io.github.solrevia.vision.media.v2.preview.PreviewAuth;
import io.github.solrevia.vision.media.v2.preview.PreviewConfig;
import io.github.solrevia.vision.media.v2.preview.PreviewServer;
import io.github.solrevia.vision.media.v2.trigger.CaptureMode;
import io.github.solrevia.vision.media.v2.trigger.TriggerSettings;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Convenience layer that covers the common path in a few lines.
 * <p>
 * It directly composes v2 {@link CameraSystem} / {@link Camera}.
 */
public final class MediaBridge implements AutoCloseable {

    private final CameraSystem system;
    private final Camera camera;
    /**
     * Null until startPreviewHttp runs, replaced on every later call, and set back to null by
     * close().
     */
    private PreviewServer preview;
    /**
     * True only for bridges made by open; close() checks it to decide whether to close the system.
     */
    private final boolean ownSystem;

    private MediaBridge(CameraSystem system, Camera camera, boolean ownSystem) {
        this.system = system;
        this.camera = camera;
        this.ownSystem = ownSystem;
    }

    /** Open a camera directly in a new, owned CameraSystem */
    public static MediaBridge open(String id, String uriString) {
        return open(id, uriString, CameraOptions.defaults());
    }

    public static MediaBridge open(String id, String uriString, CameraOptions options) {
        CameraSystem sys = CameraSystem.create();
        try {
            // A null options argument falls back to the defaults; a RuntimeException from parsing
            // the URI or opening the camera is caught below.
            Camera cam = sys.open(id, CameraRef.parse(uriString), options != null ? options : CameraOptions.defaults());
            return new MediaBridge(sys, cam, true);
        } catch (RuntimeException e) {
            // Closes the system that was just created so a failed open does not leave it running,
            // then rethrows the same exception.
            sys.close();
            throw e;
        }
    }

    /** Wrap an existing CameraSystem and camera; the system is not closed by this bridge */
    public static MediaBridge wrap(CameraSystem system, Camera camera) {
        // Null arguments fail at once with NullPointerException; passing false means close() will
        // not close the caller's system.
        return new MediaBridge(Objects.requireNonNull(system), Objects.requireNonNull(camera), false);
    }

    public Camera camera() { return camera; }
    public CameraSystem system() { return system; }

    /** Set continuous streaming mode */
    public MediaBridge continuous() {
        camera.captureMode(CaptureMode.CONTINUOUS);
        return this;
    }

    /** Set software trigger mode */
    public MediaBridge softwareTrigger() {
        camera.captureMode(CaptureMode.SOFTWARE_TRIGGER);
        return this;
    }

    /** Set hardware trigger */
    public MediaBridge hardwareTrigger(String line) {
        // Unlike the two mode setters above, a hardware trigger goes through applyTrigger with
        // TriggerSettings naming the input line.
        camera.applyTrigger(new TriggerSettings().hardware(line));
        return this;
    }

    /** Start Web preview */
    public MediaBridge startPreviewHttp(int httpPort, int wsPort) throws IOException {
        return startPreviewHttp(httpPort, wsPort, null);
    }

    public MediaBridge startPreviewHttp(int httpPort, int wsPort, String previewToken) throws IOException {
        // Closes any earlier server first so that a second call does not leave the old one running
        // alongside the new one.
        if (preview != null) {
            preview.close();
        }
        PreviewServer.Builder b = PreviewServer.builder()
                .httpPort(httpPort)
                .wsPort(wsPort)
                .previewConfig(PreviewConfig.defaults().withMaxFps(15.0));
        // A null or blank token starts the preview without authentication.
        if (previewToken != null && !previewToken.isBlank()) {
            b.auth(PreviewAuth.token(previewToken));
        }
        preview = b.build().start();
        // The camera is attached under its id after the server starts; mjpegUrl and wsUrl look the
        // stream up by that same id.
        preview.attach(camera.id(), camera);
        return this;
    }

    public String mjpegUrl() {
        return preview != null ? preview.mjpegUrl(camera.id()) : null;
    }

    public String wsUrl() {
        return preview != null ? preview.wsUrl(camera.id()) : null;
    }

    /** Single capture, callback receives RawFrame */
    public void captureOne(Consumer<RawFrame> frameConsumer) {
        camera.withCaptureOne(frameConsumer);
    }

    /** Single capture, specify exposure */
    public void captureOne(double exposureUs, Consumer<RawFrame> frameConsumer) {
        // The exposure is set at request level on a request with no frames, so its single default
        // frame inherits it when resolved.
        camera.withCaptureOne(CaptureRequest.one(b -> b.exposureUs(exposureUs)), frameConsumer);
    }

    /** Multiple exposures, callback receives FrameGroup */
    public void captureMultiExposure(Consumer<FrameGroup> frameGroupConsumer, double... exposureUsList) {
        // Builds one frame per listed exposure, in order; for example 1000 and 5000 give a group
        // of two frames. A null or empty list throws IllegalArgumentException.
        camera.withCapture(CaptureRequest.multiExposure(exposureUsList), frameGroupConsumer);
    }

    /** Complete CaptureRequest (multiple frames + different exposure/ROI/gain) */
    public void capture(CaptureRequest request, Consumer<FrameGroup> frameGroupConsumer) {
        camera.withCapture(request, frameGroupConsumer);
    }

    /** Arm multiple exposures and wait for a trigger */
    public void armMultiExposure(Consumer<FrameGroup> onGroup, double... exposureUsList) {
        // Hands the request to armCapture instead of capturing at once; disarm() undoes this
        // through disarmCapture.
        camera.armCapture(CaptureRequest.multiExposure(exposureUsList), onGroup);
    }

    public void disarm() {
        camera.disarmCapture();
    }

    @Override
    public void close() {
        // The preview is closed and cleared first; the system is closed only when this bridge
        // created it, and the camera is never closed here directly.
        if (preview != null) {
            preview.close();
            preview = null;
        }
        if (ownSystem) {
            system.close();
        }
    }
}
