package com.syrotor.partner;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

// This file is an excerpt of the ObdActivity class. It holds the code that refreshes the
// gauge cockpit, the extrema labels and the freshness indicators, and that opens the
// settings and recording menus. The members listed below are declared in other excerpts
// of the same class and are used here:
//   private int dashboardPageSize()
//   private boolean dashboardBoardMode()
//   private void performDashboardAction(GaugeSettingsMenu.Action action)
//   private void editGaugeAppearance(SuiteMeasurements.Value value)
//   private GaugeUnits.Unit displayUnit(SuiteMeasurements.Value value)
//   private Double displayNumber(int pid, Double number)
//   private String displayReading(int pid)
//   private void replaceGaugeSource(SuiteMeasurements.Value original)
//   private boolean gaugeEditingAllowed()
//   private List<SuiteMeasurements.Value> orderedMeasurements()
//   private void toggleRecording()
//   private void exportRecording()
public final class ObdActivity extends NativeScreen {
    private final Map<Integer, TextView> gaugeFreshness = new HashMap<>();
    private final Map<Integer, GaugeHistoryDrawable> gaugeHistories = new HashMap<>();
    private final Map<Integer, TextView> gauges = new HashMap<>();
    private final Map<Integer, Double> liveNumbers = new ConcurrentHashMap<>();
    private final Map<Integer, Long> liveReadAt = new ConcurrentHashMap<>();
    private final Set<Integer> availablePids = ConcurrentHashMap.newKeySet();
    private TextView pageStatus;
    private ImageButton previousPage;
    private ImageButton nextPage;
    private GaugeToolbar pageNavigation;
    private ImageView gaugeLogo;
    private GaugeCockpitView cockpitView;
    private Golf4TdiPanelView golf4TdiPanel;
    private boolean cockpitPaged;
    private int cockpitPages;
    private int cockpitPage;
    private volatile boolean liveConnected;
    private volatile String obdTier;

    private final MeasurementExtrema extrema;
    private final Map<Integer, TextView> extremaLabels;
    private final Map<Integer, TextView> extremaMaxLabels;
    private final Map<Integer, GaugeWarningPresenter> gaugeWarnings;
    private final Map<Integer, GaugeScaleDrawable> gaugeScales;
    private boolean showExtrema;

    private void refreshExtrema() {
        for (SuiteMeasurements.Value measurement : orderedMeasurements()) { TextView label = extremaLabels.get(measurement.pid()); if (label == null) continue;
            MeasurementExtrema.Range range = extrema.range(measurement.pid());
            GaugeScaleDrawable scale = gaugeScales.get(measurement.pid());
            // The peak marker follows the "gauge_peak_marker" preference, which defaults to on. It
            // is cleared with null when the preference is off or no range has been recorded yet.
            if (scale != null) scale.peak(getPreferences(MODE_PRIVATE).getBoolean("gauge_peak_marker", true) && range != null ? displayNumber(measurement.pid(), range.max()) : null);
            GaugeUnits.Unit unit = displayUnit(measurement);
            // Without a recorded range both labels show a dash instead of a number.
            label.setText(range == null ? "Min —" : "Min " + unit.format(range.min()));
            TextView maximum = extremaMaxLabels.get(measurement.pid()); if (maximum != null) maximum.setText(range == null ? "Max —" : "Max " + unit.format(range.max())); }
    }

    private boolean gaugeFullscreen;
    private boolean gaugeConfiguration;
    private boolean gaugeConfigurationVerified;

    private void showGaugeOptions() {
        // In configuration mode, settings open only for the "pro" tier once verified. Otherwise
        // the call does nothing and the recording menu is not offered.
        if (gaugeConfiguration) {
            if ("pro".equals(obdTier) && gaugeConfigurationVerified) showSettingsSection(GaugeSettingsMenu.Section.HOME);
            return;
        }
        MeasurementSelectionDialog.choosePosition(this, red, white, "Aufzeichnung",
                new String[] { recording ? "Aufzeichnung stoppen" : "Aufzeichnung starten", "Letzte Aufzeichnung exportieren" },
                choice -> { if (choice == 0) toggleRecording(); else exportRecording(); });
    }

    private volatile int gaugePage;

