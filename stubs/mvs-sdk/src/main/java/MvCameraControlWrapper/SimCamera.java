// Stands in for the MVS camera vendor's SDK Java wrapper (package MvCameraControlWrapper); it simulates
// cameras and talks to no hardware. The vendor's jar takes its place on a machine with the real SDK.
package MvCameraControlWrapper;

import static MvCameraControlWrapper.MvCameraControl.MV_E_CALLORDER;
import static MvCameraControlWrapper.MvCameraControl.MV_E_NETER;
import static MvCameraControlWrapper.MvCameraControl.MV_E_PARAMETER;
import static MvCameraControlWrapper.MvCameraControl.MV_E_SUPPORT;
import static MvCameraControlWrapper.MvCameraControl.MV_OK;

import MvCameraControlWrapper.MvCameraControlDefines.MVCC_ENUMVALUE;
import MvCameraControlWrapper.MvCameraControlDefines.MVCC_FLOATVALUE;
import MvCameraControlWrapper.MvCameraControlDefines.MVCC_INTVALUE;
import MvCameraControlWrapper.MvCameraControlDefines.MV_FRAME_OUT_INFO;
import MvCameraControlWrapper.MvCameraControlDefines.MV_GRAB_STRATEGY;
import MvCameraControlWrapper.MvCameraControlDefines.MvGvspPixelType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One opened simulated camera: its GenICam nodes, its saved user sets and the thread that delivers
 * frames while grabbing. Nodes start at their defaults on every open; user sets are kept per device
 * for the life of the JVM, as a camera keeps them across power cycles.
 */
final class SimCamera {
    static final String INT = "int";
    static final String FLOAT = "float";
    static final String BOOL = "bool";
    static final String ENUM = "enum";
    static final String STRING = "string";

    /** PixelFormat entries and their pixel-type numbers (PFNC). */
    private static final Map<String, Integer> PIXEL_FORMATS = Map.ofEntries(Map.entry("Mono8", 0x01080001),
            Map.entry("Mono10", 0x01100003), Map.entry("Mono12", 0x01100005), Map.entry("Mono16", 0x01100007),
            Map.entry("BayerRG8", 0x01080009), Map.entry("BayerGB8", 0x0108000A), Map.entry("BayerBG8", 0x0108000B),
            Map.entry("BayerGR8", 0x01080008), Map.entry("RGB8Packed", 0x02180014),
            Map.entry("BGR8Packed", 0x02180015), Map.entry("YUV422_YUYV_Packed", 0x02100032));
    private static final List<String> ON_OFF = List.of("Off", "On");
    private static final List<String> TRIGGER_SOURCES = List.of("Software", "Line0", "Line1", "Line2", "Line3");
    private static final List<String> ACTIVATIONS =
            List.of("RisingEdge", "FallingEdge", "LevelHigh", "LevelLow", "AnyEdge");

    /** Device serial to user-set slot (the UserSetSelector value) to the saved nodes. */
    private static final Map<String, Map<String, Map<String, Node>>> USER_SETS = new ConcurrentHashMap<>();

    private record Node(String kind, Object value) {}

    private final String serial;
    /** Frames after which the link drops; negative = never. */
    private final int dropAfterFrames;
    private final Map<String, Node> nodes = new HashMap<>();

    volatile CameraImageCallBack imageCallBack;
    volatile CameraExceptionCallBack exceptionCallBack;

    // Guarded by this.
    private Thread grabThread;
    private boolean linkDown;
    private long delivered;
    private int pendingTriggers;
    private long nextFrameNanos;
    private int imageNodeNum = 1;
    private int outputQueueSize = 1;
    private MV_GRAB_STRATEGY grabStrategy = MV_GRAB_STRATEGY.MV_GrabStrategy_OneByOne;

