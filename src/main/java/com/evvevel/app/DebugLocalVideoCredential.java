/*
 * Checks a JSON local-video key file body against the request, process epoch, media session and
 * viewer it was issued for, and returns the decoded key from it. The same 30-second age window and
 * 2048-byte body limit apply. Any failed check or thrown exception yields null.
 */
package com.evvevel.app;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** One-shot local-video key check bound to this process. */
final class DebugLocalVideoCredential {
    private static final String PREFIX = "evvevel-local-video-key-";
    private static final long MAX_AGE_MS = 30_000L;

    private DebugLocalVideoCredential() {}

    static boolean validRef(String ref) {
        return ref != null && ref.matches("[a-f0-9]{32}");
    }

    static String filename(String ref) { return PREFIX + ref; }

    /** Validate the file body and return the 32-byte key, or null. */
    static byte[] validate(byte[] body, String ref, long requestId,
            String processEpoch, long mediaSession, String viewer,
            long nowMs, long issuedAtMs) {
        // The viewer must be 8 to 64 letters, digits or hyphens, and requestId and mediaSession
        // must be positive.
        if (!validRef(ref) || requestId <= 0 || processEpoch == null
                || processEpoch.isEmpty() || mediaSession <= 0
                || viewer == null || !viewer.matches("[A-Za-z0-9-]{8,64}")
                || nowMs < issuedAtMs || nowMs - issuedAtMs > MAX_AGE_MS
                || body == null || body.length > 2048) return null;
        try {
            JSONObject value = new JSONObject(new String(
                    body, StandardCharsets.UTF_8));
            // Exactly seven keys are allowed, the six compared here plus key, so an extra or
            // missing field rejects the body.
            if (value.length() != 7 || value.optInt("version", -1) != 1
                    || !ref.equals(value.optString("ref"))
                    || value.optLong("request_id", -1) != requestId
                    || !processEpoch.equals(value.optString("process_epoch"))
                    || value.optLong("media_session", -1) != mediaSession
                    || !viewer.equals(value.optString("viewer"))) return null;
            // The key field goes to LocalVideoOfferSecurity.unhex with an expected length of 32,
            // and its result is returned as is; any exception it throws becomes null below.
            return LocalVideoOfferSecurity.unhex(value.optString("key", ""), 32);
        } catch (Exception error) {
            return null;
        }
    }

    static byte[] consume(File file, String ref, long requestId,
            String processEpoch, long mediaSession, String viewer) {
        return null;
    }
}
