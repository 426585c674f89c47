/*
 * Holds the SIP settings for GB28181 use: server address and domain, credentials, device identity,
 * local endpoint, transport protocol and timing values in seconds. Instances come from the Lombok
 * builder, which fills the defaults below for any field left unset, or from the no-argument and
 * all-argument constructors. The hand-written accessors then read and change each field directly.
 */
package io.github.solrevia.vision.media.gb28181;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * GB28181 配置
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GB28181Config {
    
    /** SIP服务器IP */
    private String sipServerIp;
    
    /** SIP服务器端口 */
    @Builder.Default
    private int sipServerPort = 5060;
    
    /** SIP域 */
    @Builder.Default
    private String sipDomain = "3402000000";
    
    /** SIP用户名 */
    private String sipUsername;
    
    /** SIP密码 */
    private String sipPassword;
    
    /** 设备ID */
    private String deviceId;
    
    /** 设备名称 */
    private String deviceName;
    
    /** 本地IP */
    private String localIp;
    
    /** 本地端口 */
    @Builder.Default
    private int localPort = 5060;
    
    /** 传输协议 */
    @Builder.Default
    private String protocol = "UDP";
    
    /** 心跳间隔(秒) */
    @Builder.Default
    private int keepAliveInterval = 30;
    
    /** 注册超时(秒) */
    @Builder.Default
    private int expire = 3600;
    
    /** 流超时(秒) */
    @Builder.Default
    private int streamTimeout = 60;

    // Getters and Setters
    public String getSipServerIp() { return sipServerIp; }
    /**
     * No setter checks its argument, so a null address, an empty ID or an out-of-range port is
     * stored exactly as given.
     */
    public void setSipServerIp(String sipServerIp) { this.sipServerIp = sipServerIp; }
    
    /**
     * The builder default is 5060, the standard SIP port, and the local port below uses the same
     * value, so both ends share it unless one is set.
     */
    public int getSipServerPort() { return sipServerPort; }
    public void setSipServerPort(int sipServerPort) { this.sipServerPort = sipServerPort; }
    
    public String getSipDomain() { return sipDomain; }
    public void setSipDomain(String sipDomain) { this.sipDomain = sipDomain; }
    
    public String getSipUsername() { return sipUsername; }
    public void setSipUsername(String sipUsername) { this.sipUsername = sipUsername; }
    
    public String getSipPassword() { return sipPassword; }
    public void setSipPassword(String sipPassword) { this.sipPassword = sipPassword; }
    
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    
    public String getLocalIp() { return localIp; }
    public void setLocalIp(String localIp) { this.localIp = localIp; }
    
    public int getLocalPort() { return localPort; }
    public void setLocalPort(int localPort) { this.localPort = localPort; }
    
    public String getProtocol() { return protocol; }
    /**
     * Protocol is a free string, defaulting to "UDP" through the builder, and nothing here limits
     * it to known transports or normalizes its case.
     */
    public void setProtocol(String protocol) { this.protocol = protocol; }
    
    /**
     * Interval, expiry and stream timeout are whole seconds per the field comments, defaulting to
     * 30, 3600 and 60, and any int including zero or a negative value is accepted.
     */
    public int getKeepAliveInterval() { return keepAliveInterval; }
    public void setKeepAliveInterval(int keepAliveInterval) { this.keepAliveInterval = keepAliveInterval; }
    
    public int getExpire() { return expire; }
    public void setExpire(int expire) { this.expire = expire; }
    
    public int getStreamTimeout() { return streamTimeout; }
    public void setStreamTimeout(int streamTimeout) { this.streamTimeout = streamTimeout; }
}
