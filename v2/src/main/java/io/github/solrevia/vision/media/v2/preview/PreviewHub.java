package io.github.solrevia.vision.media.v2.preview;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the newest JPEG of each camera and hands every new one to that camera's subscribers.
 */
public final class PreviewHub {

    private static final Logger log = LoggerFactory.getLogger(PreviewHub.class);

    private final Map<String, JpegFrame> latest = new ConcurrentHashMap<>();
    private final Map<String, List<JpegSubscriber>> subscribers = new ConcurrentHashMap<>();

    /** One encoded preview frame. */
    public record JpegFrame(byte[] jpeg, long frameNumber) {}

    /** Receives each new JPEG of the camera it subscribed to. */
    @FunctionalInterface
    public interface JpegSubscriber {
        void onJpeg(byte[] jpeg);
    }

    /**
     * Stores the frame as the newest of the camera, then calls its subscribers on the caller's
     * thread. A failing subscriber is logged and does not keep the others from the frame.
     */
    public void publish(String id, byte[] jpeg, long frameNumber) {
        latest.put(id, new JpegFrame(jpeg, frameNumber));
        List<JpegSubscriber> subs = subscribers.get(id);
        if (subs == null) {
            return;
        }
        for (JpegSubscriber sub : subs) {
            try {
                sub.onJpeg(jpeg);
            } catch (Exception e) {
                log.debug("preview subscriber error id={}: {}", id, e.toString());
            }
        }
    }

    /** The newest frame of the camera, or null before its first frame. */
    public JpegFrame latest(String id) {
        return latest.get(id);
    }

    public void subscribe(String id, JpegSubscriber sub) {
        subscribers.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(sub);
    }

    public void unsubscribe(String id, JpegSubscriber sub) {
        List<JpegSubscriber> subs = subscribers.get(id);
        if (subs != null) {
            subs.remove(sub);
        }
    }

    /** The ids of the cameras that have published a frame, sorted. */
    public Set<String> cameraIds() {
        return new TreeSet<>(latest.keySet());
    }
}
