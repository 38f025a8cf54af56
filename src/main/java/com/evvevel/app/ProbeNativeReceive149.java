/*
 * Wraps a native UDP receive on a stored file descriptor, copies each result's payload, sender and
 * port into a caller's DatagramPacket, and keeps up to 32768 fixed-width records plus their raw
 * control-message bytes in memory. A reader thread brackets its work with readerEntering and
 * readerFinished and, per packet, calls receiveInto, then optionally javaReturned and
 * originalAccepted, which annotate the record just taken. observeSession and observeStage feed the
 * expected session and a stage bitmask from other threads. Stopping queues one background thread
 * that, once the reader is done, closes the descriptor and writes CSV, binary and JSON files with
 * their SHA-256 hashes. The instance monitor serialises receives, annotations and export.
 */
package com.evvevel.app;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** DEBUG-only read-only lower-receive observer. */
final class ProbeNativeReceive149 {
    /**
     * Each record is WORDS longs, of which the first NATIVE_WORDS are copied from native metadata;
     * CONTROL caps the control bytes kept per record.
     */
    private static final int WORDS = 36, NATIVE_WORDS = 26, CAPACITY = 32768, CONTROL = 256;
    /**
     * Process-wide, because a native library stays loaded for the life of the process; load
     * compares against loadedSHA to refuse a second, different library.
     */
    private static String loadedSHA, loadedPath;
    private ParcelFileDescriptor descriptor; private File directory; private JSONObject begin;
    private final ByteBuffer payload = ByteBuffer.allocateDirect(1201), cmsg = ByteBuffer.allocateDirect(CONTROL);
    /**
     * Native code writes 64-bit words here, so native byte order is needed for nm to read them
     * back correctly.
     */
    private final ByteBuffer nativeMeta = ByteBuffer.allocateDirect(NATIVE_WORDS * 8).order(ByteOrder.nativeOrder());
    /**
     * Flat record table: record n occupies records[n*WORDS] to records[n*WORDS+35].
     */
    private final LongBuffer nm = nativeMeta.asLongBuffer(); private final long[] records = new long[CAPACITY * WORDS];
    /**
     * accepted and acceptedSID form an 8-stage by 512-index grid, so (stage, index) maps to
     * (stage-1)*512+index; controls holds CONTROL bytes per retained record.
     */
    private final long[] accepted = new long[8 * 512], acceptedSID = new long[8 * 512]; private final byte[] controls = new byte[CAPACITY * CONTROL];
    { Arrays.fill(accepted, -1L); }
    private final AtomicBoolean closeQueued = new AtomicBoolean(); private volatile Expected expected; private volatile int stageMask;
    /**
     * observed counts every native call; retained counts those given a record slot, so until
     * capacity is reached slot n belongs to call n.
     */
    volatile long observed; volatile int retained; volatile long telemetryNotRetained; private long lastSequence = -1;
    private long cachedV4 = -2; private InetAddress cachedAddress; private int lastSlot = -1; private volatile boolean closing, closed;
    private volatile boolean readerStarted, readerDone; private long readerStartNs=-1, readerEndNs=-1, readerStartCPU=-1, readerEndCPU=-1; private int readerTID=-1, readerEndTID=-1;
    volatile String state = "INITIALIZING", error = "none", readyFile = "NOT_READY";

    /**
     * Unconditionally throws an IOException, so every call to this constructor fails.
     */
    ProbeNativeReceive149(Context context, MulticastSocket socket, String libraryPath, String libraryHash, String version) throws Exception {
        throw new IOException("DEBUG only");
    }

