/*
 * Gates a debug replay on a fixed cohort of peers whose feedback is fresh. arm checks a snapshot
 * of peers: it must have exactly the expected count, distinct token objects, distinct non-empty
 * addresses and fresh feedback. If it passes, arm records each token with its address and marks
 * the policy armed. Each later observe call compares a new snapshot against that record and
 * latches a cancellation reason on the first mismatch. Once a reason is set it is never cleared,
 * so allowed stays false and arm cannot re-arm.
 */
package com.evvevel.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DebugReplayCohortPolicy {
    /**
     * Maximum age in milliseconds for feedback to count as fresh, inclusive: feedback stamped 1000
     * is fresh at 4500 but stale at 4501.
     */
    static final long FEEDBACK_FRESH_MS = 3500L;

    static final class Peer {
        final Object token;
        final String address;
        final long feedbackMs;
        Peer(Object token, String address, long feedbackMs) {
            this.token = token;
            this.address = address;
            this.feedbackMs = feedbackMs;
        }
    }

    final boolean unicast;
    final int expectedPeers;
    /**
     * Keyed by token identity rather than equals, so two distinct token objects that compare equal
     * still count as different peers.
     */
    private final Map<Object, String> cohort = new IdentityHashMap<>();
    private boolean armed;
    private int members;
    private String address = "";
    private String cancellation = "";

    DebugReplayCohortPolicy(String route) { this(route, 1); }

    DebugReplayCohortPolicy(String route, int expectedPeers) {
        if (!"multicast".equals(route) && !"unicast".equals(route)) {
            throw new IllegalArgumentException(
                    "DEBUG route must be multicast or unicast");
        }
        unicast = "unicast".equals(route);
        // Multicast accepts 1 to 4 peers and unicast only 1, so ("unicast", 2) and ("multicast",
        // 5) both throw.
        if ((expectedPeers != 1 && expectedPeers != 2 && expectedPeers != 3
                && expectedPeers != 4) || (unicast && expectedPeers != 1)) {
            throw new IllegalArgumentException("DEBUG multicast requires 1, 2, 3 or 4 peers; unicast requires exactly 1");
        }
        this.expectedPeers = expectedPeers;
    }

    boolean arm(List<Peer> peers, long nowMs) {
        // Observing first refreshes the member count and, when already armed, may latch a
        // cancellation before the armed check below reads it.
        observe(peers, nowMs);
        if (armed || !cancellation.isEmpty()) return allowed();
        if (peers.size() != expectedPeers) return false;
        Map<Object, String> pending = new IdentityHashMap<>();
        Set<String> addresses = new HashSet<>();
        for (Peer peer : peers) {
            // A stale peer, a null token, an empty or null address, a repeated token or a shared
            // address rejects the whole snapshot. The cohort stays empty because nothing is copied
            // until the loop completes.
            if (!fresh(peer, nowMs) || peer.token == null || peer.address == null
                    || peer.address.isEmpty() || pending.put(peer.token, peer.address) != null
                    || !addresses.add(peer.address)) return false;
        }
        cohort.putAll(pending);
        // Only a one-peer cohort has a single address; larger cohorts leave it empty and expose
        // their addresses through peerAddresses.
        address = expectedPeers == 1 ? peers.get(0).address : "";
        armed = true;
        return true;
    }

    void observe(List<Peer> peers, long nowMs) {
        members = peers.size();
        if (!armed || !cancellation.isEmpty()) return;
        if (peers.size() != expectedPeers) {
            cancellation = "cohort-count-changed";
            return;
        }
        Map<Object, String> seen = new IdentityHashMap<>();
        for (Peer peer : peers) {
            String expected = cohort.get(peer.token);
            // A token seen twice in one snapshot, a token absent from the armed cohort, or a known
            // token now at another address all count as a replacement.
            if (seen.put(peer.token, peer.address) != null
                    || expected == null || !expected.equals(peer.address)) {
                cancellation = "cohort-peer-replaced";
                return;
            }
            if (!fresh(peer, nowMs)) {
                cancellation = "cohort-feedback-stale";
                return;
            }
        }
    }

    private static boolean fresh(Peer peer, long nowMs) {
        // Zero or negative stamps, and stamps later than nowMs, are never fresh.
        return peer.feedbackMs > 0L && nowMs >= peer.feedbackMs
                && (nowMs - peer.feedbackMs) <= FEEDBACK_FRESH_MS;
    }

    boolean allowed() { return armed && cancellation.isEmpty(); }
    boolean cancelled() { return !cancellation.isEmpty(); }
    String peerAddress() { return address; }
    String peerAddresses() {
        // Sorting makes the joined string independent of the identity map's iteration order; it is
        // empty until arming succeeds.
        ArrayList<String> out = new ArrayList<>(cohort.values());
        Collections.sort(out);
        return String.join(",", out);
    }
    int members() { return members; }
    String state() {
        if (cancelled()) return cancellation;
        if (armed) return "armed";
        return "awaiting-fixed-fresh-cohort";
    }
    String actualRoute() { return unicast ? "udp-unicast-n1-debug" : "udp-multicast"; }
}
