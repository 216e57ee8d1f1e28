package com.syrotor.partner;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class ObdActivity extends NativeScreen {
  private boolean accessCheckPending;
  private volatile boolean actionPending;
  private LinearLayout activityPanel;
  private Button activityTab;
  private String adapterLabel;
  private boolean administratorActivity;
  private volatile boolean busy;
  private TextView configurationMessage;
  private String connectedAdapterAddress;
  private TextView connectedDetails;
  private boolean connectedDtcScanComplete;
  private boolean connectedPendingDtcScanComplete;
  private Integer connectedProtocol;
  private String connectedTransport;
  private String connectedVin;
  private String customerAccessId;
  private volatile boolean developmentAllowed;
  private LinearLayout diagnosticsPanel;
  private AdapterDiscovery discovery;
  private boolean faultRead;
  private TextView faultResult;
  private volatile FaultSession faults;
  private boolean gaugeConfiguration;
  private boolean gaugeConfigurationVerified;
  private int gray;
  private int green;
  private long lastAccessVerifiedAt;
  private volatile boolean liveConnected;
  private LinearLayout livePanel;
  private boolean liveScreen;
  private boolean nativeResumed;
  private volatile int operation;
  private boolean pendingCodesChecked;
  private volatile boolean pendingFaultRead;
  private AdapterRadarView radar;
  private volatile boolean remoteClearInFlight;
  private long remoteCommandExpiresAt;
  private String remoteCommandId;
  private String remoteCommandType;
  private String remoteExpectedVin;
  private String returnUrl;
  private LinearLayout screenRoot;
  private TextView screenTitle;
  private LinearLayout searchPanel;
  private TextView searchPrompt;
  private boolean searchStopped;
  private TextView updated;
  private int yellow;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Tasks on this worker run one at a time.
   */
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  private final ExecutorService accessWorker = Executors.newSingleThreadExecutor();
  private final GaugeHistory gaugeHistory = new GaugeHistory();
  // Refreshes gauge freshness and voltage once per second while the screen is resumed.
  private final Runnable gaugeFreshnessTick = new Runnable() {
    @Override public void run() {
      if (!nativeResumed) return;
      refreshGaugeFreshness();
      refreshConnectedVoltage();
      ui.postDelayed(this, 1_000L);
    }
  };
  private final Map<Integer, Double> liveNumbers = new ConcurrentHashMap<>();
  private final Map<Integer, Long> liveReadAt = new ConcurrentHashMap<>();
  private final ConcurrentLinkedDeque<String> telemetryEvents = new ConcurrentLinkedDeque<>();
  private List<String> codes;
  private List<String> pendingCodes;
  private List<String> connectedDtcs;
  private List<String> connectedPendingDtcs;
  private Set<Integer> connectedPids;
  private volatile Set<Integer> remoteSelectedPids;
  private volatile String obdTier;
  private final Map<Integer, GaugeWarningPresenter> gaugeWarnings;
  private final ObdLaunchMode launchMode;
  private final Runnable accessRetry;
  private final Runnable portalUploadRefresh;
  private final Runnable remoteCommandPoll;

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    String captureJson = intent.getStringExtra("rg_development_capture");
    if (captureJson != null) {
      try {
        acceptDevelopmentCapture(DevelopmentCaptureClient.parse(captureJson));
      } catch (Exception ignored) {
        // Invalid external payloads are ignored.
      }
      return;
    }
    // Gauge configuration requires Pro, so verification stays off until the access check confirms
    // it.
    if (intent.getBooleanExtra("gauge_configure", false)) {
      gaugeConfiguration = true;
      gaugeConfigurationVerified = false;
      launchMode.manual();
      if (!liveConnected) {
        searchStopped = true;
        cancel();
      }
      screenRoot.setVisibility(View.VISIBLE);
      verifyObdAccess();
      controls();
      showLiveData();
      return;
    }
    gaugeConfiguration = false;
    gaugeConfigurationVerified = false;
    // Automatic launches keep the screen hidden and hand control back to the portal. An existing
    // connection is reused as is.
    if (intent.getBooleanExtra("silent_auto_connect", false) || intent.getBooleanExtra("auto_connect", false)) {
      launchMode.automatic();
      screenRoot.setVisibility(View.INVISIBLE);
      returnToPortalInBackground();
      if (liveConnected) return;
      searchPanel.setVisibility(View.GONE);
      if (!busy && discovery == null) {
        searchStopped = false;
        // Without a known tier, access is checked before searching.
        if ("none".equals(obdTier)) verifyObdAccess();
        else connectAfterUpdateCheck(this::search);
      }
      return;
    }
    // Read before manual() switches the mode, so a return from background can restart the search
    // below.
    boolean wasBackground = launchMode.background();
    launchMode.manual();
    screenRoot.setVisibility(View.VISIBLE);
    renderGauges();
    controls();
    content.setVisibility(View.VISIBLE);
    if (searchPanel != null && !liveConnected) searchPanel.setVisibility(View.VISIBLE);
    if (intent.hasExtra("command_id") || intent.hasExtra("command_type")) {
      acceptRemoteCommand(
        intent.getStringExtra("command_id"),
        intent.getStringExtra("command_type"),
        intent.getStringExtra("return_url"),
        intent.getStringExtra("expected_vin"),
        intent.getStringExtra("expires_at"),
        intent.getStringExtra("selected_pids")
      );
      return;
    } else {
      String returnUrl = intent.getStringExtra("return_url");
      // The vehicle context switches only when the return URL passes the link policy and differs
      // from the current one. Otherwise the view and connection are reused unchanged.
      if (returnUrl != null
          && PortalLinkPolicy.diagnosticsReturn("https://files.partner-portal.example", returnUrl + "/connect") != null
          && !Objects.equals(this.returnUrl, returnUrl)) {
        this.returnUrl = returnUrl;
        customerAccessId = customerAccessId(this.returnUrl);
        remoteSelectedPids = remoteSelection(customerAccessId);
        logEvent("Logger · bestehende Ansicht für neuen Fahrzeugkontext wiederverwendet");
      } else {
        logEvent("Logger · bestehende Ansicht und Verbindung wiederverwendet");
      }
    }
    verifyObdAccess();
    if (wasBackground && !liveConnected && !busy && discovery == null && !"none".equals(obdTier)) {
      searchStopped = false;
      connectAfterUpdateCheck(() -> startWithStandbySetup(this::search));
    }
  }

  void acceptRemoteCommand(String commandId, String type, String targetUrl, String expectedVin, String expiresAt,
      String selectedPidsPayload) {
    // Command ids must be 36 hex digits or hyphens, in any case, which is the length of a textual
    // UUID. The target must pass the portal link policy with "/connect" appended.
    if (commandId == null || !commandId.matches("(?i)[0-9a-f-]{36}") || commandType(type) == null || targetUrl == null
        || PortalLinkPolicy.diagnosticsReturn("https://files.partner-portal.example", targetUrl + "/connect") == null) return;
    String nextAccessId = customerAccessId(targetUrl);
    if (nextAccessId == null) return;
    // While connected, a command for a different customer access id is rejected and reported, and
    // the stored command state is left unchanged. A null current id compares as empty, so it never
    // matches.
    if (liveConnected && !nextAccessId.equalsIgnoreCase(Objects.toString(customerAccessId, ""))) {
      LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "failed", connectedTransport,
          adapterLabel, connectedAdapterAddress, null, connectedProtocol, 0L, 0L, connectedPids,
          List.of("Diagnoseauftrag gehört zu einem anderen Fahrzeug"), connectedVin,
          Collections.emptyList(), "Diagnoseauftrag gehört zu einem anderen Fahrzeug", commandId);
      setStatus(red, "Der Auftrag gehört zu einem anderen Fahrzeug. Keine Diagnose ausgeführt.");
      return;
    }
    remoteCommandId = commandId;
    remoteCommandType = type;
    remoteExpectedVin = expectedVin;
    remoteCommandExpiresAt = commandExpiry(expiresAt);
    returnUrl = targetUrl;
    customerAccessId = nextAccessId;
    remoteSelectedPids = remoteSelection(customerAccessId);
    // Only start commands carry a PID selection.
    if ("start_live_values".equals(type)) {
      applyRemoteSelection(selectedPidsPayload);
    }
    logEvent("Diagnoseauftrag · über aktive Verbindung empfangen");
    verifyObdAccess();
    // Posted so the command runs after the current UI work, with the fields above already set.
    ui.post(this::handleRemoteCommand);
  }

  @Override protected void onResume() {
    super.onResume();
    // Removing the tick first keeps a single tick chain even when onResume runs again.
    ui.removeCallbacks(gaugeFreshnessTick);
    ui.postDelayed(gaugeFreshnessTick, 1_000L);
    updateGaugeWakeLock();
    nativeResumed = true;
    ui.removeCallbacks(portalUploadRefresh);
    ui.post(portalUploadRefresh);
    resumeRemoteCommandPolling();
    // lastAccessVerifiedAt is set only by a definitive grant. Access is therefore rechecked after
    // 60 seconds, or whenever it was never confirmed.
    if (System.currentTimeMillis() - lastAccessVerifiedAt > 60_000L)
      verifyObdAccess();
    // A waiting fault read resumes only if no connection, search or discovery is active.
    if (pendingFaultRead && !liveConnected && !busy && discovery == null) {
      logEvent("App-Lifecycle · wartender Diagnoseauftrag nach Rückkehr fortgesetzt");
      ui.post(this::search);
    }
  }
  @Override protected void onPause() {
    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    nativeResumed = false;
    ui.removeCallbacks(gaugeFreshnessTick);
    for (GaugeWarningPresenter presenter : gaugeWarnings.values()) presenter.clear();
    ui.removeCallbacks(portalUploadRefresh);
    // Command polling keeps running while an adapter is connected.
    if (!liveConnected) ui.removeCallbacks(remoteCommandPoll);
    super.onPause();
  }

  private void verifyObdAccess() {
    // Only one access check is in flight at a time. The flag is cleared on the UI thread when the
    // result arrives.
    if (accessCheckPending || accessWorker.isShutdown()) return;
    accessCheckPending = true;
    accessWorker.execute(() -> {
      MobileObdEntitlement.Result result = MobileObdEntitlement.check(this);
      ui.post(() -> {
        accessCheckPending = false;
        // The administrator and development flags need a definitive result; anything else turns
        // them off.
        administratorActivity = result.definitive() && result.administrator();
        developmentAllowed = result.definitive() && result.administrator()
            && result.developmentCapture();
        activityTab.setVisibility(administratorActivity ? View.VISIBLE : View.GONE);
        if (!administratorActivity && activityPanel.getVisibility() == View.VISIBLE) showDiagnostics();
        if (isFinishing() || isDestroyed()) return;
        ui.removeCallbacks(accessRetry);
        // An inconclusive result keeps the current tier and retries after 15 seconds. The earlier
        // retry is removed first, so only one is queued.
        if (!result.definitive()) {
          if (launchMode.background() && !liveConnected && !busy)
            ObdConnectionKeepAliveService.stop(this);
          if (gaugeConfiguration) configurationMessage.setText(result.message());
          setStatus(yellow, result.message());
          if (!liveConnected) screenTitle.setText("OBD-Zugang");
          ui.postDelayed(accessRetry, 15_000L);
          return;
        }
        // Tier "none" stops the keep-alive service, blocks searching and drops any connection,
        // search or discovery.
        if ("none".equals(result.tier())) {
          ObdConnectionKeepAliveService.stop(this);
          gaugeConfigurationVerified = false;
          if (gaugeConfiguration) configurationMessage.setText(result.message());
          obdTier = "none";
          searchStopped = true;
          if (busy || liveConnected || discovery != null)
            disconnect("OBD-Freigabe nicht mehr aktiv.", false);
          controls();
          radar.setRunning(false);
          searchPrompt.setText(result.message());
          screenTitle.setText("OBD-Zugang");
          setStatus(gray, result.message());
        } else {
          // True only when the previous tier was "none", so the automatic search below starts once
          // per regained access.
          boolean firstCheck = "none".equals(obdTier);
          // Dropping from Pro stops recording and discards live values and history.
          if ("pro".equals(obdTier) && !"pro".equals(result.tier())) {
            stopRecording();
            liveNumbers.clear();
            gaugeHistory.clear();
            liveReadAt.clear();
          }
          obdTier = result.tier();
          gaugeConfigurationVerified = gaugeConfiguration && "pro".equals(obdTier);
          lastAccessVerifiedAt = System.currentTimeMillis();
          controls();
          if (gaugeConfiguration) {
            if (gaugeConfigurationVerified) {
              configurationMessage.setText("Anzeigen anpassen · Änderungen werden auf diesem Gerät gespeichert.");
              showLiveData();
            } else {
              configurationMessage.setText("Anzeigen anpassen ist für OBD Pro verfügbar.");
            }
            return;
          } else if (liveConnected && !"pro".equals(obdTier)) {
            // Without Pro, a connected session only shows the remote diagnosis state.
            liveScreen = false;
            diagnosticsPanel.setVisibility(View.GONE);
            livePanel.setVisibility(View.GONE);
            activityPanel.setVisibility(View.GONE);
            connectedDetails.setText("Adapter: " + adapterLabel + "\nBereit für Musterwerk Ferndiagnose");
          }
          // Polling restarts with every definitive grant.
          ui.removeCallbacks(remoteCommandPoll);
          ui.post(remoteCommandPoll);
          if (firstCheck && !liveConnected && !busy && discovery == null) {
            searchStopped = false;
            if ("stop_live_values".equals(remoteCommandType)) handleRemoteCommand();
            else connectAfterUpdateCheck(() -> startWithStandbySetup(this::search));
          }
        }
      });
    });
  }

  private void handleRemoteCommand() {
    if (remoteCommandId == null || remoteCommandType == null) return;
    if ("none".equals(obdTier)) return;
    // Stop is handled first and works without a connection.
    if ("stop_live_values".equals(remoteCommandType)) {
      setRemoteLiveEnabled(false);
      acknowledgeRemoteCommand("Live-Übertragung vom Backend deaktiviert");
      updated.setText("Live-Übertragung deaktiviert");
      return;
    }
    if ("start_live_values".equals(remoteCommandType)) {
      setRemoteLiveEnabled(true);
      if (liveConnected) {
        acknowledgeRemoteCommand("Live-Übertragung vom Backend aktiviert");
        if ("pro".equals(obdTier)) showLiveData();
      }
      else if (!busy) search();
      return;
    }
    if ("clear_fault_codes".equals(remoteCommandType)) {
      if (remoteClearInFlight) return;
      // An expiry of 0 or less counts as expired, as does any time past it.
      if (remoteCommandExpiresAt <= 0L || System.currentTimeMillis() > remoteCommandExpiresAt) {
        failRemoteClear("Löschauftrag abgelaufen. Kein Fehler wurde gelöscht.");
        return;
      }
      // Without a connection the command stays stored. A search starts only if none is already
      // running.
      if (!liveConnected) {
        if (!busy && discovery == null) search();
        return;
      }
      performRemoteClear();
      return;
    }
    requestFaultRead();
  }

  private void failRemoteClear(String message) {
    // The id is captured first because the command fields are cleared below. Clearing them also
    // keeps this command from running again.
    String commandId = remoteCommandId;
    logEvent("Fernlöschung · " + message);
    LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "failed",
        connectedTransport == null ? "bluetooth_classic" : connectedTransport, adapterLabel,
        connectedAdapterAddress, customerAccessId, connectedProtocol, 0L, 0L, connectedPids,
        List.copyOf(telemetryEvents), connectedVin, Collections.emptyList(), message, commandId);
    remoteCommandId = null;
    remoteCommandType = null;
    remoteExpectedVin = null;
    remoteCommandExpiresAt = 0L;
    setStatus(red, message);
  }

  private void performRemoteClear() {
    String commandId = remoteCommandId;
    if (commandId == null || remoteClearInFlight) return;
    // Each refusal below goes through failRemoteClear, which drops the command.
    if (faults == null || actionPending || !liveConnected || "none".equals(obdTier)) {
      failRemoteClear("Adapter ist nicht bereit. Kein Fehler wurde gelöscht.");
      return;
    }
    // The expected VIN must be 17 digits or capital letters other than I, O and Q, and must equal
    // the connected VIN exactly. A null on either side refuses the clear.
    if (remoteExpectedVin == null || !remoteExpectedVin.matches("[A-HJ-NPR-Z0-9]{17}")
        || connectedVin == null || !remoteExpectedVin.equals(connectedVin)) {
      failRemoteClear("VIN stimmt nicht mit dem verbundenen Fahrzeug überein. Kein Fehler wurde gelöscht.");
      return;
    }
    String consumedKey = "clear_consumed_" + commandId;
    // Each clear command id is one-shot. A stored flag from an earlier attempt refuses it, whether
    // that attempt succeeded or failed.
    if (getSharedPreferences("rg_app", MODE_PRIVATE).getBoolean(consumedKey, false)) {
      failRemoteClear("Löschauftrag wurde bereits verwendet. Keine Wiederholung.");
      return;
    }
    // The command id is marked as used with a synchronous commit before anything is sent, so a
    // clear command cannot run twice even if the app dies mid-clear. If the write fails, nothing
    // is cleared.
    if (!getSharedPreferences("rg_app", MODE_PRIVATE).edit().putBoolean(consumedKey, true).commit()) {
      failRemoteClear("Einmalige Ausführung konnte nicht gesichert werden. Kein Fehler wurde gelöscht.");
      return;
    }
    remoteClearInFlight = true;
    actionPending = true;
    controls();
    stopRecording();
    setStatus(yellow, "Werkstattauftrag: Fehler frisch lesen, Stillstand prüfen und einmalig löschen …");
    // Snapshot of the operation counter. If it changes, a newer connection or cancel took over,
    // and results from this run are dropped.
    int token = operation;
    worker.execute(() -> {
      try {
        if (token != operation || !liveConnected || System.currentTimeMillis() > remoteCommandExpiresAt) {
          throw new IOException("Verbindung oder Löschauftrag abgelaufen. Kein Fehler wurde gelöscht.");
        }
        List<String> beforeStored = faults.read();
        // A partial stored-code read aborts before any clear request is sent.
        if (!faults.complete()) {
          throw new IOException("Ford-PCM-Prüfung unvollständig. Kein Löschbefehl gesendet.");
        }
        List<String> beforePending = faults.readPending();
        // With no stored or pending codes there is nothing to clear, so no request is sent.
        if (beforeStored.isEmpty() && beforePending.isEmpty()) {
          throw new IOException("Keine gespeicherten oder ausstehenden Fehler vorhanden. Kein Löschbefehl gesendet.");
        }
        // Connection, expiry and VIN are checked again after the slow fault reads, since any of
        // them can change meanwhile. This is the last check before the clear request goes out.
        if (token != operation || !liveConnected || System.currentTimeMillis() > remoteCommandExpiresAt
            || !remoteExpectedVin.equals(connectedVin)) {
          throw new IOException("Verbindung, VIN oder Löschauftrag nicht mehr gültig. Kein Löschbefehl gesendet.");
        }
        logEvent("Fernlöschung · vorher " + beforeStored.size() + " gespeichert, " + beforePending.size() + " ausstehend");
        // From here the clear may have reached the vehicle, so every later failure is reported as
        // an unclear result and is not retried.
        List<String> afterStored = faults.clear(true);
        if (!faults.complete()) {
          throw new IOException("Löschbefehl gesendet; Ford-PCM-Nachprüfung unvollständig. Keine automatische Wiederholung.");
        }
        List<String> afterPending = faults.readPending();
        connectedDtcs = List.copyOf(afterStored);
        connectedPendingDtcs = List.copyOf(afterPending);
        connectedDtcScanComplete = true;
        connectedPendingDtcScanComplete = true;
        logEvent("Fernlöschung · Mode 04 bestätigt · danach "
            + afterStored.size() + " gespeichert, " + afterPending.size() + " ausstehend");
        LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "connected",
            connectedTransport == null ? "bluetooth_classic" : connectedTransport, adapterLabel,
            connectedAdapterAddress, customerAccessId, connectedProtocol, 0L, 0L, connectedPids,
            List.copyOf(telemetryEvents), connectedVin, afterStored, null, commandId, null, true,
            null, afterPending, true);
        ui.post(() -> {
          if (token != operation) return;
          codes = afterStored;
          pendingCodes = afterPending;
          pendingCodesChecked = true;
          faultRead = true;
          faultResult.setText(formatFaultResult(afterStored, afterPending, true, true));
          setStatus(green, "Werkstattauftrag ausgeführt · Fehler erneut gelesen");
          remoteCommandId = null;
          remoteCommandType = null;
          remoteExpectedVin = null;
          remoteCommandExpiresAt = 0L;
        });
      } catch (Exception e) {
        logEvent("Fernlöschung · fehlgeschlagen oder Ergebnis unklar · " + failureClasses(e));
        LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "failed",
            connectedTransport == null ? "bluetooth_classic" : connectedTransport, adapterLabel,
            connectedAdapterAddress, customerAccessId, connectedProtocol, 0L, 0L, connectedPids,
            List.copyOf(telemetryEvents), connectedVin, Collections.emptyList(), e.getMessage(), commandId);
        ui.post(() -> {
          // Pre-clear codes are dropped and marked unread, so an unconfirmed clear never leaves
          // them shown as current.
          if (token != operation) return;
          faultRead = false;
          codes = Collections.emptyList();
          pendingCodes = Collections.emptyList();
          pendingCodesChecked = false;
          setStatus(red, "Fernlöschung nicht bestätigt · Fehler erneut lesen");
          faultResult.setText(Objects.toString(e.getMessage(), "Ergebnis unklar.") + "\nKeine automatische Wiederholung.");
          remoteCommandId = null;
          remoteCommandType = null;
          remoteExpectedVin = null;
          remoteCommandExpiresAt = 0L;
        });
      } finally {
        // The busy flags are reset only when no newer operation took over.
        ui.post(() -> {
          if (token == operation) {
            actionPending = false;
            remoteClearInFlight = false;
            controls();
          }
        });
      }
    });
  }

}
