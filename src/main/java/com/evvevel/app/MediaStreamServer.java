/*
 * Serves published media over a minimal HTTP/1.1 server: each publish call mints a random
 * 64-character hex token and registers an Offer under it, and clients fetch GET or HEAD
 * /media/<token> with an optional byte range. A daemon acceptor thread takes connections, admits
 * at most 64 at a time through a semaphore, and hands each one to a pooled reader thread that
 * serves up to 128 requests on it. Offers and the server share the socket bookkeeping, so closing
 * an offer closes the clients attached to it, and closing the server retires every offer, then the
 * listener and all sockets.
 */
package com.evvevel.app;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Pull-only HTTP byte-range transport for published media. */
final class MediaStreamServer implements AutoCloseable {
    private final ServerSocket listener;
    private final Thread acceptor;
    /**
     * Published offers by token; Offer.close removes its own entry.
     */
    private final ConcurrentHashMap<String, Offer> offers = new ConcurrentHashMap<>();
    private final ExecutorService readers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "FlexGo-file-stream");
        t.setDaemon(true);
        return t;
    });
    /**
     * Caps concurrent connections at 64; the acceptor closes a connection that finds no free
     * permit instead of queuing it.
     */
    private final Semaphore capacity = new Semaphore(64);
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Sockets accepted and not yet closed successfully by closeClient; close() walks this set.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * Binds a connection to the offer it first entered, so serveRange answers 410 when a
     * keep-alive connection asks for a different token.
     */
    private final ConcurrentHashMap<Socket, Offer> clientOffers = new ConcurrentHashMap<>();
    /**
     * Set when closing a socket or the listener threw, after which quiescent() stays false.
     */
    private volatile boolean closeUnknown;
    private final SecureRandom random = new SecureRandom();

    /**
     * The listener must already be bound and open; the acceptor starts at once, so connections can
     * arrive before the first publish.
     */
    MediaStreamServer(ServerSocket listener) throws IOException {
        if (listener == null || !listener.isBound() || listener.isClosed()) {
            throw new IOException("listener unavailable");
        }
        this.listener = listener;
        acceptor = new Thread(this::accept, "FlexGo-file-stream-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    MediaStreamServer() throws IOException {
        this((InetAddress) null);
    }

    MediaStreamServer(InetAddress bindAddress) throws IOException {
        this(listen(bindAddress));
    }

    /**
     * Binds to port 0, so the system picks a free port; a null address binds the wildcard address.
     * On failure the unbound socket is closed and any close error is attached as suppressed.
     */
    private static ServerSocket listen(InetAddress bindAddress) throws IOException {
        ServerSocket candidate = new ServerSocket();
        try {
            candidate.setReuseAddress(true);
            candidate.bind(new InetSocketAddress(bindAddress, 0));
            return candidate;
        } catch (IOException error) {
            try {
                candidate.close();
            } catch (IOException closeError) {
                error.addSuppressed(closeError);
            }
            throw error;
        }
    }

    Offer publish(File media) throws IOException {
        if (media == null) throw new IOException("media unavailable");
        return publish(new RelayMediaSource(media));
    }

    Offer publish(RelayMediaSource source) throws IOException {
        return publishSelection(source, null, 0L);
    }

    /**
     * A non-null selectedAddress limits the offer to one peer host with a total body budget of
     * previewBytes. The token is 32 random bytes as 64 lowercase hex digits, the form serveRange's
     * path pattern requires; masking with 0xff makes a byte of -1 print as "ff", not a negative
     * number.
     */
    Offer publishSelection(
            RelayMediaSource source,
            String selectedAddress,
            long previewBytes) throws IOException {
        if (closed.get() || source == null || !source.available()) {
            throw new IOException("media unavailable");
        }
        byte[] raw = new byte[32];
        random.nextBytes(raw);
        StringBuilder token = new StringBuilder(64);
        for (byte b : raw) token.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return publish(
                token.toString(),
                source,
                null,
                selectedAddress,
                previewBytes);
    }

    Offer publish(SparseMediaCache cache) throws IOException {
        if (closed.get() || cache == null) throw new IOException("cache unavailable");
        byte[] raw = new byte[32];
        random.nextBytes(raw);
        StringBuilder token = new StringBuilder(64);
        for (byte b : raw) token.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return publish(token.toString(), null, cache, null, 0L);
    }

    /**
     * The offer is stored before closed is checked: if close() ran concurrently and already
     * iterated offers, this offer retires itself and the call fails rather than leaving a live
     * offer behind.
     */
    private Offer publish(
            String token,
            RelayMediaSource file,
            SparseMediaCache cache,
            String selectedAddress,
            long previewBytes) throws IOException {
        Offer offer = new Offer(
                token,
                file,
                cache,
                selectedAddress,
                previewBytes);
        offers.put(offer.token, offer);
        if (closed.get()) {
            offer.close();
            throw new IOException("stream server retired");
        }
        return offer;
    }

    private void accept() {
        while (!closed.get()) {
            try {
                Socket client = listener.accept();
                // Registered before anything that can close it, so close() can always reach it.
                sockets.add(client);
                try {
                    client.setTcpNoDelay(true);
                    // Eight seconds to send the first request; serve shortens this for later ones.
                    client.setSoTimeout(8_000);
                } catch (IOException optionError) {
                    closeClient(client);
                    continue;
                }
                // tryAcquire never blocks, so the accept loop keeps draining connections while
                // full.
                if (closed.get() || !capacity.tryAcquire()) {
                    closeClient(client);
                    continue;
                }
                try {
                    readers.execute(() -> {
                        try {
                            serve(client);
                        } catch (IOException | RuntimeException ignored) {
                        } finally {
                            // The permit is released only after the socket is closed, whatever
                            // serve did.
                            closeClient(client);
                            capacity.release();
                        }
                    });
                } catch (RejectedExecutionException rejected) {
                    // The pool rejects work after shutdownNow, so the permit taken above is
                    // returned here.
                    capacity.release();
                    closeClient(client);
                }
            } catch (IOException ignored) {
                // Accept errors after close end the loop; any other accept error is retried.
                if (closed.get()) return;
            }
        }
    }

    /**
     * The 128th request (index 127) is served with keep-alive disallowed, so a connection carries
     * at most 128 requests; after the first one, idle waits shrink to 1.5 seconds.
     */
    private void serve(Socket client) throws IOException {
        BufferedInputStream input =
                new BufferedInputStream(client.getInputStream(), 4096);
        for (int requests = 0; requests < 128; requests++) {
            if (!serveRange(client, input, requests < 127)) return;
            client.setSoTimeout(1_500);
        }
    }

    private boolean serveRange(
            Socket client,
            InputStream input,
            boolean mayKeepAlive) throws IOException {
        // Returns true only when the connection may carry another request; any false return leads
        // to the connection being closed.
        String request = line(input);
        if (request == null) return false;
        // The request line must split on single spaces into exactly method, target and version.
        String[] parts = request.split(" ");
        if (parts.length != 3) return false;
        Map<String, String> headers = new HashMap<>();
        // Counts characters without line terminators; at most 48 header lines and 16 KiB are read.
        int headerBytes = request.length();
        boolean complete = false;
        for (int count = 0; count < 48; count++) {
            String line = line(input);
            if (line == null) return false;
            if (line.isEmpty()) {
                complete = true;
                break;
            }
            headerBytes += line.length();
            if (headerBytes > 16 * 1024) throw new IOException("request headers too large");
            int separator = line.indexOf(':');
            // Lines without a colon, or starting with one, are ignored; a repeated header keeps
            // its last value.
            if (separator > 0) {
                headers.put(
                        line.substring(0, separator).trim().toLowerCase(Locale.ROOT),
                        line.substring(separator + 1).trim());
            }
        }
        // Requests whose header block does not end within the line limit are dropped.
        if (!complete) return false;
        String method = parts[0];
        String target = parts[1];
        OutputStream output = client.getOutputStream();
        // Keep-alive needs HTTP/1.1, an explicit Connection: keep-alive and no request body; for
        // example, an HTTP/1.1 request with no Connection header gets one response and then the
        // connection closes.
        boolean keepAlive = mayKeepAlive
                && "HTTP/1.1".equals(parts[2])
                && "keep-alive".equalsIgnoreCase(headers.get("connection"))
                && !headers.containsKey("transfer-encoding")
                && "0".equals(headers.getOrDefault("content-length", "0"));
        // Only GET or HEAD on exactly /media/ plus 64 hex digits is served; a query string or
        // uppercase hex fails the pattern and gets 404.
        if ((!"GET".equals(method) && !"HEAD".equals(method))
                || !target.matches("/media/[a-f0-9]{64}")) {
            error(output, "404 Not Found", 0L);
            return false;
        }
        Offer offer = offers.get(target.substring("/media/".length()));
        Offer attached = clientOffers.get(client);
        if (offer == null || !offer.active()
                || attached != null && attached != offer
                || offer.source != null && !offer.source.available()) {
            error(output, "410 Gone", 0L);
            return false;
        }
        MediaByteRange range;
        try {
            // A range the parser rejects yields 416 carrying the full length in Content-Range.
            range = MediaByteRange.parse(headers.get("range"), offer.length);
        } catch (IllegalArgumentException invalid) {
            error(output, "416 Range Not Satisfiable", offer.length);
            return false;
        }
        String peerAddress = LanIp.peer(client);
        // HEAD sends no body, so it spends none of a selected peer's preview budget.
        long chargedBytes = "HEAD".equals(method) ? 0L : range.length();
        if (!offer.allowRange(peerAddress, chargedBytes)) {
            error(output, "410 Gone", 0L);
            return false;
        }
        // enter runs under the offer's lock, so a concurrent Offer.close either sees this client
        // in its set or makes enter fail.
        if (!offer.enter(client)) {
            error(output, "410 Gone", 0L);
            return false;
        }
        // The try starts only after enter succeeded, because the finally undoes enter's
        // activeRequests increment.
        try {
            if (!offer.active()) return false;
            offer.requests.incrementAndGet();
            String response = "HTTP/1.1 "
                    + (range.partial ? "206 Partial Content" : "200 OK") + "\r\n"
                    + "Content-Type: application/octet-stream\r\n"
                    + "Content-Length: " + range.length() + "\r\n"
                    + "Accept-Ranges: bytes\r\n"
                    + "ETag: \"" + offer.token + "\"\r\n"
                    + "Cache-Control: private, immutable\r\n"
                    + "Connection: " + (keepAlive ? "keep-alive" : "close") + "\r\n"
                    + (range.partial
                    ? "Content-Range: " + range.contentRange() + "\r\n"
                    : "") + "\r\n";
            output.write(response.getBytes(StandardCharsets.US_ASCII));
            if ("HEAD".equals(method)) {
                output.flush();
                return keepAlive;
            }
            // Cache-backed offers have no source stream; try-with-resources accepts the null.
            try (InputStream body = offer.source == null
                    ? null
                    : offer.source.open(range.start)) {
                long remaining = range.length();
                long position = range.start;
                byte[] buffer = new byte[64 * 1024];
                AtomicLong peerBytes = offer.writtenByAddress.computeIfAbsent(
                        peerAddress,
                        ignored -> new AtomicLong());
                // The loop stops early once the offer retires; the shortfall then returns false so
                // the connection closes mid-body.
                while (remaining > 0L && offer.active()) {
                    int want = (int) Math.min(buffer.length, remaining);
                    int read = body == null
                            ? offer.cache.read(position, buffer, 0, want)
                            : body.read(buffer, 0, want);
                    // The source ended before the declared Content-Length, so the response cannot
                    // be completed and the connection is dropped.
                    if (read < 0) throw new EOFException("source changed");
                    output.write(buffer, 0, read);
                    remaining -= read;
                    position += read;
                    offer.writtenBytes.addAndGet(read);
                    peerBytes.addAndGet(read);
                }
                if (remaining != 0L) return false;
                output.flush();
                return keepAlive && offer.active();
            }
        } finally {
            offer.activeRequests.decrementAndGet();
        }
    }

    /**
     * Reads byte by byte up to LF, drops every CR and caps a line at 8 KiB; null only when the
     * stream ends before any byte, so a final unterminated line is still returned.
     */
    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int next;
        while ((next = input.read()) >= 0 && next != '\n') {
            if (next != '\r') buffer.write(next);
            if (buffer.size() > 8 * 1024) throw new IOException("line too large");
        }
        if (next < 0 && buffer.size() == 0) return null;
        return buffer.toString(StandardCharsets.US_ASCII.name());
    }

    /**
     * Always closes the connection; Content-Range appears only when a positive length is given,
     * which only the 416 path does.
     */
    private static void error(
            OutputStream output,
            String status,
            long length) throws IOException {
        output.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\n"
                + "Connection: close\r\n"
                + (length > 0 ? "Content-Range: bytes */" + length + "\r\n" : "")
                + "\r\n").getBytes(StandardCharsets.US_ASCII));
        output.flush();
    }

    /**
     * The offer is looked up before the mappings are removed; the bookkeeping is cleared only when
     * close succeeds, otherwise both server and offer are flagged.
     */
    private void closeClient(Socket client) {
        Offer offer = clientOffers.get(client);
        try {
            client.close();
            sockets.remove(client);
            clientOffers.remove(client);
            if (offer != null) offer.clients.remove(client);
        } catch (IOException unknown) {
            closeUnknown = true;
            if (offer != null) offer.closeUnknown = true;
        }
    }

    @Override
    public void close() throws IOException {
        // Only the first call proceeds; offers retire first so serving loops stop, closing the
        // listener unblocks accept, and a listener error is rethrown only after sockets and
        // threads are shut down.
        if (!closed.compareAndSet(false, true)) return;
        for (Offer offer : offers.values()) offer.close();
        IOException retained = null;
        try {
            listener.close();
        } catch (IOException closeError) {
            retained = closeError;
            closeUnknown = true;
        }
        for (Socket client : sockets) closeClient(client);
        readers.shutdownNow();
        acceptor.interrupt();
        if (retained != null) throw retained;
    }

    /**
     * True only once close ran, every close succeeded, all sockets are gone and both the pool and
     * acceptor have finished.
     */
    boolean quiescent() {
        return closed.get()
                && !closeUnknown
                && sockets.isEmpty()
                && readers.isTerminated()
                && !acceptor.isAlive();
    }

    /**
     * Exactly one of source and cache is non-null, depending on which publish created it.
     */
    final class Offer implements AutoCloseable {
        final String token;
        private final RelayMediaSource source;
        private final SparseMediaCache cache;
        final long length;
        private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
        private final AtomicBoolean retired = new AtomicBoolean();
        private final AtomicInteger activeRequests = new AtomicInteger();
        private final String selectedPeer;
        final AtomicLong writtenBytes = new AtomicLong();
        final AtomicLong requests = new AtomicLong();
        final ConcurrentHashMap<String, AtomicLong> writtenByAddress =
                new ConcurrentHashMap<>();
        /**
         * Guarded by the offer's monitor through allowRange.
         */
        private long remainingPreviewBytes;
        private volatile boolean closeUnknown;

        private Offer(
                String token,
                RelayMediaSource source,
                SparseMediaCache cache,
                String selectedPeer,
                long previewBytes) {
            this.token = token;
            this.source = source;
            this.cache = cache;
            this.selectedPeer = selectedPeer;
            remainingPreviewBytes = previewBytes;
            // The length is fixed here; ranges are parsed against this value.
            length = source == null ? cache.length() : source.length;
        }

        /**
         * Example: with a budget of 1000, a 600-byte range from the selected host passes and
         * leaves 400, then a 500-byte range is refused; any other host is always refused.
         */
        private synchronized boolean allowRange(
                String peerAddress,
                long bytes) {
            if (selectedPeer == null) return true;
            if (!LanIp.sameHost(selectedPeer, peerAddress)
                    || bytes > remainingPreviewBytes) return false;
            remainingPreviewBytes -= bytes;
            return true;
        }

        /**
         * Builds an http URL on the listener's port from the address passed through
         * LanIp.withoutZone; a URI syntax error becomes an IllegalArgumentException.
         */
        String url(String address) {
            try {
                return new URI(
                        "http",
                        null,
                        LanIp.withoutZone(address),
                        listener.getLocalPort(),
                        "/media/" + token,
                        null,
                        null).toASCIIString();
            } catch (URISyntaxException invalid) {
                throw new IllegalArgumentException("source address", invalid);
            }
        }

        boolean active() {
            return !retired.get() && !closed.get();
        }

        /**
         * True once retired with no attached clients, no request in progress and no failed close.
         */
        boolean quiescent() {
            return retired.get()
                    && clients.isEmpty()
                    && activeRequests.get() == 0
                    && !closeUnknown;
        }

        boolean closeUnknown() {
            return closeUnknown;
        }

        /**
         * Adds the client to both maps and counts the request under the same lock close() uses for
         * retirement.
         */
        private synchronized boolean enter(Socket client) {
            if (!active()) return false;
            clients.add(client);
            clientOffers.put(client, this);
            activeRequests.incrementAndGet();
            return true;
        }

        @Override
        public void close() {
            synchronized (this) {
                // Retirement and map removal share the lock with enter; remove(token, this) leaves
                // any other mapping alone, and clients are closed after the lock is released.
                if (!retired.compareAndSet(false, true)) return;
                offers.remove(token, this);
            }
            for (Socket client : clients) closeClient(client);
        }
    }
}
