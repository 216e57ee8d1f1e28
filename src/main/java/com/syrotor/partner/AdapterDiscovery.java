/*
 * Finds the vehicle's OBD adapter among bonded devices, one Bluetooth Classic discovery run and a
 * short BLE scan, then connects automatically or asks the user to choose. start lists bonded
 * devices and may select the remembered adapter at once. Otherwise it registers a receiver and
 * starts Classic discovery. When discovery finishes, fails to start or runs past 18 s, startBle
 * runs a 3 s LE scan, and finishSearch then reports counts and asks AdapterSearchPolicy for a
 * choice. Each address/transport pair is tracked by the key "address:ble" or "address:bt" across
 * seen, reachable and signalStrength. Once close sets stopped, add, startBle, finishSearch and
 * select all do nothing.
 */
package com.syrotor.partner;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/** Adapter discovery with bonded, Bluetooth Classic and BLE results. */
final class AdapterDiscovery {
    /**
     * A finished search ends in selected, noAdapter or choiceRequired. A missing scan permission
     * ends with a message only. candidate may fire more than once for the same device.
     */
    interface Listener {
        void message(String value);
        default void event(String value) {}
        void candidate(Candidate candidate, String label);
        void summary(int paired, int reachable, int physical);
        void selected(Candidate candidate, List<Candidate> fallbacks);
        void noAdapter();
        default void choiceRequired() {}
        void wifi();
    }

    private final Activity activity;
    private final BluetoothAdapter adapter;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Listener listener;
    /**
     * One entry per address/transport pair, in first-seen order, capped at 50 by add. reachable
     * holds only keys seen in a live Classic or LE result during this search.
     */
    private final List<Candidate> candidates = new ArrayList<>();
    private final Set<String> seen = new HashSet<>();
    private final Set<String> reachable = new HashSet<>();
    private final Map<String, Integer> signalStrength = new HashMap<>();
    private final String rememberedAddress;
    private final boolean fastReconnect;
    private BroadcastReceiver receiver;
    private BluetoothLeScanner scanner;
    private ScanCallback scan;
    private boolean bleStarted;
    private boolean stopped;

    AdapterDiscovery(
            final Activity activity,
            final BluetoothAdapter adapter,
            final boolean fastReconnect,
            final boolean rememberedAdapterMatchesPermittedProduct,
            final Listener listener) {
        this.activity = activity;
        this.adapter = adapter;
        this.listener = listener;
        // Fast reconnect requires both the caller's flag and a remembered adapter that matches the
        // permitted product.
        this.fastReconnect = fastReconnect && rememberedAdapterMatchesPermittedProduct;
        // The remembered address comes from the rg_logger preferences and falls back to the
        // activity's own preferences. It is "" when not permitted, so no device address can match
        // it.
        final String legacy = activity.getPreferences(Activity.MODE_PRIVATE).getString("adapter_address", "");
        rememberedAddress = rememberedAdapterMatchesPermittedProduct ? activity
                .getSharedPreferences("rg_logger", Activity.MODE_PRIVATE)
                .getString("adapter_address", legacy) : "";
    }

    void start() {
        // Bonded devices are added as not currently available, so they show as "Gespeichert" and
        // do not count as reachable.
        for (final BluetoothDevice device : adapter.getBondedDevices()) {
            add(device, device.getType() == BluetoothDevice.DEVICE_TYPE_LE, false, null);
        }
        // The first bonded candidate with a likely adapter name, the remembered address and the
        // last-used transport is selected at once, skipping all discovery. The last transport is
        // read with the same preference fallback as the address.
        if (fastReconnect) {
            final boolean lastUsedBle = activity.getSharedPreferences("rg_logger", Activity.MODE_PRIVATE)
                    .getBoolean("adapter_ble", activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("adapter_ble", false));
            final Optional<Candidate> last = candidates.stream()
                    .filter(value -> value.device().getBondState() == BluetoothDevice.BOND_BONDED)
                    .filter(value -> AdapterNames.likely(value.device().getName()))
                    .filter(value -> value.device().getAddress().equals(rememberedAddress)
                            && value.ble() == lastUsedBle)
                    .findFirst();
            if (last.isPresent()) {
                listener.message("Gespeicherter OBD-Adapter wird direkt verbunden.");
                select(last.get());
                return;
            }
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A missing RSSI extra returns Short.MIN_VALUE, which is mapped to null so no
                    // signal strength is stored for that key.
                    final short signal = intent.getShortExtra(
                            BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    if (device != null) {
                        add(device, device.getType() == BluetoothDevice.DEVICE_TYPE_LE, true,
                                signal == Short.MIN_VALUE ? null : (int) signal);
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    startBle();
                }
            }
        };
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // From API 33 on, registering a receiver requires an explicit export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
        try {
            // An already-running discovery is reused. If startDiscovery returns false, the Classic
            // phase is skipped and BLE starts immediately.
            final boolean startedClassic = adapter.isDiscovering() || adapter.startDiscovery();
            listener.event(startedClassic
                    ? "Bluetooth Classic · vollständige Gerätesuche gestartet"
                    : "Bluetooth Classic · Android hat die Gerätesuche nicht gestartet");
            if (!startedClassic) {
                startBle();
                return;
            }
        } catch (final SecurityException error) {
            close();
            listener.message("Bluetooth-Suchberechtigung fehlt.");
            return;
        }
        // Backup in case ACTION_DISCOVERY_FINISHED never arrives. If BLE has already started, the
        // bleStarted guard makes this call a no-op.
        ui.postDelayed(this::startBle, 18000);
    }

