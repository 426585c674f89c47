// Stands in for the MVS camera vendor's SDK Java wrapper (package MvCameraControlWrapper); it simulates
// cameras and talks to no hardware. The vendor's jar takes its place on a machine with the real SDK.
package MvCameraControlWrapper;

import MvCameraControlWrapper.MvCameraControlDefines.Handle;
import MvCameraControlWrapper.MvCameraControlDefines.MVCC_ENUMVALUE;
import MvCameraControlWrapper.MvCameraControlDefines.MVCC_FLOATVALUE;
import MvCameraControlWrapper.MvCameraControlDefines.MVCC_INTVALUE;
import MvCameraControlWrapper.MvCameraControlDefines.MV_CC_DEVICE_INFO;
import MvCameraControlWrapper.MvCameraControlDefines.MV_GIGE_DEVICE_INFO;
import MvCameraControlWrapper.MvCameraControlDefines.MV_GRAB_STRATEGY;
import MvCameraControlWrapper.MvCameraControlDefines.MV_USB3_DEVICE_INFO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The wrapper's static calls, over two simulated cameras: index 0 a GigE camera (SIM-GIGE-0001 at
 * 127.0.0.1), index 1 a USB3 camera (SIM-USB3-0002). Calls return 0 or one of the error codes below.
 * <p>
 * System properties, read when a device is opened: {@code mvs.stub.dropAfterFrames=N} makes the camera
 * drop its link after delivering N frames; {@code mvs.stub.unreachable=SERIAL[,SERIAL...]} makes opening
 * those devices fail with MV_E_NETER.
 */
public final class MvCameraControl {

    static final int MV_OK = 0;
    static final int MV_E_HANDLE = 0x80000000;
    static final int MV_E_SUPPORT = 0x80000001;
    static final int MV_E_CALLORDER = 0x80000003;
    static final int MV_E_PARAMETER = 0x80000004;
    static final int MV_E_ACCESS_DENIED = 0x80000203;
    static final int MV_E_NETER = 0x80000206;
    static final int MV_EXCEPTION_DEV_DISCONNECT = 0x00008001;

    static final String GIGE_SERIAL = "SIM-GIGE-0001";
    static final String USB3_SERIAL = "SIM-USB3-0002";

    /** Device serial to the handle that has it open; guarded by the class. */
    private static final Map<String, Handle> OPENED = new HashMap<>();

    private MvCameraControl() {
    }

    /** Lists both simulated cameras, whatever transport layers are asked for. */
    public static ArrayList<MV_CC_DEVICE_INFO> MV_CC_EnumDevices(int transportLayers) {
        MV_CC_DEVICE_INFO gige = new MV_CC_DEVICE_INFO();
        gige.gigEInfo = new MV_GIGE_DEVICE_INFO();
        gige.gigEInfo.serialNumber = GIGE_SERIAL;
        gige.gigEInfo.currentIp = "127.0.0.1";
        MV_CC_DEVICE_INFO usb = new MV_CC_DEVICE_INFO();
        usb.usb3VInfo = new MV_USB3_DEVICE_INFO();
        usb.usb3VInfo.serialNumber = USB3_SERIAL;
        usb.usb3VInfo.deviceGUID = "SIM-USB3-GUID-0002";
        return new ArrayList<>(Arrays.asList(gige, usb));
    }

    /** Returns null for a device that is not one of the simulated cameras. */
    public static Handle MV_CC_CreateHandle(MV_CC_DEVICE_INFO info) {
        if (info == null) {
            return null;
        }
        if (info.gigEInfo != null && GIGE_SERIAL.equals(info.gigEInfo.serialNumber)) {
            return new Handle(GIGE_SERIAL, true);
        }
        if (info.usb3VInfo != null && USB3_SERIAL.equals(info.usb3VInfo.serialNumber)) {
            return new Handle(USB3_SERIAL, false);
        }
        return null;
    }

    public static synchronized int MV_CC_OpenDevice(Handle handle) {
        if (handle == null || handle.destroyed) {
            return MV_E_HANDLE;
        }
        if (handle.camera != null) {
            return MV_E_CALLORDER;
        }
        String unreachable = System.getProperty("mvs.stub.unreachable", "");
        for (String serial : unreachable.split(",")) {
            if (serial.trim().equals(handle.serial)) {
                return MV_E_NETER;
            }
        }
        if (OPENED.containsKey(handle.serial)) {
            return MV_E_ACCESS_DENIED;
        }
        int dropAfter = Integer.getInteger("mvs.stub.dropAfterFrames", -1);
        handle.camera = new SimCamera(handle.serial, dropAfter);
        OPENED.put(handle.serial, handle);
        return MV_OK;
    }

    public static int MV_CC_CloseDevice(Handle handle) {
        SimCamera camera;
        synchronized (MvCameraControl.class) {
            if (handle == null || handle.destroyed) {
                return MV_E_HANDLE;
            }
            camera = handle.camera;
            if (camera == null) {
                return MV_E_CALLORDER;
            }
            handle.camera = null;
            OPENED.remove(handle.serial);
        }
        // Stopped outside the lock: the grab thread may be inside a callback that calls in here.
        camera.stopGrabbing();
        return MV_OK;
    }

