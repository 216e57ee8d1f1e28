/*
 * Keeps a short per-identifier time series of finite readings for the history sparkline, with all
 * access synchronized. Each deque stays in time order, holds at most 600 points and covers at most
 * the last 60 seconds.
 */
package com.syrotor.partner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GaugeHistory {
    record Point(long time, double value) {}
    private final Map<Integer, ArrayDeque<Point>> samples = new HashMap<>();

    synchronized void sample(int pid, long time, double value) {
        if (!Double.isFinite(value)) return;
        var deque = samples.computeIfAbsent(pid, key -> new ArrayDeque<>());
        // Samples older than the newest stored point are dropped, which keeps each deque sorted by
        // time.
        if (!deque.isEmpty() && time < deque.getLast().time()) return;
        // A sample in the same 100 ms bucket as the last point replaces it, so there is at most
        // one point per bucket.
        if (!deque.isEmpty() && time / 100 == deque.getLast().time() / 100) deque.removeLast();
        // After appending, the oldest points are removed until both the 600-point cap and the
        // 60-second window hold.
        deque.addLast(new Point(time, value));
        while (!deque.isEmpty() && (deque.size() > 600 || deque.getFirst().time() < time - 60_000)) deque.removeFirst();
    }

    /**
     * Returns a new list of points with times in [now − seconds, now]. An unknown identifier
     * yields an empty list.
     */
    synchronized List<Point> points(int pid, long now, int seconds) {
        var result = new ArrayList<Point>();
        for (var point : samples.getOrDefault(pid, new ArrayDeque<>()))
            if (point.time() >= now - seconds * 1000L && point.time() <= now) result.add(point);
        return result;
    }

    synchronized void clear() { samples.clear(); }

    /**
     * A sample is fresh only if it exists, is not in the future and is at most 3 seconds old.
     */
    static boolean fresh(Long sampleTime, long now) {
        return sampleTime != null && now >= sampleTime && now - sampleTime <= 3_000;
    }
}
