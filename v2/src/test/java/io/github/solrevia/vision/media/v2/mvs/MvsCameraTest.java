package io.github.solrevia.vision.media.v2.mvs;

import io.github.solrevia.vision.media.v2.api.Camera;
import io.github.solrevia.vision.media.v2.api.CameraOptions;
import io.github.solrevia.vision.media.v2.api.CameraRef;
import io.github.solrevia.vision.media.v2.api.CameraState;
import io.github.solrevia.vision.media.v2.api.CameraSystem;
import io.github.solrevia.vision.media.v2.api.ReconnectPolicy;
import io.github.solrevia.vision.media.v2.capture.CaptureRequest;
import io.github.solrevia.vision.media.v2.error.ErrorCode;
import io.github.solrevia.vision.media.v2.error.MediaV2Exception;
import io.github.solrevia.vision.media.v2.event.CameraEventType;
import io.github.solrevia.vision.media.v2.frame.FrameGroup;
import io.github.solrevia.vision.media.v2.frame.PixelFormat;
import io.github.solrevia.vision.media.v2.frame.RawFrame;
import io.github.solrevia.vision.media.v2.frame.Roi;
import io.github.solrevia.vision.media.v2.param.GigeSettings;
import io.github.solrevia.vision.media.v2.preview.PreviewConfig;
import io.github.solrevia.vision.media.v2.preview.PreviewFrame;
import io.github.solrevia.vision.media.v2.trigger.CaptureMode;
import io.github.solrevia.vision.media.v2.trigger.TriggerActivation;
import io.github.solrevia.vision.media.v2.trigger.TriggerSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** What the v2 API does with a camera, each run through CameraSystem on the MVS stand-in. */
class MvsCameraTest {

    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * CameraSystem, and tearDown closes it.
     */
    private final CameraSystem system = CameraSystem.create();

    private Camera open(CameraOptions options) {
        return system.open("cam", CameraRef.parse("mvs://sn:SIM-GIGE-0001"), options);
    }

    @AfterEach
    void tearDown() {
        // System properties are JVM-wide, so a property left set here would make the device
        // misbehave in every later test.
        System.clearProperty("mvs.stub.dropAfterFrames");
        System.clearProperty("mvs.stub.unreachable");
        system.close();
    }

    @Test
    void captureDeliversFramesFromThePoolAndRestoresSessionValues() {
        Camera cam = open(CameraOptions.defaults());
        // Without a session ROI, a per-frame ROI is put back to the geometry the device had.
        cam.capture(CaptureRequest.sequence().frame(f -> f.roi(64, 48, 256, 192)).build()).close();
        try (FrameGroup g = cam.capture(CaptureRequest.one())) {
            RawFrame f = g.get(0);
            // These are the values a fresh camera captures with: 640x480 MONO8, exposure 10000 us
            // and gain 0 dB. The payload is 640*480 = 307200 bytes at one byte per pixel.
            assertEquals(List.of(640, 480, PixelFormat.MONO8, 640 * 480, 0, 10000.0, 0.0),
                    List.of(f.width(), f.height(), f.pixelFormat(), f.payloadLength(), f.sequenceIndex(),
                            f.exposureUs(), f.gainDb()));
            assertEquals(640 * 480, f.pixels().remaining());
        }
        cam.roi(Roi.of(0, 0, 640, 480)); // a set session ROI is what a per-frame ROI is put back to
        // multiExposure yields one frame per exposure, in order and with sequence indices 0 and 1.
        try (FrameGroup g = cam.capture(CaptureRequest.multiExposure(2000, 8000))) {
            assertEquals(List.of(2000.0, 8000.0), List.of(g.get(0).exposureUs(), g.get(1).exposureUs()));
            assertEquals(1, g.get(1).sequenceIndex());
            // The exposure ratio is 8000/2000 = 4, so requiring more than 3 times the mean leaves
            // a margin below 4.
            assertTrue(mean(g.get(1)) > 3 * mean(g.get(0)), "longer exposure must be brighter");
        }
        // Each frame overrides a single value, so the assertions can tell which values carry over
        // between frames.
        CaptureRequest sequence = CaptureRequest.sequence()
                .frame(f -> f.roi(0, 0, 320, 240))
                .frame(f -> f.gainDb(6))
                .frame(f -> f.pixelFormat(PixelFormat.MONO16))
                .build();
        try (FrameGroup g = cam.capture(sequence)) {
            // Frames 1 and 2 still report frame 0's 320x240 ROI, so a per-frame value stays on the
            // device for later frames of the sequence. The MONO16 payload is 320*240*2 = 153600
            // bytes.
            assertEquals(List.of(320, 6.0, 240, PixelFormat.MONO16, 320 * 240 * 2), List.of(g.get(0).width(),
                    g.get(1).gainDb(), g.get(1).height(), g.get(2).pixelFormat(), g.get(2).payloadLength()));
        }
        try (FrameGroup g = cam.capture(CaptureRequest.one())) { // session values are back on the device
            assertEquals(List.of(640, PixelFormat.MONO8, 0.0), List.of(g.get(0).width(), g.get(0).pixelFormat(), g.get(0).gainDb()));
        }
        // sticky(true) keeps the exposure as the session value after the capture instead of
        // restoring 10000.
        cam.capture(CaptureRequest.one(b -> b.exposureUs(3000).sticky(true))).close();
        assertEquals(3000.0, cam.params().exposureUs());

        // A one-element array lets the lambda hand the frame out, because a lambda can only
        // capture effectively final locals.
        RawFrame[] seen = new RawFrame[1];
        // withCaptureOne closes the frame once the callback returns, so the frame kept in seen is
        // already closed.
        cam.withCaptureOne(f -> seen[0] = f);
        assertThrows(MediaV2Exception.class, seen[0]::pixels); // closed: its buffer went back
        // Ten frames were captured; only the newest queued frame (and one being built) stay leased.
        assertTrue(String.valueOf(cam.dumpStatus().get("pool")).matches(".*leased=[0-2],.*"));

        // At 0.2 fps the next frame is about 5 s away, far beyond the 150 ms timeout below.
        cam.features().set("AcquisitionFrameRate", 0.2);
        sleep(100);
        assertCode(ErrorCode.CAPTURE_TIMEOUT,
                () -> cam.capture(CaptureRequest.one(b -> b.timeout(Duration.ofMillis(150)))));
        cam.close();
        // Once the camera is closed, capture reports NOT_OPEN rather than timing out.
        assertCode(ErrorCode.NOT_OPEN, () -> cam.capture(CaptureRequest.one()));
    }

