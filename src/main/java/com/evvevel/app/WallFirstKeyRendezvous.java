/*
 * Decides whether to briefly hold the first independent key frame of a scope until every member of
 * a cohort acknowledges, ending the hold early when all ack or at a bounded cutoff. observeKey
 * records the first key's ordinal, PTS and deadline and resets per-scope state when a different
 * Scope instance arrives. evaluate is then called with the current queue head and either arms the
 * single hold allowed per scope or releases an active one. selectWaitMillis sizes the caller's
 * sleep and releases on the same cohort checks. All entry points synchronize on the instance, and
 * the counters accumulate across scopes and are read through snapshot.
 */
package com.evvevel.app;

/**
 * State machine for the wall-first-key experiment. It contains no Android
 * types and does no I/O; every hold has an upper bound and can only delay the
 * first key frame.
 */
final class WallFirstKeyRendezvous {
    /**
     * Longest hold measured from arming: 100 ms in nanoseconds. The actual cutoff is the earlier
     * of this and the key's own deadline.
     */
    static final long MAX_WAIT_NS = 100_000_000L;

    private String reason = "not-observed";
    private Scope scope;
    private Authority authority;
    /**
     * Set once the current scope's one hold chance has been used or forfeited; only a change of
     * scope in observeKey clears it.
     */
    private boolean spent;
    private boolean held;
    /**
     * Identity of the scope's first key; evaluate holds only a queue head whose ordinal, PTS and
     * deadline all match these three values.
     */
    private long firstOrdinal;
    private long ptsUs;
    private long deadlineNs;
    private long lastObservedOrdinal;
    private long armNs;
    private long cutoffNs;
    private long releaseNs;
    /**
     * Cumulative counters that are not reset on scope change; each release increments exactly one
     * of quorumReleases, boundReleases or aborts.
     */
    private long contexts;
    private long observedKeys;
    private long holds;
    private long quorumReleases;
    private long boundReleases;
    private long aborts;
    private long bypasses;

    /**
     * Result of evaluate: held tells the caller to keep the key frame back, and armNs and cutoffNs
     * stay zero in a scope until evaluate reaches its arming step.
     */
    static final class Decision {
        final boolean held;
        final String reason;
        final long armNs;
        final long cutoffNs;

        Decision(boolean held, String reason, long armNs, long cutoffNs) {
            this.held = held;
            this.reason = reason;
            this.armNs = armNs;
            this.cutoffNs = cutoffNs;
        }
    }

    /**
     * Point-in-time copy of all state and counters; the constructor reads fields directly, so it
     * is built only from the synchronized snapshot().
     */
    static final class Snapshot {
        final Scope scope;
        final Authority authority;
        final boolean held;
        final boolean spent;
        final String reason;
        final long firstOrdinal;
        final long ptsUs;
        final long deadlineNs;
        final long armNs;
        final long cutoffNs;
        final long releaseNs;
        final long contexts;
        final long observedKeys;
        final long holds;
        final long quorumReleases;
        final long boundReleases;
        final long aborts;
        final long bypasses;

        Snapshot(WallFirstKeyRendezvous state) {
            scope = state.scope;
            authority = state.authority;
            held = state.held;
            spent = state.spent;
            reason = state.reason;
            firstOrdinal = state.firstOrdinal;
            ptsUs = state.ptsUs;
            deadlineNs = state.deadlineNs;
            armNs = state.armNs;
            cutoffNs = state.cutoffNs;
            releaseNs = state.releaseNs;
            contexts = state.contexts;
            observedKeys = state.observedKeys;
            holds = state.holds;
            quorumReleases = state.quorumReleases;
            boundReleases = state.boundReleases;
            aborts = state.aborts;
            bypasses = state.bypasses;
        }
    }

    static final class Observation {
        final String event;
        final String reason;
        final long marker;
        final long revision;
        final long ordinal;
        final long pts;
        final long deadline;
        final long arm;
        final long cutoff;
        final long release;
        final long ack;
        final long nonce;
        final long firstAck;
        final long allAck;
        final int members;
        final int acked;
        final boolean current;
        final boolean selected;

