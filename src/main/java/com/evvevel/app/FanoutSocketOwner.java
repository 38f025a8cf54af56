/*
 * Tracks the sockets installed in a FanoutSocketRegistry, keyed by connection identity, from the
 * thread that constructed the owner. install opens a socket through the Factory, registers it and
 * records an Entry, while a handle whose registration failed or has an unknown outcome goes to the
 * uninstalled list. retire revokes an entry and drops it only once the registry no longer knows
 * the identity, and reap retries those retirements and closes pending handles. Both tracked kinds
 * count toward maxPeers, so unresolved handles keep using up capacity until reap clears them.
 */
package com.evvevel.app;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

final class FanoutSocketOwner {
    /**
     * Turns a connected socket into a registry resource; openIsolated fails unless a factory
     * overrides it.
     */
    interface Factory {
        FanoutSocketRegistry.Resource open(Socket socket, InetSocketAddress endpoint)
                throws IOException;
        default FanoutSocketRegistry.Resource openIsolated(Socket socket, InetSocketAddress endpoint)
                throws IOException { throw new IOException("isolated receiver factory unavailable"); }
    }

    /**
     * retired marks an entry whose revoke is pending or was not yet confirmed by the registry.
     */
    private static final class Entry {
        final PacketFanout.Target target;
        final FanoutSocketRegistry.Resource resource;
        boolean retired;
        Entry(PacketFanout.Target target, FanoutSocketRegistry.Resource resource) {
            this.target = target;
            this.resource = resource;
        }
    }

    /**
     * A handle that is not in the registry but must still be closed by reap.
     */
    private static final class Uninstalled {
        final InetSocketAddress address;
        final FanoutSocketRegistry.Resource resource;
        Uninstalled(InetSocketAddress address, FanoutSocketRegistry.Resource resource) {
            this.address = address;
            this.resource = resource;
        }
    }

    private final FanoutSocketRegistry registry;
    private final Factory factory;
    private final int maxPeers;
    /**
     * Every public method except the wifiFactory helpers checks against this thread through
     * owner().
     */
    private final Thread coordinator = Thread.currentThread();
    /**
     * IdentityHashMap compares identities by reference, so two equal but distinct identity objects
     * count as separate peers.
     */
    private final IdentityHashMap<Object, Entry> entries = new IdentityHashMap<>();
    private final List<Uninstalled> uninstalled = new ArrayList<>();
    private boolean closed;

    FanoutSocketOwner(FanoutSocketRegistry registry, Factory factory, int maxPeers) {
        if (registry == null || factory == null || maxPeers <= 0) throw new IllegalArgumentException();
        this.registry = registry;
        this.factory = factory;
        this.maxPeers = maxPeers;
    }

    static Factory wifiFactory(Context context) {
        return wifiFactory(context, false);
    }

    static Factory wifiFactory(Context context, boolean debugBackpressure) {
        return wifiFactory(context, debugBackpressure, false);
    }

    static Factory wifiFactory(Context context, boolean debugBackpressure,
                               boolean debugHangToleranceEnabled) {
        return wifiFactory(context, debugBackpressure, debugHangToleranceEnabled, false);
    }

    static Factory wifiFactory(Context context, boolean debugBackpressure,
                               boolean debugHangToleranceEnabled,
                               boolean debugIsolationEnabled) {
        if (context == null) throw new IllegalArgumentException("context required");
        // The returned factory keeps only the application context, never the one passed in.
        final Context app = context.getApplicationContext();
        if (app == null) throw new IllegalArgumentException("application context required");
        return new Factory() {
            @Override public FanoutSocketRegistry.Resource open(Socket socket, InetSocketAddress endpoint)
                    throws IOException {
                return FanoutWifiSocket.open(app, socket, endpoint,
                        false, false, false);
            }
            @Override public FanoutSocketRegistry.Resource openIsolated(Socket socket,
                                                                        InetSocketAddress endpoint)
                    throws IOException {
                return FanoutWifiSocket.open(app, socket, endpoint, false,
                        false, false, true);
            }
        };
    }

    private void owner() {
        if (Thread.currentThread() != coordinator) {
            throw new IllegalStateException("control owner required");
        }
    }

    boolean install(PacketFanout.Target target, Socket socket) throws IOException {
        return install(target, socket, false);
    }

