/*
 * Draws a translucent setup guide in wall coordinates: a grid across the assigned tile, plus a
 * wavy gradient ribbon and an outline around the content rectangle. The guide can show once, after
 * both an assignment and a media signal (mediaReady, fileReady or videoFramePresented) have
 * arrived. It then fades out over 300 ms. When video frames are followed, each presented frame
 * advances the fade and a posted runnable ends it; otherwise a ValueAnimator drives the fade.
 * rebuild recomputes the mapping and the ribbon when the assignment or size changes, and retire or
 * detaching stops any fade in progress.
 */
package com.evvevel.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.provider.Settings;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class WallCommissioningView extends View {
    private static final long FADE_MS = 300L;
    /**
     * Peak stroke opacity; 255 × 0.34 rounds to 87.
     */
    private static final float ALPHA = 0.34f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix worldToPixels = new Matrix();
    /**
     * Four floats per segment, 144 segments; rebuild places 48 of them across each content width,
     * over three widths.
     */
    private final float[] ribbonLines = new float[4 * 48 * 3];
    private final DecelerateInterpolator easing = new DecelerateInterpolator(1.4f);
    private final Runnable finishFade = this::hideGuide;
    private WallProtocol.Assignment assignment;
    private LinearGradient ribbonColor;
    private ValueAnimator fade;
    private ObservedVideoTexture fileTexture;
    private final Runnable pictureUpdated = this::videoFramePresented;
    /**
     * Clock for the frame-driven fade; a zero duration means no such fade is running.
     */
    private long fadeStartedNs;
    private long fadeDurationNs;
    private int strokeAlpha;
    private boolean geometryReady;
    private boolean outputSeen;
    /**
     * Set on the first show attempt and never cleared, so the guide plays at most once per view.
     */
    private boolean shown;
    private boolean followsVideoFrames;
    /**
     * Once set, every public entry point does nothing.
     */
    private boolean retired;

    WallCommissioningView(Context context) {
        super(context);
        setVisibility(GONE);
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * A null assignment hides the guide at once; a non-null one shows it only if a media signal
     * has already arrived.
     */
    void assignment(WallProtocol.Assignment newAssignment) {
        if (retired) return;
        assignment = newAssignment;
        rebuild();
        if (newAssignment == null) {
            hideGuide();
        } else {
            maybeShow();
        }
    }

    void mediaReady() {
        if (retired) return;
        outputSeen = true;
        maybeShow();
    }

    /**
     * Ignored once shown. A non-null texture selects the frame-driven fade and lets maybeShow
     * subscribe to its opening frames; null selects the animator.
     */
    void fileReady(ObservedVideoTexture texture) {
        if (retired || shown) return;
        fileTexture = texture;
        followsVideoFrames = texture != null;
        mediaReady();
    }

    /**
     * Before showing, this acts as the media signal. After that, alpha is recomputed from elapsed
     * time: at 150 ms of 300, progress 0.5 eases to 1 − 0.5^2.8 ≈ 0.856, giving round(86.7 ×
     * 0.144) = 12.
     */
    void videoFramePresented() {
        if (retired) return;
        followsVideoFrames = true;
        if (!shown) {
            mediaReady();
            return;
        }
        if (getVisibility() != VISIBLE || fadeDurationNs <= 0L) return;
        float progress = (float) ((System.nanoTime() - fadeStartedNs) / (double) fadeDurationNs);
        int next = Math.round(255f * ALPHA
                * (1f - easing.getInterpolation(Math.min(1f, progress))));
        // Redraws only when the rounded alpha changes; the progress cap keeps the floor at 0.
        if (next != strokeAlpha) {
            strokeAlpha = next;
            invalidate();
        }
    }

    private void maybeShow() {
        if (!outputSeen || assignment == null || shown || retired) return;
        // Latched before the animator check, so with animators disabled the guide stays GONE and
        // is never retried.
        shown = true;
        try {
            if (!ValueAnimator.areAnimatorsEnabled()) return;
            strokeAlpha = Math.round(255f * ALPHA);
            setVisibility(VISIBLE);
            if (followsVideoFrames) {
                float scale = Settings.Global.getFloat(
                        getContext().getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE,
                        1f);
                // A scale of 0.5 gives 150 ms; a scale of 0 hides the guide immediately.
                long duration = Math.round(FADE_MS * scale);
                if (duration <= 0L) {
                    hideGuide();
                    return;
                }
                fadeStartedNs = System.nanoTime();
                fadeDurationNs = duration * 1_000_000L;
                // Presented frames advance the alpha, while finishFade still ends the guide if
                // frames stop arriving.
                if (fileTexture != null) fileTexture.observeOpening(pictureUpdated);
                postDelayed(finishFade, duration);
                return;
            }
            fade = ValueAnimator.ofInt(strokeAlpha, 0);
            fade.setDuration(FADE_MS);
            fade.setInterpolator(easing);
            fade.addUpdateListener(animation -> {
                strokeAlpha = (int) animation.getAnimatedValue();
                invalidate();
            });
            // The end callback also runs when hideGuide cancels the animator, which clears fade
            // and hides the view.
            fade.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    fade = null;
                    setVisibility(GONE);
                }
            });
            fade.start();
        } catch (RuntimeException | LinkageError unavailable) {
            hideGuide();
        }
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        rebuild();
    }

    private void rebuild() {
        // Cleared first, so a skipped or failed rebuild leaves nothing to draw. The checks use
        // float because drawing uses float.
        geometryReady = false;
        if (assignment == null || getWidth() <= 0 || getHeight() <= 0) return;
        try {
            WallLayout.Rect content = assignment.content;
            double[] contentValues = {
                    content.x, content.y, content.right(), content.bottom(),
                    content.width, content.height
            };
            for (double value : contentValues) {
                if (!Float.isFinite((float) value)) return;
            }
            if ((float) content.width <= 0f || (float) content.height <= 0f) return;
            // The six values form a row-major 2×3 affine transform from fractions of this view to
            // wall coordinates. Dividing the x and y columns by the width and height makes it
            // accept pixels, and inverting it gives the world-to-pixel matrix that onDraw uses.
            WallViewportMapping mapping = WallViewportMapping.create(
                    assignment.tile, new WallLayout.Rect(0, 0, 1, 1), 1, 1,
                    getWidth(), getHeight());
            double[] window = mapping.viewportToSource();
            Matrix pixelToWorld = new Matrix();
            pixelToWorld.setValues(new float[] {
                    (float) (window[0] / getWidth()), (float) (window[1] / getHeight()), (float) window[2],
                    (float) (window[3] / getWidth()), (float) (window[4] / getHeight()), (float) window[5],
                    0f, 0f, 1f
            });
            for (float value : new float[] {
                    (float) (window[0] / getWidth()), (float) (window[1] / getHeight()), (float) window[2],
                    (float) (window[3] / getWidth()), (float) (window[4] / getHeight()), (float) window[5]
            }) {
                if (!Float.isFinite(value)) return;
            }
            // A singular matrix cannot be inverted, so geometry stays unready.
            if (!pixelToWorld.invert(worldToPixels)) return;
            int segments = ribbonLines.length / 4;
            float previousX = 0f;
            float previousY = 0f;
            for (int i = 0; i <= segments; i++) {
                // Point i lies −1 + i/48 content widths from content.x, on a sine with one period
                // per width. At i = 60: x = content.x + 0.25·width, sin(π/2) = 1, y = content.y +
                // 0.74·height.
                double phase = (-1.0 + i / 48.0) * Math.PI * 2.0;
                float x = (float) (content.x + content.width * (-1.0 + i / 48.0));
                float y = (float) (content.y + content.height * (0.5 + 0.24 * Math.sin(phase)));
                if (!Float.isFinite(x) || !Float.isFinite(y)) return;
                // Each segment joins the previous point to this one; point 0 only seeds the
                // previous point.
                if (i > 0) {
                    int off = (i - 1) * 4;
                    ribbonLines[off] = previousX;
                    ribbonLines[off + 1] = previousY;
                    ribbonLines[off + 2] = x;
                    ribbonLines[off + 3] = y;
                }
                previousX = x;
                previousY = y;
            }
            // Clamped across the content's width, so ribbon parts outside it take the end colors.
            ribbonColor = new LinearGradient(
                    (float) content.x, 0f, (float) content.right(), 0f,
                    new int[] {0xFF5CEFC8, 0xFF9DDEFF, 0xFFFFC976}, null, Shader.TileMode.CLAMP);
            geometryReady = true;
        } catch (RuntimeException invalid) {
            geometryReady = false;
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!geometryReady || assignment == null) return;
        WallLayout.Rect tile = assignment.tile.bounds;
        WallLayout.Rect content = assignment.content;

        int save = canvas.save();
        try {
            canvas.concat(worldToPixels);
            canvas.clipRect((float) tile.x, (float) tile.y, (float) tile.right(), (float) tile.bottom());
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);

            // Spacing is at least 16 units or a twelfth of the larger content side, doubled until
            // the tile spans at most 96 cells. For example, a base of 160 over a 20000-wide tile
            // gives 125 cells, so it doubles to 320. Stroke widths use the base spacing, so they
            // stay the same after doubling.
            double baseSpacing = Math.max(16d, Math.max(content.width, content.height) / 12d);
            double gridSpacing = baseSpacing;
            while (Math.max(tile.width, tile.height) / gridSpacing > 96d) {
                gridSpacing *= 2d;
            }
            paint.setStrokeCap(Paint.Cap.BUTT);
            // Rescales strokeAlpha to 0..110 with rounding: 87 gives 38.
            paint.setColor(Color.argb((strokeAlpha * 110 + 127) / 255, 205, 238, 255));
            paint.setStrokeWidth((float) (baseSpacing * 0.012d));
            // Starting at a multiple at or below the tile edge, with two extra lines, covers both
            // edges; the tile clip trims any overhang.
            double firstVertical = Math.floor(tile.x / gridSpacing) * gridSpacing;
            double firstHorizontal = Math.floor(tile.y / gridSpacing) * gridSpacing;
            for (int i = 0; i < Math.ceil(tile.width / gridSpacing) + 2; i++) {
                float x = (float) (firstVertical + i * gridSpacing);
                canvas.drawLine(x, (float) tile.y, x, (float) tile.bottom(), paint);
            }
            for (int i = 0; i < Math.ceil(tile.height / gridSpacing) + 2; i++) {
                float y = (float) (firstHorizontal + i * gridSpacing);
                canvas.drawLine((float) tile.x, y, (float) tile.right(), y, paint);
            }

            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth((float) (baseSpacing * 0.035d));
            paint.setColor(Color.WHITE);
            // Set after setColor, which resets alpha; the paint alpha also fades the gradient
            // shader.
            paint.setAlpha(strokeAlpha);
            paint.setShader(ribbonColor);
            canvas.drawLines(ribbonLines, paint);
            paint.setShader(null);

            paint.setStrokeWidth((float) (baseSpacing * 0.025d));
            canvas.drawRect((float) content.x, (float) content.y,
                    (float) content.right(), (float) content.bottom(), paint);
        } catch (RuntimeException | OutOfMemoryError invalidPath) {
            geometryReady = false;
            setVisibility(GONE);
        } finally {
            paint.setShader(null);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Safe to repeat; it clears both fade paths, so a stale frame callback or posted runnable
     * cannot revive the guide.
     */
    private void hideGuide() {
        removeCallbacks(finishFade);
        if (fileTexture != null) {
            fileTexture.stopObservingOpening(pictureUpdated);
            fileTexture = null;
        }
        fadeDurationNs = 0L;
        if (fade != null) fade.cancel();
        setVisibility(GONE);
    }

    void retire() {
        retired = true;
        hideGuide();
    }

    /**
     * Unlike retire, later calls still run, but shown stays true, so the guide does not reappear
     * after reattaching.
     */
    @Override protected void onDetachedFromWindow() {
        hideGuide();
        super.onDetachedFromWindow();
    }
}
