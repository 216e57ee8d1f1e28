/*
 * Renders a gauge scale as a Drawable: a background, then one of several scale layouts chosen by
 * the appearance's style number, with the current sample and the peak overlaid. Callers push
 * values through sample and peak, which store only finite numbers and request a redraw. A brand
 * instrument, when one was built, takes over the scale drawing, and after cockpit(false) styles 3
 * and 6 use a slim bar instead. The background is drawn only while cockpit has never been called.
 * One Paint is shared by every step, so each step sets the style, colour and width it needs before
 * drawing.
 */
package com.syrotor.partner;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/** Zeichnet die Skala einer Anzeige samt Messwert und Maximalmarke. */
final class GaugeScaleDrawable extends Drawable {
    private final GaugeAppearance appearance;
    private final GaugeBrandStyle brandStyle;
    private final String surface;
    private final GaugeBrandInstrument brandInstrument;
    /**
     * Shared by all drawing steps and by setAlpha and setColorFilter, so alpha and filter apply to
     * everything drawn.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null means nothing to show; NaN and infinite inputs are stored as null too.
     */
    private Double sample;
    private Double peak;
    /**
     * 0 until cockpit is called, then 1 for the dial variant and 2 for the other; only 0 draws the
     * background.
     */
    private int cockpit;

    /**
     * Passes an empty brand, pid -1 and surface "auto".
     */
    GaugeScaleDrawable(GaugeAppearance appearance) {
        this(appearance, "", -1, "auto");
    }

    GaugeScaleDrawable(GaugeAppearance appearance, String brand, int pid) {
        this(appearance, brand, pid, "auto");
    }

    GaugeScaleDrawable(GaugeAppearance appearance, String brand, int pid, String surface) {
        // The pid doubles as the role.
        this(appearance, brand, pid, surface, pid);
    }

    GaugeScaleDrawable(GaugeAppearance appearance, String brand, int pid, String surface, int role) {
        this.appearance = appearance; brandStyle = GaugeBrandStyle.find(brand);
        // A brand instrument exists only for style 2 with a found brand style that accepts this
        // role; otherwise draw falls through to the generic layouts.
        brandInstrument = appearance.style() == 2 && brandStyle != null && brandStyle.instrument(role)
                ? new GaugeBrandInstrument(appearance, brandStyle, pid, role) : null;
        this.surface = GaugeBrandStyle.surface(surface, brandStyle);
    }

    void sample(Double value) {
        // Keeps the last value on screen consistent with what draw reads.
        sample = value != null && Double.isFinite(value) ? value : null;
        invalidateSelf();
    }

    void peak(Double value) {
        peak = value != null && Double.isFinite(value) ? value : null;
        invalidateSelf();
    }

