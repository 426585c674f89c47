/*
 * Immutable holder for one frame's metadata and its raw pixel bytes, where only the first length
 * bytes of data count as pixels. pixels() gives a read-only view that shares the array, and
 * copyPixels gives an independent copy. The constructor rejects a null format or null data but
 * does not check length or the dimensions.
 */
package io.github.solrevia.vision.media.v2.preview;

import io.github.solrevia.vision.media.v2.frame.PixelFormat;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * One decoded frame for preview broadcast.
 */
public final class PreviewFrame {

    private final String sourceId;
    private final int width;
    private final int height;
    private final PixelFormat pixelFormat;
    /**
     * Stored as passed in, so later changes by the caller show through pixels().
     */
    private final byte[] data;
    private final int length;
    private final long frameNumber;
    private final long timestampNanos;
    /**
     * Only stored and reported here; nothing in this class acts on it.
     */
    private final boolean ephemeral;

    public PreviewFrame(String sourceId,
                        int width,
                        int height,
                        PixelFormat pixelFormat,
                        byte[] data,
                        int length,
                        long frameNumber,
                        long timestampNanos,
                        boolean ephemeral) {
        this.sourceId = sourceId;
        this.width = width;
        this.height = height;
        this.pixelFormat = Objects.requireNonNull(pixelFormat);
        this.data = Objects.requireNonNull(data);
        this.length = length;
        this.frameNumber = frameNumber;
        this.timestampNanos = timestampNanos;
        this.ephemeral = ephemeral;
    }

    public String sourceId() {
        return sourceId;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public PixelFormat pixelFormat() {
        return pixelFormat;
    }

    public long frameNumber() {
        return frameNumber;
    }

    public long timestampNanos() {
        return timestampNanos;
    }

    public boolean isEphemeral() {
        return ephemeral;
    }

    public ByteBuffer pixels() {
        // The view has position 0 and limit length; a length larger than the array, or negative,
        // throws IndexOutOfBoundsException.
        return ByteBuffer.wrap(data, 0, length).asReadOnlyBuffer();
    }

    public byte[] copyPixels() {
        // A negative length throws NegativeArraySizeException here; a length past the array's end
        // makes the arraycopy below throw.
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        return copy;
    }
}
