/*
 * Runs a daemon worker that keeps a control connection to one relay, says hello with its id and
 * token, then pings every POLL_MS and records each reply as the latest observation along with its
 * round-trip time. Other threads read the results through volatile fields: connected state,
 * freshness, pending replies and the last JSON. start must be called once for the worker to run.
 * The worker reconnects after any failure while both the supplier and the scope report active, and
 * marks itself retired when it stops.
 */
package com.evvevel.app;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class RelayRootControl {
    /**
     * An observation counts as fresh for 300 ms while connected; observed at 1000 ms, it is fresh
     * at 1250 and stale at 1301.
     */
    private static final int FRESH_MS = 300;
    /**
     * Used as the connect timeout, the read timeout and the window in which a sent ping counts as
     * awaiting its reply.
     */
    private static final int REPLY_TIMEOUT_MS = 700;
    private static final int POLL_MS = 120;

    private final String address;
    private final int port;
    private final String id;
    private final String token;
    private final RelayNetworkClient.ControlScope scope;
    private final BooleanSupplier active;
    private final Thread worker;
    private volatile boolean connected;
    private volatile boolean retired;
    private volatile JSONObject last;
    /**
     * Zero means nothing has been observed yet; other values are elapsedRealtime milliseconds.
     */
    private volatile long observedAt;
    private volatile long rttNs;
    private volatile long pingSentAt;

    RelayRootControl(
            String address,
            int port,
            String id,
            String token,
            RelayNetworkClient.ControlScope scope,
            BooleanSupplier active
    ) {
        this.address = address;
        this.port = port;
        this.id = id;
        this.token = token;
        this.scope = scope;
        this.active = active;
        worker = new Thread(this::run, "flexgo-relay-control");
        worker.setDaemon(true);
    }

    void start() {
        worker.start();
    }

    boolean hasConnected() {
        return connected;
    }

    boolean retired() {
        return retired;
    }

    boolean hasObservation() {
        return observedAt > 0;
    }

    boolean fresh() {
        return connected && SystemClock.elapsedRealtime() - observedAt <= FRESH_MS;
    }

    boolean awaitingReply() {
        long sentAt = pingSentAt;
        // A pingSentAt of zero means no ping is outstanding; it is reset after each matching PONG
        // and on every disconnect.
        return connected
                && sentAt > 0
                && SystemClock.elapsedRealtime() - sentAt < REPLY_TIMEOUT_MS;
    }

    JSONObject observation() {
        return last;
    }

    long observedAgeMs() {
        long at = observedAt;
        // Returns -1 before any observation; the max clamps the age so it is never negative.
        return at == 0 ? -1 : Math.max(0, SystemClock.elapsedRealtime() - at);
    }

    long rttNs() {
        return rttNs;
    }

    private void run() {
        try {
            while (active.getAsBoolean() && scope.active()) {
                try {
                    exchange();
                } catch (Exception ignored) {
                    // Reconnect on the next pass.
                } finally {
                    // Cleared on every way out of exchange, including a normal return, so readers
                    // never see a connection that has ended.
                    connected = false;
                    pingSentAt = 0;
                }
                // Sleeping only when another pass will follow lets the worker retire without an
                // extra delay.
                if (active.getAsBoolean() && scope.active()) {
                    Thread.sleep(POLL_MS);
                }
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that Thread.sleep cleared when it threw.
            Thread.currentThread().interrupt();
        } finally {
            // Set on every exit from the worker, including interruption and a stopped supplier or
            // scope.
            retired = true;
        }
    }

    private void exchange() throws Exception {
        try (OwnedControlScope.Request request = scope.begin()) {
            // request.check is called before connecting, after connecting and before each ping.
            request.check();
            try (Socket socket = RouteSockets.connectRegistered(
                    LanIp.parse(address),
                    port,
                    REPLY_TIMEOUT_MS,
                    request::bind
            )) {
                request.check();
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(REPLY_TIMEOUT_MS);
                BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
                BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
                Wire.write(
                        out,
                        Wire.HELLO,
                        0,
                        0,
                        0,
                        Wire.json(new JSONObject()
                                .put("relay_control_version", 1)
                                .put("relay_id", id)
                                .put("relay_token", token))
                );
                // The handshake reply must be WELCOME and echo the same relay_id; anything else
                // drops the connection.
                Wire.Packet hello = Wire.read(in);
                if (hello.type != Wire.WELCOME
                        || !id.equals(hello.json().optString("relay_id"))) {
                    throw new IOException("CONTROL_SCOPE_UNKNOWN");
                }
                // The welcome payload is recorded with a round-trip of zero before connected is
                // set, so an observation already exists once connected is true.
                observe(hello.json(), 0);
                connected = true;
                // Only the supplier ends this loop; exchange then returns normally and the outer
                // loop decides whether to reconnect.
                while (active.getAsBoolean()) {
                    request.check();
                    // t0 from nanoTime is echoed by the relay and gives the round-trip in
                    // nanoseconds, while pingSentAt uses elapsedRealtime milliseconds for
                    // awaitingReply.
                    long t0 = System.nanoTime();
                    pingSentAt = SystemClock.elapsedRealtime();
                    Wire.write(
                            out,
                            Wire.PING,
                            0,
                            0,
                            0,
                            Wire.json(new JSONObject().put("t0_ns", t0))
                    );
                    Wire.Packet reply = Wire.read(in);
                    JSONObject json = reply.json();
                    // A reply must be PONG, echo this exact t0 and carry the same relay_id; a late
                    // reply to an earlier ping fails the t0 test and drops the connection.
                    if (reply.type != Wire.PONG
                            || json.optLong("t0_ns") != t0
                            || !id.equals(json.optString("relay_id"))) {
                        throw new IOException("CONTROL_REPLY_SCOPE_UNKNOWN");
                    }
                    observe(json, System.nanoTime() - t0);
                    pingSentAt = 0;
                    Thread.sleep(POLL_MS);
                }
            }
        }
    }

    private void observe(JSONObject value, long rtt) {
        last = value;
        rttNs = rtt;
        observedAt = SystemClock.elapsedRealtime();
    }
}
