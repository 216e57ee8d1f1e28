package com.syrotor.partner;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Native OBD-II connection screen. */
public final class ObdActivity extends NativeScreen {

  /** Main-thread handler for UI updates. */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * All adapter reads run on this one thread, one at a time, so ElmLive commands never overlap.
   */
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  private final MeasurementExtrema extrema;
  private final GaugeHistory gaugeHistory = new GaugeHistory();
  private final VehicleVoltage vehicleVoltage = new VehicleVoltage();
  private final Map<Integer, GaugeHistoryDrawable> gaugeHistories = new HashMap<>();
  private final java.util.Map<Integer, GaugeWarningPresenter> gaugeWarnings;
  private final java.util.Map<Integer, GaugeScaleDrawable> gaugeScales;

  private final Map<Integer, TextView> gauges = new HashMap<>();
  /**
   * Live maps are written by the worker and read on the main thread, hence the concurrent types.
   */
  private final Map<Integer, String> readings = new ConcurrentHashMap<>();
  private final Map<Integer, Double> liveNumbers = new ConcurrentHashMap<>();
  private final Map<Integer, Long> liveReadAt = new ConcurrentHashMap<>();
  private final Set<Integer> availablePids = ConcurrentHashMap.newKeySet();
  private final Set<Integer> unreliablePids = ConcurrentHashMap.newKeySet();
  private final Map<Integer, Integer> liveReadFailures = new ConcurrentHashMap<>();
  private final LivePollPlanner livePollPlanner = new LivePollPlanner();
  private final Deque<AdapterDiscovery.Candidate> adapterFallbacks = new ArrayDeque<>();
  /**
   * Guards recordWriter and recordRows, since recording can be stopped from another thread.
   */
  private final Object recordLock;
  private volatile LiveTimingCommands liveTiming;
  private volatile boolean busy;
  private volatile boolean liveConnected;
  private volatile ObdConnection connection;
  private volatile ElmLive.Session session;
  private volatile Set<Integer> selectedPids;
  private volatile boolean remoteLiveEnabled;
  private volatile Set<Integer> remoteSelectedPids;
  private String customerAccessId;
  private String remoteCommandId;
  private Integer connectedProtocol;
  private String connectedVin;
  private volatile String lastLiveRateSummary;
  private volatile String lastLiveOptimizationSummary;
  private volatile boolean recording;
  private AdapterRadarView radar;
  private TextView screenTitle;
  private TextView updated;
  private TextView connectedVoltage;
  private Writer recordWriter;
  private int recordRows;
  private long lastLiveUploadAt;
  private long liveRateStartedAt;
  private long liveRateValues;
  private long liveRateRequests;
  private long liveRateSlowestMs;
  private long liveRateRequestMsTotal;
  /** Rejects callbacks from an operation this activity already cancelled. */
  private volatile int operation;
  private volatile boolean actionPending;
  private AdapterDiscovery.Candidate activeBluetoothCandidate;
  private volatile String obdTier;
  private int yellow;

  /** Shows the adapter's registration state and offers a registration request when one is possible. */
  private void showAdapterRegistration(AdapterRegistrationState state, String address, String vin, String name) {
    if (isFinishing() || isDestroyed()) {
      return;
    }
    screenTitle.setText(state == AdapterRegistrationState.PENDING
        ? "Registrierung ausstehend"
        : "Stecker nicht registriert");
    setStatus(yellow,
        state == AdapterRegistrationState.PENDING
            ? "Registrierung bereits angefragt. Die Freigabe durch Nordwerk Tuning steht noch aus."
            : "Stecker nicht registriert. Jetzt Registrierung anfragen?");
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(screenTitle.getText())
        .setMessage(state == AdapterRegistrationState.PENDING
            ? "Deine Anfrage liegt Nordwerk Tuning bereits vor. Nach der Freigabe kannst du den Stecker verbinden."
            : "Dieser Stecker ist noch nicht freigeschaltet. Möchtest du seine Registrierung bei Nordwerk Tuning anfragen?")
        .setNegativeButton("Schließen", null);
    if (state == AdapterRegistrationState.REQUESTABLE) {
      builder.setPositiveButton("Registrierung anfragen", (dialog, choice) -> {
        // Captures the operation so results arriving after a cancel or a newer operation are
        // dropped in the callbacks.
        final int requestToken = operation;
        busy = true;
        controls();
        setStatus(yellow, "Registrierung wird angefragt …");
        worker.execute(() -> {
          try {
            String message = AdapterAuthorization.requestRegistration(this, address, vin, name);
            ui.post(() -> {
              if (requestToken != operation || isFinishing() || isDestroyed()) return;
              busy = false;
              controls();
              screenTitle.setText("Registrierung angefragt");
              setStatus(yellow, message);
            });
          } catch (IOException failure) {
            ui.post(() -> {
              if (requestToken != operation || isFinishing() || isDestroyed()) return;
              busy = false;
              controls();
              setStatus(red, failure.getMessage());
              new AlertDialog.Builder(this)
                  .setTitle("Anfrage nicht bestätigt")
                  .setMessage(failure.getMessage())
                  .setNegativeButton("Schließen", null)
                  .setPositiveButton("Erneut versuchen",
                      (retry, retryChoice) -> showAdapterRegistration(
                          AdapterRegistrationState.REQUESTABLE, address, vin, name))
                  .show();
            });
          }
        });
      });
    }
    builder.show();
  }

