/*
 * Shows the mirror room grid in a system overlay window instead of an activity and implements
 * MirrorRoomHost around it. The window is in one of three states: full display, a compact box that
 * can be dragged by a grip strip along its top, or docked into a home rectangle. A single
 * LayoutParams object holds size and position, and each state change ends in updateViewLayout. The
 * window stays non-focusable except after a successful identify. finish sets closing before it
 * removes the view, so the detach listener skips its own report, and most mutators return early
 * once closing is set.
 */
package com.evvevel.app;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class MirrorRoomOverlay implements MirrorRoomHost {
    /**
     * A themed wrapper over the application context, because the overlay has no activity to supply
     * a theme.
     */
    private final Context context;
    private final WindowManager windows;
    private final FrameLayout root;
    private final RoomGrid grid;
    private final FrameLayout grip;
    private final WindowManager.LayoutParams params;
    private final int gripHeight;
    private final int displayWidth;
    private final int displayHeight;
    /**
     * compactWidth is 48% of display width capped at 640dp; compactHeight is 16:9 of that plus the
     * grip, capped at 48% of height. On 1080x2400 at density 2.75 that gives width 518, grip 55
     * and height 291 + 55 = 346.
     */
    private final int compactWidth;
    private final int compactHeight;
    /**
     * Last docked bounds; homePane compares against it to skip redundant relayouts.
     */
    private final Rect homeArea = new Rect();
    /**
     * Compact origin saved when expanding and restored when shrinking, so a dragged position
     * survives full-screen.
     */
    private int compactX;
    private int compactY;
    /**
     * Raw finger position and window origin captured on ACTION_DOWN for the drag.
     */
    private float downX;
    private float downY;
    private int startX;
    private int startY;
    /**
     * True whenever the window fills the display or the home rectangle; the grip is hidden in that
     * state.
     */
    private boolean full;
    private boolean docked;
    /**
     * Set once by finish and never cleared.
     */
    private boolean closing;
    private MirrorRoomOverlay(Context host, boolean startCompact) {
        context = new ContextThemeWrapper(
            host.getApplicationContext(), R.style.AppTheme);
        windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics =
            new DisplayMetrics();
        // Real metrics include the system bars, so the full-size state covers the whole physical
        // display.
        windows.getDefaultDisplay().getRealMetrics(metrics);
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        gripHeight = Math.round(20f * metrics.density);
        compactWidth = Math.min(
            Math.round(displayWidth * .48f),
            Math.round(640f * metrics.density));
        compactHeight = Math.min(
            Math.round(compactWidth * 9f / 16f) + gripHeight,
            Math.round(displayHeight * .48f));
        params = new WindowManager.LayoutParams(
            compactWidth, compactHeight,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Initial compact origin is 24px from the right and 60px from the bottom, clamped at 0;
        // with the sizes above that is x 538, y 1994.
        params.x = Math.max(0, displayWidth - compactWidth - 24);
        params.y = Math.max(0, displayHeight - compactHeight - 60);
        params.preferredRefreshRate = UiRefreshRateHints.desired(
            context, windows.getDefaultDisplay());
        compactX = params.x;
        compactY = params.y;
        root = new FrameLayout(context);
        GradientDrawable panel =
            new GradientDrawable();
        panel.setColor(0xFF101923);
        panel.setCornerRadius(12f * metrics.density);
        root.setBackground(panel);
        root.setClipToOutline(true);
        grid = new RoomGrid(context, this);
        grid.setPreset(host.getSharedPreferences(
            "home", Context.MODE_PRIVATE).getString("receive_layout", "auto"));
        root.setFocusableInTouchMode(true);
        // The back key is consumed only during identification, the only time the window can take
        // focus.
        root.setOnKeyListener((view, code, event) ->
            identifying() && code == KeyEvent.KEYCODE_BACK);
        FrameLayout.LayoutParams content = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // In compact mode the grid sits below the grip by gripHeight.
        content.topMargin = gripHeight;
        root.addView(grid, content);
        grip = new FrameLayout(context);
        grip.setBackgroundColor(0xFF18324C);
        View handle = new View(context);
        handle.setBackgroundColor(0xFFFFFFFF);
        grip.addView(handle, new FrameLayout.LayoutParams(
            Math.round(28f * metrics.density),
            Math.max(2, Math.round(3f * metrics.density)),
            Gravity.CENTER));
        root.addView(grip, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, gripHeight));
        grid.attachScreenPicker(root);
        grip.setOnTouchListener((view, event) -> {
            // In full or docked mode the grip is hidden and drags are ignored.
            if (full) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getRawX(); downY = event.getRawY();
                // Moves are measured from these saved values rather than summed per event, so
                // rounding does not drift during a long drag.
                startX = params.x; startY = params.y;
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Clamped so the window stays on the display: x within 0..displayWidth-width. With
                // start 538, width 518 and a 600px drag right, 1138 becomes 562; the outer max(0)
                // wins if the window is wider than the display.
                params.x = Math.max(0, Math.min(
                    displayWidth - params.width, startX +
                        Math.round(event.getRawX() - downX)));
                params.y = Math.max(0, Math.min(
                    displayHeight - params.height, startY +
                        Math.round(event.getRawY() - downY)));
                windows.updateViewLayout(root, params);
                return true;
            }
            // Up and cancel are consumed to close the gesture; any other action is left unhandled.
            return event.getActionMasked() == MotionEvent.ACTION_UP ||
                event.getActionMasked() == MotionEvent.ACTION_CANCEL;
        });
        root.addOnAttachStateChangeListener(
            new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {}
                @Override public void onViewDetachedFromWindow(View view) {
                    // A detach not caused by finish is still reported to MirrorRoom; finish
                    // reports its own detach.
                    if (!closing) MirrorRoom.detached(MirrorRoomOverlay.this);
                }
            });
        // A full start fills the display and hides the grip, while compactX and compactY keep the
        // bottom-right defaults for a later shrink.
        if (!startCompact) {
            params.width = displayWidth;
            params.height = displayHeight;
            params.x = 0;
            params.y = 0;
            full = true;
            content.topMargin = 0;
            grid.setLayoutParams(content);
            grip.setVisibility(View.GONE);
        }
        grid.windowModeChanged();
        // The window is added only after its size, position and grid layout are final.
        windows.addView(root, params);
    }
    static MirrorRoomOverlay open(Context host, boolean compact) {
        // Throws instead of opening when the overlay permission is missing, so callers must handle
        // IllegalStateException.
        if (!Settings.canDrawOverlays(host))
            throw new IllegalStateException("OVERLAY_PERMISSION_REQUIRED");
        return new MirrorRoomOverlay(host, compact);
    }
    @Override public Context viewContext() { return context; }
    @Override public Context getApplicationContext() {
        return context.getApplicationContext();
    }
    @Override public boolean foreground() {
        // Foreground only while attached to the window manager and not closing.
        return !closing && root.isAttachedToWindow();
    }
    @Override public boolean isFinishing() { return closing; }
    @Override public boolean overlay() { return true; }
    @Override public boolean compact() { return !full; }
    @Override public boolean identifying() { return grid.identifying(); }
    @Override public JSONObject identityStatus() throws JSONException {
        return grid.identityStatus();
    }
    @Override public JSONObject identify(int number, long requestId)
        throws JSONException {
        JSONObject response = grid.identify(number, requestId);
        // Only a response with "ok" true makes the window focusable and requests focus, so the
        // back key reaches the root's key listener.
        if (response.optBoolean("ok")) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            windows.updateViewLayout(root, params);
            root.requestFocus();
        }
        return response;
    }
    @Override public boolean clearIdentity(
        long requestId, String epoch) {
        // The window turns non-focusable again only if the grid accepted the clear for this
        // request and epoch.
        if (!grid.clearIdentity(requestId, epoch)) return false;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windows.updateViewLayout(root, params);
        return true;
    }
    @Override public void smallWindow() {
        // While docked, the toggle undocks into compact and consumes the call; otherwise it flips
        // between full and compact.
        if (leaveHomePane()) return;
        setExpanded(!full);
        grid.windowModeChanged();
    }
    @Override public void bringToFront() {
        setExpanded(true);
        grid.windowModeChanged();
    }
    @Override public void focused(boolean focused) {
        // When docked, gaining focus spreads over the whole display without saving the compact
        // origin or changing full, and losing focus returns to the home rectangle.
        if (docked) {
            if (focused) {
                params.y = 0;
                params.x = 0;
                params.width = displayWidth;
                params.height = displayHeight;
                windows.updateViewLayout(root, params);
            } else showHomePane();
            return;
        }
        if (focused && !compact()) setExpanded(true);
    }
    private void setExpanded(boolean value) {
        // No-op when closing or already in the requested state, so the saved compact origin is not
        // overwritten by the full-screen origin 0,0.
        if (closing || full == value) return;
        if (value) {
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
        full = value;
        // The cast holds because the grid was added to the root FrameLayout.
        var content = (FrameLayout.LayoutParams) grid.getLayoutParams();
        content.topMargin = full ? 0 : gripHeight;
        grid.setLayoutParams(content);
        grip.setVisibility(full ? View.GONE : View.VISIBLE);
        windows.updateViewLayout(root, params);
    }
    /**
     * The preset is applied on every call, even when the bounds are unchanged. The window moves
     * into the bounds only when nothing is being identified or focused; otherwise docked is still
     * set and a later focused(false) shows the pane.
     */
    void homePane(Rect bounds, String preset) {
        if (closing) return;
        grid.setPreset(preset);
        if (docked && homeArea.equals(bounds)) return;
        homeArea.set(bounds);
        docked = true;
        if (!identifying() && grid.presentation.focused() == null)
            showHomePane();
    }
    /**
     * Marks full without saving the compact origin, so leaveHomePane's setExpanded(false) restores
     * the last compact position from before docking.
     */
    private void showHomePane() {
        params.x = homeArea.left;
        params.y = homeArea.top;
        params.width = homeArea.width();
        params.height = homeArea.height();
        full = true;
        var content = (FrameLayout.LayoutParams) grid.getLayoutParams();
        content.topMargin = 0;
        grid.setLayoutParams(content);
        grip.setVisibility(View.GONE);
        windows.updateViewLayout(root, params);
        grid.embedded(true);
    }
    boolean leaveHomePane() {
        // Returns false when not docked, letting smallWindow fall through to the full/compact
        // toggle.
        if (closing || !docked) return false;
        docked = false;
        grid.embedded(false);
        setExpanded(false);
        grid.windowModeChanged();
        return true;
    }
    @Override public void finish() {
        if (closing) return;
        // closing is set before dispose and removeView so the detach listener stays silent and
        // MirrorRoom.detached runs only once, from here.
        closing = true;
        grid.dispose();
        windows.removeView(root);
        MirrorRoom.detached(this);
    }
    @Override public void firstPicture(Object tile) {
        grid.firstPicture(tile);
    }
    @Override public void addSlot(Object tile) { grid.add(tile); }
    @Override public void removeSlot(Object tile) { grid.remove(tile); }
    @Override public void configureTile(
        Object tile, FrameLayout content, View surface, Runnable focus) {
        grid.configureTile(tile, content, surface, focus, false, true, null);
    }
    @Override public void configureTile(
        Object tile, FrameLayout content, View surface, Runnable focus,
        boolean animateFocus, boolean acceptInput,
        Consumer<Boolean> readyChanged) {
        grid.configureTile(tile, content, surface, focus, animateFocus,
            acceptInput, readyChanged);
    }
    @Override public JSONObject tileSnapshot(Object tile)
        throws JSONException { return grid.snapshot(tile); }
    @Override public boolean debugClick(Object tile, String kind) {
        return grid.click(tile, kind);
    }
    @Override public boolean isFocused(Object tile) {
        // Compares by reference against the grid's focused tile.
        return grid.presentation.focused() == tile;
    }
}
