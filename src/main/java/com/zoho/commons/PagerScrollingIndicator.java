/*
 * Draws a row of dots centred in this view and redraws on every scroll of the attached list. Until
 * attachToRecyclerView is called, and whenever there is no adapter or no LinearLayoutManager,
 * onDraw draws nothing.
 */
package com.zoho.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Dots under a horizontal list, one an item; the dot of the item in view is full.
 */
public class PagerScrollingIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RecyclerView recyclerView;

    public PagerScrollingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (recyclerView == null || recyclerView.getAdapter() == null || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int count = recyclerView.getAdapter().getItemCount();
        // Gives -1 when no item is shown; that matches no dot, so every dot draws faint.
        int current = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        // Each dot's diameter is half the view's height, and dot centres lie 4 radii apart,
        // leaving a gap of two radii.
        float radius = getHeight() / 4f;
        // The row spans (count*4-2) radii. For 3 dots in a view 100 wide and 20 high, the radius
        // is 5 and the span 50, so the centres fall at 30, 50 and 70.
        float start = (getWidth() - (count * 4 - 2) * radius) / 2 + radius;
        for (int i = 0; i < count; i++) {
            paint.setAlpha(i == current ? 255 : 90);
            canvas.drawCircle(start + i * 4 * radius, getHeight() / 2f, radius, paint);
        }
    }

}
