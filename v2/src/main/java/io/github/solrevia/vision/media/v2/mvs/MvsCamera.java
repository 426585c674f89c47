/*
 * Drives a camera through the MVS native SDK behind the AbstractCamera contract. doOpen picks a
 * device from the enumerated list by locator, opens it, applies transport and acquisition
 * settings, registers the image and exception callbacks and starts grabbing. Each callback frame
 * becomes a RawFrame and is routed three ways: throttled copies to a preview executor, a
 * fixed-size armed buffer that completes a FrameGroup, or a bounded queue that grabOne and
 * tryGrabStale drain for the base class capture loop. Session parameters, triggers, GigE values
 * and user sets are written to the device through the open handle, and most of these methods
 * return at once while that handle is null. The callback, the capture thread and the command queue
 * share the grabbing flag, the frame queue, the arm counters and the cached image size, so a frame
 * leaves these structures only by being handed off or closed.
 */
package io.github.solrevia.vision.media.v2.mvs;

import MvCameraControlWrapper.CameraExceptionCallBack;
import MvCameraControlWrapper.CameraImageCallBack;
import MvCameraControlWrapper.MvCameraControl;
import MvCameraControlWrapper.MvCameraControlDefines.Handle;
import MvCameraControlWrapper.MvCameraControlDefines.MVCC_ENUMVALUE;
import MvCameraControlWrapper.MvCameraControlDefines.MVCC_FLOATVALUE;
import MvCameraControlWrapper.MvCameraControlDefines.MVCC_INTVALUE;
import MvCameraControlWrapper.MvCameraControlDefines.MV_CC_DEVICE_INFO;
import MvCameraControlWrapper.MvCameraControlDefines.MV_FRAME_OUT_INFO;
import MvCameraControlWrapper.MvCameraControlDefines.MV_GRAB_STRATEGY;

import io.github.solrevia.vision.media.v2.api.CameraRef;
import io.github.solrevia.vision.media.v2.api.CameraState;
import io.github.solrevia.vision.media.v2.capture.CaptureRequest;
import io.github.solrevia.vision.media.v2.capture.CaptureRequest.ResolvedFrameSpec;
import io.github.solrevia.vision.media.v2.error.ErrorCode;
import io.github.solrevia.vision.media.v2.error.MediaV2Exception;
import io.github.solrevia.vision.media.v2.event.CameraEventType;
import io.github.solrevia.vision.media.v2.frame.FrameGroup;
import io.github.solrevia.vision.media.v2.frame.PixelFormat;
import io.github.solrevia.vision.media.v2.frame.RawFrame;
import io.github.solrevia.vision.media.v2.frame.Roi;
import io.github.solrevia.vision.media.v2.internal.AbstractCamera;
import io.github.solrevia.vision.media.v2.param.FeatureAccess;
import io.github.solrevia.vision.media.v2.param.GigeSettings;
import io.github.solrevia.vision.media.v2.param.SessionParams;
import io.github.solrevia.vision.media.v2.preview.PreviewConfig;
import io.github.solrevia.vision.media.v2.trigger.CaptureMode;
import io.github.solrevia.vision.media.v2.trigger.TriggerActivation;
import io.github.solrevia.vision.media.v2.trigger.TriggerSettings;
import io.github.solrevia.vision.media.v2.util.MvsNativeLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hikvision MVS camera via Java SDK (native callback frames).
 */
public final class MvsCamera extends AbstractCamera {

    private static final Logger log = LoggerFactory.getLogger(MvsCamera.class);

    /**
     * Native device handle; set only after a successful create in doOpen and cleared by cleanup,
     * so a null value means the device is closed and most device-writing methods return early on
     * it.
     */
    private Handle handle;
    /**
     * Enumeration entry chosen by matchDevice; it is kept after open only to build the transport
     * hint for logs and status.
     */
    private MV_CC_DEVICE_INFO deviceInfo;
    /**
     * Holds the registered image and exception callback objects for as long as the device is open;
     * cleanup drops both references.
     */
    private CameraImageCallBack callback;
    private CameraExceptionCallBack exceptionCallback;

    /**
     * True while frames should be accepted: the image callback discards every frame while it is
     * false, and the exception callback clears it when the device fails.
     */
    private final AtomicBoolean grabbing = new AtomicBoolean(false);
    /**
     * Set once per open by the exception callback through compareAndSet, so only the first device
     * exception raises ERROR and the DISCONNECTED event; doOpen resets it.
     */
    private final AtomicBoolean disconnected = new AtomicBoolean(false);
    /**
     * Frames waiting for grabOne or tryGrabStale, bounded at 16. Any frame removed from it without
     * being returned to a caller is closed by the remover.
     */
    private final BlockingQueue<RawFrame> queue =
            new ArrayBlockingQueue<>(16);

    /**
     * Image size used for frame-size checks, pool sizing and width()/height(); the 1920x1080
     * defaults last only until refreshImageInfo or the first callback frame overwrites them.
     */
    private volatile int imageWidth = 1920;
    private volatile int imageHeight = 1080;
    /**
     * Values last written to the device with success; FeatureAccess names() and get() read this
     * cache and never query the device.
     */
    private final Map<String, Object> featureCache = new ConcurrentHashMap<>();
    /**
     * Frames still expected by the current armed capture; while it is above zero the callback
     * routes frames to armBuffer instead of the queue.
     */
    private final AtomicInteger armRemaining = new AtomicInteger(0);
    /**
     * Frames collected for the armed capture in arrival order, guarded by its own monitor; its
     * size is the sequence index of the next armed frame.
     */
    private final List<RawFrame> armBuffer = new ArrayList<>();
    private volatile CaptureRequest armRequest;
    private volatile long armTriggerId;
    /**
     * Capture request set by beforeCaptureSequence; the callback resolves per-frame exposure and
     * gain from it while the state is CAPTURING.
     */
    private volatile CaptureRequest activeCaptureRequest;
    /** Device geometry when a capture starts on a session without ROI; null otherwise. */
    private volatile Roi geometryBeforeCapture;
    /**
     * Sequence index stamped on frames during a normal capture; reset to 0 when a sequence starts
     * and updated by afterFrameInSequence.
     */
    private final AtomicInteger activeCaptureSequence = new AtomicInteger();
    /**
     * Single-thread executor and task for the arm timeout; each arm replaces both, and
     * cancelArmWatchdog interrupts and shuts them down.
     */
    private ExecutorService armExecutor;
    private Future<?> armWatchdog;

    /**
     * Runs device writes queued from the image callback, so per-frame exposure and gain changes
     * for armed sequences happen off the callback thread; started in doOpen and closed in doClose.
     */
    private final MvsCommandQueue commandQueue = new MvsCommandQueue();
    /**
     * Stored as a copy on set and returned as a copy on get, so callers never hold the live
     * instance.
     */
    private volatile MvsAcquisitionSettings acquisitionSettings = MvsAcquisitionSettings.defaults();
    private volatile PreviewConfig activePreviewConfig = PreviewConfig.defaults();
    /**
     * Time of the last preview dispatch, advanced by compareAndSet in shouldDispatchPreview to
     * enforce the preview frame-rate limit.
     */
    private final AtomicLong lastPreviewDispatchNanos = new AtomicLong();
    /**
     * One-thread preview worker with a queue of two, created by doStartPreview and shut down by
     * doStopPreview or doClose.
     */
    private ThreadPoolExecutor previewExecutor;

    /**
     * Feature view over the cache: isAvailable only checks for an open handle and a non-null name,
     * set goes through setFeature, and execute runs a device command.
     */
    private final FeatureAccess features = new FeatureAccess() {
        @Override
        public boolean isAvailable(String name) {
            return handle != null && name != null;
        }

        @Override
        public Set<String> names() {
            return featureCache.keySet();
        }

        @Override
        public Optional<Object> get(String name) {
            return Optional.ofNullable(featureCache.get(name));
        }

        @Override
        public void set(String name, Object value) {
            setFeature(name, value);
        }

        @Override
        public void execute(String commandName) {
            // A command on a closed device is silently ignored; a thrown SDK error is wrapped as
            // INVALID_PARAMETER with the command name.
            if (handle == null) {
                return;
            }
            try {
                MvCameraControl.MV_CC_SetCommandValue(handle, commandName);
            } catch (Exception e) {
                throw new MediaV2Exception(ErrorCode.INVALID_PARAMETER,
                        "Command failed: " + commandName + " - " + e.getMessage(), e);
            }
        }
    };

