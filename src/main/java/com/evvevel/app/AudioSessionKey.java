/*
 * Derives a 32-byte session key as a SHA-256 digest over a fixed domain tag, a zero byte, the
 * six-digit pairing code, another zero byte and the session id. Input that fails validation, or a
 * missing SHA-256 provider, yields null.
 */
package com.evvevel.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class AudioSessionKey {
    static final String MODE = "CODE_V1";

    private static final byte[] DOMAIN =
            "evvevel-audio-v1".getBytes(StandardCharsets.US_ASCII);

    private AudioSessionKey() {}

    static byte[] derive(String pairingCode, long sessionId) {
        // matches tests the whole string, so exactly six ASCII digits are needed. Ids of zero or
        // below are rejected.
        if (pairingCode == null || !pairingCode.matches("[0-9]{6}") || sessionId <= 0)
            return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(DOMAIN);
            digest.update((byte) 0);
            digest.update(pairingCode.getBytes(StandardCharsets.US_ASCII));
            digest.update((byte) 0);
            // Session id as 8 big-endian bytes.
            for (int shift = Long.BYTES - 1; shift >= 0; --shift)
                digest.update((byte) (sessionId >>> shift * Byte.SIZE));
            return digest.digest();
        } catch (NoSuchAlgorithmException ignored) {
            return null;
        }
    }

    static String mode() { return MODE; }
}
