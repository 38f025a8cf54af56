/*
 * Sends each offered frame of packets to a set of network targets, each served by its own daemon
 * worker thread that drains a bounded per-target queue and pushes packets through a shared Sink,
 * paced by one shared byte budget. replace() installs a cohort for a session/epoch/generation
 * identity: it retires members whose identity, connection or address changed, asks the sink to
 * close their resources and waits for them, then starts workers for new targets. offer() hands a
 * frame to every active member, and each member keeps a reference chain that is reset (flushing
 * its queue and requesting a key frame) on rejection, deadline expiry, send failure or
 * receiver-reported loss. Outcomes go into bounded per-member record rings, atomic counters and an
 * optional observer, and the snapshot methods read them. The instance monitor guards membership
 * and identity, each member's monitor guards its queue and chain state, and membershipLock orders
 * replace, retryRetired and anyRetiredCloseInFlight.
 */
package com.evvevel.app;

import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

/** Fans frames out to a set of targets, each with its own worker, queue and reference chain. */
final class PacketFanout implements AutoCloseable {
    /**
     * Result of replace(): the ids of awaited members that did not both finish their worker and
     * confirm revocation before the shared quiescence deadline.
     */
    static final class UpdateResult {
        /** Empty only after every awaited member has exited and had its resource revoked. */
        final List<String> uncertain; final boolean allRevoked;
        /**
         * unmodifiableList wraps the given list as a read-only view, and allRevoked is computed
         * once here from its emptiness at construction time.
         */
        UpdateResult(List<String> uncertain) { this.uncertain = Collections.unmodifiableList(uncertain); allRevoked = uncertain.isEmpty(); }
    }

    /**
     * Transport callbacks used by members. send runs on a member's worker thread while it holds
     * that member's sendBarrier, revoke and revokeExact run on a separate close thread, and
     * setCloseDrainListener is called once per member from its constructor.
     */
    interface Sink {
        void send(Target target, byte[] packet) throws Exception;
        /** Optional close request. It may return before the resource is retired. */
        default void revoke(Target target) {}
        /** Defaults to revoke(target). */
        default void revokeExact(Target target, Object closeLease) { revoke(target); }
        /** Optional drain-ready and exact-close-confirmed notifications; returns the close lease or null. */
        default Object setCloseDrainListener(Target target, Runnable onDrainReady, Runnable onExactCloseConfirmed) { return null; }
        /**
         * Used instead of send only when the worker has a FrameTiming for the frame; the default
         * drops the timing and sends plainly, so a sink that ignores timing need not override it.
         */
        default void sendTimed(Target target, byte[] packet, FrameTiming timing) throws Exception {
            send(target, packet);
        }
    }

    /**
     * Identity of one destination. replace() requires a non-empty id, a non-null connection
     * identity compared by reference, and a resolved unicast IPv4 address with a nonzero port,
     * each unique within one desired list.
     */
    static final class Target {
        final String id; final InetSocketAddress address; final Object connectionIdentity;
        Target(String id, InetSocketAddress address, Object connectionIdentity) {
            this.id = id; this.address = address; this.connectionIdentity = connectionIdentity;
        }
    }

    /**
     * Optional callbacks. started runs under the fanout monitor inside offer with the targets
     * active at that moment; terminal runs from finish on worker or caller threads, and a
     * RuntimeException or LinkageError it throws is counted in observerFailures instead of
     * propagating.
     */
    interface Observer { void started(Frame f, List<Target> eligible); void terminal(Frame f, Target t, TerminalRecord r); }
    /**
     * Point-in-time copy of the fanout-wide counters. Each field is read from its own atomic with
     * no lock, so while workers run the fields need not agree with each other; sent may already
     * include a packet whose frame is not yet counted in completed.
     */
    static final class AggregateStats {
        final long offered; final long completed; final long dropped; final long attempts; final long sent;
        final long payloadBytes; final long dataBytes; final long parityBytes; final long unknownBytes;
        final long errors; final long staleFrameOffers; final long keyRequests; final long retiredEvictions;
        AggregateStats(PacketFanout f) {
            offered = f.totalOffered.get(); completed = f.totalCompleted.get(); dropped = f.totalDropped.get();
            attempts = f.totalAttempts.get(); sent = f.totalSent.get(); payloadBytes = f.totalBytes.get();
            dataBytes = f.totalDataBytes.get(); parityBytes = f.totalParityBytes.get();
            unknownBytes = f.totalUnknownBytes.get(); errors = f.totalErrors.get();
            staleFrameOffers = f.staleFrameOffers.get(); keyRequests = f.keyRequests.get();
            retiredEvictions = f.retiredEvictions.get();
        }
    }
    /**
     * Per-member snapshot. Counters are read without a lock, while key state, eviction count,
     * records and revokeInFlight are read together under the member monitor; needsKey is true
     * whenever the member is not in state 2, the state reached after a key-with-config frame has
     * been fully sent.
     */
    static final class Stats {
        final long offeredFrames; final long acceptedFrames; final long completeFrames; final long droppedFrames;
        final long packetAttempts; final long packetAccepted; final long payloadBytes; final long dataBytes;
        final long parityBytes; final long unknownBytes; final long errors; final boolean needsKey;
        final long memberSession; final long memberEpoch; final long memberGeneration; final long eventEvictions; final long gapBlockedFrames;
        final List<TerminalRecord> terminalRecords; final boolean active; final boolean workerAlive;
        final long revokeErrors; final boolean resourceRevoked; final boolean revokeInFlight;
        Stats(Member m) {
            offeredFrames = m.offered.get(); acceptedFrames = m.accepted.get();
            completeFrames = m.completed.get(); droppedFrames = m.dropped.get(); memberSession = m.memberSession;
            memberEpoch = m.memberEpoch; memberGeneration = m.memberGeneration;
            packetAttempts = m.attempts.get(); packetAccepted = m.sent.get();
            payloadBytes = m.bytes.get(); dataBytes = m.dataBytes.get();
            parityBytes = m.parityBytes.get(); unknownBytes = m.unknownBytes.get();
            errors = m.errors.get(); synchronized (m.monitor) {
                needsKey = m.state != 2; eventEvictions = m.eventEvictions;
                /* Gap-blocked frames are not tracked. */
                gapBlockedFrames = -1L;
                // The records are copied into a new list, so later finish calls on the member
                // cannot change this snapshot.
                terminalRecords = Collections.unmodifiableList(new ArrayList<>(m.records));
                revokeInFlight = m.revokeInFlight;
            }
            // active and resourceRevoked are volatile and read outside the monitor, so they can be
            // newer than the fields read inside it.
            active = m.active; workerAlive = m.worker.isAlive();
            revokeErrors = m.revokeErrors.get(); resourceRevoked = m.resourceRevoked;
        }
    }

    /**
     * Identity of one encoded frame plus a deep copy of its packets. The offered flag is set once
     * by offer under the frame's own lock, so the same Frame object can be accepted by offer only
     * once; a second offer throws.
     */
    static final class Frame {
        final long session;
        final long epoch;
        final long generation;
        /**
         * deadlineNs is compared with System.nanoTime(), so callers must derive it from that
         * clock; keyWithConfig marks a frame that may start a new reference chain when a member is
         * waiting for a key.
         */
        final long sequence; final long ptsUs; final long deadlineNs; final boolean keyWithConfig;
        private Object debugSourceLineage; private long debugSourceOrdinal; private boolean debugFirstKeyTargetBound;
        private SenderFrameTrace.FanoutFirstKey debugFirstKeyTiming;
        private String debugInitialConfigDigest;
        boolean offered;
        final byte[][] packets;
        synchronized boolean bindDebugFirstKeyTiming(SenderFrameTrace.FanoutFirstKey timing) { return false; }
        synchronized boolean bindDebugSourceOrdinal(Object lineage, long ordinal) { return false; }
        synchronized boolean bindDebugInitialConfigDigest(String digest) { return false; }
        Frame(long session, long epoch, long generation, long sequence, long ptsUs, long deadlineNs,
                boolean key, List<byte[]> source, int maxBytes) {
            // Session must be positive and the other identity fields non-negative; ptsUs is not
            // checked, so the -1 passed by the shorter frame() overload is allowed.
            if (session <= 0 || epoch < 0 || generation < 0 || sequence < 0 || deadlineNs <= 0
                    || source == null || source.isEmpty()) {
                throw new IllegalArgumentException("invalid frame identity or packet list");
            }
            this.session = session; this.epoch = epoch; this.generation = generation;
            this.sequence = sequence; this.ptsUs = ptsUs;
            this.deadlineNs = deadlineNs; this.keyWithConfig = key;
            packets = new byte[source.size()][];
            long bytes = 0L;
            // Bytes accumulate across packets in a long, so maxBytes bounds the whole frame: with
            // maxBytes 3000, packets of 1200, 1200 and 600 bytes pass because 3000 is not greater
            // than 3000, while a further 1-byte packet throws. Each packet is copied, so later
            // changes to the caller's arrays do not reach queued sends.
            for (int i = 0; i < source.size(); i++) {
                byte[] p = source.get(i);
                if (p == null || p.length == 0) throw new IllegalArgumentException("empty packet");
                bytes += p.length;
                if (bytes > maxBytes) throw new IllegalArgumentException("frame exceeds byte bound");
                packets[i] = Arrays.copyOf(p, p.length);
            }
        }
    }

