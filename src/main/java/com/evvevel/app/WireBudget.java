/*
 * Caps the encoder bitrate by the wire rate when that rate is positive, and paces packets at the
 * resulting rate.
 */
package com.evvevel.app;

/** Wire bitrate budget and packet pacing. */
final class WireBudget {
    private WireBudget() {}

    static int effectiveKbps(int encoderKbps, int wireKbps) {
        return wireKbps > 0 ? Math.min(encoderKbps, wireKbps) : encoderKbps;
    }

    static long nextPacketNs(long startNs, int payloadBytes, int encoderKbps, int wireKbps) {
        long kbps = Math.max(1, effectiveKbps(encoderKbps, wireKbps));
        // Rounding up, this gives the nanoseconds needed to send the bits: 1,000 bytes at 8,000
        // kbps is 8,000,000,000 / 8,000 = 1,000,000 ns. Taking at least 1 kbps avoids dividing by
        // zero.
        return startNs + (payloadBytes * 8_000_000L + kbps - 1) / kbps;
    }
}
