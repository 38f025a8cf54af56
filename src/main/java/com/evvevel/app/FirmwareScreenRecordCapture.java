/*
 * Runs the system screenrecord binary as a child process that writes raw H.264 to its stdout, cuts
 * that Annex B byte stream into NAL units, groups them into access units and hands parameter sets,
 * video and per-second rate figures to a Listener. start() launches a daemon worker running
 * runLoop and blocks until the latch firstKeyReady is released by the first delivered keyframe, by
 * a recorded startupFailure, or by close(). The worker restarts screenrecord segment after segment
 * until closed. close() sets the volatile closed flag, kills the active process, releases the
 * latch and briefly joins the worker.
 */
package com.evvevel.app;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class FirmwareScreenRecordCapture implements AutoCloseable {
    /**
     * Every callback is made on the worker thread; onQuality fires once before the first process
     * starts, and onError only after startup has succeeded.
     */
    interface Listener {
        void onConfig(byte[] annexbConfig);
        void onVideo(byte[] annexbPayload, boolean keyframe, long presentationUs);
        void onPerformance(float fps, int measuredKbps);
        void onQuality(int targetKbps, String detail, int width, int height);
        void onError(String message);
    }

    /**
     * Thrown by start() only after close() has already run, so the caller has nothing left to
     * release.
     */
    static final class FirmwareCaptureUnavailable extends IllegalStateException {
        FirmwareCaptureUnavailable(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final String TAG = "FlexGoFirmwareCapture";
    /**
     * 2 MiB; access units larger than this are discarded rather than delivered.
     */
    private static final int MAX_AU_BYTES = 2_097_152;
    private static final long FIRST_KEY_TIMEOUT_MS = 4_000L;
    /**
     * Passed as --time-limit, so each screenrecord process exits after 175 s and runLoop starts
     * the next one.
     */
    private static final int SEGMENT_SECONDS = 175;

    private final int width;
    private final int height;
    private final int bitrateKbps;
    private final Listener listener;
    /**
     * Released at most once in effect, since countDown on a zero count does nothing; start() reads
     * startupFailure only after this is released.
     */
    private final CountDownLatch firstKeyReady = new CountDownLatch(1);
    private volatile boolean closed;
    private volatile Process activeProcess;
    /**
     * Written by the worker before it releases firstKeyReady, so start() sees it once await
     * returns.
     */
    private volatile String startupFailure;
    private Thread worker;

    /**
     * Sizes are rounded down to even and kept at least 2, e.g. 1081x721 becomes 1080x720 and 1
     * becomes 2; the bitrate floor is 500 kbps.
     */
    FirmwareScreenRecordCapture(int width, int height, int bitrateKbps, Listener listener) {
        this.width = Math.max(2, width & ~1);
        this.height = Math.max(2, height & ~1);
        this.bitrateKbps = Math.max(500, bitrateKbps);
        this.listener = listener;
    }

    /**
     * Call once; blocks up to 4 s. It also returns normally when another thread calls close()
     * during the wait, since that releases the latch without setting startupFailure.
     */
    void start() {
        worker = new Thread(this::runLoop, "flexgo-firmware-screenrecord");
        worker.setDaemon(true);
        worker.start();
        try {
            // A false result means the timeout passed with no keyframe and no failure recorded.
            if (!firstKeyReady.await(FIRST_KEY_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                close();
                throw new FirmwareCaptureUnavailable("固件录屏首帧超时", null);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            close();
            throw new FirmwareCaptureUnavailable("固件录屏被中断", ex);
        }
        String failure = startupFailure;
        if (failure != null) {
            close();
            throw new FirmwareCaptureUnavailable(failure, null);
        }
    }

    private void runLoop() {
        // The rate window and last sent config are declared outside the segment loop, so both
        // carry over from one screenrecord process to the next.
        long windowStart = SystemClock.elapsedRealtime();
        long windowBytes = 0L;
        int windowFrames = 0;
        byte[] config = null;
        try {
            listener.onQuality(bitrateKbps, "firmware-screenrecord", width, height);
            while (!closed) {
                // The bit rate is given in bits per second, e.g. 4000 kbps becomes "4000000"; "-"
                // sends the stream to stdout.
                String[] command = {
                    "/system/bin/screenrecord",
                    "--output-format=h264",
                    "--size", width + "x" + height,
                    "--bit-rate", String.valueOf((long) bitrateKbps * 1000L),
                    "--time-limit", String.valueOf(SEGMENT_SECONDS),
                    "-"
                };
                ProcessBuilder builder = new ProcessBuilder(command);
                builder.redirectErrorStream(false);
                Process process;
                try {
                    process = builder.start();
                    activeProcess = process;
                } catch (IOException | SecurityException ex) {
                    // Before the first keyframe a launch failure is handed to start() to throw;
                    // afterwards it is reported through onError unless close() caused it.
                    if (firstKeyReady.getCount() > 0L) {
                        startupFailure = "无法启动固件录屏: " + ex.getMessage();
                        firstKeyReady.countDown();
                    } else if (!closed) {
                        listener.onError("固件录屏中断");
                    }
                    return;
                }

                boolean segmentProduced = false;
                // Parser state, including sps and pps, is rebuilt for each segment, so every
                // process must send its own parameter sets before a keyframe can carry them.
                try (InputStream input = process.getInputStream()) {
                    ByteArrayOutputStream au = new ByteArrayOutputStream(64 * 1024);
                    ByteArrayOutputStream nal = new ByteArrayOutputStream(32 * 1024);
                    byte[] buffer = new byte[16 * 1024];
                    // Counts consecutive zero bytes; a 1 after at least two zeros is taken as a
                    // start code.
                    int zeroRun = 0;
                    boolean inNal = false;
                    boolean keyframe = false;
                    boolean sliceSeen = false;
                    byte[] sps = null;
                    byte[] pps = null;
                    while (!closed) {
                        int read = input.read(buffer);
                        // read returns -1 when the process exits, which ends this segment.
                        if (read <= 0) break;
                        segmentProduced = true;
                        for (int i = 0; i < read; i++) {
                            int b = buffer[i] & 0xff;
                            if (zeroRun >= 2 && b == 1) {
                                // Three or more zeros before the 1 count as a 4-byte start code,
                                // two as a 3-byte one.
                                int startCodeLength = zeroRun >= 3 ? 4 : 3;
                                if (inNal) {
                                    byte[] pending = nal.toByteArray();
                                    // The zeros of this start code were already written into nal
                                    // before the 1 arrived, so they are trimmed: with 00 00 00 01
                                    // the last 3 bytes go, with 00 00 01 the last 2.
                                    int valueLength = Math.max(0, pending.length - (startCodeLength - 1));
                                    if (valueLength > 0) {
                                        byte[] nalValue = new byte[valueLength];
                                        System.arraycopy(pending, 0, nalValue, 0, valueLength);
                                        // The low 5 bits of the NAL header give the H.264 type: 7
                                        // is SPS, 8 is PPS, 5 an IDR slice, 1 a non-IDR slice; any
                                        // other type is dropped.
                                        int type = nalValue[0] & 0x1f;
                                        if (type == 7) {
                                            sps = nalValue;
                                        } else if (type == 8) {
                                            pps = nalValue;
                                        } else if (type == 5 || type == 1) {
                                            // Each slice closes the access unit collected so far,
                                            // so one delivered unit holds one slice, plus SPS and
                                            // PPS ahead of it for a keyframe.
                                            if (sliceSeen) {
                                                byte[] payload = au.toByteArray();
                                                if (payload.length > 0 && payload.length <= MAX_AU_BYTES) {
                                                    // onConfig fires only when the SPS and PPS bytes
                                                    // differ from the last ones sent, and always before
                                                    // the keyframe that needs them.
                                                    if (keyframe && sps != null && pps != null) {
                                                        byte[] compatibleConfig = combineConfig(sps, pps);
                                                        if (!sameBytes(compatibleConfig, config)) {
                                                            config = compatibleConfig;
                                                            listener.onConfig(compatibleConfig);
                                                        }
                                                    }
                                                    // Timestamps come from the monotonic clock at
                                                    // delivery time, in microseconds, not from the
                                                    // stream.
                                                    long presentationUs = System.nanoTime() / 1000L;
                                                    listener.onVideo(payload, keyframe, presentationUs);
                                                    // Requiring config here means start() returns only
                                                    // after onConfig and the first keyframe's onVideo
                                                    // have both been called.
                                                    if (keyframe && config != null
                                                            && firstKeyReady.getCount() > 0L) {
                                                        firstKeyReady.countDown();
                                                    }
                                                    windowFrames++;
                                                    windowBytes += payload.length;
                                                    long now = SystemClock.elapsedRealtime();
                                                    long elapsed = now - windowStart;
                                                    if (elapsed >= 1_000L) {
                                                        // E.g. 30 frames and 500,000 bytes over 1,000 ms
                                                        // give 30.0 fps and 4,000,000 bits / 1,000 ms =
                                                        // 4000, since bits per millisecond equal kbps.
                                                        float fps = windowFrames * 1_000f
                                                                / Math.max(1L, elapsed);
                                                        int measured =
                                                                (int) ((windowBytes * 8L)
                                                                        / Math.max(1L, elapsed));
                                                        listener.onPerformance(fps, measured);
                                                        windowStart = now;
                                                        windowFrames = 0;
                                                        windowBytes = 0L;
                                                    }
                                                }
                                                // Runs even when the payload was skipped as empty or
                                                // too large, so an oversized unit is dropped whole.
                                                au.reset();
                                                keyframe = false;
                                            }
                                            // Putting the current SPS and PPS in front of each IDR
                                            // slice lets every keyframe unit be decoded on its
                                            // own.
                                            if (type == 5) {
                                                if (sps != null) writeAnnexB(au, sps);
                                                if (pps != null) writeAnnexB(au, pps);
                                                keyframe = true;
                                            }
                                            writeAnnexB(au, nalValue);
                                            sliceSeen = true;
                                        }
                                    }
                                    nal.reset();
                                }
                                inNal = true;
                                zeroRun = 0;
                                continue;
                            }
                            // Bytes before the first start code are never collected.
                            if (inNal) nal.write(b);
                            zeroRun = b == 0 ? zeroRun + 1 : 0;
                        }
                    }
                } finally {
                    // activeProcess is cleared only if it still points at this process, since
                    // close() may already have nulled it.
                    destroyQuietly(process);
                    if (activeProcess == process) activeProcess = null;
                }
                // A segment that ends before any keyframe with config has been delivered is a
                // startup failure, whether or not it produced bytes.
                if (firstKeyReady.getCount() > 0L) {
                    startupFailure = "固件录屏未产出有效画面";
                    firstKeyReady.countDown();
                    return;
                }
                // 正常的 screenrecord 时长片段结束后立即接上下一段。
                if (closed) return;
                // A segment process that ended without output is not restarted; onError is raised
                // instead.
                if (!segmentProduced) {
                    listener.onError("固件录屏中断");
                    return;
                }
            }
        } catch (IOException | RuntimeException ex) {
            Log.w(TAG, "Firmware screenrecord stopped", ex);
            if (firstKeyReady.getCount() > 0L) {
                startupFailure = "固件录屏异常: " + ex.getMessage();
                firstKeyReady.countDown();
            } else if (!closed) {
                listener.onError("固件录屏已停止");
            }
        }
    }

    /**
     * Always writes a 4-byte start code, whatever length the source used.
     */
    private static void writeAnnexB(ByteArrayOutputStream output, byte[] nal) {
        output.write(0);
        output.write(0);
        output.write(0);
        output.write(1);
        output.write(nal, 0, nal.length);
    }

    /**
     * SPS then PPS, each behind a 4-byte start code; the extra 8 bytes of capacity cover the two
     * start codes.
     */
    private static byte[] combineConfig(byte[] sps, byte[] pps) {
        ByteArrayOutputStream output = new ByteArrayOutputStream(sps.length + pps.length + 8);
        writeAnnexB(output, sps);
        writeAnnexB(output, pps);
        return output.toByteArray();
    }

    /**
     * Two nulls compare equal, a null and an array never do.
     */
    private static boolean sameBytes(byte[] left, byte[] right) {
        if (left == right) return true;
        if (left == null || right == null || left.length != right.length) return false;
        for (int i = 0; i < left.length; i++) {
            if (left[i] != right[i]) return false;
        }
        return true;
    }

    /**
     * Tries a normal destroy first, then a forced one, swallowing runtime failures from either.
     */
    private static void destroyQuietly(Process process) {
        if (process == null) return;
        try { process.destroy(); } catch (RuntimeException ignored) {}
        try { process.destroyForcibly(); } catch (RuntimeException ignored) {}
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        destroyQuietly(activeProcess);
        activeProcess = null;
        // Releases a start() that is still waiting, which then returns or throws depending on
        // startupFailure.
        firstKeyReady.countDown();
        Thread current = worker;
        worker = null;
        // The join is skipped on the worker thread itself and waits at most 1.5 s, so close()
        // never blocks for long.
        if (current != null && current != Thread.currentThread()) {
            try {
                current.join(1_500L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
