/*
 * Wraps an MvsCamera as a media source. The constructor turns the URI into a camera locator and
 * passes camera disconnect and error events on to the error callback. While playing, preview
 * frames arrive in onPreviewFrame; there they are converted to BGR, fed to the software auto
 * exposure and gain, run through processFrame and handed to the frame callback and event
 * listeners. The newest raw preview frame is also kept for tryGrab. grab(timeout) instead pulls a
 * single frame through a camera capture under grabLock. Node writes made while the camera is
 * closed are skipped, and open() replays the stored hardware values with the auto modes last.
 */
package io.github.solrevia.vision.media.source;

import io.github.solrevia.vision.media.engine.SoftwareAutoExposure;
import io.github.solrevia.vision.media.engine.SoftwareAutoGain;
import io.github.solrevia.vision.media.model.Frame;
import io.github.solrevia.vision.media.model.MediaSourceEvent;
import io.github.solrevia.vision.media.model.ParameterValue;
import io.github.solrevia.vision.media.model.PlayState;
import io.github.solrevia.vision.media.model.ROIValue;
import io.github.solrevia.vision.media.model.SourceType;
import io.github.solrevia.vision.media.model.WhiteBalanceValue;
import io.github.solrevia.vision.media.v2.api.CameraRef;
import io.github.solrevia.vision.media.v2.capture.CaptureRequest;
import io.github.solrevia.vision.media.v2.error.ErrorCode;
import io.github.solrevia.vision.media.v2.error.MediaV2Exception;
import io.github.solrevia.vision.media.v2.event.CameraEventType;
import io.github.solrevia.vision.media.v2.frame.PixelFormat;
import io.github.solrevia.vision.media.v2.frame.Roi;
import io.github.solrevia.vision.media.v2.mvs.MvsCamera;
import io.github.solrevia.vision.media.v2.mvs.MvsPixelConvert;
import io.github.solrevia.vision.media.v2.param.FeatureAccess;
import io.github.solrevia.vision.media.v2.preview.PreviewConfig;
import io.github.solrevia.vision.media.v2.preview.PreviewFrame;
import io.github.solrevia.vision.media.v2.trigger.CaptureMode;
import io.github.solrevia.vision.media.v2.trigger.TriggerActivation;

import java.time.Duration;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;

import org.bytedeco.opencv.opencv_core.Mat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MVS 工业相机媒体源
 *
 * 通过 v2 的 MvsCamera 驱动设备：播放时帧经预览回调到达，按像素格式转为 BGR Mat；
 * 参数优先下发到相机（类型化接口或 GenICam 节点），相机拒绝时按能力降级到软件处理。
 * URI 形式：mvs:gige:&lt;IP或序列号&gt;、mvs:usb:&lt;序列号&gt;、mvs:&lt;IP|序列号|索引&gt; 或裸 IP。
 */
public class MVSCameraSource extends AbstractMediaSource {

    private static final Logger logger = LoggerFactory.getLogger(MVSCameraSource.class);

    private static final String IP_PATTERN = "\\d+\\.\\d+\\.\\d+\\.\\d+";

    /** Slice used by the blocking grab(), so the camera lock is released between attempts. */
    private static final long GRAB_SLICE_MS = 1000;

    /**
     * Kept only for log messages; the camera itself is addressed by the locator built in the
     * constructor.
     */
    private final String uri;
    private final MvsCamera camera;

    // 软件自动曝光/增益（由帧驱动）
    private final SoftwareAutoExposure autoExposure = new SoftwareAutoExposure(this);
    private final SoftwareAutoGain autoGain = new SoftwareAutoGain(this);

    /** Newest preview frame not yet taken by tryGrab. */
    private final AtomicReference<PreviewFrame> latest = new AtomicReference<>();