        Observation(
                String event,
                String reason,
                long marker,
                long revision,
                long ordinal,
                long pts,
                long deadline,
                long arm,
                long cutoff,
                long release,
                long ack,
                long nonce,
                long firstAck,
                long allAck,
                int members,
                int acked,
                boolean current,
                boolean selected
        ) {
            this.event = event;
            this.reason = reason;
            this.marker = marker;
            this.revision = revision;
            this.ordinal = ordinal;
            this.pts = pts;
            this.deadline = deadline;
            this.arm = arm;
            this.cutoff = cutoff;
            this.release = release;
            this.ack = ack;
            this.nonce = nonce;
            this.firstAck = firstAck;
            this.allAck = allAck;
            this.members = members;
            this.acked = acked;
            this.current = current;
            this.selected = selected;
        }

        /**
         * Passes only 1 to 64 lowercase letters, digits and hyphens, which sit inside a JSON
         * string without escaping; null or anything else, such as "Wait Bound", becomes UNKNOWN.
         */
        private static String safe(String value) {
            return value == null || !value.matches("[a-z0-9-]{1,64}")
                    ? "UNKNOWN" : value;
        }

        /**
         * Returns comma-separated members without enclosing braces, for the caller to splice into
         * an object. Only event and reason are strings and pass through safe.
         */
        String jsonFields() {
            return "\"observation_schema\":1,\"observation_event\":\""
                    + safe(event) + "\",\"wait_reason\":\"" + safe(reason)
                    + "\",\"observation_scope\":\"SOURCE_WELCOME_ACK_NOT_DECODER_READY_OR_DELIVERY\""
                    + ",\"capture_marker\":" + marker
                    + ",\"wall_revision\":" + revision
                    + ",\"key_ordinal\":" + ordinal
                    + ",\"key_pts_us\":" + pts
                    + ",\"key_deadline_ns\":" + deadline
                    + ",\"wait_arm_ns\":" + arm
                    + ",\"wait_cutoff_ns\":" + cutoff
                    + ",\"wait_release_ns\":" + release
                    + ",\"ack_ns\":" + ack
                    + ",\"welcome_nonce\":" + nonce
                    + ",\"first_ack_ns\":" + firstAck
                    + ",\"all_ack_ns\":" + allAck
                    + ",\"cohort_members\":" + members
                    + ",\"cohort_acked\":" + acked
                    + ",\"cohort_current\":" + current
                    + ",\"experiment_selected\":" + selected;
        }
    }

    /**
     * Front of the decode queue as evaluate sees it; the constructor rejects a non-positive
     * ordinal, PTS or deadline and a negative queue count.
     */
    static final class Head {
        final long ordinal;
        final long ptsUs;
        final long deadlineNs;
        final boolean independent;
        final int queuedFrames;
        final boolean inFlight;

        Head(
                long ordinal,
                long ptsUs,
                long deadlineNs,
                boolean independent,
                int queuedFrames,
                boolean inFlight
        ) {
            if (ordinal <= 0L || ptsUs <= 0L || deadlineNs <= 0L
                    || queuedFrames < 0) {
                throw new IllegalArgumentException();
            }
            this.ordinal = ordinal;
            this.ptsUs = ptsUs;
            this.deadlineNs = deadlineNs;
            this.independent = independent;
            this.queuedFrames = queuedFrames;
            this.inFlight = inFlight;
        }
    }

    interface Scope {
        boolean current();
    }

    /**
     * Cohort the hold waits for: at least two members are needed to arm, and allAcked ends the
     * hold early.
     */
    interface Authority {
        int size();
        boolean allAcked();
        boolean current();
    }

    synchronized void observeKey(
            Scope scope,
            long ordinal,
            long ptsUs,
            long deadlineNs
    ) {
        observeKey(scope, ordinal, ptsUs, deadlineNs, 0L);
    }

