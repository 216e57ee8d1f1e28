/*
 * Exercises live gauges, their configuration and CSV export through Robolectric, starting each
 * from the same entry point a user would. The private helpers find views in the latest showing
 * dialog first, then in the top window. After every tap they follow outgoing intents and drain the
 * main looper, so each step sees the resulting state. The configuration test builds a dashboard,
 * saves it as a profile, overwrites it with a brand layout, reloads the profile and then recreates
 * the activity, checking that the dashboard is the same after each of these steps.
 */
package com.syrotor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/** Live gauges, their configuration and the recording, each from where its user starts it. */
public class GaugeJobsTest extends AppHarness {
    @Test public void liveDataPollsPagesFullscreenWarningAndLayouts() throws Exception {
        // A coolant warning at 45 °C, as the appearance dialog stores it; the car reports 50 °C.
        context.getSharedPreferences("ObdActivity", 0).edit().putString("gauge_5_warning", "45").commit();
        // connectLive opens ObdActivity as a verified caller, connects and waits for live values.
        grant("");
        connectLive();
        // The car reports 50 °C, which meets the stored 45 °C threshold, so the coolant number
        // turns to the accent colour. Intake air at 20 °C has no warning and stays opaque white.
        await("coolant warns", 10, () -> "50".equals(reading("Kühlmitteltemperatur"))
                && face("Kühlmitteltemperatur").getCurrentTextColor() == context.getColor(R.color.portal_accent));
        assertEquals("20", reading("Ansauglufttemperatur"));
        assertEquals(0xFFFFFFFF, face("Ansauglufttemperatur").getCurrentTextColor());
        assertTrue(texts().toString(), texts().containsAll(List.of("1/3", "Drehzahl", "Live")));
        press("Nächste Seite");
        await("page 2", 10, () -> "99".equals(reading("Saugrohrdruck")) && texts().contains("2/3"));
        press("Anzeigen im Vollbild");
        // Fullscreen hides both the disconnect and diagnosis controls while keeping the gauges.
        assertFalse(shows("Verbindung trennen") || shows("Diagnose"));
        assertTrue(shows("Saugrohrdruck"));
        press("Vollbild verlassen");
        assertTrue(shows("Verbindung trennen"));
        // The layouts, chosen in the configuration the portal opens while the adapter stays connected.
        configure();
        settings("Layout & Seiten", "Ansicht", "Großes Kombiinstrument");
        // Each layout change is confirmed by its view class appearing while readings keep
        // arriving.
        await("board", 10, () -> shown(GaugeBoardView.class) && "50".equals(reading("Kühlmitteltemperatur")));
        settings("Fertige Markenlayouts", "CUPRA · Sport", "Fertiges Layout laden · inklusive Messwerte");
        tap("Anwenden");
        await("cockpit", 10, () -> shown(GaugeCockpitView.class) && shows("CUPRA · SPORT")
                && "50".equals(reading("Kühlmitteltemperatur")));
        settings("Dashboard-Profile", "Golf 4 TDI · integrierte Vorlage");
        tap("Profil laden");
        assertTrue(shown(Golf4TdiPanelView.class) && shows("Fünf Zusatzwerte"));
    }

