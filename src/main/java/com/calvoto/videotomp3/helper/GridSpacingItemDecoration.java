/*
 * Spaces grid cells in a RecyclerView. getItemOffsets finds each child's column from its adapter
 * position and splits the spacing between its two side edges, so every column gives up the same
 * width. The vertical flag chooses between margins on the outer edges too and spacing only between
 * cells. isLtr swaps left and right for right-to-left locales.
 */
package com.calvoto.videotomp3.helper;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean vertical;
    private Context context;

    public GridSpacingItemDecoration(Context context, int spanCount, int spacing, boolean vertical) {
        this.context = context;
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.vertical = vertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        if (vertical) {
            if (isLtr()) {
                // With spanCount 3 and spacing 30, left and right are 30/10, 20/20 and 10/30, so
                // outer edges and gaps all get 30.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;
            } else {
                outRect.right = spacing - column * spacing / spanCount;
                outRect.left = (column + 1) * spacing / spanCount;
            }

            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom

        } else {
            if (isLtr()) {
                // The outer edges get nothing here: with 3 columns and spacing 30, left and right
                // are 0/20, 10/10 and 20/0, giving gaps of 30.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
            } else {
                outRect.right = column * spacing / spanCount;
                outRect.left = spacing - (column + 1) * spacing / spanCount;
            }
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }

    private boolean isLtr() {
        return (TextUtils.getLayoutDirectionFromLocale(context.getResources().getConfiguration().locale) ==
                View.LAYOUT_DIRECTION_LTR);
    }

}
