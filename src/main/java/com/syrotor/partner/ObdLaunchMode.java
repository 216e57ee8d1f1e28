package com.syrotor.partner;

/** Tracks whether the OBD screen was started automatically and whether a portal return is still pending. */
final class ObdLaunchMode {
    private boolean background;
    private boolean portalPending;

    void automatic() {
        background = true;
        portalPending = true;
    }

    void manual() {
        background = false;
        portalPending = false;
    }

    boolean background() { return background; }

    /** Returns true once after an automatic start, then clears the pending portal return. */
    boolean takePortalReturn() {
        // This can be true only after automatic(); manual() clears the pending return.
        if (!background || !portalPending) return false;
        portalPending = false;
        return true;
    }

    static boolean automaticStartup(boolean nativeLink, boolean suppressed,
                                    boolean mainAction, String installation) {
        // The installation must be 36 hex digits or hyphens in any case; hyphen positions are not
        // checked.
        return !nativeLink && !suppressed && mainAction
                && installation != null
                && installation.matches("(?i)[0-9a-f-]{36}");
    }
}
