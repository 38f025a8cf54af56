/*
 * Runs a one-shot probe that creates a video encoder by name, configures it, asks for its input
 * surface and starts it, then stops and releases it without feeding any frames, and records a
 * timed stage log and outcome flags on a Ticket. A caller reserves a Ticket from the process-wide
 * Manager and submits it with a Profile and a currency check, and a worker thread then runs the
 * native steps in run(). snapshot and cancel find the last reserved ticket by matching Identity
 * and report it as JSON. The Manager allows one active ticket at a time. A probe whose codec or
 * surface outcome cannot be known poisons the Manager, so later reservations fail.
 */
package com.evvevel.app;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Debug;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DebugEncoderResourceProbe {
    private DebugEncoderResourceProbe() {}

    /**
     * The Holder class is loaded only on the first call here, so the native factory, clock and
     * executor are not built until the manager is first needed.
     */
    static Manager manager() { return Holder.MANAGER; }
    static JSONObject snapshot(Identity identity) throws JSONException { return manager().snapshot(identity); }
    static JSONObject cancel(Identity identity) throws JSONException { return manager().cancel(identity); }
    /**
     * Fixed-shape reply for calls whose identity does not match the last ticket; native_success is
     * always false here.
     */
    static JSONObject result(String state) throws JSONException {
        return new JSONObject().put("state", state).put("native_success", false)
                .put("scope", "zero-input-resource-probe-not-playback-or-cutover");
    }

    /**
     * Returning null and throwing are both treated by run as a CREATE failure with no handle that
     * can be released.
     */
    interface Factory {
        Codec create(String codecName) throws Throwable;
    }

    /**
     * Returns whether the task was accepted; false or a throw makes submit reject the ticket.
     */
    interface Work {
        boolean execute(Runnable work);
    }

    /**
     * Both values are nanoseconds; the manager turns any throw from either method into -1.
     */
    interface Clock {
        long now();
        long cpu();
    }

    /**
     * run calls these in order configure, inputSurface, start, then stop only if start returned,
     * then release.
     */
    interface Codec {
        void configure(Profile profile) throws Throwable;
        ResourceSurface inputSurface() throws Throwable;
        void start() throws Throwable;
        void stop() throws Throwable;
        void release() throws Throwable;
    }

    interface ResourceSurface {
        void release() throws Throwable;
    }

    /**
     * The manager monitor guards active, last, poisoned and poisonReason; Ticket fields written by
     * the worker are either volatile or guarded by the ticket's own monitor.
     */
    static final class Manager {
        private final Factory factory;
        private final Clock clock;
        private final Work work;
        /**
         * Ticket that holds the single probe slot; set by reserve and cleared by reject or finish.
         */
        private Ticket active;
        /**
         * Most recent reserved ticket, kept after it ends so snapshot and cancel can still report
         * it; the next successful reserve replaces it.
         */
        private Ticket last;
        /**
         * Set by finish when a ticket ends with an unknown resource; nothing in this class clears
         * it, so reserve returns null from then on.
         */
        private boolean poisoned;
        private String poisonReason = "NONE";

        Manager(Factory factory, Clock clock, Work work) {
            this.factory = factory;
            this.clock = clock;
            this.work = work;
        }

        /**
         * A clock failure becomes -1 instead of aborting the native step that is being timed.
         */
        private long now() {
            try {
                return clock.now();
            } catch (Throwable ignored) {
                return -1;
            }
        }

        private long cpu() {
            try {
                return clock.cpu();
            } catch (Throwable ignored) {
                return -1;
            }
        }

        /**
         * Returns null while poisoned or while another ticket is active; for example, a second
         * reserve during a running probe gets null. Each successful call makes a new ticket, and
         * an earlier ticket's identity no longer matches in snapshot or cancel.
         */
        synchronized Ticket reserve(Request request) {
            if (poisoned || active != null) return null;
            Ticket ticket = new Ticket(request, now());
            last = ticket;
            active = ticket;
            return ticket;
        }

        /**
         * Poisoning is reported ahead of busy; snapshot calls this while already holding the
         * manager lock, which Java allows because the lock is reentrant.
         */
        synchronized String admission() {
            if (poisoned) return "PROCESS_RESOURCE_UNRESOLVED";
            if (active != null) return "PROCESS_BUSY";
            return "AVAILABLE";
        }

        /**
         * last and the admission state are read together under the manager lock, and the JSON is
         * built outside it; Ticket.json locks the ticket so the stage list is read consistently.
         * An identity that matches only an older ticket gets UNKNOWN_REQUEST.
         */
        JSONObject snapshot(Identity identity) throws JSONException {
            Ticket value;
            String admission;
            synchronized (this) {
                value = last;
                admission = admission();
            }
            if (value == null || !value.request.identity.same(identity)) {
                return result("UNKNOWN_REQUEST");
            }
            return value.json().put("process_admission", admission);
        }

        /**
         * Only sets the cancel flag: a native call already in flight is not interrupted, and the
         * worker sees the cancel at its next check between stages. Once the ticket is terminal,
         * Ticket.cancel does nothing and the final snapshot is returned unchanged.
         */
        JSONObject cancel(Identity identity) throws JSONException {
            Ticket value;
            synchronized (this) {
                value = last;
            }
            if (value == null || !value.request.identity.same(identity)) {
                return result("REJECTED_OWNER_NO_MUTATION");
            }
            value.cancel("EXPLICIT_CANCEL", now());
            return snapshot(identity);
        }

        /**
         * Does nothing unless the ticket is active. Once the worker has entered, run owns cleanup,
         * so the ticket is only marked canceled here and run ends it; otherwise the ticket becomes
         * terminal with the given state and the slot is freed.
         */
        void reject(Ticket ticket, String state) {
            synchronized (this) {
                if (active != ticket) return;
                if (ticket.workerEntered) {
                    if (!ticket.terminal) ticket.cancel(state, now());
                    return;
                }
                synchronized (ticket) {
                    ticket.state = state;
                    ticket.terminal = true;
                    ticket.current = null;
                }
                active = null;
            }
        }

        /**
         * The active/terminal/entered check and the field writes below are one step under the
         * manager lock. run() re-checks the same conditions under the manager lock before doing
         * anything.
         */
        boolean submit(Ticket ticket, Profile profile, BooleanSupplier current) {
            synchronized (this) {
                if (active != ticket || ticket.terminal || ticket.workerEntered) return false;
                ticket.profile = profile;
                ticket.current = current;
                ticket.profileAcceptedNs = now();
                ticket.state = "WORKER_QUEUED";
            }
            boolean accepted;
            try {
                // run repeats the entry checks, so a task that runs after this ticket was rejected
                // or has ended returns without calling native code.
                accepted = work.execute(() -> run(ticket));
            } catch (Throwable ignored) {
                accepted = false;
            }
            // A refused or failed execute frees the slot at once, because no worker will ever call
            // finish for this ticket.
            if (!accepted) reject(ticket, "WORKER_REJECTED");
            return accepted;
        }

        /**
         * The stage log is capped at ten entries; past the cap this counts an observer failure and
         * returns null, and end then skips the stage fields but still records the error. run
         * begins at most seven stages: four native steps and three cleanup steps.
         */
        private Stage begin(Ticket ticket, String stage) {
            ticket.nativeStage = stage;
            ticket.state = "NATIVE_CALL_INFLIGHT";
            try {
                Stage value = new Stage(stage, now(), cpu());
                synchronized (ticket) {
                    if (ticket.stages.size() >= 10) {
                        ticket.observerFailures++;
                        return null;
                    }
                    ticket.stages.add(value);
                }
                return value;
            } catch (Throwable ignored) {
                ticket.observerFailures++;
                return null;
            }
        }

        private static String errorClass(Throwable failure) {
            try {
                return failure.getClass().getSimpleName();
            } catch (Throwable ignored) {
                return "UNKNOWN_THROWABLE";
            }
        }

        /**
         * Both clock readings are taken before the ticket lock is held. The first recorded failure
         * wins primaryError, and a later cleanup error does not replace it. The codec error code
         * is kept only for MediaCodec.CodecException.
         */
        private void end(Ticket ticket, Stage stage, Throwable failure) {
            try {
                long timestamp = now();
                long cpuTime = cpu();
                synchronized (ticket) {
                    if (stage != null) {
                        stage.endNs = timestamp;
                        stage.endCpu = cpuTime;
                        stage.completed = true;
                    }
                    if (failure != null) {
                        String error = errorClass(failure);
                        if (stage != null) {
                            stage.error = error;
                            if (failure instanceof MediaCodec.CodecException) {
                                try {
                                    stage.codecError =
                                            ((MediaCodec.CodecException) failure)
                                                    .getErrorCode();
                                } catch (Throwable ignored) {
                                    ticket.observerFailures++;
                                }
                            }
                        }
                        if (ticket.primaryError == null) ticket.primaryError = error;
                    }
                }
            } catch (Throwable ignored) {
                ticket.observerFailures++;
            }
        }

        /**
         * Marks only the ticket and keeps the first reason; the manager itself is poisoned later,
         * in finish.
         */
        private void poison(Ticket ticket, String reason) {
            synchronized (ticket) {
                ticket.unknown = true;
                if ("NONE".equals(ticket.poisonReason)) ticket.poisonReason = reason;
            }
        }

        /**
         * False once the ticket is canceled or ended, or when the supplier is null, returns false
         * or throws.
         */
        private boolean check(Ticket ticket) {
            return ticket.current();
        }

        /**
         * The entry check under the manager lock matches the one in submit, so a queued task for a
         * rejected or already-run ticket returns at once. Setting workerEntered makes any later
         * reject fall back to a cancel.
         */
        private void run(Ticket ticket) {
            synchronized (this) {
                if (active != ticket || ticket.terminal || ticket.workerEntered) return;
                ticket.workerEntered = true;
                ticket.workerEntryNs = now();
            }
            Codec codec = null;
            ResourceSurface surface = null;
            // Leaves the native steps once the request is no longer current; cleanup below still runs.
            steps:
            try {
                // break steps skips the remaining native calls and continues at the cleanup below
                // with whatever handles exist so far.
                if (!check(ticket)) break steps;
                Stage stage = begin(ticket, "CREATE");
                try {
                    // profile was stored by submit before the task was handed to the executor, so
                    // it is set by the time this runs.
                    codec = factory.create(ticket.profile.codecName);
                    ticket.codecReturned = codec != null;
                    if (codec == null) throw new IllegalStateException("null NEW codec");
                    end(ticket, stage, null);
                } catch (Throwable failure) {
                    // A throw or a null result leaves no handle to release, so whether a codec was
                    // allocated is unknown and the ticket is poisoned.
                    poison(ticket, "CREATE_THROW_OR_NULL_WITHOUT_KNOWN_HANDLE");
                    end(ticket, stage, failure);
                    throw failure;
                }
                if (!check(ticket)) break steps;
                stage = begin(ticket, "CONFIGURE");
                try {
                    codec.configure(ticket.profile);
                    ticket.configured = true;
                    end(ticket, stage, null);
                } catch (Throwable failure) {
                    // No poisoning here: the codec handle is known and the cleanup below releases
                    // it.
                    end(ticket, stage, failure);
                    throw failure;
                }
                if (!check(ticket)) break steps;
                stage = begin(ticket, "CREATE_INPUT_SURFACE");
                try {
                    surface = codec.inputSurface();
                    ticket.surfaceReturned = surface != null;
                    if (surface == null) throw new IllegalStateException("null NEW surface");
                    end(ticket, stage, null);
                } catch (Throwable failure) {
                    // A failed or null surface leaves nothing to release, so the surface outcome
                    // is unknown.
                    poison(ticket, "SURFACE_CREATE_THROW_OR_NULL_UNKNOWN");
                    end(ticket, stage, failure);
                    throw failure;
                }
                if (!check(ticket)) break steps;
                stage = begin(ticket, "START");
                try {
                    codec.start();
                    ticket.started = true;
                    end(ticket, stage, null);
                } catch (Throwable failure) {
                    end(ticket, stage, failure);
                    throw failure;
                }
                // The result is not used here; currency is sampled again after cleanup to choose
                // the final state.
                check(ticket);
            } catch (Throwable failure) {
                // end has already recorded each stage failure, so this sets primaryError only if
                // it is still empty, and control then falls through to the normal cleanup.
                try {
                    synchronized (ticket) {
                        if (ticket.primaryError == null) ticket.primaryError = errorClass(failure);
                    }
                } catch (Throwable recordFailure) {
                    // Reached only when recording the primary error itself throws; this repeats
                    // the whole cleanup and final-state step, calls finish so the slot is not
                    // held, and then rethrows.
                    if (codec != null) {
                        if (ticket.started) {
                            Stage stop = begin(ticket, "STOP");
                            ticket.stopAttempted = true;
                            try {
                                codec.stop();
                                ticket.stopped = true;
                                end(ticket, stop, null);
                            } catch (Throwable error) {
                                end(ticket, stop, error);
                            }
                        }
                        Stage release = begin(ticket, "RELEASE");
                        ticket.releaseAttempted = true;
                        try {
                            codec.release();
                            ticket.released = true;
                            end(ticket, release, null);
                        } catch (Throwable error) {
                            poison(ticket, "CODEC_RELEASE_UNKNOWN");
                            end(ticket, release, error);
                        }
                    }
                    if (surface != null) {
                        Stage release = begin(ticket, "SURFACE_RELEASE");
                        try {
                            surface.release();
                            ticket.surfaceReleased = true;
                            end(ticket, release, null);
                        } catch (Throwable error) {
                            poison(ticket, "SURFACE_RELEASE_UNKNOWN");
                            end(ticket, release, error);
                        }
                    }
                    boolean currentAtEnd = check(ticket);
                    synchronized (ticket) {
                        ticket.scopeCurrentAtEnd = currentAtEnd;
                        ticket.state = ticket.unknown ? "RESOURCE_UNKNOWN"
                                : ticket.primaryError != null ? "FAILED_CLEANUP_RETURNED"
                                : ticket.canceled ? "CANCELED_CLEANUP_RETURNED"
                                : !currentAtEnd ? "STALE_CLEANUP_RETURNED"
                                : ticket.started ? "START_AND_CLEANUP_RETURNED" : "NOT_STARTED_CLEANUP_RETURNED";
                        ticket.terminal = true;
                        ticket.current = null;
                    }
                    finish(ticket);
                    throw recordFailure;
                }
            }
            // Cleanup order is stop (only if start returned), then codec release, then surface
            // release. A failed stop is only recorded, but a failed release poisons the ticket
            // because the codec's state is then unknown.
            if (codec != null) {
                if (ticket.started) {
                    Stage stop = begin(ticket, "STOP");
                    ticket.stopAttempted = true;
                    try {
                        codec.stop();
                        ticket.stopped = true;
                        end(ticket, stop, null);
                    } catch (Throwable failure) {
                        end(ticket, stop, failure);
                    }
                }
                Stage release = begin(ticket, "RELEASE");
                ticket.releaseAttempted = true;
                try {
                    codec.release();
                    ticket.released = true;
                    end(ticket, release, null);
                } catch (Throwable failure) {
                    poison(ticket, "CODEC_RELEASE_UNKNOWN");
                    end(ticket, release, failure);
                }
            }
            // The surface is released even if codec release failed; a throw here poisons the
            // ticket for the same reason.
            if (surface != null) {
                Stage release = begin(ticket, "SURFACE_RELEASE");
                try {
                    surface.release();
                    ticket.surfaceReleased = true;
                    end(ticket, release, null);
                } catch (Throwable failure) {
                    poison(ticket, "SURFACE_RELEASE_UNKNOWN");
                    end(ticket, release, failure);
                }
            }
            // Example: a cancel during CONFIGURE with no errors makes the check before
            // CREATE_INPUT_SURFACE fail, the codec is released, and with unknown false,
            // primaryError null and canceled true the state becomes CANCELED_CLEANUP_RETURNED. If
            // start returned, nothing failed and the check is still true, it is
            // START_AND_CLEANUP_RETURNED.
            boolean currentAtEnd = check(ticket);
            synchronized (ticket) {
                ticket.scopeCurrentAtEnd = currentAtEnd;
                ticket.state = ticket.unknown ? "RESOURCE_UNKNOWN"
                        : ticket.primaryError != null ? "FAILED_CLEANUP_RETURNED"
                        : ticket.canceled ? "CANCELED_CLEANUP_RETURNED"
                        : !currentAtEnd ? "STALE_CLEANUP_RETURNED"
                        : ticket.started ? "START_AND_CLEANUP_RETURNED" : "NOT_STARTED_CLEANUP_RETURNED";
                // After this, Ticket.cancel ignores the ticket, and current() returns false
                // because the supplier is gone.
                ticket.terminal = true;
                ticket.current = null;
            }
            finish(ticket);
        }

        /**
         * Frees the slot only if this ticket still holds it, and copies the ticket's poison reason
         * to the manager when the resource outcome is unknown.
         */
        private void finish(Ticket ticket) {
            synchronized (this) {
                if (active == ticket) {
                    if (ticket.unknown) {
                        poisoned = true;
                        poisonReason = ticket.poisonReason;
                    }
                    active = null;
                }
            }
        }
    }

    /**
     * The executor has one thread and a queue of one, so at most one task runs and one waits; a
     * further execute is refused with RejectedExecutionException, which turns into false. The idle
     * thread ends after ten seconds, and as a daemon it does not keep the process alive.
     */
    private static final class LazyWork implements Work {
        private ThreadPoolExecutor executor;

        @Override
        public synchronized boolean execute(Runnable work) {
            try {
                if (executor == null) {
                    executor = new ThreadPoolExecutor(
                            1, 1, 10L, TimeUnit.SECONDS,
                            new ArrayBlockingQueue<>(1), task -> {
                        Thread thread = new Thread(task, "FlexGo-codec-resource-probe");
                        thread.setDaemon(true);
                        return thread;
                    });
                    executor.allowCoreThreadTimeOut(true);
                }
                executor.execute(work);
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * configure passes no output surface and no crypto, with the encode flag; the input surface
     * comes from createInputSurface after configure.
     */
    private static final class NativeFactory implements Factory {
        @Override
        public Codec create(String codecName) throws Throwable {
            MediaCodec codec =
                    MediaCodec.createByCodecName(codecName);
            return new Codec() {
                @Override
                public void configure(Profile profile) {
                    codec.configure(profile.format(), null, null,
                            MediaCodec.CONFIGURE_FLAG_ENCODE);
                }

                @Override
                public ResourceSurface inputSurface() {
                    Surface surface = codec.createInputSurface();
                    // The method reference turns Surface.release into the ResourceSurface release
                    // used during cleanup.
                    return surface == null ? null : surface::release;
                }

                @Override
                public void start() {
                    codec.start();
                }

                @Override
                public void stop() {
                    codec.stop();
                }

                @Override
                public void release() {
                    codec.release();
                }
            };
        }
    }

    /**
     * nanoTime is monotonic, so stage times can be subtracted; a non-positive thread CPU time is
     * reported as -1, the same value used for a clock failure.
     */
    private static final class NativeClock implements Clock {
        @Override
        public long now() {
            return System.nanoTime();
        }

        @Override
        public long cpu() {
            try {
                long value = Debug.threadCpuTimeNanos();
                return value > 0 ? value : -1;
            } catch (Throwable ignored) {
                return -1;
            }
        }
    }

    private static final class Holder {
        private static final Manager MANAGER = new Manager(
                new NativeFactory(), new NativeClock(), new LazyWork());
    }

    /**
     * All three numbers must be positive and processEpoch must be exactly 36 lowercase hex digits
     * or hyphens, or the constructor throws IllegalArgumentException. same compares all four
     * fields and is false for null.
     */
    static final class Identity {
        final long requestId;
        final String processEpoch;
        final long captureId;
        final long sessionMarker;

        Identity(long requestId, String processEpoch, long captureId, long sessionMarker) {
            if (requestId <= 0 || captureId <= 0 || sessionMarker <= 0 || processEpoch == null
                    || !processEpoch.matches("[a-f0-9-]{36}")) {
                throw new IllegalArgumentException("invalid probe owner");
            }
            this.requestId = requestId;
            this.processEpoch = processEpoch;
            this.captureId = captureId;
            this.sessionMarker = sessionMarker;
        }

        boolean same(Identity other) {
            return other != null && requestId == other.requestId && captureId == other.captureId
                    && sessionMarker == other.sessionMarker && processEpoch.equals(other.processEpoch);
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("request_id", requestId).put("process_epoch", processEpoch)
                    .put("capture_id", captureId).put("session_marker", sessionMarker);
        }
    }

    /**
     * The ids must be positive, while epoch and generation may be zero; a null identity throws.
     */
    static final class Request {
        final Identity identity;
        final long encoderInstanceNs;
        final long mediaSession;
        final int epoch;
        final int generation;

        Request(Identity identity, long encoderInstanceNs, long mediaSession, int epoch, int generation) {
            if (identity == null || encoderInstanceNs <= 0 || mediaSession <= 0 || epoch < 0 || generation < 0) {
                throw new IllegalArgumentException("invalid probe source");
            }
            this.identity = identity;
            this.encoderInstanceNs = encoderInstanceNs;
            this.mediaSession = mediaSession;
            this.epoch = epoch;
            this.generation = generation;
        }

        boolean same(Request other) {
            return other != null && identity.same(other.identity) && encoderInstanceNs == other.encoderInstanceNs
                    && mediaSession == other.mediaSession && epoch == other.epoch
                    && generation == other.generation;
        }
    }

    /**
     * values is copied into an unmodifiable insertion-ordered map, so format and json list the
     * keys in the same order and later changes to the caller's map have no effect. The codec name
     * must have 1 to 256 characters.
     */
    static final class Profile {
        final String codecName;
        final long tierCreatedMs;
        final Map<String, Integer> values;

        Profile(String codecName, long tierCreatedMs, Map<String, Integer> values) {
            if (codecName == null || codecName.isEmpty() || codecName.length() > 256
                    || tierCreatedMs < 0 || values == null) {
                throw new IllegalArgumentException("unknown codec profile");
            }
            this.codecName = codecName;
            this.tierCreatedMs = tierCreatedMs;
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }

        /**
         * bitrate is stored in bits per second: 4000 kbps becomes 4,000,000. The 1,000,000 kbps
         * upper bound keeps the product at 1,000,000,000, within int range. A multiplex of -1
         * leaves out latency; playback false adds priority 0, and nativeOnly adds max-bframes 0.
         * keyFrameSeconds is not range-checked.
         */
        static Profile recorded(String codecName, long tierCreatedMs, int width, int height,
                int frameRate, int bitrateKbps, int avcProfile, int avcLevel,
                int keyFrameSeconds, boolean variableBitrate, boolean sdrColorAspects,
                int multiplex, boolean playback, boolean nativeOnly) {
            if (width < 2 || height < 2 || frameRate <= 0 || bitrateKbps <= 0
                    || bitrateKbps > 1_000_000 || avcProfile < 0 || avcLevel < 0 || multiplex < -1) {
                throw new IllegalArgumentException("unknown codec profile");
            }
            LinkedHashMap<String, Integer> values = new LinkedHashMap<>();
            values.put("width", width);
            values.put("height", height);
            values.put("color-format", android.media.MediaCodecInfo.CodecCapabilities
                    .COLOR_FormatSurface);
            values.put("bitrate", bitrateKbps * 1000);
            values.put("frame-rate", frameRate);
            values.put("i-frame-interval", keyFrameSeconds);
            values.put("profile", avcProfile);
            values.put("level", avcLevel);
            if (multiplex >= 0) values.put("latency", multiplex);
            if (sdrColorAspects) {
                values.put("color-standard", MediaFormat.COLOR_STANDARD_BT709);
                values.put("color-transfer", MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
                values.put("color-range", MediaFormat.COLOR_RANGE_LIMITED);
            }
            if (variableBitrate) {
                values.put("bitrate-mode", android.media.MediaCodecInfo.EncoderCapabilities
                        .BITRATE_MODE_VBR);
            }
            if (!playback) values.put("priority", 0);
            if (nativeOnly) values.put("max-bframes", 0);
            return new Profile(codecName, tierCreatedMs, values);
        }

        /**
         * The MIME type is always video/avc, and each recorded value is set as an integer key.
         */
        MediaFormat format() {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, "video/avc");
            for (Map.Entry<String, Integer> entry : values.entrySet()) {
                format.setInteger(entry.getKey(), entry.getValue());
            }
            return format;
        }

        JSONObject json() throws JSONException {
            JSONObject configured = new JSONObject();
            for (Map.Entry<String, Integer> entry : values.entrySet()) configured.put(entry.getKey(), entry.getValue());
            return new JSONObject().put("codec_name", codecName).put("tier_created_ms", tierCreatedMs)
                    .put("mime", "video/avc").put("configured_key_values", configured)
                    .put("scope", "recorded-configure-request-not-measured-output-or-vendor-honoring");
        }
    }

    /**
     * endNs and endCpu stay -1 until end runs; in json, returned is true only when the stage
     * completed with no error.
     */
    static final class Stage {
        final String name;
        final long beginNs;
        final long beginCpu;
        long endNs = -1;
        long endCpu = -1;
        boolean completed;
        String error;
        Integer codecError;

        Stage(String name, long beginNs, long beginCpu) {
            this.name = name;
            this.beginNs = beginNs;
            this.beginCpu = beginCpu;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("name", name).put("begin_ns", beginNs).put("end_ns", endNs)
                    .put("begin_cpu_ns", beginCpu).put("end_cpu_ns", endCpu)
                    .put("completion_observed", completed)
                    .put("returned", completed && error == null)
                    .put("error_class", error == null ? JSONObject.NULL : error)
                    .put("codec_error_code", codecError == null ? JSONObject.NULL : codecError);
        }
    }

    /**
     * Most fields are volatile so snapshot threads see the worker's writes; stages, primaryError,
     * poisonReason and cancelNs are read and written under the ticket monitor.
     */
    static final class Ticket {
        final Request request;
        final long requestedNs;
        final List<Stage> stages = new ArrayList<>();
        volatile String state = "QUEUED_FOR_RENDER_SNAPSHOT";
        volatile boolean terminal;
        volatile boolean canceled;
        volatile String cancelReason = "NONE";
        volatile long profileAcceptedNs = -1;
        volatile long workerEntryNs = -1;
        volatile boolean scopeCurrentAtEnd;
        volatile boolean workerEntered;
        volatile BooleanSupplier current;
        volatile Profile profile;
        volatile String nativeStage = "NONE";
        volatile int observerFailures;
        volatile boolean codecReturned;
        volatile boolean surfaceReturned;
        volatile boolean configured;
        volatile boolean started;
        volatile boolean stopAttempted;
        volatile boolean stopped;
        volatile boolean releaseAttempted;
        volatile boolean released;
        volatile boolean surfaceReleased;
        volatile boolean unknown;
        String primaryError;
        String poisonReason = "NONE";
        long cancelNs = -1;

        Ticket(Request request, long requestedNs) {
            this.request = request;
            this.requestedNs = requestedNs;
        }

        /**
         * Ignored once terminal; a repeated cancel before then replaces the reason and timestamp.
         */
        void cancel(String reason, long timestamp) {
            synchronized (this) {
                if (terminal) return;
                canceled = true;
                cancelReason = reason;
                cancelNs = timestamp;
            }
        }

        /**
         * canceled is checked both before and after the supplier, so a cancel that arrives during
         * the supplier call still gives false; a throwing supplier also gives false.
         */
        boolean current() {
            if (canceled) return false;
            BooleanSupplier value = current;
            if (value == null) return false;
            try {
                return value.getAsBoolean() && !canceled;
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * request_scope_current_at_end is null until the ticket is terminal; the frame, output,
         * EGL, publication and instance fields are fixed values and are not measured.
         */
        synchronized JSONObject json() throws JSONException {
            JSONArray array = new JSONArray();
            for (Stage stage : stages) array.put(stage.json());
            return new JSONObject().put("identity", request.identity.json())
                    .put("encoder_instance_ns", request.encoderInstanceNs)
                    .put("media_session", request.mediaSession).put("epoch", request.epoch)
                    .put("generation", request.generation).put("state", state).put("terminal", terminal)
                    .put("cancel_requested", canceled).put("cancel_reason", cancelReason)
                    .put("requested_ns", requestedNs).put("profile_accepted_ns", profileAcceptedNs)
                    .put("worker_entry_ns", workerEntryNs).put("current_native_stage", nativeStage)
                    .put("observer_failures", observerFailures)
                    .put("request_scope_current_at_end", terminal ? scopeCurrentAtEnd : JSONObject.NULL)
                    .put("cancel_ns", cancelNs).put("profile", profile == null ? JSONObject.NULL : profile.json())
                    .put("stages", array).put("new_codec_handle_returned", codecReturned)
                    .put("new_surface_handle_returned", surfaceReturned)
                    .put("configure_returned", configured).put("start_returned", started)
                    .put("stop_attempted", stopAttempted).put("stop_returned", stopped)
                    .put("release_attempted", releaseAttempted).put("release_returned", released)
                    .put("surface_release_returned", surfaceReleased).put("resource_unknown", unknown)
                    .put("poison_reason", poisonReason).put("primary_error_class",
                            primaryError == null ? JSONObject.NULL : primaryError)
                    .put("new_submitted_frames", 0).put("new_outputs", "NOT_DRAINED_UNKNOWN")
                    .put("egl_operations", 0).put("config_publications", 0)
                    .put("advertised_max_instances", "NOT_QUERIED")
                    .put("scope", "native-call-return-facts-not-hardware-reclamation-or-OLD-continuity-proof");
        }
    }
}
