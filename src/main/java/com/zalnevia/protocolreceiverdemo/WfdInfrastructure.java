/*
 * Runs the Wi-Fi Display receiver over an existing network using MICE coordination. The
 * constructor binds a listener on MiceProtocol.PORT and starts MiceDiscovery; a worker then
 * accepts coordination sockets, each wrapped in a Connection run on its own worker. A Connection
 * reads MICE packets, and on the first packet whose command is not 2 it dials back to that
 * source's RTSP port and hands the socket to a WfdSession on the main thread. It ends on a command
 * 2 packet from the same source, a packet from another source, or a read failure.
 */
package com.zalnevia.protocolreceiverdemo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class WfdInfrastructure implements AutoCloseable {
    private final Context context;
    private final Consumer<String> status;
    private final ProtocolRuntime runtime;
    final MiceDiscovery discovery;
    private final ServerSocket listener;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Connection> clients = new HashSet<>();
    /**
     * Guarded by this, together with clients.
     */
    private boolean closed;

    WfdInfrastructure(Context context, String name, UUID uuid, ProtocolRuntime runtime,
                      Consumer<String> status, Runnable changed) throws IOException {
        this.context = context;
        this.runtime = runtime;
        this.status = status;
        listener = new ServerSocket();
        try {
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(MiceProtocol.PORT));
            discovery = new MiceDiscovery(context, name, uuid, changed);
        } catch (IOException | RuntimeException ex) {
            listener.close();
            workers.shutdown();
            throw ex;
        }
        // Accepting starts only after construction has fully succeeded.
        workers.execute(this::accept);
    }

    private void accept() {
        while (true) {
            try {
                if (listener.isClosed()) return;
                Socket coordinationSocket = listener.accept();
                // Shares the lock with close(): either close() snapshots this client, or this
                // block sees closed and drops the socket.
                synchronized (this) {
                    if (closed) {
                        coordinationSocket.close();
                        return;
                    }
                    Connection client = new Connection(coordinationSocket);
                    clients.add(client);
                    workers.execute(client::run);
                }
            } catch (IOException ex) {
                // close() closing the listener ends accept with an IOException, logged only while
                // the socket is still open.
                if (!listener.isClosed()) Log.w("MuplexReceiver", "MICE accept", ex);
                return;
            }
        }
    }

    @Override
    public void close() {
        ArrayList<Connection> active;
        // Clients are closed from a copy outside this lock, while each Connection.close removes
        // itself under it.
        synchronized (this) {
            if (closed) return;
            closed = true;
            active = new ArrayList<>(clients);
        }
        discovery.close();
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        for (Connection client : active) client.close();
        // shutdown rather than shutdownNow; running connections end because their sockets were
        // closed above.
        workers.shutdown();
    }

    private final class Connection implements AutoCloseable {
        final Socket coordination;
        /**
         * Created up front so close() can close it even if no source ever became ready.
         */
        final Socket rtsp = new Socket();
        UUID source;
        WfdSession session;
        boolean ended;

        Connection(Socket coordination) {
            this.coordination = coordination;
        }

        void run() {
            try {
                // Sets a 15-second read limit until a source is identified, then clears it.
                coordination.setSoTimeout(15_000);
                DataInputStream input = new DataInputStream(
                        new BufferedInputStream(coordination.getInputStream()));
                while (true) {
                    MiceProtocol packet = MiceProtocol.read(input);
                    if (packet.command == 2) {
                        // While source is still null, equals is false, so a command 2 packet
                        // before readiness is skipped.
                        if (packet.source.equals(source)) return;
                        continue;
                    }
                    if (source == null) {
                        source = packet.source;
                        Log.i("MuplexReceiver",
                                "MICE_SOURCE_READY peer=" + coordination.getInetAddress());
                        // Binds to the local address the coordination socket arrived on, so RTSP
                        // leaves the same interface.
                        rtsp.bind(new InetSocketAddress(coordination.getLocalAddress(), 0));
                        rtsp.connect(new InetSocketAddress(coordination.getInetAddress(), packet.rtspPort),
                                5000);
                        // No read timeout once media runs, so an idle coordination stream does not
                        // end the session.
                        coordination.setSoTimeout(0);
                        main.post(this::openMedia);
                    } else if (!source.equals(packet.source)) {
                        return;
                    }
                }
            } catch (EOFException ignored) {
                // The source closed the coordination stream.
            } catch (IOException | RuntimeException ex) {
                if (!coordination.isClosed()) {
                    Log.i("MuplexReceiver", "MICE connection ended " + ex.getMessage());
                }
            } finally {
                // Every exit path, including normal returns, tears down both sockets.
                close();
            }
        }

        private synchronized void openMedia() {
            // A Connection closed before this post ran opens no session.
            if (ended) return;
            ProtocolRuntime.Channel channel = runtime.mediaChannel(null);
            // Ending the session closes its channel and this connection; if this runs inside
            // close(), ended is already true and the call returns at once.
            session = new WfdSession(context, rtsp, channel, status, () -> {
                channel.close();
                close();
            });
            channel.wfdSession = session;
            session.start();
        }

        @Override
        public void close() {
            synchronized (this) {
                if (ended) return;
                ended = true;
                if (session != null) session.close();
                try {
                    rtsp.close();
                } catch (IOException ignored) {
                }
                try {
                    coordination.close();
                } catch (IOException ignored) {
                }
            }
            // Taken after releasing this Connection's lock, so the two locks are never held in the
            // opposite order from close().
            synchronized (WfdInfrastructure.this) {
                clients.remove(this);
            }
        }
    }
}
