/*
 * Builds a bar of round buttons that floats over a FrameLayout host: audio, primary action,
 * picture-in-picture and close, or a single overflow button in compact mode. The bar fades in on
 * reveal and auto-hides after three seconds unless touch exploration is on. Callers configure it
 * through the setters, then drive it with onViewportSize, reveal and hide; a setter that changes
 * which buttons exist bumps menuConfiguration, dismisses any open PopupMenu and refits. Fitting
 * measures the host's visible area on screen, undoes ancestor scaling, asks ReceiverControlsLayout
 * for a plan and applies it only when the plan differs. The state object's generation ties
 * timeouts and fade-out end actions to the reveal that started them, and reboundEpoch does the
 * same for the pulse. The inner IconButton and ButtonFace draw faces and glyphs, scaled by
 * bodyScale and glyphScale and morphed by audioMuteProgress.
 */
package com.evvevel.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.zalnevia.flexgo.ui.ButtonReboundMotion;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Floating receiver controls.
 *
 * <p>This component contains the drawing, sizing, auto-hide, and interaction behaviour of
 * the controls.  Screen-specific behaviour is supplied through the actions, the
 * interaction-allowed check, and the close-label key.</p>
 */
final class ReceiverControlsView extends LinearLayout {
    /**
     * NONE hides the primary button and drops its menu item; the other values pick the primary
     * glyph and, through key(Action), its text key.
     */
    enum Action {NONE, FULLSCREEN, OVERVIEW, PIP, PLAY, PAUSE, REPLAY}

    /** Glyph kinds drawn by {@link IconButton}. */
    private static final int KIND_PRIMARY = 0;
    private static final int KIND_EXIT = 1;
    private static final int KIND_OVERFLOW = 2;
    private static final int KIND_AUDIO = 3;
    /**
     * KIND_PIP reuses the PIP case of the action glyph switch whatever the current primary action
     * is.
     */
    private static final int KIND_PIP = 4;

    /**
     * Holds visibility, deadline and the generation counter; each timeout and fade end action
     * compares the generation it captured with this before acting.
     */
    private final MirrorRoomPresentation.Controls state =
            new MirrorRoomPresentation.Controls();

    private final IconButton audio;
    private final IconButton primary;
    private final IconButton pip;
    private final IconButton close;
    private final IconButton more;
    private Action action = Action.NONE;
    /**
     * Consulted on every reveal, click and enable refresh; contextAllowed turns an exception from
     * it into false.
     */
    private BooleanSupplier allowed = () -> true;
    private Runnable primaryCallback;
    private Runnable pipCallback;
    private Runnable closeCallback;
    private String closeKey = "end_playback";
    /**
     * The pending auto-hide runnable of the latest reveal, removed before each new reveal and on
     * hide.
     */
    private Runnable timeout;
    private PopupMenu menu;
    private ValueAnimator rebound;
    /**
     * Incremented by every cancelRebound; a pulse captures it and stops itself on the first frame
     * after it changes.
     */
    private long reboundEpoch;
    /**
     * Bumped whenever the set of buttons or the compact mode changes, so a menu opened for an
     * older set ignores clicks.
     */
    private long menuConfiguration;
    /**
     * While true the auto-hide timeout re-reveals instead of hiding.
     */
    private boolean menuShowing;

    /**
     * The last applied plan, compared field by field so an identical plan skips relayout and keeps
     * a running pulse.
     */
    private ReceiverControlsLayout.Plan lastPlan;
    /**
     * When true only the overflow button is visible and the other actions live in its PopupMenu.
     */
    private boolean compact;
    private int pulses;
    /** Whether the audio toggle is offered. */
    private boolean audioEnabled;
    private Consumer<Boolean> audioCallback;
    private boolean audioMuted = true;
    private ValueAnimator audioMorph;
    /**
     * Once set, reveal, the timeout and the setters that check it return early.
     */
    private boolean disposed;

    private int viewportWidth;
    /**
     * Zero until a size is reported, which keeps the setters from refitting.
     */
    private int viewportHeight;

    /** Visible part of the host, in the host's content coordinates. */
    private final Rect visibleArea = new Rect();
    /**
     * Scratch rectangles and arrays reused on every pre-draw fit so the listener allocates
     * nothing.
     */
    private final Rect windowFrame = new Rect();
    /**
     * Visible area of the last fit; together with fittedWidth, fittedHeight and fittedCount it
     * lets applyPlacement skip unchanged inputs.
     */
    private final Rect fittedArea = new Rect();
    /**
     * Cached real display size; (0, 0) means not read yet and is restored on a size or
     * configuration change.
     */
    private final Point displaySize = new Point();
    private final int[] screenPosition = new int[2];

    /**
     * The observer the pre-draw listener was added to, kept so it is removed from that same
     * observer even after the view's observer changes.
     */
    private ViewTreeObserver placementObserver;
    /**
     * -1 never matches a real size or count, so it forces the next applyPlacement to refit.
     */
    private int fittedWidth = -1;
    private int fittedHeight = -1;
    private int fittedCount = -1;

    /**
     * Refits before every frame while tracking and returns true so the frame is never cancelled.
     */
    private final ViewTreeObserver.OnPreDrawListener trackPlacement =
            () -> { updateVisiblePlacement(); return true; };

    /**
     * Rebound scales written by the pulse animator and reset to 1 when it ends or is cancelled;
     * bodyScale scales the shell and buttons, glyphScale only the glyphs.
     */
    private float bodyScale = 1f;
    private float glyphScale = 1f;
    /** 0 = speaker, 1 = muted speaker. */
    private float audioMuteProgress = 1f;

    ReceiverControlsView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // Keep the button order fixed regardless of the locale's layout direction.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        // Unclipped so drawing scaled beyond a child's bounds or the padding stays visible.
        setClipChildren(false);
        setClipToPadding(false);
        setElevation(dp(8));

