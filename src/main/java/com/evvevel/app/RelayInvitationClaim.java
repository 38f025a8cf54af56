/*
 * Submits an invitation through the Environment and returns the server's response as is, unless it
 * is ok=false with reason INVITATION_INVALID. On that rejection it polls advertisedInvitation()
 * every 200 ms for a string not yet tried and retries with it. Its own failure objects cover a
 * null response, the environment becoming inactive, and no new invitation before the deadline.
 */
package com.evvevel.app;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Claims an invitation, retrying with newly advertised ones while the server reports it invalid. */
final class RelayInvitationClaim {
    interface Environment {
        boolean active();
        long nowMs();
        void pause(long milliseconds) throws InterruptedException;
        String advertisedInvitation();
        JSONObject attempt(String invitation) throws Exception;
    }

    private RelayInvitationClaim() {}

    static JSONObject claim(String original, long timeoutMs,
            Environment environment) throws Exception {
        if (original == null || environment == null || timeoutMs < 0) {
            return failure("INVITATION_INVALID");
        }
        Set<String> attempted = new HashSet<>();
        String candidate = original;
        long deadline = -1;
        while (environment.active()) {
            attempted.add(candidate);
            JSONObject response = environment.attempt(candidate);
            if (response == null) return failure("CLAIM_RESULT_UNKNOWN");
            // Only an explicit Boolean false counts as a rejection; a missing or true ok value
            // returns the response.
            if (!Boolean.FALSE.equals(response.opt("ok"))
                    || !"INVITATION_INVALID".equals(
                    response.optString("reason"))) return response;

            // The deadline is fixed at the first rejection, so timeoutMs bounds the total waiting
            // over all retries. With timeout 5000 and a first rejection at 1000 ms, polling stops
            // at 6000 ms however many invitations are tried.
            if (deadline < 0) deadline = environment.nowMs() + timeoutMs;
            candidate = null;
            while (environment.active() && environment.nowMs() < deadline) {
                String advertised = environment.advertisedInvitation();
                // Skipping strings in attempted prevents resubmitting an invitation that was
                // already rejected.
                if (advertised != null && !attempted.contains(advertised)) {
                    candidate = advertised;
                    break;
                }
                environment.pause(200);
            }
            if (!environment.active()) return failure("CLAIM_CANCELLED");
            if (candidate == null) return failure("INVITATION_REFRESH_TIMEOUT");
        }
        return failure("CLAIM_CANCELLED");
    }

    private static JSONObject failure(String reason) throws JSONException {
        return new JSONObject().put("ok", false).put("reason", reason);
    }
}
