package com.syrotor.partner;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Base of the native screens: a vertical content column inside a scrolling viewport, padded by
 * the system bars, with the portal colours and the small view helpers the screens share.
 */
public abstract class NativeScreen extends Activity {
    /** The column that helpers add to; subclasses may point it at another panel while building. */
    protected LinearLayout content;
    protected ScrollView screenViewport;
    protected int white;
    protected int red;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        white = getColor(R.color.portal_text);
        red = getColor(R.color.portal_accent);
        int background = getColor(R.color.portal_background);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        screenViewport = new ScrollView(this);
        screenViewport.setFillViewport(true);
        screenViewport.setBackgroundColor(background);
        // The app draws edge to edge, so the viewport keeps its content clear of the system bars.
        screenViewport.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(16), dp(16), dp(16));
        screenViewport.addView(content, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(screenViewport);
    }

    protected int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    protected void logo() {
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.portal_logo);
        logo.setAdjustViewBounds(true);
        logo.setContentDescription(getString(R.string.app_name));
        content.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
    }

    protected ImageView brandLogo() {
        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.partner_brand);
        brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return brand;
    }

    protected TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(white);
        view.setTextSize(sp);
        content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    protected Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(controlTextColors());
        button.setBackground(controlBackground());
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        layout.setMargins(0, dp(6), 0, 0);
        content.addView(button, layout);
        return button;
    }

    /** Square, dark fill and a thin grey stroke, with an accent ripple; a new drawable each call. */
    protected Drawable controlBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF101010);
        shape.setStroke(dp(1), 0xFF3F3F3F);
        shape.setCornerRadius(0f);
        return new RippleDrawable(ColorStateList.valueOf(0x30FF1018), shape, null);
    }

    /** White text, dimmed while the control is disabled. */
    protected ColorStateList controlTextColors() {
        return new ColorStateList(
                new int[][] { { -android.R.attr.state_enabled }, {} },
                new int[] { white & 0x00FFFFFF | 0x61000000, white });
    }
}
