/*
 * Parses and checks a repair acknowledgement nested under FIELD in a definition object. capable
 * and capabilityRetired test the definition's capability level, receiver instance and backend
 * generation. read requires capability, builds the ack through strict integer, range and string
 * helpers, then cross-checks each field against the handshake tag, the initial digest, the wait
 * proof and the definition's own counters. Any mismatch or parse failure returns null, so callers
 * get a fully consistent ack or nothing.
 */
package com.evvevel.app;

import java.util.UUID;

import org.json.JSONObject;

/** Normal-route repair acknowledgement, accepted only when it matches the
 * handshake tag, the initial config digest and the wait proof. */
final class NormalRepairAck {
    static final String CAPABILITY = "normal_repair_ack_version";
    static final String FIELD = "normal_repair_ack_v1";

    final long session;
    final int epoch, generation;
    final long nonce;
    final String digest;
    final int configGeneration, referenceGeneration, backendGeneration, keySequence;
    final long keyPts;
    final long outputToken, completed, video, missing;
    final String receiverInstance;
    final long coveredMissing, missingThrough;

    /**
     * Fields are read in order; the first absent key, wrong type or out-of-range value throws, and
     * read turns that into null.
     */
    private NormalRepairAck(JSONObject value) throws Exception {
        session = integer(value, "session");
        epoch = bounded(value, "epoch", 0, 32767);
        generation = bounded(value, "generation", 0, Integer.MAX_VALUE);
        nonce = integer(value, "nonce");
        digest = string(value, "config_digest");
        configGeneration = bounded(value, "config_generation", 1, Integer.MAX_VALUE);
        referenceGeneration = bounded(value, "reference_generation", 1, Integer.MAX_VALUE);
        backendGeneration = bounded(value, "backend_generation", 1, Integer.MAX_VALUE);
        keySequence = bounded(value, "key_sequence", 1, Integer.MAX_VALUE);
        keyPts = integer(value, "key_pts_us");
        outputToken = integer(value, "output_token");
        completed = integer(value, "completed_sequence");
        video = integer(value, "video_sequence");
        missing = integer(value, "missing_frames");
        receiverInstance = string(value, "receiver_instance");
        coveredMissing = integer(value, "covered_missing_frames");
        missingThrough = integer(value, "missing_through_sequence");
    }

