/*
 * Keeps, per role, the highest acknowledged pair of epoch and generation, ordered by epoch first,
 * and says whether a role still needs a given pair. Both methods synchronize on the instance.
 */
package com.evvevel.app;

import java.util.HashMap;
import java.util.Map;

final class RelayRouteAcks {
    private final Map<String, Ack> peers = new HashMap<>();

    synchronized void accepted(String role, long epoch, long generation) {
        if (role == null || epoch <= 0 || generation < 0) {
            throw new IllegalArgumentException("ACK_SCOPE");
        }
        Ack previous = peers.get(role);
        // Older or equal acknowledgements are ignored: with (2,5) stored, (2,5) and (1,9) change
        // nothing, while (2,6) or (3,0) replace it.
        if (previous != null
                && (epoch < previous.epoch
                || epoch == previous.epoch && generation <= previous.generation)) {
            return;
        }
        peers.put(role, new Ack(epoch, generation));
    }

    synchronized boolean needs(String role, long epoch, long generation) {
        Ack acknowledged = peers.get(role);
        // A different epoch, older or newer, always counts as needed; within the same epoch, only
        // a higher generation does.
        return acknowledged == null
                || acknowledged.epoch != epoch
                || acknowledged.generation < generation;
    }

    private static final class Ack {
        final long epoch;
        final long generation;

        Ack(long epoch, long generation) {
            this.epoch = epoch;
            this.generation = generation;
        }
    }
}
