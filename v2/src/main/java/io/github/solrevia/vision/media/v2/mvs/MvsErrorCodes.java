/*
 * Turns MVS SDK result codes into readable text and exceptions: check throws on any code other
 * than MV_OK, and describe builds its message by putting the code's hex form in front of its name
 * and meaning.
 */
package io.github.solrevia.vision.media.v2.mvs;

import io.github.solrevia.vision.media.v2.error.ErrorCode;
import io.github.solrevia.vision.media.v2.error.MediaV2Exception;

/**
 * MVS SDK return and exception codes.
 */
public final class MvsErrorCodes {

    public static final int MV_OK = 0;
    /**
     * Literals from 0x80000000 up do not fit a positive int, so these codes are negative Java
     * ints; 0x80000000 is Integer.MIN_VALUE.
     */
    public static final int MV_E_HANDLE = 0x80000000;
    public static final int MV_E_SUPPORT = 0x80000001;
    public static final int MV_E_CALLORDER = 0x80000003;
    public static final int MV_E_PARAMETER = 0x80000004;
    public static final int MV_E_NODATA = 0x80000007;
    public static final int MV_E_TIMEOUT = 0x80000009;
    public static final int MV_E_ACCESS_DENIED = 0x80000203;
    public static final int MV_E_NETER = 0x80000206;
    public static final int MV_EXCEPTION_DEV_DISCONNECT = 0x00008001;

    private MvsErrorCodes() {
    }

    /** Throws INTERNAL, naming the call and the code, when ret is not MV_OK. */
    public static void check(int ret, String what) {
        // Any non-zero code throws, including codes with no name here.
        if (ret != MV_OK) {
            throw new MediaV2Exception(ErrorCode.INTERNAL, what + " failed: " + describe(ret));
        }
    }

    /** The code in hex with its name and meaning, e.g. "0x80000206 MV_E_NETER (device unreachable)". */
    public static String describe(int code) {
        String text = switch (code) {
            case MV_OK -> "MV_OK";
            case MV_E_HANDLE -> "MV_E_HANDLE (invalid or destroyed handle)";
            case MV_E_SUPPORT -> "MV_E_SUPPORT (not supported)";
            case MV_E_CALLORDER -> "MV_E_CALLORDER (call order broken)";
            case MV_E_PARAMETER -> "MV_E_PARAMETER (bad parameter)";
            case MV_E_NODATA -> "MV_E_NODATA (no data)";
            case MV_E_TIMEOUT -> "MV_E_TIMEOUT (no frame within the timeout)";
            case MV_E_ACCESS_DENIED -> "MV_E_ACCESS_DENIED (device already opened by another handle)";
            case MV_E_NETER -> "MV_E_NETER (device unreachable)";
            case MV_EXCEPTION_DEV_DISCONNECT -> "MV_EXCEPTION_DEV_DISCONNECT (device disconnected)";
            // An unlisted code still keeps its hex value in the text.
            default -> "unknown MVS code";
        };
        // %08X prints the int's 32 bits as unsigned hex with leading zeros, so MV_E_NETER gives
        // 0x80000206 and MV_OK gives 0x00000000.
        return String.format("0x%08X %s", code, text);
    }
}