    /** Terminal outcome of one frame for one target. */
    static final class TerminalRecord {
        final long session; final long epoch; final long generation; final long sequence;
        final ReferenceAuthority reference; final KeyWaitAuthority keyWait;
        final boolean timingSelected; final FrameTiming timing;
        final long ptsUs; final long deadlineNs; final long terminalNs; final String outcome;
        final int sentPackets; final int totalPackets; final long gapBlockedSequence;
        final long sentBytes; final long dataBytes; final long parityBytes; final long unknownBytes;
        /**
         * Stamps the terminal time now, uses -1 for the gap-blocked sequence and leaves timing
         * unselected and absent.
         */
        TerminalRecord(Frame f, String outcome, int sentPackets) {
            this(f, outcome, sentPackets, System.nanoTime(), -1, false, null);
        }
        private TerminalRecord(Frame f, String outcome, int sentPackets, long terminalNs,
                long gapBlockedSequence, boolean timingSelected, FrameTiming timing) {
            this(f, outcome, sentPackets, terminalNs, gapBlockedSequence, timingSelected, timing, null);
        }
        private TerminalRecord(Frame f, String outcome, int sentPackets, long terminalNs,
                long gapBlockedSequence, boolean timingSelected, FrameTiming timing,
                ReferenceAuthority reference) {
            this(f, outcome, sentPackets, terminalNs, gapBlockedSequence, timingSelected, timing, reference, null);
        }
        private TerminalRecord(Frame f, String outcome, int sentPackets, long terminalNs,
                long gapBlockedSequence, boolean timingSelected, FrameTiming timing,
                ReferenceAuthority reference, KeyWaitAuthority keyWait) {
            session = f.session; epoch = f.epoch; generation = f.generation; sequence = f.sequence;
            this.reference = reference; this.keyWait = keyWait; this.timingSelected = timingSelected; this.timing = timing;
            ptsUs = f.ptsUs; deadlineNs = f.deadlineNs;
            this.terminalNs = terminalNs; this.outcome = outcome;
            this.sentPackets = sentPackets; totalPackets = f.packets.length;
            this.gapBlockedSequence = gapBlockedSequence;
            // Byte totals cover only the first sentPackets packets, because a worker sends packets
            // in order and stops at the first failure. Example: sentPackets 2 of a 3-packet frame
            // whose first two packets are 1048 and 548 bytes, classified by packetKind as data and
            // parity, gives sentBytes 1596, dataBytes 1048, parityBytes 548 and unknownBytes 0.
            long sent = 0, data = 0, parity = 0, unknown = 0;
            for (int i = 0; i < sentPackets && i < f.packets.length; i++) {
                byte[] packet = f.packets[i];
                sent += packet.length;
                int kind = packetKind(packet);
                if (kind == 0) data += packet.length;
                else if (kind == 1) parity += packet.length;
                else unknown += packet.length;
            }
            sentBytes = sent; dataBytes = data; parityBytes = parity; unknownBytes = unknown;
        }
    }

    /**
     * maxTargets limits the size of a desired cohort and, doubled, the active-plus-retired count
     * above which fully revoked retired members are evicted; queueFrames bounds each member's
     * queue; eventCapacity bounds each member's record ring.
     */
    private final int maxTargets, queueFrames, maxFrameBytes, eventCapacity; private final Sink sink;
    private final Observer observer; private final Runnable retiredWake;
    /**
     * active maps target id to its current member in insertion order; retired is keyed by
     * retirementKey, so several members for the same id from different cohorts can coexist until
     * evicted.
     */
    private final Map<String, Member> active = new LinkedHashMap<>(); private final Map<String, Member> retired = new LinkedHashMap<>();
    /**
     * gate is one pacer shared by every member worker, so the byte budget is spent across all
     * targets together; session, epoch and generation are the current cohort identity and are
     * guarded by the instance monitor.
     */
    private final FanoutPacer gate = new FanoutPacer(); private long session, epoch, generation; private boolean closed;
    private boolean frameTimingConfigSealed;
    private volatile ResetTrace resetTrace;
    private volatile boolean resetTraceUnavailable;
    /** Serializes membership changes and retired-member maintenance. */
    private final ReentrantLock membershipLock = new ReentrantLock();
    /**
     * keyRequests counts every requestKey call, while keyRequested is a single pending flag, so a
     * burst of requests is seen by takeKeyRequest as one.
     */
    final AtomicLong keyRequests = new AtomicLong(), retiredEvictions = new AtomicLong();
    private final AtomicLong totalOffered=new AtomicLong(), totalCompleted=new AtomicLong(), totalDropped=new AtomicLong();
    private final AtomicLong totalAttempts=new AtomicLong(), totalSent=new AtomicLong(), totalBytes=new AtomicLong(), totalErrors=new AtomicLong(), staleFrameOffers=new AtomicLong();
    private final AtomicLong totalDataBytes=new AtomicLong(), totalParityBytes=new AtomicLong(), totalUnknownBytes=new AtomicLong();
    final AtomicLong observerFailures=new AtomicLong();
    private final AtomicBoolean keyRequested = new AtomicBoolean();
    private volatile boolean debugFrameTimingEnabled;
    PacketFanout(int maxTargets, int queueFrames, int maxFrameBytes, int eventCapacity, int kbps,
            Sink sink, Observer observer, Runnable retiredWake) {
        // A zero rate is accepted; the same value is handed to the pacer as both rate and burst,
        // as setAggregateKbps does. Observer and retiredWake may be null.
        if (maxTargets <= 0 || queueFrames <= 0 || maxFrameBytes <= 0 || eventCapacity <= 0 || kbps < 0 || sink == null) throw new IllegalArgumentException("invalid bounds or callbacks");
        this.maxTargets = maxTargets; this.queueFrames = queueFrames; this.maxFrameBytes = maxFrameBytes;
        this.eventCapacity = eventCapacity; this.sink = sink; this.observer = observer; this.retiredWake = retiredWake; gate.setBudget(kbps, kbps);
    }
    /**
     * The shorter constructors pass null for the observer and for retiredWake.
     */
    PacketFanout(int maxTargets, int queueFrames, int maxFrameBytes, int eventCapacity, int kbps, Sink sink) {
        this(maxTargets, queueFrames, maxFrameBytes, eventCapacity, kbps, sink, null);
    }
    PacketFanout(int maxTargets, int queueFrames, int maxFrameBytes, int eventCapacity, int kbps, Sink sink, Observer observer) {
        this(maxTargets, queueFrames, maxFrameBytes, eventCapacity, kbps, sink, observer, null);
    }
    /**
     * Both budget setters synchronize on the fanout, serializing them with each other and with
     * offer, while workers call gate.acquireDelay without that lock.
     */
    synchronized void setAggregateKbps(int kbps) { gate.setBudget(kbps, kbps); }
    synchronized void setAggregateBudget(int bytesPerSecond, int burstBytes) {
        gate.setBudget(bytesPerSecond, burstBytes);
    }
    /**
     * Reads the pacer without taking the fanout lock.
     */
    FanoutPacer.Snapshot pacerSnapshot() { return gate.snapshot(); }

    synchronized boolean enableFrameTimingForDebug() {
        return false;
    }

    synchronized boolean setDebugSoftCreditBytes(int bytes) {
        return false;
    }

    synchronized boolean enableResetTraceForDebug() {
        return false;
    }

