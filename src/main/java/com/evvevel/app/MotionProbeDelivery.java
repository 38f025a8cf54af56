/*
 * Turns a pair of snapshots into sent and received rates in kbps and keeps, across calls, the pair
 * with the worst rx/tx ratio. add rejects pairs that do not match the given samples or lack
 * forward progress; accepted pairs update the last rates and the count. Before any accepted pair,
 * rxKbps returns Integer.MAX_VALUE and txKbps 0.
 */
package com.evvevel.app;

/** Tracks sent (tx) and peer-received (rx) rates per snapshot pair, keeping the worst rx/tx ratio. */
final class MotionProbeDelivery {
    private int count, worstRx = Integer.MAX_VALUE, worstTx, lastRx, lastTx;

    static final class Snapshot {
        final MediaAgeControl.Sample sample;
        final Object domain; final long txBytes, sourceNs;
        Snapshot(MediaAgeControl.Sample sample, Object domain, long txBytes, long sourceNs) {
            this.sample = sample; this.domain = domain; this.txBytes = txBytes; this.sourceNs = sourceNs;
        }
    }

    boolean add(Snapshot from, Snapshot to, MediaAgeControl.Sample first, MediaAgeControl.Sample last) {
        // Both snapshots must share one non-null domain object and wrap exactly the given first
        // and last samples, with bytes and clocks strictly increasing; otherwise nothing changes.
        if (from == null || to == null || from.domain == null || from.domain != to.domain
                || from.sample != first || to.sample != last || from.txBytes < 0
                || to.txBytes <= from.txBytes || to.sourceNs <= from.sourceNs
                || last == null || first == null || last.wireBytes <= first.wireBytes || last.wireNs <= first.wireNs) return false;
        long realTxNs = to.sourceNs - from.sourceNs, realRxNs = last.wireNs - first.wireNs;
        // Bytes * 8_000_000 / ns gives kbps: 125,000 bytes over 1,000,000,000 ns gives 1000.
        // Results are capped at Integer.MAX_VALUE, and a rate truncating to 0 rejects the pair.
        int tx = (int) Math.min(Integer.MAX_VALUE, (to.txBytes - from.txBytes) * 8_000_000.0 / realTxNs);
        int rx = (int) Math.min(Integer.MAX_VALUE, (last.wireBytes - first.wireBytes) * 8_000_000.0 / realRxNs);
        if (tx <= 0 || rx <= 0) return false;
        lastRx = rx; lastTx = tx;
        // Keep the pair with the lowest rx/tx ratio; on a tie, the lower rx.
        if (count == 0 || rx * (long) worstTx < worstRx * (long) tx
                || rx * (long) worstTx == worstRx * (long) tx && rx < worstRx) {
            worstRx = rx; worstTx = tx;
        }
        count++;
        return true;
    }

    int rxKbps() { return worstRx; } int txKbps() { return worstTx; }
    int count() { return count; } int lastRxKbps() { return lastRx; } int lastTxKbps() { return lastTx; }
}