    SimCamera(String serial, int dropAfterFrames) {
        this.serial = serial;
        this.dropAfterFrames = dropAfterFrames;
        nodes.put("Width", new Node(INT, 640L));
        nodes.put("Height", new Node(INT, 480L));
        nodes.put("WidthMax", new Node(INT, 1280L));
        nodes.put("HeightMax", new Node(INT, 960L));
        nodes.put("OffsetX", new Node(INT, 0L));
        nodes.put("OffsetY", new Node(INT, 0L));
        nodes.put("PixelFormat", new Node(ENUM, "Mono8"));
        nodes.put("ExposureTime", new Node(FLOAT, 10000.0f));
        nodes.put("Gain", new Node(FLOAT, 0.0f));
        nodes.put("TriggerMode", new Node(ENUM, "Off"));
        nodes.put("TriggerSource", new Node(ENUM, "Software"));
        nodes.put("AcquisitionFrameRate", new Node(FLOAT, 30.0f));
    }

    /** Writes a node; a node not known yet is created with the kind of its first write. */
    synchronized int set(String name, String kind, Object value) {
        if (name == null || value == null) {
            return MV_E_PARAMETER;
        }
        Node old = nodes.get(name);
        if (old != null && !old.kind.equals(kind) || !valid(name, value)) {
            return MV_E_PARAMETER;
        }
        nodes.put(name, new Node(kind, value));
        notifyAll(); // a waiting grab thread re-reads the trigger mode and frame rate
        return MV_OK;
    }

    private boolean valid(String name, Object v) {
        return switch (name) {
            case "WidthMax", "HeightMax" -> false; // read-only
            // As on a device, an offset and its size together stay within the sensor.
            case "Width" -> v instanceof Long l && l >= 1 && l + intNode("OffsetX") <= intNode("WidthMax");
            case "Height" -> v instanceof Long l && l >= 1 && l + intNode("OffsetY") <= intNode("HeightMax");
            case "OffsetX" -> v instanceof Long l && l >= 0 && l + intNode("Width") <= intNode("WidthMax");
            case "OffsetY" -> v instanceof Long l && l >= 0 && l + intNode("Height") <= intNode("HeightMax");
            case "PixelFormat" -> PIXEL_FORMATS.containsKey(v);
            case "TriggerMode" -> ON_OFF.contains(v);
            case "TriggerSource" -> TRIGGER_SOURCES.contains(v);
            case "TriggerActivation" -> ACTIVATIONS.contains(v);
            case "ExposureTime", "AcquisitionFrameRate" -> v instanceof Float f && f > 0;
            case "Gain" -> v instanceof Float f && f >= 0;
            default -> true;
        };
    }

    synchronized int getInt(String name, MVCC_INTVALUE out) {
        Node node = node(name, INT);
        if (out == null || node == null) {
            return MV_E_PARAMETER;
        }
        out.curValue = (Long) node.value;
        return MV_OK;
    }

    synchronized int getFloat(String name, MVCC_FLOATVALUE out) {
        Node node = node(name, FLOAT);
        if (out == null || node == null) {
            return MV_E_PARAMETER;
        }
        out.curValue = (Float) node.value;
        return MV_OK;
    }

    /** PixelFormat gives its entry's pixel-type number, an entry written by number that number. */
    synchronized int getEnum(String name, MVCC_ENUMVALUE out) {
        Node node = node(name, ENUM);
        if (out == null || node == null) {
            return MV_E_PARAMETER;
        }
        Integer code = PIXEL_FORMATS.get(node.value);
        try {
            out.curValue = code != null ? code : Integer.parseInt((String) node.value);
        } catch (NumberFormatException e) {
            return MV_E_SUPPORT;
        }
        return MV_OK;
    }

    /** The node of that name and kind, or null. */
    private Node node(String name, String kind) {
        Node node = name == null ? null : nodes.get(name);
        return node != null && kind.equals(node.kind) ? node : null;
    }

    /**
     * TriggerSoftware releases one frame when grabbing with TriggerMode On and TriggerSource Software
     * (otherwise it does nothing). UserSetSave/UserSetLoad save and restore every node in the slot named
     * by UserSetSelector; loading a slot never saved returns MV_E_PARAMETER. Other commands do nothing.
     */
    synchronized int command(String name) {
        if (name == null) {
            return MV_E_PARAMETER;
        }
        Map<String, Map<String, Node>> slots = USER_SETS.computeIfAbsent(serial, s -> new ConcurrentHashMap<>());
        switch (name) {
            case "TriggerSoftware" -> {
                if (grabThread != null && softwareTriggered()) {
                    pendingTriggers++;
                    notifyAll();
                }
            }
            case "UserSetSave" -> slots.put(userSet(), new HashMap<>(nodes));
            case "UserSetLoad" -> {
                Map<String, Node> saved = slots.get(userSet());
                if (saved == null) {
                    return MV_E_PARAMETER;
                }
                nodes.clear();
                nodes.putAll(saved);
                notifyAll();
            }
            default -> {
            }
        }
        return MV_OK;
    }