    synchronized void observeKey(
            Scope scope,
            long ordinal,
            long ptsUs,
            long deadlineNs,
            long nowNs
    ) {
        // Invalid input or a scope that is no longer current is ignored without touching any
        // state.
        if (scope == null || ordinal <= 0L || deadlineNs <= 0L
                || !scopeCurrent(scope)) {
            return;
        }
        // A new Scope reference starts a new context: any hold from the old scope is released as
        // an abort first, then this key becomes the first key with a fresh hold chance.
        if (this.scope != scope) {
            if (held) {
                release("scope-changed", nowNs, false, false);
            }
            this.scope = scope;
            authority = null;
            spent = false;
            held = false;
            firstOrdinal = ordinal;
            this.ptsUs = ptsUs;
            this.deadlineNs = deadlineNs;
            lastObservedOrdinal = 0L;
            releaseNs = 0L;
            armNs = 0L;
            cutoffNs = 0L;
            reason = "first-key-observed";
            contexts++;
        }
        // Consecutive reports of the same ordinal are dropped, so observedKeys counts changes of
        // ordinal rather than calls.
        if (ordinal == lastObservedOrdinal) {
            return;
        }
        lastObservedOrdinal = ordinal;
        observedKeys++;
        // A first key without a positive PTS forfeits the chance as a bypass; the spent check
        // stops it being counted again if that key returns.
        if (ordinal == firstOrdinal && ptsUs <= 0L && !spent) {
            spent = true;
            bypasses++;
            reason = "unsupported-first-pts";
        } else if (ordinal != firstOrdinal) {
            if (held) {
                release("new-key", nowNs, false, false);
            } else {
                reason = "first-key-replaced";
            }
            spent = true;
        }
    }

    /**
     * Returns the resulting state each time, after releasing a hold, arming one, recording a
     * bypass, or changing nothing.
     */
    synchronized Decision evaluate(
            Scope scope,
            Head head,
            boolean sourceReady,
            Authority observedAuthority,
            long nowNs
    ) {
        if (nowNs <= 0L) {
            return decision();
        }
        // Unknown, different or ended scope: an active hold is released, but the recorded first
        // key stays as it is.
        if (this.scope == null || this.scope != scope
                || !scopeCurrent(scope)) {
            if (held) {
                release("scope-changed", nowNs, false, false);
            }
            return decision();
        }
        // The head must be exactly the recorded first key and independently decodable, otherwise
        // the chance is forfeited.
        if (head == null || head.ordinal != firstOrdinal
                || head.ptsUs != ptsUs || head.deadlineNs != deadlineNs
                || !head.independent) {
            if (held) {
                release("head-changed", nowNs, false, false);
            }
            spent = true;
            reason = "first-head-unavailable";
            return decision();
        }
        if (nowNs >= deadlineNs) {
            if (held) {
                release("original-deadline", nowNs, false, false);
            }
            spent = true;
            reason = "original-deadline";
            return decision();
        }

        // Release checks run in this order, so the first true one names the reason and counter;
        // for example, all acks with the source gate closed counts as an abort. With none true the
        // hold continues.
        if (held) {
            if (!sourceReady) {
                release("source-gate", nowNs, false, false);
            } else if (head.inFlight || head.queuedFrames != 1) {
                release("follower-or-flight", nowNs, false, false);
            } else if (!authorityCurrent(authority)) {
                release("cohort-changed", nowNs, false, false);
            } else if (allAcked(authority)) {
                release("all-acked", nowNs, true, false);
            } else if (nowNs >= cutoffNs) {
                release("wait-bound", nowNs, false, true);
            }
            return decision();
        }

        // A closed source gate before arming does not spend the chance, so a later call can still
        // arm.
        if (spent || !sourceReady) {
            return decision();
        }
        // Spent is set before the eligibility checks, so each bypass below is final for this
        // scope.
        spent = true;
        if (head.inFlight || head.queuedFrames != 1) {
            bypasses++;
            reason = "follower-or-flight";
            return decision();
        }
        if (observedAuthority == null || !authorityCurrent(observedAuthority)
                || observedAuthority.size() < 2) {
            bypasses++;
            reason = "cohort-ineligible";
            return decision();
        }
        // Stored for later evaluations and selectWaitMillis, which check this cohort rather than
        // the one passed in.
        authority = observedAuthority;
        if (allAcked(authority)) {
            bypasses++;
            reason = "already-all-acked";
            return decision();
        }
        // Scope and cohort are checked again after the ack query, so a change during that query
        // bypasses instead of arming.
        if (!scopeCurrent(scope) || !authorityCurrent(authority)) {
            bypasses++;
            reason = "cohort-changed";
            return decision();
        }

        // Cutoff is the earlier of the deadline and arm time plus MAX_WAIT_NS, saturating at
        // Long.MAX_VALUE. Example: now 5_000_000_000 with deadline 5_040_000_000 gives cutoff
        // 5_040_000_000, a 40 ms hold; with deadline 6_000_000_000 it gives 5_100_000_000.
        armNs = nowNs;
        cutoffNs = Math.min(deadlineNs,
                nowNs > Long.MAX_VALUE - MAX_WAIT_NS
                        ? Long.MAX_VALUE : nowNs + MAX_WAIT_NS);
        if (cutoffNs <= nowNs) {
            bypasses++;
            reason = "no-deadline-budget";
            return decision();
        }
        held = true;
        holds++;
        reason = "waiting-wall-acks";
        return decision();
    }

