package com.calvoto.videotomp3.rangeseekbar;

/**
 * Has no default methods, so implementers must supply all four callbacks.
 */
public interface RangeSeekBarListener {
    void onRangeChanged(RangeSeekBar rangeSeekBar, int i, long j);

    void onRangeSeekBarValuesChanged(RangeSeekBar rangeSeekBar, int i, long j, long j2);

    void onStartTrackingTouch(RangeSeekBar rangeSeekBar);

    void onStopTrackingTouch(RangeSeekBar rangeSeekBar);
}
