/*
 * Keeps the LAN receiver running as a foreground service. On creation it posts an ongoing
 * notification, holds a partial wake lock and a multicast lock, starts the relay control server,
 * beacon and calibration, then builds a ProtocolRuntime whose Host callbacks reserve, present and
 * end streams through RelayControlServer and MirrorRoom. The static volatile fields active, state
 * and protocols are read from other threads by the static helpers and snapshot, which copy
 * protocols into a local once so a concurrent release cannot null it mid-call. release clears
 * active and protocols before closing the runtime and dropping the locks.
 */
package com.evvevel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import com.zalnevia.protocolreceiverdemo.ProtocolRuntime;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class FlexGoReceiverService extends Service {
    private static final String CHANNEL = "flexgo-lan-ready"; private static final int NOTIFICATION = 0x1006;
    /**
     * state stays "NOT_STARTED" until onCreate succeeds ("RUNNING"); a start or create failure
     * replaces it with the exception's simple class name.
     */
    private static volatile boolean active; private static volatile String state = "NOT_STARTED";
    private static volatile ProtocolRuntime protocols;
    /**
     * A random value fixed when the class loads in a process, reported by snapshot so each process
     * run has its own epoch.
     */
    static final String PROCESS_EPOCH = UUID.randomUUID().toString();
    private PowerManager.WakeLock cpu; private WifiManager.MulticastLock multicast;
    /**
     * A no-op whenever no runtime is published, that is before onCreate finishes or after release.
     */
    static void refreshWifiDisplay() { ProtocolRuntime table = protocols; if (table != null) table.refreshWifiDisplay(); }
    static void liveTcpSocket(Socket socket, boolean airPlay) { ProtocolRuntime table = protocols; if (table != null) table.liveTcpSocket(socket, airPlay); }
    static void ensure(Context context) {
        // Nothing is started for a null context or once the application reports itself stopped.
        if (context == null || FlexGoApplication.stopped()) return;
        // A refused start is recorded in state as the exception's simple class name instead of
        // reaching the caller.
        try { context.startForegroundService(new Intent(context, FlexGoReceiverService.class)); } catch (RuntimeException failed) { state = failed.getClass().getSimpleName(); }
    }
    static boolean active() { return active; }
    /**
     * A JSONException is swallowed, so the object may hold only the keys put before it;
     * third_party_receivers is JSONObject.NULL when no runtime exists, and overlay_permission is
     * false when no application context is retained.
     */
    static JSONObject snapshot() { JSONObject out = new JSONObject(); ProtocolRuntime table = protocols; try { out.put("active", active).put("state", state)
        .put("process_epoch", PROCESS_EPOCH)
        .put("third_party_receivers", table == null ? JSONObject.NULL : table.status())
        .put("background_presence", FlexGoApplication.snapshot())
        .put("file_window_lifecycle", ReceiverMediaActivity438.lifecycle()).put("overlay_permission",
            MainActivity.appContext() != null && Settings.canDrawOverlays(MainActivity.appContext()))
        .put("scope", "LAN_CONNECTED_DEVICE_NOT_MEDIA_OR_PERMANENT_OS_GUARANTEE"); } catch (JSONException ignored) {} return out; }
    /** Puts the service in the foreground with an ongoing notice on its channel; a tap opens MainActivity. */
    static void foreground(Service service, String channelId, int id, int type) {
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists updates it rather than adding another, so
        // repeated calls are harmless.
        NotificationChannel channel = new NotificationChannel(channelId, "Muplex", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false); notifications.createNotificationChannel(channel);
        Intent open = new Intent(service, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases;
        // FLAG_UPDATE_CURRENT reuses any existing intent for request code 0.
        PendingIntent tap = PendingIntent.getActivity(service, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notice = new Notification.Builder(service, channelId).setSmallIcon(R.drawable.ic_flexgo)
            .setContentTitle("Muplex").setContentText(RelayControlServer.deviceName())
            .setContentIntent(tap).setOngoing(true).setShowWhen(false).setCategory(Notification.CATEGORY_SERVICE).build();
        // From API 29 the foreground start declares the service type.
        if (Build.VERSION.SDK_INT >= 29) service.startForeground(id, notice, type);
        else service.startForeground(id, notice);
    }
    @Override public void onCreate() {
        // The context is retained before the stopped check, so MainActivity.appContext() is set
        // even when the service ends at once.
        super.onCreate(); MainActivity.retainApplicationContext(this);
        if (FlexGoApplication.stopped()) { stopSelf(); return; }
        try {
            // Going foreground comes first, because a service started with startForegroundService
            // must call startForeground promptly or the system stops it.
            foreground(this, CHANNEL, NOTIFICATION, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            // Keep the CPU awake and multicast discovery packets flowing while the receiver runs.
            try { PowerManager power = getSystemService(PowerManager.class);
                if (power != null) { cpu = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlexGo:LAN");
                    // Non-reference-counted, so one release frees the lock however many times it
                    // was acquired; lock failures are ignored and the receiver runs without it.
                    cpu.setReferenceCounted(false); cpu.acquire(); } } catch (RuntimeException ignored) {}
            // The WifiManager is taken from the application context rather than the service
            // context.
            try { WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wifi != null) { multicast = wifi.createMulticastLock("FlexGo:discovery");
                    multicast.setReferenceCounted(false); multicast.acquire(); } } catch (RuntimeException ignored) {}
            // active turns true only after the control server and beacon start without throwing; a
            // throw skips to the catch, which records the failure and releases.
            RelayControlServer.start(); RelayBeacon.start(); active = true; state = "RUNNING";
            RelayCalibration.start();
            ProtocolRuntime table = new ProtocolRuntime(this, FlexGoDeviceIdentity.installId(this),
                RelayControlServer.deviceName(), new ProtocolRuntime.Host() {
                    @Override public boolean reserve(ProtocolRuntime.Stream stream) {
                        // Reservations are refused once active is false, and are keyed "protocol:"
                        // plus the stream id; ended releases with the same key, so both places
                        // must build it alike.
                        return FlexGoReceiverService.active && RelayControlServer.reserveProtocol("protocol:" + stream.id(), stream.id(),
                            stream.acceptsWhileBusy());
                    }
                    @Override public boolean present(ProtocolRuntime.Stream stream) { return MirrorRoom.beginProtocol(FlexGoReceiverService.this, stream); }
                    @Override public void ended(ProtocolRuntime.Stream stream) {
                        // The mirror view is stopped before the reservation is released.
                        MirrorRoom.stop("protocol:" + stream.id(), stream.id());
                        RelayControlServer.releaseProtocol("protocol:" + stream.id());
                    }
                });
            // The runtime is published only after its constructor returns, so the static helpers
            // never see one that is half-built.
            protocols = table;
        } catch (RuntimeException failed) { state = failed.getClass().getSimpleName(); release(); stopSelf(); }
    }
    /**
     * A null intent or a stopped application ends the service; START_NOT_STICKY asks the system
     * not to recreate it after it is killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) { if (intent == null || FlexGoApplication.stopped()) stopSelf(); return START_NOT_STICKY; }
    @Override public void onTaskRemoved(Intent root) {
        FlexGoApplication.taskRemoved(this);
        super.onTaskRemoved(root);
    }

    /**
     * Calling dump with the single argument live_frame_timing prints MirrorRoom frame timing in
     * place of the default service dump.
     */
    @Override protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        if (args != null && args.length == 1 && "live_frame_timing".equals(args[0])) {
            MirrorRoom.dumpLiveFrameTiming(writer);
            return;
        }
        super.dump(fd, writer, args);
    }
    @Override public void onDestroy() { active = false; RelayCalibration.stop(); release(); super.onDestroy(); }
    private void release() {
        // protocols is cleared before close so static helpers stop reaching a runtime that is
        // shutting down.
        active = false; ProtocolRuntime table = protocols; protocols = null; if (table != null) table.close();
        // Release is guarded by isHeld, and any exception from the multicast lock is ignored so
        // the wake lock is still released.
        if (multicast != null) { try { if (multicast.isHeld()) multicast.release(); } catch (RuntimeException ignored) {} }
        multicast = null; if (cpu != null && cpu.isHeld()) cpu.release();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
