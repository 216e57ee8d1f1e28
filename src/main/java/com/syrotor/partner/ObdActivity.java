package com.syrotor.partner;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import java.io.File;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ObdActivity extends NativeScreen {
    private static final int REQUEST_BLUETOOTH_ENABLE = 38;
    private static final int REQUEST_STANDBY_NOTIFICATIONS = 39;
    private static final int REQUEST_STANDBY_BATTERY = 40;
    private static final int REQUEST_RECORDING_EXPORT = 81;
    private static final int REQUEST_DEVELOPMENT_EXPORT = 82;
    private static final long FAULT_REFRESH_INTERVAL_MS = 60_000L;
    private static final String FAULT_UNVERIFIED_MESSAGE = "Fehlerspeicher nicht gepr\u00fcft: Das Fahrzeug hat auf die EOBD-Fehlerabfrage (Mode 03) nicht g\u00fcltig geantwortet.\nDer Adapter bleibt verbunden. Fehler erneut lesen oder den herstellerspezifischen Fehlerspeicher mit einem daf\u00fcr geeigneten Diagnoseger\u00e4t pr\u00fcfen.";
    private static final String SELECTED_MEASUREMENTS = "selected_measurements";
    private static final String SELECTION_PROFILE_VERSION = "selection_profile_version";
    private static final String STANDBY_SETUP_SEEN = "standby_setup_seen";
    private boolean accessCheckPending;
    private volatile boolean actionPending;
    private AdapterDiscovery.Candidate activeBluetoothCandidate;
    private TextView activityConsole;
    private LinearLayout activityPanel;
    private Button activityTab;
    private String adapterLabel;
    private Button addVehicleButton;
    private boolean administratorActivity;
    private OnBackInvokedCallback backCallback;
    private TextView bleStep;
    private volatile boolean busy;
    private TextView catalogSummary;
    private TextView classicStep;
    private Button clearButton;
    private int cockpitPage;
    private boolean cockpitPaged;
    private GaugeCockpitView cockpitView;
    private TextView configurationMessage;
    private Button connectButton;
    private String connectedAdapterAddress;
    private long connectedAt;
    private TextView connectedDetails;
    private boolean connectedDtcScanComplete;
    private LinearLayout connectedHeader;
    private boolean connectedPendingDtcScanComplete;
    private Integer connectedProtocol;
    private TextView connectedStatus;
    private String connectedTransport;
    private TextView connectedVehicle;
    private String connectedVehicleName;
    private String connectedVin;
    private TextView connectedVoltage;
    private volatile ObdConnection connection;
    private ScheduledFuture<?> connectionHeartbeatTask;
    private int consecutiveLiveFailures;
    private String customerAccessId;
    private Button detailedReadButton;
    private volatile boolean developmentAllowed;
    private File developmentExport;
    private DevelopmentCaptureClient.Job developmentJob;
    private volatile boolean developmentScanRunning;
    private Button diagnosisTab;
    private LinearLayout diagnosticsPanel;
    private Button disconnectButton;
    private AdapterDiscovery discovery;
    private DtcCatalog dtcCatalog;
    private LinearLayout extendedMeasurementsPanel;
    private TextView extendedResult;
    private LinearLayout extra;
    private boolean faultRead;
    private TextView faultResult;
    private volatile FaultSession faults;
    private LinearLayout foundAdapters;
    private ImageButton fullscreenButton;
    private boolean gaugeConfiguration;
    private boolean gaugeConfigurationVerified;
    private boolean gaugeFullscreen;
    private LinearLayout gaugeGrid;
    private ImageView gaugeLogo;
    private ImageButton gaugeOptionsButton;
    private volatile int gaugePage;
    private Golf4TdiPanelView golf4TdiPanel;
    private int gray;
    private int green;
    private boolean hasStoredMeasurementSelection;
    private long lastAccessVerifiedAt;
    private volatile long lastFaultScanAt;
    private volatile String lastLiveOptimizationSummary;
    private volatile String lastLiveRateSummary;
    private long lastLiveUploadAt;
    private volatile boolean liveConnected;
    private Button liveDataButton;
    private LinearLayout livePanel;
    private long liveRateRequestMsTotal;
    private long liveRateRequests;
    private long liveRateSlowestMs;
    private long liveRateStartedAt;
    private long liveRateValues;
    private boolean liveScreen;
    private Button liveTab;
    private volatile LiveTimingCommands liveTiming;
    private ImageButton measurementButton;
    private boolean nativeResumed;
    private ImageButton nextPage;
    private volatile int operation;
    private GaugeToolbar pageNavigation;
    private TextView pageStatus;
    private BroadcastReceiver pairing;
    private boolean pendingCodesChecked;
    private volatile boolean pendingFaultRead;
    private volatile boolean periodicFaultScanInFlight;
    private Runnable permissionAction;
    private TextView portalUploadStatus;
    private ImageButton previousPage;
    private int[] previousRootPadding;
    private int previousSystemUi;
    private TextView protocolStep;
    private boolean quickReconnectTried;
    private AdapterRadarView radar;
    private Button readButton;
    private File recordFile;
    private int recordRows;
    private Writer recordWriter;
    private volatile boolean recording;
    private volatile boolean remoteClearInFlight;
    private long remoteCommandExpiresAt;
    private String remoteCommandId;
    private String remoteCommandType;
    private String remoteExpectedVin;
    private volatile boolean remoteLiveEnabled;
    private String returnUrl;
    private Button saveButton;
    private LinearLayout screenRoot;
    private TextView screenTitle;
    private int searchAttempts;
    private LinearLayout searchPanel;
    private TextView searchPrompt;
    private long searchStartedAt;
    private boolean searchStopped;
    private volatile Set<Integer> selectedPids;
    private volatile ElmLive.Session session;
    private boolean singleCockpitPageHint;
    private Runnable standbyContinuation;
    private TextView status;
    private LinearLayout tabBar;
    private volatile String telemetryConnectionId;
    private boolean updateCheckPending;
    private TextView updated;
    private TextView wifiStep;
    private int yellow;
    private final SecretTapGate developmentTaps = new SecretTapGate();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Each executor here has a single thread, so tasks on it run one at a time in submission
     * order.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService heartbeatWorker = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService accessWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService updateCheckWorker = Executors.newSingleThreadExecutor();
    private final GaugeHistory gaugeHistory = new GaugeHistory();
    private final VehicleVoltage vehicleVoltage = new VehicleVoltage();
    private final Map<Integer, TextView> gaugeFreshness = new HashMap<>();
    private final Map<Integer, GaugeHistoryDrawable> gaugeHistories = new HashMap<>();
    private final Runnable gaugeFreshnessTick = new Runnable() {
        @Override public void run() {
            // Returning without reposting stops the one-second tick while the screen is not
            // resumed. The tick does not restart on its own.
            if (!nativeResumed) return;
            refreshGaugeFreshness();
            refreshConnectedVoltage();
            ui.postDelayed(this, 1_000);
        }
    };
    private final Map<Integer, TextView> gauges = new HashMap<>();
    private final Map<Integer, String> readings = new ConcurrentHashMap<>();
    private final Map<Integer, Double> liveNumbers = new ConcurrentHashMap<>();
    private final Map<Integer, Long> liveReadAt = new ConcurrentHashMap<>();
    private final Set<Integer> availablePids = ConcurrentHashMap.newKeySet();
    private final Set<Integer> unreliablePids = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Integer> liveReadFailures = new ConcurrentHashMap<>();
    private final LivePollPlanner livePollPlanner = new LivePollPlanner();
    private final Deque<String> activityEvents = new ArrayDeque<>();
    private final ConcurrentLinkedDeque<String> telemetryEvents = new ConcurrentLinkedDeque<>();
    private final Deque<AdapterDiscovery.Candidate> adapterFallbacks = new ArrayDeque<>();
    private final Set<String> quicklyProbedAdapters = new HashSet<>();
    private final boolean liveMode = true;
    /**
     * Result lists start empty rather than null.
     */
    private List<String> codes = Collections.emptyList();
    private List<String> pendingCodes = Collections.emptyList();
    private List<String> connectedDtcs = Collections.emptyList();
    private List<String> connectedPendingDtcs = Collections.emptyList();
    private Set<Integer> connectedPids = Collections.emptySet();
    /**
     * Until a remote selection arrives, the default measurement set is used.
     */
    private volatile Set<Integer> remoteSelectedPids = MeasurementPages.DEFAULT_PIDS;
    private volatile String obdTier = "none";
    private volatile String gaugeOrder = "";
    private final MeasurementExtrema extrema = new MeasurementExtrema();
    private final Map<Integer, TextView> extremaLabels = new HashMap<>();
    private final Map<Integer, TextView> extremaMaxLabels = new HashMap<>();
    private final Map<Integer, GaugeAppearance> gaugeAppearances = new HashMap<>();
    private final Map<Integer, GaugeUnits.Unit> gaugeDisplayUnits = new HashMap<>();
    private final Map<Integer, GaugeWarningPresenter> gaugeWarnings = new HashMap<>();
    private final Map<Integer, GaugeScaleDrawable> gaugeScales = new HashMap<>();
    private boolean showExtrema = true;
    private int cockpitPages = 1;
    /**
     * Views are keyed by identity, not by equals.
     */
    private final Map<View, Integer> fullscreenVisibility = new IdentityHashMap<>();
    private final ObdLaunchMode launchMode = new ObdLaunchMode();
    private final Object recordLock = new Object();
    private final Runnable accessRetry = this::verifyObdAccess;
    private final Runnable portalUploadRefresh = new Runnable() {
        @Override public void run() {
            refreshPortalUploadStatus();
            // Reposts every 5 s until the activity is finishing or destroyed.
            if (!isFinishing() && !isDestroyed()) ui.postDelayed(this, 5_000);
        }
    };
    // Polls faster while remote live data is enabled on a connected vehicle.
    private final Runnable remoteCommandPoll = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the loop. It runs again only when
            // resumeRemoteCommandPolling posts it.
            if (gaugeConfiguration && !liveConnected) return;
            boolean fast = remoteLiveEnabled && liveConnected;
            RemoteDiagnosticCommands.checkAndLaunch(ObdActivity.this, fast);
            ui.postDelayed(this, fast ? 1_000 : 5_000);
        }
    };

    private int dashboardPageSize() {
        // The stored page size, 6 when unset, goes through GaugeDashboard.size before use.
        return GaugeDashboard.size(getPreferences(0).getInt("gauge_page_size", 6));
    }

    private boolean dashboardBoardMode() { return getPreferences(0).getBoolean("gauge_board_mode", false); }

    /**
     * The central cockpit requires board mode, the anchors preference (on by default), and a
     * stored layout key that is both supported and central.
     */
    private boolean centralCockpitMode() {
        if (!dashboardBoardMode()) return false;
        SharedPreferences preferences = getPreferences(0);
        String key = preferences.getString("gauge_brand_layout", "");
        return preferences.getBoolean("gauge_brand_anchors", true)
                && GaugeCockpitLayout.supported(key) && GaugeCockpitLayout.central(key);
    }

    private int dashboardPageCount(int measurementCount) {
        // In central cockpit mode every measurement goes on one page, whatever the page size.
        return centralCockpitMode()
                ? 1 : GaugeDashboard.count(measurementCount, dashboardPageSize());
    }

    private List<SuiteMeasurements.Value> dashboardPage(List<SuiteMeasurements.Value> all) {
        // Central mode returns a copy of the whole list. Otherwise only the slice for gaugePage is
        // returned.
        return centralCockpitMode() ? new ArrayList<>(all)
                : GaugeDashboard.page(all, gaugePage, dashboardPageSize());
    }

    private void resumeRemoteCommandPolling() {
        // No polling when the tier is "none", or while gauges are being configured without a live
        // connection.
        if ("none".equals(obdTier) || (gaugeConfiguration && !liveConnected)) return;
        // Removing pending posts before posting again keeps a single poll loop. Two loops would
        // each repost and double the poll rate.
        ui.removeCallbacks(remoteCommandPoll);
        ui.post(remoteCommandPoll);
    }

    private synchronized void startConnectionHeartbeat() {
        // Cancelling any earlier task first means repeated starts never leave two heartbeats
        // running.
        stopConnectionHeartbeat();
        // The first beat comes 20 s after start, and each later one 20 s after the previous one
        // finishes. It runs on its own executor, so it is not queued behind work on the main
        // worker thread.
        connectionHeartbeatTask = heartbeatWorker.scheduleWithFixedDelay(this::publishConnectionHeartbeat, 20, 20, TimeUnit.SECONDS);
    }

    private synchronized void stopConnectionHeartbeat() {
        // cancel(false) lets an upload that is already running finish instead of interrupting it.
        if (connectionHeartbeatTask != null) connectionHeartbeatTask.cancel(false);
        connectionHeartbeatTask = null;
    }

    String telemetryConnectionId() { return telemetryConnectionId; }

    private void publishConnectionHeartbeat() {
        // A task run by scheduleWithFixedDelay that throws is never run again. Catching here is
        // what keeps later heartbeats alive.
        try {
            if (!liveConnected || connection == null || isFinishing() || isDestroyed()) return;
            // A scan is due once 60 s of elapsed realtime have passed since lastFaultScanAt. It is
            // held back while another fault scan, a user action, a recording or a remote clear is
            // running. Because this is only checked on 20 s heartbeat ticks, a due scan can start
            // up to one tick late.
            boolean faultScanDue = SystemClock.elapsedRealtime() - lastFaultScanAt >= FAULT_REFRESH_INTERVAL_MS
                && !periodicFaultScanInFlight && !actionPending && !recording && !remoteClearInFlight;
            if (faultScanDue) refreshFaultsInBackground();
            List<String> events = new ArrayList<>();
            // This event is added only on the heartbeat that actually requested the scan.
            if (faultScanDue) events.add("Automatische Fehlerprüfung angefordert");
            if (lastLiveRateSummary != null) events.add(lastLiveRateSummary);
            if (lastLiveOptimizationSummary != null) events.add(lastLiveOptimizationSummary);
            // A fresh UUID is used for each upload, so no two heartbeats share an id.
            LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "connected", connectedTransport, adapterLabel, connectedAdapterAddress, customerAccessId, connectedProtocol, 0L, 0L, connectedPids, events, connectedVin, Collections.emptyList(), null);
        } catch (RuntimeException ignored) {
            // Errors are swallowed so the scheduled heartbeat keeps running.
        }
    }

    private void refreshPortalUploadStatus() {
        // Nothing is updated before the status view exists or while no vehicle is live connected.
        if (portalUploadStatus == null || !liveConnected) return;
        LoggerTelemetry.UploadHealth health = LoggerTelemetry.uploadHealth(this);
        String issue = health.issue();
        // A blank issue counts as no issue.
        if (issue != null && !issue.isBlank()) {
            portalUploadStatus.setText("Portal: Meldung fehlgeschlagen \u00b7 " + issue);
            portalUploadStatus.setTextColor(yellow);
            return;
        }
        // A last success time of 0 means no upload has succeeded yet, so the age becomes
        // Long.MAX_VALUE and the "noch keine Rückmeldung" text is shown. Math.max(0) keeps the age
        // from going negative if the wall clock moves backwards.
        long age = health.lastSuccessAt() == 0L
                ? Long.MAX_VALUE
                : Math.max(0L, (System.currentTimeMillis() - health.lastSuccessAt()) / 1000L);
        // An age of 75 s or less counts as confirmed. For example, 30 s shows "vor 30 s" in green,
        // while 90 s falls through and shows "seit 1 min" in yellow.
        if (age <= 75L) {
            portalUploadStatus.setText("Portal: vor " + age + " s best\u00e4tigt");
            portalUploadStatus.setTextColor(green);
        } else {
            portalUploadStatus.setText(age == Long.MAX_VALUE ? "Portal: noch keine R\u00fcckmeldung"
                    : "Portal: seit " + Math.max(1L, age / 60L) + " min keine R\u00fcckmeldung");
            portalUploadStatus.setTextColor(yellow);
        }
    }

}
