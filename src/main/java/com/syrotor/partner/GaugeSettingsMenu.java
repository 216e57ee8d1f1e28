/*
 * Describes the settings page as data: a title per section and a fixed list of entries, each
 * pairing an action with a German title and detail text. Details that reflect current settings are
 * filled from a State snapshot passed in by the caller, so the lists are rebuilt whenever entries
 * is called. Entries for on/off options carry a checked flag; all others leave it null.
 */
package com.syrotor.partner;

import java.util.List;

/**
 * Menüschema für die Einstellungsseite.
 */
final class GaugeSettingsMenu {
    /**
     * HOME is the top level; the other three sections are reached from it.
     */
    enum Section { HOME, VALUES, LAYOUT, OPTIONS }

    /**
     * Several actions share names with sections (VALUES, LAYOUT, OPTIONS) and appear as home
     * entries.
     */
    enum Action { BRANDS, EDIT, VALUES, LAYOUT, PROFILES, OPTIONS, SELECT, ORDER, SOURCE, ASSIGN_PAGE, SIZE, BOARD, PAGE_SIZE, DESIGN, SURFACE, PAGE_NAME, PAGE_ORDER, EXTREMA, RESET_EXTREMA, PEAK, HISTORY, AWAKE, RESET_APPEARANCE, UNITS }

    private GaugeSettingsMenu() {}

    /**
     * Snapshot of current settings used only to render detail text and checked flags; history is
     * in seconds, 0 meaning off.
     */
    static final record State(int selected, int pageSize, boolean board, boolean extrema, boolean peak, boolean awake, int history, String surface) {}

    /**
     * checked is null for plain entries and true or false for toggles.
     */
    static final record Entry(Action action, String title, String detail, Boolean checked) {
        Entry(Action action, String title, String detail) {
            this(action, title, detail, null);
        }
    }

    static String title(Section section) {
        switch (section) {
            case HOME: return "Anzeigen anpassen";
            case VALUES: return "Messwerte & Einheiten";
            case LAYOUT: return "Layout & Seiten";
            // OPTIONS and any other section fall to this title.
            default: return "Anzeigeoptionen";
        }
    }

    /**
     * Returns immutable lists built with List.of, in display order.
     */
    static List<Entry> entries(Section section, State state) {
        switch (section) {
            case VALUES: return List.of(
                    new Entry(Action.SELECT, "Messwerte auswählen", state.selected() + " ausgewählt · Fahrzeugunterstützung beim Verbinden"),
                    new Entry(Action.ORDER, "Reihenfolge ändern", "Anzeige wählen und an eine andere Position setzen"),
                    new Entry(Action.SOURCE, "Messwert ersetzen", "Andere Quelle für eine vorhandene Anzeige wählen"),
                    new Entry(Action.ASSIGN_PAGE, "Auf andere Seite verschieben", "Anzeige und gewünschte Zielseite wählen"),
                    new Entry(Action.SIZE, "Instrumentgröße", "Kompakt, breit, hochkant oder Hauptinstrument"),
                    new Entry(Action.UNITS, "Einheiten", "Je Anzeige: kPa/bar/psi, km/h/mph, °C/°F und weitere"));
            case LAYOUT: return List.of(
                    new Entry(Action.BOARD, "Ansicht", state.board() ? "Aktuell: großes Kombiinstrument" : "Aktuell: gleich große Kacheln"),
                    new Entry(Action.PAGE_SIZE, "Anzeigen pro Seite", "Aktuell: " + state.pageSize() + " · Auswahl: 2, 4 oder 6"),
                    new Entry(Action.DESIGN, "Design für alle Anzeigen", "Classic, Sport oder Digital"),
                    new Entry(Action.SURFACE, "Hintergrund", "Aktuell: " + state.surface()),
                    new Entry(Action.PAGE_NAME, "Seite benennen", "Der aktuellen Seite einen eigenen Namen geben"),
                    new Entry(Action.PAGE_ORDER, "Seitenreihenfolge", "Die aktuelle Seite an eine andere Position setzen"));
            case OPTIONS: return List.of(
                    new Entry(Action.EXTREMA, "Min/Max anzeigen", "Kleinsten und größten gemessenen Wert anzeigen", state.extrema()),
                    new Entry(Action.PEAK, "Maximalwert markieren", "Höchsten Messwert zusätzlich auf der Skala markieren", state.peak()),
                    new Entry(Action.AWAKE, "Bildschirm wach halten", "Während der verbundenen Live-Ansicht", state.awake()),
                    new Entry(Action.HISTORY, "Messwert-Verlauf", state.history() == 0 ? "Aktuell: aus" : "Aktuell: " + state.history() + " Sekunden"),
                    new Entry(Action.RESET_EXTREMA, "Min/Max zurücksetzen", "Gemessene Extremwerte neu beginnen"),
                    new Entry(Action.RESET_APPEARANCE, "Anzeige zurücksetzen", "Eine Anzeige wählen · Bestätigung erforderlich"));
            // HOME is the default branch, so it also lists the entries for any section without its
            // own case.
            default: return List.of(
                    new Entry(Action.BRANDS, "Fertige Markenlayouts", "Vorlagen nach Fahrzeugmarke"),
                    new Entry(Action.EDIT, "Anzeige bearbeiten", "Design, Farben, Skala und Warnung"),
                    new Entry(Action.VALUES, "Messwerte & Einheiten", state.selected() + " ausgewählt · Einheiten und Anordnung"),
                    new Entry(Action.LAYOUT, "Layout & Seiten", "Kombiinstrument, Hintergrund und Seiten"),
                    new Entry(Action.PROFILES, "Dashboard-Profile", "Einstellungen sichern und wieder laden"),
                    new Entry(Action.OPTIONS, "Anzeigeoptionen", "Min/Max, Verlauf und Bildschirm"));
        }
    }
}
