/*
 * Computes mirror room geometry from a tile count, an area and a preset name. layout picks columns
 * and rows, and Grid.cell turns a slot index into a pixel rectangle. "auto" and unrecognised
 * presets size the grid from the count; named presets fix the columns and a minimum slot count,
 * and "main" presets reserve the left half for slot 0.
 */
package com.evvevel.app;

final class MirrorRoomPolicy {
    private MirrorRoomPolicy() {}
    static Grid layout(int count, int width, int height) {
        return layout(count, width, height, "auto");
    }
    static Grid layout(int count, int width, int height, String preset) {
        if (count < 0 || width < 0 || height < 0)
            throw new IllegalArgumentException("Invalid mirror room geometry");
        // Automatic columns are ceil(sqrt) in landscape and floor(sqrt) in portrait, capped at
        // count. For count 5, landscape gives 3 columns and (5+2)/3 = 2 rows; portrait gives 2
        // columns and 3 rows.
        int automatic = count <= 1 ? 1 : Math.min(count,
            width >= height ? (int) Math.ceil(Math.sqrt(count))
                : Math.max(1, (int) Math.floor(Math.sqrt(count))));
        // preset must not be null, because startsWith on null throws NullPointerException.
        int host = preset.startsWith("main") ? 1 : 0;
        // limit counts every slot, including the main slot of a "main" preset.
        int limit = switch (preset) {
            case "two" -> 2;
            case "four" -> 4;
            case "six" -> 6;
            case "nine" -> 9;
            case "main2" -> 3;
            case "main4" -> 5;
            case "main6" -> 7;
            default -> 0;
        };
        if (limit == 0) return new Grid(count, width, height,
            automatic, (int) Math.max(1L, (count + (long) automatic - 1L) / automatic), false);
        // Slots never drop below the preset's limit: "main4" with count 2 gives peers max(5,2)-1 =
        // 4, so 2 columns and 2 rows.
        int peers = Math.max(limit, count) - host;
        int columns = switch (preset) {
            case "six", "nine", "main6" -> 3;
            case "two", "four", "main4" -> 2;
            default -> 1;
        };
        // Rows use ceiling division in long, so adding columns-1 cannot overflow int.
        return new Grid(count, width, height, columns,
            (int) ((peers + (long) columns - 1L) / columns), host != 0);
    }
    static final class Grid {
        final int count;
        final int width;
        final int height;
        final int columns;
        final int rows;
        final boolean main;
        private Grid(
            int count, int width, int height, int columns, int rows,
            boolean main) {
            this.main = main;
            this.count = count;
            this.width = width;
            this.height = height;
            this.columns = columns;
            this.rows = rows;
        }
        Cell cell(int index) {
            if (index < 0 || index >= count)
                throw new IllegalArgumentException("Invalid mirror room slot");
            // In main mode slot 0 takes the left half at full height, and the other slots share
            // the right half.
            int reserved = main ? width / 2 : 0;
            if (main && index == 0) return new Cell(0, 0, reserved, height);
            int peer = main ? index - 1 : index;
            int column = peer % columns;
            int row = peer / columns;
            // Each edge is floor(k*span/n) from the origin, so neighbours share edges and the last
            // cell ends exactly at the far side; width 1000 with 3 columns gives 0, 333, 666,
            // 1000.
            return new Cell(reserved + (int) ((long) column *
                    (width - reserved) / columns),
                (int) ((long) row * height / rows),
                reserved + (int) ((long) (column + 1) *
                    (width - reserved) / columns),
                (int) ((long) (row + 1) * height / rows));
        }
    }
    static final class Cell {
        final int left;
        final int top;
        final int right;
        final int bottom;
        private Cell(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
        int width() { return right - left; }
        int height() { return bottom - top; }
    }
}
