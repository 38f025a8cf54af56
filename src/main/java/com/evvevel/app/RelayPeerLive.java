/*
 * Tracks one live media session per owner in SESSIONS, and keeps an ended session until
 * `forgetClosed` drops it. `begin` validates the start message and parses its endpoint outside the
 * lock. Under the lock it rechecks authorization, reserves the device through admitPeerMedia and
 * records the session, then calls MirrorRoom.begin. `started` and `stopped` report the outcomes of
 * a dispatched start or stop, and each failure or close ends in peerMediaClosed to return the
 * reservation. `reroute` moves a session only to a higher endpoint generation, while `stop` and
 * `expired` dispatch MirrorRoom.stop. Calls into MirrorRoom run outside LOCK, so each result is
 * re-checked against the map before it is committed.
 */
package com.evvevel.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

final class RelayPeerLive {
    private static final Object LOCK = new Object();
    /**
     * Keyed by owner, so each owner has one session; a newer begin replaces the entry and
     * `forgetClosed` removes it.
     */
    private static final LinkedHashMap<String, Session> SESSIONS =
            new LinkedHashMap<>();
    private static final Handler MAIN =
            new Handler(Looper.getMainLooper());

    /**
     * The non-final fields are read and written under LOCK.
     */
    private static final class Session {
        final String owner;
        final long id;
        final String mode;
        final String host;
        final String code;
        RelayMediaEndpoint endpoint;
        String state = "REQUESTED";
        String reason = "none";
        /**
         * Holds the raw value from the start message; it counts only where LiveMeeting.valid
         * accepts it.
         */
        String conversation;
        /**
         * This is set only in mirror mode; `status` then reports MirrorRoom.liveLifecycle instead
         * of MirrorRoom.status.
         */
        boolean lifecycleOnly;
        boolean stopRequested;
        Session(String owner, long id, String mode, String host, String code) {
            this.owner = owner;
            this.id = id;
            this.mode = mode;
            this.host = host;
            this.code = code;
            // Default endpoint until a start message has been parsed.
            this.endpoint = new RelayMediaEndpoint(host, 48_765, 0);
        }
    }

    private RelayPeerLive() { }

