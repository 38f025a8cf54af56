/*
 * Runs one wall-identification session at a time, in which each listed address shows its number.
 * begin validates the addresses and builds one target per address, then admits the session under
 * the server admission lock and LOCK, and starts a daemon thread that runs run(). run starts every
 * target: the local device through the main-thread handler and peers by claiming an invitation
 * over HTTP. It then polls peers once a second while the owner keeps renewing the lease through
 * status(). When the session stops, cleanup closes each target and ends in CLOSED or
 * CLEANUP_UNKNOWN; all session and target state is read and written under LOCK.
 */
package com.evvevel.app;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-session number invitation manager. Remote targets are polled while the
 * owner keeps renewing its lease, and cleanup runs once the session stops.
 */
final class RelayWallIdentityCoordinator {
    /**
     * Guards current, nextSession and the mutable Session and Target fields; begin nests it inside
     * RelayControlServer.SESSION_ADMISSION_LOCK, never the other way round.
     */
    private static final Object LOCK = new Object();
    /**
     * Local identity start, stop and status calls are posted here because startSelf and cleanup
     * run on worker threads.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The run loop stops a session whose touched time is older than this; begin, status(owner) and
     * stop renew it, inspect does not.
     */
    private static final long CONTROLLER_LEASE_MS = 20_000L;
    /**
     * Last issued id, pre-incremented so the first session is 1; begin refuses once it reaches
     * Long.MAX_VALUE instead of wrapping.
     */
    private static long nextSession;
    /**
     * Kept after the session closes so status, draft and the playback accessors can still answer;
     * only the next begin replaces it.
     */
    private static Session current;

    /**
     * Progress of one address; number is its 1-based position in the request and
     * expectedInstallation holds the priorInvitations entry for that address, or null.
     */
    private static final class Target {
        final String address, invitation;
        final int number;
        final long requestId;
        final boolean self;
        final String expectedInstallation;
        /**
         * Volatile so lock-free reads such as the peerToken check in startPeer see the latest
         * write; writers still take LOCK.
         */
        volatile String state = "REQUESTED", reason = "none";
        volatile String controlLocal, controlRemote, peerToken, identityEpoch;
        /**
         * These three are not volatile and are only touched while LOCK is held.
         */
        String nextInvitation, preparedVideoReceipt;
        PlaybackStartPlan.Estimate playbackClock;
        Target(String address, String invite, int number, long requestId, boolean local, String expected) {
            this.address = address; invitation = invite; this.number = number; this.requestId = requestId;
            self = local;
            expectedInstallation = expected;
            // A local target has no network link, so its control endpoints are fixed here and
            // status reports control_remote as SELF.
            if (local) { controlLocal = address; controlRemote = "SELF"; }
        }
    }

    /**
     * One identification run; state moves REQUESTED, OBSERVING, STOP_REQUESTED, CLEANING, then
     * CLOSED or CLEANUP_UNKNOWN, and stopping is only ever set to true.
     */
    private static final class Session {
        final long id;
        final String owner;
        final boolean prepareVideo;
        final List<Target> targets;
        final ExecutorService workers;
        String state = "REQUESTED";
        boolean stopping;
        long touched;
        WallLayout.Scene draft;
        long draftRevision;
        Session(long sessionId, String controller, List<Target> list, boolean prepare) {
            id = sessionId; owner = controller; targets = list; touched = SystemClock.elapsedRealtime();
            prepareVideo = prepare;
            // Pool sized to the target count, owned by this session alone and shut down when run
            // ends.
            workers = RelayParallelDispatch.pool(list.size());
        }
    }

    private RelayWallIdentityCoordinator() {}
    static boolean busy() { synchronized (LOCK) { return identifying(); } }
    private static boolean identifying() {
        // A stopping session no longer blocks a new begin, even while its cleanup is still
        // running.
        return current != null && !current.stopping && !"CLOSED".equals(current.state);
    }

    static JSONObject begin(String owner, JSONArray addresses) { return begin(owner, addresses, false); }

    static JSONObject begin(String owner, JSONArray addresses, boolean prepareVideo) {
        return begin(owner, addresses, prepareVideo, Collections.emptyMap());
    }