  /** Lists up to five exception class names from the cause chain and the suppressed exceptions. */
  private static String failureClasses(Throwable error) {
    Set<String> classes = new LinkedHashSet<>();
    // The set drops repeated class names, and the size check caps the list at five. Example
    // result: "IOException → SocketTimeoutException".
    for (Throwable current = error; current != null && classes.size() < 5; current = current.getCause()) {
      classes.add(current.getClass().getSimpleName());
    }
    // Only suppressed exceptions of the top-level error are added, and only while fewer than five
    // names exist.
    for (Throwable suppressed : error.getSuppressed()) {
      if (classes.size() < 5) classes.add(suppressed.getClass().getSimpleName());
    }
    return String.join(" → ", classes);
  }

  /** Tries the next queued adapter candidate after a failed one; returns false when none is left. */
  private boolean tryNextAdapter(Exception previousError) {
    AdapterDiscovery.Candidate candidate = adapterFallbacks.pollFirst();
    if (candidate == null) return false;
    // After a quick-probe failure, the current Bluetooth candidate is re-queued at the end, so it
    // is tried again after the remaining candidates.
    if (previousError instanceof ElmProtocol.QuickVehicleProbeFailedException) {
      if (activeBluetoothCandidate != null) adapterFallbacks.addLast(activeBluetoothCandidate);
      logEvent("Adapterkette · kurze Fahrzeugprobe ohne Antwort · nächster Kandidat");
    }
    // Clears the state of the failed attempt before the next candidate starts, so controls() shows
    // an idle screen.
    busy = false;
    liveConnected = false;
    actionPending = false;
    String failureClasses = failureClasses(previousError);
    logEvent("Adapterkette · Kandidat fehlgeschlagen (" + failureClasses + ") · nächster OBD-Adapter wird geprüft");
    controls();
    radar.setRunning(true);
    screenTitle.setText("Nächster Adapter wird geprüft");
    pairAndConnect(candidate);
    return true;
  }

  /** Schedules a disconnect unless the operation has changed; callers remove it once their read ends. */
  private Runnable watchdog(int attempt, long timeoutMs) {
    // The timeout fires only if no newer operation started. Callers remove it in finally, so a
    // finished read never disconnects later.
    Runnable timeout = () -> {
      if (attempt == operation) disconnect("Keine Antwort. Verbindung getrennt – erneut verbinden.", true);
    };
    ui.postDelayed(timeout, timeoutMs);
    return timeout;
  }

  /** Shows the current vehicle voltage while connected, otherwise a placeholder. */
  private void refreshConnectedVoltage() {
    if (connectedVoltage == null) return;
    String value = liveConnected ? vehicleVoltage.display(android.os.SystemClock.elapsedRealtime())
        : "— V";
    connectedVoltage.setText(value);
    connectedVoltage.setContentDescription(
        "Fahrzeugspannung: " + ("— V".equals(value) ? "kein aktueller Messwert" : value));
  }

