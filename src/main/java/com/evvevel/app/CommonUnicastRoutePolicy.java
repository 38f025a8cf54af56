/*
 * Decides whether audio to a single peer may use UDP unicast or must stay on a common group route
 * (broadcast or multicast). Static helpers build the unicast capability advertisement, parse a
 * peer's advertised endpoint against the local address and check which routes an audio description
 * accepts. The synchronized evaluate call keeps state across calls: the cohort of peer tokens, the
 * selected token and endpoint, feedback and UDP counter baselines, and a suppression flag. permits
 * and permitsCurrent recheck a unicast peer against the state left by evaluate, so they only pass
 * after evaluate has selected that peer.
 */
package com.evvevel.app;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.IdentityHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class CommonUnicastRoutePolicy {
    static final String CAPABILITY = "common_unicast_v1";
    static final String UNICAST = "udp-unicast";
    static final String ROUTE_VERSION = "common_route_version";

    /**
     * An endpoint is valid only for a unicast IPv4 address and a port of exactly 48767 through the
     * package constructor, or any port from 1024 to 65535 when built as isolated by parseIsolated.
     */
    static final class Endpoint {
        final InetAddress address;
        final int port;
        final boolean valid;

        Endpoint(InetAddress address, int port) {
            this(address, port, false);
        }

        private Endpoint(InetAddress address, int port, boolean isolated) {
            this.address = address;
            this.port = port;
            valid = unicast(address) && (isolated
                    ? (port >= 1_024 && port <= 65_535)
                    : port == 48_767);
        }

        /**
         * Returns false whenever either address is null, so an endpoint with a null address never
         * matches, not even itself.
         */
        boolean same(Endpoint other) {
            return other != null && address != null && other.address != null
                    && port == other.port && address.equals(other.address);
        }
    }

    /**
     * Snapshot of one peer supplied by the caller; times are in milliseconds on the same clock as
     * the now passed to evaluate, and token is compared by reference.
     */
    static final class Peer {
        final Object token;
        final Endpoint endpoint;
        final boolean confirmed;
        final long connectedMs;
        final long feedbackMs;
        final long udpPackets;
        final boolean localBusy;

        Peer(Object token, Endpoint endpoint, boolean confirmed,
             long connectedMs, long feedbackMs, long udpPackets,
             boolean localBusy) {
            this.token = token;
            this.endpoint = endpoint;
            this.confirmed = confirmed;
            this.connectedMs = connectedMs;
            this.feedbackMs = feedbackMs;
            this.udpPackets = udpPackets;
            this.localBusy = localBusy;
        }
    }

    static final class Decision {
        final String route;
        final Peer peer;
        final String reason;

        Decision(String route, Peer peer, String reason) {
            this.route = route;
            this.peer = peer;
            this.reason = reason;
        }
    }

    /**
     * Keyed by reference identity, so two equal but distinct token objects count as different
     * members.
     */
    private final IdentityHashMap<Object, Boolean> cohort = new IdentityHashMap<>();
    private Object selected;
    private Endpoint selectedEndpoint;
    /**
     * The value -1 marks these baselines as unset.
     */
    private long lastNow = -1;
    private long lastFeedback = -1;
    private long lastUdp = -1;
    private long zeroSince = -1;
    private int zeroSamples;
    private boolean suppressed;
    private String reason = "group-initial";

    /**
     * Rejects non-IPv4, wildcard, loopback and multicast addresses and the all-ones address
     * 255.255.255.255.
     */
    private static boolean unicast(InetAddress address) {
        if (!(address instanceof Inet4Address) || address.isAnyLocalAddress()
                || address.isLoopbackAddress() || address.isMulticastAddress()) return false;
        byte[] b = address.getAddress();
        return (b[0] & 255) != 255 || (b[1] & 255) != 255
                || (b[2] & 255) != 255 || (b[3] & 255) != 255;
    }

    /**
     * Returns null instead of throwing when not capable or the address or port is unsuitable; the
     * object has exactly the three keys that parse demands.
     */
    static JSONObject advertisement(
            InetAddress address, int port, boolean capable) throws JSONException {
        if (!capable || !unicast(address) || port != 48_767) return null;
        return new JSONObject().put("enabled", true)
                .put("address", address.getHostAddress())
                .put("port", port);
    }

    /**
     * The advertised address string must equal the local address's text form, and the endpoint is
     * built from local. A non-integral port such as 48767.0 is rejected, and any exception, for
     * example from a missing key, yields null.
     */
    static Endpoint parse(JSONObject peer, InetAddress local) {
        try {
            JSONObject u = peer == null ? null : peer.optJSONObject(CAPABILITY);
            if (u == null || u.length() != 3 || !Boolean.TRUE.equals(u.get("enabled"))
                    || !(u.get("address") instanceof String) || !unicast(local)
                    || !local.getHostAddress().equals(u.getString("address"))) return null;
            Object port = u.get("port");
            if (!(port instanceof Byte) && !(port instanceof Short)
                    && !(port instanceof Integer) && !(port instanceof Long)) return null;
            return ((Number) port).longValue() == 48_767L
                    ? new Endpoint(local, 48_767) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The top-level receive port must lie in 1024..65535 and equal the advertised port; for
     * example 50000 and 50000 give a valid isolated endpoint, while 50000 and 48767 give null. The
     * int cast cannot overflow after the range check.
     */
    static Endpoint parseIsolated(JSONObject peer, InetAddress local) {
        try {
            Object rawPort = peer == null ? null : peer.opt("udp_receive_port");
            if (!(rawPort instanceof Byte) && !(rawPort instanceof Short)
                    && !(rawPort instanceof Integer) && !(rawPort instanceof Long)) return null;
            long port = ((Number) rawPort).longValue();
            if (port < 1_024 || port > 65_535) return null;
            JSONObject u = peer.optJSONObject(CAPABILITY);
            if (u == null || u.length() != 3 || !Boolean.TRUE.equals(u.get("enabled"))
                    || !(u.get("address") instanceof String) || !unicast(local)
                    || !local.getHostAddress().equals(u.getString("address"))) return null;
            Object advPort = u.opt("port");
            if ((!(advPort instanceof Byte) && !(advPort instanceof Short)
                    && !(advPort instanceof Integer) && !(advPort instanceof Long))
                    || ((Number) advPort).longValue() != port) return null;
            return new Endpoint(local, (int) port, true);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * True only when the response echoes, as an integral JSON number, the port of a valid
     * requested endpoint.
     */
    static boolean isolatedPortMatches(JSONObject response, Endpoint requested) {
        Object raw = response == null ? null : response.opt("udp_receive_port");
        return requested != null && requested.valid
                && (raw instanceof Byte || raw instanceof Short
                || raw instanceof Integer || raw instanceof Long)
                && ((Number) raw).longValue() == requested.port;
    }

    /**
     * Broadcast and multicast are accepted whatever was requested; unicast only when it was
     * requested and the route version is the integer 1. A missing transport reads as an empty
     * string and is refused.
     */
    static boolean acceptsRoute(JSONObject audio, boolean requested) {
        if (audio == null) return false;
        String route = audio.optString("transport", "");
        if ("udp-broadcast".equals(route) || "udp-multicast".equals(route)) {
            return true;
        }
        Object version = audio.opt(ROUTE_VERSION);
        return UNICAST.equals(route) && requested
                && (version instanceof Byte || version instanceof Short
                || version instanceof Integer || version instanceof Long)
                && ((Number) version).longValue() == 1L;
    }

    /**
     * Display label for a transport; null or unknown values get the waiting label.
     */
    static String label(String transport) {
        if (UNICAST.equals(transport)) return "单播";
        if ("udp-multicast".equals(transport)) return "公共组播";
        if ("udp-broadcast".equals(transport)) return "公共广播";
        return "等待传输";
    }

    /**
     * Example: connectedMs 10000, feedbackMs 13000, now 14000 passes, since the connection is 4000
     * ms old and the feedback 1000 ms old; now 9000 fails because it precedes the connection.
     */
    private static boolean eligible(Peer p, long now) {
        return p != null && p.token != null && p.endpoint != null && p.endpoint.valid
                && p.confirmed && p.udpPackets >= 0L && p.connectedMs >= 0L
                && now >= p.connectedMs && now - p.connectedMs >= 4_000L
                && p.feedbackMs > 0L && now >= p.feedbackMs && now - p.feedbackMs <= 3_500L;
    }

    private void clearZero() {
        zeroSince = -1;
        zeroSamples = 0;
    }

    // Falls back to the group route; a set suppression lasts until the cohort changes.
    private Decision group(String fallback, String why, boolean once) {
        // The OR means a call with once false never clears an earlier suppression.
        suppressed |= once;
        selected = null;
        selectedEndpoint = null;
        clearZero();
        reason = why;
        return new Decision(fallback, null, why);
    }

    synchronized Decision evaluate(long now, String fallback,
                                   boolean audible, List<Peer> peers) {
        // Checked before any state changes, so a bad fallback leaves the policy untouched.
        if (!"udp-broadcast".equals(fallback)
                && !"udp-multicast".equals(fallback)) {
            throw new IllegalArgumentException("One existing common group fallback required");
        }
        IdentityHashMap<Object, Boolean> current = new IdentityHashMap<>();
        boolean distinct = true;
        // A null peer, a null token or a repeated token marks the list ambiguous.
        for (Peer p : peers) {
            if (p == null || p.token == null || current.put(p.token, Boolean.TRUE) != null) {
                distinct = false;
            }
        }
        // Any size difference or unseen token resets suppression, selection and counters for the
        // new cohort.
        boolean cohortChanged = current.size() != cohort.size();
        for (Object token : current.keySet()) cohortChanged |= !cohort.containsKey(token);
        if (cohortChanged) {
            cohort.clear();
            cohort.putAll(current);
            suppressed = false;
            selected = null;
            selectedEndpoint = null;
            lastUdp = lastFeedback = -1;
            clearZero();
        }
        // The selected != null argument is evaluated before group clears the selection, so a
        // backward clock suppresses only while a peer was selected.
        if (now < lastNow) {
            lastNow = now;
            return group(fallback, "clock-reversed", selected != null);
        }
        lastNow = now;
        // Unicast needs exactly one distinct peer; an empty list falls back as
        // not-unique-authorized.
        if (!distinct || peers.size() != 1) {
            return group(fallback, distinct ? "not-unique-authorized" : "ambiguous-cohort", false);
        }
        Peer p = peers.get(0);
        // Losing eligibility while selected suppresses unicast until the cohort changes.
        if (!eligible(p, now)) return group(fallback, "endpoint-or-freshness-unproven", selected != null);
        if (suppressed) return group(fallback, "cohort-unicast-suppressed", false);
        if (selected == p.token && !p.endpoint.same(selectedEndpoint)) {
            return group(fallback, "current-endpoint-replaced", true);
        }
        // A new selection takes this call's counters as baselines and returns unicast at once,
        // without a progress check.
        if (selected != p.token || !p.endpoint.same(selectedEndpoint)) {
            selected = p.token;
            selectedEndpoint = p.endpoint;
            lastFeedback = p.feedbackMs;
            lastUdp = p.udpPackets;
            clearZero();
            reason = "unique-confirmed-current-endpoint";
            return new Decision(UNICAST, p, reason);
        }
        // Either counter moving backward suppresses unicast for this cohort.
        if (p.feedbackMs < lastFeedback || p.udpPackets < lastUdp) {
            return group(fallback, "feedback-or-UDP-counter-reversed", true);
        }
        // Only audible, non-busy periods are checked for stalled UDP. Each newer feedback
        // timestamp without a UDP increase is a zero sample; samples at 1000, 1600 and 2500 give
        // 1500 ms and three samples, so unicast is dropped and suppressed.
        if (audible && !p.localBusy) {
            if (p.feedbackMs > lastFeedback) {
                lastFeedback = p.feedbackMs;
                if (p.udpPackets > lastUdp) {
                    lastUdp = p.udpPackets;
                    clearZero();
                } else {
                    if (zeroSince < 0) zeroSince = now;
                    zeroSamples++;
                    if (now - zeroSince >= 1_500L && zeroSamples >= 3) {
                        return group(fallback, "sustained-no-new-unicast-UDP", true);
                    }
                }
            }
        } else {
            // While silent or busy the baselines follow the peer, so idle time never counts as a
            // stall.
            clearZero();
            lastFeedback = p.feedbackMs;
            lastUdp = p.udpPackets;
        }
        reason = "unique-confirmed-current-endpoint";
        return new Decision(UNICAST, p, reason);
    }

    /**
     * A null peer or any count other than one is refused before delegating.
     */
    synchronized boolean permits(Peer route, List<Peer> peers, long now) {
        if (peers.size() != 1) return false;
        Peer p = peers.get(0);
        return p != null && permitsCurrent(route, peers.size(), p.token, p.endpoint,
                p.confirmed, p.connectedMs, p.feedbackMs, p.udpPackets, now);
    }

    /**
     * Repeats the eligibility limits and also requires the route to be the selected token and
     * endpoint, no suppression, no clock reversal since evaluate, and counters not behind their
     * baselines; it changes no state.
     */
    synchronized boolean permitsCurrent(
            Peer route, int peerCount, Object memberToken, Endpoint endpoint,
            boolean confirmed, long connectedMs, long feedbackMs, long udpPackets, long now) {
        return !suppressed && route != null && route.endpoint != null && peerCount == 1
                && memberToken != null && selected == memberToken
                && memberToken == route.token && route.endpoint.same(selectedEndpoint)
                && endpoint != null && endpoint.valid && endpoint.same(route.endpoint)
                && confirmed && now >= lastNow && connectedMs >= 0L && now >= connectedMs
                && now - connectedMs >= 4_000L && feedbackMs > 0L && now >= feedbackMs
                && now - feedbackMs <= 3_500L && feedbackMs >= lastFeedback
                && udpPackets >= lastUdp && udpPackets >= 0L;
    }

    /**
     * Last reason recorded by evaluate, or group-initial before any call.
     */
    synchronized String reason() {
        return reason;
    }
}
