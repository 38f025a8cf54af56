/*
 * Records sync leases keyed by group, generation and request id, with every mutation under the
 * book's lock. begin returns the existing lease for an open triple and refuses a retired one.
 * Leases are only marked closed and never removed, so a retired triple stays blocked for the life
 * of the book.
 */
package com.evvevel.app;

import java.util.ArrayList;
import java.util.List;

final class FileSyncLeaseBook {
    static final class Lease {
        final String group;
        final long generation;
        final long requestId;

        /**
         * Volatile so that lease holders reading outside the lock see the closure.
         */
        volatile boolean closed;

        Lease(String group, long generation, long requestId) {
            this.group = group;
            this.generation = generation;
            this.requestId = requestId;
        }
    }

    private final List<Lease> entries = new ArrayList<>();

    synchronized Lease begin(String group, long generation, long requestId) {
        // The group must be exactly 64 lowercase hex characters, so an uppercase digest is
        // rejected.
        if (group == null || !group.matches("[a-f0-9]{64}")
                || generation <= 0
                || requestId <= 0)
            throw new IllegalArgumentException("SYNC_SCOPE");
        for (Lease entry : entries) {
            if (entry.group.equals(group)
                    && entry.generation == generation
                    && entry.requestId == requestId) {
                // An open scope is returned as is; a closed one cannot be rebound.
                if (entry.closed) throw new IllegalStateException("RETIRED_SYNC_SCOPE");
                return entry;
            }
        }
        Lease entry = new Lease(group, generation, requestId);
        entries.add(entry);
        return entry;
    }

    /**
     * Returns a new list, so callers can iterate it without holding the lock.
     */
    synchronized List<Lease> pending() {
        List<Lease> out = new ArrayList<>();
        for (Lease entry : entries) if (!entry.closed) out.add(entry);
        return out;
    }

    /**
     * An empty book also counts as retired.
     */
    synchronized boolean retired() {
        for (Lease entry : entries) if (!entry.closed) return false;
        return true;
    }

    /**
     * Matches by identity, so a lease from another book with equal fields returns false.
     */
    synchronized boolean retire(Lease lease) {
        for (Lease entry : entries) if (entry == lease) {
            entry.closed = true;
            return true;
        }
        return false;
    }

    /**
     * Marks every lease of the given request closed; other leases are kept.
     */
    synchronized void playerRetired(long requestId) {
        for (Lease entry : entries) if (entry.requestId == requestId) entry.closed = true;
    }
}