  /** Reads the supply voltage when PID 0x42 is advertised; returns false when polling has to stop. */
  private boolean readConnectedVoltage(int attempt, ElmLive.Session current, LiveTimingCommands timing) {
    // Returns true when PID 0x42 is not advertised, so missing voltage support never stops live
    // polling.
    if (!current.advertisedPids().contains(0x42)) return true;
    long started = android.os.SystemClock.elapsedRealtime();
    long ticket = vehicleVoltage.beginRead(started);
    // A negative ticket skips this read without stopping polling.
    if (ticket < 0) return true;
    Runnable timeout = watchdog(attempt, 35_000L);
    try {
      if (timing != null) timing.preferFast(false);
      double volts = VehicleVoltage.read(current);
      // Drops the reading and stops polling if the attempt was superseded or the connection ended
      // during the read.
      if (attempt != operation || !liveConnected) return false;
      vehicleVoltage.accept(ticket, volts, android.os.SystemClock.elapsedRealtime());
      ui.post(() -> { if (attempt == operation) refreshConnectedVoltage(); });
      return true;
    } catch (Exception voltageFailure) {
      if (attempt != operation) return false;
      logEvent("Fahrzeugspannung · nicht verfügbar · "
          + Objects.toString(voltageFailure.getMessage(), "keine Antwort"));
      ObdConnection adapter = connection;
      // A voltage failure ends the connection only when the adapter is closed; otherwise it is
      // logged and polling goes on.
      if (adapter == null || !adapter.isOpen()) {
        ui.post(() -> { if (attempt == operation) disconnect(
            "Adapterverbindung unterbrochen. Bitte erneut verbinden.", true); });
        return false;
      }
      return true;
    } finally {
      ui.removeCallbacks(timeout);
    }
  }

  /**
   * Each poll step runs on the single worker thread and schedules the next one itself. The delay
   * is 1 s while an action is pending or when neither the pro tier nor remote live asks for data,
   * otherwise 0.
   */
  private void poll(int attempt, int fairnessOffset) {
    worker.schedule(() -> {
      if (attempt != operation || !liveConnected) {
        return;
      }
      ElmLive.Session current = session;
      // Keyed by pid and kept in insertion order. Dashboard values come first, then recording and
      // remote pids via putIfAbsent, so a pid is read only once per cycle.
      java.util.Map<Integer, SuiteMeasurements.Value> requested = new java.util.LinkedHashMap<>();
      if ("pro".equals(obdTier)) {
        // The pro tier polls the visible dashboard page, plus the selected pids while recording.
        for (SuiteMeasurements.Value value : dashboardPage(orderedDisplayMeasurements())) {
          requested.put(value.pid(), value);
        }
        if (recording) {
          for (SuiteMeasurements.Value value :
              MeasurementPages.active(selectedPids, current.measurements())) {
            requested.putIfAbsent(value.pid(), value);
          }
        }
      }
      if (remoteLiveEnabled) {
        for (SuiteMeasurements.Value value :
            MeasurementPages.active(remoteSelectedPids, current.measurements())) {
          requested.putIfAbsent(value.pid(), value);
        }
      }
      java.util.List<SuiteMeasurements.Value> active = new java.util.ArrayList<>(requested.values());
      active.removeIf(value -> unreliablePids.contains(value.pid()));
      // Re-entering poll here adds its own 1 s delay on top of the 250 ms, so a pending action
      // pauses reads for at least 1.25 s.
      if (actionPending) {
        worker.schedule(() -> poll(attempt, fairnessOffset), 250, TimeUnit.MILLISECONDS);
        return;
      }
      // The voltage read runs before every live group; false means the attempt is stale or the
      // adapter closed, and the chain ends here.
      if (!readConnectedVoltage(attempt, current, liveTiming)) return;
      if (active.isEmpty()) {
        worker.schedule(() -> poll(attempt, fairnessOffset), 250, TimeUnit.MILLISECONDS);
        return;
      }
      ElmLive.BatchReader batchReader = current.batchReader();
      LivePollPlanner.Selection selection = livePollPlanner.next(active, batchReader);
      java.util.List<SuiteMeasurements.Value> group = selection.values();
      if (liveTiming != null) liveTiming.preferFast(true);
      // The batch path is taken for two or more values, or for a single value the reader reports
      // as optimized.
      if (batchReader != null && batchReader.enabled() && (group.size() >= 2
          || batchReader.optimized(group))) {
        Runnable timeout = watchdog(attempt, 35_000L);
        try {
          long started = android.os.SystemClock.elapsedRealtime();
          Map<Integer, Double> values = batchReader.read(group);
          // Null means the batch was rejected. The cycle repeats with the same offset and without
          // completing the selection, so the planner can offer another group.
          if (values != null) {
            consecutiveLiveFailures = 0;
            acceptLiveReadings(attempt, current, group, values);
            recordLiveRate(values.size(), android.os.SystemClock.elapsedRealtime() - started);
            livePollPlanner.completed(selection);
            poll(attempt, fairnessOffset + group.size());
          } else {
            logEvent(batchReader.enabled()
                ? "Live · lange CAN-Mehrfachabfrage abgelehnt · kurze Gruppen werden geprüft"
                : "Live · CAN-Mehrfachabfrage nicht unterstützt · Einzelabfragen aktiv");
            poll(attempt, fairnessOffset);
          }
        } catch (Exception failure) {
          logEvent("Live-Abfrage unterbrochen: " + failure.getMessage());
          ui.post(() -> {
            if (attempt == operation) disconnect(
                "Keine vollständige Live-Antwort. Bitte erneut verbinden.", true);
          });
        } finally {
          ui.removeCallbacks(timeout);
        }
        return;
      }
      SuiteMeasurements.Value value = group.get(0);
      Runnable timeout = watchdog(attempt, 35_000L);
      try {
        long started = android.os.SystemClock.elapsedRealtime();
        double number = ElmLive.read(current.commands(), value);
        consecutiveLiveFailures = 0;
        acceptLiveReadings(attempt, current, java.util.List.of(value),
            java.util.Map.of(value.pid(), number));
        recordLiveRate(1, android.os.SystemClock.elapsedRealtime() - started);
        livePollPlanner.completed(selection);
        poll(attempt, fairnessOffset + 1);
      } catch (Exception failure) {
        if (attempt != operation || !liveConnected) return;
        if (connection == null || !connection.isOpen()) {
          logEvent("Live-Abfrage unterbrochen: " + failure.getMessage());
          ui.post(() -> {
            if (attempt == operation) disconnect(
                "Adapterverbindung unterbrochen. Bitte erneut verbinden.", true);
          });
          return;
        }
        // Failures are counted per pid and cleared on that pid's next successful value. A second
        // failure hides the pid for the rest of the session.
        int failures = liveReadFailures.merge(value.pid(), 1, Integer::sum);
        consecutiveLiveFailures += 1;
        logEvent(String.format(Locale.ROOT,
            "Live PID %02X · Versuch %d fehlgeschlagen: %s",
            value.pid(), failures, failure.getMessage()));
        if (failures >= 2) {
          unreliablePids.add(value.pid());
          availablePids.remove(value.pid());
          logEvent(String.format(Locale.ROOT,
              "Live PID %02X · für diese Sitzung ausgeblendet", value.pid()));
        }
        // A failed read still completes the selection, so the planner moves past it.
        livePollPlanner.completed(selection);
        // Three failures in a row across any pids disconnect; any successful read resets the run
        // to 0.
        if (consecutiveLiveFailures >= 3) {
          Exception lastFailure = failure;
          ui.post(() -> {
            if (attempt == operation) disconnect(
                "Liveverbindung nach 3 aufeinanderfolgenden Lesefehlern unterbrochen: "
                    + lastFailure.getMessage(),
                true);
          });
        } else poll(attempt, fairnessOffset + 1);
      } finally {
        ui.removeCallbacks(timeout);
      }
    }, actionPending || (!"pro".equals(obdTier) && !remoteLiveEnabled) ? 1_000 : 0, TimeUnit.MILLISECONDS);
  }

