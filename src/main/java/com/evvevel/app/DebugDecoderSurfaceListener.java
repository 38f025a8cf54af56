/*
 * Connects TextureView surface events to the probe activity: an available SurfaceTexture becomes
 * the decoder's output Surface and may start the worker, size changes refit the picture,
 * destruction cancels the run and each frame update bumps a counter.
 */
package com.evvevel.app;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

class DebugDecoderSurfaceListener implements TextureView.SurfaceTextureListener {
    final DebugDecoderActivity activity;

    DebugDecoderSurfaceListener(DebugDecoderActivity activity) {
        this.activity = activity;
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int x, int y) {
        activity.surface = new Surface(texture); activity.maybeStart();
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int x, int y) {
        activity.fit();
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        activity.cancel("surface-destroyed"); return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        activity.textureUpdates.incrementAndGet();
    }
}
