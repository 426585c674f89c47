package io.github.solrevia.vision.media.v2.pool;

import io.github.solrevia.vision.media.v2.error.ErrorCode;
import io.github.solrevia.vision.media.v2.error.MediaV2Exception;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A bounded pool of frame buffers. Buffers are allocated lazily, up to poolSize at once; a lease
 * held longer than leaseTtl is reclaimed (forgotten, and its slot refilled with a new buffer) when
 * the pool runs dry, so a leaked frame cannot stall the camera for good.
 */
public final class FrameBufferPool {

    private static final Logger log = LoggerFactory.getLogger(FrameBufferPool.class);

    private final int poolSize;
    private final long leaseTtlNanos;
    private final ArrayDeque<byte[]> free = new ArrayDeque<>();
    private final Set<BufferLease> leased = Collections.newSetFromMap(new IdentityHashMap<>());
    private int bufferSize;
    /** Buffers counted against poolSize: free ones plus leased ones. */
    private int allocated;
    private long reclaimed;
    private boolean closed;

    public FrameBufferPool(int poolSize, int bufferSize, Duration leaseTtl) {
        if (poolSize <= 0 || bufferSize <= 0) {
            throw new MediaV2Exception(ErrorCode.INVALID_PARAMETER,
                    "poolSize and bufferSize must be > 0: " + poolSize + ", " + bufferSize);
        }
        this.poolSize = poolSize;
        this.bufferSize = bufferSize;
        this.leaseTtlNanos = (leaseTtl != null ? leaseTtl : Duration.ofSeconds(30)).toNanos();
    }

    /**
     * Leases a buffer of at least {@link #bufferSize()} bytes, waiting up to the timeout for one
     * to come back. Throws INTERNAL when none is free in time, ILLEGAL_STATE once closed.
     */
    public synchronized BufferLease acquire(Duration timeout) {
        long deadline = System.nanoTime() + (timeout != null ? timeout.toNanos() : 0L);
        while (true) {
            if (closed) {
                throw new MediaV2Exception(ErrorCode.ILLEGAL_STATE, "Frame buffer pool is closed");
            }
            byte[] buf = free.poll();
            if (buf == null && (allocated < poolSize || reclaimExpired())) {
                buf = new byte[bufferSize];
                allocated++;
            }
            if (buf != null) {
                BufferLease lease = new BufferLease(this, buf, System.nanoTime());
                leased.add(lease);
                return lease;
            }
            long waitNanos = deadline - System.nanoTime();
            if (waitNanos <= 0) {
                throw new MediaV2Exception(ErrorCode.INTERNAL, "No free frame buffer within " + timeout + ": " + this);
            }
            try {
                long ms = Math.max(1, waitNanos / 1_000_000L);
                wait(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new MediaV2Exception(ErrorCode.INTERNAL, "Interrupted waiting for a frame buffer", e);
            }
        }
    }

    /** Forgets the leases held longer than the TTL; true when any slot was freed. */
    private boolean reclaimExpired() {
        long now = System.nanoTime();
        boolean any = false;
        for (Iterator<BufferLease> it = leased.iterator(); it.hasNext(); ) {
            BufferLease l = it.next();
            if (now - l.acquiredNanos > leaseTtlNanos) {
                it.remove();
                allocated--;
                reclaimed++;
                any = true;
            }
        }
        if (any) {
            log.warn("Reclaimed frame buffer leases older than {} ms: {}", leaseTtlNanos / 1_000_000L, this);
        }
        return any;
    }

    synchronized void release(BufferLease lease) {
        // A reclaimed lease was already written off; its buffer is left to the garbage collector.
        if (!leased.remove(lease)) {
            return;
        }
        byte[] buf = lease.buffer();
        if (closed || buf.length < bufferSize) {
            allocated--;
        } else {
            free.push(buf);
        }
        notifyAll();
    }

    public synchronized int bufferSize() {
        return bufferSize;
    }

    /**
     * Makes buffers handed out from now on at least newSize bytes. Free smaller buffers are
     * dropped; leased ones are dropped when they come back.
     */
    public synchronized void growBufferSize(int newSize) {
        if (newSize <= bufferSize) {
            return;
        }
        bufferSize = newSize;
        allocated -= free.size();
        free.clear();
        notifyAll();
    }

    /** Drops the free buffers; leased ones are dropped when they come back. */
    public synchronized void close() {
        closed = true;
        allocated -= free.size();
        free.clear();
        notifyAll();
    }

    @Override
    public synchronized String toString() {
        return "FrameBufferPool[bufferSize=" + bufferSize + ", poolSize=" + poolSize + ", allocated=" + allocated
                + ", free=" + free.size() + ", leased=" + leased.size() + ", reclaimed=" + reclaimed
                + (closed ? ", closed" : "") + "]";
    }
}
