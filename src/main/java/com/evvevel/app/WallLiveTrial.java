/*
 * Paces the release of a timed wall frame against a synchronized clock and keeps counters and a
 * fixed-size ring of text rows for every recorded decision. await polls the Environment in slices
 * until the frame's release time. It turns the frame's timestamp into local time through the clock
 * offset plus a configured delay, and returns a Decision that also captures the clock snapshot it
 * relied on. Callers pass that Decision and the release outcome to record. record is synchronized
 * with dump, so a dump sees a consistent copy of counters and rows.
 */
package com.evvevel.app;

import java.io.PrintWriter;
import java.util.concurrent.locks.LockSupport;

/**
 * Decides when a wall frame is released and keeps bounded accounting of
 * every recorded decision.
 */
final class WallLiveTrial {
    enum Action { DUE, LATE_DROP, CHANGED_DROP, CLOCK_UNKNOWN_BYPASS,
        NONWALL_BYPASS }
    interface Environment {
        boolean current();
        boolean wall();
        boolean interrupted();
        long now();
        ClockSync.Snapshot clock();
        void pause(long nanoseconds);
    }

    /**
     * One await outcome; the clock fields copy the snapshot only when it is valid, otherwise the
     * offset is 0 and the uncertainty and age are -1, which record prints as UNKNOWN.
     */
    static final class Decision {
        final Action action;
        final long targetNs;
        final long decisionNs;
        final boolean clockValid;
        final long clockOffsetNs;
        final long clockUncertaintyNs;
        final long clockAgeNs;
        Decision(Action action, long targetNs) {
            this(action, targetNs, 0L, null);
        }
        Decision(Action action, long targetNs,
                 long decisionNs,
                 ClockSync.Snapshot clock) {
            this.action = action;
            this.targetNs = targetNs;
            this.decisionNs = decisionNs;
            clockValid = clock != null && clock.valid;
            clockOffsetNs = clockValid ? clock.offsetNs : 0L;
            clockUncertaintyNs = clockValid ? clock.uncertaintyNs : -1L;
            clockAgeNs = clockValid ? clock.ageNs : -1L;
        }
        /**
         * True only for the two drop actions; DUE and both bypass actions return false.
         */
        boolean drop() {
            return action == Action.LATE_DROP || action == Action.CHANGED_DROP;
        }
    }

    /**
     * Bounds for await: delayNs is added to the sender time, uncertaintyNs caps the accepted clock
     * uncertainty, futureNs caps both how far ahead a release may lie and the total wait, and
     * lateNs is how far past release a frame still counts as DUE.
     */
    static final class Config {
        final long delayNs;
        final long uncertaintyNs;
        final long futureNs;
        final long lateNs;
        Config(long delayNs, long uncertaintyNs,
               long futureNs, long lateNs) {
            if (delayNs <= 0 || uncertaintyNs < 0 ||
                    futureNs <= 0 || lateNs < 0) {
                throw new IllegalArgumentException("invalid trial bounds");
            }
            this.delayNs = delayNs;
            this.uncertaintyNs = uncertaintyNs;
            this.futureNs = futureNs;
            this.lateNs = lateNs;
        }
    }
    /**
     * Record rows are kept in a ring of this size, and the oldest row is overwritten once it is
     * full.
     */
    private static final int CAPACITY = 512;
    /**
     * Longest single pause, so session, wall and interrupt changes are noticed within about one
     * slice while waiting.
     */
    private static final long WAIT_SLICE_NS = 2_000_000L;

    private final Config config;
    private final String[] rows = new String[CAPACITY];
    private long observed, due, late, changed, clockUnknown, nonwall;
    private long submitted, discarded, uncertain;

    WallLiveTrial(Config config) { this.config = config; }

