/*
 * Holds one video frame: an OpenCV Mat image, optional raw bytes with a format string, and timing,
 * sequence and source metadata. Each instance gets a unique id from a shared atomic counter when
 * it is constructed. Width and height come from the Mat when one is set, otherwise from the stored
 * fields. The image lives in native memory, so release() frees it and clears references, while
 * clone() produces an independent deep copy.
 */
package io.github.solrevia.vision.media.model;

import java.util.concurrent.atomic.AtomicInteger;

import org.bytedeco.opencv.opencv_core.Mat;

/**
 * 视频帧
 */
public class Frame {

	/**
	 * Ids start at 1, and incrementAndGet keeps them distinct across threads until the int counter
	 * wraps.
	 */
	private static final AtomicInteger ID_GENERATOR = new AtomicInteger(0);

	private final int id;
	private Mat image;
	private byte[] data;
	private String format;
	private long frameNumber;
	private long timestamp;
	private long sourceTimestamp;
	private long sequenceNumber;
	private String sourceId;
	private int width;
	private int height;

	public Frame() {
		this.id = ID_GENERATOR.incrementAndGet();
	}

	public Frame(Mat image) {
		this();
		this.image = image;
		this.timestamp = System.currentTimeMillis();
	}

	public Frame(Mat image, long frameNumber, long timestamp) {
		this();
		this.image = image;
		this.frameNumber = frameNumber;
		this.timestamp = timestamp;
	}

	public int getId() { return id; }
	public Mat getImage() { return image; }
	public byte[] getData() { return data; }
	public String getFormat() { return format; }
	public long getFrameNumber() { return frameNumber; }
	public long getTimestamp() { return timestamp; }
	public long getSourceTimestamp() { return sourceTimestamp; }
	public long getSequenceNumber() { return sequenceNumber; }
	public String getSourceId() { return sourceId; }
	/**
	 * A set Mat overrides the width and height fields, so a 640x480 Mat gives 640 here even after
	 * setWidth(320).
	 */
	public int getWidth() { return image != null ? image.cols() : width; }
	public int getHeight() { return image != null ? image.rows() : height; }

	public void setImage(Mat image) { this.image = image; }
	public void setData(byte[] data) { this.data = data; }
	public void setFormat(String format) { this.format = format; }
	public void setFrameNumber(long frameNumber) { this.frameNumber = frameNumber; }
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	public void setSourceTimestamp(long sourceTimestamp) { this.sourceTimestamp = sourceTimestamp; }
	public void setSequenceNumber(long sequenceNumber) { this.sequenceNumber = sequenceNumber; }
	public void setSourceId(String sourceId) { this.sourceId = sourceId; }
	public void setWidth(int width) { this.width = width; }
	public void setHeight(int height) { this.height = height; }

	public int getChannels() {
		return image != null ? image.channels() : 0;
	}

	/**
	 * The guards skip releasing a null or already empty Mat. Afterwards getWidth and getHeight
	 * fall back to the stored fields, and getChannels returns 0.
	 */
	public void release() {
		// 释放 Mat，并清空图像与数据引用
		if (image != null && !image.isNull() && image.data() != null) {
			image.release();
		}
		image = null;
		data = null;
	}

	/**
	 * The copy gets a fresh id. The byte array and a non-null Mat are duplicated, so releasing one
	 * frame leaves the other intact.
	 */
	@Override
	public Frame clone() {
		Frame clone = new Frame();
		clone.frameNumber = this.frameNumber;
		clone.timestamp = this.timestamp;
		clone.sourceTimestamp = this.sourceTimestamp;
		clone.sequenceNumber = this.sequenceNumber;
		clone.sourceId = this.sourceId;
		clone.width = this.width;
		clone.height = this.height;
		clone.format = this.format;
		// 复制 byte[] 数据
		if (this.data != null) {
			clone.data = this.data.clone();
		}
		// 复制 Mat（深拷贝）
		if (this.image != null && !this.image.isNull()) {
			clone.image = this.image.clone();
		}
		return clone;
	}

	@Override
	public String toString() {
		return "Frame{id=" + id + ", frameNumber=" + frameNumber +
				", size=" + getWidth() + "x" + getHeight() + ", timestamp=" + timestamp + "}";
	}
}
