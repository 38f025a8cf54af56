/*
 * Collects diagnostics for poster frame decoding. Each begin or beginIndex call chooses one of
 * three Counts buckets (scaled, raw or index), and later returned, failed and inspected calls
 * update that bucket. Other setters record the last bitmap, pixel sample, memory budget and step.
 * completed sets the terminal reason and finishes the worker, and snapshot flattens all state into
 * one ordered map. Every non-private method is synchronized on the instance, so updates and
 * snapshots never interleave.
 */
package com.evvevel.app;

/** Counters and last-seen state of poster frame decoding, exported as a flat map. */
final class FlexGoPosterDiagnostics {
    private final Counts scaled = new Counts(), raw = new Counts(), index = new Counts();
    /**
     * terminal starts as the IN_PROGRESS sentinel, and terminal(String) replaces only that
     * sentinel, so the first reason recorded wins.
     */
    private String api = "NONE", step = "QUEUED", terminal = "IN_PROGRESS", lastException = "";
    private String lastFailureStep = "";
    private String config = "UNKNOWN"; private int width, height, softwareCopies, rawSkippedMemory,
            opaqueVideoFrames, indexSkippedMemory, requestedIndex = -1;
    /**
     * returnHasAlpha is a Boolean so it can be null for unknown; returned clears it until alpha
     * reports a value.
     */
    private Boolean returnHasAlpha; private long frameCount, sourcePixels, rawHeapHeadroomEstimate,
            requestedTimeUs = -1L;
    private boolean workerFinished; private String videoMetadataOrigin = "UNKNOWN";
    /**
     * Insertion order is kept, so these entries appear in snapshot in the order they were first
     * put.
     */
    private final java.util.Map<String, Object> sequential = new java.util.LinkedHashMap<>();
    private FlexGoPosterPolicy.Pixels beforeOpaque =
            new FlexGoPosterPolicy.Pixels(0, 0, 0, 0), lastSample =
            new FlexGoPosterPolicy.Pixels(0, 0, 0, 0);

    /** Where the video metadata came from. */
    synchronized void videoMetadataOrigin(String origin) { videoMetadataOrigin = origin; }

    /** Sequential-decoder values, stored under a "sequential_" prefix. */
    synchronized void sequential(String key, Object field) { sequential.put("sequential_" + key, field); }
    /**
     * Writes four pixel counts under the sequential_last_sample_ prefix, then the output PTS.
     */
    synchronized void sequentialSample(FlexGoPosterPolicy.Pixels pixels, long resultUs) {
        pixels(sequential, "sequential_last_sample", pixels);
        sequential.put("sequential_last_output_pts_us", resultUs);
    }