    /** Closes the device first if it is still open. */
    public static int MV_CC_DestroyHandle(Handle handle) {
        if (handle == null || handle.destroyed) {
            return MV_E_HANDLE;
        }
        MV_CC_CloseDevice(handle);
        handle.destroyed = true;
        return MV_OK;
    }

    public static int MV_CC_StartGrabbing(Handle handle) {
        SimCamera c = camera(handle);
        return c == null ? notOpen(handle) : c.startGrabbing();
    }

    public static int MV_CC_StopGrabbing(Handle handle) {
        SimCamera c = camera(handle);
        return c == null ? notOpen(handle) : c.stopGrabbing();
    }

    /** False once the camera has dropped its link, and for a handle that is not open. */
    public static boolean MV_CC_IsDeviceConnected(Handle handle) {
        SimCamera c = camera(handle);
        return c != null && c.connected();
    }

    /** A packet size for the GigE camera; MV_E_SUPPORT for the USB3 one. */
    public static int MV_CC_GetOptimalPacketSize(Handle handle) {
        SimCamera c = camera(handle);
        if (c == null) {
            return notOpen(handle);
        }
        return handle.gige ? 1500 : MV_E_SUPPORT;
    }

    public static int MV_CC_SetIntValue(Handle handle, String name, long value) {
        SimCamera c = camera(handle);
        return c == null ? notOpen(handle) : c.set(name, SimCamera.INT, value);
    }

    public static int MV_CC_SetFloatValue(Handle handle, String name, float value) {
        SimCamera c = camera(handle);
        return c == null ? notOpen(handle) : c.set(name, SimCamera.FLOAT, value);
    }

    public static int MV_CC_SetBoolValue(Handle handle, String name, boolean value) {
        SimCamera c = camera(handle);
        return c == null ? notOpen(handle) : c.set(name, SimCamera.BOOL, value);
    }

    /** Stores the entry's number as its name; nodes with named entries (PixelFormat, Trigger*) refuse it. */
    public static int MV_CC_SetEnumValue(Handle handle, String name, int value) {
        SimCamera c = camera(handle);
        return c == null ? notOpen(handle) : c.set(name, SimCamera.ENUM, String.valueOf(value));
    }

    public static int MV_CC_SetEnumValueByString(Handle handle, String name, String value) {
        SimCamera c = camera(handle);
        return c == null ? notOpen(handle) : c.set(name, SimCamera.ENUM, value);
    }

    public static int MV_CC_SetStringValue(Handle handle, String name, String value) {
        SimCamera c = camera(handle);
        return c == null ? notOpen(handle) : c.set(name, SimCamera.STRING, value);
    }

    public static int MV_CC_SetCommandValue(Handle handle, String name) {
        SimCamera c = camera(handle);
        return c == null ? notOpen(handle) : c.command(name);
    }

    public static int MV_CC_GetIntValue(Handle handle, String name, MVCC_INTVALUE value) {
        SimCamera c = camera(handle);
        return c == null ? notOpen(handle) : c.getInt(name, value);
    }

    public static int MV_CC_GetFloatValue(Handle handle, String name, MVCC_FLOATVALUE value) {
        SimCamera c = camera(handle);
        return c == null ? notOpen(handle) : c.getFloat(name, value);
    }

    public static int MV_CC_GetEnumValue(Handle handle, String name, MVCC_ENUMVALUE value) {
        SimCamera c = camera(handle);
        return c == null ? notOpen(handle) : c.getEnum(name, value);
    }

    public static int MV_CC_SetImageNodeNum(Handle handle, int count) {
        SimCamera c = camera(handle);
        return c == null ? notOpen(handle) : c.setImageNodeNum(count);
    }

    public static int MV_CC_SetOutputQueueSize(Handle handle, int size) {
        SimCamera c = camera(handle);
        return c == null ? notOpen(handle) : c.setOutputQueueSize(size);
    }

    public static int MV_CC_SetGrabStrategy(Handle handle, MV_GRAB_STRATEGY strategy) {
        SimCamera c = camera(handle);
        return c == null ? notOpen(handle) : c.setGrabStrategy(strategy);
    }

    public static int MV_CC_RegisterImageCallBack(Handle handle, CameraImageCallBack callBack) {
        SimCamera c = camera(handle);
        if (c == null) {
            return notOpen(handle);
        }
        c.imageCallBack = callBack;
        return MV_OK;
    }

    public static int MV_CC_RegisterExceptionCallBack(Handle handle, CameraExceptionCallBack callBack) {
        SimCamera c = camera(handle);
        if (c == null) {
            return notOpen(handle);
        }
        c.exceptionCallBack = callBack;
        return MV_OK;
    }

    private static SimCamera camera(Handle handle) {
        return handle == null || handle.destroyed ? null : handle.camera;
    }

    private static int notOpen(Handle handle) {
        return handle == null || handle.destroyed ? MV_E_HANDLE : MV_E_CALLORDER;
    }
}
