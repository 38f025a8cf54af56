/*
 * Runs a timed decode experiment and records per-frame timings. It feeds a fixture's H.264 access
 * units at a fixed arrival rate into either a named MediaCodec decoder or a native decoder, and
 * both render into a TextureView surface. maybeStart launches one worker thread running runProbe
 * once the activity is in the foreground and a valid surface and parameters exist; that worker
 * owns the codec, the pacing loop and the per-frame Row records. Codec callbacks, frame-rendered
 * callbacks and a UI-thread SurfaceTexture sampler all write into the same Rows, which are found
 * by PTS and locked per Row. Lifecycle changes, surface loss or the deadline cancel the run by
 * interrupting the worker, whose finally block releases everything and writes a JSON summary plus
 * a JSONL trace.
 */
package com.evvevel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class DebugDecoderActivity extends Activity {
    /**
     * Only the most recent 256 Rows stay in ring for the JSONL trace; older ones are dropped and
     * counted in overwrites, while rows keeps every Row for PTS lookup.
     */
    private static final int TRACE_CAPACITY = 256;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A daemon thread, so a pending kill task from cancel never keeps the process alive on its
     * own; it is shut down in onDestroy only after the worker has finished.
     */
    private final ScheduledExecutorService watchdog =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "decoder-probe-watchdog");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Every Row created for a queued access unit, keyed by its presentation time in microseconds;
     * outputs, render callbacks and summaries all find frames by that PTS, so two fixture frames
     * with the same PTS leave only the later Row reachable here.
     */
    private final ConcurrentHashMap<Long, Row> rows = new ConcurrentHashMap<>();
    private final ArrayDeque<Row> ring = new ArrayDeque<>();
    private final Object saveLock = new Object();
    /**
     * Pairs the producer timestamps published when a frame is sent to the surface with the
     * timestamps the sampler later reads back from the SurfaceTexture.
     */
    private final SurfaceConsumerLedger<Row> consumers = new SurfaceConsumerLedger<>();
    /**
     * Runs on the UI thread once per animation frame: it reads the SurfaceTexture's current frame
     * timestamp between two nanoTime readings and hands that bracket to the ledger, so the
     * matching Row learns when its frame became visible to the consumer.
     */
    private final Runnable consumerSampler = new Runnable() {
        @Override public void run() {
            // Stops the loop once sampling is switched off, the activity leaves the foreground,
            // the worker ends or the run is cancelled.
            if (!sampleConsumers || !foreground || workerDone || cancelled) return;
            SurfaceTexture texture = DebugDecoderActivity.this.texture == null
                    ? null : DebugDecoderActivity.this.texture.getSurfaceTexture();
            long before = System.nanoTime();
            long timestamp = 0L;
            boolean ok = texture != null;
            // getTimestamp can throw once the SurfaceTexture is gone; such a read is counted as an
            // error instead of ending the loop.
            try {
                if (ok) timestamp = texture.getTimestamp();
            } catch (RuntimeException exception) {
                ok = false;
            }
            long after = System.nanoTime();
            consumerReads++;
            if (ok) {
                SurfaceConsumerLedger.Observation<Row> observation =
                        consumers.observe(timestamp, before, after, 1);
                // The four consumer fields are written under the Row's lock, the same lock json()
                // holds, so a saved line never mixes fields from two observations.
                if (observation != null) synchronized (observation.value) {
                    observation.value.consumerProducerNs = observation.producerNs;
                    observation.value.consumerBeforeNs = observation.beforeNs;
                    observation.value.consumerObservedNs = observation.observedNs;
                    observation.value.consumerLowerNs = observation.lowerBoundNs;
                }
            } else consumerReadErrors++;
            // Re-posts itself for the next animation frame, which forms the sampling loop started
            // in runProbe.
            if (sampleConsumers && DebugDecoderActivity.this.texture != null) {
                DebugDecoderActivity.this.texture.postOnAnimation(this);
            }
        }
    };
    /**
     * Run-wide counters read by summary(); textureUpdates is package-visible because the surface
     * listener increments it.
     */
    private final AtomicInteger inputs = new AtomicInteger();
    private final AtomicInteger outputs = new AtomicInteger();
    private final AtomicInteger releases = new AtomicInteger();
    private final AtomicInteger callbacks = new AtomicInteger();
    final AtomicInteger textureUpdates = new AtomicInteger();
    private final AtomicInteger unknownOutputs = new AtomicInteger();
    private final AtomicInteger duplicateOutputs = new AtomicInteger();
    private final AtomicInteger invalidTimestamps = new AtomicInteger();

    private volatile boolean foreground, started, cancelled, workerDone, sampleConsumers;
    private volatile MediaCodec codec;
    private volatile DecoderProbeMailbox callbackMailbox;
    /**
     * Starts true so callbacks are ignored until openCodec clears it; closeCodec sets it again
     * after the codec is released.
     */
    private volatile boolean codecReleased = true;
    private volatile boolean configuredLowLatency, parameterApplied, compatibilityFallback;
    private volatile boolean firstOutputBeforeNext, firstPresentBeforeNext;
    private volatile boolean lastOutputBeforeEos, lastPresentBeforeEos;
    /**
     * state is the outcome reported in the summary and phase is the step the worker is in; both
     * are written by the worker and by cancel, hence volatile.
     */
    private volatile String state = "waiting-surface", phase = "preparing", error = "";
    private volatile String stopReason = "", nativeCleanup = "", nativeAdmission = "";
    private volatile String actualCodec = "", canonicalCodec = "", feature = "unknown";
    private volatile String outputFormat = "unavailable";
    private volatile int rejectedIntents;
    /**
     * observedRows and overwrites count Rows entering the trace ring; consumerReads and
     * consumerReadErrors count sampler attempts and failed reads.
     */
    private volatile long observedRows, overwrites, consumerReads, consumerReadErrors;
    private volatile long startedNs, gapStartedNs, gapEndedNs, feedStartedNs;
    private volatile long tailStartedNs, tailEndedNs, eosQueuedNs, eosOutputNs;
    private volatile long deadlineNs, lastQueueNs;
    private volatile long processCpuBeginMs, processCpuEndMs;
    private volatile long workerCpuBeginNs, workerCpuEndNs;
    private HandlerThread presentationThread, codecCallbackThread;
    private Handler presentationHandler, codecCallbackHandler;
    private TextureView texture;
    volatile Surface surface;
    private Thread worker;
    private DebugDecoderFixture fixture;
    private Params params;
    private File outputDirectory, summaryFile, jsonlFile;
    private TextView status;

    /**
     * Launch parameters read from intent extras; the constructor throws IllegalArgumentException
     * on any missing, malformed or out-of-range value, so a constructed Params is fully validated.
     */
    private static final class Params {
        final String codec, fixture, label;
        final DecoderProbeMailbox.Mode apiMode;
        final boolean sendEos, nativeBackend;
        final int rgbContract;
        final int arrivalFps, gapMs, tailMs, timeoutMs;
        Params(Intent intent) {
            codec = intent.getStringExtra("codec_name");
            fixture = intent.getStringExtra("fixture");
            label = intent.getStringExtra("label");
            apiMode = DecoderProbeMailbox.Mode.parse(intent.getStringExtra("api_mode"));
            String backend = intent.getStringExtra("backend");
            // A missing backend extra selects MediaCodec; any value other than the two accepted
            // names is rejected.
            if (backend != null && !"mediacodec".equals(backend) && !"openh264".equals(backend)) {
                throw new IllegalArgumentException("explicit supported backend required");
            }
            nativeBackend = "openh264".equals(backend);
            // EOS defaults to on for MediaCodec and off for the native backend, and the next check
            // requires it to stay off there.
            sendEos = intent.getBooleanExtra("send_eos", !nativeBackend);
            String rgbContractName = intent.getStringExtra("native_rgb_contract");
            if (nativeBackend && (!"screen-srgb-numeric".equals(rgbContractName)
                    || sendEos || apiMode != DecoderProbeMailbox.Mode.SYNC)) {
                throw new IllegalArgumentException("native probe requires explicit screen-srgb-numeric, no EOS and sync API");
            }
            rgbContract = 1;
            // Codec names are limited to 1..128 letters, digits, underscores, dots and hyphens,
            // and the fixture must be a bare .ohb file name, so no path separator reaches the file
            // lookup.
            if (codec == null || !codec.matches("[A-Za-z0-9_.-]{1,128}")) {
                throw new IllegalArgumentException("explicit codec_name required");
            }
            if (fixture == null || !fixture.matches(
                    "[A-Za-z0-9][A-Za-z0-9_.-]{0,95}\\.ohb")) {
                throw new IllegalArgumentException("fixture basename required");
            }
            if (label == null || !label.matches("[A-Za-z0-9_-]{1,48}")) {
                throw new IllegalArgumentException("unique bounded label required");
            }
            arrivalFps = intent.getIntExtra("arrival_fps", 30);
            gapMs = intent.getIntExtra("gap_ms", 0);
            tailMs = intent.getIntExtra("non_eos_tail_ms", 2_000);
            timeoutMs = intent.getIntExtra("timeout_ms", 30_000);
            // Only arrival rates of 10 or 30 fps and gaps of 0, 500 or 2000 ms are accepted; the
            // tail must be 500..5000 ms and the timeout 5000..45000 ms, both inclusive.
            if ((arrivalFps != 10 && arrivalFps != 30)
                    || (gapMs != 0 && gapMs != 500 && gapMs != 2_000)
                    || tailMs < 500 || tailMs > 5_000
                    || timeoutMs < 5_000 || timeoutMs > 45_000) {
                throw new IllegalArgumentException(
                        "arrival10|30/gap0|500|2000/tail500..5000/timeout5000..45000 required");
            }
        }
    }

    /**
     * Timing record for one access unit, from queueing through decoder output, release to the
     * surface, the render callback and consumer observation; presentNs holds the render time
     * reported by the frame-rendered callback.
     */
    private static final class Row {
        final int index;
        int outputFlags;
        final long ptsUs;
        final int bytes;
        volatile long queueNs, queueReturnedNs, outputNs, outputHandledNs;
        volatile long releaseNs, presentNs, callbackObservedNs, callCpuNs;
        volatile long consumerProducerNs, consumerBeforeNs, consumerObservedNs;
        /**
         * Uses -1 instead of 0 as its unset marker, so json() maps only negative values to null
         * and keeps a recorded 0.
         */
        volatile long consumerLowerNs = -1L;
        volatile JSONObject nativeJson;
        boolean outputAfterEos, presentAfterEos;
        volatile boolean presentTimestampValid;
        int duplicateOutputs, duplicateCallbacks;
        Row(int sequence, long pts, int bytes) {
            this.index = sequence;
            this.ptsUs = pts; this.bytes = bytes;
        }
        /**
         * Synchronized on the Row so the snapshot agrees with writers that lock the same Row; if a
         * put fails, the fields added so far are kept.
         */
        synchronized JSONObject json() {
            JSONObject object = new JSONObject();
            try {
                object.put("kind", "frame").put("index", index).put("pts_us", ptsUs)
                        .put("au_bytes", bytes)
                        .put("queue_ns", nullable(queueNs))
                        .put("queue_returned_ns", nullable(queueReturnedNs))
                        .put("output_ns", nullable(outputNs))
                        .put("output_handled_ns", nullable(outputHandledNs))
                        .put("release_ns", nullable(releaseNs))
                        .put("present_ns", nullable(presentNs))
                        .put("callback_observed_ns", nullable(callbackObservedNs))
                        .put("output_flags", outputFlags)
                        .put("output_after_eos_queue", outputAfterEos)
                        .put("present_after_eos_queue", presentAfterEos)
                        .put("present_timestamp_valid", presentTimestampValid)
                        .put("duplicate_outputs", duplicateOutputs)
                        .put("duplicate_callbacks", duplicateCallbacks)
                        .put("call_thread_cpu_ns", callCpuNs)
                        .put("native_decode", nativeJson == null
                                ? JSONObject.NULL : nativeJson)
                        .put("consumer_producer_ns", nullable(consumerProducerNs))
                        .put("consumer_read_before_ns", nullable(consumerBeforeNs))
                        .put("consumer_observed_upper_ns", nullable(consumerObservedNs))
                        .put("consumer_observed_lower_ns", consumerLowerNs < 0L
                                ? JSONObject.NULL : consumerLowerNs);
            } catch (Exception ignored) { }
            return object;
        }
        /**
         * Maps the unset marker 0 to JSON null, so a timestamp that was never recorded reads as
         * null instead of 0.
         */
        private static Object nullable(long value) {
            return value == 0L ? JSONObject.NULL : value;
        }
    }

    @Override public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        finish();
    }

    private static WindowInsets applyWindowInsets(View root, WindowInsets insets) {
        root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }

    private void cancelOnHardTimeout() { cancel("hard-timeout"); }
    private void killIfWorkerStuck() {
        if (!workerDone) android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override protected void onStart() {
        super.onStart();
        foreground = true;
        maybeStart();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        rejectedIntents++;
    }

    /**
     * Synchronized and guarded by started, so at most one worker is ever launched however often
     * onStart and the surface listener call in; all the listed conditions must hold at the same
     * moment.
     */
    final synchronized void maybeStart() {
        if (!foreground || started || cancelled || surface == null || !surface.isValid() || params == null) {
            return;
        }
        started = true;
        worker = new Thread(this::runProbe, "decoder-surface-probe");
        worker.start();
    }

    /**
     * Letterboxes the fixture by shrinking one axis around the view centre. Example: a 1920x1080
     * fixture (ratio 1.78) in a 1080x1920 view (ratio 0.56) keeps x at 1 and scales y by 0.56/1.78
     * = 0.32, giving a 1080x607 picture. It returns early until the fixture and a non-zero view
     * size are both known.
     */
    final void fit() {
        if (fixture == null || texture == null || texture.getWidth() == 0 || texture.getHeight() == 0) return;
        float source = (float) fixture.width / fixture.height;
        float view = (float) texture.getWidth() / texture.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(source < view ? source / view : 1, source > view ? view / source : 1,
                texture.getWidth() / 2f, texture.getHeight() / 2f);
        texture.setTransform(matrix);
    }

    /**
     * Worker body: it loads and admits the fixture, starts consumer sampling and runs the chosen
     * backend's paced feed, then always tears down and saves in finally, whatever the outcome.
     */
    private void runProbe() {
        try {
            state = "loading";
            fixture = DebugDecoderFixture.readWithin(
                    new File(getExternalFilesDir(null), "decoder-fixtures"), params.fixture);
            // fit needs the fixture size, so it is posted to the UI thread only after loading.
            main.post(this::fit);
            check();
            // This is the minimum wall time the paced run needs: the spacing between the first and
            // last frames plus the gap and the tail. Example: 300 frames at 30 fps take 299 x 33.3
            // ms = 9.97 s; adding a 2 s gap and a 2 s tail gives 13.97 s, which fits a 30 s
            // timeout minus its 3 s reserve, or 27 s.
            long required = ((long) (fixture.frames.length - 1) * 1_000_000_000L
                    / params.arrivalFps + params.gapMs * 1_000_000L
                    + params.tailMs * 1_000_000L);
            if (required > (long) params.timeoutMs * 1_000_000L - 3_000_000_000L) {
                throw new IllegalArgumentException("fixture cadence exceeds bounded timeout");
            }
            // Sampling begins before either backend produces a frame, so the first consumer
            // observation is not missed.
            consumers.reset(1); sampleConsumers = true;
            texture.postOnAnimation(consumerSampler);
            if (params.nativeBackend) runNativeProbe();
            else {
                MediaCodecInfo info = null;
                // Picks a decoder, not an encoder, whose name equals the requested one; if several
                // match, the last one listed wins.
                for (MediaCodecInfo candidate : new MediaCodecList(
                        MediaCodecList.ALL_CODECS).getCodecInfos()) {
                    if (candidate.getName().equals(params.codec)
                            && !candidate.isEncoder()) info = candidate;
                }
                if (info == null) throw new IllegalArgumentException("explicit decoder not registered");
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(
                        MediaFormat.MIMETYPE_VIDEO_AVC);
                // Canonical names need API 29 and the low-latency feature query needs API 30, so
                // older devices record the plain name and "unavailable".
                canonicalCodec = Build.VERSION.SDK_INT >= 29
                        ? info.getCanonicalName() : info.getName();
                feature = Build.VERSION.SDK_INT >= 30 ? Boolean.toString(
                        caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency))
                        : "unavailable";
                // Render callbacks get their own looper thread, and in async mode codec callbacks
                // get another, so neither waits behind the worker or the UI thread.
                presentationThread = new HandlerThread("decoder-probe-present");
                presentationThread.start();
                presentationHandler = new Handler(presentationThread.getLooper());
                if (params.apiMode == DecoderProbeMailbox.Mode.ASYNC) {
                    codecCallbackThread = new HandlerThread("decoder-probe-codec-callback");
                    codecCallbackThread.start();
                    codecCallbackHandler = new Handler(codecCallbackThread.getLooper());
                }
                // From API 30 the first attempt asks for low latency; if that fails, the partly
                // opened codec is released and a plain configuration is tried once, flagged as a
                // compatibility fallback. Below API 30 the failure propagates.
                boolean requested = Build.VERSION.SDK_INT >= 30;
                try { openCodec(requested); }
                catch (Exception first) {
                    if (Build.VERSION.SDK_INT < 30) throw first;
                    compatibilityFallback = true; closeCodec(); openCodec(false);
                }
                phase = "feeding"; state = "running";
                long base = beginFeed();
                // Frame i is due at base + i/arrivalFps seconds, e.g. frame 3 at base + 100 ms at
                // 30 fps. pumpUntil keeps draining outputs until then, and a non-blocking drain
                // follows each queue.
                for (int i = 0; i < fixture.frames.length; i++) {
                    pumpUntil(base + i * 1_000_000_000L / params.arrivalFps);
                    queue(fixture.frames[i], i, false);
                    drain(0L);
                    // The optional gap runs after the first AU only, and base moves forward by the
                    // gap's measured length so later frames keep their spacing from the end of the
                    // gap. Example: a 500 ms gap at 30 fps puts frame 1 at the original base + 533
                    // ms.
                    if (i == 0 && params.gapMs > 0) {
                        phase = "first-au-gap"; gapStartedNs = System.nanoTime();
                        pumpUntil(gapStartedNs + params.gapMs * 1_000_000L);
                        gapEndedNs = System.nanoTime();
                        base += gapEndedNs - gapStartedNs; phase = "feeding";
                    }
                }
                // The tail keeps draining without EOS so late outputs can still arrive; endTail
                // then closes the CPU measurement window.
                phase = "non-eos-tail"; tailStartedNs = System.nanoTime();
                pumpUntil(tailStartedNs + params.tailMs * 1_000_000L); endTail();
                Row first = rows.get(fixture.frames[0].ptsUs);
                Row last = rows.get(fixture.frames[fixture.frames.length - 1].ptsUs);
                // Records whether the last frame was output and presented before any EOS was sent;
                // summary() recomputes these flags with its own rules when saving.
                if (last != null) {
                    lastOutputBeforeEos = last.outputNs > 0L;
                    lastPresentBeforeEos = last.presentNs > 0L;
                }
                if (!params.sendEos) {
                    if (!cancelled) state = "complete-no-eos";
                } else {
                // The EOS drain waits for the EOS-flagged output for at most 2 s and never past
                // the hard deadline.
                phase = "eos-input"; queue(null, -1, true); phase = "eos-drain";
                long eosDeadline = Math.min(deadlineNs, System.nanoTime() + 2_000_000_000L);
                while (eosOutputNs == 0L && System.nanoTime() < eosDeadline) {
                    check();
                    drain(1_000L);
                }
                // Settling gives pending render callbacks up to 750 ms but stops 600 ms before the
                // deadline, which leaves time for teardown.
                phase = "presentation-settle";
                pumpUntil(Math.min(deadlineNs - 600_000_000L,
                        System.nanoTime() + 750_000_000L));
                if (first != null && fixture.frames.length > 1) {
                    Row second = rows.get(fixture.frames[1].ptsUs);
                    if (second != null) {
                        firstOutputBeforeNext = first.outputNs > 0L
                                && first.outputNs < second.queueNs;
                        firstPresentBeforeNext = first.presentNs > 0L
                                && first.presentNs < second.queueNs;
                    }
                }
                if (!cancelled) {
                    // Completion requires the EOS-flagged output; without it the run is reported
                    // as incomplete even though every frame was fed.
                    state = eosOutputNs > 0L ? "complete" : "incomplete-no-eos-output";
                }
                }
            }
        } catch (InterruptedException cancelledRun) {
            // An interrupt without a prior cancel came from elsewhere; when cancel ran first, it
            // has already set state and reason.
            if (!cancelled) { state = "interrupted"; stopReason = "worker-interrupted"; }
        } catch (Throwable failure) {
            // Any other failure, including codec or mailbox errors raised by check, becomes
            // "failed" unless a cancel came first.
            state = cancelled ? "interrupted" : "failed"; error = failure.toString();
        } finally {
            // Clearing sampleConsumers ends the sampler loop at its next run, and the posted
            // removal drops any run already scheduled.
            sampleConsumers = false; main.post(() -> {
                if (texture != null) texture.removeCallbacks(consumerSampler);
            });
            // The codec is released before its handler threads quit and before the surface it
            // renders into is released. workerDone is set before save, so the summary reports a
            // finished worker and the pending watchdog kill is skipped.
            phase = "releasing"; closeCodec();
            if (presentationThread != null) presentationThread.quitSafely();
            if (codecCallbackThread != null) codecCallbackThread.quitSafely();
            if (surface != null) { surface.release(); surface = null; }
            workerDone = true; phase = "finished"; save();
            main.post(() -> {
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (status != null) status.setText("独立解码实验 · " + state + "\n输入 "
                        + inputs + " / 输出 " + outputs + " / Surface回调 "
                        + callbacks + "\n" + error);
            });
        }
    }

    /**
     * Opens the CPU and wall-clock measurement window; the returned feed start time becomes the
     * base for frame pacing.
     */
    private long beginFeed() {
        workerCpuBeginNs = Debug.threadCpuTimeNanos();
        processCpuBeginMs = android.os.Process.getElapsedCpuTime();
        feedStartedNs = System.nanoTime();
        return feedStartedNs;
    }

    /**
     * Closes the measurement window at the end of the non-EOS tail, so EOS handling and settling
     * stay out of the CPU figures.
     */
    private void endTail() {
        tailEndedNs = System.nanoTime();
        workerCpuEndNs = Debug.threadCpuTimeNanos();
        processCpuEndMs = android.os.Process.getElapsedCpuTime();
    }

    /**
     * Native path: admits the stream from its SPS/PPS and prepares every AU up front. It then
     * decodes each AU synchronously on the worker at the same cadence as the MediaCodec path and
     * checks every result against its input.
     */
    private void runNativeProbe() throws Exception {
        AvcStreamInfo info = AvcStreamInfo.parse(fixture.sps, fixture.pps,
                AvcStreamInfo.OutputColor.UNKNOWN);
        nativeAdmission = info.reason;
        // The decoder is used only when the parsed SPS marks the stream eligible and its visible
        // size equals the fixture's size; the parser's reason is kept for the summary either way.
        if (!info.nativeEligible || info.visibleWidth != fixture.width
                || info.visibleHeight != fixture.height) {
            throw new IllegalArgumentException("native fixture SPS/geometry not admitted: "
                    + info.reason);
        }
        JSONObject config = new JSONObject()
                .put("width", fixture.width).put("height", fixture.height)
                .put("csd0", Base64.getEncoder().encodeToString(fixture.sps))
                .put("csd1", Base64.getEncoder().encodeToString(fixture.pps))
                .put("color_standard", info.colorStandard)
                .put("color_transfer", info.colorTransfer)
                .put("color_range", info.colorRange);
        NativeAvcAccessUnit access = new NativeAvcAccessUnit(config, info);
        // A pass over all AUs before the decoder exists; an AU counts as a key frame when any of
        // its NAL units has type 5, an IDR slice in H.264.
        for (int i = 0; i < fixture.frames.length; i++) {
            check();
            int[] nals = DebugAvcAnnexB.nalTypes(fixture.frames[i].bytes);
            boolean key = false;
            for (int nal : nals) key |= nal == 5;
            access.prepare(fixture.frames[i].bytes, key, i == 0);
        }
        NativeAvcDecoder decoder = NativeAvcDecoder.create(this, surface,
                fixture.width, fixture.height, info.colorStandard, info.colorTransfer,
                info.colorRange, params.rgbContract, true);
        actualCodec = "OpenH264-2.6.0";
        canonicalCodec = actualCodec;
        feature = "not-applicable";
        try {
            phase = "feeding"; state = "running";
            long base = beginFeed();
            for (int i = 0; i < fixture.frames.length; i++) {
                pumpUntil(base + i * 1_000_000_000L / params.arrivalFps);
                check();
                DebugDecoderFixture.Frame frame = fixture.frames[i];
                // The Row is registered before decoding, so an output returned by this call, which
                // may belong to an earlier AU, can be looked up by PTS.
                Row row = newRow(frame, i);
                row.queueNs = System.nanoTime();
                long cpu = Debug.threadCpuTimeNanos();
                inputs.incrementAndGet();
                NativeAvcDecoder.Result result =
                        decoder.decode(frame.bytes, frame.ptsUs);
                row.queueReturnedNs = System.nanoTime();
                row.callCpuNs = Debug.threadCpuTimeNanos() - cpu;
                row.nativeJson = new JSONObject(result.rawJson);
                // The result must echo this AU's PTS with a zero return mask and a valid
                // reference; otherwise the run fails.
                if (result.inputPtsUs != frame.ptsUs || result.returnBitmask != 0
                        || !result.referenceValid) {
                    throw new IllegalStateException("native decode rejected original AU");
                }
                // An output is accepted only if it maps to a known Row, was swapped with its
                // presentation timestamp applied, and carries the fixture's size and a producer
                // timestamp of pts x 1000 (microseconds to nanoseconds). Example: PTS 33333 us
                // must come with 33333000 ns.
                if (result.outputReady) {
                    Row output = rows.get(result.outputPtsUs);
                    if (output == null || !result.swapped
                            || !result.presentationTimestampApplied
                            || result.producerTimestampNs != result.outputPtsUs * 1_000L
                            || result.outputWidth != fixture.width
                            || result.outputHeight != fixture.height) {
                        throw new IllegalStateException("native output geometry/identity contract failed");
                    }
                    // A second output for the same Row fails the run instead of overwriting the
                    // first timing.
                    synchronized (output) {
                        if (output.outputNs != 0L) {
                            output.duplicateOutputs++;
                            duplicateOutputs.incrementAndGet();
                            throw new IllegalStateException("duplicate native output");
                        }
                        output.outputNs = result.decodeEndNs;
                        output.outputHandledNs = row.queueReturnedNs;
                        output.releaseNs = result.swapBeginNs;
                    }
                    outputs.incrementAndGet(); releases.incrementAndGet();
                    // The producer timestamp is published so the sampler can match it when it
                    // reads the same value back from the SurfaceTexture; a rejected publication
                    // fails the run.
                    if (!consumers.publish(result.producerTimestampNs, output,
                            result.swapBeginNs, 1)) {
                        throw new IllegalStateException("native consumer publication rejected");
                    }
                }
                if (i == 0 && params.gapMs > 0) {
                    phase = "first-au-gap"; gapStartedNs = System.nanoTime();
                    pumpUntil(gapStartedNs + params.gapMs * 1_000_000L);
                    gapEndedNs = System.nanoTime(); base += gapEndedNs - gapStartedNs;
                    phase = "feeding";
                }
            }
            phase = "non-eos-tail"; tailStartedNs = System.nanoTime();
            pumpUntil(tailStartedNs + params.tailMs * 1_000_000L); endTail();
            if (!cancelled) state = "complete-no-eos";
        } finally {
            // The decoder is closed even on failure, and its cleanup report is kept for the
            // summary.
            sampleConsumers = false; decoder.close(); nativeCleanup = decoder.getLastCleanupReport();
        }
    }

    /**
     * Registers the Row in the PTS map and appends it to the bounded trace ring. Example: the
     * 257th Row evicts the oldest, making observedRows 257 and overwrites 1.
     */
    private Row newRow(DebugDecoderFixture.Frame frame, int i) {
        Row row = new Row(i, frame.ptsUs, frame.bytes.length);
        rows.put(frame.ptsUs, row);
        synchronized (ring) {
            observedRows++;
            if (ring.size() == TRACE_CAPACITY) { ring.removeFirst(); overwrites++; }
            ring.addLast(row);
        }
        return row;
    }

    /**
     * The input size is at least 1 MiB (1 << 20 = 1048576 bytes), or the fixture's largest AU when
     * that is bigger; the low-latency key is set only when requested on API 30 or later.
     */
    private MediaFormat format(boolean lowLatency) {
        MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, fixture.width, fixture.height);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(fixture.sps));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(fixture.pps));
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.max(1 << 20, fixture.maxAuBytes));
        if (lowLatency && Build.VERSION.SDK_INT >= 30) {
            format.setInteger(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency, 1);
        }
        return format;
    }

    /**
     * Creates the decoder named in params and publishes it in codec right away, so callbacks can
     * compare their source against it. It then wires the callbacks, configures the decoder onto
     * the shared surface and starts it.
     */
    private void openCodec(boolean lowLatency) throws Exception {
        check(); codecReleased = false;
        MediaCodec decoder = MediaCodec.createByCodecName(params.codec); codec = decoder;
        actualCodec = decoder.getName();
        // In async mode the callback is set before configure, as MediaCodec requires for
        // asynchronous operation. The callbacks only enqueue into the mailbox, and the worker
        // consumes it.
        if (params.apiMode == DecoderProbeMailbox.Mode.ASYNC) {
            DecoderProbeMailbox mailbox = new DecoderProbeMailbox(64);
            callbackMailbox = mailbox;
            decoder.setCallback(new MediaCodec.Callback() {
                @Override public void onInputBufferAvailable(
                        MediaCodec source, int index) {
                    // Events from a replaced or released codec are dropped.
                    if (source != codec || codecReleased) return;
                    mailbox.offerInput(index);
                }
                @Override public void onOutputBufferAvailable(MediaCodec source,
                        int index, MediaCodec.BufferInfo info) {
                    if (source != codec || codecReleased) return;
                    long observed = System.nanoTime();
                    try {
                        // A malformed output event becomes a mailbox failure, which check() then
                        // raises on the worker.
                        mailbox.offerOutput(new DecoderProbeMailbox.Output(index, info.offset,
                                info.size, info.presentationTimeUs, info.flags, observed));
                    } catch (RuntimeException invalidOutput) {
                        mailbox.fail("invalid-output-callback:" + invalidOutput);
                    }
                }
                @Override public void onOutputFormatChanged(
                        MediaCodec source, MediaFormat outputFormat) {
                    if (source != codec || codecReleased) return;
                    captureFormat(outputFormat);
                }
                @Override public void onError(MediaCodec source,
                        MediaCodec.CodecException failure) {
                    if (source != codec || codecReleased) return;
                    mailbox.fail("codec-callback-error:" + failure);
                }
            }, codecCallbackHandler);
        }
        decoder.configure(format(lowLatency), surface, null, 0);
        decoder.start();
        configuredLowLatency = lowLatency;
        // From API 30 the low-latency parameter is also tried at runtime, and parameterApplied
        // records whether the codec accepted it.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                Bundle param = new Bundle();
                param.putInt(MediaCodec.PARAMETER_KEY_LOW_LATENCY, 1);
                decoder.setParameters(param); parameterApplied = true;
            } catch (RuntimeException unsupported) { parameterApplied = false; }
        }
        // Runs on the presentation thread. Only the first render of a PTS is kept and later ones
        // are counted, and a render time is valid only between release and callback. Example:
        // release at 100 ms, render at 116 ms and callback at 120 ms is valid; a render at 95 ms
        // is not.
        decoder.setOnFrameRenderedListener((listenedCodec, ptsUs, renderedNs) -> {
            if (listenedCodec != codec || codecReleased) return;
            Row row = rows.get(ptsUs);
            if (row == null) return;
            long appObservedNs = System.nanoTime();
            synchronized (row) {
                if (row.presentNs != 0L) { row.duplicateCallbacks++; return; }
                row.presentNs = renderedNs; row.callbackObservedNs = appObservedNs;
                row.presentTimestampValid = renderedNs >= row.releaseNs
                        && renderedNs <= appObservedNs;
                // presentAfterEos is true only once EOS has been queued and the render happened at
                // or after that moment.
                row.presentAfterEos = eosQueuedNs > 0 && renderedNs >= eosQueuedNs;
            }
            if (!row.presentTimestampValid) invalidTimestamps.incrementAndGet();
            callbacks.incrementAndGet();
        }, presentationHandler);
        // Captures the initial output format; captureFormat() ignores a codec that cannot report
        // one yet.
        captureFormat();
    }

    /**
     * Keeps at most 4096 characters of the format text so the summary stays bounded.
     */
    private void captureFormat(MediaFormat format) {
        String text = format.toString();
        outputFormat = text.length() <= 4_096 ? text : text.substring(0, 4_096);
    }

    private void captureFormat() {
        try {
            captureFormat(codec.getOutputFormat());
        } catch (RuntimeException unavailable) { }
    }

    /**
     * The worker's single checkpoint, called in every loop. It checks for cancellation or
     * interrupt first, then a failure recorded by the async callbacks, then the hard deadline,
     * which also cancels the run before throwing.
     */
    private void check() throws InterruptedException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("cancelled");
        }
        DecoderProbeMailbox mailbox = callbackMailbox;
        if (mailbox != null && !mailbox.failure().isEmpty()) {
            throw new IllegalStateException(mailbox.failure());
        }
        if (System.nanoTime() >= deadlineNs) {
            cancel("hard-timeout"); throw new InterruptedException("timeout");
        }
    }

    /**
     * Waits until targetNs but stays responsive: the native path sleeps in slices of at most 1 ms
     * and at least 1 ns, while the MediaCodec path drains outputs with a 1 ms wait so frames keep
     * flowing.
     */
    private void pumpUntil(long targetNs) throws Exception {
        while (System.nanoTime() < targetNs) {
            check();
            if (params.nativeBackend) {
                TimeUnit.NANOSECONDS.sleep(
                        Math.min(1_000_000L, Math.max(1L,
                                targetNs - System.nanoTime())));
            } else drain(1_000L);
        }
    }

    /**
     * Loops until an input buffer is free, then fills and queues one AU or the EOS marker; between
     * attempts it drains outputs so they keep moving while no input is available.
     */
    private void queue(DebugDecoderFixture.Frame frame, int i, boolean eos) throws Exception {
        while (true) {
            check();
            int index = params.apiMode == DecoderProbeMailbox.Mode.ASYNC
                    ? callbackMailbox.pollInput()
                    : codec.dequeueInputBuffer(0L);
            if (index >= 0) {
                if (eos) {
                    // EOS is a bare sentinel: never attach an identifiable frame PTS.
                    eosQueuedNs = System.nanoTime();
                    codec.queueInputBuffer(index, 0, 0,
                            fixture.frames[fixture.frames.length - 1].ptsUs + 1,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    ByteBuffer input = codec.getInputBuffer(index);
                    // An AU larger than the buffer fails the run instead of being truncated.
                    if (input == null || input.capacity() < frame.bytes.length) {
                        throw new IllegalStateException("input buffer too small");
                    }
                    ((Buffer) input).clear(); input.put(frame.bytes);
                    // The Row is created right before queueInputBuffer, so its queue times bracket
                    // only that call; callCpuNs is the worker CPU time spent inside it.
                    Row row = newRow(frame, i); row.queueNs = System.nanoTime();
                    lastQueueNs = row.queueNs;
                    long cpu = Debug.threadCpuTimeNanos();
                    codec.queueInputBuffer(index, 0, frame.bytes.length, frame.ptsUs, 0);
                    row.queueReturnedNs = System.nanoTime();
                    row.callCpuNs = Debug.threadCpuTimeNanos() - cpu;
                    inputs.incrementAndGet();
                }
                return;
            }
            drain(1_000L);
        }
    }

    /**
     * Handles up to 32 outputs per call; only the first poll waits for firstTimeoutUs and later
     * ones return at once, so one call waits at most once.
     */
    private void drain(long firstTimeoutUs) throws Exception {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        for (int drained = 0; drained < 32; drained++) {
            check();
            int index;
            long instrumentationNs;
            if (params.apiMode == DecoderProbeMailbox.Mode.ASYNC) {
                DecoderProbeMailbox.Output output = callbackMailbox.pollOutput(
                        drained == 0 ? firstTimeoutUs : 0L);
                // An empty mailbox ends this call.
                if (output == null) return;
                index = output.slot;
                bufferInfo.set(output.offset, output.size, output.ptsUs, output.flags);
                instrumentationNs = output.callbackObservedNs;
            } else {
                index = codec.dequeueOutputBuffer(bufferInfo,
                        drained == 0 ? firstTimeoutUs : 0L);
                instrumentationNs = System.nanoTime();
            }
            // Format changes refresh the captured format; other negative status codes are skipped
            // without consuming an output.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) break;
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                captureFormat(); continue;
            }
            if (index < 0) continue;
            long handledNs = System.nanoTime();
            boolean eos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // An output is counted only when its PTS matches a queued Row and it is not codec
            // config; a repeated PTS raises the duplicate counters instead of replacing the first
            // timing.
            Row row = rows.get(bufferInfo.presentationTimeUs);
            boolean counted = row != null && (bufferInfo.flags
                    & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0;
            if (counted) synchronized (row) {
                if (row.outputNs != 0L) {
                    duplicateOutputs.incrementAndGet(); row.duplicateOutputs++;
                } else {
                    row.outputNs = instrumentationNs; row.outputHandledNs = handledNs; row.outputFlags = bufferInfo.flags;
                    row.outputAfterEos = eosQueuedNs > 0 && instrumentationNs >= eosQueuedNs;
                    outputs.incrementAndGet();
                }
            } else if (!eos && (bufferInfo.flags
                    & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) unknownOutputs.incrementAndGet();
            // A counted output is rendered with its release time as the render timestamp, and that
            // value is published as the producer key the sampler later reads back from the
            // SurfaceTexture. Every other buffer, including an EOS buffer without a matching Row,
            // is released without rendering.
            if (counted) {
                row.releaseNs = System.nanoTime();
                codec.releaseOutputBuffer(index, row.releaseNs);
                releases.incrementAndGet();
                if (!consumers.publish(row.releaseNs, row, row.releaseNs, 1))
                    throw new IllegalStateException("hardware consumer publication rejected");
            } else codec.releaseOutputBuffer(index, false);
            // Any EOS-flagged buffer ends the EOS wait loop in runProbe by setting eosOutputNs.
            if (eos) eosOutputNs = System.nanoTime();
        }
    }

    /**
     * Clears codec first so in-flight callbacks see a different source and return, then closes the
     * mailbox. Stop and release each ignore their own failure, so release still runs; with no
     * codec, only the mailbox is closed and codecReleased set.
     */
    private void closeCodec() {
        MediaCodec value = codec; codec = null;
        DecoderProbeMailbox mailbox = callbackMailbox;
        if (mailbox != null) mailbox.close();
        if (value != null) {
            try { value.stop(); } catch (RuntimeException ignored) { }
            try { value.release(); } catch (RuntimeException ignored) { }
        }
        codecReleased = true;
    }

    /**
     * Called from onStop, the surface listener and the worker's deadline check, and ignored once
     * the worker has finished. With a worker it interrupts it; without one, nothing else would
     * save, so it marks the run done and saves here.
     */
    final void cancel(String reason) {
        if (workerDone) return;
        cancelled = true; stopReason = reason;
        state = "hard-timeout".equals(reason) ? "timed-out" : "interrupted";
        main.post(() -> { if (status != null) status.setText(
                "独立解码实验 · " + state + "\n" + stopReason); });
        // A worker stuck in an uninterruptible native wait is killed by the watchdog.
        if (worker != null) worker.interrupt(); else { workerDone = true; save(); }
        // The kill fires 500 ms after cancel and is skipped if the worker has set workerDone by
        // then.
        watchdog.schedule(() -> {
            if (!workerDone) android.os.Process.killProcess(android.os.Process.myPid());
        }, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Leaving the foreground always cancels the run, and it is never resumed, because maybeStart
     * refuses once started or cancelled.
     */
    @Override protected void onStop() {
        foreground = false; cancel("left-activity");
        super.onStop();
    }

    /**
     * Pending UI posts are dropped; the watchdog is shut down only when the worker has finished,
     * so a scheduled kill still fires for a stuck worker.
     */
    @Override protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        if (workerDone) watchdog.shutdownNow();
        super.onDestroy();
    }

    /**
     * Builds the summary that is saved and dumped from the volatile fields and counters; any
     * exception while filling it stops the remaining puts and returns what was built so far.
     */
    private JSONObject summary() {
        JSONObject object = new JSONObject();
        try {
            // Recomputes the first and last flags for runs of at least two frames: a missing next
            // Row or an unsent EOS counts as "before", and presentation also needs a valid render
            // timestamp.
            if (fixture != null && fixture.frames.length > 1) {
                Row first = rows.get(fixture.frames[0].ptsUs);
                Row second = rows.get(fixture.frames[1].ptsUs);
                Row last = rows.get(fixture.frames[fixture.frames.length - 1].ptsUs);
                if (first != null) {
                    firstOutputBeforeNext = first.outputNs > 0
                            && (second == null || first.outputNs < second.queueNs);
                    firstPresentBeforeNext = first.presentNs > 0
                            && first.presentTimestampValid
                            && (second == null || first.presentNs < second.queueNs);
                }
                if (last != null) {
                    lastOutputBeforeEos = last.outputNs > 0
                            && (eosQueuedNs == 0L || last.outputNs < eosQueuedNs);
                    lastPresentBeforeEos = last.presentNs > 0
                            && last.presentTimestampValid
                            && (eosQueuedNs == 0L || last.presentNs < eosQueuedNs);
                }
            }
            object.put("experiment", "fixed-au-textureview-backend-pair")
                    .put("label", params == null ? "" : params.label)
                    .put("backend", params != null && params.nativeBackend ? "openh264" : "mediacodec")
                    .put("send_eos", params != null && params.sendEos)
                    .put("state", state).put("phase", phase).put("error", error)
                    .put("stop_reason", stopReason).put("worker_done", workerDone)
                    .put("codec_released", codecReleased).put("cancelled", cancelled)
                    .put("codec_requested", params == null ? "" : params.codec)
                    .put("codec_actual", actualCodec)
                    .put("codec_canonical", canonicalCodec)
                    .put("low_latency_feature", feature)
                    .put("configured_low_latency", configuredLowLatency)
                    .put("parameter_applied", parameterApplied)
                    .put("api_mode", params == null ? "unknown"
                            : params.apiMode.name().toLowerCase(Locale.US))
                    .put("output_observation", params != null && params.nativeBackend
                            ? "native-decode-return; not common consumer endpoint"
                            : params != null && params.apiMode == DecoderProbeMailbox.Mode.ASYNC
                            ? "codec-callback-entry-System.nanoTime; not hardware completion"
                            : "synchronous-dequeue-return-System.nanoTime; not hardware completion")
                    .put("compatibility_fallback", compatibilityFallback)
                    .put("output_format", outputFormat)
                    .put("inputs", inputs.get()).put("outputs", outputs.get())
                    .put("releases", releases.get()).put("surface_callbacks", callbacks.get())
                    .put("texture_updates", textureUpdates.get()).put("unknown_outputs", unknownOutputs.get())
                    .put("duplicate_outputs", duplicateOutputs.get()).put("invalid_present_timestamps", invalidTimestamps.get())
                    .put("rejected_new_intents", rejectedIntents).put("started_ns", startedNs)
                    .put("eos_queued_ns", eosQueuedNs).put("eos_output_ns", eosOutputNs)
                    .put("gap_started_ns", gapStartedNs).put("gap_ended_ns", gapEndedNs)
                    .put("feed_started_ns", feedStartedNs)
                    .put("tail_started_ns", tailStartedNs).put("tail_ended_ns", tailEndedNs)
                    .put("worker_cpu_begin_ns", workerCpuBeginNs)
                    .put("worker_cpu_end_ns", workerCpuEndNs)
                    .put("process_cpu_begin_ms", processCpuBeginMs)
                    .put("process_cpu_end_ms", processCpuEndMs)
                    .put("cpu_scope", "app process and worker only; excludes vendor codec process/GPU/system; no energy inference")
                    .put("native_admission", nativeAdmission)
                    .put("native_cleanup", nativeCleanup)
                    .put("native_rgb_contract", params != null && params.nativeBackend
                            ? params.rgbContract : JSONObject.NULL)
                    .put("first_output_before_next_input", firstOutputBeforeNext)
                    .put("first_present_before_next_input", firstPresentBeforeNext)
                    .put("last_output_before_eos", lastOutputBeforeEos)
                    .put("last_present_before_eos", lastPresentBeforeEos)
                    .put("trace_capacity", TRACE_CAPACITY)
                    .put("trace_observed_total", observedRows)
                    .put("trace_overwritten", overwrites)
                    .put("fixture_sha256", fixture == null ? JSONObject.NULL : fixture.sha256)
                    .put("fixture_name", params == null ? "" : params.fixture)
                    .put("width", fixture == null ? 0 : fixture.width)
                    .put("height", fixture == null ? 0 : fixture.height)
                    .put("frames", fixture == null ? 0 : fixture.frames.length)
                    .put("encoded_fps", fixture == null ? 0 : fixture.fps)
                    .put("arrival_fps", params == null ? 0 : params.arrivalFps)
                    .put("gap_ms", params == null ? 0 : params.gapMs)
                    .put("non_eos_tail_ms", params == null ? 0 : params.tailMs)
                    .put("summary_path", summaryFile == null ? "" : summaryFile.getAbsolutePath())
                    .put("jsonl_path", jsonlFile == null ? "" : jsonlFile.getAbsolutePath())
                    .put("surface_type", "TextureView-SurfaceTexture")
                    .put("surface_yuv_crc_verified", false)
                    .put("optical_display_measured", false)
                    .put("utc", Instant.now().toString());
            // Ledger counts are taken from one snapshot object so they are read together.
            SurfaceConsumerLedger.Snapshot ledger = consumers.snapshot();
            object.put("consumer_observation",
                            "independent postOnAnimation exact SurfaceTexture producer identity; after-read upper bound, not display/optical time")
                    .put("consumer_reads", consumerReads)
                    .put("consumer_read_errors", consumerReadErrors)
                    .put("consumer_ledger", new JSONObject()
                            .put("published", ledger.published)
                            .put("observed", ledger.observed)
                            .put("pending", ledger.pending)
                            .put("unknown", ledger.unknown)
                            .put("invalid", ledger.invalid)
                            .put("duplicate_observations", ledger.duplicateObservations)
                            .put("duplicate_publications", ledger.duplicatePublications)
                            .put("ambiguous_publications", ledger.ambiguousPublications)
                            .put("evicted", ledger.evicted)
                            .put("old_generation", ledger.oldGeneration));
            if (fixture != null && fixture.frames.length > 1) {
                Row first = rows.get(fixture.frames[0].ptsUs);
                Row second = rows.get(fixture.frames[1].ptsUs);
                Row last = rows.get(fixture.frames[fixture.frames.length - 1].ptsUs);
                // Reports whether the sampler saw the first frame before the second AU was queued,
                // and whether it saw the last frame no later than the end of the non-EOS tail.
                object.put("first_consumer_before_next_input",
                        first != null && second != null
                                && first.consumerObservedNs > 0
                                && first.consumerObservedNs < second.queueNs)
                        .put("last_consumer_by_non_eos_tail",
                                last != null && last.consumerObservedNs > 0
                                        && tailEndedNs > 0
                                        && last.consumerObservedNs <= tailEndedNs);
            }
            DecoderProbeMailbox mailbox = callbackMailbox;
            if (mailbox != null) {
                // Counters are read by position from the mailbox array; index 8 is 1 when the
                // mailbox is closed.
                int[] mailboxCounters = mailbox.counters();
                object.put("callback_mailbox", new JSONObject()
                        .put("pending_inputs", mailboxCounters[0])
                        .put("pending_outputs", mailboxCounters[1])
                        .put("peak_inputs", mailboxCounters[2])
                        .put("peak_outputs", mailboxCounters[3])
                        .put("input_events", mailboxCounters[4])
                        .put("output_events", mailboxCounters[5])
                        .put("rejected", mailboxCounters[6])
                        .put("overflows", mailboxCounters[7])
                        .put("closed", mailboxCounters[8] == 1)
                        .put("failure", mailbox.failure()));
            }
        } catch (Exception ignored) { }
        return object;
    }

    /**
     * Does nothing until both output files are set. The lock serializes saves from the worker and
     * from cancel, and each save rewrites both files from scratch; the JSONL holds one summary
     * line followed by up to 256 trace rows.
     */
    private void save() {
        if (summaryFile == null || jsonlFile == null) return;
        synchronized (saveLock) {
            try {
                JSONObject object = summary();
                try (OutputStreamWriter writer = new OutputStreamWriter(
                        new FileOutputStream(summaryFile), StandardCharsets.UTF_8)) {
                    writer.write(object.toString(2)); writer.write('\n');
                }
                try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                        new FileOutputStream(jsonlFile), StandardCharsets.UTF_8))) {
                    writer.println(new JSONObject().put("kind", "summary").put("summary", object));
                    for (Row row : copyRows()) writer.println(row.json());
                }
            } catch (Exception exception) { error += "; save:" + exception; }
        }
    }

    /**
     * Copies the ring under its lock so writing the trace does not race with newRow appends.
     */
    private Row[] copyRows() {
        synchronized (ring) { return ring.toArray(new Row[0]); }
    }

    /**
     * Prints the live summary on one line whenever the activity's state is dumped, such as by
     * dumpsys, including while a run is still in progress.
     */
    @Override
    public void dump(String prefix, FileDescriptor descriptor,
            PrintWriter writer, String[] args) {
        writer.println("FlexGo decoder_probe " + summary());
    }

}
