/*
 * Gathers the packets of one encoded frame, an optional configuration run followed by video
 * packets, and hands them to PacketFanout.frame. The expected order is configPacket calls,
 * completeConfig, videoPacket calls, completeVideo, then one finish method; a frame without
 * configuration starts directly with videoPacket. A call out of order or past a bound sets failed,
 * after which every later call throws. A finish call that passes its checks sets sealed, so each
 * instance serves one frame.
 */
package com.evvevel.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

final class FramePacketCollector {
    private final PacketFanout fanout;
    private final ArrayList<byte[]> packets = new ArrayList<>();
    private final int maxBytes, maxPackets;
    /**
     * 0 before any packet, 1 after a config packet, 2 after a video packet.
     */
    private int phase;
    private boolean configComplete, videoComplete, sealed, failed;
    private int configPackets, videoPackets;
    private long bytes;
    FramePacketCollector(PacketFanout fanout, int maxBytes, int maxPackets) {
        if (fanout == null || maxBytes <= 0 || maxPackets <= 0) throw new IllegalArgumentException();
        this.fanout = fanout;
        this.maxBytes = maxBytes;
        this.maxPackets = maxPackets;
    }
    void configPacket(byte[] packet) throws IOException { append(packet, 1); }
    void videoPacket(byte[] packet) throws IOException { append(packet, 2); }
    private void append(byte[] packet, int newPhase) throws IOException {
        // Rejects config after video has begun or after completeConfig, and video while a config
        // run is still open; video straight from phase 0 is allowed.
        if (sealed || failed || videoComplete || newPhase == 1 && (phase == 2 || configComplete)
                || newPhase == 2 && phase == 1 && !configComplete) {
            failed = true; throw new IOException("invalid collector state");
        }
        // Each packet must hold 1 to 1200 bytes; bytes is a long so the running total cannot wrap
        // before it is compared with maxBytes.
        if (packet == null || packet.length < 1 || packet.length > 1200
                || packets.size() >= maxPackets || bytes + packet.length > maxBytes) {
            failed = true; throw new IOException("collector bound exceeded");
        }
        // Stores a copy so later changes to the caller's array do not alter the frame.
        packets.add(Arrays.copyOf(packet, packet.length));
        bytes += packet.length;
        phase = newPhase;
        if (newPhase == 1) configPackets++; else videoPackets++;
    }
    void completeConfig() throws IOException {
        if (sealed || failed || phase != 1 || configPackets == 0 || configComplete) {
            failed = true; throw new IOException("incomplete config");
        }
        configComplete = true;
    }
    void completeVideo() throws IOException {
        if (sealed || failed || phase != 2 || videoPackets == 0 || videoComplete) {
            failed = true; throw new IOException("incomplete video");
        }
        videoComplete = true;
    }
    /**
     * Builds a key frame without the proof flag that finish demands, but only once both the config
     * and the video runs were completed.
     */
    PacketFanout.Frame finishBootstrapCandidate(long serial, long segment, long producerFrames,
            long pts, long capture, long targetAge) throws IOException {
        if (sealed || failed || !configComplete || !videoComplete
                || configPackets == 0 || videoPackets == 0) {
            failed = true; throw new IOException("incomplete candidate packetization");
        }
        sealed = true;
        try { return fanout.frame(serial, segment, producerFrames, pts,
                        capture, targetAge, true, packets); }
        finally { packets.clear(); }
    }
    PacketFanout.Frame finish(long serial, long segment, long producerFrames,
            long pts, long capture, long targetAge, boolean keyFrame,
            boolean proof) throws IOException {
        // A key frame needs completed config and proof; a non-key frame must carry no config
        // packets and no proof.
        if (sealed || failed || !videoComplete || keyFrame && (!configComplete || !proof)
                || !keyFrame && (configPackets != 0 || proof)) {
            failed = true;
            throw new IOException("not a complete CONFIG+verified IDR or P frame");
        }
        sealed = true;
        try { return fanout.frame(serial, segment, producerFrames, pts,
                        capture, targetAge, keyFrame, packets); }
        finally { packets.clear(); }
    }

    /**
     * Always throws, whatever the arguments.
     */
    PacketFanout.Frame finishDebugUnknownCandidate(boolean parameterProof, long serial,
            long segment, long producerFrames, long sourcePts, long datagramPts,
            long targetAge) throws IOException {
        throw new IOException("debug candidate disabled");
    }
}
