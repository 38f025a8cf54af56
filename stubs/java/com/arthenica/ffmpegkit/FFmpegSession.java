// Stand-in for ffmpeg-kit's FFmpegSession (com.arthenica:ffmpeg-kit, not served): an ffmpeg
// command line that FFmpegKitConfig.ffmpegExecute runs through Debian's ffmpeg.
package com.arthenica.ffmpegkit;

public class FFmpegSession extends AbstractSession {
    private FFmpegSession(String[] arguments) {
        super(arguments);
    }

    public static FFmpegSession create(String[] arguments) {
        return new FFmpegSession(arguments);
    }
}