    void failedWallFirstKeyObservation() {
        ResetTrace trace = resetTrace;
        if (trace != null) trace.failedObservation();
    }
    /**
     * Validates the whole desired list before taking any lock, so one bad target throws and leaves
     * membership untouched. It then retires changed members, issues their close requests, waits
     * for every retired member that is not yet fully revoked against one shared deadline, and only
     * when all of them are revoked starts workers for new ids; otherwise it returns the uncertain
     * ids without adding anyone, and a later call retries.
     */
    UpdateResult replace(long s, long e, long g, List<Target> desired, long quiescenceTimeoutMillis) throws InterruptedException {
        if (s <= 0 || e < 0 || g < 0 || desired == null || desired.size() > maxTargets || quiescenceTimeoutMillis < 0) throw new IllegalArgumentException("invalid cohort");
        LinkedHashMap<String, Target> wanted = new LinkedHashMap<>();
        HashSet<InetSocketAddress> addresses = new HashSet<>();
        // An identity-based set compares connection objects by reference, so two distinct objects
        // that are equal() still count as different connections.
        java.util.Set<Object> connections = java.util.Collections.<Object>newSetFromMap(new IdentityHashMap<>());
        for (Target t : desired) {
            if (t == null || t.id == null || t.id.isEmpty() || t.connectionIdentity == null
                    || !connections.add(t.connectionIdentity) || t.address == null)
                throw new IllegalArgumentException("invalid/duplicate target");
            InetAddress a = t.address.getAddress();
            // Only resolved unicast IPv4 addresses are allowed: multicast, wildcard, loopback, the
            // limited broadcast address and port 0 are rejected, and each address and port pair
            // may appear only once.
            if (t.address.isUnresolved() || !(a instanceof Inet4Address) || a.isMulticastAddress()
                    || a.isAnyLocalAddress() || a.isLoopbackAddress() || "255.255.255.255".equals(a.getHostAddress())
                    || t.address.getPort() == 0 || !addresses.add(t.address)) {
                throw new IllegalArgumentException("invalid/duplicate target");
            }
            // Duplicate ids are caught after the connection and address sets have been updated;
            // the throw discards those sets with everything else.
            if (wanted.put(t.id, t) != null) throw new IllegalArgumentException("invalid/duplicate target");
        }
        // lockInterruptibly lets a waiting caller be interrupted. Holding membershipLock across
        // the unlocked wait below keeps another replace, retryRetired or anyRetiredCloseInFlight
        // from interleaving with this cohort change.
        membershipLock.lockInterruptibly();
        try {
            ArrayList<Member> revoked = new ArrayList<>(); ArrayList<Member> all = new ArrayList<>();
            boolean add;
            synchronized (this) {
                if (closed) throw new IllegalStateException("closed");
                frameTimingConfigSealed = true;
                Iterator<Map.Entry<String, Member>> oldest = retired.entrySet().iterator();
                while (oldest.hasNext()) {
                    Member retained = oldest.next().getValue();
                    // Only fully retired members may be evicted; the rest are awaited below.
                    if (!retained.worker.isAlive() && retained.resourceRevoked) {
                        // Eviction runs only while the combined count exceeds twice maxTargets,
                        // walking oldest first. Example: maxTargets 4, 3 active and 7 retired
                        // members that are all fully revoked gives 10 > 8, so the first two are
                        // removed and the loop stops at 8.
                        if (retired.size() + active.size() > maxTargets * 2L) {
                            oldest.remove(); retiredEvictions.incrementAndGet();
                        }
                    } else all.add(retained);
                }
                // add is true when the cohort identity changes, and then every active member is
                // retired, even one whose target is unchanged.
                add = this.session != s || this.epoch != e || this.generation != g;
                for (Member m : active.values()) {
                    Target w = wanted.get(m.id);
                    // The same id with a different connection object or address also retires the
                    // member; a fresh member for that id is created later in this call.
                    if (add || w == null || w.connectionIdentity != m.connectionIdentity
                            || !w.address.equals(m.address)) revoked.add(m);
                }
                for (Member m : revoked) {
                    // cancel runs under the fanout monitor, so no offer can reach the member
                    // between its removal from active and its deactivation; the second cancel
                    // argument is the reason given to the chain reset.
                    active.remove(m.id); retired.put(m.retirementKey(), m); m.cancel("membership-revoked",
                            add ? "generation-changed" : wanted.containsKey(m.id)
                            ? "connection-or-address-changed" : "membership-removed");
                }
                // The new identity is published before the wait, so frames offered for the old
                // identity are counted as stale from here on, even if this call later returns
                // uncertain ids.
                this.session = s; this.epoch = e; this.generation = g;
            }
            List<String> uncertain = new ArrayList<>();
            // All close requests are issued first, then each member is awaited.
            for (Member m : revoked) m.requestCloseSocket();
            // all holds earlier retired members still pending plus the ones just revoked, and each
            // is awaited against the same start, so the timeout bounds the whole wait rather than
            // each member. Example: a 100 ms timeout with a first member taking 80 ms leaves at
            // most 20 ms for the rest.
            all.addAll(revoked); long start = System.nanoTime(),
                    timeout = TimeUnit.MILLISECONDS.toNanos(quiescenceTimeoutMillis);
            for (Member m : all) if (!m.awaitRevoked(start, timeout)) uncertain.add(m.id);
            // Returning here skips adding targets: the new identity stays set while active holds
            // only unchanged members, or none.
            if (!uncertain.isEmpty()) return new UpdateResult(uncertain);
            boolean added = false;
            synchronized (this) {
                // closed is checked again because close() can run while this call waits without
                // the monitor.
                if (closed) throw new IllegalStateException("closed");
                Iterator<Target> it = wanted.values().iterator();
                while (it.hasNext()) {
                    Target t = it.next();
                    if (!active.containsKey(t.id)) {
                        // A member is created only for ids not already active, so unchanged
                        // members keep their worker, queue and chain; the worker starts after
                        // insertion, so the next offer reaches it.
                        Member m = new Member(t, s, e, g); active.put(t.id, m); m.worker.start();
                        added = true;
                    }
                }
            }
            // A key is requested only when a member was added, because a new member starts in
            // state 0 and queues nothing until a key-with-config frame arrives.
            if (added) requestKey("fanout-membership-changed");
            return new UpdateResult(uncertain);
        } finally { membershipLock.unlock(); }
    }
    /**
     * Uses -1 as the presentation time.
     */
    Frame frame(long s, long e, long g, long seq, long deadlineNs, boolean key, List<byte[]> packets) {
        return frame(s, e, g, seq, -1, deadlineNs, key, packets);
    }

    Frame frame(long s, long e, long g, long seq, long ptsUs, long deadlineNs, boolean key,
            List<byte[]> packets) {
        return new Frame(s, e, g, seq, ptsUs, deadlineNs, key, packets, maxFrameBytes);
    }
    /**
     * Runs under the fanout monitor so the identity check, the observer's eligible list and the
     * per-member offers all see one membership. Returns how many members queued the frame. A frame
     * for another identity, or offered after close, is counted as stale and returns 0 without
     * being marked offered.
     */
    synchronized int offer(Frame f) {
        if (f == null) throw new IllegalArgumentException("null frame");
        if (closed || f.session != session || f.epoch != epoch || f.generation != generation) { staleFrameOffers.incrementAndGet(); return 0; }
        synchronized (f) { if (f.offered) throw new IllegalArgumentException("frame already offered"); f.offered = true; }
        // Members are copied first, so the observer is told exactly the set that is then offered
        // the frame.
        ArrayList<Member> members = new ArrayList<>(active.values());
        if (observer != null) {
            ArrayList<Target> eligible = new ArrayList<>();
            for (Member member : members) eligible.add(member.target);
            observer.started(f, Collections.unmodifiableList(eligible));
        }
        // Each member decides on its own; a member that rejects still records a terminal outcome
        // for this frame.
        int accepted = 0; for (Member m : members) if (m.offer(f)) accepted++; return accepted;
    }
    /**
     * Passes mask 0 and -1 for the unknown sequence fields.
     */
    synchronized boolean referenceLost(String id, Object connectionIdentity, long s, long e, long g, long loss) {
        return referenceLost(id, connectionIdentity, s, e, g, loss, 0, -1, -1, -1, -1);
    }
    synchronized boolean referenceLost(String id, Object connectionIdentity, long s, long e, long g, long loss,
            int mask, long missingBefore, long missingAfter, long completedSequence, long videoSequence) {
        // Any nonzero result, whether a reset or a key-only demand, counts as handled.
        return referenceLossResult(id, connectionIdentity, s, e, g, loss, mask, missingBefore, missingAfter,
                completedSequence, videoSequence) != 0;
    }

    synchronized int referenceLossResult(String id, Object connectionIdentity, long s, long e, long g, long loss,
            int mask, long missingBefore, long missingAfter, long completedSequence, long videoSequence) {
        // Without a proof a fixed issue string is used and no permit is passed, so the member
        // takes its reset path.
        return referenceLossResult(id, connectionIdentity, s, e, g, loss, mask, missingBefore, missingAfter,
                completedSequence, videoSequence, null, "NO_INITIAL_CONFIG_PROOF");
    }

    synchronized int referenceLossResult(String id, Object connectionIdentity, long s, long e, long g, long loss,
            int mask, long missingBefore, long missingAfter, long completedSequence, long videoSequence,
            InitialConfigWaitProof proof, String proofIssue) {
        return referenceLossResult(id, connectionIdentity, s, e, g, loss, mask, missingBefore, missingAfter,
                completedSequence, videoSequence, proof, proofIssue, null);
    }

    /**
     * Returns the member's reference authority only while the member is the active one for this
     * exact connection object, the cohort identity is current, the member is in state 2, and the
     * authority itself still matches and is not retired; otherwise null.
     */
    synchronized ReferenceAuthority currentReference(String id, Object connectionIdentity, long s, long e, long g) {
        Member member = active.get(id);
        if (closed || member == null || member.connectionIdentity != connectionIdentity
                || !member.active || s != session || e != epoch || g != generation) return null;
        synchronized (member.monitor) {
            ReferenceAuthority authority = member.referenceAuthority;
            return member.state == 2 && authority != null && authority.matches(
                    connectionIdentity, s, e, g) ? authority : null;
        }
    }