  /**
   * Only the worker thread reads or writes this count.
   */
  private int consecutiveLiveFailures;

  private void acceptLiveReadings(
      int attempt,
      ElmLive.Session current,
      java.util.List<SuiteMeasurements.Value> values,
      Map<Integer, Double> numbers) {
    if (attempt != operation || !liveConnected) return;
    // PID 0x42 values from a live batch also feed the voltage display.
    Double voltage = numbers.get(0x42);
    if (voltage != null) vehicleVoltage.observe(voltage, SystemClock.elapsedRealtime());
    long timestamp = System.currentTimeMillis();
    Map<Integer, String> display = new HashMap<>();
    for (SuiteMeasurements.Value value : values) {
      Double numeric = numbers.get(value.pid());
      // Pids without a value in this batch keep their failure count and previous reading.
      if (numeric == null) continue;
      liveReadFailures.remove(value.pid());
      synchronized (recordLock) {
        if (recording && recordWriter != null) {
          try {
            recordWriter.write(timestamp + "," + value.pid() + "," + numeric + "\n");
            // Recording stops by itself after 30,000 rows.
            if (++recordRows >= 30_000) stopRecording();
          } catch (IOException failure) {
            stopRecording();
            logEvent("Aufzeichnung wegen Dateifehler beendet");
          }
        }
      }
      // Decimals are clamped to 0..3 and formatted with a German comma. Example: decimals 5 and
      // 13.4567 give "%.3f" → "13,457".
      String text = String.format(Locale.GERMAN, "%." + Math.max(0, Math.min(3, value.decimals())) + "f", numeric);
      display.put(value.pid(), text);
      readings.put(value.pid(), text);
      liveNumbers.put(value.pid(), numeric);
      extrema.sample(value.pid(), numeric);
      liveReadAt.put(value.pid(), timestamp);
      gaugeHistory.sample(value.pid(), timestamp, numeric);
    }
    // Uploads happen at most every 500 ms of wall-clock time, and only when this batch produced a
    // value. Each upload sends the latest known value and time for every remote-selected pid.
    if (remoteLiveEnabled && timestamp - lastLiveUploadAt >= 500L && !display.isEmpty()) {
      lastLiveUploadAt = timestamp;
      java.util.Map<Integer, Double> remoteNumbers = new java.util.HashMap<>();
      java.util.Map<Integer, Long> remoteTimes = new java.util.HashMap<>();
      for (int pid : remoteSelectedPids) {
        Double number = liveNumbers.get(pid);
        Long sampledAt = liveReadAt.get(pid);
        if (number != null && sampledAt != null) {
          remoteNumbers.put(pid, number);
          remoteTimes.put(pid, sampledAt);
        }
      }
      LoggerLiveTelemetry.upload(this, customerAccessId, remoteCommandId,
          connectedVin, connectedProtocol, current.measurements(),
          remoteNumbers, remoteTimes);
    }
    // Views are only touched on the main thread; the update is dropped if the operation changed
    // meanwhile.
    ui.post(() -> {
      if (attempt != operation) return;
      refreshExtrema();
      for (Map.Entry<Integer, String> entry : display.entrySet()) {
        TextView gauge = gauges.get(entry.getKey());
        if (gauge != null) {
          gauge.setText(displayReading(entry.getKey()));
          Double numeric = displayNumber(entry.getKey(), liveNumbers.get(entry.getKey()));
          GaugeWarningPresenter gaugeWarning = gaugeWarnings.get(entry.getKey());
          if (gaugeWarning != null) {
            // Warnings get null once disconnected.
            gaugeWarning.sample(liveConnected ? numeric : null);
          }
          GaugeScaleDrawable scale = gaugeScales.get(entry.getKey());
          if (scale != null) scale.sample(numeric);
          GaugeHistoryDrawable history = gaugeHistories.get(entry.getKey());
          if (history != null) history.invalidateSelf();
        }
      }
      refreshGaugeFreshness();
      updated.setText("Live · " + new SimpleDateFormat("HH:mm:ss", Locale.GERMAN).format(new Date()));
    });
  }


