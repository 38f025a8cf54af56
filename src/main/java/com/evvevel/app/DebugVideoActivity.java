/*
 * Plays a local MP4 fixture muted and looping, after a background thread checks its location, size
 * and SHA-256 and a FileObserver watches it for changes, and publishes a static lease that
 * lifecycle, focus and error events revoke. The verifier thread, the observer callback and the
 * main looper share the volatile flags, so a change or destruction seen on one side stops the
 * others. The verifier hands its result to the main looper, which sets the video path and starts a
 * 250 ms monitor. dump() prints playback state plus a JSON line of MediaPlayer metrics. onCreate
 * finishes the activity right after super.onCreate.
 */
package com.evvevel.app;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Debug;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.widget.VideoView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class DebugVideoActivity extends Activity {
    /**
     * The name is checked on both the given and the canonical file, and the length of 85,987,115
     * bytes is compared before hashing, so a file of the wrong size is rejected without being
     * read.
     */
    static final String PUBLIC_FILE = "evvevel-4k-motion.mp4";
    /**
     * Compared with equals() against publicFileSha(), which emits lowercase hex, so the case must
     * stay lowercase.
     */
    static final String PUBLIC_SHA =
            "3da841ab4cf47a3950bdbc586c9fb1e67286427510f7fbaab94f445b2615c326";
    static final long PUBLIC_LENGTH = 85_987_115;

    /**
     * Volatile because the verifier thread and the observer callback read or write these flags
     * while the main thread also uses them.
     */
    private volatile boolean publicOptIn, resumed;
    private volatile boolean activityDestroyed;
    private volatile boolean focused, renderingStarted, fixtureChanged, leaseIssued;
    private VideoView video;
    private Thread verifier;
    private FileObserver publicObserver;
    /**
     * Moves from "not-opted-in" to "verifying", then to "verified" or
     * "UNKNOWN-verification-failed".
     */
    private volatile String verification = "not-opted-in";
    private File publicInput;
    private long leaseChecks;
    /**
     * Written by the verifier thread: size and mtime seen before hashing, plus its wall and CPU
     * time.
     */
    private long verificationBytes, verificationModified, verificationWallNs, verificationCpuNs;

    private MediaPlayer preparedPlayer;
    private long startedAt;
    /**
     * Incremented on each prepare and dumped as playback_generation, so separate preparations can
     * be told apart.
     */
    private int playbackGeneration;
    private String state = "preparing";
    private int width, height;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable close = this::finish;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    /**
     * Keeps the player for metric dumps, records the decoded size, mutes both channels, loops, and
     * stamps startedAt from elapsedRealtime, which dump() uses for runningMs.
     */
    private void onPrepared(MediaPlayer player) {
        preparedPlayer = player;
        ++playbackGeneration;
        width = player.getVideoWidth();
        height = player.getVideoHeight();
        player.setVolume(0f, 0f);
        player.setLooping(true);
        state = "playing";
        startedAt = SystemClock.elapsedRealtime();
        video.start();
    }


    /**
     * Rendering start marks frames as visible, then re-evaluates the lease; returning false leaves
     * the info unhandled for other listeners.
     */
    private boolean onInfo(MediaPlayer player, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            renderingStarted = true;
            updatePublicVideo();
        }
        return false;
    }


    /**
     * Any player error revokes the lease first; returning true marks the error handled, and state
     * records the codes, e.g. "error:1:-1004".
     */
    private boolean onError(MediaPlayer player, int what, int extra) {
        revokePublicVideo();
        state = "error:" + what + ":" + extra;
        return true;
    }


    /**
     * Runs the checks and the hash on a named thread, then posts the outcome to the main looper,
     * where a pass sets the video path and starts publicMonitor, and a failure finishes the
     * activity.
     */
    private void verifyPublicInput(File input) {
        verification = "verifying";
        verifier = new Thread(() -> {
            long wall0 = System.nanoTime();
            long cpu0 = Debug.threadCpuTimeNanos();
            boolean valid = false;
            File verified = null;
            try {
                // The canonical parent must be this app's external files directory, and the name
                // must match both before and after canonicalisation, so a link named like the
                // fixture that points elsewhere fails.
                File owner = getExternalFilesDir(null).getCanonicalFile();
                verified = input.getCanonicalFile();
                if (!PUBLIC_FILE.equals(input.getName()) ||
                        !verified.getParentFile().equals(owner) ||
                        !verified.getName().equals(PUBLIC_FILE) || !verified.isFile() ||
                        verified.length() != PUBLIC_LENGTH) {
                    throw new IllegalStateException("not-owned-public-fixture");
                }
                // Writes, attribute changes, deletion or moving of the fixture
                // mark it changed and revoke the lease.
                publicObserver = new FileObserver(verified.getAbsolutePath(),
                        FileObserver.MODIFY | FileObserver.ATTRIB |
                        FileObserver.CLOSE_WRITE | FileObserver.DELETE_SELF |
                        FileObserver.MOVE_SELF) {
                    @Override public void onEvent(int event, String path) {
                        fixtureChanged = true;
                        revokePublicVideo();
                    }
                };
                // Watching starts before length, mtime and hash are taken, so a change during
                // hashing sets fixtureChanged and fails the result.
                publicObserver.startWatching();
                long length = verified.length();
                long modified = verified.lastModified();
                // Cancellation is checked after every 64 KiB read, so destruction, a file change
                // or an interrupt stops hashing early with an exception.
                String sha = publicFileSha(verified, () -> activityDestroyed ||
                        fixtureChanged || Thread.currentThread().isInterrupted());
                verificationBytes = length;
                verificationModified = modified;
                // Passing needs a matching digest, no observed change, a live activity, and the
                // same length and mtime after hashing as before it.
                valid = PUBLIC_SHA.equals(sha) && !fixtureChanged && !activityDestroyed &&
                        length == verified.length() && modified == verified.lastModified();
            } catch (Exception | OutOfMemoryError e) {
                // OutOfMemoryError while hashing is treated as a failed check, not a crash.
                valid = false;
            }
            // The observer keeps running only after a pass on a live activity, so later changes
            // can still revoke the lease.
            if (!valid || activityDestroyed) {
                FileObserver observer = publicObserver;
                if (observer != null) observer.stopWatching();
            }
            verificationWallNs = System.nanoTime() - wall0;
            verificationCpuNs = Debug.threadCpuTimeNanos() - cpu0;
            boolean verifiedOk = valid;
            File confirmed = verified;
            main.post(() -> {
                // The verifier may post after onDestroy has cleared the queue, so the destroyed
                // flag is checked again here.
                if (activityDestroyed) return;
                verification = verifiedOk ? "verified" : "UNKNOWN-verification-failed";
                if (!verifiedOk) {
                    state = "public-fixture-rejected";
                    finish();
                    return;
                }
                publicInput = confirmed;
                video.setVideoPath(confirmed.getAbsolutePath());
                main.post(publicMonitor);
            });
        }, "FlexGo-public-video-verify");
        verifier.start();
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns 64 lowercase hex characters; a
     * true cancel result throws before the chunk is digested.
     */
    static String publicFileSha(File file, BooleanSupplier cancelled) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (cancelled.getAsBoolean()) throw new IllegalStateException("fixture-verification-cancelled");
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder out = new StringBuilder();
        // Masking with 0xff makes a signed byte such as -1 the int 255, printed as "ff" and not
        // "ffffffff".
        for (byte item : digest.digest()) out.append(String.format(Locale.US, "%02x", item & 0xff));
        return out.toString();
    }

    /**
     * Re-evaluates the lease every 250 ms while opted in and not destroyed; a runtime error or
     * OutOfMemoryError revokes the lease so the main thread does not crash.
     */
    private final Runnable publicMonitor = new Runnable() {
        @Override public void run() {
            try {
                updatePublicVideo();
            } catch (RuntimeException | OutOfMemoryError e) {
                revokePublicVideo();
            }
            if (publicOptIn && !activityDestroyed) main.postDelayed(this, 250);
        }
    };

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        updatePublicVideo();
    }

    @Override protected void onPause() {
        resumed = false;
        // The lease is revoked before super.onPause(), so a paused activity stops holding it.
        revokePublicVideo();
        super.onPause();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        focused = hasFocus;
        // Losing window focus revokes the lease; regaining focus only re-evaluates it.
        if (!hasFocus) revokePublicVideo();
        else updatePublicVideo();
    }

    /**
     * Null checks keep dump() working before a VideoView exists; runningMs stays 0 until
     * onPrepared sets startedAt.
     */
    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("FlexGo testVideo state=" + state +
                " decodedSize=" + width + "x" + height +
                " playing=" + (video != null && video.isPlaying()) +
                " positionMs=" + (video == null ? -1 : video.getCurrentPosition()) +
                " durationMs=" + (video == null ? -1 : video.getDuration()) +
                " runningMs=" + (startedAt == 0L ? 0L : SystemClock.elapsedRealtime() - startedAt));
        dumpPlayerMetrics(writer);
    }

    /**
     * Prints one JSON object; fields that can't be read stay the literal null, and status tells
     * which branch produced them.
     */
    private void dumpPlayerMetrics(PrintWriter writer) {
        long before = System.nanoTime();
        MediaPlayer player = preparedPlayer;
        String status;
        String reason = null;
        String codec = "null", mime = "null";
        String frames = "null", dropped = "null", metricWidth = "null", metricHeight = "null";
        // MediaPlayer.getMetrics() is only called from the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // MediaPlayer.getMetrics() is only called from the main looper.
            status = "unavailable-not-main-thread";
        } else if (player == null) {
            status = "unavailable-no-prepared-player";
        } else {
            try {
                PersistableBundle metrics = player.getMetrics();
                if (metrics == null) {
                    status = "unavailable-null-bundle";
                } else {
                    frames = nonnegativeMetric(metrics, "android.media.mediaplayer.frames");
                    dropped = nonnegativeMetric(metrics, "android.media.mediaplayer.dropped");
                    metricWidth = nonnegativeMetric(metrics, "android.media.mediaplayer.width");
                    metricHeight = nonnegativeMetric(metrics, "android.media.mediaplayer.height");
                    Object codecValue = metrics.get("android.media.mediaplayer.video.codec");
                    if (codecValue instanceof String && !((String) codecValue).isEmpty()) {
                        // JSONObject.quote escapes the codec name so the line stays valid JSON; an
                        // empty or non-string value leaves null.
                        codec = JSONObject.quote((String) codecValue);
                    }
                    Object mimeValue = metrics.get("android.media.mediaplayer.video.mime");
                    if (mimeValue instanceof String && !((String) mimeValue).isEmpty()) {
                        mime = JSONObject.quote((String) mimeValue);
                    }
                    status = "bundle-available";
                }
            } catch (RuntimeException e) {
                status = "unavailable-exception";
                reason = e.getClass().getSimpleName();
            }
        }
        // before and after bracket the metrics read, so a reader can tell when it was sampled.
        long after = System.nanoTime();
        writer.println("FlexGo testVideoMetrics {" +
                "\"schema\":\"ulive-test-player-metrics/1\"," +
                "\"status\":" + JSONObject.quote(status) +
                ",\"error\":" + (reason == null ? "null" : JSONObject.quote(reason)) +
                ",\"playback_generation\":" + playbackGeneration +
                ",\"prepared_elapsed_ms\":" + startedAt +
                ",\"sample_before_ns\":" + before +
                ",\"sample_after_ns\":" + after +
                ",\"frames_api_played\":" + frames +
                ",\"frames_api_dropped\":" + dropped +
                ",\"video_codec\":" + codec +
                ",\"video_mime\":" + mime +
                ",\"metric_width\":" + metricWidth +
                ",\"metric_height\":" + metricHeight +
                ",\"unknown_fields_are_null\":true" +
                ",\"actual_surface_presented\":null" +
                ",\"derived_fps\":null}");
    }

    /**
     * Only Integer or Long values count, and a negative one maps to "null", e.g. Integer 300 gives
     * "300", Long -1 gives "null" and a Double gives "null".
     */
    private static String nonnegativeMetric(PersistableBundle metrics, String key) {
        Object value = metrics.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) return "null";
        long metric = ((Number) value).longValue();
        return metric < 0 ? "null" : Long.toString(metric);
    }

    @Override protected void onStop() {
        resumed = false;
        revokePublicVideo();
        // Clearing preparedPlayer before stopPlayback makes later dumps report no prepared player
        // instead of querying the stopped one.
        preparedPlayer = null;
        if (video != null) video.stopPlayback();
        state = "stopped";
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Set first so the verifier's cancel check and any result it posts see the destruction;
        // removeCallbacksAndMessages(null) then drops the pending monitor and result runnables.
        activityDestroyed = true;
        revokePublicVideo();
        if (verifier != null) verifier.interrupt();
        if (publicObserver != null) publicObserver.stopWatching();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void updatePublicVideo() { }

    // Revokes the shared lease only if this activity published it.
    private void revokePublicVideo() {
        // The static slot is read once into a local, so the owner check and the clear act on the
        // same lease; revoked is set before the slot is cleared.
        PublicVideoLease lease = publicVideo;
        if (lease != null && lease.activity == publicOwner) {
            lease.revoked = true;
            publicVideo = null;
        }
    }

    /**
     * Identity token for this instance, stored in the lease instead of the activity.
     */
    private final Object publicOwner = new Object();

    /**
     * Snapshots the file's length and mtime when built; fileUnchanged() reports false once the
     * file is gone or either value differs. token and publishedNs both come from nanoTime at
     * construction.
     */
    static final class PublicVideoLease {
        final long token = System.nanoTime();
        final Object activity;
        final File file;
        final BooleanSupplier live;
        final long publishedNs = System.nanoTime();
        final long length, modified;
        volatile boolean revoked;
        PublicVideoLease(Object activity, File file, BooleanSupplier live) {
            this.activity = activity;
            this.file = file;
            this.live = live;
            length = file.length();
            modified = file.lastModified();
        }
        boolean fileUnchanged() {
            return file.isFile() && file.length() == length && file.lastModified() == modified;
        }
    }

    /**
     * A single slot shared by every instance of the activity; it is volatile so other threads see
     * a replaced or cleared lease.
     */
    private static volatile PublicVideoLease publicVideo;

    static PublicVideoLease publicVideoLease() { return null; }

    static boolean publicVideoCurrent(PublicVideoLease lease) { return false; }
}
