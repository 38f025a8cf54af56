/*
 * Plays one media item at a time for the receiver, either by downloading and decoding an image on
 * a single background thread or by handing the URI to a MediaPlayer that renders on the supplied
 * video output. The volatile fields form the visible playback state, and the listener is told
 * whenever they change. load sets up an item, play prepares or resumes it, and stop or a failure
 * releases it and reports which session ended. Every discard bumps a generation counter, and
 * MediaPlayer callbacks compare against the current player, so results from earlier items are
 * ignored. Image results and position polling run on the main looper.
 */
package com.zalnevia.protocolreceiverdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

final class DemoPlayer implements AutoCloseable {
    /**
     * changed follows any visible state change; ended reports the kind and sender of the item that
     * stopped, only when stop is asked to notify.
     */
    interface Listener { void changed(); void ended(Sessions.Kind kind, String sender); }

    private final Context context;
    private final Supplier<VideoOutput> output;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so image downloads run one at a time; close interrupts it with shutdownNow.
     */
    private final ExecutorService images = Executors.newSingleThreadExecutor();
    private MediaPlayer player;
    private float gain;
    private int pendingSeek;
    /**
     * Incremented by every discard; image results carrying an older id are dropped.
     */
    private int generation;
    /**
     * playRequested remembers a play call made during preparation, so the prepared callback can
     * start playback.
     */
    private boolean prepared, playRequested, audioAnnounced;
    boolean audioOnly;
    /**
     * State strings used here are NO_MEDIA_PRESENT, STOPPED, TRANSITIONING, PLAYING and
     * PAUSED_PLAYBACK.
     */
    volatile String uri = "", mime = "", state = "NO_MEDIA_PRESENT", error = "";
    volatile String sender;
    volatile int duration, position;
    volatile Sessions.Kind kind;
    volatile Bitmap image;

    DemoPlayer(Context context, Supplier<VideoOutput> output, Listener listener) {
        this.context = context;
        this.output = output;
        this.listener = listener;
    }

    /**
     * Releases any previous player without reporting it as ended, and does not start playback.
     */
    void load(Sessions.Kind source, String receivedSender, String contentUri, String contentMime) {
        discard();
        kind = source;
        sender = receivedSender;
        uri = contentUri;
        mime = contentMime == null ? "" : contentMime;
        state = "STOPPED";
        error = "";
        listener.changed();
    }

