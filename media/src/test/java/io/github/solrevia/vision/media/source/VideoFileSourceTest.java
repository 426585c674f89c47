/*
 * Exercises a video-file MediaSource, created through MediaSourceManager, on the 30-frame, 25 fps
 * test video whose frame i is gray level 8 times i. A frame's mean blue level therefore identifies
 * its number to within 6. The first test plays at a pace of fps times speed until EOS, then
 * pauses, resumes and stops, then loops past the end. The second seeks and grabs without playing,
 * and the third checks that a missing file and a corrupt file both fail to open and report errors.
 * All three share one file, written once before any test runs.
 */
package io.github.solrevia.vision.media.source;

import io.github.solrevia.vision.media.manager.MediaSourceManager;
import io.github.solrevia.vision.media.model.Frame;
import io.github.solrevia.vision.media.model.MediaSourceEvent;
import io.github.solrevia.vision.media.model.MediaSourceEvent.EventType;
import io.github.solrevia.vision.media.model.PlayState;
import io.github.solrevia.vision.media.model.SourceType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.bytedeco.opencv.global.opencv_core.CV_8UC3;
import static org.junit.jupiter.api.Assertions.*;

class VideoFileSourceTest {

    /**
     * Static so the directory, and the video written into it by writeVideo, outlive each single
     * test.
     */
    @TempDir
    static Path dir;
    static Path video;

    @BeforeAll
    static void writeVideo() throws Exception {
        video = TestVideos.write(dir);
    }

    @AfterEach
    void reset() {
        // Resets the manager singleton so sources and listeners from one test do not reach the
        // next.
        MediaSourceManager.resetInstance();
    }

    @Test
    void playsPacedPausesStopsEndsAndLoops() throws Exception {
        MediaSource s = MediaSourceManager.getInstance().create("v", video.toString());
        AtomicInteger frames = new AtomicInteger();
        AtomicInteger eosCount = new AtomicInteger();
        CountDownLatch eos = new CountDownLatch(1);
        List<Frame> callbackFrames = new CopyOnWriteArrayList<>();
        // The frame callback and FRAME events are counted separately, to show that each frame
        // reaches both.
        s.setFrameCallback(callbackFrames::add);
        s.addEventListener(e -> {
            if (e.getType() == EventType.FRAME) frames.incrementAndGet();
            if (e.getType() == EventType.EOS) {
                eosCount.incrementAndGet();
                eos.countDown();
            }
        });
        assertTrue(s.open());
        assertEquals(160, s.getWidth());
        assertEquals(120, s.getHeight());
        assertEquals(25.0, s.getFrameRate(), 0.01);
        assertEquals(30, s.getTotalFrames());
        // 30 frames at 25 fps make 1200 ms.
        assertEquals(1200, s.getDuration(), 50);
        assertEquals("BGR8", s.getPixelFormat());

        // 25 fps at speed 4: 30 frames take about 0.3 s
        s.setSpeed(4);
        long t0 = System.nanoTime();
        assertTrue(s.play());
        assertTrue(eos.await(5, TimeUnit.SECONDS));
        long ms = (System.nanoTime() - t0) / 1_000_000;
        // At 25 fps times 4, or 100 frames per second, 30 frames take about 300 ms; the bounds
        // leave room for scheduling.
        assertTrue(ms >= 250 && ms < 1000, "paced at fps x speed, took " + ms + " ms");
        assertEquals(30, frames.get());
        assertEquals(30, callbackFrames.size());
        assertEquals(CV_8UC3, callbackFrames.get(0).getImage().type());
        // Frame numbers start at zero, and the last frame's level is 8 times 29, or 232.
        assertEquals(29, callbackFrames.get(29).getFrameNumber());
        assertEquals(8 * 29, TestVideos.level(callbackFrames.get(29)), 6);
        // Reaching the end without loop leaves the source stopped and rewound to frame 0.
        assertEquals(PlayState.STOPPED, s.getState());
        assertEquals(0, s.getCurrentFrame());

        // pause holds the position, play resumes from it, stop rewinds
        s.setSpeed(1);
        assertTrue(s.play());
        // About 5 frames pass at speed 1 before the pause, so the position lands between 0 and 30.
        Thread.sleep(200);
        assertTrue(s.pause());
        assertEquals(PlayState.PAUSED, s.getState());
        long at = s.getCurrentFrame();
        int delivered = frames.get();
        Thread.sleep(150);
        // No FRAME events arrive during the 150 ms pause.
        assertEquals(delivered, frames.get());
        assertTrue(at > 0 && at < 30);
        assertTrue(s.play());
        Frame next = s.grab(1000);
        assertNotNull(next);
        assertTrue(next.getFrameNumber() >= at);
        assertTrue(s.stop());
        assertEquals(0, s.getCurrentFrame());

        // with loop set, the end starts over instead of EOS
        assertTrue(s.seek(25));
        CountDownLatch wrapped = new CountDownLatch(1);
        s.addEventListener(e -> {
            // Frame 0 arriving after frame 25 shows that playback wrapped around.
            if (e.getType() == EventType.FRAME && e.getFrame().getFrameNumber() == 0) wrapped.countDown();
        });
        s.setLoop(true);
        s.setSpeed(10);
        assertTrue(s.play());
        assertTrue(wrapped.await(3, TimeUnit.SECONDS));
        assertTrue(s.isPlaying());
        // The wrap raised no second EOS; the count is still the one from the first run.
        assertEquals(1, eosCount.get());
        assertTrue(s.close());
        assertEquals(PlayState.CLOSED, s.getState());
    }

