package com.syrotor.partner;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class ObdActivity extends NativeScreen {
    private static final int CARD = 0xFF0D0D0D;
    private static final int BORDER = 0xFF4A4A4A;

    private LinearLayout activityPanel;
    private Button activityTab;
    private String adapterLabel;
    private Button addVehicleButton;
    private boolean administratorActivity;
    private int cockpitPage;
    private boolean cockpitPaged;
    private String connectedAdapterAddress;
    private Integer connectedProtocol;
    private String connectedTransport;
    private TextView connectedVehicle;
    private String connectedVehicleName;
    private String connectedVin;
    private String customerAccessId;
    private Button diagnosisTab;
    private LinearLayout diagnosticsPanel;
    private boolean gaugeConfiguration;
    private boolean gaugeConfigurationVerified;
    private boolean gaugeFullscreen;
    private LinearLayout gaugeGrid;
    private volatile int gaugePage;
    private int gray;
    private volatile String lastLiveOptimizationSummary;
    private volatile String lastLiveRateSummary;
    private long lastLiveUploadAt;
    private volatile boolean liveConnected;
    private LinearLayout livePanel;
    private long liveRateRequestMsTotal;
    private long liveRateRequests;
    private long liveRateSlowestMs;
    private long liveRateStartedAt;
    private long liveRateValues;
    private boolean liveScreen;
    private Button liveTab;
    private String remoteCommandId, remoteCommandType;
    private volatile boolean remoteLiveEnabled;
    private final GaugeHistory gaugeHistory = new GaugeHistory();
    private final Map<Integer, Double> liveNumbers = new ConcurrentHashMap<>();
    private final Map<Integer, Long> liveReadAt = new ConcurrentHashMap<>();
    private final ConcurrentLinkedDeque<String> telemetryEvents = new ConcurrentLinkedDeque<>();
    private List<String> connectedDtcs;
    private Set<Integer> connectedPids;
    private volatile Set<Integer> remoteSelectedPids;
    private volatile String obdTier;
    private int cockpitPages;
    private final ObdLaunchMode launchMode;

    private boolean singleCockpitPageHint;

    private void acknowledgeRemoteCommand(String detail) {
        logEvent(detail);
        String id = remoteCommandId;
        // The id is read before the fields are cleared, so this upload still carries the command
        // being acknowledged. The byte counters are sent as 0, and a null transport is reported as
        // "bluetooth_classic". The event list is sent as a copy taken at this moment.
        LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "connected", connectedTransport == null ? "bluetooth_classic" : connectedTransport, adapterLabel, connectedAdapterAddress, customerAccessId, connectedProtocol, 0L, 0L, connectedPids, List.copyOf(telemetryEvents), connectedVin, connectedDtcs, null, id);
        // Clearing after the upload means later uploads no longer carry this command id.
        remoteCommandId = null;
        remoteCommandType = null;
    }

    private void setRemoteLiveEnabled(boolean active) {
        remoteLiveEnabled = active;
        // The flag is stored under a per-customer key only when an access id exists; otherwise it
        // lives only in memory for this screen.
        if (customerAccessId != null) getSharedPreferences("rg_app", MODE_PRIVATE).edit().putBoolean("remote_live_" + customerAccessId, active).apply();
    }

    private Set<Integer> remoteSelection(String id) {
        // Without an access id the stored selection is not consulted and the default PIDs apply.
        if (id == null) return MeasurementPages.DEFAULT_PIDS;
        String raw = getSharedPreferences("rg_app", MODE_PRIVATE).getString("remote_pids_" + id, "");
        return Set.copyOf(MeasurementPages.decode(raw));
    }

    private void applyRemoteSelection(String raw) {
        var next = Set.copyOf(MeasurementPages.decode(raw));
        // A selection that is empty or has more than 12 PIDs is ignored, and the previous
        // selection stays in effect.
        if (next.isEmpty() || next.size() > 12) return;
        // Readings, history and rate statistics are reset only when the PID set actually changes,
        // so numbers from the old selection do not mix with the new one. A null current selection
        // never equals the new set, so the first apply always resets.
        if (!next.equals(remoteSelectedPids)) {
            liveNumbers.clear();
            gaugeHistory.clear();
            liveReadAt.clear();
            lastLiveUploadAt = 0;
            // Chained assignment; each long field gets 0.
            liveRateRequestMsTotal = liveRateSlowestMs = liveRateRequests = liveRateValues = liveRateStartedAt = 0;
            lastLiveRateSummary = lastLiveOptimizationSummary = null;
        }
        remoteSelectedPids = next;
        if (customerAccessId != null) getSharedPreferences("rg_app", MODE_PRIVATE).edit().putString("remote_pids_" + customerAccessId, MeasurementPages.encode(next)).apply();
    }

    private boolean livePreference(String id) {
        return id != null && getSharedPreferences("rg_app", MODE_PRIVATE).getBoolean("remote_live_" + id, false);
    }

    private static String commandType(String value) {
        // String.matches needs the whole value to match, so only these four exact command names
        // pass; anything else, including null, yields null.
        return value != null && value.matches("read_fault_codes|start_live_values|stop_live_values|clear_fault_codes") ? value : null;
    }

    private static long commandExpiry(String value) {
        // A missing or unparsable timestamp yields 0, which is earlier than any current time.
        try { return OffsetDateTime.parse(value).toInstant().toEpochMilli(); } catch (Exception ignored) { return 0; }
    }

    private LinearLayout section() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        content.addView(box);
        return box;
    }

    private LinearLayout card() {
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
        SpannableString label = new SpannableString(title + "\n" + details);
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Button button = pageButton(label, action);
        button.setGravity(Gravity.CENTER);
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        button.setPadding(dp(12), dp(18), dp(12), dp(18));
        button.setMinHeight(dp(174));
        button.setCompoundDrawables(null, icon(iconId, red, 30), null, null);
        // The first matching state set wins, so the order matters: disabled is gray, pressed or
        // focused is white, and the empty set at the end makes red the default.
        button.setCompoundDrawableTintList(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {android.R.attr.state_focused}, new int[0]}, new int[]{0xFF777777, white, white, red}));
        button.setCompoundDrawablePadding(dp(13));
        return button;
    }

    private Drawable icon(int id, int color, int sizeDp) {
        // mutate() keeps the tint and bounds from changing other drawables loaded from the same
        // resource.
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
        // White when enabled; the empty state set gives gray for every other state.
        control.setImageTintList(new ColorStateList(new int[][]{{android.R.attr.state_enabled}, new int[0]}, new int[]{white, 0xFF666666}));
        control.setOnClickListener(view -> action.run());
        return control;
    }

    private void moveGaugePage(int delta) {
        // The cockpit and the dashboard keep separate page indexes and page counts.
        int current = cockpitPaged ? cockpitPage : gaugePage;
        int pages = cockpitPaged ? cockpitPages : dashboardPageCount(orderedDisplayMeasurements().size());
        // The target is clamped to 0..pages-1. With 3 pages, current 2 and delta +1, the target
        // stays 2 and nothing is redrawn. If pages is 0, the target is 0.
        int target = Math.max(0, Math.min(pages - 1, current + delta));
        if (target == current) {
            // When there is only one cockpit page, the hint is shown at most once per activity
            // instance.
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
        // An unverified gauge configuration never opens the live view. Otherwise a connection or a
        // configuration session is required, and the tier must be "pro".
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
        // Fullscreen is left even when the checks below return early.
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
        if (!administratorActivity || !liveConnected || !"pro".equals(obdTier)) return;
        liveScreen = false;
        diagnosticsPanel.setVisibility(View.GONE);
        livePanel.setVisibility(View.GONE);
        activityPanel.setVisibility(View.VISIBLE);
        styleTabs(activityTab);
        updateGaugeWakeLock();
    }

    private void styleTabs(Button selected) {
        // List.of rejects null elements, so all three tabs must exist before this runs.
        for (Button tab : List.of(diagnosisTab, liveTab, activityTab)) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(tab == selected ? red : 0xFF101010);
            shape.setStroke(dp(1), tab == selected ? red : 0xFF3F3F3F);
            shape.setCornerRadius(0f);
            // The ripple uses the accent color at low alpha (0x30) over the state shape.
            tab.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30FF1018), shape, null));
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        if (gaugeFullscreen) {
            setGaugeFullscreen(false);
        } else if (gaugeConfiguration) {
            // In gauge configuration the portal settings page opens. This screen finishes only
            // when no adapter is connected, so a live connection is kept.
            showPortal("https://files.portal.example/mobile-app?screen=settings");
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
        // This returns early unless the launch mode allows a portal return.
        if (!launchMode.takePortalReturn()) return;
        // The ternary binds looser than &&, so on API 31+ both BLUETOOTH_CONNECT and
        // BLUETOOTH_SCAN are required; older versions require fine location.
        boolean bluetoothReady = Build.VERSION.SDK_INT < 31
                ? checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                : checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == android.content.pm.PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        // The adapter search starts only when there is no connection and the permissions are
        // granted. The portal then gets auto_connect=1 only when not connected.
        if (!liveConnected && bluetoothReady) ObdConnectionKeepAliveService.searching(this);
        returnToApp(!liveConnected);
    }

    private void returnToApp(boolean searchNearbyAdapter) {
        showPortal("https://files.portal.example/mobile-app" + (searchNearbyAdapter ? "?auto_connect=1" : ""));
    }

    private void openOwnVehicleSuggestion() {
        String url = PortalLinkPolicy.ownVehicleSuggestion("https://files.portal.example", connectedVin);
        if (url != null) showPortal(url);
    }

    private void showPortal(String url) {
        Intent intent = new Intent(this, PartnerLauncherActivity.class);
        intent.setData(Uri.parse(url));
        // The launcher is told not to start its own auto-connect, so opening the portal from here
        // does not trigger a second connection attempt.
        intent.putExtra("suppress_auto_connect", true);
        // REORDER_TO_FRONT brings an existing launcher instance forward instead of stacking a new
        // one; together with overridePendingTransition(0, 0), the switch is not animated.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void showConnectedVehicle() {
        // A known vehicle name takes precedence over the VIN.
        if (connectedVehicleName != null && !connectedVehicleName.isBlank()) {
            connectedVehicle.setText("Fahrzeug erkannt: " + connectedVehicleName);
            addVehicleButton.setVisibility(View.GONE);
            return;
        }
        String addUrl = PortalLinkPolicy.ownVehicleSuggestion("https://files.portal.example", connectedVin);
        // A null link means the VIN cannot be offered for assignment, so the add button is hidden.
        if (addUrl != null) {
            connectedVehicle.setText("VIN erkannt: " + connectedVin + "\nNoch keinem Fahrzeug zugeordnet.");
            addVehicleButton.setVisibility(View.VISIBLE);
        } else {
            connectedVehicle.setText("Fahrzeugzuordnung offen · VIN nicht verfügbar");
            addVehicleButton.setVisibility(View.GONE);
        }
    }

    private String shortLabel(SuiteMeasurements.Value value) {
        // The keys are decimal OBD-II mode 01 PID numbers (12 is 0x0C, engine speed). Any other
        // PID falls back to the value's own name.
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
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(controlTextColors());
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(10), 0, dp(10), 0);
        // Both the TextView and the View minimum heights are zeroed; the theme's default button
        // minimum would otherwise force a taller button.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setBackground(controlBackground());
        button.setOnClickListener(view -> action.run());
        return button;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The work is posted so it runs after layout has applied the new configuration, and
        // measured positions reflect the new size.
        screenViewport.post(() -> {
            renderGauges();
            if (liveScreen) {
                if (gaugeFullscreen) {
                    screenViewport.scrollTo(0, 0);
                } else {
                    int[] gaugeLocation = new int[2], viewportLocation = new int[2];
                    gaugeGrid.getLocationInWindow(gaugeLocation);
                    screenViewport.getLocationInWindow(viewportLocation);
                    // This scrolls so the gauge grid's top meets the viewport's padded top. For
                    // example, with the grid at y=400, the viewport at y=100, padding 20 and
                    // current scroll 50, the scroll becomes 330.
                    screenViewport.scrollTo(0, screenViewport.getScrollY()
                            + gaugeLocation[1] - viewportLocation[1] - screenViewport.getPaddingTop());
                }
            }
        });
    }
}