    static JSONObject begin(String owner, JSONObject message, String localHost) {
        if (!RelayControlServer.peerControllerAuthorized(owner))
            return failure("PEER_AUTH_REQUIRED");
        // A null message gives empty host and code and id 0, so it fails as INVALID_SOURCE before
        // the message is read directly below.
        String host = message == null ? "" : message.optString("host", "");
        String code = message == null ? "" : message.optString("code", "");
        // When the message has no mode, it falls back to the controller's current peer mode.
        String mode = message == null ? null : message.optString("mode",
                RelayControlServer.peerMode(owner));
        long id = message == null ? 0L : message.optLong("request_id", 0L);
        // Code must be exactly six digits, so "12345" and "12a456" fail. The host must match a
        // unicast local host.
        if (id <= 0 || !code.matches("[0-9]{6}") || !LanIp.unicast(localHost)
                || !LanIp.sameHost(host, localHost)) {
            return failure("INVALID_SOURCE");
        }
        if (!"mirror".equals(mode) && !"wall".equals(mode))
            return failure("INVALID_MODE");
        WallProtocol.Assignment assignment;
        try {
            assignment = WallProtocol.startAssignment(mode, message);
        } catch (org.json.JSONException exception) {
            return failure("INVALID_LAYOUT");
        }
        RelayMediaEndpoint endpoint;
        try {
            endpoint = RelayMediaEndpoint.parse(message, localHost);
        } catch (Exception exception) {
            return failure("INVALID_MEDIA_ENDPOINT");
        }
        Session session;
        synchronized (LOCK) {
            // Revalidate under the lock before reserving the device.
            if (!RelayControlServer.peerControllerAuthorized(owner))
                return failure("PEER_AUTH_REQUIRED");
            Session existing = SESSIONS.get(owner);
            if (existing != null) {
                // An identical retry that is not stopping gets the current state back without a
                // second dispatch.
                if (existing.id == id && !existing.stopRequested
                        && existing.mode.equals(mode)
                        && existing.host.equals(localHost)
                        && existing.code.equals(code)
                        && existing.endpoint.same(endpoint)) {
                    return success(existing.state, id);
                }
                // Any other request is refused while the old session is active, which includes
                // CLEANUP_UNKNOWN. It is also refused when its id is not newer: with an old FAILED
                // id 7, a new id 7 is stale but id 8 replaces it.
                if (active(existing) || id <= existing.id)
                    return failure("LIVE_BUSY_OR_STALE");
            }
            // Reserve the device before dispatching to MirrorRoom.
            if (!RelayControlServer.admitPeerMedia(
                    owner, id, mode, localHost)) {
                return failure("DEVICE_BUSY");
            }
            session = new Session(owner, id, mode, localHost, code);
            session.endpoint = endpoint;
            // The message is non-null here because a positive id was required.
            session.conversation = message.optString("conversation");
            session.lifecycleOnly = "mirror".equals(mode)
                    && message.optBoolean("live_lifecycle_only");
            SESSIONS.put(owner, session);
        }
        // Runs outside LOCK; the session is already in the map, so `started`, `stop` or `stopped`
        // may act on it meanwhile.
        JSONObject started = MirrorRoom.begin(
                MainActivity.appContext(), owner, id, localHost,
                code, endpoint, assignment,
                message.optString("live_opening_key"),
                message.optLong("live_opening_pts"),
                message.optLong("live_opening_show_ns"),
                message.optLong("live_click_us"));
        // On success it reports whatever state the session has now, which `started` may already
        // have advanced.
        if (started.optBoolean("ok", false))
            synchronized (LOCK) {
                JSONObject result = success(session.state, id);
                try {
                    result.put("conversation_ready",
                            LiveMeeting.valid(session.conversation));
                } catch (org.json.JSONException ignored) {
                }
                return result;
            }
        // A reason containing UNKNOWN leaves CLEANUP_UNKNOWN and keeps the reservation. Any other
        // reason gives FAILED, or CLOSED if a stop was requested, and releases it; the default
        // "DISPATCH_UNKNOWN" keeps it.
        String reason = started.optString("reason", "DISPATCH_UNKNOWN");
        boolean release = false;
        synchronized (LOCK) {
            // Only update when this is still the owner's current, unfinished session.
            if (SESSIONS.get(owner) == session
                    && !"CLOSED".equals(session.state)
                    && !"CLEANUP_UNKNOWN".equals(session.state)) {
                release = !reason.contains("UNKNOWN");
                session.state = release
                        ? (session.stopRequested ? "CLOSED" : "FAILED")
                        : "CLEANUP_UNKNOWN";
                session.reason = reason;
            }
        }
        if (release) {
            RelayControlServer.peerMediaClosed(owner, id);
        }
        return failure(reason);
    }

    /** Links of active sessions that carry a valid conversation. */
    static List<LiveMeeting.Link> conversations() {
        // Collected under LOCK into a new list that the caller owns.
        ArrayList<LiveMeeting.Link> links = new ArrayList<>();
        synchronized (LOCK) {
            for (Session session : SESSIONS.values()) {
                if (session.stopRequested || !active(session)
                        || !LiveMeeting.valid(session.conversation)) continue;
                links.add(new LiveMeeting.Link(
                        session.host, session.id, session.conversation, false));
            }
        }
        return links;
    }
    static boolean conversationCurrent(LiveMeeting.Link link) {
        // Depends on Link equality, so it is true only when an equal link is among the current
        // ones.
        return conversations().contains(link);
    }

    /**
     * Lets the dispatched start confirm that this exact request is still wanted and still
     * authorized.
     */
    static boolean startCurrent(String owner, long id) {
        synchronized (LOCK) {
            Session session = SESSIONS.get(owner);
            return session != null && session.id == id
                    && !session.stopRequested && active(session)
                    && RelayControlServer.peerControllerAuthorized(owner);
        }
    }

