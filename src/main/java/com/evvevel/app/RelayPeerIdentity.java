/*
 * Keeps at most one peer identity session at a time in `current`, with every read and write of it
 * done under LOCK. `begin` spends a pairing invitation and creates the session. It then posts
 * `startOnMain` to the main looper and arms a lease timer. `status`, `stop` and `release` are
 * accepted only from the credential that began the session. `expire` stops a session left
 * untouched for the lease, then retries every two seconds until the stop is confirmed, which
 * clears the slot. `claimPlayback` is a separate path: it claims the peer controller through
 * either an accepted screen request or a one-time invitation.
 */
package com.evvevel.app;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

final class RelayPeerIdentity {
    /**
     * A session not touched by `status` or `stop` for this long is stopped by `expire`.
     */
    private static final long LEASE_MS = 30_000L;
    /**
     * Guards `current`, the mutable fields of every Session and all use of PAIRING.
     */
    private static final Object LOCK = new Object();
    private static final RelayPairing PAIRING = new RelayPairing();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * While non-null, `begin` answers PEER_BUSY; only `release` or a confirmed retrying stop sets
     * it back to null.
     */
    private static Session current;

    /**
     * The state goes REQUESTED, then DISPATCHING, then VIEW_CREATED or FAILED, and later
     * STOP_REQUESTED, CLOSED or CLEANUP_UNKNOWN. The non-final fields are changed only under LOCK.
     */
    private static final class Session {
        final String owner;
        final long requestId;
        final int number;
        final boolean prepareVideo;
        String state = "REQUESTED", reason = "none", identityEpoch;
        boolean stopRequested;
        /**
         * Holds the elapsedRealtime of creation or of the last authorized `status` or `stop`;
         * `expire` measures the lease from it.
         */
        long touched;
        Session(String owner, long requestId, int number, boolean prepareVideo) {
            this.owner = owner; this.requestId = requestId; this.number = number;
            this.prepareVideo = prepareVideo; this.touched = SystemClock.elapsedRealtime();
        }
    }

    private RelayPeerIdentity() {}

    /**
     * Yields null, so no invitation is advertised, while the receiver is unreachable, the device
     * is sending or the wall is busy.
     */
    static String advertisedInvitation() {
        if (!MainActivity.receiverReachable() || RelayControlServer.advertisedSending()
                || RelayControlServer.wallBusy()) {
            return null;
        }
        synchronized (LOCK) {
            return PAIRING.invitationOrIssue();
        }
    }

    static JSONObject begin(String invitation, int number, long requestId) {
        return begin(invitation, number, requestId, false);
    }

    /**
     * The checks run in a fixed order, and the first one that fails names the reason.
     */
    static JSONObject begin(String invitation, int number, long requestId, boolean prepareVideo) {
        synchronized (LOCK) {
            // The number must be in 1 to 512 inclusive, so 0 or 513 gives INVALID_IDENTITY;
            // requestId must be positive.
            if (number < 1 || number > 512 || requestId <= 0) return failure("INVALID_IDENTITY");
            if (RelayControlServer.advertisedSending()) return failure("DEVICE_SENDING");
            if (RelayControlServer.wallBusy()) return failure("WALL_BUSY");
            if (!MainActivity.receiverReachable()) return failure("ACTIVITY_UNAVAILABLE");
            if (current != null) return failure("PEER_BUSY");
            // The credential returned here becomes the session owner that later calls must
            // present.
            String peer = PAIRING.claim(invitation);
            if (peer == null) return failure("INVITATION_INVALID");
            PAIRING.revoke();                  // immediate one-time spend
            RelayBeacon.changed();             // replacement is advertised in the response
            Session session = new Session(peer, requestId, number, prepareVideo);
            current = session;
            // If the main looper refuses the post, the slot is freed again; the invitation was
            // already revoked, so it stays spent.
            if (!MAIN.post(() -> startOnMain(session))) {
                current = null; PAIRING.revoke();
                return failure("DISPATCH_FAILED");
            }
            // The timer is armed only after dispatch was accepted; `expire` re-arms itself while
            // the session keeps being touched.
            MAIN.postDelayed(() -> expire(session), LEASE_MS);
            try {
                return new JSONObject().put("ok", true).put("state", "REQUESTED")
                        .put("peer_token", peer).put("request_id", requestId)
                        .put("next_identity_invitation", PAIRING.invitationOrIssue());
            } catch (org.json.JSONException exception) { return failure("ENCODING_FAILED"); }
        }
    }

    static JSONObject claimPlayback(String peerToken) {
        return claimPlayback(peerToken, "mirror");
    }

    static JSONObject claimPlayback(String peerToken, String controller) {
        return claimPlayback(peerToken, controller, null);
    }