    @Test
    void sessionParamsReachTheDevice() {
        Camera cam = open(CameraOptions.defaults());
        cam.exposureUs(2000).gainDb(6).roi(Roi.of(64, 32, 320, 240)).pixelFormat(PixelFormat.MONO16);
        try (FrameGroup g = cam.capture(CaptureRequest.one())) {
            RawFrame f = g.get(0); // exposure and gain as the device reports them
            // Exposure and gain come back as 2000 and 6.0, and the MONO16 payload is two bytes per
            // pixel.
            assertEquals(List.of(320, 240, PixelFormat.MONO16, 320 * 240 * 2, 2000.0, 6.0),
                    List.of(f.width(), f.height(), f.pixelFormat(), f.payloadLength(), f.exposureUs(), f.gainDb()));
        }
        // An ROI with an offset lands at that offset from the full sensor as from a smaller ROI.
        cam.pixelFormat(PixelFormat.MONO8);
        // MONO8 is set first because mean averages single bytes, which only equals the pixel mean
        // at one byte per pixel.
        double fromSmaller = meanOfOne(cam);
        cam.roi(Roi.full()).roi(Roi.of(64, 32, 320, 240));
        // The tolerance of 0.01 on the mean means the same pixels are read both times.
        assertEquals(fromSmaller, meanOfOne(cam), 0.01);

        // A value the device refuses fails and is not recorded.
        assertCode(ErrorCode.INVALID_PARAMETER, () -> cam.features().set("Width", 5000L));
        // names() lists only recorded feature values, and the rejected Width never became one.
        assertFalse(cam.features().names().contains("Width"));
    }

    /**
     * The mean is computed inside the try, before the group is closed and its buffers are
     * returned.
     */
    private static double meanOfOne(Camera cam) {
        try (FrameGroup g = cam.capture(CaptureRequest.one())) {
            return mean(g.get(0));
        }
    }

