/*
 * Turns the local Wi-Fi Direct device into a display sink advertising the given name. The steps
 * are: check permission, read device info, rename the device reflectively if needed, publish new
 * WFD info, then start listening and, where allowed, handle invitations. Every platform callback
 * and the stop request run on the handler's looper, so the stopping and finished flags are read
 * and written on one thread. Once restore starts, it stops listening, resets the radio mode and
 * puts back the saved WFD info. finish then closes the channel and passes the exit code to
 * complete at most once.
 */
package com.zalnevia.protocolreceiverdemo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class WfdRole {
    static final int PORT = 7236;

    private final Context context;
    private final String name;
    private final WifiP2pManager.Channel channel;
    private final WifiP2pManager manager;
    private final Handler handler;
    private final BooleanSupplier ownsGroup;
    private final WfdOwnerPreference preference;
    private final Consumer<String> negotiatingOwner;
    private final Consumer<String> report;
    private final IntConsumer complete;
    /**
     * Posted by start and removed once startListening is reached or teardown begins, so only an 8
     * s silence from the platform before that point turns into a failure.
     */
    private final Runnable startTimeout = () -> fail("platform response timed out");
    private final Runnable restoreTimeout = this::restoreTimedOut;
    /**
     * Snapshot of the device's WFD info taken before it is replaced; it stays null until
     * enableSink runs, which tells restore there is nothing to put back.
     */
    private WifiP2pWfdInfo previous;
    /**
     * stopping marks that restore has begun, and finished that complete has been called; callbacks
     * check both so late platform replies do nothing.
     */
    private boolean stopping;
    private boolean finished;
    private boolean listenRequested;
    private boolean sinkMode;

    WfdRole(WifiP2pManager manager, Context context, String name, Handler handler,
            BooleanSupplier ownsGroup, WfdOwnerPreference preference,
            Consumer<String> negotiatingOwner, Consumer<String> report, IntConsumer complete) {
        this.context = context;
        this.name = name;
        this.manager = manager;
        this.handler = handler;
        this.ownsGroup = ownsGroup;
        this.preference = preference;
        this.negotiatingOwner = negotiatingOwner;
        this.report = report;
        this.complete = complete;
        // A channel loss during restore counts as a restore failure, and otherwise as an error;
        // either way the exit code is 1 unless finish already ran.
        channel = manager.initialize(context, handler.getLooper(), () -> {
            if (!finished) {
                report.accept(stopping
                                ? "WFD_RESTORE_FAILED channel disconnected"
                                : "WFD_ERROR Wi-Fi Direct channel disconnected");
                finish(1);
            }
        });
        if (channel == null) throw new IllegalStateException("Wi-Fi Direct channel unavailable");
    }

    void start() {
        // A non-null result from requiredWifiPermission means a permission is missing, so nothing
        // is sent to the platform and previous stays null.
        if (ProtocolRuntime.requiredWifiPermission(context) != null) {
            fail("nearby permission unavailable");
            return;
        }
        handler.postDelayed(startTimeout, 8_000L);
        try {
            manager.requestDeviceInfo(channel, device -> {
                // The reply can arrive after stop or a timeout has begun teardown; acting on it
                // then would reconfigure a device that is being restored.
                if (stopping || finished) return;
                if (device == null) {
                    fail("local P2P device unavailable");
                } else if (name.equals(device.deviceName)) {
                    enableSink(device);
                } else {
                    setBroadcastName();
                }
            });
        } catch (RuntimeException | LinkageError e) {
            fail("requestDeviceInfo " + e);
        }
    }

    @SuppressLint("MissingPermission")
    private void setBroadcastName() {
        try {
            // setDeviceName is looked up by reflection; if it is not found or the invoke throws,
            // the catch below ends the role through fail.
            Method setDeviceName = WifiP2pManager.class.getMethod(
                    "setDeviceName", WifiP2pManager.Channel.class, String.class,
                    WifiP2pManager.ActionListener.class);
            setDeviceName.invoke(manager, channel, name, new WifiP2pManager.ActionListener() {
                @Override public void onSuccess() {
                    if (stopping || finished) return;
                    // Device info is read again after a successful rename, and the sink is enabled
                    // only if the platform now reports the requested name.
                    manager.requestDeviceInfo(channel, device -> {
                        if (stopping || finished) return;
                        if (device != null && name.equals(device.deviceName)) {
                            enableSink(device);
                        } else {
                            fail("系统未广播设备名 " + name);
                        }
                    });
                }

                @Override public void onFailure(int reason) {
                    fail("系统未能设置无线显示名 " + name + " (" + reason + ")");
                }
            });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail("系统不支持设置无线显示名 " + name + " (" + e.getClass().getSimpleName() + ")");
        }
    }

    @SuppressLint("MissingPermission")
    private void enableSink(WifiP2pDevice device) {
        WifiP2pWfdInfo current = WfdCompat.info(device);
        // A copy is stored so that later use of the platform's object cannot change what restore
        // writes back; a device without WFD info gets a default object, so restore still runs.
        previous = current == null ? new WifiP2pWfdInfo() : new WifiP2pWfdInfo(current);
        // next starts from a default object rather than from current, so any field not set below
        // keeps its default and does not carry over the old values.
        WifiP2pWfdInfo next = new WifiP2pWfdInfo();
        WfdCompat.enabled(next, true);
        // 1 = primary sink
        WfdCompat.type(next, 1);
        next.setSessionAvailable(true);
        next.setControlPort(PORT);
        next.setMaxThroughput(150);
        try {
            manager.setWfdInfo(channel, next, new WifiP2pManager.ActionListener() {
                @Override public void onSuccess() {
                    if (stopping || finished) return;
                    startListening();
                }

                @Override public void onFailure(int reason) {
                    fail("setWfdInfo reason=" + reason);
                }
            });
        } catch (RuntimeException | LinkageError e) {
            fail("setWfdInfo " + e);
        }
    }

    @SuppressLint("MissingPermission")
    private void startListening() {
        if (ProtocolRuntime.requiredWifiPermission(context) != null) {
            fail("nearby permission unavailable");
            return;
        }
        // Reaching this point means the platform has answered every start step, so the 8 s start
        // timeout no longer applies.
        handler.removeCallbacks(startTimeout);
        // The result is kept so restore resets the radio mode only when setting it here succeeded.
        sinkMode = setRadioMode(MIRACAST_SINK);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(android.Manifest.permission
                .MANAGE_WIFI_NETWORK_SELECTION) == PackageManager.PERMISSION_GRANTED) {
            // The invitation handler's active check turns false as soon as teardown begins, so it
            // stops acting without a separate stop call.
            new WfdInvitations(manager, channel, handler, () -> !stopping && !finished,
                    ownsGroup, preference, negotiatingOwner, report).listen();
        }
        try {
            manager.startListening(channel, new WifiP2pManager.ActionListener() {
                @Override public void onSuccess() {
                    if (!stopping && !finished) report.accept("WFD_LISTEN enabled");
                }

                @Override public void onFailure(int reason) {
                    report.accept("WFD_LISTEN failed=" + reason);
                }
            });
            // Set whenever the request was issued without throwing, even if onFailure later
            // reports a failure, so restore still calls stopListening.
            listenRequested = true;
        } catch (RuntimeException | LinkageError e) {
            report.accept("WFD_LISTEN unavailable " + e);
        }
        // WFD_READY is reported whether or not listening succeeded; the listen outcome is reported
        // separately.
        report.accept("WFD_READY " + name);
    }

    void stop() {
        // Posting keeps restore on the handler thread with all the callbacks, and exit code 0
        // marks a requested stop.
        handler.post(() -> restore(0));
    }

    private void fail(String reason) {
        // Errors after teardown has begun are dropped here; the restore path reports its own
        // WFD_RESTORE_FAILED outcomes.
        if (stopping || finished) return;
        report.accept("WFD_ERROR " + reason);
        restore(1);
    }

    @SuppressLint("MissingPermission")
    private void restore(int exitCode) {
        if (stopping || finished) return;
        // Set first so pending start callbacks bail out and a second stop or failure cannot run
        // restore twice.
        stopping = true;
        handler.removeCallbacks(startTimeout);
        if (previous == null) {
            finish(exitCode);
            return;
        }
        // If the platform never answers the setWfdInfo below, restoreTimedOut ends the role with 1
        // after 4 s.
        handler.postDelayed(restoreTimeout, 4_000L);
        if (listenRequested) {
            try {
                manager.stopListening(channel, null);
            } catch (RuntimeException | LinkageError e) {
                report.accept("WFD_LISTEN stop failed " + e);
            }
        }
        if (sinkMode) setRadioMode(MIRACAST_DISABLED);
        try {
            // On success the caller's code is kept, and any failure forces 1: stop gives
            // restore(0), then success, then complete(0), while fail gives restore(1), then
            // success, then still 1.
            manager.setWfdInfo(channel, previous, new WifiP2pManager.ActionListener() {
                @Override public void onSuccess() {
                    report.accept("WFD_RESTORED " + previous);
                    finish(exitCode);
                }

                @Override public void onFailure(int reason) {
                    report.accept("WFD_RESTORE_FAILED reason=" + reason);
                    finish(1);
                }
            });
        } catch (RuntimeException | LinkageError e) {
            report.accept("WFD_RESTORE_FAILED " + e);
            finish(1);
        }
    }

    private void restoreTimedOut() {
        report.accept("WFD_RESTORE_FAILED no completion callback");
        finish(1);
    }

    @SuppressLint("MissingPermission")
    private void finish(int exitCode) {
        // The restore callback, the restore timeout and a channel disconnect can each reach here,
        // and only the first one reports.
        if (finished) return;
        finished = true;
        handler.removeCallbacks(startTimeout);
        handler.removeCallbacks(restoreTimeout);
        try {
            // Channel has a close method only from API 27, so on older releases the channel is
            // left open.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                channel.close();
            }
        } finally {
            // Inside finally so the exit code is delivered even if closing the channel throws.
            complete.accept(exitCode);
        }
    }

    private boolean setRadioMode(int mode) {
        try {
            // setMiracastMode is looked up by reflection; it returns true only when the invoke
            // completed, and false when the lookup or invoke threw.
            Method setMode = WifiP2pManager.class.getMethod("setMiracastMode", int.class);
            setMode.invoke(manager, mode);
            report.accept("WFD_RADIO_MODE " + mode);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            report.accept("WFD_RADIO_MODE unavailable " + e.getClass().getSimpleName());
            return false;
        }
    }

    private static final int MIRACAST_DISABLED = 0;
    private static final int MIRACAST_SINK = 2;
}
