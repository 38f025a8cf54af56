/*
 * Defines the contract for one panel's video player and the value types it reports through. Every
 * report (snapshot, decoder counters, frame metadata, pixel probe) carries the Identity the player
 * was prepared under. Each type serializes to JSON with fixed semantics strings that name the
 * clock behind a timestamp and state what the observation does not prove. A Snapshot nests a
 * VideoSizeInfo and optionally a DecoderCountersInfo, which holds one DecoderCounterSnapshot for
 * video and one for audio. Implementations supply control, sampling, probing and release; optional
 * capabilities have default methods that report the capability as absent.
 */
package com.evvevel.app;

import android.net.Uri;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-panel player boundary. Snapshots, frame metadata and probes carry the
 * identity under which the player was prepared.
 */
interface WallFileVideoPlayer {
    /**
     * Pairs a non-empty actor string with a positive generation. The constructor rejects anything
     * else, so every Identity instance meets both rules and serializers can rely on them.
     */
    final class Identity {
        public final String actor;
        public final long generation;

        public Identity(String actor, long generation) {
            // A null or empty actor, or a generation of zero or below, throws before any field is
            // set. For example, ("a", 0) and ("", 5) both fail, while ("a", 1) succeeds.
            if (actor == null || actor.isEmpty() || generation <= 0) {
                throw new IllegalArgumentException("identity");
            }
            this.actor = actor;
            this.generation = generation;
        }

        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("actor", actor).put("generation", generation);
        }
    }

    /**
     * Point-in-time view of a player with all-final fields. Timestamps are nanosecond values that
     * toJson labels as the local elapsedRealtimeNanos clock, and queryBeginNs with sampledAtNs
     * bracket when the sample was taken.
     */
    final class Snapshot {
        public final Identity identity;
        public final boolean active;
        public final boolean prepared;
        public final String state;
        public final long positionMs;
        public final long durationMs;
        public final boolean isPlaying;
        public final boolean playWhenReady;
        public final boolean loop;
        public final float speed;
        public final long queryBeginNs;
        public final long sampledAtNs;
        public final boolean pendingSeek;
        public final long seekSerial;
        public final String seekState;
        public final String errorCode;
        public final VideoSizeInfo videoSize;
        public final DecoderCountersInfo decoderCounters;
        public final String engine;

        /**
         * Shortest form that leaves decoderCounters null; toJson then writes JSON null for
         * decoder_counters instead of failing.
         */
        public Snapshot(Identity identity,
                        boolean active,
                        boolean prepared,
                        String state,
                        long positionMs,
                        long durationMs,
                        boolean isPlaying,
                        boolean playWhenReady,
                        boolean loop,
                        float speed,
                        long queryBeginNs,
                        long sampledAtNs,
                        boolean pendingSeek,
                        long seekSerial,
                        String seekState,
                        String errorCode,
                        VideoSizeInfo videoSize) {
            this(identity, active, prepared, state, positionMs, durationMs, isPlaying,
                    playWhenReady, loop, speed, queryBeginNs, sampledAtNs, pendingSeek,
                    seekSerial, seekState, errorCode, videoSize, null);
        }

        /**
         * Supplies the fixed engine label constant, so callers that do not name an engine get this
         * one.
         */
        public Snapshot(Identity identity,
                        boolean active,
                        boolean prepared,
                        String state,
                        long positionMs,
                        long durationMs,
                        boolean isPlaying,
                        boolean playWhenReady,
                        boolean loop,
                        float speed,
                        long queryBeginNs,
                        long sampledAtNs,
                        boolean pendingSeek,
                        long seekSerial,
                        String seekState,
                        String errorCode,
                        VideoSizeInfo videoSize,
                        DecoderCountersInfo decoderCounters) {
            this(identity, active, prepared, state, positionMs, durationMs, isPlaying,
                    playWhenReady, loop, speed, queryBeginNs, sampledAtNs, pendingSeek,
                    seekSerial, seekState, errorCode, videoSize, decoderCounters,
                    "MEDIA3_EXOPLAYER_1_8_1");
        }

        /**
         * Stores arguments without validation. toJson dereferences identity and videoSize, so both
         * must be non-null for serialization to succeed, while errorCode and decoderCounters may
         * be null.
         */
        public Snapshot(Identity identity,
                        boolean active,
                        boolean prepared,
                        String state,
                        long positionMs,
                        long durationMs,
                        boolean isPlaying,
                        boolean playWhenReady,
                        boolean loop,
                        float speed,
                        long queryBeginNs,
                        long sampledAtNs,
                        boolean pendingSeek,
                        long seekSerial,
                        String seekState,
                        String errorCode,
                        VideoSizeInfo videoSize,
                        DecoderCountersInfo decoderCounters,
                        String engine) {
            this.identity = identity;
            this.active = active;
            this.prepared = prepared;
            this.state = state;
            this.positionMs = positionMs;
            this.durationMs = durationMs;
            this.isPlaying = isPlaying;
            this.playWhenReady = playWhenReady;
            this.loop = loop;
            this.speed = speed;
            this.queryBeginNs = queryBeginNs;
            this.sampledAtNs = sampledAtNs;
            this.pendingSeek = pendingSeek;
            this.seekSerial = seekSerial;
            this.seekState = seekState;
            this.errorCode = errorCode;
            this.videoSize = videoSize;
            this.decoderCounters = decoderCounters;
            this.engine = engine;
        }

        /**
         * Turns sentinel values into JSON null. A negative position becomes null, but 0 stays 0. A
         * duration of 0 or below becomes null, so a zero-length duration reads as unknown. A NaN
         * or infinite speed becomes null. For example, positionMs -1 and durationMs 0 serialize as
         * null and null.
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("engine", engine)
                    .put("identity", identity.toJson())
                    .put("active", active).put("prepared", prepared).put("state", state)
                    .put("position_ms", positionMs < 0L ? JSONObject.NULL : positionMs)
                    .put("duration_ms", durationMs <= 0L ? JSONObject.NULL : durationMs)
                    .put("playing", isPlaying).put("play_when_ready", playWhenReady)
                    .put("loop", loop).put("speed", Float.isFinite(speed)
                            ? speed : JSONObject.NULL)
                    .put("query_begin_ns", queryBeginNs).put("sampled_at_ns", sampledAtNs)
                    .put("clock", "local-elapsedRealtimeNanos")
                    .put("pending_seek", pendingSeek)
                    .put("pending_seek_semantics",
                            "SYNCHRONOUS_API_CALL_ONLY_NO_COMPLETION_SIGNAL")
                    .put("seek_serial", seekSerial).put("seek_state", seekState)
                    .put("position_semantics",
                            "PLAYER_POSITION_MAY_BE_MASKED_DURING_SEEK_NOT_PRESENTATION")
                    .put("error_code", errorCode == null ? JSONObject.NULL : errorCode)
                    .put("video_size", videoSize.toJson())
                    .put("decoder_counters", decoderCounters == null
                            ? JSONObject.NULL : decoderCounters.toJson());
        }
    }

    /**
     * Video frame geometry as reported by the player. The rotation is kept separately and is not
     * applied to width or height.
     */
    final class VideoSizeInfo {
        public final int width;
        public final int height;
        public final float pixelWidthHeightRatio;
        public final int unappliedRotationDegrees;

        public VideoSizeInfo(int width,
                             int height,
                             float pixelWidthHeightRatio,
                             int unappliedRotationDegrees) {
            this.width = width;
            this.height = height;
            this.pixelWidthHeightRatio = pixelWidthHeightRatio;
            this.unappliedRotationDegrees = unappliedRotationDegrees;
        }

        /**
         * Multiplies the stored width by the pixel aspect ratio and divides by the height. For
         * example, 1440 by 1080 with a ratio of 1.3333 gives about 1.777. Rotation is ignored
         * here.
         */
        public double displayAspect() {
            if (width <= 0 || height <= 0 || !Float.isFinite(pixelWidthHeightRatio)
                    || pixelWidthHeightRatio <= 0f) {
                // Unknown aspect is reported as 0, not as a square fallback.
                return 0.0;
            }
            return ((double) width * pixelWidthHeightRatio) / height;
        }

        /**
         * A non-finite pixel ratio is written as null, since JSONObject rejects NaN and infinite
         * numbers.
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("width", width).put("height", height)
                    .put("pixel_width_height_ratio", Float.isFinite(pixelWidthHeightRatio)
                            ? pixelWidthHeightRatio : JSONObject.NULL)
                    .put("unapplied_rotation_degrees", unappliedRotationDegrees);
        }
    }

    /** Non-atomic decoder counter fields for one renderer. */
    final class DecoderCounterSnapshot {
        /**
         * Fixes both the layout of the values array and the JSON key of each slot. Index 0 is the
         * decoder init count, and so on through the ten entries, so reordering this list changes
         * what each counter is reported as.
         */
        private static final String[] NAMES = {
                "decoder_init_count", "decoder_release_count",
                "queued_input_buffer_count", "rendered_output_buffer_count",
                "dropped_buffer_count", "dropped_input_buffer_count",
                "skipped_input_buffer_count", "skipped_output_buffer_count",
                "max_consecutive_dropped_buffer_count", "dropped_to_keyframe_count"
        };
        public final Identity identity;
        public final String state;
        public final long counterGeneration;
        public final long queryBeginNs;
        public final long sampledAtNs;
        /**
         * Either null, meaning counters were unavailable, or exactly one entry per name.
         */
        private final int[] values;

        public DecoderCounterSnapshot(Identity identity,
                                      String state,
                                      long counterGeneration,
                                      long queryBeginNs,
                                      long sampledAtNs,
                                      int[] values) {
            // A null array is allowed, but a wrong length is rejected. For example, 9 values
            // throw, 10 are accepted.
            if (values != null && values.length != NAMES.length) {
                throw new IllegalArgumentException("counter fields");
            }
            this.identity = identity;
            this.state = state;
            this.counterGeneration = counterGeneration;
            this.queryBeginNs = queryBeginNs;
            this.sampledAtNs = sampledAtNs;
            // Copies the array so later changes to the caller's array do not alter this snapshot.
            this.values = values == null ? null : values.clone();
        }

        /**
         * When values is null, available is false and counter_generation and every counter are
         * null, but state, identity and timing are still written. identity must be non-null in
         * both cases.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject()
                    .put("available", values != null)
                    .put("state", state)
                    .put("actor", identity.actor)
                    .put("generation", identity.generation)
                    .put("counter_generation",
                            values == null ? JSONObject.NULL : counterGeneration)
                    .put("query_begin_ns", queryBeginNs)
                    .put("sampled_at_ns", sampledAtNs)
                    .put("clock", "local-elapsedRealtimeNanos")
                    .put("non_atomic", true);
            // Pairs each name with the value at the same index, relying on the length check in the
            // constructor.
            for (int index = 0; index < NAMES.length; index++) {
                object.put(NAMES[index], values == null ? JSONObject.NULL : values[index]);
            }
            return object;
        }
    }

    /**
     * Groups the video and audio renderer counters. toJson dereferences both, so neither may be
     * null when it is serialized.
     */
    final class DecoderCountersInfo {
        public final DecoderCounterSnapshot video;
        public final DecoderCounterSnapshot audio;

        public DecoderCountersInfo(DecoderCounterSnapshot video,
                                   DecoderCounterSnapshot audio) {
            this.video = video;
            this.audio = audio;
        }

        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("scope",
                            "RENDERER_ENABLE_COUNTER_OBJECT_NOT_WHOLE_PLAYER_OR_PRESENTATION")
                    .put("non_atomic", true)
                    .put("video", video.toJson())
                    .put("audio", audio.toJson())
                    .put("rendered_output_semantics",
                            "DECODER_OUTPUT_NOT_PANEL_OR_OPTICAL_PRESENTATION");
        }
    }

    /**
     * Metadata of a frame about to be rendered. The release time is reported on
     * the System.nanoTime clock, the observation time on elapsedRealtimeNanos.
     */
    final class FrameMetadata {
        public final Identity identity;
        /**
         * Position of this frame in the order the player reports frames.
         */
        public final long ordinal;
        /**
         * Presentation timestamp of the frame, in microseconds.
         */
        public final long ptsUs;
        /**
         * On the System.nanoTime clock, unlike observedElapsedNs, so the two values cannot be
         * subtracted directly.
         */
        public final long releaseTimeNs;
        public final long observedElapsedNs;

        public FrameMetadata(Identity identity,
                             long ordinal,
                             long ptsUs,
                             long releaseTimeNs,
                             long observedElapsedNs) {
            this.identity = identity;
            this.ordinal = ordinal;
            this.ptsUs = ptsUs;
            this.releaseTimeNs = releaseTimeNs;
            this.observedElapsedNs = observedElapsedNs;
        }

        /**
         * Writes the release time twice: once with negative values turned into null, and once raw
         * so a negative value stays visible. seek_sequence and control_revision are always null
         * here.
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("identity", identity.toJson())
                    .put("ordinal", ordinal).put("pts_us", ptsUs)
                    .put("release_time_ns", releaseTimeNs < 0L
                            ? JSONObject.NULL : releaseTimeNs)
                    .put("release_time_ns_raw", releaseTimeNs)
                    .put("release_time_clock", "SYSTEM_NANO_TIME")
                    .put("observed_elapsed_ns", observedElapsedNs)
                    .put("observation_clock", "local-elapsedRealtimeNanos")
                    .put("state", "ABOUT_TO_RENDER_NOT_PANEL_PRESENTATION")
                    .put("seek_sequence", JSONObject.NULL)
                    .put("control_revision", JSONObject.NULL);
        }
    }

    /** Source/content texture observation before the visible outer transform. */
    final class PixelProbe {
        /**
         * Samples colour values from the video texture at normalized points and records their
         * mapping to bitmap coordinates. beforeNs and afterNs bracket the copy on the
         * elapsedRealtimeNanos clock.
         */
        public final Identity identity;
        public final String state;
        public final long beforeNs;
        public final long afterNs;
        public final int bitmapW;
        public final int bitmapH;
        public final int outputW;
        public final int outputH;
        /**
         * Parallel arrays: index i of each array describes the same sample point. argb, bitmapX
         * and bitmapY may be shorter than the normalized arrays when fewer pixels were read.
         */
        private final float[] normalizedX;
        private final float[] normalizedY;
        private final int[] bitmapX;
        private final int[] bitmapY;
        private final int[] argb;

        public PixelProbe(Identity identity,
                          String state,
                          long beforeNs,
                          long afterNs,
                          int bitmapW,
                          int bitmapH,
                          int outputW,
                          int outputH,
                          float[] normalizedX,
                          float[] normalizedY,
                          int[] bitmapX,
                          int[] bitmapY,
                          int[] argb) {
            this.identity = identity;
            this.state = state;
            this.beforeNs = beforeNs;
            this.afterNs = afterNs;
            this.bitmapW = bitmapW;
            this.bitmapH = bitmapH;
            this.outputW = outputW;
            this.outputH = outputH;
            // Every array is dereferenced to clone it, so passing null for any of them throws
            // NullPointerException. The copies keep the probe unaffected by later changes to the
            // caller's arrays.
            this.normalizedX = normalizedX.clone();
            this.normalizedY = normalizedY.clone();
            this.bitmapX = bitmapX.clone();
            this.bitmapY = bitmapY.clone();
            this.argb = argb.clone();
        }

        /**
         * Each accessor returns a fresh copy, so callers cannot modify the probe's stored samples.
         */
        public float[] normalizedX() { return normalizedX.clone(); }
        public float[] normalizedY() { return normalizedY.clone(); }
        public int[] bitmapX() { return bitmapX.clone(); }
        public int[] bitmapY() { return bitmapY.clone(); }
        public int[] argb() { return argb.clone(); }

        /**
         * Emits one point per normalizedX entry and expects normalizedY to be at least that long.
         * For example, 4 points with 2 argb values yield points 0 and 1 with bitmap coordinates
         * and colour, and points 2 and 3 with argb null and no bitmap fields.
         */
        public JSONObject toJson() throws JSONException {
            JSONArray points = new JSONArray();
            for (int index = 0; index < normalizedX.length; index++) {
                JSONObject point = new JSONObject()
                        .put("x", normalizedX[index])
                        .put("y", normalizedY[index]);
                // The argb length decides whether a point was sampled, so bitmapX and bitmapY must
                // be at least as long as argb.
                if (index < argb.length) {
                    point.put("bitmap_x", bitmapX[index])
                            .put("bitmap_y", bitmapY[index])
                            .put("argb", Integer.toUnsignedLong(argb[index]));
                } else {
                    point.put("argb", JSONObject.NULL);
                }
                points.put(point);
            }
            return new JSONObject()
                    .put("identity", identity.toJson())
                    .put("state", state)
                    .put("before_ns", beforeNs).put("after_ns", afterNs)
                    .put("clock", "local-elapsedRealtimeNanos")
                    .put("bitmap_width", bitmapW).put("bitmap_height", bitmapH)
                    .put("output_width", outputW).put("output_height", outputH)
                    .put("pixel_space", "TEXTURE_CONTENT_BEFORE_OUTER_WALL_TRANSFORM")
                    .put("origin", "TOP_LEFT_TEXTURE_VIEW")
                    .put("points", points)
                    .put("presentation",
                            "TEXTURE_COPY_NOT_OPTICAL_OR_PANEL_PROOF");
        }
    }

    /**
     * Reports how far a release got. complete is set separately from whether the detach and
     * release calls returned.
     */
    final class ReleaseResult {
        public final String state;
        public final boolean complete;
        public final boolean detachReturned;
        public final boolean releaseReturned;

        public ReleaseResult(String state,
                             boolean complete,
                             boolean detachReturned,
                             boolean releaseReturned) {
            this.state = state;
            this.complete = complete;
            this.detachReturned = detachReturned;
            this.releaseReturned = releaseReturned;
        }

        /**
         * physical_reclamation is always UNKNOWN, since this result does not show whether
         * resources were actually freed.
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("state", state).put("complete", complete)
                    .put("detach_returned", detachReturned)
                    .put("release_returned", releaseReturned)
                    .put("physical_reclamation", "UNKNOWN");
        }
    }

    /**
     * Every callback defaults to a no-op, so a listener overrides only the events it needs. Each
     * callback passes the player, so one listener can serve several panels.
     */
    interface Listener {
        default void onSnapshot(WallFileVideoPlayer player, Snapshot snapshot) {}
        default void onVideoSize(WallFileVideoPlayer player, VideoSizeInfo video) {}
        default void onFirstFrame(WallFileVideoPlayer player, long releaseTimeNs) {}
        /**
         * reason is passed through as an int code without interpretation here.
         */
        default void onDiscontinuity(WallFileVideoPlayer player, int reason) {}
    }

    Identity identity();
    View view();
    /**
     * Prepares playback of the given source. Snapshots and probes taken afterwards carry the
     * identity returned by identity().
     */
    void prepare(Uri uri);
    /** Optional declaration that a backend can arm playback before its first frame. */
    default boolean canArmBeforeFirstFrame() { return false; }
    /** Optional texture of the source output; null when the backend has none. */
    default ObservedVideoTexture frameTexture() { return null; }
    /**
     * Holds the selected opening frame until the given time. Returns false when
     * the backend does not hold an opening frame.
     */
    default boolean holdOpeningFrameUntil(long frameNs) { return false; }
    /** True only while the backend holds the selected opening frame. */
    default boolean holdsSelectedOpeningFrame() { return false; }
    void play();
    void pause();
    /**
     * A seek to an exact millisecond position. Snapshot.pendingSeek and seekSerial describe its
     * progress.
     */
    void seekExact(long positionMs);
    /** Whether the backend supports syncing by rate changes alone. */
    default boolean rateOnlySyncSupported() { return false; }
    /**
     * The default always delegates to seekExact and returns true. A backend that can refuse an
     * early seek overrides this and returns false.
     */
    default boolean tryInitialSeek(long positionMs) {
        seekExact(positionMs);
        return true;
    }
    void setRate(float speed);
    void resetRate();
    void setLoop(boolean loop);
    /**
     * The default accepts unmuting as a no-op but throws when asked to mute, so callers must be
     * ready for that exception on backends without mute.
     */
    default void setMuted(boolean muted) {
        if (muted) throw new UnsupportedOperationException("mute unavailable");
    }
    Snapshot snapshotNow();
    /**
     * Defaults to the regular snapshot. A backend can override this to return a more detailed
     * sample.
     */
    default Snapshot snapshotDebugNow() { return snapshotNow(); }
    /**
     * Returns null by default, meaning the backend offers no native output evidence.
     */
    default JSONObject nativeOutputEvidenceNow() { return null; }
    boolean active();
    /** Observed file position for the given snapshot, or -1 when unknown. */
    default long observedFilePositionMs(Snapshot snapshot) { return -1L; }
    /**
     * Returns 0 by default when the backend does not report a frame rate.
     */
    default double videoFrameRate() { return 0d; }
    /**
     * Most recent frame metadata from the backend.
     */
    FrameMetadata latestFrameMetadata();
    /**
     * Takes parallel normalized coordinate arrays, which PixelProbe copies and serializes point by
     * point.
     */
    PixelProbe probe(float[] normalizedX, float[] normalizedY);
    /**
     * Releases the player and reports what the release steps returned.
     */
    ReleaseResult release();
}
