/*
 * Runs MVS camera sources created by the manager against the simulated cameras named in the class
 * comment. It checks that frames are three-channel of the camera's size, and that exposure, ROI,
 * pixel format and frame rate reach the camera while rotation falls back to software. It also
 * checks that software trigger mode yields one frame per grab, how URI forms map to devices, and
 * that software auto exposure and auto gain move their value and stop once switched off. Frames
 * reach the test through a blocking queue filled by the frame callback. Polling helpers with
 * deadlines absorb the lag between a setting and the frames that show it.
 */
package io.github.solrevia.vision.media.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import io.github.solrevia.vision.media.manager.MediaSourceManager;
import io.github.solrevia.vision.media.model.Frame;
import io.github.solrevia.vision.media.model.ROIValue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * MVS camera source on the MVS stand-in (GigE SIM-GIGE-0001 at 127.0.0.1, USB SIM-USB3-0002).
 */
class MVSCameraSourceTest {

    /**
     * Filled by the frame callback and drained by the test; each test method gets a fresh queue
     * with its own test instance.
     */
    private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();

    @AfterEach
    void tearDown() {
        // Drops the manager together with the sources this test created.
        MediaSourceManager.resetInstance();
    }

    /**
     * play is called without an explicit open.
     */
    private MediaSource playing(String uri) {
        MediaSource cam = MediaSourceManager.getInstance().create("cam", uri);
        cam.setFrameCallback(frames::add);
        assertTrue(cam.play());
        return cam;
    }

    /**
     * Mean of the first three channels averaged into one brightness figure, used to see exposure
     * take effect.
     */
    private static double brightness(Frame f) {
        Scalar m = opencv_core.mean(f.getImage());
        return (m.get(0) + m.get(1) + m.get(2)) / 3.0;
    }

