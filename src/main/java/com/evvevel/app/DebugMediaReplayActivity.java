/*
 * Replays a recorded video fixture through a StreamServer on a fixed schedule and writes ledgers
 * of what happened. A worker routine loads and checks the fixture, then configures and starts the
 * server. It waits until the expected viewers are armed, hands each access unit to the server at
 * its recorded offset from a common anchor, and then waits out a tail. Volatile fields carry
 * progress, counters and error text between that worker, the server's listener callbacks, the main
 * thread and dump requests. Checkpoint files and dump output are both built by writeLedger, which
 * reads those fields through summary and each Row.
 */
package com.evvevel.app;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;

/**
 * Lifecycle callbacks only request cancellation. The replay blocks for seconds at a time by
 * polling with parkNanos, so it has to run off the main thread, and status text is posted back to
 * the main Handler.
 */
public final class DebugMediaReplayActivity extends Activity {
    private static final String CLOCK = SenderFrameTrace.CLOCK_ID;
    private static final String FIXTURE_DIR = "media-replay-fixtures";
    /**
     * Upper bound on one park slice: every wait wakes at least every 20 ms to rerun the
     * cancellation, deadline, error and cohort checks.
     */
    private static final long BUSY_SPIN_NS = 20_000_000L;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object startGateLock = null;
    private Params params;
    private DebugMediaReplayFixture fixture;
    private File outputDirectory;
    private TextView status;
    private volatile StreamServer server;
    private Thread worker;
    /**
     * Starts as an empty array so summary and writeLedger can report zero expected AUs before any
     * fixture is loaded.
     */
    private Row[] rows = new Row[0];
    private volatile long startedNs;
    /**
     * These are System.nanoTime values, and zero means the phase has not been reached; summary
     * relies on that, for example reporting observed_tail_ns as 0 while feedEndedNs is 0.
     */
    private volatile long anchorNs;
    private volatile long feedEndedNs;
    private volatile long tailEndedNs;
    private volatile long fixedWindowEndNs;
    private volatile long deadlineNs;
    /**
     * Counters and flags from here on are written by the worker or by listener callbacks and read
     * by ledger writers on other threads, hence volatile.
     */
    private volatile int dispatched;
    private volatile int ignoredKeyRequests;
    private volatile int rejectedIntents;
    private volatile int viewers;
    private volatile boolean cancelled;
    /**
     * Set only after the server is closed and the locks are released; once true, cancel returns
     * without doing anything.
     */
    private volatile boolean done;
    private volatile boolean serverClosed;
    private volatile boolean startGateWaiting;
    private volatile boolean startGateReleased;
    private volatile long startGateReleasedNs;
    private volatile boolean closeGateWaiting;
    private volatile boolean closeGateReleased;
    private volatile long closeGateStartedNs;
    private volatile long closeGateReleasedNs;
    private volatile StreamServer.DebugReplaySnapshot windowEndCohort;
    private volatile long windowEndCohortObservedNs;
    private volatile String state = "preparing";
    /**
     * Empty means no error. check throws as soon as this becomes non-empty, so a listener onError
     * or a failed checkpoint aborts the replay at the next check.
     */
    private volatile String error = "";
    private volatile String stopReason = "";
    private volatile String startGateRunId = "";
    private volatile String closeGateRunId = "";
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        finish();
    }

    private void hardTimeout() {
        cancel("hard-timeout");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Counts intents delivered to the running instance; they change neither params nor the
        // running replay.
        rejectedIntents++;
    }

    /**
     * The fixture, geometry, time budget and trace size are all validated before any lock or
     * server exists. The finally block runs on success, failure or cancellation alike and tries to
     * write the pre-close and final checkpoints.
     */
    private void runReplay(){
        try {
            fixture = DebugMediaReplayFixture.readWithin(
                new File(getExternalFilesDir(null), FIXTURE_DIR),
                params.fixture);
            // Burst comparison and the two-peer case both need the fixture's verified 4K
            // SPS/CONFIG, which is null when the fixture lacks it.
            if ((params.burstShape != null || params.expectedPeers == 2)
                && fixture.verifiedFourK == null) {
                throw new IllegalArgumentException(
                    "burst comparison requires matching actual4K SPS/CONFIG");
            }
            // The CONFIG bytes are parsed as UTF-8 JSON. getInt throws when width or height is
            // absent, and the catch turns that into a failed state just like an explicit mismatch.
            JSONObject config = new JSONObject(new String(fixture.config, StandardCharsets.UTF_8));
            if (!"main".equals(config.optString("tier"))
                || config.getInt("width") != fixture.width
                || config.getInt("height") != fixture.height
                || !config.has("csd0") || !config.has("csd1")) {
                throw new IllegalArgumentException("fixture CONFIG geometry/CSD mismatch");
            }
            // Feed plus tail must leave 35 s of the timeout unused.
            if (fixture.frames[fixture.frames.length - 1].offsetUs * 1_000L
                + params.tailMs * 1_000_000L
                > (params.timeoutMs - 35_000L) * 1_000_000L) {
                throw new IllegalArgumentException(
                    "fixture feed/tail exceeds bounded experiment");
            }
            // The trace must hold one entry per AU. A 300-AU fixture fails with capacity 256 but
            // passes with 4_096.
            if (fixture.frames.length > params.traceCapacity) {
                throw new IllegalArgumentException(
                    "explicit trace capacity must retain the complete fixture");
            }

            // Rows are built before the server exists, so any later ledger lists every expected
            // AU, with zero timestamps for those never sent.
            rows = new Row[fixture.frames.length];
            for (int index = 0; index < rows.length; index++) {
                rows[index] = new Row(index, fixture.frames[index]);
            }

            // Locks are taken before the server is created, and the finally block releases them
            // whatever fails after this. check runs next so a cancellation raised during
            // validation stops the run before any network setup.
            acquireLocks();
            check();
            // Callbacks only record counts and errors in volatile fields. The worker notices them
            // through check and checkCohort; nothing here interrupts it.
            server = new StreamServer(params.code, "smart", new StreamServer.Listener() {
                @Override
                public void onClients(int count, int bitrateKbps) {
                    viewers = count;
                }
                // Recovery requests are counted but no key frame is produced, and tail pacing is
                // forced off again. Copying server into a local keeps the null test and the call
                // on the same reference.
                @Override public void onKeyFrameNeeded() {
                    ignoredKeyRequests++;
                    StreamServer current = server;
                    if (current != null) current.setSourceTailPacing(false);
                }
                @Override public void onError(String message) {
                    error = message;
                }
                @Override public void onPressure(double effectiveDepth) {}
                @Override public void onMediaConstraint(long ceilingKbps, int durationMs) {}
                @Override public void onMinimumCadence(int minimumMs) {}
                @Override public void onTransportStats(String transport, long sentBytes,
                    long dropped, int fec, int lost, int bitrateKbps, int peers) {}
            }, params.localAddress);
            // Each DEBUG setter returns false on rejection, and every rejection here throws before
            // start is called.
            if (!server.setDebugFixedReplayTransport(params.transport,
                params.expectedPeers)) {
                throw new IllegalStateException("DEBUG setup rejected");
            }
            if (!server.setDebugFrameTraceCapacity(params.traceCapacity)) {
                throw new IllegalStateException("DEBUG trace capacity rejected");
            }
            server.setSourceTailPacing(false);
            // 8000 kbps matches configured_policy_pacer_kbps in summary. The CONFIG is handed over
            // before start and before any onVideo call.
            server.setMediaBitrateKbps(8000);
            server.onConfig("main", fixture.config);
            // The burst shape is bound to this fixture's hash, per-AU sizes and key flags, and
            // only before start.
            if (params.burstShape != null && !server.setDebugReplayBurstShape(
                params.burstShape, fixture.sha256, fixture.auBytes(),
                fixture.keyFlags())) {
                throw new IllegalStateException("DEBUG burst shape pre-start binding rejected");
            }
            if (params.senderWork
                && !server.setDebugReplaySenderWork(true)) {
                throw new IllegalStateException("DEBUG common-burst sender work rejected");
            }
            if (params.nativeFec
                && !server.setDebugReplayNativeFec172(true)) {
                throw new IllegalStateException("DEBUG common-burst native FEC rejected");
            }
            server.setSourceTailPacing(false);
            server.start();
            // The 24_000 kbps pacer request is made only after start and only for burst runs,
            // matching requested_debug_pacer_kbps in summary.
            if (params.burstShape != null
                && !server.setDebugRequestedPacerKbps(24_000)) {
                throw new IllegalStateException(
                    "DEBUG common24M request rejected before feed");
            }
            state = "waiting-fixed-cohort";
            checkpoint("waiting");
            // Polls arming every 20 ms for at most 30 s. check runs first in each pass, so
            // cancellation, timeout or a listener error wins over the loop. More viewers than
            // expectedPeers fails at once instead of waiting.
            long cohortDeadlineNs = System.nanoTime() + 30_000_000_000L;
            while (!server.armDebugFixedReplay()) {
                check();
                if (viewers > params.expectedPeers) {
                    throw new IllegalStateException("experiment exceeds fixed viewer count before arming");
                }
                if (System.nanoTime() > cohortDeadlineNs) {
                    throw new IllegalStateException("no complete fresh cohort within 30s");
                }
                LockSupport.parkNanos(BUSY_SPIN_NS);
            }
            state = "clock-settle";
            // Two seconds of settling with the cohort still required, so a cohort that drops here
            // fails before any AU is sent.
            waitUntil(System.nanoTime() + 2_000_000_000L, true);

            state = "feeding";
            checkpoint("before-feed");
            // The anchor sits 500 ms ahead so that all plannedNs values are computed before the
            // first is due. Example: offsetUs 33_333 gives plannedNs = anchorNs + 33_333_000.
            anchorNs = System.nanoTime() + 500_000_000L;
            for (Row row : rows) {
                row.plannedNs = anchorNs + row.frame.offsetUs * 1_000L;
            }
            if (params.burstShape != null) {
                // The window end comes from the planned schedule, not from actual dispatch. A 10 s
                // last offset with an 8000 ms tail ends it 18 s after anchorNs.
                fixedWindowEndNs = anchorNs
                    + rows[rows.length - 1].frame.offsetUs * 1_000L
                    + params.tailMs * 1_000_000L;
                if (!server.armDebugReplayBurstWindow(anchorNs, fixedWindowEndNs)) {
                    throw new IllegalStateException("DEBUG burst fixed window binding rejected");
                }
            }
            for (Row row : rows) {
                // Each AU waits for its planned time while checking the cohort. A late wake-up
                // only shows as lateness in its row; no AU is skipped.
                waitUntil(row.plannedNs, true);
                checkCohort();
                row.dispatchNs = System.nanoTime();
                // PTS is the actual dispatch time in microseconds.
                row.ptsUs = row.dispatchNs / 1_000L;
                server.onVideo("main", row.frame.data,
                    row.frame.key, row.ptsUs);
                // returnedNs minus dispatchNs is how long onVideo held the worker. Example:
                // dispatchNs 12_345_678_901 gave ptsUs 12_345_678.
                row.returnedNs = System.nanoTime();
                dispatched++;
            }
            feedEndedNs = System.nanoTime();
            state = "tail";
            if (params.burstShape == null) checkpoint("tail");
            main.post(() -> status.setText("无线原始 AVC 对照 · 尾段\n" + params.label));
            // Without a burst shape the tail runs tailMs from the actual end of the feed. With one
            // it runs to the planned fixedWindowEndNs, so late dispatch shortens the observed
            // tail.
            waitUntil(params.burstShape == null
                ? feedEndedNs + params.tailMs * 1_000_000L : fixedWindowEndNs, true);
            tailEndedNs = System.nanoTime();
            state = "complete";
        } catch (Exception exception) {
            // Keeps the first recorded error, such as a listener message, instead of the exception
            // it later caused. cancelled decides between interrupted and failed.
            if (error.isEmpty()) error = exception.toString();
            state = cancelled ? "interrupted" : "failed";
        } finally {
            // This checkpoint runs while the server is still open, so its diagnostics and frame
            // trace come from the live server.
            checkpoint("pre-close");
            if (server != null) {
                server.close();
                serverClosed = true;
            }
            releaseLocks();
            // done is set after close and lock release, so a later cancel is ignored and the final
            // checkpoint reports worker_done and server_closed together.
            done = true;
            checkpoint("final");
            // status may still be null when this runs, so the posted task checks it.
            main.post(() -> { if (status != null) status.setText("无线原始 AVC 对照 · " + state + "\n" + params.label + "\n" + error); });
        }
    }

    /**
     * Order decides the message: cancellation or interrupt first, then the deadline, then any
     * recorded error text.
     */
    private void check() {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new IllegalStateException("interrupted: " + stopReason);
        }
        if (System.nanoTime() >= deadlineNs) {
            throw new IllegalStateException("hard-timeout");
        }
        if (!error.isEmpty()) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * allowed false means the server has stopped the fixed cohort; its state string goes into the
     * exception message.
     */
    private void checkCohort() {
        check();
        StreamServer.DebugReplaySnapshot snapshot = server.debugReplaySnapshot();
        if (!snapshot.allowed) {
            throw new IllegalStateException("DEBUG cohort stopped: " + snapshot.state);
        }
    }

    /**
     * Parks in slices of at most 20 ms and checks before each one. For 50 ms remaining it parks
     * 20, 20, then 10 ms. An interrupt from cancel ends a park early, and the next check throws.
     */
    private void waitUntil(long timeNs, boolean requireCohort) {
        while (true) {
            if (requireCohort) checkCohort(); else check();
            long remaining = timeNs - System.nanoTime();
            if (remaining <= 0) return;
            LockSupport.parkNanos(Math.min(remaining, BUSY_SPIN_NS));
        }
    }

    /**
     * stopReason is written before cancelled, so the interrupted message that check builds after
     * seeing cancelled includes the reason.
     */
    private void cancel(String reason) {
        if (done) return;
        stopReason = reason;
        cancelled = true;
        Thread current = worker;
        if (current != null) current.interrupt();
    }

    @Override
    protected void onStop() {
        // Leaving the activity counts as stopping the experiment; it is not treated as a pause.
        cancel("left-activity");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        cancel("destroyed");
        // Drops status updates still queued on the main Handler so none run after destruction.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The wake lock carries a timeout of timeoutMs, so it lapses on its own if never released.
     * Both locks are not reference-counted, so one release frees each. The Wi-Fi lock is skipped
     * when no WifiManager is available.
     */
    private void acquireLocks() {
        PowerManager power = getSystemService(PowerManager.class);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlexGo:media-replay");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(params.timeoutMs);
        WifiManager wifi = getApplicationContext().getSystemService(WifiManager.class);
        if (wifi != null) {
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "FlexGo:live");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }
    }

    /**
     * Each release sits in its own try, so a failure releasing the Wi-Fi lock still lets the wake
     * lock be released.
     */
    private void releaseLocks() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (RuntimeException ignored) {}
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (RuntimeException ignored) {}
    }

    /**
     * Builds the header of every ledger from the live volatile fields and never throws; failures
     * become a summary_error entry. observed_tail_ns uses the current time while the tail is
     * running. feed_completed is false for an empty row array.
     */
    private JSONObject summary() {
        JSONObject json = new JSONObject();
        try {
            json.put("schema", "evvevel-android-fixed-au-replay/1")
                .put("utc", Instant.now().toString())
                .put("label", params == null ? "" : params.label)
                .put("state", state).put("error", error)
                .put("cancelled", cancelled).put("stop_reason", stopReason)
                .put("worker_done", done).put("server_closed", serverClosed)
                .put("started_ns", startedNs).put("anchor_ns", anchorNs)
                .put("feed_ended_ns", feedEndedNs)
                .put("tail_ended_ns", tailEndedNs)
                .put("expected_au_count", rows.length)
                .put("dispatched_au_count", dispatched)
                .put("feed_completed", rows.length > 0 && dispatched == rows.length)
                .put("observed_tail_ns", feedEndedNs == 0L ? 0L
                    : Math.max(0L, (tailEndedNs == 0L ? System.nanoTime() : tailEndedNs)
                        - feedEndedNs))
                .put("viewers", viewers)
                .put("ignored_recovery_requests", ignoredKeyRequests)
                .put("rejected_new_intents", rejectedIntents)
                .put("no_media_arq", true).put("capture_measured", false)
                .put("optical_latency_measured", false)
                .put("wire_airtime_measured", false)
                .put("fec_percent", 15).put("fixed_fixture_adaptation", false)
                .put("clock_id", CLOCK)
                .put("timestamp_clock", "System.nanoTime; dispatch pts_us = actual dispatch_ns / 1000")
                .put("compatibility_transport", "udp-multicast")
                .put("transport_label_is_actual_unicast_route", false)
                .put("boundary", "Android wireless replay through production StreamServer and complete receiver; no capture/encoder or optical endpoint. Original AU schedule is planned, actual dispatch/queue/pacing/loss remain in ledgers. No extra recovery pictures, EOS or flush.");
            // Pacer values depend on the burst shape: 8000 kbps and no debug request without one,
            // 24000 with one.
            if (params != null) {
                json.put("requested_route", params.transport)
                    .put("local_address", params.localAddress)
                    .put("fixture_name", params.fixture)
                    .put("non_eos_tail_ms", params.tailMs)
                    .put("expected_peers", params.expectedPeers)
                    .put("experimental_pacer_ceiling_kbps",
                        params.burstShape == null ? 8000 : 24000)
                    .put("configured_policy_pacer_kbps", 8000)
                    .put("requested_debug_pacer_kbps",
                        params.burstShape == null ? 0 : 24000)
                    .put("actual_packet_rate_scope",
                        "original-per-AU-pacer-trace-not-request-proof")
                    .put("source_trace_capacity", params.traceCapacity)
                    .put("timeout_ms", params.timeoutMs)
                    .put("wire_cap_kbps", 0)
                    .put("burst_shape", params.burstShape == null
                        ? "absent-original-path" : params.burstShape)
                    .put("fixed_window_start_ns",
                        params.burstShape == null ? 0L : anchorNs)
                    .put("fixed_window_end_ns", fixedWindowEndNs)
                    .put("mean_scope", "all-CONFIG-VIDEO-FEC-header-bytes-in-common-anchor-to-fixed-end-including-idle;actual-equal-SENT-packet-wire-required");
            }
            if (fixture != null) {
                json.put("fixture_sha256", fixture.sha256)
                    .put("width", fixture.width)
                    .put("height", fixture.height)
                    .put("config_original_sha256", DebugMediaReplayFixture.hash(fixture.config))
                    .put("actual_sps_4k_verified", fixture.verifiedFourK != null)
                    .put("sps_profile_idc", fixture.verifiedFourK == null
                        ? -1 : fixture.verifiedFourK.profileIdc)
                    .put("sps_level_idc", fixture.verifiedFourK == null
                        ? -1 : fixture.verifiedFourK.levelIdc);
            }
            // The cohort comes from a fresh server snapshot at write time; no stored copy is used.
            if (server != null) {
                json.put("cohort", cohortJson(server.debugReplaySnapshot()))
                    .put("cohort_scope", windowEndCohort == null
                        ? "live-current"
                        : "post-window-live-not-measurement-endpoint");
            }
        } catch (Exception exception) {
            // Nested try because JSONObject.put itself declares JSONException.
            try { json.put("summary_error", exception.toString()); } catch (Exception ignored) {}
        }
        return json;
    }

    /**
     * For unicast the destination is the snapshot's peer address; otherwise it is a fixed
     * multicast group literal. It reads params, so it is only used when params is set.
     */
    private JSONObject cohortJson(StreamServer.DebugReplaySnapshot snapshot) throws Exception {
        return new JSONObject()
            .put("state", snapshot.state).put("allowed", snapshot.allowed)
            .put("cancelled", snapshot.cancelled).put("members", snapshot.members)
            .put("expected_peers", snapshot.expectedPeers)
            .put("peer_addresses", snapshot.peerAddresses)
            .put("peer_address", snapshot.peerAddress)
            .put("actual_route", snapshot.actualRoute)
            .put("actual_destination", "unicast".equals(params.transport)
                ? snapshot.peerAddress : "239.77.85.1");
    }

    /**
     * Writes name.txt with the full ledger, then name.ready. A reader that waits for the .ready
     * file therefore never sees a partially written .txt. It does nothing when outputDirectory is
     * unset.
     */
    private void checkpoint(String name) {
        if (outputDirectory == null) return;
        try {
            try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(new File(outputDirectory, name + ".txt")),
                StandardCharsets.UTF_8))) {
                writeLedger(writer, true);
                // PrintWriter swallows IO errors, and checkError is the only way they surface.
                if (writer.checkError()) throw new IllegalStateException("checkpoint write failed");
            }
            try (FileOutputStream ready = new FileOutputStream(
                new File(outputDirectory, name + ".ready"))) {
                ready.write("complete\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception exception) {
            // Appending makes error non-empty, so the next check in the worker aborts the replay.
            error = error + "; checkpoint: " + exception;
        }
    }

    /**
     * The parameter shadows the rows field, hence this.rows. Passing false gives only the summary
     * and server diagnostics, without per-AU rows or the frame trace.
     */
    private void writeLedger(PrintWriter writer, boolean rows) {
        writer.println("FlexGo media_replay " + summary());
        if (rows) {
            for (Row row : this.rows) {
                writer.println("FlexGo media_replay_au " + row.json());
            }
        }
        StreamServer current = server;
        if (current != null) {
            current.dumpDiagnostics(writer);
            if (rows) current.dumpFrameTrace(writer);
        }
    }

    /**
     * The framework calls this when the activity is dumped, for example through dumpsys. It writes
     * the short ledger form to the caller's writer without creating any files.
     */
    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writeLedger(writer, false);
    }

    private void awaitHostClose() throws InterruptedException {
    }

    private void awaitHostStart() throws InterruptedException {
    }

    private boolean requestHostClose(Intent intent) {
        return false;
    }

    private boolean requestHostClose(String runId, String token, boolean started, boolean closing) {
        return false;
    }

    private boolean requestHostStart(Intent intent) {
        return false;
    }

    /**
     * Built from launch extras; every check throws IllegalArgumentException, so any invalid launch
     * fails as a whole.
     */
    private static final class Params {
        final String label;
        final String fixture;
        final String transport;
        final String localAddress;
        final String code;
        final int tailMs;
        final int expectedPeers;
        final int timeoutMs;
        final int traceCapacity;
        final boolean senderWork;
        final boolean nativeFec;
        final String burstShape;
        final boolean waitForHostStart;
        final boolean waitForHostClose;

        Params(Intent intent) {
            waitForHostStart = false;
            // Reading the raw extra lets a value of the wrong type be rejected instead of being
            // read as if it were absent.
            Object shape = intent.hasExtra("burst_shape")
                ? intent.getExtras().get("burst_shape") : null;
            if (intent.hasExtra("burst_shape")
                && (!(shape instanceof String)
                || (!"baseline".equals(shape)
                && !"strict-spacing".equals(shape)))) {
                throw new IllegalArgumentException(
                    "DEBUG burst_shape must be baseline or strict-spacing");
            }
            burstShape = (String) shape;
            Object close = intent.hasExtra("wait_for_host_close")
                ? intent.getExtras().get("wait_for_host_close") : null;
            if (intent.hasExtra("wait_for_host_close")
                && !(close instanceof Boolean)) {
                throw new IllegalArgumentException(
                    "wait_for_host_close must be a Boolean");
            }
            waitForHostClose = false;
            Object sender = intent.hasExtra("sender_work")
                ? intent.getExtras().get("sender_work") : null;
            if (intent.hasExtra("sender_work")
                && !(sender instanceof Boolean)) {
                throw new IllegalArgumentException(
                    "sender_work must be a Boolean");
            }
            senderWork = false;
            Object fec = intent.hasExtra("native_fec")
                ? intent.getExtras().get("native_fec") : null;
            if (intent.hasExtra("native_fec")
                && !(fec instanceof Boolean)) {
                throw new IllegalArgumentException(
                    "native_fec must be a Boolean");
            }
            nativeFec = false;
            label = intent.getStringExtra("label");
            fixture = intent.getStringExtra("fixture");
            transport = intent.getStringExtra("transport");
            localAddress = intent.getStringExtra("local_address");
            String value = intent.getStringExtra("code");
            // A missing code falls back to a six-digit default so that the later pattern check
            // still passes.
            code = value == null ? "123456" : value;
            // Defaults: 8000 ms tail, one peer, 90_000 ms timeout, capacity 256.
            tailMs = intent.getIntExtra("tail_ms", 8000);
            expectedPeers = intent.getIntExtra("expected_peers", 1);
            timeoutMs = intent.getIntExtra("timeout_ms", 90_000);
            traceCapacity = intent.getIntExtra("trace_capacity", 256);
            // Label is 1 to 64 characters, and the fixture name is 1 to 96 characters plus .umr;
            // both start with a letter or digit. Transport is multicast or unicast, and unicast
            // allows exactly one peer. Peers are 1 to 4, the code is six digits and the tail is
            // 2000 to 30000 ms.
            if (label == null || !label.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,63}")
                || fixture == null || !fixture.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,95}\\.umr")
                || (!"multicast".equals(transport) && !"unicast".equals(transport))
                || localAddress == null || !localAddress.matches(
                    "(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")
                || !code.matches("[0-9]{6}") || tailMs < 2_000 || tailMs > 30_000
                || (expectedPeers != 1 && expectedPeers != 2
                    && expectedPeers != 3 && expectedPeers != 4)
                || ("unicast".equals(transport) && expectedPeers != 1)) {
                throw new IllegalArgumentException(
                    "bounded label/fixture/route/local IPv4/code/tail required");
            }
            // Any burst shape is rejected.
            if (burstShape != null) {
                throw new IllegalArgumentException(
                    "burst experiment requires DEBUG MC N2 and explicit host start gate");
            }
            // Checked after the main pattern block, so launches failing both report the earlier
            // message.
            if (timeoutMs < 60_000 || timeoutMs > 300_000
                || (traceCapacity != 256 && traceCapacity != 4_096)) {
                throw new IllegalArgumentException(
                    "DEBUG timeout must be 60000..300000ms and trace capacity 256|4096");
            }
            // The pattern admits up to three digits per octet, so this loop rejects values such as
            // 300; each part is known to be digits, so parseInt cannot fail here.
            for (String part : localAddress.split("\\.")) {
                if (Integer.parseInt(part) > 255) {
                    throw new IllegalArgumentException("invalid local IPv4");
                }
            }
        }

    }

    /**
     * One scheduled AU and its timing, recorded by the worker and read by ledger writers.
     */
    private static final class Row {
        final int index;
        final DebugMediaReplayFixture.Frame frame;
        /**
         * Volatile because dump may read rows while the worker is still filling them in.
         */
        volatile long plannedNs;
        volatile long dispatchNs;
        volatile long returnedNs;
        volatile long ptsUs;

        Row(int index, DebugMediaReplayFixture.Frame frame) {
            this.index = index;
            this.frame = frame;
        }

        /**
         * A dispatchNs of zero means never attempted: lateness is then JSON null and attempted is
         * false. Otherwise lateness is dispatchNs minus plannedNs, e.g. 1_200_000 ns for a
         * dispatch 1.2 ms late.
         */
        JSONObject json() {
            JSONObject object = new JSONObject();
            try {
                object.put("index", index)
                    .put("relative_pts_us", frame.offsetUs)
                    .put("au_bytes", frame.data.length)
                    .put("au_sha256", frame.sha256)
                    .put("keyframe", frame.key)
                    .put("planned_dispatch_ns", plannedNs)
                    .put("dispatch_ns", dispatchNs)
                    .put("on_video_returned_ns", returnedNs)
                    .put("pts_us", ptsUs)
                    .put("dispatch_lateness_ns", dispatchNs == 0
                        ? JSONObject.NULL : dispatchNs - plannedNs)
                    .put("attempted", dispatchNs != 0);
            } catch (Exception ignored) {
            }
            return object;
        }
    }
}
