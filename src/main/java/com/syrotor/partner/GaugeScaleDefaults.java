/*
 * Provides default dial ranges per measurement identifier and resolves a stored range against
 * them. saved replaces a range stored under an older schema when it still equals the old default.
 */
package com.syrotor.partner;

final class GaugeScaleDefaults {
    record Range(double low, double high) {}

    /**
     * Identifiers without their own case fall back by unit. The unit must be non-null, since
     * equals is called on it.
     */
    static Range forValue(int pid, String unit) {
        return switch (pid) {
            case 5 -> new Range(0, 130);
            case 6, 7, 8, 9 -> new Range(-30, 30);
            case 10 -> new Range(0, 1_000);
            case 11 -> new Range(0, 300);
            case 12 -> new Range(0, 8_000);
            case 13 -> new Range(0, 300);
            case 14 -> new Range(-20, 60);
            case 15 -> new Range(-20, 100);
            case 16 -> new Range(0, 300);
            case 31 -> new Range(0, 3_600);
            case 33, 49 -> new Range(0, 1_000);
            case 34 -> new Range(0, 6_000);
            case 35, 89 -> new Range(0, 250_000);
            case 45 -> new Range(-100, 100);
            case 48 -> new Range(0, 255);
            case 50, 84 -> new Range(-5_000, 5_000);
            case 51 -> new Range(60, 120);
            case 60, 61, 62, 63 -> new Range(0, 1_000);
            case 66 -> new Range(0, 18);
            case 67 -> new Range(0, 300);
            case 68 -> new Range(0.5, 1.5);
            case 70 -> new Range(-30, 60);
            case 77, 78 -> new Range(0, 6_000);
            case 80 -> new Range(0, 2_500);
            case 83 -> new Range(0, 150);
            case 92 -> new Range(0, 160);
            case 93 -> new Range(-30, 60);
            case 94 -> new Range(0, 100);
            case 97, 98, 142 -> new Range(-100, 130);
            case 99 -> new Range(0, 1_000);
            case 166 -> new Range(0, 300_000);
            // "°C" defaults to 0..150, "V" to 0..18, and any other unit to 0..100.
            default -> unit.equals("°C") ? new Range(0, 150)
                    : unit.equals("V") ? new Range(0, 18) : new Range(0, 100);
        };
    }

    static Range saved(int pid, String unit, double low, double high,
                       int schema, boolean scaleOptedOut) {
        Range defaults = forValue(pid, unit);
        // The migration applies only below schema 2 and only when the user has not opted out of
        // scale updates.
        if (schema < 2 && !scaleOptedOut) {
            // Ranges stored under an older schema that still match an old default get the current default
            Range previous = switch (pid) {
                case 15 -> new Range(-40, 100);
                case 35 -> new Range(0, 25_000);
                case 70 -> new Range(-40, 60);
                case 92 -> new Range(-40, 160);
                default -> unit.equals("°C") ? new Range(-40, 150) : new Range(0, 100);
            };
            boolean hadOldDefault = low == previous.low() && high == previous.high();
            // Identifiers 60–63 also treat −40..1000 as an old default.
            if (pid >= 60 && pid <= 63) hadOldDefault |= low == -40 && high == 1_000;
            // For example, identifier 15 stored as −40..100 under schema 1 becomes −20..100. Under
            // schema 2 or later it would stay −40..100.
            if (hadOldDefault) return defaults;
        }
        // Any other stored range is returned unchanged.
        return new Range(low, high);
    }
}
