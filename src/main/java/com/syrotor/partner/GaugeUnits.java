/*
 * Offers display units for a gauge's source unit and converts values only for showing them.
 * choices lists the alternatives with the source unit first, selected picks one by label, and
 * appearance rewrites every threshold of a GaugeAppearance through a caller-supplied conversion so
 * that limits and zones match the displayed unit.
 */
package com.syrotor.partner;

import java.util.List;
import java.util.Locale;
import java.util.function.DoubleUnaryOperator;
import java.util.stream.Collectors;

/** Darstellungseinheiten ändern nur die Anzeige; CAN-Werte bleiben in ihrer Quelleinheit. */
final class GaugeUnits {
    private GaugeUnits() { }

    private static Unit unit(String label, double factor, int decimals) {
        return new Unit(label, factor, 0d, decimals);
    }

    /**
     * Converts linearly as display = source · factor + offset, and source inverts it; for °F, 100
     * °C gives 100 · 1.8 + 32 = 212.
     */
    record Unit(String label, double factor, double offset, int decimals) {
        double display(double source) { return source * factor + offset; }
        double source(double display) { return (display - offset) / factor; }
        /**
         * Locale.GERMAN formats with a comma as the decimal separator, and the pattern is built
         * from decimals, for example "%.1f".
         */
        String format(double source) { return String.format(Locale.GERMAN, "%." + decimals + "f", display(source)); }
    }

    static List<Unit> choices(String source, int decimals) {
        // Only the source unit itself uses the requested precision, clamped to 0..3 (5 becomes 3,
        // -1 becomes 0); the other units carry their own fixed decimals.
        int precision = Math.max(0, Math.min(3, decimals));
        return switch (source) {
            case "km/h" -> List.of(unit("km/h", 1, precision), unit("mph", 0.621371192237334, 0));
            case "°C" -> List.of(unit("°C", 1, precision), new Unit("°F", 1.8, 32, precision));
            case "kPa" -> List.of(unit("kPa", 1, precision), unit("bar", 0.01, 2),
                unit("mbar", 10, 0), unit("psi", 0.1450377377302168, 1));
            case "Pa" -> List.of(unit("Pa", 1, precision), unit("kPa", 0.001, 2), unit("bar", 0.00001, 3),
                unit("mbar", 0.01, 2), unit("psi", 0.00014503773773021683, 3));
            case "km" -> List.of(unit("km", 1, precision), unit("mi", 0.621371192237334, Math.max(1, precision)));
            case "s" -> List.of(unit("s", 1, precision), unit("min", 1 / 60d, 1), unit("h", 1 / 3600d, 2));
            case "min" -> List.of(unit("min", 1, precision), unit("h", 1 / 60d, 2));
            case "g/s" -> List.of(unit("g/s", 1, precision), unit("kg/h", 3.6, 1), unit("lb/min", 0.13227735731092655, 2));
            case "l/h" -> List.of(unit("l/h", 1, precision), unit("US gal/h", 0.26417205235814845, 2));
            case "Nm" -> List.of(unit("Nm", 1, precision), unit("lb·ft", 0.7375621492772656, 0));
            // This source has a single choice, so the label changes to "rpm" while the factor
            // stays 1.
            case "1/min" -> List.of(unit("rpm", 1, precision));
            // An unknown source unit passes through unchanged as the only choice.
            default -> List.of(unit(source, 1, precision));
        };
    }

    /**
     * An unknown or null requested label falls back to the first entry, which is always the source
     * unit, so a stored label from another source unit resolves safely.
     */
    static Unit selected(String source, int decimals, String requestedLabel) {
        List<Unit> options = choices(source, decimals);
        return options.stream()
            .filter(unit -> unit.label.equals(requestedLabel))
            .findFirst()
            .orElse(options.get(0));
    }

    /**
     * Colours, style, flags, delay and the warning direction are copied as is, while low, high,
     * warning, reset and each zone edge go through conversion; a null warning or reset stays null.
     */
    static GaugeAppearance appearance(GaugeAppearance gauge, DoubleUnaryOperator conversion) {
        return new GaugeAppearance(gauge.color(), gauge.style(), gauge.label(),
            conversion.applyAsDouble(gauge.low()), conversion.applyAsDouble(gauge.high()),
            gauge.warning() == null ? null : conversion.applyAsDouble(gauge.warning()),
            gauge.zones().stream().map(zone -> new GaugeAppearance.Zone(
                conversion.applyAsDouble(zone.from()), conversion.applyAsDouble(zone.to()),
                zone.color(), zone.endColor())).collect(Collectors.toList()), gauge.warnBelow(),
            gauge.reset() == null ? null : conversion.applyAsDouble(gauge.reset()), gauge.pulse(),
            gauge.warningColor(), gauge.delayMillis(), gauge.needleColor());
    }
}
