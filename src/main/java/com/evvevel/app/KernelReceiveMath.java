/*
 * Static helpers for receive timing and packet parsing. Three methods turn microsecond timestamps
 * into a [min, max] interval written into a caller's two-element array. The rest read big-endian
 * integers, a fixed packet header and a row comparison from long arrays. Each interval or header
 * method returns false on bad input or on arithmetic overflow.
 */
package com.evvevel.app;

final class KernelReceiveMath {
    private KernelReceiveMath() {}

    static boolean intersect(
            long configTimeUs, long kernelNow, long windowUs, long[] target) {
        if (configTimeUs <= 0 || kernelNow <= 0
                || windowUs < configTimeUs || target == null
                || target.length < 2) {
            return false;
        }
        try {
            long configured = Math.subtractExact(kernelNow, windowUs);
            long current = Math.subtractExact(kernelNow, configTimeUs);
            long previous = target[0];
            // Long.MIN_VALUE in target[0] marks an empty target that takes the new interval as it
            // is; e.g. kernelNow 1000, windowUs 300 and configTimeUs 100 give [700, 900], and with
            // [750, 950] stored the result is [750, 900].
            if (previous != Long.MIN_VALUE) {
                configured = Math.max(configured, previous);
                current = Math.min(current, target[1]);
            }
            // An empty intersection returns false and leaves the stored interval as it was.
            if (configured > current) return false;
            target[0] = configured;
            target[1] = current;
            return true;
        } catch (ArithmeticException ignored) {
            return false;
        }
    }

    static boolean localDelay(long anchorKernelUs, long renderUs,
                              long intervalMinUs, long intervalMaxUs,
                              long[] target) {
        if (anchorKernelUs <= 0 || renderUs <= 0
                || intervalMinUs > intervalMaxUs
                || target == null || target.length < 2) {
            return false;
        }
        try {
            long sinceConfig = Math.subtractExact(renderUs, anchorKernelUs);
            long min = Math.addExact(sinceConfig, intervalMinUs);
            long max = Math.addExact(sinceConfig, intervalMaxUs);
            // E.g. render 5000, anchor 4000, min 10 and max 50 give [1010, 1050]; a range lying
            // wholly below zero is rejected.
            if (max < 0) return false;
            target[0] = min;
            target[1] = max;
            return true;
        } catch (ArithmeticException ignored) {
            return false;
        }
    }

    static boolean beforeKernel(long stateTimeUs, long renderUs,
                                long kernelMinUs, long kernelMaxUs,
                                long[] target) {
        if (stateTimeUs > renderUs || kernelMinUs > kernelMaxUs
                || target == null || target.length < 2) {
            return false;
        }
        try {
            // E.g. state 100, render 200 and a kernel range of [5, 20] give [80, 195].
            target[0] = Math.subtractExact(stateTimeUs, kernelMaxUs);
            target[1] = Math.subtractExact(renderUs, kernelMinUs);
            return true;
        } catch (ArithmeticException ignored) {
            return false;
        }
    }

    static long u16(byte[] packet, int offset) {
        // An unsigned 16-bit read, returned as long so values up to 65535 stay non-negative.
        return ((long) (packet[offset] & 0xff) << 8)
                | (packet[offset + 1] & 0xffL);
    }

    static int i32(byte[] packet, int offset) {
        // A signed 32-bit read; the top byte keeps its sign.
        return ((packet[offset] & 0xff) << 24)
                | ((packet[offset + 1] & 0xff) << 16)
                | ((packet[offset + 2] & 0xff) << 8)
                | (packet[offset + 3] & 0xff);
    }

    static long i64(byte[] packet, int offset) {
        // The low word is masked so its sign bit does not spill into the high word.
        return ((long) i32(packet, offset) << 32)
                | (i32(packet, offset + 4) & 0xffffffffL);
    }

    /** Parses a version-2 big-endian packet header at offset into target[0..11]. */
    static boolean header(byte[] packet, int offset, int length,
                          long[] target) {
        // The length must be 48 to 1200 bytes, and the check is written as offset > packet.length
        // - length so the sum cannot overflow; the first four bytes must match a fixed value and
        // byte 4 must be 2.
        if (packet == null || offset < 0 || length < 48
                || length > 1_200 || offset > packet.length - length
                || target == null || target.length < 12
                || i32(packet, offset) != 0x554c5632
                || (packet[offset + 4] & 0xff) != 2) {
            return false;
        }
        target[0] = i64(packet, offset + 8);
        // Fields are not stored in offset order; target[1] drops the lowest bit of the 16-bit
        // field at offset 6, and target[3] and target[7] are sign-extended.
        target[1] = u16(packet, offset + 6) >>> 1;
        target[2] = packet[offset + 5] & 0xff;
        target[3] = i32(packet, offset + 16);
        target[4] = u16(packet, offset + 24);
        target[5] = u16(packet, offset + 28);
        target[6] = i64(packet, offset + 36);
        target[7] = i32(packet, offset + 20);
        target[8] = u16(packet, offset + 26);
        target[9] = u16(packet, offset + 30);
        target[10] = u16(packet, offset + 32);
        target[11] = u16(packet, offset + 34);
        return true;
    }

    static boolean same(
            long[] target, long config, int row0, int row1,
            int row2, int row3, int retained, long product
    ) {
        // Needs at least 48 entries and compares indices 28 and 30 to 35; index 29 is not part of
        // the match.
        return target != null && target.length >= 48
                && target[28] == product && target[30] == config
                && target[31] == row0 && target[32] == row1
                && target[33] == row2 && target[34] == row3
                && target[35] == retained;
    }
}
