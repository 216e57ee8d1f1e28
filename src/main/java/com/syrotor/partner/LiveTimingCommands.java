/*
 * Wraps another command channel and forwards every adapter command through it, while tracking the
 * adapter state this wrapper has set. `prepareLive` switches to a physical header plus profile
 * settings for `liveCommand` reads. Each ordinary `command` call first runs
 * `restoreDiagnosticMode`, which reverts to the functional header. When enabled, mode-01 requests
 * may run in a short timeout window; empty answers are retried in the long window, and those
 * requests stay there afterwards. A failed restore marks the wrapper broken and closes the
 * delegate, after which every guarded call throws.
 */
package com.syrotor.partner;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

final class LiveTimingCommands implements ElmProtocol.Commands {
    private final ElmProtocol.Commands delegate;
    private final Consumer<String> diagnosticObserver;
    /**
     * Stays false until `enable()`, so until then `command` only restores diagnostic mode and
     * forwards.
     */
    private boolean enabled;
    private boolean preferFast;
    /**
     * Reflects the window last confirmed by an OK reply, not merely the one requested.
     */
    private boolean fastWindow;
    /**
     * Set only by a failed restore and never cleared, so the caller must build a new wrapper and
     * reconnect.
     */
    private boolean broken;
    /**
     * Requests that came back empty in the short window; they are never sent in the short window
     * again by this instance.
     */
    private final Set<String> reliableRequests = new HashSet<>();
    /**
     * Cleared when the adapter rejects the short-window setting, which turns fast attempts off for
     * good.
     */
    private boolean shortWindowSupported = true;
    private String functionalHeader;
    private String liveHeader;
    /**
     * -1 means no profile is confirmed, which forces the full profile list to be sent on the next
     * `prepareLive`.
     */
    private int liveProfile = -1;
    private boolean longMessages;
    /**
     * Bumped each time a new live header is set, so callers can compare numbers to notice a fresh
     * session.
     */
    private int liveGeneration;

    LiveTimingCommands(ElmProtocol.Commands delegate) {
        this(delegate, reason -> { });
    }

    LiveTimingCommands(ElmProtocol.Commands delegate, Consumer<String> diagnosticObserver) {
        this.delegate = delegate;
        this.diagnosticObserver = diagnosticObserver;
    }

    void enable() {
        enabled = true;
    }

    void preferFast(boolean preferFast) {
        this.preferFast = preferFast;
    }

    @Override
    public String command(String command) throws Exception {
        ensureHealthy();
        // Runs before the window switch so an ordinary command never goes out under the live
        // physical header.
        restoreDiagnosticMode();
        // Example: "010C" first goes out fast. If it returns "NO DATA", it is recorded and retried
        // slow, and every later "010C" stays slow.
        if (enabled) switchWindow(shortWindowSupported && preferFast
                && command.startsWith("01") && !reliableRequests.contains(command));
        String response = delegate.command(command);
        if (enabled && fastWindow && (response == null || response.isBlank()
                || response.toUpperCase(Locale.ROOT).contains("NO DATA")
                || response.trim().equals("?"))) {
            String retry = retryReliable(command);
            // If the slow retry itself returns null, the first response is returned instead.
            if (retry != null) return reportDiagnosticRead(command, retry);
        }
        return reportDiagnosticRead(command, response);
    }

    private String reportDiagnosticRead(String command, String response) {
        // Only these four requests are reported, and observer failures are swallowed so reporting
        // cannot break the read.
        if (Set.of("03", "07", "0A", "1902FF").contains(command)) {
            try {
                diagnosticObserver.accept("OBD-Rohantwort " + command + " · "
                                          + LoggerTelemetry.rawSample(response));
            } catch (RuntimeException ignored) { }
        }
        return response;
    }