    /**
     * Streams the file in 64 KiB chunks and returns the SHA-256 digest as 64 lowercase hex
     * characters.
     */
    static String sha(File file) throws Exception { MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[65536]; try (InputStream stream = new FileInputStream(file)) { for (int length; (length = stream.read(buffer)) > 0; ) digest.update(buffer, 0, length); }
        StringBuilder out = new StringBuilder(); for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff)); return out.toString(); }
    private static void write(File file, String text) throws Exception { try (OutputStream stream = new FileOutputStream(file)) { stream.write((text + "\n").getBytes(StandardCharsets.UTF_8)); } }
    /**
     * Returns the first line of the kernel boot id file, or UNKNOWN_ followed by the exception's
     * simple class name when reading fails.
     */
    private static String boot() { try (BufferedReader reader = new BufferedReader(new FileReader("/proc/sys/kernel/random/boot_id"))) { return reader.readLine(); } catch (Exception error) { return "UNKNOWN_" + error.getClass().getSimpleName(); } }
    private static native void configure(int fd, ByteBuffer settings); private static native void receive(int fd, ByteBuffer data, ByteBuffer control, ByteBuffer metadata); private static native void clockSnapshot(ByteBuffer metadata);
    /**
     * The file must exist, not be writable by this process, and hash to the given lowercase hex
     * digest; the hash is checked on every call, even when a matching library is already loaded,
     * in which case it returns without reloading.
     */
    private static synchronized void load(File file, String expected) throws Exception { if (!file.isFile() || file.canWrite() || !expected.matches("[0-9a-f]{64}") || !sha(file).equals(expected)) throw new IOException("Native library must be exact SHA and read-only"); if (loadedSHA != null) { if (!loadedSHA.equals(expected)) throw new IOException("Different native library already loaded; explicit own-process restart required"); return; }
        System.load(file.getCanonicalPath()); loadedSHA = expected; loadedPath = file.getCanonicalPath(); }

    /**
     * Refuses to start once stopping has begun; otherwise stamps the start wall time, thread CPU
     * time and thread id used later for reader_threadCPU_ns.
     */
    synchronized boolean readerEntering() { if (closing || closed) return false; readerStarted=true; readerStartNs=System.nanoTime(); readerStartCPU=android.os.Debug.threadCpuTimeNanos(); readerTID=android.os.Process.myTid(); return true; }
    /**
     * Publishes the session through a new immutable holder, so receiveInto reads the id and its
     * presence together in one volatile read.
     */
    void observeSession(long sid) { expected = new Expected(sid); }
    /**
     * Stages 1 to 8 set bits 0 to 7, e.g. stage 3 sets 1<<2; any other stage is ignored.
     */
    void observeStage(int stage) { if (stage>=1&&stage<=8) stageMask |= 1<<(stage-1); }

    /**
     * Runs under the instance lock, so the export cannot close the descriptor while a receive is
     * in progress.
     */
    synchronized void receiveInto(DatagramPacket packet) throws Exception {
        if (closing || closed) throw new SocketException("Native observer closing");
        // lastSequence is the zero-based number of this call, taken before observed is
        // incremented.
        receive(descriptor.getFd(), payload, cmsg, nativeMeta); lastSequence = observed++;
        // Once CAPACITY records are held, lastSlot becomes -1 and the call is only counted; slot
        // is then negative but every record write below is guarded by lastSlot.
        lastSlot = retained < CAPACITY ? retained++ : -1; if (lastSlot < 0) telemetryNotRetained++; int slot = lastSlot * WORDS;
        long status = nm.get(0), packetLength = nm.get(2), control = nm.get(4);
        // The record is filled before status is checked, so timeouts and errors also take a slot;
        // words 26 to 35 start at -1 until Java-side values are set.
        if (lastSlot >= 0) { for (int i=0;i<NATIVE_WORDS;i++) records[slot+i] = nm.get(i); for (int i=NATIVE_WORDS;i<WORDS;i++) records[slot+i] = -1;
            Expected observation = expected; records[slot+33] = 0; records[slot+34] = observation == null ? -1 : observation.sid; records[slot+35] = observation == null ? 0 : 1;
            // Control bytes are clamped to 0..CONTROL, e.g. a reported length of 300 keeps 256 and
            // a negative one keeps none.
            int copied = (int) Math.max(0, Math.min(CONTROL, control)); cmsg.position(0); cmsg.get(controls, lastSlot*CONTROL, copied); }
        // Status 1 is success; 0 is reported as a timeout carrying errno, and any other value is
        // stored in error before throwing.
        if (status == 0) throw new SocketTimeoutException("Native poll/receive timeout or retry; errno="+nm.get(1)); if (status != 1) { error="recvmsg_errno_"+nm.get(1); throw new SocketException(error); }
        // The length must fit between the packet's offset and the end of its array before the
        // payload is copied there.
        int length=(int)packetLength; if (length<0||length>packet.getData().length-packet.getOffset()) throw new IOException("Native payload length outside original buffer"); payload.position(0); payload.get(packet.getData(), packet.getOffset(), length); packet.setLength(length);
        // Raw source address bytes start at native word 24
        long ipv4 = nm.get(7); if (ipv4>=0) { if (ipv4!=cachedV4||cachedAddress==null) { cachedAddress=InetAddress.getByAddress(new byte[]{(byte)(ipv4>>>24),(byte)(ipv4>>>16),(byte)(ipv4>>>8),(byte)ipv4}); cachedV4=ipv4; } packet.setAddress(cachedAddress); }
        else { byte[] raw=new byte[nm.get(5)==2?4:16]; nativeMeta.position(24*8); nativeMeta.get(raw); packet.setAddress(InetAddress.getByAddress(raw)); } packet.setPort((int)nm.get(6));
        // With at least 32 bytes, the header is read big-endian as u32, u32, long, int, int, long
        // (4+4+8+4+4+8 = 32) into words 27 to 32.
        if (lastSlot >= 0 && length >= 32) { ByteBuffer data=ByteBuffer.wrap(packet.getData(), packet.getOffset(), 32).order(ByteOrder.BIG_ENDIAN);
            records[slot+27]=Integer.toUnsignedLong(data.getInt()); records[slot+28]=Integer.toUnsignedLong(data.getInt()); records[slot+29]=data.getLong(); records[slot+30]=data.getInt(); records[slot+31]=data.getInt(); records[slot+32]=data.getLong(); }
    }
    /**
     * Annotates the record from the latest receiveInto call, so it must follow that call for the
     * same packet.
     */
    synchronized void javaReturned(long nanoseconds) { if (lastSlot >= 0) records[lastSlot*WORDS+26] = nanoseconds; }
    /**
     * Marks the latest record as accepted and keeps only the first call sequence per stage and
     * index, e.g. stage 3 index 10 fills grid cell 1034 once; out-of-range pairs are skipped.
     */
    synchronized void originalAccepted(long sid, int stage, int index) { if (lastSlot >= 0) records[lastSlot*WORDS+33] = 1; if (stage>=1&&stage<=8&&index>=0&&index<512) { int slot=(stage-1)*512+index; if (accepted[slot] < 0) { accepted[slot]=lastSequence; acceptedSID[slot]=sid; } } }

    /**
     * If the reader is still running, export is left to readerFinished; otherwise it is queued
     * now.
     */
    void requestStop() { closing = true; if (!readerStarted || readerDone) queueExport(); }
    synchronized void readerFinished() { readerEndNs=System.nanoTime(); readerEndCPU=android.os.Debug.threadCpuTimeNanos(); readerEndTID=android.os.Process.myTid(); readerDone=true; closing=true; queueExport(); }
    /**
     * The flag lets only one export thread be started until closeAndExport clears it again.
     */
    private void queueExport() { if (closeQueued.compareAndSet(false, true)) new Thread(this::closeAndExport, "FlexGo-probe-kernel-export").start(); }
    /**
     * Holding the lock waits out an in-flight receive; if the reader has started and not finished,
     * the flag is cleared so a later readerFinished can queue export again.
     */
    private void closeAndExport() { synchronized (this) { if (readerStarted && !readerDone) { closeQueued.set(false); return; }
        state = "CLOSING_EXPORTING"; try { descriptor.close(); closed = true; long wallStart = System.nanoTime(), cpuStart = android.os.Debug.threadCpuTimeNanos();
            File events=new File(directory, "native-events.csv"), controlFile=new File(directory, "cmsg.bin"), frames=new File(directory, "expected-frames.csv");
            PrintWriter eventWriter=new PrintWriter(new OutputStreamWriter(new FileOutputStream(events), StandardCharsets.UTF_8)); long controlOffset=0;
            try (OutputStream controlOutput=new BufferedOutputStream(new FileOutputStream(controlFile))) { eventWriter.print("event_sequence,control_offset,control_saved_bytes"); for (int i=0;i<WORDS;i++) eventWriter.print(",v"+i); eventWriter.println();
                // control_offset is where this record's bytes begin in cmsg.bin, e.g. records
                // saving 48 then 20 bytes start at offsets 0 and 48.
                for (int event=0;event<retained;event++) { long source=records[event*WORDS+4]; int saved=(int)Math.max(0,Math.min(CONTROL,source)); eventWriter.print(event+","+controlOffset+","+saved); for (int i=0;i<WORDS;i++) eventWriter.print(","+records[event*WORDS+i]); eventWriter.println();
                    // PrintWriter does not throw on I/O errors, so checkError after flush and
                    // again after close is what detects a failed write.
                    controlOutput.write(controls, event*CONTROL, saved); controlOffset += saved; } eventWriter.flush(); if (eventWriter.checkError()) throw new IOException("native-events.csv write/flush failed"); } catch (Throwable problem) { eventWriter.close(); throw problem; }
            eventWriter.close(); if (eventWriter.checkError()) throw new IOException("native-events.csv close failed"); PrintWriter frameWriter=new PrintWriter(new OutputStreamWriter(new FileOutputStream(frames), StandardCharsets.UTF_8)); int acceptedUnique=0;
            // Writes one row for each of the 4096 grid cells: stage i/512+1, index i%512, whether
            // that stage's bit was set, and the first accepted call or -1.
            try { frameWriter.println("stage,index,stage_start_observed,first_original_accepted_event,source_session,state"); for (int i=0;i<accepted.length;i++) { if (accepted[i] >= 0) acceptedUnique++; frameWriter.println((i/512+1)+","+(i%512)+","+((stageMask&(1<<(i/512)))!=0)+","+accepted[i]+","+(accepted[i]>=0?Long.toString(acceptedSID[i]):"UNKNOWN")+","+(accepted[i]>=0?"ORIGINAL_ACCEPTED":"NOT_OBSERVED_UNKNOWN")); } frameWriter.flush(); if (frameWriter.checkError()) throw new IOException("expected-frames.csv write/flush failed"); } catch (Throwable problem) { frameWriter.close(); throw problem; }
            frameWriter.close(); if (frameWriter.checkError()) throw new IOException("expected-frames.csv close failed");
            // The summary starts from a copy of begin; reader CPU time is reported only when start
            // and end ran on the same thread id and the samples are ordered, otherwise -1.
            JSONObject summary = new JSONObject(begin.toString()).put("state", "CLOSED_FILES_READY_NOT_QOE_ACCEPTANCE").put("observed_native_calls", observed).put("retained_native_calls", retained)
                    .put("telemetry_not_retained", telemetryNotRetained).put("reader_started", readerStarted).put("reader_finished", readerDone).put("expected_opportunities", 8*512)
                    .put("original_accepted_unique", acceptedUnique).put("not_observed_unknown", 8*512-acceptedUnique).put("error", error)
                    .put("record_scope","Closed UDP reader snapshot; control may continue after reader failure. Stage mask is export-time prefix, never a full Source send denominator.")
                    .put("reader_start_ns", readerStartNs).put("reader_end_ns", readerEndNs).put("reader_TID", readerTID).put("reader_end_TID", readerEndTID)
                    .put("reader_threadCPU_ns", (readerTID==readerEndTID&&readerStartCPU>=0&&readerEndCPU>=readerStartCPU)?readerEndCPU-readerStartCPU:-1L)
                    .put("reader_CPU_scope","Whole UDP thread including original parse/counters plus new JNI/cmsg/copy/record work; two boundary CPU samples, not perpacket/native-only")
                    .put("event_columns", new JSONArray(new String[]{"status","errno","recv_len","msg_flags","reported_control_len","source_family","source_port","source_IPv4_u32_or_minus1","timestamp_count","timestamp_sec","timestamp_nsec","OVFL_count","OVFL_u32","poll_enter_MONO","recv_enter_MONO","return_MONO0","return_REAL","return_MONO1","clock_error_mask","cmsg_count","cmsg_malformed","control_capacity","source_sockaddr_len","poll_revents","source_addr_raw_u64_0","source_addr_raw_u64_1","Java_receivedAt_MONO","ULP_magic_u32","ULP_version_type_flags_u32","ULP_session","ULP_stage","ULP_index","ULP_source_pre_send_ns","original_parser_accepted","expected_session_at_read","expected_session_known"}))
                    .put("events_sha256", sha(events)).put("cmsg_sha256", sha(controlFile)).put("frames_sha256", sha(frames)).put("control_total_saved_bytes", controlOffset)
                    .put("export_wall_ns_before_summary", System.nanoTime()-wallStart).put("export_threadCPU_ns_before_summary", android.os.Debug.threadCpuTimeNanos()-cpuStart)
                    .put("limits","Missing cmsg/CTRUNC/invalid timestamp/clock changes stay UNKNOWN. OVFL only socket-local cumulative uint32. Timeout/foreign/duplicate/native failures stay in events. Full control bytes preserved up to declared cap; raw truncation remains explicit. No packet ingress interface record.");
            // Export timings above exclude writing this file; readyFile is set only after it is
            // written.
            File out=new File(directory, "summary.json"); write(out, summary.toString()); readyFile=out.getPath(); state="CLOSED_FILES_READY_NOT_QOE_ACCEPTANCE";
        } catch (Throwable problem) { error=problem.getClass().getName()+":"+problem.getMessage(); state="EXPORT_OR_CLOSE_FAILED_UNKNOWN"; try { descriptor.close(); } catch (Exception ignored) {} } }
    }
    /**
     * Reads volatile fields without taking the lock, so counts may be mutually inconsistent;
     * whitespace in error becomes underscores to keep the output on one line.
     */
    void dump(String prefix, PrintWriter writer) { writer.println(prefix + "FlexGo probeKernelReceive149 state=" + state + " observed=" + observed +
            " retained=" + retained + " telemetryNotRetained=" + telemetryNotRetained + " readyFile=" + readyFile +
            " error=" + error.replaceAll("\\s+", "_") + " snapshot=non-atomic-observer-state-not-packet-proof"); }
    /**
     * Immutable so the session id is safely published through the volatile expected field.
     */
    private static final class Expected { final long sid; Expected(long sid) { this.sid = sid; } }
}
