package io.github.solrevia.vision.media.v2.error;

/**
 * What kind of failure a {@link MediaV2Exception} reports.
 */
public enum ErrorCode {
    /** The call is not allowed in the camera's current state (capturing, armed, in a callback, ...). */
    ILLEGAL_STATE,
    /** The camera is not open. */
    NOT_OPEN,
    /** The camera could not be opened: not found, SDK missing, device refused. */
    OPEN_FAILED,
    /** A parameter or locator was rejected. */
    INVALID_PARAMETER,
    /** The backend or device does not support the call. */
    NOT_SUPPORTED,
    /** An SDK call failed or something broke inside the library. */
    INTERNAL,
    /** No frame arrived within the capture timeout. */
    CAPTURE_TIMEOUT
}
