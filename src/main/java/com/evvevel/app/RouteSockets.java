/*
 * Opens a TCP socket to a LAN address by trying candidate routes in order until one connects
 * within a single overall timeout. Candidates come from Android networks whose routes match the
 * destination, sorted longest matching prefix first. Link-local IPv6 targets are instead tied to
 * an interface index, and an interface scan is the fallback when there is no scope and no network
 * applies. The unbound direct attempt goes last, and each socket passes through the registration
 * callback before it connects.
 */
package com.evvevel.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;

final class RouteSockets {
    /**
     * A callback that may throw IOException and runs on each socket before its connect; connect
     * adapts a plain Consumer to it.
     */
    interface Registration { void accept(Socket socket) throws IOException; }

    static Socket connect(InetAddress destination, int port, int timeoutMs, Consumer<Socket> before)
            throws IOException {
        return connectRegistered(destination, port, timeoutMs, before::accept);
    }

    static Socket connectRegistered(InetAddress destination, int port, int timeoutMs,
            Registration register) throws IOException {
        Context context = MainActivity.appContext();
        List<Candidate> routes = new ArrayList<>();
        // One deadline is shared by all attempts: timeoutMs 3000 becomes now plus 3,000,000,000
        // ns, with the multiplication done in long so it cannot overflow int.
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        boolean linkLocal = destination instanceof Inet6Address && destination.isLinkLocalAddress();
        // A positive scopeIndex restricts link-local candidates to that interface; at zero, the
        // interface scan below may run.
        int scopeIndex = LanIp.scope(destination);
        if (context != null) try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) for (Network network : manager.getAllNetworks()) {
                LinkProperties props = manager.getLinkProperties(network);
                if (props == null) continue;
                int networkIndex = linkLocal ? LanIp.interfaceIndex(props.getInterfaceName()) : 0;
                // For link-local targets, this skips networks with no usable interface index and
                // networks whose index differs from a positive scope.
                if (linkLocal && (networkIndex <= 0 || scopeIndex > 0 && scopeIndex != networkIndex)) continue;
                int prefix = -1;
                // Keeps the longest prefix among matching routes, so routes /0 and /24 that both
                // match yield 24; -1 means no route matched.
                for (RouteInfo route : props.getRoutes()) if (route.matches(destination))
                    prefix = Math.max(prefix, route.getDestination().getPrefixLength());
                if (prefix >= 0 || linkLocal) routes.add(new Candidate(network, LanIp.onInterface(destination, networkIndex), prefix));
            }
        } catch (RuntimeException ignored) {}
        // Longest prefix is tried first, so a /24 route comes before a /0 default; link-local
        // candidates with no matching route carry -1 and sort last among networks.
        routes.sort(Comparator.comparingInt((Candidate candidate) -> candidate.prefix).reversed());
        if (linkLocal && scopeIndex == 0 && routes.isEmpty()){
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while(interfaces!=null && interfaces.hasMoreElements()){
                NetworkInterface nic = interfaces.nextElement();
                if(!nic.isUp() || nic.isLoopback()) continue;
                for(InetAddress address : Collections.list(nic.getInetAddresses()))
                    if(address.isLinkLocalAddress() && address instanceof Inet6Address){
                        routes.add(new Candidate(null, LanIp.onInterface(destination, nic.getIndex()), 0)); break;
                    }
            }
        }
        // The unbound direct attempt is added last, except for link-local targets without a
        // positive scope.
        if (!linkLocal || scopeIndex > 0) routes.add(new Candidate(null, destination, -1));
        IOException last = null;
        for (Candidate route : routes) {
            // Remaining time is recomputed before each attempt; once it reaches zero, untried
            // candidates are skipped.
            int remaining = (int) ((deadline - System.nanoTime()) / 1_000_000L);
            if (remaining <= 0) break;
            Socket socket = null;
            try {
                socket = route.network == null ? new Socket() : route.network.getSocketFactory().createSocket();
                register.accept(socket);
                InetSocketAddress to = new InetSocketAddress(route.destination, port);
                // Network-bound and per-interface attempts are capped at 700 ms so later candidates
                // keep time; the unbound attempt to the original address gets all that remains.
                socket.connect(to, route.network == null && route.prefix < 0 ? remaining : Math.min(remaining, 700));
                return socket;
            } catch (IOException | RuntimeException error) {
                // A failed socket is closed and its error kept, with RuntimeExceptions wrapped so
                // the last failure is rethrown as an IOException.
                if (socket != null) try { socket.close(); } catch (IOException ignored) {}
                last = error instanceof IOException ? (IOException) error : new IOException("route failed", error);
            }
        }
        // The generic error is thrown when there were no candidates or no time was left for any
        // attempt.
        throw last != null ? last : new IOException("No route for LAN address");
    }

    private static final class Candidate {
        final Network network;
        final InetAddress destination;
        final int prefix;
        Candidate(Network network, InetAddress destination, int prefix) {
            this.network = network; this.destination = destination; this.prefix = prefix;
        }
    }
}
