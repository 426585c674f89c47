/*
 * Exercises FrameBufferPool through its lease cycle: timed acquire, close to return, reclaiming
 * leases older than the TTL, growing the buffer size, and closing the pool. Each test builds its
 * own pool from a capacity, a buffer length in bytes and a TTL, so the tests share no state. A
 * timed-out acquire throws MediaV2Exception with INTERNAL, and an acquire after close throws it
 * with ILLEGAL_STATE.
 */
package io.github.solrevia.vision.media.v2.pool;

import io.github.solrevia.vision.media.v2.error.ErrorCode;
import io.github.solrevia.vision.media.v2.error.MediaV2Exception;
import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

class FrameBufferPoolTest {

    private static final Duration SHORT = Duration.ofMillis(50);

    @Test
    void closedLeaseIsReusedOnceAndAFullPoolTimesOut() {
        FrameBufferPool pool = new FrameBufferPool(2, 16, Duration.ofMinutes(1));
        BufferLease a = pool.acquire(SHORT);
        BufferLease b = pool.acquire(SHORT);
        // With capacity 2 both buffers are out, so a third acquire waits SHORT and fails instead
        // of allocating another buffer.
        MediaV2Exception e = assertThrows(MediaV2Exception.class, () -> pool.acquire(SHORT));
        assertEquals(ErrorCode.INTERNAL, e.code());
        a.close();
        a.close(); // a second close must not hand the buffer out twice
        BufferLease c = pool.acquire(SHORT);
        // assertSame shows the very array is recycled. The next acquire fails because the double
        // close returned nothing extra.
        assertSame(a.buffer(), c.buffer());
        assertThrows(MediaV2Exception.class, () -> pool.acquire(SHORT));
        b.close();
        c.close();
    }

    @Test
    void waitingAcquireGetsABufferClosedMeanwhile() throws Exception {
        FrameBufferPool pool = new FrameBufferPool(1, 16, Duration.ofMinutes(1));
        BufferLease held = pool.acquire(SHORT);
        // The helper frees the only buffer after 50 ms, well inside the 2 s wait below, so success
        // shows a waiting acquire picks up a buffer closed meanwhile.
        Thread t = new Thread(() -> {
            sleep(50);
            held.close();
        });
        t.start();
        assertNotNull(pool.acquire(Duration.ofSeconds(2)));
        t.join();
    }

    @Test
    void leaseOlderThanTtlIsReclaimed() {
        FrameBufferPool pool = new FrameBufferPool(1, 16, Duration.ofMillis(20));
        BufferLease leaked = pool.acquire(SHORT);
        // 40 ms exceeds the 20 ms TTL, so the next acquire writes the leaked lease off and hands
        // out a different array.
        sleep(40);
        BufferLease fresh = pool.acquire(SHORT);
        assertNotSame(leaked.buffer(), fresh.buffer());
        leaked.close(); // written off: must not add a second buffer to the pool
        fresh.close();
        pool.acquire(SHORT);
        assertThrows(MediaV2Exception.class, () -> pool.acquire(Duration.ZERO));
    }

    @Test
    void growthDropsSmallerBuffersAsTheyComeBack() {
        FrameBufferPool pool = new FrameBufferPool(2, 16, Duration.ofMinutes(1));
        BufferLease free = pool.acquire(SHORT);
        BufferLease held = pool.acquire(SHORT);
        free.close();
        pool.growBufferSize(64);
        assertEquals(64, pool.bufferSize());
        BufferLease big = pool.acquire(SHORT);
        assertEquals(64, big.buffer().length);
        held.close(); // too small now: dropped, its slot freed for a new large buffer
        BufferLease big2 = pool.acquire(SHORT);
        assertEquals(64, big2.buffer().length);
        assertThrows(MediaV2Exception.class, () -> pool.acquire(SHORT));
        pool.close();
        assertEquals(ErrorCode.ILLEGAL_STATE, assertThrows(MediaV2Exception.class, () -> pool.acquire(SHORT)).code());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared when it threw.
            Thread.currentThread().interrupt();
        }
    }
}
