/*
 * Wraps a named parameter value together with the implementation that actually applied it, a
 * forced-software flag and a creation timestamp. The typed as* accessors cast or convert the
 * untyped value and throw IllegalStateException when the held type does not match. Equality and
 * hashing use only name and value, so the same value applied by hardware and by software compares
 * equal.
 */
package io.github.solrevia.vision.media.model;

import java.util.Objects;

/**
 * 参数值封装
 */
public class ParameterValue {

    private final String name;
    private final Object value;
    private final ImplementationType actualImplementation;
    private final boolean forcedSoftware;
    private final long timestamp;

    public ParameterValue(String name, Object value) {
        // Defaults to SOFTWARE, which aliases SOFTWARE_REALTIME, with forced set to false.
        this(name, value, ImplementationType.SOFTWARE, false);
    }

    public ParameterValue(String name, Object value, ImplementationType impl, boolean forced) {
        this.name = Objects.requireNonNull(name, "name cannot be null");
        this.value = value;
        // A null implementation also falls back to SOFTWARE_REALTIME, so isSoftware then returns
        // true.
        this.actualImplementation = impl != null ? impl : ImplementationType.SOFTWARE;
        this.forcedSoftware = forced;
        // Wall-clock milliseconds at construction, and not part of equals.
        this.timestamp = System.currentTimeMillis();
    }

    public static ParameterValue of(String name, Object value) {
        return new ParameterValue(name, value);
    }

    public static ParameterValue of(String name, Object value, ImplementationType impl) {
        return new ParameterValue(name, value, impl, false);
    }

    public String getName() { return name; }
    public Object getValue() { return value; }
    public ImplementationType getActualImplementation() { return actualImplementation; }
    public boolean isForcedSoftware() { return forcedSoftware; }
    public long getTimestamp() { return timestamp; }

    public double asDouble() {
        if (value instanceof Number) return ((Number) value).doubleValue();
        throw new IllegalStateException("Value is not a number: " + value);
    }

    /**
     * Narrows any Number with intValue, so 2.9 becomes 2 and a Long outside int range wraps.
     */
    public int asInt() {
        if (value instanceof Number) return ((Number) value).intValue();
        throw new IllegalStateException("Value is not a number: " + value);
    }

    /**
     * Only an actual Boolean passes, so the string "true" or the number 1 throws.
     */
    public boolean asBoolean() {
        if (value instanceof Boolean) return (Boolean) value;
        throw new IllegalStateException("Value is not a boolean: " + value);
    }

    /**
     * Never throws: null stays null, and any other value goes through its toString.
     */
    public String asString() { return value != null ? value.toString() : null; }

    public ROIValue asROI() {
        if (value instanceof ROIValue) return (ROIValue) value;
        throw new IllegalStateException("Value is not a ROIValue: " + value);
    }

    public TransformValue asTransform() {
        if (value instanceof TransformValue) return (TransformValue) value;
        throw new IllegalStateException("Value is not a TransformValue: " + value);
    }

    public WhiteBalanceValue asWhiteBalance() {
        if (value instanceof WhiteBalanceValue) return (WhiteBalanceValue) value;
        throw new IllegalStateException("Value is not a WhiteBalanceValue: " + value);
    }

    public boolean isHardware() {
        return actualImplementation == ImplementationType.HARDWARE_NATIVE
                || actualImplementation == ImplementationType.HARDWARE_EMULATED;
    }

    public boolean isSoftware() {
        return actualImplementation == ImplementationType.SOFTWARE_REALTIME
                || actualImplementation == ImplementationType.SOFTWARE_ASYNC;
    }

    @Override
    public String toString() {
        return "ParameterValue{name='" + name + "', value=" + value + ", impl=" + actualImplementation + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ParameterValue)) return false;
        ParameterValue that = (ParameterValue) o;
        // Timestamp, implementation and forced flag are ignored. Value equality follows the
        // value's own equals, so Integer 5 and Double 5.0 differ.
        return Objects.equals(name, that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
