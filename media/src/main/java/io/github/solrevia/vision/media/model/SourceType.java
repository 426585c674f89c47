package io.github.solrevia.vision.media.model;

/**
 * 源类型
 */
public enum SourceType {
    MVS_GIGE,         // 海康威视/大华 GigE Vision
    MVS_USB,          // 海康威视 USB 相机
    VIDEO_FILE,       // 本地视频文件
    NETWORK_STREAM,   // MJPEG/RTSP/RTMP 网络流
    GB28181,          // 国标 GB28181 设备
    IMAGE,            // 单张图片（静态，可循环）
    VIRTUAL,          // 虚拟源（测试用）
    /**
     * A catch-all for inputs that match none of the kinds above.
     */
    UNKNOWN
}