    /**
     * The shorter overloads default to no video preparation and no prior invitations; any rejected
     * address fails the whole call without creating a session.
     */
    static JSONObject begin(String owner, JSONArray addresses, boolean prepareVideo,
                            Map<String, String> priorInvitations) {
        // Checked again under LOCK, because authorization can be revoked while addresses are being
        // validated.
        if (!RelayControlServer.controllerAuthorized(owner))
            return failure("PAIRING_REQUIRED");
        // Cheap early check; the admission lock below performs the serialized
        // final check.
        if (!RelayControlServer.localCastController(owner)
                && PresenterLiveCoordinator.busyForWallIdentification(owner))
            return failure("LIVE_BUSY");
        // A null or empty list is refused; there is no upper bound here beyond what the pool
        // accepts.
        if (addresses == null || addresses.length() < 1)
            return failure("INVALID_TARGET_COUNT");
        String local = RelayControlServer.localAddress();
        if (local == null) return failure("LOCAL_ADDRESS_UNKNOWN");
        List<Target> targets = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Request ids are base+1, base+2 and so on, e.g. base 5_000 gives 5_001 and 5_002, so they
        // differ per target and move with the clock between sessions; Math.addExact overflow lands
        // in the catch as INVALID_TARGET.
        long base = SystemClock.elapsedRealtimeNanos();
        try {
            for (int i = 0; i < addresses.length(); i++) {
                Object value = addresses.get(i);
                if (!(value instanceof String)) return failure("INVALID_TARGET");
                String address = ((String) value);
                // Duplicates are detected on LanIp's parsed-then-formatted text rather than the
                // raw string, so two spellings of one address count once.
                if (!LanIp.unicast(address) || !seen.add(LanIp.text(LanIp.parse(address))))
                    return failure("INVALID_TARGET");
                boolean self = LanIp.sameRoute(address, local);
                String prior = priorInvitations.get(address);
                // The local device is reached directly and must not carry a prior invitation
                // entry.
                if (self && prior != null) return failure("TARGET_NOT_READY");
                // A peer needs an invitation from RelayBeacon; none means the peer is not yet
                // advertising one.
                String invitation = self ? null : RelayBeacon.identityInvitation(address, prior);
                if (!self && invitation == null) return failure("TARGET_NOT_READY");
                long requestId = Math.addExact(base, i + 1L);
                // Ids must be positive because pollPeer treats a missing request_id as 0 and must
                // never match it.
                if (requestId <= 0L) return failure("REQUEST_ID_UNAVAILABLE");
                targets.add(new Target(address, invitation, i + 1, requestId, self, prior));
            }
        } catch (Exception e) { return failure("INVALID_TARGET"); }
        Session session;
        // Re-runs the busy checks while holding the admission lock, so another coordinator cannot
        // admit a session between check and creation.
        synchronized (RelayControlServer.SESSION_ADMISSION_LOCK) {
            if (!RelayControlServer.localCastController(owner)
                    && (PresenterLiveCoordinator.busyForWallIdentification(owner)
                    || RelayMirrorCoordinator.busy()))
                return failure("DEVICE_BUSY");
            synchronized (LOCK) {
                if (!RelayControlServer.controllerAuthorized(owner))
                    return failure("PAIRING_REQUIRED");
                // Only one session may be identifying; a stopping or closed one is replaced here.
                if (identifying()) return failure("IDENTIFICATION_BUSY");
                if (nextSession == Long.MAX_VALUE) return failure("SESSION_ID_EXHAUSTED");
                session = new Session(++nextSession, owner, targets, prepareVideo);
                current = session;
            }
        }
        // begin returns REQUESTED at once; the daemon thread does the network and UI work and will
        // not keep the process alive.
        Thread thread = new Thread(() -> run(session), "flexgo-wall-identify");
        thread.setDaemon(true);
        thread.start();
        return success("REQUESTED", session.id);
    }

    static JSONObject status(String owner) { return status(owner, true); }

    /** Status that does not renew the controller lease. */
    static JSONObject inspect(String owner) { return status(owner, false); }

