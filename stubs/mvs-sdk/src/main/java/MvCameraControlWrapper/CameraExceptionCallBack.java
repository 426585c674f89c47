// Stands in for the MVS camera vendor's SDK Java wrapper (package MvCameraControlWrapper); it simulates
// cameras and talks to no hardware. The vendor's jar takes its place on a machine with the real SDK.
package MvCameraControlWrapper;

/** Told when an open camera fails, e.g. 0x00008001 when its link drops. */
public interface CameraExceptionCallBack {
    int OnExceptionCallBack(int exceptionCode);
}
