package io.github.solrevia.vision.media.source;

import java.nio.file.Path;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Point;
import org.bytedeco.opencv.opencv_core.Scalar;

/** Test input made at run time: a 160x120 colored gradient with a bright block and a dark bar. */
public final class TestImages {

    private TestImages() {
    }

    public static String gradient(Path dir) {
        Mat img = new Mat(120, 160, opencv_core.CV_8UC3);
        byte[] px = new byte[160 * 120 * 3];
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                int i = (y * 160 + x) * 3;
                px[i] = (byte) (x * 255 / 159);      // B grows to the right
                px[i + 1] = (byte) (y * 255 / 119);  // G grows downwards
                px[i + 2] = (byte) 160;              // R constant
            }
        }
        img.data().put(px);
        opencv_imgproc.rectangle(img, new Point(20, 20), new Point(60, 50), new Scalar(250, 250, 250, 0), -1, 8, 0);
        opencv_imgproc.rectangle(img, new Point(100, 70), new Point(140, 80), new Scalar(10, 10, 10, 0), -1, 8, 0);
        String path = dir.resolve("gradient.png").toString();
        opencv_imgcodecs.imwrite(path, img);
        return path;
    }

    /** Sum of the channel means, or the mean of one BGR channel. */
    public static double mean(Mat m, int... channel) {
        Scalar s = opencv_core.mean(m);
        return channel.length > 0 ? s.get(channel[0]) : s.get(0) + s.get(1) + s.get(2);
    }

    /** True when both images have the same size and identical pixels. */
    public static boolean same(Mat a, Mat b) {
        return a.cols() == b.cols() && a.rows() == b.rows()
                && opencv_core.norm(a, b, opencv_core.NORM_L1, new Mat()) == 0;
    }
}