    @Test
    void captureModesAndTriggerSettingsReachTheDevice() {
        Camera cam = open(CameraOptions.defaults());
        // In software-trigger mode each capture fires its own trigger, so the device stops
        // free-running.
        cam.captureMode(CaptureMode.SOFTWARE_TRIGGER);
        sleep(50); // lets a free-running frame still in flight land before the first capture
        long first = captureFrameNumber(cam);
        sleep(200);
        // No free-running frames in between: only the trigger each capture fired made a frame.
        assertEquals(first + 1, captureFrameNumber(cam));

        // Switches to hardware triggering on Line1 with a falling edge, a 20 us delay and a 5 us
        // debounce.
        cam.applyTrigger(new TriggerSettings().hardware("Line1").activation(TriggerActivation.FALLING_EDGE)
                .delayUs(20).debounceUs(5));
        long a = captureFrameNumber(cam); // Line1 is pulsed by the stand-in; Software would stay silent
        sleep(200);
        // More than two extra frames in 200 ms can only come from line pulses, not from the
        // captures themselves.
        assertTrue(captureFrameNumber(cam) > a + 2);
    }

    @Test
    void armedCaptureCompletesOnceAndDisarmOrWatchdogStopIt() throws Exception {
        Camera cam = open(CameraOptions.defaults());
        // At 10 fps the three armed frames need about 0.3 s, well inside the 3 s wait below.
        cam.features().set("AcquisitionFrameRate", 10.0);
        CompletableFuture<FrameGroup> done = new CompletableFuture<>();
        // armCapture returns at once, and the group arrives later on the callback that completes
        // the future.
        cam.armCapture(CaptureRequest.builder().frame(f -> f.exposureUs(5000).gainDb(12))
                .frame(f -> f.exposureUs(5000).gainDb(0)).frame(f -> f.exposureUs(8000)).build(), done::complete);
        assertTrue(cam.isArmed());
        try (FrameGroup g = done.get(3, TimeUnit.SECONDS)) {
            assertEquals(List.of(5000.0, 5000.0, 8000.0),
                    List.of(g.get(0).exposureUs(), g.get(1).exposureUs(), g.get(2).exposureUs()));
            // 12 dB is an amplitude factor of 10^(12/20), about 3.98, so frame 0 must be more than
            // 3 times brighter than frame 1 at the same exposure.
            assertTrue(mean(g.get(0)) > 3 * mean(g.get(1)), "frame 0 is taken at its 12 dB");
        }
        // The camera disarms itself once the armed capture has completed.
        assertFalse(cam.isArmed());
        try (FrameGroup g = cam.capture(CaptureRequest.one())) { // the session values are back on the device
            assertEquals(List.of(10000.0, 0.0), List.of(g.get(0).exposureUs(), g.get(0).gainDb()));
        }

        cam.features().set("AcquisitionFrameRate", 4.0); // three frames now take at least 0.5 s
        CompletableFuture<FrameGroup> disarmed = new CompletableFuture<>();
        cam.armCapture(CaptureRequest.multiExposure(1000, 2000, 3000), disarmed::complete);
        cam.disarmCapture();
        assertFalse(cam.isArmed());
        sleep(800);
        // After 800 ms, more than the 750 ms three frames take at 4 fps, the disarmed capture has
        // still not called back.
        assertFalse(disarmed.isDone());

        CompletableFuture<FrameGroup> timedOut = new CompletableFuture<>();
        // The 150 ms timeout is shorter than one 250 ms frame interval at 4 fps, so the watchdog
        // must fire before three frames arrive.
        cam.armCapture(CaptureRequest.builder().timeout(Duration.ofMillis(150)).frame(f -> f.exposureUs(1000))
                .frame(f -> f.exposureUs(2000)).frame(f -> f.exposureUs(3000)).build(), timedOut::complete);
        sleep(400);
        assertFalse(cam.isArmed());
        assertFalse(timedOut.isDone());
        // Only the timed-out capture counts as failed, and the disarmed one does not.
        assertEquals(1L, cam.metrics().snapshot().get("capturesFailed"));
    }

