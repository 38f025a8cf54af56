/*
 * Builds a system overlay window whose compact size follows a media aspect ratio, with a thin
 * header for dragging and a body that shows a spinner until content() swaps in a view. The
 * constructor measures the display, derives the compact size and corner position, wires the
 * header's touch listener and attaches the root last. Dragging and expanded() both edit the one
 * shared params object and push it with updateViewLayout. expanded() saves the dragged position
 * before going full-display, so collapsing returns there. After close(), expanded() does nothing
 * and content() throws.
 */
package com.evvevel.app;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Movable overlay window with a drag header; it can be expanded to cover the
 * whole display and restored to its compact position.
 */
final class ReceiverWindow {
    private final WindowManager windows;
    private final FrameLayout root;
    private final FrameLayout body;
    private final WindowManager.LayoutParams params;
    private final int displayWidth;
    private final int displayHeight;
    private final int compactWidth;
    private final int compactHeight;
    private float downX;
    private float downY;
    private int startX;
    private int startY;
    private int compactX;
    private int compactY;
    private boolean expanded;
    private boolean closed;

    /**
     * Without media dimensions the window assumes a 16:9 picture.
     */
    ReceiverWindow(Context context) {
        this(context, 16, 9);
    }

    ReceiverWindow(Context context, int mediaWidth, int mediaHeight) {
        // Checked before any window work, so without the overlay permission nothing is created or
        // attached.
        if (!Settings.canDrawOverlays(context)) throw new IllegalStateException("OVERLAY_PERMISSION_REQUIRED");
        windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windows.getDefaultDisplay().getRealMetrics(metrics);
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        int caption = Math.round(metrics.density * 20f);
        int requestedWidth = Math.min(
                Math.round(displayWidth * 0.48f), Math.round(metrics.density * 640f));
        // A zero or negative width or height falls back to 16:9 instead of dividing by zero or
        // producing a negative ratio.
        double mediaAspect = mediaWidth > 0 && mediaHeight > 0
                ? mediaWidth / (double) mediaHeight : 16d / 9d;
        int maximumHeight = Math.max(1,
                Math.round(displayHeight * 0.48f) - caption);
        // Width is capped at 48% of the display or 640 dp, and height at 48% of the display minus
        // the header; width is then recomputed from the capped height. Example at density 2 on a
        // 2400x1080 display: caption 40 and requested width 1152; the 16:9 height of 648 is capped
        // to 478, so width becomes round(478 x 16/9) = 850 and the window is 850x518.
        int contentHeight = Math.max(1, Math.min(
                (int) Math.round(requestedWidth / mediaAspect), maximumHeight));
        int contentWidth = Math.max(1, Math.min(
                requestedWidth, (int) Math.round(contentHeight * mediaAspect)));
        compactWidth = contentWidth;
        compactHeight = contentHeight + caption;
        params = new WindowManager.LayoutParams(
                compactWidth,
                compactHeight,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Starts near the bottom-right corner, 24 px from the right and 60 px from the bottom,
        // clamped to 0 when the window is wider or taller than that space.
        params.x = Math.max(0, displayWidth - compactWidth - 24);
        params.y = Math.max(0, displayHeight - compactHeight - 60);
        compactX = params.x;
        compactY = params.y;
        params.preferredRefreshRate = UiRefreshRateHints.desired(
                context, windows.getDefaultDisplay());
        root = new FrameLayout(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF101923);
        background.setCornerRadius(metrics.density * 12f);
        root.setBackground(background);
        // Clipping to the rounded background keeps the header and content inside the corners.
        root.setClipToOutline(true);
        body = new FrameLayout(context);
        FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Content sits below the drag header.
        bodyParams.topMargin = caption;
        root.addView(body, bodyParams);
        FrameLayout header = new FrameLayout(context);
        header.setBackgroundColor(0xFF18324C);
        ProgressBar progress = new ProgressBar(context);
        int size = Math.round(28f * metrics.density);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                size, size, Gravity.CENTER);
        // The spinner is the body's first child; content() removes it with removeAllViews.
        body.addView(progress, progressParams);
        View dragHandle = new View(context);
        dragHandle.setBackgroundColor(0xFFFFFFFF);
        int handleWidth = Math.round(28f * metrics.density);
        int handleHeight = Math.max(2, Math.round(3f * metrics.density));
        FrameLayout.LayoutParams handleParams = new FrameLayout.LayoutParams(
                handleWidth, handleHeight, Gravity.CENTER);
        header.addView(dragHandle, handleParams);
        // The header fills exactly the caption height that the body leaves free through its top
        // margin.
        root.addView(header, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, caption));
        header.setOnTouchListener((ignored, event) -> {
            // While expanded, the header ignores touches, so a full-display window cannot be
            // dragged.
            if (expanded) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Raw screen coordinates are used because the header moves with the window, which
                // would shift view-relative positions during the drag.
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Each move offsets the origin saved at ACTION_DOWN and clamps it so the whole
                // window stays on the display; with width 850 on a 2400-wide display, x stays
                // between 0 and 1550.
                params.x = Math.max(0, Math.min(
                        displayWidth - params.width,
                        startX + Math.round(event.getRawX() - downX)));
                params.y = Math.max(0, Math.min(
                        displayHeight - params.height,
                        startY + Math.round(event.getRawY() - downY)));
                windows.updateViewLayout(root, params);
                return true;
            }
            // Up and cancel are consumed to finish the gesture; other actions are not.
            return event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL;
        });
        windows.addView(root, params);
    }

    boolean visible() {
        return !closed && root.isAttachedToWindow();
    }

    boolean compact() {
        return !expanded;
    }

    void expanded(boolean desired) {
        // Repeating the current state is ignored, which also keeps a second expand from
        // overwriting the saved compact position with 0,0.
        if (closed || expanded == desired) return;
        if (desired) {
            compactX = params.x;
            compactY = params.y;
            params.width = displayWidth;
            params.height = displayHeight;
            params.x = 0;
            params.y = 0;
        } else {
            params.width = compactWidth;
            params.height = compactHeight;
            params.x = compactX;
            params.y = compactY;
        }
        expanded = desired;
        windows.updateViewLayout(root, params);
    }

    void content(View view) {
        if (closed) throw new IllegalStateException("WINDOW_CLOSED");
        body.removeAllViews();
        body.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    void close() {
        if (closed) return;
        closed = true;
        // The closed flag keeps removeView from running twice on the same root.
        windows.removeView(root);
    }
}
