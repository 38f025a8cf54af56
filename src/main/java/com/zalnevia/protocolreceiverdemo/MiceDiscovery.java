/*
 * Advertises the receiver in two ways: a DNS-SD _display._tcp service through one JmDNS responder
 * per local address, and, from API level 33, a Wi-Fi P2P vendor element built by
 * MiceProtocol.discovery. Network changes post a refresh on the main thread, which gathers
 * addresses there and hands them to a single worker thread that alone opens and closes responders.
 * The resolved host name is handed back to the main thread, which stores it and runs the changed
 * callback. publish reuses that host name and installs the element only when it differs from the
 * one already on the channel. close sets the closed flag first so pending work stops, then tears
 * down on the same threads.
 */
package com.zalnevia.protocolreceiverdemo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

final class MiceDiscovery implements AutoCloseable {
    private final String name;
    private final UUID id;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable changed;
    private final ConnectivityManager networks;
    /**
     * Touched only on the worker thread, by publishDns and by the cleanup task close queues.
     */
    private final Map<InetAddress, JmDNS> responders = new LinkedHashMap<>();
    private final ConnectivityManager.NetworkCallback topology = new ConnectivityManager.NetworkCallback() {
        @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
            schedule();
        }
        @Override public void onLost(Network network) { schedule(); }
        // Both the removal and the repost run on the main thread, so a burst of network callbacks
        // collapses into one pending refresh.
        private void schedule() {
            main.post(() -> {
                if (closed) return;
                main.removeCallbacks(refresh);
                main.post(refresh);
            });
        }
    };
    /**
     * Gathers addresses on the main thread and passes that snapshot to the worker, which performs
     * the slow responder work.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (closed) return;
            List<InetAddress> addresses = addresses();
            worker.execute(() -> publishDns(addresses));
        }
    };
    private boolean capabilityReported;
    private volatile boolean closed;
    private boolean watching;
    /**
     * Set on the main thread; stays null until a responder yields a name, and publish then falls
     * back to the device name.
     */
    private String hostname;
    /**
     * Last element installed and the channel it went to, recorded only on a successful install.
     */
    private byte[] installed;
    private WifiP2pManager.Channel installedOn;

    MiceDiscovery(Context context, String deviceName, UUID containerId, Runnable changed) {
        name = deviceName;
        id = containerId;
        this.changed = changed;
        networks = context.getSystemService(ConnectivityManager.class);
        // If callback registration fails, the object still publishes once at start but no longer
        // follows network changes.
        try {
            networks.registerNetworkCallback(SsdpDiscovery.networkRequest(), topology);
            watching = true;
        } catch (RuntimeException exception) {
            Log.i("MuplexReceiver", "MICE network observation", exception);
        }
        main.post(refresh);
    }

    /**
     * Collects unicast, non-loopback, non-wildcard addresses from all networks, active network
     * first, keeping the first occurrence of each address text.
     */
    private List<InetAddress> addresses() {
        Map<String, InetAddress> gathered = new LinkedHashMap<>();
        List<Network> networkList = new ArrayList<>(Arrays.asList(networks.getAllNetworks()));
        Network active = networks.getActiveNetwork();
        if (networkList.remove(active)) networkList.add(0, active);
        for (Network network : networkList) {
            LinkProperties properties = networks.getLinkProperties(network);
            if (properties == null) continue;
            for (LinkAddress link : properties.getLinkAddresses()) {
                InetAddress address = link.getAddress();
                if (address.isAnyLocalAddress() || address.isLoopbackAddress() ||
                    address.isMulticastAddress()) continue;
                gathered.putIfAbsent(address.getHostAddress(), address);
            }
        }
        List<InetAddress> addresses = new ArrayList<>(gathered.values());
        // IPv4 first, then other global addresses, link-local last
        addresses.sort(Comparator.comparingInt(address -> address.isLinkLocalAddress() ? 2 :
            address instanceof Inet4Address ? 0 : 1));
        return addresses;
    }

    private void publishDns(List<InetAddress> addresses) {
        if (closed) return;
        // Closes responders whose address has disappeared before opening ones for new addresses.
        for (InetAddress address : new ArrayList<>(responders.keySet()))
            if (!addresses.contains(address)) closeDns(responders.remove(address));
        for (InetAddress address : addresses) {
            if (closed || responders.containsKey(address)) continue;
            JmDNS responder = null;
            try {
                responder = JmDNS.create(address, name);
                ServiceInfo service = ServiceInfo.create("_display._tcp.local.", name,
                    MiceProtocol.PORT, 0, 0,
                    Collections.singletonMap("container_id", "{" + id + "}"));
                responder.registerService(service);
                responders.put(address, responder);
                Log.i("MuplexReceiver", "MICE_DNS_READY " + service.getName() + " on " +
                    address.getHostAddress());
            } catch (IOException | RuntimeException exception) {
                // A responder created before a failure in service creation or registration is
                // closed rather than kept.
                closeDns(responder);
                Log.i("MuplexReceiver", "MICE DNS unavailable on " + address, exception);
            }
        }
        // Takes the host name from the first address in sorted order that has a responder, so an
        // IPv4 responder wins when one exists.
        String resolved = null;
        for (InetAddress address : addresses) {
            JmDNS responder = responders.get(address);
            if (responder == null) continue;
            // Strips a trailing ".local" or ".local." in any case, e.g. "receiver.local." becomes
            // "receiver".
            resolved = responder.getHostName().replaceFirst("(?i)\\.local\\.?$", "");
            break;
        }
        String dnsName = resolved;
        main.post(() -> {
            if (closed) return;
            hostname = dnsName;
            changed.run();
            // With addresses present but no responder working, another refresh is scheduled in 10
            // seconds.
            if (!addresses.isEmpty() && dnsName == null) {
                main.removeCallbacks(refresh);
                main.postDelayed(refresh, 10_000);
            }
        });
    }

    void publish(WifiP2pManager wifi, WifiP2pManager.Channel channel, Runnable discover) {
        // Below API 33, or after close, no vendor element is installed and discover runs at once.
        if (closed || Build.VERSION.SDK_INT < 33) {
            discover.run();
            return;
        }
        try {
            if (!wifi.isSetVendorElementsSupported()) {
                // The missing capability is logged only on the first publish call that finds it.
                if (!capabilityReported)
                    Log.i("MuplexReceiver", "MICE vendor elements unsupported by radio");
                capabilityReported = true;
                discover.run();
                return;
            }
            byte[] advertisement = MiceProtocol.discovery(hostname == null ? name : hostname,
                addresses());
            // The channel is compared by identity; only the same channel with byte-identical
            // content skips the reinstall.
            if (installedOn == channel && Arrays.equals(installed, advertisement)) {
                discover.run();
                return;
            }
            // Installation is asynchronous; discover runs from the listener, except when close has
            // happened by then.
            wifi.setVendorElements(channel, Collections.singletonList(
                    new ScanResult.InformationElement(221, 0, advertisement)),
                new WifiP2pManager.ActionListener() {
                    @Override public void onSuccess() {
                        if (closed) return;
                        installed = advertisement;
                        installedOn = channel;
                        Log.i("MuplexReceiver", "MICE_DISCOVERY_READY " + name);
                        discover.run();
                    }
                    @Override public void onFailure(int reason) {
                        Log.i("MuplexReceiver", "MICE discovery unavailable " + reason);
                        if (!closed) discover.run();
                    }
                });
        } catch (RuntimeException | LinkageError exception) {
            Log.i("MuplexReceiver", "MICE discovery unavailable", exception);
            discover.run();
        }
    }

    private static void closeDns(JmDNS responder) {
        if (responder == null) return;
        try { responder.close(); }
        catch (IOException exception) { Log.i("MuplexReceiver", "MICE DNS close", exception); }
    }

    /**
     * The flag is set immediately so queued refreshes, publishDns and listener callbacks return
     * early; the rest runs on the main thread.
     */
    @Override public void close() {
        closed = true;
        main.post(() -> {
            main.removeCallbacksAndMessages(null);
            if (watching) networks.unregisterNetworkCallback(topology);
            // Queued before shutdown, so the cleanup still runs after any publishDns already
            // waiting on the worker.
            worker.execute(() -> {
                for (JmDNS responder : responders.values()) closeDns(responder);
                responders.clear();
            });
            worker.shutdown();
        });
    }
}
