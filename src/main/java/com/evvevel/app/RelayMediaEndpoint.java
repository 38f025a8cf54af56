/*
 * Holds a media host, port and generation that are validated when constructed. parse() reads them
 * from the control message's transport_endpoint object. When that object is absent, it uses
 * publicHost with port 48765 and generation 0. Any invalid value, including an unparsable host,
 * ends in IllegalArgumentException INVALID_MEDIA_ENDPOINT.
 */
package com.evvevel.app;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/** Validated media listener endpoint read from a control message. */
final class RelayMediaEndpoint {
    final String host;
    final int port;
    final long generation;

    RelayMediaEndpoint(String host, int port, long generation) {
        try {
            if (port < 1 || port > 65_535 || generation < 0) throw new IllegalArgumentException("INVALID_MEDIA_ENDPOINT");
            InetAddress address = LanIp.parse(host);
            // Addresses that parse are still rejected when they are the wildcard address or a
            // multicast address.
            if (address.isAnyLocalAddress() || address.isMulticastAddress()) {
                throw new IllegalArgumentException("INVALID_MEDIA_ENDPOINT");
            }
            this.host = LanIp.text(address);
        } catch (UnknownHostException error) {
            throw new IllegalArgumentException("INVALID_MEDIA_ENDPOINT", error);
        }
        this.port = port;
        this.generation = generation;
    }

    static RelayMediaEndpoint parse(JSONObject control, String publicHost) {
        JSONObject endpoint = control == null ? null : control.optJSONObject("transport_endpoint");
        try {
            if (endpoint == null) {
                return new RelayMediaEndpoint(publicHost, 48765, 0);
            }
            // A missing port reads as 0 and a missing generation as -1, so both make the
            // constructor throw rather than yielding a default.
            return new RelayMediaEndpoint(LanIp.fromWire(endpoint.optString("host"), publicHost),
                    endpoint.optInt("port"), endpoint.optLong("generation", -1));
        } catch (UnknownHostException error) {
                throw new IllegalArgumentException("INVALID_MEDIA_ENDPOINT", error);
        }
    }

    JSONObject json() throws JSONException {
        return new JSONObject().put("host", LanIp.withoutZone(host)).put("port", port)
                .put("generation", generation);
    }

    boolean same(RelayMediaEndpoint other) {
        // Compares the host text stored by the constructor, so equal endpoints must match host,
        // port and generation exactly.
        return other != null && host.equals(other.host) && port == other.port && generation == other.generation;
    }
}
