/*
 * Advertises this device as a DNS-SD service through Android NSD and browses for other services of
 * the same type, turning each resolved one into a Session handed to a Listener. Publisher and
 * Browser each post their start to the main looper from the constructor. Every NSD callback
 * re-posts its work onto the main handler, so their plain fields change only on the main thread;
 * only the closed flag and the volatile state string are read from other threads. A Wi-Fi
 * multicast lock is held while publishing or searching and released on stop, on failure, or when a
 * search ends. Browser resolves found services one at a time through a pending queue and ends its
 * own search after SEARCH_MS.
 */
package com.evvevel.app;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Advertise and discover live sessions on the local network. */
public final class LiveDiscovery {
    /**
     * Used both to register and to discover; found() also drops any reported service whose type
     * does not equal this exact string, trailing dot included.
     */
    public static final String TYPE = "_evvevel._tcp.";
    /**
     * After this many milliseconds the Browser's deadline runnable ends the search through
     * finishSearch.
     */
    public static final long SEARCH_MS = 15000L;

    /**
     * Browser calls these from runnables on the main handler; onSessions receives an unmodifiable
     * snapshot built by emit.
     */
    public interface Listener {
        void onSessions(List<Session> sessions);

        void onStatus(String message);
    }

    /**
     * name is the service name with one known prefix stripped, host is a numeric IP text from
     * numericIp, and port is the resolved port.
     */
    public static final class Session {
        public final String name;
        public final String host;
        public final int port;

        private Session(String name, String host, int port) {
            this.name = name;
            this.host = host;
            this.port = port;
        }

        public String key() {
            return host + ":" + port;
        }
    }

    /**
     * Publishes this device's live session over NSD.
     *
     * <p>{@link Publisher#stop()} is idempotent. If it runs before the
     * registration callback arrives, the service is unregistered once the
     * registration is reported.</p>
     */
    public static Publisher advertise(Context context, String displayName, int port) {
        // Public entry point with no local address hint.
        return advertise(context, displayName, port, "");
    }

    static Publisher advertise(
            Context context, String displayName, int port, String localAddress) {
        // The application context is kept so the Publisher does not hold on to a shorter-lived
        // context such as an Activity.
        return new Publisher(context.getApplicationContext(), displayName, port,
                localAddress);
    }

    public static Browser browse(Context context, Listener listener) {
        // Discovery starts asynchronously on the main looper; the caller ends it with
        // Browser.stop().
        return new Browser(context.getApplicationContext(), listener);
    }

