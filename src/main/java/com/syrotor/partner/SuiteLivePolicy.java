package com.syrotor.partner;

final class SuiteLivePolicy {
    static final int ROUNDS = 3;

    static final int BACKGROUND_EVERY = 3;

    // Minimum relative gain a timing profile needs over the default.
    static final double MIN_GAIN = 0.10;
    // Tolerance within which two profiles count as equivalent.
    static final double EQUIVALENT_MARGIN = 0.05;

    static final String[] NAMES = {
            "default", "adaptive_fast", "fixed_100ms", "fixed_40ms", "fixed_20ms"
    };

    /**
     * Row i holds the ELM commands for NAMES[i], so both arrays must keep the same length and
     * order.
     */
    static final String[][] PROFILES = {
            {"ATAT1", "ATST32"},
            {"ATAT2", "ATST32"},
            {"ATAT0", "ATST19"},
            {"ATAT0", "ATST0A"},
            {"ATAT0", "ATST05"}
    };

    static final int[] PRIORITY_PIDS = {0x0C, 0x0D, 0x04, 0x11};
}
