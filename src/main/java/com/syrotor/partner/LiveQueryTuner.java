package com.syrotor.partner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Deterministically selects a request profile from observed request latency. */
final class LiveQueryTuner {
    /**
     * LEARNING times each profile, CONFIRMING pits the winner against profile 0, SELECTED keeps
     * the winner, DEFAULT and FALLBACK use profile 0.
     */
    enum Phase { LEARNING, CONFIRMING, SELECTED, DEFAULT, FALLBACK }

    private final Map<Integer, List<Double>> results = new LinkedHashMap<>();
    private final List<Double> samples = new ArrayList<>();
    private int index;
    private int winner;
    private Phase phase = Phase.LEARNING;
    private int confirmIndex;
    private final List<Double> baseline = new ArrayList<>();
    private final List<Double> candidate = new ArrayList<>();
    private int slowReads;
    /** Order of default (false) and candidate (true) reads during confirmation. */
    private static final boolean[] CANDIDATE_ORDER = {false, true, true, false, false, true};

    /** Profile for the next learning, confirmation or selected request. */
    int profile() {
        // Profile 0 is the default. Only LEARNING, CONFIRMING on a candidate slot, and SELECTED
        // return anything else.
        return phase == Phase.LEARNING ? index : phase == Phase.CONFIRMING
                ? (CANDIDATE_ORDER[confirmIndex] ? winner : 0) : phase == Phase.SELECTED ? winner : 0;
    }

    Phase phase() { return phase; }
    boolean finished() { return phase != Phase.LEARNING && phase != Phase.CONFIRMING; }

    /** Records the latency of one successful read; invalid values count as a failure. */
    void success(double milliseconds) {
        if (!Double.isFinite(milliseconds) || milliseconds <= 0) { failure(); return; }
        if (phase == Phase.LEARNING) {
            samples.add(milliseconds);
            // Each profile is judged on exactly three successful reads.
            if (samples.size() == 3) {
                results.put(index, List.copyOf(samples));
                advance();
            }
        } else if (phase == Phase.CONFIRMING) {
            (CANDIDATE_ORDER[confirmIndex] ? candidate : baseline).add(milliseconds);
            confirmIndex++;
            if (confirmIndex == CANDIDATE_ORDER.length) {
                // Six reads give three per side, the sample count faster requires.
                phase = faster(candidate, baseline) ? Phase.SELECTED : Phase.DEFAULT;
            }
        } else if (phase == Phase.SELECTED) {
            // Three consecutive reads well above the confirmed candidate timing withdraw the selection.
            double threshold = Math.max(median(candidate) * 2, Collections.max(candidate) * 1.5);
            // Candidate 20, 22 and 30 ms give a threshold of max(44, 45) = 45 ms. Any read at or
            // below it restarts the count.
            slowReads = milliseconds > threshold ? slowReads + 1 : 0;
            if (slowReads >= 3) phase = Phase.FALLBACK;
        }
    }

    void failure() {
        // A failure on profile 0, or in any later phase, falls back. A later profile that fails is
        // skipped and gets no entry in results.
        if (phase == Phase.LEARNING && index > 0) {
            advance();
        } else {
            phase = Phase.FALLBACK;
        }
    }

    private void advance() {
        samples.clear();
        index++;
        if (index < SuiteLivePolicy.PROFILES.length) return;
        // Profile 0 always has three samples here, since its failure ends in FALLBACK.
        List<Double> defaultSamples = results.get(0);
        double observedBest = Double.MAX_VALUE;
        for (List<Double> candidateSamples : results.values()) {
            // Profile 0 never beats itself, since its median cannot be 10% below itself.
            if (faster(candidateSamples, defaultSamples)) {
                observedBest = Math.min(observedBest, median(candidateSamples));
            }
        }
        for (Map.Entry<Integer, List<Double>> entry : results.entrySet()) {
            // The first qualifying profile in insertion order within 5% of the best median wins:
            // best 40 ms makes profile 2 at 41 ms win over profile 3 at 40 ms.
            if (faster(entry.getValue(), defaultSamples)
                    && median(entry.getValue()) <= observedBest * 1.05) {
                winner = entry.getKey();
                // Confirm the winner against the default profile with alternating reads.
                phase = Phase.CONFIRMING;
                return;
            }
        }
        // No profile beat the default.
        phase = Phase.DEFAULT;
    }

    /** True if the candidate's median is at least 10% lower and its worst sample is no slower. */
    static boolean faster(List<Double> candidate, List<Double> baseline) {
        // Baseline 50, 52 and 60 ms allow a candidate median up to 46.8 ms with no sample over 60
        // ms.
        if (candidate == null || baseline == null || candidate.size() != 3 || baseline.size() != 3
                || median(baseline) <= 0 || median(candidate) <= 0
                || median(candidate) > median(baseline) * 0.9) return false;
        return Collections.max(candidate) <= Collections.max(baseline);
    }
    static double median(List<Double> values) {
        List<Double> copy = new ArrayList<>(values);
        Collections.sort(copy);
        // For three values this is the middle one. Even sizes take the upper middle, and an empty
        // list throws.
        return copy.get(copy.size() / 2);
    }
}
