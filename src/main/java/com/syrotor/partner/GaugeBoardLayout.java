/*
 * Assigns grid cells to tiles one or two columns wide and one or two rows high. pack first puts
 * each tile with a usable preferred column into row 0, in list order, and skips any that would
 * collide with earlier ones. It then places the remaining tiles in reading order, each at the
 * first slot where all covered cells are free. Occupied cells are tracked as row * columns +
 * column, and the returned list runs parallel to spans.
 */
package com.syrotor.partner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Packs one- and two-column gauge tiles into a grid: preferred columns first, otherwise the first free slot. */
final class GaugeBoardLayout {
    record Span(int width, int height) {
        Span { if (width < 1 || width > 2 || height < 1 || height > 2) throw new IllegalArgumentException("Kachelgröße"); }
    }

    record Cell(int column, int row, int width, int height) {}

    static List<Cell> pack(List<Span> spans, int columns) { return pack(spans, columns, Map.of()); }

    static List<Cell> pack(List<Span> spans, int columns, Map<Integer, Integer> preferredColumns) {
        // With at least two columns every span fits in an empty row, so the search below always
        // ends.
        if (columns < 2) throw new IllegalArgumentException("Spalten");
        var cells = new ArrayList<Cell>(Collections.nCopies(spans.size(), null));
        Set<Integer> occupied = new HashSet<>();
        // Keep all conflict-free preferred columns in the top row first,
        // then fill only the remaining blank slots.
        for (int index = 0; index < spans.size(); index++) {
            Integer column = preferredColumns.get(index); var span = spans.get(index);
            // Keys of preferredColumns are indexes into spans. A preference that runs past the
            // right edge is ignored, and that tile is placed in the second pass.
            if (column == null || column < 0 || column + span.width() > columns) continue;
            boolean free = true;
            for (int r = 0; r < span.height(); r++) for (int c = 0; c < span.width(); c++)
                if (occupied.contains((r) * columns + column + c)) free = false;
            if (!free) continue;
            cells.set(index, new Cell(column, 0, span.width(), span.height()));
            for (int r = 0; r < span.height(); r++) for (int c = 0; c < span.width(); c++)
                occupied.add(r * columns + column + c);
        }
        for (int index = 0; index < spans.size(); index++) {
            if (cells.get(index) != null) continue;
            var span = spans.get(index);
            boolean placed = false;
            // With two columns, spans 2x1, 1x1, 1x1 and no preferences, the cells are (0,0), (0,1)
            // and (1,1).
            for (int row = 0; !placed; row++) {
                for (int column = 0; column + span.width() <= columns; column++) {
                    boolean free = true;
                    for (int r = 0; r < span.height(); r++) for (int c = 0; c < span.width(); c++)
                        if (occupied.contains((row + r) * columns + column + c)) free = false;
                    if (!free) continue;
                    cells.set(index, new Cell(column, row, span.width(), span.height()));
                    for (int r = 0; r < span.height(); r++) for (int c = 0; c < span.width(); c++) occupied.add((row + r) * columns + column + c);
                    placed = true; break;
                }
            }
        }
        return cells;
    }

    /**
     * The row count is the lowest tile bottom, or 1 for an empty list.
     */
    static int rows(List<Cell> cells) { return cells.stream().mapToInt(c -> c.row() + c.height()).max().orElse(1); }
}
