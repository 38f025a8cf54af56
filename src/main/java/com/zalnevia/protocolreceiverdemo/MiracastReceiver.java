/*
 * Runs a Wi-Fi Direct display receiver. It registers for P2P and Wi-Fi broadcasts, opens a
 * WifiP2pManager channel on the main looper and waits until no outside group is active. It then
 * builds a WfdRole on a dedicated handler thread to advertise the receiver role. Role events come
 * back to the main looper, and once the role reports ready a scan loop alternates peer discovery
 * and listen state until a group forms. readConnection and attachGroup then build a WfdGroup for
 * the connected peers and poll it every 1.5 s. controlGeneration and groupEpoch let async
 * callbacks drop themselves after resetControl or a group teardown, and startDirectIfReady starts
 * the whole cycle while close ends it.
 */
package com.zalnevia.protocolreceiverdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.UUID;
import java.util.function.Consumer;

final class MiracastReceiver implements AutoCloseable {
    private static final String TAG = "ProtocolDemo";
    private final Context context;
    private final ProtocolRuntime runtime;
    /**
     * Every Runnable is posted here, and the channel is initialized on this looper, so P2P
     * callbacks and control state share the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A HandlerThread can be started only once, so startDirectIfReady uses roleWorker != null as
     * its already-started guard.
     */
    private final HandlerThread roleThread =
            new HandlerThread("Muplex Miracast role");
    private final Consumer<String> status;
    private final WfdOwnerPreference ownerPreference;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    /**
     * registered makes the receiver register and unregister once. radioUnavailable is set while
     * P2P is disabled and blocks channel retries. ownsDiscovery is set only when our own
     * discoverPeers succeeded, so close stops just that discovery.
     */
    private boolean registered, connecting, radioUnavailable,
            ownsDiscovery;
    /**
     * Becomes true only on a WFD_READY event and is cleared on reset or role end; the scan loop
     * and readConnection do nothing while it is false.
     */
    private volatile boolean advertised;
    // Bumped on every control reset so that stale callbacks can detect they are outdated.
    private volatile int controlGeneration;
    /**
     * waitingForGroup means a group existed that this receiver did not attach, so broadcasts only
     * re-run checkInitialGroup. checkingPairings keeps a second pairing migration from starting
     * while one is pending.
     */
    private boolean waitingForGroup, checkingPairings;
    private boolean roleRequested;
    private boolean wifiMedia;
    /**
     * Volatile because the role reads receiverOwner through a supplier from the role thread.
     */
    private volatile boolean hasGroup;
    private volatile boolean receiverOwner;
    /**
     * Peer reported by the role callback; cleared when a group attaches or a negotiation with it
     * fails, and the failure is recorded in ownerPreference.
     */
    private volatile String ownerPeer;
    private WfdRole systemRole;
    private Handler roleWorker;
    /**
     * controlGeneration value that the current systemRole was built for; the stop posted by
     * resetControl compares against it.
     */
    private int roleGeneration;
    /**
     * pendingRole holds a generation whose announce arrived while an older role still existed, or
     * -1 for none. groupEpoch rises on each group teardown so in-flight attachGroup results are
     * ignored.
     */
    private int pendingRole = -1, groupEpoch;
    private volatile boolean closed;
    private WfdGroup connections;
    private final WfdInfrastructure infrastructure;
    private final String name;

