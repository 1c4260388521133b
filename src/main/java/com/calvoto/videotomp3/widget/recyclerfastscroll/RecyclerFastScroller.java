/*
 * Draws a 48 dp accent-coloured handle whose top moves from 0 to the view height minus the handle
 * as the attached list scrolls from start to end. Every scroll event redraws it. A press or drag
 * maps the touch's vertical share of the bar to an adapter position and jumps the list there. Call
 * attachRecyclerView first; until then the range is 0, and the bar neither draws nor takes
 * touches.
 */
package com.calvoto.videotomp3.widget.recyclerfastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvoto.videotomp3.helper.CommonUtils;
import com.calvoto.videotomp3audioconverter.R;

/**
 * A scroll bar beside a list: its handle follows the list, and dragging along the bar scrolls the
 * list to the same share of its rows. It takes touches only while the list can scroll.
 */
public class RecyclerFastScroller extends View {
    private final Paint handlePaint = new Paint();
    private final int handleHeight;
    private RecyclerView recyclerView;
    private OnTouchListener handleTouchListener;

    public RecyclerFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        handleHeight = CommonUtils.dpToPx(context, 48);
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Only redraws; onDraw reads the new offset from the list itself.
                invalidate();
            }
        });
    }

    /** Told of every touch on the bar before it scrolls the list. */
    public void setOnHandleTouchListener(OnTouchListener listener) {
        handleTouchListener = listener;
    }

    private int scrollRange() {
        // Total content height less the visible part, so 0 or less means everything fits.
        return recyclerView == null ? 0
                : recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int range = scrollRange();
        if (range > 0) {
            // Example: a 1000 px bar with a 96 px handle, range 2000 and offset 500 gives top =
            // 904 * 500 / 2000 = 226.
            float top = (getHeight() - handleHeight) * (float) recyclerView.computeVerticalScrollOffset() / range;
            canvas.drawRect(0, top, getWidth(), top + handleHeight, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A list that fits, or has no adapter, declines the touch so it passes on. The check also
        // keeps the adapter calls below from running on null.
        if (scrollRange() <= 0 || recyclerView.getAdapter() == null) {
            return false;
        }
        if (handleTouchListener != null) {
            // The listener's result is ignored, and the bar still handles the touch.
            handleTouchListener.onTouch(this, event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Clamped to 0..1 because a drag can leave the bar. Example: y 250 on a 1000 px bar
            // with 41 items gives round(0.25 * 40) = position 10.
            float share = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
            recyclerView.scrollToPosition(Math.round(share * (recyclerView.getAdapter().getItemCount() - 1)));
            invalidate();
        }
        // Returning true on the press means this view keeps receiving the moves that follow.
        return true;
    }
}
