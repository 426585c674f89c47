/*
 * Exercises the MediaSourceManager singleton. It covers type detection from a location string or
 * an explicit type, the id-keyed registry, and global defaults. It also covers listeners that
 * reach existing and later sources, forced software mode, batch parameter setting with and without
 * rollback, and batch play, pause and stop before close. One video file is written once for the
 * whole class and shared by every test. The singleton is reset after each test, so sources and
 * defaults from one test do not carry over.
 */
package io.github.solrevia.vision.media.manager;

import io.github.solrevia.vision.media.model.MediaSourceEvent;
import io.github.solrevia.vision.media.model.MediaSourceEvent.EventType;
import io.github.solrevia.vision.media.model.PlayState;
import io.github.solrevia.vision.media.model.SourceType;
import io.github.solrevia.vision.media.source.MediaSource;
import io.github.solrevia.vision.media.source.TestVideos;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class MediaSourceManagerTest {

    @TempDir
    static Path dir;
    static String video;

    @BeforeAll
    static void writeVideo() throws Exception {
        // Written once, since every test only reads this file.
        video = TestVideos.write(dir).toString();
    }

    @AfterEach
    void reset() {
        // Without the reset, sources registered by one test would still count in the next,
        // breaking assertions such as getCount.
        MediaSourceManager.resetInstance();
    }

    @Test
    void createsByDetectedOrGivenType() {
        MediaSourceManager m = MediaSourceManager.getInstance();
        assertTrue(m.initialize());
        assertTrue(m.isInitialized());

        // a.PNG is never written, so only its name can decide the type, and the upper-case
        // extension still counts as an image.
        assertEquals(SourceType.IMAGE, m.create("img", dir.resolve("a.PNG").toString()).getType());
        assertEquals(SourceType.VIDEO_FILE, m.create("file", video).getType());
        // Only the detected type is checked; neither network address is opened here.
        assertEquals(SourceType.NETWORK_STREAM, m.create("http", "http://127.0.0.1:9/x.mp4").getType());
        assertEquals(SourceType.NETWORK_STREAM, m.create("rtsp", "rtsp://127.0.0.1:9/live").getType());
        assertEquals(SourceType.MVS_USB, m.create("usb", "mvs:usb:SIM-USB3-0002").getType());
        // A bare IP address with no scheme is classed as a GigE camera.
        assertEquals(SourceType.MVS_GIGE, m.create("ip", "127.0.0.1").getType());
        assertEquals(SourceType.VIDEO_FILE,
                m.create("typed", dir.resolve("later.bin").toString(), SourceType.VIDEO_FILE).getType());

        // A path without an extension that does not exist has no detectable type: create throws
        // and leaves nothing registered under that id.
        assertThrows(IllegalArgumentException.class, () -> m.create("none", dir.resolve("none").toString()));
        assertFalse(m.contains("none"));
        // Seven creates succeeded under seven distinct ids; the failed one adds nothing.
        assertEquals(7, m.getCount());
    }

    @Test
    void keepsSourcesWithDefaultsListenersAndSoftwareMode() {
        MediaSourceManager m = MediaSourceManager.getInstance();
        List<MediaSourceEvent> early = new CopyOnWriteArrayList<>();
        m.addEventListener(early::add);
        // Set before a is created, so the value is applied when the source is built.
        m.setGlobalDefault("brightness", 20.0);

        MediaSource a = m.create("a", video);
        assertEquals(20.0, a.getParameter("brightness").getValue());
        // the built-in defaults reach the source too; a file has no exposure of its own
        assertEquals(10000.0, a.getAllParameters().get("exposure").getValue());
        assertTrue(a.getParameter("exposure").isSoftware());

        // replacing an id closes the old source
        assertTrue(a.open());
        // Re-creating id a closes the open source it replaces, and the count stays at one.
        MediaSource a2 = m.create("a", video);
        assertEquals(PlayState.CLOSED, a.getState());
        assertSame(a2, m.get("a"));
        assertEquals(1, m.getCount());

        MediaSource b = m.create("b", video);
        assertEquals(Set.of("a", "b"), m.getAllIds());
        assertEquals(2, m.getAll().size());
        assertTrue(m.contains("b"));

        // a listener added later reaches existing sources as well
        List<MediaSourceEvent> late = new CopyOnWriteArrayList<>();
        m.addEventListener(late::add);
        // Cleared so that the STATE_CHANGE checked next can only come from opening b.
        early.clear();
        assertTrue(b.open());
        assertTrue(early.stream().anyMatch(e -> e.getSource() == b && e.getType() == EventType.STATE_CHANGE));
        assertTrue(late.stream().anyMatch(e -> e.getSource() == b && e.getType() == EventType.STATE_CHANGE));

        // Applies to both sources already registered and, as the check on c shows, to sources
        // created afterwards.
        m.forceSoftwareModeForAll(true);
        assertTrue(a2.isGlobalForcedSoftware());
        assertTrue(b.isGlobalForcedSoftware());
        assertTrue(m.create("c", video).isGlobalForcedSoftware());

        // remove reports true only for a registered id and closes the source it drops.
        assertTrue(m.remove("b"));
        assertFalse(m.remove("b"));
        assertEquals(PlayState.CLOSED, b.getState());
        assertNull(m.get("b"));
        assertFalse(m.contains("b"));
    }

    @Test
    void setsParametersAndControlsPlaybackForAllThenCloses() {
        MediaSourceManager m = MediaSourceManager.getInstance();
        MediaSource a = m.create("a", video);
        MediaSource b = m.create("b", video);

        // The LinkedHashMap keeps contrast ahead of the unknown name, so contrast is already
        // applied when the unknown name is reached.
        Map<String, Object> good = new LinkedHashMap<>();
        good.put("contrast", 2.0);
        good.put("no_such_parameter", 1);
        // not atomic: the unknown name is skipped and the rest is applied
        assertTrue(m.setParametersForAll(good, false));
        assertEquals(2.0, a.getParameter("contrast").getValue());
        assertEquals(2.0, b.getParameter("contrast").getValue());

        Map<String, Object> bad = new LinkedHashMap<>();
        bad.put("contrast", 3.0);
        bad.put("no_such_parameter", 1);
        // atomic: the failure rolls back what was applied
        assertFalse(m.setParametersForAll(bad, true));
        assertEquals(2.0, a.getParameter("contrast").getValue());
        assertEquals(2.0, b.getParameter("contrast").getValue());

        // Neither source was opened first, yet playAll leaves both playing.
        m.playAll();
        assertTrue(a.isPlaying() && b.isPlaying());
        m.pauseAll();
        assertEquals(PlayState.PAUSED, a.getState());
        assertEquals(PlayState.PAUSED, b.getState());
        m.stopAll();
        assertEquals(PlayState.STOPPED, a.getState());
        // After stopAll, b is rewound to frame 0.
        assertEquals(0, b.getCurrentFrame());

        assertTrue(m.close());
        assertEquals(PlayState.CLOSED, a.getState());
        assertEquals(PlayState.CLOSED, b.getState());
        assertEquals(0, m.getCount());
        assertFalse(m.isInitialized());
        // After close, getInstance builds a new manager whose exposure default is the built-in
        // 10000.0 again.
        MediaSourceManager fresh = MediaSourceManager.getInstance();
        assertNotSame(m, fresh);
        assertEquals(10000.0, fresh.getGlobalDefault("exposure"));
    }
}
