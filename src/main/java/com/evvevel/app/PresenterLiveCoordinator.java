/*
 * Coordinates live presenter sessions that send one screen capture to a set of LAN receivers in
 * mirror or wall mode, and follows each receiver through claim, start, status polling and release.
 * A controller prepares a session, which prepareUnpublished may have created earlier without
 * receivers. The capture path then reports through beginCaptureDispatch and captureDispatched. A
 * coordinator thread waits for the source, publishes routes and starts one worker thread per
 * receiver. Stopping goes through commitStop and startCleanup, whose cleanup worker closes the
 * source and waits for peer and control threads until refreshStopState can report CLOSED. Session
 * bookkeeping in groups and current is read and written under LOCK, while requests to receivers
 * are made outside it.
 */
package com.evvevel.app;

import android.os.SystemClock;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every entry point is static and shares the lock-guarded registry
 * declared below.
 */
final class PresenterLiveCoordinator {
    /**
     * Upper bound in elapsed-realtime milliseconds, used both by awaitSource while waiting for the
     * capture to appear and by cleanupSession while waiting for the source and control threads.
     */
    private static final long STOP_WAIT_MS = 20_000L;
    /**
     * Budget for closeSource to poll the capture service after asking it to stop.
     */
    private static final long SOURCE_CLEANUP_MS = 15_000L;
    /**
     * One budget per receiver, shared by every request closePeer makes from the receiver stop
     * through the lease release; cleanupRequest shrinks each request timeout to whatever remains
     * of it.
     */
    private static final long PEER_CLEANUP_MS = 12_000L;
    /**
     * Guards groups, current, nextStopEpoch and the non-volatile session fields; requests to
     * receivers are always made after it is released.
     */
    private static final Object LOCK = new Object();
    /**
     * One session per controller key, in insertion order. Terminal sessions stay until
     * pruneDisconnected drops those whose controller is no longer paired, so a paired controller
     * can still read the status of its finished session.
     */
    private static final Map<String, Session> groups = new LinkedHashMap<>();
    /**
     * The session that owns the running capture. A session that joins another session's capture is
     * put in groups but never becomes current, so the capture-level queries below answer only for
     * the owner.
     */
    private static Session current;
    /**
     * Stop epoch counter; commitStop increments it once per session, so each stopped session gets
     * a distinct, increasing epoch.
     */
    private static long nextStopEpoch;

    /**
     * Per-receiver state written by that receiver's worker thread and read by status, retry and
     * cleanup threads, which is why most fields are volatile. It is also the audience entry that
     * the routes query through the accessors below.
     */
    private static final class Target implements PresenterRelayRoutes.Audience {
        /**
         * token is the controller credential from the claim and must be 64 lowercase hex
         * characters. releaseReceipt holds the first confirmed release receipt, and any later
         * receipt must equal it.
         */
        final String address, invitation, expectedInstallation; volatile String token, releaseReceipt;
        /**
         * requestId is the receiver-side id sent with start. releaseRequestId starts equal to it,
         * is replaced only when a start reply confirms 0 or that same id, and is the id the lease
         * release quotes.
         */
        volatile String releaseLease; volatile long releaseRequestId, requestId, claimAcceptedSourceNs, startRequestedSourceNs, viewerObservedAt;
        /**
         * claimAttempted and claimRejected let closePeer decide, for a target without a token,
         * whether a claim might still be held on the receiver. claimSentNs anchors the clock
         * exchange used to map the wall opening time.
         */
        volatile boolean launched, cleanupDone, controlsRetired, claimAttempted, claimRejected; volatile int claimAttempts, releaseVersion, relayEndpointVersion; long claimSentNs;
        /**
         * cleanupStage records how far closePeer got, from NOT_ATTEMPTED up to CONFIRMED, and
         * cleanupReason records why it stopped; status reports both.
         */
        volatile String state = "PENDING", reason = "none", cleanupStage = "NOT_ATTEMPTED", cleanupReason = "none";
        /**
         * retireForRetry makes the worker leave its loop so retry can replace this target.
         * cleanupScope is a different object from the session work scope, so cancelling the
         * session's work in startCleanup does not cancel the cleanup requests sent through it.
         */
        volatile String localAddress, remoteAddress, wallId; volatile JSONObject viewer; volatile PlaybackStartPlan.Estimate startupClock; volatile boolean retireForRetry; int retryAttempt; volatile String conversation; String liveOpeningKey; long liveClickUs; volatile boolean usedNumberingInvitation; volatile Thread worker; volatile RelayNetworkClient.ControlScope cleanupScope = new RelayNetworkClient.ControlScope();
        /**
         * Set only when the claim advertises process retirement version 1 and both ids pass
         * validation; a non-null generation lets closePeer fall back to a release that reports the
         * receiver process retired.
         */
        volatile String receiverInstallation;
        volatile String receiverGeneration;
        /**
         * cleanupLock serialises closePeer for this target, retirementQueued keeps at most one
         * retirement queued at a time, and cleanupNonce is a random 32-character hex value sent
         * with each release.
         */
        final Object cleanupLock = new Object(); final AtomicBoolean retirementQueued = new AtomicBoolean(); final String cleanupNonce = UUID.randomUUID().toString().replace("-", "");
        /**
         * Only the address, invitation and expected installation are fixed; runTarget fills in the
         * rest as the claim and start replies arrive.
         */
        Target(String address, String invitation, String expectedInstallation) { this.address = address; this.invitation = invitation; this.expectedInstallation = expectedInstallation; }
        @Override public String address() { return address; } @Override public String token() { return token; }
        /**
         * endpointVersion and sourceAddress expose the claim's relay endpoint version and the
         * local address seen on the control socket, both of which runTarget may change later.
         */
        @Override public long request() { return requestId; } @Override public String wallId() { return wallId; } @Override public int endpointVersion() { return relayEndpointVersion; } @Override public String sourceAddress() { return localAddress; }
    }

    /**
     * One presenter session per controller. Its state moves from AWAITING_PERMISSION through
     * SOURCE_STARTING or PREPARING_PICTURE, then CONNECTING and LIVE. After commitStop it moves
     * through STOP_REQUESTED and CLEANING to FINALIZING, CLEANUP_UNKNOWN or CLOSED. FAILED is set
     * when permission or dispatch fails or a shared capture is refused.
     */
    private static final class Session {
        /**
         * warmed marks a session made by prepareUnpublished before any receivers exist. captureId
         * equals id unless the session joined another session's capture. numberingSessionId names
         * the wall identification whose invitations may be used. privateWallPts and
         * privateWallDeadline carry the wall opening point computed in run.
         */
        volatile String owner, mode, appliedWallIdentities; final long id; long captureId; volatile WallLayout.Scene scene; final boolean warmed; long numberingSessionId; long privateWallPts, privateWallDeadline; final List<Target> targets; final PresenterStopPolicy.CaptureDispatch dispatch = new PresenterStopPolicy.CaptureDispatch(); final PresenterStopPolicy.Wakeup wakeup = new PresenterStopPolicy.Wakeup(); final RelayNetworkClient.ControlScope workScope = new RelayNetworkClient.ControlScope();
        /**
         * processEpoch, together with captureId and marker, identifies one run of the capture
         * service; sourceCurrent compares all three.
         */
        volatile String state = "AWAITING_PERMISSION", reason = "none", wallState = "NOT_APPLIED", processEpoch;
        /**
         * The millisecond fields hold elapsed-realtime readings, with -1 meaning the stop
         * milestone has not been reached yet. stoppedAtUnixMs is wall-clock time and is passed to
         * the quality log.
         */
        volatile long marker, stopEpoch, stopAcceptedMs = -1L, sourceStopRequestedMs = -1L, sourceClosedMs = -1L, peersClosedMs = -1L, controlsRetiredMs = -1L, cleanupReturnedMs = -1L, terminalMs = -1L, stoppedAtUnixMs;
        /**
         * confirmed means route preparation finished without a stop, and published means the
         * coordinator has handed the routes to the capture. closeSource sets captureReleased under
         * LOCK so that other sessions sharing the capture can see this one has let go.
         */
        volatile boolean confirmed, preparingRoutes, stopping, captureDispatched, sourceClosed, cleanupReturned, coordinatorRetired, published; volatile Thread coordinator, sourceStopWorker, cleanupWorker; boolean captureReleased;
        /**
         * Set when the source-stop thread finishes, whatever its result; controlsRetired requires
         * it.
         */
        volatile boolean sourceStopRetired;
        /**
         * Keeps routes.close from being queued more than once across repeated cleanup runs.
         */
        boolean routeReleaseQueued;
        /**
         * Replaced when a warmed session is published with real receivers, so readers must fetch
         * it again rather than keep an old reference.
         */
        volatile PresenterRelayRoutes routes;
        /**
         * A warmed session starts unconfirmed, so its coordinator waits in run until prepare
         * supplies receivers; any other session starts confirmed.
         */
        Session(String owner, String mode, long id, WallLayout.Scene scene, List<Target> targets, boolean warmed) { this.owner=owner; this.mode=mode; this.id=id; this.captureId=id; this.scene=scene; this.warmed=warmed; this.targets=new CopyOnWriteArrayList<>(targets); this.confirmed=!warmed; this.routes = newRoutes(); }

        /**
         * The routes' authorisation check passes only while this session is still the one
         * registered under its owner, is not stopping, and its owner is still paired.
         */
        PresenterRelayRoutes newRoutes() { return new PresenterRelayRoutes(targets, () -> { synchronized (LOCK) { return groups.get(owner) == this && !stopping && RelayControlServer.controllerAuthorized(owner); } }, warmed); }
    }
    /**
     * Live means not stopping and not FAILED or CLOSED; a session counts as inactive as soon as it
     * starts stopping, before cleanup finishes.
     */
    private static boolean active(Session session) { return session != null && !session.stopping && !"FAILED".equals(session.state) && !"CLOSED".equals(session.state); }
    /**
     * Linear search by request id; callers hold LOCK.
     */
    private static Session forId(long requestId) { for (Session session : groups.values()) if (session.id == requestId) return session; return null; }
    /**
     * True when some live session has published a capture that is still the current run of the
     * capture service, which is also one of the conditions sharedWith checks.
     */
    static boolean shareableCapture() { synchronized (LOCK) { for (Session session : groups.values()) if (active(session) && session.published && sourceCurrent(session)) return true; return false; } }
    /**
     * Returns the session whose capture a new request may join, or null. Sharing needs a local
     * cast controller, and every live session must be local, of the other mode, published and on
     * the current source, and must use none of the requested receiver routes. For example, a live
     * mirror session lets a local wall request for other screens join it, while a second mirror
     * request gets null.
     */
    private static Session sharedWith(String owner, String mode, List<Target> targets) {
        if (!RelayControlServer.localCastController(owner)) return null;
        Session match = null;
        for (Session session : groups.values()) {
            // A single disqualifying live session cancels sharing outright instead of being
            // skipped; if several sessions qualify, the last one in insertion order is returned.
            if (!active(session)) continue; if (!RelayControlServer.localCastController(session.owner) || session.mode.equals(mode) || !session.published || !sourceCurrent(session)) return null;
            for (Target requested : targets) for (Target existing : session.targets) if (LanIp.sameRoute(requested.address, existing.address)) return null;
            match = session;
        }
        return match;
    }

