package com.syrotor.partner;

import java.util.List;

/** Live PID set and gauge mapping for the Golf 4 TDI profile. */
final class Golf4TdiProfile {
    static final String ID = "golf4_tdi";
    static final String NAME = "Golf 4 TDI";

    /**
     * Order matters: matches compares position by position.
     */
    static final List<Integer> LIVE_PIDS = List.of(0x0B, 0x10, 0x04, 0x11, 0x0F);

    private Golf4TdiProfile() {}

    /** True only for exactly the live PIDs in this order. */
    static boolean matches(List<SuiteMeasurements.Value> values) {
        if (values.size() != LIVE_PIDS.size()) return false;
        for (int index = 0; index < values.size(); index++) {
            if (values.get(index).pid() != LIVE_PIDS.get(index)) return false;
        }
        return true;
    }

    /** Maps a value onto the cockpit gauge's 270-degree scale. */
    static float needleAngle(double value, double minimum, double maximum) {
        // A non-finite value or an empty range parks the needle at the minimum.
        if (!Double.isFinite(value) || maximum <= minimum) return 135f;
        // Out-of-range values clamp to the ends. 125 on 0 to 250 gives ratio 0.5, so 270°.
        double ratio = Math.max(0, Math.min(1, (value - minimum) / (maximum - minimum)));
        return (float) (135 + 270 * ratio);
    }
}
