/*
 * Launches media for a request inside a ReceiverWindow, with a fullscreen activity as the
 * fallback. open creates the window, parks it in pending under the request id, and starts this
 * activity carrying that id; onCreate claims the window or else finishes at once. If the window is
 * not claimed within 5 s, or the launch throws, the window is closed and openFullscreen takes
 * over. Lifecycle steps go into a bounded trace that lifecycle returns.
 */
package com.evvevel.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Receiver activity hosted in a small ReceiverWindow, falling back to fullscreen when that is unavailable. */
public final class ReceiverMediaActivity438 extends MediaContentActivity {
    private static final String WINDOW_ID = "flexgo.receiver.window438";
    /**
     * Windows created by open wait here under their request id until onCreate claims one or the
     * timeout removes it.
     */
    private static final HashMap<Long, ReceiverWindow> pending = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ArrayList<JSONObject> events = new ArrayList<>();
    private ReceiverWindow window;

    /**
     * Keeps at most the last 12 events by dropping the oldest before each append.
     */
    private static synchronized void trace(String event, long id, boolean visible, String detail) {
        try {
            if (events.size() >= 12) events.remove(0);
            events.add(new JSONObject().put("phase", event).put("request_id", id)
                    .put("visible", visible).put("detail", detail)
                    .put("at_ms", SystemClock.elapsedRealtime()));
        } catch (JSONException ignored) {}
    }

    static synchronized JSONArray lifecycle() {
        return new JSONArray(events);
    }
    private long windowId() {
        return getIntent() == null ? 0L : getIntent().getLongExtra(WINDOW_ID, 0L);
    }

    static void open(final Context context, final Uri uri, final String kind, final long requestId) {
        final ReceiverWindow bridge;
        try {
            bridge = new ReceiverWindow(context);
        } catch (RuntimeException failed) {
            openFullscreen(context, uri, kind, requestId);
            return;
        }
        pending.put(requestId, bridge);
        trace("OPEN", requestId, bridge.visible(), "pending=" + pending.size());
        try {
            context.startActivity(MediaContentActivity.createRelayLocalIntent(context, uri, kind, requestId)
                    .setClass(context, ReceiverMediaActivity438.class)
                    .putExtra(WINDOW_ID, requestId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            MAIN.postDelayed(() -> {
                // The identity check turns the timeout into a no-op once onCreate has claimed the
                // window or a later open has replaced it under the same id.
                if (pending.get(requestId) != bridge) return;
                pending.remove(requestId);
                bridge.close();
                openFullscreen(context, uri, kind, requestId);
            }, 5_000L);
        } catch (RuntimeException failed) {
            pending.remove(requestId);
            bridge.close();
            openFullscreen(context, uri, kind, requestId);
        }
    }

    private static void openFullscreen(Context context, Uri uri, String kind, long requestId) {
        // Nothing is launched once the application has stopped or the server no longer has this
        // request pending.
        if (FlexGoApplication.stopped() || !RelayControlServer.localDispatchPending(requestId)) return;
        trace("FULLSCREEN_FALLBACK", requestId, false, "small window unavailable");
        try {
            context.startActivity(MediaContentActivity.createRelayLocalIntent(context, uri, kind, requestId)
                    .putExtra("com.zalnevia.muplex.AUTOMATIC_WINDOW", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // A successful startActivity call does not show that the activity appeared, so a
            // request still pending after 4 s is reported as not started.
            MAIN.postDelayed(() -> {
                if (RelayControlServer.localDispatchPending(requestId)) {
                    RelayControlServer.localStartFailed(requestId, "BACKGROUND_ACTIVITY_NOT_STARTED");
                }
            }, 4_000L);
        } catch (RuntimeException denied) {
            RelayControlServer.localStartFailed(requestId, "ACTIVITY_LAUNCH_FAILED");
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        long id = getIntent() == null ? 0L : getIntent().getLongExtra(WINDOW_ID, 0L);
        // Removing the window from pending is what disarms the 5 s fallback set up in open.
        window = pending.remove(id);
        trace("CREATE", id, window != null, "restored=" + (state != null)
                + ",uri=" + (getIntent() != null && getIntent().getData() != null));
        // Without a window the activity is not wanted. Its intent is replaced by a bare one with
        // no URI or extras before super.onCreate, and then the activity finishes.
        if (window == null) {
            setIntent(new Intent(this, ReceiverMediaActivity438.class));
            super.onCreate(null);
            finish();
            return;
        }
        super.onCreate(state);
        trace("CREATED", id, keepsVisiblePresentation(), "finishing=" + isFinishing());
    }
    /**
     * Content goes into the window when one is attached; otherwise the activity's own view is
     * used.
     */
    @Override public void setContentView(View view) {
        if (window != null) window.content(view); else super.setContentView(view);
    }
    @Override protected boolean keepsVisiblePresentation() { return window != null && window.visible(); }
    @Override protected boolean isReceiverSmallWindow() {
        return window != null ? window.compact() : super.isReceiverSmallWindow();
    }

    @Override protected void restoreReceivingPresentation() {
        if (window != null) window.expanded(true);
        super.restoreReceivingPresentation();
        updateToggle();
    }

    @Override protected boolean enterReceiverSmallWindow(boolean explicit) {
        if (window == null) return super.enterReceiverSmallWindow(explicit);
        // An explicit request passes false to expanded; otherwise the current compact() result is
        // passed.
        window.expanded(!explicit && window.compact());
        updateToggle();
        // A compact window sends the task to the back; an expanded one raises it.
        if (window.compact()) moveTaskToBack(true);
        else raiseReceiverTask();
        return true;
    }

    @Override protected void onResume() {
        super.onResume();
        trace("RESUME", windowId(), keepsVisiblePresentation(), "finishing=" + isFinishing());
        if (window != null && window.compact()) {
            // Posting defers the move until after resume completes, and the move only happens if
            // the window is still visible and compact by then.
            MAIN.post(() -> {
                if (!isFinishing() && window.visible() && window.compact()) {
                    trace("TASK_BACK", windowId(), true, "returned=" + moveTaskToBack(true));
                }
            });
        }
    }

    @Override protected void onPause() {
        trace("PAUSE", windowId(), keepsVisiblePresentation(), "finishing=" + isFinishing());
        super.onPause();
    }

    @Override public void finish() {
        // Frame 1 of the stack trace is the direct caller of finish, and it is recorded in the
        // trace.
        StackTraceElement[] frames = new Throwable().getStackTrace();
        trace("FINISH", windowId(), keepsVisiblePresentation(),
                frames.length > 1 ? frames[1].toString() : "UNKNOWN");
        super.finish();
    }

    @Override protected void onDestroy() {
        trace("DESTROY", windowId(), keepsVisiblePresentation(),
                "finishing=" + isFinishing() + ",config=" + isChangingConfigurations());
        // The window is closed in finally, so it is released even if the parent's onDestroy
        // throws.
        try {
            super.onDestroy();
        } finally {
            if (window != null) {
                window.close();
                window = null;
            }
        }
    }
}
