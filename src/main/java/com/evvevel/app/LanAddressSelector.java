package com.evvevel.app;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

final class LanAddressSelector {
    enum Kind { WIFI, WIRED, DIRECT, OTHER }

    static final class Candidate {
        final Kind kind;
        final String iface;
        final boolean active;
        final List<String> addresses;
        final String primary;
        final Object identity;

        Candidate(Kind kind, String iface, boolean active,
                  List<String> addresses) {
            this(kind, iface, active, addresses, null, null);
        }

        Candidate(Kind kind, String iface, boolean active,
                  List<String> addresses, String primary, Object identity) {
            this.kind = kind;
            this.iface = iface;
            this.active = active;
            this.addresses = addresses;
            this.primary = primary;
            this.identity = identity == null ? this : identity;
        }
    }

    private LanAddressSelector() {
    }

    static boolean disallowedInterface(String name) {
        return name == null || name.trim().isEmpty();
    }

    static boolean directInterface(String name) {
        if (name == null) return false;
        String value = name.toLowerCase(Locale.US);
        return value.startsWith("p2p")
            || value.startsWith("ap")
            || value.startsWith("softap");
    }

    static Kind legacyKind(String name) {
        if (disallowedInterface(name)) return null;
        String value = name.toLowerCase(Locale.US);
        if (directInterface(name)) {
            return Kind.DIRECT;
        } else if (value.startsWith("wlan") || value.startsWith("wifi")
                || value.startsWith("swlan")) {
            return Kind.WIFI;
        } else if (value.startsWith("eth") || value.startsWith("en")
                || value.startsWith("usb")
                || value.startsWith("bnep")) {
            return Kind.WIRED;
        }
        return Kind.OTHER;
    }

    static boolean usable(Inet4Address address, int prefix) {
        if (address == null || prefix < 0 || prefix > 32) return false;
        byte[] bytes = address.getAddress();
        int first = bytes[0] & 0xff;
        if (first == 0 || first == 127 || first >= 224) return false;
        long value = ((long) first << 24)
            | (((long) bytes[1] & 0xff) << 16)
            | (((long) bytes[2] & 0xff) << 8)
            | ((long) bytes[3] & 0xff);
        if (prefix <= 30) {
            // Reject the subnet's network and broadcast addresses.
            long mask = 0xffffffffL >>> prefix;
            long host = value & mask;
            if (host == 0L || host == mask) return false;
        }
        return true;
    }

    private static List<String> rows(List<Candidate> candidates,
                                     Kind kind, boolean active) {
        LinkedHashSet<String> rows = new LinkedHashSet<>();
        if (candidates == null) return new ArrayList<>(rows);
        for (Candidate candidate : candidates) {
            if (candidate == null || candidate.kind != kind
                || active && !candidate.active
                || disallowedInterface(candidate.iface)
                || candidate.addresses == null) continue;
            for (String address : candidate.addresses) {
                if (address == null || address.isEmpty()) continue;
                // Use a character that cannot appear in either field.
                rows.add(candidate.iface + "\u0000" + address);
            }
        }
        return new ArrayList<>(rows);
    }

    private static String ip(String row) {
        return row.substring(row.indexOf('\u0000') + 1);
    }

    private static String chooseGroup(List<Candidate> candidates, Kind kind,
                                      boolean active, List<String> rows) {
        if (rows.size() == 1) return ip(rows.get(0));
        LinkedHashSet<Object> groups = new LinkedHashSet<>();
        LinkedHashSet<String> primaries = new LinkedHashSet<>();
        for (Candidate candidate : candidates) {
            if (candidate == null || candidate.kind != kind
                || active && !candidate.active
                || disallowedInterface(candidate.iface)
                || candidate.addresses == null || candidate.addresses.isEmpty()) continue;
            groups.add(candidate.identity);
            if (candidate.primary != null && candidate.addresses.contains(candidate.primary)) {
                primaries.add(candidate.iface + "\u0000" + candidate.primary);
            }
        }
        if (groups.size() == 1 && primaries.size() == 1) {
            return ip(primaries.iterator().next());
        }
        return null;
    }

