/*
 * Drives GB28181StreamSource over loopback against a GB28181Platform server. It covers
 * registration, INVITE on play, frame delivery, pause, stop with BYE, a second INVITE, and close
 * with unregistration, then checks that no RTP arrives after stop. The first test encodes a small
 * noisy H.264 file and lets the platform stream it. Through grabUntilIdr it checks that each
 * grabbed frame is a whole access unit built from the file's own NAL units, and that an IDR frame
 * decodes alone to 320x240. The second test shows that a grab blocked with no platform answering
 * returns null on stop, and that random SSRCs are never negative.
 */
package io.github.solrevia.vision.media.source;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import io.github.solrevia.vision.media.gb28181.GB28181Config;
import io.github.solrevia.vision.media.model.Frame;
import io.github.solrevia.vision.stubs.gb28181.GB28181Platform;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GB28181StreamSource 测试：经回环地址对 GB28181 平台替身注册、点播、暂停、停止与关闭
 */
class GB28181StreamSourceTest {

    /**
     * Device id used for SIP registration; CHANNEL_ID below names the channel the source plays.
     */
    private static final String DEVICE_ID = "34020000001320000001";
    private static final String CHANNEL_ID = "34020000001310000001";

    @TempDir
    Path dir;

    @Test
    void handsOutEachWholeFrameOnceToGrabAndCallbackAndByesOnStop() throws Exception {
        Path file = dir.resolve("noise.h264");
        // The file's own NAL units, split by the same helper used on grabbed frames, serve as the
        // byte-for-byte reference for every grabbed unit.
        List<byte[]> fileNals = GB28181Platform.nalUnits(writeNoisyH264(file));
        // Port 0 lets the platform take a free port, read back through getPort; try-with-resources
        // shuts it down even if an assertion fails.
        try (GB28181Platform platform = new GB28181Platform(0, file).start()) {
            GB28181StreamSource source = new GB28181StreamSource("gb", GB28181Config.builder()
                    .sipServerIp("127.0.0.1").sipServerPort(platform.getPort()).localIp("127.0.0.1")
                    .deviceId(DEVICE_ID).keepAliveInterval(1).build(), CHANNEL_ID);
            AtomicInteger callbacks = new AtomicInteger();
            int rtpPort;
            try {
                assertTrue(source.open());
                // Read while open, so that after close the test can bind this port itself and
                // listen for stray RTP.
                rtpPort = (Integer) source.getParameter("gb28181.rtpport").getValue();
                source.setFrameCallback(frame -> callbacks.incrementAndGet());
                assertTrue(source.play());
                byte[] idr = grabUntilIdr(source, fileNals);
                // Right after a grab, tryGrab must not return the same frame again; null is
                // allowed because the next frame may not have arrived yet.
                Frame next = source.tryGrab();
                assertTrue(next == null || !Arrays.equals(next.getData(), idr), "tryGrab hands out a frame once");
                // FFmpeg decodes the IDR access unit on its own as a raw h264 stream, which works
                // only if it holds SPS, PPS and every fragment of the picture.
                try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(new ByteArrayInputStream(idr))) {
                    grabber.setFormat("h264");
                    grabber.start();
                    org.bytedeco.javacv.Frame picture = grabber.grabImage();
                    assertNotNull(picture, "IDR frame decodes alone");
                    assertEquals(320, picture.imageWidth);
                    assertEquals(240, picture.imageHeight);
                }
                assertTrue(callbacks.get() > 0, "frame callback");

                // Pausing and playing again must resume delivery up to another IDR frame.
                assertTrue(source.pause());
                assertTrue(source.play(), "play after pause");
                grabUntilIdr(source, fileNals);

                assertTrue(source.stop());
                // Requests are recorded as the platform receives them, so the BYE count is polled
                // for up to three seconds.
                waitFor(() -> count(platform, "BYE ") == 1, "BYE on stop");
                // Play after stop must start a new session; the second INVITE is counted after
                // close.
                assertTrue(source.play(), "play after stop invites again");
                grabUntilIdr(source, fileNals);
                assertTrue(source.stop());
                waitFor(() -> count(platform, "BYE ") == 2, "BYE on second stop");
            } finally {
                // Closed in finally so the source releases its SIP and RTP resources even when an
                // assertion above fails.
                assertTrue(source.close());
            }
            // Unregistration is a REGISTER carrying Expires: 0.
            waitFor(() -> platform.requests().stream()
                    .anyMatch(r -> r.startsWith("REGISTER ") && r.contains("\r\nExpires: 0\r\n")), "unregister");
            assertEquals(2, count(platform, "INVITE "));
            // Exactly two BYEs: close after a stop sends none of its own.
            assertEquals(2, count(platform, "BYE "), "close after stop sends no second BYE");
            // Binding succeeds only once the source has released the port; the 300 ms timeout then
            // shows that no RTP is still sent to it.
            try (DatagramSocket rtp = new DatagramSocket(rtpPort)) {
                rtp.setSoTimeout(300);
                assertThrows(SocketTimeoutException.class,
                        () -> rtp.receive(new DatagramPacket(new byte[2048], 2048)), "RTP after stop");
            }
        }
    }

    @Test
    void grabWaitingForAFrameReturnsNullOnStopAndTheSsrcIsNotNegative() throws Exception {
        // Binds an ephemeral UDP port and releases it at once, so the SIP server address points
        // where nothing listens.
        int silentPort;
        try (DatagramSocket nobody = new DatagramSocket()) {
            silentPort = nobody.getLocalPort();
        }
        GB28181Config config = GB28181Config.builder().sipServerIp("127.0.0.1").sipServerPort(silentPort)
                .localIp("127.0.0.1").deviceId(DEVICE_ID).keepAliveInterval(1).build();
        for (int i = 0; i < 32; i++) { // the SSRC is random: 32 sources leave a sign slip no chance
            // These sources have no channel id and are never opened; the SSRC is already present
            // as a parameter at construction.
            assertTrue((Integer) new GB28181StreamSource("ssrc", config).getParameter("gb28181.ssrc").getValue() >= 0);
        }
        // No platform answers, so no frame ever arrives.
        GB28181StreamSource source = new GB28181StreamSource("gb", config, CHANNEL_ID);
        try {
            // play succeeds even though no platform answers.
            assertTrue(source.play());
            // grab without a timeout blocks on a pool thread. After 200 ms, stop must wake it. get
            // bounds the wait at two seconds, so a grab that never returns fails the test instead
            // of hanging it.
            CompletableFuture<Frame> grab = CompletableFuture.supplyAsync(source::grab);
            Thread.sleep(200);
            assertTrue(source.stop());
            assertNull(grab.get(2, TimeUnit.SECONDS), "grab() returns when the source stops");
        } finally {
            source.close();
        }
    }

    /**
     * Grabs until a frame holds an IDR slice and returns it; every frame must be one whole access unit of the file
     * (its whole NAL units, one slice last), unlike the frame before, and the IDR frame must carry SPS and PPS.
     */
    private static byte[] grabUntilIdr(GB28181StreamSource source, List<byte[]> fileNals) {
        // Starts null so the first frame never compares equal to it.
        byte[] previous = null;
        // Up to 50 frames; with a keyframe interval of 10 in the written file, an IDR frame falls
        // well within that.
        for (int i = 0; i < 50; i++) {
            // Each grab waits up to 1000 ms; null means delivery stalled while playing.
            Frame frame = source.grab(1000);
            assertNotNull(frame, "grab while playing");
            assertEquals("H264", frame.getFormat());
            byte[] data = frame.getData();
            // Frames are Annex B and must begin with the four-byte start code.
            assertArrayEquals(new byte[] {0, 0, 0, 1}, Arrays.copyOf(data, 4), "Annex B start code");
            assertFalse(Arrays.equals(data, previous), "frame handed out twice");
            List<byte[]> nals = GB28181Platform.nalUnits(data);
            Set<Integer> types = new HashSet<>();
            for (int n = 0; n < nals.size(); n++) {
                byte[] nal = nals.get(n);
                assertTrue(fileNals.stream().anyMatch(f -> Arrays.equals(f, nal)), "whole NAL unit of the file");
                // The low five bits of the first NAL byte are nal_unit_type: 1 to 5 are slices, 5
                // an IDR slice, 7 SPS and 8 PPS.
                int type = nal[0] & 0x1F;
                // Only the last unit may be a slice. Example: units SPS, PPS and IDR give types 7,
                // 8, 5; index 2 is last and a slice, so the check passes. SPS, slice, slice would
                // fail at index 1.
                assertEquals(n == nals.size() - 1, type >= 1 && type <= 5, "one picture, its slice last");
                types.add(type);
            }
            if (types.contains(5)) {
                assertTrue(types.containsAll(List.of(7, 8)), "IDR frame carries SPS and PPS");
                return data;
            }
            previous = data;
        }
        // fail always throws; returning its result lets the method end with a byte[]-typed
        // statement.
        return fail("no IDR frame grabbed");
    }

    /**
     * Counts recorded requests whose start line begins with the given prefix; callers pass the
     * method with a trailing space, such as "BYE ".
     */
    private static long count(GB28181Platform platform, String method) {
        return platform.requests().stream().filter(r -> r.startsWith(method)).count();
    }

    /** 20 320x240 frames as H.264 Annex B; noise in one corner makes IDR pictures larger than one RTP packet. */
    private static byte[] writeNoisyH264(Path file) throws Exception {
        // The fixed seed makes the noise, and so the encoded file, the same on every run.
        Random random = new Random(1);
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file.toFile(), 320, 240)) {
            recorder.setFormat("h264");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
            recorder.setFrameRate(25);
            // A keyframe interval of 10 over 20 frames gives the stream more than one IDR picture
            // to grab.
            recorder.setGopSize(10);
            recorder.start();
            for (int i = 0; i < 20; i++) {
                // Three-channel byte frame, converted by the recorder to YUV420P.
                org.bytedeco.javacv.Frame frame = new org.bytedeco.javacv.Frame(320, 240, org.bytedeco.javacv.Frame.DEPTH_UBYTE, 3);
                ByteBuffer pixels = (ByteBuffer) frame.image[0];
                // One row of 64 pixels at three bytes each; filled for 64 rows, the noise covers
                // the top-left 64x64 square.
                byte[] noise = new byte[64 * 3];
                for (int y = 0; y < 64; y++) {
                    random.nextBytes(noise);
                    // Absolute put at the row's start, y times the stride, leaving the rest of the
                    // row at zero.
                    pixels.put(y * frame.imageStride, noise);
                }
                recorder.record(frame);
            }
            recorder.stop();
        }
        return Files.readAllBytes(file);
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 20 ms for up to three seconds.
        long deadline = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "platform never saw " + what);
            Thread.sleep(20);
        }
    }
}
