/*
 * Checks one packet window per expected peer against an active domain and turns them into evidence
 * of current queue pressure. It also drives a published hold action and classifies whether a full
 * access unit could be sent in time. evaluate rejects on the first failing check, returning a
 * negative state with NaN rates; if every window passes, it returns a pressure state that expires
 * at the earliest per-window expiry. observe, under the object lock, turns that evidence into a
 * published Action with a hold deadline, then into a clearing Action whose holdUntilNs is 0 once
 * the hold is no longer backed. isCurrent lets readers confirm that an action is still the
 * published one for the same domain, producer and settings; budget is independent of the other
 * state.
 */
package com.evvevel.app;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Current-witness certificate for local wire queue pressure. */
final class WireProducerBackpressure {
    /**
     * Maximum age, relative to nowNs, of each observation and of each guaranteed window end; also
     * added to guaranteedToNs to cap the evidence expiry.
     */
    static final long FRESH_NS = 2_500_000_000L;
    /**
     * Minimum receive span per window, and the lifetime added to observedNs when computing expiry.
     */
    static final long WINDOW_NS = 600_000_000L;
    /**
     * Incremented for each Action that observe creates; once it reaches Long.MAX_VALUE no new
     * Action is created.
     */
    private long revision;
    private volatile Action published;
    private volatile Evidence lastEvidence;
    /**
     * Producer of the most recent hold-bearing Action, compared by identity so the same producer
     * does not receive back-to-back holds.
     */
    private Object usedProducer;

    static final class Domain {
        final Object owner, producer, settings; final long session, context, origin, cohort; final int epoch, generation, floor; final String route;
        Domain(Object owner, Object producer, Object settings, long session, long context, long origin, long cohort, int epoch, int generation, int floor, String route) {
            this.owner = owner; this.producer = producer; this.settings = settings; this.session = session; this.context = context; this.origin = origin; this.cohort = cohort; this.epoch = epoch; this.generation = generation; this.floor = floor; this.route = route;
        }
        /**
         * Only these two route literals pass; floor is carried but not range-checked.
         */
        boolean valid() { return owner != null && producer != null && settings != null && session >= 0L && context > 0L && origin > 0L && cohort >= 0L && epoch >= 0 && generation >= 0 && ("udp-broadcast".equals(route) || "udp-multicast".equals(route)); }
        /**
         * Owner, producer and settings are compared by identity; because both sides must be valid,
         * an invalid domain is never the same as anything, including itself.
         */
        boolean same(Domain d) { return d != null && valid() && d.valid() && owner == d.owner && producer == d.producer && settings == d.settings && session == d.session && context == d.context && origin == d.origin && cohort == d.cohort && epoch == d.epoch && generation == d.generation && floor == d.floor && route.equals(d.route); }
    }
    static final class Window {
        final String peer, clockId; final Domain domain; final SourceWireLedger.Bounds bounds; final SourceWireLedger.Range sent; final SourceWireLedger.Delay delay0, delay1;
        final long observedNs, ackNs, rxFromNs, rxToNs, rxBytes, rxPackets, sent0, sent1, received0, received1; final int localBusy;
        Window(String peer, Domain domain, String clockId, long observedNs, long ackNs, long rxFromNs, long rxToNs, SourceWireLedger.Bounds bounds, SourceWireLedger.Range sent, long rxBytes, long rxPackets, SourceWireLedger.Delay delay0, SourceWireLedger.Delay delay1, long sent0, long sent1, long received0, long received1, int localBusy) { this.peer = peer; this.domain = domain; this.clockId = clockId; this.observedNs = observedNs; this.ackNs = ackNs; this.rxFromNs = rxFromNs; this.rxToNs = rxToNs; this.bounds = bounds; this.sent = sent; this.rxBytes = rxBytes; this.rxPackets = rxPackets; this.delay0 = delay0; this.delay1 = delay1; this.sent0 = sent0; this.sent1 = sent1; this.received0 = received0; this.received1 = received1; this.localBusy = localBusy; }
    }
    static final class Evidence {
        final Domain domain; final String state; final int expectedPeers, qualifiedPeers; final long observedNs, expiresNs; final double minRxUpperKbps, maxTxLowerKbps;
        Evidence(Domain domain, String state, int expectedPeers, int qualifiedPeers, long observedNs, long expiresNs, double minRxUpperKbps, double maxTxLowerKbps) { this.domain = domain; this.state = state; this.expectedPeers = expectedPeers; this.qualifiedPeers = qualifiedPeers; this.observedNs = observedNs; this.expiresNs = expiresNs; this.minRxUpperKbps = minRxUpperKbps; this.maxTxLowerKbps = maxTxLowerKbps; }
        boolean pressure() { return "CURRENT_PACKET_QUEUE_PRESSURE".equals(state); }
    }
    static final class Action {
        final long revision, observedNs, holdUntilNs; final Domain domain;
        Action(long revision, long observedNs, long holdUntilNs, Domain domain) { this.revision = revision; this.observedNs = observedNs; this.holdUntilNs = holdUntilNs; this.domain = domain; }
    }
    static final class AuBudget {
        final String state; final long fullWireBytes, remainingNs, packetDebtNs, remainingCpuNs; final double rateKbps, optimisticSerializationNs;
        AuBudget(String state, long fullWireBytes, long remainingNs, double rateKbps, double optimisticSerializationNs, long packetDebtNs, long remainingCpuNs) { this.state = state; this.fullWireBytes = fullWireBytes; this.remainingNs = remainingNs; this.rateKbps = rateKbps; this.optimisticSerializationNs = optimisticSerializationNs; this.packetDebtNs = packetDebtNs; this.remainingCpuNs = remainingCpuNs; }
    }

