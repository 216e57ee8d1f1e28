/*
 * Builds one fixed-height dashboard surface that shows a set of measured values as dial, side or
 * embedded instruments, under an optional status header and above an optional strip of history
 * plots. The constructor asks GaugeCockpitLayout for one slot per value, creates each value's
 * views, and records them as placements with fractional boxes. It also exposes each value's
 * number, freshness, min/max, scale and plot through bindings for later updates. onMeasure turns
 * every placement into a box relative to the full cockpit height, and onLayout positions the views
 * from those boxes by the same index. Horizontal swipes that start over side-instrument boxes go
 * to the callback set through pages.
 */
package com.syrotor.partner;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntUnaryOperator;
import java.util.stream.Collectors;

/** Single adaptive Android cockpit surface; all placements derive from GaugeCockpitLayout boxes. */
final class GaugeCockpitView extends FrameLayout {
    /**
     * True for brands starting with "cupra"; such headers carry a title and stay visible even when
     * the status is empty.
     */
    private final boolean brandHeading;
    /**
     * cockpitHeight is the pixel height this view always measures to; historyHeight is the strip
     * reserved below the body for plots, zero when no history is shown.
     */
    private final int cockpitHeight, historyHeight;
    /**
     * Holds one entry per value, in the order of the values list.
     */
    final List<Binding> bindings = new ArrayList<>();
    /** Screen areas of the side panels where a horizontal swipe turns the page. */
    private final List<Rect> swipeRegions = new ArrayList<>();
    /**
     * Tracks one gesture from down to up; it is built with the system touch slop and a 48 dp
     * distance.
     */
    private final GaugeSwipe swipe;
    /**
     * Receives the swipe direction; while it is null no swipe can start.
     */
    private IntConsumer pageTurn;
    GaugeCockpitView(Context context, String brand, String surface,
                     List<SuiteMeasurements.Value> values,
                     Function<SuiteMeasurements.Value, GaugeAppearance> appearances,
                     Function<SuiteMeasurements.Value, GaugeUnits.Unit> units,
                     IntUnaryOperator roles, boolean landscape, int height, boolean trend,
                     boolean preview, Consumer<SuiteMeasurements.Value> edit,
                     GaugeHistory gaugeHistory, int historySeconds) {
        super(context);
        this.cockpitHeight = height;
        // The strip takes 18% of the height but at most 48 dp; for example, height 600 at density
        // 2 gives min(108, 96) = 96 px.
        this.historyHeight = historySeconds > 0
                ? Math.round(Math.min(height * 0.18f, context.getResources().getDisplayMetrics().density * 48f))
                : 0;
        swipe = new GaugeSwipe(ViewConfiguration.get(context).getScaledTouchSlop(), dp(48));
        setBackground(new GaugeBrandBackdrop(GaugeBrandStyle.surface(surface, GaugeBrandStyle.find(brand))));
        // Created before the header because the bar below adds it.
        status = text(context, preview ? "VORSCHAU · KEINE MESSUNG" : "", 12, 0xFF9CA4AD, false);
        brandHeading = brand.startsWith("cupra");
        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        if (brandHeading) {
            String headline = brand.equals("cupra") ? "CUPRA · SPORT"
                    : brand.equals("cupra_angular") ? "DIGITAL COCKPIT"
                    : "SPORT-INFORMATIONEN";
            TextView title = text(context, headline, 14,
                    brand.equals("cupra_performance") ? 0xFF8FC7FF : 0xFFCF9778, true);
            title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, .58f));
        }
        // Without a title the status fills the whole bar; with one it gets the remaining 42%.
        bar.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, brandHeading ? .42f : 1f));
        header.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(29)));
        View rule = new View(context);
        rule.setBackgroundColor(brandHeading
                ? (brand.equals("cupra_performance") ? 0xFF607F9F : 0xFF796152) : 0xFF3D444C);
        header.addView(rule, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        addView(header);
        // arrange receives each value's role in value order, and slots.get(index) below relies on
        // one slot per value in that same order.
        List<GaugeCockpitLayout.Slot> slots = GaugeCockpitLayout.arrange(
                values.stream().map(value -> roles.applyAsInt(value.pid())).collect(Collectors.toList()),
                brand, landscape);
        // Embedded slots draw their texts inside the first dial's box, so an embedded slot without
        // any dial slot makes construction fail.
        embeddedFace = slots.stream()
                .anyMatch(GaugeCockpitLayout.Slot::embedded)
                ? slots.stream().filter(GaugeCockpitLayout.Slot::dial).findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing central instrument")).box()
                : null;
        for (int index = 0; index < values.size(); index++) {
            SuiteMeasurements.Value value = values.get(index);
            GaugeAppearance measuredAppearance = appearances.apply(value);
            GaugeUnits.Unit selectedUnit = units.apply(value);
            GaugeAppearance appearance = GaugeUnits.appearance(measuredAppearance, selectedUnit::display);
            GaugeCockpitLayout.Slot slot = slots.get(index);
            GaugeCockpitLayout.Box box = slot.box();
            // Only side instruments are kept here; onMeasure turns their boxes into swipe regions.
            if (!slot.dial() && !slot.embedded()) extraBoxes.add(box);
            GaugeScaleDrawable scale = null;
            // Embedded slots and styles below 2 get no scale drawable, which leaves the binding's
            // scale null.
            if (!slot.embedded() && appearance.style() >= 2) {
                scale = new GaugeScaleDrawable(appearance, brand, value.pid(), surface,
                        roles.applyAsInt(value.pid()));
                scale.cockpit(slot.dial());
                View scaleView = new View(context);
                scaleView.setBackground(scale);
                // These fractions are of the slot box: a dial scale covers the full box (down to
                // 82% of its height for styles above 2), while a side scale is a band from 22% to
                // 35% of the height.
                place(scaleView, part(box, 0f, slot.dial() ? 0f : .22f, 1f,
                        slot.dial() ? (appearance.style() == 2 ? 1f : .82f) : .35f));
            }
            String unit = selectedUnit.label();
            String title = appearance.label().isBlank() ? value.name() : appearance.label();
            // The performance face shows the name alone; the unit gets its own label.
            boolean stackedHeading = brand.equals("cupra_performance")
                    && appearance.style() == 2;
            // An embedded value shares the dial face, so its heading shows only the unit.
            TextView heading = text(context, slot.embedded() ? unit
                    : stackedHeading ? title : title + " · " + unit, 13, 0xFFB4BCC6, false);
            TextView number = text(context, "—", slot.dial() || slot.embedded() ? 54 : 34,
                    appearance.color(), true);
            if (slot.dial() || slot.embedded()) number.setTypeface(Typeface.create("sans-serif", Typeface.BOLD_ITALIC));
            // Only this exact surface color gets painted behind the number.
            if (appearance.surfaceColor() == 0xFFEEEEEE)
                number.setBackgroundColor(appearance.surfaceColor());
            number.setContentDescription(value.name() + " · " + unit);
            TextView freshness = text(context, "", 9, 0xFF9CA4AD, false);
            TextView minimum = text(context, "Min —", 10, 0xFF9CA4AD, false);
            TextView maximum = text(context, "Max —", 10, 0xFF9CA4AD, false);
            minimum.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            maximum.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            // Embedded roles are 0 number, 1 heading, 2 minimum, 3 maximum, 4 freshness; trend
            // chooses between freshness and min/max.
            if (slot.embedded()) {
                placeEmbedded(number, 0);
                placeEmbedded(heading, 1);
                if (!trend) placeEmbedded(freshness, 4);
                if (trend) { placeEmbedded(minimum, 2); placeEmbedded(maximum, 3); }
            } else {
                GaugeCockpitLayout.Content content = GaugeCockpitLayout.content(
                        slot, brand, roles.applyAsInt(value.pid()), appearance.style());
                // The performance face puts the number and the unit label at roles 0 and 1 of a
                // layout computed from its own box, not from the shared embedded face.
                if (stackedHeading) {
                    placePerformance(number, box, 0);
                    TextView cornerUnit = text(context, unit, 12, 0xFFB4BCC6, false);
                    placePerformance(cornerUnit, box, 1);
                } else {
                    place(number, content.number());
                }
                place(heading, content.heading());
                place(freshness, content.freshness());
                if (trend) { place(minimum, content.minimum()); place(maximum, content.maximum()); }
            }
            // INVISIBLE rather than GONE keeps the freshness view measured and laid out.
            if (preview) freshness.setVisibility(INVISIBLE);
            if (edit != null) number.setOnClickListener(click -> edit.accept(value));
            GaugeHistoryDrawable plot = null;
            if (historySeconds > 0) {
                // History columns split 94% of the width after a 3% margin, and each loses 1% as a
                // gap; with 2 values the columns span .03–.49 and .50–.96.
                float left = .03f + index * .94f / values.size();
                float right = .03f + (index + 1) * .94f / values.size() - .01f;
                TextView lowerLabel = text(context, title, 9, 0xFF9CA4AD, false);
                // placeFull boxes are fractions of the history strip: the label takes the top 30%
                // and the plot runs from 35% to 98.5%.
                placeFull(lowerLabel, new GaugeCockpitLayout.Box(left, 0f, right, .30f));
                View graph = new View(context);
                plot = new GaugeHistoryDrawable(gaugeHistory, value.pid(), historySeconds, measuredAppearance);
                graph.setBackground(plot);
                graph.setContentDescription(title + " · Verlauf " + historySeconds + " Sekunden");
                placeFull(graph, new GaugeCockpitLayout.Box(left, .35f, right, .985f));
            }
            bindings.add(new Binding(value, appearance, number, freshness, minimum, maximum, scale, plot));
        }
        // Reapplies the current status text so the visibility rules run once; an empty status
        // without preview hides the header for brands without a heading.
        state(preview ? "VORSCHAU · KEINE MESSUNG" : status.getText().toString());
    }

    void state(String text) {
        // Only a real change touches the text or the layout.
        if (!text.contentEquals(status.getText())) status.setText(text);
        status.setVisibility(text.isBlank() ? GONE : VISIBLE);
        int visibility = text.isBlank() && !brandHeading ? GONE : VISIBLE;
        // The header height feeds the body height in onMeasure, so only a visibility change needs
        // a new layout pass.
        if (header.getVisibility() != visibility) {
            header.setVisibility(visibility);
            requestLayout();
        }
    }

    void pages(IntConsumer turn) { pageTurn = turn; }

    /**
     * Converts dp to whole device pixels; for example, 48 dp at density 2.0 gives 96 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A swipe starts only when a callback is set, a single finger is down and the touch lies
     * inside a swipe region; regions exist only after the first onMeasure. In every other case any
     * running swipe is dropped.
     */
    private void beginSwipe(MotionEvent event) {
        boolean inside = pageTurn != null && event.getPointerCount() == 1 && swipeRegions.stream()
                .anyMatch(region -> region.contains((int) event.getX(), (int) event.getY()));
        if (inside) {
            swipe.begin(event.getX(), event.getY());
            // Keeps the parent from intercepting the swipe.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else swipe.cancel();
    }

    /**
     * Feeds the move to the tracker and returns true only once the drag has been classified as
     * horizontal.
     */
    private boolean horizontal(MotionEvent event) {
        GaugeSwipe.Axis axis = swipe.move(event.getX(), event.getY());
        if (axis == GaugeSwipe.Axis.VERTICAL) {
            // Return the drag to the normal vertical dashboard scroll immediately.
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return axis == GaugeSwipe.Axis.HORIZONTAL;
    }

    /**
     * Drops the gesture and lets the parent intercept and scroll again.
     */
    private void cancelSwipe() {
        swipe.cancel();
        getParent().requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Children keep the touch until a move is classified as horizontal; returning true then routes
     * the rest of the gesture to onTouchEvent. A second finger or a cancel ends the swipe.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) beginSwipe(event);
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN ||
                event.getActionMasked() == MotionEvent.ACTION_CANCEL) cancelSwipe();
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && horizontal(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            beginSwipe(event);
            // Returning false for a down outside the swipe regions leaves the rest of the gesture
            // to other handlers.
            return swipe.active();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL ||
                event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            cancelSwipe();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            horizontal(event);
            return swipe.active();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // A nonzero direction from end turns the page; zero treats the release as a click.
            int direction = swipe.end(event.getX(), event.getY());
            getParent().requestDisallowInterceptTouchEvent(false);
            if (direction != 0) pageTurn.accept(direction); else performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * This is the click path that onTouchEvent takes for a release that is not a swipe.
     */
    @Override public boolean performClick() {
        return super.performClick();
    }

    /**
     * Gives every label the same style: centered, single-line, condensed font and no font padding.
     */
    private TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        // A single line together with the autosizing below keeps each label to one row, shrinking
        // from the given size down to 7 sp in 1 sp steps.
        view.setSingleLine(true);
        // Long labels shrink to fit their box instead of clipping.
        view.setAutoSizeTextTypeUniformWithConfiguration(7, size, 1, 2);
        view.setTypeface(Typeface.create("sans-serif-condensed", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /**
     * Placements are kept in addView order; measuredBoxes holds their computed boxes at the same
     * index and is refilled on each onMeasure.
     */
    private final List<Placement> placements = new ArrayList<>();
    /**
     * Slot boxes of side instruments, as fractions of the body area.
     */
    private final List<GaugeCockpitLayout.Box> extraBoxes = new ArrayList<>();
    private final List<GaugeCockpitLayout.Box> measuredBoxes = new ArrayList<>();
    private final TextView status;
    private final LinearLayout header;
    /**
     * Box of the dial that embedded values draw into, or null when no slot is embedded.
     */
    private final GaugeCockpitLayout.Box embeddedFace;

    /**
     * The box is a fraction of the body area below the header.
     */
    private void place(View view, GaugeCockpitLayout.Box box) {
        addView(view);
        placements.add(new Placement(view, box, -1, null, false));
    }

    /**
     * The box is a fraction of the history strip below the body.
     */
    private void placeFull(View view, GaugeCockpitLayout.Box box) {
        addView(view);
        placements.add(new Placement(view, box, -1, null, true));
    }

    /**
     * The box is looked up by role in the shared embedded layout at measure time.
     */
    private void placeEmbedded(View view, int role) {
        addView(view);
        placements.add(new Placement(view, null, role, null, false));
    }

    /** Places a view inside the embedded layout of the given face box. */
    private void placePerformance(View view, GaugeCockpitLayout.Box face, int role) {
        addView(view);
        placements.add(new Placement(view, null, role, face, false));
    }

    /**
     * Maps fractions onto the box; for example, a box at left .1, top .2, width .4, height .5 with
     * part(0, .22, 1, .35) gives left .1, top .31, right .5, bottom .375.
     */
    private static GaugeCockpitLayout.Box part(GaugeCockpitLayout.Box box, float left, float top,
                                               float right, float bottom) {
        return new GaugeCockpitLayout.Box(box.left() + box.width() * left, box.top() + box.height() * top,
                box.left() + box.width() * right, box.top() + box.height() * bottom);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // The width is kept at least 1 px, and the measured height is always cockpitHeight
        // whatever heightSpec says.
        int availableWidth = Math.max(1, MeasureSpec.getSize(widthSpec));
        int headerHeight = header.getVisibility() == GONE ? 0 : dp(32);
        // The body gets what remains; with 600 px, a 64 px header and 96 px of history, it is 440
        // px.
        int bodyHeight = Math.max(1, cockpitHeight - headerHeight - historyHeight);
        header.measure(MeasureSpec.makeMeasureSpec(Math.round(availableWidth * .94f), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
        measuredBoxes.clear();
        swipeRegions.clear();
        // Converts side boxes to pixel rectangles below the header; for example, top .5 becomes 64
        // + 440 × .5 = 284 px.
        for (GaugeCockpitLayout.Box region : extraBoxes)
            swipeRegions.add(new Rect(Math.round(availableWidth * region.left()),
                    Math.round(headerHeight + bodyHeight * region.top()),
                    Math.round(availableWidth * region.right()),
                    Math.round(headerHeight + bodyHeight * region.bottom())));
        // This is null when no slot is embedded, and in that case no placement asks it for a role.
        GaugeCockpitLayout.Embedded nestedLayout = embeddedFace == null ? null
                : GaugeCockpitLayout.embedded(embeddedFace, availableWidth, bodyHeight);
        for (Placement placement : placements) {
            GaugeCockpitLayout.Box fixedBox;
            if (placement.performanceFace() != null)
                fixedBox = GaugeCockpitLayout.embedded(placement.performanceFace(), availableWidth,
                        bodyHeight).box(placement.embedded());
            else
                fixedBox = placement.embedded() < 0 ? placement.box() : nestedLayout.box(placement.embedded());
            int verticalOffset = placement.history() ? headerHeight + bodyHeight : headerHeight;
            int verticalHeight = placement.history() ? historyHeight : bodyHeight;
            // Rescales body or strip fractions to fractions of the full height; for example, body
            // top .5 gives (64 + 220) / 600 ≈ .473, and history top .35 gives (504 + 33.6) / 600 =
            // .896.
            GaugeCockpitLayout.Box measuredBox = new GaugeCockpitLayout.Box(fixedBox.left(),
                    (verticalOffset + fixedBox.top() * verticalHeight) / cockpitHeight, fixedBox.right(),
                    (verticalOffset + fixedBox.bottom() * verticalHeight) / cockpitHeight);
            measuredBoxes.add(measuredBox);
            // Each child is measured exactly to its box, with at least 1 px per side.
            placement.view().measure(MeasureSpec.makeMeasureSpec(
                            Math.max(1, Math.round(availableWidth * measuredBox.width())), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(cockpitHeight * measuredBox.height())),
                            MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(availableWidth, cockpitHeight);
    }

    /**
     * Uses the measuredBoxes from the last onMeasure, matched to placements by index.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A 3% left offset with the header's 94% measured width centers the header.
        int offset = Math.round((right - left) * .03f);
        header.layout(offset, 0, offset + header.getMeasuredWidth(), header.getMeasuredHeight());
        for (int index = 0; index < placements.size(); index++) {
            Placement placement = placements.get(index);
            GaugeCockpitLayout.Box box = measuredBoxes.get(index);
            int cellLeft = Math.round((right - left) * box.left());
            int cellTop = Math.round(cockpitHeight * box.top());
            placement.view().layout(cellLeft, cellTop, cellLeft + placement.view().getMeasuredWidth(),
                    cellTop + placement.view().getMeasuredHeight());
        }
    }

    /**
     * Per-value handles that let other code update texts and drawables; scale and history may be
     * null.
     */
    static final record Binding(SuiteMeasurements.Value value, GaugeAppearance appearance, TextView number,
                                TextView freshness, TextView minimum, TextView maximum,
                                GaugeScaleDrawable scale, GaugeHistoryDrawable history) {}
    /**
     * box applies when embedded is negative and performanceFace is null; embedded is a role index,
     * and history selects the plot strip as the vertical frame.
     */
    private static final record Placement(View view, GaugeCockpitLayout.Box box, int embedded,
                                         GaugeCockpitLayout.Box performanceFace, boolean history) {}
}
