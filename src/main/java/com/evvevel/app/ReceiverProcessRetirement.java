/*
 * Checks that a process-retirement request proves its key material and then yields a terminal
 * release receipt. Identifiers must each be 32 lowercase hex characters and must relate in a set
 * way. The receipt is looked up in PeerReleaseReceipts first and created only when none is found.
 */
package com.evvevel.app;

final class ReceiverProcessRetirement {
    private ReceiverProcessRetirement() {}

    static boolean valid(String value) {
        // matches() needs the whole string to fit, so uppercase hex or any other length is
        // rejected.
        return value != null && value.matches("[0-9a-f]{32}");
    }

    /**
     * The session key must equal the sender handshake id, and the key id must differ from the
     * accepted attempt id.
     */
    static boolean proves(
        String sessionKey,
        String keyId,
        String senderHandshakeId,
        String acceptedAttemptId
    ) {
        return valid(sessionKey)
            && valid(keyId)
            && valid(senderHandshakeId)
            && valid(acceptedAttemptId)
            && sessionKey.equals(senderHandshakeId)
            && !keyId.equals(acceptedAttemptId);
    }

    static boolean confirms(
        String sessionKey,
        String keyId,
        String senderHandshakeId,
        String confirmedKeyId,
        String acceptedAttemptId
    ) {
        // A null keyId fails here before proves() runs.
        return keyId != null
            && keyId.equals(confirmedKeyId)
            && proves(
                sessionKey,
                keyId,
                senderHandshakeId,
                acceptedAttemptId
            );
    }

    static PeerReleaseReceipts.Receipt terminalReceipt(
        PeerReleaseReceipts receipts,
        String fanoutSession,
        String requestId,
        long requestToken,
        String connectionId,
        String sessionKey,
        String keyId,
        String senderHandshakeId,
        String acceptedAttemptId,
        boolean hardwareInUse,
        long nowMillis
    ) {
        // No receipt is issued while hardware is still in use.
        if (receipts == null || hardwareInUse) return null;
        if (!PeerReleaseReceipts.validRequest(
            fanoutSession,
            requestId,
            requestToken,
            connectionId
        ) || !proves(
            sessionKey,
            keyId,
            senderHandshakeId,
            acceptedAttemptId
        )) return null;
        PeerReleaseReceipts.Receipt receipt =
            receipts.find(
                fanoutSession,
                requestId,
                requestToken,
                connectionId,
                nowMillis,
                false
            );
        // A receipt that already exists is returned as is; released() is called only when find()
        // returns null.
        return receipt != null ? receipt
            : receipts.released(
                fanoutSession,
                requestId,
                requestToken,
                connectionId,
                nowMillis
            );
    }
}
