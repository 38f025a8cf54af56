/*
 * Keeps one lease per connection identity, binding a validated IPv4 target to a send resource, and
 * routes fan-out datagrams through it while coordinating resource close with sends still in
 * progress. Install calls admit targets. Send calls look up the lease under the monitor, count the
 * send as in flight and call the resource outside the lock. Revoke calls retire the lease and
 * close its resource. When close throws ClosePendingException, the registry records it and later
 * runs the drain-retry listener from setCloseDrainListener, once sends drain or the resource
 * signals readiness, and runs the confirmation listener after a later successful close.
 */
package com.evvevel.app;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FanoutSocketRegistry implements PacketFanout.Sink {
    enum InstallResult { INSTALLED, RESOURCE_ALREADY_OWNED, REJECTED }
    interface Resource {
        /**
         * These defaults give a resource no extra capability unless it overrides them: it is not
         * usable, timed frames go out as plain sends, and drain retries are off, so
         * setCloseDrainListener returns null for it.
         */
        default boolean usable() { return false; }
        void send(byte[] datagram, InetSocketAddress address) throws IOException;
        default void sendTimed(byte[] datagram, InetSocketAddress address, PacketFanout.FrameTiming timing) throws IOException { send(datagram, address); }
        void close() throws IOException;
        default boolean closeDrainRetryEnabled() { return false; }
        default boolean closeRetryReady() { return false; }
        default void setCloseReadyListener(Runnable listener) { }
        default JSONObject debugBindingSnapshot() throws JSONException { return new JSONObject().put("state", "UNKNOWN"); }
    }
    /**
     * Thrown by Resource.close when the close has not finished. With awaitSignal true the retry
     * waits for the resource's close-ready callback; with false it waits until no send on the
     * lease is in flight.
     */
    static final class ClosePendingException extends IOException {
        final boolean awaitSignal;
        ClosePendingException() { this(false); }
        ClosePendingException(boolean awaitSignal) { super("resource cleanup pending"); this.awaitSignal = awaitSignal; }
    }

    /**
     * Per-connection state guarded by the registry monitor. Code compares the map entry for the
     * token to this object by reference, so a lease installed later under the same token, after
     * this one was removed, is never mistaken for this one.
     */
    private static final class Lease {
        final String id;
        final Object token;
        final InetSocketAddress address;
        final Resource resource;
        /**
         * Cleared by revoke and never set back, so an inactive lease refuses sends for good.
         */
        boolean active = true;
        /**
         * Count of resource sends started but not yet returned; release and close confirmation
         * wait for it to reach zero.
         */
        int inFlight;
        /**
         * True only while close runs outside the lock, so a second revoke in that window throws
         * instead of closing twice.
         */
        boolean closing;
        boolean resourceClosed;
        boolean closeNotified;
        /**
         * Set after a ClosePendingException: pendingDrainRetry waits for inFlight to drain,
         * pendingSignalRetry waits for the close-ready callback, and pendingCloseObserved lets a
         * later successful close fire the confirmation listener.
         */
        boolean pendingDrainRetry;
        boolean pendingSignalRetry;
        boolean pendingCloseObserved;
        Runnable drainListener;
        Runnable closedListener;
        Lease(PacketFanout.Target target, Resource resource) { id = target.id; token = target.connectionIdentity; address = target.address; this.resource = resource; }
        /**
         * The connection identity must be the very same object, not an equal one, consistent with
         * the identity-keyed map.
         */
        boolean matches(PacketFanout.Target target) { return target != null && target.connectionIdentity == token && id.equals(target.id) && address.equals(target.address); }
    }
    /**
     * Keyed by the reference identity of connectionIdentity, so two equal but distinct identity
     * objects get separate leases.
     */
    private final IdentityHashMap<Object, Lease> leases = new IdentityHashMap<>();
    /**
     * Set by seal; it stops new installs and sends but does not close existing leases.
     */
    private boolean closed;

    synchronized boolean install(PacketFanout.Target target, Resource resource) {
        return installDetailed(target, resource) == InstallResult.INSTALLED;
    }

    synchronized InstallResult installDetailed(PacketFanout.Target target, Resource resource) {
        return installDetailed(target, resource, false);
    }

    synchronized InstallResult installDetailed(
            PacketFanout.Target target, Resource resource, boolean targetedEnabled) {
        // This check runs before the sealed and target checks, so a resource already held by a
        // lease reports RESOURCE_ALREADY_OWNED even after seal or with an invalid target.
        if (resource != null) {
            for (Lease existing : leases.values()) {
                if (existing.resource == resource) return InstallResult.RESOURCE_ALREADY_OWNED;
            }
        }
        // Accepted targets need a non-empty id and a resolved IPv4 address that is not the
        // wildcard, loopback, multicast or limited broadcast address. The port must be 1024 to
        // 65535 when targetedEnabled is set, and exactly 48767 otherwise. A sealed registry or an
        // identity already present also rejects.
        if (closed || target == null || target.connectionIdentity == null
                || target.id == null || target.id.isEmpty() || target.address == null
                || target.address.isUnresolved()
                || !(target.address.getAddress() instanceof Inet4Address)
                || (targetedEnabled
                    ? target.address.getPort() < 1024
                        || target.address.getPort() > 65535
                    : target.address.getPort() != 48767)
                || target.address.getAddress().isAnyLocalAddress()
                || target.address.getAddress().isLoopbackAddress()
                || target.address.getAddress().isMulticastAddress()
                || "255.255.255.255".equals(target.address.getAddress().getHostAddress())
                || resource == null || leases.containsKey(target.connectionIdentity)) {
            return InstallResult.REJECTED;
        }
        // No two leases may share an address, so a second connection to the same host and port is
        // rejected even with a different identity.
        for (Lease existing : leases.values()) {
            if (existing.address.equals(target.address)) return InstallResult.REJECTED;
        }
        leases.put(target.connectionIdentity, new Lease(target, resource));
        return InstallResult.INSTALLED;
    }

    @Override
    public void send(PacketFanout.Target target, byte[] datagram) throws IOException {
        sendInternal(target, datagram, null);
    }

    @Override
    public void sendTimed(
            PacketFanout.Target target, byte[] datagram,
            PacketFanout.FrameTiming timing) throws IOException {
        sendInternal(target, datagram, timing);
    }

    private void sendInternal(
            PacketFanout.Target target, byte[] datagram,
            PacketFanout.FrameTiming timing) throws IOException {
        // Checked before the lock so an empty or oversized datagram never counts as in flight;
        // accepted sizes are 1 to 1200 bytes.
        if (datagram == null || datagram.length == 0 || datagram.length > 1200) {
            throw new IOException("invalid media datagram");
        }
        Lease lease;
        synchronized (this) {
            lease = target == null ? null : leases.get(target.connectionIdentity);
            // matches rejects a Target whose identity object is registered but whose id or address
            // differs from the lease.
            if (closed || lease == null || !lease.active || !lease.matches(target)) {
                throw new IOException("retired or mismatched fanout connection");
            }
            // Incrementing under the lock before sending lets revoke and release see that the
            // resource is still in use.
            ++lease.inFlight;
        }
        try {
            // The resource call runs outside the monitor so slow I/O does not hold up other
            // leases; its exception still propagates after the finally block.
            if (timing == null) lease.resource.send(datagram, lease.address);
            else lease.resource.sendTimed(datagram, lease.address, timing);
        } finally {
            Runnable retry = null;
            Runnable notify = null;
            synchronized (this) {
                --lease.inFlight;
                // The last send to finish fires a drain retry that a ClosePendingException armed,
                // but only if no close is running, the resource is not closed, and this lease is
                // still the registered one.
                if (lease.inFlight == 0 && lease.pendingDrainRetry && !lease.closing
                        && !lease.resourceClosed && lease.drainListener != null
                        && leases.get(lease.token) == lease) {
                    lease.pendingDrainRetry = false;
                    retry = lease.drainListener;
                }
                notify = closeConfirmationIfDrained(lease);
                releaseIfDrained(lease);
            }
            // Listeners run after the monitor is released, so a listener that calls back into the
            // registry or blocks does not hold it; confirmation runs before the retry.
            notifyDrain(notify);
            notifyDrain(retry);
        }
    }

    /**
     * Returns the lease itself as an opaque proof for revokeExact, or null if the target is not a
     * current active lease or its resource has no drain retry support. A second call replaces both
     * listeners.
     */
    @Override
    public Object setCloseDrainListener(
            PacketFanout.Target target, Runnable drainRetry, Runnable confirmationReady) {
        synchronized (this) {
            Lease lease = target == null ? null : leases.get(target.connectionIdentity);
            if (lease == null || !lease.active || !lease.matches(target)
                    || !lease.resource.closeDrainRetryEnabled()) return null;
            lease.drainListener = drainRetry; lease.closedListener = confirmationReady;
            final Lease boundLease = lease;
            // The callback captures this exact lease, so resourceCloseReady ignores a signal that
            // arrives after the lease was removed or replaced.
            lease.resource.setCloseReadyListener(() -> resourceCloseReady(boundLease));
            return lease;
        }
    }

    /**
     * Fires the retry only when an awaitSignal pending close is still unconsumed; clearing
     * pendingSignalRetry makes repeated signals fire it at most once per pending close.
     */
    private void resourceCloseReady(Lease lease) {
        Runnable retry = null;
        synchronized (this) {
            if (leases.get(lease.token) == lease && lease.pendingSignalRetry
                    && !lease.closing && lease.drainListener != null
                    && !lease.resourceClosed) {
                lease.pendingSignalRetry = false;
                retry = lease.drainListener;
            }
        }
        notifyDrain(retry);
    }

    /**
     * Caller holds the monitor. Fires at most once per lease, and only for a close that first
     * reported pending, because a close that succeeds at once never sets pendingCloseObserved.
     */
    private Runnable closeConfirmationIfDrained(Lease lease) {
        if (lease.pendingCloseObserved && !lease.closeNotified
                && lease.resourceClosed && lease.inFlight == 0
                && lease.closedListener != null
                && leases.get(lease.token) == lease) {
            lease.closeNotified = true;
            return lease.closedListener;
        }
        return null;
    }

    // Listener failures are swallowed so they cannot disturb registry state transitions.
    private static void notifyDrain(Runnable listener) {
        if (listener != null) {
            try {
                listener.run();
            } catch (Throwable ignored) { }
        }
    }

    @Override
    public void revoke(PacketFanout.Target target) {
        revokeInternal(target, null, false);
    }

    @Override
    public void revokeExact(PacketFanout.Target target, Object proof) {
        revokeInternal(target, proof, true);
    }

    private void revokeInternal(
            PacketFanout.Target target, Object proof, boolean exact) {
        Lease lease;
        Runnable retry = null;
        synchronized (this) {
            lease = target == null ? null : leases.get(target.connectionIdentity);
            // With exact set, a proof other than the current lease means the lease it names is
            // gone. That is accepted silently only if the proof is a Lease for the same target
            // whose resource is already closed; any other proof throws.
            if (exact && lease != proof) {
                if (!(proof instanceof Lease)) {
                    throw new IllegalStateException("unknown lease capability");
                }
                Lease oldLease = (Lease) proof;
                if (!oldLease.matches(target) || !oldLease.resourceClosed) {
                    throw new IllegalStateException("old lease close unknown");
                }
                return;
            }
            if (lease == null) return;
            if (!lease.matches(target)) throw new IllegalStateException("wrong fanout target");
            // Revoking a resource already closed is a no-op, so repeat revokes after a confirmed
            // close return quietly.
            if (lease.resourceClosed) return;
            if (lease.closing) throw new IllegalStateException("fanout socket close already pending");
            // Marking inactive before the unlocked close makes new sends fail while close runs.
            lease.active = false; lease.closing = true;
        }
        try {
            lease.resource.close();
        } catch (IOException | RuntimeException | LinkageError cleanupError) {
            synchronized (this) {
                lease.closing = false;
                if (cleanupError instanceof ClosePendingException
                        && leases.get(lease.token) == lease) {
                    lease.pendingCloseObserved = true;
                    if (((ClosePendingException) cleanupError).awaitSignal) {
                        lease.pendingSignalRetry = true;
                        // If the resource is already ready (or, for the drain case, no send is in
                        // flight), the retry fires now rather than waiting for an event that may
                        // already have passed.
                        if (lease.resource.closeRetryReady() && lease.drainListener != null) {
                            lease.pendingSignalRetry = false;
                            retry = lease.drainListener;
                        }
                    } else {
                        lease.pendingDrainRetry = true;
                        if (lease.inFlight == 0 && lease.drainListener != null) {
                            lease.pendingDrainRetry = false;
                            retry = lease.drainListener;
                        }
                    }
                }
            }
            notifyDrain(retry);
            // The caller always sees an unfinished close as a failure, even when a retry was just
            // fired.
            throw new IllegalStateException("fanout socket close uncertain", cleanupError);
        }
        Runnable notify = null;
        synchronized (this) {
            // Success clears both pending retries. The confirmation fires here if no send is in
            // flight; otherwise the last send's finally block fires it.
            lease.resourceClosed = true; lease.closing = false;
            lease.pendingDrainRetry = false;
            lease.pendingSignalRetry = false;
            notify = closeConfirmationIfDrained(lease);
            releaseIfDrained(lease);
        }
        notifyDrain(notify);
    }

    /**
     * Caller holds the monitor. All conditions must hold, so a revoked lease with sends still
     * running stays mapped until the last send's finally block calls this.
     */
    private void releaseIfDrained(Lease lease) {
        if (!lease.active && lease.resourceClosed && lease.inFlight == 0
                && leases.get(lease.token) == lease) {
            leases.remove(lease.token);
        }
    }

    /**
     * One-way: nothing here clears closed.
     */
    synchronized void seal() { closed = true; }
    synchronized int resourceCount() { return leases.size(); }
    synchronized boolean containsIdentity(Object identity) {
        return identity != null && leases.containsKey(identity);
    }
    synchronized boolean containsResource(Resource resource) {
        if (resource == null) return false;
        for (Lease lease : leases.values()) if (lease.resource == resource) return true;
        return false;
    }

    /**
     * The monitor is never held across a resource call. Leases are copied, each is checked, its
     * resource snapshot is taken unlocked, and its state is read again, so the result is not
     * atomic.
     */
    JSONObject debugBindingSnapshot() throws JSONException {
        final long start = System.nanoTime();
        final ArrayList<Lease> snapshot;
        synchronized (this) { snapshot = new ArrayList<>(leases.values()); }
        final JSONArray peers = new JSONArray();
        for (final Lease lease : snapshot) {
            final boolean current;
            synchronized (this) {
                current = leases.get(lease.token) == lease
                        && lease.active && !closed;
            }
            final JSONObject binding;
            if (current) {
                JSONObject socket;
                try { socket = lease.resource.debugBindingSnapshot(); }
                catch (Exception | LinkageError | OutOfMemoryError e) { socket = null; }
                binding = socket;
            } else binding = null;
            final int inFlight;
            final String leaseState;
            synchronized (this) {
                boolean exact = leases.get(lease.token) == lease;
                inFlight = exact ? lease.inFlight : -1;
                // A lease that is mapped, active and unsealed on both reads is CURRENT. One that
                // was current but was retired, sealed or unmapped in between is UNKNOWN_CHANGED,
                // as is one no longer mapped. One mapped but already inactive or sealed at the
                // first read is RETIRED.
                leaseState = !exact || (current && (!lease.active || closed))
                        ? "UNKNOWN_CHANGED"
                        : (!lease.active || closed ? "RETIRED"
                            : (!current ? "UNKNOWN_CHANGED" : "CURRENT"));
            }
            peers.put(new JSONObject()
                    .put("target_id", lease.id.matches("peer-[1-9][0-9]{0,18}")
                            ? lease.id : JSONObject.NULL)
                    .put("lease_state", leaseState)
                    .put("in_flight", inFlight < 0 ? JSONObject.NULL : inFlight)
                    .put("binding", "CURRENT".equals(leaseState) && binding != null
                            ? binding : JSONObject.NULL));
        }
        return new JSONObject()
                .put("schema", "evvevel-debug-fanout-binding/1")
                .put("start_monotonic_ns", start)
                .put("end_monotonic_ns", System.nanoTime())
                .put("peer_scope", "validated-anonymous-target-id-session-scoped")
                .put("scope", "local-socket-observation-not-send-or-delivery-proof;non-atomic")
                .put("peers", peers);
    }
}