    @Test
    void previewIsRateLimitedScaledAndStops() {
        Camera cam = open(CameraOptions.defaults());
        List<PreviewFrame> got = new CopyOnWriteArrayList<>();
        // Asks for 5 fps previews scaled to 320x240 from the 640x480 MONO8 frames.
        cam.startPreview(new PreviewConfig(5, 320, 240), got::add);
        sleep(600);
        cam.stopPreview();
        sleep(100);
        int n = got.size();
        // 0.6 s at 5 fps gives about 3 previews, and the range 2 to 4 allows for timing jitter.
        assertTrue(n >= 2 && n <= 4, "5 fps out of 30 for 0.6 s, got " + n);
        assertEquals(List.of(320, 240, PixelFormat.MONO8), List.of(got.get(0).width(), got.get(0).height(), got.get(0).pixelFormat()));
        sleep(200);
        // No preview arrives in the 200 ms after stopPreview plus the 100 ms settle time.
        assertEquals(n, got.size());

        got.clear();
        cam.pixelFormat(PixelFormat.BAYER_RG8);
        cam.startPreview(new PreviewConfig(30, 320, 240), got::add);
        waitFor(() -> !got.isEmpty());
        PreviewFrame bayer = got.get(0); // decimated by 2 to keep the Bayer pattern
        // A Bayer preview keeps one byte per pixel: 320*240 = 76800 bytes.
        assertEquals(List.of(320, 240, PixelFormat.BAYER_RG8, 320 * 240),
                List.of(bayer.width(), bayer.height(), bayer.pixelFormat(), bayer.pixels().remaining()));

        cam.stopPreview();
        got.clear();
        cam.pixelFormat(PixelFormat.MONO12);
        cam.startPreview(new PreviewConfig(30, 320, 240), got::add);
        waitFor(() -> !got.isEmpty());
        PreviewFrame mono12 = got.get(0); // scaled down keeping both bytes of each pixel
        // MONO12 previews keep two bytes per pixel: 320*240*2 = 153600 bytes.
        assertEquals(List.of(320, 240, PixelFormat.MONO12, 320 * 240 * 2),
                List.of(mono12.width(), mono12.height(), mono12.pixelFormat(), mono12.pixels().remaining()));
    }

    @Test
    void transportUserSetsFeaturesAndAcquisitionSettings() {
        MvsCamera cam = (MvsCamera) open(CameraOptions.defaults());
        cam.applyGige(new GigeSettings().packetSize(1400));
        // The GigE packet size becomes visible as the GevSCPSPacketSize feature.
        assertEquals(Optional.of(1400), cam.features().get("GevSCPSPacketSize"));
        cam.features().set("Gamma", 0.5);
        assertEquals(Optional.of(0.5), cam.features().get("Gamma"));
        assertTrue(cam.features().names().contains("Gamma") && cam.supports("userset") && !cam.supports("zoom"));

        // User set 1 stores these values, and the next line overwrites them so that the load below
        // has something to restore.
        cam.exposureUs(3000).roi(Roi.of(0, 0, 320, 240)).pixelFormat(PixelFormat.MONO16).saveUserSet(1);
        cam.exposureUs(9000).roi(Roi.full()).pixelFormat(PixelFormat.MONO8);
        // With the full ROI the device width is 1280.
        assertEquals(1280, cam.width());
        cam.loadUserSet(1);
        assertEquals(List.of(320, 3000.0, Roi.of(0, 0, 320, 240), PixelFormat.MONO16), List.of(cam.width(),
                cam.params().exposureUs(), cam.params().roi(), cam.params().pixelFormat()));
        for (int i = 0; i < 2; i++) { // the loaded values outlive each capture's restore
            try (FrameGroup g = cam.capture(CaptureRequest.one())) {
                assertEquals(List.of(320, 3000.0, PixelFormat.MONO16),
                        List.of(g.get(0).width(), g.get(0).exposureUs(), g.get(0).pixelFormat()));
            }
        }

        cam.captureMode(CaptureMode.SOFTWARE_TRIGGER);
        sleep(50);
        cam.capture(CaptureRequest.one()).close();
        // The capture fired and took its own trigger's frame, leaving the queue empty.
        assertEquals(0, cam.dumpStatus().get("queueSize"));
        cam.features().execute("TriggerSoftware");
        // Executing TriggerSoftware directly produces one frame that nobody collects, so it stays
        // queued.
        waitFor(() -> Integer.valueOf(1).equals(cam.dumpStatus().get("queueSize")));

        cam.acquisitionSettings(new MvsAcquisitionSettings().imageNodeCount(4)
                .grabStrategy(MvsAcquisitionSettings.GrabStrategy.LATEST_IMAGES_ONLY));
        assertEquals(4, cam.acquisitionSettings().imageNodeCount());
        cam.capture(CaptureRequest.one()).close(); // grabbing was restarted
        // At 1 fps the two-frame armed capture is still pending when the settings change is tried,
        // so the change fails with ILLEGAL_STATE.
        cam.features().set("AcquisitionFrameRate", 1.0);
        cam.armCapture(CaptureRequest.multiExposure(1000, 2000), g -> g.close());
        assertCode(ErrorCode.ILLEGAL_STATE, () -> cam.acquisitionSettings(MvsAcquisitionSettings.defaults()));
    }

