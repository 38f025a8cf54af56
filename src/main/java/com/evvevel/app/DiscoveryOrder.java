/*
 * Decides, per peer id, whether an incoming discovery record brings newer metadata, only a newer
 * route, or nothing new. Each Node keeps the current boot, generation, sequence and stamp, plus
 * the latest order value seen per origin. A boot change is taken only when the generation advances
 * or the record is persisted; otherwise the answer is NEEDS_PROBE. Replaced boots are remembered
 * as retired, and later records from them get RETIRED.
 */
package com.evvevel.app;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Accepts only strict application-data movement for one peer identity. */
final class DiscoveryOrder {

    enum Decision {
        METADATA, ROUTE_ONLY, RETIRED, OLD, NEEDS_PROBE
    }

    static final class Node {
        final String id;
        String boot;
        long generation;
        long sequence;
        long stamp;
        long lastReceived;
        boolean generationUncertain;
        final Set<String> retiredBoots = new LinkedHashSet<>();
        final Map<String, Long> routeSequence = new LinkedHashMap<>();

        Node(final String id) {
            this.id = id;
        }
    }

    final Map<String, Node> nodes = new LinkedHashMap<>();

    /**
     * Treats the generation as unknown (0) and the record as not persisted.
     */
    Decision accept(final String id, final String boot,
            final long sequence, final long stamp, final String origin,
            final long nowMs, final boolean byteMonotonic) {
        return accept(id, boot, 0, sequence, stamp, origin, nowMs,
                byteMonotonic, false);
    }

    Decision accept(final String id, final String boot,
            final long generation, final long sequence, final long stamp,
            final String origin, final long nowMs,
            final boolean byteMonotonic,
            final boolean persisted) {
        // Invalid input is reported as OLD instead of throwing.
        if (!DiscoveryWire.identity(id) || !DiscoveryWire.identity(boot)
                || generation < 0 || sequence < 0 || stamp < 0
                || nowMs < 0 || origin == null) {
            return Decision.OLD;
        }
        Node node = nodes.get(id);
        if (node == null) {
            // Tracks at most 1024 ids; records for new ids beyond that are OLD.
            if (nodes.size() >= 1024) return Decision.OLD;
            node = new Node(id);
            nodes.put(id, node);
        }
        if (node.retiredBoots.contains(boot)) return Decision.RETIRED;
        if (!boot.equals(node.boot)) {
            if (node.boot != null) {
                // Unless persisted, a new boot replaces the old one only
                // when its generation advances; otherwise ask for a probe.
                if (node.generationUncertain && !persisted) return Decision.NEEDS_PROBE;
                // With both generations known, a persisted record whose generation has not
                // advanced is still taken, but it marks the node uncertain. From then on, any boot
                // change that is not persisted asks for a probe.
                if (generation > 0 && node.generation > 0) {
                    if (generation <= node.generation) {
                        if (!persisted) return Decision.NEEDS_PROBE;
                        node.generationUncertain = true;
                    }
                } else if (!persisted) {
                    return Decision.NEEDS_PROBE;
                }
            }
            // Resets sequence, stamp and route orders so the new boot starts fresh.
            if (node.boot != null) node.retiredBoots.add(node.boot);
            node.boot = boot;
            node.generation = generation;
            node.sequence = 0;
            node.stamp = 0;
            node.routeSequence.clear();
        }
        // A known generation that differs from the stored one under the same boot is OLD; for
        // example, boot B at generation 3 rejects B at generation 4.
        if (generation > 0 && node.generation > 0
                && generation != node.generation) return Decision.OLD;
        if (generation > 0) node.generation = generation;

        // The "b:" and "j:" prefixes keep separate per-origin orders for the two ordering modes.
        // The -1 default lets a first order of 0 count as advancing.
        final long order = byteMonotonic ? sequence : stamp;
        final String routeKey = (byteMonotonic ? "b:" : "j:") + origin;
        final boolean advancedRoute = order > node.routeSequence.getOrDefault(
                routeKey, -1L);
        if (advancedRoute) node.routeSequence.put(routeKey, order);

        final boolean advanced;
        if (byteMonotonic) {
            // The sequence must rise and the stamp must not fall. With sequence 10 and stamp 500
            // stored, sequence 11 with stamp 500 is METADATA.
            advanced = sequence > node.sequence
                    && stamp >= node.stamp;
        } else {
            // Otherwise records are ordered by their millisecond stamp.
            advanced = stamp > node.stamp;
        }
        if (advanced) {
            // max keeps the sequence from dropping when a stamp-ordered record carries a lower
            // sequence.
            node.sequence = Math.max(node.sequence, sequence);
            node.stamp = stamp;
            node.lastReceived = nowMs;
            return Decision.METADATA;
        }
        // Same stamp but a higher order on this origin: the metadata is unchanged and only the
        // route is new. For example, a new origin with stamp 500 rises from -1 and gives
        // ROUTE_ONLY.
        if (advancedRoute && stamp == node.stamp) {
            node.lastReceived = nowMs;
            return Decision.ROUTE_ONLY;
        }
        return Decision.OLD;
    }

    /**
     * Drops all state for the id, retired boots included.
     */
    void forget(final String id) {
        nodes.remove(id);
    }

    void clear() {
        nodes.clear();
    }
}
