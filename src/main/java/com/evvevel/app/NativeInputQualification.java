/*
 * Decides whether the latest codec input snapshot belongs to the current session, revision and
 * epoch and is not older than what was already accepted. Input validates one snapshot on
 * construction and offers equality checks at codec level and at snapshot level. Tracker keeps, per
 * domain, the last accepted snapshot as a basis, the current snapshot while it stays active, the
 * times its codec was first and last seen, and a reason string for the latest decision. Callers
 * feed each sample through observe or missing, then read current, reason or timedOut.
 */
package com.evvevel.app;

/** Qualifies only the real input snapshots fed to the selected codec. */
final class NativeInputQualification {
    static final long OUTPUT_WAIT_MS = 3500L;

    static final class Input {
        final long session;
        final long revision;
        final int epoch;
        final int config;
        final int reference;
        final int backend;
        final long codecToken;
        final long ptsUs;
        final int sequence;
        final long inputNs;
        final long queueReturnNs;
        final long sampledNs;

        Input(long session, long revision, int epoch, int config, int reference,
              int backend, long codecToken, long ptsUs, int sequence,
              long inputNs, long queueReturnNs, long sampledNs) {
            // Timestamps must run inputNs <= queueReturnNs <= sampledNs, and epoch must fit
            // 0..32767, while sequence is not constrained. A violation throws instead of building
            // a partial input.
            if (session < 0L || revision <= 0L || epoch < 0 || epoch > 32767
                    || config <= 0 || reference <= 0 || backend < 0
                    || codecToken <= 0L || ptsUs <= 0L || inputNs <= 0L
                    || queueReturnNs < inputNs || sampledNs < queueReturnNs) {
                throw new IllegalArgumentException("invalid current codec input");
            }
            this.session = session;
            this.revision = revision;
            this.epoch = epoch;
            this.config = config;
            this.reference = reference;
            this.backend = backend;
            this.codecToken = codecToken;
            this.ptsUs = ptsUs;
            this.sequence = sequence;
            this.inputNs = inputNs;
            this.queueReturnNs = queueReturnNs;
            this.sampledNs = sampledNs;
        }

        boolean domain(long session, long revision, int epoch) {
            return this.session == session && this.revision == revision
                    && this.epoch == epoch;
        }

        boolean sameCodec(Input other) {
            return other != null && domain(other.session, other.revision,
                    other.epoch) && config == other.config
                    && backend == other.backend
                    && codecToken == other.codecToken;
        }

        boolean sameSnapshot(Input other) {
            return sameCodec(other) && reference == other.reference
                    && ptsUs == other.ptsUs && sequence == other.sequence
                    && inputNs == other.inputNs
                    && queueReturnNs == other.queueReturnNs
                    && sampledNs == other.sampledNs;
        }
    }

    static final class Tracker {
        private long session = -1L;
        private long revision = -1L;
        private int epoch = -1;
        private Input current;
        /**
         * The last accepted input. Unlike current, it survives rejections and missing(), so the
         * ordering checks keep comparing against it until the domain changes.
         */
        private Input basis;
        private boolean active;
        private long firstSeen = -1L;
        private long lastSeen = -1L;
        private String reason = "AWAITING_CURRENT_CODEC_INPUT";

        synchronized void reset(long session, long revision, int epoch) {
            this.session = session;
            this.revision = revision;
            this.epoch = epoch;
            current = null;
            basis = null;
            active = false;
            firstSeen = -1L;
            lastSeen = -1L;
            reason = "AWAITING_CURRENT_CODEC_INPUT";
        }

        private boolean domain(long session, long revision, int epoch) {
            return this.session == session && this.revision == revision
                    && this.epoch == epoch;
        }

        synchronized void missing(long session, long revision, int epoch) {
            if (!domain(session, revision, epoch)) reset(session, revision, epoch);
            active = false;
            current = null;
            reason = "AWAITING_CURRENT_CODEC_INPUT";
        }

        synchronized boolean observe(Input input, long session, long revision,
                                     int epoch, long minimumPtsUs,
                                     long nowMs) {
            // A different domain wipes all state, so inputs are never compared across sessions,
            // revisions or epochs.
            if (!domain(session, revision, epoch)) reset(session, revision, epoch);
            Input previous = current;
            boolean previousActive = active;
            // Clearing active and current first means each rejected call leaves no current input.
            active = false;
            current = null;
            if (input == null || !input.domain(session, revision, epoch)
                    || minimumPtsUs <= 0L || input.ptsUs < minimumPtsUs) {
                reason = "UNKNOWN_FOREIGN_OR_PRE_CONFIG_INPUT";
                return false;
            }
            if (nowMs < 0L || lastSeen > nowMs) {
                reason = "UNKNOWN_SOURCE_CLOCK_REVERSED";
                return false;
            }
            if (basis != null) {
                // && binds tighter than ||, so this rejects a lower codec token, the same token
                // with a different config or backend, or the same codec with a lower reference or
                // an earlier sample time.
                if (input.codecToken < basis.codecToken
                        || input.codecToken == basis.codecToken
                        && (input.config != basis.config
                        || input.backend != basis.backend)
                        || input.sameCodec(basis)
                        && (input.reference < basis.reference
                        || input.sampledNs < basis.sampledNs)) {
                    reason = "UNKNOWN_OLDER_CODEC_OR_REFERENCE";
                    return false;
                }
                // An equal sample time on the same codec is accepted only as an exact repeat of
                // the snapshot that was active just before; anything else carrying that time
                // conflicts.
                if (input.sameCodec(basis) && input.sampledNs == basis.sampledNs) {
                    if (previousActive && input.sameSnapshot(previous)) {
                        current = input;
                        active = true;
                        reason = "DUPLICATE_INPUT_SNAPSHOT";
                        return true;
                    }
                    reason = "UNKNOWN_OLD_OR_CONFLICTING_SNAPSHOT";
                    return false;
                }
            }
            // firstSeen restarts only when the codec changes, so new samples from the same codec
            // extend the span that timedOut measures.
            if (basis == null || !input.sameCodec(basis)) {
                firstSeen = nowMs;
            }
            current = input;
            basis = input;
            lastSeen = nowMs;
            active = true;
            reason = "CURRENT_CODEC_INPUT";
            return true;
        }

        synchronized boolean timedOut(long session, long revision, int epoch,
                                      long nowMs, long maxGapMs) {
            // True while samples keep arriving within maxGapMs yet the codec has been seen for
            // more than OUTPUT_WAIT_MS. For example, firstSeen 1000, lastSeen 4600, now 4700 and a
            // gap limit of 200 give 100 <= 200 and 3700 > 3500, so the result is true.
            return domain(session, revision, epoch) && active && current != null
                    && firstSeen >= 0L && lastSeen >= firstSeen
                    && nowMs >= lastSeen && maxGapMs >= 0L
                    && nowMs - lastSeen <= maxGapMs
                    && nowMs - firstSeen > OUTPUT_WAIT_MS;
        }

        synchronized long firstSeenMs() {
            return firstSeen;
        }

        synchronized long lastSeenMs() {
            return lastSeen;
        }

        synchronized Input current() {
            return active ? current : null;
        }

        synchronized String reason() {
            return reason;
        }
    }
}
