/*
 * Wraps Wi-Fi Display calls on WifiP2pDevice and WifiP2pWfdInfo: each helper first calls the
 * public SDK method and only on a LinkageError falls back to reflection. Getters answer null or
 * false when reflection also fails, while setters go through set, which throws
 * IllegalStateException.
 */
package com.zalnevia.protocolreceiverdemo;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pWfdInfo;

import java.lang.reflect.Method;

/** Minimal compatibility layer for hidden Wi-Fi Display APIs. */
final class WfdCompat {
    /**
     * The fallback reads a public field named wfdInfo; null results when that field cannot be
     * read.
     */
    static WifiP2pWfdInfo info(WifiP2pDevice device) {
        try {
            return device.getWfdInfo();
        } catch (LinkageError exact) {
            try {
                return (WifiP2pWfdInfo) device.getClass().getField("wfdInfo").get(device);
            } catch (ReflectiveOperationException ignored) {
                return null;
            }
        }
    }

    static void enabled(WifiP2pWfdInfo info, boolean enabled) {
        try {
            info.setEnabled(enabled);
        } catch (LinkageError exact) {
            set(info, "setWfdEnabled", boolean.class, enabled);
        }
    }

    /**
     * The fallback calls isWfdEnabled and unboxes its Boolean result; any reflective failure reads
     * as disabled.
     */
    static boolean enabled(WifiP2pWfdInfo info) {
        try {
            return info.isEnabled();
        } catch (LinkageError exact) {
            try {
                return (Boolean) info.getClass().getMethod("isWfdEnabled").invoke(info);
            } catch (ReflectiveOperationException ignored) {
                return false;
            }
        }
    }

    static void type(WifiP2pWfdInfo info, int type) {
        try {
            info.setDeviceType(type);
        } catch (LinkageError exact) {
            set(info, "setDeviceType", int.class, type);
        }
    }

    /**
     * Looks up a public method by exact parameter type; an InvocationTargetException is also a
     * ReflectiveOperationException, so errors raised inside the target are wrapped too.
     */
    private static void set(Object target, String name, Class<?> type, Object value) {
        try {
            Method method = target.getClass().getMethod(name, type);
            method.invoke(target, value);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("当前系统没有兼容的无线显示接口", ex);
        }
    }
}
