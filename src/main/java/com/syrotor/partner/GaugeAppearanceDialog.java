/*
 * Builds and shows a modal editor for one gauge's appearance: display style, value and needle
 * colors, scale range, up to eight color bands and a warning threshold. Every edit runs a single
 * update runnable that rebuilds a GaugeAppearance from all fields and draws it into a live
 * preview; if parsing fails, the exception message goes to a status line instead. Saving builds
 * the same object again and passes it to the caller's consumer before dismissing. Lambdas share
 * state through one-element arrays and the zoneInputs list, whose EditText quadruples mirror the
 * band rows on screen.
 */
package com.syrotor.partner;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Holds no state of its own. Everything lives in locals captured by the listeners that show
 * creates, so each call gets an independent dialog.
 */
final class GaugeAppearanceDialog {
    /**
     * Shows the dialog right away and returns nothing. accent tints highlights, white colors text,
     * and current supplies every initial value. brand, pid, symbol and surface are only passed on
     * to the preview drawables and the brand-style lookups. save is invoked only from the save
     * button, and only with an appearance that parsed without error.
     */
    static void show(Activity activity, int accent, int white, String label,
            GaugeAppearance current, String brand, int pid,
            int symbol, String surface, Consumer<GaugeAppearance> save) {
        // Integer pixel size of one dp, never below 1 so strokes and margins cannot become zero.
        // For example, density 2.625 rounds to 3, so the 12 * dp padding below is 36 px.
        final int dp = Math.max(1, Math.round(activity.getResources().getDisplayMetrics().density));
        Dialog dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(12 * dp, 12 * dp, 12 * dp, 12 * dp);
        GradientDrawable rounded = new GradientDrawable();
        rounded.setColor(0xff090909);
        rounded.setStroke(dp, 0xff555555);
        root.setBackground(rounded);
        TextView title = new TextView(activity);
        title.setText(label);
        title.setTextSize(18);
        title.setTextColor(white);
        title.setMaxLines(2);
        root.addView(title);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(content);
        // The scroll area gets a fixed height of 55 % of the screen height, for example 1320 px on
        // a 2400 px tall display, so the title, tabs, status and buttons stay visible around it.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.55f));
        root.addView(scrollView, scrollParams);
        LinearLayout tabs = new LinearLayout(activity);
        LinearLayout.LayoutParams tabsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tabsLp.topMargin = 8 * dp;
        tabsLp.bottomMargin = 8 * dp;
        // Index 1 places the tabs between the title at index 0 and the scroll view. The keyboard
        // layout listener later puts them back at this same index.
        root.addView(tabs, 1, tabsLp);
        // One section per tab, all stacked inside the scrolled content. Only the first starts
        // visible; the tab buttons switch which one is shown.
        LinearLayout[] sections = new LinearLayout[3];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LinearLayout(activity);
            sections[i].setOrientation(LinearLayout.VERTICAL);
            content.addView(sections[i]);
            sections[i].setVisibility(i == 0 ? View.VISIBLE : View.GONE);
        }
        final String[] names = {"Anzeige", "Farbbereiche", "Warnung"};
        final Button[] tabButtons = new Button[names.length];
        // Each click listener captures its own index in selectedTab, then restyles every tab
        // button and shows only the matching section. The scroll resets to the top because
        // sections differ in height.
        for (int tab = 0; tab < names.length; tab++) {
            final int selectedTab = tab;
            Button tabButton = button(activity, names[tab], white, 0xff555555, dp);
            tabButton.setTextSize(12);
            tabButtons[tab] = tabButton;
            LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(0, 48 * dp, 1f);
            tabLp.setMargins(0, 0, tab < names.length - 1 ? 4 * dp : 0, 0);
            tabs.addView(tabButton, tabLp);
            tabButton.setOnClickListener(clickedTab -> {
                for (int i = 0; i < sections.length; i++) {
                    boolean active = i == selectedTab;
                    sections[i].setVisibility(active ? View.VISIBLE : View.GONE);
                    tabButtons[i].setTextColor(active ? white : 0xffbdbdbd);
                    tabButtons[i].setBackground(buttonBackground(
                            active ? 0xff3a080a : 0xff151515,
                            active ? accent : 0xff555555, dp));
                }
                scrollView.scrollTo(0, 0);
            });
        }
        // The listeners restyle tabs only on click, so the first tab's active border is set here
        // once. Its text color is already white from button().
        tabButtons[0].setBackground(buttonBackground(0xff3a080a, accent, dp));
        LinearLayout display = sections[0];
        LinearLayout bands = sections[1];
        LinearLayout triggers = sections[2];
        // Caps the custom label at 48 characters as it is typed.
        EditText labelInput = field(activity, display, "Eigene Beschriftung", current.label(), white, dp, false);
        labelInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(48)});
        TextView styleLabel = title(activity, "Design auswählen", white, dp);
        display.addView(styleLabel);
        Spinner styleInput = new Spinner(activity);
        // Only the wording of the third entry depends on whether a brand skin is found. Its
        // position stays 2, and update() uses that position to pick the scale drawable.
        String linearName = GaugeBrandStyle.find(brand) == null
                ? "Analog · Zeiger" : "Markeninstrument · Zeiger";
        // The spinner position is stored directly as the style index, so this order must match the
        // style numbers checked in update(): 0 rectangular digital, 1 round, 2 and above drawn by
        // GaugeScaleDrawable.
        String[] styles = {"Digital · rechteckig", "Digital · rund", linearName,
                "Balken · horizontal", "Sport · Skalenbogen", "Balken · vertikal", "Digital · Zahl & kompakter Balken"};
        styleInput.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, styles));
        styleInput.setSelection(current.style());
        display.addView(styleInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48 * dp));
        // Masking with 0xffffff drops the alpha byte before formatting, so 0xff39aaff becomes
        // "#39AAFF".
        EditText color = field(activity, display, "Wertfarbe · #RRGGBB",
                String.format(Locale.ROOT, "#%06X", current.color() & 0xffffff), white, dp, false);
        String needleStart = String.format(Locale.ROOT, "#%06X", current.needleColor() & 0xffffff);
        EditText needleColor = field(activity, display,
                "Skalen- / Zeigerfarbe · #RRGGBB", needleStart, white, dp, false);
        // Swatches exist only for the needle color here. The value color is set through the RGB
        // sliders below instead.
        palette(activity, display, needleColor, dp);
        TextView preview = new TextView(activity);
        preview.setText("Vorschau");
        preview.setTextSize(24);
        preview.setGravity(Gravity.CENTER);
        preview.setMaxLines(1);
        preview.setAutoSizeTextTypeUniformWithConfiguration(8, 28, 1, 2);
        preview.setTextColor(current.color());
        preview.setBackgroundColor(current.surfaceColor());
        // The preview and its value slider take indices 0 and 1 of the scrolled content, above all
        // three sections. They therefore stay visible on every tab and scroll with the content.
        content.addView(preview, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 76 * dp));
        SeekBar previewValueInput = new SeekBar(activity);
        // The progress range 0–1000 is mapped linearly onto the scale from low to high in
        // update(). Starting at 500 shows the midpoint.
        previewValueInput.setMax(1000);
        previewValueInput.setProgress(500);
        previewValueInput.setContentDescription("Vorschauwert verändern");
        content.addView(previewValueInput, 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 36 * dp));
        final SeekBar[] channels = new SeekBar[3];
        String[] channelLabels = {"Rot", "Grün", "Blau"};
        for (int channel = 0; channel < channels.length; channel++) {
            display.addView(title(activity, channelLabels[channel], white, dp));
            SeekBar slider = new SeekBar(activity);
            slider.setMax(255);
            // Channel 0 shifts by 16 (red), channel 1 by 8 (green), channel 2 by 0 (blue). For
            // 0x39AAFF that gives 57, 170 and 255.
            slider.setProgress(current.color() >> (16 - channel * 8) & 255);
            slider.setProgressTintList(ColorStateList.valueOf(accent));
            channels[channel] = slider;
            display.addView(slider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48 * dp));
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                @Override public void onProgressChanged(SeekBar seekBar, int unused, boolean user) {
                    // Only drags by the user rewrite the hex text. The color watcher sets progress
                    // programmatically, which reports user == false, so the two never feed each
                    // other in a loop.
                    if (!user) return;
                    // Setting the text fires both watchers on color: the slider sync below and the
                    // preview update.
                    color.setText(String.format(Locale.ROOT, "#%06X",
                            channels[0].getProgress() << 16 | channels[1].getProgress() << 8
                                    | channels[2].getProgress()));
                }
            });
        }
        // Keeps the sliders in step with typed hex text. An unparsable value marks the field with
        // the parser's message and leaves the sliders at their last valid position.
        color.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                try {
                    int value = GaugeAppearance.parseColor(charSequence.toString());
                    for (int channel = 0; channel < channels.length; channel++) {
                        channels[channel].setProgress(value >> (16 - channel * 8) & 255);
                    }
                    color.setError(null);
                } catch (IllegalArgumentException error) {
                    color.setError(error.getMessage());
                }
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        // The scale bounds are plain text until update() or save parses them with number(), so
        // invalid input is reported only there.
        EditText low = field(activity, display, "Skalenanfang", Double.toString(current.low()),
                white, dp, true);
        EditText high = field(activity, display, "Skalenende", Double.toString(current.high()),
                white, dp, true);
        TextView bandInfo = title(activity,
                "Farben dienen nur der Darstellung. Sie bewerten keinen Fahrzeugzustand.",
                0xffbdbdbd, dp);
        bands.addView(bandInfo);
        // One entry per band row, in screen order, as {from, to, start color, end color}.
        // update(), save and the free-range search all index these four positions.
        List<EditText[]> zoneInputs = new ArrayList<>();
        // Band rows are built before update exists, but their checkbox and remove listeners must
        // refresh the preview. They call through this slot, which is replaced by update at the
        // point where it is assigned below; until then it does nothing.
        Runnable[] refreshPreview = {() -> {}};
        GaugeWarningPresenter[] previewWarning = {null};
        double[] previewSampleValue = {0.0};
        // Re-samples the current warning presenter every 200 ms so timed effects such as the delay
        // and pulse play in the preview. It stops rescheduling once the dialog is no longer
        // showing, and dismissal also removes the pending callback.
        Runnable animate = new Runnable() {
            @Override public void run() {
                if (!dialog.isShowing()) return;
                if (previewWarning[0] != null) previewWarning[0].sample(previewSampleValue[0]);
                preview.postDelayed(this, 200);
            }
        };
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        bands.addView(rows);
        // Builds one band row and appends its inputs to zoneInputs. Requests beyond eight rows are
        // ignored without notice. Text watchers are not attached here; each caller attaches them
        // after the row exists.
        Consumer<GaugeAppearance.Zone> addZone = zone -> {
            if (zoneInputs.size() >= 8) return;
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(10 * dp, 8 * dp, 10 * dp, 10 * dp);
            GradientDrawable rowBg = new GradientDrawable();
            rowBg.setColor(0xff141414);
            rowBg.setStroke(dp, 0xff505050);
            row.setBackground(rowBg);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.bottomMargin = 10 * dp;
            rows.addView(row, rowLp);
            LinearLayout halves = new LinearLayout(activity);
            halves.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(halves);
            LinearLayout firstColumn = new LinearLayout(activity);
            firstColumn.setOrientation(LinearLayout.VERTICAL);
            LinearLayout secondColumn = new LinearLayout(activity);
            secondColumn.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams firstColumnLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            firstColumnLp.rightMargin = 8 * dp;
            halves.addView(firstColumn, firstColumnLp);
            halves.addView(secondColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            EditText start = field(activity, firstColumn, "Von", Double.toString(zone.from()),
                    white, dp, true);
            EditText end = field(activity, secondColumn, "Bis", Double.toString(zone.to()),
                    white, dp, true);
            EditText first = field(activity, row, "Farbe", String.format(Locale.ROOT, "#%06X",
                    zone.color() & 0xffffff), white, dp, false);
            palette(activity, row, first, dp);
            CheckBox useGradient = new CheckBox(activity);
            useGradient.setText("Farbverlauf verwenden");
            useGradient.setTextColor(white);
            useGradient.setButtonTintList(ColorStateList.valueOf(accent));
            // The gradient option starts checked only when the band's end color differs from its
            // start color.
            useGradient.setChecked(zone.color() != zone.endColor());
            row.addView(useGradient, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 44 * dp));
            LinearLayout gradientInputs = new LinearLayout(activity);
            gradientInputs.setOrientation(LinearLayout.VERTICAL);
            gradientInputs.setVisibility(useGradient.isChecked() ? View.VISIBLE : View.GONE);
            row.addView(gradientInputs);
            // A single-color band starts with an empty end field. update() and save treat an empty
            // end field as equal to the start color.
            String endStart = zone.color() == zone.endColor() ? ""
                    : String.format(Locale.ROOT, "#%06X", zone.endColor() & 0xffffff);
            EditText second = field(activity, gradientInputs, "Endfarbe", endStart,
                    white, dp, false);
            palette(activity, gradientInputs, second, dp);
            useGradient.setOnCheckedChangeListener((unused, checked) -> {
                gradientInputs.setVisibility(checked ? View.VISIBLE : View.GONE);
                // Unchecking clears the end color, which turns the band back into a single color
                // before the preview refreshes.
                if (!checked) second.setText("");
                refreshPreview[0].run();
            });
            // The order here defines row[0]..row[3] used by update(), save and the free-range
            // search.
            EditText[] inputs = {start, end, first, second};
            zoneInputs.add(inputs);
            Button remove = button(activity, "Diesen Bereich entfernen", white, 0xff666666, dp);
            LinearLayout.LayoutParams removeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 42 * dp);
            removeLp.topMargin = 8 * dp;
            row.addView(remove, removeLp);
            remove.setOnClickListener(clicked -> {
                // Removal works by reference, because arrays compare by identity. This removes
                // exactly this row's inputs.
                zoneInputs.remove(inputs);
                rows.removeView(row);
                refreshPreview[0].run();
            });
        };
        // Bands from current beyond the eighth are dropped by addZone's cap.
        for (GaugeAppearance.Zone zone : current.zones()) addZone.accept(zone);
        Button automatic = button(activity, "Automatisch: Grün → Gelb → Rot", white, accent, dp);
        bands.addView(automatic, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48 * dp));
        TextView generateInfo = title(activity,
                "Verteilt einen Farbverlauf über die gesamte Skala. Bestehende Farbbereiche werden im Entwurf ersetzt.",
                0xffbdbdbd, dp);
        bands.addView(generateInfo);
        Button addZoneButton = button(activity, "+ Eigenen Bereich hinzufügen", white, 0xff777777, dp);
        LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48 * dp);
        addLp.topMargin = 8 * dp;
        bands.addView(addZoneButton, addLp);
        triggers.addView(title(activity, "Warnung ist unabhängig vom Skalenende", white, dp));
        Spinner direction = new Spinner(activity);
        direction.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Warnung oberhalb", "Warnung unterhalb"}));
        direction.setSelection(current.warnBelow() ? 1 : 0);
        triggers.addView(direction, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48 * dp));
        // An empty warning field becomes null, meaning no warning. An empty reset field also
        // becomes null and is labeled as falling back to the warning threshold.
        EditText warning = field(activity, triggers, "Warnschwelle · leer = aus",
                current.warning() == null ? "" : current.warning().toString(), white, dp, true);
        EditText reset = field(activity, triggers, "Rücksetzschwelle · leer = Warnschwelle",
                current.reset() == null ? "" : current.reset().toString(), white, dp, true);
        // Shown in seconds but stored in milliseconds, so 1500 ms appears as "1.5".
        EditText delay = field(activity, triggers, "Warnung nach Sekunden · 0 = sofort",
                Double.toString(current.delayMillis() / 1000.0), white, dp, true);
        EditText warningColor = field(activity, triggers, "Warnfarbe · #RRGGBB",
                String.format(Locale.ROOT, "#%06X", current.warningColor() & 0xffffff),
                white, dp, false);
        palette(activity, triggers, warningColor, dp);
        CheckBox pulse = new CheckBox(activity);
        pulse.setText("Feld langsam pulsieren lassen");
        pulse.setTextColor(white);
        pulse.setButtonTintList(ColorStateList.valueOf(accent));
        pulse.setChecked(current.pulse());
        triggers.addView(pulse, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 56 * dp));
        // A single error line outside the scroll area, shared by all tabs. update() hides it again
        // after a successful parse.
        TextView status = title(activity, "", accent, dp);
        status.setVisibility(View.GONE);
        root.addView(status);
        // Rebuilds the whole appearance from every field. Any IllegalArgumentException from
        // number(), parseColor, delayMillis or the GaugeAppearance constructor is shown in the
        // status line, and the preview keeps its last good state.
        Runnable update = () -> {
            try {
                GaugeAppearance next = new GaugeAppearance(
                        GaugeAppearance.parseColor(color.getText().toString()),
                        styleInput.getSelectedItemPosition(), labelInput.getText().toString(),
                        number(low), number(high),
                        warning.getText().toString().trim().isEmpty() ? null : number(warning),
                        zoneInputs.stream().map(row -> new GaugeAppearance.Zone(
                                number(row[0]), number(row[1]),
                                GaugeAppearance.parseColor(row[2].getText().toString()),
                                GaugeAppearance.parseColor(
                                (row[3].getText().toString().isBlank() ? row[2] : row[3])
                                                .getText().toString()))).collect(Collectors.toList()),
                        direction.getSelectedItemPosition() == 1,
                        reset.getText().toString().trim().isEmpty() ? null : number(reset),
                        pulse.isChecked(),
                        GaugeAppearance.parseColor(warningColor.getText().toString()),
                        delayMillis(delay),
                        GaugeAppearance.parseColor(needleColor.getText().toString()));
                // Maps the preview slider onto the scale. With low 0, high 8000 and progress 500
                // the sample is 4000.
                double range = next.high() - next.low();
                double sample = next.low() + range * previewValueInput.getProgress() / 1000.0;
                previewSampleValue[0] = sample;
                // Values of magnitude 100 or more get no decimals; smaller values get one decimal
                // with a German comma, so 12.34 shows as "12,3".
                preview.setText(String.format(
                        Locale.GERMAN, Math.abs(sample) >= 100 ? "%.0f" : "%.1f", sample));
                preview.setTextColor(next.warns(sample) ? next.warningColor() : next.color());
                // Gravity and padding are reset on every run because the style branches below
                // change them.
                preview.setGravity(Gravity.CENTER);
                preview.setPadding(12 * dp, 0, 12 * dp, 0);
                // Styles 2 and above draw their scale behind the text using a GaugeScaleDrawable
                // fed the same sample value.
                if (next.style() >= 2) {
                    GaugeScaleDrawable drawable = new GaugeScaleDrawable(
                            next, brand, pid, surface, symbol);
                    drawable.sample(sample);
                    preview.setBackground(drawable);
                    GaugeBrandStyle skin = GaugeBrandStyle.find(brand);
                    // A brand instrument that centers its number keeps the text centered.
                    // Otherwise the number sits at the bottom, below the drawn scale.
                    if (next.style() == 2 && skin != null && skin.centerNumber
                            && skin.instrument(symbol)) {
                        preview.setGravity(Gravity.CENTER);
                        preview.setPadding(12 * dp, 8 * dp, 12 * dp, 16 * dp);
                    } else {
                        preview.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        preview.setPadding(12 * dp, 38 * dp, 12 * dp, dp);
                    }
                } else if (next.style() == 1) {
                    preview.setBackground(new GaugeCircleDrawable(next.color(),
                            GaugeBrandStyle.surface(surface,
                                    GaugeBrandStyle.find(brand))));
                    // Pads the text into the circle. With width 300 px and dp 3 the inset is (300
                    // − 228) / 2 + 36 = 72 px. Before the first layout the width is 0, so the 12
                    // dp floor applies.
                    int circleInset = Math.max(12 * dp, (preview.getWidth() - 76 * dp) / 2 + 12 * dp);
                    preview.setPadding(circleInset, 0, circleInset, 0);
                } else if (next.surfaceColor() == 0xffeeeeee) {
                    preview.setBackgroundColor(next.surfaceColor());
                } else {
                    preview.setBackground(new GaugeBrandBackdrop(
                            GaugeBrandStyle.surface(surface,
                                    GaugeBrandStyle.find(brand))));
                }
                // The old presenter is disposed before a new one replaces it, so only one
                // presenter drives the preview at a time.
                if (previewWarning[0] != null) previewWarning[0].dispose();
                previewWarning[0] = new GaugeWarningPresenter(preview, next);
                previewWarning[0].sample(sample);
                status.setText("");
                status.setVisibility(View.GONE);
            } catch (IllegalArgumentException error) {
                status.setText(error.getMessage());
                status.setVisibility(View.VISIBLE);
            }
        };
        refreshPreview[0] = update;
        // Stops the animation loop and releases the last presenter when the dialog closes by any
        // path.
        dialog.setOnDismissListener(dismissed -> {
            preview.removeCallbacks(animate);
            if (previewWarning[0] != null) previewWarning[0].dispose();
        });
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                update.run();
            }
            @Override public void afterTextChanged(Editable editable) {}
        };
        // Every single-value field reruns update on each keystroke.
        EditText[] signalInputs = {labelInput, color, low, high, warning, reset, warningColor,
                delay, needleColor};
        for (EditText input : signalInputs) input.addTextChangedListener(watcher);
        // Rows created from current are already in zoneInputs at this point. Rows added later get
        // their watcher through watchZone or the automatic handler.
        for (EditText[] row : zoneInputs) {
            for (EditText input : row)
                input.addTextChangedListener(watcher);
        }
        // Relies on addZone appending the new row last, so the final entry of zoneInputs holds
        // that row's inputs.
        Consumer<GaugeAppearance.Zone> watchZone = zone -> {
            addZone.accept(zone);
            EditText[] inputs = zoneInputs.get(zoneInputs.size() - 1);
            for (EditText input : inputs)
                input.addTextChangedListener(watcher);
            update.run();
        };
        addZoneButton.setOnClickListener(clicked -> {
            try {
                // Checked here so the user sees a message instead of addZone silently ignoring the
                // request.
                if (zoneInputs.size() >= 8) {
                    status.setText("Maximal acht Farbbereiche.");
                    status.setVisibility(View.VISIBLE);
                    return;
                }
                double minimum = number(low);
                double maximum = number(high);
                // Existing bands are passed only as positions, with accent as a placeholder color.
                // GaugeZones.freeRange chooses the new band, and a failure is reported through the
                // status line.
                watchZone.accept(GaugeZones.freeRange(minimum, maximum,
                        zoneInputs.stream().map(row -> new GaugeAppearance.Zone(
                                number(row[0]), number(row[1]), accent))
                                .collect(Collectors.toList()), accent));
            } catch (IllegalArgumentException error) {
                status.setText(error.getMessage());
                status.setVisibility(View.VISIBLE);
            }
        });
        automatic.setOnClickListener(clicked -> {
            try {
                GaugeAppearance.Zone generated = GaugeZones.visualGradient(
                        number(low), number(high));
                // Replaces every band with the single generated gradient band. That band is
                // therefore at index 0 when its watchers are attached.
                zoneInputs.clear();
                rows.removeAllViews();
                addZone.accept(generated);
                for (EditText input : zoneInputs.get(0))
                    input.addTextChangedListener(watcher);
                update.run();
                scrollView.smoothScrollTo(0, 0);
            } catch (IllegalArgumentException error) {
                status.setText(error.getMessage());
                status.setVisibility(View.VISIBLE);
            }
        });
        // One listener is shared by both spinners. Android also calls it once for the initial
        // selection, which refreshes the preview.
        AdapterView.OnItemSelectedListener spinnerListener =
                new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> view, View item, int position, long id) {
                update.run();
            }
            @Override public void onNothingSelected(AdapterView<?> view) {}
        };
        styleInput.setOnItemSelectedListener(spinnerListener);
        direction.setOnItemSelectedListener(spinnerListener);
        pulse.setOnCheckedChangeListener((button, checked) -> update.run());
        previewValueInput.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                update.run();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // The first update is posted instead of run directly so the preview is attached first. The
        // round style reads the preview's width for its inset.
        preview.post(update);
        LinearLayout buttons = new LinearLayout(activity);
        root.addView(buttons);
        Button cancel = button(activity, "Abbrechen", white, 0xff666666, dp);
        Button done = button(activity, "Speichern", white, accent, dp);
        // Fills the save button with the accent color to set it apart from cancel.
        done.setBackground(buttonBackground(accent, accent, dp));
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, 48 * dp, 1);
        cancelLp.rightMargin = 8 * dp;
        buttons.addView(cancel, cancelLp);
        buttons.addView(done, new LinearLayout.LayoutParams(0, 48 * dp, 1));
        cancel.setOnClickListener(clicked -> dialog.cancel());
        // Parses all fields exactly as update() does. The consumer is called only when everything
        // is valid; on an error the dialog stays open and the message appears in the status line.
        done.setOnClickListener(clicked -> {
            try {
                save.accept(new GaugeAppearance(GaugeAppearance.parseColor(color.getText().toString()),
                        styleInput.getSelectedItemPosition(), labelInput.getText().toString(),
                        number(low), number(high),
                        warning.getText().toString().trim().isEmpty() ? null : number(warning),
                        zoneInputs.stream().map(row -> new GaugeAppearance.Zone(
                                number(row[0]), number(row[1]),
                                GaugeAppearance.parseColor(row[2].getText().toString()),
                                GaugeAppearance.parseColor(
                                (row[3].getText().toString().isBlank() ? row[2] : row[3])
                                                .getText().toString()))).collect(Collectors.toList()),
                        direction.getSelectedItemPosition() == 1,
                        reset.getText().toString().trim().isEmpty() ? null : number(reset),
                        pulse.isChecked(),
                        GaugeAppearance.parseColor(warningColor.getText().toString()),
                        delayMillis(delay),
                        GaugeAppearance.parseColor(needleColor.getText().toString())));
                dialog.dismiss();
            } catch (IllegalArgumentException error) {
                status.setText(error.getMessage());
                status.setVisibility(View.VISIBLE);
            }
        });
        // The outer padding and the transparent window background let the rounded, outlined root
        // show its corners.
        LinearLayout wrapper = new LinearLayout(activity);
        wrapper.setPadding(8 * dp, 8 * dp, 8 * dp, 8 * dp);
        wrapper.addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(wrapper);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Resize mode shrinks the visible frame when the keyboard opens, which the layout
            // listener below relies on. The keyboard starts hidden.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // The root takes focus so that no text field grabs it, and the keyboard does not open when
        // the dialog opens.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        MeasurementSelectionDialog.returnOnCancel(activity, dialog);
        dialog.show();
        // Starts the 200 ms animation loop only after show(), because the loop stops at once while
        // the dialog is not showing.
        preview.post(animate);
        if (window != null) {
            // When the visible area gets small (keyboard open), the tabs scroll along with the content.
            window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect visible = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(visible);
                // The keyboard counts as open when the visible height drops below 300 dp, for
                // example 900 px at density 3. The parent checks make each move happen only once
                // per change. Index min(2, count) puts the tabs right after the preview and its
                // slider.
                boolean keyboardOpen = visible.height() < Math.round(300 * activity.getResources()
                        .getDisplayMetrics().density);
                if (keyboardOpen && tabs.getParent() == root) {
                    root.removeView(tabs);
                    content.addView(tabs, Math.min(2, content.getChildCount()), tabsLp);
                } else if (!keyboardOpen && tabs.getParent() == content) {
                    content.removeView(tabs);
                    root.addView(tabs, 1, tabsLp);
                }
            });
        }
        MeasurementSelectionDialog.fitContent(activity, dialog, root, scrollView, 400);
    }
    /**
     * Accepts 0 to 10 seconds and rejects NaN and infinities. For example, "2,5" gives 2500 ms.
     */
    private static long delayMillis(EditText input) {
        double seconds = number(input);
        if (!Double.isFinite(seconds) || seconds < 0 || seconds > 10)
            throw new IllegalArgumentException("Warnverzögerung: 0 bis 10 Sekunden.");
        return Math.round(seconds * 1000.0);
    }
    /**
     * Trims the text and turns a comma into a dot so German decimals parse, so " 3,75 " gives
     * 3.75. Every parse failure maps to one general message, and Double.parseDouble also accepts
     * "NaN" and "Infinity".
     */
    private static double number(EditText input) {
        try {
            return Double.parseDouble(input.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Bitte gültige Zahlen für Skala und Warnschwelle eingeben.");
        }
    }
    /**
     * Adds a row of five equal-width swatches under the field. A tap writes the swatch's hex value
     * into target, which fires that field's watchers just like typing does.
     */
    private static void palette(Activity activity, LinearLayout parent, EditText target, int dp) {
        LinearLayout row = new LinearLayout(activity);
        parent.addView(row);
        int[] colors = {0xffff2020, 0xffffbd36, 0xff71cc24, 0xff39aaff, 0xffeeeeee};
        String[] names = {"Rot", "Gelb", "Grün", "Blau", "Weiß"};
        for (int i = 0; i < colors.length; i++) {
            final int color = colors[i];
            Button swatch = new Button(activity);
            swatch.setText("");
            swatch.setContentDescription(names[i]);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(color);
            drawable.setStroke(dp, 0xff777777);
            swatch.setBackground(drawable);
            LinearLayout.LayoutParams swatchLp = new LinearLayout.LayoutParams(0, 40 * dp, 1f);
            swatchLp.setMargins(2 * dp, 4 * dp, 2 * dp, 4 * dp);
            row.addView(swatch, swatchLp);
            swatch.setOnClickListener(clicked -> target.setText(
                    String.format(Locale.ROOT, "#%06X", color & 0xffffff)));
        }
    }
    /**
     * Despite the parameter name, white is simply the text color; callers also pass grey for hint
     * text.
     */
    private static TextView title(Activity activity, String text, int white, int dp) {
        TextView title = new TextView(activity);
        title.setText(text);
        title.setTextColor(white);
        title.setTextSize(14);
        title.setPadding(0, 10 * dp, 0, 6 * dp);
        return title;
    }
    /**
     * Adds a caption and a single-line input to parent and returns the input. Decimal fields get a
     * signed numeric keyboard; all others get plain text.
     */
    private static EditText field(Activity activity, LinearLayout parent, String label,
            String value, int white, int dp, boolean decimal) {
        parent.addView(title(activity, label, white, dp));
        EditText input = new EditText(activity);
        input.setTextColor(white);
        input.setText(value);
        input.setTextSize(16);
        input.setSingleLine(true);
        input.setContentDescription(label);
        input.setInputType(decimal
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_TEXT);
        input.setPadding(12 * dp, 8 * dp, 12 * dp, 8 * dp);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xff151515);
        drawable.setStroke(dp, 0xff555555);
        input.setBackground(drawable);
        parent.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 44 * dp));
        return input;
    }
    /**
     * Used for tabs, band actions and dialog buttons: dark fill, with the stroke color marking the
     * role.
     */
    private static Button button(Activity activity, String text, int white, int stroke, int dp) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextColor(white);
        button.setAllCaps(false);
        button.setBackground(buttonBackground(0xff151515, stroke, dp));
        button.setPadding(8 * dp, 0, 8 * dp, 0);
        return button;
    }

    /**
     * A fresh drawable per call, so restyling one button never affects another.
     */
    private static GradientDrawable buttonBackground(int color, int stroke, int dp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setStroke(dp, stroke);
        return drawable;
    }
}
