package io.github.solrevia.vision.media.v2.preview;

import io.github.solrevia.vision.media.v2.api.Camera;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web preview of cameras: an {@link HttpPreviewServer} (MJPEG, snapshot, index, health) and a
 * WebSocket server (binary JPEG messages), both fed from one {@link PreviewHub}.
 * <p>
 * {@link #attach(String, Camera)} starts the camera's preview and encodes each frame to JPEG into
 * the hub. {@link #close()} stops the previews it started and both servers.
 */
public final class PreviewServer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PreviewServer.class);
    private static final float JPEG_QUALITY = 0.8f;

    private final int httpPort;
    private final int wsPort;
    private final PreviewConfig previewConfig;
    private final PreviewAuth auth;
    private final PreviewHub hub = new PreviewHub();
    private final HttpPreviewServer http;
    private volatile PreviewWebSocketServer ws;
    private final Map<String, Camera> attached = new ConcurrentHashMap<>();
    private final AtomicBoolean started = new AtomicBoolean(false);

    private PreviewServer(Builder b) {
        this.httpPort = b.httpPort;
        this.wsPort = b.wsPort;
        this.previewConfig = b.previewConfig;
        this.auth = b.auth;
        this.http = new HttpPreviewServer(hub, null, httpPort, auth, wsPort);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Binds and starts both servers; once started, later calls do nothing. If a port cannot be
     * bound, what was started is stopped again, the IOException is thrown and a later call tries
     * again.
     */
    public PreviewServer start() throws IOException {
        if (!started.compareAndSet(false, true)) {
            return this;
        }
        try {
            // A WebSocket server starts only once, so each attempt builds its own. It goes first:
            // its stop waits until the port is released, so a retry can bind it at once.
            ws = new PreviewWebSocketServer(hub, wsPort, auth);
            ws.startAndWait();
            http.start();
        } catch (IOException e) {
            http.close();
            stopWebSocket();
            started.set(false);
            throw e;
        }
        return this;
    }

    /**
     * Starts the camera's preview with this server's {@link PreviewConfig}; each preview frame is
     * encoded to JPEG on the camera's preview thread and published under {@code id}.
     */
    public void attach(String id, Camera camera) {
        camera.startPreview(previewConfig, frame -> {
            try {
                byte[] jpeg = JpegEncoder.encode(frame.pixels(), frame.width(), frame.height(),
                        frame.pixelFormat(), JPEG_QUALITY);
                hub.publish(id, jpeg, frame.frameNumber());
            } catch (IOException e) {
                log.debug("preview JPEG encode failed id={}: {}", id, e.toString());
            }
        });
        attached.put(id, camera);
        log.info("Preview attached id={}", id);
    }

    /** MJPEG URL on this machine, with the token when auth is enabled. */
    public String mjpegUrl(String id) {
        return "http://127.0.0.1:" + httpPort + "/preview/" + id + ".mjpg" + tokenQuery();
    }

    /** WebSocket URL on this machine, with the token when auth is enabled. */
    public String wsUrl(String id) {
        return "ws://127.0.0.1:" + wsPort + "/preview/" + id + tokenQuery();
    }

    private String tokenQuery() {
        return auth.enabled() ? "?token=" + auth.token() : "";
    }

    @Override
    public void close() {
        for (Map.Entry<String, Camera> e : attached.entrySet()) {
            try {
                e.getValue().stopPreview();
            } catch (RuntimeException ex) {
                log.warn("stopPreview failed id={}: {}", e.getKey(), ex.toString());
            }
        }
        attached.clear();
        http.close();
        if (started.get()) {
            stopWebSocket();
        }
    }

    private void stopWebSocket() {
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static final class Builder {
        private int httpPort = 8080;
        private int wsPort = 8081;
        private PreviewConfig previewConfig = PreviewConfig.defaults();
        private PreviewAuth auth = PreviewAuth.open();

        private Builder() {}

        public Builder httpPort(int port) {
            this.httpPort = port;
            return this;
        }

        public Builder wsPort(int port) {
            this.wsPort = port;
            return this;
        }

        /** A null config keeps {@link PreviewConfig#defaults()}. */
        public Builder previewConfig(PreviewConfig config) {
            this.previewConfig = config != null ? config : PreviewConfig.defaults();
            return this;
        }

        /** A null auth keeps the preview open. */
        public Builder auth(PreviewAuth auth) {
            this.auth = auth != null ? auth : PreviewAuth.open();
            return this;
        }

        public PreviewServer build() {
            return new PreviewServer(this);
        }
    }
}
