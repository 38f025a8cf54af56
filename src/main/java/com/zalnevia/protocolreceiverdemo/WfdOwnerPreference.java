/*
 * Keeps a per-peer flag in private shared preferences, keyed by lower-cased MAC address, that
 * marks which sources may be group owner. failed sets the flag, joined clears it for clients of a
 * group this device owns, and intentFor turns the flag into an owner intent.
 */
package com.zalnevia.protocolreceiverdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.util.Log;

import java.util.Locale;

final class WfdOwnerPreference {
    private final SharedPreferences preferences;

    WfdOwnerPreference(Context context) {
        preferences = context.getSharedPreferences("miracast-negotiation", Context.MODE_PRIVATE);
    }

    int intentFor(String address) {
        // A flagged address yields 14; any other address, including null, yields 15.
        return allowsSourceOwner(address) ? 14 : 15;
    }

    boolean allowsSourceOwner(String address) {
        return address != null && preferences.getBoolean(address.toLowerCase(Locale.ROOT), false);
    }

    void failed(String address) {
        // Null and already-flagged addresses are skipped, so the log line appears once per flag.
        if (address == null || allowsSourceOwner(address)) return;
        preferences.edit()
                .putBoolean(address.toLowerCase(Locale.ROOT), true)
                .apply();
        Log.i("ProtocolDemo",
                "MIRACAST_OWNER_RETRY compatible with source owner");
    }

    void joined(WifiP2pGroup group) {
        if (!group.isGroupOwner()) return;
        for (WifiP2pDevice device : group.getClientList()) {
            if (allowsSourceOwner(device.deviceAddress)) {
                preferences.edit()
                        .remove(device.deviceAddress.toLowerCase(Locale.ROOT))
                        .apply();
            }
        }
    }
}
