/*
 * Decides, at most once per instance, whether a non-key frame qualifies for the P-to-key policy.
 * It checks a fixed sequence of preconditions and then whether the planned wire size overruns the
 * frame's deadline budget at the payload bitrate. Each call tallies its verdict for diagnostics,
 * and the first selection spends the single credit, so later calls return CREDIT_USED. Stage
 * separately holds one staged boolean under its own lock until consumed.
 */
package com.evvevel.app;

/**
 * One-shot debug-only gate for the P-to-key policy.
 */
final class DebugPRefreshPolicy {
    static final String OUTCOME = "debug-p-refresh-policy-choice";

    /**
     * The constants follow the order in which consider tries its checks, and verdicts is indexed
     * by ordinal.
     */
    enum Verdict {
        DISABLED, CREDIT_USED, KEY, NOT_CURRENT, NO_AUDIENCE, NO_CONFIG,
        HARD_CAP, MANUAL_PACER, INVALID_PLAN, EXPIRED, WITHIN_FULL_BUDGET,
        SELECT_P_TO_KEY_POLICY
    }

    private final boolean enabled;
    private final long[] verdicts = new long[Verdict.values().length];
    private boolean spent;
    private long selectedWireBytes;

    DebugPRefreshPolicy(boolean enabled) {
        this.enabled = enabled;
    }

    synchronized Verdict consider(
            boolean key, boolean current, int audience, boolean activeConfig,
            int hardFrameStreak, boolean manualPacer, boolean plannerKey,
            long plannedWireBytes, int bitratePayloadKbps, int deadlineMs,
            long queuedNs, long deadlineNs, long nowNs) {
        // Converts the millisecond deadline to nanoseconds; for example 33 ms gives 33,000,000 ns.
        // The queued-to-deadline window must equal this exactly.
        long budgetNs = deadlineMs * 1_000_000L;
        Verdict verdict;
        if (!enabled) verdict = Verdict.DISABLED;
        else if (spent) verdict = Verdict.CREDIT_USED;
        else if (key) verdict = Verdict.KEY;
        else if (!current) verdict = Verdict.NOT_CURRENT;
        else if (audience <= 0) verdict = Verdict.NO_AUDIENCE;
        else if (!activeConfig) verdict = Verdict.NO_CONFIG;
        else if (hardFrameStreak != 0) verdict = Verdict.HARD_CAP;
        else if (manualPacer) verdict = Verdict.MANUAL_PACER;
        else if (!plannerKey || plannedWireBytes <= 0 ||
                plannedWireBytes > 1152921504606L ||
                bitratePayloadKbps < 280 ||
                bitratePayloadKbps > 8000 ||
                deadlineMs != SenderLatencyPolicy.frameDeadlineBudgetMs(false, 0, 700) ||
                queuedNs <= 0 || deadlineNs - queuedNs != budgetNs || nowNs < queuedNs) {
            // The plan is invalid when the planner did not ask for a key frame, when the wire
            // bytes are not positive or are above the fixed cap, or when the bitrate is outside
            // 280 to 8000 kbps. It is also invalid when the deadline differs from the sender
            // policy's budget, the window mismatches, or now precedes the queue time.
            verdict = Verdict.INVALID_PLAN;
        } else if (nowNs >= deadlineNs) {
            verdict = Verdict.EXPIRED;
        } else if (plannedWireBytes * 8_000_000L <= budgetNs * bitratePayloadKbps) {
            verdict = Verdict.WITHIN_FULL_BUDGET;
        } else {
            // Only this branch spends the credit, so at most one call per instance returns
            // SELECT_P_TO_KEY_POLICY.
            spent = true;
            selectedWireBytes = plannedWireBytes;
            verdict = Verdict.SELECT_P_TO_KEY_POLICY;
        }
        verdicts[verdict.ordinal()]++;
        return verdict;
    }

    /**
     * Serialization time in ns, rounded up. For example, 1,000 bytes at 3 kbps give 8,000,000,000
     * / 3 = 2,666,666,666 with remainder 2, so the result is 2,666,666,667. A rate of zero throws
     * ArithmeticException.
     */
    static long plannedSerializationNs(long wireBytes, int bitratePayloadKbps) {
        long bits = wireBytes * 8_000_000L;
        long rate = bitratePayloadKbps;
        return bits / rate + (bits % rate == 0 ? 0 : 1);
    }

    /** Disabled debug probes keep ordinary dispatch. */
    static boolean congestionRetirement(boolean enabled, String outcome) {
        // Returns false only when the probe is enabled and outcome equals OUTCOME; a null outcome
        // returns true.
        return !enabled || !OUTCOME.equals(outcome);
    }

    /**
     * Produces one line such as "enabled=true creditSpent=false maxChoices=1
     * selectedPlannedWireBytes=0", followed by NAME=count for each verdict in ordinal order.
     */
    synchronized String diagnostics() {
        StringBuilder out = new StringBuilder()
                .append("enabled=").append(enabled)
                .append(" creditSpent=").append(spent)
                .append(" maxChoices=1 selectedPlannedWireBytes=")
                .append(selectedWireBytes);
        for (Verdict verdict : Verdict.values()) {
            out.append(' ').append(verdict.name()).append('=')
                    .append(verdicts[verdict.ordinal()]);
        }
        return out.toString();
    }

    /** Lock-serialized one-time staging. */
    static final class Stage {
        private boolean next;

        synchronized boolean stage(boolean enabled, boolean mirrorOrdinary,
                                   boolean nextValue) {
            // When disabled or mirrorOrdinary, staging is refused and the earlier value is kept.
            // Otherwise the new value overwrites any earlier staged one.
            if (!enabled || mirrorOrdinary) return false;
            next = nextValue;
            return true;
        }

        synchronized boolean consume(boolean enabled, boolean started) {
            // Reads and clears the staged value in one locked step, so a staged true is returned
            // only once. When disabled or not started it returns false and keeps the value.
            if (!enabled || !started) return false;
            boolean consumed = next;
            next = false;
            return consumed;
        }

        synchronized boolean next() {
            return next;
        }
    }
}
