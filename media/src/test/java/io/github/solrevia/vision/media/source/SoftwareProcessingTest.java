/*
 * Checks each SoftwareProcessor stage by setting one parameter on a fresh ImageSource over the
 * generated 160x120 gradient. The grabbed frame is then compared with one from an unprocessed
 * source. STAGES pairs each parameter and value with a BiPredicate over the input and output
 * frames; for example, a 90 degree rotation must swap the size to 120 columns by 160 rows. The
 * last part checks that bypassSoftware leaves frames untouched while parameters stay set, and that
 * processing comes back once bypass is turned off.
 */
package io.github.solrevia.vision.media.source;

import static io.github.solrevia.vision.media.source.TestImages.mean;
import static io.github.solrevia.vision.media.source.TestImages.same;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.solrevia.vision.media.model.ROIValue;
import io.github.solrevia.vision.media.model.TransformValue;
import io.github.solrevia.vision.media.model.WhiteBalanceValue;

import java.nio.file.Path;
import java.util.function.BiPredicate;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Rect;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every SoftwareProcessor stage, set through setParameter, changes the delivered frames. */
class SoftwareProcessingTest {

    @TempDir
    Path dir;

    /** parameter, value, expected relation of the delivered frame (out) to the unprocessed one (in). */
    private static final Object[][] STAGES = {
            {"roi", ROIValue.of(10, 20, 40, 30), check((in, out) -> same(out, new Mat(in, new Rect(10, 20, 40, 30))))},
            // An offset past the frame is clamped to its last column, and the crop still runs.
            {"roi", ROIValue.of(200, 20, 40, 30), check((in, out) -> same(out, new Mat(in, new Rect(159, 20, 1, 30))))},
            {"rotation", 90, check((in, out) -> out.cols() == 120 && out.rows() == 160)},
            {"flip", TransformValue.flipHorizontal(), check((in, out) -> same(out, flipped(in)))},
            {"brightness", 40.0, check((in, out) -> mean(out) > mean(in) + 60)},
            {"contrast", 0.5, check((in, out) -> mean(out) < mean(in) * 0.6)},
            {"saturation", 0.0, check((in, out) -> Math.abs(mean(out, 0) - mean(out, 2)) < 1)},
            {"gamma", 2.0, check((in, out) -> mean(out) > mean(in) + 30)},
            {"whitebalance", WhiteBalanceValue.manual(1.0, 1.0, 0.5),
                    check((in, out) -> mean(out, 0) < mean(in, 0) * 0.6 && mean(out, 2) == mean(in, 2))},
            {"denoise", "light", check((in, out) -> !same(in, out))},
            {"sharpen", 2.0, check((in, out) -> !same(in, out))},
            {"auto_whitebalance_software", true,
                    check((in, out) -> Math.abs(mean(out, 0) - mean(out, 2)) < Math.abs(mean(in, 0) - mean(in, 2)) / 4)},
            {"whitebalance_r_gain", 1.5, check((in, out) -> mean(out, 2) > mean(in, 2) * 1.3 && mean(out, 0) == mean(in, 0))},
            {"clahe_clip_limit", 4.0, check((in, out) -> !same(in, out) && out.channels() == 3)},
            // Outside the frame counts as no pixel, so the edge keeps its colour (red is 160 there).
            {"erode_iterations", 2, check((in, out) -> mean(out) < mean(in) && (out.ptr(119, 159).get(2) & 0xFF) == 160)},
            {"dilate_iterations", 2, check((in, out) -> mean(out) > mean(in))},
    };

    @Test
    void eachStageChangesDeliveredFramesAndBypassTurnsProcessingOff() {
        String path = TestImages.gradient(dir);
        ImageSource plain = new ImageSource("plain", path);
        assertTrue(plain.open());
        // The reference frame, read once from a source with no parameters set; every stage is
        // compared against it.
        Mat in = plain.grab().getImage();

        for (Object[] stage : STAGES) {
            // A new source for each stage, so no earlier parameter carries over into the next
            // check.
            ImageSource src = new ImageSource("stage", path);
            assertTrue(src.open());
            assertTrue(src.setParameter((String) stage[0], stage[1]), "set " + stage[0]);
            Mat out = src.grab().getImage();
            @SuppressWarnings("unchecked")
            BiPredicate<Mat, Mat> expected = (BiPredicate<Mat, Mat>) stage[2];
            // The failure message names both parameter and value, since names such as roi appear
            // more than once in STAGES.
            assertTrue(expected.test(in, out), stage[0] + " = " + stage[1]);
            src.close();
        }

        // Bypass: parameters stay set but frames come out untouched, and processing resumes after
        ImageSource src = new ImageSource("bypass", path);
        assertTrue(src.open());
        src.setParameter("rotation", 180);
        src.setParameter("brightness", 30.0);
        src.bypassSoftware(true);
        // With bypass on, the grab must match the unprocessed frame pixel for pixel even though
        // rotation 180 and brightness 30 are set.
        assertTrue(same(in, src.grab().getImage()));
        src.bypassSoftware(false);
        // Turning bypass off brings both stages back, so the frame differs again.
        assertFalse(same(in, src.grab().getImage()));
        src.close();
        plain.close();
    }

    /**
     * An identity helper that gives each lambda in the Object[] initializer a BiPredicate target
     * type, which a bare lambda in an Object slot lacks.
     */
    private static BiPredicate<Mat, Mat> check(BiPredicate<Mat, Mat> p) {
        return p;
    }

    /**
     * Flip code 1 mirrors around the vertical axis, which is the result expected from
     * flipHorizontal.
     */
    private static Mat flipped(Mat in) {
        Mat m = new Mat();
        opencv_core.flip(in, m, 1);
        return m;
    }
}
