/*
 * Turns one encoded video access unit, plus its codec config for key frames, into datagram packets
 * collected for a fanout frame. Both producing entry points go through packetizeInternal. It
 * checks identity and bounds and demands independent AVC IDR evidence for key frames. It emits
 * config packets before video packets, then rechecks the deadline before finishing an ordinary or
 * bootstrap frame.
 */
package com.evvevel.app;

import java.io.IOException;

final class FanoutAccessUnitPacketizer {
    /**
     * UNKNOWN is the only value, and both candidate wrappers carry it.
     */
    enum DebugEvidence { UNKNOWN }

    private FanoutAccessUnitPacketizer() {}

    /**
     * Always packetizes as a key frame without proof, a combination only the bootstrap path
     * accepts.
     */
    static BootstrapCandidate packetizeBootstrapCandidate(FanoutBridge bridge,
        long generation, int access, int fpsPpm, int configId, int videoId,
        long timestamp, long deadlineNs, byte[] config, byte[] video, int repair,
        int width, int height) throws IOException {
        return new BootstrapCandidate(packetizeInternal(bridge, generation,
            access, fpsPpm, configId, videoId, timestamp, deadlineNs, config,
            video, true, false, repair, width, height, true));
    }

    static DebugUnknownCandidate packetizeDebugUnknownCandidate(boolean enabled,
        FanoutBridge bridge, long generation, int access, int fpsPpm,
        int configId, int videoId, long timestamp, long deadlineNs, byte[] config,
        byte[] video, int repair, int width, int height) throws IOException {
        // Every call throws, whatever the arguments, enabled included.
        throw new IOException("debug candidate disabled");
    }

    static PacketFanout.Frame packetize(FanoutBridge bridge, long generation,
        int access, int fpsPpm, int configId, int videoId, long timestamp,
        long deadlineNs, byte[] config, byte[] video, boolean key, boolean proof,
        int repair, int width, int height) throws IOException {
        return packetizeInternal(bridge, generation, access, fpsPpm, configId,
            videoId, timestamp, deadlineNs, config, video, key, proof, repair,
            width, height, false);
    }

    private static PacketFanout.Frame packetizeInternal(FanoutBridge bridge,
        long generation, int access, int fpsPpm, int configId, int videoId,
        long timestamp, long deadlineNs, byte[] config, byte[] video, boolean key,
        boolean proof, int repair, int width, int height, boolean bootstrap)
        throws IOException {
        // Access stays within 0..32767, so (access << 1) | 1 is at most 65535. A key frame's
        // configId must be positive and differ from videoId, and the deadline must still lie
        // ahead.
        if (bridge == null || generation <= 0 || access < 0 || access > 32767 || fpsPpm < 0 || videoId <= 0 || (key && (configId <= 0 || configId == videoId)) || config == null || config.length == 0 || video == null || video.length == 0 || deadlineNs <= System.nanoTime() || repair < 0 || repair > 50) throw new IOException("invalid fanout access unit identity or bounds");
        boolean independentAvcIdr = SenderLatencyPolicy.independentAvcFrame(
            key, video);
        // A key frame needs either proof or the bootstrap path, and in both cases the video must
        // pass the independent AVC IDR check.
        if (key && (!proof && !bootstrap || !independentAvcIdr))
            throw new IOException("KEY lacks verified independent AVC IDR evidence");
        if (!key && proof) throw new IOException("P frame cannot carry IDR proof");
        FramePacketCollector frame = bridge.collector(width, height);
        if (key) {
            // Config packets use type 3 and are emitted and completed before the video; their
            // access field keeps the low bit clear.
            DatagramMedia.encodeReusable(generation, 3, access << 1, configId, timestamp, config, repair, frame::configPacket);
            frame.completeConfig();
        }
        // Low bit of the access field marks a key frame
        DatagramMedia.encodeReusable(generation, 4, (access << 1) | (key ? 1 : 0), videoId, timestamp, video, repair, frame::videoPacket);
        frame.completeVideo();
        // The deadline is checked again because packetizing takes time.
        if (deadlineNs <= System.nanoTime()) throw new IOException("access unit deadline expired while packetizing");
        if (bootstrap) return frame.finishBootstrapCandidate(generation, access,
            fpsPpm, videoId, timestamp, deadlineNs);
        return frame.finish(generation, access, fpsPpm, videoId, timestamp, deadlineNs, key, proof);
    }

    static final class BootstrapCandidate {
        final DebugEvidence evidence = DebugEvidence.UNKNOWN;
        final PacketFanout.Frame frame;

        private BootstrapCandidate(PacketFanout.Frame frame) {
            this.frame = frame;
        }
    }

    static final class DebugUnknownCandidate {
        final DebugEvidence evidence = DebugEvidence.UNKNOWN;
        final PacketFanout.Frame frame;
        private DebugUnknownCandidate(PacketFanout.Frame frame) { this.frame = frame; }
    }
}
