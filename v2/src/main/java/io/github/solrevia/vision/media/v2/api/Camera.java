package io.github.solrevia.vision.media.v2.api;

import io.github.solrevia.vision.media.v2.capture.CaptureRequest;
import io.github.solrevia.vision.media.v2.event.CameraEventListener;
import io.github.solrevia.vision.media.v2.frame.FrameGroup;
import io.github.solrevia.vision.media.v2.frame.PixelFormat;
import io.github.solrevia.vision.media.v2.frame.RawFrame;
import io.github.solrevia.vision.media.v2.frame.Roi;
import io.github.solrevia.vision.media.v2.metric.CameraMetrics;
import io.github.solrevia.vision.media.v2.param.FeatureAccess;
import io.github.solrevia.vision.media.v2.param.GigeSettings;
import io.github.solrevia.vision.media.v2.param.SessionParams;
import io.github.solrevia.vision.media.v2.preview.PreviewConfig;
import io.github.solrevia.vision.media.v2.preview.PreviewFrame;
import io.github.solrevia.vision.media.v2.trigger.CaptureMode;
import io.github.solrevia.vision.media.v2.trigger.TriggerSettings;

import java.util.Map;
import java.util.function.Consumer;

/**
 * One camera: session parameters, trigger, capture, armed capture, preview and events.
 * <p>
 * Cameras are opened through {@link CameraSystem}; closing a camera releases the device.
 */
public interface Camera extends AutoCloseable {

    String id();

    CameraRef ref();

    CameraState state();

    boolean isOpen();

    void open();

    @Override
    void close();

    int width();

    int height();

    Camera applyOptions(CameraOptions options);

    CameraOptions options();

    // --- session parameters ---

    SessionParams params();

    Camera exposureUs(double us);

    Camera gainDb(double db);

    Camera roi(Roi roi);

    Camera pixelFormat(PixelFormat format);

    FeatureAccess features();

    boolean supports(String capability);

    // --- trigger / transport / user sets ---

    TriggerSettings trigger();

    CaptureMode captureMode();

    Camera captureMode(CaptureMode mode);

    Camera applyTrigger(TriggerSettings settings);

    GigeSettings gige();

    Camera applyGige(GigeSettings settings);

    Camera loadUserSet(int index);

    Camera saveUserSet(int index);

    // --- capture ---

    FrameGroup capture(CaptureRequest request);

    void armCapture(CaptureRequest request, Consumer<FrameGroup> onGroup);

    void disarmCapture();

    boolean isArmed();

    /** Captures one default frame, hands it to the consumer and closes it afterwards. */
    default void withCaptureOne(Consumer<RawFrame> consumer) {
        withCaptureOne(CaptureRequest.one(), consumer);
    }

    /** Captures the request's first frame, hands it to the consumer and closes the group afterwards. */
    default void withCaptureOne(CaptureRequest request, Consumer<RawFrame> consumer) {
        withCapture(request, group -> consumer.accept(group.frames().get(0)));
    }

    /** Captures the request, hands the group to the consumer and closes it afterwards. */
    default void withCapture(CaptureRequest request, Consumer<FrameGroup> consumer) {
        try (FrameGroup group = capture(request)) {
            consumer.accept(group);
        }
    }

    // --- preview ---

    void startPreview(Consumer<PreviewFrame> onFrame);

    void startPreview(PreviewConfig config, Consumer<PreviewFrame> onFrame);

    void stopPreview();

    boolean isPreviewing();

    // --- reconnect / events / status ---

    Camera reconnectPolicy(ReconnectPolicy policy);

    ReconnectPolicy reconnectPolicy();

    boolean reconnect();

    void addEventListener(CameraEventListener listener);

    void removeEventListener(CameraEventListener listener);

    CameraMetrics metrics();

    Map<String, Object> dumpStatus();
}
