/*
 * Opens one adapter transport (a Bluetooth Classic RFCOMM socket, a Wi-Fi TCP socket or a BLE GATT
 * UART link) and then exchanges ELM command text over it. One of classic, wifi or ble must succeed
 * before command, developmentRead or clearConfirmedFaults is called. These synchronized senders
 * all go through exchange, which writes the command with a carriage return and collects characters
 * until the '>' prompt. BLE callbacks put notification bytes and write results into two queues, so
 * one read loop serves every transport. Any failed exchange calls close, which marks the session
 * closed for good and wakes threads waiting on the latch or the queues.
 */
package com.syrotor.partner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Single transport session. Classic Bluetooth streams and BLE UART frames are normalized to ELM text. */
final class ObdConnection implements ElmProtocol.Commands, AutoCloseable {
    /**
     * Receives German progress labels from report. A null observer passed to the constructor is
     * replaced by a no-op, so this field is never null.
     */
    private final Consumer<String> observer;
    /**
     * Bytes from BLE notifications, each stored as 0..255. close queues -1 as an end marker, which
     * the read loop treats as a broken link. Capacity is 16384; when a notification would overflow
     * it, receive closes the session.
     */
    private final BlockingQueue<Integer> received = new LinkedBlockingQueue<>(16384);
    /**
     * Status codes of BLE characteristic writes, consumed by exchangeComplete only for
     * acknowledged writes. close offers -1, so a waiting poll returns a non-success value.
     */
    private final BlockingQueue<Integer> completed = new LinkedBlockingQueue<>();
    /**
     * Released by whichever BLE callback reaches a final setup state (descriptor written, failure
     * or disconnect) or by close. ble waits on it for at most 20 seconds.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * exchangeComplete takes the BLE path when gatt is non-null. It uses the polling Classic read
     * when bluetooth is non-null.
     */
    private volatile BluetoothSocket bluetooth;
    private volatile Socket socket;
    private volatile BluetoothGatt gatt;
    /**
     * Writable characteristic chosen during service discovery. It is set only on the BLE path and
     * is read by exchangeComplete.
     */
    private BluetoothGattCharacteristic writer;
    /**
     * Streams of the Classic or Wi-Fi transport; the BLE path does not use them.
     */
    private InputStream input;
    private OutputStream output;
    /**
     * closed only ever changes from false to true: once close sets it, every open and exchange
     * step refuses to continue. initialized becomes true only when the BLE subscription descriptor
     * write succeeds.
     */
    private volatile boolean closed, initialized;

    ObdConnection(Consumer<String> observer) {
        this.observer = observer == null ? event -> { } : observer;
    }

    ObdConnection() { this(event -> { }); }

    /**
     * Observer exceptions are swallowed so a failing listener cannot abort a connect or an
     * exchange midway.
     */
    private void report(String event) {
        try { observer.accept(event); }
        catch (RuntimeException ignored) { }
    }

