/*
 * Decides whether a gauge is in warning with an onset delay and hysteresis, using only the
 * timestamps supplied. A value must keep triggering warns for delayMillis before the warning
 * switches on, and it switches off only once the value crosses back past the reset boundary. A
 * null or non-finite value, a missing threshold, or a gap of more than three seconds between
 * updates clears everything.
 */
package com.syrotor.partner;

/** Von Aktualisierungsrate und Bildschirm unabhängige Warnlogik für Dashboards. */
final class GaugeWarningState {
    private boolean active;
    /**
     * -1 marks "no pending warning" and "no sample yet"; real timestamps are non-negative.
     */
    private long pendingSince = -1;
    private long lastSample = -1;

    boolean update(GaugeAppearance gauge, Double value) {
        return update(gauge, value, System.nanoTime() / 1_000_000L);
    }

    boolean update(GaugeAppearance gauge, Double value, long now) {
        if (lastSample >= 0 && (now < lastSample || now - lastSample > 3_000L)) {
            // Nach Pause oder Zeitsprung muss die Warnzeit neu beginnen.
            active = false;
            pendingSince = -1;
        }
        lastSample = now;
        if (value == null || !Double.isFinite(value) || gauge.warning() == null) {
            pendingSince = -1;
            active = false;
            return false;
        }
        if (!active) {
            if (!gauge.warns(value)) pendingSince = -1;
            else {
                if (pendingSince < 0) pendingSince = now;
                // With delayMillis 500, a first triggering value at t = 1000 sets pendingSince =
                // 1000 and returns false; a still-triggering value at t = 1500 returns true.
                active = now - pendingSince >= gauge.delayMillis();
            }
        } else {
            // Ohne eigene Reset-Grenze gilt die Warnschwelle als Rücksetzpunkt.
            double boundary = gauge.reset() == null ? gauge.warning() : gauge.reset();
            // Hysteresis: with warning 100, reset 90 and warnBelow false, the warning stays on at
            // 95 and ends only when the value drops below 90.
            if (gauge.warnBelow() ? value > boundary : value < boundary) {
                active = false;
                pendingSince = -1;
            }
        }
        return active;
    }
}
