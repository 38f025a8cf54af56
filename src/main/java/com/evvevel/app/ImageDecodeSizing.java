/*
 * Computes reduced image sizes for decoding. target shrinks both sides by one ratio until the
 * pixel count fits maxPixels. memorySample finds the smallest power-of-two divisor whose
 * rounded-up sampled size fits maxBytes.
 */
package com.evvevel.app;

final class ImageDecodeSizing {
    private ImageDecodeSizing() {}

    static int[] target(int width, int height, long maxPixels) {
        if (width <= 0 || height <= 0 || maxPixels <= 0)
            throw new IllegalArgumentException("invalid image bounds");
        long pixels = (long) width * height;
        if (pixels <= maxPixels) return new int[]{width, height};
        // 4000x3000 with maxPixels 3000000 gives ratio 0.5 and a 2000x1500 result.
        double ratio = Math.sqrt((double) maxPixels / pixels);
        int targetWidth = Math.max(1, (int) Math.floor(width * ratio));
        int targetHeight = Math.max(1, (int) Math.floor(height * ratio));
        // Corrects any floating-point overshoot by shrinking the longer side to what fits beside
        // the other; stops if both reach 1.
        while ((long) targetWidth * targetHeight > maxPixels) {
            if (targetWidth >= targetHeight && targetWidth > 1)
                targetWidth = (int) Math.max(1, maxPixels / targetHeight);
            else if (targetHeight > 1) targetHeight = (int) Math.max(1, maxPixels / targetWidth);
            else break;
        }
        return new int[]{targetWidth, targetHeight};
    }

    static int memorySample(int width, int height, long maxBytes) {
        if (width <= 0 || height <= 0 || maxBytes <= 0)
            throw new IllegalArgumentException("invalid image bounds");
        int sample = 1;
        // Counts rounded-up sampled pixels: 4000x3000 with maxBytes 1000000 needs 12000000, then
        // 3000000, then 750000, so the result is 4. The 1<<30 cap stops sample before doubling
        // would overflow an int.
        while ((long) (width / sample + (width % sample == 0 ? 0 : 1))
                * (height / sample + (height % sample == 0 ? 0 : 1)) > maxBytes
                && sample < 1 << 30) {
            sample *= 2;
        }
        return sample;
    }
}