    /**
     * Held as fields so removeCallbacks can match the same instance; a fresh method reference
     * would be a different object and would never be removed.
     */
    private final Runnable openControl = this::startDiscovery;
    private final Runnable checkIdle = this::checkInitialGroup;
    private final BroadcastReceiver p2pEvents = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (closed) {
                return;
            }
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)
                    || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // The two actions carry their state in different extras and compare against
                // different enabled constants, so both are chosen from the action.
                boolean p2pState = WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action);
                int state = intent.getIntExtra(p2pState ? WifiP2pManager.EXTRA_WIFI_STATE
                        : WifiManager.EXTRA_WIFI_STATE, -1);
                int enabled = p2pState ? WifiP2pManager.WIFI_P2P_STATE_ENABLED : WifiManager.WIFI_STATE_ENABLED;
                // Reopens the channel when the radio comes back or no channel exists. Removing
                // first leaves at most one pending openControl.
                if (state == enabled && (radioUnavailable || channel == null)) {
                    radioUnavailable = false;
                    main.removeCallbacks(openControl);
                    main.post(openControl);
                } else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED
                        && p2pState && !radioUnavailable) {
                    radioUnavailable = true;
                    resetControl(true);
                    update("等待系统恢复 Wi-Fi Direct");
                }
                return;
            }
            // Returns early, or discovery toggles would fall through and trigger connection reads.
            if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(intent.getAction())) {
                return;
            }
            // While an outside group holds the radio, connection changes only recheck idleness,
            // collapsed into one pending check.
            if (waitingForGroup) {
                main.removeCallbacks(checkIdle);
                main.post(checkIdle);
                return;
            }
            readConnection();
            NetworkInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                boolean wasConnecting = connecting;
                // Pausing the scan loop during CONNECTING keeps a new discovery from disturbing
                // group negotiation.
                connecting = info.getState() == NetworkInfo.State.CONNECTING;
                if (connecting) {
                    main.removeCallbacks(rescan);
                    main.removeCallbacks(listenForSources);
                } else if (info.getDetailedState() == NetworkInfo.DetailedState.FAILED
                        && !hasGroup && ownerPeer != null) {
                    String failed = ownerPeer;
                    ownerPeer = null;
                    ownerPreference.failed(failed);
                    discoveryChanged();
                } else if (wasConnecting || info.getDetailedState()
                        == NetworkInfo.DetailedState.FAILED) {
                    discoveryChanged();
                }
            }
        }
    };

    /**
     * With a group, it only republishes LAN discovery when this device owns the group on API 33+.
     * Without one it re-reads the connection and then searches, after publishing when
     * infrastructure exists. searchForSources reposts this runnable every 32 s, which keeps the
     * loop going.
     */
    private final Runnable rescan = new Runnable() {
        @Override public void run() {
            if (!closed && advertised && channel != null && !connecting) {
                if (hasGroup) {
                    if (receiverOwner && infrastructure != null
                            && android.os.Build.VERSION.SDK_INT >= 33) {
                        infrastructure.discovery.publish(manager, channel, () -> { });
                    }
                    return;
                }
                readConnection();
                if (infrastructure != null) {
                    infrastructure.discovery.publish(manager, channel,
                            MiracastReceiver.this::searchForSources);
                    return;
                }
                searchForSources();
            }
        }
    };

    private final Runnable listenForSources = this::enterListenState;
    /**
     * attachGroup reposts this every 1.5 s while a group is attached, so a vanished group is
     * noticed even without a broadcast.
     */
    private final Runnable refreshGroup = this::readConnection;

    /**
     * Reports whether the app holds the wireless display configuration permission that the native
     * receiver role needs.
     */
    static boolean platform(Context context) {
        return context.checkSelfPermission("android.permission.CONFIGURE_WIFI_DISPLAY")
                == PackageManager.PERMISSION_GRANTED;
    }

    MiracastReceiver(Context context, String name, UUID uuid,
            Consumer<String> status, ProtocolRuntime runtime)
            throws IOException {
        this.context = context.getApplicationContext();
        this.name = name;
        this.runtime = runtime;
        this.status = status;
        ownerPreference = new WfdOwnerPreference(this.context);
        // The LAN side is optional: any IOException or RuntimeException leaves infrastructure
        // null, and rescan then falls back to plain searchForSources.
        WfdInfrastructure infra;
        try {
            infra = new WfdInfrastructure(this.context,
                    name, uuid, runtime, this::update, this::discoveryChanged);
        } catch (IOException | RuntimeException error) {
            Log.i(TAG, "Miracast LAN unavailable", error);
            infra = null;
        }
        infrastructure = infra;
    }

    /**
     * Each unmet precondition reports a status and returns before the role thread starts, so a
     * caller can retry later; roleWorker being set makes later calls no-ops.
     */
    void startDirectIfReady() {
        if (closed || roleWorker != null) {
            return;
        }
        if (!platform(context)) {
            update((infrastructure == null
                    ? "" : "局域网 Miracast 已开启。") + "系统未授权原生无线显示接收");
            return;
        }
        if (ProtocolRuntime.requiredWifiPermission(context) != null) {
            update("等待系统附近设备授权");
            return;
        }
        manager = context.getSystemService(WifiP2pManager.class);
        if (manager == null) {
            update("Wi-Fi Direct 系统服务暂不可用");
            return;
        }
        roleThread.start();
        roleWorker = new Handler(roleThread.getLooper());
        // Channel work begins on the main looper, where all later channel state is read and
        // written.
        main.post(this::startDiscovery);
    }

    /**
     * Restarts the scan loop at once, dropping any pending listen or rescan. It does nothing
     * before the role is advertised, while connecting, or without a channel.
     */
    private void discoveryChanged() {
        if (!closed && advertised && channel != null && !connecting) {
            main.removeCallbacks(rescan);
            main.removeCallbacks(listenForSources);
            main.post(rescan);
        }
    }

    /**
     * wifiMedia selects the search mode in searchForSources; the loop is kicked only when no
     * group, connection or requested owner is in play.
     */
    void wifiMediaChanged(boolean available) {
        if (closed || wifiMedia == available) {
            return;
        }
        wifiMedia = available;
        Log.i(TAG, "MIRACAST_MEDIA_WIFI " + available);
        if (advertised && channel != null && !hasGroup && !connecting && ownerPeer == null) {
            discoveryChanged();
        }
    }

    /**
     * Safe to post repeatedly: the receiver registers once, and the method returns early while the
     * radio is down or a channel is already open.
     */
    private void startDiscovery() {
        if (closed) {
            return;
        }
        try {
            if (!registered) {
                IntentFilter filter = new IntentFilter(
                        WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
                filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
                filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                // From API 33 a runtime receiver must declare an export flag; these are system
                // broadcasts.
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(p2pEvents, filter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(p2pEvents, filter);
                }
                registered = true;
            }
            if (radioUnavailable || channel != null) {
                return;
            }
            // The channel-lost callback captures the generation, so the loss of a channel that a
            // reset already replaced does not reset again.
            int generation = controlGeneration;
            channel = manager.initialize(context, main.getLooper(), () -> {
                if (!closed && generation == controlGeneration) {
                    resetControl(false);
                }
            });
            // A null channel is retried after 3 s instead of continuing with checkInitialGroup.
            if (channel == null) {
                update("正在重新连接 Wi-Fi Direct 服务");
                retryControl();
                return;
            }
            checkInitialGroup();
        } catch (RuntimeException error) {
            Log.i(TAG, "MIRACAST_P2P_RECONNECT", error);
            update("正在重新连接 Wi-Fi Direct 服务");
            retryControl();
        }
    }

    /**
     * Keeps at most one reopen pending, 3 s out. Nothing is scheduled while the radio is disabled,
     * because the enabled broadcast restarts control itself.
     */
    private void retryControl() {
        main.removeCallbacks(openControl);
        if (!closed && !radioUnavailable) {
            main.postDelayed(openControl, 3_000L);
        }
    }

    /**
     * Incrementing controlGeneration invalidates role callbacks and queued announces, and
     * groupEpoch invalidates in-flight group reads. The role stop runs on the role thread, where
     * systemRole is created, and skips a role already built for the new generation. With
     * removeGroup the session is torn down too.
     */
    private void resetControl(boolean removeGroup) {
        controlGeneration++;
        roleRequested = false;
        advertised = false;
        ownsDiscovery = false;
        connecting = false;
        waitingForGroup = false;
        ownerPeer = null;
        checkingPairings = false;
        main.removeCallbacks(checkIdle);
        main.removeCallbacks(rescan);
        main.removeCallbacks(listenForSources);
        main.removeCallbacks(refreshGroup);
        groupEpoch++;
        if (removeGroup) {
            hasGroup = false;
            receiverOwner = false;
            finishSession();
        }
        roleWorker.post(() -> {
            if (systemRole != null && roleGeneration != controlGeneration) {
                systemRole.stop();
            }
        });
        WifiP2pManager.Channel old = channel;
        channel = null;
        // Channel.close exists only from API 27; older releases just drop the reference.
        if (old != null && android.os.Build.VERSION.SDK_INT >= 27) {
            old.close();
        }
        retryControl();
    }

    /**
     * If a group exists that this receiver did not attach, it polls every 3 s until the group is
     * gone. If the group is already ours, it requests the role directly. With no group it migrates
     * pairings, starts peer discovery, and requests the role on success or retries after 3 s on
     * failure. Each callback compares channel with current so results from a closed channel are
     * dropped.
     */
    private void checkInitialGroup() {
        if (ProtocolRuntime.requiredWifiPermission(context) != null) {
            return;
        }
        WifiP2pManager.Channel current = channel;
        if (closed || current == null || roleRequested) {
            return;
        }
        try {
            manager.requestGroupInfo(current, group -> {
                if (closed || channel != current || roleRequested) {
                    return;
                }
                if (group != null && !hasGroup) {
                    waitingForGroup = true;
                    update("直连正在使用，空闲后会自动接收");
                    main.removeCallbacks(checkIdle);
                    main.postDelayed(checkIdle, 3_000L);
                    return;
                }
                waitingForGroup = false;
                main.removeCallbacks(checkIdle);
                if (group != null) {
                    roleRequested = true;
                    int generation = controlGeneration;
                    roleWorker.post(() -> announceWithSystemPermissions(generation));
                    return;
                }
                // A migration already pending for this channel will finish the path itself;
                // resetControl clears the flag.
                if (checkingPairings) {
                    return;
                }
                checkingPairings = true;
                migrateReceiverPairings(current, () -> {
                    if (closed || channel != current || roleRequested) {
                        return;
                    }
                    checkingPairings = false;
                    manager.discoverPeers(current, new WifiP2pManager.ActionListener() {
                        @Override public void onSuccess() {
                            if (closed || channel != current || roleRequested) {
                                return;
                            }
                            ownsDiscovery = true;
                            roleRequested = true;
                            int generation = controlGeneration;
                            update("Wi-Fi Direct 已启用，正在请求接收角色");
                            roleWorker.post(() -> announceWithSystemPermissions(generation));
                        }

                        @Override public void onFailure(int reason) {
                            if (closed || channel != current || roleRequested) {
                                return;
                            }
                            update("正在重试 Wi-Fi 直连");
                            main.removeCallbacks(checkIdle);
                            main.postDelayed(checkIdle, 3_000L);
                        }
                    });
                });
            });
        } catch (RuntimeException error) {
            Log.w(TAG, "MIRACAST_P2P_ERROR", error);
            resetControl(false);
        }
    }

    /**
     * The liveness check turns false once the receiver closes or this channel is replaced; ready
     * runs afterwards.
     */
    private void migrateReceiverPairings(
            WifiP2pManager.Channel current, Runnable ready) {
        WfdReceiverPairings.migrate(context, manager, current,
                () -> !closed && channel == current, ready);
    }

    /**
     * Runs on the role thread. If a role still exists, the generation is parked in pendingRole and
     * roleFinished relaunches it. Role events reach the main looper only while the generation is
     * unchanged.
     */
    private void announceWithSystemPermissions(int generation) {
        if (closed || generation != controlGeneration) {
            return;
        }
        if (systemRole != null) {
            pendingRole = generation;
            return;
        }
        roleGeneration = generation;
        try {
            systemRole = new WfdRole(manager, context, name, roleWorker,
                    () -> receiverOwner, ownerPreference,
                    peer -> {
                        if (closed || generation != controlGeneration) {
                            return;
                        }
                        ownerPeer = peer;
                    },
                    event -> main.post(() -> {
                        if (!closed && generation == controlGeneration) {
                            onRoleEvent(event);
                        }
                    }), code -> roleFinished(generation, code));
            // The generation can move while the role is being built; the new role is then stopped
            // at once instead of started.
            if (closed || generation != controlGeneration) {
                systemRole.stop();
                return;
            }
            Log.i(TAG, "MIRACAST_PLATFORM_ROLE");
            systemRole.start();
        } catch (RuntimeException | LinkageError error) {
            Log.w(TAG, "MIRACAST_SYSTEM_ROLE_FAILED", error);
            if (generation == controlGeneration) {
                update("系统无法设置 WFD 接收角色 " + error.getMessage());
            }
            // When construction itself threw there is no role to report its end, so roleFinished
            // runs directly with code 1 and follows the normal recovery; a built role is stopped
            // instead.
            if (systemRole == null) {
                roleFinished(generation, 1);
            } else {
                systemRole.stop();
            }
        }
    }

    /**
     * Clears systemRole and, once closed, quits the role thread, which is what close waits on in
     * join. Example: role built for generation 4, a reset moves to 5 and announce(5) finds the
     * role alive, so pendingRole becomes 5; when the old role ends, pending equals 5 and
     * announce(5) runs. Without a pending generation, the role is requested again after a 5 s
     * group check.
     */
    private void roleFinished(int generation, int code) {
        systemRole = null;
        if (closed) {
            roleThread.quitSafely();
            return;
        }
        if (code != 0) {
            Log.w(TAG, "MIRACAST_SYSTEM_ROLE_ENDED code=" + code);
        }
        int pending = pendingRole;
        pendingRole = -1;
        if (pending == controlGeneration) {
            roleWorker.post(() -> announceWithSystemPermissions(pending));
            return;
        }
        main.post(() -> {
            if (!closed && generation == controlGeneration) {
                advertised = false;
                roleRequested = false;
                main.removeCallbacks(checkIdle);
                main.postDelayed(checkIdle, 5_000L);
            }
        });
    }

    /**
     * For "WFD_READY Living Room WifiP2pWfdInfo{...}", the text before the first listed marker,
     * minus the prefix, gives "Living Room" for the status. Ready also reads the connection and
     * starts the scan loop.
     */
    private void onRoleEvent(String event) {
        Log.i(TAG, "MIRACAST_ROLE " + event);
        if (!closed && event.startsWith("WFD_READY")) {
            advertised = true;
            update("在系统无线显示中选择 " + event.split(" WifiP2pWfdInfo| WFD enabled| WFD Enabled", 2)[0]
                    .substring("WFD_READY".length()).trim());
            readConnection();
            main.post(this::discoveryChanged);
        } else if (event.startsWith("WFD_ERROR")) {
            update(event);
        }
    }

    /**
     * With Wi-Fi media and no requested owner, it stops listening on API 33+ and runs discovery
     * alone. It falls back to listen only if discovery fails, then rescans after 32 s. Otherwise
     * it discovers, switches to listen after 7 s, and rescans after 32 s.
     */
    private void searchForSources() {
        if (closed || !advertised || hasGroup || connecting || channel == null) {
            return;
        }
        if (wifiMedia && ownerPeer == null) {
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                try {
                    manager.stopListening(channel, null);
                } catch (RuntimeException | LinkageError error) {
                    Log.i(TAG, "MIRACAST_STOP_LISTEN unavailable", error);
                }
            }
            WifiP2pManager.Channel current = channel;
            try {
                manager.discoverPeers(current, new WifiP2pManager.ActionListener() {
                    @Override public void onSuccess() {
                    }

                    @Override public void onFailure(int reason) {
                        if (current != channel || !wifiMedia || closed || !advertised
                                || hasGroup || connecting || ownerPeer != null) {
                            return;
                        }
                        enterListenState();
                    }
                });
            } catch (RuntimeException error) {
                enterListenState();
            }
            main.removeCallbacks(listenForSources);
            main.removeCallbacks(rescan);
            main.postDelayed(rescan, 32_000L);
            return;
        }
        try {
            manager.discoverPeers(channel, null);
        } catch (RuntimeException error) {
            Log.i(TAG, "MIRACAST_SEARCH unavailable", error);
        }
        main.removeCallbacks(listenForSources);
        main.removeCallbacks(rescan);
        main.postDelayed(listenForSources, 7_000L);
        main.postDelayed(rescan, 32_000L);
    }

    /**
     * Listening keeps the device findable without an active scan; failures are only logged, and
     * the next rescan tries again.
     */
    private void enterListenState() {
        if (closed || !advertised || hasGroup || connecting
                || channel == null) {
            return;
        }
        try {
            manager.startListening(channel, new WifiP2pManager.ActionListener() {
                @Override public void onSuccess() {
                    Log.i(TAG, "MIRACAST_WAITING_FOR_SOURCE");
                }

                @Override public void onFailure(int reason) {
                    Log.i(TAG, "MIRACAST_LISTEN unavailable " + reason);
                }
            });
        } catch (RuntimeException | LinkageError error) {
            Log.i(TAG, "MIRACAST_LISTEN unavailable", error);
        }
    }

    /**
     * A formed group with an owner address goes to attachGroup. If no group is formed but one was
     * attached, the session ends and the epoch is bumped. As a client, pairings are migrated
     * before rescanning; as owner, the rescan starts directly.
     */
    private void readConnection() {
        if (closed || !advertised) {
            return;
        }
        WifiP2pManager.Channel current = channel;
        if (current == null) {
            return;
        }
        manager.requestConnectionInfo(current, info -> {
            if (closed || channel != current || info == null) {
                return;
            }
            if (info.groupFormed && info.groupOwnerAddress != null) {
                attachGroup(info.groupOwnerAddress, current, info.isGroupOwner);
                return;
            }
            if (!hasGroup) {
                return;
            }
            boolean receiverSession = receiverOwner;
            groupEpoch++;
            finishSession();
            hasGroup = false;
            receiverOwner = false;
            ownerPeer = null;
            if (!receiverSession) {
                migrateReceiverPairings(current, this::discoveryChanged);
            } else {
                discoveryChanged();
            }
            update("Wi-Fi Direct 已断开，等待投屏");
        });
    }

    /**
     * The captured epoch drops results that arrive after a teardown. Inconsistent group info
     * (null, owner flag mismatch, or no interface) is retried after 1.5 s. The first attach stops
     * the scan loop, and WfdGroup is rebuilt only when interface, owner or role change. Each poll
     * then refreshes its peers.
     */
    private void attachGroup(
            InetAddress owner, WifiP2pManager.Channel current, boolean isOwner) {
        int epoch = groupEpoch;
        manager.requestGroupInfo(current, group -> {
            if (closed || channel != current || epoch != groupEpoch) {
                return;
            }
            if (group == null || group.isGroupOwner() != isOwner
                    || group.getInterface() == null) {
                main.removeCallbacks(refreshGroup);
                main.postDelayed(refreshGroup, 1_500L);
                return;
            }
            if (!hasGroup) {
                hasGroup = true;
                receiverOwner = isOwner;
                main.removeCallbacks(listenForSources);
                main.removeCallbacks(rescan);
                Log.i(TAG, "MIRACAST_GROUP_ROLE localOwner=" + isOwner
                        + " requestedOwner=" + (ownerPeer != null));
                ownerPeer = null;
                if (isOwner) {
                    discoveryChanged();
                }
            }
            if (connections == null || !connections.matches(
                    group.getInterface(), owner, isOwner)) {
                if (connections != null) {
                    connections.close();
                }
                receiverOwner = isOwner;
                connections = new WfdGroup(context, runtime, group.getInterface(),
                        owner, isOwner, ownerPreference, this::update);
                update(isOwner ? "直连接收组已就绪，等待投屏" : "发送设备已建组，等待投屏");
            }
            ownerPreference.joined(group);
            connections.update(group, WfdPeer.fromGroup(group));
            main.removeCallbacks(refreshGroup);
            main.postDelayed(refreshGroup, 1_500L);
        });
    }

    /**
     * Cancels the group poll before closing, so refreshGroup cannot run against a closed session.
     */
    private void finishSession() {
        main.removeCallbacks(refreshGroup);
        if (connections != null) {
            connections.close();
            connections = null;
        }
    }

    /**
     * Status messages are suppressed once closed.
     */
    private void update(String message) {
        if (!closed) {
            status.accept(message);
        }
    }

    /**
     * closed is set first so every queued callback returns early. The role is stopped on its own
     * thread, or the thread quits when no role exists. join waits up to 6 s for roleFinished to
     * quit the thread. The final teardown is posted to the main looper, which owns the channel and
     * receiver state.
     */
    @Override public void close() {
        closed = true;
        if (infrastructure != null) {
            infrastructure.close();
        }
        main.removeCallbacksAndMessages(null);
        if (roleWorker == null) {
            return;
        }
        roleWorker.post(() -> {
            WfdRole role = systemRole;
            if (role != null) {
                role.stop();
            } else {
                roleThread.quitSafely();
            }
        });
        // Give the role thread time to stop the system role before tearing down.
        try {
            roleThread.join(6_000L);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        } finally {
            roleThread.quitSafely();
            main.post(() -> {
                finishSession();
                if (registered) {
                    context.unregisterReceiver(p2pEvents);
                    registered = false;
                }
                if (channel != null) {
                    if (ownsDiscovery) {
                        manager.stopPeerDiscovery(channel, null);
                    }
                    if (hasGroup) {
                        manager.removeGroup(channel, null);
                    }
                    if (android.os.Build.VERSION.SDK_INT >= 27) {
                        channel.close();
                    }
                    channel = null;
                }
            });
        }
    }
}
