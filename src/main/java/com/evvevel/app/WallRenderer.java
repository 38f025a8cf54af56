/*
 * Installs a wall tile's picture transform on a TextureView hosted by a clip stage. It takes the
 * viewport-to-source affine from WallViewportMapping, inverts it into the source-to-view form that
 * TextureView.setTransform expects, rescales it to view pixels, and enables the stage clip to the
 * visible region. It returns true only when a transform was installed. Every other path that
 * returns leaves the clip on with no region, or off when there is no assignment. The texture must
 * be the stage's child, laid out at 0,0 with the stage's exact size.
 */
package com.evvevel.app;

import android.graphics.Matrix;
import android.os.Looper;
import android.view.TextureView;

final class WallRenderer {
    static boolean apply(WallClipFrame stage, TextureView texture,
            WallProtocol.Assignment assignment, int sourceWidth, int sourceHeight) {
        // View transforms and clipping must change on the UI thread, so a call from any other
        // thread throws instead of returning false.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("main thread required");
        }
        if (stage == null || texture == null) {
            throw new IllegalArgumentException("stage/texture missing");
        }
        // Without an assignment the clip is switched off and opacity is restored, so the texture
        // draws as an ordinary full view.
        if (assignment == null) {
            stage.setWallClip(false, null);
            texture.setOpaque(true);
            return false;
        }
        if (texture.getParent() != stage) {
            stage.setWallClip(true, null);
            return false;
        }
        // The clip is turned on with no region before the geometry checks, so each early return
        // below shows nothing rather than an untransformed frame.
        stage.setPicture(texture);
        stage.setWallClip(true, null);
        int viewWidth = texture.getWidth();
        int viewHeight = texture.getHeight();
        // The mapping assumes texture and stage cover the same pixel rect from the origin. Before
        // layout the sizes are zero, and this returns false.
        if (texture.getLeft() != 0 || texture.getTop() != 0 || viewWidth <= 0 || viewHeight <= 0
                || stage.getWidth() != viewWidth || stage.getHeight() != viewHeight
                || sourceWidth <= 0 || sourceHeight <= 0) {
            return false;
        }
        try {
            WallViewportMapping mapping = WallViewportMapping.create(assignment.tile, assignment.content,
                    sourceWidth, sourceHeight, viewWidth, viewHeight);
            double[] transform = mapping.viewportToSource();
            for (double value : transform) {
                // Each entry must also survive the cast to float that Matrix needs, because a
                // finite double beyond float range becomes infinite.
                if (!Double.isFinite(value) || !Float.isFinite((float) value)) return false;
            }
            Matrix canonical = new Matrix();
            canonical.setValues(new float[] {
                    (float) transform[0], (float) transform[1], (float) transform[2],
                    (float) transform[3], (float) transform[4], (float) transform[5],
                    0f, 0f, 1f
            });
            Matrix adapted = new Matrix();
            // setTransform maps content to view, the reverse of viewportToSource, so the matrix is
            // inverted. A singular matrix, such as one with a zero scale, gives false.
            if (!canonical.invert(adapted)) return false;

            float[] u = new float[9];
            adapted.getValues(u);
            float scaleX = u[0];
            float skewX = u[1];
            float transX = u[2];
            float skewY = u[3];
            float scaleY = u[4];
            float transY = u[5];

            // Rescale the inverse from normalized viewport units to view pixels.
            float[] local = new float[] {
                    scaleX, skewX * viewWidth / viewHeight,
                    transX * viewWidth,
                    skewY * viewHeight / viewWidth, scaleY,
                    transY * viewHeight, 0f, 0f, 1f
            };
            // The rescale can overflow float for extreme ratios. As an example, with a 1920x1080
            // view a normalized transX of 0.25 becomes 480 pixels.
            for (float value : local) if (!Float.isFinite(value)) return false;
            adapted.setValues(local);

            // The view is marked non-opaque because the transformed picture may not cover the
            // whole view. The clip region is then set in normalized viewport units, and it is null
            // when the mapping has no visible destination.
            texture.setOpaque(false);
            texture.setTransform(adapted);
            stage.setWallClip(true, mapping.visibleInViewport);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
