/*
 * Drives the diagnosis screen end to end against the harness's connected car, which offers a WF0
 * VIN, stored, pending and Ford PCM codes. Each test first connects through ObdActivity as a
 * verified caller, then taps German controls and waits for the texts the worker shows. Links
 * handed to the portal are checked on the last Intent the app sent outside. The read button being
 * enabled again serves as the signal that a diagnosis job has finished.
 */
package com.syrotor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import standin.adapter.AdapterHost;

/** The diagnosis jobs on the connected default car (WF0 VIN, stored, pending and Ford PCM codes). */
public class DiagnosticsJobsTest extends AppHarness {
    static final String READ = "Fehler lesen\nGespeicherte und ausstehende OBD-Fehlercodes auslesen.";
    static final String CLEAR = "Fehler löschen\nFehler nach Bestätigung löschen und erneut prüfen.";
    static final String DIAGNOSTICS = BuildConfig.PORTAL_ORIGIN + "/customer-app/" + ACCESS_ID + "/diagnostics";

    private void connect(Intent intent) throws Exception {
        // Opens the intent as a verified caller, dismisses the standby prompt if it appears, and
        // waits for the connected status line.
        openVerified(intent, "pro");
        if (shows("OBD-Verbindung im Standby")) tap("Später");
        awaitText("●  Verbunden", 40);
    }

    private void connect() throws Exception {
        connect(new Intent(context, ObdActivity.class));
    }

    /** Taps the control and waits until the worker has released the diagnosis buttons again. */
    private void run(String label) throws Exception {
        tap(label);
        // The worker disables the diagnosis buttons while it runs, so waiting for READ to be
        // enabled again means the job has finished.
        await(label, 40, () -> AppHarness.find(top().getWindow().getDecorView(), READ).isEnabled());
    }

    private Uri opened() {
        // Only the newest outgoing Intent is inspected, and it must be a plain VIEW.
        assertTrue("nothing left the app", !app.outside.isEmpty());
        Intent view = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getData();
    }

    @Test public void suggestsTheRecognisedVinAsOwnVehicle() throws Exception {
        connect();
        // The recognised VIN is offered as a vehicle because no vehicle is linked to it yet.
        awaitText("VIN erkannt: WF0XXXGCDX8J12345\nNoch keinem Fahrzeug zugeordnet.", 20);
        tap("Als eigenes Fahrzeug hinzufügen");
        Uri page = opened();
        // Scheme, host and path are compared apart from the query, which carries mobile_app=1 and
        // the VIN.
        assertEquals(BuildConfig.PORTAL_ORIGIN + "/customer-app/vehicles/new",
                page.getScheme() + "://" + page.getHost() + page.getPath());
        assertEquals("1", page.getQueryParameter("mobile_app"));
        assertEquals("WF0XXXGCDX8J12345", page.getQueryParameter("vin"));
    }

    @Test public void readsStoredPendingAndFordPcmCodesAlsoWhenAskedBeforeTheConnection() throws Exception {
        // Asked before any connection exists, as a read command hands it to ObdActivity.
        connect(new Intent(context, ObdActivity.class).putExtra("return_url", DIAGNOSTICS)
                .putExtra("command_id", "6f1d2c3b-4a59-4687-9a1b-2c3d4e5f6a7b")
                .putExtra("command_type", "read_fault_codes"));
        awaitText("Ausstehend (Mode 07): 1\nP0171", 30);
        String shown = String.join("\n", texts());
        assertTrue(shown, shown.contains("Gespeichert (Mode 03): 2\nP0133\nP0420"));
        assertTrue(shown, shown.contains("Ford-PCM (erweiterte Abfrage): 2\nP0133\nP1450"));
        // Asked on the connected car: read again.
        tap(READ);
        // Right after the tap the read button is disabled, which shows that the second read is
        // actually running.
        assertTrue("read running", !AppHarness.find(top().getWindow().getDecorView(), READ).isEnabled());
        await("read done", 40, () -> AppHarness.find(top().getWindow().getDecorView(), READ).isEnabled());
        assertTrue(texts().toString(), shows("OBD-Motorfehler:\n\nGespeichert (Mode 03): 2\nP0133\nP0420\nFord-PCM (erweiterte Abfrage): 2\nP0133\nP1450"));
    }

