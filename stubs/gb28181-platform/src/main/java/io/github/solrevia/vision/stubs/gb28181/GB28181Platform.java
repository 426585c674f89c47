package io.github.solrevia.vision.stubs.gb28181;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for a GB28181 platform: no real platform is available here, so this small program plays its part for
 * {@code GB28181StreamSource}.
 * <p>
 * It listens for SIP over UDP on the given port of this machine, logs REGISTER, OPTIONS and BYE and answers every
 * request with 200 OK. On INVITE it reads the video port of the SDP ({@code m=video <port>}) and streams the given
 * H.264 Annex B file as RTP to the INVITE's source address and that port: payload type 96, single NAL unit packets
 * when they fit, FU-A fragments otherwise, marker on the last packet of each access unit, 90 kHz timestamps at
 * 25 frames per second, looping the file until a BYE arrives.
 * <p>
 * Run: {@code GB28181Platform <sip-port> <file.h264>}; tests run it in-process through {@link #start()} and
 * {@link #close()}.
 */
public class GB28181Platform implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(GB28181Platform.class);

    /** Largest RTP packet sent, header included. */
    public static final int MAX_PACKET_SIZE = 1400;
    private static final int RTP_HEADER_SIZE = 12;
    private static final int PAYLOAD_TYPE = 96;
    private static final int FPS = 25;
    private static final Pattern VIDEO_PORT = Pattern.compile("(?m)^m=video (\\d+)");

    private final int port;
    private final Path h264File;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<InetSocketAddress, Thread> streams = new ConcurrentHashMap<>();
    private List<List<byte[]>> accessUnits;
    private DatagramSocket sipSocket;
    private Thread sipThread;

    /**
     * @param port     UDP port to listen on for SIP (0 picks a free one, see {@link #getPort()})
     * @param h264File H.264 Annex B file streamed on INVITE
     */
    public GB28181Platform(int port, Path h264File) {
        this.port = port;
        this.h264File = h264File;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: GB28181Platform <sip-port> <file.h264>");
            System.exit(2);
        }
        GB28181Platform platform = new GB28181Platform(Integer.parseInt(args[0]), Path.of(args[1])).start();
        Runtime.getRuntime().addShutdownHook(new Thread(platform::close));
        new CountDownLatch(1).await();
    }

    /** Reads the file and starts listening for SIP. */
    public GB28181Platform start() throws IOException {
        accessUnits = accessUnits(nalUnits(Files.readAllBytes(h264File)));
        if (accessUnits.isEmpty()) {
            throw new IOException("No H.264 NAL units in " + h264File);
        }
        sipSocket = new DatagramSocket(port);
        sipThread = new Thread(this::serveSip, "gb28181-platform-sip");
        sipThread.setDaemon(true);
        sipThread.start();
        log.info("GB28181 platform stand-in listening for SIP on UDP port {}, {} access units from {}",
                getPort(), accessUnits.size(), h264File);
        return this;
    }

    public int getPort() {
        return sipSocket.getLocalPort();
    }

    /** Every SIP request received so far, as received, in order of arrival. */
    public List<String> requests() {
        return requests;
    }

    @Override
    public void close() {
        stopStreams();
        if (sipSocket != null) {
            sipSocket.close();
        }
        try {
            if (sipThread != null) {
                sipThread.join(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log.info("GB28181 platform stand-in closed");
    }

    // ----- SIP -----

    private void serveSip() {
        byte[] buffer = new byte[65535];
        while (!sipSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                sipSocket.receive(packet);
                handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8),
                        packet.getAddress(), packet.getPort());
            } catch (IOException e) {
                if (!sipSocket.isClosed()) {
                    log.warn("SIP error: {}", e.getMessage());
                }
            }
        }
    }

    private void handle(String message, InetAddress from, int fromPort) throws IOException {
        String method = message.substring(0, Math.max(0, message.indexOf(' ')));
        if (method.isEmpty() || method.startsWith("SIP/")) {
            return; // responses are not expected
        }
        requests.add(message);
        String status = "200 OK";
        switch (method) {
            case "REGISTER" -> log.info("REGISTER from {} ({}, Expires {})", from.getHostAddress(),
                    header(message, "From"), header(message, "Expires"));
            case "OPTIONS" -> log.info("OPTIONS (keep-alive) from {}", from.getHostAddress());
            case "BYE" -> {
                // The BYE cannot be matched to its INVITE (its Call-ID is new), so it ends every stream.
                log.info("BYE from {}", from.getHostAddress());
                stopStreams();
            }
            case "INVITE" -> {
                Matcher m = VIDEO_PORT.matcher(message);
                if (m.find()) {
                    InetSocketAddress target = new InetSocketAddress(from, Integer.parseInt(m.group(1)));
                    log.info("INVITE from {}: streaming to {}", from.getHostAddress(), target);
                    startStream(target);
                } else {
                    log.warn("INVITE from {} without m=video", from.getHostAddress());
                    status = "400 Bad Request";
                }
            }
            default -> log.info("{} from {}", method, from.getHostAddress());
        }
        StringBuilder reply = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
        for (String name : new String[] {"Via", "From", "To", "Call-ID", "CSeq"}) {
            String value = header(message, name);
            if (value != null) {
                reply.append(name).append(": ").append(value).append("\r\n");
            }
        }
        byte[] data = reply.append("Content-Length: 0\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8);
        sipSocket.send(new DatagramPacket(data, data.length, from, fromPort));
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            if (line.isEmpty()) {
                break;
            }
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    // ----- RTP -----

    private void startStream(InetSocketAddress target) {
        // A new INVITE to the same address replaces the stream already going there.
        Thread old = streams.remove(target);
        if (old != null) {
            old.interrupt();
        }
        Thread thread = new Thread(() -> stream(target), "gb28181-platform-rtp");
        thread.setDaemon(true);
        streams.put(target, thread);
        thread.start();
    }

    private void stopStreams() {
        streams.values().forEach(Thread::interrupt);
        streams.clear();
    }

    private void stream(InetSocketAddress target) {
        int sequence = 0;
        long timestamp = 0;
        long next = System.nanoTime();
        try (DatagramSocket socket = new DatagramSocket()) {
            while (true) {
                for (List<byte[]> accessUnit : accessUnits) {
                    for (int i = 0; i < accessUnit.size(); i++) {
                        sequence = sendNal(socket, target, accessUnit.get(i), i == accessUnit.size() - 1,
                                sequence, timestamp);
                    }
                    timestamp += 90000 / FPS;
                    next += 1_000_000_000L / FPS;
                    long wait = next - System.nanoTime();
                    Thread.sleep(Math.max(0, wait / 1_000_000), (int) Math.max(0, wait % 1_000_000));
                }
            }
        } catch (InterruptedException e) {
            log.info("Stream to {} ended", target);
        } catch (IOException e) {
            log.warn("Stream to {} failed: {}", target, e.getMessage());
        }
    }

    /** Sends one NAL unit as one packet or as FU-A fragments (RFC 6184); returns the next sequence number. */
    private static int sendNal(DatagramSocket socket, InetSocketAddress target, byte[] nal, boolean lastOfAccessUnit,
                               int sequence, long timestamp) throws IOException {
        int maxPayload = MAX_PACKET_SIZE - RTP_HEADER_SIZE;
        if (nal.length <= maxPayload) {
            send(socket, target, sequence++, timestamp, lastOfAccessUnit, new byte[0], nal, 0, nal.length);
            return sequence;
        }
        // The NAL header is split into the FU indicator (its F and NRI bits, type 28) and the FU header (its type).
        byte indicator = (byte) ((nal[0] & 0xE0) | 28);
        for (int offset = 1; offset < nal.length; offset += maxPayload - 2) {
            int length = Math.min(maxPayload - 2, nal.length - offset);
            boolean end = offset + length == nal.length;
            byte fuHeader = (byte) ((offset == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | (nal[0] & 0x1F));
            send(socket, target, sequence++, timestamp, lastOfAccessUnit && end, new byte[] {indicator, fuHeader},
                    nal, offset, length);
        }
        return sequence;
    }

    private static void send(DatagramSocket socket, InetSocketAddress target, int sequence, long timestamp,
                             boolean marker, byte[] prefix, byte[] data, int offset, int length) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(RTP_HEADER_SIZE + prefix.length + length);
        packet.put((byte) 0x80)                                     // version 2
                .put((byte) ((marker ? 0x80 : 0) | PAYLOAD_TYPE))
                .putShort((short) sequence)
                .putInt((int) timestamp)
                .putInt(0x28181)                                    // SSRC
                .put(prefix)
                .put(data, offset, length);
        socket.send(new DatagramPacket(packet.array(), packet.capacity(), target));
    }

    // ----- H.264 Annex B -----

    /** Splits an Annex B byte stream at its start codes (3 or 4 bytes) into NAL units. */
    public static List<byte[]> nalUnits(byte[] stream) {
        List<byte[]> nals = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
                addNal(nals, stream, start, i);
                start = i + 3;
                i += 2;
            }
        }
        addNal(nals, stream, start, stream.length);
        return nals;
    }

    private static void addNal(List<byte[]> nals, byte[] stream, int start, int end) {
        if (start < 0) {
            return; // bytes before the first start code
        }
        while (end > start && stream[end - 1] == 0) {
            end--; // the zero byte of a 4-byte start code, or trailing zeros
        }
        if (end > start) {
            nals.add(Arrays.copyOfRange(stream, start, end));
        }
    }

    /**
     * Groups NAL units into access units: once the current one holds a slice, an AUD, SEI, SPS or PPS, or the
     * first slice of a new picture (first_mb_in_slice 0), begins the next.
     */
    static List<List<byte[]>> accessUnits(List<byte[]> nals) {
        List<List<byte[]>> accessUnits = new ArrayList<>();
        List<byte[]> current = new ArrayList<>();
        boolean hasSlice = false;
        for (byte[] nal : nals) {
            int type = nal[0] & 0x1F;
            boolean slice = type >= 1 && type <= 5;
            boolean firstSlice = slice && nal.length > 1 && (nal[1] & 0x80) != 0;
            if (hasSlice && (firstSlice || (type >= 6 && type <= 9))) {
                accessUnits.add(current);
                current = new ArrayList<>();
                hasSlice = false;
            }
            current.add(nal);
            hasSlice |= slice;
        }
        if (!current.isEmpty()) {
            accessUnits.add(current);
        }
        return accessUnits;
    }
}
