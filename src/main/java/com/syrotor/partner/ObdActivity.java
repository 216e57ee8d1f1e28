/*
 * Runs the OBD adapter screen from access check to live gauges. It verifies the user's OBD tier,
 * searches Bluetooth (or takes a Wi-Fi address), opens the adapter on one worker thread, reads
 * VIN, voltage and fault codes, then loops over live values that feed the gauges, CSV recording
 * and portal telemetry. Views live on the main thread behind the `ui` Handler while adapter I/O
 * runs on `worker`. The `operation` counter is raised by every new connection attempt and every
 * disconnect; each posted or scheduled task captures it and quits once it no longer matches, so
 * work from an older session is dropped.
 */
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
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.window.OnBackInvokedDispatcher;
import android.content.Intent;
import java.io.IOException;
import java.util.Objects;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.Toast;
import java.time.OffsetDateTime;
import android.content.ClipData;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.DragEvent;
import java.util.stream.Collectors;
import android.app.AlertDialog;
import android.widget.EditText;
import java.util.Arrays;
import java.util.LinkedHashSet;
import android.content.DialogInterface;
import android.view.WindowManager;
import java.util.LinkedHashMap;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import android.content.Context;
import android.content.IntentFilter;
import android.text.InputType;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ObdActivity extends NativeScreen {
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the Bluetooth-enable
     * screen, the battery-exemption screen and the two export document pickers apart by these
     * values.
     */
    private static final int REQUEST_BLUETOOTH_ENABLE = 38;
    private static final int REQUEST_STANDBY_NOTIFICATIONS = 39;
    private static final int REQUEST_STANDBY_BATTERY = 40;
    private static final int REQUEST_RECORDING_EXPORT = 81;
    private static final int REQUEST_DEVELOPMENT_EXPORT = 82;
    /**
     * Minimum time, in elapsedRealtime milliseconds since lastFaultScanAt, before
     * publishConnectionHeartbeat requests an automatic fault scan. The heartbeat runs every 20 s,
     * so a scan is due at about every third tick.
     */
    private static final long FAULT_REFRESH_INTERVAL_MS = 60_000L;
    private static final String FAULT_UNVERIFIED_MESSAGE = "Fehlerspeicher nicht gepr\u00fcft: Das Fahrzeug hat auf die EOBD-Fehlerabfrage (Mode 03) nicht g\u00fcltig geantwortet.\nDer Adapter bleibt verbunden. Fehler erneut lesen oder den herstellerspezifischen Fehlerspeicher mit einem daf\u00fcr geeigneten Diagnoseger\u00e4t pr\u00fcfen.";
    private static final String SELECTED_MEASUREMENTS = "selected_measurements";
    /**
     * Stores which selection profile the saved measurement list was written under; onCreate
     * compares it with SELECTION_PROFILE to run its one-time migration.
     */
    private static final String SELECTION_PROFILE_VERSION = "selection_profile_version";
    private static final String STANDBY_SETUP_SEEN = "standby_setup_seen";
    private boolean accessCheckPending;
    /**
     * True while a single adapter job (fault read or clear, read sweep, extended read, development
     * capture or remote clear) owns the adapter. poll() sees it from the worker and backs off, and
     * controls() greys out the action buttons.
     */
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
    /**
     * Set by open() when a connection attempt starts and by pairing. On success it stays true for
     * the whole connected session. It is cleared by disconnect(), tryNextAdapter(), the end of
     * pairing and the registration-request callbacks. search(), open() and wifi() refuse to start
     * while it is set.
     */
    private volatile boolean busy;
    private TextView catalogSummary;
    private TextView classicStep;
    private Button clearButton;
    /**
     * Page index used instead of gaugePage when the central cockpit splits its instruments into
     * groups (cockpitPaged).
     */
    private int cockpitPage;
    private boolean cockpitPaged;
    private GaugeCockpitView cockpitView;
    private TextView configurationMessage;
    private Button connectButton;
    private String connectedAdapterAddress;
    private long connectedAt;
    private TextView connectedDetails;
    /**
     * Whether the last stored-code scan (Mode 03 plus any extended engine-controller query) was
     * confirmed complete; sent with telemetry and gates faultRead.
     */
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
    /**
     * The adapter link. connectWithRecovery sets it before the transport opens, so disconnect()
     * can close it even in the middle of connecting.
     */
    private volatile ObdConnection connection;
    private ScheduledFuture<?> connectionHeartbeatTask;
    /**
     * Counts live read failures in a row across all PIDs. Any successful single or batch read
     * resets it to 0, and the third failure in a row disconnects.
     */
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
    /**
     * Fault-code session bound to the current connection's timing commands, protocol and VIN.
     * open() replaces it for each new connection.
     */
    private volatile FaultSession faults;
    private LinearLayout foundAdapters;
    private ImageButton fullscreenButton;
    private boolean gaugeConfiguration;
    private boolean gaugeConfigurationVerified;
    private boolean gaugeFullscreen;
    private LinearLayout gaugeGrid;
    private ImageView gaugeLogo;
    private ImageButton gaugeOptionsButton;
    /**
     * Volatile because poll() reads it from the worker thread through dashboardPage() to decide
     * which PIDs are on screen.
     */
    private volatile int gaugePage;
    private Golf4TdiPanelView golf4TdiPanel;
    private int gray;
    private int green;
    private boolean hasStoredMeasurementSelection;
    private long lastAccessVerifiedAt;
    /**
     * elapsedRealtime of the last fault scan request or result. disconnect() resets it to 0, so
     * the next heartbeat after a reconnect can see a scan as due at once.
     */
    private volatile long lastFaultScanAt;
    private volatile String lastLiveOptimizationSummary;
    private volatile String lastLiveRateSummary;
    private long lastLiveUploadAt;
    private volatile boolean liveConnected;
    private Button liveDataButton;
    private LinearLayout livePanel;
    /**
     * Counters for the current live-rate window. recordLiveRate adds to them and resets them about
     * every 10 s after writing a summary line.
     */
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
    /**
     * Session generation counter, raised by open() and disconnect(). Async callbacks capture it as
     * a token and compare before touching state, which cancels timeouts, retries and UI updates
     * that belong to an earlier attempt.
     */
    private volatile int operation;
    private GaugeToolbar pageNavigation;
    private TextView pageStatus;
    private BroadcastReceiver pairing;
    private boolean pendingCodesChecked;
    /**
     * Marks a fault read that must run once a vehicle connection exists. The second UI post in
     * open() and faultAction's reconnect path consume it.
     */
    private volatile boolean pendingFaultRead;
    private volatile boolean periodicFaultScanInFlight;
    private Runnable permissionAction;
    private TextView portalUploadStatus;
    private ImageButton previousPage;
    /**
     * Padding of screenRoot saved when fullscreen starts, so leaving fullscreen can restore it
     * exactly.
     */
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
    /**
     * Expiry of the current remote command in epoch milliseconds. 0 means missing or unparsable,
     * and handleRemoteCommand treats 0 as expired.
     */
    private long remoteCommandExpiresAt;
    private String remoteCommandId;
    private String remoteCommandType;
    private String remoteExpectedVin;
    private volatile boolean remoteLiveEnabled;
    private String returnUrl;
    private Button saveButton;
    private LinearLayout screenRoot;
    private TextView screenTitle;
    /**
     * Number of search() runs since the last reset; retrySearchOrAsk stops retrying automatically
     * once it reaches 5.
     */
    private int searchAttempts;
    private LinearLayout searchPanel;
    private TextView searchPrompt;
    private long searchStartedAt;
    private boolean searchStopped;
    /**
     * Immutable set that is replaced as a whole whenever the selection changes, so the worker
     * reading it through the volatile field never sees a half-updated set.
     */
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
    /**
     * Counts taps on the brand logo; showDevelopmentMenu opens only when it reports a completed
     * tap sequence and development capture is allowed.
     */
    private final SecretTapGate developmentTaps = new SecretTapGate();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread for all adapter traffic: connect, live polling, fault reads and clears, sweeps
     * and development scans. Their commands therefore never overlap on the link, but a long job
     * delays every other queued one.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Separate thread for the 20 s heartbeat, so the telemetry upload is not stuck behind a long
     * adapter read. A fault scan the heartbeat asks for is still queued on `worker`.
     */
    private final ScheduledExecutorService heartbeatWorker = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService accessWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService updateCheckWorker = Executors.newSingleThreadExecutor();
    private final GaugeHistory gaugeHistory = new GaugeHistory();
    private final VehicleVoltage vehicleVoltage = new VehicleVoltage();
    /**
     * These per-PID view maps are cleared and refilled by every renderGauges call, because the
     * gauge views they point at are rebuilt each time.
     */
    private final Map<Integer, TextView> gaugeFreshness = new HashMap<>();
    private final Map<Integer, GaugeHistoryDrawable> gaugeHistories = new HashMap<>();
    /**
     * Self-reposting 1 s tick while the screen is resumed. Returning early when nativeResumed is
     * false ends the loop, and onResume removes and reposts it so only one copy runs.
     */
    private final Runnable gaugeFreshnessTick = new Runnable() {
        @Override public void run() {
            if (!nativeResumed) return;
            refreshGaugeFreshness();
            refreshConnectedVoltage();
            ui.postDelayed(this, 1_000);
        }
    };
    private final Map<Integer, TextView> gauges = new HashMap<>();
    /**
     * Concurrent maps because acceptLiveReadings writes them on the worker while refresh code on
     * the main thread reads them.
     */
    private final Map<Integer, String> readings = new ConcurrentHashMap<>();
    private final Map<Integer, Double> liveNumbers = new ConcurrentHashMap<>();
    private final Map<Integer, Long> liveReadAt = new ConcurrentHashMap<>();
    /**
     * PIDs the current session can decode. Filled on connect and shrunk when a PID fails twice;
     * displayReading shows "n. v." for connected PIDs missing here.
     */
    private final Set<Integer> availablePids = ConcurrentHashMap.newKeySet();
    /**
     * PIDs that failed two single reads this session. poll() leaves them out of every request
     * until the next connection clears the set.
     */
    private final Set<Integer> unreliablePids = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Integer> liveReadFailures = new ConcurrentHashMap<>();
    private final LivePollPlanner livePollPlanner = new LivePollPlanner();
    /**
     * Last nine activity lines for the on-screen console. Only touched on the main thread, since
     * logEvent posts its update there.
     */
    private final Deque<String> activityEvents = new ArrayDeque<>();
    /**
     * Up to 80 sanitised event lines attached to telemetry uploads. search() clears it, so each
     * upload carries the trace of the current search and connection.
     */
    private final ConcurrentLinkedDeque<String> telemetryEvents = new ConcurrentLinkedDeque<>();
    /**
     * Other adapter candidates from the last discovery, tried in order by tryNextAdapter when the
     * chosen one fails.
     */
    private final Deque<AdapterDiscovery.Candidate> adapterFallbacks = new ArrayDeque<>();
    /**
     * Adapters (address plus transport) that already had the short vehicle probe in this chain, so
     * each gets it at most once.
     */
    private final Set<String> quicklyProbedAdapters = new HashSet<>();
    private final boolean liveMode = true;
    private List<String> codes = Collections.emptyList();
    private List<String> pendingCodes = Collections.emptyList();
    private List<String> connectedDtcs = Collections.emptyList();
    private List<String> connectedPendingDtcs = Collections.emptyList();
    private Set<Integer> connectedPids = Collections.emptySet();
    /**
     * PIDs streamed to the portal while remote live data is on. Kept per customer access id in the
     * "rg_app" preferences.
     */
    private volatile Set<Integer> remoteSelectedPids = MeasurementPages.DEFAULT_PIDS;
    /**
     * Access tier from the entitlement check. "none" blocks searching and all diagnostics, and
     * only "pro" unlocks the diagnosis, live and activity tabs.
     */
    private volatile String obdTier = "none";
    /**
     * Encoded gauge order, read by MeasurementOrder.arrange together with the current selection.
     */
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
     * Identity map so each hidden view's previous visibility can be restored on leaving
     * fullscreen, regardless of how the views define equals.
     */
    private final Map<View, Integer> fullscreenVisibility = new IdentityHashMap<>();
    private final ObdLaunchMode launchMode = new ObdLaunchMode();
    /**
     * Guards recordWriter and recordRows, which the worker writes from acceptLiveReadings while
     * the main thread may start or stop recording.
     */
    private final Object recordLock = new Object();
    private final Runnable accessRetry = this::verifyObdAccess;
    /**
     * Refreshes the portal-confirmation line every 5 s until the activity finishes; onPause
     * removes it and onResume posts it again.
     */
    private final Runnable portalUploadRefresh = new Runnable() {
        @Override public void run() {
            refreshPortalUploadStatus();
            if (!isFinishing() && !isDestroyed()) ui.postDelayed(this, 5_000);
        }
    };
    // Polls faster while remote live data is enabled on a connected vehicle.
    private final Runnable remoteCommandPoll = new Runnable() {
        @Override public void run() {
            // In gauge preview mode without a vehicle the loop ends here without reposting;
            // resumeRemoteCommandPolling refuses to restart it in the same state.
            if (gaugeConfiguration && !liveConnected) return;
            boolean fast = remoteLiveEnabled && liveConnected;
            RemoteDiagnosticCommands.checkAndLaunch(ObdActivity.this, fast);
            ui.postDelayed(this, fast ? 1_000 : 5_000);
        }
    };

    private int dashboardPageSize() {
        // The stored page size defaults to 6 and is passed through GaugeDashboard.size before use.
        return GaugeDashboard.size(getPreferences(0).getInt("gauge_page_size", 6));
    }

    private boolean dashboardBoardMode() { return getPreferences(0).getBoolean("gauge_board_mode", false); }

    /**
     * Central cockpit mode needs board mode, brand anchors on (default true) and a stored layout
     * key that GaugeCockpitLayout reports as both supported and central.
     */
    private boolean centralCockpitMode() {
        if (!dashboardBoardMode()) return false;
        SharedPreferences preferences = getPreferences(0);
        String key = preferences.getString("gauge_brand_layout", "");
        return preferences.getBoolean("gauge_brand_anchors", true)
                && GaugeCockpitLayout.supported(key) && GaugeCockpitLayout.central(key);
    }

    private int dashboardPageCount(int measurementCount) {
        // In central mode every measurement goes to one cockpit page, which is split further by
        // GaugeCockpitPages inside renderGauges.
        return centralCockpitMode()
                ? 1 : GaugeDashboard.count(measurementCount, dashboardPageSize());
    }

    private List<SuiteMeasurements.Value> dashboardPage(List<SuiteMeasurements.Value> all) {
        // Central mode returns a fresh copy of the full list, so renderGauges can narrow `visible`
        // without changing the caller's list.
        return centralCockpitMode() ? new ArrayList<>(all)
                : GaugeDashboard.page(all, gaugePage, dashboardPageSize());
    }

    private void resumeRemoteCommandPolling() {
        // No polling without a tier, or in preview mode without a vehicle. Removing before posting
        // keeps a single copy of the self-reposting runnable.
        if ("none".equals(obdTier) || (gaugeConfiguration && !liveConnected)) return;
        ui.removeCallbacks(remoteCommandPoll);
        ui.post(remoteCommandPoll);
    }

    /**
     * Both heartbeat methods are synchronized so a start and a stop from different threads cannot
     * leave two scheduled tasks. The first beat comes 20 s after the start.
     */
    private synchronized void startConnectionHeartbeat() {
        stopConnectionHeartbeat();
        connectionHeartbeatTask = heartbeatWorker.scheduleWithFixedDelay(this::publishConnectionHeartbeat, 20, 20, TimeUnit.SECONDS);
    }

    private synchronized void stopConnectionHeartbeat() {
        if (connectionHeartbeatTask != null) connectionHeartbeatTask.cancel(false);
        connectionHeartbeatTask = null;
    }

    String telemetryConnectionId() { return telemetryConnectionId; }

    private void publishConnectionHeartbeat() {
        // Runs on heartbeatWorker. A fault scan is only requested when at least
        // FAULT_REFRESH_INTERVAL_MS has passed and no periodic scan, adapter action, recording or
        // remote clear is running.
        try {
            if (!liveConnected || connection == null || isFinishing() || isDestroyed()) return;
            boolean faultScanDue = SystemClock.elapsedRealtime() - lastFaultScanAt >= FAULT_REFRESH_INTERVAL_MS
                && !periodicFaultScanInFlight && !actionPending && !recording && !remoteClearInFlight;
            if (faultScanDue) refreshFaultsInBackground();
            List<String> events = new ArrayList<>();
            if (faultScanDue) events.add("Automatische Fehlerprüfung angefordert");
            if (lastLiveRateSummary != null) events.add(lastLiveRateSummary);
            if (lastLiveOptimizationSummary != null) events.add(lastLiveOptimizationSummary);
            // The event list carries the scan request and the latest live-rate and
            // batch-optimisation summaries, so the portal sees connection health every 20 s.
            LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "connected", connectedTransport, adapterLabel, connectedAdapterAddress, customerAccessId, connectedProtocol, 0L, 0L, connectedPids, events, connectedVin, Collections.emptyList(), null);
        } catch (RuntimeException ignored) {
            // Errors are swallowed so the scheduled heartbeat keeps running.
        }
    }

    private void refreshPortalUploadStatus() {
        // Needs the view and a live connection. A reported upload issue takes priority over the
        // age of the last success.
        if (portalUploadStatus == null || !liveConnected) return;
        LoggerTelemetry.UploadHealth health = LoggerTelemetry.uploadHealth(this);
        String issue = health.issue();
        if (issue != null && !issue.isBlank()) {
            portalUploadStatus.setText("Portal: Meldung fehlgeschlagen \u00b7 " + issue);
            portalUploadStatus.setTextColor(yellow);
            return;
        }
        // Age in whole seconds since the last confirmed upload, or Long.MAX_VALUE when none has
        // succeeded yet.
        long age = health.lastSuccessAt() == 0L
                ? Long.MAX_VALUE
                : Math.max(0L, (System.currentTimeMillis() - health.lastSuccessAt()) / 1000L);
        // Up to 75 s counts as recent (green). Beyond that minutes are shown, at least 1: 80 s
        // gives "seit 1 min", 200 s gives "seit 3 min", and no success at all gives "noch keine
        // Rückmeldung".
        if (age <= 75L) {
            portalUploadStatus.setText("Portal: vor " + age + " s best\u00e4tigt");
            portalUploadStatus.setTextColor(green);
        } else {
            portalUploadStatus.setText(age == Long.MAX_VALUE ? "Portal: noch keine R\u00fcckmeldung"
                    : "Portal: seit " + Math.max(1L, age / 60L) + " min keine R\u00fcckmeldung");
            portalUploadStatus.setTextColor(yellow);
        }
    }
    private static final String RECORDING = "recording";
    private static final String GAUGE_ORDER = "gauge_order";
    private static final String GAUGE_EXTREMA = "gauge_extrema";
    private static final int SELECTION_PROFILE = 2;
    private static final String CLOUD_BASE = BuildConfig.PORTAL_ORIGIN;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Sends any telemetry queued before this screen starts, ahead of building the UI.
        LoggerTelemetry.flush(this);
        // From API 33 back navigation goes through the OnBackInvokedDispatcher; older versions
        // reach handleBack through the onBackPressed override.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = this::handleBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
        returnUrl = getIntent().getStringExtra("return_url");
        // Either auto-connect flag switches the launch mode to automatic, which later hides the
        // shell and can hand control back to the portal.
        if (getIntent().getBooleanExtra("auto_connect", false)
                || getIntent().getBooleanExtra("silent_auto_connect", false)) {
            launchMode.automatic();
        }
        gaugeConfiguration = getIntent().getBooleanExtra("gauge_configure", false);
        // Gauge configuration is an edit and preview mode: manual launch, and searchStopped keeps
        // search() from starting.
        if (gaugeConfiguration) { launchMode.manual(); searchStopped = true; }
        remoteCommandId = getIntent().getStringExtra("command_id");
        remoteCommandType = commandType(getIntent().getStringExtra("command_type"));
        remoteExpectedVin = getIntent().getStringExtra("expected_vin");
        remoteCommandExpiresAt = commandExpiry(
                getIntent().getStringExtra("expires_at"));
        // The command id must have the 36-character hex-and-dash shape of a UUID; anything else
        // drops the command.
        if (remoteCommandId != null
                && !remoteCommandId.matches("(?i)[0-9a-f-]{36}")) remoteCommandId = null;
        // A return URL counts only if PortalLinkPolicy accepts it with "/connect" appended;
        // otherwise the activity closes before any view is built.
        if (returnUrl != null && PortalLinkPolicy.diagnosticsReturn(CLOUD_BASE, returnUrl + "/connect") == null) {
            finish();
            return;
        }
        // Both the access id and the remote-live flag come from the return URL, so they stay null
        // or false without one.
        customerAccessId = customerAccessId(returnUrl);
        remoteLiveEnabled = livePreference(customerAccessId);
        dtcCatalog = new DtcCatalog(this);
        // Gray is white with its alpha replaced by 0x9E, i.e. the same colour at about 62 %
        // opacity.
        gray = white & 0x00FFFFFF | 0x9E000000;
        yellow = getColor(R.color.portal_warning);
        green = getColor(R.color.portal_success);
        final SharedPreferences stored = getPreferences(MODE_PRIVATE);
        gaugeOrder = stored.getString(GAUGE_ORDER, "");
        showExtrema = stored.getBoolean(GAUGE_EXTREMA, true);
        String storedSelection = stored.getString(SELECTED_MEASUREMENTS, "");
        int storedProfile = stored.getInt(SELECTION_PROFILE_VERSION, 0);
        // One-time migration to selection profile 2: a stored selection larger than the default
        // set is replaced by the defaults. In both branches the version is written, so the check
        // runs only once.
        if (storedProfile < SELECTION_PROFILE
                && MeasurementPages.decode(storedSelection).size()
                > MeasurementPages.DEFAULT_PIDS.size()) {
            storedSelection = MeasurementPages.encode(MeasurementPages.DEFAULT_PIDS);
            stored.edit().putString(SELECTED_MEASUREMENTS, storedSelection)
                    .putInt(SELECTION_PROFILE_VERSION, SELECTION_PROFILE).apply();
        } else if (storedProfile < SELECTION_PROFILE) {
            stored.edit().putInt(SELECTION_PROFILE_VERSION, SELECTION_PROFILE).apply();
        }
        // False means the user never chose measurements; the first connection then picks a
        // recommended set from what the vehicle supports.
        hasStoredMeasurementSelection
                = storedSelection != null && !storedSelection.isBlank();
        selectedPids = Set.copyOf(MeasurementPages.decode(storedSelection));
        remoteSelectedPids = remoteSelection(customerAccessId);
        // A start_live_values launch applies the PIDs the portal sent and turns remote live
        // streaming on before any connection exists.
        if ("start_live_values".equals(remoteCommandType)) {
            applyRemoteSelection(getIntent().getStringExtra("selected_pids"));
            setRemoteLiveEnabled(true);
        }
        ImageView brand = brandLogo();
        content.addView(brand, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(70)));
        // Logo taps feed the tap gate; the development menu opens only when development capture is
        // allowed by the access check.
        brand.setOnClickListener(view -> { if (developmentTaps.tap(
                developmentAllowed, SystemClock.elapsedRealtime())) showDevelopmentMenu(); });
        final String capture = getIntent().getStringExtra("rg_development_capture");
        // A malformed capture payload is ignored, leaving no job.
        if (capture != null) try {
            developmentJob = DevelopmentCaptureClient.parse(capture);
        } catch (Exception ignored) {}
        // `shell` keeps the root container. The helpers shown here (section, card) append to
        // whatever `content` currently is, so reassigning `content` decides the parent of the next
        // widgets.
        final LinearLayout shell = content;
        screenRoot = shell;
        configurationMessage = text("OBD-Pro-Freigabe wird geprüft …", 15);
        configurationMessage.setVisibility(View.GONE);
        searchPanel = section();
        content = searchPanel;
        screenTitle = text("Adapter wird gesucht", 27);
        screenTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        TextView subtitle = text(gaugeConfiguration
                ? "Anzeigen antippen und konfigurieren. Änderungen werden auf diesem Gerät gespeichert."
                : "Fahrzeug sicher abstellen, Adapter einstecken und Zündung einschalten.", 15);
        subtitle.setTextColor(gray);

        LinearLayout stage = card();
        content = stage;
        status = text("", 13);
        status.setGravity(Gravity.CENTER);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        radar = new AdapterRadarView(this);
        radar.setContentDescription("Bluetooth-Adaptersuche erneut starten");
        // Tapping the radar restarts the search with the attempt counter reset.
        radar.setOnClickListener(view -> restartSearch());
        content.addView(radar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(190)));
        searchPrompt = text("Suche nach OBD-Adaptern …", 16);
        searchPrompt.setGravity(Gravity.CENTER);
        classicStep = searchStep("Bluetooth Classic", "Wird durchsucht …", true);
        bleStep = searchStep("Bluetooth LE", "Wartet …", false);
        wifiStep = searchStep("WLAN", "Manuell", false);
        protocolStep = searchStep("OBD-II-Protokoll", "Nach Verbindung", false);

        content = searchPanel;
        TextView foundTitle = text("Gefundene Adapter", 16);
        foundTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        foundAdapters = new LinearLayout(this);
        foundAdapters.setOrientation(LinearLayout.VERTICAL);
        content.addView(foundAdapters);
        // Shown by controls() only when a search has stopped; it calls the same restart as the
        // radar.
        connectButton = button("Suche erneut", this::restartSearch);
        Button wifiButton = button("WLAN manuell", this::wifi);
        decorateButton(wifiButton, R.drawable.ic_obd_wifi, Gravity.CENTER_VERTICAL | Gravity.START);
        content = shell;

        connectedHeader = card();
        connectedHeader.setVisibility(View.GONE);
        content = connectedHeader;
        LinearLayout summary = new LinearLayout(this);
        summary.setOrientation(LinearLayout.HORIZONTAL);
        summary.setGravity(Gravity.CENTER_VERTICAL);
        connectedHeader.addView(summary, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Row holding the "connected" label, which takes the remaining width, and the voltage
        // readout on the right.
        content = summary;
        connectedStatus = text("●  Verbunden", 17);
        connectedStatus.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        connectedStatus.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        connectedVoltage = text("— V", 15);
        connectedVoltage.setSingleLine(true);
        connectedVoltage.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        connectedVoltage.setPadding(dp(10), dp(10), 0, dp(10));
        connectedVoltage.setCompoundDrawables(null, null,
                icon(R.drawable.ic_obd_wifi, green, 24), null);
        connectedVoltage.setCompoundDrawablePadding(dp(10));
        connectedVoltage.setContentDescription(
                "Fahrzeugspannung: noch kein aktueller Messwert");
        content = connectedHeader;
        connectedDetails = text("Adapter: —\nProtokoll: —", 14);
        connectedDetails.setTextColor(gray);
        connectedVehicle = text("Fahrzeug wird erkannt …", 14);
        addVehicleButton = compactButton("Als eigenes Fahrzeug hinzufügen",
                this::openOwnVehicleSuggestion);
        addVehicleButton.setVisibility(View.GONE);
        content.addView(addVehicleButton);
        portalUploadStatus = text("Portal: noch keine Rückmeldung", 13);
        portalUploadStatus.setTextColor(yellow);
        // Disconnect goes through cancel(), which also drops any queued fault read.
        disconnectButton = compactButton("Verbindung trennen", this::cancel);
        content.addView(disconnectButton);
        Button homeButton = compactButton(
                "Zur Hauptseite · verbunden bleiben", this::returnToApp);
        LinearLayout.LayoutParams homeButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        homeButtonParams.topMargin = dp(8);
        content.addView(homeButton, homeButtonParams);
        content = shell;

        tabBar = new LinearLayout(this);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(tabBar);
        diagnosisTab = pageButton("Diagnose", this::showDiagnostics);
        liveTab = pageButton("Live-Daten", this::showLiveData);
        activityTab = pageButton("Aktivität", this::showActivity);
        for (Button tab : List.of(diagnosisTab, liveTab, activityTab)) {
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                    0, dp(48), 1);
            tabParams.setMargins(dp(1), dp(8), dp(1), dp(8));
            tabBar.addView(tab, tabParams);
        }
        // The activity tab is hidden until verifyObdAccess confirms an administrator.
        activityTab.setVisibility(View.GONE);

        diagnosticsPanel = section();
        content = diagnosticsPanel;
        LinearLayout actionGrid = new LinearLayout(this);
        actionGrid.setOrientation(LinearLayout.HORIZONTAL);
        actionGrid.setBaselineAligned(false);
        content.addView(actionGrid);
        readButton = actionCard(R.drawable.ic_obd_diagnose,
                "Fehler lesen", "Gespeicherte und ausstehende OBD-Fehlercodes auslesen.",
                this::requestFaultRead);
        // Both fault cards start disabled; controls() enables them once connected on the pro tier
        // (clearing also needs a confirmed read).
        readButton.setEnabled(false);
        clearButton = actionCard(R.drawable.ic_obd_delete,
                "Fehler löschen", "Fehler nach Bestätigung löschen und erneut prüfen.",
                this::confirmClear);
        clearButton.setEnabled(false);
        LinearLayout.LayoutParams readCardParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        readCardParams.setMargins(dp(2), dp(4), dp(5), dp(10));
        actionGrid.addView(readButton, readCardParams);
        LinearLayout.LayoutParams clearCardParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        clearCardParams.setMargins(dp(5), dp(4), dp(2), dp(10));
        actionGrid.addView(clearButton, clearCardParams);
        detailedReadButton = button("Ausführlicher Lesetest · nur lesen",
                this::diagnosticSweep);
        text("Prüft gespeicherte, ausstehende und permanente Motorfehler. Bei Ford wird zusätzlich das Motorsteuergerät direkt gefragt. Jede Antwort wird für die Auswertung protokolliert.", 13);
        LinearLayout resultStage = card();
        content = resultStage;
        TextView resultTitle = text("Diagnose Ergebnis", 18);
        resultTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        faultResult = text("Noch keine Diagnose ausgeführt.", 15);
        faultResult.setTextColor(gray);
        content = diagnosticsPanel;
        saveButton = button("Ergebnis zum Fahrzeug übernehmen", this::sendResult);
        // Hidden until controls() sees a pro tier, a return URL and a confirmed fault read.
        saveButton.setVisibility(View.GONE);

        liveDataButton = button("Live-Daten öffnen  →", this::showLiveData);
        liveDataButton.setEnabled(false);
        content = shell;
        activityPanel = section();
        content = activityPanel;
        TextView activityTitle = text("Adapter-Aktivität", 20);
        activityTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        activityConsole = text("", 12);
        activityConsole.setTypeface(Typeface.MONOSPACE);
        activityConsole.setMinHeight(dp(190));
        activityConsole.setGravity(Gravity.BOTTOM);
        GradientDrawable console = new GradientDrawable();
        console.setColor(0xFF090909);
        console.setStroke(dp(1), 0xFF555555);
        console.setCornerRadius(0);
        activityConsole.setBackground(console);
        activityConsole.setPadding(dp(14), dp(12), dp(14), dp(12));
        logEvent("Bereit · Suche über Bluetooth Classic, BLE oder WLAN");

        // This button only toggles the settings box created right below it.
        button("Aufzeichnung & Einstellungen", () -> extra.setVisibility(
                extra.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
        extra = new LinearLayout(this);
        extra.setOrientation(LinearLayout.VERTICAL);
        content.addView(extra);
        extra.setVisibility(View.GONE);
        final LinearLayout activityContent = content;
        content = extra;
        button("Aufzeichnung starten / stoppen", this::toggleRecording);
        button("Letzte Aufzeichnung exportieren", this::exportRecording);
        button("WLAN-Adapter verbinden", this::wifi);
        text(returnUrl == null ? "Ohne Fahrzeugzuordnung. Für einen Fahrzeugbericht über Meine Fahrzeuge starten." : "Diese Sitzung gehört zum ausgewählten Fahrzeug.", 13);
        content = shell;

        livePanel = section();
        livePanel.setVisibility(View.GONE);
        content = livePanel;
        LinearLayout liveHeader = card();
        content = liveHeader;
        LinearLayout liveHeaderRow = new LinearLayout(this);
        liveHeaderRow.setOrientation(LinearLayout.HORIZONTAL);
        liveHeaderRow.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(liveHeaderRow);
        LinearLayout liveHeaderText = new LinearLayout(this);
        liveHeaderText.setOrientation(LinearLayout.VERTICAL);
        liveHeaderRow.addView(liveHeaderText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content = liveHeaderText;
        updated = text("Live-Daten bereit", 16);
        updated.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        updated.setPadding(0, dp(2), 0, dp(2));
        catalogSummary = text(SuiteMeasurements.VALUES.length
                + " EOBD-Messwerte im RG-Suite-Katalog", 13);
        catalogSummary.setTextColor(gray);
        catalogSummary.setPadding(0, dp(2), 0, dp(2));
        content = liveHeaderRow;
        // The in-header back button exists only in configuration mode, where it leaves through
        // handleBack to the portal settings.
        if (gaugeConfiguration) {
            Button close = compactButton("‹ Zurück", this::handleBack);
            close.setContentDescription("Zurück zu den Einstellungen");
            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                    dp(96), dp(48));
            closeParams.leftMargin = dp(8);
            liveHeaderRow.addView(close, closeParams);
        }
        content = livePanel;

        gaugeLogo = brandLogo();
        gaugeLogo.setVisibility(View.GONE);
        pageStatus = new TextView(this);
        pageStatus.setTextColor(white);
        pageStatus.setTextSize(12);
        pageStatus.setIncludeFontPadding(false);
        pageStatus.setGravity(Gravity.CENTER);
        pageStatus.setSingleLine(true);
        pageStatus.setEllipsize(TextUtils.TruncateAt.END);
        // The toolbar holds the logo, the page counter, the arrows and the action buttons for the
        // gauge area.
        pageNavigation = new GaugeToolbar(this, gaugeLogo, pageStatus);
        LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
        navParams.bottomMargin = dp(6);
        content.addView(pageNavigation, navParams);
        previousPage = gaugeIconButton("Vorherige Seite",
                R.drawable.ic_gauge_previous, () -> moveGaugePage(-1));
        nextPage = gaugeIconButton("Nächste Seite",
                R.drawable.ic_gauge_next, () -> moveGaugePage(1));
        pageNavigation.navigation(previousPage);
        pageNavigation.action(nextPage);
        measurementButton = gaugeIconButton("Messwerte auswählen",
                R.drawable.ic_obd_list, this::selectMeasurements);
        gaugeOptionsButton = gaugeIconButton("Anzeigen anpassen",
                R.drawable.ic_gauge_settings, this::showGaugeOptions);
        fullscreenButton = gaugeIconButton("Anzeigen im Vollbild",
                R.drawable.ic_gauge_fullscreen, () ->
                        setGaugeFullscreen(!gaugeFullscreen));
        pageNavigation.action(measurementButton);
        pageNavigation.action(gaugeOptionsButton);
        pageNavigation.action(fullscreenButton);

        gaugeGrid = new LinearLayout(this);
        gaugeGrid.setOrientation(LinearLayout.VERTICAL);
        content.addView(gaugeGrid);
        // Re-render the gauges whenever the viewport size changes
        screenViewport.addOnLayoutChangeListener((view, l, t, r, b,
                ol, ot, or, ob) -> { if (r - l != or - ol || b - t != ob - ot)
                renderGauges(); });

        extendedMeasurementsPanel = card();
        content = extendedMeasurementsPanel;
        TextView extendedTitle = text("Weitere OBD-Messwerte", 18);
        extendedTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        extendedResult = text("Variable und nicht dekodierte Messwerte bei Bedarf lesen.", 14);
        extendedResult.setTextColor(gray);
        button("Zusatz-Messwerte lesen", this::readExtendedMeasurements);
        // First render happens while disconnected, so gauges show saved or placeholder values.
        renderGauges();
        content = shell;

        String saved = getPreferences(MODE_PRIVATE).getString(RECORDING, "");
        // A saved recording name is accepted only in the rg-log-<digits>.csv form, and the file is
        // always resolved inside the app's files directory.
        if (saved.matches("rg-log-[0-9]+\\.csv")) recordFile = new File(getFilesDir(), saved);
        controls();
        setStatus(gray, "OBD-Freigabe wird geprüft …");

        // A launch that already carries tier "obd" or "pro" skips the access check and goes
        // straight to the update check, standby setup and search; all other launches verify access
        // first.
        final String authorized = getIntent().getStringExtra("verified_obd_tier");
        if (launchMode.background()) {
            // Background launches keep the layout but hide it; renderGauges also skips work in
            // this mode.
            shell.setVisibility(View.INVISIBLE);
        }
        // Automatic launches may hand the user straight back to the portal while searching
        // continues here.
        returnToPortalInBackground();
        if (!gaugeConfiguration && ("obd".equals(authorized) || "pro".equals(authorized))) {
            obdTier = authorized;
            lastAccessVerifiedAt = System.currentTimeMillis();
            connectAfterUpdateCheck(() -> startWithStandbySetup(this::search));
        } else {
            verifyObdAccess();
        }
    }

  @Override protected void onNewIntent(Intent intent) {
    // setIntent makes later getIntent calls, such as the update_checked check, see the new extras.
    super.onNewIntent(intent);
    setIntent(intent);
    String captureJson = intent.getStringExtra("rg_development_capture");
    // A development capture intent is handled on its own and ends processing of this intent.
    if (captureJson != null) {
      try {
        acceptDevelopmentCapture(DevelopmentCaptureClient.parse(captureJson));
      } catch (Exception ignored) {
        // Invalid external payloads are ignored.
      }
      return;
    }
    // Switching into configuration mode needs a fresh tier check, so gaugeConfigurationVerified is
    // cleared until verifyObdAccess confirms pro.
    if (intent.getBooleanExtra("gauge_configure", false)) {
      gaugeConfiguration = true;
      gaugeConfigurationVerified = false;
      launchMode.manual();
      // Without a vehicle, any search or connection attempt is cancelled so the preview is not
      // replaced by the search panel.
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
    // A new auto-connect request hides the screen. It starts a search only when nothing is
    // connected, connecting or discovering.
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
    // Remembers whether the screen was hidden, so a visible relaunch after a background start can
    // begin the search itself.
    boolean wasBackground = launchMode.background();
    launchMode.manual();
    screenRoot.setVisibility(View.VISIBLE);
    renderGauges();
    controls();
    content.setVisibility(View.VISIBLE);
    if (searchPanel != null && !liveConnected) searchPanel.setVisibility(View.VISIBLE);
    // Remote command extras are validated and applied by acceptRemoteCommand, which handles them
    // and ends this intent.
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
      // A new return URL is adopted only when it passes the link policy and differs from the
      // current one; the access id and remote PID set then follow it.
      if (returnUrl != null
          && PortalLinkPolicy.diagnosticsReturn(BuildConfig.PORTAL_ORIGIN, returnUrl + "/connect") != null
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
    // Coming to the foreground after a background launch that had not connected starts the normal
    // search, provided a tier is known.
    if (wasBackground && !liveConnected && !busy && discovery == null && !"none".equals(obdTier)) {
      searchStopped = false;
      connectAfterUpdateCheck(() -> startWithStandbySetup(this::search));
    }
  }

  void acceptRemoteCommand(String commandId, String type, String targetUrl, String expectedVin, String expiresAt,
      String selectedPidsPayload) {
    // Rejects the command unless the id has UUID shape, the type is one of the four known ones and
    // the target URL passes the portal policy.
    if (commandId == null || !commandId.matches("(?i)[0-9a-f-]{36}") || commandType(type) == null || targetUrl == null
        || PortalLinkPolicy.diagnosticsReturn(BuildConfig.PORTAL_ORIGIN, targetUrl + "/connect") == null) return;
    String nextAccessId = customerAccessId(targetUrl);
    if (nextAccessId == null) return;
    // While connected, the command must belong to the connected customer. A null current id
    // compares as "" and so refuses every command; the refusal is reported as a failed event.
    if (liveConnected && !nextAccessId.equalsIgnoreCase(Objects.toString(customerAccessId, ""))) {
      LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "failed", connectedTransport,
          adapterLabel, connectedAdapterAddress, null, connectedProtocol, 0L, 0L, connectedPids,
          List.of("Diagnoseauftrag gehört zu einem anderen Fahrzeug"), connectedVin,
          Collections.emptyList(), "Diagnoseauftrag gehört zu einem anderen Fahrzeug", commandId);
      setStatus(red, "Der Auftrag gehört zu einem anderen Fahrzeug. Keine Diagnose ausgeführt.");
      return;
    }
    // Accepted commands overwrite any earlier one: id, type, expected VIN and expiry all come from
    // this request.
    remoteCommandId = commandId;
    remoteCommandType = type;
    remoteExpectedVin = expectedVin;
    remoteCommandExpiresAt = commandExpiry(expiresAt);
    returnUrl = targetUrl;
    customerAccessId = nextAccessId;
    remoteSelectedPids = remoteSelection(customerAccessId);
    if ("start_live_values".equals(type)) {
      applyRemoteSelection(selectedPidsPayload);
    }
    logEvent("Diagnoseauftrag · über aktive Verbindung empfangen");
    verifyObdAccess();
    // Posted so the command runs after this method returns and after verifyObdAccess has been
    // queued.
    ui.post(this::handleRemoteCommand);
  }

  @Override protected void onResume() {
    super.onResume();
    // Removing before posting keeps one freshness tick; the first runs 1 s after resuming.
    ui.removeCallbacks(gaugeFreshnessTick);
    ui.postDelayed(gaugeFreshnessTick, 1_000L);
    updateGaugeWakeLock();
    nativeResumed = true;
    ui.removeCallbacks(portalUploadRefresh);
    ui.post(portalUploadRefresh);
    resumeRemoteCommandPolling();
    // Access is checked again when the last confirmed check is older than a minute.
    if (System.currentTimeMillis() - lastAccessVerifiedAt > 60_000L)
      verifyObdAccess();
    // A fault read queued before leaving the screen starts a search on return when nothing is
    // connecting.
    if (pendingFaultRead && !liveConnected && !busy && discovery == null) {
      logEvent("App-Lifecycle · wartender Diagnoseauftrag nach Rückkehr fortgesetzt");
      ui.post(this::search);
    }
  }
  @Override protected void onPause() {
    // Keep-screen-on never outlives the visible screen; updateGaugeWakeLock sets it again on
    // resume if still wanted.
    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    nativeResumed = false;
    ui.removeCallbacks(gaugeFreshnessTick);
    // Warning presenters are cleared so no pulsing warning keeps running while paused.
    for (GaugeWarningPresenter presenter : gaugeWarnings.values()) presenter.clear();
    ui.removeCallbacks(portalUploadRefresh);
    // Command polling keeps running while an adapter is connected.
    if (!liveConnected) ui.removeCallbacks(remoteCommandPoll);
    super.onPause();
  }

  private void verifyObdAccess() {
    // Only one entitlement check at a time. After onDestroy shuts the executor down the check is
    // skipped, so no task is submitted to a dead executor.
    if (accessCheckPending || accessWorker.isShutdown()) return;
    accessCheckPending = true;
    accessWorker.execute(() -> {
      MobileObdEntitlement.Result result = MobileObdEntitlement.check(this);
      ui.post(() -> {
        accessCheckPending = false;
        // Administrator and development rights count only for definitive results.
        administratorActivity = result.definitive() && result.administrator();
        developmentAllowed = result.definitive() && result.administrator()
            && result.developmentCapture();
        activityTab.setVisibility(administratorActivity ? View.VISIBLE : View.GONE);
        // Losing administrator rights moves the user off the activity panel at once.
        if (!administratorActivity && activityPanel.getVisibility() == View.VISIBLE) showDiagnostics();
        if (isFinishing() || isDestroyed()) return;
        ui.removeCallbacks(accessRetry);
        // An inconclusive check keeps the current tier and retries in 15 s. A background launch
        // that is idle stops its keep-alive service meanwhile.
        if (!result.definitive()) {
          if (launchMode.background() && !liveConnected && !busy)
            ObdConnectionKeepAliveService.stop(this);
          if (gaugeConfiguration) configurationMessage.setText(result.message());
          setStatus(yellow, result.message());
          if (!liveConnected) screenTitle.setText("OBD-Zugang");
          ui.postDelayed(accessRetry, 15_000L);
          return;
        }
        // Tier "none" stops the service, blocks searching and tears down any running search or
        // connection.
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
          // Only the first successful check after "none" starts a search.
          boolean firstCheck = "none".equals(obdTier);
          // Losing pro stops recording and drops live values and history that only pro may show.
          if ("pro".equals(obdTier) && !"pro".equals(result.tier())) {
            stopRecording();
            liveNumbers.clear();
            gaugeHistory.clear();
            liveReadAt.clear();
          }
          obdTier = result.tier();
          // Configuration editing is verified only for the pro tier.
          gaugeConfigurationVerified = gaugeConfiguration && "pro".equals(obdTier);
          lastAccessVerifiedAt = System.currentTimeMillis();
          controls();
          // In configuration mode the result only updates the message and opens the preview;
          // nothing is searched or polled.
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
          // Command polling restarts after each successful check.
          ui.removeCallbacks(remoteCommandPoll);
          ui.post(remoteCommandPoll);
          if (firstCheck && !liveConnected && !busy && discovery == null) {
            searchStopped = false;
            // A stop_live_values command needs no vehicle, so it runs directly instead of starting
            // a search.
            if ("stop_live_values".equals(remoteCommandType)) handleRemoteCommand();
            else connectAfterUpdateCheck(() -> startWithStandbySetup(this::search));
          }
        }
      });
    });
  }

  private void handleRemoteCommand() {
    // Nothing runs without an accepted command or without a tier.
    if (remoteCommandId == null || remoteCommandType == null) return;
    if ("none".equals(obdTier)) return;
    // Stopping live values is acknowledged immediately, whether or not a vehicle is connected.
    if ("stop_live_values".equals(remoteCommandType)) {
      setRemoteLiveEnabled(false);
      acknowledgeRemoteCommand("Live-Übertragung vom Backend deaktiviert");
      updated.setText("Live-Übertragung deaktiviert");
      return;
    }
    if ("start_live_values".equals(remoteCommandType)) {
      setRemoteLiveEnabled(true);
      // Starting live values is acknowledged only once connected. Otherwise a search starts, and
      // open() keeps the live connection alive when the command type is start_live_values.
      if (liveConnected) {
        acknowledgeRemoteCommand("Live-Übertragung vom Backend aktiviert");
        if ("pro".equals(obdTier)) showLiveData();
      }
      else if (!busy) search();
      return;
    }
    if ("clear_fault_codes".equals(remoteCommandType)) {
      if (remoteClearInFlight) return;
      // A missing or unparsable expiry is 0, which counts as expired, as does any time past the
      // expiry.
      if (remoteCommandExpiresAt <= 0L || System.currentTimeMillis() > remoteCommandExpiresAt) {
        failRemoteClear("Löschauftrag abgelaufen. Kein Fehler wurde gelöscht.");
        return;
      }
      if (!liveConnected) {
        // Without a vehicle the clear is deferred: open() calls handleRemoteCommand again after
        // connecting while the type is still clear_fault_codes.
        if (!busy && discovery == null) search();
        return;
      }
      performRemoteClear();
      return;
    }
    // The only remaining type is read_fault_codes, which goes through the normal fault-read path.
    requestFaultRead();
  }

  private void failRemoteClear(String message) {
    // The id is captured before the fields are cleared, so the failure upload still names the
    // command.
    String commandId = remoteCommandId;
    logEvent("Fernlöschung · " + message);
    // Uploads a failed event with the accumulated telemetry trace, falling back to classic
    // Bluetooth as transport when none is recorded.
    LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "failed",
        connectedTransport == null ? "bluetooth_classic" : connectedTransport, adapterLabel,
        connectedAdapterAddress, customerAccessId, connectedProtocol, 0L, 0L, connectedPids,
        List.copyOf(telemetryEvents), connectedVin, Collections.emptyList(), message, commandId);
    // All remote command fields are cleared so the same command cannot run again from this screen.
    remoteCommandId = null;
    remoteCommandType = null;
    remoteExpectedVin = null;
    remoteCommandExpiresAt = 0L;
    setStatus(red, message);
  }

  private void performRemoteClear() {
    String commandId = remoteCommandId;
    // A second call while a clear runs, or without a command, does nothing.
    if (commandId == null || remoteClearInFlight) return;
    if (faults == null || actionPending || !liveConnected || "none".equals(obdTier)) {
      failRemoteClear("Adapter ist nicht bereit. Kein Fehler wurde gelöscht.");
      return;
    }
    // The expected VIN must be a valid 17-character VIN (no I, O or Q) and equal the VIN read from
    // the connected vehicle.
    if (remoteExpectedVin == null || !remoteExpectedVin.matches("[A-HJ-NPR-Z0-9]{17}")
        || connectedVin == null || !remoteExpectedVin.equals(connectedVin)) {
      failRemoteClear("VIN stimmt nicht mit dem verbundenen Fahrzeug überein. Kein Fehler wurde gelöscht.");
      return;
    }
    // One-time guard per command id. commit() writes synchronously, and the mark is stored before
    // any adapter traffic, so even a crash mid-clear cannot allow a second run; if the write
    // fails, nothing is sent.
    String consumedKey = "clear_consumed_" + commandId;
    if (getSharedPreferences("rg_app", MODE_PRIVATE).getBoolean(consumedKey, false)) {
      failRemoteClear("Löschauftrag wurde bereits verwendet. Keine Wiederholung.");
      return;
    }
    if (!getSharedPreferences("rg_app", MODE_PRIVATE).edit().putBoolean(consumedKey, true).commit()) {
      failRemoteClear("Einmalige Ausführung konnte nicht gesichert werden. Kein Fehler wurde gelöscht.");
      return;
    }
    // Flags the adapter as busy, stops recording and captures the session token for the worker.
    remoteClearInFlight = true;
    actionPending = true;
    controls();
    stopRecording();
    setStatus(yellow, "Werkstattauftrag: Fehler frisch lesen, Stillstand prüfen und einmalig löschen …");
    int token = operation;
    worker.execute(() -> {
      try {
        // Connection, token and expiry are checked before any reading.
        if (token != operation || !liveConnected || System.currentTimeMillis() > remoteCommandExpiresAt) {
          throw new IOException("Verbindung oder Löschauftrag abgelaufen. Kein Fehler wurde gelöscht.");
        }
        // Stored codes are read first; an incomplete extended engine-controller check aborts
        // before any clear command.
        List<String> beforeStored = faults.read();
        if (!faults.complete()) {
          throw new IOException("Ford-PCM-Prüfung unvollständig. Kein Löschbefehl gesendet.");
        }
        List<String> beforePending = faults.readPending();
        // Nothing is cleared when neither stored nor pending codes exist.
        if (beforeStored.isEmpty() && beforePending.isEmpty()) {
          throw new IOException("Keine gespeicherten oder ausstehenden Fehler vorhanden. Kein Löschbefehl gesendet.");
        }
        // Checked again after the reads, which can take seconds, including that the connected VIN
        // is still the expected one.
        if (token != operation || !liveConnected || System.currentTimeMillis() > remoteCommandExpiresAt
            || !remoteExpectedVin.equals(connectedVin)) {
          throw new IOException("Verbindung, VIN oder Löschauftrag nicht mehr gültig. Kein Löschbefehl gesendet.");
        }
        logEvent("Fernlöschung · vorher " + beforeStored.size() + " gespeichert, " + beforePending.size() + " ausstehend");
        // clear(true) sends the clear and returns the stored codes read afterwards; an incomplete
        // read after clearing is reported as unclear and not repeated.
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
        // The success upload carries the post-clear stored and pending codes, both marked as
        // checked.
        LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "connected",
            connectedTransport == null ? "bluetooth_classic" : connectedTransport, adapterLabel,
            connectedAdapterAddress, customerAccessId, connectedProtocol, 0L, 0L, connectedPids,
            List.copyOf(telemetryEvents), connectedVin, afterStored, null, commandId, null, true,
            null, afterPending, true);
        // Posted to the UI only while the same session is live; it shows the fresh result and
        // retires the command.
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
        // Any failure, including the deliberate aborts above, is reported as failed or unclear.
        // Because the id is already consumed there is no automatic retry.
        logEvent("Fernlöschung · fehlgeschlagen oder Ergebnis unklar · " + failureClasses(e));
        LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "failed",
            connectedTransport == null ? "bluetooth_classic" : connectedTransport, adapterLabel,
            connectedAdapterAddress, customerAccessId, connectedProtocol, 0L, 0L, connectedPids,
            List.copyOf(telemetryEvents), connectedVin, Collections.emptyList(), e.getMessage(), commandId);
        ui.post(() -> {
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
        // Busy flags are released on the UI thread, and only for the same session, since
        // disconnect() already resets them for a new one.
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
    private static final int CARD = 0xFF0D0D0D;
    private static final int BORDER = 0xFF4A4A4A;

    /**
     * Reports the command as handled in a connected event carrying the current codes, then clears
     * id and type; expected VIN and expiry stay set.
     */
    private void acknowledgeRemoteCommand(String detail) {
        logEvent(detail);
        String id = remoteCommandId;
        LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "connected", connectedTransport == null ? "bluetooth_classic" : connectedTransport, adapterLabel, connectedAdapterAddress, customerAccessId, connectedProtocol, 0L, 0L, connectedPids, List.copyOf(telemetryEvents), connectedVin, connectedDtcs, null, id);
        remoteCommandId = null;
        remoteCommandType = null;
    }

    private void setRemoteLiveEnabled(boolean active) {
        remoteLiveEnabled = active;
        // Stored per customer, so reconnecting for the same customer restores live streaming
        // through livePreference.
        if (customerAccessId != null) getSharedPreferences("rg_app", MODE_PRIVATE).edit().putBoolean("remote_live_" + customerAccessId, active).apply();
    }

    private Set<Integer> remoteSelection(String id) {
        // Without a customer id the default PID set is used; otherwise the last stored remote set
        // for that customer.
        if (id == null) return MeasurementPages.DEFAULT_PIDS;
        String raw = getSharedPreferences("rg_app", MODE_PRIVATE).getString("remote_pids_" + id, "");
        return Set.copyOf(MeasurementPages.decode(raw));
    }

    private void applyRemoteSelection(String raw) {
        var next = Set.copyOf(MeasurementPages.decode(raw));
        // A set that decodes to nothing or to more than 12 PIDs is ignored, and the previous set
        // stays.
        if (next.isEmpty() || next.size() > 12) return;
        // A changed set drops live caches, history and rate counters so uploads and summaries
        // start fresh for the new PIDs.
        if (!next.equals(remoteSelectedPids)) {
            liveNumbers.clear();
            gaugeHistory.clear();
            liveReadAt.clear();
            lastLiveUploadAt = 0;
            liveRateRequestMsTotal = liveRateSlowestMs = liveRateRequests = liveRateValues = liveRateStartedAt = 0;
            lastLiveRateSummary = lastLiveOptimizationSummary = null;
        }
        remoteSelectedPids = next;
        // The accepted set is saved per customer even when it did not change.
        if (customerAccessId != null) getSharedPreferences("rg_app", MODE_PRIVATE).edit().putString("remote_pids_" + customerAccessId, MeasurementPages.encode(next)).apply();
    }

    private boolean livePreference(String id) {
        return id != null && getSharedPreferences("rg_app", MODE_PRIVATE).getBoolean("remote_live_" + id, false);
    }

    private static String commandType(String value) {
        // Whitelist of the four known command types; anything else, including null, becomes null.
        return value != null && value.matches("read_fault_codes|start_live_values|stop_live_values|clear_fault_codes") ? value : null;
    }

    private static long commandExpiry(String value) {
        // Parses an ISO-8601 time with offset. Null or malformed input yields 0, which
        // handleRemoteCommand treats as expired.
        try { return OffsetDateTime.parse(value).toInstant().toEpochMilli(); } catch (Exception ignored) { return 0; }
    }

    private LinearLayout section() {
        // Vertical container appended to the current `content`.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        content.addView(box);
        return box;
    }

    private LinearLayout card() {
        // Bordered, square-cornered panel with 7 dp vertical margins, appended to the current
        // `content`.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(15), dp(13), dp(15), dp(13));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(CARD);
        shape.setStroke(dp(1), BORDER);
        shape.setCornerRadius(0f);
        box.setBackground(shape);
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gap.setMargins(0, dp(7), 0, dp(7));
        content.addView(box, gap);
        return box;
    }

    private TextView searchStep(String name, String status, boolean open) {
        // Filled circle for the active step and hollow for waiting ones; search() later rewrites
        // the text with fixed spacing.
        TextView step = text((open ? "◉" : "○") + "   " + name + "                    " + status, 14);
        step.setTextColor(open ? white : gray);
        return step;
    }

    private Button compactButton(String label, Runnable action) {
        Button button = pageButton(label, action);
        button.setMinHeight(dp(42));
        return button;
    }

    private Button actionCard(int iconId, String title, String details, Runnable action) {
        // The title part of the label is bold and the details follow on a second line.
        SpannableString label = new SpannableString(title + "\n" + details);
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Button button = pageButton(label, action);
        button.setGravity(Gravity.CENTER);
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        button.setPadding(dp(12), dp(18), dp(12), dp(18));
        button.setMinHeight(dp(174));
        button.setCompoundDrawables(null, icon(iconId, red, 30), null, null);
        // State list order matters because the first matching entry wins: disabled grey, then
        // pressed or focused white, then red for the default.
        button.setCompoundDrawableTintList(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {android.R.attr.state_focused}, new int[0]}, new int[]{0xFF777777, white, white, red}));
        button.setCompoundDrawablePadding(dp(13));
        return button;
    }

    private Drawable icon(int id, int color, int sizeDp) {
        // mutate() gives this drawable its own state, so tinting and sizing do not change other
        // views using the same resource.
        Drawable drawable = getDrawable(id).mutate();
        drawable.setTint(color);
        drawable.setBounds(0, 0, dp(sizeDp), dp(sizeDp));
        return drawable;
    }

    private ImageButton gaugeIconButton(String label, int drawable, Runnable action) {
        ImageButton control = new ImageButton(this);
        control.setContentDescription(label);
        control.setTooltipText(label);
        control.setMinimumWidth(0);
        control.setMinimumHeight(0);
        control.setPadding(dp(10), dp(10), dp(10), dp(10));
        control.setBackground(new InsetDrawable(controlBackground(), dp(4)));
        control.setScaleType(ImageView.ScaleType.FIT_CENTER);
        control.setImageDrawable(icon(drawable, white, 20));
        // Enabled icons are white; disabled ones, such as a page arrow at the end, turn grey.
        control.setImageTintList(new ColorStateList(new int[][]{{android.R.attr.state_enabled}, new int[0]}, new int[]{white, 0xFF666666}));
        control.setOnClickListener(view -> action.run());
        return control;
    }

    private void moveGaugePage(int delta) {
        // Cockpit groups and dashboard pages share the arrows, so the current index and page count
        // come from whichever mode is active.
        int current = cockpitPaged ? cockpitPage : gaugePage;
        int pages = cockpitPaged ? cockpitPages : dashboardPageCount(orderedDisplayMeasurements().size());
        // The target is clamped to 0..pages-1: with 3 pages on page 2 and delta +1 the target
        // stays 2 and nothing changes.
        int target = Math.max(0, Math.min(pages - 1, current + delta));
        if (target == current) {
            // A one-time hint, shown when the cockpit has a single group, tells the user where to
            // add more measurements.
            if (cockpitPaged && pages == 1 && !singleCockpitPageHint) {
                singleCockpitPageHint = true;
                Toast.makeText(this, "Weitere Messwerte unter Einstellungen → Anzeigen anpassen auswählen", Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (cockpitPaged) cockpitPage = target;
        else gaugePage = target;
        renderGauges();
    }

    private void decorateButton(Button button, int drawable, int gravity) {
        button.setGravity(gravity);
        button.setCompoundDrawables(icon(drawable, white, 22), null, null, null);
        button.setCompoundDrawablePadding(dp(10));
    }

    private void showLiveData() {
        // The live tab needs a verified pro tier in configuration mode, otherwise a live
        // connection, and pro in every case.
        if (gaugeConfiguration && !gaugeConfigurationVerified) return;
        if (!liveConnected && !gaugeConfiguration) return;
        if (!"pro".equals(obdTier)) return;
        liveScreen = true;
        diagnosticsPanel.setVisibility(View.GONE);
        activityPanel.setVisibility(View.GONE);
        livePanel.setVisibility(View.VISIBLE);
        styleTabs(liveTab);
        updateGaugeWakeLock();
        renderGauges();
    }

    private void showDiagnostics() {
        // Fullscreen is left first, even when the guard below then keeps the current panel.
        if (gaugeFullscreen) setGaugeFullscreen(false);
        if (!liveConnected || !"pro".equals(obdTier)) return;
        liveScreen = false;
        livePanel.setVisibility(View.GONE);
        activityPanel.setVisibility(View.GONE);
        diagnosticsPanel.setVisibility(View.VISIBLE);
        styleTabs(diagnosisTab);
        updateGaugeWakeLock();
    }

    private void showActivity() {
        // The activity panel is limited to administrators with a connected pro session.
        if (!administratorActivity || !liveConnected || !"pro".equals(obdTier)) return;
        liveScreen = false;
        diagnosticsPanel.setVisibility(View.GONE);
        livePanel.setVisibility(View.GONE);
        activityPanel.setVisibility(View.VISIBLE);
        styleTabs(activityTab);
        updateGaugeWakeLock();
    }

    private void styleTabs(Button selected) {
        // Each tab gets a new background; the selected one is filled red, the others dark with a
        // grey border.
        for (Button tab : List.of(diagnosisTab, liveTab, activityTab)) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(tab == selected ? red : 0xFF101010);
            shape.setStroke(dp(1), tab == selected ? red : 0xFF3F3F3F);
            shape.setCornerRadius(0f);
            tab.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30FF1018), shape, null));
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        // Back first leaves fullscreen, then leaves configuration to the portal settings, then
        // goes from live data to diagnosis, then returns to the portal while connected, and
        // finishes otherwise.
        if (gaugeFullscreen) {
            setGaugeFullscreen(false);
        } else if (gaugeConfiguration) {
            showPortal(BuildConfig.PORTAL_ORIGIN + "/mobile-app?screen=settings");
            // In configuration mode the activity survives the portal switch only while a vehicle
            // is connected.
            if (!liveConnected) finish();
        } else if (liveScreen && "pro".equals(obdTier)) {
            showDiagnostics();
        } else if (liveConnected) {
            returnToApp();
        } else {
            finish();
        }
    }

    private void returnToApp() {
        returnToApp(false);
    }

    private void returnToPortalInBackground() {
        // Does nothing unless the launch mode grants a portal return.
        if (!launchMode.takePortalReturn()) return;
        // Below API 31 Bluetooth scanning depends on fine location; from API 31 both
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted.
        boolean bluetoothReady = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                ? checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                : checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == android.content.pm.PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        // The keep-alive service announces searching only when discovery can actually run; the
        // portal is then asked to auto-connect while no vehicle is connected.
        if (!liveConnected && bluetoothReady) ObdConnectionKeepAliveService.searching(this);
        returnToApp(!liveConnected);
    }

    private void returnToApp(boolean searchNearbyAdapter) {
        // The auto_connect query is added only when asked for, e.g. while a background search is
        // still running.
        showPortal(BuildConfig.PORTAL_ORIGIN + "/mobile-app" + (searchNearbyAdapter ? "?auto_connect=1" : ""));
    }

    private void openOwnVehicleSuggestion() {
        // No link is opened when the policy returns no suggestion URL, for example without a VIN.
        String url = PortalLinkPolicy.ownVehicleSuggestion(BuildConfig.PORTAL_ORIGIN, connectedVin);
        if (url != null) showPortal(url);
    }

    private void showPortal(String url) {
        Intent intent = new Intent(this, PartnerLauncherActivity.class);
        intent.setData(Uri.parse(url));
        // The extra keeps the launcher from auto-connecting again, and the flags reuse an existing
        // portal screen without animation.
        intent.putExtra("suppress_auto_connect", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void showConnectedVehicle() {
        // A known vehicle name wins; otherwise a VIN with a suggestion link offers adding the
        // vehicle, and without either the assignment stays open.
        if (connectedVehicleName != null && !connectedVehicleName.isBlank()) {
            connectedVehicle.setText("Fahrzeug erkannt: " + connectedVehicleName);
            addVehicleButton.setVisibility(View.GONE);
            return;
        }
        String addUrl = PortalLinkPolicy.ownVehicleSuggestion(BuildConfig.PORTAL_ORIGIN, connectedVin);
        if (addUrl != null) {
            connectedVehicle.setText("VIN erkannt: " + connectedVin + "\nNoch keinem Fahrzeug zugeordnet.");
            addVehicleButton.setVisibility(View.VISIBLE);
        } else {
            connectedVehicle.setText("Fahrzeugzuordnung offen · VIN nicht verfügbar");
            addVehicleButton.setVisibility(View.GONE);
        }
    }

    private String shortLabel(SuiteMeasurements.Value value) {
        // Cases use decimal PID numbers (12 is 0x0C); PIDs without a short label fall back to the
        // catalog name.
        return switch (value.pid()) {
            case 12 -> "Drehzahl";
            case 13 -> "Geschwindigkeit";
            case 5 -> "Kühlmittel";
            case 15 -> "Ansaugluft";
            case 17 -> "Drosselklappe";
            case 4 -> "Motorlast";
            case 11 -> "Saugrohrdruck";
            case 16 -> "Luftmasse";
            case 14 -> "Zündwinkel";
            case 66 -> "Spannung";
            case 92 -> "Öltemperatur";
            case 31 -> "Motorlaufzeit";
            case 10 -> "Kraftstoffdruck";
            case 35 -> "Rail-Druck";
            case 98 -> "Drehmoment Ist";
            case 99 -> "Referenzdrehmoment";
            case 70 -> "Außentemperatur";
            case 51 -> "Umgebungsdruck";
            case 47 -> "Tankfüllstand";
            default -> value.name();
        };
    }

    private Button pageButton(CharSequence label, Runnable action) {
        // Plain button not attached to any parent; callers add it themselves.
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(controlTextColors());
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(10), 0, dp(10), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setBackground(controlBackground());
        button.setOnClickListener(view -> action.run());
        return button;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Posted to the viewport so the gauges are rebuilt after the new configuration's layout.
        screenViewport.post(() -> {
            renderGauges();
            if (liveScreen) {
                if (gaugeFullscreen) {
                    screenViewport.scrollTo(0, 0);
                } else {
                    // Scrolls by the gauge grid's offset from the viewport top, minus the
                    // viewport's top padding, so the grid starts at the visible top.
                    int[] gaugeLocation = new int[2], viewportLocation = new int[2];
                    gaugeGrid.getLocationInWindow(gaugeLocation);
                    screenViewport.getLocationInWindow(viewportLocation);
                    screenViewport.scrollTo(0, screenViewport.getScrollY()
                            + gaugeLocation[1] - viewportLocation[1] - screenViewport.getPaddingTop());
                }
            }
        });
    }
	private void renderGauges() {
		// Hidden background launches skip all gauge work; foreground switches call renderGauges
		// again.
		if (launchMode.background()) return;
		if (gaugeGrid == null) return;
		List<SuiteMeasurements.Value> selected = orderedDisplayMeasurements();
		int pageCount = dashboardPageCount(selected.size());
		// The page is clamped into range: with gaugePage 4 and 2 pages it becomes 1. With 0 pages
		// min gives -1 and max lifts it to 0.
		gaugePage = Math.max(0, Math.min(gaugePage, pageCount - 1));
		// Old warning presenters are disposed before the maps are emptied, because their views are
		// about to be removed.
		for (GaugeWarningPresenter warning : gaugeWarnings.values()) warning.dispose();
		gaugeFreshness.clear();
		gaugeHistories.clear();
		gaugeWarnings.clear();
		gauges.clear();
		extremaLabels.clear();
		extremaMaxLabels.clear();
		gaugeAppearances.clear();
		gaugeDisplayUnits.clear();
		gaugeScales.clear();
		// Cockpit and fixed panel references are cleared; only the branch chosen below sets one
		// again.
		cockpitView = null;
		golf4TdiPanel = null;
		gaugeGrid.removeAllViews();
		LinearLayout row = null;
		int shown = 0;
		boolean landscape = getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
		int pageSize = dashboardPageSize();
		int columns = GaugeDashboard.columns(pageSize, landscape);
		int historySeconds = getPreferences(MODE_PRIVATE)
				.getInt("gauge_history_seconds", 0);
		// History strips exist only for 30 or 60 s and never in fullscreen; any other stored value
		// turns them off.
		if (gaugeFullscreen || (historySeconds != 30 && historySeconds != 60)) historySeconds = 0;
		int freshnessHeight = gaugeFullscreen ? 0 : dp(14);
		int historyHeight = historySeconds > 0 ? dp(24) : 0;
		// Portrait tile defaults in dp. With freshness 14 and no history the face gets 244 − 2·12
		// − 36 − 20 − 14 = 150 dp.
		int cardHeight = dp(244);
		int cardPadding = dp(12);
		int headingHeight = dp(36);
		int extremaHeight = gaugeFullscreen ? 0 : dp(20);
		int faceHeight = dp(164);
		if (landscape || gaugeFullscreen) {
			// Rows needed for a full page, rounded up: 6 gauges in 3 columns give 2 rows.
			int rows = (pageSize + columns - 1) / columns;
			// Before the first layout the viewport reports height 0, so the display height stands
			// in.
			int viewport = screenViewport.getHeight() > 0
					? screenViewport.getHeight() - screenViewport.getPaddingTop()
							- screenViewport.getPaddingBottom()
					: getResources().getDisplayMetrics().heightPixels;
			cardHeight = GaugeViewportLayout.cardHeight(viewport, rows, dp(54),
					screenRoot.getPaddingTop() + screenRoot.getPaddingBottom(), dp(3));
			cardPadding = dp(gaugeFullscreen ? 4 : landscape ? 4 : 8);
			headingHeight = dp(gaugeFullscreen ? 24 : landscape ? 22 : 30);
			extremaHeight = gaugeFullscreen ? 0 : dp(landscape ? 16 : 20);
			// In landscape or fullscreen the card height comes from the viewport and the face gets
			// whatever is left after padding and the fixed strips, at least 1 pixel.
			faceHeight = Math.max(1, cardHeight - cardPadding * 2 - headingHeight
					- extremaHeight - freshnessHeight - historyHeight);
		} else {
			faceHeight = Math.max(1, cardHeight - cardPadding * 2 - headingHeight
					- extremaHeight - freshnessHeight - historyHeight);
		}
		cockpitPaged = false;
		cockpitPages = 1;
		List<SuiteMeasurements.Value> visible = dashboardPage(selected);
		SharedPreferences cockpitPreferences = getPreferences(MODE_PRIVATE);
		String brandLayout = cockpitPreferences.getString("gauge_brand_layout", "");
		// The fixed panel applies only in board mode with that stored layout key and only when the
		// whole ordered selection matches its profile.
		if (dashboardBoardMode() && "golf4_tdi".equals(brandLayout)
				&& Golf4TdiProfile.matches(orderedMeasurements())) {
			int viewport = screenViewport.getHeight() > 0
					? screenViewport.getHeight() - screenViewport.getPaddingTop()
							- screenViewport.getPaddingBottom()
					: getResources().getDisplayMetrics().heightPixels;
			int panelWidth = gaugeGrid.getWidth() > 0 ? gaugeGrid.getWidth()
					: getResources().getDisplayMetrics().widthPixels
							- screenRoot.getPaddingLeft() - screenRoot.getPaddingRight();
			// Landscape uses the available height with at least 220 dp. Portrait uses 1.5 times
			// the panel width, capped by the available height.
			int panelHeight = landscape
					? Math.max(dp(220), viewport - dp(54) - screenRoot.getPaddingTop()
							- screenRoot.getPaddingBottom())
					: Math.max(1, Math.min(Math.round(panelWidth * 1.5f),
							viewport - dp(54) - screenRoot.getPaddingTop()
									- screenRoot.getPaddingBottom()));
			golf4TdiPanel = new Golf4TdiPanelView(this, liveNumbers, liveReadAt);
			golf4TdiPanel.update(liveConnected, availablePids);
			gaugeGrid.addView(golf4TdiPanel, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, panelHeight));
			// The fixed panel reads liveNumbers directly, so the per-PID view maps stay empty for
			// this branch.
			finishGaugeRender(selected, pageCount);
			return;
		}
		// Cockpit branch: board mode with brand anchors on and a layout GaugeCockpitLayout
		// supports.
		if (dashboardBoardMode()
				&& cockpitPreferences.getBoolean("gauge_brand_anchors", true)
				&& GaugeCockpitLayout.supported(brandLayout)) {
			if (GaugeCockpitLayout.central(brandLayout)) {
				// Central layouts group the visible gauges by brand role (defaulting to the PID
				// itself); `visible` is narrowed to the current group.
				GaugeCockpitPages.Page cockpitPage = GaugeCockpitPages.page(
						visible.stream().map(value -> cockpitPreferences.getInt(
								"gauge_" + value.pid() + "_brand_role", value.pid()))
								.collect(Collectors.toList()), this.cockpitPage);
				cockpitPaged = true;
				this.cockpitPage = cockpitPage.index();
				cockpitPages = cockpitPage.count();
				visible = cockpitPage.indices().stream().map(visible::get)
						.collect(Collectors.toList());
			}
			int viewport = screenViewport.getHeight() > 0
					? screenViewport.getHeight() - screenViewport.getPaddingTop()
							- screenViewport.getPaddingBottom()
					: getResources().getDisplayMetrics().heightPixels;
			// The cockpit fills the viewport minus toolbar and padding, but at least 220 dp in
			// landscape and 480 dp in portrait.
			int cockpitHeight = Math.max(landscape ? dp(220) : dp(480), viewport
					- dp(landscape ? 54 : 70) - screenRoot.getPaddingTop()
							- screenRoot.getPaddingBottom());
			// Units are registered before the cockpit view is built so displayNumber can convert
			// readings for it.
			visible.forEach(value -> gaugeDisplayUnits.put(value.pid(), displayUnit(value)));
			cockpitView = new GaugeCockpitView(this, brandLayout,
					cockpitPreferences.getString("gauge_surface", "auto"), visible, this::gaugeAppearance,
					this::displayUnit, pid -> cockpitPreferences.getInt(
							"gauge_" + pid + "_brand_role", pid), landscape, cockpitHeight,
					showExtrema, gaugeConfiguration && !liveConnected,
					gaugeEditingAllowed() ? this::editCockpitMeasurement : null,
					gaugeHistory, historySeconds);
			if (cockpitPaged) cockpitView.pages(this::moveGaugePage);
			gaugeGrid.addView(cockpitView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, cockpitHeight));
			// Cockpit bindings go into the same maps the tile path fills, so freshness, extrema
			// and live updates work the same for both.
			for (GaugeCockpitView.Binding binding : cockpitView.bindings) {
				int pid = binding.value().pid();
				gauges.put(pid, binding.number());
				gaugeFreshness.put(pid, binding.freshness());
				extremaLabels.put(pid, binding.minimum());
				extremaMaxLabels.put(pid, binding.maximum());
				gaugeAppearances.put(pid, binding.appearance());
				if (binding.scale() != null) gaugeScales.put(pid, binding.scale());
				if (binding.history() != null) gaugeHistories.put(pid, binding.history());
				gaugeWarnings.put(pid, new GaugeWarningPresenter(binding.number(),
						binding.appearance()));
			}
			finishGaugeRender(selected, pageCount);
			return;
		}
		List<GaugeBoardLayout.Cell> boardCells = new ArrayList<>();
		GaugeBoardView board = null;
		int boardRowHeight = 0;
		// Board mode packs tiles of different spans into 6 columns in landscape and 2 in portrait.
		if (dashboardBoardMode()) {
			columns = landscape ? 6 : 2;
			List<GaugeBoardLayout.Span> spans = new ArrayList<>();
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			// The first gauge defaults to a 2x2 cell, the others to 1x1; spans are clamped to 1..2.
			for (int i = 0; i < visible.size(); i++) {
				int pid = visible.get(i).pid();
				spans.add(new GaugeBoardLayout.Span(
						Math.max(1, Math.min(2, preferences.getInt(
								"gauge_" + pid + "_board_w", i == 0 ? 2 : 1))),
						Math.max(1, Math.min(2, preferences.getInt(
								"gauge_" + pid + "_board_h", i == 0 ? 2 : 1)))));
			}
			boolean anchors = preferences.getBoolean("gauge_brand_anchors", true);
			// With anchors on, brand roles place gauges at template positions; with anchors off
			// the tiles are packed in plain order.
			boardCells = GaugeBoardLayout.pack(spans, columns, anchors
					? GaugeBrandLayouts.anchors(
							visible.stream().map(value -> preferences.getInt(
									"gauge_" + value.pid() + "_brand_role", value.pid()))
									.collect(Collectors.toList()),
							GaugeBrandLayouts.find(preferences.getString(
									"gauge_brand_layout", "")), columns)
					: Collections.emptyMap());
			int viewport = screenViewport.getHeight() > 0
					? screenViewport.getHeight() - screenViewport.getPaddingTop()
							- screenViewport.getPaddingBottom()
					: getResources().getDisplayMetrics().heightPixels;
			// Row height divides the viewport among the packed rows after toolbar and padding,
			// with a minimum of 100 dp in landscape and 164 dp in portrait.
			boardRowHeight = GaugeViewportLayout.boardCellHeight(viewport,
					GaugeBoardLayout.rows(boardCells), dp(48),
					screenRoot.getPaddingTop() + screenRoot.getPaddingBottom() + dp(4),
					dp(landscape ? 100 : 164), gaugeFullscreen);
			board = new GaugeBoardView(this, boardCells, columns, boardRowHeight, dp(3));
			gaugeGrid.addView(board, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			// Board tiles use compact strip heights, and the face height is then worked out per
			// cell in the loop.
			cardPadding = dp(gaugeFullscreen ? 4 : landscape ? 4 : 8);
			headingHeight = dp(gaugeFullscreen ? 24 : landscape ? 22 : 30);
			extremaHeight = gaugeFullscreen ? 0 : dp(landscape ? 16 : 20);
			historyHeight = historySeconds > 0 ? dp(landscape ? 14 : 24) : 0;
		}
		for (SuiteMeasurements.Value value : visible) {
			if (board != null) {
				// A tile spans its cell rows minus the 3 dp margin on each side: a 2-row cell with
				// 120 px rows at density 1 gets 2·120 − 6 = 234 px.
				GaugeBoardLayout.Cell cell = boardCells.get(shown);
				cardHeight = cell.height() * boardRowHeight - dp(3) * 2;
				faceHeight = Math.max(1, cardHeight - cardPadding * 2 - headingHeight
						- extremaHeight - freshnessHeight - historyHeight);
			} else if (shown % columns == 0) {
				row = new LinearLayout(this);
				row.setBaselineAligned(false);
				gaugeGrid.addView(row);
			}
			LinearLayout card = new LinearLayout(this);
			card.setOrientation(LinearLayout.VERTICAL);
			card.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
			card.setMinimumHeight(cardHeight);
			GradientDrawable base = new GradientDrawable();
			base.setColor(0xff101010);
			base.setStroke(dp(1), gray);
			base.setCornerRadius(0f);
			card.setBackground(base);
			SharedPreferences dashboardPreferences = getPreferences(MODE_PRIVATE);
			GaugeBrandStyle brandStyle = GaugeBrandStyle.find(
					dashboardPreferences.getString("gauge_brand_layout", ""));
			String styleSurface = GaugeBrandStyle.surface(
					dashboardPreferences.getString("gauge_surface", "auto"), brandStyle);
			// The card's own fill is made transparent so the brand backdrop layer underneath
			// shows; brand layouts also get a darker border.
			base.setColor(Color.TRANSPARENT);
			if (brandStyle != null) base.setStroke(dp(1), 0xff26313c);
			card.setBackground(new LayerDrawable(new Drawable[] {
					new GaugeBrandBackdrop(styleSurface), base }));
			// Weight 1 with zero width gives every card in a row the same width.
			LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(
					0, cardHeight, 1f);
			cardLayout.setMargins(dp(3), dp(3), dp(3), dp(3));
			if (board != null) board.addView(card);
			else row.addView(card, cardLayout);

			card.setContentDescription(shortLabel(value)
					+ (gaugeEditingAllowed() ? " · zum Verschieben gedrückt halten" : ""));
			if (gaugeEditingAllowed()) {
				// A long press starts a drag carrying the PID as local state; a drop on another
				// card moves that PID to this card's place.
				card.setOnLongClickListener(view -> view.startDragAndDrop(ClipData.newPlainText(
						"rg-gauge", Integer.toString(value.pid())),
						new View.DragShadowBuilder(view), value.pid(), 0));
				card.setOnDragListener((view, event) -> {
					// Drops are ignored once editing is no longer allowed, or when the drag did
					// not come from a gauge card.
					if (!gaugeEditingAllowed()) return false;
					Object local = event.getLocalState();
					if (!(local instanceof Integer)) return false;
					int source = (Integer) local;
					if (event.getAction() == DragEvent.ACTION_DROP) moveGauge(source, value.pid());
					return true;
				});
			}
			LinearLayout heading = new LinearLayout(this);
			heading.setOrientation(LinearLayout.HORIZONTAL);
			heading.setGravity(android.view.Gravity.CENTER_VERTICAL);
			card.addView(heading, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, headingHeight));

			ImageView icon = new ImageView(this);
			icon.setImageDrawable(icon(iconFor(value.pid()), red, landscape ? 18 : 25));
			heading.addView(icon, new LinearLayout.LayoutParams(
					dp(landscape ? 24 : 30), dp(landscape ? 20 : 30)));

			TextView label = new TextView(this);
			// A custom label from the appearance replaces the short label when it is not blank.
			label.setText(gaugeAppearance(value).label().isBlank()
					? shortLabel(value) : gaugeAppearance(value).label());
			label.setTextColor(white);
			label.setTextSize(14f);
			label.setIncludeFontPadding(false);
			label.setSingleLine(true);
			label.setEllipsize(android.text.TextUtils.TruncateAt.END);
			label.setPadding(dp(4), 0, dp(4), 0);
			label.setAutoSizeTextTypeUniformWithConfiguration(8, landscape ? 12 : 14, 1,
					android.util.TypedValue.COMPLEX_UNIT_SP);
			heading.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			GaugeUnits.Unit displayUnit = displayUnit(value);
			gaugeDisplayUnits.put(value.pid(), displayUnit);
			// Stored appearances are in the PID's source unit; this copy has scale and thresholds
			// converted to the chosen display unit.
			GaugeAppearance appearance = GaugeUnits.appearance(gaugeAppearance(value), displayUnit::display);
			gaugeAppearances.put(value.pid(), appearance);
			TextView freshness = new TextView(this);
			freshness.setTextColor(gray);
			freshness.setTextSize(9f);
			freshness.setIncludeFontPadding(false);
			freshness.setSingleLine(true);
			freshness.setEllipsize(android.text.TextUtils.TruncateAt.END);
			card.addView(freshness, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, freshnessHeight));
			gaugeFreshness.put(value.pid(), freshness);
			// Style 1 draws a circular instrument; style 2 and higher use a scale drawable below;
			// other styles show the plain number.
			boolean analog = appearance.style() == 1;
			int halo = appearance.color();
			TextView face = new TextView(this);
			// Only this exact surface colour is painted behind the number; any other surface
			// leaves the face transparent over the card backdrop.
			face.setBackgroundColor(appearance.surfaceColor() == 0xffeeeeee
					? appearance.surfaceColor() : Color.TRANSPARENT);
			face.setText(displayReading(value.pid()));
			face.setTextColor(halo);
			face.setTextSize(30f);
			face.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			face.setGravity(Gravity.CENTER);
			face.setIncludeFontPadding(false);
			face.setPadding(dp(10), 0, dp(10), 0);
			face.setMaxLines(1);
			face.setAutoSizeTextTypeUniformWithConfiguration(8, 30, 1,
					TypedValue.COMPLEX_UNIT_SP);
			card.addView(face, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, faceHeight));
			gauges.put(value.pid(), face);
			if (analog) {
				face.setPadding(dp(8), 0, dp(8), 0);
				int instrumentSize = faceHeight;
				// Keeps the square instrument centred: for a 300 px wide face with a 150 px
				// instrument the horizontal padding becomes (300 − 150) / 2 + 8 dp.
				face.addOnLayoutChangeListener((view, left, top, right, bottom,
						oldLeft, oldTop, oldRight, oldBottom) -> {
					int horizontal = Math.max(dp(8), (right - left - instrumentSize) / 2 + dp(8));
					if (face.getPaddingLeft() != horizontal) face.setPadding(horizontal, 0, horizontal, 0);
				});
				face.setHeight(faceHeight);
				face.setBackground(new GaugeCircleDrawable(halo, styleSurface));
				face.setAutoSizeTextTypeUniformWithConfiguration(8, 30, 1,
						TypedValue.COMPLEX_UNIT_SP);
				face.setMaxLines(1);
			}
			if (appearance.style() >= 2) {
				GaugeScaleDrawable scale = new GaugeScaleDrawable(appearance,
						dashboardPreferences.getString("gauge_brand_layout", ""), value.pid(),
						dashboardPreferences.getString("gauge_surface", "auto"),
						dashboardPreferences.getInt("gauge_" + value.pid() + "_brand_role", value.pid()));
				// The scale only gets a needle value when the reading is fresh and connected;
				// otherwise it shows no value.
				scale.sample(GaugeHistory.fresh(liveReadAt.get(value.pid()),
						System.currentTimeMillis()) && liveConnected
						? displayNumber(value.pid(), liveNumbers.get(value.pid())) : null);
				gaugeScales.put(value.pid(), scale);
				face.setBackground(scale);
				face.setHeight(faceHeight);
				face.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				// The number sits in the lower part of the scale, starting at 74 % of the face
				// height.
				face.setPadding(dp(12), (int) (faceHeight * .74f), dp(12), dp(1));
				// Brand instruments with a central readout get the number centred between 29 %
				// from the top and 46 % from the bottom instead.
				if (appearance.style() == 2
						&& brandStyle != null && brandStyle.centerNumber
						&& brandStyle.instrument(dashboardPreferences.getInt(
								"gauge_" + value.pid() + "_brand_role", value.pid()))) {
					// Center the reading inside the brand instrument's readout window.
					face.setGravity(Gravity.CENTER);
					face.setPadding(dp(12), (int) (faceHeight * .29f),
							dp(12), (int) (faceHeight * .46f));
				}
				face.setMaxLines(1);
				face.setAutoSizeTextTypeUniformWithConfiguration(8, 30, 1,
						TypedValue.COMPLEX_UNIT_SP);
			}
			gaugeWarnings.put(value.pid(), new GaugeWarningPresenter(face, appearance));
			// Tapping a face, when editing is allowed, offers appearance editing or a source
			// change; the permission is checked again at each later step.
			if (gaugeEditingAllowed()) face.setOnClickListener(view -> {
				if (!gaugeEditingAllowed()) return;
				MeasurementSelectionDialog.choosePosition(this, red, white, value.name(),
						new String[] { "Design, Farben, Skala & Warnung", "Messwertquelle ändern" }, choice -> {
					if (!gaugeEditingAllowed()) return;
					if (choice == 0) editGaugeAppearance(value);
					else replaceGaugeSource(value);
				});
			});
			face.setContentDescription(value.name() + " · " + displayUnit.label()
					+ (gaugeEditingAllowed() ? " · Darstellung bearbeiten" : ""));
			TextView unit = new TextView(this);
			unit.setText(displayUnit.label());
			unit.setTextColor(gray);
			unit.setTextSize(landscape ? 10f : 12f);
			unit.setIncludeFontPadding(false);
			unit.setSingleLine(true);
			unit.setPadding(dp(5), 0, 0, 0);
			unit.setGravity(Gravity.CENTER_VERTICAL);
			heading.addView(unit, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));

			// The history strip draws from the shared gaugeHistory, so it keeps its samples across
			// re-renders.
			if (historySeconds > 0) {
				View history = new View(this);
				GaugeHistoryDrawable background = new GaugeHistoryDrawable(gaugeHistory,
						value.pid(), historySeconds, gaugeAppearance(value));
				history.setBackground(background);
				history.setContentDescription("Verlauf der letzten " + historySeconds
						+ " Sekunden · Skala " + appearance.low() + " bis " + appearance.high());
				card.addView(history, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, historyHeight));
				gaugeHistories.put(value.pid(), background);
			}

			LinearLayout extrema = new LinearLayout(this);
			extrema.setOrientation(LinearLayout.HORIZONTAL);
			// INVISIBLE instead of GONE keeps the strip's height, so face sizes stay the same when
			// extrema are hidden.
			extrema.setVisibility(showExtrema ? View.VISIBLE : View.INVISIBLE);
			card.addView(extrema, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, extremaHeight));
			// Side 0 is the minimum label on the left and side 1 the maximum on the right; each
			// goes into its own map.
			for (int side = 0; side < 2; side++) {
				TextView limit = new TextView(this);
				limit.setTextColor(gray);
				limit.setIncludeFontPadding(false);
				limit.setSingleLine(true);
				limit.setGravity((side == 0 ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
				limit.setAutoSizeTextTypeUniformWithConfiguration(8, landscape ? 10 : 12, 1,
						TypedValue.COMPLEX_UNIT_SP);
				LinearLayout.LayoutParams columnLayout = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1f);
				columnLayout.setMargins(side == 1 ? dp(4) : 0, 0, side == 0 ? dp(4) : 0, 0);
				extrema.addView(limit, columnLayout);
				(side == 0 ? extremaLabels : extremaMaxLabels).put(value.pid(), limit);
			}
			shown++;
		}
		// The last grid row is padded with empty views so its cards keep the width of full rows: 5
		// cards in 2 columns get 1 filler.
		if (row != null && shown % columns != 0) {
			for (int i = shown % columns; i < columns; i++) {
				View empty = new View(this);
				LinearLayout.LayoutParams emptyLayout = new LinearLayout.LayoutParams(
						0, cardHeight, 1f);
				emptyLayout.setMargins(dp(3), dp(3), dp(3), dp(3));
				row.addView(empty, emptyLayout);
			}
		}
		finishGaugeRender(selected, pageCount);
	}

    private void refreshExtrema() {
        // Updates the min and max labels only for gauges that are on screen; a PID without a
        // recorded range shows dashes.
        for (SuiteMeasurements.Value measurement : orderedMeasurements()) { TextView label = extremaLabels.get(measurement.pid()); if (label == null) continue;
            MeasurementExtrema.Range range = extrema.range(measurement.pid());
            GaugeScaleDrawable scale = gaugeScales.get(measurement.pid());
            // The peak marker on scale gauges shows the range maximum in display units, unless the
            // marker preference is off.
            if (scale != null) scale.peak(getPreferences(MODE_PRIVATE).getBoolean("gauge_peak_marker", true) && range != null ? displayNumber(measurement.pid(), range.max()) : null);
            GaugeUnits.Unit unit = displayUnit(measurement);
            label.setText(range == null ? "Min —" : "Min " + unit.format(range.min()));
            TextView maximum = extremaMaxLabels.get(measurement.pid()); if (maximum != null) maximum.setText(range == null ? "Max —" : "Max " + unit.format(range.max())); }
    }

    private void showGaugeOptions() {
        // In configuration mode this button opens the settings home (pro and verified only);
        // elsewhere it offers recording controls.
        if (gaugeConfiguration) {
            if ("pro".equals(obdTier) && gaugeConfigurationVerified) showSettingsSection(GaugeSettingsMenu.Section.HOME);
            return;
        }
        MeasurementSelectionDialog.choosePosition(this, red, white, "Aufzeichnung",
                new String[] { recording ? "Aufzeichnung stoppen" : "Aufzeichnung starten", "Letzte Aufzeichnung exportieren" },
                choice -> { if (choice == 0) toggleRecording(); else exportRecording(); });
    }

    private void refreshGaugeFreshness() {
        long now = System.currentTimeMillis();
        // The cockpit gets a status banner: preview without measurement, nothing while live, or
        // disconnected with last values.
        if (cockpitView != null) cockpitView.state(gaugeConfiguration && !liveConnected ? "VORSCHAU · KEINE MESSUNG" : liveConnected ? "" : "GETRENNT · LETZTE WERTE");
        if (golf4TdiPanel != null) golf4TdiPanel.update(liveConnected, availablePids);
        for (Map.Entry<Integer, TextView> entry : gaugeFreshness.entrySet()) {
            int pid = entry.getKey();
            Long observed = liveReadAt.get(pid);
            // Fresh means connected and sampled recently enough according to GaugeHistory.fresh.
            boolean fresh = liveConnected && GaugeHistory.fresh(observed, now);
            String text;
            // Status text order: preview, disconnected, not supported by the vehicle, waiting for
            // a first value, live, or stale with its age in seconds.
            if (gaugeConfiguration && !liveConnected) {
                text = "Vorschau · keine Messung";
            } else if (!liveConnected) {
                text = "Getrennt · letzter Wert";
            } else if (!availablePids.contains(pid)) {
                text = "Nicht unterstützt";
            } else if (observed == null) {
                text = "Warte auf Messwert";
            } else if (fresh) {
                text = "Live";
            } else {
                long seconds = Math.max(0L, (now - observed) / 1_000L);
                text = "Veraltet · " + seconds + " s";
            }
            entry.getValue().setText(text);
            // Fresh values stay grey; any other state turns the status amber.
            entry.getValue().setTextColor(fresh ? gray : 0xFFFFBD36);
            TextView gauge = gauges.get(pid);
            if (gauge != null) {
                gauge.setText(displayReading(pid));
                Double freshNumber = null;
                // Stale gauges lose their warning state and turn grey, and scales get null so no
                // old needle value stays.
                if (!fresh) {
                    GaugeWarningPresenter warning = gaugeWarnings.get(pid);
                    if (warning != null) warning.sample(null);
                    gauge.setTextColor(gray);
                }
                GaugeScaleDrawable scale = gaugeScales.get(pid);
                if (scale != null) {
                    if (fresh) freshNumber = displayNumber(pid, liveNumbers.get(pid));
                    scale.sample(freshNumber);
                }
            }
            GaugeHistoryDrawable history = gaugeHistories.get(pid);
            if (history != null) history.invalidateSelf();
        }
    }

    private AlertDialog showMenuDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // Lets cancelling the dialog return to the menu, and routes the negative button through
        // cancel() so that return also happens on that button.
        boolean returnToMenu = MeasurementSelectionDialog.returnOnCancel(this, dialog);
        dialog.show();
        if (returnToMenu && dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> dialog.cancel());
        return dialog;
    }

    private void showDashboardSettings() { showSettingsSection(GaugeSettingsMenu.Section.LAYOUT); }

    /**
     * Snapshot of the values shown in the settings menu; rebuilt on every call, so entries reflect
     * current preferences.
     */
    private GaugeSettingsMenu.State gaugeMenuState() { SharedPreferences preferences = getPreferences(MODE_PRIVATE); return new GaugeSettingsMenu.State(selectedPids.size(), dashboardPageSize(), dashboardBoardMode(), showExtrema, preferences.getBoolean("gauge_peak_marker", true), preferences.getBoolean("gauge_keep_awake", false), preferences.getInt("gauge_history_seconds", 0), GaugeBrandStyle.surfaceLabel(preferences.getString("gauge_surface", "auto"))); }

    private void showSettingsSection(GaugeSettingsMenu.Section section) {
        if (!gaugeEditingAllowed()) return;
        // Entries are rebuilt at click time, so the chosen index is resolved against the current
        // menu state. Subsections return to the options dialog and the home section has no back
        // action.
        MeasurementSelectionDialog.chooseActions(this, red, white, GaugeSettingsMenu.title(section), () -> GaugeSettingsMenu.entries(section, gaugeMenuState()).stream().map(entry -> new MeasurementSelectionDialog.Choice(entry.title(), entry.detail(), entry.checked())).collect(Collectors.toList()), index -> {
            if (!gaugeEditingAllowed()) return;
            performDashboardAction(GaugeSettingsMenu.entries(section, gaugeMenuState()).get(index).action());
        }, section == GaugeSettingsMenu.Section.HOME ? null : this::showGaugeOptions);
    }

    private void editCockpitMeasurement(SuiteMeasurements.Value measurement) {
        if (!gaugeEditingAllowed()) return;
        MeasurementSelectionDialog.choosePosition(this, red, white, measurement.name(),
                new String[] { "Design, Farben, Skala & Warnung", "Messwertquelle ändern" },
                choice -> { if (!gaugeEditingAllowed()) return; if (choice == 0) editGaugeAppearance(measurement); else replaceGaugeSource(measurement); });
    }

    private void finishGaugeRender(List<SuiteMeasurements.Value> page, int pageCount) {
        // Header texts depend on preview, connected or idle state, and on whether more pages
        // exist.
        updated.setText(gaugeConfiguration && !liveConnected ? "Anzeigen-Vorschau" : liveConnected ? page.size() + " unterstützte Messwerte" : "Live-Daten bereit");
        catalogSummary.setText(gaugeConfiguration && !liveConnected ? "Gespeichert auf diesem Gerät · Fahrzeugunterstützung wird beim Verbinden geprüft" : liveConnected && pageCount > 1 ? "Weitere Werte mit den Seitenpfeilen anzeigen" : "Standard-PID-Satz (Motor)");
        // The fixed panel overrides both header texts.
        if (golf4TdiPanel != null) {
            updated.setText(liveConnected ? "Golf 4 TDI · " + page.size() + " Zusatzwerte verfügbar" : "Golf 4 TDI · bereit");
            catalogSummary.setText("Fünf Zusatzwerte · Hoch- und Querformat · fehlende Werte bleiben leer");
        }
        int visiblePage = cockpitPaged ? cockpitPage : gaugePage;
        int visiblePages = cockpitPaged ? cockpitPages : pageCount;
        // The page name is always looked up by gaugePage, while the counter shows the cockpit
        // group when cockpitPaged.
        String pageName = getPreferences(MODE_PRIVATE).getString("gauge_page_name_" + gaugePage,
                "Seite " + (gaugePage + 1));
        pageStatus.setText((visiblePage + 1) + "/" + visiblePages);
        pageStatus.setContentDescription(cockpitPaged
                ? "Zusatzwertgruppe " + (visiblePage + 1) + " von " + visiblePages
                : pageName + " · " + (visiblePage + 1) + "/" + visiblePages);
        gaugeLogo.setVisibility(gaugeFullscreen ? View.VISIBLE : View.GONE);
        // The counter is hidden for a single page in board mode and for a single page in
        // fullscreen.
        pageStatus.setVisibility(dashboardBoardMode() && visiblePages == 1 ? View.GONE : gaugeFullscreen && visiblePages == 1 ? View.GONE : View.VISIBLE);
        pageNavigation.setVisibility(View.VISIBLE);
        previousPage.setVisibility(visiblePages > 1 ? View.VISIBLE : View.GONE);
        nextPage.setVisibility(visiblePages > 1 ? View.VISIBLE : View.GONE);
        // On page 1 of 3 the previous arrow is disabled and the next one enabled; on the last page
        // it is the other way round.
        previousPage.setEnabled(visiblePage > 0);
        nextPage.setEnabled(visiblePage + 1 < visiblePages);
        previousPage.setContentDescription(cockpitPaged ? "Vorherige Zusatzwerte" : "Vorherige Seite");
        nextPage.setContentDescription(cockpitPaged ? "Nächste Zusatzwerte" : "Nächste Seite");
        previousPage.setTooltipText(previousPage.getContentDescription());
        nextPage.setTooltipText(nextPage.getContentDescription());
        refreshExtrema();
        refreshGaugeFreshness();
    }

    private void performDashboardAction(GaugeSettingsMenu.Action action) {
        // Every menu action and every later dialog callback checks editing rights again, since the
        // tier may change while a dialog is open.
        if (!gaugeEditingAllowed()) return;
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        switch (action) {
            case SELECT -> selectMeasurements();
            case ORDER -> arrangeMeasurements();
            case LAYOUT -> showDashboardSettings();
            case VALUES -> showSettingsSection(GaugeSettingsMenu.Section.VALUES);
            case OPTIONS -> showSettingsSection(GaugeSettingsMenu.Section.OPTIONS);
            case EXTREMA -> {
                showExtrema = !showExtrema;
                prefs.edit().putBoolean("gauge_extrema", showExtrema).apply();
                renderGauges();
            }
            case RESET_EXTREMA -> { extrema.reset(); refreshExtrema(); }
            case AWAKE -> {
                prefs.edit().putBoolean("gauge_keep_awake", !prefs.getBoolean("gauge_keep_awake", false)).apply();
                updateGaugeWakeLock();
            }
            case EDIT -> configureGaugeAppearance();
            // Page sizes 2, 4 and 6 by index. Applying leaves board mode, deletes all page names
            // and goes back to the first page.
            case PAGE_SIZE -> MeasurementSelectionDialog.choosePosition(this, red, white,
                    "Gleiche Anzeigen je Seite", new String[]{
                            "2 · groß", "4 · mittel", "6 · kompakt"}, index -> {
                        if (!gaugeEditingAllowed()) return;
                        showMenuDialog(new AlertDialog.Builder(this)
                                .setTitle("Layout ändern")
                                .setMessage("Anzeigen werden neu auf Seiten verteilt. "
                                        + "Seitenbezeichnungen werden zurückgesetzt; "
                                        + "Messwerte und Designs bleiben erhalten.")
                                .setNegativeButton("Abbrechen", (d, w) -> d.cancel())
                                .setPositiveButton("Anwenden", (d, w) -> {
                                    if (!gaugeEditingAllowed()) return;
                                    SharedPreferences.Editor edit = prefs.edit()
                                            .putInt("gauge_page_size", new int[]{2, 4, 6}[index])
                                            .putBoolean("gauge_board_mode", false);
                                    for (String key : prefs.getAll().keySet())
                                        if (key.startsWith("gauge_page_name_")) edit.remove(key);
                                    edit.apply();
                                    gaugePage = 0;
                                    cockpitPage = 0;
                                    singleCockpitPageHint = false;
                                    renderGauges();
                                }));
                    });
            // Design indices map to styles 2, 4 and 6 with white values; label, scale, zones and
            // warnings are kept, and the brand layout key is removed.
            case DESIGN -> MeasurementSelectionDialog.choosePosition(this, red, white,
                    "Designvorlage", new String[]{
                            "Classic · Rundinstrumente", "Sport · Skalenbögen",
                            "Digital · Zahlen & kompakte Balken"}, index -> {
                        if (!gaugeEditingAllowed()) return;
                        showMenuDialog(new AlertDialog.Builder(this)
                                .setTitle("Design anwenden")
                                .setMessage("Darstellung und Wertfarbe aller ausgewählten "
                                        + "Anzeigen ändern? Skalen, Farbbereiche und "
                                        + "Warnungen bleiben erhalten.")
                                .setNegativeButton("Abbrechen", (d, w) -> d.cancel())
                                .setPositiveButton("Anwenden", (d, w) -> {
                                    if (!gaugeEditingAllowed()) return;
                                    for (SuiteMeasurements.Value value : orderedMeasurements()) {
                                        GaugeAppearance old = gaugeAppearance(value);
                                        // Saved with render=false so the loop does not redraw once
                                        // per gauge; renderGauges runs once after it.
                                        saveGaugeAppearance(value.pid(), new GaugeAppearance(
                                                white, new int[]{2, 4, 6}[index], old.label(),
                                                old.low(), old.high(), old.warning(),
                                                old.zones(), old.warnBelow(), old.reset(),
                                                old.pulse(), old.warningColor(),
                                                old.delayMillis(), old.needleColor()), false);
                                    }
                                    prefs.edit().remove("gauge_brand_layout").apply();
                                    renderGauges();
                                }));
                    });
            case PAGE_NAME -> {
                EditText name = new EditText(this);
                name.setSingleLine(true);
                name.setText(prefs.getString("gauge_page_name_" + gaugePage,
                        "Seite " + (gaugePage + 1)));
                name.setPadding(dp(16), dp(12), dp(16), dp(12));
                // The page index is captured now so renaming saves under the page shown when the
                // dialog opened.
                int page = gaugePage;
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Seitenname").setView(name)
                        .setNegativeButton("Abbrechen", (d, w) -> d.cancel())
                        .setPositiveButton("Speichern", null).create();
                // The save handler is installed after show so a rejected name keeps the dialog
                // open and shows the error on the field.
                dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(button -> {
                            if (!gaugeEditingAllowed()) return;
                            try {
                                prefs.edit().putString("gauge_page_name_" + page,
                                        GaugeDashboard.pageName(name.getText().toString())).apply();
                                renderGauges();
                                dialog.dismiss();
                            } catch (IllegalArgumentException invalid) {
                                name.setError(invalid.getMessage());
                            }
                        }));
                MeasurementSelectionDialog.returnOnCancel(this, dialog);
                dialog.show();
            }
            case PAGE_ORDER -> {
                List<SuiteMeasurements.Value> values = orderedMeasurements();
                int pages = dashboardPageCount(values.size());
                // A partial last page cannot be moved: with 14 values and page size 6, 14 % 6 = 2,
                // so only the full pages are offered.
                boolean partialLast = values.size() % dashboardPageSize() != 0;
                if (partialLast && gaugePage == pages - 1) {
                    Toast.makeText(this, "Unvollständige letzte Seite: Anzeigen einzeln anordnen",
                            Toast.LENGTH_LONG).show();
                    break;
                }
                int movablePages = partialLast ? pages - 1 : pages;
                if (movablePages < 2) {
                    Toast.makeText(this, "Mindestens zwei vollständige Seiten erforderlich",
                            Toast.LENGTH_LONG).show();
                    break;
                }
                String[] choices = new String[movablePages];
                for (int index = 0; index < movablePages; index++) choices[index] = "Position " + (index + 1);
                MeasurementSelectionDialog.choosePosition(this, red, white, "Seite verschieben", choices, target -> {
                    if (!gaugeEditingAllowed()) return;
                    List<String> names = new ArrayList<>();
                    for (int page = 0; page < pages; page++)
                        names.add(prefs.getString("gauge_page_name_" + page, ""));
                    // Page names move with the page; empty names are removed from preferences
                    // after the reorder.
                    names.add(target, names.remove(gaugePage));
                    // GaugeDashboard.movePage reorders whole pages, and the result is saved as the
                    // new gauge order.
                    List<SuiteMeasurements.Value> moved = GaugeDashboard.movePage(
                            values, gaugePage, target, dashboardPageSize());
                    gaugeOrder = MeasurementOrder.encode(moved.stream()
                            .map(SuiteMeasurements.Value::pid).collect(Collectors.toList()));
                    SharedPreferences.Editor edit = prefs.edit().putString("gauge_order", gaugeOrder);
                    for (int page = 0; page < names.size(); page++) {
                        if (names.get(page).isEmpty()) edit.remove("gauge_page_name_" + page);
                        else edit.putString("gauge_page_name_" + page, names.get(page));
                    }
                    edit.apply();
                    gaugePage = target;
                    renderGauges();
                });
            }
            case HISTORY -> MeasurementSelectionDialog.choosePosition(this, red, white,
                    "Messwert-Verlauf", new String[]{"Aus", "30 Sekunden", "60 Sekunden"}, index -> {
                        if (!gaugeEditingAllowed()) return;
                        // History index 0, 1, 2 stores 0, 30 or 60 seconds; renderGauges ignores
                        // any other value.
                        prefs.edit().putInt("gauge_history_seconds", new int[]{0, 30, 60}[index]).apply();
                        renderGauges();
                    });
            case PEAK -> {
                prefs.edit().putBoolean("gauge_peak_marker", !prefs.getBoolean("gauge_peak_marker", true)).apply();
                refreshExtrema();
            }
            case ASSIGN_PAGE -> {
                List<SuiteMeasurements.Value> values = orderedMeasurements();
                MeasurementSelectionDialog.choosePosition(this, red, white,
                        "Welche Anzeige verschieben?", values.stream()
                                .map(SuiteMeasurements.Value::name).toArray(String[]::new), index -> {
                            if (!gaugeEditingAllowed()) return;
                            // Target pages are named by saved names or "Seite n".
                            int pages = dashboardPageCount(values.size());
                            String[] targetNames = new String[pages];
                            for (int page = 0; page < pages; page++)
                                targetNames[page] = prefs.getString("gauge_page_name_" + page,
                                        "Seite " + (page + 1));
                            MeasurementSelectionDialog.choosePosition(this, red, white,
                                    "Zielseite · Anzeige wird am Seitenanfang eingefügt",
                                    targetNames, target -> {
                                        if (!gaugeEditingAllowed()) return;
                                        // Moves the chosen gauge to the first gauge of the target
                                        // page: target 2 with page size 6 uses index 12.
                                        moveGauge(values.get(index).pid(),
                                                values.get(target * dashboardPageSize()).pid());
                                        gaugePage = target;
                                        renderGauges();
                                    });
                        });
            }
            case UNITS -> configureGaugeUnits();
            case BOARD -> MeasurementSelectionDialog.choosePosition(this, red, white,
                    "Ansicht auswählen", new String[]{
                            "Gleich große Kacheln", "Großes Kombiinstrument"}, index -> {
                        if (!gaugeEditingAllowed()) return;
                        // Index 1 selects the large instrument board; both choices go back to the
                        // first page.
                        prefs.edit().putBoolean("gauge_board_mode", index == 1).apply();
                        gaugePage = 0;
                        cockpitPage = 0;
                        singleCockpitPageHint = false;
                        renderGauges();
                    });
            case SIZE -> {
                List<SuiteMeasurements.Value> values = orderedMeasurements();
                MeasurementSelectionDialog.choosePosition(this, red, white,
                        "Instrumentgröße auswählen", values.stream()
                                .map(SuiteMeasurements.Value::name).toArray(String[]::new), index -> {
                            if (!gaugeEditingAllowed()) return;
                            int pid = values.get(index).pid();
                            MeasurementSelectionDialog.choosePosition(this, red, white,
                                    "Kachelgröße · Kombiinstrument", new String[]{
                                            "Kompakt · 1 × 1", "Breit · 2 × 1", "Hochkant · 1 × 2",
                                            "Hauptinstrument · 2 × 2"}, size -> {
                                        if (!gaugeEditingAllowed()) return;
                                        // Size index 0–3 gives width × height 1×1, 2×1, 1×2 and
                                        // 2×2, and choosing any size turns board mode on.
                                        prefs.edit().putInt("gauge_" + pid + "_board_w", new int[]{1, 2, 1, 2}[size])
                                                .putInt("gauge_" + pid + "_board_h", new int[]{1, 1, 2, 2}[size])
                                                .putBoolean("gauge_board_mode", true).apply();
                                        gaugePage = 0;
                                        cockpitPage = 0;
                                        singleCockpitPageHint = false;
                                        renderGauges();
                                    });
                        });
            }
            case SOURCE -> chooseGaugeSource();
            case SURFACE -> MeasurementSelectionDialog.choosePosition(this, red, white,
                    "Oberfläche", new String[]{
                            "Zur Markenansicht passend", "Matt schwarz", "Carbon · dezent",
                            "Gebürstet · dunkel"}, index -> {
                        if (!gaugeEditingAllowed()) return;
                        // Surface keys by index: auto, matte, carbon, brushed.
                        prefs.edit().putString("gauge_surface", new String[]{
                                "auto", "matte", "carbon", "brushed"}[index]).apply();
                        renderGauges();
                    });
            case BRANDS -> showBrandLayouts();
            case PROFILES -> showGaugeProfiles();
            case RESET_APPEARANCE -> resetGaugeAppearance();
            default -> { }
        }
    }

    private void chooseGaugeSource() {
        // Lists the ordered gauges and hands the chosen one to replaceGaugeSource.
        if (!gaugeEditingAllowed()) return;
        List<SuiteMeasurements.Value> values = orderedMeasurements();
        MeasurementSelectionDialog.choosePosition(this, red, white,
                "Welche Anzeige ändern?", values.stream()
                        .map(SuiteMeasurements.Value::name).toArray(String[]::new),
                index -> replaceGaugeSource(values.get(index)));
    }

    private void editGaugeAppearance(SuiteMeasurements.Value value) {
        if (!gaugeEditingAllowed()) return;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        GaugeUnits.Unit unit = displayUnit(value);
        // The editor works in display units; unit::source converts the edited appearance back, so
        // stored scales and thresholds stay in source units.
        GaugeAppearanceDialog.show(this, red, white, value.name() + " · " + unit.label(),
                GaugeUnits.appearance(gaugeAppearance(value), unit::display),
                prefs.getString("gauge_brand_layout", ""), value.pid(),
                prefs.getInt("gauge_" + value.pid() + "_brand_role", value.pid()),
                prefs.getString("gauge_surface", "auto"), edited -> {
                    saveGaugeAppearance(value.pid(), GaugeUnits.appearance(edited, unit::source));
                });
    }

    private void configureGaugeUnits() {
        if (!gaugeEditingAllowed()) return;
        // Only measurements with more than one unit choice are listed.
        List<SuiteMeasurements.Value> values = orderedMeasurements().stream().filter(value ->
                GaugeUnits.choices(value.unit(), value.decimals()).size() > 1).collect(Collectors.toList());
        if (values.isEmpty()) {
            Toast.makeText(this, "Für die gewählten Messwerte gibt es keine alternativen Einheiten",
                    Toast.LENGTH_LONG).show();
            return;
        }
        MeasurementSelectionDialog.choosePosition(this, red, white, "Einheit je Anzeige",
                values.stream().map(value -> value.name() + " · "
                        + displayUnit(value).label()).toArray(String[]::new), index -> {
                    if (!gaugeEditingAllowed()) return;
                    SuiteMeasurements.Value value = values.get(index);
                    List<GaugeUnits.Unit> choices = GaugeUnits.choices(value.unit(), value.decimals());
                    // These PIDs report absolute pressure
                    MeasurementSelectionDialog.choosePosition(this, red, white,
                            value.name() + ((value.pid() == 11 || value.pid() == 51
                                    || value.pid() == 83 || value.pid() == 89) ? " · Absolutdruck" : ""),
                            choices.stream().map(unit -> unit.label()
                                    + (unit.label().equals(displayUnit(value).label()) ? " · aktuell" : ""))
                                    .toArray(String[]::new), selection -> {
                                if (!gaugeEditingAllowed()) return;
                                // The unit is stored by its label under gauge_<pid>_unit;
                                // displayUnit resolves that label again.
                                getPreferences(MODE_PRIVATE).edit()
                                        .putString("gauge_" + value.pid() + "_unit", choices.get(selection).label())
                                        .apply();
                                renderGauges();
                            });
                });
    }

    private GaugeUnits.Unit displayUnit(SuiteMeasurements.Value value) {
        // An unset unit preference passes "" to GaugeUnits.selected.
        return GaugeUnits.selected(value.unit(), value.decimals(),
                getPreferences(MODE_PRIVATE).getString("gauge_" + value.pid() + "_unit", ""));
    }

    private Double displayNumber(int pid, Double number) {
        // Conversion uses the unit registered by the last render; PIDs without a rendered gauge
        // keep the raw number, and null stays null.
        GaugeUnits.Unit unit = gaugeDisplayUnits.get(pid);
        return number == null ? null : unit == null ? number : unit.display(number);
    }

    private String displayReading(int pid) {
        // While connected, a PID the vehicle does not support shows "n. v.".
        if (liveConnected && !availablePids.contains(pid)) return "n. v.";
        Double value = liveNumbers.get(pid);
        GaugeUnits.Unit unit = gaugeDisplayUnits.get(pid);
        // Without a numeric value or a registered unit, the last formatted reading or a dash is
        // shown.
        return value == null || unit == null ? readings.getOrDefault(pid, "—")
                : unit.format(value);
    }

    private void replaceGaugeSource(SuiteMeasurements.Value original) {
        if (!gaugeEditingAllowed()) return;
        // Only measurements not already selected can replace a gauge.
        List<SuiteMeasurements.Value> choices = Arrays.stream(SuiteMeasurements.VALUES)
                .filter(value -> !selectedPids.contains(value.pid()))
                .collect(Collectors.toList());
        if (choices.isEmpty()) {
            Toast.makeText(this, "Alle verfügbaren Messwerte sind bereits ausgewählt",
                    Toast.LENGTH_LONG).show();
            return;
        }
        MeasurementSelectionDialog.choosePosition(this, red, white,
                "Neue Messwertquelle · Einheit und Skala werden angepasst",
                choices.stream().map(value -> value.name() + " · " + value.unit())
                        .toArray(String[]::new), index -> {
                    if (!gaugeEditingAllowed()) return;
                    SuiteMeasurements.Value replacement = choices.get(index);
                    // The replacement keeps the old colour, style and needle colour but takes
                    // scale, zones and warnings from its own defaults; the custom label is
                    // cleared.
                    GaugeAppearance old = gaugeAppearance(original), defaults = gaugeAppearance(replacement);
                    List<Integer> order = orderedMeasurements().stream()
                            .map(SuiteMeasurements.Value::pid).collect(Collectors.toList());
                    final List<Integer> newOrder;
                    // GaugeDashboard.replaceSource may refuse the swap; its message is shown and
                    // nothing changes.
                    try { newOrder = GaugeDashboard.replaceSource(order, original.pid(), replacement.pid()); }
                    catch (IllegalArgumentException invalid) { Toast.makeText(this, invalid.getMessage(), Toast.LENGTH_LONG).show(); return; }
                    Set<Integer> selected = new LinkedHashSet<>(selectedPids);
                    selected.remove(original.pid());
                    selected.add(replacement.pid());
                    selectedPids = Set.copyOf(selected);
                    hasStoredMeasurementSelection = true;
                    gaugeOrder = MeasurementOrder.encode(newOrder);
                    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                    // The new PID inherits the old one's brand role and board spans, so it takes
                    // the same place in cockpit and board layouts.
                    prefs.edit().putString("selected_measurements", MeasurementPages.encode(selected))
                            .putString("gauge_order", gaugeOrder)
                            .putInt("gauge_" + replacement.pid() + "_brand_role",
                                    prefs.getInt("gauge_" + original.pid() + "_brand_role", original.pid()))
                            .putInt("gauge_" + replacement.pid() + "_board_w", prefs.getInt("gauge_" + original.pid() + "_board_w", 1))
                            .putInt("gauge_" + replacement.pid() + "_board_h", prefs.getInt("gauge_" + original.pid() + "_board_h", 1)).apply();
                    saveGaugeAppearance(replacement.pid(), new GaugeAppearance(
                            old.color(), old.style(), "", defaults.low(), defaults.high(),
                            defaults.warning(), defaults.zones(), defaults.warnBelow(), defaults.reset(),
                            defaults.pulse(), defaults.warningColor(), defaults.delayMillis(),
                            old.needleColor()));
                });
    }

    private void showBrandLayouts() {
        if (!gaugeEditingAllowed()) return;
        MeasurementSelectionDialog.choosePosition(this, red, white,
                "Fertige Markenlayouts", GaugeBrandLayouts.ALL.stream()
                        .map(GaugeBrandLayouts.Template::name).toArray(String[]::new), index -> {
                    if (!gaugeEditingAllowed()) return;
                    GaugeBrandLayouts.Template template = GaugeBrandLayouts.ALL.get(index);
                    // The fixed-profile template has only a load option, and loading it always
                    // resets the selection.
                    if ("golf4_tdi".equals(template.id())) {
                        showMenuDialog(new AlertDialog.Builder(this)
                                .setTitle("Golf 4 TDI")
                                .setMessage("Lädt die festen Zusatzwerte des Golf 4 TDI im "
                                        + "Hoch- und Querformat. Zeiger und Zahlen stammen "
                                        + "aus aktuellen OBD-Messungen; nicht unterstützte "
                                        + "Werte bleiben leer. PID 0E bleibt bis zur Diesel-"
                                        + "Prüfung ausgeblendet.")
                                .setNegativeButton("Zurück", (dialog, which) -> showBrandLayouts())
                                .setPositiveButton("Profil laden", (dialog, which) ->
                                        applyBrandLayout(template, true)));
                        return;
                    }
                    // Other templates can either load their full preset or only restyle the
                    // current gauges.
                    MeasurementSelectionDialog.choosePosition(this, red, white, template.name(),
                            new String[]{"Fertiges Layout laden · inklusive Messwerte",
                                    "Design auf meine Anzeigen anwenden"}, action -> {
                                String message = template.description() + ".\n\n"
                                        + (action == 0
                                        ? "Lädt die vorbereitete Anordnung und Messwertauswahl. "
                                        + "Alle Werte und Anzeigen bleiben danach änderbar. "
                                        + "Fahrzeugunterstützung wird beim Verbinden geprüft; "
                                        + "nicht verfügbare Werte bleiben ohne Messwert."
                                        : "Behält deine Messwertauswahl, Skalen und Warnungen "
                                        + "bei und ersetzt Design und Anordnung.")
                                        + "\n\nEigene Anpassungen vorher als Dashboard-Profil "
                                        + "speichern. Markenansichten unterscheiden sich je "
                                        + "nach Modell und Baujahr.";
                                showMenuDialog(new AlertDialog.Builder(this)
                                        .setTitle(template.name())
                                        .setMessage(message)
                                        .setNegativeButton("Zurück", (dialog, which) -> showBrandLayouts())
                                        .setPositiveButton("Anwenden", (dialog, which) ->
                                                applyBrandLayout(template, action == 0)));
                            }, this::showBrandLayouts);
                }, this::showGaugeOptions);
    }
	private void applyBrandLayout(GaugeBrandLayouts.Template template, boolean reset) {
		if (!gaugeEditingAllowed()) return;
		// Reset loads the template's preset order; otherwise the current gauges are reordered to
		// fit the template.
		List<Integer> order = reset ? GaugeBrandLayouts.preset(template)
			: GaugeBrandLayouts.order(orderedMeasurements().stream().map(SuiteMeasurements.Value::pid).collect(Collectors.toList()), template);
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		// Every template switches to board mode with this layout and brand anchors on.
		SharedPreferences.Editor e = p.edit().putBoolean("gauge_board_mode", true)
			.putString("gauge_brand_layout", template.id()).putBoolean("gauge_brand_anchors", true);
		if (reset) {
			// Reset replaces the selection, resets surface and page size, drops all page names and
			// names page 0 after the template.
			selectedPids = Set.copyOf(order); hasStoredMeasurementSelection = true;
			e.putString("selected_measurements", MeasurementPages.encode(order)).putString("gauge_surface", "auto")
				.putInt("gauge_page_size", 6);
			for (String key : p.getAll().keySet())
				if (key.startsWith("gauge_page_name_")) e.remove(key);
			e.putString("gauge_page_name_0", template.name());
			// The fixed profile drops unit overrides for its live PIDs so they show in their
			// default units.
			if ("golf4_tdi".equals(template.id()))
				for (int pid : Golf4TdiProfile.LIVE_PIDS) e.remove("gauge_" + pid + "_unit");
		}
		// Each gauge keeps its label, scale and warnings and gets white values, as with the design
		// templates, while style and needle color come from the template. render=false avoids one
		// redraw per gauge; renderGauges runs once at the end.
		for (SuiteMeasurements.Value value : MeasurementPages.selected(order)) {
			GaugeAppearance appearance = gaugeAppearance(value);
			saveGaugeAppearance(value.pid(), new GaugeAppearance(white, GaugeBrandLayouts.style(value.pid(), template),
				appearance.label(), appearance.low(), appearance.high(), appearance.warning(), appearance.zones(), appearance.warnBelow(), appearance.reset(), appearance.pulse(),
				appearance.warningColor(), appearance.delayMillis(), template.color()), false);
			// Tile spans come from the template, and each gauge's brand role is reset to its own
			// PID.
			GaugeBoardLayout.Span span = GaugeBrandLayouts.span(value.pid(), template);
			e.putInt("gauge_" + value.pid() + "_board_w", span.width()).putInt("gauge_" + value.pid() + "_board_h", span.height())
				.putInt("gauge_" + value.pid() + "_brand_role", value.pid());
		}
		// The gauge order and all preference changes are applied in one write before the single
		// render.
		gaugeOrder = MeasurementOrder.encode(order); e.putString("gauge_order", gaugeOrder).apply();
		gaugePage = 0; cockpitPage = 0; singleCockpitPageHint = false; renderGauges();
	}
	private void showGaugeProfiles() {
		if (!gaugeEditingAllowed()) return;
		// Slot 0 is the built-in fixed profile; slots 1–5 map to profile_0 … profile_4 with
		// default names.
		SharedPreferences p = getPreferences(MODE_PRIVATE); String[] defaults = {"Alltag", "Sport", "Diagnose", "Profil 4", "Profil 5"};
		String[] labels = new String[6]; labels[0] = "Golf 4 TDI · integrierte Vorlage";
		for (int i = 0; i < 5; i++) labels[i + 1] = p.getString("profile_" + i + "_name", defaults[i]) + (p.getBoolean("profile_" + i + "_saved", false) ? " · gespeichert" : " · leer");
		MeasurementSelectionDialog.choosePosition(this, red, white, "Dashboard-Profile · auf diesem Gerät", labels, slot -> {
			if (!gaugeEditingAllowed()) return;
			// Loading the built-in profile is confirmed first and then applied as a full reset.
			if (slot == 0) { GaugeBrandLayouts.Template f = GaugeBrandLayouts.find("golf4_tdi"); showMenuDialog(new AlertDialog.Builder(this).setTitle("Golf 4 TDI").setMessage("Golf-IV-Instrumente mit fünf bestätigten Zusatzwerten laden? Das aktuelle Dashboard wird ersetzt; eigene Anpassungen bitte zuvor speichern.").setNegativeButton("Abbrechen", (d, w) -> d.cancel()).setPositiveButton("Profil laden", (d, w) -> applyBrandLayout(f, true))); return; }
			// Saved slots offer load, overwrite, rename and delete; empty slots only save and
			// rename.
			int idx = slot - 1; String base = "profile_" + idx + "_"; String[] actions = p.getBoolean(base + "saved", false) ? new String[]{"Profil laden", "Aktuelles Dashboard hier speichern", "Umbenennen", "Profil löschen"} : new String[]{"Aktuelles Dashboard hier speichern", "Umbenennen"};
			MeasurementSelectionDialog.choosePosition(this, red, white, labels[slot], actions, new ObdActivityGaugeProfileConsumer(this, actions, p, base, defaults, idx));
		}, this::showGaugeOptions);
	}
	// Runs the action chooser of showGaugeProfiles for ObdActivityGaugeProfileConsumer.
	void runGaugeProfileAction(String[] actions, SharedPreferences p, String base, String[] defaults, int idx, Integer action) {
				// The action is chosen by its label text, so the labels here must match the
				// strings in showGaugeProfiles.
				if (!gaugeEditingAllowed()) return;
				String label = actions[action];
				// Renaming validates through GaugeProfile.name; the dialog stays open on invalid
				// input and reopens the profile list after saving.
				if (label.equals("Umbenennen")) {
					EditText edit = new EditText(this); edit.setSingleLine(true); edit.setText(p.getString(base + "name", defaults[idx])); edit.setPadding(dp(16), dp(12), dp(16), dp(12));
					AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Profilname").setView(edit).setNegativeButton("Abbrechen", (d, w) -> d.cancel()).setPositiveButton("Speichern", null).create();
					dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> { if (!gaugeEditingAllowed()) return; try { p.edit().putString(base + "name", GaugeProfile.name(edit.getText().toString())).apply(); dialog.dismiss(); showGaugeProfiles(); } catch (IllegalArgumentException error) { edit.setError(error.getMessage()); } })); MeasurementSelectionDialog.returnOnCancel(this, dialog); dialog.show(); return;
				}
				String question = label.equals("Profil laden") ? "Aktuelle Dashboard-Einstellungen durch dieses Profil ersetzen? Ungespeicherte Anpassungen werden ersetzt."
					: label.equals("Profil löschen") ? "Nur dieses gespeicherte Profil löschen? Das aktuelle Dashboard bleibt erhalten."
					: "Aktuelles Dashboard mit Messwerten, Reihenfolge, Designs und Warnungen in diesem Profil speichern?";
				showMenuDialog(new AlertDialog.Builder(this).setTitle(label).setMessage(question).setNegativeButton("Abbrechen", (d, w) -> d.cancel()).setPositiveButton("Bestätigen", (d, w) -> {
					if (!gaugeEditingAllowed()) return; SharedPreferences.Editor e = p.edit();
					if (label.equals("Profil laden")) {
						// Loading an unsaved slot does nothing.
						if (!p.getBoolean(base + "saved", false)) return;
						// All current profile-included keys are removed first, so settings absent
						// from the profile fall back to defaults instead of staying.
						for (String key : p.getAll().keySet()) if (GaugeProfile.includes(key)) e.remove(key);
						// Keys stored as <base>data_<key> are copied back under <key>, but only
						// when GaugeProfile still includes that key.
						for (Map.Entry<String, ?> entry : p.getAll().entrySet()) if (entry.getKey().startsWith(base + "data_")) { String key = entry.getKey().substring((base + "data_").length()); if (GaugeProfile.includes(key)) putProfilePreference(e, key, entry.getValue()); } e.apply();
						// In-memory state is reloaded from the restored preferences, extrema reset
						// and the first page shown.
						gaugeOrder = p.getString("gauge_order", ""); showExtrema = p.getBoolean("gauge_extrema", true);
						selectedPids = Set.copyOf(MeasurementPages.decode(p.getString("selected_measurements", ""))); hasStoredMeasurementSelection = !p.getString("selected_measurements", "").isEmpty(); gaugePage = 0; cockpitPage = 0; singleCockpitPageHint = false; extrema.reset(); renderGauges(); updateGaugeWakeLock();
					} else { for (String key : p.getAll().keySet()) if (key.startsWith(base + "data_")) e.remove(key); if (label.equals("Profil löschen")) e.remove(base + "saved"); else { Map<String, Object> profile = GaugeProfile.capture(p.getAll()); profile.put("selected_measurements", MeasurementPages.encode(selectedPids)); profile.forEach((key, value) -> putProfilePreference(e, base + "data_" + key, value)); e.putBoolean(base + "saved", true); } e.apply(); }
					Toast.makeText(this, label.equals("Profil laden") ? "Dashboard-Profil geladen" : label.equals("Profil löschen") ? "Profil gelöscht" : "Dashboard-Profil gespeichert", Toast.LENGTH_SHORT).show();
				}));
	}
	private static void putProfilePreference(SharedPreferences.Editor e, String key, Object value) {
		// Only String, Integer and Boolean values are copied; values of any other type are
		// skipped.
		if (value instanceof String) e.putString(key, (String) value);
		else if (value instanceof Integer) e.putInt(key, (Integer) value);
		else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
	}
	private void updateGaugeWakeLock() {
		// Keep-screen-on requires a live connection, the visible live panel and the user's
		// keep-awake preference.
		if (liveConnected && liveScreen && livePanel != null && livePanel.getVisibility() == View.VISIBLE && getPreferences(MODE_PRIVATE).getBoolean("gauge_keep_awake", false)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	private void resetGaugeAppearance() {
		if (!gaugeEditingAllowed()) return;
		List<SuiteMeasurements.Value> ordered = orderedMeasurements();
		String[] labels = ordered.stream().map(SuiteMeasurements.Value::name).toArray(String[]::new);
		// Resetting one gauge asks for confirmation and checks editing rights at confirm time.
		MeasurementSelectionDialog.choosePosition(this, red, white, "Welche Anzeige zurücksetzen?", labels, selected -> {
			SuiteMeasurements.Value measurement = ordered.get(selected);
			showMenuDialog(new AlertDialog.Builder(this).setTitle("Anzeige zurücksetzen")
				.setMessage(measurement.name() + ": Design, Farben, Skala und Warnungen auf Standard zurücksetzen?")
				.setNegativeButton("Abbrechen", (d, w) -> d.cancel()).setPositiveButton("Zurücksetzen", (d, w) -> {
				if (!gaugeEditingAllowed()) return;
				SharedPreferences p = getPreferences(MODE_PRIVATE); SharedPreferences.Editor e = p.edit();
				String prefix = "gauge_" + measurement.pid() + "_";
				// Removes every gauge_<pid>_ key except the board spans, so unit and brand role go
				// too. The trailing underscore keeps "gauge_1_" from matching keys of PID 12.
				for (String key : p.getAll().keySet()) if (key.startsWith(prefix) && !key.endsWith("_board_w") && !key.endsWith("_board_h")) e.remove(key);
				// The older gauge_red_ and gauge_round_ flags are removed as well, so they no
				// longer act as defaults.
				e.remove("gauge_red_" + measurement.pid()).remove("gauge_round_" + measurement.pid()).apply(); renderGauges();
			}));
		});
	}
	private boolean gaugeEditingAllowed() { return GaugeInteractionPolicy.canEdit(gaugeConfiguration, gaugeConfigurationVerified, obdTier); }
	private GaugeAppearance gaugeAppearance(SuiteMeasurements.Value value) {
		SharedPreferences p = getPreferences(MODE_PRIVATE); String prefix = "gauge_" + value.pid() + "_";
		// Defaults depend on PID and unit and are used when nothing is stored or stored values
		// cannot be read.
		GaugeScaleDefaults.Range defaults = GaugeScaleDefaults.forValue(value.pid(), value.unit());
		double low = defaults.low(); double high = defaults.high();
		try {
			List<GaugeAppearance.Zone> zones = GaugeZones.decode(p.getString(prefix + "zones", ""));
			// Saved zones outside the default range signal that the saved scale must be kept wide
			// enough for them.
			boolean scaleNeedsZones = zones.stream().anyMatch(zone -> zone.from() < low || zone.to() > high);
			// GaugeScaleDefaults.saved combines the stored low, high and schema version with the
			// defaults.
			GaugeScaleDefaults.Range scale = GaugeScaleDefaults.saved(value.pid(), value.unit(), Double.parseDouble(p.getString(prefix + "low", Double.toString(low))), Double.parseDouble(p.getString(prefix + "high", Double.toString(high))), p.getInt(prefix + "schema", 0), scaleNeedsZones);
			// Missing colour and style fall back to the older gauge_red_ and gauge_round_ flags;
			// warning and reset thresholds count only when their keys exist, and the needle colour
			// defaults to the value colour.
			return new GaugeAppearance(p.getInt(prefix + "color", p.getBoolean("gauge_red_" + value.pid(), false) ? red : white),
				p.getInt(prefix + "style", p.getBoolean("gauge_round_" + value.pid(), false) ? 1 : 0), p.getString(prefix + "label", ""),
				scale.low(), scale.high(),
				p.contains(prefix + "warning") ? Double.valueOf(p.getString(prefix + "warning", "")) : null, zones, p.getBoolean(prefix + "warn_below", false),
				p.contains(prefix + "reset") ? Double.valueOf(p.getString(prefix + "reset", "")) : null,
				p.getBoolean(prefix + "pulse", false), p.getInt(prefix + "warning_color", red),
				p.getInt(prefix + "delay_ms", 0), p.getInt(prefix + "needle_color", p.getInt(prefix + "color", white)));
		} catch (IllegalArgumentException ex) {
			// Unreadable stored values fall back to the default scale
			return new GaugeAppearance(white, 0, "", low, high, null);
		}
	}
	private void saveGaugeAppearance(int pid, GaugeAppearance appearance) { saveGaugeAppearance(pid, appearance, true); }
	private void saveGaugeAppearance(int pid, GaugeAppearance appearance, boolean render) {
		// Saving is refused without editing rights, which also protects apply and reset paths
		// called from dialogs.
		if (!gaugeEditingAllowed()) return;
		String prefix = "gauge_" + pid + "_";
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit()
			.putInt(prefix + "color", appearance.color()).putInt(prefix + "style", appearance.style())
			.putString(prefix + "label", appearance.label()).putString(prefix + "low", Double.toString(appearance.low())).putString(prefix + "high", Double.toString(appearance.high()));
		// A null warning or reset removes the key, so gaugeAppearance reads it back as null.
		if (appearance.warning() == null) editor.remove(prefix + "warning"); else editor.putString(prefix + "warning", appearance.warning().toString());
		editor.putString(prefix + "zones", GaugeZones.encode(appearance.zones())).putBoolean(prefix + "warn_below", appearance.warnBelow())
			.putBoolean(prefix + "pulse", appearance.pulse()).putInt(prefix + "warning_color", appearance.warningColor()).putInt(prefix + "schema", 2).putInt(prefix + "delay_ms", (int) appearance.delayMillis()).putInt(prefix + "needle_color", appearance.needleColor());
		if (appearance.reset() == null) editor.remove(prefix + "reset"); else editor.putString(prefix + "reset", appearance.reset().toString());
		editor.apply(); if (render) renderGauges();
	}
	private void configureGaugeAppearance() {
		if (!gaugeEditingAllowed()) return;
		List<SuiteMeasurements.Value> ordered = orderedMeasurements();
		// Lists the ordered gauges and opens the appearance editor for the chosen one.
		MeasurementSelectionDialog.choosePosition(this, red, white, "Anzeige gestalten", ordered.stream().map(SuiteMeasurements.Value::name).toArray(String[]::new), selected -> { SuiteMeasurements.Value measurement = ordered.get(selected); editGaugeAppearance(measurement); });
	}
	private void setGaugeFullscreen(boolean fullscreen) {
		// Repeated calls with the same state do nothing, and fullscreen can only be entered on the
		// live screen with a vehicle or in configuration mode.
		if (fullscreen == gaugeFullscreen || (fullscreen && (!liveScreen || (!liveConnected && !gaugeConfiguration)))) return;
		gaugeFullscreen = fullscreen;
		if (fullscreen) {
			previousRootPadding = new int[]{screenRoot.getPaddingLeft(), screenRoot.getPaddingTop(), screenRoot.getPaddingRight(), screenRoot.getPaddingBottom()};
			screenRoot.setPadding(dp(8), dp(8), dp(8), dp(4)); fullscreenVisibility.clear();
			// Every root child except the live panel is hidden, with its previous visibility
			// recorded for restoring.
			for (int i = 0; i < screenRoot.getChildCount(); i++) { View child = screenRoot.getChildAt(i); if (child != livePanel) { fullscreenVisibility.put(child, child.getVisibility()); child.setVisibility(View.GONE); } }
			// Inside the live panel only the gauge grid and the toolbar stay visible.
			for (int i = 0; i < livePanel.getChildCount(); i++) { View child = livePanel.getChildAt(i); if (child != gaugeGrid && child != pageNavigation) { fullscreenVisibility.put(child, child.getVisibility()); child.setVisibility(View.GONE); } }
			fullscreenVisibility.put(measurementButton, measurementButton.getVisibility());
			measurementButton.setVisibility(View.GONE);
			fullscreenVisibility.put(gaugeOptionsButton, gaugeOptionsButton.getVisibility());
			gaugeOptionsButton.setVisibility(View.GONE);
			previousSystemUi = getWindow().getDecorView().getSystemUiVisibility();
			// Status and navigation bars are hidden in sticky immersive mode; the previous flags
			// are saved for leaving fullscreen.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
			// Each hidden view gets back exactly the visibility it had before, rather than a
			// blanket VISIBLE.
			for (Map.Entry<View, Integer> entry : fullscreenVisibility.entrySet()) entry.getKey().setVisibility(entry.getValue());
			fullscreenVisibility.clear(); getWindow().getDecorView().setSystemUiVisibility(previousSystemUi);
			if (previousRootPadding != null) screenRoot.setPadding(previousRootPadding[0], previousRootPadding[1], previousRootPadding[2], previousRootPadding[3]);
		}
		fullscreenButton.setContentDescription(fullscreen ? "Vollbild verlassen" : "Anzeigen im Vollbild");
		fullscreenButton.setTooltipText(fullscreenButton.getContentDescription()); fullscreenButton.setImageDrawable(icon(fullscreen ? R.drawable.ic_gauge_exit_fullscreen : R.drawable.ic_gauge_fullscreen, white, 20));
		// Insets are re-applied and gauges rebuilt for the new size; the post scrolls to the top
		// once layout has run.
		screenViewport.requestApplyInsets(); renderGauges();
		screenViewport.post(() -> { if (gaugeFullscreen) screenViewport.scrollTo(0, 0); });
	}
	private List<SuiteMeasurements.Value> orderedMeasurements() {
		Map<Integer, SuiteMeasurements.Value> choices = new LinkedHashMap<>();
		// The selection becomes catalog entries in catalog order, which MeasurementOrder.arrange
		// then puts into the saved gauge order.
		for (SuiteMeasurements.Value value : MeasurementPages.selected(selectedPids)) choices.put(value.pid(), value);
		List<SuiteMeasurements.Value> ordered = new ArrayList<>();
		for (int pid : MeasurementOrder.arrange(choices.keySet(), gaugeOrder)) ordered.add(choices.get(pid));
		return ordered;
	}
	/**
	 * While connected, MeasurementPages.supportedOrder adjusts the ordered list against what the
	 * session can decode; disconnected, the saved order is used as is.
	 */
	private List<SuiteMeasurements.Value> orderedDisplayMeasurements() { List<SuiteMeasurements.Value> selected = orderedMeasurements(); return liveConnected && session != null ? MeasurementPages.supportedOrder(selected, session.measurements()) : selected; }
	/**
	 * Manual moves turn brand anchors off so template positions no longer override the user's
	 * order.
	 */
	private void moveGauge(int sourcePid, int targetPid) { if (!gaugeEditingAllowed()) return; gaugeOrder = MeasurementOrder.move(orderedMeasurements().stream().map(SuiteMeasurements.Value::pid).collect(Collectors.toList()), gaugeOrder, sourcePid, targetPid); getPreferences(MODE_PRIVATE).edit().putString("gauge_order", gaugeOrder).putBoolean("gauge_brand_anchors", false).apply(); renderGauges(); }
	private void arrangeMeasurements() {
		if (!gaugeEditingAllowed()) return;
		List<SuiteMeasurements.Value> ordered = orderedMeasurements(); String[] labels = new String[ordered.size()];
		// Labels show board position or page and slot: index 7 with page size 6 is "Seite 2 ·
		// Platz 2".
		for (int index = 0; index < ordered.size(); index++) labels[index] = (dashboardBoardMode() ? "Kombiinstrument · Position " + (index + 1) : "Seite " + (index / dashboardPageSize() + 1) + " · Platz " + (index % dashboardPageSize() + 1)) + " · " + ordered.get(index).name();
		MeasurementSelectionDialog.choosePosition(this, red, white, "Anzeige verschieben", labels, source -> MeasurementSelectionDialog.choosePosition(this, red, white, "Neue Position wählen", labels, target -> moveGauge(ordered.get(source).pid(), ordered.get(target).pid())));
	}
    private static final int REQUEST_BLUETOOTH = 37;
    private static final int REQUEST_NOTIFICATIONS = 39;

    private int iconFor(int pid) {
        // Cases use hexadecimal PIDs and map groups of measurements to one of five icons, with a
        // generic icon otherwise.
        return switch (pid) {
            case 0x0C, 0x0D -> R.drawable.ic_obd_speed;
            case 0x05, 0x0F, 0x46, 0x5C -> R.drawable.ic_obd_temperature;
            case 0x10 -> R.drawable.ic_obd_air;
            case 0x04, 0x62, 0x63, 0x8E -> R.drawable.ic_obd_engine;
            case 0x42 -> R.drawable.ic_obd_battery;
            default -> R.drawable.ic_obd_activity;
        };
    }

    private void selectMeasurements() {
        if (!gaugeEditingAllowed()) return;
        // Offers the full catalog in configuration mode and the session's decodable measurements
        // otherwise.
        if (gaugeConfiguration && !gaugeConfigurationVerified) return;
        MeasurementSelectionDialog.show(
                this,
                red,
                white,
                gray,
                gaugeConfiguration ? Arrays.asList(SuiteMeasurements.VALUES) : session.measurements(),
                selectedPids,
                gaugeConfiguration,
                chosen -> {
                    // A new selection restarts at the first page and marks the selection as
                    // user-chosen so connecting will not replace it.
                    selectedPids = Set.copyOf(chosen);
                    gaugePage = 0;
                    cockpitPage = 0;
                    singleCockpitPageHint = false;
                    hasStoredMeasurementSelection = true;
                    getPreferences(MODE_PRIVATE)
                            .edit()
                            .putString("selected_measurements", MeasurementPages.encode(chosen))
                            .apply();
                    renderGauges();
                });
    }

    private void setStatus(int color, String message) {
        // Every status message also goes to the activity log; while connected the header is reset
        // to the green "connected" label.
        if (status != null) {
            status.setText("●  " + message);
            status.setTextColor(color);
        }
        if (connectedStatus != null && liveConnected) {
            connectedStatus.setText("●  Verbunden");
            connectedStatus.setTextColor(green);
        }
        logEvent(message);
    }

    private void logEvent(String event) {
        logDiagnosticEvent(event);
        // The console deque is touched only on the main thread; a call from the worker posts the
        // update, and the timestamp is taken when it runs.
        Runnable update = () -> {
            if (activityConsole == null) return;
            String time = new SimpleDateFormat("HH:mm:ss", Locale.GERMAN).format(new Date());
            activityEvents.addLast(time + "  " + event);
            while (activityEvents.size() > 9) activityEvents.removeFirst();
            activityConsole.setText(String.join("\n", activityEvents));
        };
        if (Looper.myLooper() == Looper.getMainLooper()) update.run();
        else ui.post(update);
    }

    private void logDiagnosticEvent(String event) {
        // Events are passed through LoggerTelemetry.safe before being kept; at most 80 remain.
        telemetryEvents.addLast(LoggerTelemetry.safe(event));
        while (telemetryEvents.size() > 80) telemetryEvents.pollFirst();
    }

    private void restartSearch() {
        searchAttempts = 0;
        searchStopped = false;
        // A user-triggered restart skips the fast-reconnect path and resets the attempt counter.
        quickReconnectTried = true;
        connectAfterUpdateCheck(this::search);
    }

    private void connectAfterUpdateCheck(Runnable next) {
        // An update_checked extra skips the check once; the extra is removed so later connects
        // check again.
        if (getIntent().getBooleanExtra("update_checked", false)) {
            getIntent().removeExtra("update_checked");
            next.run();
            return;
        }
        // Only one check at a time, and none after the executor has been shut down.
        if (updateCheckPending || updateCheckWorker.isShutdown()) return;
        updateCheckPending = true;
        setStatus(yellow, "App-Version wird geprüft …");
        updateCheckWorker.execute(() -> {
            AppUpdateCatalog.Release newer = null;
            try {
                // Any failure of the update check counts as "no newer release".
                newer = AppUpdateCatalog.newerRelease();
            } catch (Exception ignored) {
                // Ein Update-Server darf die eigene Fahrzeugverbindung nicht blockieren.
            }
            AppUpdateCatalog.Release release = newer;
            ui.post(() -> {
                updateCheckPending = false;
                // If the screen closed or a vehicle connected meanwhile, the queued step is
                // dropped.
                if (isFinishing() || isDestroyed() || liveConnected) return;
                if (release == null) {
                    next.run();
                    return;
                }
                // A required update stops a background search; in the foreground the update prompt
                // replaces this screen.
                if (launchMode.background()) {
                    stopBackgroundSearch("App-Update erforderlich. Bitte über die Hauptseite aktualisieren.");
                    return;
                }
                Intent prompt = new Intent(this, AppUpdatePromptActivity.class);
                prompt.putExtra("version_name", release.name());
                startActivity(prompt);
                finish();
            });
        });
    }

    private void startWithStandbySetup(Runnable next) {
        // Background launches and users who already saw the setup continue at once.
        if (launchMode.background()
                || getPreferences(MODE_PRIVATE).getBoolean("standby_setup_seen", false)) {
            next.run();
            return;
        }
        // The continuation waits for the chain: notification permission (API 33+), then battery
        // exemption, then finishStandbySetup.
        standbyContinuation = next;
        new AlertDialog.Builder(this)
                .setTitle("OBD-Verbindung im Standby")
                .setMessage("Damit die Fahrzeugverbindung und Fehlerprüfung bei gesperrtem Bildschirm "
                        + "weiterlaufen, benötigt die App Benachrichtigungen und eine Freigabe "
                        + "für den Hintergrundbetrieb. Android fragt diese einmalig ab. "
                        + "Während der Verbindung erscheint eine dauerhafte OBD-Benachrichtigung.")
                .setPositiveButton("Freigaben prüfen", (dialog, which) -> {
                    // The setup counts as seen as soon as either button is pressed, so it appears
                    // only once.
                    getPreferences(MODE_PRIVATE)
                            .edit()
                            .putBoolean("standby_setup_seen", true)
                            .apply();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                                new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                                REQUEST_NOTIFICATIONS);
                    } else {
                        requestStandbyBatteryExemption();
                    }
                })
                .setNegativeButton("Später", (dialog, which) -> {
                    getPreferences(MODE_PRIVATE)
                            .edit()
                            .putBoolean("standby_setup_seen", true)
                            .apply();
                    finishStandbySetup();
                })
                .setCancelable(false)
                .show();
    }

    private void requestStandbyBatteryExemption() {
        PowerManager power = getSystemService(PowerManager.class);
        // Without a PowerManager or when already exempt, the setup finishes immediately.
        if (power == null || power.isIgnoringBatteryOptimizations(getPackageName())) {
            finishStandbySetup();
            return;
        }
        try {
            Intent request = new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(request, REQUEST_STANDBY_BATTERY);
        } catch (RuntimeException ignored) {
            finishStandbySetup();
        }
    }

    private void finishStandbySetup() {
        // The continuation runs at most once and not while the activity is closing.
        Runnable next = standbyContinuation;
        standbyContinuation = null;
        if (next != null && !isFinishing() && !isDestroyed()) next.run();
    }

    private void search() {
        // No search in configuration mode, during a connection or pairing, after a stop, or
        // without a tier.
        if (gaugeConfiguration || busy || searchStopped || "none".equals(obdTier)) return;
        if (discovery != null) {
            discovery.close();
            discovery = null;
        }
        // A new search drops fallbacks, found-adapter rows and the telemetry trace, so the next
        // upload describes only this attempt.
        adapterFallbacks.clear();
        quicklyProbedAdapters.clear();
        foundAdapters.removeAllViews();
        searchStartedAt = System.currentTimeMillis();
        telemetryEvents.clear();
        logEvent("Adaptersuche gestartet");
        List<String> permissions = new ArrayList<>();
        // Permissions differ by API level; only missing ones are requested, and their grant
        // resumes search() through permissionAction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(android.Manifest.permission.BLUETOOTH_CONNECT);
            permissions.add(android.Manifest.permission.BLUETOOTH_SCAN);
        } else {
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        permissions.removeIf(permission -> checkSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED);
        if (!permissions.isEmpty()) {
            // Background launches cannot show permission dialogs, so the search stops with a
            // message.
            if (launchMode.background()) {
                stopBackgroundSearch("Bluetooth-Freigabe fehlt. Über Adapter verbinden einrichten.");
                return;
            }
            permissionAction = this::search;
            requestPermissions(permissions.toArray(new String[0]), REQUEST_BLUETOOTH);
            return;
        }

        BluetoothManager manager = getSystemService(BluetoothManager.class);
        BluetoothAdapter bluetoothAdapter = manager != null ? manager.getAdapter() : null;
        if (bluetoothAdapter == null) {
            if (launchMode.background()) {
                stopBackgroundSearch("Bluetooth-Hardware nicht verfügbar.");
                return;
            }
            setStatus(red, "Bluetooth nicht verfügbar. WLAN ist unter Einstellungen möglich.");
            uploadDiscoveryFailure("Bluetooth-Hardware nicht verfügbar.");
            return;
        }
        // A disabled Bluetooth adapter triggers the system enable dialog in the foreground;
        // onActivityResult resumes the search on RESULT_OK.
        if (!bluetoothAdapter.isEnabled()) {
            if (launchMode.background()) {
                stopBackgroundSearch("Bluetooth ist ausgeschaltet. Über Adapter verbinden einschalten.");
                return;
            }
            radar.setRunning(false);
            connectButton.setVisibility(View.GONE);
            setStatus(gray, "Bluetooth wird in der App eingeschaltet …");
            requestBluetoothEnable();
            return;
        }

        // Counts this run toward the five automatic attempts.
        searchAttempts++;
        if (!"none".equals(obdTier)) {
            LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "attempting",
                    "bluetooth_classic", null, null, customerAccessId, null,
                    0L, 0L, List.of(), List.of(), null, List.of(), null);
        }
        // Resets the step texts to their starting state for this run.
        radar.setRunning(true);
        searchPrompt.setText("Suche nach OBD-Adaptern …");
        classicStep.setText("◉   Bluetooth Classic                    Wird durchsucht …");
        classicStep.setTextColor(white);
        bleStep.setText("○   Bluetooth LE                         Wartet …");
        wifiStep.setText("○   WLAN                                  Manuell");
        protocolStep.setText("○   OBD-II-Protokoll                      Nach Verbindung");
        setStatus(yellow, "SUCHE LÄUFT");
        connectButton.setVisibility(View.GONE);
        screenTitle.setText("Adapter wird gesucht");
        logEvent("Bluetooth · Berechtigungen erteilt · Android API " + Build.VERSION.SDK_INT);
        // The fast reconnect is tried only on the first search after a successful connection;
        // every later search runs full discovery.
        boolean fastReconnect = !quickReconnectTried;
        quickReconnectTried = true;
        discovery = new AdapterDiscovery(this, bluetoothAdapter, fastReconnect, !administratorActivity, new AdapterDiscovery.Listener() {
            @Override public void selected(AdapterDiscovery.Candidate candidate,
                                           List<AdapterDiscovery.Candidate> fallbacks) {
                // Background launches only connect to bonded adapters, since pairing needs the
                // user.
                if (launchMode.background() && candidate.device().getBondState() != BluetoothDevice.BOND_BONDED) {
                    stopBackgroundSearch("Neuer OBD-Adapter gefunden. Über Adapter verbinden koppeln.");
                    return;
                }
                boolean reachable = discovery != null && discovery.isReachable(candidate);
                Integer rssi = discovery == null ? null : discovery.signal(candidate);
                adapterFallbacks.clear();
                adapterFallbacks.addAll(fallbacks);
                logEvent("Adapterwahl · " + (candidate.ble() ? "BLE" : "Classic")
                        + " · " + (candidate.device().getBondState() == BluetoothDevice.BOND_BONDED ? "gekoppelt" : "nicht gekoppelt")
                        + " · " + (reachable ? "aktuell erreichbar" : "gespeichert direkt geprüft")
                        + (rssi == null ? "" : " · RSSI " + rssi + " dBm"));
                if (!fallbacks.isEmpty()) logEvent("Adapterkette · " + fallbacks.size() + " weitere OBD-Kandidaten werden bei Bedarf geprüft");
                // Discovery is released before connecting so connectCandidate no longer routes
                // clicks to it.
                discovery = null;
                screenTitle.setText("Adapter wird verbunden");
                pairAndConnect(candidate);
            }

            @Override public void candidate(AdapterDiscovery.Candidate candidate, String label) {
                addFoundAdapter(candidate, label);
            }

            @Override public void event(String message) {
                logEvent(message);
            }

            @Override public void summary(int paired, int reachable, int likely) {
                logEvent("Suchergebnis · gekoppelt " + paired
                        + " · erreichbar " + reachable
                        + " · OBD-geeignet " + likely);
            }

            @Override public void message(String message) {
                // A closed discovery is released so Wi-Fi and new searches are not blocked.
                if (discovery != null && discovery.isClosed()) discovery = null;
                radar.setRunning(false);
                classicStep.setText("●   Bluetooth Classic                    Geprüft");
                bleStep.setText("●   Bluetooth LE                         Geprüft");
                controls();
                setStatus(gray, message);
            }

            @Override public void noAdapter() {
                // Failures are reported only in the foreground here; background failures are
                // reported by stopBackgroundSearch or retrySearchOrAsk.
                if (!launchMode.background())
                    uploadDiscoveryFailure("Kein erreichbarer OBD-Adapter gefunden.");
                retrySearchOrAsk();
            }

            @Override public void wifi() {
                discovery = null;
                controls();
                // Discovery hands control to the manual Wi-Fi dialog.
                ObdActivity.this.wifi();
            }

            @Override public void choiceRequired() {
                // Several candidates need a user choice, so a background launch stops here.
                if (launchMode.background()) {
                    stopBackgroundSearch("Mehrere OBD-Adapter gefunden. Bitte über Adapter verbinden auswählen.");
                }
            }
        });
        discovery.start();
    }

    private void stopBackgroundSearch(String message) {
        // Stops the keep-alive service and discovery, marks the search stopped and reports the
        // reason.
        ObdConnectionKeepAliveService.stop(this);
        searchStopped = true;
        if (discovery != null) {
            discovery.close();
            discovery = null;
        }
        radar.setRunning(false);
        searchPrompt.setText(message);
        setStatus(gray, message);
        controls();
        logEvent("Hintergrundsuche pausiert · " + message);
        uploadDiscoveryFailure(message);
    }

    private void retrySearchOrAsk() {
        // Retries only while the search is active, the screen alive and a tier known.
        if (searchStopped || isFinishing() || isDestroyed() || "none".equals(obdTier)) return;
        // searchAttempts is already incremented by search(), so after the first failed run the
        // status says "Suche 2 von 5" and a new run starts 1.5 s later.
        if (searchAttempts < 5) {
            int token = operation;
            setStatus(gray, "Adapter nicht gefunden · Suche " + (searchAttempts + 1) + " von 5 startet …");
            ui.postDelayed(() -> {
                // A connection or disconnect in the meantime changes the token and cancels the
                // retry.
                if (token == operation && !searchStopped && !liveConnected) search();
            }, 1500L);
            return;
        }
        // After the fifth run the search stops; foreground users are asked whether to keep
        // searching.
        searchStopped = true;
        radar.setRunning(false);
        controls();
        setStatus(gray, "Nach fünf Suchen kein Adapter erreichbar.");
        if (launchMode.background()) {
            ObdConnectionKeepAliveService.stop(this);
            uploadDiscoveryFailure("Nach fünf Suchen kein Adapter erreichbar.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("OBD-Adapter nicht gefunden")
                .setMessage("Adapter eingesteckt und Zündung eingeschaltet? "
                        + "Soll die App weitersuchen?")
                .setPositiveButton("Weiter suchen", (dialog, which) -> restartSearch())
                .setNegativeButton("Später", (dialog, which) -> setStatus(gray, "Adaptersuche pausiert."))
                .show();
    }

    private void uploadDiscoveryFailure(String error) {
        // Reports the failure with the time since the search started and the current telemetry
        // trace.
        LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "failed",
                "bluetooth_classic", null, null, customerAccessId, null,
                searchStartedAt > 0L ? System.currentTimeMillis() - searchStartedAt : 0L,
                0L, List.of(), List.copyOf(telemetryEvents), null, List.of(), error,
                remoteCommandId);
    }

    private void requestBluetoothEnable() {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_BLUETOOTH_ENABLE);
    }

    private void addFoundAdapter(AdapterDiscovery.Candidate candidate, String label) {
        // Rows are keyed by address plus transport, so a repeated report updates the label instead
        // of adding a row.
        String key = candidate.device().getAddress() + (candidate.ble() ? ":ble" : ":bt");
        for (int i = 0; i < foundAdapters.getChildCount(); i++) {
            View existing = foundAdapters.getChildAt(i);
            if (key.equals(existing.getTag()) && existing instanceof LinearLayout row && row.getChildAt(0) instanceof TextView foundText) {
                foundText.setText("⌁   " + label);
                return;
            }
        }
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(13), dp(10), dp(10), dp(10));
        card.setTag(key);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(CARD);
        cardBackground.setStroke(dp(1), 0xFF444444);
        cardBackground.setCornerRadius(0);
        card.setBackground(cardBackground);
        TextView foundText = new TextView(this);
        foundText.setText("⌁   " + label);
        foundText.setTextColor(white);
        foundText.setTextSize(15);
        card.addView(foundText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button choose = compactButton("Verbinden", () -> connectCandidate(candidate));
        if (choose.getParent() instanceof ViewGroup parent) parent.removeView(choose);
        card.addView(choose, new LinearLayout.LayoutParams(dp(108), dp(44)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(4), 0, dp(4));
        foundAdapters.addView(card, lp);
    }

    private void connectCandidate(AdapterDiscovery.Candidate candidate) {
        // Ignored during a connection; while discovery runs the choice is handed to it and comes
        // back through its selected callback.
        if (busy || liveConnected) return;
        if (discovery != null) {
            discovery.select(candidate);
            return;
        }
        radar.setRunning(true);
        screenTitle.setText("Adapter wird verbunden");
        pairAndConnect(candidate);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // The notification answer, granted or not, continues with the battery exemption step.
        if (request == REQUEST_NOTIFICATIONS) {
            requestStandbyBatteryExemption();
            return;
        }
        if (request != REQUEST_BLUETOOTH) return;
        Runnable next = permissionAction;
        permissionAction = null;
        // The saved action runs only when every requested Bluetooth permission was granted.
        if (results.length > 0 && Arrays.stream(results).allMatch(result -> result == PackageManager.PERMISSION_GRANTED)) {
            if (next != null) next.run();
        } else {
            setStatus(red, "Bluetooth-Berechtigung fehlt. Erneut verbinden, um sie zu erlauben.");
            uploadDiscoveryFailure("Bluetooth-Berechtigung verweigert.");
        }
    }
    /**
     * Transport-specific opening step; connectWithRecovery calls it on a fresh ObdConnection for
     * each attempt.
     */
    private interface Open {
        void connect(ObdConnection connection) throws Exception;
    }

    private void pairAndConnect(AdapterDiscovery.Candidate candidate) {
        // BLE and already bonded devices are opened directly; others are paired first.
        if (candidate.ble() || candidate.device().getBondState() == BluetoothDevice.BOND_BONDED) {
            openBluetooth(candidate);
            return;
        }
        setStatus(yellow, "Kopplung mit " + AdapterNames.compact(candidate.device().getName()) + " bestätigen …");
        // busy blocks other connection attempts until the bond finishes or fails.
        busy = true;
        controls();
        pairing = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) return;
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only bond changes of this candidate matter; BONDED opens the connection and NONE
                // ends pairing with a message.
                if (device == null || !device.equals(candidate.device())) return;
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                if (state == BluetoothDevice.BOND_BONDED) {
                    stopPairing();
                    busy = false;
                    openBluetooth(candidate);
                } else if (state == BluetoothDevice.BOND_NONE) {
                    stopPairing();
                    busy = false;
                    controls();
                    setStatus(red, "Kopplung abgebrochen. Erneut verbinden.");
                }
            }
        };
        // From API 33 a receiver must declare its export state; the bond broadcast comes from the
        // system, so it is registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pairing, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(pairing, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }
        // If pairing cannot start the attempt fails at once; otherwise it is abandoned after 45 s
        // unless the session changed or pairing ended.
        if (!candidate.device().createBond()) disconnect("Kopplung konnte nicht gestartet werden.", true);
        else {
            int token = operation;
            ui.postDelayed(() -> {
                if (token == operation && pairing != null) disconnect("Kopplung nicht abgeschlossen. Erneut verbinden.", true);
            }, 45000);
        }
    }

    private void stopPairing() {
        // Unregistering only when a receiver exists lets disconnect() call this at any time.
        if (pairing != null) {
            unregisterReceiver(pairing);
            pairing = null;
        }
    }

    private void openBluetooth(AdapterDiscovery.Candidate candidate) {
        activeBluetoothCandidate = candidate;
        String key = candidate.device().getAddress() + (candidate.ble() ? ":ble" : ":classic");
        // Only the first attempt per adapter in a fallback chain gets the short vehicle probe
        boolean quickVehicleProbe = !adapterFallbacks.isEmpty() && quicklyProbedAdapters.add(key);
        if (quickVehicleProbe) logEvent("Adapterkette · kurze Fahrzeugprobe vor vollständiger Protokollsuche");
        open(AdapterNames.compact(candidate.device().getName()), candidate.device().getAddress(), candidate.ble() ? "bluetooth_le" : "bluetooth_classic",
                connection -> {
                    if (candidate.ble()) connection.ble(this, candidate.device());
                    else connection.classic(this, candidate.device());
                }, quickVehicleProbe,
                () -> {
                    // The adapter is remembered in both the shared logger preferences and this
                    // activity's preferences, but only after a full successful connection.
                    getSharedPreferences("rg_logger", MODE_PRIVATE).edit()
                            .putString("adapter_address", candidate.device().getAddress())
                            .putBoolean("adapter_ble", candidate.ble()).apply();
                    getPreferences(MODE_PRIVATE).edit()
                            .putString("adapter_address", candidate.device().getAddress())
                            .putBoolean("adapter_ble", candidate.ble()).apply();
                });
    }

    private void wifi() {
        if (busy) return;
        if (discovery != null) {
            discovery.close();
            discovery = null;
        }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), 0, dp(20), 0);
        EditText host = new EditText(this);
        host.setHint("Adapter-IP");
        // The host and port fields are prefilled with the last successful values or fixed
        // defaults.
        host.setText(getPreferences(MODE_PRIVATE).getString("wifi_host", "192.168.0.10"));
        host.setInputType(InputType.TYPE_CLASS_PHONE);
        box.addView(host);
        EditText port = new EditText(this);
        port.setHint("Port");
        port.setText(getPreferences(MODE_PRIVATE).getString("wifi_port", "35000"));
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        box.addView(port);
        new AlertDialog.Builder(this).setTitle("WLAN-Adapter")
                .setMessage("Handy mit dem WLAN des Adapters verbinden. Adresse laut Adapteranleitung.")
                .setView(box)
                .setNeutralButton("WLAN öffnen", (dialog, which) -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)))
                .setPositiveButton("Verbinden", (dialog, which) -> {
                    String ip = host.getText().toString().trim();
                    String number = port.getText().toString().trim();
                    // The IP must be a private address and the port 1–5 digits between 1 and
                    // 65535: "35000" is accepted, "70000" rejected.
                    if (!ElmProtocol.privateAddress(ip) || !number.matches("[0-9]{1,5}")
                            || Integer.parseInt(number) < 1 || Integer.parseInt(number) > 65535) {
                        setStatus(red, "Adapter-IP und Port prüfen.");
                        return;
                    }
                    // Wi-Fi adapters have no hardware address and never get the quick vehicle
                    // probe.
                    open("WLAN-Adapter", null, "wlan", conn -> conn.wifi(this, ip, Integer.parseInt(number)), false,
                            () -> getPreferences(MODE_PRIVATE).edit()
                            .putString("wifi_host", ip)
                            .putString("wifi_port", number)
                            .apply());
                })
                .setNegativeButton("Abbrechen", null).show();
    }

    private ReadyConnection connectWithRecovery(
            Open opener,
            int token,
            Integer preferredProtocol,
            boolean quickVehicleProbe,
            ConnectionTrace trace
    ) throws Exception {
        // At most two attempts; a cancelled session stops before each one.
        for (int attempt = 1; attempt <= 2; attempt++) {
            if (token != operation) throw new IOException("Abgebrochen");
            ObdConnection client = new ObdConnection(this::logEvent);
            // Published before opening so disconnect() can close the link in the middle of
            // connecting.
            connection = client;
            try {
                long openStarted = System.nanoTime();
                opener.connect(client);
                // Transport and protocol timings go only into the telemetry trace, not the visible
                // console.
                logDiagnosticEvent("Adaptertransport · geöffnet in " + ((System.nanoTime() - openStarted) / 1_000_000L) + " ms");
                ui.post(() -> {
                    if (token == operation) radar.setAdapterConnected();
                });
                // The same timing wrapper is later used for live polling, and the probe telemetry
                // records each protocol step into the trace.
                LiveTimingCommands commands = new LiveTimingCommands(client, trace::record);
                ProtocolProbeTelemetry protocolTelemetry = new ProtocolProbeTelemetry(commands, trace::record);
                long protocolStarted = System.nanoTime();
                try {
                    ElmLive.Session ready = ElmLive.connect(protocolTelemetry, preferredProtocol, quickVehicleProbe);
                    logDiagnosticEvent("OBD-Verbindung · Protokoll " + ready.protocol()
                            + " · " + ready.advertisedPids().size() + " gemeldete PIDs · "
                            + ((System.nanoTime() - protocolStarted) / 1_000_000L) + " ms");
                    return new ReadyConnection(client, ready, commands);
                } finally {
                    // Probe telemetry is stopped whether the protocol search succeeds or fails.
                    protocolTelemetry.stop();
                }
            } catch (Exception failure) {
                client.close();
                // A failed quick vehicle probe is not retried on the same transport;
                // tryNextAdapter moves on to the next candidate.
                if (failure instanceof ElmProtocol.QuickVehicleProbeFailedException) throw failure;
                // Only failures whose message looks like a broken transport get a second attempt,
                // after closing the socket and waiting 2.5 s on the worker thread.
                if (attempt == 2 || !recoverableTransportFailure(failure)) throw failure;
                ui.post(() -> {
                    if (token == operation) radar.setRunning(true);
                });
                logEvent("Transport · Datenkanal abgebrochen, Socket wird vollständig geschlossen");
                Thread.sleep(2500);
                logEvent("Transport · Neuaufbau nach 2500 ms Ruhezeit");
            }
        }
        throw new IOException("Adapterverbindung konnte nicht wiederhergestellt werden.");
    }

    private static boolean recoverableTransportFailure(Exception failure) {
        // Matches message text case-insensitively; a null message never counts as recoverable.
        String message = Objects.toString(failure.getMessage(), "").toLowerCase(Locale.ROOT);
        return message.contains("socket") || message.contains("read failed") || message.contains("unterbrochen")
                || message.contains("closed") || message.contains("vollständige antwort");
    }

    private void open(
        String label,
        String address,
        String transport,
        Open step,
        boolean quickProbe,
        Runnable rememberAdapter
    ) {
        // A second open while connecting is ignored; the token from the raised counter marks this
        // attempt.
        if (busy) return;
        busy = true;
        adapterLabel = label;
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
        // The command id is attached only for non-clear commands, since clears report through
        // their own path.
        LoggerTelemetry.upload(this, eventId, "attempting", transport, label, address, customerAccessId,
            null, searchStartedAt > 0 ? started - searchStartedAt : 0, 0, Collections.emptyList(),
            java.util.List.copyOf(telemetryEvents), null, Collections.emptyList(), null,
            !"clear_fault_codes".equals(remoteCommandType) ? remoteCommandId : null);
        // If the whole connection phase takes longer than 150 s the watchdog disconnects; the
        // finally block removes it.
        final Runnable watchdog = watchdog(token, 150_000L);
        worker.execute(() -> {
            String uploadedVin = null;
            Integer uploadedProtocol = null;
            try {
                ReadyConnection result = connectWithRecovery(step, token, preferredProtocol, quickProbe, trace);
                ObdConnection current = result.connection();
                ElmLive.Session ready = result.session();
                // A connection that finishes after the attempt was abandoned is closed and
                // discarded.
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
                try {
                    // A missing VIN does not stop the connection; it is only logged.
                    vin = ElmProtocol.readVin(current, ready.protocol());
                    uploadedVin = vin;
                    logEvent("Fahrzeug · VIN gelesen");
                } catch (Exception e) {
                    logEvent("Fahrzeug · VIN nicht verfügbar · "
                        + Objects.toString(e.getMessage(), e.getClass().getSimpleName()));
                }
                // Das Protokoll wird auch ohne lesbare FIN für die Fehlermeldung gemerkt.
                uploadedProtocol = ready.protocol();
                AdapterAuthorization.Result authorization =
                    AdapterAuthorization.check(this, address, vin);
                // Ein Fernauftrag ist an genau ein angemeldetes Fahrzeug gebunden.
                // Diese Grenze bleibt auch wirksam, wenn die Adapterfreigabe selbst
                // ein anderes Fahrzeugprofil liefern würde.
                if (remoteCommandId != null
                    && customerAccessId != null
                    && authorization.accessId() != null
                    && !customerAccessId.equalsIgnoreCase(authorization.accessId())) {
                    throw new AdapterAuthorization.DeniedException(
                        "Der Diagnoseauftrag gehört zu einem anderen Fahrzeug."
                    );
                }
                // The authorization defines the customer context for this session and replaces
                // earlier values.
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
                // Live streaming stays on when this launch started it or the customer had it on
                // before.
                boolean keepLiveConnectionAlive =
                    remoteLiveStart || livePreference(customerAccessId);
                remoteLiveEnabled = keepLiveConnectionAlive;
                // Extrema and voltage history restart for each vehicle connection.
                extrema.reset();
                session = ready;
                vehicleVoltage.reset();
                String localVin = vin;
                // The fault session gets the adapter's confirmed-clear method and the VIN.
                faults = new FaultSession(
                    result.timing(), ready.commands(), ready.protocol(),
                    current::clearConfirmedFaults, localVin
                );
                // Set on the worker before the UI post, so heartbeat and poll see the connection
                // at once.
                liveConnected = true;
                logEvent("Adapterfreigabe · Gerät und Fahrzeug serverseitig geprüft");
                connectedTransport = transport;
                connectedAdapterAddress = address;
                connectedVin = vin;
                connectedPids = Set.copyOf(ready.advertisedPids());
                connectedProtocol = ready.protocol();
                connectedDtcs = Collections.emptyList();
                connectedPendingDtcs = Collections.emptyList();
                connectedDtcScanComplete = false;
                connectedPendingDtcScanComplete = false;
                connectedAt = System.currentTimeMillis();
                // Counts as a scan in progress during the initial reads, so the heartbeat does not
                // start a parallel one; cleared after those reads.
                lastFaultScanAt = SystemClock.elapsedRealtime();
                periodicFaultScanInFlight = true;
                quickReconnectTried = false;
                String connectedEventId = UUID.randomUUID().toString();
                String connectedAccessId = customerAccessId;
                Integer connectedEcuProtocol = ready.protocol();
                long connectedAdapterDelayMs = searchStartedAt > 0
                    ? started - searchStartedAt : 0;
                // A first connected event is sent before fault reading, which can take a long
                // time.
                LoggerTelemetry.upload(this, connectedEventId, "connected", transport, label, address,
                    connectedAccessId, connectedEcuProtocol, connectedAdapterDelayMs,
                    System.currentTimeMillis() - started, ready.advertisedPids(),
                    java.util.List.of("Fahrzeugverbindung bestätigt; Fehlerprüfung läuft"),
                    localVin, Collections.emptyList(), null);
                // First UI update: connected header, keep-alive service, heartbeat and command
                // polling start before codes are known.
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
                // A voltage failure that means the link broke has already queued a disconnect, so
                // this path stops.
                if (!readConnectedVoltage(token, ready, result.timing())) {
                    return;
                }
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
                // The connection trace is always taken; it is logged in full only the first time
                // this adapter and vehicle pair connects.
                for (String event : trace.finish()) {
                    if (firstVehicleProfile) {
                        logDiagnosticEvent(event);
                    }
                }
                if (firstVehicleProfile) {
                    logDiagnosticEvent("Fahrzeug-Erstprofil · Adapter und OBD-Leseantworten erfasst"
                        + (vin != null ? " · FIN bestätigt" : " · FIN nicht verfügbar"));
                }
                // Session fields are set again with the fault results gathered since the first UI
                // post.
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
                periodicFaultScanInFlight = false;
                searchAttempts = 0;
                // Administrator test connections do not update the preferred adapter.
                if (administratorActivity) {
                    logEvent("Admin-Test · Adapter bleibt ohne gespeicherte Priorität und Fahrzeugzuordnung");
                } else {
                    rememberAdapter.run();
                    logEvent("Adapterpriorität · erfolgreiche Fahrzeugverbindung dauerhaft gespeichert");
                }
                // Each connection starts with a clean list of unreliable PIDs and failure counts.
                unreliablePids.clear();
                liveReadFailures.clear();
                // The full connected event carries codes, lamp state, completeness flags, odometer
                // and pending codes.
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
                // The first-profile flag is set only after the upload has been queued.
                if (firstVehicleProfile) {
                    getPreferences(MODE_PRIVATE).edit().putBoolean(deviceProfileKey, true).apply();
                }
                boolean storedReadOnConnect = storedFaultsRead;
                // Second UI update: opens live data for a start-live command, otherwise diagnosis,
                // and shows the fault state.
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
                    if ("start_live_values".equals(remoteCommandType)) showLiveData();
                    else showDiagnostics();
                    // An incomplete scan shows the partial result when stored codes were read,
                    // else the unverified-response text.
                    if (!connectedDtcScanComplete) {
                        faultResult.setText(storedReadOnConnect
                            ? formatFaultResult(connectedDtcs, connectedPendingDtcs,
                                connectedPendingDtcScanComplete, false)
                            : "Fehlerspeicher nicht geprüft: Das Fahrzeug hat auf die EOBD-Fehlerabfrage (Mode 03) nicht gültig geantwortet.\n"
                                + "Der Adapter bleibt verbunden. Fehler erneut lesen oder den herstellerspezifischen Fehlerspeicher mit einem dafür geeigneten Diagnosegerät prüfen.");
                    }
                    // A queued or remote read is answered by the read just done at connect, and
                    // the command is retired.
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
                    // A remote clear runs only now, with VIN and fault session in place.
                    if ("clear_fault_codes".equals(remoteCommandType)) handleRemoteCommand();
                    // Supported PIDs and all live caches are rebuilt for this vehicle.
                    availablePids.clear();
                    ready.measurements().forEach(m -> availablePids.add(m.pid()));
                    readings.clear();
                    liveNumbers.clear();
                    liveReadAt.clear();
                    gaugeHistory.clear();
                    // First connection without a user selection: the defaults the vehicle
                    // supports, else the first six decodable values; the result is saved as the
                    // user's selection.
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
                // Live-rate counters start fresh, the timing wrapper enters live mode and the poll
                // loop starts; a pending development capture is checked afterwards.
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
                // Any failure marks the session disconnected and closes the current link.
                liveConnected = false;
                if (connection != null) connection.close();
                connection = null;
                logEvent("Fehlerursache · " + failureClasses(e));
                // On failure the trace is logged in full, regardless of first profile.
                for (String event : trace.finish()) {
                    logDiagnosticEvent(event);
                }
                // A denied authorization is reported without the customer id.
                LoggerTelemetry.upload(this, UUID.randomUUID().toString(),
                    "failed", transport, label, address,
                    e instanceof AdapterAuthorization.DeniedException
                        ? null : customerAccessId, uploadedProtocol,
                    searchStartedAt > 0 ? started - searchStartedAt : 0,
                    System.currentTimeMillis() - started,
                    Collections.emptyList(), java.util.List.copyOf(telemetryEvents),
                    uploadedVin, Collections.emptyList(), e.getMessage(),
                    "clear_fault_codes".equals(remoteCommandType) ? null : remoteCommandId);
                Exception finalFailure = e;
                String reportedVin = uploadedVin;
                ui.post(() -> {
                    if (token != operation) return;
                    // A denied authorization stops searching, so no other adapter is tried.
                    if (finalFailure instanceof AdapterAuthorization.DeniedException) {
                        // Eine abgelehnte Freigabe beendet die Adaptersuche.
                        searchStopped = true;
                    }
                    // Fallback adapters are tried first; only when none remains is the failure
                    // shown.
                    if (!searchStopped && tryNextAdapter(finalFailure)) return;
                    disconnect("Verbindung fehlgeschlagen: " + finalFailure.getMessage(), true);
                    if (finalFailure instanceof AdapterAuthorization.DeniedException denied
                        && denied.registration != AdapterRegistrationState.NONE) {
                        // A denied but registrable adapter is remembered (except for
                        // administrators), and in the foreground the registration dialog opens.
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

  /** Shows the adapter's registration state and offers a registration request when one is possible. */
  private void showAdapterRegistration(AdapterRegistrationState state, String address, String vin, String name) {
    if (isFinishing() || isDestroyed()) {
      return;
    }
    // Title and text differ for a pending request and a registrable adapter; other states only
    // show the close button.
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
        // The request gets its own token so a disconnect meanwhile suppresses the outcome.
        final int requestToken = operation;
        busy = true;
        controls();
        setStatus(yellow, "Registrierung wird angefragt …");
        worker.execute(() -> {
          try {
            // Runs on the adapter worker; an IOException shows an error dialog with a retry that
            // opens this dialog again.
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
    // Walks the cause chain, then the suppressed exceptions, keeping at most five distinct names:
    // an IOException caused by a SocketTimeoutException gives "IOException →
    // SocketTimeoutException".
    for (Throwable current = error; current != null && classes.size() < 5; current = current.getCause()) {
      classes.add(current.getClass().getSimpleName());
    }
    for (Throwable suppressed : error.getSuppressed()) {
      if (classes.size() < 5) classes.add(suppressed.getClass().getSimpleName());
    }
    return String.join(" → ", classes);
  }

  /** Tries the next queued adapter candidate after a failed one; returns false when none is left. */
  private boolean tryNextAdapter(Exception previousError) {
    AdapterDiscovery.Candidate candidate = adapterFallbacks.pollFirst();
    if (candidate == null) return false;
    // After a failed quick probe the same adapter is requeued last; its quick probe is used up, so
    // it will get a full protocol search.
    if (previousError instanceof ElmProtocol.QuickVehicleProbeFailedException) {
      if (activeBluetoothCandidate != null) adapterFallbacks.addLast(activeBluetoothCandidate);
      logEvent("Adapterkette · kurze Fahrzeugprobe ohne Antwort · nächster Kandidat");
    }
    // Flags are reset so pairAndConnect and open() accept the next candidate.
    busy = false;
    liveConnected = false;
    actionPending = false;
    logEvent("Adapterkette · Kandidat fehlgeschlagen (" + failureClasses(previousError) + ") · nächster OBD-Adapter wird geprüft");
    controls();
    radar.setRunning(true);
    screenTitle.setText("Nächster Adapter wird geprüft");
    pairAndConnect(candidate);
    return true;
  }

  /** Schedules a disconnect unless the operation has changed; callers remove it once their read ends. */
  private Runnable watchdog(int attempt, long timeoutMs) {
    Runnable timeout = () -> {
      // Fires only when the attempt is still current; callers remove it once their read ends.
      if (attempt == operation) disconnect("Keine Antwort. Verbindung getrennt – erneut verbinden.", true);
    };
    ui.postDelayed(timeout, timeoutMs);
    return timeout;
  }

  /** Shows the current vehicle voltage while connected, otherwise a placeholder. */
  private void refreshConnectedVoltage() {
    if (connectedVoltage == null) return;
    // Shows the VehicleVoltage display value while connected, else "— V", and keeps the
    // accessibility text in step.
    String value = liveConnected ? vehicleVoltage.display(android.os.SystemClock.elapsedRealtime())
        : "— V";
    connectedVoltage.setText(value);
    connectedVoltage.setContentDescription(
        "Fahrzeugspannung: " + ("— V".equals(value) ? "kein aktueller Messwert" : value));
  }

  /** Reads the supply voltage when PID 0x42 is advertised; returns false when polling has to stop. */
  private boolean readConnectedVoltage(int attempt, ElmLive.Session current, LiveTimingCommands timing) {
    // Nothing to do when the vehicle does not advertise PID 0x42.
    if (!current.advertisedPids().contains(0x42)) return true;
    long started = android.os.SystemClock.elapsedRealtime();
    long ticket = vehicleVoltage.beginRead(started);
    // A negative ticket skips the read.
    if (ticket < 0) return true;
    Runnable timeout = watchdog(attempt, 35_000L);
    try {
      // Voltage reads use the normal timing instead of the fast live mode.
      if (timing != null) timing.preferFast(false);
      double volts = VehicleVoltage.read(current);
      // A result that arrives after a disconnect or new session stops the caller's loop.
      if (attempt != operation || !liveConnected) return false;
      vehicleVoltage.accept(ticket, volts, android.os.SystemClock.elapsedRealtime());
      ui.post(() -> { if (attempt == operation) refreshConnectedVoltage(); });
      return true;
    } catch (Exception voltageFailure) {
      if (attempt != operation) return false;
      logEvent("Fahrzeugspannung · nicht verfügbar · "
          + Objects.toString(voltageFailure.getMessage(), "keine Antwort"));
      // A failed read with the link still open is only logged; a closed link leads to a
      // disconnect.
      ObdConnection adapter = connection;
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

  private void poll(int attempt, int fairnessOffset) {
    // Each pass schedules the next on the worker, forming a loop that ends when the token changes
    // or the connection drops.
    worker.schedule(() -> {
      if (attempt != operation || !liveConnected) {
        return;
      }
      ElmLive.Session current = session;
      java.util.Map<Integer, SuiteMeasurements.Value> requested = new java.util.LinkedHashMap<>();
      // Pro reads the visible dashboard page, plus all selected supported PIDs while recording.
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
      // Remote live streaming adds its own PIDs; PIDs already requested keep their place.
      if (remoteLiveEnabled) {
        for (SuiteMeasurements.Value value :
            MeasurementPages.active(remoteSelectedPids, current.measurements())) {
          requested.putIfAbsent(value.pid(), value);
        }
      }
      java.util.List<SuiteMeasurements.Value> active = new java.util.ArrayList<>(requested.values());
      // PIDs marked unreliable this session are never requested.
      active.removeIf(value -> unreliablePids.contains(value.pid()));
      // While another job owns the adapter the loop checks again every 250 ms.
      if (actionPending) {
        worker.schedule(() -> poll(attempt, fairnessOffset), 250, TimeUnit.MILLISECONDS);
        return;
      }
      // The voltage is refreshed each pass; a broken link ends the loop.
      if (!readConnectedVoltage(attempt, current, liveTiming)) return;
      // With nothing to read, the loop idles at 250 ms.
      if (active.isEmpty()) {
        worker.schedule(() -> poll(attempt, fairnessOffset), 250, TimeUnit.MILLISECONDS);
        return;
      }
      ElmLive.BatchReader batchReader = current.batchReader();
      // The planner picks the next group; completed(selection) tells it what was read.
      LivePollPlanner.Selection selection = livePollPlanner.next(active, batchReader);
      java.util.List<SuiteMeasurements.Value> group = selection.values();
      if (liveTiming != null) liveTiming.preferFast(true);
      // A batch request is used when enabled and the group has two or more values, or when the
      // reader reports the group as optimised.
      if (batchReader != null && batchReader.enabled() && (group.size() >= 2
          || batchReader.optimized(group))) {
        Runnable timeout = watchdog(attempt, 35_000L);
        try {
          long started = android.os.SystemClock.elapsedRealtime();
          Map<Integer, Double> values = batchReader.read(group);
          // A null batch result means the request was refused; the loop continues and the planner
          // adapts.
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
        // Errors that arrive after a disconnect or new session end the loop quietly.
        if (attempt != operation || !liveConnected) return;
        if (connection == null || !connection.isOpen()) {
          logEvent("Live-Abfrage unterbrochen: " + failure.getMessage());
          ui.post(() -> {
            if (attempt == operation) disconnect(
                "Adapterverbindung unterbrochen. Bitte erneut verbinden.", true);
          });
          return;
        }
        // Each PID hidden after its second failure; three failures in a row across PIDs
        // disconnect. Example: PID A fails, PID B fails, PID A fails → A is hidden and the link
        // dropped.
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
        livePollPlanner.completed(selection);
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

  private void acceptLiveReadings(
      int attempt,
      ElmLive.Session current,
      java.util.List<SuiteMeasurements.Value> values,
      Map<Integer, Double> numbers) {
    // Readings from an older session or after a disconnect are dropped.
    if (attempt != operation || !liveConnected) return;
    Double voltage = numbers.get(0x42);
    // PID 0x42 readings also update the header voltage.
    if (voltage != null) vehicleVoltage.observe(voltage, SystemClock.elapsedRealtime());
    long timestamp = System.currentTimeMillis();
    Map<Integer, String> display = new HashMap<>();
    for (SuiteMeasurements.Value value : values) {
      Double numeric = numbers.get(value.pid());
      if (numeric == null) continue;
      liveReadFailures.remove(value.pid());
      // Rows are written under recordLock; the file stops at 30,000 rows or on a write error.
      synchronized (recordLock) {
        if (recording && recordWriter != null) {
          try {
            recordWriter.write(timestamp + "," + value.pid() + "," + numeric + "\n");
            if (++recordRows >= 30_000) stopRecording();
          } catch (IOException failure) {
            stopRecording();
            logEvent("Aufzeichnung wegen Dateifehler beendet");
          }
        }
      }
      // The decimals are clamped to 0–3 and formatted with a German decimal comma: 12.345 with 1
      // decimal becomes "12,3".
      String text = String.format(Locale.GERMAN, "%." + Math.max(0, Math.min(3, value.decimals())) + "f", numeric);
      display.put(value.pid(), text);
      readings.put(value.pid(), text);
      liveNumbers.put(value.pid(), numeric);
      extrema.sample(value.pid(), numeric);
      liveReadAt.put(value.pid(), timestamp);
      gaugeHistory.sample(value.pid(), timestamp, numeric);
    }
    // Uploads are throttled to one every 500 ms and carry only remote-selected PIDs that already
    // have a value and a timestamp.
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
    // Gauge updates run on the UI thread and only for the same session.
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
            // Warnings get a value only while connected.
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


  private void recordLiveRate(int values, long requestMs) {
    long now = android.os.SystemClock.elapsedRealtime();
    // The first call backdates the window start by the request time, so the first request is
    // inside the window.
    if (liveRateStartedAt == 0) liveRateStartedAt = now - requestMs;
    liveRateValues += values;
    liveRateRequests += 1;
    liveRateSlowestMs = Math.max(liveRateSlowestMs, requestMs);
    liveRateRequestMsTotal += requestMs;
    long elapsed = now - liveRateStartedAt;
    // Summaries come about every 10 s: 50 values over 12,500 ms give 4.0 values per second, with
    // the average request time as total divided by requests.
    if (elapsed < 10_000) return;
    lastLiveRateSummary = String.format(Locale.GERMAN,
        "Live-Messrate · %.1f Werte/s · %d Anfragen · Mittel %d ms · Maximum %d ms",
        liveRateValues * 1000.0 / elapsed, liveRateRequests, liveRateRequestMsTotal / liveRateRequests,
        liveRateSlowestMs);
    logEvent(lastLiveRateSummary);
    ElmLive.Session current = session;
    // The batch reader's optimisation summary is logged when it is non-empty.
    if (current != null && current.batchReader() != null
        && !current.batchReader().optimizationSummary().isEmpty()) {
      lastLiveOptimizationSummary = current.batchReader().optimizationSummary();
      logEvent(lastLiveOptimizationSummary);
    }
    liveRateStartedAt = now;
    liveRateValues = 0;
    liveRateRequests = 0;
    liveRateSlowestMs = 0;
    liveRateRequestMsTotal = 0;
  }

    private void controls() {
        // Central visibility and enable state for every panel and button, called after each state
        // change.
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
        // Fullscreen ends when its preconditions are gone, e.g. on disconnect or loss of pro.
        if (gaugeFullscreen && (!liveConnected && !gaugeConfiguration || !"pro".equals(obdTier))) {
            setGaugeFullscreen(false);
        }
        // The retry button only appears after a stopped search while idle.
        connectButton.setVisibility(!busy && searchStopped && !"none".equals(obdTier) ? View.VISIBLE : View.GONE);
        searchPanel.setVisibility(!gaugeConfiguration && !liveConnected && !launchMode.background()
                ? View.VISIBLE : View.GONE);
        connectedHeader.setVisibility(liveConnected && !gaugeFullscreen ? View.VISIBLE : View.GONE);
        tabBar.setVisibility(liveConnected && !gaugeFullscreen && "pro".equals(obdTier) ? View.VISIBLE : View.GONE);
        // Configuration shows only the live panel, and only for a verified pro tier.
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
        // Clearing also needs a confirmed read and a fault session that allows it.
        clearButton.setEnabled(liveConnected && faultRead && faults != null && faults.canClear()
                && !actionPending && "pro".equals(obdTier));
        liveDataButton.setEnabled(liveConnected && "pro".equals(obdTier));
        // Sending results needs pro, a return URL and a confirmed read.
        saveButton.setVisibility(
                "pro".equals(obdTier) && returnUrl != null && faultRead && !actionPending
                        ? View.VISIBLE : View.GONE
        );
    }

    private String protocolName(int protocol) {
        // Maps ELM protocol numbers to their standard names; unknown numbers show "EOBD".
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
            // The token prevents a confirmation from running after a reconnect.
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
        // While another action runs, the read is queued and served when connected.
        if (actionPending) {
            pendingFaultRead = true;
            setStatus(yellow, "Fehlerlesen wartet auf den laufenden Vorgang …");
            return;
        }
        // Connected with a fault session, the read runs directly.
        if (liveConnected && faults != null) { faultAction(false); return; }

        pendingFaultRead = true;
        logEvent("Diagnoseauftrag · bis zur Fahrzeugverbindung vorgemerkt");
        setStatus(yellow, "Fehlerlesen vorgemerkt. Adapter und Fahrzeug werden verbunden …");
        // Report the queued read before a vehicle connection exists.
        LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "attempting", "bluetooth_classic",
                adapterLabel, connectedAdapterAddress, customerAccessId, connectedProtocol, 0, 0, connectedPids,
                List.copyOf(telemetryEvents), connectedVin, List.of(), null, remoteCommandId);
        // Otherwise the read is queued and a search starts unless one is already running.
        if (!busy && discovery == null) search();
    }

    // Read-only sweep over several fault-code read methods.
    private void diagnosticSweep() {
        if (!liveConnected || actionPending || faults == null || !"pro".equals(obdTier)) return;
        // The fault session and token are captured so a reconnect during the sweep does not mix
        // sessions.
        final int token = operation;
        final FaultSession current = faults;
        actionPending = true;
        faultRead = false;
        controls();
        stopRecording();
        setStatus(yellow, "Ausführlicher Lesetest läuft …");
        worker.execute(() -> {
            try {
                // The sweep only reads; it never clears codes.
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
        // Any unconfirmed method makes the report incomplete, which the text says does not prove
        // the vehicle is fault-free.
        text.append(report.complete()
                ? "\n\nAlle durchgeführten Lesearten bestätigt." 
                : "\n\nMindestens eine Leseart ist unvollständig. Das ist kein Beleg für ein fehlerfreies Fahrzeug.");
        text.append("\nWeitere Steuergeräte wie ABS wurden hierbei nicht geprüft.");
        return text.toString();
    }

    private void refreshFaultsInBackground() {
        // Called from the heartbeat thread; lastFaultScanAt is updated at request time so the next
        // beat does not queue another scan.
        final int token = operation;
        final FaultSession currentFaults = faults;
        if (currentFaults == null || worker.isShutdown()) return;
        periodicFaultScanInFlight = true;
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
                // A pending-code failure does not fail the stored-code result.
                try {
                    pending = currentFaults.readPending();
                    pendingChecked = true;
                } catch (Exception pendingError) {
                    logEvent("Automatische Fehlerprüfung · ausstehende Codes nicht verfügbar");
                }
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
                // The failure is uploaded only while the same session is connected.
                if (token == operation && liveConnected) {
                    LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "connected",
                            connectedTransport, adapterLabel, connectedAdapterAddress, customerAccessId,
                            connectedProtocol, 0, 0, connectedPids,
                            List.of("Automatische Fehlerprüfung fehlgeschlagen: " + reason),
                            connectedVin, List.of(), null);
                }
            } finally {
                final List<String> checkedCodes = List.copyOf(updatedCodes);
                final List<String> checkedPending = List.copyOf(pending);
                final boolean checkedHasCodes = hasCodes;
                final boolean checkedComplete = complete;
                final boolean checkedPendingChecked = pendingChecked;
                // The UI and session fields change only when stored codes were read, and only for
                // the same session.
                ui.post(() -> {
                    if (token != operation) return;
                    periodicFaultScanInFlight = false;
                    if (!checkedHasCodes) return;
                    connectedDtcs = checkedCodes;
                    connectedDtcScanComplete = checkedComplete;
                    connectedPendingDtcs = checkedPending;
                    connectedPendingDtcScanComplete = checkedPendingChecked;
                    codes = checkedCodes;
                    pendingCodes = checkedPending;
                    pendingCodesChecked = checkedPendingChecked;
                    // faultRead is set only by a complete scan, which is what enables clearing.
                    faultRead = checkedComplete;
                    faultResult.setText(formatFaultResult(checkedCodes, checkedPending,
                            checkedPendingChecked, false));
                    controls();
                });
            }
        });
    }
    private void faultAction(boolean clear) {
        boolean available = !"none".equals(obdTier);
        boolean clearAllowed = !clear || "pro".equals(obdTier);
        // Reads need a tier and a connection; clearing also needs pro, a confirmed read and a
        // session that allows it.
        boolean actionAvailable = available && clearAllowed && liveConnected && !actionPending && (!clear || (faultRead && faults != null && faults.canClear()));
        if (!actionAvailable) {
            return;
        }
        if (!clear) {
            logEvent("Diagnose · Fehlerlesen am verbundenen Fahrzeug gestartet");
        }
        int token = operation;
        String commandId = remoteCommandId;
        actionPending = true;
        controls();
        stopRecording();
        setStatus(yellow, clear ? "Stillstand prüfen, löschen und erneut lesen …" : "Fehler werden gelesen …");
        // A read or clear that takes longer than 150 s triggers a disconnect.
        Runnable timeout = watchdog(token, 150000L);
        LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "attempting", connectedTransport, adapterLabel, connectedAdapterAddress, customerAccessId, connectedProtocol, 0L, 0L, connectedPids, List.copyOf(telemetryEvents), connectedVin, Collections.emptyList(), null, commandId);
        worker.execute(() -> {
            try {
                if (token != operation) return;
                FaultSession current = faults;
                try {
                    // clear(true) returns the stored codes read after clearing; the pending read
                    // follows either way.
                    List<String> read = clear ? current.clear(true) : current.read();
                    boolean fullScanConfirmed = faults.complete();
                    List<String> confirmedPending = Collections.emptyList();
                    boolean pendingChecked = false;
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
                    ui.post(() -> {
                        if (token != operation) return;
                        codes = read;
                        pendingCodes = pending;
                        connectedDtcs = List.copyOf(read);
                        connectedDtcScanComplete = fullScanConfirmed;
                        connectedPendingDtcs = pending;
                        connectedPendingDtcScanComplete = pendingComplete;
                        lastFaultScanAt = SystemClock.elapsedRealtime();
                        pendingCodesChecked = pendingComplete;
                        faultRead = fullScanConfirmed;
                        faultResult.setText(formatFaultResult(read, pending, pendingComplete, clear));
                        // The remote command is retired only if it is still the one that started
                        // this read.
                        if (!clear && commandId != null && commandId.equals(remoteCommandId)) {
                            remoteCommandId = null;
                            remoteCommandType = null;
                        }
                        setStatus(fullScanConfirmed ? green : yellow, fullScanConfirmed ? adapterLabel + " · Verbunden" : "Ford-PCM nicht bestätigt · Prüfung unvollständig");
                    });
                } catch (Exception failure) {
                    logEvent("Diagnose · " + (clear ? "Löschen" : "Fehlerlesen") + " fehlgeschlagen · " + failureClasses(failure));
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
                        // An unverified diagnosis on an open link keeps the connection and shows
                        // the unverified message.
                        if (!clear && failure instanceof ElmProtocol.UnverifiedDiagnosisException && connection != null && connection.isOpen()) {
                            pendingFaultRead = false;
                            lastFaultScanAt = SystemClock.elapsedRealtime();
                            setStatus(yellow, "Fehlerlesen nicht bestätigt · Adapter verbunden");
                            faultResult.setText("Fehlerspeicher nicht geprüft: Das Fahrzeug hat auf die EOBD-Fehlerabfrage (Mode 03) nicht gültig geantwortet.\nDer Adapter bleibt verbunden. Fehler erneut lesen oder den herstellerspezifischen Fehlerspeicher mit einem dafür geeigneten Diagnosegerät prüfen.");
                            return;
                        }
                        // An interrupted read reconnects and repeats through pendingFaultRead; a
                        // failed clear is only reported.
                        if (!clear) {
                            // Reconnect and repeat the read after an interrupted scan.
                            pendingFaultRead = true;
                            disconnect("Fehlerlesen unterbrochen. Verbindung wird neu aufgebaut.", true);
                            ui.postDelayed(this::search, 400);
                        } else {
                            setStatus(red, "Löschen nicht bestätigt");
                            faultResult.setText(failure.getMessage() + "\nFehler erneut lesen.");
                        }
                    });
                }
            } finally {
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

    private String formatFaultResult(List<String> stored, List<String> pending, boolean pendingChecked, boolean clear) {
        StringBuilder text = new StringBuilder(clear ? "Nach dem Löschen erneut geprüft:\n" : "OBD-Motorfehler:\n");
        // When the session requires the extended engine-controller query, the standard and
        // extended lists are shown separately; an incomplete extended query is stated.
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
        // Pending codes appear only when checked; otherwise the text states that there was no
        // valid answer.
        if (pendingChecked) {
            appendFaultCodes(text, "Ausstehend (Mode 07)", pending);
        } else {
            text.append("\nAusstehend (Mode 07): nicht geprüft – keine gültige Fahrzeugantwort.");
        }
        return text + "\n\nWeitere Steuergeräte (z. B. ABS) und andere herstellerspezifische Fehlerspeicher (z. B. VW KWP-1281) wurden nicht geprüft.";
    }

    private void appendFaultCodes(StringBuilder text, String label, List<String> values) {
        // Shows "keine" or the count, then one line per code with its catalog description when one
        // exists.
        text.append("\n").append(label).append(": ").append(values.isEmpty() ? "keine" : values.size());
        for (String code : values) {
            text.append("\n").append(code);
            String description = dtcCatalog.description(code);
            if (description != null && !description.isBlank()) {
                text.append(" — ").append(description);
            }
        }
    }

    private void readExtendedMeasurements() {
        ElmLive.Session current = session;
        // Needs pro, a connection, a session and no other running action.
        if (!"pro".equals(obdTier) || !liveConnected || current == null || actionPending) {
            return;
        }
        int token = operation;
        actionPending = true;
        controls();
        extendedResult.setText("Zusatz-Messwerte werden gelesen …");
        worker.execute(() -> {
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
                // The finally block releases the action flag even when the read throws; the result
                // text then keeps the "reading" message.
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
        if (!"pro".equals(obdTier) || returnUrl == null || !faultRead || actionPending) {
            return;
        }
        // The codes go into the URL fragment: P0300 and P0171 give
        // "#obd_native=1&codes=P0300,P0171".
        Uri result = Uri.parse(returnUrl).buildUpon()
                .encodedFragment("obd_native=1&codes=" + String.join(",", codes))
                .build();
        startActivity(new Intent(this, PartnerLauncherActivity.class).setData(result));
        finish();
    }

    private void toggleRecording() {
        if (!"pro".equals(obdTier)) return;
        // Start and stop run under recordLock because the worker writes rows.
        synchronized (recordLock) {
            if (recording) {
                stopRecording();
                status.setText("Aufzeichnung gespeichert · " + recordRows + " Messwerte. Export ist möglich.");
                return;
            }
            // busy stays true during a connected session, so this check means "connected".
            if (!busy || !liveConnected) {
                status.setText("Zuerst den Adapter im Modus Livewerte verbinden.");
                return;
            }
            try {
                recordFile = new File(getFilesDir(), "rg-log-" + System.currentTimeMillis() + ".csv");
                recordWriter = new OutputStreamWriter(new FileOutputStream(recordFile), StandardCharsets.UTF_8);
                // The header names the vehicle by return URL, or "unassigned", followed by the
                // active PIDs and the CSV column line.
                recordWriter.write("# RG Logger; catalog=2cbf804aeb49c9e65a87f2dbf471a93ac52c66e886a50926c4b0d45d75bb164b; suite_contract=a01ab59a097f730ea5ae315a1d71e9d604f1f14e42a62f514d96fb504a79406b\n# vehicle=" + Objects.toString(returnUrl, "unassigned") + "\n");
                for (SuiteMeasurements.Value value : MeasurementPages.active(selectedPids, session.measurements())) {
                    recordWriter.write("# PID " + value.pid() + "; " + value.name() + "; " + value.unit() + "\n");
                }
                recordWriter.write("timestamp_ms,pid,value\n");
                recordRows = 0;
                recording = true;
                // The file name is saved so exporting works after a restart.
                getPreferences(MODE_PRIVATE).edit().putString("recording", recordFile.getName()).apply();
                status.setText("Aufzeichnung läuft. Zum Speichern erneut antippen.");
            } catch (IOException failure) {
                stopRecording();
                status.setText("Aufzeichnung konnte nicht gestartet werden.");
            }
        }
    }

    private void stopRecording() {
        synchronized (recordLock) {
            // Safe to call at any time; it clears the flag and closes the writer if one exists.
            recording = false;
            try { if (recordWriter != null) recordWriter.close(); } catch (IOException ignored) { }
            recordWriter = null;
        }
    }

    private void exportRecording() {
        if (!"pro".equals(obdTier)) return;
        // Recording stops before export so the file is complete; the copy happens in
        // onActivityResult.
        stopRecording();
        if (recordFile == null || !recordFile.isFile()) {
            status.setText("Noch keine Aufzeichnung vorhanden.");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/csv").putExtra(Intent.EXTRA_TITLE, recordFile.getName());
        startActivityForResult(intent, REQUEST_RECORDING_EXPORT);
    }

    void acceptDevelopmentCapture(DevelopmentCaptureClient.Job job) {
        // A running scan keeps the current job.
        if (developmentScanRunning) {
            return;
        }
        developmentJob = job;
        // Without a vehicle the job waits; open() starts it after connecting.
        if (!liveConnected) {
            // Connect first; the capture starts once the adapter is live.
            if (!busy && discovery == null) {
                search();
            }
            return;
        }
        maybeStartDevelopmentCapture();
    }
    /**
     * Result of connectWithRecovery: the open link, its protocol session and the timing wrapper
     * used for live reads.
     */
    private record ReadyConnection(
            ObdConnection connection,
            ElmLive.Session session,
            LiveTimingCommands timing
    ) {
    }
    /**
     * Only names of this form are accepted for development exports.
     */
    private static final String DEVELOPMENT_EXPORT_PATTERN =
            "rg-development-[0-9a-f-]{36}\\.jsonl";

    private void maybeStartDevelopmentCapture() {
        DevelopmentCaptureClient.Job job = developmentJob;
        if (job == null || developmentScanRunning || !liveConnected || session == null) return;
        // Other adapter actions are checked again every second.
        if (actionPending || periodicFaultScanInFlight || remoteClearInFlight) {
            // Try again once the running adapter actions are done.
            ui.postDelayed(this::maybeStartDevelopmentCapture, 1_000);
            return;
        }
        // Job VIN and adapter must match the connected vehicle, otherwise the job is paused and
        // dropped.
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
        // DevelopmentCaptureClient.begin() gates the start; a refusal leaves the job dropped
        // without a scan.
        if (!DevelopmentCaptureClient.begin()) return;
        developmentScanRunning = true;
        actionPending = true;
        developmentJob = null;

        stopRecording();
        controls();
        int token = operation;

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
            // The upload checks the token, connection and open link to detect cancellation; status
            // messages go to the UI.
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
                // The export file name is saved so exportDevelopmentCapture can find it later.
                developmentExport = upload.file;
                getPreferences(MODE_PRIVATE)
                        .edit()
                        .putString("development_export", upload.file.getName())
                        .apply();

                if (upload.cancelled()) {
                    throw new IOException("Auftrag nicht mehr aktiv.");
                }
                // The timing wrapper goes back to diagnostic mode before the scan.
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
                // A failed scan closes the link; the finally block then disconnects.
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
                DevelopmentCaptureClient.finished();
                ElmDevelopmentScan.Result finished = result;
                ui.post(() -> {
                    // The running flag is cleared even for an old session; the rest runs only for
                    // the same session.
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
        // During a scan the first option cancels it (by disconnecting); otherwise it opens the
        // backend page.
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
        // Only a saved name of the accepted form can be exported.
        if (!name.matches(DEVELOPMENT_EXPORT_PATTERN)) {
            setStatus(gray, "Noch kein Entwicklungsbericht gespeichert.");
            return;
        }
        developmentExport = new File(getFilesDir(), name);
        if (!developmentExport.isFile()) {
            setStatus(gray, "Entwicklungsbericht nicht vorhanden.");
            return;
        }
        startActivityForResult(
                new android.content.Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/x-ndjson")
                        .putExtra(Intent.EXTRA_TITLE, name),
                REQUEST_DEVELOPMENT_EXPORT
        );
    }

    @Override
    protected void onActivityResult(int request, int result, android.content.Intent data) {
        super.onActivityResult(request, result, data);
        // Results are matched by request code: battery exemption, Bluetooth enable, or one of the
        // two exports.
        if (request == REQUEST_STANDBY_BATTERY) {
            finishStandbySetup();
        } else if (request == REQUEST_BLUETOOTH_ENABLE) {
            if (result == RESULT_OK) ui.post(this::search);
            else {
                setStatus(red, "Bluetooth wurde nicht eingeschaltet. Ohne Bluetooth bitte WLAN wählen.");
                uploadDiscoveryFailure("Bluetooth wurde nicht eingeschaltet.");
            }
        } else {
            // The development export is only copied while allowed; recording exports use
            // recordFile.
            File source = request == REQUEST_DEVELOPMENT_EXPORT && developmentAllowed
                    ? developmentExport
                    : request == REQUEST_RECORDING_EXPORT ? recordFile : null;
            if (result == RESULT_OK && data != null
                    && data.getData() != null && source != null) {
                // The file is copied in 8 KiB blocks to the chosen document; a failure keeps the
                // local file.
                try (InputStream input = new FileInputStream(source);
                     OutputStream output = getContentResolver().openOutputStream(data.getData())) {
                    if (output == null) throw new java.io.IOException();
                    byte[] buffer = new byte[8 * 1024];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        output.write(buffer, 0, read);
                    }
                    status.setText(request == REQUEST_DEVELOPMENT_EXPORT
                            ? "Entwicklungsdaten exportiert."
                            : "Aufzeichnung exportiert.");
                } catch (java.io.IOException ignored) {
                    status.setText("Export fehlgeschlagen. Die Aufzeichnung bleibt in der App gespeichert.");
                }
            }
        }
    }

    private void cancel() {
        // Logs an abort when a search or connection was running.
        boolean active = busy || discovery != null;
        if (active) {
            logEvent("App-Lifecycle · laufende Adaptersuche oder Verbindung beim Schließen abgebrochen");
        }
        // A queued fault read is dropped.
        pendingFaultRead = false;
        disconnect("Getrennt", false);
    }

    private void disconnect(String message, boolean connectionFailure) {
        // Only a connection that was established sends a disconnected event.
        boolean establishedConnection = liveConnected;
        liveConnected = false;
        vehicleVoltage.reset();
        refreshConnectedVoltage();
        ObdConnectionKeepAliveService.stop(this);
        stopConnectionHeartbeat();
        // Command polling continues while resumed.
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
        // Raising the counter invalidates every pending task, timeout and retry of the old
        // session.
        ++operation;
        liveConnected = false;
        busy = false;
        actionPending = false;
        periodicFaultScanInFlight = false;
        lastFaultScanAt = 0L;
        liveTiming = null;
        // Closes the link, discovery and pairing, stops recording and clears fault and live state.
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
        // UI updates only once the views exist.
        if (status != null) {
            controls();
            radar.setConnected(false);
            screenTitle.setText(connectionFailure ? "Verbindung fehlgeschlagen" : "Adapter getrennt");
            searchPrompt.setText("Zum erneuten Suchen den Bluetooth-Kreis antippen.");
            setStatus(connectionFailure ? red : gray, message);
            faultResult.setText("");
            // Last readings stay visible after a disconnect.
            updated.setText(readings.isEmpty()
                    ? "Keine Verbindung"
                    : "Letzte Werte · Verbindung getrennt");
            catalogSummary.setText(SuiteMeasurements.VALUES.length
                    + " dekodierte EOBD-Werte aus dem RG-Suite-Katalog. "
                    + "Letzte Werte bleiben bis zur nächsten Verbindung sichtbar.");
            renderGauges();
        }
        // Connection failures retry the search unless searching was stopped.
        if (connectionFailure && !searchStopped) retrySearchOrAsk();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Extracts the UUID from paths ending in /customer-app/<uuid>/diagnostics and lowercases it;
     * other paths give null.
     */
    private static String customerAccessId(String url) {
        if (url == null) return null;
        String path = Uri.parse(url).getPath();
        if (path == null) return null;
        Matcher match = Pattern
                .compile("/customer-app/([0-9a-fA-F-]{36})/diagnostics$")
                .matcher(path);
        return match.find() ? match.group(1).toLowerCase(Locale.ROOT) : null;
    }

    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        // Cancels any connection before shutting down all executors and clearing all UI callbacks.
        cancel();
        worker.shutdownNow();
        heartbeatWorker.shutdownNow();
        accessWorker.shutdownNow();
        updateCheckWorker.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
