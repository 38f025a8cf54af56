/*
 * On each evaluate() call, decides whether to keep the current UDP route, start a probe on the
 * other route, or end a probe by committing or rolling back. Outside a probe, per-peer streaks of
 * zero-UDP reports accumulate in zeros. Starting a probe snapshots every peer into trial, and
 * later calls compare against that baseline. probeAt, attempts and cooldownUntil limit how often
 * probes happen, and snapshot() returns the last Decision. Timestamps are expected not to
 * decrease, since a backwards clock aborts any probe.
 */
package com.evvevel.app;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Route controller that probes the other UDP route once fresh peers keep
 * reporting zero UDP packets. A probe commits only after every current peer
 * shows presentation progress; otherwise it rolls back to the original route.
 */
final class CommonPathPolicy {
    enum Action { HOLD, PROBE, COMMIT, ROLLBACK }
    static final String MULTICAST = "udp-multicast";
    static final String BROADCAST = "udp-broadcast";
    /**
     * All durations are in the same millisecond units as now. Zero-UDP evidence must last
     * ZERO_EVIDENCE_MS, and a peer counts only after JOIN_GRACE_MS of being connected.
     */
    static final long ZERO_EVIDENCE_MS = 1_500L, JOIN_GRACE_MS = 4_000L;
    static final long FRESH_MS = 3_500L, SETTLE_MS = 1_500L, PROBE_MS = 5_000L;
    static final long PRESENT_FRESH_MS = 2_000L, PROTECTED_STALL_MS = 3_000L;
    static final long COOLDOWN_MS = 30_000L;
    /**
     * attempts is cleared only by reset(), so after two probes the policy holds until the next
     * reset.
     */
    static final int MAX_ATTEMPTS = 2;
    static final class Peer {
        final String id; final long connectedMs, feedbackMs, udpPackets, missing, expired, presentedPtsUs, receiveAgeMs;
        final boolean localBusy, staticAck;
        Peer(String id, long connectedMs, long feedbackMs, long udpPackets, long presentedPtsUs, long receiveAgeMs,
                long missing, long expired, boolean localBusy, boolean staticAck) {
            this.id = id; this.connectedMs = connectedMs; this.feedbackMs = feedbackMs;
            this.udpPackets = udpPackets; this.presentedPtsUs = presentedPtsUs;
            this.receiveAgeMs = receiveAgeMs; this.missing = missing; this.expired = expired;
            this.localBusy = localBusy; this.staticAck = staticAck;
        }
    }
    static final class Decision {
        final Action action; final String route, reason; final int attempts, targets; final long probeLosses;
        Decision(Action action, String route, String reason, int attempts, int targets, long probeLosses) {
            this.action = action; this.route = route; this.reason = reason; this.attempts = attempts;
            this.targets = targets; this.probeLosses = probeLosses;
        }
    }
    /**
     * Records when a peer's zero-UDP streak began, the newest feedback timestamp counted, and how
     * many distinct reports made up the streak.
     */
    private static final class Evidence {
        long since, feedback; int samples;
        Evidence(long now, long feedback) { since = now; this.feedback = feedback; samples = 1; }
    }
    /**
     * Holds the peer's counters at probe start plus its progress during the probe. settleMissing
     * and settleExpired are re-baselined once, when the probe settles.
     */
    private static final class Trial {
        final long udp, pts, missing, expired; final boolean target, protectedPeer;
        int samples, presentations; boolean settled; long lastPresentationAt = -1L, lastPts;
        long settleMissing, settleExpired, feedback;
        Trial(Peer peer, boolean target, boolean protectedPeer) {
            udp = peer.udpPackets; pts = peer.presentedPtsUs; lastPts = pts;
            missing = settleMissing = peer.missing; expired = settleExpired = peer.expired;
            feedback = peer.feedbackMs; this.target = target; this.protectedPeer = protectedPeer;
        }
    }
    private final Map<String, Evidence> zeros = new HashMap<>();
    private final Map<String, Trial> trial = new HashMap<>();
    /**
     * The peer id set from the previous call. A change while probing forces a rollback.
     */
    private Set<String> members = new HashSet<>();
    private String originalRoute;
    /**
     * A probeAt of -1 means no probe is running.
     */
    private long probeAt = -1L, cooldownUntil, observedLosses, lastNow = -1L;
    private int attempts, targetCount;
    private Decision last = new Decision(Action.HOLD, BROADCAST, "unobserved", 0, 0, 0L);
    /**
     * Clears all state, including attempts and cooldown, and reports firstRoute as the route to
     * hold.
     */
    synchronized void reset(String firstRoute) {
        zeros.clear(); trial.clear(); members.clear(); originalRoute = null; probeAt = -1L; cooldownUntil = 0L;
        attempts = 0; targetCount = 0; observedLosses = 0L; lastNow = -1L;
        last = new Decision(Action.HOLD, firstRoute, "explicit-route-selection", 0, 0, 0L);
    }
    synchronized Decision snapshot() { return last; }
    private Decision decision(Action action, String route, String reason) {
        last = new Decision(action, route, reason, attempts, targetCount, observedLosses); return last;
    }
    /**
     * A peer is fresh when its feedback is not in the future and is at most 3500 ms old, and it
     * has been connected for at least 4000 ms. Connected at 0 with feedback at 5000 is fresh at
     * now 6000 but stale at 9000.
     */
    private static boolean fresh(Peer peer, long now) {
        return peer.feedbackMs > 0L && now >= peer.feedbackMs && now - peer.feedbackMs <= FRESH_MS &&
            now >= peer.connectedMs && now - peer.connectedMs >= JOIN_GRACE_MS;
    }
    /**
     * Returns to the route held before the probe, starts a 30 s cooldown, and discards baselines
     * and zero evidence.
     */
    private Decision rollback(long now, String reason) {
        String route = originalRoute; probeAt = -1L; cooldownUntil = now + COOLDOWN_MS; trial.clear(); zeros.clear();
        return decision(Action.ROLLBACK, route, reason);
    }
    synchronized Decision evaluate(long now, String currentRoute, boolean mediaReady, List<Peer> peers) {
        // Time going backwards invalidates every elapsed-time comparison, so a running probe is
        // abandoned.
        if (lastNow > now) { lastNow = now; if (probeAt >= 0L) return rollback(now, "clock-reversed"); zeros.clear(); return decision(Action.HOLD, currentRoute, "clock-reversed"); }
        lastNow = now;
        Set<String> ids = new HashSet<>(); for (Peer peer : peers) ids.add(peer.id);
        // Duplicate ids would make per-peer baselines ambiguous.
        if (ids.size() != peers.size()) { if (probeAt >= 0L) return rollback(now, "ambiguous-audience"); zeros.clear(); return decision(Action.HOLD, currentRoute, "ambiguous-audience"); }
        if (probeAt >= 0L) {
            // members is updated before the rollback, so the next call compares against the new
            // audience.
            if (!members.equals(ids)) { members = ids; return rollback(now, "audience-changed"); }
            long age = now - probeAt;
            if (age >= PROBE_MS) return rollback(now, "probe-timeout-no-complete-presentation-proof");
            // Losses are summed over peers, each taking the larger of its missing or expired
            // increase with negatives clamped to zero. For example, missing 10→14 and expired 2→3
            // gives 4. An empty audience starts every as false and so never commits.
            long losses = 0L; boolean every = !peers.isEmpty();
            for (Peer peer : peers) {
                Trial baseline = trial.get(peer.id);
                if (baseline != null) losses += Math.max(Math.max(0L, peer.missing - baseline.missing), Math.max(0L, peer.expired - baseline.expired));
            }
            observedLosses = Math.max(observedLosses, losses);
            for (Peer peer : peers) {
                Trial baseline = trial.get(peer.id); if (baseline == null) return rollback(now, "unknown-trial-member");
                boolean freshFeedback = fresh(peer, now);
                // Only a newer fresh report counts as a sample, so a repeated identical report
                // adds nothing.
                if (freshFeedback && peer.feedbackMs > baseline.feedback) {
                    baseline.feedback = peer.feedbackMs; baseline.samples++;
                    if (peer.presentedPtsUs > baseline.lastPts && peer.presentedPtsUs > 0L) {
                        baseline.lastPts = peer.presentedPtsUs; baseline.presentations++; baseline.lastPresentationAt = now;
                    }
                    // The first new report after 1500 ms settles the baseline. After that, any
                    // further loss at a protected peer rolls back at once.
                    if (age >= SETTLE_MS && !baseline.settled) { baseline.settled = true; baseline.settleMissing = peer.missing; baseline.settleExpired = peer.expired; }
                    else if (baseline.settled && baseline.protectedPeer && (peer.missing > baseline.settleMissing || peer.expired > baseline.settleExpired)) {
                        observedLosses = Math.max(observedLosses, losses); return rollback(now, "protected-peer-frame-loss");
                    }
                }
                // A peer is presenting when it has a static acknowledgement or a presentation
                // within the last 2000 ms. It has received when its last receive is at most 2500
                // ms old.
                boolean presenting = peer.staticAck || (baseline.lastPresentationAt >= 0L && now >= baseline.lastPresentationAt && now - baseline.lastPresentationAt <= PRESENT_FRESH_MS);
                boolean received = peer.staticAck || (peer.receiveAgeMs >= 0L && peer.receiveAgeMs <= 2_500L);
                // A static acknowledgement needs only one presentation instead of two.
                boolean allowsRepeatedStaticAck = peer.staticAck && baseline.presentations >= 1;
                // A peer has progressed when it gives fresh feedback, is not busy, received UDP
                // beyond its baseline, sent at least two samples, presented enough times, and
                // advanced its pts past the baseline.
                boolean progressed = freshFeedback && !peer.localBusy && peer.udpPackets > baseline.udp && baseline.samples >= 2 &&
                    ((baseline.presentations >= 2) || allowsRepeatedStaticAck) &&
                    peer.presentedPtsUs > baseline.pts && presenting && received;
                every &= progressed;
                // From 3000 ms on, a protected peer that stops giving fresh feedback, becomes
                // busy, has never presented, or stops presenting or receiving aborts the probe.
                if (baseline.protectedPeer && age >= PROTECTED_STALL_MS && (!freshFeedback || peer.localBusy || baseline.presentations == 0 || !presenting || !received)) {
                    observedLosses = Math.max(observedLosses, losses); return rollback(now, "protected-peer-no-presentation");
                }
            }
            observedLosses = Math.max(observedLosses, losses);
            // Commits only after settling, when every peer has progressed. It keeps currentRoute,
            // which is the probed route, and starts a cooldown.
            if (age >= SETTLE_MS && every) {
                probeAt = -1L; cooldownUntil = now + COOLDOWN_MS; trial.clear(); zeros.clear();
                return decision(Action.COMMIT, currentRoute, "all-current-peers-presented");
            }
            return decision(Action.HOLD, currentRoute, "probing-presentation");
        }
        // A changed audience outside a probe discards partial zero-UDP streaks.
        if (!members.equals(ids)) { members = ids; zeros.clear(); }
        if (peers.isEmpty() || !mediaReady) { zeros.clear(); return decision(Action.HOLD, currentRoute, peers.isEmpty() ? "no-audience" : "no-current-source-media"); }
        if (attempts >= MAX_ATTEMPTS) return decision(Action.HOLD, currentRoute, "attempt-limit");
        if (now < cooldownUntil) return decision(Action.HOLD, currentRoute, "cooldown");
        Set<String> zeroIds = new HashSet<>(); boolean sustained = false;
        for (Peer peer : peers) {
            // Only fresh, non-busy peers reporting exactly zero UDP packets count as evidence.
            if (!fresh(peer, now) || peer.localBusy || peer.udpPackets != 0L) continue;
            zeroIds.add(peer.id); Evidence evidence = zeros.get(peer.id);
            if (evidence == null) { evidence = new Evidence(now, peer.feedbackMs); zeros.put(peer.id, evidence); }
            else if (peer.feedbackMs > evidence.feedback) { evidence.feedback = peer.feedbackMs; evidence.samples++; }
            // A streak is sustained after at least 1500 ms and three distinct reports. For
            // example, reports at 0, 800 and 1600 are sustained at 1600.
            sustained |= now - evidence.since >= ZERO_EVIDENCE_MS && evidence.samples >= 3;
        }
        // Evidence is dropped for peers that no longer qualify, so a streak must be unbroken.
        zeros.keySet().retainAll(zeroIds);
        if (!sustained) return decision(Action.HOLD, currentRoute, zeroIds.isEmpty() ? "no-fresh-zero-udp-peer" : "zero-udp-evidence-pending");
        // Records the route to roll back to and counts the attempt. targetCount is the number of
        // zero-UDP peers.
        originalRoute = currentRoute; probeAt = now; attempts++; targetCount = zeroIds.size(); observedLosses = 0L; trial.clear();
        for (Peer peer : peers) {
            // A protected peer is one already receiving and presenting on the current route. Its
            // loss or stall during the probe forces a rollback.
            boolean protectedPeer = fresh(peer, now) && peer.udpPackets > 0L && peer.presentedPtsUs > 0L && !peer.localBusy &&
                (peer.staticAck || (peer.receiveAgeMs >= 0L && peer.receiveAgeMs <= 2_500L));
            trial.put(peer.id, new Trial(peer, zeroIds.contains(peer.id), protectedPeer));
        }
        // Switches to the other route, and any route other than broadcast moves to broadcast.
        return decision(Action.PROBE, BROADCAST.equals(currentRoute) ? MULTICAST : BROADCAST, "sustained-zero-udp-peer");
    }
}
