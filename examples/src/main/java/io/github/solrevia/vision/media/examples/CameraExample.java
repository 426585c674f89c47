package io.github.solrevia.vision.media.examples;

import io.github.solrevia.vision.media.v2.bridge.MediaBridge;
import io.github.solrevia.vision.media.v2.frame.RawFrame;

import java.io.IOException;

/**
 * v2 example: opens the MVS camera through {@link MediaBridge}, serves its preview over HTTP MJPEG
 * and WebSocket, prints a multi-exposure capture frame by frame, then serves the preview until stopped.
 * <p>
 * Arguments: {@code <httpPort> <wsPort> [token] [camera uri]}; the camera defaults to the first MVS camera.
 */
public final class CameraExample {

    private CameraExample() {}

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: CameraExample <httpPort> <wsPort> [token] [camera uri]");
            System.exit(2);
        }
        int httpPort = Integer.parseInt(args[0]);
        int wsPort = Integer.parseInt(args[1]);
        String token = args.length > 2 ? args[2] : null;
        String uri = args.length > 3 ? args[3] : "mvs://idx:0";

        MediaBridge bridge = MediaBridge.open("cam1", uri);
        Runtime.getRuntime().addShutdownHook(new Thread(bridge::close));
        bridge.startPreviewHttp(httpPort, wsPort, token);
        System.out.println("MJPEG:     " + bridge.mjpegUrl());
        System.out.println("WebSocket: " + bridge.wsUrl());

        bridge.captureMultiExposure(group -> {
            for (RawFrame f : group.frames()) {
                System.out.printf("frame %d: %dx%d %s exposure=%.0f us gain=%.1f dB bytes=%d%n",
                        f.sequenceIndex(), f.width(), f.height(), f.pixelFormat(),
                        f.exposureUs(), f.gainDb(), f.payloadLength());
            }
        }, 2000, 10000, 40000);

        System.out.println("Serving the preview; press Ctrl+C to stop.");
        Thread.currentThread().join();
    }
}
