/*
 * Selects which stored gauge settings belong to a saved profile and validates profile names.
 * capture filters a settings map through includes and keeps only simple value types.
 */
package com.syrotor.partner;

import java.util.LinkedHashMap;
import java.util.Map;

final class GaugeProfile {
    private GaugeProfile() {}

    static boolean includes(String key) {
        // Recognised keys are exact names plus two patterns. Page names look like
        // gauge_page_name_2. Per-gauge keys look like gauge_13, gauge_red_13 or
        // gauge_round_13_low.
        return key.equals("selected_measurements")
                || key.equals("gauge_order")
                || key.equals("gauge_surface")
                || key.equals("gauge_brand_anchors")
                || key.equals("gauge_brand_layout")
                || key.equals("gauge_board_mode")
                || key.equals("gauge_page_size")
                || key.equals("gauge_history_seconds")
                || key.equals("gauge_peak_marker")
                || key.matches("gauge_page_name_[0-9]+")
                || key.equals("gauge_extrema")
                || key.equals("gauge_keep_awake")
                || key.matches("gauge_(?:red_|round_)?[0-9]+(?:_[a-z_]+)?");
    }

    static Map<String, Object> capture(Map<String, ?> source) {
        var result = new LinkedHashMap<String, Object>();
        source.forEach((key, value) -> {
            // Only String, Integer and Boolean values are copied. Entries of other types, even
            // with included keys, are dropped. The LinkedHashMap keeps the source's iteration
            // order.
            if (includes(key) && (value instanceof String || value instanceof Integer || value instanceof Boolean)) {
                result.put(key, value);
            }
        });
        return result;
    }

    static String name(String input) {
        // The name is trimmed before checking. It must then have 1 to 32 characters and contain no
        // control characters, otherwise an IllegalArgumentException is thrown.
        String result = input.trim();
        if (result.isEmpty()
                || result.length() > 32
                || result.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Bitte einen Profilnamen mit 1 bis 32 Zeichen eingeben.");
        }
        return result;
    }
}
