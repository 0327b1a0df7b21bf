/*
 * Draws a stroked arc whose sweep is the share of progress in maxProgress of a full circle, or a
 * fixed quarter arc while indeterminate. The indeterminate turn is a repeating ValueAnimator that
 * shifts startAngle and redraws. It runs only while the view is both attached and indeterminate:
 * setIndeterminate(true) or onAttachedToWindow starts it, and setIndeterminate(false) or detaching
 * cancels it and resets the start to the top. Each setter stores its value and invalidates, so
 * onDraw always reads the latest state.
 */
package com.zoho.livechat.android.ui.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A ring that fills as an upload or download goes on; while nothing is known yet
 * (indeterminate), a quarter of it turns.
 */
public class CircularProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused by every onDraw so drawing allocates nothing; it is reset each time to the current
     * size.
     */
    private final RectF ring = new RectF();

    /**
     * Uploads and downloads tell their progress in 20 steps.
     */
    private float maxProgress = 20f;

    private float progress;

    private boolean indeterminate;

    private ValueAnimator turn;

    /**
     * Canvas angles start at the 3 o'clock position and run clockwise, so -90 puts the arc's start
     * at the top.
     */
    private float startAngle = -90f;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A 3dp stroke, for example 6px at density 2.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if (!indeterminate) {
            stopAnimation();
        } else if (isAttachedToWindow()) {
            startAnimation();
        }
        invalidate();
    }

    private void startAnimation() {
        // The null check keeps a second call from starting a second animator.
        if (turn == null) {
            turn = ValueAnimator.ofFloat(0f, 360f);
            turn.setDuration(1000);
            turn.setRepeatCount(ValueAnimator.INFINITE);
            turn.setInterpolator(new LinearInterpolator());
            turn.addUpdateListener(animation -> {
                // One turn per second: an animated value of 90 gives a start angle of 0, the 3
                // o'clock position.
                startAngle = (float) animation.getAnimatedValue() - 90f;
                invalidate();
            });
            turn.start();
        }
    }

    /**
     * Stops the turning of the indeterminate ring.
     */
    public void stopAnimation() {
        if (turn != null) {
            turn.cancel();
            turn = null;
        }
        startAngle = -90f;
    }

    /**
     * The ring turns only while it shows.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (indeterminate) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is inset by half the stroke so the stroke's outer edge stays inside the view; a
        // 6px stroke insets it by 3px.
        float inset = paint.getStrokeWidth() / 2;
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Progress above the maximum is clamped so the sweep never exceeds a full circle; progress
        // 5 of 20 sweeps 360 * 5 / 20 = 90 degrees.
        float sweep = indeterminate ? 90f : 360f * Math.min(progress, maxProgress) / maxProgress;
        canvas.drawArc(ring, startAngle, sweep, false, paint);
    }

}
