/*
 * Shows the device name as a small overlay window hanging from the top edge, which the user can
 * drag sideways or tap to bring MainActivity forward. show builds the TextView and window params,
 * and bounds sizes and places the window from a saved horizontal fraction. touch tells drags from
 * taps, coalesces drag updates and saves the final position to shared preferences. hide,
 * configurationChanged and the failure paths clear label and params together unless Android still
 * reports the view attached; state and openPath record the last outcome for snapshot.
 */
package com.evvevel.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.AttachedSurfaceControl;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceControl;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/** Draggable overlay badge showing the device name; tapping it brings MainActivity forward. */
final class BackgroundDeviceBadge {
    private final Context app;
    private final WindowManager windows;
    private TextView label;
    private WindowManager.LayoutParams params;
    /**
     * Horizontal position as a fraction of the free width, 0 at the left edge and 1 at the right;
     * kept across restarts in preferences.
     */
    private float fraction;
    /**
     * Screen width from the last bounds call; touch and savePosition rely on it.
     */
    private int displayWidth;
    /**
     * Raw pointer coordinates at ACTION_DOWN; drag distance is measured from them.
     */
    private float downX;
    private float downY;
    /**
     * params.x at ACTION_DOWN, the origin the drag offset is applied to.
     */
    private int startX;
    /**
     * Newest horizontal position computed during a drag, not yet applied to the window.
     */
    private int pendingX;
    private boolean moved;
    /**
     * True while an applyPosition callback is posted and has not yet run.
     */
    private boolean layoutQueued;
    private long taps;
    private long openRequests;
    private String state = "HIDDEN";
    private String openPath = "NONE";

    BackgroundDeviceBadge(Context app) {
        this.app = app;
        windows = app.getSystemService(WindowManager.class);
        // The saved fraction defaults to the centre, 0.5.
        fraction = app.getSharedPreferences("flexgo_background_badge", Context.MODE_PRIVATE)
                .getFloat("position", .5f);
    }

