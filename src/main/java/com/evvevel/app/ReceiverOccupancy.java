/*
 * Keeps per-device receiver reservations in wall or mirror mode, alongside an identity set of
 * sending sources that are each flagged as advertised or not. A reservation that disallows sending
 * blocks new sources and retires unadvertised ones through retirePreparation, while advertised
 * sources block such reservations. A device's entry is created by reserve or reserveExternalMirror
 * and gets a request id from bind. closed frees the entry for a higher request, and remove deletes
 * it. Every method locks the instance.
 */
package com.evvevel.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Tracks receiver reservations per device and the sending sources that may coexist with them. */
final class ReceiverOccupancy {
    /**
     * occupied starts true at reservation, and request stays 0 until bind, except for external
     * mirrors.
     */
    private static final class Entry {
        final String mode;
        long request;
        boolean occupied = true;
        boolean allowsSending;
        Entry(String mode) { this.mode = mode; }
    }

    private final Map<String, Entry> entries = new HashMap<>();
    /**
     * An IdentityHashMap matches sources by reference; the value records whether the source is
     * advertised.
     */
    private final Map<Object, Boolean> sources = new IdentityHashMap<>();
    private final Consumer<Object> retirePreparation;

    ReceiverOccupancy(Consumer<Object> retirePreparation) {
        this.retirePreparation = retirePreparation;
    }

    ReceiverOccupancy() {
        this(ignored -> {});
    }

    synchronized boolean beginSource(Object source) { return beginSource(source, true); }
    synchronized boolean beginSource(Object source, boolean advertise) {
        // A source is refused while any occupied entry disallows sending, and the same object
        // cannot be registered twice.
        if (source == null || sources.containsKey(source) || hasExclusiveReceiver()) return false;
        sources.put(source, advertise);
        return true;
    }

    /** Marks an already begun source as advertised. */
    synchronized boolean publishSource(Object source) {
        if (!sources.containsKey(source) || hasExclusiveReceiver()) return false;
        sources.put(source, true);
        return true;
    }

    synchronized void endSource(Object source) { sources.remove(source); }
    synchronized boolean sending() { return !sources.isEmpty(); }
    synchronized boolean advertisedSending() { return sources.containsValue(true); }
    synchronized boolean hasExclusiveReceiver() {
        return entries.values().stream().anyMatch(e -> e.occupied && !e.allowsSending);
    }

    synchronized boolean reserve(String mDeviceId, String mode) {
        return reserve(mDeviceId, mode, false);
    }

    synchronized boolean reserve(String mDeviceId, String mode, boolean allowSameMirrorSource) {
        if (mDeviceId == null || mDeviceId.isEmpty() || !valid(mode) || entries.containsKey(mDeviceId)) return false;
        // With allowSameMirrorSource only mirror mode is accepted and advertised sources are
        // ignored; without it, any advertised source refuses the reservation.
        if (allowSameMirrorSource ? !"mirror".equals(mode) : advertisedSending()) return false;
        if (conflicts(null, mode)) return false;
        Entry entry = new Entry(mode);
        entry.allowsSending = allowSameMirrorSource;
        entries.put(mDeviceId, entry);
        if (!allowSameMirrorSource) yieldPreparation();
        return true;
    }

    synchronized boolean bind(String mDeviceId, long request, String mode) {
        Entry entry = entries.get(mDeviceId);
        if (entry == null || request <= 0 || !entry.mode.equals(mode)
                || (!entry.allowsSending && advertisedSending()) || conflicts(mDeviceId, mode)) return false;
        // An occupied entry already bound to a different request is refused, while rebinding the
        // same id succeeds.
        if (entry.occupied && entry.request > 0 && entry.request != request) return false;
        // After closed, only a strictly newer request can reopen the entry; e.g. closed request 7
        // accepts 8 but not 7 or 5.
        if (!entry.occupied && request <= entry.request) return false;
        entry.request = request;
        entry.occupied = true;
        if (!entry.allowsSending) yieldPreparation();
        return true;
    }

    /** Reserves a mirror entry that allows sending, unless the device is already reserved or a wall is busy. */
    synchronized boolean reserveExternalMirror(String mDeviceId, long request) {
        if (mDeviceId == null || mDeviceId.isEmpty() || request <= 0 || entries.containsKey(mDeviceId)
                || wallBusy()) return false;
        Entry entry = new Entry("mirror");
        entry.request = request;
        entry.allowsSending = true;
        entries.put(mDeviceId, entry);
        return true;
    }

    /**
     * Excluding mDeviceId keeps an entry from conflicting with itself, and the null passed by
     * reserve excludes nothing. A wall on either side is a conflict.
     */
    private boolean conflicts(String mDeviceId, String mode) {
        for (Map.Entry<String, Entry> item : entries.entrySet()) {
            Entry entry = item.getValue();
            if (entry.occupied && !item.getKey().equals(mDeviceId)
                    && ("wall".equals(entry.mode) || "wall".equals(mode))) return true;
        }
        return false;
    }

    private void yieldPreparation() {
        // Iterates over a copy so that sources can be removed during the loop.
        for (Object source : new ArrayList<>(sources.keySet())) {
            if (Boolean.FALSE.equals(sources.get(source))) {
                sources.remove(source);
                retirePreparation.accept(source);
            }
        }
    }

    synchronized void closed(String mDeviceId, long request) {
        Entry entry = entries.get(mDeviceId);
        // A close for a stale request id is ignored, so a late close cannot free an entry that has
        // been rebound.
        if (entry != null && entry.request == request) entry.occupied = false;
    }

    synchronized void remove(String mDeviceId) { entries.remove(mDeviceId); }
    synchronized String mode(String mDeviceId) { Entry entry = entries.get(mDeviceId); return entry == null ? null : entry.mode; }
    synchronized boolean wallBusy() {
        for (Entry entry : entries.values()) if (entry.occupied && "wall".equals(entry.mode)) return true;
        return false;
    }
    /**
     * Closed entries that are still in the map are not counted.
     */
    synchronized int count() {
        int occupied = 0;
        for (Entry entry : entries.values()) if (entry.occupied) occupied++;
        return occupied;
    }

    static boolean valid(String mode) { return "wall".equals(mode) || "mirror".equals(mode); }
}
