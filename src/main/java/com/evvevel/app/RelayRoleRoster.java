/*
 * Maps relay roles to expected addresses and decides whether a role connecting from a given
 * address is admitted. The constructor checks every role key against a fixed pattern and requires
 * its address to be in the frozen set, then keeps an unmodifiable copy. An optional Standby
 * supplies one confirmed role and address pair, consulted only for roles missing from that copy.
 * Retirement is one-way: once retired, a role is never admitted or counted as active again.
 */
package com.evvevel.app;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class RelayRoleRoster {
    private final Map<String, String> roles;
    /**
     * Retired roles are only ever added, never removed; a concurrent set lets other threads see
     * additions without locking.
     */
    private final Set<String> retired = ConcurrentHashMap.newKeySet();
    private final Standby standby;

    RelayRoleRoster(Map<String, String> roles, Set<String> frozen) {
        this(roles, frozen, null);
    }

    RelayRoleRoster(
            Map<String, String> roles,
            Set<String> frozen,
            Standby standby
    ) {
        if (roles == null) {
            throw new IllegalArgumentException("ROLES_REQUIRED");
        }
        for (Map.Entry<String, String> entry : roles.entrySet()) {
            // A null frozen set rejects any non-empty map, while an empty roles map passes even
            // when frozen is null.
            if (entry.getKey() == null
                    || !entry.getKey().matches("relay-[0-9a-f]{32}")
                    || frozen == null
                    || !frozen.contains(entry.getValue())) {
                throw new IllegalArgumentException("ROLE_OUTSIDE_FROZEN_ADDRESSES");
            }
        }
        // The copy means later changes to the caller's map cannot alter the roster.
        this.roles = Collections.unmodifiableMap(new HashMap<>(roles));
        this.standby = standby;
    }

    private String address(String role) {
        String active = roles.get(role);
        // The standby is asked only when the role is absent from the fixed map, and its addresses
        // are not checked against the frozen set.
        if (active == null && standby != null) {
            active = standby.address(role);
        }
        return active;
    }

    /** Roles without a known address are admitted. */
    boolean accepts(String role, String address) {
        return admits(role, address, true);
    }

    boolean admits(String role, String address, boolean compatibilityRouteFallback) {
        if (retired(role)) {
            return false;
        }
        String expected = address(role);
        // A role with no known address gets the fallback flag as its answer; accepts always passes
        // true.
        if (expected == null) {
            return compatibilityRouteFallback;
        }
        return LanIp.sameRoute(expected, address);
    }

    /** Only roles with a known address can be retired. */
    boolean retire(String role) {
        // A role known only through the standby can also be retired.
        if (role == null || address(role) == null) {
            return false;
        }
        retired.add(role);
        return true;
    }

    boolean retired(String role) {
        return role != null && retired.contains(role);
    }

    boolean activeRole(String role) {
        return role != null && address(role) != null && !retired(role);
    }

    boolean hasRetirements() {
        return !retired.isEmpty();
    }

    static final class Standby {
        private volatile Map.Entry<String, String> confirmed;

        void confirm(String role, String address) {
            confirmed = new AbstractMap.SimpleImmutableEntry<>(role, address);
        }

        String address(String role) {
            Map.Entry<String, String> state = confirmed;
            return state != null && state.getKey().equals(role) ? state.getValue() : null;
        }
    }
}
