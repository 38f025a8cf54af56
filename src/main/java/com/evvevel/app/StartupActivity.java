/*
 * Shows a light launch screen, binds to StartupReadyService and, once the binding connects while
 * the screen is resumed, starts MainActivity and marks itself forwarded. After that, a resume
 * caused by a new intent brings MainActivity forward again, while any other resume sends the task
 * to the back or finishes. Connecting posts showDelay after 4.5 s; it shows a slow or network
 * message with settings and retry buttons, starts at most one Wi-Fi probe process-wide, and
 * repeats every 2 s. onStop releases the binding and timers, and onStart reconnects until the
 * front has forwarded.
 */
package com.evvevel.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/** Lightweight launch front that avoids loading the full media player immediately. */
public final class StartupActivity extends Activity {
    /**
     * One launch front per task id, held weakly so the static map does not keep a finished
     * activity reachable.
     */
    private static final SparseArray<WeakReference<StartupActivity>>
            taskLaunchers = new SparseArray<>();
    /**
     * Shared across instances: checking allows one Wi-Fi probe at a time, and wifiMismatch carries
     * the probe's result from its thread to the main thread.
     */
    private static final AtomicBoolean checking = new AtomicBoolean();
    private static volatile boolean wifiMismatch;
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView detail;
    private LinearLayout actions;
    /**
     * The current connection; callbacks from any other connection are ignored, which is how
     * release() and retries cut off stale bindings.
     */
    private ServiceConnection pending;
    private boolean bound;
    private boolean ready;
    private boolean resumed;
    private boolean forwarded;
    private boolean explicitReturn;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // 24 dp in pixels, e.g. 48 px at density 2.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFF080F22);
        TextView title = new TextView(this);
        title.setText("Muplex");
        title.setTextSize(32);
        title.setTextColor(0xFFFFFFFF);
        root.addView(title);
        detail = new TextView(this);
        detail.setTextSize(18);
        detail.setTextColor(0xFFFFFFFF);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, pad, 0, pad);
        root.addView(detail);
        actions = new LinearLayout(this);
        Button settings = new Button(this);
        settings.setText(R.string.startup_settings);
        settings.setOnClickListener(v -> {
            Intent power = new Intent(Settings.ACTION_SETTINGS);
            // Shows a hint instead of starting an intent that no activity can handle.
            if (power.resolveActivity(getPackageManager()) != null) startActivity(power);
            else detail.setText(R.string.startup_power_menu);
        });
        Button retry = new Button(this);
        retry.setText(R.string.startup_retry);
        retry.setOnClickListener(v -> connect());
        actions.addView(settings);
        actions.addView(retry);
        root.addView(actions);
        setContentView(root);
    }

    @Override protected void onStart() {
        super.onStart();
        if (!forwarded) connect();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Only a front that has already forwarded treats a new intent as a request to return; if
        // it is not resumed yet, onResume acts on the flag.
        explicitReturn = forwarded;
        if (resumed && explicitReturn) returnToPlayer();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        if (!forwarded) {
            enterWhenReady();
        } else if (explicitReturn) {
            returnToPlayer();
        } else if (!moveTaskToBack(true)) {
            finish();
        }
    }

    private void returnToPlayer() {
        explicitReturn = false;
        startActivity(new Intent(Intent.ACTION_MAIN)
                .setClass(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    @Override protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override protected void onStop() {
        release();
        super.onStop();
    }

    @Override protected void onDestroy() {
        WeakReference<StartupActivity> reference =
                taskLaunchers.get(getTaskId());
        // Removes the entry only while it still points at this front, so a newer front's entry
        // survives.
        if (reference != null && reference.get() == this) {
            taskLaunchers.remove(getTaskId());
        }
        super.onDestroy();
    }

    private void enterWhenReady() {
        // Needs both a connected binding and a resumed screen, so whichever arrives last triggers
        // it; forwarded is set first so later calls do nothing.
        if (!ready || !resumed || forwarded || isFinishing()) return;
        forwarded = true;
        startActivity(new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        // Record this front for its task and finish any earlier one.
        int task = getTaskId();
        WeakReference<StartupActivity> old = taskLaunchers.get(task);
        StartupActivity superseded = old == null ? null : old.get();
        taskLaunchers.put(task, new WeakReference<>(this));
        // A newer front finishes the one it replaces in the same task.
        if (superseded != null && superseded != this) superseded.finish();
    }

    private void release() {
        // Cancels pending showDelay ticks.
        main.removeCallbacksAndMessages(null);
        // bound holds bindService's result, so unbinding happens only for an accepted binding;
        // nulling pending makes late callbacks from it ignored.
        if (bound) unbindService(pending);
        bound = false;
        pending = null;
        ready = false;
    }

    private void connect() {
        // Released first so a retry never leaves two bindings or two delay chains.
        release();
        detail.setText(R.string.startup_loading);
        actions.setVisibility(View.GONE);
        pending = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name,
                    IBinder binder) {
                if (pending != this) return;
                ready = true;
                enterWhenReady();
            }

            @Override public void onServiceDisconnected(ComponentName name) {
                if (pending == this) ready = false;
            }
        };
        bound = bindService(new Intent(this, StartupReadyService.class),
                pending, Context.BIND_AUTO_CREATE);
        main.postDelayed(this::showDelay, 4_500);
    }

    private void showDelay() {
        // Ends the repeating chain once released or connected.
        if (pending == null || ready) return;
        // Uses the last probe result, so a probe started on this tick affects only the next
        // message.
        detail.setText(wifiMismatch ? R.string.startup_network_stalled
                : R.string.startup_slow);
        actions.setVisibility(View.VISIBLE);
        if (checking.compareAndSet(false, true)) {
            Context summary = getApplicationContext();
            Thread probe = new Thread(() -> {
                try {
                    WifiManager wifi = summary.getSystemService(
                            WifiManager.class);
                    // Wi-Fi is switched on in settings but the radio reports disabled.
                    wifiMismatch = wifi != null
                            && Settings.Global.getInt(
                            summary.getContentResolver(),
                            Settings.Global.AIRPLANE_MODE_ON, 0) == 0
                            && Settings.Global.getInt(
                            summary.getContentResolver(),
                            Settings.Global.WIFI_ON, 0) == 1
                            && wifi.getWifiState()
                            == WifiManager.WIFI_STATE_DISABLED;
                } catch (RuntimeException ignored) {
                    // Any failure reading settings or Wi-Fi state counts as no mismatch, and the
                    // finally block reopens the probe gate either way.
                    wifiMismatch = false;
                } finally {
                    checking.set(false);
                }
            }, "muplex-startup-wifi");
            // A daemon thread never keeps the process alive.
            probe.setDaemon(true);
            probe.start();
        }
        main.postDelayed(this::showDelay, 2_000);
    }
}
