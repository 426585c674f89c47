/*
 * Checks, one group at a time, that a chained configuration passed to configure changes exactly
 * the parameters of one capability group and no others. One image source is opened and reused for
 * all nine rows of GROUPS. A listener records each PARAMETER_CHANGE event's name and value into a
 * map, which is cleared before each row. The map's key set is compared with the names
 * getCapabilitiesByGroup reports for that group, and one sample parameter is read back for its
 * final value.
 */
package io.github.solrevia.vision.media.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.solrevia.vision.media.model.MediaSourceEvent;
import io.github.solrevia.vision.media.model.ParameterCapability;
import io.github.solrevia.vision.media.model.ROIValue;
import io.github.solrevia.vision.media.model.TransformValue;
import io.github.solrevia.vision.media.model.WhiteBalanceValue;
import io.github.solrevia.vision.media.source.ImageSource;
import io.github.solrevia.vision.media.source.TestImages;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each of the nine configs sets exactly its group's parameters, chained, through configure. */
class ChainedConfigTest {

    /**
     * Per-test temporary directory handed to TestImages.gradient for the source's image.
     */
    @TempDir
    Path dir;

    /** group, configuration, one parameter and the value it must end up with. */
    private static final Object[][] GROUPS = {
            {"exposure", cfg(c -> c.exposure().value(5000).auto("Continuous").upperLimit(20000).lowerLimit(100)
                    .autoSoftware(false)), "exposure", 5000.0},
            {"gain", cfg(c -> c.gain().value(6).auto("Once").upperLimit(20).lowerLimit(1).autoSoftware(false)),
                    "gain_auto", "Once"},
            {"color", cfg(c -> c.color().gammaEnable(true).gamma(1.8).brightness(10).contrast(1.2).saturation(0.8)),
                    "gamma", 1.8},
            {"white_balance", cfg(c -> c.whiteBalance().value(WhiteBalanceValue.manual(1.1, 1.0, 0.9)).auto("Off")
                    .redGain(1.2).greenGain(1.0).blueGain(0.8).autoSoftware(true)),
                    "whitebalance", WhiteBalanceValue.manual(1.1, 1.0, 0.9)},
            {"geometry", cfg(c -> c.geometry().roi(ROIValue.of(0, 0, 80, 60)).rotation(180)
                    .flip(TransformValue.flipVertical()).binningHorizontal(2).binningVertical(2)
                    .reverseX(true).reverseY(false)), "roi", ROIValue.of(0, 0, 80, 60)},
            {"trigger", cfg(c -> c.trigger().mode("software").source("Line0").activation("FallingEdge")
                    .delay(100).filter(50)), "trigger_source", "Line0"},
            {"quality", cfg(c -> c.quality().denoise("medium").sharpen(1.0).claheClipLimit(2.0)
                    .erodeIterations(1).dilateIterations(1)), "denoise", "medium"},
            {"timing", cfg(c -> c.timing().framerate(25)), "framerate", 25.0},
            {"black_level", cfg(c -> c.blackLevel().value(16)), "blacklevel", 16.0},
    };

    /**
     * The rows run in table order on the same open source, so a row's checks see whatever earlier
     * rows left; only the recorded changes are reset between rows.
     */
    @Test
    void eachConfigSetsItsGroupAndConfigureReachesAllNine() {
        // An image source whose "hardware" accepts every parameter, so hardware-only ones apply too.
        ImageSource src = new ImageSource("cfg", TestImages.gradient(dir)) {
            @Override
            protected boolean applyHardwareParameter(String name, Object value) {
                // Reporting every hardware write as accepted lets parameters that only a device
                // could take still be applied and announced.
                return true;
            }
        };
        // Keeps the last value per name, so a repeated event for one parameter overwrites rather
        // than counts; only the set of names is compared.
        Map<String, Object> changed = new HashMap<>();
        src.addEventListener(e -> {
            if (e.getType() == MediaSourceEvent.EventType.PARAMETER_CHANGE) {
                changed.put(e.getParameterName(), e.getParameterValue());
            }
        });
        assertTrue(src.open());

        for (Object[] g : GROUPS) {
            changed.clear();
            @SuppressWarnings("unchecked")
            Consumer<MediaSourceConfigurator> config = (Consumer<MediaSourceConfigurator>) g[1];
            src.configure(config);
            // Set equality fails both when a group leaves one of its own capabilities unset and
            // when it touches a parameter of another group.
            assertEquals(src.getCapabilitiesByGroup((String) g[0]).stream().map(ParameterCapability::getName)
                    .collect(Collectors.toSet()), changed.keySet(), "group " + g[0]);
            // assertEquals compares boxed objects. For the timing row, framerate(25) must read
            // back as the Double 25.0; an Integer 25 would not be equal to it.
            assertEquals(g[3], src.getParameter((String) g[2]).getValue(), "group " + g[0]);
        }
        src.close();
    }

    /**
     * Identity helper whose parameter type gives each lambda in GROUPS a target type, which a bare
     * lambda inside an Object array would lack.
     */
    private static Consumer<MediaSourceConfigurator> cfg(Consumer<MediaSourceConfigurator> c) {
        return c;
    }
}
