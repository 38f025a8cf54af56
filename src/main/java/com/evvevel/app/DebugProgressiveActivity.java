/*
 * Runs a timed progressive-image experiment: generated pixel frames are encoded by
 * ProgressiveImage into several packets, some or all of those packets are decoded again, and the
 * results are reported. Params turns Intent extras into one validated configuration. runExperiment
 * opens a JSON-lines log and dispatches by role to a kernel benchmark, a local bench loop that
 * decodes growing packet subsets, a paced UDP broadcast sender, or a UDP receiver that keeps only
 * a seeded subset of each frame's packets. Decoded pictures pass through publish into a one-slot
 * pending reference, which the main-thread uiTick and ImagePanel take, filter by recency and draw.
 * Worker counters kept in atomics and volatiles are gathered by snapshot for one-second samples,
 * the final summary file and dump, while requestStop clears active, closes the socket and
 * interrupts the worker so the withinRun loops end.
 */
package com.evvevel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DebugProgressiveActivity extends Activity {
    /**
     * Serves both as the sender's destination port and as the receiver's bind port, so the two
     * roles only meet because they share this constant.
     */
    private static final int PORT = 48769;

    /**
     * Carries work from the worker thread to the main looper: uiTick and both final-draw posts run
     * through it, and onStop removes everything queued on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One-slot hand-off from the worker (publish) to the main thread (uiTick and the final flush).
     * A newer picture replaces an untaken one and the replaced bitmap is recycled, so at most one
     * undrawn bitmap waits.
     */
    private final AtomicReference<Pending> pending = new AtomicReference<>();
    /**
     * The worker and ImagePanel write these counters and snapshot reads them from any thread,
     * hence atomics. The receive counts include datagrams that the source and header checks later
     * reject.
     */
    private final AtomicLong rxPackets = new AtomicLong();
    private final AtomicLong rxBytes = new AtomicLong();
    private final AtomicLong txPackets = new AtomicLong();
    private final AtomicLong txBytes = new AtomicLong();
    /**
     * Receiver datagrams discarded on purpose, either because their index is outside the seeded
     * subset or because they arrived inside the zero window.
     */
    private final AtomicLong simulatedDrops = new AtomicLong();
    /**
     * Datagrams that passed every receiver check and were handed to the decoder.
     */
    private final AtomicLong retainedPackets = new AtomicLong();
    private final AtomicLong headerRejected = new AtomicLong();
    private final AtomicLong sourceRejected = new AtomicLong();
    private final AtomicLong decodedUpdates = new AtomicLong();
    private final AtomicLong decodedFrames = new AtomicLong();
    private final AtomicLong drawnUpdates = new AtomicLong();
    private final AtomicLong drawnFrames = new AtomicLong();
    /**
     * Frames whose encode threw BudgetExceeded, counted in both the sender and the bench roles.
     */
    private final AtomicLong budgetExceeded = new AtomicLong();
    /**
     * Sender frames abandoned because the next packet could not go out before the frame deadline;
     * unsentPackets holds the number of packets left behind.
     */
    private final AtomicLong deadlineFrames = new AtomicLong();
    private final AtomicLong unsentPackets = new AtomicLong();
    private final AtomicLong sendErrors = new AtomicLong();
    /**
     * Pictures that ImagePanel.take refused, either because they were not newer than the last draw
     * or because they were decoded 1000 ms or more earlier.
     */
    private final AtomicLong staleUiDrops = new AtomicLong();
    /**
     * Pictures that publish overwrote before the UI took them.
     */
    private final AtomicLong pendingReplaced = new AtomicLong();
    private final AtomicLong encodeNs = new AtomicLong();
    private final AtomicLong decodeNs = new AtomicLong();
    private final AtomicLong generatedFrames = new AtomicLong();
    private final AtomicLong encodedFrames = new AtomicLong();
    private final AtomicLong fullySentFrames = new AtomicLong();
    /**
     * Sum of the gaps between consecutive sends; pacingBytes sums the size of the earlier packet
     * in each pair, so their ratio gives the observed nanoseconds per byte.
     */
    private final AtomicLong pacingNs = new AtomicLong();
    private final AtomicLong pacingBytes = new AtomicLong();
    private final AtomicLong peakDatagramBytes = new AtomicLong();
    /**
     * Guarded by its own monitor because recordBench appends to it while snapshot copies it.
     */
    private final JSONArray benchResults = new JSONArray();

    /**
     * Master run flag: withinRun, waitUntil and the uiTick rescheduling continue only while it is
     * true, and requestStop and the finally block of runExperiment clear it.
     */
    private volatile boolean active;
    private volatile String wifiState = "not-requested";
    private volatile String state = "preparing";
    private volatile String error = "";
    private volatile String stoppedReason = "";
    /**
     * The value -1 in these fields means nothing has been decoded, drawn or sent yet; snapshot
     * reports -1 ages in that case.
     */
    private volatile long lastDecodedMs = -1;
    private volatile long lastDrawMs = -1;
    private volatile long firstSendNs = -1;
    private volatile long lastSendNs = -1;
    private volatile int lastDecodedFrame = -1;
    private volatile int lastDecodedLevel = -1;
    private volatile int lastDrawFrame = -1;
    private volatile int lastDrawLevel = -1;
    /**
     * elapsedRealtime base shared by withinRun, the sender's frame numbers, the zero window and
     * every elapsed_ms value.
     */
    private volatile long startedMs;
    /**
     * Used only by sampleIfDue, so unlike the neighbouring fields it is not volatile.
     */
    private long lastLogMs;

    private Params params;
    private ImagePanel panel;
    /**
     * Volatile so that requestStop on the main thread can close the socket the worker is blocked
     * on.
     */
    private volatile DatagramSocket socket;
    /**
     * Remains null until runExperiment opens the .jsonl file, and event writes nothing while it is
     * null.
     */
    private BufferedWriter log;
    private File jsonlFile;
    private File summaryFile;
    private volatile JSONObject kernelResult;
    private WifiManager.WifiLock wifiLock;
    private WifiManager.MulticastLock multicastLock;
    private volatile Thread worker;
    /**
     * Final-draw handshake: the worker creates the finalDraw latch, the main thread hands over the
     * last picture and sets finalDrawReady, and the next onDraw counts the latch down and sets
     * finalUiFlushed.
     */
    private volatile boolean finalDrawReady;
    private volatile boolean finalUiFlushed;
    private volatile CountDownLatch finalDraw;
    /**
     * Set under the activity monitor in onDestroy, so the synchronized publish cannot create a
     * bitmap after the pending one has been recycled.
     */
    private volatile boolean destroyed;

    /**
     * Keeps a frame number and its selected indices together, so snapshot reads a matching pair
     * through the single volatile selectedSubset reference.
     */
    private static final class SubsetSnapshot {
        final int frame; final int[] indices;
        SubsetSnapshot(int frame, int[] indices) { this.frame = frame; this.indices = indices; }
    }
    private volatile SubsetSnapshot selectedSubset;
    /**
     * Copied from the worker-owned Receiver after every loop iteration, so snapshot can report
     * them without touching the Receiver from another thread.
     */
    private volatile long receiverInvalid, receiverDuplicates, receiverExpired, receiverLate,
            receiverEvicted, receiverWrongSession, receiverPeakBytes;
    private volatile int receiverBufferedBytes, receiverInFlight;

    /**
     * Finishes the activity as soon as the framework creates it, after the required super call.
     */
    @Override public void onCreate(Bundle saved) { super.onCreate(saved); finish(); }

    /**
     * Pads the panel by the system-bar insets. API 30 and later use the typed insets query, older
     * releases use the system-window getters, and in both cases the insets are returned
     * unconsumed.
     */
    private WindowInsets applyWindowInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            panel.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        }
        panel.setPadding(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom());
        return insets;
    }

    /**
     * Ends the run with the reason "duration-limit"; requestStop only acts while the run is still
     * active.
     */
    private void onDurationLimit() { requestStop("duration-limit"); }

    /**
     * Replaces the content with a plain black-on-white text view that shows the current error
     * text.
     */
    private void showError() {
        TextView view = new TextView(this);
        view.setText("渐进图像实验 · 参数错误\n" + error);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.WHITE);
        view.setPadding(24, 64, 24, 24);
        setContentView(view);
    }

    /**
     * Every 100 ms on the main thread, moves the latest pending picture into the panel and
     * redraws. It reschedules itself only while active, so it stops once the run ends.
     */
    private final Runnable uiTick = new Runnable() {
        @Override public void run() {
            // getAndSet(null) takes ownership of the bitmap, and panel.take then either keeps it
            // or recycles it.
            Pending latest = pending.getAndSet(null);
            if (latest != null && panel != null) panel.take(latest);
            if (panel != null) panel.invalidate();
            if (active) main.postDelayed(this, 100);
        }
    };

    private void runExperiment() {
        try {
            // Output goes under the app's external files directory "progressive". A null directory
            // or a failed mkdirs throws an IOException, which the catch below records as state
            // "failed".
            File dir = getExternalFilesDir("progressive");
            if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
                throw new IOException("external-files unavailable");
            }
            // For label trial, role bench and session 1 the name is "ulpg-trial-bench-1-" followed
            // by the wall-clock milliseconds, and the .jsonl and .json files share this stem.
            String name = "ulpg-" + params.label + "-" + params.role + "-" + params.session
                    + "-" + System.currentTimeMillis();
            jsonlFile = new File(dir, name + ".jsonl");
            summaryFile = new File(dir, name + ".json");
            log = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(jsonlFile), StandardCharsets.UTF_8));
            // Logged before the role dispatch, so the log opens with the full configuration even
            // when the role fails immediately.
            event("start", snapshot());
            if ("kernel".equals(params.role)) {
                state = "kernel-running";
                kernelResult = DebugKernelBench.run();
                event("kernel", kernelResult);
                state = "kernel-complete";
            } else if ("bench".equals(params.role)) {
                runBench();
            } else {
                // The Wi-Fi and multicast locks are taken only for the two network roles.
                acquireWifi();
                if ("sender".equals(params.role)) runSender(); else runReceiver();
            }
            // A stop request has already cleared active and set state to "stopped". Only runs
            // whose loops ended on their own, such as reaching the duration, are marked
            // "complete".
            if (active) state = "complete";
        } catch (Throwable e) {
            // A failure after a stop request, for example the receive throwing because requestStop
            // closed the socket, leaves the "stopped" state in place instead of reporting
            // "failed".
            if (active) {
                error = e.getClass().getSimpleName() + ": " + e.getMessage();
                state = "failed";
            }
        } finally {
            // Cleared first, so that uiTick stops rescheduling and publish rejects any further
            // pictures.
            active = false;
            closeSocket();
            releaseWifi();
            // The main thread hands over the last pending picture and invalidates the panel;
            // onDraw counts this latch down. If the activity is already destroyed, the post
            // releases the latch at once.
            CountDownLatch flushed = new CountDownLatch(1);
            finalDraw = flushed;
            main.post(() -> {
                if (destroyed) { flushed.countDown(); return; }
                Pending latest = pending.getAndSet(null);
                if (latest != null && panel != null) panel.take(latest);
                finalDrawReady = true;
                if (panel != null) panel.invalidate();
            });
            // The wait is capped at 500 ms, so a UI that never draws cannot hold up the report. An
            // interrupt from requestStop is re-asserted instead of swallowed.
            try { flushed.await(500, TimeUnit.MILLISECONDS); }
            catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            try {
                // The same final snapshot is written both as the last log event and,
                // pretty-printed with an indent of 2, as the standalone .json summary.
                JSONObject summary = snapshot().put("final", true);
                event("final", summary);
                if (summaryFile != null) try (BufferedWriter out = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(summaryFile),
                                StandardCharsets.UTF_8))) {
                    out.write(summary.toString(2));
                }
            } catch (Exception reportError) {
                // Set only when no earlier error exists, so the first cause of failure is kept.
                if (error.isEmpty()) error = "report-write-failed";
            }
            // The log is closed only after the final event has been written.
            try { if (log != null) log.close(); } catch (Exception ignored) { }
            // The first redraw happens now and a second one after 1050 ms. The stopped banner
            // needs the last draw to be at least 1000 ms old, and uiTick no longer runs to trigger
            // that redraw.
            main.post(() -> {
                if (destroyed) return;
                if (panel != null) panel.invalidate();
                main.postDelayed(() -> { if (!destroyed && panel != null) panel.invalidate(); },
                        1050);
            });
        }
    }

    /**
     * For each content (suite expands to four) and each iteration, it encodes one frame, then
     * decodes growing packet subsets locally for levels 0 to 3, compares the result with the
     * source pixels and records one JSON row per attempt.
     */
    private void runBench() throws Exception {
        state = "bench-running";
        String[] contents = "suite".equals(params.content)
                ? new String[] {"constant", "text", "motion", "complex"}
                : new String[] {params.content};
        // Frame numbers keep counting across contents, so every sample gets a distinct frame. With
        // iterations 2 and suite, the frames are 1 to 8.
        int oneBasedFrame = 0;
        for (String content : contents) {
            for (int sample = 0; sample < params.iterations && withinRun(); sample++) {
                oneBasedFrame++;
                int[] pixels = DebugProgressiveFixture.create(params.width, params.height,
                        oneBasedFrame, content);
                generatedFrames.incrementAndGet();
                long started = System.nanoTime();
                ProgressiveImage.Encoded encoded;
                try {
                    encoded = ProgressiveImage.encode(pixels, params.width, params.height,
                            params.session, oneBasedFrame,
                            SystemClock.elapsedRealtimeNanos() / 1000L, params.packets,
                            params.qstep);
                } catch (ProgressiveImage.BudgetExceeded budget) {
                    // A frame over budget records a BudgetExceeded row with zero sent bytes and
                    // skips all four decode levels.
                    budgetExceeded.incrementAndGet();
                    recordBench(new JSONObject().put("content", content)
                            .put("iteration", sample).put("result", "BudgetExceeded")
                            .put("reason", budget.getMessage())
                            .put("encode_ms", (System.nanoTime() - started) / 1_000_000.0)
                            .put("udp_sent_bytes", 0));
                    continue;
                }
                encodedFrames.incrementAndGet();
                double encodeMs = (System.nanoTime() - started) / 1_000_000.0;
                for (int level = 0; level < 4 && withinRun(); level++) {
                    // keep is a quarter step of the packet count. For 8 packets the levels keep 2,
                    // 4, 6 and 8 packets; for 64 packets they keep 16, 32, 48 and 64.
                    int keep = params.packets * (level + 1) / 4;
                    // The order depends only on session, frame and salt, so all four levels use
                    // the same permutation and each level's subset extends the one before it.
                    // Mixing the content hash into the salt gives each content its own order.
                    int[] order = selection(params.packets, params.session, oneBasedFrame,
                            params.seed ^ content.hashCode());
                    // Each level gets a new Receiver so no reassembly state carries over between
                    // levels. accept is given the constant clock value 1L.
                    ProgressiveImage.Receiver receiver =
                            new ProgressiveImage.Receiver(params.session, params.deadlineMs);
                    long decodeStart = System.nanoTime();
                    ProgressiveImage.Picture picture = null;
                    for (int index = 0; index < keep; index++) {
                        byte[] datagram = encoded.packets[order[index]];
                        ProgressiveImage.Picture candidate =
                                receiver.accept(datagram, datagram.length, 1L);
                        // Keeps the last non-null picture, which is the highest level assembled
                        // from this prefix.
                        if (candidate != null) picture = candidate;
                    }
                    double decodeMs = (System.nanoTime() - decodeStart) / 1_000_000.0;
                    // The row counts as decoded only when the result is exactly the expected level
                    // and nothing expired. Otherwise it is "decoded-timeout" if anything expired,
                    // else "decode-unavailable".
                    if (picture == null || picture.level != level || receiver.expired > 0) {
                        recordBench(new JSONObject().put("content", content)
                                .put("iteration", sample).put("result",
                                        receiver.expired > 0 ? "decoded-timeout"
                                                : "decode-unavailable")
                                .put("encode_ms", encodeMs).put("decode_ms", decodeMs)
                                .put("keep", keep).put("expected_level", level)
                                .put("actual_level", picture == null ? -1 : picture.level)
                                .put("expired", receiver.expired).put("invalid", receiver.invalid)
                                .put("q1_all_packets_lossless_required",
                                        params.qstep == 1 && keep == params.packets)
                                .put("lossless_verified", false).put("udp_sent_bytes", 0));
                        continue;
                    }
                    // The picture is expanded to the source size and compared with the source
                    // pixel by pixel.
                    int[] after = picture.fullSize();
                    long squared = 0;
                    long mismatched = 0;
                    for (int index = 0; index < pixels.length; index++) {
                        // The 0xffffff mask ignores alpha, so only the RGB channels count toward a
                        // mismatch.
                        if ((pixels[index] & 0xffffff) != (after[index] & 0xffffff)) {
                            mismatched++;
                        }
                        // Shifts 0, 8 and 16 select the blue, green and red bytes. For 100 pixels
                        // with one channel off by 2, squared is 4 and mse_rgb is 4 / 300.
                        for (int shift = 0; shift <= 16; shift += 8) {
                            int delta = ((pixels[index] >>> shift) & 0xff)
                                    - ((after[index] >>> shift) & 0xff);
                            squared += delta * delta;
                        }
                    }
                    // With qstep 1 and every packet kept, the decode must be bit-exact; any
                    // mismatch throws, which fails the whole run.
                    boolean fullQ1 = params.qstep == 1 && keep == params.packets;
                    if (fullQ1 && mismatched != 0) {
                        throw new IllegalStateException("q1 all-packet lossless assertion failed");
                    }
                    recordBench(new JSONObject().put("content", content)
                            .put("iteration", sample).put("result", "decoded")
                            .put("encode_ms", encodeMs).put("decode_ms", decodeMs)
                            .put("keep", keep).put("level", picture.level)
                            .put("subset", ints(order, keep))
                            .put("packet_bytes", encoded.packetBytes)
                            .put("encoded_udp_payload_bytes", encoded.wireBytes)
                            .put("udp_sent_bytes", 0)
                            .put("compressed_bytes", encoded.compressedBytes)
                            .put("segment_bytes", ints(encoded.segmentBytes, 4))
                            .put("mse_rgb", squared / (pixels.length * 3.0))
                            .put("mismatched_pixels", mismatched)
                            .put("q1_all_packets_lossless_required", fullQ1)
                            .put("lossless_verified", mismatched == 0));
                    // Successful bench decodes go through the same statistics and UI path as
                    // received pictures.
                    noteDecoded(picture);
                    publish(picture);
                }
            }
        }
        // If a stop request cleared active, the "stopped" state it set is kept.
        state = active ? "bench-complete" : state;
    }

    private void runSender() throws Exception {
        DatagramSocket datagramSocket = new DatagramSocket();
        socket = datagramSocket;
        // Broadcast must be enabled because Params only accepts sender addresses ending in .255.
        datagramSocket.setBroadcast(true);
        InetAddress target = InetAddress.getByName(params.address);
        state = "sending";
        // For example, fps 2 gives a period of 500 000 000 ns.
        long framePeriodNs = 1_000_000_000L / params.fps;
        long nextFrameNs = System.nanoTime();
        long previousPacketNs = 0;
        int previousLength = 0;
        while (withinRun()) {
            waitUntil(nextFrameNs);
            if (!withinRun()) break;
            long nowMs = SystemClock.elapsedRealtime();
            // The frame number comes from elapsed time, not from a loop count, so slow frames
            // leave gaps. At fps 2 and 1750 ms, 1750 * 2 / 1000 = 3, giving frame 4.
            int frame = (int) ((nowMs - startedMs) * params.fps / 1000) + 1;
            // The next frame is measured from after the wait, so a late frame pushes later ones
            // back instead of letting them bunch up.
            nextFrameNs = System.nanoTime() + framePeriodNs;
            // Inside the zero window nothing is generated or sent, but sampling continues.
            if (inZeroWindow(nowMs)) {
                sampleIfDue();
                continue;
            }
            // The deadline is the smaller of deadline_ms and the frame period. With deadline 500
            // and fps 4 the frame must finish within 250 ms.
            long absoluteFrameDeadlineNs = System.nanoTime()
                    + Math.min(params.deadlineMs * 1_000_000L, framePeriodNs);
            int[] pixels = DebugProgressiveFixture.create(params.width, params.height,
                    frame, params.content);
            generatedFrames.incrementAndGet();
            long started = System.nanoTime();
            ProgressiveImage.Encoded encoded;
            try {
                encoded = ProgressiveImage.encode(pixels, params.width, params.height,
                        params.session, frame, SystemClock.elapsedRealtimeNanos() / 1000L,
                        params.packets, params.qstep);
            } catch (ProgressiveImage.BudgetExceeded budget) {
                budgetExceeded.incrementAndGet();
                state = "BudgetExceeded";
                // Only the first three budget failures are logged, so the log does not grow by one
                // line per frame.
                if (budgetExceeded.get() <= 3) {
                    event("BudgetExceeded", new JSONObject().put("frame", frame)
                            .put("reason", budget.getMessage()));
                }
                encodeNs.addAndGet(System.nanoTime() - started);
                sampleIfDue();
                continue;
            }
            encodeNs.addAndGet(System.nanoTime() - started);
            encodedFrames.incrementAndGet();
            state = "sending";
            int sentInFrame = 0;
            for (int index = 0; index < encoded.packets.length && withinRun(); index++) {
                byte[] datagram = encoded.packets[index];
                // 1200 bytes is the hard cap, which the receiver's 1201-byte buffer and its length
                // check rely on.
                if (datagram.length > 1200) {
                    throw new IllegalStateException("physical packet exceeds 1200");
                }
                // The first packet of the run goes out immediately. Later packets are spaced by
                // WireBudget from the previous send time and length, and because previousPacketNs
                // survives across frames, pacing carries over frame boundaries.
                long scheduledNs = previousPacketNs == 0 ? System.nanoTime()
                        : WireBudget.nextPacketNs(previousPacketNs, previousLength,
                                params.wireKbps, params.wireKbps);
                long beforeBlockNs = System.nanoTime();
                // Checked before waiting: if the packet is already scheduled past the deadline,
                // the rest of the frame is dropped. With 8 packets and index 5, 3 packets are
                // counted as unsent.
                if (Math.max(beforeBlockNs, scheduledNs) >= absoluteFrameDeadlineNs) {
                    deadlineFrames.incrementAndGet();
                    unsentPackets.addAndGet(encoded.packets.length - index);
                    break;
                }
                waitUntil(scheduledNs);
                if (!withinRun()) break;
                long observedNs = System.nanoTime();
                // Checked again after the wait, because sleeping can overshoot the scheduled time.
                if (observedNs >= absoluteFrameDeadlineNs) {
                    deadlineFrames.incrementAndGet();
                    unsentPackets.addAndGet(encoded.packets.length - index);
                    break;
                }
                try {
                    datagramSocket.send(new DatagramPacket(datagram, datagram.length, target, PORT));
                } catch (IOException sendError) {
                    sendErrors.incrementAndGet();
                    throw sendError;
                }
                long sentNs = System.nanoTime();
                // A gap is recorded only between two real sends, paired with the size of the
                // earlier packet that the gap paid for.
                if (previousPacketNs != 0) {
                    pacingNs.addAndGet(sentNs - previousPacketNs);
                    pacingBytes.addAndGet(previousLength);
                }
                previousPacketNs = sentNs;
                previousLength = datagram.length;
                if (firstSendNs < 0) firstSendNs = sentNs;
                lastSendNs = sentNs;
                txPackets.incrementAndGet();
                txBytes.addAndGet(datagram.length);
                peakDatagramBytes.accumulateAndGet(datagram.length, Math::max);
                sentInFrame++;
            }
            // A frame counts as fully sent only when no deadline or stop cut it short.
            if (sentInFrame == encoded.packets.length) fullySentFrames.incrementAndGet();
            sampleIfDue();
        }
    }

    private void runReceiver() throws Exception {
        // Created unbound so that address reuse can be set before binding.
        DatagramSocket datagramSocket = new DatagramSocket(null);
        socket = datagramSocket;
        datagramSocket.setReuseAddress(true);
        datagramSocket.setReceiveBufferSize(512 * 1024);
        datagramSocket.bind(new InetSocketAddress(PORT));
        // The 100 ms timeout lets the loop recheck withinRun and run expiry and sampling even when
        // no traffic arrives.
        datagramSocket.setSoTimeout(100);
        ProgressiveImage.Receiver receiver =
                new ProgressiveImage.Receiver(params.session, params.deadlineMs);
        // The buffer is one byte larger than the 1200-byte cap, so an oversized datagram shows up
        // with length 1201 and is rejected instead of passing at exactly 1200.
        byte[] buffer = new byte[1201];
        DatagramPacket dataPacket = new DatagramPacket(buffer, buffer.length);
        // Per-index keep flags for the frame in selectedFrame; they are rebuilt whenever a
        // datagram from another frame arrives.
        boolean[] selected = new boolean[params.packets];
        int selectedFrame = Integer.MIN_VALUE;
        state = "receiving";
        while (withinRun()) {
            SystemClock.elapsedRealtime();
            try {
                // receive shrinks the packet length to the last datagram's size, so it must be
                // restored before each call.
                dataPacket.setLength(buffer.length);
                datagramSocket.receive(dataPacket);
                long nowMs = SystemClock.elapsedRealtime();
                rxPackets.incrementAndGet();
                rxBytes.addAndGet(dataPacket.getLength());
                if (!"0.0.0.0".equals(params.address)
                        && !params.address.equals(dataPacket.getAddress().getHostAddress())) {
                    sourceRejected.incrementAndGet();
                    continue;
                }
                // Size limits are checked before any header read, so the fixed-size reads below
                // cannot run past the datagram.
                if (dataPacket.getLength() < 84
                        || dataPacket.getLength() > 1200) {
                    headerRejected.incrementAndGet();
                    continue;
                }
                // Big-endian header layout: int magic, then version, count and index bytes, one
                // ignored byte, a long session and an int frame.
                ByteBuffer header = ByteBuffer.wrap(buffer, 0, dataPacket.getLength())
                        .order(ByteOrder.BIG_ENDIAN);
                int magic = header.getInt();
                int version = header.get() & 0xff;
                int payloadCount = header.get() & 0xff;
                int payloadIndex = header.get() & 0xff;
                header.get();
                long incomingSession = header.getLong();
                int frame = header.getInt();
                // The count must equal params.packets, which also keeps payloadIndex inside the
                // selected array.
                if (magic != 1431064647 || version != 1
                        || payloadCount != params.packets || payloadIndex >= payloadCount
                        || incomingSession != params.session) {
                    headerRejected.incrementAndGet();
                    continue;
                }
                // The subset depends only on the frame and the label-salted seed, so rebuilding it
                // when packets of two frames interleave gives the same flags. Receivers with
                // different labels drop different subsets.
                if (frame != selectedFrame) {
                    Arrays.fill(selected, false);
                    int[] order = selection(payloadCount, params.session, frame,
                            params.seed ^ params.label.hashCode());
                    for (int index = 0; index < params.keep; index++) selected[order[index]] = true;
                    // A copy of the first keep indices is published for snapshot, so the report
                    // shows exactly which packets were kept.
                    selectedSubset = new SubsetSnapshot(frame,
                            Arrays.copyOf(order, params.keep));
                    selectedFrame = frame;
                }
                // The zero window drops every packet, and both kinds of drop share one counter.
                if (inZeroWindow(nowMs) || !selected[payloadIndex]) {
                    simulatedDrops.incrementAndGet();
                    continue;
                }
                retainedPackets.incrementAndGet();
                long decodeStart = System.nanoTime();
                ProgressiveImage.Picture picture =
                        receiver.accept(buffer, dataPacket.getLength(), nowMs);
                decodeNs.addAndGet(System.nanoTime() - decodeStart);
                if (picture != null) {
                    noteDecoded(picture);
                    publish(picture);
                }
            } catch (SocketTimeoutException ignored) {
                // No datagram this round; expiry and sampling still run below.
            } finally {
                // This finally also runs on each continue and each timeout, so expiry and the
                // mirrored receiver statistics are updated on every iteration.
                receiver.expire(SystemClock.elapsedRealtime());
                receiverInvalid = receiver.invalid;
                receiverDuplicates = receiver.duplicates;
                receiverExpired = receiver.expired;
                receiverLate = receiver.late;
                receiverEvicted = receiver.evicted;
                receiverWrongSession = receiver.wrongSession;
                receiverPeakBytes = receiver.peakPacketBytes;
                receiverBufferedBytes = receiver.bufferedBytes();
                receiverInFlight = receiver.inFlightFrames();
                sampleIfDue();
            }
        }
    }

    /**
     * Records each decoded picture. decodedUpdates counts every level, while decodedFrames grows
     * only when the frame number rises; a level-2 picture of frame 5 after frame 5 level 1 is an
     * update, not a frame.
     */
    private void noteDecoded(ProgressiveImage.Picture picture) {
        decodedUpdates.incrementAndGet();
        // Comparing with a subtraction instead of a plain greater-than stays correct if frame
        // numbers wrap around the int range.
        if (lastDecodedFrame < 0 || picture.frame - lastDecodedFrame > 0) {
            decodedFrames.incrementAndGet();
        }
        lastDecodedFrame = picture.frame;
        lastDecodedLevel = picture.level;
        lastDecodedMs = SystemClock.elapsedRealtime();
        decodedWidth = picture.width;
        decodedHeight = picture.height;
        decodedOriginalWidth = picture.originalWidth;
        decodedOriginalHeight = picture.originalHeight;
    }

    private volatile int decodedWidth, decodedHeight, decodedOriginalWidth, decodedOriginalHeight;

    /**
     * Synchronized with the block in onDestroy, so the destroyed check and the hand-off cannot
     * interleave with the destroy-time cleanup.
     */
    private synchronized void publish(ProgressiveImage.Picture picture) {
        if (!active || destroyed) return;
        // The decoded ARGB array is copied into a new bitmap, so the Picture can be dropped right
        // after this call.
        Pending next = new Pending(
                Bitmap.createBitmap(picture.argb, picture.width, picture.height,
                        Bitmap.Config.ARGB_8888),
                picture.frame, picture.level, picture.originalWidth, picture.originalHeight,
                SystemClock.elapsedRealtime());
        // An untaken older picture is recycled here because no other code still refers to it.
        Pending older = pending.getAndSet(next);
        if (older != null) {
            older.bitmap.recycle();
            pendingReplaced.incrementAndGet();
        }
    }

    /**
     * Also ends on duration. With a duration of 30 s the run lasts until 30 000 ms have passed
     * since startedMs.
     */
    private boolean withinRun() {
        return active && SystemClock.elapsedRealtime() - startedMs < params.durationSeconds * 1000L;
    }

    /**
     * Half-open window measured from startedMs; zeroAtMs -1 disables it. With 5000 and 2000, times
     * from 5000 to 6999 ms are zeroed.
     */
    private boolean inZeroWindow(long nowMs) {
        long run = nowMs - startedMs;
        return params.zeroAtMs >= 0 && run >= params.zeroAtMs
                && run < params.zeroAtMs + params.zeroForMs;
    }

    /**
     * Sleeps in steps of at most 50 ms, so a cleared active ends the wait within one step; an
     * interrupt from requestStop ends it through the thrown InterruptedException.
     */
    private void waitUntil(long targetNs) throws InterruptedException {
        while (active) {
            long remainingNs = targetNs - System.nanoTime();
            if (remainingNs <= 0) return;
            long sleepMs = Math.min(50, remainingNs / 1_000_000L);
            // The sub-millisecond remainder is added only in the last stretch. With 12.3 ms left,
            // it sleeps 12 ms plus 300 000 ns.
            long sleepNs = remainingNs < 50_000_000L ? remainingNs % 1_000_000L : 0;
            Thread.sleep(sleepMs, (int) sleepNs);
        }
    }

    /**
     * Writes at most one sample per second of elapsed realtime, whatever rate the calling loop
     * runs at.
     */
    private void sampleIfDue() throws Exception {
        long nowMs = SystemClock.elapsedRealtime();
        if (nowMs - lastLogMs >= 1000) {
            lastLogMs = nowMs;
            event("sample", snapshot());
        }
    }

    /**
     * Each line is flushed as soon as it is written, so the log survives the process ending
     * abruptly.
     */
    private void event(String name, JSONObject data) throws Exception {
        if (log == null) return;
        JSONObject line = new JSONObject()
                .put("utc", Instant.now().toString())
                .put("elapsed_ms", SystemClock.elapsedRealtime() - startedMs)
                .put("event", name).put("data", data);
        log.write(line.toString());
        log.newLine();
        log.flush();
    }

    private void recordBench(JSONObject value) throws Exception {
        // The append is locked, but the event write is not, because event does not touch
        // benchResults.
        synchronized (benchResults) { benchResults.put(value); }
        event("bench", value);
    }

    private JSONObject snapshot() throws Exception {
        long nowMs = SystemClock.elapsedRealtime();
        // The elapsed time is floored at 1 ms so the rate divisions below never divide by zero.
        long elapsedMs = Math.max(1, nowMs - startedMs);
        JSONArray currentBench;
        // Copied through its string form under the lock, so the returned object does not share
        // entries that recordBench keeps appending to.
        synchronized (benchResults) { currentBench = new JSONArray(benchResults.toString()); }
        SubsetSnapshot subset = selectedSubset;
        // Rates divide by elapsed milliseconds. 150 000 bytes times 8 over 1000 ms gives 1200
        // kbit/s, and frame averages are counts times 1000 over ms.
        return new JSONObject()
                .put("experiment", "ULPG/1-debug-independent-images")
                .put("role", params.role).put("label", params.label)
                .put("session", params.session).put("state", state)
                .put("active", active).put("stop_reason", stoppedReason)
                .put("error", error).put("duration_seconds", params.durationSeconds)
                .put("elapsed_ms", elapsedMs).put("width", params.width)
                .put("height", params.height).put("content", params.content)
                .put("packets_per_frame", params.packets).put("keep", params.keep)
                .put("subset_seed", params.seed ^ params.label.hashCode())
                .put("qstep", params.qstep)
                .put("subset_frame", subset == null ? -1 : subset.frame)
                .put("selected_packet_indices", subset == null ? JSONObject.NULL
                        : ints(subset.indices, subset.indices.length))
                .put("simulated_zero_window", inZeroWindow(nowMs))
                .put("fps_target", params.fps).put("wire_budget_kbps", params.wireKbps)
                .put("port", PORT).put("address", params.address)
                .put("deadline_ms", params.deadlineMs).put("zero_at_ms", params.zeroAtMs)
                .put("zero_for_ms", params.zeroForMs)
                .put("udp_tx_packets", txPackets.get()).put("udp_tx_payload_bytes", txBytes.get())
                .put("udp_tx_average_kbps", txBytes.get() * 8.0 / elapsedMs)
                .put("first_send_monotonic_ns", firstSendNs)
                .put("last_send_monotonic_ns", lastSendNs)
                .put("udp_rx_packets", rxPackets.get()).put("udp_rx_payload_bytes", rxBytes.get())
                .put("simulated_drop_packets", simulatedDrops.get())
                .put("retained_packets", retainedPackets.get())
                .put("header_rejected", headerRejected.get()).put("source_rejected", sourceRejected.get())
                .put("decoded_updates", decodedUpdates.get()).put("decoded_frames", decodedFrames.get())
                .put("decoded_frame", lastDecodedFrame).put("decoded_level", lastDecodedLevel)
                .put("decoded_width", decodedWidth).put("decoded_height", decodedHeight)
                .put("decoded_original_width", decodedOriginalWidth)
                .put("decoded_original_height", decodedOriginalHeight)
                .put("ui_drawn_updates", drawnUpdates.get()).put("ui_drawn_frames", drawnFrames.get())
                .put("ui_frame", lastDrawFrame).put("ui_level", lastDrawLevel)
                .put("ui_draw_age_ms", lastDrawMs < 0 ? -1 : nowMs - lastDrawMs)
                .put("picture_stopped", lastDrawMs < 0 || nowMs - lastDrawMs >= 1000)
                .put("decode_age_ms", lastDecodedMs >= 0 ? nowMs - lastDecodedMs : -1)
                .put("BudgetExceeded", budgetExceeded.get()).put("deadline_aborted_frames", deadlineFrames.get())
                .put("deadline_unsent_packets", unsentPackets.get()).put("send_errors", sendErrors.get())
                .put("encode_total_ms", encodeNs.get() / 1_000_000.0)
                .put("decode_total_ms", decodeNs.get() / 1_000_000.0)
                .put("generated_frames", generatedFrames.get()).put("encoded_frames", encodedFrames.get())
                .put("fully_sent_frames", fullySentFrames.get())
                .put("fully_sent_average_fps", fullySentFrames.get() * 1000.0 / elapsedMs)
                .put("decoded_average_fps", decodedFrames.get() * 1000.0 / elapsedMs)
                .put("ui_drawn_average_fps", drawnFrames.get() * 1000.0 / elapsedMs)
                .put("paced_interpacket_ns", pacingNs.get())
                .put("paced_previous_payload_bytes", pacingBytes.get())
                .put("observed_interpacket_ns_per_byte",
                        (double) pacingNs.get() / Math.max(1, pacingBytes.get()))
                .put("peak_datagram_bytes", peakDatagramBytes.get())
                .put("wifi_lock", wifiState)
                .put("bench_results", "bench".equals(params.role) ? currentBench : JSONObject.NULL)
                .put("final_ui_draw_observed", finalUiFlushed)
                .put("kernel_result", kernelResult == null ? JSONObject.NULL : kernelResult)
                .put("receiver_invalid", receiverInvalid)
                .put("receiver_duplicates", receiverDuplicates)
                .put("receiver_expired", receiverExpired)
                .put("receiver_late", receiverLate)
                .put("receiver_evicted", receiverEvicted)
                .put("receiver_wrong_session", receiverWrongSession)
                .put("receiver_buffered_bytes", receiverBufferedBytes)
                .put("receiver_inflight_frames", receiverInFlight)
                .put("receiver_peak_packet_bytes", receiverPeakBytes)
                .put("ui_stale_drops", staleUiDrops.get()).put("ui_pending_replaced", pendingReplaced.get())
                .put("jsonl", jsonlFile == null ? "" : jsonlFile.getAbsolutePath())
                .put("boundary", "UDP application payload bytes exclude IP/MAC. "
                        + "UI counts Canvas draws, not physical Surface callbacks. "
                        + "Full q1 requires all packets; top layer has no extra parity. "
                        + "No capture or production live-path changes.");
    }

    /**
     * Does nothing when the system has no Wi-Fi service. Any runtime failure releases whatever was
     * already taken and records the exception class in wifiState.
     */
    private void acquireWifi() {
        WifiManager manager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (manager == null) return;
        try {
            // API 29 and later get the low-latency Wi-Fi mode, older releases the high-performance
            // mode.
            int mode = Build.VERSION.SDK_INT >= 29 ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                                                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            wifiLock = manager.createWifiLock(mode, "FlexGo:progressive");
            // Not reference-counted, so the single release in releaseWifi frees the lock however
            // often acquire ran.
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
            multicastLock = manager.createMulticastLock("FlexGo:progressive-broadcast");
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
            wifiState = "acquired";
        } catch (RuntimeException e) {
            wifiState = "failed:" + e.getClass().getSimpleName();
            releaseWifi();
        }
    }

    /**
     * Each release has its own try block, so a failure on one lock does not keep the other one
     * held. Nulling the fields makes repeated calls do nothing.
     */
    private void releaseWifi() {
        try {
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        } catch (RuntimeException ignored) { }
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (RuntimeException ignored) { }
        multicastLock = null;
        wifiLock = null;
    }

    /**
     * Reads the volatile socket once. Closing it makes a blocked receive or send on the worker
     * throw, which ends the loop.
     */
    private void closeSocket() {
        DatagramSocket current = socket;
        if (current != null) current.close();
    }

    /**
     * Only the first call while active does anything, so stoppedReason keeps the first cause.
     */
    private void requestStop(String reason) {
        if (active) {
            stoppedReason = reason;
            state = "stopped";
            active = false;
            closeSocket();
            Thread current = worker;
            if (current != null) current.interrupt();
        }
    }

    @Override protected void onStop() {
        requestStop("activity-left");
        // Removing all queued callbacks cancels uiTick and any final-draw post that has not run
        // yet; a cancelled flush leaves the worker waiting for its 500 ms timeout.
        main.removeCallbacksAndMessages(null);
        super.onStop();
    }

    /**
     * Runs after requestStop so active is already false, then marks the activity destroyed and
     * recycles any untaken picture.
     */
    @Override protected void onDestroy() {
        requestStop("destroyed");
        // Uses the same monitor as publish, so no new bitmap can slip in after the pending slot
        // has been emptied.
        synchronized (this) {
            destroyed = true;
            Pending current = pending.getAndSet(null);
            if (current != null) current.bitmap.recycle();
        }
        if (panel != null) panel.clear();
        super.onDestroy();
    }

    /**
     * Before params exists only state and error can be printed, because snapshot reads params.
     */
    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        try {
            writer.println("FlexGo progressive " + (params == null
                    ? state + ":" + error : snapshot().toString()));
        } catch (Exception e) {
            writer.println("FlexGo progressive diagnostic-error=" + e.getClass().getSimpleName());
        }
    }

    /**
     * Holds the most recently accepted picture and draws the status lines, the scaled picture, the
     * stale-picture banner and the error text.
     */
    private final class ImagePanel extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Pending current;
        private boolean unseen;

        ImagePanel() {
            super(DebugProgressiveActivity.this);
            setContentDescription("progressive-experiment");
        }

        /**
         * A picture counts as newer if it has a higher frame, or the same frame at a higher level.
         * After frame 7 level 2 was drawn, frame 7 level 1 is dropped and frame 8 level 0 is
         * taken.
         */
        void take(Pending next) {
            boolean newerPicture = lastDrawFrame < 0
                    || next.frame - lastDrawFrame > 0
                    || (next.frame == lastDrawFrame && next.level > lastDrawLevel);
            // A picture decoded 1000 ms or more ago is dropped even when it is newer, since it
            // would show an already stopped picture as live.
            if (!newerPicture || SystemClock.elapsedRealtime() - next.decodedMs >= 1000L) {
                staleUiDrops.incrementAndGet();
                next.bitmap.recycle();
                return;
            }
            // The previous bitmap is recycled before it is replaced, so the panel owns exactly one
            // bitmap.
            clear();
            current = next;
            // The draw statistics are updated on the next onDraw, not here, so they count pictures
            // that were actually drawn.
            unseen = true;
        }

        void clear() {
            if (current != null) current.bitmap.recycle();
            current = null;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(0xff102722);
            // All offsets and text sizes are in dp, scaled by the display density.
            float density = getResources().getDisplayMetrics().density;
            float margin = getPaddingLeft() + 12 * density;
            float y = getPaddingTop() + 24 * density;
            paint.setColor(Color.WHITE);
            paint.setTextSize(17 * density);
            canvas.drawText("FlexGo · 渐进图像实验  " + params.role, margin, y, paint);
            y += 21 * density;
            paint.setTextSize(11 * density);
            canvas.drawText(state + "  " + params.label + "  " + params.width + "×"
                    + params.height + "  keep " + params.keep + "/" + params.packets,
                    margin, y, paint);
            y += 18 * density;
            canvas.drawText("发送 " + txPackets.get() + "包/" + txBytes.get()
                    + "B   实收 " + rxPackets.get() + "包   模拟丢弃 " + simulatedDrops.get(),
                    margin, y, paint);
            y += 18 * density;
            canvas.drawText("解码 " + decodedFrames.get() + "帧/" + decodedUpdates.get()
                    + "级   绘制 " + drawnFrames.get() + "帧/" + drawnUpdates.get() + "级",
                    margin, y, paint);
            y += 18 * density;
            canvas.drawText("BudgetExceeded " + budgetExceeded.get()
                            + "   超期 " + deadlineFrames.get()
                            + "   未发送 " + unsentPackets.get(),
                    margin, y, paint);
            y += 15 * density;
            float imageTop = y;
            float imageBottom = getHeight() - getPaddingBottom() - 18 * density;
            if (current != null && imageBottom > imageTop) {
                float available = getWidth() - margin * 2;
                // Fits the original dimensions, not the decoded ones, into the free area. 320×180
                // in a 1000 by 400 area gives scale 2.22 and an image of about 711×400.
                float scale = Math.min(available / current.originalWidth,
                        (imageBottom - imageTop) / current.originalHeight);
                float width = current.originalWidth * scale;
                float height = current.originalHeight * scale;
                float left = (getWidth() - width) / 2;
                float top = imageTop + (imageBottom - imageTop - height) / 2;
                // Without filtering, the lower-resolution pixels of early levels show as sharp
                // blocks.
                paint.setFilterBitmap(false);
                canvas.drawBitmap(current.bitmap, null,
                        new RectF(left, top, left + width, top + height), paint);
                // Each taken picture is counted once; later redraws of the same picture leave the
                // counters unchanged.
                if (unseen) {
                    if (lastDrawFrame < 0 || current.frame - lastDrawFrame > 0) {
                        drawnFrames.incrementAndGet();
                    }
                    drawnUpdates.incrementAndGet();
                    lastDrawFrame = current.frame;
                    lastDrawLevel = current.level;
                    lastDrawMs = SystemClock.elapsedRealtime();
                    unseen = false;
                }
            }
            // The banner shows when nothing has been drawn yet or the last draw is at least 1000
            // ms old. The receiver role always shows it in that case, other roles only while
            // holding a picture.
            if ((lastDrawMs < 0 || SystemClock.elapsedRealtime() - lastDrawMs >= 1000)
                    && ("receiver".equals(params.role) || current != null)) {
                paint.setColor(0xdd7f231b);
                canvas.drawRect(margin, imageTop, getWidth() - margin,
                        imageTop + 34 * density, paint);
                paint.setColor(Color.WHITE);
                paint.setTextSize(15 * density);
                canvas.drawText(lastDrawMs < 0 ? "等待图像 · 尚未显示"
                        : "画面已停 · 超过 1000 ms 无新图", margin + 8 * density,
                        imageTop + 23 * density, paint);
            }
            if (!error.isEmpty()) {
                paint.setColor(0xffffb099);
                paint.setTextSize(11 * density);
                canvas.drawText(error, margin, getHeight() - getPaddingBottom()
                                - 3 * density, paint);
            }
            // The latch is counted down only after finalDrawReady is set, so earlier redraws do
            // not release the worker's final wait.
            CountDownLatch flush = finalDraw;
            if (finalDrawReady && flush != null) {
                finalUiFlushed = true;
                flush.countDown();
            }
        }
    }

    /**
     * Immutable carrier of a decoded bitmap and its metadata. Whoever holds it last must recycle
     * the bitmap.
     */
    private static final class Pending {
        final Bitmap bitmap; final int frame; final int level; final int originalWidth;
        final int originalHeight; final long decodedMs;
        Pending(Bitmap bitmap, int frame, int level, int originalWidth,
                int originalHeight, long decodedMs) {
            this.bitmap = bitmap; this.frame = frame; this.level = level;
            this.originalWidth = originalWidth; this.originalHeight = originalHeight;
            this.decodedMs = decodedMs;
        }
    }

    /**
     * Copies the first count values; callers pass a count no larger than the array length.
     */
    private static JSONArray ints(int[] values, int count) {
        JSONArray result = new JSONArray();
        for (int index = 0; index < count; index++) result.put(values[index]);
        return result;
    }

    /**
     * Builds a permutation of the packet indices that depends only on session, frame and salt, so
     * sender-side bench and receiver rebuilds agree across calls.
     */
    private static int[] selection(int payloadCount, long session, int frame, int salt) {
        Integer[] order = new Integer[payloadCount];
        for (int index = 0; index < payloadCount; index++) order[index] = index;
        // The frame is shifted into the upper half of the long, and the session and salt are xored
        // in, to give one seed per frame.
        long frameMix = mix(session ^ ((long) frame << 32) ^ salt);
        Arrays.sort(order, (left, right) -> {
            // Both keys xor the index with the same frameMix, so the comparison is consistent;
            // ties fall back to the index value, which keeps the order total.
            int unsigned = Long.compareUnsigned(mix(left ^ frameMix), mix(frameMix ^ right));
            return unsigned == 0 ? Integer.compare(left, right) : unsigned;
        });
        // Unboxes the sorted order so callers get a plain int array.
        int[] values = new int[payloadCount];
        for (int index = 0; index < payloadCount; index++) values[index] = order[index];
        // A quarter-sized prefix made only of the lowest indices gets its last entry swapped out.
        for (int quarter = 1; quarter < 4; quarter++) {
            // For 8 packets the boundaries are 2, 4 and 6. If the first 2 entries are {0, 1},
            // entries 1 and 2 are swapped.
            int boundary = payloadCount * quarter / 4;
            boolean onlyLow = true;
            for (int index = 0; index < boundary; index++) {
                if (values[index] >= boundary) {
                    onlyLow = false;
                    break;
                }
            }
            if (onlyLow) {
                int temporary = values[boundary - 1];
                values[boundary - 1] = values[boundary];
                values[boundary] = temporary;
            }
        }
        return values;
    }

    /**
     * Scrambles the bits with xor-shift and multiply rounds, so neighbouring inputs give unrelated
     * sort keys.
     */
    private static long mix(long value) {
        long result = value;
        result = (result ^ (result >>> 30)) * 0xbf58476d1ce4e5b9L;
        result = (result ^ (result >>> 27)) * 0x94d049bb133111ebL;
        return result ^ (result >>> 31);
    }

    /**
     * Validated once from the Intent; any out-of-range or unsupported extra throws
     * IllegalArgumentException naming the field.
     */
    private static final class Params {
        final String role; final String label; final long session; final int durationSeconds;
        final int width; final int height; final int packets; final int keep; final int qstep;
        final int fps; final int wireKbps;
        final int seed; final int deadlineMs; final int iterations; final String content;
        final int zeroAtMs; final int zeroForMs; final String address;

        Params(Intent intent) {
            // Without a role extra the run is a bench.
            role = choice(intent.getStringExtra("role"), "bench", "bench", "sender",
                    "receiver", "kernel");
            label = intent.getStringExtra("label") == null ? "trial"
                    : intent.getStringExtra("label");
            // Limited to 1 to 32 letters, digits, underscores and hyphens, because the label
            // becomes part of the output file names.
            if (!label.matches("[A-Za-z0-9_-]{1,32}")) {
                throw new IllegalArgumentException("label must be 1..32 safe characters");
            }
            // Read as a long extra with default 1; zero and negative values are rejected.
            session = intent.getLongExtra("session", 1);
            if (session <= 0) {
                throw new IllegalArgumentException("session must be positive long (--el)");
            }
            // Kernel runs default to 60 s and may not exceed it; other roles default to 30 s and
            // may run up to 240 s.
            durationSeconds = bounded(intent, "duration", "kernel".equals(role) ? 60 : 30,
                    1, "kernel".equals(role) ? 60 : 240);
            width = bounded(intent, "width", 320, 16, 1920);
            height = bounded(intent, "height", 180, 16, 1920);
            // The product is computed in long and capped at 1920 × 1080 = 2 073 600 pixels, even
            // though each side may reach 1920.
            if ((long) width * height > 2_073_600L) {
                throw new IllegalArgumentException("pixel budget exceeds 1080p");
            }
            // The range check allows 8 to 64, and the line below narrows that to exactly 8 or 64.
            packets = bounded(intent, "packets", 8, 8, 64);
            if (packets != 8 && packets != 64) {
                throw new IllegalArgumentException("packets must be 8 or 64");
            }
            // Defaults to every packet; 0 keeps none.
            keep = bounded(intent, "keep", packets, 0, packets);
            qstep = bounded(intent, "qstep", 1, 1, 64);
            fps = bounded(intent, "fps", 2, 1, 15);
            wireKbps = bounded(intent, "wire_kbps", 1500, 100, 8000);
            seed = bounded(intent, "seed", 1, 0, 1_000_000);
            deadlineMs = bounded(intent, "deadline_ms", 500, 100, 1000);
            iterations = bounded(intent, "iterations", 2, 1, 5);
            // Bench defaults to the four-content suite, every other role to motion; suite is
            // rejected outside bench.
            content = choice(intent.getStringExtra("content"),
                    "bench".equals(role) ? "suite" : "motion",
                    "constant", "text", "motion", "complex", "suite");
            if (!"bench".equals(role) && "suite".equals(content)) {
                throw new IllegalArgumentException("suite is bench-only");
            }
            // Both bounds scale with the duration. A zero length without a start is allowed, but a
            // length without a start is not.
            zeroAtMs = bounded(intent, "zero_at_ms", -1, -1, durationSeconds * 1000);
            zeroForMs = bounded(intent, "zero_for_ms", 0, 0, durationSeconds * 1000);
            // The window must end within the run. With 30 s, zero_at_ms 29000 and zero_for_ms 2000
            // is rejected because it ends at 31000.
            if ((zeroForMs > 0 && zeroAtMs < 0)
                    || (zeroAtMs >= 0 && (long) zeroAtMs + zeroForMs > durationSeconds * 1000L)) {
                throw new IllegalArgumentException("zero window must fit run");
            }
            String fallback = "sender".equals(role) ? "255.255.255.255" : "0.0.0.0";
            address = intent.getStringExtra("address") != null
                    ? intent.getStringExtra("address") : fallback;
            if (!validIpv4(address)) {
                throw new IllegalArgumentException("address must be numeric IPv4");
            }
            // Sender addresses must end in .255 and must not be in 127.x.
            if ("sender".equals(role) && (!address.endsWith(".255")
                    || address.startsWith("127."))) {
                throw new IllegalArgumentException("sender address must be an explicit broadcast .255 address");
            }
        }

        /**
         * Reads an int extra, falling back to the default when it is absent, and rejects values
         * outside the inclusive range.
         */
        private static int bounded(Intent intent, String name, int fallback, int min, int max) {
            int value = intent.getIntExtra(name, fallback);
            if (value < min || value > max) {
                throw new IllegalArgumentException(name + " outside " + min + ".." + max);
            }
            return value;
        }

        /**
         * A missing value returns the fallback without checking it; a present value must match one
         * allowed entry exactly, including case.
         */
        private static String choice(String value, String fallback, String... allowed) {
            if (value == null) return fallback;
            for (String item : allowed) if (item.equals(value)) return value;
            throw new IllegalArgumentException("unsupported value: " + value);
        }

        /**
         * Requires four dot-separated groups of one to three digits, each at most 255. Leading
         * zeros such as "010" pass.
         */
        private static boolean validIpv4(String value) {
            if (!value.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
            for (String part : value.split("\\.")) {
                if (Integer.parseInt(part) > 255) return false;
            }
            return true;
        }
    }
}