    /**
     * For a mirror controller with an accepted screen request, the expiry, sending and invitation
     * checks are skipped; every other caller needs a valid invitation.
     */
    static JSONObject claimPlayback(String peerToken, String controller, String proofSession) {
        synchronized (LOCK) {
            if (!ReceiverOccupancy.valid(controller))
                return failure("INVALID_MODE");
            if (RelayControlServer.wallBusy())
                return failure("WALL_BUSY");
            if (!MainActivity.receiverReachable())
                return failure("ACTIVITY_UNAVAILABLE");
            boolean accepted = "mirror".equals(controller)
                    && ScreenRequests.takeAccepted(peerToken, proofSession);
            // An unaccepted token that DiscoveryWire recognises is refused as expired and is never
            // tried as an invitation.
            if (!accepted && DiscoveryWire.identity(peerToken))
                return failure("REQUEST_EXPIRED");
            if (!accepted && RelayControlServer.advertisedSending())
                return failure("DEVICE_SENDING");
            if (!accepted && PAIRING.claim(peerToken) == null)
                return failure("INVITATION_INVALID");
            try {
                // A null previous controller means the device could not be claimed.
                String previous = RelayControlServer.claimPeerController(
                        controller, proofSession, accepted);
                return previous == null
                        ? failure("DEVICE_BUSY")
                        : new JSONObject().put("ok", true)
                        .put("state", "CLAIMED").put("controller", previous)
                        .put("presentation", "UNKNOWN");
            } catch (org.json.JSONException exception) {
                return failure("ENCODING_FAILED");
            } finally {
                if (!accepted) {
                    PAIRING.revoke();
                }
                RelayBeacon.changed();
            }
        }
    }

    /**
     * Runs on the main thread. When the mirror room is inactive, home is not in front and a room
     * is available, it hands off to ReceiverForeground.raise and returns. The second callback
     * re-enters this method, and the third marks the session FAILED.
     */
    private static void startOnMain(Session session) {
        if (!MirrorRoom.active() && !MainActivity.receiverHomeForeground()
                && MainActivity.mirrorRoomAvailable()) {
            ReceiverForeground.raise(MainActivity.appContext(),
                    () -> { synchronized (LOCK) { return current == session
                            && !session.stopRequested; } },
                    () -> startOnMain(session), () -> {
                synchronized (LOCK) {
                    if (current == session && !session.stopRequested) {
                        session.state = "FAILED";
                        session.reason = "RECEIVER_WINDOW_UNAVAILABLE";
                    }
                }
            });
            return;
        }
        // If a stop or a replacement arrived before dispatch, nothing has been started yet, so it
        // returns without calling MainActivity.
        synchronized (LOCK) { if (current != session || session.stopRequested) return;
            session.state = "DISPATCHING"; }
        // This call runs outside LOCK. A missing "ok" counts as refused because of the false
        // default.
        JSONObject result = MainActivity.debugRelayPeerIdentityStart(
                session.number, session.requestId);
        boolean accepted = result.optBoolean("ok", false);
        String epoch = result.optString("identity_epoch", null);
        boolean lost;
        synchronized (LOCK) {
            lost = current != session || session.stopRequested;
            // The epoch is kept even while stopping, as long as the session is still current, so a
            // queued `stopOnMain` can close that view.
            if (current == session && accepted) session.identityEpoch = epoch;
            // When the session was lost, its state is left alone so that STOP_REQUESTED or a later
            // state stands.
            if (!lost) {
                session.state = accepted ? "VIEW_CREATED" : "FAILED";
                session.reason = accepted ? "none"
                        : result.optString("state", "UNKNOWN");
            }
        }
        // If the start succeeded after the session was stopped or replaced, the new view is torn
        // down at once using its own epoch.
        if (lost && accepted) {
            MainActivity.debugRelayIdentityStop(session.requestId, epoch);
            return;
        }
        // Prewarming is posted as its own task and re-checked under LOCK, so a stop that lands in
        // between cancels it.
        if (accepted && session.prepareVideo) {
            MAIN.post(() -> {
                synchronized (LOCK) {
                    if (current != session || session.stopRequested) {
                        return;
                    }
                }
                Media3WallFileVideoPlayer.prewarmForWall(
                        MainActivity.appContext());
            });
        }
    }

    static JSONObject status(String owner) {
        synchronized (LOCK) {
            if (!authorized(owner)) return failure("PEER_AUTH_REQUIRED");
            // Each authorized status poll extends the lease.
            current.touched = SystemClock.elapsedRealtime();
            try { return new JSONObject().put("ok", true).put("state", current.state)
                    .put("request_id", current.requestId).put("number", current.number)
                    .put("reason", current.reason).put("presentation", "UNKNOWN"); }
            catch (org.json.JSONException exception) { return failure("ENCODING_FAILED"); }
        }
    }