    @Test
    void lostLinkSetsErrorAndReconnectResumesPreviewOrGivesUp() {
        // The device drops its link after 15 frames.
        System.setProperty("mvs.stub.dropAfterFrames", "15");
        // The policy allows two reconnect attempts, 10 ms apart, as the RECONNECTING count below
        // confirms.
        Camera cam = open(CameraOptions.defaults().reconnectPolicy(ReconnectPolicy.of(2, Duration.ofMillis(10))));
        List<CameraEventType> events = new CopyOnWriteArrayList<>();
        cam.addEventListener(e -> events.add(e.type()));
        List<PreviewFrame> previews = new CopyOnWriteArrayList<>();
        cam.startPreview(new PreviewConfig(30, 0, 0), previews::add);
        waitFor(() -> cam.state() == CameraState.ERROR);
        assertTrue(events.contains(CameraEventType.DISCONNECTED));
        assertEquals(false, cam.dumpStatus().get("connected"));

        System.clearProperty("mvs.stub.dropAfterFrames");
        // With the drop property cleared, reconnect succeeds and returns the camera to the
        // previewing state it was in.
        assertTrue(cam.reconnect());
        assertEquals(CameraState.PREVIEWING, cam.state());
        int before = previews.size();
        waitFor(() -> previews.size() > before + 2);
        assertTrue(events.containsAll(List.of(CameraEventType.RECONNECTING, CameraEventType.RECONNECTED)));
        // The reconnects metric counts this one successful reconnect.
        assertEquals(1L, ((Map<?, ?>) cam.dumpStatus().get("metrics")).get("reconnects"));

        // The device's serial is now unreachable, so every reconnect attempt fails.
        System.setProperty("mvs.stub.unreachable", "SIM-GIGE-0001");
        events.clear();
        assertFalse(cam.reconnect());
        assertEquals(CameraState.ERROR, cam.state());
        // A failed reconnect ends with ERROR followed by DISCONNECTED.
        assertEquals(List.of(CameraEventType.ERROR, CameraEventType.DISCONNECTED),
                events.subList(events.size() - 2, events.size()));
        // events was cleared first, so exactly the policy's two attempts are counted.
        assertEquals(2, events.stream().filter(t -> t == CameraEventType.RECONNECTING).count());
    }

    @Test
    void linkLostDuringCaptureLeavesTheCameraInErrorUntilReconnect() {
        // The link drops after 10 frames, partway through the 16-frame capture below.
        System.setProperty("mvs.stub.dropAfterFrames", "10");
        Camera cam = open(CameraOptions.defaults().reconnectPolicy(ReconnectPolicy.of(1, Duration.ofMillis(10))));
        List<CameraEventType> events = new CopyOnWriteArrayList<>();
        cam.addEventListener(e -> events.add(e.type()));
        CaptureRequest.Builder sixteen = CaptureRequest.builder().timeout(Duration.ofMillis(300));
        for (int i = 0; i < 16; i++) {
            sixteen.frame(f -> f.exposureUs(10000));
        }
        // The lost link surfaces as a CAPTURE_TIMEOUT once the 300 ms timeout runs out.
        assertCode(ErrorCode.CAPTURE_TIMEOUT, () -> cam.capture(sixteen.build()));
        assertTrue(events.contains(CameraEventType.DISCONNECTED));
        // After the loss the camera is in ERROR and reports not open until a reconnect.
        assertEquals(List.of(CameraState.ERROR, false), List.of(cam.state(), cam.isOpen()));

        System.clearProperty("mvs.stub.dropAfterFrames");
        assertTrue(cam.reconnect());
        cam.capture(CaptureRequest.one()).close();
    }

    private static long captureFrameNumber(Camera cam) {
        try (FrameGroup g = cam.capture(CaptureRequest.one())) {
            return g.get(0).frameNumber();
        }
    }

    /**
     * Averages every byte of the payload as an unsigned 0..255 value, so for two-byte formats the
     * result is a byte mean, not a pixel mean. It reads the buffer's position forward.
     */
    private static double mean(RawFrame f) {
        ByteBuffer b = f.pixels();
        long sum = 0;
        while (b.hasRemaining()) {
            sum += b.get() & 0xFF;
        }
        return (double) sum / f.payloadLength();
    }

    private static void assertCode(ErrorCode code, Executable call) {
        // Fails unless the call throws MediaV2Exception with exactly this code.
        assertEquals(code, assertThrows(MediaV2Exception.class, call).code());
    }

    /**
     * Polls every 10 ms and fails the test if the condition is still false after 3 s.
     */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "condition not met within 3 s");
            sleep(10);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of discarding it, so later blocking calls still
            // see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
