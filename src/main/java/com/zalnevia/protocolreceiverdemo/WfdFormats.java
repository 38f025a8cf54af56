/*
 * Queries the device's decoders to build Wi-Fi Display capability text. video() folds each AVC
 * decoder's supported CEA sizes and rates into one bitmask per profile group, constrained baseline
 * and high, plus the highest level bit seen, formats one descriptor per group, and prefixes a
 * preferred-mode byte chosen from the default display's physical size. audio() lists AAC and AC3
 * when some decoder handles 48 kHz with at least two channels, then LPCM when AudioTrack accepts
 * 16-bit stereo at 48 kHz. Both return "none" when nothing qualifies.
 */
package com.zalnevia.protocolreceiverdemo;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Builds WFD video/audio capability text and the default CEA selection. */
final class WfdFormats {
    // {CEA code, width, height, refresh rate}
    private static final int[][] CEA = {
            {0, 640, 480, 60}, {1, 720, 480, 60}, {3, 720, 576, 50},
            {5, 1280, 720, 30}, {6, 1280, 720, 60}, {7, 1920, 1080, 30},
            {8, 1920, 1080, 60}, {10, 1280, 720, 25}, {11, 1280, 720, 50},
            {12, 1920, 1080, 25}, {13, 1920, 1080, 50}, {15, 1280, 720, 24},
            {16, 1920, 1080, 24}
    };

    static String video(Context context) {
        int cbp = 0;
        int cbpLevel = 0;
        int chp = 0;
        int chpLevel = 0;
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (codec.isEncoder()) continue;
            try {
                MediaCodecInfo.CodecCapabilities caps = codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaCodecInfo.VideoCapabilities video = caps.getVideoCapabilities();
                // Built per codec, then ORed into a profile mask only for levels this codec
                // reports at 3.1 or above.
                int mask = 0;
                for (int[] mode : CEA) {
                    if (video.areSizeAndRateSupported(mode[1], mode[2], mode[3])) {
                        mask |= 1 << mode[0];
                    }
                }
                for (MediaCodecInfo.CodecProfileLevel profile : caps.profileLevels) {
                    // Takes the highest threshold reached, one bit per level from 3.1 to 4.2, so
                    // AVCLevel41 maps to 0x08; this relies on the AVCLevel constants growing with
                    // level.
                    int level = profile.level >= MediaCodecInfo.CodecProfileLevel.AVCLevel42 ? 0x10
                            : profile.level >= MediaCodecInfo.CodecProfileLevel.AVCLevel41 ? 0x08
                            : profile.level >= MediaCodecInfo.CodecProfileLevel.AVCLevel4 ? 0x04
                            : profile.level >= MediaCodecInfo.CodecProfileLevel.AVCLevel32 ? 0x02
                            : profile.level >= MediaCodecInfo.CodecProfileLevel.AVCLevel31 ? 0x01
                            : 0;
                    if (level == 0) continue;
                    // Baseline and constrained baseline both feed profile 1, and high and
                    // constrained high feed profile 2.
                    if (profile.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                            || profile.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline) {
                        // Masks are unions and levels are maxima across all decoders, so the level
                        // and the sizes may come from different codecs.
                        cbp |= mask;
                        cbpLevel = Math.max(level, cbpLevel);
                    }
                    if (profile.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                            || profile.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh) {
                        chp |= mask;
                        chpLevel = Math.max(level, chpLevel);
                    }
                }
            } catch (IllegalArgumentException ignored) {
                // The codec does not support AVC.
            }
        }
        List<String> formats = new ArrayList<>();
        if (cbp != 0) formats.add(format(1, cbpLevel, cbp));
        if (chp != 0) formats.add(format(2, chpLevel, chp));
        if (formats.isEmpty()) return "none";
        // Stays 0 when there is no default display or no supported mode fits it.
        int preferred = 0;
        int supported = cbp | chp;
        DisplayManager displays = context.getSystemService(DisplayManager.class);
        android.view.Display display = displays == null ? null : displays.getDisplay(Display.DEFAULT_DISPLAY);
        if (display != null) {
            Display.Mode mode = display.getMode();
            // Orders the physical size as landscape so portrait panels compare against landscape
            // CEA rows.
            int physicalWidth = Math.max(mode.getPhysicalWidth(), mode.getPhysicalHeight());
            int physicalHeight = Math.min(mode.getPhysicalWidth(), mode.getPhysicalHeight());
            long best = -1;
            for (int[] row : CEA) {
                if ((supported & (1 << row[0])) != 0 && row[1] <= physicalWidth && row[2] <= physicalHeight) {
                    // Area dominates and refresh mismatch in tenths of a hertz breaks ties: on a
                    // 1920x1080 60 Hz panel, code 8 scores 2073600000 and code 7 loses 300, so
                    // preferred becomes 8 << 3 = 0x40.
                    long score = (long) row[1] * row[2] * 1000
                            - Math.round(Math.abs(row[3] - mode.getRefreshRate()) * 10f);
                    if (score > best) {
                        best = score;
                        preferred = row[0] << 3;
                    }
                }
            }
        }
        // The preferred byte and a zero byte come first, then the descriptors separated by ", ".
        return String.format(Locale.ROOT, "%02X 00 ", preferred) + TextUtils.join(", ", formats);
    }

    /**
     * Only profile, level and the eight-hex-digit CEA mask vary; every other field is fixed at
     * zero or none.
     */
    private static String format(int profile, int level, int cea) {
        return String.format(Locale.ROOT,
                "%02X %02X %08X 00000000 00000000 00 0000 0000 00 none none",
                profile, level, cea);
    }

    static String audio() {
        List<String> formats = new ArrayList<>();
        for (String[] row : new String[][]{
                {MediaFormat.MIMETYPE_AUDIO_AAC, "AAC"},
                {MediaFormat.MIMETYPE_AUDIO_AC3, "AC3"}}) {
            // Breaks at the first qualifying decoder, so each format is listed at most once, AAC
            // before AC3.
            for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (codec.isEncoder()) continue;
                try {
                    MediaCodecInfo.AudioCapabilities audio = codec.getCapabilitiesForType(row[0]).getAudioCapabilities();
                    if (audio.isSampleRateSupported(48_000) && audio.getMaxInputChannelCount() >= 2) {
                        formats.add(row[1] + " 00000001 00");
                        break;
                    }
                } catch (IllegalArgumentException ignored) {
                    // The codec does not support this type.
                }
            }
        }
        // getMinBufferSize returns a negative error code for unsupported configurations, so only a
        // positive size adds LPCM.
        if (AudioTrack.getMinBufferSize(48_000,
                android.media.AudioFormat.CHANNEL_OUT_STEREO,
                android.media.AudioFormat.ENCODING_PCM_16BIT) > 0) {
            formats.add("LPCM 00000002 00");
        }
        return formats.isEmpty() ? "none" : TextUtils.join(", ", formats);
    }
}
