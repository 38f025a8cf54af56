/*
 * Runs a native Cast receiver, advertises it over DNS-SD, and bridges native callbacks to one
 * `CastStream` per native connection. The constructor opens the native handle, reads its port and
 * posts the service registration to the main thread. `controlRequest` lazily creates a stream per
 * handle, forwards each message to its `CastControl`, drops it once disconnected, and folds its
 * changes into the shared `revision` that native code reads through `controlRevision`. Frame and
 * reset callbacks reach only streams still registered. `close` runs once: it unregisters
 * discovery, closes the native handle, then closes every stream.
 */
package com.zalnevia.protocolreceiverdemo;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

final class CastReceiver implements AutoCloseable {

    private static final String TAG = "ProtocolDemo";

    static {
        // The native methods below need the library loaded before any instance exists.
        System.loadLibrary("protocol_receiver");
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final NsdManager nsd;
    private final Consumer<String> status;
    private final String name;
    private final ProtocolRuntime runtime;
    /**
     * Keyed by native connection handle; entries are added and removed on the main thread.
     */
    private final ConcurrentHashMap<Long, CastStream> clients = new ConcurrentHashMap<>();
    /**
     * Sum of all stream changes; native code polls it to notice when status changed.
     */
    private final AtomicLong revision = new AtomicLong();
    private long handle;
    private NsdManager.RegistrationListener registration;
    private volatile boolean stopped;

    CastReceiver(Context context, UUID appIdentity, Consumer<String> status,
                 String name, ProtocolRuntime runtime) throws IOException {
        this.name = name;
        this.runtime = runtime;
        nsd = context.getSystemService(NsdManager.class);
        if (nsd == null) throw new IOException("系统 DNS-SD 服务不可用");
        this.status = status;
        try {
            handle = nativeOpen();
            if (handle == 0) throw new IOException("无法启动 Cast 接收器");
            int port = nativePort(handle);
            // Registration is posted to the main thread, where `close` also unregisters, so
            // `registration` is only touched there.
            main.post(() -> publish(appIdentity, port));
        } catch (IOException | RuntimeException error) {
            // Releases a native handle already opened before the error is rethrown, and sets
            // `stopped` so the posted `publish` does nothing.
            close();
            throw error;
        }
    }

    // Called from native code. Work is serialised on the Android main thread.
    @SuppressWarnings("unused")
    private long controlRevision() {
        return revision.get();
    }

    @SuppressWarnings("unused")
    private byte[] controlRequest(long handle, byte[] body) {
        // Checked before scheduling and again on the main thread, because `close` may have run in
        // between.
        if (stopped) return null;
        return Sessions.onMain(() -> {
            if (stopped) return null;
            CastStream stream = clients.computeIfAbsent(handle, id ->
                    new CastStream(runtime, revision::incrementAndGet, id));
            byte[] response = stream.control.request(handle, body);
            // `remove(handle, stream)` only succeeds for this exact stream, so the stream is
            // closed once.
            if (stream.control.disconnected && clients.remove(handle, stream)) stream.close();
            // `getAndSet(0)` moves the control's pending count, so each change is counted once.
            revision.addAndGet(stream.control.revision.getAndSet(0));
            return response;
        });
    }

    @SuppressWarnings("unused")
    private void receiveFrame(long handle, byte[] frame, long timestamp,
                              boolean keyframe, int stream) {
        // Frames for unknown or already removed handles are dropped.
        CastStream client = clients.get(handle);
        if (client != null) client.receiveFrame(frame, timestamp, keyframe, stream);
    }

    @SuppressWarnings("unused")
    private void resetStreams(long handle) {
        CastStream client = clients.get(handle);
        if (client != null) client.resetStreams();
    }

    private void publish(UUID appIdentity, int port) {
        if (stopped) return;
        // The UUID's text without dashes, i.e. 32 hex digits.
        String id = appIdentity.toString().replace("-", "");
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_googlecast._tcp.");
        info.setPort(port);
        info.setAttribute("id", id);
        info.setAttribute("fn", name);
        info.setAttribute("md", "Muplex");
        info.setAttribute("ca", "5");
        info.setAttribute("st", "0");
        info.setAttribute("ve", "05");
        registration = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo registered) {
                if (!stopped) {
                    Log.i(TAG, "CAST_REGISTERED port=" + port);
                    status.accept(registered.getServiceName());
                }
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo service, int error) {
                if (!stopped) status.accept("Cast 发现注册失败 " + error);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo service) {}

            @Override
            public void onUnregistrationFailed(NsdServiceInfo service, int error) {
                Log.w(TAG, "CAST_UNREGISTER_FAILED error=" + error);
            }
        };
        try {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
        } catch (RuntimeException error) {
            Log.w(TAG, "CAST_REGISTER_FAILED", error);
            status.accept("Cast 发现注册失败");
        }
    }

    @Override
    public void close() {
        // Later calls return at once.
        if (stopped) return;
        stopped = true;
        main.post(() -> {
            if (registration != null) {
                try {
                    nsd.unregisterService(registration);
                } catch (IllegalArgumentException ignored) {
                }
            }
        });
        if (handle != 0) {
            nativeClose(handle);
            handle = 0;
        }
        // Streams are closed on the main thread, like in `controlRequest`, so no request can use a
        // stream while it closes.
        Sessions.onMain(() -> {
            for (CastStream stream : clients.values()) stream.close();
            clients.clear();
            return null;
        });
    }

    static native boolean nativeHasDeviceIdentity();

    private native long nativeOpen();

    private static native int nativePort(long handle);

    private static native void nativeClose(long handle);
}