    /**
     * Feedback is ignored with result 0 unless it names the active member for the current identity
     * and connection object and its loss ordinal is strictly greater than the last one accepted
     * for that member, which drops duplicate and reordered reports. Example: after ordinal 5 is
     * accepted, reports 5 and 4 return 0 and report 6 is handled.
     */
    synchronized int referenceLossResult(String id, Object connectionIdentity, long s, long e, long g, long loss,
            int mask, long missingBefore, long missingAfter, long completedSequence, long videoSequence,
            InitialConfigWaitProof proof, String proofIssue, NormalRepairPermit normalRepairAuthority) {
        if (closed || id == null || connectionIdentity == null || session != s || epoch != e
                || generation != g || loss <= 0) return 0;
        Member member = active.get(id);
        if (member == null || member.connectionIdentity != connectionIdentity || !member.active
                || loss <= member.lastLossFeedbackOrdinal) return 0;
        // The ordinal is stored before the member acts, so a report is consumed whichever path the
        // member then takes.
        member.lastLossFeedbackOrdinal = loss;
        return member.referenceLost(loss, mask, missingBefore, missingAfter, completedSequence,
                videoSequence, proof, proofIssue, normalRepairAuthority);
    }
    /**
     * Returns the member's sent-byte total paired with the member object itself as its domain, so
     * a caller can tell counts from different member instances apart; null when the member or
     * identity does not match, or the counter is negative.
     */
    synchronized MemberBytes currentMemberBytes(String id, Object connectionIdentity, long s, long e, long g) {
        if (closed || id == null || connectionIdentity == null || session != s || epoch != e
                || generation != g)
            return null;
        Member m = active.get(id);
        if (m == null || !m.active || m.connectionIdentity != connectionIdentity
                || m.memberSession != s || m.memberEpoch != e || m.memberGeneration != g)
            return null;
        long bytes = m.bytes.get();
        return bytes < 0 ? null : new MemberBytes(m, bytes);
    }
    /**
     * Retired members come first under a "retired:" prefix plus their retirementKey, then active
     * members under their bare id; the fanout monitor keeps membership stable during the copy.
     */
    synchronized Map<String, Stats> snapshot() {
        LinkedHashMap<String, Stats> out = new LinkedHashMap<>();
        for (Map.Entry<String, Member> e : retired.entrySet()) out.put("retired:" + e.getKey(), new Stats(e.getValue()));
        for (Member m : active.values()) out.put(m.id, new Stats(m)); return out;
    }
    /**
     * Not synchronized; see AggregateStats for how consistent the fields are.
     */
    AggregateStats aggregateSnapshot() { return new AggregateStats(this); }
    /**
     * True if some retired member has a close attempt running that is not yet confirmed. Takes
     * membershipLock, then the fanout monitor, then each member monitor, the same order replace
     * uses, so it waits until a running replace ends.
     */
    boolean anyRetiredCloseInFlight() {
        membershipLock.lock();
        try {
            synchronized (this) {
                for (Member m : retired.values()) {
                    synchronized (m.monitor) { if (!m.resourceRevoked && m.revokeInFlight) return true; }
                }
                return false;
            }
        } finally { membershipLock.unlock(); }
    }
    /** Requests a close again for every retired member whose resource is not yet revoked. */
    void retryRetired() throws InterruptedException {
        membershipLock.lockInterruptibly();
        try {
            // Candidates are collected under the fanout monitor and the close requests are issued
            // after it is released; requestCloseSocket itself returns at once for a member already
            // revoking or revoked.
            ArrayList<Member> wanted = new ArrayList<>();
            synchronized (this) {
                for (Member m : retired.values()) if (!m.resourceRevoked) wanted.add(m);
            }
            for (Member m : wanted) m.requestCloseSocket();
        } finally { membershipLock.unlock(); }
    }
    /**
     * Only the first call acts: it marks the fanout closed, moves every active member to retired,
     * cancels them and requests their closes without waiting for workers or revocation. Afterwards
     * replace throws and offers count as stale; anyRetiredCloseInFlight and retryRetired still
     * work on the retired members.
     */
    @Override public void close() {
        ArrayList<Member> revoked;
        synchronized (this) {
            if (closed) return; closed = true; revoked = new ArrayList<>(active.values());
            active.clear(); for (Member m : revoked) { retired.put(m.retirementKey(), m); m.cancel("closed"); }
        }
        for (Member m : revoked) m.requestCloseSocket();
    }
    /**
     * The reason is not stored; only the counter and the pending flag change.
     */
    private void requestKey(String reason) { keyRequests.incrementAndGet(); keyRequested.set(true); }
    boolean takeKeyRequest() { return keyRequested.getAndSet(false); }
    /** 0 data, 1 parity, -1 unknown. */
    private static int packetKind(byte[] p) {
        // A packet is classified only if it is 48 to 1200 bytes long, starts with the expected
        // four-byte tag and version byte, and has one of the two accepted type bytes; anything
        // else is unknown.
        if (p == null || p.length < 48 || p.length > 1200 || p[0] != 'U' || p[1] != 'L'
                || p[2] != 'V' || p[3] != '2' || p[4] != 2 || ((p[5] & 0xff) != 3 && (p[5] & 0xff) != 4))
            return -1;
        // Header fields are big-endian unsigned 16-bit values at fixed offsets. Example: bytes
        // 0x01 and 0x2C at offsets 34 and 35 give shard 300, so the packet must be exactly 348
        // bytes long.
        int stream=((p[26] & 0xff) << 8) | (p[27] & 0xff), dataIndex=((p[24] & 0xff) << 8) | (p[25] & 0xff),
                groupIndex=((p[28] & 0xff) << 8) | (p[29] & 0xff),
                dataCount=((p[30] & 0xff) << 8) | (p[31] & 0xff),
                parityCount=((p[32] & 0xff) << 8) | (p[33] & 0xff),
                shard=((p[34] & 0xff) << 8) | (p[35] & 0xff);
        // The group index selects the kind: indices below dataCount are data and the next
        // parityCount indices are parity. Example: dataCount 4 and parityCount 2 allow indices 0
        // to 5, where 0 to 3 are data and 4 and 5 are parity.
        if (stream <= 0 || dataIndex >= stream || dataCount <= 0 || dataCount > 20 || parityCount > 10
                || groupIndex >= parityCount + dataCount || shard <= 0 || p.length != 48 + shard) return -1;
        return groupIndex < dataCount ? 0 : 1;
    }

    static boolean debugCursorStrictlyBeforeKey(long cursorPts, long keyPts) {
        return false;
    }
    void dumpResetTrace(PrintWriter out) {}

    void observeWallFirstKey(String id, String decision, long s, long e, long g,
            WallFirstKeyRendezvous.Observation result) {}

    /**
     * Pairs a byte total with the object it was counted for; currentMemberBytes passes the member
     * object as the domain.
     */
    static final class MemberBytes { final Object domain; final long bytes;
        MemberBytes(Object domain, long bytes) { this.domain = domain; this.bytes = bytes; } }

    /**
     * Permit for a receiver loss report to be answered by a key request alone instead of a chain
     * reset. current() requires the caller to pass this very reference object, the reference to be
     * current, the registration supplier to report true, and the proof to match the reference's
     * identity and config digest with video not after completed.
     */
    static final class NormalRepairPermit {
        final ReferenceAuthority reference; final BooleanSupplier registered;
        NormalRepairPermit(ReferenceAuthority reference, BooleanSupplier registered) {
            this.reference = reference; this.registered = registered;
        }
        boolean current(ReferenceAuthority caller, InitialConfigWaitProof proof,
                long completed, long video) {
            try {
                if (reference == null || caller != reference || !reference.current() || registered == null || !registered.getAsBoolean())
                    return false;
                // The origin must be reference-loss, or initial-config for a config that never
                // accepted a key; && binds tighter than ||, so the everAcceptedKey test applies
                // only to the initial-config origin.
                if (proof == null || !proof.requested || !proof.completedKnown
                        || proof.completed != completed || proof.video != video
                        || !("reference-loss".equals(proof.origin)
                                || "initial-config".equals(proof.origin) && !proof.everAcceptedKey)
                        || proof.session != reference.session || proof.epoch != reference.epoch
                        || proof.generation != reference.generation
                        || !proof.digest.equals(reference.configDigest)
                        || video > completed
                        || !PacketFanout.debugCursorStrictlyBeforeKey(completed, reference.keySequence)
                        || !PacketFanout.debugCursorStrictlyBeforeKey(video, reference.keySequence))
                    return false;
                // Reference currency and registration are checked again at the end, since either
                // can change while the proof is being compared.
                return reference.current() && registered.getAsBoolean() && reference.current();
            } catch (RuntimeException | LinkageError unexpected) { return false; }
        }
    }

