package io.github.solrevia.vision.media.source;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import io.github.solrevia.vision.media.gb28181.GB28181Config;
import io.github.solrevia.vision.media.model.Frame;
import io.github.solrevia.vision.stubs.gb28181.GB28181Platform;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GB28181StreamSource 测试：经回环地址对 GB28181 平台替身注册、点播、暂停、停止与关闭
 */
class GB28181StreamSourceTest {

    private static final String DEVICE_ID = "34020000001320000001";
    private static final String CHANNEL_ID = "34020000001310000001";

    @TempDir
    Path dir;

    @Test
    void grabsH264FromPlatformAcrossPauseAndStopThenByesAndUnregisters() throws Exception {
        Path file = dir.resolve("noise.h264");
        byte[] h264 = writeNoisyH264(file);
        try (GB28181Platform platform = new GB28181Platform(0, file).start()) {
            GB28181StreamSource source = new GB28181StreamSource("gb", GB28181Config.builder()
                    .sipServerIp("127.0.0.1").sipServerPort(platform.getPort()).localIp("127.0.0.1")
                    .deviceId(DEVICE_ID).keepAliveInterval(1).build(), CHANNEL_ID);
            try {
                assertTrue(source.open());
                assertTrue(source.play());
                byte[] first = awaitFragmentedNal(source, h264, null);

                assertTrue(source.pause());
                assertTrue(source.play(), "play after pause");
                byte[] resumed = awaitFragmentedNal(source, h264, first);

                assertTrue(source.stop());
                assertTrue(source.play(), "play after stop invites again");
                awaitFragmentedNal(source, h264, resumed);
            } finally {
                assertTrue(source.close());
            }
            waitFor(() -> platform.requests().stream().anyMatch(r -> r.startsWith("BYE ")), "BYE");
            waitFor(() -> platform.requests().stream()
                    .anyMatch(r -> r.startsWith("REGISTER ") && r.contains("\r\nExpires: 0\r\n")), "unregister");
            assertEquals(2, platform.requests().stream().filter(r -> r.startsWith("INVITE ")).count());
        }
    }

    /**
     * Grabs until a frame holds one whole NAL unit of the file that was too large for one RTP packet (so it came
     * as FU-A fragments) and differs from {@code previous}; every frame on the way must be Annex B H.264.
     */
    private static byte[] awaitFragmentedNal(GB28181StreamSource source, byte[] h264, byte[] previous)
            throws InterruptedException {
        String file = new String(h264, ISO_8859_1);
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            Frame frame = source.grab(1000);
            assertNotNull(frame, "grab while playing");
            assertEquals("H264", frame.getFormat());
            byte[] data = frame.getData();
            assertNotNull(data, "frame data");
            assertArrayEquals(new byte[] {0, 0, 0, 1}, Arrays.copyOf(data, 4), "Annex B start code");
            if (data.length > GB28181Platform.MAX_PACKET_SIZE && !Arrays.equals(data, previous)) {
                // Searched with a 3-byte start code, which also matches a 4-byte one in the file; a whole NAL unit
                // is followed there by the next start code or the end of the file.
                int at = file.indexOf(new String(data, 1, data.length - 1, ISO_8859_1));
                int end = at + data.length - 1;
                if (at >= 0 && (end == h264.length || (h264[end] == 0 && h264[end + 1] == 0 && h264[end + 2] <= 1))) {
                    return data;
                }
            }
            Thread.sleep(5);
        }
        return fail("no whole FU-A NAL unit of the file grabbed");
    }

    /** 20 noisy 320x240 frames as H.264 Annex B; noise keeps every picture larger than one RTP packet. */
    private static byte[] writeNoisyH264(Path file) throws Exception {
        Random random = new Random(1);
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file.toFile(), 320, 240)) {
            recorder.setFormat("h264");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
            recorder.setFrameRate(25);
            recorder.setGopSize(10);
            recorder.start();
            for (int i = 0; i < 20; i++) {
                org.bytedeco.javacv.Frame frame = new org.bytedeco.javacv.Frame(320, 240, org.bytedeco.javacv.Frame.DEPTH_UBYTE, 3);
                ByteBuffer pixels = (ByteBuffer) frame.image[0];
                byte[] noise = new byte[pixels.remaining()];
                random.nextBytes(noise);
                pixels.put(noise);
                recorder.record(frame);
            }
            recorder.stop();
        }
        return Files.readAllBytes(file);
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "platform never saw " + what);
            Thread.sleep(20);
        }
    }
}
