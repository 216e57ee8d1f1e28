/*
 * Chooses the PIDs to request next from the active list by splitting them into a priority lane
 * (SuiteLivePolicy.PRIORITY_PIDS) and a background lane. Both lanes are rebuilt, with all cursors
 * reset, whenever the active PID order changes. Each next should be followed by completed with the
 * same selection, which advances that lane's cursor. Once BACKGROUND_EVERY priority requests have
 * completed, the next selection comes from the background lane, which resets the count.
 */
package com.syrotor.partner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks the next values to poll, rotating through the priority PIDs and
 * interleaving the remaining ones after every third priority request.
 */
final class LivePollPlanner {
    /**
     * Compared in order, so the same PIDs in a new order also trigger a rebuild.
     */
    private List<Integer> signature = List.of();
    private List<SuiteMeasurements.Value> primary = List.of();
    private List<SuiteMeasurements.Value> background = List.of();
    private int nextIndex;
    private int backgroundIndex;
    private int priorityRequests;

    Selection next(List<SuiteMeasurements.Value> active, ElmLive.BatchReader batchReader) {
        if (active.isEmpty()) return new Selection(Collections.emptyList(), false);
        List<Integer> selected = new ArrayList<>(active.size());
        for (SuiteMeasurements.Value value : active) selected.add(value.pid());
        if (!signature.equals(selected)) {
            signature = selected;
            primary = new ArrayList<>();
            background = new ArrayList<>();
            nextIndex = 0;
            backgroundIndex = 0;
            priorityRequests = 0;
            for (SuiteMeasurements.Value value : active) {
                boolean priority = false;
                for (int pid : SuiteLivePolicy.PRIORITY_PIDS) {
                    if (pid == value.pid()) {
                        priority = true;
                        break;
                    }
                }
                (priority ? primary : background).add(value);
            }
            // With no priority PIDs, every value polls in the primary lane and no background turn
            // occurs.
            if (primary.isEmpty()) {
                primary = background;
                background = List.of();
            }
        }
        // With BACKGROUND_EVERY at 3, three completed priority selections make the fourth come
        // from the background lane.
        boolean backgroundTurn = !background.isEmpty() && priorityRequests >= SuiteLivePolicy.BACKGROUND_EVERY;
        List<SuiteMeasurements.Value> lane = backgroundTurn ? background : primary;
        int index = (backgroundTurn ? backgroundIndex : nextIndex) % lane.size();
        // Without a batch reader, each request holds one value; groupSize must not exceed
        // lane.size() - index, or subList throws.
        int size = batchReader == null ? 1 : batchReader.groupSize(lane, index);
        return new Selection(List.copyOf(lane.subList(index, index + size)), backgroundTurn);
    }

    /**
     * The lane sizes used here are the current ones, so this expects no rebuild between next and
     * completed.
     */
    void completed(Selection selection) {
        if (selection.values().isEmpty()) return;
        if (selection.background()) {
            backgroundIndex = (backgroundIndex + selection.values().size()) % background.size();
            priorityRequests = 0;
        } else {
            // Example: with 5 primary values, nextIndex 4 and a selection of 2 gives (4 + 2) % 5 =
            // 1.
            nextIndex = (nextIndex + selection.values().size()) % primary.size();
            priorityRequests++;
        }
    }

    record Selection(List<SuiteMeasurements.Value> values, boolean background) {}
}
