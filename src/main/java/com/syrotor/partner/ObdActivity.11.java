package com.syrotor.partner;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * OBD screen that connects to an adapter, reads vehicle data and live values, and reports them by
 * telemetry. Fields marked volatile are written on the worker thread and read on the main thread.
 */
public final class ObdActivity extends NativeScreen {
    private String adapterLabel;
    private boolean administratorActivity;
    private volatile boolean busy;
    private TextView catalogSummary;
    private String connectedAdapterAddress;
    private long connectedAt;
    private TextView connectedDetails;
    private boolean connectedDtcScanComplete;
    private boolean connectedPendingDtcScanComplete;
    private Integer connectedProtocol;
    private String connectedTransport;
    private String connectedVehicleName;
    private String connectedVin;
    private volatile ObdConnection connection;
    private int consecutiveLiveFailures;
    private String customerAccessId;
    private boolean faultRead;
    private TextView faultResult;
    private volatile FaultSession faults;
    private int green;
    private boolean hasStoredMeasurementSelection;
    private volatile long lastFaultScanAt;
    private volatile String lastLiveOptimizationSummary;
    private volatile String lastLiveRateSummary;
    private volatile boolean liveConnected;
    private long liveRateRequestMsTotal;
    private long liveRateRequests;
    private long liveRateSlowestMs;
    private long liveRateStartedAt;
    private long liveRateValues;
    private volatile LiveTimingCommands liveTiming;
    private volatile int operation;
    private boolean pendingCodesChecked;
    private volatile boolean pendingFaultRead;
    private volatile boolean periodicFaultScanInFlight;
    private TextView protocolStep;
    private boolean quickReconnectTried;
    private AdapterRadarView radar;
    private String remoteCommandId;
    private String remoteCommandType;
    private volatile boolean remoteLiveEnabled;
    private String returnUrl;
    private int searchAttempts;
    private long searchStartedAt;
    private boolean searchStopped;
    private volatile Set<Integer> selectedPids;
    private volatile ElmLive.Session session;
    private volatile String telemetryConnectionId;
    private TextView updated;
    private int yellow;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final GaugeHistory gaugeHistory = new GaugeHistory();
    private final VehicleVoltage vehicleVoltage = new VehicleVoltage();
    private final Map<Integer, String> readings = new ConcurrentHashMap<>();
    private final Map<Integer, Double> liveNumbers = new ConcurrentHashMap<>();
    private final Map<Integer, Long> liveReadAt = new ConcurrentHashMap<>();
    private final Set<Integer> availablePids = ConcurrentHashMap.newKeySet();
    private final Set<Integer> unreliablePids = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Integer> liveReadFailures = new ConcurrentHashMap<>();
    private final ConcurrentLinkedDeque<String> telemetryEvents = new ConcurrentLinkedDeque<>();
    private List<String> codes;
    private List<String> pendingCodes;
    private List<String> connectedDtcs;
    private List<String> connectedPendingDtcs;
    private Set<Integer> connectedPids;
    private volatile Set<Integer> remoteSelectedPids;
    private volatile String obdTier;
    private final MeasurementExtrema extrema;
    private final ObdLaunchMode launchMode;

    /**
     * Opens the transport on the given connection. Any exception ends the attempt through the
     * failure path in open.
     */
    private interface Open {
        void connect(ObdConnection obdConnection) throws Exception;
    }

