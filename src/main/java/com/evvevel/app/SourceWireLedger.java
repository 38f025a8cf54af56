/*
 * Keeps a bounded, time-ordered history of sent datagrams, so callers can ask how many bytes and
 * packets went out between two instants and when a given fragment was sent. Every call must
 * present originToken, and a mismatch yields a failed or unknown answer. Records arrive in
 * non-decreasing time order, which lets between binary-search running totals. A rule violation,
 * like close, invalidates the ledger for good. Delay and Bounds map source send times onto the
 * sink clock, and Bounds combines with a Range to give a conservative bitrate.
 */
package com.evvevel.app;

/**
 * Bounded ring of recorded datagrams with their send times and cumulative
 * byte and packet counts.
 */
final class SourceWireLedger {
    final long originToken;
    final long startedNs;
    private final int maxDatagram;
    private final long[] times;
    private final long[] byteEnds;
    private final long[] packetEnds;
    private final long[] packetKeys;
    private final boolean[] keyKnown;
    private int first;
    private int size;
    private long lastNs;
    private long bytes;
    private long packets;
    private boolean valid = true;
    private boolean evicted = false;

    /**
     * The start time seeds lastNs, so the first record cannot predate it.
     */
    SourceWireLedger(int maxSamples, int maxDatagram,
                             long originToken, long startedNs) {
        if (maxSamples < 2 || maxDatagram <= 0 ||
                originToken <= 0L || startedNs <= 0L) {
            throw new IllegalArgumentException("invalid ledger origin");
        }
        times = new long[maxSamples];
        byteEnds = new long[maxSamples];
        packetEnds = new long[maxSamples];
        packetKeys = new long[maxSamples];
        keyKnown = new boolean[maxSamples];
        this.maxDatagram = maxDatagram;
        this.originToken = originToken;
        this.startedNs = startedNs; lastNs = startedNs;
    }

    synchronized boolean record(long token, long nowNs, int wireBytes) {
        return recordInternal(token, nowNs, wireBytes, false, 0L);
    }

    synchronized boolean recordPacket(long token, long nowNs, int wireBytes,
            int generation, int sample, int fragment) {
        // Sample and fragment must fit in 16 bits so packetKey can pack them without overlap.
        if (sample < 0 || sample > 0xffff ||
                fragment < 0 || fragment > 0xffff) return false;
        return recordInternal(token, nowNs, wireBytes, true,
                packetKey(generation, sample, fragment));
    }

    private boolean recordInternal(long token, long nowNs, int wireBytes,
            boolean hasPacketKey, long packetKey) {
        // A wrong token only rejects this call, while a bad record below turns valid off for every
        // later call.
        if (token != originToken || !valid) return false;
        // Out-of-order, oversized or overflowing records invalidate the ledger.
        if (nowNs < lastNs || nowNs < startedNs ||
            wireBytes <= 0 || wireBytes > maxDatagram ||
            bytes > Long.MAX_VALUE - wireBytes ||
            packets == Long.MAX_VALUE) { valid = false; return false; }
        // Once the ring has dropped its oldest entry, evicted stays set, and between refuses any
        // window that starts before the retained history.
        if (size == times.length) {
            first = (first + 1) % times.length; size--; evicted = true;
        }
        int slot = (first + size) % times.length;
        // Running totals include evicted entries, so any window is the difference of two totals.
        // Example: entries at 10, 20 and 30 ns carrying 100, 200 and 50 bytes store the totals
        // 100, 300 and 350.
        bytes += wireBytes; packets++;
        times[slot] = nowNs; byteEnds[slot] = bytes;
        packetEnds[slot] = packets;
        packetKeys[slot] = packetKey;
        keyKnown[slot] = hasPacketKey;
        size++; lastNs = nowNs; return true;
    }

    synchronized long lookupSentNs(long token, int generation,
                                  int sample, int fragment, long nowNs) {
        if (!valid || token != originToken || sample < 0 ||
            sample > 0xffff || fragment < 0 || fragment > 0xffff) return -1L;
        long wanted = packetKey(generation, sample, fragment);
        long sentNs = -1L;
        // Scans the retained entries from newest to oldest. Evicted entries cannot be found, and a
        // miss returns -1.
        for (int step = size - 1; step >= 0; step--) {
            int slot = (first + step) % times.length;
            if (!keyKnown[slot] || packetKeys[slot] != wanted) continue;
            // A packet key recorded more than once is ambiguous.
            if (sentNs != -1L) return -1L;
            sentNs = times[slot];
        }
        // A send time later than nowNs is not accepted.
        return sentNs <= nowNs ? sentNs : -1L;
    }

