/*
 * Base class that keeps one camera's settings, lifecycle state, live preview, one-shot capture and
 * armed hardware-trigger capture consistent, while subclasses supply device I/O through hooks such
 * as doOpen, applySessionParams, grabOne and doStartPreview. Setters record values in the shared
 * SessionParams, TriggerSettings and GigeSettings objects and push them to the device only while
 * it is open; open and reconnectOnce replay all three in the order params, trigger, GigE. Most
 * state-changing calls run under the single lock object, and each state change is reported to
 * registered listeners through setState and fireEvent. Captured pixels are copied into leases from
 * a lazily built FrameBufferPool that grows when a frame needs more room.
 */
package io.github.solrevia.vision.media.v2.internal;

import io.github.solrevia.vision.media.v2.api.Camera;
import io.github.solrevia.vision.media.v2.api.CameraOptions;
import io.github.solrevia.vision.media.v2.api.CameraRef;
import io.github.solrevia.vision.media.v2.api.CameraState;
import io.github.solrevia.vision.media.v2.api.ReconnectPolicy;
import io.github.solrevia.vision.media.v2.capture.CaptureRequest;
import io.github.solrevia.vision.media.v2.error.ErrorCode;
import io.github.solrevia.vision.media.v2.error.MediaV2Exception;
import io.github.solrevia.vision.media.v2.event.CameraEvent;
import io.github.solrevia.vision.media.v2.event.CameraEventListener;
import io.github.solrevia.vision.media.v2.event.CameraEventType;
import io.github.solrevia.vision.media.v2.frame.FrameGroup;
import io.github.solrevia.vision.media.v2.frame.PixelFormat;
import io.github.solrevia.vision.media.v2.frame.RawFrame;
import io.github.solrevia.vision.media.v2.frame.Roi;
import io.github.solrevia.vision.media.v2.metric.CameraMetrics;
import io.github.solrevia.vision.media.v2.param.FeatureAccess;
import io.github.solrevia.vision.media.v2.param.GigeSettings;
import io.github.solrevia.vision.media.v2.param.SessionParams;
import io.github.solrevia.vision.media.v2.pool.BufferLease;
import io.github.solrevia.vision.media.v2.pool.FrameBufferPool;
import io.github.solrevia.vision.media.v2.preview.PreviewConfig;
import io.github.solrevia.vision.media.v2.preview.PreviewFrame;
import io.github.solrevia.vision.media.v2.trigger.CaptureMode;
import io.github.solrevia.vision.media.v2.trigger.TriggerSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared orchestration for camera implementations.
 * <p>
 * Locking: {@link #lock} guards open/params/preview toggle. Preview threads call
 * {@link #inCallback}-guarded callbacks without holding the lock during capture pause/resume.
 */
public abstract class AbstractCamera implements Camera {

    /**
     * getClass() is the runtime subclass, so log lines carry the concrete camera type rather than
     * AbstractCamera.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected final String id;
    protected final CameraRef ref;

    /**
     * These settings objects are final and handed out as-is by params(), trigger() and gige();
     * every setter mutates them in place and re-pushes the whole object, so callers holding a
     * reference see later changes.
     */
    protected final SessionParams sessionParams = new SessionParams();
    protected final TriggerSettings triggerSettings = new TriggerSettings();
    protected final GigeSettings gigeSettings = new GigeSettings();
    /**
     * Counters updated by capture, armed capture, preview delivery, stale-frame drops and
     * reconnects; dumpStatus reports a snapshot of them.
     */
    protected final CameraMetrics metrics = new CameraMetrics();

    /**
     * Monitor held by open, close, arm, disarm, capture, preview start/stop and every settings
     * push. Java monitors are reentrant, so doArmHardware can call applyTrigger while the lock is
     * already held.
     */
    protected final Object lock = new Object();

    /**
     * Read without the lock by state(), isOpen() and dumpStatus, hence volatile; every write in
     * this class goes through setState.
     */
    private volatile CameraState state = CameraState.CREATED;
    /**
     * Set only after doStartPreview returns and cleared by compareAndSet in stopPreviewLocked, so
     * doStopPreview runs once per successful start.
     */
    private final AtomicBoolean previewing = new AtomicBoolean(false);
    /**
     * True for the whole locked body of capture() and cleared in its finally block. Another thread
     * cannot observe it from inside the lock, so the checks in armCapture and capture only catch a
     * nested call from the capturing thread itself.
     */
    private final AtomicBoolean capturing = new AtomicBoolean(false);
    /**
     * Per-thread marker that is true while a preview consumer or an armed-capture consumer runs;
     * capture and armCapture check it first and reject such calls with ILLEGAL_STATE before taking
     * the lock.
     */
    private final ThreadLocal<Boolean> inCallback = new ThreadLocal<>();

    /**
     * Read on the device thread by emitPreview without the lock; set by startPreview and nulled by
     * stopPreviewLocked.
     */
    private volatile Consumer<PreviewFrame> previewCallback;
    private volatile PreviewConfig previewConfig = PreviewConfig.defaults();
    /**
     * One counter shared by preview frames, frames built through buildFrame and
     * buildFrameFromWriter, and nextFrameNumber, so frame numbers are increasing across all of
     * them.
     */
    private final AtomicLong frameCounter = new AtomicLong();
    /**
     * Incremented once per capture() call and by nextTriggerId; every frame of one capture shares
     * the same id.
     */
    private final AtomicLong triggerCounter = new AtomicLong();

    /**
     * Built lazily by ensurePool and closed and nulled by close(), so a camera reopened after
     * close gets a fresh pool sized for the current settings.
     */
    private volatile FrameBufferPool pool;
    /**
     * Written only by the constructor and applyOptions, each time storing options.copy().
     */
    private volatile CameraOptions options = CameraOptions.defaults();
    /**
     * Seeded from the options, but can be replaced on its own through reconnectPolicy(policy); a
     * later applyOptions overwrites that replacement.
     */
    private volatile ReconnectPolicy reconnectPolicy = ReconnectPolicy.defaults();
    /**
     * CopyOnWriteArrayList lets fireEvent iterate a snapshot while listeners are added or removed,
     * including from inside a listener, without ConcurrentModificationException.
     */
    private final List<CameraEventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Holds at most one pending hardware-trigger request. completeArmedIfPresent takes it with
     * getAndSet(null), so when two groups arrive together only one of them reaches the consumer.
     */
    private final AtomicReference<ArmedCapture> armed = new AtomicReference<>();

    private record ArmedCapture(CaptureRequest request, Consumer<FrameGroup> consumer) {
    }

    protected AbstractCamera(String id, CameraRef ref) {
        this(id, ref, CameraOptions.defaults());
    }

    /**
     * A null TTL falls back to 30 seconds here instead of keeping the lease TTL of the default
     * options.
     */
    protected AbstractCamera(String id, CameraRef ref, Duration leaseTtl) {
        this(id, ref, CameraOptions.defaults().leaseTtl(leaseTtl != null ? leaseTtl : Duration.ofSeconds(30)));
    }

    /**
     * A null options argument yields the defaults; the reconnect policy is always taken from the
     * resulting options.
     */
    protected AbstractCamera(String id, CameraRef ref, CameraOptions options) {
        this.id = Objects.requireNonNull(id);
        this.ref = Objects.requireNonNull(ref);
        this.options = options != null ? options.copy() : CameraOptions.defaults();
        this.reconnectPolicy = this.options.reconnectPolicy();
    }

    @Override
    public Camera applyOptions(CameraOptions options) {
        synchronized (lock) {
            if (options != null) {
                this.options = options.copy();
                this.reconnectPolicy = this.options.reconnectPolicy();
            }
        }
        return this;
    }

    @Override
    public CameraOptions options() {
        return options;
    }

    protected Duration leaseTtl() {
        return options.leaseTtl();
    }

    protected int skipFramesAfterParamChange() {
        return options.skipFramesAfterParamChange();
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public CameraRef ref() {
        return ref;
    }

    @Override
    public CameraState state() {
        return state;
    }

    /**
     * Fires STATE_CHANGED only when the value actually differs, with a message such as "OPEN ->
     * CAPTURING"; it takes no lock itself, and the callers in this class invoke it while holding
     * the lock.
     */
    protected void setState(CameraState s) {
        CameraState old = this.state;
        this.state = s;
        if (old != s) {
            fireEvent(CameraEventType.STATE_CHANGED, old + " -> " + s);
        }
    }

    @Override
    public boolean isOpen() {
        // The volatile field is read once so all three comparisons see one value. PREVIEWING,
        // CAPTURING and RECONNECTING therefore count as open.
        CameraState s = state;
        return s != CameraState.CREATED && s != CameraState.CLOSED && s != CameraState.ERROR;
    }

    @Override
    public SessionParams params() {
        return sessionParams;
    }

    @Override
    public TriggerSettings trigger() {
        return triggerSettings;
    }

    @Override
    public CaptureMode captureMode() {
        return triggerSettings.mode();
    }

    @Override
    public Camera captureMode(CaptureMode mode) {
        // triggerSettings.mode(mode) changes the stored mode before the lock is taken; its result
        // is then passed to applyTrigger, which copies the fields and pushes them if the device is
        // open.
        return applyTrigger(triggerSettings.mode(mode));
    }

    @Override
    public Camera applyTrigger(TriggerSettings settings) {
        synchronized (lock) {
            if (settings != null) {
                // All five trigger fields are copied unconditionally, whereas applyGige below
                // copies only the fields that are non-null.
                triggerSettings.mode(settings.mode())
                        .hardwareLine(settings.hardwareLine())
                        .activation(settings.activation())
                        .delayUs(settings.delayUs())
                        .debounceUs(settings.debounceUs());
            }
            // While closed the settings are only stored; open() pushes them after doOpen.
            if (isOpen()) {
                doApplyTrigger(triggerSettings);
            }
        }
        return this;
    }

    @Override
    public GigeSettings gige() {
        return gigeSettings;
    }

    @Override
    public Camera applyGige(GigeSettings settings) {
        synchronized (lock) {
            if (settings != null) {
                // A null field means leave unchanged, so a GigeSettings with only packetSize set
                // updates just the packet size.
                if (settings.packetSize() != null) gigeSettings.packetSize(settings.packetSize());
                if (settings.interPacketDelay() != null) gigeSettings.interPacketDelay(settings.interPacketDelay());
                if (settings.heartbeatTimeoutMs() != null) gigeSettings.heartbeatTimeoutMs(settings.heartbeatTimeoutMs());
                if (settings.resend() != null) gigeSettings.resend(settings.resend());
            }
            if (isOpen()) {
                doApplyGige(gigeSettings);
            }
        }
        return this;
    }

    @Override
    public Camera loadUserSet(int index) {
        synchronized (lock) {
            // The default hook throws NOT_SUPPORTED. sessionParams is not refreshed from the
            // device after a user set loads.
            doLoadUserSet(index);
        }
        return this;
    }

    @Override
    public Camera saveUserSet(int index) {
        synchronized (lock) {
            doSaveUserSet(index);
        }
        return this;
    }

    @Override
    public Camera exposureUs(double us) {
        synchronized (lock) {
            // The whole sessionParams object is re-pushed, not only exposure. The
            // PARAMETER_CHANGED event fires even when the camera is closed and nothing reached the
            // device.
            sessionParams.exposureUs(us);
            if (isOpen()) {
                applySessionParams(sessionParams);
            }
            fireEvent(CameraEventType.PARAMETER_CHANGED, "exposureUs=" + us);
        }
        return this;
    }

    @Override
    public Camera gainDb(double db) {
        synchronized (lock) {
            sessionParams.gainDb(db);
            if (isOpen()) {
                applySessionParams(sessionParams);
            }
            fireEvent(CameraEventType.PARAMETER_CHANGED, "gainDb=" + db);
        }
        return this;
    }

    @Override
    public Camera roi(Roi roi) {
        synchronized (lock) {
            sessionParams.roi(roi);
            if (isOpen()) {
                applySessionParams(sessionParams);
            }
            fireEvent(CameraEventType.PARAMETER_CHANGED, "roi=" + roi);
        }
        return this;
    }

    @Override
    public Camera pixelFormat(PixelFormat format) {
        // Unlike the exposure, gain and ROI setters, this one fires no PARAMETER_CHANGED event.
        synchronized (lock) {
            sessionParams.pixelFormat(format);
            if (isOpen()) {
                applySessionParams(sessionParams);
            }
        }
        return this;
    }

    @Override
    public final void open() {
        // Does nothing if already open. Settings are pushed in order: params, trigger, GigE. If
        // any step throws, OPEN is never set, and a device already opened is closed again.
        synchronized (lock) {
            if (isOpen()) {
                return;
            }
            // doOpen sits outside the try, so if it throws, doClose is not called and the state
            // stays as it was.
            doOpen();
            try {
                ensurePool();
                applySessionParams(sessionParams);
                doApplyTrigger(triggerSettings);
                doApplyGige(gigeSettings);
            } catch (RuntimeException e) {
                doClose();
                throw e;
            }
            setState(CameraState.OPEN);
            fireEvent(CameraEventType.OPENED, "opened " + ref);
            log.info("Camera {} opened ({})", id, ref);
        }
    }

    @Override
    public final void close() {
        synchronized (lock) {
            // Only CLOSED returns early, so closing a camera still in CREATED or ERROR runs the
            // full teardown, calls doClose and ends in CLOSED.
            if (state == CameraState.CLOSED) {
                return;
            }
            // Disarm and preview stop run before doClose so their hooks still reach an open
            // device.
            disarmCapture();
            stopPreviewLocked();
            doClose();
            if (pool != null) {
                pool.close();
                pool = null;
            }
            setState(CameraState.CLOSED);
            fireEvent(CameraEventType.CLOSED, "closed");
            log.info("Camera {} closed", id);
        }
    }

    @Override
    public void armCapture(CaptureRequest request, Consumer<FrameGroup> onGroup) {
        Objects.requireNonNull(request);
        Objects.requireNonNull(onGroup);
        // Checked before the lock, so a call from a consumer thread fails fast instead of waiting
        // on the lock.
        if (Boolean.TRUE.equals(inCallback.get())) {
            throw new MediaV2Exception(ErrorCode.ILLEGAL_STATE, "Cannot armCapture from preview callback");
        }
        synchronized (lock) {
            ensureOpenForCapture();
            // Since capture holds the lock throughout, this is reached with capturing true only by
            // a nested call from the capturing thread, for example from a subclass hook.
            if (capturing.get() && !options.allowConcurrentArmWithCapture()) {
                throw new MediaV2Exception(ErrorCode.ILLEGAL_STATE,
                        "Cannot armCapture while capture() is in progress on " + id);
            }
            // Re-arming replaces the previous request. The old hardware arm is undone first with
            // failures logged at debug, and the old consumer is dropped without being called.
            if (armed.get() != null) {
                try {
                    doDisarmHardware();
                } catch (Exception e) {
                    log.debug("re-arm disarm: {}", e.toString());
                }
            }
            // If doArmHardware throws, armed is cleared so isArmed() reports false; any request
            // armed earlier has already been discarded above.
            armed.set(new ArmedCapture(request, onGroup));
            try {
                doArmHardware(request);
            } catch (RuntimeException e) {
                armed.set(null);
                throw e;
            }
            log.info("Camera {} armed for next hardware trigger, frames={}", id, request.frameCount());
        }
    }

    @Override
    public void disarmCapture() {
        synchronized (lock) {
            // Cleared before the hardware hook so isArmed() is false even if the hook fails.
            // close() calls this, so it also runs on a camera that was never armed.
            armed.set(null);
            try {
                doDisarmHardware();
            } catch (Exception e) {
                log.debug("disarm: {}", e.toString());
            }
        }
    }

    @Override
    public boolean isArmed() {
        return armed.get() != null;
    }

    /**
     * Called by a subclass when a hardware-triggered group arrives; it runs without the lock. With
     * nothing armed the group is closed and dropped. Otherwise the arm is consumed first, so
     * isArmed() is false inside the consumer. On normal return the consumer owns the group; if it
     * throws, the group is closed here, CAPTURE_FAILED fires and the exception is not rethrown.
     */
    protected void completeArmedIfPresent(FrameGroup group) {
        ArmedCapture a = armed.getAndSet(null);
        if (a == null) {
            group.close();
            return;
        }
        inCallback.set(true);
        try {
            a.consumer().accept(group);
            metrics.onCaptureOk();
            fireEvent(CameraEventType.CAPTURE_COMPLETED, "armed capture size=" + group.size());
        } catch (Exception e) {
            group.close();
            metrics.onCaptureFail();
            fireEvent(CameraEventType.CAPTURE_FAILED, e.getMessage(), e);
        } finally {
            inCallback.set(false);
        }
    }

    protected ArmedCapture peekArmed() {
        return armed.get();
    }

    @Override
    public final FrameGroup capture(CaptureRequest request) {
        return capture(request, false);
    }

    /**
     * fromArmPipeline true skips only the armed-request check, letting a subclass capture while an
     * arm is pending; the open, callback-thread and concurrency checks still apply.
     */
    protected final FrameGroup capture(CaptureRequest request, boolean fromArmPipeline) {
        Objects.requireNonNull(request, "request");
        if (Boolean.TRUE.equals(inCallback.get())) {
            throw new MediaV2Exception(ErrorCode.ILLEGAL_STATE,
                    "Cannot capture from preview callback thread on camera " + id);
        }
        synchronized (lock) {
            ensureOpenForCapture();
            if (capturing.get()) {
                throw new MediaV2Exception(ErrorCode.ILLEGAL_STATE,
                        "Concurrent capture not allowed on camera " + id);
            }
            if (!fromArmPipeline && armed.get() != null && !options.allowConcurrentArmWithCapture()) {
                throw new MediaV2Exception(ErrorCode.ILLEGAL_STATE,
                        "Cannot capture() while armCapture is armed on " + id
                                + "; call disarmCapture() first or complete the armed shot");
            }
            // prev is kept so the finally block can return to the state the camera had before the
            // capture, such as OPEN.
            capturing.set(true);
            CameraState prev = state;
            setState(CameraState.CAPTURING);
            fireEvent(CameraEventType.CAPTURE_STARTED, "frames=" + request.frameCount());

            // The previewing flag stays true during the pause so the finally block knows to
            // restart the preview.
            boolean wasPreviewing = previewing.get();
            if (wasPreviewing) {
                pausePreviewForCapture();
            }

            // Snapshot taken before any per-frame spec changes, used to roll back for non-sticky
            // or failed captures.
            SessionParams snapshot = sessionParams.copy();
            List<RawFrame> frames = new ArrayList<>();
            long triggerId = triggerCounter.incrementAndGet();
            try {
                beforeCaptureSequence(request);
                // Per frame the spec is resolved and only its differences are pushed; stale frames
                // are skipped only when something changed. Example: three frames with exposures
                // 100, 100 and 200 while the session is already at 100 push and skip only before
                // the third frame, skipping up to skipFramesAfterParamChange() frames.
                for (int i = 0; i < request.frameCount(); i++) {
                    CaptureRequest.ResolvedFrameSpec spec = request.resolve(i);
                    boolean paramChanged = applyCaptureSpec(spec, request.roiAlign());
                    if (i > 0) {
                        afterFrameInSequence(i, request);
                    }
                    if (paramChanged) {
                        discardStaleFrames(skipFramesAfterParamChange());
                    }
                    fireSoftwareTriggerIfNeeded();
                    RawFrame frame = grabOne(spec, i, triggerId, request.timeout());
                    frames.add(frame);
                    metrics.onFrameDelivered();
                }

                // Sticky keeps the last frame's settings as the new session values. Example: a
                // last spec with exposure 200 leaves exposureUs at 200 afterwards; without sticky
                // the snapshot value comes back.
                if (request.sticky()) {
                    mergeSticky(request.resolve(request.frameCount() - 1));
                } else {
                    restoreSession(snapshot);
                }

                FrameGroup group = new FrameGroup(id, triggerId, System.nanoTime(), frames, true);
                metrics.onCaptureOk();
                fireEvent(CameraEventType.CAPTURE_COMPLETED, "size=" + group.size());
                return group;
            } catch (RuntimeException e) {
                // Frames already grabbed are closed so their leases return to the pool; close
                // failures are ignored so the original exception is the one rethrown.
                for (RawFrame f : frames) {
                    try {
                        f.close();
                    } catch (Exception ignored) {
                    }
                }
                restoreSession(snapshot);
                metrics.onCaptureFail();
                fireEvent(CameraEventType.CAPTURE_FAILED, e.getMessage(), e);
                throw e;
            } finally {
                // Always runs, so the capturing flag is cleared and a paused preview restarted
                // even when the capture failed. A state set during the capture, such as ERROR
                // after the device was lost, stays.
                capturing.set(false);
                if (wasPreviewing && state == CameraState.CAPTURING) {
                    resumePreviewAfterCapture();
                    setState(CameraState.PREVIEWING);
                } else if (state == CameraState.CAPTURING) {
                    // A prev of CAPTURING is mapped to OPEN so the call never leaves the state at
                    // CAPTURING.
                    setState(prev == CameraState.CAPTURING ? CameraState.OPEN : prev);
                    if (state == CameraState.CAPTURING) {
                        setState(CameraState.OPEN);
                    }
                }
            }
        }
    }

    /**
     * features are cleared and refilled, so keys that per-frame specs added during the capture are
     * removed. A failed push is logged instead of thrown, so on the failure path it does not hide
     * the capture's own exception.
     */
    private void restoreSession(SessionParams snapshot) {
        sessionParams.exposureUs(snapshot.exposureUs());
        sessionParams.gainDb(snapshot.gainDb());
        sessionParams.roi(snapshot.roi());
        sessionParams.pixelFormat(snapshot.pixelFormat());
        sessionParams.features().clear();
        sessionParams.features().putAll(snapshot.features());
        try {
            applySessionParams(sessionParams);
        } catch (Exception restoreEx) {
            log.error("Failed to restore session params on {}", id, restoreEx);
        }
    }

    /**
     * Only fields present in the last spec overwrite the session, and its features are merged into
     * the existing map. A push failure here propagates into capture's catch, which closes the
     * frames and restores the snapshot.
     */
    private void mergeSticky(CaptureRequest.ResolvedFrameSpec last) {
        last.exposureUsOpt().ifPresent(sessionParams::exposureUs);
        last.gainDbOpt().ifPresent(sessionParams::gainDb);
        last.roiOpt().ifPresent(sessionParams::roi);
        if (last.pixelFormat() != null) {
            sessionParams.pixelFormat(last.pixelFormat());
        }
        sessionParams.features().putAll(last.features());
        applySessionParams(sessionParams);
    }

    /**
     * Returns whether anything changed and pushes the params at most once for all fields.
     * Double.compare treats 100.0 against 100.0 as equal, so an unchanged value triggers neither a
     * push nor a frame skip.
     */
    private boolean applyCaptureSpec(CaptureRequest.ResolvedFrameSpec spec, int roiAlign) {
        boolean changed = false;
        if (spec.exposureUs() != null && Double.compare(spec.exposureUs(), sessionParams.exposureUs()) != 0) {
            sessionParams.exposureUs(spec.exposureUs());
            changed = true;
        }
        if (spec.gainDb() != null && Double.compare(spec.gainDb(), sessionParams.gainDb()) != 0) {
            sessionParams.gainDb(spec.gainDb());
            changed = true;
        }
        if (spec.roi() != null) {
            Roi r = spec.roi();
            // The ROI is aligned before the comparison, so a requested ROI that aligns to the
            // current one counts as unchanged; the full-size marker and alignment values of 1 or
            // less skip alignment.
            if (!r.isFullMarker() && roiAlign > 1) {
                r = r.alignTo(roiAlign);
            }
            if (!r.equals(sessionParams.roi())) {
                sessionParams.roi(r);
                changed = true;
            }
        }
        if (spec.pixelFormat() != null && spec.pixelFormat() != sessionParams.pixelFormat()) {
            sessionParams.pixelFormat(spec.pixelFormat());
            changed = true;
        }
        // Any non-empty features map counts as a change, even if it holds the values already set.
        if (spec.features() != null && !spec.features().isEmpty()) {
            sessionParams.features().putAll(spec.features());
            changed = true;
        }
        if (changed) {
            applySessionParams(sessionParams);
        }
        return changed;
    }

    /**
     * Discards at most count frames, polling each for 5 ms, and stops at the first null result or
     * exception. Each discarded frame is closed and counted as dropped.
     */
    protected void discardStaleFrames(int count) {
        if (count <= 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            try {
                RawFrame stale = tryGrabStale(Duration.ofMillis(5));
                if (stale == null) {
                    break;
                }
                stale.close();
                metrics.onFrameDropped();
            } catch (Exception e) {
                break;
            }
        }
    }

    /**
     * The default returns null, so discardStaleFrames drops nothing unless a subclass overrides
     * this.
     */
    protected RawFrame tryGrabStale(Duration timeout) {
        return null;
    }

    @Override
    public void startPreview(Consumer<PreviewFrame> onFrame) {
        startPreview(PreviewConfig.defaults(), onFrame);
    }

    @Override
    public void startPreview(PreviewConfig config, Consumer<PreviewFrame> onFrame) {
        synchronized (lock) {
            ensureOpenForCapture();
            // A null config falls back to the defaults.
            this.previewConfig = config != null ? config : PreviewConfig.defaults();
            this.previewCallback = Objects.requireNonNull(onFrame);
            // previewing and PREVIEWING are set only after doStartPreview returns, so a failing
            // start leaves the camera not previewing.
            doStartPreview(this.previewConfig);
            previewing.set(true);
            setState(CameraState.PREVIEWING);
            fireEvent(CameraEventType.PREVIEW_STARTED, null);
        }
    }

    @Override
    public void stopPreview() {
        synchronized (lock) {
            stopPreviewLocked();
        }
    }

    private void stopPreviewLocked() {
        // compareAndSet makes repeated stops harmless. The state drops to OPEN only from
        // PREVIEWING, so a stop during a capture leaves CAPTURING for capture's finally block.
        if (previewing.compareAndSet(true, false)) {
            doStopPreview();
            previewCallback = null;
            if (state == CameraState.PREVIEWING) {
                setState(CameraState.OPEN);
            }
            fireEvent(CameraEventType.PREVIEW_STOPPED, null);
        }
    }

    @Override
    public boolean isPreviewing() {
        return previewing.get();
    }

    /**
     * Called by a subclass on its delivery thread without the lock. Frames arriving after a stop,
     * or with no callback, are dropped.
     */
    protected void emitPreview(byte[] data, int length, int width, int height, PixelFormat fmt) {
        Consumer<PreviewFrame> cb = previewCallback;
        if (cb == null || !previewing.get()) {
            return;
        }
        int outW = width;
        int outH = height;
        byte[] outData = data;
        int outLen = length;
        PreviewConfig cfg = previewConfig;
        // Downscaling needs both limits positive and a frame that exceeds either limit; only mono
        // and UNKNOWN formats are downscaled, and others are delivered at full size.
        if (cfg != null && cfg.maxWidth() > 0 && cfg.maxHeight() > 0
                && (width > cfg.maxWidth() || height > cfg.maxHeight())) {
            if (isTrueMono(fmt)) {
                double sx = Math.min(1d, (double) cfg.maxWidth() / width);
                double sy = Math.min(1d, (double) cfg.maxHeight() / height);
                // Taking the smaller factor keeps the aspect ratio. Example: 2048x1536 with limits
                // 640x480 gives sx = sy = 0.3125 and an output of 640x480; Math.max(1, ...) keeps
                // at least one pixel per side.
                double s = Math.min(sx, sy);
                outW = Math.max(1, (int) (width * s));
                outH = Math.max(1, (int) (height * s));
                outData = downsampleGray(data, width, height, outW, outH, Math.max(1, fmt.bytesPerPixel()));
                outLen = outData.length;
            }
        }
        PreviewFrame pf = new PreviewFrame(id, outW, outH, fmt, outData, outLen,
                frameCounter.incrementAndGet(), System.nanoTime(), true);
        metrics.onPreview();
        inCallback.set(true);
        try {
            // Exceptions from the callback are logged at warn and swallowed, so one bad frame does
            // not stop the device thread's delivery loop.
            cb.accept(pf);
        } catch (Exception e) {
            log.warn("Preview callback error on {}: {}", id, e.toString());
        } finally {
            inCallback.set(false);
        }
    }

    /**
     * UNKNOWN is handled as mono, so it may also be downsampled.
     */
    private static boolean isTrueMono(PixelFormat fmt) {
        return fmt == PixelFormat.MONO8 || fmt == PixelFormat.MONO10
                || fmt == PixelFormat.MONO12 || fmt == PixelFormat.MONO16
                || fmt == PixelFormat.UNKNOWN;
    }

    /**
     * Nearest-neighbour sampling that copies all bpp bytes of each sampled source pixel, with a
     * row stride of sw pixels. Example: sw=4, dw=2 maps x=0 to source column 0 and x=1 to column 2.
     */
    private static byte[] downsampleGray(byte[] src, int sw, int sh, int dw, int dh, int bpp) {
        byte[] dst = new byte[dw * dh * bpp];
        for (int y = 0; y < dh; y++) {
            // Integer division floors the source row. Example: sh=6, dh=3 picks rows 0, 2 and 4.
            // src must hold at least sw*sh*bpp bytes.
            int sy = y * sh / dh;
            for (int x = 0; x < dw; x++) {
                int sx = x * sw / dw;
                System.arraycopy(src, (sy * sw + sx) * bpp, dst, (y * dw + x) * bpp, bpp);
            }
        }
        return dst;
    }

    /**
     * Copies src into a pooled lease that the returned RawFrame carries. The pool is grown first
     * to fit max(length, width*height*bpp); for example 1920x1080 MONO8 needs 2,073,600 bytes.
     */
    protected RawFrame buildFrame(byte[] src, int length, int width, int height,
                                  PixelFormat fmt, int sequenceIndex, long triggerId,
                                  Double exposureUs, Double gainDb, Roi roi) {
        Objects.requireNonNull(src, "src");
        ensurePool();
        int need = Math.max(length, width * height * Math.max(1, fmt.bytesPerPixel()));
        recreatePoolIfNeeded(need);
        BufferLease lease = pool.acquire(leaseTtl());
        byte[] dest = lease.buffer();
        // The copy is clipped to the shortest of length, src and the lease buffer, and that
        // clipped count is recorded as the payload length.
        int payloadLength = Math.min(length, Math.min(src.length, dest.length));
        System.arraycopy(src, 0, dest, 0, payloadLength);
        return RawFrame.builder(lease)
                .size(width, height)
                .pixelFormat(fmt)
                .payloadLength(payloadLength)
                .frameNumber(frameCounter.incrementAndGet())
                .timestampNanos(System.nanoTime())
                .sourceId(id)
                .sequenceIndex(sequenceIndex)
                .exposureUs(exposureUs)
                .gainDb(gainDb)
                .roi(roi)
                .build();
    }

    /**
     * Zero-copy friendly frame build: caller writes directly into pooled buffer.
     */
    protected RawFrame buildFrameFromWriter(int length, int width, int height,
                                            PixelFormat fmt, int sequenceIndex, long triggerId,
                                            Double exposureUs, Double gainDb, Roi roi,
                                            Consumer<byte[]> writer) {
        // writer receives the whole pooled buffer, which may be longer than length; payloadLength
        // is fixed beforehand as length clipped to the buffer size.
        Objects.requireNonNull(fmt, "fmt");
        Objects.requireNonNull(writer, "writer");
        if (length < 0) {
            throw new IllegalArgumentException("length must be >= 0");
        }
        ensurePool();
        int need = Math.max(length, width * height * Math.max(1, fmt.bytesPerPixel()));
        recreatePoolIfNeeded(need);
        BufferLease lease = pool.acquire(leaseTtl());
        byte[] dest = lease.buffer();
        int payloadLength = Math.min(length, dest.length);
        try {
            writer.accept(dest);
            return RawFrame.builder(lease)
                    .size(width, height)
                    .pixelFormat(fmt)
                    .payloadLength(payloadLength)
                    .frameNumber(frameCounter.incrementAndGet())
                    .timestampNanos(System.nanoTime())
                    .sourceId(id)
                    .sequenceIndex(sequenceIndex)
                    .exposureUs(exposureUs)
                    .gainDb(gainDb)
                    .roi(roi)
                    .build();
        } catch (RuntimeException | Error e) {
            // On any failure while writing or building, the lease is closed so the buffer returns
            // to the pool before the exception propagates.
            lease.close();
            throw e;
        }
    }

    protected FrameBufferPool pool() {
        return pool;
    }

    /**
     * Lets subclasses number frames built elsewhere from the same counter as buildFrame and
     * emitPreview.
     */
    protected long nextFrameNumber() {
        return frameCounter.incrementAndGet();
    }

    protected long nextTriggerId() {
        return triggerCounter.incrementAndGet();
    }

    /**
     * Double-checked creation: the volatile read skips the lock once the pool exists. Size is
     * max(w,64)*max(h,64)*max(bpp,3), so 640x480 MONO8 gives 921,600 bytes and the minimum is
     * 12,288; multiplyExact throws ArithmeticException on int overflow.
     */
    private void ensurePool() {
        if (pool == null) {
            synchronized (lock) {
                if (pool == null) {
                    int w = Math.max(width(), 64);
                    int h = Math.max(height(), 64);
                    int bpp = sessionParams.pixelFormat().bytesPerPixel();
                    int size = Math.multiplyExact(Math.multiplyExact(w, h), Math.max(bpp, 3));
                    pool = new FrameBufferPool(options.poolSize(), size, leaseTtl());
                }
            }
        }
    }

    /**
     * Grow the shared pool when a frame is larger than the current buffer size.
     */
    protected void recreatePoolIfNeeded(int requiredSize) {
        // Grows the existing pool in place rather than replacing it, to at least 1024 bytes.
        // Example: a buffer of 256 and a need of 500 grow to 1024.
        ensurePool();
        if (pool.bufferSize() < requiredSize) {
            pool.growBufferSize(Math.max(requiredSize, 1024));
        }
    }

    private void ensureOpenForCapture() {
        if (!isOpen()) {
            throw new MediaV2Exception(ErrorCode.NOT_OPEN, "Camera " + id + " is not open");
        }
    }

    @Override
    public FeatureAccess features() {
        // Defaults for cameras without generic feature access: a no-op accessor, and supports()
        // reports no capability.
        return FeatureAccess.noop();
    }

    @Override
    public boolean supports(String capability) {
        return false;
    }

    @Override
    public Camera reconnectPolicy(ReconnectPolicy policy) {
        // A null policy disables reconnecting. This setter takes no lock; the volatile field makes
        // the new policy visible to reconnect on other threads.
        this.reconnectPolicy = policy != null ? policy : ReconnectPolicy.disabled();
        return this;
    }

    @Override
    public ReconnectPolicy reconnectPolicy() {
        return reconnectPolicy;
    }

    /**
     * Runs at least one attempt even when maxAttempts is 0 or less. Each attempt takes the lock
     * only inside reconnectOnce, so other calls can run during the sleeps. delayForAttempt gets
     * the zero-based index: with three attempts it tries 1, 2 and 3, sleeping after the first two
     * failures.
     */
    @Override
    public boolean reconnect() {
        ReconnectPolicy policy = reconnectPolicy;
        if (!policy.enabled()) {
            return false;
        }
        Exception last = null;
        int attempts = Math.max(1, policy.maxAttempts());
        for (int i = 0; i < attempts; i++) {
            try {
                reconnectOnce(i + 1, attempts);
                return true;
            } catch (Exception e) {
                last = e;
                log.warn("Reconnect attempt {}/{} failed on {}: {}", i + 1, attempts, id, e.toString());
                if (i + 1 < attempts) {
                    try {
                        Thread.sleep(policy.delayForAttempt(i).toMillis());
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored and the remaining attempts are abandoned,
                        // which falls through to the ERROR handling below.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        synchronized (lock) {
            // After the last failure the camera ends in ERROR, which isOpen treats as closed, and
            // listeners receive ERROR then DISCONNECTED with the last failure as cause.
            if (state != CameraState.ERROR) {
                setState(CameraState.ERROR);
            }
            String message = last == null ? "Reconnect interrupted" : last.getMessage();
            fireEvent(CameraEventType.ERROR, message, last);
            fireEvent(CameraEventType.DISCONNECTED, message, last);
        }
        return false;
    }

    /**
     * Runs a full close/open cycle and replays the settings in the same order as open, then
     * restarts the preview if it was running. A pending armed request stays in armed, but
     * doArmHardware is not called again. If any step throws, the state stays RECONNECTING and the
     * exception goes back to reconnect.
     */
    private void reconnectOnce(int attempt, int attempts) {
        synchronized (lock) {
            boolean resumePreview = previewing.get();
            setState(CameraState.RECONNECTING);
            fireEvent(CameraEventType.RECONNECTING, "attempt=" + attempt + "/" + attempts);
            doClose();
            doOpen();
            ensurePool();
            applySessionParams(sessionParams);
            doApplyTrigger(triggerSettings);
            doApplyGige(gigeSettings);
            if (resumePreview) {
                doStartPreview(previewConfig);
            }
            setState(resumePreview ? CameraState.PREVIEWING : CameraState.OPEN);
            metrics.onReconnect();
            fireEvent(CameraEventType.RECONNECTED, "attempt=" + attempt);
        }
    }

    @Override
    public void addEventListener(CameraEventListener listener) {
        // Null is ignored; adding the same listener twice makes it receive each event twice.
        if (listener != null) listeners.add(listener);
    }

    @Override
    public void removeEventListener(CameraEventListener listener) {
        listeners.remove(listener);
    }

    protected void fireEvent(CameraEventType type, String message) {
        fireEvent(type, message, null);
    }

    /**
     * Runs on whichever thread raises the event, often while the lock is held. Listener exceptions
     * are logged at debug and swallowed, so one listener cannot stop later listeners or the
     * operation that fired the event.
     */
    protected void fireEvent(CameraEventType type, String message, Throwable cause) {
        CameraEvent ev = new CameraEvent(id, type, message, cause);
        for (CameraEventListener l : listeners) {
            try {
                l.onEvent(ev);
            } catch (Exception e) {
                log.debug("event listener error: {}", e.toString());
            }
        }
    }

    @Override
    public CameraMetrics metrics() {
        return metrics;
    }

    @Override
    public Map<String, Object> dumpStatus() {
        // LinkedHashMap keeps the keys in insertion order. Values are read without the lock, so
        // under concurrent use they may come from different moments.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("ref", ref.raw());
        m.put("state", state.name());
        m.put("open", isOpen());
        m.put("previewing", isPreviewing());
        m.put("capturing", capturing.get());
        m.put("armed", isArmed());
        m.put("width", width());
        m.put("height", height());
        m.put("exposureUs", sessionParams.exposureUs());
        m.put("gainDb", sessionParams.gainDb());
        m.put("roi", String.valueOf(sessionParams.roi()));
        m.put("pixelFormat", sessionParams.pixelFormat());
        m.put("captureMode", triggerSettings.mode());
        m.put("triggerLine", triggerSettings.hardwareLine());
        m.put("metrics", metrics.snapshot());
        m.put("pool", pool != null ? pool.toString() : "null");
        m.put("reconnect", reconnectPolicy.enabled() + "/" + reconnectPolicy.maxAttempts());
        m.put("skipFramesAfterParamChange", options.skipFramesAfterParamChange());
        m.put("poolSize", options.poolSize());
        m.put("leaseTtlMs", options.leaseTtl().toMillis());
        // Subclass entries are added last and may overwrite any of the keys above.
        fillStatus(m);
        return m;
    }

    protected void fillStatus(Map<String, Object> status) {
    }

    // --- SPI for subclasses ---

    protected abstract void doOpen();

    /**
     * Called from close(), from open() after a failed settings push, and at the start of every
     * reconnect attempt, so it may see a device that is partly open.
     */
    protected abstract void doClose();

    /**
     * Receives the live sessionParams object, always while the lock is held.
     */
    protected abstract void applySessionParams(SessionParams params);

    /**
     * Called under the lock once per frame, after any software trigger; the returned frame becomes
     * part of the FrameGroup, or is closed if the capture fails.
     */
    protected abstract RawFrame grabOne(CaptureRequest.ResolvedFrameSpec spec, int sequenceIndex,
                                        long triggerId, Duration timeout);

    /**
     * Also called by resumePreviewAfterCapture and reconnectOnce with the stored config.
     */
    protected abstract void doStartPreview(PreviewConfig config);

    protected abstract void doStopPreview();

    protected void doApplyTrigger(TriggerSettings settings) {
    }

    protected void doApplyGige(GigeSettings settings) {
    }

    protected void doLoadUserSet(int index) {
        throw new MediaV2Exception(ErrorCode.NOT_SUPPORTED, "UserSet not supported on " + id);
    }

    protected void doSaveUserSet(int index) {
        throw new MediaV2Exception(ErrorCode.NOT_SUPPORTED, "UserSet not supported on " + id);
    }

    /**
     * Switches the trigger to hardware mode on the configured line through applyTrigger,
     * reentering the lock, and pushes it when open. The earlier mode is not restored by the
     * default doDisarmHardware.
     */
    protected void doArmHardware(CaptureRequest request) {
        if (triggerSettings.mode() != CaptureMode.HARDWARE_TRIGGER) {
            applyTrigger(triggerSettings.hardware(triggerSettings.hardwareLine()));
        }
    }

    protected void doDisarmHardware() {
    }

    protected void beforeCaptureSequence(CaptureRequest request) {
    }

    protected void afterFrameInSequence(int index, CaptureRequest request) {
    }

    /**
     * Only SOFTWARE_TRIGGER mode fires before each grab; other modes wait for their own trigger
     * source.
     */
    protected void fireSoftwareTriggerIfNeeded() {
        if (triggerSettings.mode() == CaptureMode.SOFTWARE_TRIGGER) {
            doSoftwareTrigger();
        }
    }

    protected void doSoftwareTrigger() {
    }

    /**
     * The default stops the device preview but keeps the callback and the previewing flag, so
     * resumePreviewAfterCapture can restart it.
     */
    protected void pausePreviewForCapture() {
        doStopPreview();
    }

    protected void resumePreviewAfterCapture() {
        // The preview is restarted only while a callback is still set.
        if (previewCallback != null) {
            doStartPreview(previewConfig);
        }
    }

    /**
     * Exposes the capture flag so subclass hooks can tell whether they run inside capture().
     */
    protected boolean isCapturing() {
        return capturing.get();
    }
}
