/*
 * Drives one ImageSource whose hardware hook is overridden to accept only exposure and blacklevel,
 * so each parameter write either lands in hardware, falls back to a software implementation, or
 * fails. The same instance then goes through per-parameter and global software forcing and through
 * atomic and non-atomic batch writes, so the steps depend on each other's state and must run in
 * this order. A listener collects PARAMETER_CHANGE events throughout, and the last assertions
 * check the whole sequence of successful writes.
 */
package io.github.solrevia.vision.media.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.solrevia.vision.media.model.ImplementationType;
import io.github.solrevia.vision.media.model.MediaSourceEvent;
import io.github.solrevia.vision.media.model.ParameterCapability;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Capabilities, hardware-first routing with software fallback, forcing, atomic sets, events. */
class ParameterRoutingTest {

    @TempDir
    Path dir;

    @Test
    void parametersRouteHardwareFirstWithSoftwareFallback() {
        // An image source whose "hardware" takes exposure and blacklevel only.
        List<String> hardwareCalls = new ArrayList<>();
        // hardwareCalls records each name the source offers to hardware, which is how the test
        // tells a hardware attempt from a skipped one.
        ImageSource src = new ImageSource("params", TestImages.gradient(dir)) {
            @Override
            protected boolean applyHardwareParameter(String name, Object value) {
                hardwareCalls.add(name);
                return name.equals("exposure") || name.equals("blacklevel");
            }
        };
        List<MediaSourceEvent> changes = new ArrayList<>();
        src.addEventListener(e -> {
            if (e.getType() == MediaSourceEvent.EventType.PARAMETER_CHANGE) {
                changes.add(e);
            }
        });
        assertTrue(src.open());

        // Capabilities and groups
        assertEquals(Set.of("geometry", "exposure", "gain", "black_level", "white_balance", "pixel_format",
                        "trigger", "color", "quality", "timing"),
                src.getCapabilities().stream().map(ParameterCapability::getGroup).collect(Collectors.toSet()));
        assertEquals(Set.of("exposure", "exposure_auto", "exposure_upper_limit", "exposure_lower_limit",
                        "auto_exposure_software"),
                src.getCapabilitiesByGroup("exposure").stream().map(ParameterCapability::getName)
                        .collect(Collectors.toSet()));

        // Hardware takes it
        assertTrue(src.setParameter("exposure", 5000.0));
        assertEquals(ImplementationType.HARDWARE_NATIVE, src.getParameter("exposure").getActualImplementation());
        // Hardware refuses, software takes it
        assertTrue(src.setParameter("gamma", 2.0));
        // gamma was offered to hardware first and refused before the software path took it.
        assertTrue(hardwareCalls.contains("gamma"));
        assertEquals(ImplementationType.SOFTWARE_REALTIME, src.getParameter("gamma").getActualImplementation());
        // Hardware refuses and no software exists; unknown names fail
        assertFalse(src.setParameter("binning_horizontal", 2));
        assertEquals(1, src.getParameter("binning_horizontal").getValue());
        assertFalse(src.setParameter("no_such_parameter", 1));

        // Forced software, per parameter and then globally, skips the hardware where software can do it
        hardwareCalls.clear();
        src.forceSoftwareMode("exposure", true);
        assertTrue(src.setParameter("exposure", 7000.0));
        // An empty list shows that the per-parameter force sent exposure past the hardware hook
        // entirely.
        assertTrue(hardwareCalls.isEmpty());
        assertTrue(src.getParameter("exposure").isSoftware() && src.getParameter("exposure").isForcedSoftware());
        src.forceSoftwareMode("exposure", false);
        src.forceSoftwareMode(true);
        assertTrue(src.setParameter("exposure", 8000.0));
        assertTrue(src.setParameter("blacklevel", 12.0));
        // Under the global force only blacklevel reached hardware. exposure went to software,
        // while blacklevel, which has no software path, still used hardware.
        assertEquals(List.of("blacklevel"), hardwareCalls);
        assertTrue(src.getParameter("exposure").isSoftware());
        src.forceSoftwareMode(false);
        assertTrue(src.setParameter("exposure", 9000.0));
        // Clearing the global force sends exposure to hardware first again.
        assertEquals(List.of("blacklevel", "exposure"), hardwareCalls);

        // Atomic: one failure rolls back what was applied; non-atomic keeps going
        Map<String, Object> batch = new LinkedHashMap<>();
        batch.put("gamma", 1.5);
        batch.put("binning_vertical", 4);
        // gamma 1.5 is applied first, since LinkedHashMap keeps insertion order. binning_vertical
        // is then refused, so the atomic call fails and gamma is written back to 2.0.
        assertFalse(src.setParameters(batch, true));
        assertEquals(2.0, src.getParameter("gamma").getValue());
        // Non-atomic mode applies gamma 1.5 and still returns true, although binning_vertical is
        // refused again.
        assertTrue(src.setParameters(batch, false));
        assertEquals(1.5, src.getParameter("gamma").getValue());

        // PARAMETER_CHANGE for every successful write only (rollback writes included)
        List<String> names = changes.stream().map(MediaSourceEvent::getParameterName).collect(Collectors.toList());
        // There are nine events: exposure 5000, gamma 2.0, exposure 7000, 8000, blacklevel,
        // exposure 9000, then gamma 1.5 and its rollback to 2.0, then gamma 1.5 from the
        // non-atomic batch. The failed binning writes add none.
        assertEquals(List.of("exposure", "gamma", "exposure", "exposure", "blacklevel", "exposure",
                "gamma", "gamma", "gamma"), names);
        assertEquals(1.5, changes.get(changes.size() - 1).getParameterValue());
    }
}
