package com.evvevel.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.LibVLC;

/**
 * Stand-in for the device's native loader, for the Robolectric host (tests and the start): libVLC's native
 * libraries exist only for Android ABIs, so loading them fails here as on a device without them. The library's own
 * loadLibraries() ends the process on that failure (System.exit); this throws the UnsatisfiedLinkError instead, so
 * the app's own fallback (VlcNativeLoader, Media3 playback) runs. Registered in robolectric.properties.
 */
@Implements(LibVLC.class)
public class ShadowLibVLC {
    @Implementation
    protected static void loadLibraries() {
        throw new UnsatisfiedLinkError("libVLC's native libraries are built for Android devices only");
    }
}
