/*
 * Drives ObdActivity end to end through AppHarness and the AdapterHost adapters. It covers the
 * standby setup, the adapter search with its radar, pairing and the choice between new adapters,
 * the keep-alive notification, back navigation to the portal, the manual Wi-Fi dialog and adapter
 * registration. adapters() is chosen by the running test's name, read from the TestName rule, so a
 * method's name prefix decides which adapters it sees. Results are read from the screen and from
 * the telemetry events the backend stores, which sessions filters by outcome and orders by
 * emission time. keepAlive, advance and radar run the service, move the looper clock and read what
 * the radar view draws, which Robolectric does not do by itself.
 */
package com.syrotor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.adapter.AdapterHost;

/** Search, pairing, connect, keep-alive, Wi-Fi, registration, portal and back, through ObdActivity. */
public class ConnectJobsTest extends AppHarness {
    /**
     * The rule has to be a public field to be applied; adapters() reads the method name from it,
     * so renaming a test changes which adapters it gets.
     */
    @Rule public final TestName name = new TestName();
    /**
     * Content description of the radar view, used both to find it and to tap it.
     */
    private static final String RADAR = "Bluetooth-Adaptersuche erneut starten";

    /** "noAdapter…" finds no adapter at all, "choice…" two new ones, the others the bonded one. */
    @Override protected void adapters() {
        if (name.getMethodName().startsWith("noAdapter")) {
            // Bluetooth is switched on but no device is added, so every search finds nothing.
            shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        } else if (name.getMethodName().startsWith("choice")) {
            // Two new, unbonded adapters, one Bluetooth Classic and one BLE, so the user must pick
            // one.
            AdapterHost.unbonded(context);
            AdapterHost.ble(context);
        } else {
            // Every other test gets the harness's adapters, which connect through the bonded one.
            super.adapters();
        }
    }

    @Test public void standbySetupLeadsIntoTheSearchWhichConnectsAndIdentifies() throws Exception {
        Path car = folder.newFile().toPath();
        // The simulated car's answers, one key=value per line: VIN, protocol, pid replies and a
        // part number.
        Files.writeString(car, "vin=WVWZZZ1JZ3W386752\nprotocol=7\npid.0C=0B B8\npid.42=30 70\npartNumber=038906019NH\n");
        AdapterHost.vehicle(car);
        ObdActivity obd = openVerified("pro");
        awaitText("OBD-Verbindung im Standby", 5);
        // Tapping this sends the user to Android's battery settings, which app.outside records as
        // the first intent leaving the app.
        tap("Freigaben prüfen");
        // Android's battery screen opens; coming back from it ends the setup and starts the search.
        Intent battery = app.outside.get(0);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // Returning from that screen ends the setup and starts the search.
        shadowOf(obd).receiveResult(battery, Activity.RESULT_OK, null);
        AdapterRadarView view = (AdapterRadarView) described(obd, RADAR);
        List<String> radar = new ArrayList<>();
        // Up to 40 s of real time in 10 ms steps, each also moving the looper clock 10 ms; a radar
        // state is appended only when it differs from the last one recorded.
        for (long end = System.nanoTime() + 40_000_000_000L; !shows("●  Verbunden") && System.nanoTime() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            String state = radar(view);
            if (radar.isEmpty() || !radar.get(radar.size() - 1).equals(state)) radar.add(state);
        }
        // The radar must start at searching and pass through adapter before connected.
        assertTrue(radar.toString(), radar.indexOf("searching") == 0
                && radar.indexOf("adapter") > 0 && radar.indexOf("adapter") < radar.indexOf("connected"));
        // Two connected events; the second carries the identification details checked below.
        await("full connection", 20, () -> sessions("connected").size() == 2);
        assertTrue(shows("12,4 V") && shows("VIN erkannt: WVWZZZ1JZ3W386752")
                && shows("Adapter:   OBDII") && shows("Protokoll:   ISO 15765-4 CAN"));
        String events = sessions("connected").get(1).getJSONArray("events").toString();
        assertTrue(events, events.contains("Teilenummer 038906019NH") && events.contains("Fahrzeug-Erstprofil"));
        // The first-vehicle profile is stored per adapter and VIN, so this pair is not profiled
        // again.
        assertTrue(obd.getPreferences(0).getBoolean(FirstVehicleProfile.key(AdapterHost.BONDED, "WVWZZZ1JZ3W386752"), false));
        assertEquals("RG-Racing OBD verbunden", keepAlive().extras.getString(Notification.EXTRA_TITLE));
        // The heartbeat reports the connection every 20 s.
        await("heartbeat", 25, () -> sessions("connected").size() == 3);
        // The third connected event comes from the heartbeat and reports a connect time of zero.
        assertEquals(0, sessions("connected").get(2).getInt("connect_ms"));
    }

