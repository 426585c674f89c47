package io.github.solrevia.vision.media.v2.pool;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One buffer taken from a {@link FrameBufferPool}. {@link #close()} hands it back, once; later
 * closes do nothing.
 */
public final class BufferLease implements AutoCloseable {

    private final FrameBufferPool pool;
    private final byte[] buffer;
    final long acquiredNanos;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    BufferLease(FrameBufferPool pool, byte[] buffer, long acquiredNanos) {
        this.pool = pool;
        this.buffer = buffer;
        this.acquiredNanos = acquiredNanos;
    }

    public byte[] buffer() {
        return buffer;
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            pool.release(this);
        }
    }
}
