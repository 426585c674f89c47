package io.github.solrevia.vision.media.source;

import io.github.solrevia.vision.media.model.Frame;
import io.github.solrevia.vision.media.model.MediaSourceEvent;
import io.github.solrevia.vision.media.model.PlayState;
import io.github.solrevia.vision.media.model.SourceType;

import java.util.concurrent.locks.LockSupport;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.opencv_core.Mat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FFmpeg 取帧公共基类
 *
 * 视频文件与网络流共用：通过 javacv 的 FFmpegFrameGrabber 打开输入，
 * 以 BGR Mat 出帧，读取线程负责播放，grab/tryGrab 负责主动取帧。
 */
abstract class AbstractFFmpegSource extends AbstractMediaSource {

    private static final Logger logger = LoggerFactory.getLogger(AbstractFFmpegSource.class);

    /** Error codes passed to the error callback. */
    static final int ERROR_OPEN = 1;
    static final int ERROR_READ = 2;
    static final int ERROR_STREAM_LOST = 3;

    /** How long stopping waits for the reading thread; a network read may block up to its timeout. */
    private static final long JOIN_TIMEOUT_MS = 10_000;

    /** File path or stream URL handed to FFmpeg. */
    protected final String input;

    /** Guarded by grabLock, like every use of the converter. */
    private FFmpegFrameGrabber grabber;
    private OpenCVFrameConverter.ToMat converter;

    /** Index of the next frame to read. */
    protected volatile long position;

    protected volatile int width;
    protected volatile int height;
    protected volatile double frameRate;
    protected volatile long lengthInFrames;
    protected volatile long lengthInMs;

    /** The current reading thread; an older thread that sees another one here ends its loop. */
    private volatile Thread readerThread;

    /** Latest frame delivered by the reading thread and not yet taken by grab. */
    private final Object latestLock = new Object();
    private Frame latest;

    protected AbstractFFmpegSource(String id, SourceType type, String input) {
        super(id, type);
        this.input = input;
    }

    /**
     * 设置 FFmpeg 选项（子类实现）
     */
    protected abstract void configureGrabber(FFmpegFrameGrabber grabber);

    /**
     * 帧间隔（纳秒），0 表示不限速
     */
    protected abstract long frameIntervalNanos();

    /**
     * 读到输入结尾时调用（读取线程内）
     *
     * @return true 继续读取（如循环播放），false 结束读取线程
     */
    protected abstract boolean onEndOfInput();

    // ========== 生命周期 ==========

