/*
 * Serves camera previews over plain HTTP/1.1 on a raw server socket. start binds the socket and
 * runs one accept thread, which hands each connection to a cached pool of daemon worker threads.
 * Each worker parses one request with the nested parser and checks the token. It then routes by
 * path to an index page, a health reply, a single JPEG snapshot, or an MJPEG stream built from the
 * PreviewHub's latest frames, and closes the connection after every reply. The running flag is
 * shared by start, the accept loop, the stream loops and close, and activeClients caps how many
 * MJPEG streams are open at once.
 */
package io.github.solrevia.vision.media.v2.preview;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于 {@link ServerSocket} + 线程池的轻量 HTTP 预览服务器（不依赖 jdk.httpserver）。
 *
 * <ul>
 *   <li>{@code GET /preview/{id}.mjpg} — MJPEG 流</li>
 *   <li>{@code GET /snapshot/{id}.jpg} — 单帧 JPEG</li>
 *   <li>{@code GET /} — 简单索引页</li>
 *   <li>{@code GET /health} — 健康检查</li>
 * </ul>
 */
public final class HttpPreviewServer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(HttpPreviewServer.class);
    /**
     * Multipart separator, written both in the stream's Content-Type header and before every part;
     * the two must match or clients cannot split the frames apart.
     */
    private static final String BOUNDARY = "frame";
    /** How long a client may take to send its request. */
    private static final int REQUEST_TIMEOUT_MS = 10_000;

    private final PreviewHub hub;
    private final String bindHost;
    private final int port;
    private final PreviewAuth auth;
    /**
     * Used only for text and script on the index page; this server never listens on it.
     */
    private final int wsPort;
    /**
     * start acts only on a false-to-true change and close only on true-to-false, so repeated calls
     * to either do nothing.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Counts open MJPEG streams only; snapshot, index and health requests are not counted.
     */
    private final AtomicInteger activeClients = new AtomicInteger();

    /**
     * Set by start; close checks each for null so it can run even if start never completed.
     */
    private ServerSocket serverSocket;
    private ExecutorService acceptPool;
    private ExecutorService workerPool;

    public HttpPreviewServer(PreviewHub hub, String bindHost, int port, PreviewAuth auth, int wsPort) {
        this.hub = hub;
        // A null host binds to every IPv4 interface.
        this.bindHost = bindHost != null ? bindHost : "0.0.0.0";
        this.port = port;
        // A null auth becomes open access, with no token and limits of 32 clients.
        this.auth = auth != null ? auth : PreviewAuth.open();
        this.wsPort = wsPort;
    }

    public HttpPreviewServer start() throws IOException {
        // A second start returns the same instance without binding again.
        if (!running.compareAndSet(false, true)) {
            return this;
        }
        serverSocket = new ServerSocket();
        // Set before bind so a restart can rebind a port whose old connections are still closing.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(bindHost, port));
        // Daemon threads, so a server that is never closed does not keep the JVM alive.
        acceptPool = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "http-preview-accept");
            t.setDaemon(true);
            return t;
        });
        // The cached pool runs one thread per concurrent connection with no fixed cap, and each
        // MJPEG stream holds its thread for as long as the client stays connected.
        workerPool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "http-preview-worker");
            t.setDaemon(true);
            return t;
        });
        acceptPool.execute(this::acceptLoop);
        log.info("HTTP preview server started on http://{}:{}/ (ServerSocket, no jdk.httpserver)", bindHost, port);
        return this;
    }

    /**
     * Returns the port given to the constructor; it is not read back from the bound socket.
     */
    public int port() {
        return port;
    }

    private void acceptLoop() {
        while (running.get()) {
            try {
                // accept blocks; when close shuts the socket, the blocked call throws
                // SocketException and the loop ends.
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                // If a client sends no request for 10 s, the read throws SocketTimeoutException
                // inside handleClient and the connection is dropped without a reply.
                socket.setSoTimeout(REQUEST_TIMEOUT_MS);
                workerPool.execute(() -> handleClient(socket));
            } catch (SocketException se) {
                // Once running is false the exception came from close, so it is not logged; the
                // loop exits in both cases.
                if (running.get()) {
                    log.debug("accept stopped: {}", se.toString());
                }
                break;
            } catch (Exception e) {
                if (running.get()) {
                    log.warn("accept error: {}", e.toString());
                }
            }
        }
    }

    private void handleClient(Socket socket) {
        // try-with-resources closes the streams and then the socket on every return path, which
        // matches the Connection: close header on every reply.
        try (Socket s = socket;
             InputStream rawIn = new BufferedInputStream(s.getInputStream());
             OutputStream rawOut = new BufferedOutputStream(s.getOutputStream())) {
            HttpRequest req = HttpRequest.read(rawIn);
            // null means the client closed the connection or sent an empty or malformed request
            // line; no reply is written.
            if (req == null) {
                return;
            }
            // The method is checked before auth, so a non-GET request gets 405 even without a
            // token.
            if (!"GET".equalsIgnoreCase(req.method)) {
                writeSimple(rawOut, 405, "text/plain; charset=utf-8", "Method Not Allowed");
                return;
            }
            if (!authorize(req)) {
                writeSimple(rawOut, 401, "text/plain; charset=utf-8", "Unauthorized: pass ?token= or header X-Preview-Token");
                return;
            }
            String path = req.path;
            // An empty path comes from a target that starts with the query, e.g. "?token=x".
            if ("/".equals(path) || path.isEmpty()) {
                writeSimple(rawOut, 200, "text/html; charset=utf-8", indexHtml());
                return;
            }
            if ("/health".equals(path)) {
                writeSimple(rawOut, 200, "text/plain; charset=utf-8", "OK");
                return;
            }
            if (path.startsWith("/snapshot/") && path.endsWith(".jpg")) {
                // "/snapshot/cam1.jpg" drops the 10-character prefix and the 4-character ".jpg" to
                // give "cam1"; the id is not URL-decoded.
                String id = path.substring("/snapshot/".length(), path.length() - 4);
                handleSnapshot(rawOut, id);
                return;
            }
            if (path.startsWith("/preview/") && path.endsWith(".mjpg")) {
                // "/preview/cam1.mjpg" drops the 9-character prefix and the 5-character ".mjpg" to
                // give "cam1".
                String id = path.substring("/preview/".length(), path.length() - 5);
                handleMjpeg(s, rawOut, id);
                return;
            }
            writeSimple(rawOut, 404, "text/plain; charset=utf-8", "Not Found");
        } catch (Exception e) {
            // Timeouts, disconnects and write failures are logged only at debug level, and the
            // client gets no error response.
            log.debug("client error: {}", e.toString());
        }
    }

    private boolean authorize(HttpRequest req) {
        // The query parameter is tried first, then the header, whose name the parser has
        // lowercased; neither value is URL-decoded, so the token must match the raw text.
        if (!auth.enabled()) {
            return true;
        }
        if (auth.check(req.query.get("token"))) {
            return true;
        }
        return auth.check(req.headers.get("x-preview-token"));
    }

    private void handleSnapshot(OutputStream out, String id) throws IOException {
        // A null frame, meaning an unknown camera or no frame yet, gives 404.
        PreviewHub.JpegFrame frame = hub.latest(id);
        if (frame == null) {
            writeSimple(out, 404, "text/plain; charset=utf-8", "No frame for " + id);
            return;
        }
        writeBytes(out, 200, "image/jpeg", frame.jpeg());
    }

    private void handleMjpeg(Socket socket, OutputStream out, String id) throws IOException {
        // Incrementing before comparing means two racing requests cannot both take the last slot.
        // With a limit of 32, the 33rd stream sees 33, undoes its increment and gets 429. The
        // finally block below releases slots only for streams that passed this check.
        if (activeClients.incrementAndGet() > auth.maxHttpClients()) {
            activeClients.decrementAndGet();
            writeSimple(out, 429, "text/plain; charset=utf-8", "Too many HTTP preview clients");
            return;
        }
        // A monitor private to this connection; the subscriber ignores the JPEG payload and only
        // wakes the loop, which then re-reads hub.latest.
        Object wake = new Object();
        PreviewHub.JpegSubscriber sub = jpeg -> {
            synchronized (wake) {
                wake.notifyAll();
            }
        };
        hub.subscribe(id, sub);
        try {
            // No Content-Length because the stream has no end; the response lasts until either
            // side closes.
            String head = "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n"
                    + "Cache-Control: no-cache, no-store, must-revalidate\r\n"
                    + "Pragma: no-cache\r\n"
                    + "Access-Control-Allow-Origin: *\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // -1 means nothing has been sent yet; any frame whose number differs from the last one
            // sent is sent.
            long lastFn = -1L;
            // The client sends nothing after its request, so while no frame is due a short read
            // sees it hang up (end of stream).
            socket.setSoTimeout(1);
            // The loop ends when close clears running, when the client hangs up, or when a write
            // fails.
            while (running.get()) {
                PreviewHub.JpegFrame f = hub.latest(id);
                // Only the newest frame is sent, so frames that arrive while a write is in
                // progress are skipped: if the hub moves through 10, 11 and 12 while 9 is being
                // written, 12 is sent next.
                if (f == null || f.frameNumber() == lastFn) {
                    try {
                        // Any byte that arrives is discarded; -1 means end of stream, so the loop
                        // stops.
                        if (socket.getInputStream().read() < 0) {
                            break;
                        }
                    } catch (SocketTimeoutException stillConnected) {
                        // nothing was sent: the client is still there
                    }
                    // The timed wait catches a notify that fired before the wait began within 50
                    // ms. An interrupt from close's shutdownNow throws InterruptedException, which
                    // ends the stream through the catch below.
                    synchronized (wake) {
                        wake.wait(50);
                    }
                    continue;
                }
                // Recorded before writing, so a frame is never sent twice even if its write is
                // slow.
                lastFn = f.frameNumber();
                // Each part is a boundary line, its own headers, a blank line, the JPEG bytes,
                // then CRLF.
                String part = "--" + BOUNDARY + "\r\n"
                        + "Content-Type: image/jpeg\r\n"
                        + "Content-Length: " + f.jpeg().length + "\r\n\r\n";
                out.write(part.getBytes(StandardCharsets.US_ASCII));
                out.write(f.jpeg());
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                // The output is buffered, so without a flush after each frame the frames would
                // stay in the buffer.
                out.flush();
            }
        } catch (Exception e) {
            log.debug("MJPEG client disconnected id={}: {}", id, e.toString());
        } finally {
            // Runs on every exit, so the subscriber is removed and the client slot is freed.
            hub.unsubscribe(id, sub);
            activeClients.decrementAndGet();
        }
    }

    /**
     * The body is encoded as UTF-8 to match the charset that callers put in the content type.
     */
    private static void writeSimple(OutputStream out, int code, String type, String body) throws IOException {
        writeBytes(out, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeBytes(OutputStream out, int code, String type, byte[] body) throws IOException {
        // Reason phrases cover only the codes this class sends; any other code gets "Error".
        String reason = switch (code) {
            case 200 -> "OK";
            case 401 -> "Unauthorized";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 429 -> "Too Many Requests";
            default -> "Error";
        };
        // Content-Length counts encoded bytes, so multi-byte UTF-8 characters in the body are
        // counted correctly.
        String head = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Access-Control-Allow-Origin: *\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private String indexHtml() {
        // Image and snapshot links carry the raw token so the browser's follow-up requests pass
        // authorize.
        String tokenQ = auth.enabled() ? "?token=" + auth.token() : "";
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset=utf-8><title>Media V2 Preview</title>");
        sb.append("<style>body{font-family:sans-serif;margin:16px} img{max-width:480px;border:1px solid #ccc}</style>");
        sb.append("</head><body>");
        sb.append("<h1>vision-media-source-v2 Preview</h1>");
        sb.append("<p>HTTP MJPEG + WebSocket JPEG. WS port=").append(wsPort).append("</p><ul>");
        for (String id : hub.cameraIds()) {
            sb.append("<li><b>").append(id).append("</b><br>");
            sb.append("<img src=\"/preview/").append(id).append(".mjpg").append(tokenQ).append("\"/><br>");
            sb.append("<a href=\"/snapshot/").append(id).append(".jpg").append(tokenQ).append("\">snapshot</a> | ");
            // The displayed WebSocket URL uses a placeholder host and hides the token; the script
            // below uses the real token.
            sb.append("ws://host:").append(wsPort).append("/preview/").append(id);
            if (auth.enabled()) {
                sb.append("?token=***");
            }
            sb.append("</li>");
        }
        sb.append("</ul><h2>WebSocket demo</h2><pre id=log></pre><img id=wsimg>");
        sb.append("<script>\n");
        // The demo script opens a WebSocket only for the first camera id. It appends text messages
        // to the log and shows binary messages as JPEG images.
        sb.append("const ids=").append(toJsArray(hub.cameraIds())).append(";\n");
        sb.append("if(ids.length){\n");
        sb.append("  const id=ids[0];\n");
        sb.append("  const tok='").append(auth.enabled() ? auth.token() : "").append("';\n");
        // The host comes from the page's own location, combined with wsPort.
        sb.append("  const u='ws://'+location.hostname+':").append(wsPort).append("/preview/'+id+(tok?('?token='+tok):'');\n");
        sb.append("  const ws=new WebSocket(u); ws.binaryType='arraybuffer';\n");
        sb.append("  ws.onmessage=e=>{ if(typeof e.data==='string'){log.textContent+=e.data+'\\n'; return;}\n");
        sb.append("    wsimg.src=URL.createObjectURL(new Blob([e.data],{type:'image/jpeg'})); };\n");
        sb.append("}\n</script></body></html>");
        return sb.toString();
    }

    /**
     * Single quotes are removed so an id cannot end the JS string literal early; e.g. ids a and
     * b'c give ['a','bc'], in the set's iteration order.
     */
    private static String toJsArray(Set<String> ids) {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (String id : ids) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append('\'').append(id.replace("'", "")).append('\'');
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    public void close() {
        if (!running.compareAndSet(true, false)) {
            return;
        }
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                // Closing the socket unblocks accept, so the accept loop exits.
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        if (acceptPool != null) {
            // shutdownNow interrupts the worker threads, so an MJPEG stream waiting for a frame
            // ends at once; streams that are mid-write end at their next running check or I/O
            // failure.
            acceptPool.shutdownNow();
        }
        if (workerPool != null) {
            workerPool.shutdownNow();
        }
        log.info("HTTP preview server stopped");
    }

    // --- minimal HTTP request parsing ---

    private static final class HttpRequest {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();

        private HttpRequest(String method, String path) {
            this.method = method;
            this.path = path;
        }

        /**
         * Needs at least a method and a target in the request line; the HTTP version is ignored.
         * Query pairs split on '&' and are not decoded. A part without '=' (or starting with it)
         * is stored whole with value "", and for repeated keys or headers the last one wins.
         * Header lines without a colon are skipped, and parsing stops at the first blank line or
         * at end of stream.
         */
        static HttpRequest read(InputStream in) throws IOException {
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return null;
            }
            // "GET /preview/cam1.mjpg?token=abc HTTP/1.1" gives method GET, path
            // /preview/cam1.mjpg and query token=abc.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                return null;
            }
            String method = parts[0];
            String uri = parts[1];
            String path = uri;
            String rawQuery = null;
            int q = uri.indexOf('?');
            if (q >= 0) {
                path = uri.substring(0, q);
                rawQuery = uri.substring(q + 1);
            }
            HttpRequest req = new HttpRequest(method, path);
            if (rawQuery != null) {
                for (String part : rawQuery.split("&")) {
                    int i = part.indexOf('=');
                    if (i > 0) {
                        req.query.put(part.substring(0, i), part.substring(i + 1));
                    } else if (!part.isEmpty()) {
                        req.query.put(part, "");
                    }
                }
            }
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int c = line.indexOf(':');
                if (c > 0) {
                    String name = line.substring(0, c).trim().toLowerCase(Locale.ROOT);
                    String value = line.substring(c + 1).trim();
                    req.headers.put(name, value);
                }
            }
            return req;
        }

        /**
         * Reads one byte at a time, drops CR and stops at LF. End of stream with nothing read
         * returns null, and end of stream mid-line returns the partial line. After 8193 bytes the
         * line is cut, and the rest is read as the next line.
         */
        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(128);
            while (true) {
                int b = in.read();
                if (b < 0) {
                    return buf.size() == 0 ? null : buf.toString(StandardCharsets.US_ASCII);
                }
                if (b == '\n') {
                    break;
                }
                if (b != '\r') {
                    buf.write(b);
                }
                if (buf.size() > 8192) {
                    break;
                }
            }
            return buf.toString(StandardCharsets.US_ASCII);
        }
    }
}
