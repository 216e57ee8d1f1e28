package com.syrotor.partner;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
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
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final ConcurrentLinkedDeque<String> telemetryEvents = new ConcurrentLinkedDeque<>();
    private TextView status;
    private TextView faultResult;
    private TextView extendedResult;
    private AdapterDiscovery discovery;
    private DtcCatalog dtcCatalog;
    private volatile ObdConnection connection;
    private volatile String obdTier;
    private String returnUrl;
    private String adapterLabel;
    private String connectedAdapterAddress;
    private String customerAccessId;
    private Integer connectedProtocol;
    private String connectedTransport;
    private String connectedVin;
    private long connectedAt;
    private Set<Integer> connectedPids;
    private List<String> connectedDtcs;
    private boolean connectedDtcScanComplete;
    private List<String> connectedPendingDtcs;
    private boolean connectedPendingDtcScanComplete;
    private String remoteCommandId;
    private String remoteCommandType;
    private volatile boolean liveConnected;
    private volatile long lastFaultScanAt;
    private volatile FaultSession faults;
    private volatile boolean pendingFaultRead;
    private volatile boolean actionPending;
    private volatile int operation;
    private boolean pendingCodesChecked;
    private List<String> pendingCodes;
    private List<String> codes;
    private volatile ElmLive.Session session;
    private volatile Set<Integer> selectedPids;
    private volatile boolean busy;
    private boolean faultRead;
    private DevelopmentCaptureClient.Job developmentJob;
    private volatile boolean developmentScanRunning;
    private int green;
    private int yellow;
    private Writer recordWriter;
    private File recordFile;
    private int recordRows;
    private final Object recordLock;
    private volatile boolean recording;
    private void faultAction(boolean clear) {
        // A null tier passes this check; only "none" blocks both actions. Clearing also needs the
        // "pro" tier, a confirmed earlier read and faults.canClear().
        boolean available = !"none".equals(obdTier);
        boolean clearAllowed = !clear || "pro".equals(obdTier);
        boolean actionAvailable = available && clearAllowed && liveConnected && !actionPending && (!clear || (faultRead && faults != null && faults.canClear()));
        if (!actionAvailable) {
            return;
        }
        if (!clear) {
            logEvent("Diagnose · Fehlerlesen am verbundenen Fahrzeug gestartet");
        }
        // Results are applied only while operation still equals this token, so a stale worker run
        // cannot overwrite newer state.
        int token = operation;
        String commandId = remoteCommandId;
        // Set before controls() so the refreshed controls already see the pending action.
        actionPending = true;
        controls();
        // Any running recording is closed before diagnostics start.
        stopRecording();
        setStatus(yellow, clear ? "Stillstand prüfen, löschen und erneut lesen …" : "Fehler werden gelesen …");
        // The timeout is removed in the finally block once the worker finishes, whatever the
        // outcome.
        Runnable timeout = watchdog(token, 150000L);
        // The "attempting" upload is sent before any work, with zero durations and no codes.
        LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "attempting", connectedTransport, adapterLabel, connectedAdapterAddress, customerAccessId, connectedProtocol, 0L, 0L, connectedPids, List.copyOf(telemetryEvents), connectedVin, Collections.emptyList(), null, commandId);
        worker.execute(() -> {
            try {
                if (token != operation) return;
                FaultSession current = faults;
                try {
                    List<String> read = clear ? current.clear(true) : current.read();
                    boolean fullScanConfirmed = faults.complete();
                    List<String> confirmedPending = Collections.emptyList();
                    boolean pendingChecked = false;
                    // A failed Mode 07 read does not fail the operation; pendingChecked stays
                    // false and the result shows it as not checked.
                    try {
                        confirmedPending = faults.readPending();
                        pendingChecked = true;
                        logEvent("Diagnose · " + confirmedPending.size() + " ausstehende Fehlercodes gelesen");
                    } catch (Exception ignored) {
                        logEvent("Diagnose · ausstehende Fehlercodes nicht verfügbar");
                    }
                    List<String> pending = List.copyOf(confirmedPending);
                    boolean pendingComplete = pendingChecked;
                    if (!clear) {
                        logEvent("Diagnose · Fehlerlesen abgeschlossen · " + read.size() + " Codes");
                        LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "connected", connectedTransport, adapterLabel, connectedAdapterAddress, customerAccessId, connectedProtocol, 0L, 0L, connectedPids, List.copyOf(telemetryEvents), connectedVin, read, null, commandId, null, fullScanConfirmed, null, pending, pendingComplete);
                    }
                    // Screen state is changed only on the main thread, after checking the token
                    // again.
                    ui.post(() -> {
                        if (token != operation) return;
                        codes = read;
                        pendingCodes = pending;
                        connectedDtcs = List.copyOf(read);
                        // faultRead follows fullScanConfirmed, so an incomplete scan blocks
                        // sendResult and clearing.
                        connectedDtcScanComplete = fullScanConfirmed;
                        connectedPendingDtcs = pending;
                        connectedPendingDtcScanComplete = pendingComplete;
                        lastFaultScanAt = SystemClock.elapsedRealtime();
                        pendingCodesChecked = pendingComplete;
                        faultRead = fullScanConfirmed;
                        faultResult.setText(formatFaultResult(read, pending, pendingComplete, clear));
                        // A remote command is released only by a read, and only if it is still the
                        // current command.
                        if (!clear && commandId != null && commandId.equals(remoteCommandId)) {
                            remoteCommandId = null;
                            remoteCommandType = null;
                        }
                        setStatus(fullScanConfirmed ? green : yellow, fullScanConfirmed ? adapterLabel + " · Verbunden" : "Ford-PCM nicht bestätigt · Prüfung unvollständig");
                    });
                } catch (Exception failure) {
                    logEvent("Diagnose · " + (clear ? "Löschen" : "Fehlerlesen") + " fehlgeschlagen · " + failureClasses(failure));
                    // Duration is the time since connectedAt when that is set, otherwise 0.
                    LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "failed", connectedTransport, adapterLabel, connectedAdapterAddress, customerAccessId, connectedProtocol, 0L, connectedAt > 0 ? System.currentTimeMillis() - connectedAt : 0L, connectedPids, List.copyOf(telemetryEvents), connectedVin, Collections.emptyList(), failure.getMessage(), commandId);
                    ui.post(() -> {
                        if (token != operation) return;
                        faultRead = false;
                        codes = Collections.emptyList();
                        pendingCodes = Collections.emptyList();
                        pendingCodesChecked = false;
                        connectedDtcs = Collections.emptyList();
                        connectedDtcScanComplete = false;
                        connectedPendingDtcs = Collections.emptyList();
                        connectedPendingDtcScanComplete = false;
                        // An unverified Mode 03 answer on an open connection keeps the adapter
                        // connected and sets no automatic re-read.
                        if (!clear && failure instanceof ElmProtocol.UnverifiedDiagnosisException && connection != null && connection.isOpen()) {
                            pendingFaultRead = false;
                            lastFaultScanAt = SystemClock.elapsedRealtime();
                            setStatus(yellow, "Fehlerlesen nicht bestätigt · Adapter verbunden");
                            faultResult.setText("Fehlerspeicher nicht geprüft: Das Fahrzeug hat auf die EOBD-Fehlerabfrage (Mode 03) nicht gültig geantwortet.\nDer Adapter bleibt verbunden. Fehler erneut lesen oder den herstellerspezifischen Fehlerspeicher mit einem dafür geeigneten Diagnosegerät prüfen.");
                            return;
                        }
                        if (!clear) {
                            // Reconnect and repeat the read after an interrupted scan.
                            pendingFaultRead = true;
                            disconnect("Fehlerlesen unterbrochen. Verbindung wird neu aufgebaut.", true);
                            // The 400 ms delay runs search after disconnect has been posted.
                            ui.postDelayed(this::search, 400);
                        } else {
                            setStatus(red, "Löschen nicht bestätigt");
                            faultResult.setText(failure.getMessage() + "\nFehler erneut lesen.");
                        }
                    });
                }
            } finally {
                // Runs even for a stale token, but actionPending is released only if the token
                // still matches.
                ui.removeCallbacks(timeout);
                ui.post(() -> {
                    if (token == operation) {
                        actionPending = false;
                        controls();
                    }
                });
            }
        });
    }

    /**
     * When the Ford PCM is required, the standard codes come from faults and the stored argument
     * is not used. An incomplete PCM read is reported instead of a fault-free total.
     */
    private String formatFaultResult(List<String> stored, List<String> pending, boolean pendingChecked, boolean clear) {
        StringBuilder text = new StringBuilder(clear ? "Nach dem Löschen erneut geprüft:\n" : "OBD-Motorfehler:\n");
        if (faults != null && faults.fordPcmRequired()) {
            appendFaultCodes(text, "Gespeichert (Mode 03)", faults.standardCodes());
            if (faults.pcm().complete()) {
                appendFaultCodes(text, "Ford-PCM (erweiterte Abfrage)", faults.pcm().codes());
            } else {
                text.append("\nFord-PCM: nicht bestätigt – ").append(faults.pcm().message()).append(" Kein fehlerfreies Gesamtergebnis.");
            }
            if (clear) {
                text.append("\nMode 04 löscht nur Standard-OBD-Fehler; Ford-PCM wurde erneut gelesen.");
            }
        } else {
            appendFaultCodes(text, "Gespeichert (Mode 03)", stored);
        }
        if (pendingChecked) {
            appendFaultCodes(text, "Ausstehend (Mode 07)", pending);
        } else {
            text.append("\nAusstehend (Mode 07): nicht geprüft – keine gültige Fahrzeugantwort.");
        }
        return text + "\n\nWeitere Steuergeräte (z. B. ABS) und andere herstellerspezifische Fehlerspeicher (z. B. VW KWP-1281) wurden nicht geprüft.";
    }

    private void appendFaultCodes(StringBuilder text, String label, List<String> values) {
        // Prints "keine" for an empty list, otherwise the count; two codes give "label: 2"
        // followed by one line per code.
        text.append("\n").append(label).append(": ").append(values.isEmpty() ? "keine" : values.size());
        for (String code : values) {
            text.append("\n").append(code);
            String description = dtcCatalog.description(code);
            // A description is appended only when the catalog returns non-blank text.
            if (description != null && !description.isBlank()) {
                text.append(" — ").append(description);
            }
        }
    }

    private void readExtendedMeasurements() {
        // The session is captured once so the worker keeps using it even if the field changes.
        ElmLive.Session current = session;
        if (!"pro".equals(obdTier) || !liveConnected || current == null || actionPending) {
            return;
        }
        int token = operation;
        actionPending = true;
        controls();
        extendedResult.setText("Zusatz-Messwerte werden gelesen …");
        worker.execute(() -> {
            // There is no catch, so a failure is not shown, but the finally block still releases
            // actionPending.
            try {
                List<String> rows = ExtendedObdMeasurements.read(current.commands(), current.advertisedPids());
                for (String row : rows) {
                    logEvent("Zusatzmesswert · " + row);
                }
                ui.post(() -> {
                    if (token == operation) {
                        extendedResult.setText(rows.isEmpty() ? "Das Fahrzeug meldet keine der zusätzlichen Standard-OBD-PIDs." : String.join("\n\n", rows));
                    }
                });
            } finally {
                ui.post(() -> {
                    if (token == operation) {
                        actionPending = false;
                        controls();
                    }
                });
            }
        });
    }

    private void sendResult() {
        // Needs a confirmed full scan; the fragment for codes P0300 and P0171 is
        // "obd_native=1&codes=P0300,P0171", and for no codes it is "obd_native=1&codes=".
        if (!"pro".equals(obdTier) || returnUrl == null || !faultRead || actionPending) {
            return;
        }
        Uri result = Uri.parse(returnUrl).buildUpon()
                .encodedFragment("obd_native=1&codes=" + String.join(",", codes))
                .build();
        startActivity(new Intent(this, PartnerLauncherActivity.class).setData(result));
        finish();
    }

    private void toggleRecording() {
        if (!"pro".equals(obdTier)) return;
        synchronized (recordLock) {
            // A second tap while recording saves and ends the recording.
            if (recording) {
                stopRecording();
                status.setText("Aufzeichnung gespeichert · " + recordRows + " Messwerte. Export ist möglich.");
                return;
            }
            // A recording can start only while live values are running on a live connection.
            if (!busy || !liveConnected) {
                status.setText("Zuerst den Adapter im Modus Livewerte verbinden.");
                return;
            }
            try {
                // Each recording gets its own file name from the current millis, e.g.
                // rg-log-1700000000000.csv.
                recordFile = new File(getFilesDir(), "rg-log-" + System.currentTimeMillis() + ".csv");
                recordWriter = new OutputStreamWriter(new FileOutputStream(recordFile), StandardCharsets.UTF_8);
                // Header lines start with "#"; the vehicle line falls back to "unassigned" when
                // returnUrl is null.
                recordWriter.write("# RG Logger; catalog=2cbf804aeb49c9e65a87f2dbf471a93ac52c66e886a50926c4b0d45d75bb164b; suite_contract=a01ab59a097f730ea5ae315a1d71e9d604f1f14e42a62f514d96fb504a79406b\n# vehicle=" + Objects.toString(returnUrl, "unassigned") + "\n");
                for (SuiteMeasurements.Value value : MeasurementPages.active(selectedPids, session.measurements())) {
                    recordWriter.write("# PID " + value.pid() + "; " + value.name() + "; " + value.unit() + "\n");
                }
                recordWriter.write("timestamp_ms,pid,value\n");
                recordRows = 0;
                // recording becomes true only after the whole header is written.
                recording = true;
                // Only the file name is stored, not the path.
                getPreferences(MODE_PRIVATE).edit().putString("recording", recordFile.getName()).apply();
                status.setText("Aufzeichnung läuft. Zum Speichern erneut antippen.");
            } catch (IOException failure) {
                // Closes the partial writer; the file itself is kept.
                stopRecording();
                status.setText("Aufzeichnung konnte nicht gestartet werden.");
            }
        }
    }

    private void stopRecording() {
        synchronized (recordLock) {
            // Cleared before closing so no further rows are accepted. Close errors are ignored and
            // the writer is dropped either way.
            recording = false;
            try { if (recordWriter != null) recordWriter.close(); } catch (IOException ignored) { }
            recordWriter = null;
        }
    }

    private void exportRecording() {
        if (!"pro".equals(obdTier)) return;
        // Stopping first closes the writer so the file is complete; recordFile stays set after
        // stopping, which keeps export possible.
        stopRecording();
        if (recordFile == null || !recordFile.isFile()) {
            status.setText("Noch keine Aufzeichnung vorhanden.");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/csv").putExtra(Intent.EXTRA_TITLE, recordFile.getName());
        // The chosen target is delivered to onActivityResult with request code 81.
        startActivityForResult(intent, 81);
    }

    void acceptDevelopmentCapture(DevelopmentCaptureClient.Job job) {
        // A new job is ignored while a capture is already running.
        if (developmentScanRunning) {
            return;
        }
        developmentJob = job;
        if (!liveConnected) {
            // Connect first; the capture starts once the adapter is live.
            if (!busy && discovery == null) {
                search();
            }
            return;
        }
        maybeStartDevelopmentCapture();
    }
}
