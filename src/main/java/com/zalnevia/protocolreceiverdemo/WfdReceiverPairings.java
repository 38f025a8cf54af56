/*
 * Records persistent Wi-Fi P2P groups in which this device was a client, and later deletes the
 * matching persistent groups from the platform. remember stores each group under its network id,
 * with its name and owner address. migrate reads the platform's persistent group list through
 * reflection, picks the groups whose identity still matches a stored entry, and hands them to
 * remove, which deletes them one at a time. The ready callback runs when the work ends or cannot
 * proceed, except when the active flag turns false partway through.
 */
package com.zalnevia.protocolreceiverdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BooleanSupplier;

final class WfdReceiverPairings {
    private static SharedPreferences saved(Context context) {
        return context.getSharedPreferences("miracast-owner-pairings", Context.MODE_PRIVATE);
    }

    private static int networkId(WifiP2pGroup group) {
        // getNetworkId is public from API 30; older versions call it by reflection, and -1 marks
        // an unknown id that later checks reject.
        if (Build.VERSION.SDK_INT >= 30) return group.getNetworkId();
        try {
            return (Integer) WifiP2pGroup.class.getMethod("getNetworkId").invoke(group);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return -1;
        }
    }

    private static String identity(WifiP2pGroup group) {
        // Joins the name and owner MAC with a newline, so an entry matches only if both are
        // unchanged; callers first make sure the owner is not null.
        return group.getNetworkName() + "\n" + group.getOwner().deviceAddress;
    }

    static void remember(Context context, WifiP2pGroup group, WfdOwnerPreference policy) {
        int id = networkId(group);
        // Nothing is stored for an unknown id, a group this device owns, a missing owner address,
        // or an owner that WfdOwnerPreference allows to be source owner.
        if (id < 0 || group.isGroupOwner() || group.getOwner() == null
                || group.getOwner().deviceAddress == null
                || policy.allowsSourceOwner(group.getOwner().deviceAddress)) return;
        String key = "client:" + id;
        String value = identity(group);
        SharedPreferences preferences = saved(context);
        // Writing only when the value changes avoids an edit when the same group is seen again.
        if (!value.equals(preferences.getString(key, null))) {
            preferences.edit().putString(key, value).apply();
        }
    }

    static void migrate(
            Context context,
            WifiP2pManager manager,
            WifiP2pManager.Channel channel,
            BooleanSupplier active,
            Runnable ready) {
        SharedPreferences preferences = saved(context);
        // With nothing stored, the platform is not queried and ready runs at once.
        if (preferences.getAll().isEmpty()) {
            ready.run();
            return;
        }
        try {
            // The listener interface is loaded by name, so it is implemented with a dynamic proxy
            // whose handler receives every call.
            Class<?> listenerClass = Class.forName(
                    "android.net.wifi.p2p.WifiP2pManager$PersistentGroupInfoListener");
            Object listener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class<?>[] {listenerClass},
                    (Object proxy, Method method, Object[] args) -> {
                        // Calls other than the group-info callback return without action. A
                        // callback that arrives after the receiver went inactive also does
                        // nothing, and ready does not run.
                        if (!"onPersistentGroupInfoAvailable".equals(method.getName())
                                || !active.getAsBoolean()) {
                            return null;
                        }
                        try {
                            Object list = args[0].getClass().getMethod("getGroupList").invoke(args[0]);
                            ArrayList<Integer> stale = new ArrayList<>();
                            for (WifiP2pGroup existing : (Collection<WifiP2pGroup>) list) {
                                int id = networkId(existing);
                                // Only client groups whose stored name and owner still match are
                                // deleted; an id reused for a different group is left alone.
                                if (id >= 0 && !existing.isGroupOwner()
                                        && existing.getOwner() != null
                                        && identity(existing).equals(
                                                preferences.getString("client:" + id, null))) {
                                    stale.add(id);
                                }
                            }
                            remove(manager, channel, preferences, stale, active, ready);
                        } catch (ReflectiveOperationException | RuntimeException ignored) {
                            ready.run();
                        }
                        return null;
                    });
            WifiP2pManager.class.getMethod(
                            "requestPersistentGroupInfo",
                            WifiP2pManager.Channel.class,
                            listenerClass)
                    .invoke(manager, channel, listener);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            ready.run();
        }
    }

    private static void remove(
            WifiP2pManager manager,
            WifiP2pManager.Channel channel,
            SharedPreferences preferences,
            ArrayList<Integer> remaining,
            BooleanSupplier active,
            Runnable ready) {
        // When inactive, the chain stops without running ready.
        if (!active.getAsBoolean()) return;
        if (remaining.isEmpty()) {
            ready.run();
            return;
        }
        // Ids are taken from the end of the list, one per call, and the next call starts only from
        // this call's listener.
        int id = remaining.remove(remaining.size() - 1);
        WifiP2pManager.ActionListener next = new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // The stored entry is dropped only after a successful delete; after a failed
                // delete it stays, so a later migrate tries again if the group still matches.
                preferences.edit().remove("client:" + id).apply();
                Log.i("ProtocolDemo",
                        "MIRACAST_OWNER_MIGRATED network=" + id);
                remove(manager, channel, preferences, remaining, active, ready);
            }

            @Override
            public void onFailure(int reason) {
                remove(manager, channel, preferences, remaining, active, ready);
            }
        };
        try {
            Method removeGroup = WifiP2pManager.class.getMethod(
                    "deletePersistentGroup",
                    WifiP2pManager.Channel.class,
                    int.class,
                    WifiP2pManager.ActionListener.class);
            // If the reflective call throws, ready runs and the remaining ids are not tried.
            removeGroup.invoke(manager, channel, id, next);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            ready.run();
        }
    }
}
