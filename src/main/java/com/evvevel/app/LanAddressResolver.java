/*
 * Picks one local IP address string for the device to show on the LAN, or null if none fits.
 * resolve first builds IPv4 candidates from each ConnectivityManager network through addNetwork.
 * It then adds candidates from OS interfaces whose names give a kind and that no network already
 * covered, and passes both lists to LanAddressSelector.select. An IPv4 pick is dropped when more
 * than one up, non-loopback interface carries it. Then it falls back to IPv6, trying
 * non-link-local addresses before scoped link-local ones.
 */
package com.evvevel.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.os.Build;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class LanAddressResolver {
    /**
     * Lets callers supply interface data in place of NetworkInterface; the system version returns
     * null from named when no interface has that name.
     */
    interface Interfaces {
        LocalInterface named(String name) throws Exception;
        List<LocalInterface> all() throws Exception;
    }

    static final class LocalAddress {
        final InetAddress address;
        /**
         * Network prefix length; usable rejects values outside 0..32.
         */
        final int prefix;

        LocalAddress(InetAddress address, int prefix) {
            this.address = address;
            this.prefix = prefix;
        }
    }

    static final class LocalInterface {
        final String name;
        final boolean up;
        final boolean loopback;
        final List<LocalAddress> addresses;

        LocalInterface(String name, boolean up, boolean loopback, List<LocalAddress> addresses) {
            this.name = name;
            this.up = up;
            this.loopback = loopback;
            this.addresses = addresses;
        }
    }

    private LanAddressResolver() {
    }

    static String resolve(Context context) {
        return resolve(context, new SystemInterfaces());
    }

    /**
     * Each stage has its own catch, so a failure while querying networks or listing interfaces
     * only leaves that stage's candidates empty and the rest still runs.
     */
    static String resolve(Context context, Interfaces interfaces) {
        List<LanAddressSelector.Candidate> networkCandidates = new ArrayList<>();
        List<LanAddressSelector.Candidate> interfaceCandidates = new ArrayList<>();
        Set<String> networkNames = new HashSet<>();
        String activeName = null;
        Network activeNetwork = null;
        ConnectivityManager manager = null;
        try {
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                activeNetwork = manager.getActiveNetwork();
                LinkProperties activeLinks = activeNetwork == null ? null : manager.getLinkProperties(activeNetwork);
                activeName = activeLinks == null ? null : activeLinks.getInterfaceName();
                boolean activeIncluded = false;
                Network[] networks = manager.getAllNetworks();
                if (networks != null) {
                    for (Network network : networks) {
                        addNetwork(manager, network, activeNetwork, interfaces,
                            networkCandidates, networkNames);
                        // Records whether getAllNetworks included the active network, so that the
                        // step below can add it separately and it still counts as active.
                        activeIncluded |= activeNetwork != null && activeNetwork.equals(network);
                    }
                }
                if (activeNetwork != null && !activeIncluded) {
                    addNetwork(manager, activeNetwork, activeNetwork, interfaces,
                        networkCandidates, networkNames);
                }
            }
        } catch (RuntimeException ignored) {
        }
        List<LocalInterface> locals = new ArrayList<>();
        try {
            locals = interfaces.all();
            for (LocalInterface local : locals) {
                // Skips blank names (legacyKind gives null) and interfaces already recorded by
                // addNetwork, so one interface is not listed twice.
                LanAddressSelector.Kind kind = LanAddressSelector.legacyKind(local.name);
                if (kind == null || networkNames.contains(local.name) || !local.up
                    || local.loopback) continue;
                List<String> addresses = new ArrayList<>();
                for (LocalAddress entry : local.addresses) {
                    InetAddress address = entry.address;
                    if (address instanceof Inet4Address && LanAddressSelector.usable(
                        (Inet4Address) address, entry.prefix)) {
                        addresses.add(address.getHostAddress());
                    }
                }
                if (!addresses.isEmpty()) {
                    interfaceCandidates.add(new LanAddressSelector.Candidate(
                        kind, local.name, false, addresses));
                }
            }
        } catch (Exception ignored) {
        }
        String selected = LanAddressSelector.select(networkCandidates, interfaceCandidates);
        if (selected != null) {
            Set<String> owners = new HashSet<>();
            for (LocalInterface local : locals) {
                if (!local.up || local.loopback) continue;
                for (LocalAddress entry : local.addresses) {
                    if (entry.address != null && selected.equals(
                        entry.address.getHostAddress())) {
                        owners.add(local.name);
                    }
                }
            }
            if (owners.size() > 1) selected = null;
        }
        if (selected != null) return selected;
        List<LocalInterface> ordered = new ArrayList<>(locals);
        String active = activeName;
        // Ranks the active interface 0, other network-backed interfaces 1 and the rest 2;
        // List.sort is stable, so the listing order is kept within a rank.
        ordered.sort(Comparator.comparingInt(local -> local.name.equals(active) ? 0
            : networkNames.contains(local.name) ? 1 : 2));
        // The first pass takes only non-link-local IPv6 addresses; link-local ones are tried only
        // if no interface yields such an address.
        boolean[] passes = {false, true};
        for (boolean wantLinkLocal : passes) {
            for (LocalInterface local : ordered) {
                if (!local.up || local.loopback) continue;
                for (LocalAddress entry : local.addresses) {
                    InetAddress address = entry.address;
                    if (!(address instanceof Inet6Address)
                        || !LanIp.unicast(LanIp.text(address))
                        || address.isLinkLocalAddress() != wantLinkLocal) continue;
                    try {
                        int scope = LanIp.scope(address);
                        // A link-local address without a scope id borrows the index of the
                        // interface it was found on; if that still gives a non-positive value, the
                        // address is skipped.
                        if (wantLinkLocal && scope == 0) {
                            scope = LanIp.interfaceIndex(local.name);
                        }
                        if (wantLinkLocal && scope <= 0) continue;
                        return LanIp.text(LanIp.onInterface(address, scope));
                    } catch (UnknownHostException ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Adds at most one Candidate for a network, holding its usable IPv4 addresses; any exception
     * drops just this network.
     */
    private static void addNetwork(ConnectivityManager manager, Network network,
                                   Network active, Interfaces interfaces,
                                   List<LanAddressSelector.Candidate> candidates,
                                   Set<String> networkNames) {
        if (network == null) return;
        try {
            NetworkCapabilities caps = null;
            try {
                // Capabilities are optional; with null caps every transport flag is false, so the
                // kind falls to OTHER unless the interface name marks it as direct.
                caps = manager.getNetworkCapabilities(network);
            } catch (RuntimeException ignored) {
            }
            LinkProperties links = manager.getLinkProperties(network);
            if (links == null) return;
            boolean wifi = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            boolean wired = caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                || Build.VERSION.SDK_INT >= 31
                    && caps.hasTransport(NetworkCapabilities.TRANSPORT_USB));
            boolean direct = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)
                || LanAddressSelector.directInterface(links.getInterfaceName());
            if (LanAddressSelector.disallowedInterface(links.getInterfaceName())) return;
            // The name is recorded before the interface checks below, so the interface scan in
            // resolve skips it even when this network yields no addresses.
            networkNames.add(links.getInterfaceName());
            LocalInterface local = interfaces.named(links.getInterfaceName());
            // The name check guards against named returning an interface other than the one asked
            // for.
            if (local == null || !local.up || local.loopback
                || !links.getInterfaceName().equals(local.name)) return;
            List<String> addresses = new ArrayList<>();
            for (LinkAddress link : links.getLinkAddresses()) {
                InetAddress address = link.getAddress();
                boolean current = false;
                // Keeps only link addresses that the OS interface still carries, found by a linear
                // scan.
                for (LocalAddress entry : local.addresses) {
                    if (address.equals(entry.address)) {
                        current = true;
                        break;
                    }
                }
                if (address instanceof Inet4Address && current
                    && LanAddressSelector.usable((Inet4Address) address, link.getPrefixLength())) {
                    addresses.add(address.getHostAddress());
                }
            }
            String primary = null;
            // A primary address is only looked up for a non-direct Wi-Fi network with several
            // addresses, where chooseGroup would otherwise have no way to choose.
            if (!direct && wifi && addresses.size() > 1) {
                // getTransportInfo is only used from API 31; on earlier versions info is null and
                // no primary is set.
                WifiInfo info = Build.VERSION.SDK_INT >= 31
                    ? caps.getTransportInfo() instanceof WifiInfo
                        ? (WifiInfo) caps.getTransportInfo() : null
                    : null;
                if (info != null) {
                    int address = info.getIpAddress();
                    // getIpAddress keeps the first octet in the low byte; for example 0x0501A8C0
                    // gives 192.168.1.5.
                    String text = (address & 255) + "." + (address >>> 8 & 255)
                        + "." + (address >>> 16 & 255) + "." + (address >>> 24 & 255);
                    if (addresses.contains(text)) primary = text;
                }
            }
            if (addresses.isEmpty()) return;
            // A direct flag beats Wi-Fi, then wired, then OTHER; the Network is passed as identity
            // so chooseGroup can tell whether several candidates come from one network.
            candidates.add(new LanAddressSelector.Candidate(
                direct ? LanAddressSelector.Kind.DIRECT
                    : wifi ? LanAddressSelector.Kind.WIFI
                    : wired ? LanAddressSelector.Kind.WIRED
                    : LanAddressSelector.Kind.OTHER,
                local.name, network.equals(active), addresses, primary, network));
        } catch (Exception ignored) {
        }
    }

    private static final class SystemInterfaces implements Interfaces {
        private LocalInterface read(NetworkInterface network) throws Exception {
            if (network == null) return null;
            List<LocalAddress> addresses = new ArrayList<>();
            // Copies each interface address with its prefix length, keeping IPv6 entries as well.
            for (InterfaceAddress value : network.getInterfaceAddresses()) {
                addresses.add(new LocalAddress(
                    value.getAddress(), value.getNetworkPrefixLength()));
            }
            return new LocalInterface(network.getName(), network.isUp(),
                network.isLoopback(), addresses);
        }

        @Override
        public LocalInterface named(String name) throws Exception {
            return read(NetworkInterface.getByName(name));
        }

        @Override
        public List<LocalInterface> all() throws Exception {
            List<LocalInterface> result = new ArrayList<>();
            Enumeration<NetworkInterface> interfaces =
                NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return result;
            // An interface whose read throws is left out while the others are still returned; a
            // null enumeration gives an empty list.
            for (NetworkInterface network : Collections.list(interfaces)) {
                try {
                    LocalInterface local = read(network);
                    if (local != null) result.add(local);
                } catch (Exception ignored) {
                }
            }
            return result;
        }
    }
}
