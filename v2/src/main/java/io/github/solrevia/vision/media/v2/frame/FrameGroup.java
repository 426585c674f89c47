package io.github.solrevia.vision.media.v2.frame;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The frames of one capture or one armed trigger, in sequence order. A group that owns its frames
 * closes them when it is closed.
 */
public final class FrameGroup implements AutoCloseable {

    private final String cameraId;
    private final long triggerId;
    private final long timestampNanos;
    private final List<RawFrame> frames;
    private final boolean ownsFrames;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public FrameGroup(String cameraId, long triggerId, long timestampNanos, List<RawFrame> frames, boolean ownsFrames) {
        this.cameraId = cameraId;
        this.triggerId = triggerId;
        this.timestampNanos = timestampNanos;
        this.frames = frames != null ? List.copyOf(frames) : Collections.emptyList();
        this.ownsFrames = ownsFrames;
    }

    public String cameraId() { return cameraId; }
    public long triggerId() { return triggerId; }
    public long timestampNanos() { return timestampNanos; }

    /** The frames, read-only, in sequence order. */
    public List<RawFrame> frames() { return frames; }

    public RawFrame get(int index) { return frames.get(index); }

    public int size() { return frames.size(); }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true) && ownsFrames) {
            for (RawFrame f : frames) {
                f.close();
            }
        }
    }
}
