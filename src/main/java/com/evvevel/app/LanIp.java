/*
 * Parses IP literals strictly, turns addresses back into text, and compares them. parse accepts
 * only a canonical dotted-quad IPv4 or a hex IPv6 literal, optionally bracketed, and allows a zone
 * only on link-local IPv6, where the zone is converted to a numeric interface index. text and
 * withoutZone do the reverse direction. text appends a numeric scope only for scoped link-local
 * addresses. fromWire, peer, sameHost, sameRoute and authority are built on this parse-then-text
 * round trip, so two spellings of one address yield the same string.
 */
package com.evvevel.app;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Objects;

/** IP parser and serializer. */
final class LanIp {

    private LanIp() {
    }

    /**
     * Rejects null or anything longer than 96 chars, strips one pair of enclosing brackets, and
     * splits a zone off at the first '%'. For example, "fe80::1%wlan0" resolves the zone through
     * interfaceIndex, while "fe80::1%3" uses 3 directly as the scope.
     */
    static InetAddress parse(String value) throws UnknownHostException {
        if (value == null || value.length() > 96) throw new UnknownHostException("Invalid IP address");
        String s = value.startsWith("[") && value.endsWith("]")
                ? value.substring(1, value.length() - 1) : value;
        int percent = s.indexOf('%');
        String host = percent < 0 ? s : s.substring(0, percent);
        if (host.indexOf(':') >= 0) {
            if (!host.matches("[0-9a-fA-F:.]+")) throw new UnknownHostException("Invalid IPv6 address");
            InetAddress address = InetAddress.getByName(host);
            if (percent < 0) return address;
            // A zone is only legal on a link-local IPv6 address, so "2001:db8::1%2" is rejected.
            if (!(address instanceof Inet6Address) || !address.isLinkLocalAddress())
                throw new UnknownHostException("Unexpected IPv6 zone");
            String zone = s.substring(percent + 1);
            if (!zone.matches("[a-zA-Z0-9_.-]{1,24}"))
                throw new UnknownHostException("Invalid IPv6 zone");
            try {
                // An all-digit zone too large for int throws NumberFormatException, which the
                // catch below maps to "Invalid IPv6 zone".
                int index = zone.matches("[0-9]+")
                        ? Integer.parseInt(zone) : interfaceIndex(zone);
                // Zero covers an explicit "0", an unknown interface name and a failed lookup, so
                // all three are rejected.
                if (index <= 0) throw new UnknownHostException("Unknown IPv6 interface");
                return Inet6Address.getByAddress(null, address.getAddress(), index);
            } catch (NumberFormatException ex) {
                throw new UnknownHostException("Invalid IPv6 zone");
            }
        }
        // IPv4 must be exactly four dot-separated groups of 1–3 digits and carry no zone.
        if (percent >= 0 || !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}"))
            throw new UnknownHostException("Invalid IPv4 address");
        InetAddress address = InetAddress.getByName(host);
        // Any input whose reparsed text differs from itself is refused, so every accepted IPv4
        // string is already in the form getHostAddress prints.
        if (!host.equals(address.getHostAddress()))
            throw new UnknownHostException("Noncanonical IPv4 address");
        return address;
    }

