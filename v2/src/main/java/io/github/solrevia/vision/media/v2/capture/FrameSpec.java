/*
 * Holds one frame's optional overrides for exposure, gain, ROI, pixel format and named features,
 * built once through its Builder and read-only afterwards. Unset values are stored as null and
 * exposed as empty Optionals, so CaptureRequest.resolve can tell "not set" apart from a real value
 * and fall back to the request-level setting. Features are copied into an unmodifiable,
 * insertion-ordered map, so changing the builder after build() leaves a built spec unchanged.
 */
package io.github.solrevia.vision.media.v2.capture;

import io.github.solrevia.vision.media.v2.frame.PixelFormat;
import io.github.solrevia.vision.media.v2.frame.Roi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

/**
 * The parameter description of a single frame in a capture request
 */
public final class FrameSpec {

    /**
     * Boxed so that null means "inherit from the request" while 0.0 stays a valid override.
     */
    private final Double exposureUs;
    private final Double gainDb;
    private final Roi roi;
    private final PixelFormat pixelFormat;
    private final Map<String, Object> features;

    private FrameSpec(Builder b) {
        this.exposureUs = b.exposureUs;
        this.gainDb = b.gainDb;
        this.roi = b.roi;
        this.pixelFormat = b.pixelFormat;
        // The copy keeps later builder changes out of this spec, and the wrapper blocks changes
        // through features().
        this.features = Collections.unmodifiableMap(new LinkedHashMap<>(b.features));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Has no overrides at all; CaptureRequest adds one when no frames were given, so every value
     * is inherited.
     */
    public static FrameSpec empty() {
        return builder().build();
    }

    public OptionalDouble exposureUs() { return exposureUs == null ? OptionalDouble.empty() : OptionalDouble.of(exposureUs); }
    public OptionalDouble gainDb() { return gainDb == null ? OptionalDouble.empty() : OptionalDouble.of(gainDb); }
    public Optional<Roi> roi() { return Optional.ofNullable(roi); }
    public Optional<PixelFormat> pixelFormat() { return Optional.ofNullable(pixelFormat); }
    public Map<String, Object> features() { return features; }

    public static final class Builder {
        private Double exposureUs;
        private Double gainDb;
        private Roi roi;
        private PixelFormat pixelFormat;
        private final Map<String, Object> features = new LinkedHashMap<>();

        public Builder exposureUs(double v) { this.exposureUs = v; return this; }
        public Builder gainDb(double v) { this.gainDb = v; return this; }
        public Builder roi(Roi v) { this.roi = v; return this; }
        public Builder roi(int x, int y, int w, int h) { this.roi = Roi.of(x, y, w, h); return this; }
        public Builder pixelFormat(PixelFormat v) { this.pixelFormat = v; return this; }
        /**
         * A repeated name overwrites the earlier value; in resolve a frame feature replaces a
         * request feature of the same name.
         */
        public Builder feature(String name, Object value) { this.features.put(name, value); return this; }
        public FrameSpec build() { return new FrameSpec(this); }
    }
}