    /**
     * Lists the conversation links of receivers in confirmed live sessions whose workers started,
     * that are not retiring, and that hold a request id and a valid conversation key. The list is
     * built under LOCK and returned as a new list.
     */
    static List<LiveMeeting.Link> conversations() {
        ArrayList<LiveMeeting.Link> links = new ArrayList<>();
        synchronized (LOCK) {
            for (Session session : groups.values()) {
                if (!active(session) || !session.confirmed) continue;
                for (Target target : session.targets) {
                    if (target.launched && !target.controlsRetired && !target.retireForRetry
                            && target.requestId > 0 && LiveMeeting.valid(target.conversation))
                        links.add(new LiveMeeting.Link(target.address, target.requestId,
                                target.conversation, true));
                }
            }
        }
        return links;
    }
    /**
     * Accepts a caller's link only if its token is valid and it matches a current receiver by
     * request id and token, with the addresses compared through LanIp.sameRoute rather than string
     * equality.
     */
    static boolean conversationCurrent(LiveMeeting.Link link) {
        if (!LiveMeeting.valid(link.token())) return false;
        for (LiveMeeting.Link current : conversations())
            if (current.request() == link.request()
                    && current.token().equals(link.token())
                    && LanIp.sameRoute(current.address(), link.address())) return true;
        return false;
    }
    private PresenterLiveCoordinator() {}

    /**
     * Warms a capture before the controller has chosen receivers. The session has no receivers,
     * stays unconfirmed and is registered both as current and under the controller. prepare later
     * publishes it when given the returned request id; until then the reply is AWAITING_PERMISSION
     * or a failure reason.
     */
    static JSONObject prepareUnpublished(String controller) {
        if (!RelayControlServer.controllerAuthorized(controller)) return failure("PAIRING_REQUIRED");
        long requestId = RelayControlServer.allocateRequestId(); if (requestId <= 0) return failure("REQUEST_ID_UNAVAILABLE");
        synchronized (RelayControlServer.SESSION_ADMISSION_LOCK) {
            // A running share service refuses every controller; remote controllers are also
            // refused while mirroring or wall identification is busy.
            if (ShareService.running || !RelayControlServer.localCastController(controller) && (RelayMirrorCoordinator.busy() || RelayWallIdentityCoordinator.busy())) return failure("DEVICE_BUSY");
            synchronized (LOCK) {
                // Refreshing first lets a previous session whose cleanup has just finished count
                // as CLOSED rather than busy.
                refreshStopState(current); if (activeSession()) return failure("LIVE_BUSY");
                Session session = new Session(controller, "", requestId, null, Collections.emptyList(), true);
                // The source is claimed before the session is registered, so a refusal leaves
                // nothing in groups.
                if (!RelayControlServer.beginSource(session, Collections.emptyList(), false)) return failure("DEVICE_BUSY");
                // Pruning runs before the put, so terminal sessions of controllers that are no
                // longer paired do not pile up.
                pruneDisconnected(); current = session; groups.put(controller, session);
            }
        }
        return success("AWAITING_PERMISSION", requestId);
    }

    /**
     * Looks only at current and, unlike active, still counts a stopping session as busy until it
     * reaches CLOSED or FAILED.
     */
    private static boolean activeSession() { return current != null && !"CLOSED".equals(current.state) && !"FAILED".equals(current.state); }
    /**
     * Sessions that joined another capture are never current, so they never match here.
     */
    static boolean preparingCapture(long requestId) { synchronized (LOCK) { return current != null && current.id == requestId && current.warmed; } }
    static boolean unpublished(long requestId) { synchronized (LOCK) { return current != null && current.id == requestId && current.warmed && !current.published; } }

    /**
     * Tells a warmed preparation's owner whether it has ended: true once current is missing,
     * another session or owned by someone else, or is stopping or terminal.
     */
    static boolean preparationRetired(String controller, long requestId) {
        synchronized (LOCK) {
            refreshStopState(current);
            return current == null || current.id != requestId || !current.owner.equals(controller)
                    || current.stopping || !activeSession();
        }
    }

    static boolean handoffPreparation(String from, String to, long requestId) {
        return handoffPreparation(from, to, requestId, RelayControlServer::localCastController);
    }

    /**
     * Moves a warmed, dispatched capture that has no receivers yet from one local controller key
     * to another. Every condition must hold: both controllers are local, the session is current
     * and live with this id, still unconfirmed, unpublished and not preparing routes, registered
     * and owned under from, and to has no live session. Because the owner field changes, the route
     * authorisation check then follows the new owner.
     */
    static boolean handoffPreparation(String from, String to, long requestId, Predicate<String> localCastController) {
        synchronized (LOCK) {
            Session session = current;
            if (!localCastController.test(from) || !localCastController.test(to)
                    || !active(session) || session.id != requestId || !session.warmed
                    || !session.captureDispatched || session.confirmed
                    || session.preparingRoutes || session.published || !session.targets.isEmpty()
                    || groups.get(from) != session || !from.equals(session.owner)
                    || active(groups.get(to))) return false;
            groups.remove(from);
            session.owner = to;
            groups.put(to, session);
            return true;
        }
    }

    /**
     * A live session blocks wall identification unless it is this controller's own warmed capture
     * that is still waiting for receivers, not preparing routes and not stopping.
     */
    static boolean busyForWallIdentification(String controller) {
        synchronized (LOCK) {
            refreshStopState(current);
            return activeSession() && (!current.warmed || current.preparingRoutes
                    || current.confirmed || current.stopping || !current.owner.equals(controller));
        }
    }

    /**
     * A zero request id starts a new session; a positive one publishes the warmed session that has
     * that id.
     */
    static JSONObject prepare(String controller, JSONObject body) { return prepare(controller, body, 0L); }
    static JSONObject prepare(String controller, JSONObject body, long requestId) {
        return prepare(controller, body, requestId, Collections.emptyMap());
    }
    /**
     * Validates the request and builds one Target per address. Under the admission lock and LOCK
     * it then publishes the current warmed session, starts a new session, or joins a live
     * session's capture. Route preparation runs after both locks are released. A joined session is
     * attached to the existing capture and gets its coordinator here instead of waiting for a
     * capture dispatch.
     */
    static JSONObject prepare(String controller, JSONObject body, long requestId,
                              Map<String, String> requestedViewers) {
        if (!RelayControlServer.controllerAuthorized(controller)) return failure("PAIRING_REQUIRED");
        // An early rejection before parsing; the same test is repeated under the admission lock
        // below because state can change in between. With a positive request id, a running share
        // service is not a reason to refuse.
        if (!RelayControlServer.localCastController(controller) && (requestId == 0L && ShareService.running || RelayMirrorCoordinator.busy() || RelayWallIdentityCoordinator.busy())) return failure("DEVICE_BUSY");
        String mode = body == null ? "" : body.optString("mode", ""); JSONArray rawTargets = body == null ? null : body.optJSONArray("targets");
        // Mirror needs at least one receiver and wall at least two; any other mode is refused.
        if (!("mirror".equals(mode) || "wall".equals(mode)) || rawTargets == null || rawTargets.length() < 1 || "wall".equals(mode) && rawTargets.length() < 2) return failure("INVALID_TARGETS");
        String local = RelayControlServer.localAddress(); if (local == null) return failure("LOCAL_ADDRESS_UNKNOWN");
        ArrayList<Target> targets = new ArrayList<>(); ArrayList<String> addresses = new ArrayList<>(); Set<String> unique = new HashSet<>();
        try {
            for (int i = 0; i < rawTargets.length(); i++) {
                Object item = rawTargets.get(i); if (!(item instanceof String)) return failure("INVALID_TARGET");
                String address = (String) item;
                // Each address must be unicast, must not be this device, and must be distinct once
                // parsed and formatted again, so two spellings of one address count as a
                // duplicate.
                if (!LanIp.unicast(address) || LanIp.sameHost(address, local)
                        || !unique.add(LanIp.text(LanIp.parse(address)))) return failure("INVALID_TARGET");
                String requestedInstallation = requestedViewers.get(address);
                String invitation = body.optString("return_ticket");
                // The caller's return ticket is used only for a single-receiver mirror from a
                // local cast controller, when the requested viewer matches this address's expected
                // installation and the ticket passes the identity check. In every other case the
                // invitation comes from the beacon and may be null.
                if (!"mirror".equals(mode) || rawTargets.length() != 1
                        || requestedInstallation == null
                        || !requestedInstallation.equals(body.optString("requested_viewer"))
                        || !DiscoveryWire.identity(invitation)
                        || !RelayControlServer.localCastController(controller)) {
                    invitation = RelayBeacon.identityInvitation(address, requestedInstallation);
                }
                Target target = new Target(address, invitation, requestedInstallation);
                JSONObject openings = body.optJSONObject("live_openings");
                if (openings != null) target.liveOpeningKey = openings.optString(address);
                target.liveClickUs = body.optLong("live_click_us");
                targets.add(target); addresses.add(address);
            }
        } catch (Exception exception) { return failure("INVALID_TARGET"); }
        // Only wall requests may take invitations prepared by a wall identification; mirror uses
        // 0, which runTarget treats as none.
        long retiringIdentification = "wall".equals(mode) ? body.optLong("retiring_identification_id", 0L) : 0L;
        // Refuses only when no receiver at all has an invitation or a prepared numbering
        // invitation, so a request goes ahead if at least one of them has one.
        if (targets.stream().noneMatch(target -> target.invitation != null
                || RelayWallIdentityCoordinator.hasPlaybackInvitation(controller, retiringIdentification,
                target.address, target.expectedInstallation)))
            return failure("TARGET_NOT_READY");
        WallLayout.Scene scene = null;
        // The scene is parsed against the requested addresses, and any failure gives
        // INVALID_DRAFT.
        if ("wall".equals(mode)) { try { scene = RelayWallDraft.parse(body.getJSONObject("scene"), addresses); }
            catch (Exception exception) { return failure("INVALID_DRAFT"); } }
        // A warmed preparation keeps its own id; otherwise a fresh id is allocated here, before
        // any lock is taken.
        long preallocatedId = requestId > 0L ? requestId : RelayControlServer.allocateRequestId();
        if (preallocatedId <= 0L) return failure("REQUEST_ID_UNAVAILABLE");
        Session session;
        synchronized (RelayControlServer.SESSION_ADMISSION_LOCK) {
            if (!RelayControlServer.localCastController(controller) && (requestId == 0L
                    && ShareService.running
                    || RelayMirrorCoordinator.busy() || RelayWallIdentityCoordinator.busy()))
                return failure("DEVICE_BUSY");
            synchronized (LOCK) {
                if (!RelayControlServer.controllerAuthorized(controller)) return failure("PAIRING_REQUIRED");
                refreshStopState(current); Session shared = null;
                // Publishing path: only the owner's current warmed session that is live,
                // unconfirmed, not stopping and not preparing routes can receive receivers.
                if (requestId > 0L) {
                    if (!activeSession() || current.id != requestId || !current.owner.equals(controller)
                            || !current.warmed || current.stopping || current.confirmed || current.preparingRoutes)
                        return failure("PREPARATION_RETIRED");
                    session = current;
                    if (!RelayControlServer.publishSource(session, addresses)) return failure("PREPARATION_RETIRED");
                    session.mode = mode; session.scene = scene; session.targets.addAll(targets);
                    // New routes are built because the target list was still empty when the
                    // session's first routes were made.
                    session.routes = session.newRoutes();
                } else {
                    // New-session path: the device must be idle unless sharedWith found a live
                    // capture that this request may join.
                    shared = sharedWith(controller, mode, targets);
                    boolean busy = ShareService.running || groups.values().stream()
                            .anyMatch(PresenterLiveCoordinator::active);
                    if (busy && shared == null) return failure("LIVE_BUSY");
                    session = new Session(controller, mode, preallocatedId, scene, targets, false);
                    if (!RelayControlServer.beginSource(session, addresses)) return failure("DEVICE_BUSY");
                    // A joining session copies the capture identity, so sourceCurrent checks the
                    // shared capture, while current keeps pointing at the capture owner.
                    if (shared == null) current = session; else {
                        session.captureId = shared.captureId; session.marker = shared.marker;
                        session.processEpoch = shared.processEpoch;
                    }
                    pruneDisconnected(); groups.put(controller, session);
                }
                // While preparingRoutes is set, the session is refused by handoff, publishing and
                // wall-identification checks, and controlsRetired stays false.
                session.numberingSessionId = retiringIdentification; session.preparingRoutes = true;
            }
        }
        // routes.prepare runs without any lock. Whatever its outcome, the session becomes
        // confirmed unless a stop arrived, and the wakeup releases a coordinator waiting in run
        // for a warmed session.
        try { session.routes.prepare(); } finally {
            synchronized (LOCK) {
                session.preparingRoutes = false; if (!session.stopping) session.confirmed = true;
                session.wakeup.signal();
            }
        }
        // A joining session has a capture id that differs from its own id and is attached to the
        // running capture here. If a stop arrived, the source changed or the capture service
        // refuses the group, the session fails and its routes are cancelled and closed on the
        // retirement dispatcher.
        if (session.captureId != session.id) {
            synchronized (LOCK) {
                boolean accepted = !session.stopping && sourceCurrent(session)
                        && ShareService.addPresenterGroup(session.captureId, session.marker,
                        session.processEpoch, session.id, session.routes, "wall".equals(mode));
                if (!accepted) {
                    session.state = "FAILED"; RelayControlServer.endSource(session);
                    session.routes.cancel();
                    RelayParallelDispatch.retire(session.routes::close);
                    return failure("SHARED_CAPTURE_CHANGED");
                }
                // The dispatch is marked as begun and done in one step because the capture is
                // already running; the coordinator is started here rather than by
                // captureDispatched.
                session.dispatch.begin(); session.dispatch.dispatched(); session.captureDispatched = true;
                session.coordinator = new Thread(() -> run(session), "muplex-shared-screen");
                session.coordinator.setDaemon(true); session.coordinator.start();
            }
            JSONObject shared = success("CAPTURE_PREPARED", preallocatedId);
            try { shared.put("shared_capture", true); } catch (JSONException ignored) {}
            return shared;
        }
        // A new session waits for permission, while a published warmed session reports its capture
        // as already prepared.
        return success(requestId == 0L ? "AWAITING_PERMISSION" : "CAPTURE_PREPARED", preallocatedId);
    }

