/*
 * Fetches byte ranges of one remote media file over plain HTTP/1.1 on sockets it opens itself, as
 * a SparseMediaCache fetcher. For each read, request either continues an idle connection whose
 * open body already holds those bytes, sends a new Range request on a kept connection, or connects
 * afresh. It then requires a 206 reply that matches the span exactly. At most one connection stays
 * idle between reads, and only for under 1.25 seconds. close closes every tracked socket, and
 * quiescent reports when nothing is running or left open.
 */
package com.evvevel.app;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

final class MediaRangeFetcher implements SparseMediaCache.Fetcher, AutoCloseable {
    interface Connector {
        Socket connect(InetAddress address, int port, int timeoutMs, Consumer<Socket> owner)
            throws IOException;
    }

    private static final int SEQUENTIAL_RANGE_BYTES = 1 << 20;
    private final URI source;
    private final InetAddress endpoint;
    private final long length;
    private final Connector connector;
    private volatile AviVideoHeader.Track originalVideoTrack;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Every socket opened and not yet closed. Its monitor also guards idle and the closed check
     * made when sockets are added.
     */
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * The single connection kept between requests, guarded by the clients lock.
     */
    private Channel idle;
    private volatile boolean closeUnknown;
    private volatile boolean sequentialRanges;
    final AtomicLong receivedBytes = new AtomicLong();
    final AtomicLong completedRanges = new AtomicLong();
    final AtomicLong failedRanges = new AtomicLong();
    final AtomicLong openedConnections = new AtomicLong();
    final AtomicLong reusedRanges = new AtomicLong();

    private static final class Channel {
        final Socket socket;
        final BufferedInputStream input;
        long nextPosition;
        /**
         * Bytes of the current 206 body not yet consumed; nextPosition is the media offset of the
         * first of them.
         */
        int remaining;
        boolean keepAlive;
        boolean reusedRequest;
        long returnedNs;

        Channel(Socket socket) throws IOException {
            this.socket = socket;
            input = new BufferedInputStream(socket.getInputStream(), 16 * 1024);
        }
    }

    MediaRangeFetcher(String url, long length, Connector connector) {
        this(url, length, null, connector);
    }

    MediaRangeFetcher(String url, long length, String scopeId, Connector connector) {
        try {
            source = new URI(url);
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException("stream source", ex);
        }
        // Accepts only an http URL with an explicit port and a path of /media/ plus 64 hex digits,
        // with no user info, query or fragment.
        if (!"http".equals(source.getScheme()) || source.getHost() == null ||
            source.getPort() < 1 || source.getPort() > 65535 ||
            source.getRawUserInfo() != null || source.getRawQuery() != null ||
            source.getRawFragment() != null ||
            !source.getRawPath().matches("/media/[a-f0-9]{64}") ||
            length <= 0L || connector == null) {
            throw new IllegalArgumentException("stream offer");
        }
        try {
            endpoint = LanIp.parse(LanIp.fromWire(source.getHost(), scopeId));
        } catch (UnknownHostException ex) {
            throw new IllegalArgumentException("stream address", ex);
        }
        this.length = length;
        this.connector = connector;
    }

    String url() {
        // A nonzero scope builds the URL from the resolved endpoint in brackets instead of
        // returning the original URI text.
        if (LanIp.scope(endpoint) == 0) {
            return source.toASCIIString();
        }
        return "http://[" + LanIp.text(endpoint) + "]:" + source.getPort() +
            source.getRawPath();
    }

    void enableSequentialRanges() {
        sequentialRanges = true;
    }

    AviVideoHeader.Track originalVideoTrack() {
        return originalVideoTrack;
    }

    boolean lowRateFfv1() {
        AviVideoHeader.Track track = originalVideoTrack;
        return track != null && track.lowRateFfv1();
    }