    void prepareLive(int canProtocol, String responseId, int profile,
                     boolean longMessages) throws Exception {
        ensureHealthy();
        // The header is checked before any state changes, so an unmapped protocol or ID leaves the
        // session untouched.
        String header = physicalHeader(canProtocol, responseId);
        if (header == null) throw new SettingRejected("CAN-Liveadresse");
        if (liveHeader == null) {
            // Picked from the same protocol pairs as `physicalHeader`, and later sent back by
            // `restoreDiagnosticMode`.
            functionalHeader = canProtocol == 7 || canProtocol == 9
                    ? "18DB33F1" : "7DF";
            liveHeader = header;
            liveProfile = -1;
            fastWindow = false;
            ++liveGeneration;
            requireSetting("ATSH" + header);
        }
        // Repeat calls are allowed only for the same controller; a different header needs a
        // restore first.
        if (!liveHeader.equals(header)) {
            throw new IOException("Live-Steuergerät während der Verbindung geändert");
        }
        if (liveProfile != profile) {
            liveProfile = -1;
            // If any setting fails, `liveProfile` stays -1, so the next call resends the whole
            // list.
            for (String setting : SuiteLivePolicy.PROFILES[profile]) requireSetting(setting);
            liveProfile = profile;
        }
        // Long messages are only switched on here; the restore sends the reverse setting.
        if (longMessages && !this.longMessages) {
            requireSetting("ATAL");
            this.longMessages = true;
        }
    }

    int liveGeneration() {
        return liveGeneration;
    }

    boolean liveActive() {
        return liveHeader != null;
    }

    String liveCommand(String command) throws Exception {
        ensureHealthy();
        // Accepts only uppercase "01" plus one to six hex byte pairs, for example "010C0D", while
        // "010c" is rejected.
        if (liveHeader == null || !command.matches("01(?:[0-9A-F]{2}){1,6}")
                || !ElmProtocol.allowedReadCommand(command)) {
            throw new IOException("Ungültige Live-Abfrage");
        }
        // Skips the window and restore logic, so the reply arrives under the live settings from
        // `prepareLive`.
        return delegate.command(command);
    }

    void restoreDiagnosticMode() throws Exception {
        ensureHealthy();
        if (liveHeader == null) return;
        // Timing comes first, then the message-length revert, then the header. Live fields are
        // cleared only after all of these succeed.
        try {
            requireSetting("ATAT1");
            requireSetting("ATSTC8");
            if (longMessages) requireSetting("ATNL");
            requireSetting("ATSH" + functionalHeader);
        } catch (Exception error) {
            // The adapter state is now unknown, so the delegate is closed and later calls refuse
            // to run.
            broken = true;
            if (delegate instanceof AutoCloseable) {
                try { ((AutoCloseable) delegate).close(); } catch (Exception ignored) { }
            }
            throw error;
        }
        liveHeader = null;
        liveProfile = -1;
        longMessages = false;
        fastWindow = false;
    }

    private void ensureHealthy() throws IOException {
        if (broken) throw new IOException("Adapterzustand nicht bestätigt. Erneut verbinden.");
    }

    static String physicalHeader(int protocol, String responseId) {
        // Only two mappings exist. For example, protocol 6 with "7E8" gives "7E0", while protocol
        // 6 with "18DAF110" gives null.
        if ((protocol == 6 || protocol == 8) && "7E8".equals(responseId)) return "7E0";
        if ((protocol == 7 || protocol == 9) && "18DAF110".equals(responseId)) return "18DA10F1";
        return null;
    }

    private void requireSetting(String command) throws Exception {
        String response = delegate.command(command);
        // Needs OK as a whole word on any line, in any case. "OK\r>" passes; "NOK" fails because
        // the word boundary is missing.
        if (response == null
                || !response.toUpperCase(Locale.ROOT).matches("(?s).*\\bOK\\b.*")) {
            throw new SettingRejected(command);
        }
    }

    String retryReliable(String command) throws Exception {
        ensureHealthy();
        if (!enabled || !fastWindow) return null;
        // Recorded before the switch, so even if the switch throws, later calls avoid the short
        // window.
        reliableRequests.add(command);
        switchWindow(false);
        return delegate.command(command);
    }

    private void switchWindow(boolean fast) throws Exception {
        if (fast == fastWindow) return;
        String response = delegate.command(fast ? "ATST32" : "ATSTC8");
        // A plain substring check, looser than the whole-word match in `requireSetting`.
        if (response != null
                && response.toUpperCase(java.util.Locale.ROOT).contains("OK")) {
            fastWindow = fast;
        } else if (!fast) {
            throw new java.io.IOException("ELM-Zeitfenster konnte nicht wiederhergestellt werden");
        } else {
            shortWindowSupported = false;
        }
    }

    /**
     * Also thrown by `prepareLive` with a label instead of a command when no physical header
     * matches.
     */
    static final class SettingRejected extends IOException {
        SettingRejected(String command) {
            super("Adapter unterstützt " + command + " nicht");
        }
    }
}