    /**
     * True only for capability 1, an instance string of 36 characters that UUID.fromString turns
     * back into the identical string (so the canonical lowercase form), and a backend generation
     * of at least 1; an absent key or wrong type reaches the catch and gives false.
     */
    static boolean capable(JSONObject digest) {
        try {
            Object instance = digest.get("normal_repair_receiver_instance");
            return integer(digest, CAPABILITY) == 1
                    && instance instanceof String
                    && ((String) instance).length() == 36
                    && UUID.fromString((String) instance).toString()
                    .equals(instance)
                    && bounded(digest, "normal_repair_backend_generation",
                    1, Integer.MAX_VALUE) > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Counterpart of capable for a withdrawn capability: level 0, no ack object present, a
     * canonical instance and a backend generation of 0 or more.
     */
    static boolean capabilityRetired(JSONObject current) {
        try {
            Object instance = current.get("normal_repair_receiver_instance");
            return integer(current, CAPABILITY) == 0
                    && !current.has(FIELD)
                    && instance instanceof String
                    && ((String) instance).length() == 36
                    && UUID.fromString((String) instance).toString()
                    .equals(instance)
                    && bounded(current, "normal_repair_backend_generation",
                    0, Integer.MAX_VALUE) >= 0;
        } catch (Exception ignored) { return false; }
    }

    static NormalRepairAck read(JSONObject definition, FanoutHandshake.Tag tag,
                                       String initialDigest,
                                       InitialConfigWaitProof proof) {
        try {
            JSONObject value = definition == null ? null
                    : definition.optJSONObject(FIELD);
            // Cheap gates before parsing: the proof must not be in requested state and must have
            // accepted a key, and the ack object may hold at most 24 keys with version 1.
            if (!NormalRepairAck.capable(definition) || tag == null || proof == null
                    || proof.requested || !proof.everAcceptedKey
                    || value == null || value.length() > 24
                    || integer(value, "version") != 1
                    || !InitialConfigWaitProof.validDigest(initialDigest)) {
                return null;
            }
            NormalRepairAck ack = new NormalRepairAck(value);
            // session must be positive and at most 2^53 - 1, and the identity must equal the tag.
            // Digests, generations, instance and counters must agree across ack, proof and
            // definition, with both keyframe requests false. Sequences obey keySequence <= video
            // <= completed <= 0x7fffffff, and missingThrough lies before the key: with key 10,
            // video 12, completed 15, missing 2 needs missingThrough in 1..9, while missing 0
            // needs 0.
            if (ack.session <= 0 || ack.session > 9_007_199_254_740_991L
                    || ack.session != tag.session || ack.epoch != tag.epoch
                    || ack.generation != tag.generation || ack.nonce != tag.nonce
                    || ack.outputToken <= 0
                    || ack.keyPts <= 0 || ack.keyPts > 4_000_000_000_000_000L
                    || !initialDigest.equals(ack.digest)
                    || !initialDigest.equals(proof.digest)
                    || ack.configGeneration != proof.configGeneration
                    || ack.referenceGeneration != proof.referenceGeneration
                    || !ack.receiverInstance.equals(definition.get("normal_repair_receiver_instance"))
                    || ack.backendGeneration != integer(definition,
                    "normal_repair_backend_generation")
                    || !Boolean.FALSE.equals(value.get("request_keyframe"))
                    || !Boolean.FALSE.equals(definition.get("request_keyframe"))
                    || !Boolean.TRUE.equals(value.get("completed_sequence_known"))
                    || !proof.completedKnown
                    || (definition.has("need_keyframe")
                    && !Boolean.FALSE.equals(definition.get("need_keyframe")))
                    || ack.completed <= 0 || ack.completed > 0x7fff_ffffL
                    || ack.video < ack.keySequence
                    || ack.video > ack.completed
                    || ack.completed < ack.keySequence
                    || ack.missing < 0
                    || ack.completed != proof.completed
                    || ack.video != proof.video
                    || ack.coveredMissing != ack.missing
                    || ack.missingThrough < 0
                    || ack.missingThrough >= ack.keySequence
                    || (ack.missing == 0 && ack.missingThrough != 0)
                    || (ack.missing > 0 && ack.missingThrough == 0)
                    || ack.missing != proof.missing
                    || integer(definition, "completed_sequence") != ack.completed
                    || integer(definition, "video_sequence") != ack.video
                    || integer(definition, "missing_frames") != ack.missing) {
                return null;
            }
            return ack;
        } catch (Exception | LinkageError | OutOfMemoryError ignored) {
            // JSON lookups on absent keys and the helpers' IllegalArgumentException, plus linkage
            // and memory errors, all become null.
            return null;
        }
    }

    /**
     * Checks the range on the long before narrowing, so a value beyond int range throws instead of
     * wrapping.
     */
    private static int bounded(JSONObject v, String name, int min, int max)
            throws Exception {
        long n = integer(v, name);
        if (n < min || n > max) throw new IllegalArgumentException("ACK bound");
        return (int) n;
    }

    /**
     * Accepts only boxed Integer or Long, so 1.0 or a quoted "1" throws instead of being coerced.
     */
    private static long integer(JSONObject v, String name) throws Exception {
        Object n = v.get(name);
        if (!(n instanceof Integer) && !(n instanceof Long)) {
            throw new IllegalArgumentException("ACK integer");
        }
        return ((Number) n).longValue();
    }

    /**
     * JSON null and non-string values throw.
     */
    private static String string(JSONObject v, String name) throws Exception {
        Object s = v.get(name);
        if (!(s instanceof String)) throw new IllegalArgumentException("ACK string");
        return (String) s;
    }
}