    /** Per-target worker with its own queue, reference chain and close lifecycle. */
    private final class Member implements Runnable {
        /**
         * monitor guards the queue, records, state, chain, lastSequence, the authorities and the
         * close flags; the worker waits on it, and each change a waiter depends on is followed by
         * notifyAll.
         */
        final Object monitor = new Object();
        /** Held across each socket send. */
        final ReentrantLock sendBarrier = new ReentrantLock();
        final ArrayDeque<Frame> queue = new ArrayDeque<>(); final ArrayDeque<TerminalRecord> records = new ArrayDeque<>();
        final AtomicLong offered = new AtomicLong(), accepted = new AtomicLong(), completed = new AtomicLong(), dropped = new AtomicLong(),
                attempts = new AtomicLong(), sent = new AtomicLong(), bytes = new AtomicLong(), dataBytes = new AtomicLong(),
                parityBytes = new AtomicLong(), unknownBytes = new AtomicLong(), errors = new AtomicLong(), revokeErrors = new AtomicLong();
        final Target target; final String id; final InetSocketAddress address; final Object connectionIdentity;
        final long memberSession, memberEpoch, memberGeneration;
        /**
         * Whatever the sink returned when the drain listener was registered; when non-null, closes
         * go through revokeExact with it.
         */
        final Object closeLease;
        long eventEvictions;
        final Thread worker;
        /**
         * active starts true and is set false only by cancel; resourceRevoked becomes true once a
         * close is confirmed, either by a revoke call returning normally or by the exact-close
         * notification.
         */
        volatile boolean active = true, resourceRevoked;
        /**
         * Last loss ordinal accepted from receiver feedback; it is read and written only under the
         * fanout monitor.
         */
        long lastLossFeedbackOrdinal;
        /**
         * revokeInFlight allows one close attempt at a time; drainRetryRequested remembers a drain
         * notification that arrived while a close could not start, so it can be replayed once one
         * can.
         */
        boolean revokeInFlight, drainRetryRequested;
        boolean closeWakeStarted;
        /**
         * state is 0 while waiting for a key-with-config frame, 1 once such a frame is queued and
         * 2 once one has been fully sent; chain rises on every reset so the worker can tell a
         * frame from an older chain; lastSequence rejects sequences that do not increase.
         */
        int state = 0; long chain, lastSequence = -1;
        private final KeyRepairAuthority keyRepairAuthority = new KeyRepairAuthority();
        private ReferenceAuthority referenceAuthority; private KeyWaitAuthority keyWaitAuthority;
        private long debugGapBlockedFrames;
        Object debugSourceLineage; long debugSourceOrdinal; private boolean debugGapEvidenceUnknown;
        long debugActiveSequence=-1, debugActivePts=-1, debugActiveChain = -1, debugActiveDeadline = -1;
        int debugActiveKey=-1;
        long debugRejectedPSequence=-1;
        Member(Target t, long s, long e, long g) {
            target = t; id = t.id; address = t.address; connectionIdentity = t.connectionIdentity; memberSession = s; memberEpoch = e; memberGeneration = g;
            keyWaitAuthority = new KeyWaitAuthority(connectionIdentity, s, e, g, keyRepairAuthority);
            // The worker is a daemon and is started by replace only after the member is placed in
            // active.
            worker = new Thread(this, "flexgo-fanout-" + id); worker.setDaemon(true);
            // Registration happens before the worker starts, so a drain or close notification can
            // arrive while the member is still active; onCloseDrainReady defers it in that case.
            closeLease = sink.setCloseDrainListener(t, this::onCloseDrainReady, this::onExactCloseConfirmed);
        }
        private void onCloseDrainReady() {
            // Retry the close only once the member is inactive and no close is in flight;
            // otherwise remember the request for later.
            synchronized (monitor) {
                if (resourceRevoked) return;
                if (active || revokeInFlight) { drainRetryRequested = true; return; }
                drainRetryRequested = false;
            }
            requestCloseSocket();
        }
        /**
         * Marks the resource revoked straight from the sink's confirmation and wakes awaitRevoked
         * waiters. closeWakeStarted is shared with the success path of requestCloseSocket, so at
         * most one retiredWake run is started per member.
         */
        private void onExactCloseConfirmed() {
            boolean start;
            synchronized (monitor) {
                resourceRevoked = true; drainRetryRequested = false;
                start = retiredWake != null && !closeWakeStarted;
                if (start) closeWakeStarted = true; monitor.notifyAll();
            }
            if (start) try {
                Thread wakeThread = new Thread(() -> {
                // Wake only after the worker has exited.
                try { worker.join(); } catch (InterruptedException interruptedAfterSocketRevoke) {
                    Thread.currentThread().interrupt(); return; }
                try { retiredWake.run(); } catch (RuntimeException | LinkageError wakeFailure) { }
            }, "flexgo-fanout-drained-" + id);
                wakeThread.setDaemon(true); wakeThread.start();
            } catch (RuntimeException | LinkageError | OutOfMemoryError wakeStartFailure) {
                // The wake is best-effort; the close itself is already confirmed.
            }
        }
        /**
         * Combines the id, the member's identity triple and its identityHashCode, so members for
         * the same id from different cohorts get different keys in retired.
         */
        String retirementKey() { return id + "@" + memberSession + ":" + memberEpoch + ":" + memberGeneration + ":" + System.identityHashCode(this); }
        /**
         * Decides under the monitor whether to queue the frame. Every rejection finishes the frame
         * with a reason, and most also reset the chain and request a key. The checks run in order:
         * inactive, dead worker, identity mismatch, non-increasing sequence, then deadline, key
         * wait, pending key and full queue.
         */
        boolean offer(Frame f) {
            ArrayList<Frame> obsolete = new ArrayList<>(); String reason; boolean key = false;
            KeyWaitAuthority keyWaitTrigger = null;
            offered.incrementAndGet(); totalOffered.incrementAndGet();
            synchronized (monitor) {
                // An inactive member or a frame for another identity is rejected without reset or
                // key request; a dead worker or a reversed sequence resets the chain and asks for
                // a key.
                if (!active) reason = "membership-revoked";
                else if (!worker.isAlive()) { reason = "worker-not-running"; resetLocked(obsolete, "worker-not-running", f); key = true; }
                else if (f.session != memberSession || f.epoch != memberEpoch || f.generation != memberGeneration) reason = "identity-changed";
                else if (f.sequence <= lastSequence) { reason = "sequence-reversed-or-duplicate"; resetLocked(obsolete, reason, f); key = true; }
                else { lastSequence = f.sequence;
                    // lastSequence advances before the later checks, so a frame rejected as
                    // expired or queue-full still blocks any retry with the same sequence
                    // (lastSequence 9, frame 10 expires, a retry of 10 is then a duplicate). In
                    // state 0 a non-key frame is rejected without reset or key request and carries
                    // the key-wait authority in its record; an accepted key-with-config frame
                    // moves state to 1 and retires that authority.
                    if (System.nanoTime() >= f.deadlineNs) { reason = "offer-expired"; resetLocked(obsolete, reason, f); key = true; }
                    else if (state == 0 && !f.keyWithConfig) { reason = "waiting-key"; keyWaitTrigger = keyWaitAuthority; }
                    else if (state == 1 && !f.keyWithConfig && f.debugSourceLineage == null) { reason = "waiting-key-pending"; resetLocked(obsolete, reason, f); key = true; }
                    else if (queue.size() >= queueFrames) { reason = "queue-full"; resetLocked(obsolete, reason, f); key = true; }
                    else { if (state == 0) { state = 1; retireKeyWaitAuthority(); } queue.addLast(f); accepted.incrementAndGet(); monitor.notifyAll(); return true; } }
            }
            // Frames flushed by a reset are finished before the rejected frame itself.
            for (Frame x : obsolete) finish(x, "reference-chain-reset", 0); String finishReason = reason;
            // Frames are finished outside the monitor, so observer callbacks never run while it is
            // held.
            if (keyWaitTrigger != null) finish(f, new TerminalRecord(f, finishReason, 0, System.nanoTime(), -1, false,
                    null, null, keyWaitTrigger));
            else finish(f, finishReason, 0); if (key) requestKey(finishReason);
            return false;
        }
        void resetLocked(List<Frame> sink, String reason, Frame trigger) {
            resetLocked(sink, reason, trigger, -1, 0, -1, -1, -1, -1);
        }
        void resetLocked(List<Frame> sink, String reason, Frame trigger, long loss, int mask,
                long missingBefore, long missingAfter, long cursor, long cached) {
            resetLocked(sink, reason, trigger, loss, mask, missingBefore, missingAfter, cursor, cached, null);
        }
        /**
         * Must be called with the monitor held. Retires both authorities, bumps chain so the
         * worker stops the frame it is sending at its next check, returns to state 0, creates a
         * fresh key-wait authority only if the member is still active, and moves every queued
         * frame into the given list for the caller to finish after releasing the monitor.
         */
        void resetLocked(List<Frame> sink, String reason, Frame trigger, long loss, int mask,
                long missingBefore, long missingAfter, long cursor, long cached,
                InitialConfigWaitProof.Assessment initialWait) {
            traceDecision(reason, trigger, loss, mask, missingBefore, missingAfter, cursor, cached, true, initialWait);
            retireReferenceAuthority(); retireKeyWaitAuthority(); keyRepairAuthority.referenceLost();
            chain += 1; state = 0; if (active) keyWaitAuthority = new KeyWaitAuthority(
                    connectionIdentity, memberSession, memberEpoch, memberGeneration, keyRepairAuthority);
            while (!queue.isEmpty()) sink.add(queue.removeFirst()); monitor.notifyAll(); }
        void traceDecision(String reason, Frame trigger, long loss, int mask,
                long missingBefore, long missingAfter, long cursor, long cached, boolean reset) {
            traceDecision(reason, trigger, loss, mask, missingBefore, missingAfter, cursor, cached, reset, null);
        }
        void traceDecision(String reason, Frame trigger, long loss, int mask,
                long missingBefore, long missingAfter, long cursor, long cached, boolean reset,
                InitialConfigWaitProof.Assessment initialWait) { }
        /**
         * Returns 3 when a valid permit lets the loss be answered by a key request alone, leaving
         * chain and queue untouched; otherwise resets the chain, finishes the flushed frames as
         * receiver-reference-lost, requests a key and returns 1.
         */
        int referenceLost(long loss, int mask, long missingBefore, long missingAfter, long cursor,
                long cached, InitialConfigWaitProof proof, String proofIssue, NormalRepairPermit permit) {
            ArrayList<Frame> obsolete = new ArrayList<>();
            synchronized (monitor) {
                // Revalidate under the member monitor and before retiring anything.
                if (active && state == 2 && permit != null && permit.current(referenceAuthority, proof, cursor, cached)) {
                    traceDecision("receiver-feedback-normal-repair-demand", null, loss,
                            mask, missingBefore, missingAfter, cursor, cached, false, null);
                    requestKey("receiver-normal-repair-demand");
                    return 3;
                }
                retireReferenceAuthority(); retireKeyWaitAuthority();
                keyRepairAuthority.referenceLost(); resetLocked(obsolete, "receiver-feedback", null,
                        loss, mask, missingBefore, missingAfter, cursor, cached); }
            for (Frame f : obsolete) finish(f, "receiver-reference-lost", 0); requestKey("receiver-reference-lost");
            return 1;
        }