    /**
     * Returns 0 for null, an unknown name or any lookup exception; callers treat 0 as "no
     * interface".
     */
    static int interfaceIndex(String name) {
        if (name == null) return 0;
        try {
            NetworkInterface nic = NetworkInterface.getByName(name);
            return nic == null ? 0 : nic.getIndex();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Yields 0 for IPv4 and for IPv6 without a scope.
     */
    static int scope(InetAddress a) {
        return a instanceof Inet6Address ? ((Inet6Address) a).getScopeId() : 0;
    }

    /**
     * Only a link-local IPv6 address with a positive index is rebound; anything else comes back
     * unchanged.
     */
    static InetAddress onInterface(InetAddress a, int index) throws UnknownHostException {
        return a instanceof Inet6Address && a.isLinkLocalAddress() && index > 0
                ? Inet6Address.getByAddress(null, a.getAddress(), index) : a;
    }

    /**
     * Drops whatever zone getHostAddress included and re-adds only a numeric scope on link-local
     * addresses, e.g. fe80::1 on interface 3 becomes "fe80::1%3"; global addresses never carry a
     * zone.
     */
    static String text(InetAddress a) {
        if (a == null) return null;
        String host = withoutZone(a.getHostAddress());
        int scope = scope(a);
        return a.isLinkLocalAddress() && scope > 0 ? host + "%" + scope : host;
    }

    /**
     * Cuts at the first '%', then removes one leading '[' and one trailing ']': "[fe80::1%2]" →
     * "[fe80::1" → "fe80::1".
     */
    static String withoutZone(String text) {
        int percent = text == null ? -1 : text.indexOf('%');
        if (text == null) return null;
        String s = percent < 0 ? text : text.substring(0, percent);
        if (s.startsWith("[")) s = s.substring(1);
        if (s.endsWith("]")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Any zone sent on the wire is discarded; a link-local IPv6 result borrows the scope of
     * defaultLocal, or failing that the index of the interface holding it. Example: wire
     * "fe80::2%9" with local "fe80::1%3" gives "fe80::2%3"; if no scope is found the address stays
     * unscoped.
     */
    static String fromWire(String wire, String defaultLocal) throws UnknownHostException {
        InetAddress address = parse(withoutZone(wire));
        if (address.isLinkLocalAddress() && address instanceof Inet6Address && defaultLocal != null) {
            InetAddress local = parse(defaultLocal);
            int scope = scope(local);
            if (scope == 0) {
                try {
                    NetworkInterface nic = NetworkInterface.getByInetAddress(local);
                    if (nic != null) scope = nic.getIndex();
                } catch (Exception ignored) {
                }
            }
            return text(onInterface(address, scope));
        }
        return text(address);
    }

    /**
     * Only a link-local peer without a scope is routed through fromWire to take the local side's
     * interface; if that parse fails, the plain peer text is returned.
     */
    static String peer(Socket socket) {
        InetAddress peer = socket.getInetAddress();
        InetAddress local = socket.getLocalAddress();
        if (scope(peer) == 0 && peer != null && peer.isLinkLocalAddress()) {
            try {
                return fromWire(text(peer), text(local));
            } catch (UnknownHostException ignored) {
            }
        }
        return text(peer);
    }

    /**
     * False for unparseable input, wildcard, multicast and loopback; an IPv4 address must
     * additionally pass LanAddressSelector.usable with prefix 32.
     */
    static boolean unicast(String value) {
        try {
            InetAddress a = parse(value);
            return !a.isAnyLocalAddress() && !a.isMulticastAddress()
                    && !a.isLoopbackAddress() && (!(a instanceof Inet4Address)
                    || LanAddressSelector.usable((Inet4Address) a, 32));
        } catch (UnknownHostException ignored) {
            return false;
        }
    }

    /**
     * Zones are removed before comparing, so "fe80::1%2" and "fe80::1%3" count as the same host.
     */
    static boolean sameHost(String left, String right) {
        try {
            return parse(withoutZone(left)).equals(parse(withoutZone(right)));
        } catch (UnknownHostException ignored) {
            return false;
        }
    }

    /**
     * True when both parse and are both IPv4 or both not; a parse failure on either side gives
     * false.
     */
    static boolean sameFamily(String left, String right) {
        try {
            return parse(left) instanceof Inet4Address == parse(right) instanceof Inet4Address;
        } catch (UnknownHostException ignored) {
            return false;
        }
    }

    /**
     * Identical strings match unless both are null; otherwise normalized texts are compared with
     * the scope kept, so "[fe80::1%3]" equals "fe80::1%3" but not "fe80::1%4".
     */
    static boolean sameRoute(String leftText, String rightText) {
        if (Objects.equals(leftText, rightText)) return leftText != null;
        try {
            return Objects.equals(text(parse(leftText)), text(parse(rightText)));
        } catch (UnknownHostException ignored) {
            return false;
        }
    }

    static String authority(String host, int port) {
        String inner = withoutZone(host);
        return (inner.indexOf(':') >= 0 ? "[" + inner + "]" : inner) + ":" + port;
    }
}
