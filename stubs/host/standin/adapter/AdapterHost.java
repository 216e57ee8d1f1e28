/*
 * Stand-in for the OBD adapter as the phone reaches it: puts the simulated ELM327 (Elm327 over a
 * Vehicle) into the Robolectric host. Call the install methods on the main thread inside the
 * Robolectric environment (a test or the start program), again in each test:
 *   bonded(context)    Bluetooth Classic "OBDII" 00:1D:A5:68:98:8A, bonded
 *   unbonded(context)  Bluetooth Classic "V-LINK" 00:1D:A5:02:11:4C, unbonded; createBond() bonds it
 *   ble(context)       Bluetooth LE "IOS-Vlink" D0:E3:6E:21:50:9C, UART service FFF0 (FFF1 notify,
 *                      FFF2 write), reported to every LE scan
 *   wifi(context)      every Wi-Fi network's socket factory takes 192.168.0.10:35000 to the adapter
 *                      listening on 127.0.0.1 and refuses any other address
 * Every RFCOMM socket the app connects talks to the adapter. While Classic discovery runs, a tick on
 * the main looper each second reports the installed Classic devices (ACTION_FOUND), ends the
 * discovery after 12 s (ACTION_DISCOVERY_FINISHED) and reports a bond made by createBond()
 * (ACTION_BOND_STATE_CHANGED). The car behind every transport is vehicle(file), else
 * vehicle.properties beside this file; each connection gets its own adapter state.
 */
package standin.adapter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.SocketFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

public final class AdapterHost {
    public static final String BONDED = "00:1D:A5:68:98:8A", UNBONDED = "00:1D:A5:02:11:4C", BLE = "D0:E3:6E:21:50:9C";
    public static final String WIFI_HOST = "192.168.0.10";
    public static final int WIFI_PORT = 35000;
    private static final Path DEFAULT_VEHICLE = Path.of("stubs/host/standin/adapter/vehicle.properties");
    private static final ExecutorService radio = Executors.newSingleThreadExecutor(AdapterHost::daemon);
    private static Vehicle vehicle;
    private static Context vehicleOwner;
    private static ServerSocket server;
    private static volatile Discovery discovery;

    private AdapterHost() {
    }

    /** Loads the car behind every transport from a vehicle file (see Vehicle) for this test or run. */
    public static synchronized void vehicle(Path file) throws IOException {
        vehicle = Vehicle.load(file);
        vehicleOwner = RuntimeEnvironment.getApplication();
    }

