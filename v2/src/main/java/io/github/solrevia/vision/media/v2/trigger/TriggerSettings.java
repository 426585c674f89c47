package io.github.solrevia.vision.media.v2.trigger;

/**
 * Trigger configuration: mode, hardware line, activation, delay and debounce. Setters change this
 * object and return it.
 */
public final class TriggerSettings {

    private CaptureMode mode = CaptureMode.CONTINUOUS;
    private String hardwareLine;
    private TriggerActivation activation = TriggerActivation.RISING_EDGE;
    private double delayUs;
    private double debounceUs;

    public CaptureMode mode() { return mode; }
    public TriggerSettings mode(CaptureMode v) { this.mode = v; return this; }

    /** Hardware trigger line, e.g. "Line0"; null lets the camera choose its default line. */
    public String hardwareLine() { return hardwareLine; }
    public TriggerSettings hardwareLine(String v) { this.hardwareLine = v; return this; }

    public TriggerActivation activation() { return activation; }
    public TriggerSettings activation(TriggerActivation v) { this.activation = v; return this; }

    /** Delay from trigger to exposure start; 0 leaves the device value. */
    public double delayUs() { return delayUs; }
    public TriggerSettings delayUs(double v) { this.delayUs = v; return this; }

    /** Line debounce time; 0 leaves the device value. */
    public double debounceUs() { return debounceUs; }
    public TriggerSettings debounceUs(double v) { this.debounceUs = v; return this; }

    /** Switches to hardware trigger on the given line. */
    public TriggerSettings hardware(String line) {
        this.mode = CaptureMode.HARDWARE_TRIGGER;
        this.hardwareLine = line;
        return this;
    }

    public TriggerSettings copy() {
        return new TriggerSettings().mode(mode).hardwareLine(hardwareLine).activation(activation)
                .delayUs(delayUs).debounceUs(debounceUs);
    }
}