    /**
     * Waits in bounded slices until the frame's release time. A session,
     * wall or interrupt change while the frame is held drops it; an unusable
     * clock bypasses the wait.
     */
    Decision await(Environment environment, boolean timed, long pts) {
        // The checks run in this order, so a stale session or an interrupt wins over the non-wall
        // and untimed cases.
        if (!environment.current() || environment.interrupted()) {
            return new Decision(Action.CHANGED_DROP, 0);
        }
        if (!environment.wall()) {
            return new Decision(Action.NONWALL_BYPASS, 0);
        }
        if (!timed || pts <= 0) {
            return new Decision(Action.CLOCK_UNKNOWN_BYPASS, 0);
        }
        // target bounds the whole wait: once now passes entered + futureNs, the clock counts as
        // unusable and the frame bypasses.
        long entered = environment.now();
        long target;
        try { target = Math.addExact(entered, config.futureNs); }
        catch (ArithmeticException e) {
            return new Decision(Action.CLOCK_UNKNOWN_BYPASS, 0);
        }
        while (environment.current() && environment.wall()
                && !environment.interrupted()) {
            // deadline is the current time for this pass; each pass re-reads the clock, so a newer
            // offset or uncertainty is used.
            long deadline = environment.now();
            ClockSync.Snapshot clock = environment.clock();
            boolean usable = clock != null && clock.valid &&
                    clock.uncertaintyNs >= 0 &&
                    clock.uncertaintyNs <= config.uncertaintyNs &&
                    deadline > 0 && deadline <= target;
            if (!usable) {
                return new Decision(Action.CLOCK_UNKNOWN_BYPASS, 0,
                        deadline, clock);
            }
            long releaseAt;
            long remaining;
            try {
                // pts is scaled by 1000, moved onto the local timeline by subtracting the clock
                // offset, then pushed later by delayNs; each step uses exact arithmetic so an
                // overflow bypasses instead of wrapping.
                long sourceNs = Math.multiplyExact(pts, 1000L);
                long sender = Math.subtractExact(sourceNs, clock.offsetNs);
                releaseAt = Math.addExact(sender, config.delayNs);
                remaining = Math.subtractExact(releaseAt, deadline);
            } catch (ArithmeticException e) {
                return new Decision(Action.CLOCK_UNKNOWN_BYPASS, 0,
                        deadline, clock);
            }
            // A release further ahead than futureNs is treated as a clock problem rather than
            // waited for.
            if (remaining > config.futureNs) {
                return new Decision(Action.CLOCK_UNKNOWN_BYPASS, releaseAt,
                        deadline, clock);
            }
            if (remaining <= 0) {
                // With lateNs of 5 ms, remaining -3 ms is DUE and -7 ms is LATE_DROP; exactly
                // -lateNs still counts as DUE.
                Action action = remaining < -config.lateNs ?
                        Action.LATE_DROP : Action.DUE;
                return new Decision(action, releaseAt, deadline, clock);
            }
            // Sleeps at most one slice, then loops to re-check state and clock; an early wake does
            // no harm because remaining is recomputed.
            environment.pause(Math.min(remaining, WAIT_SLICE_NS));
        }
        // Reached only when the loop condition fails, that is, when the session, wall or interrupt
        // state changed while the frame was held.
        return new Decision(Action.CHANGED_DROP, 0);
    }

    /**
     * Counts the decision by action and by release result, then writes one row into slot observed
     * % 512. Any releaseResult other than submitted or discarded, null included, counts as
     * release_unknown.
     */
    synchronized void record(long session, int epoch, long sequence,
                             long sourceUs, Decision decision,
                             long releaseNs,
                             String releaseResult) {
        switch (decision.action) {
            case DUE: due++; break;
            case LATE_DROP: late++; break;
            case CHANGED_DROP: changed++; break;
            case CLOCK_UNKNOWN_BYPASS: clockUnknown++; break;
            case NONWALL_BYPASS: nonwall++; break;
        }
        if ("submitted".equals(releaseResult)) submitted++;
        else if ("discarded".equals(releaseResult)) discarded++;
        else uncertain++;
        rows[(int)(observed % CAPACITY)] = "FlexGo wall_live_trial session=" +
                session + " epoch=" + epoch + " sequence=" +
                sequence + " source_us=" + sourceUs + " action=" +
                decision.action + " target_ns=" +
                decision.targetNs + " release_ns=" +
                releaseNs + " decision_ns=" +
                decision.decisionNs + " clock_valid=" +
                decision.clockValid + " clock_offset_ns=" +
                (decision.clockValid ? decision.clockOffsetNs :
                        "UNKNOWN") + " clock_uncertainty_ns=" +
                (decision.clockValid ? decision.clockUncertaintyNs :
                        "UNKNOWN") + " clock_age_ns=" +
                (decision.clockValid ? decision.clockAgeNs :
                        "UNKNOWN") + " release_result=" +
                releaseResult + " group_sync=false physical_panel=UNKNOWN";
        // Incremented after the write, so the slot index and the retained range computed in dump
        // stay in step.
        observed++;
    }

    /**
     * Copies the summary and retained rows under the lock, then prints outside it so a slow writer
     * does not block record. Rows print oldest first: with observed at 600, first is 88 and the
     * copy reads slots 88..511, then 0..87.
     */
    void dump(PrintWriter out) {
        String summary; String[] snapshot;
        synchronized (this) {
            summary = "FlexGo wall_live_trial observed=" + observed +
                    " retained=" + Math.min(observed, CAPACITY) +
                    " overwritten=" + Math.max(0, observed - CAPACITY) +
                    " due=" + due + " late=" + late + " changed=" + changed +
                    " clock_unknown=" + clockUnknown + " nonwall=" + nonwall +
                    " submitted=" + submitted + " discarded=" + discarded +
                    " release_unknown=" + uncertain + " delay_ns=" +
                    config.delayNs + " uncertainty_ns=" +
                    config.uncertaintyNs + " future_ns=" +
                    config.futureNs + " late_ns=" +
                    config.lateNs + " scope=newest-decoder-output-" +
                    "after-superseded-exclusion group_sync=false " +
                    "physical_panel=UNKNOWN";
            long first = Math.max(0, observed - CAPACITY);
            snapshot = new String[(int)(observed - first)];
            for (long index = first; index < observed; index++) {
                snapshot[(int)(index - first)] = rows[(int)(index % CAPACITY)];
            }
        }
        out.println(summary);
        for (String row : snapshot) out.println(row);
    }

    /**
     * Thin wrapper over LockSupport.parkNanos, which may return before the time has elapsed;
     * await's loop recomputes the remaining time on every pass.
     */
    static void park(long nanoseconds) {
        LockSupport.parkNanos(nanoseconds);
    }
}