    /**
     * Returns the total of the last entry timed at or before atNs, or zero if none. This relies on
     * recordInternal keeping times non-decreasing.
     */
    private long cumulative(long atNs, boolean packetUnits) {
        if (size == 0) return 0L;
        // Count the entries recorded at or before atNs.
        int low = 0, high = size;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (times[(first + middle) % times.length] <= atNs) low = middle + 1;
            else high = middle;
        }
        if (low == 0) return 0L;
        return (packetUnits ? packetEnds : byteEnds)[(first + low - 1) % times.length];
    }

    synchronized Range between(long token, long fromNs, long toNs,
                               long observedNs) {
        if (!valid || token != originToken || fromNs < startedNs ||
            toNs <= fromNs || observedNs < toNs ||
            (evicted && fromNs < times[first])) return Range.UNKNOWN;
        // Counts the entries with fromNs < time <= toNs. In the example above, 15 to 30 gives 350
        // - 100 = 250 bytes and 3 - 1 = 2 packets.
        long byteRange = cumulative(toNs, false) - cumulative(fromNs, false);
        long packetRange = cumulative(toNs, true) - cumulative(fromNs, true);
        if (byteRange < 0L || packetRange < 0L) return Range.UNKNOWN;
        return new Range(true, originToken, byteRange, packetRange,
                fromNs, toNs);
    }

    synchronized void close() { valid = false; }

    /**
     * Generation fills the upper 32 bits, sample bits 16 to 31 and fragment the low 16, so
     * distinct in-range triples give distinct keys.
     */
    private static long packetKey(int generation, int sample, int fragment) {
        return (((long) generation) << 32) |
                (((long) sample) << 16) | fragment;
    }

    /**
     * Counts for the window that excludes fromNs and includes toNs. UNKNOWN has known false and
     * every other field -1.
     */
    static final class Range {
        static final Range UNKNOWN = new Range(false, -1L, -1L, -1L, -1L, -1L);

        final boolean known;
        final long originToken;
        final long bytes;
        final long packets;
        final long fromNs;
        final long toNs;

        Range(boolean known, long originToken, long bytes, long packets,
              long fromNs, long toNs) {
            this.known = known; this.originToken = originToken;
            this.bytes = bytes; this.packets = packets;
            this.fromNs = fromNs; this.toNs = toNs;
        }
    }

    static final class Delay {
        static final Delay UNKNOWN = new Delay(false, 0L, 0L);

        final boolean known;
        final long lowerNs;
        final long upperNs;

        Delay(boolean known, long lowerNs, long upperNs) {
            this.known = known; this.lowerNs = lowerNs; this.upperNs = upperNs;
        }

        /**
         * Returns (sent + offset - received) widened by the margin on both sides;
         * UNKNOWN on invalid input or overflow.
         */
        static Delay map(long sourceSentAtNs, long sourceToSinkOffsetNs,
                long clockMarginNs, long sinkReceivedNs) {
            // Example: sent 1_000 with offset 500, received 1_200 and margin 100 give a center of
            // 300, so lower is 200 and upper is 400.
            if (sourceSentAtNs <= 0L || sinkReceivedNs <= 0L ||
                    clockMarginNs < 0L) return UNKNOWN;
            try {
                long sinkSentNs = Math.addExact(sourceSentAtNs, sourceToSinkOffsetNs);
                long centerNs = Math.subtractExact(sinkSentNs, sinkReceivedNs);
                return new Delay(true,
                        Math.subtractExact(centerNs, clockMarginNs),
                        Math.addExact(centerNs, clockMarginNs));
            } catch (ArithmeticException ignored) {
                return UNKNOWN;
            }
        }
    }
    static final class Bounds {
        static final Bounds UNKNOWN = new Bounds(false, -1L, -1L, -1L);

        final boolean known;
        final long guaranteedFromNs;
        final long guaranteedToNs;
        final long maximumSpanNs;

        Bounds(boolean known, long guaranteedFromNs, long guaranteedToNs,
               long maximumSpanNs) {
            this.known = known;
            this.guaranteedFromNs = guaranteedFromNs;
            this.guaranteedToNs = guaranteedToNs;
            this.maximumSpanNs = maximumSpanNs;
        }

        /**
         * Maps both endpoints through their offsets: the guaranteed range is
         * narrowed by each resolution and the maximum span widened by them.
         * UNKNOWN on invalid input, an empty range or overflow.
         */
        static Bounds map(long firstPayloadStartNs, long sourceToSinkOffsetNs,
                long firstWindowResolutionNs, long lastPayloadNs,
                long lastToSinkOffsetNs, long lastWindowResolutionNs) {
            // Example: a first start of 1_000 and a last of 2_000, with zero offsets and
            // resolutions 10 and 20, give a guaranteed range of 1_010 to 1_980 and a maximum span
            // of 2_020 - 990 = 1_030.
            if (firstPayloadStartNs <= 0L || lastPayloadNs <= firstPayloadStartNs ||
                    firstWindowResolutionNs < 0L || lastWindowResolutionNs < 0L) {
                return UNKNOWN;
            }
            try {
                long firstSentNs = Math.addExact(firstPayloadStartNs, sourceToSinkOffsetNs);
                long lastReceivedNs = Math.addExact(lastPayloadNs, lastToSinkOffsetNs);
                long guaranteedFromNs = Math.addExact(firstSentNs, firstWindowResolutionNs);
                long guaranteedToNs = Math.subtractExact(lastReceivedNs, lastWindowResolutionNs);
                long earliestTrueLastNs = Math.subtractExact(firstSentNs, firstWindowResolutionNs);
                long latestTrueLastNs = Math.addExact(lastReceivedNs, lastWindowResolutionNs);
                long maximumSpanNs = Math.subtractExact(latestTrueLastNs, earliestTrueLastNs);
                if (guaranteedFromNs <= 0L || guaranteedToNs <= guaranteedFromNs ||
                        maximumSpanNs <= 0L) return UNKNOWN;
                return new Bounds(true, guaranteedFromNs, guaranteedToNs, maximumSpanNs);
            } catch (ArithmeticException ignored) {
                return UNKNOWN;
            }
        }

        /** Conservative offered-bitrate lower bound; NaN when no usable bound. */
        double offeredKbpsLower(Range range) {
            // The range must match the guaranteed window exactly. Dividing by the widest possible
            // span keeps the rate low, and bytes times eight million over nanoseconds is kilobits
            // per second. Example: 125_000 bytes over 1_000_000_000 ns give 1_000.
            if (!known || !range.known || range.fromNs != guaranteedFromNs ||
                    range.toNs != guaranteedToNs) return Double.NaN;
            return (range.bytes * 8_000_000.0d) / maximumSpanNs;
        }
    }
}
