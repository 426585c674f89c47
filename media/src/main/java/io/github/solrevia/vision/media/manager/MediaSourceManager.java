/*
 * Keeps one process-wide registry that maps string ids to media sources, building each source from
 * a URI whose kind is detected by prefix, dotted-quad pattern, image extension or file existence.
 * Each new source gets the stored default parameters, the global software-mode flag and every
 * global listener before it is put into the map. Map changes hold the write lock, while batch
 * play, pause, stop and parameter calls run over a copied snapshot outside any lock. close() tears
 * everything down and clears the singleton reference, so the next getInstance() builds a fresh
 * manager.
 */
package io.github.solrevia.vision.media.manager;

import io.github.solrevia.vision.media.model.MediaEventListener;
import io.github.solrevia.vision.media.model.SourceType;
import io.github.solrevia.vision.media.source.ImageSource;
import io.github.solrevia.vision.media.source.MVSCameraSource;
import io.github.solrevia.vision.media.source.MediaSource;
import io.github.solrevia.vision.media.source.RTSPStreamSource;
import io.github.solrevia.vision.media.source.VideoFileSource;
import io.github.solrevia.vision.media.util.NativeLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 媒体源管理器
 *
 * <p>单例模式，管理所有媒体源的生命周期</p>
 *
 * <p>使用示例：</p>
 * <pre>{@code
 * // 获取单例
 * MediaSourceManager manager = MediaSourceManager.getInstance();
 *
 * // 初始化
 * manager.initialize();
 *
 * // 创建相机源
 * MediaSource camera = manager.create("cam1", "192.168.1.100");
 *
 * // 配置参数
 * camera.setParameter("framerate", 30.0);
 * camera.setParameter("exposure", 10000.0);
 *
 * // 播放
 * camera.play();
 *
 * // 批量操作
 * manager.setParametersForAll(params, false);
 * manager.playAll();
 * manager.pauseAll();
 *
 * // 关闭
 * manager.close();
 * }</pre>
 */
public class MediaSourceManager {

    private static final Logger logger = LoggerFactory.getLogger(MediaSourceManager.class);

    /** 单例实例 */
    private static volatile MediaSourceManager instance;
    /**
     * Monitor shared by getInstance and resetInstance so that creating and dropping the singleton
     * cannot interleave.
     */
    private static final Object lock = new Object();

    /** 媒体源映射 */
    private final Map<String, MediaSource> sources = new ConcurrentHashMap<>();

    /** 读写锁 */
    private final ReentrantReadWriteLock sourcesLock = new ReentrantReadWriteLock();

    /** 全局事件监听器 */
    private final List<MediaEventListener> globalListeners = new CopyOnWriteArrayList<>();

    /** 默认参数映射 */
    private final Map<String, Object> globalDefaults = new ConcurrentHashMap<>();

    /** 是否已初始化 */
    private volatile boolean initialized = false;

    /** 是否全局强制软件模式 */
    private volatile boolean globalForceSoftware = false;

    /**
     * Only these two defaults are seeded here; close() clears them, so they come back only with a
     * new instance from getInstance().
     */
    private MediaSourceManager() {
        // 设置默认参数
        globalDefaults.put("framerate", 30.0);
        globalDefaults.put("exposure", 10000.0);
    }

