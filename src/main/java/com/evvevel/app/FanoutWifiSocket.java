/*
 * Sends UDP datagrams to the peer of an existing connected IPv4 control socket, pinned to the
 * Android network and interface that carry that control connection. open validates the control
 * socket and destination, matches them to a network through ConnectivityManager, binds a datagram
 * socket there, then registers a callback that closes the socket when that network is lost or its
 * addresses change. Each send first checks that the socket, control connection and destination are
 * still current. close retires the socket, releases native resources and hands callback
 * unregistration to a background thread tracked by CallbackLease.
 */
package com.evvevel.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registry resource tying one datagram socket to one selected network; the closed flag is shared
 * by the callback, the send checks and close, and once set it makes requireCurrent and usable
 * reject further use.
 */
final class FanoutWifiSocket implements FanoutSocketRegistry.Resource {
    final Network network;
    final String interfaceName;
    final InetAddress source;
    final InetSocketAddress destination;
    /**
     * The TCP connection whose peer is the datagram destination; every send and usable check
     * requires it to be open and connected.
     */
    private final Socket control;
    private final DatagramSocket socket;
    private final ConnectivityManager manager;
    private final boolean packetReuse;
    private final boolean connectedUdp;
    private final boolean nativeSelected;
    private final boolean isolated;
    /**
     * Written by initializeNative and read by senders, close and invalidate, which can run on the
     * ConnectivityManager callback thread; volatile makes the assigned reference visible there.
     */
    private volatile NativeDatagramSend259 nativeBackend;
    private volatile NativeSendResourceGate nativeGate;
    /**
     * Descriptor for the native path; if no gate was built, close must release it itself, and the
     * two flags below record whether that release happened or threw, so an uncertain close is
     * never repeated.
     */
    private ParcelFileDescriptor nativeDescriptor;
    private boolean unattachedDescriptorClosed;
    private boolean unattachedCloseUncertain;
    private final FanoutDatagramSender datagramSender;
    private final CallbackLease callbackLease;
    /**
     * Set by invalidate and close and never cleared, so a retired socket stays retired.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Shared by every datagram sender: wall time from the monotonic System.nanoTime and per-thread
     * CPU time from ReceiverTiming.
     */
    private static final FanoutDatagramSender.Clock SEND_CLOCK =
            new FanoutDatagramSender.Clock() {
                @Override
                public long wallNs() {
                    return System.nanoTime();
                }

                @Override
                public long cpuNs() {
                    return ReceiverTiming.debugThreadCpuTimeNs();
                }
            };
    /**
     * Registered for all networks but reacts only to the selected one; a loss, an interface rename
     * or an address set that fails the check below closes the socket through invalidate.
     */
    private final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onLost(Network lost) {
                    if (network.equals(lost)) invalidate();
                }