    private int gray;
    private TextView catalogSummary;
    private TextView updated;
    private volatile boolean recording;
    private volatile Set<Integer> selectedPids;

    private void refreshGaugeFreshness() {
        long now = System.currentTimeMillis();
        if (cockpitView != null) cockpitView.state(gaugeConfiguration && !liveConnected ? "VORSCHAU · KEINE MESSUNG" : liveConnected ? "" : "GETRENNT · LETZTE WERTE");
        if (golf4TdiPanel != null) golf4TdiPanel.update(liveConnected, availablePids);
        for (Map.Entry<Integer, TextView> entry : gaugeFreshness.entrySet()) {
            int pid = entry.getKey();
            Long observed = liveReadAt.get(pid);
            // Only a connected source can count as fresh, so every reading shown while
            // disconnected or in preview gets the amber colour.
            boolean fresh = liveConnected && GaugeHistory.fresh(observed, now);
            String text;
            // The branch order decides which status wins: preview, then disconnected, then
            // unsupported PID, then no reading yet, then live or stale.
            if (gaugeConfiguration && !liveConnected) {
                text = "Vorschau · keine Messung";
            } else if (!liveConnected) {
                text = "Getrennt · letzter Wert";
            } else if (!availablePids.contains(pid)) {
                text = "Nicht unterstützt";
            } else if (observed == null) {
                text = "Warte auf Messwert";
            } else if (fresh) {
                text = "Live";
            } else {
                // Clamped at zero so a read time later than the current clock shows "0 s" rather
                // than a negative age. For example, a read 4 500 ms ago shows "Veraltet · 4 s".
                long seconds = Math.max(0L, (now - observed) / 1_000L);
                text = "Veraltet · " + seconds + " s";
            }
            entry.getValue().setText(text);
            entry.getValue().setTextColor(fresh ? gray : 0xFFFFBD36);
            TextView gauge = gauges.get(pid);
            if (gauge != null) {
                gauge.setText(displayReading(pid));
                Double freshNumber = null;
                // A stale value clears the warning and greys the number, so an old reading cannot
                // keep an alarm lit.
                if (!fresh) {
                    GaugeWarningPresenter warning = gaugeWarnings.get(pid);
                    if (warning != null) warning.sample(null);
                    gauge.setTextColor(gray);
                }
                GaugeScaleDrawable scale = gaugeScales.get(pid);
                if (scale != null) {
                    // The scale gets a number only while fresh, and null otherwise.
                    if (fresh) freshNumber = displayNumber(pid, liveNumbers.get(pid));
                    scale.sample(freshNumber);
                }
            }
            GaugeHistoryDrawable history = gaugeHistories.get(pid);
            if (history != null) history.invalidateSelf();
        }
    }

