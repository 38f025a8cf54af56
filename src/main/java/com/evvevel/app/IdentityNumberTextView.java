/*
 * Text view that draws its text as outlined glyphs sized to the view: a wide white stroke, a
 * narrower dark stroke over it, then the normal fill on top. Text size follows the smaller side on
 * each size change. onDraw restores the shared paint afterwards.
 */
package com.evvevel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

final class IdentityNumberTextView extends TextView {
    /**
     * SRC_IN keeps each glyph's coverage but replaces its colour with this one.
     */
    private final ColorFilter lightOutline = new PorterDuffColorFilter(
            0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
    private final ColorFilter darkOutline = new PorterDuffColorFilter(
            0xFF030810, PorterDuff.Mode.SRC_IN);

    IdentityNumberTextView(Context context) { super(context); }

    @Override protected void onSizeChanged(int width, int height,
                                           int previousWidth, int previousHeight) {
        super.onSizeChanged(width, height, previousWidth, previousHeight);
        // Text size is a third of the smaller side; a 300x120 view gets 40 px text. Zero sizes are
        // skipped.
        if (width > 0 && height > 0) setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Math.min(width, height) / 3f);
    }

    @Override protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        Paint.Style style = paint.getStyle();
        Paint.Join join = paint.getStrokeJoin();
        float width = paint.getStrokeWidth();
        ColorFilter fill = paint.getColorFilter();
        try {
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            // Stroke widths scale with text size but never drop below 2 and 1 px; at 90 px text
            // they are about 3.06 and 1.8.
            paint.setStrokeWidth(Math.max(2f, getTextSize() * 0.034f));
            paint.setColorFilter(lightOutline);
            super.onDraw(canvas);
            paint.setStrokeWidth(Math.max(1f, getTextSize() * 0.020f));
            paint.setColorFilter(darkOutline);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            // The fill pass puts back the original colour filter so the text keeps its own colour.
            paint.setColorFilter(fill);
            super.onDraw(canvas);
        } finally {
            paint.setStyle(style);
            paint.setStrokeJoin(join);
            paint.setStrokeWidth(width);
            paint.setColorFilter(fill);
        }
    }
}
