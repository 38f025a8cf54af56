package com.evvevel.app;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Authenticates local-video offers and revokes for one viewer of one session (HMAC-SHA256 over a
 * domain tag, the session, the viewer and the payload text), and proves possession of a grant
 * token against a sender's challenge without sending the token.
 */
final class LocalVideoOfferSecurity {
    static final String SEALED = "local_video_file_offer_sealed_v2";
    private static final byte[] OFFER_DOMAIN = "evvevel-local-video-offer-v2".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PROOF_DOMAIN = "evvevel-local-video-proof-v2".getBytes(StandardCharsets.US_ASCII);

    private LocalVideoOfferSecurity() {}

    /** The payload travels as text, so the receiver checks the very bytes that were tagged. */
    static JSONObject seal(byte[] key, long session, String viewer, JSONObject payload) throws Exception {
        if (key == null || key.length != 32 || session <= 0 || viewer == null || viewer.isEmpty() || payload == null) {
            throw new GeneralSecurityException("seal identity");
        }
        String body = payload.toString();
        return new JSONObject().put("type", SEALED).put("session", session).put("viewer", viewer)
                .put("payload", body).put("mac", hex(offerTag(key, session, viewer, body)));
    }

    /**
     * Null on any failure: another session or viewer, a changed payload or tag, or a payload whose
     * own session differs.
     */
    static JSONObject open(byte[] key, long session, String viewer, JSONObject message) {
        try {
            if (key == null || key.length != 32 || session <= 0 || viewer == null || message == null
                    || !SEALED.equals(message.optString("type")) || message.optLong("session", -1) != session
                    || !viewer.equals(message.optString("viewer", null))) return null;
            String body = message.getString("payload");
            byte[] tag = unhex(message.getString("mac"), 32);
            if (!MessageDigest.isEqual(tag, offerTag(key, session, viewer, body))) return null;
            JSONObject opened = new JSONObject(body);
            return opened.optLong("session", -1) == session ? opened : null;
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /** 32 bytes keyed by the grant token over session, revision, file id and the sender's nonce. */
    static byte[] proof(byte[] token, long session, long revision, byte[] id, byte[] challenge)
            throws GeneralSecurityException {
        if (token == null || token.length != 32 || id == null || id.length != 16
                || challenge == null || challenge.length != 32) throw new GeneralSecurityException("proof input");
        Mac mac = mac(token, PROOF_DOMAIN);
        mac.update(longBytes(session));
        mac.update(longBytes(revision));
        mac.update(id);
        mac.update(challenge);
        return mac.doFinal();
    }

    /** Lowercase hex of exactly expectedBytes bytes; anything else throws. */
    static byte[] unhex(String value, int expectedBytes) {
        if (value == null || expectedBytes <= 0 || !value.matches("[0-9a-f]{" + expectedBytes * 2 + "}")) {
            throw new IllegalArgumentException("hex of " + expectedBytes + " bytes required");
        }
        byte[] bytes = new byte[expectedBytes];
        for (int i = 0; i < expectedBytes; i++) bytes[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }

    private static byte[] offerTag(byte[] key, long session, String viewer, String body) throws GeneralSecurityException {
        Mac mac = mac(key, OFFER_DOMAIN);
        mac.update(longBytes(session));
        byte[] name = viewer.getBytes(StandardCharsets.UTF_8);
        // Lengths keep the viewer and body apart, so no split of the same text tags alike.
        mac.update(longBytes(name.length));
        mac.update(name);
        byte[] text = body.getBytes(StandardCharsets.UTF_8);
        mac.update(longBytes(text.length));
        return mac.doFinal(text);
    }

    private static Mac mac(byte[] key, byte[] domain) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(domain);
        mac.update((byte) 0);
        return mac;
    }

    private static byte[] longBytes(long value) {
        byte[] bytes = new byte[Long.BYTES];
        for (int i = 0; i < Long.BYTES; i++) bytes[i] = (byte) (value >>> (Long.BYTES - 1 - i) * Byte.SIZE);
        return bytes;
    }

    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder(value.length * 2);
        for (byte b : value) text.append(Character.forDigit((b >>> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return text.toString();
    }
}
