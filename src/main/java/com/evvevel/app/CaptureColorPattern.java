/*
 * Nine test colours, with NAMES and COLORS matched by index, and integer helpers that locate cells
 * and sample points in a three-by-three grid.
 */
package com.evvevel.app;

final class CaptureColorPattern {
    static final String[] NAMES = {
            "black", "white", "gray128", "red", "green", "blue", "gray32", "gray64", "gray192"
    };
    static final int[] COLORS = {
            0xFF000000, 0xFFFFFFFF, 0xFF808080, 0xFFFF0000, 0xFF00FF00,
            0xFF0000FF, 0xFF202020, 0xFF404040, 0xFFC0C0C0
    };

    private CaptureColorPattern() {}

    static int edge(int start, int offset) {
        // Uses integer division, so start 300 and offset 2 give 200.
        return start * offset / 3;
    }

    static int sampleX(int left, int width, int column) {
        // Returns the centre of a column; width 300 gives 50, 150 and 250 for columns 0 to 2.
        return left + width * (column * 2 + 1) / 6;
    }

    static int sampleGlY(int top, int height, int row) {
        // Rows count down from the top edge, so with height 600 row 0 maps to 500 and row 2 maps
        // to 100.
        return top + height * (5 - row * 2) / 6;
    }

}
