/*
 * Builds the app's selection dialogs in code. One is a searchable checklist of measurements that
 * hands the chosen PIDs to a callback. The other is a list of choices whose rows are either plain
 * entries or on/off toggles. Both use the same layout: a padded outer frame around a bordered
 * content column, a height-limited scroll list and a transparent window background. fitContent
 * resizes that list to the visible window on every layout pass. Choice rows pass the shared
 * MenuNavigation a Parent that can rebuild the dialog, and chooseActions and returnOnCancel ask it
 * for a parent to decide where back and cancel lead.
 */
package com.syrotor.partner;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Selection dialogs for measurements and menu choices. */
final class MeasurementSelectionDialog {
    /**
     * The single MenuNavigation is shared by every dialog opened here and is the only state kept
     * between dialogs. A Parent passed to it from one dialog's row can therefore be returned to a
     * dialog opened later.
     */
    private static final MenuNavigation navigation = new MenuNavigation();

    /**
     * Not instantiable; every member is static.
     */
    private MeasurementSelectionDialog() {}

    /** Shows a searchable checklist of the supported measurements and passes the chosen PIDs to onApply. */
    static void show(Activity activity, int accent, int text, int dim, List<SuiteMeasurements.Value> supported,
            Collection<Integer> currentPids, boolean onDemand, Consumer<Set<Integer>> onApply) {
        // Returns without building anything once the activity is finishing or destroyed, because
        // showing a dialog for an activity that is going away can fail.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Pixel values from dp, e.g. at density 2.0 pad is 32 and gap is 16.
        final int pad = dp(activity, 16);
        final int gap = dp(activity, 8);
        Dialog dialog = new Dialog(activity);
        // The frame's padding acts as the dialog's outer margin. fitContent reaches it through
        // content.getParent(), so content must stay a direct child of frame.
        LinearLayout frame = new LinearLayout(activity);
        frame.setPadding(pad, pad, pad, pad);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        content.setBackground(shape(0xFF090909, accent));
        frame.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = label(activity, "Messwerte auswählen", 18, text);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = gap;
        content.addView(title, titleParams);

        // The search field, status line, guidance and checkboxes all sit inside the scroll view,
        // so the search field scrolls away together with the list.
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(column);
        // The 400dp height is only a starting value; fitContent replaces it with a height that
        // fits the visible window.
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 400)));
        EditText search = searchField(activity, text, "Messwert oder Einheit suchen");
        column.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48)));
        TextView status = label(activity, "", 13, dim);
        status.setPadding(0, gap, 0, gap);
        column.addView(status);
        TextView guidance = label(activity, onDemand
                ? "Die Fahrzeugunterstützung wird beim Verbinden geprüft."
                : "Hier stehen nur Messwerte, die das verbundene Fahrzeug unterstützt.", 12, dim);
        guidance.setPadding(0, 0, 0, gap);
        column.addView(guidance);
        // Keyed by PID in the order of supported, so the applied set keeps list order. If a PID
        // appears twice, put keeps only the later box under that key.
        LinkedHashMap<Integer, CheckBox> checks = new LinkedHashMap<>();
        // Recomputes visibility and counts from all boxes. The selected count includes boxes
        // hidden by the search, e.g. 10 values with 3 checked and a query matching 2 gives "3
        // ausgewählt · 2 Treffer".
        Runnable updateFilter = () -> {
            int shown = 0; int selected = 0;
            for (SuiteMeasurements.Value value : supported) {
                CheckBox box = checks.get(value.pid()); if (box == null) continue;
                boolean visible = MenuSearch.matches(search.getText().toString(), value.name(), value.unit());
                box.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (visible) shown++;
                if (box.isChecked()) selected++;
            }
            // The hint to change the search is appended only when no box matches.
            status.setText(selected + " ausgewählt · " + shown + " Treffer" + (shown == 0 ? " · Suche ändern oder löschen" : ""));
        };
        // State lists take the first matching row, so checked boxes get the accent, and the empty
        // state set matches every other case and gets grey.
        ColorStateList tint = new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{accent, 0xFF666666});
        for (SuiteMeasurements.Value value : supported) {
            CheckBox box = new CheckBox(activity);
            // The unit goes on a second line only when it is not blank.
            box.setText(value.name() + (value.unit().isBlank() ? "" : "\n" + value.unit()));
            box.setTextColor(text); box.setTextSize(15); box.setGravity(Gravity.CENTER_VERTICAL);
            // The initial checked state is set before the listener is attached further down, so
            // setting it does not run updateFilter once per box.
            box.setButtonTintList(tint); box.setChecked(currentPids.contains(value.pid()));
            box.setMinHeight(dp(activity, 56));
            box.setPadding(dp(activity, 12), gap, dp(activity, 12), gap);
            box.setBackground(shape(0xFF101010, 0xFF3D3D3D));
            LinearLayout.LayoutParams item = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            item.bottomMargin = gap; column.addView(box, item);
            checks.put(value.pid(), box);
            // Every toggle, including those made by the select-all button, reruns updateFilter so
            // the status count stays current.
            box.setOnCheckedChangeListener((changedBox, changedChecked) -> updateFilter.run());
        }
        // Typing refilters and jumps to the top so the first matches are in view.
        search.addTextChangedListener(watcher(() -> { updateFilter.run(); scroll.scrollTo(0, 0); }));
        // The first run fills the status line before the dialog appears.
        updateFilter.run();
        // Only the label depends on onDemand; the click handler below checks every box either way.
        Button selectAll = action(activity, onDemand ? "Alle Werte wählen"
                : "Automatisch passende Werte wählen", text, accent);
        LinearLayout.LayoutParams selectAllParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48));
        selectAllParams.topMargin = gap; content.addView(selectAll, selectAllParams);
        LinearLayout actions = new LinearLayout(activity);
        actions.setPadding(0, gap, 0, 0); content.addView(actions);
        Button cancel = action(activity, "Abbrechen", text, 0xFF555555);
        Button apply = action(activity, "Übernehmen", text, accent);
        // Zero width with weight 1 gives cancel and apply equal halves of the row.
        for (Button button : List.of(cancel, apply)) {
            button.setMinHeight(dp(activity, 48)); button.setPadding(dp(activity, 4), gap, dp(activity, 4), gap);
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            actionParams.setMargins(dp(activity, 3), 0, dp(activity, 3), 0); actions.addView(button, actionParams);
        }
        // Checks every box, including those currently hidden by the search.
        selectAll.setOnClickListener(view -> checks.values().forEach(box -> box.setChecked(true)));
        // cancel() rather than dismiss() so that a cancel listener from returnOnCancel runs and
        // reopens the parent.
        cancel.setOnClickListener(view -> dialog.cancel());
        apply.setOnClickListener(view -> {
            // Collects checked PIDs in list order. An empty selection shows a toast and leaves the
            // dialog open, so onApply only ever receives a non-empty set. The dialog is then
            // dismissed, which does not fire the cancel listener.
            LinkedHashSet<Integer> selected = new LinkedHashSet<>();
            checks.forEach((pid, box) -> { if (box.isChecked()) selected.add(pid); });
            if (selected.isEmpty()) { Toast.makeText(activity, "Mindestens einen Messwert auswählen.", Toast.LENGTH_SHORT).show(); return; }
            onApply.accept(selected); dialog.dismiss();
        });
        // A parent-restoring cancel listener is installed only when navigation reports a parent;
        // otherwise back or an outside tap just closes the dialog.
        returnOnCancel(activity, dialog); dialog.setContentView(frame);
        android.view.Window window = dialog.getWindow();
        // The transparent window background leaves only the bordered content visible. The keyboard
        // starts hidden, and adjust-resize shrinks the visible frame that fitContent measures when
        // the keyboard opens.
        if (window != null) { window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT)); window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); }
        // Focusing content keeps the search field from taking focus at open. fitContent is called
        // after show() because its fitting step does nothing while the dialog is not showing.
        content.setFocusableInTouchMode(true); content.requestFocus(); dialog.show(); fitContent(activity, dialog, content, scroll, 400);
    }

    /**
     * Same as the full overload with no cancel action.
     */
    static void choosePosition(Activity activity, int accent, int text, String title, String[] positions, Consumer<Integer> choose) {
        choosePosition(activity, accent, text, title, positions, choose, null);
    }

    /**
     * Each position string becomes a plain Choice with empty detail and no checked state; choose
     * receives the tapped index.
     */
    static void choosePosition(Activity activity, int accent, int text, String title, String[] positions, Consumer<Integer> choose, Runnable cancel) {
        chooseActions(activity, accent, text, title, () -> Arrays.stream(positions).map(position -> new Choice(position, "")).collect(Collectors.toList()), choose, cancel);
    }

    /**
     * Back target precedence is the navigation parent, then cancel, then a no-op, and the back
     * label follows the same order. For example, a parent titled "Anzeige" gives "Zurück zu
     * Anzeige".
     */
    static void chooseActions(Activity activity, int accent, int text, String title, Supplier<List<Choice>> choices, Consumer<Integer> choose, Runnable cancel) {
        MenuNavigation.Parent parent = navigation.parent();
        Runnable restore = parent != null ? parent.restore() : cancel != null ? cancel : () -> {};
        String backLabel = parent != null ? "Zurück zu " + parent.title()
                : cancel != null ? "Zurück zum vorherigen Menü" : "Zurück zur Anzeigen-Vorschau";
        showPosition(activity, accent, text, title, choices, choose, restore, backLabel, 0, "");
    }

    /**
     * initialScroll and initialSearch let a Parent rebuild this dialog at the scroll position and
     * search text it had when a row was tapped.
     */
    private static void showPosition(Activity activity, int accent, int text, String title, Supplier<List<Choice>> choices, Consumer<Integer> choose, Runnable cancel, String backLabel, int initialScroll, String initialSearch) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // row is the 48dp side of the square back button.
        final int pad = dp(activity, 16), gap = dp(activity, 12), row = dp(activity, 48);
        Dialog dialog = new Dialog(activity); LinearLayout frame = new LinearLayout(activity);
        frame.setPadding(pad, pad, pad, pad); LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL); content.setPadding(pad, pad, pad, pad);
        content.setBackground(shape(0xFF090909, accent)); frame.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton back = new ImageButton(activity); back.setMinimumWidth(0); back.setMinimumHeight(0);
        back.setPadding(gap, gap, gap, gap); back.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // mutate() keeps the tint from changing other users of the same drawable resource.
        Drawable icon = activity.getDrawable(R.drawable.ic_gauge_previous).mutate(); icon.setTint(text);
        back.setImageDrawable(icon);
        back.setBackground(new android.graphics.drawable.RippleDrawable(ColorStateList.valueOf(0x30FFFFFF), shape(accent, accent), null));
        back.setContentDescription(backLabel); back.setTooltipText("Zurück");
        header.addView(back, new LinearLayout.LayoutParams(row, row));
        TextView heading = label(activity, title, 18, text); heading.setIncludeFontPadding(false); heading.setPadding(gap, 0, 0, 0);
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The back button cancels rather than dismisses, so the listener below runs the cancel
        // action.
        headerParams.bottomMargin = gap; content.addView(header, headerParams); back.setOnClickListener(view -> dialog.cancel());
        // The cancel action runs only while the activity is alive; dismiss() on a plain choice
        // does not reach this listener.
        dialog.setOnCancelListener(ignored -> { if (!activity.isFinishing() && !activity.isDestroyed()) cancel.run(); });
        LinearLayout column = new LinearLayout(activity); column.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity); scroll.addView(column);
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 400)));
        // A search field is added only for more than 8 choices; without one, rows are matched
        // against an empty query.
        EditText search = choices.get().size() > 8 ? searchField(activity, text, "In dieser Liste suchen") : null;
        // The restored search text is set before the watcher is attached, so the first populate
        // call applies it without an extra rebuild.
        if (search != null) { search.setText(initialSearch); column.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48))); }
        LinearLayout rows = new LinearLayout(activity); rows.setOrientation(LinearLayout.VERTICAL); column.addView(rows);
        // A one-element holder for the rebuild action, which the search watcher calls.
        Runnable[] populate = {() -> {}};
        // Clears and rebuilds the rows from a fresh choices.get(). index counts positions in the
        // full list, not among matches, so with 12 choices and a query leaving items 3 and 7,
        // those rows pass 3 and 7 to choose.
        populate[0] = () -> { rows.removeAllViews(); List<Choice> current = choices.get(); int matches = 0; for (int index = 0; index < current.size(); index++) {
            Choice item = current.get(index); if (!MenuSearch.matches(search == null ? "" : search.getText().toString(), item.title(), item.detail())) continue; matches++;
                // Effectively final copy of the index for the lambdas below.
                int option = index;
                LinearLayout entry = new LinearLayout(activity); entry.setGravity(Gravity.CENTER_VERTICAL);
                entry.setPadding(gap, dp(activity, 10), gap, dp(activity, 10)); entry.setMinimumHeight(dp(activity, 56));
                entry.setBackground(new android.graphics.drawable.RippleDrawable(ColorStateList.valueOf(0x40FF1018), shape(0xFF101010, 0xFF3D3D3D), null));
                // The description combines title, detail and on/off state because the child labels
                // are excluded from accessibility below.
                entry.setFocusable(true); entry.setContentDescription(item.title() + (item.detail().isEmpty() ? "" : ". " + item.detail())
                        + (item.checked() == null ? "" : item.checked() ? ". Ein" : ". Aus"));
                LinearLayout labels = new LinearLayout(activity); labels.setOrientation(LinearLayout.VERTICAL);
                entry.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                TextView rowTitle = label(activity, item.title(), 16, text);
                rowTitle.setIncludeFontPadding(false); rowTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD); rowTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                labels.addView(rowTitle);
                if (!item.detail().isEmpty()) { TextView rowDetail = label(activity, item.detail(), 12, 0xFFB0B0B0); rowDetail.setPadding(0, dp(activity, 4), 0, 0); rowDetail.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); labels.addView(rowDetail); }
                // Plain choices get a chevron, and toggles get an "Ein"/"Aus" pill.
                TextView indicator = item.checked() == null ? label(activity, "›", 26, 0xFFB0B0B0)
                        : label(activity, item.checked() ? "Ein" : "Aus", 12, text);
                indicator.setGravity(Gravity.CENTER); if (item.checked() != null) indicator.setBackground(shape(
                        item.checked() ? accent : 0xFF101010, item.checked() ? accent : 0xFF777777));
                indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                // -2 is WRAP_CONTENT, so the chevron is 24dp wide at natural height; toggle pills
                // are fixed at 44x32dp.
                LinearLayout.LayoutParams marker = new LinearLayout.LayoutParams(dp(activity, item.checked() == null ? 24 : 44),
                        item.checked() == null ? -2 : dp(activity, 32)); marker.leftMargin = gap; entry.addView(indicator, marker);
                entry.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        // Reported as a Button or a Switch. The checked state is re-read from
                        // choices.get() at option, so it follows changes made after the row was
                        // built.
                        info.setClassName(item.checked() == null ? "android.widget.Button" : "android.widget.Switch");
                        if (item.checked() != null) { info.setCheckable(true); info.setChecked(Boolean.TRUE.equals(choices.get().get(option).checked())); }
                    }
                });
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rowParams.bottomMargin = dp(activity, 8); rows.addView(entry, rowParams);
                entry.setOnClickListener(view -> {
                    // Scroll and search are captured at tap time so that the Parent reopens this
                    // list where the user left it.
                    int restoredScroll = scroll.getScrollY();
                    String restoredSearch = search == null ? "" : search.getText().toString();
                    MenuNavigation.Parent parent = new MenuNavigation.Parent(title, () -> showPosition(activity, accent,
                            text, title, choices, choose, cancel, backLabel, restoredScroll, restoredSearch));
                    // A plain choice closes the dialog with dismiss(), which skips the cancel
                    // action; toggles keep the dialog open.
                    if (item.checked() == null) dialog.dismiss();
                    // navigation receives the Parent together with the action that passes the
                    // index in the full list to choose.
                    navigation.choose(parent, () -> choose.accept(option));
                    // After navigation.choose returns, the toggle row re-reads its Choice from the
                    // supplier and updates its pill and description in place, without rebuilding
                    // the list.
                    if (item.checked() != null) { Choice changed = choices.get().get(option); boolean on = Boolean.TRUE.equals(changed.checked());
                        indicator.setText(on ? "Ein" : "Aus"); indicator.setBackground(shape(on ? accent : 0xFF101010, on ? accent : 0xFF777777));
                        entry.setContentDescription(changed.title() + (changed.detail().isEmpty() ? "" : ". " + changed.detail()) + (on ? ". Ein" : ". Aus")); }
                });
            }
            // Shown in place of rows when the query matches nothing.
            if (matches == 0) { TextView empty = label(activity, "Keine Treffer. Suche ändern oder löschen.", 14, text); empty.setPadding(gap, gap, gap, gap); rows.addView(empty); }
        };
        // Each text change rebuilds the rows and scrolls to the top; the trailing call builds the
        // first set of rows.
        if (search != null) search.addTextChangedListener(watcher(() -> { populate[0].run(); scroll.scrollTo(0, 0); })); populate[0].run();
        dialog.setContentView(frame); android.view.Window window = dialog.getWindow();
        if (window != null) { window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); }
        content.setFocusableInTouchMode(true); content.requestFocus(); dialog.show();
        // Rows may fill up to 480dp here. The scroll restore is posted so it runs after layout,
        // once the list has a height to scroll within.
        fitContent(activity, dialog, content, scroll, 480); scroll.post(() -> scroll.scrollTo(0, initialScroll));
    }

    /**
     * A single-line field whose hint doubles as its content description for screen readers.
     */
    private static EditText searchField(Activity activity, int text, String hint) {
        EditText search = new EditText(activity);
        search.setTextColor(text); search.setHintTextColor(0xFFB0B0B0); search.setHint(hint);
        search.setContentDescription(hint); search.setSingleLine(); search.setTextSize(14);
        search.setPadding(dp(activity, 12), 0, dp(activity, 12), 0); search.setBackground(shape(0xFF151515, 0xFF555555)); return search;
    }

    /**
     * Adapts a Runnable to TextWatcher, running it on each onTextChanged.
     */
    private static TextWatcher watcher(Runnable change) { return new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
        @Override public void onTextChanged(CharSequence s,int start,int before,int count) { change.run(); }
        @Override public void afterTextChanged(Editable s) {} }; }

    /** Fits the dialog to the visible window and lets the list scroll only when content does not fit. */
    static void fitContent(Activity activity, Dialog dialog, LinearLayout content, ScrollView scroll, int maxHeightDp) {
        // Fits the dialog width to the visible window and sets the scroll view's height to the
        // room left after every other child of content. A window that is not available leaves the
        // layout unchanged.
        android.view.Window window = dialog.getWindow();
        if (window == null) return;
        // The frame and content paddings are captured once, so the originals can come back after a
        // constrained layout has shrunk them.
        final int[] margin = new int[]{
                ((View) content.getParent()).getPaddingLeft(),
                ((View) content.getParent()).getPaddingTop(),
                ((View) content.getParent()).getPaddingRight(),
                ((View) content.getParent()).getPaddingBottom()};
        final int[] padding = new int[]{
                content.getPaddingLeft(),
                content.getPaddingTop(),
                content.getPaddingRight(),
                content.getPaddingBottom()};
        final Runnable[] fit = {null};
        fit[0] = () -> {
            // Skips fitting while the dialog is not showing.
            if (!dialog.isShowing()) return;
            android.graphics.Rect visible = new android.graphics.Rect();
            // The visible frame excludes areas such as an open keyboard. When it reports zero
            // width, the display width is used.
            window.getDecorView().getWindowVisibleDisplayFrame(visible); int availableWidth = visible.width() > 0 ? visible.width() : activity.getResources().getDisplayMetrics().widthPixels;
        // Below 300dp of visible height, for example a landscape window with the keyboard open,
        // all margins and paddings shrink to 8dp.
        boolean constrained = visible.height() < dp(activity, 300);
        int marginSize = dp(activity, 8);
        int nextMarginLeft = constrained ? marginSize : margin[0];
        int nextMarginTop = constrained ? marginSize : margin[1];
        int nextMarginRight = constrained ? marginSize : margin[2];
        int nextMarginBottom = constrained ? marginSize : margin[3];
        // Padding is set only when it differs, because setPadding requests layout and this code
        // runs from a global layout listener.
        if (((View) content.getParent()).getPaddingLeft() != nextMarginLeft || ((View) content.getParent()).getPaddingTop() != nextMarginTop
                || ((View) content.getParent()).getPaddingRight() != nextMarginRight || ((View) content.getParent()).getPaddingBottom() != nextMarginBottom) {
            ((View) content.getParent()).setPadding(nextMarginLeft, nextMarginTop, nextMarginRight, nextMarginBottom);
        }
        int nextPaddingLeft = constrained ? marginSize : padding[0];
        int nextPaddingTop = constrained ? marginSize : padding[1];
        int nextPaddingRight = constrained ? marginSize : padding[2];
        int nextPaddingBottom = constrained ? marginSize : padding[3];
        if (content.getPaddingLeft() != nextPaddingLeft || content.getPaddingTop() != nextPaddingTop
                || content.getPaddingRight() != nextPaddingRight || content.getPaddingBottom() != nextPaddingBottom) {
            content.setPadding(nextPaddingLeft, nextPaddingTop, nextPaddingRight, nextPaddingBottom);
        }
        // The width for children is the available width minus both paddings. For example, 1080px
        // at density 3 unconstrained gives 1080 - 4*48 = 888.
        int contentWidth = Math.max(1, availableWidth - content.getPaddingLeft() - content.getPaddingRight()
                - ((View) content.getParent()).getPaddingLeft() - ((View) content.getParent()).getPaddingRight());
        // Adds up everything in content except the scroll view: both paddings plus the measured
        // height and margins of each visible sibling.
        int nonScrollHeight = ((View) content.getParent()).getPaddingTop() + ((View) content.getParent()).getPaddingBottom()
                + content.getPaddingTop() + content.getPaddingBottom();
        for (int childIndex = 0; childIndex < content.getChildCount(); childIndex++) {
            View sibling = content.getChildAt(childIndex);
            if (sibling == scroll || sibling.getVisibility() == View.GONE) continue;
            LinearLayout.LayoutParams margins = (LinearLayout.LayoutParams) sibling.getLayoutParams();
            // Siblings are measured at their exact width. Height is exact when the layout params
            // give a fixed size; MATCH_PARENT and WRAP_CONTENT are negative and get UNSPECIFIED.
            sibling.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, contentWidth - margins.leftMargin
                            - margins.rightMargin), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, margins.height), margins.height >= 0
                            ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED));
            nonScrollHeight += sibling.getMeasuredHeight() + margins.topMargin + margins.bottomMargin;
        }
        // The viewport is the smaller of the maximum and the height left over, and at least 1. For
        // example, 1200px visible, 500px of other content and 400dp at density 3 (1200px) give
        // 700.
        int viewportHeight = Math.max(1, Math.min(dp(activity, maxHeightDp), visible.height() - nonScrollHeight));
            // Measures the list at full width with unbounded height to get its natural height.
            scroll.getChildAt(0).measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // A list shorter than the viewport gets its own height, so scrolling only appears when
            // the content does not fit.
            int scrollableHeight = Math.max(1, Math.min(viewportHeight, scroll.getChildAt(0).getMeasuredHeight()));
        ViewGroup.LayoutParams params = scroll.getLayoutParams();
            // Layout params are replaced only on change, for the same layout-loop reason as the
            // padding.
            if (params.height != scrollableHeight) { params.height = scrollableHeight; scroll.setLayoutParams(params); }
            // Width follows the visible frame, and the height wraps the content.
            if (window.getAttributes().width != availableWidth) window.setLayout(availableWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        };
        // Fitting reruns on every global layout of the decor view, such as when the keyboard
        // changes the visible frame.
        window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(fit[0]::run);
        fit[0].run();
    }

    /** Restores the parent when the system back gesture or an area outside a dialog closes a child dialog. */
    static boolean returnOnCancel(Activity activity, Dialog dialog) {
        // Returns whether a listener was installed. Because a dialog keeps one cancel listener, an
        // existing one is replaced only when a parent exists.
        MenuNavigation.Parent parent = navigation.parent();
        if (parent == null) return false;
        dialog.setOnCancelListener(ignored -> { if (!activity.isFinishing() && !activity.isDestroyed()) parent.restore().run(); });
        return true;
    }

    /**
     * Rounds dp times density, e.g. 16dp at 2.625 gives 42px.
     */
    private static int dp(Activity activity, int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private static TextView label(Activity activity, String value, int size, int color) {
        TextView text = new TextView(activity); text.setText(value); text.setTextSize(size); text.setTextColor(color); return text;
    }
    /**
     * A 0xFF555555 border (the cancel style) gets one fill color, and any other border gets
     * another.
     */
    private static Button action(Activity activity, String value, int text, int border) {
        Button button = new Button(activity); button.setText(value); button.setTextColor(text);
        button.setTextSize(12); button.setAllCaps(false);
        GradientDrawable fill = shape(border == 0xFF555555 ? 0xFF101010 : 0xFF180003, border);
        button.setBackground(new android.graphics.drawable.RippleDrawable(ColorStateList.valueOf(0x40FF1018), fill, null)); return button;
    }
    /**
     * A flat rectangle with square corners and a 1px stroke.
     */
    private static GradientDrawable shape(int fill, int stroke) {
        GradientDrawable result = new GradientDrawable(); result.setColor(fill); result.setStroke(1, stroke);
        result.setCornerRadius(0); return result;
    }

    /**
     * A null checked marks a plain navigation entry, and a non-null checked marks a toggle
     * carrying its current state.
     */
    record Choice(String title, String detail, Boolean checked) {
        /**
         * Builds a plain entry with no toggle state.
         */
        Choice(String title, String detail) { this(title, detail, null); }
    }
}