    /**
     * Connects through step on the single worker thread, then reads the VIN, checks authorization,
     * and reads faults, odometer and MIL. It then uploads the result and starts live polling. UI
     * fields are only changed from ui.post callbacks that check the token.
     */
    private void open(
        String label,
        String address,
        String transport,
        Open step,
        boolean quickProbe,
        Runnable rememberAdapter
    ) {
        // A second call while a connection attempt is running is ignored. busy is only set here;
        // it is never cleared in this method.
        if (busy) return;
        busy = true;
        adapterLabel = label;
        // Each attempt takes a new token. Every worker step and UI callback below compares it with
        // operation and drops its result once a newer operation has started.
        final int token = ++operation;
        telemetryConnectionId = UUID.randomUUID().toString();
        // Klassisches Bluetooth startet mit ELM-Protokoll 6.
        final Integer preferredProtocol = "bluetooth_classic".equals(transport)
            ? Integer.valueOf(6)
            : null;
        final String eventId = UUID.randomUUID().toString();
        final long started = System.currentTimeMillis();
        final ConnectionTrace trace = new ConnectionTrace();
        controls();
        setStatus(yellow, label + " · Verbindung und OBD-Protokolle werden geprüft …");
        // The remote command id goes with the attempt unless the command is clear_fault_codes. The
        // later uploads follow the same rule.
        LoggerTelemetry.upload(this, eventId, "attempting", transport, label, address, customerAccessId,
            null, searchStartedAt > 0 ? started - searchStartedAt : 0, 0, Collections.emptyList(),
            java.util.List.copyOf(telemetryEvents), null, Collections.emptyList(), null,
            !"clear_fault_codes".equals(remoteCommandType) ? remoteCommandId : null);
        // The watchdog for this token is given 150 000 ms, which is 150 s. The finally block
        // removes it on every outcome, including the early returns.
        final Runnable watchdog = watchdog(token, 150_000L);
        worker.execute(() -> {
            String uploadedVin = null;
            Integer uploadedProtocol = null;
            try {
                ReadyConnection result = connectWithRecovery(step, token, preferredProtocol, quickProbe, trace);
                ObdConnection current = result.connection();
                ElmLive.Session ready = result.session();
                // The operation was superseded while connecting. The new connection is closed and
                // no field or UI state is touched.
                if (token != operation) {
                    current.close();
                    return;
                }
                String vin = null;
                Integer odometerKilometers = null;
                List<String> storedCodes = Collections.emptyList();
                List<String> pendingStoredCodes = Collections.emptyList();
                Boolean malfunctionLamp = null;
                boolean storedFaultsComplete = false;
                boolean pendingFaultsComplete = false;
                // A missing VIN does not abort the connection. vin stays null, and the later steps
                // fall back to customerAccessId or report the VIN as unavailable.
                try {
                    vin = ElmProtocol.readVin(current, ready.protocol());
                    uploadedVin = vin;
                    logEvent("Fahrzeug · VIN gelesen");
                } catch (Exception e) {
                    logEvent("Fahrzeug · VIN nicht verfügbar · "
                        + Objects.toString(e.getMessage(), e.getClass().getSimpleName()));
                }
                // Das Protokoll wird auch ohne lesbare FIN für die Fehlermeldung gemerkt.
                uploadedProtocol = ready.protocol();
                // A DeniedException thrown here or below reaches the catch block. That upload then
                // omits customerAccessId.
                AdapterAuthorization.Result authorization =
                    AdapterAuthorization.check(this, address, vin);
                // Ein Fernauftrag ist an genau ein angemeldetes Fahrzeug gebunden.
                // Diese Grenze bleibt auch wirksam, wenn die Adapterfreigabe selbst
                // ein anderes Fahrzeugprofil liefern würde.
                if (remoteCommandId != null
                    && customerAccessId != null
                    && authorization.accessId() != null
                    && !customerAccessId.equalsIgnoreCase(authorization.accessId())) {
                    // This only fires when all three values are present. If either access id is
                    // null, the id from the authorization is taken over unchecked.
                    throw new AdapterAuthorization.DeniedException(
                        "Der Diagnoseauftrag gehört zu einem anderen Fahrzeug."
                    );
                }
                // This overwrites any access id that was set before, possibly with null.
                customerAccessId = authorization.accessId();
                returnUrl = authorization.returnUrl();
                connectedVehicleName = authorization.vehicleName();
                remoteSelectedPids = remoteSelection(customerAccessId);
                // 29-Bit-CAN: Motorsteuergerät zusätzlich über seine Teilenummer bestätigen.
                if (ready.protocol() == 7 && "18DAF110".equals(ready.selectedEcu())) {
                    logEvent("Fahrzeug · 29-Bit-Motorsteuergerät 18DAF110 funktional bestätigt");
                    String enginePartNumber = ElmEcuIdentification.readEnginePartNumber(current, ready);
                    if (enginePartNumber != null) {
                        logEvent("Fahrzeug · 29-Bit-Motorsteuergerät 18DA10F1 physisch bestätigt"
                            + " · Teilenummer " + enginePartNumber);
                    } else {
                        logEvent("Fahrzeug · 29-Bit-Teilenummer nicht verfügbar");
                    }
                }
                boolean remoteLiveStart = "start_live_values".equals(remoteCommandType);
                boolean keepLiveConnectionAlive =
                    remoteLiveStart || livePreference(customerAccessId);
                remoteLiveEnabled = keepLiveConnectionAlive;
                // Per-vehicle state is reset before session and faults are published, so readers
                // of the new session never see the previous vehicle's extremes or voltage.
                extrema.reset();
                session = ready;
                vehicleVoltage.reset();
                String localVin = vin;
                faults = new FaultSession(
                    result.timing(), ready.commands(), ready.protocol(),
                    current::clearConfirmedFaults, localVin
                );
                liveConnected = true;
                logEvent("Adapterfreigabe · Gerät und Fahrzeug serverseitig geprüft");
                connectedTransport = transport;
                connectedAdapterAddress = address;
                connectedVin = vin;
                // First publication of the connection, made before any fault read. The code lists
                // are empty and both scans count as incomplete until the second publication below
                // replaces them.
                connectedPids = Set.copyOf(ready.advertisedPids());
                connectedProtocol = ready.protocol();
                connectedDtcs = Collections.emptyList();
                connectedPendingDtcs = Collections.emptyList();
                connectedDtcScanComplete = false;
                connectedPendingDtcScanComplete = false;
                connectedAt = System.currentTimeMillis();
                lastFaultScanAt = SystemClock.elapsedRealtime();
                // Stays true until the initial fault read has finished, where it is set back to
                // false.
                periodicFaultScanInFlight = true;
                quickReconnectTried = false;
                String connectedEventId = UUID.randomUUID().toString();
                String connectedAccessId = customerAccessId;
                Integer connectedEcuProtocol = ready.protocol();
                long connectedAdapterDelayMs = searchStartedAt > 0
                    ? started - searchStartedAt : 0;
                // This first "connected" upload carries no fault codes. The upload after the fault
                // read reports codes, MIL, odometer and completeness.
                LoggerTelemetry.upload(this, connectedEventId, "connected", transport, label, address,
                    connectedAccessId, connectedEcuProtocol, connectedAdapterDelayMs,
                    System.currentTimeMillis() - started, ready.advertisedPids(),
                    java.util.List.of("Fahrzeugverbindung bestätigt; Fehlerprüfung läuft"),
                    localVin, Collections.emptyList(), null);
                // Shows the vehicle as connected at once, and clears the previous fault view,
                // while the slower reads below still run on the worker.
                ui.post(() -> {
                    if (token != operation) return;
                    refreshConnectedVoltage();
                    faultRead = false;
                    codes = Collections.emptyList();
                    pendingCodes = Collections.emptyList();
                    pendingCodesChecked = false;
                    ObdConnectionKeepAliveService.start(this);
                    startConnectionHeartbeat();
                    resumeRemoteCommandPolling();
                    radar.setConnected(true);
                    controls();
                    showConnectedVehicle();
                    connectedDetails.setText("Adapter:   " + label
                        + (administratorActivity
                            ? "\nAdmin-Test · keine Kundenzuordnung"
                            : "pro".equals(obdTier)
                            ? "\nProtokoll:   " + protocolName(ready.protocol())
                            : customerAccessId != null
                            ? "\nFahrzeug erkannt · bereit für Ferndiagnose"
                            : "\nFahrzeug noch nicht per VIN zugeordnet"));
                    protocolStep.setText("●   OBD-II-Protokoll                      " + protocolName(ready.protocol()));
                    setStatus(green, label + " · Verbunden");
                });
                // A false result ends the task here. There is no fault read, no second upload and
                // no live polling, and the catch block does not run.
                if (!readConnectedVoltage(token, ready, result.timing())) {
                    return;
                }
                // storedFaultsRead means the request succeeded. storedFaultsComplete can still be
                // false when the result is partial.
                boolean storedFaultsRead = false;
                try {
                    storedCodes = faults.read();
                    storedFaultsRead = true;
                    storedFaultsComplete = faults.complete();
                    logEvent("Diagnose · " + storedCodes.size()
                        + " Fehlercodes gelesen" + (storedFaultsComplete
                            ? ""
                            : " · Ford-PCM unvollständig"));
                } catch (Exception e) {
                    logEvent("Diagnose · Fehlercodes nicht verfügbar · "
                        + Objects.toString(e.getMessage(), e.getClass().getSimpleName()));
                }
                // Ausstehende Fehlercodes nur nach erfolgreichem Lesen des Fehlerspeichers.
                if (storedFaultsRead) {
                    try {
                        pendingStoredCodes = faults.readPending();
                        pendingFaultsComplete = true;
                        logEvent("Diagnose · " + pendingStoredCodes.size()
                            + " ausstehende Fehlercodes gelesen");
                    } catch (Exception e) {
                        logEvent("Diagnose · ausstehende Fehlercodes nicht verfügbar · "
                            + Objects.toString(e.getMessage(), e.getClass().getSimpleName()));
                    }
                }
                // Kilometerstand (PID A6) nur lesen, wenn das Fahrzeug ihn meldet;
                // ein Lesefehler bricht die Verbindung nicht ab.
                if (ready.advertisedPids().contains(0xA6)) {
                    try {
                        odometerKilometers = ElmProtocol.readOdometer(current, ready.protocol());
                        logEvent("Fahrzeug · Kilometerstand gelesen");
                    } catch (Exception e) {
                        logEvent("Fahrzeug · Kilometerstand nicht verfügbar · "
                            + Objects.toString(e.getMessage(), e.getClass().getSimpleName()));
                    }
                } else {
                    logEvent("Fahrzeug · OBD-Kilometerstand nicht unterstützt");
                }
                try {
                    malfunctionLamp = ElmProtocol.readMil(current);
                    // A null result means the lamp state is unknown, and nothing is logged.
                    if (malfunctionLamp != null) {
                        logEvent("Motorkontrolllampe · "
                            + (malfunctionLamp ? "aktiv" : "aus"));
                    }
                } catch (Exception error) {
                    logEvent("Motorkontrolllampe · Zustand nicht verfügbar");
                }
                if (pendingFaultRead || "read_fault_codes".equals(remoteCommandType)) {
                    logEvent("Diagnoseauftrag · Fahrzeugverbindung hergestellt und initiales Fehlerlesen ausgeführt");
                }
                LinkedHashSet<Integer> uploadPids = new LinkedHashSet<>(ready.advertisedPids());
                logEvent("EOBD · Fahrzeug meldet " + uploadPids.size()
                    + " Standard-PIDs · " + ready.measurements().size()
                    + " im RG-Katalog dekodierbar");
                // Admin-Testverbindungen erhalten kein Fahrzeug-Erstprofil.
                String deviceProfileKey = administratorActivity
                    ? null
                    : FirstVehicleProfile.key(address, vin != null ? vin : customerAccessId);
                // Beim ersten Verbinden von Adapter und Fahrzeug wird die vollständige
                // Verbindungsspur protokolliert.
                boolean firstVehicleProfile = deviceProfileKey != null
                    && !getPreferences(MODE_PRIVATE).getBoolean(deviceProfileKey, false);
                // finish() is called on every successful connect. Its events are logged only for a
                // first adapter/vehicle pairing.
                for (String event : trace.finish()) {
                    if (firstVehicleProfile) {
                        logDiagnosticEvent(event);
                    }
                }
                if (firstVehicleProfile) {
                    logDiagnosticEvent("Fahrzeug-Erstprofil · Adapter und OBD-Leseantworten erfasst"
                        + (vin != null ? " · FIN bestätigt" : " · FIN nicht verfügbar"));
                }
                // Second publication: the placeholders from above are replaced with the results of
                // the reads.
                connectedTransport = transport;
                connectedAdapterAddress = address;
                connectedVin = vin;
                connectedDtcs = List.copyOf(storedCodes);
                connectedDtcScanComplete = storedFaultsComplete;
                connectedPendingDtcs = List.copyOf(pendingStoredCodes);
                connectedPendingDtcScanComplete = pendingFaultsComplete;
                connectedPids = Set.copyOf(uploadPids);
                connectedProtocol = ready.protocol();
                connectedAt = System.currentTimeMillis();
                consecutiveLiveFailures = 0;
                lastFaultScanAt = SystemClock.elapsedRealtime();
                // Clears the flag set above, so periodic fault scans may start now.
                periodicFaultScanInFlight = false;
                searchAttempts = 0;
                if (administratorActivity) {
                    logEvent("Admin-Test · Adapter bleibt ohne gespeicherte Priorität und Fahrzeugzuordnung");
                } else {
                    // Only non-admin connections persist the adapter. Admin tests leave the stored
                    // priority unchanged.
                    rememberAdapter.run();
                    logEvent("Adapterpriorität · erfolgreiche Fahrzeugverbindung dauerhaft gespeichert");
                }
                // Unreliable and failing PIDs are tracked per connection and start empty for each
                // vehicle.
                unreliablePids.clear();
                liveReadFailures.clear();
                LoggerTelemetry.upload(this, UUID.randomUUID().toString(),
                    "connected", transport, label, address, customerAccessId,
                    ready.protocol(), searchStartedAt > 0
                        ? started - searchStartedAt : 0,
                    System.currentTimeMillis() - started, uploadPids,
                    java.util.List.copyOf(telemetryEvents), vin, storedCodes,
                    null,
                    "clear_fault_codes".equals(remoteCommandType)
                        ? null : remoteCommandId,
                    malfunctionLamp, storedFaultsComplete,
                    odometerKilometers, pendingStoredCodes,
                    pendingFaultsComplete);
                // The first-profile flag is stored only after the full upload. An exception before
                // this point means the next connect logs the trace again.
                if (firstVehicleProfile) {
                    getPreferences(MODE_PRIVATE).edit().putBoolean(deviceProfileKey, true).apply();
                }
                // Effectively final copy for the UI lambda.
                boolean storedReadOnConnect = storedFaultsRead;
                ui.post(() -> {
                    if (token != operation) return;
                    ObdConnectionKeepAliveService.start(this);
                    startConnectionHeartbeat();
                    resumeRemoteCommandPolling();
                    radar.setConnected(true);
                    controls();
                    showConnectedVehicle();
                    connectedDetails.setText("Adapter:   " + label
                        + (administratorActivity
                            ? "\nAdmin-Test · keine Kundenzuordnung"
                            : "pro".equals(obdTier)
                            ? "\nProtokoll:   " + protocolName(ready.protocol())
                            : customerAccessId != null
                            ? "\nFahrzeug erkannt · bereit für Ferndiagnose"
                            : "\nFahrzeug noch nicht per VIN zugeordnet"));
                    protocolStep.setText("●   OBD-II-Protokoll                      " + protocolName(ready.protocol()));
                    // A pending remote live-values command opens the live view. Otherwise the
                    // diagnostics view is shown.
                    if ("start_live_values".equals(remoteCommandType)) showLiveData();
                    else showDiagnostics();
                    // If the stored read succeeded but was partial, its partial result is shown.
                    // If the request failed, the text explains that Mode 03 got no valid answer.
                    if (!connectedDtcScanComplete) {
                        faultResult.setText(storedReadOnConnect
                            ? formatFaultResult(connectedDtcs, connectedPendingDtcs,
                                connectedPendingDtcScanComplete, false)
                            : "Fehlerspeicher nicht geprüft: Das Fahrzeug hat auf die EOBD-Fehlerabfrage (Mode 03) nicht gültig geantwortet.\n"
                                + "Der Adapter bleibt verbunden. Fehler erneut lesen oder den herstellerspezifischen Fehlerspeicher mit einem dafür geeigneten Diagnosegerät prüfen.");
                    }
                    // A pending local or remote fault-read request is answered from the codes read
                    // during the connect, instead of reading again. The remote command is then
                    // consumed.
                    if (pendingFaultRead || "read_fault_codes".equals(remoteCommandType)) {
                        codes = connectedDtcs;
                        pendingCodes = connectedPendingDtcs;
                        pendingCodesChecked = connectedPendingDtcScanComplete;
                        faultRead = connectedDtcScanComplete;
                        pendingFaultRead = false;
                        if (storedReadOnConnect) {
                            faultResult.setText(formatFaultResult(
                                connectedDtcs, connectedPendingDtcs,
                                connectedPendingDtcScanComplete, false));
                        }
                        logEvent("Diagnoseauftrag · nach Fahrzeugverbindung "
                            + (connectedDtcScanComplete ? "ausgeführt" : "nicht bestätigt"));
                        remoteCommandId = null;
                        remoteCommandType = null;
                    }
                    setStatus(green, label + " · Verbunden");
                    // The clear command is handled only after the connected state and fault view
                    // are in place.
                    if ("clear_fault_codes".equals(remoteCommandType)) handleRemoteCommand();
                    // Live caches are rebuilt from this vehicle's measurements before the default
                    // selection and renderGauges use them.
                    availablePids.clear();
                    ready.measurements().forEach(m -> availablePids.add(m.pid()));
                    readings.clear();
                    liveNumbers.clear();
                    liveReadAt.clear();
                    gaugeHistory.clear();
                    // A default is chosen only once and then stored. Example: if none of the
                    // DEFAULT_PIDS are decodable on this vehicle, the first six decodable
                    // measurements are taken in catalog order.
                    if (!hasStoredMeasurementSelection && !ready.measurements().isEmpty()) {
                        // Standardauswahl auf vom Fahrzeug unterstützte Werte begrenzen,
                        // sonst die ersten sechs dekodierbaren Werte nehmen.
                        LinkedHashSet<Integer> recommended = new LinkedHashSet<>(MeasurementPages.DEFAULT_PIDS);
                        Set<Integer> advertised = new LinkedHashSet<>();
                        ready.measurements().forEach(value -> advertised.add(value.pid()));
                        recommended.retainAll(advertised);
                        if (recommended.isEmpty()) {
                            ready.measurements().stream().limit(6).forEach(value -> recommended.add(value.pid()));
                        }
                        selectedPids = Set.copyOf(recommended);
                        hasStoredMeasurementSelection = true;
                        getPreferences(MODE_PRIVATE).edit()
                            .putString("selected_measurements", MeasurementPages.encode(recommended)).apply();
                    }
                    renderGauges();
                    updated.setText(ready.measurements().isEmpty()
                        ? "Keine dekodierbaren Standard-Livewerte verfügbar. Fehler können trotzdem gelesen werden."
                        : ready.measurements().size() + " vom Fahrzeug unterstützte Livewerte · eigene Auswahl gespeichert");
                    catalogSummary.setText(ready.measurements().size() + " dekodierbar · "
                        + ready.advertisedPids().size() + " vom Fahrzeug gemeldet · "
                        + SuiteMeasurements.VALUES.length + " im RG-Suite-Katalog");
                });
                // Live-rate counters and summaries restart for each connection before timing is
                // enabled and polling starts at step 0.
                liveRateStartedAt = 0;
                liveRateValues = 0;
                liveRateRequests = 0;
                liveRateSlowestMs = 0;
                liveRateRequestMsTotal = 0;
                lastLiveRateSummary = null;
                lastLiveOptimizationSummary = null;
                liveTiming = result.timing();
                result.timing().enable();
                poll(token, 0);
                ui.post(this::maybeStartDevelopmentCapture);
            } catch (Exception e) {
                // The connection field is closed and cleared. The UI callback below then decides
                // between trying the next adapter and disconnecting.
                liveConnected = false;
                if (connection != null) connection.close();
                connection = null;
                logEvent("Fehlerursache · " + failureClasses(e));
                // On failure the whole connection trace is always logged, unlike on success.
                for (String event : trace.finish()) {
                    logDiagnosticEvent(event);
                }
                LoggerTelemetry.upload(this, UUID.randomUUID().toString(),
                    "failed", transport, label, address,
                    e instanceof AdapterAuthorization.DeniedException
                        ? null : customerAccessId, uploadedProtocol,
                    searchStartedAt > 0 ? started - searchStartedAt : 0,
                    System.currentTimeMillis() - started,
                    Collections.emptyList(), java.util.List.copyOf(telemetryEvents),
                    uploadedVin, Collections.emptyList(), e.getMessage(),
                    remoteCommandId);
                // Effectively final copies for the UI lambda.
                Exception finalFailure = e;
                String reportedVin = uploadedVin;
                ui.post(() -> {
                    if (token != operation) return;
                    // A denied authorization is final. No further adapter is tried, and the search
                    // stays stopped.
                    if (finalFailure instanceof AdapterAuthorization.DeniedException) {
                        // Eine abgelehnte Freigabe beendet die Adaptersuche.
                        searchStopped = true;
                    }
                    // When the next adapter is tried, disconnect is skipped so the search state is
                    // kept.
                    if (!searchStopped && tryNextAdapter(finalFailure)) return;
                    disconnect("Verbindung fehlgeschlagen: " + finalFailure.getMessage(), true);
                    // A denied adapter that has a registration state is still remembered for
                    // non-admin use. The registration screen is not shown in background launch
                    // mode.
                    if (finalFailure instanceof AdapterAuthorization.DeniedException denied
                        && denied.registration != AdapterRegistrationState.NONE) {
                        if (!administratorActivity) rememberAdapter.run();
                        if (launchMode.background()) return;
                        showAdapterRegistration(denied.registration, address, reportedVin, label);
                    }
                });
            } finally {
                ui.removeCallbacks(watchdog);
            }
        });
    }

}
