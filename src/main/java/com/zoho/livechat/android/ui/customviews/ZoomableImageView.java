/*
 * Scales the whole view by pinch, not just its drawable: each scale event multiplies the current
 * factor, clamps it to the range 1 to 4 and applies it to both axes, so the zoom is around the
 * view's pivot.
 */
package com.zoho.livechat.android.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that a pinch zooms in and out of, between its fitted size and four times that.
 */
public class ZoomableImageView extends AppCompatImageView {

    private final ScaleGestureDetector detector;

    private float scale = 1f;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 4f));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Returning true claims every touch stream, so the detector receives the later events of a
        // two-finger gesture.
        return true;
    }

}
