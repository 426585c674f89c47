/*
 * Immutable rectangle given by its top-left corner and its size, compared by value so equal
 * regions match in equals and in hash-based collections. Nothing checks the numbers, so negative
 * or zero sizes are stored as given.
 */
package io.github.solrevia.vision.media.model;

import java.util.Objects;

/**
 * 感兴趣区域（ROI）值
 *
 * 以左上角坐标和宽高描述的矩形区域；full() 表示整个画面。
 */
public class ROIValue {

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public ROIValue(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static ROIValue of(int x, int y, int width, int height) {
        return new ROIValue(x, y, width, height);
    }

    /**
     * 整个画面
     */
    public static ROIValue full() {
        // Starts at the origin and is at least as large as any frame, so it never crops.
        return new ROIValue(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ROIValue)) return false;
        ROIValue that = (ROIValue) o;
        return x == that.x && y == that.y && width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal regions always hash alike.
        return Objects.hash(x, y, width, height);
    }

    @Override
    public String toString() {
        // Width and height print as w and h, e.g. ROI{x=10, y=20, w=640, h=480}.
        return "ROI{x=" + x + ", y=" + y + ", w=" + width + ", h=" + height + "}";
    }
}