    void play() {
        // Throws when nothing is loaded.
        if (uri.isEmpty()) throw new IllegalStateException("\u8bf7\u5148\u9009\u62e9\u5a92\u4f53");
        playRequested = true;
        if (prepared) {
            if (player != null) player.start();
            state = "PLAYING";
            listener.changed();
            return;
        }
        // Prevents a second prepare or download while one is already in progress.
        if (player != null || "TRANSITIONING".equals(state)) return;
        state = "TRANSITIONING";
        listener.changed();
        String path = Uri.parse(uri).getPath();
        // Example: a path "/a.JPG" matches after lowercasing, and so does any MIME type starting
        // with "image/", regardless of the path.
        boolean image = mime.toLowerCase(Locale.ROOT).startsWith("image/")
            || path != null && path.toLowerCase(Locale.ROOT).matches(".*\\.(jpg|jpeg|png|webp)$");
        if (image) {
            // Captures the generation and URI so the background task can tell whether its result
            // is stale.
            int id = generation;
            String requested = uri;
            images.execute(() -> decodeImage(requested, id));
            return;
        }
        MediaPlayer local = new MediaPlayer();
        // Stored before any callback can fire, so callbacks can compare their MediaPlayer with
        // player.
        player = local;
        try {
            local.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
            local.setVolume(gain, gain);
            local.setSurface(output.get().surface());
            local.setOnVideoSizeChangedListener((media, width, height) -> {
                if (player == media) output.get().size(width, height);
            });
            local.setOnPreparedListener(media -> {
                if (player != media) return;
                prepared = true;
                // Starts as audio-only and is cleared if any track is video.
                audioOnly = true;
                for (MediaPlayer.TrackInfo track : media.getTrackInfo()) {
                    if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO)
                        audioOnly = false;
                }
                duration = Math.max(0, media.getDuration());
                // Applies a seek requested before preparation; a pending value of 0 needs no seek.
                if (pendingSeek > 0) media.seekTo(pendingSeek, MediaPlayer.SEEK_CLOSEST);
                if (playRequested) media.start();
                state = playRequested ? "PLAYING" : "PAUSED_PLAYBACK";
                listener.changed();
                main.removeCallbacks(poll);
                main.post(poll);
            });
            local.setOnErrorListener((media, what, extra) -> {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                if (player == media) failed("\u65e0\u6cd5\u64ad\u653e\u8fd9\u4e2a\u5a92\u4f53\uff0c\u8bf7\u68c0\u67e5\u5730\u5740\u6216\u6587\u4ef6\u683c\u5f0f");
                Log.w("ProtocolDemo", "MEDIA_ERROR " + what + '/' + extra);
                return true;
            });
            local.setOnCompletionListener(media -> {
                // Setting position to duration makes the final reported position the end;
                // stop(true) then reports the session as ended.
                if (player == media) { position = duration; stop(true); }
            });
            local.setDataSource(uri);
            local.prepareAsync();
        } catch (Exception error) {
            Log.w("ProtocolDemo", "MEDIA_OPEN_FAILED", error);
            failed("\u65e0\u6cd5\u6253\u5f00\u5a92\u4f53\uff0c\u8bf7\u68c0\u67e5\u53d1\u9001\u8bbe\u5907\u662f\u5426\u4ecd\u7136\u5728\u7ebf");
        }
    }

    /**
     * The stored gain is also applied to any player created later in play.
     */
    void gain(float volume) { gain = volume; if (player != null) player.setVolume(volume, volume); }

    void pause() {
        playRequested = false;
        // Before preparation this only clears playRequested, so the prepared callback will not
        // start playback.
        if (prepared && player != null && player.isPlaying()) player.pause();
        state = "PAUSED_PLAYBACK";
        listener.changed();
    }

    void seek(int milliseconds) {
        // Negative values clamp to 0; before preparation the value waits in pendingSeek.
        pendingSeek = Math.max(0, milliseconds);
        if (player != null && prepared) player.seekTo(pendingSeek, MediaPlayer.SEEK_CLOSEST);
        position = pendingSeek;
        listener.changed();
    }

    void stop(boolean notify) {
        Sessions.Kind ended = kind;
        String endedSender = sender;
        discard();
        // With a URI still loaded the state is STOPPED, so the item can be played again; after
        // close clears the URI it becomes NO_MEDIA_PRESENT.
        state = uri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED";
        listener.changed();
        if (notify && ended != null) listener.ended(ended, endedSender);
    }

    private void decodeImage(String requested, int id) {
        File temporary = null;
        HttpURLConnection connection = null;
        try {
            // Downloads into a cache file that the finally block always deletes.
            temporary = File.createTempFile("receiver-image-", null, context.getCacheDir());
            connection = (HttpURLConnection) new URL(requested).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // An interrupt from shutdownNow abandons the download without posting any
                    // result.
                    if (Thread.currentThread().isInterrupted()) return;
                    output.write(buffer, 0, read);
                }
            }
            Bitmap decoded;
            if (Build.VERSION.SDK_INT < 28) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(temporary.getPath(), options);
                int size = Math.max(options.outWidth, options.outHeight);
                options.inJustDecodeBounds = false;
                // BitmapFactory rounds the sample size down to a power of two, so it doubles until
                // the longest side fits 4096 px.
                options.inSampleSize = 1;
                while (size / options.inSampleSize > 4096) options.inSampleSize *= 2;
                decoded = BitmapFactory.decodeFile(temporary.getPath(), options);
            } else {
                decoded = ImageDecoder.decodeBitmap(ImageDecoder.createSource(temporary),
                    (decoder, info, source) -> {
                        int size = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
                        // Example: a longest side of 10000 px gives (10000 + 4095) / 4096 = 3,
                        // which decodes to about 3334 px.
                        if (size > 4096) decoder.setTargetSampleSize((size + 4095) / 4096);
                    });
            }
            if (decoded == null) throw new IOException("Image decode failed");
            Bitmap ready = decoded;
            main.post(() -> {
                // Dropped if load, stop or close ran since the download started.
                if (id != generation) return;
                image = ready;
                prepared = true;
                state = playRequested ? "PLAYING" : "PAUSED_PLAYBACK";
                listener.changed();
            });
        } catch (Exception error) {
            main.post(() -> {
                if (id == generation) failed("\u56fe\u7247\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u6587\u4ef6\u548c\u7f51\u7edc");
            });
        } finally {
            if (connection != null) connection.disconnect();
            if (temporary != null) temporary.delete();
        }
    }

    private void failed(String message) { error = message; stop(true); }
    /**
     * Reads the position every 250 ms while prepared, and stops when discard removes the callback
     * or the player throws. For audio-only media it sends one extra change once the position
     * passes 0.
     */
    private final Runnable poll = new Runnable() { @Override public void run() {
        if (player == null || !prepared) return;
        try {
            position = player.getCurrentPosition();
            if (audioOnly && !audioAnnounced && position > 0) {
                audioAnnounced = true;
                listener.changed();
            }
        } catch (IllegalStateException ignored) { return; }
        main.postDelayed(this, 250);
    }};
    /**
     * Invalidates pending work, releases the player and resets per-item flags; uri, kind, sender
     * and state are left for callers to set.
     */
    private void discard() {
        generation++;
        main.removeCallbacks(poll);
        if (player != null) {
            player.release();
            player = null;
        }
        audioAnnounced = false;
        audioOnly = prepared = playRequested = false;
        image = null;
        pendingSeek = duration = position = 0;
    }
    @Override public void close() {
        discard();
        uri = "";
        kind = null;
        images.shutdownNow();
    }
}
