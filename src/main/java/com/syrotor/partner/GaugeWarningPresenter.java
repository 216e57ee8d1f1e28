/*
 * Connects a GaugeWarningState to a TextView: each sample feeds the state, switches the text
 * colour, and when the warning is active with pulsing enabled starts one looping animator that
 * fades a foreground overlay. The pulse stops when the warning ends, after three seconds without
 * samples, when the view is hidden or detached, or on dispose, which also unregisters the attach
 * listener.
 */
package com.syrotor.partner;

import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

/**
 * Widget lifecycle for warning colour changes and background pulsing.
 * GaugeWarningState owns the threshold/reset/delay decision independently of Android.
 */
final class GaugeWarningPresenter {
    private final TextView view;
    private final GaugeAppearance settings;
    private final GaugeWarningState state = new GaugeWarningState();
    private final View.OnAttachStateChangeListener attachment;
    private ValueAnimator animator;
    /**
     * Read by the animator callback to detect that samples have stopped arriving.
     */
    private long sampledAt;

    GaugeWarningPresenter(TextView view, GaugeAppearance settings) {
        this.view = view;
        this.settings = settings;
        attachment = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            @Override public void onViewDetachedFromWindow(View v) { clear(); }
        };
        view.addOnAttachStateChangeListener(attachment);
    }

    void sample(Double value) {
        sampledAt = SystemClock.elapsedRealtime();
        boolean warning = state.update(settings, value, sampledAt);
        view.setTextColor(warning ? settings.warningColor() : settings.color());
        if (!(warning && settings.pulse())) {
            clear();
            return;
        }
        if (animator != null) return;                 // Läuft bereits.
        ColorDrawable overlay = new ColorDrawable(settings.warningColor());
        view.setForeground(overlay);
        // Alpha swings 0 → 65 → 0 out of 255 every second (500 ms each way, reversing forever),
        // keeping the text readable under the overlay.
        animator = ValueAnimator.ofInt(0, 65);
        animator.setDuration(500L);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> {
            if (SystemClock.elapsedRealtime() - sampledAt > 3000L || !view.isShown()) {
                // Passing null drops the active warning and pending delay in the state, so a later
                // sample must wait the full delay again.
                state.update(settings, null);
                view.setTextColor(settings.color());
                clear();
                return;
            }
            overlay.setAlpha((Integer) animation.getAnimatedValue());
        });
        animator.start();
    }

    void clear() {
        if (animator != null) {
            // Nulling the field after cancelling lets the next pulsing sample build a new animator
            // instead of returning early.
            animator.cancel();
            animator = null;
        }
        view.setForeground(null);
    }

    void dispose() {
        clear();
        view.removeOnAttachStateChangeListener(attachment);
    }
}