    /**
     * 获取单例实例
     */
    public static MediaSourceManager getInstance() {
        // Double-checked locking: the outer check keeps later calls lock-free, and the volatile
        // field makes the fully built instance visible to other threads.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MediaSourceManager();
                }
            }
        }
        return instance;
    }

    /**
     * 重置单例
     */
    public static void resetInstance() {
        synchronized (lock) {
            if (instance != null) {
                // close() stops and closes every source, releases native resources and clears
                // listeners and defaults before the reference is dropped.
                instance.close();
                instance = null;
            }
        }
    }

    /**
     * 初始化
     */
    public boolean initialize() {
        if (initialized) {
            return true;
        }

        try {
            logger.info("Initializing MediaSourceManager...");

            // 加载原生库
            NativeLoader.loadMVS();

            initialized = true;
            logger.info("MediaSourceManager initialized successfully");
            return true;

        } catch (Exception e) {
            // On failure the flag stays false, so the next create() tries loadMVS again.
            logger.error("Failed to initialize MediaSourceManager", e);
            return false;
        }
    }

    /**
     * 检查是否已初始化
     */
    public boolean isInitialized() {
        return initialized;
    }

    // ==================== 源管理 ====================

    /**
     * 创建媒体源（自动检测类型）
     *
     * @param id  源ID
     * @param uri 源URI
     * @return 媒体源
     */
    public MediaSource create(String id, String uri) {
        return create(id, uri, null);
    }

    /**
     * 创建媒体源
     *
     * @param id   源ID
     * @param uri  源URI
     * @param type 源类型（null为自动检测）
     * @return 媒体源
     */
    public MediaSource create(String id, String uri, SourceType type) {
        // The result of initialize() is not checked, so a failed native load still lets the source
        // be created.
        if (!initialized) {
            initialize();
        }

        // The write lock spans the duplicate check, removal and insert so two creates for one id
        // cannot interleave; remove() takes the same write lock again, which
        // ReentrantReadWriteLock allows for the holding thread.
        sourcesLock.writeLock().lock();
        try {
            if (sources.containsKey(id)) {
                logger.warn("MediaSource with id '{}' already exists, removing old one", id);
                // The old source is closed before the new one is built, so if construction then
                // throws, no source remains under this id.
                remove(id);
            }

            // 自动检测类型
            if (type == null) {
                type = detectSourceType(uri);
            }

            // 创建对应类型的源
            MediaSource source;
            switch (type) {
                case MVS_GIGE:
                case MVS_USB:
                    source = new MVSCameraSource(id, uri);
                    break;
                case VIDEO_FILE:
                    source = new VideoFileSource(id, uri);
                    break;
                case NETWORK_STREAM:
                    source = new RTSPStreamSource(id, uri);
                    break;
                case IMAGE:
                    source = new ImageSource(id, uri);
                    break;
                // Reached for UNKNOWN or any type without a case above; the "mvs:" test here is
                // case-sensitive, unlike detection, and a null uri throws NullPointerException at
                // startsWith.
                default:
                    // 默认尝试作为MVS源
                    if (uri.startsWith("mvs:") || uri.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
                        source = new MVSCameraSource(id, uri);
                    } else if (new File(uri).exists()) {
                        source = new VideoFileSource(id, uri);
                    } else {
                        // The finally block still releases the write lock when this exception
                        // leaves the method.
                        throw new IllegalArgumentException("Cannot detect source type for: " + uri);
                    }
            }

            // 应用全局默认参数
            applyGlobalDefaults(source);

            // 应用全局强制软件模式
            if (globalForceSoftware) {
                // Only true is pushed here; when the flag is off the source keeps whatever mode it
                // starts with.
                source.forceSoftwareMode(true);
            }

            // 注册全局事件监听器
            for (MediaEventListener listener : globalListeners) {
                source.addEventListener(listener);
            }

            // Publishing last means get() and getAll() never return a source before its defaults,
            // software mode and listeners are in place.
            sources.put(id, source);
            logger.info("Created {} source: {}", type, id);

            return source;

        } finally {
            sourcesLock.writeLock().unlock();
        }
    }

    /**
     * 自动检测源类型
     */
    private SourceType detectSourceType(String uri) {
        // Null or empty gives UNKNOWN, which create() hands to its default branch.
        if (uri == null || uri.isEmpty()) {
            return SourceType.UNKNOWN;
        }

        // Check order matters: an existing ".png" file is classed IMAGE before the existence test
        // could make it VIDEO_FILE, and any other existing path, directories included, falls
        // through to VIDEO_FILE.
        String lowerUri = uri.toLowerCase();

        // 检查MVS URI
        if (lowerUri.startsWith("mvs:")) {
            // Example: "mvs:usb:0" has no "gige" and gives MVS_USB, while a URI holding both words
            // gives MVS_GIGE because gige is tested first.
            if (lowerUri.contains("gige")) {
                return SourceType.MVS_GIGE;
            } else if (lowerUri.contains("usb")) {
                return SourceType.MVS_USB;
            }
            // 默认GigE
            return SourceType.MVS_GIGE;
        }

        // 检查IP地址（GigE相机）
        if (uri.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
            return SourceType.MVS_GIGE;
        }

        // 检查网络协议
        if (lowerUri.startsWith("rtsp://") || lowerUri.startsWith("rtmp://") ||
            lowerUri.startsWith("rtmps://") || lowerUri.startsWith("http://") ||
            lowerUri.startsWith("https://")) {
            return SourceType.NETWORK_STREAM;
        }

        // 检查图片文件扩展名
        if (isImageFile(lowerUri)) {
            return SourceType.IMAGE;
        }

        // 检查文件存在
        if (new File(uri).exists()) {
            return SourceType.VIDEO_FILE;
        }

        return SourceType.UNKNOWN;
    }

    /**
     * 判断是否为图片文件
     */
    private boolean isImageFile(String path) {
        String lower = path.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") ||
               lower.endsWith(".png") || lower.endsWith(".bmp") ||
               lower.endsWith(".tiff") || lower.endsWith(".tif") ||
               lower.endsWith(".webp") || lower.endsWith(".gif") ||
               lower.endsWith(".jp2");
    }

    /**
     * 应用全局默认参数
     */
    private void applyGlobalDefaults(MediaSource source) {
        for (Map.Entry<String, Object> entry : globalDefaults.entrySet()) {
            try {
                // A parameter the source rejects is logged at debug level and skipped, so creation
                // still succeeds with the remaining defaults.
                source.setParameter(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                logger.debug("Failed to apply default {} to {}", entry.getKey(), source.getId());
            }
        }
    }

    /**
     * 获取源
     *
     * @param id 源ID
     * @return 媒体源，如果不存在返回null
     */
    public MediaSource get(String id) {
        // The map is already concurrent; the read lock makes lookups wait while create, remove or
        // close hold the write lock.
        sourcesLock.readLock().lock();
        try {
            return sources.get(id);
        } finally {
            sourcesLock.readLock().unlock();
        }
    }

    /**
     * 获取所有源
     */
    public Collection<MediaSource> getAll() {
        sourcesLock.readLock().lock();
        try {
            // Returns a copy, so callers, the batch methods included, iterate without the lock and
            // do not see later additions or removals.
            return new ArrayList<>(sources.values());
        } finally {
            sourcesLock.readLock().unlock();
        }
    }

    /**
     * 获取所有源ID
     */
    public Set<String> getAllIds() {
        sourcesLock.readLock().lock();
        try {
            return new HashSet<>(sources.keySet());
        } finally {
            sourcesLock.readLock().unlock();
        }
    }

    /**
     * 移除源
     *
     * @param id 源ID
     * @return 是否成功移除
     */
    public boolean remove(String id) {
        sourcesLock.writeLock().lock();
        try {
            MediaSource source = sources.remove(id);
            if (source == null) {
                return false;
            }

            // The entry is already out of the map, so the method reports true even when closing
            // throws.
            try {
                source.close();
                logger.info("Removed source: {}", id);
            } catch (Exception e) {
                logger.warn("Error closing source: {}", id, e);
            }

            return true;
        } finally {
            sourcesLock.writeLock().unlock();
        }
    }

    /**
     * 获取源数量
     */
    public int getCount() {
        // Reads the map without the lock, so the count can shift during a concurrent create or
        // remove.
        return sources.size();
    }

    /**
     * 判断源是否存在
     */
    public boolean contains(String id) {
        return sources.containsKey(id);
    }

    // ==================== 全局参数 ====================

    /**
     * 设置全局默认参数
     * 新创建的源会自动应用此参数
     *
     * @param name  参数名
     * @param value 参数值
     */
    public void setGlobalDefault(String name, Object value) {
        // Affects only sources created afterwards; existing sources keep their current values.
        globalDefaults.put(name, value);
        logger.debug("Set global default: {} = {}", name, value);
    }

    /**
     * 获取全局默认参数
     */
    public Object getGlobalDefault(String name) {
        return globalDefaults.get(name);
    }

    /**
     * 移除全局默认参数
     */
    public void removeGlobalDefault(String name) {
        globalDefaults.remove(name);
    }

    /**
     * 清空所有全局默认参数
     */
    public void clearGlobalDefaults() {
        globalDefaults.clear();
    }

    /**
     * 为所有源设置参数
     *
     * @param params 参数映射
     * @param atomic 是否原子操作
     * @return 是否全部成功
     */
    public boolean setParametersForAll(Map<String, Object> params, boolean atomic) {
        // Stays true when there are no sources, since the loop body never runs.
        boolean allSuccess = true;

        for (MediaSource source : getAll()) {
            try {
                // The atomic flag is also passed to each source, whose own setParameters decides
                // how it applies the whole map.
                if (!source.setParameters(params, atomic)) {
                    allSuccess = false;
                    // The loop stops at the first failure; sources handled earlier keep the new
                    // values, and which ones those are depends on the snapshot order.
                    if (atomic) {
                        // 原子模式下，只要有一个失败就返回false
                        return false;
                    }
                }
            } catch (Exception e) {
                logger.warn("Failed to set parameters for {}", source.getId(), e);
                allSuccess = false;
                if (atomic) {
                    return false;
                }
            }
        }

        return allSuccess;
    }

    // ==================== 播放控制 ====================

    /**
     * 播放所有源
     */
    public void playAll() {
        // Each failure is logged and the loop moves on, so one failing source does not hold back
        // the others.
        for (MediaSource source : getAll()) {
            try {
                source.play();
            } catch (Exception e) {
                logger.warn("Failed to play {}", source.getId(), e);
            }
        }
    }

    /**
     * 暂停所有源
     */
    public void pauseAll() {
        for (MediaSource source : getAll()) {
            try {
                source.pause();
            } catch (Exception e) {
                logger.warn("Failed to pause {}", source.getId(), e);
            }
        }
    }

    /**
     * 停止所有源
     */
    public void stopAll() {
        for (MediaSource source : getAll()) {
            try {
                source.stop();
            } catch (Exception e) {
                logger.warn("Failed to stop {}", source.getId(), e);
            }
        }
    }

    /**
     * 设置全局强制软件模式
     */
    public void forceSoftwareModeForAll(boolean force) {
        // The flag is set before the loop, so a source created meanwhile picks up the mode in
        // create().
        globalForceSoftware = force;
        for (MediaSource source : getAll()) {
            try {
                source.forceSoftwareMode(force);
            } catch (Exception e) {
                logger.warn("Failed to set software mode for {}", source.getId(), e);
            }
        }
    }

    // ==================== 事件管理 ====================

    /**
     * 添加全局事件监听器
     */
    public void addEventListener(MediaEventListener listener) {
        // Null and already registered listeners are ignored, so this call never attaches the same
        // listener twice to an existing source.
        if (listener != null && !globalListeners.contains(listener)) {
            globalListeners.add(listener);
            // 应用到所有现有源
            for (MediaSource source : getAll()) {
                source.addEventListener(listener);
            }
        }
    }

    /**
     * 移除全局事件监听器
     */
    public void removeEventListener(MediaEventListener listener) {
        // Removal is also applied to every current source, while sources created later no longer
        // receive the listener.
        globalListeners.remove(listener);
        // 从所有现有源移除
        for (MediaSource source : getAll()) {
            source.removeEventListener(listener);
        }
    }

    // ==================== 资源管理 ====================

    /**
     * 关闭管理器
     * 关闭所有源并释放资源
     */
    public boolean close() {
        // Sources made while initialize() failed are still stopped and closed.
        if (!initialized && sources.isEmpty()) {
            return true;
        }

        logger.info("Closing MediaSourceManager...");

        // 停止所有源
        stopAll();

        // 关闭所有源
        sourcesLock.writeLock().lock();
        try {
            // Iterates the live map under the write lock, so no create or remove can change it
            // mid-loop; a failed close is logged and the remaining sources still close.
            for (MediaSource source : sources.values()) {
                try {
                    source.close();
                } catch (Exception e) {
                    logger.warn("Error closing source: {}", source.getId(), e);
                }
            }
            sources.clear();
        } finally {
            sourcesLock.writeLock().unlock();
        }

        // 清理原生资源
        NativeLoader.cleanup();

        // 清理监听器和默认参数
        globalListeners.clear();
        // Clearing defaults also drops the seeded framerate and exposure, so a later create() on
        // this same object applies none.
        globalDefaults.clear();

        initialized = false;
        // Clearing the static reference makes the next getInstance() build a new manager, while a
        // caller still holding this object keeps the emptied one.
        instance = null;

        logger.info("MediaSourceManager closed");
        return true;
    }
}
