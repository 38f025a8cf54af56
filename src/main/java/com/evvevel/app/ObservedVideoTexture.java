/*
 * Wraps the SurfaceTextureListener the player installs in an internal listener that forwards each
 * callback, then counts each new frame timestamp that arrives while the view is shown,
 * window-visible and not fully transparent. Each counted frame feeds the file clock, the
 * first-buffer time, the play-gap tracker (only while playback is expected) and the two registered
 * callbacks, and observation() reports those figures as JSON. A prepared SurfaceTexture can be
 * shown and restored after reattach, and its release is deferred while an attached view still
 * displays it.
 */
package com.evvevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.TextureView;

import org.json.JSONException;
import org.json.JSONObject;

/** TextureView that counts visible video buffers while forwarding surface callbacks to the player. */
final class ObservedVideoTexture extends TextureView {
    private TextureView.SurfaceTextureListener playerListener;
    private Runnable onVideoBuffer;
    private Runnable openingGuide;
    /**
     * Observes update gaps only for frames that arrive while playRequested is set, and is paused
     * whenever frames stop being observable.
     */
    private final TextureUpdateRate motion = new TextureUpdateRate();
    final FileTextureClock fileClock = new FileTextureClock();
    /**
     * Stays -1 until the first visible buffer, and firstVisibleNs stays 0 until then.
     */
    private long firstVisibleMs = -1;
    private long firstVisibleNs;
    private long previousTimestamp;
    /**
     * Volatile so visibleBuffers() can read it from another thread, while only the update callback
     * increments it.
     */
    private volatile long visibleBufferCount;
    private long acquiredAtNs;
    private SurfaceTexture preparedTexture;
    private boolean playRequested;

    ObservedVideoTexture(Context context) { super(context); }

