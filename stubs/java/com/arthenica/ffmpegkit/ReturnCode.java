// Stand-in for ffmpeg-kit's ReturnCode (com.arthenica:ffmpeg-kit, not served): the exit code of
// the Debian ffmpeg/ffprobe process that ran a session.
package com.arthenica.ffmpegkit;

public class ReturnCode {
    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
