// Stand-in for ffmpeg-kit's FFmpegKit (com.arthenica:ffmpeg-kit, not served): cancels a running
// session by ending its Debian ffmpeg process.
package com.arthenica.ffmpegkit;

public class FFmpegKit {
    private FFmpegKit() {}

    public static void cancel(long sessionId) {
        FFmpegKitConfig.cancel(sessionId);
    }
}
