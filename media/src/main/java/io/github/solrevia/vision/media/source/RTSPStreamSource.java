package io.github.solrevia.vision.media.source;

import io.github.solrevia.vision.media.model.PlayState;
import io.github.solrevia.vision.media.model.SourceType;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络流源
 *
 * 通过 FFmpeg 读取 RTSP（TCP 传输）、RTMP 与 HTTP(S) 流。
 * 实时流：不支持跳转，读取线程按流本身的节奏取帧；
 * 流中断或超时无数据时报告错误而不是一直阻塞。
 */
public class RTSPStreamSource extends AbstractFFmpegSource {

    private static final Logger logger = LoggerFactory.getLogger(RTSPStreamSource.class);

    /** Socket / read timeout handed to FFmpeg, in microseconds. */
    private static final String TIMEOUT_US = "5000000";

    public RTSPStreamSource(String id, String url) {
        super(id, SourceType.NETWORK_STREAM, url);
    }

    @Override
    protected void configureGrabber(FFmpegFrameGrabber grabber) {
        String lower = input != null ? input.toLowerCase() : "";
        if (lower.startsWith("rtsp")) {
            grabber.setOption("rtsp_transport", "tcp");
        }
        // "timeout" is a socket timeout in microseconds for rtsp and http(s), but a listen
        // timeout in seconds for rtmp, so rtmp gets only the generic rw_timeout.
        if (lower.startsWith("rtsp") || lower.startsWith("http")) {
            grabber.setOption("timeout", TIMEOUT_US);
        }
        // javacv retries a failed open once, so a server that never answers fails open() after
        // about twice this timeout.
        grabber.setOption("rw_timeout", TIMEOUT_US);
    }

    @Override
    protected long frameIntervalNanos() {
        // A live stream arrives at its own pace.
        return 0;
    }

    @Override
    protected boolean onEndOfInput() {
        // FFmpeg reports a closed connection and a read timeout alike as the end of input; for a
        // live stream either means the stream is lost.
        logger.error("Stream ended or timed out: {}", input);
        setState(PlayState.ERROR);
        fireErrorCallback(ERROR_STREAM_LOST, "Stream ended or timed out: " + input);
        return false;
    }
}
