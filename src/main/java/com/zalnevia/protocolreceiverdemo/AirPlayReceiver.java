/*
 * Bridges a native AirPlay receiver to Android. The constructor configures and starts the native
 * side, makes this instance the static target for native channel callbacks and NativeBridge's
 * listener, and holds a Wi-Fi multicast lock. Native code calls the private static methods to
 * open, feed and end per-connection channels, which live in a static map keyed by channel id.
 * Registration requests from native code move to the main looper, where their TXT data is parsed
 * and published as an _airplay or _raop DNS-SD service, with failures retried on a backoff. The
 * closed flag makes close run only once, and the constructor also calls it when startup fails.
 */
package com.zalnevia.protocolreceiverdemo;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvetor.airplay.NativeBridge;
import com.torvetor.airplay.VideoSink;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Owns one AirPlay instance and its mDNS records. */
final class AirPlayReceiver implements NativeBridge.Listener, AutoCloseable {
    private static final String TAG = "ProtocolDemo";
    /**
     * Holds only channels whose gate claim succeeded, keyed by native channel id. It is static, so
     * it is shared by every instance, and native threads read it concurrently.
     */
    private static final ConcurrentHashMap<Long, ProtocolRuntime.Channel> channels =
            new ConcurrentHashMap<>();
    /**
     * The static callbacks find the live receiver here. It is volatile because native threads read
     * it, and close clears it only while it still points at that instance.
     */
    private static volatile AirPlayReceiver listener;

    private final boolean hevc;
    private final String name;
    private final ProtocolRuntime runtime;
    private final NsdManager nsd;
    private final Consumer<String> status;
    /**
     * Keyed by the mirror flag: true means the _airplay service and false means _raop. This map
     * and failures are touched only on the main thread.
     */
    private final Map<Boolean, Runnable> retries = new HashMap<>();
    private final Map<Boolean, Integer> failures = new HashMap<>();
    private WifiManager.MulticastLock multicast;
    private NsdManager.RegistrationListener airplay;
    private NsdManager.RegistrationListener raop;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String mirrorName;
    private boolean audioPublished;
    /**
     * Volatile because beginChannel reads it on the calling native thread.
     */
    private volatile boolean closed;

    /**
     * Returns whether the native side may keep the connection. closed is checked once on the
     * caller's thread and again inside the main-thread block, because close may run in between.
     */
    private static boolean beginChannel(long channelId, String remoteAddress) {
        var receiver = listener;
        if (receiver == null || receiver.closed) return false;
        return Sessions.onMain(() -> {
            if (receiver.closed) return false;
            var channel = receiver.runtime.airChannel(channelId);
            // A refused claim closes the new channel and leaves it out of the map, so later
            // packets for that id are dropped by the lookup in mediaPacket.
            if (!channel.gate.claim(Sessions.Kind.AIRPLAY, remoteAddress)) {
                channel.close();
                return false;
            }
            channels.put(channelId, channel);
            return true;
        });
    }

    private static void endChannel(long channelId) {
        // Removing before closing means two endChannel calls for one id close it at most once.
        var channel = channels.remove(channelId);
        if (channel != null) Sessions.onMain(() -> {
            channel.close();
            return null;
        });
    }

    private static void mediaPacket(long channelId, byte[] data, int codec) {
        var channel = channels.get(channelId);
        if (channel == null) return;
        // Codecs -1 and -2 both go to video, with the flag true only for -2. Zero or higher is
        // handed to audio as the codec value.
        if (codec < 0) channel.video.push(data, codec == -2);
        else channel.audio.push(data, codec);
    }

    private static void streamVolume(long channelId, float volume) {
        var channel = channels.get(channelId);
        if (channel != null) channel.audio.setVolume(volume);
    }

    private static void flushAudio(long channelId) {
        var channel = channels.get(channelId);
        if (channel != null) channel.audio.flush();
    }

