/*
 * Checks how CaptureRequest merges request-wide values with per-frame overrides when it resolves a
 * frame by index, and how it aligns ROIs.
 */
package io.github.solrevia.vision.media.v2.capture;

import io.github.solrevia.vision.media.v2.frame.PixelFormat;
import io.github.solrevia.vision.media.v2.frame.Roi;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CaptureRequestTest {

    @Test
    void frameValuesWinOverRequestValuesAndRoisAreAligned() {
        CaptureRequest r = CaptureRequest.builder()
                .exposureUs(1000).gainDb(2).roi(10, 10, 100, 100).pixelFormat(PixelFormat.MONO8)
                .feature("A", 1).feature("B", 2)
                .frame(f -> f.exposureUs(5000).feature("B", 3))
                .frame(f -> f.roi(Roi.full()).pixelFormat(PixelFormat.MONO16))
                .build();
        CaptureRequest.ResolvedFrameSpec first = r.resolve(0);
        assertEquals(5000.0, first.exposureUs());
        assertEquals(2.0, first.gainDb());
        // The request ROI 10,10,100,100 resolves to 8,8,96,96 because each value drops to a
        // multiple of 8, so the default alignment is 8.
        assertEquals(Roi.of(8, 8, 96, 96), first.roi());
        assertEquals(PixelFormat.MONO8, first.pixelFormat());
        // Features keep insertion order, and frame 0's B=3 replaces the request's B=2 in place.
        assertEquals(List.of(Map.entry("A", 1), Map.entry("B", 3)), List.copyOf(first.features().entrySet()));
        CaptureRequest.ResolvedFrameSpec second = r.resolve(1);
        assertEquals(1000.0, second.exposureUs());
        assertTrue(second.roi().isFullMarker());
        assertEquals(PixelFormat.MONO16, second.pixelFormat());

        // With an alignment of 1, the same ROI passes through unchanged.
        assertEquals(Roi.of(10, 10, 100, 100), CaptureRequest.one(b -> b.roi(10, 10, 100, 100).roiAlign(1)).resolve(0).roi());
    }
}
