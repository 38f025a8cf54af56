/*
 * Keeps, under its monitor, the epoch, content timestamp and eligibility of the current static
 * frame, with a revision that advances whenever an earlier snapshot should stop matching. Callers
 * hold a Snapshot and later ask accepts whether an ACK pairs with it. Two static helpers judge
 * from millisecond timestamps whether presentation stalled and whether latency should be scored.
 */
package com.evvevel.app;

/** Authority for whether an ACK may be paired with the current static frame. */
final class StaticFrameState {
    static final long ACK_FRESH_MS = 2_500;

    static final class Snapshot {
        final long revision;
        final int epoch;
        final long contentPtsUs;
        final boolean eligible;

        Snapshot(long revision, int epoch, long contentPtsUs,
                boolean eligible) {
            this.revision = revision;
            this.epoch = epoch;
            this.contentPtsUs = contentPtsUs;
            this.eligible = eligible;
        }

        boolean accepts(long expectedRevision,
                int expectedEpoch, long ackTimestampUs, long observedAgeMs) {
            // Revision 0 means nothing was recorded. An ACK stamped before the frame fails, e.g.
            // content at 1000000 µs rejects 999999, and so does one observed more than 2500 ms
            // ago.
            return eligible && revision > 0 && contentPtsUs > 0
                    && expectedRevision == revision
                    && expectedEpoch == epoch
                    && ackTimestampUs >= contentPtsUs
                    && observedAgeMs >= 0
                    && observedAgeMs <= ACK_FRESH_MS;
        }
    }

    private long revision;
    private int epoch;
    private long contentPtsUs;
    private boolean eligible;

    synchronized Snapshot invalidate(int newEpoch) {
        epoch = newEpoch;
        contentPtsUs = 0;
        eligible = false;
        advance();
        return snapshot();
    }

    synchronized Snapshot update(int newEpoch, long newContentPtsUs,
            boolean newEligible) {
        // A timestamp of zero or below means no frame, so it invalidates.
        if (newContentPtsUs <= 0) return invalidate(newEpoch);
        // Advances on first use, on an epoch or timestamp change, or when eligibility is
        // withdrawn; gaining eligibility keeps the revision, since the earlier snapshot was
        // ineligible and accepted nothing.
        if (revision == 0 || epoch != newEpoch
                || contentPtsUs != newContentPtsUs
                || (eligible && !newEligible)) {
            advance();
        }
        epoch = newEpoch;
        contentPtsUs = newContentPtsUs;
        eligible = newEligible;
        return snapshot();
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(revision, epoch, contentPtsUs, eligible);
    }

    private void advance() {
        // Wraps past Long.MAX_VALUE to 1, skipping 0, which accepts treats as never set.
        revision = revision == Long.MAX_VALUE ? 1 : revision + 1;
    }

    /** True when a surface target has made no progress for over 3.5 s since the latest reference time. */
    static boolean presentationStalled(boolean surfaceTarget,
            boolean observedProgress, long lastFrameMs, long lastAckMs,
            long startupReferenceMs, long nowMs) {
        // E.g. frame 10000, ACK 12000 and startup 5000 give reference 12000, stalled at now 15501
        // but not at 15500.
        long reference = Math.max(lastFrameMs, Math.max(lastAckMs,
                startupReferenceMs));
        return surfaceTarget && !observedProgress
                && nowMs - reference > 3_500;
    }

    /** True once the session is at least 4 s old and no trusted ACK arrived in the last 3.5 s. */
    static boolean scoreCurrentLatency(long sessionStartedMs,
            long lastTrustedAckMs, long nowMs) {
        // A lastTrustedAckMs of zero or below counts as no ACK yet, e.g. started at 0, now 4000
        // and no ACK gives true.
        return nowMs - sessionStartedMs >= 4_000
                && (lastTrustedAckMs <= 0
                || nowMs - lastTrustedAckMs >= 3_500);
    }
}
