package io.github.solrevia.vision.media.v2.mvs;

/**
 * MVS SDK acquisition settings: image node count, output queue size and grab strategy. A null
 * value leaves the SDK's own value. Setters change this object and return it.
 */
public final class MvsAcquisitionSettings {

    /** How the SDK hands buffered images to the application. */
    public enum GrabStrategy {
        ONE_BY_ONE,
        LATEST_IMAGES_ONLY,
        LATEST_IMAGES,
        UPCOMING_IMAGE
    }

    private Integer imageNodeCount;
    private Integer outputQueueSize;
    private GrabStrategy grabStrategy;

    /** Everything null: the SDK keeps its values. */
    public static MvsAcquisitionSettings defaults() {
        return new MvsAcquisitionSettings();
    }

    public Integer imageNodeCount() { return imageNodeCount; }
    public MvsAcquisitionSettings imageNodeCount(Integer v) { this.imageNodeCount = v; return this; }

    public Integer outputQueueSize() { return outputQueueSize; }
    public MvsAcquisitionSettings outputQueueSize(Integer v) { this.outputQueueSize = v; return this; }

    public GrabStrategy grabStrategy() { return grabStrategy; }
    public MvsAcquisitionSettings grabStrategy(GrabStrategy v) { this.grabStrategy = v; return this; }

    public MvsAcquisitionSettings copy() {
        return new MvsAcquisitionSettings().imageNodeCount(imageNodeCount)
                .outputQueueSize(outputQueueSize).grabStrategy(grabStrategy);
    }

    @Override
    public String toString() {
        return "MvsAcquisitionSettings[imageNodeCount=" + imageNodeCount + ", outputQueueSize=" + outputQueueSize
                + ", grabStrategy=" + grabStrategy + "]";
    }
}
