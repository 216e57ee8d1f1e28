package com.syrotor.partner;
import android.content.ClipData;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class ObdActivity extends NativeScreen {

	private LinearLayout gaugeGrid;
	private LinearLayout screenRoot;
	private GaugeCockpitView cockpitView;
	private Golf4TdiPanelView golf4TdiPanel;
	private int gray;
	private final Map<Integer, TextView> gauges = new HashMap<>();
	private final Map<Integer, TextView> gaugeFreshness = new HashMap<>();
	private final Map<Integer, GaugeWarningPresenter> gaugeWarnings;
	private final Map<Integer, GaugeHistoryDrawable> gaugeHistories = new HashMap<>();
	private final Map<Integer, GaugeScaleDrawable> gaugeScales;
	private final GaugeHistory gaugeHistory = new GaugeHistory();
	private final Map<Integer, TextView> extremaLabels;
	private final Map<Integer, TextView> extremaMaxLabels;
	private final Map<Integer, Double> liveNumbers = new ConcurrentHashMap<>();
	private final Map<Integer, Long> liveReadAt = new ConcurrentHashMap<>();
	private final Map<Integer, GaugeAppearance> gaugeAppearances;
	private final Map<Integer, GaugeUnits.Unit> gaugeDisplayUnits;
	private final ObdLaunchMode launchMode;

	private boolean gaugeConfiguration;
	private boolean gaugeFullscreen;
	private boolean showExtrema;
	private boolean cockpitPaged;
	private int cockpitPage;
	private volatile int gaugePage;
	private int cockpitPages;

	private volatile boolean liveConnected;
	private final Set<Integer> availablePids = ConcurrentHashMap.newKeySet();
	private void renderGauges() {
		// A background launch builds no views.
		if (launchMode.background()) return;
		if (gaugeGrid == null) return;
		List<SuiteMeasurements.Value> selected = orderedDisplayMeasurements();
		int pageCount = dashboardPageCount(selected.size());
		// Clamps the page into 0..pageCount-1. When pageCount is 0, the min yields -1 and the max
		// lifts it back to 0.
		gaugePage = Math.max(0, Math.min(gaugePage, pageCount - 1));
		// Warning presenters are disposed while the map still holds them, because the clear below
		// would lose the references. Every per-pid map is emptied so that live updates never reach
		// views from an earlier render.
		for (GaugeWarningPresenter warning : gaugeWarnings.values()) warning.dispose();
		gaugeFreshness.clear();
		gaugeHistories.clear();
		gaugeWarnings.clear();
		gauges.clear();
		extremaLabels.clear();
		extremaMaxLabels.clear();
		gaugeAppearances.clear();
		gaugeDisplayUnits.clear();
		gaugeScales.clear();
		cockpitView = null;
		golf4TdiPanel = null;
		gaugeGrid.removeAllViews();
		LinearLayout row = null;
		int shown = 0;
		boolean landscape = getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
		int pageSize = dashboardPageSize();
		int columns = GaugeDashboard.columns(pageSize, landscape);
		int historySeconds = getPreferences(MODE_PRIVATE)
				.getInt("gauge_history_seconds", 0);
		// Only 30 or 60 seconds of history are honoured. Any other stored value, or fullscreen
		// mode, turns history off.
		if (gaugeFullscreen || (historySeconds != 30 && historySeconds != 60)) historySeconds = 0;
		int freshnessHeight = gaugeFullscreen ? 0 : dp(14);
		int historyHeight = historySeconds > 0 ? dp(24) : 0;
		int cardHeight = dp(244);
		int cardPadding = dp(12);
		int headingHeight = dp(36);
		int extremaHeight = gaugeFullscreen ? 0 : dp(20);
		int faceHeight = dp(164);
		if (landscape || gaugeFullscreen) {
			// Ceiling division gives the number of rows, e.g. 6 gauges in 4 columns need 2 rows.
			int rows = (pageSize + columns - 1) / columns;
			// Before the first layout pass the viewport height is 0, so the display height stands
			// in for it.
			int viewport = screenViewport.getHeight() > 0
					? screenViewport.getHeight() - screenViewport.getPaddingTop()
							- screenViewport.getPaddingBottom()
					: getResources().getDisplayMetrics().heightPixels;
			cardHeight = GaugeViewportLayout.cardHeight(viewport, rows, dp(54),
					screenRoot.getPaddingTop() + screenRoot.getPaddingBottom(), dp(3));
			cardPadding = dp(gaugeFullscreen ? 4 : landscape ? 4 : 8);
			headingHeight = dp(gaugeFullscreen ? 24 : landscape ? 22 : 30);
			extremaHeight = gaugeFullscreen ? 0 : dp(landscape ? 16 : 20);
			// The face gets whatever the card has left after padding and the other rows, with a
			// floor of 1. In portrait without history this is 244 - 2*12 - 36 - 20 - 14 = 150 dp.
			faceHeight = Math.max(1, cardHeight - cardPadding * 2 - headingHeight
					- extremaHeight - freshnessHeight - historyHeight);
		} else {
			faceHeight = Math.max(1, cardHeight - cardPadding * 2 - headingHeight
					- extremaHeight - freshnessHeight - historyHeight);
		}
		// Paging is reset on every render. Only the central cockpit layout turns it back on.
		cockpitPaged = false;
		cockpitPages = 1;
		List<SuiteMeasurements.Value> visible = dashboardPage(selected);
		SharedPreferences cockpitPreferences = getPreferences(MODE_PRIVATE);
		String brandLayout = cockpitPreferences.getString("gauge_brand_layout", "");
		// The panel needs board mode, the stored "golf4_tdi" layout, and a matching measurement
		// set. This path returns early, so no per-pid gauge maps are filled for it.
		if (dashboardBoardMode() && "golf4_tdi".equals(brandLayout)
				&& Golf4TdiProfile.matches(orderedMeasurements())) {
			int viewport = screenViewport.getHeight() > 0
					? screenViewport.getHeight() - screenViewport.getPaddingTop()
							- screenViewport.getPaddingBottom()
					: getResources().getDisplayMetrics().heightPixels;
			int panelWidth = gaugeGrid.getWidth() > 0 ? gaugeGrid.getWidth()
					: getResources().getDisplayMetrics().widthPixels
							- screenRoot.getPaddingLeft() - screenRoot.getPaddingRight();
			// In portrait the panel height is 1.5 times the width, capped by the space left below
			// the viewport chrome. For example, a 400 px width gives 600 px if that fits.
			int panelHeight = landscape
					? Math.max(dp(220), viewport - dp(54) - screenRoot.getPaddingTop()
							- screenRoot.getPaddingBottom())
					: Math.max(1, Math.min(Math.round(panelWidth * 1.5f),
							viewport - dp(54) - screenRoot.getPaddingTop()
									- screenRoot.getPaddingBottom()));
			golf4TdiPanel = new Golf4TdiPanelView(this, liveNumbers, liveReadAt);
			golf4TdiPanel.update(liveConnected, availablePids);
			gaugeGrid.addView(golf4TdiPanel, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, panelHeight));
			finishGaugeRender(selected, pageCount);
			return;
		}
		if (dashboardBoardMode()
				&& cockpitPreferences.getBoolean("gauge_brand_anchors", true)
				&& GaugeCockpitLayout.supported(brandLayout)) {
			if (GaugeCockpitLayout.central(brandLayout)) {
				// Brand roles default to the pid itself. The returned indices pick which visible
				// gauges go on the current cockpit page.
				GaugeCockpitPages.Page cockpitPage = GaugeCockpitPages.page(
						visible.stream().map(value -> cockpitPreferences.getInt(
								"gauge_" + value.pid() + "_brand_role", value.pid()))
								.collect(Collectors.toList()), this.cockpitPage);
				cockpitPaged = true;
				// The page index is stored back as resolved by GaugeCockpitPages, so later paging
				// starts from a valid page.
				this.cockpitPage = cockpitPage.index();
				cockpitPages = cockpitPage.count();
				visible = cockpitPage.indices().stream().map(visible::get)
						.collect(Collectors.toList());
			}
			int viewport = screenViewport.getHeight() > 0
					? screenViewport.getHeight() - screenViewport.getPaddingTop()
							- screenViewport.getPaddingBottom()
					: getResources().getDisplayMetrics().heightPixels;
			int cockpitHeight = Math.max(landscape ? dp(220) : dp(480), viewport
					- dp(landscape ? 54 : 70) - screenRoot.getPaddingTop()
							- screenRoot.getPaddingBottom());
			visible.forEach(value -> gaugeDisplayUnits.put(value.pid(), displayUnit(value)));
			cockpitView = new GaugeCockpitView(this, brandLayout,
					cockpitPreferences.getString("gauge_surface", "auto"), visible, this::gaugeAppearance,
					this::displayUnit, pid -> cockpitPreferences.getInt(
							"gauge_" + pid + "_brand_role", pid), landscape, cockpitHeight,
					showExtrema, gaugeConfiguration && !liveConnected,
					gaugeEditingAllowed() ? this::editCockpitMeasurement : null,
					gaugeHistory, historySeconds);
			if (cockpitPaged) cockpitView.pages(this::moveGaugePage);
			gaugeGrid.addView(cockpitView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, cockpitHeight));
			// Cockpit bindings are copied into the same maps as the card views, so updates reach
			// both renderings the same way. Scale and history are stored only when the binding
			// provides them.
			for (GaugeCockpitView.Binding binding : cockpitView.bindings) {
				int pid = binding.value().pid();
				gauges.put(pid, binding.number());
				gaugeFreshness.put(pid, binding.freshness());
				extremaLabels.put(pid, binding.minimum());
				extremaMaxLabels.put(pid, binding.maximum());
				gaugeAppearances.put(pid, binding.appearance());
				if (binding.scale() != null) gaugeScales.put(pid, binding.scale());
				if (binding.history() != null) gaugeHistories.put(pid, binding.history());
				gaugeWarnings.put(pid, new GaugeWarningPresenter(binding.number(),
						binding.appearance()));
			}
			finishGaugeRender(selected, pageCount);
			return;
		}
		List<GaugeBoardLayout.Cell> boardCells = new ArrayList<>();
		GaugeBoardView board = null;
		int boardRowHeight = 0;
		if (dashboardBoardMode()) {
			// Board mode always uses 6 columns in landscape and 2 in portrait, overriding the
			// count computed above.
			columns = landscape ? 6 : 2;
			List<GaugeBoardLayout.Span> spans = new ArrayList<>();
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			// The first gauge defaults to a 2x2 cell, the others to 1x1; spans are clamped to 1..2.
			for (int i = 0; i < visible.size(); i++) {
				int pid = visible.get(i).pid();
				spans.add(new GaugeBoardLayout.Span(
						Math.max(1, Math.min(2, preferences.getInt(
								"gauge_" + pid + "_board_w", i == 0 ? 2 : 1))),
						Math.max(1, Math.min(2, preferences.getInt(
								"gauge_" + pid + "_board_h", i == 0 ? 2 : 1)))));
			}
			boolean anchors = preferences.getBoolean("gauge_brand_anchors", true);
			// Without anchors an empty map is passed, so cells are packed only from their spans.
			boardCells = GaugeBoardLayout.pack(spans, columns, anchors
					? GaugeBrandLayouts.anchors(
							visible.stream().map(value -> preferences.getInt(
									"gauge_" + value.pid() + "_brand_role", value.pid()))
									.collect(Collectors.toList()),
							GaugeBrandLayouts.find(preferences.getString(
									"gauge_brand_layout", "")), columns)
					: Collections.emptyMap());
			int viewport = screenViewport.getHeight() > 0
					? screenViewport.getHeight() - screenViewport.getPaddingTop()
							- screenViewport.getPaddingBottom()
					: getResources().getDisplayMetrics().heightPixels;
			boardRowHeight = GaugeViewportLayout.boardCellHeight(viewport,
					GaugeBoardLayout.rows(boardCells), dp(48),
					screenRoot.getPaddingTop() + screenRoot.getPaddingBottom() + dp(4),
					dp(landscape ? 100 : 164), gaugeFullscreen);
			board = new GaugeBoardView(this, boardCells, columns, boardRowHeight, dp(3));
			gaugeGrid.addView(board, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			cardPadding = dp(gaugeFullscreen ? 4 : landscape ? 4 : 8);
			headingHeight = dp(gaugeFullscreen ? 24 : landscape ? 22 : 30);
			extremaHeight = gaugeFullscreen ? 0 : dp(landscape ? 16 : 20);
			historyHeight = historySeconds > 0 ? dp(landscape ? 14 : 24) : 0;
		}
		for (SuiteMeasurements.Value value : visible) {
			if (board != null) {
				// boardCells is read by the running card index. This expects pack to return one
				// cell per visible gauge, in the same order.
				GaugeBoardLayout.Cell cell = boardCells.get(shown);
				// Card height is the cell's row span times the row height, less the 3 dp margin on
				// top and bottom. For example, 2 rows of 164 dp give 328 - 6 = 322 dp.
				cardHeight = cell.height() * boardRowHeight - dp(3) * 2;
				faceHeight = Math.max(1, cardHeight - cardPadding * 2 - headingHeight
						- extremaHeight - freshnessHeight - historyHeight);
			} else if (shown % columns == 0) {
				row = new LinearLayout(this);
				row.setBaselineAligned(false);
				gaugeGrid.addView(row);
			}
			LinearLayout card = new LinearLayout(this);
			card.setOrientation(LinearLayout.VERTICAL);
			card.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
			card.setMinimumHeight(cardHeight);
			GradientDrawable base = new GradientDrawable();
			base.setColor(0xff101010);
			base.setStroke(dp(1), gray);
			base.setCornerRadius(0f);
			card.setBackground(base);
			SharedPreferences dashboardPreferences = getPreferences(MODE_PRIVATE);
			GaugeBrandStyle brandStyle = GaugeBrandStyle.find(
					dashboardPreferences.getString("gauge_brand_layout", ""));
			String styleSurface = GaugeBrandStyle.surface(
					dashboardPreferences.getString("gauge_surface", "auto"), brandStyle);
			// The fill becomes transparent so the brand backdrop layered beneath shows through.
			// Only the border remains drawn from this drawable.
			base.setColor(Color.TRANSPARENT);
			if (brandStyle != null) base.setStroke(dp(1), 0xff26313c);
			// Layer order matters: the backdrop is first, with the border drawn on top.
			card.setBackground(new LayerDrawable(new Drawable[] {
					new GaugeBrandBackdrop(styleSurface), base }));
			LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(
					0, cardHeight, 1f);
			cardLayout.setMargins(dp(3), dp(3), dp(3), dp(3));
			if (board != null) board.addView(card);
			else row.addView(card, cardLayout);

			card.setContentDescription(shortLabel(value)
					+ (gaugeEditingAllowed() ? " · zum Verschieben gedrückt halten" : ""));
			if (gaugeEditingAllowed()) {
				// The drag carries the source pid as local state. The drop listener below accepts
				// only Integer state, so drags started elsewhere are refused.
				card.setOnLongClickListener(view -> view.startDragAndDrop(ClipData.newPlainText(
						"rg-gauge", Integer.toString(value.pid())),
						new View.DragShadowBuilder(view), value.pid(), 0));
				card.setOnDragListener((view, event) -> {
					// Editing may be switched off after these listeners were attached, so the
					// check is repeated at event time.
					if (!gaugeEditingAllowed()) return false;
					Object local = event.getLocalState();
					if (!(local instanceof Integer)) return false;
					int source = (Integer) local;
					// Only a drop moves the gauge. Returning true for the other actions keeps this
					// card receiving the rest of the drag.
					if (event.getAction() == DragEvent.ACTION_DROP) moveGauge(source, value.pid());
					return true;
				});
			}
			LinearLayout heading = new LinearLayout(this);
			heading.setOrientation(LinearLayout.HORIZONTAL);
			heading.setGravity(android.view.Gravity.CENTER_VERTICAL);
			card.addView(heading, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, headingHeight));

			ImageView icon = new ImageView(this);
			icon.setImageDrawable(icon(iconFor(value.pid()), red, landscape ? 18 : 25));
			heading.addView(icon, new LinearLayout.LayoutParams(
					dp(landscape ? 24 : 30), dp(landscape ? 20 : 30)));

			TextView label = new TextView(this);
			label.setText(gaugeAppearance(value).label().isBlank()
					? shortLabel(value) : gaugeAppearance(value).label());
			label.setTextColor(white);
			label.setTextSize(14f);
			label.setIncludeFontPadding(false);
			label.setSingleLine(true);
			label.setEllipsize(android.text.TextUtils.TruncateAt.END);
			label.setPadding(dp(4), 0, dp(4), 0);
			label.setAutoSizeTextTypeUniformWithConfiguration(8, landscape ? 12 : 14, 1,
					android.util.TypedValue.COMPLEX_UNIT_SP);
			heading.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			GaugeUnits.Unit displayUnit = displayUnit(value);
			gaugeDisplayUnits.put(value.pid(), displayUnit);
			// The appearance is converted into the display unit, and the converted copy is stored
			// for later updates.
			GaugeAppearance appearance = GaugeUnits.appearance(gaugeAppearance(value), displayUnit::display);
			gaugeAppearances.put(value.pid(), appearance);
			TextView freshness = new TextView(this);
			freshness.setTextColor(gray);
			freshness.setTextSize(9f);
			freshness.setIncludeFontPadding(false);
			freshness.setSingleLine(true);
			freshness.setEllipsize(android.text.TextUtils.TruncateAt.END);
			card.addView(freshness, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, freshnessHeight));
			gaugeFreshness.put(value.pid(), freshness);
			// Style 1 draws a circle behind the number. Styles 2 and up replace the face
			// background with a scale drawable.
			boolean analog = appearance.style() == 1;
			int halo = appearance.color();
			TextView face = new TextView(this);
			// Only the light surface colour is painted behind the number. Every other surface
			// leaves the face transparent.
			face.setBackgroundColor(appearance.surfaceColor() == 0xffeeeeee
					? appearance.surfaceColor() : Color.TRANSPARENT);
			face.setText(displayReading(value.pid()));
			face.setTextColor(halo);
			face.setTextSize(30f);
			face.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			face.setGravity(Gravity.CENTER);
			face.setIncludeFontPadding(false);
			face.setPadding(dp(10), 0, dp(10), 0);
			face.setMaxLines(1);
			face.setAutoSizeTextTypeUniformWithConfiguration(8, 30, 1,
					TypedValue.COMPLEX_UNIT_SP);
			card.addView(face, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, faceHeight));
			gauges.put(value.pid(), face);
			if (analog) {
				face.setPadding(dp(8), 0, dp(8), 0);
				int instrumentSize = faceHeight;
				face.addOnLayoutChangeListener((view, left, top, right, bottom,
						oldLeft, oldTop, oldRight, oldBottom) -> {
					// The padding centres a square of faceHeight inside a wider face. For example,
					// a 300 px wide, 150 px high face gets (300 - 150) / 2 + 8 dp on each side.
					int horizontal = Math.max(dp(8), (right - left - instrumentSize) / 2 + dp(8));
					// Padding is set only when it differs, because setPadding requests a new
					// layout, which would trigger this listener again.
					if (face.getPaddingLeft() != horizontal) face.setPadding(horizontal, 0, horizontal, 0);
				});
				face.setHeight(faceHeight);
				face.setBackground(new GaugeCircleDrawable(halo, styleSurface));
				face.setAutoSizeTextTypeUniformWithConfiguration(8, 30, 1,
						TypedValue.COMPLEX_UNIT_SP);
				face.setMaxLines(1);
			}
			if (appearance.style() >= 2) {
				GaugeScaleDrawable scale = new GaugeScaleDrawable(appearance,
						dashboardPreferences.getString("gauge_brand_layout", ""), value.pid(),
						dashboardPreferences.getString("gauge_surface", "auto"),
						dashboardPreferences.getInt("gauge_" + value.pid() + "_brand_role", value.pid()));
				// The scale is given a value only for a fresh reading while connected. Otherwise
				// null is passed.
				scale.sample(GaugeHistory.fresh(liveReadAt.get(value.pid()),
						System.currentTimeMillis()) && liveConnected
						? displayNumber(value.pid(), liveNumbers.get(value.pid())) : null);
				gaugeScales.put(value.pid(), scale);
				face.setBackground(scale);
				face.setHeight(faceHeight);
				face.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				// A top padding of 74 % pushes the number below the dial.
				face.setPadding(dp(12), (int) (faceHeight * .74f), dp(12), dp(1));
				if (appearance.style() == 2
						&& brandStyle != null && brandStyle.centerNumber
						&& brandStyle.instrument(dashboardPreferences.getInt(
								"gauge_" + value.pid() + "_brand_role", value.pid()))) {
					// Center the reading inside the brand instrument's readout window.
					face.setGravity(Gravity.CENTER);
					// With 29 % top and 46 % bottom padding, the number sits in the middle 25 %
					// band of the face.
					face.setPadding(dp(12), (int) (faceHeight * .29f),
							dp(12), (int) (faceHeight * .46f));
				}
				face.setMaxLines(1);
				face.setAutoSizeTextTypeUniformWithConfiguration(8, 30, 1,
						TypedValue.COMPLEX_UNIT_SP);
			}
			gaugeWarnings.put(value.pid(), new GaugeWarningPresenter(face, appearance));
			// The click listener repeats the check, because editing may have been disabled since
			// the listener was attached.
			if (gaugeEditingAllowed()) face.setOnClickListener(view -> {
				if (!gaugeEditingAllowed()) return;
				MeasurementSelectionDialog.choosePosition(this, red, white, value.name(),
						new String[] { "Design, Farben, Skala & Warnung", "Messwertquelle ändern" }, choice -> {
					if (!gaugeEditingAllowed()) return;
					if (choice == 0) editGaugeAppearance(value);
					else replaceGaugeSource(value);
				});
			});
			face.setContentDescription(value.name() + " · " + displayUnit.label()
					+ (gaugeEditingAllowed() ? " · Darstellung bearbeiten" : ""));
			TextView unit = new TextView(this);
			unit.setText(displayUnit.label());
			unit.setTextColor(gray);
			unit.setTextSize(landscape ? 10f : 12f);
			unit.setIncludeFontPadding(false);
			unit.setSingleLine(true);
			unit.setPadding(dp(5), 0, 0, 0);
			unit.setGravity(Gravity.CENTER_VERTICAL);
			heading.addView(unit, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));

			if (historySeconds > 0) {
				View history = new View(this);
				GaugeHistoryDrawable background = new GaugeHistoryDrawable(gaugeHistory,
						value.pid(), historySeconds, gaugeAppearance(value));
				history.setBackground(background);
				history.setContentDescription("Verlauf der letzten " + historySeconds
						+ " Sekunden · Skala " + appearance.low() + " bis " + appearance.high());
				card.addView(history, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, historyHeight));
				gaugeHistories.put(value.pid(), background);
			}

			LinearLayout extrema = new LinearLayout(this);
			extrema.setOrientation(LinearLayout.HORIZONTAL);
			// INVISIBLE rather than GONE keeps extremaHeight reserved, so toggling extrema does
			// not resize the face.
			extrema.setVisibility(showExtrema ? View.VISIBLE : View.INVISIBLE);
			card.addView(extrema, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, extremaHeight));
			// Side 0 is the left-aligned minimum label. Side 1 is the right-aligned maximum label.
			for (int side = 0; side < 2; side++) {
				TextView limit = new TextView(this);
				limit.setTextColor(gray);
				limit.setIncludeFontPadding(false);
				limit.setSingleLine(true);
				limit.setGravity((side == 0 ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
				limit.setAutoSizeTextTypeUniformWithConfiguration(8, landscape ? 10 : 12, 1,
						TypedValue.COMPLEX_UNIT_SP);
				LinearLayout.LayoutParams columnLayout = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1f);
				columnLayout.setMargins(side == 1 ? dp(4) : 0, 0, side == 0 ? dp(4) : 0, 0);
				extrema.addView(limit, columnLayout);
				(side == 0 ? extremaLabels : extremaMaxLabels).put(value.pid(), limit);
			}
			shown++;
		}
		// The last partial row is filled with empty weighted views so its cards keep the same
		// width as in full rows. For example, 5 gauges in 2 columns add one filler.
		if (row != null && shown % columns != 0) {
			for (int i = shown % columns; i < columns; i++) {
				View empty = new View(this);
				LinearLayout.LayoutParams emptyLayout = new LinearLayout.LayoutParams(
						0, cardHeight, 1f);
				emptyLayout.setMargins(dp(3), dp(3), dp(3), dp(3));
				row.addView(empty, emptyLayout);
			}
		}
		// All three render paths end here, each calling finishGaugeRender with the full selection
		// and page count.
		finishGaugeRender(selected, pageCount);
	}
}
