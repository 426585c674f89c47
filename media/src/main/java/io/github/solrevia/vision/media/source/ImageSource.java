/*
 * Serves one still image as a stream of frames. open reads the file once into a Mat held under
 * grabLock. Every delivery and every grab clones that Mat, numbers the clone from a counter and
 * runs it through the software processor, so the original is never handed out. play starts a
 * daemon thread that delivers once and then reports end of stream; with loop set, it repeats at
 * the frame rate until the state leaves PLAYING or the thread is replaced. The grab methods ignore
 * the play state and return a new frame at once, or null when closed.
 */
package io.github.solrevia.vision.media.source;

import io.github.solrevia.vision.media.model.Frame;
import io.github.solrevia.vision.media.model.MediaSourceEvent;
import io.github.solrevia.vision.media.model.ParameterValue;
import io.github.solrevia.vision.media.model.PlayState;
import io.github.solrevia.vision.media.model.SourceType;

import java.util.concurrent.atomic.AtomicLong;

import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.opencv_core.Mat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单张图片媒体源
 *
 * 使用 OpenCV 读取一张图片（BGR），播放时投递一次后结束（EOS）；
 * setLoop(true) 时按帧率重复投递。没有硬件参数，可软件实现的参数由软件处理器完成。
 */
public class ImageSource extends AbstractMediaSource {

    private static final Logger logger = LoggerFactory.getLogger(ImageSource.class);

    /**
     * Used when the framerate parameter is missing, not a number, or not positive.
     */
    private static final double DEFAULT_FRAME_RATE = 30.0;

    private final String path;

    // Original image as read, guarded by grabLock. Every delivery works on a clone.
    private Mat image;
    private volatile int width;
    private volatile int height;

    // The delivery thread of the current play() call; an older thread exits once replaced.
    private volatile Thread playThread;
    /**
     * Reset to 0 on each open and advanced for every frame built, delivered or grabbed, so both
     * share one sequence.
     */
    private final AtomicLong frameCounter = new AtomicLong(0);

    public ImageSource(String id, String path) {
        super(id, SourceType.IMAGE);
        this.path = path;
    }

    @Override
    public boolean open() {
        if (isOpened()) {
            return true;
        }

        setState(PlayState.OPENING);
        // A null path skips imread; imread reports an unreadable file with an empty Mat, hence
        // both checks below.
        Mat img = path == null ? null : opencv_imgcodecs.imread(path);
        if (img == null || img.empty()) {
            if (img != null) {
                img.release();
            }
            logger.error("Failed to read image: {}", path);
            // Error code 1 goes to the callback while the state is still OPENING; it becomes
            // CLOSED only afterwards.
            fireErrorCallback(1, "Open failed: cannot read image " + path);
            setState(PlayState.CLOSED);
            return false;
        }

        synchronized (grabLock) {
            image = img;
            width = img.cols();
            height = img.rows();
        }
        frameCounter.set(0);
        logger.info("Image source opened: {} ({}x{})", path, width, height);
        setState(PlayState.OPENED);
        return true;
    }

    @Override
    public boolean close() {
        if (!isOpened()) {
            // Unlike open, which returns true when already open, closing an unopened source
            // returns false.
            return false;
        }

        setState(PlayState.CLOSING);
        stopThread();
        synchronized (grabLock) {
            if (image != null) {
                image.release();
                image = null;
            }
        }
        releaseProcessor();
        logger.info("Image source closed: {}", path);
        setState(PlayState.CLOSED);
        return true;
    }

    @Override
    public boolean play() {
        if (!isOpened() && !open()) {
            return false;
        }
        if (isPlaying()) {
            return true;
        }

        // State and playThread are both set before start, since playLoop exits at once unless it
        // sees PLAYING and finds itself in playThread.
        setState(PlayState.PLAYING);
        Thread t = new Thread(this::playLoop, "image-source-" + id);
        t.setDaemon(true);
        playThread = t;
        t.start();
        return true;
    }

    @Override
    public boolean pause() {
        // The thread is not interrupted, so a looping thread notices the change only after its
        // current sleep; a later play replaces it with a new thread.
        if (getState() != PlayState.PLAYING) {
            return false;
        }
        // Leaving PLAYING ends the delivery thread; play() starts a new one.
        setState(PlayState.PAUSED);
        return true;
    }

