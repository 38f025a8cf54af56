/*
 * Keeps event subscriptions for the UPnP services and pushes state changes to subscribers over
 * HTTP. request answers subscribe, renew and unsubscribe on the given socket; changed pushes
 * current state to every live subscriber of one service. Property XML comes from the state
 * function given at construction, called with the service name and the subscriber's address. queue
 * hands NOTIFY messages to one background thread so they leave in order, and per-subscription
 * sequence and last-sent values change only under this object's lock.
 */
package com.zalnevia.protocolreceiverdemo;

import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiFunction;

final class DlnaEvents implements AutoCloseable {
    /**
     * Keyed by the SID handed out on subscribe; entries past their expiry time are removed lazily
     * by prune.
     */
    private final ConcurrentMap<String, Sub> subs = new ConcurrentHashMap<>();
    private final ExecutorService delivery = Executors.newSingleThreadExecutor();
    private final BiFunction<String, String, String> state;

    DlnaEvents(BiFunction<String, String, String> stateForService) {
        state = stateForService;
    }

    /**
     * Header names are looked up in lower case, so the map's keys must be lower-cased. Any method
     * other than UNSUBSCRIBE is handled as a subscribe or renewal.
     */
    void request(Socket socket, String method, String service,
        Map<String, String> headers) throws IOException {
        prune();
        // A SID only counts for the same service and the same remote address that created it;
        // otherwise the request is treated as having no subscription.
        Sub subscription = subs.get(headers.getOrDefault("sid", ""));
        if (subscription != null && (!subscription.service.equals(service) ||
            !subscription.address.equals(socket.getInetAddress())))
            subscription = null;
        if ("UNSUBSCRIBE".equals(method)) {
            if (subscription == null) {
                reply(socket, 412, "");
                return;
            }
            subs.remove(subscription.id);
            reply(socket, 200, "");
            return;
        }
        // A SID header means renewal; a renewal must match a live subscription and carry no NT or
        // CALLBACK header.
        boolean renew = headers.containsKey("sid");
        if (!renew) {
            String callback = headers.getOrDefault("callback", "");
            // Only the first angle-bracketed URL in CALLBACK is used.
            int begin = callback.indexOf('<');
            int end = callback.indexOf('>');
            if (begin < 0 || end <= begin || !"upnp:event".equalsIgnoreCase(headers.get("nt"))) {
                reply(socket, 412, "");
                return;
            }
            URI target;
            try {
                target = URI.create(callback.substring(begin + 1, end));
            } catch (IllegalArgumentException exception) {
                reply(socket, 412, "");
                return;
            }
            if (!"http".equalsIgnoreCase(target.getScheme()) || target.getHost() == null ||
                target.getUserInfo() != null || target.getFragment() != null) {
                reply(socket, 412, "");
                return;
            }
            // The callback host must resolve to the requester's own address; a host that cannot be
            // resolved throws out of this method.
            if (!Arrays.asList(InetAddress.getAllByName(target.getHost()))
                .contains(socket.getInetAddress())) {
                reply(socket, 412, "");
                return;
            }
            subscription = new Sub();
            subscription.id = "uuid:" + UUID.randomUUID();
            subscription.service = service;
            subscription.address = socket.getInetAddress();
            // The raw authority is kept for the NOTIFY HOST header; port defaults to 80 when the
            // URL has none.
            subscription.host = target.getRawAuthority();
            subscription.port = target.getPort() < 0 ? 80 : target.getPort();
            subscription.resource = target.getRawPath();
            if (subscription.resource == null || subscription.resource.isEmpty())
                subscription.resource = "/";
            if (target.getRawQuery() != null)
                subscription.resource += "?" + target.getRawQuery();
        } else if (subscription == null || headers.containsKey("nt") || headers.containsKey("callback")) {
            reply(socket, 412, "");
            return;
        }
        // "Second-N" is clamped to 1..1800 seconds, e.g. "Second-3600" gives 1800 and "second-0"
        // gives 1; anything else, or an unparsable number, keeps 1800.
        int seconds = 1800;
        try {
            String requested = headers.getOrDefault("timeout", "");
            if (requested.regionMatches(true, 0, "Second-", 0, 7))
                seconds = Math.max(1, Math.min(1800, Integer.parseInt(requested.substring(7))));
        } catch (NumberFormatException ignored) {}
        subscription.until = SystemClock.elapsedRealtime() + seconds * 1000L;
        // Holding the lock that changed also takes means no change event can be queued for a new
        // subscription between its registration and its initial event, so the full state always
        // goes out first with SEQ 0, after the 200 reply.
        synchronized (this) {
            if (!renew) subs.put(subscription.id, subscription);
            reply(socket, 200, "SID: " + subscription.id + "\r\nTIMEOUT: Second-" + seconds + "\r\n");
            if (!renew) queue(subscription, state.apply(service, subscription.address.getHostAddress()));
        }
    }

