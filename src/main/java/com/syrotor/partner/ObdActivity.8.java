package com.syrotor.partner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class ObdActivity extends NativeScreen {
	private volatile ElmLive.Session session;
	private volatile String obdTier;
	private volatile Set<Integer> selectedPids;
	private volatile boolean liveConnected;
	private boolean gaugeConfiguration;
	private boolean gaugeConfigurationVerified;
	private LinearLayout livePanel;
	private ImageButton measurementButton;
	private ImageButton gaugeOptionsButton;
	private ImageButton fullscreenButton;
	private boolean gaugeFullscreen;
	private LinearLayout screenRoot;
	private int[] previousRootPadding;
	private int previousSystemUi;
	private final Map<View, Integer> fullscreenVisibility;
	private LinearLayout gaugeGrid;
	private volatile String gaugeOrder;
	private final MeasurementExtrema extrema;
	private boolean liveScreen;
	private boolean showExtrema;
	private boolean hasStoredMeasurementSelection;
	private GaugeToolbar pageNavigation;
	private volatile int gaugePage;
	private int cockpitPage;
	private boolean singleCockpitPageHint;
	/**
	 * With reset, the dashboard is replaced by the template preset; without it, the current
	 * measurements are only reordered to fit the template.
	 */
	private void applyBrandLayout(GaugeBrandLayouts.Template t, boolean reset) {
		if (!gaugeEditingAllowed()) return;
		List<Integer> order = reset ? GaugeBrandLayouts.preset(t)
			: GaugeBrandLayouts.order(orderedMeasurements().stream().map(SuiteMeasurements.Value::pid).collect(Collectors.toList()), t);
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit().putBoolean("gauge_board_mode", true)
			.putString("gauge_brand_layout", t.id()).putBoolean("gauge_brand_anchors", true);
		if (reset) {
			selectedPids = Set.copyOf(order); hasStoredMeasurementSelection = true;
			e.putString("selected_measurements", MeasurementPages.encode(order)).putString("gauge_surface", "auto")
				.putInt("gauge_page_size", 6);
			// All page names are removed so that only page 0 carries the template name after the
			// reset.
			for (String key : p.getAll().keySet())
				if (key.startsWith("gauge_page_name_")) e.remove(key);
			e.putString("gauge_page_name_0", t.name());
			// Per-gauge unit overrides are cleared for the profile's live values so those values
			// show in their default units.
			if ("golf4_tdi".equals(t.id()))
				for (int pid : Golf4TdiProfile.LIVE_PIDS) e.remove("gauge_" + pid + "_unit");
		}
		// Each gauge keeps its label, scale and warnings, while color, style and needle color come
		// from the template. render=false avoids one redraw per gauge; renderGauges runs once at
		// the end.
		for (SuiteMeasurements.Value v : MeasurementPages.selected(order)) {
			GaugeAppearance a = gaugeAppearance(v);
			saveGaugeAppearance(v.pid(), new GaugeAppearance(white, GaugeBrandLayouts.style(v.pid(), t),
				a.label(), a.low(), a.high(), a.warning(), a.zones(), a.warnBelow(), a.reset(), a.pulse(),
				a.warningColor(), a.delayMillis(), t.color()), false);
			GaugeBoardLayout.Span span = GaugeBrandLayouts.span(v.pid(), t);
			e.putInt("gauge_" + v.pid() + "_board_w", span.width()).putInt("gauge_" + v.pid() + "_board_h", span.height())
				.putInt("gauge_" + v.pid() + "_brand_role", v.pid());
		}
		// The in-memory order is set alongside the stored one, and the page counters are reset
		// because the page count may have changed.
		gaugeOrder = MeasurementOrder.encode(order); e.putString("gauge_order", gaugeOrder).apply();
		gaugePage = 0; cockpitPage = 0; singleCockpitPageHint = false; renderGauges();
	}
	private void showGaugeProfiles() {
		if (!gaugeEditingAllowed()) return;
		SharedPreferences p = getPreferences(MODE_PRIVATE); String[] defaults = {"Alltag", "Sport", "Diagnose", "Profil 4", "Profil 5"};
		String[] labels = new String[6]; labels[0] = "Golf 4 TDI · integrierte Vorlage";
		// Entry 0 is the built-in template, and entries 1 to 5 map to stored profiles 0 to 4,
		// hence idx = slot - 1.
		for (int i = 0; i < 5; i++) labels[i + 1] = p.getString("profile_" + i + "_name", defaults[i]) + (p.getBoolean("profile_" + i + "_saved", false) ? " · gespeichert" : " · leer");
		MeasurementSelectionDialog.choosePosition(this, red, white, "Dashboard-Profile · auf diesem Gerät", labels, slot -> {
			if (!gaugeEditingAllowed()) return;
			if (slot == 0) { GaugeBrandLayouts.Template f = GaugeBrandLayouts.find("golf4_tdi"); showMenuDialog(new AlertDialog.Builder(this).setTitle("Golf 4 TDI").setMessage("Golf-IV-Instrumente mit fünf bestätigten Zusatzwerten laden? Das aktuelle Dashboard wird ersetzt; eigene Anpassungen bitte zuvor speichern.").setNegativeButton("Abbrechen", (d, w) -> d.cancel()).setPositiveButton("Profil laden", (d, w) -> applyBrandLayout(f, true))); return; }
			int idx = slot - 1; String base = "profile_" + idx + "_"; String[] actions = p.getBoolean(base + "saved", false) ? new String[]{"Profil laden", "Aktuelles Dashboard hier speichern", "Umbenennen", "Profil löschen"} : new String[]{"Aktuelles Dashboard hier speichern", "Umbenennen"};
			MeasurementSelectionDialog.choosePosition(this, red, white, labels[slot], actions, action -> {
				if (!gaugeEditingAllowed()) return;
				String label = actions[action];
				if (label.equals("Umbenennen")) {
					EditText edit = new EditText(this); edit.setSingleLine(true); edit.setText(p.getString(base + "name", defaults[idx])); edit.setPadding(dp(16), dp(12), dp(16), dp(12));
					AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Profilname").setView(edit).setNegativeButton("Abbrechen", (d, w) -> d.cancel()).setPositiveButton("Speichern", null).create();
					// The positive button is re-bound after show so that an invalid name keeps the
					// dialog open and shows the error; a valid name reopens the profile list so
					// the new label appears.
					dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> { if (!gaugeEditingAllowed()) return; try { p.edit().putString(base + "name", GaugeProfile.name(edit.getText().toString())).apply(); dialog.dismiss(); showGaugeProfiles(); } catch (IllegalArgumentException error) { edit.setError(error.getMessage()); } })); MeasurementSelectionDialog.returnOnCancel(this, dialog); dialog.show(); return;
				}
				String question = label.equals("Profil laden") ? "Aktuelle Dashboard-Einstellungen durch dieses Profil ersetzen? Ungespeicherte Anpassungen werden ersetzt."
					: label.equals("Profil löschen") ? "Nur dieses gespeicherte Profil löschen? Das aktuelle Dashboard bleibt erhalten."
					: "Aktuelles Dashboard mit Messwerten, Reihenfolge, Designs und Warnungen in diesem Profil speichern?";
				showMenuDialog(new AlertDialog.Builder(this).setTitle(label).setMessage(question).setNegativeButton("Abbrechen", (d, w) -> d.cancel()).setPositiveButton("Bestätigen", (d, w) -> {
					// Permission is checked again because the state can change while the dialog is
					// open.
					if (!gaugeEditingAllowed()) return; SharedPreferences.Editor e = p.edit();
					if (label.equals("Profil laden")) {
						// The slot may have been deleted between opening the menu and confirming.
						if (!p.getBoolean(base + "saved", false)) return;
						for (String key : p.getAll().keySet()) if (GaugeProfile.includes(key)) e.remove(key);
						// Profile values are stored under "profile_<n>_data_" plus the live key;
						// the prefix is stripped here, and only keys that GaugeProfile.includes
						// accepts are written back.
						for (Map.Entry<String, ?> entry : p.getAll().entrySet()) if (entry.getKey().startsWith(base + "data_")) { String key = entry.getKey().substring((base + "data_").length()); if (GaugeProfile.includes(key)) putProfilePreference(e, key, entry.getValue()); } e.apply();
						// apply() updates the in-memory preferences at once, so these reads
						// already see the values just loaded.
						gaugeOrder = p.getString("gauge_order", ""); showExtrema = p.getBoolean("gauge_extrema", true);
						// An empty stored selection means there is no stored selection.
						selectedPids = Set.copyOf(MeasurementPages.decode(p.getString("selected_measurements", ""))); hasStoredMeasurementSelection = !p.getString("selected_measurements", "").isEmpty(); gaugePage = 0; cockpitPage = 0; singleCockpitPageHint = false; extrema.reset(); renderGauges(); updateGaugeWakeLock();
					} else { for (String key : p.getAll().keySet()) if (key.startsWith(base + "data_")) e.remove(key); if (label.equals("Profil löschen")) e.remove(base + "saved"); else { Map<String, Object> profile = GaugeProfile.capture(p.getAll()); profile.put("selected_measurements", MeasurementPages.encode(selectedPids)); profile.forEach((key, value) -> putProfilePreference(e, base + "data_" + key, value)); e.putBoolean(base + "saved", true); } e.apply(); }
					Toast.makeText(this, label.equals("Profil laden") ? "Dashboard-Profil geladen" : label.equals("Profil löschen") ? "Profil gelöscht" : "Dashboard-Profil gespeichert", Toast.LENGTH_SHORT).show();
				}));
			});
		}, this::showGaugeOptions);
	}
	/**
	 * Only String, Integer and Boolean values are copied; values of any other type are skipped
	 * without notice.
	 */
	private static void putProfilePreference(SharedPreferences.Editor e, String key, Object value) {
		if (value instanceof String) e.putString(key, (String) value);
		else if (value instanceof Integer) e.putInt(key, (Integer) value);
		else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
	}
	/**
	 * The screen stays on only while connected and on the visible live panel with the preference
	 * set; in every other case the flag is cleared, so call this after any of these change.
	 */
	private void updateGaugeWakeLock() {
		if (liveConnected && liveScreen && livePanel != null && livePanel.getVisibility() == View.VISIBLE && getPreferences(MODE_PRIVATE).getBoolean("gauge_keep_awake", false)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	private void resetGaugeAppearance() {
		if (!gaugeEditingAllowed()) return;
		List<SuiteMeasurements.Value> ordered = orderedMeasurements();
		String[] labels = ordered.stream().map(SuiteMeasurements.Value::name).toArray(String[]::new);
		MeasurementSelectionDialog.choosePosition(this, red, white, "Welche Anzeige zurücksetzen?", labels, selected -> {
			// The index refers to the list captured when the dialog opened.
			SuiteMeasurements.Value measurement = ordered.get(selected);
			showMenuDialog(new AlertDialog.Builder(this).setTitle("Anzeige zurücksetzen")
				.setMessage(measurement.name() + ": Design, Farben, Skala und Warnungen auf Standard zurücksetzen?")
				.setNegativeButton("Abbrechen", (d, w) -> d.cancel()).setPositiveButton("Zurücksetzen", (d, w) -> {
				if (!gaugeEditingAllowed()) return;
				SharedPreferences p = getPreferences(MODE_PRIVATE); SharedPreferences.Editor e = p.edit();
				String prefix = "gauge_" + measurement.pid() + "_";
				// Board width and height are kept, so the gauge holds its place on the board;
				// every other per-gauge key, including the brand role, is removed.
				for (String key : p.getAll().keySet()) if (key.startsWith(prefix) && !key.endsWith("_board_w") && !key.endsWith("_board_h")) e.remove(key);
				// The legacy red and round flags are removed too, because gaugeAppearance falls
				// back to them when the newer keys are missing.
				e.remove("gauge_red_" + measurement.pid()).remove("gauge_round_" + measurement.pid()).apply(); renderGauges();
			}));
		});
	}
	/**
	 * Every editing path checks this, and dialog callbacks check it again when they run.
	 */
	private boolean gaugeEditingAllowed() { return GaugeInteractionPolicy.canEdit(gaugeConfiguration, gaugeConfigurationVerified, obdTier); }
	private GaugeAppearance gaugeAppearance(SuiteMeasurements.Value value) {
		SharedPreferences p = getPreferences(MODE_PRIVATE); String prefix = "gauge_" + value.pid() + "_";
		GaugeScaleDefaults.Range defaults = GaugeScaleDefaults.forValue(value.pid(), value.unit());
		double low = defaults.low(); double high = defaults.high();
		try {
			List<GaugeAppearance.Zone> zones = GaugeZones.decode(p.getString(prefix + "zones", ""));
			// True when any stored zone lies outside the default range, for example a zone ending
			// at 130 against a default high of 120.
			boolean scaleNeedsZones = zones.stream().anyMatch(zone -> zone.from() < low || zone.to() > high);
			// Parse failures throw NumberFormatException, which is an IllegalArgumentException and
			// is caught below.
			GaugeScaleDefaults.Range scale = GaugeScaleDefaults.saved(value.pid(), value.unit(), Double.parseDouble(p.getString(prefix + "low", Double.toString(low))), Double.parseDouble(p.getString(prefix + "high", Double.toString(high))), p.getInt(prefix + "schema", 0), scaleNeedsZones);
			// When the newer keys are missing, color falls back to the legacy red flag and style
			// falls back to the round flag (1 for round, otherwise 0).
			return new GaugeAppearance(p.getInt(prefix + "color", p.getBoolean("gauge_red_" + value.pid(), false) ? red : white),
				p.getInt(prefix + "style", p.getBoolean("gauge_round_" + value.pid(), false) ? 1 : 0), p.getString(prefix + "label", ""),
				scale.low(), scale.high(),
				p.contains(prefix + "warning") ? Double.valueOf(p.getString(prefix + "warning", "")) : null, zones, p.getBoolean(prefix + "warn_below", false),
				p.contains(prefix + "reset") ? Double.valueOf(p.getString(prefix + "reset", "")) : null,
				p.getBoolean(prefix + "pulse", false), p.getInt(prefix + "warning_color", red),
				p.getInt(prefix + "delay_ms", 0), p.getInt(prefix + "needle_color", p.getInt(prefix + "color", white)));
		} catch (IllegalArgumentException ex) {
			// Unreadable stored values fall back to the default scale
			return new GaugeAppearance(white, 0, "", low, high, null);
		}
	}
	private void saveGaugeAppearance(int pid, GaugeAppearance appearance) { saveGaugeAppearance(pid, appearance, true); }
	private void saveGaugeAppearance(int pid, GaugeAppearance appearance, boolean render) {
		if (!gaugeEditingAllowed()) return;
		String prefix = "gauge_" + pid + "_";
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit()
			.putInt(prefix + "color", appearance.color()).putInt(prefix + "style", appearance.style())
			.putString(prefix + "label", appearance.label()).putString(prefix + "low", Double.toString(appearance.low())).putString(prefix + "high", Double.toString(appearance.high()));
		// A null warning removes the key, and gaugeAppearance reads a missing key back as null.
		if (appearance.warning() == null) editor.remove(prefix + "warning"); else editor.putString(prefix + "warning", appearance.warning().toString());
		// The schema is always written as 2. A gauge that was never saved reads 0, and
		// gaugeAppearance passes that value on to GaugeScaleDefaults.saved.
		editor.putString(prefix + "zones", GaugeZones.encode(appearance.zones())).putBoolean(prefix + "warn_below", appearance.warnBelow())
			.putBoolean(prefix + "pulse", appearance.pulse()).putInt(prefix + "warning_color", appearance.warningColor()).putInt(prefix + "schema", 2).putInt(prefix + "delay_ms", (int) appearance.delayMillis()).putInt(prefix + "needle_color", appearance.needleColor());
		if (appearance.reset() == null) editor.remove(prefix + "reset"); else editor.putString(prefix + "reset", appearance.reset().toString());
		editor.apply(); if (render) renderGauges();
	}
	private void configureGaugeAppearance() {
		if (!gaugeEditingAllowed()) return;
		List<SuiteMeasurements.Value> ordered = orderedMeasurements();
		MeasurementSelectionDialog.choosePosition(this, red, white, "Anzeige gestalten", ordered.stream().map(SuiteMeasurements.Value::name).toArray(String[]::new), selected -> { SuiteMeasurements.Value measurement = ordered.get(selected); editGaugeAppearance(measurement); });
	}
	private void setGaugeFullscreen(boolean fullscreen) {
		// Entering does nothing unless the live screen is shown and the app is either connected or
		// configuring gauges; leaving is always allowed. Repeating the current state does nothing.
		if (fullscreen == gaugeFullscreen || (fullscreen && (!liveScreen || (!liveConnected && !gaugeConfiguration)))) return;
		gaugeFullscreen = fullscreen;
		if (fullscreen) {
			// The padding is saved here so that leaving fullscreen can restore it.
			previousRootPadding = new int[]{screenRoot.getPaddingLeft(), screenRoot.getPaddingTop(), screenRoot.getPaddingRight(), screenRoot.getPaddingBottom()};
			screenRoot.setPadding(dp(8), dp(8), dp(8), dp(4)); fullscreenVisibility.clear();
			// Each hidden view's previous visibility is recorded so that leaving restores it
			// exactly, including views that were already hidden.
			for (int i = 0; i < screenRoot.getChildCount(); i++) { View child = screenRoot.getChildAt(i); if (child != livePanel) { fullscreenVisibility.put(child, child.getVisibility()); child.setVisibility(View.GONE); } }
			for (int i = 0; i < livePanel.getChildCount(); i++) { View child = livePanel.getChildAt(i); if (child != gaugeGrid && child != pageNavigation) { fullscreenVisibility.put(child, child.getVisibility()); child.setVisibility(View.GONE); } }
			fullscreenVisibility.put(measurementButton, measurementButton.getVisibility());
			measurementButton.setVisibility(View.GONE);
			fullscreenVisibility.put(gaugeOptionsButton, gaugeOptionsButton.getVisibility());
			gaugeOptionsButton.setVisibility(View.GONE);
			previousSystemUi = getWindow().getDecorView().getSystemUiVisibility();
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
			// The map is cleared after the restore so that the next exit does not restore stale
			// views.
			for (Map.Entry<View, Integer> entry : fullscreenVisibility.entrySet()) entry.getKey().setVisibility(entry.getValue());
			fullscreenVisibility.clear(); getWindow().getDecorView().setSystemUiVisibility(previousSystemUi);
			if (previousRootPadding != null) screenRoot.setPadding(previousRootPadding[0], previousRootPadding[1], previousRootPadding[2], previousRootPadding[3]);
		}
		fullscreenButton.setContentDescription(fullscreen ? "Vollbild verlassen" : "Anzeigen im Vollbild");
		fullscreenButton.setTooltipText(fullscreenButton.getContentDescription()); fullscreenButton.setImageDrawable(icon(fullscreen ? R.drawable.ic_gauge_exit_fullscreen : R.drawable.ic_gauge_fullscreen, white, 20));
		screenViewport.requestApplyInsets(); renderGauges();
		// Posted so the scroll runs after the layout pass; the flag is checked again because
		// fullscreen may have been left in the meantime.
		screenViewport.post(() -> { if (gaugeFullscreen) screenViewport.scrollTo(0, 0); });
	}
	private List<SuiteMeasurements.Value> orderedMeasurements() {
		// Keyed by pid, so a pid selected twice appears only once; insertion order is kept until
		// arrange reorders it.
		Map<Integer, SuiteMeasurements.Value> choices = new LinkedHashMap<>();
		for (SuiteMeasurements.Value value : MeasurementPages.selected(selectedPids)) choices.put(value.pid(), value);
		List<SuiteMeasurements.Value> ordered = new ArrayList<>();
		for (int pid : MeasurementOrder.arrange(choices.keySet(), gaugeOrder)) ordered.add(choices.get(pid));
		return ordered;
	}
	/**
	 * While connected, only measurements the session reports are shown, in the chosen order.
	 */
	private List<SuiteMeasurements.Value> orderedDisplayMeasurements() { List<SuiteMeasurements.Value> selected = orderedMeasurements(); return liveConnected && session != null ? MeasurementPages.supportedOrder(selected, session.measurements()) : selected; }
	/**
	 * A manual move turns off brand anchors.
	 */
	private void moveGauge(int sourcePid, int targetPid) { if (!gaugeEditingAllowed()) return; gaugeOrder = MeasurementOrder.move(orderedMeasurements().stream().map(SuiteMeasurements.Value::pid).collect(Collectors.toList()), gaugeOrder, sourcePid, targetPid); getPreferences(MODE_PRIVATE).edit().putString("gauge_order", gaugeOrder).putBoolean("gauge_brand_anchors", false).apply(); renderGauges(); }
	private void arrangeMeasurements() {
		if (!gaugeEditingAllowed()) return;
		List<SuiteMeasurements.Value> ordered = orderedMeasurements(); String[] labels = new String[ordered.size()];
		// With a page size of 6, index 7 is shown as "Seite 2 · Platz 2".
		for (int index = 0; index < ordered.size(); index++) labels[index] = (dashboardBoardMode() ? "Kombiinstrument · Position " + (index + 1) : "Seite " + (index / dashboardPageSize() + 1) + " · Platz " + (index % dashboardPageSize() + 1)) + " · " + ordered.get(index).name();
		// Source and target indices both refer to the same snapshot taken when the dialog opened.
		MeasurementSelectionDialog.choosePosition(this, red, white, "Anzeige verschieben", labels, source -> MeasurementSelectionDialog.choosePosition(this, red, white, "Neue Position wählen", labels, target -> moveGauge(ordered.get(source).pid(), ordered.get(target).pid())));
	}
}