    @Override
    public byte[] read(long position, int length) throws IOException {
        // A single read is capped at 128 KiB and must lie entirely inside the media.
        if (position < 0L || length <= 0 || length > 128 * 1024 ||
            position >= this.length || length > this.length - position) {
            throw new IllegalArgumentException("stream range");
        }
        IOException last = null;
        // Two attempts are made. Only the first may use sequential prefetch, and closing or
        // interruption stops the retry.
        for (int attempt = 0; attempt < 2; ++attempt) {
            try {
                boolean sequential = attempt == 0 && sequentialRanges;
                byte[] data = request(position, length, sequential);
                // A read from offset zero also records the video track found in the file's opening
                // bytes, if any.
                if (position == 0L) {
                    AviVideoHeader.Track track = AviVideoHeader.openingTrack(data);
                    if (track != null) {
                        originalVideoTrack = track;
                    }
                }
                return data;
            } catch (IOException ex) {
                last = ex;
                failedRanges.incrementAndGet();
                if (closed.get() || Thread.currentThread().isInterrupted()) {
                    break;
                }
            }
        }
        throw last;
    }

    private Channel takeIdle() {
        Channel channel;
        synchronized (clients) {
            channel = idle;
            idle = null;
        }
        if (channel == null) {
            return null;
        }
        // A closed or stale idle channel is closed and dropped, so the caller connects afresh.
        if (channel.socket.isClosed() ||
            System.nanoTime() - channel.returnedNs >= 1_250_000_000L) {
            closeSocket(channel.socket);
            return null;
        }
        return channel;
    }

    private boolean retain(Channel channel) {
        synchronized (clients) {
            // Only one channel is kept. A second channel, or any channel after close, is refused,
            // and the caller's finally closes it.
            if (closed.get() || idle != null || channel.socket.isClosed()) {
                return false;
            }
            channel.returnedNs = System.nanoTime();
            idle = channel;
            return true;
        }
    }

    private byte[] request(long position, int length, boolean prefetch) throws IOException {
        check();
        requests.incrementAndGet();
        Channel channel = null;
        boolean keep = false;
        // Sockets opened for this request. Finally closes them all except the one that becomes the
        // kept channel.
        Set<Socket> created = new HashSet<>();
        try {
            check();
            channel = takeIdle();
            // An idle channel still holding the requested bytes continues its open range.
            boolean pending = channel != null && channel.remaining > 0 &&
                channel.nextPosition == position && length <= channel.remaining;
            // An idle channel with unread body bytes at another offset cannot be reused, because
            // those bytes would arrive ahead of any new response.
            if (channel != null && channel.remaining > 0 && !pending) {
                closeSocket(channel.socket);
                channel = null;
            }
            boolean reused = channel != null;
            if (!reused) {
                // The callback registers the socket as soon as the connector has it, so a
                // concurrent close can reach it before connect returns. Both registrations close
                // it at once if the fetcher is already closed.
                Socket socket = connector.connect(endpoint, source.getPort(), 2000, value -> {
                    synchronized (clients) {
                        clients.add(value);
                        created.add(value);
                        if (closed.get()) {
                            closeSocket(value);
                        }
                    }
                });
                synchronized (clients) {
                    clients.add(socket);
                    created.add(socket);
                    if (closed.get()) {
                        closeSocket(socket);
                    }
                }
                check();
                socket.setSoTimeout(8_000);
                channel = new Channel(socket);
                openedConnections.incrementAndGet();
            }
            if (!pending) {
                // Sequential prefetch widens a 128 KiB read that continues the kept connection
                // into a request of up to 1 MiB, capped at the media end. Later reads then take
                // the pending path. At 2 MiB into a 2.5 MiB file it asks for 512 KiB.
                int requestLength = prefetch && reused &&
                    channel.nextPosition == position && length == 128 * 1024 ?
                    (int) Math.min(this.length - position, SEQUENTIAL_RANGE_BYTES) :
                    length;
                beginRange(channel, position, requestLength, reused);
            }
            byte[] out = new byte[length];
            int read = 0;
            while (read < out.length) {
                check();
                int n = channel.input.read(out, read, out.length - read);
                if (n < 0) {
                    throw new EOFException("source range truncated");
                }
                read += n;
                receivedBytes.addAndGet(n);
            }
            // The channel advances past what was read. When remaining reaches zero, the range
            // counts as completed.
            channel.nextPosition = position + length;
            channel.remaining -= length;
            if (channel.remaining == 0) {
                completedRanges.incrementAndGet();
                if (channel.reusedRequest) {
                    reusedRanges.incrementAndGet();
                }
            }
            // The connection is kept while body bytes are pending or the server sent keep-alive.
            // Otherwise, or if retain refuses it, finally closes it.
            keep = channel.remaining > 0 || channel.keepAlive;
            if (keep) {
                keep = retain(channel);
            }
            return out;
        } finally {
            if (channel != null && !keep) {
                closeSocket(channel.socket);
            }
            for (Socket socket : created) {
                if (channel == null || socket != channel.socket) {
                    closeSocket(socket);
                }
            }
            requests.decrementAndGet();
        }
    }

