/*
 * Holds the static state shared by the native receiver library and Java: the library loads when
 * the class initializes, the native methods drive it, and native code calls the static c-prefixed
 * methods back. Video frames enter through cPushVideo, which treats a gap of more than two seconds
 * as a new session, copies the frame and hands it to the single VideoSink. Audio, volume and flush
 * callbacks go to the single audio sink. cSessionEnd resets the frame timer, ends the video
 * session, flushes audio and then notifies the end listener. Fields are volatile so values written
 * on one thread are seen by the thread running a callback.
 */
package com.torvetor.airplay;

import android.util.Log;
import android.view.Surface;

import com.zalnevia.protocolreceiverdemo.AirPlayAudioSink;

/**
 * Java ↔ C++ 边界：所有 native 符号与 C 回调都在这里。
 */
public class NativeBridge {

    static {
        // Runs once, on first use of the class; if the library cannot be loaded, the class fails
        // to initialize and every later use of it throws.
        System.loadLibrary("protocol_receiver");
    }

    // ---- service state ----
    public static final int STATE_STARTING = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_FAILED = 2;

    public interface Listener {
        void onRegister(String username, int kind, byte[] data, boolean exclusive);
    }

    private static volatile Listener listener;
    /**
     * Starts as STATE_STARTING; setServiceState stores any int without checking it against the
     * three constants.
     */
    private static volatile int serviceState = STATE_STARTING;

    public static void setListener(Listener l) {
        listener = l;
    }

    public static void setServiceState(int s) {
        serviceState = s;
    }

    public static int getServiceState() {
        return serviceState;
    }

    // native 符号
    public static native void nativeConnectSurface(Surface surface);

    public static native void nativeDisconnectSurface();

    public static native void nativeSetFilesDir(String path);

    public static native void nativeSetInfo(String name, String model, String macAddress,
                                   boolean videoSupported512);

    public static native int nativeStart();

    public static native void nativeStop();

    // ---- 镜像画面渲染表面 ----
    private static volatile Surface surface;

    private static volatile boolean videoH265 = false;

    public static void setSurface(Surface s) {
        surface = s;
    }

    public static Surface getSurface() {
        return surface;
    }

    // 最近一帧视频是否 H265/HEVC
    public static boolean isVideoH265() {
        return videoH265;
    }

    // ---- 镜像视频 / 音频输出 ----
    private static final VideoSink videoSink = new VideoSink();
    private static final AirPlayAudioSink audioSink = new AirPlayAudioSink();
    // 上次收到视频帧的时刻（0 表示当前无视频帧）
    private static volatile long lastVideoFrame = 0;

    public static VideoSink getVideoSink() {
        return videoSink;
    }

    public static AirPlayAudioSink getAudioSink() {
        return audioSink;
    }

    /** 镜像会话开始时回调 */
    public interface SessionListener {
        void onSessionStart();
    }

    private static volatile SessionListener sessionListener;

    /** 镜像会话结束时回调 */
    public interface SessionEndListener {void onSessionEnd();}

    private static volatile SessionEndListener sessionEndListener;

    public static void setSessionEndListener(SessionEndListener l) {
        sessionEndListener = l;
    }

    public static void clearSessionEndListener(SessionEndListener l) {
        if (sessionEndListener == l) sessionEndListener = null;
    }

    public static void setSessionListener(SessionListener l) {
        sessionListener = l;
    }

    // ---- C 回调：注册 ----
    public static void cRegister(String username, int kind, byte[] data, boolean exclusive) {
        // Read once into a local so that a concurrent setListener(null) cannot clear it between
        // the null check and the call.
        Listener l = listener;
        if (l != null) l.onRegister(username, kind, data, exclusive);
    }

    /** C 回调：推送一帧镜像视频（H264 / H265）。 */
    public static void cPushVideo(byte[] buf, int len, boolean h265) {
        // Set on every frame, before the session check, so isVideoH265 always reflects the latest
        // frame.
        videoH265 = h265;
        // 首帧或距上一帧超过 2 秒视为新镜像会话开始
        boolean newSession = lastVideoFrame == 0
                || System.currentTimeMillis() - lastVideoFrame > 2000;
        // Updated only after newSession is computed, so the gap is measured against the previous
        // frame and not this one.
        lastVideoFrame = System.currentTimeMillis();
        // Example: previous frame at 7500 ms and this one at 10000 ms gives a 2500 ms gap, so a
        // new session starts; at 9000 ms the 1500 ms gap continues the old one. A listener
        // exception is swallowed so the frame is still queued.
        if (newSession && sessionListener != null) {
            try { sessionListener.onSessionStart(); } catch (Exception ignored) {}
        }
        // 拷贝前 len 字节后再入队
        byte[] frame = new byte[len];
        // buf may be longer than len and only the first len bytes form the frame; a len larger
        // than buf.length makes arraycopy throw.
        System.arraycopy(buf, 0, frame, 0, len);
        // May start or restart the decoder on this callback thread before queuing.
        videoSink.push(frame, h265);
    }

    /** C 回调：镜像会话结束：复位视频解码器并清空音频缓冲。*/
    public static void cSessionEnd() {
        android.util.Log.i("NativeBridge", "镜像会话结束");
        // Zero makes the next frame count as a new session and makes videoIdleMs report
        // Long.MAX_VALUE.
        lastVideoFrame = 0;
        videoSink.endSession();
        audioSink.flush();
        if (sessionEndListener != null)
            try { sessionEndListener.onSessionEnd(); } catch (Exception ignored) {}
    }

    /** 距上次收到视频帧的毫秒数（无帧时为 Long.MAX_VALUE） */
    public static long videoIdleMs() {
        // Example: last frame at 5000 ms and now 5300 ms returns 300.
        return lastVideoFrame == 0 ? Long.MAX_VALUE
                : System.currentTimeMillis() - lastVideoFrame;
    }

    /** C 回调：推送一帧音频。 */
    public static void cPushAudio(byte[] data, int len, byte payloadType) {
        // A frame whose declared length differs from its array length is dropped without logging.
        if (data == null || data.length != len) return;
        // Example: a signed byte of -128 becomes 128.
        audioSink.push(data, payloadType & 0xff);   // 还原为 0-255 的无符号值
    }

    public static void cSetVolume(float db) {
        audioSink.setVolume(db);
    }

    public static void cAudioFlush() {
        // An exception from the flush is logged here instead of propagating to the native caller.
        try {
            audioSink.flush();
        } catch (Exception e) {
            Log.e("AudioSink", "flush 失败", e);
        }
    }
}
