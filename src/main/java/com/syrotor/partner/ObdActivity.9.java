package com.syrotor.partner;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ObdActivity extends NativeScreen {
    private static final int REQUEST_BLUETOOTH = 37;
    private static final int REQUEST_NOTIFICATIONS = 39;

    private final ObdLaunchMode launchMode;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService updateCheckWorker = Executors.newSingleThreadExecutor();
    private final Deque<String> activityEvents = new ArrayDeque<>();
    private final ConcurrentLinkedDeque<String> telemetryEvents = new ConcurrentLinkedDeque<>();
    private final Deque<AdapterDiscovery.Candidate> adapterFallbacks = new ArrayDeque<>();
    private final Set<String> quicklyProbedAdapters = new HashSet<>();
    private volatile int operation;
    private Runnable permissionAction;
    private Runnable standbyContinuation;
    private boolean quickReconnectTried;
    private boolean updateCheckPending;
    private int searchAttempts;
    private boolean searchStopped;
    private long searchStartedAt;
    private TextView activityConsole;
    private boolean administratorActivity;
    private TextView bleStep;
    private volatile boolean busy;
    private TextView classicStep;
    private int cockpitPage;
    private Button connectButton;
    private TextView connectedStatus;
    private String customerAccessId;
    private AdapterDiscovery discovery;
    private LinearLayout foundAdapters;
    private boolean gaugeConfiguration;
    private boolean gaugeConfigurationVerified;
    private volatile int gaugePage;
    private int gray;
    private int green;
    private boolean hasStoredMeasurementSelection;
    private volatile boolean liveConnected;
    private TextView protocolStep;
    private AdapterRadarView radar;
    private String remoteCommandId;
    private TextView screenTitle;
    private TextView searchPrompt;
    private volatile Set<Integer> selectedPids;
    private volatile ElmLive.Session session;
    private boolean singleCockpitPageHint;
    private TextView status;
    private TextView wifiStep;
    private int yellow;
    private volatile String obdTier;

    private int iconFor(int pid) {
        return switch (pid) {
            case 0x0C, 0x0D -> R.drawable.ic_obd_speed;
            case 0x05, 0x0F, 0x46, 0x5C -> R.drawable.ic_obd_temperature;
            case 0x10 -> R.drawable.ic_obd_air;
            case 0x04, 0x62, 0x63, 0x8E -> R.drawable.ic_obd_engine;
            case 0x42 -> R.drawable.ic_obd_battery;
            // PIDs not listed get the generic activity icon.
            default -> R.drawable.ic_obd_activity;
        };
    }

    private void selectMeasurements() {
        if (!gaugeEditingAllowed()) return;
        // In configuration mode, editing waits until the configuration has been verified.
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
                    // selectedPids is volatile and read from other threads, so it is replaced by
                    // an immutable copy rather than changed in place.
                    selectedPids = Set.copyOf(chosen);
                    // Pages restart at 0, so a page index from a longer selection never points
                    // past the new pages.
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
        if (status != null) {
            status.setText("●  " + message);
            status.setTextColor(color);
        }
        // The connected label is refreshed only while a live connection exists. It is never reset
        // here.
        if (connectedStatus != null && liveConnected) {
            connectedStatus.setText("●  Verbunden");
            connectedStatus.setTextColor(green);
        }
        logEvent(message);
    }

    /**
     * This can be called from any thread. The telemetry deque is concurrent, and the on-screen
     * deque is only touched on the main thread.
     */
    private void logEvent(String event) {
        logDiagnosticEvent(event);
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
        telemetryEvents.addLast(LoggerTelemetry.safe(event));
        while (telemetryEvents.size() > 80) telemetryEvents.pollFirst();
    }

    private void restartSearch() {
        searchAttempts = 0;
        searchStopped = false;
        quickReconnectTried = true;
        connectAfterUpdateCheck(this::search);
    }

    private void connectAfterUpdateCheck(Runnable next) {
        // The extra is removed, so it skips the update check only once. Any later restart runs the
        // check again.
        if (getIntent().getBooleanExtra("update_checked", false)) {
            getIntent().removeExtra("update_checked");
            next.run();
            return;
        }
        // This prevents two checks from running at once. Once the worker is shut down, next is
        // dropped and nothing follows.
        if (updateCheckPending || updateCheckWorker.isShutdown()) return;
        updateCheckPending = true;
        setStatus(yellow, "App-Version wird geprüft …");
        updateCheckWorker.execute(() -> {
            AppUpdateCatalog.Release newer = null;
            try {
                newer = AppUpdateCatalog.newerRelease();
            } catch (Exception ignored) {
                // Ein Update-Server darf die eigene Fahrzeugverbindung nicht blockieren.
            }
            AppUpdateCatalog.Release release = newer;
            ui.post(() -> {
                // The pending flag is cleared before the lifecycle checks, so a later call can
                // start a new check even when this result is discarded.
                updateCheckPending = false;
                if (isFinishing() || isDestroyed() || liveConnected) return;
                if (release == null) {
                    next.run();
                    return;
                }
                // A background launch cannot show the prompt, so the search is stopped with a
                // message instead.
                if (launchMode.background()) {
                    stopBackgroundSearch("App-Update erforderlich. Bitte über die Hauptseite aktualisieren.");
                    return;
                }
                Intent prompt = new Intent(this, AppUpdatePromptActivity.class);
                prompt.putExtra("version_name", release.name());
                startActivity(prompt);
                // The prompt replaces this screen, and the pending connection step is never run.
                finish();
            });
        });
    }

    private void startWithStandbySetup(Runnable next) {
        if (launchMode.background()
                || getPreferences(MODE_PRIVATE).getBoolean("standby_setup_seen", false)) {
            next.run();
            return;
        }
        // The continuation is kept until setup finishes, through either button or either system
        // screen.
        standbyContinuation = next;
        new AlertDialog.Builder(this)
                .setTitle("OBD-Verbindung im Standby")
                .setMessage("Damit die Fahrzeugverbindung und Fehlerprüfung bei gesperrtem Bildschirm "
                        + "weiterlaufen, benötigt die App Benachrichtigungen und eine Freigabe "
                        + "für den Hintergrundbetrieb. Android fragt diese einmalig ab. "
                        + "Während der Verbindung erscheint eine dauerhafte OBD-Benachrichtigung.")
                .setPositiveButton("Freigaben prüfen", (dialog, which) -> {
                    // The seen flag is written by both buttons, so the dialog appears at most
                    // once, whatever the answer. Setting it early also covers a process kill
                    // halfway through.
                    getPreferences(MODE_PRIVATE)
                            .edit()
                            .putBoolean("standby_setup_seen", true)
                            .apply();
                    // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions
                    // go straight to the battery exemption.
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
        // If there is no PowerManager or the exemption is already held, setup completes at once.
        if (power == null || power.isIgnoringBatteryOptimizations(getPackageName())) {
            finishStandbySetup();
            return;
        }
        try {
            Intent request = new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(request, 40);
        } catch (RuntimeException ignored) {
            finishStandbySetup();
        }
    }

    private void finishStandbySetup() {
        // It is cleared before running, so the continuation runs at most once even if several
        // paths end setup.
        Runnable next = standbyContinuation;
        standbyContinuation = null;
        if (next != null && !isFinishing() && !isDestroyed()) next.run();
    }

    private void search() {
        if (gaugeConfiguration || busy || searchStopped || "none".equals(obdTier)) return;
        // Any earlier scan is closed so that two discoveries never report into this screen at
        // once.
        if (discovery != null) {
            discovery.close();
            discovery = null;
        }
        adapterFallbacks.clear();
        quicklyProbedAdapters.clear();
        foundAdapters.removeAllViews();
        // The start time and telemetry are reset here, so a failure upload covers only this
        // search.
        searchStartedAt = System.currentTimeMillis();
        telemetryEvents.clear();
        logEvent("Adaptersuche gestartet");
        List<String> permissions = new ArrayList<>();
        // From API 31 Bluetooth needs CONNECT and SCAN. Older versions need fine location to scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(android.Manifest.permission.BLUETOOTH_CONNECT);
            permissions.add(android.Manifest.permission.BLUETOOTH_SCAN);
        } else {
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Only permissions that are still missing are requested.
        permissions.removeIf(permission -> checkSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED);
        if (!permissions.isEmpty()) {
            // A background launch cannot show a permission dialog, so it stops and tells the user.
            if (launchMode.background()) {
                stopBackgroundSearch("Bluetooth-Freigabe fehlt. Über Adapter verbinden einrichten.");
                return;
            }
            // After the permission dialog, search is re-entered from the start, including the
            // Bluetooth checks.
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

        // Only searches that reach the scan are counted. Returns for missing permissions or
        // Bluetooth being off do not use up one of the five attempts.
        searchAttempts++;
        if (!"none".equals(obdTier)) {
            LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "attempting",
                    "bluetooth_classic", null, null, customerAccessId, null,
                    0L, 0L, List.of(), List.of(), null, List.of(), null);
        }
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
        // Fast reconnect is offered only on the first search of this screen. restartSearch marks
        // it as tried, so manual restarts do a full scan.
        boolean fastReconnect = !quickReconnectTried;
        quickReconnectTried = true;
        discovery = new AdapterDiscovery(this, bluetoothAdapter, fastReconnect, !administratorActivity, new AdapterDiscovery.Listener() {
            @Override public void selected(AdapterDiscovery.Candidate candidate,
                                           List<AdapterDiscovery.Candidate> fallbacks) {
                // Pairing needs the user, so a background run only connects to adapters that are
                // already bonded.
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
                // discovery is cleared after reading reachability and signal from it above. From
                // here on, connectCandidate connects directly instead of forwarding to the
                // finished discovery.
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
                // The reference is dropped only if discovery has closed itself. A scan that is
                // still open stays selectable.
                if (discovery != null && discovery.isClosed()) discovery = null;
                radar.setRunning(false);
                classicStep.setText("●   Bluetooth Classic                    Geprüft");
                bleStep.setText("●   Bluetooth LE                         Geprüft");
                controls();
                setStatus(gray, message);
            }

            @Override public void noAdapter() {
                if (!launchMode.background())
                    uploadDiscoveryFailure("Kein erreichbarer OBD-Adapter gefunden.");
                retrySearchOrAsk();
            }

            @Override public void wifi() {
                discovery = null;
                controls();
                ObdActivity.this.wifi();
            }

            // In the foreground nothing happens here. The user picks from the listed rows.
            @Override public void choiceRequired() {
                if (launchMode.background()) {
                    stopBackgroundSearch("Mehrere OBD-Adapter gefunden. Bitte über Adapter verbinden auswählen.");
                }
            }
        });
        discovery.start();
    }

    private void stopBackgroundSearch(String message) {
        ObdConnectionKeepAliveService.stop(this);
        // searchStopped makes any pending retry and any new search() call do nothing until
        // restartSearch clears it.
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
        if (searchStopped || isFinishing() || isDestroyed() || "none".equals(obdTier)) return;
        if (searchAttempts < 5) {
            // The token taken here must still match operation when the delayed retry fires, so a
            // retry queued before any later change to operation does nothing. A stop or a live
            // connection during the 1.5 s wait also cancels it.
            int token = operation;
            // searchAttempts already counts the search that just failed, so after the first
            // failure it reads 1 and the message shows "Suche 2 von 5".
            setStatus(gray, "Adapter nicht gefunden · Suche " + (searchAttempts + 1) + " von 5 startet …");
            ui.postDelayed(() -> {
                if (token == operation && !searchStopped && !liveConnected) search();
            }, 1500L);
            return;
        }
        // This point is reached only after the fifth failed counted search.
        searchStopped = true;
        radar.setRunning(false);
        controls();
        setStatus(gray, "Nach fünf Suchen kein Adapter erreichbar.");
        // In the background no dialog can be shown, so the keep-alive service is stopped and the
        // failure is only reported.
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
        LoggerTelemetry.upload(this, UUID.randomUUID().toString(), "failed",
                "bluetooth_classic", null, null, customerAccessId, null,
                searchStartedAt > 0L ? System.currentTimeMillis() - searchStartedAt : 0L,
                0L, List.of(), List.copyOf(telemetryEvents), null, List.of(), error,
                remoteCommandId);
    }

    private void requestBluetoothEnable() {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 38);
    }

    private void addFoundAdapter(AdapterDiscovery.Candidate candidate, String label) {
        // Address plus transport is the row key, so the same device seen over Classic and BLE gets
        // two rows. Repeat reports only update the label.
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
        cardBackground.setColor(0xFF0D0D0D);
        cardBackground.setStroke(dp(1), 0xFF444444);
        cardBackground.setCornerRadius(0);
        card.setBackground(cardBackground);
        TextView foundText = new TextView(this);
        foundText.setText("⌁   " + label);
        foundText.setTextColor(white);
        foundText.setTextSize(15);
        card.addView(foundText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button choose = compactButton("Verbinden", () -> connectCandidate(candidate));
        // addView throws if the button already has a parent, so it is detached first.
        if (choose.getParent() instanceof ViewGroup parent) parent.removeView(choose);
        card.addView(choose, new LinearLayout.LayoutParams(dp(108), dp(44)));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(4), 0, dp(4));
        foundAdapters.addView(card, lp);
    }

    private void connectCandidate(AdapterDiscovery.Candidate candidate) {
        if (busy || liveConnected) return;
        // While a scan runs, the choice goes to discovery, which reports back through selected().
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
        // The notification result is not inspected. Setup moves on to the battery step whether or
        // not it was granted.
        if (request == REQUEST_NOTIFICATIONS) {
            requestStandbyBatteryExemption();
            return;
        }
        if (request != REQUEST_BLUETOOTH) return;
        Runnable next = permissionAction;
        // The stored action is cleared before checking, so a denial drops it. The next search
        // re-requests.
        permissionAction = null;
        // An empty result array means the request was interrupted and is treated as a denial.
        // Every permission must be granted.
        if (results.length > 0 && Arrays.stream(results).allMatch(result -> result == PackageManager.PERMISSION_GRANTED)) {
            if (next != null) next.run();
        } else {
            setStatus(red, "Bluetooth-Berechtigung fehlt. Erneut verbinden, um sie zu erlauben.");
            uploadDiscoveryFailure("Bluetooth-Berechtigung verweigert.");
        }
    }

}
