/*
 * Records timing rows for three kinds of work (ticks, acquires and analyses) into fixed-size ring
 * banks of longs, and prints them as prefixed JSON lines. Each kind has one staging array: a begin
 * call clears it and assigns a new id, setter calls fill fixed column indices, and a finish call
 * copies it into its Bank and clears the active id. Acquires and analyses are linked to ticks
 * through the active tick id, and ticks are linked back through lastAcquire and lastAnalysis. dump
 * copies counters and rows under the object lock and formats them after releasing it.
 */
package com.evvevel.app;

import java.io.PrintWriter;
import java.util.Arrays;

import org.json.JSONObject;

final class SourceWorkTrace {
    /**
     * Tick outcome codes stored in tick column 36; dump prints them through the fixed
     * tick_outcomes label string, so a renumbering here must be made there too.
     */
    static final int FLOW_CADENCE = 4;
    static final int FLOW_FULL = 5;
    /**
     * Rows held per bank, and the number of final-reason slots kept beside the tick bank; dump
     * prints 8192 as a literal rather than reading this constant.
     */
    static final int CAPACITY = 8192;
    static final int CLOSED_OR_NO_AUDIENCE = 1;
    static final int PUBLICATION_HOLD = 2;
    static final int WIRE_DRAIN = 3;
    static final int LEGACY_KEY_BACKPRESSURE = 6;
    static final int DYNAMIC_BACKPRESSURE = 7;
    static final int BEFORE_SUBMIT_DUE = 8;
    static final int SUBMISSION_NOT_DUE = 9;
    static final int MOTION_REPLACED = 10;
    static final int BITRATE_REPLACED = 11;
    static final int FINAL_CANCEL = 12;
    static final int SUBMITTED = 13;
    static final int NO_IMAGE_OR_TIER = 14;
    static final int REST_OR_NO_TRIGGER = 15;
    static final int RUNTIME_ERROR = 16;
    static final int UNFINISHED = 17;
    /**
     * Equals CAPACITY times the 80 columns of all three banks times 8 bytes: 8192 * 80 * 8 =
     * 5,242,880; dump prints the same figure as a literal.
     */
    static final long PRIMITIVE_BANK_BYTES = 5_242_880L;
    /**
     * Position in this array is the column index in the tick row, and dumpRows uses the array
     * length as the row stride, so its length must equal TICK_FIELDS or printed rows shift out of
     * alignment.
     */
    private static final String[] TICK_NAMES = {
            "id","gate_tick","entry_ns","entry_cpu_ns","thread_id","scheduled_due_ms","was_scheduled",
            "next_submit_ms_entry","dirty_entry","has_image_entry","audience_entry","acquire_id_entry",
            "texture_timestamp_entry","submitted_texture_timestamp_entry","available_ns_entry",
            "tier_created_ms","width","height","configured_fps","early_decision_ns","early_decision",
            "early_pending","early_limit","early_next_input_ns","final_decision_ns","final_decision",
            "final_admitted","final_pending","final_limit","final_next_input_ns","submit_pts_us","draw_call_ns",
            "draw_return_ns","first_analysis_id","last_analysis_id","analysis_count","outcome","end_ns",
            "end_cpu_ns","next_submit_ms_exit","scheduled_due_ms_exit","held_pts_us","acquire_id_exit",
            "full_diff_entry","entry_elapsed_ms","terminal_path_recorded", "drain_change_pending_entry",
            "latest_analysis_id_entry"};
    private static final String[] ACQUIRE_NAMES = {"id","callback_ns","thread_id","entry_cpu_ns",
            "update_begin_ns","update_begin_cpu_ns","update_end_ns","update_end_cpu_ns","texture_timestamp_before",
            "texture_timestamp_after","end_ns","end_cpu_ns","outcome","active_tick_id"};
    private static final String[] ANALYSIS_NAMES = {"id","tick_id","start_ns","start_cpu_ns","thread_id",
            "texture_timestamp","acquire_id","full_diff_entry","reference_valid_entry","end_ns","end_cpu_ns","mode","changed","full_diff_fallback","changed_pixel_marker","reference_valid_exit","identity_call_count","completed"};
    /**
     * Strides of the three banks and sizes of the staging arrays; 48 + 14 + 18 = 80 longs of
     * staging, the 640 bytes dump reports.
     */
    static final int TICK_FIELDS = 48;
    static final int ACQUIRE_FIELDS = 14;
    static final int ANALYSIS_FIELDS = 18;
    private final long encoderInstanceNs;
    private final Bank ticks = new Bank(TICK_FIELDS), acquires = new Bank(ACQUIRE_FIELDS), analyses = new Bank(ANALYSIS_FIELDS);
    private final long[] tick = new long[TICK_FIELDS], acquire = new long[ACQUIRE_FIELDS], analysis = new long[ANALYSIS_FIELDS];
    /**
     * Runs parallel to the tick bank: finishTick writes slot ticks.next just before the append
     * advances it, so reason slot i belongs to tick row slot i.
     */
    private final String[] finalReasons = new String[CAPACITY];
    private String finalReason = "unobserved";
    /**
     * Ids are 1-based because the started counters are pre-incremented; an active id of 0 means
     * nothing is staged.
     */
    private long tickStarted, acquireStarted, analysisStarted, activeTick, activeAcquire, activeAnalysis, lastAcquire, lastAnalysis;
    /**
     * stagingOverflow counts a begin that discards an unfinished staged row and an acquire or
     * analysis finish with nothing staged; failedTickLinks counts tick calls that arrive with no
     * active tick.
     */
    private long stagingOverflow, failedTickLinks, analysisWithoutTick, recordBodyNs, recordBodyCpuNs, recordCpuKnown;
    SourceWorkTrace(long encoderInstanceNs) { this.encoderInstanceNs = encoderInstanceNs; }
    synchronized void beginTick(long gate, long entry, long entryCpu, long thread, long scheduledDueMs, boolean scheduled,
            long nextSubmitMsEntry, boolean dirty, boolean hasImage, int audience,
            long textureTimestamp, long submittedTextureTimestamp, long availableNs, boolean fullDiffEntry,
            long entryElapsedMs, boolean drainChangePendingEntry) {
        // The unfinished staged tick is dropped without being appended, and only this counter
        // records the loss.
        if (activeTick != 0) stagingOverflow++;
        Arrays.fill(tick, 0L); activeTick = ++tickStarted;
        tick[0]=activeTick; tick[1]=gate; tick[2]=entry; tick[3]=entryCpu; tick[4]=thread;
        tick[5]=scheduledDueMs; tick[6]=scheduled?1:0; tick[7]=nextSubmitMsEntry; tick[8]=dirty?1:0; tick[9]=hasImage?1:0;
        tick[10]=audience; tick[11]=lastAcquire; tick[12]=textureTimestamp; tick[13]=submittedTextureTimestamp; tick[14]=availableNs;
        // -1 in the early decision, final decision and final admitted columns marks a gate that
        // never reported, and the outcome starts as UNFINISHED with the terminal flag in column 45
        // at 0.
        tick[26]=tick[25]=tick[20]=-1; tick[36]=UNFINISHED; tick[43]=fullDiffEntry?1:0; tick[44]=entryElapsedMs; finalReason="unobserved"; tick[46]=drainChangePendingEntry?1:0; tick[47]=lastAnalysis;
    }
    synchronized void gateTick(long gate) { if (activeTick != 0) tick[1]=gate; else miss(); }
    synchronized void hold(long heldPtsUs) { if (activeTick != 0) tick[41]=heldPtsUs; else miss(); }
    synchronized void tier(long createdMs, int width, int height, int fps) {
        if (activeTick == 0) { miss(); return; } tick[15]=createdMs; tick[16]=width; tick[17]=height; tick[18]=fps; }
    /**
     * Only the "early", "final" and "publication-hold" scopes write anything; any other scope is
     * ignored and is not counted as a miss.
     */
    synchronized void gate(String scope, long at, int decision, int pending, int limit, boolean admitted, long next,
            long heldPtsUs, String reason) {
        if (activeTick==0) { miss(); return; }
        if ("early".equals(scope)) { tick[19]=at; tick[20]=decision; tick[21]=pending; tick[22]=limit; tick[23]=next; }
        else if ("final".equals(scope)) {
            tick[24]=at; tick[25]=decision; tick[26]=admitted?1:0; tick[27]=pending; tick[28]=limit; tick[29]=next; finalReason=reason;
        } else if ("publication-hold".equals(scope)) tick[41]=heldPtsUs;
    }
    synchronized void outcome(int code) { if (activeTick!=0) { tick[36]=code; tick[45]=1; } else miss(); }
    /**
     * Fills an outcome only while it is still UNFINISHED, so a code from outcome() or submitted()
     * is kept; otherwise a positive tier creation time in column 15 gives REST_OR_NO_TRIGGER (15),
     * and 0 gives NO_IMAGE_OR_TIER (14).
     */
    synchronized void normalFallthrough() { if (activeTick==0) { miss(); return; } if (tick[36]==UNFINISHED) tick[36]=tick[15]>0?REST_OR_NO_TRIGGER:NO_IMAGE_OR_TIER; tick[45]=1; }
    synchronized void drawCall(long ns) { if (activeTick != 0) tick[31]=ns; else miss(); }
    synchronized void drawReturn(long ns) { if (activeTick != 0) tick[32]=ns; else miss(); }
    /**
     * Column 45 stays unset here, so unless outcome() or normalFallthrough() also runs, finishTick
     * replaces SUBMITTED with UNFINISHED.
     */
    synchronized void submitted(long ptsUs) { if (activeTick != 0) { tick[30]=ptsUs; tick[36]=SUBMITTED; } else miss(); }
    synchronized void finishTick(long end, long endCpu, long next, long scheduled) {
        if (activeTick == 0) { miss(); return; }
        tick[37]=end; tick[38]=endCpu; tick[39]=next; tick[40]=scheduled; tick[42]=lastAcquire;
        // The reason slot must be written before append, which advances ticks.next.
        if (tick[45]==0) tick[36]=UNFINISHED; finalReasons[ticks.next]=finalReason; append(ticks, tick); activeTick=0;
    }
    synchronized void beginAcquire(long callback, long entryCpu, long thread, long before) {
        if (activeAcquire!=0) stagingOverflow++; Arrays.fill(acquire,0L); activeAcquire=++acquireStarted;
        // Column 13 keeps the tick that was active when the callback started, or 0 if none was.
        acquire[0]=activeAcquire; acquire[1]=callback; acquire[2]=thread; acquire[3]=entryCpu; acquire[8]=before; acquire[13]=activeTick;
    }
    /**
     * This setter and the two after it do not check activeAcquire and write into the staging row
     * as it stands.
     */
    synchronized void updateBegin(long ns, long cpu) { acquire[4]=ns; acquire[5]=cpu; }
    synchronized void updateEnd(long ns, long cpu) { acquire[6]=ns; acquire[7]=cpu; }
    /**
     * Later ticks and analyses record this id as their acquire link, even when no acquire is
     * staged and the id is 0.
     */
    synchronized void acquired(long timestamp) { acquire[9]=timestamp; lastAcquire=activeAcquire; }
    synchronized void acquireOutcome(int code) { if (activeAcquire != 0) acquire[12]=code; else stagingOverflow++; }
    synchronized void finishAcquire(long end, long endCpu, int code) {
        // A zero code keeps whatever acquireOutcome stored.
        if (activeAcquire==0) { stagingOverflow++; return; } acquire[10]=end; acquire[11]=endCpu; if (code!=0) acquire[12]=code;
        append(acquires, acquire); activeAcquire=0;
    }
    synchronized void beginAnalysis(long start, long startCpu, long thread, long textureTimestamp,
            boolean fullDiffEntry, boolean referenceValidEntry, long identityCallCount) {
        if (activeAnalysis!=0) stagingOverflow++;
        Arrays.fill(analysis,0L); activeAnalysis=++analysisStarted; analysis[0]=activeAnalysis;
        analysis[1]=activeTick; analysis[2]=start; analysis[3]=startCpu; analysis[4]=thread;
        analysis[5]=textureTimestamp; analysis[6]=lastAcquire; analysis[7]=fullDiffEntry?1:0;
        // -1 in the changed column means no analysisResult arrived before finish.
        analysis[8]=referenceValidEntry?1:0; analysis[12]=-1; analysis[16]=identityCallCount;
        // The analysis is still staged and appended later; only the tick's analysis count and
        // first and last ids are skipped.
        if (activeTick==0) { analysisWithoutTick++; return; }
        // Example: analyses 7, 8 and 9 inside one tick leave first_analysis_id 7, last_analysis_id
        // 9 and analysis_count 3.
        if (tick[35]++==0) tick[33]=activeAnalysis; tick[34]=activeAnalysis;
    }
    synchronized void analysisFallback() { analysis[13]=1; }
    synchronized void analysisResult(int mode, boolean changed) { analysis[11]=mode; analysis[12]=changed?1:0; analysis[17]=1; }
    synchronized void finishAnalysis(long end, long endCpu, long changedMarker, boolean referenceValidExit) {
        if (activeAnalysis==0) { stagingOverflow++; return; } analysis[9]=end; analysis[10]=endCpu; analysis[14]=changedMarker; analysis[15]=referenceValidExit?1:0;
        append(analyses, analysis); lastAnalysis=activeAnalysis; activeAnalysis=0;
    }
    private void miss() { failedTickLinks++; }
    /**
     * Measures only the copy into the bank; a negative CPU reading, or one that goes backwards, is
     * left out of the CPU total and the known-sample count.
     */
    private void append(Bank bank, long[] row) {
        long wall = System.nanoTime(), cpu = ReceiverTiming.debugThreadCpuTimeNs(); bank.append(row);
        recordBodyNs += System.nanoTime() - wall; long cpuEnd = ReceiverTiming.debugThreadCpuTimeNs();
        if (cpu >= 0 && cpuEnd >= cpu) { recordBodyCpuNs += cpuEnd - cpu; recordCpuKnown++; }
    }
    /**
     * Not synchronized as a whole: only the copy block takes the lock, so the text formatting and
     * printing after it do not block recording.
     */
    void dump(PrintWriter body, boolean includeRows) {
        long wallBefore = System.nanoTime(), cpuBefore = ReceiverTiming.debugThreadCpuTimeNs();
        long[] tickSnap = null, acquireSnap = null, analysisSnap = null; String[] reasonSnap = null; long[] values;
        synchronized (this) {
            if (includeRows) { tickSnap = ticks.copy(); acquireSnap = acquires.copy(); analysisSnap = analyses.copy();
                reasonSnap = new String[ticks.count];
                // Adding CAPACITY keeps the index non-negative; with next 3 and count 8192, i = 0
                // maps to slot 3, the oldest reason, matching the row order of Bank.copy.
                for (int i=0; i<reasonSnap.length; i++) reasonSnap[i]=finalReasons[(ticks.next-ticks.count+i+CAPACITY)%CAPACITY]; }
            values = new long[] {tickStarted,ticks.observed,ticks.count,ticks.overwritten,acquireStarted,acquires.observed,
                acquires.count,acquires.overwritten,analysisStarted,analyses.observed,analyses.count,analyses.overwritten,
                activeTick,activeAcquire,activeAnalysis,stagingOverflow,failedTickLinks,analysisWithoutTick,
                recordBodyNs,recordBodyCpuNs,recordCpuKnown};
        }
        long wallAfter = System.nanoTime(), cpuAfter = ReceiverTiming.debugThreadCpuTimeNs();
        String prefix = "\"clock_id\":" + JSONObject.quote(SenderFrameTrace.CLOCK_ID) + ",\"encoder_instance_ns\":" + encoderInstanceNs;
        StringBuilder decisionLabels = new StringBuilder();
        for (CappedKeyFrameDrain.InputGate.Decision value : CappedKeyFrameDrain.InputGate.Decision.values()) {
            if (decisionLabels.length() > 0) decisionLabels.append(',');
            decisionLabels.append(value.ordinal()).append('=').append(value.name());
        }
        // CPU total prints as -1 when no append had a known CPU reading, and unknown samples are
        // all appended rows across the three banks minus the known ones.
        body.println("FlexGo source_work_meta {"+prefix+",\"schema\":\"ulive-source-work/1\",\"capacity_each\":8192,\"tick_started\":"+values[0]+",\"tick_observed_total\":"+values[1]+",\"tick_retained\":"+values[2]+",\"tick_overwritten\":"+values[3]+",\"acquire_started\":"+values[4]+",\"acquire_observed_total\":"+values[5]+",\"acquire_retained\":"+values[6]+",\"acquire_overwritten\":"+values[7]+",\"analysis_started\":"+values[8]+",\"analysis_observed_total\":"+values[9]+",\"analysis_retained\":"+values[10]+",\"analysis_overwritten\":"+values[11]+",\"inflight_tick\":"+values[12]+",\"inflight_acquire\":"+values[13]+",\"inflight_analysis\":"+values[14]+",\"staging_overflow\":"+values[15]+",\"failed_tick_links\":"+values[16]+",\"analysis_without_tick\":"+values[17]+",\"append_body_total_ns\":"+values[18]+",\"append_body_cpu_total_ns\":"+(values[20] > 0 ? values[19] : -1)+",\"append_cpu_known_samples\":"+values[20]+",\"append_cpu_unknown_samples\":"+(values[1]+values[5]+values[9]-values[20])+",\"snapshot_before_ns\":"+wallBefore+",\"snapshot_after_ns\":"+wallAfter+",\"snapshot_before_cpu_ns\":"+cpuBefore+",\"snapshot_after_cpu_ns\":"+cpuAfter+",\"snapshot_thread_id\":"+Thread.currentThread().getId()+",\"primitive_banks_bytes\":5242880,\"primitive_staging_bytes\":640,\"final_reason_reference_slots\":8192,\"rows_included\":"+includeRows+",\"decision_labels\":"+JSONObject.quote(decisionLabels.toString()) + ",\"tick_outcomes\":\"1=closed-or-no-audience,2=publication-hold,3=wire-drain,4=flow-cadence,5=flow-full,6=legacy-key-backpressure,7=dynamic-backpressure,8=before-submit-due,9=submission-not-due,10=motion-replaced,11=bitrate-replaced,12=final-cancel,13=submitted,14=no-image-or-tier,15=rest-or-no-trigger,16=runtime-error,17=unfinished\",\"acquire_outcomes\":\"1=acquired-with-audience,2=acquired-without-audience,3=runtime-error,4=ignored-closed-or-stale\",\"analysis_modes\":\"0=unknown,1=full-pixel,2=thumbnail,3=no-analysis-available\",\"cpu_unknown\":-1,\"texture_timestamp_clock\":\"producer-unspecified\",\"policy_due_clock\":\"elapsedRealtime-ms\",\"cost_scope\":\"append body excludes lock wait,begin/update calls,caller clock/CPU sampling,formatting/IO; snapshot boundaries include copy/lock wait; object/array headers and dump copies are extra; total observer cost UNKNOWN\"}");
        if (!includeRows) return;
        dumpRows(body, "FlexGo source_tick ", prefix, TICK_NAMES, tickSnap, reasonSnap);
        dumpRows(body, "FlexGo source_acquire ", prefix, ACQUIRE_NAMES, acquireSnap, null);
        dumpRows(body, "FlexGo source_analysis ", prefix, ANALYSIS_NAMES, analysisSnap, null);
    }
    /**
     * row advances with each stride step so reasons[row] stays paired with its snapshot row; the
     * stride comes from names.length.
     */
    private static void dumpRows(PrintWriter out, String prefix, String meta, String[] names, long[] snapshot, String[] reasons) {
        int row=0;
        for (int offset=0; offset<snapshot.length; offset+=names.length,row++) {
            StringBuilder line = new StringBuilder(900).append(prefix).append('{').append(meta);
            for (int column=0; column<names.length; column++) line.append(",\"").append(names[column]).append("\":").append(snapshot[offset+column]);
            if (reasons != null) line.append(",\"final_reason\":").append(JSONObject.quote(reasons[row]));
            out.println(line.append('}'));
        }
    }
    // Fixed-size ring of rows; the oldest row is overwritten once CAPACITY rows are held.
    private static final class Bank {
        /**
         * next is the slot for the next write, count the rows held (at most CAPACITY), observed
         * every append ever made, and overwritten the appends that replaced a held row.
         */
        final long[] rows; final int stride; int next, count; long observed, overwritten;
        Bank(int fields) { stride=fields; rows=new long[CAPACITY*fields]; }
        void append(long[] value) {
            System.arraycopy(value,0,rows,next*stride,stride); next=(next+1)%CAPACITY; observed++;
            if (count==CAPACITY) overwritten++; else count++;
        }
        long[] copy() {
            long[] out = new long[count*stride];
            // Copies oldest first, starting count slots behind next and wrapping past the end of
            // the array.
            for (int i=0; i<count; i++) System.arraycopy(rows,((next-count+i+CAPACITY)%CAPACITY)*stride,out,i*stride,stride);
            return out;
        }
    }
}
