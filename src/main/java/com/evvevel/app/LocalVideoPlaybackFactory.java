/*
 * Entry point the overlay controller uses to obtain a backend; a null result is treated as backend
 * unavailable.
 */
package com.evvevel.app;

import android.os.ParcelFileDescriptor;
import android.view.Surface;

import java.util.function.BooleanSupplier;

final class LocalVideoPlaybackFactory {
    static LocalVideoPlayback create(ParcelFileDescriptor fd, Surface s, BooleanSupplier ok, LocalVideoPlayback.Listener l) { return null; }
}