    @Test public void clearsTheCodesAndReadsThemAgain() throws Exception {
        connect();
        run(READ);
        // Clearing becomes available only after a read has finished.
        await("clear enabled", 20, () -> AppHarness.find(top().getWindow().getDecorView(), CLEAR).isEnabled());
        tap(CLEAR);
        awaitText("OBD-Motorfehler löschen?", 5);
        tap("Jetzt löschen");
        // After the confirmed clear, the screen reads all three stores again and shows each one as
        // empty.
        awaitText("Nach dem Löschen erneut geprüft:", 30);
        String shown = String.join("\n", texts());
        assertTrue(shown, shown.contains("Gespeichert (Mode 03): keine"));
        assertTrue(shown, shown.contains("Ford-PCM (erweiterte Abfrage): keine"));
        assertTrue(shown, shown.contains("Ausstehend (Mode 07): keine"));
    }

    @Test public void refusesToClearWithTheEngineRunning() throws Exception {
        Path running = folder.newFile("running.properties").toPath();
        // Points the adapter host at a copy of the vehicle properties in which only engineRunning
        // is switched to true.
        Files.writeString(running, Files.readString(Path.of("stubs/host/standin/adapter/vehicle.properties"))
                .replace("engineRunning=false", "engineRunning=true"));
        AdapterHost.vehicle(running);
        connect();
        run(READ);
        await("clear enabled", 20, () -> AppHarness.find(top().getWindow().getDecorView(), CLEAR).isEnabled());
        tap(CLEAR);
        tap("Jetzt löschen");
        // The refusal text also asks the user to read the faults again, matching the withdrawn
        // clear permission.
        awaitText("Zum Löschen muss das Fahrzeug stehen und der Motor aus sein. Zündung eingeschaltet lassen.\nFehler erneut lesen.", 30);
    }

    @Test public void sweepsTheFaultStoresReadOnly() throws Exception {
        connect();
        tap("Ausführlicher Lesetest · nur lesen");
        awaitText("Ausführlicher Motorfehler-Lesetest (nur lesen):", 40);
        String shown = String.join("\n", texts());
        // The read-only sweep reports each mode separately, including a confirmed empty mode 0A,
        // and ends with a line confirming every read type.
        for (String line : new String[] { "Mode 03: P0133, P0420", "Mode 07: P0171", "Mode 0A: bestätigt, keine Codes",
                "Ford PCM 19 02 FF: P0133, P1450", "Alle durchgeführten Lesearten bestätigt." })
            assertTrue(line + " in " + shown, shown.contains(line));
    }

    @Test public void readsTheExtendedMeasurements() throws Exception {
        connect();
        // The live view is ready once the connect is done and live values arrive.
        await("live view", 30, () -> {
            if (!shows("Zusatz-Messwerte lesen")) tap("Live-Daten");
            return shows("Live · ");
        });
        tap("Zusatz-Messwerte lesen");
        awaitText("PID 68 · Ansauglufttemperatur-Sensoren", 30);
        String shown = String.join("\n", texts());
        assertTrue(shown, shown.contains("PID 55 · Kurzzeitkorrektur Sekundär-O₂ Bank 1/3\nBank 1: 0,00 % · Bank 3: 1,56 %"));
        assertTrue(shown, shown.contains("B1S1 50 °C · B1S2 52 °C"));
    }

    @Test public void sendsTheResultToTheVehiclePage() throws Exception {
        connect(new Intent(context, ObdActivity.class).putExtra("return_url", DIAGNOSTICS));
        run(READ);
        tap("Ergebnis zum Fahrzeug übernehmen");
        Uri page = opened();
        assertEquals(DIAGNOSTICS, page.getScheme() + "://" + page.getHost() + page.getPath());
        // The fragment lists stored P0133, P0420 and PCM P0133, P1450 with the duplicate P0133
        // listed once. Pending P0171 is not included.
        assertEquals("obd_native=1&codes=P0133,P0420,P1450", page.getEncodedFragment());
    }
}
