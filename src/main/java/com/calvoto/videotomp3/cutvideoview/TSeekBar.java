/*
 * A seek bar whose setEnabled only stores a flag, without calling the base implementation, and
 * that flag decides whether touch events are handled. The thumb drawable passed to setThumb is
 * kept so getThumb returns it.
 */
package com.calvoto.videotomp3.cutvideoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TSeekBar extends androidx.appcompat.widget.AppCompatSeekBar {

    private Drawable thumb;
    private boolean enabled = true;

    public TSeekBar(Context context) {
        super(context);
    }

    public TSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Drawable getThumb () {
        return this.thumb;
    }

    public void setThumb (Drawable thumb) {
        this.thumb = thumb;
        super.setThumb(thumb);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, touches are reported as unhandled and never reach the base seek bar.
        return enabled && super.onTouchEvent(event);
    }
}