    private AlertDialog showMenuDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        boolean returnToMenu = MeasurementSelectionDialog.returnOnCancel(this, dialog);
        // AlertDialog buttons exist only after show(), so the listener is attached afterwards.
        dialog.show();
        if (returnToMenu && dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> dialog.cancel());
        return dialog;
    }

    private void showDashboardSettings() { showSettingsSection(GaugeSettingsMenu.Section.LAYOUT); }

    /**
     * The defaults here must match those read elsewhere, such as the peak marker's "true", or the
     * menu shows a different state from the gauges.
     */
    private GaugeSettingsMenu.State gaugeMenuState() { SharedPreferences preferences = getPreferences(MODE_PRIVATE); return new GaugeSettingsMenu.State(selectedPids.size(), dashboardPageSize(), dashboardBoardMode(), showExtrema, preferences.getBoolean("gauge_peak_marker", true), preferences.getBoolean("gauge_keep_awake", false), preferences.getInt("gauge_history_seconds", 0), GaugeBrandStyle.surfaceLabel(preferences.getString("gauge_surface", "auto"))); }

    private void showSettingsSection(GaugeSettingsMenu.Section section) {
        if (!gaugeEditingAllowed()) return;
        // Entries are rebuilt from the current state each time they are listed and again on a tap,
        // so the index refers to the same list. HOME has no back action. Other sections return to
        // showGaugeOptions.
        MeasurementSelectionDialog.chooseActions(this, red, white, GaugeSettingsMenu.title(section), () -> GaugeSettingsMenu.entries(section, gaugeMenuState()).stream().map(entry -> new MeasurementSelectionDialog.Choice(entry.title(), entry.detail(), entry.checked())).collect(Collectors.toList()), index -> {
            // Checked again because the permission can change while the menu is open.
            if (!gaugeEditingAllowed()) return;
            performDashboardAction(GaugeSettingsMenu.entries(section, gaugeMenuState()).get(index).action());
        }, section == GaugeSettingsMenu.Section.HOME ? null : this::showGaugeOptions);
    }

    private void editCockpitMeasurement(SuiteMeasurements.Value measurement) {
        if (!gaugeEditingAllowed()) return;
        MeasurementSelectionDialog.choosePosition(this, red, white, measurement.name(),
                new String[] { "Design, Farben, Skala & Warnung", "Messwertquelle ändern" },
                choice -> { if (!gaugeEditingAllowed()) return; if (choice == 0) editGaugeAppearance(measurement); else replaceGaugeSource(measurement); });
    }

    private void finishGaugeRender(List<SuiteMeasurements.Value> page, int pageCount) {
        updated.setText(gaugeConfiguration && !liveConnected ? "Anzeigen-Vorschau" : liveConnected ? page.size() + " unterstützte Messwerte" : "Live-Daten bereit");
        catalogSummary.setText(gaugeConfiguration && !liveConnected ? "Gespeichert auf diesem Gerät · Fahrzeugunterstützung wird beim Verbinden geprüft" : liveConnected && pageCount > 1 ? "Weitere Werte mit den Seitenpfeilen anzeigen" : "Standard-PID-Satz (Motor)");
        if (golf4TdiPanel != null) {
            // The Golf 4 TDI panel overwrites both texts set just above, so these lines must stay
            // after them.
            updated.setText(liveConnected ? "Golf 4 TDI · " + page.size() + " Zusatzwerte verfügbar" : "Golf 4 TDI · bereit");
            catalogSummary.setText("Fünf Zusatzwerte · Hoch- und Querformat · fehlende Werte bleiben leer");
        }
        // Cockpit paging has its own page index and count. Page buttons and the status follow
        // whichever paging is active.
        int visiblePage = cockpitPaged ? cockpitPage : gaugePage;
        int visiblePages = cockpitPaged ? cockpitPages : pageCount;
        // The stored name is keyed by gaugePage and only appears when cockpit paging is off. With
        // no stored name, page 0 reads "Seite 1", so the status becomes "Seite 1 · 1/3" for three
        // pages.
        String pageName = getPreferences(MODE_PRIVATE).getString("gauge_page_name_" + gaugePage,
                "Seite " + (gaugePage + 1));
        pageStatus.setText((visiblePage + 1) + "/" + visiblePages);
        pageStatus.setContentDescription(cockpitPaged
                ? "Zusatzwertgruppe " + (visiblePage + 1) + " von " + visiblePages
                : pageName + " · " + (visiblePage + 1) + "/" + visiblePages);
        gaugeLogo.setVisibility(gaugeFullscreen ? View.VISIBLE : View.GONE);
        // A single page hides the status in board mode and in fullscreen.
        pageStatus.setVisibility(dashboardBoardMode() && visiblePages == 1 ? View.GONE : gaugeFullscreen && visiblePages == 1 ? View.GONE : View.VISIBLE);
        pageNavigation.setVisibility(View.VISIBLE);
        previousPage.setVisibility(visiblePages > 1 ? View.VISIBLE : View.GONE);
        nextPage.setVisibility(visiblePages > 1 ? View.VISIBLE : View.GONE);
        previousPage.setEnabled(visiblePage > 0);
        nextPage.setEnabled(visiblePage + 1 < visiblePages);
        previousPage.setContentDescription(cockpitPaged ? "Vorherige Zusatzwerte" : "Vorherige Seite");
        nextPage.setContentDescription(cockpitPaged ? "Nächste Zusatzwerte" : "Nächste Seite");
        previousPage.setTooltipText(previousPage.getContentDescription());
        nextPage.setTooltipText(nextPage.getContentDescription());
        // Extrema are refreshed before freshness, so the last step leaves each gauge's text and
        // scale in their freshness state.
        refreshExtrema();
        refreshGaugeFreshness();
    }

}
