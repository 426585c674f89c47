/*
 * Covers ImageSource created through the manager. A single image goes to the frame callback once
 * and then ends with EOS and STOPPED. Looping repeats it at the frame rate with no further EOS,
 * and grab returns the image with rotation applied. An unreadable file makes open and play fail,
 * with one error callback each, while the source stays CLOSED. The manager singleton is reset
 * after each test.
 */
package io.github.solrevia.vision.media.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.solrevia.vision.media.manager.MediaSourceManager;
import io.github.solrevia.vision.media.model.Frame;
import io.github.solrevia.vision.media.model.MediaSourceEvent.EventType;
import io.github.solrevia.vision.media.model.PlayState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An image delivered once (EOS) or looped, grab processed, unreadable files failing open. */
class ImageSourceTest {

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() {
        MediaSourceManager.resetInstance();
    }

    @Test
    void imageIsDeliveredOnceOrLoopedAndGrabbedProcessed() throws Exception {
        // The manager picks the source type from the image path; the next line checks it chose
        // ImageSource.
        MediaSource src = MediaSourceManager.getInstance().create("img", TestImages.gradient(dir));
        assertInstanceOf(ImageSource.class, src);
        List<Frame> frames = new CopyOnWriteArrayList<>();
        List<EventType> events = new CopyOnWriteArrayList<>();
        CountDownLatch eos = new CountDownLatch(1);
        src.setFrameCallback(frames::add);
        src.addEventListener(e -> {
            events.add(e.getType());
            if (e.getType() == EventType.EOS) {
                eos.countDown();
            }
        });

        assertTrue(src.open());

        // grab returns a processed copy
        assertTrue(src.setParameter("rotation", 90));
        Frame grabbed = src.grab();
        assertEquals(120, grabbed.getWidth());
        assertEquals(160, grabbed.getHeight());

        // Single delivery, processed, then EOS and STOPPED
        assertTrue(src.play());
        assertTrue(eos.await(2, TimeUnit.SECONDS));
        assertEquals(1, frames.size());
        // Height 160 shows that the rotation set before play applies to delivered frames too.
        assertEquals(160, frames.get(0).getHeight());
        assertEquals(1, events.stream().filter(t -> t == EventType.FRAME).count());
        assertEquals(PlayState.STOPPED, src.getState());

        // Loop: delivered over and over at the frame rate until stopped, without EOS
        CountDownLatch five = new CountDownLatch(5);
        src.setFrameCallback(f -> five.countDown());
        src.setLoop(true);
        // At 100 fps a frame comes about every 10 ms, so five arrive well inside the two-second
        // wait.
        assertTrue(src.setParameter("framerate", 100.0));
        assertTrue(src.play());
        assertTrue(five.await(2, TimeUnit.SECONDS));
        assertTrue(src.stop());
        // Still just the EOS from the single run; the looping run raised none.
        assertEquals(1, events.stream().filter(t -> t == EventType.EOS).count());
        assertTrue(src.close());
    }

    @Test
    void unreadableImageFailsOpenAndReportsTheError() throws Exception {
        // A .png name with text inside, so the type check by name passes but decoding fails.
        Path junk = Files.writeString(dir.resolve("broken.png"), "not an image");
        ImageSource src = new ImageSource("broken", junk.toString());
        List<Integer> errors = new CopyOnWriteArrayList<>();
        src.setErrorCallback((code, message) -> errors.add(code));

        assertFalse(src.open());
        assertFalse(src.play());
        // One error from the failed open and one from the failed play.
        assertEquals(2, errors.size());
        assertEquals(PlayState.CLOSED, src.getState());
        // Grab on a source that never opened yields null.
        assertNull(src.grab());
    }
}
