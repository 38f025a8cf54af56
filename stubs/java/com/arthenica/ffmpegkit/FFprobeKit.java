// Stand-in for ffmpeg-kit's FFprobeKit (com.arthenica:ffmpeg-kit, not served): runs ffprobe
// synchronously through Debian's ffprobe.
package com.arthenica.ffmpegkit;

public class FFprobeKit {
    private FFprobeKit() {}

    public static FFprobeSession executeWithArguments(String[] arguments) {
        FFprobeSession session = new FFprobeSession(arguments);
        FFmpegKitConfig.run("ffprobe", session);
        return session;
    }
}
