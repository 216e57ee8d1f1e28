/*
 * Reads groups of up to six OBD mode 01 values, each 1 to 4 data bytes, from one ECU, either as a
 * single combined request or as short groups whose reply fits in 7 bytes. It learns which way is
 * better per group. Each exact PID list gets a State holding a LiveQueryTuner that picks a timing
 * profile. Once the tuner has finished, a combined block whose reply exceeds 7 bytes is timed
 * against short groups before the choice is fixed. Invalid or rejected replies first step down to
 * profile 0, then to short groups and single PIDs. If those also fail, the optimizer is switched
 * off and the diagnostic mode is restored.
 */
package com.syrotor.partner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

final class ElmLiveOptimizer {
    // Comparison run order: true = one combined block request, false = short groups
    private static final boolean[] BLOCK_ORDER = {false, true, true, false, false, true};
    private final LiveTimingCommands io;
    private final int protocol;
    private final String ecu;
    private final LongSupplier clock;
    /**
     * Keyed by the exact PID order, so [0C,0D] and [0D,0C] learn separately; at most 128 entries,
     * and the oldest inserted is dropped first.
     */
    private final Map<List<Integer>, State> states = new LinkedHashMap<>();
    /**
     * PID groups that failed together during a fallback read; from then on they are always queried
     * one PID at a time.
     */
    private final Set<List<Integer>> singles = new HashSet<>();
    /**
     * One text per group, with the most recently read group last; at most four are joined into
     * summary.
     */
    private final Map<List<Integer>, String> summaries = new LinkedHashMap<>();
    /**
     * Live generation for which a single-PID probe confirmed the reply source; -1 forces a probe
     * on the first read.
     */
    private int verifiedGeneration = -1;
    private boolean enabled;
    private String summary = "Live-Optimierung · wird ermittelt";

    ElmLiveOptimizer(LiveTimingCommands io, int protocol, String ecu) {
        this(io, protocol, ecu, System::nanoTime);
    }

    ElmLiveOptimizer(LiveTimingCommands io, int protocol, String ecu, LongSupplier clock) {
        this.io = io;
        this.protocol = protocol;
        this.ecu = ecu;
        this.clock = clock;
        // Without a physical header for this protocol and ECU the optimizer stays off; a failed
        // read in read() also clears this flag for good.
        enabled = LiveTimingCommands.physicalHeader(protocol, ecu) != null;
    }

    boolean enabled() {
        return enabled;
    }

    String summary() {
        return summary;
    }

    /**
     * Single-value read beside the main group, allowed only after readComplete has verified the
     * current live generation; a failure restores diagnostic mode but leaves the optimizer
     * enabled.
     */
    Double auxiliary(SuiteMeasurements.Value value) throws Exception {
        if (!enabled || !io.liveActive()
                || verifiedGeneration != io.liveGeneration() || !eligible(value)) return null;
        try {
            io.prepareLive(protocol, ecu, 0, false);
            return query(List.of(value)).get(value.pid());
        } catch (InvalidReply | LiveTimingCommands.SettingRejected failure) {
            io.restoreDiagnosticMode();
            return null;
        }
    }

    static boolean eligible(SuiteMeasurements.Value value) {
        // Restricts each value to 1 to 4 data bytes, which bounds the reply size packShort works
        // with.
        return value.bytes() >= 1 && value.bytes() <= 4;
    }

    /**
     * Immutable PID list used as the map key for State and for singles.
     */
    static List<Integer> key(List<SuiteMeasurements.Value> values) {
        List<Integer> pids = new ArrayList<>();
        for (SuiteMeasurements.Value value : values) pids.add(value.pid());
        return List.copyOf(pids);
    }

    /**
     * Reply length as mode byte plus, per value, PID byte and data; e.g. values of 2 and 1 bytes
     * give 1 + 3 + 2 = 6.
     */
    static int replySize(List<SuiteMeasurements.Value> values) {
        int size = 1;
        for (SuiteMeasurements.Value value : values) size += value.bytes() + 1;
        return size;
    }

