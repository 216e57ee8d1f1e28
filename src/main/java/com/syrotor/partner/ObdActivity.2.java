package com.syrotor.partner;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.util.List;
import java.util.Set;

public final class ObdActivity extends NativeScreen {
    private static final String RECORDING = "recording";
    private static final String GAUGE_ORDER = "gauge_order";
    private static final String GAUGE_EXTREMA = "gauge_extrema";
    private static final String SELECTED_MEASUREMENTS = "selected_measurements";
    private static final String SELECTION_PROFILE_VERSION = "selection_profile_version";
    private static final int SELECTION_PROFILE = 2;
    private static final String CLOUD_BASE = "https://files.portal.example";
    private final ObdLaunchMode launchMode;

    private TextView bleStep;
    private TextView classicStep;
    private TextView wifiStep;
    private TextView protocolStep;
    private TextView status;
    private LinearLayout searchPanel;
    private Button connectButton;
    private Button liveDataButton;
    private Button diagnosisTab;
    private Button liveTab;
    private Button activityTab;
    private LinearLayout diagnosticsPanel;
    private LinearLayout activityPanel;
    private Button detailedReadButton;
    private TextView activityConsole;
    private Button readButton;
    private Button clearButton;
    private Button saveButton;
    private TextView faultResult;
    private LinearLayout extra;
    private LinearLayout livePanel;
    private TextView updated;
    private TextView catalogSummary;
    private GaugeToolbar pageNavigation;
    private ImageView gaugeLogo;
    private TextView pageStatus;
    private ImageButton previousPage;
    private ImageButton nextPage;
    private ImageButton measurementButton;
    private ImageButton gaugeOptionsButton;
    private ImageButton fullscreenButton;
    private boolean gaugeFullscreen;
    private LinearLayout gaugeGrid;
    private LinearLayout extendedMeasurementsPanel;
    private TextView extendedResult;
    private File recordFile;
    private int gray;
    private int yellow;
    private int green;
    private final SecretTapGate developmentTaps = new SecretTapGate();
    private DevelopmentCaptureClient.Job developmentJob;
    private volatile boolean developmentAllowed;
    private volatile String gaugeOrder;
    private boolean showExtrema;
    private volatile Set<Integer> selectedPids;
    private boolean hasStoredMeasurementSelection;
    private DtcCatalog dtcCatalog;
    private Button addVehicleButton;
    private TextView portalUploadStatus;
    private TextView connectedStatus;
    private TextView connectedDetails;
    private TextView connectedVoltage;
    private TextView connectedVehicle;
    private LinearLayout foundAdapters;
    private Button disconnectButton;
    private LinearLayout connectedHeader;
    private AdapterRadarView radar;
    private TextView searchPrompt;
    private TextView configurationMessage;
    private LinearLayout screenRoot;
    private TextView screenTitle;
    private String returnUrl;
    private String customerAccessId;
    private long lastAccessVerifiedAt;
    private volatile String obdTier;
    private String remoteCommandId;
    private String remoteCommandType;
    private String remoteExpectedVin;
    private long remoteCommandExpiresAt;
    private volatile boolean remoteLiveEnabled;
    private volatile Set<Integer> remoteSelectedPids;
    private boolean searchStopped;
    private LinearLayout tabBar;
    private boolean gaugeConfiguration;
    private OnBackInvokedCallback backCallback;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LoggerTelemetry.flush(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = this::handleBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
        returnUrl = getIntent().getStringExtra("return_url");
        if (getIntent().getBooleanExtra("auto_connect", false)
                || getIntent().getBooleanExtra("silent_auto_connect", false)) {
            launchMode.automatic();
        }
        gaugeConfiguration = getIntent().getBooleanExtra("gauge_configure", false);
        if (gaugeConfiguration) { launchMode.manual(); searchStopped = true; }
        remoteCommandId = getIntent().getStringExtra("command_id");
        remoteCommandType = commandType(getIntent().getStringExtra("command_type"));
        remoteExpectedVin = getIntent().getStringExtra("expected_vin");
        remoteCommandExpiresAt = commandExpiry(
                getIntent().getStringExtra("expires_at"));
        if (remoteCommandId != null
                && !remoteCommandId.matches("(?i)[0-9a-f-]{36}")) remoteCommandId = null;
        if (returnUrl != null && PortalLinkPolicy.diagnosticsReturn(CLOUD_BASE, returnUrl + "/connect") == null) {
            finish();
            return;
        }
        customerAccessId = customerAccessId(returnUrl);
        remoteLiveEnabled = livePreference(customerAccessId);
        dtcCatalog = new DtcCatalog(this);
        gray = white & 0x00FFFFFF | 0x9E000000;
        yellow = getColor(R.color.portal_warning);
        green = getColor(R.color.portal_success);
        final SharedPreferences stored = getPreferences(MODE_PRIVATE);
        gaugeOrder = stored.getString(GAUGE_ORDER, "");
        showExtrema = stored.getBoolean(GAUGE_EXTREMA, true);
        String storedSelection = stored.getString(SELECTED_MEASUREMENTS, "");
        int storedProfile = stored.getInt(SELECTION_PROFILE_VERSION, 0);
        if (storedProfile < SELECTION_PROFILE
                && MeasurementPages.decode(storedSelection).size()
                > MeasurementPages.DEFAULT_PIDS.size()) {
            storedSelection = MeasurementPages.encode(MeasurementPages.DEFAULT_PIDS);
            stored.edit().putString(SELECTED_MEASUREMENTS, storedSelection)
                    .putInt(SELECTION_PROFILE_VERSION, SELECTION_PROFILE).apply();
        } else if (storedProfile < SELECTION_PROFILE) {
            stored.edit().putInt(SELECTION_PROFILE_VERSION, SELECTION_PROFILE).apply();
        }
        hasStoredMeasurementSelection
                = storedSelection != null && !storedSelection.isBlank();
        selectedPids = Set.copyOf(MeasurementPages.decode(storedSelection));
        remoteSelectedPids = remoteSelection(customerAccessId);
        if ("start_live_values".equals(remoteCommandType)) {
            applyRemoteSelection(getIntent().getStringExtra("selected_pids"));
            setRemoteLiveEnabled(true);
        }
        ImageView brand = brandLogo();
        content.addView(brand, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(70)));
        brand.setOnClickListener(view -> { if (developmentTaps.tap(
                developmentAllowed, SystemClock.elapsedRealtime())) showDevelopmentMenu(); });
        final String capture = getIntent().getStringExtra("rg_development_capture");
        if (capture != null) try {
            developmentJob = DevelopmentCaptureClient.parse(capture);
        } catch (Exception ignored) {}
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
        renderGauges();
        content = shell;

        String saved = getPreferences(MODE_PRIVATE).getString(RECORDING, "");
        if (saved.matches("rg-log-[0-9]+\\.csv")) recordFile = new File(getFilesDir(), saved);
        controls();
        setStatus(gray, "OBD-Freigabe wird geprüft …");

        final String authorized = getIntent().getStringExtra("verified_obd_tier");
        if (launchMode.background()) {
            shell.setVisibility(View.INVISIBLE);
        }
        returnToPortalInBackground();
        if (!gaugeConfiguration && ("obd".equals(authorized) || "pro".equals(authorized))) {
            obdTier = authorized;
            lastAccessVerifiedAt = System.currentTimeMillis();
            connectAfterUpdateCheck(() -> startWithStandbySetup(this::search));
        } else {
            verifyObdAccess();
        }
    }

}