    /**
     * True only while the owner's current session is still waiting for permission, is not stopping
     * and its owner is paired.
     */
    static boolean wantsCapture(String controller, long id) {
        synchronized (LOCK) {
            return current != null && current.id == id && current.owner.equals(controller)
                    && !current.stopping && "AWAITING_PERMISSION".equals(current.state)
                    && RelayControlServer.controllerAuthorized(controller);
        }
    }

    /**
     * This and the next two queries report the current session's receiver routes only after
     * capture is dispatched, while it is not stopping and its owner is paired; otherwise they give
     * 0, an empty set or an empty map.
     */
    static int captureReceiverCount(long requestId) {
        synchronized (LOCK) {
            return current != null && current.id == requestId && !current.stopping && current.captureDispatched
                    && RelayControlServer.controllerAuthorized(current.owner)
                    ? current.routes.physicalAddresses().size() : 0;
        }
    }

    static Set<String> captureReceiverAddresses(long requestId) {
        synchronized (LOCK) {
            Set<String> addresses = new HashSet<>();
            if (current != null && current.id == requestId && !current.stopping && current.captureDispatched
                    && RelayControlServer.controllerAuthorized(current.owner))
                addresses.addAll(current.routes.physicalAddresses());
            return addresses;
        }
    }
    static Map<String, String> captureRelayRoles(long requestId) {
        synchronized (LOCK) {
            return current != null && current.id == requestId && !current.stopping && current.captureDispatched
                    && RelayControlServer.controllerAuthorized(current.owner)
                    ? current.routes.sourceRoles() : Collections.emptyMap();
        }
    }

    /**
     * No stop or pairing check here, so the snapshot is still returned while the session stops.
     */
    static JSONObject routingSnapshot(long requestId) {
        synchronized (LOCK) {
            return current != null && current.id == requestId
                    ? current.routes.snapshot() : null;
        }
    }

    /**
     * Warmed sessions, and every mismatch, get StartupMediaBudget.DEFAULT instead of the routes'
     * budget.
     */
    static StartupMediaBudget captureBudget(long requestId) {
        synchronized (LOCK) {
            return current != null && current.id == requestId && current.captureDispatched
                    && !current.stopping && !current.warmed
                    && RelayControlServer.controllerAuthorized(current.owner)
                    ? current.routes.budget() : StartupMediaBudget.DEFAULT;
        }
    }

    static boolean nativeWallCaptureDefault(long requestId) {
        return nativeWallCaptureDefault(requestId, RelayControlServer::controllerAuthorized);
    }

    /**
     * Native wall capture is the default only while the source is starting for a wall whose scene
     * has one tile per receiver and at least two receivers. For example, three receivers with a
     * three-tile scene qualify, but three receivers with two tiles do not.
     */
    private static boolean nativeWallCaptureDefault(long requestId,
                                                    Predicate<String> controllerAuthorized) {
        if (requestId <= 0L || controllerAuthorized == null) return false;
        synchronized (LOCK) {
            return current != null && current.id == requestId
                    && current.captureDispatched && !current.stopping
                    && "SOURCE_STARTING".equals(current.state)
                    && "wall".equals(current.mode) && current.scene != null
                    && current.targets.size() >= 2
                    && current.scene.tiles.size() == current.targets.size()
                    && controllerAuthorized.test(current.owner);
        }
    }

    /**
     * Handles a refused capture permission, and only before any dispatch has begun or finished.
     * The source is ended under LOCK; after the lock is released, the routes are cancelled and
     * closed on a daemon thread.
     */
    static void permissionDenied(long requestId, String reason) {
        Session deniedUnstarted = null;
        synchronized (LOCK) {
            if (current == null || current.id != requestId || current.captureDispatched
                    || current.dispatch.pending()) return;
            // A session that is already stopping keeps STOP_REQUESTED, so the stop bookkeeping
            // decides its final state rather than a failure.
            current.state = current.stopping ? "STOP_REQUESTED" : "FAILED";
            current.reason = reason; RelayControlServer.endSource(current);
            deniedUnstarted = current; current.wakeup.signal();
        }
        if (deniedUnstarted != null) {
            deniedUnstarted.routes.cancel();
            Thread cleanup = new Thread(deniedUnstarted.routes::close,
                    "flexgo-unstarted-route-release");
            cleanup.setDaemon(true); cleanup.start();
        }
    }

    /**
     * The dispatch begin call is made only after every other check passes, so a refusal leaves the
     * dispatch untouched.
     */
    static boolean beginCaptureDispatch(String controller, long requestId) {
        synchronized (LOCK) {
            return current != null && current.id == requestId && current.owner.equals(controller)
                    && !current.stopping && "AWAITING_PERMISSION".equals(current.state)
                    && RelayControlServer.controllerAuthorized(controller)
                    && current.dispatch.begin();
        }
    }

    /**
     * Acts only when the dispatch accepts the failure; a null reason becomes SERVICE_START_FAILED,
     * and a stopping session keeps its stop state.
     */
    static void captureDispatchFailed(String controller, long requestId, String reason) {
        Session failed = null;
        synchronized (LOCK) {
            if (current == null || current.id != requestId || !current.owner.equals(controller)
                    || !current.dispatch.failed()) return;
            failed = current; current.reason = reason == null ? "SERVICE_START_FAILED" : reason;
            if (!current.stopping) current.state = "FAILED"; RelayControlServer.endSource(current);
            current.wakeup.signal();
        }
        if (failed != null) {
            failed.routes.cancel();
            Thread cleanup = new Thread(failed.routes::close,
                    "flexgo-failed-dispatch-route-release");
            cleanup.setDaemon(true); cleanup.start();
        }
    }
    /**
     * Stops the current session only when it is the exact object given, compared by identity, and
     * is still unconfirmed, not preparing routes and not stopping. Only warmed sessions start
     * unconfirmed. Cleanup starts after the lock is released.
     */
    static void retireUnpublished(Object retiredCurrent) {
        Session session;
        synchronized (LOCK) {
            session = current;
            if (session == null || session != retiredCurrent || session.confirmed
                    || session.preparingRoutes || session.stopping || !activeSession()) return;
            commitStop(session);
        }
        startCleanup(session, false);
    }

    /**
     * Collects the owners of non-terminal sessions whose pairing is gone, then stops each one
     * through the single-controller overload outside the loop; each of those stops takes LOCK
     * again on its own.
     */
    static void controllerDisconnected() {
        List<String> owners = new ArrayList<>();
        synchronized (LOCK) {
            for (Session session : groups.values()) {
                if (!"CLOSED".equals(session.state) && !"FAILED".equals(session.state)
                        && !RelayControlServer.controllerAuthorized(session.owner))
                    owners.add(session.owner);
            }
        }
        for (String owner : owners) controllerDisconnected(owner);
    }