    @Test public void gaugeConfigurationIsKeptAfterARestart() throws Exception {
        grant("");
        configure();
        settings("Messwerte & Einheiten", "Messwerte auswählen");
        type("Messwert oder Einheit suchen", "motoröl");
        // Searching narrows the list to one hit. Only one checkbox is shown while the six chosen
        // measurements stay selected.
        assertTrue(shows("6 ausgewählt · 1 Treffer"));
        assertEquals(1, shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof CheckBox).size());
        press("Motoröltemperatur\n°C");
        press("Übernehmen");
        settings("Messwerte & Einheiten", "Einheiten", "Kühlmitteltemperatur · °C", "°F");
        settings("Anzeige bearbeiten", "Kühlmitteltemperatur");
        type("Eigene Beschriftung", "Wasser");
        press("Warnung");
        type("Warnschwelle · leer = aus", "230");
        press("Speichern");
        // The reorder entry moves rpm from slot 1 to slot 3 of page 1.
        settings("Messwerte & Einheiten", "Reihenfolge ändern", "Seite 1 · Platz 1 · Motordrehzahl",
                "Seite 1 · Platz 3 · Kühlmitteltemperatur");
        // From here on assertDashboard must hold after saving, after loading the profile back, and
        // after recreating the activity.
        assertDashboard();
        settings("Dashboard-Profile", "Alltag · leer", "Aktuelles Dashboard hier speichern");
        tap("Bestätigen");
        settings("Dashboard-Profile", "Alltag · gespeichert", "Umbenennen");
        // The rename dialog's field has no description, so type(null, …) fills the dialog's first
        // field.
        type(null, "Winter");
        tap("Speichern");
        assertTrue(shows("Winter · gespeichert"));
        settings("Fertige Markenlayouts", "Audi · Virtual Cockpit Classic", "Fertiges Layout laden · inklusive Messwerte");
        tap("Anwenden");
        // The Audi layout replaces the measurements: fuel level appears and intake air is gone.
        // This proves the later profile load really restores the old dashboard.
        assertTrue(shows("Kraftstofffüllstand · %") && !shows("Ansaugluft"));
        settings("Dashboard-Profile", "Winter · gespeichert", "Profil laden");
        tap("Bestätigen");
        assertDashboard();
        ((ActivityController<?>) app.activities.get(ObdActivity.class)).recreate();
        awaitText("Anzeigen anpassen · Änderungen", 20);
        assertDashboard();
        settings("Anzeige bearbeiten", "Kühlmitteltemperatur", "Warnung");
        // The threshold typed as 230 comes back formatted as 230.0.
        assertEquals("230.0", ((EditText) lookup(v -> "Warnschwelle · leer = aus".contentEquals(
                String.valueOf(v.getContentDescription())))).getText().toString());
        press("Abbrechen");
        settings("Dashboard-Profile", "Winter · gespeichert", "Profil löschen");
        tap("Bestätigen");
        settings("Dashboard-Profile");
        // Deleting the profile empties the slot but keeps its name.
        assertTrue(shows("Winter · leer"));
    }

    @Test public void gaugeConfigurationWithoutProIsRefused() throws Exception {
        // Launched without openVerified, the configure link shows the not-unlocked message and
        // none of the gauges.
        app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("syrotor://logger/configure")));
        awaitText("OBD ist für dieses Konto nicht freigeschaltet.", 20);
        assertFalse(shows("Anzeigen-Vorschau") || shows("Drehzahl"));
    }

    @Test public void recordingIsExportedToTheChosenDocument() throws Exception {
        ObdActivity activity = connectLive();
        press("Aufzeichnung");
        press("Aufzeichnung starten");
        // Three seconds of simulated time lets the recording collect samples before it is stopped.
        app.run(Duration.ofSeconds(3));
        press("Aufzeichnung");
        press("Aufzeichnung stoppen");
        press("Aufzeichnung");
        press("Letzte Aufzeichnung exportieren");
        Intent create = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The document the user picks: a provider's content Uri backed by a file.
        File document = folder.newFile("export.csv");
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aexport.csv");
        // The chosen document's content Uri is backed by a real temporary file, so the export can
        // be read back line by line.
        shadowOf(context.getContentResolver()).registerOutputStream(uri, new FileOutputStream(document));
        // Returning the picked Uri as the CREATE_DOCUMENT result starts the write into that file.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        List<String> lines = Files.readAllLines(document.toPath());
        assertTrue(lines.get(0).startsWith("# RG Logger; catalog="));
        assertEquals("# vehicle=https://files.partner-portal.example/customer-app/" + ACCESS_ID + "/diagnostics", lines.get(1));
        assertTrue(lines.contains("# PID 5; Kühlmitteltemperatur; °C"));
        int header = lines.indexOf("timestamp_ms,pid,value");
        // More than six rows must follow the CSV header. At least one row needs a 13-digit
        // millisecond timestamp, PID 5 and the value 50.0.
        assertTrue(lines.size() > header + 6 && lines.stream().anyMatch(line -> line.matches("\\d{13},5,50\\.0")));
    }

    /** The order, label, unit and pages the configuration test leaves. */
    private void assertDashboard() {
        String shown = String.join("|", texts());
        // Texts joined with | must show two pages, then speed, the relabelled Wasser in °F, rpm
        // and intake air, in that order.
        assertTrue(shown, shown.matches(".*\\|1/2\\|Geschwindigkeit\\|.*\\|Wasser\\|°F\\|.*\\|Drehzahl\\|.*\\|Ansaugluft\\|.*"));
    }

    /** Opens ObdActivity as a verified caller, connects the bonded adapter and opens "Live-Daten". */
    private ObdActivity connectLive() throws Exception {
        ObdActivity activity = openVerified("pro");
        if (shows("OBD-Verbindung im Standby")) tap("Später");
        awaitText("Verbunden", 40);
        // The end of the connect shows "Diagnose" again, so the tab is tapped until values arrive.
        await("live values", 30, () -> {
            // The connect's end switches back to diagnosis, so a single tap may be undone.
            if (!shows("Live · ")) tap("Live-Daten");
            return shows("Live · ");
        });
        return activity;
    }

    /** Opens syrotor://logger/configure as the portal does and waits for the verified screen. */
    private void configure() throws Exception {
        app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("syrotor://logger/configure")));
        awaitText("Anzeigen anpassen · Änderungen", 20);
    }

    /** Opens "Anzeigen anpassen" and follows the entries. */
    private void settings(String... path) {
        press("Anzeigen anpassen");
        for (String entry : path) press(entry);
    }

    /** The gauge number of a measurement, found by its spoken name. */
    private TextView face(String name) {
        // Edit fields are excluded because dialog fields can carry the same description prefix.
        return (TextView) lookup(v -> v instanceof TextView && !(v instanceof EditText)
                && String.valueOf(v.getContentDescription()).startsWith(name + " · "));
    }

    private String reading(String name) {
        return face(name).getText().toString();
    }

    private boolean shown(Class<? extends View> type) {
        return find(top().getWindow().getDecorView(), type::isInstance) != null;
    }

    /** Taps the shown view with that text or description (open dialog first), or the row holding it. */
    private void press(String label) {
        View view = lookup(v -> v instanceof TextView text && label.contentEquals(text.getText())
                || label.contentEquals(String.valueOf(v.getContentDescription())));
        while (!view.isClickable() && view.getParent() instanceof View parent) view = parent;
        view.performClick();
        // Outgoing intents are followed and the main looper drained, so dialogs and activities
        // opened by the click exist before the next lookup.
        app.follow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the shown field with that description, or into the dialog's first field (null). */
    private void type(String description, String text) {
        ((EditText) lookup(v -> v instanceof EditText
                && (description == null || description.contentEquals(String.valueOf(v.getContentDescription())))))
                .setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View lookup(Predicate<View> match) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first because it covers the window. A dismissed latest
        // dialog is ignored.
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), match) : null;
        if (found == null) found = find(top().getWindow().getDecorView(), match);
        // On a miss, the assertion message lists every visible text to help locate the wrong
        // label.
        assertFalse("Not shown in " + texts(), found == null);
        return found;
    }
}
