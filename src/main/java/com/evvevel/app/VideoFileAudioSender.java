/*
 * Queues encoded audio units handed in by a source callback and sends each one as UDP datagrams to
 * a changing set of IPv4 targets from a single worker thread. onFormat starts a new epoch,
 * revoking queued units and retiring every current target's counters, while updateReadyTargets
 * replaces the target set within the current epoch and keeps the counters of targets that stay.
 * onAccessUnit copies admissible units into a bounded queue, and the worker drains it, packetizes
 * each unit with AudioWire and sends it to every destination, rechecking lateness and revocation
 * before each packet. One lock guards all shared state, and per-target counters follow each unit
 * from pending to sent, late, revoked or failed. drainRetiredTargets hands out retired counters
 * only after their pending count reaches zero.
 */
package com.evvevel.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VideoFileAudioSender implements VideoFileAudioSource.Sink, AutoCloseable {
    interface Listener { void onFormat(long epoch, VideoFileAudioSource.Format format, int localPort); void onState(String state, String detail); }
    /**
     * Copies every counter field at construction, so the snapshot does not change when the worker
     * keeps counting.
     */
    static final class TargetStats { final long attempted, sent, failed, bytes, unitsOffered, unitsSent, unitsQueueDropped, unitsLate, unitsRevoked, unitsFailed, unitsPending; TargetStats(Counter c) { attempted=c.attempted; sent=c.sent; failed=c.failed; bytes=c.bytes; unitsOffered=c.unitsOffered; unitsSent=c.unitsSent; unitsQueueDropped=c.unitsQueueDropped; unitsLate=c.unitsLate; unitsRevoked=c.unitsRevoked; unitsFailed=c.unitsFailed; unitsPending=c.unitsPending; } }
    static final class RetiredTarget { final long epoch; final java.net.InetSocketAddress address; final TargetStats stats; RetiredTarget(long epoch, java.net.InetSocketAddress address, TargetStats stats) { this.epoch = epoch; this.address = address; this.stats = stats; } }
    /**
     * Mutable and touched only under lock. Its identity also marks one registration of an address:
     * the worker compares it against the map to detect that a target was removed or replaced.
     */
    private static final class Counter { long attempted, sent, failed, bytes, unitsOffered, unitsSent, unitsQueueDropped, unitsLate, unitsRevoked, unitsFailed, unitsPending; }
    /**
     * The destinations list is fixed when the unit is admitted, so later target changes are
     * noticed through Counter identity rather than by editing this list.
     */
    private static final class Unit { final long epoch, sequence, sourceNs; final byte[] bytes; final List<TargetRef> destinations; Unit(long e, long seq, long ns, byte[] b, List<TargetRef> d) { epoch=e; sequence=seq; sourceNs=ns; bytes=b; destinations=d; } }
    private static final class TargetRef { final java.net.InetSocketAddress address; final Counter counter; TargetRef(java.net.InetSocketAddress a, Counter c) { address=a; counter=c; } }
    /**
     * Bounds retired entries awaiting drainRetiredTargets; going past it makes onFormat and
     * updateReadyTargets throw instead of growing.
     */
    private static final int MAX_RETIRED = 4096;
    private static final class PendingRetired { final long epoch; final java.net.InetSocketAddress address; final Counter counter; PendingRetired(long e, java.net.InetSocketAddress a, Counter c) { epoch=e; address=a; counter=c; } }

    private final Object lock = new Object();
    private final ArrayDeque<Unit> queue = new ArrayDeque<>();
    private final Map<java.net.InetSocketAddress, Counter> targets = new LinkedHashMap<>();
    private final ArrayDeque<PendingRetired> retired = new ArrayDeque<>();
    private final DatagramChannel channel;
    private final long session, maxLateNs;
    private final byte[] key;
    private final Listener listener;
    private final Thread worker;
    private final int maxUnits, maxBytes;
    private long epoch, lateDrops, offered, accepted, queueDrops, staleDrops, packetizeErrors;
    private int queuedBytes;
    private VideoFileAudioSource.Format format;
    private boolean closed;

    VideoFileAudioSender(Context context, Network network, InetAddress local, long session, byte[] key, Listener listener, int maxUnits, int maxBytes, long maxLateNs) throws IOException {
        // Accepts keys of 16 to 64 bytes, 1 to 256 queued units and a byte budget from 64 KiB to 4
        // MiB.
        if (context == null || network == null || !(local instanceof Inet4Address) || local.isAnyLocalAddress() || local.isLoopbackAddress() || local.isMulticastAddress() || session <= 0 || key == null || key.length < 16 || key.length > 64 || listener == null || maxUnits <= 0 || maxUnits > 256 || maxBytes < 65536 || maxBytes > (4 << 20) || maxLateNs < 0) throw new IllegalArgumentException("invalid audio sender");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = cm == null ? null : cm.getLinkProperties(network);
        boolean contains = false;
        // The local address must be one of the given network's link addresses, otherwise
        // construction fails with IOException.
        if (lp != null) for (LinkAddress address : lp.getLinkAddresses()) if (local.equals(address.getAddress())) contains = true;
        if (lp == null || !contains) throw new IOException("audio source network interface/address unavailable");
        this.session = session;
        this.key = key.clone();
        this.listener = listener;
        this.maxUnits = maxUnits;
        this.maxBytes = maxBytes;
        this.maxLateNs = maxLateNs;
        DatagramChannel datagramChannel = DatagramChannel.open();
        // The channel is bound to the network first, then to the local address with port 0 for an
        // ephemeral port. Any failure closes it before rethrowing.
        try { datagramChannel.configureBlocking(false); network.bindSocket(datagramChannel.socket()); datagramChannel.socket().bind(new InetSocketAddress(local, 0)); this.channel = datagramChannel; } catch (IOException | RuntimeException e) { datagramChannel.close(); throw e; }
        worker = new Thread(this::run, "FlexGo-file-audio-send");
        worker.start();
    }

    @Override public void onFormat(long receivedEpoch, VideoFileAudioSource.Format receivedFormat) {
        if (receivedEpoch <= 0 || receivedEpoch > 0x7fffffffL || receivedFormat == null) throw new IllegalArgumentException("audio epoch");
        synchronized (lock) {
            if (closed) return;
            // Epochs must strictly increase, so repeating the current epoch is rejected, not
            // ignored.
            if (receivedEpoch <= epoch) throw new IllegalArgumentException("stale audio epoch");
            // Capacity is checked before anything changes, so a throw here leaves queue, targets
            // and epoch untouched.
            ensureRetiredCapacity(targets.size());
            // Queued units are finished as revoked (code 2), which clears their pending counts
            // before their counters are retired.
            for (Unit unit : queue) finishUnit(unit, 2);
            staleDrops += queue.size(); queue.clear(); queuedBytes = 0;
            for (Map.Entry<java.net.InetSocketAddress, Counter> entry : targets.entrySet()) retire(epoch, entry.getKey(), entry.getValue()); targets.clear();
            epoch = receivedEpoch; format = receivedFormat; lock.notifyAll();
        }
        // Called outside the lock, so listener code cannot block the worker or other callers.
        listener.onFormat(receivedEpoch, receivedFormat, channel.socket().getLocalPort());
    }

    void updateReadyTargets(long receivedEpoch, List<java.net.InetSocketAddress> ready) {
        if (ready == null || ready.size() > 512) throw new IllegalArgumentException("invalid audio target list");
        Map<java.net.InetSocketAddress, Counter> next = new LinkedHashMap<>();
        synchronized (lock) {
            // A list for any epoch other than the current one is dropped silently. Validation
            // below fills only the local map, so a throw leaves the targets unchanged.
            if (closed || receivedEpoch != epoch) return;
            for (java.net.InetSocketAddress target : ready) {
                InetAddress loc = target == null ? null : target.getAddress();
                if (!(loc instanceof Inet4Address) || loc.isAnyLocalAddress() || loc.isLoopbackAddress() || loc.isMulticastAddress() || target.getPort()<1 || target.getPort()>65535) throw new IllegalArgumentException("invalid audio target");
                if (next.containsKey(target)) throw new IllegalArgumentException("duplicate audio target");
                Counter previous = targets.get(target);
                // Reusing the existing Counter keeps statistics continuous and keeps in-flight
                // units for that address valid, because the worker matches on Counter identity.
                next.put(target, previous == null ? new Counter() : previous);
            }
            // Removals are counted before any retiring, so the capacity check can fail before the
            // retired queue has changed.
            int removed = 0; for (java.net.InetSocketAddress previous : targets.keySet()) if (!next.containsKey(previous)) removed++;
            ensureRetiredCapacity(removed);
            for (Map.Entry<java.net.InetSocketAddress, Counter> entry : targets.entrySet()) if (!next.containsKey(entry.getKey())) retire(epoch, entry.getKey(), entry.getValue());
            targets.clear(); targets.putAll(next); lock.notifyAll();
        }
    }

    @Override public boolean isReady(long receivedEpoch) { synchronized (lock) { return !closed && receivedEpoch == epoch && format != null && !targets.isEmpty(); } }

    @Override public void onAccessUnit(long receivedEpoch, long sequence, long timestampUs, long sourceNs, byte[] encoded) {
        synchronized (lock) {
            offered++;
            // A rejected unit here only raises staleDrops, because no target counter is involved
            // yet.
            if (closed || receivedEpoch != epoch || targets.isEmpty()) { staleDrops++; return; }
            List<TargetRef> destinations = new ArrayList<>(targets.size());
            for (Map.Entry<java.net.InetSocketAddress, Counter> entry : targets.entrySet()) { entry.getValue().unitsOffered++; destinations.add(new TargetRef(entry.getKey(), entry.getValue())); }
            // Units that fail validation still count as offered and are counted as failed per
            // target, but they never become pending.
            if (encoded == null || encoded.length == 0 || encoded.length > AudioWire.MAX_FRAME_BYTES || sequence < 0 || sequence > 0xffff_ffffL || sourceNs <= 0) {
                packetizeErrors++; for (TargetRef target : destinations) target.counter.unitsFailed++; return;
            }
            // Written as a subtraction so it cannot overflow. With maxBytes 65536 and 65000 bytes
            // queued, a 600-byte unit is dropped.
            if (queue.size() >= maxUnits || encoded.length > maxBytes - queuedBytes) {
                queueDrops++; for (TargetRef target : destinations) target.counter.unitsQueueDropped++; return;
            }
            // The copy lets the caller reuse its buffer once this returns.
            byte[] copy = encoded.clone();
            for (TargetRef target : destinations) target.counter.unitsPending++;
            queue.addLast(new Unit(receivedEpoch, sequence, sourceNs, copy, destinations));
            queuedBytes += copy.length; accepted++; lock.notifyAll();
        }
    }

    @Override public void onState(String state, String detail) { listener.onState(state, detail); }

    Map<java.net.InetSocketAddress, TargetStats> targetStats() {
        synchronized (lock) {
            Map<java.net.InetSocketAddress, TargetStats> copy = new LinkedHashMap<>();
            for (Map.Entry<java.net.InetSocketAddress, Counter> entry : targets.entrySet()) copy.put(entry.getKey(), new TargetStats(entry.getValue()));
            return Collections.unmodifiableMap(copy);
        }
    }

    List<RetiredTarget> drainRetiredTargets() {
        synchronized (lock) {
            List<RetiredTarget> out = new ArrayList<>();
            for (Iterator<PendingRetired> iterator = retired.iterator(); iterator.hasNext();) {
                PendingRetired item = iterator.next();
                // Targets with units still in flight stay queued until the worker finishes them.
                // The others leave in retirement order.
                if (item.counter.unitsPending == 0) { out.add(new RetiredTarget(item.epoch, item.address, new TargetStats(item.counter))); iterator.remove(); }
            }
            return out;
        }
    }

    private void ensureRetiredCapacity(int removing) { if (removing > MAX_RETIRED - retired.size()) throw new IllegalStateException("audio statistics must be drained"); }
    private void retire(long oldEpoch, java.net.InetSocketAddress address, Counter counter) { retired.addLast(new PendingRetired(oldEpoch, address, counter)); }
    // Result codes: 0 sent, 1 late, 2 revoked, anything else failed.
    private void finishTarget(TargetRef target, int code) {
        // A non-positive pending count means a unit would be finished twice for this target.
        if (target.counter.unitsPending <= 0) throw new IllegalStateException("audio target accounting");
        target.counter.unitsPending--;
        if (code == 0) target.counter.unitsSent++; else if (code == 1) target.counter.unitsLate++; else if (code == 2) target.counter.unitsRevoked++; else target.counter.unitsFailed++;
    }
    private void finishUnit(Unit unit, int code) { for (TargetRef target : unit.destinations) finishTarget(target, code); }

    /**
     * Order: offered, accepted, queueDrops, staleDrops, lateDrops, packetizeErrors, queued units,
     * queued bytes.
     */
    long[] queueStats() { synchronized (lock) { return new long[]{offered, accepted, queueDrops, staleDrops, lateDrops, packetizeErrors, queue.size(), queuedBytes}; } }

    private void run() {
        try {
            while (true) {
                Unit unit; VideoFileAudioSource.Format localFormat;
                synchronized (lock) {
                    while (!closed && queue.isEmpty()) lock.wait();
                    if (closed) return;
                    unit = queue.removeFirst(); queuedBytes -= unit.bytes.length;
                    // A unit from an earlier epoch is finished as revoked without being sent.
                    if (unit.epoch != epoch || (localFormat = format) == null) { staleDrops++; finishUnit(unit, 2); continue; }
                }
                long before = System.nanoTime();
                // Lateness is measured from sourceNs, and a clock still before sourceNs never
                // counts as late. With maxLateNs at 50 ms, a unit dequeued 80 ms after sourceNs is
                // dropped before packetizing.
                if (before > unit.sourceNs && before - unit.sourceNs > maxLateNs) { synchronized (lock) { lateDrops++; finishUnit(unit, 1); } continue; }
                List<byte[]> packets;
                // The int cast holds because onFormat accepts epochs only up to 0x7fffffff.
                try { packets = AudioWire.packetize(key, session, (int) unit.epoch, unit.sequence, unit.sourceNs, localFormat.sampleRate, localFormat.channels, unit.bytes); }
                catch (RuntimeException failure) { synchronized (lock) { packetizeErrors++; finishUnit(unit, 3); } continue; }
                for (int offset = 0; offset < unit.destinations.size(); offset++) {
                    // The starting destination rotates with the sequence, so the same target is
                    // not always served first. With 3 destinations and sequence 7, the order is
                    // index 1, 2, 0.
                    TargetRef target = unit.destinations.get((int) ((unit.sequence + offset) % unit.destinations.size()));
                    int result = 0;
                    for (byte[] payload : packets) {
                        synchronized (lock) {
                            Counter current = targets.get(target.address);
                            // Revocation is rechecked before every packet, so a target removed or
                            // replaced by a new Counter stops mid-unit and is finished as revoked.
                            if (closed || epoch != unit.epoch || current != target.counter) { result = 2; break; }
                            long now = System.nanoTime();
                            if (now > unit.sourceNs && now - unit.sourceNs > maxLateNs) { result = 1; break; }
                            // attempted counts every send call, including those that then fail.
                            current.attempted++;
                            // On the non-blocking channel a short or zero-byte send counts as a
                            // failure and stops the remaining packets for this target.
                            try { int sent = channel.send(ByteBuffer.wrap(payload), target.address); if (sent == payload.length) { target.counter.sent++; target.counter.bytes += sent; } else { target.counter.failed++; result = 3; break; } }
                            catch (IOException | RuntimeException failure) { target.counter.failed++; result = 3; break; }
                        }
                    }
                    // Each destination is finished exactly once per unit, which keeps unitsPending
                    // balanced with the increments made in onAccessUnit.
                    synchronized (lock) { finishTarget(target, result); }
                }
            }
        } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        finally { try { channel.close(); } catch (IOException ignored) {} }
    }

    @Override public void close() {
        // Queued units are finished as revoked and counted as stale. A unit the worker is sending
        // stops at its next per-packet closed check.
        synchronized (lock) { closed = true; for (Unit item : queue) finishUnit(item, 2); staleDrops += queue.size(); queue.clear(); queuedBytes = 0; lock.notifyAll(); }
        worker.interrupt(); Arrays.fill(key, (byte) 0);
    }
}
