package io.github.solrevia.vision.media.source;

import io.github.solrevia.vision.media.model.Frame;

import java.nio.file.Path;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Scalar;

import static org.bytedeco.opencv.global.opencv_core.CV_8UC3;
import static org.bytedeco.opencv.global.opencv_core.mean;

/**
 * Writes the short test video: 160x120, 25 fps, 30 frames, frame i a flat gray of level 8 * i.
 */
public final class TestVideos {

    public static final int FRAMES = 30;

    private TestVideos() {
    }

    public static Path write(Path dir) throws Exception {
        Path file = dir.resolve("x.mp4");
        try (FFmpegFrameRecorder rec = new FFmpegFrameRecorder(file.toString(), 160, 120);
             OpenCVFrameConverter.ToMat conv = new OpenCVFrameConverter.ToMat()) {
            rec.setFormat("mp4");
            rec.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            rec.setFrameRate(25);
            rec.setVideoQuality(2);
            // moov first, so the file also plays while streamed over HTTP
            rec.setOption("movflags", "faststart");
            rec.start();
            for (int i = 0; i < FRAMES; i++) {
                try (Mat m = new Mat(120, 160, CV_8UC3, new Scalar(8.0 * i, 8.0 * i, 8.0 * i, 0))) {
                    rec.record(conv.convert(m));
                }
            }
        }
        return file;
    }

    /** Mean blue level of a frame's image, i.e. about 8 times its frame number. */
    public static double level(Frame f) {
        return mean(f.getImage()).get(0);
    }
}
