package com.evvevel.app;

import java.net.InetAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the local and peer endpoints of the connected control socket to an outgoing JSON message.
 * The message is returned unchanged when that is not possible.
 */
final class RelayConnectionInfo {
    private RelayConnectionInfo() {}

    static String attach(String hello, Socket control) {
        // Null input passes through unchanged.
        if (hello == null || control == null) return hello;
        try {
            InetAddress local = control.getLocalAddress();
            InetAddress peer = control.getInetAddress();
            // An unconnected socket has no meaningful endpoints, so nothing is added.
            if (!control.isConnected() || local == null || peer == null) return hello;
            JSONObject endpoint = new JSONObject()
                    .put("transport", "TCP")
                    .put("local_address", local.getHostAddress())
                    .put("local_port", control.getLocalPort())
                    .put("peer_address", peer.getHostAddress())
                    .put("peer_port", control.getPort());
            // A hello that is not a JSON object throws and is returned as is. An existing
            // control_connection key is overwritten.
            return new JSONObject(hello).put("control_connection", endpoint).toString();
        } catch (JSONException | RuntimeException error) {
            return hello;
        }
    }
}
