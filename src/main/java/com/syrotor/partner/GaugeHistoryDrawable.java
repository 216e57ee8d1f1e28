/*
 * Draws a sparkline of one identifier's recent history into the drawable's bounds. It shows a
 * fixed window of seconds ending at the current time. Each draw reads the points from GaugeHistory
 * and maps the values to heights through the appearance's fraction. The line colour comes from the
 * appearance's colour.
 */
package com.syrotor.partner;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class GaugeHistoryDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GaugeHistory history;
    private final int pid, seconds;
    private final GaugeAppearance appearance;

    GaugeHistoryDrawable(GaugeHistory history, int pid, int seconds, GaugeAppearance appearance) {
        this.history = history;
        this.pid = pid;
        this.seconds = seconds;
        this.appearance = appearance;
    }

    @Override public void draw(Canvas canvas) {
        var bounds = getBounds();
        long now = System.currentTimeMillis();
        var points = history.points(pid, now, seconds);
        paint.setColor(0xff454545);
        paint.setStrokeWidth(1);
        // A one-pixel grey baseline is drawn along the bottom edge before the data line.
        canvas.drawLine(bounds.left, bounds.bottom - 1, bounds.right, bounds.bottom - 1, paint);
        paint.setColor(appearance.color());
        // The stroke scales to 6% of the height but is never thinner than one pixel.
        paint.setStrokeWidth(Math.max(1, bounds.height() * .06f));
        for (int i = 1; i < points.size(); i++) {
            var previous = points.get(i - 1);
            var current = points.get(i);
            // Gaps longer than three seconds are left undrawn
            if (current.time() - previous.time() > 3_000) continue;
            // Age is mapped linearly onto the width, with age 0 at the right edge and the full
            // window at the left. With a 60-second window, a point 15 s old sits 75% across.
            float x1 = bounds.left + bounds.width() * (1 - (now - previous.time()) / (seconds * 1_000f));
            float x2 = bounds.left + bounds.width() * (1 - (now - current.time()) / (seconds * 1_000f));
            // A 2-pixel margin is kept at top and bottom. Fraction 0 lands at bottom − 2, and
            // fraction 1 lands height − 4 pixels above that.
            float y1 = bounds.bottom - 2 - (bounds.height() - 4) * (float) appearance.fraction(previous.value());
            float y2 = bounds.bottom - 2 - (bounds.height() - 4) * (float) appearance.fraction(current.value());
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * The paint's alpha can be changed, so the drawable reports itself as translucent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
