/*
 * Tracks, per PID, the smallest and largest finite value sampled, and gives null for a PID never
 * sampled. Every method holds the instance lock, so readers on other threads always see whole
 * updates.
 */
package com.syrotor.partner;

import java.util.HashMap;
import java.util.Map;

/** Speichert Minimum und Maximum der tatsächlich vom Auto gelieferten Messwerte. */
final class MeasurementExtrema {
    record Range(double min, double max) {}

    private final Map<Integer, Range> values = new HashMap<>();

    /**
     * Non-finite values are ignored; samples of 3000 then 800 give Range(800, 3000).
     */
    synchronized void sample(final int pid, final double value) {
        if (!Double.isFinite(value)) return;
        final var previous = values.get(pid);
        values.put(pid, previous == null
            ? new Range(value, value)
            : new Range(Math.min(previous.min(), value), Math.max(previous.max(), value)));
    }

    synchronized Range range(final int pid) {
        return values.get(pid);
    }

    synchronized void reset() {
        values.clear();
    }
}
