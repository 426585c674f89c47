package io.github.solrevia.vision.media.v2.error;

import java.util.Objects;

/**
 * The unchecked exception thrown by the v2 camera API; {@link #code()} tells what failed.
 */
public class MediaV2Exception extends RuntimeException {

    private final ErrorCode code;

    public MediaV2Exception(ErrorCode code, String message) {
        super(message);
        this.code = Objects.requireNonNull(code);
    }

    public MediaV2Exception(ErrorCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = Objects.requireNonNull(code);
    }

    public ErrorCode code() {
        return code;
    }
}
