/*
 * Receives H.264 video from a GB28181 platform using SIP signalling and RTP. open() binds a
 * non-blocking UDP channel on a free local port and submits a REGISTER to a worker thread. play()
 * registers if needed, sends an INVITE whose SDP names that port, starts a periodic OPTIONS
 * keep-alive, then starts a receiver task that polls the channel. Each RTP packet is unpacked into
 * NAL units; these collect until the marker bit, then are joined with Annex B start codes into one
 * Frame, which grab() or tryGrab() hands out once and the frame callback also receives. SIP
 * messages go out as single UDP datagrams and no replies are read; the currentFrameNalus lock
 * guards all frame state and is also the monitor that setState notifies.
 */
package io.github.solrevia.vision.media.source;

import io.github.solrevia.vision.media.gb28181.GB28181Config;
import io.github.solrevia.vision.media.model.AccessType;
import io.github.solrevia.vision.media.model.Frame;
import io.github.solrevia.vision.media.model.ImplementationType;
import io.github.solrevia.vision.media.model.ParameterCapability;
import io.github.solrevia.vision.media.model.ParameterType;
import io.github.solrevia.vision.media.model.ParameterValue;
import io.github.solrevia.vision.media.model.PlayState;
import io.github.solrevia.vision.media.model.SourceType;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GB28181媒体源实现
 * 
 * GB28181是国家标准，用于视频监控联网系统
 * 支持SIP信令、RTP流传输
 */
public class GB28181StreamSource extends AbstractMediaSource {
    
    private static final Logger logger = LoggerFactory.getLogger(GB28181StreamSource.class);
    
    // RTP头大小
    private static final int RTP_HEADER_SIZE = 12;
    // RTP包最大大小
    private static final int RTP_MAX_PACKET_SIZE = 2048;
    
    // 配置
    private final GB28181Config config;
    
    // 线程池（close() 关闭，再次 open() 时重建）
    private ExecutorService sipExecutor;
    /**
     * Runs the OPTIONS keep-alive. keepAliveTask is the handle that pause() and stop() cancel,
     * while close() ends it by shutting the scheduler down.
     */
    private ScheduledExecutorService keepAliveScheduler;
    private ScheduledFuture<?> keepAliveTask;
    
    // SIP连接状态
    private final AtomicBoolean registered = new AtomicBoolean(false);
    /**
     * Set once an INVITE has been sent. stop() clears it so the next play() invites again, and
     * close() sends BYE only while it is true.
     */
    private final AtomicBoolean invited = new AtomicBoolean(false);
    
    // RTP socket
    private DatagramChannel rtpChannel;
    /**
     * Chosen in open() and advertised in the INVITE's SDP m= line, so open() must run before
     * doInvite() for the offer to name the bound port.
     */
    private int rtpPort;
    
    // 服务器地址
    private InetSocketAddress serverAddress;
    
    // RTP接收缓冲
    private byte[] rtpBuffer;
    /**
     * 1 MiB scratch buffer that decodeH264Frame reuses for every frame; its capacity is also the
     * frame size limit enforced in processRtpPacket.
     */
    private ByteBuffer naluBuffer;
    
    // 当前帧
    private List<byte[]> currentFrameNalus = new ArrayList<>();
    /**
     * Bytes the pending frame will need in naluBuffer, counting 4 start-code bytes per added unit
     * or fragment; it is set to the capacity to discard the rest of an oversized frame.
     */
    private int currentFrameSize = 0;
    // 已完成、尚未交出的帧（受currentFrameNalus锁保护）
    private Frame completeFrame;
    private long lastRtpTimestamp = 0;
    
    // 会话信息
    private String channelId;
    private int rtpSequence = 0;
    /**
     * A random non-negative value from the constructor, sent as the y= line of the INVITE SDP and
     * offered as the gb28181.ssrc default.
     */
    private int ssrc;  // 同步源标识
    
    public GB28181StreamSource(String id, GB28181Config config) {
        this(id, config, null);
    }
    
