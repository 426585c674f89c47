package io.github.solrevia.vision.media.v2.frame;

import io.github.solrevia.vision.media.v2.error.ErrorCode;
import io.github.solrevia.vision.media.v2.error.MediaV2Exception;

/**
 * Region of interest in sensor pixels. {@link #full()} is a marker for "the whole sensor"; the
 * camera resolves it to the sensor's maximum size.
 */
public record Roi(int x, int y, int width, int height) {

    private static final Roi FULL = new Roi(0, 0, 0, 0);

    /** A region at (x, y) of w x h pixels: offsets must be >= 0 and sizes > 0. */
    public static Roi of(int x, int y, int w, int h) {
        if (x < 0 || y < 0 || w <= 0 || h <= 0) {
            throw new MediaV2Exception(ErrorCode.INVALID_PARAMETER,
                    "Invalid ROI x=" + x + " y=" + y + " w=" + w + " h=" + h);
        }
        return new Roi(x, y, w, h);
    }

    /** The full-sensor marker. */
    public static Roi full() {
        return FULL;
    }

    public boolean isFullMarker() {
        return equals(FULL);
    }

    /**
     * Rounds offsets and sizes down to multiples of the alignment, keeping each size at least one
     * step. Example: (10, 10, 100, 100) aligned to 8 gives (8, 8, 96, 96). The full marker and an
     * alignment of 1 or less return this ROI unchanged.
     */
    public Roi alignTo(int alignment) {
        if (alignment <= 1 || isFullMarker()) {
            return this;
        }
        int ax = x / alignment * alignment;
        int ay = y / alignment * alignment;
        int aw = Math.max(alignment, width / alignment * alignment);
        int ah = Math.max(alignment, height / alignment * alignment);
        return new Roi(ax, ay, aw, ah);
    }
}
