/*
 * Records completed peer releases so a repeated release request gets the same receipt back instead
 * of a new one. find and released look receipts up by a SHA-256 hex key built from token, lease
 * id, request id and cleanup nonce, and both prune expired entries first. Past the cap, stored
 * entries are evicted oldest first. The static helpers validate identities and decide whether a
 * release may proceed and whether a reply confirms one. Closure tracks the current media request
 * and the one cleanup nonce allowed for it.
 */
package com.evvevel.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Replay-safe result storage for the peer-release RPC.
 *
 * <p>Receipts are keyed by a digest of the token, lease, request id and
 * cleanup nonce, expire after {@link #TTL_MS} and are capped at
 * {@link #MAX_ENTRIES} entries.</p>
 */
final class PeerReleaseReceipts {
    static final String SCHEMA = "flexgo-peer-release/1";
    static final long TTL_MS = 120000;
    static final int MAX_ENTRIES = 128;

    static final class Receipt {
        /**
         * A random UUID in lowercase hex, which matches the pattern that confirms requires for the
         * echoed receipt id.
         */
        final String receiptId = UUID.randomUUID().toString();

        /** Media quality recorded at release, if any. */
        final String quality;
        final String leaseId;
        final long requestId;
        final String cleanupNonce;
        final long releasedAtMs;

        Receipt(String lease, long request, String nonce, long nowMs,
                String selectedQuality) {
            quality = selectedQuality;
            leaseId = lease;
            requestId = request;
            cleanupNonce = nonce;
            releasedAtMs = nowMs;
        }
    }

    /**
     * Eviction relies on insertion order: the first key is the oldest stored receipt, because an
     * existing key is returned, never re-put.
     */
    private final LinkedHashMap<String, Receipt> completed =
            new LinkedHashMap<>();

    /**
     * Canonical 32-byte-token and media identity gate. A canonical lease id
     * and cleanup nonce are mandatory for both reads and writes.
     */
    static boolean validRequest(String token, String leaseId, long requestId,
                                String cleanupNonce) {
        // The token must be 64 lowercase hex characters and the lease id and nonce 32 each;
        // uppercase hex fails.
        return token != null && token.matches("[0-9a-f]{64}") &&
                requestId >= 0 &&
                leaseId != null && leaseId.matches("[0-9a-f]{32}") &&
                cleanupNonce != null && cleanupNonce.matches("[0-9a-f]{32}");
    }

    /**
     * JSONException-free exact-int request_id decoding. Only Long and Integer
     * values are accepted; anything else yields -1.
     */
    static long exactRequestId(Object value) {
        if (value instanceof Long || value instanceof Integer)
            return ((Number) value).longValue();
        return -1;
    }

    static boolean exactTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }

    synchronized Receipt find(String token, String leaseId, long requestId,
                              String cleanupNonce, long nowMs, boolean persistentLease) {
        prune(nowMs);
        // Persistent leases never get a stored receipt here, and a malformed identity returns null
        // rather than throwing as released does.
        if (persistentLease || !validRequest(token, leaseId, requestId, cleanupNonce))
            return null;
        return completed.get(key(token, leaseId, requestId, cleanupNonce));
    }

    /**
     * Stores a completion; an existing receipt for the same identity is
     * returned unchanged.
     */
    synchronized Receipt released(String token, String leaseId, long requestId,
                                  String cleanupNonce, long nowMs) {
        return released(token, leaseId, requestId, cleanupNonce, nowMs, null);
    }

    synchronized Receipt released(String token, String leaseId, long requestId,
            String cleanupNonce, long nowMs, String selectedQuality) {
        if (!validRequest(token, leaseId, requestId, cleanupNonce))
            throw new IllegalArgumentException("release identity");
        prune(nowMs);
        String key = key(token, leaseId, requestId, cleanupNonce);
        Receipt existing = completed.get(key);
        // A replay returns the first receipt unchanged, keeping its id, timestamp and quality even
        // when selectedQuality differs.
        if (existing != null) return existing;
        Receipt receipt = new Receipt(leaseId, requestId, cleanupNonce, nowMs, selectedQuality);
        completed.put(key, receipt);
        // With MAX_ENTRIES at 128, storing the 129th live receipt evicts the oldest one.
        while (completed.size() > MAX_ENTRIES) {
            completed.remove(completed.keySet().iterator().next());
        }
        return receipt;
    }

    synchronized void clear() { completed.clear(); }

    synchronized int size(long nowMs) {
        prune(nowMs);
        return completed.size();
    }

    /** Sender-side success is never inferred from an HTTP 2xx status alone. */
    static boolean confirms(boolean httpSuccess, String schema, String state,
                            String requestedLease, String echoedLease,
                            long requestedId, long echoedId,
                            String requestedNonce, String echoedNonce,
                            String receiptId,
                            boolean cameraClosed, boolean intentionallyDisconnected) {
        // Every echoed identity must match exactly and both receiver flags must be set. A 2xx
        // reply with the right schema and state but a different nonce is still rejected.
        return httpSuccess && SCHEMA.equals(schema) &&
                "DISCONNECTED".equals(state) && requestedId >= 0 &&
                requestedLease != null && requestedLease.matches("[0-9a-f]{32}") &&
                requestedLease.equals(echoedLease) && requestedId == echoedId &&
                requestedNonce != null && requestedNonce.matches("[0-9a-f]{32}") &&
                requestedNonce.equals(echoedNonce) &&
                receiptId != null && receiptId.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}") &&
                cameraClosed && intentionallyDisconnected;
    }

    private void prune(long nowMs) {
        Iterator<Map.Entry<String, Receipt>> iterator = completed.entrySet().iterator();
        while (iterator.hasNext()) {
            long released = iterator.next().getValue().releasedAtMs;
            // An entry stamped later than nowMs is dropped as well. One released at 1000 ms is
            // gone from 121000 ms on.
            if (nowMs < released || nowMs - released >= TTL_MS)
                iterator.remove();
        }
    }

    private static String key(String token, String leaseId, long requestId,
                              String cleanupNonce) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The request id is joined in decimal between colon separators. Because the other
            // parts are validated fixed-length hex, each identity maps to one distinct string.
            byte[] bytes = digest.digest((token + ':' + leaseId + ':' +
                    requestId + ':' + cleanupNonce).getBytes(StandardCharsets.US_ASCII));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                // Each byte becomes two lowercase hex digits, high nibble first, so the key is 64
                // characters long.
                out.append(Character.forDigit((value & 0xFF) >>> 4, 16));
                out.append(Character.forDigit(value & 0x0F, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }

    /** Release is allowed only for a live, non-closing receiver holding the matching lease. */
    static boolean canRelease(long requestId, boolean hasLease, long mediaRequestId,
                              boolean receiverLive, boolean closing) {
        return receiverLive && !closing && hasLease && mediaRequestId >= 0 &&
                requestId == mediaRequestId;
    }

    /**
     * Observable request epoch with at most one cleanup nonce bound per
     * request.
     */
    static final class Closure {
        long requestId;
        boolean mediaClosed = true;
        private String cleanupNonce;

        /**
         * Request ids may only rise. Zero, a lower id, or the current id after its media closed
         * throws. The open current id is a no-op that keeps its nonce, and a newer id reopens
         * media and clears the nonce.
         */
        void bound(long mediaRequestId) {
            if (mediaRequestId <= 0 || mediaRequestId < requestId ||
                    (mediaRequestId == requestId && mediaClosed))
                throw new IllegalArgumentException("media request");
            if (mediaRequestId == requestId) return;
            requestId = mediaRequestId;
            mediaClosed = false;
            cleanupNonce = null;
        }

        void closed(long mediaRequestId) {
            // A close for any other request id is ignored.
            if (requestId == mediaRequestId) mediaClosed = true;
        }

        boolean bindNonce(long mediaRequestId, String nonce) {
            if (mediaRequestId != requestId || nonce == null ||
                    !nonce.matches("[0-9a-f]{32}")) return false;
            // Once a nonce is bound, only that same nonce is accepted again, so a retry with it
            // succeeds and a different one fails.
            if (cleanupNonce != null) return cleanupNonce.equals(nonce);
            cleanupNonce = nonce;
            return true;
        }
    }
}
