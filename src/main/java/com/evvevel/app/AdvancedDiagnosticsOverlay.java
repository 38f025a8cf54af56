/*
 * Shows a floating application-overlay window, on the main thread only, that re-reads diagnostics
 * projections every second and renders them as a device-count header and a monospace body of
 * per-row readings. The static show, hide, isVisible and snapshot calls all act on one static
 * owner instance, and show reuses that instance's panel when it still exists. The compact window
 * is clamped to the display minus system insets on inset, layout and configuration changes, and
 * updateViewLayout is only called when the geometry differs from the last applied one. Dragging
 * the title expands the window to full screen and moves the panel by translation on animation
 * frames, then shrinks the window back and clears the translation once the root lays out at
 * compact size. An epoch counter bumped by each attach and dismiss, together with owner and root
 * identity checks, lets every deferred callback reject work meant for an older window, and a
 * failed window call marks readings unknown and stops refreshing.
 */
package com.evvevel.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnevia.flexgo.ui.ButtonReboundMotion;
import com.zalnevia.flexgo.ui.FlexGoStrings;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Floating overlay window with live diagnostics readings. */
public final class AdvancedDiagnosticsOverlay {
    /**
     * Main-looper handler that runs the refresh ticks, the deferred inset relayouts and any hide
     * requested from another thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The single live instance; it is created only when null and cleared only by
     * clearDetachedWindow on itself, and callbacks compare against it to detect that they are
     * stale.
     */
    private static AdvancedDiagnosticsOverlay owner;
    /**
     * Volatile so isVisible called off the main thread sees the latest value, though every write
     * happens on main-thread paths.
     */
    private static volatile boolean visible;

    private final Context context;
    private final WindowManager windows;

    private FrameLayout windowRoot;
    private LinearLayout panel;
    private WindowManager.LayoutParams layout;
    private TextView title;
    private CloseButton close;
    private TextView devices;
    private TextView body;
    private TextView scope;
    /**
     * Last projected readings, replaced by an empty object whenever readings become unknown.
     */
    private JSONObject metrics = new JSONObject();
    /**
     * SystemClock.elapsedRealtime of the last successful read, with 0 meaning none; snapshot
     * reports 0 as JSON null.
     */
    private long updatedAt;
    /**
     * Set by markWindowUnknown after a window call failed or removal left the root in place; while
     * set, ticks, reads and drag starts are refused until clearDetachedWindow resets it.
     */
    private boolean cleanupUnknown;
    private Drag gesture;
    private final DiagnosticsDragPolicy drag = new DiagnosticsDragPolicy();
    /**
     * Shared scratch buffer for getLocationOnScreen; every user reads it right after filling it,
     * so its values are never valid across another call.
     */
    private final int[] screenOrigin = new int[2];
    private int displayW;
    private int displayH;
    /**
     * Width of the non-dragging window, recomputed by resize from display width and horizontal
     * insets.
     */
    private int compactWidth;
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    /**
     * Mirror of the geometry last accepted by WindowManager; updateWindow compares against it to
     * skip redundant calls.
     */
    private int appliedX;
    private int appliedY;
    private int appliedWidth;
    private int appliedHeight;
    private float appliedRefreshRate;
    private boolean appliedLayoutKnown;
    /**
     * At most one frame callback is pending at a time; scheduleDragFrame and cancelDragFrame keep
     * this field in step with what is posted.
     */
    private DragFrame pendingDragFrame;
    /**
     * Panel layer type saved when a drag starts, restored when the compact layout is reached.
     */
    private int dragLayerType = View.LAYER_TYPE_NONE;
    /**
     * Generation counter bumped on each attach and dismiss; posted work captures it and does
     * nothing if it changed.
     */
    private long epoch;
    private long windowUpdates;
    private long dragFrames;
    private Configuration lastConfiguration;
    private final Runnable refresh;

    private AdvancedDiagnosticsOverlay(Context context) {
        this.context = context;
        windows = context.getSystemService(WindowManager.class);
        // Kept as one Runnable instance because each method-reference evaluation makes a new
        // object, and removeCallbacks only removes the same instance that was posted.
        refresh = this::refreshTick;
    }

    /**
     * Returns false off the main thread, for a null context or without overlay permission, and
     * otherwise the result of attach on the owner (created from the application context if
     * needed).
     */
    public static boolean show(Context application) {
        if (Looper.myLooper() != Looper.getMainLooper() || application == null) return false;
        Context appContext = application.getApplicationContext();
        if (!Settings.canDrawOverlays(appContext)) return false;
        // A root that is neither attached nor parented is leftover state, so it is cleared and
        // attach then builds a fresh window on a new instance.
        if (owner != null && owner.windowRoot != null && !owner.windowRoot.isAttachedToWindow()
                && owner.windowRoot.getParent() == null) owner.clearDetachedWindow();
        if (owner == null) owner = new AdvancedDiagnosticsOverlay(appContext);
        return owner.attach();
    }

    /** On the main thread, visible only while the window is attached. */
    public static boolean isVisible() {
        // On the main thread the flag is confirmed against the actual window attachment; off it
        // only the volatile flag is read, since view state must not be touched there.
        return Looper.myLooper() == Looper.getMainLooper()
                ? visible && owner != null && owner.windowRoot != null
                    && owner.windowRoot.isAttachedToWindow() : visible;
    }

