/*
 * Sends one owned image or video to a set of LAN receivers, either mirrored or laid out as a wall,
 * and keeps one Session per owner in a static map guarded by LOCK. begin validates the request,
 * registers the session and starts a worker; run claims, transfers to and starts each Target in
 * parallel, then for multi-receiver video waits for preparation, issues a timed group play and
 * sets up group video sync around a leader receiver. Heartbeat threads poll each receiver's status
 * into volatile Target fields, which status, diagnostics, control and retry read. stop and
 * controllerDisconnected go through commitStop, which flags stopping, cancels the shared request
 * scope and interrupts workers. cleanup then waits for old work, closes media and releases leases,
 * and marks the session CLOSED only when the local stop proof allows a restart; otherwise it
 * leaves CLEANUP_UNKNOWN and schedules rechecks.
 */
package com.evvevel.app;

import android.os.SystemClock;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RelayMirrorCoordinator {
    /**
     * Six-second budget used for each cleanup pass, each background remote retirement and each
     * sync reference replacement; every caller computes its own deadline as now plus this value.
     */
    private static final long STOP_BUDGET_MS = 6_000L;
    /**
     * Timeout in milliseconds given to RelayBeacon.refreshInvitation after a receiver first
     * rejects a claim as INVITATION_INVALID.
     */
    private static final int STALE_INVITATION_TIMEOUT_MS = 350;

    /**
     * Guards the sessions map, every Session.state transition and Session.failedDataSockets;
     * Target fields and most Session fields are volatile and are read without it, so readers may
     * see values from slightly different moments.
     */
    private static final Object LOCK = new Object();
    /**
     * At most one session per owner, kept in insertion order; CLOSED sessions stay so stopStatus
     * can still report them, and they are pruned in begin or removed by
     * controllerDisconnected(owner).
     */
    private static final LinkedHashMap<String, Session> sessions = new LinkedHashMap<>();
    /**
     * Process-wide counter; the first commitStop of a session takes the next value, so stopEpoch 0
     * means the session has never been stopped.
     */
    private static final AtomicLong NEXT_STOP_EPOCH = new AtomicLong();
    /**
     * Adapts the monotonic elapsedRealtime clock and Thread.sleep to the clock interface
     * FileStopPolling.close expects.
     */
    private static final FileStopPolling.Clock STOP_CLOCK = new FileStopPolling.Clock() {
        @Override public long nowMs() {
            return SystemClock.elapsedRealtime();
        }

        @Override public void pause(long milliseconds) throws InterruptedException {
            Thread.sleep(milliseconds);
        }
    };

    /**
     * Caller must hold LOCK. Returns the first session that is not CLOSED in insertion order, else
     * the last session, else null. For example, with A CLOSED and B OBSERVING it returns B; with
     * both CLOSED it also returns B.
     */
    private static Session diagnosticSession() {
        Session active = null;
        for (Session session : sessions.values()) {
            active = session;
            if (!"CLOSED".equals(session.state)) return session;
        }
        return active;
    }

    /**
     * True while the owner's session exists in any state other than CLOSED, including
     * STOP_REQUESTED, CLEANING and CLEANUP_UNKNOWN, so a new session for that owner is refused
     * until cleanup proves closure.
     */
    static boolean busy(String owner) {
        synchronized (LOCK) {
            Session session = sessions.get(owner);
            return session != null && !"CLOSED".equals(session.state);
        }
    }

    private RelayMirrorCoordinator() {}

    /**
     * True if any owner has a session not yet CLOSED; begin uses it to refuse a non-local
     * controller while any other session is still running or cleaning.
     */
    static boolean busy() {
        synchronized (LOCK) {
            return sessions.values().stream().anyMatch(
                    session -> !"CLOSED".equals(session.state));
        }
    }

    /**
     * True when the owner's current session uses the given file name and has not reached CLOSED.
     */
    static boolean nativeImportInUse(String owner, String name) {
        synchronized (LOCK) {
            Session session = sessions.get(owner);
            return session != null
                    && session.owner.equals(owner)
                    && session.name.equals(name)
                    && !"CLOSED".equals(session.state);
        }
    }

    /**
     * Begins without expected receiver installations and without picker warmup data.
     */
    static JSONObject begin(String owner, JSONObject request) {
        return begin(owner, request, Collections.emptyMap());
    }

    static JSONObject begin(String owner,
                            JSONObject request,
                            Map<String, String> expectedInstallations) {
        return begin(owner, request, expectedInstallations, null);
    }

    /**
     * Checks run in a fixed order and the first failure is returned as {ok:false, reason}:
     * pairing, live presentation, video mode, mode, target count, source ownership, local address,
     * then each target. Admission checks are repeated under SESSION_ADMISSION_LOCK and then LOCK
     * because the first checks ran without locks. On success the session is stored, the worker
     * thread started after both locks are released, and REQUESTED is returned with the new request
     * id.
     */
    static JSONObject begin(String owner,
                            JSONObject request,
                            Map<String, String> expectedInstallations,
                            SelectedVideoWarmup pickerOpenings) {
        if (!RelayControlServer.controllerAuthorized(owner)) {
            return failure("PAIRING_REQUIRED");
        }
        // A local cast controller skips the live-presentation check here and in the admission
        // block below.
        if (!RelayControlServer.localCastController(owner)
                && PresenterLiveCoordinator.busy()) {
            return failure("LIVE_BUSY");
        }
        // With a null request, video_mode defaults to "once" and mode to "", so the result is
        // INVALID_MODE before the target count is examined.
        JSONArray targets = request == null ? null
                : request.optJSONArray("targets");
        String file = request == null ? "" : request.optString("file", "");
        String kind = request == null ? "" : request.optString("kind", "");
        String mode = request == null ? "" : request.optString("mode", "");
        String videoMode = request == null ? "once"
                : request.optString("video_mode", "once");
        if (!RelayVideoPolicy.validMode(videoMode)) {
            return failure("INVALID_VIDEO_MODE");
        }
        if (!"mirror".equals(mode) && !"wall".equals(mode)) {
            return failure("INVALID_MODE");
        }
        if (targets == null || targets.length() < 1) {
            return failure("INVALID_TARGET_COUNT");
        }
        // The source must resolve to a file this owner uploaded and must still be available.
        RelayMediaSource source = RelayControlServer.ownedMediaSource(
                owner, file, kind);
        if (source == null || !source.available()) {
            return failure("UPLOAD_NOT_OWNED");
        }
        String localAddress = RelayControlServer.localAddress();
        if (localAddress == null) return failure("LOCAL_ADDRESS_UNKNOWN");
        // Duplicates are detected on the text LanIp produces from the parsed address, not on the
        // raw string, and any duplicate fails the whole request.
        List<Target> validatedTargets = new ArrayList<>();
        Set<String> addresses = new HashSet<>();
        try {
            for (int index = 0; index < targets.length(); ++index) {
                Object value = targets.get(index);
                if (!(value instanceof String)) {
                    return failure("INVALID_TARGET");
                }
                String address = (String) value;
                if (!LanIp.unicast(address)
                        || !addresses.add(LanIp.text(LanIp.parse(address)))) {
                    return failure("INVALID_TARGET");
                }
                // A target on the same route as this device is treated as the local player; if the
                // request also expects a remote installation for it, the request is refused.
                boolean self = LanIp.sameRoute(address, localAddress);
                String expectedInstallation = expectedInstallations.get(address);
                if (self && expectedInstallation != null) {
                    return failure("TARGET_NOT_READY");
                }
                // Remote targets capture the invitation currently advertised for them, which may
                // be null; prepare looks the invitation up again and only falls back to this one.
                String invitation = self ? null
                        : RelayBeacon.identityInvitation(
                                address, expectedInstallation);
                Target target = new Target(address, invitation, self, false,
                        expectedInstallation);
                // Selection keys are read from selection_openings by address and only kept for
                // targets with an expected installation; request is non-null here because targets
                // was read from it.
                JSONObject selectionKeys = request.optJSONObject("selection_openings");
                if (selectionKeys != null && expectedInstallation != null) {
                    target.selectionKey = selectionKeys.optString(address, null);
                }
                validatedTargets.add(target);
            }
        } catch (Exception exception) {
            return failure("INVALID_TARGET");
        }
        // Only wall requests carry a retiring identification id; it becomes the session's
        // numberingSessionId, and 0 disables all numbering lookups.
        long retiringIdentificationId = "wall".equals(mode)
                ? request.optLong("retiring_identification_id", 0L) : 0L;
        // At least one target must be startable now: the local player, one with an advertised
        // invitation, or one for which the identity coordinator holds a playback invitation. Other
        // targets stay in the list and may fail later during prepare.
        boolean hasStartableTarget = validatedTargets.stream().anyMatch(target ->
                target.self || target.invitation != null
                        || RelayWallIdentityCoordinator.hasPlaybackInvitation(
                        owner, retiringIdentificationId, target.address,
                        target.expectedInstallation));
        if (!hasStartableTarget) return failure("TARGET_NOT_READY");
        WallLayout.Scene scene = null;
        // The wall scene is parsed against target addresses in request order; any parse error
        // becomes INVALID_DRAFT.
        if ("wall".equals(mode)) {
            try {
                List<String> addressesInOrder = new ArrayList<>();
                for (Target target : validatedTargets) addressesInOrder.add(target.address);
                scene = RelayWallDraft.parse(request.getJSONObject("scene"),
                        addressesInOrder);
            } catch (Exception exception) {
                return failure("INVALID_DRAFT");
            }
        }
        // A zero id means no request id could be allocated.
        long id = RelayControlServer.allocateRequestId();
        if (id == 0L) return failure("REQUEST_ID_EXHAUSTED");
        Session session;
        synchronized (RelayControlServer.SESSION_ADMISSION_LOCK) {
            if (!RelayControlServer.localCastController(owner)
                    && (PresenterLiveCoordinator.busy()
                    || RelayWallIdentityCoordinator.busy())) {
                return failure("DEVICE_BUSY");
            }
            synchronized (LOCK) {
                if (!RelayControlServer.controllerAuthorized(owner)) {
                    return failure("PAIRING_REQUIRED");
                }
                // The owner's own unfinished session always blocks; any unfinished session blocks
                // a non-local controller.
                if (busy(owner) || (!RelayControlServer.localCastController(owner)
                        && busy())) {
                    return failure("MIRROR_BUSY");
                }
                session = new Session(owner, file, kind, mode, source, scene, id,
                        validatedTargets, videoMode, retiringIdentificationId);
                // Picker warmup evidence is kept only for video sessions tied to a numbering
                // session; recordOpeningProofs reads it once and then drops it.
                if (retiringIdentificationId > 0L && "video".equals(kind)) {
                    session.pickerOpenings = pickerOpenings;
                }
                List<String> selectedSources = new ArrayList<>();
                for (Target target : validatedTargets) selectedSources.add(target.address);
                // beginSource is called before the session is stored, so a refusal leaves the map
                // unchanged.
                if (!RelayControlServer.beginSource(session, selectedSources)) {
                    return failure("DEVICE_BUSY");
                }
                // Closed sessions of owners that are no longer authorized are pruned, then put
                // replaces this owner's previous entry, which can only be CLOSED since busy(owner)
                // was false above.
                sessions.entrySet().removeIf(entry ->
                        "CLOSED".equals(entry.getValue().state)
                        && !RelayControlServer.controllerAuthorized(entry.getKey()));
                sessions.put(owner, session);
            }
        }
        // Announces the outgoing session before its worker starts; commitStop makes the matching
        // call with false.
        FlexGoApplication.outgoing(session, true);
        // The worker is stored before start so commitStop can interrupt it; if a stop lands before
        // this point, run still sees stopping and goes straight to cleanup.
        Thread worker = new Thread(() -> run(session),
                "flexgo-relay-file-mirror");
        session.worker = worker;
        worker.setDaemon(true);
        worker.start();
        return success("REQUESTED", session.id);
    }

    /**
     * Requires the owner to still be authorized. The whole report is built under LOCK, but target
     * fields are written by heartbeat, retry and control threads without it, so each value is the
     * latest one visible to this thread.
     */
    static JSONObject status(String owner) {
        synchronized (LOCK) {
            Session session = sessions.get(owner);
            if (session == null || !session.owner.equals(owner)
                    || !RelayControlServer.controllerAuthorized(owner)) {
                return failure("MIRROR_NOT_FOUND");
            }
            try {
                JSONArray targets = new JSONArray();
                long payloadBytesWritten = 0L;
                for (Target target : session.targets) {
                    // Streaming targets report bytes the local stream server has served to that
                    // address; upload targets report the progress callback's last value.
                    if (target.streaming && session.streamOffer != null) {
                        AtomicLong written = session.streamOffer.writtenByAddress
                                .get(target.address);
                        target.payloadBytes = written == null ? 0L : written.get();
                    }
                    payloadBytesWritten += target.payloadBytes;
                    // Acceptance means different things by path: the local player needs a request
                    // id, a streaming target needs the receiver to report the stream complete, and
                    // an upload target needs a remote file name.
                    boolean uploadAccepted = target.self
                            ? target.requestId > 0L
                            : target.streaming
                                    ? target.streamComplete
                                    : target.remoteFile != null;
                    targets.put(new JSONObject()
                            .put("address", target.address)
                            .put("state", target.state)
                            .put("reason", target.reason)
                            .put("request_id", target.requestId)
                            .put("uploading", target.uploading)
                            .put("retry_pending", target.retrying)
                            .put("retry_attempt", target.retryAttempt)
                            .put("wall_state", target.wallState)
                            .put("wall_plan", target.wallPlan == null
                                    ? JSONObject.NULL : target.wallPlan)
                            .put("payload_bytes_written",
                                    target.payloadBytes)
                            .put("expected_payload_bytes",
                                    target.self ? 0L : session.bytes)
                            .put("upload_accepted", uploadAccepted)
                            .put("streaming", target.streaming)
                            .put("combined_stream_start",
                                    target.streamStartOffer != null)
                            .put("stream_cached_bytes",
                                    target.streamCachedBytes)
                            .put("stream_received_bytes",
                                    target.streamReceivedBytes)
                            .put("stream_complete", target.streamComplete)
                            .put("planned_playback_start_ns",
                                    target.plannedStartNs)
                            .put("initial_play_policy", target.initialPlayPolicy)
                            .put("used_numbering_invitation",
                                    target.usedNumberingInvitation)
                            .put("initial_claim_clock_rtt_ns",
                                    target.initialClaimClockRttNs)
                            .put("invitation_refreshed_after_rejection",
                                    target.refreshedStaleInvitation)
                            .put("claim_accepted_source_elapsed_ns",
                                    target.claimAcceptedSourceNs)
                            .put("start_requested_source_elapsed_ns",
                                    target.startRequestedSourceNs)
                            .put("used_numbering_clock", target.usedNumberingClock)
                            .put("start_clock_rtt_ns",
                                    target.startClock == null
                                            ? JSONObject.NULL
                                            : target.startClock.roundTripNs)
                            .put("start_clock_from_initial_reply",
                                    target.usedInitialClock)
                            .put("first_frame_clock",
                                    target.startupClock == null
                                            ? JSONObject.NULL
                                            : target.startupClock.observation())
                            .put("claim_attempts", target.claimAttempts)
                            .put("stale_invitations", target.staleInvitations)
                            .put("test_injected_stale_invitation",
                                    target.testInjectedStaleInvitation)
                            .put("video_prepared", target.videoPrepared)
                            .put("video_playing", target.videoPlaying)
                            .put("position_ms", target.positionMs < 0L
                                    ? JSONObject.NULL : target.positionMs)
                            .put("duration_ms", target.durationMs < 0L
                                    ? JSONObject.NULL : target.durationMs)
                            .put("control_revision", target.controlRevision)
                            .put("control_state", target.controlState)
                            .put("control_reason", target.controlReason)
                            .put("control_applied_revision",
                                    target.appliedControlRevision)
                            .put("video_sync_configured", target.syncConfigured)
                            .put("video_sync_state", target.syncState)
                            .put("control_local", target.localAddress == null
                                    ? JSONObject.NULL : target.localAddress)
                            .put("control_remote", target.remoteAddress == null
                                    ? JSONObject.NULL : target.remoteAddress)
                            .put("presentation", "UNKNOWN"));
                }
                // Both video_sync and preview_sync pass the current control revision as a minimum,
                // so a snapshot taken before the latest control action is reported as invalid.
                return new JSONObject()
                        .put("ok", true)
                        .put("request_id", session.id)
                        .put("kind", session.kind)
                        .put("mode", session.mode)
                        .put("state", session.state)
                        .put("targets", targets)
                        .put("payload_bytes_written", payloadBytesWritten)
                        .put("source_input", session.file.descriptor()
                                ? "PICKER_DESCRIPTOR" : "LOCAL_FILE")
                        .put("source_bytes", session.bytes)
                        .put("video_mode", session.videoMode)
                        .put("video_ready", session.videoReady)
                        .put("all_opening_players_ready",
                                session.allOpeningPlayersReady)
                        .put("picker_opening_receipts",
                                session.openingProofs.picker)
                        .put("numbering_opening_receipts",
                                session.openingProofs.numbering)
                        .put("claim_opening_receipts",
                                session.openingProofs.claim)
                        .put("early_wall_start_ns", session.earlyWallStartNs)
                        .put("video_sync", passiveVideoSync(
                                session.syncSnapshot,
                                SystemClock.elapsedRealtime(),
                                session.controlRevision))
                        .put("video_sync_state", session.syncState)
                        .put("video_sync_leader", session.syncLeader == null
                                ? JSONObject.NULL : session.syncLeader.address)
                        .put("preview_sync", passiveVideoSync(
                                session.previewSnapshot,
                                SystemClock.elapsedRealtime(),
                                session.controlRevision))
                        .put("preview_reference",
                                session.previewReference == null
                                        ? JSONObject.NULL
                                        : session.previewReference.address)
                        .put("preview_sync_state", session.previewState)
                        .put("control_revision", session.controlRevision)
                        .put("control_pending", session.controlWorker != null
                                && session.controlWorker.isAlive())
                        .put("protocol_and_wifi_overhead", "UNKNOWN")
                        .put("presentation", "UNKNOWN");
            } catch (JSONException exception) {
                return failure("ENCODING_FAILED");
            }
        }
    }

    static JSONObject debugStatus() {
        synchronized (LOCK) {
            diagnosticSession();
            return failure("MIRROR_NOT_FOUND");
        }
    }

    /**
     * Returns an empty object when there is no session or it is CLOSED. While stopping or in
     * CLEANUP_UNKNOWN the device count is reported as unknown rather than guessed.
     */
    static JSONObject advancedDiagnosticsSnapshot() {
        synchronized (LOCK) {
            JSONObject snapshot = new JSONObject();
            Session session = diagnosticSession();
            if (session == null || "CLOSED".equals(session.state)) return snapshot;
            try {
                if (session.stopping
                        || "CLEANUP_UNKNOWN".equals(session.state)) {
                    return snapshot.put("active", true)
                            .put("devices_known", false)
                            .put("playing_devices", JSONObject.NULL)
                            .put("device_scope",
                                    "CLEANUP_OR_STOP_NOT_CONFIRMED");
                }
                JSONArray hosts = new JSONArray();
                Set<String> playingHosts = new HashSet<>();
                boolean devicesKnown = true;
                long sourceElapsedMs = SystemClock.elapsedRealtime();
                for (Target target : session.targets) {
                    // A target without a request id is skipped, but START_REQUESTED or UNKNOWN
                    // means the start may have reached the receiver, so the playing count can no
                    // longer be trusted.
                    if (target.requestId <= 0L) {
                        if ("START_REQUESTED".equals(target.state)
                                || "UNKNOWN".equals(target.state)) {
                            devicesKnown = false;
                        }
                        continue;
                    }
                    if (!RelayVideoPolicy.viableState(target.state)) {
                        if ("CLEANUP_UNKNOWN".equals(target.state)) {
                            devicesKnown = false;
                        }
                        continue;
                    }
                    // Any started, viable target whose last status is older than 3.5 s makes
                    // devices_known false. For example, with three targets and one stale,
                    // playing_devices is null but hosts still lists the fresh playing ones.
                    if (!diagnosticsReportFresh(target.diagnosticsStatusMs,
                            sourceElapsedMs)) {
                        devicesKnown = false;
                        continue;
                    }
                    // Video counts as playing only when prepared, playing and in VIDEO_PLAYING;
                    // images count when IMAGE_LOADED; any other kind never counts.
                    boolean playing = "video".equals(session.kind)
                            ? target.videoPrepared && target.videoPlaying
                                    && "VIDEO_PLAYING".equals(target.state)
                            : "image".equals(session.kind)
                                    && "IMAGE_LOADED".equals(target.state);
                    if (playing && playingHosts.add(target.address)) {
                        hosts.put(target.address);
                    }
                }
                return snapshot.put("active", true)
                        .put("kind", session.kind)
                        .put("hosts", hosts)
                        .put("devices_known", devicesKnown)
                        .put("playing_devices", devicesKnown
                                ? playingHosts.size() : JSONObject.NULL)
                        .put("device_scope",
                                "RECENT_RECEIVER_REPORT_MAX_3500MS");
            } catch (JSONException exception) {
                return snapshot;
            }
        }
    }

    /**
     * Checks the id, owner and authorization under LOCK, and returns the snapshot directly for a
     * session already CLOSED. commitStop runs outside LOCK because it takes LOCK itself. If the
     * worker already finished its work phase, a cleanup thread is started here; otherwise the
     * worker's own finally block runs cleanup. The cleanupRunning flag inside cleanup keeps two
     * starts from running it twice. The caller polls stopStatus for progress.
     */
    static JSONObject stop(String owner, long id) {
        Session session;
        synchronized (LOCK) {
            session = sessions.get(owner);
            if (session == null || session.id != id
                    || !session.owner.equals(owner)
                    || !RelayControlServer.controllerAuthorized(owner)) {
                return failure("MIRROR_MISMATCH");
            }
            if ("CLOSED".equals(session.state)) return stopSnapshot(session);
        }
        commitStop(session);
        if (session.workPhaseDone && !session.cleanupRunning.get()) {
            Thread cleanup = new Thread(() -> cleanup(session),
                    "flexgo-file-cleanup");
            cleanup.setDaemon(true);
            cleanup.start();
        }
        return stopSnapshot(session);
    }

    /**
     * Only accepted while the session is OBSERVING and not stopping. A repeat request for a target
     * already retrying returns RETRY_PENDING, and only targets in a failed state per
     * CastRetryPolicy may retry. The retrying flag is set under LOCK before the thread starts so a
     * second request sees it.
     */
    static JSONObject retry(String owner,
                            long id,
                            String address) {
        synchronized (LOCK) {
            Session session = sessions.get(owner);
            if (session == null
                    || session.id != id
                    || !session.owner.equals(owner)
                    || session.stopping
                    || !"OBSERVING".equals(session.state)
                    || !RelayControlServer.controllerAuthorized(owner)) {
                return failure("MIRROR_MISMATCH");
            }
            for (Target target : session.targets) {
                if (!target.address.equals(address)) continue;
                if (target.retrying) {
                    return success("RETRY_PENDING", id);
                }
                if (!CastRetryPolicy.failed(target.state)) {
                    return failure("RECEIVER_NOT_FAILED");
                }
                target.retrying = true;
                // The retry thread takes retryLock interruptibly, which serializes retries with
                // each other and with sync configuration and repair; a stop interrupts it while it
                // waits.
                Thread retry = new Thread(() -> {
                    try {
                        session.retryLock.lockInterruptibly();
                        try {
                            retryTarget(session, target);
                        } finally {
                            session.retryLock.unlock();
                        }
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                    } finally {
                        // Clears the flag on the old target; the replacement carries its own flag,
                        // which retryTarget clears.
                        target.retrying = false;
                        session.retryWorkers.remove(Thread.currentThread());
                    }
                }, "flexgo-retry-file-peer");
                retry.setDaemon(true);
                session.retryWorkers.add(retry);
                retry.start();
                return success("RETRY_REQUESTED", id);
            }
            return failure("TARGET_NOT_IN_SESSION");
        }
    }

    /**
     * Retires the old target completely before creating its replacement: its observer must exit,
     * its sync leases stop, its media close and its lease release within 12 s, or the retry fails.
     * The replacement is swapped in at the same index under LOCK, then prepared and started like
     * an initial target. For video it waits for preparation and, in a sync group, joins at a
     * playing anchor's position and rebuilds the sync group.
     */
    private static void retryTarget(Session session,
                                    Target old) {
        Target replacement = null;
        try {
            if (session.stopping) return;
            // Setting retired first makes the heartbeat loop and later dispatches ignore the old
            // target even before the interrupt lands.
            old.retired = true;
            Thread oldObserver = old.heartbeatThread;
            if (oldObserver != null) {
                oldObserver.interrupt();
                oldObserver.join(12_000L);
                if (oldObserver.isAlive()) {
                    throw new IllegalStateException("old peer observer not retired");
                }
            }
            long cleanupDeadline = SystemClock.elapsedRealtime() + 12_000L;
            if (old.syncAttempted && !old.syncStopped) {
                stopSyncTarget(session, old, cleanupDeadline,
                        session.workScope);
            }
            closeMedia(session, old, cleanupDeadline, session.workScope);
            if (old.mediaClosed) {
                releaseLease(old, cleanupDeadline, session.workScope);
            }
            // Continuing without a confirmed close and release could leave two players for one
            // receiver, so the retry stops here and marks the old target failed.
            if (!old.mediaClosed || !old.leaseReleased) {
                throw new IllegalStateException("old peer release not confirmed");
            }
            synchronized (LOCK) {
                // The session may have been stopped or replaced by a newer one for the same owner
                // while the old target was being released.
                if (session.stopping || sessions.get(session.owner) != session) {
                    return;
                }
                int index = session.targets.indexOf(old);
                if (index < 0) return;
                String freshInvitation = RelayBeacon.identityInvitation(
                        old.address, old.expectedInstallation);
                replacement = new Target(
                        old.address,
                        freshInvitation == null ? old.invitation : freshInvitation,
                        old.self, false, old.expectedInstallation);
                // The replacement starts as retrying so status reports the retry and
                // configureVideoSync does not pick it as the first-choice leader.
                replacement.retrying = true;
                replacement.retryAttempt = old.retryAttempt + 1;
                session.targets.set(index, replacement);
            }
            if (replacement.self) replacement.state = "PREPARED";
            else {
                prepare(session, replacement);
            }
            if (!session.stopping && "PREPARED".equals(replacement.state)) {
                start(session, replacement);
            }
            if (!session.stopping && replacement.requestId > 0L
                    && "video".equals(session.kind)) {
                // Polls the receiver directly every 100 ms and adopts only status for the
                // replacement's request id, until the video is prepared, the target fails, or its
                // opening window expires.
                while (!session.stopping && !replacement.videoPrepared
                        && !CastRetryPolicy.failed(replacement.state)) {
                    JSONObject status = replacement.self
                            ? RelayControlServer.localStatus(session.owner)
                            : RelayNetworkClient.jsonOwned(
                            replacement.address, "GET", "/api/status",
                            replacement.token, null, session.workScope);
                    if (status.optLong("request_id") == replacement.requestId) {
                        replacement.state = status.optString("state", "UNKNOWN");
                        videoStatus(replacement, status);
                    }
                    if (replacement.videoPrepared
                            || replacement.openingWindow.expired(
                            SystemClock.elapsedRealtime(),
                            replacement.diagnosticsStatusMs,
                            replacement.streamCachedBytes)) break;
                    Thread.sleep(100);
                }
                if (!replacement.videoPrepared) {
                    throw new IllegalStateException("retried video not prepared");
                }
                // A retried member of a synced group is started at the group's current position
                // and the old sync group is retired; failure to retire it fails the retry.
                if (videoSyncApplies(session.kind, session.mode,
                        session.targets.size())) {
                    startRetriedVideo(session, replacement);
                    if (!replaceVideoSyncReference(session)) {
                        throw new IllegalStateException("group timing not retired");
                    }
                }
            }
            replacement.retrying = false;
        } catch (Exception exception) {
            Target failed = replacement == null ? old : replacement;
            failed.state = "FAILED";
            failed.reason = "RETRY_NOT_CONFIRMED";
        } finally {
            if (replacement != null) replacement.retrying = false;
        }
    }

    /**
     * Unlike stop, this does not check controllerAuthorized, so stop progress stays readable; a
     * null owner is rejected before equals is called.
     */
    static JSONObject stopStatus(String owner, long id) {
        synchronized (LOCK) {
            Session session = sessions.get(owner);
            if (session == null || session.id != id || owner == null
                    || !session.owner.equals(owner)) return failure("MIRROR_MISMATCH");
            return stopSnapshot(session);
        }
    }

    /**
     * stop_phase is overridden with CLEANUP_UNKNOWN only while the session is in that state and
     * the proof still does not allow a restart. peers_stop_confirmed is true when every remote
     * target has closed media, retired timing and released its lease, and vacuously true when only
     * the local player was used.
     */
    private static JSONObject stopSnapshot(Session session) {
        FileStopEvidence.Snapshot proof = proof(session);
        try {
            return new JSONObject()
                    .put("ok", true)
                    .put("request_id", session.id)
                    .put("state", session.state)
                    .put("stop_epoch", session.stopEpoch)
                    .put("stop_phase", !"CLEANUP_UNKNOWN".equals(session.state)
                            || proof.safeToRestart
                            ? proof.phase : "CLEANUP_UNKNOWN")
                    .put("safe_to_leave", proof.safeToLeave)
                    .put("safe_to_restart", proof.safeToRestart)
                    .put("restart_allowed", proof.safeToRestart)
                    .put("peers_stop_confirmed", session.targets.stream()
                            .filter(target -> !target.self)
                            .allMatch(target -> target.mediaClosed
                                    && timingRetired(target)
                                    && target.leaseReleased));
        } catch (JSONException exception) {
            return failure("STOP_STATUS_UNKNOWN");
        }
    }

    /**
     * Can be called repeatedly. Every call marks stopping, wakes playback-deadline waiters,
     * cancels the shared request scope and closes data sockets, the stream offer and the stream
     * server. Only the first call takes a stop epoch and interrupts workers. A failed server close
     * marks data cancellation unknown, which later blocks the restart proof.
     */
    private static void commitStop(Session session) {
        FlexGoApplication.outgoing(session, false);
        boolean firstStop;
        synchronized (LOCK) {
            firstStop = session.stopEpoch == 0L;
            if (firstStop) session.stopEpoch = NEXT_STOP_EPOCH.incrementAndGet();
            session.stopping = true;
            // State becomes STOP_REQUESTED only for the owner's current session and only if it has
            // not already reached CLOSED.
            if (sessions.get(session.owner) == session
                    && !"CLOSED".equals(session.state)) {
                session.state = "STOP_REQUESTED";
            }
        }
        // Wakes any thread waiting in awaitPlaybackDeadline so it re-checks stopping instead of
        // sleeping to the deadline.
        synchronized (session.playbackDeadline) {
            session.playbackDeadline.notifyAll();
        }
        session.workScope.cancel();
        closeDataSockets(session);
        MediaStreamServer.Offer offer = session.streamOffer;
        if (offer != null) offer.close();
        MediaStreamServer server = session.streamServer;
        if (server != null) {
            try {
                server.close();
            } catch (IOException exception) {
                session.dataCancellationUnknown = true;
            }
        }
        // Clearing the snapshots makes status report preview and video sync as invalid from now
        // on.
        session.previewSnapshot = null;
        session.previewState = "STOPPED";
        session.syncSnapshot = null;
        if (firstStop) {
            Thread[] auxiliaryWorkers = {
                    session.previewObserver,
                    session.syncObserver,
                    session.controlWorker,
                    session.worker
            };
            for (Thread worker : auxiliaryWorkers) {
                // The current thread is skipped because commitStop also runs on the worker itself,
                // from run's finally block.
                if (worker != null && worker != Thread.currentThread()) {
                    worker.interrupt();
                }
            }
            for (Thread retryWorker : session.retryWorkers) {
                if (retryWorker != Thread.currentThread()) retryWorker.interrupt();
            }
        }
    }

    static void controllerDisconnected() {
        controllerDisconnected(null);
    }

    /**
     * A null owner stops every unfinished session. The list is collected under LOCK and stopped
     * outside it, since commitStop takes LOCK itself. Afterwards the owner's entry is removed only
     * if it is already CLOSED; a cleanup still in progress keeps it in the map.
     */
    static void controllerDisconnected(String owner) {
        List<Session> toStop;
        synchronized (LOCK) {
            toStop = new ArrayList<>();
            for (Session session : sessions.values()) {
                if ((owner == null || owner.equals(session.owner))
                        && !"CLOSED".equals(session.state)) {
                    toStop.add(session);
                }
            }
        }
        for (Session session : toStop) {
            commitStop(session);
            if (session.workPhaseDone
                    && !session.cleanupRunning.get()) {
                Thread cleanup = new Thread(
                        () -> cleanup(session),
                        "flexgo-file-disconnect-cleanup");
                cleanup.setDaemon(true);
                cleanup.start();
            }
        }
        if (owner != null) synchronized (LOCK) {
            Session session = sessions.get(owner);
            if (session != null && "CLOSED".equals(session.state)) {
                sessions.remove(owner);
            }
        }
    }

    private static void closeDataSockets(Session session) {
        for (Target target : session.targets) closeOwnedDataSocket(session, target.dataSocket);
    }

    /**
     * A socket whose close has already failed is not closed again. A failure marks the session's
     * data cancellation as unknown and records the socket, both under LOCK.
     */
    private static void closeOwnedDataSocket(Session session, Socket socket) {
        if (socket == null) return;
        synchronized (LOCK) {
            if (session.failedDataSockets.contains(socket)) return;
        }
        try {
            socket.close();
        } catch (Exception exception) {
            synchronized (LOCK) {
                session.dataCancellationUnknown = true;
                session.failedDataSockets.add(socket);
            }
        }
    }

    /**
     * Worker body. It publishes the stream offer, prepares and starts every target in parallel,
     * runs the group video start when sync applies, marks video ready and then observes until stop
     * or loss of authorization. workPhaseDone is set in finally before commitStop and cleanup, so
     * stop knows whether it must start cleanup itself.
     */
    private static void run(Session session) {
        try {
            try {
                session.streamServer = new MediaStreamServer();
                session.streamOffer = session.streamServer.publish(
                        session.file);
                // A stop that arrived while the offer was being published found no offer to close,
                // so it is closed here.
                if (session.stopping) session.streamOffer.close();
            } catch (IOException exception) {
                // Without a stream offer, peers receive the file by upload.
            }
            boolean videoSync = videoSyncApplies(session.kind, session.mode,
                    session.targets.size());
            // For mirrored video the read-only preview observer starts before transport, and a
            // preview failure only changes previewState.
            copyAwareStartup(session.kind, session.mode,
                    () -> startPassiveCopyPreview(session),
                    () -> RelayParallelDispatch.run(session.workers,
                            session.targets, target -> {
                        if (session.stopping) return;
                        if (target.self) target.state = "PREPARED";
                        else prepare(session, target);
                        if (!session.stopping && "PREPARED".equals(target.state)) {
                            start(session, target);
                        }
                    }),
                    exception -> session.previewState = "READER_START_UNAVAILABLE");
            if (!session.stopping && "video".equals(session.kind)) {
                // In a sync group no play is sent until every started target is prepared or has
                // timed out.
                if (videoSync) awaitVideoPreparation(session);
                if (!session.stopping) {
                    if (videoSync) {
                        recordOpeningProofs(session,
                                SystemClock.elapsedRealtimeNanos());
                        synchronized (LOCK) {
                            // Revision 1 is reserved for the initial play; control only runs after
                            // videoReady is set below, so its revisions start at 2.
                            session.controlRevision = 1L;
                        }
                        dispatchControl(session, "play", 1L);
                    }
                    // Set for every video session, including unsynced ones; it enables control and
                    // moves heartbeats off their 140 ms preparation polling.
                    session.videoReady = true;
                    if (videoSync) {
                        // retryLock keeps this initial configuration from interleaving with a
                        // retry that rebuilds the sync group; an existing leader means a retry
                        // already configured it.
                        session.retryLock.lock();
                        try {
                            if (!session.stopping && session.syncLeader == null) {
                                configureVideoSync(session);
                            }
                        } finally {
                            session.retryLock.unlock();
                        }
                    }
                }
            }
            synchronized (LOCK) {
                if (sessions.get(session.owner) == session && !session.stopping) {
                    session.state = "OBSERVING";
                }
            }
            // Checks the sync leader every 500 ms; losing authorization ends the loop and the
            // finally block stops the session.
            while (!session.stopping
                    && RelayControlServer.controllerAuthorized(session.owner)) {
                maintainVideoSyncReference(session);
                Thread.sleep(500);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } finally {
            session.workPhaseDone = true;
            commitStop(session);
            cleanup(session);
        }
    }

    /**
     * Claims the receiver, then offers a stream or uploads the file, ending in PREPARED, FAILED or
     * UNKNOWN. uploading stays true throughout so the heartbeat does not poll status meanwhile.
     * The invitation comes, in order of preference, from the identity coordinator's numbered
     * invitation, the one currently advertised, or the one captured in begin.
     */
    private static void prepare(Session session,
                                Target target) {
        target.state = "CLAIMING";
        target.uploading = true;
        try {
            String invitation = target.testInjectedStaleInvitation
                    ? null
                    : RelayBeacon.identityInvitation(
                    target.address, target.expectedInstallation);
            if (!target.testInjectedStaleInvitation
                    && session.numberingSessionId > 0L) {
                String numberedInvitation =
                        RelayWallIdentityCoordinator
                                .takePlaybackInvitation(
                        session.owner,
                        session.numberingSessionId, target.address,
                        target.expectedInstallation);
                if (numberedInvitation != null) {
                    target.usedNumberingInvitation = true;
                    invitation = numberedInvitation;
                }
                // In a sync group, the clock estimate from the numbering session seeds both the
                // initial and startup clocks before the claim refines them.
                if (videoSyncApplies(session.kind, session.mode,
                        session.targets.size())) {
                    target.initialClock = RelayWallIdentityCoordinator
                            .playbackClock(session.owner,
                                    session.numberingSessionId,
                                    target.address,
                                    SystemClock.elapsedRealtimeNanos());
                    target.startupClock = target.initialClock;
                    target.usedNumberingClock =
                            target.initialClock != null;
                }
            }
            String claimInvitation = invitation == null ? target.invitation : invitation;
            // The claim helper gets 8 s and an environment that reports inactive once the session
            // stops or the owner loses authorization.
            JSONObject claim = RelayInvitationClaim.claim(
                    claimInvitation, 8000L, new RelayInvitationClaim.Environment() {
                        @Override public boolean active() {
                            return !session.stopping
                                    && RelayControlServer.controllerAuthorized(session.owner);
                        }
                        @Override public long nowMs() {
                            return SystemClock.elapsedRealtime();
                        }
                        @Override public String advertisedInvitation() {
                            return RelayBeacon.identityInvitation(
                                    target.address, target.expectedInstallation);
                        }
                        @Override public JSONObject attempt(String outgoingInvitation) throws Exception {
                            target.claimAttempts++;
                            // claimAttempted is set before sending and cleared when the request
                            // was not sent or the reply says ok false; releaseLease relies on it
                            // to decide whether a target without a token may still hold a claim.
                            target.claimAttempted = true;
                            JSONObject reply;
                            try {
                                boolean videoClockNeeded = videoSyncApplies(
                                        session.kind, session.mode, session.targets.size());
                                JSONObject claimRequest = new JSONObject()
                                        .put("invitation", outgoingInvitation)
                                        .put("mode", session.mode);
                                if (videoClockNeeded) {
                                    claimRequest.put("initial_claim_clock", true);
                                    if (target.selectionKey != null) {
                                        claimRequest.put("request_ready_receipt", true);
                                    }
                                }
                                // Clock exchange: the send time is taken just before the request
                                // and the receive time just after, and the receiver's echoed
                                // timestamps complete the estimate; bestRecent keeps the better of
                                // this and any numbering clock.
                                long claimClockSentNs = videoClockNeeded
                                        ? SystemClock.elapsedRealtimeNanos() : 0L;
                                reply = RelayNetworkClient.jsonOwned(
                                        target.address, "POST", "/api/peer/claim-playback", null,
                                        claimRequest, session.workScope);
                                if (videoClockNeeded && reply.optBoolean("ok")) {
                                    long sourceReceivedNs = SystemClock.elapsedRealtimeNanos();
                                    PlaybackStartPlan.Estimate claimClock =
                                            PlaybackStartPlan.Estimate.startExchange(
                                                    claimClockSentNs,
                                                    reply.optLong("claim_clock_received_ns", 0L),
                                                    reply.optLong("claim_clock_reply_ns", 0L),
                                                    sourceReceivedNs);
                                    target.initialClock = PlaybackStartPlan.Estimate.bestRecent(
                                            target.initialClock, claimClock, sourceReceivedNs);
                                    target.startupClock = target.initialClock;
                                    // An RTT of -1 means the reply did not yield a usable clock
                                    // estimate.
                                    target.initialClaimClockRttNs =
                                            claimClock == null
                                                    ? -1L : claimClock.roundTripNs;
                                }
                            } catch (RelayNetworkClient.RequestNotSent notSent) {
                                target.claimAttempted = false;
                                throw notSent;
                            }
                            if (Boolean.FALSE.equals(reply.opt("ok"))) {
                                target.claimAttempted = false;
                            }
                            // Only the first INVITATION_INVALID triggers a beacon refresh, and
                            // only while still active and while the beacon advertises either
                            // nothing or the same invitation that was rejected.
                            // refreshedStaleInvitation records whether a different invitation is
                            // advertised afterwards.
                            if (Boolean.FALSE.equals(reply.opt("ok"))
                                    && "INVITATION_INVALID".equals(reply.optString("reason"))) {
                                target.staleInvitations++;
                                String observedAfterRejection = advertisedInvitation();
                                if (target.staleInvitations == 1
                                        && active()
                                        && (observedAfterRejection == null
                                        || outgoingInvitation
                                        .equals(observedAfterRejection))
                                        && RelayBeacon.refreshInvitation(
                                        target.address, STALE_INVITATION_TIMEOUT_MS,
                                        session.workScope)) {
                                    String refreshedInvitation = advertisedInvitation();
                                    target.refreshedStaleInvitation =
                                            refreshedInvitation != null
                                                    && !outgoingInvitation
                                                    .equals(refreshedInvitation);
                                }
                            }
                            return reply;
                        }
                        @Override public void pause(long milliseconds) throws InterruptedException {
                            Thread.sleep(milliseconds);
                        }
                    });
            updateSocket(target, claim);
            // A rejected claim fails the target with the receiver's reason, or CLAIM_REJECTED if
            // none was given.
            if (!claim.optBoolean("ok")) {
                target.state = "FAILED";
                target.reason = claim.optString("reason", "CLAIM_REJECTED");
                return;
            }
            target.token = claim.optString("controller", null);
            target.releaseVersion = claim.optInt("peer_release_version", 0);
            target.releaseLease = claim.optString("peer_release_lease", null);
            target.syncBinaryVersion = claim.optInt("video_sync_binary_version", 0);
            target.mirrorVideoSync = claim.optInt(
                    "mirror_video_sync_version", 0) == 1;
            target.scheduleVersion = claim.optInt("scheduled_playback_version", 0);
            // Stays null without a selection key or receipt; otherwise true only if the receiver's
            // node id equals the expected installation and its receipt equals the receipt derived
            // from the selection key.
            if (target.selectionKey != null && claim.has("prepared_video_receipt")) {
                target.claimOpeningReady = target.expectedInstallation != null
                        && target.expectedInstallation.equals(
                                claim.optString("prepared_video_node_id"))
                        && SelectedVideoOpening.receiptFor(target.selectionKey).equals(
                                claim.optString("prepared_video_receipt"));
            }
            // Receiver identity is stored only when the receiver declares version 1 and both
            // values validate; releaseLeaseOnce later sends them back and checks the retirement
            // reply against them.
            if (claim.optInt("peer_process_retirement_version", 0) == 1
                    && ReceiverProcessRetirement.valid(
                            claim.optString("receiver_installation", null))
                    && ReceiverProcessRetirement.valid(
                            claim.optString("receiver_generation", null))) {
                target.receiverInstallation =
                        claim.optString("receiver_installation");
                target.receiverGeneration = claim.optString("receiver_generation");
            }
            // A token that is not 64 lowercase hex characters leaves the receiver possibly claimed
            // but not controllable, so the result is UNKNOWN rather than FAILED.
            if (target.token == null || !target.token.matches("[0-9a-f]{64}")) {
                target.state = "UNKNOWN";
                target.reason = "CONTROLLER_RESULT_UNKNOWN";
                return;
            }
            // On stop or loss of authorization this returns without changing state; cleanup
            // decides what to close.
            if (session.stopping || !RelayControlServer.controllerAuthorized(session.owner)) return;
            target.claimAcceptedSourceNs = SystemClock.elapsedRealtimeNanos();
            target.state = "UPLOADING";
            // The suffix keeps the dot, so clip.mp4 gives .mp4 for the stream offer and the upload
            // name.
            String suffix = session.name.substring(session.name.lastIndexOf('.'));
            if (claim.optInt("media_stream_cache_version") == 1
                    && session.streamOffer != null) {
                // The offer URL uses the local address of this target's control connection when
                // known, so it names the interface the receiver already talks to.
                String bindAddress = target.localAddress != null
                        ? target.localAddress : RelayControlServer.localAddress();
                if (bindAddress != null) {
                    JSONObject offer = new JSONObject()
                            .put("kind", session.kind)
                            .put("length", session.bytes)
                            .put("suffix", suffix)
                            .put("url", session.streamOffer.url(bindAddress));
                    if (target.selectionKey != null) {
                        offer.put("selection_key", target.selectionKey);
                    }
                    boolean combinedStart = "video".equals(session.kind)
                            ? claim.optInt("stream_start_offer_version") == 1
                            : "image".equals(session.kind)
                                    && claim.optInt("stream_start_image_offer_version") == 1;
                    // With a combined start the offer is sent inside the start request; no
                    // separate offer is made and start creates the observer.
                    if (combinedStart) {
                        // The offer travels with the start request.
                        target.streamStartOffer = offer;
                        target.streaming = true;
                        target.state = "PREPARED";
                        target.reason = "none";
                        return;
                    }
                    // The observer starts here, before the offer; start later sees heartbeatThread
                    // set and does not create a second one.
                    heartbeat(session, target);
                    JSONObject offered = RelayNetworkClient.jsonOwned(
                            target.address, "POST", "/api/stream/offer", target.token,
                            offer, session.workScope);
                    updateSocket(target, offered);
                    if (!offered.optBoolean("ok")) {
                        target.state = "FAILED";
                        target.reason = offered.optString("reason", "STREAM_OFFER_FAILED");
                        return;
                    }
                    target.remoteFile = offered.optString("file", null);
                    // The returned stream file name must pass MediaFilePolicy.streamName,
                    // otherwise the result is UNKNOWN.
                    if (!MediaFilePolicy.streamName(target.remoteFile)) {
                        target.state = "UNKNOWN";
                        target.reason = "STREAM_RESULT_UNKNOWN";
                        return;
                    }
                    target.streaming = true;
                    target.state = "PREPARED";
                    target.reason = "none";
                    return;
                }
            }
            heartbeat(session, target);
            JSONObject upload = RelayNetworkClient.upload(
                    target.address, target.token, session.file, "upload" + suffix,
                    new RelayNetworkClient.Progress() {
                        @Override public boolean active() {
                            return !session.stopping
                                    && RelayControlServer.controllerAuthorized(session.owner);
                        }
                        @Override public void socket(Socket dataSocket) {
                            target.dataSocket = dataSocket;
                            // A stop may already have run before the upload opened its socket, so
                            // a socket that appears after stopping is closed immediately.
                            if (dataSocket != null && session.stopping) {
                                closeOwnedDataSocket(session, dataSocket);
                            }
                        }
                        @Override public void sent(long payloadBytes) {
                            target.payloadBytes = payloadBytes;
                        }
                    });
            updateSocket(target, upload);
            // The upload counts only if the receiver acknowledges exactly the source's byte
            // length.
            if (!upload.optBoolean("ok")
                    || upload.optLong("bytes", -1L) != session.bytes) {
                target.state = "FAILED";
                target.reason = upload.optString("reason", "UPLOAD_INCOMPLETE");
                return;
            }
            target.remoteFile = upload.optString("file", null);
            if (target.remoteFile == null
                    || !RelayControlServer.supportedMediaName(target.remoteFile, session.kind)) {
                target.state = "UNKNOWN";
                target.reason = "UPLOAD_RESULT_UNKNOWN";
                return;
            }
            target.state = "PREPARED";
            target.reason = "none";
        } catch (Exception exception) {
            // Any exception means the request may or may not have reached the receiver, so the
            // result is UNKNOWN rather than FAILED.
            target.state = "UNKNOWN";
            target.reason = "PEER_REQUEST_OR_RESULT_UNKNOWN";
        } finally {
            target.uploading = false;
        }
    }

    /**
     * Starts playback on one prepared target: locally through the control server or remotely with
     * a single-target mirror request carrying any stream offer and wall assignment. In a sync
     * group the video start is deferred when the mode is wall, the target is local, or the
     * receiver supports mirror sync or scheduled playback, so the later timed play actually starts
     * it. On success it records the request id and starts status observation.
     */
    private static void start(Session session,
                              Target target) {
        try {
            if (session.stopping
                    || !RelayControlServer.controllerAuthorized(session.owner)) {
                return;
            }
            boolean videoSync = videoSyncApplies(session.kind, session.mode,
                    session.targets.size());
            boolean deferVideoStart = videoSync && (
                    "wall".equals(session.mode) || target.self
                    || target.mirrorVideoSync || target.scheduleVersion == 1);
            target.state = "START_REQUESTED";
            // Set before sending, since closeMedia treats a target that never attempted a start as
            // already closed.
            target.startAttempted = true;
            JSONObject assignment = session.scene == null ? null
                    : WallProtocol.assignment(session.scene, target.address, 1L);
            JSONObject reply;
            if (target.self) {
                reply = RelayControlServer.startLocal(
                        session.owner, session.name, session.kind,
                        assignment == null ? null
                                : RelayWallDraft.parseAssignment(assignment),
                        session.videoMode, deferVideoStart);
            } else {
                JSONObject request = new JSONObject()
                        .put("mode", "mirror")
                        .put("kind", session.kind)
                        .put("file", target.remoteFile)
                        .put("targets", new JSONArray().put(target.address))
                        .put("video_mode", session.videoMode)
                        .put("defer_video_start", deferVideoStart);
                if (target.streamStartOffer != null) {
                    request.put("stream_offer", target.streamStartOffer);
                }
                if (assignment != null) request.put("wall", assignment);
                // Receivers with scheduled playback version 1 also return clock timestamps, which
                // refine the initial clock exactly as the claim exchange does.
                boolean requestInitialClock = target.scheduleVersion == 1;
                if (requestInitialClock) request.put("initial_start_clock", 1);
                long clockSentNs = target.startRequestedSourceNs =
                        SystemClock.elapsedRealtimeNanos();
                reply = RelayNetworkClient.jsonOwned(
                        target.address, "POST", "/api/start", target.token,
                        request, session.workScope);
                if (requestInitialClock && reply.optBoolean("ok")
                        && reply.optLong("request_id", 0L) > 0L) {
                    long clockReceivedNs = SystemClock.elapsedRealtimeNanos();
                    PlaybackStartPlan.Estimate start =
                            PlaybackStartPlan.Estimate.startExchange(
                                    clockSentNs,
                                    reply.optLong("initial_clock_received_ns", 0L),
                                    reply.optLong("initial_clock_reply_ns", 0L),
                                    clockReceivedNs);
                    target.initialClock = PlaybackStartPlan.Estimate.bestRecent(
                            target.initialClock, start, clockReceivedNs);
                    target.startupClock = target.initialClock;
                }
            }
            if (!target.self) updateSocket(target, reply);
            if (reply.optBoolean("ok")) {
                // State, request id and a 2.5 s fast-observation window are updated together under
                // heartbeatWake, and notifyAll wakes the observer to poll the new request
                // immediately.
                synchronized (target.heartbeatWake) {
                    target.state = "REQUESTED";
                    target.startupObservationUntil =
                            SystemClock.elapsedRealtime() + 2500L;
                    target.requestId = reply.optLong("request_id", 0L);
                    target.heartbeatWake.notifyAll();
                    if (target.streamStartOffer != null) {
                        // With a combined start, the stream file name comes from the start reply
                        // and replaces remoteFile only if it validates.
                        String streamFile = reply.optString("stream_file", null);
                        if (MediaFilePolicy.streamName(streamFile)) {
                            target.remoteFile = streamFile;
                        }
                    }
                }
            } else {
                target.state = "FAILED";
                target.reason = reply.optString("reason", "START_REJECTED");
            }
            // An accepted start without a positive request id cannot be observed or stopped by id,
            // so the result is UNKNOWN.
            if (target.requestId <= 0L && reply.optBoolean("ok")) {
                target.state = "UNKNOWN";
                target.reason = "REQUEST_ID_UNKNOWN";
            }
            if (target.requestId > 0L) {
                if (target.self) heartbeatSelf(session, target);
                else if (target.heartbeatThread == null) heartbeat(session, target);
            }
        } catch (Exception exception) {
            target.state = "UNKNOWN";
            target.reason = "START_RESULT_UNKNOWN";
        }
    }

    /**
     * Polls one remote receiver until the session stops or the target retires. The request id is
     * snapshotted each round, and status is applied only if it still matches both the target and
     * the reply, so a start or retry that happens mid-request cannot receive stale data. Once a
     * target has expired preparation, its FAILED state is never overwritten here.
     */
    private static void heartbeat(Session session,
                                  Target target) {
        Thread observer = new Thread(() -> {
            while (!session.stopping && !target.retired) {
                long observedRequestId = target.requestId;
                try {
                    if (!target.uploading) {
                        JSONObject status = observeRemoteStatus(
                                session, target, observedRequestId);
                        if (!session.stopping && !target.retired
                                && !target.preparationExpired) {
                            updateSocket(target, status);
                            // A reply for a different request id while ours is current means the
                            // receiver is no longer running our request.
                            if (observedRequestId > 0L
                                    && observedRequestId == target.requestId
                                    && status.optLong("request_id", 0L)
                                    == observedRequestId) {
                                target.state = status.optString("state", "UNKNOWN");
                                target.reason = status.optString("reason", "UNKNOWN");
                                target.wallState = status.optString("wall_state", "NONE");
                                target.wallPlan = status.optJSONObject("wall_plan");
                                JSONObject encodedStream = status.optJSONObject("encoded_stream");
                                if (target.streaming && encodedStream != null) {
                                    target.streamCachedBytes = encodedStream.optLong("cached_bytes");
                                    target.streamReceivedBytes = encodedStream.optLong("received_bytes");
                                    target.streamComplete = encodedStream.optBoolean("complete");
                                }
                                videoStatus(target, status);
                            } else if (observedRequestId > 0L
                                    && observedRequestId == target.requestId) {
                                target.state = "UNKNOWN";
                                target.reason = "PEER_STATUS_MISMATCH";
                                target.videoPlaying = false;
                            }
                        }
                    }
                } catch (Exception exception) {
                    if (!session.stopping && !target.preparationExpired
                            && target.requestId > 0L) {
                        target.state = "UNKNOWN";
                        target.reason = "PEER_STATUS_UNAVAILABLE";
                        target.videoPlaying = false;
                    }
                }
                try {
                    synchronized (target.heartbeatWake) {
                        // If the request id changed during the poll, the loop polls again at once
                        // without waiting.
                        if (observedRequestId != target.requestId) continue;
                        boolean playbackReady = target.videoPlaying
                                || "IMAGE_LOADED".equals(target.state);
                        boolean preparingVideo = target.requestId > 0L
                                && "video".equals(session.kind)
                                && !session.videoReady && !target.videoPrepared;
                        // Polls every 140 ms while the video is being prepared, otherwise at an
                        // interval from CastPlaybackStatus that depends on the startup window,
                        // playback readiness and a 2000 ms value.
                        target.heartbeatWake.wait(preparingVideo ? 140L
                                : CastPlaybackStatus.observationInterval(
                                SystemClock.elapsedRealtime(),
                                target.startupObservationUntil,
                                playbackReady, 2000L));
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }, "flexgo-relay-peer-heartbeat");
        target.heartbeatThread = observer;
        observer.setDaemon(true);
        observer.start();
    }

    /**
     * Same observation for the local player, reading status in-process every 140 ms until video is
     * ready and every 500 ms after.
     */
    private static void heartbeatSelf(Session session, Target target) {
        Thread observer = new Thread(() -> {
            while (!session.stopping && !target.retired) {
                JSONObject status = RelayControlServer.localStatus(session.owner);
                if (!session.stopping && !target.retired
                        && !target.preparationExpired
                        && status.optLong("request_id", 0L)
                        == target.requestId) {
                    target.state = status.optString("state", "UNKNOWN");
                    target.reason = status.optString("reason", "UNKNOWN");
                    target.wallState = status.optString("wall_state", "NONE");
                    target.wallPlan = status.optJSONObject("wall_plan");
                    videoStatus(target, status);
                }
                try {
                    Thread.sleep("video".equals(session.kind) && !session.videoReady
                            ? 140L : 500L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }, "flexgo-relay-local-observer");
        target.heartbeatThread = observer;
        observer.setDaemon(true);
        observer.start();
    }

    /**
     * Sends a video action to every target on a background worker, one action at a time, after the
     * initial play. "play" is refused because only the worker issues it, at revision 1. The
     * revision is raised under LOCK before the worker starts, so after the initial play a "pause"
     * gets revision 2. The cap 2^53 − 1 keeps revisions exact in JSON numbers read as doubles.
     */
    static JSONObject control(String owner, long id, String action) {
        synchronized (LOCK) {
            Session session = sessions.get(owner);
            if (session == null || session.id != id
                    || !session.owner.equals(owner)
                    || !RelayControlServer.controllerAuthorized(owner)) {
                return failure("MIRROR_MISMATCH");
            }
            if (session.stopping || !"video".equals(session.kind)
                    || !session.videoReady) {
                return failure("PLAYBACK_NOT_READY");
            }
            if (!RelayVideoPolicy.validAction(action)
                    || "play".equals(action)) {
                return failure("INVALID_VIDEO_ACTION");
            }
            if (session.controlWorker != null && session.controlWorker.isAlive()) {
                return failure("CONTROL_BUSY");
            }
            if (session.controlRevision >= 9_007_199_254_740_991L) {
                return failure("REVISION_EXHAUSTED");
            }
            // An action that is also a valid video mode becomes the session's mode for later
            // status reports.
            if (RelayVideoPolicy.validMode(action)) session.videoMode = action;
            long revision = session.controlRevision + 1L;
            session.controlRevision = revision;
            Thread workerThread = new Thread(() -> dispatchControl(session, action, revision),
                    "flexgo-video-control");
            workerThread.setDaemon(true);
            session.controlWorker = workerThread;
            workerThread.start();
            try {
                return success("CONTROL_REQUESTED", id)
                        .put("control_revision", revision)
                        .put("video_mode", session.videoMode);
            } catch (JSONException exception) {
                return failure("ENCODING_FAILED");
            }
        }
    }

    /**
     * Only wall video sessions tied to a numbering session are counted. Each target with an
     * expected installation and selection key is counted once, if its clock is usable, by the
     * first evidence found in the order claim receipt, picker warmup, numbering session. A claim
     * receipt of false stops the search, so nothing is counted for it. With three targets, two
     * claim-ready and one picker-ready, all usable, claim is 2, picker 1 and covers(3) is true.
     */
    private static void recordOpeningProofs(Session session, long nowNs) {
        if (session.numberingSessionId <= 0L
                || !"video".equals(session.kind) || !"wall".equals(session.mode)) {
            return;
        }
        for (Target target : session.targets) {
            if (target.expectedInstallation == null || target.selectionKey == null) continue;
            PlaybackStartPlan.Estimate clock = target.initialClock;
            // The claim or start clock is used when it is good enough for a first start; otherwise
            // the numbering session's clock is read for this moment.
            if (clock == null || !clock.suitableForFirstStart(nowNs)) {
                clock = RelayWallIdentityCoordinator.playbackClock(
                        session.owner, session.numberingSessionId,
                        target.address, nowNs);
            }
            Boolean claimReady = target.claimOpeningReady;
            boolean fromClaim = claimReady != null;
            boolean fromPicker = !fromClaim && session.pickerOpenings != null
                    && session.pickerOpenings.knownReady(
                            session.file, target.expectedInstallation,
                            target.address, target.selectionKey, nowNs);
            boolean fromNumbering = !fromClaim && !fromPicker
                    && RelayWallIdentityCoordinator.numberedOpeningReady(
                            session.owner, session.numberingSessionId,
                            target.address, target.expectedInstallation,
                            target.selectionKey, nowNs);
            session.openingProofs.record(clock != null && clock.suitableForFirstStart(nowNs),
                    claimReady, fromPicker, fromNumbering);
        }
        session.allOpeningPlayersReady = session.openingProofs.covers(session.targets.size());
        session.pickerOpenings = null;
    }

    /**
     * Returns once every started, viable target is prepared or has been failed for exceeding its
     * opening window; checks every 60 ms. An interrupt marks the session stopping so run skips the
     * play.
     */
    private static void awaitVideoPreparation(Session session) {
        while (!session.stopping
                && RelayControlServer.controllerAuthorized(session.owner)) {
            long nowMs = SystemClock.elapsedRealtime();
            boolean waiting = false;
            for (Target target : session.targets) {
                if (target.requestId <= 0L
                        || !RelayVideoPolicy.viableState(target.state)
                        || target.videoPrepared) {
                    continue;
                }
                if (target.openingWindow.expired(nowMs,
                        target.diagnosticsStatusMs,
                        target.streamCachedBytes)) {
                    // preparationExpired is set before the state so the heartbeat stops
                    // overwriting this FAILED result with later status.
                    target.preparationExpired = true;
                    target.state = "FAILED";
                    target.reason = "VIDEO_PREPARATION_TIMEOUT";
                } else {
                    waiting = true;
                }
            }
            if (!waiting) return;
            try {
                Thread.sleep(60L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                session.stopping = true;
                return;
            }
        }
    }

    /**
     * Clock timestamps are requested while waiting for the receiver's player, that is during video
     * preparation or the 2.5 s window after start, and for scheduled receivers in a sync group.
     * The status request uses a 450 ms timeout during preparation and passes 0 otherwise. Each
     * clock is merged with bestRecent under heartbeatWake, and only if the request is still
     * current and the session is not stopping.
     */
    private static JSONObject observeRemoteStatus(Session session, Target target,
                                                  long requestId) throws Exception {
        boolean passivePlayback = target.scheduleVersion == 1 && requestId > 0L
                && videoSyncApplies(session.kind, session.mode, session.targets.size());
        boolean preparingVideo = passivePlayback && !session.videoReady;
        boolean waitingForPeerPlayer = requestId > 0L
                && (preparingVideo
                || SystemClock.elapsedRealtime() <= target.startupObservationUntil);
        boolean requestClock = waitingForPeerPlayer || passivePlayback;
        long sentNs = requestClock ? SystemClock.elapsedRealtimeNanos() : 0L;
        JSONObject status = RelayNetworkClient.jsonOwned(
                target.address, "GET", "/api/status", target.token, null,
                preparingVideo ? 450 : 0, session.workScope);
        if (requestClock && status.optLong("request_id") == requestId) {
            long receivedNs = SystemClock.elapsedRealtimeNanos();
            PlaybackStartPlan.Estimate clock = PlaybackStartPlan.Estimate.startExchange(
                    sentNs,
                    status.optLong("readiness_clock_received_ns", 0L),
                    status.optLong("readiness_clock_reply_ns", 0L),
                    receivedNs);
            if (clock != null) synchronized (target.heartbeatWake) {
                if (session.stopping || target.requestId != requestId) {
                    return status;
                }
                if (waitingForPeerPlayer) {
                    target.startupClock = PlaybackStartPlan.Estimate.bestRecent(
                            target.startupClock, clock, receivedNs);
                }
                if (preparingVideo) {
                    target.initialClock = PlaybackStartPlan.Estimate.bestRecent(
                            target.initialClock, clock, receivedNs);
                }
                if (passivePlayback) {
                    target.playbackClock = PlaybackStartPlan.Estimate.bestRecent(
                            target.playbackClock, clock, receivedNs);
                }
            }
        }
        return status;
    }

    /**
     * For play or replay in a sync group, clocks are measured and playback connections pre-opened
     * in parallel, then one source-time deadline is chosen from the largest measured RTT. Targets
     * with a receiver-clock time get it ahead of time; the rest wait on this device until the
     * deadline and are sent then. All other actions, and sessions without sync, go to every target
     * at once.
     */
    private static void dispatchControl(Session session, String action, long revision) {
        if (videoSyncApplies(session.kind, session.mode, session.targets.size())
                && ("play".equals(action) || "replay".equals(action))) {
            boolean initialStart = revision == 1L && "play".equals(action);
            List<Target> targets = new ArrayList<>(session.targets);
            Map<Target, RelayNetworkClient.PreparedPost> controls =
                    new ConcurrentHashMap<>();
            try {
                RelayParallelDispatch.run(session.workers, targets, target -> {
                    measureStartClock(session, target, initialStart);
                    if (!target.self && target.videoPrepared
                            && target.requestId > 0L && !target.retired
                            && !session.stopping
                            && RelayVideoPolicy.viableState(target.state)) {
                        try {
                            controls.put(target, RelayNetworkClient.preparePlayback(
                                    target.address, session.workScope));
                        } catch (IOException | RuntimeException ignored) {
                        }
                    }
                });
                // Only the initial play can count as fully measured, so replay always passes false
                // to the deadline planner; any eligible target without a clock also makes it
                // false.
                boolean allMeasured = initialStart;
                long maximumRttNs = 0L;
                for (Target target : targets) {
                    if (target.self || !target.videoPrepared
                            || target.requestId <= 0L
                            || !RelayVideoPolicy.viableState(target.state)) {
                        continue;
                    }
                    if (target.startClock == null) allMeasured = false;
                    else maximumRttNs = Math.max(maximumRttNs, target.startClock.roundTripNs);
                }
                long sourcePlayNs = PlaybackStartPlan.deadline(
                        SystemClock.elapsedRealtimeNanos(), maximumRttNs, allMeasured);
                if (initialStart) session.earlyWallStartNs = sourcePlayNs;
                List<Target> immediate = new ArrayList<>();
                List<Target> scheduled = new ArrayList<>();
                Map<Target, Long> targetPlayNs = new HashMap<>();
                for (Target target : targets) {
                    if (!target.videoPrepared || target.preparationExpired) continue;
                    // The local player uses source time directly. A remote target with a start
                    // clock gets the deadline mapped onto its own clock, and one without gets 0,
                    // which means send at the deadline instead of scheduling.
                    long targetClockNs = target.self ? sourcePlayNs
                            : target.startClock == null ? 0L
                            : target.startClock.map(sourcePlayNs);
                    targetPlayNs.put(target, targetClockNs);
                    if (initialStart) {
                        target.initialPlayPolicy = targetClockNs > 0L
                                ? "GROUP_READY_SCHEDULED"
                                : "GROUP_READY_SOURCE_DISPATCH";
                    }
                    if (targetClockNs > 0L) scheduled.add(target);
                    else immediate.add(target);
                }
                // Scheduled targets go first so their requests are sent before immediate targets
                // begin waiting on the deadline.
                scheduled.addAll(immediate);
                boolean startCatchup = initialStart;
                RelayParallelDispatch.run(session.workers, scheduled, target -> {
                    long targetPlayNs_value = targetPlayNs.get(target);
                    // A 0 time means wait here until the source deadline; if stop or an interrupt
                    // ends the wait, nothing is sent.
                    if (targetPlayNs_value == 0L
                            && !awaitPlaybackDeadline(session, sourcePlayNs)) {
                        return;
                    }
                    dispatchTargetControl(session, target, action, revision,
                            targetPlayNs.get(target),
                            startCatchup && targetPlayNs.get(target) > 0L,
                            -1L, controls.get(target));
                });
            } finally {
                // Closes every pre-opened playback connection, including those for targets that
                // were never sent a control.
                for (RelayNetworkClient.PreparedPost control : controls.values()) {
                    control.close();
                }
            }
            return;
        }
        RelayParallelDispatch.run(session.workers, session.targets,
                target -> dispatchTargetControl(session, target, action, revision));
    }

    /**
     * Returns true once elapsed time reaches the deadline, and false on stop or interrupt. The
     * wait is timed on playbackDeadline, which commitStop notifies.
     */
    private static boolean awaitPlaybackDeadline(Session session, long sourcePlayNs) {
        synchronized (session.playbackDeadline) {
            while (!session.stopping) {
                long waitNs = sourcePlayNs - SystemClock.elapsedRealtimeNanos();
                if (waitNs <= 0L) return true;
                try {
                    // Every wakeup loops back to the deadline and stop checks.
                    TimeUnit.NANOSECONDS
                            .timedWait(session.playbackDeadline, waitNs);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Clears the previous start clock and measures a new one only for prepared remote receivers
     * with scheduled playback. A recent clock suitable for a first start is reused: the initial
     * clock for the first play, the playback clock later. Otherwise the first play makes one
     * attempt with a 375 ms timeout and later actions three attempts with 800 ms each, keeping the
     * better estimate; failed attempts are ignored and a null result makes the target immediate.
     */
    private static void measureStartClock(Session session,
                                          Target target,
                                          boolean initialStart) {
        target.startClock = null;
        target.usedInitialClock = false;
        if (target.scheduleVersion != 1 || target.self || !target.videoPrepared
                || target.requestId <= 0L || session.stopping) return;
        PlaybackStartPlan.Estimate reusable = initialStart
                ? target.initialClock : target.playbackClock;
        long sourceBeforeReuseCheck = SystemClock.elapsedRealtimeNanos();
        if (reusable != null && reusable.suitableForFirstStart(sourceBeforeReuseCheck)) {
            target.startClock = reusable;
            target.usedInitialClock = initialStart;
            return;
        }
        PlaybackStartPlan.Estimate best = null;
        int attempts = initialStart ? 1 : 3;
        for (int attempt = 0; attempt < attempts && !session.stopping; ++attempt) {
            try {
                long sentNs = SystemClock.elapsedRealtimeNanos();
                JSONObject reply = RelayNetworkClient.jsonOwned(
                        target.address, "POST", "/api/playback/clock",
                        target.token,
                        new JSONObject().put("request_id", target.requestId),
                        initialStart ? 375 : 800, session.workScope);
                long receivedNs = SystemClock.elapsedRealtimeNanos();
                PlaybackStartPlan.Estimate estimate = PlaybackStartPlan.Estimate.clockReply(
                        reply, target.requestId, sentNs, receivedNs);
                if (estimate != null) {
                    best = best == null ? estimate : best.better(estimate);
                }
            } catch (Exception ignored) {
            }
        }
        target.startClock = best;
    }

    private static void dispatchTargetControl(Session session,
                                              Target target,
                                              String action,
                                              long revision) {
        // Immediate control: no planned time, no catch-up flag, join position -1 and a fresh
        // connection.
        dispatchTargetControl(session, target, action, revision, 0L, false, -1L, null);
    }

    /**
     * Joins a retried video target to playback already running elsewhere. It asks the first
     * playing, viable, non-retrying anchor for its status and turns the anchor's position, the
     * status RTT and the delay until the replacement's planned start into a join position. For
     * example, a planned start 300 ms after the status arrives gives an apply delay of 300 ms. If
     * no anchor yields a position, a plain play is sent.
     */
    private static void startRetriedVideo(Session session,
                                          Target replacement) {
        measureStartClock(session, replacement, false);
        long revision = Math.max(1L, session.controlRevision);
        for (Target anchor : session.targets) {
            if (anchor == replacement || anchor.retired || anchor.retrying
                    || !anchor.videoPlaying
                    || !RelayVideoPolicy.viableState(anchor.state)) continue;
            try {
                long sentNs = SystemClock.elapsedRealtimeNanos();
                JSONObject status = anchor.self
                        ? RelayControlServer.localStatus(session.owner)
                        : RelayNetworkClient.jsonOwned(anchor.address, "GET",
                        "/api/status", anchor.token, null, 750, session.workScope);
                long statusReceivedNs = SystemClock.elapsedRealtimeNanos();
                // A remote replacement without a start clock plays as soon as possible; otherwise
                // the deadline is planned from its own round-trip time, or from 0 for the local
                // player.
                long targetPlayNs = !replacement.self && replacement.startClock == null
                        ? statusReceivedNs
                        : PlaybackStartPlan.deadline(statusReceivedNs,
                        replacement.startClock == null
                                ? 0L : replacement.startClock.roundTripNs, false);
                long rttMs = (statusReceivedNs - sentNs) / 1_000_000L;
                long applyMs = (targetPlayNs - statusReceivedNs) / 1_000_000L;
                long startPosition = PlaybackStartPlan.audienceJoinPosition(
                        status, anchor.requestId, revision, rttMs, applyMs);
                if (startPosition < 0L) continue;
                // Remote targets need the deadline mapped onto their clock, and one without a
                // clock gets 0, meaning immediate.
                if (!replacement.self) {
                    targetPlayNs = replacement.startClock == null
                            ? 0L : replacement.startClock.map(targetPlayNs);
                }
                dispatchTargetControl(session, replacement, "play", revision,
                        targetPlayNs, false, startPosition, null);
                return;
            } catch (Exception ignored) {
                // Try the next playing anchor.
            }
        }
        dispatchTargetControl(session, replacement, "play", revision);
    }

    /**
     * Skipped when stopping, when the target is retired or never started, when it is not viable,
     * or when it is not prepared and no catch-up start is requested. The revision is recorded even
     * when the call fails, so older status snapshots cannot override this result.
     */
    private static void dispatchTargetControl(Session session,
                                              Target target,
                                              String action,
                                              long revision,
                                              long plannedStartNs,
                                              boolean startCatchup,
                                              long startPositionMs,
                                              RelayNetworkClient.PreparedPost prepared) {
        if (session.stopping || target.retired || target.requestId <= 0L
                || !(startCatchup || target.videoPrepared)
                || !RelayVideoPolicy.viableState(target.state)) return;
        target.controlState = "REQUESTED";
        target.controlReason = "none";
        try {
            target.plannedStartNs = plannedStartNs;
            JSONObject reply;
            if (target.self) {
                reply = RelayControlServer.localPlaybackControl(
                        session.owner, target.requestId, action, revision,
                        plannedStartNs, startCatchup, startPositionMs);
            } else {
                JSONObject request = new JSONObject()
                        .put("request_id", target.requestId)
                        .put("action", action)
                        .put("control_revision", revision)
                        .put("start_at_ns", plannedStartNs)
                        .put("catch_up_initial_start", startCatchup)
                        .put("join_position_ms", startPositionMs);
                reply = prepared == null
                        ? RelayNetworkClient.jsonOwned(target.address, "POST",
                        "/api/playback", target.token, request, session.workScope)
                        : prepared.send(target.token, request);
                updateSocket(target, reply);
            }
            target.controlRevision = revision;
            // An accepted reply reads APPLIED if the receiver already reported applying this
            // revision or a later one, otherwise ACCEPTED.
            target.controlState = reply.optBoolean("ok")
                    ? target.appliedControlRevision >= revision
                            ? "APPLIED" : "ACCEPTED" : "FAILED";
            target.controlReason = reply.optBoolean("ok")
                    ? "none" : reply.optString("reason", "CONTROL_REJECTED");
        } catch (Exception exception) {
            target.controlRevision = revision;
            target.controlState = "UNKNOWN";
            target.controlReason = "CONTROL_RESULT_UNKNOWN";
        }
    }

    /**
     * Copies video fields from a status reply. video_prepared falls back to what the state
     * implies, and missing position or duration become -1, reported as null. Control fields are
     * adopted only from a snapshot whose revision is at least the known one, so an older reply
     * cannot undo a newer dispatch. The receipt time feeds diagnostics freshness and the opening
     * window.
     */
    private static void videoStatus(Target target,
                                    JSONObject status) {
        target.videoPrepared = status.optBoolean(
                "video_prepared", RelayVideoPolicy.preparedState(
                        status.optString("state")));
        target.videoPlaying = status.optBoolean("video_playing", false);
        target.positionMs = status.optLong("position_ms", -1L);
        target.durationMs = status.optLong("duration_ms", -1L);
        long appliedRevision = status.optLong("control_applied_revision",
                target.appliedControlRevision);
        target.appliedControlRevision = appliedRevision;
        long snapshotRevision = status.optLong("control_revision", 0L);
        if (snapshotRevision >= target.controlRevision) {
            target.controlRevision = snapshotRevision;
            target.controlState = status.optString(
                    "control_state", target.controlState);
            target.controlReason = status.optString(
                    "control_reason", target.controlReason);
        }
        target.diagnosticsStatusMs = SystemClock.elapsedRealtime();
    }

    /**
     * Wall video always syncs; mirrored video syncs only with more than one target, so mirroring
     * to one receiver does not.
     */
    static boolean videoSyncApplies(String kind, String mode, int targetCount) {
        return "video".equals(kind)
                && ("wall".equals(mode)
                || "mirror".equals(mode) && targetCount > 1);
    }

    /**
     * The preview runs only for mirrored video. A runtime exception or OutOfMemoryError from it
     * goes to previewFailure, and transport still starts; other errors propagate.
     */
    static void copyAwareStartup(String kind, String mode, Runnable copyPreview,
                                 Runnable transportStart,
                                 Consumer<Throwable> previewFailure) {
        if ("video".equals(kind) && "mirror".equals(mode)) {
            try {
                copyPreview.run();
            } catch (RuntimeException | OutOfMemoryError failure) {
                previewFailure.accept(failure);
            }
        }
        transportStart.run();
    }

    /**
     * A target can serve as preview reference only once it has a request, is prepared and playing,
     * and is in a viable state.
     */
    static boolean copyPreviewReady(long requestId, boolean videoPrepared,
                                    boolean videoPlaying, String state) {
        return requestId > 0L && videoPrepared && videoPlaying
                && RelayVideoPolicy.viableState(state);
    }

    /**
     * Starts at most one observer per session, reading playback from a reference receiver once per
     * second to build a preview timeline without affecting playback. The first ready target is
     * picked, but a remote one replaces a local pick. When a read yields no usable snapshot, the
     * next ready target in list order becomes the reference and the timeline moves to a new epoch.
     */
    private static void startPassiveCopyPreview(Session session) {
        if (session.previewObserver != null) return;
        session.previewState = "WAITING_FOR_PLAYING_REFERENCE";
        Thread observer = new Thread(() -> {
            CopyPreviewReference timeline = new CopyPreviewReference();
            Target reference = null;
            while (!session.stopping) {
                if (reference == null) {
                    Target selected = null;
                    for (Target target : session.targets) {
                        if (copyPreviewReady(target.requestId, target.videoPrepared,
                                target.videoPlaying, target.state)
                                && (selected == null
                                || selected.self && !target.self)) {
                            selected = target;
                        }
                    }
                    reference = selected;
                    if (reference == null) {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        continue;
                    }
                    session.previewReference = reference;
                }
                try {
                    long sentMs = SystemClock.elapsedRealtime();
                    JSONObject status = reference.self
                            ? RelayControlServer.localStatus(session.owner)
                            : RelayNetworkClient.jsonOwned(
                            reference.address, "GET", "/api/status",
                            reference.token, null, 1000, session.workScope);
                    long receivedMs = SystemClock.elapsedRealtime();
                    if (session.stopping) return;
                    String referenceFile = reference.self
                            ? session.name : reference.remoteFile;
                    session.previewSnapshot = timeline.observe(status,
                            reference.requestId, referenceFile,
                            session.controlRevision,
                            Math.max(0L, receivedMs - sentMs), receivedMs);
                    session.previewState = session.previewSnapshot == null
                            ? "REFERENCE_UNAVAILABLE" : "COPY_REFERENCE_READ_ONLY";
                } catch (Exception exception) {
                    if (!session.stopping) {
                        session.previewSnapshot = null;
                        session.previewState = "REFERENCE_UNAVAILABLE";
                    }
                }
                if (!session.stopping && session.previewSnapshot == null) {
                    List<Target> ordered = new ArrayList<>(session.targets);
                    // indexOf returns -1 when a retry has swapped the reference out of the list,
                    // and the search then starts from the first target.
                    int next = nextCopyPreviewIndex(ordered.indexOf(reference), ordered.size(),
                            index -> {
                                Target candidate = ordered.get(index);
                                return copyPreviewReady(candidate.requestId,
                                        candidate.videoPrepared, candidate.videoPlaying,
                                        candidate.state);
                            });
                    if (next >= 0) {
                        reference = ordered.get(next);
                        timeline = timeline.nextSource();
                        session.previewReference = reference;
                    }
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }, "flexgo-copy-preview-readonly");
        observer.setDaemon(true);
        session.previewObserver = observer;
        observer.start();
    }

    /**
     * Searches in order after startAfter, wrapping around and never retesting startAfter itself;
     * an out-of-range startAfter searches from 0. With startAfter 1 and three targets it tests 2
     * then 0; with startAfter -1 it tests 0, 1, 2. Returns -1 if none is ready or the count is
     * zero.
     */
    static int nextCopyPreviewIndex(int startAfter, int targetCount,
                                    IntPredicate ready) {
        if (targetCount <= 0) return -1;
        boolean afterExistingReference = startAfter >= 0 && startAfter < targetCount;
        for (int step = afterExistingReference ? 1 : 0; step < targetCount; ++step) {
            int candidate = afterExistingReference
                    ? (startAfter + step) % targetCount : step;
            if (ready.test(candidate)) return candidate;
        }
        return -1;
    }

    /**
     * Builds the identity sent with every video-sync request. The group must be 64 lowercase hex
     * characters, the same form as Session.syncGroup, and invalid input throws
     * IllegalArgumentException before anything is sent.
     */
    static JSONObject videoSyncIdentity(long requestId, String group,
                                        long generation) throws JSONException {
        if (requestId <= 0L || generation <= 0L || group == null
                || !group.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("sync identity");
        }
        return new JSONObject()
                .put("request_id", requestId)
                .put("group_id", group)
                .put("generation", generation);
    }

    /**
     * The local player is addressed with the owner, remote receivers with their controller token.
     */
    private static String syncOwner(Session session, Target target) {
        return target.self ? session.owner : target.token;
    }

    private static JSONObject syncRequest(Session session, Target target,
                                          String endpoint, JSONObject body)
            throws Exception {
        return RelayNetworkClient.jsonOwned(target.address, "POST",
                "/api/video-sync/" + endpoint, syncOwner(session, target),
                body, 1000, session.workScope);
    }

    /**
     * Candidates are timing-ready targets with credentials, limited in mirror mode to the local
     * player and receivers supporting mirror sync. The current leader is kept if still a playing
     * candidate; otherwise the first playing, non-retrying remote candidate leads, else the first
     * remote candidate. The local player never leads, so a local-only group is
     * INSUFFICIENT_READY_AUDIENCES. Members are configured in parallel before the leader, the
     * leader last with the full member list, and the observer starts only if the leader accepted.
     */
    private static void configureVideoSync(Session session) {
        List<Target> candidates = new ArrayList<>();
        for (Target target : session.targets) {
            if (timingCandidate(target)
                    && syncOwner(session, target) != null
                    && ("wall".equals(session.mode)
                    || target.self || target.mirrorVideoSync)) {
                candidates.add(target);
            }
        }
        Target leader = candidates.contains(session.syncLeader)
                && session.syncLeader.videoPlaying ? session.syncLeader : null;
        for (Target target : candidates) {
            if (leader != null) break;
            if (!target.self && target.videoPlaying && !target.retrying) {
                leader = target;
            }
        }
        for (Target target : candidates) {
            if (leader != null) break;
            if (!target.self) leader = target;
        }
        if (candidates.isEmpty() || leader == null) {
            session.syncState = "INSUFFICIENT_READY_AUDIENCES";
            return;
        }
        session.syncLeader = leader;
        session.syncMembers = candidates;
        // Each new configuration restarts repair backoff at 2 s.
        session.syncRepairDelayMs = 2_000L;
        session.syncState = "CONFIGURING";
        Target selectedLeader = leader;
        RelayParallelDispatch.run(session.workers, candidates, member -> {
            if (member != selectedLeader) {
                configureVideoSyncMember(session, member, selectedLeader, candidates, false);
            }
        });
        if (session.stopping) return;
        configureVideoSyncMember(session, selectedLeader, selectedLeader, candidates, true);
        updateVideoSyncRegistration(session);
        if (selectedLeader.syncConfigured) startVideoSyncObserver(session, selectedLeader);
    }

    /**
     * Each call increments the observer generation, so any older observer loop exits at its next
     * check and only the newest writes syncSnapshot. It polls the leader's sync status once per
     * second and adds the request round trip to the reported age before the passive timeline vets
     * it.
     */
    private static void startVideoSyncObserver(Session session, Target reference) {
        String group = session.syncGroup;
        long generation = ++session.syncObserverGeneration;
        String domain = group + ':' + reference.address + ':' + reference.requestId;
        session.passiveTimeline.scope(domain);
        Thread observer = new Thread(() -> {
            while (!session.stopping && generation == session.syncObserverGeneration) {
                try {
                    long sentMs = SystemClock.elapsedRealtime();
                    JSONObject response = syncRequest(session, reference,
                            "status", videoSyncIdentity(reference.requestId,
                                    group, session.id));
                    long receivedMs = SystemClock.elapsedRealtime();
                    JSONObject raw = response.optJSONObject("video_sync");
                    if (!session.stopping
                            && generation == session.syncObserverGeneration
                            && response.optBoolean("ok") && raw != null) {
                        // A copy is made so the response object is not modified.
                        JSONObject snapshot = new JSONObject(raw.toString());
                        long age = snapshot.optLong("age_ms", Long.MAX_VALUE);
                        long rtt = Math.max(0L, receivedMs - sentMs);
                        // For example, age 300 with a 40 ms round trip becomes 340; a negative
                        // age, or one that would overflow, becomes Long.MAX_VALUE.
                        snapshot.put("age_ms", age < 0L || age > Long.MAX_VALUE - rtt
                                ? Long.MAX_VALUE : age + rtt);
                        JSONObject accepted = session.passiveTimeline.observe(domain, snapshot);
                        session.syncSnapshot = accepted == null ? null
                                : new SyncSnapshot(accepted, receivedMs);
                    } else if (!session.stopping && generation == session.syncObserverGeneration) {
                        session.syncSnapshot = null;
                    }
                } catch (Exception ignored) {
                    if (!session.stopping && generation == session.syncObserverGeneration) {
                        session.syncSnapshot = null;
                    }
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }, "flexgo-passive-preview-observer");
        observer.setDaemon(true);
        session.syncObserver = observer;
        observer.start();
    }

    /**
     * syncAttempted and the lease entry are recorded before the request is sent, so cleanup stops
     * this registration even if the reply is lost. The leader's request carries every member's
     * address, owner, request id and sync binary version; members only name the leader.
     */
    private static void configureVideoSyncMember(Session session, Target target,
                                                 Target reference,
                                                 List<Target> members,
                                                 boolean isReference) {
        if (session.stopping) return;
        target.syncAttempted = true;
        try {
            String group = session.syncGroup;
            target.syncLeases.begin(group, session.id, target.requestId);
            target.syncStopped = false;
            JSONObject body = videoSyncIdentity(target.requestId, group,
                            session.id)
                    .put("leader_address", reference.address)
                    .put("role", isReference ? "leader" : "member");
            if (isReference) {
                JSONArray peers = new JSONArray();
                for (Target peer : members) {
                    peers.put(new JSONObject()
                            .put("address", peer.address)
                            .put("owner", syncOwner(session, peer))
                            .put("request_id", peer.requestId)
                            .put("video_sync_binary_version",
                                    peer.syncBinaryVersion));
                }
                body.put("targets", peers);
            }
            JSONObject response = syncRequest(session, target, "configure", body);
            target.syncConfigured = response.optBoolean("ok");
            target.syncState = target.syncConfigured ? "REGISTERED"
                    : response.optString("reason", response.optString(
                            "state", "CONFIGURATION_UNKNOWN"));
        } catch (Exception exception) {
            target.syncState = "CONFIGURATION_UNKNOWN";
        }
    }

    /**
     * Registration results worth retrying later; any other failure reason is left alone.
     */
    static boolean transientSyncRegistration(String state) {
        return "CONFIGURATION_UNKNOWN".equals(state)
                || "MAIN_TIMEOUT".equals(state)
                || "DISPATCH_UNKNOWN".equals(state)
                || "SNAPSHOT_OR_DISPATCH_UNKNOWN".equals(state)
                || "PLAYER_NOT_CURRENT".equals(state)
                || "FILE_NOT_CURRENT".equals(state);
    }

    /**
     * Repair is limited to candidates whose registration failed transiently and has not been
     * stopped.
     */
    private static boolean needsSyncRepair(Target target) {
        return !target.syncConfigured && !target.syncStopped
                && timingCandidate(target)
                && transientSyncRegistration(target.syncState);
    }

    /**
     * Reports the leader's registration first, then whether any member is still pending, and
     * schedules the next repair only if some member qualifies.
     */
    private static void updateVideoSyncRegistration(Session session) {
        boolean audiencePending = false;
        boolean repair = false;
        for (Target target : session.syncMembers) {
            audiencePending = audiencePending || !target.syncConfigured;
            repair = repair || needsSyncRepair(target);
        }
        session.syncState = !session.syncLeader.syncConfigured
                ? "REFERENCE_CONFIGURATION_UNKNOWN"
                : audiencePending ? "AUDIENCE_REGISTRATION_PENDING"
                : "AUDIENCE_LEADER_RUNNING";
        session.nextSyncRepairMs = repair
                ? SystemClock.elapsedRealtime() + session.syncRepairDelayMs
                : Long.MAX_VALUE;
    }

    /**
     * Runs only when its scheduled time has come and retryLock is free, so the observing loop
     * never blocks on a retry. Qualifying members, the leader included, are reconfigured in
     * parallel; if the leader becomes configured here, its observer is started. The delay doubles
     * to at most 10 s: 2, 4, 8, 10, 10 s.
     */
    private static void repairVideoSyncRegistration(Session session, Target leader) {
        if (SystemClock.elapsedRealtime() < session.nextSyncRepairMs
                || !session.retryLock.tryLock()) return;
        try {
            if (session.stopping || session.syncLeader != leader
                    || session.syncMembers.isEmpty()) return;
            List<Target> members = session.syncMembers;
            boolean leaderWasUnconfigured = !leader.syncConfigured;
            RelayParallelDispatch.run(session.workers, members, member -> {
                if (needsSyncRepair(member)) {
                    configureVideoSyncMember(
                            session, member, leader, members, member == leader);
                }
            });
            if (session.stopping) return;
            if (leaderWasUnconfigured && leader.syncConfigured) {
                startVideoSyncObserver(session, leader);
            }
            session.syncRepairDelayMs = Math.min(
                    10_000L, session.syncRepairDelayMs * 2L);
            updateVideoSyncRegistration(session);
        } finally {
            session.retryLock.unlock();
        }
    }

    /**
     * A healthy leader resets the failure timer and gets a repair pass. A failed or retired leader
     * is replaced once it has been failing for 2 s, or at once if the user left; the replacement
     * needs retryLock and is skipped if a retry holds it.
     */
    private static void maintainVideoSyncReference(Session session) {
        if (session.stopping
                || !videoSyncApplies(session.kind, session.mode, session.targets.size())) {
            return;
        }
        Target reference = session.syncLeader;
        if (reference == null) return;
        if (!reference.retired && !"USER_LEFT".equals(reference.reason)
                && !CastRetryPolicy.failed(reference.state)) {
            session.referenceFailureSince = 0L;
            repairVideoSyncRegistration(session, reference);
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        if (session.referenceFailureSince == 0L) {
            session.referenceFailureSince = nowMs;
        }
        if (!"USER_LEFT".equals(reference.reason)
                && nowMs - session.referenceFailureSince < 2_000L) return;
        if (!session.retryLock.tryLock()) return;
        try {
            if (session.stopping || session.syncLeader != reference) return;
            if (replaceVideoSyncReference(session)) {
                ++session.syncReferenceChanges;
                session.referenceFailureSince = 0L;
            } else {
                session.syncState = "REFERENCE_REPLACEMENT_STOP_UNKNOWN";
            }
        } finally {
            session.retryLock.unlock();
        }
    }

    /**
     * Stops repairs, drops members, invalidates the observer and stops every attempted
     * registration in parallel within the stop budget. It returns false if stopping or if any
     * timing candidate's registration is still not confirmed retired. Only then does it pick a new
     * random group id, clear configured flags and configure again, returning true even if no
     * leader could be found.
     */
    private static boolean replaceVideoSyncReference(Session session) {
        session.nextSyncRepairMs = Long.MAX_VALUE;
        session.syncMembers = Collections.emptyList();
        ++session.syncObserverGeneration;
        Thread old = session.syncObserver;
        if (old != null) old.interrupt();
        session.syncSnapshot = null;
        session.syncState = "RETIRING_OLD_REFERENCE";
        long deadline = SystemClock.elapsedRealtime() + STOP_BUDGET_MS;
        RelayParallelDispatch.run(session.workers, session.targets, target -> {
            if (target.syncAttempted && !target.syncStopped) {
                stopSyncTarget(session, target, deadline,
                        session.workScope);
            }
        });
        if (session.stopping) return false;
        for (Target target : session.targets) {
            if (timingCandidate(target) && target.syncAttempted
                    && !timingRetired(target)) return false;
        }
        session.syncGroup = UUID.randomUUID().toString().replace("-", "")
                + UUID.randomUUID().toString().replace("-", "");
        session.syncLeader = null;
        for (Target target : session.targets) target.syncConfigured = false;
        configureVideoSync(session);
        return true;
    }

    /**
     * A target can take part in timing only while started, prepared, not retired, not failed, not
     * left by the user and in a viable state.
     */
    private static boolean timingCandidate(Target target) {
        return target.requestId > 0L && target.videoPrepared
                && !target.retired && !CastRetryPolicy.failed(target.state)
                && !"USER_LEFT".equals(target.reason)
                && RelayVideoPolicy.viableState(target.state);
    }

    /**
     * Closed media counts as retired timing because a closed player can no longer take part in
     * sync.
     */
    private static boolean timingRetired(Target target) {
        return target.mediaClosed || target.syncStopped;
    }

    static JSONObject debugTiming() {
        return new JSONObject();
    }

    /**
     * A sync snapshot with its local receive time, used to add the time elapsed since receipt to
     * its age.
     */
    static final class SyncSnapshot {
        final JSONObject value;
        final long receivedMs;

        SyncSnapshot(JSONObject value, long receivedMs) {
            this.value = value;
            this.receivedMs = receivedMs;
        }
    }

    static final class OpeningProofs {
        int picker;
        int numbering;
        int claim;

        /**
         * Nothing is counted without a usable clock; a claim result takes precedence over the
         * other sources, and a false one counts nowhere.
         */
        void record(boolean clockStartable, Boolean claimReady,
                    boolean pickerReady, boolean numberingReady) {
            if (!clockStartable) return;
            if (claimReady != null) {
                if (claimReady) claim++;
            } else if (pickerReady) picker++;
            else if (numberingReady) numbering++;
        }

        /**
         * Requires exactly one counted proof per player, so a single missing proof fails and zero
         * players never pass.
         */
        boolean covers(int expectedPlayers) {
            return expectedPlayers > 0
                    && picker + numbering + claim == expectedPlayers;
        }
    }

    /**
     * Turns a receiver's preview samples into one timeline of its own. Its epoch rises when the
     * control revision changes or a looping video wraps, and its sequence rises with every
     * accepted sample. Samples from another sampling epoch are refused until nextSource gives a
     * fresh instance with a higher epoch.
     */
    static final class CopyPreviewReference {
        private long epoch;
        private long sequence;
        private String sampleEpoch;
        private long sampleSequence;
        private long lastPosition = -1L;
        private long lastRevision = -1L;
        private SyncSnapshot snapshot;

        CopyPreviewReference() {
            this(1L);
        }

        private CopyPreviewReference(long epoch) {
            this.epoch = epoch;
        }

        CopyPreviewReference nextSource() {
            return new CopyPreviewReference(epoch + 1L);
        }

        /**
         * Rejects anything that is not an ok status of the expected request and file, a prepared
         * video with an open activity, and a valid sample of the expected schema. Age plus round
         * trip must fit in 2500 ms and the revision must not go back. A repeat of the last sample
         * returns the cached snapshot and an older one returns null. For a loop with duration
         * 60000, a drop from 58000 to 1000 exceeds half the duration and bumps the epoch.
         */
        SyncSnapshot observe(JSONObject status, long requestId,
                             String expectedFile, long controlRevision,
                             long roundTripMs, long receivedMs) {
            try {
                JSONObject sample = status == null ? null
                        : status.optJSONObject("preview_sample");
                if (status == null || status.opt("ok") != Boolean.TRUE
                        || copyLong(status.opt("request_id")) != requestId
                        || !"video".equals(status.optString("kind"))
                        || status.optBoolean("activity_closed", true)
                        || status.opt("video_prepared") != Boolean.TRUE
                        || sample == null
                        || sample.opt("valid") != Boolean.TRUE
                        || !"flexgo-passive-source-sample/1".equals(sample.optString("schema"))
                        || copyLong(sample.opt("request_id")) != requestId
                        || expectedFile == null
                        || !expectedFile.equals(sample.opt("file"))) return null;
                String nextSample = sample.optString("sample_epoch", "");
                long nextSequence = copyLong(sample.opt("sequence"));
                long position = copyLong(sample.opt("position_ms"));
                long duration = copyLong(sample.opt("duration_ms"));
                long age = copyLong(sample.opt("age_ms"));
                long revision = copyLong(sample.opt("control_revision"));
                if (!nextSample.matches("[0-9a-f]{32}") || requestId <= 0L
                        || nextSequence <= 0L || duration <= 0L || position < 0L
                        || position > duration || age < 0L || roundTripMs < 0L
                        || roundTripMs > 2500L
                        || age > 2500L - roundTripMs
                        || receivedMs <= 0L
                        || revision < controlRevision
                        || revision < lastRevision
                        || !(sample.opt("playing") instanceof Boolean)
                        || !(sample.opt("loop") instanceof Boolean)) return null;
                // Once a sampling epoch is set, samples from any other one are rejected; the
                // preview loop then moves to a new source and a fresh instance.
                if (sampleEpoch != null && !nextSample.equals(sampleEpoch)) return null;
                if (nextSample.equals(sampleEpoch)
                        && nextSequence <= sampleSequence) {
                    if (nextSequence == sampleSequence && position == lastPosition
                            && revision == lastRevision) return snapshot;
                    return null;
                }
                boolean loop = sample.getBoolean("loop");
                if (sampleEpoch != null && (revision != lastRevision
                        || loop && lastPosition > position + duration / 2L)) epoch++;
                // Stops once the counters would leave the range doubles represent exactly.
                if (epoch > 9_007_199_254_740_991L
                        || sequence >= 9_007_199_254_740_991L) return null;
                sampleEpoch = nextSample;
                sampleSequence = nextSequence;
                lastPosition = position;
                lastRevision = revision;
                JSONObject rebased = new JSONObject()
                        .put("valid", true)
                        .put("position_ms", position)
                        .put("duration_ms", duration)
                        .put("playing", sample.getBoolean("playing"))
                        .put("loop", loop)
                        .put("age_ms", age + roundTripMs)
                        .put("play_intent", sample.opt("play_intent") instanceof Boolean
                                ? sample.optBoolean("play_intent")
                                : sample.getBoolean("playing"))
                        .put("playback_epoch", epoch)
                        .put("sequence", ++sequence)
                        .put("control_revision", revision);
                snapshot = new SyncSnapshot(rebased, receivedMs);
                return snapshot;
            } catch (JSONException exception) {
                return null;
            }
        }

        /**
         * Gives -1 for anything but a finite, whole, non-negative number no larger than 2^53 − 1;
         * for example 3.0 gives 3 and 3.5 gives -1.
         */
        private static long copyLong(Object value) {
            if (!(value instanceof Number)) return -1L;
            double decimal = ((Number) value).doubleValue();
            long integer = ((Number) value).longValue();
            return Double.isFinite(decimal) && decimal == integer
                    && integer >= 0L && integer <= 9_007_199_254_740_991L
                    ? integer : -1L;
        }
    }

    private static JSONObject passiveVideoSync(SyncSnapshot snapshot,
                                               long nowMs,
                                               long minimumControlRevision) {
        return passiveVideoSync(snapshot == null ? null : snapshot.value,
                snapshot == null ? 0L : snapshot.receivedMs, nowMs,
                minimumControlRevision);
    }

    static JSONObject passiveVideoSync(JSONObject value, long receivedMs, long nowMs) {
        return passiveVideoSync(value, receivedMs, nowMs, 0L);
    }

    /**
     * Checks that every numeric field is a finite whole number, then that age plus the time since
     * receipt stays within 2500 ms, the counters are positive and in range, and the position lies
     * within the duration. For example, age 400 received at 10000 and read at 10600 reports age
     * 1000; read at 12200, the 2200 ms consumed exceeds 2100 and the result is invalid. An
     * encoding failure returns an empty object.
     */
    static JSONObject passiveVideoSync(JSONObject value, long receivedMs, long nowMs,
                                       long minimumControlRevision) {
        try {
            if (value == null || value.opt("valid") != Boolean.TRUE || receivedMs <= 0L
                    || nowMs < receivedMs) {
                return new JSONObject().put("valid", false);
            }
            for (String field : new String[]{"age_ms", "playback_epoch", "sequence",
                    "position_ms", "duration_ms", "control_revision"}) {
                Object raw = value.opt(field);
                if (!(raw instanceof Number) || !Double.isFinite(((Number) raw).doubleValue())
                        || ((Number) raw).doubleValue() != ((Number) raw).longValue()) {
                    return new JSONObject().put("valid", false);
                }
            }
            long age = value.optLong("age_ms", -1L);
            long consumed = nowMs - receivedMs;
            long epoch = value.optLong("playback_epoch", 0L);
            long sequence = value.optLong("sequence", 0L);
            long position = value.optLong("position_ms", -1L);
            long duration = value.optLong("duration_ms", 0L);
            long revision = value.optLong("control_revision", -1L);
            if (age < 0L || age > 2500L
                    || consumed > 2500L - age || epoch <= 0L
                    || epoch > 9_007_199_254_740_991L || sequence <= 0L
                    || sequence > 9_007_199_254_740_991L || position < 0L || duration <= 0L
                    || position > duration || revision < minimumControlRevision || revision < 0L
                    || !(value.opt("playing") instanceof Boolean)
                    || !(value.opt("loop") instanceof Boolean)) {
                return new JSONObject().put("valid", false);
            }
            return new JSONObject()
                    .put("valid", true)
                    .put("position_ms", position)
                    .put("duration_ms", duration)
                    .put("playing", value.getBoolean("playing"))
                    .put("loop", value.getBoolean("loop"))
                    .put("play_intent", value.opt("play_intent") instanceof Boolean
                            ? value.optBoolean("play_intent") : value.getBoolean("playing"))
                    .put("playback_epoch", epoch)
                    .put("sequence", sequence)
                    .put("control_revision", revision)
                    .put("age_ms", age + consumed);
        } catch (JSONException exception) {
            return new JSONObject();
        }
    }

    /**
     * Gives each stop request the remaining budget, capped at 1000 ms, and fails with an
     * IOException once under 100 ms remain: 3500 gives 1000, 250 gives 250, 80 throws.
     */
    private static int stopTimeout(long deadline) throws IOException {
        long remaining = deadline - SystemClock.elapsedRealtime();
        if (remaining < 100L) throw new IOException("owned stop deadline");
        return (int) Math.min(1_000L, remaining);
    }

    /**
     * Joins the control worker and every retry worker in slices of at most 20 ms until the
     * deadline, ignoring interrupts, then waits for the stream server to go quiet. Returns true
     * only if the work phase is done, no worker is alive, no request is in flight and no
     * cancellation failed or is unknown.
     */
    private static boolean quiesceOldWork(Session session, long deadline) {
        Thread control = session.controlWorker;
        while (control != null && control != Thread.currentThread() && control.isAlive()
                && SystemClock.elapsedRealtime() < deadline) {
            try {
                control.join(Math.max(1L, Math.min(20L,
                        deadline - SystemClock.elapsedRealtime())));
            } catch (InterruptedException ignored) {
            }
        }
        for (Thread retry : session.retryWorkers) {
            while (retry != Thread.currentThread() && retry.isAlive()
                    && SystemClock.elapsedRealtime() < deadline) {
                try {
                    retry.join(Math.max(1L, Math.min(20L,
                            deadline - SystemClock.elapsedRealtime())));
                } catch (InterruptedException ignored) {
                }
            }
        }
        for (Thread retry : session.retryWorkers) {
            if (retry != Thread.currentThread() && retry.isAlive()) return false;
        }
        MediaStreamServer server = session.streamServer;
        while (server != null && !server.quiescent()
                && SystemClock.elapsedRealtime() < deadline) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException ignored) {
            }
        }
        return (server == null || server.quiescent())
                && session.workPhaseDone
                && (control == null || control == Thread.currentThread()
                || !control.isAlive())
                && session.workScope.inFlight() == 0
                && !session.workScope.cancellationFailed()
                && !session.dataCancellationUnknown;
    }

    /**
     * Only one cleanup runs at a time per session. The interrupt flag is cleared so joins and
     * sleeps run to the deadline, and restored at the end. The local player is closed only after
     * old work quiesces. Remote receivers are retired in the background once the local proof
     * allows a restart, so their results do not affect CLOSED. Otherwise the state becomes
     * CLEANUP_UNKNOWN and a recheck is scheduled.
     */
    private static void cleanup(Session session) {
        if (!session.cleanupRunning.compareAndSet(false, true)) return;
        boolean interrupted = Thread.interrupted();
        try {
            long deadline = SystemClock.elapsedRealtime() + STOP_BUDGET_MS;
            // Repeats the stop in case cleanup started without one; commitStop tolerates repeats.
            commitStop(session);
            session.cleanupQuiescent = false;
            synchronized (LOCK) {
                if (sessions.get(session.owner) == session) {
                    session.state = "CLEANING";
                }
            }
            session.oldWorkQuiescent = quiesceOldWork(session, deadline);
            if (session.oldWorkQuiescent) {
                session.workers.shutdown();
                for (Target target : session.targets) {
                    if (!target.self) continue;
                    closeMedia(session, target, deadline, null);
                    if (target.mediaClosed) {
                        releaseLease(target, deadline, null);
                    }
                }
            }
        } finally {
            if (localStopProof(session, true).safeToRestart) {
                RelayControlServer.endSource(session);
                for (Target target : session.targets) {
                    // If background retirement cannot be scheduled, the target is marked
                    // LEASE_EXPIRY.
                    if (!target.self && !RelayParallelDispatch.retire(
                            () -> retireRemoteFile(session, target))) {
                        target.state = "LEASE_EXPIRY";
                    }
                }
            }
            boolean safeToRestart;
            synchronized (LOCK) {
                session.cleanupQuiescent = true;
                safeToRestart = proof(session).safeToRestart;
                if (sessions.get(session.owner) == session) {
                    session.state = safeToRestart ? "CLOSED" : "CLEANUP_UNKNOWN";
                }
            }
            session.cleanupRunning.set(false);
            if (!safeToRestart) scheduleCleanupRecheck(session);
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Retries cleanup up to six times, 400 ms apart, stopping early once the session is CLOSED or
     * no longer the owner's current one, and skipping a round while another cleanup is running.
     */
    private static void scheduleCleanupRecheck(Session session) {
        RelayParallelDispatch.retire(() -> {
            for (int attempt = 0; attempt < 6; ++attempt) {
                try {
                    Thread.sleep(400L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
                synchronized (LOCK) {
                    if (sessions.get(session.owner) != session
                            || "CLOSED".equals(session.state)) return;
                }
                if (!session.cleanupRunning.get()) {
                    cleanup(session);
                    synchronized (LOCK) {
                        if ("CLOSED".equals(session.state)) return;
                    }
                }
            }
        });
    }

    /**
     * Uses its own request scope because the session's scope was cancelled by commitStop. The
     * lease is released only after media is closed and timing retired, and the scope is cancelled
     * afterwards.
     */
    private static void retireRemoteFile(Session session, Target target) {
        long deadline = SystemClock.elapsedRealtime() + STOP_BUDGET_MS;
        RelayNetworkClient.ControlScope scope =
                new RelayNetworkClient.ControlScope();
        try {
            closeMedia(session, target, deadline, scope);
            if (target.syncAttempted) stopSyncTarget(session, target,
                    deadline, scope);
            if (target.mediaClosed && timingRetired(target)) {
                releaseLease(target, deadline, scope);
            }
        } finally {
            scope.cancel();
        }
    }

    private static FileStopEvidence.Snapshot proof(Session session) {
        return localStopProof(session, session.cleanupQuiescent);
    }

    /**
     * Only local targets enter the retirement check, and it is true when there are none; remote
     * receivers are judged separately by peers_stop_confirmed.
     */
    private static FileStopEvidence.Snapshot localStopProof(Session session, boolean cleanupComplete) {
        boolean selfRetired = true;
        for (Target target : session.targets) {
            if (target.self) {
                selfRetired = selfRetired && target.mediaClosed
                        && timingRetired(target) && target.leaseReleased;
            }
        }
        return FileStopEvidence.local(session.stopEpoch, session.oldWorkQuiescent,
                !session.workScope.cancellationFailed()
                        && !session.dataCancellationUnknown,
                selfRetired, cleanupComplete);
    }

    /**
     * Marks the player retired in the lease book once media is closed, then stops each pending
     * lease; a lease is retired only when ok is exactly true and the state is STOPPED or
     * NOT_REGISTERED. The first exception ends the pass and the rest stay pending, giving
     * STOP_UNKNOWN.
     */
    private static void stopSyncTarget(Session session, Target target,
                                       long deadline,
                                       RelayNetworkClient.ControlScope scope) {
        try {
            if (target.mediaClosed) {
                target.syncLeases.playerRetired(target.requestId);
            }
            for (FileSyncLeaseBook.Lease lease : target.syncLeases.pending()) {
                JSONObject response = RelayNetworkClient.jsonOwned(
                        target.address, "POST", "/api/video-sync/stop",
                        syncOwner(session, target),
                        videoSyncIdentity(lease.requestId, lease.group,
                                lease.generation),
                        stopTimeout(deadline), scope);
                if (PeerReleaseReceipts.exactTrue(response.opt("ok"))
                        && ("STOPPED".equals(response.optString("state"))
                        || "NOT_REGISTERED".equals(response.optString("state")))) {
                    target.syncLeases.retire(lease);
                }
            }
        } catch (Exception ignored) {
        }
        if (target.mediaClosed) {
            target.syncLeases.playerRetired(target.requestId);
        }
        target.syncStopped = target.syncLeases.retired();
        target.syncState = target.syncStopped ? "STOPPED" : "STOP_UNKNOWN";
    }

    /**
     * A target that never attempted a start counts as closed at once. If the start left no request
     * id, the id is recovered from a matching preview sample in the receiver's status. A remote
     * target still without an id but with a known receiver generation first tries one lease
     * release, whose receipt also closes the media. FileStopPolling then drives the stop and
     * status polling against the deadline.
     */
    private static void closeMedia(Session session, Target target,
                                   long deadline,
                                   RelayNetworkClient.ControlScope scope) {
        if (target.mediaClosed) {
            return;
        }
        if (!target.startAttempted) {
            target.mediaClosed = true;
            return;
        }
        if (target.requestId <= 0L) {
            // Start may have reached the peer without a request id; recover
            // the peer's current request from its status.
            try {
                JSONObject status = target.self
                        ? RelayControlServer.localStatus(session.owner)
                        : RelayNetworkClient.jsonOwned(target.address, "GET",
                        "/api/status", target.token, null,
                        stopTimeout(deadline), scope);
                JSONObject sample = status.optJSONObject("preview_sample");
                if (sample != null && PeerReleaseReceipts.exactTrue(status.opt("ok"))) {
                    target.requestId = FileStopEvidence.recoveredRequest(
                            session.kind, target.self ? session.name : target.remoteFile,
                            status.optString("kind", null),
                            PeerReleaseReceipts.exactRequestId(status.opt("request_id")),
                            sample.optString("schema", null),
                            PeerReleaseReceipts.exactRequestId(sample.opt("request_id")),
                            sample.optString("file", null));
                }
            } catch (Exception ignored) {
            }
        }
        long id = target.requestId;
        if (id <= 0L && !target.self
                && target.receiverGeneration != null) {
            try {
                if (releaseLeaseOnce(target, deadline, scope)) return;
            } catch (Exception ignored) {
            }
        }
        target.mediaClosed = FileStopPolling.close(id, deadline, STOP_CLOCK,
                new FileStopPolling.Peer() {
                    @Override public void stop(long requestId) throws Exception {
                        // The local player first tries to cancel a pending start and stops the
                        // running request only if there was nothing to cancel.
                        if (target.self) {
                            if (!RelayControlServer.cancelPendingLocalOwned(
                                    session.owner, requestId)) {
                                RelayControlServer.stopLocalOwned(
                                        session.owner, requestId);
                            }
                            return;
                        }
                        RelayNetworkClient.jsonOwned(
                                target.address, "POST", "/api/stop", target.token,
                                new JSONObject().put("request_id", requestId),
                                stopTimeout(deadline), scope);
                    }

                    @Override public FileStopPolling.Status status() throws Exception {
                        JSONObject status = target.self
                                ? RelayControlServer.localStatus(session.owner)
                                : RelayNetworkClient.jsonOwned(
                                target.address, "GET", "/api/status",
                                target.token, null, stopTimeout(deadline), scope);
                        return new FileStopPolling.Status(
                                PeerReleaseReceipts.exactRequestId(status.opt("request_id")),
                                PeerReleaseReceipts.exactTrue(status.opt("ok"))
                                        && PeerReleaseReceipts.exactTrue(status.opt("activity_closed")),
                                "CLEANUP_UNKNOWN".equals(status.optString("state")));
                    }

                    // For remote receivers with a known generation, a confirmed lease release
                    // counts as proof that the media is closed.
                    @Override public boolean terminalReceipt() throws Exception {
                        return !target.self
                                && target.receiverGeneration != null
                                && releaseLeaseOnce(target, deadline, scope);
                    }
                });
        target.state = target.mediaClosed ? "MEDIA_CLOSED" : "CLEANUP_UNKNOWN";
    }

    /**
     * The local player has no remote lease. A target without a token counts as released only if no
     * claim could have been accepted. Otherwise the release is retried every 50 ms or less until
     * confirmed or the deadline passes; an exception gives CLEANUP_UNKNOWN, while an expired
     * deadline leaves leaseReleased false without changing the state.
     */
    private static void releaseLease(Target target, long deadline,
                                     RelayNetworkClient.ControlScope scope) {
        if (target.leaseReleased) return;
        if (target.self) {
            target.leaseReleased = true;
            target.state = "CLOSED";
            return;
        }
        if (target.token == null) {
            target.leaseReleased = !target.claimAttempted;
            return;
        }
        while (SystemClock.elapsedRealtime() < deadline) {
            try {
                if (releaseLeaseOnce(target, deadline, scope)) {
                    target.state = "CLOSED";
                    return;
                }
                Thread.sleep(Math.min(50L, Math.max(0L,
                        deadline - SystemClock.elapsedRealtime())));
                continue;
            } catch (Exception ignored) {
            }
            target.state = "CLEANUP_UNKNOWN";
            return;
        }
    }

    /**
     * Receivers with release version 1 must echo the lease, request id and cleanup nonce, and
     * PeerReleaseReceipts.confirms checks the receipt. A receiver_process_retired value that is
     * present but not boolean voids the release. When it is true, the reported installation and
     * generations must also match. A confirmed release marks media closed, and timing stopped if
     * the process retired. Older receivers are released by disconnect, accepted only with ok true
     * and DISCONNECTED.
     */
    private static boolean releaseLeaseOnce(Target target, long deadline,
                                            RelayNetworkClient.ControlScope scope)
            throws Exception {
        if (target.releaseVersion == 1) {
            JSONObject body = new JSONObject()
                    .put("lease_id", target.releaseLease)
                    .put("request_id", target.requestId)
                    .put("cleanup_nonce", target.cleanupNonce);
            if (target.receiverGeneration != null) {
                body.put("receiver_generation", target.receiverGeneration)
                        .put("receiver_installation",
                                target.receiverInstallation);
            }
            JSONObject response = RelayNetworkClient.jsonOwned(
                    target.address, "POST", "/api/live/receiver/release",
                    target.token, body, stopTimeout(deadline), scope);
            String receipt = response.optString("receipt_id", null);
            target.leaseReleased = PeerReleaseReceipts.confirms(
                    PeerReleaseReceipts.exactTrue(response.opt("ok")),
                    response.optString("schema", null),
                    response.optString("state", null),
                    target.releaseLease,
                    response.optString("lease_id", null),
                    target.requestId,
                    PeerReleaseReceipts.exactRequestId(response.opt("request_id")),
                    target.cleanupNonce,
                    response.optString("cleanup_nonce", null),
                    receipt,
                    PeerReleaseReceipts.exactTrue(
                            response.opt("lease_released")),
                    PeerReleaseReceipts.exactTrue(
                            response.opt("media_closed")));
            boolean receiverProcessRetired = PeerReleaseReceipts.exactTrue(
                    response.opt("receiver_process_retired"));
            if (response.has("receiver_process_retired")
                    && !(response.opt("receiver_process_retired")
                    instanceof Boolean)) {
                target.leaseReleased = false;
            }
            if (receiverProcessRetired) {
                target.leaseReleased &= ReceiverProcessRetirement
                        .confirms(target.receiverInstallation,
                                target.receiverGeneration,
                                response.optString("receiver_installation", null),
                                response.optString("retired_receiver_generation", null),
                                response.optString("receiver_generation", null));
            }
            if (target.leaseReleased) {
                target.releaseReceipt = receipt;
                target.mediaClosed = true;
                if (receiverProcessRetired) {
                    target.syncStopped = true;
                    target.syncState = "STOPPED_PROCESS_RETIRED";
                }
            }
        } else {
            JSONObject response = RelayNetworkClient.jsonOwned(
                    target.address, "POST", "/api/disconnect", target.token,
                    null, stopTimeout(deadline), scope);
            target.leaseReleased = PeerReleaseReceipts.exactTrue(response.opt("ok"))
                    && "DISCONNECTED".equals(response.optString("state"));
        }
        if (target.leaseReleased) target.state = "CLOSED";
        return target.leaseReleased;
    }

    /**
     * Keeps the previous endpoints when a reply does not carry them.
     */
    private static void updateSocket(Target target,
                                     JSONObject response) {
        target.localAddress = response.optString("_control_local", target.localAddress);
        target.remoteAddress = response.optString("_control_remote", target.remoteAddress);
    }

    private static JSONObject failure(String reason) {
        try {
            return new JSONObject().put("ok", false).put("reason", reason);
        } catch (JSONException exception) {
            return new JSONObject();
        }
    }

    private static JSONObject success(String state,
                                      long requestId) {
        try {
            return new JSONObject()
                    .put("ok", true)
                    .put("state", state)
                    .put("request_id", requestId)
                    .put("presentation", "UNKNOWN");
        } catch (JSONException exception) {
            return new JSONObject();
        }
    }

    /**
     * A report counts as fresh from 0 to 3500 ms after it was taken: reported at 10000, it is
     * fresh at 13500 and stale at 13501. A zero timestamp means no report yet, and a timestamp in
     * the future is rejected.
     */
    static boolean diagnosticsReportFresh(long reportedMs,
                                          long nowMs) {
        return reportedMs > 0L && nowMs >= reportedMs
                && nowMs - reportedMs <= 3_500L;
    }

    /**
     * Per-receiver state shared by the worker, its observer, retry and control threads and status
     * readers, so fields written by one and read by another are volatile. A retry replaces the
     * whole object rather than resetting its fields.
     */
    private static final class Target {
        final String address;
        final String invitation;
        final boolean self;
        final String expectedInstallation;
        final boolean testInjectedStaleInvitation;
        volatile String token;
        volatile long requestId;
        volatile String state = "PENDING";
        volatile String reason = "none";
        volatile boolean uploading;
        volatile boolean retired;
        volatile boolean mediaClosed;
        volatile boolean leaseReleased;
        volatile boolean startAttempted;
        volatile JSONObject streamStartOffer;
        volatile boolean streaming;
        volatile boolean streamComplete;
        volatile long streamCachedBytes;
        volatile long streamReceivedBytes;
        volatile JSONObject wallPlan;
        volatile long plannedStartNs;
        volatile String initialPlayPolicy = "NONE";
        volatile Boolean claimOpeningReady;
        String selectionKey;
        volatile PlaybackStartPlan.Estimate initialClock;
        volatile PlaybackStartPlan.Estimate playbackClock;
        volatile int releaseVersion;
        volatile int syncBinaryVersion;
        volatile boolean mirrorVideoSync;
        volatile String releaseLease;
        volatile boolean usedInitialClock;
        volatile boolean usedNumberingClock;
        volatile boolean usedNumberingInvitation;
        volatile long startRequestedSourceNs;
        volatile long claimAcceptedSourceNs;
        volatile long initialClaimClockRttNs = -1L;
        volatile int claimAttempts;
        volatile int staleInvitations;
        volatile boolean refreshedStaleInvitation;
        volatile boolean claimAttempted;
        volatile boolean preparationExpired;
        final RelayVideoPolicy.PreparationWindow openingWindow =
                new RelayVideoPolicy.PreparationWindow();
        volatile boolean syncAttempted;
        volatile long payloadBytes;
        volatile PlaybackStartPlan.Estimate startClock;
        volatile PlaybackStartPlan.Estimate startupClock;
        volatile int scheduleVersion;
        volatile boolean syncConfigured;
        volatile boolean syncStopped;
        final FileSyncLeaseBook syncLeases = new FileSyncLeaseBook();
        volatile String syncState = "NOT_CONFIGURED";
        /**
         * A random 32-hex nonce per target attempt, which the release receipt must echo.
         */
        final String cleanupNonce = UUID.randomUUID().toString().replace("-", "");
        volatile String releaseReceipt;
        volatile String receiverInstallation;
        volatile String receiverGeneration;
        volatile String remoteFile;
        volatile long startupObservationUntil;
        volatile String wallState = "NONE";
        volatile boolean videoPrepared;
        volatile boolean videoPlaying;
        volatile long positionMs = -1L;
        volatile long durationMs = -1L;
        volatile String controlState = "NONE";
        volatile String controlReason = "none";
        volatile boolean retrying;
        int retryAttempt;
        volatile long controlRevision;
        volatile long appliedControlRevision;
        volatile Thread heartbeatThread;
        final Object heartbeatWake = new Object();
        volatile Socket dataSocket;
        volatile String localAddress;
        volatile String remoteAddress;
        volatile long diagnosticsStatusMs;

        Target(String address, String invitation, boolean self,
               boolean testInjectedStaleInvitation,
               String expectedInstallation) {
            this.address = address;
            this.invitation = invitation;
            this.self = self;
            this.expectedInstallation = expectedInstallation;
            this.testInjectedStaleInvitation = testInjectedStaleInvitation;
            // The local player has no network endpoints, so its address and SELF stand in for them
            // in status.
            if (self) {
                localAddress = address;
                remoteAddress = "SELF";
            }
        }
    }

    /**
     * All state of one owner's run, from begin through cleanup. Fields changed by several threads
     * are volatile, and state is changed only under LOCK.
     */
    private static final class Session {
        final String owner;
        final String name;
        final String kind;
        final String mode;
        final RelayMediaSource file;
        final WallLayout.Scene scene;
        final long id;
        final long numberingSessionId;
        final List<Target> targets;
        final long bytes;
        volatile long stopEpoch;
        volatile boolean stopping;
        volatile boolean oldWorkQuiescent;
        volatile boolean cleanupQuiescent;
        volatile boolean workPhaseDone;
        volatile boolean videoReady;
        volatile long earlyWallStartNs;
        final OpeningProofs openingProofs = new OpeningProofs();
        boolean allOpeningPlayersReady;
        SelectedVideoWarmup pickerOpenings;
        volatile String videoMode;
        volatile long controlRevision;
        volatile Thread worker;
        volatile Thread controlWorker;
        /**
         * Guarded by LOCK; holds sockets whose close failed so they are not closed again.
         */
        final List<Socket> failedDataSockets = new ArrayList<>();
        final AtomicBoolean cleanupRunning = new AtomicBoolean();
        final RelayNetworkClient.ControlScope workScope =
                new RelayNetworkClient.ControlScope();
        final Object playbackDeadline = new Object();
        volatile boolean dataCancellationUnknown;
        volatile MediaStreamServer streamServer;
        volatile MediaStreamServer.Offer streamOffer;
        String state = "REQUESTED";
        volatile Thread previewObserver;
        volatile Target previewReference;
        volatile SyncSnapshot previewSnapshot;
        /**
         * Two dashless UUIDs give 64 lowercase hex characters, the form videoSyncIdentity
         * requires; a reference replacement draws a new one.
         */
        volatile String syncGroup = UUID.randomUUID().toString().replace("-", "")
                + UUID.randomUUID().toString().replace("-", "");
        final PassiveVideoTimeline passiveTimeline = new PassiveVideoTimeline();
        volatile Thread syncObserver;
        volatile Target syncLeader;
        volatile List<Target> syncMembers = Collections.emptyList();
        volatile long syncObserverGeneration;
        volatile long syncReferenceChanges;
        volatile long nextSyncRepairMs = Long.MAX_VALUE;
        /**
         * Written when configuring or repairing sync, which runs from the worker and retry paths
         * while holding retryLock.
         */
        long syncRepairDelayMs;
        /**
         * Touched only by the worker's observing loop, so it needs no volatile.
         */
        private long referenceFailureSince;
        volatile String previewState = "NOT_CONFIGURED";
        volatile String syncState = "NOT_CONFIGURED";
        volatile SyncSnapshot syncSnapshot;
        final ReentrantLock retryLock = new ReentrantLock();
        final List<Thread> retryWorkers = new CopyOnWriteArrayList<>();
        final ExecutorService workers;

        Session(String owner, String name, String kind, String mode,
                RelayMediaSource file, WallLayout.Scene scene, long id,
                List<Target> targets, String videoMode,
                long numberingSessionId) {
            this.owner = owner;
            this.name = name;
            this.kind = kind;
            this.mode = mode;
            this.file = file;
            this.scene = scene;
            this.id = id;
            this.numberingSessionId = numberingSessionId;
            // A copy-on-write list lets loops over targets run while a retry swaps one entry.
            this.targets = new CopyOnWriteArrayList<>(targets);
            bytes = file.length;
            this.videoMode = videoMode;
            // The parallel dispatch pool is created from the target count and 16, and cleanup
            // shuts it down once old work has quiesced.
            workers = RelayParallelDispatch.pool(targets.size(), 16);
        }
    }
}
