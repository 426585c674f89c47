package io.github.solrevia.vision.media.v2.param;

/**
 * GigE Vision transport settings. A null field is unset and leaves the device value as it is.
 */
public final class GigeSettings {

    private Integer packetSize;
    private Integer interPacketDelay;
    private Integer heartbeatTimeoutMs;
    private Integer resend;

    /** Stream packet size in bytes (GevSCPSPacketSize). */
    public Integer packetSize() { return packetSize; }
    public GigeSettings packetSize(Integer v) { this.packetSize = v; return this; }

    /** Delay between stream packets in device ticks (GevSCPD). */
    public Integer interPacketDelay() { return interPacketDelay; }
    public GigeSettings interPacketDelay(Integer v) { this.interPacketDelay = v; return this; }

    public Integer heartbeatTimeoutMs() { return heartbeatTimeoutMs; }
    public GigeSettings heartbeatTimeoutMs(Integer v) { this.heartbeatTimeoutMs = v; return this; }

    /** Packet resend: non-zero turns it on, 0 off. */
    public Integer resend() { return resend; }
    public GigeSettings resend(Integer v) { this.resend = v; return this; }
}