    @Override
    public boolean stop() {
        if (!isOpened()) {
            return false;
        }
        // playThread is cleared before the state changes, so the running thread stops counting as
        // current even while the state still reads PLAYING.
        stopThread();
        setState(PlayState.STOPPED);
        return true;
    }

    private void stopThread() {
        Thread t = playThread;
        playThread = null;
        if (t != null && t != Thread.currentThread()) {
            // The interrupt wakes a thread sleeping between looped deliveries; the caller does not
            // wait for it to finish.
            t.interrupt();
        }
    }

    private boolean isCurrentPlayer() {
        return playThread == Thread.currentThread() && isPlaying();
    }

    private void playLoop() {
        while (isCurrentPlayer()) {
            deliverFrame();
            // Without loop the body runs once.
            if (!loop) {
                break;
            }
            // The 1 ms floor keeps very high rates from becoming a zero sleep, e.g. 5000 fps
            // rounds to 0 and is raised to 1.
            try {
                // Pace by frame rate times speed, e.g. 30 fps at speed 2.0 gives 16 ms.
                Thread.sleep(Math.max(1L, Math.round(1000.0 / (getFrameRate() * speed))));
            } catch (InterruptedException e) {
                // An interrupt, such as the one stopThread sends, ends the thread without
                // reporting end of stream.
                return;
            }
        }

        // Without loop, the single delivery is the end of the stream.
        if (!loop && isCurrentPlayer()) {
            // A thread paused, stopped or replaced during its single delivery reports nothing; the
            // current one clears playThread before moving to STOPPED.
            playThread = null;
            setState(PlayState.STOPPED);
            fireEvent(MediaSourceEvent.eos(this));
        }
    }

    private void deliverFrame() {
        Frame frame = nextFrame();
        // Null means the source was closed meanwhile, so nothing is delivered.
        if (frame == null) {
            return;
        }
        fireFrameCallback(frame);
        fireEvent(MediaSourceEvent.frame(this, frame));
    }

    /**
     * 复制原图并经软件处理，返回新帧；未打开时返回 null
     */
    private Frame nextFrame() {
        Mat copy;
        synchronized (grabLock) {
            if (image == null) {
                return null;
            }
            // Only the clone happens under the lock; processing runs outside it, and a close that
            // releases the original afterwards leaves this copy intact.
            copy = image.clone();
        }
        long now = System.currentTimeMillis();
        Frame frame = new Frame(copy, frameCounter.getAndIncrement(), now);
        frame.setSourceId(id);
        // A still image has no capture time of its own, so the source timestamp is the time the
        // frame was built.
        frame.setSourceTimestamp(now);
        frame.setFormat(getPixelFormat());
        return processFrame(frame);
    }

    @Override
    public Frame grab() {
        // Each call builds a new frame and advances the counter, even while the play thread is
        // delivering.
        return nextFrame();
    }

    @Override
    public Frame grab(long timeoutMs) {
        // The image is always at hand, so there is nothing to wait for.
        return nextFrame();
    }

    @Override
    public Frame tryGrab() {
        return nextFrame();
    }

    @Override
    protected boolean applyHardwareParameter(String name, Object value) {
        // A still image has no hardware; software-capable parameters fall back to the processor.
        logger.debug("No hardware for parameter {} = {}", name, value);
        return false;
    }

    @Override
    public int getWidth() {
        // Stays 0 until the first successful open.
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public double getFrameRate() {
        // Follows the "framerate" parameter, which paces looped delivery.
        ParameterValue v = getParameter("framerate");
        // The instanceof check keeps asDouble from seeing a non-numeric value such as a string; 0
        // or below also falls back to 30.
        if (v != null && v.getValue() instanceof Number && v.asDouble() > 0) {
            return v.asDouble();
        }
        return DEFAULT_FRAME_RATE;
    }

    @Override
    public String getPixelFormat() {
        // imread loads every image as 8-bit, 3-channel BGR.
        return "BGR8";
    }
}
