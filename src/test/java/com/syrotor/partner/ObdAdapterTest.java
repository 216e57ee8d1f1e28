/*
 * Drives the app's OBD classes, under Robolectric, against the ELM adapter that AdapterHost serves
 * over Bluetooth Classic, Bluetooth LE and Wi-Fi. Each test opens an ObdConnection on one
 * transport, then calls identify to set up the ELM session, read the VIN and build a FaultSession.
 * It then reads faults, live values, voltage and identifiers and compares them with the car
 * described in the vehicle file. Tests that call vehicle install their own car before connecting;
 * the others get the default file. One test connects to an address that nothing answers, to check
 * the response deadline.
 */
package com.syrotor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.adapter.AdapterHost;

/** Connects through each transport to the adapter stand-in and reads the car as the app does. */
@RunWith(RobolectricTestRunner.class)
public class ObdAdapterTest {
    /**
     * Holds the vehicle files that vehicle writes; they are removed after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * What identify returns: the connection, the ELM session, the fault session and the VIN, read
     * once.
     */
    private record Link(ObdConnection connection, ElmLive.Session session, FaultSession faults, String vin) {}

    /** ELM setup, protocol search, VIN and fault session as ObdActivity joins them after the transport opened. */
    private static Link identify(ObdConnection connection, Integer preferredProtocol) throws Exception {
        // The timing wrapper is enabled only after ElmLive.connect returns. The fault session then
        // uses it, while the VIN is read on the raw connection.
        var timing = new LiveTimingCommands(connection);
        // A null preferredProtocol leaves the choice to the search, as the LE and Wi-Fi tests show
        // by expecting 7 and 3.
        ElmLive.Session session = ElmLive.connect(new ProtocolProbeTelemetry(timing, event -> { }), preferredProtocol, false);
        timing.enable();
        String vin = ElmProtocol.readVin(connection, session.protocol());
        // clearConfirmedFaults goes in as a method reference, so clearing calls back into the
        // connection.
        return new Link(connection, session, new FaultSession(timing, session.commands(), session.protocol(),
                connection::clearConfirmedFaults, vin), vin);
    }

    private void vehicle(String properties) throws Exception {
        // Must run before the connection opens, since the adapter reads the car when each
        // connection starts.
        Path file = folder.newFile().toPath();
        Files.writeString(file, properties);
        AdapterHost.vehicle(file);
    }

    /**
     * An unknown pid fails the test, with the pid as the message.
     */
    private static SuiteMeasurements.Value value(int pid) {
        for (SuiteMeasurements.Value value : SuiteMeasurements.VALUES) if (value.pid() == pid) return value;
        throw new AssertionError(pid);
    }

    @Test public void classicAdapterReadsFaultsAndClearsThem() throws Exception {
        var connection = new ObdConnection();
        connection.classic(context, AdapterHost.bonded(context));
        Link link = identify(connection, 6);
        assertEquals("WF0XXXGCDX8J12345", link.vin());
        // Stored codes, pending codes and MIL come first. After clear(true), both lists are empty
        // and the MIL reads off.
        assertEquals(List.of("P0133", "P0420", "P1450"), link.faults().read());
        assertEquals(List.of("P0171"), link.faults().readPending());
        assertEquals(Boolean.TRUE, ElmProtocol.readMil(connection));
        assertEquals(List.of(), link.faults().clear(true));
        assertEquals(List.of(), link.faults().readPending());
        assertEquals(Boolean.FALSE, ElmProtocol.readMil(connection));
        connection.close();
    }

    @Test public void classicAdapterReadsLiveValuesInOneRequestAndVoltage() throws Exception {
        var connection = new ObdConnection();
        connection.classic(context, AdapterHost.bonded(context));
        Link link = identify(connection, 6);
        // All six pids go out in one batch read; only 0x05 and 0x42 are checked.
        Map<Integer, Double> values = link.session().batchReader().read(
                List.of(value(0x0C), value(0x0D), value(0x05), value(0x0F), value(0x04), value(0x42)));
        assertEquals(50.0, values.get(0x05), 0.01);
        assertEquals(12.6, values.get(0x42), 0.01);
        // VehicleVoltage gets the same 12.6 V through the session.
        assertEquals(12.6, VehicleVoltage.read(link.session()), 0.01);
        assertEquals(12346, (int) ElmProtocol.readOdometer(connection, link.session().protocol()));
        // Entry 1 of the extended readout must contain sensor B1S1 at 50 °C.
        assertTrue(ExtendedObdMeasurements.read(link.session().commands(), link.session().advertisedPids()).get(1)
                .contains("B1S1 50 °C"));
        connection.close();
    }

