/*
 * Hosts the receiver room inside the main activity by adding a container with the tile grid to the
 * content view. place() sizes the container either to the home bounds given by the activity or to
 * the whole window when only media should show. Mode, configuration, focus and resume events all
 * end in place(). Presentation changes send the grid's aspect and tile count to the small window.
 * leave() and bringToFront() switch between the inline view and the small window, and finish()
 * tears everything down once.
 */
package com.evvevel.app;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class InlineReceiverRoom implements MirrorRoomHost {
    private final MainActivity owner;
    private final FrameLayout parent;
    private final FrameLayout container;
    private final RoomGrid grid;
    private final ReceiverSmallWindow small;
    private final Rect homeBounds = new Rect();
    /**
     * preparingSmallWindow is set just before entering the small window so place() already lays
     * out media-only; finished turns finish() and bringToFront() into no-ops afterwards.
     */
    private boolean finished, preparingSmallWindow;

    InlineReceiverRoom(MainActivity owner) {
        this.owner = owner;
        small = new ReceiverSmallWindow(owner);
        parent = owner.findViewById(android.R.id.content);
        container = new FrameLayout(owner);
        container.setBackgroundColor(0xff0c1d31);
        grid = new RoomGrid(owner, this);
        container.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        grid.setPreset(owner.receiveLayout());
        // The container fills the content view until homeBounds() supplies a rectangle; the
        // screen-on flag is added here.
        parent.addView(container, new FrameLayout.LayoutParams(-1, -1));
        owner.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void homeBounds(int left, int top, int width, int height) {
        // Rect takes right and bottom, so width and height are added to the origin; a zero or
        // negative size gives an empty rect, which place() treats as full size.
        homeBounds.set(left, top, left + width, top + height);
        place();
    }
    void layoutPreset(String value) { grid.setPreset(value); }

    private void place() {
        FrameLayout.LayoutParams next = new FrameLayout.LayoutParams(-1, -1);
        // The grid is embedded and the underlay shown only outside media-only mode and only when
        // home bounds exist.
        boolean mediaOnly = preparingSmallWindow || small.active()
                || owner.isInPictureInPictureMode()
                || grid.presentation.focused() != null || identifying();
        grid.embedded(!mediaOnly && !homeBounds.isEmpty());
        owner.showReceiverUnderlay(!mediaOnly);
        if (mediaOnly || homeBounds.isEmpty()) {
            // In picture-in-picture on API 30 and later the container takes the current window
            // bounds; otherwise it stays match-parent (-1).
            if (owner.isInPictureInPictureMode()
                    && Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.R) {
                Rect window = owner.getWindowManager()
                        .getCurrentWindowMetrics().getBounds();
                if (!window.isEmpty()) {
                    next.width = window.width();
                    next.height = window.height();
                }
            }
        } else {
            next.width = homeBounds.width();
            next.height = homeBounds.height();
            next.gravity = Gravity.TOP | Gravity.LEFT;
            next.leftMargin = homeBounds.left;
            next.topMargin = homeBounds.top;
        }
        FrameLayout.LayoutParams old = (FrameLayout.LayoutParams)
                container.getLayoutParams();
        // New params are applied only when the container is attached here and width, height or a
        // margin differs, so repeated calls with unchanged bounds request no layout; gravity is
        // not compared.
        if (container.getParent() == parent && old != null
                && (old.width != next.width
                || old.height != next.height
                || old.leftMargin != next.leftMargin
                || old.topMargin != next.topMargin)) {
            container.setLayoutParams(next);
        }
    }

    void mode(boolean native_mode) {
        preparingSmallWindow = false;
        small.nativeModeChanged(native_mode);
        grid.hideControls();
        grid.windowModeChanged();
        place();
    }

    void configurationChanged() {
        grid.cancelTransitions();
        place();
        FlexGoText.refresh(grid);
        grid.updatePresentation(false);
    }

    void leave(boolean automatic) {
        // The aspect is sent first and the media-only layout applied before entry; if the small
        // window cannot be entered the flag is undone, and a user-initiated leave moves the task
        // to the back instead.
        presentationChanged();
        preparingSmallWindow = true;
        place();
        boolean entered = small.enter(container,
                grid.getChildCount() > 0, automatic);
        if (!entered) {
            preparingSmallWindow = false;
            place();
            if (!automatic) owner.moveTaskToBack(true);
        }
    }

    void pause() { grid.hideControls(); }
    void resume() {
        small.hostResumed();
        // The preparing flag is kept only while the small window still holds playback.
        if (!small.preservesPlayback()) preparingSmallWindow = false;
        place();
    }

    boolean mediaOnly() {
        // Unlike place(), this uses preservesPlayback() rather than active() and leaves
        // picture-in-picture out.
        return preparingSmallWindow || small.preservesPlayback()
                || grid.presentation.focused() != null
                || identifying();
    }

    @Override public Context viewContext() { return owner; }
    @Override public Context getApplicationContext() {
        return owner.getApplicationContext();
    }
    @Override public boolean foreground() {
        // Stays in the foreground while the small window keeps playback going, even without window
        // focus.
        return owner.hasWindowFocus() || small.preservesPlayback();
    }
    @Override public boolean isFinishing() {
        return finished || owner.isFinishing();
    }
    @Override public boolean overlay() { return small.overlay(); }
    @Override public boolean compact() { return small.active(); }
    @Override public boolean identifying() { return grid.identifying(); }
    @Override public JSONObject identityStatus() throws JSONException {
        return grid.identityStatus();
    }
    @Override public JSONObject identify(int number, long requestId)
            throws JSONException {
        return grid.identify(number, requestId);
    }
    @Override public boolean clearIdentity(long requestId, String epoch) {
        return grid.clearIdentity(requestId, epoch);
    }
    @Override public void smallWindow() {
        // Toggles: an active small window is brought back inline, otherwise the room leaves to it.
        if (small.active()) {
            bringToFront();
        } else {
            leave(false);
        }
    }
    @Override public void bringToFront() {
        if (finished) return;
        preparingSmallWindow = false;
        small.expand();
        // The container is re-attached when it has no parent before it is raised and laid out.
        if (container.getParent() == null) {
            parent.addView(container, new FrameLayout.LayoutParams(-1, -1));
        }
        container.bringToFront();
        place();
        grid.windowModeChanged();
        presentationChanged();
    }
    @Override public void focused(boolean value) {
        place();
        presentationChanged();
    }

    @Override public void presentationChanged() {
        int[] aspect = grid.smallWindowAspect();
        small.contentAspect(aspect[0], aspect[1]);
        small.configure(container, grid.getChildCount() > 0);
    }
    @Override public void firstPicture(Object video) {
        grid.firstPicture(video);
    }
    @Override public void addSlot(Object slot) {
        grid.add(slot);
        presentationChanged();
    }
    @Override public void removeSlot(Object slot) {
        grid.remove(slot);
        presentationChanged();
    }
    @Override public void configureTile(
            Object id, FrameLayout tile, View surface, Runnable close) {
        // Shorthand for a non-fullscreen tile with controls and no playback callback.
        grid.configureTile(id, tile, surface, close, false, true, null);
    }
    @Override public void configureTile(
            Object id, FrameLayout tile, View surface, Runnable close,
            boolean fullscreen, boolean controls,
            Consumer<Boolean> playback) {
        grid.configureTile(id, tile, surface, close,
                fullscreen, controls, playback);
    }
    @Override public JSONObject tileSnapshot(Object id)
            throws JSONException {
        return grid.snapshot(id);
    }
    @Override public boolean debugClick(Object id, String action) {
        return grid.click(id, action);
    }
    @Override public boolean isFocused(Object id) {
        return grid.presentation.focused() == id;
    }
    @Override public void finish() {
        if (finished) return;
        finished = true;
        // Read before closing the small window, because the activity is finished at the end only
        // if it was in picture-in-picture and is not already finishing.
        boolean wasPictureInPicture = owner.isInPictureInPictureMode();
        small.close();
        grid.dispose();
        // Removed from whichever parent holds it, not only the content view.
        if (container.getParent() instanceof ViewGroup group) {
            group.removeView(container);
        }
        owner.inlineRoomClosed(this);
        MirrorRoom.detached(this);
        if (wasPictureInPicture && !owner.isFinishing()) {
            owner.finish();
        }
    }
    void back() {
        // Back is ignored while identifying, and the room is left only when grid.showAll() returns
        // false.
        if (identifying()) return;
        if (!grid.showAll()) leave(false);
    }
}
