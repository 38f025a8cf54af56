/*
 * Tracks whether the current keyframe wait for one assembler and decoder pair still comes from the
 * first codec configuration of a handshake tag, and reports this as snapshots, JSON metadata and a
 * proof object. Each mutator is synchronized and replaces the volatile state with a new immutable
 * State, so snapshot() can read without a lock and current() can spot any later change by object
 * identity. Because the empty state's null tag never matches, only a welcome() followed by a first
 * configure() can obtain a wait token, which comes from a counter shared by all instances.
 */
package com.evvevel.app;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

final class InitialConfigWaitState {
    /**
     * Shared by all instances, so wait tokens are unique across them; it starts at zero, so the
     * first token is 1 and zero means no token.
     */
    private static final AtomicLong TOKENS = new AtomicLong();
    /**
     * Only INITIAL and LOSS are ever tested, in Snapshot; UNKNOWN and NONE are recorded by the
     * mutators but read the same way.
     */
    private static final int UNKNOWN = 0, INITIAL = 1, LOSS = 2, NONE = 3;
    private volatile State state = State.empty();

    private static boolean tagSame(
            FanoutHandshake.Tag a,
            FanoutHandshake.Tag b
    ) {
        // A null on either side, even both, counts as different, so a state without a tag never
        // carries values across welcome().
        return a != null && b != null
                && a.session == b.session && a.epoch == b.epoch
                && a.generation == b.generation && a.nonce == b.nonce;
    }

    synchronized void welcome(
            Object assembler,
            Object decoder,
            FanoutHandshake.Tag tag
    ) {
        State previous = state;
        // With a field-wise equal tag the digest, token, configSeen and everKey survive, so
        // welcoming the same handshake again cannot mint a second token; generations and all wait
        // flags are cleared either way.
        boolean same = tagSame(previous.tag, tag);
        state = new State(
                assembler,
                decoder,
                tag,
                same ? previous.digest : null,
                0,
                0,
                UNKNOWN,
                same ? previous.token : 0L,
                same && previous.configSeen,
                same && previous.everKey,
                false,
                false,
                false
        );
    }

    synchronized void configure(
            Object assembler,
            Object decoder,
            FanoutHandshake.Tag tag,
            String digest,
            int config,
            int reference,
            boolean requested
    ) {
        State previous = state;
        // The assembler is current only if it is the same object and its tag matches field by
        // field; the decoder is compared by identity alone.
        boolean currentAssembler = previous.assembler == assembler
                && tagSame(previous.tag, tag);
        boolean currentDecoder = previous.decoder == decoder;
        boolean sameDigest = digest != null && digest.equals(previous.digest);
        // A repeat of the stored configuration keeps the same State object, so earlier snapshots
        // stay current; a null digest never counts as a repeat.
        if (currentAssembler && currentDecoder && sameDigest
                && previous.config == config
                && previous.reference == reference
                && previous.requested == requested) {
            return;
        }
        // Only the first configuration seen for this tag can be eligible; e.g. after welcome()
        // with a new tag, configure() with config 3 and reference 2 gets the next counter value,
        // while a later configure() with config 4 keeps that token because configSeen is already
        // true.
        boolean eligible = currentAssembler && currentDecoder
                && !previous.configSeen
                && InitialConfigWaitProof.validDigest(digest) && config > 0 && reference > 0;
        long token = eligible
                ? TOKENS.incrementAndGet()
                : previous.token;
        // A counter that has wrapped to zero or below yields no active wait.
        boolean active = eligible && token > 0;
        // The new assembler, decoder and tag are stored even when not current, and configSeen
        // becomes true regardless; eligible and firstSetup both take the active value.
        int origin = active && requested ? INITIAL
                : requested ? UNKNOWN : NONE;
        state = new State(assembler, decoder, tag, digest, config, reference,
                origin, token, true, previous.everKey,
                active, active, requested);
    }

    synchronized void keyOffered(
            Object assembler,
            Object decoder,
            int config,
            int reference,
            boolean requested
    ) {
        State previous = state;
        // The tag is not checked here; once a key is offered, everKey stays true until a welcome()
        // with a different tag, which rules out any initial-config proof.
        if (previous.assembler != assembler
                || previous.decoder != decoder || !previous.configSeen) {
            return;
        }
        state = new State(
                previous.assembler,
                previous.decoder,
                previous.tag,
                previous.digest,
                config,
                reference,
                requested ? UNKNOWN : NONE,
                previous.token,
                true,
                true,
                false,
                false,
                requested
        );
    }

