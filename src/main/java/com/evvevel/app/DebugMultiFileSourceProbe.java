/*
 * Runs a session that publishes one local media file through a MediaStreamServer and has each of
 * several logical targets claim, start and watch playback of it on a single peer, then stops and
 * releases every target before the session is reported finished. run drives the phases in order:
 * it claims targets one at a time, starts the claimed ones in parallel on the session pool, and
 * then polls status every 750 ms while the session is active; it ends in stop from a finally
 * block. Session holds the state shared by the worker and the pool tasks, in volatile fields and a
 * copy-on-write target list. snapshot turns that state into a JSON report. The command entry
 * point, as written, returns a failed INVALID_SCOPE result without creating a session.
 */
package com.evvevel.app;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DebugMultiFileSourceProbe {
    private static Session current;

    // The probe is not available in this build.
    static synchronized JSONObject command(Intent request) throws Exception {
        return result(false, "INVALID_SCOPE");
    }

    /**
     * Worker body for one session. Any exception, LinkageError or OutOfMemoryError marks the
     * session FAILED with the error's simple class name. stop runs on every exit, including the
     * early return and a normal exit when the session stops being active.
     */
    private static void run(Session session) {
        try {
            session.server = new MediaStreamServer();
            session.offer = session.server.publish(session.file);
            // Claims run one at a time, and the early return skips starting and observing once the
            // session is inactive. A claim that throws, for example when the presence schema does
            // not match, fails the whole session.
            for (Target target : session.targets) {
                if (!active(session)) return;
                claim(session, target);
            }
            // Only targets that received a controller token are started. Rejected claims leave
            // token null and are skipped here.
            RelayParallelDispatch.run(session.pool, session.targets, target -> {
                if (active(session) && target.token != null) start(session, target);
            });
            session.state = "OBSERVING";
            while (active(session)) {
                RelayParallelDispatch.run(session.pool, session.targets,
                        target -> observe(session, target));
                // ready is recounted from the targets' playing flags each round. For example, 17
                // playing targets set the boundary marker, and nothing in this loop clears it
                // again.
                int playing = 0;
                for (Target target : session.targets) if (target.playing) playing++;
                session.ready = playing;
                if (playing > 16) {
                    session.boundary = "BEYOND_SIXTEEN_PLAYING";
                }
                // An interrupt ends the observe loop; stop then clears the interrupt flag while it
                // waits and restores it at the end.
                try {
                    Thread.sleep(750);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } catch (Exception | LinkageError | OutOfMemoryError e) {
            session.error = e.getClass().getSimpleName();
            session.state = "FAILED";
        } finally {
            stop(session);
        }
    }

    /**
     * The session is active until stop flags it, the application reports stopped, or the
     * elapsed-real-time clock reaches the expiry fixed at construction.
     */
    private static boolean active(Session session) {
        return !session.stopping && !FlexGoApplication.stopped() &&
                SystemClock.elapsedRealtime() < session.expires;
    }

    /**
     * Reads the peer's presence, requires an exact schema match, then posts the presence
     * invitation to claim playback in mirror mode. A rejected claim records the reason, defaulting
     * to CLAIM_FAILED, and leaves token null. An accepted claim stores the controller token,
     * lease, receiver installation and generation that retire sends back later.
     */
    private static void claim(Session session, Target target) throws Exception {
        target.state = "CLAIMING";
        JSONObject presence = RelayNetworkClient.jsonOwned(session.peer, "GET",
                "/api/presence", null, null, 1500, session.work);
        if (!"flexgo-presence/1".equals(presence.optString("schema"))) {
            throw new IOException("presence unavailable");
        }
        // claimAttempted is set only after presence succeeds. This lets retire tell a target that
        // never sent a claim apart from one whose claim outcome is unknown.
        target.claimAttempted = true;
        JSONObject claim = RelayNetworkClient.jsonOwned(session.peer, "POST",
                "/api/peer/claim-playback", null, new JSONObject()
                        .put("invitation", presence.optString("identity_invitation"))
                        .put("mode", "mirror"), session.work);
        if (!claim.optBoolean("ok")) {
            target.claimRejected = true;
            target.reason = claim.optString("reason", "CLAIM_FAILED");
            target.state = "REJECTED";
            return;
        }
        target.token = claim.optString("controller");
        target.lease = claim.optString("peer_release_lease");
        target.installation = claim.optString("receiver_installation");
        target.generation = claim.optString("receiver_generation");
        target.state = "CLAIMED";
    }

    /**
     * Offers the published file using a URL built from the presence's _control_local value, then
     * asks the peer to start the offered file in mirror mode, targeting itself, with looping
     * video. Failures are recorded on the target instead of thrown, so one failing target does not
     * stop the other parallel tasks.
     */
    private static void start(Session session, Target target) {
        try {
            JSONObject presence = RelayNetworkClient.jsonOwned(session.peer, "GET",
                    "/api/presence", null, null, 1000, session.work);
            // Any kind other than video is offered with a png suffix.
            String suffix = session.kind.equals("video") ? ".mp4" : ".png";
            JSONObject offer = RelayNetworkClient.jsonOwned(session.peer, "POST",
                    "/api/stream/offer", target.token, new JSONObject()
                            .put("url", session.offer.url(presence.getString("_control_local")))
                            .put("kind", session.kind)
                            .put("length", session.file.length())
                            .put("suffix", suffix), session.work);
            if (!offer.optBoolean("ok")) throw new IOException("stream offer rejected");
            target.file = offer.getString("file");
            // startAttempted is set before the start request is sent. If the outcome is lost,
            // retire can still recover the request id through status.
            target.startAttempted = true;
            JSONObject start = RelayNetworkClient.jsonOwned(session.peer, "POST", "/api/start",
                    target.token, new JSONObject()
                            .put("mode", "mirror")
                            .put("targets", new JSONArray().put(session.peer))
                            .put("kind", session.kind)
                            .put("file", target.file)
                            .put("video_mode", "loop"),
                    session.work);
            if (!start.optBoolean("ok")) {
                target.state = "FAILED";
                target.reason = start.optString("reason");
                return;
            }
            // getLong throws when request_id is absent. The catch then marks the target UNKNOWN
            // with its id still 0.
            target.id = start.getLong("request_id");
            target.state = "REQUESTED";
        } catch (Exception e) {
            target.state = "UNKNOWN";
            target.reason = e.getClass().getSimpleName();
        }
    }

    /**
     * Skips targets without a positive request id. A status carrying a different request_id only
     * sets REQUEST_CHANGED and leaves state and playing as they were. For images, playing means
     * the peer state is IMAGE_LOADED; for other kinds it is the peer's video_playing flag. Any
     * error clears playing.
     */
    private static void observe(Session session, Target target) {
        if (target.id <= 0 || !active(session)) return;
        try {
            JSONObject status = RelayNetworkClient.jsonOwned(session.peer, "GET", "/api/status",
                    target.token, null, 1000, session.work);
            if (status.optLong("request_id") != target.id) {
                target.reason = "REQUEST_CHANGED";
                return;
            }
            target.state = status.optString("state");
            target.reason = status.optString("reason");
            target.playing = session.kind.equals("image")
                    ? "IMAGE_LOADED".equals(target.state)
                    : status.optBoolean("video_playing");
        } catch (Exception e) {
            target.reason = e.getClass().getSimpleName();
            target.playing = false;
        }
    }

    private static void stop(Session session) {
        // Setting stopping first makes active false, so pending start and observe tasks return
        // early. Cancelling the work scope aborts their outstanding requests.
        session.stopping = true;
        session.work.cancel();
        if (session.offer != null) session.offer.close();
        try {
            if (session.server != null) session.server.close();
        } catch (IOException ignored) {
            session.error = "SOURCE_CLOSE_UNKNOWN";
        }
        // The session pool gets up to eight seconds to drain. The same deadline also bounds the
        // whole cleanup below.
        session.pool.shutdownNow();
        // Thread.interrupted clears this thread's interrupt flag so the waits and sleeps below are
        // not cut short; the flag is restored at the end.
        boolean interrupted = Thread.interrupted();
        long deadline = SystemClock.elapsedRealtime() + 8_000;
        while (!session.pool.isTerminated() && SystemClock.elapsedRealtime() < deadline) {
            try {
                session.pool.awaitTermination(20, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
        }
        // True only if the old pool terminated, the work scope has nothing in flight, and no
        // cancellation failed.
        session.oldWorkQuiet = session.pool.isTerminated() &&
                session.work.inFlight() == 0 && !session.work.cancellationFailed();
        // Retirement uses a fresh pool sized to the target count, at least one, and a separate
        // control scope, because the session's work scope is already cancelled.
        ExecutorService pool = RelayParallelDispatch.pool(
                Math.max(1, session.targets.size()));
        RelayNetworkClient.ControlScope cleanup = new RelayNetworkClient.ControlScope();
        try {
            RelayParallelDispatch.run(pool, session.targets,
                    target -> retire(session, target, deadline, cleanup));
        } finally {
            pool.shutdownNow();
            cleanup.cancel();
            // Waits within the same deadline for the cleanup tasks to finish and for the media
            // server to report quiescent.
            while ((!pool.isTerminated() ||
                    (session.server != null && !session.server.quiescent())) &&
                    SystemClock.elapsedRealtime() < deadline) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }
            // retired stays true only if every target was confirmed released; an empty target list
            // counts as retired.
            boolean retired = true;
            for (Target target : session.targets) retired &= target.released;
            session.cleanupQuiet = retired && pool.isTerminated() &&
                    cleanup.inFlight() == 0 && !cleanup.cancellationFailed() &&
                    session.oldWorkQuiet &&
                    (session.server == null || session.server.quiescent());
            // Only a fully quiet cleanup marks the session CLOSED and ends the source
            // registration. Otherwise the session stays CLEANUP_UNKNOWN and those two calls are
            // skipped.
            session.finished = session.cleanupQuiet;
            session.state = session.finished ? "CLOSED" : "CLEANUP_UNKNOWN";
            if (session.finished) {
                RelayControlServer.endSource(session);
                FlexGoApplication.outgoing(session, false);
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Releases one target's claim within the shared deadline. released is set only when the peer's
     * receipt matches what the target holds.
     */
    private static void retire(Session session, Target target, long deadline,
                               RelayNetworkClient.ControlScope cleanup) {
        // Without a token nothing was leased. The target counts as released if no claim was sent
        // or the peer rejected it, but not if the claim's outcome is unknown.
        if (target.token == null) {
            target.released = !target.claimAttempted || target.claimRejected;
            return;
        }
        try {
            // A start that was sent but never returned an id is recovered from status, but only
            // when status reports the same media kind. A negative id is clamped to 0 and so skips
            // the stop step.
            if (target.id <= 0 && target.startAttempted) {
                JSONObject status = RelayNetworkClient.jsonOwned(session.peer, "GET",
                        "/api/status", target.token, null, 1000, cleanup);
                if (session.kind.equals(status.optString("kind"))) {
                    target.id = Math.max(0, status.optLong("request_id"));
                }
            }
            // The stop request is best effort. The poll afterwards requires both the same
            // request_id and activity_closed before the media counts as closed.
            if (target.id > 0) {
                try {
                    RelayNetworkClient.jsonOwned(session.peer, "POST", "/api/stop",
                            target.token, new JSONObject().put("request_id", target.id),
                            1000, cleanup);
                } catch (Exception ignored) {
                }
                // Poll until the activity is closed or the deadline passes, even if the stop request failed.
                while (SystemClock.elapsedRealtime() < deadline) {
                    JSONObject status = RelayNetworkClient.jsonOwned(session.peer, "GET",
                            "/api/status", target.token, null, 1000, cleanup);
                    if (status.optLong("request_id") == target.id &&
                            status.optBoolean("activity_closed")) {
                        target.mediaClosed = true;
                        break;
                    }
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException ignored) {
                    }
                }
                // If the activity was not seen closed before the deadline, no release is sent and
                // released stays false.
                if (!target.mediaClosed) return;
            }
            // The lease and the target's own nonce are compared against the receipt below. The
            // receiver installation and generation are checked only if the process reports it was
            // retired.
            JSONObject release = new JSONObject()
                    .put("request_id", target.id).put("lease_id", target.lease)
                    .put("cleanup_nonce", target.nonce)
                    .put("receiver_installation", target.installation)
                    .put("receiver_generation", target.generation);
            JSONObject result = RelayNetworkClient.jsonOwned(session.peer, "POST",
                    "/api/live/receiver/release", target.token, release, 1000, cleanup);
            // Raw values go through exactTrue and exactRequestId instead of optBoolean or optLong.
            // The receipt must also confirm both lease_released and media_closed.
            target.released = PeerReleaseReceipts.confirms(
                    PeerReleaseReceipts.exactTrue(result.opt("ok")),
                    result.optString("schema"), result.optString("state"), target.lease,
                    result.optString("lease_id"), target.id,
                    PeerReleaseReceipts.exactRequestId(result.opt("request_id")),
                    target.nonce, result.optString("cleanup_nonce"),
                    result.optString("receipt_id"),
                    PeerReleaseReceipts.exactTrue(result.opt("lease_released")),
                    PeerReleaseReceipts.exactTrue(result.opt("media_closed")));
            // A receiver_process_retired field that is present but not a JSON boolean, such as the
            // string "true", voids the release.
            if (result.has("receiver_process_retired") &&
                    !(result.opt("receiver_process_retired") instanceof Boolean)) {
                target.released = false;
            }
            // When the receiver reports its process retired, the installation and generations must
            // also be confirmed, and the && keeps an earlier false.
            if (result.optBoolean("receiver_process_retired")) {
                target.released = ReceiverProcessRetirement.confirms(target.installation,
                        target.generation, result.optString("receiver_installation"),
                        result.optString("retired_receiver_generation"),
                        result.optString("receiver_generation")) && target.released;
            }
        } catch (Exception e) {
            // Any exception records a RETIREMENT_UNKNOWN_ reason carrying the exception's class
            // name.
            target.reason = "RETIREMENT_UNKNOWN_" + e.getClass().getSimpleName();
        }
    }

    /**
     * Builds the report with one entry per target plus session-wide fields. boundary_17 carries
     * the marker that run sets when more than sixteen targets were playing.
     */
    private static JSONObject snapshot(Session session) throws JSONException {
        JSONArray targets = new JSONArray();
        for (Target target : session.targets) {
            targets.put(new JSONObject().put("request_id", target.id)
                    .put("state", target.state).put("reason", target.reason)
                    .put("playing", target.playing)
                    .put("media_closed", target.mediaClosed)
                    .put("lease_released", target.released));
        }
        return result(true, session.state).put("request_id", session.id)
                .put("logical_sources", session.targets.size())
                .put("ready_count", session.ready).put("receiver", session.peer)
                .put("boundary_17", session.boundary)
                .put("error_class", session.error).put("finished", session.finished)
                .put("old_work_quiescent", session.oldWorkQuiet)
                .put("cleanup_quiescent", session.cleanupQuiet)
                .put("targets", targets)
                .put("scope", "DUMP_ONLY_ONE_PHYSICAL_SOURCE_WITH_INDEPENDENT_" +
                        "LOGICAL_CONTROLLERS_NOT_16_HUMANS");
    }

    private static JSONObject result(boolean ok, String state) throws JSONException {
        return new JSONObject().put("ok", ok).put("state", state);
    }

    private DebugMultiFileSourceProbe() {
    }

    /**
     * State for one run: fixed parameters plus fields written by the worker and pool threads,
     * which is why most mutable fields are volatile.
     */
    private static final class Session {
        final long id;
        final String nonce;
        final String peer;
        final String kind;
        final File file;
        MediaStreamServer.Offer offer;
        MediaStreamServer server;
        Thread worker;
        final ExecutorService pool;
        final RelayNetworkClient.ControlScope work = new RelayNetworkClient.ControlScope();
        final long expires;
        /**
         * Copy-on-write so the worker, pool tasks and snapshot can iterate concurrently. All
         * targets are added in the constructor.
         */
        final List<Target> targets = new CopyOnWriteArrayList<>();
        volatile boolean stopping;
        volatile boolean finished;
        volatile boolean oldWorkQuiet;
        volatile boolean cleanupQuiet;
        volatile String state = "PREPARING";
        volatile String error = "none";
        volatile String boundary = "NOT_CHECKED";
        volatile int ready;

        Session(long id, String nonce, String peer, String kind, File file,
                int count, long lifetime) {
            this.id = id;
            this.nonce = nonce;
            this.peer = peer;
            this.kind = kind;
            this.file = file;
            // elapsedRealtime counts milliseconds, so a lifetime of 60000 expires one minute after
            // construction.
            this.expires = SystemClock.elapsedRealtime() + lifetime;
            this.pool = RelayParallelDispatch.pool(count);
            for (int index = 0; index < count; index++) targets.add(new Target());
        }
    }

    /**
     * Per-controller state. id stays 0 until the peer returns a request id. nonce is the 32 hex
     * characters of a random UUID with its dashes removed.
     */
    private static final class Target {
        final String nonce = UUID.randomUUID().toString().replace("-", "");
        volatile long id;
        volatile boolean claimAttempted;
        volatile boolean claimRejected;
        volatile boolean startAttempted;
        volatile boolean mediaClosed;
        volatile boolean released;
        volatile boolean playing;
        volatile String state = "NEW";
        volatile String reason = "none";
        volatile String token;
        volatile String lease;
        volatile String installation;
        volatile String generation;
        volatile String file;
    }
}