    /** Current processing step. */
    synchronized void step(String checkpoint) { step = checkpoint; }
    /**
     * api is set before counts() is called, so the started increment lands in the bucket of this
     * new call.
     */
    synchronized void begin(boolean scaledCall, long requestedTime) {
        api = scaledCall ? "SCALED" : "RAW"; counts().started++; requestedTimeUs = requestedTime;
        step = "API_DECODE"; requestedIndex = -1;
    }
    synchronized void beginIndex(int requested) {
        api = "INDEX"; index.started++; requestedIndex = requested; requestedTimeUs = -1;
        step = "API_DECODE_INDEX";
    }
    /**
     * counts() follows the api of the most recent begin or beginIndex, so results are credited to
     * that call's bucket.
     */
    synchronized void returned(boolean present, String bitmapConfig, int returnedWidth, int returnedHeight) {
        if (present) { counts().returned++; } else counts().nulls++;
        returnHasAlpha = null; config = bitmapConfig; width = returnedWidth; height = returnedHeight;
    }
    /**
     * A provider other than API, PIXEL or PROCESS still records the exception class and failing
     * step, but it increments no counter.
     */
    synchronized void failed(String provider, Throwable error) {
        lastException = error.getClass().getSimpleName(); lastFailureStep = step;
        if ("API".equals(provider)) counts().apiErrors++;
        else if ("PIXEL".equals(provider)) counts().pixelErrors++;
        else if ("PROCESS".equals(provider)) counts().processErrors++;
    }
    synchronized void inspected(boolean usable) {
        if (usable) counts().usable++; else counts().blank++;
    }
    /**
     * Classifies a sample three ways: no visible pixels counts as transparent, otherwise
     * hasContent decides between usable and blank; the raw pixel totals are summed in every case.
     */
    synchronized void inspected(FlexGoPosterPolicy.Pixels pixels) {
        lastSample = pixels; Counts target = counts();
        target.sampledPixels += pixels.sampled; target.visiblePixels += pixels.visible;
        target.blackPixels += pixels.black; target.whitePixels += pixels.white;
        if (pixels.visible == 0) target.transparent++; else if (pixels.hasContent()) target.usable++;
        else target.blank++;
    }
    synchronized void alpha(boolean alpha) { returnHasAlpha = alpha; }
    synchronized void beforeOpaque(FlexGoPosterPolicy.Pixels pixels) { beforeOpaque = pixels; }
    synchronized void videoOpaque() { opaqueVideoFrames++; }
    synchronized void softwareCopy() { softwareCopies++; }
    synchronized void skippedMemory() { rawSkippedMemory++; }
    synchronized void skippedIndexMemory() { indexSkippedMemory++; }
    synchronized void indexMetadata(long frames, long pixels) {
        frameCount = frames; sourcePixels = pixels;
    }
    synchronized void rawBudget(long pixels, long estimate) {
        sourcePixels = pixels; rawHeapHeadroomEstimate = estimate;
    }
    synchronized void terminal(String reason) { if ("IN_PROGRESS".equals(terminal)) terminal = reason; }

    /**
     * A usable frame yields effectiveFormat plus _READY, for example FRAME_READY. Only an
     * UNAVAILABLE FRAME or FRAME_INDEX outcome gets a derived cause, checked in the priority order
     * below. If no counter matches, the reason stays UNAVAILABLE.
     */
    synchronized void completed(String outcome, String effectiveFormat, boolean usableFrame) {
        String reason = usableFrame ? effectiveFormat + "_READY" : outcome;
        if ("UNAVAILABLE".equals(outcome)
                && ("FRAME".equals(effectiveFormat) || "FRAME_INDEX".equals(effectiveFormat))) {
            // Totals are summed over all three buckets, whichever API ran last.
            int nulls = scaled.nulls + raw.nulls + index.nulls;
            int returned = scaled.returned + raw.returned + index.returned;
            int transparent = scaled.transparent + raw.transparent + index.transparent;
            int blank = scaled.blank + raw.blank + index.blank;
            int errors = scaled.apiErrors + raw.apiErrors + index.apiErrors;
            int pixelErrors = scaled.pixelErrors + raw.pixelErrors + index.pixelErrors;
            int processErrors = scaled.processErrors + raw.processErrors + index.processErrors;
            int skipped = rawSkippedMemory + indexSkippedMemory;
            if (errors > 0) reason = "FRAME_API_ERRORS";
            else if (pixelErrors > 0) reason = "FRAME_PIXEL_ERRORS";
            else if (processErrors > 0) reason = "FRAME_PROCESS_ERRORS";
            else if (returned == 0 && nulls > 0) reason = "ALL_FRAME_API_RETURNS_NULL";
            else if (transparent > 0 && blank > 0) reason = "MIXED_TRANSPARENT_AND_BLANK_SAMPLES";
            else if (transparent > 0) reason = "NON_NULL_SAMPLES_TRANSPARENT";
            else if (blank > 0) reason = "NON_NULL_SAMPLES_BLACK_OR_WHITE";
            else if (skipped > 0) reason = "FULL_FRAME_MEMORY_BUDGET";
        }
        // The reason from completed is lost if an earlier terminal call already set one, because
        // terminal keeps the first value.
        terminal(reason); workerFinished = true; step = "FINISHED";
    }

