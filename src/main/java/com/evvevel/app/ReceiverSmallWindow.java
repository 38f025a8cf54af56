/*
 * Moves receiver playback into a compact presentation and back. It uses system picture-in-picture
 * when the device supports it, otherwise a floating ReceiverWindow overlay that takes the video
 * view out of its activity parent and later puts it back at its old index with its old layout
 * params. The transition counter voids delayed verification runnables when a newer action starts.
 * preservingPlayback records that playback should keep going while compact. A static ACTIVATION
 * policy, shared by all instances, records compact and full-screen requests.
 */
package com.evvevel.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;

final class ReceiverSmallWindow {
    private static final ReceiverActivationPolicy ACTIVATION =
        new ReceiverActivationPolicy();

    private final Activity activity;
    /**
     * Posts the delayed verification on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ReceiverWindow overlay;
    private View content;
    private ViewGroup contentParent;
    private int contentIndex;
    private ViewGroup.LayoutParams contentParams;
    private boolean preservingPlayback;
    private boolean fullscreenFallback;
    /**
     * Each delayed check captures this value and exits if it has since changed.
     */
    private long transition;
    private Runnable pending;
    private int contentWidth;
    private int contentHeight;

    static boolean consumeCompactUnderlay() {
        return ACTIVATION.consumeCompactUnderlay(
            SystemClock.elapsedRealtime()
        );
    }

    static void newContentArrival() {
        ACTIVATION.fullScreenRequested();
    }

    ReceiverSmallWindow(Activity activity) {
        this.activity = activity;
    }

    private void cancelTransition() {
        // Bumping the counter voids any runnable already running or posted with the older value,
        // even if removeCallbacks misses it.
        transition++;
        fullscreenFallback = false;
        if (pending != null) {
            main.removeCallbacks(pending);
            pending = null;
        }
    }

    /**
     * After 400 ms checks whether picture-in-picture really started. If it did not, one explicit
     * request is retried with retry off, so at most one retry happens; otherwise it falls back to
     * the overlay.
     */
    private void verifyNative(
        View video,
        long begin,
        boolean retryFallback
    ) {
        pending = () -> {
            // Cleared first so hostResumed no longer treats the transition as in flight.
            pending = null;
            if (begin != transition || !preservingPlayback) return;
            if (activity.isFinishing() || activity.isDestroyed()
                || FlexGoApplication.stopped()) return;
            if (activity.isInPictureInPictureMode()) {
                fullscreenFallback = false;
                return;
            }
            if (retryFallback && requestNative(video)) {
                verifyNative(video, begin, false);
            } else if (!enterOverlay(video) && fullscreenFallback) {
                expand();
            }
        };
        main.postDelayed(pending, 400);
    }

    private boolean requestNative(View video) {
        try {
            // The system may refuse by returning false or by throwing; both count as failure.
            return activity.enterPictureInPictureMode(params(video, true));
        } catch (RuntimeException | LinkageError ignored) {}
        return false;
    }

    void nativeModeChanged(boolean inMode) {
        // restoreContent clears preservingPlayback, so the flag is set again after it when
        // entering picture-in-picture. On leaving, playback is kept only if an overlay is still
        // shown.
        cancelTransition();
        if (inMode) {
            restoreContent();
            preservingPlayback = true;
        } else if (!overlay()) preservingPlayback = false;
    }

    boolean systemSupported() {
        return activity.getPackageManager().hasSystemFeature(
            PackageManager.FEATURE_PICTURE_IN_PICTURE
        );
    }

    boolean available() {
        return systemSupported()
            || Settings.canDrawOverlays(activity);
    }

    boolean overlay() {
        ReceiverWindow current = overlay;
        return current != null && current.visible();
    }

    boolean active() {
        return overlay() || activity.isInPictureInPictureMode();
    }

    boolean preservesPlayback() {
        return preservingPlayback || active();
    }

    void contentAspect(int width, int height) {
        // Negative sizes become 0, which params() and enterOverlay treat as unknown.
        contentWidth = Math.max(0, width);
        contentHeight = Math.max(0, height);
    }

