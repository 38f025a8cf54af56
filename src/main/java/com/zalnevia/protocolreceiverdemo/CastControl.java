/*
 * Serves the Cast control messages of one controller connection. `request` parses a JSON envelope
 * and `dispatch` routes it by namespace (`local`, `RECEIVER`, `MEDIA`) and destination, answering
 * with `RECEIVER_STATUS`, `MEDIA_STATUS` or error replies. At most one app (`DEFAULT` or `MIRROR`)
 * is launched at a time, with its session id, transport id and lease. Media playback goes through
 * `DemoPlayer`, and only after `Sessions` grants the `CAST` kind for that lease. Every state
 * change calls `changed`, so the owner can drain `revision` and learn that status moved.
 */
package com.zalnevia.protocolreceiverdemo;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CastControl {

    static final String RECEIVER = "urn:x-cast:com.google.cast.receiver";
    static final String MEDIA = "urn:x-cast:com.google.cast.media";
    static final String WEBRTC = "urn:x-cast:com.google.cast.webrtc";
    static final String DEFAULT = "CC1AD845";
    static final String MIRROR = "0F5096E8";

    /**
     * Starts at 1, so a new control counts as changed; the owner takes the pending count with
     * `getAndSet(0)`.
     */
    final AtomicLong revision = new AtomicLong(1);
    /**
     * Set by a local `CLOSED` message; the owner then removes and closes this control.
     */
    boolean disconnected;
    private final long controller;
    private final Sessions sessions;
    private final DemoPlayer player;
    private final ReceiverVolume volume;
    private int launches, mediaId;
    private String app = "", appSession = "", appTransport = "", lease = "";
    private String idleReason = "FINISHED";
    /**
     * -1 means no connection owns mirroring or media; real connection handles are compared against
     * these.
     */
    private long mirrorClient = -1, mediaClient = -1;
    private JSONObject currentMedia;

    CastControl(Sessions sessions, DemoPlayer player, ReceiverVolume volume, long controller) {
        this.sessions = sessions;
        this.player = player;
        this.volume = volume;
        this.controller = controller;
    }

    void changed() {
        revision.incrementAndGet();
    }

    /**
     * Returns null for malformed JSON, a missing `body` object, an `IllegalArgumentException`, or
     * a message that needs no reply.
     */
    byte[] request(long controller, byte[] body) {
        return Sessions.onMain(() -> {
            try {
                JSONObject envelope = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject message = envelope.getJSONObject("body");
                JSONObject response = dispatch(controller, envelope.optString("ns"), envelope.optString("dst"), message);
                return response == null ? null : response.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException | IllegalArgumentException error) {
                return null;
            }
        });
    }

    /**
     * Lists at most the one launched app, advertising `WEBRTC` for mirroring and `MEDIA`
     * otherwise; volume is kept as 0–100 and sent as a fraction, e.g. 40 becomes 0.4.
     */
    private JSONObject receiver(int id) throws JSONException {
        JSONArray applications = new JSONArray();
        if (!app.isEmpty()) {
            applications.put(new JSONObject()
                    .put("appId", app)
                    .put("sessionId", appSession)
                    .put("transportId", appTransport)
                    .put("displayName", MIRROR.equals(app) ? "Chrome Mirroring" : "Default Media Receiver")
                    .put("isIdleScreen", false)
                    .put("namespaces", new JSONArray().put(new JSONObject().put("name",
                            MIRROR.equals(app) ? WEBRTC : MEDIA))));
        }
        JSONObject status = new JSONObject()
                .put("applications", applications)
                .put("isActiveInput", true)
                .put("volume", new JSONObject().put("level", volume.level() / 100.0).put("muted", volume.muted())
                        .put("controlType", "master"));
        return reply("RECEIVER_STATUS", id).put("status", status);
    }

    private JSONObject media(int id) throws JSONException {
        JSONArray statuses = new JSONArray();
        if (currentMedia != null) {
            // The player's state is only reported while the player serves `CAST`; if another
            // session kind owns it, this media shows as `IDLE`.
            String state = player.kind == Sessions.Kind.CAST ? switch (player.state) {
                case "PLAYING" -> "PLAYING";
                case "TRANSITIONING" -> "BUFFERING";
                case "PAUSED_PLAYBACK" -> "PAUSED";
                default -> "IDLE";
            } : "IDLE";
            JSONObject status = new JSONObject()
                    .put("mediaSessionId", mediaId).put("playbackRate", 1).put("supportedMediaCommands", 15)
                    .put("media", currentMedia).put("playerState", state)
                    .put("currentTime", player.kind == Sessions.Kind.CAST ? player.position / 1000.0 : 0)
                    .put("volume", new JSONObject().put("level", volume.level() / 100.0).put("muted", volume.muted()));
            // A non-empty player error overrides the stored reason (`FINISHED` or `CANCELLED`)
            // with `ERROR`.
            if (state.equals("IDLE")) status.put("idleReason", player.error.isEmpty() ? idleReason : "ERROR");
            statuses.put(status);
        }
        return reply("MEDIA_STATUS", id).put("status", statuses);
    }

    private static JSONObject reply(String type, int id) throws JSONException {
        return new JSONObject().put("type", type).put("requestId", id);
    }

    private static boolean supported(String application) {
        return MIRROR.equals(application) || DEFAULT.equals(application);
    }

    private void setVolume(JSONObject next) {
        if (next == null) return;
        changed();
        // A level of 0.35 becomes 35; a non-numeric level falls back to the current level, so it
        // stays unchanged.
        if (next.has("level")) volume.level((int) Math.round(next.optDouble("level", volume.level() / 100.0) * 100));
        if (next.has("muted")) volume.muted(next.optBoolean("muted"));
    }

    private JSONObject dispatch(long connection, String namespace, String destination, JSONObject body) throws JSONException {
        // A missing `requestId` or `type` yields 0 or "", and an empty type matches no case below.
        int id = body.optInt("requestId");
        String type = body.optString("type");
        if (namespace.equals("local")) {
            if (type.equals("CLOSED")) {
                disconnected = true;
                // Closing the connection that launched mirroring stops the app, while a media
                // owner only gives up ownership so another connection can load.
                if (mirrorClient == connection && MIRROR.equals(app)) stopApp();
                if (mediaClient == connection) mediaClient = -1;
            }
            if (type.equals("OFFER")) {
                // `OFFER` succeeds only from the mirroring launcher, to its transport id, and only
                // if `Sessions` grants the `CAST` lease.
                boolean ok = MIRROR.equals(app) && mirrorClient == connection && destination.equals(appTransport)
                        && sessions.claim(Sessions.Kind.CAST, lease);
                return new JSONObject().put("ok", ok);
            }
            return null;
        }

        if (namespace.equals(RECEIVER)) {
            if (!destination.equals("receiver-0")) return null;
            switch (type) {
                case "GET_STATUS" -> { return receiver(id); }
                case "SET_VOLUME" -> { setVolume(body.optJSONObject("volume")); return receiver(id); }
                case "GET_APP_AVAILABILITY" -> {
                    JSONObject availability = new JSONObject();
                    JSONArray ids = body.optJSONArray("appId");
                    if (ids != null) for (int i = 0; i < ids.length(); ++i) {
                        String app = ids.optString(i);
                        availability.put(app, supported(app) ? "APP_AVAILABLE" : "APP_UNAVAILABLE");
                    }
                    return reply(type, id).put("availability", availability);
                }
                case "LAUNCH" -> {
                    String requested = body.optString("appId");
                    if (!supported(requested)) return reply("LAUNCH_ERROR", id).put("reason", "NOT_FOUND");
                    // `BUSY` when another session kind is active, or when `CAST` is active but a
                    // different app is requested.
                    if (sessions.active() != null && (!requested.equals(app) || sessions.active() != Sessions.Kind.CAST))
                        return reply("LAUNCH_ERROR", id).put("reason", "BUSY");
                    // Relaunch for a different app, or for mirroring that is idle and requested by
                    // a new connection; otherwise the same app keeps its existing ids.
                    if (!requested.equals(app)
                            || MIRROR.equals(app) && sessions.active() == null && mirrorClient != connection) {
                        stopApp();
                        app = requested;
                        // With controller 7 on the third launch: "session-7-3", "media-7-3" and
                        // lease "cast-session-7-3".
                        appSession = "session-" + controller + "-" + ++launches;
                        appTransport = (MIRROR.equals(app) ? "mirroring-" : "media-") + controller + "-" + launches;
                        mirrorClient = MIRROR.equals(app) ? connection : -1;
                        lease = "cast-" + appSession;
                    }
                    changed();
                    return receiver(id);
                }
                case "STOP" -> {
                    // A missing `sessionId` defaults to the current one; mirroring can only be
                    // stopped by the connection that launched it.
                    if (!app.isEmpty() && body.optString("sessionId", appSession).equals(appSession)
                            && (!MIRROR.equals(app) || mirrorClient == connection)) stopApp();
                    return receiver(id);
                }
                default -> { return null; }
            }
        }

        // Media messages are handled only while the default app runs and are addressed to its
        // transport.
        if (!MEDIA.equals(namespace) || !DEFAULT.equals(app) || !destination.equals(appTransport)) return null;
        if ("GET_STATUS".equals(type)) return media(id);
        if ("LOAD".equals(type)) {
            JSONObject media = body.optJSONObject("media");
            // `contentUrl` is preferred and `contentId` is the fallback; the URL must be `http` or
            // `https` with a host.
            String url = media == null ? "" : media.optString("contentUrl", media.optString("contentId"));
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (uri.getHost() == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
                return reply("LOAD_FAILED", id);
            // While `CAST` is active, a second connection cannot take over media that another
            // connection loaded.
            if (sessions.active() == Sessions.Kind.CAST && mediaClient >= 0 && mediaClient != connection)
                return reply("LOAD_FAILED", id).put("reason", "BUSY");
            if (!sessions.claim(Sessions.Kind.CAST, lease)) return reply("LOAD_FAILED", id).put("reason", "BUSY");
            mediaClient = connection;
            currentMedia = media;
            ++mediaId;
            idleReason = "FINISHED";
            player.load(Sessions.Kind.CAST, lease, url, media.optString("contentType"));
            // Playback starts and is paused again when autoplay is false; `currentTime` is in
            // seconds, e.g. 12.5 seeks to 12500 ms.
            player.play();
            if (!body.optBoolean("autoplay", true)) player.pause();
            int position = (int) (body.optDouble("currentTime", 0) * 1000);
            if (position > 0) player.seek(position);
            return media(id);
        }
        // A missing `mediaSessionId` means the current one; stale ids are rejected, as are cases
        // where the player or lease has passed to another session.
        if (currentMedia == null || body.optInt("mediaSessionId", mediaId) != mediaId
                || player.kind != Sessions.Kind.CAST || !sessions.controls(Sessions.Kind.CAST, lease))
            return reply("INVALID_REQUEST", id).put("reason", "INVALID_MEDIA_SESSION_ID");
        switch (type) {
            case "PLAY" -> { if (sessions.claim(Sessions.Kind.CAST, lease)) player.play(); }
            case "PAUSE" -> player.pause();
            // Negative times clamp to 0 before the seconds-to-milliseconds conversion.
            case "SEEK" -> player.seek((int) (Math.max(0, body.optDouble("currentTime", 0)) * 1000));
            case "STOP" -> { idleReason = "CANCELLED"; player.stop(true); }
            case "SET_VOLUME" -> setVolume(body.optJSONObject("volume"));
            default -> { return reply("INVALID_REQUEST", id); }
        }
        return media(id);
    }

    void stopApp() {
        // Stops the player and releases the lease only if this control still holds `CAST`; local
        // app state is cleared either way.
        if (!app.isEmpty() && sessions.active() == Sessions.Kind.CAST && sessions.controls(Sessions.Kind.CAST, lease)) {
            if (DEFAULT.equals(app) && player.kind == Sessions.Kind.CAST) player.stop(true);
            sessions.release(Sessions.Kind.CAST, lease);
        }
        changed();
        app = "";
        appSession = "";
        appTransport = "";
        currentMedia = null;
        mirrorClient = -1;
        mediaClient = -1;
    }
}