        audio = new IconButton(KIND_AUDIO);
        primary = new IconButton(KIND_PRIMARY);
        pip = new IconButton(KIND_PIP);
        FlexGoText.describe(pip, "pip_playback");
        pip.setOnClickListener(v -> performPipAction());
        close = new IconButton(KIND_EXIT);
        more = new IconButton(KIND_OVERFLOW);
        // Child order is the visual order; the forced LTR direction keeps it left to right or top
        // to bottom.
        addView(audio); addView(primary); addView(pip); addView(close); addView(more);

        audio.setOnClickListener(v -> performAudioAction());

        primary.setOnClickListener(v -> performPrimaryAction());
        close.setOnClickListener(v -> performCloseAction());

        more.setOnClickListener(v -> { if (interactive()) showMenu(); });
        FlexGoText.describe(audio, "unmute_audio");
        FlexGoText.describe(primary, "fullscreen");
        FlexGoText.describe(close, closeKey);
        FlexGoText.describe(more, "more");

        // Starts GONE and transparent so the first reveal counts as an entrance and fades in.
        setVisibility(GONE);
        setAlpha(0f);
        updateChildren();
    }

    /**
     * Any running morph is cancelled and the glyph jumps straight to the new muted state; only a
     * change of the enabled flag discards the menu, pulse and fit cache.
     */
    void setAudioToggle(boolean enabled, boolean muted, Consumer<Boolean> callback) {
        if (disposed) return;
        boolean enabledChanged = audioEnabled != enabled;
        audioEnabled = enabled;
        audioCallback = callback;
        audioMuted = muted;
        if (audioMorph != null) {
            audioMorph.cancel();
            audioMorph = null;
        }
        audioMuteProgress = muted ? 1f : 0f;
        FlexGoText.describe(audio, muted ? "unmute_audio" : "mute_audio");
        // The audio button enters or leaves the row, so an open menu and the cached fit no longer
        // match.
        if (enabledChanged) {
            menuConfiguration++;
            dismissMenu();
            cancelRebound();
            fittedCount = -1;
        }
        updateChildren();
        audio.invalidate();
        // Refits only once a viewport was reported with both sides positive.
        if (viewportWidth > 0 && viewportHeight > 0) onViewportSize(viewportWidth, viewportHeight);
    }

    void setPrimary(Action nextAction, Runnable nextCallback) {
        if (disposed) return;
        // A null action is treated as NONE, which hides the primary button.
        if (nextAction == null) nextAction = Action.NONE;

        // The same action only refreshes its callback.
        if (nextAction == action) {
            // Same action: only the callback is swapped, with no menu dismissal or refit.
            primaryCallback = nextCallback;
            updateEnabled();
            return;
        }

        boolean actionChanged = nextAction != action;
        if (actionChanged) {
            menuConfiguration++;
            dismissMenu();
            cancelRebound();
        }
        action = nextAction; primaryCallback = nextCallback;
        // NONE keeps its old description because the button is then hidden.
        if (action != Action.NONE) FlexGoText.describe(primary, key(action));
        updateChildren();
        if (viewportWidth > 0 && viewportHeight > 0) onViewportSize(viewportWidth, viewportHeight);
    }

    /**
     * Only a switch between having and lacking a callback changes the layout. Example: null to r
     * dismisses the menu and refits; r1 to r2 just stores r2 and returns.
     */
    void setPipAction(Runnable callback) {
        boolean changed = (pipCallback == null) != (callback == null);
        pipCallback = callback;
        if (!changed) return;
        menuConfiguration++;
        dismissMenu();
        fittedCount = -1;
        updateChildren();
        if (viewportWidth > 0 && viewportHeight > 0) onViewportSize(viewportWidth, viewportHeight);
    }

    private void performPipAction() {
        // Clicks and the menu item both go through this, so each needs the controls interactive
        // and a callback.
        if (interactive() && pipCallback != null) pipCallback.run();
    }

    /**
     * The callback runs only after dispose in performCloseAction, so the controls are already
     * inert when it runs.
     */
    void setOnClose(Runnable callback) { closeCallback = callback; }

    /** @param key the text key describing the close button. */
    void setCloseDescriptionKey(String key) {
        // Stored so showMenu labels its close item with the same key.
        closeKey = key;
        FlexGoText.describe(close, key);
    }

    void setInteractionAllowed(BooleanSupplier supplier) {
        // A null supplier becomes one that always refuses, blocking reveal and every action.
        allowed = supplier == null ? () -> false : supplier;
        updateEnabled();
    }

    /**
     * Initial bottom-right placement with 16dp margins; applyPlacement later overwrites width,
     * height and the right and bottom margins of these same params.
     */
    FrameLayout.LayoutParams bottomRightLayoutParams() {
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        params.rightMargin = dp(16); params.bottomMargin = dp(16);
        return params;
    }

    /**
     * @param width owning host width
     * @param height owning host height
     */
    void onViewportSize(int width, int height) {
        // Disposed controls ignore sizes so no layout params change after dispose.
        if (disposed) return;

        // A changed size invalidates the cached display size.
        if (viewportWidth != width || viewportHeight != height) displaySize.set(0, 0);
        // Negative sizes clamp to zero, which the setters then treat as no viewport.
        viewportWidth = Math.max(0, width);
        viewportHeight = Math.max(0, height);

        // A parent that is not a FrameLayout skips visible-area measurement and uses the whole
        // viewport.
        if (getParent() instanceof FrameLayout) {
            FrameLayout frame = (FrameLayout) getParent();

            // When the host already has the reported size, fit against its actually visible area.
            if (frame.getWidth() == width && frame.getHeight() == height && updateVisiblePlacement()) {
                // updateVisiblePlacement already applied the fit, so the fallback below must not
                // run.
                return;
            }
        }

        // Otherwise treat the whole viewport as visible.
        visibleArea.set(0, 0, viewportWidth, viewportHeight);
        applyPlacement(viewportWidth, viewportHeight);
    }

    /**
     * Returns false without touching any state when the host is missing, detached or unsized,
     * letting onViewportSize fall back. Otherwise it finds the part of the host both inside the
     * window's visible frame and the real display, converts it to the host's unscaled,
     * padding-relative coordinates and fits to it.
     */
    private boolean updateVisiblePlacement() {
        if (disposed || !(getParent() instanceof FrameLayout)) return false;
        FrameLayout frame = (FrameLayout) getParent();
        if (!frame.isAttachedToWindow() || frame.getWidth() <= 0 || frame.getHeight() <= 0) {
            return false;
        }

        // Fills windowFrame in screen coordinates.
        frame.getWindowVisibleDisplayFrame(windowFrame);

        // Clip the visible window frame to the real display size, cached until invalidated.
        if (displaySize.x == 0 || displaySize.y == 0) {
            Display display = frame.getDisplay();
            if (display != null) display.getRealSize(displaySize);
        }
        if (displaySize.x > 0 && displaySize.y > 0) {
            // No overlap with the display empties the frame, which then empties the visible area.
            if (!windowFrame.intersect(0, 0, displaySize.x, displaySize.y)) windowFrame.setEmpty();
        }

        frame.getLocationOnScreen(screenPosition);
        // Moves the frame into host-relative coordinates. Example: host at screen (0, 100) and
        // frame (0, 24, 1080, 2200) give (0, -76, 1080, 2100).
        windowFrame.offset(-screenPosition[0], -screenPosition[1]);
        // getLocalVisibleRect returns false when no part of the host is visible; either failure
        // leaves an empty area.
        if (!frame.getLocalVisibleRect(visibleArea) || !visibleArea.intersect(windowFrame)) {
            visibleArea.setEmpty();
        }

        // Undo the combined scale of the host and all its ancestors.
        float screenScaleX = frame.getScaleX();
        float screenScaleY = frame.getScaleY();
        // Walks up while parents are Views; the chain ends at the non-View root.
        for (ViewParent cursor = frame.getParent(); cursor instanceof View;
                cursor = cursor.getParent()) {
            View ancestor = (View) cursor;
            screenScaleX *= ancestor.getScaleX();
            screenScaleY *= ancestor.getScaleY();
        }
        if (screenScaleX > 0f && screenScaleY > 0f) {
            // Ceil for left and top and floor for right and bottom keep the result within the
            // visible part. Example: at scale 2 a left edge of 5 becomes ceil(2.5) = 3.
            visibleArea.set((int) Math.ceil(visibleArea.left / screenScaleX),
                    (int) Math.ceil(visibleArea.top / screenScaleY),
                    (int) Math.floor(visibleArea.right / screenScaleX),
                    (int) Math.floor(visibleArea.bottom / screenScaleY));
        } else {
            // A zero or negative combined scale cannot be undone, so the area is treated as empty.
            visibleArea.setEmpty();
        }

        // The placement works in the host's padded content rectangle.
        visibleArea.offset(-frame.getPaddingLeft(), -frame.getPaddingTop());
        // Bounds are the content size, clamped at zero when padding exceeds the host size.
        applyPlacement(Math.max(0, frame.getWidth() - frame.getPaddingLeft()
                        - frame.getPaddingRight()),
                Math.max(0, frame.getHeight() - frame.getPaddingTop()
                        - frame.getPaddingBottom()));
        // True even when the area came out empty, because the fit was still applied.
        return true;
    }

    private void applyPlacement(int boundsWidth, int boundsHeight) {
        // Counts the buttons a non-compact row needs: primary when an action is set, always one
        // for close, plus audio and pip when offered. Example: PLAY with audio and no pip gives 3.
        int legacyCount = (action != Action.NONE ? 1 : 0)
                + 1 // close or overflow
                + (audioEnabled ? 1 : 0) + (pipCallback != null ? 1 : 0);
        // Skips when bounds, count and visible area all match the last fit.
        if (fittedWidth == boundsWidth && fittedHeight == boundsHeight
                && fittedCount == legacyCount && fittedArea.equals(visibleArea)) return;

        fittedWidth = boundsWidth;
        fittedHeight = boundsHeight;
        fittedCount = legacyCount;
        fittedArea.set(visibleArea);

        // Passes the 56dp button size and the 6, 8 and 16dp values in the order fitVisibleCount
        // expects; the plan picks mode, sizes, padding, gap and margins.
        ReceiverControlsLayout.Plan plan = ReceiverControlsLayout.fitVisibleCount(
                boundsWidth, boundsHeight,
                visibleArea.left, visibleArea.top, visibleArea.right, visibleArea.bottom,
                dp(56), dp(6), dp(8), dp(16), legacyCount);

        if (lastPlan != null && lastPlan.mode == plan.mode && lastPlan.width == plan.width
                && lastPlan.height == plan.height
                && lastPlan.margin == plan.margin && lastPlan.rightMargin == plan.rightMargin
                && lastPlan.bottomMargin == plan.bottomMargin
                && lastPlan.padding == plan.padding && lastPlan.gap == plan.gap
                && lastPlan.button == plan.button) return;

        // A new plan resizes the buttons, so a running pulse is stopped and the scales reset.
        cancelRebound();

        lastPlan = plan;
        boolean wasCompact = compact;
        compact = plan.mode == ReceiverControlsLayout.Mode.COMPACT;
        // Entering or leaving compact mode swaps standalone buttons for the overflow menu, so an
        // open menu is stale.
        if (wasCompact != compact) {
            menuConfiguration++;
            dismissMenu();
        }

        // Only the VERTICAL mode stacks the buttons vertically.
        setOrientation(plan.mode == ReceiverControlsLayout.Mode.VERTICAL ? VERTICAL : HORIZONTAL);
        setPadding(plan.padding, plan.padding, plan.padding, plan.padding);

        // A button gets the gap before it only when a visible button precedes it, so the first one
        // sits flush with the padding. Example: no audio, PLAY and a pip callback give primary no
        // gap while pip and close get plan.gap. Compact mode adds no gaps.
        boolean horizontal = getOrientation() == HORIZONTAL;
        audio.setLayoutParams(new LayoutParams(plan.button, plan.button));
        LayoutParams primaryParams = new LayoutParams(plan.button, plan.button);
        if (!compact && audioEnabled && action != Action.NONE) {
            if (horizontal) primaryParams.leftMargin = plan.gap;
            else primaryParams.topMargin = plan.gap;
        }
        primary.setLayoutParams(primaryParams);
        LayoutParams pipParams = new LayoutParams(plan.button, plan.button);
        if (!compact && pipCallback != null && (audioEnabled || action != Action.NONE)) {
            if (horizontal) pipParams.leftMargin = plan.gap;
            else pipParams.topMargin = plan.gap;
        }
        pip.setLayoutParams(pipParams);
        LayoutParams closeParams = new LayoutParams(plan.button, plan.button);
        if (!compact && (action != Action.NONE || audioEnabled || pipCallback != null)) {
            if (horizontal) closeParams.leftMargin = plan.gap;
            else closeParams.topMargin = plan.gap;
        }
        close.setLayoutParams(closeParams);
        more.setLayoutParams(new LayoutParams(plan.button, plan.button));

        // Apply the plan's size and margins to the host's layout params.
        ViewGroup.LayoutParams currentParams = getLayoutParams();
        // Only a FrameLayout parent's params are updated, and only when a value differs, so an
        // unchanged plan requests no layout.
        if (currentParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) currentParams;
            if (params.width != plan.width || params.height != plan.height
                    || params.rightMargin != plan.rightMargin
                    || params.bottomMargin != plan.bottomMargin) {
                params.width = plan.width; params.height = plan.height;
                params.rightMargin = plan.rightMargin; params.bottomMargin = plan.bottomMargin;
                setLayoutParams(params);
            }
        }
        // Reapplies visibility and backgrounds for the possibly changed compact mode.
        updateChildren();
    }

    /**
     * Measures once now, then registers the pre-draw listener; a call with the already tracked
     * observer only re-measures.
     */
    private void startTrackingPlacement() {
        if (!isAttachedToWindow()) return;
        updateVisiblePlacement();
        ViewTreeObserver observer = getViewTreeObserver();
        if (placementObserver == observer) return;
        if (!observer.isAlive()) return;
        // Detaches from any earlier, possibly dead, observer before switching.
        stopTrackingPlacement();
        placementObserver = observer;
        placementObserver.addOnPreDrawListener(trackPlacement);
    }

    private void stopTrackingPlacement() {
        if (placementObserver == null) return;
        // removeOnPreDrawListener throws on a dead observer, so it is only called while alive.
        if (placementObserver.isAlive()) placementObserver.removeOnPreDrawListener(trackPlacement);
        placementObserver = null;
    }

    /**
     * Without user intent a pulse happens only when state.reveal reports the controls appearing.
     */
    void reveal() { reveal(false); }

    /** With {@code userIntent} the buttons may pulse even when the controls were already shown. */
    void reveal(boolean userIntent) {
        revealInternal(userIntent, true);
    }

    /**
     * Every reveal restarts the auto-hide: it drops the old timeout, cancels any fade, shows the
     * view, starts tracking and schedules a new timeout tied to the current generation. allowPulse
     * is false for the timeout's own re-reveal and the other internal refreshes, so those never
     * pulse.
     */
    private void revealInternal(boolean userIntent, boolean allowPulse) {
        // A context that refuses interaction cannot show the controls.
        if (disposed || !contextAllowed()) return;
        boolean appeared = state.reveal(SystemClock.uptimeMillis());
        if (timeout != null) removeCallbacks(timeout);
        // Cancelling a fade-out also drops its end action, since ViewPropertyAnimator end actions
        // run only on normal completion.
        animate().cancel();
        // Only a hidden view fades in over 140ms; a visible one, even mid fade-out, snaps to full
        // alpha.
        boolean entranceFromHidden = getVisibility() != VISIBLE;
        setVisibility(VISIBLE); startTrackingPlacement();
        if (entranceFromHidden && motionEnabled()) {
            setAlpha(0f); animate().alpha(1f).setDuration(140).start();
        } else setAlpha(1f);
        updateEnabled();
        cancelRebound();
        // Example: with the controls already shown, reveal(true) still pulses while reveal() does
        // not.
        if (allowPulse && (appeared || userIntent) && motionEnabled()) {
            pulses++;
            pulse();
        }
        long owned = state.generation();
        timeout = () -> {
            // Only the reveal that scheduled this timeout may hide the controls.
            if (disposed || owned != state.generation()) return;
            // While the menu is open, or the bar or any button has focus, accessibility focus or a
            // press, this re-reveals without a pulse, which posts a fresh timeout instead of
            // hiding.
            if (menuShowing || isAccessibilityFocused() || audio.isAccessibilityFocused()
                    || primary.isAccessibilityFocused() || close.isAccessibilityFocused()
                    || pip.isAccessibilityFocused() || pip.hasFocus() || pip.isPressed()
                    || more.isAccessibilityFocused() || audio.hasFocus() || primary.hasFocus()
                    || close.hasFocus() || more.hasFocus() || isPressed() || audio.isPressed()
                    || primary.isPressed() || close.isPressed() || more.isPressed()) {
                revealInternal(false, false);
                return;
            }
            // Only when state.expire accepts this generation and the current time does the view
            // fade out.
            if (state.expire(owned, SystemClock.uptimeMillis())) hideView(true);
        };
        // With touch exploration on no timeout is posted, so the controls stay until hidden
        // explicitly.
        if (!touchExploration()) postDelayed(timeout, 3_000);
    }

    void hide(boolean animated) {
        // The state is cleared first so interactive() already fails during the fade and the
        // generation check in hideView sees the hidden state.
        state.hide();
        if (timeout != null) removeCallbacks(timeout);
        dismissMenu();
        hideView(animated);
    }

    private void hideView(boolean animated) {
        // Stops refitting on every frame once hiding starts.
        stopTrackingPlacement();
        animate().cancel();
        // Refreshes the enabled flags from the already updated state.
        updateEnabled();
        long owned = state.generation();

        // A reveal during the fade changes the generation and keeps the view visible.
        if (animated && motionEnabled()) {
            animate().alpha(0f).setDuration(160).withEndAction(() -> {
                if (!state.visible() && state.generation() == owned) setVisibility(GONE);
            }).start();
        } else { setAlpha(0f); setVisibility(GONE); }
        // The pulse must not keep scaling a view that is fading out or gone.
        cancelRebound();
    }

    /**
     * Runs once; the flag is set before hide so onDetachedFromWindow and the guarded methods skip
     * repeated work.
     */
    void dispose() {
        if (disposed) return;
        disposed = true;
        if (audioMorph != null) { audioMorph.cancel(); audioMorph = null; }
        hide(false); clearAnimation();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes tracking when reattached while the state is still visible.
        if (state.visible()) startTrackingPlacement();
    }

    @Override protected void onDetachedFromWindow() {
        // Detaching hides at once, removing the timeout, the menu and the pre-draw listener.
        if (!disposed) hide(false);
        super.onDetachedFromWindow();
    }

    @Override protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // -1 forces the next applyPlacement to rebuild even when the other inputs match, and the
        // display size is read again.
        fittedWidth = -1;
        displaySize.set(0, 0);
        menuConfiguration++;
        dismissMenu(); cancelRebound(); FlexGoText.refresh(this);
    }

    boolean isControlsVisible() { return state.visible(); }
    long deadlineMs() { return state.deadline(); }
    long generation() { return state.generation(); }
    int pulses() { return pulses; }
    /** True when the standalone mute button is displayed. */
    boolean isAudioVisible() { return !compact && audioEnabled && audio.getVisibility() == VISIBLE; }

    /** True when this control currently represents muted status. */
    boolean isAudioMuted() { return audioMuted; }

    /**
     * 0 is the speaker, 1 the muted speaker; values between appear only during the morph.
     */
    float audioMuteProgress() { return audioMuteProgress; }

    boolean performAudioClick() {
        // Goes through the real listener, so performAudioAction checks interactive() again.
        return interactive() && !compact && audioEnabled && audio.isEnabled()
                && audio.performClick();
    }

    /** True when the standalone primary button is displayed. */
    boolean isPrimaryVisible() { return !compact && primary.getVisibility() == VISIBLE; }

    CharSequence primaryDescription() { return primary.getContentDescription(); }

    /** True only when primary has a clickable action. */
    boolean canClickPrimary() {
        // Compact mode hides the primary button, so its action is then reachable only from the
        // menu.
        return interactive() && !compact && action != Action.NONE && primary.isEnabled();
    }
    /** Invokes the same button listener as a touch press. */
    boolean performPrimaryClick() {
        return canClickPrimary() && primary.performClick();
    }

    boolean performCloseClick() {
        // Succeeds only when close is standalone; in compact mode close is reachable only through
        // the menu.
        return interactive() && !compact && close.isEnabled() && close.performClick();
    }
    boolean isCompact() { return compact; }

    /**
     * A throwing supplier counts as a refusal, so a failing check never shows or enables the
     * controls.
     */
    private boolean contextAllowed() {
        try {
            return allowed.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }
    private boolean interactive() {
        // A view fading out still has alpha above zero, so the cleared state is what blocks input
        // then.
        return !disposed && state.visible() && isShown() && getAlpha() > 0f && contextAllowed();
    }

    /**
     * Flips the local muted flag, reports the new value, morphs the glyph and restarts the
     * auto-hide without a pulse. Example: muted true gives the callback false and animates toward
     * 0.
     */
    private void performAudioAction() {
        if (!interactive() || !audioEnabled) return;
        audioMuted = !audioMuted;
        FlexGoText.describe(audio, audioMuted ? "unmute_audio" : "mute_audio");
        if (audioCallback != null) audioCallback.accept(audioMuted);
        animateAudioState(audioMuted);
        revealInternal(false, false);
    }

    private void animateAudioState(boolean muted) {
        if (audioMorph != null) { audioMorph.cancel(); audioMorph = null; }
        float target = muted ? 1f : 0f;
        if (!motionEnabled()) {
            audioMuteProgress = target;
            audio.invalidate();
            return;
        }
        // Animates from whatever audioMuteProgress holds after the cancel above to the target over
        // 220ms.
        ValueAnimator morph = ValueAnimator.ofFloat(audioMuteProgress, target);
        audioMorph = morph;
        morph.setDuration(220);
        morph.setInterpolator(new DecelerateInterpolator());
        morph.addUpdateListener(animation -> {
            // A newer morph or disposal makes this animator cancel itself on its next frame.
            if (disposed || audioMorph != morph) { morph.cancel(); return; }
            audioMuteProgress = (float) animation.getAnimatedValue();
            audio.invalidate();
        });
        morph.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Only the animator still recorded as current settles the final progress and
                // clears the field.
                if (audioMorph != morph) return;
                audioMorph = null;
                audioMuteProgress = target;
                audio.invalidate();
            }
        });
        morph.start();
    }

    private void performPrimaryAction() {
        if (interactive() && action != Action.NONE && primaryCallback != null) primaryCallback.run();
    }

    private void performCloseAction() {
        // Disposes before running the callback, so the controls are inert when the host reacts to
        // closing.
        if (interactive() && closeCallback != null) { dispose(); closeCallback.run(); }
    }

    private void updateEnabled() {
        // Buttons are enabled only while visible, not disposed and allowed; audio and pip also
        // need their feature offered.
        boolean enabled = !disposed && state.visible() && contextAllowed();
        audio.setEnabled(enabled && audioEnabled); primary.setEnabled(enabled);
        pip.setEnabled(enabled && pipCallback != null);
        close.setEnabled(enabled); more.setEnabled(enabled);
    }

    private void updateChildren() {
        // Compact shows only the overflow; otherwise close always shows, plus audio, primary and
        // pip when each is offered.
        audio.setVisibility(!compact && audioEnabled ? VISIBLE : GONE);
        primary.setVisibility(!compact && action != Action.NONE ? VISIBLE : GONE);
        pip.setVisibility(!compact && pipCallback != null ? VISIBLE : GONE);
        close.setVisibility(compact ? GONE : VISIBLE);
        more.setVisibility(compact ? VISIBLE : GONE);
        // Backgrounds are rebuilt because the primary face colour depends on the current action.
        audio.refreshBackground(); primary.refreshBackground(); pip.refreshBackground();
        close.refreshBackground(); more.refreshBackground();
        updateEnabled();

        // Restore this host's translucent shell after changing children.
        GradientDrawable shell = new GradientDrawable() {
            @Override public void draw(Canvas canvas) {
                // The shell follows the rebound scale around its own centre.
                int save = canvas.save();
                canvas.scale(bodyScale, bodyScale, getBounds().exactCenterX(),
                        getBounds().exactCenterY());
                super.draw(canvas);
                canvas.restoreToCount(save);
            }
        };
        // The 34dp corner radius rounds the ends of the bar; the 1dp stroke outlines it.
        shell.setColor(0xED0B1424); shell.setCornerRadius(dp(34)); shell.setStroke(dp(1), 0x337D98B7);
        setBackground(shell);
    }

    /**
     * Runs ButtonReboundMotion over a 0 to 420 range in 420ms with a linear interpolator, so the
     * sampled value equals elapsed milliseconds. It captures the rebound epoch and the state
     * generation; a cancel, a new generation, hiding, a refused context or disabled animators end
     * it on the next frame.
     */
    private void pulse() {
        long generation = reboundEpoch;
        long viewerGeneration = state.generation();
        // False in compact mode or when the last plan has no padding; before any plan it counts as
        // padded.
        boolean padded = !compact && (lastPlan == null || lastPlan.padding > 0);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 420f);
        rebound = animator; animator.setDuration(420); animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            if (generation != reboundEpoch || disposed || viewerGeneration != state.generation()
                    || !state.visible()
                    || !contextAllowed() || !motionEnabled()) {
                cancelRebound(); return;
            }
            ButtonReboundMotion.Frame frame = ButtonReboundMotion.INSTANCE.sample(
                    (Float) a.getAnimatedValue(), padded, true);
            bodyScale = frame.getBody(); glyphScale = frame.getGlyph();
            invalidateLayers();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator ended) {
                // Only the still-current animator resets the scales; a cancelled one had them
                // reset by cancelRebound.
                if (generation == reboundEpoch && rebound == animator) { rebound = null; glyphScale = 1f; bodyScale = 1f; invalidateLayers(); }
            }
        });
        animator.start();
    }

    private void cancelRebound() {
        // The epoch is bumped before cancelling so the cancelled animator's end listener sees a
        // stale epoch and does nothing.
        reboundEpoch++;
        ValueAnimator animator = rebound; rebound = null;
        if (animator != null) animator.cancel();
        glyphScale = 1f; bodyScale = 1f; invalidateLayers();
    }

    private void invalidateLayers() {
        invalidate(); audio.invalidate(); primary.invalidate(); pip.invalidate(); close.invalidate(); more.invalidate();
    }

    /**
     * Builds a new PopupMenu on the overflow button with items ordered audio, primary, pip and
     * close; ids 3, 1, 4 and 2 map back to the perform methods. It captures menuConfiguration, so
     * a configuration change while open makes clicks return false.
     */
    private void showMenu() {
        dismissMenu();
        if (!interactive()) return;
        long generation = menuConfiguration;
        PopupMenu popup = new PopupMenu(getContext(), more); menu = popup; menuShowing = true;
        if (audioEnabled)
            popup.getMenu().add(Menu.NONE, 3, 0,
                    FlexGoText.get(getContext(), audioMuted ? "unmute_audio" : "mute_audio"));
        if (action != Action.NONE) popup.getMenu().add(Menu.NONE, 1, 1, FlexGoText.get(getContext(), key(action)));
        if (pipCallback != null)
            popup.getMenu().add(Menu.NONE, 4, 2, FlexGoText.get(getContext(), "pip_playback"));
        popup.getMenu().add(Menu.NONE, 2, 3, FlexGoText.get(getContext(), closeKey));
        popup.setOnMenuItemClickListener(item -> {
            // A click also rechecks interactive(), since the controls may have hidden while the
            // menu was open.
            if (generation != menuConfiguration || !interactive()) return false;
            if (item.getItemId() == 3) performAudioAction();
            else if (item.getItemId() == 1) performPrimaryAction();
            else if (item.getItemId() == 4) performPipAction();
            else if (item.getItemId() == 2) performCloseAction(); else return false;
            return true;
        });
        popup.setOnDismissListener(ignored -> {
            // Only the current popup clears the fields; a replaced one's late dismissal is
            // ignored.
            if (menu != popup) return;
            menu = null; menuShowing = false;
            // The auto-hide was held off while the menu showed, so closing it restarts the
            // timeout.
            if (!disposed && state.visible()) revealInternal(false, false);
        });
        popup.show();
    }

    private void dismissMenu() {
        // Fields are cleared before dismiss so the dismiss listener sees menu != popup and skips
        // its re-reveal.
        PopupMenu dismissing = menu; menu = null; menuShowing = false;
        if (dismissing != null) dismissing.dismiss();
    }

    /**
     * False when animators are switched off system-wide; every animation then jumps to its end
     * state.
     */
    private boolean motionEnabled() { return ValueAnimator.areAnimatorsEnabled(); }
    private boolean touchExploration() {
        AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isTouchExplorationEnabled();
    }

    private int dp(float value) {
        // Rounds to the nearest pixel. Example: at density 2.75, dp(6) = 16.5 rounds to 17.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * NONE and PLAY both fall to the play key; setPrimary skips describing for NONE.
     */
    private static String key(Action action) {
        switch (action) {
            case OVERVIEW: return "show_all_screens";
            case PIP: return "pip_playback";
            case FULLSCREEN: return "fullscreen";
            case PAUSE: return "pause";
            case REPLAY: return "replay";
            default: return "play";
        }
    }

    /** Linearly interpolates two colours per RGB channel; the result is opaque. */
    private static int blend(int from, int to, float fraction) {
        // Example: from black to white at 0.28 each channel becomes round(255 × 0.28) = 71.
        return Color.rgb(Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * fraction),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * fraction),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction));
    }

    /** Circular button face: a dark ring around a radial-gradient fill. */
    private final class ButtonFace extends Drawable {
        /**
         * The shader is rebuilt on each bounds change and reused by draw.
         */
        private final int fill;
        private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float cx;
        private float cy;
        private float radius;
        private float inner;
        private Shader gradient;
        private int drawAlpha = 255;

        ButtonFace(int fillColor) { fill = fillColor; }

        @Override protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            cx = bounds.exactCenterX();
            cy = bounds.exactCenterY();
            radius = Math.min(bounds.width(), bounds.height()) / 2f;
            if (radius <= 0f) { gradient = null; return; }
            // The ring is 0.75dp but at most an eighth of the radius. Example: 56px bounds at
            // density 2 give radius 28, ring min(2, 3.5) = 2 and inner 26.
            float ring = Math.min(dp(0.75f), radius / 8f);
            // The 0.01 floor keeps the gradient radius positive, which RadialGradient requires.
            inner = Math.max(0.01f, radius - ring);
            int halo = blend(fill, 0xFFF1F5FB, 0.28f);
            // Stops keep the fill solid to 82% of the inner radius, then blend through halo, the
            // fill pulled 28% toward the rim colour, to the rim.
            gradient = new RadialGradient(cx, cy, inner,
                    new int[] {fill, fill, halo, 0xFFEDF3FB},
                    new float[] {0f, 0.82f, 0.94f, 1f},
                    Shader.TileMode.CLAMP);
        }

        @Override public void draw(Canvas canvas) {
            if (radius <= 0f) return;
            facePaint.setShader(null);
            facePaint.setColor(0xCC08111E);
            // The ring is 204/255 of the drawable alpha. Example: drawAlpha 128 gives 128 × 204 /
            // 255 = 102.
            facePaint.setAlpha(drawAlpha * 204 / 255);
            canvas.drawCircle(cx, cy, radius, facePaint);
            facePaint.setShader(gradient);
            facePaint.setAlpha(drawAlpha);
            canvas.drawCircle(cx, cy, inner, facePaint);
            // Cleared so the next draw starts its ring without the gradient.
            facePaint.setShader(null);
        }

        @Override public void setAlpha(int alpha) {
            // Clamped to 0..255 before use as a Paint alpha.
            drawAlpha = Math.max(0, Math.min(255, alpha));
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
            facePaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** A round control button that draws its own vector glyph. */
    private final class IconButton extends View {
        final int kind; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final Path speakerPath = new Path();

        /**
         * Clickable and focusable so clicks, keyboard focus and accessibility focus reach it; the
         * auto-hide timeout checks that focus.
         */
        IconButton(int iconKind) {
            super(ReceiverControlsView.this.getContext());
            kind = iconKind;
            setClickable(true);
            setFocusable(true);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        void refreshBackground() {
            // Only the primary button in OVERVIEW gets its own face colour; every other button and
            // action use the default.
            int color = kind == KIND_PRIMARY && action == Action.OVERVIEW ? 0xCC2473DC : 0xFF0B1424;
            ButtonFace base = new ButtonFace(color);
            GradientDrawable mask = new GradientDrawable();
            mask.setShape(GradientDrawable.OVAL);
            mask.setColor(Color.WHITE);
            ColorStateList ripple = ColorStateList.valueOf(0x55FFFFFF);
            // The white oval mask confines the ripple to the round face.
            setBackground(new RippleDrawable(ripple, base, mask));
            invalidate();
        }

        @Override public void draw(Canvas canvas) {
            // The rebound scales the whole button around its centre.
            int save = canvas.save();
            canvas.scale(bodyScale, bodyScale, getWidth() / 2f, getHeight() / 2f);
            super.draw(canvas);
            canvas.restoreToCount(save);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Glyphs use a 56-unit design box centred on the origin; side converts units to
            // pixels. Example: a 112px button gives side 2, so the exit cross spans -14 to 14 px.
            int save = canvas.save(); float side = Math.min(getWidth(), getHeight()) / 56f;

            // The glyph is drawn inside the body scale; dividing it back out lets the glyph
            // follow its own scale around the same centre.
            canvas.translate(getWidth() / 2f, getHeight() / 2f); canvas.scale(side * glyphScale / bodyScale, side * glyphScale / bodyScale);
            paint.setColor(0xFFFFFFFF); paint.setAlpha(255);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.4f);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            if (kind == KIND_EXIT) {
                canvas.drawLine(-7, -7, 7, 7, paint); canvas.drawLine(7, -7, -7, 7, paint);
            } else if (kind == KIND_OVERFLOW) {
                paint.setStyle(Paint.Style.FILL);
                // Three dots seven units apart, centred.
                for (int index = -1; index <= 1; index++) canvas.drawCircle(index * 7, 0, 1.8f, paint);
            } else if (kind == KIND_AUDIO) {
                drawAnimatedAudioGlyph(canvas);
            } else {
                // The pip button always draws the PIP glyph; the primary button draws its action,
                // with NONE and FULLSCREEN sharing the corner-bracket default.
                Action state = kind == KIND_PIP ? Action.PIP : action;
                switch (state) {
                    case OVERVIEW:
                        // A 2 × 2 grid of 8 × 6 rounded squares; x offsets of 12 and y offsets of
                        // 10 leave a gap of 4 between them.
                        for (int row = -1; row <= 0; row++) {
                            for (int column = -1; column <= 0; column++) {
                                int x = column * 12;
                                int y = row * 10;
                                canvas.drawRoundRect(new RectF(x + 2, y + 2, x + 10, y + 8), 1.2f, 1.2f, paint);
                            }
                        }
                        break;
                    case PAUSE:
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRoundRect(-8, -10, -3, 10, 1, 1, paint);
                        canvas.drawRoundRect(3, -10, 8, 10, 1, 1, paint);
                        break;
                    case PIP:
                        // Outer frame with a filled inset window.
                        canvas.drawRoundRect(new RectF(-11, -8, 11, 8), 1, 1, paint);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(0, 0, 8, 5, paint);
                        break;
                    case PLAY: {
                        paint.setStyle(Paint.Style.FILL);
                        Path play = new Path();
                        play.moveTo(-6, -10); play.lineTo(10, 0); play.lineTo(-6, 10); play.close();
                        canvas.drawPath(play, paint);
                        break;
                    }
                    case REPLAY:
                        // A 290° arc leaves a gap at the top right, where the two lines form the
                        // arrowhead.
                        canvas.drawArc(new RectF(-10, -10, 10, 10), -65, 290, false, paint);
                        canvas.drawLine(4, -10, 4, -3, paint); canvas.drawLine(4, -10, 11, -9, paint);
                        break;
                    default: {
                        int[] signs = {-1, 1};
                        // Each sign pair draws one corner bracket. Example: x = -1, y = -1 draws
                        // (-5, -10) to (-10, -10) to (-10, -5), the top-left corner.
                        for (int x : signs) for (int y : signs) {
                            canvas.drawLine(x * 5, y * 10, x * 10, y * 10, paint);
                            canvas.drawLine(x * 10, y * 10, x * 10, y * 5, paint);
                        }
                        break;
                    }
                }
            }
            canvas.restoreToCount(save);
        }

        private void drawAnimatedAudioGlyph(Canvas canvas) {
            // The morph is clamped to 0..1; pop peaks at 8% enlargement halfway, where sin(π/2) =
            // 1, and is 0 at both ends.
            float morph = Math.max(0f, Math.min(1f, audioMuteProgress));
            float intact = 1f - morph;
            float pop = (float) Math.sin(morph * Math.PI) * 0.08f;
            canvas.save(); canvas.scale(1f + pop, 1f + pop);
            speakerPath.reset();
            speakerPath.moveTo(-10, -3.5f); speakerPath.lineTo(-5.5f, -3.5f);
            speakerPath.lineTo(0.5f, -8.5f); speakerPath.lineTo(0.5f, 8.5f);
            speakerPath.lineTo(-5.5f, 3.5f); speakerPath.lineTo(-10, 3.5f);
            speakerPath.close();

            // Speaker outline first, then the sound waves that fade out as the mute progress
            // grows, then the slash that grows with it.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.2f);
            paint.setColor(Color.WHITE);
            // Outline alpha is 255 as a speaker and 215 when fully muted.
            paint.setAlpha(Math.round(215f + 40f * intact));
            canvas.drawPath(speakerPath, paint);

            // The near wave uses intact × 1.35 clamped to 1, so it stays full until morph reaches
            // about 0.26. Example: morph 0.5 gives 0.675.
            float nearProgress = Math.max(0f, Math.min(1f, (intact * 1.35f)));
            // The 0.01 threshold skips arcs too faint to see.
            if (nearProgress > 0.01f) {
                float radius = 4.2f + 1.3f * nearProgress;
                paint.setAlpha(Math.round(255f * nearProgress));
                paint.setStrokeWidth(2.1f);
                canvas.drawArc(new RectF(0.5f - radius, -radius, 0.5f + radius, radius),
                        -44f * nearProgress, 88f * nearProgress, false, paint);
            }

            // The far wave fades first and is gone once intact drops to 0.2. Example: morph 0.5
            // gives (0.5 - 0.2) / 0.8 = 0.375.
            float farProgress = Math.max(0f, Math.min(1f, (intact - 0.20f) / 0.80f));
            if (farProgress > 0.01f) {
                float radius = 7.4f + 2.1f * farProgress;
                paint.setAlpha(Math.round(235f * farProgress));
                paint.setStrokeWidth(2.1f);
                canvas.drawArc(new RectF(0.5f - radius, -radius, 0.5f + radius, radius),
                        -48f * farProgress, 96f * farProgress, false, paint);
            }
            // The slash is drawn twice, a wide dark stroke under a white one, so it cuts visibly
            // through the outline; it grows from the top-left corner to the full 19-unit diagonal
            // at morph 1.
            if (morph > 0.01f) {
                float startX = -9.5f; float startY = -9.5f;
                float length = 19f * morph;
                paint.setColor(0xFF0B1424); paint.setAlpha(Math.round(240f * morph));
                paint.setStrokeWidth(4.8f);
                canvas.drawLine(startX, startY, startX + length, startY + length, paint);
                paint.setColor(Color.WHITE); paint.setAlpha(Math.round(255f * morph));
                paint.setStrokeWidth(2.4f);
                canvas.drawLine(startX, startY, startX + length, startY + length, paint);
            }
            // Restores the pop scale saved above so the caller's own restore still balances.
            canvas.restore();
        }
    }
}
