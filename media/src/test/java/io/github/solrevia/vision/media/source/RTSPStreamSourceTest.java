/*
 * Serves the generated 30-frame test video from a loopback HttpServer on a free port and opens it
 * by URL through MediaSourceManager as a network stream. One endpoint sends the whole file. The
 * other sends half of it and then holds the connection open until the latch is released or 30
 * seconds pass, which exercises the read timeout. The tests check that seeking is refused, that a
 * stream's end and a stalled connection are both reported as ERROR events, and that a refused
 * connection fails open with one error.
 */
package io.github.solrevia.vision.media.source;

import io.github.solrevia.vision.media.manager.MediaSourceManager;
import io.github.solrevia.vision.media.model.MediaSourceEvent;
import io.github.solrevia.vision.media.model.MediaSourceEvent.EventType;
import io.github.solrevia.vision.media.model.PlayState;
import io.github.solrevia.vision.media.model.SourceType;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The network source on a stream served by a loopback HTTP server on this machine.
 */
class RTSPStreamSourceTest {

    @TempDir
    Path dir;
    HttpServer server;
    String base;
    /**
     * Shared between the stalling handler and stop(), which counts it down so the blocked handler
     * thread can finish.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @BeforeEach
    void serve() throws Exception {
        byte[] video = Files.readAllBytes(TestVideos.write(dir));
        // Port 0 lets the system pick a free port, and base is built from the bound port once the
        // server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool keeps the stalled handler, which blocks for up to 30 s, from holding up
        // other exchanges.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/x.mp4", ex -> {
            ex.getResponseHeaders().add("Content-Type", "video/mp4");
            ex.sendResponseHeaders(200, video.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(video);
            }
        });
        // sends the header and the first frames, then nothing more
        server.createContext("/stall.mp4", ex -> {
            // Announces the full length but writes only the first half, so the client waits for
            // bytes that never come.
            ex.sendResponseHeaders(200, video.length);
            ex.getResponseBody().write(video, 0, video.length / 2);
            ex.getResponseBody().flush();
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // test over
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        MediaSourceManager.resetInstance();
        // Released before server.stop so the stalled handler does not sit out its full 30 seconds.
        release.countDown();
        server.stop(0);
    }

    @Test
    void playsHttpStreamWithoutSeekAndReportsItsEnd() throws Exception {
        MediaSource s = MediaSourceManager.getInstance().create("net", base + "/x.mp4");
        assertEquals(SourceType.NETWORK_STREAM, s.getType());
        AtomicInteger frames = new AtomicInteger();
        CountDownLatch lost = new CountDownLatch(1);
        s.addEventListener(e -> {
            if (e.getType() == EventType.FRAME) frames.incrementAndGet();
            if (e.getType() == EventType.ERROR) lost.countDown();
        });
        assertTrue(s.open());
        assertEquals(160, s.getWidth());
        assertEquals(120, s.getHeight());
        // An HTTP stream offers no seeking, whether by frame or by time.
        assertFalse(s.seek(5));
        assertFalse(s.seekToTime(100));

        assertTrue(s.play());
        assertNotNull(s.grab(2000));
        // The end of the stream is expected as an ERROR event, not EOS.
        assertTrue(lost.await(5, TimeUnit.SECONDS), "the end of a live stream is reported");
        // All 30 frames are still delivered before the end is reported.
        assertEquals(TestVideos.FRAMES, frames.get());
        assertEquals(PlayState.ERROR, s.getState());
        assertTrue(s.close());
    }

    @Test
    void unreachableOrStalledStreamReportsAnError() throws Exception {
        MediaSourceManager m = MediaSourceManager.getInstance();
        List<MediaSourceEvent> errors = new CopyOnWriteArrayList<>();
        m.addEventListener(e -> {
            if (e.getType() == EventType.ERROR) errors.add(e);
        });
        int closedPort;
        // Binding a socket on port 0 and closing it at once yields a loopback port with nothing
        // listening, so the later connection is refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        assertFalse(m.create("refused", "http://127.0.0.1:" + closedPort + "/x.mp4").open());
        // The manager-level listener sees the single open failure.
        assertEquals(1, errors.size());
        assertEquals(AbstractFFmpegSource.ERROR_OPEN, errors.get(0).getErrorCode());

        // a server that stops sending is given up after the read timeout instead of hanging
        MediaSource s = m.create("stalled", base + "/stall.mp4");
        // play is called without a prior open. The test expects it to succeed and expects the
        // first half of the file to yield a frame.
        assertTrue(s.play());
        assertNotNull(s.grab(2000));
        long t0 = System.nanoTime();
        // Polls for up to 10 s for the second error rather than sleeping a fixed time, so the test
        // moves on as soon as the read timeout fires.
        while (errors.size() < 2 && System.nanoTime() - t0 < TimeUnit.SECONDS.toNanos(10)) {
            Thread.sleep(50);
        }
        assertEquals(2, errors.size());
        assertEquals(AbstractFFmpegSource.ERROR_STREAM_LOST, errors.get(1).getErrorCode());
        assertEquals(PlayState.ERROR, s.getState());
    }
}
