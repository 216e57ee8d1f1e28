/*
 * Paints a rectangle with a surface's base color from GaugeSurface.pixel at (0,0), overlaid with a
 * repeating 24×24 tile for the "carbon" and "brushed" surfaces. The static draw and material let
 * other code apply the same look to its own Paint, while the instance form is a Drawable that
 * keeps its own alpha. The two tile shaders are built once and shared by every caller.
 */
package com.syrotor.partner;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Draws brand-specific dashboard textures as a backdrop. */
final class GaugeBrandBackdrop extends Drawable {

    /**
     * Built when the class loads and shared by every paint that material() sets up, so no tile is
     * rebuilt per draw.
     */
    private static final Shader CARBON = texture(true);
    private static final Shader BRUSHED = texture(false);

    private final Paint paint = new Paint();
    /** Kept apart from the paint, whose alpha material() overwrites with its color. */
    private int alpha = 255;
    private final String surface;

    GaugeBrandBackdrop(String surface) {
        this.surface = surface;
    }

    /**
     * Copies GaugeSurface.pixel for each of the 24×24 coordinates into the bitmap as one-pixel
     * rects; REPEAT on both axes tiles it over any bounds with a 24 px period.
     */
    private static Shader texture(boolean carbon) {
        Bitmap tile = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);
        Paint p = new Paint();
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 24; x++) {
                p.setColor(GaugeSurface.pixel(carbon ? "carbon" : "brushed", x, y));
                canvas.drawRect(x, y, x + 1, y + 1, p);
            }
        }
        return new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    static void draw(Canvas canvas, Rect bounds, Paint paint, String surface) {
        material(paint, surface);
        canvas.drawRect(bounds, paint);
        // Clears the shared shader so it does not stay attached to the caller's paint; the style
        // and color set by material() remain.
        paint.setShader(null);
    }

    static void material(Paint paint, String surface) {
        paint.setStyle(Paint.Style.FILL);
        // For any surface other than carbon or brushed the shader is null, so this flat color is
        // all that is drawn.
        paint.setColor(GaugeSurface.pixel(surface, 0, 0));
        paint.setShader("carbon".equals(surface) ? CARBON
                : "brushed".equals(surface) ? BRUSHED : null);
    }

    @Override public void draw(Canvas canvas) {
        material(paint, surface);
        // Must follow material(), because its setColor replaces the paint's alpha.
        paint.setAlpha(alpha);
        canvas.drawRect(getBounds(), paint);
        paint.setShader(null);
    }

    @Override public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