    boolean show() {
        // A badge still attached counts as shown; a stale label attached nowhere is dropped and
        // rebuilt.
        if (label != null) {
            if (label.isAttachedToWindow() || label.getParent() != null) return true;
            label = null;
            params = null;
        }
        // No badge without the overlay permission or once the application reports it has stopped.
        if (windows == null || !Settings.canDrawOverlays(app) || FlexGoApplication.stopped()) {
            return false;
        }
        label = new TextView(app);
        label.setText(RelayControlServer.deviceName());
        label.setTextColor(0xffffffff);
        label.setTextSize(14);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setGravity(Gravity.CENTER);
        label.setPadding(dp(16), dp(9), dp(16), dp(9));
        label.setSingleLine(true);
        label.setMaxWidth(Math.max(dp(80), screenWidth()));
        label.setContentDescription(label.getText());
        label.setElevation(dp(8));
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xff225cdb);
        float radius = dp(12);
        // Radii are x/y pairs starting at the top-left corner, so only the two bottom corners are
        // rounded.
        card.setCornerRadii(new float[] {0, 0, 0, 0, radius, radius, radius, radius});
        card.setStroke(Math.max(1, dp(1)), 0xe6ffffff);
        label.setBackground(card);
        label.setOnClickListener(view -> open());
        label.setOnTouchListener(this::touch);
        // The 1x1 size is replaced by bounds before addView; FLAG_NOT_FOCUSABLE leaves key input
        // with the window beneath.
        params = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.alpha = .64f;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setTitle("FlexGo background device badge");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            params.setFitInsetsTypes(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            params.setFitInsetsIgnoringVisibility(false);
        }
        bounds();
        try {
            windows.addView(label, params);
            state = "ATTACHED";
            markLocalBadgeOnDraw(label);
            return true;
        } catch (RuntimeException ignored) {
            state = "WINDOW_UNAVAILABLE";
            // References are dropped only when the failed add left the view attached nowhere.
            if (!label.isAttachedToWindow() && label.getParent() == null) {
                label = null;
                params = null;
            }
            return false;
        }
    }

    /** Excludes the badge's surface from screenshots once it is first drawn. */
    private static void markLocalBadgeOnDraw(TextView view) {
        // Does nothing before Android 12 (S).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the marking is attempted once per call; returning
                // true lets the draw proceed either way.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                AttachedSurfaceControl root = view.getRootSurfaceControl();
                if (root == null) return true;
                try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
                    // The surface and setSkipScreenshot are reached by reflection, and any failure
                    // is swallowed so the badge still draws.
                    SurfaceControl control = (SurfaceControl) root.getClass()
                            .getMethod("getSurfaceControl").invoke(root);
                    if (control != null && control.isValid()) {
                        transaction.getClass().getMethod(
                                "setSkipScreenshot", SurfaceControl.class, boolean.class)
                                .invoke(transaction, control, true);
                        transaction.apply();
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                }
                return true;
            }
        });
    }

    void hide() {
        TextView view = label;
        if (view == null) return;
        // removeViewImmediate detaches synchronously; resetting layoutQueued lets a later badge
        // queue drag updates, while a pending callback for this view is dropped by its label
        // check.
        view.animate().cancel();
        try {
            windows.removeViewImmediate(view);
            state = "HIDDEN";
            label = null;
            params = null;
            layoutQueued = false;
        } catch (RuntimeException ignored) {
            // Do not clear the live reference unless Android reports that this View is gone.
            if (!view.isAttachedToWindow() && view.getParent() == null) {
                label = null;
                params = null;
                state = "HIDDEN";
            } else {
                state = "DETACH_UNKNOWN";
            }
        }
    }

    /**
     * Re-measures for a possibly new screen width, keeping the saved fraction; a failed update
     * hides the badge.
     */
    void configurationChanged() {
        if (label == null || params == null) return;
        bounds();
        try {
            windows.updateViewLayout(label, params);
            markLocalBadgeOnDraw(label);
        } catch (RuntimeException ignored) {
            hide();
        }
    }

    /**
     * Measures the label up to the screen width with unconstrained height; the window is at least
     * 40 dp tall, x comes from the saved fraction, and y stays 0 so the badge sits on the top
     * edge.
     */
    private void bounds() {
        displayWidth = screenWidth();
        label.measure(
                View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        params.width = Math.min(displayWidth, Math.max(1, label.getMeasuredWidth()));
        params.height = Math.max(dp(40), label.getMeasuredHeight());
        params.x = BackgroundPresencePolicy.fromFraction(fraction, displayWidth, params.width);
        params.y = 0;
    }

    private int screenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        windows.getDefaultDisplay().getRealMetrics(metrics);
        // Real metrics include system bar areas; clamped to at least 1 so measure specs and
        // position math stay positive.
        return Math.max(1, metrics.widthPixels);
    }

    /**
     * Every event is consumed, so the click listener runs only through performClick on ACTION_UP.
     */
    private boolean touch(View view, MotionEvent event) {
        if (params == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                pendingX = params.x;
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(app).getScaledTouchSlop();
                // Movement beyond touch slop in any direction turns the gesture into a drag, but
                // only the horizontal offset moves the badge.
                if (Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > slop) {
                    moved = true;
                }
                pendingX = BackgroundPresencePolicy.horizontal(
                        startX, event.getRawX() - downX, displayWidth, params.width);
                if (moved && !layoutQueued) {
                    // Collapse MOVE bursts; only the newest horizontal position is applied.
                    layoutQueued = true;
                    view.postOnAnimation(() -> {
                        // Drops a callback whose badge was hidden or replaced after it was posted.
                        if (label == view) {
                            layoutQueued = false;
                            applyPosition(view);
                        }
                    });
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    ++taps;
                    view.performClick();
                } else {
                    // The final position is applied directly so it is saved even if a queued
                    // callback has not run yet.
                    applyPosition(view);
                    savePosition();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture saves the position last applied; an unapplied pendingX is
                // discarded.
                savePosition();
                return true;
            default:
                return true;
        }
    }

    private void applyPosition(View view) {
        // Skips when the badge changed or the position is unchanged, avoiding needless layout
        // calls.
        if (label != view || params == null || params.x == pendingX) return;
        params.x = pendingX;
        params.y = 0;
        try {
            windows.updateViewLayout(view, params);
        } catch (RuntimeException ignored) {
            hide();
        }
    }

    private void savePosition() {
        if (params == null) return;
        // Stores x relative to the free width so the position survives width changes; e.g. width
        // 1080, badge 280, x 400 gives 400 / 800 = 0.5, and a badge filling the screen resets to
        // 0.5.
        fraction = displayWidth > params.width
                ? params.x / (float) (displayWidth - params.width) : .5f;
        app.getSharedPreferences("flexgo_background_badge", Context.MODE_PRIVATE)
                .edit()
                .putFloat("position", fraction)
                .apply();
    }

    /**
     * Prefers bringing an existing MainActivity task forward; a task whose top activity is
     * ReceiverMediaActivity438 is passed over, and openPath records only that the move was
     * requested.
     */
    private void open() {
        if (FlexGoApplication.stopped()) return;
        ++openRequests;
        ActivityManager activities = app.getSystemService(ActivityManager.class);
        try {
            if (activities != null) {
                for (ActivityManager.AppTask task : activities.getAppTasks()) {
                    ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                    if (info.baseIntent == null || info.baseIntent.getComponent() == null
                            || !MainActivity.class.getName()
                                    .equals(info.baseIntent.getComponent().getClassName())) {
                        continue;
                    }
                    // Skip a task whose top activity is the receiver media activity.
                    if (info.topActivity == null || !ReceiverMediaActivity438.class.getName()
                            .equals(info.topActivity.getClassName())) {
                        MainActivity.requestReceiverReturn();
                        task.moveToFront();
                        openPath = "EXISTING_TASK_REQUESTED";
                        return;
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // The MAIN/LAUNCHER start below remains the fallback.
        }
        // Fallback launch: NEW_TASK is required when starting from a non-Activity context, and
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing MainActivity up rather than stacking
        // another.
        try {
            app.startActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            openPath = "MAIN_START_REQUESTED";
        } catch (RuntimeException ignored) {
            state = "OPEN_DENIED";
            openPath = "DENIED";
        }
    }

    /**
     * Diagnostic record of the badge; position and size fields are JSON null while no window
     * params exist.
     */
    JSONObject snapshot() {
        JSONObject result = new JSONObject();
        try {
            result.put("state", state)
                    .put("attached", label != null && label.isAttachedToWindow())
                    .put("alpha", params == null ? JSONObject.NULL : (double) params.alpha)
                    .put("text", label == null ? JSONObject.NULL : label.getText())
                    .put("x", params == null ? JSONObject.NULL : params.x)
                    .put("y", params == null ? JSONObject.NULL : params.y)
                    .put("width", params == null ? JSONObject.NULL : params.width)
                    .put("height", params == null ? JSONObject.NULL : params.height)
                    .put("screen_width", displayWidth)
                    .put("tap_count", taps)
                    .put("open_requests", openRequests)
                    .put("open_path", openPath)
                    .put("scope", "client-attachment;system-policy-visibility-UNKNOWN;"
                            + "open-request-not-completion");
        } catch (JSONException ignored) {
        }
        return result;
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, rounded; e.g. 16 dp at density 2.75 gives
        // 44.
        return Math.round(value * app.getResources().getDisplayMetrics().density);
    }
}
