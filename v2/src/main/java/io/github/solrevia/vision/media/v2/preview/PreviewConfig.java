/*
 * Immutable settings for preview frame rate and size. The with-methods go through the constructor,
 * so the 15 fps fallback also applies to withMaxFps.
 */
package io.github.solrevia.vision.media.v2.preview;

/**
 * Per-source preview settings: max JPEG encodes per second (non-positive falls back to 15)
 * and max preview width and height.
 */
public final class PreviewConfig {

    private final double maxFps;
    private final int maxWidth;
    private final int maxHeight;

    public PreviewConfig(double maxFps, int maxWidth, int maxHeight) {
        this.maxFps = maxFps > 0 ? maxFps : 15.0;
        // Width and height are stored as given, without checks; defaults gives 1280×720.
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public static PreviewConfig defaults() {
        return new PreviewConfig(15.0, 1280, 720);
    }

    public double maxFps() {
        return maxFps;
    }

    public int maxWidth() {
        return maxWidth;
    }

    public int maxHeight() {
        return maxHeight;
    }

    public PreviewConfig withMaxFps(double fps) {
        return new PreviewConfig(fps, maxWidth, maxHeight);
    }

    public PreviewConfig withMaxSize(int w, int h) {
        return new PreviewConfig(maxFps, w, h);
    }
}