    @Override
    public boolean open() {
        if (isOpened()) {
            return true;
        }
        setState(PlayState.OPENING);
        FFmpegFrameGrabber g = new FFmpegFrameGrabber(input);
        // Frames leave the grabber as BGR, whatever the input's own pixel format.
        g.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
        configureGrabber(g);
        try {
            g.start();
            if (g.getImageWidth() <= 0 || g.getImageHeight() <= 0) {
                throw new IllegalStateException("no video stream");
            }
        } catch (Exception e) {
            logger.error("Failed to open {}: {}", input, e.getMessage());
            try {
                g.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
            // The state is set first, so listeners of the error see it.
            setState(PlayState.CLOSED);
            fireErrorCallback(ERROR_OPEN, "Open failed: " + input + ": " + e.getMessage());
            return false;
        }
        synchronized (grabLock) {
            grabber = g;
            converter = new OpenCVFrameConverter.ToMat();
            width = g.getImageWidth();
            height = g.getImageHeight();
            frameRate = g.getVideoFrameRate() > 0 ? g.getVideoFrameRate() : g.getFrameRate();
            lengthInFrames = Math.max(0, g.getLengthInVideoFrames());
            lengthInMs = Math.max(0, g.getLengthInTime() / 1000);
            position = 0;
        }
        logger.info("Opened {}: {}x{} @ {} fps", input, width, height, frameRate);
        setState(PlayState.OPENED);
        return true;
    }

    @Override
    public boolean close() {
        if (!isOpened()) {
            return getState() == PlayState.CLOSED;
        }
        // Leaving PLAYING ends the reading loop.
        setState(PlayState.CLOSING);
        stopReading();
        synchronized (grabLock) {
            if (grabber != null) {
                try {
                    grabber.release();
                } catch (Exception e) {
                    logger.warn("Error releasing grabber for {}: {}", input, e.getMessage());
                }
                grabber = null;
            }
            if (converter != null) {
                converter.close();
                converter = null;
            }
        }
        synchronized (latestLock) {
            latest = null;
        }
        releaseProcessor();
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
        stopReading();
        // A frame left from before a pause or stop is not handed out by grab.
        synchronized (latestLock) {
            latest = null;
        }
        Thread t = new Thread(this::readLoop, getClass().getSimpleName() + "-" + id);
        t.setDaemon(true);
        readerThread = t;
        setState(PlayState.PLAYING);
        t.start();
        return true;
    }

    @Override
    public boolean pause() {
        if (!isPlaying()) {
            return false;
        }
        setState(PlayState.PAUSED);
        stopReading();
        return true;
    }

    @Override
    public boolean stop() {
        if (!isOpened()) {
            return false;
        }
        setState(PlayState.STOPPED);
        stopReading();
        return true;
    }

    /**
     * 结束读取线程并等待其退出（在读取线程自身内调用时不等待）
     */
    protected void stopReading() {
        Thread t = readerThread;
        readerThread = null;
        if (t != null && t != Thread.currentThread()) {
            // Wakes a thread that is waiting for the next frame's time.
            LockSupport.unpark(t);
            try {
                t.join(JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean isCurrentReader() {
        return readerThread == Thread.currentThread() && isPlaying();
    }

    private void readLoop() {
        long due = System.nanoTime();
        while (isCurrentReader()) {
            Frame frame;
            try {
                frame = readFrame();
            } catch (Exception e) {
                if (isCurrentReader()) {
                    logger.error("Read failed on {}: {}", input, e.getMessage());
                    setState(PlayState.ERROR);
                    fireErrorCallback(ERROR_READ, "Read failed: " + e.getMessage());
                }
                return;
            }
            if (!isCurrentReader()) {
                return;
            }
            if (frame == null) {
                if (!onEndOfInput()) {
                    return;
                }
                continue;
            }
            deliver(frame);

            // Paced against a running deadline so the rate does not drift with delivery time.
            long interval = frameIntervalNanos();
            if (interval > 0) {
                due += interval;
                long now = System.nanoTime();
                if (due < now - interval) {
                    due = now;
                }
                while (isCurrentReader() && (now = System.nanoTime()) < due) {
                    LockSupport.parkNanos(due - now);
                }
            }
        }
    }

    private void deliver(Frame frame) {
        Frame processed = processFrame(frame);
        synchronized (latestLock) {
            latest = processed;
            latestLock.notifyAll();
        }
        fireFrameCallback(processed);
        fireEvent(MediaSourceEvent.frame(this, processed));
    }

    /**
     * 从输入读取下一帧（未处理），输入结束时返回 null
     */
    protected Frame readFrame() throws FrameGrabber.Exception {
        synchronized (grabLock) {
            if (grabber == null) {
                return null;
            }
            org.bytedeco.javacv.Frame image = grabber.grabImage();
            if (image == null) {
                return null;
            }
            Mat mat = converter.convert(image);
            if (mat == null) {
                return null;
            }
            // The converter reuses its buffer, so the frame gets its own copy.
            Frame frame = new Frame(mat.clone(), position++, System.currentTimeMillis());
            frame.setSourceId(id);
            frame.setSourceTimestamp(grabber.getTimestamp() / 1000);
            frame.setFormat("BGR8");
            return frame;
        }
    }

    /**
     * 跳转到指定帧
     */
    protected boolean seekFrame(long frameNumber) {
        synchronized (grabLock) {
            if (grabber == null) {
                return false;
            }
            try {
                grabber.setVideoFrameNumber((int) frameNumber);
                position = frameNumber;
            } catch (Exception e) {
                logger.warn("Seek to frame {} failed on {}: {}", frameNumber, input, e.getMessage());
                return false;
            }
        }
        synchronized (latestLock) {
            latest = null;
        }
        return true;
    }

    // ========== 取帧 ==========
    //
    // While playing, the reading thread owns the input: grab hands out the latest frame it
    // delivered (the same Frame the callbacks got), each frame at most once, waiting up to the
    // timeout for one. While not playing, grab and tryGrab read the next frame from the input
    // directly (no callbacks, the position advances; with loop set, the end starts over), and the
    // timeout is not applied to that read.

    @Override
    public Frame grab() {
        return grab(Long.MAX_VALUE);
    }

    @Override
    public Frame grab(long timeoutMs) {
        if (!isPlaying()) {
            return readDirect();
        }
        long start = System.currentTimeMillis();
        synchronized (latestLock) {
            while (latest == null) {
                long left = timeoutMs - (System.currentTimeMillis() - start);
                if (left <= 0 || !isPlaying()) {
                    return null;
                }
                try {
                    // Bounded wait, so a source that stops playing does not keep the caller.
                    latestLock.wait(Math.min(left, 100));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            Frame frame = latest;
            latest = null;
            return frame;
        }
    }

    @Override
    public Frame tryGrab() {
        if (!isPlaying()) {
            return readDirect();
        }
        synchronized (latestLock) {
            Frame frame = latest;
            latest = null;
            return frame;
        }
    }

    private Frame readDirect() {
        if (!isOpened()) {
            return null;
        }
        try {
            Frame frame = readFrame();
            if (frame == null && loop && seekFrame(0)) {
                frame = readFrame();
            }
            return processFrame(frame);
        } catch (Exception e) {
            logger.error("Read failed on {}: {}", input, e.getMessage());
            fireErrorCallback(ERROR_READ, "Read failed: " + e.getMessage());
            return null;
        }
    }

    // ========== 视频信息 ==========

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public double getFrameRate() {
        return frameRate;
    }

    @Override
    public String getPixelFormat() {
        // Frames are always delivered as BGR Mats.
        return "BGR8";
    }

    @Override
    protected boolean applyHardwareParameter(String name, Object value) {
        // FFmpeg inputs have no device-side parameters; software-capable ones fall back to the
        // SoftwareProcessor.
        return false;
    }
}