    private static synchronized Vehicle vehicle() {
        try {
            if (vehicleOwner != RuntimeEnvironment.getApplication()) vehicle(DEFAULT_VEHICLE);
            return vehicle;
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public static BluetoothDevice bonded(Context context) {
        return classic(context, BONDED, "OBDII", true);
    }

    public static BluetoothDevice unbonded(Context context) {
        return classic(context, UNBONDED, "V-LINK", false);
    }

    private static BluetoothDevice classic(Context context, String address, String name, boolean bonded) {
        BluetoothAdapter adapter = adapter(context);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadow.setCreatedBond(true);
        if (bonded) {
            shadow.setBondState(BluetoothDevice.BOND_BONDED);
            bond(adapter, device);
        }
        Context application = RuntimeEnvironment.getApplication();
        if (discovery == null || discovery.context != application) {
            discovery = new Discovery(application, adapter);
            rfcomm(device, discovery);
        }
        discovery.devices.add(device);
        if (bonded) discovery.bonded.add(device);
        return device;
    }

    private static BluetoothAdapter adapter(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    private static void bond(BluetoothAdapter adapter, BluetoothDevice device) {
        Set<BluetoothDevice> devices = new HashSet<>(adapter.getBondedDevices());
        devices.add(device);
        shadowOf(adapter).setBondedDevices(devices);
    }

    /**
     * Serves each RFCOMM connection through the socket's pipes until the app closes it. The shadow
     * hands every device the same socket until it is reset, so a closed one is replaced at once.
     */
    private static void rfcomm(BluetoothDevice device, Discovery owner) {
        daemon(() -> {
            try {
                while (owner.current()) {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(uuid("1101"));
                    ShadowBluetoothSocket shadow = shadowOf(socket);
                    while (!socket.isConnected()) {
                        if (!owner.current()) return;
                        Thread.sleep(2);
                    }
                    Elm327 elm = new Elm327(vehicle());
                    while (socket.isConnected()) {
                        int waiting = shadow.getOutputStreamSink().available();
                        if (waiting == 0) { Thread.sleep(2); continue; }
                        shadow.getInputStreamFeeder().write(elm.receive(shadow.getOutputStreamSink().readNBytes(waiting)));
                        shadow.getInputStreamFeeder().flush();
                    }
                    ShadowBluetoothDevice.reset();
                }
            } catch (IOException | InterruptedException ended) {
                // The test has ended.
            }
        }).start();
    }

    public static BluetoothDevice ble(Context context) {
        BluetoothAdapter adapter = adapter(context);
        BluetoothDevice device = adapter.getRemoteDevice(BLE);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName("IOS-Vlink");
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(AdapterHost::uart);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos()));
        return device;
    }

    /** Gives a new GATT connection the UART service; writes go to the adapter, replies come as notifications. */
    private static void uart(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Elm327 elm = new Elm327(vehicle());
        var service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        var notify = new BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        var write = new BluetoothGattCharacteristic(uuid("fff2"), BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override @SuppressWarnings("deprecation") public boolean setValue(byte[] value) {
                byte[] reply = elm.receive(value);
                // Notifications of at most 20 bytes, after the write, in order.
                radio.execute(() -> {
                    for (int at = 0; at < reply.length; at += 20)
                        shadow.getGattCallback().onCharacteristicChanged(gatt, notify,
                                Arrays.copyOfRange(reply, at, Math.min(reply.length, at + 20)));
                });
                return super.setValue(value);
            }
        };
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        radio.execute(() -> shadow.notifyConnection(gatt.getDevice().getAddress()));
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    public static void wifi(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                shadowOf(network).setSocketFactory(ROUTE);
        }
    }

    /** Sockets whose only way out leads from the adapter's address to the stand-in on this machine. */
    private static final SocketFactory ROUTE = new SocketFactory() {
        @Override public Socket createSocket() {
            return new Socket() {
                @Override public void connect(SocketAddress to, int timeout) throws IOException {
                    var target = (InetSocketAddress) to;
                    if (!WIFI_HOST.equals(target.getHostString()) || target.getPort() != WIFI_PORT)
                        throw new SocketTimeoutException("connect timed out");
                    super.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), listen()), timeout);
                }
            };
        }
        @Override public Socket createSocket(String host, int port) throws IOException { return open(new InetSocketAddress(host, port)); }
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return open(new InetSocketAddress(host, port)); }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException { return open(new InetSocketAddress(host, port)); }
        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return open(new InetSocketAddress(host, port)); }
        private Socket open(InetSocketAddress target) throws IOException {
            Socket socket = createSocket();
            socket.connect(target);
            return socket;
        }
    };

    private static synchronized int listen() throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
            daemon(() -> {
                try {
                    while (true) {
                        Socket client = server.accept();
                        Elm327 elm = new Elm327(vehicle());
                        daemon(() -> {
                            try (client; InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
                                byte[] buffer = new byte[512];
                                for (int read; (read = in.read(buffer)) > 0; ) out.write(elm.receive(Arrays.copyOf(buffer, read)));
                            } catch (IOException ended) {
                                // The app has gone.
                            }
                        }).start();
                    }
                } catch (IOException stopped) {
                    // The JVM is ending.
                }
            }).start();
        }
        return server.getLocalPort();
    }

    private static Thread daemon(Runnable work) {
        Thread thread = new Thread(work, "obd-adapter-stand-in");
        thread.setDaemon(true);
        return thread;
    }

    /** The Classic radio as discovery and pairing see it, checked once a second on the main looper. */
    private static final class Discovery implements Runnable {
        final Context context;
        final BluetoothAdapter adapter;
        final Set<BluetoothDevice> devices = new LinkedHashSet<>(), bonded = new HashSet<>();
        final Handler main = new Handler(Looper.getMainLooper());
        long since = -1;

        Discovery(Context context, BluetoothAdapter adapter) {
            this.context = context;
            this.adapter = adapter;
            main.post(this);
        }

        boolean current() {
            return discovery == this && RuntimeEnvironment.getApplication() == context;
        }

        @Override public void run() {
            if (!current()) return;
            if (adapter.isDiscovering() && since < 0) {
                since = SystemClock.uptimeMillis();
                for (BluetoothDevice device : devices)
                    context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                            .putExtra(BluetoothDevice.EXTRA_NAME, device.getName())
                            .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -58));
            } else if (since >= 0 && (!adapter.isDiscovering() || SystemClock.uptimeMillis() - since >= 12_000)) {
                since = -1;
                adapter.cancelDiscovery();
                context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            for (BluetoothDevice device : devices) {
                if (device.getBondState() != BluetoothDevice.BOND_BONDED || !bonded.add(device)) continue;
                bond(adapter, device);
                context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
            }
            main.postDelayed(this, 1_000);
        }
    }
}
