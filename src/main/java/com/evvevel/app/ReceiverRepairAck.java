/*
 * Keeps the newest decoder output anchor after a repair keyframe, together with the Scope it was
 * produced under, and turns it into a JSON acknowledgement once a wait-state snapshot agrees with
 * its sequence counters. Mutators are synchronized, and anchor is volatile so snapshot() and
 * current() can read it without the lock. An InputAuthority is a one-way revocation flag shared by
 * reference. Revoking it makes every Scope that holds it fail valid(), so Events captured earlier
 * stop being current. A separate wake flag lets only one wake through until wakeConsumed() is
 * called.
 */
package com.evvevel.app;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

final class ReceiverRepairAck {
    static final int VERSION = 1;
    static final String CAPABILITY =
        "normal_repair_ack_version";
    static final String FIELD =
        "normal_repair_ack_v1";

    /**
     * Static, so tokens are unique across all instances in the process.
     */
    private static final AtomicLong TOKENS =
        new AtomicLong();

    private volatile Event anchor;
    private Scope pendingInput;
    private boolean wake;

    /**
     * Rejects a scope that is not valid, a key sequence that is not positive or not after
     * scope.missingThrough, and a pts or output time out of range. On rejection the previous
     * anchor is kept. On success the anchor is replaced and gets a new token.
     */
    synchronized boolean output(
        Scope scope,
        int keySequence,
        long keyPtsUs,
        long outputNs
    ) {
        if (scope == null || !scope.valid()
            || keySequence <= 0
            || scope.missingThrough >= keySequence
            || keyPtsUs <= 0
            || keyPtsUs > 4000000000000000L
            || outputNs <= 0) return false;
        long token = TOKENS.incrementAndGet();
        // If the counter ever wraps to zero or below, the anchor is dropped and every later call
        // fails.
        if (token <= 0) {
            anchor = null;
            return false;
        }
        anchor = new Event(
            scope,
            keySequence,
            keyPtsUs,
            outputNs,
            token
        );
        return true;
    }

    synchronized void input(Scope scope) {
        // An invalid scope is ignored and the earlier pending scope stays.
        if (scope != null && scope.valid()) {
            pendingInput = scope;
        }
    }

    /**
     * Revoking the authorities also invalidates any other Scope or Event sharing those objects,
     * not only the two fields cleared here.
     */
    synchronized void revoke() {
        if (pendingInput != null) {
            pendingInput.inputAuthority.revoke();
        }
        if (anchor != null) {
            anchor.scope.inputAuthority.revoke();
        }
        pendingInput = null;
        anchor = null;
    }

    /**
     * Decoder ownership is compared by identity, so only scopes built with this exact object are
     * revoked.
     */
    synchronized void revokeOwner(Object decoder) {
        if (pendingInput != null
            && pendingInput.decoder == decoder) {
            pendingInput.inputAuthority.revoke();
            pendingInput = null;
        }
        if (anchor != null
            && anchor.scope.decoder == decoder) {
            anchor.scope.inputAuthority.revoke();
            anchor = null;
        }
    }

    synchronized void revokeIf(Event captured) {
        // Acts only if the captured Event is still the anchor, so a stale capture cannot revoke a
        // newer output.
        if (anchor != captured || captured == null) return;
        captured.scope.inputAuthority.revoke();
        // A pending input sharing the revoked authority can no longer be valid, so it is dropped
        // too.
        if (pendingInput != null
            && pendingInput.inputAuthority
            == captured.scope.inputAuthority) {
            pendingInput = null;
        }
        anchor = null;
    }

    Event snapshot() {
        return anchor;
    }

    boolean current(Event captured) {
        // anchor is read again after the authority check, so a replacement made by another thread
        // between the reads makes this false.
        return captured != null
            && anchor == captured
            && captured.scope.inputAuthority.current()
            && anchor == captured;
    }

    /**
     * Returns true only for the first call after construction or after wakeConsumed(); later calls
     * return false.
     */
    synchronized boolean wake() {
        if (wake) return false;
        wake = true;
        return true;
    }

    synchronized void wakeConsumed() {
        wake = false;
    }

    static final class InputAuthority {
        /**
         * Once revoked it never becomes current again.
         */
        private volatile boolean current = true;

        void revoke() {
            current = false;
        }

        boolean current() {
            return current;
        }
    }

    static final class Scope {
        final Object health;
        final Object assembler;
        final Object decoder;
        final Object codec;
        final FanoutHandshake.Tag tag;
        final String digest;
        final int config;
        final int reference;
        final int backend;
        final InputAuthority inputAuthority;
        final String receiverInstance;
        final long coveredMissing;
        final int missingThrough;

        /**
         * Builds a scope with a fresh authority, a random UUID instance id and no missing-frame
         * coverage.
         */
        Scope(
            Object health,
            Object assembler,
            Object decoder,
            Object codec,
            FanoutHandshake.Tag tag,
            String digest,
            int config,
            int reference,
            int backend
        ) {
            this(
                health,
                assembler,
                decoder,
                codec,
                tag,
                digest,
                config,
                reference,
                backend,
                new InputAuthority(),
                UUID.randomUUID().toString(),
                0,
                0
            );
        }

