/*
 * Binds one multicast socket to the SSDP port and shares it between two threads. A search thread
 * reads M-SEARCH datagrams and unicasts one 200 OK per matching type back to the sender. A
 * single-threaded announcer keeps the joined interfaces in step with Android's networks and
 * multicasts NOTIFY on each of them. The announcer runs at construction, then after each
 * 600-second delay, and again whenever the network callback calls rescan. Close sets the volatile
 * closed flag, which stops both threads, and queues byebye and the socket close onto the
 * announcer, the only thread that reads or writes the joined map.
 */
package com.zalnevia.protocolreceiverdemo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * SSDP responder of the DLNA renderer on 239.255.255.250:1900. It answers M-SEARCH for ssdp:all
 * and each of its types with the location of the renderer's /device.xml, announces ssdp:alive on
 * the LAN interfaces that Android reports (every ten minutes and on each network change) and
 * ssdp:byebye on close. Interfaces and announcements are only touched on the announcer thread.
 */
final class SsdpDiscovery implements AutoCloseable {
    private static final String TAG = "ProtocolDemo", GROUP = "239.255.255.250";
    /**
     * MAX_AGE is in seconds; at 1800 it spans three 600-second announce rounds, so an
     * advertisement outlives two missed NOTIFYs.
     */
    private static final int PORT = 1900, MAX_AGE = 1800;
    private final int httpPort;
    private final String udn;
    /**
     * Copied with List.copyOf, so the search thread and the announcer read one unchangeable list
     * without locking.
     */
    private final List<String> types;
    private final Consumer<String> log;
    private final ConnectivityManager networks;
    /**
     * Shared: the search thread receives on it and sends answers; the announcer joins, leaves,
     * picks the outgoing interface and multicasts.
     */
    private final MulticastSocket socket;
    private final InetSocketAddress group = new InetSocketAddress(GROUP, PORT);
    /**
     * One thread, so announce calls never overlap; that is what lets joined be a plain
     * LinkedHashMap.
     */
    private final ScheduledExecutorService announcer =
            Executors.newSingleThreadScheduledExecutor(runnable -> new Thread(runnable, "DLNA SSDP"));
    /**
     * Interfaces whose group join succeeded, each mapped to the IPv4 address put into LOCATION for
     * that interface.
     */
    private final Map<NetworkInterface, Inet4Address> joined = new LinkedHashMap<>();
    /**
     * Each event only queues an announce through rescan, so callback threads never touch joined or
     * the socket's interface.
     */
    private final ConnectivityManager.NetworkCallback topology = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) { rescan(); }
        @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) { rescan(); }
        @Override public void onLost(Network network) { rescan(); }
    };
    /**
     * Last status text handed to log, so log hears only changes.
     */
    private String reported;
    private volatile boolean closed;

    SsdpDiscovery(Context context, int httpPort, String udn, List<String> types, Consumer<String> log) throws IOException {
        this.httpPort = httpPort; this.udn = udn; this.types = List.copyOf(types); this.log = log;
        networks = context.getSystemService(ConnectivityManager.class);
        // Created unbound so that address reuse is set before bind; other SSDP listeners on the
        // same device may already hold port 1900.
        socket = new MulticastSocket(null);
        try {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(PORT));
            // A TTL of 2 lets NOTIFYs cross at most one router.
            socket.setTimeToLive(2);
        } catch (IOException | RuntimeException e) { socket.close(); announcer.shutdown(); throw e; }
        // Started only after a successful bind; it ends when receive fails after close closes the
        // socket.
        new Thread(this::listen, "DLNA SSDP search").start();
        // Zero initial delay, so the groups are joined at once; until then no multicast M-SEARCH
        // reaches the socket.
        announcer.scheduleWithFixedDelay(this::announce, 0, 600, TimeUnit.SECONDS);
        // A failed registration is only logged; the ten-minute schedule then is the only way to
        // follow network changes.
        try { networks.registerNetworkCallback(networkRequest(), topology); }
        catch (RuntimeException e) { Log.i(TAG, "SSDP network observation", e); }
    }

    /** Every network, whatever its capabilities, so that no LAN is missed. */
    static NetworkRequest networkRequest() {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // On SDK 30 and later every capability is cleared; earlier, the three default capabilities
        // a new Builder carries are removed, so restricted, untrusted and VPN networks match too.
        if (Build.VERSION.SDK_INT >= 30) builder.clearCapabilities();
        else builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        return builder.build();
    }

    /** Follows the current interfaces and announces the renderer again. */
    void rescan() {
        if (closed) return;
        // If close shuts the executor between the check and this call, execute throws
        // RejectedExecutionException, which is ignored.
        try { announcer.execute(this::announce); } catch (RuntimeException closing) { /* closed meanwhile */ }
    }

    private void listen() {
        // Datagrams longer than 4096 bytes are cut to the buffer size; only the received length is
        // decoded.
        byte[] buffer = new byte[4096];
        while (!closed) {
            // A fresh packet each time, because receive shrinks the packet's length to the last
            // datagram and a reused packet would cap later ones.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try { socket.receive(packet); }
            catch (IOException e) { if (!closed) Log.w(TAG, "SSDP stopped", e); return; }
            // Split on CRLF or bare LF; lines[0] always exists because split returns at least one
            // element, even for an empty datagram.
            String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\r?\n");
            // Own and foreign NOTIFYs also arrive here and are dropped by this check.
            if (!lines[0].trim().equalsIgnoreCase("M-SEARCH * HTTP/1.1")) continue;
            Map<String, String> headers = new HashMap<>();
            for (String line : lines) { int i = line.indexOf(':');
                // The name is cut at the first colon, so "ST: ssdp:all" gives st → "ssdp:all"; a
                // repeated header keeps its last value.
                if (i > 0) headers.put(line.substring(0, i).trim().toLowerCase(Locale.ROOT), line.substring(i + 1).trim()); }
            String target = headers.getOrDefault("st", "");
            // MAN must equal "ssdp:discover" with its quotes, case-sensitively.
            if (!"\"ssdp:discover\"".equals(headers.get("man"))) continue;
            // ssdp:all answers every type, an exact match answers only that type, anything else
            // answers nothing.
            List<String> answers = target.equals("ssdp:all") ? types : types.contains(target) ? List.of(target) : List.of();
            // The routing probe is made only when there is something to answer; no local address
            // means no reply.
            InetAddress local = answers.isEmpty() ? null : localFor(packet.getSocketAddress());
            if (local == null) continue;
            for (String type : answers) send(message("HTTP/1.1 200 OK", "ST", type, local, null), packet.getSocketAddress());
        }
    }

    /** The address this device uses toward the sender, as routing picks it. */
    private static InetAddress localFor(SocketAddress sender) {
        // Connecting a UDP socket sends nothing; it only makes the system choose a route and
        // source address toward the sender.
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(sender);
            InetAddress local = probe.getLocalAddress();
            // The wildcard address comes back when no route exists, and counts as no answer.
            return local.isAnyLocalAddress() ? null : local;
        } catch (IOException | RuntimeException e) { return null; }
    }

    private void announce() {
        if (closed) return;
        Map<NetworkInterface, Inet4Address> current = lan();
        // Iterates over a copy of the keys, since removing from joined while iterating its own key
        // set would throw.
        for (NetworkInterface face : new ArrayList<>(joined.keySet())) {
            if (current.containsKey(face)) continue;
            joined.remove(face);
            // A failed leave is ignored; the interface may already be gone.
            try { socket.leaveGroup(group, face); } catch (IOException ignored) { }
        }
        for (Map.Entry<NetworkInterface, Inet4Address> entry : current.entrySet()) {
            if (!joined.containsKey(entry.getKey())) {
                try { socket.joinGroup(group, entry.getKey()); }
                catch (IOException e) { Log.w(TAG, "SSDP join " + entry.getKey().getName(), e); continue; }
            }
            // Put even when already joined, so a changed address on the same interface replaces
            // the old one.
            joined.put(entry.getKey(), entry.getValue());
            notify(entry.getKey(), entry.getValue(), "ssdp:alive");
        }
        List<String> addresses = new ArrayList<>();
        for (Inet4Address address : joined.values()) addresses.add(address.getHostAddress());
        String text = addresses.isEmpty() ? "等待局域网连接" : "已在局域网发布 " + String.join(", ", addresses);
        if (!text.equals(reported)) { reported = text; log.accept(text); }
    }

    /** The up, multicast-capable interfaces of Android's networks, each with its first IPv4 address. */
    private Map<NetworkInterface, Inet4Address> lan() {
        Map<NetworkInterface, Inet4Address> found = new LinkedHashMap<>();
        try {
            for (Network network : networks.getAllNetworks()) {
                LinkProperties links = networks.getLinkProperties(network);
                // Networks that vanished mid-scan have no link properties and are skipped.
                if (links == null || links.getInterfaceName() == null) continue;
                NetworkInterface face = NetworkInterface.getByName(links.getInterfaceName());
                if (face == null || !face.isUp() || !face.supportsMulticast()) continue;
                // putIfAbsent keeps the first IPv4 address, even when two networks name the same
                // interface; IPv6 addresses are skipped.
                for (LinkAddress link : links.getLinkAddresses())
                    if (link.getAddress() instanceof Inet4Address address) found.putIfAbsent(face, address);
            }
        } catch (IOException | RuntimeException e) { Log.i(TAG, "SSDP interfaces", e); }
        return found;
    }

    private void notify(NetworkInterface face, Inet4Address address, String kind) {
        // Holds the socket lock from choosing the outgoing interface through the last send.
        synchronized (socket) {
            // If the interface cannot be chosen, nothing goes out for it.
            try { socket.setNetworkInterface(face); } catch (IOException e) { return; }
            for (String type : types) send(message("NOTIFY * HTTP/1.1", "NT", type, address, kind), group);
        }
    }

    /** A search answer (kind null) or a NOTIFY of that kind; byebye carries no location. */
    private String message(String start, String header, String type, InetAddress local, String kind) {
        StringBuilder text = new StringBuilder(start).append("\r\n");
        if (kind != null) text.append("HOST: ").append(GROUP).append(':').append(PORT).append("\r\n");
        if (!"ssdp:byebye".equals(kind)) text.append("CACHE-CONTROL: max-age=").append(MAX_AGE).append("\r\nLOCATION: http://")
                .append(local.getHostAddress()).append(':').append(httpPort).append("/device.xml\r\nSERVER: ")
                .append(DlnaDescription.SERVER).append("\r\n");
        if (kind == null) text.append("EXT:\r\n");
        text.append(header).append(": ").append(type).append("\r\n");
        if (kind != null) text.append("NTS: ").append(kind).append("\r\n");
        // A type equal to udn stands alone; otherwise "uuid:x" with "upnp:rootdevice" gives
        // "uuid:x::upnp:rootdevice". The blank line ends the message.
        return text.append("USN: ").append(type.equals(udn) ? udn : udn + "::" + type).append("\r\n\r\n").toString();
    }

    private void send(String message, SocketAddress to) {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        // A failed send is only logged at debug level, so the remaining types are still sent.
        try { socket.send(new DatagramPacket(data, data.length, to)); }
        catch (IOException e) { Log.d(TAG, "SSDP send " + e.getMessage()); }
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        // Unregistering first stops further rescans.
        try { networks.unregisterNetworkCallback(topology); } catch (RuntimeException ignored) { }
        // Queued on the announcer because joined belongs to it; an announce already queued returns
        // at once since closed is set.
        announcer.execute(() -> {
            for (Map.Entry<NetworkInterface, Inet4Address> entry : joined.entrySet())
                notify(entry.getKey(), entry.getValue(), "ssdp:byebye");
            // Closing here also ends the search thread's blocking receive.
            socket.close();
        });
        // Shutdown still runs the queued byebye task but cancels the periodic announce.
        announcer.shutdown();
    }
}