    private static String uniqueAddressOwner(String selected,
                                             List<Candidate> networks,
                                             List<Candidate> interfaces) {
        if (selected == null) return null;
        LinkedHashSet<Object> networkOwners = new LinkedHashSet<>();
        LinkedHashSet<String> interfaceOwners = new LinkedHashSet<>();
        for (Candidate candidate : networks) {
            if (candidate == null || candidate.addresses == null
                || !candidate.addresses.contains(selected)) continue;
            networkOwners.add(candidate.identity);
            interfaceOwners.add(candidate.iface);
        }
        for (Candidate candidate : interfaces) {
            if (candidate == null || candidate.addresses == null
                || !candidate.addresses.contains(selected)) continue;
            interfaceOwners.add(candidate.iface);
        }
        return networkOwners.size() <= 1 && interfaceOwners.size() <= 1
            ? selected : null;
    }

    static String select(List<Candidate> networkCandidates,
                         List<Candidate> interfaceCandidates) {
        List<String> rows = rows(networkCandidates, Kind.WIFI, true);
        if (!rows.isEmpty())
            return uniqueAddressOwner(chooseGroup(networkCandidates, Kind.WIFI, true, rows),
                networkCandidates, interfaceCandidates);
        rows = rows(networkCandidates, Kind.WIFI, false);
        if (!rows.isEmpty())
            return uniqueAddressOwner(chooseGroup(networkCandidates, Kind.WIFI, false, rows),
                networkCandidates, interfaceCandidates);
        rows = rows(networkCandidates, Kind.WIRED, true);
        if (!rows.isEmpty())
            return uniqueAddressOwner(chooseGroup(networkCandidates, Kind.WIRED, true, rows),
                networkCandidates, interfaceCandidates);
        rows = rows(networkCandidates, Kind.WIRED, false);
        if (!rows.isEmpty())
            return uniqueAddressOwner(chooseGroup(networkCandidates, Kind.WIRED, false, rows),
                networkCandidates, interfaceCandidates);
        rows = rows(interfaceCandidates, Kind.WIFI, false);
        if (rows.size() == 1) return uniqueAddressOwner(ip(rows.get(0)),
            networkCandidates, interfaceCandidates);
        if (rows.size() > 1) return null;
        rows = rows(interfaceCandidates, Kind.WIRED, false);
        if (rows.size() == 1) return uniqueAddressOwner(ip(rows.get(0)),
            networkCandidates, interfaceCandidates);
        if (rows.size() > 1) return null;
        rows = rows(networkCandidates, Kind.DIRECT, true);
        if (!rows.isEmpty())
            return uniqueAddressOwner(chooseGroup(networkCandidates, Kind.DIRECT, true, rows),
                networkCandidates, interfaceCandidates);
        rows = rows(networkCandidates, Kind.DIRECT, false);
        if (!rows.isEmpty())
            return uniqueAddressOwner(chooseGroup(networkCandidates, Kind.DIRECT, false, rows),
                networkCandidates, interfaceCandidates);
        rows = rows(interfaceCandidates, Kind.DIRECT, false);
        if (rows.size() == 1) return uniqueAddressOwner(ip(rows.get(0)),
            networkCandidates, interfaceCandidates);
        if (rows.size() > 1) return null;
        rows = rows(networkCandidates, Kind.OTHER, true);
        if (!rows.isEmpty())
            return uniqueAddressOwner(chooseGroup(networkCandidates, Kind.OTHER, true, rows),
                networkCandidates, interfaceCandidates);
        rows = rows(networkCandidates, Kind.OTHER, false);
        if (!rows.isEmpty())
            return uniqueAddressOwner(chooseGroup(networkCandidates, Kind.OTHER, false, rows),
                networkCandidates, interfaceCandidates);
        rows = rows(interfaceCandidates, Kind.OTHER, false);
        if (rows.size() == 1) return uniqueAddressOwner(ip(rows.get(0)),
            networkCandidates, interfaceCandidates);
        return null;
    }
}