        private void retireReferenceAuthority() {
            ReferenceAuthority authority = referenceAuthority; if (authority != null) { authority.retire(); referenceAuthority = null; } }
        private void retireKeyWaitAuthority() {
            KeyWaitAuthority authority = keyWaitAuthority;
            if (authority != null) { authority.retire(); keyWaitAuthority = null; } }
        /**
         * Records whether frame timing was enabled, without a timing object.
         */
        void finish(Frame f, String outcome, int sentPackets) {
            finish(f, new TerminalRecord(f, outcome, sentPackets, System.nanoTime(), -1,
                    debugFrameTimingEnabled, null)); }
        /**
         * sent and sent-gap-blocked count as completed and every other outcome as dropped. The
         * record ring keeps at most eventCapacity entries, evicting the oldest: with capacity 2
         * holding A and B, finishing C removes A and raises eventEvictions to 1.
         */
        void finish(Frame f, TerminalRecord record) {
            String outcome = record.outcome;
            AtomicLong memberTotal;
            AtomicLong aggregateTotal;
            if ("sent".equals(outcome) || "sent-gap-blocked".equals(outcome)) { memberTotal = completed; aggregateTotal = totalCompleted; }
            else { memberTotal = dropped; aggregateTotal = totalDropped; }
            memberTotal.incrementAndGet(); aggregateTotal.incrementAndGet();
            synchronized (monitor) { if (records.size() == eventCapacity) { records.removeFirst(); eventEvictions++; } records.addLast(record); }
            if (observer != null) try { observer.terminal(f, target, record); } catch (RuntimeException | LinkageError observerDefect) { observerFailures.incrementAndGet(); }
        }
        void cancel(String outcome) { cancel(outcome, outcome); }
        /**
         * Deactivates the member, retires its repair authority and resets its chain under the
         * monitor, then interrupts the worker outside it so the worker sees active false when it
         * wakes. Flushed frames are finished with outcome, while resetReason goes to the reset.
         */
        void cancel(String outcome, String resetReason) {
            ArrayList<Frame> obsolete = new ArrayList<>();
            boolean retryDrain;
            synchronized (monitor) { active = false; keyRepairAuthority.retire(); resetLocked(obsolete,
                    resetReason, null);
                // A drain notification deferred while the member was active is retried now.
                retryDrain = drainRetryRequested && !revokeInFlight && !resourceRevoked;
                if (retryDrain) drainRetryRequested = false; }
            worker.interrupt(); for (Frame f : obsolete) finish(f, outcome, 0);
            if (retryDrain) requestCloseSocket(); }
        /** Starts at most one close attempt at a time on a separate daemon thread. */
        void requestCloseSocket() {
            synchronized (monitor) {
                if (resourceRevoked || revokeInFlight) return;
                // revokeInFlight is set before the thread is created, so concurrent callers return
                // early; every exit of the close thread clears it and notifies, and a failed
                // attempt replays a deferred drain request only once the member is inactive.
                revokeInFlight = true; } try { Thread relax = new Thread(() -> {
                    boolean wakeNow = false;
                    // A normal return from revoke or revokeExact is taken as revocation, as is the
                    // exact-close notification, whichever comes first.
                    try { if (closeLease == null) sink.revoke(target); else sink.revokeExact(target, closeLease); }
                    catch (RuntimeException | LinkageError revokeFailure) {
                        revokeErrors.incrementAndGet();
                        boolean nextDrain;
                        synchronized (monitor) { revokeInFlight = false;
                            nextDrain = drainRetryRequested && !active;
                            if (nextDrain) drainRetryRequested = false; monitor.notifyAll(); }
                        if (nextDrain) requestCloseSocket();
                        return; }
                    catch (Throwable fatal) {
                        boolean nextDrain;
                        synchronized (monitor) { revokeInFlight = false;
                            nextDrain = drainRetryRequested && !active;
                            if (nextDrain) drainRetryRequested = false; monitor.notifyAll(); }
                        if (nextDrain) requestCloseSocket();
                        // Errors other than RuntimeException and LinkageError also clear the
                        // in-flight flag before being rethrown on the close thread.
                        throw fatal; }
                    synchronized (monitor) { resourceRevoked = true;
                        revokeInFlight = false; drainRetryRequested = false; monitor.notifyAll(); }
                    // The wake runs on this close thread; it joins the worker first, so
                    // retiredWake runs only after the worker has exited.
                    if (retiredWake != null) {
                        synchronized (monitor) { if (!closeWakeStarted) { closeWakeStarted = true; wakeNow = true; } }
                    }
                    if (wakeNow) {
                        // Wake only after the worker has exited.
                        try { worker.join(); } catch (InterruptedException interruptedAfterExactClose) {
                            Thread.currentThread().interrupt(); return; }
                        try { retiredWake.run(); } catch (RuntimeException | LinkageError wakeFailure) { }
                    }
                }, "flexgo-fanout-close-" + id);
                relax.setDaemon(true); relax.start();
            } catch (RuntimeException | LinkageError startFailure) {
                // If the thread cannot be created the attempt counts as a revoke error and the
                // flag is cleared, so a later retryRetired can try again.
                revokeErrors.incrementAndGet(); synchronized (monitor) { revokeInFlight = false; monitor.notifyAll(); } }
        }

        /** True once the worker has exited and the resource has been revoked. */
        boolean awaitRevoked(long start, long timeoutNanos) throws InterruptedException {
            // Waits in slices of at most 10 ms because the worker's exit does not notify the
            // monitor; the state is re-checked under the monitor before each wait. A negative
            // elapsed time returns false, like one at or past the budget. Example: a 25 ms budget
            // started 18 ms ago gives a 7 ms wait.
            while (worker.isAlive() || !resourceRevoked) {
                long elapsed = System.nanoTime() - start;
                if (elapsed < 0 || elapsed >= timeoutNanos) return false;
                long waitNanos = Math.min(timeoutNanos - elapsed, TimeUnit.MILLISECONDS.toNanos(10));
                synchronized (monitor) {
                    if (!worker.isAlive() && resourceRevoked) return true;
                    TimeUnit.NANOSECONDS.timedWait(monitor, waitNanos);
                }
            }
            return true;
        }

        /**
         * Takes one frame at a time together with the chain number current at that moment, sends
         * its packets in order through the pacer and sink, then decides under the monitor whether
         * the frame committed or the chain must reset. The loop ends when active becomes false,
         * whether the worker is waiting or between frames.
         */
        @Override public void run() {
            while (active) {
                // Interrupts while active are ignored and the wait resumes; the chain captured
                // with the frame is what every later check compares against.
                Frame f; long myChain; synchronized (monitor) { while (active && queue.isEmpty()) try { monitor.wait(); } catch (InterruptedException cancelled) { if (!active) return; } if (!active) return; f = queue.removeFirst(); myChain = chain; }
                int sentPackets = 0; String outcome = "sent"; FrameTiming trace = null;
                ReferenceAuthority traceReference = null;
                if (debugFrameTimingEnabled) try { trace = new FrameTiming(); }
                catch (OutOfMemoryError ordinaryResourceOverflow) { trace = null; }
            packets:
                for (byte[] packet : f.packets) {
                    while (true) {
                        // The pacer is consulted only while the member is active, the deadline has
                        // not passed and the chain is unchanged; otherwise control falls through
                        // to the checks below, which end the frame.
                        gating:
                        if (active && System.nanoTime() < f.deadlineNs) {
                            synchronized (monitor) { if (myChain != chain) break gating; }
                            // acquireDelay returns how long to wait before this packet's bytes are
                            // allowed; a positive value makes the loop sleep and ask again instead
                            // of sending.
                            long waitNanos = gate.acquireDelay(packet.length);
                            if (waitNanos > 0) {
                                // Park at most 5 ms so membership, deadline and chain changes are noticed.
                                long parkStart = trace == null ? 0 : System.nanoTime();
                                LockSupport.parkNanos(Math.min(waitNanos, 5_000_000L));
                                if (trace != null) trace.actualParkNs = FrameTiming.elapsedSum(
                                        trace.actualParkNs, parkStart, System.nanoTime());
                                continue; }
                            if (trace != null && trace.firstPermitNs < 0) trace.firstPermitNs = System.nanoTime();
                        }
                        // Active, chain and deadline are checked both before and after taking
                        // sendBarrier, so a reset or cancel that happens while the worker waits
                        // for the barrier still stops the send.
                        synchronized (monitor) { if (!active || myChain != chain) { outcome = "chain-revoked"; break packets; } }
                        if (System.nanoTime() >= f.deadlineNs) { outcome = "deadline-expired"; break packets; }
                        // sendBarrier is held across the sink call, so code that takes it knows no
                        // packet of this member is in the middle of a send.
                        sendBarrier.lock(); try {
                        synchronized (monitor) { if (!active || myChain != chain) { outcome = "chain-revoked"; break packets; } }
                        if (System.nanoTime() >= f.deadlineNs) { outcome = "deadline-expired"; break packets; }
                        attempts.incrementAndGet(); totalAttempts.incrementAndGet();
                        long sendStart = trace == null ? 0L : System.nanoTime();
                        if (trace != null) trace.attempts++;
                        try {
                            try {
                                if (trace == null) sink.send(target, packet);
                                else sink.sendTimed(target, packet, trace);
                            } catch (Throwable sendFailure) {
                                if (trace != null) { long sendReturn = System.nanoTime(); trace.lastReturnedSocketNs = sendReturn;
                                    trace.returned++; trace.failures++;
                                    trace.socketCallNs = FrameTiming.elapsedSum(trace.socketCallNs, sendStart, sendReturn); }
                                throw sendFailure;
                            }
                            if (trace != null) { long sendReturn = System.nanoTime(); trace.lastReturnedSocketNs = sendReturn;
                                trace.returned++; trace.socketCallNs = FrameTiming.elapsedSum(trace.socketCallNs, sendStart, sendReturn); }
                            // Counters change only after the sink returns normally, and each
                            // packet's bytes are also split by packetKind into data, parity or
                            // unknown.
                            sent.incrementAndGet(); totalSent.incrementAndGet();
                            bytes.addAndGet(packet.length); totalBytes.addAndGet(packet.length);
                            int kind = packetKind(packet);
                            if (kind == 0) { dataBytes.addAndGet(packet.length); totalDataBytes.addAndGet(packet.length); }
                            else if (kind == 1) { parityBytes.addAndGet(packet.length); totalParityBytes.addAndGet(packet.length); }
                            else { unknownBytes.addAndGet(packet.length); totalUnknownBytes.addAndGet(packet.length); }
                        } catch (Exception socketError) {
                            errors.incrementAndGet(); totalErrors.incrementAndGet(); outcome = "socket-error"; break packets; }
                        sentPackets++;
                        } finally { sendBarrier.unlock(); } break; } }
                boolean resetKey = true;
                ArrayList<Frame> obsolete = new ArrayList<>();
                long terminalNs;
                synchronized (monitor) {
                    terminalNs = System.nanoTime();
                    // A frame whose last packet went out after its deadline is still treated as
                    // expired.
                    if ("sent".equals(outcome) && terminalNs >= f.deadlineNs) outcome = "deadline-expired";
                    // A frame commits only if every packet was sent, its chain is still current
                    // and the member is active. A fully sent key-with-config frame becomes the new
                    // reference: state 2 and a fresh ReferenceAuthority carrying its sequence and
                    // pts, registered with the repair authority.
                    if ("sent".equals(outcome) && sentPackets == f.packets.length && myChain == chain && active) {
                        if (f.keyWithConfig) { retireReferenceAuthority(); retireKeyWaitAuthority();
                            keyRepairAuthority.referenceLost(); state = 2;
                            referenceAuthority = new ReferenceAuthority(connectionIdentity, memberSession,
                                    memberEpoch, memberGeneration, f.sequence, f.ptsUs, f.debugInitialConfigDigest);
                            keyRepairAuthority.repaired(f.ptsUs, referenceAuthority); }
                        else if (state == 2) traceReference = referenceAuthority;
                        resetKey = false;
                    } else {
                        // An unfinished frame that still says sent was stopped by a chain change
                        // or cancel.
                        if ("sent".equals(outcome)) outcome = "chain-revoked";
                        // A failed frame resets the chain and requests a key only while its chain
                        // is current and the member active; if the chain already moved on or the
                        // member was cancelled, no further reset or key request is made.
                        if (myChain == chain && active) { resetLocked(obsolete, outcome, f); traceReference = null; }
                        else resetKey = false;
                    }
                }
                finish(f, new TerminalRecord(f, outcome, sentPackets, terminalNs, -1,
                        debugFrameTimingEnabled, trace, traceReference));
                for (Frame x : obsolete) finish(x, "reference-chain-reset", 0);
                if (resetKey) requestKey(outcome);
            }
        }
    }

