/*
 * Keeps the user's measurement selection as comma-separated PID text and splits it into pages of
 * six. decode and encode convert between text and PIDs and drop any PID with no entry in
 * SuiteMeasurements.VALUES. selected, active and activePage return values in VALUES order, not in
 * the saved order; active and activePage also require each value's PID to appear in the supported
 * collection. page and count handle paging for any list.
 */
package com.syrotor.partner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

/** Zentrale Größe und Reihenfolge der dauerhaft über mehrere Seiten geführten Messauswahl. */
final class MeasurementPages {
    static final int PAGE_SIZE = 6;
    static final Set<Integer> DEFAULT_PIDS = Set.of(0x0C, 0x0D, 0x05, 0x0F, 0x04, 0x42);

    /**
     * Unparsable entries are skipped and duplicates are kept once. Null text, or text with no
     * known PID, falls back to DEFAULT_PIDS, so the result is never empty.
     */
    static LinkedHashSet<Integer> decode(final String savedPids) {
        final var selected = new LinkedHashSet<Integer>();
        if (savedPids != null) {
            for (final String value : savedPids.split(",")) {
                try {
                    selected.add(Integer.parseInt(value));
                } catch (final NumberFormatException ignored) {
                    // Ungültige Einträge werden übersprungen.
                }
            }
        }
        selected.removeIf(pid -> Arrays.stream(SuiteMeasurements.VALUES).noneMatch(value -> value.pid() == pid));
        if (selected.isEmpty()) selected.addAll(DEFAULT_PIDS);
        return selected;
    }

    /**
     * Output follows VALUES order and skips PIDs not in VALUES, so encoding a decoded text may
     * reorder it.
     */
    static String encode(final Collection<Integer> selectedPids) {
        final var result = new StringJoiner(",");
        for (final var value : SuiteMeasurements.VALUES) {
            if (selectedPids.contains(value.pid())) result.add(Integer.toString(value.pid()));
        }
        return result.toString();
    }

    static List<SuiteMeasurements.Value> selected(final Collection<Integer> selectedPids) {
        final var result = new ArrayList<SuiteMeasurements.Value>();
        for (final var value : SuiteMeasurements.VALUES) {
            if (selectedPids.contains(value.pid())) result.add(value);
        }
        return result;
    }

    static List<SuiteMeasurements.Value> active(
        final Collection<Integer> selectedPids,
        final Collection<SuiteMeasurements.Value> supported
    ) {
        final var supportedPids = new HashSet<Integer>();
        for (final var value : supported) supportedPids.add(value.pid());

        final var result = new ArrayList<SuiteMeasurements.Value>();
        for (final var value : SuiteMeasurements.VALUES) {
            if (selectedPids.contains(value.pid()) && supportedPids.contains(value.pid())) result.add(value);
        }
        return result;
    }

    /**
     * Ordnet die unterstützten Werte nach der bevorzugten Reihenfolge und hängt
     * die übrigen unterstützten Werte danach an.
     */
    static List<SuiteMeasurements.Value> supportedOrder(
        final List<SuiteMeasurements.Value> preferred,
        final Collection<SuiteMeasurements.Value> supported
    ) {
        final var available = new LinkedHashMap<Integer, SuiteMeasurements.Value>();
        for (final var value : supported) available.put(value.pid(), value);
        final var ordered = new LinkedHashMap<Integer, SuiteMeasurements.Value>();
        // Supported values whose PIDs are preferred come first, in preferred order, then the other
        // supported values in their own order; preferred [B, A] with supported [A, C, B] gives [B,
        // A, C].
        for (final var value : preferred) {
            final var match = available.get(value.pid());
            if (match != null) ordered.put(value.pid(), match);
        }
        for (final var value : supported) ordered.putIfAbsent(value.pid(), value);
        return List.copyOf(ordered.values());
    }

    static List<SuiteMeasurements.Value> activePage(
        final Collection<Integer> selectedPids,
        final Collection<SuiteMeasurements.Value> supported,
        final int requestedPage
    ) {
        final var supportedPids = new HashSet<Integer>();
        for (final var value : supported) supportedPids.add(value.pid());

        // Erst die Seite aus der gesamten Auswahl bilden, dann nicht unterstützte Werte entfernen.
        final List<SuiteMeasurements.Value> visible = page(selected(selectedPids), requestedPage);
        // Because paging happens before filtering, with 12 selected values page 1 always covers
        // entries 7 to 12, and shows fewer than six when some of them are unsupported.
        visible.removeIf(value -> !supportedPids.contains(value.pid()));
        return visible;
    }

    static int count(final int selectedCount) {
        // Ceiling division with at least one page: 13 gives (13+5)/6 = 3, and 0 gives 1.
        return Math.max(1, (selectedCount + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /**
     * Clamps requestedPage into range: with 8 values, page 5 becomes page 1 and covers indices 6
     * and 7, and a negative page becomes 0. The result is a subList view of values, so removals
     * through it, such as activePage's removeIf, also change values.
     */
    static <T> List<T> page(final List<T> values, final int requestedPage) {
        if (values.isEmpty()) return Collections.emptyList();
        final int page = Math.max(0, Math.min(requestedPage, count(values.size()) - 1));
        final int start = page * PAGE_SIZE;
        return values.subList(start, Math.min(values.size(), start + PAGE_SIZE));
    }
}