    /**
     * Does not invalidate, so the change shows on the next redraw.
     */
    void cockpit(boolean dial) { cockpit = dial ? 1 : 2; }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = b.width(), h = b.height();
        if (cockpit == 0) {
            // Helle Fläche direkt füllen, sonst den Markenhintergrund zeichnen.
            if (appearance.surfaceColor() == 0xFFEEEEEE) { paint.setStyle(Paint.Style.FILL); paint.setColor(appearance.surfaceColor()); canvas.drawRect(b, paint); }
            else GaugeBrandBackdrop.draw(canvas, b, paint, surface);
        }
        // Slim bar: a dark track 88% wide at 36% height, filled up to the sample's fraction, with
        // a peak tick one stroke taller above and below the track. Returns early, so the peak
        // block at the end is not reached.
        if (cockpit == 2 && (appearance.style() == 3 || appearance.style() == 6)) { // Schmaler Balken mit Messwert und Maximalmarke
            float x = b.left + w * 0.06f, y = b.top + h * 0.36f, track = w * 0.88f, stroke = Math.max(1f, h * 0.035f);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF333C46); canvas.drawRect(x, y, x + track, y + stroke, paint);
            if (sample != null) { paint.setColor(appearance.scaleColor(sample)); canvas.drawRect(x, y, x + track * (float) appearance.fraction(sample), y + stroke, paint); }
            if (peak != null) { paint.setColor(0xFFFFBD36); float peakX = x + track * (float) appearance.fraction(peak); canvas.drawRect(peakX, y - stroke, peakX + Math.max(1f, stroke / 2f), y + stroke * 2f, paint); }
            return;
        }
        // For a light surface without a centre number, the lower 26% of the bounds is covered with
        // the surface colour after the instrument draws.
        if (brandInstrument != null) { if (cockpit == 1) brandInstrument.drawCockpit(canvas, b, sample, peak); else brandInstrument.draw(canvas, b, sample, peak); if (!brandStyle.centerNumber && appearance.surfaceColor() == 0xFFEEEEEE) { paint.setStyle(Paint.Style.FILL); paint.setColor(appearance.surfaceColor()); canvas.drawRect(b.left, b.top + h * 0.74f, b.right, b.bottom, paint); } return; }
        int accent = appearance.color();
        // Base line width scales with the smaller side but never drops below one pixel; a 400×300
        // bound gives 2.7.
        float stroke = Math.max(1f, Math.min(w, h) * 0.009f);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke); paint.setColor(accent);
        if (appearance.style() == 5) { // Senkrechter Skalenstreifen
            // Vertical strip 20% wide from 40% of the width, spanning 60% of the height from 5%
            // below the top.
            float left = b.left + w * 0.40f, top = b.top + h * 0.05f, segment = h * 0.60f;
            // Segment 0 is the bottom and maps to low, segment 59 the top and maps to high; a
            // segment lights when its value is at or below the sample, and the trailing minus
            // stroke leaves a gap between segments.
            for (int i = 0; i < 60; i++) { double value = appearance.low() + (appearance.high() - appearance.low()) * i / 59.0;
                paint.setStyle(Paint.Style.FILL); paint.setColor(sample != null && value <= sample ? appearance.scaleColor(value) : 0xFF333333);
                canvas.drawRect(left, top + segment * (59 - i) / 60f, left + w * 0.20f, top + segment * (60 - i) / 60f - stroke, paint); }
            scaleLabel(canvas, appearance.high(), left + w * 0.26f, top + h * 0.08f, Paint.Align.LEFT, Math.min(w, h), accent); scaleLabel(canvas, appearance.low(), left + w * 0.26f, top + segment, Paint.Align.LEFT, Math.min(w, h), accent);
        } else if (appearance.style() == 3 || appearance.style() == 6) { // Waagrechte Balkenskala
            // The slider rectangle is inset 8% on each side, so it spans 84% of the width, which
            // the peak line at the end relies on.
            RectF sliderRect = new RectF(b.left + w * 0.08f, b.top + h * 0.28f, b.right - w * 0.08f, b.top + h * 0.39f); canvas.drawRect(sliderRect, paint);
            // 40 cells, each lit when its start fraction i/40 is at or below the sample's fraction
            // and coloured by the scale value at that start.
            for (int i = 0; i < 40; i++) { double part = i / 40.0; paint.setStyle(Paint.Style.FILL); double value = appearance.low() + (appearance.high() - appearance.low()) * part; paint.setColor(sample != null && part <= appearance.fraction(sample) ? appearance.scaleColor(value) : 0xFF333333); float left = sliderRect.left + sliderRect.width() * i / 40f; canvas.drawRect(left + stroke, sliderRect.top + stroke, left + sliderRect.width() / 40f - stroke, sliderRect.bottom - stroke, paint); }
            paint.setStyle(Paint.Style.STROKE); paint.setColor(accent); paint.setStrokeWidth(stroke);
            // Eleven ticks at tenths; ticks 0, 5 and 10 reach further down (9% against 5.5% of the
            // height).
            for (int i = 0; i <= 10; i++) { float x = sliderRect.left + sliderRect.width() * i / 10f, top = sliderRect.bottom + h * 0.025f, bottom = sliderRect.bottom + h * (i % 5 == 0 ? 0.09f : 0.055f); canvas.drawLine(x, top, x, bottom, paint); }
            if (appearance.warning() != null) { float warnX = sliderRect.left + sliderRect.width() * (float) appearance.fraction(appearance.warning()); paint.setColor(appearance.warningColor()); paint.setStrokeWidth(stroke * 2f); canvas.drawLine(warnX, sliderRect.top - h * 0.035f, warnX, sliderRect.bottom + h * 0.025f, paint); }
            scaleLabel(canvas, appearance.low(), sliderRect.left, b.top + h * 0.67f, Paint.Align.LEFT, w, accent); scaleLabel(canvas, appearance.high(), sliderRect.right, b.top + h * 0.67f, Paint.Align.RIGHT, w, accent);
        } else {
            // Radius is bounded by both width and height so the arc and labels fit; clamping at 0
            // guards against empty bounds.
            float radius = Math.max(0f, Math.min(w * 0.44f, h * 0.37f));
            float cx = b.exactCenterX(), cy = b.top + h * 0.39f;
            RectF r = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            // Grundbogen der Skala.
            paint.setColor(0xFF777777); paint.setStrokeWidth(stroke);
            // Android measures angles clockwise from three o'clock, so the scale runs from 150°
            // (lower left) over the top to 390° (lower right); a fraction f maps to 150 + 240·f
            // degrees.
            canvas.drawArc(r, 150, 240, false, paint);
            for (GaugeAppearance.Zone zone : appearance.zones()) {
                paint.setStrokeWidth(stroke * 5f);
                // A zone with one colour is drawn as a single arc; a two-colour zone is split into
                // 120 arcs, each coloured at its midpoint, to approximate a gradient.
                int segments = zone.color() == zone.endColor() ? 1 : 120;
                for (int part = 0; part < segments; part++) {
                    double partStart = zone.from() + (zone.to() - zone.from()) * part / segments;
                    double partEnd = zone.from() + (zone.to() - zone.from()) * (part + 1) / segments;
                    paint.setColor(zone.at((partStart + partEnd) / 2));
                    // Ein kleiner Zusatz verhindert sichtbare Lücken bei renderabhängigem Bogen-Anschluss.
                    canvas.drawArc(r, 150 + (float) appearance.fraction(partStart) * 240f, (float) (appearance.fraction(partEnd) - appearance.fraction(partStart)) * 240f + 0.1f, false, paint);
                }
            }
            // Innere Referenzlinie.
            paint.setStrokeWidth(stroke); canvas.drawArc(new RectF(cx - radius * 0.93f, cy - radius * 0.93f, cx + radius * 0.93f, cy + radius * 0.93f), 150, 240, false, paint);
            // Only without zones and for an upper warning: marks from the warning to the scale
            // end, e.g. a fraction of 0.75 starts at 330° and sweeps 60°.
            if (appearance.warning() != null && appearance.zones().isEmpty() && !appearance.warnBelow()) {
                float warnBase = (float) appearance.fraction(appearance.warning());
                paint.setColor(appearance.warningColor()); paint.setStrokeWidth(stroke * 3f);
                canvas.drawArc(r, 150 + warnBase * 240f, 240f * (1f - warnBase), false, paint);
            }
            // 21 ticks 12° apart cover the 240° sweep; every fifth is a major tick with a label at
            // 0, 25, 50, 75 and 100% of the range.
            for (int i = 0; i <= 20; i++) {
                double angle = Math.toRadians(150 + i * 12);
                boolean major = i % 5 == 0;
                paint.setColor(0xFFCCCCCC); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke);
                canvas.drawLine(cx + (float) Math.cos(angle) * radius * 0.91f, cy + (float) Math.sin(angle) * radius * 0.91f, cx + (float) Math.cos(angle) * radius * (major ? 0.79f : 0.85f), cy + (float) Math.sin(angle) * radius * (major ? 0.79f : 0.85f), paint);
                // Labels sit at 68% of the radius, nudged down by 4% of the radius, and are sized
                // relative to the dial diameter.
                if (major) scaleLabel(canvas, appearance.low() + (appearance.high() - appearance.low()) * i / 20.0, cx + (float) Math.cos(angle) * radius * 0.68f, cy + (float) Math.sin(angle) * radius * 0.68f + radius * 0.04f, Paint.Align.CENTER, radius * 2f, accent);
            }
            if (peak != null) {
                // The peak mark is a short radial line from 97% to 106% of the radius, just
                // outside the arc.
                double peakAngle = Math.toRadians(150 + appearance.fraction(peak) * 240);
                paint.setColor(0xFFFFBD36); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke * 2f);
                canvas.drawLine(cx + (float) Math.cos(peakAngle) * radius * 0.97f, cy + (float) Math.sin(peakAngle) * radius * 0.97f, cx + (float) Math.cos(peakAngle) * radius * 1.06f, cy + (float) Math.sin(peakAngle) * radius * 1.06f, paint);
            }
            // Style 4 shows the sample as a thick filled arc from the start; other dial styles
            // draw a needle to 75% of the radius and a round hub.
            if (sample != null && appearance.style() == 4) { // Gefüllter Bogen statt Zeiger
                paint.setColor(appearance.scaleColor(sample)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke * 6f);
                canvas.drawArc(r, 150, (float) appearance.fraction(sample) * 240f, false, paint);
            } else if (sample != null) {
                double angle = Math.toRadians(150 + appearance.fraction(sample) * 240);
                paint.setColor(appearance.needleColor()); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke * 2f);
                canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * radius * 0.75f, cy + (float) Math.sin(angle) * radius * 0.75f, paint);
                paint.setStyle(Paint.Style.FILL); canvas.drawCircle(cx, cy, stroke * 2.5f, paint);
            }
        }
        // Peak line for the bar styles, placed with the same insets as their scales: 8% plus 84%
        // of the width for the slider, or 5% plus the inverted fraction of the 60% strip for style
        // 5.
        if (peak != null && (appearance.style() == 3 || appearance.style() == 6 || appearance.style() == 5)) { // Maximum bleibt auf der Skala nachvollziehbar
            paint.setColor(0xFFFFBD36); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke * 2f); float peakFraction = (float) appearance.fraction(peak);
            if (appearance.style() == 3 || appearance.style() == 6) {
                float x = b.left + w * (0.08f + peakFraction * 0.84f); canvas.drawLine(x, b.top + h * 0.24f, x, b.top + h * 0.50f, paint); } else { float y = b.top + h * (0.05f + (1f - peakFraction) * 0.60f); canvas.drawLine(b.left + w * 0.36f, y, b.left + w * 0.64f, y, paint); }
        }
    }

    /**
     * Sets all text attributes on the shared paint because earlier steps may have changed them.
     */
    private void scaleLabel(Canvas canvas, double value, float x, float y, Paint.Align align, float width, int color) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTextAlign(align); paint.setTextSize(width * 0.07f);
        // Whole numbers and magnitudes of 100 or more show no decimals; others get one, with the
        // German comma, e.g. 2.5 gives "2,5" and 150.4 gives "150".
        String label = String.format(Locale.GERMAN, Math.abs(value) >= 100 || value == Math.rint(value) ? "%.0f" : "%.1f", value);
        // Text wider than 20% of the given width is shrunk so it measures exactly that share.
        float textWidth = paint.measureText(label); if (textWidth > width * 0.2f) paint.setTextSize(paint.getTextSize() * width * 0.2f / textWidth);
        canvas.drawText(label, x, y, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    /**
     * Reported as translucent since the scale leaves parts of its bounds unpainted and alpha can
     * be changed.
     */
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
