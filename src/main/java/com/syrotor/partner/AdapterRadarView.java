package com.syrotor.partner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/**
 * The search circle: idle rings, a rotating sweep while searching, a filled centre once the
 * adapter's transport is open and green rings once the vehicle answers. The animation runs only
 * while the view is attached and shown.
 */
final class AdapterRadarView extends View {
    private static final long SWEEP_MS = 2000L;
    private static final long FRAME_MS = 40L;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int accent;
    private final int text;
    private final int success;
    private final int background;
    private final Runnable frame = this::frame;
    private boolean running;
    private boolean adapterConnected;
    private boolean connected;
    private boolean ticking;
    // Only a reported change hides the window; attaching reports nothing while it is gone.
    private boolean windowVisible = true;

    AdapterRadarView(Context context) {
        super(context);
        accent = context.getColor(R.color.portal_accent);
        text = context.getColor(R.color.portal_text);
        success = context.getColor(R.color.portal_success);
        background = context.getColor(R.color.portal_background);
    }

    /** Starts or stops the searching animation; starting also clears the connected states. */
    void setRunning(boolean running) {
        this.running = running;
        if (running) {
            adapterConnected = false;
            connected = false;
        }
        refresh();
    }

    /** The adapter's transport is open; the vehicle is not confirmed yet. */
    void setAdapterConnected() {
        adapterConnected = true;
        connected = false;
        refresh();
    }

    /** The vehicle is connected, or with false the view goes back to idle. */
    void setConnected(boolean connected) {
        this.connected = connected;
        adapterConnected = connected;
        running = false;
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view still counts as attached here, so the pending frame is dropped directly.
        ticking = false;
        removeCallbacks(frame);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        refresh();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        windowVisible = visibility == VISIBLE;
        refresh();
    }

    // Keeps exactly one pending frame while the animation should run and none otherwise.
    private void refresh() {
        boolean animate = (running || adapterConnected) && !connected && isAttachedToWindow()
                && isShown() && windowVisible;
        if (animate && !ticking) {
            ticking = true;
            postOnAnimationDelayed(frame, FRAME_MS);
        } else if (!animate && ticking) {
            ticking = false;
            removeCallbacks(frame);
        }
        invalidate();
    }

    private void frame() {
        ticking = false;
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - getResources().getDisplayMetrics().density * 2;
        if (radius <= 0) return;
        float phase = (SystemClock.uptimeMillis() % SWEEP_MS) / (float) SWEEP_MS;
        boolean animated = (running || adapterConnected) && !connected;
        int ring = connected ? success : text;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(background);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.02f);
        paint.setColor(ring);
        paint.setAlpha(connected ? 220 : 70);
        for (int i = 1; i <= 3; i++) {
            canvas.drawCircle(cx, cy, radius * i / 3f, paint);
        }
        if (animated) {
            // A wave grows outwards and fades, with a sweep line turning once per period.
            paint.setColor(accent);
            paint.setAlpha((int) (255 * (1f - phase)));
            canvas.drawCircle(cx, cy, radius * phase, paint);
            double angle = phase * 2 * Math.PI - Math.PI / 2;
            paint.setAlpha(255);
            paint.setStrokeWidth(radius * 0.03f);
            canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * radius,
                    cy + (float) Math.sin(angle) * radius, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(connected || adapterConnected ? success : running ? accent : text);
        canvas.drawCircle(cx, cy, radius * 0.14f, paint);
    }
}