    static void started(String owner, long id, boolean ok, String reason) {
        boolean release = false;
        synchronized (LOCK) {
            Session session = SESSIONS.get(owner);
            // Reports for another id, or for a session already CLOSED or in CLEANUP_UNKNOWN, are
            // ignored.
            if (session == null || session.id != id
                    || "CLOSED".equals(session.state)
                    || "CLEANUP_UNKNOWN".equals(session.state)) return;
            // A requested stop overrides a late start success.
            if (session.stopRequested && ok) return;
            // A failed start returns the reservation right away.
            session.state = ok ? "VIEWER_REQUESTED"
                    : (session.stopRequested ? "CLOSED" : "FAILED");
            session.reason = ok ? "none" : reason;
            release = !ok;
        }
        if (release) {
            RelayControlServer.peerMediaClosed(owner, id);
        }
    }

    /** Moves the session to a newer media endpoint generation. */
    static JSONObject reroute(String owner, JSONObject message, String localHost) {
        // Validation and parsing run under LOCK, MirrorRoom runs outside it, and the commit runs
        // under LOCK again.
        Session session;
        RelayMediaEndpoint endpoint;
        synchronized (LOCK) {
            session = SESSIONS.get(owner);
            if (session == null || message == null || session.id != message.optLong("request_id")
                    || session.stopRequested || !session.host.equals(localHost)
                    || !RelayControlServer.peerControllerAuthorized(owner))
                return failure("LIVE_MISMATCH");
            try {
                endpoint = RelayMediaEndpoint.parse(message, session.host);
            } catch (Exception exception) {
                return failure("INVALID_MEDIA_ENDPOINT");
            }
            // A resent copy of the current endpoint is accepted without asking MirrorRoom.
            if (endpoint.same(session.endpoint)) {
                return success("ROUTE_ALREADY_ACCEPTED", session.id);
            }
            // Reject routes that do not advance the generation.
            if (endpoint.generation <= session.endpoint.generation) {
                // With a current generation of 3, a different route of generation 3 or lower ends
                // here, while 4 goes on to MirrorRoom.
                return failure("STALE_ROUTE_GENERATION");
            }
        }
        // MirrorRoom's reply is returned as is, even when it fails.
        JSONObject result = MirrorRoom.reroute(owner, session.id, endpoint);
        synchronized (LOCK) {
            // Commit only when this is still the same session and MirrorRoom
            // accepted the newer generation.
            if (SESSIONS.get(owner) == session && result.optBoolean("ok")
                    && endpoint.generation > session.endpoint.generation) {
                // The generation is checked again because a concurrent reroute may have committed
                // a newer one while MirrorRoom was working.
                session.endpoint = endpoint;
            }
            return result;
        }
    }

    /**
     * MirrorRoom is queried outside LOCK, between two locked checks.
     */
    static JSONObject status(String owner) {
        Session session;
        synchronized (LOCK) {
            session = SESSIONS.get(owner);
            if (session == null || !RelayControlServer.peerControllerAuthorized(owner))
                return failure("LIVE_NOT_FOUND");
        }
        Object viewer = session.lifecycleOnly
                ? MirrorRoom.liveLifecycle(owner, session.id)
                : MirrorRoom.status(owner, session.id);
        synchronized (LOCK) {
            // Answers not-found if the session was replaced or authorization was lost during the
            // query.
            if (SESSIONS.get(owner) != session
                    || !RelayControlServer.peerControllerAuthorized(owner))
                return failure("LIVE_NOT_FOUND");
            try {
                return success(session.state, session.id)
                        .put("reason", session.reason).put("mode", session.mode)
                        .put("live_lifecycle_only", session.lifecycleOnly)
                        .put("viewer", viewer == null ? JSONObject.NULL : viewer);
            } catch (org.json.JSONException exception) {
                return failure("ENCODING_FAILED");
            }
        }
    }

