package com.evvevel.app;

import android.view.Surface;

/** Developer probe for a native decoder; it cannot be loaded in this build. */
final class DebugNativeDecoder {
    private static boolean loaded;

    /**
     * Always throws, so nothing in this build gets a handle for the native methods below.
     */
    static synchronized void ensureLoaded() {
        throw new IllegalStateException("native decoder probe is debug-only");
    }

    static native long create(Surface surface, String mime, int width, int height);
    static native String decode(long handle, byte[] data, long presentationUs, long[] times, boolean flush);
    static native String poll(long handle);
    static native void close(long handle);

    private DebugNativeDecoder() {
    }
}
