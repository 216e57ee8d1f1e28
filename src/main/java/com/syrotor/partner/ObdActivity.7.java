package com.syrotor.partner;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Screen showing OBD measurements as gauge pages; this part handles the gauge settings menu. The
 * maps and volatile fields are shared across threads, hence concurrent collections and volatile.
 */
public final class ObdActivity extends NativeScreen {
    private final Map<Integer, String> readings = new ConcurrentHashMap<>();
    private final Map<Integer, Double> liveNumbers = new ConcurrentHashMap<>();
    private final Set<Integer> availablePids = ConcurrentHashMap.newKeySet();
    private volatile boolean liveConnected;
    private volatile Set<Integer> selectedPids;
    private boolean hasStoredMeasurementSelection;
    private volatile String gaugeOrder;
    private final MeasurementExtrema extrema;
    private boolean showExtrema;
    private volatile int gaugePage;
    private int cockpitPage;
    private boolean singleCockpitPageHint;
    private final Map<Integer, GaugeUnits.Unit> gaugeDisplayUnits;

    private void performDashboardAction(GaugeSettingsMenu.Action action) {
        // Every dialog callback below repeats this check, because editing may be disallowed by the
        // time the user answers an asynchronous dialog.
        if (!gaugeEditingAllowed()) return;
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        switch (action) {
            case SELECT -> selectMeasurements();
            case ORDER -> arrangeMeasurements();
            case LAYOUT -> showDashboardSettings();
            case VALUES -> showSettingsSection(GaugeSettingsMenu.Section.VALUES);
            case OPTIONS -> showSettingsSection(GaugeSettingsMenu.Section.OPTIONS);
            case EXTREMA -> {
                showExtrema = !showExtrema;
                // Persisted so the setting survives a restart.
                prefs.edit().putBoolean("gauge_extrema", showExtrema).apply();
                renderGauges();
            }
            case RESET_EXTREMA -> { extrema.reset(); refreshExtrema(); }
            case AWAKE -> {
                // Keep-awake defaults to off, so the first toggle turns it on.
                prefs.edit().putBoolean("gauge_keep_awake", !prefs.getBoolean("gauge_keep_awake", false)).apply();
                updateGaugeWakeLock();
            }
            case EDIT -> configureGaugeAppearance();
            case PAGE_SIZE -> MeasurementSelectionDialog.choosePosition(this, red, white,
                    "Gleiche Anzeigen je Seite", new String[]{
                            "2 · groß", "4 · mittel", "6 · kompakt"}, index -> {
                        if (!gaugeEditingAllowed()) return;
                        showMenuDialog(new AlertDialog.Builder(this)
                                .setTitle("Layout ändern")
                                .setMessage("Anzeigen werden neu auf Seiten verteilt. "
                                        + "Seitenbezeichnungen werden zurückgesetzt; "
                                        + "Messwerte und Designs bleiben erhalten.")
                                .setNegativeButton("Abbrechen", (d, w) -> d.cancel())
                                .setPositiveButton("Anwenden", (d, w) -> {
                                    if (!gaugeEditingAllowed()) return;
                                    SharedPreferences.Editor edit = prefs.edit()
                                            .putInt("gauge_page_size", new int[]{2, 4, 6}[index])
                                            .putBoolean("gauge_board_mode", false);
                                    // Page names are dropped because redistribution changes which
                                    // gauges a page holds. The removals are collected in the
                                    // editor and written in one apply.
                                    for (String key : prefs.getAll().keySet())
                                        if (key.startsWith("gauge_page_name_")) edit.remove(key);
                                    edit.apply();
                                    // The page indices are reset because the old page may no
                                    // longer exist after redistribution.
                                    gaugePage = 0;
                                    cockpitPage = 0;
                                    singleCockpitPageHint = false;
                                    renderGauges();
                                }));
                    });
            case DESIGN -> MeasurementSelectionDialog.choosePosition(this, red, white,
                    "Designvorlage", new String[]{
                            "Classic · Rundinstrumente", "Sport · Skalenbögen",
                            "Digital · Zahlen & kompakte Balken"}, index -> {
                        if (!gaugeEditingAllowed()) return;
                        showMenuDialog(new AlertDialog.Builder(this)
                                .setTitle("Design anwenden")
                                .setMessage("Darstellung und Wertfarbe aller ausgewählten "
                                        + "Anzeigen ändern? Skalen, Farbbereiche und "
                                        + "Warnungen bleiben erhalten.")
                                .setNegativeButton("Abbrechen", (d, w) -> d.cancel())
                                .setPositiveButton("Anwenden", (d, w) -> {
                                    if (!gaugeEditingAllowed()) return;
                                    for (SuiteMeasurements.Value value : orderedMeasurements()) {
                                        GaugeAppearance old = gaugeAppearance(value);
                                        saveGaugeAppearance(value.pid(), new GaugeAppearance(
                                                white, new int[]{2, 4, 6}[index], old.label(),
                                                old.low(), old.high(), old.warning(),
                                                old.zones(), old.warnBelow(), old.reset(),
                                                old.pulse(), old.warningColor(),
                                                old.delayMillis(), old.needleColor()), false);
                                    }
                                    // Once a generic design is applied, the brand layout selection
                                    // no longer describes the gauges, so it is cleared.
                                    prefs.edit().remove("gauge_brand_layout").apply();
                                    renderGauges();
                                }));
                    });
            case PAGE_NAME -> {
                EditText name = new EditText(this);
                name.setSingleLine(true);
                name.setText(prefs.getString("gauge_page_name_" + gaugePage,
                        "Seite " + (gaugePage + 1)));
                name.setPadding(dp(16), dp(12), dp(16), dp(12));
                // Captures the page at the time the dialog opens, so the name is saved to that
                // page even if gaugePage changes before Save is pressed.
                int page = gaugePage;
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Seitenname").setView(name)
                        .setNegativeButton("Abbrechen", (d, w) -> d.cancel())
                        .setPositiveButton("Speichern", null).create();
                dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(button -> {
                            if (!gaugeEditingAllowed()) return;
                            try {
                                prefs.edit().putString("gauge_page_name_" + page,
                                        GaugeDashboard.pageName(name.getText().toString())).apply();
                                renderGauges();
                                dialog.dismiss();
                            } catch (IllegalArgumentException invalid) {
                                name.setError(invalid.getMessage());
                            }
                        }));
                MeasurementSelectionDialog.returnOnCancel(this, dialog);
                dialog.show();
            }
            case PAGE_ORDER -> {
                List<SuiteMeasurements.Value> values = orderedMeasurements();
                int pages = dashboardPageCount(values.size());
                // A partial last page cannot be swapped whole with a full page, so only full pages
                // can move or be targets. For example, 10 gauges with 4 per page give 3 pages with
                // the last one partial, leaving 2 movable pages.
                boolean partialLast = values.size() % dashboardPageSize() != 0;
                if (partialLast && gaugePage == pages - 1) {
                    Toast.makeText(this, "Unvollständige letzte Seite: Anzeigen einzeln anordnen",
                            Toast.LENGTH_LONG).show();
                    break;
                }
                int movablePages = partialLast ? pages - 1 : pages;
                if (movablePages < 2) {
                    Toast.makeText(this, "Mindestens zwei vollständige Seiten erforderlich",
                            Toast.LENGTH_LONG).show();
                    break;
                }
                String[] choices = new String[movablePages];
                for (int index = 0; index < movablePages; index++) choices[index] = "Position " + (index + 1);
                MeasurementSelectionDialog.choosePosition(this, red, white, "Seite verschieben", choices, target -> {
                    if (!gaugeEditingAllowed()) return;
                    List<String> names = new ArrayList<>();
                    // Custom page names travel with their page. A missing name is read as "" so
                    // that it is removed again at the new index rather than stored as a name.
                    for (int page = 0; page < pages; page++)
                        names.add(prefs.getString("gauge_page_name_" + page, ""));
                    // Removing before inserting shifts the pages in between by one. Because target
                    // is below movablePages, a partial last page stays last.
                    names.add(target, names.remove(gaugePage));
                    List<SuiteMeasurements.Value> moved = GaugeDashboard.movePage(
                            values, gaugePage, target, dashboardPageSize());
                    // The new order is kept in memory and persisted together with the moved page
                    // names in one apply.
                    gaugeOrder = MeasurementOrder.encode(moved.stream()
                            .map(SuiteMeasurements.Value::pid).collect(Collectors.toList()));
                    SharedPreferences.Editor edit = prefs.edit().putString("gauge_order", gaugeOrder);
                    for (int page = 0; page < names.size(); page++) {
                        if (names.get(page).isEmpty()) edit.remove("gauge_page_name_" + page);
                        else edit.putString("gauge_page_name_" + page, names.get(page));
                    }
                    edit.apply();
                    // The view follows the moved page to its new position.
                    gaugePage = target;
                    renderGauges();
                });
            }
            case HISTORY -> MeasurementSelectionDialog.choosePosition(this, red, white,
                    "Messwert-Verlauf", new String[]{"Aus", "30 Sekunden", "60 Sekunden"}, index -> {
                        if (!gaugeEditingAllowed()) return;
                        // Zero seconds means history is off.
                        prefs.edit().putInt("gauge_history_seconds", new int[]{0, 30, 60}[index]).apply();
                        renderGauges();
                    });
            case PEAK -> {
                // The peak marker defaults to on, so the first toggle stores false.
                prefs.edit().putBoolean("gauge_peak_marker", !prefs.getBoolean("gauge_peak_marker", true)).apply();
                refreshExtrema();
            }
            case ASSIGN_PAGE -> {
                List<SuiteMeasurements.Value> values = orderedMeasurements();
                MeasurementSelectionDialog.choosePosition(this, red, white,
                        "Welche Anzeige verschieben?", values.stream()
                                .map(SuiteMeasurements.Value::name).toArray(String[]::new), index -> {
                            if (!gaugeEditingAllowed()) return;
                            int pages = dashboardPageCount(values.size());
                            String[] targetNames = new String[pages];
                            for (int page = 0; page < pages; page++)
                                targetNames[page] = prefs.getString("gauge_page_name_" + page,
                                        "Seite " + (page + 1));
                            MeasurementSelectionDialog.choosePosition(this, red, white,
                                    "Zielseite · Anzeige wird am Seitenanfang eingefügt",
                                    targetNames, target -> {
                                        if (!gaugeEditingAllowed()) return;
                                        moveGauge(values.get(index).pid(),
                                                values.get(target * dashboardPageSize()).pid());
                                        gaugePage = target;
                                        renderGauges();
                                    });
                        });
            }
            case UNITS -> configureGaugeUnits();
            case BOARD -> MeasurementSelectionDialog.choosePosition(this, red, white,
                    "Ansicht auswählen", new String[]{
                            "Gleich große Kacheln", "Großes Kombiinstrument"}, index -> {
                        if (!gaugeEditingAllowed()) return;
                        // Index 1 is the combined instrument; index 0 turns board mode off.
                        prefs.edit().putBoolean("gauge_board_mode", index == 1).apply();
                        gaugePage = 0;
                        cockpitPage = 0;
                        singleCockpitPageHint = false;
                        renderGauges();
                    });
            case SIZE -> {
                List<SuiteMeasurements.Value> values = orderedMeasurements();
                MeasurementSelectionDialog.choosePosition(this, red, white,
                        "Instrumentgröße auswählen", values.stream()
                                .map(SuiteMeasurements.Value::name).toArray(String[]::new), index -> {
                            if (!gaugeEditingAllowed()) return;
                            int pid = values.get(index).pid();
                            MeasurementSelectionDialog.choosePosition(this, red, white,
                                    "Kachelgröße · Kombiinstrument", new String[]{
                                            "Kompakt · 1 × 1", "Breit · 2 × 1", "Hochkant · 1 × 2",
                                            "Hauptinstrument · 2 × 2"}, size -> {
                                        if (!gaugeEditingAllowed()) return;
                                        // The index maps to width × height of 1 × 1, 2 × 1, 1 × 2
                                        // or 2 × 2 tiles. Choosing a tile size also switches to
                                        // board mode.
                                        prefs.edit().putInt("gauge_" + pid + "_board_w", new int[]{1, 2, 1, 2}[size])
                                                .putInt("gauge_" + pid + "_board_h", new int[]{1, 1, 2, 2}[size])
                                                .putBoolean("gauge_board_mode", true).apply();
                                        // Page positions are reset because the tile layout
                                        // determines the pages anew.
                                        gaugePage = 0;
                                        cockpitPage = 0;
                                        singleCockpitPageHint = false;
                                        renderGauges();
                                    });
                        });
            }
            case SOURCE -> chooseGaugeSource();
            case SURFACE -> MeasurementSelectionDialog.choosePosition(this, red, white,
                    "Oberfläche", new String[]{
                            "Zur Markenansicht passend", "Matt schwarz", "Carbon · dezent",
                            "Gebürstet · dunkel"}, index -> {
                        if (!gaugeEditingAllowed()) return;
                        // Stored keys follow the order of the option labels.
                        prefs.edit().putString("gauge_surface", new String[]{
                                "auto", "matte", "carbon", "brushed"}[index]).apply();
                        renderGauges();
                    });
            case BRANDS -> showBrandLayouts();
            case PROFILES -> showGaugeProfiles();
            case RESET_APPEARANCE -> resetGaugeAppearance();
            default -> { }
        }
    }

    private void chooseGaugeSource() {
        if (!gaugeEditingAllowed()) return;
        List<SuiteMeasurements.Value> values = orderedMeasurements();
        MeasurementSelectionDialog.choosePosition(this, red, white,
                "Welche Anzeige ändern?", values.stream()
                        .map(SuiteMeasurements.Value::name).toArray(String[]::new),
                index -> replaceGaugeSource(values.get(index)));
    }

    private void editGaugeAppearance(SuiteMeasurements.Value value) {
        if (!gaugeEditingAllowed()) return;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        GaugeUnits.Unit unit = displayUnit(value);
        GaugeAppearanceDialog.show(this, red, white, value.name() + " · " + unit.label(),
                GaugeUnits.appearance(gaugeAppearance(value), unit::display),
                prefs.getString("gauge_brand_layout", ""), value.pid(),
                prefs.getInt("gauge_" + value.pid() + "_brand_role", value.pid()),
                prefs.getString("gauge_surface", "auto"), edited -> {
                    // The dialog edits scales in the display unit, so the result is converted back
                    // to source units before saving. This keeps stored thresholds valid when the
                    // unit choice changes later.
                    saveGaugeAppearance(value.pid(), GaugeUnits.appearance(edited, unit::source));
                });
    }

    private void configureGaugeUnits() {
        if (!gaugeEditingAllowed()) return;
        // Only measurements with more than one unit choice are offered.
        List<SuiteMeasurements.Value> values = orderedMeasurements().stream().filter(value ->
                GaugeUnits.choices(value.unit(), value.decimals()).size() > 1).collect(Collectors.toList());
        if (values.isEmpty()) {
            Toast.makeText(this, "Für die gewählten Messwerte gibt es keine alternativen Einheiten",
                    Toast.LENGTH_LONG).show();
            return;
        }
        MeasurementSelectionDialog.choosePosition(this, red, white, "Einheit je Anzeige",
                values.stream().map(value -> value.name() + " · "
                        + displayUnit(value).label()).toArray(String[]::new), index -> {
                    if (!gaugeEditingAllowed()) return;
                    SuiteMeasurements.Value value = values.get(index);
                    List<GaugeUnits.Unit> choices = GaugeUnits.choices(value.unit(), value.decimals());
                    // These PIDs report absolute pressure
                    MeasurementSelectionDialog.choosePosition(this, red, white,
                            value.name() + ((value.pid() == 11 || value.pid() == 51
                                    || value.pid() == 83 || value.pid() == 89) ? " · Absolutdruck" : ""),
                            choices.stream().map(unit -> unit.label()
                                    + (unit.label().equals(displayUnit(value).label()) ? " · aktuell" : ""))
                                    .toArray(String[]::new), selection -> {
                                if (!gaugeEditingAllowed()) return;
                                getPreferences(MODE_PRIVATE).edit()
                                        .putString("gauge_" + value.pid() + "_unit", choices.get(selection).label())
                                        .apply();
                                renderGauges();
                            });
                });
    }

    private GaugeUnits.Unit displayUnit(SuiteMeasurements.Value value) {
        return GaugeUnits.selected(value.unit(), value.decimals(),
                getPreferences(MODE_PRIVATE).getString("gauge_" + value.pid() + "_unit", ""));
    }

    private Double displayNumber(int pid, Double number) {
        GaugeUnits.Unit unit = gaugeDisplayUnits.get(pid);
        // Null stays null, and without a unit mapping the source value passes through unchanged.
        return number == null ? null : unit == null ? number : unit.display(number);
    }

    private String displayReading(int pid) {
        // While connected, a pid the vehicle does not report shows "n. v." instead of a stale
        // value.
        if (liveConnected && !availablePids.contains(pid)) return "n. v.";
        Double value = liveNumbers.get(pid);
        GaugeUnits.Unit unit = gaugeDisplayUnits.get(pid);
        // A live number with a known unit is formatted in the chosen unit; otherwise the stored
        // reading text, or a dash, is shown.
        return value == null || unit == null ? readings.getOrDefault(pid, "—")
                : unit.format(value);
    }

    private void replaceGaugeSource(SuiteMeasurements.Value original) {
        if (!gaugeEditingAllowed()) return;
        // Only measurements not yet selected are offered, so a replacement can never duplicate a
        // gauge already on the board.
        List<SuiteMeasurements.Value> choices = Arrays.stream(SuiteMeasurements.VALUES)
                .filter(value -> !selectedPids.contains(value.pid()))
                .collect(Collectors.toList());
        if (choices.isEmpty()) {
            Toast.makeText(this, "Alle verfügbaren Messwerte sind bereits ausgewählt",
                    Toast.LENGTH_LONG).show();
            return;
        }
        MeasurementSelectionDialog.choosePosition(this, red, white,
                "Neue Messwertquelle · Einheit und Skala werden angepasst",
                choices.stream().map(value -> value.name() + " · " + value.unit())
                        .toArray(String[]::new), index -> {
                    if (!gaugeEditingAllowed()) return;
                    SuiteMeasurements.Value replacement = choices.get(index);
                    GaugeAppearance old = gaugeAppearance(original), defaults = gaugeAppearance(replacement);
                    List<Integer> order = orderedMeasurements().stream()
                            .map(SuiteMeasurements.Value::pid).collect(Collectors.toList());
                    final List<Integer> newOrder;
                    // If replaceSource rejects the swap, nothing has been changed or persisted
                    // yet.
                    try { newOrder = GaugeDashboard.replaceSource(order, original.pid(), replacement.pid()); }
                    catch (IllegalArgumentException invalid) { Toast.makeText(this, invalid.getMessage(), Toast.LENGTH_LONG).show(); return; }
                    // The insertion-ordered copy is what gets persisted. The volatile field gets
                    // an unmodifiable snapshot, so other threads never see a half-updated set.
                    Set<Integer> selected = new LinkedHashSet<>(selectedPids);
                    selected.remove(original.pid());
                    selected.add(replacement.pid());
                    selectedPids = Set.copyOf(selected);
                    hasStoredMeasurementSelection = true;
                    gaugeOrder = MeasurementOrder.encode(newOrder);
                    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                    prefs.edit().putString("selected_measurements", MeasurementPages.encode(selected))
                            .putString("gauge_order", gaugeOrder)
                            .putInt("gauge_" + replacement.pid() + "_brand_role",
                                    prefs.getInt("gauge_" + original.pid() + "_brand_role", original.pid()))
                            .putInt("gauge_" + replacement.pid() + "_board_w", prefs.getInt("gauge_" + original.pid() + "_board_w", 1))
                            .putInt("gauge_" + replacement.pid() + "_board_h", prefs.getInt("gauge_" + original.pid() + "_board_h", 1)).apply();
                    // Colour, style and needle colour carry over from the old gauge. Label, scale,
                    // zones and warnings come from the replacement's defaults, because the old
                    // limits belong to a different quantity and unit.
                    saveGaugeAppearance(replacement.pid(), new GaugeAppearance(
                            old.color(), old.style(), "", defaults.low(), defaults.high(),
                            defaults.warning(), defaults.zones(), defaults.warnBelow(), defaults.reset(),
                            defaults.pulse(), defaults.warningColor(), defaults.delayMillis(),
                            old.needleColor()));
                });
    }

    private void showBrandLayouts() {
        if (!gaugeEditingAllowed()) return;
        MeasurementSelectionDialog.choosePosition(this, red, white,
                "Fertige Markenlayouts", GaugeBrandLayouts.ALL.stream()
                        .map(GaugeBrandLayouts.Template::name).toArray(String[]::new), index -> {
                    if (!gaugeEditingAllowed()) return;
                    GaugeBrandLayouts.Template template = GaugeBrandLayouts.ALL.get(index);
                    // This template gets its own confirmation and always loads including
                    // measurements.
                    if ("golf4_tdi".equals(template.id())) {
                        showMenuDialog(new AlertDialog.Builder(this)
                                .setTitle("Golf 4 TDI")
                                .setMessage("Lädt die festen Zusatzwerte des Golf 4 TDI im "
                                        + "Hoch- und Querformat. Zeiger und Zahlen stammen "
                                        + "aus aktuellen OBD-Messungen; nicht unterstützte "
                                        + "Werte bleiben leer. PID 0E bleibt bis zur Diesel-"
                                        + "Prüfung ausgeblendet.")
                                .setNegativeButton("Zurück", (dialog, which) -> showBrandLayouts())
                                .setPositiveButton("Profil laden", (dialog, which) ->
                                        applyBrandLayout(template, true)));
                        return;
                    }
                    MeasurementSelectionDialog.choosePosition(this, red, white, template.name(),
                            new String[]{"Fertiges Layout laden · inklusive Messwerte",
                                    "Design auf meine Anzeigen anwenden"}, action -> {
                                String message = template.description() + ".\n\n"
                                        + (action == 0
                                        ? "Lädt die vorbereitete Anordnung und Messwertauswahl. "
                                        + "Alle Werte und Anzeigen bleiben danach änderbar. "
                                        + "Fahrzeugunterstützung wird beim Verbinden geprüft; "
                                        + "nicht verfügbare Werte bleiben ohne Messwert."
                                        : "Behält deine Messwertauswahl, Skalen und Warnungen "
                                        + "bei und ersetzt Design und Anordnung.")
                                        + "\n\nEigene Anpassungen vorher als Dashboard-Profil "
                                        + "speichern. Markenansichten unterscheiden sich je "
                                        + "nach Modell und Baujahr.";
                                showMenuDialog(new AlertDialog.Builder(this)
                                        .setTitle(template.name())
                                        .setMessage(message)
                                        .setNegativeButton("Zurück", (dialog, which) -> showBrandLayouts())
                                        .setPositiveButton("Anwenden", (dialog, which) ->
                                                applyBrandLayout(template, action == 0)));
                            }, this::showBrandLayouts);
                }, this::showGaugeOptions);
    }

}
