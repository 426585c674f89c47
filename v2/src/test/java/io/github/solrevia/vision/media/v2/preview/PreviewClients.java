/*
 * Test helpers that reach the preview the way outside clients would: a free-port lookup, HTTP
 * connections with timeouts, a small multipart MJPEG reader, an OpenCV check of decoded JPEGs, and
 * a WebSocket client. nextPart reads header lines through readLine and then exactly the announced
 * body. Calling it repeatedly on one stream therefore walks through consecutive parts.
 */
package io.github.solrevia.vision.media.v2.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.opencv_core.Mat;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** Clients a user of the preview would use: plain HTTP, an MJPEG reader, a WebSocket client. */
public final class PreviewClients {

    private PreviewClients() {}

    public static int freePort() throws IOException {
        // Port 0 makes the OS pick a free port, and the socket is closed before returning so a
        // server can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static HttpURLConnection get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(5000);
        return c;
    }

    /** Opens an MJPEG stream and returns its first part. */
    public static byte[] firstMjpegPart(String url) throws IOException {
        HttpURLConnection c = get(url);
        try (InputStream in = c.getInputStream()) {
            return nextPart(in);
        } finally {
            c.disconnect();
        }
    }

    /** Reads the next multipart part's headers and exactly Content-Length bytes. */
    public static byte[] nextPart(InputStream in) throws IOException {
        int len = -1;
        String line;
        // The loop stops only at a blank line after a Content-Length has been seen. An earlier
        // blank line, such as the CRLF that ends the previous part's body, is read past. If no
        // Content-Length ever comes, readLine ends the loop with EOFException.
        while (!(line = readLine(in)).isEmpty() || len < 0) {
            if (line.startsWith("Content-Length:")) {
                // "Content-Length:" is 15 characters, so "Content-Length: 1234" leaves " 1234",
                // which trim and parseInt turn into 1234. The header match is case-sensitive.
                len = Integer.parseInt(line.substring(15).trim());
            }
        }
        return in.readNBytes(len);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException();
            }
            // Dropping every CR makes CRLF and bare LF endings read alike.
            if (b != '\r') {
                buf.write(b);
            }
        }
        return buf.toString(StandardCharsets.US_ASCII);
    }

    /**
     * Decodes the bytes with OpenCV and checks they are a 640x480 image (the stand-in's default
     * size) of the stand-in's picture, a gradient that brightens towards the bottom right.
     */
    public static void assertJpeg640x480(byte[] jpeg) {
        // The bytes are copied into a 1×N single-channel 8-bit Mat, which imdecode takes as its
        // input.
        Mat buf = new Mat(1, jpeg.length, opencv_core.CV_8UC1);
        buf.data().put(jpeg);
        Mat img = opencv_imgcodecs.imdecode(buf, opencv_imgcodecs.IMREAD_COLOR);
        try {
            assertFalse(img.empty(), "not a decodable JPEG");
            assertEquals(640, img.cols());
            assertEquals(480, img.rows());
            // Compares the first channel byte (blue, in OpenCV's BGR order) near the top-left and
            // bottom-right corners. ptr takes row then column, so (470, 630) lies inside 480 rows
            // by 640 columns.
            assertTrue((img.ptr(10, 10).get() & 0xFF) < (img.ptr(470, 630).get() & 0xFF), "gradient");
        } finally {
            // Releasing in finally frees native memory even when an assertion fails.
            img.release();
            buf.release();
        }
    }

    /** WebSocket client that queues binary messages and records the close code. */
    public static final class WsClient extends WebSocketClient {
        public final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        public final CompletableFuture<Integer> closed = new CompletableFuture<>();

        public WsClient(String url) {
            super(URI.create(url));
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            byte[] a = new byte[bytes.remaining()];
            bytes.get(a);
            frames.add(a);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Lets a test wait, with a timeout, for the close code, such as TRY_AGAIN_LATER for a
            // client refused over the limit.
            closed.complete(code);
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
