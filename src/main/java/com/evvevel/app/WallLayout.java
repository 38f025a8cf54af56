/*
 * Builds wall layouts in which each display becomes a tile whose height is normalized to 9 units
 * and whose width keeps the display's aspect. The tiles are stacked in one column or filled row by
 * row into a grid, and the source picture is then fitted, centered, inside the whole wall as the
 * content rectangle. A Scene holds that content rectangle plus tiles with unique ids, and it
 * changes only by building new instances. map then intersects one tile with the content and yields
 * a Mapping: the visible part in normalized source coordinates, the same part in the display's own
 * rotated output coordinates, and an affine that turns output points back into source points.
 */
package com.evvevel.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class WallLayout {
    private WallLayout() {}

    /**
     * Pixel size of one display; the layout builders use only its width-to-height ratio, and both
     * dimensions must be positive so that ratio stays finite and nonzero.
     */
    static final class DisplaySize {
        final String id;
        final int widthPixels;
        final int heightPixels;
        DisplaySize(String id, int widthPixels, int heightPixels) {
            if (id == null || id.trim().isEmpty() || widthPixels <= 0 || heightPixels <= 0) {
                throw new IllegalArgumentException("invalid display size");
            }
            this.id = id;
            this.widthPixels = widthPixels;
            this.heightPixels = heightPixels;
        }
    }

    static final class Point {
        final double x;
        final double y;
        Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Axis-aligned rectangle in whatever units the caller uses: wall units for tiles and content,
     * 0..1 normalized units inside Mapping.
     */
    static final class Rect {
        final double x;
        final double y;
        final double width;
        final double height;

        Rect(double x, double y, double width, double height) {
            // Besides finiteness and positive size, the right and bottom edges must be finite and
            // strictly beyond the origin, which rejects a width so small next to a huge x that x +
            // width rounds back to x.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(width)
                    || !Double.isFinite(height) || width <= 0.0 || height <= 0.0
                    || !Double.isFinite(x + width) || !Double.isFinite(y + height)
                    || x + width <= x || y + height <= y) {
                throw new IllegalArgumentException(
                        "expected finite positive-area rectangle");
            }
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        double right() { return x + width; }
        double bottom() { return y + height; }

        Rect translated(double dx, double dy) {
            return new Rect(x + dx, y + dy, width, height);
        }

        /**
         * Largest rectangle with the source aspect that fits inside bounds, centered on the
         * leftover axis. Example: bounds (0, 0, 16, 18) and a 1920x1080 source give aspect 1.777…,
         * width 16 and height 9; 9 fits under 18, so the result is (0, 4.5, 16, 9).
         */
        static Rect fit(Rect bounds, double sourceWidth, double sourceHeight) {
            if (bounds == null || !Double.isFinite(sourceWidth)
                    || !Double.isFinite(sourceHeight)
                    || sourceWidth <= 0.0 || sourceHeight <= 0.0) {
                throw new IllegalArgumentException(
                        "expected bounds and positive source size");
            }
            double sourceAspect = sourceWidth / sourceHeight;
            if (!Double.isFinite(sourceAspect) || sourceAspect <= 0.0) {
                throw new IllegalArgumentException("invalid source aspect");
            }
            double width = bounds.width;
            // Tries filling the full width first; if the implied height overflows bounds or is not
            // finite, it fills the height instead and derives the width, so one axis always
            // matches bounds exactly.
            double height = width / sourceAspect;
            if (!Double.isFinite(height) || height > bounds.height) {
                height = bounds.height;
                width = height * sourceAspect;
            }
            return new Rect(bounds.x + (bounds.width - width) / 2.0,
                    bounds.y + (bounds.height - height) / 2.0, width, height);
        }
    }

    /**
     * A display's placement on the wall; rotation is limited to quarter turns because wallToOutput
     * and outputToSource handle only those four cases.
     */
    static final class Tile {
        final String id;
        final Rect bounds;
        final int rotationDegrees;
        Tile(String id, Rect bounds, int rotationDegrees) {
            if (id == null || id.trim().isEmpty() || bounds == null ||
                    (rotationDegrees != 0 && rotationDegrees != 90 &&
                     rotationDegrees != 180 && rotationDegrees != 270)) {
                throw new IllegalArgumentException("invalid tile");
            }
            this.id = id;
            this.bounds = bounds;
            this.rotationDegrees = rotationDegrees;
        }
        Tile withBounds(Rect nextBounds) {
            return new Tile(id, nextBounds, rotationDegrees);
        }
        Tile withRotation(int nextRotation) {
            return new Tile(id, bounds, nextRotation);
        }
    }

    /**
     * Immutable set of tiles plus the content rectangle; the constructor copies the list, so later
     * changes to the caller's list do not reach the scene.
     */
    static final class Scene {
        final Rect content;
        final List<Tile> tiles;
        Scene(Rect content, List<Tile> tiles) {
            if (content == null || tiles == null) {
                throw new IllegalArgumentException("scene is incomplete");
            }
            List<Tile> copy = new ArrayList<>(tiles.size());
            Set<String> ids = new HashSet<>();
            for (Tile tile : tiles) {
                // HashSet.add returns false on a repeated id, so a second tile with the same id is
                // rejected along with null entries.
                if (tile == null || !ids.add(tile.id)) {
                    throw new IllegalArgumentException("duplicate or null tile");
                }
                copy.add(tile);
            }
            this.content = content;
            this.tiles = Collections.unmodifiableList(copy);
        }
        Scene withContent(Rect nextContent) {
            return new Scene(nextContent, tiles);
        }
        /**
         * Replaces the tile with the same id in place, keeping list order, or appends it if the id
         * is new.
         */
        Scene withTile(Tile tile) {
            if (tile == null) {
                throw new IllegalArgumentException("tile missing");
            }
            List<Tile> next = new ArrayList<>(tiles);
            for (int index = 0; index < next.size(); index++) {
                if (next.get(index).id.equals(tile.id)) {
                    next.set(index, tile);
                    return new Scene(content, next);
                }
            }
            next.add(tile);
            return new Scene(content, next);
        }
        /**
         * Removes the first tile with the given id; an unknown id yields a copy with the same
         * tiles.
         */
        Scene withoutTile(String tileId) {
            if (tileId == null) {
                throw new IllegalArgumentException("id missing");
            }
            List<Tile> next = new ArrayList<>(tiles);
            for (int index = 0; index < next.size(); index++) {
                if (next.get(index).id.equals(tileId)) {
                    next.remove(index);
                    break;
                }
            }
            return new Scene(content, next);
        }
    }

    /**
     * Each display gets height 9 and width 9 * w / h, and the wall is as wide as the widest tile;
     * narrower tiles are centered horizontally and stacked top to bottom in list order. Example:
     * 1920x1080 and 1080x1920 give widths 16 and 5.0625, so the second tile sits at x = 5.46875, y
     * = 9, and the wall is 16 by 18.
     */
    static Scene vertical(List<DisplaySize> displays, double sourceWidth,
                          double sourceHeight) {
        if (displays == null || displays.isEmpty()) {
            throw new IllegalArgumentException("no displays");
        }
        double width = 0;
        for (DisplaySize display : displays) {
            if (display == null) {
                throw new IllegalArgumentException("display missing");
            }
            // The first pass only finds the wall width so the second pass can center each tile
            // against it.
            width = Math.max(width, 9.0 * display.widthPixels
                    / display.heightPixels);
        }
        List<Tile> tiles = new ArrayList<>();
        for (int index = 0; index < displays.size(); index++) {
            DisplaySize display = displays.get(index);
            double tileWidth = 9.0 * display.widthPixels / display.heightPixels;
            tiles.add(new Tile(display.id, new Rect(
                    (width - tileWidth) / 2.0, index * 9.0, tileWidth, 9.0), 0));
        }
        Rect wall = new Rect(0.0, 0.0, width, displays.size() * 9.0);
        return new Scene(Rect.fit(wall, sourceWidth, sourceHeight), tiles);
    }

    /**
     * Same normalization as vertical, but tiles fill cells row by row, each cell as wide as the
     * widest display, with each tile centered in its cell.
     */
    static Scene grid(List<DisplaySize> displays, int columns,
                      int sourceWidth, int sourceHeight) {
        if (displays == null || displays.isEmpty()) {
            throw new IllegalArgumentException("no displays");
        }
        if (columns < 1) {
            throw new IllegalArgumentException("expected at least one column");
        }
        double cellWidth = 0;
        for (DisplaySize display : displays) {
            if (display == null) {
                throw new IllegalArgumentException("display missing");
            }
            cellWidth = Math.max(cellWidth, 9.0 * display.widthPixels
                    / display.heightPixels);
        }
        List<Tile> tiles = new ArrayList<>();
        for (int index = 0; index < displays.size(); index++) {
            DisplaySize display = displays.get(index);
            double tileWidth = 9.0 * display.widthPixels / display.heightPixels;
            // Index to cell: with 3 columns, display index 4 lands in column 1, row 1.
            int column = index % columns;
            int row = index / columns;
            tiles.add(new Tile(display.id, new Rect(
                    column * cellWidth + (cellWidth - tileWidth) / 2.0,
                    row * 9.0, tileWidth, 9.0), 0));
        }
        // Ceiling division, so a partly filled last row still counts: 5 displays in 2 columns give
        // 3 rows.
        int rows = (displays.size() + columns - 1) / columns;
        Rect wall = new Rect(0.0, 0.0, columns * cellWidth, rows * 9.0);
        return new Scene(Rect.fit(wall, sourceWidth, sourceHeight), tiles);
    }

    /**
     * Result of map for one tile. When visible, source is the shown part of the picture in 0..1
     * content coordinates and destination is where that part lands in 0..1 output coordinates
     * after rotation; when not visible both are null. outputToSource holds coefficients a, b, c,
     * d, e, f of sx = a*x + b*y + c, sy = d*x + e*y + f.
     */
    static final class Mapping {
        final String tileId;
        final boolean visible;
        final Rect source;
        final Rect destination;
        private final double[] outputToSource;
        private Mapping(String tileId, Rect source, Rect destination,
                        double[] mapping) {
            this.tileId = tileId;
            visible = source != null;
            this.source = source;
            this.destination = destination;
            // The array is cloned on the way in and on the way out, so the coefficients cannot be
            // changed through a shared reference.
            outputToSource = mapping.clone();
        }

        double[] outputToSource() {
            return outputToSource.clone();
        }

        // Maps a normalized output point inside the visible destination
        // through the affine back to a clamped normalized source point.
        Point sourceAt(double x, double y) {
            // !visible is tested before destination is read, which matters because destination is
            // null for an invisible mapping.
            if (!Double.isFinite(x) || !Double.isFinite(y) ||
                    x < 0.0 || x > 1.0 || y < 0.0 || y > 1.0 || !visible ||
                    x < destination.x || x > destination.right() ||
                    y < destination.y || y > destination.bottom()) return null;
            double sx = outputToSource[0] * x + outputToSource[1] * y +
                    outputToSource[2];
            double sy = outputToSource[3] * x + outputToSource[4] * y +
                    outputToSource[5];
            // Results are clamped to 0..1 so a value pushed just past an edge by rounding stays
            // inside the picture.
            return new Point(clamp01(sx), clamp01(sy));
        }
    }

    /**
     * Intersects the tile with the content in wall units. Example: tile (0, 0, 16, 9) over content
     * (0, 4.5, 16, 9) overlaps from y 4.5 to 9, giving source (0, 0, 1, 0.5) and, at rotation 0,
     * destination (0, 0.5, 1, 0.5): the picture's top half fills the display's bottom half.
     */
    static Mapping map(Tile tile, Rect content) {
        if (tile == null || content == null) {
            throw new IllegalArgumentException("tile/content missing");
        }
        Rect b = tile.bounds;
        double overlapLeft = Math.max(b.x, content.x);
        double overlapTop = Math.max(b.y, content.y);
        double overlapRight = Math.min(b.right(), content.right());
        double overlapBottom = Math.min(b.bottom(), content.bottom());
        // Computed before the visibility test, so a non-representable scale throws even for a tile
        // that shows nothing.
        double[] outputToSource = outputToSource(tile, content);
        // Touching or disjoint rectangles yield an invisible mapping instead of a zero-area Rect,
        // which the Rect constructor would reject.
        if (overlapRight <= overlapLeft || overlapBottom <= overlapTop) {
            return new Mapping(tile.id, null, null, outputToSource);
        }

        // Overlap in normalized content coordinates.
        Rect source = new Rect(
                clamp01((overlapLeft - content.x) / content.width),
                clamp01((overlapTop - content.y) / content.height),
                clamp01((overlapRight - content.x) / content.width) -
                        clamp01((overlapLeft - content.x) / content.width),
                clamp01((overlapBottom - content.y) / content.height) -
                        clamp01((overlapTop - content.y) / content.height));
        // The same overlap re-expressed as fractions of the tile, before rotation.
        double left = clamp01((overlapLeft - b.x) / b.width);
        double top = clamp01((overlapTop - b.y) / b.height);
        double right = clamp01((overlapRight - b.x) / b.width);
        double bottom = clamp01((overlapBottom - b.y) / b.height);
        // Compute the overlap mapped into this physical display's own
        // coordinates as the bounds of its rotated corners.
        Point[] corners = new Point[]{
                wallToOutput(tile.rotationDegrees, left, top),
                wallToOutput(tile.rotationDegrees, right, top),
                wallToOutput(tile.rotationDegrees, left, bottom),
                wallToOutput(tile.rotationDegrees, right, bottom)
        };
        // Starting the minimums at 1 and the maximums at 0 is enough because every rotated corner
        // already lies within 0..1.
        double minX = 1.0, minY = 1.0, maxX = 0.0, maxY = 0.0;
        for (Point corner : corners) {
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
        }
        return new Mapping(tile.id, source, new Rect(minX, minY,
                maxX - minX, maxY - minY), outputToSource);
    }

    /**
     * Rotates a point in the tile's 0..1 square by a quarter-turn multiple; at 90 the tile's
     * top-right corner (1, 0) becomes the output origin (0, 0). Any other rotation value falls
     * through to the identity.
     */
    private static Point wallToOutput(int rotation, double x, double y) {
        switch (rotation) {
            case 90:
                return new Point(y, 1.0 - x);
            case 180:
                return new Point(1.0 - x, 1.0 - y);
            case 270:
                return new Point(1.0 - y, x);
            default:
                return new Point(x, y);
        }
    }

    /**
     * Inverse of wallToOutput followed by tile-to-content scaling. At rotation 0, sx = (b.x + x *
     * b.width - content.x) / content.width. At 90 the output point (ox, oy) came from tile point
     * (1 - oy, ox), which gives the -scaleX on y and the offsetX + scaleX constant; 180 and 270
     * follow the same substitution.
     */
    private static double[] outputToSource(Tile tile, Rect content) {
        Rect b = tile.bounds;
        double scaleX = b.width / content.width;
        double scaleY = b.height / content.height;
        double offsetX = (b.x - content.x) / content.width;
        double offsetY = (b.y - content.y) / content.height;
        double[] mapping;
        switch (tile.rotationDegrees) {
            case 90:
                mapping = new double[]{0.0, -scaleX, offsetX + scaleX,
                        scaleY, 0.0, offsetY};
                break;
            case 180:
                mapping = new double[]{-scaleX, 0.0, offsetX + scaleX,
                        0.0, -scaleY, offsetY + scaleY};
                break;
            case 270:
                mapping = new double[]{0.0, scaleX, offsetX,
                        -scaleY, 0.0, offsetY + scaleY};
                break;
            default:
                mapping = new double[]{scaleX, 0.0, offsetX,
                        0.0, scaleY, offsetY};
                break;
        }
        // A very small content size can push a scale or offset to infinity; that case is reported
        // as invalid geometry instead of returning an unusable affine.
        for (double value : mapping) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException(
                        "geometry scale is not representable");
            }
        }
        return mapping;
    }

    /**
     * Math.min then Math.max pins the value to 0..1; a NaN input stays NaN.
     */
    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