    /**
     * Creates the executors and buffers up front. The SSRC is drawn before
     * registerGB28181Capabilities runs so that it can serve as that capability's default.
     */
    public GB28181StreamSource(String id, GB28181Config config, String channelId) {
        super(id, SourceType.GB28181);
        this.config = config;
        this.channelId = channelId;
        
        // 初始化线程池
        createExecutors();
        
        // 初始化缓冲
        this.rtpBuffer = new byte[RTP_MAX_PACKET_SIZE];
        this.naluBuffer = ByteBuffer.allocate(1024 * 1024);
        
        // 生成SSRC
        this.ssrc = new Random().nextInt(Integer.MAX_VALUE);
        
        // 注册GB28181特有的能力
        registerGB28181Capabilities();
    }
    
    /**
     * Registers two read-write parameters. The gb28181.rtpport default of 0 is replaced in open()
     * once a real port is bound.
     */
    private void registerGB28181Capabilities() {
        // GB28181支持的硬件参数
        registerCapability(ParameterCapability.builder("gb28181.ssrc")
            .type(ParameterType.INTEGER)
            .implementation(ImplementationType.HARDWARE_NATIVE)
            .access(AccessType.READ_WRITE)
            .range(0, Integer.MAX_VALUE)
            .defaultValue(ssrc)
            .build());
        
        registerCapability(ParameterCapability.builder("gb28181.rtpport")
            .type(ParameterType.INTEGER)
            .implementation(ImplementationType.HARDWARE_NATIVE)
            .access(AccessType.READ_WRITE)
            .range(1024, 65535)
            .defaultValue(0)  // 0表示自动分配
            .build());
    }
    
