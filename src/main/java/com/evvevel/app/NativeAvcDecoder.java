/*
 * Wraps a native AVC decoder handle that is bound to the thread which built the instance. decode
 * checks the access unit size and PTS, passes both with the handle to native code, and parses the
 * JSON string it returns into a Result holding timing, upload and color fields. close releases the
 * handle once and keeps the native cleanup report. Private static checks limit geometry to even
 * sizes within 1280x720, admit only BT601 or BT709, SDR-video transfer and full or limited range,
 * and verify a pinned library file in private storage by path, size, owner, write bits and
 * SHA-256. As shown, every factory overload ends in an UnsupportedOperationException, so none of
 * them returns an instance.
 */
package com.evvevel.app;

import android.content.Context;
import android.media.MediaFormat;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Explicitly admitted OpenH264/NDK decoder. Native ownership requires decoder-thread creation and closure. */
public final class NativeAvcDecoder implements AutoCloseable {
    /**
     * File name that verifyOfficialLibrary resolves directly inside files/decoder-probe-libs; a
     * file with any other name is not considered.
     */
    public static final String OFFICIAL_LIBRARY_NAME = "libopenh264-2.6.0-android-arm64.8.so";
    /**
     * Compared with contentEquals against the digest that verifyOfficialLibrary builds as
     * lowercase hex, so this must stay 64 lowercase hex characters or every check fails.
     */
    public static final String OFFICIAL_LIBRARY_SHA256 =
            "4d9bc54d2d38e53eb7bd551ec61acb8ad8320d8b957bda751cfdbdcbfabc3b07";
    /**
     * Exact size checked before hashing, so a file of the wrong length is rejected without being
     * read.
     */
    private static final long OFFICIAL_LIBRARY_BYTES = 1_276_136L;
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes; decode rejects any access unit longer than this.
     */
    public static final int MAX_AU_BYTES = 4 * 1024 * 1024;
    /**
     * Edges are checked without regard to orientation: validateGeometry compares the larger side
     * with MAX_LONG_EDGE and the smaller with MAX_SHORT_EDGE, so 720x1280 passes as readily as
     * 1280x720.
     */
    public static final int MAX_LONG_EDGE = 1280, MAX_SHORT_EDGE = 720;
    public static final int MAX_PENDING_INPUTS = 64;
    /**
     * Written only inside the class-locked ensureLoaded and never reset, so once true the library
     * is not loaded again.
     */
    private static volatile boolean loaded;
    /**
     * Captured by the constructor; assertOwner compares every decode and close call against it.
     */
    private final Thread owner;
    /**
     * Nonzero while the native decoder is open; close sets it to 0, and decode refuses a zero
     * handle.
     */
    private long handle;
    /**
     * Volatile so that another thread can read the report through getLastCleanupReport after the
     * owner thread closes the decoder.
     */
    private volatile String lastCleanupReport;

    /**
     * Whatever thread runs this constructor becomes the only thread allowed to call decode and
     * close.
     */
    private NativeAvcDecoder(long handle) { this.handle = handle; owner = Thread.currentThread(); }
    /**
     * Fills in SDR-video transfer and forwards to the next overload, which adds upload mode 0 and
     * then reaches the throwing variant.
     */
    public static NativeAvcDecoder create(Context context, Surface surface, int width, int height,
                                          int colorStandard, int colorRange,
                                          boolean explicitlyAdmitted) throws Exception {
        return create(context, surface, width, height, colorStandard,
                MediaFormat.COLOR_TRANSFER_SDR_VIDEO, colorRange, explicitlyAdmitted);
    }

    /**
     * Forwards with upload mode 0 to the overload below.
     */
    public static NativeAvcDecoder create(Context context, Surface surface, int width, int height,
                                          int colorStandard, int colorTransfer,
                                          int colorRange,
                                          boolean explicitlyAdmitted) throws Exception {
        return create(context, surface, width, height, colorStandard, colorTransfer, colorRange,
                0, explicitlyAdmitted);
    }