    /**
     * Sleep length for the caller's loop, releasing a hold on the scope, cohort, ack and bound
     * checks evaluate uses, but not on source gate or queue shape. After a release it returns 1
     * ms; while idle it returns defaultMillis, clamped to at least 1.
     */
    synchronized long selectWaitMillis(
            Scope scope,
            long defaultMillis,
            long nowNs
    ) {
        long idleMillis = Math.max(1L, defaultMillis);
        if (!held) {
            return idleMillis;
        }
        if (this.scope != scope || !scopeCurrent(scope)
                || !authorityCurrent(authority)) {
            release("scope-or-cohort-changed", nowNs, false, false);
            return 1L;
        }
        if (allAcked(authority)) {
            release("all-acked", nowNs, true, false);
            return 1L;
        }
        if (nowNs >= cutoffNs) {
            release("wait-bound", nowNs, false, true);
            return 1L;
        }
        // Ceiling division to milliseconds: 2_300_000 ns left gives 3, then clamped between 1 and
        // idleMillis.
        long remainingMillis = (cutoffNs - nowNs + 999_999L) / 1_000_000L;
        return Math.max(1L, Math.min(idleMillis, remainingMillis));
    }

    synchronized boolean held() {
        return held;
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(this);
    }

    private Decision decision() {
        return new Decision(held, reason, armNs, cutoffNs);
    }

    /**
     * No-op unless held. Setting spent blocks a re-arm in this scope; allAckedReason takes
     * precedence over boundReached, and neither means an abort.
     */
    private void release(
            String releaseReason,
            long nowNs,
            boolean allAckedReason,
            boolean boundReached
    ) {
        if (!held) {
            return;
        }
        held = false;
        spent = true;
        releaseNs = nowNs;
        reason = releaseReason;
        if (allAckedReason) {
            quorumReleases++;
        } else if (boundReached) {
            boundReleases++;
        } else {
            aborts++;
        }
    }

    /**
     * A null scope or a current() that throws RuntimeException or LinkageError reads as not
     * current, so a failing callback ends or prevents a hold instead of propagating.
     */
    private static boolean scopeCurrent(Scope scope) {
        try {
            return scope != null && scope.current();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static boolean authorityCurrent(Authority cohort) {
        try {
            return cohort != null && cohort.current();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static boolean allAcked(Authority cohort) {
        try {
            return cohort != null && cohort.allAcked();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }
}