                @Override
                public void onLinkPropertiesChanged(Network changed, LinkProperties props) {
                    if (!network.equals(changed)) return;
                    // The source address must still be present and the destination must not be its subnet broadcast.
                    boolean valid=false;
                    for (LinkAddress a : props.getLinkAddresses()) {
                        if (source.equals(a.getAddress())
                                && source instanceof Inet4Address
                                && destination.getAddress() instanceof Inet4Address
                                && !directedBroadcast(
                                (Inet4Address) source,
                                a.getPrefixLength(),
                                (Inet4Address) destination.getAddress())) {
                            valid = true;
                        }
                    }
                    // A changed interface name retires the socket even when the source address is
                    // still present.
                    if (!interfaceName.equals(props.getInterfaceName())
                            || !valid) {
                        invalidate();
                    }
                }
            };

    /**
     * Only stores already validated values and builds helpers; nothing is registered, so the lease
     * stays NEW until watchNetwork runs.
     */
    private FanoutWifiSocket(
            Network n,
            String iface,
            InetAddress s,
            InetSocketAddress d,
            Socket control,
            DatagramSocket socket,
            ConnectivityManager manager,
            boolean packetReuse,
            boolean connectedUdp,
            boolean nativeSelected,
            boolean isolated) {
        network=n;
        interfaceName=iface;
        source=s;
        destination=d;
        this.control=control;
        this.socket=socket;
        this.manager=manager;
        this.packetReuse=packetReuse;
        this.connectedUdp=connectedUdp;
        this.nativeSelected=nativeSelected;
        this.isolated=isolated;
        // The Java send path writes each packet through socket::send to the fixed destination d.
        datagramSender=new FanoutDatagramSender(
                d,
                packetReuse,
                socket::send,
                SEND_CLOCK);
        // Register and unregister use the same callback instance, so unregistering removes exactly
        // what watchNetwork added.
        callbackLease=new CallbackLease(new CallbackLease.Operations() {
            @Override
            public void register() {
                manager.registerNetworkCallback(
                        LanMediaTransport.allNetworksRequest(),
                        callback);
            }

            @Override
            public void unregister() {
                manager.unregisterNetworkCallback(callback);
            }
        });
    }

    /**
     * Runs the attempt's watch step and returns result only if the attempt is still valid
     * afterwards; on any caught failure, including OutOfMemoryError, it builds the error through
     * failure, runs cleanup, and attaches a cleanup error as suppressed so the first cause is what
     * gets thrown.
     */
    static <T> T finishWatchedOpen(
            T result,
            OpenAttempt<T> attempt) throws IOException {
        try {
            attempt.watch();
            // Checked after watch so that a close triggered by the callback during registration is
            // caught before result is handed out.
            if (attempt.invalid())
                throw new IOException(
                        "network lost before open completed");
            return result;
        } catch (IOException | RuntimeException | LinkageError |
                OutOfMemoryError e) {
            IOException primary = attempt.failure(e, result);
            try {
                attempt.cleanup();
            } catch (IOException | RuntimeException | LinkageError |
                    OutOfMemoryError cleanup) {
                primary.addSuppressed(cleanup);
            }
            throw primary;
        }
    }

    /**
     * finishWatchedOpen calls watch, then invalid, and on failure calls failure before cleanup;
     * partial is the object built before watching began.
     */
    interface OpenAttempt<T> {
        void watch() throws IOException;

        boolean invalid();

        void cleanup() throws IOException;

        IOException failure(Throwable cause, T partial);
    }

    /**
     * Carries the half-opened socket so a caller can retry its close when callback cleanup was
     * only started, not confirmed.
     */
    static final class OpenFailure extends IOException {
        final FanoutWifiSocket cleanupHandle;

        OpenFailure(
                String message,
                Throwable cause,
                FanoutWifiSocket cleanupHandle) {
            super(message, cause);
            this.cleanupHandle = cleanupHandle;
        }
    }

    /**
     * Each overload fills its missing later options with false and delegates; the seven-argument
     * form does all the work.
     */
    static FanoutWifiSocket open(Context c,
                                 Socket control,
                                 InetSocketAddress destination)
            throws IOException {
        return open(c, control, destination, false);
    }

    static FanoutWifiSocket open(Context c,
                                 Socket control,
                                 InetSocketAddress destination,
                                 boolean packetReuse)
            throws IOException {
        return open(c, control, destination, packetReuse, false);
    }

    static FanoutWifiSocket open(Context c,
                                 Socket control,
                                 InetSocketAddress destination,
                                 boolean packetReuse,
                                 boolean connectedUdp)
            throws IOException {
        return open(c, control, destination, packetReuse, connectedUdp, false);
    }

    static FanoutWifiSocket open(Context c,
                                 Socket control,
                                 InetSocketAddress destination,
                                 boolean packetReuse,
                                 boolean connectedUdp,
                                 boolean nativeSelected)
            throws IOException {
        return open(
                c, control, destination, packetReuse, connectedUdp,
                nativeSelected, false);
    }

    static FanoutWifiSocket open(Context c,
                                 Socket control,
                                 InetSocketAddress destination,
                                 boolean packetReuse,
                                 boolean connectedUdp,
                                 boolean nativeSelected,
                                 boolean isolated)
            throws IOException {
        // Requests for packet reuse, connected UDP or native send are rejected with an IOException
        // before any resource is created.
        if (packetReuse || connectedUdp || nativeSelected) {
            throw new IOException("experiment requires debug");
        }
        if (nativeSelected &&
                (packetReuse || connectedUdp ||
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
            throw new IOException(
                    "native send requires API29+, unconnected socket and no packet reuse");
        }
        // The control socket must be a live IPv4 connection whose remote address equals the
        // destination address; isolated mode accepts ports 1024 to 65535, otherwise only port
        // 48767 is accepted.
        if (c==null
                || control==null
                || !control.isConnected()
                || control.isClosed()
                || !(control.getLocalAddress() instanceof Inet4Address)
                || !(control.getInetAddress() instanceof Inet4Address)
                || destination==null
                || destination.isUnresolved()
                || (isolated
                ? destination.getPort() < 1024
                || destination.getPort() > 65535
                : destination.getPort() != 48767)
                || !control.getInetAddress().equals(
                        destination.getAddress())
                )
            throw new IOException("fanout control or destination unavailable");
        InetAddress local = control.getLocalAddress();
        InetAddress target = destination.getAddress();
        // Rejects wildcard, loopback, multicast, limited broadcast and self-addressed peers; the
        // directed broadcast check needs a prefix length and happens below once the link address
        // is found.
        if (local.isAnyLocalAddress()
                || local.isLoopbackAddress()
                || local.isMulticastAddress()
                || target.isAnyLocalAddress()
                || target.isLoopbackAddress()
                || target.isMulticastAddress()
                || "255.255.255.255".equals(target.getHostAddress())
                || local.equals(target))
            throw new IOException("fanout address is not a valid remote IPv4 peer");
        ConnectivityManager service =
                (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (service==null)
            throw new IOException("network service unavailable");
        // controlNetwork supplies the candidate network; the loop confirms it by matching the
        // interface that owns local against that network's interface name and link addresses.
        Network selected=LanMediaTransport.controlNetwork(c,control);
        String iface=null;
        try {
            NetworkInterface byAddress=NetworkInterface.getByInetAddress(local);
            if (byAddress==null || !byAddress.isUp())
                throw new IOException("control interface unavailable");
            // Only the selected network can set iface, and only when one of its link addresses
            // equals local; if that address's prefix makes target the subnet broadcast, the open
            // aborts.
            for (Network n:service.getAllNetworks()) {
                LinkProperties p=service.getLinkProperties(n);
                if (selected!=null
                        && selected.equals(n)
                        && p!=null
                        && byAddress.getName().equals(p.getInterfaceName())) {
                    boolean hasLocal=false;
                    for (LinkAddress a:p.getLinkAddresses()) {
                        if (local.equals(a.getAddress())) {
                            hasLocal=true;
                            // The casts hold because the earlier checks require both addresses to
                            // be Inet4Address.
                            if (directedBroadcast(
                                    (Inet4Address)local,
                                    a.getPrefixLength(),
                                    (Inet4Address)target))
                                throw new IOException("destination is directed broadcast");
                        }
                    }
                    if (hasLocal) iface=p.getInterfaceName();
                }
            }
        } catch (RuntimeException e) {
            // Platform calls may throw runtime exceptions; wrapping them means callers only handle
            // IOException.
            throw new IOException("cannot verify LAN network", e);
        }
        if (selected==null || iface==null)
            throw new IOException("control address is not verified LAN");
        // Created unbound so the send buffer can be set first, then bound to the control's local
        // address on an ephemeral port and pinned to the selected network.
        DatagramSocket datagram=new DatagramSocket(null);
        try {
            datagram.setSendBufferSize(65536);
            datagram.bind(new InetSocketAddress(local, 0));
            // Binding to the network makes sends use that network rather than the default route.
            selected.bindSocket(datagram);
            if (connectedUdp)
                connectVerified(datagram, local, destination);
            // Re-checked after setup because the control connection can close or change while the
            // socket is prepared, and the datagram must really have bound to local.
            if (control.isClosed()
                    || !control.isConnected()
                    || !local.equals(control.getLocalAddress())
                    || !target.equals(control.getInetAddress())
                    || !local.equals(datagram.getLocalAddress()))
                throw new IOException("control or socket identity changed");
            FanoutWifiSocket result = new FanoutWifiSocket(
                    selected,
                    iface,
                    local,
                    destination,
                    control,
                    datagram,
                    service,
                    packetReuse,
                    connectedUdp,
                    nativeSelected,
                    isolated);
            // From here result owns the datagram; on failure its close runs through cleanup and
            // the object travels inside OpenFailure.
            return finishWatchedOpen(result, new OpenAttempt<FanoutWifiSocket>() {
                @Override
                public void watch() throws IOException {
                    result.initializeNative();
                    result.watchNetwork();
                }

                @Override
                public boolean invalid() {
                    return result.closed.get()
                            || result.socket.isClosed()
                            || result.control.isClosed()
                            || !result.control.isConnected();
                }

                @Override
                public void cleanup() throws IOException {
                    result.close();
                }

                @Override
                public IOException failure(Throwable cause,
                                           FanoutWifiSocket partial) {
                    return new OpenFailure(
                            "fanout open failed; callback cleanup must be verified",
                            cause,
                            partial);
                }
            });
        } catch (Throwable e) {
            // Any failure, including one from finishWatchedOpen after its own cleanup, closes the
            // datagram here too; closing an already closed DatagramSocket does nothing.
            datagram.close();
            throw e;
        }
    }

    /**
     * Connects a bound, unconnected socket to destination and then confirms the local address is
     * unchanged and the remote endpoint is exactly destination, throwing if either differs.
     */
    static void connectVerified(
            DatagramSocket datagram,
            InetAddress local,
            InetSocketAddress destination)
            throws IOException {
        if (datagram==null || datagram.isClosed()
                || !datagram.isBound()
                || datagram.isConnected()
                || local==null
                || destination==null || destination.isUnresolved()
                || !local.equals(datagram.getLocalAddress()))
            throw new IOException("udp connection precondition");
        datagram.connect(destination);
        if (!datagram.isConnected() || datagram.isClosed()
                || !local.equals(datagram.getLocalAddress())
                || !destination.equals(datagram.getRemoteSocketAddress()))
            throw new IOException("udp connection identity changed");
    }

    /**
     * Does nothing without nativeSelected, leaving nativeGate null; otherwise prepares the native
     * library, takes a descriptor for the socket, and builds the backend and the gate that send
     * uses.
     */
    private void initializeNative() throws IOException {
        if (!nativeSelected) return;
        if (!NativeDatagramSend259.prepare())
            throw new IOException("native sender unavailable");
        // If a later step here throws, nativeGate stays null and close releases this descriptor
        // through closeUnattachedDescriptor.
        nativeDescriptor = ParcelFileDescriptor.fromDatagramSocket(socket);
        if (nativeDescriptor == null)
            throw new IOException("native descriptor unavailable");
        if (!(socket.getLocalSocketAddress() instanceof InetSocketAddress)) {
            throw new IOException("native local endpoint unknown");
        }
        nativeBackend = new NativeDatagramSend259(
                nativeDescriptor,
                destination,
                (InetSocketAddress) socket.getLocalSocketAddress(),
                isolated);
        nativeGate = new NativeSendResourceGate(nativeBackend);
    }

    /**
     * Closes the descriptor at most once; a close that threw marks the outcome unknown so later
     * calls fail instead of closing it again.
     */
    private synchronized void closeUnattachedDescriptor()
            throws IOException {
        if (nativeDescriptor == null || unattachedDescriptorClosed) return;
        if (unattachedCloseUncertain)
            throw new IOException("native descriptor close unknown");
        try {
            nativeDescriptor.close();
        } catch (Throwable e) {
            unattachedCloseUncertain = true;
            throw e;
        }
        unattachedDescriptorClosed = true;
    }

    /**
     * Registers the callback, then replays the current link properties through it so a change that
     * came before registration is not missed; the closed checks catch an invalidate run by the
     * callback in between.
     */
    private void watchNetwork() throws IOException {
        try {
            callbackLease.register();
            if (closed.get()) {
                throw new IOException("network lost during registration");
            }
            LinkProperties initial = manager.getLinkProperties(network);
            if (initial == null) {
                invalidate();
                throw new IOException("network lost during setup");
            }
            // Applies the callback's own validation to the present state; a failure sets closed
            // through invalidate, and the next check throws.
            callback.onLinkPropertiesChanged(network, initial);
            if (closed.get()) {
                throw new IOException("network changed during setup");
            }
        } catch (RuntimeException e) {
            invalidate();
            throw new IOException("cannot monitor fanout network", e);
        }
    }

    /**
     * Only marks closed, invalidates the gate and closes the socket; unregistering the callback
     * and releasing the descriptor are left to close.
     */
    private void invalidate() {
        closed.set(true);
        NativeSendResourceGate gate = nativeGate;
        if (gate != null) gate.invalidate();
        socket.close();
    }

    // True when target is the subnet broadcast address of local/prefix; invalid input counts as broadcast.
    static boolean directedBroadcast(
            Inet4Address local,
            int prefix,
            Inet4Address target) {
        if (local==null || target==null || prefix<0 || prefix>32)
            return true;
        // Prefixes 31 and 32 have no broadcast address, so no target is rejected.
        if (prefix >= 31) return false;
        long localAddress=ipv4(local);
        long address=ipv4(target);
        long mask=prefix==0 ? 0 : (0xffffffffL << (32-prefix)) & 0xffffffffL;
        return address == (
                (localAddress & mask) | (~mask & 0xffffffffL));
    }

    private static long ipv4(Inet4Address address) {
        long result = 0;
        for (byte b:address.getAddress()) {
            result = (result << 8) | (b & 0xffL);
        }
        return result;
    }

    /**
     * Rejects a send when the socket is retired, the control connection has dropped, the caller's
     * target differs from the fixed destination, or a connected-mode socket has lost its
     * connection.
     */
    private void requireCurrent(InetSocketAddress target) throws IOException {
        if (closed.get()
                || socket.isClosed()
                || control.isClosed()
                || !control.isConnected()
                || !destination.equals(target)
                || (connectedUdp && !socket.isConnected())) {
            throw new IOException("fanout socket retired or endpoint changed");
        }
    }

    @Override
    public void send(byte[] payload, InetSocketAddress target)
            throws IOException {
        requireCurrent(target);
        // The native path needs the gate built by initializeNative; the Java path sends with no
        // timing.
        if (nativeSelected) {
            NativeSendResourceGate gate = nativeGate;
            if (gate == null) {
                throw new IOException("native gate unavailable");
            }
            gate.send(payload);
            return;
        }
        datagramSender.send(payload, null);
    }

    @Override
    public void sendTimed(byte[] payload,
                          InetSocketAddress target,
                          PacketFanout.FrameTiming timing)
            throws IOException {
        requireCurrent(target);
        // Only a null timing passes this check.
        if (timing != null) {
            throw new IOException("timing requires debug");
        }
        if (nativeSelected) {
            NativeSendResourceGate gate = nativeGate;
            if (gate == null)
                throw new IOException("native gate unavailable");
            gate.send(payload, timing);
            return;
        }
        datagramSender.send(payload, timing);
    }

    @Override
    public boolean closeDrainRetryEnabled() {
        // True unless native send was chosen and its gate was never built.
        return !nativeSelected || nativeGate != null;
    }

    @Override
    public void setCloseReadyListener(Runnable listener) {
        callbackLease.setCloseReadyListener(listener);
    }

    @Override
    public boolean closeRetryReady() {
        // True only after the background unregister has finished.
        return callbackLease.closedReady();
    }

    @Override
    public boolean usable() {
        return !closed.get() && !socket.isClosed() && !control.isClosed()
                && control.isConnected();
    }

    /**
     * Reads binding state piece by piece, so values can come from different moments; addresses and
     * network details appear only when the socket was usable before and after the reads, not
     * retired, bound to source and on a positive port, and are null otherwise.
     */
    @Override
    public JSONObject debugBindingSnapshot()
            throws JSONException {
        long start = System.nanoTime();
        boolean usableBefore = usable();
        InetAddress actualLocal = socket.getLocalAddress();
        int actualPort = socket.getLocalPort();
        boolean socketBound = socket.isBound();
        boolean usableAfter = usable();
        boolean retired = closed.get() || socket.isClosed();
        boolean reportedBound = usableBefore
                && usableAfter
                && !retired
                && socketBound
                && actualLocal != null
                && source.equals(actualLocal)
                && actualPort > 0;
        String transport = "UNKNOWN";
        if (reportedBound) {
            try {
                // A failed capability lookup leaves transport as UNKNOWN instead of failing the
                // snapshot.
                transport = LanMediaTransport.label(
                        manager.getNetworkCapabilities(network));
            } catch (RuntimeException ignored) {
                transport = "UNKNOWN";
            }
        }
        return new JSONObject()
                .put("state", reportedBound ? "BOUND_SELECTED" : "UNKNOWN")
                .put("scope",
                        "socket-local-and-selected-network-not-send-or-delivery-proof;non-atomic")
                .put("start_monotonic_ns", start)
                .put("end_monotonic_ns", System.nanoTime())
                .put("local_address", reportedBound ? actualLocal.getHostAddress() : JSONObject.NULL)
                .put("local_port", reportedBound ? actualPort : JSONObject.NULL)
                .put("destination_address", reportedBound ? destination.getAddress().getHostAddress() : JSONObject.NULL)
                .put("destination_port", reportedBound ? destination.getPort() : JSONObject.NULL)
                .put("selected_interface", reportedBound ? interfaceName : JSONObject.NULL)
                .put("selected_network", reportedBound ? network.toString() : JSONObject.NULL)
                .put("selected_transport", transport)
                .put("selected_wifi_network", reportedBound && "WIFI".equals(transport) ? network.toString() : JSONObject.NULL)
                .put("socket_bound", socketBound)
                .put("closed", retired)
                .put("usable_before", usableBefore)
                .put("usable_after", usableAfter)
                .put("packet_reuse_selected", packetReuse)
                .put("native_send_selected", nativeSelected)
                .put("native_send_backend",
                        !nativeSelected ? "JAVA_DATAGRAM"
                                : (nativeBackend == null
                                ? "UNKNOWN"
                                : "JNI_SINGLE_DATAGRAM"))
                .put("native_send_socket_family",
                        nativeSelected && nativeBackend != null
                                ? nativeBackend.socketFamily()
                                : JSONObject.NULL)
                .put("native_send_attempts",
                        nativeSelected && nativeBackend != null
                                ? nativeBackend.attempts.get()
                                : JSONObject.NULL)
                .put("native_send_accepted",
                        nativeSelected && nativeBackend != null
                                ? nativeBackend.accepted.get()
                                : JSONObject.NULL)
                .put("native_send_failures",
                        nativeSelected && nativeBackend != null
                                ? nativeBackend.failures.get()
                                : JSONObject.NULL)
                .put("native_send_scope",
                        "non-atomic-JNI-call-outcomes-not-receive-or-network-throughput")
                .put("connected_udp_selected", connectedUdp)
                .put("socket_connected",
                        reportedBound ? socket.isConnected() : JSONObject.NULL)
                .put("connected_remote_matches",
                        reportedBound && socket.isConnected()
                                ? destination.equals(socket.getRemoteSocketAddress())
                                : JSONObject.NULL);
    }

    /**
     * Order matters: mark closed, invalidate the gate, close and confirm the socket, release the
     * native descriptor through the gate or directly, and only then end the callback lease; with a
     * registered callback the lease finishes on another thread, so this call ends in
     * ClosePendingException until a later close sees CLOSED.
     */
    @Override
    public void close() throws IOException {
        closed.set(true);
        NativeSendResourceGate gate = nativeGate;
        if (gate != null) gate.invalidate();
        socket.close();
        // If the socket cannot be confirmed closed, the native and callback cleanup below is
        // skipped and the error surfaces.
        if (!socket.isClosed()) {
            throw new IOException("fanout socket close unknown");
        }
        if (nativeSelected) {
            if (gate != null) gate.closeDuplicate();
            else closeUnattachedDescriptor();
        }
        closeNetworkCallback(callbackLease);
    }

    /**
     * Turns the lease's error into ClosePendingException when unregistering is running or already
     * done, so the registry can wait for the close-ready listener and retry; any other outcome
     * rethrows the original IOException.
     */
    static void closeNetworkCallback(CallbackLease lease)
            throws IOException {
        try {
            lease.close();
        } catch (IOException exception) {
            if (lease.unregisterPending() || lease.closedReady()) {
                throw new FanoutSocketRegistry.ClosePendingException(true);
            }
            throw exception;
        }
    }

    // Tracks the network callback registration; unregistering runs on a background thread.
    static final class CallbackLease {
        interface Operations {
            void register();
            void unregister();
        }

        /**
         * NEW means never registered; UNKNOWN means a register or unregister call threw or the
         * worker could not start, and close may retry unregistering from it as from REGISTERED.
         */
        private enum State {
            NEW,
            REGISTERING,
            REGISTERED,
            UNREGISTERING,
            UNKNOWN,
            CLOSED
        }

        private final Operations operations;
        /**
         * Set without the lock and read by the worker once unregistering succeeds; volatile makes
         * the latest listener visible there.
         */
        private volatile Runnable closeReadyListener;
        private State state = State.NEW;

        CallbackLease(Operations operations) {
            this.operations = operations;
        }

        void setCloseReadyListener(Runnable listener) {
            closeReadyListener = listener;
        }

        synchronized boolean closedReady() {
            return state == State.CLOSED;
        }

        synchronized boolean unregisterPending() {
            return state == State.UNREGISTERING;
        }

        /**
         * Allows one attempt: the state moves to REGISTERING before the platform call, so a
         * concurrent close reports cleanup pending, and a throwing call leaves UNKNOWN rather than
         * NEW because the registration may have taken effect.
         */
        void register() throws IOException {
            synchronized (this) {
                if (state != State.NEW) {
                    throw new IOException(
                            "callback registration already attempted");
                }
                state = State.REGISTERING;
            }
            try {
                operations.register();
                synchronized (this) {
                    state = State.REGISTERED;
                }
            } catch (RuntimeException | LinkageError e) {
                synchronized (this) {
                    state = State.UNKNOWN;
                }
                throw new IOException("callback registration outcome unknown", e);
            }
        }

        /**
         * From NEW nothing was registered, so it closes at once; from REGISTERED or UNKNOWN it
         * starts one unregister worker and then throws, since completion is only known later
         * through closedReady and the listener.
         */
        void close() throws IOException {
            synchronized (this) {
                if (state == State.CLOSED) return;
                if (state == State.NEW) {
                    state = State.CLOSED;
                    return;
                }
                if (state == State.REGISTERING
                        || state == State.UNREGISTERING) {
                    throw new IOException(
                            "callback cleanup pending/unknown");
                }
                state = State.UNREGISTERING;
            }
            try {
                // The listener is captured under the lock together with the CLOSED state and run
                // outside it; its own errors are swallowed, so they cannot undo CLOSED.
                Thread worker = new Thread(() -> {
                    Runnable listener = null;
                    try {
                        operations.unregister();
                        synchronized (CallbackLease.this) {
                            state = State.CLOSED;
                            listener = closeReadyListener;
                        }
                    } catch (RuntimeException | LinkageError ignored) {
                        // A failed unregister leaves UNKNOWN and skips the listener, so a later
                        // close can try again.
                        synchronized (CallbackLease.this) {
                            state = State.UNKNOWN;
                        }
                        return;
                    }
                    if (listener != null) {
                        try {
                            listener.run();
                        } catch (RuntimeException | LinkageError |
                                OutOfMemoryError ignored) {
                        }
                    }
                }, "flexgo-fanout-unregister");
                // As a daemon thread it does not keep the JVM from exiting while unregister is
                // still running.
                worker.setDaemon(true);
                worker.start();
            } catch (RuntimeException | LinkageError e) {
                synchronized (this) {
                    state = State.UNKNOWN;
                }
                throw new IOException(
                        "callback cleanup could not start", e);
            }
            throw new IOException("callback cleanup pending/unknown");
        }
    }
}
