/*
 * Holds one connection's configuration-key authorization as a single immutable State snapshot that
 * synchronized writers replace whole and unsynchronized readers read once. stage checks a JSON
 * config against a media epoch and geometry revision and parks it as pending. firstShard issues a
 * Grant for the first packet of the matching key. prepareCompleteKey and commitPrepared check the
 * finished key packet and promote pending to active. bindAssembler must succeed first, because
 * every owns-gated call fails while no assembler is bound. Epochs are 15-bit values that wrap,
 * compared with newer, and close drops both pending and active.
 */
package com.evvevel.app;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class ConfigKeyCommit {
    static final int REJECTED = 0;
    static final int STAGED = 1;
    static final int DUPLICATE = 2;
    static final int UNSUPPORTED_CONTROL_PROOF = 3;

    /**
     * Doubles as the 15-bit mask applied to packet flags after the shift, so valid epochs run from
     * 0 to 32767.
     */
    private static final int EPOCH_MAX = 0x7fff;
    /**
     * Half of the 32768-value epoch ring; newer counts only forward distances below this as newer.
     */
    private static final int EPOCH_HALF_SPACE = 0x4000;
    /**
     * 1 << 22 = 4,194,304 bytes of UTF-8 config JSON.
     */
    private static final int METADATA_BYTE_LIMIT = 1 << 22;

    private final Object owner;
    private final Object decoder;
    private final long session;
    /**
     * Set at most once, by bindAssembler, and never cleared.
     */
    private volatile Object assembler;
    /**
     * Writers swap in a new State under this object's monitor, so a reader that reads the field
     * once sees fields that belong together.
     */
    private volatile State state;
    /**
     * Updated only in stage's finally block under the monitor, and read without locking.
     */
    volatile long metadataCalls;
    volatile long metadataPolicyWallNs;
    volatile long metadataPolicyCpuNs;
    volatile long metadataCpuUnknownCalls;

    /**
     * debugOverride returns null for every input, so the policy is the default and the result
     * depends only on the two flags.
     */
    static boolean selected(Boolean debugOverride, boolean verifiedDevice,
                            boolean t200Proof) {
        Boolean policy = debugOverride(debugOverride);
        return (policy == null || policy.booleanValue())
                && !verifiedDevice && !t200Proof;
    }

    /**
     * Because debugOverride returns null, this yields "default".
     */
    static String selectionSource(Boolean debugOverride) {
        Boolean policy = debugOverride(debugOverride);
        if (policy == null) return "default";
        return policy.booleanValue() ? "debug-override-on" : "debug-override-off";
    }

    /**
     * Rejects null owner or decoder, a zero session, an epoch outside 0..EPOCH_MAX and a negative
     * generation. The first State is open with no pending and no active authorization.
     */
    ConfigKeyCommit(Object owner, Object decoder, long session, int epoch,
                       long generation, boolean baseObserved, int baseSequence) {
        if (owner == null || decoder == null || session == 0
                || epoch < 0 || epoch > EPOCH_MAX || generation < 0) {
            throw new IllegalArgumentException("invalid connection binding");
        }
        this.owner = owner;
        this.decoder = decoder;
        this.session = session;
        this.state = new State(false, epoch, generation, baseObserved,
                baseSequence, null, null);
    }

    /**
     * One-shot binding: fails if the argument is null, an assembler is already bound, the state is
     * closed or the session differs.
     */
    synchronized boolean bindAssembler(Object boundAssembler, long boundSession) {
        if (boundAssembler == null || assembler != null || state.closed
                || boundSession != session) {
            return false;
        }
        assembler = boundAssembler;
        return true;
    }

    /**
     * All checks are reference or value equality, so a packet from another owner, assembler or
     * decoder fails, and so does any packet before bindAssembler.
     */
    private boolean owns(Object packetOwner, Object packetAssembler,
                         Object activeDecoder, long packetSession) {
        return owner == packetOwner && assembler != null
                && assembler == packetAssembler && decoder == activeDecoder
                && session == packetSession;
    }

    /**
     * Uses the current System.nanoTime as the authorization time recorded on a newly staged
     * pending.
     */
    synchronized int stage(Object packetOwner, Object packetAssembler,
                           Object activeDecoder, long packetSession,
                           int mediaEpoch, long generation,
                           String configJson, boolean channelSupported,
                           boolean dependency, boolean controlObserved,
                           int controlSequence) {
        return stage(packetOwner, packetAssembler, activeDecoder, packetSession,
                mediaEpoch, generation, configJson, channelSupported, dependency,
                controlObserved, controlSequence, System.nanoTime());
    }

    /**
     * Times stageCore in wall and thread-CPU nanoseconds; the finally block counts every call,
     * including rejections and exceptions.
     */
    synchronized int stage(Object packetOwner, Object packetAssembler,
                           Object activeDecoder, long packetSession,
                           int mediaEpoch, long generation,
                           String configJson, boolean channelSupported,
                           boolean dependency, boolean controlObserved,
                           int controlSequence, long nowNs) {
        long wallStart = System.nanoTime();
        long cpuStart = ReceiverTiming.debugThreadCpuTimeNs();
        try {
            return stageCore(packetOwner, packetAssembler, activeDecoder,
                    packetSession, mediaEpoch, generation, configJson,
                    channelSupported, dependency, controlObserved, controlSequence,
                    nowNs);
        } finally {
            long wallEnd = System.nanoTime();
            long cpuEnd = ReceiverTiming.debugThreadCpuTimeNs();
            metadataCalls++;
            // A negative wall delta is skipped, and a negative CPU reading is counted as an
            // unknown-CPU call instead of being added.
            if (wallEnd >= wallStart) metadataPolicyWallNs += wallEnd - wallStart;
            if (cpuStart >= 0 && cpuEnd >= cpuStart) metadataPolicyCpuNs += cpuEnd - cpuStart;
            else metadataCpuUnknownCalls++;
        }
    }

    private int stageCore(Object packetOwner, Object packetAssembler,
                          Object activeDecoder, long packetSession,
                          int mediaEpoch, long generation,
                          String configJson, boolean channelSupported,
                          boolean dependency, boolean controlObserved,
                          int controlSequence, long nowNs) {
        // Reads state once so every check below uses the same snapshot.
        State current = state;
        // The epoch must be strictly newer than the active epoch, the generation must not be lower
        // than the active revision, and the UTF-8 length is measured in bytes, not chars.
        if (current.closed || !owns(packetOwner, packetAssembler, activeDecoder,
                packetSession) || nowNs <= 0 || !channelSupported || !dependency
                || generation < current.revision || !newer(mediaEpoch, current.epoch)
                || configJson == null || configJson.isEmpty()
                || configJson.getBytes(StandardCharsets.UTF_8).length
                > METADATA_BYTE_LIMIT) {
            return REJECTED;
        }
        try {
            JSONObject config = new JSONObject(configJson);
            // A missing media_epoch reads as 0, so such a config passes only when mediaEpoch is 0.
            if (config.optInt("media_epoch", 0) != mediaEpoch) return REJECTED;
            // A missing revision counts as 0. Only Byte, Short, Integer or Long values pass, so a
            // string or decimal revision is rejected.
            Object rawGeneration = config.has("common_geometry_revision")
                    ? config.get("common_geometry_revision") : 0;
            boolean exactNumber =
                    rawGeneration instanceof Byte || rawGeneration instanceof Short
                            || rawGeneration instanceof Integer
                            || rawGeneration instanceof Long;
            if (!exactNumber
                    || ((Number) rawGeneration).longValue() != generation) {
                return REJECTED;
            }
            // A revision that is present must be positive. Absent with generation 0 passes, but
            // "common_geometry_revision":0 is rejected.
            if (config.has("common_geometry_revision") && generation <= 0) {
                return REJECTED;
            }
        } catch (JSONException exception) {
            return REJECTED;
        }
        Authorization pending = current.pending;
        if (pending != null) {
            // A new config may not lower the pending revision or move to an epoch older than the
            // pending one.
            if (generation < pending.revision
                    || (mediaEpoch != pending.epoch
                    && !newer(mediaEpoch, pending.epoch))) {
                return REJECTED;
            }
            if (mediaEpoch == pending.epoch
                    && generation == pending.revision) {
                // The same epoch and revision with different JSON drops the pending authorization
                // entirely.
                if (!configJson.equals(pending.json)) {
                    state = new State(false, current.epoch, current.revision,
                            current.baseObserved, current.baseSequence,
                            null, current.active);
                    return REJECTED;
                }
                // Two different control sequences for one pending keep it but block promotion,
                // which firstShard and prepareCompleteKey then refuse.
                if (controlObserved && pending.controlObserved
                        && pending.controlSequence != controlSequence) {
                    state = new State(false, current.epoch, current.revision,
                            current.baseObserved, current.baseSequence,
                            pending.blockPromotion(), current.active);
                    return UNSUPPORTED_CONTROL_PROOF;
                }
                // The first control observation is attached to the existing pending, which keeps
                // its key and authorization time.
                if (controlObserved && !pending.controlObserved) {
                    state = new State(false, current.epoch, current.revision,
                            current.baseObserved, current.baseSequence,
                            pending.withControl(controlSequence), current.active);
                }
                return DUPLICATE;
            }
        }
        // A fresh Object serves as the identity key that Grants and live compare by reference. The
        // active epoch and revision stay unchanged until a commit.
        Authorization next = new Authorization(mediaEpoch, generation, configJson,
                new Object(), controlObserved, controlSequence, nowNs, false);
        state = new State(false, current.epoch, current.revision, current.baseObserved,
                current.baseSequence, next, current.active);
        return STAGED;
    }

    /**
     * Moves the base cursor forward within the active epoch. int subtraction makes the comparison
     * wrap: with base Integer.MAX_VALUE, sequence Integer.MIN_VALUE gives a difference of 1 and is
     * accepted. Base 10 with sequence 10 is refused.
     */
    synchronized boolean activeCursor(Object packetOwner, Object packetAssembler,
                                      Object activeDecoder, long packetSession,
                                      int epoch, int sequence) {
        State current = state;
        if (current.closed || !owns(packetOwner, packetAssembler, activeDecoder,
                packetSession) || epoch != current.epoch
                || (current.baseObserved
                        && sequence - current.baseSequence <= 0)) {
            return false;
        }
        state = new State(false, current.epoch, current.revision, true, sequence,
                current.pending, current.active);
        return true;
    }

    /**
     * Passes null as activeJson, so no pending authorization is ever carried into active.
     */
    synchronized boolean legacyActivation(Object packetOwner, Object packetAssembler,
                                          Object activeDecoder, long packetSession,
                                          int epoch, long generation,
                                          boolean baseObserved, int baseSequence) {
        return legacyActivation(packetOwner, packetAssembler, activeDecoder,
                packetSession, epoch, generation, baseObserved, baseSequence, null);
    }

    /**
     * Switches the active epoch and revision directly; the epoch may equal the current one or be
     * newer. Pending is always cleared.
     */
    synchronized boolean legacyActivation(Object packetOwner, Object packetAssembler,
                                          Object activeDecoder, long packetSession,
                                          int epoch, long generation,
                                          boolean baseObserved, int baseSequence,
                                          String activeJson) {
        State current = state;
        if (current.closed || !owns(packetOwner, packetAssembler, activeDecoder,
                packetSession) || epoch < 0 || epoch > EPOCH_MAX
                || generation < current.revision
                || (epoch != current.epoch && !newer(epoch, current.epoch))) {
            return false;
        }
        // A pending that matches epoch, revision and exact JSON is kept as the active identity, so
        // Grants already issued for it stay live.
        Authorization carried = current.pending;
        if (carried == null || carried.epoch != epoch
                || carried.revision != generation || activeJson == null
                || !carried.json.equals(activeJson)) carried = null;
        state = new State(false, epoch, generation, baseObserved, baseSequence,
                null, carried == null ? null : carried.committedIdentity());
        return true;
    }

    /**
     * Takes no lock and checks only the session, not owns. It needs type 4, flag bit 0 set and the
     * epoch in flag bits 1..15; for example flags 11 = (5 << 1) | 1 carries epoch 5. The sequence
     * must be after both the base and the control sequence, and createdMs + hardMs must not
     * overflow.
     */
    Grant firstShard(long packetSession, int type, int flags, int sequence,
                     long timestampUs, long createdMs, long idleMs, long hardMs,
                     long nowNs) {
        State current = state;
        Authorization pending = current.pending;
        if (current.closed || pending == null || pending.promotionBlocked
                || nowNs <= 0 || nowNs < pending.authorizationNano
                || packetSession != session
                || type != 4
                || (flags & 1) == 0
                || (((flags >>> 1) & EPOCH_MAX) != pending.epoch)
                || !newer(pending.epoch, current.epoch)
                || (current.baseObserved
                        && sequence - current.baseSequence <= 0)
                || (pending.controlObserved
                        && sequence - pending.controlSequence <= 0)
                || createdMs < 0 || idleMs <= 0 || hardMs < idleMs
                || createdMs > Long.MAX_VALUE - hardMs) return null;
        return new Grant(this, pending.key, pending.epoch, pending.revision,
                sequence, timestampUs, createdMs, idleMs, hardMs,
                pending.authorizationNano, nowNs);
    }

    /**
     * True while the grant's key is the pending or active identity; after close both are null, so
     * every grant dies.
     */
    private boolean live(Grant grant) {
        State current = state;
        return !current.closed && grant.owner == this
                && ((current.pending != null && current.pending.key == grant.key)
                || (current.active != null && current.active.key == grant.key));
    }


    /**
     * Read-only: builds an Admission from one snapshot and changes no state.
     */
    synchronized Admission prepareCompleteKey(Object packetOwner,
                                              Object packetAssembler,
                                              Object activeDecoder,
                                              long packetSession,
                                              Wire.Packet packet,
                                              long nowMs) {
        State snapshot = state;
        Grant firstShardAuthorization = packet == null
                ? null : packet.configKeyGrant167;
        Authorization pending = snapshot.pending;
        if (snapshot.closed || !owns(packetOwner, packetAssembler, activeDecoder,
                packetSession) || packet == null || pending == null
                || pending.promotionBlocked
                || packet.type != 4
                || (packet.flags & 1) == 0
                || ((packet.flags >>> 1) & EPOCH_MAX) != pending.epoch
                || (snapshot.baseObserved && packet.sequence - snapshot.baseSequence <= 0)
                || (pending.controlObserved
                && packet.sequence - pending.controlSequence <= 0)) return null;
        // The completion must describe this exact packet, including the same payload array
        // reference.
        Completion completion = packet.assemblyCompletion167;
        if (completion == null || completion.assembler != packetAssembler
                || completion.session != packetSession
                || completion.epoch != pending.epoch
                || completion.sequence != packet.sequence
                || completion.ptsUs != packet.timestampUs
                || completion.payload != packet.payload
                || nowMs < completion.completionPolicyMs) return null;
        // With a grant, the grant must still be live, match the packet's sequence, pts and
        // creation time, and completion must come before its hard deadline.
        if (firstShardAuthorization != null) {
            if (firstShardAuthorization.owner != this
                    || firstShardAuthorization.key != pending.key
                    || !live(firstShardAuthorization)
                    || packet.sequence != firstShardAuthorization.sequence
                    || packet.timestampUs != firstShardAuthorization.ptsUs
                    || completion.createdMs != firstShardAuthorization.createdMs
                    || firstShardAuthorization.hardExpired(completion.completionPolicyMs))
                return null;
        } else if (!completion.legacyCompletedInTime()) {
            // Without a first-shard grant the key must complete within its legacy window.
            return null;
        }
        // Counts sequence numbers skipped between base and key, less one for a control packet
        // known to lie between them. Example: base 10, control 12, key 15 gives 15 - 10 - 1 = 4,
        // then 3.
        long lostBeforeKey = 0;
        boolean excludesControl = false;
        if (snapshot.baseObserved) {
            lostBeforeKey = packet.sequence - snapshot.baseSequence - 1;
            excludesControl = pending.controlObserved
                    && pending.controlSequence - snapshot.baseSequence > 0
                    && packet.sequence - pending.controlSequence > 0;
            if (excludesControl) lostBeforeKey--;
            if (lostBeforeKey < 0) return null;
        }
        return new Admission(pending.json, pending.epoch, pending.revision,
                packet.sequence, lostBeforeKey, excludesControl,
                firstShardAuthorization, snapshot, packet);
    }

    /**
     * The reference check fails if any write replaced state after preparing, for example stage,
     * activeCursor or close.
     */
    synchronized boolean commitPrepared(Admission prepared,
                                        Object packetOwner,
                                        Object packetAssembler,
                                        Object activeDecoder,
                                        long packetSession,
                                        Wire.Packet packet,
                                        long nowMs) {
        if (prepared == null || prepared.expected != state || prepared.packet != packet) {
            return false;
        }
        // Re-runs every check at the new nowMs; the grant must be the same object as before.
        Admission revalidated = prepareCompleteKey(packetOwner, packetAssembler,
                activeDecoder, packetSession, packet, nowMs);
        if (revalidated == null
                || revalidated.firstShardAuthorization != prepared.firstShardAuthorization) {
            return false;
        }
        // Non-null, since revalidation required a pending. The commit makes its epoch and revision
        // active, puts the base cursor at the key sequence and clears pending.
        Authorization pending = state.pending;
        state = new State(false, pending.epoch, pending.revision, true,
                packet.sequence, null, pending.committedIdentity());
        return true;
    }

    /**
     * Prepare and commit run in one lock hold, so state cannot change between them.
     */
    synchronized Admission admitCompleteKey(Object packetOwner,
                                            Object packetAssembler,
                                            Object activeDecoder,
                                            long packetSession,
                                            Wire.Packet packet,
                                            long nowMs) {
        Admission prepared = prepareCompleteKey(packetOwner, packetAssembler,
                activeDecoder, packetSession, packet, nowMs);
        return commitPrepared(prepared, packetOwner, packetAssembler, activeDecoder,
                packetSession, packet, nowMs) ? prepared : null;
    }

    /**
     * Keeps epoch, revision and cursor but drops pending and active, so every live Grant becomes
     * dead and owns-gated calls fail.
     */
    synchronized void close() {
        State current = state;
        state = new State(true, current.epoch, current.revision,
                current.baseObserved, current.baseSequence, null, null);
    }

    boolean pending() { return state.pending != null; }
    int pendingEpoch() { State s = state; return s.pending == null ? -1 : s.pending.epoch; }
    long pendingRevision() { State s = state; return s.pending == null ? -1 : s.pending.revision; }
    long pendingAuthorizationNano() { State s = state; return s.pending == null ? -1 : s.pending.authorizationNano; }
    /**
     * Counts UTF-16 chars of the JSON, not UTF-8 bytes.
     */
    int pendingMetadataChars() { State s = state; return s.pending == null ? 0 : s.pending.json.length(); }
    /**
     * The sequence is compared only when observed is true.
     */
    boolean activeContext(int epoch, long generation, boolean observed, int sequence) {
        State s = state;
        return !s.closed && s.epoch == epoch && s.revision == generation
                && s.baseObserved == observed
                && (!observed || s.baseSequence == sequence);
    }
    int activeEpoch() { return state.epoch; }
    int activeSequence() { return state.baseSequence; }

    /**
     * Returns null for every argument.
     */
    static Boolean debugOverride(Object ignored) {
        return null;
    }

    /**
     * Forward distance on the 15-bit ring. With current 32766 and candidate 2, (2 - 32766) &
     * 0x7fff = 4, so the candidate is newer. Equal epochs give 0, and a distance of 16384 or more
     * does not count as newer.
     */
    static boolean newer(int candidate, int current) {
        int distance = (candidate - current) & EPOCH_MAX;
        return distance > 0 && distance < EPOCH_HALF_SPACE;
    }

    private static final class State {
        final boolean closed;
        final int epoch;
        final long revision;
        final boolean baseObserved;
        final int baseSequence;
        /**
         * pending is staged but not yet committed; active is the identity of the last committed
         * key.
         */
        final Authorization pending;
        final Authorization active;

        State(boolean closed, int epoch, long revision, boolean observed,
              int sequence, Authorization pending, Authorization active) {
            this.closed = closed;
            this.epoch = epoch;
            this.revision = revision;
            this.baseObserved = observed;
            this.baseSequence = sequence;
            this.pending = pending;
            this.active = active;
        }
    }

    private static final class Authorization {
        final int epoch;
        final long revision;
        final String json;
        final Object key;
        final boolean controlObserved;
        final int controlSequence;
        final long authorizationNano;
        final boolean promotionBlocked;

        Authorization(int epoch, long revision, String json, Object key,
                      boolean controlObserved, int controlSequence,
                      long authorizationNano, boolean promotionBlocked) {
            this.epoch = epoch;
            this.revision = revision;
            this.json = json;
            this.key = key;
            this.controlObserved = controlObserved;
            this.controlSequence = controlSequence;
            this.authorizationNano = authorizationNano;
            this.promotionBlocked = promotionBlocked;
        }

        /**
         * Keeps the key and authorization time but drops the JSON and control data, so live checks
         * still match after commit.
         */
        Authorization committedIdentity() {
            return new Authorization(epoch, revision, "", key, false, 0,
                    authorizationNano, false);
        }

        /**
         * Same authorization with promotion refused.
         */
        Authorization blockPromotion() {
            return new Authorization(epoch, revision, json, key, controlObserved,
                    controlSequence, authorizationNano, true);
        }

        Authorization withControl(int sequence) {
            return new Authorization(epoch, revision, json, key, true, sequence,
                    authorizationNano, promotionBlocked);
        }
    }

    /**
     * A permit tied to one pending key, carrying the first packet's sequence, pts and timing
     * limits.
     */
    static final class Grant {
        final ConfigKeyCommit owner;
        final Object key;
        final int epoch;
        final long revision;
        final int sequence;
        final long ptsUs;
        final long createdMs;
        final long idleMs;
        final long hardMs;
        final long hardDeadlineMs;
        final long authorizationNano;
        final long firstPacketNano;

        Grant(ConfigKeyCommit owner, Object key, int epoch, long revision,
              int sequence, long ptsUs, long createdMs, long idleMs,
              long hardMs, long authorizationNano, long firstPacketNano) {
            this.owner = owner;
            this.key = key;
            this.epoch = epoch;
            this.revision = revision;
            this.sequence = sequence;
            this.ptsUs = ptsUs;
            this.createdMs = createdMs;
            this.idleMs = idleMs;
            this.hardMs = hardMs;
            // firstShard has already rejected any createdMs + hardMs that would overflow.
            this.hardDeadlineMs = createdMs + hardMs;
            this.authorizationNano = authorizationNano;
            this.firstPacketNano = firstPacketNano;
        }

        boolean live() { return owner.live(this); }
        /**
         * Expired before creation or at or after the deadline. With createdMs 1000 and hardMs 500,
         * 1499 is live and 1500 is expired.
         */
        boolean hardExpired(long nowMs) {
            return nowMs < createdMs || nowMs >= hardDeadlineMs;
        }

        /**
         * With idleMs 200 and deadlineMs 1000: 1199 is not expired, 1200 is, and 999 counts as
         * expired because it falls before deadlineMs.
         */
        boolean idleExpired(long nowMs, long deadlineMs) {
            return nowMs < deadlineMs || nowMs - deadlineMs >= idleMs;
        }
    }

    static final class Completion {
        final Object assembler;
        final long session;
        final int epoch;
        final int sequence;
        final long ptsUs;
        final long createdMs;
        final long completionPolicyMs;
        final byte[] payload;
        final long legacyDeadlineMs;

        Completion(Object assembler, long session, int epoch, int sequence,
                   long ptsUs, long createdMs, long legacyWindowMs,
                   long completionPolicyMs, byte[] payload) {
            this.assembler = assembler;
            this.session = session;
            this.epoch = epoch;
            this.sequence = sequence;
            this.ptsUs = ptsUs;
            this.createdMs = createdMs;
            this.completionPolicyMs = completionPolicyMs;
            this.payload = payload;
            // -1 marks a negative creation time, a non-positive window, or a sum that would
            // overflow.
            this.legacyDeadlineMs = createdMs >= 0 && legacyWindowMs > 0
                    && createdMs <= Long.MAX_VALUE - legacyWindowMs
                    ? createdMs + legacyWindowMs : -1;
        }

        /**
         * In time means within [createdMs, legacyDeadlineMs): created 100 with a 50 ms window
         * accepts 149 and refuses 150.
         */
        boolean legacyCompletedInTime() {
            return legacyDeadlineMs >= 0 && completionPolicyMs >= createdMs
                    && completionPolicyMs < legacyDeadlineMs;
        }
    }

    /**
     * expected and packet tie the admission to the exact snapshot and packet that commitPrepared
     * requires.
     */
    static final class Admission {
        final String json;
        final int epoch;
        final long revision;
        final int sequence;
        /**
         * The lost count from prepareCompleteKey; it is 0 when no base was observed.
         */
        final long missing;
        final boolean knownControlExcluded;
        private final State expected;
        private final Wire.Packet packet;
        final Grant firstShardAuthorization;

        Admission(String json, int epoch, long revision, int sequence,
                  long missing, boolean excluded, Grant firstShardAuthorization,
                  State expected, Wire.Packet packet) {
            this.expected = expected;
            this.packet = packet;
            this.json = json;
            this.epoch = epoch;
            this.revision = revision;
            this.sequence = sequence;
            this.missing = missing;
            this.knownControlExcluded = excluded;
            this.firstShardAuthorization = firstShardAuthorization;
        }
    }
}