    private void beginRange(Channel channel, long position, int length, boolean reused)
        throws IOException {
        // The range end is inclusive, so position 0 with length 4 asks for bytes=0-3.
        long end = position + length - 1L;
        String range = "bytes=" + position + '-' + end;
        String header = "GET " + source.getRawPath() + " HTTP/1.1\r\n" +
            "Host: " + source.getRawAuthority() + "\r\n" +
            "Range: " + range + "\r\n" +
            "Connection: keep-alive\r\n\r\n";
        channel.socket.getOutputStream().write(header.getBytes(StandardCharsets.US_ASCII));
        String status = line(channel.input);
        // Only a 206 reply is accepted. A full-body reply would not start at the requested offset.
        if (status == null || !status.matches("HTTP/1\\.[01] 206(?: .*)?")) {
            throw new IOException("source range rejected");
        }
        Map<String, String> headers = new HashMap<>();
        int headerBytes = status.length();
        int fields = 0;
        boolean complete = false;
        // At most 48 header lines and 16 KiB of header text are read. Reaching the line cap before
        // the blank line leaves complete false and fails.
        while (fields < 48) {
            String text = line(channel.input);
            if (text == null) {
                break;
            }
            if (text.isEmpty()) {
                complete = true;
                break;
            }
            headerBytes += text.length();
            if (headerBytes > 16 * 1024) {
                throw new IOException("response headers too large");
            }
            int index = text.indexOf(':');
            if (index > 0) {
                headers.put(text.substring(0, index).trim().toLowerCase(Locale.ROOT),
                    text.substring(index + 1).trim());
            }
            ++fields;
        }
        String contentRange = "bytes " + position + '-' + end + '/' + this.length;
        // Content-Range and Content-Length must name exactly the requested span and media size,
        // and any Transfer-Encoding is refused. This lets the body be read as a fixed byte count.
        if (!complete || !contentRange.equals(headers.get("content-range")) ||
            !Integer.toString(length).equals(headers.get("content-length")) ||
            headers.containsKey("transfer-encoding")) {
            throw new IOException("source range identity changed");
        }
        channel.nextPosition = position;
        channel.remaining = length;
        // Only an explicit Connection: keep-alive lets the channel stay idle once its body is
        // consumed.
        channel.keepAlive = "keep-alive".equalsIgnoreCase(headers.get("connection"));
        channel.reusedRequest = reused;
    }

    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int value;
        // Reads byte by byte so that no body bytes are consumed past the line end. CR bytes are
        // dropped.
        while ((value = input.read()) >= 0 && value != '\n') {
            if (value != '\r') {
                out.write(value);
            }
            if (out.size() > 8192) {
                throw new IOException("response line too large");
            }
        }
        // End of stream with nothing read returns null. A partial last line is still returned as
        // text.
        if (value < 0 && out.size() == 0) {
            return null;
        }
        return out.toString(StandardCharsets.US_ASCII.name());
    }

    private void check() throws IOException {
        if (closed.get() || Thread.currentThread().isInterrupted()) {
            throw new IOException("stream retired");
        }
    }

    private void closeSocket(Socket socket) {
        try {
            socket.close();
            // A socket is untracked only after its close succeeds. A failed close sets
            // closeUnknown, which keeps quiescent false.
            clients.remove(socket);
        } catch (IOException ex) {
            closeUnknown = true;
        }
    }

    boolean quiescent() {
        return closed.get() && requests.get() == 0 && clients.isEmpty() && !closeUnknown;
    }

    boolean closeUnknown() {
        return closeUnknown;
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        synchronized (clients) {
            // Clearing idle under the lock stops retain from keeping a channel. Closing each
            // tracked socket also ends reads blocked on it in running requests.
            idle = null;
            for (Socket socket : clients) {
                closeSocket(socket);
            }
        }
    }
}
