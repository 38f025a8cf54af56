/*
 * Declares what a room grid needs from the window that hosts it, implemented here by
 * MirrorRoomActivity and MirrorRoomOverlay. getApplicationContext, isFinishing and finish have the
 * same signatures as Activity methods, so the activity gets them by inheritance while the overlay
 * writes its own. Tile, identity and window-mode calls are forwarded to each host's grid.
 */
package com.evvevel.app;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

interface MirrorRoomHost {
    Context viewContext();
    Context getApplicationContext();
    boolean foreground();
    boolean isFinishing();
    boolean compact();
    boolean identifying();
    JSONObject identityStatus() throws JSONException;
    JSONObject identify(int number, long requestId) throws JSONException;
    boolean clearIdentity(long requestId, String epoch);
    void addSlot(Object tile);
    void removeSlot(Object tile);
    void configureTile(
        Object tile, FrameLayout content, View surface, Runnable focus);
    /**
     * The default long form drops the animation, input and ready arguments and calls the short
     * form; both shown hosts override it.
     */
    default void configureTile(
        Object tile, FrameLayout content, View surface, Runnable focus,
        boolean animateFocus, boolean acceptInput,
        Consumer<Boolean> readyChanged) {
        configureTile(tile, content, surface, focus);
    }
    /**
     * No-op defaults; the overlay overrides firstPicture and the activity overrides
     * presentationChanged.
     */
    default void firstPicture(Object tile) {}
    default void presentationChanged() {}
    JSONObject tileSnapshot(Object tile) throws JSONException;
    boolean debugClick(Object tile, String kind);
    boolean isFocused(Object tile);
    boolean overlay();
    void smallWindow();
    void bringToFront();
    void finish();
    void focused(boolean focused);
}
