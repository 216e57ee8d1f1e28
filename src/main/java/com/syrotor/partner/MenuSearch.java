package com.syrotor.partner;

import java.util.Locale;

/** Word search over the texts of a menu entry. */
final class MenuSearch {
    private MenuSearch() {}

    /** True when every word of the query occurs, ignoring case, in one of the fields. */
    static boolean matches(String query, String... fields) {
        if (query == null || query.isBlank()) return true;
        for (String word : query.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            boolean found = false;
            for (String field : fields) {
                if (field != null && field.toLowerCase(Locale.ROOT).contains(word)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }
}