    private String userSet() {
        Node n = nodes.get("UserSetSelector");
        return n == null ? "Default" : String.valueOf(n.value);
    }

    synchronized int setImageNodeNum(int count) {
        if (count <= 0) {
            return MV_E_PARAMETER;
        }
        imageNodeNum = count;
        return MV_OK;
    }

    synchronized int setOutputQueueSize(int size) {
        if (size <= 0) {
            return MV_E_PARAMETER;
        }
        outputQueueSize = size;
        return MV_OK;
    }

    synchronized int setGrabStrategy(MV_GRAB_STRATEGY strategy) {
        if (strategy == null) {
            return MV_E_PARAMETER;
        }
        grabStrategy = strategy;
        return MV_OK;
    }

    synchronized boolean connected() {
        return !linkDown;
    }

    /** MV_E_CALLORDER when already grabbing, MV_E_NETER once the link has dropped. */
    synchronized int startGrabbing() {
        if (linkDown) {
            return MV_E_NETER;
        }
        if (grabThread != null) {
            return MV_E_CALLORDER;
        }
        pendingTriggers = 0;
        nextFrameNanos = System.nanoTime() + periodNanos();
        grabThread = new Thread(this::grabLoop, "mvs-sim-" + serial);
        grabThread.setDaemon(true);
        grabThread.start();
        return MV_OK;
    }

