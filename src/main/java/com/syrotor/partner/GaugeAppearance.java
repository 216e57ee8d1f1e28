/*
 * Holds how one gauge is drawn: scale range, label, colors, a warning threshold with an optional
 * reset side, and up to eight color zones. The shorter constructors fill in defaults down the
 * chain (no zones, warn above, red warning color, no delay, needle in the main color). The compact
 * constructor validates every value and makes all colors opaque. The query methods map a reading
 * to a needle fraction, a warning decision and a color.
 */
package com.syrotor.partner;

import java.util.Comparator;
import java.util.List;

record GaugeAppearance(int color, int style, String label, double low, double high, Double warning, List<Zone> zones, boolean warnBelow, Double reset, boolean pulse, int warningColor, long delayMillis, int needleColor) {
    GaugeAppearance(int color, int style, String label, double low, double high, Double warning) { this(color, style, label, low, high, warning, List.of(), false, null, false, 0xFFFF2020); }
    GaugeAppearance(int color, int style, String label, double low, double high, Double warning, List<Zone> zones, boolean warnBelow, Double reset, boolean pulse, int warningColor) { this(color, style, label, low, high, warning, zones, warnBelow, reset, pulse, warningColor, 0L); }
    GaugeAppearance(int color, int style, String label, double low, double high, Double warning, List<Zone> zones, boolean warnBelow, Double reset, boolean pulse, int warningColor, long delayMillis) {
        this(color, style, label, low, high, warning, zones, warnBelow, reset, pulse, warningColor, delayMillis, color);
    }

    GaugeAppearance {
        if (delayMillis < 0 || delayMillis > 10_000) throw new IllegalArgumentException("Warnverzögerung: 0 bis 10 Sekunden.");
        // The last check rejects ranges whose span overflows, such as -Double.MAX_VALUE to
        // Double.MAX_VALUE, because fraction divides by high - low.
        if (style < 0 || style > 6 || !Double.isFinite(low) || !Double.isFinite(high) || low >= high || !Double.isFinite(high - low)) throw new IllegalArgumentException("Skalenende muss größer als Skalenanfang sein.");
        if (warning != null && !Double.isFinite(warning)) throw new IllegalArgumentException("Warnschwelle muss eine gültige Zahl sein.");
        // The reset must lie strictly on the normal side: a warning at 100 that fires above it
        // allows a reset of 95 but not 100. A reset with no warning is rejected.
        if (reset != null && !validReset(warning, reset, warnBelow)) throw new IllegalArgumentException("Rücksetzschwelle muss auf der normalen Seite der Warnschwelle liegen.");
        zones = List.copyOf(zones);
        if (zones.size() > 8) throw new IllegalArgumentException("Maximal acht Farbbereiche pro Anzeige.");
        double previousEnd = low;
        // Overlap is checked on a sorted copy, so zones may come in any order and may touch (from
        // equal to the previous end). The stored list keeps the caller's order.
        for (Zone zone : zones.stream().sorted(Comparator.comparingDouble(Zone::from)).toList()) {
            if (zone.from() < previousEnd || zone.to() > high) throw new IllegalArgumentException("Farbbereiche müssen innerhalb der Skala liegen und dürfen sich nicht überlappen.");
            previousEnd = zone.to();
        }
        needleColor |= 0xFF000000;
        warningColor |= 0xFF000000;
        // Trimming comes before the length check, so surrounding spaces do not count toward the 48
        // characters. A null label fails here.
        label = label.trim();
        if (label.length() > 48) throw new IllegalArgumentException("Beschriftung: maximal 48 Zeichen.");
        color |= 0xFF000000;
    }

    /** Parses a six-digit hex color, with or without a leading #. */
    static int parseColor(String text) {
        String value = text.trim().replaceFirst("^#" , "");
        if (!value.matches("[0-9a-fA-F]{6}")) throw new IllegalArgumentException("Farbe als #RRGGBB eingeben.");
        // "#1a2B3c" yields 0xFF1A2B3C; the alpha byte is always set.
        return 0xFF000000 | Integer.parseInt(value, 16);
    }

    /** Light tone for dark gauge colors, dark tone for bright ones. */
    int surfaceColor() {
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        // Brightness weights the channels 299/587/114 per mille. Pure blue gives 29, which is
        // below 70, so it gets the light tone; pure red gives 76, so it gets the dark tone.
        return ((r * 299 + g * 587 + b * 114) / 1000) < 70 ? 0xFFEEEEEE : 0xFF090909;
    }

    /**
     * The result is clamped to 0..1: on a 0..200 scale, 50 gives 0.25 and 250 gives 1.
     */
    double fraction(double value) { return Math.max(0d, Math.min(1d, (value - low) / (high - low))); }
    boolean warns(double value) { return warning != null && Double.isFinite(value) && (warnBelow ? value <= warning : value >= warning); }

    int scaleColor(double value) { return zones.isEmpty() ? needleColor : zoneColor(value); }
    /**
     * Zones are tested in stored order and are half-open, except that the scale maximum belongs to
     * a zone ending exactly at high. A reading outside every zone uses the main color.
     */
    int zoneColor(double value) { for (Zone zone : zones) if (value >= zone.from() && (value < zone.to() || value == high && zone.to() == high)) return zone.at(value); return color; }

    private static boolean validReset(Double warning, double reset, boolean warnBelow) {
        return warning != null && Double.isFinite(reset) && (warnBelow ? reset > warning : reset < warning);
    }

    record Zone(double from, double to, int color, int endColor) {
        Zone(double from, double to, int color) { this(from, to, color, color); }
        Zone {
            if (!Double.isFinite(from) || !Double.isFinite(to) || from >= to) throw new IllegalArgumentException("Farbbereich: Ende muss größer als Anfang sein.");
            color |= 0xFF000000;
            endColor |= 0xFF000000;
        }
        /**
         * The gradient position is the clamped fraction within the zone: 25 in a 0..100 zone
         * passes 0.25.
         */
        int at(double value) { return GaugeZones.gradient(color, endColor, Math.max(0, Math.min(1, (value - from) / (to - from)))); }
    }
}
