package com.evvevel.app;

/** Admits only the contiguous next frames of the same owner, lineage and producer after a key frame. */
final class RecoveryKeyFence {
    private boolean valid;
    private Object owner;
    private Object lineage;
    private Object producer;
    private long ordinal;
    private long pts;

    void start(Object leaseOwner, Object retiredLineage, Object retiredProducer, long keyOrdinal, long keyPts) {
        owner = leaseOwner;
        lineage = retiredLineage;
        producer = retiredProducer;
        ordinal = keyOrdinal;
        pts = keyPts;
        // The upper bound is Long.MAX_VALUE / 1000, so pts * 1000 in defer() cannot overflow.
        // Missing identities or non-positive ordinal or pts leave the fence invalid.
        valid = owner != null && lineage != null && producer != null
                && keyOrdinal > 0 && keyPts > 0 && keyPts <= 9223372036854775L;
    }

    boolean matches(Object currentOwner, Object currentLineage, Object currentProducer, boolean currentKey) {
        // Identities are compared by reference, not equals().
        return valid && !currentKey && owner == currentOwner && lineage == currentLineage && producer == currentProducer;
    }

    /**
     * Defers the frame into the drain when it directly follows the tracked one and is young enough.
     * Any mismatch or a rejected defer invalidates the fence and requires an independent key frame.
     */
    boolean defer(CappedKeyFrameDrain drain, byte[] bytes, long currentPts,
                  long receivedUs, long nowUs, Object currentOwner,
                  Object currentLineage, Object currentProducer,
                  long currentOrdinal, boolean currentKey) {
        // Rejects the frame in any of these cases: the drain is not waiting, identity or the key
        // flag differs, the ordinal is not exactly the next one, pts does not increase, bytes are
        // empty, the timestamp is ahead of now, or the frame is older than 220 ms (220_000_000
        // ns).
        if (!drain.waitingForPublishedKey() || !matches(currentOwner, currentLineage, currentProducer, currentKey)
                || ordinal == Long.MAX_VALUE || currentOrdinal != ordinal + 1
                || currentPts <= pts || bytes == null || bytes.length == 0 || currentPts > 9223372036854775L
                || nowUs < currentPts * 1_000 || CappedKeyFrameDrain.originalAgeNs(currentPts, nowUs) > 220_000_000) {
            invalidate();
            drain.requireIndependentWhileKey();
            return false;
        }
        if (!drain.defer(bytes, false, currentPts, receivedUs, nowUs)) {
            invalidate();
            drain.requireIndependentWhileKey();
            return false;
        }
        // Advances the tracked frame so the next accepted ordinal is currentOrdinal + 1.
        ordinal = currentOrdinal;
        pts = currentPts;
        return true;
    }

    void invalidate() {
        valid = false;
        owner = lineage = producer = null;
    }
}