    /**
     * Marks capture as dispatched and sets SOURCE_STARTING, or STOP_REQUESTED if a stop came
     * first, then starts the coordinator thread. Nothing happens unless the dispatch accepts the
     * call.
     */
    static void captureDispatched(long id) {
        synchronized (LOCK) { if (current == null || current.id != id || !current.dispatch.dispatched()) return; Session session = current; session.captureDispatched = true; session.state = session.stopping ? "STOP_REQUESTED" : "SOURCE_STARTING"; session.coordinator = new Thread(() -> run(session), "flexgo-presenter-live"); session.coordinator.setDaemon(true); session.coordinator.start(); session.wakeup.signal(); }
    }

    /**
     * Builds the status under LOCK from the session and its receivers, then reads the capture
     * service and the Wi‑Fi advice without the lock. Finally it checks again under LOCK that the
     * session is still registered and paired before adding the source snapshot and the latest
     * state.
     */
    static JSONObject status(String controller, long id) {
        Session session;
        JSONObject result;
        synchronized (LOCK) {
            session = groups.get(controller); if (session == null || session.id != id || !session.owner.equals(controller) || !RelayControlServer.controllerAuthorized(controller)) return failure("LIVE_NOT_FOUND");
            try {
                refreshStopState(session);
                JSONArray peers = new JSONArray();
                // Every peer entry reports presentation UNKNOWN, and retry_pending also covers a
                // retirement that is still queued.
                for (Target t : session.targets) peers.put(new JSONObject().put("address", t.address).put("state", t.state).put("reason", t.reason).put("control_local", t.localAddress == null ? JSONObject.NULL : t.localAddress).put("control_remote", t.remoteAddress == null ? JSONObject.NULL : t.remoteAddress).put("receiver_request_id", t.requestId).put("cleanup_confirmed", t.cleanupDone).put("first_frame_clock", t.startupClock == null ? JSONObject.NULL : t.startupClock.observation()).put("used_numbering_invitation", t.usedNumberingInvitation).put("claim_attempts", t.claimAttempts).put("claim_accepted_source_elapsed_ns", t.claimAcceptedSourceNs).put("start_requested_source_elapsed_ns", t.startRequestedSourceNs).put("retry_attempt", t.retryAttempt).put("retry_pending", t.retireForRetry || t.retirementQueued.get()).put("cleanup_stage", t.cleanupStage).put("cleanup_reason", t.cleanupReason).put("release_protocol", t.releaseVersion).put("release_receipt_confirmed", t.releaseReceipt != null).put("viewer", t.viewer == null ? JSONObject.NULL : t.viewer).put("presentation", "UNKNOWN"));
                result = new JSONObject().put("ok", true).put("request_id", id).put("state", session.state).put("reason", session.reason)
                        .put("mode", session.mode).put("wall_state", session.wallState).put("targets", peers).put("audio", "NOT_CONNECTED").put("presentation", "UNKNOWN")
                        .put("physical_routing", session.routes.snapshot())
                        .put("capture_prepared", session.warmed).put("media_published", session.published);
            } catch (Exception exception) { return failure("SNAPSHOT_UNKNOWN"); }
        }
        try {
            // The source snapshot is read only for a current capture that is not stopping; marker
            // stays 0 until awaitSource has seen the capture.
            JSONObject source = session.marker > 0 && !session.stopping && sourceCurrent(session)
                    ? ShareService.debugCliSourceSnapshot() : null;
            long now = SystemClock.elapsedRealtime();
            boolean anyVisibleStall = false; int confirmed = 0;
            // Viewers are counted only when the full audience size is at risk at the capture
            // resolution. A receiver counts when it is not cleaned up, not retiring and has a
            // confirmed viewer report, and any recent visible stall among those sets the flag. The
            // advice also needs the confirmed count to be at risk and the routes to be confirmed
            // Wi‑Fi-only LAN.
            if (source != null && session.published
                    && WifiAudienceBudget.atRisk(session.targets.size(), ShareService.width,
                    ShareService.height)) {
                for (Target target : session.targets) {
                    JSONObject viewer = target.viewer;
                    if (target.cleanupDone || target.retireForRetry || !WifiAudienceBudget.confirmedViewer(
                            target.state, viewer, target.viewerObservedAt, now)) continue;
                    confirmed++; anyVisibleStall |= viewer.optBoolean("recent_visible_stall");
                }
            }
            result.put("wifi_stall_advice", anyVisibleStall && WifiAudienceBudget.atRisk(confirmed,
                    ShareService.width, ShareService.height)
                    && session.routes.confirmedWifiOnlyLan());
            synchronized (LOCK) {
                // If the session was replaced or the pairing lost while unlocked, the result
                // already built is discarded.
                if (groups.get(controller) != session
                        || !RelayControlServer.controllerAuthorized(controller))
                    return failure("LIVE_NOT_FOUND");
                if (source != null && !session.stopping && sourceCurrent(session))
                    result.put("source", source);
                result.put("state", session.state);
            }
            return result;
        } catch (Exception exception) { return failure("SNAPSHOT_UNKNOWN"); }
    }

    static JSONArray playingAudienceHosts() {
        return playingAudienceHosts(false);
    }

    /**
     * Lists the receivers whose fresh viewer report says playing, or returns null when there is no
     * running current session. With requireCompleteFleet it also returns null if any receiver not
     * yet cleaned up has a stale report or is UNKNOWN or CLEANUP_UNKNOWN, so the caller gets the
     * full set or nothing.
     */
    static JSONArray playingAudienceHosts(boolean requireCompleteFleet) {
        synchronized (LOCK) {
            if (current == null || current.stopping || !current.captureDispatched
                    || "CLOSED".equals(current.state) || "FAILED".equals(current.state)) return null;
            JSONArray hosts = new JSONArray(); long now = SystemClock.elapsedRealtime();
            for (Target target : current.targets) {
                JSONObject viewer = target.viewer;
                boolean fresh = RelayMirrorCoordinator.diagnosticsReportFresh(
                        target.viewerObservedAt, now);
                if (requireCompleteFleet && !target.cleanupDone
                        && (!fresh
                        || "UNKNOWN".equals(target.state)
                        || "CLEANUP_UNKNOWN".equals(target.state)))
                    return null;
                if (fresh && viewer != null && "playing".equals(viewer.optString("state"))
                        && !target.cleanupDone
                        && !"UNKNOWN".equals(target.state) && !"CLOSED".equals(target.state)
                        && !"FAILED".equals(target.state)) {
                    hosts.put(target.address);
                }
            }
            return hosts;
        }
    }

    /**
     * Accepts a stop and starts cleanup. A CLOSED session is reported as it is. A session in
     * CLEANUP_UNKNOWN is restarted only once all its threads have exited, and the retry flag lets
     * startCleanup run cleanup a second time.
     */
    static JSONObject stop(String controller, long id) {
        Session session;
        boolean unknown;
        synchronized (LOCK) {
            session = groups.get(controller); if (session == null || session.id != id || !session.owner.equals(controller) || !RelayControlServer.controllerAuthorized(controller)) return failure("LIVE_MISMATCH");
            refreshStopState(session); if ("CLOSED".equals(session.state)) return success(session.state, id);
            unknown = "CLEANUP_UNKNOWN".equals(session.state);
            if (unknown && !allThreadsExited(session)) return success("CLEANUP_UNKNOWN", id);
            commitStop(session);
        }
        startCleanup(session, unknown);
        return success("STOP_REQUESTED", id);
    }

    /**
     * Replaces one failed receiver in a live session over repeated calls. The first call marks the
     * old target for retirement and reports pending while its worker or queued retirement still
     * runs. A later call runs its cleanup if that is not confirmed. Only once cleanup is confirmed
     * does a call start a new Target with a fresh invitation and a retry count one higher.
     */
    static JSONObject retry(String controller, long id, String address) {
        synchronized (LOCK) {
            Session session = groups.get(controller); if (session == null || session.id != id || !session.owner.equals(controller) || session.stopping || !RelayControlServer.controllerAuthorized(controller) || !sourceCurrent(session)) return failure("LIVE_MISMATCH");
            for (int index = 0; index < session.targets.size(); index++) {
                Target old = session.targets.get(index); if (!old.address.equals(address)) continue;
                if (!CastRetryPolicy.failed(old.state)) return failure("RECEIVER_NOT_FAILED");
                old.retireForRetry = true; session.wakeup.signal();
                // The caller is expected to call retry again to move past this pending state.
                if (alive(old.worker) || old.retirementQueued.get()) return success("RETRY_PENDING", id);
                // In-flight or uncancellable cleanup requests leave the receiver's state unknown,
                // so no replacement is started.
                if (old.cleanupScope.inFlight() != 0 || old.cleanupScope.cancellationFailed())
                    return failure("RETRY_CLEANUP_UNKNOWN");
                if (!old.cleanupDone) return retirePeer(session, old)
                        ? success("RETRY_PENDING", id) : failure("RETRY_CLEANUP_UNKNOWN");
                // Falls back to the old invitation when the beacon offers none.
                String invitation = RelayBeacon.identityInvitation(address, old.expectedInstallation);
                Target replacement = new Target(address, invitation == null ? old.invitation : invitation,
                        old.expectedInstallation); replacement.retryAttempt = old.retryAttempt + 1;
                replacement.launched = true; session.targets.set(index, replacement);
                // A wall reports NOT_APPLIED again, because the replacement has no wall id yet and
                // applyWall will see a changed identity string.
                if ("wall".equals(session.mode)) session.wallState = "NOT_APPLIED";
                replacement.worker = new Thread(() -> runTarget(session, replacement),
                        "flexgo-retry-live-peer");
                replacement.worker.setDaemon(true); replacement.worker.start();
                session.wakeup.signal(); return success("RETRY_REQUESTED", id);
            }
            return failure("TARGET_NOT_IN_SESSION");
        }
    }


    /**
     * Any session that is not terminal after its stop state is refreshed keeps the device busy,
     * stopping sessions included.
     */
    static boolean busy() { synchronized (LOCK) { for (Session session : groups.values()) { refreshStopState(session); if (!"CLOSED".equals(session.state) && !"FAILED".equals(session.state)) return true; } return false; } }