    /**
     * Negative states carry -1 times and NaN rates, and pressure() is false for them, so observe
     * treats them as inactive.
     */
    private static Evidence unknown(Domain domain, String state, int expected, int qualified) { return new Evidence(domain, state, expected, qualified, -1L, -1L, Double.NaN, Double.NaN); }
    static Evidence evaluate(Domain active, Set<String> expected, List<Window> windows, long nowNs, int busyThresholdMs) {
        int expectedCount = expected == null ? 0 : expected.size();
        if (active == null || !active.valid() || nowNs <= 0L) return unknown(active, "UNKNOWN_DOMAIN", expectedCount, 0);
        // A size match plus the per-window contains and seen checks below means each expected peer
        // must appear exactly once.
        if (expectedCount == 0 || windows == null || windows.size() != expectedCount || busyThresholdMs <= 0) return unknown(active, "UNKNOWN_PEER_SET", expectedCount, 0);
        Set<String> seen = new HashSet<String>(); long firstObserved = Long.MAX_VALUE, expires = Long.MAX_VALUE; double worstRx = Double.POSITIVE_INFINITY, worstTx = 0.0; int qualified = 0;
        for (Window window : windows) {
            if (window == null || window.peer == null || window.peer.isEmpty() || !expected.contains(window.peer) || !seen.add(window.peer)) return unknown(active, "UNKNOWN_PEER_SET", expectedCount, qualified);
            if (!active.same(window.domain)) return unknown(active, "UNKNOWN_DOMAIN", expectedCount, qualified);
            SourceWireLedger.Bounds b = window.bounds; SourceWireLedger.Range s = window.sent;
            // The sent range must cover exactly the guaranteed bounds, the bounds must span at
            // most 6 s, and the receive window must start no earlier than the ack and last at
            // least WINDOW_NS.
            if (window.clockId == null || window.clockId.isEmpty() || b == null || !b.known || s == null || !s.known || s.originToken != active.origin || s.fromNs != b.guaranteedFromNs || s.toNs != b.guaranteedToNs || b.guaranteedFromNs <= 0L || b.guaranteedToNs <= b.guaranteedFromNs || b.maximumSpanNs < b.guaranteedToNs - b.guaranteedFromNs || b.maximumSpanNs > 6_000_000_000L || window.ackNs <= 0L || window.rxFromNs < window.ackNs || window.rxToNs <= window.rxFromNs || window.rxToNs - window.rxFromNs < WINDOW_NS || window.rxBytes <= 0L || window.rxPackets <= 0L || s.bytes <= 0L || s.packets <= 0L) return unknown(active, "UNKNOWN_WINDOW", expectedCount, qualified);
            // The last two bounds keep the expiry sums below from overflowing.
            if (window.observedNs <= 0L || nowNs < window.observedNs || nowNs - window.observedNs > FRESH_NS || b.guaranteedToNs > window.observedNs || nowNs - b.guaranteedToNs > FRESH_NS || window.observedNs > Long.MAX_VALUE - WINDOW_NS || b.guaranteedToNs > Long.MAX_VALUE - FRESH_NS) return unknown(active, "UNKNOWN_STALE", expectedCount, qualified);
            SourceWireLedger.Delay d0 = window.delay0, d1 = window.delay1;
            // Both packet witnesses must be ordered: sent0 < sent1 <= observedNs, ackNs <=
            // received0 <= rxFromNs, and received0 < received1 <= rxToNs.
            if (d0 == null || d1 == null || !d0.known || !d1.known || d0.lowerNs > d0.upperNs || d1.lowerNs > d1.upperNs || window.sent0 <= 0L || window.sent1 <= window.sent0 || window.sent1 > window.observedNs || window.received0 < window.ackNs || window.received0 > window.rxFromNs || window.received1 <= window.received0 || window.received1 > window.rxToNs) return unknown(active, "UNKNOWN_PACKET_WITNESS", expectedCount, qualified);
            // The second delay's lower bound must exceed both the first delay's upper bound and
            // the busy threshold. With a 50 ms threshold (50,000,000 ns) and d0.upperNs at 30 ms,
            // a d1.lowerNs of 60 ms passes, while 40 ms fails.
            long stable = d0.upperNs; if (d1.lowerNs <= stable || d1.lowerNs <= (long) busyThresholdMs * 1_000_000L) return unknown(active, "NO_CURRENT_GROWING_ALARM", expectedCount, qualified);
            // Receive rate in kbps uses the guaranteed span rather than the receive window: 75,000
            // bytes over 600,000,000 ns gives 75,000 × 8,000,000 / 600,000,000 = 1000 kbps.
            double tx = b.offeredKbpsLower(s); double rx = window.rxBytes * 8_000_000.0 / (b.guaranteedToNs - b.guaranteedFromNs);
            // Pressure requires the lower offered rate to be strictly above the measured receive
            // rate.
            if (!Double.isFinite(tx) || !Double.isFinite(rx) || rx <= 0.0 || tx <= rx) return unknown(active, "NO_WIRE_SHORTFALL", expectedCount, qualified);
            // The result keeps the earliest observation, the earliest expiry, the lowest receive
            // rate and the highest transmit rate across all windows.
            firstObserved = Math.min(firstObserved, window.observedNs); expires = Math.min(expires, Math.min(window.observedNs + WINDOW_NS, b.guaranteedToNs + FRESH_NS)); worstRx = Math.min(worstRx, rx); worstTx = Math.max(worstTx, tx); qualified++;
        }
        // Every window can be fresh individually while the combined expiry has already passed.
        if (expires <= nowNs) return unknown(active, "UNKNOWN_EXPIRED_YIELD", expectedCount, qualified);
        return new Evidence(active, "CURRENT_PACKET_QUEUE_PRESSURE", expectedCount, qualified, firstObserved, expires, worstRx, worstTx);
    }

