/*
 * Receives a peer's live video for one key, decodes it and keeps recent frames as bitmaps.
 * control() checks a request and, for a new key, registers a session, starts a daemon decode
 * thread and schedules a 30 s lease check on the main looper; later requests only renew the lease.
 * The decode thread reads framed packets over HTTP from the peer's live feed path, rebuilds a
 * MediaCodec on each configuration packet and converts output images to pictures. take(), finish()
 * and cancel requests retire the session and mark the key as ended; take() may instead register a
 * consumer that handOff() calls on the main thread once a frame with a high enough timestamp
 * arrives. The session map and waiter fields are guarded by the class lock, and the picture
 * history by its own monitor.
 */
package com.evvevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class SelectedLiveOpening {
    /**
     * Active sessions by key; every access shown runs under the class lock.
     */
    private static final HashMap<String, SelectedLiveOpening> receiving = new HashMap<>();
    /**
     * Keys recently cancelled, taken or finished; control() refuses to start them again while
     * contains() reports them.
     */
    private static final SelectedVideoOpening.EndedSelections ended =
            new SelectedVideoOpening.EndedSelections();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private final String peer;
    private final String key;
    private final boolean wall;
    /**
     * Filled only in wall mode, keeping at most 26 pictures from the last 1.45 s; guarded by its
     * own monitor because the decode thread writes it while take() reads.
     */
    private final ArrayDeque<Picture> recent = new ArrayDeque<>();
    private long expires;
    private volatile Picture latest;
    /**
     * Set by take() when it chooses to wait, and read by handOff() under the class lock.
     */
    private long minimumPts;
    private Consumer<Picture> waiting;
    private volatile long decoded;
    private volatile boolean closed;
    private volatile HttpURLConnection connection;

    private SelectedLiveOpening(String peer, String key, boolean wall) {
        this.peer = peer;
        this.key = key;
        this.wall = wall;
    }

    static synchronized JSONObject control(Context context, String peer, JSONObject o)
            throws Exception {
        String key = o.optString("key");
        // The key must be 32 lowercase hex characters and the installation must match this
        // device's install id.
        if (context == null || !key.matches("[0-9a-f]{32}")
                || !FlexGoDeviceIdentity.installId(context)
                .equals(o.optString("installation"))) {
            return reply(false);
        }
        long now = SystemClock.elapsedRealtime();
        SelectedLiveOpening active = receiving.get(key);
        // A key already held by another host can be neither cancelled nor renewed by this caller.
        if (active != null && !LanIp.sameHost(peer, active.peer)) return reply(false);
        // A cancel records the key as ended even when no session exists, so a later start for the
        // same peer and key is refused.
        if (o.optBoolean("cancel")) {
            ended.remember(peer, key, now);
            if (active != null) active.retire();
            return reply(true);
        }
        if (ended.contains(peer, key, now) || RelayControlServer.advertisedSending()
                || RelayControlServer.wallBusy()
                || !RelayPairing.sameCredential(RelayPeerIdentity.advertisedInvitation(),
                o.optString("invitation"))) {
            return reply(false);
        }
        // Only the first request for a key starts the decoder thread and the lease check.
        if (active == null) {
            active = new SelectedLiveOpening(peer, key, o.optBoolean("wall"));
            receiving.put(key, active);
            Thread decode = new Thread(active::decode,
                    "Muplex-private-live-decoder");
            decode.setDaemon(true);
            decode.start();
            main.postDelayed(active::expire, 30_000);
        }
        // Every accepted request pushes the lease to 30 s from now.
        active.expires = now + 30_000;
        return reply(true);
    }

    private static JSONObject reply(boolean ok) throws JSONException {
        return new JSONObject().put("ok", ok);
    }

    /**
     * Re-posts itself for the remaining time; for example, a lease renewed 20 s after creation
     * ends 50 s after it, so the first check at 30 s waits another 20 000 ms. It stops if the
     * session was replaced or removed.
     */
    private void expire() {
        synchronized (SelectedLiveOpening.class) {
            if (receiving.get(key) != this) return;
            long wait = expires - SystemClock.elapsedRealtime();
            if (wait <= 0) retire();
            else main.postDelayed(this::expire, wait);
        }
    }

    /**
     * A nonzero pts asks for that exact picture in the history; zero takes the latest. Unless the
     * call waits, it retires the session and returns the picture only if it is recent enough.
     */
    static synchronized Picture take(String peer, String key, long pts, long minimumPts,
                                     Consumer<Picture> waiting) {
        SelectedLiveOpening active = receiving.get(key);
        long now = SystemClock.elapsedRealtime();
        if (active == null || !LanIp.sameHost(peer, active.peer)) return null;
        Picture result = active.latest;
        if (pts != 0) {
            synchronized (active.recent) {
                result = null;
                for (Picture candidate : active.recent) {
                    if (candidate.pts == pts) {
                        result = candidate;
                        break;
                    }
                }
            }
        }
        // For example, with minimumPts 5 000 000 and a latest picture at pts 4 900 000, the
        // consumer is stored, null is returned and the session keeps decoding.
        if (pts == 0 && minimumPts > 0 && (result == null || result.pts < minimumPts
                || now - result.at > 450)) {
            active.minimumPts = minimumPts;
            active.waiting = waiting;
            return null;
        }
        ended.remember(peer, key, now);
        active.retire();
        // The latest picture must be under 450 ms old and an exact match under 1 350 ms; an exact
        // match decoded 1 400 ms ago yields null.
        return result != null && now - result.at <= (pts == 0 ? 450 : 1_350)
                ? result : null;
    }

    static synchronized void finish(String peer, String key) {
        SelectedLiveOpening active = receiving.get(key);
        if (active == null || !LanIp.sameHost(peer, active.peer)) return;
        ended.remember(peer, key, SystemClock.elapsedRealtime());
        active.retire();
    }

    /**
     * Runs on the decode thread for each new picture; the consumer is captured before finish()
     * clears it through retire(), then posted to the main thread.
     */
    private void handOff(Picture picture) {
        synchronized (SelectedLiveOpening.class) {
            if (waiting == null || closed || picture.pts < minimumPts) return;
            Consumer<Picture> consumer = waiting;
            finish(peer, key);
            main.post(() -> consumer.accept(picture));
        }
    }

    static synchronized void stop() {
        // Copied to an array because retire() removes entries from the map.
        for (SelectedLiveOpening active : receiving.values().toArray(new SelectedLiveOpening[0])) {
            active.retire();
        }
    }

    static synchronized void dump(PrintWriter writer) {
        long frames = 0;
        long newest = 0;
        for (SelectedLiveOpening active : receiving.values()) {
            frames += active.decoded;
            Picture picture = active.latest;
            if (picture != null) newest = Math.max(newest, picture.pts);
        }
        writer.println("FlexGo private_live active=" + receiving.size()
                + " decoded=" + frames + " latest_source_us=" + newest);
    }

    /**
     * Every caller shown holds the class lock. Setting closed first stops the decode and drain
     * loops, remove(key, this) leaves a newer session for the same key in place, and the
     * disconnect runs on its own thread so the lock holder, possibly the main thread, does not
     * wait on the network close.
     */
    private void retire() {
        closed = true;
        receiving.remove(key, this);
        latest = null;
        waiting = null;
        synchronized (recent) {
            recent.clear();
        }
        HttpURLConnection active = connection;
        if (active != null) {
            Thread close = new Thread(active::disconnect, "Muplex-close-live-opening");
            close.setDaemon(true);
            close.start();
        }
    }

    /**
     * Any exception or out-of-memory error ends the session quietly; the finally block releases
     * the codec and retires the session if it is still registered.
     */
    private void decode() {
        MediaCodec codec = null;
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(
                    "http://" + LanIp.authority(peer, 48810) + SelectedLiveFeed.PATH
                            + '/' + key).openConnection(Proxy.NO_PROXY);
            // Stored before the request is made so retire() can disconnect it while it is still
            // connecting.
            connection = http;
            http.setInstanceFollowRedirects(false);
            http.setUseCaches(false);
            http.setConnectTimeout(1_600);
            http.setReadTimeout(3_500);
            // Rechecks closed because the session can be retired while the connection is set up.
            if (closed || http.getResponseCode() != 200) return;
            try (BufferedInputStream input = new BufferedInputStream(
                    http.getInputStream(), 65_536)) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (!closed) {
                    Wire.Packet packet = Wire.read(input);
                    // Packet type 3 carries the decoder configuration, type 4 an access unit.
                    if (packet.type == Wire.CONFIG) {
                        // A new configuration packet replaces the decoder entirely rather than
                        // reconfiguring it.
                        if (codec != null) codec.release();
                        JSONObject config = packet.json();
                        MediaFormat format = MediaFormat.createVideoFormat("video/avc",
                                config.getInt("width"), config.getInt("height"));
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(
                                Base64.decode(config.getString("csd0"), Base64.DEFAULT)));
                        if (config.has("csd1")) format.setByteBuffer("csd-1",
                                ByteBuffer.wrap(Base64.decode(config.getString("csd1"),
                                        Base64.DEFAULT)));
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                                MediaCodecInfo.CodecCapabilities
                                        .COLOR_FormatYUV420Flexible);
                        codec = MediaCodec.createDecoderByType("video/avc");
                        codec.configure(format, null, null, 0);
                        codec.start();
                    } else if (packet.type == Wire.VIDEO && codec != null) {
                        int index;
                        // Output is drained between attempts so a decoder with full output buffers
                        // can free input buffers; each attempt waits up to 10 ms.
                        do {
                            drain(codec, info);
                            index = codec.dequeueInputBuffer(10_000);
                        } while (index < 0 && !closed);
                        if (closed) return;
                        ByteBuffer buffer = codec.getInputBuffer(index);
                        // A payload larger than the input buffer ends the session through the
                        // catch below.
                        if (buffer == null || buffer.capacity() < packet.payload.length) {
                            throw new IOException("Private decoder input unavailable");
                        }
                        ((Buffer) buffer).clear();
                        buffer.put(packet.payload);
                        codec.queueInputBuffer(index, 0, packet.payload.length,
                                packet.timestampUs, 0);
                        drain(codec, info);
                    }
                }
            }
        } catch (Exception | OutOfMemoryError ignored) {
        } finally {
            if (codec != null) {
                try {
                    codec.release();
                } catch (RuntimeException ignored) {
                }
            }
            if (connection != null) connection.disconnect();
            synchronized (SelectedLiveOpening.class) {
                if (receiving.get(key) == this) retire();
            }
        }
    }

    /**
     * Takes every output buffer that is ready without waiting. Outside wall mode, frames less than
     * 60 ms after the latest picture are skipped: with latest at 1 000 000 µs, 1 040 000 is
     * dropped and 1 060 000 kept. The finally block releases each buffer, including after
     * continue.
     */
    private void drain(MediaCodec codec, MediaCodec.BufferInfo info) {
        while (!closed) {
            int output = codec.dequeueOutputBuffer(info, 0);
            if (output < 0) return;
            try {
                if (info.size == 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    continue;
                }
                Picture previous = latest;
                if (!wall && previous != null
                        && info.presentationTimeUs - previous.pts < 60_000) {
                    continue;
                }
                Image image = codec.getOutputImage(output);
                if (image != null) try {
                    Rect crop = image.getCropRect();
                    Image.Plane[] planes = image.getPlanes();
                    // Only three-plane images are converted; others are skipped but still
                    // released.
                    if (planes.length != 3) continue;
                    MediaFormat format = codec.getOutputFormat(output);
                    // Missing color keys default to BT.709 and limited range.
                    int standard = format.containsKey(MediaFormat.KEY_COLOR_STANDARD)
                            ? format.getInteger(MediaFormat.KEY_COLOR_STANDARD)
                            : MediaFormat.COLOR_STANDARD_BT709;
                    int range = format.containsKey(MediaFormat.KEY_COLOR_RANGE)
                            ? format.getInteger(MediaFormat.KEY_COLOR_RANGE)
                            : MediaFormat.COLOR_RANGE_LIMITED;
                    int matrix = standard == MediaFormat.COLOR_STANDARD_BT2020
                            ? FlexGoYuv420.BT2020 : standard == MediaFormat.COLOR_STANDARD_BT601_PAL
                            || standard == MediaFormat.COLOR_STANDARD_BT601_NTSC
                            ? FlexGoYuv420.BT601 : FlexGoYuv420.BT709;
                    // Wall mode passes 384 to the sampler instead of 640.
                    FlexGoYuv420.Rgb rgb = FlexGoYuv420.sample(
                            plane(planes[0]), plane(planes[1]), plane(planes[2]),
                            image.getWidth(), image.getHeight(), crop.left, crop.top,
                            crop.right, crop.bottom, wall ? 384 : 640, matrix,
                            range == MediaFormat.COLOR_RANGE_FULL ? FlexGoYuv420.FULL : FlexGoYuv420.LIMITED);
                    Picture picture = new Picture(
                            Bitmap.createBitmap(rgb.argb, rgb.width, rgb.height,
                                    Bitmap.Config.ARGB_8888), info.presentationTimeUs);
                    // Rechecked after the conversion because the session may have been retired
                    // meanwhile, and a picture should not be published into it.
                    if (closed) return;
                    decoded++;
                    latest = picture;
                    handOff(picture);
                    // For example, a picture stamped 10 000 ms drops entries stamped before 8 550
                    // ms, then trims to 26.
                    if (wall) synchronized (recent) {
                        if (closed) return;
                        recent.addLast(picture);
                        while (recent.size() > 26
                                || recent.peekFirst().at < picture.at - 1_450) {
                            recent.removeFirst();
                        }
                    }
                } finally {
                    // The image is closed before its output buffer is released in the outer
                    // finally.
                    image.close();
                }
            } finally {
                codec.releaseOutputBuffer(output, false);
            }
        }
    }

    private static FlexGoYuv420.Plane plane(Image.Plane plane) {
        return new FlexGoYuv420.Plane(plane.getBuffer(),
                plane.getRowStride(), plane.getPixelStride());
    }

    /**
     * at records elapsedRealtime when the picture was built; take() and the history trim use it
     * for freshness.
     */
    static final class Picture {
        final Bitmap bitmap;
        final long pts;
        final long at;

        Picture(Bitmap bitmap, long pts) {
            this.bitmap = bitmap;
            this.pts = pts;
            at = SystemClock.elapsedRealtime();
        }
    }
}
