/*
 * Finds AVC encoders that accept surface input and ranks them for a chosen picture size and frame
 * rate. Each codec is filtered on role, type, surface color format, and the presence of the
 * capability data that later code reads. It is then probed with a format built from the selected
 * size snapped to the codec's alignment and minimum, the frame rate, and a bitrate from
 * FixedEncodingProfile. The probe result and a hardware flag set the candidate's priority through
 * CodecCandidates.
 */
package com.evvevel.app;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

/** Discovery of surface-input AVC encoders. */
final class AvcEncoderCandidates {
    /**
     * Keeps the capability objects found during discovery, so callers can use them without looking
     * them up again.
     */
    static final class Candidate {
        final MediaCodecInfo info;
        final MediaCodecInfo.CodecCapabilities caps;
        final MediaCodecInfo.VideoCapabilities video;
        final boolean hardware;
        /**
         * True only when the selected size is positive and the snapped probe passes both the
         * size/rate check and the full format check.
         */
        final boolean nativePicture;

        Candidate(MediaCodecInfo info, MediaCodecInfo.CodecCapabilities caps,
                  MediaCodecInfo.VideoCapabilities video, boolean hardware, boolean nativePicture) {
            this.info = info;
            this.caps = caps;
            this.video = video;
            this.hardware = hardware;
            this.nativePicture = nativePicture;
        }

        int priority() {
            return CodecCandidates.priority(nativePicture, hardware);
        }
    }

    private AvcEncoderCandidates() {}

    static List<Candidate> query(int selectedWidth, int selectedHeight, int selectedFps) {
        return CodecCandidates.collect(
                Arrays.asList(new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()),
                info -> {
                    if (!info.isEncoder()) return null;
                    boolean avc = false;
                    for (String type : info.getSupportedTypes()) {
                        if ("video/avc".equalsIgnoreCase(type)) avc = true;
                    }
                    if (!avc) return null;

                    MediaCodecInfo.CodecCapabilities caps =
                            info.getCapabilitiesForType("video/avc");
                    boolean surface = false;
                    for (int color : caps.colorFormats) {
                        if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                            surface = true;
                        }
                    }
                    MediaCodecInfo.VideoCapabilities video = caps.getVideoCapabilities();
                    // The capability data that later alignment and range reads depend on must be
                    // present. Requiring positive alignments also keeps aligned from dividing by
                    // zero.
                    if (!surface || video == null || caps.profileLevels == null
                            || video.getWidthAlignment() <= 0 || video.getHeightAlignment() <= 0
                            || video.getSupportedWidths() == null
                            || video.getSupportedHeights() == null
                            || video.getBitrateRange() == null) return null;

                    boolean hardware = Build.VERSION.SDK_INT >= 29
                            ? info.isHardwareAccelerated()
                            : (!info.getName().startsWith("OMX.google.")
                            && !info.getName().startsWith("c2.android."));
                    boolean native_ = false;
                    try {
                        // The probe size is snapped even for a zero selection, but native stays
                        // false unless both the selected width and height are positive.
                        int probeWidth = aligned(selectedWidth,
                                video.getWidthAlignment(), video.getSupportedWidths().getLower());
                        int probeHeight = aligned(selectedHeight,
                                video.getHeightAlignment(), video.getSupportedHeights().getLower());
                        MediaFormat probe = MediaFormat.createVideoFormat(
                                "video/avc", probeWidth, probeHeight);
                        probe.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                        probe.setInteger(MediaFormat.KEY_FRAME_RATE, selectedFps);
                        probe.setInteger(MediaFormat.KEY_BIT_RATE,
                                FixedEncodingProfile.initialKbps(
                                        probeWidth, probeHeight, selectedFps) * 1000);
                        // Any runtime failure while probing leaves native false, and the encoder
                        // stays listed.
                        native_ = selectedWidth > 0 && selectedHeight > 0
                                && video.areSizeAndRateSupported(
                                        probeWidth, probeHeight, selectedFps)
                                && caps.isFormatSupported(probe);
                    } catch (RuntimeException ignored) {
                    }
                    return new Candidate(info, caps, video, hardware, native_);
                }, Candidate::priority);
    }

    /**
     * Rounds value down to a multiple of alignment, but never below one alignment; if that falls
     * below lower, lower is rounded up to a multiple instead. For example, 1080 with alignment 16
     * gives 1072, while 0 with alignment 16 and lower 100 gives 112.
     */
    private static int aligned(int value, int alignment, int lower) {
        int result = Math.max(alignment, value / alignment * alignment);
        if (result >= lower) return result;
        return (lower + alignment - 1) / alignment * alignment;
    }
}
