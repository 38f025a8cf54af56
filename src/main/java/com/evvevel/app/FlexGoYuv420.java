/*
 * Converts a rectangular crop of a planar YUV 4:2:0 frame into a smaller, opaque ARGB pixel array.
 * Plane wraps one channel's buffer with its row and pixel strides and serves byte reads that check
 * their bounds. sample validates the frame, the crop and the colour choices, then checks that each
 * plane's row fits its stride. It then picks each output pixel by nearest-neighbour lookup and
 * converts it with fixed-point coefficients chosen by matrix and range. Rgb carries the resulting
 * row-major array with its size.
 */
package com.evvevel.app;

import java.nio.ByteBuffer;

final class FlexGoYuv420 {
    /**
     * Matrix identifiers; sample rejects any other value.
     */
    static final int BT601 = 601;
    static final int BT709 = 709;
    static final int BT2020 = 2020;
    /**
     * Range identifiers; sample rejects any other value.
     */
    static final int LIMITED = 2;
    static final int FULL = 1;
    private FlexGoYuv420() {}
    static final class Plane {
        final ByteBuffer bytes; final int rowStride; final int pixelStride;
        Plane(ByteBuffer bytes, int rowStride, int pixelStride) {
            if (bytes == null || rowStride <= 0 || pixelStride <= 0) throw new IllegalArgumentException("INVALID_YUV_PLANE");
            // The slice makes offset 0 the buffer's position at construction, and the read-only
            // view keeps the plane from writing through it.
            this.bytes = bytes.slice().asReadOnlyBuffer(); this.rowStride = rowStride; this.pixelStride = pixelStride;
        }
        int read(int x, int y) {
            // Computed in long so large strides cannot wrap an int; e.g. x=3, y=2, rowStride=1024,
            // pixelStride=2 reads byte 2054.
            long offset = (long) y * rowStride + (long) x * pixelStride;
            if (x < 0 || y < 0 || offset < 0 || offset >= bytes.limit())
                throw new IllegalArgumentException("YUV_PLANE_BOUNDS");
            return bytes.get((int) offset) & 0xff;
        }
        /**
         * Checks that the last of width samples still lies inside one row: a width of 961 with
         * pixelStride 2 needs a rowStride of at least 1921.
         */
        void width(int width) {
            if ((long) (width - 1) * pixelStride + 1 > rowStride)
                throw new IllegalArgumentException("YUV_ROW_BOUNDS");
        }
    }
    static final class Rgb {
        /**
         * argb holds width*height pixels in row-major order and is stored as given.
         */
        final int width, height; final int[] argb;
        Rgb(int width, int height, int[] argb) { this.width = width; this.height = height; this.argb = argb; }
    }
    static Rgb sample(Plane y, Plane cb, Plane cr, int frameWidth, int frameHeight,
            int left, int top, int right, int bottom, int maxDimension,
            int matrix, int range) {
        if (y == null || cb == null || cr == null || frameWidth <= 0 || frameHeight <= 0
                || (long) frameWidth * frameHeight > 12_000_000L
                || left < 0 || top < 0 || right > frameWidth || bottom > frameHeight
                || left >= right || top >= bottom || maxDimension <= 0 || maxDimension > 960
                || (matrix != BT601 && matrix != BT709 && matrix != BT2020)
                || (range != FULL && range != LIMITED))
            throw new IllegalArgumentException("UNSUPPORTED_YUV_GEOMETRY_OR_COLOR");
        int cropWidth = right - left, cropHeight = bottom - top;
        // Chroma planes hold half as many columns, rounded up, so a 1921-wide frame checks 961
        // chroma samples.
        y.width(frameWidth); cb.width((frameWidth + 1) / 2); cr.width((frameWidth + 1) / 2);
        // Scale never exceeds 1, so a crop already within maxDimension keeps its size; a 1920x1080
        // crop with maxDimension 960 gets scale 0.5 and a 960x540 output. Each side therefore
        // stays at most 960.
        double scale = Math.min(1, (double) maxDimension / Math.max(cropWidth, cropHeight));
        int width = Math.max(1, (int) Math.round(cropWidth * scale));
        int height = Math.max(1, (int) Math.round(cropHeight * scale));
        int[] pixels = new int[width * height];
        for (int py = 0; py < height; py++) {
            // Integer division maps output rows onto 0..cropHeight-1, so sampling never reaches
            // bottom; with 1080 source rows and 540 output rows, row py reads top+2*py.
            int source_y = top + (int) ((long) py * cropHeight / height);
            for (int px = 0; px < width; px++) {
                int source_x = left + (int) ((long) px * cropWidth / width);
                int yy = y.read(source_x, source_y);
                // Chroma is addressed at half the absolute frame coordinate on both axes and
                // recentred around zero.
                int cbp = cb.read(source_x / 2, source_y / 2) - 128;
                int crp = cr.read(source_x / 2, source_y / 2) - 128;
                // Luma in 8.8 fixed point; limited range subtracts 16, scales by 298/256 and
                // clamps values below 16 to black.
                int c = range == FULL ? yy * 256 : Math.max(0, yy - 16) * 298;
                // Coefficients are multipliers scaled by 256, e.g. 359/256 is about 1.402.
                int rr = matrix == BT709 ? (range == FULL ? 403 : 459)
                        : matrix == BT2020 ? (range == FULL ? 377 : 430) : (range == FULL ? 359 : 409);
                int gcb = matrix == BT709 ? (range == FULL ? 48 : 55)
                        : matrix == BT2020 ? (range == FULL ? 42 : 48) : (range == FULL ? 88 : 100);
                int gcr = matrix == BT709 ? (range == FULL ? 120 : 136)
                        : matrix == BT2020 ? (range == FULL ? 146 : 167) : (range == FULL ? 183 : 208);
                int bb = matrix == BT709 ? (range == FULL ? 475 : 541)
                        : matrix == BT2020 ? (range == FULL ? 482 : 548) : (range == FULL ? 454 : 516);
                // Adding 128 before the shift rounds to nearest; e.g. full-range BT601 with Y=128
                // and cb=cr=128 gives c=32768 and 128 per channel, the opaque grey 0xff808080.
                pixels[py * width + px] = 0xff000000
                        | clamp((c + rr * crp + 128) >> 8) << 16
                        | clamp((c - gcb * cbp - gcr * crp + 128) >> 8) << 8
                        | clamp((c + bb * cbp + 128) >> 8);
            }
        }
        return new Rgb(width, height, pixels);
    }
    private static int clamp(int value) { return Math.max(0, Math.min(255, value)); }
}