    /**
     * stop_phase is NOT_REQUESTED before any stop, CLOSED once restart is safe and FINALIZING once
     * leaving is safe. It is CLEANUP_UNKNOWN if cleanup returned without either, and STOPPING
     * otherwise. Timings are milliseconds since the stop was accepted.
     */
    static JSONObject stopStatus(String controller, long id) {
        synchronized (LOCK) {
            Session session = groups.get(controller); if (session == null || session.id != id || !session.owner.equals(controller) || !RelayControlServer.controllerAuthorized(controller)) return failure("LIVE_MISMATCH");
            refreshStopState(session); PresenterStopPolicy.Barrier barrier = stopBarrier(session);
            try {
                return success(session.state, id).put("stop_epoch", session.stopEpoch)
                        .put("stop_phase", !session.stopping ? "NOT_REQUESTED"
                                : barrier.safeToRestart ? "CLOSED"
                                : barrier.safeToLeave ? "FINALIZING"
                                : session.cleanupReturned ? "CLEANUP_UNKNOWN" : "STOPPING")
                        .put("safe_to_leave", barrier.safeToLeave)
                        .put("safe_to_restart", barrier.safeToRestart)
                        .put("restart_allowed", barrier.safeToRestart)
                        .put("capture_dispatch_pending", session.dispatch.pending())
                        .put("source_stop_confirmed", session.sourceClosed)
                        .put("peers_stop_confirmed", peersClosed(session))
                        .put("controls_retired", controlsRetired(session))
                        .put("stop_timing_ms", new JSONObject()
                                .put("elapsed", elapsed(session, SystemClock.elapsedRealtime()))
                                .put("source_stop_requested",
                                        timing(session, session.sourceStopRequestedMs))
                                .put("source_stop_confirmed", timing(session, session.sourceClosedMs))
                                .put("peers_stop_confirmed", timing(session, session.peersClosedMs))
                                .put("controls_retired", timing(session, session.controlsRetiredMs))
                                .put("cleanup_returned", timing(session, session.cleanupReturnedMs))
                                .put("terminal", timing(session, session.terminalMs)));
            } catch (JSONException exception) { return failure("SNAPSHOT_UNKNOWN"); }
        }
    }

    /**
     * Reads the current session's owner and id under LOCK, then calls status without the lock; if
     * status fails, it returns the state seen earlier with a generic reason.
     */
    static JSONObject debugStatus() {
        String controller; long id; String retainedState;
        synchronized (LOCK) {
            if (current == null) return failure("LIVE_NOT_FOUND");
            controller = current.owner; id = current.id; retainedState = current.state;
        }
        JSONObject live = status(controller, id);
        if (live.optBoolean("ok")) return live;
        try { return new JSONObject().put("ok", false).put("request_id", id).put("state", retainedState)
                .put("reason", "CONTROLLER_OR_STATUS_UNKNOWN").put("presentation", "UNKNOWN"); }
        catch (JSONException exception) { return failure("SNAPSHOT_UNKNOWN"); }
    }

    /**
     * Looks up the owner by id so the stop passes stop's owner checks; it still fails if that
     * owner is no longer paired.
     */
    static JSONObject debugStop(long id) {
        String controller;
        synchronized (LOCK) { Session session = forId(id); if (session == null) return failure("LIVE_MISMATCH"); controller = session.owner; }
        return stop(controller, id);
    }

    /**
     * Stops the controller's session unless it is already CLOSED; a FAILED session is stopped too,
     * so its cleanup still runs.
     */
    static void controllerDisconnected(String controller) {
        Session session = null; synchronized (LOCK) { Session candidate = groups.get(controller); if (candidate != null && candidate.owner.equals(controller) && !"CLOSED".equals(candidate.state)) { commitStop(candidate); session = candidate; } }
        if (session != null) startCleanup(session, false);
    }

    /**
     * Removes only terminal sessions whose controller has lost its pairing; callers hold LOCK.
     */
    private static void pruneDisconnected() {
        groups.entrySet().removeIf(entry -> ("CLOSED".equals(entry.getValue().state)
                || "FAILED".equals(entry.getValue().state))
                && !RelayControlServer.controllerAuthorized(entry.getKey()));
    }

    /**
     * Coordinator thread body. It waits for the capture; for a warmed session it also waits until
     * prepare confirms it, then publishes the prepared picture. It then activates the routes,
     * starts one worker per receiver and loops every 500 ms, setting LIVE or CONNECTING, until a
     * stop, lost pairing or a source change. The finally block always commits the stop and starts
     * cleanup, so every exit leads to teardown.
     */
    private static void run(Session session) {
        try {
            if (!awaitSource(session)) return;
            if (session.warmed) {
                if (!session.confirmed) session.state = "PREPARING_PICTURE";
                // Polls every 200 ms and leaves once the session is confirmed or stopping, the
                // source changes or the pairing is lost.
                while (!session.confirmed && !session.stopping && sourceCurrent(session)
                        && RelayControlServer.controllerAuthorized(session.owner)) {
                    if (!awaitActive(session, 200)) return;
                }
                if (session.stopping) return;
                // Returning here without setting a reason keeps whatever reason was already set;
                // the finally block still stops the session.
                if (!session.confirmed || !sourceCurrent(session)) return;
                if (!ShareService.publishPreparedPresenter(session.id, session.marker,
                        session.processEpoch, session.routes, "wall".equals(session.mode))) {
                    session.reason = "PREPARED_PICTURE_UNAVAILABLE";
                    return;
                }
            }
            if (session.stopping) return;
            // Set before the routes are activated; sharedWith and shareableCapture read it.
            session.published = true;
            // The two callbacks let the routes retire a relay address and read its media progress
            // for this exact capture run.
            session.routes.activate(ShareService.address, ShareService.code,
                    address -> ShareService.retirePresenterRelay(session.captureId,
                            session.marker, session.processEpoch, address),
                    address -> ShareService.presenterRelayMediaProgressAtMs(
                            session.captureId, session.marker, session.processEpoch, address));
            if (session.stopping) return;
            session.state = "CONNECTING";
            if ("wall".equals(session.mode)) {
                SelectedLiveFeed feed = ShareService.liveSelectionFeed(0);
                if (feed != null) {
                    session.privateWallPts = feed.latestPts();
                    // The wall opens 850 ms after the latest frame's presentation time, if that is still ahead.
                    long waitNs = session.privateWallPts * 1_000L + 850_000_000L - System.nanoTime();
                    // The ×1000 turns the pts, in microseconds, into nanoseconds on the
                    // System.nanoTime scale. For example, a frame 300 ms behind now gives a wait
                    // of 550 ms and a deadline 550 ms ahead on the elapsed-realtime clock. A frame
                    // older than 850 ms gives a wait of zero or less, so no deadline is set.
                    if (waitNs > 0L && waitNs <= 850_000_000L)
                        session.privateWallDeadline = SystemClock.elapsedRealtimeNanos() + waitNs;
                }
            }
            // Each worker is started under LOCK after a stop check, so no receiver starts after
            // commitStop.
            for (Target target : session.targets) synchronized (LOCK) { if (!session.stopping) { target.worker = new Thread(() -> runTarget(session, target), "flexgo-live-peer"); target.launched = true; target.worker.setDaemon(true); target.worker.start(); } }
            while (!session.stopping && RelayControlServer.controllerAuthorized(session.owner)
                    && sourceCurrent(session)) {
                // The session counts as active when at least one receiver reports playing and is
                // not UNKNOWN, FAILED or CLOSED.
                boolean active = false; for (Target target : session.targets) { JSONObject viewer = target.viewer; active |= !"UNKNOWN".equals(target.state) && !"FAILED".equals(target.state) && !"CLOSED".equals(target.state) && viewer != null && "playing".equals(viewer.optString("state")); }
                // The wall layout is applied only once something plays, and applyWall applies it
                // again only when the identities change.
                if ("wall".equals(session.mode) && active) applyWall(session);
                if (!session.stopping) session.state = active ? "LIVE" : "CONNECTING";
                if (!awaitActive(session, 500)) break;
            }
            // Gives a replaced or stopped source its own reason, distinct from a requested stop.
            if (!session.stopping && !sourceCurrent(session)) session.reason = "SOURCE_STOPPED_OR_REPLACED";
        } finally {
            // coordinatorRetired tells controlsRetired that the coordinator has finished, even
            // though this thread is still alive while cleanup starts.
            synchronized (LOCK) { commitStop(session); session.coordinatorRetired = true; }
            session.wakeup.signal(); startCleanup(session, false);
        }
    }
    /**
     * Polls the capture service every 200 ms for up to STOP_WAIT_MS until it reports this capture
     * with media available, then copies the marker and process epoch that identify this run from
     * then on. A read error ends the wait with SOURCE_STATE_UNKNOWN, and a timeout without a stop
     * gives SOURCE_START_UNKNOWN.
     */
    private static boolean awaitSource(Session session) {
        long deadline = SystemClock.elapsedRealtime() + STOP_WAIT_MS;
        while (SystemClock.elapsedRealtime() < deadline && !session.stopping) {
            try { ShareService.PresenterStopSnapshot snapshot = ShareService.debugPresenterStopSnapshot();
                if (snapshot.captureId == session.captureId && ShareService.debugCliMediaAvailable()) {
                    session.marker = snapshot.marker; session.processEpoch = snapshot.processEpoch;
                    if (session.marker > 0 && session.processEpoch != null && sourceCurrent(session)) return true;
                }
                if (!awaitActive(session, 200)) break; }
            catch (Exception exception) { session.reason = "SOURCE_STATE_UNKNOWN"; return false; }
        }
        if (!session.stopping) session.reason = "SOURCE_START_UNKNOWN"; return false;
    }
    /**
     * True only while the capture service runs this exact run, with the same capture id, marker
     * and process epoch, and is not stopping; any exception counts as not current.
     */
    private static boolean sourceCurrent(Session session) {
        try { ShareService.PresenterStopSnapshot snapshot = ShareService.debugPresenterStopSnapshot();
            return snapshot.captureId == session.captureId && snapshot.marker == session.marker
                    && session.processEpoch != null && session.processEpoch.equals(snapshot.processEpoch)
                    && snapshot.running && !snapshot.stopping; } catch (Exception exception) { return false; }
    }

