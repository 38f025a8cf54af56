/*
 * Runs a timed decode experiment on a TextureView. A worker thread verifies a pinned native
 * library, creates a native decoder bound to the view's Surface, and feeds fixture access units at
 * a fixed arrival cadence. It can pause after the first unit and keeps polling native EGL timing
 * through a tail that sends no end-of-stream. Each fed frame gets a Row keyed by PTS in
 * microseconds, which joins decode results, EGL poll results and main-thread SurfaceTexture
 * timestamp samples. The worker then releases native resources and writes the evidence, while a
 * watchdog kills the process if a cancelled run does not finish.
 */
package com.evvevel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DebugNativeDecoderActivity extends Activity {
    /**
     * The ring limits below apply the same way to every ring: once one is full, its oldest entry
     * is dropped and a matching overwrite counter is incremented, so only the newest entries reach
     * the JSONL file.
     */
    private static final int TRACE_CAPACITY = 256;
    private static final int CALLBACK_CAPACITY = 256;
    private static final int SAMPLE_CAPACITY = 256;
    private static final String LIBRARY_NAME =
            "libopenh264-2.6.0-android-arm64.8.so";
    /**
     * Lowercase hex digest that verifyLibrary compares character for character against the
     * computed SHA-256; any difference fails the run before the JNI layer is loaded.
     */
    private static final String LIBRARY_SHA256 =
            "4d9bc54d2d38e53eb7bd551ec61acb8ad8320d8b957bda751cfdbdcbfabc3b07";
    /**
     * Exact byte length checked before hashing, so a file of the wrong size fails without being
     * read.
     */
    private static final long LIBRARY_BYTES = 1_276_136L;

    /**
     * Per-frame record. The worker alone writes the volatile call times. The decode result, the
     * EGL result and the latched fields are read and written under this row's monitor by the
     * worker, the poll path and the main-thread sampler. A time of 0 means not recorded and is
     * exported as JSON null.
     */
    private static final class Row {
        final int index;
        final long ptsUs;
        final int bytes;
        final long[] referenceCrc;
        volatile long plannedCallNs;
        volatile long callBeginNs;
        volatile long callEndNs;
        JSONObject decodeJson;
        JSONObject eglJson;
        /**
         * The latched fields are filled once, by the first sampler read whose producer timestamp
         * maps to this row, and never overwritten afterwards.
         */
        long latchedObservedNs;
        long latchedSampleBeforeNs;
        long latchedPreviousBeginNs;
        long latchedIdentityNs;

        Row(int index, DebugDecoderFixture.Frame frame) {
            this.index = index;
            ptsUs = frame.ptsUs;
            bytes = frame.bytes.length;
            referenceCrc = frame.referenceCrc.clone();
        }

        /**
         * True only when the native decode reports that it applied the presentation timestamp,
         * that timestamp equals ptsUs in nanoseconds, and the sampler latched the same value. For
         * example, ptsUs 33_333 needs 33_333_000 in both places. Callers hold the row monitor.
         */
        boolean identityConfirmed() {
            return decodeJson != null
                    && decodeJson.optBoolean("presentation_timestamp_applied")
                    && decodeJson.optLong("presentation_timestamp_ns", -1L)
                    == ptsUs * 1_000L
                    && latchedIdentityNs == ptsUs * 1_000L;
        }

        /**
         * Returns the EGL display-present time only when its status is exactly "valid", otherwise
         * 0, which the summary counts as no display timestamp.
         */
        long validDisplayNs() {
            return eglJson != null
                    && "valid".equals(eglJson.optString("display_present_status"))
                    ? eglJson.optLong("display_present_ns", 0L)
                    : 0L;
        }

        /**
         * Synchronized on the row, the same monitor the other writers use. Latched values are
         * exported only when identity is confirmed; otherwise they are null. Lateness is begin
         * minus planned, so planned 1_000_000 and begin 1_400_000 give 400_000. A failing put
         * leaves a partially filled object instead of throwing.
         */
        synchronized JSONObject json() {
            JSONObject result = new JSONObject();
            try {
                boolean confirmed = identityConfirmed();
                result.put("kind", "frame")
                        .put("index", index)
                        .put("pts_us", ptsUs)
                        .put("au_bytes", bytes)
                        .put("expected_crc32", new JSONArray(referenceCrc))
                        .put("planned_call_ns", nullable(plannedCallNs))
                        .put("call_begin_ns", nullable(callBeginNs))
                        .put("call_end_ns", nullable(callEndNs))
                        .put("call_lateness_ns", plannedCallNs > 0 && callBeginNs > 0
                                ? callBeginNs - plannedCallNs : JSONObject.NULL)
                        .put("native_decode", decodeJson == null
                                ? JSONObject.NULL : decodeJson)
                        .put("egl_timestamps", eglJson == null
                                ? JSONObject.NULL : eglJson)
                        .put("first_latched_identity_observed_ns", confirmed
                                ? nullable(latchedObservedNs) : JSONObject.NULL)
                        .put("latched_identity_sample_before_getTimestamp_ns",
                                confirmed
                                ? nullable(latchedSampleBeforeNs)
                                : JSONObject.NULL)
                        .put("latched_identity_previous_sample_begin_ns",
                                confirmed
                                ? nullable(latchedPreviousBeginNs)
                                : JSONObject.NULL)
                        .put("latched_producer_timestamp_ns", confirmed
                                ? nullable(latchedIdentityNs) : JSONObject.NULL)
                        .put("texture_identity_confirmed", confirmed)
                        .put("texture_callback_frame_association", false)
                        .put("latched_identity_observation_is_upper_bound", true)
                        .put("actual_latch_time_measured", false)
                        .put("optical_display_measured", false);
            } catch (Exception ignored) {
            }
            return result;
        }
    }

    /**
     * Run settings read from the launch intent. The constructor throws IllegalArgumentException
     * for any value outside the allowed sets, so a Params instance always holds a permitted
     * combination.
     */
    private static final class Params {
        final String fixture;
        final String label;
        final int arrivalFps;
        final int gapMs;
        final int tailMs;
        final int timeoutMs;
        final boolean verifyCrc;

        Params(Intent i) {
            fixture = i.getStringExtra("fixture");
            label = i.getStringExtra("label");
            // Requires a bare basename: it starts with a letter or digit, has at most 96
            // characters before ".ohb", and contains no slash, so it cannot point outside the
            // fixture directory.
            if (fixture == null || !fixture.matches(
                    "[A-Za-z0-9][A-Za-z0-9_.-]{0,95}\\.ohb")) {
                throw new IllegalArgumentException("bounded fixture basename required");
            }
            if (label == null || !label.matches("[A-Za-z0-9_-]{1,48}")) {
                throw new IllegalArgumentException("unique bounded label required");
            }
            // The defaults (30 fps, 2000 ms gap, 2000 ms tail, 30000 ms timeout, CRC on) all pass
            // the range check below.
            arrivalFps = i.getIntExtra("arrival_fps", 30);
            gapMs = i.getIntExtra("gap_ms", 2000);
            tailMs = i.getIntExtra("non_eos_tail_ms", 2000);
            timeoutMs = i.getIntExtra("timeout_ms", 30000);
            verifyCrc = i.getBooleanExtra("verify_crc", true);
            // Arrival is 10 or 30 fps, the gap is 0, 500 or 2000 ms, the tail is 500 to 5000 ms
            // and the timeout is 5000 to 45000 ms, all inclusive.
            if ((arrivalFps != 10 && arrivalFps != 30)
                    || (gapMs != 0 && gapMs != 500 && gapMs != 2000)
                    || tailMs < 500 || tailMs > 5000
                    || timeoutMs < 5000 || timeoutMs > 45000) {
                throw new IllegalArgumentException(
                        "arrival10|30/gap0|500|2000/tail500..5000/timeout5000..45000 required");
            }
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single daemon thread, so a pending kill task never keeps the process alive by itself; cancel
     * schedules the delayed kill here.
     */
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "native-probe-watchdog");
        t.setDaemon(true);
        return t;
    });
    /**
     * Lookup from PTS in microseconds to Row, used by poll, by the main-thread sampler and by
     * summary. If a PTS repeats, the later row replaces the earlier one here, while the ring keeps
     * both.
     */
    private final ConcurrentHashMap<Long, Row> rows = new ConcurrentHashMap<>();
    /**
     * Last TRACE_CAPACITY rows in feed order, guarded by its own monitor; these become the
     * per-frame lines of the JSONL file.
     */
    private final ArrayDeque<Row> ring = new ArrayDeque<>();
    private final ArrayDeque<JSONObject> callbackRing = new ArrayDeque<>();
    private final ArrayDeque<JSONObject> sampleRing = new ArrayDeque<>();
    /**
     * Serializes the sampler's state, callback recording, the state change in cancel and the
     * evidence snapshot, so a snapshot never sees a half-applied sample or cancellation.
     */
    private final Object evidenceLock = new Object();
    private final AtomicInteger inputs = new AtomicInteger();
    private final AtomicInteger outputs = new AtomicInteger();
    private final AtomicInteger swaps = new AtomicInteger();
    private final AtomicInteger samePts = new AtomicInteger();
    private final AtomicInteger crcChecks = new AtomicInteger();
    private final AtomicInteger crcMatches = new AtomicInteger();
    private final AtomicInteger decodeErrors = new AtomicInteger();
    private final AtomicInteger textureUpdates = new AtomicInteger();

    private Params params;
    private volatile DebugDecoderFixture fixture;
    private volatile String state = "waiting-surface";
    private volatile String phase = "preparing";
    private volatile String error = "";
    private volatile String stopReason = "";
    private volatile boolean foreground;
    private volatile boolean started;
    private volatile boolean cancelled;
    private volatile boolean workerDone;
    private volatile boolean deadlineFinished;
    /**
     * Starts true because nothing native exists yet; runProbe clears it just before create and
     * sets it again according to the close outcome.
     */
    private volatile boolean nativeReleased = true;
    private volatile long startedNs;
    private volatile long deadlineNs;
    private volatile long feedAnchorNs;
    private volatile long gapStartedNs;
    private volatile long gapEndedNs;
    private volatile long tailStartedNs;
    private volatile long tailEndedNs;
    private volatile long pollCalls;
    private volatile long observedRows;
    private volatile long overwrites;
    private volatile long callbackOverwrites;
    /**
     * Sampler statistics and the previous-sample fields are plain fields, changed only under
     * evidenceLock by the sampler on the main thread.
     */
    private long sampleOverwrites;
    private long sampleReads;
    private long sampleErrors;
    private long sampleChanges;
    private long previousSampleIdentity;
    private long previousSampleBeforeNs;
    private long previousSampleAfterNs;
    private boolean previousSampleValid;
    private volatile boolean identitySamplerRunning;
    private volatile String libraryPath = "";
    private volatile String actualLibrarySha = "";
    /**
     * Counts later intents delivered to this instance; they never change the parameters of a run.
     */
    private volatile int rejectedIntents;
    private volatile String lastPoll = "{}";
    private File summaryFile;
    private File jsonlFile;
    private TextureView texture;
    private TextView status;
    private Thread worker;
    /**
     * Set by the surface listener when the SurfaceTexture becomes available; the worker releases
     * it and clears it when the run ends.
     */
    volatile Surface surface;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        finish();
    }

    private static WindowInsets applySystemInsets(View view, WindowInsets insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }

    private void cancelOnHardTimeout() {
        cancel("hard-timeout");
    }

    private void killIfUnfinished() {
        if (!deadlineFinished) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        foreground = true;
        maybeStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        rejectedIntents++;
    }

    /**
     * Synchronized so that onStart and the surface callback cannot both start a worker. Because
     * started is never reset and cancelled blocks starting, a run happens at most once per
     * activity instance. The sampler is scheduled before the worker begins.
     */
    final synchronized void maybeStart() {
        if (!foreground || started || cancelled || params == null || surface == null
                || !surface.isValid()) return;
        started = true;
        startIdentitySampler();
        worker = new Thread(this::runProbe, "native-decoder-surface-probe");
        worker.start();
    }

    /**
     * Letterboxes the video inside the view around its centre. Example: 1280x720 (ratio 1.778) in
     * a 1000x1000 view (ratio 1.0) gives a vertical scale of 1/1.778 = 0.5625 and a horizontal
     * scale of 1. It does nothing until both the fixture is loaded and the view has a size.
     */
    final void fit() {
        DebugDecoderFixture item = fixture;
        if (item == null || texture == null || texture.getWidth() == 0
                || texture.getHeight() == 0) return;
        float video = item.width / (float) item.height;
        float view = texture.getWidth() / (float) texture.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(video < view ? video / view : 1f,
                video > view ? view / video : 1f,
                texture.getWidth() / 2f, texture.getHeight() / 2f);
        texture.setTransform(matrix);
    }

    /**
     * Runs each phase in order with check() between steps, so cancellation or the deadline stops
     * the run at the next boundary. Every exit path goes through the finally block, which releases
     * the native decoder and Surface and writes the evidence files.
     */
    private void runProbe() {
        long nativeHandle = 0L;
        try {
            phase = "loading-fixture";
            state = "loading";
            DebugDecoderFixture item = DebugDecoderFixture.readWithin(
                    new File(getExternalFilesDir(null), "decoder-fixtures"),
                    params.fixture);
            fixture = item;
            // Accepts frames up to 1280x720 in both dimensions, or exactly 1920x1080; anything
            // else fails before the library is touched.
            if ((item.width > 1280 || item.height > 720)
                    && (item.width != 1920 || item.height != 1080)) {
                throw new IllegalArgumentException(
                        "native Surface experiment requires width<=1280,height<=720 "
                                + "or exact1920x1080");
            }
            // Time span of the feed: 31 frames at 30 fps give 30 * 1e9 / 30 = 1e9 ns. Adding a
            // 2000 ms gap and a 2000 ms tail needs 5e9 ns, and a 30000 ms timeout leaves a 28e9 ns
            // budget after the 2 s reserve. The long casts keep the multiplications from
            // overflowing int.
            long cadenceNs = (long) (item.frames.length - 1)
                    * 1_000_000_000L / params.arrivalFps;
            long boundedNeedNs = cadenceNs + (long) (params.gapMs + params.tailMs)
                    * 1_000_000L;
            long workerBudgetNs = (long) params.timeoutMs * 1_000_000L - 2_000_000_000L;
            if (boundedNeedNs > workerBudgetNs) {
                throw new IllegalArgumentException(
                        "fixture cadence exceeds bounded timeout; no partial run "
                                + "disguised as complete");
            }
            // fit touches the view, so it is posted to the main thread now that the fixture
            // dimensions are known.
            main.post(this::fit);
            check();
            phase = "checking-official-library";
            File library = verifyLibrary();
            check();
            phase = "loading-jni";
            DebugNativeDecoder.ensureLoaded();
            check();
            phase = "creating-decoder-egl";
            nativeReleased = false;
            nativeHandle = DebugNativeDecoder.create(
                    surface, library.getAbsolutePath(), item.width, item.height);
            if (nativeHandle == 0L) throw new IllegalStateException(
                    "native create returned null handle");
            state = "running";
            phase = "feeding";
            feedAnchorNs = System.nanoTime();
            // The recorded anchor stays fixed; the schedule shifts by the first-AU gap.
            long anchorNs = feedAnchorNs;
            // Each frame waits, while polling, until its planned time anchorNs + i * 1e9 / fps. At
            // 30 fps, frame 3 is due 100_000_000 ns after the anchor.
            for (int i = 0; i < item.frames.length; i++) {
                pollUntil(nativeHandle,
                        anchorNs + i * 1_000_000_000L / params.arrivalFps);
                check();
                DebugDecoderFixture.Frame frame = item.frames[i];
                Row row = new Row(i, frame);
                // The row is registered before the native call, so EGL timings and texture samples
                // for this PTS can be matched as soon as they appear.
                rows.put(frame.ptsUs, row);
                synchronized (ring) {
                    observedRows++;
                    if (ring.size() == TRACE_CAPACITY) {
                        ring.removeFirst();
                        overwrites++;
                    }
                    ring.addLast(row);
                }
                row.plannedCallNs = anchorNs
                        + i * 1_000_000_000L / params.arrivalFps;
                row.callBeginNs = System.nanoTime();
                inputs.incrementAndGet();
                String json = DebugNativeDecoder.decode(
                        nativeHandle, frame.bytes, frame.ptsUs,
                        frame.referenceCrc, params.verifyCrc);
                row.callEndNs = System.nanoTime();
                // The native bridge returns JSON text. A wrong kind or a PTS echo that differs
                // from the input aborts the run as failed instead of recording mismatched
                // evidence.
                JSONObject decode = new JSONObject(json);
                if (!"decode".equals(decode.optString("kind"))
                        || decode.optLong("input_pts_us", -1L) != frame.ptsUs) {
                    throw new IllegalStateException(
                            "native decode schema/input PTS mismatch");
                }
                synchronized (row) {
                    row.decodeJson = decode;
                }
                // A missing bitmask reads as -1 and is counted as a decode error, like any nonzero
                // value.
                if (decode.optLong("return_bitmask", -1L) != 0L) {
                    decodeErrors.incrementAndGet();
                }
                if (decode.optBoolean("output_ready")) outputs.incrementAndGet();
                if (decode.optBoolean("immediate_same_pts")) samePts.incrementAndGet();
                if (decode.optBoolean("crc_checked")) {
                    crcChecks.incrementAndGet();
                    if (decode.optBoolean("crc_match")) crcMatches.incrementAndGet();
                }
                if (decode.optBoolean("swapped")) swaps.incrementAndGet();
                poll(nativeHandle);
                // After the first frame, the worker keeps polling through the gap and then moves
                // the schedule forward by the gap's measured length. With a 500 ms gap that lasts
                // 503 ms, every later planned time moves 503 ms later.
                if (i == 0 && params.gapMs > 0) {
                    phase = "first-au-gap";
                    gapStartedNs = System.nanoTime();
                    pollUntil(nativeHandle, gapStartedNs + params.gapMs * 1_000_000L);
                    gapEndedNs = System.nanoTime();
                    anchorNs += gapEndedNs - gapStartedNs;
                    phase = "feeding";
                }
            }
            // Keeps polling for the tail without signalling end-of-stream, so frames still held by
            // the decoder are not forced out.
            phase = "non-eos-tail";
            tailStartedNs = System.nanoTime();
            pollUntil(nativeHandle, tailStartedNs + params.tailMs * 1_000_000L);
            tailEndedNs = System.nanoTime();
            if (!cancelled) state = "complete";
        } catch (InterruptedException e) {
            if (!cancelled) {
                state = "interrupted";
                stopReason = "worker-interrupted";
            }
        } catch (Throwable e) {
            if (!cancelled) state = "failed";
            error = e.toString();
        } finally {
            stopIdentitySampler();
            phase = "releasing";
            if (nativeHandle != 0L) {
                try {
                    DebugNativeDecoder.close(nativeHandle);
                    nativeReleased = true;
                } catch (Throwable closeFailure) {
                    nativeReleased = false;
                    state = "failed";
                    error += "; close:" + closeFailure;
                }
            } else {
                nativeReleased = true;
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
            workerDone = true;
            phase = "finished";
            save();
            deadlineFinished = true;
            watchdog.shutdownNow();
            // On the main thread, clears keep-screen-on and shows the final state, the input,
            // CPU-output and swap counts, and the error text.
            main.post(() -> {
                getWindow().clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (status != null) status.setText("独立原生解码实验 · " + state
                        + "\n输入 " + inputs + " / CPU出图 " + outputs
                        + " / swap " + swaps + "\n" + error);
            });
        }
    }

    /**
     * Canonical paths resolve links and relative segments, so the directory must sit directly
     * under the internal files directory and the library directly inside it. Size and SHA-256 must
     * both match the pinned values before the path is returned.
     */
    private File verifyLibrary() throws Exception {
        File root = getFilesDir().getCanonicalFile();
        File directory = new File(root, "decoder-probe-libs").getCanonicalFile();
        if (!root.equals(directory.getParentFile())) {
            throw new IllegalStateException("library directory escapes internal files");
        }
        File file = new File(directory, LIBRARY_NAME).getCanonicalFile();
        // Recorded before any check, so both the failure message and the summary show the path
        // that was probed.
        libraryPath = file.getAbsolutePath();
        if (!directory.equals(file.getParentFile()) || !file.isFile()
                || file.length() != LIBRARY_BYTES) {
            throw new IllegalStateException(
                    "pinned official OpenH264 library missing or wrong size at "
                            + libraryPath);
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32 * 1024];
        try (FileInputStream input = new FileInputStream(file)) {
            // Hashes in 32 KiB chunks and calls check() per chunk, so a cancel or the deadline
            // interrupts a long read.
            for (int read; (read = input.read(buffer)) != -1;) {
                check();
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder result = new StringBuilder();
        for (byte b : digest.digest()) {
            // Masking with 0xff turns a negative byte such as -1 into "ff", so the result always
            // has two lowercase hex digits per byte.
            result.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        actualLibrarySha = result.toString();
        if (!LIBRARY_SHA256.equals(actualLibrarySha)) {
            throw new IllegalStateException("pinned official OpenH264 SHA-256 mismatch");
        }
        return file;
    }

    /**
     * Turns cancellation, a thread interrupt or a passed deadline into InterruptedException.
     * Reaching the deadline first calls cancel, which marks the run timed-out and schedules the
     * kill.
     */
    private void check() throws InterruptedException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("cancelled");
        }
        if (System.nanoTime() >= deadlineNs) {
            cancel("hard-timeout");
            throw new InterruptedException("deadline");
        }
    }

    /**
     * Polls, then sleeps at most 5 ms, until the target time. If the target has already passed, it
     * returns without polling. An interrupt during sleep surfaces as InterruptedException.
     */
    private void pollUntil(long handle, long untilNs) throws Exception {
        while (System.nanoTime() < untilNs) {
            check();
            poll(handle);
            long remaining = untilNs - System.nanoTime();
            if (remaining > 0) {
                TimeUnit.NANOSECONDS.sleep(Math.min(remaining, 5_000_000L));
            }
        }
    }

    /**
     * The native poll must report kind "egl_poll". Each returned timing is matched to a row by
     * output_pts_us; unknown PTS values and non-object entries are ignored, and a later poll
     * replaces an earlier timing for the same row.
     */
    private void poll(long handle) throws Exception {
        check();
        JSONObject json = new JSONObject(DebugNativeDecoder.poll(handle));
        pollCalls++;
        if (!"egl_poll".equals(json.optString("kind"))) {
            throw new IllegalStateException("native poll schema mismatch");
        }
        lastPoll = json.toString();
        JSONArray frames = json.optJSONArray("frames");
        if (frames == null) return;
        for (int i = 0; i < frames.length(); i++) {
            JSONObject timing = frames.optJSONObject(i);
            if (timing == null) continue;
            Row row = rows.get(timing.optLong("output_pts_us", -1L));
            if (row != null) {
                synchronized (row) { row.eglJson = timing; }
            }
        }
    }

    /**
     * Records only when a texture update arrived, because the callback does not say which frame it
     * carries; the entry is stored under evidenceLock so snapshots stay consistent.
     */
    final void noteTextureUpdate() {
        long callbackNs = System.nanoTime();
        synchronized (evidenceLock) {
            textureUpdates.incrementAndGet();
            JSONObject callback = new JSONObject();
            try {
                callback.put("kind", "texture_callback")
                        .put("callback_observed_ns", callbackNs)
                        .put("identifies_callback_frame", false)
                        .put("optical_display_measured", false);
            } catch (Exception ignored) {
            }
            synchronized (callbackRing) {
                if (callbackRing.size() == CALLBACK_CAPACITY) {
                    callbackRing.removeFirst();
                    callbackOverwrites++;
                }
                callbackRing.addLast(callback);
            }
        }
    }

    /**
     * Sets the flag under the lock, then schedules the first sample for the next animation frame
     * of the view.
     */
    private void startIdentitySampler() {
        synchronized (evidenceLock) { identitySamplerRunning = true; }
        texture.postOnAnimation(identitySampler);
    }

    /**
     * Clearing the flag under the lock makes an in-flight sample discard its result. Removing the
     * pending callback must happen on the main thread, so the worker posts it instead of running
     * it.
     */
    private void stopIdentitySampler() {
        synchronized (evidenceLock) { identitySamplerRunning = false; }
        Runnable stop = () -> {
            if (texture != null) texture.removeCallbacks(identitySampler);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) stop.run();
        else main.post(stop);
    }

    // Samples the producer timestamp once per animation frame while the probe runs.
    private final Runnable identitySampler = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the sampler is stopped, the activity is backgrounded, the
            // run is cancelled or done, or the deadline has passed.
            if (!identitySamplerRunning || !foreground || cancelled || workerDone
                    || System.nanoTime() >= deadlineNs) return;
            sampleTextureIdentity();
            if (identitySamplerRunning && texture != null) {
                texture.postOnAnimation(this);
            }
        }
    };

    /**
     * Reads the producer timestamp between two nanoTime readings, so the identity change is known
     * to have happened before afterNs. Only reads that change the value or fail are stored as
     * samples; unchanged reads only increase the read count.
     */
    private void sampleTextureIdentity() {
        SurfaceTexture producer = texture == null ? null : texture.getSurfaceTexture();
        long beforeNs = System.nanoTime();
        long value = 0L;
        String error = "";
        try {
            if (producer == null) throw new IllegalStateException("SurfaceTexture unavailable");
            value = producer.getTimestamp();
        } catch (RuntimeException e) {
            error = e.toString();
        }
        long afterNs = System.nanoTime();
        synchronized (evidenceLock) {
            // A stop that lands during the read discards this sample and leaves the
            // previous-sample fields untouched.
            if (!identitySamplerRunning) return;
            sampleReads++;
            boolean valid = error.isEmpty();
            boolean changed = valid
                    && (!previousSampleValid || value != previousSampleIdentity);
            if (!valid) sampleErrors++;
            if (changed || !valid) {
                if (changed) sampleChanges++;
                // A positive timestamp that divides evenly by 1000 is taken as a PTS key:
                // 66_666_000 ns looks up the row for 66_666 us. Any other value has no candidate
                // row.
                Row newest = valid && value > 0 && value % 1_000L == 0
                        ? rows.get(value / 1_000L) : null;
                // When the identity changed since the previous read, that read's start time is the
                // earliest moment the new value could have appeared; 0 means no lower bound is
                // known.
                long previousBeforeNs = valid && previousSampleValid
                        && value != previousSampleIdentity ? previousSampleBeforeNs : 0L;
                if (newest != null) {
                    synchronized (newest) {
                        // Only the first observation of a frame is latched, so later samples
                        // showing the same frame cannot move its observed time.
                        if (newest.latchedObservedNs == 0L) {
                            newest.latchedObservedNs = afterNs;
                            newest.latchedSampleBeforeNs = beforeNs;
                            newest.latchedIdentityNs = value;
                            newest.latchedPreviousBeginNs = previousBeforeNs;
                        }
                    }
                }
                boolean confirmed = false;
                if (newest != null) {
                    synchronized (newest) {
                        confirmed = newest.identityConfirmed();
                    }
                }
                JSONObject sample = new JSONObject();
                try {
                    sample.put("kind", "texture_identity_sample")
                            .put("before_getTimestamp_ns", beforeNs)
                            .put("after_getTimestamp_ns", afterNs)
                            .put("producer_timestamp_ns", valid ? value : JSONObject.NULL)
                            .put("candidate_pts_us",
                                    newest == null ? JSONObject.NULL : newest.ptsUs)
                            .put("producer_identity_confirmed_at_sample", confirmed)
                            .put("previous_sample_before_getTimestamp_ns",
                                    previousSampleValid ? previousSampleBeforeNs
                                            : JSONObject.NULL)
                            .put("previous_sample_after_getTimestamp_ns",
                                    previousSampleValid ? previousSampleAfterNs
                                            : JSONObject.NULL)
                            .put("previous_producer_timestamp_ns",
                                    previousSampleValid ? previousSampleIdentity
                                            : JSONObject.NULL)
                            .put("observation_lower_bound_ns",
                                    nullable(previousBeforeNs))
                            .put("observation_upper_bound_ns",
                                    valid ? afterNs : JSONObject.NULL)
                            .put("timestamp_is_identity", true)
                            .put("actual_latch_time_measured", false)
                            .put("optical_display_measured", false)
                            .put("error", error);
                } catch (Exception ignored) {
                }
                synchronized (sampleRing) {
                    if (sampleRing.size() == SAMPLE_CAPACITY) {
                        sampleRing.removeFirst();
                        sampleOverwrites++;
                    }
                    sampleRing.addLast(sample);
                }
            }
            // Updated after every read, including unchanged ones, so the next change is bounded by
            // the most recent earlier read.
            previousSampleValid = valid;
            previousSampleBeforeNs = beforeNs;
            previousSampleAfterNs = afterNs;
            previousSampleIdentity = value;
        }
    }

    /**
     * Ignored once the evidence has been written. The state change happens under the lock;
     * "hard-timeout" maps to timed-out and any other reason maps to interrupted. The worker is
     * interrupted to wake its sleeps, and unless the worker finishes within 500 ms the process is
     * killed.
     */
    final void cancel(String reason) {
        synchronized (evidenceLock) {
            if (deadlineFinished) return;
            cancelled = true;
            stopReason = reason;
            state = "hard-timeout".equals(reason) ? "timed-out" : "interrupted";
        }
        stopIdentitySampler();
        if (worker != null) worker.interrupt();
        if (worker != null && !watchdog.isShutdown()) {
            watchdog.schedule(() -> {
                if (!deadlineFinished) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 500, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    protected void onStop() {
        // Leaving the foreground cancels the run, and because cancelled stays set it cannot start
        // again on a later onStart.
        foreground = false;
        cancel("left-activity");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        // The watchdog is shut down only after the worker has finished, so a kill scheduled by
        // cancel still fires if the worker is stuck.
        if (deadlineFinished) watchdog.shutdownNow();
        super.onDestroy();
    }

    /**
     * Built from live fields without stopping the worker. The first-frame flags ask whether each
     * event for frame 0 happened before frame 1's call began, using Long.MAX_VALUE when frame 1
     * has no row. Any exception stops building and returns what was put so far.
     */
    private JSONObject summary() {
        JSONObject result = new JSONObject();
        try {
            DebugDecoderFixture item = fixture;
            Row first = item == null ? null : rows.get(item.frames[0].ptsUs);
            Row second = item == null ? null : rows.get(item.frames[1].ptsUs);
            long nextInputNs = second == null ? Long.MAX_VALUE : second.callBeginNs;
            int identityCount = 0;
            int displayCount = 0;
            for (Row row : rows.values()) {
                synchronized (row) {
                    if (row.identityConfirmed() && row.latchedObservedNs > 0) {
                        identityCount++;
                    }
                    if (row.validDisplayNs() > 0) displayCount++;
                }
            }
            boolean firstOutputBefore = false;
            boolean firstSwapBefore = false;
            boolean firstIdentityBefore = false;
            boolean firstDisplayBefore = false;
            if (first != null) {
                synchronized (first) {
                    firstOutputBefore = first.decodeJson != null
                            && first.decodeJson.optBoolean("output_ready")
                            && first.callEndNs < nextInputNs;
                    firstSwapBefore = first.decodeJson != null
                            && first.decodeJson.optBoolean("swapped")
                            && first.callEndNs < nextInputNs;
                    firstIdentityBefore = first.identityConfirmed()
                            && first.latchedObservedNs > 0
                            && first.latchedObservedNs < nextInputNs;
                    long display = first.validDisplayNs();
                    firstDisplayBefore = display > 0 && display < nextInputNs;
                }
            }
            // True only when every counter equals the frame count and there were no decode errors.
            // With 30 frames, a single CRC mismatch (29 matches) makes it false.
            boolean allCrcMatch = item != null
                    && inputs.get() == item.frames.length
                    && outputs.get() == item.frames.length
                    && samePts.get() == item.frames.length
                    && crcChecks.get() == item.frames.length
                    && crcMatches.get() == item.frames.length
                    && decodeErrors.get() == 0;
            result.put("experiment", "openh264-fixed-au-egl-textureview")
                    .put("measurement_revision", 3)
                    .put("label", params == null ? "" : params.label)
                    .put("state", state).put("phase", phase).put("error", error)
                    .put("stop_reason", stopReason).put("cancelled", cancelled)
                    .put("worker_done", workerDone)
                    .put("deadline_finished", deadlineFinished)
                    .put("native_released", nativeReleased)
                    .put("started_ns", startedNs)
                    .put("deadline_ns", deadlineNs)
                    .put("fixture_name", params == null ? "" : params.fixture)
                    .put("fixture_sha256", item == null
                            ? JSONObject.NULL : item.sha256)
                    .put("width", item == null ? 0 : item.width)
                    .put("height", item == null ? 0 : item.height)
                    .put("frames", item == null ? 0 : item.frames.length)
                    .put("encoded_fps", item == null ? 0 : item.fps)
                    .put("arrival_fps", params == null ? 0 : params.arrivalFps)
                    .put("feed_anchor_ns", nullable(feedAnchorNs))
                    .put("gap_ms", params == null ? 0 : params.gapMs)
                    .put("non_eos_tail_ms", params == null ? 0 : params.tailMs)
                    .put("gap_started_ns", nullable(gapStartedNs))
                    .put("gap_ended_ns", nullable(gapEndedNs))
                    .put("tail_started_ns", nullable(tailStartedNs))
                    .put("tail_ended_ns", nullable(tailEndedNs))
                    .put("inputs", inputs.get())
                    .put("cpu_outputs", outputs.get())
                    .put("immediate_same_pts", samePts.get())
                    .put("swaps", swaps.get())
                    .put("crc_verification_requested",
                            params != null && params.verifyCrc)
                    .put("crc_checked", crcChecks.get())
                    .put("crc_matches", crcMatches.get())
                    .put("decode_errors", decodeErrors.get())
                    .put("all_inputs_immediate_crc_match", allCrcMatch)
                    .put("texture_updates", textureUpdates.get())
                    .put("texture_identity_matched_frames", identityCount)
                    .put("egl_display_timestamp_frames", displayCount)
                    .put("first_cpu_output_before_next_input", firstOutputBefore)
                    .put("first_swap_before_next_input", firstSwapBefore)
                    .put("first_latched_identity_before_next_input",
                            firstIdentityBefore)
                    .put("first_egl_display_before_next_input", firstDisplayBefore)
                    .put("eos_or_flush_used", false)
                    .put("optical_display_measured", false)
                    .put("swap_is_display_time", false)
                    .put("texture_callback_frame_association", false)
                    .put("latched_identity_observation_is_upper_bound", true)
                    .put("producer_timestamp_is_identity", true)
                    .put("surface_type", "TextureView-SurfaceTexture")
                    .put("poll_calls", pollCalls)
                    .put("last_egl_poll", new JSONObject(lastPoll))
                    .put("trace_capacity", TRACE_CAPACITY)
                    .put("trace_observed_total", observedRows)
                    .put("trace_overwritten", overwrites)
                    .put("texture_callback_capacity", CALLBACK_CAPACITY)
                    .put("texture_callback_overwritten", callbackOverwrites)
                    .put("identity_sampler_running", identitySamplerRunning)
                    .put("identity_sampler_method",
                            "TextureView.postOnAnimation")
                    .put("identity_sample_reads", sampleReads)
                    .put("identity_sample_changes", sampleChanges)
                    .put("identity_sample_errors", sampleErrors)
                    .put("identity_sample_capacity", SAMPLE_CAPACITY)
                    .put("identity_sample_overwritten", sampleOverwrites)
                    .put("library_path", libraryPath)
                    .put("library_sha256_expected", LIBRARY_SHA256)
                    .put("library_sha256_actual", actualLibrarySha)
                    .put("library_sha256_is_publisher_signature", false)
                    .put("bridge_library", "evvevel_openh264_surface_probe")
                    .put("summary_path", summaryFile == null ? "" : summaryFile.getAbsolutePath())
                    .put("jsonl_path", jsonlFile == null ? "" : jsonlFile.getAbsolutePath())
                    .put("rejected_new_intents", rejectedIntents)
                    .put("utc", java.time.Instant.now().toString());
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Each file is written to a ".tmp" sibling and then renamed, so a partial write is never
     * published under the final name. The deadline is checked before each rename. Any failure is
     * appended to the error text and marks the run failed unless it was already cancelled.
     */
    private void save() {
        if (summaryFile == null || jsonlFile == null) return;
        try {
            FrozenEvidence evidence = freezeEvidence();
            JSONObject base = evidence.summary;
            File tempJsonl = new File(jsonlFile + ".tmp");
            File tempSummary = new File(summaryFile + ".tmp");
            try (PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(tempJsonl), StandardCharsets.UTF_8))) {
                // The JSONL file starts with the summary line, followed by the frame rows, the
                // texture callbacks and the identity samples.
                out.println(new JSONObject()
                        .put("kind", "summary")
                        .put("summary", base));
                for (JSONObject frame : evidence.frames) {
                    out.println(frame);
                }
                for (JSONObject callback : evidence.callbacks) out.println(callback);
                for (JSONObject sample : evidence.samples) out.println(sample);
                if (out.checkError()) throw new IOException("JSONL write failed");
            }
            saveDeadline();
            if (!tempJsonl.renameTo(jsonlFile)) throw new IOException("JSONL publication failed");
            try (OutputStreamWriter out = new OutputStreamWriter(
                    new FileOutputStream(tempSummary), StandardCharsets.UTF_8)) {
                out.write(base.toString(2));
                out.write('\n');
            }
            saveDeadline();
            if (!tempSummary.renameTo(summaryFile)) {
                throw new IOException("summary publication failed");
            }
        } catch (Exception e) {
            if (!cancelled) state = "failed";
            error += "; save:" + e;
        }
    }

    private void saveDeadline() throws IOException {
        if (System.nanoTime() >= deadlineNs) {
            throw new IOException("evidence deadline elapsed");
        }
    }

    private static final class FrozenEvidence {
        final JSONObject summary;
        final JSONObject[] frames;
        final JSONObject[] callbacks;
        final JSONObject[] samples;

        FrozenEvidence(JSONObject summary, JSONObject[] frames,
                JSONObject[] callbacks, JSONObject[] samples) {
            this.summary = summary;
            this.frames = frames;
            this.callbacks = callbacks;
            this.samples = samples;
        }
    }

    /**
     * Taking the summary and all three ring copies under one evidenceLock hold means no sample or
     * cancellation lands between them; each row is serialized under its own monitor inside that
     * hold.
     */
    private FrozenEvidence freezeEvidence() throws Exception {
        // Snapshot summary and rings together under evidenceLock.
        synchronized (evidenceLock) {
            JSONObject summary = summary();
            summary.put(
                    "file_snapshot_before_deadline_guard_disarmed", true);
            Row[] rows = copyRows();
            JSONObject[] frames = new JSONObject[rows.length];
            for (int i = 0; i < rows.length; i++) frames[i] = rows[i].json();
            return new FrozenEvidence(summary, frames,
                    copyCallbacks(), copySamples());
        }
    }

    private Row[] copyRows() {
        synchronized (ring) { return ring.toArray(new Row[0]); }
    }

    private JSONObject[] copyCallbacks() {
        synchronized (callbackRing) {
            return callbackRing.toArray(new JSONObject[0]);
        }
    }

    private JSONObject[] copySamples() {
        synchronized (sampleRing) {
            return sampleRing.toArray(new JSONObject[0]);
        }
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer,
            String[] args) {
        // Prints a fresh summary without taking evidenceLock, so its values may be mid-update.
        writer.println("FlexGo native_decoder_probe " + summary());
    }

    /**
     * Maps any non-positive time to JSON null, so a field still at its initial 0 shows up as
     * absent rather than as time zero.
     */
    private static Object nullable(long value) {
        return value > 0 ? value : JSONObject.NULL;
    }
}
