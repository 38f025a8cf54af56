/*
 * Tracks one frame-capture job at a time, from a pixel-copy callback through a PNG write to a JSON
 * status reply. The copy result arrives on the main thread through onPixelCopyResult and copied,
 * which takes an owner snapshot, checks that the owner is still current and hands the bitmap to a
 * new writer thread. write encodes and hashes the PNG, then posts back to the main thread, where a
 * commit step takes a second snapshot and settles the job as OBSERVED or UNKNOWN. The field active
 * marks the job in flight: copied, the expiry callback and the commit step each ignore a job once
 * active points elsewhere, and the commit step also deletes that job's file. status and reply
 * report a job's fields, using JSON null for values not yet recorded.
 */
package com.evvevel.app;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.system.OsConstants;
import android.view.PixelCopy;
import android.view.Surface;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class DebugViewerFrameCapture {
    /**
     * Supplies what a job checks at each stage: whether the owner is still current, the output
     * directory, and a JSON snapshot taken after the copy and again at commit.
     */
    interface Owner {
        boolean current(); Surface surface(); File directory(); JSONObject snapshot();
    }
    /**
     * MAX_PIXELS equals 3840 × 2160, so a 3840-by-3840 square passes the per-side limit but fails
     * the pixel limit.
     */
    private static final int MAX_DIMENSION = 3840, MAX_PIXELS = 8_294_400;
    /**
     * MAX_OUTPUT is 40 × 1024 × 1024 bytes. TIMEOUT_MS is the delay after which scheduleExpiry
     * marks a still-active job as expired.
     */
    private static final int MAX_OUTPUT = 41_943_040, MAX_REQUESTS = 4; private static final long TIMEOUT_MS = 10_000L;
    /**
     * active is the job in flight, cleared when copied or the commit step finishes it; last is the
     * only job that status can report.
     */
    private final Handler main; private final Set<Long> requestIds = new HashSet<>(); private int requests; private Job active, last;
    DebugViewerFrameCapture(Handler main) { this.main = main; }
    /**
     * Throws unless called on the main looper's thread, which is what keeps these unsynchronized
     * fields consistent.
     */
    private void mainOnly() { if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("main required"); }

    JSONObject start(long id, Owner owner, String epoch, int width, int height) throws Exception {
        mainOnly(); return reply(null, "UNKNOWN", "INVALID_REQUEST");
    }

    /**
     * Posts a delayed check that marks the job expired only if it is still active. It does not
     * clear active, so the copy or commit step that follows sees expired and settles the job as
     * UNKNOWN. Returns false if the handler could not queue the check.
     */
    private boolean scheduleExpiry(Job job) { return main.postDelayed(() -> { if (active == job) { job.expired = true; job.state = "UNKNOWN"; job.reason = "TIMEOUT_CALLBACK_OR_WRITE_UNCONFIRMED"; } }, TIMEOUT_MS); }

    private void onPixelCopyResult(Job job, int result) { copied(job, result); }

    /**
     * Runs on the main thread and ignores a stale job. Records the copy result and callback time,
     * then takes the after snapshot; a snapshot that throws becomes null. Expiry, a non-success
     * result, a missing snapshot or an owner that is no longer current ends the job as UNKNOWN and
     * frees the bitmap here, because no writer will run.
     */
    private void copied(Job job, int result) { mainOnly(); if (active != job) return; job.pixelCopy = result; job.callbackNs = System.nanoTime(); try { job.after = job.owner.snapshot(); } catch (Exception ex) { job.after = null; } if (job.expired || result != PixelCopy.SUCCESS || job.after == null || !job.owner.current()) { job.state = "UNKNOWN"; job.reason = job.expired ? "TIMEOUT" : "COPY_FAILED_OR_OWNER_CHANGED"; job.bitmap.recycle(); active = null; return; }
        // On success the bitmap passes to a dedicated writer thread, which frees it. If the thread
        // cannot start, the bitmap is freed here and the job ends.
        job.state = "WRITING"; job.reason = "PNG_PENDING"; try { new Thread(() -> write(job), "FlexGo-viewer-frame").start(); } catch (RuntimeException | OutOfMemoryError ex) { job.bitmap.recycle(); job.state = "UNKNOWN"; job.reason = "WRITER_START_FAILED"; active = null; } }

    /**
     * Runs on the writer thread and never touches active. It needs API 27 or later, a real
     * directory, and a target whose canonical parent is that directory. The file is created
     * exclusively with mode 0600, so an existing file with the same epoch and id makes the write
     * fail instead of being overwritten.
     */
    private void write(Job job) {
        File file = null; MessageDigest digest; boolean created = false; long bytes = 0; String sha = null, reason = null, ref = null;
        // Bytes are hashed by DigestOutputStream and counted by Limit on their way to the file, so
        // output beyond MAX_OUTPUT aborts the write with an IOException. The on-disk length is
        // checked again after the streams close, and the digest becomes 64 lowercase hex
        // characters.
        try { job.writerBeginNs = System.nanoTime(); if (Build.VERSION.SDK_INT < 27) throw new IOException("API_27_REQUIRED"); File base = job.owner.directory(); if (base == null || !base.isDirectory()) throw new IOException("private-directory"); String name = "viewer-frame-" + job.epoch + "-" + job.id + ".png"; file = new File(base, name); if (!file.getCanonicalFile().getParentFile().equals(base.getCanonicalFile())) throw new IOException("file-parent"); FileDescriptor fd = Os.open(file.getAbsolutePath(), OsConstants.O_WRONLY | OsConstants.O_CREAT | OsConstants.O_EXCL | OsConstants.O_CLOEXEC, 0600); created = true; job.file = file; digest = MessageDigest.getInstance("SHA-256"); try (FileOutputStream out = new FileOutputStream(fd); DigestOutputStream sink = new DigestOutputStream(new Limit(out, MAX_OUTPUT), digest)) { if (!job.bitmap.compress(Bitmap.CompressFormat.PNG, 100, sink)) throw new IOException("PNG-compress"); sink.flush(); } bytes = file.length(); if (bytes <= 0 || bytes > MAX_OUTPUT) throw new IOException("PNG-size"); StringBuilder hex=new StringBuilder(64); for(byte b:digest.digest()) hex.append(String.format(Locale.US,"%02x",b&0xff)); sha=hex.toString(); ref = name; }
        catch (Exception | OutOfMemoryError ex) { reason = "WRITE_FAILED_" + ex.getClass().getSimpleName(); }
        finally { job.bitmap.recycle(); job.writerEndNs = System.nanoTime(); }
        final boolean created_f = created; final String reason_f = reason; final String sha_f = sha; final long bytes_f = bytes; final String ref_f = ref;
        // The commit step deletes the file if the job is no longer active. Otherwise it takes a
        // commit snapshot and records OBSERVED only when the write succeeded, the job has not
        // expired, the snapshot exists and the owner is still current. If the post itself cannot
        // be queued, the created file is deleted here.
        if (!main.post(() -> { if (active != job) { if (created_f && job.file != null) job.file.delete(); return; } try { job.commit = job.owner.snapshot(); } catch (Exception ex) { job.commit = null; } if (reason_f != null || job.expired || job.commit == null || !job.owner.current()) { job.state = "UNKNOWN"; job.reason = reason_f == null ? "OWNER_CHANGED_OR_TIMEOUT" : reason_f; if (created_f && job.file != null) job.file.delete(); job.ref = null; } else { job.state = "OBSERVED"; job.reason = "PIXEL_COPY_SUCCESS_NOT_PANEL"; job.sha = sha_f; job.bytes = bytes_f; job.ref = ref_f; } active = null; })
            && file != null && created) file.delete();
    }

    /**
     * Answers only for the last job, and only when both its id and its epoch match; anything else
     * yields REQUEST_NOT_FOUND.
     */
    JSONObject status(long id, String epoch) throws Exception { mainOnly(); if (last == null || last.id != id || epoch == null || !epoch.equals(last.epoch)) return reply(null, "UNKNOWN", "REQUEST_NOT_FOUND"); return reply(last, last.state, last.reason); }
    /**
     * Builds the fixed-schema reply, where ok is true for any state except UNKNOWN. Job fields use
     * sentinels for values not recorded: a pixelCopy below zero, zero timestamps and zero bytes
     * all map to JSON null. in_flight is true only while this job is active.
     */
    private JSONObject reply(Job j, String state, String reason) throws Exception {
        JSONObject r=new JSONObject().put("schema","evvevel-cli-viewer-frame/1").put("ok",!"UNKNOWN".equals(state)).put("state",state).put("reason",reason)
            .put("accepted_is_completion",false).put("scope","PixelCopy_surface_to_view_sized_bitmap_may_scale_not_optical_or_raw_codec").put("pts_us",JSONObject.NULL)
            .put("copy_result_scope","API_success_not_proof_of_exact_frame_or_unprotected_content").put("process_id",android.os.Process.myPid()).put("process_epoch",DebugJoinCredential.processEpoch());
        if (j != null) r.put("request_id",j.id).put("width",j.width).put("height",j.height).put("begin_ns",j.beginNs).put("sample_end_ns",j.after==null?JSONObject.NULL:j.after.opt("sample_ns"))
            .put("pixel_copy_result",j.pixelCopy<0?JSONObject.NULL:j.pixelCopy).put("pixel_copy_callback_ns",j.callbackNs>0?j.callbackNs:JSONObject.NULL).put("writer_begin_ns",j.writerBeginNs>0?j.writerBeginNs:JSONObject.NULL).put("writer_end_ns",j.writerEndNs>0?j.writerEndNs:JSONObject.NULL)
            .put("bitmap_config","ARGB_8888").put("bitmap_color_space",j.colorSpace==null?JSONObject.NULL:j.colorSpace).put("before",j.before==null?JSONObject.NULL:j.before).put("after",j.after==null?JSONObject.NULL:j.after).put("commit",j.commit==null?JSONObject.NULL:j.commit)
            .put("file_ref",j.ref==null?JSONObject.NULL:j.ref).put("sha256",j.sha==null?JSONObject.NULL:j.sha).put("bytes",j.bytes>0?j.bytes:JSONObject.NULL).put("in_flight",active==j);
        return r;
    }

    /**
     * Turns a scheduling call that throws a RuntimeException or OutOfMemoryError into false, so
     * callers get one failure signal whether scheduling refused or threw.
     */
    static boolean scheduleTimeoutSafely(BooleanSupplier schedule) {
        try {
            return schedule.getAsBoolean();
        } catch (RuntimeException | OutOfMemoryError scheduleFailure) {
            return false;
        }
    }

    /**
     * Multiplies in long so that a large pair cannot overflow int. For example, 3840 × 2160 gives
     * 8,294,400 and passes, while 3840 × 3840 gives 14,745,600 and fails.
     */
    static boolean validSize(int width, int height) { return width > 0 && height > 0 && width <= MAX_DIMENSION && height <= MAX_DIMENSION && (long) width * height <= MAX_PIXELS; }
    /**
     * Holds per-request state. writerBeginNs and writerEndNs are volatile because the writer
     * thread sets them and reply reads them on the main thread. state and reason start as
     * REQUESTED and pending until a stage overwrites them.
     */
    private static final class Job { final long id; final Owner owner; final String epoch; final int width,height; final long beginNs; String state="REQUESTED",reason="pending"; int pixelCopy=-1; long callbackNs,bytes; String colorSpace,sha,ref; File file; Bitmap bitmap; JSONObject before,after,commit; volatile long writerBeginNs,writerEndNs; boolean expired; Job(long id,Owner owner,String epoch,int width,int height){this.id=id;this.owner=owner;this.epoch=epoch;this.width=width;this.height=height;beginNs=System.nanoTime();}}

    // Fails with an IOException once more than max bytes would reach the wrapped stream.
    static final class Limit extends FilterOutputStream {
        final long max; long total; Limit(OutputStream out, long max){super(out); this.max=max;}
        /**
         * A negative length is refused as well, and total only grows after the check passes, so a
         * refused write leaves total unchanged.
         */
        private void count(int n) throws IOException { if (n < 0 || total + n > max) throw new IOException("output-limit"); total += n; }
        @Override public void write(int b) throws IOException { count(1); out.write(b); } @Override public void write(byte[] b, int off, int len) throws IOException { count(len); out.write(b, off, len); }
    }
}