    /**
     * Worker for one receiver. It claims the receiver with an invitation, checks the claim, sends
     * start with the source host and code, then polls the receiver status until a stop,
     * retirement, lost pairing, source change or a CLOSED or FAILED report. The finally block
     * always queues the receiver's retirement and marks its controls retired.
     */
    private static void runTarget(Session session, Target target) {
        try {
            target.state = "CLAIMING";
            // Uses a playback invitation from the wall identification when one is available for
            // this address and installation; otherwise the target's own invitation is used.
            String preparedInvitation = session.numberingSessionId > 0
                    && target.expectedInstallation != null
                    ? RelayWallIdentityCoordinator.takePlaybackInvitation(session.owner,
                    session.numberingSessionId, target.address, target.expectedInstallation) : null;
            target.usedNumberingInvitation = preparedInvitation != null;
            // Runs with an 8 000 ms argument and calls back into the environment below for
            // liveness, the current time, the beacon's current invitation, each request and each
            // pause.
            JSONObject claim = RelayInvitationClaim.claim(preparedInvitation == null
                    ? target.invitation : preparedInvitation, 8_000L, new RelayInvitationClaim.Environment() {
                @Override public boolean active() { return !session.stopping && !target.retireForRetry
                        && RelayControlServer.controllerAuthorized(session.owner)
                        && sourceCurrent(session); }
                @Override public long nowMs() { return SystemClock.elapsedRealtime(); }
                @Override public String advertisedInvitation() {
                    return RelayBeacon.identityInvitation(target.address, target.expectedInstallation);
                }
                @Override public JSONObject attempt(String invitation) throws Exception {
                    // claimAttempted is reset when the request is known not to have been sent, so
                    // closePeer does not treat an unsent claim as possibly held; claimRejected
                    // records an explicit ok false reply.
                    target.claimAttempts++; target.claimAttempted = true; target.claimRejected = false;
                    JSONObject result;
                    try { target.claimSentNs = SystemClock.elapsedRealtimeNanos();
                        result = RelayNetworkClient.jsonOwned(
                            target.address, "POST", "/api/peer/claim-playback", null,
                            new JSONObject().put("invitation", invitation).put("mode", session.mode),
                            session.workScope); }
                    catch (RelayNetworkClient.RequestNotSent notSent) {
                        target.claimAttempted = false; throw notSent; }
                    target.claimRejected = Boolean.FALSE.equals(result.opt("ok")); return result; }
                @Override public void pause(long delayMs) throws InterruptedException { awaitActive(session, delayMs); }
            });
            updateSocket(target, claim);
            // A reason containing UNKNOWN means the claim's outcome is uncertain, so the state
            // becomes UNKNOWN rather than FAILED.
            if (!claim.optBoolean("ok")) { target.reason = claim.optString("reason", "CLAIM_REJECTED");
                target.state = target.reason.contains("UNKNOWN") ? "UNKNOWN" : "FAILED"; return; }
            target.token = claim.optString("controller", null);
            // The controller token must be exactly 64 lowercase hex characters; anything else
            // leaves the receiver UNKNOWN.
            if (target.token == null || !target.token.matches("[0-9a-f]{64}")) {
                target.state = "UNKNOWN"; target.reason = "CONTROLLER_UNKNOWN"; return;
            }
            target.claimAcceptedSourceNs = SystemClock.elapsedRealtimeNanos();
            // Only release protocol 1 is recognised; any other value sends cleanup down the legacy
            // path.
            target.releaseVersion = claim.optInt("peer_release_version", 0) == 1 ? 1 : 0;
            target.relayEndpointVersion = claim.optInt("relay_endpoint_version", 0);
            target.releaseLease = claim.optString("peer_release_lease", null);
            if (claim.optInt("peer_process_retirement_version", 0) == 1
                    && ReceiverProcessRetirement.valid(claim.optString("receiver_installation", null))
                    && ReceiverProcessRetirement.valid(claim.optString("receiver_generation", null))) {
                target.receiverInstallation = claim.optString("receiver_installation");
                target.receiverGeneration = claim.optString("receiver_generation");
            }
            // Protocol 1 cleanup quotes the lease, so a missing or malformed lease (not 32
            // lowercase hex characters) ends the worker as UNKNOWN before start.
            if (target.releaseVersion == 1 && (target.releaseLease == null || !target.releaseLease.matches("[0-9a-f]{32}"))) {
                target.state = "UNKNOWN"; target.reason = "RELEASE_LEASE_UNKNOWN"; return;
            }
            // A stop, retirement or source change after the claim ends the worker here; the
            // finally block still releases the claim.
            if (session.stopping || target.retireForRetry || !sourceCurrent(session)) return;
            target.requestId = RelayControlServer.allocateRequestId();
            if (target.requestId <= 0) { target.state = "FAILED"; target.reason = "REQUEST_ID_UNAVAILABLE"; return; }
            // Prefers the local address seen on the claim's control socket and falls back to the
            // share service address; the code must be six digits.
            String senderAddress = target.localAddress == null ? ShareService.address : target.localAddress;
            String code = ShareService.code;
            if (!sourceCurrent(session) || senderAddress == null || code == null
                    || !code.matches("[0-9]{6}")) { target.requestId = 0; target.state = "UNKNOWN";
                target.reason = "SOURCE_IDENTITY_CHANGED"; return; }
            // The release quotes this id unless the start reply confirms one of the allowed
            // values.
            target.releaseRequestId = target.requestId;
            JSONObject body = new JSONObject().put("host", LanIp.withoutZone(senderAddress))
                    .put("code", code).put("mode", session.mode).put("request_id", target.requestId);
            if (target.liveOpeningKey != null) body.put("live_opening_key", target.liveOpeningKey)
                    .put("live_click_us", target.liveClickUs);
            // The claim round trip gives a clock estimate. If that round trip is at most 100 ms,
            // the wall opening deadline is mapped through the estimate and sent together with the
            // frame pts.
            if (session.privateWallDeadline > 0 && session.privateWallPts > 0) {
                PlaybackStartPlan.Estimate start = PlaybackStartPlan.Estimate.startExchange(
                        target.claimSentNs, claim.optLong("claim_clock_received_ns"),
                        claim.optLong("claim_clock_reply_ns"), target.claimAcceptedSourceNs);
                if (start != null && start.roundTripNs <= 100_000_000L)
                    body.put("live_opening_pts", session.privateWallPts).put("live_opening_show_ns",
                            start.map(session.privateWallDeadline));
            }
            target.conversation = LiveMeeting.key();
            body.put("conversation", target.conversation);
            // Wall receivers get their scene assignment, and mirror receivers get the
            // lifecycle-only flag.
            if ("wall".equals(session.mode)) body.put("wall", WallProtocol.assignment(session.scene, target.address, 1L));
            if ("mirror".equals(session.mode)) body.put("live_lifecycle_only", true);
            RelayMediaEndpoint endpoint = session.routes.endpoint(target, senderAddress);
            // Receivers with an endpoint version below 1 get no transport endpoint in the body.
            if (target.relayEndpointVersion >= 1) {
                body.put("transport_endpoint", endpoint.json());
            }
            target.startRequestedSourceNs = SystemClock.elapsedRealtimeNanos();
            JSONObject start = RelayNetworkClient.jsonOwned(
                    target.address, "POST", "/api/live/receiver/start",
                    target.token, body, session.workScope);
            if ("wall".equals(session.mode) && start.optBoolean("ok")
                    && start.optLong("request_id") == target.requestId)
                sampleFirstFrameClock(target, start, target.startRequestedSourceNs);
            // The conversation key is kept only if the receiver reports it ready, so conversations
            // lists only ready ones.
            if (!start.optBoolean("conversation_ready")) target.conversation = null;
            updateSocket(target, start); Object confirmedRelease = start.opt("peer_release_request_id");
            // Accepts only an integer reply of 0 or the id that was sent; any other type or value
            // leaves releaseRequestId unchanged.
            if ((confirmedRelease instanceof Long || confirmedRelease instanceof Integer)
                    && (((Number) confirmedRelease).longValue() == 0
                    || ((Number) confirmedRelease).longValue() == target.requestId))
                target.releaseRequestId = ((Number) confirmedRelease).longValue();
            if (!start.optBoolean("ok")) {
                // With release protocol 1 the id is kept so cleanup can still quote it; otherwise
                // clearing it makes closePeer skip the receiver stop.
                if (target.releaseVersion != 1) target.requestId = 0;
                target.state = "FAILED"; target.reason = start.optString("reason", "START_REJECTED"); return;
            }
            session.routes.started(target, endpoint);
            // connectDeadline limits first-frame clock samples to the first 2.5 s. The poll
            // interval comes from CastPlaybackStatus, given that deadline, whether the viewer
            // plays and 1 000 ms.
            target.state = "CONNECTING"; long connectDeadline = SystemClock.elapsedRealtime() + 2_500;
            while (!session.stopping && !target.retireForRetry && RelayControlServer.controllerAuthorized(session.owner)) {
                if (!sourceCurrent(session)) break;
                try {
                    // statusOpened is 0 after the connect deadline, which turns off clock sampling
                    // for later polls.
                    session.routes.align(target); long statusOpened = SystemClock.elapsedRealtime() <= connectDeadline
                            ? SystemClock.elapsedRealtimeNanos() : 0L;
                    JSONObject status = RelayNetworkClient.jsonOwned(
                            target.address, "GET", "/api/live/receiver/status", target.token, null,
                            session.workScope);
                    if ("wall".equals(session.mode) && statusOpened > 0L && status.optBoolean("ok")
                            && status.optLong("request_id") == target.requestId)
                        sampleFirstFrameClock(target, status, statusOpened);
                    updateSocket(target, status);
                    // A failed reply or one for another request id sets UNKNOWN and clears the
                    // viewer, but the loop keeps polling.
                    if (!status.optBoolean("ok") || status.optLong("request_id", 0L) != target.requestId) {
                        target.state = "UNKNOWN"; target.reason = "VIEWER_STATUS_UNKNOWN"; target.viewer = null;
                    } else {
                        target.state = status.optString("state", "UNKNOWN"); target.reason = status.optString("reason", "UNKNOWN");
                        target.viewer = status.optJSONObject("viewer"); target.viewerObservedAt = SystemClock.elapsedRealtime();
                        JSONObject identity = target.viewer == null ? null : target.viewer.optJSONObject("wall_identity");
                        // wallId is set only when the viewer reports an OBSERVED wall identity;
                        // applyWall maps the scene with it.
                        target.wallId = identity != null && "OBSERVED".equals(identity.optString("state")) ? identity.optString("wall_id", null) : null;
                        // A receiver reporting CLOSED or FAILED ends the worker loop.
                        if ("CLOSED".equals(target.state) || "FAILED".equals(target.state)) break;
                    }
                } catch (Exception exception) { target.state = "UNKNOWN"; target.reason = "VIEWER_STATUS_UNKNOWN"; target.viewer = null; }
                if (!awaitActive(session, CastPlaybackStatus.observationInterval(
                        SystemClock.elapsedRealtime(), connectDeadline,
                        target.viewer != null && "playing".equals(target.viewer.optString("state")),
                        1_000L))) break;
            }
        } catch (Exception exception) { target.state = "UNKNOWN"; target.reason = "PEER_REQUEST_OR_RESULT_UNKNOWN"; }
        finally { retirePeer(session, target); target.controlsRetired = true; session.wakeup.signal(); }
    }

    /**
     * Queues closePeer for this target on the retirement dispatcher, at most one at a time.
     * Returns true when cleanup is already done, already queued or queued now; returns false only
     * when the dispatcher refuses the task, in which case the stage becomes LEASE_EXPIRY.
     */
    private static boolean retirePeer(Session session, Target target) {
        if (target.cleanupDone || !target.retirementQueued.compareAndSet(false, true))
            return true;
        if (RelayParallelDispatch.retire(() -> {
            try {
                target.cleanupDone = closePeer(session, target);
                if (!target.cleanupDone) target.state = "CLEANUP_UNKNOWN";
                // The first peer cleanup that completes the set records peersClosedMs while the
                // session stops.
                if (session.stopping && session.peersClosedMs < 0 && peersClosed(session))
                    session.peersClosedMs = SystemClock.elapsedRealtime();
            } finally {
                target.retirementQueued.set(false); session.wakeup.signal();
            }
        })) return true;
        target.cleanupStage = "LEASE_EXPIRY"; target.retirementQueued.set(false);
        return false;
    }

