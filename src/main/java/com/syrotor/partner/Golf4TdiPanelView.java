/*
 * Draws a cockpit bitmap scaled to fit the view, then overlays needles and text readouts for five
 * PID values read from two maps owned by the caller. update stores the connection state and a copy
 * of the supported PIDs, then requests a redraw. onDraw picks the portrait or landscape plate by
 * aspect ratio, reads each PID through fresh, and passes the results to the matching layout
 * method. A null value hides its needle and shows a dimmed dash instead of a number. The maps are
 * kept by reference and read on every draw, so the caller's writes appear at the next invalidate.
 */
package com.syrotor.partner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Golf4TdiPanelView extends View {
    /**
     * A sample older than this counts as absent: sampled at 100000 ms, it shows until now is
     * 114999 and is blank from 115000.
     */
    private static final long FRESH_MS = 15_000L;
    private static final int BLUE = 0xFF7EACFF;
    private static final int DIM_BLUE = 0xFF6681BA;
    private final Bitmap landscapePlate;
    private final Bitmap portraitPlate;
    private final Paint platePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pointer = new Path();
    /**
     * Both maps are keyed by PID, and fresh needs an entry in each; they are read here, never
     * written.
     */
    private final Map<Integer, Double> samples;
    private final Map<Integer, Long> sampledAt;
    private boolean connected;
    /**
     * Starts empty, so fresh returns null for every PID until the first update.
     */
    private Set<Integer> supported = Set.of();

    Golf4TdiPanelView(Context context, Map<Integer, Double> samples, Map<Integer, Long> sampledAt) {
        super(context);
        this.samples = samples;
        this.sampledAt = sampledAt;
        // If decoding yields null, onDraw paints only the black background in that orientation.
        landscapePlate = BitmapFactory.decodeResource(getResources(), R.drawable.golf4_tdi_panel);
        portraitPlate = BitmapFactory.decodeResource(getResources(), R.drawable.golf4_tdi_panel_portrait);
        setContentDescription("Golf 4 TDI Cockpit. Saugrohrdruck, Luftmasse, Motorlast, Drosselklappe und Ansauglufttemperatur.");
    }

    void update(boolean connected, Set<Integer> supported) {
        this.connected = connected;
        // A snapshot, so the caller's later changes to its set take effect only at the next
        // update.
        this.supported = Set.copyOf(supported);
        invalidate();
    }

    // Value of a PID only while connected, supported and sampled within FRESH_MS.
    private Double fresh(int pid, long now) {
        Long at = sampledAt.get(pid);
        Double value = samples.get(pid);
        // A timestamp in the future (now < at) is also rejected, as are NaN and infinite values.
        return connected && supported.contains(pid) && at != null
                && now >= at && now - at < FRESH_MS
                && value != null && Double.isFinite(value) ? value : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        // A square view counts as landscape.
        boolean portrait = getHeight() > getWidth();
        Bitmap plate = portrait ? portraitPlate : landscapePlate;
        if (plate == null) return;
        // The smaller ratio makes the whole plate fit: a 1000x500 plate in a 2000x1500 view gets
        // min(2.0, 3.0) = 2.0, so it is drawn 2000x1000 and shifted 250 px down.
        float scale = Math.min((float) getWidth() / plate.getWidth(),
                (float) getHeight() / plate.getHeight());
        // A view with no size yet gives scale 0; returning here happens before save, so nothing
        // needs restoring.
        if (scale <= 0) return;
        int checkpoint = canvas.save();
        canvas.translate((getWidth() - plate.getWidth() * scale) / 2f,
                (getHeight() - plate.getHeight() * scale) / 2f);
        // From here on, coordinates are plate pixels, which is why the layout methods use fixed
        // numbers.
        canvas.scale(scale, scale);
        canvas.drawBitmap(plate, 0, 0, platePaint);

        // One timestamp for all five reads, so they are judged at the same instant.
        long now = System.currentTimeMillis();
        // These decimal PIDs are the same as 0x0B, 0x10, 0x04, 0x11 and 0x0F in
        // Golf4TdiProfile.LIVE_PIDS.
        Double manifold = fresh(11, now);
        Double airMass = fresh(16, now);
        Double load = fresh(4, now);
        Double throttle = fresh(17, now);
        Double airTemperature = fresh(15, now);

        if (portrait) {
            drawPortrait(canvas, manifold, airMass, load, throttle, airTemperature);
        } else {
            drawLandscape(canvas, manifold, airMass, load, throttle, airTemperature);
        }
        canvas.restoreToCount(checkpoint);
    }

    /**
     * Needles are drawn first so the readouts lie on top; scales are 0–250, 0–160 and 0–100 for
     * the two small dials.
     */
    private void drawLandscape(Canvas canvas, Double manifold, Double airMass, Double load,
                               Double throttle, Double airTemperature) {
        needle(canvas, 412, 445, 245, 11, manifold, 0, 250);
        needle(canvas, 1360, 445, 245, 11, airMass, 0, 160);
        needle(canvas, 780, 206, 68, 5, load, 0, 100);
        needle(canvas, 988, 206, 68, 5, throttle, 0, 100);

        // Locale.GERMAN uses a comma as the decimal separator, so %.1f turns 12.34 into "12,3";
        // %.0f rounds 99.6 to "100".
        readout(canvas, 411, 669, manifold == null ? "—"
                : String.format(Locale.GERMAN, "%.0f", manifold), 52);
        readout(canvas, 1360, 669, airMass == null ? "—"
                : String.format(Locale.GERMAN, "%.1f", airMass), 52);
        readout(canvas, 780, 258, load == null ? "—"
                : String.format(Locale.GERMAN, "%.0f%%", load), 30);
        readout(canvas, 988, 258, throttle == null ? "—"
                : String.format(Locale.GERMAN, "%.0f%%", throttle), 30);
        readout(canvas, 886, 539, airTemperature == null ? "—"
                : String.format(Locale.GERMAN, "%.0f °C", airTemperature), 43);
        // This readout always shows the dimmed dash.
        readout(canvas, 886, 652, "—", 39);
    }

    /**
     * The scale numbers and gauge names are drawn as text here; the connection state appears at
     * the bottom label.
     */
    private void drawPortrait(Canvas canvas, Double manifold, Double airMass, Double load,
                              Double throttle, Double airTemperature) {
        readout(canvas, 270, 258, "125", 29);
        readout(canvas, 116, 484, "0", 27);
        readout(canvas, 423, 484, "250", 27);
        readout(canvas, 754, 258, "80", 29);
        readout(canvas, 601, 484, "0", 27);
        readout(canvas, 907, 484, "160", 27);
        label(canvas, 270, 469, "SAUGROHRDRUCK", 27);
        label(canvas, 270, 493, "kPa · absolut", 22);
        label(canvas, 754, 469, "LUFTMASSE", 29);
        label(canvas, 754, 493, "g/s", 23);
        label(canvas, 323, 777, "MOTORLAST", 25);
        label(canvas, 323, 814, "%", 25);
        label(canvas, 703, 777, "DROSSEL", 25);
        label(canvas, 703, 814, "%", 25);

        needle(canvas, 270, 391, 160, 7, manifold, 0, 250);
        needle(canvas, 754, 391, 160, 7, airMass, 0, 160);
        needle(canvas, 323, 802, 103, 6, load, 0, 100);
        needle(canvas, 703, 802, 103, 6, throttle, 0, 100);

        readout(canvas, 270, 555, manifold == null ? "—"
                : String.format(Locale.GERMAN, "%.0f", manifold), 47);
        readout(canvas, 754, 555, airMass == null ? "—"
                : String.format(Locale.GERMAN, "%.1f", airMass), 47);
        readout(canvas, 323, 914, load == null ? "—"
                : String.format(Locale.GERMAN, "%.0f", load), 39);
        readout(canvas, 703, 914, throttle == null ? "—"
                : String.format(Locale.GERMAN, "%.0f", throttle), 39);
        label(canvas, 512, 1090, connected ? "GOLF 4 TDI · LIVE" : "GOLF 4 TDI · GETRENNT", 31);
        label(canvas, 512, 1179, "ANSAUGLUFT", 35);
        readout(canvas, 512, 1265, airTemperature == null ? "—"
                : String.format(Locale.GERMAN, "%.0f °C", airTemperature), 72);
    }

    /**
     * reset clears whatever the previous draw left on the shared paint, including text size and
     * alignment.
     */
    private void label(Canvas canvas, float x, float y, String text, float textSize) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        paint.setTextSize(textSize);
        paint.setColor(BLUE);
        canvas.drawText(text, x, y, paint);
    }

    private void readout(Canvas canvas, float x, float y, String text, float textSize) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        paint.setTextSize(textSize);
        // A readout is dimmed only when its text is exactly the placeholder dash.
        paint.setColor("—".equals(text) ? DIM_BLUE : BLUE);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * The angle is 135° plus 270° times the clamped ratio; with y pointing down, 125 on a 0–250
     * scale gives 270°, so the needle points straight up.
     */
    private void needle(Canvas canvas, float x, float y, float length, float width,
                        Double value, double min, double max) {
        if (value == null) return;
        double angle = Math.toRadians(Golf4TdiProfile.needleAngle(value, min, max));
        float dx = (float) Math.cos(angle);
        float dy = (float) Math.sin(angle);
        float tail = 26;
        pointer.reset();
        // A triangle: the base sits 26 px behind the pivot, offset by half the width on each side
        // along the perpendicular (-dy, dx), and the tip lies length px ahead.
        pointer.moveTo(x - dx * tail - dy * width * .5f, y - dy * tail + dx * width * .5f);
        pointer.lineTo(x + dx * length, y + dy * length);
        pointer.lineTo(x - dx * tail + dy * width * .5f, y - dy * tail - dx * width * .5f);
        pointer.close();
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF3D0717);
        canvas.drawPath(pointer, paint);
        // The gradient runs from the tail base to the tip and is clamped beyond those points.
        paint.setShader(new LinearGradient(x - dx * tail, y - dy * tail, x + dx * length,
                y + dy * length, 0xFFA41130, 0xFFFF3257, Shader.TileMode.CLAMP));
        canvas.drawPath(pointer, paint);
        // The shader is cleared so the hub circles take the plain colours set below.
        paint.setShader(null);
        paint.setColor(0xFF10131B);
        // The hub radius is 1.9 times the needle width, with a smaller disc shifted 2 px up and
        // left.
        canvas.drawCircle(x, y, width * 1.9f, paint);
        paint.setColor(0xFF414755);
        canvas.drawCircle(x - 2, y - 2, width * .75f, paint);
    }
}
