// Stands in for the MVS camera vendor's SDK Java wrapper (package MvCameraControlWrapper); it simulates
// cameras and talks to no hardware. The vendor's jar takes its place on a machine with the real SDK.
package MvCameraControlWrapper;

/** Receives each frame a grabbing camera delivers. */
public interface CameraImageCallBack {
    int OnImageCallBack(byte[] imageData, MvCameraControlDefines.MV_FRAME_OUT_INFO info);
}
