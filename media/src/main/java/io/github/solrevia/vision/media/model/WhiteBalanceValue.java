/*
 * Immutable white balance setting that is either automatic or manual with three channel gains.
 * Because the constructor is private, the two factories are the only way to build one. Values
 * compare and hash on all four fields.
 */
package io.github.solrevia.vision.media.model;

import java.util.Objects;

/**
 * 白平衡值
 *
 * 自动模式，或手动指定的 R/G/B 通道增益。
 */
public class WhiteBalanceValue {

    private final boolean auto;
    private final double red;
    private final double green;
    private final double blue;

    private WhiteBalanceValue(boolean auto, double red, double green, double blue) {
        this.auto = auto;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * 自动白平衡
     */
    public static WhiteBalanceValue auto() {
        // Unity gains, so applying an auto value as channel gains leaves the image unchanged.
        return new WhiteBalanceValue(true, 1.0, 1.0, 1.0);
    }

    /**
     * 手动白平衡
     *
     * @param red R 通道增益
     * @param green G 通道增益
     * @param blue B 通道增益
     */
    public static WhiteBalanceValue manual(double red, double green, double blue) {
        // A manual value with all gains at 1.0 still differs from auto() in equals, because the
        // auto flag is compared too.
        return new WhiteBalanceValue(false, red, green, blue);
    }

    public boolean isAuto() { return auto; }
    public double getRed() { return red; }
    public double getGreen() { return green; }
    public double getBlue() { return blue; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WhiteBalanceValue)) return false;
        WhiteBalanceValue that = (WhiteBalanceValue) o;
        // Double.compare makes NaN gains equal each other and 0.0 differ from -0.0, which matches
        // how Objects.hash treats the boxed doubles.
        return auto == that.auto && Double.compare(red, that.red) == 0
                && Double.compare(green, that.green) == 0 && Double.compare(blue, that.blue) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(auto, red, green, blue);
    }

    @Override
    public String toString() {
        // An automatic value prints without its gains, so auto() shows only WhiteBalance{auto}.
        return auto ? "WhiteBalance{auto}"
                : "WhiteBalance{r=" + red + ", g=" + green + ", b=" + blue + "}";
    }
}
