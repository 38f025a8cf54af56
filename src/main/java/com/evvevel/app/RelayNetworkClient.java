/*
 * Sends HTTP/1.1 requests over a raw socket to port 48810 at a LAN address and parses a 200
 * response of at most 8192 bytes into a JSONObject tagged with the local and remote socket
 * addresses. The body is one of three things: a JSON payload, a video-sync binary payload, or a
 * media upload streamed from a RelayMediaSource. Each public entry point funnels through a chain
 * of request overloads that fill in defaults, and the last overload does the work. The owned
 * variants tie each call to an OwnedControlScope.Request, which is bound to the socket, checked
 * between steps, and cancelled by a deadline on a shared scheduler. PreparedPost connects ahead of
 * time and falls back to a fresh connection when the failure came before any byte was written.
 */
package com.evvevel.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Blocking control/upload client.
 */
final class RelayNetworkClient {
    /**
     * One daemon thread serves every owned-request deadline, so pending deadlines never keep the
     * JVM alive. Each task only calls cancel on its request.
     */
    private static final ScheduledThreadPoolExecutor CONTROL_DEADLINES =
            new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, "flexgo-control-deadline");
                thread.setDaemon(true);
                return thread;
            });

    static {
        // Cancelled deadlines are dropped from the queue immediately.
        CONTROL_DEADLINES.setRemoveOnCancelPolicy(true);
    }

    /**
     * Adds no members of its own; the entry points take this type rather than the base scope.
     */
    static final class ControlScope extends OwnedControlScope {
    }

    /**
     * The request calls socket with the connected socket, and with null in its finally block. It
     * calls sent with the cumulative byte count after each chunk. A false from active, polled
     * before connecting, inside the connect callback and before each chunk, aborts with an
     * IOException.
     */
    interface Progress {
        void socket(Socket socket);

        void sent(long sent);

        boolean active();
    }

    /**
     * Marks an IOException raised before the request header began to be written, so nothing
     * reached the peer and a caller may safely reconnect.
     */
    static final class RequestNotSent extends IOException {
        RequestNotSent(IOException cause) {
            super(cause);
        }
    }

    /**
     * Holds a socket connected by preparePost together with the request that owns it. The caller
     * owns the whole object and must close it, which cancels and closes that request.
     */
    static final class PreparedPost implements AutoCloseable {
        private final String address;
        private final String path;
        private final int timeoutMs;
        private final Socket socket;
        private final ControlScope scope;
        private final OwnedControlScope.Request owner;

        private PreparedPost(String address, String path, int timeoutMs,
                             Socket socket, ControlScope scope, OwnedControlScope.Request owner) {
            this.address = address;
            this.path = path;
            this.timeoutMs = timeoutMs;
            this.socket = socket;
            this.scope = scope;
            this.owner = owner;
        }

        /**
         * With timeoutMs 0 (playback), no deadline is scheduled and the socket read timeout is
         * 10000 ms. With 700 (activation), both the deadline and the read timeout are 700 ms. The
         * connect timeout of 0 is never used because the prepared socket is passed in.
         */
        JSONObject send(String token, JSONObject payload) throws Exception {
            ScheduledFuture<?> deadline = timeoutMs == 0 ? null
                    : CONTROL_DEADLINES.schedule(owner::cancel,
                    timeoutMs, TimeUnit.MILLISECONDS);
            try {
                return request(address, "POST", path, token, payloadBytes(path, payload),
                        null, null, null, 0,
                        timeoutMs == 0 ? 10_000 : timeoutMs, owner, socket);
            } catch (RequestNotSent e) {
                // Nothing was written on the prepared connection; retry on a fresh one.
                owner.check();
                // The retry goes through jsonOwned, which begins a second request from the same
                // scope with its own deadline. A timeout of 700 passes that method's 100 to 2000
                // range check.
                return jsonOwned(address, "POST", path, token, payload,
                        timeoutMs, scope);
            } finally {
                // cancel(false) leaves a cancel that has already started running uninterrupted.
                if (deadline != null) deadline.cancel(false);
            }
        }

        @Override
        public void close() {
            owner.cancel();
            owner.close();
        }
    }

    private RelayNetworkClient() {
    }

    /**
     * Unowned call with the default timeouts: 4000 ms to connect and 10000 ms per socket read.
     */
    static JSONObject json(String address, String method, String path, String token,
                           JSONObject payload) throws Exception {
        return request(address, method, path, token, payloadBytes(path, payload), null, null, null);
    }

    static JSONObject jsonOwned(String address, String method, String path, String token,
                                 JSONObject payload, ControlScope scope) throws Exception {
        return jsonOwned(address, method, path, token, payload, 0, scope);
    }

    /**
     * Uses a timeout of 0, so its send has no overall deadline.
     */
    static PreparedPost preparePlayback(String address, ControlScope scope) throws IOException {
        return preparePost(address, "/api/playback", 0, scope);
    }

    /**
     * Uses 700 ms as the overall deadline and read timeout for send.
     */
    static PreparedPost prepareActivation(String address, ControlScope scope) throws IOException {
        return preparePost(address, "/api/relay/session/activate", 700, scope);
    }

    /**
     * Connects with a 500 ms timeout and binds the new socket to the freshly begun request through
     * the connect callback.
     */
    private static PreparedPost preparePost(String address, String path, int timeoutMs,
                                            ControlScope scope) throws IOException {
        OwnedControlScope.Request owner = scope.begin();
        Socket socket = null;
        try {
            socket = RouteSockets.connectRegistered(LanIp.parse(address), 48_810,
                    500, owner::bind);
            PreparedPost prepared = new PreparedPost(address, path, timeoutMs,
                    socket, scope, owner);
            // Clearing the local hands ownership of the request to the PreparedPost, so a later
            // throw here cannot cancel it.
            owner = null;
            return prepared;
        } catch (IOException | RuntimeException | Error e) {
            // On any failure the request is cancelled and closed here, because no PreparedPost
            // exists to do it.
            if (owner != null) { owner.cancel(); owner.close(); }
            throw e;
        }
    }

    /**
     * A timeoutMs of 0 means no deadline, with 4000 ms connect and 10000 ms read timeouts.
     * Otherwise the value must lie in 100..2000 and serves as the deadline, the connect timeout
     * and the read timeout alike; 700, for example, gives all three 700 ms.
     */
    static JSONObject jsonOwned(String address, String method, String path, String token,
                                JSONObject payload, int timeoutMs,
                                ControlScope scope) throws Exception {
        if (scope == null || (timeoutMs != 0
                && (timeoutMs < 100 || timeoutMs > 2_000))) {
            throw new IllegalArgumentException("owned control timeout or scope");
        }
        OwnedControlScope.Request request = scope.begin();
        ScheduledFuture<?> deadline = null;
        try {
            if (timeoutMs > 0) {
                deadline = CONTROL_DEADLINES.schedule(request::cancel,
                        timeoutMs, TimeUnit.MILLISECONDS);
            }
            return request(address, method, path, token, payloadBytes(path, payload),
                    null, null, null, timeoutMs == 0 ? 4_000 : timeoutMs,
                    timeoutMs == 0 ? 10_000 : timeoutMs, request);
        } finally {
            if (deadline != null) deadline.cancel(false);
            // The request is closed after the deadline is cancelled, on both success and failure.
            request.close();
        }
    }

    /**
     * Uses the same range check but has no scope or deadline, so the timeout bounds the connect
     * and each socket read separately, not the call as a whole.
     */
    static JSONObject jsonBounded(String address, String method, String path, String token,
                                   JSONObject payload, int timeoutMs) throws Exception {
        if (timeoutMs < 100 || timeoutMs > 2_000) {
            throw new IllegalArgumentException("control timeout");
        }
        return request(address, method, path, token, payloadBytes(path, payload),
                null, null, null, timeoutMs, timeoutMs);
    }

    /**
     * The body is streamed from source, and sessionId is sent in the X-Filename header.
     */
    static JSONObject upload(String address, String token, RelayMediaSource source,
                              String sessionId, Progress progress) throws Exception {
        return request(address, "POST", "/api/upload", token, null, source, sessionId, progress);
    }

    /**
     * A null payload yields null, which later means no body and no Content-Type or Content-Length
     * header.
     */
    private static byte[] payloadBytes(String path, JSONObject payload) throws Exception {
        if (payload == null) return null;
        return "/api/video-sync/binary".equals(path)
                ? VideoSyncWire.encode(payload)
                : payload.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Supplies the defaults of 4000 ms to connect and 10000 ms per read.
     */
    private static JSONObject request(String address, String method, String path, String token,
                                       byte[] payload, RelayMediaSource source,
                                       String sessionId, Progress progress) throws Exception {
        return request(address, method, path, token, payload, source, sessionId,
                progress, 4_000, 10_000);
    }

    private static JSONObject request(String address, String method, String path, String token,
                                       byte[] payload, RelayMediaSource source,
                                       String sessionId, Progress progress,
                                       int connectTimeoutMs,
                                       int ioTimeoutMs) throws Exception {
        return request(address, method, path, token, payload, source, sessionId,
                progress, connectTimeoutMs, ioTimeoutMs, null);
    }

    private static JSONObject request(String address, String method, String path, String token,
                                       byte[] payload, RelayMediaSource source,
                                       String sessionId, Progress progress,
                                       int connectTimeoutMs,
                                       int ioTimeoutMs,
                                       OwnedControlScope.Request controlScope) throws Exception {
        return request(address, method, path, token, payload, source, sessionId,
                progress, connectTimeoutMs, ioTimeoutMs, controlScope, null);
    }

    private static JSONObject request(String address, String method, String path, String token,
                                       byte[] payload, RelayMediaSource source,
                                       String sessionId, Progress progress,
                                       int connectTimeoutMs,
                                       int ioTimeoutMs,
                                       OwnedControlScope.Request controlScope,
                                       Socket supplied) throws Exception {
        // Both checks run before any connection is made, so a cancelled request fails here as
        // RequestNotSent.
        if (controlScope != null) controlScope.check();
        if (progress != null && !progress.active()) throw new IOException("request cancelled");
        long length = source == null ? (payload == null ? 0 : payload.length)
                : source.length;
        // The source is checked for availability before connecting.
        if (length < 0 || source != null && !source.available()) {
            throw new IOException("invalid media file");
        }
        Socket socket = null;
        boolean requestStarted = false;
        try {
            // A supplied socket skips connecting, so the callback that binds the socket to the
            // scope and reports it to progress runs only for new connections.
            socket = supplied != null ? supplied : RouteSockets.connectRegistered(LanIp.parse(address),
                    48_810, connectTimeoutMs, connected -> {
                        if (controlScope != null) {
                            controlScope.bind(connected);
                            controlScope.check();
                        }
                        if (progress != null) {
                            progress.socket(connected);
                            if (!progress.active()) {
                                throw new IOException("request cancelled");
                            }
                        }
                    });
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(ioTimeoutMs);
            if (controlScope != null) controlScope.check();
            // Connection: close lets the peer end the exchange on this socket, and every path
            // closes the socket afterwards.
            StringBuilder header = new StringBuilder(method)
                    .append(' ').append(path).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(LanIp.authority(address, 48_810))
                    .append("\r\nConnection: close\r\n");
            if (token != null) header.append("Authorization: Bearer ").append(token)
                    .append("\r\n");
            if (source != null) header.append("Content-Type: application/octet-stream\r\n")
                    .append("X-Filename: ").append(sessionId).append("\r\n");
            else if (payload != null) header.append("Content-Type: ")
                    .append("/api/video-sync/binary".equals(path)
                            ? "application/x-flexgo-video-sync"
                            : "application/json").append("\r\n");
            if (source != null || payload != null) {
                header.append("Content-Length: ").append(length).append("\r\n");
            }
            header.append("\r\n");
            // Small bodies are buffered so the header and body leave in one flush. Uploads write
            // straight to the socket in 64 KiB chunks.
            OutputStream raw = source == null ? new BufferedOutputStream(socket.getOutputStream())
                    : socket.getOutputStream();
            // Set before the first write, because a failed write may still have delivered some
            // bytes, and such failures must not become RequestNotSent.
            requestStarted = true;
            raw.write(header.toString().getBytes(StandardCharsets.US_ASCII));
            if (payload != null) raw.write(payload);
            if (source != null) {
                try (InputStream in = source.open(0)) {
                    byte[] buffer = new byte[65_536];
                    long sent = 0;
                    // Each read asks for at most min(65536, remaining) bytes; a 100000-byte source
                    // goes out as 65536 and then 34464. A read returning -1 before length bytes
                    // fails.
                    while (sent < length) {
                        if (progress != null && !progress.active()) {
                            throw new IOException("request cancelled");
                        }
                        int read = in.read(buffer, 0,
                                (int) Math.min(buffer.length, length - sent));
                        if (read < 0) throw new IOException("source truncated");
                        if (read == 0) continue;
                        raw.write(buffer, 0, read);
                        sent += read;
                        if (progress != null) progress.sent(sent);
                    }
                }
            }
            raw.flush();
            if (controlScope != null) controlScope.check();

            InputStream in = new BufferedInputStream(socket.getInputStream());
            String status = readLine(in);
            // Only a status line starting with the exact prefix "HTTP/1.1 200 " is accepted.
            if (status == null || !status.startsWith("HTTP/1.1 200 ")) {
                throw new IOException("peer HTTP error");
            }
            int contentLength = -1;
            // Reads at most 60 header lines, stopping at the blank line. When Content-Length
            // repeats, the last value wins.
            for (int i = 0; i < 60; i++) {
                String line = readLine(in);
                if (line == null) throw new IOException("truncated headers");
                if (line.isEmpty()) break;
                int colon = line.indexOf(':');
                if (colon > 0 && "content-length".equalsIgnoreCase(line.substring(0, colon).trim())) {
                    contentLength = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            // A missing Content-Length leaves -1 and is rejected, as is any body over 8192 bytes.
            if (contentLength < 0 || contentLength > 8_192) {
                throw new IOException("invalid response length");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1_024];
            // Reads until exactly contentLength bytes have arrived; a 3000-byte body takes reads
            // of 1024, 1024 and 952 bytes if each fills.
            while (body.size() < contentLength) {
                int read = in.read(buffer, 0, Math.min(buffer.length,
                        contentLength - body.size()));
                if (read < 0) throw new IOException("truncated peer response");
                if (read > 0) body.write(buffer, 0, read);
            }
            if (controlScope != null) controlScope.check();
            // The same path test that chose the request encoding picks the decoder here.
            JSONObject response = "/api/video-sync/binary".equals(path)
                    ? VideoSyncWire.decode(body.toByteArray())
                    : new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // The response object is returned with two extra keys naming the local and remote
            // addresses.
            return response
                    .put("_control_local", LanIp.text(socket.getLocalAddress()))
                    .put("_control_remote", LanIp.peer(socket));
        } catch (Throwable e) {
            // The socket is closed here, with any close failure kept as suppressed, then nulled so
            // the finally block does not close it again.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
                socket = null;
            }
            // An IOException before writing began becomes RequestNotSent. Any other error, and any
            // IOException after that point, is rethrown unchanged.
            if (e instanceof IOException && !requestStarted) throw new RequestNotSent((IOException) e);
            throw e;
        } finally {
            if (socket != null) socket.close();
            // Progress always gets null back, so it stops referring to the finished socket.
            if (progress != null) progress.socket(null);
        }
    }

    /**
     * Reads bytes up to LF, drops every CR, and decodes as ISO-8859-1, one char per byte;
     * "HTTP/1.1 200 OK\r\n" becomes "HTTP/1.1 200 OK". A line over 8192 bytes throws. It returns
     * null only when the stream ends before any byte, and a partial last line is returned as read.
     */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int value;
        while ((value = in.read()) != -1 && value != '\n') {
            if (value != '\r') line.write(value);
            if (line.size() > 8_192) throw new IOException("header too long");
        }
        return value == -1 && line.size() == 0 ? null
                : new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
