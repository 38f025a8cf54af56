/*
 * Keeps one audience playback reference and turns it into seek, follow or skip decisions for the
 * local player. accept admits only references newer by epoch, sequence and revision. target
 * extrapolates the reference position by its total age. decide adds seek gating, a follow interval
 * and drift thresholds. Callers are expected to bracket seeks with beginSeek and completeSeek, and
 * to report applied follows, since both feed later decisions. LocalRate separately tracks which
 * player owns a non-normal rate, using a ticket to reject stale expiry checks.
 */
package com.evvevel.app;

/** Maps an audience preview reference to local follow, seek or skip decisions. */
final class SourcePreviewSyncPolicy {
    static final long MAX_AGE_MS = 2_500;
    static final long INTERVAL_MS = 2_000;
    static final long SEEK_THRESHOLD_MS = 1_500;
    static final long SEEK_TIMEOUT_MS = 5_000;
    static final long DRIFT_TOLERANCE_MS = 250;

    /** True when the state moves from false to true. */
    static boolean transientBuffering(Object oldState, Object newState) {
        // Null and non-Boolean states return false.
        return Boolean.FALSE.equals(oldState) && Boolean.TRUE.equals(newState);
    }

    static final class Reference {
        final long epoch, sequence, revision, position, duration, age, received;
        final boolean playing, loop;

        Reference(long epoch, long sequence, long revision, long position, long duration,
                  long age, long received, boolean playing, boolean loop) {
            this.epoch = epoch; this.sequence = sequence; this.revision = revision;
            this.position = position; this.duration = duration;
            this.age = age; this.received = received;
            this.playing = playing; this.loop = loop;
        }

        boolean valid() {
            return epoch > 0 && sequence > 0 && revision >= 0 && position >= 0
                    && duration > 0 && position <= duration
                    && age >= 0 && age <= MAX_AGE_MS && received >= 0;
        }
    }

    static final class Decision {
        final String action, reason;
        final long target, drift, age;
        final float speed;
        final boolean playing, loop;

        Decision(String action, String reason, long target, long drift, long age, float speed,
                 boolean playing, boolean loop) {
            this.action = action; this.reason = reason; this.target = target;
            this.drift = drift; this.age = age; this.speed = speed;
            this.playing = playing; this.loop = loop;
        }

        /**
         * Any action other than skip, including seek, counts as usable.
         */
        boolean usable() { return !"skip".equals(action); }
    }

    /** Local playback-rate state owned by one player at a time. */
    static final class LocalRate {
        /**
         * ticket rises on every ownership or rate change, so an expiry check holding an older
         * ticket returns false.
         */
        private long owner, ticket, expires = -1;
        private float requested = 1f;
        private boolean uncertain, disabled;
        float requested() { return requested; }
        boolean supported() { return !disabled; }
        boolean uncertain() { return uncertain; }
        long ticket() { return ticket; }
        void newPlayer(long player) {
            if (player <= 0) throw new IllegalArgumentException("preview player");
            // A new player clears uncertainty but keeps the disabled flag set by failed.
            owner = player; requested = 1f; uncertain = false; expires = -1; ticket++;
        }
        void released() { owner = 0; expires = -1; ticket++; }
        /**
         * After a failure committed throws until newPlayer clears the uncertainty.
         */
        void failed() { disabled = true; uncertain = true; }
        void committed(long player, float speed, long due) {
            // The upper bound on due keeps due + INTERVAL_MS from overflowing. Example: speed 1.2
            // due at 10000 expires at 12000.
            if (uncertain || player != owner || owner <= 0 || !Float.isFinite(speed)
                    || speed < 0.5f || speed > 1.5f || due < 0 || due > Long.MAX_VALUE - INTERVAL_MS) {
                throw new IllegalStateException("preview local rate ownership");
            }
            requested = speed;
            // Normal speed never expires; any other rate expires one interval after it is due.
            expires = speed == 1f ? -1 : due + INTERVAL_MS;
            ticket++;
        }
        boolean expired(long player, long expected, long now) {
            return owner == player && ticket == expected && expires >= 0 && now >= expires;
        }
    }

