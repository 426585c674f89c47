/*
 * Opens a media source from a URI through the shared manager and sets two processing parameters.
 * It then counts the frames the callback receives for a number of seconds and writes the last one
 * to a PNG file. The callback keeps one clone at a time and releases the one it replaces; the main
 * thread reads that clone after stop and releases it once written. The finally block closes the
 * manager on every path after initialize, including the early return when opening or playing
 * fails.
 */
package io.github.solrevia.vision.media.examples;

import io.github.solrevia.vision.media.manager.MediaSourceManager;
import io.github.solrevia.vision.media.model.Frame;
import io.github.solrevia.vision.media.source.MediaSource;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.bytedeco.opencv.global.opencv_imgcodecs;

/**
 * media 示例：由 MediaSourceManager 按 URI 打开媒体源，设置两个软件处理参数，
 * 统计若干秒内送达的帧数，把最后一帧写成 PNG 后关闭。
 *
 * <p>参数：{@code <uri> [seconds] [out.png]}，URI 可为视频文件、图片、http/rtsp 流或 {@code mvs:} 相机。</p>
 */
public final class MediaSourceExample {

    private MediaSourceExample() {}

    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: MediaSourceExample <uri> [seconds] [out.png]");
            System.exit(2);
        }
        // Seconds defaults to 3; a non-numeric argument makes Integer.parseInt throw
        // NumberFormatException before the manager is touched.
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 3;
        String out = args.length > 2 ? args[2] : "last-frame.png";

        MediaSourceManager manager = MediaSourceManager.getInstance();
        manager.initialize();
        try {
            MediaSource source = manager.create("example", args[0]);
            source.setParameter("brightness", 20.0);
            source.setParameter("sharpen", 1.0);

            AtomicInteger count = new AtomicInteger();
            AtomicReference<Frame> last = new AtomicReference<>();
            // The source may reuse or release its frame after the callback, so a copy is kept.
            source.setFrameCallback(frame -> {
                count.incrementAndGet();
                // getAndSet swaps atomically, so each displaced clone is released once even if
                // callbacks run on another thread.
                Frame old = last.getAndSet(frame.clone());
                if (old != null) {
                    old.release();
                }
            });
            if (!source.open() || !source.play()) {
                System.err.println("Cannot play " + args[0]);
                return;
            }
            // Multiplying by 1000L widens to long so a large seconds value cannot overflow int,
            // e.g. 3 gives 3000 ms.
            Thread.sleep(seconds * 1000L);
            source.stop();

            System.out.println(count.get() + " frames delivered in " + seconds + " s from " + args[0]);
            Frame frame = last.get();
            // No frame may have arrived in the window, so last can still be null here.
            if (frame != null && frame.getImage() != null) {
                opencv_imgcodecs.imwrite(out, frame.getImage());
                System.out.println("Last frame " + frame.getWidth() + "x" + frame.getHeight() + " written to " + out);
                frame.release();
            }
        } finally {
            manager.close();
        }
    }
}