    /**
     * A foreign owner or lost authorization reads as not found; the snapshot is built under LOCK
     * so targets and session state agree.
     */
    private static JSONObject status(String owner, boolean renewLease) {
        synchronized (LOCK) {
            if (current == null || !current.owner.equals(owner)
                    || !RelayControlServer.controllerAuthorized(owner)) {
                return failure("IDENTIFICATION_NOT_FOUND");
            }
            // Only status(owner) renews; if the owner stops calling it for over 20 seconds the run
            // loop stops the session.
            if (renewLease) current.touched = SystemClock.elapsedRealtime();
            JSONObject result = new JSONObject();
            JSONArray arr = new JSONArray();
            try {
                for (Target target : current.targets) {
                    // Null control endpoints are written as JSON null so the keys are always
                    // present.
                    arr.put(new JSONObject().put("address", target.address).put("number", target.number)
                            .put("state", target.state).put("reason", target.reason)
                            .put("control_local", target.controlLocal == null ? JSONObject.NULL : target.controlLocal)
                            .put("control_remote", target.controlRemote == null ? JSONObject.NULL : target.controlRemote)
                            .put("presentation", "UNKNOWN"));
                }
                return result.put("ok", true).put("session_id", current.id).put("state", current.state)
                        .put("targets", arr).put("presentation", "UNKNOWN");
            } catch (JSONException e) { return failure("ENCODING_FAILED"); }
        }
    }

    /**
     * Needs matching id, owner and authorization; a CLOSED session answers idempotently.
     */
    static JSONObject stop(String owner, long sessionId) {
        synchronized (LOCK) {
            if (current == null || current.id != sessionId || !current.owner.equals(owner)
                    || !RelayControlServer.controllerAuthorized(owner)) {
                return failure("IDENTIFICATION_MISMATCH");
            }
            current.touched = SystemClock.elapsedRealtime();
            if ("CLOSED".equals(current.state)) return success("CLOSED", current.id);
            // CLEANUP_UNKNOWN is only set when a cleanup has finished, so no run thread remains
            // and a new cleanup thread must be started here.
            if ("CLEANUP_UNKNOWN".equals(current.state)) {
                // Inspect even targets that were left unknown when an earlier
                // cleanup did not finish.
                Session retry = current;
                // The retry skips targets already CLOSED, so only unresolved ones are contacted
                // again.
                retry.stopping = true;
                retry.state = "STOP_REQUESTED";
                Thread thread = new Thread(() -> cleanup(retry), "flexgo-wall-cleanup");
                thread.setDaemon(true);
                thread.start();
                return success("STOP_REQUESTED", retry.id);
            }
            // The running loop notices this within its one-second sleep and runs cleanup.
            current.stopping = true;
            current.state = "STOP_REQUESTED";
            return success("STOP_REQUESTED", current.id);
        }
    }

    /**
     * A numbered invitation is only handed out after the coordinator has
     * stopped the session.
     */
    static boolean hasPlaybackInvitation(String owner, long sessionId,
                                         String address, String expectedInstallation) {
        // Unlike takePlaybackInvitation, a null installation or non-positive id is refused before
        // the lookup; the invitation is not consumed.
        if (sessionId <= 0L || expectedInstallation == null) return false;
        synchronized (LOCK) {
            Target target = playbackInvitationTarget(owner, sessionId, address, expectedInstallation);
            return target != null && target.nextInvitation != null;
        }
    }

    /** Atomically transfer one stopped number's direct playback credential. */
    static String takePlaybackInvitation(String owner, long sessionId,
                                         String address, String expectedInstallation) {
        // Reading and clearing under LOCK hands the invitation to exactly one caller; later calls
        // get null.
        synchronized (LOCK) {
            Target target = playbackInvitationTarget(
                    owner, sessionId, address, expectedInstallation);
            if (target == null) return null;
            String invitation = target.nextInvitation;
            target.nextInvitation = null;
            return invitation;
        }
    }

    /**
     * Caller holds LOCK; it checks stopping and owner but not authorization, and a null
     * expectedInstallation matches the first target with the address.
     */
    private static Target playbackInvitationTarget(String owner, long sessionId,
                                                   String address,
                                                   String expectedInstallation) {
        if (current == null || current.id != sessionId || !current.stopping
                || !current.owner.equals(owner)) return null;
        for (Target target : current.targets) {
            if (target.address.equals(address)
                    && (expectedInstallation == null
                    || expectedInstallation.equals(target.expectedInstallation))) return target;
        }
        return null;
    }

