package io.github.solrevia.vision.media.v2.trigger;

/**
 * Which signal on a hardware trigger line starts an exposure.
 */
public enum TriggerActivation {
    RISING_EDGE,
    FALLING_EDGE,
    LEVEL_HIGH,
    LEVEL_LOW,
    ANY_EDGE
}
