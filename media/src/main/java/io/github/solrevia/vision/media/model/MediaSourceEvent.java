/*
 * Describes one event from a media source as a java.util.EventObject tagged with an EventType and
 * stamped with its creation time. The static factories create each kind and fill only the fields
 * that kind uses. FRAME gets the frame, ERROR the code and message, STATE_CHANGE the old and new
 * PlayState, PARAMETER_CHANGE the name and value, and EOS nothing. Getters for fields a kind does
 * not set return null, or 0 for the error code.
 */
package io.github.solrevia.vision.media.model;

import java.util.EventObject;

/**
 * 媒体事件
 */
public class MediaSourceEvent extends EventObject {

	public enum EventType {
		FRAME,
		ERROR,
		STATE_CHANGE,
		PARAMETER_CHANGE,
		EOS
	}
	

	private final EventType type;
	private final long timestamp;
	private Frame frame;
	private int errorCode;
	private String errorMessage;
	private PlayState oldState;
	private PlayState newState;
	private String parameterName;
	private Object parameterValue;

	/**
	 * The timestamp is wall-clock milliseconds at construction, not the frame's own time.
	 * EventObject rejects a null source with IllegalArgumentException.
	 */
	public MediaSourceEvent(Object source, EventType type) {
		super(source);
		this.type = type;
		this.timestamp = System.currentTimeMillis();
	}

	public static MediaSourceEvent frame(Object source, Frame frame) {
		MediaSourceEvent event = new MediaSourceEvent(source, EventType.FRAME);
		event.frame = frame;
		return event;
	}

	public static MediaSourceEvent error(Object source, int code, String message) {
		MediaSourceEvent event = new MediaSourceEvent(source, EventType.ERROR);
		event.errorCode = code;
		event.errorMessage = message;
		return event;
	}

	public static MediaSourceEvent stateChange(Object source, PlayState oldState, PlayState newState) {
		MediaSourceEvent event = new MediaSourceEvent(source, EventType.STATE_CHANGE);
		event.oldState = oldState;
		event.newState = newState;
		return event;
	}

	public static MediaSourceEvent parameterChange(Object source, String name, Object value) {
		MediaSourceEvent event = new MediaSourceEvent(source, EventType.PARAMETER_CHANGE);
		event.parameterName = name;
		event.parameterValue = value;
		return event;
	}

	public static MediaSourceEvent eos(Object source) {
		return new MediaSourceEvent(source, EventType.EOS);
	}

	public EventType getType() { return type; }
	public long getTimestamp() { return timestamp; }
	public Frame getFrame() { return frame; }
	public int getErrorCode() { return errorCode; }
	public String getErrorMessage() { return errorMessage; }
	public PlayState getOldState() { return oldState; }
	public PlayState getNewState() { return newState; }
	public String getParameterName() { return parameterName; }
	public Object getParameterValue() { return parameterValue; }

	@Override
	public String toString() {
		// Prints only the type, source and time, not the kind-specific payload.
		return "MediaSourceEvent{type=" + type + ", source=" + getSource() + ", timestamp=" + timestamp + "}";
	}
}
