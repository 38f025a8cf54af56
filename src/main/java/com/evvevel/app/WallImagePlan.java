/*
 * Plans which part of a still image a wall tile decodes and where it lands on the tile's surface.
 * create validates inputs, asks WallLayout.map for the visible part of the content, turns it into
 * a pixel rectangle, places that rectangle in surface pixels, then picks a power-of-two subsample
 * and checks the decoded pixel count against memoryBudget. An invisible tile yields a plan with
 * visible false, zero geometry and sample 1.
 */
package com.evvevel.app;

final class WallImagePlan {
    final boolean visible;
    final int left;
    final int top;
    final int right;
    final int bottom;
    final int sample;
    final double viewX;
    final double viewY;
    final double viewWidth;
    final double viewHeight;

    private WallImagePlan(
            boolean visible, int left, int top, int right, int bottom,
            int sample, double viewX, double viewY, double viewWidth,
            double viewHeight) {
        this.visible = visible;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.sample = sample;
        this.viewX = viewX;
        this.viewY = viewY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    static WallImagePlan create(
            WallProtocol.Assignment assignment,
            int imageWidth,
            int imageHeight,
            int surfaceWidth,
            int surfaceHeight,
            long memoryBudget) {
        if (assignment == null || imageWidth <= 0 || imageHeight <= 0
                || surfaceWidth <= 0 || surfaceHeight <= 0
                || memoryBudget <= 0 || assignment.tile.rotationDegrees != 0) {
            throw new IllegalArgumentException("invalid image wall inputs");
        }

        WallLayout.Rect content = assignment.content;
        WallLayout.Rect bounds = assignment.tile.bounds;
        double imageAspect = (double) imageWidth / imageHeight;
        // Content must have the image's aspect within a relative 1e-5; for a 1920x1080 image,
        // aspect 1.7778, the allowed difference is about 0.0000178.
        double contentAspect = content.width / content.height;
        if (!Double.isFinite(contentAspect)
                || Math.abs(imageAspect - contentAspect)
                > imageAspect * 1e-5d) {
            throw new IllegalArgumentException("content aspect differs from image");
        }
        WallLayout.Mapping mapping = WallLayout.map(assignment.tile, content);
        if (!mapping.visible) {
            return new WallImagePlan(false, 0, 0, 0, 0, 1,
                    0, 0, 0, 0);
        }

        // Fractional source edges are scaled to pixels with floor and ceil, so partly covered
        // pixels are included, then clamped to the image. Example: 0.25 of width 1001 is 250.25,
        // giving left 250.
        int left = Math.max(0, (int) Math.floor(mapping.source.x * imageWidth));
        int top = Math.max(0, (int) Math.floor(mapping.source.y * imageHeight));
        int right = Math.min(imageWidth, (int) Math.ceil(
                mapping.source.right() * imageWidth));
        int bottom = Math.min(imageHeight, (int) Math.ceil(
                mapping.source.bottom() * imageHeight));
        if (right <= left || bottom <= top) {
            throw new IllegalArgumentException("empty image region");
        }

        // Offset of the cropped pixels within the tile bounds, scaled to surface pixels. Example:
        // bounds x 1000 width 1000, content x 0 width 3000, image width 3000, crop 1000 to 2000,
        // surface 1920: viewX 0, viewWidth 1920.
        double viewX = ((content.x - bounds.x + content.width * left
                / (double) imageWidth) / bounds.width) * surfaceWidth;
        double viewY = ((content.y - bounds.y + content.height * top
                / (double) imageHeight) / bounds.height) * surfaceHeight;
        double viewWidth = content.width * (right - left)
                / (double) imageWidth / bounds.width * surfaceWidth;
        double viewHeight = content.height * (bottom - top)
                / (double) imageHeight / bounds.height * surfaceHeight;
        if (!Double.isFinite(viewX) || !Double.isFinite(viewY)
                || !Double.isFinite(viewWidth) || !Double.isFinite(viewHeight)
                || viewWidth <= 0 || viewHeight <= 0
                || Math.abs(viewX) > 1e8d || Math.abs(viewY) > 1e8d
                || viewWidth > 1e8d || viewHeight > 1e8d) {
            throw new IllegalArgumentException("image transform unavailable");
        }

        // Largest power-of-two subsample that still covers the view size.
        int sample = 1;
        // Example: region 4000x2000 and view 900x450 doubles to 4, since halving again gives 500 <
        // 900; decode is then 1000x500. The 1<<28 cap keeps the int sample from overflowing.
        while (sample <= 1 << 28
                && (right - left) / (double) (sample * 2L) >= viewWidth
                && (bottom - top) / (double) (sample * 2L) >= viewHeight) {
            sample *= 2;
        }
        long decodedWidth = (right - left + sample - 1L) / sample;
        long decodedHeight = (bottom - top + sample - 1L) / sample;
        // Dividing the budget avoids overflowing the width times height product; decodedHeight is
        // at least 1 because bottom exceeds top.
        if (decodedWidth > memoryBudget / decodedHeight) {
            throw new IllegalArgumentException("visible region exceeds memory budget");
        }
        return new WallImagePlan(true, left, top, right, bottom, sample,
                viewX, viewY, viewWidth, viewHeight);
    }
}
