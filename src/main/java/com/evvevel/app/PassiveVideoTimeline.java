/*
 * Rewrites playback samples from one remote player into a local timeline for the current scope.
 * observe validates a sample and drops anything older than the last accepted remote epoch and
 * sequence. It returns a copy whose playback_epoch and sequence are replaced by local counters.
 * Changing the scope through scope() bumps the local epoch and forgets the remote position, so the
 * first sample after it is accepted whatever its remote numbers. The local sequence is never
 * reset, so it keeps rising across scopes.
 */
package com.evvevel.app;

import org.json.JSONException;
import org.json.JSONObject;

final class PassiveVideoTimeline {
    private String scope;
    private long epoch;
    private long sequence;
    private long remoteEpoch;
    private long remoteSequence;
    private JSONObject last;
    synchronized void scope(String next) {
        if (next == null || next.isEmpty()) throw new IllegalArgumentException("REFERENCE_SCOPE");
        if (next.equals(scope)) return;
        if (epoch >= 9007199254740991L) throw new IllegalStateException("COUNTER_EXHAUSTED");
        scope = next; epoch++; remoteEpoch = 0; remoteSequence = 0; last = null;
    }

    synchronized JSONObject observe(String expectedScope, JSONObject source) {
        try {
            if (!expectedScope.equals(scope) || source == null || source.opt("valid") != Boolean.TRUE) return null;
            long rEpoch = integer(source, "playback_epoch"), rSequence = integer(source, "sequence");
            long position = integer(source, "position_ms"), duration = integer(source, "duration_ms");
            long age = integer(source, "age_ms"), revision = integer(source, "control_revision");
            if (rEpoch <= 0 || rSequence <= 0 || rEpoch > 9007199254740991L
                    || rSequence > 9007199254740991L || position < 0 || duration <= 0
                    || position > duration || age < 0 || age > 2500L || revision < 0
                    || !(source.opt("playing") instanceof Boolean) || !(source.opt("loop") instanceof Boolean))
                return null;
            // Ordering compares epoch first, then sequence: after remote (5,4) has been accepted,
            // both (5,3) and (4,9) are dropped.
            if (rEpoch < remoteEpoch || (rEpoch == remoteEpoch && rSequence < remoteSequence)) return null;
            // A repeat of the accepted pair is echoed back only when every tracked field matches
            // the stored copy. It is stamped with the current local numbers, which are not
            // advanced.
            if (rEpoch == remoteEpoch && rSequence == remoteSequence) {
                if (last == null || !same(source, last, "position_ms") || !same(source, last, "duration_ms")
                        || !same(source, last, "control_revision") || !same(source, last, "playing")
                        || !same(source, last, "loop")
                        || (source.has("play_intent") && !same(source, last, "play_intent")))
                    return null;
                return new JSONObject(source.toString()).put("playback_epoch", epoch).put("sequence", sequence);
            }
            // A new remote epoch after the first accepted one opens a new local epoch; the first
            // sample after a scope change does not, since scope() already did.
            if (remoteEpoch > 0 && rEpoch != remoteEpoch) {
                if (epoch >= 9007199254740991L)
                    return null;
                epoch++;
            }
            if (sequence >= 9007199254740991L)
                return null;
            JSONObject out = new JSONObject(source.toString());
            remoteEpoch = rEpoch; remoteSequence = rSequence;
            sequence++;
            last = new JSONObject(source.toString());
            return out.put("playback_epoch", epoch).put("sequence", sequence);
        } catch (JSONException e) { return null; }
    }

    /**
     * Integer and Long values compare by numeric value, so 5 and 5L match; a missing field never
     * matches.
     */
    private static boolean same(JSONObject a, JSONObject b, String field) {
        Object left = a.opt(field), right = b.opt(field);
        if ((left instanceof Long || left instanceof Integer)
                && (right instanceof Long || right instanceof Integer))
            return ((Number) left).longValue() == ((Number) right).longValue();
        return left != null && left.equals(right);
    }

    /**
     * Non-integral or missing fields yield -1, which every range check in observe rejects.
     */
    private static long integer(JSONObject value, String field) {
        Object item = value.opt(field); return item instanceof Long || item instanceof Integer ? ((Number) item).longValue() : -1L;
    }
}