    /** Return only a measurement of the target's clock that is still suitable for a first start. */
    static PlaybackStartPlan.Estimate playbackClock(String owner, long sessionId, String address,
                                                    long localNow) {
        // The first target with the address decides; its estimate is returned only if
        // suitableForFirstStart accepts localNow.
        synchronized (LOCK) {
            if (current == null || current.id != sessionId || !current.stopping
                    || !current.owner.equals(owner)) return null;
            for (Target target : current.targets) {
                if (!target.address.equals(address)) continue;
                PlaybackStartPlan.Estimate clock = target.playbackClock;
                return clock != null && clock.suitableForFirstStart(localNow) ? clock : null;
            }
        }
        return null;
    }

    static boolean numberedOpeningReady(String owner, long sessionId, String address,
                                        String expectedInstallation, String videoId, long localNow) {
        if (expectedInstallation == null || videoId == null) return false;
        // Ready only when the session prepared video, the clock is still usable and the peer's
        // stored receipt equals SelectedVideoOpening.receiptFor(videoId); a null stored receipt
        // never matches.
        synchronized (LOCK) {
            Target target = playbackInvitationTarget(owner, sessionId, address, expectedInstallation);
            return target != null && current.prepareVideo && target.playbackClock != null
                    && target.playbackClock.suitableForFirstStart(localNow)
                    && SelectedVideoOpening.receiptFor(videoId).equals(target.preparedVideoReceipt);
        }
    }

    /**
     * Addresses are copied under LOCK, parsed outside it, and the session is rechecked before
     * committing; clear stores null yet still advances the revision, e.g. 3 to 4.
     */
    static JSONObject setDraft(String owner, long sessionId, JSONObject draftJson, boolean clear) {
        List<String> addresses = new ArrayList<>();
        Session session;
        synchronized (LOCK) {
            session = current;
            if (session == null || session.id != sessionId || !session.owner.equals(owner)
                    || session.stopping || !RelayControlServer.controllerAuthorized(owner))
                return failure("IDENTIFICATION_MISMATCH");
            for (Target target : session.targets) addresses.add(target.address);
        }
        WallLayout.Scene parsed;
        // Any parse exception, including an address outside this session, becomes INVALID_DRAFT
        // with the stored draft unchanged.
        try { parsed = clear ? null : RelayWallDraft.parse(draftJson, addresses); }
        catch (Exception e) { return failure("INVALID_DRAFT"); }
        synchronized (LOCK) {
            // current != session catches a new begin that replaced the session during parsing.
            if (current != session || session.stopping || !RelayControlServer.controllerAuthorized(owner))
                return failure("IDENTIFICATION_MISMATCH");
            // Past this cap setDraft refuses instead of incrementing further.
            if (session.draftRevision >= 9_007_199_254_740_991L)
                return failure("REVISION_EXHAUSTED");
            session.draft = parsed;
            session.draftRevision++;
            return draftSnapshot(session);
        }
    }

    static JSONObject draft(String owner) {
        synchronized (LOCK) {
            // Unlike setDraft, reading the draft still works after the session has stopped.
            if (current == null || !current.owner.equals(owner)
                    || !RelayControlServer.controllerAuthorized(owner))
                return failure("IDENTIFICATION_NOT_FOUND");
            return draftSnapshot(current);
        }
    }

    private static JSONObject draftSnapshot(Session session) {
        try {
            // A cleared or never-set draft still reports its revision, so callers can tell a clear
            // from no change.
            if (session.draft == null)
                return new JSONObject().put("ok", true).put("state", "DRAFT_EMPTY")
                        .put("revision", session.draftRevision).put("presentation", "UNKNOWN");
            return RelayWallDraft.summary(session.draft, session.draftRevision);
        } catch (JSONException e) {
            return failure("ENCODING_FAILED");
        }
    }

    static void controllerDisconnected() { controllerDisconnected(null); }

    /**
     * A null owner stops any session; otherwise only that owner's. Only the flags change; the run
     * loop does the cleanup.
     */
    static void controllerDisconnected(String owner) {
        synchronized (LOCK) {
            if (current != null && (owner == null || owner.equals(current.owner))
                    && !"CLOSED".equals(current.state)) {
                current.stopping = true;
                current.state = "STOP_REQUESTED";
            }
        }
    }

