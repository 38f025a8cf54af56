/*
 * Manages Wi-Fi Display sessions for one Wi-Fi Direct group on one interface. A worker keeps a
 * server socket on port 7236 bound at the local group address, retrying 1.5 seconds after any
 * failure, while update() dials the owner when this device is a client and every listed peer on
 * the same interface. Accepted and dialed sockets both reach attach() through posts to the main
 * looper, which keeps at most one WfdSession per remote address, each backed by a media channel
 * from the runtime. close() stops the listener and workers and closes the live sessions.
 */
package com.zalnevia.protocolreceiverdemo;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class WfdGroup implements AutoCloseable {
    private final Context context;
    private final ProtocolRuntime runtime;
    private final Consumer<String> status;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * Plain collections; attach and the connect callback touch them only through main-looper
     * posts.
     */
    private final Map<InetAddress, WfdSession> sessions = new HashMap<>();
    /**
     * Addresses with a dial in flight, so repeated update calls do not open duplicate sockets.
     */
    private final Set<InetAddress> connecting = new HashSet<>();

    private final String iface;
    private final InetAddress owner;
    private final boolean localOwner;
    private final WfdOwnerPreference preference;
    private volatile ServerSocket listener;
    /**
     * Kept only on the client side and stored through WfdReceiverPairings once a session has
     * attached.
     */
    private WifiP2pGroup receiverPairing;
    private boolean castConnected;
    private volatile boolean closed;

    WfdGroup(Context context, ProtocolRuntime runtime, String iface, InetAddress owner,
             boolean localOwner, WfdOwnerPreference preference, Consumer<String> status) {
        this.context = context;
        this.runtime = runtime;
        this.iface = iface;
        this.owner = owner;
        this.localOwner = localOwner;
        this.preference = preference;
        this.status = status;
        workers.execute(this::listen);
    }

    /**
     * Picks a local address of the same family as remote: the owner address when this device owns
     * the group, else the first matching address on iface; throws if none is assigned yet.
     */
    private InetAddress localAddress(InetAddress remote) throws IOException {
        if (localOwner && owner.getClass() == remote.getClass()) return owner;
        NetworkInterface networkInterface = NetworkInterface.getByName(iface);
        if (networkInterface != null) {
            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (address.getClass() == remote.getClass()) return address;
            }
        }
        throw new IOException("Wi-Fi Direct 组尚未分配地址");
    }

    private void listen() {
        while (!closed) {
            try (ServerSocket server = new ServerSocket()) {
                listener = server;
                // Re-checked after publishing listener, so a close() that found listener null
                // still ends the loop and the try block closes this socket.
                if (closed) return;
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(localAddress(owner), 7236));
                while (!closed) {
                    Socket socket = server.accept();
                    // accept blocks on the worker while session bookkeeping moves to the main
                    // thread.
                    main.post(() -> attach(socket));
                }
            } catch (IOException ex) {
                // close() closing the socket also lands here, so only unexpected errors are
                // logged.
                if (!closed) Log.i("MuplexReceiver", "Miracast group listener: " + ex.getMessage());
            } finally {
                listener = null;
            }
            try {
                // An interrupt from shutdownNow during the retry delay ends the worker.
                Thread.sleep(1500);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    boolean matches(String iface, InetAddress owner, boolean localOwner) {
        return this.iface.equals(iface)
                && this.owner.equals(owner)
                && this.localOwner == localOwner;
    }

    void update(WifiP2pGroup group, List<WfdPeer> peers) {
        if (closed) return;
        // Only a group with a known owner device address is worth remembering.
        if (!localOwner && group.getOwner() != null && group.getOwner().deviceAddress != null) {
            receiverPairing = group;
            if (castConnected) rememberClientPairing();
        }
        // Redialed on every update; connect drops it while a session or dial exists.
        if (!localOwner) connect(owner, 7236);
        for (WfdPeer peer : peers) {
            // Skips peers on other interfaces and the owner, which is dialed above.
            if (iface.equals(peer.iface) && !owner.equals(peer.address)) {
                connect(peer.address, peer.port);
            }
        }
    }

    private void connect(InetAddress address, int port) {
        // add returning false means a dial to this address is already pending.
        if (sessions.containsKey(address) || !connecting.add(address)) return;
        workers.execute(() -> {
            Socket socket = new Socket();
            try {
                socket.bind(new InetSocketAddress(localAddress(address), 0));
                socket.connect(new InetSocketAddress(address, port), 1000);
            } catch (IOException ignored) {
                // A failed bind or connect leaves the socket closed, so the posted step only
                // clears the pending mark.
                discard(socket);
            }
            // Session bookkeeping happens on the main thread.
            main.post(() -> {
                connecting.remove(address);
                if (!socket.isClosed()) attach(socket);
            });
        });
    }

    private void attach(Socket socket) {
        InetAddress address = socket.getInetAddress();
        // Duplicate sockets for an address, or any arriving after close, are closed here.
        if (closed || sessions.containsKey(address)) {
            discard(socket);
            return;
        }
        castConnected = true;
        if (!localOwner) rememberClientPairing();
        ProtocolRuntime.Channel channel = runtime.mediaChannel(null);
        WfdSession session = new WfdSession(context, socket, channel, status, () -> {
            // Two-argument remove only drops the entry if it still maps to this session, so a
            // newer session for the same address survives.
            sessions.remove(address, channel.wfdSession);
            channel.close();
        });
        // Assigned before start so the end callback can match this session in sessions.
        channel.wfdSession = session;
        sessions.put(address, session);
        session.start();
    }

    private void rememberClientPairing() {
        WifiP2pGroup group = receiverPairing;
        if (group == null) return;
        WfdReceiverPairings.remember(context, group, preference);
    }

    private static void discard(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        closed = true;
        ServerSocket server = listener;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        // Interrupts the listener's retry sleep as well as pending dial tasks.
        workers.shutdownNow();
        for (WfdSession session : sessions.values()) session.close();
    }
}