    /**
     * Lock-free read of the volatile field; the value may be replaced by a concurrent observe.
     */
    Action current() { return published; }
    Evidence lastEvidence() { return lastEvidence; }
    /**
     * Every call records its evidence. Evidence is active only if it is pressure evidence and
     * nowNs lies in [observedNs, expiresNs).
     */
    synchronized Action observe(Evidence e, long nowNs) {
        lastEvidence = e; Action old = published;
        boolean active = e != null && e.pressure() && nowNs >= e.observedNs && nowNs < e.expiresNs;
        // While a hold is published, it is kept only if the evidence is still active for the same
        // domain and the hold has not run out. Otherwise a clearing Action with holdUntilNs 0
        // replaces it, and the next call takes the branch below.
        if (old != null && old.holdUntilNs > 0L) {
            if (active && old.domain.same(e.domain) && nowNs < old.holdUntilNs) return old;
            published = revision == Long.MAX_VALUE ? null : new Action(++revision, nowNs, 0L, old.domain);
            return published;
        }
        // A new hold needs a producer different from the last one held; otherwise the prior
        // published action, possibly a clearing one, is returned unchanged. The hold's times come
        // from the evidence, not from nowNs.
        if (active && usedProducer != e.domain.producer) {
            if (revision == Long.MAX_VALUE) return null;
            usedProducer = e.domain.producer; published = new Action(++revision, e.observedNs, e.expiresNs, e.domain);
        }
        return published;
    }
    /**
     * The identity check against published means any newer revision invalidates older actions. A
     * clearing action is never current for positive nowNs, because its holdUntilNs is 0.
     */
    boolean isCurrent(Action action, Domain active, Object producer, Object settings, long nowNs) { return action != null && published == action && action.holdUntilNs > nowNs && nowNs >= action.observedNs && action.domain.same(active) && action.domain.producer == producer && action.domain.settings == settings; }
    /**
     * Optimistic serialization time in ns is (bytes − 1200, floored at 0) × 8,000,000 / kbps. For
     * example, 76,200 bytes at 1000 kbps gives 600,000,000 ns, which equals a 600 ms budget and so
     * is not impossible.
     */
    static AuBudget budget(long fullWireBytes, long au600MsNs, double txKbpsLower, long packetDebtNs, long remainingCpuNs) {
        if (fullWireBytes <= 0L || au600MsNs < 0L || !Double.isFinite(txKbpsLower) || txKbpsLower <= 0.0) return new AuBudget("UNKNOWN_FULL_AU", fullWireBytes, au600MsNs, txKbpsLower, Double.NaN, packetDebtNs, remainingCpuNs);
        double optimistic = Math.max(0L, fullWireBytes - 1_200L) * 8_000_000.0 / txKbpsLower;
        // No outcome claims feasibility: the best state is NOT_PROVEN_FEASIBLE, and the
        // impossibility check takes precedence over unknown debt or CPU.
        String state = optimistic > au600MsNs ? "IMPOSSIBLE_EVEN_OPTIMISTIC_SERIALIZATION" : packetDebtNs < 0L || remainingCpuNs < 0L ? "UNKNOWN_REMAINING_CPU_OR_DEBT" : "NOT_PROVEN_FEASIBLE";
        return new AuBudget(state, fullWireBytes, au600MsNs, txKbpsLower, optimistic, packetDebtNs, remainingCpuNs);
    }
}
