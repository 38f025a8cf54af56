/*
 * Lists the device's AVC decoders in preference order, optionally testing each one against a
 * required MediaFormat. Encoders and codecs without the video/avc type return null, so no
 * Candidate is built for them. Every other decoder is wrapped with a format-match flag and a
 * hardware flag and ranked by CodecCandidates through its priority. Only the MediaCodecInfo
 * objects are returned.
 */
package com.evvevel.app;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class AvcDecoderCandidates {
    private AvcDecoderCandidates() {}

    static List<MediaCodecInfo> query(MediaFormat required) {
        List<Candidate> supported = CodecCandidates.collect(
                Arrays.asList(new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                        .getCodecInfos()), info -> {
                    if (info.isEncoder()) return null;
                    boolean avc = false;
                    for (String type : info.getSupportedTypes()) {
                        if ("video/avc".equalsIgnoreCase(type)) avc = true;
                    }
                    if (!avc) return null;
                    // API 29 and later report hardware acceleration directly. Earlier releases
                    // treat codecs with the platform software name prefixes as software.
                    boolean hardware = Build.VERSION.SDK_INT >= 29
                            ? info.isHardwareAccelerated()
                            : (!info.getName().startsWith("OMX.google.")
                            && !info.getName().startsWith("c2.android."));
                    boolean matches = true;
                    // With no required format, every decoder counts as matching. A capability
                    // lookup that throws counts as not matching, and the decoder is still kept.
                    if (required != null) {
                        try {
                            matches = info.getCapabilitiesForType("video/avc")
                                    .isFormatSupported(required);
                        } catch (RuntimeException ignored) {
                            matches = false;
                        }
                    }
                    return new Candidate(info, matches, hardware);
                }, Candidate::priority);
        List<MediaCodecInfo> candidates = new ArrayList<>();
        for (Candidate candidate : supported) candidates.add(candidate.info);
        return candidates;
    }

    private static final class Candidate {
        final MediaCodecInfo info;
        final boolean supported;
        final boolean hardware;

        Candidate(MediaCodecInfo info, boolean supported, boolean hardware) {
            this.info = info;
            this.supported = supported;
            this.hardware = hardware;
        }

        int priority() {
            return CodecCandidates.priority(supported, hardware);
        }
    }
}
