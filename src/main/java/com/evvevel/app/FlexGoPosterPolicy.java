package com.evvevel.app;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** Platform-free choices for FlexGO posters: metadata, memory budget, blank frames and sampling. */
final class FlexGoPosterPolicy {
    /** Positions sampled per video: the start, then every eighth of the duration or frame count. */
    static final int SAMPLES = 8;
    static final long MAX_RAW_PIXELS = 12_000_000L;

    private FlexGoPosterPolicy() {}

    static final class VideoDimensions {
        final int width, height, rotation;
        VideoDimensions(int width, int height, int rotation) {
            this.width = width; this.height = height; this.rotation = rotation;
        }
    }

    /** Counts of one sample: all pixels, those not fully transparent, and the near-black and near-white among them. */
    static final class Pixels {
        final int sampled, visible, black, white;
        Pixels(int sampled, int visible, int black, int white) {
            this.sampled = sampled; this.visible = visible; this.black = black; this.white = white;
        }
        /** At least 2% of the visible pixels are neither near-black nor near-white. */
        boolean hasContent() { return visible > 0 && (long) (visible - black - white) * 50L >= visible; }
    }

    /** frame is non-null only when state is READY; the caller then owns it. */
    static final class Selection {
        final Object frame; final long timeUs; final int attempts; final String state;
        Selection(Object frame, long timeUs, int attempts, String state) {
            this.frame = frame; this.timeUs = timeUs; this.attempts = attempts; this.state = state;
        }
    }

    static final class IndexSelection {
        final Object frame; final int attempts, index; final String state;
        IndexSelection(Object frame, int attempts, int index, String state) {
            this.frame = frame; this.attempts = attempts; this.index = index; this.state = state;
        }
    }

    interface Frames<T> {
        T decode(long timeUs) throws Exception;
        T fallback(long timeUs) throws Exception;
        boolean useful(T frame) throws Exception;
        void release(T frame);
    }

    interface IndexedFrames<T> {
        T decode(int index) throws Exception;
        boolean useful(T frame) throws Exception;
        void release(T frame);
    }

    static boolean needsVideoMetadataFallback(int width, int height) {
        return width <= 0 || height <= 0;
    }

    /**
     * Null unless a video track with both sides positive. A declared track rotation (-1 when not
     * declared) wins over the container's; anything not a multiple of 90 counts as 0.
     */
    static VideoDimensions videoTrack(String mime, int width, int height, int formatRotation, int containerRotation) {
        if (mime == null || !mime.startsWith("video/") || width <= 0 || height <= 0) return null;
        int rotation = ((formatRotation >= 0 ? formatRotation : containerRotation) % 360 + 360) % 360;
        return new VideoDimensions(width, height, rotation % 90 == 0 ? rotation : 0);
    }

    /**
     * A full frame and its copy take 8 bytes per pixel plus 4,000,000 bytes of slack; unknown sizes
     * and sizes above 12,000,000 pixels never fit.
     */
    static boolean rawFrameFits(long pixels, long availableHeapBytes) {
        return pixels > 0 && pixels <= MAX_RAW_PIXELS && availableHeapBytes >= pixels * 8L + 4_000_000L;
    }

    /** Alpha 0 is transparent; near-black has every channel at most 24, near-white at least 232. */
    static Pixels analyze(int[] argb) {
        int visible = 0, black = 0, white = 0;
        for (int pixel : argb) {
            if ((pixel >>> 24) == 0) continue;
            visible++;
            int red = (pixel >> 16) & 255, green = (pixel >> 8) & 255, blue = pixel & 255;
            if (Math.max(red, Math.max(green, blue)) <= 24) black++;
            else if (Math.min(red, Math.min(green, blue)) >= 232) white++;
        }
        return new Pixels(argb.length, visible, black, white);
    }

    /**
     * Samples the start and then every eighth of the duration (only the start when the duration is
     * unknown) until a useful frame. With scaledFirst the scaled decode is tried first and the full
     * frame only when it gives nothing; otherwise only the full frame. A failed attempt moves on to
     * the next position. Cancellation wins over the deadline; every frame not returned is released.
     */
    static <T> Selection firstUseful(long durationUs, long deadlineMs, LongSupplier nowMs, BooleanSupplier active,
                                     Frames<T> frames, boolean scaledFirst) {
        int attempts = 0;
        long timeUs = -1L;
        for (int sample = 0; sample < (durationUs > 0 ? SAMPLES : 1); sample++) {
            String stopped = stopped(deadlineMs, nowMs, active);
            if (stopped != null) return new Selection(null, timeUs, attempts, stopped);
            timeUs = durationUs / SAMPLES * sample;
            T frame = null;
            try {
                attempts++;
                frame = scaledFirst ? frames.decode(timeUs) : frames.fallback(timeUs);
                if (frame == null && scaledFirst && stopped(deadlineMs, nowMs, active) == null) {
                    attempts++;
                    frame = frames.fallback(timeUs);
                }
                T chosen = frame;
                String state = chosen == null ? null : checked(frames.useful(chosen), deadlineMs, nowMs, active);
                if ("READY".equals(state)) return new Selection(chosen, timeUs, attempts, state);
                if (state != null && !"UNAVAILABLE".equals(state)) { frames.release(chosen); return new Selection(null, timeUs, attempts, state); }
            } catch (Exception | OutOfMemoryError ignored) {
                // Released below; the next position is tried.
            }
            if (frame != null) frames.release(frame);
        }
        String stopped = stopped(deadlineMs, nowMs, active);
        return new Selection(null, timeUs, attempts, stopped != null ? stopped : "UNAVAILABLE");
    }

    /** The same walk over frame indices: index 0, then every eighth of the frame count. */
    static <T> IndexSelection firstUsefulIndex(long frameCount, long deadlineMs, LongSupplier nowMs, BooleanSupplier active,
                                               IndexedFrames<T> frames) {
        int attempts = 0;
        for (int sample = 0; sample < Math.min(SAMPLES, frameCount); sample++) {
            String stopped = stopped(deadlineMs, nowMs, active);
            if (stopped != null) return new IndexSelection(null, attempts, -1, stopped);
            int index = (int) Math.min(Integer.MAX_VALUE, frameCount / SAMPLES * sample);
            if (frameCount < SAMPLES) index = sample;
            T frame = null;
            try {
                attempts++;
                frame = frames.decode(index);
                T chosen = frame;
                String state = chosen == null ? null : checked(frames.useful(chosen), deadlineMs, nowMs, active);
                if ("READY".equals(state)) return new IndexSelection(chosen, attempts, index, state);
                if (state != null && !"UNAVAILABLE".equals(state)) { frames.release(chosen); return new IndexSelection(null, attempts, -1, state); }
            } catch (Exception | OutOfMemoryError ignored) {
                // Released below; the next index is tried.
            }
            if (frame != null) frames.release(frame);
        }
        String stopped = stopped(deadlineMs, nowMs, active);
        return new IndexSelection(null, attempts, -1, stopped != null ? stopped : "UNAVAILABLE");
    }

    private static String stopped(long deadlineMs, LongSupplier nowMs, BooleanSupplier active) {
        if (!active.getAsBoolean()) return "CANCELLED";
        return nowMs.getAsLong() >= deadlineMs ? "TIMEOUT" : null;
    }

    /** A useful frame is READY only while still active and before the deadline. */
    private static String checked(boolean useful, long deadlineMs, LongSupplier nowMs, BooleanSupplier active) {
        String stopped = stopped(deadlineMs, nowMs, active);
        return stopped != null ? stopped : useful ? "READY" : "UNAVAILABLE";
    }
}
