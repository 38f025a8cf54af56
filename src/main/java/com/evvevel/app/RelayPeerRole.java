/*
 * Stateless checks for whether a peer may take the media role or the control role.
 */
package com.evvevel.app;

final class RelayPeerRole {
    private RelayPeerRole() { }

    static boolean media(boolean controllerHeld, boolean callerHeld,
            boolean reachable, boolean sending) {
        // Media is allowed only with no controller held, the caller holding, the receiver
        // unreachable and nothing sending.
        return !controllerHeld && callerHeld && !reachable && !sending;
    }

    /** Version 1 only; the credential must be 64 lowercase hex digits matching the token. */
    static boolean control(String controller, String spill, String client,
            String host, String role, String token, int version) {
        // The controller must equal spill and the host must equal client; a null controller, host
        // or role fails.
        return version == 1 && controller != null && controller.equals(spill)
                && host != null && host.equals(client)
                && role != null && role.matches("[0-9a-f]{64}")
                && RelayPairing.sameCredential(role, token);
    }
}
