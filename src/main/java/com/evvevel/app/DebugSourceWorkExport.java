/*
 * Writes a debug dump of source-work diagnostics to a file and reports its progress as one JSON
 * line. export moves a Ticket through its states. It creates a fresh temporary file and writes a
 * header, the caller's Body and a footer through a byte-capped stream that computes SHA-256 as it
 * writes. It then closes the file, rereads it to recompute the hash, and renames it to its final
 * name. Between steps, check aborts unless the ticket is still current and its owner supplier
 * returns true. On any failure the ticket records the exception class and a sanitized message,
 * becomes UNKNOWN-error, and the files this run created are deleted.
 */
package com.evvevel.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Debug export of source-work diagnostics to a size-limited, SHA-256
 * verified file in the given directory.
 */
final class DebugSourceWorkExport {
    /**
     * The 64 MiB cap (67,108,864 bytes) applies both to bytes written and to the size allowed when
     * rehashing.
     */
    static final long MAX_BYTES = 64L * 1024L * 1024L;

    private final File directory;

    /**
     * Supplies the dump content written between the header and footer lines; any exception it
     * throws fails the export.
     */
    interface Body { void dump(PrintWriter writer) throws Exception; }

    /**
     * Holds one request's identity plus the timing and result fields that export fills in. A value
     * of -1 or UNKNOWN marks a stage not reached. The fields are volatile, so a reader such as
     * status sees each field's latest write without holding a lock.
     */
    static final class Ticket {
        final long token, instance, request, queuedNs;
        final String clock, filename;
        final BooleanSupplier owner;
        volatile Thread thread;
        volatile String state = "queued", error = "none", sha = "UNKNOWN";
        volatile long bytes = -1L, enteredNs = -1L, dumpBeginNs = -1L;
        volatile long dumpEndNs = -1L, closedNs = -1L;
        volatile long hashBeginNs = -1L, hashEndNs = -1L, readyNs = -1L;
        volatile long dumpCpuNs = -1L, exportCpuNs = -1L;
        Ticket(long token, long instance, long request, String clock,
               BooleanSupplier owner) {
            this.token = token;
            this.instance = instance;
            this.request = request;
            this.clock = clock;
            this.owner = owner;
            queuedNs = System.nanoTime();
            // For example, token 7, instance 3 and request 1 give
            // evvevel-debug-source-work-7-3-1.txt.
            filename = "evvevel-debug-source-work-" + token + "-" + instance
                    + "-" + request + ".txt";
        }
    }

    /**
     * check compares against this by identity, so replacing it makes an in-progress export abort
     * at its next check.
     */
    private volatile Ticket current;
    private long nextRequest;

    DebugSourceWorkExport(File directory) { this.directory = directory; }

    synchronized Ticket request(long expectedToken, long capabilityInstance,
                                String capabilityClock,
                                BooleanSupplier ordinaryOwnerCurrent,
                                Body body) {
        throw new IllegalStateException("owner-or-debug-unavailable");
    }

    private void runExport(Ticket ticket, Body body) {
        export(ticket, body);
    }

    synchronized void status(PrintWriter writer, long query, long instance) {
        Ticket ticket = current;
        // A query must match both the token and the instance of the current ticket; otherwise only
        // a fixed unknown-state line is printed.
        if (ticket == null || query != ticket.token
                || instance != ticket.instance) {
            writer.println("FlexGo source_work_export165 "
                    + "{\"state\":\"UNKNOWN-no-matching-request\"}");
            return;
        }
        boolean currentOwner = false;
        // A runtime failure or an out-of-memory error from the owner supplier is treated as not
        // owner, so the status line is still printed.
        try { currentOwner = ticket.owner.getAsBoolean(); }
        catch (RuntimeException | OutOfMemoryError alone) {
            currentOwner = false;
        }
        // Every field is printed even when it is still -1 or UNKNOWN, so a reader can tell which
        // stages were reached. When the owner has changed, only the state is replaced.
        writer.println("FlexGo source_work_export165 "
                + "{\"schema\":\"ulive-source-work-export165/1\",\"state\":"
                + quote(currentOwner ? ticket.state
                : "UNKNOWN-owner-changed")
                + ",\"request_id\":" + ticket.request
                + ",\"normal_start_token\":" + ticket.token
                + ",\"ordinary_encoder_instance_ns\":" + ticket.instance
                + ",\"clock_id\":" + quote(ticket.clock)
                + ",\"owner_current\":" + currentOwner
                + ",\"file\":" + quote("files/" + ticket.filename)
                + ",\"bytes\":" + ticket.bytes
                + ",\"sha256\":" + quote(ticket.sha)
                + ",\"error\":" + quote(ticket.error)
                + ",\"queued_ns\":" + ticket.queuedNs
                + ",\"worker_entry_ns\":" + ticket.enteredNs
                + ",\"dump_begin_ns\":" + ticket.dumpBeginNs
                + ",\"dump_end_ns\":" + ticket.dumpEndNs
                + ",\"file_closed_ns\":" + ticket.closedNs
                + ",\"hash_begin_ns\":" + ticket.hashBeginNs
                + ",\"hash_end_ns\":" + ticket.hashEndNs
                + ",\"ready_ns\":" + ticket.readyNs
                + ",\"dump_cpu_ns\":" + ticket.dumpCpuNs
                + ",\"export_cpu_ns\":" + ticket.exportCpuNs
                + ",\"max_file_bytes\":" + MAX_BYTES
                + ",\"snapshot_scope\":\"existing-work-banks;inflight-and-overwrite-remain-explicit\""
                + ",\"cold_phase\":\"caller-ordered-after-movie;this-command-does-not-freeze\""
                + ",\"cost_scope\":\"dump-includes-copy-format-write;hash-is-separate;CPU-minus-one-UNKNOWN;not-zero-media-interference\"}");
    }

