/*
 * Holds back the first few media units of a wall start until every selected peer is connected or
 * 100 ms pass. The window opens through beginPrepared, or on the first key unit seen while a peer
 * is connected. It closes for good through release when the peer count is reached, the time runs
 * out, the epoch changes, the 3-unit cache overflows, or close is called. While the window is
 * open, output keeps the units since the latest key unit and joining hands out copies of them.
 * snapshot reports the state and the reason the window ended.
 */
package com.evvevel.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Holds the first units of a multi-peer wall start for up to 100 ms. */
final class TcpWallStartGate {
    static final class Unit {
        final byte[] bytes; final boolean key; final int epoch;
        final int sequence; final long ptsUs;
        Unit(byte[] bytes, boolean key, int epoch, int sequence, long ptsUs) {
            this.bytes = bytes; this.key = key; this.epoch = epoch;
            this.sequence = sequence; this.ptsUs = ptsUs;
        }
    }

    static final long LIMIT_NS = 100_000_000L;
    private final int expected;
    private final List<Unit> initial = new ArrayList<>(3);
    private boolean started;
    private boolean released;
    private long beginNs, releaseNs;
    private int epoch;
    private String reason = "waiting-for-first-independent-output";

    TcpWallStartGate(int selectedPeers) {
        if (selectedPeers < 2) throw new IllegalArgumentException("wall needs two selected peers");
        expected = selectedPeers;
    }

    /** Starts the hold window unless it already started or was released. */
    synchronized void beginPrepared(int readyEpoch, long nowNs) {
        if (!started && !released) begin(readyEpoch, nowNs);
    }

    private void begin(int readyEpoch, long nowNs) {
        started = true;
        beginNs = nowNs;
        epoch = readyEpoch;
        reason = "waiting-for-selected-peers";
    }

    /** Caches units from the latest key unit while the hold window is open. */
    synchronized void output(byte[] bytes, boolean key, int unitEpoch, int sequence,
                             long ptsUs, long nowNs, int connectedPeers) {
        if (released) return;
        if (!started) {
            if (!key || connectedPeers <= 0) return;
            begin(unitEpoch, nowNs);
        }
        if (epoch != unitEpoch) { release(nowNs, "configuration-changed"); return; }
        // holding may release the gate itself, so this check also ends the window once enough
        // peers are connected or the time is up.
        if (!holding(nowNs, connectedPeers)) return;
        // A new key unit restarts the cache, so the cache always begins with the latest key unit;
        // non-key units that arrive with nothing cached are ignored.
        if (key) initial.clear();
        else if (initial.isEmpty()) return;
        // Example: a key unit and two non-key units fill the cache; the next unit ends the window
        // instead of being cached, and the release empties the cache.
        if (initial.size() >= 3) { release(nowNs, "bounded-startup-buffer"); return; }
        initial.add(new Unit(bytes, key, unitEpoch, sequence, ptsUs));
    }

    synchronized boolean holding(long nowNs, int connectedPeers) {
        if (!started || released) return false;
        if (connectedPeers >= expected) { release(nowNs, "selected-peers-connected"); return false; }
        if (nowNs - beginNs >= LIMIT_NS) { release(nowNs, "startup-window-ended"); return false; }
        return true;
    }

    /** Returns a copy of the cached units while the hold window is open. */
    synchronized List<Unit> joining(long nowNs) {
        // Checks the time directly without releasing, so this can return empty while released is
        // still false.
        return started && !released && nowNs - beginNs < LIMIT_NS && !initial.isEmpty()
                ? new ArrayList<>(initial) : Collections.<Unit>emptyList();
    }
    synchronized long waitMillis(long nowNs) {
        long remaining = LIMIT_NS - (nowNs - beginNs);
        // Rounds the remaining time up to whole milliseconds, with a minimum of 1. For example,
        // 40.5 ms elapsed leaves 59.5 ms and returns 60, and any time past the limit returns 1.
        return Math.max(1, (Math.max(0, remaining) + 999_999) / 1_000_000);
    }

    synchronized void configuration(int newEpoch, long nowNs) {
        if (started && newEpoch != epoch) release(nowNs, "configuration-changed");
    }

    synchronized void close(long nowNs) { release(nowNs, "stopped"); }

    /**
     * Release is one-way: the first reason and time are kept, and later calls do nothing.
     */
    private void release(long nowNs, String nextReason) {
        if (released) return;
        released = true;
        releaseNs = nowNs;
        reason = nextReason;
        initial.clear();
    }

    synchronized JSONObject snapshot() {
        JSONObject object = new JSONObject();
        // org.json put can throw a checked JSONException; on failure the fields put so far are
        // returned.
        try {
            object.put("selected_peer_count", expected).put("limit_ms", 100)
                    .put("started", started).put("released", released).put("reason", reason)
                    // Time held before release, in milliseconds.
                    .put("held_ms", started && released
                            ? Math.max(0, releaseNs - beginNs) / 1_000_000.0 : JSONObject.NULL)
                    .put("cached_units", initial.size())
                    .put("scope", "initial-wall-delivery-window-not-screen-sync-error");
        } catch (Exception ignored) {}
        return object;
    }
}
