/*
 * Drives one MediaBridge through its operations on a camera opened from an MVS serial locator. It
 * starts an MJPEG and WebSocket preview on two free ports and captures single, fixed-exposure and
 * multi-exposure frames while the preview runs. It then restarts the preview on the same ports
 * with a token and switches to software and then hardware trigger, arming multi-exposure groups.
 * Finally it wraps the camera in a second bridge and closes both. Every frame checked must be 640
 * by 480, and after the final close the URL must be gone and the HTTP port must refuse requests.
 */
package io.github.solrevia.vision.media.v2.bridge;

import static io.github.solrevia.vision.media.v2.preview.PreviewClients.assertJpeg640x480;
import static io.github.solrevia.vision.media.v2.preview.PreviewClients.firstMjpegPart;
import static io.github.solrevia.vision.media.v2.preview.PreviewClients.freePort;
import static io.github.solrevia.vision.media.v2.preview.PreviewClients.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.solrevia.vision.media.v2.api.Camera;
import io.github.solrevia.vision.media.v2.capture.CaptureRequest;
import io.github.solrevia.vision.media.v2.frame.FrameGroup;
import io.github.solrevia.vision.media.v2.frame.RawFrame;
import io.github.solrevia.vision.media.v2.preview.PreviewClients;
import io.github.solrevia.vision.media.v2.trigger.CaptureMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.DoubleStream;

import org.junit.jupiter.api.Test;

class MediaBridgeTest {

    /**
     * At least one byte per pixel is required, so 640 * 480 = 307200 is the lower bound; larger
     * buffers also pass.
     */
    private static void assertFrame(RawFrame f) {
        assertEquals(640, f.width());
        assertEquals(480, f.height());
        assertTrue(f.copyPixels().length >= 640 * 480);
    }

    /**
     * Checks every frame and returns their exposure times in group order, so callers can compare
     * against the order they asked for.
     */
    private static List<Double> exposures(FrameGroup g) {
        List<Double> out = new ArrayList<>();
        for (RawFrame f : g.frames()) {
            assertFrame(f);
            out.add(f.exposureUs());
        }
        return out;
    }

    @Test
    void everyBridgeCallWorksAgainstTheStandInCamera() throws Exception {
        MediaBridge bridge = MediaBridge.open("cam", "mvs://sn:SIM-GIGE-0001");
        Camera camera = bridge.camera();
        String url;
        try {
            // No preview server has been started yet, so there is no URL.
            assertNull(bridge.mjpegUrl());

            // Both ports are kept because the token restart below reuses the same pair.
            int httpPort = freePort();
            int wsPort = freePort();
            bridge.continuous().startPreviewHttp(httpPort, wsPort);
            // Without a token neither URL carries a query string.
            assertEquals("http://127.0.0.1:" + httpPort + "/preview/cam.mjpg", bridge.mjpegUrl());
            assertEquals("ws://127.0.0.1:" + wsPort + "/preview/cam", bridge.wsUrl());
            assertJpeg640x480(firstMjpegPart(bridge.mjpegUrl()));
            PreviewClients.WsClient ws = new PreviewClients.WsClient(bridge.wsUrl());
            // The client gets two seconds to connect and three more for its first binary message.
            assertTrue(ws.connectBlocking(2, TimeUnit.SECONDS));
            assertJpeg640x480(ws.frames.poll(3, TimeUnit.SECONDS));
            ws.closeBlocking();

            // Captures while the preview runs: the preview pauses and comes back.
            bridge.captureOne(MediaBridgeTest::assertFrame);
            // The requested 4000 µs must come back within 1 µs.
            bridge.captureOne(4000, f -> assertEquals(4000.0, f.exposureUs(), 1.0));
            // Exposures arrive in the order given, 1000, 2000 then 3000.
            bridge.captureMultiExposure(g -> assertEquals(List.of(1000.0, 2000.0, 3000.0), exposures(g)),
                    1000, 2000, 3000);
            // Two frame entries in the request give a group of two frames.
            bridge.capture(CaptureRequest.builder().frame(b -> b.exposureUs(1500)).frame(b -> b.gainDb(2)).build(),
                    g -> assertEquals(2, exposures(g).size()));
            // The captures above paused the preview, and it must be running again.
            assertTrue(camera.isPreviewing());

            // A second start with a token replaces the first server on the same ports.
            bridge.startPreviewHttp(httpPort, wsPort, "tok");
            assertTrue(bridge.mjpegUrl().endsWith("?token=tok"));
            assertTrue(bridge.wsUrl().endsWith("?token=tok"));
            assertJpeg640x480(firstMjpegPart(bridge.mjpegUrl()));
            // The same URL with the token query removed must get 401.
            assertEquals(401, get(bridge.mjpegUrl().replace("?token=tok", "")).getResponseCode());
            PreviewClients.WsClient wsTok = new PreviewClients.WsClient(bridge.wsUrl());
            assertTrue(wsTok.connectBlocking(2, TimeUnit.SECONDS));
            assertJpeg640x480(wsTok.frames.poll(3, TimeUnit.SECONDS));
            wsTok.closeBlocking();

            bridge.softwareTrigger();
            assertEquals(CaptureMode.SOFTWARE_TRIGGER, camera.captureMode());
            // Each capture fires the software trigger itself.
            bridge.captureOne(MediaBridgeTest::assertFrame);

            // The stand-in fires Line triggers at its frame rate, so an armed shot completes.
            bridge.hardwareTrigger("Line0");
            assertEquals(CaptureMode.HARDWARE_TRIGGER, camera.captureMode());
            // The consumer owns the group and closes it; the future hands its exposures to this
            // thread, which waits up to five seconds.
            CompletableFuture<List<Double>> armed = new CompletableFuture<>();
            bridge.armMultiExposure(g -> {
                try (g) {
                    armed.complete(exposures(g));
                }
            }, 1000, 2000);
            assertEquals(2, armed.get(5, TimeUnit.SECONDS).size());
            // 60 frames take the stand-in about two seconds, so this one is still armed here.
            CompletableFuture<FrameGroup> never = new CompletableFuture<>();
            // Sixty exposures of 1000 µs cannot finish before the next line runs, so the camera is
            // still armed when checked.
            bridge.armMultiExposure(never::complete, DoubleStream.generate(() -> 1000).limit(60).toArray());
            assertTrue(camera.isArmed());
            // Disarming drops the pending group without ever calling its consumer, so never stays
            // incomplete.
            bridge.disarm();
            assertFalse(camera.isArmed());
            assertFalse(never.isDone());

            // A wrapping bridge uses the camera and leaves it open when closed.
            MediaBridge wrapped = MediaBridge.wrap(bridge.system(), camera);
            wrapped.continuous().captureOne(MediaBridgeTest::assertFrame);
            wrapped.close();
            assertTrue(camera.isOpen());

            // The URL is saved here because the bridge reports null once closed.
            url = bridge.mjpegUrl();
        } finally {
            bridge.close();
        }
        assertNull(bridge.mjpegUrl());
        assertFalse(camera.isOpen(), "an opened bridge closes its system and camera");
        // After close nothing serves that port, so the request fails with an IOException.
        assertThrows(IOException.class, () -> get(url).getResponseCode());
    }
}
