package com.syrotor.partner;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class ObdActivity extends NativeScreen {
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the reads and the sweep one after another, never in parallel.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final ConcurrentLinkedDeque<String> telemetryEvents = new ConcurrentLinkedDeque<>();

    private AdapterDiscovery discovery;
    private List<String> codes;
    private List<String> pendingCodes;
    private volatile FaultSession faults;
    private String connectedVin;
    private Integer connectedProtocol;
    private Set<Integer> connectedPids;
    private List<String> connectedDtcs;
    private List<String> connectedPendingDtcs;
    private String connectedTransport;
    private String connectedAdapterAddress;
    private boolean connectedDtcScanComplete;
    private boolean connectedPendingDtcScanComplete;
    private boolean pendingCodesChecked;
    private String returnUrl;
    private String customerAccessId;
    private String remoteCommandId;
    private String adapterLabel;
    /**
     * volatile because worker tasks compare their captured token against it.
     */
    private volatile int operation;
    private volatile boolean busy;
    private volatile boolean actionPending;
    private boolean faultRead;
    private boolean searchStopped;
    private volatile boolean liveConnected;
    private volatile boolean pendingFaultRead;
    private volatile boolean periodicFaultScanInFlight;
    private volatile long lastFaultScanAt;
    private boolean liveScreen;
    private final ObdLaunchMode launchMode;
    private volatile String obdTier;
    private boolean gaugeConfiguration;
    private boolean gaugeConfigurationVerified;
    private boolean gaugeFullscreen;

    private Button diagnosisTab;
    private LinearLayout tabBar, searchPanel, diagnosticsPanel, livePanel, activityPanel, extendedMeasurementsPanel;
    private TextView screenTitle, faultResult, configurationMessage;
    private ImageButton measurementButton, gaugeOptionsButton;
    private Button connectButton, readButton, detailedReadButton, clearButton, saveButton, liveDataButton;
    private LinearLayout connectedHeader;
    private int green, yellow;

    private void controls() {
        updateGaugeWakeLock();
        configurationMessage.setVisibility(gaugeConfiguration && !gaugeFullscreen ? View.VISIBLE : View.GONE);
        extendedMeasurementsPanel.setVisibility(
                !gaugeConfiguration && !gaugeFullscreen ? View.VISIBLE : View.GONE
        );
        gaugeOptionsButton.setContentDescription(gaugeConfiguration ? "Anzeigen anpassen" : "Aufzeichnung");
        gaugeOptionsButton.setTooltipText(gaugeOptionsButton.getContentDescription());
        gaugeOptionsButton.setImageDrawable(icon(gaugeConfiguration ? R.drawable.ic_gauge_settings
                : R.drawable.ic_gauge_record, white, 20));
        measurementButton.setVisibility(
                gaugeEditingAllowed() && !gaugeFullscreen ? View.VISIBLE : View.GONE
        );
        gaugeOptionsButton.setVisibility(gaugeFullscreen ? View.GONE : View.VISIBLE);
        // && binds tighter than ||. Fullscreen ends when there is neither a live connection nor
        // configuration mode, or whenever the tier is not "pro".
        if (gaugeFullscreen && (!liveConnected && !gaugeConfiguration || !"pro".equals(obdTier))) {
            setGaugeFullscreen(false);
        }
        // The connect button appears only when idle, after the search has stopped, and for any
        // tier other than "none".
        connectButton.setVisibility(!busy && searchStopped && !"none".equals(obdTier) ? View.VISIBLE : View.GONE);
        searchPanel.setVisibility(!gaugeConfiguration && !liveConnected && !launchMode.background()
                ? View.VISIBLE : View.GONE);
        connectedHeader.setVisibility(liveConnected && !gaugeFullscreen ? View.VISIBLE : View.GONE);
        tabBar.setVisibility(liveConnected && !gaugeFullscreen && "pro".equals(obdTier) ? View.VISIBLE : View.GONE);
        // Configuration mode overrides the search panel and tab bar visibility set just above.
        if (gaugeConfiguration) {
            searchPanel.setVisibility(View.GONE); tabBar.setVisibility(View.GONE);
            diagnosticsPanel.setVisibility(View.GONE); activityPanel.setVisibility(View.GONE);
            livePanel.setVisibility(gaugeConfigurationVerified && "pro".equals(obdTier) ? View.VISIBLE : View.GONE);
            screenTitle.setText("Anzeigen anpassen");
        } else if (!liveConnected) {
            diagnosticsPanel.setVisibility(View.GONE); livePanel.setVisibility(View.GONE); activityPanel.setVisibility(View.GONE);
            screenTitle.setText(busy ? "Adapter wird verbunden" : "Adapter wird gesucht");
        } else if (!"pro".equals(obdTier)) {
            diagnosticsPanel.setVisibility(View.GONE); livePanel.setVisibility(View.GONE); activityPanel.setVisibility(View.GONE);
        } else if (!liveScreen && activityPanel.getVisibility() != View.VISIBLE) {
            diagnosticsPanel.setVisibility(View.VISIBLE);
            styleTabs(diagnosisTab);
            updateGaugeWakeLock();
        }
        readButton.setEnabled(liveConnected && !actionPending && "pro".equals(obdTier));
        detailedReadButton.setEnabled(liveConnected && !actionPending && "pro".equals(obdTier));
        // Clearing also needs a completed read and a session that reports it can clear.
        clearButton.setEnabled(liveConnected && faultRead && faults != null && faults.canClear()
                && !actionPending && "pro".equals(obdTier));
        liveDataButton.setEnabled(liveConnected && "pro".equals(obdTier));
        saveButton.setVisibility(
                "pro".equals(obdTier) && returnUrl != null && faultRead && !actionPending
                        ? View.VISIBLE : View.GONE
        );
    }

    /**
     * Protocol numbers 4/5, 6/7 and 8/9 share names. Any other value, including 0, falls back to
     * "EOBD".
     */
    private String protocolName(int protocol) {
        switch (protocol) {
            case 1: return "SAE J1850 PWM";
            case 2: return "SAE J1850 VPW";
            case 3: return "ISO 9141-2";
            case 4: case 5: return "ISO 14230-4 KWP";
            case 6: case 7: return "ISO 15765-4 CAN";
            case 8: case 9: return "SAE J1939 / CAN";
            default: return "EOBD";
        }
    }

    private void confirmClear() {
        if ("pro".equals(obdTier) && liveConnected && !actionPending && faultRead && faults != null && faults.canClear()) {
            // Captures the operation so that a confirmation tapped after a reconnect or another
            // operation change does nothing.
            final int token = operation;
            new AlertDialog.Builder(this).setTitle("OBD-Motorfehler löschen?")
                    .setMessage("Fahrzeug abstellen, Motor ausschalten und Zündung eingeschaltet lassen.\n\nBereitschaftsprüfungen und gespeicherte Umgebungsdaten werden zurückgesetzt. Die Fehlerursache wird nicht repariert; permanente Fehler können bestehen bleiben.")
                    .setNegativeButton("Abbrechen", null).setPositiveButton("Jetzt löschen",
                            (dialog, which) -> { if (token == operation) faultAction(true); }).show();
        }
    }

    private void requestFaultRead() {
        if ("none".equals(obdTier)) {
            return;
        }
        logEvent("Bedienung · Fehler lesen angefordert · Fahrzeug "
                + (liveConnected ? "verbunden" : "nicht verbunden")
                + " · Verbindungsvorgang " + (busy ? "aktiv" : "inaktiv"));
        // While another action runs, the read is remembered in pendingFaultRead instead of being
        // dropped.
        if (actionPending) {
            pendingFaultRead = true;
            setStatus(yellow, "Fehlerlesen wartet auf den laufenden Vorgang …");
            return;
        }
        // Reads immediately when a session exists. Otherwise the request is queued until the
        // vehicle connects.
        if (liveConnected && faults != null) { faultAction(false); return; }

        pendingFaultRead = true;
        logEvent("Diagnoseauftrag · bis zur Fahrzeugverbindung vorgemerkt");
        setStatus(yellow, "Fehlerlesen vorgemerkt. Adapter und Fahrzeug werden verbunden …");
        // Report the queued read before a vehicle connection exists.
        LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "attempting", "bluetooth_classic",
                adapterLabel, connectedAdapterAddress, customerAccessId, connectedProtocol, 0, 0, connectedPids,
                List.copyOf(telemetryEvents), connectedVin, List.of(), null, remoteCommandId);
        // Starts a search only when no connection attempt or discovery is already running.
        if (!busy && discovery == null) search();
    }

    // Read-only sweep over several fault-code read methods.
    private void diagnosticSweep() {
        if (!liveConnected || actionPending || faults == null || !"pro".equals(obdTier)) return;
        final int token = operation;
        // Keeps the session from request time, so the worker never picks up a replaced faults
        // field.
        final FaultSession current = faults;
        actionPending = true;
        // Reset so clear and save stay disabled. The sweep never sets faultRead back, so a regular
        // read is needed afterwards.
        faultRead = false;
        controls();
        stopRecording();
        setStatus(yellow, "Ausführlicher Lesetest läuft …");
        worker.execute(() -> {
            try {
                // The token is checked on the worker as well, since the operation may change
                // between queuing and running.
                if (token != operation || !liveConnected) return;
                DtcDiagnosticSweep.Report report = current.readDiagnosticSweep();
                logEvent("Ausführlicher Lesetest · " + report.checks().size()
                        + " Lesearten · " + report.codes().size() + " Codes");
                LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "connected",
                        connectedTransport, adapterLabel, connectedAdapterAddress, customerAccessId,
                        connectedProtocol, 0, 0, connectedPids, report.events(), connectedVin,
                        report.codes(), null, null, null, report.complete());
                ui.post(() -> {
                    if (token != operation) return;
                    faultResult.setText(formatDiagnosticSweep(report));
                    // No codes is shown in yellow, not green, because an empty result does not
                    // prove the vehicle is fault-free.
                    setStatus(report.codes().isEmpty() ? yellow : green,
                            report.codes().isEmpty() ? "Lesetest beendet · Antworten prüfen"
                                    : "Lesetest · " + report.codes().size() + " Fehlercode(s) gefunden");
                });
            } catch (Exception exception) {
                logEvent("Ausführlicher Lesetest · abgebrochen · " + failureClasses(exception));
                ui.post(() -> {
                    if (token != operation) return;
                    faultResult.setText("Lesetest abgebrochen: "
                            + Objects.toString(exception.getMessage(), "keine Antwort"));
                    setStatus(yellow, "Lesetest nicht abgeschlossen");
                });
            } finally {
                // Clears the pending flag after success or failure, on the UI thread. It only does
                // so if the operation is still the one that started the sweep.
                ui.post(() -> { if (token == operation) { actionPending = false; controls(); } });
            }
        });
    }

    private String formatDiagnosticSweep(DtcDiagnosticSweep.Report report) {
        StringBuilder text = new StringBuilder("Ausführlicher Motorfehler-Lesetest (nur lesen):");
        for (DtcDiagnosticSweep.Check check : report.checks()) {
            text.append("\n\n").append(check.method()).append(": ");
            text.append(check.confirmed()
                    ? (check.codes().isEmpty() ? "bestätigt, keine Codes" : String.join(", ", check.codes()))
                    : "nicht bestätigt · " + check.note());
            text.append("\nAntwort: ").append(check.response());
        }
        // The closing note depends only on whether every performed read method was confirmed.
        text.append(report.complete()
                ? "\n\nAlle durchgeführten Lesearten bestätigt." 
                : "\n\nMindestens eine Leseart ist unvollständig. Das ist kein Beleg für ein fehlerfreies Fahrzeug.");
        text.append("\nWeitere Steuergeräte wie ABS wurden hierbei nicht geprüft.");
        return text.toString();
    }

    private void refreshFaultsInBackground() {
        final int token = operation;
        final FaultSession currentFaults = faults;
        // execute on a shut-down executor throws RejectedExecutionException, so the scan is
        // skipped instead.
        if (currentFaults == null || worker.isShutdown()) return;
        // Set before queuing and cleared only on the UI thread when the token still matches.
        periodicFaultScanInFlight = true;
        // elapsedRealtime is monotonic, so the scan interval is unaffected by wall-clock changes.
        lastFaultScanAt = SystemClock.elapsedRealtime();
        worker.execute(() -> {
            List<String> updatedCodes = Collections.emptyList();
            List<String> pending = Collections.emptyList();
            boolean hasCodes = false, complete = false, pendingChecked = false;
            try {
                if (token != operation || !liveConnected) return;
                updatedCodes = currentFaults.read();
                hasCodes = true;
                complete = currentFaults.complete();
                // Pending codes are read separately so that a failure here still lets the stored
                // codes be reported. pendingChecked stays false, which tells "not checked" apart
                // from "none pending".
                try {
                    pending = currentFaults.readPending();
                    pendingChecked = true;
                } catch (Exception pendingError) {
                    logEvent("Automatische Fehlerprüfung · ausstehende Codes nicht verfügbar");
                }
                // Checked again because the reads above can take long enough for the operation or
                // connection to change.
                if (token != operation || !liveConnected) return;
                LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "connected",
                        connectedTransport, adapterLabel, connectedAdapterAddress, customerAccessId,
                        connectedProtocol, 0, 0, connectedPids,
                        List.of(complete
                                ? "Automatische Fehlerprüfung abgeschlossen"
                                : "Ford-PCM-Prüfung unvollständig"),
                        connectedVin, updatedCodes, null, null, null, complete, null, pending, pendingChecked);
                logEvent("Automatische Fehlerprüfung · " + updatedCodes.size() + " gespeichert · "
                        + (pendingChecked ? pending.size() + " ausstehend" : "ausstehend ungeprüft"));
            } catch (Exception exception) {
                String reason = failureClasses(exception) + " · "
                        + Objects.toString(exception.getMessage(), "keine Antwort");
                logEvent("Automatische Fehlerprüfung · nicht verfügbar · " + reason);
                if (token == operation && liveConnected) {
                    LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "connected",
                            connectedTransport, adapterLabel, connectedAdapterAddress, customerAccessId,
                            connectedProtocol, 0, 0, connectedPids,
                            List.of("Automatische Fehlerprüfung fehlgeschlagen: " + reason),
                            connectedVin, List.of(), null);
                }
            } finally {
                // Copies into final locals because the posted lambda needs effectively final
                // values. This also runs after the early returns above, so an aborted scan still
                // clears periodicFaultScanInFlight.
                final List<String> checkedCodes = List.copyOf(updatedCodes);
                final List<String> checkedPending = List.copyOf(pending);
                final boolean checkedHasCodes = hasCodes;
                final boolean checkedComplete = complete;
                final boolean checkedPendingChecked = pendingChecked;
                ui.post(() -> {
                    if (token != operation) return;
                    periodicFaultScanInFlight = false;
                    // A scan whose stored-code read never succeeded leaves the previous codes and
                    // flags as they were.
                    if (!checkedHasCodes) return;
                    connectedDtcs = checkedCodes;
                    connectedDtcScanComplete = checkedComplete;
                    connectedPendingDtcs = checkedPending;
                    connectedPendingDtcScanComplete = checkedPendingChecked;
                    codes = checkedCodes;
                    pendingCodes = checkedPending;
                    pendingCodesChecked = checkedPendingChecked;
                    // faultRead is true only for a complete scan, and it gates both the clear and
                    // save buttons. An incomplete scan therefore disables clearing.
                    faultRead = checkedComplete;
                    faultResult.setText(formatFaultResult(checkedCodes, checkedPending,
                            checkedPendingChecked, false));
                    controls();
                });
            }
        });
    }

}
