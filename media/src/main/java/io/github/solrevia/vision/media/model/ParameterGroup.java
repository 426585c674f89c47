/*
 * String constants naming parameter groups, of the kind ParameterCapability stores in its group
 * field, written in lowercase with underscores.
 */
package io.github.solrevia.vision.media.model;

/**
 * 参数分组常量
 */
public class ParameterGroup {
	public static final String EXPOSURE = "exposure";
	public static final String GAIN = "gain";
	public static final String BLACK_LEVEL = "black_level";
	public static final String WHITE_BALANCE = "white_balance";
	public static final String PIXEL_FORMAT = "pixel_format";
	public static final String TRIGGER = "trigger";
	public static final String GEOMETRY = "geometry";
	public static final String COLOR = "color";
	public static final String QUALITY = "quality";
	public static final String TIMING = "timing";
}
