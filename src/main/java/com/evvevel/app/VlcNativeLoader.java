/*
 * Loads the LibVLC native libraries at most once per process, either on a background daemon thread
 * through preload or directly through ensureLoaded; both paths share the static loaded flag under
 * the class lock. Before loading, the code counts the open descriptors numbered below 1024 and
 * throws instead of loading when fewer than 16 of them remain free.
 */
package com.evvevel.app;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;

import org.videolan.libvlc.LibVLC;

final class VlcNativeLoader {
    private static final int LOGGER_FD_LIMIT = 1024;
    private static final int LOGGER_FD_HEADROOM = 16;
    /**
     * Read and written only inside the synchronized ensureLoaded, and set only after loadLibraries
     * returns, so a throw leaves later calls free to retry.
     */
    private static boolean loaded;

    private VlcNativeLoader() {
    }

    static void preload() {
        Thread thread = new Thread(() -> {
            try {
                ensureLoaded();
            } catch (RuntimeException | LinkageError exception) {
                Log.w("FlexGoVlc", "Optional library preload unavailable", exception);
            }
        }, "flexgo-vlc-loader");
        thread.setDaemon(true);
        thread.start();
    }

    static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }

        int lowDescriptorsAvailable = lowDescriptorsAvailable();
        // A result of -1 means procfs could not be listed, and the check is skipped. Example: 1010
        // open descriptors below 1024 leave 14, which is under 16, so this throws.
        if (lowDescriptorsAvailable >= 0 && lowDescriptorsAvailable < LOGGER_FD_HEADROOM) {
            throw new IllegalStateException("LIBVLC_LOGGER_DESCRIPTOR_PRESSURE");
        }

        long started = SystemClock.elapsedRealtime();
        LibVLC.loadLibraries();
        long elapsed = SystemClock.elapsedRealtime() - started;
        loaded = true;
        Log.i("FlexGoVlc", "JNI loaded in " + elapsed + " ms, free logger descriptors " + lowDescriptorsAvailable);
    }

    private static int lowDescriptorsAvailable() {
        String[] entries = new File("/proc/self/fd").list();
        if (entries == null) {
            return -1;
        }

        int open = 0;
        for (String entry : entries) {
            try {
                int descriptor = Integer.parseInt(entry);
                if (descriptor >= 0 && descriptor < LOGGER_FD_LIMIT) {
                    ++open;
                }
            } catch (NumberFormatException ignored) {
                // Skip non-descriptor entries from the Linux procfs directory.
            }
        }
        // Each numeric name is a distinct descriptor, so the result ranges from 0 to 1024.
        return LOGGER_FD_LIMIT - open;
    }
}