    /**
     * Needs the owner credential and the matching request id; a repeated stop on a CLOSED session
     * just reports CLOSED.
     */
    static JSONObject stop(String owner, long requestId) {
        synchronized (LOCK) {
            if (!authorized(owner) || current.requestId != requestId)
                return failure("PEER_IDENTITY_MISMATCH");
            current.touched = SystemClock.elapsedRealtime();
            if ("CLOSED".equals(current.state)) return success("CLOSED");
            current.stopRequested = true;
            Session session = current;
            // Posted with retry false, so a successful stop leaves the session current until the
            // owner calls `release`.
            if (!MAIN.post(() -> stopOnMain(session, false)))
                return failure("DISPATCH_FAILED");
            session.state = "STOP_REQUESTED";
            return success("STOP_REQUESTED");
        }
    }

    /**
     * A stop counts as closed when there is no epoch, when the stop call returns ok, or when the
     * status probe shows no identity or a view from another request. With retry, a closed result
     * frees the slot and an unclosed one tries again in 2 s.
     */
    private static void stopOnMain(Session session, boolean retry) {
        String epoch;
        synchronized (LOCK) {
            if (current != session) return;
            session.stopRequested = true; epoch = session.identityEpoch;
        }
        // A null epoch means this session never had a view accepted, so there is nothing to stop.
        boolean closed = epoch == null ||
                MainActivity.debugRelayIdentityStop(session.requestId, epoch).optBoolean("ok");
        if (!closed) {
            // Closed when nothing is identifying, or the view now belongs to another request.
            org.json.JSONObject status = MainActivity.debugRelayIdentityStatus();
            String state = status.optString("state", "ACTIVITY_UNKNOWN");
            closed = "NOT_IDENTIFYING".equals(state)
                    || ("VIEW_CREATED".equals(state) && status.optLong("request_id", 0) != session.requestId);
        }
        // This re-check is needed because the session may have been released while the
        // MainActivity calls ran outside LOCK.
        synchronized (LOCK) {
            if (current != session) return;
            session.state = closed ? "CLOSED" : "CLEANUP_UNKNOWN";
            session.reason = closed ? "none" : "IDENTITY_STILL_PRESENT_OR_BACKGROUND";
            if (retry && closed) { current = null; RelayBeacon.changed(); }
            else if (retry) MAIN.postDelayed(() -> stopOnMain(session, true), 2_000L);
        }
    }

    static JSONObject release(String owner, long requestId) {
        synchronized (LOCK) {
            if (!authorized(owner) || current.requestId != requestId)
                return failure("PEER_IDENTITY_MISMATCH");
            // Release is allowed only from a settled state, CLOSED or FAILED; any other state
            // returns PEER_NOT_CLOSED.
            if (!"CLOSED".equals(current.state) && !"FAILED".equals(current.state))
                return failure("PEER_NOT_CLOSED");
            current = null; RelayBeacon.changed(); return success("RELEASED");
        }
    }

    /**
     * For example, with the last touch 20 s ago, remaining is 10 000 ms and the timer re-arms for
     * 10 s. With the last touch 31 s ago, remaining is -1 000, so the session stops with retry.
     */
    private static void expire(Session session) {
        synchronized (LOCK) {
            if (current != session) return;
            long remaining = LEASE_MS - (SystemClock.elapsedRealtime() - session.touched);
            if (remaining > 0) { MAIN.postDelayed(() -> expire(session), remaining); return; }
            session.stopRequested = true;
        }
        // This is called outside LOCK because `stopOnMain` takes LOCK itself around its
        // MainActivity calls.
        stopOnMain(session, true);
    }

    /**
     * Callers hold LOCK; with no current session every token is refused.
     */
    private static boolean authorized(String token) {
        return current != null && RelayPairing.sameCredential(current.owner, token);
    }

    /** Stops the current identity when content arrives; main thread only. */
    static void incomingContent() {
        // Callers not on the main thread fail at once; with retry false the session stays current
        // until it is released.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper())
            throw new IllegalStateException("MAIN_ONLY");
        Session session;
        synchronized (LOCK) {
            session = current;
            // Content events after the first one are no-ops, because stopRequested is already set.
            if (session == null || session.stopRequested) return;
            session.stopRequested = true;
        }
        stopOnMain(session, false);
    }

    /**
     * Returns {ok:false, reason}, or an empty object if encoding fails.
     */
    private static JSONObject failure(String reason) {
        try { return new JSONObject().put("ok", false).put("reason", reason); }
        catch (org.json.JSONException exception) { return new JSONObject(); }
    }
    /**
     * Returns {ok:true, state, presentation:"UNKNOWN"}.
     */
    private static JSONObject success(String state) {
        try { return new JSONObject().put("ok", true).put("state", state)
                .put("presentation", "UNKNOWN"); }
        catch (org.json.JSONException exception) { return new JSONObject(); }
    }
}
