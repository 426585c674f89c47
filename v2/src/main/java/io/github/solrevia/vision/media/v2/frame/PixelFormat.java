package io.github.solrevia.vision.media.v2.frame;

/**
 * Pixel layout of a frame's payload.
 */
public enum PixelFormat {
    UNKNOWN(0),
    MONO8(1),
    /** 10 bits unpacked into two bytes per pixel. */
    MONO10(2),
    /** 12 bits unpacked into two bytes per pixel. */
    MONO12(2),
    MONO16(2),
    BAYER_RG8(1),
    BAYER_GB8(1),
    BAYER_BG8(1),
    BAYER_GR8(1),
    RGB8(3),
    BGR8(3),
    YUV422_YUYV(2);

    private final int bytesPerPixel;

    PixelFormat(int bytesPerPixel) {
        this.bytesPerPixel = bytesPerPixel;
    }

    /** Bytes per pixel of the unpacked payload; 0 for UNKNOWN. */
    public int bytesPerPixel() {
        return bytesPerPixel;
    }
}
