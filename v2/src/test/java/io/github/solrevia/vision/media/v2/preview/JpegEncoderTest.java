/*
 * Captures one frame in each PixelFormat except UNKNOWN from one camera opened through
 * MediaBridge. It checks that the payload length is 640 × 480 × bytes per pixel, encodes the frame
 * with JpegEncoder at 0.8f and checks that the JPEG decodes to the expected 640x480 gradient. Mono
 * formats are also compared with MONO8 by mean grey level.
 */
package io.github.solrevia.vision.media.v2.preview;

import static io.github.solrevia.vision.media.v2.preview.PreviewClients.assertJpeg640x480;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.solrevia.vision.media.v2.api.Camera;
import io.github.solrevia.vision.media.v2.bridge.MediaBridge;
import io.github.solrevia.vision.media.v2.capture.CaptureRequest;
import io.github.solrevia.vision.media.v2.frame.FrameGroup;
import io.github.solrevia.vision.media.v2.frame.PixelFormat;
import io.github.solrevia.vision.media.v2.frame.RawFrame;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.opencv_core.Mat;
import org.junit.jupiter.api.Test;

class JpegEncoderTest {

    @Test
    void encodesAFrameOfEveryPixelFormatTheCameraProduces() throws Exception {
        try (MediaBridge bridge = MediaBridge.open("cam", "mvs://sn:SIM-GIGE-0001")) {
            Camera camera = bridge.camera();
            // Stays 0 until MONO8 is reached, so this relies on PixelFormat.values() listing MONO8
            // before the other MONO formats.
            double mono8 = 0;
            for (PixelFormat fmt : PixelFormat.values()) {
                if (fmt == PixelFormat.UNKNOWN) {
                    continue;
                }
                camera.pixelFormat(fmt);
                try (FrameGroup group = camera.capture(CaptureRequest.one())) {
                    RawFrame f = group.get(0);
                    assertEquals(fmt, f.pixelFormat());
                    assertEquals(640 * 480 * fmt.bytesPerPixel(), f.payloadLength(), fmt.name());
                    byte[] jpeg = JpegEncoder.encode(f.pixels(), f.width(), f.height(), fmt, 0.8f);
                    assertJpeg640x480(jpeg);
                    // The stand-in's picture spans the same share of each mono depth's range.
                    if (fmt == PixelFormat.MONO8) {
                        mono8 = mean(jpeg);
                    } else if (fmt.name().startsWith("MONO")) {
                        // A delta of 2 grey levels: with a MONO8 mean of 120.4, any mean from
                        // 118.4 to 122.4 passes.
                        assertEquals(mono8, mean(jpeg), 2, fmt.name());
                    }
                }
            }
        }
    }

    private static double mean(byte[] jpeg) {
        // Decoded as grayscale the image has one channel, so get(0) of the per-channel mean is the
        // image's average brightness.
        Mat img = opencv_imgcodecs.imdecode(new Mat(jpeg), opencv_imgcodecs.IMREAD_GRAYSCALE);
        return opencv_core.mean(img).get(0);
    }
}
