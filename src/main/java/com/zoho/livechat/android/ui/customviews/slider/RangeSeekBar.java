/*
 * Holds the tick labels and the picked indices start and end (end only counts in range mode) and
 * derives everything else from them. Each touch maps its x to the nearest tick through tickX,
 * moves start or end, clamps both into the tick array, reports the new labels to the listener and
 * redraws. onDraw paints the full track, the picked segment, one dot per tick and the thumb
 * drawable at each picked tick. Set the mode and the ticks before touches come, because
 * setTickMarkTextArray resets the selection.
 */
package com.zoho.livechat.android.ui.customviews.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zoho.livechat.android.settings.UiUtils;

import java.util.ArrayList;

/**
 * A slider over tick marks with their texts: one thumb picks a value (mode 1) or two pick a range
 * (mode 2). A drag moves the nearer thumb to the nearest tick.
 */
public class RangeSeekBar extends View {

    public interface OnRangeChangeListener {
        void onRangeChange(ArrayList<String> values);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CharSequence[] ticks = new CharSequence[0];

    /**
     * start and end are indices into ticks; after any touch, start <= end and both lie within the
     * array.
     */
    private int mode = 1, start, end, progressHeight = UiUtils.dpToPx(4), dotColor, dotColorLight, progressColor, mainColor;

    private float interval = 1;

    private Drawable thumb;

    private OnRangeChangeListener listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSeekBarMode(int mode) {
        this.mode = mode;
        // Switching to range mode selects from start to the last tick; switching to one thumb
        // collapses end onto start.
        end = mode == 2 ? Math.max(ticks.length - 1, 0) : start;
        invalidate();
    }

    public void setTickMarkTextArray(CharSequence[] ticks) {
        this.ticks = ticks;
        start = 0;
        // With zero ticks, end stays 0 rather than becoming -1.
        end = mode == 2 ? Math.max(ticks.length - 1, 0) : 0;
        invalidate();
    }

    /**
     * The least number of ticks between a range's two thumbs.
     */
    public void setRangeInterval(float interval) {
        this.interval = interval;
    }

    public void setIndicatorShowMode(int mode) {
    }

    public void setIndicatorBackgroundColor(int color) {
        mainColor = color;
    }

    public void setIndicatorColors(int progressColor, int mainColor) {
        this.progressColor = progressColor;
        this.mainColor = mainColor;
    }

    public void setDotColor(int color) {
        dotColor = color;
    }

    public void setDotColorLight(int color) {
        dotColorLight = color;
    }

    public void setProgressHeight(int height) {
        progressHeight = height;
    }

    public void setThumbDrawable(Drawable drawable) {
        thumb = drawable;
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The texts of the picked ticks: one, or a range's two; empty without ticks.
     */
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<>();
        if (ticks.length > 0) {
            values.add(ticks[start].toString());
            if (mode == 2) {
                values.add(ticks[end].toString());
            }
        }
        return values;
    }

    private float tickX(int index) {
        int radius = UiUtils.dpToPx(10);
        // Ticks are spread evenly between a 10dp margin at each end, the thumb's radius, so the
        // thumbs are not clipped. For example, with width 500px, radius 20px and 5 ticks, index 2
        // sits at 20 + 2 * 460 / 4 = 250.
        return ticks.length < 2 ? radius : radius + index * (getWidth() - 2f * radius) / (ticks.length - 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ticks.length == 0 || event.getAction() == MotionEvent.ACTION_CANCEL) {
            return false;
        }
        // Keeps a scrolling parent from taking the drag over.
        getParent().requestDisallowInterceptTouchEvent(true);
        int nearest = 0;
        for (int i = 1; i < ticks.length; i++) {
            if (Math.abs(tickX(i) - event.getX()) < Math.abs(tickX(nearest) - event.getX())) {
                nearest = i;
            }
        }
        // In range mode the thumb nearer the touched tick moves (start on a tie) and is held
        // interval ticks away from the other. With start 2, end 3 and interval 2, touching tick 3
        // moves end to max(3, 4) = 4. The cast truncates, so an interval of 1.5 acts as 1.
        if (mode != 2) {
            start = nearest;
        } else if (Math.abs(nearest - start) <= Math.abs(nearest - end)) {
            start = Math.min(nearest, end - (int) interval);
        } else {
            end = Math.max(nearest, start + (int) interval);
        }
        start = Math.max(start, 0);
        // If clamping pushed start past end, end is lifted to start; end is then kept at or below
        // the last tick.
        end = Math.min(Math.max(end, start), ticks.length - 1);
        if (listener != null) {
            listener.onRangeChange(getValues());
        }
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height defaults to 40dp unless the parent fixes it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(UiUtils.dpToPx(40), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (ticks.length == 0) {
            return;
        }
        float y = getHeight() / 2f;
        paint.setStrokeWidth(progressHeight);
        paint.setColor(progressColor);
        canvas.drawLine(tickX(0), y, tickX(ticks.length - 1), y, paint);
        paint.setColor(mainColor);
        // The picked segment runs from start to end in range mode, and from the first tick to
        // start with one thumb.
        canvas.drawLine(mode == 2 ? tickX(start) : tickX(0), y, mode == 2 ? tickX(end) : tickX(start), y, paint);
        for (int i = 0; i < ticks.length; i++) {
            // Picked ticks take dotColor and the rest take dotColorLight. Each dot's radius equals
            // the track's stroke width, so a dot is twice as wide as the track.
            paint.setColor(i >= start && i <= (mode == 2 ? end : start) ? dotColor : dotColorLight);
            canvas.drawCircle(tickX(i), y, progressHeight, paint);
        }
        int radius = UiUtils.dpToPx(10);
        // Each thumb is a 20dp square centred on its tick; nothing is drawn for thumbs without a
        // drawable.
        for (int index : mode == 2 ? new int[]{start, end} : new int[]{start}) {
            if (thumb != null) {
                thumb.setBounds((int) tickX(index) - radius, (int) y - radius, (int) tickX(index) + radius, (int) y + radius);
                thumb.draw(canvas);
            }
        }
    }

}