    private void add(
            final BluetoothDevice device,
            final boolean ble,
            final boolean availableNow,
            final Integer rssi) {
        // After close, or once 50 candidates exist, results are ignored completely, including
        // reachability and RSSI updates.
        if (stopped || candidates.size() >= 50) {
            return;
        }
        final android.bluetooth.BluetoothClass deviceClass = device.getBluetoothClass();
        // A device class of null is passed as major class 0.
        if (!AdapterNames.visibleCandidate(
                device.getName(),
                deviceClass == null ? 0 : deviceClass.getMajorDeviceClass(),
                device.getAddress(),
                rememberedAddress)) {
            return;
        }
        // For example "AA:BB:CC:DD:EE:FF:ble". The same address can hold a separate Classic key.
        final String transportKey = device.getAddress() + (ble ? ":ble" : ":bt");
        // Reachability and RSSI are recorded before the duplicate checks, so a repeat live
        // sighting still marks the key reachable even when no new candidate is added.
        if (availableNow) {
            reachable.add(transportKey);
            if (rssi != null) {
                signalStrength.put(transportKey, rssi);
            }
        }
        // A bonded LE entry whose address already has a Classic candidate is dropped. Its LE key
        // may still have been marked reachable above.
        if (ble && device.getBondState() == BluetoothDevice.BOND_BONDED
                && candidates.stream().anyMatch(value -> !value.ble()
                && value.device().getAddress().equals(device.getAddress()))) {
            return;
        }
        // A key already seen is only reported again when live. A bonded device later found by
        // discovery gets a second "Erreichbar" row but stays a single entry in candidates.
        final boolean firstTransport = seen.add(transportKey);
        if (!firstTransport && !availableNow) {
            return;
        }
        if (firstTransport) {
            candidates.add(new Candidate(device, ble));
        }
        final String readableName = AdapterNames.compact(device.getName());
        // The label looks like "<short name> · <address suffix> · Bluetooth LE · Erreichbar ·
        // Neu".
        listener.candidate(new Candidate(device, ble), readableName
                + " · " + AdapterNames.suffix(device.getAddress())
                + (ble ? " · Bluetooth LE" : " · Bluetooth Classic")
                + (availableNow ? " · Erreichbar" : " · Gespeichert")
                + (device.getBondState() == BluetoothDevice.BOND_BONDED ? " · Gekoppelt" : " · Neu"));
    }

    private void startBle() {
        if (stopped || bleStarted) {
            return;
        }
        // Set before any early exit, so the discovery-finished broadcast and the 18 s timer
        // together start at most one LE scan.
        bleStarted = true;
        listener.event("Bluetooth LE · aktuelle Gerätesuche gestartet");
        try {
            // Classic discovery is cancelled first so the two searches do not overlap.
            adapter.cancelDiscovery();
            scanner = adapter.getBluetoothLeScanner();
        } catch (final SecurityException error) {
            finishSearch();
            return;
        }
        // With no LE scanner available, the search ends with only the results gathered so far.
        if (scanner == null) {
            finishSearch();
            return;
        }
        scan = new ScanCallback() {
            @Override
            public void onScanResult(final int callbackType, final ScanResult result) {
                // Scan callbacks are reposted to the main-looper handler, so add runs on the same
                // thread as the receiver callbacks.
                ui.post(() -> add(result.getDevice(), true, true, result.getRssi()));
            }

            @Override
            public void onScanFailed(final int errorCode) {
                // A failed scan ends the search early unless it was already closed.
                ui.post(() -> {
                    if (!stopped) {
                        finishSearch();
                    }
                });
            }
        };
        try {
            scanner.startScan(scan);
        } catch (final SecurityException error) {
            finishSearch();
            return;
        }
        // The LE scan gets a fixed 3 s window before results are evaluated.
        ui.postDelayed(this::finishSearch, 3000);
    }

