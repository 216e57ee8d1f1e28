/*
 * Rebuilds a user's PID order from comma-separated text, limited to the current selection, and
 * moves one PID into another's slot, returning the order as text.
 */
package com.syrotor.partner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringJoiner;

/** Stellt die individuelle Darstellungsreihenfolge toleranzfähig wieder her. */
final class MeasurementOrder {
    /**
     * Entries that parse and are selected come first, each once; the remaining selected PIDs
     * follow in the collection's order. Selected [5, 12, 13] with text "13,x,99,5,13" gives [13,
     * 5, 12].
     */
    static List<Integer> arrange(final Collection<Integer> selected, final String orderText) {
        final var order = new LinkedHashSet<Integer>();
        for (final var item : orderText.split(",")) {
            try {
                final int pid = Integer.parseInt(item);
                if (selected.contains(pid)) order.add(pid);
            } catch (final NumberFormatException ignored) {
                // Ungültige Einträge werden übersprungen.
            }
        }
        order.addAll(selected);
        return new ArrayList<>(order);
    }

    /**
     * Removes the source and reinserts it at the target's old index. From [13, 5, 12], moving 13
     * onto 12 gives "5,12,13", and moving 12 onto 13 gives "12,13,5".
     */
    static String move(final Collection<Integer> selected, final String orderText, final int sourcePid, final int targetPid) {
        final List<Integer> order = arrange(selected, orderText);
        if (!order.contains(sourcePid) || !order.contains(targetPid) || sourcePid == targetPid) return encode(order);
        final int targetIndex = order.indexOf(targetPid);
        order.remove(Integer.valueOf(sourcePid));
        order.add(targetIndex, sourcePid);
        return encode(order);
    }

    static String encode(final Collection<Integer> order) {
        final var result = new StringJoiner(",");
        order.forEach(pid -> result.add(Integer.toString(pid)));
        return result.toString();
    }
}