    @Test public void silentClassicAdapterEndsAtTheResponseDeadline() throws Exception {
        // No stand-in serves this device: the command goes out and no byte ever comes back.
        var connection = new ObdConnection();
        // AdapterHost serves no device at this address, so no byte ever comes back.
        connection.classic(context, context.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("00:1D:A5:00:00:01"));
        // The command runs on its own thread, so the test waits at most 40 s and the connection's
        // deadline must end it first.
        var answer = Executors.newSingleThreadExecutor().submit(() -> connection.command("ATZ"));
        var failure = assertThrows(ExecutionException.class, () -> answer.get(40, TimeUnit.SECONDS));
        // The cause carries the missing-answer message, and the connection is closed afterwards.
        assertEquals("Keine vollständige Antwort vom Adapter.", failure.getCause().getMessage());
        assertFalse(connection.isOpen());
    }

    @Test public void clearIsRefusedWhileTheEngineRuns() throws Exception {
        // This car reports a running engine and one stored code.
        vehicle("vin=WVWZZZ1JZYW000001\nprotocol=6\nengineRunning=true\npid.0C=0B B8\npid.0D=00\nstored=P0300\n");
        var connection = new ObdConnection();
        connection.classic(context, AdapterHost.bonded(context));
        Link link = identify(connection, 6);
        assertEquals(List.of("P0300"), link.faults().read());
        // Clearing throws IOException and the stored code is still there afterwards.
        assertThrows(java.io.IOException.class, () -> link.faults().clear(true));
        assertEquals(List.of("P0300"), link.faults().read());
        connection.close();
    }

    @Test public void bleAdapterReads29BitCanCar() throws Exception {
        // With no preferred protocol, the search has to find 7 and select ECU 18DAF110.
        vehicle("vin=WVWZZZ1KZ8W000002\nprotocol=7\npid.0C=00 00\npid.0D=00\npid.05=64\npid.42=37 3C\n"
                + "stored=\npending=P0299\npartNumber=03L906018JJ\n");
        var connection = new ObdConnection();
        connection.ble(context, AdapterHost.ble(context));
        Link link = identify(connection, null);
        assertEquals(7, link.session().protocol());
        assertEquals("18DAF110", link.session().selectedEcu());
        assertEquals("WVWZZZ1KZ8W000002", link.vin());
        assertEquals("03L906018JJ", ElmEcuIdentification.readEnginePartNumber(connection, link.session()));
        assertEquals(List.of(), link.faults().read());
        assertEquals(List.of("P0299"), link.faults().readPending());
        // By the standard formula, 0x64 = 100, minus 40, gives 60 °C. Voltage 0x373C = 14140 mV
        // gives 14.14 V.
        assertEquals(60.0, ElmLive.read(link.session().commands(), value(0x05)), 0.01);
        assertEquals(14.14, VehicleVoltage.read(link.session()), 0.01);
        connection.close();
    }

    @Test public void wifiAdapterReadsKLineCar() throws Exception {
        vehicle("vin=VF1BB05CF26000003\nprotocol=3\npid.0C=00 00\npid.0D=00\npid.05=5A\npid.42=30 D4\n"
                + "stored=P0101 P0102 P0103 P0104\npending=\n");
        // Routing has to be installed before connecting, since only sockets of Wi-Fi networks
        // reach the adapter address.
        AdapterHost.wifi(context);
        var connection = new ObdConnection();
        connection.wifi(context, AdapterHost.WIFI_HOST, AdapterHost.WIFI_PORT);
        Link link = identify(connection, null);
        assertEquals(3, link.session().protocol());
        assertEquals("VF1BB05CF26000003", link.vin());
        assertEquals(List.of("P0101", "P0102", "P0103", "P0104"), link.faults().read());
        assertEquals(List.of(), link.faults().clear(true));
        // 0x30D4 = 12500 mV, so 12.5 V.
        assertEquals(12.5, VehicleVoltage.read(link.session()), 0.01);
        connection.close();
    }
}
