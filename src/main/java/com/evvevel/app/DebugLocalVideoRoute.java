/*
 * Watches the network that carries a control socket and reports whether the socket's local address
 * is still assigned on the same interface. open() resolves the network and interface, registers a
 * connectivity callback, then re-resolves the network to catch a change that happened before
 * registration. Losing the network, or a link update without the address, invalidates the route
 * once and runs the single registered listener. close() marks it invalid and unregisters the
 * callback.
 */
package com.evvevel.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;

final class DebugLocalVideoRoute implements AutoCloseable {
    private final Object lock = new Object();
    private final ConnectivityManager manager;
    private final Network network;
    private final InetAddress local;
    private final String iface;
    private final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
                @Override public void onLost(Network lost) {
                    if (network.equals(lost)) invalidate();
                }
                @Override public void onLinkPropertiesChanged(Network changed, LinkProperties links) {
                    // Fires when the local address is missing from the link or the interface name
                    // differs.
                    if (network.equals(changed) && !containsLocal(links, iface, local)) invalidate();
                }
            };
    private Runnable invalidated;
    private boolean valid = true;
    private boolean closed;

    private DebugLocalVideoRoute(ConnectivityManager manager, Network network,
                                 InetAddress local, String iface) {
        this.manager = manager;
        this.network = network;
        this.local = local;
        this.iface = iface;
    }

    static DebugLocalVideoRoute open(Context context, Socket control) throws IOException {
        try {
            Network network = DebugLocalVideoPublisher.networkFor(context, control);
            InetAddress local = control.getLocalAddress();
            NetworkInterface iface = NetworkInterface.getByInetAddress(local);
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (network == null || iface == null || manager == null) {
                throw new IOException("network route unavailable");
            }
            DebugLocalVideoRoute route = new DebugLocalVideoRoute(
                    manager, network, local, iface.getName());
            // The callback listens to all networks and filters by equality with the tracked
            // network.
            manager.registerNetworkCallback(LanMediaTransport.allNetworksRequest(),
                    route.callback);
            // Resolving again after registration closes the window in which a change could slip
            // past both the first lookup and the callback.
            if (!network.equals(DebugLocalVideoPublisher.networkFor(context, control)) || !route.current()) {
                route.close();
                throw new IOException("network route changed");
            }
            return route;
        } catch (IOException error) {
            throw error;
        } catch (Exception | LinkageError error) {
            throw new IOException("network route unavailable", error);
        }
    }

    private static boolean containsLocal(LinkProperties properties,
                                         String iface,
                                         InetAddress local) {
        // A null link or a different interface name is treated as the address being absent.
        if (properties == null || !iface.equals(properties.getInterfaceName())) return false;
        for (LinkAddress address : properties.getLinkAddresses()) {
            if (local.equals(address.getAddress())) return true;
        }
        return false;
    }

    Network network() {
        return network;
    }

    String interfaceName() {
        return iface;
    }

    boolean current() {
        synchronized (lock) {
            return valid && !closed;
        }
    }

    void onInvalidated(Runnable listener) {
        final boolean alreadyInvalidated;
        synchronized (lock) {
            // Only one listener may be registered; a second call fails even if the first listener
            // was null.
            if (invalidated != null) {
                throw new IllegalStateException("listener already registered");
            }
            invalidated = listener;
            alreadyInvalidated = !valid || closed;
        }
        // Runs outside the lock and immediately if the route is already invalid or closed, so a
        // late registration still sees the invalidation.
        if (alreadyInvalidated && listener != null) listener.run();
    }

    private void invalidate() {
        final Runnable listener;
        synchronized (lock) {
            // Makes invalidation one-shot: the listener runs at most once, and never after
            // close().
            if (!valid || closed) return;
            valid = false;
            listener = invalidated;
        }
        // Listener exceptions are swallowed so they do not propagate into the connectivity
        // callback thread.
        if (listener != null) try {
            listener.run();
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (closed) return;
            closed = true;
            // Closing marks the route invalid but does not run the listener.
            valid = false;
        }
        try {
            // Unregistering happens outside the lock, and any runtime exception it throws is
            // ignored.
            manager.unregisterNetworkCallback(callback);
        } catch (RuntimeException ignored) {
        }
    }
}
