/*
 * Tracks a nanosecond cadence for debug source frames: an input period derived from a frame rate
 * and an outer period derived from milliseconds, each with its own next-due deadline. prepare must
 * succeed before the deadlines mean anything. It reconfigures when tier, producer, config
 * (compared by identity) or either period changes, and invalidates on bad arguments or a clock
 * that moved backwards. retainExisting only confirms that an existing configuration still matches.
 * accepted advances both deadlines past each accepted instant, and inputDeadline clamps a proposed
 * ready time against them; the counters survive invalidate.
 */
package com.evvevel.app;

final class DebugSourceCadencePhase {
    private boolean configured;
    private Object config;
    private Object producer;
    private Object tier;
    private long inputPeriod;
    private long outerPeriod;
    private long lastAccepted;
    private long lastNow;
    private long outerDue;
    private long inputDue;
    private long resets;
    private long skipped;
    private long late;
    private long used;
    private long invalidClock;
    private long beforeLegacy;
    private long cleanChecksRetained;

    synchronized boolean prepare(Object tier, Object producer, Object config,
                                 int inputFps, int outerMs, long now) {
        if (tier == null || producer == null || config == null
                || inputFps <= 0 || inputFps > 1_000
                || outerMs <= 0 || outerMs > 120_000 || now <= 0L) {
            invalidate();
            invalidClock++;
            return false;
        }
        // Ceiling of one second divided by fps: 30 fps gives 33,333,334 ns and 1000 fps gives
        // 1,000,000 ns.
        long input = (1_000_000_000L + inputFps - 1L) / inputFps;
        // The long literal forces long arithmetic, so the 120,000 ms maximum becomes
        // 120,000,000,000 ns without int overflow.
        long outer = outerMs * 1_000_000L;
        if (input <= 0L || outer <= 0L
                || now > Long.MAX_VALUE - Math.max(input, outer)) {
            invalidate();
            invalidClock++;
            return false;
        }
        // A timestamp earlier than the last one seen counts as a broken clock and drops the
        // configuration.
        if (configured && now < lastNow) {
            invalidate();
            invalidClock++;
            return false;
        }
        // When nothing changed, the deadlines and lastAccepted are kept, so the cadence continues
        // across repeated prepare calls.
        if (!configured || this.tier != tier || this.producer != producer
                || this.config != config || inputPeriod != input
                || outerPeriod != outer) {
            invalidate();
            this.tier = tier;
            this.producer = producer;
            this.config = config;
            inputPeriod = input;
            outerPeriod = outer;
            lastAccepted = 0L;
            outerDue = 0L;
            inputDue = 0L;
            configured = true;
        }
        lastNow = now;
        return true;
    }

    synchronized boolean retainExisting(Object tier, Object producer,
                                        Object config, int inputFps,
                                        int outerMs, long now) {
        // This method never configures; an unconfigured phase just reports false without counting
        // an invalid clock.
        if (!configured) return false;
        if (tier == null || producer == null || config == null
                || inputFps <= 0 || inputFps > 1_000
                || outerMs <= 0 || outerMs > 120_000 || now <= 0L
                || now < lastNow
                || now > Long.MAX_VALUE - Math.max(inputPeriod, outerPeriod)) {
            invalidate();
            invalidClock++;
            return false;
        }
        // A parameter mismatch invalidates without incrementing invalidClock, unlike a malformed
        // argument or a backwards clock.
        if (this.tier != tier || this.producer != producer
                || this.config != config
                || inputPeriod != ((1_000_000_000L + inputFps - 1L)
                        / inputFps)
                || outerPeriod != (outerMs * 1_000_000L)) {
            invalidate();
            return false;
        }
        lastNow = now;
        cleanChecksRetained++;
        return true;
    }

    synchronized void invalidate() {
        // resets counts only transitions out of a configured state, so invalidating twice in a row
        // adds one.
        if (configured) resets++;
        // The statistics counters are deliberately left untouched.
        configured = false;
        tier = null;
        producer = null;
        config = null;
        lastAccepted = 0L;
        lastNow = 0L;
        outerDue = 0L;
        inputDue = 0L;
    }

