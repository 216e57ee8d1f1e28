/*
 * Lays out a fixed-height toolbar row from three centred LinearLayout groups: navigation is pinned
 * left, actions right, and the title group with the logo sits in the middle. The title width is
 * derived from the wider side group, so both sides reserve equal space and the title stays at the
 * true horizontal centre. navigation and action must be called to add buttons; all sizes are
 * converted from dp with the current display density.
 */
package com.syrotor.partner;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Keeps the brand centred without letting controls overlap it. */
final class GaugeToolbar extends ViewGroup {
    private final LinearLayout navigation, title, actions;

    GaugeToolbar(Context context, ImageView logo, TextView indicator) {
        super(context);
        navigation = group(context, LinearLayout.HORIZONTAL);
        title = group(context, LinearLayout.VERTICAL);
        actions = group(context, LinearLayout.HORIZONTAL);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        title.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24)));
        navigation.addView(indicator, new LinearLayout.LayoutParams(dp(32), dp(40)));
        addView(navigation);
        addView(title);
        addView(actions);
    }

    /**
     * Inserting at index 0 places each new navigation view left of the earlier ones, so the
     * indicator added in the constructor always stays last, next to the title.
     */
    void navigation(View view) { navigation.addView(view, 0, buttonSize()); }

    void action(View view) { actions.addView(view, buttonSize()); }

    private LinearLayout group(Context context, int orientation) {
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(orientation);
        group.setGravity(Gravity.CENTER);
        return group;
    }

    private LinearLayout.LayoutParams buttonSize() {
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(40), dp(40));
        size.setMargins(dp(1), 0, dp(1), 0);
        return size;
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Height defaults to 40 dp unless the parent spec forces another size; the side groups may
        // use up to the full width and are measured first because the title width depends on them.
        int width = MeasureSpec.getSize(widthSpec), height = resolveSize(dp(40), heightSpec);
        int groupWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int groupHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        navigation.measure(groupWidth, groupHeight);
        actions.measure(groupWidth, groupHeight);
        int side = Math.max(navigation.getMeasuredWidth(), actions.getMeasuredWidth());
        // Both sides reserve the wider group's width plus a 6 dp gap: at density 1, width 400,
        // navigation 72 and actions 120 give 400 − 126·2 = 148, clamped to 0 when the sides fill
        // the row.
        int titleWidth = Math.max(0, width - (dp(6) + side) * 2);
        title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), groupHeight);
        setMeasuredDimension(width, height);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left, height = bottom - top;
        navigation.layout(0, 0, navigation.getMeasuredWidth(), height);
        actions.layout(width - actions.getMeasuredWidth(), 0, width, height);
        // Centring on the whole width rather than between the side groups matches the symmetric
        // reservation in onMeasure; in the example above titleLeft = (400 − 148) / 2 = 126.
        int titleLeft = (width - title.getMeasuredWidth()) / 2;
        title.layout(titleLeft, 0, titleLeft + title.getMeasuredWidth(), height);
    }
}
