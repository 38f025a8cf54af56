/*
 * controlNetwork reads a connected control socket's local address and its interface. It then
 * snapshots every Network that ConnectivityManager reports into Link records, each holding an
 * interface name and link addresses, and passes them to owner. owner is generic, so the matching
 * rule does not depend on Android types. allNetworksRequest builds a network request broader than
 * the builder's defaults. label turns a network's transports into text such as "WIFI+VPN".
 */
package com.evvevel.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the Android Network that owns a control socket's local address. Interface name and
 * source address must both match, and an ambiguous match yields no Network.
 */
final class LanMediaTransport {

    private LanMediaTransport() {
    }

    /**
     * Plain holder for one candidate; any null field makes owner skip the entry rather than fail.
     */
    static final class Link<T> {
        final T network;
        final String iface;
        final List<InetAddress> addresses;

        Link(T network, String iface, List<InetAddress> addresses) {
            this.network = network;
            this.iface = iface;
            this.addresses = addresses;
        }
    }

    /** @return the unique owning network, or null when none or several different ones match. */
    static <T> T owner(List<Link<T>> links, String controlInterface, InetAddress controlLocal) {
        if (links == null || controlInterface == null || controlInterface.isEmpty()
                || controlLocal == null) return null;
        // Holds the first match; later matches that are equal to it are tolerated, so the same
        // Network listed twice still resolves.
        T chosen = null;
        for (Link<T> link : links) {
            if (link == null || link.network == null
                    || !controlInterface.equals(link.iface)
                    || link.addresses == null || !link.addresses.contains(controlLocal)) continue;
            // A second, different network makes the answer ambiguous, so the search stops at once
            // with null.
            if (chosen != null && !chosen.equals(link.network)) return null;
            chosen = link.network;
        }
        return chosen;
    }

    /**
     * Returns null for a closed or unconnected socket, a down or loopback interface, a missing
     * ConnectivityManager, or any exception during the lookup.
     */
    static Network controlNetwork(Context context, Socket control) {
        try {
            if (context == null || control == null || control.isClosed() || !control.isConnected())
                return null;
            InetAddress local = control.getLocalAddress();
            // The interface found here supplies the name that owner compares against each
            // LinkProperties interface name.
            NetworkInterface iface = NetworkInterface.getByInetAddress(local);
            if (iface == null || !iface.isUp() || iface.isLoopback()) return null;
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            List<Link<Network>> links = new ArrayList<>();
            for (Network network : cm.getAllNetworks()) {
                // A network whose properties throw or have vanished is skipped so the rest of the
                // scan continues.
                try {
                    LinkProperties lp = cm.getLinkProperties(network);
                    if (lp == null) continue;
                    List<InetAddress> addresses = new ArrayList<>();
                    for (LinkAddress link : lp.getLinkAddresses())
                        addresses.add(link.getAddress());
                    links.add(new Link<>(network, lp.getInterfaceName(), addresses));
                } catch (RuntimeException ignored) {
                }
            }
            return owner(links, iface.getName(), local);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Requests every network: on API 30+ all default capabilities are cleared; below that the
     * default not-restricted, trusted and not-VPN capabilities are removed.
     */
    static NetworkRequest allNetworksRequest() {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // clearCapabilities is used only on API 30 and above; older levels remove the three
        // default capabilities one by one.
        if (Build.VERSION.SDK_INT >= 30) {
            builder.clearCapabilities();
        } else {
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        }
        return builder.build();
    }

    /**
     * Tests transport ids 0 through 10 in ascending order and joins hits with '+'; unnamed ids
     * print as "TRANSPORT_n". Null capabilities or no hits give "UNKNOWN".
     */
    static String label(NetworkCapabilities capabilities) {
        if (capabilities == null) return "UNKNOWN";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i <= 10; i++) {
            if (!capabilities.hasTransport(i)) continue;
            if (out.length() > 0) out.append('+');
            switch (i) {
                case NetworkCapabilities.TRANSPORT_ETHERNET: out.append("ETHERNET"); break;
                case NetworkCapabilities.TRANSPORT_USB:
                    out.append("USB");
                    break;
                case NetworkCapabilities.TRANSPORT_VPN: out.append("VPN"); break;
                case NetworkCapabilities.TRANSPORT_BLUETOOTH: out.append("BLUETOOTH"); break;
                case NetworkCapabilities.TRANSPORT_CELLULAR: out.append("CELLULAR"); break;
                case NetworkCapabilities.TRANSPORT_WIFI: out.append("WIFI"); break;
                default: out.append("TRANSPORT_").append(i); break;
            }
        }
        return out.length() == 0 ? "UNKNOWN" : out.toString();
    }
}