    /**
     * Throws on every call, whatever the arguments.
     */
    public static NativeAvcDecoder create(Context context, Surface surface, int width, int height,
                                          int colorStandard, int colorTransfer,
                                          int colorRange, int uploadMode,
                                          boolean explicitlyAdmitted) throws Exception {
        throw new UnsupportedOperationException(
                "native AVC requires DEBUG and explicit local experimental admission");
    }

    /**
     * Forwards with window hint mode 0 to the overload below.
     */
    public static NativeAvcDecoder createStrict1080(Context context, Surface surface, int width, int height,
                                                    int colorStandard, int colorTransfer, int colorRange,
                                                    int outputRgbRange, int rgbContractId,
                                                    int uploadMode, boolean explicitlyAdmitted)
            throws Exception {
        return createStrict1080(context, surface, width, height, colorStandard, colorTransfer,
                colorRange, outputRgbRange, rgbContractId, uploadMode, 0, explicitlyAdmitted);
    }

    /**
     * Throws on every call, whatever the arguments.
     */
    public static NativeAvcDecoder createStrict1080(Context context, Surface surface, int width, int height,
                                                    int colorStandard, int colorTransfer, int colorRange,
                                                    int outputRgbRange, int rgbContractId,
                                                    int uploadMode, int windowHintMode,
                                                    boolean explicitlyAdmitted) throws Exception {
        throw new UnsupportedOperationException(
                "strict1080 native AVC requires DEBUG and explicit local experimental admission");
    }

    /**
     * Throws before it reads any argument, so the timing accumulator passed in is left untouched.
     */
    static NativeAvcDecoder createStrict1080WithWindowHint(
            Context context, Surface surface, int width, int height,
            int colorStandard, int colorTransfer, int colorRange, int outputRgbRange,
            int rgbContractId, int uploadMode, int windowHintMode,
            NativeFactoryTiming timing, boolean explicitlyAdmitted) throws Exception {
        throw new UnsupportedOperationException("window hint requires DEBUG and explicit admission");
    }