    @Test public void noAdapterEndsInTheNotFoundDialogAfterFiveSearches() throws Exception {
        openVerified("pro");
        awaitText("OBD-Verbindung im Standby", 5);
        tap("Später");
        awaitText("SUCHE LÄUFT", 5);
        // Each advance lets up to that many seconds pass on the looper clock before requiring the
        // text.
        advance("Adapter nicht gefunden · Suche 2 von 5 startet …", 30);
        // After the fifth search, the not-found dialog appears.
        advance("OBD-Adapter nicht gefunden", 120);
        // "Weiter suchen" starts a fresh round, which ends in the same dialog.
        tap("Weiter suchen");
        awaitText("SUCHE LÄUFT", 10);
        advance("OBD-Adapter nicht gefunden", 130);
        tap("Später");
        // "Später" in the dialog pauses the search and leaves a button to search again.
        awaitText("Adaptersuche pausiert.", 5);
        assertTrue(shows("Suche erneut"));
    }

    @Test public void rememberedNewAdapterIsListedBesideTheBondedOneAndPaired() throws Exception {
        BluetoothDevice vlink = AdapterHost.unbonded(context);
        register(AdapterHost.UNBONDED, null);
        // Remembered adapter address, so the app lists this unbonded adapter beside the bonded
        // one.
        context.getSharedPreferences("rg_logger", 0).edit().putString("adapter_address", AdapterHost.UNBONDED).commit();
        open();
        awaitText("V-LINK · 11:4C · Bluetooth Classic · Erreichbar · Neu", 10);
        assertTrue(shows("OBDII · 98:8A · Bluetooth Classic · Erreichbar · Gekoppelt"));
        awaitText("●  Verbunden", 30);
        assertTrue(shows("Adapter:   V-LINK"));
        // Connecting paired the new adapter.
        assertEquals(BluetoothDevice.BOND_BONDED, vlink.getBondState());
        // The pairing prompt stands until Android reports the bond; the backend keeps it.
        assertTrue(sessions("attempting").stream().anyMatch(s -> AdapterHost.UNBONDED.equals(s.optString("adapter_address"))
                && s.optJSONArray("events").toString().contains("Kopplung mit V-LINK bestätigen …")));
    }

    @Test public void choiceBetweenTwoNewAdaptersIsLeftToTheUser() throws Exception {
        register(AdapterHost.BLE, null);
        ObdActivity obd = open();
        awaitText("Mehrere neue OBD-Adapter gefunden. Den gewünschten Adapter zum Koppeln antippen.", 25);
        String ble = "⌁   IOS-Vlink · 50:9C · Bluetooth LE · Erreichbar · Neu";
        assertTrue(shows("V-LINK · 11:4C · Bluetooth Classic · Erreichbar · Neu") && shows(ble));
        // The row holding the BLE line is the text view's parent, and its "Verbinden" button picks
        // that adapter.
        find((View) find(obd.getWindow().getDecorView(), ble).getParent(), "Verbinden").performClick();
        awaitText("●  Verbunden", 30);
        assertTrue(shows("Adapter:   IOS-Vlink"));
    }