    static JSONObject stop(String owner, long id) {
        Session session;
        synchronized (LOCK) {
            session = SESSIONS.get(owner);
            if (session == null || session.id != id
                    || !RelayControlServer.peerControllerAuthorized(owner))
                return failure("LIVE_MISMATCH");
            if ("CLOSED".equals(session.state)) return success("CLOSED", id);
            // A FAILED session already gave back its reservation when it failed, so closing it
            // needs no peerMediaClosed.
            if ("FAILED".equals(session.state)) {
                // A failed start has nothing left to stop.
                session.state = "CLOSED";
                session.stopRequested = true;
                return success("CLOSED", id);
            }
            session.stopRequested = true;
            session.state = "STOP_REQUESTED";
        }
        // A refused dispatch leaves the session in STOP_REQUESTED.
        if (!dispatchStop(session)) {
            return failure("STOP_DISPATCH_UNKNOWN");
        }
        synchronized (LOCK) {
            // Reads the state under LOCK, since `stopped` may already have set it to CLOSED.
            return success(session.state, id);
        }
    }

    static void expired(String owner) {
        Session session;
        synchronized (LOCK) {
            session = SESSIONS.get(owner);
            // Missing or settled sessions are skipped, and the result of the dispatch is ignored.
            if (session == null || !active(session)) return;
            session.stopRequested = true;
            session.state = "STOP_REQUESTED";
        }
        dispatchStop(session);
    }

    private static boolean dispatchStop(Session session) {
        return MirrorRoom.stop(session.owner, session.id);
    }

    /**
     * STOP_REQUESTED and CLEANUP_UNKNOWN both count as active, so they still block a new `begin`
     * from the same owner.
     */
    private static boolean active(Session session) {
        return !"CLOSED".equals(session.state) && !"FAILED".equals(session.state);
    }

    /** True for any non-terminal session owned by this peer. */
    static boolean ownedActive(String owner) {
        synchronized (LOCK) {
            Session session = SESSIONS.get(owner);
            return session != null && active(session);
        }
    }

    /** True while any session is non-terminal. */
    static boolean anyActive() {
        synchronized (LOCK) {
            for (Session session : SESSIONS.values()) {
                if (active(session)) return true;
            }
            return false;
        }
    }

    /** Drops the owner's session once it is no longer active. */
    static void forgetClosed(String owner) {
        synchronized (LOCK) {
            Session session = SESSIONS.get(owner);
            // Only settled sessions are removed; an active one stays.
            if (session != null && !active(session)) SESSIONS.remove(owner);
        }
    }

    /** Debug probe over active sessions with the given id. */
    static JSONObject debugPip(long id) {
        synchronized (LOCK) {
            Session match = null;
            for (Session session : SESSIONS.values()) {
                if (session.id != id || !active(session)) continue;
                // Two or more active sessions that share the id are ambiguous.
                if (match != null) return failure("LIVE_ID_AMBIGUOUS");
                match = session;
            }
            return failure("LIVE_MISMATCH");
        }
    }

    static JSONObject debugStatus() {
        ArrayList<Session> active = new ArrayList<>();
        synchronized (LOCK) {
            return failure("LIVE_NOT_FOUND");
        }
    }

    static void stopped(String owner, long id, boolean ok) {
        // A failed stop without a reason is recorded as VIEWER_IDENTITY_UNKNOWN.
        stopped(owner, id, ok, ok ? "none" : "VIEWER_IDENTITY_UNKNOWN");
    }

    static void stopped(String owner, long id, boolean ok, String reason) {
        boolean release = false;
        synchronized (LOCK) {
            Session session = SESSIONS.get(owner);
            // A failed report cannot demote a session that is already CLOSED.
            if (session == null || session.id != id
                    || ("CLOSED".equals(session.state) && !ok)) return;
            // Only a confirmed stop returns the reservation; CLEANUP_UNKNOWN keeps it held.
            session.state = ok ? "CLOSED" : "CLEANUP_UNKNOWN";
            session.reason = reason == null ? "UNKNOWN" : reason;
            release = ok;
        }
        if (release) {
            RelayControlServer.peerMediaClosed(owner, id);
        }
    }

    private static JSONObject failure(String reason) {
        try { return new JSONObject().put("ok", false).put("reason", reason); }
        catch (org.json.JSONException exception) { return new JSONObject(); }
    }

    private static JSONObject success(String state, long id) {
        try { return new JSONObject().put("ok", true).put("state", state)
                .put("request_id", id).put("presentation", "UNKNOWN"); }
        catch (org.json.JSONException exception) {
            return failure("ENCODING_FAILED");
        }
    }
}