    /**
     * Tries an authenticated RFCOMM socket to the SPP UUID first. On any failure it waits 1.2
     * seconds and retries with an insecure socket. If both fail, the insecure exception is thrown
     * with the secure one attached as suppressed. If the session was closed in the meantime, the
     * first failure is rethrown without a second attempt.
     */
    void classic(Context context, BluetoothDevice device) throws Exception {
        var manager = context.getSystemService(BluetoothManager.class);
        var adapter = manager == null ? null : manager.getAdapter();
        // Discovery is cancelled before each connect attempt because an ongoing inquiry slows
        // RFCOMM connects. A missing adapter or a denied permission is tolerated.
        cancelDiscovery(adapter);
        var uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        try {
            var startedAt = SystemClock.elapsedRealtime();
            report("Bluetooth Classic · Sicherer SPP-Kanal wird geöffnet");
            openClassic(device.createRfcommSocketToServiceRecord(uuid));
            report("Bluetooth Classic · Sicherer SPP-Kanal geöffnet · " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
            return;
        }
        catch (Exception secure) {
            // The failed socket and its streams are dropped before the fallback, so neither close
            // nor the next attempt sees the half-open socket.
            closeClassicSocket();
            if (closed) throw secure;
            report("Bluetooth Classic · Sicherer SPP-Kanal fehlgeschlagen · "
                    + secure.getClass().getSimpleName() + " · Alternative wird geprüft");
            // Pauses before the second attempt. closed is checked again afterwards because close
            // may have run during the sleep.
            Thread.sleep(1_200);
            if (closed) throw new IOException("Abgebrochen");
            cancelDiscovery(adapter);
            try {
                var startedAt = SystemClock.elapsedRealtime();
                report("Bluetooth Classic · Alternativer SPP-Kanal wird geöffnet");
                openClassic(device.createInsecureRfcommSocketToServiceRecord(uuid));
                report("Bluetooth Classic · Alternativer SPP-Kanal geöffnet · " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
            }
            catch (Exception insecure) {
                report("Bluetooth Classic · Alternativer SPP-Kanal fehlgeschlagen · " + insecure.getClass().getSimpleName());
                closeClassicSocket();
                insecure.addSuppressed(secure);
                throw insecure;
            }
        }
    }

    private static void cancelDiscovery(BluetoothAdapter adapter) {
        if (adapter == null) return;
        try { adapter.cancelDiscovery(); }
        catch (SecurityException ignored) { }
    }

    private void openClassic(BluetoothSocket candidate) throws Exception {
        // The socket is published before connect so that close on another thread can close it,
        // which makes the blocking connect fail instead of waiting. closed is checked on both
        // sides of connect for the same race.
        bluetooth = candidate;
        if (closed) throw new IOException("Abgebrochen");
        candidate.connect();
        if (closed) throw new IOException("Abgebrochen");
        input = candidate.getInputStream();
        output = candidate.getOutputStream();
    }

    /**
     * The field is read and cleared first, so a racing close and a failed open close each assigned
     * socket at most once through this path. Close errors are ignored.
     */
    private void closeClassicSocket() {
        var current = bluetooth;
        bluetooth = null;
        input = null;
        output = null;
        if (current != null) {
            try { current.close(); }
            catch (IOException ignored) { }
        }
    }

    /**
     * Connects a TCP socket to the adapter over a Wi-Fi network, even when another network is the
     * system default.
     */
    void wifi(Context context, String host, int port) throws Exception {
        report("WLAN · Adapter " + host + ":" + port + " wird geöffnet");
        // Accepts only a host that ElmProtocol.privateAddress accepts and a port in 1..65535. For
        // example, port 0 or 70000 is rejected before any network lookup.
        if (!ElmProtocol.privateAddress(host) || port < 1 || port > 65535)
            throw new IOException("Lokale Adapter-IP und gültigen Port eingeben.");
        var manager = context.getSystemService(ConnectivityManager.class);
        Network network = null;
        // Takes the first network that reports Wi-Fi transport. If there is none, the user is told
        // to join the adapter's Wi-Fi.
        for (var candidate : manager.getAllNetworks()) {
            var capabilities = manager.getNetworkCapabilities(candidate);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                network = candidate;
                break;
            }
        }
        if (network == null) throw new IOException("Verbinde das Handy zuerst mit dem WLAN des Adapters.");
        // Sockets made by this network's factory are bound to that network.
        socket = network.getSocketFactory().createSocket();
        if (closed) throw new IOException("Abgebrochen");
        // The connect gives up after 12 seconds. The 30-second read timeout makes a silent adapter
        // raise an exception from read, and exchange turns that into close.
        socket.connect(new InetSocketAddress(host, port), 12_000);
        socket.setSoTimeout(30_000);
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }

    /**
     * Connects over GATT and completes setup asynchronously: the callbacks discover services, pick
     * a UART-style service, subscribe to its notifying characteristic and release ready. The
     * calling thread waits up to 20 seconds and succeeds only if the subscription write reported
     * success and nothing closed the session.
     */
    void ble(Context context, BluetoothDevice device) throws Exception {
        report("Bluetooth LE · UART-Dienst wird gesucht");
        gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt connection, int status, int state) {
                report("Bluetooth LE · GATT Status " + status + " · Zustand " + state);
                // A callback that arrives after close releases the GATT handle instead of
                // continuing setup.
                if (closed) { connection.close(); return; }
                if (status == BluetoothGatt.GATT_SUCCESS && state == BluetoothProfile.STATE_CONNECTED)
                    connection.discoverServices();
                else if (state == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // A disconnect or a failed status releases the latch so ble stops waiting, and
                    // close tears the session down. A disconnect later in the session also closes
                    // it, so later exchanges are refused.
                    ready.countDown();
                    close();
                }
            }
            @Override public void onServicesDiscovered(BluetoothGatt connection, int status) {
                report("Bluetooth LE · Dienste geprüft · Status " + status);
                // Failed discovery releases the latch with initialized still false, so ble reports
                // failure.
                if (status != BluetoothGatt.GATT_SUCCESS) { ready.countDown(); return; }
                // Three candidate service UUIDs are tried in list order. The first one with a
                // usable notify/write pair and a descriptor that accepts the subscription is used.
                for (var id : List.of(
                        "0000fff0-0000-1000-8000-00805f9b34fb",
                        "0000ffe0-0000-1000-8000-00805f9b34fb",
                        "6e400001-b5a3-f393-e0a9-e50e24dcca9e")) {
                    var service = connection.getService(UUID.fromString(id));
                    if (service == null) continue;
                    BluetoothGattCharacteristic notify = null, write = null;
                    // When several characteristics qualify, the last one in the list is kept for
                    // each role. A single characteristic may fill both roles.
                    for (var characteristic : service.getCharacteristics()) {
                        int properties = characteristic.getProperties();
                        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                                | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
                            notify = characteristic;
                        if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
                            write = characteristic;
                    }
                    // A service that lacks either role is skipped rather than failing setup.
                    if (notify == null || write == null) continue;
                    var cccd = notify.getDescriptor(
                            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    // If the client configuration descriptor is missing or local notifications
                    // cannot be enabled, the next candidate service is tried.
                    if (cccd == null || !connection.setCharacteristicNotification(notify, true))
                        continue;
                    writer = write;
                    // Notification is preferred. Indication is written only when the
                    // characteristic supports indicate but not notify.
                    byte[] subscription = (notify.getProperties()
                            & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                            ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                    boolean started;
                    // From API 33, writeDescriptor takes the value and returns a status code.
                    // Older releases need the value stored on the descriptor first and return a
                    // boolean.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        started = connection.writeDescriptor(cccd, subscription)
                                == BluetoothGatt.GATT_SUCCESS;
                    else {
                        cccd.setValue(subscription);
                        started = connection.writeDescriptor(cccd);
                    }
                    // If the write could not even be queued, onDescriptorWrite will not fire, so
                    // the latch is released here and ble fails because initialized is false.
                    // Otherwise ble keeps waiting for that callback.
                    if (!started) ready.countDown();
                    return;
                }
                ready.countDown();
            }
            @Override public void onDescriptorWrite(BluetoothGatt connection, BluetoothGattDescriptor descriptor, int status) {
                // The result of the descriptor write is recorded before the latch opens, so ble
                // sees it after await returns.
                initialized = status == BluetoothGatt.GATT_SUCCESS;
                ready.countDown();
            }
            @Override public void onCharacteristicWrite(BluetoothGatt connection, BluetoothGattCharacteristic characteristic, int status) {
                completed.offer(status);
            }
            @Override public void onCharacteristicChanged(BluetoothGatt connection, BluetoothGattCharacteristic characteristic, byte[] value) {
                receive(value);
            }
            // The SDK check stops bytes from being queued twice on API 33 and later, where the
            // overload that carries the value handles them.
            @Override @SuppressWarnings("deprecation") public void onCharacteristicChanged(BluetoothGatt connection, BluetoothGattCharacteristic characteristic) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) receive(characteristic.getValue());
            }
        }, BluetoothDevice.TRANSPORT_LE);
        // close may have run while connectGatt was starting. Calling it again also disconnects the
        // handle that was just assigned.
        if (closed) { close(); throw new IOException("Abgebrochen"); }
        if (!ready.await(20, TimeUnit.SECONDS) || !initialized || closed)
            throw new IOException("BLE-Adapter nicht erreichbar oder UART-Profil nicht unterstützt.");
    }

    /**
     * Called from GATT callbacks. Bytes are masked to unsigned values, so 0xFF is queued as 255
     * and not as -1, which the reader would take as the end marker.
     */
    private void receive(byte[] value) {
        if (value == null || closed) return;
        for (var data : value) {
            // A full queue means the reader has fallen 16384 bytes behind. The session is closed
            // and the rest of the notification is dropped.
            if (!received.offer(data & 255)) {
                close();
                return;
            }
        }
    }

    /**
     * The normal diagnostic path, gated by ElmProtocol.allowedReadCommand. synchronized keeps each
     * command paired with its reply on the shared streams and queues.
     */
    @Override public synchronized String command(String raw) throws Exception {
        if (!ElmProtocol.allowedReadCommand(raw) || closed)
            throw new IOException("Befehl nicht erlaubt oder Verbindung geschlossen.");
        return exchange(raw);
    }

    /**
     * Same flow as command, but gated by ElmDevelopmentScan.allowed instead.
     */
    synchronized String developmentRead(String raw) throws Exception {
        if (closed || !ElmDevelopmentScan.allowed(raw))
            throw new IOException("Entwicklungs-Leseabfrage nicht erlaubt oder Verbindung geschlossen.");
        return exchange(raw);
    }

    /** Sends the literal confirmed-clear service. */
    synchronized String clearConfirmedFaults() throws Exception {
        // Sends "04" directly, without the allow-list check that command applies.
        if (closed) throw new IOException("Verbindung geschlossen.");
        return exchange("04");
    }

    /**
     * Any failure, including a timeout or a partial reply, closes the whole session, so every
     * later call is refused.
     */
    private String exchange(String raw) throws Exception {
        try { return exchangeComplete(raw); }
        catch (Exception error) {
            close();
            throw error;
        }
    }

    /**
     * Returns everything the adapter sent before the '>' prompt, followed by '>'.
     */
    private String exchangeComplete(String raw) throws Exception {
        report(commandLabel(raw));
        var startedAt = SystemClock.elapsedRealtime();
        // For example, "010C" is sent as its four ASCII characters followed by 0x0D.
        byte[] data = (raw + "\r").getBytes(StandardCharsets.US_ASCII);
        if (gatt != null) {
            // Discards leftover bytes and write statuses from an earlier exchange so they cannot
            // be read as this reply.
            received.clear();
            completed.clear();
            // Uses an acknowledged write if the characteristic allows it, otherwise a write
            // without response. Only the acknowledged type is waited on below.
            int type = (writer.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            boolean started;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                started = gatt.writeCharacteristic(writer, data, type)
                        == BluetoothGatt.GATT_SUCCESS;
            else {
                writer.setWriteType(type);
                writer.setValue(data);
                started = gatt.writeCharacteristic(writer);
            }
            if (!started) throw new IOException("BLE-Schreibvorgang abgelehnt.");
            // Waits up to 10 seconds for onCharacteristicWrite. A missing status or a non-success
            // one, including the -1 from close, is reported as a timeout.
            if (type == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
                var status = completed.poll(10, TimeUnit.SECONDS);
                if (status == null || status != BluetoothGatt.GATT_SUCCESS)
                    throw new IOException("BLE-Zeitüberschreitung.");
            }
        } else {
            output.write(data);
            output.flush();
        }
        // One 30-second deadline covers the whole reply, not each byte.
        var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        var response = new StringBuilder();
        // The loop also stops at 16384 characters, so a reply that long without '>' ends in the
        // error below.
        while (!closed && response.length() < 16384 && System.nanoTime() < deadline) {
            // A Classic Bluetooth stream has no read timeout, so it is read only once bytes are
            // waiting; a silent adapter then runs into the deadline instead of blocking for ever.
            if (bluetooth != null && input.available() == 0) { Thread.sleep(2); continue; }
            // A BLE read waits on the queue only until the deadline, and at least one nanosecond
            // so the wait time is never zero or negative. A stream read returns -1 at end of
            // stream.
            Integer value = gatt != null
                    ? received.poll(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)
                    : (Integer) input.read();
            // A null poll (the deadline passed) or -1 (end of stream or the close marker) counts
            // as a lost connection.
            if (value == null || value < 0) throw new IOException("Adapterverbindung unterbrochen.");
            // '>' is the ELM ready prompt. It ends the reply, and the elapsed time is reported.
            if (value == '>') {
                report(responseLabel(raw, response.toString()) + " · "
                        + (SystemClock.elapsedRealtime() - startedAt) + " ms");
                return response.append('>').toString();
            }
            response.append((char) value.intValue());
        }
        throw new IOException("Keine vollständige Antwort vom Adapter.");
    }

    /**
     * Maps a command to a German progress label, and the order of checks matters. "0100" hits the
     * supported-PID pattern before the single-PID one. "010C0D" matches the multi-PID pattern and
     * is labelled as (6 - 2) / 2 = 2 PIDs. "010C" has only one PID pair, fails the multi pattern
     * and gets the single-PID label.
     */
    private static String commandLabel(String raw) {
        if (raw.equals("ATZ")) return "ELM327 · Adapter initialisieren";
        if (raw.equals("ATSP0")) return "EOBD · Fahrzeugprotokoll automatisch suchen";
        if (raw.matches("ATSP[1-9]")) return "EOBD · Protokoll " + raw.substring(4) + " gezielt prüfen";
        if (raw.equals("ATSTFF")) return "ELM327 · Antwortzeit für Protokollprüfung begrenzen";
        if (raw.equals("ATDPN")) return "EOBD · erkanntes Protokoll abfragen";
        if (raw.equals("STI")) return "K-Line · Adapter-Firmware auf erweiterte Befehle prüfen";
        if (raw.equals("ATSH18DA10F1")) return "EOBD · 29-Bit-Motorsteuergerät gezielt prüfen";
        if (raw.equals("ATSH18DB33F1")) return "EOBD · funktionale 29-Bit-Adresse wiederherstellen";
        if (raw.equals("22F187")) return "Fahrzeug · Motorsteuergeräteteilenummer lesen";
        if (raw.equals("03")) return "Diagnose · gespeicherte Fehlercodes lesen";
        if (raw.equals("07")) return "Diagnose · ausstehende Fehlercodes lesen";
        if (raw.equals("04")) return "Diagnose · bestätigtes Löschen senden";
        if (raw.matches("01(?:00|20|40|60|80|A0|C0|E0)"))
            return "EOBD · unterstützte Messwerte " + raw.substring(2) + " prüfen";
        if (raw.matches("01(?:[0-9A-F]{2}){2,6}"))
            return "Live · " + ((raw.length() - 2) / 2) + " PIDs gemeinsam lesen";
        if (raw.matches("01[0-9A-F]{2}"))
            return "Live · PID " + raw.substring(2) + " lesen";
        return "ELM327 · " + raw;
    }

    /**
     * Error texts from the adapter and the bus are checked, ignoring case, before the labels for
     * specific commands. So an error reply to ATZ is labelled as an error, not as an unknown
     * answer.
     */
    private static String responseLabel(String raw, String response) {
        String normalized = response.toUpperCase(Locale.ROOT);
        if (normalized.contains("NO DATA")) return "Fahrzeugantwort · NO DATA";
        if (normalized.contains("UNABLE TO CONNECT")) return "Fahrzeugantwort · UNABLE TO CONNECT";
        if (normalized.contains("BUS INIT")) return "Fahrzeugantwort · BUS INIT ERROR";
        if (normalized.contains("CAN ERROR")) return "Fahrzeugantwort · CAN ERROR";
        if (normalized.contains("STOPPED")) return "Adapter · Antwort gestoppt";
        // Any other ERROR, BUS BUSY or '?' anywhere in the reply marks it as invalid; (?s) lets
        // the match span line breaks.
        if (normalized.matches("(?s).*(ERROR|BUS BUSY|\\?).*"))
            return "Adapter · keine gültigen Daten";
        if (raw.equals("ATZ"))
            return normalized.contains("ELM327") ? "Adapter · ELM327 erkannt" : "Adapter · unbekannte Antwort";
        // The STI reply counts as STN firmware only if it contains STN followed by exactly four
        // digits as a whole word.
        if (raw.equals("STI"))
            return normalized.matches("(?s).*\\bSTN\\d{4}\\b.*")
                    ? "K-Line · STN-Firmware erkannt; KWP-1281-Hardwaretest noch offen"
                    : "K-Line · kein STN-Nachweis; KWP-1281 mit diesem Adapter nicht bestätigt";
        if (raw.equals("ATDPN")) return "EOBD · Protokollantwort empfangen";
        if (raw.equals("03") || raw.equals("07") || raw.equals("04")) return "Diagnose · Fahrzeugantwort empfangen";
        if (raw.startsWith("01") || raw.equals("22F187")) return "EOBD · Fahrzeugantwort empfangen";
        return "Adapter · OK";
    }

    boolean isOpen() { return !closed; }

    /**
     * May run on any thread, including GATT callbacks. It sets closed first and then wakes every
     * waiter: the latch opens and the -1 markers make pending queue polls fail. Only then is each
     * transport handle closed.
     */
    @Override public void close() {
        closed = true;
        initialized = false;
        ready.countDown();
        received.offer(-1);
        completed.offer(-1);
        closeClassicSocket();
        try { if (socket != null) socket.close(); }
        catch (IOException ignored) { }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
