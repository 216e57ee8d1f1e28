package com.syrotor.partner;

import java.util.ArrayList;
import java.util.List;

/** Pure paging and one-to-one replacement rules for the realtime Cockpit. */
final class GaugeDashboard {
    private GaugeDashboard() {}

    /** Only 2 and 4 are kept as stored page sizes; anything else means 6. */
    static int size(int stored) { return stored == 2 || stored == 4 ? stored : 6; }
    /** Two-item pages use one column in portrait; six-item pages use three columns in landscape. */
    static int columns(int itemCount, boolean landscape) {
        // The item count goes through the same mapping as a stored page size, so any count other
        // than 2 or 4 is treated as 6.
        int pageSize = size(itemCount);
        return landscape ? pageSize == 6 ? 3 : 2 : pageSize == 2 ? 1 : 2;
    }
    /**
     * This rounds up and never returns less than one page, even for an empty list. For example, 7
     * items at size 6 make 2 pages.
     */
    static int count(int itemCount, int pageSize) { return Math.max(1, (itemCount + size(pageSize) - 1) / size(pageSize)); }

    static <T> List<T> page(List<T> values, int rawIndex, int pageSize) {
        // Out-of-range indexes are clamped to the first or last page. An empty list yields an
        // empty page.
        int index = Math.max(0, Math.min(rawIndex, count(values.size(), pageSize) - 1));
        int start = index * size(pageSize);
        return new ArrayList<>(values.subList(start, Math.min(values.size(), start + size(pageSize))));
    }

    /** Moves a whole page of a loaded sequence; only the final incomplete page is fixed. */
    static <T> List<T> movePage(List<T> values, int from, int to, int pageSize) {
        int pages = count(values.size(), pageSize);
        if (from < 0 || to < 0 || from >= pages || to >= pages)
            throw new IllegalArgumentException("Ungültige Seite.");
        // With 7 items at size 4, moving page 0 to 1 is rejected. Moving a page onto itself is
        // always allowed.
        if (values.size() % size(pageSize) != 0 && (from == pages - 1 || to == pages - 1) && from != to)
            throw new IllegalArgumentException("Die unvollständige letzte Seite bleibt am Ende. "
                    + "Verschiebe ihre Anzeigen einzeln.");
        List<List<T>> groups = new ArrayList<>();
        for (int index = 0; index < pages; index++) groups.add(page(values, index, pageSize));
        // Removing first and then inserting at the target shifts the pages in between by one.
        groups.add(to, groups.remove(from));
        List<T> moved = new ArrayList<>();
        groups.forEach(moved::addAll);
        return moved;
    }

    static String pageName(String current) { return GaugeProfile.name(current); }

    /** Puts the replacement where the source was; fails if the source is gone or the replacement is already present. */
    static List<Integer> replaceSource(List<Integer> currentRoles, int removed, int added) {
        // Only the first occurrence of removed is replaced. The input list is left unchanged.
        int index = currentRoles.indexOf(removed);
        if (index < 0 || currentRoles.contains(added))
            throw new IllegalArgumentException("Die Auswahl wurde geändert. Bitte die Anzeige erneut auswählen.");
        List<Integer> roles = new ArrayList<>(currentRoles);
        roles.set(index, added);
        return roles;
    }
}