    /**
     * Token for one committed reference. current only ever goes from true to false through retire
     * and is volatile, so holders can test it without the member monitor; matches compares the
     * connection by reference.
     */
    static final class ReferenceAuthority {
        final Object connection; final long session; final long epoch, generation;
        private volatile boolean current = true;
        final long keySequence, keyPts;
        final String configDigest;
        ReferenceAuthority(Object connection, long s, long e, long g) {
            this(connection, s, e, g, -1, -1, null);
        }
        ReferenceAuthority(Object connection, long s, long e, long g, long keySequence, long keyPts,
                String configDigest) {
            this.connection = connection; session = s; epoch = e; generation = g;
            this.keySequence = keySequence; this.keyPts = keyPts; this.configDigest = configDigest;
        }
        boolean current() { return current; } void retire() { current = false; }
        boolean matches(Object c, long s, long e, long g) { return connection == c && session == s && epoch == e && generation == g && current; }
    }

    /**
     * Token for one waiting-for-key period of a member; it is retired when a key-with-config frame
     * is queued or the chain resets, and each reset of an active member creates a fresh one.
     */
    static final class KeyWaitAuthority {
        final Object connection; final long session, epoch, generation; final KeyRepairAuthority repair;
        private volatile boolean current = true;
        KeyWaitAuthority(Object connection, long s, long e, long g, KeyRepairAuthority repair) {
            this.connection = connection;
            session = s;
            epoch = e;
            generation = g;
            this.repair = repair;
        }
        boolean current() { return current; }
        void retire() { current = false; }
        boolean matches(Object c, long s, long e, long g) {
            return connection == c && session == s && epoch == e && generation == g && current;
        }
    }

    /**
     * One per member, tracking the reference that last repaired the chain and its pts.
     * referenceAfter returns that reference only when this authority and the reference are current
     * and the repair pts is strictly greater than the given pts: repaired at 1000,
     * referenceAfter(999) returns it and referenceAfter(1000) returns null.
     */
    static final class KeyRepairAuthority {
        private volatile ReferenceAuthority reference; private volatile long repairedPts = Long.MIN_VALUE; private volatile boolean current = true;
        boolean current() { return current; }
        boolean stillNeeds(long pts) { return current && referenceAfter(pts) == null; }
        ReferenceAuthority referenceAfter(long pts) {
            ReferenceAuthority authority = reference;
            return current && authority != null && repairedPts > pts && authority.current() ? authority : null;
        }
        void repaired(long pts, ReferenceAuthority authority) { repairedPts = pts; reference = authority; }
        /**
         * Clears only the reference, so referenceAfter returns null until the next repaired call
         * while repairedPts keeps its old value.
         */
        void referenceLost() { reference = null; }
        void retire() { current = false; }
    }

    /**
     * Per-frame timing filled by the worker and, through platformCall, by the sink during
     * sendTimed; -1 in a duration field means unknown, and once unknown it stays unknown because
     * elapsedSum passes -1 on.
     */
    static final class FrameTiming implements FanoutDatagramSender.Timing {
        final long workerStartNs = System.nanoTime();
        long firstPermitNs = -1, lastReturnedSocketNs = -1, actualParkNs = 0;
        long socketCallNs = 0;
        int attempts, returned, failures;
        int platformCalls, platformFailures, packetAllocated, packetReused, packetOriginUnknown;
        long platformWallNs, platformCpuNs;
        int platformCpuKnown, platformCpuUnknown;
        @Override public void platformCall(long wallStartNs, long wallEndNs, long cpuStartNs,
                long cpuEndNs, boolean complete, boolean allocated, boolean reused) {
            platformCalls++; if (!complete) platformFailures++;
            // A packet counts as allocated or reused only when exactly one flag is set; both or
            // neither count as origin unknown.
            if (allocated && !reused) packetAllocated++; else if (reused && !allocated) packetReused++;
            else packetOriginUnknown++;
            // A negative wall endpoint makes the wall total -1.
            platformWallNs = wallStartNs >= 0 && wallEndNs >= 0 ? elapsedSum(platformWallNs,wallStartNs,wallEndNs) : -1;
            if (cpuStartNs >= 0 && cpuEndNs >= cpuStartNs) {
                platformCpuKnown++; platformCpuNs = elapsedSum(platformCpuNs,cpuStartNs,cpuEndNs);
            } else { platformCpuUnknown++; platformCpuNs = -1; }
        }
        /** Adds end - start to sum; -1 when any value is unknown or the sum would overflow. */
        static long elapsedSum(long sum,long start,long end){
            // Example: sum 5, start 10, end 18 gives 13; a sum of -1, or end 9 before start 10,
            // gives -1.
            if(sum<0||end<start) return -1; long d=end-start;
            if(d<0||sum>Long.MAX_VALUE-d) return -1; return sum+d;
        }
    }

    /**
     * Fixed ring of 256 preallocated entries recording chain decisions and observations,
     * overwriting the oldest when full, while per-kind observed and overwritten counts survive
     * overwrites. Writers synchronize on the trace; dump copies under the lock and formats outside
     * it.
     */
    private static final class ResetTrace {
        private static final int CAPACITY = 256;
        private final ResetEntry[] ring = new ResetEntry[CAPACITY];
        private final long[] observedKinds = new long[4], overwrittenKinds = new long[4];
        private int next, size; private long observed, overwritten, recordBodyNs, failures;
        private long observationEligible, observationFailures;

