package com.syrotor.partner;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class ObdActivity extends NativeScreen {
    private interface Open {
        void connect(ObdConnection connection) throws Exception;
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Deque<AdapterDiscovery.Candidate> adapterFallbacks = new ArrayDeque<>();
    private final Set<String> quicklyProbedAdapters = new HashSet<>();
    private volatile ObdConnection connection;
    private AdapterDiscovery discovery;
    private AdapterDiscovery.Candidate activeBluetoothCandidate;
    private BroadcastReceiver pairing;
    private AdapterRadarView radar;
    private volatile ElmLive.Session session;
    private volatile int operation;
    private volatile boolean busy;
    private int yellow;

    /**
     * BLE candidates and already bonded classic devices connect directly. Only an unbonded classic
     * device goes through system pairing first.
     */
    private void pairAndConnect(AdapterDiscovery.Candidate candidate) {
        if (candidate.ble() || candidate.device().getBondState() == BluetoothDevice.BOND_BONDED) {
            openBluetooth(candidate);
            return;
        }
        setStatus(yellow, "Kopplung mit " + AdapterNames.compact(candidate.device().getName()) + " bestätigen …");
        // busy stays set while the pairing dialog is open, so wifi() and other busy-guarded
        // actions are ignored until the bond completes or fails.
        busy = true;
        controls();
        pairing = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Bond broadcasts for other devices are dropped. BOND_BONDING is ignored, so only
                // the final bonded or none state ends the wait.
                if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) return;
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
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
        // The overload that takes receiver flags exists from API 33 on. The bond broadcast is sent
        // by the system, so the receiver is registered as exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(pairing, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(pairing, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }
        // When createBond returns false, no broadcast will follow, so the operation is torn down
        // at once and no timeout is armed.
        if (!candidate.device().createBond()) disconnect("Kopplung konnte nicht gestartet werden.", true);
        else {
            // The pairing timeout fires after 45000 ms. It acts only if no newer operation has
            // started and the receiver is still registered, so a finished or cancelled pairing is
            // left alone.
            int token = operation;
            ui.postDelayed(() -> {
                if (token == operation && pairing != null) disconnect("Kopplung nicht abgeschlossen. Erneut verbinden.", true);
            }, 45000);
        }
    }

    /**
     * Safe to call twice: the null check keeps unregisterReceiver from running on an already
     * removed receiver.
     */
    private void stopPairing() {
        if (pairing != null) {
            unregisterReceiver(pairing);
            pairing = null;
        }
    }

    private void openBluetooth(AdapterDiscovery.Candidate candidate) {
        activeBluetoothCandidate = candidate;
        // The key includes the transport, so the same address over BLE and over classic counts as
        // two adapters.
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
                    // The chosen adapter is written to both the shared "rg_logger" preferences and
                    // this activity's own preferences, and only after a successful connection.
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
                    // The 1–5 digit regex runs first, so parseInt cannot throw or overflow. At
                    // most 99999 reaches the range check.
                    if (!ElmProtocol.privateAddress(ip) || !number.matches("[0-9]{1,5}")
                            || Integer.parseInt(number) < 1 || Integer.parseInt(number) > 65535) {
                        setStatus(red, "Adapter-IP und Port prüfen.");
                        return;
                    }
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
        // There are at most two attempts. The token is checked before each one, including the one
        // after the 2500 ms pause, so a cancelled operation never reopens the transport.
        for (int attempt = 1; attempt <= 2; attempt++) {
            if (token != operation) throw new IOException("Abgebrochen");
            ObdConnection client = new ObdConnection(this::logEvent);
            // The field always holds the client currently being opened, so a concurrent disconnect
            // closes the live socket rather than a stale one.
            connection = client;
            try {
                long openStarted = System.nanoTime();
                opener.connect(client);
                logDiagnosticEvent("Adaptertransport · geöffnet in " + ((System.nanoTime() - openStarted) / 1_000_000L) + " ms");
                ui.post(() -> {
                    if (token == operation) radar.setAdapterConnected();
                });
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
                    // Telemetry is stopped whether protocol negotiation returns or throws.
                    protocolTelemetry.stop();
                }
            } catch (Exception failure) {
                // Every failed client is closed before the exception is rethrown or the attempt is
                // retried.
                client.close();
                // A failed quick vehicle probe is never retried here, so the caller can move on to
                // the next adapter.
                if (failure instanceof ElmProtocol.QuickVehicleProbeFailedException) throw failure;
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
        // A null message becomes empty and counts as not recoverable. Locale.ROOT keeps the
        // lowercasing independent of the device language.
        String message = Objects.toString(failure.getMessage(), "").toLowerCase(Locale.ROOT);
        return message.contains("socket") || message.contains("read failed") || message.contains("unterbrochen")
                || message.contains("closed") || message.contains("vollständige antwort");
    }
}
