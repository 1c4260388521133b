/*
 * Checks that once the player reports a prepared video, CutVideoView's duration, total duration
 * and trim duration all equal the reported length.
 */
package com.calvoto.videotomp3.cutvideoview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.calvoto.videotomp3audioconverter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CutVideoViewTest {

    @Test
    public void aPreparedVideoSetsUpTheTrimRangeAndItsDuration() {
        // Every source reports 20000 ms, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        CutVideoView view = new CutVideoView(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        view.setVideoPath("/sdcard/Movies/clip.mp4");
        // Idling delivers the player's prepared callback before the durations are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(20000, view.getDuration());
        assertEquals(20000, view.getTotalDuration());
        assertEquals(20000, view.getTrimDuration());
    }
}
