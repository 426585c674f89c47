/*
 * Plays a local video file through the shared FFmpeg source. open() first checks that the path is
 * a readable file. Frames are paced by frameIntervalNanos from the frame rate and speed. At the
 * end of the input the file either loops back to frame 0 or ends up stopped and rewound, and
 * stop() rewinds as well. Seeks by frame or time are checked against the known length before
 * seekFrame runs.
 */
package io.github.solrevia.vision.media.source;

import io.github.solrevia.vision.media.model.MediaSourceEvent;
import io.github.solrevia.vision.media.model.PlayState;
import io.github.solrevia.vision.media.model.SourceType;

import java.io.File;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地视频文件源
 *
 * 通过 FFmpeg 读取本地视频文件，按帧率×速度在独立线程中播放，
 * 支持暂停、停止（回到开头）、循环播放、按帧/按时间跳转。
 */
public class VideoFileSource extends AbstractFFmpegSource {

    private static final Logger logger = LoggerFactory.getLogger(VideoFileSource.class);

    public VideoFileSource(String id, String path) {
        super(id, SourceType.VIDEO_FILE, path);
    }

    @Override
    public boolean open() {
        if (isOpened()) {
            return true;
        }
        File file = input != null ? new File(input) : null;
        // A missing or unreadable path fails before FFmpeg is involved, with ERROR_OPEN and no
        // change of state.
        if (file == null || !file.isFile() || !file.canRead()) {
            logger.error("Video file not found or not readable: {}", input);
            fireErrorCallback(ERROR_OPEN, "Video file not found or not readable: " + input);
            return false;
        }
        return super.open();
    }

    @Override
    protected void configureGrabber(FFmpegFrameGrabber grabber) {
        // A local file needs no options.
    }

    @Override
    protected long frameIntervalNanos() {
        double fps = getFrameRate();
        // The interval is 1e9 / (fps × speed): 25 fps at speed 2 gives 20,000,000 ns. A frame rate
        // of 0 gives 0, meaning no pacing.
        return fps > 0 ? (long) (1_000_000_000L / (fps * speed)) : 0;
    }

    @Override
    protected boolean onEndOfInput() {
        // With looping on, a successful rewind keeps playback going; if the rewind fails, playback
        // stops as if looping were off.
        if (loop && seekFrame(0)) {
            return true;
        }
        // The end leaves the source stopped and rewound, like stop(), so play() starts over.
        seekFrame(0);
        setState(PlayState.STOPPED);
        fireEvent(MediaSourceEvent.eos(this));
        logger.info("End of video file {}", input);
        return false;
    }

    @Override
    public boolean stop() {
        // Stopping a file rewinds it, so play() starts over.
        return super.stop() && seekFrame(0);
    }

    // ========== 跳转与进度 ==========

    @Override
    public boolean seek(long frameNumber) {
        // A length of 0 or less means unknown, and then only negative frames are rejected.
        if (!isOpened() || frameNumber < 0
                || (lengthInFrames > 0 && frameNumber >= lengthInFrames)) {
            return false;
        }
        return seekFrame(frameNumber);
    }

    @Override
    public boolean seekToTime(long milliseconds) {
        if (getFrameRate() <= 0) {
            return false;
        }
        // For example, 1500 ms at 30 fps gives frame 45; without a known frame rate the seek is
        // refused.
        return seek(Math.round(milliseconds * getFrameRate() / 1000.0));
    }

    @Override
    public long getTotalFrames() {
        return lengthInFrames;
    }

    @Override
    public long getDuration() {
        return lengthInMs;
    }

    /**
     * 下一帧的序号（已读取的帧数；跳转后为目标帧）
     */
    @Override
    public long getCurrentFrame() {
        return position;
    }
}