    private void prune() {
        long now = SystemClock.elapsedRealtime();
        subs.values().removeIf(subscription -> subscription.until < now);
    }

    synchronized void changed(String service) {
        prune();
        for (Sub subscription : subs.values())
            if (subscription.service.equals(service))
                queue(subscription, state.apply(service, subscription.address.getHostAddress()));
    }

    /**
     * Skips a notification whose properties equal the last one sent to this subscriber, so
     * repeated identical state never advances the sequence.
     */
    private void queue(Sub subscription, String properties) {
        if (properties.equals(subscription.last)) return;
        subscription.last = properties;
        long sequence = subscription.seq;
        // Uses the current value, then advances; after 0xffffffff it wraps to 1, so 0 only ever
        // marks the first event.
        subscription.seq = subscription.seq == 0xffffffffL ? 1 : subscription.seq + 1;
        try {
            delivery.execute(() -> {
                // Re-checked on the delivery thread because the subscription may have been removed
                // or expired while the task waited.
                if (!subs.containsKey(subscription.id) || subscription.until < SystemClock.elapsedRealtime())
                    return;
                byte[] body = ("<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:" +
                    "event-1-0\">" + properties + "</e:propertyset>")
                    .getBytes(StandardCharsets.UTF_8);
                try (Socket socket = new Socket()) {
                    // Connects to the subscriber's own address, which the callback host was
                    // checked to resolve to, not to the callback host name.
                    socket.connect(new InetSocketAddress(subscription.address, subscription.port), 1500);
                    socket.setSoTimeout(1500);
                    OutputStream output = socket.getOutputStream();
                    output.write(("NOTIFY " + subscription.resource + " HTTP/1.1\r\n" +
                        "HOST: " + subscription.host + "\r\nNT: upnp:event\r\n" +
                        "NTS: upnp:propchange\r\nSID: " + subscription.id +
                        "\r\nSEQ: " + sequence + "\r\n" +
                        "Content-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length +
                        "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    output.write(body);
                    output.flush();
                    // Waits for one byte or end of stream so the subscriber can answer before the
                    // socket closes; the 1.5-second read timeout bounds the wait.
                    socket.getInputStream().read();
                } catch (IOException ignored) {}
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Any status other than 200 is sent with the reason "Precondition Failed"; a non-empty headers
     * string must already end in CRLF.
     */
    static void reply(Socket socket, int status, String headers) throws IOException {
        socket.getOutputStream().write(("HTTP/1.1 " + status +
            (status == 200 ? " OK" : " Precondition Failed") + "\r\nServer: " +
            DlnaDescription.SERVER + "\r\n" + headers +
            "Content-Length: 0\r\nConnection: close\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public void close() {
        subs.clear();
        // Interrupts an active delivery and drops queued ones; later queue calls are rejected and
        // ignored.
        delivery.shutdownNow();
    }

    private static final class Sub {
        String id;
        String service;
        InetAddress address;
        String host;
        int port;
        String resource;
        String last;
        long seq;
        /**
         * Volatile because it is rewritten on renewal outside the lock and read by the delivery
         * thread.
         */
        volatile long until;
    }
}
