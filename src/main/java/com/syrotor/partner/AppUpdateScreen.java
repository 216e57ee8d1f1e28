/*
 * Base styling and layout helpers for the update screens. onCreate paints the ScrollView around
 * the inherited content container with a gradient, darkens the system bars, and adds the logo and
 * eyebrow label. beginPanel creates a bordered panel and stores it in a field, and panelMessage,
 * versionLabel, action and retryActions all append to that panel. Subclasses must therefore call
 * beginPanel first, and later calls stack views in call order. A second beginPanel call replaces
 * the field with a new panel placed under the earlier one.
 */
package com.syrotor.partner;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

abstract class AppUpdateScreen extends NativeScreen {
  private static final int RED = 0xFFF10D18;
  private static final int MUTED = 0xFFAAAAAA;

  /**
   * Null until beginPanel runs; every helper that adds to it throws NullPointerException if called
   * before then.
   */
  private LinearLayout panel;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // The cast requires the inherited content view to sit directly inside a ScrollView and throws
    // ClassCastException otherwise.
    ScrollView root = (ScrollView) content.getParent();
    root.setBackground(new GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        new int[] { 0xFF280809, 0xFF08090B, 0xFF08090B }));
    content.setPadding(dp(22), dp(28), dp(22), dp(32));
    getWindow().setStatusBarColor(0xFF08090B);
    getWindow().setNavigationBarColor(0xFF08090B);
    // Passing 0 clears any light-status-bar flag, so the system icons draw light on the dark bars
    // set just above.
    getWindow().getDecorView().setSystemUiVisibility(0);
    logo();
    TextView eyebrow = label("PARTNER PERFORMANCE CENTER", 12, RED, true);
    eyebrow.setLetterSpacing(0.16f);
    LinearLayout.LayoutParams eyebrowLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    eyebrowLayout.setMargins(0, dp(28), 0, 0);
    content.addView(eyebrow, eyebrowLayout);
  }

  /**
   * Adds a panel below everything already in content and makes it the target of the later helpers,
   * then fills it with a heading and a body text.
   */
  protected void beginPanel(String title, String text) {
    panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(18), dp(19), dp(18), dp(18));
    GradientDrawable outline = new GradientDrawable();
    outline.setColor(0xFF111111);
    outline.setCornerRadius(0f);
    outline.setStroke(dp(1), 0xFF555555);
    panel.setBackground(outline);
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.setMargins(0, dp(19), 0, 0);
    content.addView(panel, layout);
    TextView heading = label(title, 24, Color.WHITE, true);
    panel.addView(heading);
    TextView body = label(text, 15, MUTED, false);
    body.setLineSpacing(dp(3), 1f);
    LinearLayout.LayoutParams bodyLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    bodyLayout.setMargins(0, dp(12), 0, dp(15));
    panel.addView(body, bodyLayout);
  }

  protected TextView panelMessage(String text) {
    TextView body = label(text, 14, MUTED, false);
    body.setLineSpacing(dp(2), 1f);
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.setMargins(0, 0, 0, dp(12));
    panel.addView(body, layout);
    return body;
  }

  /**
   * Prefixes the given text with "VERSION " in the red accent and places it below whatever the
   * panel already holds.
   */
  protected void versionLabel(String version) {
    TextView label = label("VERSION " + version, 12, RED, true);
    label.setLetterSpacing(0.06f);
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.setMargins(0, 0, 0, dp(15));
    panel.addView(label, layout);
  }

  /**
   * Builds a full-width 52dp button whose background fill depends on primary (red or dark) and
   * always has a red border; each tap runs the given Runnable.
   */
  protected Button action(String text, boolean primary, Runnable action) {
    Button button = new Button(this);
    button.setText(text);
    button.setAllCaps(false);
    button.setTextColor(Color.WHITE);
    button.setTextSize(16);
    button.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
    // Both minimums are zeroed because TextView and View keep separate minimum heights, which
    // leaves the 52dp layout height to decide the size.
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setGravity(Gravity.CENTER);
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(primary ? RED : 0xFF111111);
    shape.setStroke(dp(1), RED);
    shape.setCornerRadius(0f);
    // The translucent white ripple draws over the shape, and with a null mask it is clipped to
    // that shape's bounds.
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), shape, null));
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
    layout.setMargins(0, dp(7), 0, 0);
    panel.addView(button, layout);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  /** The way out of an update that did not finish: start it again, or go to the app. */
  protected void retryActions() {
    // Retrying starts AppUpdateActivity again and closes this screen, so the back stack does not
    // keep the failed result.
    action("Update erneut starten", true, () -> {
      startActivity(new Intent(this, AppUpdateActivity.class));
      finish();
    });
    action("Zur App", false, () -> {
      // getLaunchIntentForPackage can return null; in that case the screen only finishes.
      Intent start = getPackageManager().getLaunchIntentForPackage(getPackageName());
      if (start != null) startActivity(start);
      finish();
    });
  }

  /**
   * Returns a view that is not attached to any parent, and callers add it themselves; setTextSize
   * reads the size as scaled pixels.
   */
  private TextView label(String text, int sp, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextColor(color);
    view.setTextSize(sp);
    if (bold) view.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
    return view;
  }
}
