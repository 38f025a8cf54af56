/*
 * Brings MainActivity to the front as a launcher task and reports the outcome. After the launch,
 * the main thread polls every 80 ms. It calls visible once the activity has stayed in the
 * foreground for 120 ms, calls failed when the 4 s deadline passes, and stops silently once
 * current turns false. If the launch itself throws, failed runs at once. Any ReceiverWindow
 * created here is closed on each of these exits.
 */
package com.evvevel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.function.BooleanSupplier;

final class ReceiverForeground {
    static void raise(Context appContext, BooleanSupplier current, Runnable visible, Runnable failed) {
        if (!current.getAsBoolean()) return;
        ReceiverWindow bridge;
        // A window that cannot be created is tolerated, and the launch goes ahead without it.
        try {
            bridge = new ReceiverWindow(appContext);
        } catch (RuntimeException ignored) {
            bridge = null;
        }

        final Handler main = new Handler(Looper.getMainLooper());
        final long deadline = SystemClock.elapsedRealtime() + 4_000L;
        try {
            appContext.startActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(appContext, MainActivity.class)
                    .putExtra("com.zalnevia.muplex.AUTOMATIC_WINDOW", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (RuntimeException ignored) {
            if (bridge != null) bridge.close();
            failed.run();
            return;
        }

        final ReceiverWindow finalBridge = bridge;
        main.post(new Runnable() {
            long focusedSince;
            @Override public void run() {
                if (!current.getAsBoolean()) {
                    if (finalBridge != null) finalBridge.close();
                    return;
                }
                if (MainActivity.receiverHomeForeground()) {
                    // focusedSince marks when the foreground state was first seen and resets to 0
                    // whenever that state is lost, so the 120 ms must be continuous.
                    if (focusedSince == 0L) focusedSince = SystemClock.elapsedRealtime();
                    if (SystemClock.elapsedRealtime() - focusedSince >= 120L) {
                        if (finalBridge != null) finalBridge.close();
                        visible.run();
                        return;
                    }
                } else focusedSince = 0L;
                if (SystemClock.elapsedRealtime() >= deadline) {
                    if (finalBridge != null) finalBridge.close();
                    failed.run();
                    return;
                }
                main.postDelayed(this, 80L);
            }
        });
    }
}
