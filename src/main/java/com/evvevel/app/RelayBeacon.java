/*
 * Runs LAN discovery for relay nodes over one UDP socket bound to a fixed port. A reader thread
 * receives beacons, and an advertiser thread sends a compact binary record, plus a JSON copy when
 * needed, either on a periodic timer or after a coalesced change. Each received beacon is checked
 * for schema, sender address, self-echo and ordering, then merged into a table keyed by sender
 * address. A two-thread pool confirms peers over HTTP and feeds the results back into presence
 * state and metadata, and peers() groups the addresses of each node behind one preferred route.
 * start() sets up the socket, threads and system hooks, stop() tears all shared state down, and
 * SIGNAL and PEERS are the two locks that guard it.
 */
package com.evvevel.app;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RelayBeacon {
    /**
     * Used both as the local bind port and as the destination port of every outgoing beacon,
     * including unicast replies and broadcasts.
     */
    static final int PORT = 48811;
    /**
     * Multicast group that the send path joins on each usable IPv6 interface and then addresses,
     * scoped by interface index, as an IPv6 destination.
     */
    static final String IPV6_GROUP = "ff12::464c:5847";

    /**
     * Monitor that guards eventDue, requestPending and REPLIES. The advertiser waits on it between
     * passes, and changed(), requestNow() and handle() notify it so that a pass runs before the
     * 200 ms timeout.
     */
    private static final Object SIGNAL = new Object();
    /**
     * Per-node ordering state. It is only consulted and pruned while the PEERS lock is held, and
     * peers() trims it to the nodes that still have entries.
     */
    private static final DiscoveryOrder ORDER = new DiscoveryOrder();
    /**
     * Grouping key (node id, or "legacy:" plus an address) mapped to the address last chosen as
     * that group's route. This lets peers() keep a choice until another address ranks strictly
     * better.
     */
    private static final Map<String, String> PRIMARY =
            new LinkedHashMap<>();
    /**
     * Pending unicast replies, keyed by destination, each holding the elapsed time at which it may
     * be sent. A second put for the same address replaces the due time, so each address has at
     * most one reply queued.
     */
    private static final Map<InetAddress, Long> REPLIES = new LinkedHashMap<>();
    /**
     * Incremented once per send() call. A value of 1 marks the first beacon, which always carries
     * the JSON copy.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
    /**
     * Two daemon threads with a 64-slot bounded queue. When the queue is full, execute throws
     * RejectedExecutionException, which every caller here catches.
     */
    private static final ThreadPoolExecutor probes = new ThreadPoolExecutor(
            2, 2, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(64),
            runnable -> {
                Thread thread = new Thread(runnable, "flexgo-presence");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Each thread captures the socket it was started for and stops acting once this field no
     * longer points to it. Because of this, threads from an earlier start do nothing on a newer
     * socket.
     */
    private static DatagramSocket socket;
    private static Thread worker;
    private static Thread advertiser;
    private static volatile boolean running;
    /**
     * Counters below are read only by snapshot() and are reported as statistics.
     */
    private static volatile long sendCount;
    private static volatile long receiveCount;
    private static volatile long probeSuccess;
    private static volatile long probeFailure;
    /**
     * Periodic beacon interval. It is also written into every outgoing record so that receivers
     * learn the sender's cadence.
     */
    private static volatile long intervalMs = 5000;
    /**
     * Elapsed time at which the next periodic beacon is due. A value of 0 makes the next
     * advertiser pass send at once.
     */
    private static volatile long nextPeriodic;
    /**
     * When positive, the elapsed time at which intervalMs goes back to 5000 ms.
     */
    private static volatile long debugIntervalUntil;
    /**
     * 0 means no change beacon is pending. Otherwise it holds the earliest deadline among the
     * pending changes.
     */
    private static volatile long eventDue;
    /**
     * Marks the next due beacon as a request. Receivers answer a request with a unicast reply, and
     * a broadcast request also forces the JSON copy.
     */
    private static volatile boolean requestPending;
    /**
     * When non-null, accepted binary beacons that did not come from a direct probe are sampled
     * into it, and snapshot() reports it. stop() clears it.
     */
    private static volatile DiscoveryArrivalWindow arrivalWindow;
    private static volatile long sendBytes;
    private static volatile long receiveBytes;
    private static volatile long datagramsReceived;
    private static volatile long sentIpv6;
    private static volatile long sentIpv6Bytes;
    private static volatile long legacySent;
    private static volatile long stalePackets;
    private static volatile long invalidPackets;
    /**
     * One entry per sender address, guarded by its own monitor. A single node can hold several
     * entries, such as one IPv4 and one IPv6 address.
     */
    private static final Map<String, Peer> PEERS = new LinkedHashMap<>();
    /**
     * Held between start() and stop(). It is acquired once and released once.
     */
    private static WifiManager.MulticastLock multicastLock;
    private static ConnectivityManager networks;
    private static ConnectivityManager.NetworkCallback networkCallback;

    private RelayBeacon() {}

    /**
     * Does nothing while running or after the application has stopped. Setting nextPeriodic to 0
     * and requestPending to true makes the advertiser's first pass send a request beacon at once,
     * so existing peers answer without waiting a full interval.
     */
    static synchronized void start() {
        if (FlexGoApplication.stopped() || running) return;
        try {
            // The socket is created unbound because address reuse only takes effect when it is set
            // before bind.
            MulticastSocket next = new MulticastSocket(null);
            socket = next;
            next.setReuseAddress(true);
            next.bind(new InetSocketAddress(PORT));
            next.setBroadcast(true);
            // A time-to-live of 1 keeps multicast beacons on the local link.
            next.setTimeToLive(1);
            // Set before the threads start, so that their loop conditions hold on the first check.
            running = true;
            // The reader only handles packets from this exact socket and exits once stop() or a
            // new start() replaces it.
            worker = new Thread(() -> loop(next), "flexgo-relay-beacon");
            worker.setDaemon(true);
            worker.start();
            nextPeriodic = 0;
            requestPending = true;
            advertiser = new Thread(() -> {
                // Maps interface index to the interface that has joined the IPv6 group on this
                // socket. Only the advertiser thread touches it, through send() and
                // discoveryAddresses().
                Map<Integer, NetworkInterface> interfaces = new LinkedHashMap<>();
                while (running && socket == next) {
                    long now = android.os.SystemClock.elapsedRealtime();
                    // When a temporary interval expires, the cadence goes back to 5 s and a beacon
                    // goes out immediately under the restored interval.
                    if (debugIntervalUntil > 0 && now >= debugIntervalUntil) {
                        intervalMs = 5_000;
                        debugIntervalUntil = 0;
                        nextPeriodic = 0;
                    }
                    boolean due;
                    boolean request;
                    List<InetAddress> replyTargets = new ArrayList<>();
                    synchronized (SIGNAL) {
                        // && binds tighter than ||, so a beacon is due when the periodic time has
                        // passed, or when an event is pending and its deadline has passed.
                        // Example: with nextPeriodic 10000, eventDue 9480 and now 9500, the beacon
                        // is due, eventDue is cleared and nextPeriodic becomes 9500 + 5000 =
                        // 14500.
                        due = now >= nextPeriodic || eventDue > 0 && now >= eventDue;
                        // Read before clearing. If the beacon is not due yet, the pending request
                        // survives until a later pass.
                        request = requestPending;
                        if (due) {
                            eventDue = 0;
                            requestPending = false;
                            // Reschedule from now so a changed interval applies immediately.
                            nextPeriodic = now + intervalMs;
                        }
                        // Ripe replies are taken out under the lock, but they are sent after the
                        // lock is released, so slow network sends do not block handle() or
                        // changed() from queuing more.
                        Iterator<Map.Entry<InetAddress, Long>> replies = REPLIES.entrySet().iterator();
                        while (replies.hasNext()) {
                            Map.Entry<InetAddress, Long> reply = replies.next();
                            if (now >= reply.getValue()) {
                                replyTargets.add(reply.getKey());
                                replies.remove();
                            }
                        }
                    }
                    // A null target means every discovery address. Replies are always sent with
                    // request false, so answering a request does not make the peer answer in turn
                    // unless it is seeing this node for the first time.
                    if (due) send(next, request, null, interfaces);
                    for (InetAddress target : replyTargets) send(next, false, target, interfaces);
                    // Probe scheduling rides on this loop, so it runs about every 200 ms or sooner
                    // when the loop is signalled.
                    scheduleProbes();
                    try {
                        // Waits at most 200 ms. Notifications end the wait early, and the
                        // interrupt from stop() ends the thread.
                        synchronized (SIGNAL) { SIGNAL.wait(200); }
                    } catch (InterruptedException ignored) {
                        break;
                    }
                }
            }, "flexgo-advertiser");
            advertiser.setDaemon(true);
            advertiser.start();
            try {
                // Without an application context there is no multicast lock and no network
                // callback, but the socket and threads keep running.
                android.content.Context context = MainActivity.appContext();
                networks = context == null
                        ? null
                        : context.getSystemService(ConnectivityManager.class);
                WifiManager wifi = context == null
                        ? null
                        : context.getSystemService(WifiManager.class);
                if (wifi != null) {
                    try {
                        multicastLock = wifi.createMulticastLock("flexgo-discovery");
                        // Not reference-counted, so the single release in stop() fully releases
                        // the lock.
                        multicastLock.setReferenceCounted(false);
                        multicastLock.acquire();
                    } catch (RuntimeException error) {
                        multicastLock = null;
                    }
                }
                if (networks != null) {
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        // Last fingerprint seen for each network. A repeated callback with the
                        // same values then causes no change beacon.
                        private final Map<android.net.Network, String> caps =
                                new LinkedHashMap<>();
                        private final Map<android.net.Network, String> links =
                                new LinkedHashMap<>();

                        // A network becoming available always counts as a change. onLost drops the
                        // stored fingerprints, so a returning network is treated as changed again.
                        @Override public void onAvailable(android.net.Network network) {
                            changed();
                        }

                        @Override public void onLost(android.net.Network network) {
                            caps.remove(network);
                            links.remove(network);
                            RelayCalibration.networkChanged();
                            changed();
                        }

                        @Override public void onCapabilitiesChanged(
                                android.net.Network network,
                                android.net.NetworkCapabilities capabilities) {
                            StringBuilder identity = new StringBuilder();
                            // Builds a fingerprint from the transport constants 0 to 31 that the
                            // network reports. For example, transports 1 and 4 give the key
                            // "1,4,".
                            for (int transport = 0; transport < 32; transport++) {
                                if (capabilities.hasTransport(transport)) {
                                    identity.append(transport).append(',');
                                }
                            }
                            String key = identity.toString();
                            // Map.put returns the previous value, which is null on the first
                            // callback for a network, so the first report always counts as a
                            // change.
                            if (!key.equals(caps.put(network, key))) {
                                RelayCalibration.networkChanged();
                                changed();
                            }
                        }

                        @Override public void onLinkPropertiesChanged(
                                android.net.Network network,
                                android.net.LinkProperties properties) {
                            // The link fingerprint is the interface name, link addresses and
                            // routes joined as text. Any difference in them counts as a change.
                            String key = properties.getInterfaceName() + "|"
                                    + properties.getLinkAddresses() + "|"
                                    + properties.getRoutes();
                            if (!key.equals(links.put(network, key))) {
                                RelayCalibration.networkChanged();
                                changed();
                            }
                        }
                    };
                    // The callback is registered with the network request supplied by
                    // LanMediaTransport.
                    networks.registerNetworkCallback(
                            LanMediaTransport.allNetworksRequest(),
                            networkCallback);
                }
            } catch (RuntimeException error) {
                // A failure in system-service setup only drops the callback reference. The beacon
                // keeps running without network-change events.
                networkCallback = null;
            }
            // A recently confirmed address can be probed before multicast arrives.
            restoreHints(next);
        } catch (Exception ignored) {
            // Any failure while setting up leaves the beacon stopped and releases what was
            // acquired. Threads already started exit on the next check of running.
            stop();
        }
    }

    /**
     * Clears running first so both threads see it. Closing the socket makes a blocked receive
     * fail, and the reader then sees the replaced socket and returns. Peers, ordering state,
     * primaries and pending replies are emptied, so a later start() begins from a blank table.
     */
    static synchronized void stop() {
        running = false;
        DatagramSocket old = socket;
        socket = null;
        arrivalWindow = null;
        // The socket is closed only after the field is nulled, so the reader's catch sees socket
        // != active and exits instead of retrying.
        if (old != null) old.close();
        if (multicastLock != null) {
            try { multicastLock.release(); } catch (RuntimeException ignored) {}
        }
        multicastLock = null;
        if (advertiser != null) advertiser.interrupt();
        advertiser = null;
        // These three are cleared together under the PEERS lock, because handle() and peers() read
        // them under that same lock.
        synchronized (PEERS) {
            PEERS.clear();
            ORDER.clear();
            PRIMARY.clear();
        }
        synchronized (SIGNAL) {
            REPLIES.clear();
            eventDue = 0;
            requestPending = false;
        }
        if (networks != null && networkCallback != null) {
            try {
                networks.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {}
        }
        networks = null;
        networkCallback = null;
    }

    /**
     * Schedules an asynchronous local metadata change. The small coalescing delay allows several
     * nearly simultaneous facts to leave in one payload.
     */
    static void changed() {
        // Keeps the earliest deadline. A call at t=1000 sets 1080, and a second call at 1050
        // computes 1130 and keeps 1080, so a burst of changes within 80 ms leaves as one beacon.
        if (!running) return;
        RelayCalibration.localChange();
        synchronized (SIGNAL) {
            long due = android.os.SystemClock.elapsedRealtime() + 80;
            if (eventDue == 0 || due < eventDue) eventDue = due;
            SIGNAL.notifyAll();
        }
    }

    /**
     * Sends a request beacon at once, bypassing event coalescing.
     */
    static void requestNow() {
        // Setting eventDue to the current time makes the very next advertiser pass due, replacing
        // any later coalescing deadline.
        if (!running) return;
        synchronized (SIGNAL) {
            requestPending = true;
            eventDue = android.os.SystemClock.elapsedRealtime();
            SIGNAL.notifyAll();
        }
    }

    static long summaryIntervalMs() { return intervalMs; }

    /**
     * handle() runs on this thread before the next receive, so one buffer is reused for every
     * packet. receive truncates datagrams longer than 8192 bytes to the buffer size.
     */
    private static void loop(DatagramSocket active) {
        byte[] buffer = new byte[8192];
        while (running && socket == active) {
            try {
                // The 400 ms timeout lets the loop recheck running and the socket even when no
                // traffic arrives.
                active.setSoTimeout(400);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    active.receive(packet);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                datagramsReceived++;
                receiveBytes += packet.getLength();
                handle(packet);
            } catch (Exception error) {
                // While the socket is still current, an error only skips that packet. After stop()
                // or a restart, the thread ends.
                if (!running || socket != active) return;
            }
        }
    }

    /**
     * Builds the beacon from current local state, encodes the binary record from the same values,
     * decides whether a JSON copy is needed, then sends to the given target or to every discovery
     * address. A failure while building drops the whole beacon, and a failure on one address skips
     * only that address.
     */
    private static void send(MulticastSocket active, boolean request, InetAddress target,
            Map<Integer, NetworkInterface> interfaces) {
        try {
            JSONObject beacon = new JSONObject()
                    .put("schema", "evvevel-relay-beacon/1")
                    .put("name", RelayControlServer.deviceName())
                    .put("node_id", FlexGoDeviceIdentity.installId(MainActivity.appContext()))
                    .put("instance_id", FlexGoDeviceIdentity.instanceId())
                    .put("role", "viewer")
                    .put("display", RelayControlServer.display())
                    .put("port", 48810)
                    .put("wall_busy", RelayControlServer.wallBusy())
                    .put("sending", RelayControlServer.advertisedSending())
                    .put("screen_request_state", ScreenRequests.selfState())
                    .put("receiver_limit", 65535)
                    .put("receiver_limit_applied", false)
                    .put("cast_count", RelayControlServer.castCount())
                    .put("observed_elapsed_ms", android.os.SystemClock.elapsedRealtime());
            // The invitation field is only present when one is advertised.
            String invitationDigest = RelayPeerIdentity.advertisedInvitation();
            if (invitationDigest != null) {
                beacon.put("identity_invitation", invitationDigest);
            }
            // The compact binary record is always sent; a JSON copy is added for the first
            // beacon, for broadcast requests, and while a legacy peer is still available.
            long sequence = SEQUENCE.incrementAndGet();
            JSONObject displayStatus = beacon.getJSONObject("display");
            // The record is filled from the JSON just built, so both forms carry the same values.
            // The cast count is clamped to the 16-bit limit, for example 70000 becomes 65535.
            DiscoveryWire.Record fast = new DiscoveryWire.Record(
                    beacon.getString("node_id"), beacon.getString("instance_id"),
                    beacon.getString("name"), sequence,
                    beacon.getLong("observed_elapsed_ms"), intervalMs, 48810,
                    displayStatus.optInt("physical_width"),
                    displayStatus.optInt("physical_height"),
                    displayStatus.optInt("rotation"),
                    Math.min(65535, beacon.optInt("cast_count")),
                    65535, request, beacon.optBoolean("sending"), invitationDigest,
                    FlexGoDeviceIdentity.launchGeneration(MainActivity.appContext()),
                    RelayCalibration.posture(), beacon.optBoolean("wall_busy"),
                    beacon.optInt("screen_request_state"));
            byte[] fastBytes = DiscoveryWire.encode(fast);
            // The JSON copy is needed for the very first beacon and for a broadcast request.
            // Unicast replies always have request false.
            boolean needsJson = sequence == 1 || request && target == null;
            synchronized (PEERS) {
                if (!needsJson) {
                    // Any currently available peer that has never sent a binary record also forces
                    // the JSON copy, so that peer can still parse the beacon.
                    for (Peer peer : PEERS.values()) {
                        if (!peer.binary && peer.presence.available(
                                android.os.SystemClock.elapsedRealtime())) {
                            needsJson = true;
                            break;
                        }
                    }
                }
            }
            // These fields are added after encoding, so they appear only in the JSON form.
            beacon.put("discovery_binary_version", 1)
                    .put("discovery_sequence", sequence)
                    .put("discovery_interval_ms", intervalMs)
                    .put("boot_generation", fast.bootGeneration);
            byte[] jsonBytes = needsJson
                    ? beacon.toString().getBytes(StandardCharsets.UTF_8)
                    : null;
            List<InetAddress> targets = target == null
                    ? discoveryAddresses(active, interfaces)
                    : Collections.singletonList(target);
            // running and the socket are rechecked before each address, so stop() halts a send
            // that is already in progress.
            for (InetAddress candidate : targets) try {
                if (!running || socket != active) return;
                active.send(new DatagramPacket(
                        fastBytes, fastBytes.length, candidate, PORT));
                sendCount++;
                sendBytes += fastBytes.length;
                // IPv6 destinations only get the binary record. The JSON copy goes out over IPv4
                // only.
                if (candidate instanceof Inet6Address) {
                    sentIpv6++;
                    sentIpv6Bytes += fastBytes.length;
                } else if (jsonBytes != null) {
                    active.send(new DatagramPacket(
                            jsonBytes, jsonBytes.length, candidate, PORT));
                    sendCount++;
                    sendBytes += jsonBytes.length;
                    legacySent++;
                }
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
    }

    /**
     * Gathers IPv4 broadcast addresses and index-scoped IPv6 group addresses for every interface
     * that is up and not loopback. It joins the group on interfaces it has not joined yet and
     * leaves it on interfaces that are gone, keeping the interfaces map in step with the socket's
     * memberships.
     */
    private static List<InetAddress> discoveryAddresses(
            MulticastSocket active, Map<Integer, NetworkInterface> interfaces) {
        List<InetAddress> results = new ArrayList<>();
        boolean ipv4 = false;
        try {
            InetAddress group = LanIp.parse(IPV6_GROUP);
            Set<Integer> active6 = new HashSet<>();
            Enumeration<NetworkInterface> entries = NetworkInterface.getNetworkInterfaces();
            while (entries.hasMoreElements()) {
                NetworkInterface network = entries.nextElement();
                if (!network.isUp() || network.isLoopback()) continue;
                boolean usableIpv6 = false;
                for (InterfaceAddress address : network.getInterfaceAddresses()) {
                    InetAddress broadcast = address.getBroadcast();
                    // getBroadcast is non-null only for IPv4 addresses that have a broadcast
                    // address.
                    if (broadcast != null) results.add(broadcast);
                    ipv4 |= address.getAddress() instanceof Inet4Address;
                    usableIpv6 |= address.getAddress() instanceof Inet6Address;
                }
                int index = network.getIndex();
                // A positive interface index is required to scope the group address, and the
                // interface must support multicast.
                if (!usableIpv6 || index <= 0 || !network.supportsMulticast()) continue;
                active6.add(index);
                try {
                    // Each index is joined once. The map remembers the joins across passes.
                    if (!interfaces.containsKey(index)) {
                        active.joinGroup(new InetSocketAddress(group, PORT), network);
                        interfaces.put(index, network);
                    }
                    // Scope the group address by the index of the interface that joined it.
                    results.add(Inet6Address.getByAddress(
                            null, group.getAddress(), index));
                } catch (IOException | RuntimeException ignored) {}
            }
            // Interfaces that were joined earlier but are no longer up or usable for IPv6 leave
            // the group.
            Iterator<Map.Entry<Integer, NetworkInterface>> stale =
                    interfaces.entrySet().iterator();
            while (stale.hasNext()) {
                Map.Entry<Integer, NetworkInterface> old = stale.next();
                if (active6.contains(old.getKey())) continue;
                try {
                    active.leaveGroup(new InetSocketAddress(group, PORT), old.getValue());
                } catch (Exception ignored) {}
                // The entry is removed even when leaving fails, so no retry happens for that
                // interface.
                stale.remove();
            }
        } catch (Exception ignored) {}
        // Because of precedence, the limited broadcast address is added when an IPv4 address
        // exists but none yielded a broadcast address, or when nothing was found at all. For
        // example, a host with only an IPv6 interface has its scoped group address and gets no
        // fallback.
        if (ipv4 && results.stream().noneMatch(Inet4Address.class::isInstance)
                || results.isEmpty()) {
            try {
                results.add(InetAddress.getByName("255.255.255.255"));
            } catch (Exception ignored) {}
        }
        return results;
    }

    private static void handle(DatagramPacket packet) { handle(packet, false); }

    /**
     * Parses a binary or JSON beacon, validates it, applies the ordering decision, and merges it
     * into PEERS. directProbe is true for packets synthesized from an HTTP presence reply; those
     * count as an HTTP confirmation instead of a multicast sighting.
     */
    private static void handle(DatagramPacket packet, boolean directProbe) {
        try {
            // A datagram is treated as binary when its first four bytes, read big-endian at the
            // packet offset, equal the fixed marker value. Anything else is parsed as JSON text.
            boolean binary = packet.getLength() >= 4
                    && ByteBuffer.wrap(packet.getData(), packet.getOffset(), 4)
                    .getInt() == 1179075121;
            JSONObject beacon;
            boolean discoveryRequest;
            if (binary) {
                DiscoveryWire.Record record = DiscoveryWire.decode(
                        packet.getData(), packet.getOffset(), packet.getLength());
                discoveryRequest = record.request;
                // The binary record is rebuilt into the same JSON shape, so the rest of the method
                // handles one form. The display state is derived from the record: width 1080 and
                // height 2400 give a reported mode, while either value being 0 gives UNKNOWN.
                beacon = new JSONObject()
                        .put("schema", "evvevel-relay-beacon/1")
                        .put("name", record.name)
                        .put("node_id", record.node)
                        .put("instance_id", record.boot)
                        .put("port", record.port)
                        .put("sending", record.sending)
                        .put("wall_busy", record.wallBusy)
                        .put("cast_count", record.receivers)
                        .put("receiver_limit", record.limit)
                        .put("identity_invitation", record.invitation)
                        .put("observed_elapsed_ms", record.observedMs)
                        .put("discovery_sequence", record.sequence)
                        .put("discovery_interval_ms", record.intervalMs)
                        .put("boot_generation", record.bootGeneration)
                        .put("calibration_posture", record.calibrationPosture)
                        .put("screen_request_state", record.screenRequestState)
                        .put("display", new JSONObject()
                                .put("state", record.width > 0 && record.height > 0
                                        ? "ANDROID_REPORTED_MODE" : "UNKNOWN")
                                .put("physical_width", record.width)
                                .put("physical_height", record.height)
                                .put("rotation", record.rotation));
            } else {
                beacon = new JSONObject(new String(packet.getData(), packet.getOffset(),
                        packet.getLength(), StandardCharsets.UTF_8));
                // JSON beacons never count as requests, so they never queue a reply by themselves.
                discoveryRequest = false;
            }
            if (!"evvevel-relay-beacon/1".equals(beacon.optString("schema"))) return;
            String address = LanIp.text(packet.getAddress());
            // Packets whose sender address is not accepted by LanIp.unicast are dropped.
            if (!LanIp.unicast(address)) return;
            String name = beacon.optString("name", address);
            String nodeId = beacon.optString("node_id", "");
            String incomingInstance = beacon.optString("instance_id", "");
            // Our own beacons that come back through broadcast or multicast are dropped by
            // matching the local instance id.
            if (FlexGoDeviceIdentity.instanceId().equals(incomingInstance)) return;
            int port = beacon.optInt("port", 48810);
            JSONObject display = beacon.optJSONObject("display");
            if (display == null) display = new JSONObject().put("state", "UNKNOWN");
            String digest = beacon.optString("identity_invitation", "");
            // The invitation is kept only as exactly 64 lowercase hex characters. Anything else is
            // treated as absent.
            if (!digest.matches("[0-9a-f]{64}")) digest = null;
            boolean changed;
            boolean metadataChanged;
            synchronized (PEERS) {
                long now = android.os.SystemClock.elapsedRealtime();
                Peer previous = PEERS.get(address);
                long senderObservedMs = beacon.optLong("observed_elapsed_ms", 0);
                // JSON beacons take part in ordering with sequence 0.
                long sequence = binary ? beacon.optLong("discovery_sequence") : 0;
                // When the node or instance id is not a valid identity, ordering is skipped and
                // METADATA is assumed, so such senders always update their entry.
                DiscoveryOrder.Decision order = DiscoveryOrder.Decision.METADATA;
                if (DiscoveryWire.identity(nodeId) && DiscoveryWire.identity(incomingInstance)) {
                    order = ORDER.accept(
                            nodeId, incomingInstance,
                            beacon.optLong("boot_generation"), sequence, senderObservedMs,
                            address, now, binary, directProbe);
                }
                // The packet is not trusted directly. The address is verified over HTTP, and the
                // result re-enters here as a direct probe.
                if (order == DiscoveryOrder.Decision.NEEDS_PROBE) {
                    probeCandidate(address, previous);
                    return;
                }
                // Out-of-order or retired incarnations are counted as stale and change nothing.
                if (order == DiscoveryOrder.Decision.OLD
                        || order == DiscoveryOrder.Decision.RETIRED) {
                    stalePackets++;
                    return;
                }
                DiscoveryArrivalWindow sample = arrivalWindow;
                if (sample != null && binary && !directProbe) {
                    sample.observe(nodeId, now, discoveryRequest);
                }
                // Drop superseded installation incarnations before touching their addresses.
                if (!nodeId.isEmpty()) {
                    // Entries for the same node with a different instance are removed at every
                    // address, not just this one.
                    PEERS.entrySet().removeIf(entry -> entry.getValue().nodeId.equals(nodeId)
                            && !entry.getValue().instanceId.equals(incomingInstance));
                }
                // Re-read because removeIf may just have removed the entry fetched earlier.
                Peer previousForAddress = PEERS.get(address);
                // changed is true only when this address now has no entry, which includes an
                // address whose entry was just dropped as a superseded instance.
                changed = previousForAddress == null;
                // Node, instance and port are final on Peer, so a different identity or name
                // builds a fresh entry and its presence history starts over.
                if (previousForAddress == null
                        || !previousForAddress.nodeId.equals(nodeId)
                        || !previousForAddress.instanceId.equals(incomingInstance)
                        || !previousForAddress.name.equals(name)) {
                    // One identity may be known through several current addresses. Metadata is
                    // propagated to every address below.
                    previousForAddress = new Peer(address, name, port, now, display, digest,
                            Boolean.TRUE.equals(beacon.opt("wall_busy")),
                            Math.max(0, beacon.optInt("cast_count", 0)),
                            nodeId, incomingInstance);
                    PEERS.put(address, previousForAddress);
                }
                // A brand-new address is the exception: its first HTTP proof must not have its age
                // "advanced" by the multicast packet that revealed it.
                if (directProbe) {
                    // For an address first learned through HTTP, the beacon time is zeroed so the
                    // probe is its only confirmation. Probes never touch lastSeenMs.
                    if (changed) previousForAddress.presence.lastBeaconMs = 0;
                    previousForAddress.presence.lastHttpMs = now;
                    previousForAddress.presence.consecutiveFailures = 0;
                    probeSuccess++;
                } else {
                    // A multicast sighting updates the beacon time and lastSeenMs, which peers()
                    // reports as age_ms.
                    previousForAddress.presence.beacon(now);
                    previousForAddress.lastSeenMs = now;
                    receiveCount++;
                }
                // When no interval is advertised, 5000 ms is assumed for binary senders and 2000
                // ms for JSON senders.
                previousForAddress.presence.interval(beacon.optLong(
                        "discovery_interval_ms", binary ? 5_000 : 2_000));
                // Metadata is applied when ordering allows it or when the entry is new.
                metadataChanged = order == DiscoveryOrder.Decision.METADATA || changed;
                if (metadataChanged) for (Peer peer : PEERS.values()) {
                    // Updates this entry and every other entry of the same node and instance. The
                    // node id must be non-empty for other addresses to match.
                    if (peer == previousForAddress || !nodeId.isEmpty()
                            && peer.nodeId.equals(nodeId)
                            && peer.instanceId.equals(incomingInstance)) {
                        peer.name = name;
                        peer.senderStamp = senderObservedMs;
                        // The stored sequence only moves forward.
                        peer.sequence = Math.max(peer.sequence, sequence);
                        peer.display = display;
                        peer.identityInvitation = digest;
                        peer.invitationSeenMs = digest == null ? 0 : now;
                        peer.wallBusy = beacon.optBoolean("wall_busy");
                        peer.sending = Boolean.TRUE.equals(beacon.opt("sending"));
                        peer.binary |= binary;
                        peer.castCount = Math.max(0, beacon.optInt("cast_count", 0));
                        // The receiver limit is at least 1 and defaults to 16 when absent.
                        peer.receiverLimit = Math.max(1,
                                beacon.optInt("receiver_limit", 16));
                        peer.screenRequestState =
                                beacon.optInt("screen_request_state");
                    }
                }
            }
            // Calibration is notified outside the PEERS lock. A non-zero advertised posture takes
            // priority.
            int posture = beacon.optInt("calibration_posture");
            if (metadataChanged && posture != 0) {
                RelayCalibration.peerChanged(address, nodeId, incomingInstance, posture);
            } else if (metadataChanged && (beacon.optBoolean("sending")
                    || beacon.optInt("cast_count") > 0)) {
                // Without an advertised posture, an active sender is reported with posture 5.
                RelayCalibration.peerChanged(address, nodeId, incomingInstance, 5);
            }
            // A true result from observe() triggers our own coalesced change beacon.
            if (FlexGoDeviceIdentity.observe(MainActivity.appContext(), name, nodeId, incomingInstance)) {
                changed();
            }
            // Answer requests and first-seen peers with a unicast beacon after a per-peer jitter.
            if (discoveryRequest || changed) {
                synchronized (SIGNAL) {
                    // The jitter is 0 to 239 ms, taken from a hash of our instance id and the
                    // sender address. floorMod keeps a negative hash in range. Different receivers
                    // of one request pick different delays, while the same pair always picks the
                    // same delay.
                    long jitter = Math.floorMod((
                            FlexGoDeviceIdentity.instanceId() + address).hashCode(), 240);
                    // Keyed by InetAddress, so a repeated trigger before the reply is sent only
                    // moves its due time.
                    REPLIES.put(packet.getAddress(),
                            android.os.SystemClock.elapsedRealtime() + jitter);
                    SIGNAL.notifyAll();
                }
            }
            // Persist known addresses for later launches.
            if (changed) rememberHints();
        } catch (Exception ignored) { invalidPackets++; }
    }

    /**
     * Prunes long-unavailable peers, groups entries by node, picks one primary address per group
     * and reports it with every known address of the group. It also trims PRIMARY and the ordering
     * nodes to the groups that remain.
     */
    static JSONArray peers() {
        JSONArray result = new JSONArray();
        long now = android.os.SystemClock.elapsedRealtime();
        synchronized (PEERS) {
            // Drop unavailable peers whose last confirmation is older than ten minutes.
            PEERS.entrySet().removeIf(entry -> !entry.getValue().presence.available(now)
                    && now - entry.getValue().presence.lastConfirmedMs() > 600_000
                    && !entry.getValue().presence.probing);
            Map<String, List<Peer>> byNode = new LinkedHashMap<>();
            for (Peer peer : PEERS.values()) {
                // Entries without a valid node identity each form their own group, keyed by
                // address.
                byNode.computeIfAbsent(DiscoveryWire.identity(peer.nodeId)
                        ? peer.nodeId : "legacy:" + peer.address,
                        ignored -> new ArrayList<>()).add(peer);
            }
            // Forgets primaries and ordering state for groups that have no entries left.
            PRIMARY.keySet().retainAll(byNode.keySet());
            ORDER.nodes.keySet().retainAll(byNode.keySet());
            for (Map.Entry<String, List<Peer>> group : byNode.entrySet()) {
                try {
                    String previous = PRIMARY.get(group.getKey());
                    Peer preserved = null;
                    // The previous primary is the starting choice when it is still listed. The
                    // strict comparison means ties keep it, so the reported route does not flip
                    // between equal addresses.
                    for (Peer peer : group.getValue()) {
                        if (peer.address.equals(previous)) preserved = peer;
                    }
                    Peer selected = preserved;
                    for (Peer candidate : group.getValue()) {
                        // Example: a preserved IPv6 primary ranked 1 loses to an IPv4 entry ranked
                        // 0. An IPv4 entry with a recent TCP failure ranks 2 and does not displace
                        // the IPv6 primary.
                        if (selected == null
                                || routeRank(candidate, now) < routeRank(selected, now)) {
                            selected = candidate;
                        }
                    }
                    if (selected == null) continue;
                    PRIMARY.put(group.getKey(), selected.address);
                    JSONArray addresses = new JSONArray();
                    for (Peer candidate : group.getValue()) addresses.put(candidate.address);
                    result.put(new JSONObject()
                            .put("id", group.getKey())
                            .put("node_id", selected.nodeId)
                            .put("instance_id", selected.instanceId)
                            .put("addresses", addresses)
                            .put("name", selected.name)
                            .put("address", selected.address)
                            .put("discovery_binary", selected.binary)
                            .put("discovery_sequence", selected.sequence)
                            .put("port", selected.port)
                            .put("age_ms", now - selected.lastSeenMs)
                            .put("display", selected.display)
                            .put("wall_busy", selected.wallBusy)
                            .put("sending", selected.sending)
                            .put("cast_count", selected.castCount)
                            .put("screen_request_state", selected.screenRequestState)
                            .put("available", selected.presence.available(now))
                            .put("presence", selected.presence.state(now))
                            .put("http_age_ms", selected.presence.lastHttpMs > 0
                                    ? now - selected.presence.lastHttpMs
                                    : JSONObject.NULL)
                            .put("debug_ignored_beacons", selected.debugIgnored)
                            .put("debug_ignore_remaining_ms",
                                    Math.max(0, selected.debugIgnoreUntil - now))
                            .put("probe_failures", selected.presence.consecutiveFailures));
                    // Added separately, after the main object has been appended.
                    result.getJSONObject(result.length() - 1)
                            .put("last_probe_result", selected.lastProbeResult);
                } catch (Exception ignored) {}
            }
        }
        return result;
    }

    /**
     * Lower is better. Available IPv4 ranks 0 and IPv6 ranks 1; a TCP failure newer than the last
     * HTTP success within 12 s makes these 2 and 3; unavailable entries rank 4 for IPv4 and 5 for
     * IPv6 regardless of failures.
     */
    private static int routeRank(Peer peer, long now) {
        int rank = peer.address.indexOf(':') >= 0 ? 1 : 0;
        if (!peer.presence.available(now)) return 4 + rank;
        // A TCP failure newer than the last HTTP success downranks the route for a while.
        if (peer.lastTcpFailure > peer.presence.lastHttpMs
                && now - peer.lastTcpFailure < 12_000) rank += 2;
        return rank;
    }

    /**
     * First builds a bitmask per node of the available transports, 1 for IPv4 and 2 for IPv6, so 3
     * means both. It then queues a probe for each idle peer on port 48810 when presence says it is
     * due, after a fresh TCP failure once 3 s have passed since the last attempt, or for
     * dual-transport nodes every 12 s.
     */
    private static void scheduleProbes() {
        long now = android.os.SystemClock.elapsedRealtime();
        synchronized (PEERS) {
            Map<String, Integer> transports = new HashMap<>();
            for (Peer peer : PEERS.values()) {
                if (DiscoveryWire.identity(peer.nodeId) && peer.presence.available(now)) {
                    transports.merge(peer.nodeId, peer.address.indexOf(':') < 0 ? 1 : 2, (a, b) -> a | b);
                }
            }
            for (Peer peer : PEERS.values()) {
                // Peers advertising any other port are never probed here, and a peer already being
                // probed is skipped.
                if (peer.port != 48810 || peer.presence.probing) continue;
                boolean dual = transports.getOrDefault(peer.nodeId, 0) == 3;
                if (peer.presence.due(now)
                        || peer.lastTcpFailure > peer.presence.lastHttpMs
                                && now - peer.presence.lastAttemptMs >= 3_000
                        // Peers available over both IPv4 and IPv6 are re-verified at a slower
                        // cadence.
                        || dual && now - peer.presence.lastAttemptMs >= 12_000) {
                    // The confirmation time from begin is handed back to finish with the result. A
                    // full queue is reported back through rejected().
                    long confirmedAtBeginMs = peer.presence.begin(now);
                    try {
                        // The lambda captures the Peer object itself. probe() discards the result
                        // if that object is no longer the entry for its address.
                        probes.execute(() -> probe(peer, confirmedAtBeginMs));
                    } catch (RejectedExecutionException ignored) {
                        peer.presence.rejected();
                    }
                }
            }
        }
    }

    /**
     * Runs on a pool thread with a 1.5 s timeout. Success requires the presence schema, a matching
     * port and, when a node id is known, a matching node id. An exception's class and message
     * become the recorded error, cut to 120 characters.
     */
    private static void probe(Peer peer, long confirmedAtBeginMs) {
        JSONObject identity = null;
        String error = "INVALID_PRESENCE_IDENTITY";
        try {
            identity = RelayNetworkClient.jsonOwned(peer.address, "GET", "/api/presence",
                    null, null, 1500, new RelayNetworkClient.ControlScope());
        } catch (Exception exception) {
            error = exception.getClass().getSimpleName() + ":" + exception.getMessage();
            if (error.length() > 120) error = error.substring(0, 120);
        }
        long now = android.os.SystemClock.elapsedRealtime();
        synchronized (PEERS) {
            // If the entry was replaced or removed during the request, the result is dropped
            // without touching the table.
            if (PEERS.get(peer.address) != peer) return;
            boolean success = identity != null
                    && "flexgo-presence/1".equals(identity.optString("schema"))
                    && identity.optInt("port") == peer.port
                    && (peer.nodeId.isEmpty() || identity.optString("node_id", peer.nodeId)
                            .equals(peer.nodeId));
            peer.presence.finish(now, success, confirmedAtBeginMs);
            peer.lastProbeResult = success ? "HTTP_VALID" : error;
            if (success) {
                probeSuccess++;
                // This may swap the entry for a new-instance replacement at the same address.
                updatePresenceMetadata(peer, identity, now);
            } else {
                peer.lastTcpFailure = now;
                probeFailure++;
            }
        }
    }

    /**
     * Re-probes one known endpoint and reports whether it currently advertises an identity
     * invitation.
     */
    static boolean refreshInvitation(String address) {
        // Uses the same 1.5 s timeout as background probes, with a fresh control scope.
        return refreshInvitation(address, 1500,
                new RelayNetworkClient.ControlScope());
    }

    /**
     * Same as above, with the caller's timeout and control scope.
     */
    static boolean refreshInvitation(String address, int timeoutMs, RelayNetworkClient.ControlScope scope) {
        // The PEERS lock is released during the HTTP call, and the entry's identity is checked
        // again afterwards, so a replacement made meanwhile yields false. A failure records
        // lastTcpFailure, which lowers the route's rank and makes scheduleProbes retry after 3 s.
        Peer peer;
        synchronized (PEERS) {
            peer = PEERS.get(address);
            if (peer == null || peer.port != 48810) return false;
        }
        JSONObject response;
        try {
            response = RelayNetworkClient.jsonOwned(address, "GET", "/api/presence",
                    null, null, timeoutMs, scope);
        } catch (Exception failure) {
            synchronized (PEERS) {
                if (PEERS.get(address) == peer) {
                    peer.lastTcpFailure = android.os.SystemClock.elapsedRealtime();
                }
            }
            return false;
        }
        synchronized (PEERS) {
            if (PEERS.get(address) != peer || response == null
                    || !"flexgo-presence/1".equals(response.optString("schema"))
                    || response.optInt("port") != peer.port
                    || !peer.nodeId.isEmpty() && !response.optString("node_id", peer.nodeId)
                    .equals(peer.nodeId)) return false;
            long now = android.os.SystemClock.elapsedRealtime();
            // Counts as an HTTP confirmation. Unlike probe(), it neither calls finish on presence
            // nor bumps the success counter.
            peer.presence.lastHttpMs = now;
            peer.presence.consecutiveFailures = 0;
            // The answer comes from the entry that updatePresenceMetadata returns, which may be a
            // new-instance replacement.
            return updatePresenceMetadata(peer, response, now).identityInvitation != null;
        }
    }

    /**
     * The caller holds the PEERS lock. It applies an HTTP presence reply in order: an ordering
     * check, replacement of the entry when the instance differs, a sender-time check, then
     * overwriting the fields and copying them to sibling addresses. It returns the entry now
     * stored at the address, or the unchanged entry when the reply is rejected.
     */
    private static Peer updatePresenceMetadata(Peer peer, JSONObject response, long now) {
        long senderObservedMs = response.optLong("observed_elapsed_ms", 0);
        String incomingInstance = response.optString("instance_id", peer.instanceId);
        // A negative observed time rejects the reply before any ordering state is touched.
        if (senderObservedMs < 0) return peer;
        String incomingNode = response.optString("node_id", peer.nodeId);
        if (DiscoveryWire.identity(incomingNode) && DiscoveryWire.identity(incomingInstance)) {
            // HTTP replies are ordered as JSON direct probes with sequence 0.
            DiscoveryOrder.Decision order = ORDER.accept(
                    incomingNode, incomingInstance,
                    response.optLong("boot_generation"), 0, senderObservedMs,
                    peer.address, now, false, true);
            if (order == DiscoveryOrder.Decision.RETIRED
                    || order == DiscoveryOrder.Decision.OLD) return peer;
        }
        if (!incomingInstance.isEmpty() && !incomingInstance.equals(peer.instanceId)) {
            // A HTTP identity is stronger than multicast evidence. Do not wait for expiry: the
            // superseded process is dropped immediately.
            if (!incomingNode.isEmpty()) {
                PEERS.entrySet().removeIf(entry -> entry.getValue().nodeId.equals(incomingNode)
                        && !entry.getValue().instanceId.equals(incomingInstance));
            }
            // The replacement starts with no invitation, not busy and zero casts. The display is
            // null when the reply has none. The fields below then fill these in if the sender time
            // is accepted.
            Peer replacement = new Peer(peer.address,
                    response.optString("name", peer.name), peer.port, now,
                    response.optJSONObject("display"), null, false, 0,
                    response.optString("node_id", peer.nodeId), incomingInstance);
            // Carries over the multicast age and the ignore counters, but presence history
            // restarts from this HTTP confirmation.
            replacement.lastSeenMs = peer.lastSeenMs;
            replacement.presence.lastBeaconMs = 0;
            replacement.presence.lastHttpMs = now;
            replacement.debugIgnoreUntil = peer.debugIgnoreUntil;
            replacement.debugIgnored = peer.debugIgnored;
            replacement.lastProbeResult = "HTTP_VALID_NEW_INSTANCE";
            PEERS.put(peer.address, replacement);
            peer = replacement;
        }
        // If PeerAdvertisementOrder does not accept this observed time against the stored stamp,
        // the fields stay as they are.
        if (!PeerAdvertisementOrder.accepts(peer.senderStamp, senderObservedMs)) return peer;
        peer.senderStamp = senderObservedMs;
        peer.name = response.optString("name", peer.name);
        String confirmedInvitation = response.optString("identity_invitation", "");
        peer.identityInvitation = confirmedInvitation.matches("[0-9a-f]{64}")
                ? confirmedInvitation : null;
        peer.invitationSeenMs = peer.identityInvitation != null ? now : 0;
        // The display is replaced only when present. The other fields fall back to false or 0 when
        // missing.
        if (response.optJSONObject("display") != null) {
            peer.display = response.optJSONObject("display");
        }
        peer.wallBusy = response.optBoolean("wall_busy");
        peer.sending = response.optBoolean("sending");
        peer.castCount = Math.max(0, response.optInt("cast_count", 0));
        peer.screenRequestState = response.optInt("screen_request_state");
        propagateConfirmedMetadata(peer, PEERS.values());
        return peer;
    }

    /**
     * Does nothing unless the source has both a node id and an instance id. It copies the source's
     * fields to every other entry of the same node and instance whose stamp is not newer: with a
     * source stamp of 500, an entry at 500 is overwritten and one at 600 is kept. The binary flag,
     * sequence, receiver limit and presence are not copied.
     */
    static void propagateConfirmedMetadata(Peer source, Iterable<Peer> peers) {
        if (source.nodeId.isEmpty() || source.instanceId.isEmpty()) return;
        for (Peer peer : peers) {
            if (peer == source || !peer.nodeId.equals(source.nodeId)
                    || !peer.instanceId.equals(source.instanceId)
                    // Equal sender clocks allow a confirmed update to replace the projection on
                    // another address of the same instance.
                    || peer.senderStamp > source.senderStamp) continue;
            peer.name = source.name;
            peer.senderStamp = source.senderStamp;
            peer.display = source.display;
            peer.identityInvitation = source.identityInvitation;
            peer.invitationSeenMs = source.invitationSeenMs;
            peer.wallBusy = source.wallBusy;
            peer.sending = source.sending;
            peer.castCount = source.castCount;
            peer.screenRequestState = source.screenRequestState;
        }
    }

    /**
     * Counters are read under the PEERS lock, and the arrival window under its own monitor. Header
     * estimate example: sendCount 10, sentIpv6 4, sendBytes 3000 and sentIpv6Bytes 800 give 2200 +
     * 6 × 28 = 2368 for IPv4 and 800 + 4 × 48 = 992 for IPv6.
     */
    static JSONObject snapshot() {
        JSONObject result = new JSONObject();
        try {
            synchronized (PEERS) {
                result.put("running", running)
                        .put("peers", PEERS.size())
                        .put("advertisements_sent", sendCount)
                        .put("beacons_received", receiveCount)
                        .put("http_success", probeSuccess)
                        .put("http_failed", probeFailure)
                        .put("binary_version", 1)
                        .put("interval_ms", intervalMs)
                        .put("payload_bytes_sent", sendBytes)
                        .put("payload_bytes_received", receiveBytes)
                        .put("datagrams_received", datagramsReceived)
                        // IPv6+UDP headers add 48 bytes per datagram and IPv4+UDP headers 28.
                        // Link framing and airtime are not counted.
                        .put("estimated_ipv4_udp_bytes_sent",
                                sendBytes - sentIpv6Bytes + (sendCount - sentIpv6) * 28)
                        .put("estimated_ipv6_udp_bytes_sent",
                                sentIpv6Bytes + sentIpv6 * 48)
                        .put("wire_estimate_scope", "UDP_IP_HEADERS_ONLY_NOT_LINK_OR_AIRTIME")
                        .put("legacy_json_sent", legacySent)
                        .put("invalid_packets", invalidPackets)
                        .put("stale_packets", stalePackets);
            }
            // Copied into a local, since stop() may null the field at any time.
            DiscoveryArrivalWindow window = arrivalWindow;
            if (window != null) synchronized (window) {
                JSONArray rows = new JSONArray();
                for (Map.Entry<String, DiscoveryArrivalWindow.Row> entry : window.rows.entrySet()) {
                    DiscoveryArrivalWindow.Row row = entry.getValue();
                    JSONArray gates = new JSONArray();
                    JSONArray arrivals = new JSONArray();
                    for (int index = 0; index < row.gates.length; index++) {
                        gates.put(row.gates[index]);
                        // A zero arrival is reported as null, meaning nothing was recorded for
                        // that gate.
                        arrivals.put(row.arrivals[index] == 0
                                ? JSONObject.NULL : row.arrivals[index]);
                    }
                    rows.put(new JSONObject()
                            .put("node_id", entry.getKey())
                            .put("gates_ms", gates)
                            .put("first_arrivals_ms", arrivals)
                            .put("full_records", row.records)
                            .put("request_records", row.requestRecords));
                }
                result.put("arrival_window", new JSONObject()
                        .put("start_ms", window.startMs)
                        .put("end_ms", window.endMs)
                        .put("scope", "NEXT_ACCEPTED_COMPLETE_BINARY_SELF_AFTER_FUTURE_LOCAL_GATE_MIXED_EVENT_AND_PERIODIC_NOT_JOIN_OR_RTT")
                        .put("rows", rows));
            }
            return result;
        } catch (JSONException ignored) {
            // A JSON failure returns whatever fields were already filled in.
            return result;
        }
    }

    /**
     * Returns a fixed rejection object, whatever the arguments.
     */
    static JSONObject debugIgnore(String address, long requestedMs, String scopeNodeId)
            throws JSONException {
        // Always rejected.
        return new JSONObject().put("ok", false).put("state", "INVALID_PRESENCE_SCOPE");
    }

    static String identityInvitation(String address) { return identityInvitation(address, null); }

    /**
     * Returns null when the address is unknown, currently unavailable or advertises a port other
     * than 48810.
     */
    static String identityInvitation(String address, String requestedIdentity) {
        long now = android.os.SystemClock.elapsedRealtime();
        synchronized (PEERS) {
            Peer peer = PEERS.get(address);
            if (peer == null || !peer.presence.available(now)
                    || peer.port != 48810) return null;
            return invitationForInstallation(requestedIdentity, peer.nodeId,
                    peer.identityInvitation);
        }
    }

    static String invitationForInstallation(
            String requestedIdentity, String confirmedIdentity, String currentInvitation) {
        // A null requested identity matches any peer. Otherwise it must equal the confirmed node
        // id: asking for node A at an address confirmed as node B yields null.
        if (requestedIdentity != null && !requestedIdentity.equals(confirmedIdentity)) return null;
        return currentInvitation;
    }

    /**
     * Replaces the saved set with the addresses of every port-48810 peer. The set is collected
     * under the lock, and apply writes it asynchronously.
     */
    private static void rememberHints() {
        android.content.Context context = MainActivity.appContext();
        if (context == null || !running) return;
        Set<String> addresses = new LinkedHashSet<>();
        synchronized (PEERS) {
            for (Peer peer : PEERS.values()) {
                if (peer.port == 48810) addresses.add(peer.address);
            }
        }
        context.getSharedPreferences("flexgo_discovery_hints", android.content.Context.MODE_PRIVATE)
                .edit().putStringSet("addresses", addresses).apply();
    }

    /**
     * Queues one presence request per saved unicast address. A rejected execute skips only that
     * address. Each task checks that its socket is still current both before and after the
     * request.
     */
    private static void restoreHints(DatagramSocket active) {
        android.content.Context context = MainActivity.appContext();
        if (context == null) return;
        Set<String> saved = context.getSharedPreferences(
                        "flexgo_discovery_hints", android.content.Context.MODE_PRIVATE)
                .getStringSet("addresses", Collections.emptySet());
        for (String address : saved) if (LanIp.unicast(address)) try {
            // A valid presence reply from a saved address is handled like a direct probe.
            probes.execute(() -> {
                if (!running || socket != active) return;
                try {
                    JSONObject presence = RelayNetworkClient.jsonOwned(address, "GET",
                            "/api/presence", null, null, 1500, new RelayNetworkClient.ControlScope());
                    if (running && socket == active && "flexgo-presence/1".equals(
                            presence.optString("schema"))) {
                        // Only after the schema is rewritten does the reply pass handle()'s schema
                        // check. It then enters as a direct probe from the saved address.
                        presence.put("schema", "evvevel-relay-beacon/1");
                        byte[] bytes = presence.toString().getBytes(StandardCharsets.UTF_8);
                        DatagramPacket synthetic = new DatagramPacket(
                                bytes, bytes.length, InetAddress.getByName(address), PORT);
                        handle(synthetic, true);
                    }
                } catch (Exception ignored) {}
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Called from handle() with the PEERS lock held. For a known entry, it re-probes that object
     * only when it is idle and its last attempt is at least 1 s old. For an unknown address, it
     * asks for a presence reply and feeds it back through handle() as a direct probe.
     */
    private static void probeCandidate(String address, Peer confirmed) {
        if (confirmed != null) {
            long now = android.os.SystemClock.elapsedRealtime();
            if (!confirmed.presence.probing && now - confirmed.presence.lastAttemptMs >= 1_000) {
                long confirmedAtBeginMs = confirmed.presence.begin(now);
                try { probes.execute(() -> probe(confirmed, confirmedAtBeginMs)); }
                catch (RejectedExecutionException ignored) {
                    confirmed.presence.rejected();
                }
            }
            return;
        }
        // Captures the current socket, so the task does nothing once stop() or a restart replaces
        // it.
        DatagramSocket active = socket;
        try {
            probes.execute(() -> {
                if (!running || socket != active) return;
                try {
                    JSONObject presence = RelayNetworkClient.jsonOwned(address, "GET",
                            "/api/presence", null, null, 1500, new RelayNetworkClient.ControlScope());
                    if (running && socket == active && "flexgo-presence/1".equals(
                            presence.optString("schema"))) {
                        presence.put("schema", "evvevel-relay-beacon/1");
                        byte[] bytes = presence.toString().getBytes(StandardCharsets.UTF_8);
                        DatagramPacket synthetic = new DatagramPacket(
                                bytes, bytes.length, InetAddress.getByName(address), PORT);
                        handle(synthetic, true);
                    }
                } catch (Exception ignored) {}
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * One address's view of a remote node. Address, port, node id and instance id are final, so
     * any change to them replaces the entry in PEERS. The mutable fields are written while the
     * PEERS lock is held.
     */
    static final class Peer {
        final String address;
        String name;
        final int port;
        /**
         * Elapsed time of the last multicast beacon from this address. Direct probes leave it
         * unchanged.
         */
        long lastSeenMs;
        final String nodeId;
        final String instanceId;
        final PeerPresence presence;
        JSONObject display;
        String identityInvitation;
        long invitationSeenMs;
        boolean wallBusy;
        boolean sending;
        int castCount;
        /**
         * Either "HTTP_VALID", a new-instance marker, or a shortened exception description from
         * the last probe.
         */
        String lastProbeResult = "NOT_PROBED";
        /**
         * Set once a binary record arrives and never cleared by handle(). While an available peer
         * has it false, outgoing beacons include the JSON copy.
         */
        boolean binary;
        long sequence;
        /**
         * Sender's observed elapsed time from the last applied metadata, used to order HTTP and
         * multicast updates.
         */
        long senderStamp;
        int receiverLimit = 16;
        /**
         * Elapsed time of the last failed HTTP attempt. It is compared with the last HTTP success
         * when ranking routes and scheduling retries.
         */
        long lastTcpFailure;
        int screenRequestState;
        // Beacons dropped on purpose and until when; debugIgnore refuses every request, so these stay 0.
        int debugIgnored;
        long debugIgnoreUntil;

        Peer(String address, String name, int port, long lastSeenMs,
                JSONObject display, String invitation) {
            // Defaults to not busy and zero casts.
            this(address, name, port, lastSeenMs, display, invitation, false, 0);
        }

        Peer(String address, String name, int port, long lastSeenMs,
                JSONObject display, String invitation, boolean wallBusy, int castCount) {
            // Empty node and instance ids make this entry its own legacy group in peers() and
            // exclude it from metadata propagation.
            this(address, name, port, lastSeenMs, display, invitation, wallBusy, castCount,
                    "", "");
        }

        Peer(String address, String name, int port, long lastSeenMs,
                JSONObject display, String invitation, boolean wallBusy, int castCount,
                String nodeId, String instanceId) {
            this.address = address;
            this.name = name;
            this.port = port;
            this.lastSeenMs = lastSeenMs;
            this.nodeId = nodeId;
            this.instanceId = instanceId;
            // Each peer tracks its own presence state.
            this.presence = new PeerPresence(lastSeenMs);
            this.display = display;
            this.identityInvitation = invitation;
            // The invitation time is 0 when there is no invitation, otherwise the creation time.
            this.invitationSeenMs = invitation == null ? 0 : lastSeenMs;
            this.wallBusy = wallBusy;
            this.castCount = castCount;
        }
    }

    /**
     * Returns a fixed rejection object, whatever the arguments.
     */
    static JSONObject debugArrivalWindow(long requestedMs, String scopeNodeId) throws JSONException {
        // Always rejected.
        return new JSONObject().put("ok", false).put("state", "INVALID_DISCOVERY_SAMPLE_SCOPE");
    }

    /**
     * Returns a fixed rejection object, so intervalMs is not changed here.
     */
    static JSONObject debugInterval(long requestedMs, long requestedWindowMs, String scopeNodeId)
            throws JSONException {
        // Always rejected.
        return new JSONObject().put("ok", false).put("state", "INVALID_DISCOVERY_INTERVAL_SCOPE");
    }

}
