/*
 * Counts one camera's activity in separate atomic counters. Callers bump one counter per event
 * through the matching on-method, then read the counts back through two getters or a named
 * snapshot. Nothing shown lowers or resets a counter, and AtomicLong lets several threads
 * increment without locks or lost counts.
 */
package io.github.solrevia.vision.media.v2.metric;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of one camera: captures, delivered and dropped frames, preview frames and reconnects.
 */
public final class CameraMetrics {

    private final AtomicLong capturesOk = new AtomicLong();
    private final AtomicLong capturesFailed = new AtomicLong();
    private final AtomicLong framesDelivered = new AtomicLong();
    private final AtomicLong framesDropped = new AtomicLong();
    private final AtomicLong previewFrames = new AtomicLong();
    private final AtomicLong previewDropped = new AtomicLong();
    private final AtomicLong reconnects = new AtomicLong();

    public void onCaptureOk() { capturesOk.incrementAndGet(); }
    public void onCaptureFail() { capturesFailed.incrementAndGet(); }
    public void onFrameDelivered() { framesDelivered.incrementAndGet(); }
    public void onFrameDropped() { framesDropped.incrementAndGet(); }
    public void onPreview() { previewFrames.incrementAndGet(); }
    public void onPreviewDropped() { previewDropped.incrementAndGet(); }
    public void onReconnect() { reconnects.incrementAndGet(); }

    /**
     * Only the delivered and preview frame counts have direct getters; every other count is read
     * through snapshot().
     */
    public long framesDelivered() { return framesDelivered.get(); }
    public long previewFrames() { return previewFrames.get(); }

    /** The current counts by name, in a new map. */
    public Map<String, Long> snapshot() {
        // Each counter is read separately, so a snapshot taken while events arrive may mix counts
        // from slightly different moments; LinkedHashMap keeps the names in the order they are put
        // here.
        Map<String, Long> m = new LinkedHashMap<>();
        m.put("capturesOk", capturesOk.get());
        m.put("capturesFailed", capturesFailed.get());
        m.put("framesDelivered", framesDelivered.get());
        m.put("framesDropped", framesDropped.get());
        m.put("previewFrames", previewFrames.get());
        m.put("previewDropped", previewDropped.get());
        m.put("reconnects", reconnects.get());
        return m;
    }
}