    /**
     * accepted* hold the newest admitted reference order. lastApplied* record the last follow
     * applied. seek* capture one in-flight seek and the reference it was based on.
     */
    private Reference reference;
    private long acceptedEpoch, acceptedSequence, acceptedRevision;
    private long lastAppliedEpoch, lastAppliedRevision;
    private long lastAppliedMs = -1, seekStarted = -1;
    private long seekEpoch = -1, seekRevision = -1;
    private long seekPlayer, seekToken;
    private long requiredRevision;
    private String reason = "REFERENCE_UNAVAILABLE";

    boolean accept(Reference next, long now) {
        if (next == null || !next.valid() || now < next.received) {
            reason = "REFERENCE_INVALID";
            return false;
        }
        // A new epoch restarts sequence ordering. Example: epoch 2 sequence 1 is accepted after
        // epoch 1 sequence 50, but revision may never fall below the accepted or required one.
        if (next.epoch < acceptedEpoch
                || (next.epoch == acceptedEpoch && next.sequence <= acceptedSequence)
                || next.revision < acceptedRevision || next.revision < requiredRevision) {
            reason = "REFERENCE_NOT_NEWER";
            return false;
        }
        // A rejected reference only changes reason and leaves the previous reference in place.
        reference = next;
        acceptedEpoch = next.epoch; acceptedSequence = next.sequence;
        acceptedRevision = next.revision;
        reason = "REFERENCE_ACCEPTED";
        return true;
    }

    void unavailable() {
        reference = null;
        reason = "REFERENCE_UNAVAILABLE";
    }

    void requireRevision(long revision) {
        // The required revision never decreases. Clearing the reference makes target skip until a
        // reference at that revision is accepted.
        requiredRevision = Math.max(requiredRevision, revision);
        reference = null;
        reason = "WAIT_CONTROL_REVISION";
    }

    Reference reference() { return reference; }
    String reason() { return reason; }
    long lastAppliedMs() { return lastAppliedMs; }
    long requiredRevision() { return requiredRevision; }
    long sequence() { return acceptedSequence; }

    long referenceAge(long now) {
        if (reference == null || now < reference.received) return -1;
        long local = now - reference.received;
        // Returns -1 instead of overflowing when the combined age exceeds the long range.
        return local > Long.MAX_VALUE - reference.age ? -1 : reference.age + local;
    }

    boolean seeking() { return seekStarted >= 0; }
    /**
     * A seek also counts as timed out if the clock moves backwards.
     */
    boolean seekTimedOut(long now) { return seeking() && (now < seekStarted || now - seekStarted >= SEEK_TIMEOUT_MS); }

    void beginSeek(long player, long token, long now) {
        // Only one seek may be in flight; player and token must be positive so completeSeek can
        // match them.
        if (seeking() || player <= 0 || token <= 0) throw new IllegalStateException("preview seek ownership");
        seekPlayer = player; seekToken = token; seekStarted = now;
        // The epoch and revision are captured so seekReferenceCurrent can tell whether the
        // reference changed during the seek.
        seekEpoch = reference == null ? -1 : reference.epoch;
        seekRevision = reference == null ? -1 : reference.revision;
    }

    boolean seekReferenceCurrent() {
        return reference != null && reference.epoch == seekEpoch
                && reference.revision == seekRevision
                && reference.revision >= requiredRevision;
    }

    boolean completeSeek(long player, long token) {
        // A stale player or token leaves the seek in flight.
        if (!seeking() || player != seekPlayer || token != seekToken) return false;
        seekStarted = -1;
        return true;
    }

    void resetPlayer() {
        // Clearing the applied history makes the next decide act at once, since lastAppliedMs is
        // negative.
        seekStarted = -1; lastAppliedMs = -1; lastAppliedEpoch = 0; lastAppliedRevision = 0;
    }