    private void check(Ticket ticket) throws IOException {
        // Throwing IOException routes an ownership loss into export's ordinary failure handling
        // and file cleanup.
        if (current != ticket || !ticket.owner.getAsBoolean())
            throw new IOException("owner-changed");
    }

    private void export(Ticket ticket, Body body) {
        long exportCpuStart = ReceiverTiming.debugThreadCpuTimeNs();
        File target = null;
        File tmp = null;
        // Write to a temp file, verify its hash, then rename it into place.
        ticket.enteredNs = System.nanoTime();
        boolean deleteTmp = false, deleteTarget = false;
        Throwable failure = null;
        try {
            check(ticket);
            // Both file names are resolved inside the canonical directory.
            File root = directory.getCanonicalFile();
            if (!root.isDirectory()) throw new IOException("files-directory-unavailable");
            target = new File(root, ticket.filename);
            tmp = new File(root, ticket.filename + ".tmp");
            // createNewFile fails if the temporary file already exists, so a leftover file aborts
            // instead of being overwritten. deleteTmp is set only after creation, so cleanup never
            // removes a file this run did not create.
            if (target.exists() || !tmp.createNewFile())
                throw new IOException("file-already-exists");
            deleteTmp = true;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            LimitedOutput limited;
            try (FileOutputStream raw = new FileOutputStream(tmp)) {
                // Encoded UTF-8 bytes pass through the cap before the digest and the file. A
                // rejected write reaches neither, so the digest always matches the bytes on disk.
                limited = new LimitedOutput(
                        new DigestOutputStream(raw, digest), MAX_BYTES);
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                        limited, StandardCharsets.UTF_8));
                ticket.state = "writing";
                long dumpCpuStart = ReceiverTiming.debugThreadCpuTimeNs();
                ticket.dumpBeginNs = System.nanoTime();
                try {
                    writer.println("FlexGo source_work_export165_header "
                            + "{\"schema\":\"ulive-source-work-export165/1\""
                            + ",\"request_id\":" + ticket.request
                            + ",\"normal_start_token\":" + ticket.token
                            + ",\"ordinary_encoder_instance_ns\":" + ticket.instance
                            + ",\"clock_id\":" + quote(ticket.clock)
                            + ",\"dump_begin_ns\":" + ticket.dumpBeginNs
                            + ",\"source_work_encoder_instance_namespace\":\"capture-diagnostics-id;not-ordinary-owner-instance\""
                            + ",\"collection_freezes_media\":false}");
                    // Ownership is checked before and after the body; a change during the body is
                    // only detected once it returns.
                    check(ticket); body.dump(writer); check(ticket);
                    ticket.dumpEndNs = System.nanoTime();
                    ticket.dumpCpuNs = elapsedCpu(dumpCpuStart,
                            ReceiverTiming.debugThreadCpuTimeNs());
                    writer.println("FlexGo source_work_export165_footer "
                            + "{\"request_id\":" + ticket.request
                            + ",\"normal_start_token\":" + ticket.token
                            + ",\"ordinary_encoder_instance_ns\":" + ticket.instance
                            + ",\"dump_end_ns\":" + ticket.dumpEndNs
                            + ",\"body_returned\":true}");
                    writer.flush();
                    // PrintWriter swallows IOExceptions, including the cap's; checkError is the
                    // only way they surface here.
                    if (writer.checkError())
                        throw new IOException("work-file-write-failed");
                } catch (Throwable writeFailure) {
                    // Closing before rethrowing releases the writer chain; the outer
                    // try-with-resources still closes the raw stream.
                    writer.close();
                    throw writeFailure;
                }
                writer.close();
                if (writer.checkError())
                    throw new IOException("work-file-close-failed");
                // Closed explicitly so that closedNs is taken after the file is actually closed.
                raw.close();
                ticket.closedNs = System.nanoTime();
            }
            check(ticket);
            long bytes = limited.count;
            // The file length on disk must equal the number of bytes counted through the cap.
            if (bytes <= 0L || tmp.length() != bytes)
                throw new IOException("written-size-changed");
            // The digest of what was written is compared with an independent reread of the closed
            // file.
            String writeSha = hex(digest.digest());
            ticket.hashBeginNs = System.nanoTime();
            String verifiedSha = hashExactly(tmp, bytes, ticket);
            ticket.hashEndNs = System.nanoTime();
            if (!writeSha.equals(verifiedSha))
                throw new IOException("written-file-hash-mismatch");
            check(ticket);
            // The existence check keeps an existing target from being replaced. deleteTarget is
            // set only after a successful rename, so a later failure removes the published file.
            if (target.exists() || !tmp.renameTo(target))
                throw new IOException("work-file-rename-failed");
            deleteTarget = true;
            check(ticket);
            if (target.length() != bytes) throw new IOException("ready-size-changed");
            ticket.bytes = bytes; ticket.sha = verifiedSha;
            ticket.readyNs = System.nanoTime();
            ticket.exportCpuNs = elapsedCpu(exportCpuStart,
                    ReceiverTiming.debugThreadCpuTimeNs());
            ticket.state = "ready";
        } catch (Exception | OutOfMemoryError caught) {
            failure = caught;
        }
        if (failure != null) {
            // For example, an IOException with message owner-changed becomes
            // IOException:owner-changed. Characters other than letters, digits, underscore and
            // hyphen become underscores, and a null message becomes none.
            ticket.error = failure.getClass().getSimpleName() + ":"
                    + safeReason(failure.getMessage());
            // Clears any size or hash already recorded, so a failed ticket never reports a result.
            ticket.sha = "UNKNOWN"; ticket.bytes = -1L;
            ticket.state = "UNKNOWN-error";
            if (deleteTmp && tmp != null) tmp.delete();
            if (deleteTarget && target != null) target.delete();
        }
    }

    private String hashExactly(File file, long expected, Ticket ticket)
            throws Exception {
        if (expected <= 0L || expected > MAX_BYTES)
            throw new IOException("hash-size-limit");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024]; long remaining = expected;
        try (FileInputStream input = new FileInputStream(file)) {
            while (remaining > 0L) {
                // Checking before each 64 KiB chunk lets an ownership change stop a long rehash
                // early.
                check(ticket);
                // Reads never exceed the bytes remaining, so exactly the expected length is hashed
                // even when reads come back short.
                int read = input.read(buffer, 0,
                        (int) Math.min(buffer.length, remaining));
                // A read that returns -1 before the expected length is reached means the file got
                // shorter.
                if (read <= 0) throw new IOException("work-file-shrank");
                digest.update(buffer, 0, read); remaining -= read;
            }
            // Any byte beyond the expected length means the file grew after it was closed.
            if (input.read() != -1) throw new IOException("work-file-grew");
        }
        check(ticket);
        if (file.length() != expected) throw new IOException("hashed-size-changed");
        return hex(digest.digest());
    }

    private static String quote(String value) { return JSONObject.quote(value); }
    private static String safeReason(String value) {
        return value == null ? "none" : value.replaceAll("[^A-Za-z0-9_-]", "_");
    }
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Lowercase hex, high nibble first, two digits per byte: 0x0A becomes 0a.
        for (byte b : bytes)
            out.append(Character.forDigit((b >>> 4) & 0xF, 16))
                    .append(Character.forDigit(b & 0xF, 16));
        return out.toString();
    }

    private static long elapsedCpu(long start, long end) {
        // Returns -1 when the start reading is unavailable (negative) or the end reading is
        // earlier than the start.
        return start < 0L || end < start ? -1L : end - start;
    }

    /**
     * Counts the bytes passed downstream and refuses any write that would push the total past the
     * limit.
     */
    static final class LimitedOutput extends FilterOutputStream {
        final long limit; long count;
        LimitedOutput(OutputStream output, long limit) {
            super(output); this.limit = limit;
        }
        @Override public void write(int value) throws IOException {
            if (count >= limit) throw new IOException("work-file-cap");
            out.write(value); count++;
        }
        @Override public void write(byte[] buffer, int offset, int length)
                throws IOException {
            // FilterOutputStream would delegate one byte per call; pass the
            // whole range through at once.
            if (offset < 0 || length < 0 || length > buffer.length - offset)
                throw new IndexOutOfBoundsException();
            // The whole range is rejected before any of it is written, so the count and the
            // downstream stream stay in step. Subtracting instead of adding keeps count plus
            // length from overflowing.
            if (length > limit - count)
                throw new IOException("work-file-cap");
            out.write(buffer, offset, length);
            count += length;
        }
    }
}
