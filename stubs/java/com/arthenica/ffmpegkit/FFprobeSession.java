// Stand-in for ffmpeg-kit's FFprobeSession (com.arthenica:ffmpeg-kit, not served): an ffprobe
// command line run through Debian's ffprobe.
package com.arthenica.ffmpegkit;

public class FFprobeSession extends AbstractSession {
    FFprobeSession(String[] arguments) {
        super(arguments);
    }
}