    /**
     * Returns a held lock, or null when there is no WifiManager or any step throws; callers treat
     * null as running without the lock.
     */
    private static WifiManager.MulticastLock acquireMulticast(Context ctx, String tag) {
        try {
            WifiManager wifi = ctx.getSystemService(WifiManager.class);
            if (wifi == null) return null;
            WifiManager.MulticastLock lock = wifi.createMulticastLock(tag);
            // Not reference-counted, so the single release in releaseMulticast frees the lock
            // however it was acquired.
            lock.setReferenceCounted(false);
            lock.acquire();
            return lock;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static void releaseMulticast(WifiManager.MulticastLock lock) {
        try {
            // Null-tolerant and swallows runtime errors so the cleanup paths that call it always
            // run to the end.
            if (lock != null && lock.isHeld()) lock.release();
        } catch (RuntimeException ignored) {
        }
    }

    /** Returns the normalized text of a unicast IP literal, or "" if it is not one. */
    static String numericIp(String text) {
        // Input that LanIp does not accept as unicast, or that fails to parse, yields "" rather
        // than an exception.
        if (!LanIp.unicast(text)) return "";
        try { return LanIp.text(LanIp.parse(text)); }
        catch (UnknownHostException ignored) { return ""; }
    }

    /**
     * requested means registerService was issued and has not failed or been unregistered;
     * registered means the system confirmed it; unregisterAttempts caps unregistration at two
     * tries.
     */
    public static final class Publisher {
        private final Context context;
        private final NsdManager manager;
        private final String displayName;
        private final int port;
        private final String address;
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Set once by stop(), possibly from another thread, and read by the main-thread callbacks.
         */
        private final AtomicBoolean closed = new AtomicBoolean();

        private WifiManager.MulticastLock lock;
        private boolean requested;
        private boolean registered;
        private int unregisterAttempts;
        /**
         * Volatile because diagnostics() may read it from any thread.
         */
        private volatile String state = "pending";

        private final NsdManager.RegistrationListener registration =
                new NsdManager.RegistrationListener() {
                    @Override public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                        main.post(() -> {
                            registered = true;
                            requested = true;
                            state = "registered";
                            Log.i("FlexGoDiscovery", "publisher registered closed=" + closed.get());
                            // Completes a stop() that ran before the registration was confirmed.
                            if (closed.get()) unregister();
                        });
                    }

                    @Override public void onRegistrationFailed(
                            NsdServiceInfo serviceInfo, int errorCode) {
                        main.post(() -> {
                            // With requested false, a later unregister() does nothing; the lock is
                            // released because nothing is being published.
                            requested = false;
                            state = "registration-failed-" + errorCode;
                            Log.w("FlexGoDiscovery", "publisher " + state);
                            releaseMulticast(lock);
                            lock = null;
                        });
                    }

                    @Override public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                        main.post(() -> {
                            registered = false;
                            requested = false;
                            state = "stopped";
                            Log.i("FlexGoDiscovery", "publisher stopped");
                        });
                    }

                    @Override public void onUnregistrationFailed(
                            NsdServiceInfo serviceInfo, int errorCode) {
                        main.post(() -> {
                            state = "unregistration-failed-" + errorCode;
                            // Retries once after 200 ms, only when stopped and still registered;
                            // unregister() enforces the same two-attempt cap.
                            if (closed.get() && registered && unregisterAttempts < 2) {
                                main.postDelayed(Publisher.this::unregister, 200L);
                            }
                        });
                    }
                };

        private Publisher(
                Context context, String displayName, int port, String localAddress) {
            this.context = context;
            this.manager = context.getSystemService(NsdManager.class);
            // Control characters become spaces and the result is trimmed; null or blank falls back
            // to the default label, and at most 24 characters are kept before the prefix is added,
            // e.g. "  Room\n1 " becomes "Room 1".
            String clean = displayName == null ? "直播" :
                    displayName.replaceAll("[\\p{Cntrl}]", " ").trim();
            this.displayName = "Muplex-" +
                    (clean.isEmpty() ? "直播" : clean.substring(0, Math.min(24, clean.length())));
            this.port = port;
            this.address = numericIp(localAddress);
            // stop() sets closed before posting, so a stop issued before this runnable runs makes
            // start() return without registering.
            main.post(this::start);
        }

        private void start() {
            if (closed.get()) {
                state = "stopped-before-start";
                return;
            }
            // Only port 48765 is ever published; any other port leaves the state unavailable and
            // registers nothing.
            if (manager == null || port != 48765) {
                state = "unavailable";
                return;
            }
            try {
                lock = acquireMulticast(
                        context, "FlexGo-discovery-publish");
                NsdServiceInfo info = new NsdServiceInfo();
                info.setServiceName(displayName);
                info.setServiceType(TYPE);
                info.setPort(port);
                info.setAttribute("v", "1");
                if (!address.isEmpty()) info.setAttribute("addr", LanIp.withoutZone(address));
                // Set before the call so that a stop() posted afterwards can issue its first
                // unregister attempt even before confirmation arrives.
                requested = true;
                manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
                state = "registering";
            } catch (RuntimeException exception) {
                requested = false;
                state = "unavailable-" + exception.getClass().getSimpleName();
                // A failed start leaves nothing registered, so the lock is dropped immediately.
                releaseMulticast(lock);
                lock = null;
            }
        }

        /** Safe to call from any thread, repeatedly, before or after registration. */
        public void stop() {
            // Only the first call schedules cleanup; later calls return at once.
            if (!closed.compareAndSet(false, true)) return;
            main.post(() -> {
                unregister();
                // The lock is released right away, even though unregistration finishes
                // asynchronously.
                releaseMulticast(lock);
                lock = null;
            });
        }

        private void unregister() {
            // Skips when nothing was requested, there is no manager, two tries are used up, or one
            // try was already made before confirmation; e.g. stop before confirmation uses try 1,
            // then onServiceRegistered sees registered and uses try 2.
            if (!requested || manager == null || unregisterAttempts >= 2
                    || (!registered && unregisterAttempts > 0)) return;
            unregisterAttempts++;
            try {
                manager.unregisterService(registration);
                state = "unregistering";
            }
            catch (RuntimeException exception) {
                // The exception only updates state here; no retry is scheduled from this path.
                state = "unregister-pending-" + exception.getClass().getSimpleName();
            }
        }

        public String diagnostics() {
            return "closed=" + closed.get() + " state=" + state;
        }
    }