    private void finishSearch() {
        if (stopped) {
            return;
        }
        // Stops the radios but leaves stopped false, so the select call below can still run.
        stopRadios();
        // Only candidates with a live sighting in this search and a likely adapter name take part
        // in the automatic choice.
        final List<Candidate> likelyCandidates = candidates.stream()
                .filter(value -> reachable.contains(value.device().getAddress()
                        + (value.ble() ? ":ble" : ":bt")))
                .filter(value -> AdapterNames.likely(value.device().getName()))
                .collect(Collectors.toList());
        // The counts use distinct addresses rather than transport keys, so one device seen on both
        // Classic and LE counts once.
        final Set<String> physical = new HashSet<>();
        likelyCandidates.forEach(value -> physical.add(value.device().getAddress()));
        final Set<String> paired = new HashSet<>();
        candidates.stream().filter(value -> value.device().getBondState() == BluetoothDevice.BOND_BONDED)
                .forEach(value -> paired.add(value.device().getAddress()));
        final Set<String> availableDevices = new HashSet<>();
        candidates.stream().filter(this::isReachable).forEach(value -> availableDevices.add(value.device().getAddress()));
        listener.summary(paired.size(), availableDevices.size(), physical.size());

        final boolean lastBle = activity.getSharedPreferences("rg_logger", Activity.MODE_PRIVATE)
                .getBoolean("adapter_ble", activity.getPreferences(Activity.MODE_PRIVATE)
                        .getBoolean("adapter_ble", false));
        final Optional<AdapterSearchPolicy.Device> automaticChoice = AdapterSearchPolicy.automatic(
                likelyCandidates.stream().map(this::snapshot).collect(Collectors.toList()),
                rememberedAddress, lastBle);
        if (automaticChoice.isPresent()) {
            final AdapterSearchPolicy.Device chosen = automaticChoice.get();
            final Candidate selectedCandidate = likelyCandidates.stream()
                    .filter(value -> value.device().getAddress().equals(chosen.address()) && value.ble() == chosen.ble())
                    .findFirst().get();
            // The message depends on whether the chosen device is already paired or still needs
            // pairing in the app.
            listener.message(chosen.paired()
                    ? "Erreichbarer OBD-Adapter wird verbunden."
                    : "OBD-Adapter gefunden. Einmalige Kopplung wird in der App gestartet.");
            select(selectedCandidate);
        } else if (physical.isEmpty()) {
            listener.message("Kein erreichbarer OBD-Adapter gefunden. "
                    + "Gespeicherte Geräte können unten manuell gewählt werden.");
            listener.noAdapter();
        } else {
            listener.message("Mehrere neue OBD-Adapter gefunden. Den gewünschten Adapter zum Koppeln antippen.");
            listener.choiceRequired();
        }
    }
    /**
     * Devices without a recorded RSSI, such as bonded entries never seen live, are given -127.
     */
    private AdapterSearchPolicy.Device snapshot(final Candidate value) {
        final String transportKey = value.device().getAddress()
                + (value.ble() ? ":ble" : ":bt");
        return new AdapterSearchPolicy.Device(
                value.device().getAddress(),
                value.ble(),
                value.device().getBondState() == BluetoothDevice.BOND_BONDED,
                isReachable(value),
                signalStrength.getOrDefault(transportKey, -127));
    }

    /**
     * Used only to sort the fallback list, highest score first.
     */
    private int preferenceScore(final Candidate value) {
        return AdapterSearchPolicy.score(snapshot(value), rememberedAddress);
    }

    /**
     * Alternatives are the candidates accepted by the fallback policy that have likely names,
     * excluding only the exact chosen address and transport. The same device on its other
     * transport stays in the list. close then stops everything, so later timers or results cannot
     * select a second time.
     */
    void select(final Candidate value) {
        if (stopped) {
            return;
        }
        final List<Candidate> alternatives = candidates.stream()
                .filter(candidate -> AdapterSearchPolicy.fallback(snapshot(candidate)))
                .filter(candidate -> AdapterNames.likely(candidate.device().getName()))
                .filter(candidate -> !candidate.device().getAddress().equals(value.device().getAddress())
                        || candidate.ble() != value.ble())
                .sorted(Comparator.comparingInt(this::preferenceScore).reversed())
                .collect(Collectors.toList());
        close();
        listener.selected(value, alternatives);
    }

    boolean isReachable(final Candidate value) {
        return reachable.contains(value.device().getAddress() + (value.ble() ? ":ble" : ":bt"));
    }

    /**
     * Returns null when no RSSI was recorded for that address and transport.
     */
    Integer signal(final Candidate value) {
        return signalStrength.get(value.device().getAddress() + (value.ble() ? ":ble" : ":bt"));
    }

    private void stopRadios() {
        // Clears every pending post on the handler: the BLE start timer, the finish timer and any
        // queued scan results.
        ui.removeCallbacksAndMessages(null);
        try {
            adapter.cancelDiscovery();
            if (scanner != null && scan != null) {
                scanner.stopScan(scan);
            }
        } catch (final SecurityException ignored) {
        }
        scan = null;
        // The receiver is unregistered only once, because the field is cleared afterwards.
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    void close() {
        stopped = true;
        stopRadios();
    }

    boolean isClosed() {
        return stopped;
    }

    record Candidate(BluetoothDevice device, boolean ble) {
    }
}