    /**
     * Returns null either when the group cannot be optimised or when it has failed completely; in
     * the second case the caller must fall back to standard queries.
     */
    Map<Integer, Double> read(List<SuiteMeasurements.Value> values) throws Exception {
        try {
            return readComplete(values);
        } catch (InvalidReply | LiveTimingCommands.SettingRejected failure) {
            io.restoreDiagnosticMode();
            enabled = false;
            summary = "Live-Optimierung · Standardabfragen aktiv";
            return null;
        }
    }

    private Map<Integer, Double> readComplete(List<SuiteMeasurements.Value> values) throws Exception {
        // Null here means not handled: optimizer off, no values, more than six, or a value outside
        // 1 to 4 bytes.
        if (!enabled
                || values.isEmpty() || values.size() > 6
                || values.stream().anyMatch(value -> !eligible(value))) return null;
        List<Integer> key = key(values);
        // Duplicate PIDs would collapse in the result map and could never pass the completeness
        // check in acquire.
        if (new HashSet<>(key).size() != key.size()) throw new IOException("Doppelte Live-Messwerte");
        if (!io.liveActive()) io.prepareLive(protocol, ecu, 0, false);
        // After a new live session the first value is queried alone; if the probe fails, read()
        // disables the optimizer before any batching.
        if (verifiedGeneration != io.liveGeneration()) {
            query(List.of(values.get(0)));
            verifiedGeneration = io.liveGeneration();
        }
        State state = states.get(key);
        if (state == null) {
            if (states.size() >= 128) states.remove(states.keySet().iterator().next());
            state = new State();
            states.put(key, state);
        }
        // Uses short groups when the state has settled on them, or when the current comparison
        // slot is false.
        boolean small = state.small || state.comparing && !BLOCK_ORDER[state.comparisonIndex];
        int profile = state.timing.profile();
        Reading reading;
        try {
            reading = acquire(values, small, profile, false);
        } catch (InvalidReply | LiveTimingCommands.SettingRejected failure) {
            // While the tuner is still learning, a failed non-default profile is reported and
            // retried once with profile 0; a success returns without updating the state or the
            // summary.
            if (state.timing.phase() == LiveQueryTuner.Phase.LEARNING && profile != 0) {
                state.timing.failure();
                try { return acquire(values, small, 0, false).values(); }
                catch (InvalidReply | LiveTimingCommands.SettingRejected retry) { /* handled below */ }
            }
            // A fallback after a failure fixes the group on short requests and ends any
            // comparison; the tuner restarts unless short groups were already in use.
            boolean alreadySmall = state.small;
            state.small = true;
            state.comparing = false;
            state.compared = true;
            if (alreadySmall) {
                state.timing.failure();
            } else {
                state.timing = new LiveQueryTuner();
            }
            // With fallback set, a failing multi-PID group is split into single PIDs and
            // remembered; if this read fails too, read() disables the optimizer.
            Reading fallbackReading = acquire(values, true, 0, true);
            summary = "Live-Optimierung · kleinere Gruppen nach unvollständiger Antwort";
            return fallbackReading.values();
        }
        if (state.comparing) {
            (small ? state.smallTimes : state.blockTimes).add(reading.milliseconds());
            if (++state.comparisonIndex == BLOCK_ORDER.length) {
                // Short groups win unless LiveQueryTuner.faster reports the block times as faster
                // than the short-group times.
                state.small = !LiveQueryTuner.faster(state.blockTimes, state.smallTimes);
                state.comparing = false;
                state.compared = true;
            }
        } else {
            state.timing.success(reading.milliseconds());
            // The comparison starts only for a group too large for 7 bytes, still sent as one
            // block, never compared before, and whose timing search has finished.
            if (replySize(values) > 7 && !state.small && !state.compared && state.timing.finished()) {
                state.comparing = true;
            }
        }
        String groupSummary = key + " · " + (state.small ? "kurze Gruppen" : "gemeinsam")
                + " · " + SuiteLivePolicy.NAMES[state.timing.profile()] + " · " + state.timing.phase()
                + (state.comparing ? " · Gruppenvergleich" : "");
        // Removing before putting moves the key to the end, so eviction drops the least recently
        // read group.
        summaries.remove(key); summaries.put(key, groupSummary);
        if (summaries.size() > 4) summaries.remove(summaries.keySet().iterator().next());
        summary = "Live-Optimierung · " + String.join(" / ", summaries.values());
        return reading.values();
    }