    /**
     * Builds an address=wallId; string over all receivers, for example a=W1;b=; when screen b is
     * not yet identified, and applies the wall again only when that string changes. The string is
     * stored only after the server applied the layout, so a failed apply is tried again on the
     * next tick. A partly identified set of screens reports APPLIED_TO_READY_SCREENS.
     */
    private static void applyWall(Session session) {
        try {
            Map<String, String> identities = new HashMap<>(); StringBuilder text = new StringBuilder(); int known = 0;
            for (Target target : session.targets) { identities.put(target.address, target.wallId); text.append(target.address).append('=').append(target.wallId == null ? "" : target.wallId).append(';'); if (target.wallId != null) known++; }
            String snapshot = text.toString();
            if (!snapshot.equals(session.appliedWallIdentities)) {
                WallLayout.Scene mapped = PresenterLiveMapping.known(session.scene, identities);
                if (mapped != null && sourceCurrent(session)) {
                    session.wallState = ShareService.applyPresenterWall(
                            session.captureId, session.marker, session.processEpoch, mapped);
                    if ("APPLIED_TO_SERVER".equals(session.wallState)) {
                        session.routes.layout(mapped); session.appliedWallIdentities = snapshot;
                        if (known < session.targets.size()) session.wallState = "APPLIED_TO_READY_SCREENS";
                    }
                }
            }
        } catch (Exception exception) { session.wallState = "WALL_MAPPING_UNKNOWN"; }
    }

    /**
     * Tears down one receiver within PEER_CLEANUP_MS under the target's cleanup lock and returns
     * true only on a confirmed release or close. Without a token, cleanup counts as done only if
     * no claim was sent or the claim was refused. Otherwise it may release the lease, stop the
     * receiver by request id and wait for CLOSED or FAILED, and finish with the release or the
     * legacy disconnect. When a process generation is known, a failed stop falls back to a
     * release.
     */
    private static boolean closePeer(Session session, Target target) {
        synchronized (target.cleanupLock) {
            if (target.cleanupDone) return true;
            if (target.token == null) return !target.claimAttempted || target.claimRejected;
            long deadline = SystemClock.elapsedRealtime() + PEER_CLEANUP_MS;
            try {
                boolean notStarted = "NOT_ATTEMPTED".equals(target.cleanupStage);
                // A first attempt with a known release id goes straight to stopping the receiver;
                // a repeated attempt, or one with no confirmed id, tries the release first.
                if (target.releaseVersion == 1 && (!notStarted || target.releaseRequestId == 0)) {
                    if (releasePeer(session, target, deadline)) return true;
                    // A receiver still holding the lease is stopped first and then released again.
                    if (!"RECEIVER_NOT_RELEASED".equals(target.cleanupReason)) return false;
                }
                if (target.requestId > 0) {
                    target.cleanupStage = "STOP_RECEIVER"; boolean closed = receiverClosed(cleanupRequest(
                            target, "POST", "/api/live/receiver/stop",
                            new JSONObject().put("request_id", target.requestId), deadline), target.requestId);
                    target.cleanupStage = "WAIT_RECEIVER_CLOSED";
                    // Polls the status every 100 ms at most until the deadline, and a wakeup
                    // signal can cut a wait short.
                    while (!closed && SystemClock.elapsedRealtime() < deadline) {
                        JSONObject status = cleanupRequest(target, "GET", "/api/live/receiver/status", null, deadline);
                        if (!status.optBoolean("ok") || status.optLong("request_id", 0L) != target.requestId) {
                            target.cleanupReason = "RECEIVER_IDENTITY_UNKNOWN"; return false;
                        }
                        closed = receiverClosed(status, target.requestId); if (closed) break;
                        long observed = session.wakeup.version();
                        session.wakeup.await(observed, Math.min(100, PresenterStopPolicy.remaining(
                                SystemClock.elapsedRealtime(), deadline)));
                    }
                    if (!closed) {
                        if (target.receiverGeneration != null && releasePeer(session, target, deadline))
                            return true;
                        target.cleanupReason = "RECEIVER_CLOSE_NOT_CONFIRMED";
                        return false;
                    }
                }
                if (target.releaseVersion == 1) return releasePeer(session, target, deadline);
                target.cleanupStage = "LEGACY_DISCONNECT"; JSONObject legacy = cleanupRequest(
                        target, "POST", "/api/disconnect", null, deadline);
                boolean confirmed = legacy.optBoolean("ok") && "DISCONNECTED".equals(legacy.optString("state"));
                target.cleanupReason = confirmed ? "none" : "LEGACY_DISCONNECT_UNCONFIRMED";
                if (confirmed) target.cleanupStage = "CONFIRMED"; return confirmed;
            } catch (Exception exception) {
                if (target.receiverGeneration != null && releasePeer(session, target, deadline))
                    return true;
                target.cleanupReason = "PEER_CLEANUP_IO_" + exception.getClass().getSimpleName();
                return false;
            }
        }
    }

    /**
     * CLOSED and FAILED both count as closed, but only for the same request id.
     */
    private static boolean receiverClosed(JSONObject status, long request) {
        return status.optBoolean("ok") && status.optLong("request_id", 0L) == request
                && ("CLOSED".equals(status.optString("state")) || "FAILED".equals(status.optString("state")));
    }

    /**
     * Each request gets a timeout from the time left before the shared deadline. When none is left
     * it throws a timeout, which closePeer records as an I/O failure. Requests go through the
     * target's own cleanup scope.
     */
    private static JSONObject cleanupRequest(Target target, String method, String path,
            JSONObject body, long deadline) throws Exception {
        int timeout = PresenterStopPolicy.controlTimeout(PresenterStopPolicy.remaining(
                SystemClock.elapsedRealtime(), deadline));
        if (timeout == 0) throw new SocketTimeoutException("peer cleanup deadline");
        return RelayNetworkClient.jsonOwned(target.address, method, path, target.token, body,
                timeout, target.cleanupScope);
    }

    /**
     * Sends the exact lease release up to twice, retrying only after an exception; an unconfirmed
     * reply ends it at once. PeerReleaseReceipts decides confirmation from the reply's ok flag,
     * schema, state, lease, request id, nonce, receipt, lease-released and media-closed fields. A
     * claimed process retirement must also pass ReceiverProcessRetirement, and a receipt that
     * differs from one already accepted does not count.
     */
    private static boolean releasePeer(Session session, Target target, long deadline) {
        target.cleanupStage = "EXACT_LEASE_RELEASE";
        for (int attempt = 0; attempt < 2; attempt++) try {
            JSONObject value = new JSONObject().put("lease_id", target.releaseLease)
                    .put("request_id", target.releaseRequestId).put("cleanup_nonce", target.cleanupNonce);
            // The extra flag is sent only during a session stop with a known id; the q value in
            // the reply is then persisted together with the confirmation.
            if (session.stopping && target.releaseRequestId > 0) value.put("q", 1);
            if (target.receiverGeneration != null)
                value.put("receiver_generation", target.receiverGeneration)
                        .put("receiver_installation", target.receiverInstallation);
            JSONObject release = cleanupRequest(target, "POST", "/api/live/receiver/release", value, deadline);
            updateSocket(target, release);
            String schema = release.optString("schema"); String stateName = release.optString("state");
            String lease = release.optString("lease_id", null);
            String nonce = release.optString("cleanup_nonce", null); String receipt = release.optString("receipt_id", null);
            boolean confirmed = PeerReleaseReceipts.confirms(PeerReleaseReceipts.exactTrue(release.opt("ok")),
                    schema, stateName, target.releaseLease, lease, target.releaseRequestId,
                    PeerReleaseReceipts.exactRequestId(release.opt("request_id")), target.cleanupNonce, nonce, receipt,
                    PeerReleaseReceipts.exactTrue(release.opt("lease_released")),
                    PeerReleaseReceipts.exactTrue(release.opt("media_closed")));
            boolean processRetired = PeerReleaseReceipts.exactTrue(
                    release.opt("receiver_process_retired"));
            // A process-retired value that is present but not a boolean cancels confirmation
            // instead of being read as false.
            if (release.has("receiver_process_retired")
                    && !(release.opt("receiver_process_retired") instanceof Boolean)) confirmed = false;
            if (processRetired) confirmed &= ReceiverProcessRetirement.confirms(
                    target.receiverInstallation, target.receiverGeneration,
                    release.optString("receiver_installation", null),
                    release.optString("retired_receiver_generation", null),
                    release.optString("receiver_generation", null));
            if (confirmed && (target.releaseReceipt == null || target.releaseReceipt.equals(receipt))) {
                target.releaseReceipt = receipt;
                target.cleanupStage = processRetired
                        ? "CONFIRMED_PROCESS_RETIRED" : "CONFIRMED";
                if (session.stopping && session.stoppedAtUnixMs > 0)
                    LiveQualityLog.persist(MainActivity.appContext(), session.stoppedAtUnixMs,
                            session.id, target.releaseRequestId, target.address,
                            release.optString("q", null));
                target.cleanupReason = "none";
                return true;
            }
            // Only a reply with the expected schema that reports RECEIVER_NOT_RELEASED gets that
            // reason, which makes closePeer stop the receiver and release again.
            target.cleanupReason = "flexgo-peer-release/1".equals(schema)
                    && "RECEIVER_NOT_RELEASED".equals(release.optString("reason"))
                    ? "RECEIVER_NOT_RELEASED" : "RELEASE_UNCONFIRMED";
            return false;
        } catch (Exception exception) { target.cleanupReason = "RELEASE_IO_" + exception.getClass().getSimpleName(); }
        return false;
    }