    @Override
    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        playerListener = listener;
        // The platform gets the observing wrapper, so getSurfaceTextureListener hands back the
        // player's own listener rather than the wrapper, and null removes both.
        super.setSurfaceTextureListener(listener == null ? null : observing);
    }

    @Override
    public TextureView.SurfaceTextureListener getSurfaceTextureListener() {
        return playerListener;
    }

    void showPreparedOutput(SurfaceTexture surface) {
        setSurfaceTexture(surface);
        preparedTexture = surface;
        // The wrapper is installed even with no player listener, so the prepared texture's frames
        // are still counted and its destruction is intercepted.
        super.setSurfaceTextureListener(observing);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a detach and reattach, this restores the prepared texture if the view no longer
        // shows it.
        if (preparedTexture != null && getSurfaceTexture() != preparedTexture) {
            setSurfaceTexture(preparedTexture);
        }
    }

    /** Releases the prepared texture unless an attached view is still displaying it. */
    void releasePreparedOutput(SurfaceTexture surface) {
        if (preparedTexture != surface) return;
        preparedTexture = null;
        // An attached view still showing this texture keeps it alive.
        if (getSurfaceTexture() == surface && isAttachedToWindow()) return;
        surface.release();
    }

    private final TextureView.SurfaceTextureListener observing =
            new TextureView.SurfaceTextureListener() {
        @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
            if (playerListener != null) playerListener.onSurfaceTextureAvailable(surface, w, h);
        }
        @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
            if (playerListener != null) playerListener.onSurfaceTextureSizeChanged(surface, w, h);
        }
        @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Clears acquisition state so neither filePositionMs nor gap measurement carries a
            // frame from the destroyed surface into the next one.
            motion.pauseGapMeasurement();
            previousTimestamp = 0;
            acquiredAtNs = 0;
            fileClock.clear();
            // Returning false tells TextureView not to release the prepared texture, leaving that
            // to releasePreparedOutput.
            if (surface == preparedTexture) return false;
            return playerListener == null || playerListener.onSurfaceTextureDestroyed(surface);
        }

        @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            if (playerListener != null) playerListener.onSurfaceTextureUpdated(surface);
            // Frames that cannot be seen are neither counted nor timed, and an alpha of 0 counts
            // as hidden.
            if (!(isShown() && getWindowVisibility() == VISIBLE && !(getAlpha() <= 0.0F))) {
                acquiredAtNs = 0; motion.pauseGapMeasurement(); return;
            }
            // Callbacks repeating the previous timestamp are not new buffers.
            final long timestamp;
            try { timestamp = surface.getTimestamp(); }
            catch (RuntimeException unacquirable) { acquiredAtNs = 0; motion.pauseGapMeasurement(); return; }
            // A non-positive timestamp drops the acquisition time but leaves gap measurement
            // running.
            if (timestamp <= 0) { acquiredAtNs = 0; return; }
            if (timestamp == previousTimestamp) return;
            previousTimestamp = timestamp;
            visibleBufferCount++;
            fileClock.acquired(timestamp);
            // filePositionMs later hands this device time, together with previousTimestamp, to the
            // file clock.
            acquiredAtNs = SystemClock.elapsedRealtimeNanos();
            // For example, 5_250_000_000 ns becomes 5250 ms.
            final long elapsedMs = acquiredAtNs / 1_000_000;
            if (firstVisibleMs < 0) {
                firstVisibleNs = acquiredAtNs;
                firstVisibleMs = elapsedMs;
            }
            if (playRequested) motion.observe(timestamp, elapsedMs);
            if (onVideoBuffer != null) onVideoBuffer.run();
            if (openingGuide != null) openingGuide.run();
        }
    };

    void onVideoBuffer(Runnable callback) { onVideoBuffer = callback; }
    void observeOpening(Runnable callback) { openingGuide = callback; }

    void stopObservingOpening(Runnable callback) {
        // Only the currently registered guide is cleared, so a stale caller cannot remove a newer
        // one.
        if (openingGuide == callback) openingGuide = null;
    }
    long visibleBuffers() { return visibleBufferCount; }

    long filePositionMs(long elapsedNs, float speed, double intrinsicSpeed) {
        // Returns -1 whenever the view is not visibly showing video, using the same test as the
        // update callback.
        if (!(isShown() && getWindowVisibility() == VISIBLE && !(getAlpha() <= 0.0F))) return -1;
        return fileClock.positionMs(
                previousTimestamp, acquiredAtNs, elapsedNs, speed, intrinsicSpeed);
    }

    void expectPlayback(boolean expected) {
        // Gap measurement is paused only on a change from expected to not expected.
        if (playRequested && !expected) motion.pauseGapMeasurement();
        playRequested = expected;
    }

    JSONObject observation() throws JSONException {
        // Before any visible buffer, first_buffer_elapsed_ms is -1 and first_buffer_elapsed_ns is
        // 0.
        return new JSONObject()
                .put("first_buffer_elapsed_ms", firstVisibleMs)
                .put("first_buffer_elapsed_ns", firstVisibleNs)
                .put("first_play_buffer_elapsed_ms", motion.firstUpdateMs())
                .put("last_play_buffer_elapsed_ms", motion.latestUpdateMs())
                .put("play_buffers", motion.totalUpdates())
                .put("longest_play_gap_ms", motion.longestGapMs())
                .put("longest_play_gap_end_elapsed_ms", motion.longestGapEndMs());
    }

    static void armLabColorFixture() {}

    private int[] fixtureRgb;
    private long fixtureCopyBeginNs, fixtureCopyEndNs;
    private static long fixtureProbeUntilMs;

    /** Keeps a 16x9 sample when at least 12 of its pixels are strongly saturated. */
    private void copyLabColorFixture() {
        // Taken before the bitmap copy, so fixtureCopyBeginNs and fixtureCopyEndNs bracket
        // getBitmap and the scan.
        long now = SystemClock.elapsedRealtimeNanos();
        Bitmap probe = null;
        try {
            probe = getBitmap(16, 9);
            if (probe == null) return;
            // 16 x 9 gives 144 pixels, read row by row with a stride of 16.
            final int[] rgb = new int[144];
            probe.getPixels(rgb, 0, 16, 0, 0, 16, 9);
            int saturated = 0;
            for (int color : rgb) {
                final int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
                // A pixel counts when its channel spread exceeds 90: (200, 60, 80) spreads 140 and
                // counts, while (120, 100, 90) spreads 30 and does not.
                if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 90) saturated++;
            }
            if (saturated >= 12) {
                fixtureRgb = rgb;
                fixtureCopyBeginNs = now;
                fixtureCopyEndNs = SystemClock.elapsedRealtimeNanos();
                fixtureProbeUntilMs = 0;
            }
        } catch (RuntimeException | OutOfMemoryError unavailable) {
            // Failures, including running out of memory for the bitmap, also clear
            // fixtureProbeUntilMs, just as a match does.
            fixtureProbeUntilMs = 0;
        } finally {
            // Recycled on every path, since only the int copy of the pixels is kept.
            if (probe != null) probe.recycle();
        }
    }
}