    @Test public void silentStartSearchesBehindThePortalAndNotificationOpensScreen() throws Exception {
        // This adapter and vehicle met before: the first-connection trace is not logged again.
        context.getSharedPreferences("ObdActivity", 0).edit()
                .putBoolean(FirstVehicleProfile.key(AdapterHost.BONDED, "WF0XXXGCDX8J12345"), true).commit();
        // A silent start keeps the search behind the portal, with a search notification.
        ObdActivity obd = openVerified(new Intent(context, ObdActivity.class).putExtra("silent_auto_connect", true), "pro");
        assertEquals("RG-Racing OBD-Suche", keepAlive().extras.getString(Notification.EXTRA_TITLE));
        // The first intent leaving the app opens the portal's mobile-app page asking it to
        // auto-connect.
        assertTrue(app.outside.get(0).getDataString().contains("/mobile-app?auto_connect=1"));
        await("connection", 40, () -> sessions("connected").size() == 2);
        // The profile flag set above suppresses the first-vehicle trace.
        assertFalse(sessions("connected").get(1).getJSONArray("events").toString().contains("Fahrzeug-Erstprofil"));
        Notification connected = keepAlive();
        assertEquals("Fahrzeugverbindung im Hintergrund aktiv", connected.extras.getString(Notification.EXTRA_TEXT));
        // Opening the notification's saved intent must bring back the same ObdActivity.
        app.launch(shadowOf(connected.contentIntent).getSavedIntent());
        assertEquals(obd, top());
        assertTrue(shows("●  Verbunden") && shows("Verbindung trennen"));
    }

    @Test public void portalBackAndDisconnect() throws Exception {
        ObdActivity obd = open();
        await("connection", 40, () -> sessions("connected").size() == 2);
        tap("Live-Daten");
        // Full screen hides the status line; the first back leaves full screen.
        described(obd, "Anzeigen im Vollbild").performClick();
        assertFalse(shows("●  Verbunden"));
        obd.onBackPressed();
        assertTrue(shows("●  Verbunden") && described(obd, "Anzeigen im Vollbild").isShown());
        // The second back returns to the action cards, and the third opens the portal while the
        // connection stays up.
        obd.onBackPressed();
        assertTrue(shows("Fehler lesen"));
        obd.onBackPressed();
        assertEquals(BuildConfig.PORTAL_ORIGIN + "/mobile-app", shadowOf(obd).getNextStartedActivity().getDataString());
        find(obd.getWindow().getDecorView(), "Zur Hauptseite · verbunden bleiben").performClick();
        assertEquals(BuildConfig.PORTAL_ORIGIN + "/mobile-app", shadowOf(obd).getNextStartedActivity().getDataString());
        assertTrue(shows("●  Verbunden") && !obd.isFinishing());
        // Drains the stops recorded so far, so the next stopped service read belongs to the
        // disconnect.
        while (shadowOf(context).getNextStoppedService() != null) { }
        tap("Verbindung trennen");
        assertTrue(shows("Adapter getrennt") && shows("Getrennt"));
        // Disconnecting stops the keep-alive service.
        assertEquals(ObdConnectionKeepAliveService.class.getName(),
                shadowOf(context).getNextStoppedService().getComponent().getClassName());
        await("disconnect report", 10, () -> !sessions("disconnected").isEmpty());
        // Once disconnected, back finishes the activity.
        obd.onBackPressed();
        assertTrue(obd.isFinishing());
        // Back from the gauge configuration leads to the portal's settings.
        ObdActivity configure = openVerified(new Intent(context, ObdActivity.class).putExtra("gauge_configure", true), "pro");
        configure.onBackPressed();
        assertTrue(shadowOf(configure).getNextStartedActivity().getDataString().endsWith("/mobile-app?screen=settings"));
        assertTrue(configure.isFinishing());
    }

