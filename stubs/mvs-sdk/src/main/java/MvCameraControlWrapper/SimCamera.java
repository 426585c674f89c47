// Stands in for the MVS camera vendor's SDK Java wrapper (package MvCameraControlWrapper); it simulates
// cameras and talks to no hardware. The vendor's jar takes its place on a machine with the real SDK.
package MvCameraControlWrapper;

import MvCameraControlWrapper.MvCameraControlDefines.MVCC_INTVALUE;
import MvCameraControlWrapper.MvCameraControlDefines.MV_GRAB_STRATEGY;

/** One opened simulated camera. */
final class SimCamera {
    static final String INT = "int";
    static final String FLOAT = "float";
    static final String BOOL = "bool";
    static final String ENUM = "enum";
    static final String STRING = "string";

    volatile CameraImageCallBack imageCallBack;
    volatile CameraExceptionCallBack exceptionCallBack;

    SimCamera(String serial, int dropAfterFrames) {
    }

    int set(String name, String kind, Object value) {
        return MvCameraControl.MV_OK;
    }

    int getInt(String name, MVCC_INTVALUE out) {
        return MvCameraControl.MV_OK;
    }

    int command(String name) {
        return MvCameraControl.MV_OK;
    }

    int startGrabbing() {
        return MvCameraControl.MV_OK;
    }

    int stopGrabbing() {
        return MvCameraControl.MV_OK;
    }

    boolean connected() {
        return true;
    }

    int setImageNodeNum(int count) {
        return MvCameraControl.MV_OK;
    }

    int setOutputQueueSize(int size) {
        return MvCameraControl.MV_OK;
    }

    int setGrabStrategy(MV_GRAB_STRATEGY strategy) {
        return MvCameraControl.MV_OK;
    }
}