    /**
     * start() begins discovery and arms the deadline; found services are queued by name and
     * resolved one at a time; valid results go into resolved and are emitted. finishSearch ends
     * the search but keeps resolved sessions; stop() clears everything.
     */
    public static final class Browser {
        private final Context context;
        private final NsdManager manager;
        private final Listener listener;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final AtomicBoolean closed = new AtomicBoolean();
        /**
         * Keyed by service name in arrival order; a name already present is ignored until
         * onServiceLost removes it.
         */
        private final Map<String, NsdServiceInfo> found = new LinkedHashMap<>();
        private final Map<String, Session> resolved = new LinkedHashMap<>();
        /**
         * Service names waiting to be resolved; resolveNext takes them from the front.
         */
        private final ArrayDeque<String> pending = new ArrayDeque<>();

        private boolean requested;
        private boolean started;
        /**
         * True while one resolveService call is outstanding, so resolutions never overlap.
         */
        private boolean resolving;
        /**
         * Set by finishSearch or stop; together with closed it makes active() false.
         */
        private boolean finished;
        private int stopAttempts;
        private WifiManager.MulticastLock lock;
        private volatile String state = "pending";
        /**
         * Posted in start() and removed in finishSearch and stop so it cannot fire after the
         * search has ended.
         */
        private final Runnable deadline = () ->
                finishSearch("搜索结束，可刷新或手动加入");

        private Browser(Context context, Listener listener) {
            this.context = context;
            this.manager = context.getSystemService(NsdManager.class);
            this.listener = listener;
            main.post(this::start);
        }

        /**
         * Every callback checks this, so work arriving after the end is dropped.
         */
        private boolean active() { return !closed.get() && !finished; }

        private void start() {
            if (!active()) return;
            if (manager == null) {
                finishSearch("设备不支持搜索，请手动加入");
                return;
            }
            try {
                lock = acquireMulticast(context, "FlexGo-discovery-browse");
                requested = true;
                manager.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
                // The deadline is armed only if discoverServices did not throw.
                main.postDelayed(deadline, SEARCH_MS);
                listener.onStatus("正在搜索同一网络的直播…");
            } catch (RuntimeException exception) {
                // Any failure from the lock, the discovery call or the status callback ends the
                // search here.
                finishSearch("无法搜索，可刷新或手动加入");
            }
        }

        private final NsdManager.DiscoveryListener discovery =
                new NsdManager.DiscoveryListener() {
                    @Override public void onStartDiscoveryFailed(
                            String serviceType, int errorCode) {
                        main.post(() -> {
                            requested = false;
                            state = "start-failed-" + errorCode;
                            finishSearch("无法搜索，可刷新或手动加入");
                        });
                    }

                    @Override public void onStopDiscoveryFailed(
                            String serviceType, int errorCode) {
                        main.post(() -> {
                            state = "stop-failed-" + errorCode;
                            // Retries after 200 ms only when the search is over and discovery had
                            // actually started.
                            if (!active() && started && stopAttempts < 2) {
                                main.postDelayed(Browser.this::stopDiscovery, 200L);
                            }
                        });
                    }

                    @Override public void onDiscoveryStarted(String serviceType) {
                        main.post(() -> {
                            requested = true;
                            started = true;
                            state = "searching";
                            // Discovery confirmed after the search already ended is stopped at
                            // once.
                            if (!active()) stopDiscovery();
                        });
                    }

                    @Override public void onDiscoveryStopped(String serviceType) {
                        main.post(() -> {
                            requested = false;
                            started = false;
                            state = "stopped";
                            Log.i("FlexGoDiscovery", "browser stopped closed=" + closed.get());
                        });
                    }

                    @Override public void onServiceFound(NsdServiceInfo info) {
                        main.post(() -> Browser.this.found(info));
                    }

                    @Override public void onServiceLost(NsdServiceInfo info) {
                        main.post(() -> {
                            if (!active()) return;
                            String key = info.getServiceName();
                            found.remove(key);
                            pending.remove(key);
                            // Listeners are notified only when a resolved session actually
                            // disappears; an in-flight resolve for this name is later discarded by
                            // the found.containsKey check.
                            if (resolved.remove(key) != null) emit();
                        });
                    }
                };

        private void found(NsdServiceInfo info) {
            if (!active() || !TYPE.equals(info.getServiceType())) return;
            String key = info.getServiceName();
            if (key == null || found.containsKey(key)) return;
            found.put(key, info);
            pending.add(key);
            resolveNext();
        }