    boolean install(PacketFanout.Target target, Socket socket, boolean debugProducerIsolation)
            throws IOException {
        owner();
        // Invalid input, a closed owner, a full owner or a duplicate identity give false instead
        // of an exception. Example: with maxPeers 4, three entries plus one pending handle already
        // fill it.
        if (closed || target == null || target.connectionIdentity == null
                || target.address == null || socket == null
                || entries.size() + uninstalled.size() >= maxPeers
                || entries.containsKey(target.connectionIdentity)) return false;
        // An address whose earlier handle still awaits closing cannot be reused until reap closes
        // that handle.
        for (final Uninstalled old : uninstalled) {
            if (old.address.equals(target.address)) return false;
        }
        final FanoutSocketRegistry.Resource resource;
        try {
            resource = debugProducerIsolation
                    ? factory.openIsolated(socket, target.address)
                    : factory.open(socket, target.address);
        } catch (FanoutWifiSocket.OpenFailure failure) {
            // Keep the cleanup handle for reap() unless it is already tracked somewhere.
            boolean retained = registry.containsResource(failure.cleanupHandle);
            for (final Uninstalled old : uninstalled) {
                if (old.resource == failure.cleanupHandle) { retained = true; break; }
            }
            if (!retained) {
                uninstalled.add(new Uninstalled(target.address, failure.cleanupHandle));
            }
            throw failure;
        }
        if (resource == null) throw new IOException("factory returned no socket");
        // A handle already queued for closing must not also be registered.
        for (final Uninstalled old : uninstalled) {
            if (old.resource == resource) return false;
        }
        try {
            final FanoutSocketRegistry.InstallResult result =
                    registry.installDetailed(target, resource, debugProducerIsolation);
            // The registry already owns this handle, so it is not queued for closing here.
            if (result == FanoutSocketRegistry.InstallResult.RESOURCE_ALREADY_OWNED) return false;
            // Any other refusal leaves the handle with this owner, so it is queued and a close is
            // tried at once.
            if (result != FanoutSocketRegistry.InstallResult.INSTALLED) {
                uninstalled.add(new Uninstalled(target.address, resource));
                reap();
                return false;
            }
        } catch (RuntimeException | LinkageError unknown) {
            // Registry state is unknown; keep the handle so reap() can close it later.
            uninstalled.add(new Uninstalled(target.address, resource));
            throw new IOException("socket install or availability unknown", unknown);
        }
        try {
            // The entry is recorded before the usability check so that retire can find it and
            // revoke the registration.
            entries.put(target.connectionIdentity, new Entry(target, resource));
            if (!resource.usable()) {
                retire(target.connectionIdentity);
                return false;
            }
            return true;
        } catch (RuntimeException | LinkageError unknownEntry) {
            // The socket is installed in the registry; make sure it is tracked and retired.
            if (!entries.containsKey(target.connectionIdentity)) {
                entries.put(target.connectionIdentity, new Entry(target, resource));
            }
            retire(target.connectionIdentity);
            throw new IOException("socket install or availability unknown", unknownEntry);
        }
    }

    /**
     * Lists identities whose live sockets report unusable without retiring them; the caller
     * decides whether to call retire.
     */
    List<Object> unavailable() {
        owner();
        final List<Object> result = new ArrayList<>();
        for (final Entry entry : entries.values()) {
            if (entry.retired) continue;
            boolean usable = false;
            try {
                usable = entry.resource.usable();
            } catch (RuntimeException | LinkageError unknown) {
                // An unknown state counts as unusable.
            }
            if (!usable) result.add(entry.target.connectionIdentity);
        }
        return result;
    }

    void retire(Object connectionIdentity) {
        owner();
        // Unknown identities are ignored, so retiring twice is harmless.
        final Entry entry = entries.get(connectionIdentity);
        if (entry == null) return;
        entry.retired = true;
        try {
            registry.revoke(entry.target);
        } catch (RuntimeException | LinkageError unknown) {
            // Revoke is best-effort; the entry stays marked as retired.
        }
        // If the registry still holds the identity, the entry stays marked as retired, and reap
        // and unresolvedRetirements keep seeing it.
        if (!registry.containsIdentity(connectionIdentity)) {
            entries.remove(connectionIdentity);
        }
    }

    void reap() {
        owner();
        // Identities are collected first because retire may remove entries from the map being
        // iterated.
        final List<Object> retired = new ArrayList<>();
        for (final Entry entry : entries.values()) {
            if (entry.retired) retired.add(entry.target.connectionIdentity);
        }
        for (final Object identity : retired) retire(identity);
        // Walking backwards lets remove(i) run without shifting the entries not yet visited; a
        // handle whose close fails stays queued.
        for (int i = uninstalled.size() - 1; i >= 0; i--) {
            final Uninstalled old = uninstalled.get(i);
            try {
                old.resource.close();
                uninstalled.remove(i);
            } catch (IOException | RuntimeException | LinkageError retainedUnknown) {
                // Keep the handle so a later reap can try again.
            }
        }
    }

    /**
     * Sets closed so that later installs return false, seals the registry, retires every entry,
     * then closes pending handles; entries whose revoke is unconfirmed remain until a later reap
     * succeeds.
     */
    void close() {
        owner();
        closed = true;
        registry.seal();
        // A copy of the keys is needed because retire removes entries while looping.
        final List<Object> identities = new ArrayList<>(entries.keySet());
        for (final Object identity : identities) retire(identity);
        reap();
    }

    /**
     * The same sum that install compares against maxPeers.
     */
    int ownedOrUnknown() {
        owner();
        return entries.size() + uninstalled.size();
    }

    /**
     * Counts handles still waiting to be closed plus entries still waiting for revoke; 0 means
     * nothing is left to clean up.
     */
    int unresolvedRetirements() {
        owner();
        int count = uninstalled.size();
        for (final Entry entry : entries.values()) if (entry.retired) count++;
        return count;
    }
}