    /** Stops the grab thread and waits for it (bounded, so a callback blocked on the caller cannot hang it). */
    int stopGrabbing() {
        Thread t;
        synchronized (this) {
            t = grabThread;
            if (t == null) {
                return MV_E_CALLORDER;
            }
            grabThread = null;
            notifyAll();
        }
        if (t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return MV_OK;
    }

    private void grabLoop() {
        Thread me = Thread.currentThread();
        while (true) {
            byte[] data;
            MV_FRAME_OUT_INFO info = new MV_FRAME_OUT_INFO();
            synchronized (this) {
                if (grabThread == me && dropAfterFrames >= 0 && delivered >= dropAfterFrames) {
                    linkDown = true;
                    grabThread = null;
                    break;
                }
                try {
                    while (grabThread == me && !frameDue()) {
                        wait(softwareTriggered() ? 50 : Math.max(1, (nextFrameNanos - System.nanoTime()) / 1_000_000));
                    }
                } catch (InterruptedException e) {
                    return;
                }
                if (grabThread != me) {
                    return;
                }
                data = render(info);
                delivered++;
            }
            CameraImageCallBack cb = imageCallBack;
            if (cb != null) {
                try {
                    cb.OnImageCallBack(data, info);
                } catch (RuntimeException ignored) {
                    // a failing callback does not stop the camera
                }
            }
        }
        CameraExceptionCallBack ecb = exceptionCallBack;
        if (ecb != null) {
            try {
                ecb.OnExceptionCallBack(MvCameraControl.MV_EXCEPTION_DEV_DISCONNECT);
            } catch (RuntimeException ignored) {
                // nothing more to tell
            }
        }
    }

    /** Software trigger: a pending trigger is due. Otherwise (free run, or a Line source): the frame period is up. */
    private boolean frameDue() {
        if (softwareTriggered()) {
            if (pendingTriggers > 0) {
                pendingTriggers--;
                return true;
            }
            return false;
        }
        long now = System.nanoTime();
        if (now < nextFrameNanos) {
            return false;
        }
        nextFrameNanos = now + periodNanos();
        return true;
    }

    private boolean softwareTriggered() {
        return "On".equals(nodes.get("TriggerMode").value) && "Software".equals(nodes.get("TriggerSource").value);
    }

    private long periodNanos() {
        return (long) (1e9 / floatNode("AcquisitionFrameRate"));
    }

    private int intNode(String name) {
        return ((Long) nodes.get(name).value).intValue();
    }

    private float floatNode(String name) {
        return (Float) nodes.get(name).value;
    }

    /**
     * A diagonal gradient over the sensor (shifted by OffsetX/OffsetY) whose brightness is
     * base * ExposureTime/10000 * 10^(Gain/20), clipped at full scale.
     */
    private byte[] render(MV_FRAME_OUT_INFO info) {
        int w = intNode("Width");
        int h = intNode("Height");
        int ox = intNode("OffsetX");
        int oy = intNode("OffsetY");
        double wMax = intNode("WidthMax");
        double hMax = intNode("HeightMax");
        String format = (String) nodes.get("PixelFormat").value;
        float exposure = floatNode("ExposureTime");
        float gain = floatNode("Gain");
        double scale = exposure / 10000.0 * Math.pow(10, gain / 20.0);
        int bits = switch (format) {
            case "Mono10" -> 10;
            case "Mono12" -> 12;
            case "Mono16" -> 16;
            default -> 8;
        };
        // 0: one byte (Mono8, Bayer), 1: two bytes little-endian, 2: RGB, 3: BGR, 4: YUYV
        int layout = switch (format) {
            case "Mono10", "Mono12", "Mono16" -> 1;
            case "RGB8Packed" -> 2;
            case "BGR8Packed" -> 3;
            case "YUV422_YUYV_Packed" -> 4;
            default -> 0;
        };
        int maxSample = (1 << bits) - 1;
        byte[] data = new byte[w * h * (layout == 0 ? 1 : layout == 1 || layout == 4 ? 2 : 3)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double base = 0.2 + 0.3 * ((x + ox) / wMax + (y + oy) / hMax);
                double level = Math.min(1.0, base * scale);
                int v = (int) Math.round(level * 255);
                int i = y * w + x;
                switch (layout) {
                    case 1 -> {
                        int s = (int) Math.round(level * maxSample);
                        data[2 * i] = (byte) s;
                        data[2 * i + 1] = (byte) (s >> 8);
                    }
                    // Colour falls off from red to blue, so RGB and BGR orders tell apart.
                    case 2 -> {
                        data[3 * i] = (byte) v;
                        data[3 * i + 1] = (byte) (v * 3 / 4);
                        data[3 * i + 2] = (byte) (v / 2);
                    }
                    case 3 -> {
                        data[3 * i] = (byte) (v / 2);
                        data[3 * i + 1] = (byte) (v * 3 / 4);
                        data[3 * i + 2] = (byte) v;
                    }
                    case 4 -> {
                        data[2 * i] = (byte) v;
                        data[2 * i + 1] = (byte) 128; // U and V: no colour
                    }
                    default -> data[i] = (byte) v;
                }
            }
        }
        info.width = w;
        info.height = h;
        info.ExtendWidth = w;
        info.ExtendHeight = h;
        info.frameLen = data.length;
        info.pixelType = pixelType(format);
        info.exposureTime = exposure;
        info.gain = gain;
        return data;
    }

    private static MvGvspPixelType pixelType(String format) {
        return switch (format) {
            case "Mono10" -> MvGvspPixelType.PixelType_Gvsp_Mono10;
            case "Mono12" -> MvGvspPixelType.PixelType_Gvsp_Mono12;
            case "Mono16" -> MvGvspPixelType.PixelType_Gvsp_Mono16;
            case "BayerRG8" -> MvGvspPixelType.PixelType_Gvsp_BayerRG8;
            case "BayerGB8" -> MvGvspPixelType.PixelType_Gvsp_BayerGB8;
            case "BayerBG8" -> MvGvspPixelType.PixelType_Gvsp_BayerBG8;
            case "BayerGR8" -> MvGvspPixelType.PixelType_Gvsp_BayerGR8;
            case "RGB8Packed" -> MvGvspPixelType.PixelType_Gvsp_RGB8_Packed;
            case "BGR8Packed" -> MvGvspPixelType.PixelType_Gvsp_BGR8_Packed;
            case "YUV422_YUYV_Packed" -> MvGvspPixelType.PixelType_Gvsp_YUV422_YUYV_Packed;
            default -> MvGvspPixelType.PixelType_Gvsp_Mono8;
        };
    }
}
