/*
 * Decides how rows square buttons fit an area and returns the result as an immutable Plan.
 * fitCount asks normal for each candidate strip and keeps the first that fits; normal returns null
 * when a strip does not fit. fitVisibleCount clips the area to the stage and subtracts the left
 * and top reserves before calling fitCount.
 */
package com.evvevel.app;

/** Pure layout decisions for the compact receiver's intrinsic control surface. */
final class ReceiverControlsLayout {
    enum Mode { HORIZONTAL, VERTICAL, COMPACT }

    /**
     * The shorter constructor reuses margin for the right and bottom margins.
     */
    static final class Plan {
        final Mode mode;
        final int width, height, margin, padding, gap, button;
        final int rightMargin, bottomMargin;
        Plan(Mode mode, int width, int height, int margin, int padding, int gap, int button) {
            this(mode, width, height, margin, padding, gap, button, margin, margin);
        }
        Plan(Mode mode, int width, int height, int margin, int padding, int gap, int button,
                int rightMargin, int bottomMargin) {
            this.mode = mode;
            this.width = width;
            this.height = height;
            this.margin = margin;
            this.padding = padding;
            this.gap = gap;
            this.button = button;
            this.rightMargin = rightMargin;
            this.bottomMargin = bottomMargin;
        }
    }

    static Plan fit(int width, int height, int button, int padding, int gap,
            int maxMargin, boolean expanded) {
        return fitCount(width, height, button, padding, gap, maxMargin, expanded ? 2 : 1);
    }

    /**
     * Tries a row, then a column, then both again without padding, and finally falls back
     * to a single compact button.
     */
    static Plan fitCount(int width, int height, int button, int padding, int gap,
            int maxMargin, int rows) {
        // Inputs are clamped so later arithmetic never sees negative sizes, and button and rows
        // are at least 1.
        width = Math.max(0, width);
        height = Math.max(0, height);
        button = Math.max(1, button);
        padding = Math.max(0, padding);
        gap = Math.max(0, gap);
        maxMargin = Math.max(0, maxMargin);
        rows = Math.max(1, rows);

        // The margin is capped at one twentieth of the shorter side; e.g. a 400x200 area with
        // maxMargin 16 gets min(16, 10) = 10.
        int maximumMargin = Math.min(maxMargin, Math.min(width, height) / 20);
        Plan single = normal(width, height, button, padding, gap, maximumMargin, rows, false);
        if (single != null) return single;
        if (rows > 1) {
            Plan vertical = normal(width, height, button, padding, gap, maximumMargin, rows, true);
            if (vertical != null) return vertical;
        }

        Plan noPadding = normal(width, height, button, 0, gap, maximumMargin, rows, false);
        if (noPadding != null) return noPadding;
        if (rows > 1) {
            noPadding = normal(width, height, button, 0, gap, maximumMargin, rows, true);
            if (noPadding != null) return noPadding;
        }

        // The compact fallback always returns a plan: one square button shrunk to the shorter side
        // and centred by at most maximumMargin. E.g. button 48 in a 30x100 area gives size 30 and
        // margin 0.
        int compact = Math.min(button, Math.min(width, height));
        int compactMargin = Math.min(maximumMargin, Math.max(0, (Math.min(width, height) - compact) / 2));
        return new Plan(Mode.COMPACT, compact, compact, compactMargin, 0, 0, compact);
    }

    /** Fits the controls into the available area after the reserves; outer stage space adds to the right and bottom margins. */
    static Plan fitVisible(int stageWidth, int stageHeight, int leftReserve, int topReserve,
            int availableWidth, int availableHeight, int button, int padding, int gap,
            int maxMargin, boolean expanded) {
        return fitVisibleCount(stageWidth, stageHeight, leftReserve, topReserve, availableWidth,
                availableHeight, button, padding, gap, maxMargin, expanded ? 2 : 1);
    }

    static Plan fitVisibleCount(int stageWidth, int stageHeight, int leftReserve, int topReserve,
            int availableWidth, int availableHeight, int button, int padding, int gap,
            int maxMargin, int rows) {
        stageWidth = Math.max(0, stageWidth);
        stageHeight = Math.max(0, stageHeight);
        availableWidth = Math.max(0, Math.min(stageWidth, availableWidth));
        availableHeight = Math.max(0, Math.min(stageHeight, availableHeight));
        // The available area is first clipped to the stage. Each reserve is clamped to the
        // available size, so the width and height passed on are never negative.
        Plan local = fitCount(
                availableWidth - Math.max(0, Math.min(availableWidth, leftReserve)),
                availableHeight - Math.max(0, Math.min(availableHeight, topReserve)),
                button, padding, gap, maxMargin, rows);
        // Only the right and bottom margins differ from the local plan, because stage space
        // outside the available area is added to them; e.g. stage width 1000, available 800 and
        // margin 10 give rightMargin 210.
        return new Plan(local.mode, local.width, local.height, local.margin, local.padding,
                local.gap, local.button,
                stageWidth - availableWidth + local.margin,
                stageHeight - availableHeight + local.margin);
    }

    private static Plan normal(int width, int height, int button, int padding, int gap,
            int margin, int count, boolean vertical) {
        // Sizes are computed as long so that large button, gap or padding values cannot overflow
        // before the fit test.
        long oneWidth = button + (long) padding * 2;
        // The strip is count buttons, count-1 gaps and padding at both ends; e.g. two 48 buttons
        // with gap 8 and padding 6 give 116 by 60.
        long row = (long) count * button + (long) (count - 1) * gap + (long) padding * 2;
        long actualWidth = vertical ? oneWidth : row;
        long actualHeight = vertical ? row : oneWidth;
        if (actualWidth <= width && actualHeight <= height) {
            int w = (int) actualWidth;
            // Each axis is centred by half its leftover space, capped at margin, and the smaller
            // of the two values becomes one uniform edge.
            int horizontal = Math.min(margin, (width - w) / 2);
            int h = (int) actualHeight;
            int verticalMargin = Math.min(margin, (height - h) / 2);
            int edge = Math.min(horizontal, verticalMargin);
            return new Plan(vertical ? Mode.VERTICAL : Mode.HORIZONTAL,
                    w, h, edge, padding, gap, button);
        }
        return null;
    }

    private ReceiverControlsLayout() {}
}
