/*
 * Finds the Wi-Fi Display sources connected to a group this device owns and gives, for each, the
 * interface, IPv4 address and control port to contact. fromGroup filters clients by their WFD
 * info. It takes each address from the platform on API 35 and up, or otherwise from the kernel ARP
 * table through neighbor. A client whose address cannot be resolved is left out.
 */
package com.zalnevia.protocolreceiverdemo;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

final class WfdPeer {
    final String iface;
    final InetAddress address;
    final int port;

    private WfdPeer(String iface, InetAddress address, int port) {
        this.iface = iface;
        this.address = address;
        this.port = port;
    }

    static List<WfdPeer> fromGroup(WifiP2pGroup group) {
        List<WfdPeer> peers = new ArrayList<>();
        // Only an owned group with a known interface is scanned; anything else yields an empty
        // list.
        if (group == null || !group.isGroupOwner() || group.getInterface() == null) {
            return peers;
        }
        for (WifiP2pDevice device : group.getClientList()) {
            WifiP2pWfdInfo wfd = WfdCompat.info(device);
            // Clients that advertise enabled WFD with a type other than 0 or 3 are skipped;
            // clients without WFD info are still kept.
            if (wfd != null && WfdCompat.enabled(wfd)
                    && wfd.getDeviceType() != 0
                    && wfd.getDeviceType() != 3) {
                continue;
            }
            InetAddress address = Build.VERSION.SDK_INT >= 35
                    ? device.getIpAddress() : null;
            if (address == null) {
                // The single-client flag lets the ARP lookup fall back to the only completed entry
                // when the MAC address is not found.
                address = neighbor(group.getInterface(), device.deviceAddress,
                        group.getClientList().size() == 1);
            }
            if (address == null) {
                continue;
            }
            int port = wfd == null ? 0 : wfd.getControlPort();
            // A missing or zero control port defaults to 7236.
            peers.add(new WfdPeer(group.getInterface(), address, port > 0 ? port : 7236));
        }
        return peers;
    }

    private static InetAddress numeric(String address) {
        // Only digits and dots are accepted, so getByName parses a literal and never looks up a
        // host name.
        if (!address.matches("[0-9.]+")) {
            throw new IllegalArgumentException("Invalid IPv4 address");
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException error) {
            throw new IllegalArgumentException(error);
        }
    }

    private static InetAddress neighbor(
            String iface,
            String peerAddress,
            boolean exactlyOneClient) {
        int matches = 0;
        InetAddress match = null;
        try (BufferedReader reader = new BufferedReader(
                new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                // The ARP header line splits into more than six tokens and is skipped here, as are
                // rows for other interfaces.
                if (fields.length != 6 || !iface.equals(fields[5])) continue;
                // ATF_COM: completed entry
                if ((Integer.decode(fields[2]) & 2) == 0) continue;
                InetAddress address = numeric(fields[0]);
                if (!(address instanceof Inet4Address)
                        || address.isAnyLocalAddress()
                        || address.isLoopbackAddress()
                        || address.isMulticastAddress()) continue;
                // An exact MAC match is returned at once; other usable rows are only counted.
                if (fields[3].equalsIgnoreCase(peerAddress)) return address;
                matches++;
                match = address;
            }
        } catch (IOException | IllegalArgumentException | SecurityException ignored) {
            return null;
        }
        // Example: with one client, a single completed row with a different MAC is still returned;
        // two such rows return null.
        return exactlyOneClient && matches == 1 ? match : null;
    }
}