    private static void run(Session session) {
        try {
            // Each task rechecks stopping, so a stop during startup skips targets not yet begun.
            RelayParallelDispatch.run(session.workers, session.targets, target -> {
                if (stopping(session)) return;
                if (target.self) startSelf(session, target); else startPeer(session, target);
            });
            // OBSERVING is only set if no stop arrived during startup.
            synchronized (LOCK) { if (current == session && !session.stopping) session.state = "OBSERVING"; }
            while (!stopping(session)) {
                synchronized (LOCK) {
                    // Stops on replacement, lost authorization or an expired lease, e.g. touched
                    // 10_000 and now 30_001 gives 20_001 > 20_000.
                    if (current != session || !RelayControlServer.controllerAuthorized(session.owner)
                            || SystemClock.elapsedRealtime() - session.touched > CONTROLLER_LEASE_MS)
                        session.stopping = true;
                }
                if (stopping(session)) break;
                // Only peers holding a token are polled; the local target is not polled.
                RelayParallelDispatch.run(session.workers, session.targets, target -> {
                    if (!stopping(session) && !target.self && target.peerToken != null)
                        pollPeer(session, target);
                });
                // An interrupt restores the flag and leaves the loop, which still runs cleanup.
                try { Thread.sleep(1000L); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
        } finally {
            try {
                // Runs even if a start or poll task throws, so targets are always handed to
                // cleanup.
                cleanup(session);
            } finally {
                // The pool is owned by exactly one session and cannot be reused.
                session.workers.shutdown();
            }
        }
    }

    private static boolean stopping(Session session) {
        // A session that has been replaced counts as stopping.
        synchronized (LOCK) { return current != session || session.stopping; }
    }

    private static void startSelf(Session session, Target target) {
        // If the post is refused the target fails with DISPATCH_FAILED and cleanup treats it as
        // never started.
        if (!MAIN.post(() -> {
            if (stopping(session)) return;
            JSONObject result = MainActivity.debugRelayIdentityStart(target.number, target.requestId);
            synchronized (LOCK) {
                if (result.optBoolean("ok")) {
                    target.identityEpoch = result.optString("identity_epoch", null);
                }
                target.state = result.optBoolean("ok") ? "VIEW_CREATED" : "FAILED";
                target.reason = result.optBoolean("ok") ? "none" : result.optString("state", "UNKNOWN");
            }
            // A stop that arrived while the start ran closes the new view at once, since cleanup
            // may already have judged this target.
            if (stopping(session) && target.identityEpoch != null) {
                MainActivity.debugRelayIdentityStop(target.requestId, target.identityEpoch);
            }
        })) {
            synchronized (LOCK) { target.state = "FAILED"; target.reason = "DISPATCH_FAILED"; }
        }
    }

    /**
     * The claim gets 8_000 and an Environment that supplies activity, time, the currently
     * advertised invitation, one attempt and a sleep.
     */
    private static void startPeer(Session session, Target target) {
        try {
            JSONObject result = RelayInvitationClaim.claim(target.invitation, 8_000L,
                    new RelayInvitationClaim.Environment() {
                @Override public boolean active() {
                    // The claim ends early once the session stops or the owner loses
                    // authorization.
                    return !stopping(session)
                            && RelayControlServer.controllerAuthorized(session.owner);
                }
                @Override public long nowMs() { return SystemClock.elapsedRealtime(); }
                @Override public String advertisedInvitation() {
                    return RelayBeacon.identityInvitation(target.address, target.expectedInstallation);
                }
                @Override public JSONObject attempt(String invitation) throws Exception {
                    JSONObject body = new JSONObject().put("invitation", invitation)
                            .put("number", target.number).put("request_id", target.requestId);
                    if (session.prepareVideo) body.put("prepare_video", true);
                    // Send and receive times bracket the peer's own timestamps for the clock
                    // estimate.
                    long sent = SystemClock.elapsedRealtimeNanos();
                    JSONObject response = request(target.address, "POST", "/api/peer/identify", null, body);
                    // Only a successful reply echoing this target's request id feeds the clock;
                    // the receipt is kept only if prepared_video_node_id equals
                    // expectedInstallation.
                    if (session.prepareVideo && response.optBoolean("ok")
                            && response.optLong("request_id") == target.requestId) {
                        long received = SystemClock.elapsedRealtimeNanos();
                        synchronized (LOCK) {
                            recordPlaybackClock(target, response, sent, received);
                            if (target.expectedInstallation != null
                                    && target.expectedInstallation.equals(
                                    response.optString("prepared_video_node_id"))) {
                                target.preparedVideoReceipt =
                                        response.optString("prepared_video_receipt", null);
                            }
                        }
                    }
                    return response;
                }
                @Override public void pause(long millis) throws InterruptedException {
                    Thread.sleep(millis);
                }
                });
            synchronized (LOCK) {
                // Endpoints are recorded even when the claim failed.
                target.controlLocal = result.optString("_control_local", null);
                target.controlRemote = result.optString("_control_remote", null);
                if (result.optBoolean("ok")) {
                    target.peerToken = result.optString("peer_token", null);
                    // Reset to REQUESTED; polling then reports the peer's real state.
                    target.state = "REQUESTED";
                    String next = result.optString("next_identity_invitation", "");
                    // The next invitation is kept only alongside a token and only as 64 lowercase
                    // hex characters; the empty default never matches.
                    if (target.peerToken != null && next.matches("[0-9a-f]{64}")) {
                        target.nextInvitation = next;
                    }
                } else {
                    target.state = "FAILED";
                    target.reason = result.optString("reason", "UNKNOWN");
                }
            }
            // Success without a token leaves the peer unreachable for stop, so cleanup counts this
            // UNKNOWN state as unresolved.
            if (target.peerToken == null && result.optBoolean("ok")) {
                synchronized (LOCK) {
                    target.state = "UNKNOWN";
                    target.reason = "PEER_TOKEN_MISSING";
                }
            }
        } catch (Exception e) {
            // An exception leaves it unclear whether the peer started, so the state is UNKNOWN
            // rather than FAILED.
            synchronized (LOCK) {
                target.state = "UNKNOWN";
                target.reason = "PEER_REQUEST_OR_RESULT_UNKNOWN";
            }
        }
    }

    private static void pollPeer(Session session, Target target) {
        try {
            long sent = SystemClock.elapsedRealtimeNanos();
            JSONObject result = request(target.address, "GET", "/api/peer/status", target.peerToken, null);
            long received = SystemClock.elapsedRealtimeNanos();
            synchronized (LOCK) {
                target.controlLocal = result.optString("_control_local", null);
                target.controlRemote = result.optString("_control_remote", null);
                // Only a reply for this target's request is believed; the 0 default can never
                // match a positive id.
                if (result.optBoolean("ok") && result.optLong("request_id", 0L) == target.requestId) {
                    target.state = result.optString("state", "UNKNOWN");
                    target.reason = result.optString("reason", "UNKNOWN");
                    // Overwritten on every poll, so a reply without a receipt clears the stored
                    // one.
                    target.preparedVideoReceipt =
                            result.optString("prepared_video_receipt", null);
                    if (session.prepareVideo) {
                        recordPlaybackClock(target, result, sent, received);
                    }
                } else {
                    target.state = "UNKNOWN";
                    target.reason = "PEER_STATUS_UNAVAILABLE";
                }
            }
        } catch (Exception e) {
            synchronized (LOCK) {
                target.state = "UNKNOWN";
                target.reason = "PEER_STATUS_UNAVAILABLE";
            }
        }
    }

    /**
     * Caller holds LOCK; missing peer timestamps default to 0, and bestRecent chooses between the
     * stored estimate and this one at the receive time.
     */
    private static void recordPlaybackClock(Target target, JSONObject result, long sent, long received) {
        PlaybackStartPlan.Estimate measured = PlaybackStartPlan.Estimate.startExchange(
                sent, result.optLong("readiness_clock_received_ns", 0L),
                result.optLong("readiness_clock_reply_ns", 0L), received);
        target.playbackClock = PlaybackStartPlan.Estimate.bestRecent(
                target.playbackClock, measured, received);
    }

    /**
     * Uses the dispatch overload without the session pool, because a retry from stop runs after
     * run has shut that pool down.
     */
    private static void cleanup(Session session) {
        synchronized (LOCK) { if (current == session) session.state = "CLEANING"; }
        AtomicBoolean unknown = new AtomicBoolean();
        RelayParallelDispatch.run(session.targets, target -> {
            if ("CLOSED".equals(target.state)) return;
            if (target.self) {
                CountDownLatch latch = new CountDownLatch(1);
                // The main-thread task reports through this array; the latch await orders that
                // write before the read.
                boolean[] closed = new boolean[1];
                if (!MAIN.post(() -> {
                    try {
                        if (target.identityEpoch == null) {
                            // Without an epoch the view was never confirmed; only
                            // a start that did not create the view counts as closed.
                            closed[0] = !"VIEW_CREATED".equals(target.state);
                            return;
                        }
                        if (MainActivity.debugRelayIdentityStop(
                                target.requestId, target.identityEpoch).optBoolean("ok")) {
                            closed[0] = true; return;
                        }
                        JSONObject status = MainActivity.debugRelayIdentityStatus();
                        String state = status.optString("state", "ACTIVITY_UNKNOWN");
                        closed[0] = "NOT_IDENTIFYING".equals(state)
                                || ("VIEW_CREATED".equals(state)
                                && status.optLong("request_id", 0L) != target.requestId);
                    } finally {
                        latch.countDown();
                    }
                })) { unknown.set(true); }
                else {
                    try {
                        // Waits at most 3 seconds for the main thread; a timeout or a view not
                        // proven closed marks the session unknown.
                        if (!latch.await(3, TimeUnit.SECONDS) || !closed[0]) unknown.set(true);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt(); unknown.set(true);
                    }
                }
                synchronized (LOCK) { target.state = closed[0] ? "CLOSED" : "CLEANUP_UNKNOWN"; }
            } else if (target.peerToken != null) {
                boolean closed = stopPeer(target);
                synchronized (LOCK) { target.state = closed ? "CLOSED" : "CLEANUP_UNKNOWN"; }
                if (!closed) unknown.set(true);
            } else if ("UNKNOWN".equals(target.state)) {
                unknown.set(true);
            }
        });
        synchronized (LOCK) {
            // Writes the outcome only if no newer session has replaced this one.
            if (current == session)
                session.state = unknown.get() ? "CLEANUP_UNKNOWN" : "CLOSED";
        }
    }

    /**
     * Stops, then checks status up to 15 times 200 ms apart, and releases once the peer reports
     * CLOSED or FAILED; any exception or an exhausted loop returns false.
     */
    private static boolean stopPeer(Target target) {
        try {
            JSONObject body = new JSONObject().put("request_id", target.requestId);
            if (!request(target.address, "POST", "/api/peer/stop", target.peerToken, body).optBoolean("ok"))
                return false;
            for (int i = 0; i < 15; i++) {
                JSONObject status = request(target.address, "GET", "/api/peer/status", target.peerToken, null);
                if (!"CLOSED".equals(status.optString("state")) && !"FAILED".equals(status.optString("state"))) {
                    Thread.sleep(200L);
                    continue;
                }
                boolean released = request(target.address, "POST", "/api/peer/release",
                        target.peerToken, body).optBoolean("ok");
                // After a release the beacon refreshes this address's invitation so the used one
                // is not offered again.
                if (released) RelayBeacon.refreshInvitation(target.address);
                return released;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Every peer call goes through jsonBounded with the same bound of 2000.
     */
    private static JSONObject request(String address, String method, String path, String token,
            JSONObject body) throws Exception {
        return RelayNetworkClient.jsonBounded(address, method, path, token, body, 2000);
    }
    /**
     * If encoding fails the empty object still reads as not ok through optBoolean.
     */
    private static JSONObject failure(String reason) {
        try { return new JSONObject().put("ok", false).put("reason", reason); }
        catch (JSONException e) { return new JSONObject(); }
    }
    private static JSONObject success(String state, long id) {
        try { return new JSONObject().put("ok", true).put("state", state)
                .put("session_id", id).put("presentation", "UNKNOWN"); }
        catch (JSONException e) { return new JSONObject(); }
    }
}
