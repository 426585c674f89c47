package io.github.solrevia.vision.media.v2.preview;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket side of the preview: {@code ws://host:port/preview/{id}} sends each new JPEG of that
 * camera as one binary message.
 * <p>
 * With auth enabled a handshake without the right {@code ?token=} is refused. Clients past
 * {@link PreviewAuth#maxWsClients()} are closed right after opening with TRY_AGAIN_LATER.
 */
final class PreviewWebSocketServer extends WebSocketServer {

    private static final Logger log = LoggerFactory.getLogger(PreviewWebSocketServer.class);
    private static final String PREFIX = "/preview/";

    private final PreviewHub hub;
    private final PreviewAuth auth;
    private final AtomicInteger activeClients = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    /** What an accepted connection subscribed, kept as the connection's attachment. */
    private record Client(String id, PreviewHub.JpegSubscriber sub) {}

    PreviewWebSocketServer(PreviewHub hub, int port, PreviewAuth auth) {
        super(new InetSocketAddress(port));
        this.hub = hub;
        this.auth = auth;
        setReuseAddr(true);
        setDaemon(true);
    }

    /**
     * Starts the server thread and waits until it listens, so a port that cannot be bound fails
     * here as an IOException instead of only being logged by the server thread.
     */
    void startAndWait() throws IOException {
        start();
        try {
            if (!started.await(5, TimeUnit.SECONDS)) {
                throw new IOException("WebSocket preview server did not start on port " + getPort());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while starting WebSocket preview server");
        }
        if (startError != null) {
            throw new IOException("WebSocket preview server failed on port " + getPort(), startError);
        }
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                                                                       ClientHandshake request)
            throws InvalidDataException {
        ServerHandshakeBuilder builder = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        String resource = request.getResourceDescriptor();
        if (cameraId(resource).isEmpty()) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Not Found: " + resource);
        }
        if (!auth.check(queryValue(resource, "token"))) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Unauthorized: pass ?token=");
        }
        return builder;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // Same counting as the HTTP MJPEG limit: increment first, and a refused client undoes its
        // own increment. Only accepted clients get an attachment, and onClose decrements for them.
        if (activeClients.incrementAndGet() > auth.maxWsClients()) {
            activeClients.decrementAndGet();
            conn.close(CloseFrame.TRY_AGAIN_LATER, "Too many WebSocket preview clients");
            return;
        }
        String id = cameraId(handshake.getResourceDescriptor());
        PreviewHub.JpegSubscriber sub = jpeg -> {
            if (conn.isOpen()) {
                conn.send(jpeg);
            }
        };
        conn.setAttachment(new Client(id, sub));
        hub.subscribe(id, sub);
        log.debug("WebSocket preview client opened id={} from {}", id, conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Client client = conn.getAttachment();
        if (client != null) {
            conn.setAttachment(null);
            hub.unsubscribe(client.id(), client.sub());
            activeClients.decrementAndGet();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // Clients only receive; text from them is ignored.
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // A server-level error; before onStart it means the server could not listen.
            startError = ex;
            started.countDown();
            log.warn("WebSocket preview server error: {}", ex.toString());
        } else {
            log.debug("WebSocket preview client error: {}", ex.toString());
        }
    }

    @Override
    public void onStart() {
        started.countDown();
        log.info("WebSocket preview server started on ws://{}:{}/preview/{id}",
                getAddress().getHostString(), getPort());
    }

    /** "/preview/cam1?token=x" gives "cam1"; any other path gives "". */
    private static String cameraId(String resource) {
        String path = resource;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        return path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
    }

    /** The raw (not URL-decoded) value of a query key, as the HTTP side reads it; null if absent. */
    private static String queryValue(String resource, String key) {
        int q = resource.indexOf('?');
        if (q < 0) {
            return null;
        }
        for (String part : resource.substring(q + 1).split("&")) {
            if (part.startsWith(key + "=")) {
                return part.substring(key.length() + 1);
            }
        }
        return null;
    }
}
