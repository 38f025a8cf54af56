/*
 * Turns receiver peers' feedback into one pressure decision, and adds static threshold tests on
 * loss, delay, report age and local load. evaluate recounts the peers on each call. It compares
 * those counts with evidence strings, per-peer sample counts and timers kept across calls. It
 * returns a Decision whose pressure is 1.0, a latched backoff, 0.0, the probe value 0.34, or -1.0.
 * Evidence, samples and timers are reset when the sorted peer membership changes, but the latched
 * pressure is not. Both evaluate overloads run under the instance lock.
 */
package com.evvevel.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FeedbackScopePolicy {
    /**
     * All durations are in milliseconds and are compared with the nowMs passed to evaluate.
     * Feedback older than FRESH_MS makes a peer count as UNKNOWN.
     */
    static final long FRESH_MS = 3_500L;
    static final long CROSS_GROUP_MS = 3_000L;
    static final long ALL_RECEIVERS_MS = 3_000L;
    static final long RECOVERY_MS = 5_000L;

    enum State { HEALTHY, NETWORK_BAD, LOCAL_BUSY, UNKNOWN }

    /**
     * The constructor normalizes the group, so any unrecognized label falls into the shared
     * "unknown" group, which evaluate leaves out of the per-group counts.
     */
    static final class Peer {
        final String id;
        final String group;
        final long connectedAtMs;
        final long feedbackAtMs;
        final State state;

        Peer(String id, String group, long connectedAtMs, long feedbackAtMs,
             State state) {
            this.id = id; this.group = normalizeGroup(group);
            this.connectedAtMs = connectedAtMs; this.feedbackAtMs = feedbackAtMs;
            this.state = state;
        }
    }

    /**
     * A peer connected for less than JOIN_GRACE_MS counts as UNKNOWN even with fresh feedback.
     * SMALL_COHORT_MS is the evidence wait for fewer than three peers and also the minimum age of
     * a crowd-probe sample.
     */
    static final long JOIN_GRACE_MS = 4_000L;
    static final long SMALL_COHORT_MS = 3_000L;

    /**
     * Holds the result of one evaluate call. The four state counts use the freshness-adjusted
     * state, so stale or newly joined peers land in unknown.
     */
    static final class Decision {
        final double pressure;
        final String reason;
        final int healthy;
        final int networkBad;
        final int localBusy;
        final int unknown;
        final int affectedGroups;
        Decision(double pressure, String reason, int healthy, int networkBad,
                 int localBusy, int unknown, int affectedGroups) {
            this.pressure = pressure; this.reason = reason; this.healthy = healthy;
            this.networkBad = networkBad; this.localBusy = localBusy;
            this.unknown = unknown; this.affectedGroups = affectedGroups;
        }
    }

    private String membership = "";
    private String evidence = "";
    /**
     * badSamples maps a peer id to {latest feedback time, distinct report count capped at 3}.
     * crowdProbeSamples maps id/group to {first-seen time, latest feedback time, count capped at
     * 3}.
     */
    private final java.util.Map<String, long[]> badSamples = new java.util.HashMap<>();
    /**
     * Pressure kept across calls. It is changed only by confident evidence (backoff), a shared
     * queue (1.0), an empty peer list (0.0) or a completed recovery window (0.0).
     */
    private double latchedPressure;
    private boolean crowdProbeIssued;
    private final java.util.Map<String, long[]> crowdProbeSamples = new java.util.HashMap<>();
    /**
     * A value of -1 marks an unset timer. These three hold the start of the current evidence
     * window, the healthy-recovery window and the crowd-probe recovery window.
     */
    private long evidenceSinceMs = -1L;
    private long recoverySinceMs = -1L;
    private long crowdRecoverySinceMs = -1L;

    /**
     * Same as the four-argument form with the crowd probe disabled, which also clears any probe
     * state on every call.
     */
    synchronized Decision evaluate(long nowMs, boolean sharedCurrentDomainQueue,
                                   List<Peer> peers) {
        return evaluate(nowMs, sharedCurrentDomainQueue, peers, false);
    }

    /**
     * Steps run in a fixed order: tally, membership reset, probe reset, empty check, evidence or
     * recovery, pressure, then the optional crowd probe. Later steps read state that earlier ones
     * may just have reset.
     */
    synchronized Decision evaluate(long nowMs, boolean sharedCurrentDomainQueue,
                                   List<Peer> peers, boolean allowCrowdReceiverPathProbe) {
        List<String> identities = new ArrayList<>();
        List<String> evidenceKeys = new ArrayList<>();
        List<Peer> badPeers = new ArrayList<>();
        int healthy = 0, networkBad = 0, localBusy = 0, unknown = 0;
        // Per group: [0] = peers, [1] = peers reporting a bad network.
        Map<String, int[]> groups = new HashMap<>();
        for (Peer peer : peers) {
            identities.add(peer.id + "/" + peer.group);
            // Example: feedback at 10_000 and connection at 5_000 are fresh at now 12_000 (age
            // 2_000, connected 7_000). At now 13_600 the feedback is 3_600 old and the peer counts
            // as UNKNOWN. A timestamp later than nowMs also fails.
            boolean fresh = peer.feedbackAtMs > 0L
                    && nowMs >= peer.feedbackAtMs
                    && nowMs - peer.feedbackAtMs <= FRESH_MS
                    && nowMs >= peer.connectedAtMs
                    && nowMs - peer.connectedAtMs >= JOIN_GRACE_MS;
            State state = fresh ? peer.state : State.UNKNOWN;
            if (state == State.HEALTHY) healthy++;
            else if (state == State.NETWORK_BAD) {
                networkBad++;
                evidenceKeys.add(peer.id + "/" + peer.group);
                badPeers.add(peer);
            }
            else if (state == State.LOCAL_BUSY) localBusy++;
            else unknown++;
            // Peers in the "unknown" group still count toward the tallies and toward peers.size(),
            // but belong to no group, so they cannot make a group affected.
            if (!"unknown".equals(peer.group)) {
                int[] count = groups.computeIfAbsent(peer.group, g -> new int[2]);
                count[0]++;
                if (state == State.NETWORK_BAD) count[1]++;
            }
        }
        // Sorting makes the membership string independent of list order, so reordering the same
        // peers does not reset evidence.
        Collections.sort(identities);
        // A change in membership resets all accumulated evidence.
        String nextMembership = identities.toString();
        if (!membership.equals(nextMembership)) {
            membership = nextMembership; evidence = ""; recoverySinceMs = -1L;
            evidenceSinceMs = -1L; badSamples.clear(); crowdProbeSamples.clear();
            crowdRecoverySinceMs = -1L;
        }
        // Turning the probe off drops its samples and latch, so re-enabling it starts the probe
        // from scratch.
        if (!allowCrowdReceiverPathProbe) {
            crowdProbeSamples.clear(); crowdRecoverySinceMs = -1L;
            crowdProbeIssued = false;
        }
        // The membership and probe resets above have already run, so an empty list also forgets
        // the latched pressure here.
        if (peers.isEmpty()) {
            latchedPressure = 0.0; recoverySinceMs = -1L; evidenceSinceMs = -1L;
            badSamples.clear(); crowdProbeSamples.clear();
            crowdRecoverySinceMs = -1L;
            return new Decision(-1.0, "no-audience", 0, 0, 0, 0, 0);
        }
        int affectedGroups = 0;
        for (int[] count : groups.values()) {
            // A group counts only with a strict majority of bad reports: 2 bad of 3 qualifies (4 >
            // 3), 1 bad of 2 does not (2 > 2 is false).
            if (count[1] > 0 && count[1] * 2 > count[0]) affectedGroups++;
        }
        // crossGroup needs two affected groups and at least 60% of all peers bad, e.g. 3 of 5 (15
        // >= 15). allNetworkBad needs every peer to be bad, including those in the unknown group.
        boolean crossGroup = affectedGroups >= 2 && networkBad * 5 >= peers.size() * 3;
        boolean allNetworkBad = networkBad == peers.size();
        boolean currentEvidence = crossGroup || allNetworkBad;
        // The backoff applies only once evidence is confident: fewer than three peers back off to
        // 0.34, larger cohorts to 0.50.
        double backoff = peers.size() < 3 ? 0.34 : 0.50;
        boolean confident = false;
        String reason;
        // A shared queue overrides peer evidence. It forces 1.0 and discards the evidence window,
        // so timing restarts after the queue condition clears.
        if (sharedCurrentDomainQueue) {
            latchedPressure = 1.0; recoverySinceMs = -1L; evidence = "";
            evidenceSinceMs = -1L; badSamples.clear();
            reason = "shared-source-queue-or-deadline";
        } else if (currentEvidence) {
            java.util.Collections.sort(evidenceKeys);
            String current = (crossGroup ? "cross-group:" : "all-receivers:")
                    + evidenceKeys;
            // Any change in the evidence kind or in the set of bad peers restarts the timer and
            // the per-peer sample counts.
            if (!current.equals(evidence)) {
                evidence = current; evidenceSinceMs = nowMs; badSamples.clear();
            }
            recoverySinceMs = -1L;
            long required = crossGroup ? CROSS_GROUP_MS
                    : (peers.size() < 3 ? SMALL_COHORT_MS : ALL_RECEIVERS_MS);
            boolean distributedSamplesReady = true;
            // A peer's count rises only when its feedback time advances, so repeated calls on the
            // same report add nothing, and every bad peer needs three distinct reports. Example:
            // reports at 1_000, 1_000, 2_000, 3_000 give counts 1, 1, 2, 3.
            for (Peer peer : badPeers) {
                long[] samples = badSamples.get(peer.id);
                if (samples == null) {
                    samples = new long[]{peer.feedbackAtMs, 1};
                    badSamples.put(peer.id, samples);
                } else if (peer.feedbackAtMs > samples[0]) {
                    samples[0] = peer.feedbackAtMs;
                    samples[1] = Math.min(3, samples[1] + 1);
                }
                distributedSamplesReady &= samples[1] >= 3;
            }
            // Both the elapsed window and every bad peer's sample count must hold. Until then the
            // reason ends in -pending and latchedPressure keeps its earlier value.
            confident = nowMs - evidenceSinceMs >= required
                    && distributedSamplesReady;
            if (confident) latchedPressure = backoff;
            reason = (crossGroup ? "cross-group-network" : "all-receivers-network-inferred")
                    + (confident ? "-sustained" : "-pending");
        } else {
            evidence = ""; evidenceSinceMs = -1L; badSamples.clear();
            // Any UNKNOWN peer breaks recovery and restarts its RECOVERY_MS window. Bad or busy
            // peers do not, as long as at least one peer is healthy.
            boolean renewedHealth = healthy > 0 && unknown == 0;
            if (renewedHealth) {
                if (recoverySinceMs < 0L) recoverySinceMs = nowMs;
                if (nowMs - recoverySinceMs >= RECOVERY_MS) latchedPressure = 0.0;
            } else {
                recoverySinceMs = -1L;
            }
            reason = latchedPressure > 0.0 ? "recovery-hold"
                    : renewedHealth ? (networkBad > 0 || localBusy > 0
                    ? "receiver-local-only" : "healthy-observed")
                    : "insufficient-current-evidence";
        }
        // Outside the shared and confident cases, 0.0 is returned only when nothing is latched,
        // there is no current evidence, no peer is UNKNOWN and at least one peer is healthy;
        // otherwise -1.0.
        double pressure = sharedCurrentDomainQueue ? 1.0 : confident
                ? latchedPressure : latchedPressure > 0.0 || currentEvidence
                || unknown > 0 || !(healthy > 0) ? -1.0 : 0.0;
        if (allowCrowdReceiverPathProbe) {
            // Samples of peers no longer reporting a bad network are dropped, so a peer's sample
            // only ages while it stays bad on every call.
            crowdProbeSamples.keySet().retainAll(evidenceKeys);
            boolean probeSustained = false;
            for (Peer peer : badPeers) {
                String key = peer.id + "/" + peer.group;
                long[] samples = crowdProbeSamples.get(key);
                if (samples == null) {
                    samples = new long[]{nowMs, peer.feedbackAtMs, 1};
                    crowdProbeSamples.put(key, samples);
                } else if (peer.feedbackAtMs > samples[1]) {
                    samples[1] = peer.feedbackAtMs;
                    samples[2] = Math.min(3, samples[2] + 1);
                }
                // A probe needs just one bad peer whose sample is at least SMALL_COHORT_MS old and
                // has three distinct reports, unlike the evidence path, which needs all bad peers.
                probeSustained |= nowMs - samples[0] >= SMALL_COHORT_MS
                        && samples[2] >= 3;
            }
            if (crowdProbeIssued) {
                // The probe latch clears only after every peer has been HEALTHY for RECOVERY_MS
                // without a break.
                if (healthy == peers.size()) {
                    if (crowdRecoverySinceMs < 0L) crowdRecoverySinceMs = nowMs;
                    if (nowMs - crowdRecoverySinceMs >= RECOVERY_MS) {
                        crowdProbeIssued = false; crowdRecoverySinceMs = -1L;
                        crowdProbeSamples.clear();
                    }
                } else {
                    crowdRecoverySinceMs = -1L;
                }
                if (crowdProbeIssued && pressure <= 0.0) {
                    // While the probe is latched, hold instead of reporting no pressure.
                    pressure = -1.0;
                    reason = "crowd-receiver-path-probe-hold";
                }
            } else if (!sharedCurrentDomainQueue && !currentEvidence
                    && probeSustained) {
                // Sustained bad reports outside the current evidence issue one probe.
                crowdProbeIssued = true; crowdRecoverySinceMs = -1L;
                pressure = 0.34; reason = "crowd-receiver-path-probe";
            } else if (!currentEvidence && !badPeers.isEmpty()
                    && pressure == 0.0) {
                // Bad reports that are not yet sustained must not read as no pressure.
                pressure = -1.0; reason = "crowd-receiver-path-probe-pending";
            }
        }
        return new Decision(pressure, reason, healthy, networkBad, localBusy,
                unknown, affectedGroups);
    }

    /**
     * Accepts only the exact prefix followed by 16 lowercase hex digits. Null, uppercase hex or
     * any other text becomes "unknown".
     */
    static String normalizeGroup(String raw) {
        return raw != null && raw.matches("wifi-bssid:[0-9a-f]{16}")
                ? raw : "unknown";
    }

    /**
     * Takes the larger of the two loss counts, clamped at zero, and divides it by expected plus
     * lost, with a minimum of 1. Example: expected 97 and lost 4 give 4/101 ≈ 0.040, true; lost 3
     * gives 3/100 = 0.03, false because the test is strict.
     */
    static boolean lossEvidence(long highestExpected, long totalLost,
                                long fractionLost) {
        long lost = Math.max(0L, totalLost);
        long fraction = Math.max(0L, fractionLost);
        long denominator = Math.max(1L, Math.max(0L, highestExpected)
                + Math.max(lost, fraction));
        return Math.max(lost, fraction) > 0
                && (double) Math.max(lost, fraction) / denominator > 0.03;
    }

    /**
     * Jitter is subtracted from the sender delay before the slowness check, floored at zero. A
     * negative delay or jitter returns false without calling SourcePolicy.
     */
    static boolean networkDelaySlow(String codec, long senderEndToEndDelayNs,
                                    long roundTripNs, long jitterNs) {
        return senderEndToEndDelayNs >= 0L && jitterNs >= 0L
                && SourcePolicy.endToEndSlow(codec, Math.max(0L,
                        senderEndToEndDelayNs - jitterNs), roundTripNs);
    }

    /**
     * Same rule as the codec overload, with the threshold looked up through settings.
     */
    static boolean networkDelaySlow(SourceSettings settings,
                                    long senderEndToEndDelayNs,
                                    long roundTripNs, long jitterNs) {
        return senderEndToEndDelayNs >= 0L && jitterNs >= 0L
                && SourcePolicy.endToEndSlow(settings, Math.max(0L,
                        senderEndToEndDelayNs - jitterNs), roundTripNs);
    }

    /**
     * Returns false unless there is a current video domain, a feedback sample and a positive RTT.
     * The update values are compared as ages: the result is true when loss was updated within
     * 2_500 while jitter was never updated (negative) or is older than that.
     */
    static boolean currentMediaMissing(boolean hasCurrentVideoDomain,
                                       boolean hasCurrentFeedbackSample,
                                       long bestRttNs,
                                       long lastLossUpdateNs,
                                       long lastJitterUpdateNs) {
        if (!hasCurrentVideoDomain || !hasCurrentFeedbackSample
                || bestRttNs <= 0L) return false;
        long maxReportAge = 2_500L;
        return lastLossUpdateNs >= 0L && lastLossUpdateNs <= maxReportAge
                && (lastJitterUpdateNs < 0L || lastJitterUpdateNs > maxReportAge);
    }

    /**
     * Any single threshold is enough to report local load.
     */
    static boolean localResourceBusy(int videoDroppedSinceLastBlock,
                                     int configDroppedSinceLastBlock,
                                     long videoEncodeAverageNs,
                                     long decodeAverageNs) {
        return videoDroppedSinceLastBlock >= 3
                || configDroppedSinceLastBlock >= 8
                || videoEncodeAverageNs > 2_500L
                || decodeAverageNs > 750L;
    }
}
