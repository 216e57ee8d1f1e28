package com.syrotor.partner;

/** Reports true once ten taps land within eight seconds of the first one. */
final class SecretTapGate {
    private static final int REQUIRED_TAPS = 10;
    private static final long WINDOW_MS = 8_000L;

    private int taps;
    private long first;

    boolean tap(boolean eligible, long now) {
        if (!eligible) {
            taps = 0;
            return false;
        }
        // The count restarts on the first tap, once the 8000 ms window has passed, or when the
        // clock goes backwards.
        if (taps == 0 || now - first > WINDOW_MS || now < first) {
            taps = 0;
            first = now;
        }
        taps++;
        if (taps < REQUIRED_TAPS) return false;
        // Resetting means another ten taps are needed before it reports true again.
        taps = 0;
        return true;
    }
}