    /**
     * Size comes from the known content size, then the view, then the display. The ratio is then
     * clamped; for example 3000x1000 gives 300000 > 239000, so 239:100 is used.
     */
    private PictureInPictureParams params(
        View video,
        boolean autoEnter
    ) {
        int width = video == null ? 0 : video.getWidth();
        int height = video == null ? 0 : video.getHeight();
        if (contentWidth > 0 && contentHeight > 0) {
            width = contentWidth;
            height = contentHeight;
        }
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics =
                activity.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        width = Math.max(1, width);
        height = Math.max(1, height);
        // Clamp to the aspect range picture-in-picture accepts (100:239 to 239:100).
        Rational ratio =
            (long) width * 239 < (long) height * 100
                ? new Rational(100, 239)
                : (long) width * 100 > (long) height * 239
                    ? new Rational(239, 100)
                    : new Rational(width, height);
        PictureInPictureParams.Builder builder =
            new PictureInPictureParams.Builder()
                .setAspectRatio(ratio);
        Rect hint = new Rect();
        // A source hint is given only when not already in picture-in-picture and the view has a
        // visible on-screen area.
        if (!activity.isInPictureInPictureMode()
            && video != null
            && video.getGlobalVisibleRect(hint) && !hint.isEmpty()) {
            builder.setSourceRectHint(hint);
        }
        // Auto-enter and seamless resize need API 31; on older versions autoEnter has no effect.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setAutoEnterEnabled(autoEnter)
                .setSeamlessResizeEnabled(true);
        }
        return builder.build();
    }

    void configure(View video, boolean autoEnter) {
        // Turning auto-enter off also stops any pending transition and drops the preserve intent
        // unless a compact mode is already showing.
        if (!autoEnter) {
            cancelTransition();
            if (!active()) preservingPlayback = false;
        }
        if (!systemSupported()) return;
        try {
            activity.setPictureInPictureParams(params(video, autoEnter));
        } catch (RuntimeException ignored) {}
    }

    boolean enter(View video, boolean opening, boolean autoEnter) {
        if (!opening || video == null || activity.isFinishing()
            || activity.isDestroyed()) return false;
        // Already compact or entering: report success without starting a second transition.
        if (preservesPlayback()) return true;
        ACTIVATION.compactRequested(SystemClock.elapsedRealtime());
        cancelTransition();
        preservingPlayback = true;
        // Captured after cancelTransition has bumped the counter, so only verifications started
        // here match it.
        long begin = transition;
        if (systemSupported()) {
            // On API 31+ the system enters on its own once auto-enter is armed, so only a later
            // check is scheduled.
            if (autoEnter && Build.VERSION.SDK_INT >= 31) {
                configure(video, true);
                verifyNative(video, begin, true);
                return true;
            }
            if (requestNative(video)) {
                verifyNative(video, begin, false);
                return true;
            }
        }
        return enterOverlay(video);
    }

    /**
     * The video argument is unused; incoming content always goes full screen.
     */
    boolean enterIncoming(View video, boolean opening) {
        if (!opening || FlexGoApplication.stopped()) return false;
        newContentArrival();
        expand();
        return true;
    }

    private boolean enterOverlay(View video) {
        if (FlexGoApplication.stopped() || activity.isFinishing()
            || activity.isDestroyed()
            || !Settings.canDrawOverlays(activity)) {
            preservingPlayback = false;
            return false;
        }
        ReceiverWindow window = null;
        try {
            window = new ReceiverWindow(
                activity,
                contentWidth > 0
                    ? contentWidth
                    : video.getWidth(),
                contentHeight > 0
                    ? contentHeight
                    : video.getHeight()
            );
            overlay = window;
            content = video;
            contentParent =
                video.getParent() instanceof ViewGroup parent
                    ? parent : null;
            contentIndex = contentParent == null
                ? 0 : contentParent.indexOfChild(video);
            contentParams = video.getLayoutParams();
            // A view can have only one parent, so it must leave the activity hierarchy before the
            // window takes it.
            if (video.getParent() instanceof ViewGroup parent) {
                parent.removeView(video);
            }
            window.content(video);
            // Sends the task to the background so the overlay stays on top of other apps.
            activity.moveTaskToBack(true);
            return true;
        } catch (RuntimeException error) {
            // A window that failed to build never took the view, which still sits in its parent.
            if (window == null) {
                preservingPlayback = false;
                return false;
            }
            // The view may already sit inside the half-built window; it is detached before being
            // returned to the activity.
            if (video.getParent() instanceof ViewGroup parent) {
                parent.removeView(video);
            }
            if (window != null) window.close();
            overlay = null;
            content = null;
            preservingPlayback = false;
            returnContent(video);
            return false;
        }
    }

    private void returnContent(View video) {
        ViewGroup parent = contentParent;
        contentParent = null;
        // Without an attached parent the view replaces the whole content view.
        if (parent == null || !parent.isAttachedToWindow()) {
            activity.setContentView(video);
            return;
        }
        // Index is clamped because the parent may have fewer children now than when the view was
        // removed.
        int index = Math.max(
            0,
            Math.min(contentIndex, parent.getChildCount())
        );
        parent.addView(video, index, contentParams);
    }

    void restoreContent() {
        cancelTransition();
        preservingPlayback = false;
        ReceiverWindow window = overlay;
        // Preserve state is cleared even when there is no overlay to take down.
        if (window == null) return;
        View video = content;
        overlay = null;
        content = null;
        // Detached from the overlay before reattaching, since a view cannot have two parents.
        if (video != null && video.getParent() instanceof ViewGroup parent) {
            parent.removeView(video);
        }
        // Skipped while the activity is finishing or destroyed, but the window is still closed.
        if (video != null && !activity.isFinishing()
            && !activity.isDestroyed()) returnContent(video);
        window.close();
    }

    void hostResumed() {
        // Nothing to restore while still compact, or while a verification is pending for an active
        // preserve.
        if (activity.isInPictureInPictureMode() || overlay()) return;
        if (pending != null && preservingPlayback) return;
        restoreContent();
    }

    void expand() {
        ACTIVATION.fullScreenRequested();
        restoreContent();
        ActivityManager manager =
            (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return;
        // Finds this activity's own task by id and moves only that task to the front.
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            if (task.getTaskInfo().id == activity.getTaskId()) {
                task.moveToFront();
                return;
            }
        }
    }

    void close() {
        cancelTransition();
        preservingPlayback = false;
        ReceiverWindow window = overlay;
        overlay = null;
        content = null;
        if (window != null) window.close();
        // Re-applies the parameters with auto-enter off and no source view, so the size falls back
        // to content or display.
        configure(null, false);
    }
}