    /** Waits for a delivered frame that passes the check (frames in flight may predate a change). */
    private Frame await(Predicate<Frame> check) throws InterruptedException {
        // Polls for up to three seconds in 100 ms steps, discarding frames that fail the check.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        while (System.nanoTime() < deadline) {
            Frame f = frames.poll(100, TimeUnit.MILLISECONDS);
            if (f != null && check.test(f)) {
                return f;
            }
        }
        // fail always throws; its return only gives the method a Frame-typed last statement.
        return fail("no matching frame");
    }

    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        // Five-second deadline, checked every 20 ms.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "condition not reached");
            Thread.sleep(20);
        }
    }

    /**
     * Waits 150 ms for a step already in progress, then requires the exact same value 700 ms
     * later; any further step by an auto loop breaks the equality.
     */
    private static void assertSteady(DoubleSupplier value) throws InterruptedException {
        Thread.sleep(150);
        double before = value.getAsDouble();
        Thread.sleep(700);
        assertEquals(before, value.getAsDouble());
    }

    @Test
    void framesAreBgrOfTheCameraSizeAndParametersReachTheCamera() throws Exception {
        MediaSource cam = playing("mvs:gige:127.0.0.1");
        assertTrue(cam.setParameter("exposure", 1000.0));
        Frame f = await(x -> true);
        assertEquals(3, f.getChannels());
        assertEquals(cam.getWidth(), f.getWidth());
        assertEquals(cam.getHeight(), f.getHeight());

        // Brightness is measured at exposure 1000; after raising it to 8000, some later frame must
        // be more than 20 levels brighter.
        double dark = brightness(await(x -> true));
        assertTrue(cam.setParameter("exposure", 8000.0));
        assertEquals(8000.0, cam.getParameter("exposure").asDouble());
        await(x -> brightness(x) > dark + 20);

        // The ROI shrinks both delivered frames and the camera's reported width.
        assertTrue(cam.setParameter("roi", ROIValue.of(0, 0, 320, 240)));
        await(x -> x.getWidth() == 320 && x.getHeight() == 240);
        assertEquals(320, cam.getWidth());

        // After switching to a Bayer format, frames still arrive with three channels.
        assertTrue(cam.setParameter("pixel_format", "BayerRG8"));
        assertEquals("BayerRG8", cam.getPixelFormat());
        assertEquals(3, await(x -> true).getChannels());

        // No camera node for rotation: the camera refuses it and software rotates the frames.
        assertTrue(cam.setParameter("rotation", 90));
        assertTrue(cam.getParameter("rotation").isSoftware());
        // A 90-degree turn of the 320x240 ROI gives frames 240 wide and 320 high.
        await(x -> x.getWidth() == 240 && x.getHeight() == 320);

        // A GenICam node write: the camera runs at 5 fps instead of 30.
        assertTrue(cam.setParameter("framerate", 5.0));
        // The 300 ms pause lets frames queued at the old rate arrive before the queue is cleared.
        // At 5 fps the next second holds about five frames, so seven allows for jitter, while 30
        // fps would give about thirty.
        Thread.sleep(300);
        frames.clear();
        Thread.sleep(1000);
        assertTrue(frames.size() <= 7, "frames in 1 s at 5 fps: " + frames.size());
    }

    @Test
    void softwareTriggerDeliversOneFramePerTrigger() throws Exception {
        MediaSource cam = MediaSourceManager.getInstance().create("cam", "mvs:gige:127.0.0.1");
        // Trigger mode is set before play so that no free-running frames are delivered.
        assertTrue(cam.setParameter("trigger", "software"));
        cam.setFrameCallback(frames::add);
        assertTrue(cam.play());
        // With no trigger sent, no frame may arrive within 300 ms.
        assertNull(frames.poll(300, TimeUnit.MILLISECONDS), "no frame without a trigger");

        // In trigger mode, grab yields one frame within 2000 ms. That same frame also reaches the
        // callback, and nothing more follows it.
        Frame grabbed = cam.grab(2000);
        assertNotNull(grabbed);
        assertEquals(3, grabbed.getChannels());
        assertNotNull(frames.poll(2, TimeUnit.SECONDS), "the triggered frame reaches the callback");
        assertNull(frames.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void uriFormsResolveToTheirDevice() {
        MediaSourceManager manager = MediaSourceManager.getInstance();
        assertTrue(manager.create("gige", "mvs:gige:127.0.0.1").open());
        // Each of these names the GigE camera, which is already open, so the device refuses them.
        for (String uri : new String[] {"127.0.0.1", "mvs:gige:SIM-GIGE-0001", "mvs:SIM-GIGE-0001", "mvs:0"}) {
            // The URI is the failure message, so a failing form is named in the report.
            assertFalse(manager.create("other", uri).open(), uri);
        }
        assertTrue(manager.create("usb", "mvs:usb:SIM-USB3-0002").open());
        // Index 1 names the USB camera, which is open by now, so it is refused too.
        assertFalse(manager.create("other", "mvs:1").open());

        // A one-element array serves as a counter the lambda can change.
        int[] errors = {0};
        MediaSource unknown = manager.create("other", "mvs:usb:NO-SUCH-CAMERA");
        unknown.setErrorCallback((code, message) -> errors[0]++);
        assertFalse(unknown.open());
        // An unknown serial fails open with exactly one error callback.
        assertEquals(1, errors[0]);
    }

    @Test
    void softwareAutoExposureMovesExposureTowardTheTargetUntilSwitchedOff() throws Exception {
        MediaSource cam = MediaSourceManager.getInstance().create("cam", "mvs:gige:127.0.0.1");
        // Starting far above the target makes the software loop lower exposure; dropping below
        // 500000 shows it acted.
        assertTrue(cam.setParameter("exposure", 1_000_000.0));
        assertTrue(cam.play());
        DoubleSupplier exposure = () -> cam.getParameter("exposure").asDouble();

        assertTrue(cam.setParameter("auto_exposure_software", true));
        awaitTrue(() -> exposure.getAsDouble() < 500_000.0);

        assertTrue(cam.setParameter("auto_exposure_software", false));
        assertSteady(exposure);
    }

    @Test
    void softwareAutoGainMovesGainTowardTheTargetUntilSwitchedOff() throws Exception {
        MediaSource cam = MediaSourceManager.getInstance().create("cam", "mvs:gige:127.0.0.1");
        // A very short exposure keeps frames dark, so auto gain must raise gain to at least 2.0.
        assertTrue(cam.setParameter("exposure", 100.0));
        assertTrue(cam.play());
        DoubleSupplier gain = () -> cam.getParameter("gain").asDouble();

        assertTrue(cam.setParameter("auto_gain_software", true));
        awaitTrue(() -> gain.getAsDouble() >= 2.0);

        assertTrue(cam.setParameter("auto_gain_software", false));
        // Once switched off, gain must stay exactly where the loop left it.
        assertSteady(gain);
    }
}