    /** Returns the earliest admissible instant after preserving deadlines. */
    synchronized long inputDeadline(long readyNs) {
        // Before the first acceptance inputDue is zero, so any ready time passes through
        // unchanged.
        if (!configured || inputDue <= 0L) return readyNs;
        // Half a period, rounded up, after the last acceptance: a period of 33,333,334 ns gives
        // lastAccepted plus 16,666,667.
        long earliest = lastAccepted + ((inputPeriod + 1L) / 2L);
        if (readyNs < earliest) {
            // Earlier than half a period after the last accepted bank: reset.
            invalidate();
            return readyNs;
        }
        // Pulls a later ready time back to inputDue but never below earliest. For example, with
        // lastAccepted 100 and period 10 (earliest 105) and inputDue 110, ready 120 returns 110
        // and ready 107 returns 107.
        return Math.max(Math.min(readyNs, inputDue), earliest);
    }

    synchronized boolean isConfigured() { return configured; }

    synchronized long outerDeadline() { return configured ? outerDue : 0L; }
    synchronized long outerHalfDeadline() {
        // Stays zero until the first frame is accepted after configuration.
        if (!configured || lastAccepted <= 0L) return 0L;
        return lastAccepted + ((outerPeriod + 1L) / 2L);
    }

    synchronized void accepted(long acceptedNs, long legacyDueNs) {
        if (!configured || acceptedNs <= 0L || acceptedNs < lastNow
                || acceptedNs > Long.MAX_VALUE
                        - Math.max(inputPeriod, outerPeriod)) {
            invalidate();
            invalidClock++;
            return;
        }
        // Late means strictly after the pending input deadline; the first acceptance is never
        // late.
        if (inputDue > 0L && acceptedNs > inputDue) late++;
        long[] nextInput = advance(inputDue, inputPeriod, acceptedNs);
        long[] nextOuter = advance(outerDue, outerPeriod, acceptedNs);
        if (nextInput == null || nextOuter == null) {
            invalidate();
            invalidClock++;
            return;
        }
        inputDue = nextInput[0];
        outerDue = nextOuter[0];
        // The skipped count adds the periods passed over by both phases.
        skipped += nextInput[1] + nextOuter[1];
        // legacyDueNs only feeds this counter and does not affect the deadlines.
        if (acceptedNs < legacyDueNs) beforeLegacy++;
        lastNow = acceptedNs;
        lastAccepted = acceptedNs;
        used++;
    }

    private static long[] advance(long due, long period, long now) {
        // The first deadline is one period after the first acceptance, with nothing skipped.
        if (due == 0L) return new long[] { now + period, 0L };
        // Counts how many deadlines now has reached or passed. With due 100, period 10 and now
        // 128, skipped is 3 and due becomes 130. Earliest is then 133, so one more period gives
        // 140 and a reported skip count of 3.
        long skipped = now >= due ? ((now - due) / period) + 1L : 0L;
        // Returns null on overflow; accepted then invalidates and counts an invalid clock.
        if (skipped > 0L && skipped > (Long.MAX_VALUE - due) / period) {
            return null;
        }
        due += skipped * period;
        long extraSkipped = Math.max(0L, skipped - 1L);
        // Keep the next deadline at least half a period after now.
        long lowerBound = (period + 1L) / 2L;
        if (now > Long.MAX_VALUE - lowerBound) return null;
        long earliest = now + lowerBound;
        if (due < earliest) {
            long extra = (earliest - due + period - 1L) / period;
            if (extra > (Long.MAX_VALUE - due) / period) return null;
            due += extra * period;
            extraSkipped += extra;
        }
        return new long[] { due, extraSkipped };
    }

    synchronized long resets() { return resets; }
    synchronized long skipped() { return skipped; }
    synchronized long late() { return late; }
    synchronized long used() { return used; }
    synchronized long invalidClock() { return invalidClock; }
    synchronized long beforeLegacy() { return beforeLegacy; }
    synchronized long cleanChecksRetained() { return cleanChecksRetained; }
}
