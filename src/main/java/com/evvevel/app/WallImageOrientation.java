/*
 * Converts between an image's visual frame and its encoded pixel grid for EXIF orientations 1 to
 * 8. Orientations 5 to 8 transpose the axes, so visual width and height swap, and encodedRegion
 * maps a visual rectangle back to encoded coordinates.
 */
package com.evvevel.app;

final class WallImageOrientation {
    private WallImageOrientation() {}

    /**
     * 0 is treated as 1, the identity orientation; any other value outside 1 to 8 is rejected.
     */
    static int normalize(int orientation) {
        if (orientation == 0) return 1;
        if (orientation < 1 || orientation > 8) {
            throw new IllegalArgumentException(
                    "unsupported EXIF orientation");
        }
        return orientation;
    }

    static int visualWidth(int width, int height, int orientation) {
        int exif = normalize(orientation);
        return exif >= 5 ? height : width;
    }

    static int visualHeight(int width, int height, int orientation) {
        int exif = normalize(orientation);
        return exif >= 5 ? width : height;
    }

    /**
     * Takes a half-open visual rectangle and returns {left, top, right, bottom} in encoded pixels.
     * Example for orientation 6 with a 4000x3000 encoding, visually 3000x4000: visual 0,0,100,200
     * maps to 0,2900,200,3000.
     */
    static int[] encodedRegion(
            int encodedWidth,
            int encodedHeight,
            int orientation,
            int left,
            int top,
            int right,
            int bottom) {
        int exif = normalize(orientation);
        int visualWidth = visualWidth(
                encodedWidth, encodedHeight, exif);
        int visualHeight = visualHeight(
                encodedWidth, encodedHeight, exif);
        if (encodedWidth <= 0 || encodedHeight <= 0
                || left < 0 || top < 0
                || right > visualWidth || bottom > visualHeight
                || right <= left || bottom <= top) {
            throw new IllegalArgumentException("invalid visual region");
        }
        switch (exif) {
            case 2:
                return new int[]{encodedWidth - right, top,
                        encodedWidth - left, bottom};
            case 3:
                return new int[]{encodedWidth - right,
                        encodedHeight - bottom,
                        encodedWidth - left, encodedHeight - top};
            case 4:
                return new int[]{left, encodedHeight - bottom,
                        right, encodedHeight - top};
            case 5:
                return new int[]{top, left, bottom, right};
            case 6:
                return new int[]{top, encodedHeight - right,
                        bottom, encodedHeight - left};
            case 7:
                return new int[]{encodedWidth - bottom,
                        encodedHeight - right,
                        encodedWidth - top, encodedHeight - left};
            case 8:
                return new int[]{encodedWidth - bottom, left,
                        encodedWidth - top, right};
            default:
                return new int[] {left, top, right, bottom};
        }
    }
}