    /**
     * Checks run in a fixed order: owner thread first, then whether the decoder is closed, then
     * the arguments, so a wrong-thread call reports the thread problem even on a closed decoder.
     * The PTS ceiling 9,223,372,036,854,775 is Long.MAX_VALUE / 1000, so ptsUs * 1000 still fits
     * in a long as nanoseconds. Parsing the native JSON can throw a JSONException, or an
     * IllegalStateException when the kind field does not match.
     */
    public Result decode(byte[] au, long ptsUs) throws Exception {
        assertOwner();
        if (handle == 0) throw new IllegalStateException("native AVC decoder is closed");
        // Examples: a null or zero-length array fails, 4,194,305 bytes fails, and ptsUs 0 or any
        // negative value fails.
        if (au == null || au.length == 0 || au.length > MAX_AU_BYTES
                || ptsUs <= 0 || ptsUs > 9_223_372_036_854_775L)
            throw new IllegalArgumentException("bounded AU and positive representable PTS required");
        return new Result(nativeDecode(handle, au, ptsUs));
    }
    /**
     * A second close returns at once because the handle is already 0, but assertOwner runs first,
     * so even a repeat close from another thread throws. The finally block zeroes the handle even
     * when nativeClose throws, so the same native handle is never closed twice; on a
     * RuntimeException the report becomes its message, which may be null, and the exception is
     * rethrown.
     */
    @Override public void close() {
        assertOwner(); long h = handle; if (h == 0) return;
        try { lastCleanupReport = nativeClose(h); }
        catch (RuntimeException failure) { lastCleanupReport = failure.getMessage(); throw failure; }
        finally { handle = 0; }
    }
    /**
     * Returns null until a close has stored a report.
     */
    public String getLastCleanupReport() { return lastCleanupReport; }
    private void assertOwner() {
        if (Thread.currentThread() != owner) throw new IllegalStateException(
                "native AVC must be used/released by its creating decoder thread");
    }
    /**
     * The class lock allows only one load attempt at a time. A LinkageError such as
     * UnsatisfiedLinkError is wrapped, and loaded stays false, so a later call tries to load
     * again.
     */
    private static synchronized void ensureLoaded() {
        if (loaded) return;
        try { System.loadLibrary("evvevel_native_avc_decoder"); loaded = true; }
        catch (LinkageError failure) { throw new UnsupportedOperationException(
                "experimental native AVC JNI library unavailable", failure); }
    }
    /**
     * Examples: 1280x720 and 720x1280 pass, with area 921,600; 1282x720 fails on the long edge,
     * 1280x722 on the short edge, and 1279x720 on odd width; any side under 32 fails.
     */
    private static void validateGeometry(int width, int height) {
        if (width < 32 || height < 32 || (width & 1) != 0 || (height & 1) != 0
                || Math.max(width, height) > MAX_LONG_EDGE || Math.min(width, height) > MAX_SHORT_EDGE
                || (long) width * height > 921600L)
            throw new UnsupportedOperationException(
                    "native AVC geometry exceeds admitted even 1280x720 area/edges; no downscale");
    }
    /**
     * Both BT601 constants, PAL and NTSC, are admitted alongside BT709; any other standard,
     * including an unspecified one, is refused before transfer and range are checked.
     */
    private static void validateColor(int standard, int transfer, int range) {
        if (standard != MediaFormat.COLOR_STANDARD_BT709
                && standard != MediaFormat.COLOR_STANDARD_BT601_PAL
                && standard != MediaFormat.COLOR_STANDARD_BT601_NTSC)
            throw new UnsupportedOperationException(
                    "explicit admitted BT601 or BT709 primaries/matrix pair required");
        if (transfer != MediaFormat.COLOR_TRANSFER_SDR_VIDEO)
            throw new UnsupportedOperationException(
                    "explicit SDR-video transfer required; no transfer inference or HDR conversion");
        if (range != MediaFormat.COLOR_RANGE_FULL && range != MediaFormat.COLOR_RANGE_LIMITED)
            throw new UnsupportedOperationException("explicit full or limited range required");
    }
    /**
     * Canonical paths resolve symbolic links, so the parent checks require the library to sit
     * directly in files/decoder-probe-libs; if the directory or the file links elsewhere, the
     * canonical parents differ and the check fails.
     */
    private static File verifyOfficialLibrary(Context context) throws Exception {
        File root = context.getFilesDir().getCanonicalFile();
        File directory = new File(root, "decoder-probe-libs").getCanonicalFile();
        File library = new File(directory, OFFICIAL_LIBRARY_NAME).getCanonicalFile();
        if (!root.equals(directory.getParentFile()) || !directory.equals(library.getParentFile())
                || !library.isFile() || library.length() != OFFICIAL_LIBRARY_BYTES)
            throw new UnsupportedOperationException("pinned private OpenH264 library unavailable");
        // Requires a regular file owned by this app's uid with no owner, group or other write bit
        // set.
        StructStat status = Os.stat(library.getAbsolutePath());
        if (!OsConstants.S_ISREG(status.st_mode)
                || status.st_uid != android.os.Process.myUid()
                || (status.st_mode & (OsConstants.S_IWUSR | OsConstants.S_IWGRP
                | OsConstants.S_IWOTH)) != 0)
            throw new UnsupportedOperationException("official library must be app-owned and read-only");
        // Streams the file through the digest in 32 KiB chunks instead of loading all of it.
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] bytes = new byte[32768]; int n;
        try (FileInputStream input = new FileInputStream(library)) { while ((n = input.read(bytes)) != -1) digest.update(bytes, 0, n); }
        StringBuilder hash = new StringBuilder();
        // Each byte is masked to 0..255 and written as two lowercase hex digits with Locale.US, so
        // 32 digest bytes yield 64 characters.
        for (byte b : digest.digest()) hash.append(String.format(Locale.US, "%02x", b & 0xFF));
        if (!OFFICIAL_LIBRARY_SHA256.contentEquals(hash))
            throw new UnsupportedOperationException("official OpenH264 SHA-256 mismatch");
        return library;
    }
    private static native long nativeCreateStrict1080WithWindowHint(
            Surface surface, String nativeLibraryDirectory, int width, int height,
            int standard, int transfer, int range, int outputRange, int contractId,
            int uploadMode, int windowHintMode, long[] timing);
    private static native long nativeCreateStrict1080WithUploadMode(
            Surface surface, String nativeLibraryDirectory, int width, int height,
            int standard, int transfer, int range, int outputRange, int contractId,
            int uploadMode, int windowHintMode);
    private static native long nativeCreateWithRgbContract(Surface surface, String nativeLibraryDirectory,
                                                            int width, int height, int standard, int transfer,
                                                            int range, int outputRange);
    private static native long nativeCreateStrict1080WithRgbContract(
            Surface surface, String nativeLibraryDirectory, int width, int height,
            int standard, int transfer, int range, int outputRange, int contractId,
            int uploadMode);
    /**
     * nativeDecode returns the JSON text that Result parses; nativeClose returns the cleanup
     * report that close stores.
     */
    private static native String nativeDecode(long handle, byte[] au, long inputPtsUs);
    private static native String nativeClose(long handle);

    /**
     * Immutable view of one decode report. Every field read with getX is required, and a missing
     * key throws JSONException; fields read through optional become -1 when the key is missing or
     * null.
     */
    public static final class Result {
        public final String rawJson; public final long inputPtsUs, outputPtsUs;
        public final long apiBeginNs, apiEndNs, decodeBeginNs, decodeEndNs;
        public final long decodeWallNs, decodeCpuNs;
        public final int returnBitmask; public final boolean outputReady, swapped, presentationTimestampApplied;
        public final long producerTimestampNs; public final boolean referenceValid;
        public final int pendingInputs; public final String reason;
        public final int outputWidth, outputHeight;
        public final long swapBeginNs, swapEndNs, copyWallNs, uploadWallNs, drawWallNs;
        public final int uploadMode, uploadStrategy;
        public final boolean uploadCapabilityQueried, unpackSubimageSupported;
        public final int strideY, strideU, strideV;
        public final long applicationCopyBytes, uploadTotalWallNs;
        public final int uploadStateRestored, eglTargetWidth, eglTargetHeight;
        public final int colorStandard, colorTransfer, colorRange, outputRgbRange;
        public final int dataspaceRequested, dataspaceBeforeEglCreate, dataspaceAfterEglCreate;
        public final int dataspaceAfterSet, dataspaceSetResult;
        public final int eglColorspaceRequested, eglColorspaceObserved;
        public final boolean eglFramebufferIsLinear;
        public final int dataspaceBeforeSwap, dataspaceAfterSwap;
        public final boolean producerDataspaceContractOnly, consumerColorValidated;
        public final String outputColorContract;
        public final int rgbContractId;
        public final String rgbContract;
        public final String rgbContractOrigin;
        public final boolean explicitScreenRgbNumeric;
        public final boolean transferConversionApplied;
        public final boolean primariesConversionApplied;

        /**
         * The kind check runs before any field is read, so JSON of another kind fails with a
         * schema mismatch, not with a missing-key error.
         */
        private Result(String raw) throws Exception {
            JSONObject j = new JSONObject(raw);
            if (!"native_avc_decode".equals(j.optString("kind")))
                throw new IllegalStateException("native AVC result schema mismatch");
            // The unparsed text is kept alongside the parsed fields.
            rawJson = raw; inputPtsUs = j.getLong("input_pts_us");
            outputPtsUs = optional(j, "output_pts_us"); apiBeginNs = j.getLong("api_begin_ns");
            apiEndNs = j.getLong("api_end_ns"); decodeBeginNs = j.getLong("decode_begin_ns");
            decodeEndNs = j.getLong("decode_end_ns"); decodeWallNs = j.getLong("decode_wall_ns");
            decodeCpuNs = j.getLong("decode_thread_cpu_ns");
            returnBitmask = j.getInt("return_bitmask"); outputReady = j.getBoolean("output_ready");
            swapped = j.getBoolean("swapped"); presentationTimestampApplied = j.getBoolean("presentation_timestamp_applied");
            producerTimestampNs = optional(j, "presentation_timestamp_ns");
            referenceValid = j.getBoolean("reference_valid"); pendingInputs = j.getInt("pending_inputs");
            reason = j.getString("reason"); outputWidth = j.getInt("output_width");
            outputHeight = j.getInt("output_height"); swapBeginNs = optional(j, "swap_begin_ns");
            swapEndNs = optional(j, "swap_end_ns"); copyWallNs = j.getLong("copy_wall_ns");
            uploadWallNs = j.getLong("upload_wall_ns"); drawWallNs = j.getLong("draw_wall_ns");
            uploadMode = j.getInt("upload_mode"); uploadStrategy = j.getInt("upload_strategy");
            uploadCapabilityQueried = j.getBoolean("upload_capability_queried");
            unpackSubimageSupported = j.getBoolean("unpack_subimage_supported");
            strideY = j.getInt("stride_y"); strideU = j.getInt("stride_u"); strideV = j.getInt("stride_v");
            applicationCopyBytes = j.getLong("application_copy_bytes");
            uploadTotalWallNs = j.getLong("upload_total_wall_ns");
            uploadStateRestored = j.getInt("upload_state_restored");
            eglTargetWidth = j.getInt("egl_target_width"); eglTargetHeight = j.getInt("egl_target_height");
            colorStandard = j.getInt("color_standard");
            colorTransfer = j.getInt("color_transfer");
            colorRange = j.getInt("color_range");
            outputRgbRange = j.getInt("output_rgb_range");
            dataspaceRequested = j.getInt("dataspace_requested");
            dataspaceBeforeEglCreate = j.getInt("dataspace_before_egl_create");
            dataspaceAfterEglCreate = j.getInt("dataspace_after_egl_create");
            dataspaceAfterSet = j.getInt("dataspace_after_set");
            dataspaceSetResult = j.getInt("dataspace_set_result");
            eglColorspaceRequested = j.getInt("egl_colorspace_requested");
            eglColorspaceObserved = j.getInt("egl_colorspace_observed");
            eglFramebufferIsLinear = j.getBoolean("egl_framebuffer_is_linear");
            // optional returns a long; the cast keeps the -1 sentinel as -1.
            dataspaceBeforeSwap = (int) optional(j, "dataspace_before_swap");
            dataspaceAfterSwap = (int) optional(j, "dataspace_after_swap");
            producerDataspaceContractOnly = j.getBoolean("producer_dataspace_contract_only");
            consumerColorValidated = j.getBoolean("consumer_color_validated");
            outputColorContract = j.getString("output_color_contract");
            rgbContractId = j.getInt("rgb_contract_id");
            rgbContract = j.getString("rgb_contract");
            rgbContractOrigin = j.getString("rgb_contract_origin");
            explicitScreenRgbNumeric = j.getBoolean("explicit_screen_rgb_numeric");
            transferConversionApplied = j.getBoolean("transfer_conversion_applied");
            primariesConversionApplied = j.getBoolean("primaries_conversion_applied");
        }
        /**
         * JSONObject.isNull is true both for an absent key and for an explicit null, so both give
         * -1, and a real value of -1 looks the same as a missing one.
         */
        private static long optional(JSONObject j, String name) throws Exception {
            return j.isNull(name) ? -1L : j.getLong(name);
        }
    }
}