    synchronized java.util.Map<String, Object> snapshot() {
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("terminal_reason", terminal); map.put("worker_finished", workerFinished);
        map.put("video_metadata_origin", videoMetadataOrigin);
        map.put("step", step); map.put("last_api", api); map.put("last_requested_time_us", requestedTimeUs);
        map.put("last_requested_frame_index", requestedIndex); map.put("frame_count_metadata", frameCount);
        // A frame count of 0 or less is reported as unknown.
        map.put("frame_count_known", frameCount > 0);
        map.put("index_is_not_pts", true); map.put("time_is_requested_not_frame_pts", true);
        map.put("last_bitmap_config", config); map.put("last_bitmap_width", width);
        map.put("last_bitmap_height", height);
        map.put("last_exception_class", lastException); map.put("last_failure_step", lastFailureStep);
        map.put("software_copies", softwareCopies); map.put("raw_skipped_memory", rawSkippedMemory);
        map.put("index_skipped_memory", indexSkippedMemory); map.put("last_return_has_alpha", returnHasAlpha);
        map.put("video_frames_marked_opaque", opaqueVideoFrames);
        pixels(map, "pre_opaque_center_crop", beforeOpaque);
        pixels(map, "last_full_frame_sample", lastSample);
        map.put("source_pixels", sourcePixels);
        map.put("raw_heap_headroom_estimate_bytes", rawHeapHeadroomEstimate);
        // Estimates 8 bytes per source pixel plus 4,000,000. For example, 1920x1080 is 2,073,600
        // pixels, giving 20,588,800 bytes. Pixel counts of 0 or less, or above 12,000,000, report
        // -1.
        map.put("raw_frame_and_copy_required_bytes", sourcePixels > 0
                && sourcePixels <= 12000000L
                ? sourcePixels * 8L + 4000000L : -1L);
        add(map, "scaled", scaled); add(map, "raw", raw); add(map, "index", index);
        // Appended last; every key starts with sequential_, and no earlier key in this map has
        // that prefix.
        map.putAll(sequential);
        return map;
    }

    /**
     * Any api other than SCALED or INDEX, including the initial NONE, maps to the raw bucket.
     */
    private Counts counts() { return "SCALED".equals(api) ? scaled : "INDEX".equals(api) ? index : raw; }

    private static final class Counts {
        int started, nulls, returned, usable, blank, transparent, apiErrors, pixelErrors,
                processErrors, sampledPixels, visiblePixels, blackPixels, whitePixels;
    }

    private static void add(java.util.Map<String, Object> map, String prefix, Counts c) {
        map.put(prefix + "_calls_started", c.started);
        map.put(prefix + "_null_returns", c.nulls);
        map.put(prefix + "_nonnull_returns", c.returned);
        map.put(prefix + "_api_exceptions", c.apiErrors);
        // Calls not yet finished are the started calls minus the null, non-null and API-exception
        // outcomes. For example, 5 started, 1 null, 2 returned and 1 error leaves 1 in flight.
        // Pixel and process exceptions are not subtracted.
        map.put(prefix + "_calls_in_flight", c.started - c.nulls - c.returned - c.apiErrors);
        map.put(prefix + "_black_or_white", c.blank);
        map.put(prefix + "_usable", c.usable);
        map.put(prefix + "_transparent", c.transparent);
        map.put(prefix + "_sampled_pixels", c.sampledPixels);
        map.put(prefix + "_visible_pixels", c.visiblePixels);
        map.put(prefix + "_black_pixels", c.blackPixels);
        map.put(prefix + "_white_pixels", c.whitePixels);
        map.put(prefix + "_pixel_exceptions", c.pixelErrors);
        map.put(prefix + "_process_exceptions", c.processErrors);
    }

    /**
     * Writes the four counts of a Pixels value as prefix_sampled, prefix_visible, prefix_black and
     * prefix_white.
     */
    private static void pixels(java.util.Map<String, Object> map, String prefix,
                               FlexGoPosterPolicy.Pixels pixels) {
        map.put(prefix + "_sampled", pixels.sampled); map.put(prefix + "_visible", pixels.visible);
        map.put(prefix + "_black", pixels.black); map.put(prefix + "_white", pixels.white);
    }
}
