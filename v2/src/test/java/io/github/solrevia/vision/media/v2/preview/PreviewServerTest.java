/*
 * Integration tests that run a PreviewServer over one camera, opened once per class through
 * MediaBridge, and drive it with the PreviewClients helpers. Each test starts its own server on
 * free HTTP and WebSocket ports. The tests cover MJPEG, snapshot, index and health over HTTP, and
 * binary JPEG messages over WebSocket. They also cover token checks, client limits, and a start
 * that fails on a busy port and later succeeds. Each test closes its server, and the first test
 * shows that closing stops the preview it started on the shared camera.
 */
package io.github.solrevia.vision.media.v2.preview;

import static io.github.solrevia.vision.media.v2.preview.PreviewClients.assertJpeg640x480;
import static io.github.solrevia.vision.media.v2.preview.PreviewClients.freePort;
import static io.github.solrevia.vision.media.v2.preview.PreviewClients.get;
import static io.github.solrevia.vision.media.v2.preview.PreviewClients.nextPart;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.solrevia.vision.media.v2.api.Camera;
import io.github.solrevia.vision.media.v2.bridge.MediaBridge;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.java_websocket.framing.CloseFrame;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PreviewServerTest {

    private static MediaBridge bridge;
    private static Camera camera;

    @BeforeAll
    static void openCamera() {
        bridge = MediaBridge.open("cam", "mvs://sn:SIM-GIGE-0001");
        camera = bridge.camera();
    }

    @AfterAll
    static void closeCamera() {
        bridge.close();
    }

    private static PreviewServer start(PreviewAuth auth) throws IOException {
        PreviewServer server = PreviewServer.builder().httpPort(freePort()).wsPort(freePort())
                .previewConfig(PreviewConfig.defaults().withMaxFps(30)).auth(auth).build().start();
        server.attach("cam", camera);
        return server;
    }

    private static String base(PreviewServer server) {
        String u = server.mjpegUrl("cam");
        // Keeps only what precedes "/preview/", so a token query on the MJPEG URL is dropped too.
        // That is why the token test's bare /health request gets 401.
        return u.substring(0, u.indexOf("/preview/"));
    }

    private static String body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void httpServesCameraFramesAsMjpegSnapshotIndexAndHealth() throws Exception {
        PreviewServer server = start(null);
        try {
            HttpURLConnection mjpeg = get(server.mjpegUrl("cam"));
            assertTrue(mjpeg.getContentType().startsWith("multipart/x-mixed-replace"));
            try (InputStream in = mjpeg.getInputStream()) {
                // Two parts in a row show the stream keeps sending frames rather than one image.
                assertJpeg640x480(nextPart(in));
                assertJpeg640x480(nextPart(in));
            }
            HttpURLConnection snap = get(base(server) + "/snapshot/cam.jpg");
            assertEquals("image/jpeg", snap.getContentType());
            try (InputStream in = snap.getInputStream()) {
                assertJpeg640x480(in.readAllBytes());
            }
            assertEquals(404, get(base(server) + "/snapshot/nope.jpg").getResponseCode());
            assertEquals("OK", body(get(base(server) + "/health")));
            String index = body(get(base(server) + "/"));
            assertTrue(index.contains("/preview/cam.mjpg") && index.contains("<img id=wsimg>"), index);
        } finally {
            server.close();
        }
        assertFalse(camera.isPreviewing(), "close() stops the preview it started");
        // After close the HTTP port refuses connections, so even reading the response code throws
        // IOException.
        assertThrows(IOException.class, () -> get(server.mjpegUrl("cam")).getResponseCode());
    }

    @Test
    void webSocketSendsEachNewJpegAsBinaryMessage() throws Exception {
        try (PreviewServer server = start(null)) {
            assertTrue(server.wsUrl("cam").matches("ws://127\\.0\\.0\\.1:\\d+/preview/cam"));
            PreviewClients.WsClient ws = new PreviewClients.WsClient(server.wsUrl("cam"));
            assertTrue(ws.connectBlocking(2, TimeUnit.SECONDS));
            // A poll that times out returns null, and the null fails assertNotNull for the second
            // frame or assertJpeg640x480 for the first.
            byte[] first = ws.frames.poll(3, TimeUnit.SECONDS);
            byte[] second = ws.frames.poll(3, TimeUnit.SECONDS);
            assertNotNull(second);
            assertJpeg640x480(first);
            assertJpeg640x480(second);
            ws.closeBlocking();

            PreviewClients.WsClient other = new PreviewClients.WsClient(
                    server.wsUrl("cam").replace("/preview/cam", "/other"));
            // A path other than /preview/{id} is refused in the handshake, so connectBlocking
            // returns false.
            assertFalse(other.connectBlocking(2, TimeUnit.SECONDS), "only /preview/{id} is served");
        }
    }

    @Test
    void tokenIsRequiredAndClientsPastTheLimitsAreRefused() throws Exception {
        // With withMaxClients(1, 1), a second concurrent MJPEG client gets 429 and a second
        // WebSocket client is closed with TRY_AGAIN_LATER.
        try (PreviewServer server = start(PreviewAuth.token("s3cret").withMaxClients(1, 1))) {
            String mjpegUrl = server.mjpegUrl("cam");
            String wsUrl = server.wsUrl("cam");
            assertTrue(mjpegUrl.endsWith("/preview/cam.mjpg?token=s3cret"), mjpegUrl);
            assertTrue(wsUrl.endsWith("/preview/cam?token=s3cret"), wsUrl);

            // Without a token even /health answers 401. The token is accepted as the query
            // parameter the generated URLs carry, or in the X-Preview-Token header.
            assertEquals(401, get(base(server) + "/health").getResponseCode());
            assertEquals(401, get(mjpegUrl.replace("s3cret", "wrong")).getResponseCode());
            HttpURLConnection byHeader = get(base(server) + "/health");
            byHeader.setRequestProperty("X-Preview-Token", "s3cret");
            assertEquals(200, byHeader.getResponseCode());

            HttpURLConnection firstStream = get(mjpegUrl);
            try (InputStream in = firstStream.getInputStream()) {
                assertJpeg640x480(nextPart(in));
                // The first stream is still open inside this try, so the second request is over
                // the limit.
                assertEquals(429, get(mjpegUrl).getResponseCode());
            }
            // A client of a camera with no frames frees its place when it hangs up.
            Thread.sleep(300);
            // The id "none" has no camera attached, yet the stream answers 200 and holds the only
            // slot until it disconnects.
            HttpURLConnection idle = get(mjpegUrl.replace("/cam.mjpg", "/none.mjpg"));
            assertEquals(200, idle.getResponseCode());
            idle.disconnect();
            Thread.sleep(300);
            try (InputStream in = get(mjpegUrl).getInputStream()) {
                assertJpeg640x480(nextPart(in));
            }

            PreviewClients.WsClient noToken = new PreviewClients.WsClient(wsUrl.replace("?token=s3cret", ""));
            assertFalse(noToken.connectBlocking(2, TimeUnit.SECONDS));
            assertTrue(noToken.frames.isEmpty());

            PreviewClients.WsClient first = new PreviewClients.WsClient(wsUrl);
            assertTrue(first.connectBlocking(2, TimeUnit.SECONDS));
            assertJpeg640x480(first.frames.poll(3, TimeUnit.SECONDS));
            PreviewClients.WsClient second = new PreviewClients.WsClient(wsUrl);
            // The handshake result is left unchecked; the close code and the empty queue decide
            // the case.
            second.connectBlocking(2, TimeUnit.SECONDS);
            assertEquals(CloseFrame.TRY_AGAIN_LATER, second.closed.get(2, TimeUnit.SECONDS));
            assertTrue(second.frames.isEmpty());

            // A closed client frees its place.
            first.closeBlocking();
            PreviewClients.WsClient third = new PreviewClients.WsClient(wsUrl);
            assertTrue(third.connectBlocking(2, TimeUnit.SECONDS));
            assertNotNull(third.frames.poll(3, TimeUnit.SECONDS));
            // getNow(null) stays null while the connection is open, so the third client was not
            // closed once it had a frame.
            assertNull(third.closed.getNow(null));
            third.closeBlocking();
        }
    }

    @Test
    void startFailsWithIOExceptionWhenTheWebSocketPortIsTakenAndStartsOnceItIsFree() throws Exception {
        PreviewServer server;
        // The open socket keeps the WebSocket port busy, so start throws. The same server object
        // then starts on that port once the try has closed the socket.
        try (ServerSocket taken = new ServerSocket(0)) {
            server = PreviewServer.builder().httpPort(freePort()).wsPort(taken.getLocalPort()).build();
            assertThrows(IOException.class, server::start);
        }
        try (PreviewServer retried = server.start()) {
            assertEquals("OK", body(get(base(retried) + "/health")));
            // No camera is attached to this server, yet the handshake for /preview/cam still
            // succeeds.
            assertTrue(new PreviewClients.WsClient(retried.wsUrl("cam")).connectBlocking(2, TimeUnit.SECONDS));
        }
    }
}
