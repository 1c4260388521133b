package com.calvoto.videotomp3.helper;

import android.widget.SeekBar;

/**
 * A SeekBar listener that does nothing, for listeners that need only one of its methods.
 */
public class EmptySeekBarListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