    public static void hide() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-posts itself so dismiss always runs on the main thread.
            MAIN.post(AdvancedDiagnosticsOverlay::hide);
            return;
        }
        if (owner != null) owner.dismiss();
    }

    /** Projection of the live window and the numbers currently rendered. */
    public static JSONObject snapshot() {
        JSONObject snapshot = new JSONObject();
        try {
            // Written first so even the off-thread answer says whether the overlay is showing.
            snapshot.put("visible", isVisible());
            // View fields belong to the main thread, so an off-thread call returns just the
            // visibility and a state marker.
            if (Looper.myLooper() != Looper.getMainLooper()) return snapshot.put("state", "UNKNOWN_OFF_MAIN");
            AdvancedDiagnosticsOverlay overlay = owner;
            if (overlay == null) return snapshot;
            // The metrics are serialised and reparsed so the returned object is separate from the
            // live one.
            snapshot.put("sample_elapsed_ms",
                    overlay.updatedAt > 0L ? overlay.updatedAt : JSONObject.NULL)
                .put("metrics", new JSONObject(overlay.metrics.toString()))
                .put("display_text", overlay.body == null ? JSONObject.NULL
                        : overlay.body.getText().toString())
                .put("devices_text", overlay.devices == null ? JSONObject.NULL
                        : overlay.devices.getText().toString())
                .put("cleanup_unknown", overlay.cleanupUnknown)
                .put("attached", overlay.windowRoot != null && overlay.windowRoot.isAttachedToWindow())
                .put("drag_phase", overlay.drag.phase().name())
                .put("window_update_calls", overlay.windowUpdates)
                .put("drag_translation_frames", overlay.dragFrames)
                .put("preferred_refresh_rate", overlay.layout == null
                        ? JSONObject.NULL : Float.valueOf(overlay.layout.preferredRefreshRate))
                .put("panel_bounds", overlay.panelBounds());
        } catch (JSONException ignored) {
        }
        return snapshot;
    }

    private boolean attach() {
        // Without a WindowManager no window can be shown, so attach fails.
        if (windows == null) return false;
        readDisplayBounds();
        // Copied so later configuration callbacks can compare density, font scale, direction and
        // locales against this baseline.
        lastConfiguration = new Configuration(context.getResources().getConfiguration());
        // Bumping the epoch here makes a fade-out end action from an earlier dismiss see a
        // different epoch and leave the window in place.
        epoch++;
        // An existing panel (for example one still fading out) is revived instead of rebuilt: the
        // fade is cancelled, alpha restored and the refresh chain restarted unless the window is
        // unknown.
        if (panel != null) {
            panel.animate().cancel();
            visible = true;
            close.setEnabled(true);
            panel.setAlpha(1f);
            if (!drag.expanded()) panel.setTranslationY(0f);
            close.attention();
            // Removing first guarantees only one tick is pending after the repost.
            MAIN.removeCallbacks(refresh);
            if (!cleanupUnknown) MAIN.postDelayed(refresh, 1_000L);
            return true;
        }
        windowRoot = new FrameLayout(context) {
            @Override protected void onConfigurationChanged(Configuration value) {
                super.onConfigurationChanged(value);
                // A callback from a replaced root or a different owner must not touch the current
                // window's layout.
                if (owner != AdvancedDiagnosticsOverlay.this || windowRoot != this) return;
                int oldWidth = displayW;
                int oldHeight = displayH;
                readDisplayBounds();
                boolean metricsChanged = oldWidth != displayW || oldHeight != displayH;
                // A change in display size, density, font scale, layout direction or locales ends
                // any drag in progress, since drag coordinates were computed against the old
                // metrics.
                if (metricsChanged || lastConfiguration == null
                        || value.densityDpi != lastConfiguration.densityDpi
                        || value.fontScale != lastConfiguration.fontScale
                        || value.getLayoutDirection() != lastConfiguration.getLayoutDirection()
                        || !value.getLocales().equals(lastConfiguration.getLocales()))
                    forceCompact();
                lastConfiguration = new Configuration(value);
                FlexGoText.refresh(this);
                setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
                // The refresh-rate hint is recomputed for the default display and pushed by the
                // updateWindow call below.
                if (layout != null) layout.preferredRefreshRate =
                        UiRefreshRateHints.desired(context, windows.getDefaultDisplay());
                if (close != null) close.cancelAttention();
                // Text is re-read before resize and constrain so the clamp uses the new content,
                // and updateWindow then applies the result in one call.
                refreshReadings();
                resize();
                constrain();
                updateWindow();
            }

            @Override protected void onLayout(boolean changed, int left, int top, int right,
                    int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                // Every layout pass of the root is where drag restore completes and drag
                // translation is re-anchored.
                windowLaidOut(this);
            }
        };
        // Disabling clipping lets the panel draw outside the root's own bounds while it is
        // translated.
        windowRoot.setClipChildren(false);
        windowRoot.setClipToPadding(false);

        panel = new LinearLayout(context);
        panel.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(12), dp(4), dp(8), dp(10));
        panel.setElevation(dp(8));
        GradientDrawable panelSkin = new GradientDrawable();
        panelSkin.setColor(0xF50B1424);
        panelSkin.setCornerRadius(dp(20));
        panelSkin.setStroke(dp(1), 0xFFB5C4D7);
        panel.setBackground(panelSkin);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        title = text(15, Color.WHITE, true);
        FlexGoText.bind(title, "advanced_diagnostics");
        // The gesture must exist before it is installed, and beginDrag and restoreCompactWindow
        // read its anchor and base offsets.
        gesture = new Drag();
        // The title is both the drag handle and a click target: Drag calls performClick when the
        // finger never moved past the touch slop, which plays the close button's attention pulse.
        title.setOnTouchListener(gesture);
        title.setClickable(true);
        title.setOnClickListener(v -> {
            if (visible && owner == this && close != null) close.attention();
        });
        FlexGoText.describe(title, "diagnostics_drag");
        // Weight 1 makes the title take all header width left of the 56dp close button.
        header.addView(title, new LinearLayout.LayoutParams(0, dp(56), 1f));

        close = new CloseButton();
        FlexGoText.describe(close, "diagnostics_close");
        close.setOnClickListener(v -> {
            // Guarded so a click on a window that is being torn down or replaced does nothing.
            if (visible && owner == this) hide();
        });
        header.addView(close, new LinearLayout.LayoutParams(dp(56), dp(56)));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        panel.addView(header, new LinearLayout.LayoutParams(-1, -2));

        devices = text(13, 0xFFB7F7CE, true);
        panel.addView(devices, new LinearLayout.LayoutParams(-1, -2));

        ScrollView bodyScroller = new ScrollView(context) {
            @Override protected void onMeasure(int width, int height) {
                // The body may use the display height minus top and bottom insets minus 200dp for
                // the rest of the panel, but never less than 88dp; AT_MOST lets shorter text wrap.
                // At density 3 with a 2400px display and insets 100 and 50, the cap is 2400 − 150
                // − 600 = 1650px.
                int cap = Math.max(dp(88), displayHeight() - insetTop - insetBottom - dp(200));
                super.onMeasure(width, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST));
            }
        };
        bodyScroller.setFillViewport(false);
        body = text(12, Color.WHITE, false);
        body.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        body.setPadding(0, dp(8), dp(3), dp(8));
        bodyScroller.addView(body, new FrameLayout.LayoutParams(-1, -2));
        panel.addView(bodyScroller, new LinearLayout.LayoutParams(-1, -2));

        scope = text(10, 0xFFC3D2E4, false);
        FlexGoText.bind(scope, "diagnostics_scope");
        panel.addView(scope, new LinearLayout.LayoutParams(-1, -2));

        // Compact 320dp window with wrapped height; not focusable so keys stay with the app
        // behind, and not touch-modal so touches outside the window pass through.
        layout = new WindowManager.LayoutParams(dp(320), WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // TOP|LEFT gravity makes layout.x and layout.y absolute offsets from the top-left corner,
        // whatever the layout direction.
        layout.gravity = Gravity.TOP | Gravity.LEFT;
        // Puts the 320dp window's right edge 12dp from the display's right edge, but no closer
        // than 12dp to the left; at density 3 on a 1080px display, x = 1080 − 996 = 84.
        layout.x = Math.max(dp(12), displayWidth() - dp(332));
        layout.y = dp(88);
        layout.preferredRefreshRate = UiRefreshRateHints.desired(
                context, windows.getDefaultDisplay());

        windowRoot.addView(panel, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.LEFT));
        // Insets are stored at once, but the relayout is posted with the current epoch so it runs
        // after this dispatch and can be dropped if the window changed meanwhile.
        windowRoot.setOnApplyWindowInsetsListener((v, insets) -> {
            insetLeft = insets.getSystemWindowInsetLeft();
            insetTop = insets.getSystemWindowInsetTop();
            insetRight = insets.getSystemWindowInsetRight();
            insetBottom = insets.getSystemWindowInsetBottom();
            long insetEpoch = epoch;
            MAIN.post(() -> {
                // Insets may arrive after detach or on a replacement generation.
                // Every stale callback is rejected before touching shared layout.
                if (owner != this || windowRoot != v || epoch != insetEpoch
                        || !visible || drag.expanded()) return;
                resize();
                constrain();
                updateWindow();
            });
            // Insets are returned unconsumed.
            return insets;
        });
        // A change in panel height can push its bottom past the allowed range, so the origin is
        // re-clamped and pushed only if it moved; skipped while dragging because the window is
        // then full screen.
        panel.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (panel != v || layout == null || drag.expanded()) return;
            int oldX = layout.x;
            int oldY = layout.y;
            constrain();
            if (oldX != layout.x || oldY != layout.y) updateWindow();
        });
        // Width and text are set before addView so the first frame already has the fitted size and
        // readings.
        resize();
        refreshReadings();
        try {
            // A failed addView leaves partial state, which removeWindow tears down before attach
            // reports failure.
            windows.addView(windowRoot, layout);
            rememberAppliedLayout();
            visible = true;
            // Requests insets so the listener above runs for this newly added window.
            windowRoot.requestApplyInsets();
        } catch (RuntimeException ignored) {
            removeWindow();
            return false;
        }
        // The entry fade and slide run only when animators are enabled; otherwise the panel
        // appears at full alpha in place.
        if (ValueAnimator.areAnimatorsEnabled()) {
            panel.setAlpha(0f);
            panel.setTranslationY(dp(8));
            panel.animate().alpha(1f).translationY(0f).setDuration(160L).start();
        }
        MAIN.postDelayed(refresh, 1_000L);
        return true;
    }

    /**
     * Stops the one-second chain silently when hidden, replaced, torn down or unknown, dismisses
     * if overlay permission was revoked, and otherwise reads and reposts itself.
     */
    private void refreshTick() {
        if (!visible || owner != this || panel == null || cleanupUnknown) return;
        if (!Settings.canDrawOverlays(context)) {
            dismiss();
            return;
        }
        refreshReadings();
        MAIN.postDelayed(refresh, 1_000L);
    }

    /**
     * Ends any drag first so the window is compact, then hides, bumps the epoch and stops the
     * refresh chain. Without animators the window is removed at once; otherwise a 120ms fade runs
     * and its end action removes the window only if no attach happened since and it is still
     * hidden.
     */
    private void dismiss() {
        if (panel == null) return;
        finishDrag();
        visible = false;
        epoch++;
        long dismissEpoch = epoch;
        MAIN.removeCallbacks(refresh);
        close.setEnabled(false);
        close.cancelAttention();
        panel.animate().cancel();
        if (!ValueAnimator.areAnimatorsEnabled()) {
            removeWindow();
            return;
        }
        panel.animate().alpha(0f).setDuration(120L).withEndAction(() -> {
            if (owner == this && dismissEpoch == epoch && !visible) removeWindow();
        }).start();
    }

    private void removeWindow() {
        MAIN.removeCallbacks(refresh);
        cancelDragFrame();
        if (close != null) close.cancelAttention();
        if (windowRoot != null) {
            if (panel != null) panel.animate().cancel();
            try {
                // A thrown removal is swallowed because attachment is re-read below to decide what
                // state remains.
                windows.removeViewImmediate(windowRoot);
            } catch (RuntimeException ignored) {
                // WindowManager ownership is re-read below before choosing keep vs clear.
            }
            // When the policy says the root must be kept (based on whether it is still attached or
            // parented), the overlay stays visible in unknown mode with refresh stopped and any
            // drag ended, and the close button stays enabled so a later hide runs this path again.
            if (DiagnosticsDragPolicy.retainWindow(
                    windowRoot.isAttachedToWindow(), windowRoot.getParent() != null)) {
                markWindowUnknown();
                visible = true;
                forceCompact();
                panel.setAlpha(1f);
                if (close != null) close.setEnabled(true);
                metrics = new JSONObject();
                updatedAt = 0L;
                setTextChanged(devices, tr("devices") + "  " + tr("diagnostics_unknown"));
                setTextChanged(body, tr("diagnostics_unknown"));
                return;
            }
        }
        clearDetachedWindow();
    }

    /**
     * Drops every view reference and drag state so the next show builds a new window; owner and
     * visible are reset only when this instance is still the owner.
     */
    private void clearDetachedWindow() {
        MAIN.removeCallbacks(refresh);
        cancelDragFrame();
        drag.compact();
        if (close != null) close.cancelAttention();
        if (panel != null) panel.animate().cancel();
        windowRoot = null;
        panel = null;
        layout = null;
        title = null;
        close = null;
        devices = null;
        body = null;
        scope = null;
        gesture = null;
        appliedLayoutKnown = false;
        metrics = new JSONObject();
        updatedAt = 0L;
        cleanupUnknown = false;
        if (owner == this) {
            owner = null;
            visible = false;
        }
    }

    /**
     * Projects the five diagnostics sources into metrics, then builds the device line and a body
     * where each row is a translated kind heading, an optional index, a resolution and
     * kind-specific lines, separated by blank lines. Any runtime or JSON failure, such as a row
     * without a kind, resets everything to the unknown text.
     */
    private void refreshReadings() {
        if (panel == null || cleanupUnknown) return;
        try {
            metrics = AdvancedDiagnosticsMetrics.project(
                    ShareService.advancedDiagnosticsSource(),
                    MirrorRoom.advancedDiagnosticsSnapshot(),
                    MainActivity.advancedDiagnosticsSnapshot(),
                    MediaContentActivity.advancedDiagnosticsSnapshot(),
                    RelayMirrorCoordinator.advancedDiagnosticsSnapshot());
            updatedAt = SystemClock.elapsedRealtime();
            String none = tr("diagnostics_unknown");
            // opt gives Java null for a missing key and JSONObject.NULL for an explicit null; both
            // show as unknown.
            Object count = metrics.opt("devices");
            setTextChanged(devices, tr("devices") + "  " + FlexGoStrings.isolate(
                    count == null || count == JSONObject.NULL ? none : String.valueOf(count)));
            JSONArray rows = metrics.optJSONArray("rows");
            StringBuilder text = new StringBuilder();
            // With no rows the body shows only the idle text.
            if (rows == null || rows.length() == 0) {
                text.append(tr("diagnostics_idle"));
            } else for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                if (text.length() > 0) text.append("\n\n");
                text.append(tr("diagnostics_" + row.getString("kind")));
                if (row.has("index")) text.append(" ").append(row.getInt("index"));
                // isNull is also true for a missing key, so either dimension absent or null yields
                // unknown; otherwise for example 1920 and 1080 give 1920×1080.
                String resolution = row.isNull("width") || row.isNull("height")
                        ? none : row.optLong("width") + "×" + row.optLong("height");
                add(text, "diagnostics_resolution", resolution);
                if ("source".equals(row.optString("kind"))) {
                    // Source rows show encode fps with one decimal and the rest as whole numbers;
                    // a fps of 29.97 renders as 30.0.
                    add(text, "diagnostics_encode_fps", number(row, "fps", 1));
                    add(text, "diagnostics_encode_kbps", number(row, "measured_video_kbps", 0));
                    add(text, "diagnostics_tx_kbps", number(row, "kbps", 0));
                    add(text, "diagnostics_queue", number(row, "queue_frames", 0));
                    add(text, "diagnostics_drop", number(row, "dropped_frames", 0));
                    add(text, "diagnostics_sent", number(row, "sent_frames", 0));
                } else if ("receiver".equals(row.optString("kind"))) {
                    add(text, "diagnostics_picture_fps", number(row, "fps", 1));
                    add(text, "diagnostics_receive_fps", number(row, "receive_fps", 1));
                    add(text, "diagnostics_codec_fps", number(row, "codec_fps", 1));
                    add(text, "diagnostics_kbps", number(row, "kbps", 0));
                    // The expired-frame line appears only when the key is present and not null.
                    if (!row.isNull("expired_frames")) add(text, "diagnostics_expired",
                            number(row, "expired_frames", 0));
                } else {
                    // Any kind other than source or receiver is shown as playback rows with
                    // playing devices and position.
                    add(text, "diagnostics_playing_devices", number(row, "playing_devices", 0));
                    add(text, "diagnostics_position", number(row, "position_ms", 0)
                            + (row.isNull("position_ms") || !row.has("position_ms") ? "" : " ms"));
                }
            }
            setTextChanged(body, text.toString());
        } catch (RuntimeException | JSONException unknown) {
            metrics = new JSONObject();
            updatedAt = 0L;
            setTextChanged(devices, tr("devices") + "  " + tr("diagnostics_unknown"));
            setTextChanged(body, tr("diagnostics_unknown"));
        }
    }

    private void setTextChanged(TextView target, String value) {
        // Skips setText when the text is unchanged, so a steady reading does not reset the view
        // every second; a null target makes the call a no-op.
        if (target != null && !value.contentEquals(target.getText())) target.setText(value);
    }

    /**
     * Puts the overlay into unknown mode: further reads and ticks are blocked and both text views
     * show the unknown text.
     */
    private void markWindowUnknown() {
        cleanupUnknown = true;
        MAIN.removeCallbacks(refresh);
        metrics = new JSONObject();
        updatedAt = 0L;
        setTextChanged(devices, tr("devices") + "  " + tr("diagnostics_unknown"));
        setTextChanged(body, tr("diagnostics_unknown"));
    }

    private void add(StringBuilder text, String label, String value) {
        // Each value goes on its own line as label, two spaces, then the value passed through
        // FlexGoStrings.isolate.
        text.append('\n').append(tr(label)).append("  ").append(FlexGoStrings.isolate(value));
    }

    /**
     * Returns unknown for a missing or non-numeric value and for NaN, infinity or negatives;
     * otherwise formats with the given decimals in Locale.US so the separator is always a dot,
     * e.g. 1234.56 with 0 decimals gives 1235.
     */
    private String number(JSONObject row, String name, int decimals) {
        Object value = row.opt(name);
        if (!(value instanceof Number)) return tr("diagnostics_unknown");
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number < 0d) return tr("diagnostics_unknown");
        return String.format(Locale.US, "%." + decimals + "f", number);
    }

    private String tr(String key) {
        return FlexGoText.get(context, key);
    }

    private TextView text(int sp, int color, boolean heavy) {
        TextView view = new TextView(context);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (heavy) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private int dp(float value) {
        // Rounds to whole pixels; 12dp at density 2.625 is 31.5, which becomes 32.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * On API 30 and later the maximum window metrics give the full display bounds; earlier
     * releases use the resources' display metrics.
     */
    private void readDisplayBounds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = windows.getMaximumWindowMetrics().getBounds();
            displayW = bounds.width();
            displayH = bounds.height();
        } else {
            displayW = context.getResources().getDisplayMetrics().widthPixels;
            displayH = context.getResources().getDisplayMetrics().heightPixels;
        }
    }

    private int displayWidth() { return displayW; }

    private int displayHeight() { return displayH; }

    private void resize() {
        // The compact width is 320dp, shrunk to fit the display minus horizontal insets and a 16dp
        // margin, never below 1px; at density 3 on a 720px display it is min(960, 672) = 672.
        compactWidth = Math.max(1, Math.min(dp(320),
                displayWidth() - insetLeft - insetRight - dp(16)));
        // While expanded the window stays full screen, so only the stored compact width changes.
        if (layout != null && !drag.expanded()) layout.width = compactWidth;
    }

    private void constrain() {
        if (layout == null || panel == null || drag.expanded()) return;
        int maxX = displayWidth() - insetRight - layout.width;
        // Bottom limit uses at least 72dp of panel height, so a panel not laid out yet (height 0)
        // still keeps clear of the bottom edge.
        int maxY = displayHeight() - insetBottom - Math.max(dp(72), panel.getHeight());
        // With a known applied window, the actual screen origin is clamped and the layout shifted
        // by the difference; a window at screen x 1000 with maxX 900 moves layout.x by −100.
        if (windowRoot != null && windowRoot.isAttachedToWindow() && appliedLayoutKnown) {
            // Clamp the window's actual screen origin and shift the layout by the
            // difference, since that origin may not match layout.x/y.
            windowRoot.getLocationOnScreen(screenOrigin);
            int clampedX = Math.round(DiagnosticsDragPolicy.clamp(screenOrigin[0], insetLeft, maxX));
            int clampedY = Math.round(DiagnosticsDragPolicy.clamp(screenOrigin[1], insetTop, maxY));
            layout.x += clampedX - screenOrigin[0];
            layout.y += clampedY - screenOrigin[1];
            return;
        }
        // Before the window is known to WindowManager, layout.x and layout.y are clamped directly.
        layout.x = Math.round(DiagnosticsDragPolicy.clamp(layout.x, insetLeft, maxX));
        layout.y = Math.round(DiagnosticsDragPolicy.clamp(layout.y, insetTop, maxY));
    }

    private void rememberAppliedLayout() {
        // Last geometry accepted by WindowManager; lets updateWindow skip
        // redundant updates.
        appliedX = layout.x;
        appliedY = layout.y;
        appliedWidth = layout.width;
        appliedHeight = layout.height;
        appliedRefreshRate = layout.preferredRefreshRate;
        appliedLayoutKnown = true;
    }

    /**
     * Returns false without an attached window, true without a call when nothing differs from the
     * applied geometry, and on a failed update marks readings unknown and returns false so
     * beginDrag can back out.
     */
    private boolean updateWindow() {
        if (windowRoot == null || layout == null || !windowRoot.isAttachedToWindow()) return false;
        if (appliedLayoutKnown && appliedX == layout.x && appliedY == layout.y
                && appliedWidth == layout.width && appliedHeight == layout.height
                && Float.compare(appliedRefreshRate, layout.preferredRefreshRate) == 0) return true;
        try {
            windows.updateViewLayout(windowRoot, layout);
            rememberAppliedLayout();
            windowUpdates++;
            return true;
        } catch (RuntimeException skipped) {
            // The window state is now unknown; stop diagnostic reads.
            markWindowUnknown();
            return false;
        }
    }

    private JSONObject panelBounds() throws JSONException {
        // A null value passed to put removes the key in org.json, so a detached panel leaves
        // panel_bounds out of the snapshot.
        if (panel == null || !panel.isAttachedToWindow()) return null;
        panel.getLocationOnScreen(screenOrigin);
        return new JSONObject()
                .put("x", screenOrigin[0]).put("y", screenOrigin[1])
                .put("width", panel.getWidth()).put("height", panel.getHeight());
    }

    private void windowLaidOut(FrameLayout root) {
        if (owner != this || root != windowRoot || panel == null || layout == null) return;
        // Restore is complete once the root reports the compact width with a height that is
        // positive and no taller than the dragged panel; only then are the translation cleared,
        // the saved layer type restored and wrap-content params reapplied, so the panel never
        // jumps while the frame shrinks.
        if (drag.phase() == DiagnosticsDragPolicy.Phase.RESTORING
                && root.getWidth() == compactWidth && layout.width == compactWidth
                && root.getHeight() > 0 && root.getHeight() <= drag.height()) {
            cancelDragFrame();
            drag.compact();
            panel.setTranslationX(0);
            panel.setTranslationY(0);
            panel.setLayerType(dragLayerType, null);
            panel.setLayoutParams(new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.LEFT));
            return;
        }
        if (!drag.expanded()) return;
        // While dragging in the full-screen window, the base offset is recomputed from the root's
        // real screen origin so restoreCompactWindow converts drag screen coordinates into layout
        // coordinates correctly.
        if (drag.phase() == DiagnosticsDragPolicy.Phase.DRAGGING
                && layout.width == WindowManager.LayoutParams.MATCH_PARENT
                && root.getWidth() > compactWidth && gesture != null) {
            // Re-anchor to the expanded window's actual screen origin.
            root.getLocationOnScreen(screenOrigin);
            gesture.baseX = screenOrigin[0];
            gesture.baseY = screenOrigin[1];
        }
        applyDragTranslation();
    }

    private boolean beginDrag() {
        // Refuses when the overlay is not live, visible, known and attached, or when the policy
        // rejects the start from the panel's screen origin captured on ACTION_DOWN and its current
        // size.
        if (owner != this || !visible || cleanupUnknown || panel == null
                || windowRoot == null || !windowRoot.isAttachedToWindow()
                || !drag.begin(gesture.anchorX, gesture.anchorY, panel.getWidth(), panel.getHeight())) return false;
        panel.animate().cancel();
        panel.setAlpha(1f);
        close.cancelAttention();
        // The panel is fixed at its current size and put on a hardware layer so per-frame
        // translation does not re-render its contents.
        dragLayerType = panel.getLayerType();
        panel.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        panel.setLayoutParams(new FrameLayout.LayoutParams(
                drag.width(), drag.height(), Gravity.TOP | Gravity.LEFT));
        // The window covers the whole screen while dragging; the panel moves
        // by translation.
        layout.x = 0;
        layout.y = 0;
        layout.width = WindowManager.LayoutParams.MATCH_PARENT;
        layout.height = WindowManager.LayoutParams.MATCH_PARENT;
        applyDragTranslation();
        // If the full-screen update fails, the drag is finished at once and the gesture is told it
        // did not start.
        if (!updateWindow()) {
            finishDrag();
            return false;
        }
        return true;
    }

    /**
     * drag.x and drag.y are screen coordinates, so subtracting the root's screen origin keeps the
     * panel on the same screen spot whatever the window frame; with drag.x 400 the translation is
     * 400 in the full-screen root and 0 once the compact root sits at 400.
     */
    private void applyDragTranslation() {
        if (!drag.expanded() || windowRoot == null || panel == null
                || !windowRoot.isAttachedToWindow()) return;
        windowRoot.getLocationOnScreen(screenOrigin);
        panel.setTranslationX(drag.x() - screenOrigin[0]);
        panel.setTranslationY(drag.y() - screenOrigin[1]);
        dragFrames++;
    }

    /**
     * Coalesces all moves between frames into one translation on the next animation frame, only
     * while dragging.
     */
    private void scheduleDragFrame() {
        if (pendingDragFrame != null || windowRoot == null
                || drag.phase() != DiagnosticsDragPolicy.Phase.DRAGGING) return;
        pendingDragFrame = new DragFrame();
        windowRoot.postOnAnimation(pendingDragFrame);
    }

    private void cancelDragFrame() {
        DragFrame scheduled = pendingDragFrame;
        pendingDragFrame = null;
        // Removed from the root it was posted on, which may differ from the current root.
        if (scheduled != null) scheduled.root.removeCallbacks(scheduled);
    }

    private void finishDrag() {
        cancelDragFrame();
        // Restores the compact window only when the policy reports that a drag was actually ended.
        if (!drag.finish()) return;
        restoreCompactWindow();
    }

    private void restoreCompactWindow() {
        if (panel == null || layout == null || windowRoot == null || gesture == null) return;
        // The final drag position is clamped to the display minus insets before it becomes the
        // compact origin.
        drag.constrain(insetLeft, insetTop, displayWidth() - insetRight,
                displayHeight() - insetBottom);
        resize();
        layout.width = compactWidth;
        layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Layout origin equals the drag screen position minus the base offset; drag.x 500.4 with
        // baseX 0 gives layout.x 500.
        layout.x = Math.round(drag.x()) - gesture.baseX;
        layout.y = Math.round(drag.y()) - gesture.baseY;
        // Keep the panel translated while the window frame shrinks;
        // windowLaidOut clears the translation once the root reports the
        // compact bounds.
        panel.setLayoutParams(new FrameLayout.LayoutParams(
                compactWidth, drag.height(), Gravity.TOP | Gravity.LEFT));
        applyDragTranslation();
        // The panel keeps its drag height and translation against the still full-screen root until
        // windowLaidOut sees the compact bounds.
        updateWindow();
    }

    private void forceCompact() {
        cancelDragFrame();
        Drag activeDrag = gesture;
        // Forgetting the pointer makes the next move of the same gesture end the drag and its
        // final ACTION_UP do nothing.
        if (activeDrag != null) activeDrag.pointer = -1;
        if (drag.phase() == DiagnosticsDragPolicy.Phase.DRAGGING) drag.finish();
        // Runs after the finish above, so a drag that was dragging or already restoring is moved
        // back to compact geometry.
        if (drag.phase() == DiagnosticsDragPolicy.Phase.RESTORING) restoreCompactWindow();
    }

    /**
     * Captures the root, drag generation and epoch at scheduling; run first clears the pending
     * slot, then applies translation only if all three still match and the overlay is visible.
     */
    private final class DragFrame implements Runnable {
        final FrameLayout root = windowRoot;
        final long ticket = drag.generation();
        final long ownerEpoch = epoch;

        @Override public void run() {
            if (pendingDragFrame != this) return;
            pendingDragFrame = null;
            if (owner != AdvancedDiagnosticsOverlay.this || root != windowRoot
                    || ownerEpoch != epoch || !visible || !drag.current(ticket)) return;
            applyDragTranslation();
        }
    }

    /** A circular close control; its glyph is not the touch target. */
    private final class CloseButton extends View {
        /**
         * The close control draws a shaded disc and a cross whose scales are driven separately by
         * the attention pulse.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Shader face;
        float bodyScale = 1f;
        float glyphScale = 1f;
        ValueAnimator animation;
        /**
         * Bumped on every cancel; a running animation's listener compares against its captured
         * value and stops itself once superseded.
         */
        long ticket;

        CloseButton() {
            super(AdvancedDiagnosticsOverlay.this.context);
            setClickable(true);
            setFocusable(true);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        /**
         * Plays a 420ms pulse whose linear animated value runs 0 to 420, so it tracks elapsed
         * milliseconds, sampling ButtonReboundMotion for body and glyph scales on each frame.
         */
        void attention() {
            cancelAttention();
            if (!visible || !ValueAnimator.areAnimatorsEnabled()) return;
            long animationTicket = ticket;
            animation = ValueAnimator.ofFloat(0f, 420f);
            animation.setDuration(420L);
            animation.setInterpolator(new LinearInterpolator());
            animation.addUpdateListener(changed -> {
                if (ticket != animationTicket || !visible || owner != AdvancedDiagnosticsOverlay.this
                        || !ValueAnimator.areAnimatorsEnabled()) {
                    cancelAttention();
                    return;
                }
                ButtonReboundMotion.Frame frame = ButtonReboundMotion.INSTANCE.sample(
                        (Float) changed.getAnimatedValue(), true, true);
                bodyScale = frame.getBody();
                glyphScale = frame.getGlyph();
                invalidate();
            });
            animation.start();
        }

        /**
         * Cancels any running pulse and resets both scales to 1 so the button redraws at rest.
         */
        void cancelAttention() {
            ticket++;
            ValueAnimator previous = animation;
            animation = null;
            if (previous != null) previous.cancel();
            bodyScale = 1f;
            glyphScale = 1f;
            invalidate();
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // The gradient stays the face color out to 78% of a radius that is 39% of the smaller
            // side, then blends to white at the rim; a zero size leaves no shader.
            float radius = Math.min(width, height) * .39f;
            face = radius > 0f ? new RadialGradient(
                    width / 2f, height / 2f, radius,
                    new int[]{0xFF172338, 0xFF172338, 0xFFFFFFFF},
                    new float[]{0f, .78f, 1f},
                    Shader.TileMode.CLAMP) : null;
        }

        @Override protected void onDetachedFromWindow() {
            // Cancelled on detach so no pulse keeps invalidating a removed view.
            cancelAttention();
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            // A 56dp button at density 3 is 168px square, giving a radius of about 65.5px.
            float radius = Math.min(getWidth(), getHeight()) * .39f;
            int spring = canvas.save();
            canvas.scale(bodyScale, bodyScale, centerX, centerY);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(face);
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setShader(null);
            canvas.restoreToCount(spring);
            int glyph = canvas.save();
            // The glyph is drawn in a coordinate space centred on the button so its own scale
            // pivots on the centre, with 6dp arms.
            canvas.translate(centerX, centerY);
            canvas.scale(glyphScale, glyphScale);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(dp(2.3f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            float arm = dp(6f);
            canvas.drawLine(-arm, -arm, arm, arm, paint);
            canvas.drawLine(arm, -arm, -arm, arm, paint);
            canvas.restoreToCount(glyph);
        }
    }

    private final class Drag implements View.OnTouchListener {
        /**
         * Movement must exceed this slop before a press becomes a drag.
         */
        final int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        int pointer = -1;
        /**
         * Raw screen position of the press; every move computes its total delta from here.
         */
        float x;
        float y;
        /**
         * Panel screen origin at press time, handed to the policy when the drag begins.
         */
        int anchorX;
        int anchorY;
        /**
         * Offset between the root's screen origin and the layout coordinates, used to turn drag
         * screen positions back into layout.x and layout.y.
         */
        int baseX;
        int baseY;
        /**
         * True only once beginDrag succeeded; it decides whether release is a tap.
         */
        boolean moved;

        private float rawX(MotionEvent event, int actionIndex) {
            // getRawX reports the first pointer, so adding the local offset between the wanted
            // pointer and the first gives that pointer's screen x.
            return event.getRawX() + event.getX(actionIndex) - event.getX();
        }

        private float rawY(MotionEvent event, int actionIndex) {
            return event.getRawY() + event.getY(actionIndex) - event.getY();
        }

        @Override public boolean onTouch(View view, MotionEvent event) {
            // Ignores touches for a stale owner or hidden overlay; otherwise every event is
            // consumed.
            if (owner != AdvancedDiagnosticsOverlay.this || !visible || layout == null) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new press while still expanded is consumed without resetting the tracked
                    // state.
                    if (drag.expanded()) return true;
                    pointer = event.getPointerId(0);
                    x = event.getRawX();
                    y = event.getRawY();
                    moved = false;
                    panel.getLocationOnScreen(screenOrigin);
                    anchorX = screenOrigin[0];
                    anchorY = screenOrigin[1];
                    windowRoot.getLocationOnScreen(screenOrigin);
                    baseX = screenOrigin[0] - layout.x;
                    baseY = screenOrigin[1] - layout.y;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    int index = event.findPointerIndex(pointer);
                    // If the tracked pointer vanished, including after forceCompact cleared it,
                    // the drag ends.
                    if (index < 0) {
                        finishDrag();
                        pointer = -1;
                        return true;
                    }
                    float rawDeltaX = rawX(event, index) - x;
                    float rawDeltaY = rawY(event, index) - y;
                    // Squared distances avoid a square root; with a 24px slop a delta of (15, 20)
                    // gives 625 > 576 and starts the drag.
                    if (!moved && rawDeltaX * rawDeltaX + rawDeltaY * rawDeltaY > slop * slop) {
                        // If beginDrag fails, moved stays false and the next move tries again.
                        moved = beginDrag();
                    }
                    if (moved && drag.phase() == DiagnosticsDragPolicy.Phase.DRAGGING) {
                        drag.move(rawDeltaX, rawDeltaY, insetLeft, insetTop,
                                displayWidth() - insetRight, displayHeight() - insetBottom);
                        scheduleDragFrame();
                    }
                    return true;
                }
                case MotionEvent.ACTION_POINTER_UP:
                    // Only the tracked pointer's release ends the drag, after one last move to its
                    // final position.
                    if (event.getPointerId(event.getActionIndex()) == pointer) {
                        move(event, event.getActionIndex());
                        finishDrag();
                        pointer = -1;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (pointer < 0) return true;
                    move(event, event.findPointerIndex(pointer));
                    pointer = -1;
                    finishDrag();
                    // A release without a started drag is a tap and fires the title's click.
                    if (!moved) view.performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    pointer = -1;
                    finishDrag();
                    return true;
                default:
                    return true;
            }
        }

        private void move(MotionEvent event, int pointerIndex) {
            // Position updates apply only after the drag has begun and when the pointer is still
            // found.
            if (!moved || pointerIndex < 0) return;
            drag.move(rawX(event, pointerIndex) - x, rawY(event, pointerIndex) - y,
                    insetLeft, insetTop, displayWidth() - insetRight,
                    displayHeight() - insetBottom);
        }
    }
}
