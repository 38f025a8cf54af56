/*
 * Relates a tile's on-screen viewport to its source picture. create fits the source into the
 * content rect on the wall and maps it through the tile with WallLayout.map. It then fits the
 * tile's wall shape, with width and height swapped for 90 and 270 degree rotations, inside the
 * viewport. Finally it rewrites the tile's output-to-source affine to take normalized viewport
 * coordinates instead of normalized tile coordinates. The same tile-in-viewport rect positions the
 * visible region and bounds the hit tests in sourceAt.
 */
package com.evvevel.app;

final class WallViewportMapping {
    final WallLayout.Rect fittedSourceOnWall;
    final WallLayout.Rect tileInViewport;
    final WallLayout.Rect visibleInViewport;
    final WallLayout.Mapping tileToSource;
    /**
     * Six coefficients a b c d e f mapping a viewport point (x, y) to (a·x + b·y + c, d·x + e·y +
     * f). Callers receive a copy.
     */
    private final double[] viewportToSource;

    private WallViewportMapping(WallLayout.Rect fittedSourceOnWall,
            WallLayout.Rect tileInViewport, WallLayout.Rect visibleInViewport,
            WallLayout.Mapping tileToSource, double[] viewportToSource) {
        this.fittedSourceOnWall = fittedSourceOnWall;
        this.tileInViewport = tileInViewport;
        this.visibleInViewport = visibleInViewport;
        this.tileToSource = tileToSource;
        this.viewportToSource = viewportToSource;
    }

    static WallViewportMapping create(WallLayout.Tile tile, WallLayout.Rect content,
            int sourceWidth, int sourceHeight, int viewportWidth, int viewportHeight) {
        if (tile == null || content == null || sourceWidth <= 0 || sourceHeight <= 0
                || viewportWidth <= 0 || viewportHeight <= 0) {
            throw new IllegalArgumentException("valid tile, content, source and viewport required");
        }
        WallLayout.Rect fittedSourceOnWall = WallLayout.Rect.fit(content,
                sourceWidth, sourceHeight);
        WallLayout.Mapping mapping = WallLayout.map(tile, fittedSourceOnWall);
        // A quarter-turn rotation makes the tile's wall height appear as the viewport's width.
        boolean swappedViewport = tile.rotationDegrees == 90 || tile.rotationDegrees == 270;
        double wallWidth = swappedViewport ? tile.bounds.height : tile.bounds.width;
        double wallHeight = swappedViewport ? tile.bounds.width : tile.bounds.height;
        WallLayout.Rect fittedViewport = WallLayout.Rect.fit(
                new WallLayout.Rect(0, 0, viewportWidth, viewportHeight), wallWidth, wallHeight);
        // The tile rect is expressed as fractions of the viewport. As an example, a square tile
        // fitted to 1080 pixels in a 1920-wide viewport has a width of 0.5625.
        WallLayout.Rect tileInViewport = new WallLayout.Rect(
                fittedViewport.x / viewportWidth,
                fittedViewport.y / viewportHeight,
                fittedViewport.width / viewportWidth,
                fittedViewport.height / viewportHeight);
        double[] outputToSource = mapping.outputToSource();
        // This substitutes the tile coordinates u = (x − tile.x) / tile.width and v = (y − tile.y)
        // / tile.height into the tile affine. The linear terms are divided by the tile size and
        // the offsets are shifted.
        double[] viewportToSource = new double[] {
                outputToSource[0] / tileInViewport.width,
                outputToSource[1] / tileInViewport.height,
                outputToSource[2] - outputToSource[0] * tileInViewport.x / tileInViewport.width
                        - outputToSource[1] * tileInViewport.y / tileInViewport.height,
                outputToSource[3] / tileInViewport.width,
                outputToSource[4] / tileInViewport.height,
                outputToSource[5] - outputToSource[3] * tileInViewport.x / tileInViewport.width
                        - outputToSource[4] * tileInViewport.y / tileInViewport.height
        };
        // A zero-sized tile fraction gives infinities here, which are rejected.
        for (double value : viewportToSource) {
            if (!Double.isFinite(value)) throw new IllegalArgumentException("invalid transform");
        }
        // With no destination, the visible region is null, and WallRenderer passes it on as a clip
        // with no region.
        WallLayout.Rect visibleInViewport = mapping.destination == null ? null
                : new WallLayout.Rect(
                tileInViewport.x + mapping.destination.x * tileInViewport.width,
                tileInViewport.y + mapping.destination.y * tileInViewport.height,
                mapping.destination.width * tileInViewport.width,
                mapping.destination.height * tileInViewport.height);
        return new WallViewportMapping(fittedSourceOnWall, tileInViewport, visibleInViewport,
                mapping, viewportToSource);
    }

    double[] viewportToSource() {
        return viewportToSource.clone();
    }

    WallLayout.Point sourceAt(double viewportX, double viewportY) {
        // Points outside the tile rect return null, with its edges counted inside. Points inside
        // are converted to tile-normalized coordinates for the tile mapping.
        if (!Double.isFinite(viewportX) || !Double.isFinite(viewportY)
                || viewportX < tileInViewport.x || viewportX > tileInViewport.right()
                || viewportY < tileInViewport.y || viewportY > tileInViewport.bottom()) {
            return null;
        }
        return tileToSource.sourceAt(
                (viewportX - tileInViewport.x) / tileInViewport.width,
                (viewportY - tileInViewport.y) / tileInViewport.height);
    }
}
