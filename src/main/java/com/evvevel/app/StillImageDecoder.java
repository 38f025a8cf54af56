/*
 * Decodes a still image from a content Uri into a software Bitmap sized to a pixel budget and a
 * longest-side limit, trying up to three decoders in turn. On API 28 and above ImageDecoder goes
 * first; any failure falls through to a two-pass BitmapFactory decode, and then to
 * FfmpegMediaSupport. Between attempts, check turns a thread interrupt or a cancelled signal into
 * an IOException, so a cancellation replaces the decode error. The returned Result carries the
 * bitmap, the source dimensions and a tag naming the decoder that succeeded.
 */
package com.evvevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;

import java.io.IOException;
import java.io.InputStream;

final class StillImageDecoder {

    /**
     * Holds the decoded bitmap together with the full-resolution source width and height, not the
     * bitmap's own size, and the decoder tag.
     */
    static final class Result {
        final Bitmap bitmap;
        final int width;
        final int height;
        final String engine;

        Result(Bitmap bitmap, int width, int height, String engine) {
            this.bitmap = bitmap;
            this.width = width;
            this.height = height;
            this.engine = engine;
        }
    }

    private StillImageDecoder() {}

    static Result decode(Context context, Uri uri, long budget,
                         int maxSide, CancellationSignal cancellationSignal)
            throws IOException {
        // Fails before any stream is opened if the work was already cancelled.
        check(cancellationSignal);
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                return Api28.decode(context, uri, budget, maxSide);
            } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
                // Failures fall back to BitmapFactory below, unless the
                // decode was cancelled, which is reported first.
                check(cancellationSignal);
            }
        }
        try {
            return decodeBitmapFactory(context, uri, budget, maxSide,
                    cancellationSignal);
        } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
            // Let a user cancellation override malformed-image diagnostics.
            check(cancellationSignal);
            // Last resort: FFmpeg's still-image decoder.
            return FfmpegMediaSupport.decodeStill(context, uri, budget, maxSide,
                    cancellationSignal);
        }
    }

    private static final class Api28 {
        static Result decode(final Context context, final Uri uri,
                             final long budget, final int maxSide)
                throws IOException {
            // The listener runs inside decodeBitmap, so this array carries the header size out of
            // the lambda before Result is built.
            final int[] source = new int[2];
            ImageDecoder.Source imageSource =
                    ImageDecoder.createSource(context.getContentResolver(),
                            uri);
            Bitmap bitmap = ImageDecoder.decodeBitmap(imageSource, (
                    decoder, info, source1) -> {
                source[0] = info.getSize().getWidth();
                source[1] = info.getSize().getHeight();
                int[] target = StillImageDecoder.target(source[0],
                        source[1], budget, maxSide);
                decoder.setTargetSize(target[0], target[1]);
                // A software allocation keeps the pixels readable by the CPU, which a hardware
                // bitmap would not allow.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
            if (bitmap == null) {
                throw new IOException("image decoder did not produce a bitmap");
            }
            return new Result(bitmap, source[0], source[1], "IMAGE_DECODER");
        }
    }

    /**
     * Applies the budget size from ImageDecodeSizing, then scales both sides down uniformly if the
     * longer one still exceeds maxSide; for example, 4000x3000 with maxSide 2000 gives a factor of
     * 0.5 and returns 2000x1500. Each side is kept at least 1.
     */
    static int[] target(int width, int height, long budget, int maxSide) {
        int[] target = ImageDecodeSizing.target(width, height, budget);
        int longestSide = Math.max(target[0], target[1]);
        if (longestSide <= maxSide) {
            return target;
        }
        double side = maxSide / (double) longestSide;
        return new int[]{
                Math.max(1, (int) (target[0] * side)),
                Math.max(1, (int) (target[1] * side))};
    }

    private static Result decodeBitmapFactory(
            Context context, Uri uri, long budget, int maxSide,
            CancellationSignal cancellationSignal)
            throws IOException {
        // The first pass reads only the header for dimensions; the stream is then reopened,
        // because a content stream cannot be rewound.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver()
                .openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("unknown image dimensions");
        }
        int orientation = orientation(context, uri);
        int sample =
                ImageDecodeSizing.memorySample(bounds.outWidth, bounds.outHeight,
                        budget);
        // Doubles the power-of-two sample until the longer side fits; for example, 4000x3000 with
        // maxSide 1000 steps 1, 2, 4 and stops at 4 (4000/4 = 1000). The 1 << 29 cap stops the
        // doubling before the int overflows.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxSide
                && sample < 1 << 29) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Checks again after the header and EXIF reads, before the costly full decode.
        check(cancellationSignal);
        Bitmap bitmap;
        try (InputStream input = context.getContentResolver()
                .openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        if (bitmap == null) {
            throw new IOException("bitmap decoder did not produce a bitmap");
        }
        bitmap = orient(bitmap, orientation);
        // EXIF values 5 to 8 include a quarter turn, so the reported width and height are swapped
        // to match the oriented bitmap.
        boolean rotated = orientation >= 5 && orientation <= 8;
        return new Result(bitmap, rotated ? bounds.outHeight : bounds.outWidth,
                rotated ? bounds.outWidth : bounds.outHeight,
                "BITMAP_FACTORY");
    }

    /**
     * Reads the EXIF orientation from a third stream. A null stream or any read failure counts as
     * normal orientation, so a missing tag never fails the decode.
     */
    private static int orientation(Context context, Uri uri) {
        try (InputStream input = context.getContentResolver()
                .openInputStream(uri)) {
            if (input == null) {
                return ExifInterface.ORIENTATION_NORMAL;
            }
            return new ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | RuntimeException ignored) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Maps the EXIF orientation to a matrix. Transpose and transverse rotate and then mirror
     * horizontally; unknown or normal values return the source untouched.
     */
    private static Bitmap orient(Bitmap source, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90f);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1f, -1f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90f);
                matrix.postScale(-1f, 1f);
                break;
            default:
                return source;
        }
        try {
            Bitmap result = Bitmap.createBitmap(source, 0, 0,
                    source.getWidth(), source.getHeight(), matrix, true);
            // Frees the source only when createBitmap made a new bitmap, since it can return the
            // source itself.
            if (result != source) {
                source.recycle();
            }
            return result;
        } catch (RuntimeException | OutOfMemoryError ex) {
            // Frees the source on failure so the exception does not leave its pixels allocated.
            source.recycle();
            throw ex;
        }
    }

    static void check(CancellationSignal cancellationSignal)
            throws IOException {
        // Uses isInterrupted, which leaves the interrupt flag set for the caller.
        if (Thread.currentThread().isInterrupted()
                || cancellationSignal != null && cancellationSignal.isCanceled()) {
            throw new IOException("media preparation cancelled");
        }
    }
}
