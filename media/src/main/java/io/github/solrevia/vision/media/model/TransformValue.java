/*
 * Immutable flip-and-rotation setting made of horizontal and vertical flip flags and a rotation in
 * degrees normalized to 0–359. Factory methods build common single transforms, and combine merges
 * two settings into a new one. Equality compares all three fields.
 */
package io.github.solrevia.vision.media.model;

import java.util.Objects;

/**
 * 翻转和旋转值
 */
public class TransformValue {

    private final boolean horizontal;
    private final boolean vertical;
    private final int rotation;

    public TransformValue() {
        this(false, false, 0);
    }

    public TransformValue(boolean horizontal, boolean vertical) {
        this(horizontal, vertical, 0);
    }

    public TransformValue(boolean horizontal, boolean vertical, int rotation) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        // Java's % keeps the sign, so -90 stays -90 and is then shifted to 270, while 450 becomes
        // 90.
        int r = rotation % 360;
        if (r < 0) r += 360;
        this.rotation = r;
    }

    public static TransformValue rotate(int degrees) {
        return new TransformValue(false, false, degrees);
    }

    public static TransformValue flipHorizontal() {
        return new TransformValue(true, false, 0);
    }

    public static TransformValue flipVertical() {
        return new TransformValue(false, true, 0);
    }

    public static TransformValue identity() {
        return new TransformValue();
    }

    public boolean isHorizontal() { return horizontal; }
    public boolean isVertical() { return vertical; }
    public int getRotation() { return rotation; }
    public boolean hasTransform() { return horizontal || vertical || rotation != 0; }

    /**
     * Flips merge by XOR, so the same flip applied twice cancels, and rotations add, e.g. 270 +
     * 180 = 450, which becomes 90. Flip flags and rotation are merged separately, and a null other
     * throws NullPointerException.
     */
    public TransformValue combine(TransformValue other) {
        boolean newH = this.horizontal ^ other.horizontal;
        boolean newV = this.vertical ^ other.vertical;
        int newR = (this.rotation + other.rotation) % 360;
        return new TransformValue(newH, newV, newR);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TransformValue)) return false;
        TransformValue that = (TransformValue) o;
        return horizontal == that.horizontal && vertical == that.vertical && rotation == that.rotation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(horizontal, vertical, rotation);
    }

    @Override
    public String toString() {
        return "Transform{h=" + horizontal + ", v=" + vertical + ", r=" + rotation + "}";
    }
}
