/*
 * A FrameLayout that keeps a checked flag and, while the flag is set, adds the activated and
 * checked states to its drawable state, so state-list drawables can show it.
 */
package com.calvoto.videotomp3.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = new int[]{android.R.attr.state_activated, android.R.attr.state_checked};

    private boolean checked;

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return this.checked;
    }

    protected int[] onCreateDrawableState(int extraSpace) {
        // The two extra slots hold the two states that are merged in.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (this.checked) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public void setChecked(boolean checked) {
        // Only a real change redraws, and refreshDrawableState calls onCreateDrawableState again.
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
            refreshDrawableState();
        }
    }

    public void toggle() {
        setChecked(!this.checked);
    }
}
