/*
 * Turns a gauge's value range into dial ticks and maps a speed to a position on the dial. The
 * speed layouts apply only when the identifier is 13 and the range is exactly 0 to 300. Any other
 * range is spaced evenly by create. A Tick marks a value and whether it is major.
 */
package com.syrotor.partner;

import java.util.ArrayList;
import java.util.List;

final class GaugeDialTicks {
    record Tick(double value, boolean major) {}
    static boolean audiSpeed(double min, double max, int pid) { return pid == 13 && min == 0 && max == 300; }
    /**
     * Maps 0–100 onto the first half of the dial and 100–300 onto the second half. For example,
     * 200 gives (200−100)/400+0.5 = 0.75. The result is clamped to 0..1.
     */
    static double audiFraction(double speed) { return Math.max(0, Math.min(1, speed <= 100 ? speed / 200 : (speed - 100) / 400 + 0.5)); }
    /**
     * Every value up to 100 gets a label. Above 100, only values a whole multiple of 40 past 100
     * do, such as 140, 180, 220, 260 and 300, within a 1e-7 tolerance.
     */
    static boolean audiSpeedLabel(double kmh) { return kmh <= 100 || Math.abs((kmh - 100) / 40 - Math.rint((kmh - 100) / 40)) < 1e-7; }

    static boolean angularSpeed(double min, double max, int pid) {
        return pid == 13 && min == 0 && max == 300;
    }

    static double angularFraction(double speed) {
        // There are three linear pieces: 0–30 fills the first quarter, 30–160 the middle half and
        // 160–300 the last quarter. For example, 160 gives 0.75 and 300 gives 1.0.
        double fraction = speed <= 30 ? speed / 120
                : speed <= 160 ? .25 + (speed - 30) / 260
                : .75 + (speed - 160) / 560;
        return Math.max(0, Math.min(1, fraction));
    }

    static List<Tick> angular(double min, double max, int pid) {
        // For a non-speed range, identifier 13 is passed on as -1 so that create divides the span
        // by 8 rather than 15.
        if (!angularSpeed(min, max, pid)) return create(min, max, pid == 13 ? -1 : pid);
        var values = new double[]{0, 10, 30, 50, 70, 90, 120, 160, 200, 260, 300};
        var ticks = new ArrayList<Tick>();
        for (int i = 0; i < values.length; i++) {
            ticks.add(new Tick(values[i], true));
            // Four evenly spaced minor ticks follow each listed value except the last. This yields
            // 11 major and 40 minor ticks.
            if (i + 1 < values.length) for (int part = 1; part < 5; part++)
                ticks.add(new Tick(values[i] + (values[i + 1] - values[i]) * part / 5, false));
        }
        return List.copyOf(ticks);
    }

    static List<Tick> create(double min, double max, int pid) {
        // The major step is the span divided by 15 (identifier 13) or 8, rounded up to 1, 2, 5 or
        // 10 times a power of ten. For example, 0..130 gives 16.25, a scale of 10 and a major step
        // of 20, so the minor step is 4.
        double target = (max - min) / (pid == 13 ? 15 : 8);
        double scale = Math.pow(10, Math.floor(Math.log10(target)));
        double fraction = target / scale;
        double major = (fraction > 5 ? 10 : fraction > 2 ? 5 : fraction > 1 ? 2 : 1) * scale;
        double minor = major / 5;
        var ticks = new ArrayList<Tick>();
        ticks.add(new Tick(min, true));
        for (int i = 1; i < 200; i++) {
            // Steps through multiples of the minor spacing from just below min. The tolerances
            // skip values that equal either end, and the loop is capped at 199 steps.
            double value = (Math.floor(min / minor) + i) * minor;
            if (value >= max - minor * 1e-6) break;
            if (value > min + minor * 1e-6) {
                // A multiple of the major step counts as major only when it is at least 0.6 of a
                // step from both ends. For 0..130, 120 lies 10 from the end, under 12, so it stays
                // minor.
                ticks.add(new Tick(value, Math.abs(value / major - Math.rint(value / major)) < 1e-6
                        && value - min >= major * .6 && max - value >= major * .6));
            }
        }
        ticks.add(new Tick(max, true));
        return List.copyOf(ticks);
    }
}
