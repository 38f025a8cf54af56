/*
 * Decodes the first video track of a content URI frame by frame with a platform MediaCodec and
 * turns flexible YUV output images into ARGB bitmaps, stopping at the first frame the poster
 * policy accepts. decode owns the extractor, codec and file descriptor and always releases them in
 * its finally block. Each output image is handed to FlexGoPosterDecodePolicy.inspect as an Output,
 * which then owns closing it, and inspect calls back into convert for the pixel work. Progress,
 * colour metadata and failures are written to the request's diagnostics. Cancellation and the
 * request deadline always override the final state.
 */
package com.evvevel.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;

import java.nio.ByteBuffer;

final class FlexGoPosterSequentialDecoder {
    /**
     * Outcome of one decode; samples carries the number of inspected output images, not input
     * samples, and bitmap is non-null only when state is READY.
     */
    static final class Result {
        final Bitmap bitmap;
        final long ptsUs;
        final int samples;
        final String state;
        Result(Bitmap bitmap, long ptsUs, int samples, String state) {
            this.bitmap = bitmap;
            this.ptsUs = ptsUs;
            this.samples = samples;
            this.state = state;
        }
    }

    /**
     * Runs the extractor and decoder loop until a bitmap is chosen, the policy reports a state
     * other than UNAVAILABLE, output reaches end of stream, 60 images have been inspected, the
     * request is no longer active, or the deadline passes. Any failure becomes a state string
     * rather than an exception to the caller.
     */
    static Result decode(Context context, Uri uri, FlexGoPosterExtractor.Request request) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        AssetFileDescriptor descriptor = null;
        Bitmap selected = null;
        long selectedPts = -1L;
        String state = "UNAVAILABLE";
        boolean codecStarted = false;
        int inputSamples = 0;
        int outputBuffers = 0;
        int inspected = 0;
        boolean cleanupFailed = false;
        // step names the phase for the failure_step diagnostic and is overwritten as the method
        // advances.
        String step = "OPEN_EXTRACTOR";
        FlexGoPosterDiagnostics diagnostics = request.diagnostics;
        try {
            request.check();
            diagnostics.sequential("attempted", true);
            diagnostics.sequential("mmr_released_before_start", true);
            descriptor = context.getContentResolver().openAssetFileDescriptor(
                    uri, "r", request.cancellation);
            if (descriptor == null) throw new IllegalArgumentException("SOURCE_UNAVAILABLE");
            // Paired with request.unbind in the finally block, which runs before the descriptor is
            // closed.
            request.bind(descriptor);
            extractor.setDataSource(descriptor);
            request.check();
            int track = -1;
            MediaFormat format = null;
            // Only the first track whose MIME starts with video/ is selected; audio and other
            // tracks are skipped and never read.
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat candidate = extractor.getTrackFormat(index);
                String mime = candidate.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("video/")) continue;
                track = index;
                format = candidate;
                extractor.selectTrack(index);
                break;
            }
            if (track < 0 || format == null) throw new IllegalArgumentException("NO_VIDEO_TRACK");
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            Runtime runtime = Runtime.getRuntime();
            // Headroom is max heap minus the heap in use, e.g. max 256 MB, total 100 MB, free 40
            // MB gives 196 MB.
            long headroom = runtime.maxMemory() - runtime.totalMemory()
                    + runtime.freeMemory();
            diagnostics.sequential("source_width", width);
            diagnostics.sequential("source_height", height);
            diagnostics.sequential("heap_headroom_estimate_bytes", headroom);
            if (width <= 0 || height <= 0
                    || !FlexGoPosterPolicy.rawFrameFits((long) width * height, headroom)) {
                throw new IllegalArgumentException("SOURCE_OR_MEMORY_BUDGET");
            }
            // Rotation is forced to 0 in the configure format, and flexible YUV is requested so
            // getOutputImage yields images convert can check for YUV_420_888.
            format.setInteger(MediaFormat.KEY_ROTATION, 0);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

            step = "CREATE_FLEXIBLE_DECODER";
            String name = new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .findDecoderForFormat(format);
            if (name == null) throw new IllegalArgumentException("FLEXIBLE_DECODER_UNAVAILABLE");
            request.check();
            diagnostics.sequential("codec_name", name);
            codec = MediaCodec.createByCodecName(name);
            request.check();
            codec.configure(format, null, null, 0);
            request.check();
            codec.start();
            codecStarted = true;

            step = "CREATE_FLEXIBLE_DECODER";
            request.check();
            MediaFormat outputFormat = null;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputEnded = false;
            boolean outputEnded = false;
            long lastInputPts = 0L;
            // The input side never blocks: dequeueInputBuffer uses a zero timeout, so each pass
            // tries at most one sample and then waits up to 5 ms for output.
            while (request.active() && SystemClock.elapsedRealtime() < request.deadlineMs
                    && inspected < 60 && !outputEnded) {
                if (!inputEnded) {
                    step = "INPUT";
                    int inputIndex = codec.dequeueInputBuffer(0L);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                        if (inputBuffer == null)
                            throw new IllegalArgumentException("INPUT_BUFFER_UNAVAILABLE");
                        inputBuffer.clear();
                        // After 120 queued samples the extractor is not read again and end of
                        // stream is sent, which caps input even if output never ends.
                        int size = inputSamples >= 120 ? -1
                                : extractor.readSampleData(inputBuffer, 0);
                        if (size < 0) {
                            // The end-of-stream buffer reuses the last real sample time, or 0 when
                            // no sample was queued.
                            codec.queueInputBuffer(inputIndex, 0, 0, lastInputPts,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEnded = true;
                        } else if (FlexGoPosterDecodePolicy.encryptedSample(
                                size, extractor.getSampleFlags())) {
                            throw new IllegalArgumentException(
                                    "ENCRYPTED_VIDEO_UNSUPPORTED");
                        } else {
                            long pts = extractor.getSampleTime();
                            // A negative sample time or a sample larger than the codec buffer
                            // aborts the decode as INVALID_INPUT_SAMPLE.
                            if (pts < 0 || size > inputBuffer.capacity()) {
                                throw new IllegalArgumentException(
                                        "INVALID_INPUT_SAMPLE");
                            }
                            lastInputPts = pts;
                            codec.queueInputBuffer(inputIndex, 0, size, pts, 0);
                            inputSamples++;
                            // advance is called only after a successful queue, so a sample is
                            // never skipped or sent twice.
                            extractor.advance();
                        }
                    }
                }
                step = "OUTPUT";
                int outputIndex = codec.dequeueOutputBuffer(info, 5_000L);
                // The latest output format is kept so later frames read colour keys from it
                // instead of querying the codec each time.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputFormat = codec.getOutputFormat();
                    continue;
                }
                if (outputIndex < 0) continue;
                outputBuffers++;
                // An end-of-stream buffer can still carry a frame, so it is inspected before the
                // loop ends.
                outputEnded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if (FlexGoPosterDecodePolicy.hasFrameData(
                        info.size, (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)) {
                    Image image = null;
                    boolean keep = false;
                    try {
                        image = codec.getOutputImage(outputIndex);
                        if (image == null) {
                            throw new IllegalArgumentException(
                                    "FLEXIBLE_OUTPUT_IMAGE_UNAVAILABLE");
                        }
                        inspected++;
                        // Falls back to asking the codec when no format-change event has been seen
                        // yet.
                        MediaFormat frameFormat = outputFormat != null
                                ? outputFormat : codec.getOutputFormat();
                        // format and pts are copied into effectively final locals so the
                        // conversion lambda can capture them.
                        MediaFormat sourceFormat = format;
                        long pts = info.presentationTimeUs;
                        step = "YUV_CONVERSION";
                        Output decodedOutput = new Output(codec, outputIndex, image);
                        // From here on the policy owns the image and the output buffer.
                        keep = true;
                        // The policy receives the output, deadline, clock, activity test, the
                        // convert callback, an accept-all predicate and Bitmap::recycle for
                        // discarding bitmaps it does not keep.
                        FlexGoPosterDecodePolicy.Candidate candidate =
                                FlexGoPosterDecodePolicy.inspect(
                                        decodedOutput,
                                        pts,
                                        request.deadlineMs,
                                        () -> SystemClock.elapsedRealtime(),
                                        request::active,
                                        output -> convert(output.image, frameFormat,
                                        sourceFormat, pts, request),
                                        bitmap -> true,
                                        Bitmap::recycle);
                        // The first bitmap returned ends decoding; the remaining output buffers
                        // are dropped when the codec is stopped.
                        if (candidate.bitmap != null) {
                            selected = (Bitmap) candidate.bitmap;
                            selectedPts = candidate.ptsUs;
                            state = "READY";
                            break;
                        }
                        // Any other policy state, such as a cancellation or timeout it detected,
                        // also ends the loop and is reported as is.
                        if (!"UNAVAILABLE".equals(candidate.state)) {
                            state = candidate.state;
                            break;
                        }
                    } finally {
                        // Runs only when ownership never passed to the policy, for example when
                        // getOutputImage returned null; the nested finally releases the buffer
                        // even if closing the image throws.
                        if (!keep) {
                            try {
                                if (image != null) image.close();
                            } finally {
                                codec.releaseOutputBuffer(outputIndex, false);
                            }
                        }
                    }
                } else {
                    // Empty or codec-config buffers are released unrendered and are not counted as
                    // inspected.
                    codec.releaseOutputBuffer(outputIndex, false);
                }
            }
            // Cancellation wins over timeout, which wins over the loop's own state; leaving by the
            // 60-image cap or end of stream without a candidate keeps UNAVAILABLE.
            state = !request.active() ? "CANCELLED" : SystemClock
                    .elapsedRealtime() >= request.deadlineMs ? "TIMEOUT" : state;
            diagnostics.sequential("output_eos", outputEnded);
        } catch (Exception | LinkageError | OutOfMemoryError exception) {
            diagnostics.sequential("failure_step", step);
            diagnostics.sequential("exception_class", exception.getClass().getSimpleName());
            // Only all-caps codes such as NO_VIDEO_TRACK are recorded as reason; free-form
            // platform messages are left out.
            if (exception instanceof IllegalArgumentException
                    && exception.getMessage() != null
                    && exception.getMessage().matches("[A-Z_]+")) {
                diagnostics.sequential("reason", exception.getMessage());
            }
            state = !request.active() ? "CANCELLED" : SystemClock.elapsedRealtime()
                    >= request.deadlineMs ? "TIMEOUT" : "UNAVAILABLE";
        } finally {
            if (codec != null) {
                try {
                    // stop is skipped when start was never reached, and each release step has its
                    // own try so one failure cannot skip the rest.
                    if (codecStarted) codec.stop();
                } catch (RuntimeException exception) {
                    cleanupFailed = true;
                }
                try { codec.release(); } catch (RuntimeException exception) {
                    cleanupFailed = true;
                }
            }
            try { extractor.release(); } catch (RuntimeException exception) { cleanupFailed = true; }
            if (descriptor != null) {
                request.unbind(descriptor);
                try { descriptor.close(); } catch (Exception exception) { cleanupFailed = true; }
            }
            diagnostics.sequential("input_samples", inputSamples);
            diagnostics.sequential("output_buffers", outputBuffers);
            diagnostics.sequential("inspected_images", inspected);
            diagnostics.sequential("cleanup_failed", cleanupFailed);
        }
        // A failed cleanup downgrades even a READY result, and the deadline is checked again after
        // cleanup, so a frame found just before the deadline can still end as TIMEOUT.
        if (cleanupFailed) state = "UNAVAILABLE";
        state = !request.active() ? "CANCELLED" : SystemClock.elapsedRealtime()
                >= request.deadlineMs ? "TIMEOUT" : state;
        // A bitmap is returned only with READY; in every other state it is recycled here so the
        // caller never receives one to free.
        if (!"READY".equals(state) && selected != null) {
            selected.recycle();
            selectedPts = -1L;
            selected = null;
        }
        diagnostics.sequential("state", state);
        diagnostics.sequential("selected_output_pts_us", selectedPts);
        return new Result(selected, selectedPts, inspected, state);
    }

    /**
     * Bundles an output image with its codec buffer index; close closes the image first and
     * releases the buffer even if that throws.
     */
    private static final class Output implements AutoCloseable {
        final MediaCodec codec;
        final int index;
        final Image image;

        Output(MediaCodec codec, int index, Image image) {
            this.codec = codec;
            this.index = index;
            this.image = image;
        }

        @Override
        public void close() {
            try {
                image.close();
            } finally {
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    /**
     * Converts one YUV_420_888 image to an ARGB bitmap, or returns null when the sampled pixels
     * show no content. Colour keys come from the output format and the input format through the
     * policy, with size-based defaults, and only SDR transfer is accepted.
     */
    private static Bitmap convert(
            Image image,
            MediaFormat outputFormat,
            MediaFormat inputFormat,
            long pts,
            FlexGoPosterExtractor.Request request
    )
            throws Exception {
        request.check();
        if (image.getFormat() != ImageFormat.YUV_420_888 || image.getPlanes().length != 3) {
            throw new IllegalArgumentException("UNSUPPORTED_OUTPUT_IMAGE_FORMAT");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The fallback standard depends on size: 640x480 fits within 720x576 and defaults to
        // BT.601 NTSC, while 1280x720 defaults to BT.709.
        int standard = readColor(outputFormat, inputFormat,
                MediaFormat.KEY_COLOR_STANDARD,
                width <= 720 && height <= 576
                        ? MediaFormat.COLOR_STANDARD_BT601_NTSC : MediaFormat.COLOR_STANDARD_BT709);
        int range = readColor(outputFormat, inputFormat,
                MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
        int transfer = readColor(outputFormat, inputFormat,
                MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
        if (transfer != MediaFormat.COLOR_TRANSFER_SDR_VIDEO) {
            throw new IllegalArgumentException("UNSUPPORTED_COLOR_TRANSFER");
        }
        // Standards map to 709, 2020 or 601 and ranges to 1 for full or 2 for limited; any other
        // value maps to 0 and is rejected below.
        int mappedStandard = standard == MediaFormat.COLOR_STANDARD_BT709 ? 709
                : standard == MediaFormat.COLOR_STANDARD_BT2020 ? 2020
                : standard == MediaFormat.COLOR_STANDARD_BT601_PAL
                || standard == MediaFormat.COLOR_STANDARD_BT601_NTSC ? 601 : 0;
        int mappedRange = range == MediaFormat.COLOR_RANGE_FULL ? 1
                : range == MediaFormat.COLOR_RANGE_LIMITED ? 2 : 0;
        if (mappedStandard == 0 || mappedRange == 0) {
            throw new IllegalArgumentException("UNSUPPORTED_COLOR_STANDARD_OR_RANGE");
        }
        Image.Plane[] planes = image.getPlanes();
        Rect crop = image.getCropRect();
        FlexGoPosterDiagnostics diagnostics = request.diagnostics;
        diagnostics.sequential("image_format", image.getFormat());
        diagnostics.sequential("color_standard", standard);
        diagnostics.sequential("color_range", range);
        diagnostics.sequential("color_transfer", transfer);
        diagnostics.sequential("color_metadata_defaulted",
                isDefaulted(outputFormat, inputFormat, MediaFormat.KEY_COLOR_STANDARD)
                        || isDefaulted(outputFormat, inputFormat, MediaFormat.KEY_COLOR_RANGE)
                        || isDefaulted(
                        outputFormat, inputFormat, MediaFormat.KEY_COLOR_TRANSFER));
        // Crop and per-plane strides are logged because the sampler reads the planes through these
        // values rather than assuming a packed layout.
        diagnostics.sequential("crop", crop.left + "," + crop.top + "," + crop.right + "," + crop.bottom);
        for (int i = 0; i < 3; i++) {
            diagnostics.sequential("plane" + i + "_row_stride", planes[i].getRowStride());
            diagnostics.sequential("plane" + i + "_pixel_stride", planes[i].getPixelStride());
        }
        // Samples within the crop rectangle with the mapped standard and range; 960 is passed
        // through as given.
        FlexGoYuv420.Rgb rgb = FlexGoYuv420.sample(
                new FlexGoYuv420.Plane(planes[0].getBuffer(), planes[0].getRowStride(), planes[0].getPixelStride()),
                new FlexGoYuv420.Plane(planes[1].getBuffer(), planes[1].getRowStride(), planes[1].getPixelStride()),
                new FlexGoYuv420.Plane(planes[2].getBuffer(), planes[2].getRowStride(), planes[2].getPixelStride()),
                width, height, crop.left, crop.top, crop.right, crop.bottom,
                960, mappedStandard, mappedRange
        );
        FlexGoPosterPolicy.Pixels diagnosticsSample =
                FlexGoPosterPolicy.analyze(rgb.argb);
        diagnostics.sequentialSample(diagnosticsSample, pts);
        // Checked again after the sampling work so a cancelled request does not go on to allocate
        // a bitmap.
        request.check();
        if (!diagnosticsSample.hasContent()) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(
                rgb.argb, rgb.width, rgb.height, Bitmap.Config.ARGB_8888);
        // Every pixel comes from YUV, so the bitmap is marked opaque.
        bitmap.setHasAlpha(false);
        return bitmap;
    }

    /**
     * A key absent from a format is passed as 0; which of the two values wins, and when the
     * fallback applies, is decided by colorValue.
     */
    private static int readColor(
            MediaFormat output,
            MediaFormat input,
            String key,
            int fallback
    ) {
        return FlexGoPosterDecodePolicy.colorValue(
                output.containsKey(key) ? output.getInteger(key) : 0,
                input.containsKey(key) ? input.getInteger(key) : 0,
                fallback
        );
    }

    /**
     * Reports whether the policy considers the key defaulted given the same 0-for-absent values
     * readColor passes.
     */
    private static boolean isDefaulted(
            MediaFormat output, MediaFormat input, String key) {
        return FlexGoPosterDecodePolicy.colorDefaulted(
                output.containsKey(key) ? output.getInteger(key) : 0,
                input.containsKey(key) ? input.getInteger(key) : 0
        );
    }

    private FlexGoPosterSequentialDecoder() { }
}
