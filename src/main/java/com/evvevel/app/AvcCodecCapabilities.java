/*
 * Answers which AVC sizes, rates, profiles and levels the device's codecs can handle, returning
 * CommonAvcFormat.Caps either for the decoders as a group or for one encoder. The entry points
 * pick codecs through AvcDecoderCandidates or AvcEncoderCandidates, then funnel each
 * MediaCodecInfo into query. query checks the codec's role and video capabilities and hands
 * CommonAvcFormat a per-target predicate built on supports. Runtime failures become unknown
 * results named after the exception class, and the no-argument probes stamp the elapsed query
 * time. deviceInventory wires the decoder probe to an executor that runs work on background
 * threads.
 */
package com.evvevel.app;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Query and decoder inventory entry point. */
final class AvcCodecCapabilities {
    /**
     * Each runnable given to the executor gets its own daemon thread, so an unfinished probe does
     * not keep the process alive.
     */
    static final DecoderInventory deviceInventory = new DecoderInventory(
            runnable -> {
                Thread thread = new Thread(runnable, "muplex-decoder-inventory");
                thread.setDaemon(true);
                thread.start();
            },
            AvcCodecCapabilities::probeDefaultDecoder);

    private AvcCodecCapabilities() {}

    static CommonAvcFormat.Caps probeDefaultDecoder() {
        long started = System.nanoTime();
        try {
            List<CommonAvcFormat.Caps> capabilities = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // complete turns false if any listed decoder cannot be queried. Such decoders still
            // appear in names but contribute no capabilities.
            boolean complete = true;
            for (MediaCodecInfo codec : AvcDecoderCandidates.query(null)) {
                // Names are de-duplicated while keeping the candidate order.
                if (!names.contains(codec.getName())) names.add(codec.getName());
                CommonAvcFormat.Caps caps = queryDecoder(codec);
                if (caps.known) capabilities.add(caps);
                else complete = false;
            }
            return CommonAvcFormat.decoders(names, capabilities, complete)
                    .withQueryNs(System.nanoTime() - started);
        } catch (RuntimeException exception) {
            return CommonAvcFormat.unknown(
                            "decoder-query:" + exception.getClass().getSimpleName())
                    .withQueryNs(System.nanoTime() - started);
        }
    }

    static CommonAvcFormat.Caps queryEncoder() {
        // Queries the highest-priority surface-input AVC encoder.
        long started = System.nanoTime();
        try {
            // A width and height of zero make every candidate's native-picture flag false, so the
            // first candidate is decided by the remaining ordering. 18 is passed as the frame
            // rate.
            List<AvcEncoderCandidates.Candidate> candidates =
                    AvcEncoderCandidates.query(0, 0, 18);
            CommonAvcFormat.Caps caps = candidates.isEmpty()
                    ? CommonAvcFormat.unknown("no-surface-avc-encoder")
                    : queryEncoder(candidates.get(0).info);
            return caps.withQueryNs(System.nanoTime() - started);
        } catch (RuntimeException exception) {
            return CommonAvcFormat.unknown(
                            "encoder-query:" + exception.getClass().getSimpleName())
                    .withQueryNs(System.nanoTime() - started);
        }
    }

    static CommonAvcFormat.Caps queryEncoder(MediaCodecInfo codec) {
        return query(codec, true);
    }

    static CommonAvcFormat.Caps queryEncoder(
            MediaCodecInfo codec, boolean baselineOnly) {
        return query(codec, true, baselineOnly);
    }

    static CommonAvcFormat.Caps queryDecoder(MediaCodecInfo codec) {
        return query(codec, false);
    }

    private static CommonAvcFormat.Caps query(MediaCodecInfo codec, boolean encoder) {
        return query(codec, encoder, false);
    }

    private static CommonAvcFormat.Caps query(
            MediaCodecInfo codec, boolean encoder, boolean baselineOnly) {
        try {
            // A null codec, or one whose role differs from the one asked for, is reported as
            // unknown rather than queried.
            if (codec == null || codec.isEncoder() != encoder) {
                return CommonAvcFormat.unknown("wrong-codec-role");
            }
            MediaCodecInfo.CodecCapabilities caps =
                    codec.getCapabilitiesForType("video/avc");
            MediaCodecInfo.VideoCapabilities video = caps.getVideoCapabilities();
            if (video == null) return CommonAvcFormat.unknown("missing-video-capabilities");
            // An encoder without surface input is still named but advertises no targets.
            if (encoder && !surfaceInput(caps)) {
                return CommonAvcFormat.advertised(codec.getName(), Collections.emptyList());
            }
            // baselineOnly narrows the accepted targets to the Baseline profile before the full
            // support check runs.
            return CommonAvcFormat.query(codec.getName(), target ->
                    (!baselineOnly
                            || target.profile == MediaCodecInfo.CodecProfileLevel
                            .AVCProfileBaseline)
                            && supports(caps, video, target, encoder));
        } catch (RuntimeException exception) {
            return CommonAvcFormat.unknown(
                    "codec-query:" + exception.getClass().getSimpleName());
        }
    }

    private static boolean supports(
            MediaCodecInfo.CodecCapabilities caps,
            MediaCodecInfo.VideoCapabilities video,
            CommonAvcFormat.Target target,
            boolean encoder) {
        // The cheapest check runs first: a size or rate outside the codec's range rejects the
        // target without building a format.
        if (!video.areSizeAndRateSupported(
                target.width, target.height, target.fps)) return false;
        boolean profileLevel = false;
        for (MediaCodecInfo.CodecProfileLevel advertised : caps.profileLevels) {
            // A target passes only if, for some advertised entry with the same profile,
            // AvcLevelPolicy.select given that advertised level returns exactly the target's level
            // for its size and rate.
            if (advertised.profile == target.profile
                    && AvcLevelPolicy.select(target.width, target.height,
                    target.fps, 4800,
                    advertised.level) == target.level) {
                profileLevel = true;
            }
        }
        if (!profileLevel) return false;
        MediaFormat format = MediaFormat.createVideoFormat(
                "video/avc", target.width, target.height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, target.fps);
        format.setInteger(MediaFormat.KEY_PROFILE, target.profile);
        format.setInteger(MediaFormat.KEY_LEVEL, target.level);
        // Encoders are checked with the surface color format, since only surface-input encoders
        // get this far.
        if (encoder) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        }
        return caps.isFormatSupported(format);
    }

    private static boolean surfaceInput(MediaCodecInfo.CodecCapabilities caps) {
        // Surface input is detected by a COLOR_FormatSurface entry in the advertised color
        // formats.
        for (int color : caps.colorFormats) {
            if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) return true;
        }
        return false;
    }
}