    /**
     * Format the device is believed to use; applyPixelFormatIfChanged compares against it to skip
     * redundant writes, and it changes only after the SDK accepts a format or a user set is
     * loaded.
     */
    private volatile PixelFormat appliedPixelFormat = PixelFormat.MONO8;

    public MvsCamera(String id, CameraRef ref) {
        super(id, ref);
        // Start from 8-bit mono, matching the format assumed as already applied.
        sessionParams.pixelFormat(PixelFormat.MONO8);
    }

    /**
     * Checks only that the native library loaded; no device is contacted.
     */
    public static boolean sdkAvailable() {
        return MvsNativeLoader.isAvailable();
    }

    public MvsAcquisitionSettings acquisitionSettings() {
        return acquisitionSettings.copy();
    }

    /**
     * Replaces the image-node, output-queue and grab-strategy settings and applies them
     * to an open device, restarting grabbing if it was running. Rejected while armed or
     * capturing.
     */
    public MvsCamera acquisitionSettings(MvsAcquisitionSettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("settings is required");
        }
        synchronized (lock) {
            if (isArmed() || state() == CameraState.CAPTURING) {
                throw new MediaV2Exception(ErrorCode.ILLEGAL_STATE,
                        "Cannot change MVS acquisition settings while capture is active");
            }
            // The copy is stored first, so the device is then configured from the stored instance
            // and not from the caller's object.
            acquisitionSettings = settings.copy();
            if (handle != null) {
                boolean restart = grabbing.get();
                if (restart) {
                    stopGrabbing();
                }
                // Grabbing is restarted in finally, so a failed apply still leaves the camera
                // grabbing as it was before the call.
                try {
                    applyAcquisitionSettings(acquisitionSettings);
                } finally {
                    if (restart) {
                        startGrabbing();
                    }
                }
            }
        }
        return this;
    }

    @Override
    protected void doOpen() {
        if (!MvsNativeLoader.isAvailable()) {
            throw new MediaV2Exception(ErrorCode.OPEN_FAILED, "MVS native SDK not available");
        }
        // Cleared before anything else so the exception callback of this session can fire the
        // disconnect event again.
        disconnected.set(false);
        try {
            MvsDevices.initSdk();
            // Every open re-enumerates devices, so a device attached since the last open can be
            // matched.
            ArrayList<MV_CC_DEVICE_INFO> list = MvCameraControl.MV_CC_EnumDevices(5);
            if (list == null || list.isEmpty()) {
                throw new MediaV2Exception(ErrorCode.OPEN_FAILED, "No MVS devices found");
            }
            deviceInfo = matchDevice(list, ref);
            if (deviceInfo == null) {
                throw new MediaV2Exception(ErrorCode.OPEN_FAILED, "Camera not found: " + ref);
            }
            handle = MvCameraControl.MV_CC_CreateHandle(deviceInfo);
            if (handle == null) {
                throw new MediaV2Exception(ErrorCode.OPEN_FAILED, "MV_CC_CreateHandle failed");
            }
            int ret = MvCameraControl.MV_CC_OpenDevice(handle);
            if (ret != MvsErrorCodes.MV_OK) {
                throw new MediaV2Exception(ErrorCode.OPEN_FAILED, "MV_CC_OpenDevice failed: " + MvsErrorCodes.describe(ret));
            }
            // The command queue starts only after the device opened, so queued writes always find
            // a usable handle.
            commandQueue.start("mvs-cmd-" + id);
            configureGigeTransport();
            // Acquisition settings are applied before grabbing starts; acquisitionSettings
            // likewise stops grabbing before applying them.
            applyAcquisitionSettings(acquisitionSettings);
            try {
                // Trigger mode is forced off so the device free-runs after open; a failure here is
                // only logged at debug and open continues.
                MvCameraControl.MV_CC_SetEnumValueByString(handle, "TriggerMode", "Off");
            } catch (Exception e) {
                log.debug("TriggerMode Off: {}", e.toString());
            }
            // The size is read before callbacks are registered so the first frame's size check
            // compares against the real sensor geometry.
            refreshImageInfo();
            registerCallback();
            registerExceptionCallback();
            startGrabbing();
            log.info("MVS camera {} opened {}x{} ref={} transport={}",
                    id, imageWidth, imageHeight, ref, deviceTransportHint());
        } catch (MediaV2Exception e) {
            cleanup();
            throw e;
        } catch (Exception e) {
            cleanup();
            throw new MediaV2Exception(ErrorCode.OPEN_FAILED, "MVS open failed: " + e.getMessage(), e);
        }
    }

    @Override
    protected void doClose() {
        // Order matters: the watchdog is cancelled so it cannot disarm mid-close, pending preview
        // tasks and queued device writes are discarded, and grabbing stops before the handle is
        // destroyed.
        cancelArmWatchdog();
        stopPreviewExecutor();
        commandQueue.close();
        stopGrabbing();
        cleanup();
    }

    /**
     * Close and destroy errors are swallowed, and the finally block clears the fields and releases
     * every queued and armed frame even if something unexpected is thrown.
     */
    private void cleanup() {
        try {
            if (handle != null) {
                try { MvCameraControl.MV_CC_CloseDevice(handle); } catch (Exception ignored) {}
                try { MvCameraControl.MV_CC_DestroyHandle(handle); } catch (Exception ignored) {}
            }
        } finally {
            handle = null;
            callback = null;
            exceptionCallback = null;
            clearQueuedFrames();
            synchronized (armBuffer) {
                for (RawFrame f : armBuffer) {
                    f.close();
                }
                armBuffer.clear();
            }
        }
    }

    /**
     * Parses the locator as type:target, lower-casing the type; a locator without a colon is
     * matched as an IP. For example, sn:ABC matches the serial ABC, usb:X matches the USB serial
     * or GUID ignoring case, and idx:1 picks the second enumerated entry.
     */
    private MV_CC_DEVICE_INFO matchDevice(ArrayList<MV_CC_DEVICE_INFO> list, CameraRef ref) {
        String loc = ref.locator();
        String type = "ip";
        String target = loc;
        if (loc.contains(":")) {
            int i = loc.indexOf(':');
            type = loc.substring(0, i).toLowerCase();
            target = loc.substring(i + 1);
        } else if (loc.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
            type = "ip";
        }
        int targetIdx = -1;
        if ("idx".equals(type) || "index".equals(type)) {
            try {
                // A non-numeric index leaves targetIdx at -1, so no entry is matched by index.
                targetIdx = Integer.parseInt(target);
            } catch (NumberFormatException ignored) {
            }
        }
        for (int idx = 0; idx < list.size(); idx++) {
            MV_CC_DEVICE_INFO d = list.get(idx);
            String sn = deviceSn(d);
            String ip = deviceIp(d);
            // Each typed comparison requires a non-empty target, so an empty serial or IP from the
            // device cannot match an empty locator target.
            if ("sn".equals(type) && !target.isEmpty() && target.equals(sn)) {
                return d;
            }
            if (("ip".equals(type) || "gige".equals(type)) && !target.isEmpty() && target.equals(ip)) {
                return d;
            }
            if (("usb".equals(type) || "usb3".equals(type)) && !target.isEmpty()
                    && (target.equals(sn) || target.equalsIgnoreCase(deviceGuid(d)))) {
                return d;
            }
            if (("idx".equals(type) || "index".equals(type)) && targetIdx >= 0 && idx == targetIdx) {
                return d;
            }
        }
        // Second pass ignores the type and compares the target with every device's IP and serial,
        // so a locator like gige:SERIAL still finds its device.
        for (MV_CC_DEVICE_INFO d : list) {
            if (target.equals(deviceIp(d)) || target.equals(deviceSn(d))) {
                return d;
            }
        }
        // With exactly one device present it is returned even when nothing matched; with several
        // and no match the caller gets null and fails to open.
        return list.size() == 1 ? list.get(0) : null;
    }

    private static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Prefers a non-blank GigE serial, then the USB serial, and returns an empty string when
     * neither exists; the value is trimmed.
     */
    private static String deviceSn(MV_CC_DEVICE_INFO d) {
        if (d.gigEInfo != null && d.gigEInfo.serialNumber != null && !d.gigEInfo.serialNumber.isBlank()) {
            return d.gigEInfo.serialNumber.trim();
        }
        if (d.usb3VInfo != null && d.usb3VInfo.serialNumber != null) {
            return d.usb3VInfo.serialNumber.trim();
        }
        return "";
    }

    private static String deviceIp(MV_CC_DEVICE_INFO d) {
        if (d.gigEInfo != null && d.gigEInfo.currentIp != null) {
            return d.gigEInfo.currentIp.trim();
        }
        return "";
    }

    private static String deviceGuid(MV_CC_DEVICE_INFO d) {
        if (d.usb3VInfo != null && d.usb3VInfo.deviceGUID != null) {
            return d.usb3VInfo.deviceGUID.trim();
        }
        return "";
    }

    /**
     * Label used only in logs and status: gige with the current IP when one is set, usb with the
     * serial otherwise, and unknown without device info.
     */
    private String deviceTransportHint() {
        if (deviceInfo == null) {
            return "unknown";
        }
        if (deviceInfo.gigEInfo != null && trimToEmpty(deviceInfo.gigEInfo.currentIp).length() > 0) {
            return "gige:" + trimToEmpty(deviceInfo.gigEInfo.currentIp);
        }
        if (deviceInfo.usb3VInfo != null) {
            return "usb:" + trimToEmpty(deviceInfo.usb3VInfo.serialNumber);
        }
        return "unknown";
    }

    /**
     * Writes the SDK-suggested packet size when it is positive and caches it; the write's return
     * code is only logged. The heartbeat timeout is set to 3000, the same feature doApplyGige sets
     * from milliseconds, and any error is ignored so open continues.
     */
    private void configureGigeTransport() {
        if (handle == null) {
            return;
        }
        try {
            int optimal = MvCameraControl.MV_CC_GetOptimalPacketSize(handle);
            if (optimal > 0) {
                int ret = MvCameraControl.MV_CC_SetIntValue(handle, "GevSCPSPacketSize", optimal);
                log.info("MVS GigE packet size set to {} (ret={})", optimal, ret);
                featureCache.put("GevSCPSPacketSize", optimal);
            }
        } catch (Exception e) {
            log.debug("GetOptimalPacketSize: {}", e.toString());
        }
        try {
            MvCameraControl.MV_CC_SetIntValue(handle, "GevHeartbeatTimeout", 3000L);
        } catch (Exception ignored) {
        }
    }

    /** Applies image-node count, output queue size and grab strategy, failing on SDK errors. */
    private void applyAcquisitionSettings(MvsAcquisitionSettings settings) {
        if (handle == null || settings == null) {
            return;
        }
        try {
            if (settings.imageNodeCount() != null) {
                MvsErrorCodes.check(MvCameraControl.MV_CC_SetImageNodeNum(handle, settings.imageNodeCount()),
                        "MV_CC_SetImageNodeNum");
            }
            if (settings.outputQueueSize() != null) {
                MvsErrorCodes.check(MvCameraControl.MV_CC_SetOutputQueueSize(handle, settings.outputQueueSize()),
                        "MV_CC_SetOutputQueueSize");
            }
            if (settings.grabStrategy() != null) {
                MV_GRAB_STRATEGY strategy = switch (settings.grabStrategy()) {
                    case ONE_BY_ONE -> MV_GRAB_STRATEGY.MV_GrabStrategy_OneByOne;
                    case LATEST_IMAGES_ONLY -> MV_GRAB_STRATEGY.MV_GrabStrategy_LatestImagesOnly;
                    case LATEST_IMAGES -> MV_GRAB_STRATEGY.MV_GrabStrategy_LatestImages;
                    case UPCOMING_IMAGE -> MV_GRAB_STRATEGY.MV_GrabStrategy_UpcomingImage;
                };
                MvsErrorCodes.check(MvCameraControl.MV_CC_SetGrabStrategy(handle, strategy),
                        "MV_CC_SetGrabStrategy");
            }
        } catch (MediaV2Exception e) {
            // Rethrown as is, so errors raised by MvsErrorCodes.check keep their own code and
            // message.
            throw e;
        } catch (Exception e) {
            throw new MediaV2Exception(ErrorCode.INVALID_PARAMETER,
                    "Apply MVS acquisition settings failed: " + e.getMessage(), e);
        }
    }

    /**
     * Reads Width and Height from the device and sizes the frame pool for three bytes per pixel;
     * for 1920x1080 that asks for 6,220,800 bytes. On failure only a warning is logged and the
     * previous size stays.
     */
    private void refreshImageInfo() {
        try {
            MVCC_INTVALUE w = new MVCC_INTVALUE();
            MVCC_INTVALUE h = new MVCC_INTVALUE();
            MvsErrorCodes.check(MvCameraControl.MV_CC_GetIntValue(handle, "Width", w), "MV_CC_GetIntValue(Width)");
            MvsErrorCodes.check(MvCameraControl.MV_CC_GetIntValue(handle, "Height", h), "MV_CC_GetIntValue(Height)");
            imageWidth = (int) w.curValue;
            imageHeight = (int) h.curValue;
            recreatePoolIfNeeded(imageWidth * imageHeight * 3);
            log.info("MVS sensor size id={} {}x{}", id, imageWidth, imageHeight);
        } catch (Exception e) {
            log.warn("get Width/Height failed: {}", e.toString());
        }
    }

    private void registerCallback() {
        callback = new CameraImageCallBack() {
            @Override
            public int OnImageCallBack(byte[] imageData, MV_FRAME_OUT_INFO info) {
                // Frames that arrive after grabbing was cleared, and empty calls, are dropped
                // before any allocation; the callback always returns 0.
                if (!grabbing.get() || imageData == null || info == null) {
                    return 0;
                }
                RawFrame frame = null;
                try {
                    int w = resolveWidth(info);
                    int h = resolveHeight(info);
                    if (w <= 0 || h <= 0) {
                        log.warn("MVS bad frame size {}x{}", w, h);
                        return 0;
                    }
                    PixelFormat fmt = MvsPixelConvert.mapPixelType(info.pixelType);
                    // Payload is frameLen clipped to the array length, or the whole array when
                    // frameLen is 0 or negative.
                    int payload = info.frameLen > 0
                            ? Math.min(info.frameLen, imageData.length)
                            : imageData.length;
                    if (payload <= 0) {
                        log.warn("MVS empty payload w={} h={} frameLen={} dataLen={}",
                                w, h, info.frameLen, imageData.length);
                        return 0;
                    }
                    // Reconciles the reported size with the payload, then records it as the
                    // current image size so width() and height() follow the latest frame.
                    FrameSize size = resolveFrameSize(w, h, payload, fmt);
                    w = size.width();
                    h = size.height();
                    imageWidth = w;
                    imageHeight = h;

                    // Diagnostic only for the first frame of the camera's metrics: it counts
                    // non-zero bytes in up to the first 4096 payload bytes and logs the size
                    // fields next to the expected payload.
                    if (metrics.framesDelivered() == 0 && metrics.previewFrames() == 0) {
                        int nonZero = 0;
                        int sample = Math.min(payload, 4096);
                        for (int i = 0; i < sample; i++) {
                            if (imageData[i] != 0) {
                                nonZero++;
                            }
                        }
                        long expectedPayloadBytes = (long) w * h * fmt.bytesPerPixel();
                        log.info("MVS first frame id={} {}x{} fmt={} sdkPixelType={} frameLen={} dataLen={} expectedPayloadBytes={} sampleNonZero={}/{} callbackW={} callbackH={} extendW={} extendH={} (V1-style convert for display)",
                                id, w, h, fmt, info.pixelType, info.frameLen, imageData.length,
                                expectedPayloadBytes, nonZero, sample,
                                info.width & 0xFFFF, info.height & 0xFFFF,
                                info.ExtendWidth, info.ExtendHeight);
                    }

                    // Armed capture takes priority over a running capture: armed frames are
                    // numbered by the buffer size, capture frames by activeCaptureSequence, and
                    // any other frame gets index 0.
                    int left = armRemaining.get();
                    boolean captureInProgress = state() == CameraState.CAPTURING;
                    int sequenceIndex = left > 0 ? armedSequenceIndex()
                            : captureInProgress ? activeCaptureSequence.get() : 0;
                    ResolvedFrameSpec spec = left > 0 || captureInProgress
                            ? activeFrameSpec(left > 0, sequenceIndex) : null;
                    // Exposure and gain metadata come from the requested frame spec, then from the
                    // frame info when positive, then from the session. For example, with no spec
                    // and exposureTime 0, the session exposure is used.
                    Double exposure = spec != null && spec.exposureUs() != null
                            ? spec.exposureUs().doubleValue()
                            : info.exposureTime > 0 ? info.exposureTime
                            : sessionParams.exposureUs();
                    Double gain = spec != null && spec.gainDb() != null
                            ? spec.gainDb().doubleValue()
                            : info.gain > 0 ? info.gain
                            : sessionParams.gainDb();
                    // Only armed frames carry the arm trigger id; others get 0.
                    frame = buildFrame(imageData, payload, w, h, fmt, sequenceIndex,
                            left > 0 ? armTriggerId : 0L, exposure, gain, sessionParams.roi());
                    boolean handedOff = false;
                    // Preview runs only when the rate limit allows; the task takes the pixels from
                    // copyPixels before the frame is handed off below, and the executor's
                    // rejection handler decides what happens when it is busy.
                    if (isPreviewing() && shouldDispatchPreview()) {
                        ThreadPoolExecutor pe = previewExecutor;
                        if (pe != null) {
                            byte[] previewPixels = frame.copyPixels();
                            int previewW = w;
                            int previewH = h;
                            try {
                                pe.execute(() -> {
                                    PreviewPacket preview = previewPacket(previewPixels, previewW, previewH, fmt);
                                    emitPreview(preview.data, preview.data.length, preview.width, preview.height,
                                            preview.format);
                                });
                            } catch (Exception ex) {
                                log.debug("preview dispatch: {}", ex.toString());
                            }
                        }
                    }
                    if (left > 0) {
                        handedOff = handleArmedFrame(frame);
                    } else {
                        handedOff = enqueueFrame(frame, captureInProgress);
                    }
                    // A frame nobody took is closed here, and any throwable also closes the frame,
                    // so it is never left open.
                    if (!handedOff) {
                        frame.close();
                    }
                } catch (Throwable t) {
                    if (frame != null) {
                        frame.close();
                    }
                    log.warn("MVS callback error: {}", t.toString());
                }
                return 0;
            }
        };
        int ret = MvCameraControl.MV_CC_RegisterImageCallBack(handle, callback);
        MvsErrorCodes.check(ret, "MV_CC_RegisterImageCallBack");
    }

    private void registerExceptionCallback() {
        // Only the first exception after an open acts: it stops frame acceptance, moves the state
        // to ERROR and fires DISCONNECTED once.
        exceptionCallback = exceptionCode -> {
            if (disconnected.compareAndSet(false, true)) {
                String message = "MVS device exception: " + MvsErrorCodes.describe(exceptionCode);
                grabbing.set(false);
                setState(CameraState.ERROR);
                fireEvent(CameraEventType.DISCONNECTED, message);
                log.warn("Camera {} disconnected: {}", id, message);
            }
            return 0;
        };
        int ret = MvCameraControl.MV_CC_RegisterExceptionCallBack(handle, exceptionCallback);
        MvsErrorCodes.check(ret, "MV_CC_RegisterExceptionCallBack");
    }

    /**
     * Uses the low 16 bits of the width field and falls back to ExtendWidth when they are zero;
     * for example, width 0 with ExtendWidth 4096 gives 4096.
     */
    static int resolveWidth(MV_FRAME_OUT_INFO info) {
        int width = info.width & 0xFFFF;
        if (width <= 0 && info.ExtendWidth > 0) {
            return info.ExtendWidth;
        }
        return width;
    }

    static int resolveHeight(MV_FRAME_OUT_INFO info) {
        int height = info.height & 0xFFFF;
        if (height <= 0 && info.ExtendHeight > 0) {
            return info.ExtendHeight;
        }
        return height;
    }

    /**
     * Delegates to the static rule with the current image size and logs a warning whenever the
     * size was corrected.
     */
    private FrameSize resolveFrameSize(int w, int h, int payload, PixelFormat fmt) {
        FrameSize resolved = resolveFrameSize(w, h, payload, fmt, imageWidth, imageHeight);
        if (resolved.width() != w || resolved.height() != h) {
            log.warn("MVS frame size mismatch id={} callback={}x{} payload={} fmt={}; using sensor size {}x{}",
                    id, w, h, payload, fmt, imageWidth, imageHeight);
        }
        return resolved;
    }

    /**
     * Only for one-byte formats: when the payload exceeds the callback plane and equals the sensor
     * plane, the sensor size wins. For example, callback 1920x1080 (2,073,600 bytes) with sensor
     * 2448x2048 and a payload of 5,013,504 bytes gives 2448x2048; every other case keeps the
     * callback size.
     */
    static FrameSize resolveFrameSize(int w, int h, int payload, PixelFormat fmt, int sensorWidth, int sensorHeight) {
        boolean exactOneByteFormat = fmt == PixelFormat.MONO8
                || fmt == PixelFormat.BAYER_RG8
                || fmt == PixelFormat.BAYER_GB8
                || fmt == PixelFormat.BAYER_BG8
                || fmt == PixelFormat.BAYER_GR8;
        if (exactOneByteFormat && payload > 0 && h > 0) {
            long callbackPlane = (long) w * h;
            long sensorPlane = (long) sensorWidth * sensorHeight;
            if (payload > callbackPlane && sensorPlane > 0 && payload == sensorPlane) {
                return new FrameSize(sensorWidth, sensorHeight);
            }
            return new FrameSize(w, h);
        }
        return new FrameSize(w, h);
    }

    record FrameSize(int width, int height) {}

    /**
     * The buffer size is the index the next armed frame will take.
     */
    private int armedSequenceIndex() {
        synchronized (armBuffer) {
            return armBuffer.size();
        }
    }

    /**
     * Returns null when there is no request or the index is outside its frame count, so the
     * callback then falls back to the frame info and the session values.
     */
    private ResolvedFrameSpec activeFrameSpec(boolean armed, int sequenceIndex) {
        CaptureRequest request = armed ? armRequest : activeCaptureRequest;
        if (request == null || sequenceIndex < 0 || sequenceIndex >= request.frameCount()) {
            return null;
        }
        return request.resolve(sequenceIndex);
    }

    /**
     * Outside a capture the oldest frame is evicted before each offer, so the queue never grows
     * past its size at the time the capture started. During a capture the offer is tried first,
     * and eviction happens only when the queue is full, counted as a drop; false goes back to the
     * caller, which closes the frame.
     */
    private boolean enqueueFrame(RawFrame frame, boolean capturing) {
        if (!capturing) {
            RawFrame stale = queue.poll();
            if (stale != null) {
                stale.close();
            }
            return queue.offer(frame);
        }
        if (queue.offer(frame)) {
            return true;
        }
        RawFrame stale = queue.poll();
        if (stale != null) {
            stale.close();
        }
        metrics.onFrameDropped();
        return queue.offer(frame);
    }

    /**
     * Closes every queued frame; used wherever older frames must not reach a later grabOne.
     */
    private void clearQueuedFrames() {
        RawFrame frame;
        while ((frame = queue.poll()) != null) {
            frame.close();
        }
    }

    /**
     * Returns false, so the caller closes the frame, when no arm is active or the buffer already
     * holds the requested count. For frameCount 3: frame 0 schedules spec 1, frame 1 schedules
     * spec 2, and frame 2 drops the count to 0 and completes a group of three.
     */
    private boolean handleArmedFrame(RawFrame frame) {
        CaptureRequest req = armRequest;
        if (req == null) {
            return false;
        }
        synchronized (armBuffer) {
            int idx = armBuffer.size();
            if (idx >= req.frameCount()) {
                return false;
            }
            armBuffer.add(frame);
            int remaining = armRemaining.decrementAndGet();
            if (remaining == 0) {
                // The buffer is copied and cleared and armRequest nulled while the monitor is
                // held, so no later frame can join the finished group.
                List<RawFrame> done = new ArrayList<>(armBuffer);
                armBuffer.clear();
                armRequest = null;
                // The armed values were written straight to the device; the session's go back
                // before the group is handed on, as after a non-sticky capture.
                if (handle != null) {
                    MvCameraControl.MV_CC_SetFloatValue(handle, "ExposureTime", (float) sessionParams.exposureUs());
                    MvCameraControl.MV_CC_SetFloatValue(handle, "Gain", (float) sessionParams.gainDb());
                }
                FrameGroup group = new FrameGroup(id, armTriggerId, System.nanoTime(), done, true);
                completeArmedIfPresent(group);
            } else if (idx + 1 < req.frameCount()) {
                ResolvedFrameSpec next = req.resolve(idx + 1);
                // The next frame's exposure and gain are written through the command queue,
                // keeping the device writes off the callback thread; errors are only logged.
                commandQueue.offer(() -> {
                    try {
                        if (handle == null) return;
                        if (next.exposureUs() != null) {
                            MvCameraControl.MV_CC_SetFloatValue(handle, "ExposureTime", next.exposureUs().floatValue());
                        }
                        if (next.gainDb() != null) {
                            MvCameraControl.MV_CC_SetFloatValue(handle, "Gain", next.gainDb().floatValue());
                        }
                    } catch (Exception e) {
                        log.debug("arm next frame param: {}", e.toString());
                    }
                });
            }
            return true;
        }
    }

    /**
     * The flag is raised before StartGrabbing so the first frames are not dropped; on a failed
     * start it is cleared again and check reports the error.
     */
    private void startGrabbing() {
        grabbing.set(true);
        int ret = MvCameraControl.MV_CC_StartGrabbing(handle);
        if (ret != MvsErrorCodes.MV_OK) {
            grabbing.set(false);
            MvsErrorCodes.check(ret, "MV_CC_StartGrabbing");
        }
        log.info("MV_CC_StartGrabbing id={} ret={} (0=OK)", id, ret);
    }

    /**
     * The flag drops first so callbacks still in flight discard their frames, then the queue is
     * emptied of frames from before the stop.
     */
    private void stopGrabbing() {
        grabbing.set(false);
        if (handle != null) {
            try { MvCameraControl.MV_CC_StopGrabbing(handle); } catch (Exception ignored) {}
        }
        clearQueuedFrames();
    }

    /**
     * The pixel format is applied first and throws while armed. All other failures
     * are only logged.
     */
    @Override
    protected void applySessionParams(SessionParams params) {
        if (handle == null) {
            return;
        }
        // Set when the geometry changed, so grabbing is restarted afterwards and the frames of the
        // old geometry are cleared.
        boolean needRestart = false;
        applyPixelFormatIfChanged(params.pixelFormat());
        try {
            // Auto exposure is switched off before the value is written; the cache is updated only
            // when both calls return without throwing.
            MvCameraControl.MV_CC_SetEnumValueByString(handle, "ExposureAuto", "Off");
            MvCameraControl.MV_CC_SetFloatValue(handle, "ExposureTime", (float) params.exposureUs());
            featureCache.put("ExposureTime", params.exposureUs());
        } catch (Exception e) {
            log.debug("set ExposureTime: {}", e.toString());
        }
        try {
            MvCameraControl.MV_CC_SetEnumValueByString(handle, "GainAuto", "Off");
            MvCameraControl.MV_CC_SetFloatValue(handle, "Gain", (float) params.gainDb());
            featureCache.put("Gain", params.gainDb());
        } catch (Exception e) {
            log.debug("set Gain: {}", e.toString());
        }
        Roi r = params.roi();
        // Within a capture on a session without ROI, a per-frame ROI is undone to the geometry
        // the device had before the capture.
        if (r == null && isCapturing() && geometryBeforeCapture != null
                && !geometryBeforeCapture.equals(deviceGeometry())) {
            r = geometryBeforeCapture;
        }
        // A real ROI is aligned with alignTo(8) before being written; the full marker instead
        // resets the offsets to 0 and writes WidthMax and HeightMax, skipping sizes that read as
        // 0. A null ROI outside a capture leaves the geometry as it is.
        if (r != null && !r.isFullMarker()) {
            needRestart = true;
            applyRoi(r.alignTo(8));
        } else if (r != null && r.isFullMarker()) {
            needRestart = true;
            try {
                if (grabbing.get()) {
                    MvCameraControl.MV_CC_StopGrabbing(handle);
                    grabbing.set(false);
                }
                MVCC_INTVALUE maxW = new MVCC_INTVALUE();
                MVCC_INTVALUE maxH = new MVCC_INTVALUE();
                MvCameraControl.MV_CC_GetIntValue(handle, "WidthMax", maxW);
                MvCameraControl.MV_CC_GetIntValue(handle, "HeightMax", maxH);
                MvCameraControl.MV_CC_SetIntValue(handle, "OffsetX", 0L);
                MvCameraControl.MV_CC_SetIntValue(handle, "OffsetY", 0L);
                if (maxW.curValue > 0) {
                    MvCameraControl.MV_CC_SetIntValue(handle, "Width", maxW.curValue);
                }
                if (maxH.curValue > 0) {
                    MvCameraControl.MV_CC_SetIntValue(handle, "Height", maxH.curValue);
                }
                refreshImageInfo();
            } catch (Exception e) {
                log.debug("full ROI: {}", e.toString());
            }
        }
        // Each extra feature is written separately, so one failing feature is logged and does not
        // stop the others.
        for (Map.Entry<String, Object> e : params.features().entrySet()) {
            try {
                setFeature(e.getKey(), e.getValue());
            } catch (Exception ex) {
                log.debug("feature {}: {}", e.getKey(), ex.toString());
            }
        }
        // Also restarts grabbing whenever it is stopped, even without a geometry change; queued
        // frames are dropped first so a following grab sees only new frames.
        if (needRestart || !grabbing.get()) {
            try {
                clearQueuedFrames();
                if (!grabbing.get()) {
                    MvCameraControl.MV_CC_StartGrabbing(handle);
                    grabbing.set(true);
                }
            } catch (Exception e) {
                log.warn("restart grabbing: {}", e.toString());
            }
        }
    }

    /**
     * A null format means MONO8. The request is a no-op if it matches the applied format and
     * rejected while armed. appliedPixelFormat changes only after the SDK accepts the new
     * value. Grabbing restarts in finally even on failure.
     */
    private void applyPixelFormatIfChanged(PixelFormat requested) {
        PixelFormat target = requested != null ? requested : PixelFormat.MONO8;
        if (target == appliedPixelFormat) {
            return;
        }
        if (isArmed()) {
            throw new MediaV2Exception(ErrorCode.ILLEGAL_STATE,
                    "Cannot change PixelFormat while capture is active on " + id);
        }
        boolean restart = grabbing.get();
        if (restart) {
            stopGrabbing();
        }
        try {
            String sdkFormat = toSdkPixelFormatName(target);
            int ret = MvCameraControl.MV_CC_SetEnumValueByString(handle, "PixelFormat", sdkFormat);
            MvsErrorCodes.check(ret, "MV_CC_SetEnumValueByString(PixelFormat=" + sdkFormat + ")");
            // The size is re-read after the switch so the frame-size checks and the pool follow
            // the new format.
            refreshImageInfo();
            appliedPixelFormat = target;
            // Frames queued in the old format are discarded so no caller receives them after the
            // switch.
            clearQueuedFrames();
            log.info("MVS PixelFormat switched id={} sdkFormat={} internalFormat={} size={}x{}",
                    id, sdkFormat, target, imageWidth, imageHeight);
        } finally {
            if (restart) {
                startGrabbing();
            }
        }
    }

    /**
     * A null format maps like MONO8, and UNKNOWN is rejected with INVALID_PARAMETER instead of
     * being sent to the device.
     */
    static String toSdkPixelFormatName(PixelFormat format) {
        PixelFormat target = format != null ? format : PixelFormat.MONO8;
        return switch (target) {
            case MONO8 -> "Mono8";
            case MONO10 -> "Mono10";
            case MONO12 -> "Mono12";
            case MONO16 -> "Mono16";
            case BAYER_RG8 -> "BayerRG8";
            case BAYER_GB8 -> "BayerGB8";
            case BAYER_BG8 -> "BayerBG8";
            case BAYER_GR8 -> "BayerGR8";
            case RGB8 -> "RGB8Packed";
            case BGR8 -> "BGR8Packed";
            case YUV422_YUYV -> "YUV422_YUYV_Packed";
            case UNKNOWN -> throw new MediaV2Exception(ErrorCode.INVALID_PARAMETER,
                    "Cannot set MVS PixelFormat to UNKNOWN");
        };
    }

    /** The PFNC pixel-type number of a PixelFormat entry; UNKNOWN for any other. */
    static PixelFormat fromSdkPixelFormat(int code) {
        return switch (code) {
            case 0x01080001 -> PixelFormat.MONO8;
            case 0x01100003 -> PixelFormat.MONO10;
            case 0x01100005 -> PixelFormat.MONO12;
            case 0x01100007 -> PixelFormat.MONO16;
            case 0x01080009 -> PixelFormat.BAYER_RG8;
            case 0x0108000A -> PixelFormat.BAYER_GB8;
            case 0x0108000B -> PixelFormat.BAYER_BG8;
            case 0x01080008 -> PixelFormat.BAYER_GR8;
            case 0x02180014 -> PixelFormat.RGB8;
            case 0x02180015 -> PixelFormat.BGR8;
            case 0x02100032 -> PixelFormat.YUV422_YUYV;
            default -> PixelFormat.UNKNOWN;
        };
    }

    /** OffsetX, OffsetY, Width and Height as the device holds them; null if one cannot be read. */
    private Roi deviceGeometry() {
        long[] v = new long[4];
        String[] names = {"OffsetX", "OffsetY", "Width", "Height"};
        for (int i = 0; i < names.length; i++) {
            MVCC_INTVALUE value = new MVCC_INTVALUE();
            if (MvCameraControl.MV_CC_GetIntValue(handle, names[i], value) != MvsErrorCodes.MV_OK) {
                return null;
            }
            v[i] = value.curValue;
        }
        // The four longs are narrowed to int for the Roi.
        return new Roi((int) v[0], (int) v[1], (int) v[2], (int) v[3]);
    }

    /**
     * Grabbing is stopped because geometry cannot change while it runs; it is not restarted here,
     * because applySessionParams does that after all writes. A failure at any step is logged and
     * the remaining writes are skipped.
     */
    private void applyRoi(Roi roi) {
        try {
            if (grabbing.get()) {
                MvCameraControl.MV_CC_StopGrabbing(handle);
                grabbing.set(false);
            }
            // Offset plus size may not pass the sensor, so the offsets go to 0 before the sizes
            // and take their values after them.
            MvCameraControl.MV_CC_SetIntValue(handle, "OffsetX", 0L);
            MvCameraControl.MV_CC_SetIntValue(handle, "OffsetY", 0L);
            MvCameraControl.MV_CC_SetIntValue(handle, "Width", roi.width());
            MvCameraControl.MV_CC_SetIntValue(handle, "Height", roi.height());
            MvCameraControl.MV_CC_SetIntValue(handle, "OffsetX", roi.x());
            MvCameraControl.MV_CC_SetIntValue(handle, "OffsetY", roi.y());
            // Re-reads the size the device actually applied, which may differ from the request.
            refreshImageInfo();
        } catch (Exception e) {
            log.warn("set ROI failed: {}", e.toString());
        }
    }

    @Override
    protected void doApplyTrigger(TriggerSettings settings) {
        if (handle == null || settings == null) {
            return;
        }
        try {
            switch (settings.mode()) {
                case CONTINUOUS, POLLING -> {
                    MvCameraControl.MV_CC_SetEnumValueByString(handle, "TriggerMode", "Off");
                }
                case SOFTWARE_TRIGGER -> {
                    MvCameraControl.MV_CC_SetEnumValueByString(handle, "TriggerMode", "On");
                    MvCameraControl.MV_CC_SetEnumValueByString(handle, "TriggerSource", "Software");
                }
                case HARDWARE_TRIGGER -> {
                    MvCameraControl.MV_CC_SetEnumValueByString(handle, "TriggerMode", "On");
                    String line = settings.hardwareLine() != null ? settings.hardwareLine() : "Line0";
                    MvCameraControl.MV_CC_SetEnumValueByString(handle, "TriggerSource", line);
                    applyActivation(settings.activation());
                }
                default -> {
                }
            }
            if (settings.delayUs() > 0) {
                try {
                    MvCameraControl.MV_CC_SetFloatValue(handle, "TriggerDelay", (float) settings.delayUs());
                } catch (Exception ignored) {
                }
            }
            if (settings.debounceUs() > 0) {
                try {
                    // The fallback to LineDebouncerH runs only when the first write throws.
                    MvCameraControl.MV_CC_SetFloatValue(handle, "LineDebouncerTime", (float) settings.debounceUs());
                } catch (Exception ignored) {
                    try {
                        MvCameraControl.MV_CC_SetFloatValue(handle, "LineDebouncerH", (float) settings.debounceUs());
                    } catch (Exception ignored2) {
                    }
                }
            }
            // The cache records the capture mode name, not the device's TriggerMode value.
            featureCache.put("TriggerMode", settings.mode().name());
        } catch (Exception e) {
            log.warn("apply trigger failed: {}", e.toString());
        }
    }

    /**
     * A null activation leaves the device value unchanged; a write failure is only logged at
     * debug.
     */
    private void applyActivation(TriggerActivation activation) {
        if (activation == null) {
            return;
        }
        String v = switch (activation) {
            case RISING_EDGE -> "RisingEdge";
            case FALLING_EDGE -> "FallingEdge";
            case LEVEL_HIGH -> "LevelHigh";
            case LEVEL_LOW -> "LevelLow";
            case ANY_EDGE -> "AnyEdge";
        };
        try {
            MvCameraControl.MV_CC_SetEnumValueByString(handle, "TriggerActivation", v);
        } catch (Exception e) {
            log.debug("TriggerActivation: {}", e.toString());
        }
    }

    @Override
    protected void doApplyGige(GigeSettings g) {
        if (handle == null || g == null) {
            return;
        }
        try {
            if (g.packetSize() != null) {
                MvCameraControl.MV_CC_SetIntValue(handle, "GevSCPSPacketSize", g.packetSize().intValue());
                featureCache.put("GevSCPSPacketSize", g.packetSize());
            }
            if (g.interPacketDelay() != null) {
                MvCameraControl.MV_CC_SetIntValue(handle, "GevSCPD", g.interPacketDelay().intValue());
                featureCache.put("GevSCPD", g.interPacketDelay());
            }
            if (g.heartbeatTimeoutMs() != null) {
                MvCameraControl.MV_CC_SetIntValue(handle, "GevHeartbeatTimeout", g.heartbeatTimeoutMs().intValue());
            }
            if (g.resend() != null) {
                try {
                    MvCameraControl.MV_CC_SetBoolValue(handle, "GevGVSPExtendedIDMode", g.resend().intValue() != 0);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            log.warn("GigE settings: {}", e.toString());
        }
    }

    /**
     * Width and Height are re-read because a loaded user set may change them, and the session
     * params take the set's exposure, gain, geometry and pixel format from the device, so later
     * captures keep them.
     */
    @Override
    protected void doLoadUserSet(int index) {
        if (handle == null) {
            return;
        }
        try {
            MvCameraControl.MV_CC_SetEnumValue(handle, "UserSetSelector", index);
            MvCameraControl.MV_CC_SetCommandValue(handle, "UserSetLoad");
            refreshImageInfo();
            // One value holder is reused for both float reads, and each session field changes only
            // when its read returns MV_OK.
            MVCC_FLOATVALUE value = new MVCC_FLOATVALUE();
            if (MvCameraControl.MV_CC_GetFloatValue(handle, "ExposureTime", value) == MvsErrorCodes.MV_OK) {
                sessionParams.exposureUs(value.curValue);
            }
            if (MvCameraControl.MV_CC_GetFloatValue(handle, "Gain", value) == MvsErrorCodes.MV_OK) {
                sessionParams.gainDb(value.curValue);
            }
            MVCC_ENUMVALUE format = new MVCC_ENUMVALUE();
            if (MvCameraControl.MV_CC_GetEnumValue(handle, "PixelFormat", format) == MvsErrorCodes.MV_OK) {
                // A format code outside the known table becomes UNKNOWN.
                appliedPixelFormat = fromSdkPixelFormat(format.curValue);
                sessionParams.pixelFormat(appliedPixelFormat);
            }
            sessionParams.roi(deviceGeometry());
            log.info("UserSetLoad index={}", index);
        } catch (Exception e) {
            throw new MediaV2Exception(ErrorCode.INVALID_PARAMETER, "UserSetLoad failed: " + e.getMessage(), e);
        }
    }

    @Override
    protected void doSaveUserSet(int index) {
        if (handle == null) {
            return;
        }
        try {
            MvCameraControl.MV_CC_SetEnumValue(handle, "UserSetSelector", index);
            MvCameraControl.MV_CC_SetCommandValue(handle, "UserSetSave");
            log.info("UserSetSave index={}", index);
        } catch (Exception e) {
            throw new MediaV2Exception(ErrorCode.INVALID_PARAMETER, "UserSetSave failed: " + e.getMessage(), e);
        }
    }

    @Override
    protected void doSoftwareTrigger() {
        if (handle == null) {
            return;
        }
        try {
            MvCameraControl.MV_CC_SetCommandValue(handle, "TriggerSoftware");
        } catch (Exception e) {
            log.warn("TriggerSoftware failed: {}", e.toString());
        }
    }

    @Override
    protected void beforeCaptureSequence(CaptureRequest request) {
        activeCaptureRequest = request;
        activeCaptureSequence.set(0);
        geometryBeforeCapture = sessionParams.roi() == null ? deviceGeometry() : null;
        clearQueuedFrames();
        // In free-running modes, wait briefly for a frame already in flight and drop it.
        if (triggerSettings.mode() == CaptureMode.CONTINUOUS || triggerSettings.mode() == CaptureMode.POLLING) {
            try {
                // Waits up to 30 ms for one more frame and closes it if it comes.
                RawFrame stale = queue.poll(30, TimeUnit.MILLISECONDS);
                if (stale != null) {
                    stale.close();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    protected void afterFrameInSequence(int index, CaptureRequest request) {
        activeCaptureSequence.set(index);
        clearQueuedFrames();
        try {
            Thread.sleep(2);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void doArmHardware(CaptureRequest request) {
        // Grabbing pauses while the arm is set up, so a frame read out with the earlier settings
        // (one whose callback is still running) is never taken as the armed frame 0.
        boolean restart = grabbing.get();
        if (restart) {
            stopGrabbing();
        }
        // Switches to a hardware trigger on the configured line, then writes frame 0's exposure
        // and gain straight to the device; handleArmedFrame restores the session values once the
        // group is complete.
        applyTrigger(triggerSettings.hardware(triggerSettings.hardwareLine()));
        ResolvedFrameSpec first = request.resolve(0);
        try {
            if (first.exposureUs() != null) {
                MvCameraControl.MV_CC_SetFloatValue(handle, "ExposureTime", first.exposureUs().floatValue());
            }
            if (first.gainDb() != null) {
                MvCameraControl.MV_CC_SetFloatValue(handle, "Gain", first.gainDb().floatValue());
            }
        } catch (Exception ignored) {}
        // Frames left from an earlier arm are closed before the new arm state is set.
        synchronized (armBuffer) {
            for (RawFrame f : armBuffer) {
                f.close();
            }
            armBuffer.clear();
        }
        armRequest = request;
        armTriggerId = nextTriggerId();
        // The count is set last, after request and trigger id, so the callback only starts routing
        // frames once everything it reads is in place.
        armRemaining.set(request.frameCount());
        clearQueuedFrames();
        if (restart) {
            startGrabbing();
        }
        cancelArmWatchdog();
        armExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "mvs-arm-" + id);
            t.setDaemon(true);
            return t;
        });
        // Defaults to 5 seconds. If frames are still missing when it expires, the watchdog clears
        // the arm state, closes the partial frames, calls disarmCapture and counts a capture
        // failure; cancellation interrupts its sleep.
        Duration timeout = request.timeout() != null ? request.timeout() : Duration.ofSeconds(5);
        armWatchdog = armExecutor.submit(() -> {
            try {
                Thread.sleep(timeout.toMillis());
                if (armRemaining.get() > 0) {
                    log.warn("armCapture timeout on {}", id);
                    armRemaining.set(0);
                    armRequest = null;
                    synchronized (armBuffer) {
                        for (RawFrame pending : armBuffer) {
                            pending.close();
                        }
                        armBuffer.clear();
                    }
                    disarmCapture();
                    metrics.onCaptureFail();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    @Override
    protected void doDisarmHardware() {
        armRemaining.set(0);
        armRequest = null;
        cancelArmWatchdog();
        synchronized (armBuffer) {
            for (RawFrame f : armBuffer) {
                f.close();
            }
            armBuffer.clear();
        }
    }

    /**
     * Interrupts a sleeping watchdog and shuts its thread down; safe to call when nothing is
     * armed.
     */
    private void cancelArmWatchdog() {
        if (armWatchdog != null) {
            armWatchdog.cancel(true);
            armWatchdog = null;
        }
        if (armExecutor != null) {
            armExecutor.shutdownNow();
            armExecutor = null;
        }
    }

    /**
     * shutdownNow discards preview tasks that have not run yet.
     */
    private void stopPreviewExecutor() {
        ThreadPoolExecutor pe = previewExecutor;
        if (pe != null) {
            pe.shutdownNow();
            previewExecutor = null;
        }
    }

    /**
     * Chooses the SDK setter from the Java type: Float/Double as float, Integer/Long as long,
     * Boolean, or String as an enum with a plain-string retry when the enum write throws. Values
     * of any other type are cached without a device write, and any failure becomes
     * INVALID_PARAMETER with the cache left unchanged.
     */
    private void setFeature(String name, Object value) {
        if (handle == null || name == null) {
            return;
        }
        try {
            if (value instanceof Float || value instanceof Double) {
                MvsErrorCodes.check(MvCameraControl.MV_CC_SetFloatValue(handle, name, ((Number) value).floatValue()),
                        "MV_CC_SetFloatValue(" + name + ")");
            } else if (value instanceof Integer || value instanceof Long) {
                MvsErrorCodes.check(MvCameraControl.MV_CC_SetIntValue(handle, name, ((Number) value).longValue()),
                        "MV_CC_SetIntValue(" + name + ")");
            } else if (value instanceof Boolean) {
                MvsErrorCodes.check(MvCameraControl.MV_CC_SetBoolValue(handle, name, (Boolean) value),
                        "MV_CC_SetBoolValue(" + name + ")");
            } else if (value instanceof String) {
                try {
                    MvsErrorCodes.check(MvCameraControl.MV_CC_SetEnumValueByString(handle, name, (String) value),
                            "MV_CC_SetEnumValueByString(" + name + ")");
                } catch (Exception e) {
                    MvsErrorCodes.check(MvCameraControl.MV_CC_SetStringValue(handle, name, (String) value),
                            "MV_CC_SetStringValue(" + name + ")");
                }
            }
            featureCache.put(name, value);
        } catch (Exception e) {
            throw new MediaV2Exception(ErrorCode.INVALID_PARAMETER,
                    "set feature " + name + " failed: " + e.getMessage(), e);
        }
    }

    @Override
    protected RawFrame grabOne(ResolvedFrameSpec spec, int sequenceIndex, long triggerId, Duration timeout) {
        long deadline = System.nanoTime() + (timeout != null ? timeout.toNanos() : Duration.ofSeconds(3).toNanos());
        while (System.nanoTime() < deadline) {
            try {
                long waitMs = Math.max(1, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
                RawFrame frame = queue.poll(Math.min(waitMs, 100), TimeUnit.MILLISECONDS);
                if (frame != null) {
                    return frame;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new MediaV2Exception(ErrorCode.INTERNAL, "Interrupted", e);
            }
        }
        throw new MediaV2Exception(ErrorCode.CAPTURE_TIMEOUT,
                "MVS capture timeout seq=" + sequenceIndex + " mode=" + triggerSettings.mode()
                        + " (" + MvsErrorCodes.describe(MvsErrorCodes.MV_E_TIMEOUT) + ")");
    }

    @Override
    protected RawFrame tryGrabStale(Duration timeout) {
        try {
            long ms = timeout != null ? Math.max(1, timeout.toMillis()) : 5;
            return queue.poll(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Override
    protected void doStartPreview(PreviewConfig config) {
        if (handle == null) {
            return;
        }
        activePreviewConfig = config != null ? config : PreviewConfig.defaults();
        if (previewExecutor == null || previewExecutor.isShutdown()) {
            previewExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(2),
                    r -> {
                        Thread t = new Thread(r, "mvs-preview-" + id);
                        t.setDaemon(true);
                        return t;
                    },
                    (task, executor) -> {
                        if (executor.isShutdown()) {
                            metrics.onPreviewDropped();
                            return;
                        }
                        Runnable discarded = executor.getQueue().poll();
                        if (discarded != null) {
                            metrics.onPreviewDropped();
                        }
                        if (!executor.getQueue().offer(task)) {
                            metrics.onPreviewDropped();
                        }
                    });
        }
        // Trigger mode is switched off only when no arm is pending and the mode is free-running,
        // so previewing never disturbs an armed hardware trigger.
        if (armRemaining.get() <= 0) {
            try {
                if (triggerSettings.mode() == CaptureMode.CONTINUOUS || triggerSettings.mode() == CaptureMode.POLLING) {
                    MvCameraControl.MV_CC_SetEnumValueByString(handle, "TriggerMode", "Off");
                }
            } catch (Exception e) {
                log.debug("preview TriggerMode: {}", e.toString());
            }
        }
        if (!grabbing.get()) {
            startGrabbing();
        }
    }

    @Override
    protected void doStopPreview() {
        stopPreviewExecutor();
    }

    private record PreviewPacket(byte[] data, int width, int height, PixelFormat format) {}

    /**
     * Only Bayer 8-bit data of exactly width*height bytes that exceeds the configured limits is
     * reduced; everything else passes through unchanged.
     */
    private PreviewPacket previewPacket(byte[] source, int width, int height, PixelFormat format) {
        if (!isBayer8(format) || source.length != width * height) {
            return new PreviewPacket(source, width, height, format);
        }
        PreviewConfig cfg = activePreviewConfig;
        int maxW = cfg != null ? cfg.maxWidth() : 0;
        int maxH = cfg != null ? cfg.maxHeight() : 0;
        if (maxW <= 0 || maxH <= 0 || (width <= maxW && height <= maxH)) {
            return new PreviewPacket(source, width, height, format);
        }
        // The factor is the rounded-up ratio, raised to the next even number and to at least 2.
        // For 5472x3648 with a limit of 1920x1080: max(3, 4) = 4, so the factor is 4 and the
        // output is 1368x912; a ratio of 3 also gives 4.
        int required = Math.max((width + maxW - 1) / maxW, (height + maxH - 1) / maxH);
        // An even decimation factor keeps the Bayer pattern phase intact.
        int factor = Math.max(2, (required + 1) & ~1);
        int outW = width / factor;
        int outH = height / factor;
        // When the reduction would leave fewer than 2 pixels on either side, the full frame is
        // sent instead.
        if (outW < 2 || outH < 2) {
            return new PreviewPacket(source, width, height, format);
        }
        byte[] reduced = new byte[outW * outH];
        for (int y = 0; y < outH; y++) {
            int srcRow = y * factor * width;
            int dstRow = y * outW;
            // Each output pixel is the source pixel at (x*factor, y*factor).
            for (int x = 0; x < outW; x++) {
                reduced[dstRow + x] = source[srcRow + x * factor];
            }
        }
        return new PreviewPacket(reduced, outW, outH, format);
    }

    private static boolean isBayer8(PixelFormat format) {
        return format == PixelFormat.BAYER_RG8 || format == PixelFormat.BAYER_GB8
                || format == PixelFormat.BAYER_BG8 || format == PixelFormat.BAYER_GR8;
    }

    /**
     * The interval is 1e9 / max(0.1, fps) nanoseconds; 15 fps gives 66,666,666 ns, and fps 0 is
     * capped to one frame per 10 seconds. When callbacks race, the compareAndSet lets exactly one
     * of them win each interval.
     */
    private boolean shouldDispatchPreview() {
        PreviewConfig cfg = activePreviewConfig;
        double fps = cfg != null ? cfg.maxFps() : PreviewConfig.defaults().maxFps();
        long interval = (long) (1_000_000_000D / Math.max(0.1D, fps));
        long now = System.nanoTime();
        for (;;) {
            long previous = lastPreviewDispatchNanos.get();
            if (now - previous < interval) {
                return false;
            }
            if (lastPreviewDispatchNanos.compareAndSet(previous, now)) {
                return true;
            }
        }
    }

    /**
     * Left empty, so the image callback keeps dispatching preview frames during captures.
     */
    @Override
    protected void pausePreviewForCapture() {}

    @Override
    protected void resumePreviewAfterCapture() {}

    /**
     * Last size read from the device or taken from the latest callback frame.
     */
    @Override
    public int width() {
        return imageWidth;
    }

    @Override
    public int height() {
        return imageHeight;
    }

    @Override
    public FeatureAccess features() {
        return features;
    }

    /**
     * A fixed list of capability names; any other name returns false.
     */
    @Override
    public boolean supports(String capability) {
        return switch (capability) {
            case "capture", "preview", "roi", "multi_exposure", "features",
                 "hardware_trigger", "software_trigger", "gige", "userset",
                 "arm_capture", "reconnect", "binning", "reverse", "gamma", "line_io" -> true;
            default -> false;
        };
    }

    @Override
    protected void fillStatus(Map<String, Object> status) {
        status.put("backend", "mvs");
        status.put("grabbing", grabbing.get());
        status.put("queueSize", queue.size());
        status.put("armRemaining", armRemaining.get());
        status.put("sdk", MvsNativeLoader.isAvailable());
        status.put("connected", handle != null && MvCameraControl.MV_CC_IsDeviceConnected(handle));
        status.put("disconnected", disconnected.get());
        status.put("nativeSource", MvsNativeLoader.loadSource());
        status.put("transport", deviceTransportHint());
        status.put("acquisition", acquisitionSettings.toString());
        status.put("width", imageWidth);
        status.put("height", imageHeight);
    }
}
