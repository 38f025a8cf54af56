/*
 * Computes the scale and translation that place a video inside an unrotated wall tile's view, for
 * content whose aspect matches the video. create validates its inputs, expresses the content size
 * relative to the tile, converts the content offset into view pixels, and takes visibility from
 * WallLayout.map. Any failure throws IllegalArgumentException instead of returning a plan.
 */
package com.evvevel.app;

final class WallVideoPlan {
    final boolean visible;
    final double scaleX;
    final double scaleY;
    final double translateX;
    final double translateY;

    private WallVideoPlan(boolean visible, double scaleX, double scaleY,
            double translateX, double translateY) {
        this.visible = visible;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.translateX = translateX;
        this.translateY = translateY;
    }

    static WallVideoPlan create(WallProtocol.Assignment assignment, int videoWidth,
            int videoHeight, int viewWidth, int viewHeight) {
        // Only rotation 0 is accepted, since the plan has no rotation term.
        if (assignment == null || assignment.tile.rotationDegrees != 0
                || videoWidth <= 0 || videoHeight <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            throw new IllegalArgumentException("invalid video wall inputs");
        }
        WallLayout.Rect tile = assignment.tile.bounds;
        WallLayout.Rect content = assignment.content;
        double videoAspect = videoWidth / (double) videoHeight;
        // The tolerance is relative. For 1920x1080 the aspect is about 1.7778, so differences
        // above about 0.0000178 are rejected.
        double contentAspect = content.width / content.height;
        // Reject content whose aspect differs from the video in either direction.
        if (!Double.isFinite(contentAspect)
                || Math.abs(videoAspect - contentAspect) > videoAspect * 0.00001) {
            throw new IllegalArgumentException("content aspect differs from video");
        }
        // As an example, take a tile at x 0 and 1000 wide, content at x -500 and 2000 wide, and a
        // 1920-pixel view. That gives scaleX 2.0 and translateX -0.5 × 1920 = -960 pixels.
        double scaleX = content.width / tile.width;
        double scaleY = content.height / tile.height;
        double translateX = (content.x - tile.x) / tile.width * viewWidth;
        double translateY = (content.y - tile.y) / tile.height * viewHeight;
        // Scaled sizes and offsets beyond 100 million pixels are rejected along with non-finite or
        // non-positive scales.
        if (!Double.isFinite(scaleX) || !Double.isFinite(scaleY)
                || !Double.isFinite(translateX) || !Double.isFinite(translateY)
                || scaleX <= 0.0 || scaleY <= 0.0
                || viewWidth * scaleX > 100_000_000.0
                || viewHeight * scaleY > 100_000_000.0
                || Math.abs(translateX) > 100_000_000.0
                || Math.abs(translateY) > 100_000_000.0) {
            throw new IllegalArgumentException("video transform unavailable");
        }
        boolean visible = WallLayout.map(assignment.tile, content).visible;
        return new WallVideoPlan(visible, scaleX, scaleY, translateX, translateY);
    }
}