    public MVSCameraSource(String id, String uri) {
        super(id, uri != null && uri.toLowerCase().contains("usb") ? SourceType.MVS_USB : SourceType.MVS_GIGE);
        this.uri = uri;
        this.camera = new MvsCamera(id, CameraRef.parse("mvs://" + toLocator(uri)));
        camera.addEventListener(event -> {
            // Only DISCONNECTED and ERROR reach the error callback, always with code 4; open
            // failures use 1 and play failures use 3.
            if (event.type() == CameraEventType.DISCONNECTED || event.type() == CameraEventType.ERROR) {
                fireErrorCallback(4, "Camera error: " + event.message());
            }
        });
    }

    /**
     * URI 转为 MvsCamera 定位串。
     *
     * gige:&lt;IP&gt; → ip:, gige:&lt;serial&gt; → sn:, usb:&lt;serial&gt; as is,
     * a bare IP → ip:, digits → idx:, anything else without a type → sn:.
     */
    static String toLocator(String uri) {
        String s = uri.trim();
        // The prefix test ignores case, so "MVS:GIGE:K1" is stripped the same way and gives
        // "sn:K1".
        if (s.regionMatches(true, 0, "mvs:", 0, 4)) {
            s = s.substring(4);
        }
        if (s.regionMatches(true, 0, "gige:", 0, 5)) {
            String target = s.substring(5);
            return (target.matches(IP_PATTERN) ? "ip:" : "sn:") + target;
        }
        if (s.contains(":")) {
            return s;
        }
        if (s.matches(IP_PATTERN)) {
            return "ip:" + s;
        }
        // A pure digit string is taken as a device index: "0" gives "idx:0", while "K123" gives
        // "sn:K123".
        return s.matches("\\d+") ? "idx:" + s : "sn:" + s;
    }

    // ========== 生命周期 ==========

    @Override
    public boolean open() {
        // Calling open() again on an opened source does nothing and reports success.
        if (isOpened()) {
            return true;
        }
        try {
            setState(PlayState.OPENING);
            camera.open();
            // Node writes made before open were only recorded; the camera gets them now. Auto
            // modes go last, since a manual exposure or gain write switches them off.
            currentValues.values().stream()
                    .filter(ParameterValue::isHardware)
                    .sorted(Comparator.comparing((ParameterValue v) -> v.getName().endsWith("_auto")))
                    .forEach(v -> {
                        // A refused value is only logged; open() still succeeds and the camera
                        // keeps its own setting for that parameter.
                        if (!applyHardwareParameter(v.getName(), v.getValue())) {
                            logger.warn("Camera refused {} = {} on open", v.getName(), v.getValue());
                        }
                    });
            logger.info("MVS source {} opened: {} ({}x{})", id, uri, camera.width(), camera.height());
            setState(PlayState.OPENED);
            return true;
        } catch (Exception e) {
            logger.error("Failed to open MVS source {}: {}", id, uri, e);
            // The camera is closed again so that a half-opened device is not left holding
            // resources; the error callback gets code 1 and the state returns to CLOSED.
            camera.close();
            fireErrorCallback(1, "Open failed: " + e.getMessage());
            setState(PlayState.CLOSED);
            return false;
        }
    }

    @Override
    public boolean close() {
        // Closing a source that is not open returns false without touching the camera.
        if (!isOpened()) {
            return false;
        }
        setState(PlayState.CLOSING);
        camera.close();
        // Clearing the stored frame keeps tryGrab from returning a frame that predates the close
        // after a later reopen.
        latest.set(null);
        releaseProcessor();
        logger.info("MVS source {} closed", id);
        setState(PlayState.CLOSED);
        return true;
    }