  /**
   * Collects request stats over windows of at least 10 s. Example: 250 values over 12,500 ms log
   * 20,0 Werte/s.
   */
  private void recordLiveRate(int values, long requestMs) {
    long now = android.os.SystemClock.elapsedRealtime();
    // Zero means no window is open. The first window is back-dated by its first request's
    // duration.
    if (liveRateStartedAt == 0) liveRateStartedAt = now - requestMs;
    liveRateValues += values;
    liveRateRequests += 1;
    liveRateSlowestMs = Math.max(liveRateSlowestMs, requestMs);
    liveRateRequestMsTotal += requestMs;
    long elapsed = now - liveRateStartedAt;
    if (elapsed < 10_000) return;
    // liveRateRequests is at least 1 here, so the average never divides by zero.
    lastLiveRateSummary = String.format(Locale.GERMAN,
        "Live-Messrate · %.1f Werte/s · %d Anfragen · Mittel %d ms · Maximum %d ms",
        liveRateValues * 1000.0 / elapsed, liveRateRequests, liveRateRequestMsTotal / liveRateRequests,
        liveRateSlowestMs);
    logEvent(lastLiveRateSummary);
    ElmLive.Session current = session;
    if (current != null && current.batchReader() != null
        && !current.batchReader().optimizationSummary().isEmpty()) {
      lastLiveOptimizationSummary = current.batchReader().optimizationSummary();
      logEvent(lastLiveOptimizationSummary);
    }
    // Starts the next window at now with all counters cleared.
    liveRateStartedAt = now;
    liveRateValues = 0;
    liveRateRequests = 0;
    liveRateSlowestMs = 0;
    liveRateRequestMsTotal = 0;
  }
}
