package io.github.solrevia.vision.media.v2.api;

import java.time.Duration;

/**
 * Per-camera options, passed to {@link CameraSystem#open} and copied by the camera. Setters change
 * this object and return it.
 */
public final class CameraOptions {

    private Duration leaseTtl = Duration.ofSeconds(30);
    /**
     * Must exceed what a camera holds at once: MvsCamera queues up to 16 frames, plus the frames
     * of an armed or running capture and the one being built.
     */
    private int poolSize = 24;
    private int skipFramesAfterParamChange = 1;
    private ReconnectPolicy reconnectPolicy = ReconnectPolicy.defaults();
    private boolean allowConcurrentArmWithCapture;

    public static CameraOptions defaults() {
        return new CameraOptions();
    }

    /**
     * How long a frame buffer may stay leased before the pool may reclaim it; also how long
     * building a frame waits for a free buffer.
     */
    public Duration leaseTtl() { return leaseTtl; }
    public CameraOptions leaseTtl(Duration v) { this.leaseTtl = v != null ? v : Duration.ofSeconds(30); return this; }

    /** Most frame buffers the camera's pool holds at once. */
    public int poolSize() { return poolSize; }
    public CameraOptions poolSize(int v) { this.poolSize = v; return this; }

    /** Frames dropped after a capture changes a device parameter, so none taken before it is returned. */
    public int skipFramesAfterParamChange() { return skipFramesAfterParamChange; }
    public CameraOptions skipFramesAfterParamChange(int v) { this.skipFramesAfterParamChange = v; return this; }

    public ReconnectPolicy reconnectPolicy() { return reconnectPolicy; }
    public CameraOptions reconnectPolicy(ReconnectPolicy v) { this.reconnectPolicy = v != null ? v : ReconnectPolicy.disabled(); return this; }

    /** Whether capture() may run while an armed capture waits (and arming while capturing). */
    public boolean allowConcurrentArmWithCapture() { return allowConcurrentArmWithCapture; }
    public CameraOptions allowConcurrentArmWithCapture(boolean v) { this.allowConcurrentArmWithCapture = v; return this; }

    public CameraOptions copy() {
        return new CameraOptions().leaseTtl(leaseTtl).poolSize(poolSize)
                .skipFramesAfterParamChange(skipFramesAfterParamChange)
                .reconnectPolicy(reconnectPolicy)
                .allowConcurrentArmWithCapture(allowConcurrentArmWithCapture);
    }
}
