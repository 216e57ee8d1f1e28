package com.syrotor.partner;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ObdActivity extends NativeScreen {
    private record ReadyConnection(
            ObdConnection connection,
            ElmLive.Session session,
            LiveTimingCommands timing
    ) {
    }
    private interface Open { void connect(ObdConnection connection) throws Exception; }
    private static final String DEVELOPMENT_EXPORT_PATTERN =
            "rg-development-[0-9a-f-]{36}\\.jsonl";

    /**
     * Heartbeat, access and update checks get their own threads so they do not queue behind long
     * adapter work on worker.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final java.util.concurrent.ScheduledExecutorService worker =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
    private final java.util.concurrent.ScheduledExecutorService heartbeatWorker =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
    private final java.util.concurrent.ExecutorService accessWorker =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    private final java.util.concurrent.ExecutorService updateCheckWorker =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Connection generation counter, compared against tokens captured by async work.
     */
    private volatile int operation;
    private volatile boolean busy;
    private volatile boolean actionPending;
    private volatile boolean liveConnected;
    private volatile boolean pendingFaultRead;
    private boolean nativeResumed;
    private int green;
    private int yellow;
    private int gray;
    private TextView screenTitle;
    private TextView status;
    private TextView faultResult;
    private TextView updated;
    private TextView searchPrompt;
    private TextView catalogSummary;
    private AdapterRadarView radar;
    private java.util.List<String> codes;
    private boolean faultRead;
    private boolean searchStopped;
    private OnBackInvokedCallback backCallback;
    private volatile ObdConnection connection;
    private volatile ElmLive.Session session;
    private volatile LiveTimingCommands liveTiming;
    private AdapterDiscovery discovery;
    private AdapterDiscovery.Candidate activeBluetoothCandidate;
    private File recordFile;
    private volatile boolean developmentAllowed;
    private File developmentExport;
    private DevelopmentCaptureClient.Job developmentJob;
    private volatile boolean developmentScanRunning;
    private final GaugeHistory gaugeHistory = new GaugeHistory();
    private final VehicleVoltage vehicleVoltage = new VehicleVoltage();
    private final java.util.Map<Integer, String> readings =
            new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<Integer, Double> liveNumbers =
            new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<Integer, Long> liveReadAt =
            new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Set<Integer> availablePids =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final java.util.concurrent.ConcurrentLinkedDeque<String> telemetryEvents =
            new java.util.concurrent.ConcurrentLinkedDeque<>();
    private final java.util.Deque<AdapterDiscovery.Candidate> adapterFallbacks =
            new java.util.ArrayDeque<>();
    private final java.util.Set<String> quicklyProbedAdapters = new java.util.HashSet<>();
    private volatile long lastFaultScanAt;
    private volatile boolean periodicFaultScanInFlight;
    private long lastLiveUploadAt;
    private String customerAccessId;
    private String connectedTransport;
    private String adapterLabel;
    private String connectedAdapterAddress;
    private Integer connectedProtocol;
    private String connectedVin;
    private String connectedVehicleName;
    private java.util.List<String> connectedDtcs;
    private volatile String telemetryConnectionId;
    private java.util.Set<Integer> connectedPids;
    private long connectedAt;
    private volatile boolean remoteClearInFlight;
    private final Runnable remoteCommandPoll;

    private void maybeStartDevelopmentCapture() {
        DevelopmentCaptureClient.Job job = developmentJob;
        if (job == null || developmentScanRunning || !liveConnected || session == null) return;
        // Adapter actions share one channel, so the capture waits and rechecks every second
        // instead of interleaving with them.
        if (actionPending || periodicFaultScanInFlight || remoteClearInFlight) {
            // Try again once the running adapter actions are done.
            ui.postDelayed(this::maybeStartDevelopmentCapture, 1_000);
            return;
        }
        // A job bound to another VIN or adapter is paused and dropped, so it is not retried
        // against this vehicle.
        if (!job.vin().equals(connectedVin)
                || !job.address().equals(connectedAdapterAddress)) {
            developmentJob = null;
            DevelopmentCaptureClient.pause(
                    this,
                    job,
                    "VIN oder Adapter stimmt nicht mit dem Auftrag überein."
            );
            return;
        }
        // When begin refuses, nothing here has changed yet, so returning leaves the state
        // consistent.
        if (!DevelopmentCaptureClient.begin()) return;
        // Flags are set before controls() so the buttons already show the busy state.
        developmentScanRunning = true;
        actionPending = true;
        developmentJob = null;

        stopRecording();
        controls();
        // Generation token for this capture. The worker and UI callbacks act only while it still
        // equals operation, which disconnect increments.
        int token = operation;

        // Snapshot the volatile fields so the worker keeps using this connection even after
        // disconnect nulls the fields.
        ElmLive.Session current = session;
        ObdConnection active = connection;
        LiveTimingCommands timing = liveTiming;

        setStatus(
                yellow,
                job.automatic()
                        ? "Erstes Fahrzeugprofil wird gelesen · Liveanzeigen pausiert"
                        : "Werkstatt-Datenerfassung läuft · Liveanzeigen pausiert"
        );

        worker.execute(() -> {
            ElmDevelopmentScan.Result result = null;
            try (DevelopmentCaptureClient.Upload upload =
                         new DevelopmentCaptureClient.Upload(
                                 ObdActivity.this,
                                 job,
                                 current,
                                 () -> token == operation
                                         && liveConnected
                                         && active != null
                                         && active.isOpen(),
                                 message -> ui.post(() -> {
                                     if (token == operation) {
                                         setStatus(yellow, message);
                                     }
                                 })
                         )) {
                // Only the file name is stored. exportDevelopmentCapture rebuilds the path and
                // checks the name against the pattern.
                developmentExport = upload.file;
                getPreferences(MODE_PRIVATE)
                        .edit()
                        .putString("development_export", upload.file.getName())
                        .apply();

                // Throwing sends a cancelled job through the same log-and-cleanup path as a failed
                // one.
                if (upload.cancelled()) {
                    throw new IOException("Auftrag nicht mehr aktiv.");
                }
                // Fast live polling is turned off and diagnostic mode restored before the scan
                // sends its own requests.
                if (timing != null) {
                    timing.preferFast(false);
                    timing.restoreDiagnosticMode();
                }
                ElmDevelopmentScan scan = new ElmDevelopmentScan(
                        active::developmentRead,
                        current.protocol(),
                        job.vin(),
                        current.selectedEcu(),
                        current.advertisedPids(),
                        job.deep(),
                        job.cursor(),
                        job.targets(),
                        upload,
                        SystemClock::elapsedRealtime,
                        Thread::sleep,
                        active::isOpen
                );
                result = scan.run();
                // A failed scan closes the channel, so the finally block finds it closed and
                // disconnects.
                if (result.status().equals("failed")) {
                    active.close();
                }
                upload.finish(result);
            } catch (Exception error) {
                logEvent("Entwicklungsdaten · pausiert · "
                        + Objects.toString(
                                error.getMessage(),
                                error.getClass().getSimpleName()
                        ));
            } finally {
                // Runs on every path so it pairs with the successful begin above.
                DevelopmentCaptureClient.finished();
                ElmDevelopmentScan.Result finished = result;
                ui.post(() -> {
                    // The running flag is cleared even for a stale generation. actionPending was
                    // already reset by disconnect in that case.
                    developmentScanRunning = false;
                    if (token != operation) return;
                    actionPending = false;
                    controls();
                    if (active != null && active.isOpen()) {
                        setStatus(
                                finished != null
                                        && finished.status().equals("completed")
                                        ? green
                                        : yellow,
                                finished == null
                                        ? "Datenerfassung pausiert. Lokaler Bericht bleibt gespeichert."
                                        : finished.message()
                        );
                    } else {
                        disconnect(
                                "Adapterkanal unterbrochen. "
                                        + "Entwicklungsdaten bis zum Abbruch gespeichert.",
                                true
                        );
                    }
                });
            }
        });
    }

    private void showDevelopmentMenu() {
        if (!developmentAllowed) return;
        // Index 1 is export in both lists, so the handler checks it before looking at the running
        // state.
        String[] options = developmentScanRunning
                ? new String[] {"Erfassung abbrechen", "Letzten Bericht exportieren"}
                : new String[] {"Erfassung im Backend starten", "Letzten Bericht exportieren"};
        new AlertDialog.Builder(this)
                .setTitle("RG Entwicklung")
                .setItems(options, (ignored, selected) -> {
                    if (selected == 1) {
                        exportDevelopmentCapture();
                    } else if (developmentScanRunning) {
                        cancel();
                    } else if (!liveConnected) {
                        setStatus(gray, "Fahrzeug zuerst verbinden.");
                    } else {
                        try {
                            showPortal(
                                    DevelopmentCaptureClient.backendUrl(
                                            connectedAdapterAddress
                                    )
                            );
                        } catch (Exception error) {
                            setStatus(red, error.getMessage());
                        }
                    }
                })
                .setNegativeButton("Schließen", null)
                .show();
    }

    private void exportDevelopmentCapture() {
        if (!developmentAllowed) return;
        String name = getPreferences(MODE_PRIVATE)
                .getString("development_export", "");
        // The stored name must match the fixed pattern, so no path separator can reach the File
        // below. A missing entry fails the match.
        if (!name.matches(DEVELOPMENT_EXPORT_PATTERN)) {
            setStatus(gray, "Noch kein Entwicklungsbericht gespeichert.");
            return;
        }
        developmentExport = new File(getFilesDir(), name);
        if (!developmentExport.isFile()) {
            setStatus(gray, "Entwicklungsbericht nicht vorhanden.");
            return;
        }
        // Request code 82 routes the result to the development export branch in onActivityResult.
        startActivityForResult(
                new android.content.Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/x-ndjson")
                        .putExtra(Intent.EXTRA_TITLE, name),
                82
        );
    }

    @Override
    protected void onActivityResult(int request, int result, android.content.Intent data) {
        super.onActivityResult(request, result, data);
        // Request codes: 40 standby setup, 38 Bluetooth enable, 81 recording export, 82
        // development export. Any other code leaves source null, so nothing is copied.
        if (request == 40) {
            finishStandbySetup();
        } else if (request == 38) {
            if (result == RESULT_OK) ui.post(this::search);
            else {
                setStatus(red, "Bluetooth wurde nicht eingeschaltet. Ohne Bluetooth bitte WLAN wählen.");
                uploadDiscoveryFailure("Bluetooth wurde nicht eingeschaltet.");
            }
        } else {
            // The development file is written out only while development access is still allowed
            // when the result arrives.
            File source = request == 82 && developmentAllowed
                    ? developmentExport
                    : request == 81 ? recordFile : null;
            if (result == RESULT_OK && data != null
                    && data.getData() != null && source != null) {
                try (InputStream input = new FileInputStream(source);
                     OutputStream output = getContentResolver().openOutputStream(data.getData())) {
                    // A null stream is turned into an IOException so it gets the same failure
                    // message as a write error.
                    if (output == null) throw new java.io.IOException();
                    byte[] buffer = new byte[8 * 1024];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        output.write(buffer, 0, read);
                    }
                    status.setText(request == 82
                            ? "Entwicklungsdaten exportiert."
                            : "Aufzeichnung exportiert.");
                } catch (java.io.IOException ignored) {
                    status.setText("Export fehlgeschlagen. Die Aufzeichnung bleibt in der App gespeichert.");
                }
            }
        }
    }

    private void cancel() {
        // Read before disconnect clears busy and discovery.
        boolean active = busy || discovery != null;
        if (active) {
            logEvent("App-Lifecycle · laufende Adaptersuche oder Verbindung beim Schließen abgebrochen");
        }
        // Drops a requested fault read so it does not fire on a later connection.
        pendingFaultRead = false;
        disconnect("Getrennt", false);
    }

    private void disconnect(String message, boolean connectionFailure) {
        // Captured before clearing, so the disconnect telemetry is sent only for connections that
        // were fully established.
        boolean establishedConnection = liveConnected;
        liveConnected = false;
        vehicleVoltage.reset();
        refreshConnectedVoltage();
        ObdConnectionKeepAliveService.stop(this);
        stopConnectionHeartbeat();
        // While the screen is resumed the remote command poll keeps running without a connection.
        if (!nativeResumed) ui.removeCallbacks(remoteCommandPoll);
        if (establishedConnection) {
            logEvent("Verbindung nach erfolgreichem Aufbau abgebrochen · " + message);
            LoggerTelemetry.upload(
                    this,
                    UUID.randomUUID().toString(),
                    "disconnected",
                    connectedTransport,
                    adapterLabel,
                    connectedAdapterAddress,
                    customerAccessId,
                    connectedProtocol,
                    0L,
                    connectedAt > 0 ? System.currentTimeMillis() - connectedAt : 0L,
                    connectedPids,
                    java.util.List.copyOf(telemetryEvents),
                    connectedVin,
                    connectedDtcs,
                    message
            );
        }
        telemetryConnectionId = null;
        connectedVehicleName = null;
        connectedVin = null;
        // Bumping the generation makes every callback still holding an older token drop its
        // result, so late work from this connection cannot touch the next one.
        ++operation;
        liveConnected = false;
        busy = false;
        actionPending = false;
        periodicFaultScanInFlight = false;
        lastFaultScanAt = 0L;
        liveTiming = null;
        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (discovery != null) {
            discovery.close();
            discovery = null;
        }
        stopPairing();
        stopRecording();
        faultRead = false;
        codes = java.util.Collections.emptyList();
        adapterFallbacks.clear();
        quicklyProbedAdapters.clear();
        activeBluetoothCandidate = null;
        availablePids.clear();
        liveNumbers.clear();
        gaugeHistory.clear();
        liveReadAt.clear();
        lastLiveUploadAt = 0L;
        // The views may not exist yet, so UI updates are skipped and only the state is reset.
        if (status != null) {
            controls();
            radar.setConnected(false);
            screenTitle.setText(connectionFailure ? "Verbindung fehlgeschlagen" : "Adapter getrennt");
            searchPrompt.setText("Zum erneuten Suchen den Bluetooth-Kreis antippen.");
            setStatus(connectionFailure ? red : gray, message);
            faultResult.setText("");
            // readings is not cleared, so the last values stay visible until the next connection.
            updated.setText(readings.isEmpty()
                    ? "Keine Verbindung"
                    : "Letzte Werte · Verbindung getrennt");
            catalogSummary.setText(SuiteMeasurements.VALUES.length
                    + " dekodierte EOBD-Werte aus dem RG-Suite-Katalog. "
                    + "Letzte Werte bleiben bis zur nächsten Verbindung sichtbar.");
            renderGauges();
        }
        // Retries only after a failure, and only if the user has not stopped searching.
        if (connectionFailure && !searchStopped) retrySearchOrAsk();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Takes the 36-character hex-and-hyphen segment from a path ending in
     * /customer-app/<id>/diagnostics and returns it lowercased. Returns null for a null input, a
     * missing path or no match.
     */
    private static String customerAccessId(String code) {
        if (code == null) return null;
        String path = Uri.parse(code).getPath();
        if (path == null) return null;
        Matcher match = Pattern
                .compile("/customer-app/([0-9a-fA-F-]{36})/diagnostics$")
                .matcher(path);
        return match.find() ? match.group(1).toLowerCase(Locale.ROOT) : null;
    }

    @Override
    protected void onDestroy() {
        // OnBackInvokedDispatcher exists only from API 33.
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        // cancel runs first so the generation is bumped and the connection closed before the
        // workers are interrupted.
        cancel();
        worker.shutdownNow();
        heartbeatWorker.shutdownNow();
        accessWorker.shutdownNow();
        updateCheckWorker.shutdownNow();
        // Drops pending UI posts, including the delayed capture retry and the remote command poll.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
