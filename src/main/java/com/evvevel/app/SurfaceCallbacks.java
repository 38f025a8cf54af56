/*
 * Passes TextureView surface events to the activity. Availability wraps the SurfaceTexture in a
 * Surface and tries to start the run, a size change refits the video, destruction cancels the run,
 * and each frame update is recorded.
 */
package com.evvevel.app;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

class SurfaceCallbacks implements TextureView.SurfaceTextureListener {
    final DebugNativeDecoderActivity activity;

    SurfaceCallbacks(DebugNativeDecoderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int ignoredWidth,
            int ignoredHeight) {
        activity.surface = new Surface(texture);
        activity.maybeStart();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int ignoredWidth,
            int ignoredHeight) {
        activity.fit();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        activity.cancel("surface-destroyed");
        // Returning true tells the TextureView to release the SurfaceTexture itself once this
        // callback returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        activity.noteTextureUpdate();
    }
}