    void applied(long now) {
        if (reference == null) return;
        lastAppliedMs = now;
        lastAppliedEpoch = reference.epoch;
        lastAppliedRevision = reference.revision;
        reason = "FOLLOW_APPLIED";
    }

    Decision target(long now, long ownerPosition) {
        if (reference == null) return skip("REFERENCE_UNAVAILABLE");
        if (now < reference.received) return skip("LOCAL_CLOCK_REVERSED");
        long local = now - reference.received;
        // Written as a subtraction to avoid overflow. Example: age 1000, received 5000, now 6600
        // gives local 1600 > 1500, so it has expired.
        if (reference.age > MAX_AGE_MS || local > MAX_AGE_MS - reference.age) return skip("REFERENCE_EXPIRED");
        if (reference.revision < requiredRevision) return skip("WAIT_CONTROL_REVISION");
        long age = reference.age + local;
        long remaining = reference.duration - reference.position;
        // Example: playing at 9000 of 10000 with age 1000 reaches the end, so it waits instead of
        // extrapolating past it.
        if (reference.playing && age >= remaining) return skip("WAIT_OBSERVED_LOOP_OR_END");
        // Example: playing at 4000 with age 300 targets 4300; an owner at 4000 gives drift 300. A
        // paused reference keeps its position.
        long target = reference.position + (reference.playing ? age : 0);
        // Reference checks come first, so their reasons take priority over an unknown local
        // position.
        if (ownerPosition < 0) return skip("LOCAL_POSITION_UNKNOWN");
        return new Decision("follow", "FRESH_AUDIENCE_REFERENCE", target, target - ownerPosition,
                age, 1f, reference.playing, reference.loop);
    }

    Decision decide(long now, long ownerPosition, boolean alignedSuppression) {
        if (seeking()) return skip("SEEK_IN_FLIGHT");
        Decision value = target(now, ownerPosition);
        if (!value.usable()) return value;
        // Acts when the epoch changed, the revision advanced, nothing has been applied, the clock
        // reversed, or the interval has passed; otherwise it skips.
        if (reference.epoch != lastAppliedEpoch || reference.revision > lastAppliedRevision
                || lastAppliedMs < 0
                || now < lastAppliedMs || now - lastAppliedMs >= INTERVAL_MS) {
            long magnitude = Math.abs(value.drift);
            // Example: drift 800 while playing with aligned suppression settles with a speed
            // change; without suppression, or when paused, it seeks.
            if (magnitude > DRIFT_TOLERANCE_MS
                    && (!value.playing || magnitude > SEEK_THRESHOLD_MS
                        || !alignedSuppression)) {
                return new Decision("seek", "LOCAL_PREVIEW_CATCHUP", value.target, value.drift,
                        value.age, 1f, value.playing, value.loop);
            }
            return settle(value, alignedSuppression);
        }
        return skip("FOLLOW_INTERVAL");
    }

    /** Turns a usable decision into a passive follow, adjusting speed for drift while playing. */
    static Decision settle(Decision value, boolean alignedExperiment) {
        if (!value.usable()) return value;
        float speed = 1f;
        if (value.playing && alignedExperiment) {
            long magnitude = Math.abs(value.drift);
            if (magnitude > DRIFT_TOLERANCE_MS) {
                // speed is 1 + drift/2000 clamped to 0.5–1.5, so drift 800 gives 1.4, −400 gives
                // 0.8 and 1200 clamps to 1.5.
                speed = (float) Math.max(0.5, Math.min(1.5, 1 + value.drift / 2_000d));
            }
        }
        return new Decision("follow", "LOCAL_PREVIEW_PASSIVE_FOLLOW", value.target, value.drift,
                value.age, speed, value.playing, value.loop);
    }

    private Decision skip(String value) {
        reason = value;
        // Every skip also records its reason for reason().
        return new Decision("skip", value, -1, 0, -1, 1f, false, false);
    }
}