    @Override
    public boolean play() {
        // play() opens the source on demand and gives up if that open fails.
        if (!isOpened() && !open()) {
            return false;
        }
        if (isPlaying()) {
            return true;
        }
        try {
            // No size limit and no rate limit below the camera's own frame rate.
            camera.startPreview(new PreviewConfig(1000.0, 0, 0), this::onPreviewFrame);
            setState(PlayState.PLAYING);
            return true;
        } catch (Exception e) {
            logger.error("Failed to start MVS source {}", id, e);
            // On failure the state stays as it was, usually OPENED, so play() can be retried.
            fireErrorCallback(3, "Play failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean pause() {
        // Only a playing source can pause; PAUSED, STOPPED and OPENED all return false.
        if (getState() != PlayState.PLAYING) {
            return false;
        }
        camera.stopPreview();
        setState(PlayState.PAUSED);
        return true;
    }

    @Override
    public boolean stop() {
        // stop() works from any opened state. Unlike close() it keeps the camera open, so play()
        // restarts preview without a reopen.
        if (!isOpened()) {
            return false;
        }
        camera.stopPreview();
        latest.set(null);
        setState(PlayState.STOPPED);
        return true;
    }

    /**
     * 预览帧 → BGR Frame：先喂给软件自动曝光/增益，再软件处理，然后回调并发出 FRAME 事件。
     */
    private void onPreviewFrame(PreviewFrame pf) {
        // Frames that arrive after pause() or stop() has changed the state are dropped.
        if (!isPlaying()) {
            return;
        }
        // The raw frame is stored before conversion, so tryGrab can take it even when the
        // conversion below yields null; tryGrab copies and converts it on its own.
        latest.set(pf);
        Mat bgr = MvsPixelConvert.toBgrMat(pf.copyPixels(), pf.width(), pf.height(), pf.pixelFormat());
        // A null conversion result drops the frame: no callback and no event.
        if (bgr == null) {
            return;
        }
        // Auto exposure and gain see the unprocessed BGR image, before any software processing is
        // applied.
        autoExposure.onFrame(bgr);
        autoGain.onFrame(bgr);
        Frame processed = processFrame(toFrame(bgr, pf.frameNumber()));
        fireFrameCallback(processed);
        fireEvent(MediaSourceEvent.frame(this, processed));
    }

    private Frame toFrame(Mat bgr, long frameNumber) {
        // The timestamp is host time at conversion, not camera time, and it is also copied into
        // the source timestamp.
        Frame frame = new Frame(bgr, frameNumber, System.currentTimeMillis());
        frame.setSourceId(id);
        frame.setSourceTimestamp(frame.getTimestamp());
        return frame;
    }

    // ========== 取帧 ==========

    @Override
    public Frame grab() {
        // Waits in slices until a frame arrives, the source closes or the thread is interrupted.
        while (isOpened() && !Thread.currentThread().isInterrupted()) {
            // Each one-second slice returns to this loop, so a close() or an interrupt ends the
            // wait within about a second. The interrupt flag is checked but never cleared.
            Frame frame = grab(GRAB_SLICE_MS);
            if (frame != null) {
                return frame;
            }
        }
        return null;
    }

    /**
     * 通过相机 capture 取一帧（软件触发模式下每次取帧触发一次）。
     */
    @Override
    public Frame grab(long timeoutMs) {
        if (!isOpened()) {
            return null;
        }
        // The timeout is raised to at least 1 ms, so 0 or a negative value becomes a 1 ms capture.
        CaptureRequest request = CaptureRequest.one(b -> b.timeout(Duration.ofMillis(Math.max(1, timeoutMs))));
        // The capture callback is a lambda, so its results are carried out through these holders.
        AtomicReference<Mat> bgr = new AtomicReference<>();
        AtomicReference<Long> number = new AtomicReference<>(0L);
        // Holding grabLock keeps concurrent grab callers from interleaving camera captures.
        synchronized (grabLock) {
            try {
                camera.withCaptureOne(request, raw -> {
                    // The pixels are copied and converted inside the callback, while the raw frame
                    // is still valid.
                    bgr.set(MvsPixelConvert.toBgrMat(raw.copyPixels(), raw.width(), raw.height(), raw.pixelFormat()));
                    number.set(raw.frameNumber());
                });
            } catch (MediaV2Exception e) {
                // A timeout is an expected result and returns null quietly; any other capture
                // error is logged and also returns null.
                if (e.code() != ErrorCode.CAPTURE_TIMEOUT) {
                    logger.warn("MVS grab failed on {}: {}", id, e.getMessage());
                }
                return null;
            }
        }
        return bgr.get() == null ? null : processFrame(toFrame(bgr.get(), number.get()));
    }

    @Override
    public Frame tryGrab() {
        // getAndSet makes each preview frame available to tryGrab at most once. A frame taken
        // while not playing is discarded.
        PreviewFrame pf = latest.getAndSet(null);
        if (pf == null || !isPlaying()) {
            return null;
        }
        Mat bgr = MvsPixelConvert.toBgrMat(pf.copyPixels(), pf.width(), pf.height(), pf.pixelFormat());
        return bgr == null ? null : processFrame(toFrame(bgr, pf.frameNumber()));
    }

    // ========== 视频信息 ==========

    @Override
    public int getWidth() {
        // Both dimensions are 0 while the camera is closed.
        return camera.isOpen() ? camera.width() : 0;
    }

    @Override
    public int getHeight() {
        return camera.isOpen() ? camera.height() : 0;
    }

    @Override
    public double getFrameRate() {
        return getParameter("framerate").asDouble();
    }

    @Override
    public String getPixelFormat() {
        // The camera's format, named as the pixel_format capability names it.
        PixelFormat f = camera.params().pixelFormat();
        // Maps the camera's format back to a name listed by the pixel_format capability. If no
        // name maps to it, the enum's string form is returned instead.
        return getCapability("pixel_format").getEnumValues().stream()
                .filter(name -> toPixelFormat(name) == f)
                .findFirst()
                .orElse(String.valueOf(f));
    }

    /**
     * Unknown names give null. applyPixelFormat turns that into a refusal, and getPixelFormat then
     * finds no match for that name.
     */
    private static PixelFormat toPixelFormat(String name) {
        switch (name) {
            case "BayerRG8": return PixelFormat.BAYER_RG8;
            case "BayerGB8": return PixelFormat.BAYER_GB8;
            case "BayerBG8": return PixelFormat.BAYER_BG8;
            case "BayerGR8": return PixelFormat.BAYER_GR8;
            case "Mono8": return PixelFormat.MONO8;
            case "RGB8": return PixelFormat.RGB8;
            case "BGR8": return PixelFormat.BGR8;
            case "YUV422_YUYV": return PixelFormat.YUV422_YUYV;
            default: return null;
        }
    }

    // ========== 参数 ==========

    /**
     * 参数下发到相机：曝光、增益、ROI、像素格式、触发模式走 MvsCamera 的类型化接口，其余写 GenICam 节点。
     * 相机未打开时只记录（open 时下发）；相机拒绝或不支持时返回 false。
     */
    @Override
    protected boolean applyHardwareParameter(String name, Object value) {
        // Read once, so every node write in this call sees the same open or closed state.
        boolean open = camera.isOpen();
        FeatureAccess f = camera.features();
        try {
            switch (name) {
                case "exposure":
                    camera.exposureUs(((Number) value).doubleValue());
                    return true;
                case "gain":
                    camera.gainDb(((Number) value).doubleValue());
                    return true;
                case "roi":
                    return applyRoi((ROIValue) value);
                case "pixel_format":
                    return applyPixelFormat(String.valueOf(value));
                case "trigger":
                    // An unknown mode throws IllegalArgumentException, which the catch below turns
                    // into false.
                    camera.captureMode(toCaptureMode(String.valueOf(value)));
                    return true;
                case "trigger_source":
                    // "Line0"-style values go through the hardware trigger, while any other
                    // source, for example "Software", is written to the TriggerSource node.
                    if (String.valueOf(value).startsWith("Line")) {
                        // A line is the hardware trigger's input; it reaches the camera with the
                        // hardware trigger mode.
                        camera.applyTrigger(camera.trigger().copy().hardwareLine(String.valueOf(value)));
                        return true;
                    }
                    return setFeature(open, f, "TriggerSource", String.valueOf(value));
                case "trigger_activation":
                    // The current trigger settings are copied and only the activation is changed,
                    // so the other trigger settings are applied again unchanged.
                    camera.applyTrigger(camera.trigger().copy().activation(toActivation(String.valueOf(value))));
                    return true;
                case "trigger_delay":
                    return setFeature(open, f, "TriggerDelay", ((Number) value).doubleValue());
                case "trigger_filter":
                    return setFeature(open, f, "LineDebouncerTime", ((Number) value).doubleValue());
                case "exposure_auto":
                    return setFeature(open, f, "ExposureAuto", String.valueOf(value));
                case "exposure_upper_limit":
                    return setFeature(open, f, "AutoExposureTimeUpperLimit", ((Number) value).doubleValue());
                case "exposure_lower_limit":
                    return setFeature(open, f, "AutoExposureTimeLowerLimit", ((Number) value).doubleValue());
                case "gain_auto":
                    return setFeature(open, f, "GainAuto", String.valueOf(value));
                case "gain_upper_limit":
                    return setFeature(open, f, "AutoGainUpperLimit", ((Number) value).doubleValue());
                case "gain_lower_limit":
                    return setFeature(open, f, "AutoGainLowerLimit", ((Number) value).doubleValue());
                case "blacklevel":
                    return setFeature(open, f, "BlackLevel", ((Number) value).intValue());
                case "whitebalance_auto":
                    return setFeature(open, f, "BalanceWhiteAuto", String.valueOf(value));
                case "whitebalance": {
                    WhiteBalanceValue wb = (WhiteBalanceValue) value;
                    if (WhiteBalanceValue.auto().equals(wb)) {
                        // Passing the auto white balance value switches the camera to continuous
                        // balance instead of writing ratios.
                        return setFeature(open, f, "BalanceWhiteAuto", "Continuous");
                    }
                    // Auto balance is turned off before the ratios are written; each channel's
                    // ratio is then written in turn.
                    return setFeature(open, f, "BalanceWhiteAuto", "Off")
                            && setBalanceRatio(open, f, "Red", wb.getRed())
                            && setBalanceRatio(open, f, "Green", wb.getGreen())
                            && setBalanceRatio(open, f, "Blue", wb.getBlue());
                }
                case "whitebalance_r_gain":
                    return setBalanceRatio(open, f, "Red", ((Number) value).doubleValue());
                case "whitebalance_g_gain":
                    return setBalanceRatio(open, f, "Green", ((Number) value).doubleValue());
                case "whitebalance_b_gain":
                    return setBalanceRatio(open, f, "Blue", ((Number) value).doubleValue());
                case "gamma_enable":
                    return setFeature(open, f, "GammaEnable", (Boolean) value);
                case "gamma":
                    return setFeature(open, f, "Gamma", ((Number) value).doubleValue());
                case "binning_horizontal":
                    return setFeature(open, f, "BinningHorizontal", ((Number) value).intValue());
                case "binning_vertical":
                    return setFeature(open, f, "BinningVertical", ((Number) value).intValue());
                case "reverse_x":
                    return setFeature(open, f, "ReverseX", (Boolean) value);
                case "reverse_y":
                    return setFeature(open, f, "ReverseY", (Boolean) value);
                case "framerate":
                    // The enable node is written first, and the frame rate node only after it
                    // succeeds.
                    return setFeature(open, f, "AcquisitionFrameRateEnable", true)
                            && setFeature(open, f, "AcquisitionFrameRate", ((Number) value).doubleValue());
                default:
                    // rotation, flip, auto_exposure_software, auto_gain_software: no camera node.
                    return false;
            }
        } catch (RuntimeException e) {
            // Wrong value types end here as well: a String given for "exposure" throws
            // ClassCastException and the method returns false.
            logger.warn("Camera refused {} = {}: {}", name, value, e.getMessage());
            return false;
        }
    }

    /**
     * 软件自动曝光/增益的开关随软件参数切换，其余交给软件处理器。
     */
    @Override
    protected boolean applySoftwareParameter(String name, Object value) {
        if ("auto_exposure_software".equals(name)) {
            // Anything other than Boolean.TRUE, null included, turns the software auto mode off.
            // The value still goes on to the superclass below.
            autoExposure.setEnabled(Boolean.TRUE.equals(value));
        } else if ("auto_gain_software".equals(name)) {
            autoGain.setEnabled(Boolean.TRUE.equals(value));
        }
        return super.applySoftwareParameter(name, value);
    }

    /**
     * 写 GenICam 节点；相机未打开时只记录，open() 时重放。
     */
    private static boolean setFeature(boolean open, FeatureAccess f, String node, Object value) {
        // While the camera is closed the write is skipped but still reported as accepted, and
        // open() replays it later. A refused write throws and is caught in applyHardwareParameter.
        if (open) {
            f.set(node, value);
        }
        return true;
    }

    private static boolean setBalanceRatio(boolean open, FeatureAccess f, String channel, double ratio) {
        // The order is required: BalanceRatio applies to whichever channel BalanceRatioSelector
        // currently selects.
        return setFeature(open, f, "BalanceRatioSelector", channel) && setFeature(open, f, "BalanceRatio", ratio);
    }

    /**
     * 硬件 ROI：相机按 8 对齐写入，读回尺寸不符即视为拒绝。
     */
    private boolean applyRoi(ROIValue r) {
        // A refused ROI is taken back out of the session, so later writes do not retry it.
        Roi previous = camera.params().roi();
        // A request counts as full frame only when it starts at 0,0 and has exactly the dimensions
        // of ROIValue.full().
        boolean full = r.getX() == 0 && r.getY() == 0
                && r.getWidth() == ROIValue.full().getWidth() && r.getHeight() == ROIValue.full().getHeight();
        Roi roi = full ? Roi.full() : Roi.of(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        camera.roi(roi);
        // A full-frame ROI, or one set while the camera is closed, is accepted without checking
        // what the camera reports.
        if (full || !camera.isOpen()) {
            return true;
        }
        Roi aligned = roi.alignTo(8);
        // The camera's reported size is compared with the request aligned to 8. On a mismatch the
        // earlier ROI is restored in the session parameters and the write counts as refused.
        if (camera.width() != aligned.width() || camera.height() != aligned.height()) {
            camera.params().roi(previous);
            return false;
        }
        return true;
    }

    private boolean applyPixelFormat(String name) {
        PixelFormat target = toPixelFormat(name);
        // An unrecognised name is refused without touching the camera.
        if (target == null) {
            return false;
        }
        PixelFormat previous = camera.params().pixelFormat();
        try {
            camera.pixelFormat(target);
            return true;
        } catch (MediaV2Exception e) {
            // Keep the session on the format the camera has, so later writes do not retry it.
            camera.params().pixelFormat(previous);
            // MediaV2Exception is unchecked here, so it reaches the catch in
            // applyHardwareParameter, which logs it and returns false.
            throw e;
        }
    }

    private static CaptureMode toCaptureMode(String mode) {
        switch (mode) {
            case "continuous": return CaptureMode.CONTINUOUS;
            case "software": return CaptureMode.SOFTWARE_TRIGGER;
            case "hardware": return CaptureMode.HARDWARE_TRIGGER;
            default: throw new IllegalArgumentException("Unknown trigger mode: " + mode);
        }
    }

    /**
     * The accepted names are case-sensitive; any other string throws, and applyHardwareParameter
     * reports that as a refusal.
     */
    private static TriggerActivation toActivation(String activation) {
        switch (activation) {
            case "RisingEdge": return TriggerActivation.RISING_EDGE;
            case "FallingEdge": return TriggerActivation.FALLING_EDGE;
            case "LevelHigh": return TriggerActivation.LEVEL_HIGH;
            case "LevelLow": return TriggerActivation.LEVEL_LOW;
            default: throw new IllegalArgumentException("Unknown trigger activation: " + activation);
        }
    }
}
