/*
 * Checks a JSON join-code file body against the request it answers and returns its six-digit code
 * when everything matches. The body must carry this process's epoch, a random UUID fixed when the
 * class loads, so a file written for another run is refused. Any failed check, parse error or
 * other exception yields null.
 */
package com.evvevel.app;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/** One-shot CLI join-code check bound to this process. */
final class DebugJoinCredential {
    private static final String PREFIX = "evvevel-cli-join-";
    private static final long MAX_AGE_MS = 30_000L;
    private static final String PROCESS_EPOCH =
            UUID.randomUUID().toString();

    static String processEpoch() { return PROCESS_EPOCH; }

    static boolean validRef(String ref) {
        return ref != null && ref.matches("[a-f0-9]{32}");
    }

    static String filename(String ref) { return PREFIX + ref; }

    /** Validate the file body and return the six-digit code, or null. */
    static String validate(byte[] body, String ref, long requestId, String host,
            String processEpoch, long nowMs, long issuedAtMs) {
        // Age must fall within 0 to 30000 ms. Issued at 1000 and checked at 31001 gives 30001,
        // which is refused, as is a clock reading earlier than the issue time.
        if (!validRef(ref) || requestId <= 0 || host == null || host.isEmpty()
                || host.length() > 512 || processEpoch == null
                || nowMs < issuedAtMs || nowMs - issuedAtMs > MAX_AGE_MS
                || body == null || body.length > 2048) return null;
        try {
            JSONObject value = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // Exactly six keys are allowed, the five compared here plus code, so any extra field
            // rejects the body.
            if (value.length() != 6 || value.optInt("version", -1) != 1
                    || !ref.equals(value.optString("ref"))
                    || value.optLong("request_id", -1) != requestId
                    || !host.equals(value.optString("host"))
                    || !processEpoch.equals(value.optString("process_epoch"))) return null;
            String code = value.optString("code", "");
            return code.matches("[0-9]{6}") ? code : null;
        } catch (Exception error) {
            return null;
        }
    }

    static String consume(File file, String ref, long requestId, String host) {
        return null;
    }
}
