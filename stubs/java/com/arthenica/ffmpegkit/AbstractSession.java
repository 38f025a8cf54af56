// Stand-in for ffmpeg-kit's AbstractSession (com.arthenica:ffmpeg-kit, not served): one command
// line run by FFmpegKitConfig as a Debian ffmpeg/ffprobe process, with its id, output and exit.
package com.arthenica.ffmpegkit;

import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractSession {
    private static final AtomicLong IDS = new AtomicLong(1);

    final long sessionId = IDS.getAndIncrement();
    final String[] arguments;
    volatile String output = "";
    volatile ReturnCode returnCode;
    Process process;
    boolean cancelled;

    AbstractSession(String[] arguments) {
        this.arguments = arguments;
    }

    public long getSessionId() {
        return sessionId;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getOutput() {
        return output;
    }
}
