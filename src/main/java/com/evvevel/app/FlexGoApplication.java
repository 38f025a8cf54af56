/*
 * Sets up the main process: tracks Activity visibility, picture-in-picture and outgoing sessions
 * through BackgroundPresencePolicy and shows or hides the overlay badge to match. Every state
 * change goes through refresh(), which cancels any queued badge update and queues a new one 240 ms
 * later on the main looper. The static explicitlyStopped flag is set by taskRemoved, which shuts
 * down the relay, services and overlays, and is cleared only by a non-automatic open; automatic
 * opens and new outgoing activity are refused while it is set.
 */
package com.evvevel.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
Process entry point.  Owns the one cross-Activity presence badge and is the
single in-process source of truth for an explicit user stop.
*/
public final class FlexGoApplication extends Application
        implements Application.ActivityLifecycleCallbacks {
    /**
     * Intent extra; when true the open counts as automatic and is refused after a user stop.
     */
    static final String AUTOMATIC_WINDOW =
            "com.zalnevia.muplex.AUTOMATIC_WINDOW";
    /**
     * Set only in onCreate of a process not named ":startup"; every static entry point does
     * nothing useful while it is null.
     */
    private static FlexGoApplication instance;
    private static volatile boolean explicitlyStopped;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BackgroundPresencePolicy policy = new BackgroundPresencePolicy();
    private BackgroundDeviceBadge badge;
    private Runnable pending;
    private MuplexUpdates updates;

    @Override
    public void onCreate() {
        super.onCreate();
        // getProcessName needs API 28; in a ":startup" process all setup is skipped and instance
        // stays null.
        if (Build.VERSION.SDK_INT >= 28 && getProcessName().endsWith(":startup")) return;
        instance = this;
        MainActivity.retainApplicationContext(this);
        registerActivityLifecycleCallbacks(this);
        refresh();
        // Preload the VLC native libraries early.
        VlcNativeLoader.preload();
    }

    static boolean stopped() { return explicitlyStopped; }

    /**
     * Returns whether the activity may continue. A manual open clears the stop flag and restarts
     * updates; an automatic open after a stop returns false.
     */
    static boolean open(MainActivity activity, Intent intent) {
        FlexGoApplication app = instance;
        boolean automatic = intent != null
                && intent.getBooleanExtra(AUTOMATIC_WINDOW, false);
        if (explicitlyStopped && automatic) return false;
        if (app != null && !automatic) {
            explicitlyStopped = false;
            app.policy.opened();
            app.refresh();
            if (app.updates == null) app.updates = new MuplexUpdates(app);
            app.updates.start();
        }
        return !explicitlyStopped;
    }

    /**
     * Hops to the main thread, then runs once per stop because of the flag check.
     */
    static void taskRemoved(Context context) {
        FlexGoApplication app = instance;
        if (app == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            app.main.post(() -> taskRemoved(context));
            return;
        }
        if (explicitlyStopped) return;
        explicitlyStopped = true;
        app.policy.exit();
        app.cancelPending();
        if (app.updates != null) app.updates.stop();
        if (app.badge != null) app.badge.hide();
        AdvancedDiagnosticsOverlay.hide();
        FlexGoExperienceController.exitUserInterface();
        RelayBeacon.stop();
        RelayControlServer.stop();
        context.stopService(new Intent(context, ShareService.class));
        context.stopService(new Intent(context, FlexGoReceiverService.class));
    }

    static void permissionChanged() {
        FlexGoApplication app = instance;
        if (app != null) app.refresh();
    }

    static boolean showUpdateIfReady(MainActivity activity) {
        FlexGoApplication app = instance;
        return activity != null && app != null && app.updates != null
                && app.updates.showIfReady(activity);
    }

    static void outgoing(Object owner, boolean active) {
        FlexGoApplication app = instance;
        // While stopped, only activation is refused; deactivations still reach the policy so it
        // can drop the owner.
        if (app == null || explicitlyStopped && active) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            app.main.post(() -> outgoing(owner, active));
            return;
        }
        app.policy.outgoing(owner, active);
        app.refresh();
    }

    static void pictureInPicture(Activity activity, boolean active) {
        FlexGoApplication app = instance;
        if (app == null) return;
        app.policy.pictureInPicture(activity, active);
        app.refresh();
    }

    /**
     * Policy and badge fields are added only on the main thread; from any other thread the result
     * holds just user_stopped.
     */
    static JSONObject snapshot() {
        JSONObject value = new JSONObject();
        FlexGoApplication app = instance;
        try {
            value.put("user_stopped", explicitlyStopped);
            if (app != null && Looper.myLooper() == Looper.getMainLooper()) {
                value.put("visible_activities", app.policy.visibleCount());
                value.put("outgoing_active", app.policy.sending());
                value.put("badge", app.badge == null
                        ? JSONObject.NULL : app.badge.snapshot());
            }
        } catch (JSONException ignored) {}
        return value;
    }

    /**
     * Hides the badge at once when stopped or lacking overlay permission; otherwise the 240 ms
     * delay folds bursts of lifecycle events into one update.
     */
    private void refresh() {
        cancelPending();
        if (explicitlyStopped || !Settings.canDrawOverlays(this)) {
            if (badge != null) badge.hide();
            return;
        }
        // The generation is captured now and passed to policy.show along with a fresh permission
        // check when the update runs.
        long generation = policy.generation();
        pending = () -> {
            // Cleared first so a later cancelPending does not try to remove a callback that is
            // already running.
            pending = null;
            try {
                if (policy.show(generation, Settings.canDrawOverlays(this))) {
                    if (badge == null) badge = new BackgroundDeviceBadge(this);
                    badge.show();
                }
            } catch (RuntimeException | OutOfMemoryError ignored) {
                if (badge != null) badge.hide();
            }
        };
        main.postDelayed(pending, 240);
    }

    private void cancelPending() {
        if (pending != null) {
            main.removeCallbacks(pending);
            pending = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (badge != null) badge.configurationChanged();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {}

    @Override
    public void onActivityStarted(Activity activity) {
        // Started and resumed both report the window as visible with its current
        // picture-in-picture state.
        policy.windowStarted(activity, activity.isInPictureInPictureMode());
        refresh();
        if (activity instanceof MainActivity && !explicitlyStopped) {
            AvcCodecCapabilities.deviceInventory.prepare();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        policy.windowStarted(activity, activity.isInPictureInPictureMode());
        refresh();
        // Only restarts updates already created by a manual open.
        if (updates != null && !explicitlyStopped) updates.start();
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
        // Stopped and destroyed both mark the activity hidden.
        policy.hidden(activity);
        refresh();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        policy.hidden(activity);
        refresh();
    }
}
