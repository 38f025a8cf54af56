/*
 * Builds one JSON diagnostics report from up to five optional snapshot objects: a source, a
 * receiver list, a single receiver, file-device info and a file. project turns each snapshot whose
 * "active" flag is a true Boolean into a row through row and copyNumber, and collects peer host
 * strings into a set so distinct devices can be counted. That count is published only when every
 * contributing snapshot could name its peers; otherwise it is null. Every numeric field passes
 * through number, which maps non-numbers, non-finite and negative values to -1, so copyNumber
 * writes null for them.
 */
package com.evvevel.app;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Projects diagnostic snapshots into rows of selected fields, marking absent
 * or invalid values null.
 */
final class AdvancedDiagnosticsMetrics {
    private AdvancedDiagnosticsMetrics() {}

    /**
     * Rows are added in a fixed order: source, listed receivers by position, the single receiver,
     * fileDevices, then file. A JSONException before the final puts leaves out empty, because out
     * is filled only at the end.
     */
    static JSONObject project(JSONObject source, JSONArray receivers,
                              JSONObject receiver, JSONObject file,
                              JSONObject fileDevices) {
        JSONObject out = new JSONObject();
        JSONArray rows = new JSONArray();
        Set<String> devices = new HashSet<>();
        // Starts true and is ANDed once per active snapshot; a single receiver with an empty host
        // makes it false, so devices becomes null even if the set holds entries.
        boolean complete = true;
        try {
            if (active(source)) {
                JSONObject row = row("source", source);
                for (String key : new String[]{"queue_frames", "dropped_frames",
                        "sent_frames", "requested_video_kbps", "measured_video_kbps"}) {
                    copyNumber(source, row, key, false);
                }
                rows.put(row);
                addHosts(devices, source.optJSONArray("hosts"));
                // The source counts as complete unless devices_known is exactly Boolean.FALSE, so
                // a missing or non-boolean value keeps it true, whereas file and fileDevices
                // require exactly Boolean.TRUE.
                complete &= source.opt("devices_known") != Boolean.FALSE;
            }
            if (receivers != null) {
                for (int i = 0; i < receivers.length(); i++) {
                    JSONObject r = receivers.optJSONObject(i);
                    if (active(r)) {
                        // The index is 1-based (i = 0 gives index 1); null or non-object entries
                        // fail active and are skipped without a row.
                        rows.put(row("receiver", r).put("index", i + 1));
                        String host = r.optString("host", "");
                        addHost(devices, host);
                        complete &= !host.isEmpty();
                    }
                }
            }
            if (active(receiver)) {
                rows.put(row("receiver", receiver));
                String host = receiver.optString("host", "");
                addHost(devices, host);
                complete &= !host.isEmpty();
            }
            if (active(fileDevices)) {
                JSONObject row = row("file", fileDevices);
                // row has already copied fps and kbps from the snapshot; these puts overwrite
                // them, so file rows always report null rates.
                row.put("fps", JSONObject.NULL).put("kbps", JSONObject.NULL);
                copyNumber(fileDevices, row, "playing_devices", false);
                rows.put(row);
                addHosts(devices, fileDevices.optJSONArray("hosts"));
                complete &= fileDevices.opt("devices_known") == Boolean.TRUE;
            }
            if (active(file)) {
                JSONObject row = row("file", file);
                copyNumber(file, row, "position_ms", false);
                if (file.opt("playing") instanceof Boolean) {
                    row.put("playing", file.getBoolean("playing"));
                }
                row.put("fps", JSONObject.NULL).put("kbps", JSONObject.NULL);
                rows.put(row);
                complete &= file.opt("devices_known") == Boolean.TRUE;
            }
            // With hosts {"a", "b"} and complete true, devices is 2; idle is true only when no
            // snapshot produced a row.
            out.put("schema", "flexgo-advanced-diagnostics/1")
                    .put("rows", rows)
                    .put("devices", complete ? devices.size() : JSONObject.NULL)
                    .put("idle", rows.length() == 0)
                    .put("scope", "APP_SCALARS_NOT_PHYSICAL_PANEL_LATENCY")
                    .put("metric_scopes", new JSONObject()
                            .put("snapshot", "BEST_EFFORT_NON_ATOMIC_ONE_SECOND_UI_READ")
                            .put("source_fps", "ScreenEncoder.onPerformance encoded output window; not configured FPS")
                            .put("source_kbps", "TCP application bytes written across all current sockets, including protocol control and relay links")
                            .put("source_requested_video_kbps", "ScreenEncoder.onQuality configured request; not measured output")
                            .put("source_measured_video_kbps", "ScreenEncoder.onPerformance encoded payload window")
                            .put("source_resolution", "ScreenEncoder.onQuality configured encoded geometry")
                            .put("source_queue_frames", "Queued video units summed across current TCP sockets")
                            .put("source_dropped_frames", "Current TCP queues' unsent drops; not end-to-end loss or a lifetime counter")
                            .put("source_sent_frames", "Completed socket writes of video units, including one copy per link")
                            .put("receiver_fps", "Changed buffer timestamps in a visible TextureView, 1 s; no panel scanout or pixel change measurement")
                            .put("receiver_receive_fps", "Complete accepted TCP video units, 2 s")
                            .put("receiver_codec_fps", "MediaCodec render callback observations, 2 s")
                            .put("receiver_kbps", "Accepted media application bytes, 2 s; TCP VIDEO units or UDP media datagrams")
                            .put("receiver_expired_frames", "Current DatagramMedia.Assembler expiredFrames; not lifetime or sender drops")
                            .put("file_position_ms", "Current local player media clock; not a displayed frame")
                            .put("playing_devices", "Coordinator receiver report <=3500ms; not selected target count")
                            .put("devices", "Unique confirmed playback peers by address; physical relay sockets and selected targets are excluded"));
        } catch (JSONException ignored) {}
        return out;
    }

