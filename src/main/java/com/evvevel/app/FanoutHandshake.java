/*
 * Adds and checks the fanout fields of handshake JSON: a capability flag in the hello, a tag
 * object in the welcome, and the same tag echoed in the acknowledgement. attachWelcome adds the
 * tag only when the welcome already names udp-unicast transport, route version 1 and the tag's
 * session and UDP port. readWelcome applies the same route checks against the offered flag and the
 * locally negotiated port. Numeric fields are read through exact, and every tag read or written is
 * built through the Tag constructor, so its ranges hold on both sides.
 */
package com.evvevel.app;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds and validates the fanout fields of handshake JSON messages. */
final class FanoutHandshake {
    static final String HELLO_CAP = "fanout_ack_v1";
    static final String WELCOME = "fanout_welcome";
    static final String ACK = "fanout_welcome_ack";

    private FanoutHandshake() {
    }

    static void advertise(JSONObject hello) throws JSONException {
        hello.put(HELLO_CAP, 1);
    }

    static boolean supports(JSONObject hello) {
        // get throws when the key is missing, so an absent, non-integral or non-1 capability all
        // read as unsupported.
        try { return hello != null && exact(hello, HELLO_CAP) == 1; }
        catch (JSONException ignored) { return false; }
    }

    static void attachWelcome(JSONObject welcome, FanoutBridge.Welcome tag) throws JSONException {
        // optString yields an empty string when transport is absent, so a missing field fails
        // these checks like a wrong one and nothing is attached.
        if (welcome == null || tag == null
            || exact(welcome, "session_id") != tag.session
            || !"udp-unicast".equals(welcome.optString("transport"))
            || exact(welcome, "common_route_version") != 1
            || exact(welcome, "udp_port") != tag.udpPort) {
            throw new JSONException("WELCOME route/identity mismatch");
        }
        // Passing the values through Tag rejects out-of-range identity fields before the welcome
        // is modified.
        welcome.put(WELCOME, tag(new Tag(tag.session, tag.epoch, tag.generation, tag.nonce)));
    }

    static Tag readWelcome(JSONObject welcome, boolean offered,
                           int negotiatedUdpPort) throws JSONException {
        if (welcome == null) throw new JSONException("WELCOME missing");
        // A welcome without the tag means no fanout and returns null; a tag that was not offered,
        // or that comes with a different route, throws instead.
        if (!welcome.has(WELCOME)) return null;
        if (!offered
            || !"udp-unicast".equals(welcome.optString("transport"))
            || exact(welcome, "common_route_version") != 1
            || exact(welcome, "udp_port") != negotiatedUdpPort) {
            throw new JSONException("fanout route not accepted");
        }
        // optJSONObject gives null for a non-object value, which readTag rejects.
        Tag tag = readTag(welcome.optJSONObject(WELCOME));
        if (exact(welcome, "session_id") != tag.session) {
            throw new JSONException("fanout session mismatch");
        }
        return tag;
    }

    static void attachAck(JSONObject ack, Tag tag) throws JSONException {
        if (ack == null || tag == null) throw new JSONException("ACK not ready");
        ack.put(ACK, tag(tag));
    }

    static Tag readAck(JSONObject ack) throws JSONException {
        // An absent ACK returns null, while a present but malformed one throws.
        if (ack == null || !ack.has(ACK)) return null;
        return readTag(ack.optJSONObject(ACK));
    }

    static final class Tag {
        final long session;
        final long epoch;
        final long generation;
        final long nonce;

        Tag(long session, long epoch, long generation, long nonce) throws JSONException {
            // Allowed ranges are session and nonce at least 1, epoch 0 to 32767 and generation 0
            // to Integer.MAX_VALUE; an epoch of 32768 throws.
            if (session <= 0 || epoch < 0 || epoch > 32_767
                || generation < 0 || generation > Integer.MAX_VALUE || nonce <= 0) {
                throw new JSONException("invalid fanout identity");
            }
            this.session = session;
            this.epoch = epoch;
            this.generation = generation;
            this.nonce = nonce;
        }
    }

    private static JSONObject tag(Tag source) throws JSONException {
        return new JSONObject()
            .put("version", 1)
            .put("session", source.session)
            .put("epoch", source.epoch)
            .put("generation", source.generation)
            .put("nonce", source.nonce);
    }

    private static Tag readTag(JSONObject object) throws JSONException {
        if (object == null || exact(object, "version") != 1) {
            throw new JSONException("fanout tag invalid");
        }
        return new Tag(exact(object, "session"), exact(object, "epoch"),
            exact(object, "generation"), exact(object, "nonce"));
    }

    private static long exact(JSONObject object, String name) throws JSONException {
        // Only boxed integral types pass, so a Double such as 1.0 or the string "1" is rejected
        // even though it reads as 1; a missing key makes get throw.
        Object value = object.get(name);
        if (!(value instanceof Byte) && !(value instanceof Short) && !(value instanceof Integer)
            && !(value instanceof Long)) {
            throw new JSONException("integer required: " + name);
        }
        return ((Number) value).longValue();
    }
}
