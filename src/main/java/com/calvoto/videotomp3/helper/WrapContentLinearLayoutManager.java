/*
 * Acts as RecyclerView's linear layout manager, with constructors that pass straight to the
 * parent. The one change in behaviour is that a layout pass which throws IndexOutOfBoundsException
 * ends without the exception leaving the method.
 */
package com.calvoto.videotomp3.helper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only defers to the parent, so predictive item animations behave as LinearLayoutManager
     * decides.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return super.supportsPredictiveItemAnimations();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Index errors raised while laying out children are ignored
        try {
            // Any other exception type thrown here still propagates.
            super.onLayoutChildren(recycler,state);
        }catch (IndexOutOfBoundsException e){
        }
    }
}