    static native void disconnect(long channelId);

    private native static void prepareChannels();

    AirPlayReceiver(
            Context context,
            UUID hardwareAddress,
            Consumer<String> status,
            String name,
            ProtocolRuntime runtime)
            throws IOException {
        hevc = VideoSink.isH265Supported();
        this.name = name;
        this.runtime = runtime;
        nsd = context.getSystemService(NsdManager.class);
        this.status = status;
        if (nsd == null) throw new IOException("系统 DNS-SD 服务不可用");
        // The first six big-endian bytes of the UUID's high long become a MAC address.
        var mac =
                ByteBuffer.allocate(Long.BYTES)
                        .putLong(hardwareAddress.getMostSignificantBits())
                        .array();
        // Clears the multicast bit and sets the locally administered bit. For example, 0xA5
        // becomes 0xA4 and then 0xA6.
        mac[0] = (byte) ((mac[0] & 0xfe) | 0x02);
        // Formatter prints a negative byte as its unsigned value, so 0xA6 appears as "A6".
        NativeBridge.nativeSetInfo(
                name,
                String.format(
                        Locale.ROOT,
                        "%02X:%02X:%02X:%02X:%02X:%02X",
                        mac[0],
                        mac[1],
                        mac[2],
                        mac[3],
                        mac[4],
                        mac[5]),
                hardwareAddress.toString(),
                hevc);
        NativeBridge.nativeSetFilesDir(context.getFilesDir().getAbsolutePath());
        prepareChannels();
        // Set before nativeStart so callbacks that arrive right after start find this receiver.
        listener = this;
        NativeBridge.setListener(this);
        try {
            // Android filters incoming multicast packets unless the app holds this lock.
            var wifi = context.getApplicationContext().getSystemService(WifiManager.class);
            if (wifi != null) {
                try {
                    multicast = wifi.createMulticastLock("ProtocolReceiverDemo:AirPlay");
                    multicast.acquire();
                } catch (RuntimeException failure) {
                    Log.w(TAG, "AirPlay multicast lock unavailable", failure);
                }
            }
            if (NativeBridge.nativeStart() != 0) throw new IOException("AirPlay 接收端启动失败");
        } catch (IOException | RuntimeException | LinkageError failure) {
            close();
            throw failure;
        }
    }

    @Override
    public void onRegister(String serviceName, int port, byte[] txt, boolean mirror) {
        // Called on a native thread. It is posted to main because the NSD fields and the retry
        // maps are used only there.
        main.post(() -> register(serviceName, port, txt, mirror));
    }

