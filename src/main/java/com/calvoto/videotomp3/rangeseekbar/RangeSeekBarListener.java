/*
 * Callback contract for RangeSeekBar: single-thumb moves, start/end range changes, and the start
 * and end of a touch drag.
 */
package com.calvoto.videotomp3.rangeseekbar;

public interface RangeSeekBarListener {
    void onRangeChanged(RangeSeekBar rangeSeekBar, int thumbIndex, long value);

    /**
     * Reports both bounds at once, along with the index of the thumb that moved.
     */
    void onRangeSeekBarValuesChanged(RangeSeekBar rangeSeekBar, int thumbIndex, long startValue, long endValue);

    void onStartTrackingTouch(RangeSeekBar rangeSeekBar);

    void onStopTrackingTouch(RangeSeekBar rangeSeekBar);
}
