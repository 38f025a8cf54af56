/*
 * Draws one chosen child, the picture, in one of three ways: unchanged, clipped to a rectangle
 * given in fractions of this frame's size, or painted over in black while waiting for file
 * geometry or playback. setWallClip validates and stores the fractions, and drawChild scales them
 * by the current width and height on each draw, so a resize needs no recomputation. Other children
 * always draw normally.
 */
package com.evvevel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

final class WallClipFrame extends FrameLayout {
    private final RectF clip = new RectF();
    private View picture;
    private boolean clipPicture;
    private boolean awaitingFileGeometry;
    private boolean awaitingPlayback;

    WallClipFrame(Context context) {
        super(context);
    }

    /**
     * Null clears the picture; a non-null view must already be a child of this frame.
     */
    void setPicture(View child) {
        if (child != null && child.getParent() != this) {
            throw new IllegalArgumentException("picture must already be a direct child");
        }
        if (picture == child) {
            return;
        }
        picture = child;
        invalidate();
    }

    /**
     * This also ends a cover started by coverUntilFileGeometry. A slack of about 1e-9 absorbs
     * rounding error before the rectangle is clamped into 0..1: a right edge of 1.0000000005
     * passes and is stored as 1. Enabling with a null rect leaves an empty clip, so the picture is
     * fully hidden.
     */
    void setWallClip(boolean enabled, WallLayout.Rect rect) {
        awaitingFileGeometry = false;
        clipPicture = enabled;
        if (enabled && rect != null) {
            double left = rect.x;
            double top = rect.y;
            double right = rect.right();
            double bottom = rect.bottom();
            if (left < -1.0e-9
                    || top < -1.0e-9
                    || right > 1.000000001d
                    || bottom > 1.000000001d
                    || right <= left
                    || bottom <= top) {
                throw new IllegalArgumentException("clip outside viewport");
            }
            clip.set(
                    (float) Math.max(0d, left),
                    (float) Math.max(0d, top),
                    (float) Math.min(1d, right),
                    (float) Math.min(1d, bottom));
        } else {
            clip.setEmpty();
        }
        // The black background is set only when enabling and is not undone on disable, so the area
        // outside the clip shows black.
        if (enabled) {
            setBackgroundColor(0xFF000000);
        }
        invalidate();
    }

    void coverUntilFileGeometry() {
        awaitingFileGeometry = true;
        invalidate();
    }

    void setAwaitingPlayback(boolean awaiting) {
        if (awaitingPlayback == awaiting) {
            return;
        }
        awaitingPlayback = awaiting;
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The picture is still drawn, then black fills the whole canvas, covering it and any
        // children drawn before it. This check wins over clipping.
        if ((awaitingFileGeometry || awaitingPlayback) && child == picture) {
            boolean result = super.drawChild(canvas, child, drawingTime);
            canvas.drawColor(0xFF000000);
            return result;
        }
        if (!clipPicture || child != picture) {
            return super.drawChild(canvas, child, drawingTime);
        }
        // Restoring in finally keeps the clip from reaching later children even if drawing throws.
        // Example: clip.left 0.25 on an 800-pixel-wide frame clips at x = 200.
        int state = canvas.save();
        try {
            canvas.clipRect(
                    clip.left * getWidth(),
                    clip.top * getHeight(),
                    clip.right * getWidth(),
                    clip.bottom * getHeight());
            return super.drawChild(canvas, child, drawingTime);
        } finally {
            canvas.restoreToCount(state);
        }
    }
}
