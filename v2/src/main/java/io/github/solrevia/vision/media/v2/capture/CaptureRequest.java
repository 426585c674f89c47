package io.github.solrevia.vision.media.v2.capture;

import io.github.solrevia.vision.media.v2.frame.PixelFormat;
import io.github.solrevia.vision.media.v2.frame.Roi;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Consumer;

/**
 * Capture request: a group of frames to capture
 * <p>
 * Built with {@link Builder}; {@link #one()} is a single capture.<br>
 * A {@link FrameSpec} gives one frame its own exposure, ROI, pixel format and other settings;<br>
 * whatever it leaves unset is inherited from the request-level value.
 */
public final class CaptureRequest {

    private final List<FrameSpec> frames;
    private final Double exposureUs;
    private final Double gainDb;
    private final Roi roi;
    private final PixelFormat pixelFormat;
    private final Map<String, Object> features;
    private final Duration timeout;
    private final boolean sticky;
    private final int roiAlign;

    private CaptureRequest(Builder b) {
        // An empty frame list gets one default frame, so frameCount() is always at least 1. The
        // builder's own list is left as it is.
        List<FrameSpec> specs = new ArrayList<>(b.frames);
        if (specs.isEmpty()) {
            // When frames is not set, a default frame is provided (meaning "one-frame + request-level parameters")
            specs.add(FrameSpec.empty());
        }
        // Frames and features are copied, so later builder calls do not change a built request.
        this.frames = Collections.unmodifiableList(specs);
        this.exposureUs = b.exposureUs;
        this.gainDb = b.gainDb;
        this.roi = b.roi;
        this.pixelFormat = b.pixelFormat;
        this.features = Collections.unmodifiableMap(new LinkedHashMap<>(b.features));
        // If no timeout is set, it defaults to 3 seconds.
        this.timeout = b.timeout != null ? b.timeout : Duration.ofSeconds(3);
        this.sticky = b.sticky;
        this.roiAlign = b.roiAlign;
    }

    /** Single shot, all default parameters */
    public static CaptureRequest one() {
        return builder().build();
    }

    /** Single shot, with configuration */
    public static CaptureRequest one(Consumer<Builder> config) {
        Builder b = builder();
        config.accept(b);
        return b.build();
    }

    /** Multi-frame capture with one frame per given exposure */
    public static CaptureRequest multiExposure(double... exposureUsList) {
        if (exposureUsList == null || exposureUsList.length == 0) {
            throw new IllegalArgumentException("exposureUsList required");
        }
        Builder b = builder();
        for (double us : exposureUsList) {
            // One frame per exposure, in the given order. multiExposure(1000, 5000) gives two
            // frames, and resolve(1) has exposure 5000.
            b.frame(f -> f.exposureUs(us));
        }
        return b.build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder without preset frames; add each frame with {@link Builder#frame(Consumer)}
     */
    public static Builder sequence() {
        // A new Builder already has no frames. An empty sequence still builds with one default
        // frame.
        return new Builder().clearFrames();
    }

    // ---- accessor ----

    public List<FrameSpec> frames() { return frames; }
    public int frameCount() { return frames.size(); }
    public OptionalDouble exposureUs() { return exposureUs == null ? OptionalDouble.empty() : OptionalDouble.of(exposureUs); }
    public OptionalDouble gainDb() { return gainDb == null ? OptionalDouble.empty() : OptionalDouble.of(gainDb); }
    public Optional<Roi> roi() { return Optional.ofNullable(roi); }
    public Optional<PixelFormat> pixelFormat() { return Optional.ofNullable(pixelFormat); }
    public Map<String, Object> features() { return features; }
    public Duration timeout() { return timeout; }
    public boolean sticky() { return sticky; }
    public int roiAlign() { return roiAlign; }

    /** Request-level default values are merged with frame-level specifications to produce the effective specifications for a single frame. */
    public ResolvedFrameSpec resolve(int index) {
        // An index outside 0..frameCount()-1 throws IndexOutOfBoundsException.
        FrameSpec fs = frames.get(index);
        // A frame value wins over the request value. Null means neither level set it.
        Double exp = fs.exposureUs().isPresent() ? Double.valueOf(fs.exposureUs().getAsDouble()) : exposureUs;
        Double gain = fs.gainDb().isPresent() ? Double.valueOf(fs.gainDb().getAsDouble()) : gainDb;
        Roi r = fs.roi().orElse(roi);
        // Alignment applies to the frame ROI and the request ROI alike. It is skipped when
        // roiAlign is 1 or less, and for the full-frame marker.
        if (r != null && roiAlign > 1 && !r.isFullMarker()) {
            r = r.alignTo(roiAlign);
        }
        PixelFormat fmt = fs.pixelFormat().orElse(pixelFormat);
        // Frame features override request features with the same name. Request {"A":1,"B":2} with
        // frame {"B":3} gives {"A":1,"B":3}, in request order.
        Map<String, Object> merged = new LinkedHashMap<>(features);
        merged.putAll(fs.features());
        return new ResolvedFrameSpec(exp, gain, r, fmt, merged);
    }

    public static final class Builder {
        private final List<FrameSpec> frames = new ArrayList<>();
        private Double exposureUs;
        private Double gainDb;
        private Roi roi;
        private PixelFormat pixelFormat;
        private final Map<String, Object> features = new LinkedHashMap<>();
        private Duration timeout;
        private boolean sticky;
        /**
         * Any value of 1 or less turns alignment off in resolve().
         */
        private int roiAlign = 8; // ROI alignment defaults to 8

        Builder clearFrames() { frames.clear(); return this; }

        /** Add a frame and describe its exposure/ROI, etc. */
        public Builder frame(Consumer<FrameSpec.Builder> config) {
            FrameSpec.Builder fb = FrameSpec.builder();
            config.accept(fb);
            frames.add(fb.build());
            return this;
        }

        public Builder frame(FrameSpec spec) {
            frames.add(Objects.requireNonNull(spec));
            return this;
        }

        /**
         * Once set, a request-level value cannot be reset to unset.
         */
        public Builder exposureUs(double v) { this.exposureUs = v; return this; }
        public Builder gainDb(double v) { this.gainDb = v; return this; }
        public Builder roi(Roi v) { this.roi = v; return this; }
        public Builder roi(int x, int y, int w, int h) { this.roi = Roi.of(x, y, w, h); return this; }
        public Builder fullRoi() { this.roi = Roi.full(); return this; }

        /** ROI alignment defaults to 8. Set to 1 to disable alignment. */
        public Builder roiAlign(int v) { this.roiAlign = v; return this; }

        public Builder pixelFormat(PixelFormat v) { this.pixelFormat = v; return this; }
        /**
         * Setting the same name again replaces the earlier value.
         */
        public Builder feature(String name, Object value) { this.features.put(name, value); return this; }
        public Builder timeout(Duration v) { this.timeout = v; return this; }

        public Builder sticky(boolean v) { this.sticky = v; return this; }

        public CaptureRequest build() { return new CaptureRequest(this); }
    }

    /** Effective parameters of a single frame after merging request-level and frame-level values. */
    public record ResolvedFrameSpec(
            Double exposureUs,
            Double gainDb,
            Roi roi,
            PixelFormat pixelFormat,
            Map<String, Object> features) {

        public OptionalDouble exposureUsOpt() { return exposureUs == null ? OptionalDouble.empty() : OptionalDouble.of(exposureUs); }
        public OptionalDouble gainDbOpt() { return gainDb == null ? OptionalDouble.empty() : OptionalDouble.of(gainDb); }
        public Optional<Roi> roiOpt() { return Optional.ofNullable(roi); }
    }
}
