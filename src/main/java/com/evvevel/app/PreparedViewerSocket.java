/*
 * Starts a TCP connect to a relay endpoint on a daemon thread during construction, so the
 * handshake overlaps other setup. awaitConnection() blocks until that attempt finishes and reports
 * a failure as IOException. startedMs and connectedMs together bracket the connect time.
 */
package com.evvevel.app;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/** A viewer connection that is opened in the background and awaited when it
 * is first needed. */
final class PreparedViewerSocket {
    final RelayMediaEndpoint endpoint;
    final Socket socket = new Socket();
    final long startedMs = SystemClock.elapsedRealtime();
    private final FutureTask<Void> connecting;
    /**
     * Written by the connect thread only on success; it stays 0 until then.
     */
    volatile long connectedMs;

    PreparedViewerSocket(RelayMediaEndpoint endpoint) {
        this.endpoint = endpoint;
        this.connecting = new FutureTask<>(() -> {
            // Disable Nagle so small writes are not delayed.
            socket.setTcpNoDelay(true);
            // The connect gives up after 5000 ms, and the failure reaches awaitConnection as the
            // cause.
            socket.connect(new InetSocketAddress(LanIp.parse(endpoint.host),
                    endpoint.port), 5_000);
            connectedMs = SystemClock.elapsedRealtime();
            return null;
        });
        // If creating or starting the thread throws, the finally block closes the socket and the
        // exception leaves the constructor.
        boolean started = false;
        try {
            Thread worker = new Thread(connecting, "Muplex-live-connect");
            worker.setDaemon(true);
            worker.start();
            started = true;
        } finally {
            // Release the socket if the connect thread could not be started.
            if (!started) close();
        }
    }

    /**
     * Can be called more than once, since the FutureTask keeps its outcome. An interrupt restores
     * the thread's flag before throwing.
     */
    void awaitConnection() throws IOException {
        try { connecting.get(); }
        catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Viewer connection interrupted");
        } catch (ExecutionException error) {
            throw new IOException("Viewer connection failed",
                    error.getCause());
        }
    }

    /**
     * Closing while the connect is still pending makes that connect fail, which awaitConnection
     * then reports as IOException.
     */
    void close() {
        try { socket.close(); } catch (IOException ignored) {}
    }
}
