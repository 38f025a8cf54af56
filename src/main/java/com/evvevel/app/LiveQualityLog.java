/*
 * Turns a base-64 packet of 9-byte quality events, as produced by
 * LiveQualityWindow.Snapshot.encode, into a JSON report and writes it atomically to a live-quality
 * folder under the app's files directory. Every event is range-checked first. A bad length,
 * undecodable text or any one bad event drops the whole report. Decode, JSON and I/O failures are
 * swallowed, so callers never see an error.
 */
package com.evvevel.app;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LiveQualityLog {
    private LiveQualityLog() {
    }

    static void persist(Context context, long stoppedUnixMs, long sourceId, long receiverId,
            String receiver, String eventData) {
        // 1536 base-64 characters decode to at most 1152 bytes, which is 128 events of 9 bytes and
        // matches LiveQualityWindow.MAX_EVENTS.
        if (context == null || eventData == null || eventData.isEmpty() || eventData.length() > 1536) return;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(eventData, Base64.NO_WRAP));
            // A partial trailing record, such as 10 decoded bytes, is rejected, so getInt never
            // runs past the end.
            if (buffer.remaining() == 0 || buffer.remaining() % LiveQualityWindow.EVENT_BYTES != 0) return;
            JSONArray events = new JSONArray();
            while (buffer.hasRemaining()) {
                int ageMs = buffer.getInt();
                int durationMs = buffer.getInt();
                byte kind = buffer.get();
                // Because && binds tighter than ||, the kind test rejects any byte other than the
                // two known kinds; durations under GAP_MS are rejected because the window never
                // records them.
                if (ageMs < 0 || ageMs >= LiveQualityWindow.WINDOW_MS
                        || durationMs < LiveQualityWindow.GAP_MS || durationMs > LiveQualityWindow.WINDOW_MS
                        || kind != LiveQualityWindow.INPUT_ARRIVING && kind != LiveQualityWindow.FEW_INPUTS) return;
                events.put(new JSONObject()
                        .put("ended_before_report_ms", ageMs)
                        .put("gap_ms", durationMs)
                        .put("observation", kind == LiveQualityWindow.INPUT_ARRIVING ? "INPUT_ARRIVING" : "FEW_INPUTS"));
            }

            File directory = new File(context.getFilesDir(), "live-quality");
            // isDirectory is checked again after a failed mkdirs, so a folder that appeared in the
            // meantime is still accepted.
            if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) return;
            String name = stoppedUnixMs + "-" + sourceId + "-" + receiver + "-" + receiverId + ".json";
            File file = new File(directory, name);
            byte[] bytes = new JSONObject()
                    .put("schema", "flexgo-live-quality/1")
                    .put("stopped_unix_ms", stoppedUnixMs)
                    .put("source_request_id", sourceId)
                    .put("receiver_request_id", receiverId)
                    .put("receiver", receiver)
                    .put("events", events)
                    .toString().getBytes(StandardCharsets.UTF_8);
            // AtomicFile writes to a side file and replaces the target only on finishWrite;
            // failWrite discards the partial data, so an older report with the same name stays
            // intact.
            AtomicFile output = new AtomicFile(file);
            FileOutputStream stream = output.startWrite();
            try {
                stream.write(bytes);
                output.finishWrite(stream);
            } catch (IOException writeFailure) {
                output.failWrite(stream);
            }
        } catch (IllegalArgumentException | JSONException | IOException ignored) {
            // Best-effort diagnostics; failures are ignored.
        }
    }
}