    private void register(String serviceName, int port, byte[] txt, boolean mirror) {
        if (closed) return;
        var type = mirror ? "_airplay._tcp." : "_raop._tcp.";
        var info = new NsdServiceInfo();
        info.setServiceName(serviceName);
        info.setServiceType(type);
        info.setPort(port);
        // Each TXT entry is a length byte followed by that many ASCII bytes of key=value. For
        // example, [3,'a','=','1'] sets attribute a to 1. A zero length or an overrun aborts this
        // registration without a retry.
        for (int offset = 0; offset < txt.length; ) {
            var length = Byte.toUnsignedInt(txt[offset++]);
            if (length == 0 || length > txt.length - offset) {
                update("发现信息格式错误");
                return;
            }
            var item = new String(txt, offset, length, StandardCharsets.US_ASCII);
            offset += length;
            var separator = item.indexOf('=');
            // Rejects both a missing '=' (-1) and an empty key (0).
            if (separator <= 0) {
                update("发现信息格式错误");
                return;
            }
            info.setAttribute(item.substring(0, separator), item.substring(separator + 1));
        }
        NsdManager.RegistrationListener registration =
                new NsdManager.RegistrationListener() {
                    @Override
                    public void onServiceRegistered(NsdServiceInfo registered) {
                        main.post(
                                () -> {
                                    if (closed) return;
                                    if (mirror) mirrorName = registered.getServiceName();
                                    else audioPublished = true;
                                    Log.i(TAG, "AIRPLAY_REGISTERED " + type + " port=" + port);
                                    // A success resets this service's backoff count.
                                    failures.remove(mirror);
                                    if (mirrorName != null) {
                                        update("iPhone 屏幕镜像中选择 " + mirrorName);
                                    } else if (audioPublished) {
                                        update("音频已就绪，正在发布屏幕镜像");
                                    }
                                });
                    }

                    @Override
                    public void onRegistrationFailed(NsdServiceInfo registered, int error) {
                        Log.w(TAG, "AIRPLAY_REGISTER_FAILED " + type + " error=" + error);
                        main.post(() -> retryRegistration(serviceName, port, txt, mirror));
                    }

                    @Override
                    public void onServiceUnregistered(NsdServiceInfo registered) {}

                    @Override
                    public void onUnregistrationFailed(NsdServiceInfo registered, int error) {
                        Log.w(TAG, "AIRPLAY_UNREGISTER_FAILED " + type + " error=" + error);
                    }
                };
        // Kept so close can unregister it. A retry replaces it with the new listener.
        if (mirror) airplay = registration;
        else raop = registration;
        try {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
        } catch (RuntimeException failure) {
            Log.w(TAG, "AIRPLAY_REGISTRATION_ERROR " + type, failure);
            // A synchronous error takes the same retry path. It is called directly because this
            // already runs on main.
            retryRegistration(serviceName, port, txt, mirror);
        }
    }

    private void retryRegistration(String serviceName, int port, byte[] txt, boolean mirror) {
        if (closed) return;
        // Cancels any queued retry for the same service so that at most one stays pending.
        var pending = retries.remove(mirror);
        if (pending != null) main.removeCallbacks(pending);
        var failure = failures.getOrDefault(mirror, 0);
        failures.put(mirror, failure + 1);
        // Cleared before the status text is chosen, so the message reflects only the other
        // service's state.
        if (mirror) mirrorName = null;
        else audioPublished = false;
        update(
                mirrorName != null
                        ? "iPhone 屏幕镜像中选择 " + mirrorName + "，音频发现正在重试"
                        : audioPublished ? "音频可用，镜像发现正在重试" : "正在重试局域网发现");
        Runnable retry =
                () -> {
                    if (!closed) register(serviceName, port, txt, mirror);
                };
        retries.put(mirror, retry);
        // failure is the count before incrementing, so delays are 1, 2, 4, 8 and 16 seconds. From
        // the sixth failure on, 32 seconds is capped to 30.
        main.postDelayed(retry, Math.min(30_000L, 1_000L << Math.min(5, failure)));
    }

    private void update(String text) {
        // Status updates stop once closed is set.
        if (!closed) status.accept(text);
    }

    private void unregister(NsdManager.RegistrationListener registration) {
        if (registration == null) return;
        try {
            nsd.unregisterService(registration);
        } catch (IllegalArgumentException unused) {
            // The listener is not (or no longer) registered.
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        if (listener == this) listener = null;
        // Drops pending retries and posted registrations. This must happen before the
        // unregistration post below, or that post would be removed too.
        main.removeCallbacksAndMessages(null);
        // Stops further onRegister calls from reaching this instance.
        NativeBridge.setListener(null);
        main.post(
                () -> {
                    unregister(airplay);
                    unregister(raop);
                });
        NativeBridge.nativeStop();
        // The map is static, so this ends every channel in it, whichever instance opened it. A
        // ConcurrentHashMap key view tolerates the removals endChannel makes during iteration.
        for (var id : channels.keySet()) endChannel(id);
        // The lock may never have been created, or its acquire may have failed.
        if (multicast != null && multicast.isHeld()) multicast.release();
        Log.i(TAG, "AIRPLAY_STOPPED");
    }
}
