/*
 * Shows the mirror room grid in a full-screen activity and implements MirrorRoomHost by forwarding
 * tile, identity and snapshot calls to an ActivityGrid. A ReceiverSmallWindow handles the compact
 * and picture-in-picture states. onCreate builds the grid from the saved layout preset, places it
 * in a FrameLayout root and registers with MirrorRoom, and onDestroy undoes this in roughly
 * reverse order. The lifecycle callbacks keep the foreground flag and the small-window
 * configuration in step with whether the grid holds any tiles. Entry points that enter the small
 * window call presentationChanged first, so the small window gets the grid's current aspect.
 */
package com.evvevel.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class MirrorRoomActivity extends ComponentActivity implements MirrorRoomHost {
    /**
     * Intent extra, read once in onCreate; when true, the small window is entered on the first
     * window focus that finds at least one tile.
     */
    static final String START_COMPACT =
        "com.zalnevia.muplex.RECEIVER_GRID_COMPACT";
    /**
     * Created at field initialisation with this activity as its host; closed in onDestroy.
     */
    private final ReceiverSmallWindow smallWindow =
        new ReceiverSmallWindow(this);
    private ActivityGrid grid;
    private boolean startCompact;
    /**
     * True between onResume and onPause; foreground() ORs it with the small window's
     * preservesPlayback.
     */
    private boolean foreground;
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Back first lets LiveToolsPanel dismiss itself, and only when that reports nothing
        // dismissed does it fall through to background playback, so the activity is never finished
        // by back from here.
        getOnBackPressedDispatcher().addCallback(this,
            new OnBackPressedCallback(true) {
                @Override public void handleOnBackPressed() {
                    if (!LiveToolsPanel.dismiss(MirrorRoomActivity.this))
                        backgroundPlayback();
                }
            });
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
        startCompact = getIntent().getBooleanExtra(START_COMPACT, false);
        grid = new ActivityGrid();
        // Same preferences file, key and "auto" fallback as MirrorRoomOverlay, so both hosts start
        // with the same layout preset.
        grid.setPreset(getSharedPreferences("home", MODE_PRIVATE)
            .getString("receive_layout", "auto"));
        var root = new FrameLayout(this);
        root.addView(grid, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        grid.attachScreenPicker(root);
        setContentView(root);
        // Registration comes last, once grid and content view exist; addSlot, configureTile and
        // the other forwarders dereference grid without a null check.
        MirrorRoom.attach(this);
    }
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UiRefreshRateHints.apply(this);
        // Running grid transitions are cancelled before refresh-rate hints, text and presentation
        // are recomputed for the new configuration.
        grid.cancelTransitions();
        FlexGoText.refresh(grid);
        grid.updatePresentation(false);
    }
    @Override protected void onResume() {
        super.onResume();
        // The small window is told the host resumed before it is reconfigured; the second argument
        // to configure is whether the grid has any tiles.
        smallWindow.hostResumed();
        UiRefreshRateHints.apply(this);
        foreground = true;
        smallWindow.configure(grid, grid.getChildCount() > 0);
    }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // One-shot: the compact start waits for window focus and at least one tile, and the flag
        // is cleared before entering so it cannot fire again.
        if (!hasFocus || !startCompact || grid == null ||
            grid.getChildCount() <= 0) return;
        startCompact = false;
        smallWindow.enter(grid, true, false);
    }
    @Override protected void onPause() {
        // Refresh-rate hints are cleared and the foreground flag dropped before super.onPause.
        UiRefreshRateHints.clear(this);
        foreground = false;
        grid.hideControls();
        super.onPause();
    }
    @Override public void onRequestPermissionsResult(
        int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        LiveToolsPanel.permissionResult(this, request);
    }
    @Override protected void onDestroy() {
        // The panel is torn down first, then the small window, then the grid, and MirrorRoom is
        // told of the detach last, before super.onDestroy.
        LiveToolsPanel.destroyed(this);
        smallWindow.close();
        grid.dispose();
        MirrorRoom.detached(this);
        super.onDestroy();
    }
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving via home or recents refreshes the aspect, then enters the small window with the
        // third argument true, unlike the back and focus-start paths, which pass false.
        presentationChanged();
        smallWindow.enter(grid, grid.getChildCount() > 0, true);
    }
    @Override public void onPictureInPictureModeChanged(
        boolean value, Configuration configuration) {
        super.onPictureInPictureModeChanged(value, configuration);
        // Picture-in-picture changes are passed to the small window and the application, then
        // controls are hidden and the grid relays out for the new window mode.
        smallWindow.nativeModeChanged(value);
        FlexGoApplication.pictureInPicture(this, value);
        grid.hideControls();
        grid.windowModeChanged();
    }
    private void backgroundPlayback() {
        // Back does nothing more while identification is active, or when grid.showAll() returns
        // true, which consumes this press.
        if (identifying() || grid.showAll()) return;
        presentationChanged();
        // If the small window cannot be entered, the task is moved to the back instead of
        // finishing the activity.
        if (!smallWindow.enter(grid, grid.getChildCount() > 0, false))
            moveTaskToBack(true);
    }
    @Override public boolean foreground() {
        // Playback counts as foreground while the activity is resumed or while the small window
        // keeps playback alive.
        return foreground || smallWindow.preservesPlayback();
    }
    @Override public boolean identifying() {
        // Null-checked because it can be asked before onCreate has built the grid; identityStatus
        // and identify have no such check.
        return grid != null && grid.identifying();
    }
    @Override public JSONObject identityStatus()
        throws JSONException {
        return grid.identityStatus();
    }
    @Override public JSONObject identify(int number, long requestId)
        throws JSONException {
        return grid.identify(number, requestId);
    }
    @Override public boolean clearIdentity(
        long requestId, String epoch) {
        return grid != null && grid.clearIdentity(requestId, epoch);
    }
    @Override public void addSlot(Object tileOwner) {
        grid.add(tileOwner);
        // A tile was just added, so the small window is configured as having content without
        // counting children.
        smallWindow.configure(grid, true);
    }
    @Override public void removeSlot(Object tileOwner) {
        if (grid == null) return;
        grid.remove(tileOwner);
        // Reconfigured with the count that remains after removal; a null grid makes removal a
        // no-op.
        smallWindow.configure(grid, grid.getChildCount() > 0);
    }
    @Override public void configureTile(
        Object tileOwner, FrameLayout body, View content, Runnable focus) {
        // The short form supplies the defaults used by MirrorRoomOverlay too: no focus animation,
        // input accepted, no ready callback.
        grid.configureTile(tileOwner, body, content, focus, false, true, null);
    }
    @Override public void configureTile(
        Object tileOwner, FrameLayout body, View content, Runnable focus,
        boolean animate, boolean accept, Consumer<Boolean> ready) {
        grid.configureTile(tileOwner, body, content, focus, animate, accept, ready);
    }
    @Override public JSONObject tileSnapshot(Object tileOwner)
        throws JSONException {
        return grid.snapshot(tileOwner);
    }
    @Override public boolean debugClick(Object tileOwner, String kind) {
        return grid.click(tileOwner, kind);
    }
    @Override public boolean isFocused(Object tileOwner) {
        // Compares by reference against the grid's focused tile.
        return grid.presentation.focused() == tileOwner;
    }
    private boolean motionEnabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }
    @Override public boolean overlay() {
        return smallWindow.overlay();
    }
    @Override public boolean compact() {
        return smallWindow.active();
    }
    /**
     * Toggles: an overlay small window is expanded, otherwise the small window is entered, and the
     * grid then relays out for the new mode.
     */
    @Override public void smallWindow() {
        presentationChanged();
        if (smallWindow.overlay()) smallWindow.expand();
        else smallWindow.enter(grid, grid.getChildCount() > 0, false);
        grid.windowModeChanged();
    }
    @Override public void bringToFront() {
        smallWindow.expand();
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing instance of this activity forward
        // rather than stacking a new one.
        startActivity(new Intent(this, MirrorRoomActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        grid.windowModeChanged();
    }
    @Override public Context viewContext() { return this; }
    /**
     * Focus gained or lost is handled the same way, by refreshing the small window's presentation.
     */
    @Override public void focused(boolean focused) { presentationChanged(); }
    @Override public void presentationChanged() {
        if (grid == null) return;
        // The grid's two aspect values go to the small window before configure, so it sizes itself
        // to the current content.
        int[] aspect = grid.smallWindowAspect();
        smallWindow.contentAspect(aspect[0], aspect[1]);
        smallWindow.configure(grid, grid.getChildCount() > 0);
    }
    private final class ActivityGrid extends RoomGrid {
        /**
         * Passes the activity twice, as the context and as the MirrorRoomHost, matching how
         * MirrorRoomOverlay passes its context and itself.
         */
        ActivityGrid() { super(MirrorRoomActivity.this, MirrorRoomActivity.this); }
    }
}
