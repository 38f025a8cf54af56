/*
 * Tracks the visible crop of decoded video per decoder binding and works out the scale and
 * translation that fit that crop into a view. A Latch is bound to a config/reference/backend
 * triple and fed geometry through output(); it hands out an Update stamped with its binding and
 * revision only when the presented viewport really changes. A holder can later ask current()
 * whether its Update is still the newest. fit() then centres the valid crop, or the whole coded
 * frame when the crop is missing or sized for other coded dimensions.
 */
package com.evvevel.app;

final class ReceiverPresentation {
    private ReceiverPresentation() {}

    /**
     * Stamp handed out by Latch.output; Latch.current accepts it only while both numbers still
     * equal the latch's counters.
     */
    static final class Update {
        final long binding;
        final long revision;
        Update(long b, long r) {
            binding = b;
            revision = r;
        }
    }

    /**
     * Scale factors are relative to the view size, translations are in view pixels, and x, y,
     * width and height give the chosen region in coded pixels.
     */
    static final class Fit {
        final float scaleX;
        final float scaleY;
        final float translateX;
        final float translateY;
        final int x;
        final int y;
        final int width;
        final int height;
        final boolean cropped;
        Fit(
            float sx,
            float sy,
            float tx,
            float ty,
            int x,
            int y,
            int w,
            int h,
            boolean cropped
        ) {
            this.scaleX = sx;
            this.scaleY = sy;
            this.translateX = tx;
            this.translateY = ty;
            this.x = x;
            this.y = y;
            width = w;
            height = h;
            this.cropped = cropped;
        }
    }

    static final class Latch {
        /**
         * -1 marks an unbound triple, so matches() is false for any positive generation until
         * bind() runs.
         */
        private int config = -1;
        private int reference = -1;
        private int backend = -1;
        private long binding;
        private long revision;
        /**
         * Starts at -1 so that the first geometry with pts 0 or more is accepted.
         */
        private long pts = -1;
        private CapturePresentation.Geometry notified;
        private CapturePresentation.Geometry latest;
        private boolean unknown;
        private boolean notifiedFull;
        private boolean hasNotified;

        /**
         * Rebinding to the same triple keeps all state; any other triple bumps binding and
         * revision so Updates from the old binding fail current().
         */
        void bind(int c, int r, int b) {
            if (matches(c, r, b)) return;
            config = c;
            reference = r;
            backend = b;
            binding++;
            revision++;
            pts = -1;
            notified = null;
            latest = null;
            unknown = false;
            notifiedFull = false;
            hasNotified = false;
        }

        /**
         * Counters advance even when nothing is bound, so every Update issued before the call
         * becomes stale.
         */
        void clear() {
            binding++;
            revision++;
            pts = -1;
            notified = null;
            latest = null;
            unknown = false;
            notifiedFull = false;
            hasNotified = false;
            config = -1;
            reference = -1;
            backend = -1;
        }

        boolean matches(int c, int r, int b) {
            return config == c && reference == r
                && backend == b;
        }

        /**
         * Valid geometry with a timestamp takes the first branch; anything else is treated as an
         * unknown viewport, which is shown as the full frame. For example, the first valid full
         * frame after bind has notified null and hasNotified false, so it yields Update(binding,
         * revision + 1).
         */
        Update output(CapturePresentation.Geometry next) {
            if (valid(next) && next.ptsUs >= 0) {
                // Timestamps must rise strictly; a repeat or an older frame is dropped without
                // changing any state.
                if (next.ptsUs <= pts) return null;
                pts = next.ptsUs;
                latest = next;
                unknown = false;
                // No change when the crop matches the last notified one, or when the last
                // notification was already full frame and this frame is full frame too.
                boolean unchanged = notified != null
                    && notified.sameViewport(next)
                    || hasNotified
                    && notifiedFull
                    && next.fullFrame();
                // Recorded even when unchanged, so the next comparison is against the newest
                // geometry.
                notified = next;
                if (unchanged) return null;
                hasNotified = true;
                notifiedFull = next.fullFrame();
                return new Update(binding, ++revision);
            }
            // Only the first invalid geometry in a row is handled; later ones return null until a
            // valid one arrives.
            if (unknown) return null;
            unknown = true;
            notified = null;
            latest = null;
            // Unknown is presented as full frame, so nothing new needs announcing if full frame
            // was the last thing notified.
            if (hasNotified && notifiedFull) return null;
            notifiedFull = true;
            hasNotified = true;
            return new Update(binding, ++revision);
        }

        CapturePresentation.Geometry latest(
            int c,
            int r,
            int b
        ) {
            // Geometry recorded under another binding is never returned.
            return matches(c, r, b) ? latest : null;
        }

        boolean current(Update update) {
            return update != null && update.binding == binding
                && update.revision == revision;
        }

        boolean unknown() {
            return unknown;
        }
    }

    /**
     * Long casts keep x + width from overflowing int before it is compared with the coded size.
     */
    private static boolean valid(
        CapturePresentation.Geometry geometry
    ) {
        return geometry != null && geometry.codedWidth > 0
            && geometry.codedHeight > 0 && geometry.x >= 0
            && geometry.y >= 0 && geometry.width > 0
            && geometry.height > 0
            && (long) geometry.x + geometry.width
            <= geometry.codedWidth
            && (long) geometry.y + geometry.height
            <= geometry.codedHeight;
    }

    /**
     * Returns null when any dimension is zero or negative. scale = min of the two view/region
     * ratios, so the whole region fits inside the view and is letterboxed. Example: view 1000x500,
     * coded 1920x1080, no crop gives scale 500/1080 ≈ 0.463, xScale ≈ 0.889, yScale = 1.0, xOffset
     * ≈ 55.6 and yOffset = 0.
     */
    static Fit fit(
        int viewWidth,
        int viewHeight,
        int codedWidth,
        int codedHeight,
        CapturePresentation.Geometry geometry
    ) {
        if (viewWidth <= 0 || viewHeight <= 0 || codedWidth <= 0
            || codedHeight <= 0) return null;
        int x;
        int y;
        int fitWidth;
        int fitHeight;
        if (valid(geometry)
            && geometry.codedWidth == codedWidth
            && geometry.codedHeight == codedHeight) {
            x = geometry.x;
            y = geometry.y;
            fitWidth = geometry.width;
            fitHeight = geometry.height;
        } else {
            x = 0;
            y = 0;
            fitWidth = codedWidth;
            fitHeight = codedHeight;
        }
        double scale =
            Math.min(
                (double) viewWidth / fitWidth,
                (double) viewHeight / fitHeight
            );
        double xScale = codedWidth * scale / viewWidth;
        double yScale = codedHeight * scale / viewHeight;
        // Centres the region and then shifts left by its scaled origin, so the crop rather than
        // the coded frame's corner lands in the centre.
        double xOffset =
            (viewWidth - fitWidth * scale) / 2.0
                - x * scale;
        double yOffset =
            (viewHeight - fitHeight * scale) / 2.0
                - y * scale;
        return new Fit(
            (float) xScale,
            (float) yScale,
            (float) xOffset,
            (float) yOffset,
            x,
            y,
            fitWidth,
            fitHeight,
            x != 0 || y != 0 || fitWidth != codedWidth
                || fitHeight != codedHeight
        );
    }
}
