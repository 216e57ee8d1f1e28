/*
 * Splits a metric list into pages and returns, for the requested page, the positions of the
 * entries to show in input order. It also returns the page number actually used and the page
 * count.
 */
package com.syrotor.partner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

final class GaugeCockpitPages {
    // The first roles 12 and 13 stay on every page; the other metrics are paged four at a time.
    static Page page(List<Integer> metrics, int requested) {
        var headerSeen = new HashSet<Integer>();
        var header = new HashSet<Integer>();
        var paged = new ArrayList<Integer>();
        for (int index = 0; index < metrics.size(); index++) {
            int metric = metrics.get(index);
            if (metric != 12 && metric != 13 || !headerSeen.add(metric)) paged.add(index);
            else header.add(index);
        }
        // The page count rounds up and is at least 1, so an empty list has one page; requested is
        // clamped, so nine paged entries (3 pages) with a request of 5 show page 2 with only the
        // ninth entry.
        int total = Math.max(1, (paged.size() + 3) / 4);
        int current = Math.max(0, Math.min(total - 1, requested));
        var visible = new HashSet<>(header);
        visible.addAll(paged.subList(current * 4, Math.min(paged.size(), (current + 1) * 4)));
        var ordered = new ArrayList<Integer>();
        for (int index = 0; index < metrics.size(); index++) {
            if (visible.contains(index)) ordered.add(index);
        }
        return new Page(List.copyOf(ordered), current, total);
    }

    record Page(List<Integer> indices, int index, int count) {
    }
}
