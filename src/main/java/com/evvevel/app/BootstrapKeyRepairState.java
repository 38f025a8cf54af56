/*
 * Holds one repair attempt for a single producer: fixed identity fields set at construction, plus
 * volatile flags that only ever go from false to true. takeEarly() grants the early attempt once,
 * for a matching output event before the normal due time. fallbackDue() reports the normal path
 * once emission reaches that time. observeKeyOutput() reports, once, an output after the
 * qualifying timestamp that follows an attempt. retire() turns off all three checks.
 */
package com.evvevel.app;

final class BootstrapKeyRepairState {
    final Object producer;
    final long qualifyingPtsUs;
    final long normalDueMs;
    final long pendingRevision;
    final boolean ownsPending;
    private volatile boolean attempted;
    private volatile boolean earlyCancelled;
    private volatile boolean retired;
    private volatile boolean outputObserved;

    BootstrapKeyRepairState(
            Object producer,
            long qualifyingPtsUs,
            long normalDueMs,
            long pendingRevision,
            boolean ownsPending) {
        // The producer must be non-null, the timestamp and revision positive and the due time
        // non-negative, or construction fails.
        if (producer == null || qualifyingPtsUs <= 0L || normalDueMs < 0L || pendingRevision <= 0L) {
            throw new IllegalArgumentException("repair identity");
        }
        this.producer = producer;
        this.qualifyingPtsUs = qualifyingPtsUs;
        this.normalDueMs = normalDueMs;
        this.pendingRevision = pendingRevision;
        this.ownsPending = ownsPending;
    }

    boolean takeEarly(
            Object eventProducer,
            long emissionMs,
            boolean output,
            boolean divider,
            boolean awaiting,
            long ptsUs) {
        // The producer is compared by reference. The early path needs emissionMs strictly below
        // normalDueMs while fallbackDue() needs it at or above, so both can never hold for the
        // same emission time.
        if (retired || attempted || earlyCancelled || eventProducer != producer || !output || divider
                || awaiting || ptsUs > qualifyingPtsUs || emissionMs >= normalDueMs) return false;
        // After this, every later takeEarly() call returns false.
        attempted = true;
        return true;
    }

    void cancelEarly() {
        earlyCancelled = true;
    }

    void retire() {
        retired = true;
        // Retiring also cancels the early path, so takeEarly() stays false even if retired were
        // checked last.
        earlyCancelled = true;
    }

    boolean attempted() {
        return attempted;
    }

    boolean fallbackDue(
            Object eventProducer,
            long emissionMs,
            boolean output,
            boolean awaiting,
            boolean divider) {
        return !retired && eventProducer == producer && output && !awaiting && !divider
                && emissionMs >= normalDueMs;
    }

    boolean ownsCurrentPending(long revision) {
        return ownsPending && pendingRevision == revision;
    }

    boolean observeKeyOutput(Object eventProducer, long ptsUs) {
        // The output counts only after an early attempt, and only when its timestamp is strictly
        // later than the qualifying one.
        if (retired || !attempted || outputObserved || eventProducer != producer
                || ptsUs <= qualifyingPtsUs) {
            return false;
        }
        outputObserved = true;
        return true;
    }

}
