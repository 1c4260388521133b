package com.calvoto.videotomp3.helper;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops the clicks that come within the interval after the last one it
 * passed on, so a double tap starts nothing twice. An interval of 0 passes every click.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

    private final long minIntervalMs;
    private long lastClickTime;

    public DebouncedClickListener() {
        this(500);
    }

    public DebouncedClickListener(long minIntervalMs) {
        this.minIntervalMs = minIntervalMs;
        this.lastClickTime = -minIntervalMs;
    }

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < minIntervalMs) {
            return;
        }
        lastClickTime = now;
        onDebouncedClick(v);
    }

    public abstract void onDebouncedClick(View v);
}
