/*
 * Builds a synthetic ARGB pixel frame of width × height for a named mode. "constant" returns a
 * uniform fill at once. "complex" fills a gradient with per-pixel noise that changes with frame,
 * and any other mode fills a flat light background. Those non-constant frames then get drawn text
 * at three sizes, thin alternating lines, six colour bars and, for "motion", a moving circle with
 * a frame label on a temporary bitmap. The pixels are then read back and the bitmap recycled.
 */
package com.evvevel.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Arrays;

public final class DebugProgressiveFixture {
    private DebugProgressiveFixture() {
    }

    public static int[] create(int width, int height, int frame, String mode) {
        // Pixels are row-major at index y * width + x, matching the stride of width passed to
        // setPixels and getPixels.
        int[] pixels = new int[width * height];
        if ("constant".equals(mode)) {
            Arrays.fill(pixels, 0xFFDCEBE5);
            return pixels;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ("complex".equals(mode)) {
                    // Mixes position and frame into per-pixel noise added to a gradient
                    int hash = x * 0x45D9F3B ^ y * 0x119DE1F3 ^ frame * 0x27D4EB2D;
                    hash ^= hash >>> 16;
                    hash *= 0x45D9F3B;
                    hash ^= hash >>> 16;
                    // Each channel is a 0..255 gradient term plus six noise bits (0..63), wrapped
                    // by & 255; e.g. 255 + 10 becomes 9. Math.max(1, ...) avoids division by zero
                    // when a dimension is 1.
                    int red = (x * 255 / Math.max(1, width - 1) + (hash & 63)) & 255;
                    int green = (y * 255 / Math.max(1, height - 1) + ((hash >>> 6) & 63)) & 255;
                    int blue = (((x + y) * 255) / Math.max(1, width + height - 2) + ((hash >>> 12) & 63)) & 255;
                    pixels[y * width + x] = Color.rgb(red, green, blue);
                } else {
                    pixels[y * width + x] = 0xFFF7FAF8;
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Fits a 320×180 reference layout by the tighter axis; e.g. 640×180 gives min(2, 1) =
            // 1. The 0.05 floor keeps sizes above zero.
            float scale = Math.max(0.05f, Math.min(width / 320f, height / 180f));
            paint.setColor(0xFF164E43);
            paint.setTextSize(15f * scale);
            canvas.drawText("FlexGo  渐进图像 / RGB", 8f * scale, 22f * scale, paint);
            paint.setTextSize(9f * scale);
            canvas.drawText("0123456789  AaBb  小字与细线", 8f * scale, 40f * scale, paint);
            paint.setTextSize(6f * scale);
            canvas.drawText("6 px ABC 123 细节测试", 8f * scale, 54f * scale, paint);
            // Anti-aliasing off keeps the 1 px lines hard-edged.
            paint.setAntiAlias(false);
            paint.setStrokeWidth(1f);
            for (int i = 0; i < 9; i++) {
                paint.setColor((i % 2 == 0) ? 0xFF000000 : 0xFF177D6E);
                float y = (65 + i * 3) * scale;
                canvas.drawLine(8f * scale, y, width - 8f * scale, y, paint);
            }
            int[] colors = {0xFF000000, 0xFFFFFFFF, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF807F80};
            for (int i = 0; i < colors.length; i++) {
                paint.setColor(colors[i]);
                // Splits the width into six equal bars across the bottom 23 scaled units.
                canvas.drawRect(width * i / (float) colors.length, height - 23f * scale,
                        width * (i + 1) / (float) colors.length, height, paint);
            }
            if ("motion".equals(mode)) {
                paint.setAntiAlias(true);
                paint.setColor(0xFFDF6942);
                int travel = Math.max(1, width - (int) (30f * scale));
                // Advances 13 px per frame and wraps within travel; e.g. travel 290, frame 30
                // gives 390 mod 290 = 100. floorMod keeps negative frames in range.
                float x = 15f * scale + (float) Math.floorMod(frame * 13, travel);
                canvas.drawCircle(x, height - 48f * scale, 9f * scale, paint);
                paint.setColor(0xFF164E43);
                paint.setTextSize(13f * scale);
                canvas.drawText("Frame " + frame, 8f * scale, height - 70f * scale, paint);
            }
            // Copies the drawn result back into the array before recycle releases the bitmap.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        } finally {
            bitmap.recycle();
        }
        return pixels;
    }
}