        /**
         * Processes one queued name; names removed by onServiceLost since queueing are skipped
         * recursively.
         */
        private void resolveNext() {
            if (!active() || resolving) return;
            String key = pending.poll();
            if (key == null) return;
            NsdServiceInfo info = found.get(key);
            if (info == null) {
                resolveNext();
                return;
            }
            resolving = true;
            try {
                manager.resolveService(info, new NsdManager.ResolveListener() {
                    @Override public void onResolveFailed(NsdServiceInfo ignored, int errorCode) {
                        main.post(() -> {
                            if (!active()) return;
                            resolving = false;
                            resolveNext();
                        });
                    }

                    @Override public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        main.post(() -> {
                            if (!active()) return;
                            resolving = false;
                            if (found.containsKey(key)) {
                                // An advertised addr of at most 96 bytes is decoded as ASCII and
                                // normalized through LanIp.fromWire and numericIp; longer or
                                // missing values give "".
                                byte[] advertised = serviceInfo.getAttributes().get("addr");
                                InetAddress omitted = serviceInfo.getHost();
                                String wifiIp;
                                if (advertised != null && advertised.length <= 96) {
                                    try {
                                        wifiIp = numericIp(LanIp.fromWire(new String(advertised,
                                                StandardCharsets.US_ASCII), LanIp.text(omitted)));
                                    } catch (UnknownHostException exception) {
                                        wifiIp = "";
                                    }
                                } else {
                                    wifiIp = "";
                                }
                                // Prefer the IPv4 address Android reports; otherwise use
                                // the advertised address when there is one.
                                String host = numericIp(LanIp.text(omitted));
                                if (!wifiIp.isEmpty()
                                        && (!(omitted instanceof Inet4Address) || host.isEmpty())) host = wifiIp;
                                // Results without a usable host or on any port other than 48765
                                // are dropped silently.
                                if (!host.isEmpty() && serviceInfo.getPort() == 48765) {
                                    String service = key;
                                    // Strips at most one of three name prefixes, so an advertised
                                    // prefix plus "Room 1" is listed as "Room 1".
                                    if (service.startsWith("Muplex-"))
                                        service = service.substring("Muplex-".length());
                                    else if (service.startsWith("FlexGo-"))
                                        service = service.substring("FlexGo-".length());
                                    else if (service.startsWith("EvveVel-"))
                                        service = service.substring("EvveVel-".length());
                                    resolved.put(key, new Session(
                                            service, host, serviceInfo.getPort()));
                                    emit();
                                    listener.onStatus("选择直播，输入加入码");
                                }
                            }
                            // The queue advances whether or not a session was added.
                            resolveNext();
                        });
                    }
                });
            } catch (RuntimeException exception) {
                // If resolveService throws, the next name is tried immediately.
                resolving = false;
                resolveNext();
            }
        }

        private void emit() {
            if (!active()) return;
            // Sessions reachable at the same host:port are listed once.
            Map<String, Session> unique = new LinkedHashMap<>();
            // Later sessions with the same host:port replace earlier ones in the map but keep the
            // first one's position.
            for (Session session : resolved.values()) unique.put(session.key(), session);
            listener.onSessions(Collections.unmodifiableList(
                    new ArrayList<>(unique.values())));
        }

        private void finishSearch(String status) {
            if (!active()) return;
            // resolved is not cleared, so sessions found so far stay valid, but emit no longer
            // runs.
            finished = true;
            main.removeCallbacks(deadline);
            stopDiscovery();
            pending.clear();
            found.clear();
            releaseMulticast(lock);
            lock = null;
            // Re-checked because stop() may set closed from another thread.
            if (!closed.get()) listener.onStatus(status);
        }

        private void stopDiscovery() {
            // Same guard pattern as Publisher.unregister: at most two tries, and only one before
            // discovery is confirmed as started.
            if (!requested || manager == null || stopAttempts >= 2
                    || (!started && stopAttempts > 0)) return;
            stopAttempts++;
            try {
                manager.stopServiceDiscovery(discovery);
                state = "stopping";
            }
            catch (RuntimeException exception) {
                state = "stop-pending-" + exception.getClass().getSimpleName();
                // Schedules the second try only when the search is over and discovery had started.
                if (!active() && started && stopAttempts < 2) {
                    main.postDelayed(Browser.this::stopDiscovery, 200L);
                }
            }
        }

        /** Safe to call from any thread, before or after the searching state begins. */
        public void stop() {
            // Unlike finishSearch, also clears resolved sessions and sends no status message.
            if (!closed.compareAndSet(false, true)) return;
            main.post(() -> {
                finished = true;
                main.removeCallbacks(deadline);
                stopDiscovery();
                pending.clear();
                found.clear();
                resolved.clear();
                releaseMulticast(lock);
                lock = null;
            });
        }

        public String diagnostics() {
            return "closed=" + closed.get() + " state=" + state;
        }
    }

    private LiveDiscovery() { }
}
