/*
 * Paints a round gauge backdrop inside the drawable's bounds: a filled disc, then a ring in the
 * gauge color and a thin inner ring 4 pixels inside it. The fill is either a fixed color or
 * whatever GaugeBrandBackdrop.material sets on the paint for the chosen surface. Alpha is stored
 * separately and reapplied before each shape.
 */
package com.syrotor.partner;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class GaugeCircleDrawable extends Drawable {
    private final int color;
    private final String surface;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Kept apart from the paint, whose alpha every setColor overwrites. */
    private int alpha = 255;

    GaugeCircleDrawable(int color) {
        this(color, "matte");
    }

    GaugeCircleDrawable(int color, String surface) { this.color = color; this.surface = surface; }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius uses the smaller side, minus 3 so the stroke stays inside. For 100×80 bounds
        // this gives 80/2 − 3 = 37, an inner ring at 33, and a stroke of max(2, 1.2) = 2.
        float radius = Math.max(0f, Math.min(bounds.width(), bounds.height()) / 2f - 3f);
        // A throwaway appearance built from this color is used only to compare its surface color
        // with the fixed value below.
        int surfaceColor = new GaugeAppearance(color, 1, "", 0, 100, null).surfaceColor();
        if (surfaceColor == 0xFFEEEEEE) {
            paint.setColor(surfaceColor);
            paint.setStyle(Paint.Style.FILL);
        } else {
            GaugeBrandBackdrop.material(paint, surface);
        }
        paint.setAlpha(alpha);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        // Clearing the shader makes both rings draw in the plain gauge color rather than with the
        // fill's material.
        paint.setShader(null);
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, bounds.width() * 0.012f));
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        paint.setStrokeWidth(1f);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                Math.max(0f, radius - 4f), paint);
    }

    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
    /**
     * The filter sits on the single shared paint, so it affects the disc and both rings.
     */
    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
    /**
     * The pixels outside the circle are never drawn, so the drawable reports itself as translucent
     * rather than opaque.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