    /**
     * Both pools use daemon threads, which do not keep the JVM running. The cached pool runs both
     * SIP sends and the RTP receiver loop. This is called from the constructor and again by open()
     * after close() has shut the pools down.
     */
    private void createExecutors() {
        this.sipExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gb28181-sip");
            t.setDaemon(true);
            return t;
        });
        
        this.keepAliveScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "gb28181-keepalive");
            t.setDaemon(true);
            return t;
        });
    }
    
    @Override
    public boolean open() {
        if (isOpened()) {
            return true;
        }
        
        try {
            setState(PlayState.OPENING);
            // close() shuts the executors down, so a reopen rebuilds them before the REGISTER is
            // submitted.
            if (sipExecutor.isShutdown()) {
                createExecutors();
            }
            
            // 发送注册请求
            sipExecutor.submit(this::doRegister);
            
            // 分配RTP端口
            this.rtpPort = findAvailablePort();
            this.rtpChannel = DatagramChannel.open();
            rtpChannel.socket().bind(new InetSocketAddress(rtpPort));
            // In non-blocking mode receive() returns null when no datagram is waiting, which lets
            // the receiver loop keep rechecking isPlaying() instead of blocking.
            rtpChannel.configureBlocking(false);
            
            // 更新端口参数
            registerCapability(ParameterCapability.builder("gb28181.rtpport")
                .type(ParameterType.INTEGER)
                .implementation(ImplementationType.HARDWARE_NATIVE)
                .range(1024, 65535)
                .defaultValue(rtpPort)
                .build());
            // Records the bound port as the current value, so readers of gb28181.rtpport see the
            // real port rather than the default 0.
            currentValues.put("gb28181.rtpport", new ParameterValue("gb28181.rtpport", rtpPort, ImplementationType.HARDWARE_NATIVE, false));
            
            logger.info("GB28181 source opened, local RTP port: {}", rtpPort);
            
            setState(PlayState.OPENED);
            return true;
            
        } catch (Exception e) {
            logger.error("Failed to open GB28181 source", e);
            // Releases the channel if it was opened before the failure; the state then returns to
            // CLOSED so a later open() starts over.
            if (rtpChannel != null) {
                try {
                    rtpChannel.close();
                } catch (Exception closeError) {
                    logger.debug("Closing RTP channel failed: {}", closeError.getMessage());
                }
            }
            fireErrorCallback(1, "Open failed: " + e.getMessage());
            setState(PlayState.CLOSED);
            return false;
        }
    }
    
    @Override
    public boolean close() {
        // Refuses unless the base class reports the source as opened or its state is already
        // CLOSED. Closing an already closed source repeats the shutdown steps and returns true.
        if (!isOpened() && getState() != PlayState.CLOSED) {
            return false;
        }
        
        try {
            setState(PlayState.CLOSING);
            
            // 发送BYE取消
            if (invited.get()) {
                doBye();
            }
            
            // 取消注册
            if (registered.get()) {
                doUnregister();
            }
            
            // 关闭线程池
            keepAliveScheduler.shutdown();
            // Shutting down the scheduler also drops the periodic keep-alive, because scheduled
            // executors cancel periodic tasks on shutdown by default. The receiver loop ends once
            // the state leaves playing or the channel closes.
            sipExecutor.shutdown();
            
            // 关闭RTP通道
            if (rtpChannel != null && rtpChannel.isOpen()) {
                rtpChannel.close();
            }
            
            // Cleared again after the messages, because doBye and doUnregister leave their flags
            // set when sending fails.
            registered.set(false);
            invited.set(false);
            
            logger.info("GB28181 source closed");
            setState(PlayState.CLOSED);
            return true;
            
        } catch (Exception e) {
            logger.error("Error closing GB28181 source", e);
            return false;
        }
    }
    
    @Override
    public boolean play() {
        // Opens on demand; a failed open() has already reported its own error.
        if (!isOpened() && !open()) {
            return false;
        }
        
        if (isPlaying()) {
            return true;
        }
        
        try {
            // 发起点播请求
            if (!registered.get()) {
                // Runs on this thread when the asynchronous REGISTER from open() has not set the
                // flag yet. doRegister sets it right after sending, and the 500 ms sleep is the
                // only wait.
                doRegister();
                Thread.sleep(500); // 等待注册
            }
            
            if (!invited.get()) {
                // doInvite blocks this thread for about one second and succeeds whenever the
                // datagram is sent.
                boolean inviteSuccess = doInvite();
                if (!inviteSuccess) {
                    fireErrorCallback(2, "Failed to invite stream");
                    return false;
                }
            }
            
            // 启动心跳保活
            startKeepAlive();
            
            setState(PlayState.PLAYING);
            
            // 启动RTP接收 (after PLAYING is set: the receiver loop runs only while playing)
            startRtpReceiver();
            logger.info("GB28181 source started playing");
            return true;
            
        } catch (Exception e) {
            logger.error("Failed to start playing", e);
            fireErrorCallback(3, "Play failed: " + e.getMessage());
            return false;
        }
    }
    
    @Override
    public boolean pause() {
        // Cancels only the keep-alive and leaves invited set. A later play() that gets past its
        // isPlaying() check skips the INVITE, restarts the keep-alive and submits a new receiver
        // task.
        if (getState() != PlayState.PLAYING) {
            return false;
        }
        
        // 停止保活，不发送BYE
        keepAliveTask.cancel(false);
        
        setState(PlayState.PAUSED);
        logger.info("GB28181 source paused");
        return true;
    }
    
    @Override
    public boolean stop() {
        // Allowed from any state but CLOSED. The RTP channel and the registration stay, so play()
        // can start again with only a new INVITE.
        if (getState() == PlayState.CLOSED) {
            return false;
        }
        
        // 停止保活
        if (keepAliveTask != null) {
            keepAliveTask.cancel(false);
        }
        
        // 发送BYE结束会话，下次play()重新邀请
        if (invited.getAndSet(false)) {
            // invited was already cleared by getAndSet, so even a BYE that fails to send leaves
            // the session marked as ended and the next play() re-invites.
            doBye();
        }
        
        setState(PlayState.STOPPED);
        logger.info("GB28181 source stopped");
        return true;
    }
    
    @Override
    public Frame grab() {
        return grab(Long.MAX_VALUE);
    }
    
    @Override
    public Frame grab(long timeoutMs) {
        // Waits on the currentFrameNalus monitor, which processRtpPacket notifies after storing a
        // frame and setState notifies on every state change. With a timeout of 0 or less, a frame
        // that is already ready is still returned; otherwise null comes back at once.
        if (!isPlaying()) {
            return null;
        }
        
        long startTime = System.currentTimeMillis();
        
        synchronized (currentFrameNalus) {
            // With Long.MAX_VALUE the remaining time never runs out, so grab() waits until a frame
            // arrives, the source leaves PLAYING (setState wakes it) or the thread is interrupted.
            while (completeFrame == null) {
                // Remaining time is recomputed after each wake-up, because wait() can return
                // early. Example: with a 200 ms timeout and a wake-up from a state change at 150
                // ms with no frame, the loop waits again for 50 ms.
                long remaining = timeoutMs - (System.currentTimeMillis() - startTime);
                if (remaining <= 0 || !isPlaying()) {
                    return null;
                }
                
                try {
                    currentFrameNalus.wait(remaining);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller, since catching the exception
                    // cleared it.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            
            // 取走完整帧，每帧只交出一次
            Frame frame = completeFrame;
            // A frame completed before this one was taken would have overwritten it, so callers
            // that grab more slowly than frames arrive see only the newest frame.
            completeFrame = null;
            return frame;
        }
    }
    
    @Override
    public Frame tryGrab() {
        // The same hand-off as grab() but without waiting: returns null when no frame is ready.
        if (!isPlaying()) {
            return null;
        }
        
        synchronized (currentFrameNalus) {
            Frame frame = completeFrame;
            completeFrame = null;
            return frame;
        }
    }
    
    @Override
    protected void setState(PlayState newState) {
        // super.setState runs first so that a woken grab() sees the new state. Notifying on every
        // change makes waiters re-evaluate isPlaying() instead of sleeping until their timeout.
        super.setState(newState);
        synchronized (currentFrameNalus) {
            currentFrameNalus.notifyAll();
        }
    }
    
    @Override
    protected boolean applyHardwareParameter(String name, Object value) {
        // Accepts every parameter after logging it. Nothing is sent to the device, and the ssrc
        // and rtpPort fields used in messages are not changed.
        logger.debug("Hardware parameter {} = {}", name, value);
        return true;
    }
    
    // ==================== SIP协议实现 ====================
    
    /**
     * SIP注册
     */
    private void doRegister() {
        // Marks the source registered as soon as the datagram leaves. A failure to build or send
        // clears the flag, so play() tries again.
        try {
            String registerMsg = buildRegisterMessage();
            
            // 发送SIP REGISTER
            sendSipMessage(registerMsg);
            
            logger.info("Register request sent to {}:{}", config.getSipServerIp(), config.getSipServerPort());
            
            // 设置注册状态（不等待响应）
            registered.set(true);
            
        } catch (Exception e) {
            logger.error("Register failed", e);
            registered.set(false);
        }
    }
    
    /**
     * 取消注册
     */
    private void doUnregister() {
        // Reuses the REGISTER format with Expires 0, which is how SIP removes a registration. The
        // flag stays set if sending fails.
        try {
            String registerMsg = buildRegisterMessage(true);
            sendSipMessage(registerMsg);
            registered.set(false);
            logger.info("Unregistered from SIP server");
        } catch (Exception e) {
            logger.error("Unregister failed", e);
        }
    }
    
    /**
     * 发起点播邀请
     */
    private boolean doInvite() {
        // Sleeps a fixed second in place of reading a response, then treats the invite as
        // accepted. An interrupt during the sleep is caught and reported as a failure.
        try {
            String inviteMsg = buildInviteMessage();
            sendSipMessage(inviteMsg);
            
            // 模拟等待响应
            Thread.sleep(1000);
            
            invited.set(true);
            logger.info("Invite sent for channel {}", channelId);
            return true;
            
        } catch (Exception e) {
            logger.error("Invite failed", e);
            return false;
        }
    }
    
    /**
     * 结束会话
     */
    private void doBye() {
        // Clears invited only after a successful send; failures are only logged.
        try {
            String byeMsg = buildByeMessage();
            sendSipMessage(byeMsg);
            invited.set(false);
            logger.info("BYE sent");
        } catch (Exception e) {
            logger.error("BYE failed", e);
        }
    }
    
    /**
     * 构建REGISTER消息
     */
    private String buildRegisterMessage() {
        return buildRegisterMessage(false);
    }
    
    /**
     * Each call draws a new Call-ID, branch and From tag, always with CSeq 1. Expires is 0 for an
     * unregister and the configured expiry otherwise.
     */
    private String buildRegisterMessage(boolean unregister) {
        String callId = UUID.randomUUID().toString();
        String cSeq = "1 REGISTER";
        // Branch IDs start with z9hG4bK, the prefix SIP uses to mark IDs built by its transaction
        // rules, followed here by the first 8 characters of a random UUID.
        String branch = "z9hG4bK" + UUID.randomUUID().toString().substring(0, 8);
        
        // The rport parameter asks the server to answer to the source port the request came from.
        String via = "SIP/2.0/UDP " + config.getLocalIp() + ":" + config.getLocalPort() + ";branch=" + branch + ";rport";
        String expires = unregister ? "0" : String.valueOf(config.getExpire());
        
        // Lines end in CRLF and a blank line closes the headers, as SIP requires; Content-Length
        // is 0 because no body follows.
        return "REGISTER sip:" + config.getSipDomain() + "@" + config.getSipServerIp() + ":" + config.getSipServerPort() + " SIP/2.0\r\n" +
               via + "\r\n" +
               "From: <sip:" + config.getDeviceId() + "@" + config.getSipDomain() + ">;tag=" + UUID.randomUUID().toString().substring(0, 8) + "\r\n" +
               "To: <sip:" + config.getDeviceId() + "@" + config.getSipDomain() + ">\r\n" +
               "Call-ID: " + callId + "\r\n" +
               "CSeq: " + cSeq + "\r\n" +
               "Contact: <sip:" + config.getDeviceId() + "@" + config.getLocalIp() + ":" + config.getLocalPort() + ">\r\n" +
               "Max-Forwards: 70\r\n" +
               "Expires: " + expires + "\r\n" +
               "User-Agent: Vision-Commons/1.0\r\n" +
               "Content-Length: 0\r\n\r\n";
    }
    
    /**
     * 构建INVITE消息
     */
    private String buildInviteMessage() {
        // The SDP offers rtpPort with payload type 96 mapped to H.264 at a 90 kHz clock, which
        // matches the only payload type processRtpPacket accepts. packetization-mode=1 permits the
        // FU-A fragments that the receiver reassembles.
        String callId = UUID.randomUUID().toString();
        String cSeq = "1 INVITE";
        String branch = "z9hG4bK" + UUID.randomUUID().toString().substring(0, 8);
        
        String via = "SIP/2.0/UDP " + config.getLocalIp() + ":" + config.getLocalPort() + ";branch=" + branch + ";rport";
        
        // 构建SDP
        String sdp = "v=0\r\n" +
                    "o=" + config.getDeviceId() + " 0 0 IN IP4 " + config.getLocalIp() + "\r\n" +
                    "s=Play\r\n" +
                    "u=" + channelId + ":0\r\n" +
                    "c=IN IP4 0.0.0.0\r\n" +
                    "t=0 0\r\n" +
                    "m=video " + rtpPort + " RTP/AVP 96\r\n" +
                    "a=rtpmap:96 H264/90000\r\n" +
                    "a=fmtp:96 profile-level-id=4D4015;packetization-mode=1\r\n" +
                    "y=" + ssrc + "\r\n" +
                    "f=\r\n";
        
        // The request is addressed to the device ID at the SIP server address, and the SDP is
        // appended after the blank line that ends the headers.
        return "INVITE sip:" + config.getDeviceId() + "@" + config.getSipServerIp() + ":" + config.getSipServerPort() + " SIP/2.0\r\n" +
               via + "\r\n" +
               "From: <sip:" + config.getSipDomain() + "@" + config.getSipServerIp() + ":" + config.getSipServerPort() + ">;tag=" + UUID.randomUUID().toString().substring(0, 8) + "\r\n" +
               "To: <sip:" + config.getDeviceId() + "@" + config.getSipDomain() + ">\r\n" +
               "Call-ID: " + callId + "\r\n" +
               "CSeq: " + cSeq + "\r\n" +
               "Contact: <sip:" + config.getSipDomain() + "@" + config.getLocalIp() + ":" + config.getLocalPort() + ">\r\n" +
               "Max-Forwards: 70\r\n" +
               "Content-Type: application/sdp\r\n" +
               "User-Agent: Vision-Commons/1.0\r\n" +
               "Content-Length: " + sdp.length() + "\r\n\r\n" +
               sdp;
    }
    
    /**
     * 构建BYE消息
     */
    private String buildByeMessage() {
        // CSeq is fixed at 2 BYE; the Call-ID, branch and tag are generated afresh on each call.
        String callId = UUID.randomUUID().toString();
        String cSeq = "2 BYE";
        String branch = "z9hG4bK" + UUID.randomUUID().toString().substring(0, 8);
        
        String via = "SIP/2.0/UDP " + config.getLocalIp() + ":" + config.getLocalPort() + ";branch=" + branch + ";rport";
        
        return "BYE sip:" + config.getDeviceId() + "@" + config.getSipServerIp() + ":" + config.getSipServerPort() + " SIP/2.0\r\n" +
               via + "\r\n" +
               "From: <sip:" + config.getSipDomain() + "@" + config.getSipServerIp() + ":" + config.getSipServerPort() + ">;tag=" + UUID.randomUUID().toString().substring(0, 8) + "\r\n" +
               "To: <sip:" + config.getDeviceId() + "@" + config.getSipDomain() + ">\r\n" +
               "Call-ID: " + callId + "\r\n" +
               "CSeq: " + cSeq + "\r\n" +
               "Max-Forwards: 70\r\n" +
               "User-Agent: Vision-Commons/1.0\r\n" +
               "Content-Length: 0\r\n\r\n";
    }
    
    /**
     * 发送SIP消息
     */
    private void sendSipMessage(String message) throws Exception {
        // Opens a short-lived UDP socket on an ephemeral port for each message and closes it
        // through try-with-resources. getBytes uses the platform default charset, and the server
        // name is resolved on every send.
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = message.getBytes();
            InetAddress address = InetAddress.getByName(config.getSipServerIp());
            DatagramPacket packet = new DatagramPacket(data, data.length, address, config.getSipServerPort());
            socket.send(packet);
        }
    }
    
    // ==================== RTP接收实现 ====================
    
    private void startRtpReceiver() {
        // Runs on the cached pool as a polling loop: the non-blocking receive returns null when
        // nothing is queued, and the 1 ms sleep keeps that loop from spinning. Each play() that
        // gets this far submits a new loop.
        sipExecutor.submit(() -> {
            // A buffer local to this task keeps the loop independent of other fields. receive()
            // drops whatever part of a datagram exceeds 2048 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(RTP_MAX_PACKET_SIZE);
            
            while (isPlaying() && rtpChannel != null && rtpChannel.isOpen()) {
                try {
                    buffer.clear();
                    SocketAddress sender = rtpChannel.receive(buffer);
                    
                    if (sender != null) {
                        // flip sets the limit to the received length, so the parser reads only
                        // this packet's bytes.
                        buffer.flip();
                        processRtpPacket(buffer);
                    }
                    
                    Thread.sleep(1);
                    
                } catch (Exception e) {
                    // Errors after the state has left playing, such as those from a closing
                    // channel, are not logged. Other errors are logged at debug level and the loop
                    // continues.
                    if (isPlaying()) {
                        logger.debug("RTP receiver error: {}", e.getMessage());
                    }
                }
            }
        });
    }
    
    /**
     * 处理RTP包
     */
    private void processRtpPacket(ByteBuffer buffer) {
        // 12 bytes is the fixed RTP header, so shorter datagrams are ignored.
        if (buffer.remaining() < RTP_HEADER_SIZE) {
            return;
        }
        
        // 解析RTP头
        int version = (buffer.get() & 0xC0) >>> 6;
        // In the second header byte, the high bit is the marker the sender sets on the last packet
        // of a picture, and the low seven bits are the payload type.
        byte markerAndType = buffer.get();
        boolean marker = (markerAndType & 0x80) != 0;
        int payloadType = markerAndType & 0x7F;
        int sequence = ((buffer.get() & 0xFF) << 8) | (buffer.get() & 0xFF);
        // The timestamp is built as an unsigned 32-bit value in a long. For example, bytes 0x80
        // 0x00 0x00 0x01 give 2147483649 rather than a negative int.
        long timestamp = ((long)(buffer.get() & 0xFF) << 24) |
                        ((long)(buffer.get() & 0xFF) << 16) |
                        ((long)(buffer.get() & 0xFF) << 8) |
                        (buffer.get() & 0xFF);
        // 跳过SSRC
        buffer.getInt();
        
        // payloadType 96 = H.264
        if (payloadType != 96) {
            return;
        }
        
        // 提取NALU
        byte[] payload = new byte[buffer.remaining()];
        buffer.get(payload);
        // A packet with nothing after the header leaves nothing to add.
        if (payload.length < 1) {
            return;
        }
        
        // H.264 RTP打包格式处理（RFC 6184）
        int nalType = payload[0] & 0x1F;
        // NAL types 1 to 23 arrive whole, so the payload is already the NAL unit with its own
        // header byte.
        byte[] nalUnit = payload;
        boolean startBit = true;
        
        // In FU-A, byte 0 is the FU indicator, whose top three bits carry F and NRI from the
        // original NAL header. Byte 1 is the FU header, holding the start bit 0x80 and the
        // original type in its low five bits.
        if (nalType == 28) { // FU-A分片
            if (payload.length < 2) {
                return;
            }
            int fuNalType = payload[1] & 0x1F;
            startBit = (payload[1] & 0x80) != 0;
            
            // The start fragment keeps one byte for the NAL header rebuilt from the FU indicator and header.
            nalUnit = Arrays.copyOfRange(payload, startBit ? 1 : 2, payload.length);
            if (startBit) {
                // Example: indicator 0x7C and FU header 0x85 give (0x7C & 0xE0) | 5 = 0x65, an IDR
                // slice header, which overwrites the copied indicator byte.
                nalUnit[0] = (byte) ((payload[0] & 0xE0) | fuNalType);
            }
        } else if (nalType < 1 || nalType > 23) { // 仅处理单个NALU与FU-A
            return;
        }
        
        // Single NAL units and reassembled FU-A units collect in currentFrameNalus until the packet
        // with the RTP marker bit, which completes the frame (one picture).
        Frame frame;
        synchronized (currentFrameNalus) {
            // Each NALU later costs a 4-byte start code plus its bytes in naluBuffer, so the
            // whole frame is dropped once that total would pass the 1 MiB capacity. For
            // example, 1,048,000 bytes already held plus 4 plus a 600-byte fragment gives
            // 1,048,604, which is over 1,048,576. The long cast keeps the sum from wrapping. The
            // size stays at the cap, so the rest of the frame up to its marker is dropped too.
            if ((long) currentFrameSize + 4 + nalUnit.length > naluBuffer.capacity()) {
                currentFrameNalus.clear();
                currentFrameSize = marker ? 0 : naluBuffer.capacity();
                return;
            }
            // Later fragments extend the NAL unit the start fragment began, under its one start code.
            int last = currentFrameNalus.size() - 1;
            // Example: an FU-A start yielding 1000 bytes followed by a middle fragment yielding
            // 1398 bytes become one 2398-byte entry. A continuation that arrives with an empty
            // list, after a drop or a lost start, is added as its own entry instead.
            if (!startBit && last >= 0) {
                byte[] head = currentFrameNalus.get(last);
                byte[] joined = Arrays.copyOf(head, head.length + nalUnit.length);
                System.arraycopy(nalUnit, 0, joined, head.length, nalUnit.length);
                currentFrameNalus.set(last, joined);
            } else {
                currentFrameNalus.add(nalUnit);
            }
            // Four bytes are counted per fragment, so a NAL unit split over three packets reserves
            // 12 bytes for one start code. The cap therefore can only trigger early, never late.
            currentFrameSize += 4 + nalUnit.length;
            
            if (!marker) {
                return;
            }
            frame = decodeH264Frame(currentFrameNalus);
            completeFrame = frame;
            currentFrameNalus.clear();
            currentFrameSize = 0;
            currentFrameNalus.notifyAll();
        }
        // The callback runs after the lock is released, so a slow listener does not hold up grab()
        // callers. It still delays this receiver thread's next receive.
        fireFrameCallback(frame);
    }
    
    /**
     * 解码H.264帧为Frame
     */
    private Frame decodeH264Frame(List<byte[]> nalus) {
        if (nalus.isEmpty()) {
            return null;
        }
        
        // 拼接NALU并添加起始码
        naluBuffer.clear();
        // naluBuffer is shared. The caller, processRtpPacket, holds the currentFrameNalus lock, so
        // the list cannot change mid-copy and no two copies interleave writes into the buffer.
        for (byte[] nalu : nalus) {
            // 添加AnnexB起始码 0x00000001
            naluBuffer.putInt(0x00000001);
            // ByteBuffer writes big-endian by default, so this lands as bytes 00 00 00 01. The
            // size cap in processRtpPacket keeps these writes within capacity.
            naluBuffer.put(nalu);
        }
        
        // position() is the number of bytes written, and rewind moves back to 0 for the copy. A
        // separate array is needed because the buffer is reused for the next frame.
        byte[] h264Data = new byte[naluBuffer.position()];
        naluBuffer.rewind();
        naluBuffer.get(h264Data);
        
        // Both the frame and source timestamps come from the wall clock at assembly time; the
        // parsed RTP timestamp is not used.
        Frame frame = new Frame();
        // 使用当前系统时间作为时间戳
        frame.setTimestamp(System.currentTimeMillis());
        frame.setSourceId(getId());
        frame.setSourceTimestamp(System.currentTimeMillis());
        frame.setData(h264Data);
        frame.setFormat("H264");
        
        return frame;
    }
    
    // ----- 保活 -----
    
    private void startKeepAlive() {
        // Sends OPTIONS every getKeepAliveInterval seconds, the first one after one interval, and
        // skips the send while not registered. Each play() replaces the task handle, and
        // cancel(false) does not interrupt a send already in progress.
        keepAliveTask = keepAliveScheduler.scheduleAtFixedRate(() -> {
            if (!registered.get()) {
                return;
            }
            
            try {
                // 发送OPTIONS保活
                String message = "OPTIONS sip:" + config.getSipDomain() + "@" + config.getSipServerIp() + ":" + config.getSipServerPort() + " SIP/2.0\r\n" +
                               "Via: SIP/2.0/UDP " + config.getLocalIp() + ":" + config.getLocalPort() + ";branch=z9hG4bKkeepalive\r\n" +
                               "From: <sip:" + config.getDeviceId() + "@" + config.getSipDomain() + ">;tag=keepalive\r\n" +
                               "To: <sip:" + config.getDeviceId() + "@" + config.getSipDomain() + ">\r\n" +
                               "Call-ID: keepalive-" + config.getDeviceId() + "\r\n" +
                               "CSeq: 1 OPTIONS\r\n" +
                               "Max-Forwards: 70\r\n" +
                               "User-Agent: Vision-Commons/1.0\r\n" +
                               "Content-Length: 0\r\n\r\n";
                
                sendSipMessage(message);
                logger.debug("Keep-alive sent");
                
            } catch (Exception e) {
                logger.warn("Keep-alive failed: {}", e.getMessage());
            }
        }, config.getKeepAliveInterval(), config.getKeepAliveInterval(), TimeUnit.SECONDS);
    }
    
    /**
     * Port 0 makes the OS pick a free TCP port, which is read and released at once; open() then
     * binds UDP to that number.
     */
    private int findAvailablePort() {
        // 绑定临时端口以获取空闲端口号，失败时回退到5000
        try {
            try(ServerSocket socket = new ServerSocket(0)) {
                return socket.getLocalPort();
            }
        } catch (Exception e) {
            return 5000;
        }
    }
    
    // ----- 视频信息 -----
    
    @Override
    public int getWidth() {
        // Width, height, frame rate and pixel format are constants here, not values parsed from
        // the stream.
        return 1920;
    }
    
    @Override
    public int getHeight() {
        return 1080;
    }
    
    @Override
    public double getFrameRate() {
        return 25.0;
    }
    
    @Override
    public String getPixelFormat() {
        return "H264";
    }
    
    public GB28181Config getConfig() {
        return config;
    }
}
