/*
 * Turns touch, key and focus events on a marker image into MarkerListener calls. Moving and
 * clamping the marker is left to the listener. With no listener set, touches and keys fall back to
 * ImageView's own handling and focus changes report nothing.
 */
package com.calvoto.videotomp3.audiocutter.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A start or end handle of the audio cutter's selection. It reports drags in screen x, arrow keys
 * as steps in pixels, and focus changes to its MarkerListener.
 */
public class MarkerView extends ImageView {

    /**
     * pos values are raw screen x, and pixels are step sizes, never below 1.
     */
    public interface MarkerListener {
        void onMarkerTouchStart(MarkerView marker, float pos);

        void onMarkerMove(MarkerView marker, float pos);

        void onMarkerTouchEnd(MarkerView marker);

        void onMarkerMovedLeft(MarkerView marker, int pixels);

        void onMarkerMovedRight(MarkerView marker, int pixels);

        /**
         * Called on every key release, whatever the key.
         */
        void onMarkerIdle();

        void onMarkerFocus(MarkerView marker);

        /**
         * Sent for the center and Enter keys.
         */
        void onMarkerReleased(MarkerView marker);

        /**
         * Unlike the other callbacks, this one takes no marker, so the listener cannot tell which
         * marker lost focus.
         */
        void onMarkerBlur();
    }

    private MarkerListener listener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    /**
     * Positions are raw screen x, since the marker itself moves while it is dragged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Focus is taken so that later arrow keys reach this marker.
                requestFocus();
                listener.onMarkerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture ends the drag the same way as a lift.
            case MotionEvent.ACTION_CANCEL:
                listener.onMarkerTouchEnd(this);
                break;
        }
        // Every event is consumed while a listener is set, so the rest of the gesture keeps
        // arriving here.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (listener == null) {
            return;
        }
        if (gainFocus) {
            listener.onMarkerFocus(this);
        } else {
            listener.onMarkerBlur();
        }
    }

    /**
     * A held arrow key moves in growing steps: 1 px at first, 10 px after 99 repeats.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (listener != null) {
            // The int cast floors the root: 3 repeats give sqrt(4) = 2 px, and 7 repeats give
            // sqrt(8) ≈ 2.83, which is still 2 px.
            int pixels = (int) Math.sqrt(1 + event.getRepeatCount());
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    listener.onMarkerMovedLeft(this, pixels);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    listener.onMarkerMovedRight(this, pixels);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    listener.onMarkerReleased(this);
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (listener != null) {
            // Sent for any key, so releasing an unrelated key also reports idle.
            listener.onMarkerIdle();
        }
        return super.onKeyUp(keyCode, event);
    }
}
