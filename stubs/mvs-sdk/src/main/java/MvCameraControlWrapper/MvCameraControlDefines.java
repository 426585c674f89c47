// Stands in for the MVS camera vendor's SDK Java wrapper (package MvCameraControlWrapper); it simulates
// cameras and talks to no hardware. The vendor's jar takes its place on a machine with the real SDK.
package MvCameraControlWrapper;

/** Value types of the wrapper. */
public final class MvCameraControlDefines {

    private MvCameraControlDefines() {
    }

    /** An opaque device handle; the simulation keeps the handle's state in it. */
    public static class Handle {
        final String serial;
        final boolean gige;
        volatile boolean destroyed;
        volatile SimCamera camera;

        Handle(String serial, boolean gige) {
            this.serial = serial;
            this.gige = gige;
        }
    }

    public static class MVCC_INTVALUE {
        public long curValue;
    }

    public static class MVCC_FLOATVALUE {
        public float curValue;
    }

    /** For PixelFormat the current entry's pixel-type number (PFNC), e.g. 0x01080001 for Mono8. */
    public static class MVCC_ENUMVALUE {
        public int curValue;
    }

    /** A listed device: GigE devices have {@code gigEInfo}, USB3 devices {@code usb3VInfo}; the other is null. */
    public static class MV_CC_DEVICE_INFO {
        public MV_GIGE_DEVICE_INFO gigEInfo;
        public MV_USB3_DEVICE_INFO usb3VInfo;
    }

    public static class MV_GIGE_DEVICE_INFO {
        public String serialNumber;
        public String currentIp;
    }

    public static class MV_USB3_DEVICE_INFO {
        public String serialNumber;
        public String deviceGUID;
    }

    public static class MV_FRAME_OUT_INFO {
        public int width;
        public int height;
        public int ExtendWidth;
        public int ExtendHeight;
        public int frameLen;
        public MvGvspPixelType pixelType;
        public float exposureTime;
        public float gain;
    }

    public enum MV_GRAB_STRATEGY {
        MV_GrabStrategy_OneByOne,
        MV_GrabStrategy_LatestImagesOnly,
        MV_GrabStrategy_LatestImages,
        MV_GrabStrategy_UpcomingImage
    }

    public enum MvGvspPixelType {
        PixelType_Gvsp_Mono8,
        PixelType_Gvsp_HB_Mono8,
        PixelType_Gvsp_Mono10,
        PixelType_Gvsp_Mono10_Packed,
        PixelType_Gvsp_Mono12,
        PixelType_Gvsp_Mono12_Packed,
        PixelType_Gvsp_Mono14,
        PixelType_Gvsp_Mono16,
        PixelType_Gvsp_HB_Mono10,
        PixelType_Gvsp_HB_Mono10_Packed,
        PixelType_Gvsp_HB_Mono12,
        PixelType_Gvsp_HB_Mono12_Packed,
        PixelType_Gvsp_HB_Mono16,
        PixelType_Gvsp_BGR8_Packed,
        PixelType_Gvsp_RGB8_Packed,
        PixelType_Gvsp_YUV422_YUYV_Packed,
        PixelType_Gvsp_YUV422_Packed,
        PixelType_Gvsp_BayerRG8,
        PixelType_Gvsp_HB_BayerRG8,
        PixelType_Gvsp_BayerGB8,
        PixelType_Gvsp_HB_BayerGB8,
        PixelType_Gvsp_BayerBG8,
        PixelType_Gvsp_HB_BayerBG8,
        PixelType_Gvsp_BayerGR8,
        PixelType_Gvsp_HB_BayerGR8,
        PixelType_Gvsp_BayerRG10,
        PixelType_Gvsp_BayerRG12,
        PixelType_Gvsp_BayerRG16,
        PixelType_Gvsp_BayerRG10_Packed,
        PixelType_Gvsp_BayerRG12_Packed,
        PixelType_Gvsp_HB_BayerRG10,
        PixelType_Gvsp_HB_BayerRG12,
        PixelType_Gvsp_HB_BayerRG10_Packed,
        PixelType_Gvsp_HB_BayerRG12_Packed,
        PixelType_Gvsp_BayerGB10,
        PixelType_Gvsp_BayerGB12,
        PixelType_Gvsp_BayerGB16,
        PixelType_Gvsp_BayerGB10_Packed,
        PixelType_Gvsp_BayerGB12_Packed,
        PixelType_Gvsp_HB_BayerGB10,
        PixelType_Gvsp_HB_BayerGB12,
        PixelType_Gvsp_HB_BayerGB10_Packed,
        PixelType_Gvsp_HB_BayerGB12_Packed,
        PixelType_Gvsp_BayerBG10,
        PixelType_Gvsp_BayerBG12,
        PixelType_Gvsp_BayerBG16,
        PixelType_Gvsp_BayerBG10_Packed,
        PixelType_Gvsp_BayerBG12_Packed,
        PixelType_Gvsp_HB_BayerBG10,
        PixelType_Gvsp_HB_BayerBG12,
        PixelType_Gvsp_HB_BayerBG10_Packed,
        PixelType_Gvsp_HB_BayerBG12_Packed,
        PixelType_Gvsp_BayerGR10,
        PixelType_Gvsp_BayerGR12,
        PixelType_Gvsp_BayerGR16,
        PixelType_Gvsp_BayerGR10_Packed,
        PixelType_Gvsp_BayerGR12_Packed,
        PixelType_Gvsp_HB_BayerGR10,
        PixelType_Gvsp_HB_BayerGR12,
        PixelType_Gvsp_HB_BayerGR10_Packed,
        PixelType_Gvsp_HB_BayerGR12_Packed
    }
}