    synchronized void referenceLost(
            Object assembler,
            Object decoder,
            int config,
            int reference
    ) {
        State previous = state;
        if (previous.assembler != assembler
                || previous.decoder != decoder) {
            return;
        }
        // Forces requested to true and clears both first-setup flags while keeping the
        // configuration and key history, so origin() can report a reference loss.
        state = new State(
                previous.assembler,
                previous.decoder,
                previous.tag,
                previous.digest,
                config,
                reference,
                LOSS,
                previous.token,
                previous.configSeen,
                previous.everKey,
                false,
                false,
                true
        );
    }

    synchronized void codecReset(
            Object assembler,
            Object decoder,
            int config,
            int reference,
            boolean requested,
            boolean sharesImmediately
    ) {
        State previous = state;
        if (previous.assembler != assembler
                || previous.decoder != decoder) {
            return;
        }
        // The initial origin survives only the first codec reset after the token-granting
        // configure(), with unchanged generations, immediate config sharing and no key ever
        // offered; since firstSetup is written false, a second reset cannot keep INITIAL.
        boolean eligible = sharesImmediately
                && previous.firstSetup
                && previous.config == config
                && previous.reference == reference
                && previous.eligible
                && !previous.everKey;
        // An unrequested keyframe records NONE whatever the eligibility.
        int origin = !requested ? NONE
                : eligible ? INITIAL : UNKNOWN;
        state = new State(
                previous.assembler,
                previous.decoder,
                previous.tag,
                previous.digest,
                config,
                reference,
                origin,
                previous.token,
                previous.configSeen,
                previous.everKey,
                eligible,
                false,
                requested
        );
    }

    synchronized void retire(Object decoder) {
        State previous = state;
        // Only the decoder is matched; the configuration and token stay, while every wait flag and
        // requested are cleared.
        if (previous.decoder != decoder) return;
        state = new State(
                previous.assembler,
                previous.decoder,
                previous.tag,
                previous.digest,
                previous.config,
                previous.reference,
                UNKNOWN,
                previous.token,
                previous.configSeen,
                previous.everKey,
                false,
                false,
                false
        );
    }

    Snapshot snapshot(
            Object assembler,
            Object decoder,
            FanoutHandshake.Tag tag,
            int config,
            int reference,
            boolean requested,
            boolean keyKnown,
            int completed,
            int video,
            long missing
    ) {
        State value = state;
        // The volatile field is read once, so every check sees the same State; the caller's
        // requested flag and sequence values are stored as passed.
        boolean current = value.assembler == assembler
                && value.decoder == decoder
                && tagSame(value.tag, tag)
                && value.config == config
                && value.reference == reference
                && value.requested == requested;
        return new Snapshot(value, current, requested,
                keyKnown, completed, video, missing);
    }

    boolean current(Snapshot snapshot) {
        // Any mutator that installs a new State ends currency, but a configure() repeating the
        // stored values does not.
        return snapshot != null && state == snapshot.state;
    }

    /**
     * Immutable; every change builds a whole new instance, which is what makes identity comparison
     * in current() meaningful.
     */
    private static final class State {
        final Object assembler;
        final Object decoder;
        final FanoutHandshake.Tag tag;
        final String digest;
        final int config;
        final int reference;
        final int origin;
        final long token;
        final boolean configSeen;
        final boolean everKey;
        final boolean eligible;
        final boolean firstSetup;
        final boolean requested;

        State(Object assembler, Object decoder,
              FanoutHandshake.Tag tag, String digest,
              int config, int reference, int origin,
              long token, boolean configSeen, boolean everKey,
              boolean eligible, boolean firstSetup,
              boolean requested) {
            this.assembler = assembler;
            this.decoder = decoder;
            this.tag = tag;
            this.digest = digest;
            this.config = config;
            this.reference = reference;
            this.origin = origin;
            this.token = token;
            this.configSeen = configSeen;
            this.everKey = everKey;
            this.eligible = eligible;
            this.firstSetup = firstSetup;
            this.requested = requested;
        }

        /**
         * Its null assembler and tag make configure() on a fresh instance ineligible until
         * welcome() installs them.
         */
        static State empty() {
            return new State(null, null, null, null,
                    0, 0, UNKNOWN, 0L,
                    false, false, false, false, false);
        }
    }

    /**
     * The coherent flag is fixed when the snapshot is taken, so later changes must be detected
     * through current().
     */
    static final class Snapshot {
        private final State state;
        private final boolean coherent;
        final boolean requested;
        final boolean completedKnown;
        final int completed;
        final int video;
        final long missing;