    @Test
    void seeksAndGrabsWhileNotPlaying() {
        MediaSource s = MediaSourceManager.getInstance().create("v", video.toString());
        assertTrue(s.open());
        // Grabbing without play returns the next frame and advances the position, here from 0 to
        // 1.
        Frame f = s.grab();
        assertEquals(0, f.getFrameNumber());
        assertEquals(0, TestVideos.level(f), 6);
        assertEquals(1, s.getCurrentFrame());

        assertTrue(s.seek(10));
        f = s.grab(100);
        assertEquals(10, f.getFrameNumber());
        assertEquals(80, TestVideos.level(f), 6);
        // 800 ms at 25 fps is frame 20, whose level is 160.
        assertTrue(s.seekToTime(800));
        assertEquals(20, s.getCurrentFrame());
        f = s.tryGrab();
        assertEquals(160, TestVideos.level(f), 6);
        // Valid frames are 0 to 29, so both 30 and -1 are rejected.
        assertFalse(s.seek(30));
        assertFalse(s.seek(-1));

        assertTrue(s.seek(29));
        assertNotNull(s.grab());
        // After the last frame, grab returns null; with loop set, the next grab wraps to frame 0.
        assertNull(s.grab());
        s.setLoop(true);
        assertEquals(0, s.grab().getFrameNumber());
    }

    @Test
    void missingOrUnreadableFileFailsOpenWithError() throws Exception {
        MediaSourceManager m = MediaSourceManager.getInstance();
        List<MediaSourceEvent> errors = new CopyOnWriteArrayList<>();
        m.addEventListener(e -> {
            if (e.getType() == EventType.ERROR) errors.add(e);
        });
        List<String> callbackErrors = new CopyOnWriteArrayList<>();

        MediaSource missing = m.create("missing", dir.resolve("none.mp4").toString(), SourceType.VIDEO_FILE);
        missing.setErrorCallback((code, msg) -> callbackErrors.add(msg));
        assertFalse(missing.open());
        assertFalse(missing.isOpened());
        assertNull(missing.grab());

        // Eight arbitrary bytes that do not form a readable video.
        Path junk = Files.write(dir.resolve("junk.mp4"), new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        MediaSource bad = m.create("bad", junk.toString());
        assertFalse(bad.open());
        assertFalse(bad.play());
        assertFalse(bad.isOpened());

        // Only the missing source has an error callback, so it sees exactly its one failure. The
        // manager listener sees at least that failure and the one from the corrupt file.
        assertEquals(1, callbackErrors.size());
        assertTrue(errors.size() >= 2);
        // The first error message names the missing file.
        assertTrue(errors.get(0).getErrorMessage().contains("none.mp4"));
    }
}
