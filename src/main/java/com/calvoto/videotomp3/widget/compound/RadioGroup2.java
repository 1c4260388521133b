package com.calvoto.videotomp3.widget.compound;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The sort dialog's radio groups; their buttons are direct children, so the platform group
 * keeps one checked.
 */
public class RadioGroup2 extends RadioGroup {

    public RadioGroup2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