        /**
         * Stores values unchecked; callers depend on valid() to reject bad combinations.
         */
        Scope(
            Object health,
            Object assembler,
            Object decoder,
            Object codec,
            FanoutHandshake.Tag tag,
            String digest,
            int config,
            int reference,
            int backend,
            InputAuthority inputAuthority,
            String receiverInstance,
            long coveredMissing,
            int missingThrough
        ) {
            this.health = health;
            this.assembler = assembler;
            this.decoder = decoder;
            this.codec = codec;
            this.tag = tag;
            this.digest = digest;
            this.config = config;
            this.reference = reference;
            this.backend = backend;
            this.inputAuthority = inputAuthority;
            this.receiverInstance = receiverInstance;
            this.coveredMissing = coveredMissing;
            this.missingThrough = missingThrough;
        }

        /**
         * The instance pattern accepts the lowercase form that UUID.toString produces.
         * coveredMissing and missingThrough must be zero together or both positive.
         */
        boolean valid() {
            return health != null
                && assembler != null
                && decoder != null
                && codec != null
                && tag != null
                && tag.session > 0
                && tag.session <= 9007199254740991L
                && tag.epoch >= 0
                && tag.epoch <= Short.MAX_VALUE
                && tag.generation >= 0
                && tag.generation <= Integer.MAX_VALUE
                && tag.nonce > 0
                && InitialConfigWaitProof.validDigest(digest)
                && config > 0 && reference > 0 && backend > 0
                && inputAuthority != null
                && inputAuthority.current()
                && receiverInstance != null
                && receiverInstance.matches(
                    "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"
                )
                && coveredMissing >= 0
                && (coveredMissing == 0
                    ? missingThrough == 0
                    : missingThrough > 0);
        }

        /**
         * Owners and tag are compared by identity and the digest by value. valid() already
         * requires a current authority, so the last check repeats it.
         */
        boolean matches(
            Object expectedHealth,
            Object expectedAssembler,
            Object expectedDecoder,
            Object expectedCodec,
            FanoutHandshake.Tag expectedTag,
            String expectedDigest,
            int expectedConfig,
            int expectedReference,
            int expectedBackend
        ) {
            return valid()
                && health == expectedHealth
                && assembler == expectedAssembler
                && decoder == expectedDecoder
                && codec == expectedCodec
                && tag == expectedTag
                && digest.equals(expectedDigest)
                && config == expectedConfig
                && reference == expectedReference
                && backend == expectedBackend
                && inputAuthority.current();
        }
    }

    static final class Event {
        final Scope scope;
        final int keySequence;
        final long keyPtsUs;
        final long outputNs;
        final long token;

        Event(
            Scope scope,
            int keySequence,
            long keyPtsUs,
            long outputNs,
            long token
        ) {
            this.scope = scope;
            this.keySequence = keySequence;
            this.keyPtsUs = keyPtsUs;
            this.outputNs = outputNs;
            this.token = token;
        }

        /**
         * Returns null unless the snapshot shows no keyframe request, a known completed sequence
         * at or past the key, a video sequence between key and completed, and a missing count
         * equal to coveredMissing. Example: key 10, completed 12, video 11, missing 0 with
         * coveredMissing 0 passes; video 9 fails.
         */
        JSONObject json(
            InitialConfigWaitState.Snapshot snapshot
        ) throws JSONException {
            if (!scope.valid() || snapshot == null
                || snapshot.requested
                || !snapshot.completedKnown
                || snapshot.completed < keySequence
                || snapshot.video < keySequence
                || snapshot.video > snapshot.completed
                || snapshot.missing < 0
                || snapshot.missing != scope.coveredMissing
                || scope.missingThrough >= keySequence
                || !snapshot.normalRepairCoherent(
                scope.tag,
                scope.digest,
                scope.config,
                scope.reference
            )) return null;
            // request_keyframe and completed_sequence_known are constants because the guard above
            // lets only those states through.
            return new JSONObject()
                .put("version", VERSION)
                .put("session", scope.tag.session)
                .put("epoch", scope.tag.epoch)
                .put(
                    "generation",
                    scope.tag.generation
                )
                .put("nonce", scope.tag.nonce)
                .put("config_digest", scope.digest)
                .put("config_generation", scope.config)
                .put(
                    "reference_generation",
                    scope.reference
                )
                .put("backend_generation", scope.backend)
                .put(
                    "receiver_instance",
                    scope.receiverInstance
                )
                .put(
                    "covered_missing_frames",
                    scope.coveredMissing
                )
                .put(
                    "missing_through_sequence",
                    scope.missingThrough
                )
                .put("key_sequence", keySequence)
                .put("key_pts_us", keyPtsUs)
                .put("output_token", token)
                .put("request_keyframe", false)
                .put("completed_sequence_known", true)
                .put(
                    "completed_sequence",
                    snapshot.completed
                )
                .put("video_sequence", snapshot.video)
                .put("missing_frames", snapshot.missing);
        }
    }
}
