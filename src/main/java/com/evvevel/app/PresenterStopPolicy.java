/*
 * Holds small stop-time rules for a presenter: deadline arithmetic, a capture-dispatch state
 * machine that admits one capture, a versioned wait/notify wakeup, and a barrier that derives
 * leave and restart flags from drain conditions. Each stateful helper synchronises on itself, so
 * its flags can be changed from different threads.
 */
package com.evvevel.app;

/** Small synchronisation rules for stopping a presenter. */
final class PresenterStopPolicy {
    private PresenterStopPolicy() {}

    static long remaining(long nowNs, long deadlineNs) {
        // Negative timestamps or a deadline already reached give 0, so callers never wait a
        // negative time; now 3 with deadline 10 gives 7.
        if (nowNs < 0L || deadlineNs < 0L || nowNs >= deadlineNs) return 0L;
        return deadlineNs - nowNs;
    }

    static final class CaptureDispatch {
        private boolean pending;
        private boolean dispatched;
        private boolean cancelled;
        private boolean stopping;

        /**
         * Refuses once a capture is pending, dispatched or cancelled, or after stop, so at most
         * one capture is in flight at a time.
         */
        synchronized boolean begin() {
            if (stopping || pending || dispatched || cancelled) return false;
            pending = true;
            return true;
        }

        synchronized boolean dispatched() {
            if (!pending || dispatched) return false;
            pending = false;
            dispatched = true;
            return true;
        }

        synchronized boolean failed() {
            if (!pending || dispatched) return false;
            pending = false;
            // A failure before stop clears pending without cancelling, so begin may be called
            // again; a failure after stop marks the dispatch cancelled.
            cancelled = stopping;
            return true;
        }

        synchronized void stop() {
            stopping = true;
            // A pending capture is left for dispatched or failed to settle, and a dispatched one
            // is never marked cancelled.
            if (!pending && !dispatched) cancelled = true;
        }

        synchronized boolean pending() { return pending; }

        synchronized boolean closedWithoutCapture() {
            return stopping && cancelled && !pending && !dispatched;
        }
    }

    /** Versioned wakeup: waits only while the version is unchanged, so a signal sent before the
     *  wait begins is not missed. */
    static final class Wakeup {
        private long version;
        synchronized long version() { return version; }
        synchronized void signal() { version++; notifyAll(); }
        synchronized void await(long observed, long maximumMillis) throws InterruptedException {
            // A zero or negative maximum returns at once; wait can also end on timeout or
            // spuriously, so callers re-read the version and loop.
            if (maximumMillis > 0L && version == observed) wait(maximumMillis);
        }
    }

    static final class Barrier {
        final boolean safeToLeave;
        final boolean safeToRestart;
        Barrier(boolean safeToLeave, boolean safeToRestart) {
            this.safeToLeave = safeToLeave;
            this.safeToRestart = safeToRestart;
        }
    }

    /** Half the control period, capped at one second; periods under 200 ms yield 0. */
    static int controlTimeout(long controlPeriodMs) {
        // For example 199 ms gives 0, 600 ms gives 300 and 5000 ms gives 1000.
        if (controlPeriodMs < 200L) return 0;
        return (int)Math.min(1_000L, controlPeriodMs / 2L);
    }

    static Barrier barrier(boolean active, boolean rebinding, boolean encoderAlive,
                           boolean sinkInactive, int outputBacklog, boolean producerIdle,
                           boolean muxerQuiet) {
        // Restarting additionally needs an idle producer and a quiet muxer, so safeToRestart is
        // true only when safeToLeave is.
        boolean drained = active && !rebinding && encoderAlive && sinkInactive && outputBacklog == 0;
        return new Barrier(drained, drained && producerIdle && muxerQuiet);
    }
}
