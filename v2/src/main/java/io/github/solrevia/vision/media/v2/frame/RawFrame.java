package io.github.solrevia.vision.media.v2.frame;

import io.github.solrevia.vision.media.v2.error.ErrorCode;
import io.github.solrevia.vision.media.v2.error.MediaV2Exception;
import io.github.solrevia.vision.media.v2.pool.BufferLease;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One captured frame whose pixels live in a pooled buffer. Closing the frame hands the buffer back
 * to the pool (once; later closes do nothing), after which the pixels may no longer be read.
 */
public final class RawFrame implements AutoCloseable {

    private final BufferLease lease;
    private final int width;
    private final int height;
    private final PixelFormat pixelFormat;
    private final int payloadLength;
    private final long frameNumber;
    private final long timestampNanos;
    private final String sourceId;
    private final int sequenceIndex;
    private final Double exposureUs;
    private final Double gainDb;
    private final Roi roi;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    private RawFrame(Builder b) {
        this.lease = b.lease;
        this.width = b.width;
        this.height = b.height;
        this.pixelFormat = b.pixelFormat;
        this.payloadLength = b.payloadLength;
        this.frameNumber = b.frameNumber;
        this.timestampNanos = b.timestampNanos;
        this.sourceId = b.sourceId;
        this.sequenceIndex = b.sequenceIndex;
        this.exposureUs = b.exposureUs;
        this.gainDb = b.gainDb;
        this.roi = b.roi;
    }

    /** Starts a frame over a leased buffer; the built frame owns the lease. */
    public static Builder builder(BufferLease lease) {
        return new Builder(lease);
    }

    public int width() { return width; }
    public int height() { return height; }
    public PixelFormat pixelFormat() { return pixelFormat; }
    /** Valid bytes at the start of the buffer. */
    public int payloadLength() { return payloadLength; }
    public long frameNumber() { return frameNumber; }
    public long timestampNanos() { return timestampNanos; }
    public String sourceId() { return sourceId; }
    /** Position of the frame in its capture request (0 for a single shot). */
    public int sequenceIndex() { return sequenceIndex; }
    /** Exposure the frame was taken with, or null when unknown. */
    public Double exposureUs() { return exposureUs; }
    /** Gain the frame was taken with, or null when unknown. */
    public Double gainDb() { return gainDb; }
    /** Session ROI when the frame was taken, or null when the device geometry was left as it is. */
    public Roi roi() { return roi; }

    /** A read-only view of the payload (position 0, limit payloadLength) over the pooled buffer. */
    public ByteBuffer pixels() {
        ensureNotClosed();
        return ByteBuffer.wrap(lease.buffer(), 0, payloadLength).slice().asReadOnlyBuffer();
    }

    /** An independent copy of the payload. */
    public byte[] copyPixels() {
        ensureNotClosed();
        byte[] copy = new byte[payloadLength];
        System.arraycopy(lease.buffer(), 0, copy, 0, payloadLength);
        return copy;
    }

    private void ensureNotClosed() {
        if (closed.get()) {
            throw new MediaV2Exception(ErrorCode.ILLEGAL_STATE, "Frame " + frameNumber + " is closed");
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            lease.close();
        }
    }

    public static final class Builder {
        private final BufferLease lease;
        private int width;
        private int height;
        private PixelFormat pixelFormat = PixelFormat.UNKNOWN;
        private int payloadLength;
        private long frameNumber;
        private long timestampNanos;
        private String sourceId;
        private int sequenceIndex;
        private Double exposureUs;
        private Double gainDb;
        private Roi roi;

        private Builder(BufferLease lease) {
            this.lease = Objects.requireNonNull(lease, "lease");
        }

        public Builder size(int width, int height) { this.width = width; this.height = height; return this; }
        public Builder pixelFormat(PixelFormat v) { this.pixelFormat = v != null ? v : PixelFormat.UNKNOWN; return this; }
        public Builder payloadLength(int v) { this.payloadLength = v; return this; }
        public Builder frameNumber(long v) { this.frameNumber = v; return this; }
        public Builder timestampNanos(long v) { this.timestampNanos = v; return this; }
        public Builder sourceId(String v) { this.sourceId = v; return this; }
        public Builder sequenceIndex(int v) { this.sequenceIndex = v; return this; }
        public Builder exposureUs(Double v) { this.exposureUs = v; return this; }
        public Builder gainDb(Double v) { this.gainDb = v; return this; }
        public Builder roi(Roi v) { this.roi = v; return this; }

        /** The payload length must fit the leased buffer. */
        public RawFrame build() {
            if (payloadLength < 0 || payloadLength > lease.buffer().length) {
                throw new MediaV2Exception(ErrorCode.INVALID_PARAMETER,
                        "payloadLength " + payloadLength + " does not fit buffer of " + lease.buffer().length);
            }
            return new RawFrame(this);
        }
    }
}
