/*
 * Reads cast session status JSON, whose targets array holds one object per receiver with state,
 * reason, address and playback fields. It answers whether playback has begun, whether startup has
 * settled, and whether the source is shutting down. Failure is judged by CastRetryPolicy.failed,
 * and targets whose reason is USER_LEFT count as departed rather than failed.
 */
package com.evvevel.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class CastPlaybackStatus {
    /**
     * A null status or missing state reads as empty and is not ending.
     */
    static boolean sourceEnding(JSONObject status) {
        String state = status == null ? "" : status.optString("state");
        return "CLOSED".equals(state) || "FAILED".equals(state)
                || "STOPPING".equals(state)
                || "STOP_REQUESTED".equals(state)
                || "FINALIZING".equals(state)
                || "CLEANUP_UNKNOWN".equals(state);
    }


    static boolean hasPlayback(JSONObject status) {
        JSONArray targets = status == null ? null : status.optJSONArray("targets");
        if (targets == null) return false;
        for (int i = 0; i < targets.length(); i++) {
            JSONObject target = targets.optJSONObject(i);
            if (target != null && targetHasPlayback(target)) return true;
        }
        return false;
    }

    /**
     * Settled once any target plays, or when the array holds exactly targetCount entries and each
     * has left or failed; a null entry or a count mismatch means still starting.
     */
    static boolean startupSettled(JSONObject status, int targetCount) {
        if (hasPlayback(status)) return true;
        JSONArray targets = status == null ? null : status.optJSONArray("targets");
        if (targets == null || targetCount <= 0 || targets.length() != targetCount) return false;
        for (int i = 0; i < targets.length(); i++) {
            JSONObject target = targets.optJSONObject(i);
            if (target == null) return false;
            if (!left(target)
                    && !CastRetryPolicy.failed(target.optString("state"))) return false;
        }
        return true;
    }

    /**
     * Failed states rule out playback first; otherwise video_playing, a loaded image, or a viewer
     * in state playing that started visible or has rendered outputs counts.
     */
    static boolean targetHasPlayback(JSONObject target) {
        if (target == null) return false;
        String state = target.optString("state");
        if (CastRetryPolicy.failed(state)) return false;
        if (target.optBoolean("video_playing")
                || "IMAGE_LOADED".equals(state)) return true;
        JSONObject viewer = target.optJSONObject("viewer");
        return viewer != null
                && "playing".equals(viewer.optString("state"))
                && (Boolean.TRUE.equals(viewer.opt("started_visible"))
                || positiveCounter(viewer.opt("rendered_outputs")));
    }


    /**
     * Only integral JSON numbers count: 3 passes, but 3.0 or "3" does not.
     */
    private static boolean positiveCounter(Object value) {
        return (value instanceof Long || value instanceof Integer)
                && ((Number) value).longValue() > 0;
    }

    /**
     * Addresses of failed targets that have not left, in array order; targets without an address
     * are skipped.
     */
    static List<String> failures(JSONObject status) {
        List<String> result = new ArrayList<>();
        JSONArray targets = status == null ? null : status.optJSONArray("targets");
        if (targets != null) {
            for (int i = 0; i < targets.length(); i++) {
                JSONObject target = targets.optJSONObject(i);
                if (target != null && !left(target)
                        && CastRetryPolicy.failed(target.optString("state"))
                        && !target.optString("address").isEmpty()) {
                    result.add(target.optString("address"));
                }
            }
        }
        return result;
    }

    static boolean left(JSONObject target) {
        return target != null && "USER_LEFT".equals(target.optString("reason"));
    }

    /**
     * Gives 180 during the initial window while nothing has failed, else the regular interval;
     * e.g. elapsed 500 with window 2000 gives 180.
     */
    static long observationInterval(
            long elapsedMillis,
            long initialWindowMillis,
            boolean hasFailures,
            long regularIntervalMillis
    ) {
        if (!hasFailures && elapsedMillis < initialWindowMillis) return 180;
        return regularIntervalMillis;
    }

    private CastPlaybackStatus() {
    }
}
