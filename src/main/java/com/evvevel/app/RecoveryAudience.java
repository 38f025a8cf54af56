package com.evvevel.app;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;

/**
 * Tracks the exact transport identities currently eligible to receive an
 * active stream.  The generation increases each time the audience changes.
 *
 * <p>Connections are compared by identity, not by equality, so a new
 * connection object never counts as a member already in the audience.</p>
 */
final class RecoveryAudience {
    private Set<Object> connections = identitySet();
    private long generation;

    /** Atomically replaces the audience with the currently authorized media peers. */
    synchronized Snapshot update(Collection<Member> members) {
        Objects.requireNonNull(members, "members");
        Set<Object> next = identitySet();
        for (Member member : members) {
            // Throws before any state changes, so a bad list leaves the audience and generation
            // untouched.
            Objects.requireNonNull(member, "member");
            // Unauthorized members and null connections are skipped. A connection listed twice
            // counts once.
            if (member.authorized && member.connection != null) next.add(member.connection);
        }
        // Equal sizes plus containsAll means the same identity set. Reordering or duplicates
        // therefore never bump the generation.
        boolean changed = next.size() != connections.size() || !connections.containsAll(next);
        if (changed) {
            connections = next;
            generation++;
        }
        // Exposes only the count. The connections themselves never leave this object.
        return new Snapshot(generation, connections.size(), changed);
    }

    /** Returns the current audience without changing it. */
    synchronized Snapshot snapshot() {
        return new Snapshot(generation, connections.size(), false);
    }

    private static Set<Object> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /** One transport peer; authorization state is evaluated by the caller. */
    static final class Member {
        final Object connection;
        final boolean authorized;

        Member(Object connection, boolean authorized) {
            this.connection = connection;
            this.authorized = authorized;
        }
    }

    static final class Snapshot {
        final long generation;
        final int audience;
        final boolean changed;

        Snapshot(long generation, int audience, boolean changed) {
            this.generation = generation;
            this.audience = audience;
            this.changed = changed;
        }
    }
}