    /**
     * Gives up this session's hold on the capture. If no other live session still shares it, it
     * asks the capture service to stop and waits up to SOURCE_CLEANUP_MS for completion. Returns
     * true when capture closed without starting, completed, or is still held by another session.
     * Returns false on a changed process epoch, another capture running, a runtime error,
     * interruption or timeout.
     */
    private static boolean closeSource(Session session) {
        synchronized (LOCK) {
            session.captureReleased = true;
            ShareService.removePresenterGroup(session.captureId, session.marker, session.processEpoch,
                    session.id, session.id == session.captureId);
            // Another live session on the same capture that has not released it keeps the capture
            // running, so this session counts as closed.
            for (Session other : groups.values()) if (other != session && other.captureId == session.captureId
                    && !other.captureReleased && !"CLOSED".equals(other.state) && !"FAILED".equals(other.state)) return true;
        }
        long deadline = SystemClock.elapsedRealtime() + SOURCE_CLEANUP_MS; boolean requested = false;
        while (SystemClock.elapsedRealtime() < deadline) {
            if (session.dispatch.closedWithoutCapture()) return true;
            // Until the dispatch settles, nothing is asked of the service and the loop only waits.
            if (!session.dispatch.pending() && session.captureDispatched) try {
                ShareService.PresenterStopSnapshot snapshot = ShareService.debugPresenterStopSnapshot();
                if (snapshot.captureId == session.captureId) {
                    if (session.processEpoch != null && !session.processEpoch.equals(snapshot.processEpoch)) return false;
                    if (snapshot.completed) return true;
                    // The stop is requested at most once, using the snapshot's own marker and
                    // epoch.
                    if (!requested && snapshot.running && !snapshot.stopping && snapshot.marker > 0) {
                        requested = ShareService.debugStopPresenterCapture(session.captureId, snapshot.marker, snapshot.processEpoch);
                        if (requested && session.sourceStopRequestedMs < 0)
                            session.sourceStopRequestedMs = SystemClock.elapsedRealtime();
                    }
                } else if (snapshot.running) return false;
            } catch (RuntimeException exception) { return false; }
            long observed = session.wakeup.version();
            try { session.wakeup.await(observed, Math.min(50, PresenterStopPolicy.remaining(
                    SystemClock.elapsedRealtime(), deadline))); }
            catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); break; }
        }
        return false;
    }

    /**
     * The epoch and timestamps are set only on the first call, while every call stops the
     * dispatch, sets STOP_REQUESTED and wakes waiters; callers hold LOCK. For example, the first
     * session to stop gets epoch 1 and the next one 2.
     */
    private static void commitStop(Session session) {
        if (!session.stopping) { session.stopping = true; session.stopEpoch = ++nextStopEpoch; session.stopAcceptedMs = SystemClock.elapsedRealtime(); session.stoppedAtUnixMs = System.currentTimeMillis(); }
        session.dispatch.stop(); session.state = "STOP_REQUESTED"; session.wakeup.signal();
    }

    /**
     * Cancels in-flight work and routes and wakes waiters before taking LOCK, so workers blocked
     * on them can return. At most one cleanup worker runs, and a cleanup that already returned
     * runs again only when retry is set and every session thread has exited.
     */
    private static void startCleanup(Session session, boolean retry) {
        session.workScope.cancel(); session.routes.cancel(); session.wakeup.signal();
        synchronized (LOCK) {
            if (alive(session.cleanupWorker) || !retry && session.cleanupReturned) return;
            if (retry && !allThreadsExited(session)) return;
            // Clears the markers from any earlier run, so refreshStopState cannot report a
            // terminal state based on that run.
            session.cleanupReturned = false; session.cleanupReturnedMs = -1L; session.terminalMs = -1L;
            session.state = "CLEANING";
            session.cleanupWorker = new Thread(() -> cleanupSession(session),
                    "flexgo-presenter-cleanup");
            session.cleanupWorker.setDaemon(true); session.cleanupWorker.start();
        }
    }

    /**
     * Cleanup worker body. It runs closeSource on its own thread so the source can shut down while
     * this thread waits for peer and control threads, both for up to STOP_WAIT_MS, recording
     * milestone times along the way. Routes are closed once controls are retired. The state is
     * then refreshed with this thread excluded, and a short finalizer keeps refreshing if it is
     * not yet CLOSED.
     */
    private static void cleanupSession(Session session) {
        try {
            if (!session.sourceClosed) {
                session.sourceStopRetired = false;
                session.sourceStopWorker = new Thread(() -> { try {
                    session.sourceClosed = closeSource(session);
                    if (session.sourceClosed) session.sourceClosedMs = SystemClock.elapsedRealtime();
                } finally { session.sourceStopRetired = true; session.wakeup.signal(); } },
                        "flexgo-presenter-source-stop");
                session.sourceStopWorker.setDaemon(true); session.sourceStopWorker.start();
            }
            long deadline = SystemClock.elapsedRealtime() + STOP_WAIT_MS;
            while (SystemClock.elapsedRealtime() < deadline) {
                if (peersClosed(session) && session.peersClosedMs < 0)
                    session.peersClosedMs = SystemClock.elapsedRealtime();
                if (controlsRetired(session) && session.controlsRetiredMs < 0)
                    session.controlsRetiredMs = SystemClock.elapsedRealtime();
                // Closed peers are not needed to leave the wait; controlsRetired covers the worker
                // threads, and peer closure is only timed.
                if (session.sourceStopRetired && controlsRetired(session)) break;
                long observed = session.wakeup.version();
                session.wakeup.await(observed, Math.min(100, PresenterStopPolicy.remaining(
                        SystemClock.elapsedRealtime(), deadline)));
            }
        } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        finally { if (controlsRetired(session) && !session.routeReleaseQueued) {
                session.routeReleaseQueued = true;
                RelayParallelDispatch.retire(session.routes::close);
            } session.cleanupReturnedMs = SystemClock.elapsedRealtime(); session.cleanupReturned = true;
            boolean cleanupOnly; synchronized (LOCK) {
                // This thread is still alive at this point, so it is left out of the
                // all-threads-exited check.
                refreshStopState(session, Thread.currentThread());
                cleanupOnly = "CLOSED".equals(session.state);
            }
            if (!cleanupOnly) scheduleTerminalFinalizer(session);
            session.wakeup.signal(); }
    }

    /**
     * On the retirement dispatcher, polls every 25 ms for up to 2 s until the exiting threads let
     * the state reach CLOSED, with one last refresh after the deadline.
     */
    private static void scheduleTerminalFinalizer(Session session) {
        RelayParallelDispatch.retire(() -> {
            long deadline = SystemClock.elapsedRealtime() + 2_000;
            while (SystemClock.elapsedRealtime() < deadline) {
                synchronized (LOCK) {
                    refreshStopState(session);
                    if ("CLOSED".equals(session.state)) return;
                }
                try { Thread.sleep(25); } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt(); return;
                }
            }
            synchronized (LOCK) { refreshStopState(session); }
        });
    }

    /**
     * Reads the wakeup version before checking stopping again, so a signal sent between the check
     * and the wait is not missed. Returns false if the session is stopping or the thread is
     * interrupted, and otherwise true after a signal or the timeout.
     */
    private static boolean awaitActive(Session session, long timeoutMillis) {
        if (session.stopping) return false;
        long observed = session.wakeup.version(); if (session.stopping) return false;
        try { session.wakeup.await(observed, timeoutMillis); }
        catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); return false; }
        return !session.stopping;
    }
    /**
     * Only launched targets count, since a target whose worker never started has nothing to close.
     */
    private static boolean peersClosed(Session session) { for (Target target : session.targets) if (target.launched && !target.cleanupDone) return false; return true; }
    /**
     * Controls are retired when no dispatch is pending and routes are not being prepared. The
     * routes must report retired and the work scope must be idle with no failed cancellation. The
     * coordinator must have finished if capture was dispatched, every launched target's worker
     * must be done, and the source-stop thread must have returned.
     */
    private static boolean controlsRetired(Session session) { if (session.dispatch.pending() || session.preparingRoutes || !session.routes.controlsRetired()
            || session.workScope.inFlight() != 0 || session.workScope.cancellationFailed()
            || session.captureDispatched && !session.coordinatorRetired) return false; for (Target target : session.targets) if (target.launched && !target.controlsRetired) return false; return session.sourceStopRetired; }
    private static boolean alive(Thread thread) { return thread != null && thread.isAlive(); }
    private static boolean aliveOther(Thread thread, Thread current) { return thread != null && thread != current && thread.isAlive(); }
    private static boolean allThreadsExited(Session session) { return allThreadsExited(session, null); }
    /**
     * The given thread is ignored, so a thread can ask whether all the others have exited.
     */
    private static boolean allThreadsExited(Session session, Thread current) { if (aliveOther(session.coordinator, current)
            || aliveOther(session.sourceStopWorker, current)
            || aliveOther(session.cleanupWorker, current)) return false; for (Target target : session.targets) if (aliveOther(target.worker, current)) return false; return true; }
    private static PresenterStopPolicy.Barrier stopBarrier(Session session) {
        return stopBarrier(session, null);
    }

    /**
     * PresenterStopPolicy turns these facts into the safeToLeave and safeToRestart flags.
     */
    private static PresenterStopPolicy.Barrier stopBarrier(Session session, Thread exceptWorker) {
        return PresenterStopPolicy.barrier(session.stopping, session.dispatch.pending(), session.sourceClosed,
                controlsRetired(session), session.workScope.inFlight(), session.cleanupReturned,
                allThreadsExited(session, exceptWorker));
    }

    private static void refreshStopState(Session session) { refreshStopState(session, null); }
    /**
     * Acts only on stopping sessions. It sets CLOSED when restart is safe, ending the source and
     * stamping terminalMs once. It sets FINALIZING when leaving is safe, CLEANUP_UNKNOWN when
     * cleanup returned without either, and otherwise leaves the state as it is. Callers hold LOCK.
     */
    private static void refreshStopState(Session session, Thread exceptWorker) { if (session == null || !session.stopping) return;
        PresenterStopPolicy.Barrier barrier = stopBarrier(session, exceptWorker);
        if (barrier.safeToRestart) { session.state = "CLOSED";
            if (session.terminalMs < 0) session.terminalMs = SystemClock.elapsedRealtime();
            RelayControlServer.endSource(session);
        } else if (barrier.safeToLeave) { session.state = "FINALIZING"; }
        else if (session.cleanupReturned) { session.state = "CLEANUP_UNKNOWN"; } }
    /**
     * Milliseconds since the stop was accepted, never negative, or JSON null before any stop. For
     * example, a stop accepted at 1 000 and the source closed at 1 350 gives 350.
     */
    private static Object elapsed(Session session, long now) { if (session.stopAcceptedMs < 0) return JSONObject.NULL; return Math.max(0, now - session.stopAcceptedMs); }
    private static Object timing(Session session, long value) { return value < 0 ? JSONObject.NULL : elapsed(session, value); }
    /**
     * Keeps the previous addresses when a reply lacks the underscore keys.
     */
    private static void updateSocket(Target target, JSONObject response) { target.localAddress = response.optString("_control_local", target.localAddress); target.remoteAddress = response.optString("_control_remote", target.remoteAddress); }
    private static JSONObject failure(String reason) { try { return new JSONObject().put("ok", false).put("reason", reason); } catch (JSONException exception) { return new JSONObject(); } }

    /**
     * Turns one request and its reply into a clock estimate from the receiver's readiness
     * timestamps, and keeps the best recent estimate for the target.
     */
    private static void sampleFirstFrameClock(Target target, JSONObject reply, long attemptStartedNs) {
        long returnedNs = SystemClock.elapsedRealtimeNanos();
        PlaybackStartPlan.Estimate sample = PlaybackStartPlan.Estimate.startExchange(
                attemptStartedNs, reply.optLong("readiness_clock_received_ns", 0L),
                reply.optLong("readiness_clock_reply_ns", 0L), returnedNs);
        target.startupClock = PlaybackStartPlan.Estimate.bestRecent(
                target.startupClock, sample, returnedNs);
    }

    /**
     * Success replies always report presentation UNKNOWN, and like failure replies they fall back
     * to an empty object only if building them throws.
     */
    private static JSONObject success(String state, long id) { try { return new JSONObject().put("ok", true).put("state", state).put("request_id", id).put("presentation", "UNKNOWN"); } catch (JSONException exception) { return new JSONObject(); } }
}