        Snapshot(State state, boolean coherent,
                 boolean requested, boolean completedKnown,
                 int completed, int video, long missing) {
            this.state = state;
            this.coherent = coherent;
            this.requested = requested;
            this.completedKnown = completedKnown;
            this.completed = completed;
            this.video = video;
            this.missing = missing;
        }

        private boolean initialOrigin() {
            // Requires a matching caller view, a requested keyframe, an INITIAL and still eligible
            // setup without any accepted key, positive generations, a token, a valid digest and a
            // tag.
            return coherent && requested
                    && state.origin == INITIAL && state.eligible
                    && !state.everKey && state.configSeen
                    && state.config > 0 && state.reference > 0
                    && state.token > 0
                    && InitialConfigWaitProof.validDigest(state.digest)
                    && state.tag != null;
        }

        boolean initial() {
            // Adds the sequence checks: e.g. completed 10, video 7 and missing 0 pass, while video
            // 11, video 0 or an unknown completed sequence fail.
            return initialOrigin()
                    && completedKnown && completed > 0
                    && video > 0 && video <= completed
                    && missing >= 0;
        }

        boolean everAcceptedKey() {
            return state.everKey;
        }

        boolean normalRepairCoherent(
                FanoutHandshake.Tag source, String digest, int config, int reference
        ) {
            // Unlike elsewhere, the tag is compared by object identity, and the stored digest must
            // be valid and equal to the given one.
            return coherent && state.configSeen && state.tag == source
                    && state.config == config
                    && state.reference == reference
                    && state.config > 0 && state.reference > 0
                    && InitialConfigWaitProof.validDigest(state.digest)
                    && state.digest.equals(digest);
        }

        String origin() {
            // Precedence: initial-config first, then none when no keyframe was requested, then
            // reference-loss only for a coherent snapshot, else unknown.
            if (initialOrigin()) return "initial-config";
            if (!requested) return "none";
            if (coherent && state.origin == LOSS) {
                return "reference-loss";
            }
            return "unknown";
        }

        JSONObject metadata() throws JSONException {
            // The reported coherent value is stricter than the field, also needing a seen
            // configuration, a tag, positive generations and a valid digest.
            boolean stateReady = coherent && state.configSeen
                    && state.tag != null
                    && state.config > 0 && state.reference > 0
                    && InitialConfigWaitProof.validDigest(state.digest);
            // A missing digest or tag becomes JSON null so each key is always present, and
            // completed_sequence reads 0 when unknown.
            return new JSONObject()
                    .put("version", 1)
                    .put("coherent", stateReady)
                    .put("origin", origin())
                    .put("ever_accepted_key", state.everKey)
                    .put("request_keyframe", requested)
                    .put("config_digest", state.digest == null
                            ? JSONObject.NULL : state.digest)
                    .put("config_generation", state.config)
                    .put("reference_generation", state.reference)
                    .put("wait_token", state.token)
                    .put("completed_sequence_known", completedKnown)
                    .put("completed_sequence",
                            completedKnown ? completed : 0)
                    .put("video_sequence", video)
                    .put("missing_frames", missing)
                    .put("session", state.tag == null
                            ? JSONObject.NULL : state.tag.session)
                    .put("epoch", state.tag == null
                            ? JSONObject.NULL : state.tag.epoch)
                    .put("generation", state.tag == null
                            ? JSONObject.NULL : state.tag.generation)
                    .put("nonce", state.tag == null
                            ? JSONObject.NULL : state.tag.nonce);
        }

        JSONObject proof() throws JSONException {
            // initial() already guarantees a tag, a valid digest, no accepted key, a request and a
            // known completed sequence, so those fields are written as constants without null
            // checks.
            if (!initial()) return null;
            return new JSONObject()
                    .put("version", 1)
                    .put("session", state.tag.session)
                    .put("epoch", state.tag.epoch)
                    .put("generation", state.tag.generation)
                    .put("nonce", state.tag.nonce)
                    .put("config_digest", state.digest)
                    .put("config_generation", state.config)
                    .put("reference_generation", state.reference)
                    .put("wait_token", state.token)
                    .put("origin", "initial-config")
                    .put("ever_accepted_key", false)
                    .put("request_keyframe", true)
                    .put("completed_sequence_known", true)
                    .put("completed_sequence", completed)
                    .put("video_sequence", video)
                    .put("missing_frames", missing);
        }
    }
}