    @Test public void wifiDialogRefusesAWrongAddressAndTheAppAnAdapterWithoutDeviceId() throws Exception {
        open();
        tap("WLAN manuell");
        assertTrue(shows("WLAN-Adapter") && shows("35000"));
        ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "192.168.0.10")).setText("8.8.8.8");
        // The public address typed into the dialog is refused before any connection attempt.
        tap("Verbinden");
        awaitText("Adapter-IP und Port prüfen.", 2);
        tap("WLAN manuell");
        // The dialog reopens with its defaults, which reach an adapter that has no device
        // identifier to check.
        tap("Verbinden");
        awaitText("Verbindung fehlgeschlagen: Dieser Adapter hat keine prüfbare Gerätekennung.", 30);
        await("failure report", 10, () -> !sessions("failed").isEmpty());
        JSONObject failed = sessions("failed").get(0);
        // The failure event names the wlan transport and the car's VIN.
        assertEquals("wlan", failed.getString("transport"));
        assertEquals("WF0XXXGCDX8J12345", failed.getString("vin"));
    }

    @Test public void deniedAdapterAsksForRegistrationThenShowsItPending() throws Exception {
        // Removing adapters.json leaves the bonded adapter unregistered, and the app reports it as
        // not yet unlocked.
        Files.delete(data.resolve("adapters.json"));
        ObdActivity obd = open();
        awaitText("Dieser Stecker ist noch nicht freigeschaltet.", 40);
        assertTrue(shows("Stecker nicht registriert"));
        tap("Registrierung anfragen");
        awaitText("Registrierung angefragt. Freigabe steht noch aus.", 10);
        // The request file is named after the adapter address, with dashes.
        JSONObject request = new JSONObject(Files.readString(data.resolve("registration-requests/00-1D-A5-68-98-8A.json")));
        assertEquals("OBDII", request.getString("adapter_name"));
        // Tapping the radar searches again, and the app now reports the request as already
        // pending.
        described(obd, RADAR).performClick();
        awaitText("Deine Anfrage liegt Nordwerk Tuning bereits vor.", 40);
        assertTrue(shows("Registrierung ausstehend") && !shows("Registrierung anfragen"));
    }

    /** Opened behind the licence check, with the standby setup already seen. */
    private ObdActivity open() {
        context.getSharedPreferences("ObdActivity", 0).edit().putBoolean("standby_setup_seen", true).commit();
        return openVerified("pro");
    }

    /** The telemetry events the backend keeps with that outcome, oldest first. */
    private List<JSONObject> sessions(String outcome) {
        // Reads every stored event on each call, keeping those with that outcome.
        List<JSONObject> found = new ArrayList<>();
        try (var files = Files.list(data.resolve("logger-sessions"))) {
            for (Path file : files.toList()) {
                JSONObject session = new JSONObject(Files.readString(file));
                if (outcome.equals(session.getString("outcome"))) found.add(session);
            }
        } catch (Exception notYet) {
            // A missing folder or an unreadable event ends the scan and returns what was gathered
            // so far, unsorted.
            return found;
        }
        // emitted_at values are compared as strings, which orders them by time as long as they
        // share one format.
        found.sort((a, b) -> a.optString("emitted_at").compareTo(b.optString("emitted_at")));
        return found;
    }

    /** Runs the keep-alive service as Android would for the app's latest start; its notification. */
    private Notification keepAlive() {
        Intent start = null;
        // Drains every recorded start and keeps the last one; start stays null if none was
        // recorded.
        for (Intent next; (next = shadowOf(context).getNextStartedService()) != null; ) start = next;
        // Builds, creates and starts the service as Android would; startCommand(0, 1) passes no
        // flags and start id 1.
        var service = Robolectric.buildService(ObdConnectionKeepAliveService.class, start).create().startCommand(0, 1).get();
        return shadowOf(service).getLastForegroundNotification();
    }

    /** Lets the looper clock run ahead, a second at a time, until the text shows. */
    private void advance(String text, int seconds) throws Exception {
        // Each round sleeps 20 ms of real time, then moves the looper clock one second, stopping
        // early once the text shows.
        for (int second = 0; second < seconds && !shows(text); second++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // A final wait for the text, so a loop that ran out still fails here.
        awaitText(text, 5);
    }

    /** What the radar shows, from the colours it draws: the second circle is a ring, the last the centre. */
    private String radar(AdapterRadarView view) {
        List<Integer> colors = new ArrayList<>();
        // A Canvas that draws nothing and only records each circle's colour in call order.
        view.onDraw(new Canvas() {
            @Override public void drawCircle(float x, float y, float radius, Paint paint) {
                // Alpha is masked off so colours compare by RGB alone.
                colors.add(paint.getColor() & 0xFFFFFF);
            }
        });
        int success = context.getColor(R.color.portal_success) & 0xFFFFFF, centre = colors.get(colors.size() - 1);
        // A ring in the success colour means connected; otherwise a success centre means an
        // adapter was found, an accent centre means searching, and anything else means idle. At
        // least two circles must have been drawn.
        return colors.get(1) == success ? "connected" : centre == success ? "adapter"
                : centre == (context.getColor(R.color.portal_accent) & 0xFFFFFF) ? "searching" : "idle";
    }

    private static View described(Activity activity, String description) {
        ArrayList<View> views = new ArrayList<>();
        // Matches content descriptions rather than text; get(0) throws if nothing matches.
        activity.getWindow().getDecorView().findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return views.get(0);
    }
}