    /**
     * Only a stored true Boolean counts; a string "true", a number or a missing key leaves the
     * snapshot inactive.
     */
    private static boolean active(JSONObject o) {
        return o != null && o.opt("active") == Boolean.TRUE;
    }

    /**
     * Every row gets fps, kbps, expired_frames, width and height; receiver rows also get
     * receive_fps, codec_fps and update_age_ms, each null when invalid.
     */
    private static JSONObject row(String kind, JSONObject source) throws JSONException {
        JSONObject row = new JSONObject().put("kind", kind);
        for (String key : new String[]{"fps", "kbps", "expired_frames"}) {
            copyNumber(source, row, key, false);
        }
        if ("receiver".equals(kind)) {
            for (String key : new String[]{"receive_fps", "codec_fps", "update_age_ms"}) {
                copyNumber(source, row, key, false);
            }
        }
        double w = number(source.opt("width"));
        double h = number(source.opt("height"));
        // Both sides must be positive whole numbers: 1920 and 1080.0 become 1920 and 1080, while
        // 1920.5 or 0 on either side makes both null.
        if (w > 0 && h > 0 && w == Math.rint(w) && h == Math.rint(h)) {
            row.put("width", (long) w).put("height", (long) h);
        } else {
            row.put("width", JSONObject.NULL).put("height", JSONObject.NULL);
        }
        return row;
    }

    /**
     * When positive is true, zero also becomes null; every call here passes false, so zero is
     * kept. The original object is written, not the double, so an Integer stays an Integer.
     */
    private static void copyNumber(JSONObject src, JSONObject dst, String key,
                                   boolean positive) throws JSONException {
        double value = number(src.opt(key));
        dst.put(key, value >= 0 && (!positive || value > 0)
                ? src.opt(key) : JSONObject.NULL);
    }

    /**
     * -1 is the invalid marker because valid values are non-negative: the string "5", NaN and -3
     * all give -1, while 2.5 gives 2.5.
     */
    private static double number(Object value) {
        if (!(value instanceof Number)) return -1;
        double d = ((Number) value).doubleValue();
        return Double.isFinite(d) && d >= 0 ? d : -1;
    }

    private static void addHosts(Set<String> out, JSONArray hosts) {
        if (hosts == null) return;
        for (int i = 0; i < hosts.length(); i++) addHost(out, hosts.optString(i, ""));
    }

    private static void addHost(Set<String> out, String host) {
        // Empty hosts and hosts longer than 64 characters are dropped; the set merges duplicates,
        // so a host reported by both the source and a receiver counts once.
        if (host != null && !host.isEmpty() && host.length() <= 64) out.add(host);
    }
}
