package io.github.solrevia.vision.media.v2.api;

import io.github.solrevia.vision.media.v2.error.ErrorCode;
import io.github.solrevia.vision.media.v2.error.MediaV2Exception;

import java.util.Locale;

/**
 * Where a camera is: "scheme://locator", e.g. {@code mvs://sn:ABC}, {@code mvs://ip:1.2.3.4},
 * {@code mvs://idx:0}. The scheme picks the backend; the backend reads the locator.
 */
public record CameraRef(String scheme, String locator, String raw) {

    /** Parses "scheme://locator"; the scheme is lower-cased, the locator kept as given. */
    public static CameraRef parse(String uri) {
        if (uri == null) {
            throw new MediaV2Exception(ErrorCode.INVALID_PARAMETER, "Camera URI is null");
        }
        String s = uri.trim();
        int i = s.indexOf("://");
        if (i <= 0 || i + 3 >= s.length()) {
            throw new MediaV2Exception(ErrorCode.INVALID_PARAMETER,
                    "Camera URI must look like scheme://locator: " + uri);
        }
        return new CameraRef(s.substring(0, i).toLowerCase(Locale.ROOT), s.substring(i + 3), s);
    }

    @Override
    public String toString() {
        return raw;
    }
}
