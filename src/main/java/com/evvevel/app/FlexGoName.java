package com.evvevel.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Deterministic Muplex device names and collision ordering. */
final class FlexGoName {
    static final String BRAND = "Muplex";
    static final String PREFIX = BRAND + "-";

    /**
     * 31 symbols.
     */
    static final String ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";
    static final int SUFFIX_LENGTH = 3;

    private FlexGoName() {}

    static String forIdentity(String install, int generation) {
        if (install == null || !install.matches("[0-9a-f]{32}") || generation < 0) {
            throw new IllegalArgumentException("invalid identity");
        }
        StringBuilder suffix = new StringBuilder(SUFFIX_LENGTH);
        // The counter changes the hash input, so another digest is drawn if one does not yield
        // three accepted bytes.
        for (int counter = 0; suffix.length() < SUFFIX_LENGTH; counter++) {
            byte[] digest;
            try {
                // The name depends only on the install ID and generation, so it is stable across
                // launches; changing this input text renames every device.
                digest = MessageDigest.getInstance("SHA-256").digest(
                        ("evvevel-name/1:" + install + ":" + generation + ":" + counter)
                                .getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException impossible) {
                throw new IllegalStateException("SHA-256 unavailable", impossible);
            }
            for (byte value : digest) {
                int unsigned = value & 0xff;
                // Rejection sampling avoids modulo bias. Only consume needed bytes.
                if (unsigned >= 248) continue;
                suffix.append(ALPHABET.charAt(unsigned % ALPHABET.length()));
                if (suffix.length() == SUFFIX_LENGTH) break;
            }
        }
        return PREFIX + suffix;
    }

    /**
     * Returns true when the local name equals the peer's and the local key orders after the
     * peer's key. An empty local key never yields; a peer without a key always wins.
     */
    static boolean shouldYield(String localName, String localKey,
                               String peerName, String peerKey) {
        // Different names never collide.
        if (localName == null || !localName.equals(peerName)) return false;
        if (localKey == null || localKey.isEmpty()) return false;
        // String.compareTo is an ordinal UTF-16 code-unit comparison.
        if (peerKey == null || peerKey.isEmpty()) return true;
        // When the names match, only the side with the greater key yields; equal keys make neither
        // yield.
        return localKey.compareTo(peerKey) > 0;
    }
}
