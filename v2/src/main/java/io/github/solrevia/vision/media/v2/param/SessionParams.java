package io.github.solrevia.vision.media.v2.param;

import io.github.solrevia.vision.media.v2.frame.PixelFormat;
import io.github.solrevia.vision.media.v2.frame.Roi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The session values a camera keeps applied between captures: exposure, gain, ROI, pixel format
 * and named device features. A null ROI leaves the device geometry as it is.
 */
public final class SessionParams {

    private double exposureUs = 10000.0;
    private double gainDb = 0.0;
    private Roi roi;
    private PixelFormat pixelFormat = PixelFormat.MONO8;
    private final Map<String, Object> features = new LinkedHashMap<>();

    public double exposureUs() { return exposureUs; }
    public SessionParams exposureUs(double v) { this.exposureUs = v; return this; }

    public double gainDb() { return gainDb; }
    public SessionParams gainDb(double v) { this.gainDb = v; return this; }

    public Roi roi() { return roi; }
    public SessionParams roi(Roi v) { this.roi = v; return this; }

    public PixelFormat pixelFormat() { return pixelFormat; }
    public SessionParams pixelFormat(PixelFormat v) { this.pixelFormat = v; return this; }

    /** Feature name to value, applied in insertion order; the map itself is live and mutable. */
    public Map<String, Object> features() { return features; }

    public SessionParams copy() {
        SessionParams c = new SessionParams();
        c.exposureUs = exposureUs;
        c.gainDb = gainDb;
        c.roi = roi;
        c.pixelFormat = pixelFormat;
        c.features.putAll(features);
        return c;
    }
}
