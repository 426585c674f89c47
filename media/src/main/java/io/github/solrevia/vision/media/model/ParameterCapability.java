/*
 * Describes one parameter: its value type, whether hardware or software implements it, read/write
 * access, numeric range and step, default, allowed enum strings and group. Instances are immutable
 * and built through the nested Builder, whose defaults fill anything left unset. of() is a
 * shortcut that sets only name, type and implementation. The is* helpers classify implementation
 * and access by grouping enum constants, and isInRange tests a value against the inclusive bounds.
 */
package io.github.solrevia.vision.media.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 参数能力描述
 */
public class ParameterCapability {

	private final String name;
	private final ParameterType type;
	private final ImplementationType implementation;
	private final AccessType access;
	private final boolean canForceSoftware;
	private final double min, max, step;
	private final Object defaultValue;
	private final List<String> enumValues;
	private final String group;

	private ParameterCapability(Builder builder) {
		this.name = builder.name;
		this.type = builder.type;
		this.implementation = builder.implementation;
		this.access = builder.access;
		this.canForceSoftware = builder.canForceSoftware;
		this.min = builder.min;
		this.max = builder.max;
		this.step = builder.step;
		this.defaultValue = builder.defaultValue;
		// Wraps the builder's list read-only without copying it. Without an enumValues call the
		// list is empty rather than null.
		this.enumValues = builder.enumValues != null ? Collections.unmodifiableList(builder.enumValues) : Collections.emptyList();
		this.group = builder.group;
	}

	public static Builder builder(String name) {
		return new Builder(name);
	}

	public static ParameterCapability of(String name, ParameterType type, ImplementationType impl) {
		return new Builder(name).type(type).implementation(impl).build();
	}

	public String getName() { return name; }
	public ParameterType getType() { return type; }
	public ImplementationType getImplementation() { return implementation; }
	public AccessType getAccess() { return access; }
	public boolean isCanForceSoftware() { return canForceSoftware; }
	public double getMin() { return min; }
	public double getMax() { return max; }
	public double getStep() { return step; }
	public Object getDefaultValue() { return defaultValue; }
	public List<String> getEnumValues() { return enumValues; }
	public String getGroup() { return group; }

	/**
	 * The HARDWARE and HYBRID aliases equal HARDWARE_NATIVE, so they count as hardware.
	 * NOT_SUPPORTED and null are neither hardware nor software.
	 */
	public boolean isHardware() {
		return implementation == ImplementationType.HARDWARE_NATIVE || implementation == ImplementationType.HARDWARE_EMULATED;
	}

	public boolean isSoftware() {
		return implementation == ImplementationType.SOFTWARE_REALTIME || implementation == ImplementationType.SOFTWARE_ASYNC;
	}

	public boolean isReadable() {
		return access == AccessType.READ_WRITE || access == AccessType.READ_ONLY;
	}

	public boolean isWritable() {
		return access == AccessType.READ_WRITE || access == AccessType.WRITE_ONLY;
	}

	/**
	 * Bounds are inclusive and step is ignored. With the default range every finite value passes,
	 * e.g. 1e300, while NaN fails both comparisons.
	 */
	public boolean isInRange(double value) {
		return value >= min && value <= max;
	}

	/**
	 * Collects settings one by one, and each setter returns this for chaining, with the last call
	 * winning. Only the name is required, and the constructor checks that it is non-null.
	 */
	public static class Builder {
		private final String name;
		private ParameterType type = ParameterType.UNKNOWN;
		/**
		 * An unset implementation makes the capability report itself as unsupported.
		 */
		private ImplementationType implementation = ImplementationType.NOT_SUPPORTED;
		private AccessType access = AccessType.READ_WRITE;
		private boolean canForceSoftware = false;
		/**
		 * The default range spans all finite doubles, so an unset range accepts any finite value.
		 */
		private double min = -Double.MAX_VALUE;
		private double max = Double.MAX_VALUE;
		private double step = 1.0;
		private Object defaultValue;
		private List<String> enumValues;
		private String group;

		public Builder(String name) {
			this.name = Objects.requireNonNull(name, "name cannot be null");
		}

		public Builder type(ParameterType type) { this.type = type; return this; }
		public Builder implementation(ImplementationType impl) { this.implementation = impl; return this; }
		public Builder access(AccessType access) { this.access = access; return this; }
		public Builder canForceSoftware(boolean canForce) { this.canForceSoftware = canForce; return this; }
		/**
		 * Bounds are stored as given. If min exceeds max, isInRange returns false for every value.
		 */
		public Builder range(double min, double max) { this.min = min; this.max = max; return this; }
		public Builder step(double step) { this.step = step; return this; }
		public Builder defaultValue(Object value) { this.defaultValue = value; return this; }
		/**
		 * Keeps the varargs array behind a fixed-size list view.
		 */
		public Builder enumValues(String... values) { this.enumValues = Arrays.asList(values); return this; }
		public Builder group(String group) { this.group = group; return this; }

		public ParameterCapability build() {
			return new ParameterCapability(this);
		}
	}

	@Override
	public String toString() {
		return "ParameterCapability{name='" + name + "', type=" + type + ", impl=" + implementation + "}";
	}
}