        ResetTrace() { for (int i = 0; i < ring.length; i++) ring[i] = new ResetEntry(); }
        /** 0 reset, 1 deferred, 2 admitted normal-repair, 3 wall-first observation. */
        private static int kind(ResetEntry entry) {
            if (entry.observation != null) return 3;
            if (entry.reset) return 0;
            return "receiver-feedback-normal-repair-demand".equals(entry.reason) ? 2 : 1;
        }
        /**
         * Must run before the slot at next is overwritten, so the kind counted as overwritten is
         * that of the old entry.
         */
        private void beforeWrite() {
            if (size == ring.length) overwrittenKinds[kind(ring[next])]++;
        }
        /**
         * Example: after 300 writes size is 256, overwritten is 44 and next is 44, the index of
         * the oldest retained entry.
         */
        private void advance(int kind) {
            next = (next + 1) % ring.length;
            if (size == ring.length) overwritten++; else size++;
            observed++; observedKinds[kind]++;
        }
        synchronized void record(String id, String reason, long s, long e, long g,
                long chainBefore, int stateBefore, int queued,
                long activeSequence, long activePts, int activeKeyKind,
                long triggerSequence, long triggerPts, int triggerKeyKind,
                long loss, int mask, long missingBefore, long missingAfter, long cursor, long cached,
                boolean reset, InitialConfigWaitProof.Assessment initialWait) {
            // Reuses the slot at next in place; chainAfter is one more than chainBefore only when
            // reset is true, matching the increment in resetLocked.
            long bodyStart = System.nanoTime(); beforeWrite(); ResetEntry entry = ring[next];
            entry.observation = null;
            entry.timeNs = bodyStart; entry.id = id; entry.reason = reason; entry.session = s;
            entry.epoch = e; entry.generation = g; entry.chainBefore = chainBefore;
            entry.chainAfter = reset ? chainBefore + 1 : chainBefore; entry.stateBefore = stateBefore;
            entry.queued = queued; entry.reset = reset; entry.activeSequence = activeSequence;
            entry.activePts = activePts; entry.activeKey = activeKeyKind; entry.triggerSequence = triggerSequence;
            entry.triggerPts = triggerPts; entry.triggerKey = triggerKeyKind; entry.feedbackOrdinal = loss;
            entry.feedbackMask = mask; entry.missingBefore = missingBefore; entry.missingAfter = missingAfter;
            entry.completedSequence = cursor; entry.videoSequence = cached;
            entry.initial = initialWait; entry.observation = null; advance(reset ? 0 : "receiver-feedback-normal-repair-demand".equals(reason) ? 2 : 1);
            recordBodyNs += System.nanoTime() - bodyStart;
        }
        synchronized void observe(String id, String decision, long s, long e,
                long g, WallFirstKeyRendezvous.Observation observation) {
            // Only identity, reason and observation are set; dump prints only those fields for
            // observation entries, so numbers left from the slot's earlier use are never shown.
            observationEligible++; long bodyStart = System.nanoTime(); beforeWrite();
            ResetEntry observed = ring[next]; observed.timeNs = bodyStart; observed.id = id;
            observed.reason = decision; observed.session = s; observed.epoch = e; observed.generation = g;
            observed.initial = null; observed.reset = false; observed.observation = observation;
            advance(3); recordBodyNs += System.nanoTime() - bodyStart;
        }
        synchronized void failedObservation() {
            observationEligible++; observationFailures++; failures++;
        }
        synchronized void failed() { failures++; }
        void dump(PrintWriter out) {
            ResetEntry[] entries; int count; long localObserved, localOverwritten, localNs, localFailures;
            long[] localObservedKinds, localOverwrittenKinds; long localObservationEligible, localObservationFailures;
            synchronized (this) {
                count = size; entries = new ResetEntry[count];
                // Copies entries oldest first from index (next - size + i), wrapped into range;
                // with next 3 and a full ring the copy starts at index 3.
                for (int i = 0; i < size; i++) entries[i] = new ResetEntry(ring[(next - size + i + ring.length) % ring.length]);
                localObserved = observed; localOverwritten = overwritten; localNs = recordBodyNs;
                localFailures = failures; localObservedKinds = observedKinds.clone();
                localOverwrittenKinds = overwrittenKinds.clone();
                localObservationEligible = observationEligible; localObservationFailures = observationFailures;
            }
            // Ids and reasons of an unexpected shape are printed as UNKNOWN.
            out.println("FlexGo fanout_reset_meta {\"state\":\"OBSERVED\",\"capacity\":" + CAPACITY
                    + ",\"retained\":" + count + ",\"observed_total\":" + localObserved
                    + ",\"overwritten\":" + localOverwritten + ",\"record_failures\":" + localFailures
                    + ",\"record_body_ns\":" + localNs
                    + ",\"reset_observed\":" + localObservedKinds[0]
                    + ",\"reset_overwritten\":" + localOverwrittenKinds[0]
                    + ",\"deferred_observed\":" + localObservedKinds[1]
                    + ",\"deferred_overwritten\":" + localOverwrittenKinds[1]
                    + ",\"normal_demand_observed\":" + localObservedKinds[2]
                    + ",\"normal_demand_overwritten\":" + localOverwrittenKinds[2]
                    + ",\"observation_observed\":" + localObservedKinds[3]
                    + ",\"observation_overwritten\":" + localOverwrittenKinds[3]
                    + ",\"observation_eligible\":" + localObservationEligible
                    + ",\"observation_record_failures\":" + localObservationFailures
                    + ",\"cost_scope\":\"record-body-excludes-lock-wait-and-argument-evaluation\""
                    + ",\"feedback_scope\":\"receiver-reported-not-proof\"}");
            for (ResetEntry entry : entries) {
                // Ids must be peer- followed by a 1 to 19 digit number without a leading zero;
                // reasons must be 1 to 64 lowercase letters, digits or hyphens.
                String safeId = entry.id != null && entry.id.matches("peer-[1-9][0-9]{0,18}")
                        ? entry.id : "UNKNOWN";
                String safeReason = entry.reason != null && entry.reason.matches("[a-z0-9-]{1,64}")
                        ? entry.reason : "UNKNOWN";
                if (entry.observation != null) {
                    out.println("FlexGo fanout_reset {\"time_ns\":" + entry.timeNs
                            + ",\"target_id\":\"" + safeId + "\""
                            + ",\"session\":" + entry.session + ",\"epoch\":" + entry.epoch
                            + ",\"generation\":" + entry.generation
                            + ",\"reason\":\"" + safeReason + "\",\"action\":\"observe\""
                            + "," + entry.observation.jsonFields() + "}");
                    continue;
                }
                out.println("FlexGo fanout_reset "
                        + "{\"time_ns\":" + entry.timeNs + ",\"target_id\":\"" + safeId + "\""
                        + ",\"session\":" + entry.session + ",\"epoch\":" + entry.epoch
                        + ",\"generation\":" + entry.generation
                        + ",\"chain_before\":" + entry.chainBefore + ",\"chain_after\":" + entry.chainAfter
                        + ",\"state_before\":" + entry.stateBefore + ",\"queued_before\":" + entry.queued
                        + ",\"reason\":\"" + safeReason + "\""
                        + ",\"active_sequence\":" + entry.activeSequence
                        + ",\"active_pts_us\":" + entry.activePts + ",\"active_key\":" + entry.activeKey
                        + ",\"action\":\""
                        + (entry.reset ? "reset" : "receiver-feedback-normal-repair-demand"
                            .equals(entry.reason) ? "normal-demand" : "deferred")
                        + "\",\"trigger_sequence\":" + entry.triggerSequence
                        + ",\"trigger_pts_us\":" + entry.triggerPts + ",\"trigger_key\":" + entry.triggerKey
                        + ",\"feedback_ordinal\":" + entry.feedbackOrdinal
                        + ",\"feedback_mask\":" + entry.feedbackMask
                        + ",\"missing_before\":" + entry.missingBefore
                        + ",\"missing_after\":" + entry.missingAfter
                        + ",\"completed_sequence\":" + entry.completedSequence
                        + ",\"video_sequence\":" + entry.videoSequence
                        + ",\"initial_config_wait_schema\":1"
                        + ",\"initial_config_wait_scope\":\"read-only-source-key-and-reported-receiver-state-not-delivery-proof\""
                        + ",\"initial_config_wait_classification\":"
                        + (entry.initial == null ? "null" : "\"" + entry.initial.reason + "\"")
                        + ",\"initial_config_wait_disposition\":"
                        + (entry.initial == null ? "null"
                            : entry.reset ? "\"STILL_RESET\""
                            : "receiver-feedback-normal-repair-demand".equals(entry.reason)
                            ? "\"NORMAL_REPAIR_DEMAND\"" : "\"EXISTING_DEFER\"")
                        + ",\"committed_key_sequence\":"
                        + (entry.initial == null || entry.initial.keySequence < 0 ? "null"
                            : Long.toString(entry.initial.keySequence))
                        + ",\"committed_key_pts_us\":"
                        + (entry.initial == null || entry.initial.keyPts < 0 ? "null"
                            : Long.toString(entry.initial.keyPts))
                        + ",\"initial_wait_token\":"
                        + (entry.initial == null || entry.initial.waitToken < 0 ? "null"
                            : Long.toString(entry.initial.waitToken))
                        + ",\"reported_config_generation\":"
                        + (entry.initial == null || entry.initial.configGeneration < 0 ? "null"
                            : Integer.toString(entry.initial.configGeneration))
                        + ",\"reported_reference_generation\":"
                        + (entry.initial == null || entry.initial.referenceGeneration < 0 ? "null"
                            : Integer.toString(entry.initial.referenceGeneration))
                        + ",\"request_state_origin\":"
                        + (entry.initial == null || entry.initial.requestOrigin == null ? "null"
                            : "\"" + entry.initial.requestOrigin + "\"")
                        + ",\"ever_accepted_key_for_config\":"
                        + (entry.initial == null || entry.initial.everAcceptedKey == null ? "null"
                            : entry.initial.everAcceptedKey.toString())
                        + ",\"reported_generations_scope\":\"receiver-local-not-source-config-identity\""
                        + ",\"unknown_sentinel\":-1}");
            }
        }
    }
    /**
     * Mutable slot in the trace ring; the copy constructor takes a field-by-field snapshot so dump
     * can format outside the trace lock, while the initial and observation references are shared
     * with the slot.
     */
    private static final class ResetEntry {
        long timeNs, session, epoch, generation, chainBefore, chainAfter, activeSequence, activePts,
                triggerSequence, triggerPts, feedbackOrdinal, missingBefore, missingAfter,
                completedSequence, videoSequence;
        int stateBefore, queued, feedbackMask, activeKey, triggerKey;
        String id, reason; boolean reset;
        InitialConfigWaitProof.Assessment initial;
        WallFirstKeyRendezvous.Observation observation;
        ResetEntry() {}
        ResetEntry(ResetEntry source) {
            id = source.id; reason = source.reason; timeNs = source.timeNs; session = source.session;
            epoch = source.epoch; generation = source.generation; chainBefore = source.chainBefore;
            chainAfter = source.chainAfter; stateBefore = source.stateBefore; queued = source.queued;
            activeSequence = source.activeSequence; activePts = source.activePts;
            activeKey = source.activeKey; triggerSequence = source.triggerSequence;
            triggerPts = source.triggerPts; triggerKey = source.triggerKey;
            feedbackOrdinal = source.feedbackOrdinal; feedbackMask = source.feedbackMask;
            missingBefore = source.missingBefore; missingAfter = source.missingAfter;
            completedSequence = source.completedSequence; videoSequence = source.videoSequence;
            reset = source.reset; initial = source.initial; observation = source.observation;
        }
    }
}
