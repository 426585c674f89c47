/*
 * Checks that a CameraSystem opens an MvsCamera for each accepted locator form and reports the
 * transport it reached. It also checks the error code for an unknown serial, for a scheme it has
 * no driver for, for a device marked unreachable and for a device already held open. Closing the
 * system must leave its cameras CLOSED and their devices free to open again, and CameraRef.parse
 * must reject refs lacking a scheme or locator.
 */
package io.github.solrevia.vision.media.v2.api;

import io.github.solrevia.vision.media.v2.error.ErrorCode;
import io.github.solrevia.vision.media.v2.error.MediaV2Exception;
import io.github.solrevia.vision.media.v2.mvs.MvsCamera;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CameraSystemTest {

    @Test
    void opensTheCameraEachLocatorNamesAndClosesWhatItOpened() {
        String gige = "gige:127.0.0.1";
        String usb = "usb:SIM-USB3-0002";
        // Six locator forms reach two devices: the serial, the IP, the bare IP and idx:0 all reach
        // the GigE device, while the USB serial and idx:1 reach the USB one. Each camera is closed
        // inside the loop, before the next locator reopens the same device.
        Map<String, String> transportByLocator = Map.of("sn:SIM-GIGE-0001", gige, "ip:127.0.0.1", gige,
                "127.0.0.1", gige, "idx:0", gige, "usb:SIM-USB3-0002", usb, "idx:1", usb);
        try (CameraSystem system = CameraSystem.create()) {
            transportByLocator.forEach((locator, transport) -> {
                Camera cam = system.open("cam", CameraRef.parse("mvs://" + locator), CameraOptions.defaults());
                assertInstanceOf(MvsCamera.class, cam);
                assertEquals(CameraState.OPEN, cam.state(), locator);
                assertEquals(transport, cam.dumpStatus().get("transport"), locator);
                cam.close();
            });
            // An unknown serial fails as OPEN_FAILED, while a scheme with no driver fails as
            // NOT_SUPPORTED.
            assertEquals(ErrorCode.OPEN_FAILED, assertThrows(MediaV2Exception.class, () ->
                    system.open("x", CameraRef.parse("mvs://sn:NO-SUCH-CAMERA"), CameraOptions.defaults())).code());
            assertEquals(ErrorCode.NOT_SUPPORTED, assertThrows(MediaV2Exception.class, () ->
                    system.open("x", CameraRef.parse("rtsp://127.0.0.1/stream"), CameraOptions.defaults())).code());

            // The property is process-wide, so it is cleared right after the one open it is meant
            // to fail.
            System.setProperty("mvs.stub.unreachable", "SIM-USB3-0002");
            assertEquals(ErrorCode.OPEN_FAILED, assertThrows(MediaV2Exception.class, () ->
                    system.open("x", CameraRef.parse("mvs://usb:SIM-USB3-0002"), CameraOptions.defaults())).code());
            System.clearProperty("mvs.stub.unreachable");

            // While kept holds idx:0, a second open of that device must fail.
            Camera kept = system.open("kept", CameraRef.parse("mvs://idx:0"), CameraOptions.defaults());
            assertEquals(ErrorCode.OPEN_FAILED, assertThrows(MediaV2Exception.class, () ->
                    system.open("busy", CameraRef.parse("mvs://idx:0"), CameraOptions.defaults())).code());
            // The explicit close lets its effect be checked; try-with-resources closes the system
            // a second time, after "again" was opened.
            system.close();
            assertEquals(CameraState.CLOSED, kept.state());
            // The device was released, so it opens again.
            system.open("again", CameraRef.parse("mvs://idx:0"), CameraOptions.defaults());
        }
    }

    @Test
    void refWithoutSchemeOrLocatorIsRejected() {
        // The input itself is the assertion message, so a failure names the case, null included.
        for (String bad : new String[] {"sn:ABC", "mvs://", "://sn:ABC", null}) {
            assertEquals(ErrorCode.INVALID_PARAMETER,
                    assertThrows(MediaV2Exception.class, () -> CameraRef.parse(bad)).code(), bad);
        }
        // The scheme comes back lowercase and the locator unchanged.
        CameraRef ref = CameraRef.parse("MVS://sn:ABC");
        assertEquals("mvs", ref.scheme());
        assertEquals("sn:ABC", ref.locator());
    }
}