    /**
     * Timing covers every group query after prepareLive, converted from clock nanoseconds to
     * milliseconds.
     */
    private Reading acquire(List<SuiteMeasurements.Value> values, boolean small, int profile, boolean fallback) throws Exception {
        List<List<SuiteMeasurements.Value>> groups = small ? packShort(values) : List.of(values);
        // The last flag is true only when one combined request is expected to return more than 7
        // bytes.
        io.prepareLive(protocol, ecu, profile, !small && replySize(values) > 7);
        long started = clock.getAsLong();
        Map<Integer, Double> result = new LinkedHashMap<>();
        for (List<SuiteMeasurements.Value> group : groups) {
            if (singles.contains(key(group))) {
                for (SuiteMeasurements.Value value : group) result.putAll(query(List.of(value))); continue;
            }
            try { result.putAll(query(group)); }
            catch (InvalidReply failed) {
                if (!fallback || group.size() == 1) throw failed;
                singles.add(key(group));
                for (SuiteMeasurements.Value value : group) result.putAll(query(List.of(value)));
            }
        }
        // Every requested PID must be present exactly; a partial answer counts as an invalid
        // reply.
        if (!result.keySet().equals(new HashSet<>(key(values))))
            throw new InvalidReply(new IOException("Live-Block unvollständig"));
        return new Reading(result, (clock.getAsLong() - started) / 1_000_000D);
    }

    /**
     * Builds "01" plus two hex digits per PID, e.g. 0x0C and 0x0D give "010C0D", and decodes the
     * single reply against the same value list.
     */
    private Map<Integer, Double> query(List<SuiteMeasurements.Value> values) throws Exception {
        StringBuilder request = new StringBuilder("01");
        for (SuiteMeasurements.Value value : values) request.append(String.format(Locale.ROOT, "%02X", value.pid()));
        String raw = io.liveCommand(request.toString());
        try {
            Map<String, List<String>> answers = ElmLive.canMessages(raw, protocol);
            // The reply must come from exactly one source, that source must be this ECU, and it
            // must contain exactly one message.
            if (answers.size() != 1 || !answers.containsKey(ecu) || answers.get(ecu).size() != 1)
                throw new IOException("Live-Antwortquelle nicht eindeutig bestätigt");
            return ElmLive.decodeBatch(answers.get(ecu).get(0), values);
        } catch (IOException error) {
            // Every IOException from parsing is wrapped, so callers tell reply faults apart from
            // other failures.
            throw new InvalidReply(error);
        }
    }

    /**
     * Greedy packing in input order with at most 7 reply bytes per group; e.g. sizes 2, 1, 2, 4
     * give [2,1] (6 bytes), [2] (4), [4] (6).
     */
    static List<List<SuiteMeasurements.Value>> packShort(List<SuiteMeasurements.Value> values) {
        List<List<SuiteMeasurements.Value>> groups = new ArrayList<>();
        List<SuiteMeasurements.Value> group = new ArrayList<>();
        int bytes = 1;
        for (SuiteMeasurements.Value value : values) {
            // The non-empty check puts at least one value in every group; a 4-byte value needs
            // only 6 bytes.
            if (!group.isEmpty() && bytes + 1 + value.bytes() > 7) {
                groups.add(List.copyOf(group));
                group.clear();
                bytes = 1;
            }
            group.add(value);
            bytes += value.bytes() + 1;
        }
        if (!group.isEmpty()) groups.add(List.copyOf(group));
        return groups;
    }

    private static final class State {
        LiveQueryTuner timing = new LiveQueryTuner();
        boolean small;
        boolean comparing;
        boolean compared;
        int comparisonIndex;
        /**
         * Millisecond timings per mode, filled only while comparing and passed to
         * LiveQueryTuner.faster.
         */
        final List<Double> smallTimes = new ArrayList<>();
        final List<Double> blockTimes = new ArrayList<>();
    }

    private record Reading(Map<Integer, Double> values, double milliseconds) {}

    /**
     * Marks faults in reply content or shape, which trigger the fallback steps, apart from other
     * I/O errors, which propagate.
     */
    private static final class InvalidReply extends IOException {
        InvalidReply(Exception cause) { super(cause.getMessage(), cause); }
    }
}
